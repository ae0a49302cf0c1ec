package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A pen stroke (BrushObjectFormatter): a note the user drew on a page, or, made in the book
 * editor, part of the book's whiteboard.
 *
 * Keys: Points (the stroke's points as x,y pairs, an int[] as the notes XML gives it, or a list of
 * maps with X and Y), ForeColor (decimal ARGB), PixelSize (pen width), all for a page of
 * InitialTargetSize.Width x Height; BoundaryPoint.Bounds.* (the stroke's box), Identifier,
 * isAddedFromEditMode ("1" for a stroke of the book editor). The view covers the stroke's box with
 * room for the pen and draws the stroke scaled to the page as it is shown now.
 *
 * The eraser marks the stroke (hitTest) when its rectangle touches the line itself. Strokes of
 * the book are only erased in the book editor.
 */
public class BrushObject extends AttributeObjectBase implements UserCreateObject, ScaleAbleObject, WhiteboardObject {

	protected Paint strokePaint;
	protected RelativeLayout.LayoutParams layoutParams = null;

	/** The stroke in the coordinates of InitialTargetSize. */
	protected float[] points = new float[0];
	/**
	 * The default of 1 keeps the scale divisions from dividing by zero before initital() runs.
	 */
	protected double designWidth = 1, designHeight = 1;
	protected float penWidth = 1;

	private boolean shouldDelete = false;
	private Path path = new Path();
	private float originX = 0, originY = 0;

	public BrushObject(Context context) {
		super(context);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		setWillNotDraw(false);
	}

	/**
	 * Shows a stroke read from the notes or the book.
	 */
	public void initital(int parentWidth, int parentHeight) {
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		designWidth = getDouble("InitialTargetSize.Width", parentWidth);
		designHeight = getDouble("InitialTargetSize.Height", parentHeight);
		// A size of zero or less would divide by zero or mirror the stroke, so it is treated as 1.
		if (designWidth <= 0)
			designWidth = 1;
		if (designHeight <= 0)
			designHeight = 1;
		// attributeDictionary must be set before this call. Points that cannot be read give an
		// empty stroke.
		points = readPoints(attributeDictionary.get("Points"));
		strokePaint.setColor(getColor("ForeColor", Color.RED));
		// PixelSize is in design units. getScaledPenWidth() turns it into page pixels.
		penWidth = (float) getDouble("PixelSize", CheckDeviceLayout.getPenSizeByDeviceDpi());
		// The same LayoutParams object is reused, so reScaling() and setLayout() change the view
		// in place.
		if (layoutParams == null)
			layoutParams = new RelativeLayout.LayoutParams(0, 0);
		applyLayout();
		setLayoutParams(layoutParams);
	}

	/**
	 * A stroke just drawn on a page of width x height, in the pen the user has chosen (the same
	 * colours and widths as the drawing layer, ImageSectionDrawView).
	 */
	public void initialFromUserCreate(int parentWidth, int parentHeight, List<PointF> pointArray, GlobalSetting.DrawColor drawColor) {
		int color;
		int width = Main.controller.drawPaint.fontSize;
		if (drawColor == GlobalSetting.DrawColor.black) {
			color = Color.BLACK;
		} else if (drawColor == GlobalSetting.DrawColor.blue) {
			color = Color.BLUE;
		} else if (drawColor == GlobalSetting.DrawColor.userDefined) {
			color = Main.controller.drawPaint.color;
		} else {
			// The red pen always uses the device's default width, whatever size the user chose.
			color = Color.RED;
			width = CheckDeviceLayout.getPenSizeByDeviceDpi();
		}
		// A size of zero or less falls back to the device's default width.
		if (width <= 0)
			width = CheckDeviceLayout.getPenSizeByDeviceDpi();
		createDictionary("Wellero.AddIns.Whiteboard.BrushObjectFormatter", parentWidth, parentHeight, pointArray, color, width);
		initital(parentWidth, parentHeight);
	}

	/**
	 * Fills attributeDictionary for a new stroke.
	 */
	protected void createDictionary(String formatterType, int parentWidth, int parentHeight, List<PointF> pointArray, int color, int width) {
		attributeDictionary = new HashMap<String, Object>();
		attributeDictionary.put("FormatterType", formatterType);
		attributeDictionary.put("Identifier", UUID.randomUUID().toString());
		attributeDictionary.put("InitialTargetSize.Width", parentWidth);
		attributeDictionary.put("InitialTargetSize.Height", parentHeight);
		// Each point takes two ints. A null list gives an empty stroke.
		int[] values = new int[pointArray == null ? 0 : pointArray.size() * 2];
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; pointArray != null && i < pointArray.size(); i++) {
			PointF point = pointArray.get(i);
			// The cast truncates toward zero, so x = 12.7 is stored as 12.
			values[i * 2] = (int) point.x;
			values[i * 2 + 1] = (int) point.y;
			minX = Math.min(minX, point.x);
			minY = Math.min(minY, point.y);
			maxX = Math.max(maxX, point.x);
			maxY = Math.max(maxY, point.y);
		}
		// With no points the bounds would still be ±Float.MAX_VALUE, so the box becomes 0,0,0,0.
		if (values.length == 0) {
			minX = minY = maxX = maxY = 0;
		}
		attributeDictionary.put("Points", values);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", (int) minX);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", (int) minY);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", (int) (maxX - minX));
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", (int) (maxY - minY));
		// Colour and width are stored as strings. getColor() and getDouble() read them back.
		attributeDictionary.put("ForeColor", String.valueOf(color));
		attributeDictionary.put("PixelSize", String.valueOf(width));
		attributeDictionary.put("isAddedFromEditMode", GlobalSetting.isEditBook ? "1" : "0");
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		if (layoutParams == null)
			return;
		applyLayout();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no complete point there is nothing to draw.
		if (points.length < 2)
			return;
		// The width is set on every draw because the page scale can change between draws.
		strokePaint.setStrokeWidth(getScaledPenWidth());
		// A one-point path draws nothing, so a single point is drawn as a dot of the pen's width.
		// The paint style is put back for the next draw.
		if (points.length == 2) {
			strokePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(toViewX(points[0]), toViewY(points[1]), getScaledPenWidth() / 2f, strokePaint);
			strokePaint.setStyle(Paint.Style.STROKE);
			return;
		}
		path.reset();
		path.moveTo(toViewX(points[0]), toViewY(points[1]));
		// Quadratic curves through the midpoints give a smooth line.
		for (int i = 2; i + 1 < points.length; i += 2) {
			float previousX = toViewX(points[i - 2]);
			float previousY = toViewY(points[i - 1]);
			float x = toViewX(points[i]);
			float y = toViewY(points[i + 1]);
			// Each curve uses the previous point as its control point and ends at the midpoint
			// toward the next point.
			path.quadTo(previousX, previousY, (previousX + x) / 2f, (previousY + y) / 2f);
		}
		// The curves stop at the last midpoint, so a straight line reaches the final point.
		path.lineTo(toViewX(points[points.length - 2]), toViewY(points[points.length - 1]));
		canvas.drawPath(path, strokePaint);
	}

	/**
	 * Marks the stroke when the eraser's rectangle (page coordinates) touches its line.
	 */
	@Override
	public void hitTest(Rect rect) {
		if (!canBeErased())
			return;
		// The mark is recomputed on every call, so a stroke the eraser has left gets unmarked.
		shouldDelete = touchesLine(rect);
		showDeleteMark(this, shouldDelete, 0.3f);
	}

	@Override
	public void erase() {
		clearAnimation();
		// Only the drawn points are cleared. The attributes and the view stay.
		points = new float[0];
		invalidate();
	}

	@Override
	public boolean deleteAsk() {
		return true;
	}

	@Override
	public void setShouldDelete(boolean canDelete) {
		shouldDelete = canDelete;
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

	@Override
	public HashMap<String, Object> getAttribute() {
		return attributeDictionary;
	}

	@Override
	public void setXFileName(String strFileName) {
		attributeDictionary.put("XFileName", strFileName);
	}

	@Override
	public String getXFileName() {
		return attributeDictionary.get("XFileName") == null ? null : attributeDictionary.get("XFileName").toString();
	}

	/**
	 * Undo and redo put the view back at a place; the stroke moves with the view.
	 */
	@Override
	public void setLayout(int x, int y, int width, int height) {
		// This does nothing until initital() has created layoutParams.
		if (layoutParams == null)
			return;
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		layoutParams.width = width;
		layoutParams.height = height;
		requestLayout();
	}

	/**
	 * A note can always be erased; a stroke of the book only in the book editor.
	 */
	protected boolean canBeErased() {
		if (GlobalSetting.isEditBook)
			return true;
		// String.valueOf turns a missing value into "null", so only "1" marks a stroke of the
		// book.
		if ("1".equals(String.valueOf(attributeDictionary.get("isAddedFromEditMode"))))
			return false;
		// Inside an ImageSection that keeps a user list, only strokes in that list count as notes.
		if (getParent() instanceof ImageSection && ((ImageSection) getParent()).userCreateObjectList != null)
			return ((ImageSection) getParent()).userCreateObjectList.contains(this);
		return true;
	}

	protected float getScaledPenWidth() {
		// The result is never below 1 pixel. For example, a pen width of 4 with a design width of
		// 1024 on a page 512 wide gives 2.
		return Math.max(1f, (float) (penWidth * parentWidth / designWidth));
	}

	private float toViewX(float x) {
		// The canvas is the view's own, so the view's page origin is subtracted.
		return (float) (x * parentWidth / designWidth) - originX;
	}

	private float toViewY(float y) {
		return (float) (y * parentHeight / designHeight) - originY;
	}

	private void applyLayout() {
		RectF box = new RectF();
		if (points.length >= 2) {
			box.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
			for (int i = 0; i + 1 < points.length; i += 2) {
				float x = (float) (points[i] * parentWidth / designWidth);
				float y = (float) (points[i + 1] * parentHeight / designHeight);
				box.union(x, y);
			}
		}
		float padding = getScaledPenWidth();
		// The origin is cut to whole pixels so that it matches the integer margins exactly. The
		// pen width is added as room around the box.
		originX = (int) (box.left - padding);
		originY = (int) (box.top - padding);
		layoutParams.leftMargin = (int) originX;
		layoutParams.topMargin = (int) originY;
		// The size is rounded up so the far edge of the pen is not clipped.
		layoutParams.width = (int) Math.ceil(box.right + padding - originX);
		layoutParams.height = (int) Math.ceil(box.bottom + padding - originY);
		layoutParams.rightMargin = Integer.MIN_VALUE + 1;
		layoutParams.bottomMargin = Integer.MIN_VALUE + 1;
	}

	/**
	 * True when rect (page coordinates) comes within half a pen width of the line.
	 */
	private boolean touchesLine(Rect rect) {
		float half = getScaledPenWidth() / 2f;
		// The eraser's rectangle is grown by half a pen width, so touching the edge of a thick
		// line counts.
		RectF area = new RectF(rect.left - half, rect.top - half, rect.right + half, rect.bottom + half);
		// Sampling every half pen width, and never less than 1 pixel, leaves no gap wider than the
		// line. A pen width of 6 gives a step of 3.
		float step = Math.max(1f, half);
		for (int i = 0; i + 1 < points.length; i += 2) {
			float x = (float) (points[i] * parentWidth / designWidth);
			float y = (float) (points[i + 1] * parentHeight / designHeight);
			if (area.contains(x, y))
				return true;
			if (i + 3 < points.length) {
				float nextX = (float) (points[i + 2] * parentWidth / designWidth);
				float nextY = (float) (points[i + 3] * parentHeight / designHeight);
				float length = (float) Math.hypot(nextX - x, nextY - y);
				// The points in between are sampled here; each end point is tested on its own
				// pass.
				for (float t = step; t < length; t += step) {
					if (area.contains(x + (nextX - x) * t / length, y + (nextY - y) * t / length))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Points come as an int[] of x,y pairs (notes) or as a list of maps with X and Y (book index).
	 */
	@SuppressWarnings("rawtypes")
	private float[] readPoints(Object value) {
		if (value instanceof int[]) {
			int[] values = (int[]) value;
			// An odd-length array drops its last value: 5 ints give 4 values, which is two points.
			float[] result = new float[values.length - values.length % 2];
			for (int i = 0; i < result.length; i++)
				result[i] = values[i];
			return result;
		}
		if (value instanceof List) {
			List<Float> list = new ArrayList<Float>();
			for (Object item : (List) value) {
				// Items that are not maps, or that lack X or Y, are skipped.
				if (item instanceof HashMap && ((HashMap) item).get("X") != null && ((HashMap) item).get("Y") != null) {
					try {
						float x = Float.parseFloat(((HashMap) item).get("X").toString());
						float y = Float.parseFloat(((HashMap) item).get("Y").toString());
						list.add(x);
						list.add(y);
					} catch (NumberFormatException e) {
						// a point that is not a number is left out
					}
				}
			}
			float[] result = new float[list.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = list.get(i);
			return result;
		}
		// Any other type gives an empty stroke.
		return new float[0];
	}
}
