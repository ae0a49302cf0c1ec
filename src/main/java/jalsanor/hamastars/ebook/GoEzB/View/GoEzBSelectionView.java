package jalsanor.hamastars.ebook.GoEzB.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;

/**
 * 編輯工具的選擇面板：a dialog with a grid of pictures to choose from (stamps, dialog frames,
 * board styles). Each kind gives its items (a picture of the assets' drawable folder and the value
 * it stands for) and what a choice does; the panel closes after a choice. The items are read again
 * every time the panel is shown, and it is sized for the screen of that moment (setSize, also after
 * the screen turns).
 */
public abstract class GoEzBSelectionView extends FrameLayout {
	private static final String DEV = "GoEzBSelectionView";

	/** unscaled size of a cell, and the cells in a row */
	private static final int CELL_SIZE = 110;
	private static final int COLUMNS = 4;
	private static final int ROWS_SHOWN = 3;

	protected Context context = null;
	protected BasicDialogView dialogView = null;
	private ScrollView gridScrollView = null;
	private LinearLayout gridLayout = null;
	private List<Item> items = new ArrayList<Item>();
	private List<Bitmap> thumbnails = new ArrayList<Bitmap>();

	/**
	 * 一個選項：picture is the path under the assets' drawable folder (LoadAssetsImage).
	 */
	protected static class Item {
		public String picture;
		public Object value;

		public Item(String picture, Object value) {
			this.picture = picture;
			this.value = value;
		}
	}

	public GoEzBSelectionView(Context context, String title) {
		super(context);
		this.context = context;

		dialogView = BasicDialogView.addCentered(this, title);

		gridScrollView = new ScrollView(context);
		gridScrollView.setBackgroundColor(Color.WHITE);
		dialogView.getContent().addView(gridScrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gridLayout = new LinearLayout(context);
		gridLayout.setOrientation(LinearLayout.VERTICAL);
		gridScrollView.addView(gridLayout, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		setVisibility(View.GONE);
	}

	/**
	 * 這個面板的選項
	 */
	protected abstract List<Item> loadItems();

	/**
	 * 選了一個選項
	 */
	protected abstract void onItemSelected(Object value);

	public void show() {
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * The items are read and laid out whenever the panel opens (the stamp tool opens it with
	 * setVisibility), and dropped when it closes.
	 */
	@Override
	public void setVisibility(int visibility) {
		// Worked out before super.setVisibility, because afterwards getVisibility already returns
		// the new value.
		boolean opening = visibility == View.VISIBLE && getVisibility() != View.VISIBLE;
		super.setVisibility(visibility);
		// gridLayout is null until the constructor has built it.
		if (gridLayout == null)
			return;
		if (opening) {
			items = loadItems();
			setSize();
		} else if (visibility != View.VISIBLE) {
			gridLayout.removeAllViews();
			recycleThumbnails();
		}
	}

	/**
	 * 依螢幕大小排出選項
	 */
	public void setSize() {
		float[] scaledRatio;
		// Before the screen size is known, only the dpi ratio scales the panel.
		if (Config.ScreenWidth <= 0 || Config.ScreenHeight <= 0)
			scaledRatio = new float[] { 1, CheckDeviceLayout.scaledRatioByDpi() };
		else
			scaledRatio = CheckDeviceLayout.scaledRatioOfView(CELL_SIZE * COLUMNS + 40, CELL_SIZE * ROWS_SHOWN + 90,
					Config.ScreenWidth, Config.ScreenHeight);
		// e.g. a ratio of 1.5 gives 165-pixel cells.
		int cell = (int) (CELL_SIZE * scaledRatio[1]);
		int padding = (int) (6 * scaledRatio[1]);
		float dpi = CheckDeviceLayout.scaledRatioByDpi();
		// the content plus the dialog's frame and title bar (BasicDialogView)
		dialogView.setToTargetSize(cell * COLUMNS + (int) (28 * dpi), cell * ROWS_SHOWN + (int) (75 * dpi));
		dialogView.setSizeWithoutScale();

		// setSize runs again when the screen turns, so the old cells and bitmaps go before new
		// ones are made.
		gridLayout.removeAllViews();
		recycleThumbnails();
		if (items.isEmpty()) {
			TextView emptyView = new TextView(context);
			emptyView.setText(Utility.getString("noItem", "沒有可選擇的項目"));
			emptyView.setTextColor(Color.GRAY);
			emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * scaledRatio[1]);
			emptyView.setPadding(padding, padding, padding, padding);
			gridLayout.addView(emptyView);
			return;
		}
		LinearLayout row = null;
		for (int i = 0; i < items.size(); i++) {
			// A new row starts every COLUMNS items: 10 items give rows of 4, 4 and 2.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				gridLayout.addView(row);
			}
			final Item item = items.get(i);
			ImageView cellView = new ImageView(context);
			cellView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			cellView.setPadding(padding, padding, padding, padding);
			Bitmap thumbnail = LoadAssetsImage.loadBitmap(item.picture);
			// A picture that cannot be loaded leaves an empty cell that still works.
			if (thumbnail != null) {
				thumbnails.add(thumbnail);
				cellView.setImageBitmap(thumbnail);
			}
			cellView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// hide runs first and recycles the thumbnails. The choice uses only the item's
					// value, which stays valid.
					hide();
					onItemSelected(item.value);
				}
			});
			row.addView(cellView, new LinearLayout.LayoutParams(cell, cell));
		}
	}

	private void recycleThumbnails() {
		for (Bitmap bitmap : thumbnails) {
			// This guards against recycling a bitmap twice.
			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
		thumbnails.clear();
	}

	/**
	 * Copies a picture of the assets into the book's resource folder as &lt;name&gt;.dat. A file
	 * made here belongs to the edit until it is saved: it goes when the book is closed unsaved
	 * (Controller.unsavedExternalFileList). Returns the file's path, or null when it cannot be
	 * copied.
	 */
	protected static String copyToResource(String picture, String name) {
		File folder = new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath);
		if (!folder.exists())
			folder.mkdirs();
		File target = new File(folder, name + ".dat");
		if (!FileOperation.copyAssetsFile("drawable/" + picture, target.getAbsolutePath())) {
			DebugMessage.errorLog(DEV, "copyToResource", "cannot copy " + picture);
			return null;
		}
		// The copy is recorded, so it is deleted when the book is closed unsaved.
		if (Main.controller != null && Main.controller.unsavedExternalFileList != null)
			Main.controller.unsavedExternalFileList.add(target);
		return target.getAbsolutePath();
	}

	/**
	 * The pictures (png, jpg, gif, bmp) of a folder under the assets' drawable folder, by name,
	 * as items whose picture and value are both the path for LoadAssetsImage.
	 */
	protected static List<Item> assetPictureItems(String folder) {
		List<Item> items = new ArrayList<Item>();
		if (Config.assetManager == null)
			return items;
		try {
			String[] names = Config.assetManager.list("drawable/" + folder);
			if (names == null)
				return items;
			// Sorted, because the asset list is not guaranteed to be in name order.
			Arrays.sort(names);
			for (String name : names) {
				String lower = name.toLowerCase(Locale.ROOT);
				// The extension check ignores case, so "A.PNG" is included.
				if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp"))
					items.add(new Item(folder + "/" + name, folder + "/" + name));
			}
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "assetPictureItems", e.toString());
		}
		return items;
	}
}
