package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A picture to be rubbed off (ErasingPictureObjectFormatter, or added in the editor with
 * ImageSection.addErasingPicture): it covers part of the page, and where the reader rubs it with a
 * finger it becomes transparent and shows what lies under it. When the page is left it is whole
 * again (restore, ImageSection.reStoreObject). The rubbed lines are kept as parts of the picture's
 * size, so they stay in place when the page is resized, and the other screens of a synchronised
 * classroom rub along. Attributes read: XFileName (the picture), Alpha (0..1).
 */
public class ErasingPictureObject extends UserCreateRectangleObject implements UserCreateObject, SyncAbleObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "ErasingPictureObject";

	public ImageSection imageSection;
	/** 被擦的圖片，讀不到時為null */
	public Bitmap backgroundBitmap = null;

	private Bitmap eraseBitmap = null;
	private Canvas eraseCanvas = null;
	private Paint clearPaint;
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/** 擦過的線，座標為圖片寬高的比例 */
	private ArrayList<ArrayList<PointF>> strokes = new ArrayList<ArrayList<PointF>>();
	private ArrayList<PointF> currentStroke = null;

	public ErasingPictureObject(Context context)
	{
		super(context);
		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setStyle(Paint.Style.STROKE);
		clearPaint.setStrokeCap(Paint.Cap.ROUND);
		clearPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	public void initial(int parentWidth, int parentHeight)
	{
		super.initial(parentWidth, parentHeight);
		// The picture is loaded only once. A second initial keeps the loaded picture and the
		// rubbed lines.
		if (backgroundBitmap == null && attributeDictionary.get("XFileName") != null && !attributeDictionary.get("XFileName").toString().equals(""))
			backgroundBitmap = Main.loader.LoadImage(attributeDictionary.get("XFileName").toString());
		if (attributeDictionary.get("Alpha") != null) {
			try {
				// Alpha is clamped to 0..1. An unreadable value leaves the view's alpha as it was.
				setAlpha(Math.max(0f, Math.min(1f, Float.parseFloat(attributeDictionary.get("Alpha").toString()))));
			} catch (NumberFormatException e) {
			}
		}
		buildEraseBitmap();
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight)
	{
		super.reScaling(parentWidth, parentHeight);
		buildEraseBitmap();
	}

	/**
	 * The picture at the object's present size, with the rubbed lines taken out again.
	 */
	private void buildEraseBitmap()
	{
		if (backgroundBitmap == null || backgroundBitmap.isRecycled() || layoutParams == null)
			return;
		int width = layoutParams.width;
		int height = layoutParams.height;
		if (width <= 0 || height <= 0)
			return;
		// At the same size with nothing rubbed, the bitmap is reused and cleared. Otherwise a new
		// one is made and the old one recycled first.
		if (eraseBitmap != null && eraseBitmap.getWidth() == width && eraseBitmap.getHeight() == height && strokes.isEmpty()) {
			eraseCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		} else {
			if (eraseBitmap != null)
				eraseBitmap.recycle();
			eraseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			eraseCanvas = new Canvas(eraseBitmap);
		}
		// The picture is stretched to fill the object's size, whatever its aspect ratio.
		eraseCanvas.drawBitmap(backgroundBitmap, new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), new Rect(0, 0, width, height), bitmapPaint);
		// The width follows the present size, so it must be set before the kept strokes are
		// replayed.
		clearPaint.setStrokeWidth(getEraserWidth());
		for (ArrayList<PointF> stroke : strokes)
			drawStroke(stroke, 0);
		invalidate();
	}

	/**
	 * The finger's width on the picture: an eighth of its shorter side, at least 12 pixels.
	 */
	private float getEraserWidth()
	{
		// Example: 400 x 240 gives 240 / 8 = 30. 80 x 60 gives 7.5, which is raised to 12.
		return Math.max(12f, Math.min(layoutParams.width, layoutParams.height) / 8f);
	}

	/**
	 * Rubs out the stroke from point from on.
	 */
	private void drawStroke(ArrayList<PointF> stroke, int from)
	{
		if (eraseCanvas == null || stroke.isEmpty())
			return;
		float width = eraseBitmap.getWidth();
		float height = eraseBitmap.getHeight();
		// A single point is drawn as a dot. The round cap makes it a round spot of the eraser's
		// width.
		if (stroke.size() == 1) {
			eraseCanvas.drawPoint(stroke.get(0).x * width, stroke.get(0).y * height, clearPaint);
			return;
		}
		// Drawing starts at segment from. ACTION_MOVE passes size - 1, so only the newest segment
		// is drawn instead of the whole line again.
		for (int i = Math.max(1, from); i < stroke.size(); i++)
			eraseCanvas.drawLine(stroke.get(i - 1).x * width, stroke.get(i - 1).y * height, stroke.get(i).x * width, stroke.get(i).y * height, clearPaint);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (eraseBitmap == null || eraseBitmap.isRecycled())
			return;
		canvas.drawBitmap(eraseBitmap, new Rect(0, 0, eraseBitmap.getWidth(), eraseBitmap.getHeight()), new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (GlobalSetting.isEditBook || eraseBitmap == null || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		// Points are kept as fractions of the view's size. Example: x = 150 on a view 300 wide
		// gives 0.5. Math.max(1, ...) avoids dividing by zero before layout.
		PointF point = new PointF(event.getX() / Math.max(1, getWidth()), event.getY() / Math.max(1, getHeight()));
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Keeps the parent, for example a page swipe, from taking over the gesture while
				// rubbing.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				currentStroke = new ArrayList<PointF>();
				currentStroke.add(point);
				// The stroke is kept from the first point on, so a rebuild during the drag replays
				// it.
				strokes.add(currentStroke);
				drawStroke(currentStroke, 0);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (currentStroke == null)
					break;
				currentStroke.add(point);
				drawStroke(currentStroke, currentStroke.size() - 1);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The whole stroke is sent once, when the finger lifts or the gesture is
				// cancelled. The other screens never get part of a line.
				if (currentStroke != null)
					sendBookSyncMessage(strokeToString(currentStroke));
				currentStroke = null;
				break;
		}
		return true;
	}

	/**
	 * A stroke as "x:y;x:y;..." in parts of the picture's size.
	 */
	private String strokeToString(ArrayList<PointF> stroke)
	{
		StringBuilder builder = new StringBuilder();
		for (PointF point : stroke) {
			if (builder.length() > 0)
				builder.append(";");
			// Appending a float uses Float.toString, which always writes a '.' decimal point.
			// Float.parseFloat in startSync reads it back whatever the locale.
			builder.append(point.x).append(":").append(point.y);
		}
		return builder.toString();
	}

	/**
	 * Makes the picture whole again.
	 */
	public void restore()
	{
		strokes.clear();
		currentStroke = null;
		buildEraseBitmap();
	}

	/**
	 * The other screens send a rubbed line ("x:y;x:y;...") or "restore".
	 */
	@Override
	public void startSync(String command)
	{
		// "restore" is checked before parsing, since it is not a stroke.
		if (command.equals("restore")) {
			restore();
			return;
		}
		ArrayList<PointF> stroke = new ArrayList<PointF>();
		for (String pair : command.split(";")) {
			String[] values = pair.split(":");
			// Malformed pairs are skipped. The points that could be read are still drawn as a
			// stroke.
			if (values.length != 2)
				continue;
			try {
				stroke.add(new PointF(Float.parseFloat(values[0]), Float.parseFloat(values[1])));
			} catch (NumberFormatException e) {
			}
		}
		if (!stroke.isEmpty()) {
			strokes.add(stroke);
			drawStroke(stroke, 0);
			invalidate();
		}
	}

	@Override
	public void release()
	{
		// After release, backgroundBitmap is null, so a later initial loads the picture again.
		if (eraseBitmap != null)
			eraseBitmap.recycle();
		eraseBitmap = null;
		eraseCanvas = null;
		if (backgroundBitmap != null)
			backgroundBitmap.recycle();
		backgroundBitmap = null;
	}

	@Override
	public void setLayout(int x, int y, int width, int height)
	{
		super.setLayout(x, y, width, height);
		// A new size needs a new bitmap with the strokes replayed at that size.
		buildEraseBitmap();
	}
}
