/*
 * Builds one gallery cell per bookmarked page for a list-style view. Each cell stacks the page's
 * thumbnail, an optional note hint, an optional colored bookmark strip, a page-number label and a
 * hidden yellow selection overlay. The thumbnail is found by the slice's thumbnail key, decoded
 * from Base64 and scaled to a size taken from DPI and device size. When a view map is supplied,
 * cells are cached by position. Each uncached getView also saves every loaded slice and rebuilds
 * the controller's localSaveHashtable. Taps either run the two-tap note-moving flow or toggle the
 * gallery and jump to the page.
 */
package jalsanor.hamastars.ebook.Loader;

import android.app.AlertDialog;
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
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class BookmarkMenuAdapter extends BaseAdapter {
	private Context activity;
	final String DEV = "BookMarkImageAdapter";
	/**
	 * Maps a slice's thumbnail key, as returned by getSliceThumbnail, to Base64-encoded image
	 * data.
	 */
	public HashMap<String, String> thumbnail;
	/**
	 * Cache of built cells keyed by the position as a string. The first constructor leaves it
	 * null, which turns caching off.
	 */
	public HashMap<String, android.view.View> thumbnailView;
	/**
	 * These defaults are always overwritten by the constructors.
	 */
	private int height = (int) 138;
	public int width = (int) 184;
	public int gap = (int) 25;
	/**
	 * Never changed from 1. It only sizes and places the page-number label.
	 */
	private float scaleRatio = 1;

	public BookmarkMenuAdapter(Context activity, HashMap<String, String> thumbnail) {
		this.activity = activity;
		this.thumbnail = thumbnail;
		// Each size is the base value times scaledRatioByDpi, divided by 10, times getDeviceSize.
		// For example, a ratio of 15 and a device size of 1 give a height of 138*15/10 = 207.
		this.height = (int) ((138 * CheckDeviceLayout.scaledRatioByDpi() / 10) * CheckDeviceLayout.getDeviceSize(activity));
		this.width = (int) ((184 * CheckDeviceLayout.scaledRatioByDpi() / 10) * CheckDeviceLayout.getDeviceSize(activity));
		this.gap = (int) ((25 * CheckDeviceLayout.scaledRatioByDpi() / 10) * CheckDeviceLayout.getDeviceSize(activity));
		if (Config.thumbnailProportional) {
			// Taking the smaller of the two ratios fits the whole board inside the box while
			// keeping its aspect. For a 184x138 box and an 800x1000 board, the scale is min(0.138,
			// 0.23) = 0.138, so the cell becomes 110x138.
			double scale = Math.min(((double) this.height) / ((double) Main.motherBoardHeight), ((double) this.width) / ((double) Main.motherBoardWidth));
			this.width = (int) (Main.motherBoardWidth * scale);
			// Odd dimensions are reduced by one so both sides stay even.
			if (this.width % 2 == 1)
				this.width -= 1;
			this.height = (int) (Main.motherBoardHeight * scale);
			if (this.height % 2 == 1)
				this.height -= 1;

		}
	}

	/**
	 * Uses a larger 280x210 base box and enables per-position cell caching.
	 */
	public BookmarkMenuAdapter(Context activity, HashMap<String, String> thumbnail, HashMap<String, android.view.View> thumbnailView) {
		this.activity = activity;
		this.thumbnail = thumbnail;
		this.thumbnailView = thumbnailView;
		height = (int) ((210 * CheckDeviceLayout.scaledRatioByDpi() / 10) * CheckDeviceLayout.getDeviceSize(activity));
		width = (int) ((280 * CheckDeviceLayout.scaledRatioByDpi() / 10) * CheckDeviceLayout.getDeviceSize(activity));
		this.gap = (int) ((25 * CheckDeviceLayout.scaledRatioByDpi() / 10) * CheckDeviceLayout.getDeviceSize(activity));
		if (Config.thumbnailProportional) {
			double scale = Math.min(((double) this.height) / ((double) Main.motherBoardHeight), ((double) this.width) / ((double) Main.motherBoardWidth));
			this.width = (int) (Main.motherBoardWidth * scale);
			if (this.width % 2 == 1)
				this.width -= 1;
			this.height = (int) (Main.motherBoardHeight * scale);
			if (this.height % 2 == 1)
				this.height -= 1;

		}
	}

	@Override
	public int getCount() {

		try {
			// Any exception, for example from a controller that is not ready, yields an empty
			// gallery.
			return (int) Main.bookSettingController.getBookMarkPageCount();
		} catch (Exception e) {
			return 0;
		}

	}

	@Override
	public Object getItem(int position) {
		// No item objects or IDs are kept; getView works directly from the position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cached cell is returned as is, and convertView is never reused.
		if (thumbnailView != null && thumbnailView.containsKey("" + position)) {
			return thumbnailView.get("" + position);
		}
		// Turns the list position into a book page index. That index selects the slice, labels the
		// cell and becomes the click tag.
		int page = Main.bookSettingController.getBookMarkIndexPage(position);
		ImageView img = new ImageView(activity);
		img.setImageBitmap(getBitMap(page, width, height));
		// The random id only serves as the anchor for the overlays' ALIGN_RIGHT rules.
		img.setId((int) (Math.random() * 1000));
		img.setTag("thumbnail");
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
		layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		img.setLayoutParams(layout);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);

		RelativeLayout realtiveLayout = new RelativeLayout(activity);
		realtiveLayout.addView(img);
		realtiveLayout.setPadding(gap, 0, gap, 0);

		try {
			HashMap<String, List<HashMap<String, Object>>> allUserCreatedHashtable = new HashMap<String, List<HashMap<String, Object>>>();
			// Saves each loaded slice first, then collects every slice's non-null user-created
			// object list keyed by slice index.
			for (GeneralProcedureSlice temp : Main.controller.ProcedureSliceList) {

				if (temp.isLoaded)
					temp.save();

				if (temp.getUserCreateObjectDictionaryArray() != null) {
					allUserCreatedHashtable.put(temp.sliceIndex + "", temp.getUserCreateObjectDictionaryArray());
				}
			}

			// Replaces the controller's map with the freshly collected one on every uncached cell
			// build.
			Main.controller.localSaveHashtable = allUserCreatedHashtable;

			if (Main.controller.localSaveHashtable.containsKey(String.valueOf(page))) {
				List<HashMap<String, Object>> listData = Main.controller.localSaveHashtable.get(String.valueOf(page));
				// The hint appears only when the page's list exists and is non-empty.
				if (listData != null && listData.size() > 0) {

					ImageView Notehint = new ImageView(activity);
					Notehint.setTag("NotesHint");
					Notehint.setId((int) (Math.random() * 1111));
					RelativeLayout.LayoutParams noteImageLayout = new RelativeLayout.LayoutParams((int) (36 * CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(activity)), (int) (32 * CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(activity)));
					noteImageLayout.addRule(RelativeLayout.ALIGN_RIGHT, img.getId());

					Notehint.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("gallerynote.png")));
					realtiveLayout.addView(Notehint,noteImageLayout);
				}
			}
		} catch (Exception e) {
			// Any failure here is only logged, and the cell is still built without a hint.
			Log.e("GalleryImageAdapter", e.toString());
		}

		// The strip is added only when the bookmark button exists and this page is bookmarked.
		if (Main.controller.buttonController.bookmarkImageButton != null && Main.main.hasBookmark(page)) {
			RelativeLayout bookMark = new RelativeLayout(activity);
			// Raw pixel size, not scaled by DPI. It is doubled, along with its margins, on tablets
			// at 320 dpi or more.
			ViewGroup.LayoutParams bookMarkIconLayout = new RelativeLayout.LayoutParams(36, 32);

			((RelativeLayout.LayoutParams) bookMarkIconLayout).addRule(RelativeLayout.ALIGN_RIGHT, img.getId());
			((RelativeLayout.LayoutParams) bookMarkIconLayout).rightMargin = 2;
			((RelativeLayout.LayoutParams) bookMarkIconLayout).topMargin = 34;
			if (Config.platForm == GlobalSetting.PlatForm.Tablet && Config.device_screenLayoutDpi >= 320) {
				bookMarkIconLayout.width = 72;
				bookMarkIconLayout.height = 64;
				((RelativeLayout.LayoutParams) bookMarkIconLayout).rightMargin = 4;
				((RelativeLayout.LayoutParams) bookMarkIconLayout).topMargin = 66;
			}
			// The color is stored as a decimal integer string under "Color" in the page's
			// classProgress entry.
			bookMark.setBackgroundColor(Integer.parseInt(Main.main.classProgress.get(Integer.valueOf(page)).get("Color")));

			realtiveLayout.addView(bookMark, bookMarkIconLayout);
		}

		TextView tv = new TextView(activity);
		// Pages are shown one-based, so page index 0 is labeled "1".
		tv.setText(String.valueOf(page + 1));
		tv.setTextSize(18);
		tv.setTextColor(Color.BLACK);
		tv.setPadding(gap, 0, gap, 0);
		tv.setGravity(Gravity.CENTER);
		tv.setTypeface(null, Typeface.BOLD);
		RelativeLayout.LayoutParams layoutPageNumber = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (30 * scaleRatio));
		layoutPageNumber.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutPageNumber.leftMargin = 0;
		// Places the label near the thumbnail's bottom edge. With a height of 138 and a scaleRatio
		// of 1, topMargin is 104.
		layoutPageNumber.topMargin = height - (int) (34 * scaleRatio);
		tv.setLayoutParams(layoutPageNumber);

		realtiveLayout.addView(tv);

		// Hidden until chosen as a note source. The click handler finds it by its "selection" tag.
		RelativeLayout selectionView = new RelativeLayout(activity);
		selectionView.setBackgroundColor(Color.YELLOW);
		selectionView.setAlpha((float) 0.5);
		selectionView.setTag("selection");
		RelativeLayout.LayoutParams layoutSelection = new RelativeLayout.LayoutParams(width, height);
		layoutSelection.addRule(RelativeLayout.CENTER_IN_PARENT);
		selectionView.setLayoutParams(layoutSelection);
		realtiveLayout.addView(selectionView);
		selectionView.setVisibility(View.GONE);
		// The click handler reads this page index back from the tag.
		realtiveLayout.setTag(Integer.valueOf(page));
		if (thumbnailView != null)
			thumbnailView.put(position + "", realtiveLayout);
		realtiveLayout.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// While moving notes, the first tap picks the source page and a tap on another page moves its notes there
				if (Main.controller.galleryContainer.isMovingNote) {
					// A selectedPage of -1 means no source page has been chosen yet.
					if (Main.controller.galleryContainer.selectedPage == -1) {

						// A page whose slice has a null or empty object list cannot be a source; a
						// dialog is shown and nothing is selected.
						if (Main.controller.ProcedureSliceList.get(Integer.valueOf((Integer) v.getTag())).getUserCreateObjectDictionaryArray() == null
								|| Main.controller.ProcedureSliceList.get(Integer.valueOf((Integer) v.getTag())).getUserCreateObjectDictionaryArray().size() == 0) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
							dialog.setMessage("此頁無筆記");
							dialog.setPositiveButton(Utility.getString("okMsg", "確定"), null);
							dialog.show();
							return;

						}
						// Remembers both the page and its cell so the overlay can be hidden later
						// from another cell's tap.
						Main.controller.galleryContainer.selectedPage = (Integer) v.getTag();
						Main.controller.galleryContainer.selectedMenuItem = v;

						// Shows this cell's yellow overlay to mark it as the source.
						for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
							if (((ViewGroup) v).getChildAt(i).getTag() != null && ((ViewGroup) v).getChildAt(i).getTag().equals("selection")) {
								((ViewGroup) v).getChildAt(i).setVisibility(View.VISIBLE);
								break;
							}
						}

					} else {
						// Tapping the source page again cancels the selection and hides its
						// overlay.
						if (Main.controller.galleryContainer.selectedPage == (Integer) v.getTag()) {
							for (int i = 0; i < ((ViewGroup) Main.controller.galleryContainer.selectedMenuItem).getChildCount(); i++) {
								if (((ViewGroup) Main.controller.galleryContainer.selectedMenuItem).getChildAt(i).getTag() != null
										&& ((ViewGroup) Main.controller.galleryContainer.selectedMenuItem).getChildAt(i).getTag().equals("selection")) {
									((ViewGroup) Main.controller.galleryContainer.selectedMenuItem).getChildAt(i).setVisibility(View.GONE);
									break;
								}
							}
							Main.controller.galleryContainer.selectedPage = -1;
						} else {
							// The overlay is cleared only when moveNote returns true. On failure,
							// the source stays selected for another try.
							if (Main.controller.moveNote(Main.controller.galleryContainer.selectedPage, (Integer) v.getTag())) {
								for (int i = 0; i < ((ViewGroup) Main.controller.galleryContainer.selectedMenuItem).getChildCount(); i++) {
									if (((ViewGroup) Main.controller.galleryContainer.selectedMenuItem).getChildAt(i).getTag() != null
											&& ((ViewGroup) Main.controller.galleryContainer.selectedMenuItem).getChildAt(i).getTag().equals("selection")) {
										((ViewGroup) Main.controller.galleryContainer.selectedMenuItem).getChildAt(i).setVisibility(View.GONE);
										break;
									}
								}
								Main.controller.galleryContainer.selectedPage = -1;
							}
						}
					}
					// While moving notes, a tap never navigates.
					return;
				}
				// Toggles the gallery container, showing it without the flag, then jumps to the
				// tapped page in either case.
				if (Main.controller.galleryContainer.getVisibility() != View.GONE) {
					Main.controller.galleryContainer.hide();
				} else {
					Main.controller.galleryContainer.show(false);
				}
				Main.controller.jumpPage((Integer) v.getTag());
			}
		});
		return realtiveLayout;
	}

	public Bitmap getBitMap(int index, int width, int height) {
		Log.d(DEV, "getBitMap");
		// Returns null when the controller or its slice list is missing, which leaves the
		// ImageView empty.
		if (Main.controller == null || Main.controller.ProcedureSliceList == null)
			return null;
		String temp = Main.controller.ProcedureSliceList.get(index).getSliceThumbnail();
		// Null is returned when the slice has no thumbnail key or the map has been released.
		if (temp == null || thumbnail == null)
			return null;
		Log.d(DEV, "SliceThumbnail=" + temp);
		if (!thumbnail.containsKey(temp)) {
			Log.d(DEV, "thumbnail has no " + temp);
			for (String t : thumbnail.keySet()) {
				Log.d(DEV, "thumbnail : " + t);
			}
			// On a missing key, every available key is logged to help match names, and null is
			// returned.
			return null;
		}
		// Base64 text is decoded to bytes, then BitmapFactory turns them into a bitmap. It returns
		// null when the bytes are not an image.
		byte[] bstr_compress = Base64.decode(thumbnail.get(temp), Base64.DEFAULT);
		InputStream is = new ByteArrayInputStream(bstr_compress);
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		if (bitmap == null)
			return null;
		Log.d("ThumbNail", "getBitMap by bm ");
		// Stretched to exactly the cell size without filtering; aspect is kept only if the
		// constructor made it proportional.
		return Bitmap.createScaledBitmap(bitmap, width, height, false);
	}

	/**
	 * After release, getBitMap returns null and caching stops, since both maps are null.
	 */
	public void release() {
		thumbnail = null;
		thumbnailView = null;
	}
}
