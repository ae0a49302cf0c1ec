package jalsanor.hamastars.ebook.GoEzB.BoardStyle.EmbeddedObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyleObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.AttributeObjectBase;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 嵌入物件：what fills one place of a board (InteractiveBoardStyleObject). The book lists it as a
 * whiteboard object of its own (InteractiveBoardStyle.PictureObjectFormatter,
 * ...PictureScrollObjectFormatter, ...SlideShowObjectFormatter, ...RotationObjectFormatter) whose
 * BoardIdentifier names the board; the board's EmbeddedObjectIDList says which place it takes.
 * The board lays it out over its place; EmbeddedObjectController reads its attributes and tells it
 * what to show:
 * <ul>
 * <li>showPicture: one picture over the whole place;</li>
 * <li>showPictureScroll: the pictures side by side (one above the other when vertical), scaled to
 * the place's height (width), moved with the finger;</li>
 * <li>showSlideShow: one picture at a time; a tap shows the next, and every interval milliseconds
 * the next comes by itself; with looping the last is followed by the first;</li>
 * <li>showRotation: the pictures are views from one angle after another, and dragging sideways
 * turns the thing, one picture per step.</li>
 * </ul>
 * The pictures are read when the place's size is known. An embedded object whose board is not on
 * the page is kept in the page's list but not shown.
 */
public class EmbeddedObject extends RelativeLayout implements UserCreateObject, ReleaseAbleObject {
	private static final String DEV = "EmbeddedObject";

	/**
	 * MODE_NONE shows nothing, and buildContent skips it.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_PICTURE = 1;
	private static final int MODE_SCROLL = 2;
	private static final int MODE_SLIDESHOW = 3;
	private static final int MODE_ROTATION = 4;

	public HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
	/** the board it belongs to, null for one without a board */
	public InteractiveBoardStyleObject board = null;

	private Context context;
	private int mode = MODE_NONE;
	private List<String> fileNames = new ArrayList<String>();
	private boolean vertical = false;
	private boolean looping = true;
	/**
	 * These defaults hold until showSlideShow or showRotation sets the values; the interval is in
	 * milliseconds.
	 */
	private int interval = 3000;

	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private ImageView pictureImage = null;
	private int currentIndex = 0;
	/**
	 * The size the content was built for. 0 and 0 mean not built, so the next nonzero size builds.
	 */
	private int builtWidth = 0, builtHeight = 0;
	private boolean shouldDelete = false;
	private float dragStartX;
	private int dragStartIndex;

	private GestureDetector gestureDetector;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops without reposting once the mode changed or the view left its window.
			if (mode != MODE_SLIDESHOW || getWindowToken() == null)
				return;
			showFrame(currentIndex + 1);
			// Reposts itself, so a single pending run keeps the show going. restartSlideShow
			// removes it before posting, so it never runs twice.
			handler.postDelayed(this, interval);
		}
	};

	public EmbeddedObject(Context context) {
		super(context);
		this.context = context;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Taking ACTION_DOWN is what lets the detector see the rest of the gesture and
				// report the tap.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mode == MODE_SLIDESHOW) {
					// A tap advances at once and restarts the wait, so the next automatic change
					// comes a full interval later.
					showFrame(currentIndex + 1);
					restartSlideShow();
				} else if (GlobalSetting.isEditBook && board != null) {
					board.showLayerChangeView();
				}
				return true;
			}
		});
	}

	//#region 內容
	public void showPicture(List<String> names) {
		setContent(MODE_PICTURE, names);
	}

	public void showPictureScroll(List<String> names, boolean vertical) {
		this.vertical = vertical;
		setContent(MODE_SCROLL, names);
	}

	public void showSlideShow(List<String> names, int interval, boolean looping) {
		// Held to at least 500 ms; for example, 200 becomes 500.
		this.interval = Math.max(500, interval);
		this.looping = looping;
		setContent(MODE_SLIDESHOW, names);
	}

	public void showRotation(List<String> names, boolean looping) {
		this.looping = looping;
		setContent(MODE_ROTATION, names);
	}

	private void setContent(int mode, List<String> names) {
		this.mode = mode;
		// A copy, so later changes to the caller's list do not change what is shown. A null list
		// throws here.
		this.fileNames = new ArrayList<String>(names);
		// Zeroing the built size forces a rebuild even when the size is unchanged.
		builtWidth = 0;
		builtHeight = 0;
		// Before the first layout the size is 0, and onSizeChanged builds instead.
		if (getWidth() > 0 && getHeight() > 0)
			buildContent(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a new nonzero size rebuilds; the same size reported again does nothing.
		if (w > 0 && h > 0 && (w != builtWidth || h != builtHeight)) {
			// the views are built again after this layout pass
			final int width = w, height = h;
			handler.post(new Runnable() {
				@Override
				public void run() {
					buildContent(width, height);
				}
			});
		}
	}

	private void buildContent(int width, int height) {
		// If Main.loader is null nothing is built, and the built size stays 0, so the next
		// setContent or size change tries again.
		if (mode == MODE_NONE || Main.loader == null || (width == builtWidth && height == builtHeight))
			return;
		// The old bitmaps are recycled before new ones load, so two sets are never held at once.
		releaseContent();
		builtWidth = width;
		builtHeight = height;
		if (mode == MODE_SCROLL) {
			LinearLayout strip = new LinearLayout(context);
			strip.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			for (String name : fileNames) {
				Bitmap bitmap = Main.loader.LoadImage(name);
				// A picture that fails to load or has no size is left out, and the strip is just
				// shorter.
				if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
					continue;
				// each picture keeps its shape and fills the strip's height (width)
				int w = vertical ? width : Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
				int h = vertical ? Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()) : height;
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
				// createScaledBitmap can return the same bitmap when the size already matches, and
				// that one must not be recycled.
				if (scaled != bitmap)
					bitmap.recycle();
				bitmaps.add(scaled);
				ImageView imageView = new ImageView(context);
				imageView.setImageBitmap(scaled);
				strip.addView(imageView, new LinearLayout.LayoutParams(w, h));
			}
			ViewGroup scroller = vertical ? new ScrollView(context) : new HorizontalScrollView(context);
			scroller.addView(strip);
			addView(scroller, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			for (String name : fileNames) {
				// Loaded for the place's size.
				Bitmap bitmap = Main.loader.LoadImage(name, width, height);
				if (bitmap != null)
					bitmaps.add(bitmap);
				// A single picture takes only the first name; if that one does not load, the list
				// stays empty and nothing is shown.
				if (mode == MODE_PICTURE)
					break;
			}
			pictureImage = new ImageView(context);
			// A single picture is cropped to fill the place; slides and rotation frames fit whole
			// inside it.
			pictureImage.setScaleType(mode == MODE_PICTURE ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			addView(pictureImage, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			currentIndex = 0;
			showFrame(0);
			// The timer starts only for a slide show of two pictures or more.
			restartSlideShow();
		}
	}

	private void showFrame(int index) {
		// Nothing to show until the content is built.
		if (pictureImage == null || bitmaps.isEmpty())
			return;
		int count = bitmaps.size();
		// Looping wraps both ways; with 5 pictures, 5 becomes 0 and -1 becomes 4. Without looping
		// the index stops at either end.
		if (looping)
			index = ((index % count) + count) % count;
		else
			index = Math.max(0, Math.min(count - 1, index));
		currentIndex = index;
		pictureImage.setImageBitmap(bitmaps.get(index));
	}

	private void restartSlideShow() {
		handler.removeCallbacks(slideRunnable);
		if (mode == MODE_SLIDESHOW && bitmaps.size() > 1)
			handler.postDelayed(slideRunnable, interval);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The slide timer is dropped while detached and starts again here, a full interval after
		// reattaching.
		restartSlideShow();
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(slideRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mode == MODE_ROTATION && bitmaps.size() > 1) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragStartX = event.getX();
				dragStartIndex = currentIndex;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// a drag across the whole place turns it once round
				float step = Math.max(10f, (float) getWidth() / bitmaps.size());
				// Counted from the frame at touch-down, so dragging back undoes the turn. The int
				// cast rounds toward zero.
				showFrame(dragStartIndex + (int) ((event.getX() - dragStartX) / step));
				break;
			default:
				break;
			}
			// The detector still sees the events, so a tap on a rotation while editing opens the
			// board's layer view.
			gestureDetector.onTouchEvent(event);
			return true;
		}
		// a picture takes taps only while the book is edited; a scroll moves by itself
		if (mode == MODE_SCROLL || (mode != MODE_SLIDESHOW && !GlobalSetting.isEditBook))
			return false;
		return gestureDetector.onTouchEvent(event);
	}

	private void releaseContent() {
		handler.removeCallbacks(slideRunnable);
		removeAllViews();
		pictureImage = null;
		for (Bitmap bitmap : bitmaps) {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
		bitmaps.clear();
		builtWidth = 0;
		builtHeight = 0;
	}
	//#endregion

	/**
	 * The files of the resource folder that hold its pictures (as stored, .dat).
	 */
	public String[] getFileNameList() {
		// Each stored file is listed once, even when several names lead to the same file.
		List<String> names = new ArrayList<String>();
		for (String name : getPictureNames()) {
			// Without a loader the name itself is used.
			String path = (Main.loader != null) ? Main.loader.getFilePath(name) : name;
			// Keeps what follows the last separator; a name with no separator stays whole.
			String stored = path.substring(path.lastIndexOf(File.separator) + 1);
			if (!names.contains(stored))
				names.add(stored);
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * XFileName, then the XFileName of every entry of XFileNameList.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getPictureNames() {
		List<String> names = new ArrayList<String>();
		Object name = attributeDictionary.get("XFileName");
		// Empty names are left out. List entries already present are skipped, and XFileName always
		// comes first.
		if (name != null && name.toString().length() > 0)
			names.add(name.toString());
		Object list = attributeDictionary.get("XFileNameList");
		if (list instanceof List) {
			for (Object item : (List<Object>) list) {
				if (item instanceof HashMap && ((HashMap<String, Object>) item).get("XFileName") != null) {
					String itemName = ((HashMap<String, Object>) item).get("XFileName").toString();
					if (itemName.length() > 0 && !names.contains(itemName))
						names.add(itemName);
				}
			}
		}
		return names;
	}

	/**
	 * Its place on the page: the board's place plus its own within the board.
	 */
	private Rect getRectOnPage() {
		int left = getLeft(), top = getTop();
		if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			// The margins set by setLayout take the place of getLeft and getTop, which are used
			// only for other layout params.
			left = ((RelativeLayout.LayoutParams) getLayoutParams()).leftMargin;
			top = ((RelativeLayout.LayoutParams) getLayoutParams()).topMargin;
		}
		// The set size comes first, as the view may not be laid out yet; the measured size is used
		// otherwise.
		int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
		int height = getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : getHeight();
		// The board's offset is added so that hitTest compares page rectangles with page
		// rectangles.
		if (board != null && board.layoutParams != null) {
			left += board.layoutParams.leftMargin;
			top += board.layoutParams.topMargin;
		}
		return new Rect(left, top, left + width, top + height);
	}

	//#region UserCreateObject
	/**
	 * Erased with the editor's eraser: its place on the board becomes empty.
	 */
	@Override
	public void erase() {
		// Bitmaps are released and the mode cleared before the board empties the place, so no
		// later size change rebuilds it.
		release();
		mode = MODE_NONE;
		fileNames.clear();
		if (board != null)
			board.clearEmbeddedObject(this);
	}

	@Override
	public void setXFileName(String strFileName) {
		attributeDictionary.put("XFileName", strFileName);
	}

	@Override
	public String getXFileName() {
		Object name = attributeDictionary.get("XFileName");
		return name == null ? null : name.toString();
	}

	@Override
	public String getIdentifier() {
		Object identifier = attributeDictionary.get("Identifier");
		// A missing identifier gives an empty string, never null.
		return identifier == null ? "" : identifier.toString();
	}

	/**
	 * The board places it; its own place within the board is set here.
	 */
	@Override
	public void setLayout(int x, int y, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}

	/**
	 * Only while the book is edited, and only on a board.
	 */
	@Override
	public void hitTest(Rect rect) {
		if (!GlobalSetting.isEditBook || board == null || getVisibility() != View.VISIBLE)
			return;
		// a board that is erased takes what it holds with it
		setShouldDelete(board.shouldDelete() || Rect.intersects(rect, getRectOnPage()));
	}

	@Override
	public HashMap<String, Object> getAttribute() {
		return attributeDictionary;
	}

	@Override
	public void setAttributeDictionary(HashMap<String, Object> map) {
		// null becomes a new empty map; any other map is used as given.
		attributeDictionary = (map == null) ? new HashMap<String, Object>() : map;
	}

	@Override
	public boolean deleteAsk() {
		return true;
	}

	@Override
	public void setShouldDelete(boolean canDelete) {
		shouldDelete = canDelete;
		AttributeObjectBase.showDeleteMark(this, shouldDelete, 0.7f);
	}

	@Override
	public boolean shouldDelete() {
		return shouldDelete;
	}

	@Override
	public void cancleDelete() {
		shouldDelete = false;
		clearAnimation();
	}
	//#endregion

	@Override
	public void release() {
		releaseContent();
	}
}
