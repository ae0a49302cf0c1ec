package jalsanor.hamastars.ebook.InteractionObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.WhiteBoardObjectBase;

/**
 * @file ConnectorObject.java
 *
 * @brief A connection between two objects of an exercise page (ConnectorObjectFormatter): the
 * answer "From goes with To".
 *
 * Keys: From and To (Identifiers of the two ends, InteractiveTouchRectangleObjects), ForeColor
 * (line colour, decimal ARGB), PixelSize (line width for InitialTargetSize.Width),
 * ConnectOrderIndex (above 0: the place of this connection in the order the answers must be
 * given), Interactivedirec ("Unidirectional": only a connection drawn from From to To counts),
 * IsErrorLine ("1"/"true": the connection is a wrong answer). The view covers the page and draws
 * the line between the centers of its two ends once it is answered right (setCorrect), or at once
 * for a connection the user made (ImageSection.addConnectorObject, initialInteraction); during an
 * exam the line waits for the revision. A right answer given by dropping a picture on its place
 * (setCorrect(true, true)) draws no line.
 */
public class ConnectorObject extends WhiteBoardObjectBase implements InteractionObject, ScaleAbleObject {

	private final String DEV = "ConnectorObject";

	public String FormatterType = "Wellero.AddIns.Whiteboard.ConnectorObjectFormatter";
	public String From = "";
	public String To = "";
	public InteractiveTouchRectangleObject fromObject = null;
	public InteractiveTouchRectangleObject toObject = null;
	public boolean isErrorLine = false;
	public boolean unidirectional = false;
	public String identifier = "";
	public HashMap<String, Object> attributeDictionary;

	private boolean isCorrect = false;
	private boolean showLine = false;
	private int parentWidth = 0, parentHeight = 0;
	private double designWidth = 0;
	private float pixelSize = 3f;
	private Paint linePaint;

	public ConnectorObject(Context context) {
		super(context);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		// A view marked as not drawing never gets onDraw, so without this no line would appear.
		setWillNotDraw(false);
	}

	public void setAttributeDictionary(HashMap<String, Object> attributeDictionary) {
		this.attributeDictionary = attributeDictionary;
	}

	/**
	 * Reads the connection; the view takes the whole page.
	 */
	public void intital(int parentWidth, int parentHeight) {
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		identifier = getString("Identifier", "");
		From = getString("From", "");
		To = getString("To", "");
		unidirectional = getString("Interactivedirec", "").equalsIgnoreCase("Unidirectional");
		String errorLine = getString("IsErrorLine", "").trim();
		// Only "1" or "true" (any case) mark a wrong answer; any other value counts as a right
		// connection.
		isErrorLine = errorLine.equals("1") || errorLine.equalsIgnoreCase("true");
		// With no design width the page width is used, so the ratio in updateLineWidth is 1.
		designWidth = getDouble("InitialTargetSize.Width", parentWidth);
		pixelSize = (float) getDouble("PixelSize", 3);
		int color = Color.BLUE;
		try {
			if (attributeDictionary.get("ForeColor") != null)
				color = (int) Long.parseLong(attributeDictionary.get("ForeColor").toString().trim());
		} catch (NumberFormatException e) {
			Log.d(DEV, "ForeColor " + attributeDictionary.get("ForeColor"));
		}
		linePaint.setColor(color);
		updateLineWidth();
		// The view covers the page, so the centres of the ends can be drawn in its own
		// coordinates.
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Finds the two ends when they are not set yet (they are loaded after the connection) and
	 * shows the line of a connection that the user made.
	 */
	public void initialInteraction() {
		findEnds();
		showLine = true;
		invalidate();
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String getFormatterType() {
		return FormatterType;
	}

	public String getFrom() {
		return From;
	}

	public String getTo() {
		return To;
	}

	public int getOrderIndex() {
		// A value such as "2.0" gives 2. A missing or unparsable value gives 0, which puts the
		// connection in no order.
		return (int) getDouble("ConnectOrderIndex", 0);
	}

	/**
	 * Middle of the connection on the page.
	 */
	@Override
	public Point getCenter() {
		findEnds();
		// The centre is (0,0) while either end is not found.
		if (fromObject == null || toObject == null)
			return new Point(0, 0);
		Point from = fromObject.getCenter();
		Point to = toObject.getCenter();
		// Integer midpoint; for example, (100,40) and (301,80) give (200,60).
		return new Point((from.x + to.x) / 2, (from.y + to.y) / 2);
	}

	@Override
	public boolean getCorrect() {
		return isCorrect;
	}

	@Override
	public boolean getAnswered() {
		// Answered is the same as correct, so a connection set wrong counts as unanswered.
		return isCorrect;
	}

	public void setCorrect(boolean correct) {
		setCorrect(correct, false);
	}

	/**
	 * byPicture: the answer was given by putting a picture on its place, so no line is drawn.
	 */
	public void setCorrect(boolean correct, boolean byPicture) {
		isCorrect = correct;
		// The line shows only for a right answer that was not given by a picture. Setting the
		// connection wrong hides the line again.
		showLine = correct && !byPicture;
		findEnds();
		invalidate();
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		updateLineWidth();
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		findEnds();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// During an exam the right connections are not shown until the exam is revised.
		if (!showLine || isErrorLine || (GroupExamHandle.getIsExam() && !GroupExamHandle.isExamReviseMode()))
			return;
		findEnds();
		if (fromObject == null || toObject == null)
			return;
		Point from = fromObject.getCenter();
		Point to = toObject.getCenter();
		canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
	}

	/**
	 * The ends are the interaction objects of the same page named From and To.
	 */
	private void findEnds() {
		// The search stops once both ends are known. Until then it runs again on every call,
		// because the ends may be loaded after the connection.
		if ((fromObject != null && toObject != null) || !(getParent() instanceof ImageSection))
			return;
		ImageSection section = (ImageSection) getParent();
		if (section.interactionObjectList == null)
			return;
		for (InteractionObject object : section.interactionObjectList) {
			if (!(object instanceof InteractiveTouchRectangleObject))
				continue;
			// The first object with a matching Identifier is taken for each end, and it stays
			// fixed once set.
			if (fromObject == null && From.equals(object.getIdentifier()))
				fromObject = (InteractiveTouchRectangleObject) object;
			else if (toObject == null && To.equals(object.getIdentifier()))
				toObject = (InteractiveTouchRectangleObject) object;
		}
	}

	private void updateLineWidth() {
		// For example, PixelSize 3 with a design width of 1024 on a 2048 px page gives 6 px. The
		// width is never below 1 px.
		float ratio = designWidth > 0 ? (float) (parentWidth / designWidth) : 1f;
		linePaint.setStrokeWidth(Math.max(1f, pixelSize * ratio));
	}

	private String getString(String key, String defaultValue) {
		if (attributeDictionary == null || attributeDictionary.get(key) == null)
			return defaultValue;
		return attributeDictionary.get(key).toString();
	}

	private double getDouble(String key, double defaultValue) {
		try {
			return Double.parseDouble(getString(key, "" + defaultValue).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
