package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;

/**
 * A rectangle of the book's whiteboard (RectangleObjectFormatter), and the base of the hotspot
 * objects that take their place on the page the same way (HyperLinkObject, TextPopupObject).
 * Its bounds are read from BoundaryPoint.Bounds.Location.X/Y and BoundaryPoint.Bounds.Size.Width/
 * Height, given for a page of InitialTargetSize.Width x Height, and are kept as fractions of the
 * page (scaleX, scaleY, scaleW, scaleH) so that they follow the page's size. It is filled with
 * Brush and framed with BorderColor / BorderWidth / BorderStyle (colours as decimal ARGB
 * integers, e.g. "-16777216" is opaque black, "0" transparent).
 */
public class RectangleObject extends AttributeObjectBase implements ScaleAbleObject, WhiteboardObject
{
	public RelativeLayout.LayoutParams layoutParams = null;
	public double scaleX, scaleY, scaleW, scaleH;			// 位置與大小佔頁面寬高的比例
	public double outX = 0, outY = 0;						// 加在書中座標上的位移
	public Paint paint;										// 填滿的畫筆
	public int color = Color.TRANSPARENT;					// 填滿的顏色(Brush)
	public String Name;										// 物件名稱(紀錄作答時的KeyName)
	public String animationName;							// 點擊時播放的動畫(AnimationSet的Identifier)

	private Paint borderPaint;
	private float borderWidth = 0;
	private double designWidth = 0;							// InitialTargetSize.Width

	public RectangleObject(Context context)
	{
		super(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.TRANSPARENT);
		// A RelativeLayout skips onDraw unless told otherwise.
		setWillNotDraw(false);
	}

	/**
	 * Sets the size of the page the object lies on, for objects that are placed before initial.
	 */
	public void setParent(int parentWidth, int parentHeight)
	{
		// Only the page size is stored. The bounds are worked out later by initial or reScaling.
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
	}

	/**
	 * Places the object on a page of the given size: the attributes are read (parseXml, which
	 * subclasses extend) and the fill colour is set (setColor). The layout parameters are set on
	 * the view here, so they can be read before the view is added to the page.
	 */
	public void initial(int parentWidth, int parentHeight)
	{
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		parseXml();
		setColor();
	}

	/**
	 * initial under the name by which the page places most of its objects.
	 */
	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
	}

	/**
	 * Reads the attributes. The bounds are only taken from the attributes the first time; when a
	 * subclass reads its attributes again after a change (for example a new link), the object
	 * stays where the user has moved or zoomed it. A missing size (a note placed by a tap) gives
	 * an empty rectangle that the subclass sizes itself.
	 */
	public void parseXml()
	{
		if (layoutParams == null)
		{
			designWidth = getDouble("InitialTargetSize.Width", parentWidth);
			double designHeight = getDouble("InitialTargetSize.Height", parentHeight);
			// A design size of 0 or less leaves that axis's scales at 0 instead of dividing by
			// zero.
			if (designWidth > 0)
			{
				// outX is in book coordinates, so it is added before dividing. Example: X 100 on a
				// 1024 design gives 0.0977, which is leftMargin 75 on a 768 page.
				scaleX = (getDouble("BoundaryPoint.Bounds.Location.X", 0) + outX) / designWidth;
				scaleW = getDouble("BoundaryPoint.Bounds.Size.Width", 0) / designWidth;
			}
			if (designHeight > 0)
			{
				scaleY = (getDouble("BoundaryPoint.Bounds.Location.Y", 0) + outY) / designHeight;
				scaleH = getDouble("BoundaryPoint.Bounds.Size.Height", 0) / designHeight;
			}
			layoutParams = new RelativeLayout.LayoutParams(0, 0);
			applyScales();
			// Set right away, so callers can read the bounds before the view is added.
			setLayoutParams(layoutParams);
		}

		if (attributeDictionary.containsKey("Name"))
			Name = attributeDictionary.get("Name").toString();
		if (attributeDictionary.containsKey("AnimationName"))
			animationName = attributeDictionary.get("AnimationName").toString();
		if (attributeDictionary.containsKey("Rotate"))
			setRotation(Float.parseFloat(attributeDictionary.get("Rotate").toString()));

		// The fill colour is only stored here. setColor applies it to the paint.
		color = getColor("Brush", Color.TRANSPARENT);
		borderPaint.setColor(getColor("BorderColor", Color.TRANSPARENT));
		borderWidth = (float) getDouble("BorderWidth", 0);
		String borderStyle = attributeDictionary.containsKey("BorderStyle") ? attributeDictionary.get("BorderStyle").toString() : "Solid";
		// Any style other than Dash or Dot draws a solid line. The dash lengths are in px and do
		// not scale with the page.
		if (borderStyle.equals("Dash"))
			borderPaint.setPathEffect(new DashPathEffect(new float[] { 12f, 6f }, 0));
		else if (borderStyle.equals("Dot"))
			borderPaint.setPathEffect(new DashPathEffect(new float[] { 3f, 3f }, 0));
		else
			borderPaint.setPathEffect(null);
		updateBorderWidth();
	}

	/**
	 * Fills the rectangle with its colour.
	 */
	public void setColor()
	{
		paint.setColor(color);
		invalidate();
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight)
	{
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		// Before parseXml there are no bounds to scale. The page size stored here is used by the
		// later initial.
		if (layoutParams == null)
			return;
		applyScales();
		updateBorderWidth();
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// A fully transparent fill or border is not drawn at all.
		if (Color.alpha(paint.getColor()) != 0)
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		if (borderPaint.getStrokeWidth() > 0 && Color.alpha(borderPaint.getColor()) != 0)
		{
			// The stroke is centred on the path, so it is drawn half a width inside the edge.
			float half = borderPaint.getStrokeWidth() / 2f;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
		}
	}

	/**
	 * Whether the touch lifts the finger inside the object, which ends a tap on it; a finger lifted
	 * outside cancels the tap.
	 */
	protected boolean isTapUpInside(MotionEvent event)
	{
		// Edges count as inside. Only ACTION_UP counts, so a tap fires once.
		return (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
				&& event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight();
	}

	private void applyScales()
	{
		// The int cast truncates, so bounds may lose up to 1 px on each axis.
		layoutParams.leftMargin = (int) (parentWidth * scaleX);
		layoutParams.topMargin = (int) (parentHeight * scaleY);
		layoutParams.width = (int) (parentWidth * scaleW);
		layoutParams.height = (int) (parentHeight * scaleH);
	}

	/**
	 * BorderWidth is given for the book's page size and grows and shrinks with the page.
	 */
	private void updateBorderWidth()
	{
		// Example: BorderWidth 4 on a 1024 design, shown on a 768 page, gives a 3 px stroke.
		float ratio = designWidth > 0 ? (float) (parentWidth / designWidth) : 1f;
		borderPaint.setStrokeWidth(borderWidth * ratio);
		invalidate();
	}
}
