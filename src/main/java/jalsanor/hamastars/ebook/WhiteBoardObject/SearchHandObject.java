package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * The marker that points at a word found by the full-text search (ImageSection.addSearchHand): a
 * hand-like pointer whose tip touches the found character and that nods to draw the eye; tapping
 * it takes it away. The character's place comes from the page's text positions (textlocation),
 * given for the size of the page the positions were measured on: the Width and Height of the
 * text position list when it gives them, otherwise the page's InitialTargetSize.
 */
public class SearchHandObject extends View
{
	final String DEV = "SearchHandObject";

	private HashMap<String, Object> attributeDictionary = null;
	private HashMap<String, Object> textPositionDictionaryArrayAttribute = null;
	private RelativeLayout.LayoutParams layoutParams;
	private Paint fillPaint;
	private Paint linePaint;
	private Path handPath = new Path();
	private ObjectAnimator nodAnimator = null;

	public SearchHandObject(Context context)
	{
		super(context);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xFFFFD54F);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.rgb(120, 60, 0));
	}

	/**
	 * The attributes of the page section (InitialTargetSize.Width/Height).
	 */
	public void setAttributeDictionary(HashMap<String, Object> attributeDictionary)
	{
		this.attributeDictionary = attributeDictionary;
	}

	/**
	 * The attributes of the page's text position list.
	 */
	public void setTextPositionDictionaryArrayAttribute(HashMap<String, Object> textPositionDictionaryArrayAttribute)
	{
		this.textPositionDictionaryArrayAttribute = textPositionDictionaryArrayAttribute;
	}

	/**
	 * Places the hand on a page of parentWidth x parentHeight so that its tip is on the character
	 * at x, y (text position coordinates).
	 */
	public void initial(int parentWidth, int parentHeight, int x, int y)
	{
		// The design size is looked up in order: the text position list, then the page's
		// InitialTargetSize, then the page itself (scale 1). getSize gives 0 for anything missing
		// or unreadable, so "<= 0" means "not given".
		double designWidth = getSize(textPositionDictionaryArrayAttribute, "Width");
		double designHeight = getSize(textPositionDictionaryArrayAttribute, "Height");
		if (designWidth <= 0 || designHeight <= 0) {
			designWidth = getSize(attributeDictionary, "InitialTargetSize.Width");
			designHeight = getSize(attributeDictionary, "InitialTargetSize.Height");
		}
		if (designWidth <= 0 || designHeight <= 0) {
			designWidth = parentWidth;
			designHeight = parentHeight;
		}
		// x * parentWidth is an int product divided by a double. For example, x = 200 on a
		// 1024-wide design on a 768-wide page gives tipX = 150.
		int tipX = (int) (x * parentWidth / designWidth);
		int tipY = (int) (y * parentHeight / designHeight);

		// The hand keeps a fixed size (48 scaled for the device's dpi) however large the page is
		// drawn.
		int size = (int) (48 * CheckDeviceLayout.scaledRatioByDpi());
		layoutParams = new RelativeLayout.LayoutParams(size, size);
		// 手指尖在左上角，手往右下方伸出
		layoutParams.leftMargin = tipX;
		layoutParams.topMargin = tipY;
		setLayoutParams(layoutParams);
		// The outline is 1/24 of the hand's size, but never thinner than 2 px (48 px gives 2).
		linePaint.setStrokeWidth(Math.max(2f, size / 24f));

		// The pivot is the fingertip, so the nod swings the hand about the point on the character
		// and the tip stays there.
		setPivotX(0);
		setPivotY(0);
		// The hand tilts 12 degrees and back, each way taking 500 ms, endlessly. The animator only
		// exists after initial, and it starts when the view is attached.
		nodAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, -12f);
		nodAnimator.setDuration(500);
		nodAnimator.setRepeatCount(ValueAnimator.INFINITE);
		nodAnimator.setRepeatMode(ValueAnimator.REVERSE);
	}

	private double getSize(HashMap<String, Object> dictionary, String key)
	{
		// A null dictionary, a missing key or a value that is not a number all give 0.
		if (dictionary == null || dictionary.get(key) == null)
			return 0;
		try {
			return Double.parseDouble(dictionary.get(key).toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (nodAnimator != null)
			nodAnimator.start();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The endless animator is cancelled before detaching, so it does not keep running on a
		// view that is no longer shown.
		if (nodAnimator != null)
			nodAnimator.cancel();
		super.onDetachedFromWindow();
	}

	/**
	 * A pointing hand: the forefinger from the top left corner to the palm in the lower right.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The drawing is square on the smaller side. Before layout the size is 0 and nothing is
		// drawn.
		float size = Math.min(getWidth(), getHeight());
		if (size <= 0)
			return;
		float finger = size * 0.16f;
		handPath.reset();
		// 食指
		handPath.moveTo(0, 0);
		handPath.lineTo(finger, finger * 0.3f);
		handPath.lineTo(size * 0.55f, size * 0.4f);
		handPath.lineTo(size * 0.4f, size * 0.55f);
		handPath.lineTo(finger * 0.3f, finger);
		handPath.close();
		canvas.drawPath(handPath, fillPaint);
		canvas.drawPath(handPath, linePaint);
		// 手掌
		canvas.drawCircle(size * 0.66f, size * 0.66f, size * 0.3f, fillPaint);
		canvas.drawCircle(size * 0.66f, size * 0.66f, size * 0.3f, linePaint);
	}
}
