package jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.UserCreateRectangleObject;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Base of the picture scrolls (PictureScrollObjectFormatter): a long strip of pictures seen
 * through the object's rectangle and moved with the finger. The strip is XFileName (the pictures
 * of XFileNameList already joined, as ImageSection.addPictureScrollObject saves it), or, when that
 * cannot be read, the pictures of XFileNameList one after the other. Orientation "vertical" runs
 * the strip from top to bottom, otherwise from left to right; the pictures are scaled to the
 * object's height (its width for a vertical strip). With TapZoom "1" a tap shows the scroll over
 * the whole board (Main.controller.fullScreenView, resized by MotherBoard.reScaling) and a tap
 * there brings it back. The kinds differ in how the strip moves: PictureScrollNormalObject stops
 * at its ends, PictureScrollLoopingObject goes round and moves by itself, PictureScrollPagingObject
 * comes to rest on whole pages; CoverFlow.CoverFlowObject shows the pictures as a cover flow.
 * mHandler takes message 1 (one step of the automatic movement) and 2 (stop moving).
 */
public abstract class PictureScrollObjectBase extends UserCreateRectangleObject implements UserCreateObject, SyncAbleObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "PictureScrollObjectBase";

	/** 1: 自動捲動一步 2: 停止捲動 */
	public Handler mHandler;

	protected Context context;
	protected ImageSection imageSection;
	/** 依序組成長條的圖片 */
	protected ArrayList<Bitmap> tiles = null;
	protected ArrayList<String> tileNames = new ArrayList<String>();
	protected boolean vertical = false;
	protected boolean tapZoom = false;
	/** 自動捲動每一步的間隔(毫秒) */
	protected int playingInterval = 33;
	/** 捲到的位置，長條長度的比例(0~1)，大小改變時位置不變 */
	protected float scrollPosition = 0f;
	/** 放在全螢幕View上的複本時，指向頁面上的原物件 */
	protected PictureScrollObjectBase fullScreenOwner = null;

	private GestureDetector gestureDetector;
	private ValueAnimator flingAnimator = null;
	private Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect sourceRect = new Rect();
	private RectF targetRect = new RectF();

	public PictureScrollObjectBase(Context context)
	{
		super(context);
		this.context = context;
		// Messages run on the main thread, where invalidate and the fling animator must be used.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1)
					autoScrollStep();
				else if (msg.what == 2)
					stopScrolling();
			}
		};
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				stopScrolling();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// GestureDetector gives distance as last minus current position. A finger moving
				// 10 px left gives +10, so the strip follows the finger.
				setScrollOffset(getScrollOffset() + (vertical ? distanceY : distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				onFlingStrip(vertical ? velocityY : velocityX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e);
				return true;
			}
		});
	}

	/**
	 * A new object of the same kind, for the copy shown over the whole board.
	 */
	protected abstract PictureScrollObjectBase newInstance(Context context);

	public void setImageSection(ImageSection imageSection)
	{
		this.imageSection = imageSection;
	}

	/**
	 * Reads the bounds (each time) and the strip (the first time).
	 */
	@Override
	public void parseXml()
	{
		super.parseXml();
		// Only the first parse loads pictures; later calls reread the bounds without loading the
		// bitmaps again.
		if (tiles != null)
			return;
		tiles = new ArrayList<Bitmap>();
		vertical = getString("Orientation", "").equals("vertical");
		// TapZoom is on for "1" or for "true" in any case.
		tapZoom = getString("TapZoom", "0").equals("1") || getString("TapZoom", "0").equalsIgnoreCase("true");
		try {
			// Intervals under 10 ms are raised to 10. Text that is not a number keeps the interval
			// already set (33 by default).
			playingInterval = Math.max(10, Integer.parseInt(getString("PlayingInterval", "33").trim()));
		} catch (NumberFormatException e) {
		}
		loadTiles();
	}

	/**
	 * The joined strip when it can be read, otherwise the single pictures.
	 */
	protected void loadTiles()
	{
		String stripName = getString("XFileName", "");
		if (!stripName.equals("")) {
			Bitmap strip = Main.loader.LoadImage(stripName);
			if (strip != null) {
				tiles.add(strip);
				tileNames.add(stripName);
				return;
			}
		}
		loadPictureList();
	}

	/**
	 * The pictures of XFileNameList, each one a tile.
	 */
	protected void loadPictureList()
	{
		Object list = attributeDictionary.get("XFileNameList");
		if (!(list instanceof List))
			return;
		for (Object item : (List<?>) list) {
			// Entries without XFileName are skipped and unloadable pictures are only logged, so
			// tiles can be fewer than the list entries.
			if (item instanceof Map && ((Map<?, ?>) item).get("XFileName") != null) {
				String name = ((Map<?, ?>) item).get("XFileName").toString();
				Bitmap picture = Main.loader.LoadImage(name);
				if (picture != null) {
					tiles.add(picture);
					tileNames.add(name);
				} else {
					DebugMessage.informationLog(DEV, "loadPictureList", "no picture " + name);
				}
			}
		}
	}

	/**
	 * Number of pictures the strip is made of.
	 */
	protected int getPictureCount()
	{
		Object list = attributeDictionary.get("XFileNameList");
		// This counts list entries, including pictures that failed to load. Without a list it
		// counts tiles, and is never below 1.
		if (list instanceof List && !((List<?>) list).isEmpty())
			return ((List<?>) list).size();
		return Math.max(1, tiles == null ? 1 : tiles.size());
	}

	protected int getViewLength()
	{
		return vertical ? getHeight() : getWidth();
	}

	private float getTileLength(Bitmap tile)
	{
		// The tile is scaled so its cross side fills the view. A horizontal 400x100 tile in a view
		// 200 high is 800 px long.
		if (vertical)
			return (float) tile.getHeight() * getWidth() / Math.max(1, tile.getWidth());
		return (float) tile.getWidth() * getHeight() / Math.max(1, tile.getHeight());
	}

	/**
	 * Length of the whole strip at the present size, in pixels.
	 */
	protected float getStripLength()
	{
		float length = 0;
		if (tiles != null)
			for (Bitmap tile : tiles)
				if (!tile.isRecycled())
					length += getTileLength(tile);
		return length;
	}

	/**
	 * True when the strip goes round: after its end comes its start again.
	 */
	protected boolean wrapsAround()
	{
		return false;
	}

	/**
	 * Called when the strip has come to rest after the finger let go.
	 */
	protected void onScrollFinished()
	{
		sendBookSyncMessage(Float.toString(scrollPosition));
	}

	protected float getScrollOffset()
	{
		// The place is kept as a fraction, so a change of size keeps the same part of the strip in
		// view.
		return scrollPosition * getStripLength();
	}

	/**
	 * Moves the strip so that offset pixels of it lie before the view; it stops at its ends,
	 * unless it goes round.
	 */
	protected void setScrollOffset(float offset)
	{
		float stripLength = getStripLength();
		// With no tiles or a zero-sized view there is nothing to scroll, and dividing by the
		// length would fail.
		if (stripLength <= 0)
			return;
		if (wrapsAround()) {
			// Java's % keeps the sign, hence the second modulo. For an offset of -50 on a 1000 px
			// strip: -50 % 1000 = -50, +1000 = 950, % 1000 = 950.
			offset = ((offset % stripLength) + stripLength) % stripLength;
		} else {
			// The end stops at the view's far edge; a strip shorter than the view stays at 0.
			float maxOffset = Math.max(0, stripLength - getViewLength());
			offset = Math.max(0, Math.min(maxOffset, offset));
		}
		scrollPosition = offset / stripLength;
		invalidate();
	}

	/**
	 * A fling lets the strip run on and slow down.
	 */
	protected void onFlingStrip(float velocity)
	{
		// A fling to the left has negative velocity and moves the offset forward. At 2000 px/s the
		// strip runs on 600 px over 600 ms.
		animateScrollTo(getScrollOffset() - velocity * 0.3f, 600);
	}

	protected void animateScrollTo(float targetOffset, long duration)
	{
		stopScrolling();
		flingAnimator = ValueAnimator.ofFloat(getScrollOffset(), targetOffset);
		flingAnimator.setDuration(duration);
		flingAnimator.setInterpolator(new DecelerateInterpolator());
		flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setScrollOffset((Float) animation.getAnimatedValue());
			}
		});
		flingAnimator.addListener(new AnimatorListenerAdapter() {
			// cancel also calls onAnimationEnd. The flag keeps a run stopped by a touch or a new
			// animation from reporting a finished scroll.
			private boolean cancelled = false;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled)
					onScrollFinished();
			}
		});
		flingAnimator.start();
	}

	/**
	 * Stops any movement of the strip.
	 */
	protected void stopScrolling()
	{
		if (flingAnimator != null) {
			flingAnimator.cancel();
			// Cleared so that isFlinging turns false at once.
			flingAnimator = null;
		}
		mHandler.removeMessages(1);
	}

	/**
	 * One step of the automatic movement; only the looping scroll moves by itself.
	 */
	protected void autoScrollStep()
	{
	}

	protected boolean isFlinging()
	{
		return flingAnimator != null && flingAnimator.isRunning();
	}

	protected void onTap(MotionEvent event)
	{
		// In the full-screen copy any tap closes it; on the page, only TapZoom opens it.
		if (fullScreenOwner != null)
			closeFullScreen();
		else if (tapZoom)
			showFullScreen();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (tiles == null || tiles.isEmpty() || getWidth() == 0 || getHeight() == 0)
			return;
		float stripLength = getStripLength();
		if (stripLength <= 0)
			return;
		float offset = getScrollOffset();
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		drawStrip(canvas, -offset);
		// For a strip that goes round, its start is drawn again after its end. Strip 1000, offset
		// 900, view 300: the second pass starts at 100.
		if (wrapsAround() && stripLength - offset < getViewLength())
			drawStrip(canvas, stripLength - offset);
		canvas.restore();
	}

	private void drawStrip(Canvas canvas, float start)
	{
		float position = start;
		for (Bitmap tile : tiles) {
			if (tile.isRecycled())
				continue;
			float length = getTileLength(tile);
			// Only tiles that overlap the view are drawn.
			if (position + length > 0 && position < getViewLength()) {
				sourceRect.set(0, 0, tile.getWidth(), tile.getHeight());
				if (vertical)
					targetRect.set(0, position, getWidth(), position + length);
				else
					targetRect.set(position, 0, position + length, getHeight());
				canvas.drawBitmap(tile, sourceRect, targetRect, tilePaint);
			}
			position += length;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches pass on while the book is edited or another touch mode is active.
		if (GlobalSetting.isEditBook || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		// The parent is asked not to take the drag, for instance as a page turn.
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		boolean handled = gestureDetector.onTouchEvent(event);
		// onFling runs inside the ACTION_UP handling, so after a fling the animator's end reports
		// the rest instead.
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && !isFlinging())
			onScrollFinished();
		return handled || event.getAction() == MotionEvent.ACTION_UP;
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight)
	{
		super.reScaling(parentWidth, parentHeight);
		invalidate();
	}

	/**
	 * Shows a copy of the scroll over the whole board, at the same place of the strip.
	 */
	protected void showFullScreen()
	{
		final ViewGroup fullScreenView = Main.controller.fullScreenView;
		if (fullScreenView == null)
			return;
		int boardWidth = Config.ScreenWidth;
		int boardHeight = Config.ScreenHeight;
		if (getParent() instanceof View && ((View) getParent()).getParent() instanceof View && ((View) ((View) getParent()).getParent()).getWidth() > 0) {
			boardWidth = ((View) ((View) getParent()).getParent()).getWidth();
			boardHeight = ((View) ((View) getParent()).getParent()).getHeight();
		}
		stopScrolling();
		// A copy of the map, so that changing the bounds leaves the page object's own attributes
		// as they are.
		HashMap<String, Object> attribute = new HashMap<String, Object>(attributeDictionary);
		attribute.put("BoundaryPoint.Bounds.Location.X", 0);
		attribute.put("BoundaryPoint.Bounds.Location.Y", 0);
		attribute.put("BoundaryPoint.Bounds.Size.Width", boardWidth);
		attribute.put("BoundaryPoint.Bounds.Size.Height", boardHeight);
		attribute.put("InitialTargetSize.Width", boardWidth);
		attribute.put("InitialTargetSize.Height", boardHeight);
		// Rotate is dropped so the full-screen copy lies straight.
		attribute.remove("Rotate");

		PictureScrollObjectBase copy = newInstance(context);
		copy.fullScreenOwner = this;
		copy.page = page;
		copy.setImageSection(imageSection);
		copy.setAttributeDictionary(attribute);
		// Size first, then parseXml reads the new bounds and loads the copy's tiles. The place is
		// set afterwards as a fraction, which fits the board size.
		copy.intital(boardWidth, boardHeight);
		copy.parseXml();
		copy.scrollPosition = scrollPosition;
		fullScreenView.setBackgroundColor(Color.BLACK);
		fullScreenView.addView(copy);
		fullScreenView.setVisibility(View.VISIBLE);
		fullScreenView.bringToFront();
	}

	/**
	 * Takes the copy off the full screen view; the scroll of the page goes on from where the copy
	 * was.
	 */
	protected void closeFullScreen()
	{
		if (fullScreenOwner == null)
			return;
		// The place goes back to the page object before release frees this copy.
		fullScreenOwner.scrollPosition = scrollPosition;
		fullScreenOwner.invalidate();
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
			// The whole full-screen view is hidden, not only this copy.
			parent.setVisibility(View.GONE);
		}
		release();
	}

	/**
	 * The other screens send the place of the strip (0..1).
	 */
	@Override
	public void startSync(String command)
	{
		try {
			stopScrolling();
			// Any movement is stopped first so that it cannot overwrite the received place. Values
			// are clamped to 0..1, and text that is not a number is ignored.
			scrollPosition = Math.max(0f, Math.min(1f, Float.parseFloat(command.trim())));
			invalidate();
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public void release()
	{
		stopScrolling();
		// Afterwards tiles is empty but not null, so onDraw draws nothing.
		if (tiles != null) {
			for (Bitmap tile : tiles)
				tile.recycle();
			tiles.clear();
		}
		tileNames.clear();
	}
}
