package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A line with an arrow head at its end (ArrowLineObjectFormatter): a LineObject that points from
 * (X, Y) to (X + Size.Width, Y + Size.Height). The head is a filled triangle, four line widths
 * long (at least 10 units), in the line's colour.
 */
public class ArrowLineObject extends LineObject {

	private Paint headPaint;
	private Path headPath = new Path();

	public ArrowLineObject(Context context) {
		super(context);
		headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		headPaint.setStyle(Paint.Style.FILL);
	}

	private float getHeadLength() {
		return Math.max(10f * parentWidth / (float) designWidth, getScaledLineWidth() * 4f);
	}

	@Override
	protected float getPadding() {
		// The view's margin holds the head's length as well as the line width, so a head at the
		// end is not cut off.
		return getScaledLineWidth() + getHeadLength();
	}

	@Override
	protected void drawEnds(Canvas canvas, float x1, float y1, float x2, float y2) {
		double angle = Math.atan2(y2 - y1, x2 - x1);
		float length = getHeadLength();
		// Each side leaves the line at π/7, so the head's tip angle is 2π/7.
		double spread = Math.PI / 7;
		headPath.reset();
		headPath.moveTo(x2, y2);
		headPath.lineTo((float) (x2 - length * Math.cos(angle - spread)), (float) (y2 - length * Math.sin(angle - spread)));
		headPath.lineTo((float) (x2 - length * Math.cos(angle + spread)), (float) (y2 - length * Math.sin(angle + spread)));
		headPath.close();
		// The colour is read on every draw so that the head follows a changed line colour.
		headPaint.setColor(linePaint.getColor());
		canvas.drawPath(headPath, headPaint);
	}
}
