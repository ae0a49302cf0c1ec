/*
 * Turns a ring of pictures by keeping one shared value, position, counted in pictures and never
 * wrapped, which the drag, fling, snap and autoplay paths all change and from which getAngle and
 * getItemRect work out each picture's place at every draw. intital must run first: it reads the
 * settings and fills pictures and pictureNames together, so one index names the same picture in
 * both. The gesture listener moves position directly while dragging and hands flings and snaps to
 * animateTo. The main-thread handler replays turnRunnable between startAction and stopAction.
 * release stops both kinds of movement before it recycles the bitmaps.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.carousel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Interface.ActionObject;
import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A carousel (CarouselObjectFormatter): the pictures of XFileNameList stand on a ring that is seen
 * slightly from above, the front picture large and the ones behind smaller and paler. Dragging
 * sideways turns the ring, a fling lets it run on and it always comes to rest with a picture in
 * front; tapping the front picture shows it large (ImageSection.callFileLinkPicture). With
 * PlayMode "Auto" the ring turns by one picture every AutoplayInterval milliseconds (default 3000)
 * while the page is shown (ActionObject).
 */
public class CarouselObject extends RectangleObject implements ActionObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "CarouselObject";

	private ImageSection imageSection;
	/**
	 * Holds only the pictures that loaded; pictureNames gets the matching name at the same index,
	 * which the tap uses.
	 */
	private ArrayList<Bitmap> pictures = new ArrayList<Bitmap>();
	private ArrayList<String> pictureNames = new ArrayList<String>();
	/** 轉盤轉到的位置，以圖片為單位(0為第一張在最前面) */
	private float position = 0f;
	private boolean autoPlay = false;
	/**
	 * Guards the autoplay loop: startAction sets it and posts the first turn, and stopAction
	 * clears it so a turn already running returns.
	 */
	private boolean isRunning = false;
	private int interval = 3000;
	private ValueAnimator animator = null;
	private GestureDetector gestureDetector;
	private Paint picturePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private Rect sourceRect = new Rect();
	private RectF targetRect = new RectF();
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself after each turn, so the ring keeps turning until stopAction removes it; from
	 * 2.3 it turns to picture 3.
	 */
	private Runnable turnRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isRunning)
				return;
			animateTo(Math.round(position) + 1);
			handler.postDelayed(this, interval);
		}
	};

	public CarouselObject(Context context)
	{
		super(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops autoplay and any running turn so the finger takes over; autoplay
				// stays stopped until startAction runs again.
				stopAction();
				if (animator != null)
					animator.cancel();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current x, so dragging left raises
				// position; half the view's width is one picture, so on a view 800 px wide a drag
				// of 400 px turns the ring by one.
				position += distanceX / Math.max(1f, getWidth() / 2f);
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Runs on against the fling's direction and rounds so it rests on a picture: width
				// 800, velocityX -3200 gives a target of position + 2.
				animateTo(Math.round(position - velocityX / Math.max(1f, getWidth() * 2f)));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int front = getFrontIndex();
				RectF frontRect = getItemRect(front);
				// Only a tap inside the front picture's own rectangle counts, not one on the
				// pictures behind it.
				if (frontRect != null && frontRect.contains(e.getX(), e.getY()) && imageSection != null)
					imageSection.callFileLinkPicture(pictureNames.get(front), "");
				return true;
			}
		});
	}

	public void setImageSection(ImageSection imageSection)
	{
		this.imageSection = imageSection;
	}

	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
		autoPlay = getString("PlayMode", "").equals("Auto");
		try {
			// Intervals under 500 ms are raised to 500; text that is not a number keeps the
			// interval as it was.
			interval = Math.max(500, Integer.parseInt(getString("AutoplayInterval", "3000").trim()));
		} catch (NumberFormatException e) {
		}
		Object list = attributeDictionary.get("XFileNameList");
		if (list instanceof List) {
			for (Object item : (List<?>) list) {
				// Entries without XFileName and pictures that fail to load are skipped, so the
				// ring may have fewer pictures than the list.
				if (item instanceof Map && ((Map<?, ?>) item).get("XFileName") != null) {
					String name = ((Map<?, ?>) item).get("XFileName").toString();
					Bitmap picture = Main.loader.LoadImage(name);
					if (picture != null) {
						pictures.add(picture);
						pictureNames.add(name);
					}
				}
			}
		}
		invalidate();
	}

	/**
	 * The picture nearest to the front.
	 */
	private int getFrontIndex()
	{
		if (pictures.isEmpty())
			return 0;
		int count = pictures.size();
		// The double modulo keeps negative positions in range: position -1.2 with 5 pictures
		// rounds to -1, and (-1 % 5 + 5) % 5 is 4.
		return ((Math.round(position) % count) + count) % count;
	}

	/**
	 * Angle of picture index on the ring, 0 in front.
	 */
	private double getAngle(int index)
	{
		// Because position is unbounded the angle is too, but only its sine and cosine are used,
		// so it repeats every full turn; with 4 pictures and position 0, picture 1 stands at a
		// quarter turn.
		return (index - position) * 2 * Math.PI / pictures.size();
	}

	/**
	 * Where picture index is drawn: on an ellipse round the middle, larger in front.
	 */
	private RectF getItemRect(int index)
	{
		if (index < 0 || index >= pictures.size() || getWidth() == 0)
			return null;
		double angle = getAngle(index);
		float depth = (float) ((Math.cos(angle) + 1) / 2);	// 1在最前面，0在最後面
		// A picture in front is drawn at full size and one at the back at 0.45 of it.
		float scale = 0.45f + 0.55f * depth;
		float itemHeight = getHeight() * 0.6f * scale;
		Bitmap picture = pictures.get(index);
		// Keeps the picture's proportions, then narrows it to 0.45 of the view's width at that
		// scale.
		float itemWidth = itemHeight * picture.getWidth() / Math.max(1, picture.getHeight());
		float maxWidth = getWidth() * 0.45f * scale;
		if (itemWidth > maxWidth) {
			itemHeight = itemHeight * maxWidth / itemWidth;
			itemWidth = maxWidth;
		}
		// The sine puts pictures left or right of the middle and the 0.9 keeps the widest ones
		// inside the edges; the front picture sits 0.1 of the height below the middle and the back
		// one as far above it.
		float centerX = getWidth() / 2f + (float) Math.sin(angle) * (getWidth() - maxWidth) / 2f * 0.9f;
		float centerY = getHeight() / 2f + (depth - 0.5f) * getHeight() * 0.2f;
		return new RectF(centerX - itemWidth / 2, centerY - itemHeight / 2, centerX + itemWidth / 2, centerY + itemHeight / 2);
	}

	/**
	 * Draws the pictures from the back to the front.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (pictures.isEmpty())
			return;
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < pictures.size(); i++)
			order.add(i);
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				// Sorts by cosine, lowest first, so the pictures at the back are drawn first and
				// the front one is drawn over them.
				return Double.compare(Math.cos(getAngle(a)), Math.cos(getAngle(b)));
			}
		});
		for (int index : order) {
			Bitmap picture = pictures.get(index);
			RectF rect = getItemRect(index);
			if (rect == null || picture.isRecycled())
				continue;
			float depth = (float) ((Math.cos(getAngle(index)) + 1) / 2);
			// Pictures fade from alpha 255 in front to 102 at the back.
			picturePaint.setAlpha((int) (255 * (0.4f + 0.6f * depth)));
			sourceRect.set(0, 0, picture.getWidth(), picture.getHeight());
			targetRect.set(rect);
			canvas.drawBitmap(picture, sourceRect, targetRect, picturePaint);
		}
	}

	private void animateTo(float target)
	{
		if (animator != null)
			animator.cancel();
		// Starts from wherever position is now, so a turn cut short by a tap or a new turn goes on
		// without a jump.
		animator = ValueAnimator.ofFloat(position, target);
		animator.setDuration(500);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				position = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns false while the book is being edited, when there are no pictures, or while
		// another touch mode is active, so the touch passes on.
		if (GlobalSetting.isEditBook || pictures.isEmpty() || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		boolean handled = gestureDetector.onTouchEvent(event);
		// 放開時若沒有快速滑動，轉到最近的一張
		if (event.getAction() == MotionEvent.ACTION_UP && (animator == null || !animator.isRunning()))
			animateTo(Math.round(position));
		// The release is always reported as handled even when the detector did not use it.
		return handled || event.getAction() == MotionEvent.ACTION_UP;
	}

	@Override
	public void startAction()
	{
		// With fewer than two pictures there is nothing to turn; isRunning stops a second post.
		if (!autoPlay || isRunning || pictures.size() < 2)
			return;
		isRunning = true;
		handler.postDelayed(turnRunnable, interval);
	}

	@Override
	public void stopAction()
	{
		isRunning = false;
		handler.removeCallbacks(turnRunnable);
	}

	@Override
	public void release()
	{
		// The timer and the animation are stopped before the bitmaps are recycled so neither draws
		// a recycled picture.
		stopAction();
		if (animator != null)
			animator.cancel();
		for (Bitmap picture : pictures)
			picture.recycle();
		pictures.clear();
		pictureNames.clear();
	}
}
