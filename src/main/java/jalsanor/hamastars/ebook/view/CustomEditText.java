/*
 * Edit text that turns off the keyboard's extract and fullscreen editing. When the back key is
 * released while focused, or the keyboard sends the done action, finishInput hides the keyboard
 * and clears focus.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 電子書中使用的輸入框。
 * 橫向畫面時不切換成輸入法的全螢幕編輯畫面，讓使用者仍看得到書頁上的對話框；
 * 按下返回鍵收起鍵盤時，或按下輸入法的完成鍵時，輸入框放掉焦點並收起鍵盤。
 */
public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
		// ORed into the existing options, so other IME flags are kept.
		setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// 返回鍵只收起鍵盤並結束輸入，不往下傳成離開畫面的返回
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
			// Only the release is consumed; the back press still goes to super, as does any back
			// key while the field is unfocused.
			finishInput();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public void onEditorAction(int actionCode) {
		// super runs first, so the normal editor-action handling happens before focus is cleared.
		super.onEditorAction(actionCode);
		if (actionCode == EditorInfo.IME_ACTION_DONE)
			finishInput();
	}

	/**
	 * 收起鍵盤並放掉焦點
	 */
	private void finishInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		clearFocus();
	}
}
