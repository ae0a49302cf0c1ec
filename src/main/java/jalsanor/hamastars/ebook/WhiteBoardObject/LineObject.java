package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;

/**
 * A straight line of the book's whiteboard (LineObjectFormatter). It runs from
 * BoundaryPoint.Bounds.Location (X, Y) to (X + Size.Width, Y + Size.Height); a negative width or
 * height gives a line that goes left or up, a zero one a vertical or horizontal line. It is drawn
 * in BackColor (the border colour of the book's shapes; ForeColor when there is none) at
 * PixelSize in BorderStyle (Solid, Dash, Dot). Coordinates and width are given for a page of
 * InitialTargetSize and follow the page's size. The view covers the line's box with room for the
 * line's width (and, in ArrowLineObject, its arrow head).
 */
public class LineObject extends AttributeObjectBase implements ScaleAbleObject, WhiteboardObject {

	protected Paint linePaint;
	/** Ends of the line as fractions of the page. */
	protected double startX, startY, endX, endY;
	protected float lineWidth = 1;
	protected double designWidth = 0;

	private RelativeLayout.LayoutParams layoutParams = null;
	private float originX = 0, originY = 0;

	public LineObject(Context context) {
		super(context);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		setWillNotDraw(false);
	}

	public void intital(int parentWidth, int parentHeight) {
		initial(parentWidth, parentHeight);
	}

	public void initial(int parentWidth, int parentHeight) {
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		// Without InitialTargetSize the page itself is the design size, so coordinates are taken
		// as page pixels.
		designWidth = getDouble("InitialTargetSize.Width", parentWidth);
		double designHeight = getDouble("InitialTargetSize.Height", parentHeight);
		double x = getDouble("BoundaryPoint.Bounds.Location.X", 0);
		double y = getDouble("BoundaryPoint.Bounds.Location.Y", 0);
		double width = getDouble("BoundaryPoint.Bounds.Size.Width", 0);
		double height = getDouble("BoundaryPoint.Bounds.Size.Height", 0);
		// A missing or non-positive design size becomes 1, which keeps the divisions below from
		// giving infinity or NaN.
		if (designWidth <= 0)
			designWidth = 1;
		if (designHeight <= 0)
			designHeight = 1;
		// The ends are kept as fractions of the page. For example, with design width 1000, X 200
		// and Width 300, startX is 0.2 and endX 0.5. On a 2000 px page that draws from 400 to
		// 1000.
		startX = x / designWidth;
		startY = y / designHeight;
		endX = (x + width) / designWidth;
		endY = (y + height) / designHeight;

		// The presence of the BackColor key decides, not its value.
		if (attributeDictionary.containsKey("BackColor"))
			linePaint.setColor(getColor("BackColor", Color.BLACK));
		else
			linePaint.setColor(getColor("ForeColor", Color.BLACK));
		lineWidth = (float) getDouble("PixelSize", 1);
		String borderStyle = attributeDictionary.get("BorderStyle") == null ? "Solid" : attributeDictionary.get("BorderStyle").toString();
		// The dash and gap lengths are pixels and do not follow the page's size.
		if (borderStyle.equals("Dash"))
			linePaint.setPathEffect(new DashPathEffect(new float[] { 12f, 6f }, 0));
		else if (borderStyle.equals("Dot"))
			linePaint.setPathEffect(new DashPathEffect(new float[] { 3f, 3f }, 0));
		else
			linePaint.setPathEffect(null);

		// reScaling before initial does nothing, because layoutParams is still null.
		layoutParams = new RelativeLayout.LayoutParams(0, 0);
		applyLayout();
		setLayoutParams(layoutParams);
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

	/**
	 * Width of the line on the page as it is shown now.
	 */
	protected float getScaledLineWidth() {
		// For example, PixelSize 2 with design width 1000 on a 1500 px page gives 3. The width is
		// never below 1 px.
		return Math.max(1f, (float) (lineWidth * parentWidth / designWidth));
	}

	/**
	 * Room needed around the line's ends.
	 */
	protected float getPadding() {
		return getScaledLineWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x1 = (float) (startX * parentWidth) - originX;
		float y1 = (float) (startY * parentHeight) - originY;
		float x2 = (float) (endX * parentWidth) - originX;
		float y2 = (float) (endY * parentHeight) - originY;
		linePaint.setStrokeWidth(getScaledLineWidth());
		canvas.drawLine(x1, y1, x2, y2, linePaint);
		drawEnds(canvas, x1, y1, x2, y2);
	}

	/**
	 * Draws what the line has at its ends; a plain line has nothing.
	 */
	protected void drawEnds(Canvas canvas, float x1, float y1, float x2, float y2) {
	}

	private void applyLayout() {
		float padding = getPadding();
		// Padding of one line width on every side keeps the round caps and the stroke's half width
		// from being clipped.
		float left = (float) Math.min(startX, endX) * parentWidth - padding;
		float top = (float) Math.min(startY, endY) * parentHeight - padding;
		float right = (float) Math.max(startX, endX) * parentWidth + padding;
		float bottom = (float) Math.max(startY, endY) * parentHeight + padding;
		// The origin is truncated the same way as the margins, so onDraw's coordinates match where
		// the view really sits.
		originX = (int) left;
		originY = (int) top;
		layoutParams.leftMargin = (int) left;
		layoutParams.topMargin = (int) top;
		// The width is measured from the truncated left, so the right end and its padding stay
		// inside the view.
		layoutParams.width = (int) Math.ceil(right - (int) left);
		layoutParams.height = (int) Math.ceil(bottom - (int) top);
		// A line near the page's edge keeps its size.
		layoutParams.rightMargin = Integer.MIN_VALUE + 1;
		layoutParams.bottomMargin = Integer.MIN_VALUE + 1;
	}
}
