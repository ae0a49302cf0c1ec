/*
 * Shows the pictures of a picture scroll as a cover flow by replacing the base's strip with the
 * separate pictures (loadTiles) and keeping a position counted in pictures, clamped to the first
 * and last picture. The gesture listener changes position directly while dragging and hands flings
 * and the snap on release to animateTo, which also sends the target index to the other screens;
 * startSync takes such an index and jumps there. Each draw places every picture from its distance
 * to position through getItemSize and getItemStep and turns it with a Camera. tiles and tileNames
 * come from the base class and share one index.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.CoverFlow;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollObjectBase;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * The pictures of a picture scroll as a cover flow (ScrollType other than "Default"): the
 * picture in the middle faces the reader, the others stand turned to the sides by Tilt degrees
 * (default 60), Spacing apart (a part of a picture's width, default 0.3). Dragging sideways brings
 * the next pictures to the middle, a fling runs on, and the row always comes to rest with a
 * picture in the middle; tapping the middle picture shows it large
 * (ImageSection.callFileLinkPicture). The pictures are those of XFileNameList.
 */
public class CoverFlowObject extends PictureScrollObjectBase
{
	final String DEV = "CoverFlowObject";

	/** 正中間的位置，以圖片為單位 */
	private float position = 0f;
	/**
	 * Degrees the side pictures are turned.
	 */
	private float tilt = 60f;
	/**
	 * Gap added between side pictures, as a part of a picture's size.
	 */
	private float spacing = 0.3f;
	private ValueAnimator animator = null;
	private GestureDetector gestureDetector;
	private Camera camera = new Camera();
	private Matrix matrix = new Matrix();
	private Paint picturePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public CoverFlowObject(Context context)
	{
		super(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				if (animator != null)
					animator.cancel();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Dragging stops at the first and last picture; a drag of one getItemStep moves by
				// one picture.
				position = clampPosition(position + distanceX / Math.max(1f, getItemStep()));
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling runs on by its velocity over four steps and rounds, so it rests on a
				// picture: step 160, velocityX -1280 adds 2.
				animateTo(Math.round(position - velocityX / Math.max(1f, getItemStep() * 4f)));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int center = Math.round(position);
				RectF centerRect = getCenterRect(center);
				// The tileNames check avoids an index past the end of the names.
				if (centerRect != null && centerRect.contains(e.getX(), e.getY()) && imageSection != null && center < tileNames.size())
					imageSection.callFileLinkPicture(tileNames.get(center), "");
				return true;
			}
		});
	}

	@Override
	protected PictureScrollObjectBase newInstance(Context context)
	{
		return new CoverFlowObject(context);
	}

	/**
	 * A cover flow shows the single pictures, not the joined strip.
	 */
	@Override
	protected void loadTiles()
	{
		// Reads only the separate pictures, never the joined XFileName strip.
		loadPictureList();
		try {
			tilt = Float.parseFloat(getString("Tilt", "60").trim());
			// A tilt of 0 is replaced by 60; text that is not a number keeps the tilt as it was.
			if (tilt == 0)
				tilt = 60f;
		} catch (NumberFormatException e) {
		}
		try {
			float value = Float.parseFloat(getString("Spacing", "0.3").trim());
			// Zero, negative or unreadable spacing keeps 0.3.
			if (value > 0)
				spacing = value;
		} catch (NumberFormatException e) {
		}
	}

	private float getItemSize()
	{
		// On a view 1000 by 400 the size is min(320, 500) = 320.
		return Math.min(getHeight() * 0.8f, getWidth() * 0.5f);
	}

	/**
	 * Distance between the middles of two pictures beside the middle one.
	 */
	private float getItemStep()
	{
		// With spacing 0.3 and size 320 the step is 320 × 0.5 = 160; the factor never goes below
		// 0.1.
		return getItemSize() * Math.max(0.1f, spacing + 0.2f);
	}

	private float clampPosition(float value)
	{
		if (tiles == null || tiles.isEmpty())
			return 0;
		return Math.max(0, Math.min(tiles.size() - 1, value));
	}

	private RectF getCenterRect(int index)
	{
		if (tiles == null || index < 0 || index >= tiles.size() || getWidth() == 0)
			return null;
		float size = getItemSize();
		Bitmap picture = tiles.get(index);
		float ratio = (float) picture.getWidth() / Math.max(1, picture.getHeight());
		// A wide picture gets the full size as its width and a tall one as its height, so the
		// longer side is always the size.
		float width = ratio >= 1 ? size : size * ratio;
		float height = ratio >= 1 ? size / ratio : size;
		return new RectF(getWidth() / 2f - width / 2f, getHeight() / 2f - height / 2f, getWidth() / 2f + width / 2f, getHeight() / 2f + height / 2f);
	}

	/**
	 * Draws the pictures from both ends towards the middle one, which is drawn last.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (tiles == null || tiles.isEmpty() || getWidth() == 0)
			return;
		int center = Math.round(position);
		ArrayList<Integer> order = new ArrayList<Integer>();
		// Left pictures from the far end inward, then right pictures from the far end inward, then
		// the middle one, so nearer pictures cover farther ones.
		for (int i = 0; i < center; i++)
			order.add(i);
		for (int i = tiles.size() - 1; i > center; i--)
			order.add(i);
		order.add(center);
		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		for (int index : order)
			drawPicture(canvas, index);
		canvas.restore();
	}

	private void drawPicture(Canvas canvas, int index)
	{
		Bitmap picture = tiles.get(index);
		RectF rect = getCenterRect(index);
		if (rect == null || picture.isRecycled())
			return;
		float distance = index - position;
		// 中間的圖片正面，兩旁的圖片轉向側面並往兩旁排開
		float turn = Math.max(-1f, Math.min(1f, distance));
		// With step 160 and size 320 the first picture to the right sits 160 + 112 = 272 px right
		// of the middle.
		float shift = distance * getItemStep() + turn * getItemSize() * 0.35f;
		// Each picture away from the middle is 0.1 smaller, down to 0.7.
		float scale = 1f - Math.min(0.3f, Math.abs(distance) * 0.1f);
		// Pictures that would start off the view are not drawn.
		if (Math.abs(shift) > getWidth())
			return;

		matrix.reset();
		camera.save();
		camera.rotateY(-turn * tilt);
		camera.getMatrix(matrix);
		camera.restore();
		float width = rect.width() * scale;
		float height = rect.height() * scale;
		// The pre steps apply first: the bitmap's centre is moved to the origin and scaled, then
		// the camera turns it about that centre, and the post step moves it to its place.
		matrix.preScale(width / picture.getWidth(), height / picture.getHeight());
		matrix.preTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
		matrix.postTranslate(getWidth() / 2f + shift, getHeight() / 2f);
		// Each picture away from the middle is 0.2 paler, down to 0.4 alpha; the first neighbour
		// gets 204.
		picturePaint.setAlpha((int) (255 * (1f - Math.min(0.6f, Math.abs(distance) * 0.2f))));
		canvas.drawBitmap(picture, matrix, picturePaint);
	}

	private void animateTo(float target)
	{
		if (animator != null)
			animator.cancel();
		// The target is clamped so a strong fling stops at the first or last picture.
		animator = ValueAnimator.ofFloat(position, clampPosition(target));
		animator.setDuration(400);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				position = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
		// The index is sent when the animation starts, not when it ends, so other screens jump
		// straight to where this one will rest.
		sendBookSyncMessage(Integer.toString(Math.round(clampPosition(target))));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns false while editing, with no pictures, or while another touch mode is active, so
		// the touch passes on.
		if (GlobalSetting.isEditBook || tiles == null || tiles.isEmpty() || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		boolean handled = gestureDetector.onTouchEvent(event);
		// Snaps to the nearest picture on release unless a fling is already animating.
		if (event.getAction() == MotionEvent.ACTION_UP && (animator == null || !animator.isRunning()))
			animateTo(Math.round(position));
		return handled || event.getAction() == MotionEvent.ACTION_UP;
	}

	/**
	 * The other screens send the picture in the middle.
	 */
	@Override
	public void startSync(String command)
	{
		try {
			if (animator != null)
				animator.cancel();
			// Jumps there without animation; text that is not a whole number is ignored.
			position = clampPosition(Integer.parseInt(command.trim()));
			invalidate();
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public void release()
	{
		// The animation stops before the base class recycles the pictures it would draw.
		if (animator != null)
			animator.cancel();
		super.release();
	}
}
