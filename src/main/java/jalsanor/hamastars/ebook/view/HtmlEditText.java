/*
 * Holds the current style in textColor, isBold and isItalic. Toolbar buttons call the setters,
 * which store the value, send a script through the superclass's runScript and redraw the button
 * frames. hasNewStyle chooses the script: when false, setBaseStyle sends all three values
 * together; when true, only one command is sent. The toolbar is built in the constructor but only
 * appears after setToolBarParent, and then it follows editor focus unless it is set to always
 * show.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * html 文字編輯器，附一列文字格式工具列(粗體、斜體、字色，可加上確定鈕)。
 * 工具列放在 setToolBarParent 給的 RelativeLayout 中；可設定一直顯示，或只在編輯時顯示。
 * 工具列顯示時送 what=1、隱藏時送 what=0 給 setToolBarVisibleHandler 設定的 Handler。
 * 
 * 字型樣式(字色 "#rrggbb"、粗體 "Y"/"N"、斜體 "Y"/"N")由 getTextAttr 取得。
 * hasNewStyle 為 false 時，選擇的樣式套用到整段文字；為 true 時只套用到選取的文字與之後輸入的文字。
 */
public class HtmlEditText extends SummerNoteText {

	/** 工具列上可選的字色 */
	private static final String[] toolBarColors = new String[] { "#000000", "#FF0000", "#0000FF", "#008000", "#FF8C00", "#800080" };

	private Context context = null;

	/**
	 * Stored as strings, the same form getTextAttr returns.
	 */
	private String textColor = "#000000";
	private String isBold = "N";
	private String isItalic = "N";
	private boolean hasNewStyle = false;

	private boolean isAlwaysShowToolBar = false;
	private boolean isShowConfirmButton = true;
	private Handler toolBarVisibleHandler = null;

	private RelativeLayout toolBarParent = null;
	private LinearLayout toolBar = null;
	private TextView boldButton = null;
	private TextView italicButton = null;
	/**
	 * Keyed by the same hex strings as toolBarColors, so refreshToolBar can match them against
	 * textColor.
	 */
	private HashMap<String, View> colorButtons = new HashMap<String, View>();
	private TextView confirmButton = null;

	public HtmlEditText(Context context) {
		super(context);
		this.context = context;
		buildToolBar();
	}

	/**
	 * 建立工具列(此時還沒放到畫面上)
	 */
	private void buildToolBar() {
		// Example: at ratio 2, buttons are 72 px and the gap is 8 px.
		float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		int buttonSize = (int) (36 * scaledRatio);
		int gap = (int) (4 * scaledRatio);

		toolBar = new LinearLayout(context);
		toolBar.setOrientation(LinearLayout.HORIZONTAL);
		toolBar.setGravity(Gravity.CENTER_VERTICAL);
		toolBar.setBackgroundColor(Color.parseColor("#EEEEEE"));
		toolBar.setPadding(gap, gap, gap, gap);

		boldButton = createTextButton("B");
		boldButton.setTypeface(Typeface.DEFAULT_BOLD);
		boldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the opposite of the current value, so the button toggles bold.
				setIsBold(isBold.equals("Y") ? "N" : "Y", true);
			}
		});
		toolBar.addView(boldButton, buttonParams(buttonSize, gap));

		italicButton = createTextButton("I");
		italicButton.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		italicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setIsItalic(isItalic.equals("Y") ? "N" : "Y", true);
			}
		});
		toolBar.addView(italicButton, buttonParams(buttonSize, gap));

		// Each listener captures its own final colour string.
		for (final String color : toolBarColors) {
			View colorButton = new View(context);
			colorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTextColor(color);
				}
			});
			colorButtons.put(color, colorButton);
			toolBar.addView(colorButton, buttonParams(buttonSize, gap));
		}

		confirmButton = createTextButton("確定");
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishEditing();
			}
		});
		LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonSize);
		confirmParams.leftMargin = gap * 2;
		toolBar.addView(confirmButton, confirmParams);
		confirmButton.setPadding(gap * 2, 0, gap * 2, 0);

		// Sets the first frames and the confirm button's visibility before the toolbar is shown.
		refreshToolBar();
	}

	private TextView createTextButton(String text) {
		TextView button = new TextView(context);
		button.setText(text);
		button.setTextSize(18);
		button.setTextColor(Color.BLACK);
		button.setGravity(Gravity.CENTER);
		return button;
	}

	private LinearLayout.LayoutParams buttonParams(int size, int gap) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.rightMargin = gap;
		return params;
	}

	/**
	 * 依目前樣式更新工具列按鈕的外觀(選到的按鈕有框)
	 */
	private void refreshToolBar() {
		float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		// At least 1 px, so the frames stay visible at low densities.
		int stroke = Math.max(1, (int) (2 * scaledRatio));

		boldButton.setBackground(buttonBackground(Color.WHITE, isBold.equals("Y"), stroke));
		italicButton.setBackground(buttonBackground(Color.WHITE, isItalic.equals("Y"), stroke));
		for (String color : colorButtons.keySet())
			colorButtons.get(color).setBackground(buttonBackground(Color.parseColor(color), color.equalsIgnoreCase(textColor), stroke));
		confirmButton.setBackground(buttonBackground(Color.WHITE, false, stroke));
		confirmButton.setVisibility(isShowConfirmButton ? View.VISIBLE : View.GONE);
	}

	private GradientDrawable buttonBackground(int color, boolean isSelected, int stroke) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(stroke * 2);
		// A selected button gets a double-width highlight stroke; the rest get a 1 px grey one.
		drawable.setStroke(isSelected ? stroke * 2 : 1, isSelected ? Color.parseColor("#FF8C00") : Color.GRAY);
		return drawable;
	}

	/**
	 * true：工具列一直顯示；false：只在編輯時顯示
	 */
	public void setIsAlwaysShowToolBar(boolean isAlwaysShow) {
		isAlwaysShowToolBar = isAlwaysShow;
		// With no parent yet, only the flag is stored; setToolBarParent applies it later.
		if (toolBarParent != null)
			setToolBarVisible(isAlwaysShowToolBar || hasFocus());
	}

	/**
	 * 工具列上是否顯示確定鈕(按下後結束編輯並收起鍵盤)
	 */
	public void showConfirmButton(boolean isShow) {
		isShowConfirmButton = isShow;
		refreshToolBar();
	}

	public void setToolBarVisibleHandler(Handler handler) {
		toolBarVisibleHandler = handler;
	}

	/**
	 * 把工具列放到 parent 中(從原本的 parent 移出)
	 */
	public void setToolBarParent(RelativeLayout parent) {
		// A view can only have one parent, so it is taken out of the old one before being added to
		// the new one.
		if (toolBar.getParent() != null)
			((android.view.ViewGroup) toolBar.getParent()).removeView(toolBar);
		toolBarParent = parent;
		toolBarParent.addView(toolBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Forced to GONE first, so the call below sends a message only if it actually shows the
		// bar.
		toolBar.setVisibility(View.GONE);
		setToolBarVisible(isAlwaysShowToolBar);
	}

	private void setToolBarVisible(final boolean isVisible) {
		int visibility = isVisible ? View.VISIBLE : View.GONE;
		// Returning on no change means the handler only hears about real changes.
		if (toolBar.getVisibility() == visibility)
			return;
		toolBar.setVisibility(visibility);
		if (toolBarVisibleHandler != null) {
			// 讓接收的一方在目前的流程結束後才處理(例如建構中的 view 已把編輯器加好)
			post(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = isVisible ? 1 : 0;
					toolBarVisibleHandler.sendMessage(msg);
				}
			});
		}
	}

	@Override
	protected void onEditorFocusChanged(boolean hasFocus) {
		// Ignored until a parent exists, and whenever the bar is set to always show.
		if (toolBarParent != null && !isAlwaysShowToolBar)
			setToolBarVisible(hasFocus);
	}

	@Override
	protected void onEditorReady() {
		// Sends the stored style to the whole text again when the superclass reports the editor
		// ready.
		if (!hasNewStyle)
			applyBaseStyle();
	}

	/**
	 * 字色，格式 "#rrggbb"
	 */
	public void setTextColor(String color) {
		if (color == null)
			return;
		// Stored in both modes, so getTextAttr and the toolbar reflect it.
		textColor = color;
		applyStyle("foreColor", color);
		refreshToolBar();
	}

	/**
	 * 粗體 "Y"/"N"
	 * @param isRefreshToolBar 是否更新工具列按鈕的外觀
	 */
	public void setIsBold(String bold, boolean isRefreshToolBar) {
		// Anything other than "Y", including null, becomes "N".
		isBold = "Y".equals(bold) ? "Y" : "N";
		applyStyle("bold", null);
		if (isRefreshToolBar)
			refreshToolBar();
	}

	/**
	 * 斜體 "Y"/"N"
	 * @param isRefreshToolBar 是否更新工具列按鈕的外觀
	 */
	public void setIsItalic(String italic, boolean isRefreshToolBar) {
		isItalic = "Y".equals(italic) ? "Y" : "N";
		applyStyle("italic", null);
		if (isRefreshToolBar)
			refreshToolBar();
	}

	/**
	 * false：樣式套用到整段文字；true：只套用到選取的文字與之後輸入的文字
	 */
	public void setHasNewStyle(boolean hasNewStyle) {
		this.hasNewStyle = hasNewStyle;
		// Switching to false applies the whole-text style at once; switching to true sends
		// nothing.
		if (!hasNewStyle)
			applyBaseStyle();
	}

	/**
	 * 目前的樣式：color、bold、italic
	 */
	public HashMap<String, String> getTextAttr() {
		// A new map on each call, so changes the caller makes do not touch the fields.
		HashMap<String, String> textAttr = new HashMap<String, String>();
		textAttr.put("color", textColor);
		textAttr.put("bold", isBold);
		textAttr.put("italic", isItalic);
		return textAttr;
	}

	private void applyStyle(String command, String value) {
		// In whole-text mode the command is not used; all three values are sent together.
		if (!hasNewStyle) {
			applyBaseStyle();
			return;
		}
		// Example: with isBold "Y" the bold script is
		// if(document.queryCommandState('bold')!=true){command('bold',null);}.
		if (command.equals("foreColor"))
			runScript("command('foreColor'," + JSONObject.quote(value) + ")");
		else
			// bold 與 italic 在頁面中是切換，因此只有與目前狀態不同時才送
			runScript("if(document.queryCommandState('" + command + "')!=" + ("bold".equals(command) ? isBold.equals("Y") : isItalic.equals("Y")) + "){command('" + command + "',null);}");
	}

	private void applyBaseStyle() {
		// With the defaults this produces setBaseStyle("#000000",false,false); quote adds the
		// string's quotes and escapes.
		runScript("setBaseStyle(" + JSONObject.quote(textColor) + "," + isBold.equals("Y") + "," + isItalic.equals("Y") + ")");
	}

	/**
	 * 結束編輯：收起鍵盤、放掉焦點
	 */
	private void finishEditing() {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		// Blurs the page editor as well as clearing focus on the Android view.
		runScript("editor.blur();");
		clearFocus();
		// The toolbar stays visible when it is set to always show.
		if (toolBarParent != null && !isAlwaysShowToolBar)
			setToolBarVisible(false);
	}
}
