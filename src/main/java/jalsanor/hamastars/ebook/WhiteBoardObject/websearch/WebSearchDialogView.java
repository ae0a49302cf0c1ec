package jalsanor.hamastars.ebook.WhiteBoardObject.websearch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * @file WebSearchDialogView.java
 *
 * @brief The window in which a web-search marker is made: after a tap on the page in web-search
 * mode (show), the user types the keyword and picks a search engine; OK puts the marker at the
 * tapped point (ImageSection.addWebSearch with the search address of the keyword), Cancel leaves
 * the page as it is. Either way the window closes and the page leaves web-search mode.
 *
 * The window lies centred over the reader's main layout (Controller.mainLayout); setSize centres
 * it again after the screen turned.
 */
public class WebSearchDialogView extends RelativeLayout {

	private final String DEV = "WebSearchDialogView";

	/**
	 * Names and search addresses (the keyword is appended, URL-encoded) of the engines.
	 */
	static final String[] ENGINE_NAMES = { "Google", "Wikipedia", "YouTube" };
	/**
	 * The indexes must match ENGINE_NAMES and the radio button ids; index 0 is the default engine.
	 */
	static final String[] ENGINE_URLS = { "https://www.google.com/search?q=", "https://zh.wikipedia.org/w/index.php?search=",
			"https://www.youtube.com/results?search_query=" };

	private Context context = null;
	private LinearLayout windowLayout = null;
	private EditText keywordText = null;
	private RadioGroup engineGroup = null;
	private ImageSection imageSection = null;
	private int touchX = 0, touchY = 0;

	public WebSearchDialogView(Context context) {
		super(context);
		this.context = context;
		build();
	}

	/**
	 * Opens the window for a marker at page point (x, y) of imageSection.
	 */
	public void show(ImageSection imageSection, int x, int y) {
		this.imageSection = imageSection;
		this.touchX = x;
		this.touchY = y;
		// The same view is reused, so the last keyword and engine are cleared on each show.
		keywordText.setText("");
		engineGroup.check(0);
		// The view is added once; after close removes it, the next show adds it again.
		if (getParent() == null && Main.controller.mainLayout != null)
			Main.controller.mainLayout.addView(this, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		setSize();
		setVisibility(VISIBLE);
		bringToFront();
		keywordText.requestFocus();
	}

	/**
	 * Sizes and centres the window for the screen (Config.ScreenWidth x ScreenHeight).
	 */
	public void setSize() {
		// Two thirds of the shorter side, so the width is the same in both orientations. On
		// 1920x1080 that is 720.
		int width = Math.min(Config.ScreenWidth, Config.ScreenHeight) * 2 / 3;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		windowLayout.setLayoutParams(params);
		requestLayout();
	}

	/**
	 * The search address of keyword with the engine at engineIndex.
	 */
	static String getSearchUrl(int engineIndex, String keyword) {
		String encoded;
		try {
			// UTF-8 is a standard charset in Java; spaces become "+".
			encoded = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = keyword;
		}
		return ENGINE_URLS[engineIndex] + encoded;
	}

	private void build() {
		// The dim background keeps touches away from the page while the window is open.
		setBackgroundColor(Color.argb(100, 0, 0, 0));
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed, so nothing reaches the page beneath.
				return true;
			}
		});
		int padding = (int) (10 * CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(context));
		windowLayout = new LinearLayout(context);
		windowLayout.setOrientation(LinearLayout.VERTICAL);
		windowLayout.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#F2F5F8"));
		background.setCornerRadius(padding);
		windowLayout.setBackground(background);
		addView(windowLayout);

		TextView titleView = new TextView(context);
		titleView.setText(Utility.getString("webSearch", "搜外網"));
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		windowLayout.addView(titleView);

		keywordText = new EditText(context);
		keywordText.setSingleLine(true);
		keywordText.setHint(Utility.getString("searchKeyword", "請輸入關鍵字"));
		windowLayout.addView(keywordText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		engineGroup = new RadioGroup(context);
		engineGroup.setOrientation(RadioGroup.HORIZONTAL);
		for (int i = 0; i < ENGINE_NAMES.length; i++) {
			RadioButton radioButton = new RadioButton(context);
			// Each id equals its index, so the checked id is the engine index and check(0) picks
			// the first engine.
			radioButton.setId(i);
			radioButton.setText(ENGINE_NAMES[i]);
			radioButton.setTextColor(Color.BLACK);
			engineGroup.addView(radioButton);
		}
		windowLayout.addView(engineGroup);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.END);
		Button cancelButton = new Button(context);
		cancelButton.setText(Utility.getString("cancelMsg", "取消"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		Button okButton = new Button(context);
		okButton.setText(Utility.getString("okMsg", "確定"));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = keywordText.getText().toString().trim();
				if (keyword.length() > 0 && imageSection != null) {
					int engine = engineGroup.getCheckedRadioButtonId();
					// With no button checked the id is -1, and the first engine is used.
					if (engine < 0 || engine >= ENGINE_URLS.length)
						engine = 0;
					Log.d(DEV, "add " + keyword + " at " + touchX + "," + touchY);
					imageSection.addWebSearch(touchX, touchY, keyword, getSearchUrl(engine, keyword));
				}
				close();
			}
		});
		buttonLayout.addView(cancelButton);
		buttonLayout.addView(okButton);
		windowLayout.addView(buttonLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private void close() {
		Utility.hideKeyboard(context);
		setVisibility(GONE);
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		// Dropped so that a later OK without a new show adds no marker.
		imageSection = null;
		// The book's touch state is cleared and the button released, so the page leaves web-search
		// mode on OK and Cancel alike.
		Utility.clearBookTouchState();
		if (Main.controller.buttonController != null && Main.controller.buttonController.webSearchButton != null)
			Main.controller.buttonController.webSearchButton.changeToUnPressedImage();
	}
}
