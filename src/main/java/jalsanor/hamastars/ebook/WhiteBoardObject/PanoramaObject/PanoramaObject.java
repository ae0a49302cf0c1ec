package jalsanor.hamastars.ebook.WhiteBoardObject.PanoramaObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Interface.ActionObject;
import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.UserCreateRectangleObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A panorama (PanoramaObjectFormatter, or added in the editor with
 * ImageSection.addExternalPanoramaObject): six pictures, one for each side of a cube around the
 * reader (XFileNameList entries with Position Top, Bottom, Front, Back, Left or Right). The four
 * sides Front, Right, Back, Left make a ring that is looked round: dragging sideways turns the
 * view, without end; dragging up or down looks up to Top or down to Bottom. With PlayMode "Auto"
 * the view turns by itself while the page is shown (ActionObject), ten degrees every
 * AutoplayInterval milliseconds (default 500), until the reader takes it over. The other screens of
 * a synchronised classroom follow the view.
 */
public class PanoramaObject extends UserCreateRectangleObject implements UserCreateObject, SyncAbleObject, ActionObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "PanoramaObject";

	/**
	 * ringFaces[i] is the side RING[i]; turning yaw upward goes Front, Right, Back, Left.
	 */
	private static final String[] RING = { "Front", "Right", "Back", "Left" };


	private Bitmap[] ringFaces = new Bitmap[4];
	private Bitmap topFace = null;
	private Bitmap bottomFace = null;
	/** 水平方向看的角度(0~360，0為Front) */
	private float yaw = 0f;
	/** 垂直方向看的角度(-90~90，正值向上) */
	private float pitch = 0f;
	private boolean autoPlay = false;
	private boolean isRunning = false;
	private int interval = 500;
	private float lastX, lastY;
	private Paint facePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Rect sourceRect = new Rect();
	private RectF targetRect = new RectF();
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable turnRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isRunning)
				return;
			// Ten degrees for each tick. At 500 ms a full turn takes 18 seconds.
			yaw = (yaw + 10f) % 360f;
			invalidate();
			handler.postDelayed(this, interval);
		}
	};

	public PanoramaObject(Context context)
	{
		super(context);
	}

	/**
	 * The panorama's own settings and pictures are read only here; initial alone leaves it without
	 * pictures.
	 */
	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
		autoPlay = getString("PlayMode", "").equals("Auto");
		try {
			// The interval is at least 20 ms. A value that is not a number keeps the default of
			// 500.
			interval = Math.max(20, Integer.parseInt(getString("AutoplayInterval", "500").trim()));
		} catch (NumberFormatException e) {
		}
		Object list = attributeDictionary.get("XFileNameList");
		if (list instanceof List) {
			for (Object item : (List<?>) list) {
				// Entries without XFileName are skipped. For a side given twice, the later picture
				// is the one kept. A Position that is none of the six matches no side.
				if (!(item instanceof Map) || ((Map<?, ?>) item).get("XFileName") == null)
					continue;
				String position = ((Map<?, ?>) item).get("Position") == null ? "" : ((Map<?, ?>) item).get("Position").toString();
				Bitmap face = Main.loader.LoadImage(((Map<?, ?>) item).get("XFileName").toString());
				if (face == null)
					continue;
				if (position.equals("Top")) {
					topFace = face;
				} else if (position.equals("Bottom")) {
					bottomFace = face;
				} else {
					for (int i = 0; i < RING.length; i++)
						if (RING[i].equals(position))
							ringFaces[i] = face;
				}
			}
		}
		invalidate();
	}

	/**
	 * Draws the part of the ring that is looked at (each side as wide as the view is high), and
	 * Top or Bottom above or below it as the view looks up or down.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0)
			return;
		canvas.drawColor(Color.BLACK);
		// Every side is drawn as a square as high as the view.
		float faceSize = height;
		float ringLength = faceSize * 4;
		// For example, at a height of 400 the ring is 1600 long. Yaw 90 gives offset 400, which
		// centres Right (i = 1).
		float offset = yaw / 360f * ringLength;
		// Pitch 45 moves the ring down half a side, so Top fills the upper half.
		float shiftY = pitch / 90f * faceSize;
		canvas.save();
		canvas.clipRect(0, 0, width, height);
		// i runs from -1 to 4, so the sides on both sides of the centred one are drawn. The double
		// modulo maps -1 to Left and 4 to Front.
		for (int i = -1; i < 5; i++) {
			float left = i * faceSize - offset + width / 2f - faceSize / 2f;
			// 環繞的四面向左右重複，畫出視窗中看得到的部分
			while (left > width)
				left -= ringLength;
			while (left + faceSize < 0)
				left += ringLength;
			Bitmap face = ringFaces[((i % 4) + 4) % 4];
			drawFace(canvas, face, left, shiftY, faceSize);
		}
		// A positive shift means looking up: Top is drawn right above the ring. A negative one
		// puts Bottom below it.
		if (shiftY > 0)
			drawFace(canvas, topFace, width / 2f - faceSize / 2f, shiftY - faceSize, faceSize);
		else if (shiftY < 0)
			drawFace(canvas, bottomFace, width / 2f - faceSize / 2f, shiftY + faceSize, faceSize);
		canvas.restore();
	}

	private void drawFace(Canvas canvas, Bitmap face, float left, float top, float size)
	{
		if (face == null || face.isRecycled())
			return;
		sourceRect.set(0, 0, face.getWidth(), face.getHeight());
		targetRect.set(left, top, left + size, top + size);
		canvas.drawBitmap(face, sourceRect, targetRect, facePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (GlobalSetting.isEditBook || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Keeps the page's scroller from taking over the drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				// 讀者接手轉動
				stopAction();
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float faceSize = Math.max(1, getHeight());
				// A drag of four side widths is one full turn; dragging to the left increases yaw.
				// The double modulo keeps yaw in 0 to 360 when it goes negative.
				yaw = ((yaw - (event.getX() - lastX) / (faceSize * 4) * 360f) % 360f + 360f) % 360f;
				pitch = Math.max(-90f, Math.min(90f, pitch + (event.getY() - lastY) / faceSize * 90f));
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// The view is sent once, on UP, in whole degrees. For example, 123.7 goes out as
				// 123.
				sendBookSyncMessage((int) yaw + ":" + (int) pitch);
				break;
		}
		return true;
	}

	@Override
	public void startAction()
	{
		// This does nothing without PlayMode Auto, and a second call does not post the turning
		// twice.
		if (!autoPlay || isRunning)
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

	/**
	 * The other screens send the view as "yaw:pitch" in degrees.
	 */
	@Override
	public void startSync(String command)
	{
		String[] parts = command.split(":");
		try {
			// The yaw is normalised the same way as a drag. A bad first number changes nothing;
			// the pitch is optional.
			yaw = ((Float.parseFloat(parts[0]) % 360f) + 360f) % 360f;
			if (parts.length > 1)
				pitch = Math.max(-90f, Math.min(90f, Float.parseFloat(parts[1])));
			// A view from another screen also stops the turning.
			stopAction();
			invalidate();
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public void release()
	{
		// The turning is stopped before the pictures are recycled, so no tick redraws them.
		stopAction();
		for (int i = 0; i < ringFaces.length; i++) {
			if (ringFaces[i] != null)
				ringFaces[i].recycle();
			ringFaces[i] = null;
		}
		if (topFace != null)
			topFace.recycle();
		if (bottomFace != null)
			bottomFace.recycle();
		topFace = null;
		bottomFace = null;
	}
}
