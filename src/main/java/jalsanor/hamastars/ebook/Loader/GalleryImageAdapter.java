/*
 * Supplies the page-thumbnail cells of a gallery. The item count comes from the controller's slice
 * count, and each cell is a RelativeLayout holding a thumbnail decoded from a Base64 string map
 * plus a 1-based page number. Cell size and spacing are chosen once in the constructor from the
 * screen density, and can then be refit to the mother board's aspect ratio. When note hints are
 * enabled, getView also saves every loaded slice, rebuilds the controller's saved-object table and
 * adds note and bookmark badges. It then caches the finished cell in the thumbnailView map, so
 * later requests for that position reuse it.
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
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

@SuppressLint("ResourceAsColor")
public class GalleryImageAdapter extends BaseAdapter {

	private Context activity;
	final String DEV = "GalleryImageAdapter";
	public HashMap<String, String> thumbnail;// 轉換過的 thumbnail 圖

	private int GalleryItemBackgroundConstant;
	/**
	 * Cell size in pixels for densities below 240 dpi. The constructors replace these with 1.5x,
	 * 2x or 3x values on denser screens and may then refit them to the page ratio.
	 */
	private int height = 138;
	public int width = 184;
	/**
	 * Horizontal padding on each side of a note-hint cell and its number label. It grows with
	 * density like the cell size: 25, 37, 50 or 75.
	 */
	public int gap = 25;
	/**
	 * Multiplier for the number label's height and offset. It stays 1.0 below 240 dpi.
	 */
	private float scaleRatio = 1.0f;
	public HashMap<String, View> thumbnailView;// 原圖

	/**
	 * This constructor takes a view cache. getView writes finished cells into the map passed in,
	 * and the caller keeps the same map.
	 */
	public GalleryImageAdapter(Context activity, HashMap<String, String> thumbnail, HashMap<String, View> thumbnailView) {
		this.activity = activity;
		this.thumbnail = thumbnail;
		this.thumbnailView = thumbnailView;

		// Thresholds are checked from the highest down, so a 400 dpi screen takes the 320 branch:
		// 368x276 cells, a 50 px gap and a ratio of 2.0.
		if (Config.device_screenLayoutDpi >= 480) {
			this.scaleRatio = 3.0f;
			this.height = 414;
			this.width = 552;
			this.gap = 75;
		} else if (Config.device_screenLayoutDpi >= 320) {
			this.scaleRatio = 2.0f;
			this.height = 276;
			this.width = 368;
			this.gap = 50;
		} else if (Config.device_screenLayoutDpi >= 240) {
			this.scaleRatio = 1.5f;
			this.height = 207;
			this.width = 276;
			this.gap = 37;
		}

		// 確認縮圖原始寬高比一但有調整為實際比例,就把縮圖轉成原始時的大小後再縮成圖示的比例
		if (Config.thumbnailProportional) {
			double sca;// 縮放比例
			// The smaller of the two ratios keeps the whole page inside the box. For example, with
			// the default 184x138 box and a 950x1000 page, sca = min(138/1000, 184/950) = 0.138.
			// Width is then (int)131.1 = 131, trimmed to 130, and height is 138.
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
	 * Sizes cells the same way as the three-argument constructor but has no view cache.
	 * thumbnailView stays null, so every note-hint cell is rebuilt.
	 */
	public GalleryImageAdapter(Context activity, HashMap<String, String> thumbnail) {
		this.activity = activity;
		this.thumbnail = thumbnail;

		if (Config.device_screenLayoutDpi >= 480) {
			this.scaleRatio = 3.0f;
			this.height = 414;
			this.width = 552;
			this.gap = 75;
		} else if (Config.device_screenLayoutDpi >= 320) {
			this.scaleRatio = 2.0f;
			this.height = 276;
			this.width = 368;
			this.gap = 50;
		} else if (Config.device_screenLayoutDpi >= 240) {
			this.scaleRatio = 1.5f;
			this.height = 207;
			this.width = 276;
			this.gap = 37;
		}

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
			// A cached cell is returned exactly as first built. Notes or bookmarks added since
			// then do not show until its map entry is replaced.
			if (thumbnailView != null && thumbnailView.containsKey(String.valueOf(position))) {
				return thumbnailView.get(String.valueOf(position));
			}
			ImageView v = new ImageView(activity);
			// getBitMap may return null. That leaves the ImageView empty, while the cell still
			// gets its size and number.
			v.setImageBitmap(getBitMap(position, width, height));
			v.setId((int) (Math.random() * 1000));
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(width, height);
			relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			v.setLayoutParams(relParams);
			// 貼上小圖上的圖
			if (GalleryItemBackgroundConstant != 0)
				v.setImageResource(GalleryItemBackgroundConstant);
			v.setScaleType(ImageView.ScaleType.FIT_CENTER);

			RelativeLayout generalLayout = new RelativeLayout(activity);
			generalLayout.addView(v);
			generalLayout.setPadding(gap, 0, gap, 0);
			{// 確認筆記小圖示有無
				// Every slice in the list is visited on each uncached call. Loaded slices are
				// saved first so their user objects are current. The table is keyed by sliceIndex
				// as text and then looked up with this cell's position.
				try {
					HashMap<String, List<HashMap<String, Object>>> localSaveHashtable = new HashMap<String, List<HashMap<String, Object>>>();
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
							note.setId((int) (Math.random() * 1111));
							RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(36, 32);
							// Aligning to the thumbnail's right edge relies on v's id, which was
							// set above. This puts the note badge at the top right, 2 px in.
							relParams2.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
							relParams2.rightMargin = 2;
							if (Config.platForm == GlobalSetting.PlatForm.Tablet && Config.device_screenLayoutDpi >= 320) {
								relParams2.width = 72;
								relParams2.height = 64;
								relParams2.rightMargin = 4;
								Bitmap bm = LoadAssetsImage.loadBitmap("gallerynote.png");
								// On dense tablets the asset is drawn at double its pixel size to
								// fill the 72x64 slot.
								bm = BitmapOperation.createScaledBitmap(bm, bm.getWidth() * 2, bm.getHeight() * 2, true);
								BitmapDrawable bd = new BitmapDrawable(bm);
								note.setBackgroundDrawable(bd);
							} else {
								BitmapDrawable bd = new BitmapDrawable(LoadAssetsImage.loadBitmap("gallerynote.png"));
								note.setBackgroundDrawable(bd);
							}
							generalLayout.addView(note, relParams2);
						}
					}
				} catch (Exception ex) {
					// A failure while saving or badging is only logged. The cell is still
					// returned, just without a note badge.
					Log.e(DEV, ex.toString());
				}
			}
			{// 書籤小圖示
				// Bookmark badges are added only when the bookmark button exists.
				if (Main.controller.buttonController.bookmarkImageButton != null) {
					if (Main.bookSettingController.isBookMarkPageExist(position)) {
						ImageView note = new ImageView(activity);
						RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(36, 32);
						relParams2.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
						relParams2.rightMargin = 2;
						// A topMargin of 34 stacks the bookmark badge just below the 32-high note
						// badge and its 2 px gap. On tablets, 66 clears the 64-high badge.
						relParams2.topMargin = 34;
						if (Config.platForm == GlobalSetting.PlatForm.Tablet && Config.device_screenLayoutDpi >= 320) {
							relParams2.width = 72;
							relParams2.height = 64;
							relParams2.topMargin = 66;
							relParams2.rightMargin = 4;
							Bitmap bm = LoadAssetsImage.loadBitmap("bookmarklittle.png");
							bm = BitmapOperation.createScaledBitmap(bm, relParams2.width, relParams2.height, true);
							BitmapDrawable bd = new BitmapDrawable(bm);
							note.setBackgroundDrawable(bd);
						} else {
							BitmapDrawable bd = new BitmapDrawable(LoadAssetsImage.loadBitmap("bookmarklittle.png"));
							note.setBackgroundDrawable(bd);
						}
						generalLayout.addView(note, relParams2);
					}
				}
			}
			TextView num = new TextView(activity);
			num.setText((position + 1) + "");
			num.setTextSize(18);
			num.setTextColor(Color.BLACK);
			num.setPadding(gap, 0, gap, 0);
			num.setGravity(Gravity.CENTER);
			num.setTypeface(null, Typeface.BOLD);
			// 與上面圖示的關係
			RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (30 * scaleRatio));
			relParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			relParams2.leftMargin = 0;
			// Places the label near the bottom of the image. At 320 dpi with height 276, the label
			// is 60 high and starts at 276 - 68 = 208.
			relParams2.topMargin = height - (int) (34 * scaleRatio);
			num.setLayoutParams(relParams2);
			generalLayout.addView(num);

			// The tag records the position. The map entry under the same position lets the cache
			// check above return this cell next time.
			generalLayout.setTag(position);
			if (this.thumbnailView != null)
				this.thumbnailView.put(String.valueOf(position), generalLayout);
			return generalLayout;
		}
		{// 原圖
			// The plain path adds no badges, no gap padding and no caching, and the image is not
			// centered.
			ImageView v = new ImageView(activity);
			v.setImageBitmap(getBitMap(position, width, height));
			v.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			// 貼上小圖上的圖
			if (GalleryItemBackgroundConstant != 0)
				v.setImageResource(GalleryItemBackgroundConstant);

			RelativeLayout generalLayout = new RelativeLayout(activity);
			generalLayout.addView(v);
			TextView num = new TextView(activity);
			num.setText((position + 1) + "");
			num.setTextSize(18);
			num.setTextColor(Color.BLACK);
			num.setGravity(Gravity.CENTER);
			num.setTypeface(null, Typeface.BOLD);
			// 與上面圖示的關係
			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (30 * scaleRatio));
			relParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			relParams.topMargin = height - (int) (34 * scaleRatio);
			num.setLayoutParams(relParams);
			generalLayout.addView(num);
			return generalLayout;
		}
	}

	// 把小圖轉成bitmap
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
			// On a miss, every key the map does hold is logged alongside the missing name.
			Iterator<String> iterator = thumbnail.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				Log.d(DEV, "thumbnail : " + key);
			}
			return bm;
		}
		byte[] imageAsBytes = Base64.decode(thumbnail.get(SliceThumbnail), Base64.DEFAULT);
		Bitmap bm2 = BitmapFactory.decodeStream(new ByteArrayInputStream(imageAsBytes));
		if (bm2 == null)
			return bm;
		Log.d("ThumbNail", "getBitMap by bm ");
		// Scaling ignores the source aspect ratio, so only the constructors' proportional sizing
		// keeps the picture from stretching.
		return Bitmap.createScaledBitmap(bm2, width, height, false);
	}

	/**
	 * Drops both maps. Afterwards getBitMap returns null and note-hint cells are no longer cached.
	 */
	public void release() {
		this.thumbnail = null;
		this.thumbnailView = null;
	}
}
