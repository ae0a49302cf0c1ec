/*
 * Search panel laid out at the top right, with a keyword field, a status line and a scrolling
 * result list. search runs Controller.startSearch on a new thread and posts the results back to
 * the main thread, where showResults builds one clickable row plus divider per result. Clicking a
 * row jumps to that page if needed, then on the next main-loop turn adds a search hand at the
 * result's position on the page's ImageSection. isSearching lets only one search run at a time.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.Text.PDFTextDecoder;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 全文檢索面板：輸入關鍵字後以 Controller.startSearch 搜尋全書的文字位置，列出每個結果的頁碼與前後文。
 * 點選結果跳到該頁，並在文字位置放一個提示手(ImageSection.addSearchHand)。
 * 面板放在 Controller.searchEngineContainer 中，靠畫面右上方；轉向時以 setScreenSize 與 resetLocation 重新定位。
 */
public class SearchEngineView extends RelativeLayout {

	private Context context = null;
	private LinearLayout panel = null;
	private CustomEditText keywordEditText = null;
	private BlackTextButton searchButton = null;
	private TextView statusTextView = null;
	private ScrollView resultScrollView = null;
	private LinearLayout resultLayout = null;

	/**
	 * Screen size starts from Config; resetLocation sizes the panel from it after setScreenSize.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/** 面板寬度(未縮放) */
	private int panelWidth = 360;
	private float textSize = 18;

	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/** 搜尋進行中時不再開始新的搜尋 */
	private boolean isSearching = false;

	public SearchEngineView(Context context) {
		super(context);
		this.context = context;
		screenWidth = Config.ScreenWidth;
		screenHeight = Config.ScreenHeight;
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int padding = (int) (6 * ratio);

		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.argb(235, 255, 255, 255));
		panel.setPadding(padding, padding, padding, padding);
		// 面板上的觸控不傳到底下的書頁
		panel.setClickable(true);
		addView(panel);

		LinearLayout inputLayout = new LinearLayout(context);
		inputLayout.setOrientation(LinearLayout.HORIZONTAL);
		inputLayout.setGravity(Gravity.CENTER_VERTICAL);
		panel.addView(inputLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		keywordEditText = new CustomEditText(context);
		keywordEditText.setSingleLine(true);
		keywordEditText.setTextSize(textSize);
		keywordEditText.setHint(Utility.getString("searchHint", "輸入關鍵字"));
		// Shows a search action key, which the listener below maps to search, and avoids the
		// full-screen extract editor.
		keywordEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		keywordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		// Zero width with weight 1 lets the field take all width left beside the button.
		inputLayout.addView(keywordEditText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		searchButton = new BlackTextButton(context, Utility.getString("search", "搜尋"));
		searchButton.setButtonWidth(70);
		searchButton.setSize();
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		inputLayout.addView(searchButton);

		statusTextView = new TextView(context);
		statusTextView.setTextColor(Color.DKGRAY);
		statusTextView.setTextSize(textSize * 0.8f);
		panel.addView(statusTextView);

		resultScrollView = new ScrollView(context);
		// Zero height with weight 1 gives the result list all panel height below the input and
		// status.
		panel.addView(resultScrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		resultLayout = new LinearLayout(context);
		resultLayout.setOrientation(LinearLayout.VERTICAL);
		resultScrollView.addView(resultLayout);

		resetLocation();
	}

	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * 依目前的螢幕大小把面板放在右上方，高度最多為螢幕的七成
	 */
	public void resetLocation() {
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		// Scaled width capped at the screen width; e.g. 360 at ratio 2 is 720, cut to 600 on a
		// 600-pixel screen, and left at 720 when the width is unknown.
		int width = Math.min((int) (panelWidth * ratio), screenWidth > 0 ? screenWidth : (int) (panelWidth * ratio));
		// E.g. a 1000-pixel screen gives a 700-pixel panel; unknown height wraps content.
		int height = screenHeight > 0 ? (int) (screenHeight * 0.7f) : LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.rightMargin = (int) (10 * ratio);
		params.topMargin = (int) (10 * ratio);
		panel.setLayoutParams(params);
	}

	/**
	 * 在背景執行緒搜尋，結果回到主執行緒列出
	 */
	private void search() {
		final String keyword = keywordEditText.getText().toString().trim();
		// Trimmed, so a blank or whitespace-only keyword is ignored, as is a press while a search
		// runs.
		if (keyword.equals("") || isSearching)
			return;
		hideKeyboard();
		// Set on the main thread before the worker starts and cleared only in the posted callback,
		// so every check and change happens on one thread.
		isSearching = true;
		// Old results are cleared at once while the new search runs.
		resultLayout.removeAllViews();
		statusTextView.setText(Utility.getString("searching", "搜尋中..."));

		new Thread(new Runnable() {
			@Override
			public void run() {
				// startSearch runs on this worker thread, not the main thread.
				final List<PDFTextDecoder.Result> results = Main.controller.startSearch(keyword);
				// Views are only touched after posting back to the main looper.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						isSearching = false;
						showResults(results);
					}
				});
			}
		}).start();
	}

	private void showResults(List<PDFTextDecoder.Result> results) {
		resultLayout.removeAllViews();
		// A null result list is treated as zero results.
		int count = results == null ? 0 : results.size();
		statusTextView.setText(Utility.getString("searchResultCount", "搜尋結果") + "：" + count);
		if (count == 0)
			return;

		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int padding = (int) (6 * ratio);
		for (final PDFTextDecoder.Result result : results) {
			TextView row = new TextView(context);
			row.setTextColor(Color.BLACK);
			row.setTextSize(textSize * 0.9f);
			row.setPadding(padding, padding, padding, padding);
			// pageIndex is zero-based, so a result with pageIndex 4 is shown as page 5.
			row.setText(Utility.getString("pageNumberPrefix", "第") + " " + (result.pageIndex + 1) + " "
					+ Utility.getString("pageNumberSuffix", "頁") + "：" + (result.text == null ? "" : result.text));
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openResult(result);
				}
			});
			resultLayout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			View line = new View(context);
			line.setBackgroundColor(Color.LTGRAY);
			// Divider height is the dpi ratio truncated, at least 1 pixel; a 2.5 ratio gives 2.
			resultLayout.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int) ratio)));
		}
	}

	/**
	 * 跳到結果所在的頁，並在文字位置放提示手
	 */
	private void openResult(final PDFTextDecoder.Result result) {
		// No jump when the result is on the current page.
		if (result.pageIndex != Main.controller.CurrentSlice)
			Main.controller.jumpPage(result.pageIndex);
		// 跳頁後的版面在下一輪才排好
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The hand is added only when the result page's slice has an ImageSection; other
				// sections get nothing.
				GeneralProcedureSlice slice = Main.controller.getIndexProcedureSlice(result.pageIndex);
				if (slice != null && slice.motherboard != null && slice.motherboard.section instanceof ImageSection)
					((ImageSection) slice.motherboard.section).addSearchHand((int) result.left, (int) result.top);
			}
		});
	}

	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hidden through the field's window token; skipped when no input service is returned.
		if (inputMethodManager != null)
			inputMethodManager.hideSoftInputFromWindow(keywordEditText.getWindowToken(), 0);
	}
}
