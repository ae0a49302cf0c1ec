package jalsanor.hamastars.ebook.EventFunction;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of a drag-and-drop page (Wellero.Project.MouseDragDropProcedureSliceFormatter).
 * MotherBoard.enableInteraction puts it on the page's MotherBoard with the board's size and page
 * number.
 *
 * A drag starts on one of the page's touch rectangles and ends where the finger is lifted:
 * - a rectangle with a picture is a picture to place: it follows the finger, and goes onto the
 *   rectangle it is dropped on when a connector of the page joins the two (ConnectorObject
 *   From/To); the picture, the target and the connector are then marked correct and the picture
 *   keeps its new place (InteractiveTouchRectangleObject.putToTargetPosition). Dropped anywhere
 *   else it goes back where it started (restorePosition);
 * - any other rectangle is the start of a line: while it moves, MotherBoard.setLinePath draws the
 *   guide cross and the line from the rectangle's centre to the finger (as the page's
 *   CanDrawTenLine and CanDrawCrossLine allow). Ending on another rectangle, MotherBoard.drawLine
 *   adds the line to the page's drawLineRelativeHashMap, or removes it when the same two
 *   rectangles are joined again, and every connector of the page is marked correct exactly when
 *   its line is drawn.
 * A synchronised classroom is told of each line ("VERIFY:from;to"), which
 * MouseDragDropProcedureSlice.syncWhiteBoradObject repeats on the other devices.
 */
public class GestureEventFunction implements View.OnTouchListener {
	final String DEV = "GestureEventFunction";
	private int motherBoardWidth = 0;
	private int motherBoardHeight = 0;
	private int page = 0;
	private InteractiveTouchRectangleObject dragStartObject = null;
	private float downX, downY;
	private float startTranslationX, startTranslationY;

	public GestureEventFunction() {
	}

	/**
	 * The guide lines and the drop point are kept inside this size.
	 */
	public void setMotherBoardBound(int width, int height) {
		motherBoardWidth = width;
		motherBoardHeight = height;
	}

	public void setPage(int page) {
		this.page = page;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The slice is looked up by page on every event, so the listener holds no reference to it;
		// a page without a board takes no touches.
		GeneralProcedureSlice slice = Main.controller.getIndexProcedureSlice(page);
		if (slice == null || slice.motherboard == null) {
			return false;
		}
		// Until setMotherBoardBound is called both bounds are 0, and every point is clamped to (0,
		// 0).
		float x = Math.max(0, Math.min(event.getX(), motherBoardWidth));
		float y = Math.max(0, Math.min(event.getY(), motherBoardHeight));
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragStartObject = getTouchRectangleObject(slice, x, y, null);
				if (dragStartObject == null) {
					// A touch beside every rectangle is left to the views below.
					return false;
				}
				downX = x;
				downY = y;
				// The translation at the down is the base for the drag; with a translation of 20,
				// a down at x 100 and the finger at 150, the picture sits at 70.
				startTranslationX = dragStartObject.getTranslationX();
				startTranslationY = dragStartObject.getTranslationY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragStartObject == null) {
					return false;
				}
				if (hasPicture(dragStartObject)) {
					dragStartObject.setTranslationX(startTranslationX + x - downX);
					dragStartObject.setTranslationY(startTranslationY + y - downY);
				} else {
					Point center = dragStartObject.getCenter();
					slice.motherboard.setLinePath(center.x, center.y, x, y);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragStartObject == null) {
					return false;
				}
				// The guide lines are cleared for either kind of drag before the drop is judged.
				slice.motherboard.clearLinePath();
				InteractiveTouchRectangleObject dropObject = getTouchRectangleObject(slice, x, y, dragStartObject);
				if (hasPicture(dragStartObject)) {
					placePicture(slice, dragStartObject, dropObject);
				} else if (dropObject != null) {
					drawConnection(slice, dragStartObject, dropObject);
					// The message goes whether drawLine added or removed the line, so other
					// devices repeat either.
					sendSyncMessage("VERIFY:" + dragStartObject.getIdentifier() + ";" + dropObject.getIdentifier());
				}
				dragStartObject = null;
				return true;
			case MotionEvent.ACTION_CANCEL:
				slice.motherboard.clearLinePath();
				if (dragStartObject != null && hasPicture(dragStartObject)) {
					dragStartObject.restorePosition();
				}
				dragStartObject = null;
				return true;
			default:
				// Other actions, such as a second finger, are consumed only while a drag is under
				// way.
				return dragStartObject != null;
		}
	}

	/**
	 * The first touch rectangle of the page, in list order, that holds the point; exclude is
	 * skipped, so a drag never ends on its own start.
	 */
	private InteractiveTouchRectangleObject getTouchRectangleObject(GeneralProcedureSlice slice, float x, float y,
			InteractiveTouchRectangleObject exclude) {
		// With no list no rectangle is found, so the down returns false.
		if (slice.interactionObjectList == null) {
			return null;
		}
		for (InteractionObject interactionObject : slice.interactionObjectList) {
			if (interactionObject instanceof InteractiveTouchRectangleObject && interactionObject != exclude
					&& ((InteractiveTouchRectangleObject) interactionObject).isInSide(x, y)) {
				return (InteractiveTouchRectangleObject) interactionObject;
			}
		}
		return null;
	}

	private void placePicture(GeneralProcedureSlice slice, InteractiveTouchRectangleObject picture,
			InteractiveTouchRectangleObject target) {
		// Without a target or a joining connector the picture goes back.
		ConnectorObject connector = target != null ? findConnector(slice, picture, target) : null;
		if (connector == null) {
			picture.restorePosition();
			return;
		}
		picture.setCorrect(true);
		target.setCorrect(true);
		// A picture on its place is the answer; the connector draws no line for it.
		connector.setCorrect(true, true);
		picture.putToTargetPosition(target, true);
		Log.d(DEV, "picture " + picture.getIdentifier() + " placed on " + target.getIdentifier());
	}

	private void drawConnection(GeneralProcedureSlice slice, InteractiveTouchRectangleObject origin,
			InteractiveTouchRectangleObject destination) {
		boolean isDrawn = slice.motherboard.drawLine(slice.drawLineRelativeHashMap, origin, destination);
		Log.d(DEV, "line " + origin.getIdentifier() + "_" + destination.getIdentifier() + (isDrawn ? " drawn" : " removed"));
		// The list is not null here, as the drop rectangle was found in it.
		for (InteractionObject interactionObject : slice.interactionObjectList) {
			// Error lines keep their state; only answer connectors are updated.
			if (interactionObject instanceof ConnectorObject && !((ConnectorObject) interactionObject).isErrorLine) {
				ConnectorObject connector = (ConnectorObject) interactionObject;
				// Every connector is judged again, so removing a line also unmarks its connector.
				connector.setCorrect(isLineDrawn(slice, connector.getFrom(), connector.getTo()));
			}
		}
	}

	/**
	 * The lines are kept as "from_to" values in the page's table, in the direction they were drawn.
	 */
	private boolean isLineDrawn(GeneralProcedureSlice slice, String from, String to) {
		// Values are scanned in both orders, as a line from B to A is kept as "B_A" and still
		// answers a connector from A to B.
		return slice.drawLineRelativeHashMap.containsValue(from + "_" + to)
				|| slice.drawLineRelativeHashMap.containsValue(to + "_" + from);
	}

	/**
	 * The answer connector joining the two rectangles, in either direction; an error line is no
	 * answer.
	 */
	private ConnectorObject findConnector(GeneralProcedureSlice slice, InteractiveTouchRectangleObject one,
			InteractiveTouchRectangleObject other) {
		for (InteractionObject interactionObject : slice.interactionObjectList) {
			if (interactionObject instanceof ConnectorObject) {
				ConnectorObject connector = (ConnectorObject) interactionObject;
				// Either order joins; the first matching connector that is no error line is taken.
				boolean joins = (connector.getFrom().equals(one.getIdentifier()) && connector.getTo().equals(other.getIdentifier()))
						|| (connector.getFrom().equals(other.getIdentifier()) && connector.getTo().equals(one.getIdentifier()));
				if (joins && !connector.isErrorLine) {
					return connector;
				}
			}
		}
		return null;
	}

	/**
	 * A touch rectangle with a picture (an XFileName) is dragged itself instead of drawing a line.
	 */
	private boolean hasPicture(InteractiveTouchRectangleObject object) {
		// An XFileName that is absent or empty makes the rectangle the start of a line.
		return object.attributeDictionary != null && object.attributeDictionary.get("XFileName") != null
				&& !object.attributeDictionary.get("XFileName").toString().equals("");
	}

	private void sendSyncMessage(String message) {
		// Only a device that sends, or one set observable, tells the others.
		if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
				|| GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
			Main.controller.sendBookSyncMessage(message);
		}
	}
}
