/*
 * Lists pages of the current book as tappable rows and turns the chosen page into a question. show
 * rebuilds the rows from Main.controller.ProcedureSliceList on each call and then shows the panel.
 * A tap on a row hides the panel and calls choose. choose sends the page's background image to the
 * question whiteboard, or, when no image loads, jumps to that page and builds a screenshot
 * question instead.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.Text.RichTextFormatDecoder;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 題庫選題：列出書中的題目頁(有互動物件的頁；書中沒有時列出每一頁)，選一頁後以那一頁的畫面出題
 * (TeachingCloudController.showQuestionWhiteBoard)，老師可在白板上再標註，然後題目送出。
 */
public class QuestionBaseChoiceView extends TeachingCloudPanel {
	private static final String DEV = "QuestionBaseChoiceView";
	private LinearLayout listLayout;
	private ScrollView scrollView;

	public QuestionBaseChoiceView(Context context) {
		super(context, Utility.getString("examTopics", "題庫選題"));
		scrollView = new ScrollView(context);
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listLayout);
		content.addView(scrollView);
		setSize();
	}

	/**
	 * 依目前的書重新列出題目頁
	 */
	@Override
	public void show() {
		// Rows from an earlier show are dropped, so reopening after the book changed neither
		// duplicates pages nor keeps old ones.
		listLayout.removeAllViews();
		List<GeneralProcedureSlice> sliceList = Main.controller.ProcedureSliceList;
		// The first pass only chooses the filter; the second adds rows. With interaction objects
		// only on indexes 2 and 4, just the rows 第 3 and 第 5 appear; with none anywhere, every
		// page is listed.
		boolean hasQuestion = false;
		for (int i = 0; sliceList != null && i < sliceList.size(); i++) {
			if (sliceList.get(i).getInteractionObjectCount() > 0) {
				hasQuestion = true;
				break;
			}
		}
		for (int i = 0; sliceList != null && i < sliceList.size(); i++) {
			if (!hasQuestion || sliceList.get(i).getInteractionObjectCount() > 0)
				listLayout.addView(createRow(i, sliceList.get(i)));
		}
		super.show();
	}

	@Override
	public void setSize() {
		super.setSize();
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(scaled(150), screenHeight / 2)));
	}

	/**
	 * A description that fails to decode is logged and leaves the sentence blank, so the row still
	 * shows its page number.
	 */
	private View createRow(final int page, GeneralProcedureSlice slice) {
		String sentence = "";
		try {
			String description = slice.getDescription();
			if (description != null && !description.equals("")) {
				sentence = new RichTextFormatDecoder(description).getSentence();
				if (sentence == null)
					sentence = "";
			}
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "createRow", "Exception: " + e.toString());
		}
		TextView row = createText(Utility.getString("pageNumber", "第") + " " + (page + 1) + "  " + sentence.trim(), 20);
		// One ellipsized line keeps long descriptions from making rows of different heights.
		row.setSingleLine(true);
		row.setEllipsize(TextUtils.TruncateAt.END);
		row.setPadding(0, scaled(8), 0, scaled(8));
		row.setBackgroundColor(Color.WHITE);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(page);
			}
		});
		return row;
	}

	/**
	 * 以選到的那一頁出題：用那一頁的底圖；沒有底圖時跳到那一頁，以畫面出題
	 */
	private void choose(int page) {
		// Hidden first so the panel does not cover the whiteboard or the page being jumped to.
		hide();
		Bitmap pageBitmap = null;
		GeneralProcedureSlice slice = Main.controller.ProcedureSliceList.get(page);
		// A missing dictionary, key or loader, an empty file name, or a failed load all leave
		// pageBitmap null and lead to the screenshot path.
		if (slice.sectionDictionary != null && slice.sectionDictionary.get("ImageFileName") != null && Main.loader != null) {
			String imageFileName = slice.sectionDictionary.get("ImageFileName").toString();
			if (!imageFileName.equals(""))
				pageBitmap = Main.loader.LoadImage(imageFileName);
		}
		if (pageBitmap != null) {
			Main.controller.teachingCloudController.showQuestionWhiteBoard(pageBitmap);
		} else {
			// The jump comes first so the screen shows the chosen page when the screenshot
			// question is built.
			Main.controller.jumpPage(page);
			Main.controller.teachingCloudController.buildScreenShotQuestionView();
		}
	}
}
