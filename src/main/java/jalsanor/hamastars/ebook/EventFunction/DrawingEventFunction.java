package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * Touch listener of the pen (touch state draw). ImageSection.enableDraw installs it on the page
 * section and prepares the ImageSectionDrawView that shows the stroke while the finger moves.
 *
 * A stroke is kept twice: the Path handed to the draw view, and the list of touch points that
 * becomes a BrushObject when the finger is lifted. The points are in the section's current
 * coordinates, which is what ImageSection.addBrushObject pairs with the section's layout size.
 */
public class DrawingEventFunction implements View.OnTouchListener {
	final String DEV = "DrawingEventFunction";
	Context context;
	private ImageSection imageSection = null;
	private Path path = null;
	private List<PointF> points = null;
	private float pathScale = 1f;
	private float lastX, lastY;

	public DrawingEventFunction(Context context) {
		this.context = context;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false ends this gesture for the listener, so imageSection is set
				// whenever a stroke is under way.
				imageSection = PageTapEventFunction.findImageSection(v);
				if (imageSection == null) {
					return false;
				}
				startStroke(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				// After a second finger or a cancel the rest of the gesture is ignored until the
				// next down.
				if (points == null) {
					return true;
				}
				// The batched samples between two move events keep fast strokes smooth.
				for (int i = 0; i < event.getHistorySize(); i++) {
					addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				addPoint(event.getX(), event.getY());
				imageSection.setPath(path);
				return true;
			case MotionEvent.ACTION_UP:
				if (points == null) {
					return true;
				}
				// The lifting point may be dropped as closer than a pixel; finishStroke still ends
				// the path at the last kept sample.
				addPoint(event.getX(), event.getY());
				finishStroke();
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				// A second finger (or a cancelled gesture) drops the stroke the first finger
				// started, so a pinch never leaves a line behind.
				cancelStroke();
				return true;
			default:
				return true;
		}
	}

	private void startStroke(float x, float y) {
		// With the new brush the draw view keeps the path unscaled and scales it by the book's
		// zoom ratio when drawing, so the path is divided by that ratio here.
		pathScale = Config.brushNewVer ? (float) Main.controller.motherBoardContainer.getScaleRatio() : 1f;
		path = new Path();
		path.moveTo(x / pathScale, y / pathScale);
		points = new ArrayList<PointF>();
		// The points stay in section coordinates while only the path is divided; with a ratio of 2
		// a touch at (100, 50) puts (50, 25) on the path and (100, 50) in the list.
		points.add(new PointF(x, y));
		lastX = x;
		lastY = y;
		imageSection.setNewPath(path);
	}

	private void addPoint(float x, float y) {
		// Samples closer than a pixel add nothing visible and only enlarge the saved stroke.
		if (Math.abs(x - lastX) < 1f && Math.abs(y - lastY) < 1f) {
			return;
		}
		// Each segment is a curve through the midpoint of the last two samples, which rounds the
		// corners of the polyline the samples form.
		path.quadTo(lastX / pathScale, lastY / pathScale, (x + lastX) / 2f / pathScale, (y + lastY) / 2f / pathScale);
		points.add(new PointF(x, y));
		lastX = x;
		lastY = y;
	}

	private void finishStroke() {
		// The curves end at midpoints, so this segment carries the path to the last sample itself.
		path.lineTo(lastX / pathScale, lastY / pathScale);
		// A tap leaves a single point; it is doubled so the brush object gets a segment and shows
		// a dot.
		if (points.size() == 1) {
			points.add(new PointF(points.get(0).x, points.get(0).y));
		}
		// The listener keeps no reference to the handed-over list or path; the next down starts
		// fresh ones.
		List<PointF> strokePoints = points;
		ImageSection section = imageSection;
		points = null;
		path = null;
		Log.d(DEV, "finishStroke points=" + strokePoints.size());
		addStroke(section, strokePoints);
		section.clearLinePath();
	}

	/** Turns the finished stroke into the page's note: a BrushObject for the pen. */
	protected void addStroke(ImageSection section, List<PointF> strokePoints) {
		section.addBrushObject(strokePoints);
	}

	private void cancelStroke() {
		// A cancel with no stroke under way leaves the draw view alone.
		if (points != null && imageSection != null) {
			imageSection.clearLinePath();
		}
		points = null;
		path = null;
	}
}
