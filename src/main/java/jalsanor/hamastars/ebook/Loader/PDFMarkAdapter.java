/*
 * A list adapter that builds one bookmark row per entry of BookmarkList, where each entry is a map
 * with Title, Depth, ChildNumber, SubChapterkList and either DestinationPage or Index. getView
 * creates a fresh vertical LinearLayout each call, with a title TextView indented by depth and a
 * hidden container holding one TextView per sub-chapter map. A tap on a title with ChildNumber
 * "0", or on any sub-chapter row, turns the entry into a zero-based page index and passes it to
 * Main.controller.jumpPage. convertView is not reused.
 */
package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class PDFMarkAdapter extends BaseAdapter {

	/**
	 * 除錯
	 */
	final String DEV = "PDFMarkAdapter";

	Context context;
	int count = 0;
	HashMap<String, Object> data;
	public ArrayList<Object> BookmarkList;// 書籤清單
	Bitmap bookmark1;
	Bitmap bookmark2;

	public PDFMarkAdapter(final Context context,
			ArrayList<Object> BookmarkList) {
		this.context=context;
		this.BookmarkList = BookmarkList;
		// Both icons are loaded once per adapter: bookmark2 marks entries whose ChildNumber is
		// "0", and bookmark1 marks entries that have children.
		bookmark1 = LoadAssetsImage.loadBitmap("switch/bookmark1.png");
		bookmark2 = LoadAssetsImage.loadBitmap("switch/bookmark2.png");

	}

	@Override
	public int getCount() {
		// 數量為書籤清單的數量
		return BookmarkList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every list element must be a HashMap with string-convertible Title, Depth and
		// ChildNumber values; a null element returns no view.
		final HashMap<String, Object> data = (HashMap<String, Object>) BookmarkList
				.get(position);
		if (data == null) {
			return null;
		}

		// 最大的容器,LinearLayout
		LinearLayout layout_bookMark = new LinearLayout(context);
		// The entry map is stored as the view tag, so the click listeners read their data from the
		// tapped view rather than from the position.
		layout_bookMark.setTag(data);
		layout_bookMark.setOrientation(LinearLayout.VERTICAL);

		// 書籤的名字
		TextView text_mark_title = new TextView(context);
		// 設定書籤的名子要介於List裡面的"Title"字串
		text_mark_title.setText(data.get("Title").toString());
		// The left padding is Depth*20+10, so depth 0 gives 10 and depth 2 gives 50; Depth that is
		// not an integer throws NumberFormatException.
		text_mark_title.setTextSize(20);
		// 依深度縮排
		text_mark_title.setPadding(
				Integer.parseInt(data.get("Depth").toString()) * 20 + 10, 15,
				0, 15);
		text_mark_title.setTextColor(Color.WHITE);
		text_mark_title.setTag(data);
		text_mark_title.setSingleLine(true);
		text_mark_title.setEllipsize(TextUtils.TruncateAt.END);

		// ChildNumber is compared as the string "0". Only such leaf titles get a click listener
		// here; titles with children get only the bookmark1 icon.
		if (data.get("ChildNumber").toString().equals("0")) {
			text_mark_title.setCompoundDrawablesWithIntrinsicBounds(
					new BitmapDrawable(bookmark2), null, null, null);
			text_mark_title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					HashMap<String, Object> data = (HashMap<String, Object>) v
							.getTag();
					int index;
					// 如果有DestinationPage，就要跳到有target Image html 等檔案的index
					if (data.containsKey("DestinationPage")) {
						// DestinationPage is one-based, so DestinationPage 5 jumps to index 4; the
						// Index value in the else branch is used as it is.
						index = Integer
								.parseInt(data.get("DestinationPage").toString()) - 1;
						Log.d(DEV, "index = " + index);
						// 如果沒有destinationPage 就要直接跳到mark所在page的index
					} else {
						index = Integer.parseInt(data.get("Index").toString());
					}
					Main.controller.jumpPage(index);// 跳到選取頁面
				}
			});
		} else {
			text_mark_title.setCompoundDrawablesWithIntrinsicBounds(
					new BitmapDrawable(bookmark1), null, null, null);
		}

		// 子章節清單
		final ArrayList<Object> ChildList;
		// The key is read as spelled; if it is missing, ChildList is null and the loop below
		// throws on size().
		ChildList = (ArrayList<Object>) data.get("SubChapterkList");

		LinearLayout childView = new LinearLayout(context);
		childView.setOrientation(LinearLayout.VERTICAL);
		// The string tag "Sub" marks this view as the sub-chapter container within the row.
		childView.setTag("Sub");
		childView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Each child row takes its icon from its own ChildNumber, but unlike the top-level title,
		// every child gets a click listener, whatever its ChildNumber.
		for (int needChildCount = 0; needChildCount < ChildList.size(); needChildCount++) {
			HashMap<String, Object> childData = (HashMap<String, Object>) ChildList
					.get(needChildCount);

			// 設定小孩的名字
			TextView text_ChilChapter = new TextView(context);
			// 設定書籤的名子要介於List裡面的"Title"字串
			text_ChilChapter.setTextSize(20);
			text_ChilChapter.setText(childData.get("Title").toString());// 獨立指定標題
			// 依深度縮排
			text_ChilChapter.setPadding(
					Integer.parseInt(childData.get("Depth").toString()) * 20
							+ 10, 15, 0, 15);
			text_ChilChapter.setTextColor(Color.WHITE);
			text_ChilChapter.setSingleLine(true);
			text_ChilChapter.setEllipsize(TextUtils.TruncateAt.END);
			childView.addView(text_ChilChapter);
			// Setting the tag after addView is fine, because the listener reads the tag only when
			// the row is tapped.
			text_ChilChapter.setTag(childData);

			if (childData.get("ChildNumber").toString().equals("0")) {
				text_ChilChapter.setCompoundDrawablesWithIntrinsicBounds(
						new BitmapDrawable(bookmark2), null, null, null);
			} else {
				text_ChilChapter.setCompoundDrawablesWithIntrinsicBounds(
						new BitmapDrawable(bookmark1), null, null, null);
			}

			text_ChilChapter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					HashMap<String, Object> data = (HashMap<String, Object>) v
							.getTag();
					int index;
					// 如果有DestinationPage，就要跳到有target Image html 等檔案的index
					if (data.containsKey("DestinationPage")) {
						index = Integer
								.parseInt(data.get("DestinationPage").toString()) - 1;
						Log.d(DEV, "index = " + index);
						// 如果沒有destinationPage 就要直接跳到mark所在page的index
					} else {
						index = Integer.parseInt(data.get("Index").toString());
					}
					Main.controller.jumpPage(index);// 跳到選取頁面
				}
			});

		}
		
		layout_bookMark.addView(text_mark_title);
		layout_bookMark.addView(childView);
		((LinearLayout.LayoutParams) childView.getLayoutParams()).bottomMargin = -100;

		// The sub-chapter container starts hidden, so only the title shows until its visibility is
		// changed.
		childView.setVisibility(View.GONE);
		return layout_bookMark;
	}

}
