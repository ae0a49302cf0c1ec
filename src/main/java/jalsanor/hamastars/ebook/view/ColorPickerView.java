/*
 * Draws a hue ring, a centre disc showing the selected colour, and a bar that runs from black
 * through hueColor to white. The view has a fixed size, and computeGeometry lays out all three
 * parts from it. ACTION_DOWN records which part was touched in touchArea, and later MOVE events
 * keep acting on that part even after the finger leaves it. Ring touches set hueColor and the
 * centre colour, and bar touches mix black, hueColor and white into the centre colour.
 * mInitialColor is read once, on the first attach or draw.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * 顏色選擇器：外圈是色相環，中間圓是目前的顏色，下方長條由黑、目前色相到白，用來調整明暗。
 * 選到的顏色放在 mCenterPaint；ColorPickerDialog 按確定時讀取它。
 * 
 * 使用者以 mInitialColor 設定起始顏色(在 view 顯示前設定即可)。
 * isCenterConfirm 為 true 時，點中間的圓即確定：呼叫 mListener 並關閉 colorPickerDialog；
 * 為 false 時只由對話框自己的確定鈕確定。
 */
public class ColorPickerView extends View {

	/** 起始顏色 */
	public int mInitialColor = Color.BLACK;
	/** 確定顏色時通知的對象 */
	public ColorPickerDialog.OnColorChangedListener mListener = null;
	/** 所在的對話框，點中間確定時關閉 */
	public ColorPickerDialog colorPickerDialog = null;
	/** 目前選到的顏色 */
	public Paint mCenterPaint = null;

	private final int viewWidth;
	private final int viewHeight;
	private final boolean isCenterConfirm;

	/**
	 * The first and last entries are equal, so both the sweep gradient and interpolateColor close
	 * the loop where angle 0 meets angle 1. Seven entries give six equal segments.
	 */
	private final int[] hueColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

	private Paint ringPaint = null;
	private Paint barPaint = null;
	private Paint framePaint = null;

	/** 色相環的中心、半徑、環寬 */
	private float centerX;
	private float centerY;
	private float ringRadius;
	private float ringWidth;
	private float centerRadius;
	/** 明暗長條的位置 */
	private RectF barRect = null;

	/** 長條的中間顏色(目前的色相，飽和、最亮) */
	private int hueColor = Color.RED;
	/**
	 * Lets mInitialColor overwrite the colour only once, so later draws keep the user's choice.
	 */
	private boolean isInitialColorApplied = false;

	/** 觸控開始在哪一區：0 無、1 色相環、2 長條、3 中間圓 */
	private int touchArea = 0;
	/**
	 * True while a touch that began on the disc is still over it; ACTION_UP confirms only in that
	 * case.
	 */
	private boolean isCenterHighlighted = false;

	/**
	 * The height parameter comes before the width parameter.
	 */
	public ColorPickerView(Context context, int height, int width, boolean isCenterConfirm) {
		super(context);
		this.viewHeight = height;
		this.viewWidth = width;
		this.isCenterConfirm = isCenterConfirm;

		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A null positions array spreads the colours evenly around the circle, which matches the
		// even spacing that interpolateColor assumes.
		ringPaint.setShader(new SweepGradient(0, 0, hueColors, null));
		ringPaint.setStyle(Paint.Style.STROKE);

		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The field still holds its default here, because no caller can set it before the
		// constructor runs; the real initial colour is applied on attach.
		mCenterPaint.setColor(mInitialColor);

		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.GRAY);

		// Must run after the paints exist, because it sets their stroke widths.
		computeGeometry();
	}

	/**
	 * 由 view 大小算出各區位置：色相環在上方約四分之三的高度，長條在下方。
	 */
	private void computeGeometry() {
		// Example for 300 x 300: the bar is 36, the gap 15 and ringArea 219, so diameter is 219.
		// centerY is 124.5, ringWidth 35.04, ringRadius 91.98 and centerRadius about 50.6. The bar
		// spans y 249 to 285.
		float barHeight = viewHeight * 0.12f;
		float gap = viewHeight * 0.05f;
		float ringArea = viewHeight - barHeight - gap * 3;
		// The floor of 1 keeps the geometry positive for very small views.
		float diameter = Math.max(1, Math.min(viewWidth - gap * 2, ringArea));

		centerX = viewWidth / 2f;
		centerY = gap + diameter / 2f;
		ringWidth = diameter * 0.16f;
		// The radius is the stroke's centre line, so the ring's outer edge falls exactly at
		// diameter / 2.
		ringRadius = diameter / 2f - ringWidth / 2f;
		centerRadius = ringRadius * 0.55f;
		ringPaint.setStrokeWidth(ringWidth);
		framePaint.setStrokeWidth(Math.max(1, ringWidth * 0.08f));

		float barTop = centerY + diameter / 2f + gap;
		barRect = new RectF(gap, barTop, viewWidth - gap, barTop + barHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs; the size is always the one given to the constructor.
		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * mInitialColor 在建構後才設定，因此在 view 放上畫面時才套用
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		applyInitialColor();
	}

	private void applyInitialColor() {
		if (!isInitialColorApplied) {
			setColor(mInitialColor);
			isInitialColorApplied = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The flag turns this into a no-op once the color has been applied on attach.
		applyInitialColor();

		// 色相環：漸層以原點為中心，因此先移到環的中心
		canvas.save();
		canvas.translate(centerX, centerY);
		canvas.drawCircle(0, 0, ringRadius, ringPaint);
		canvas.drawCircle(0, 0, centerRadius, mCenterPaint);
		if (isCenterHighlighted)
			canvas.drawCircle(0, 0, centerRadius + framePaint.getStrokeWidth() * 2, framePaint);
		canvas.restore();

		// 明暗長條：黑 -> 色相 -> 白
		barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0,
				new int[] { Color.BLACK, hueColor, Color.WHITE }, null, Shader.TileMode.CLAMP));
		// The shader is rebuilt on every draw because hueColor changes as the ring is touched.
		canvas.drawRect(barRect, barPaint);
		canvas.drawRect(barRect, framePaint);
	}

	/**
	 * 把顏色設為目前顏色，並以它的色相作為長條中間色
	 */
	private void setColor(int color) {
		mCenterPaint.setColor(color);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Saturation and value are forced to 1, so the bar's middle is the vivid hue. An
		// achromatic colour such as black gives hue 0.
		hueColor = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float dx = x - centerX;
		float dy = y - centerY;
		double distance = Math.sqrt(dx * dx + dy * dy);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Checked from the inside out, so the disc wins over the ring. Only the ring's outer
			// edge is tested, so the gap between the disc and the ring also counts as ring.
			if (distance <= centerRadius)
				touchArea = 3;
			else if (distance <= ringRadius + ringWidth / 2f)
				touchArea = 1;
			else if (barRect.contains(x, y))
				touchArea = 2;
			else
				touchArea = 0;
			// Returns before the fall-through, so pressing the disc only highlights it and does
			// not pick a colour.
			if (touchArea == 3) {
				isCenterHighlighted = true;
				invalidate();
				return true;
			}
			// 按下時就選色，讓點一下也能選
		case MotionEvent.ACTION_MOVE:
			if (touchArea == 1) {
				// 角度換算成 0..1，對應到色相環的漸層
				float angle = (float) Math.atan2(dy, dx);
				float unit = (float) (angle / (2 * Math.PI));
				if (unit < 0)
					unit += 1;
				hueColor = interpolateColor(hueColors, unit);
				// Picking a hue resets the brightness: the centre becomes the full hue.
				mCenterPaint.setColor(hueColor);
				invalidate();
			} else if (touchArea == 2) {
				// Clamped so that dragging past either end of the bar stays on black or white; the
				// bar's middle (unit 0.5) gives hueColor itself.
				float unit = (x - barRect.left) / barRect.width();
				unit = Math.max(0, Math.min(1, unit));
				mCenterPaint.setColor(interpolateColor(new int[] { Color.BLACK, hueColor, Color.WHITE }, unit));
				invalidate();
			} else if (touchArea == 3) {
				boolean inCenter = distance <= centerRadius;
				if (inCenter != isCenterHighlighted) {
					isCenterHighlighted = inCenter;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchArea == 3 && isCenterHighlighted) {
				isCenterHighlighted = false;
				invalidate();
				if (isCenterConfirm) {
					if (mListener != null)
						mListener.colorChanged(mCenterPaint.getColor());
					if (colorPickerDialog != null)
						colorPickerDialog.dismiss();
				}
			}
			touchArea = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			isCenterHighlighted = false;
			touchArea = 0;
			invalidate();
			break;
		}
		// Consuming every event keeps the following MOVE and UP events coming to this view.
		return true;
	}

	/**
	 * 在平均分布的顏色之間依 unit(0..1)內插
	 */
	private int interpolateColor(int[] colors, float unit) {
		if (unit <= 0)
			return colors[0];
		if (unit >= 1)
			return colors[colors.length - 1];

		// Example with three colours and unit 0.75: p becomes 1.5, so i = 1 and the fraction is
		// 0.5, giving the midpoint of colors[1] and colors[2]. Because unit is below 1, i + 1
		// stays in range.
		float p = unit * (colors.length - 1);
		int i = (int) p;
		p -= i;

		int c0 = colors[i];
		int c1 = colors[i + 1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		return Color.argb(a, r, g, b);
	}

	private int ave(int s, int d, float p) {
		// Each channel is rounded separately.
		return s + Math.round(p * (d - s));
	}
}
