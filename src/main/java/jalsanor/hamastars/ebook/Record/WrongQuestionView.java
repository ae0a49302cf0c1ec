/*
 * Builds a translucent window with a yellow title bar, holding the title and the minimise and
 * close buttons, above a scroll list sized for five rows. Each time it is attached to a window,
 * the rows are rebuilt from the controller's wrongAnswerArray. Clicking a row highlights it and
 * asks the controller to jump to that page. The title follows the controller's language state, and
 * release empties the list.
 */
package jalsanor.hamastars.ebook.Record;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.DefaultLanguage;
import jalsanor.hamastars.ebook.utility.GlobalSetting.LanguageState;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 操作記錄的錯題列表：練習結束時放進 Controller.wrongQuestionViewContainer，列出這次答錯的題目
 * (RecordOperation.wrongAnswerArray)，點一列跳到那一頁。
 *
 * The window sits at the right edge of the screen. Its close button and minimise button use
 * ClickFunction.wrongQuestionCloseButton and wrongQuestionMinButton, which take it out of the
 * container (minimised it leaves WrongQuestionMinView in its place). The list is read again each
 * time the window is put into the container.
 */
public class WrongQuestionView extends RelativeLayout {
	private Context context;
	private float scaledRatio = 1;

	private TextView titleView = null;
	private LinearLayout listLayout = null;
	/**
	 * The built rows are kept so a click can reset the others to white before highlighting itself.
	 */
	private List<TextView> rowList = new ArrayList<TextView>();

	/** 未縮放的視窗大小 */
	private final int windowWidth = 266;
	/**
	 * Unscaled sizes; scaled() multiplies each by the dpi ratio before use.
	 */
	private final int rowHeight = 40;
	private final int titleHeight = 50;
	/**
	 * The scroll area is rowHeight × visibleRowCount, 200 unscaled, so a sixth row makes the list
	 * scroll.
	 */
	private final int visibleRowCount = 5;

	public WrongQuestionView(Context context) {
		super(context);
		this.context = context;
		// Set before build, since every size there goes through scaled.
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		build();
	}

	private void build() {
		// Alpha 230 of 255 leaves the page behind faintly visible through the white.
		setBackgroundColor(Color.argb(230, 255, 255, 255));

		LinearLayout titleBar = new LinearLayout(context);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.setBackgroundColor(Color.parseColor("#FFE240"));
		// A generated id lets the scroll view be placed BELOW the title bar in this
		// RelativeLayout.
		titleBar.setId(View.generateViewId());
		addView(titleBar, new RelativeLayout.LayoutParams(scaled(windowWidth), scaled(titleHeight)));

		titleView = new TextView(context);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(20));
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setPadding(scaled(8), 0, 0, 0);
		// Width 0 with weight 1 gives the title the space left after the two buttons; a long title
		// ends in an ellipsis.
		titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		titleView.setGravity(Gravity.CENTER_VERTICAL);

		int buttonSize = scaled(40);
		ImageView minButton = new ImageView(context);
		minButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("reviseViewHideButton.png")));
		// Both button listeners are read from Main.controller, so it must exist when this view is
		// built.
		minButton.setOnClickListener(Main.controller.clickFunction.wrongQuestionMinButton);
		titleBar.addView(minButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));

		ImageView closeButton = new ImageView(context);
		closeButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/closeButton.png")));
		closeButton.setOnClickListener(Main.controller.clickFunction.wrongQuestionCloseButton);
		titleBar.addView(closeButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));

		ScrollView scrollView = new ScrollView(context);
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listLayout);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(scaled(windowWidth), scaled(rowHeight * visibleRowCount));
		scrollParams.addRule(RelativeLayout.BELOW, titleBar.getId());
		addView(scrollView, scrollParams);

		// 放在畫面右邊，與 ExamRevisedView 相同：橫向在高度 1/10 處，直向在 1/3 處
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.topMargin = (Config.ScreenWidth > Config.ScreenHeight) ? Config.ScreenHeight / 10 : Config.ScreenHeight / 3;
		setLayoutParams(params);

		// Sets the starting title once the title view exists.
		updateLanguageText();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rebuilding on attach means that putting the view back after it was minimised or closed
		// shows answers recorded in the meantime.
		updateList();
	}

	/**
	 * 依目前的錯題重建列表
	 */
	private void updateList() {
		listLayout.removeAllViews();
		rowList.clear();
		// Without a controller or a record the list stays empty, without even the empty-list row.
		if (Main.controller == null || Main.controller.recordOperation == null)
			return;

		List<HashMap<String, String>> wrongAnswerArray = Main.controller.recordOperation.wrongAnswerArray;
		if (wrongAnswerArray.size() == 0) {
			TextView emptyView = createRow(getText("noWrongAnswer", "沒有答錯的題目"));
			listLayout.addView(emptyView);
			return;
		}
		for (HashMap<String, String> wrongAnswer : wrongAnswerArray) {
			final int page;
			try {
				// Page holds the slice index as text; an entry that is not a number is skipped
				// instead of shown.
				page = Integer.parseInt(wrongAnswer.get("Page"));
			} catch (NumberFormatException e) {
				continue;
			}
			String name = wrongAnswer.get("KeyName");
			// The question name is used when set; otherwise the row falls back to the page text.
			if (name == null || name.equals(""))
				name = wrongAnswer.get("StepName");
			// The number shown is one-based: slice index 3 appears as page 4.
			final TextView row = createRow(getText("pageNumber", "第") + " " + (page + 1) + "  " + (name == null ? "" : name));
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (TextView other : rowList)
						other.setBackgroundColor(Color.WHITE);
					row.setBackgroundColor(Color.YELLOW);
					// jumpPage receives the zero-based index, not the number shown in the row.
					Main.controller.jumpPage(page);
				}
			});
			rowList.add(row);
			listLayout.addView(row);
		}
	}

	private TextView createRow(String text) {
		TextView row = new TextView(context);
		row.setText(text);
		row.setTextColor(Color.BLACK);
		row.setBackgroundColor(Color.WHITE);
		row.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(18));
		row.setSingleLine(true);
		row.setEllipsize(TextUtils.TruncateAt.END);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(scaled(8), 0, scaled(8), 0);
		// With a fixed height, five rows exactly fill the scroll area.
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaled(rowHeight)));
		return row;
	}

	/**
	 * 標題依語言切換(中文或書本設定的外語)
	 */
	public void updateLanguageText() {
		String key = "wrongAnswerList";
		// The tw state picks the TW key, and the foreign state adds a language suffix; any other
		// state, or a foreign language outside these four, keeps the plain key.
		if (Main.controller != null && Main.controller.languageState == LanguageState.tw)
			key = "wrongAnswerListTW";
		else if (Main.controller != null && Main.controller.languageState == LanguageState.foreign) {
			if (GlobalSetting.defaultLanguage == DefaultLanguage.th)
				key = "wrongAnswerListTH";
			else if (GlobalSetting.defaultLanguage == DefaultLanguage.id)
				key = "wrongAnswerListID";
			else if (GlobalSetting.defaultLanguage == DefaultLanguage.vi)
				key = "wrongAnswerListVI";
			else if (GlobalSetting.defaultLanguage == DefaultLanguage.en)
				key = "wrongAnswerListEN";
		}
		// Falls back to the Chinese title when StringsDic lacks the chosen key.
		titleView.setText(getText(key, "錯題列表"));
	}

	public void release() {
		// Only the rows are cleared; the next attach rebuilds them.
		listLayout.removeAllViews();
		rowList.clear();
	}

	private String getText(String key, String defaultText) {
		return Config.StringsDic.containsKey(key) ? Config.StringsDic.get(key) : defaultText;
	}

	private int scaled(int size) {
		// The cast truncates toward zero: 266 × 1.5 gives 399, and 18 × 1.33 gives 23.
		return (int) (size * scaledRatio);
	}
}
