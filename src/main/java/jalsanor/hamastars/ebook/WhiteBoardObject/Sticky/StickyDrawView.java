package jalsanor.hamastars.ebook.WhiteBoardObject.Sticky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * The writing pad of a drawing sticky note ("stickyDraw"): one finger writes on it in black, two
 * fingers are left to the note (StickyObject moves and sizes it), and a touch in the note's top
 * bar (where its buttons are) goes to the note as well.
 *
 * The strokes are kept in the note's attributes under StickyDraw.IntegerPathList, one int[] of
 * x,y pairs per stroke, measured in a 400 x 326 frame of the note (the frame StickyTextView uses
 * too), so that the writing grows and shrinks with the note; the notes XML stores them as
 * IntegerPath elements. After each stroke the page's notes are sent.
 */
public class StickyDrawView extends RelativeLayout {

	final String DEV = "StickyDrawView";

	/** The reference frame of the stored strokes. */
	private static final float FRAME_WIDTH = 400f;
	private static final float FRAME_HEIGHT = 326f;
	/** Height of the note's top bar in the reference frame; the pad starts below it. */
	private static final float TOP_BAR = 42f;

	private HashMap<String, Object> attributeDictionary;
	private ImageSection imageSection = null;
	private List<int[]> pathList = new ArrayList<int[]>();
	private List<Integer> currentStroke = null;
	/**
	 * Until reScaling is called, the pad assumes the reference frame, a scale of 1.
	 */
	private int viewWidth = (int) FRAME_WIDTH, viewHeight = (int) FRAME_HEIGHT;
	private Paint inkPaint;
	private Path path = new Path();

	public StickyDrawView(Context context) {
		super(context);
		inkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		inkPaint.setStyle(Paint.Style.STROKE);
		inkPaint.setStrokeCap(Paint.Cap.ROUND);
		inkPaint.setStrokeJoin(Paint.Join.ROUND);
		inkPaint.setColor(Color.BLACK);
		setWillNotDraw(false);
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The note's attributes; a new note gets an empty stroke list in them (a saved note's strokes
	 * are taken by initialFromDic).
	 */
	public void setAttributeDictionary(HashMap<String, Object> attributeDictionary) {
		this.attributeDictionary = attributeDictionary;
		// The dictionary holds this very list object, so strokes added later are already in the
		// attributes.
		if (!attributeDictionary.containsKey("StickyDraw.IntegerPathList"))
			attributeDictionary.put("StickyDraw.IntegerPathList", pathList);
	}

	public void setImageSection(ImageSection imageSection) {
		this.imageSection = imageSection;
	}

	/**
	 * Takes the strokes of a saved note.
	 */
	@SuppressWarnings("rawtypes")
	public void initialFromDic() {
		// Only int[] entries are kept. The filtered list replaces the stored value, so the pad and
		// the dictionary share one list again.
		pathList = new ArrayList<int[]>();
		Object value = attributeDictionary.get("StickyDraw.IntegerPathList");
		if (value instanceof List) {
			for (Object stroke : (List) value) {
				if (stroke instanceof int[])
					pathList.add((int[]) stroke);
			}
		}
		attributeDictionary.put("StickyDraw.IntegerPathList", pathList);
		invalidate();
	}

	/**
	 * The note has a new size. The writing always follows the note's size, whether the note moved
	 * with the page or was sized by the user (isRelationMoving).
	 */
	public void reScaling(int width, int height, boolean isRelationMoving) {
		// The size is at least 1, so the divisions in onTouchEvent never divide by zero.
		viewWidth = Math.max(1, width);
		viewHeight = Math.max(1, height);
		invalidate();
	}

	/**
	 * True when something is written on the pad, so that closing the note must be confirmed.
	 */
	public boolean getNeedAsk() {
		// Only finished strokes count. A stroke still being drawn does not.
		return !pathList.isEmpty();
	}

	public void release() {
		currentStroke = null;
		path.reset();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scaleX = viewWidth / FRAME_WIDTH;
		float scaleY = viewHeight / FRAME_HEIGHT;
		// The pen follows the smaller scale and is never thinner than 1 px. A note of 200 x 163
		// has scale 0.5 both ways.
		inkPaint.setStrokeWidth(Math.max(1f, CheckDeviceLayout.getPenSizeByDeviceDpi() * Math.min(scaleX, scaleY)));
		for (int[] stroke : pathList)
			drawStroke(canvas, stroke, stroke.length, scaleX, scaleY);
		if (currentStroke != null) {
			// The stroke in progress is copied on every draw so it shows while the finger moves.
			int[] stroke = new int[currentStroke.size()];
			for (int i = 0; i < stroke.length; i++)
				stroke[i] = currentStroke.get(i);
			drawStroke(canvas, stroke, stroke.length, scaleX, scaleY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are turned into frame units. On an 800-wide pad, x = 400 becomes 200.
		float frameX = event.getX() * FRAME_WIDTH / viewWidth;
		float frameY = event.getY() * FRAME_HEIGHT / viewHeight;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The top bar belongs to the note (dragging, buttons).
			if (frameY < TOP_BAR)
				return false;
			currentStroke = new ArrayList<Integer>();
			addPoint(frameX, frameY);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moves with more than one finger add nothing. Historical points come first, so fast
			// moves keep their shape and order.
			if (currentStroke != null && event.getPointerCount() == 1) {
				for (int i = 0; i < event.getHistorySize(); i++)
					addPoint(event.getHistoricalX(i) * FRAME_WIDTH / viewWidth, event.getHistoricalY(i) * FRAME_HEIGHT / viewHeight);
				addPoint(frameX, frameY);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			finishStroke();
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger hands the gesture to the note; the stroke so far is kept.
			finishStroke();
			return false;
		}
		// Other actions, such as a finger lifting while others stay down, are consumed without
		// effect.
		return true;
	}

	private void addPoint(float x, float y) {
		// Points are held on the pad, x 0 to 400 and y 42 to 326, so a stroke dragged off the pad
		// runs along its edge. The cast truncates.
		x = Math.max(0, Math.min(FRAME_WIDTH, x));
		y = Math.max(TOP_BAR, Math.min(FRAME_HEIGHT, y));
		currentStroke.add((int) x);
		currentStroke.add((int) y);
	}

	private void finishStroke() {
		if (currentStroke == null)
			return;
		int[] stroke = new int[currentStroke.size()];
		for (int i = 0; i < stroke.length; i++)
			stroke[i] = currentStroke.get(i);
		currentStroke = null;
		// ACTION_DOWN always adds one point, so a tap without movement is kept as a one-point
		// stroke and drawn as a dot.
		if (stroke.length >= 2) {
			pathList.add(stroke);
			attributeDictionary.put("StickyDraw.IntegerPathList", pathList);
			// IsEdited marks the note as changed.
			attributeDictionary.put("IsEdited", true);
			// With dual sync, the note's attributes go to the dual sync controller instead of the
			// page's own note sending.
			if (GlobalSetting.isDualSyncEnabled)
				Main.controller.dualSyncController.sendCurrentActionWithDictionary(GlobalSetting.SyncAction.stickyDraw, attributeDictionary);
			else if (imageSection != null)
				imageSection.sendSinglePageNote();
		}
		invalidate();
	}

	private void drawStroke(Canvas canvas, int[] stroke, int length, float scaleX, float scaleY) {
		if (length < 2)
			return;
		// A path made of a single moveTo draws nothing, so a one-point stroke is drawn as a point.
		if (length == 2) {
			canvas.drawPoint(stroke[0] * scaleX, stroke[1] * scaleY, inkPaint);
			return;
		}
		path.reset();
		path.moveTo(stroke[0] * scaleX, stroke[1] * scaleY);
		// The "i + 1 < length" test ignores a trailing odd value.
		for (int i = 2; i + 1 < length; i += 2)
			path.lineTo(stroke[i] * scaleX, stroke[i + 1] * scaleY);
		canvas.drawPath(path, inkPaint);
	}
}
