/*
 * Records finger strokes as maps of color, width and point list, and draws each stroke as a path.
 * When the board goes from hidden to shown, it takes the current page from Main.controller, drops
 * its strokes in memory and loads that page's saved strokes from the registered
 * MultiDrawController, scaled to its own size. Pen color and width are read from Main.controller
 * at the start of each stroke, so changing them affects only later strokes.
 */
package jalsanor.hamastars.ebook.view.multidraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 蓋在書頁上的畫板：手指在上面畫線，顏色與筆寬取自目前的畫筆設定(Controller.drawColor、drawPaint)。
 * 畫板顯示時記下目前頁碼(getPageNumber)，並取回這一頁之前存在 MultiDrawController 的筆跡；
 * 關閉時由 Controller 把筆跡(getNoteCollection)存回 MultiDrawController，再 clearNoteCollection。
 * 
 * 每一筆是一個 HashMap：color(Integer)、stroke(Float)、points(List&lt;PointF&gt;)，與 FrameDrawingData 相同。
 * 觸控由畫板自己處理；外加的 OnTouchListener 回傳 false 時，觸控仍會交給畫板畫線。
 */
public class MultiDrawingBoard extends View {

	private List<HashMap<String, Object>> noteCollection = new ArrayList<HashMap<String, Object>>();
	/** 正在畫的這一筆的點 */
	private List<PointF> currentPoints = null;
	/**
	 * The value is -1 until the board is first shown.
	 */
	private int pageNumber = -1;
	private MultiDrawController drawController = null;

	private Paint paint = null;
	private Path path = new Path();

	public MultiDrawingBoard(Context context) {
		super(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * 由 MultiDrawController 建構時設定，畫板顯示時從它取回該頁的筆跡
	 */
	void setDrawController(MultiDrawController drawController) {
		this.drawController = drawController;
	}

	/**
	 * 畫板所屬的頁碼(顯示時的目前頁)
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	public List<HashMap<String, Object>> getNoteCollection() {
		return noteCollection;
	}

	public void clearNoteCollection() {
		noteCollection.clear();
		currentPoints = null;
		invalidate();
	}

	/**
	 * 由隱藏變成顯示時，換到目前頁並載入該頁存過的筆跡
	 */
	@Override
	public void setVisibility(int visibility) {
		// This is checked before the super call, since afterwards getVisibility already reports
		// VISIBLE; a repeated VISIBLE call therefore does not reload the page or discard the
		// strokes drawn so far.
		boolean isShowing = visibility == View.VISIBLE && getVisibility() != View.VISIBLE;
		super.setVisibility(visibility);
		if (isShowing && Main.controller != null) {
			pageNumber = Main.controller.CurrentSlice;
			noteCollection.clear();
			currentPoints = null;
			if (drawController != null) {
				FrameDrawingData frameDrawingData = drawController.getDrawingData(pageNumber);
				if (frameDrawingData != null)
					noteCollection.addAll(frameDrawingData.getNotes(getBoardWidth(), getBoardHeight()));
			}
			invalidate();
		}
	}

	private int getBoardWidth() {
		// An exact size in the layout params wins. MATCH_PARENT and WRAP_CONTENT are negative, and
		// then the laid-out size is used; that size is 0 before the first layout, in which case
		// getNotes leaves the strokes unscaled.
		if (getLayoutParams() != null && getLayoutParams().width > 0)
			return getLayoutParams().width;
		return getWidth();
	}

	private int getBoardHeight() {
		if (getLayoutParams() != null && getLayoutParams().height > 0)
			return getLayoutParams().height;
		return getHeight();
	}

	/**
	 * 目前畫筆的顏色，與書頁上畫線相同的對應
	 */
	private int getPenColor() {
		// Having no controller, or any color other than black, blue or userDefined, gives red.
		if (Main.controller == null)
			return Color.RED;
		GlobalSetting.DrawColor drawColor = Main.controller.drawColor;
		if (drawColor == GlobalSetting.DrawColor.black)
			return Color.BLACK;
		if (drawColor == GlobalSetting.DrawColor.blue)
			return Color.BLUE;
		if (drawColor == GlobalSetting.DrawColor.userDefined)
			return Main.controller.drawPaint.color;
		return Color.RED;
	}

	/**
	 * 目前畫筆的筆寬；還沒選過筆寬時用依螢幕密度的預設值
	 */
	private float getPenWidth() {
		// drawPaint.fontSize serves as the stroke width only when a pen color is chosen and the
		// size is positive.
		if (Main.controller != null && Main.controller.drawColor != GlobalSetting.DrawColor.none
				&& Main.controller.drawPaint.fontSize > 0)
			return Main.controller.drawPaint.fontSize;
		return CheckDeviceLayout.getPenSizeByDeviceDpi();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The same list object goes into the note, so points added on later moves appear in
			// noteCollection without touching the map again.
			currentPoints = new ArrayList<PointF>();
			currentPoints.add(new PointF(x, y));
			HashMap<String, Object> note = new HashMap<String, Object>();
			note.put("color", getPenColor());
			note.put("stroke", getPenWidth());
			note.put("points", currentPoints);
			noteCollection.add(note);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (currentPoints != null) {
				// Historical positions are the samples batched since the last event; adding them
				// keeps fast strokes from turning into long straight segments.
				for (int i = 0; i < event.getHistorySize(); i++)
					currentPoints.add(new PointF(event.getHistoricalX(i), event.getHistoricalY(i)));
				currentPoints.add(new PointF(x, y));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (currentPoints != null) {
				// A stroke ends on up or cancel; a tap without moves ends with two equal points.
				currentPoints.add(new PointF(x, y));
				currentPoints = null;
				invalidate();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HashMap<String, Object> note : noteCollection) {
			List<PointF> points = (List<PointF>) note.get("points");
			if (points == null || points.isEmpty())
				continue;
			paint.setColor((Integer) note.get("color"));
			paint.setStrokeWidth(((Number) note.get("stroke")).floatValue());
			if (points.size() == 1) {
				// 只點一下畫成一個點
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(points.get(0).x, points.get(0).y, paint.getStrokeWidth() / 2, paint);
				paint.setStyle(Paint.Style.STROKE);
				continue;
			}
			// One Path object is reused, and it is reset for each stroke.
			path.reset();
			path.moveTo(points.get(0).x, points.get(0).y);
			for (int i = 1; i < points.size(); i++)
				path.lineTo(points.get(i).x, points.get(i).y);
			canvas.drawPath(path, paint);
		}
	}
}
