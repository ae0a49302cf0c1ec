package jalsanor.hamastars.ebook.EventFunction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * Touch listener of the web search marker (touch state webSearch). A tap on the page asks for a
 * keyword and a search engine, then ImageSection.addWebSearch puts a WebSearchObject on the tapped
 * point. The object keeps the keyword as its label and the full search address as its URL, which
 * opens in SyncWebviewActivity when the marker is tapped.
 *
 * After a marker is placed the touch state ends and the button is released, so the new marker can
 * be dragged or opened at once. A cancelled dialog leaves the tool on.
 */
public class WebSearchEventFunction implements View.OnTouchListener {
	final String DEV = "WebSearchEventFunction";
	private float downX, downY;
	private boolean isPressed = false;

	/**
	 * Search engines offered in the dialog: the label and the address the URL-encoded keyword is
	 * appended to.
	 */
	private static final String[][] SEARCH_ENGINES = {
			{ "Google", "https://www.google.com/search?q=" },
			{ "Wikipedia", "https://zh.wikipedia.org/w/index.php?search=" },
			{ "YouTube", "https://www.youtube.com/results?search_query=" } };

	public WebSearchEventFunction() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (findImageSection(v) == null) {
					return false;
				}
				downX = event.getX();
				downY = event.getY();
				isPressed = true;
				return true;
			case MotionEvent.ACTION_UP:
				// Only a tap counts; a finger that wandered off is taken as a change of mind.
				if (isPressed && isTap(v, event)) {
					showSearchDialog(findImageSection(v), (int) event.getX(), (int) event.getY());
				}
				isPressed = false;
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				isPressed = false;
				return true;
			default:
				return true;
		}
	}

	private void showSearchDialog(final ImageSection section, final int x, final int y) {
		final Context context = section.getContext();
		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
		dialogLayout.setPadding(padding, padding / 2, padding, 0);

		final EditText keywordEditText = new EditText(context);
		keywordEditText.setSingleLine(true);
		keywordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		keywordEditText.setHint(Utility.getString("searchKeyword", "請輸入關鍵字"));
		dialogLayout.addView(keywordEditText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		final RadioGroup engineGroup = new RadioGroup(context);
		engineGroup.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < SEARCH_ENGINES.length; i++) {
			RadioButton engineButton = new RadioButton(context);
			engineButton.setId(View.generateViewId());
			engineButton.setText(SEARCH_ENGINES[i][0]);
			engineButton.setTag(i);
			engineGroup.addView(engineButton);
			if (i == 0) {
				engineGroup.check(engineButton.getId());
			}
		}
		dialogLayout.addView(engineGroup);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utility.getString("webSearch", "搜外網"));
		builder.setView(dialogLayout);
		builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utility.hideKeyboard(context);
				String keyword = keywordEditText.getText().toString().trim();
				if (keyword.length() == 0) {
					new ToastMsg(context, Utility.getString("searchKeyword", "請輸入關鍵字"));
					return;
				}
				RadioButton checkedButton = (RadioButton) engineGroup.findViewById(engineGroup.getCheckedRadioButtonId());
				int engineIndex = checkedButton != null ? (Integer) checkedButton.getTag() : 0;
				String searchUrl;
				try {
					searchUrl = SEARCH_ENGINES[engineIndex][1] + URLEncoder.encode(keyword, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported, so this is not reached.
					throw new IllegalStateException(e);
				}
				Log.d(DEV, "addWebSearch " + keyword + " " + searchUrl);
				section.addWebSearch(x, y, keyword, searchUrl);
				Utility.clearBookTouchState();
				Main.controller.buttonController.webSearchButton.changeToUnPressedImage();
			}
		});
		builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utility.hideKeyboard(context);
			}
		});
		builder.show();
	}

	private boolean isTap(View v, MotionEvent event) {
		int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
		return Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop;
	}

	private ImageSection findImageSection(View v) {
		View view = v;
		while (view != null) {
			if (view instanceof ImageSection) {
				return (ImageSection) view;
			}
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return null;
	}
}
