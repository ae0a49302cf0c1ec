/*
 * Builds the favourites page: a title, a scrolling list with one row per favourite question, and a
 * bar with a practice button and a back button. updatePage rebuilds every row from the favourites
 * file each time it runs. The constructor calls it once, so the page shows the file as it was when
 * the page was built. A row's remove button deletes that id from the file and then rebuilds the
 * page. The practice button starts reading through RandomQuestionMain, and the back button
 * switches the flipper to its first child.
 */
package jalsanor.hamastars.ebook.RandomQuestion;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 我的最愛頁(RandomQuestionMain.viewFlipper 的第 2 頁)：列出加入最愛的題目，可以移除，或只練習最愛的題目。
 * updatePage 依 LocalRecordOperation 重新列出(閱讀器移除最愛後會呼叫)。
 */
public class MyFavoritePage extends LinearLayout {
	private Context context;
	private LocalRecordOperation localRecordOperation;
	private LinearLayout listLayout;
	private BlackTextButton practiceButton;
	private float scaledRatio = 1;

	public MyFavoritePage(Context context) {
		super(context);
		this.context = context;
		// Records are read from the file on each call, so this page shares no cached list with
		// other code.
		localRecordOperation = new LocalRecordOperation(context);
		// The padding and every text size on the page are multiplied by this density ratio, e.g.
		// 16 px of padding at a ratio of 1.5 becomes 24.
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		int padding = (int) (16 * scaledRatio);
		setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(context);
		titleView.setText(Utility.getString("myFavorite", "我的最愛"));
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * scaledRatio);
		titleView.setGravity(Gravity.CENTER);
		addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ScrollView scrollView = new ScrollView(context);
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listLayout);
		// A height of 0 with weight 1 gives the list all the space left between the title and the
		// button bar, so the buttons stay visible however long the list grows.
		addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setGravity(Gravity.CENTER);
		addView(buttonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		practiceButton = new BlackTextButton(context, Utility.getString("practiceFavorite", "練習最愛題目"));
		practiceButton.setButtonWidth(160);
		practiceButton.setSize();
		practiceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RandomQuestionMain.startReading(MyFavoritePage.this.context, true);
			}
		});
		buttonBar.addView(practiceButton);

		BlackTextButton backButton = new BlackTextButton(context, Utility.getString("backMenu", "回選單"));
		backButton.setButtonWidth(160);
		backButton.setSize();
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// viewFlipper is static and may not be set, in which case the tap does nothing.
				if (RandomQuestionMain.viewFlipper != null)
					RandomQuestionMain.viewFlipper.setDisplayedChild(0);
			}
		});
		buttonBar.addView(backButton);

		updatePage();
	}

	/**
	 * 重新列出最愛的題目；沒有題目時不能開始練習
	 */
	public void updatePage() {
		listLayout.removeAllViews();
		List<HashMap<String, String>> favoriteList = localRecordOperation.getMyFavoriteQuestionList();
		for (HashMap<String, String> question : favoriteList)
			listLayout.addView(createRow(question));

		// An empty or missing file shows a grey placeholder in place of rows.
		if (favoriteList.size() == 0) {
			TextView emptyView = new TextView(context);
			emptyView.setText(Utility.getString("noFavorite", "尚未加入最愛的題目"));
			emptyView.setTextColor(Color.GRAY);
			emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * scaledRatio);
			listLayout.addView(emptyView);
		}
		// Practice is disabled while there is nothing to practise, and enabled again at the next
		// update once a favourite exists.
		practiceButton.setEnabled(favoriteList.size() > 0);
	}

	private View createRow(HashMap<String, String> question) {
		final String questionID = question.get("Identifier");
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);

		StringBuilder text = new StringBuilder();
		// Page is zero-based in the file, so a stored 3 is shown as 第 4. A Page that is not a
		// number drops only the page part.
		if (question.get("Page") != null) {
			try {
				text.append(Utility.getString("pageNumber", "第")).append(" ").append(Integer.parseInt(question.get("Page")) + 1).append("  ");
			} catch (NumberFormatException e) {
			}
		}
		// A question that was not found in the book when it was saved has no Name and is shown by
		// its id.
		text.append(question.get("Name") != null ? question.get("Name") : questionID);

		TextView textView = new TextView(context);
		textView.setText(text.toString());
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * scaledRatio);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		row.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		BlackTextButton removeButton = new BlackTextButton(context, Utility.getString("DeleteFavo", "移除最愛"));
		removeButton.setButtonWidth(120);
		removeButton.setSize();
		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole list is rebuilt from the file after removing, so the rows and the
				// practice button's state match what was written.
				localRecordOperation.removeMyFavoriteQuestionByID(questionID);
				updatePage();
			}
		});
		row.addView(removeButton);
		return row;
	}
}
