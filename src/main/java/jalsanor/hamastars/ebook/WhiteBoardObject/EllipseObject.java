package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * An ellipse of the book's whiteboard (EllipseObjectFormatter), drawn inside its BoundaryPoint
 * bounds: filled with Brush and outlined with BackColor (the border colour) at PixelSize, or with
 * BorderColor / BorderWidth when the book gives those, in BorderStyle (Solid, Dash, Dot). The
 * outline width is given for a page of InitialTargetSize.Width and follows the page's size.
 */
public class EllipseObject extends RectangleObject {

	private Paint outlinePaint;
	private float outlineWidth = 0;
	private double designWidth = 0;
	private RectF ovalRect = new RectF();

	public EllipseObject(Context context) {
		super(context);
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(Color.TRANSPARENT);
	}

	@Override
	public void parseXml() {
		super.parseXml();
		// Without InitialTargetSize the design width is the present page width, so the outline
		// ratio comes out as 1.
		designWidth = getDouble("InitialTargetSize.Width", parentWidth);
		if (attributeDictionary.containsKey("BorderColor"))
			outlinePaint.setColor(getColor("BorderColor", Color.TRANSPARENT));
		else
			outlinePaint.setColor(getColor("BackColor", Color.TRANSPARENT));
		if (attributeDictionary.containsKey("BorderWidth"))
			outlineWidth = (float) getDouble("BorderWidth", 0);
		else
			outlineWidth = (float) getDouble("PixelSize", 0);
		String borderStyle = attributeDictionary.get("BorderStyle") == null ? "Solid" : attributeDictionary.get("BorderStyle").toString();
		if (borderStyle.equals("Dash"))
			outlinePaint.setPathEffect(new DashPathEffect(new float[] { 12f, 6f }, 0));
		else if (borderStyle.equals("Dot"))
			outlinePaint.setPathEffect(new DashPathEffect(new float[] { 3f, 3f }, 0));
		else
			outlinePaint.setPathEffect(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: an outline of 4 designed on a page 1024 wide, drawn on a page 768 wide, gives
		// ratio 0.75 and a stroke of 3.
		float ratio = designWidth > 0 ? (float) (parentWidth / designWidth) : 1f;
		float strokeWidth = outlineWidth * ratio;
		float half = strokeWidth / 2f;
		// The stroke is centred on the oval's path. Insetting by half the stroke keeps the whole
		// outline inside the view so it is not clipped.
		ovalRect.set(half, half, getWidth() - half, getHeight() - half);
		// A fully transparent fill colour is not drawn at all.
		if (Color.alpha(paint.getColor()) != 0)
			canvas.drawOval(ovalRect, paint);
		if (strokeWidth > 0 && Color.alpha(outlinePaint.getColor()) != 0) {
			outlinePaint.setStrokeWidth(strokeWidth);
			canvas.drawOval(ovalRect, outlinePaint);
		}
	}
}
