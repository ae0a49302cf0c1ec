/*
 * Hosts the home screen of a question-bank book as three pages in a static ViewFlipper: a menu, a
 * history list and a favourites page. The menu's start button calls startReading, which sets the
 * global reader flags, stamps startTime and opens Main; for favourites practice it also snapshots
 * the favourite identifiers into practiceQuestions, which isPractised checks page by page.
 * onResume rebuilds the history and favourites pages so changes made in the reader show on return.
 * The flipper is static so other code can switch its page, and onDestroy clears it only while it
 * still belongs to this activity.
 */
package jalsanor.hamastars.ebook.RandomQuestion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 題庫書的首頁：開始測驗、測驗歷史、我的最愛。測驗在閱讀器(Main)中進行，閱讀器的「回首頁」
 * 與「回選單」按鈕結束閱讀器並切換這裡的 viewFlipper(0 首頁、1 測驗歷史、2 我的最愛)。
 *
 * The book is the one in Config.getTargetDirectoryPath(), or the folder given by the extra
 * "bookPath". The reader is started with GlobalSetting.isRandomQuestion on, and with
 * GlobalSetting.isMyFavorite on when only the favourite questions are practised: previous/next
 * then reach only the pages of the questions that were favourites when the practice began
 * (isPractised). A test handed in (RQSendObject) is timed from startTime.
 */
public class RandomQuestionMain extends Activity {
	/** 首頁、測驗歷史、我的最愛三頁 */
	public static ViewFlipper viewFlipper = null;
	/** 開啟閱讀器作答的時間(SystemClock.elapsedRealtime) */
	public static long startTime = 0;
	/** 只練習我的最愛時所練習的題目代碼，否則 null */
	private static Set<String> practiceQuestions = null;

	/**
	 * Reads the stored test history for updateHistoryPage; it is created once in onCreate, before
	 * any page is built.
	 */
	private LocalRecordOperation localRecordOperation;
	/**
	 * Row container inside the history page's scroll view; buildHistoryPage must run before
	 * updateHistoryPage uses it.
	 */
	private LinearLayout historyListLayout;
	private MyFavoritePage myFavoritePage;
	/**
	 * Dpi scale factor for padding and text sizes; onCreate sets it before any page is built, so
	 * every size below is scaled.
	 */
	private float scaledRatio = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The extra replaces the book folder before anything below reads Config, such as the title
		// shown by buildMenuPage.
		if (extras != null && extras.getString("bookPath") != null)
			Config.setTargetDirectoryPath(extras.getString("bookPath"));

		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		localRecordOperation = new LocalRecordOperation(this);

		// Pages are added in the order the setDisplayedChild indices expect; the favourites page
		// is kept in a field so onResume and the menu can refresh it.
		viewFlipper = new ViewFlipper(this);
		viewFlipper.addView(buildMenuPage());
		viewFlipper.addView(buildHistoryPage());
		myFavoritePage = new MyFavoritePage(this);
		viewFlipper.addView(myFavoritePage);
		setContentView(viewFlipper);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalSetting.currentActivity = this;
		// 從閱讀器回來時，歷史與最愛可能已經改變
		updateHistoryPage();
		myFavoritePage.updatePage();
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have put its own flipper in the static field; clearing only
		// our own leaves that one in place.
		if (viewFlipper != null && viewFlipper.getContext() == this)
			viewFlipper = null;
		super.onDestroy();
	}

	/**
	 * 開啟閱讀器作答
	 * @param isMyFavorite 只練習我的最愛
	 */
	static void startReading(Context context, boolean isMyFavorite) {
		GlobalSetting.isRandomQuestion = true;
		GlobalSetting.isMyFavorite = isMyFavorite;
		// isMostError is reset so a mode left over from an earlier practice does not carry into
		// this one.
		GlobalSetting.isMostError = false;
		// Clearing the snapshot first means a normal test leaves isPractised accepting every page.
		practiceQuestions = null;
		if (isMyFavorite) {
			practiceQuestions = new HashSet<String>();
			for (HashMap<String, String> question : new LocalRecordOperation(context).getMyFavoriteQuestionList())
				practiceQuestions.add(question.get("Identifier"));
		}
		// elapsedRealtime is monotonic and keeps counting during sleep, so a test's duration is
		// unaffected by changes to the wall clock.
		startTime = SystemClock.elapsedRealtime();
		context.startActivity(new Intent(context, Main.class));
	}

	/**
	 * 這頁是否在練習中(閱讀器的上頁、下頁只翻到練習中的頁)：只練習我的最愛時，頁上要有最愛的題目
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isPractised(int page) {
		// In a normal test, or outside random-question mode, every page counts, so the loop below
		// runs only during favourites practice.
		if (!GlobalSetting.isRandomQuestion || practiceQuestions == null)
			return true;
		// page must be a valid index into ProcedureSliceList. Each group is a map whose Identifier
		// is compared as text; a missing one becomes "null" and so matches no stored identifier.
		for (Object group : Main.controller.ProcedureSliceList.get(page).interactionObjectGroupList) {
			if (practiceQuestions.contains(String.valueOf(((HashMap) group).get("Identifier"))))
				return true;
		}
		return false;
	}

	private View buildMenuPage() {
		LinearLayout page = createPage();

		TextView titleView = createText(Config.getCurrentBookName(), 32);
		titleView.setGravity(Gravity.CENTER);
		page.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		page.addView(createMenuButton(Utility.getString("startTest", "開始測驗"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A normal test: no favourites snapshot, so every page is reachable.
				startReading(RandomQuestionMain.this, false);
			}
		}));
		page.addView(createMenuButton(Utility.getString("testHistory", "測驗歷史"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is rebuilt before page 1 is shown, so it includes tests finished since
				// the last resume.
				updateHistoryPage();
				viewFlipper.setDisplayedChild(1);
			}
		}));
		page.addView(createMenuButton(Utility.getString("myFavorite", "我的最愛"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myFavoritePage.updatePage();
				viewFlipper.setDisplayedChild(2);
			}
		}));
		return page;
	}

	private View buildHistoryPage() {
		LinearLayout page = createPage();

		TextView titleView = createText(Utility.getString("testHistory", "測驗歷史"), 28);
		titleView.setGravity(Gravity.CENTER);
		page.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ScrollView scrollView = new ScrollView(this);
		historyListLayout = new LinearLayout(this);
		historyListLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(historyListLayout);
		// Height 0 with weight 1 gives the scroll view the space left between the title and the
		// back button, so the button stays visible however long the list grows.
		page.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		page.addView(createMenuButton(Utility.getString("backMenu", "回選單"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFlipper.setDisplayedChild(0);
			}
		}));
		return page;
	}

	/**
	 * 列出測驗歷史，新的在上面
	 */
	@SuppressWarnings("unchecked")
	private void updateHistoryPage() {
		// Rows are cleared and the XML parsed again on each call, so repeated calls do not
		// duplicate entries.
		historyListLayout.removeAllViews();
		localRecordOperation.parseHistoryXML();
		// Walks the list backwards so the last stored record comes first; with three records,
		// indices 2, 1, 0 are added in that order.
		for (int i = localRecordOperation.historyList.size() - 1; i >= 0; i--) {
			HashMap<String, Object> record = (HashMap<String, Object>) localRecordOperation.historyList.get(i);
			String text = valueOf(record, "Date") + "  " + valueOf(record, "Type") + "  "
					+ Utility.getString("score", "分數") + " " + valueOf(record, "Score") + "  "
					+ Utility.getString("testTime", "時間") + " " + valueOf(record, "Time");
			historyListLayout.addView(createText(text, 20));
		}
		if (localRecordOperation.historyList.size() == 0)
			historyListLayout.addView(createText(Utility.getString("noHistory", "尚無測驗紀錄"), 20));
	}

	private static String valueOf(HashMap<String, Object> record, String key) {
		Object value = record.get(key);
		// A missing field prints as empty text instead of "null".
		return (value == null) ? "" : value.toString();
	}

	private LinearLayout createPage() {
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER_HORIZONTAL);
		page.setBackgroundColor(Color.WHITE);
		// Base padding of 16 scaled by the ratio; at 1.5 this gives 24 px on every side.
		int padding = (int) (16 * scaledRatio);
		page.setPadding(padding, padding, padding, padding);
		return page;
	}

	private TextView createText(String text, int size) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		// The size is applied in pixels after scaling; a base size of 20 at ratio 2 gives 40 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scaledRatio);
		return textView;
	}

	private BlackTextButton createMenuButton(String text, View.OnClickListener listener) {
		BlackTextButton button = new BlackTextButton(this, text);
		button.setButtonWidth(240);
		button.setButtonHeight(50);
		button.setSize();
		button.setOnClickListener(listener);
		return button;
	}
}
