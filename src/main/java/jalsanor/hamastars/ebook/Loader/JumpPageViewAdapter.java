/*
 * Feeds a page-jump list with one cell per slice. Each cell holds a thumbnail decoded from a
 * Base64 string map and the 1-based page number across its bottom. Thumbnails are sized to a fixed
 * 160x120 box, or refit to the mother board's aspect ratio. When note hints are enabled, getView
 * also saves every loaded slice, rebuilds the controller's saved-object table, adds a note badge
 * for pages with user objects, and caches the cell in thumbnailView by position. Unlike
 * GalleryImageAdapter, sizes do not depend on screen density and no bookmark badge is drawn.
 */
package jalsanor.hamastars.ebook.Loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

@SuppressLint("ResourceAsColor")
public class JumpPageViewAdapter extends BaseAdapter {

	private Context activity;
	final String DEV = "GalleryImageAdapter";
	public HashMap<String, String> thumbnail;// 轉換過的 thumbnail 圖

	private int GalleryItemBackgroundConstant;
	/**
	 * Fixed cell size in pixels on every density. Only the proportional option changes it.
	 */
	private int height = 120;
	private int width = 160;
	public HashMap<String, View> thumbnailView;// 原圖

	public JumpPageViewAdapter(Context activity, HashMap<String, String> thumbnail, HashMap<String, View> thumbnailView) {
		this.activity = activity;
		this.thumbnail = thumbnail;
		this.thumbnailView = thumbnailView;

		// 確認縮圖原始寬高比一但有調整為實際比例,就把縮圖轉成原始時的大小後再縮成圖示的比例
		if (Config.thumbnailProportional) {
			double sca;// 縮放比例
			// With a 1024x768 page, sca = min(120/768, 160/1024) = 0.15625, which gives exactly
			// 160x120. A 1000x1000 page gives sca = 0.12 and a 120x120 cell.
			sca = Math.min(this.height / (double) Main.motherBoardHeight, this.width / (double) Main.motherBoardWidth);
			this.width = (int) (Main.motherBoardWidth * sca);
			if (this.width % 2 == 1)
				this.width -= 1;// 寬度取偶數
			this.height = (int) (Main.motherBoardHeight * sca);
			if (this.height % 2 == 1)
				this.height -= 1;// 高度取偶數
		}
	}

	/**
	 * This constructor has no cache map. thumbnailView stays null, so note-hint cells are rebuilt
	 * on each call.
	 */
	public JumpPageViewAdapter(Context activity, HashMap<String, String> thumbnail) {
		this.activity = activity;
		this.thumbnail = thumbnail;

		// 確認縮圖原始寬高比一但有調整為實際比例,就把縮圖轉成原始時的大小後再縮成圖示的比例
		if (Config.thumbnailProportional) {
			double sca;// 縮放比例
			sca = Math.min(this.height / (double) Main.motherBoardHeight, this.width / (double) Main.motherBoardWidth);
			this.width = (int) (Main.motherBoardWidth * sca);
			if (this.width % 2 == 1)
				this.width -= 1;// 寬度取偶數
			this.height = (int) (Main.motherBoardHeight * sca);
			if (this.height % 2 == 1)
				this.height -= 1;// 高度取偶數
		}

	}

	@Override
	public int getCount() {
		try {
			return Main.controller.SliceCount;
		} catch (Exception e) {

		}
		return 0;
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
		if (GlobalSetting.isRandomQuestion && Config.isLeaderExam) {// 隨機出題原圖
			return thumbnailView.get(String.valueOf(position));
		}
		if (Config.notesGalleryHintEnable) {// 有筆記hint原圖
			// A cached cell is returned as first built, including its badge.
			if (thumbnailView != null && thumbnailView.containsKey(String.valueOf(position))) {
				return thumbnailView.get(String.valueOf(position));
			}
			ImageView v = new ImageView(activity);
			// getBitMap can return null. That leaves the image blank, while the cell keeps its
			// size and number.
			v.setImageBitmap(getBitMap(position, width, height));
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(width, height);
			v.setLayoutParams(relParams);
			// 貼上小圖上的圖
			if (GalleryItemBackgroundConstant != 0)
				v.setImageResource(GalleryItemBackgroundConstant);

			RelativeLayout generalLayout = new RelativeLayout(activity);
			generalLayout.addView(v);
			// The cell gets 25 px padding on both sides, whatever the screen density.
			generalLayout.setPadding(25, 0, 25, 0);
			{// 確認筆記小圖示有無
				try {
					HashMap<String, List<HashMap<String, Object>>> localSaveHashtable = new HashMap<String, List<HashMap<String, Object>>>();
					// Each uncached call walks all slices, saving loaded ones first so their
					// user-created objects are current. Keys are sliceIndex as text, matched
					// against this position.
					for (GeneralProcedureSlice slice : Main.controller.ProcedureSliceList) {
						if (slice.isLoaded)
							slice.save();
						if (slice.getUserCreateObjectDictionaryArray() != null)
							localSaveHashtable.put("" + slice.sliceIndex, slice.getUserCreateObjectDictionaryArray());
					}
					Main.controller.localSaveHashtable = localSaveHashtable;
					if (Main.controller.localSaveHashtable.containsKey(String.valueOf(position))) {// 有的話把筆記小圖轉黏貼到格子內下
						List<HashMap<String, Object>> obj = Main.controller.localSaveHashtable.get(String.valueOf(position));
						if (obj != null && obj.size() > 0) {
							ImageView note = new ImageView(activity);
							note.setTag("NotesHint");
							BitmapDrawable bd = new BitmapDrawable(LoadAssetsImage.loadBitmap("gallerynote.png"));
							note.setBackgroundDrawable(bd);
							// With the default 160-wide cell, the fallback leftMargin is 124. The
							// 36x32 badge then ends at the image's right edge, at the top of the
							// cell.
							RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(36, 32);
							// A new layout has width 0 and no layout params yet, so the badge is
							// then placed from the cell width.
							if (generalLayout.getWidth() != 0)
								relParams2.leftMargin = generalLayout.getWidth() - 36 - 50;
							else if (generalLayout.getLayoutParams() != null && generalLayout.getLayoutParams().width != 0)
								relParams2.leftMargin = generalLayout.getLayoutParams().width - 36 - 50;
							else
								relParams2.leftMargin = width - 36;
							generalLayout.addView(note, relParams2);
						}
					}
				} catch (Exception ex) {
					// Errors here are only logged, and the cell is returned without a badge.
					Log.e(DEV, ex.toString());
				}
			}
			TextView num = new TextView(activity);
			num.setText((position + 1) + "");
			num.setTextSize(18);
			num.setTextColor(Color.BLACK);
			num.setGravity(Gravity.CENTER);
			num.setTypeface(null, Typeface.BOLD);
			// The label spans the cell width and fills its bottom 30 px. With a height of 120, it
			// starts at 90.
			RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(width, 30);
			relParams2.leftMargin = 0;
			relParams2.topMargin = height - 30;
			num.setLayoutParams(relParams2);
			generalLayout.addView(num);

			// Stored by position, so the cache check above returns this cell next time.
			if (this.thumbnailView != null)
				this.thumbnailView.put(String.valueOf(position), generalLayout);
			return generalLayout;
		}
		{// 原圖
			// The plain path uses the same image, padding and label, but adds no badge and no
			// caching.
			ImageView v = new ImageView(activity);
			v.setImageBitmap(getBitMap(position, width, height));
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(width, height);
			v.setLayoutParams(relParams);
			// 貼上小圖上的圖
			if (GalleryItemBackgroundConstant != 0)
				v.setImageResource(GalleryItemBackgroundConstant);

			RelativeLayout generalLayout = new RelativeLayout(activity);
			generalLayout.addView(v);
			generalLayout.setPadding(25, 0, 25, 0);

			TextView num = new TextView(activity);
			num.setText((position + 1) + "");
			num.setTextSize(18);
			num.setTextColor(Color.BLACK);
			num.setGravity(Gravity.CENTER);
			num.setTypeface(null, Typeface.BOLD);
			RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(width, 30);
			relParams2.leftMargin = 0;
			relParams2.topMargin = height - 30;
			num.setLayoutParams(relParams2);
			generalLayout.addView(num);

			return generalLayout;
		}
	}

	/**
	 * Resolves the slice's thumbnail name in the map, Base64-decodes it and scales the result to
	 * width x height without filtering. Any missing step returns null. position must be a valid
	 * index into ProcedureSliceList.
	 */
	public Bitmap getBitMap(final int position, int width, int height) {
		Log.d(DEV, "getBitMap");
		final Bitmap bm = null;
		if (Main.controller == null)
			return bm;
		if (Main.controller.ProcedureSliceList == null)
			return bm;
		String SliceThumbnail = Main.controller.ProcedureSliceList.get(position).getSliceThumbnail();
		if (SliceThumbnail == null)
			return bm;
		if (thumbnail == null)
			return bm;
		Log.d(DEV, "SliceThumbnail=" + SliceThumbnail);
		if (!thumbnail.containsKey(SliceThumbnail)) {
			Log.d(DEV, "thumbnail has no " + SliceThumbnail);
			// On a miss, every available key is logged for comparison.
			for (Iterator<String> iterator = thumbnail.keySet().iterator(); iterator.hasNext();) {
				String obj = (String) iterator.next();
				Log.d(DEV, "thumbnail : " + obj);
			}
			return bm;
		}
		byte[] imageAsBytes = Base64.decode(thumbnail.get(SliceThumbnail), Base64.DEFAULT);
		Bitmap bm2 = BitmapFactory.decodeStream(new ByteArrayInputStream(imageAsBytes));
		if (bm2 == null)
			return bm;
		Log.d("ThumbNail", "getBitMap by bm ");
		// Scaling ignores the source aspect ratio, so the constructors' proportional sizing is
		// what keeps the picture from stretching.
		return Bitmap.createScaledBitmap(bm2, width, height, false);
	}

	/**
	 * Clears both map references. Afterwards thumbnails decode to null and cells are not cached.
	 */
	public void release() {
		this.thumbnail = null;
		this.thumbnailView = null;
	}
}
