package jalsanor.hamastars.ebook.MotherBoard.ExamProcedureSlice;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * @file ExamProcedureSlice.java
 *
 * @brief An exam page (Wellero.Project.ExamProcedureSliceFormatter): the pupil connects touch
 * rectangles by dragging from one to another, and drags pictures onto their places.
 *
 * While interaction is enabled the page's MotherBoard reports the drags here; InteractiveConnector
 * checks each finished drag against the page's ConnectorObjects and calls back correct or error.
 * Connectors with an OrderIndex above 0 must be answered in that order.
 */
public class ExamProcedureSlice extends GeneralProcedureSlice {

	/**
	 * Tag for this page's log lines.
	 */
	String DEV = "ExamProcedureSlice";

	/** How many ordered connectors have been answered correctly on this visit. */
	public int orderCorrectCount = 0;

	private InteractiveConnector interactiveConnector;
	private InteractiveTouchRectangleObject dragStartObject = null;

	public ExamProcedureSlice(Context context) {
		super(context);
		interactiveConnector = new InteractiveConnector(this, context);
	}

	/**
	 * The connector to answer at that position of the order (0 = first); past the last one, the
	 * last ordered connector. Null when the page has no ordered connector.
	 */
	public Object getObjectAtOrder(int order) {
		// Built again on every call from interactionObjectList, so it always follows the loaded
		// page. An unloaded page has a null list, which gives null here.
		List<ConnectorObject> orderedList = new ArrayList<ConnectorObject>();
		if (interactionObjectList != null) {
			for (InteractionObject interactionObject : interactionObjectList) {
				if (interactionObject instanceof ConnectorObject && ((ConnectorObject) interactionObject).getOrderIndex() > 0)
					orderedList.add((ConnectorObject) interactionObject);
			}
		}
		if (orderedList.isEmpty())
			return null;
		Collections.sort(orderedList, new Comparator<ConnectorObject>() {
			@Override
			public int compare(ConnectorObject a, ConnectorObject b) {
				// Both indexes are above 0, so this subtraction cannot overflow. Collections.sort
				// is stable, so connectors with equal indexes keep their page order.
				return a.getOrderIndex() - b.getOrderIndex();
			}
		});
		// The order is clamped into range. For example, with 3 ordered connectors, order 5 gives
		// the third one (index 2) and order -1 gives the first.
		return orderedList.get(Math.min(Math.max(order, 0), orderedList.size() - 1));
	}

	/**
	 * An answer was right. kind 2 is a connector: an ordered one moves the order on.
	 */
	public void correct(String identifier, int kind) {
		Log.d(DEV, "correct " + identifier + " kind=" + kind);
		// Only kind 2 can move the order on; other kinds are just logged.
		if (kind == 2) {
			InteractionObject interactionObject = getInteractionObject(identifier);
			if (interactionObject instanceof ConnectorObject && ((ConnectorObject) interactionObject).getOrderIndex() > 0)
				orderCorrectCount++;
		}
		// The board exists only while the page is loaded.
		if (isLoaded) {
			motherboard.clearLinePath();
			motherboard.invalidate();
		}
	}

	/**
	 * An answer was wrong: the line that was dragged goes away and the start is free again.
	 */
	public void error(String identifier) {
		Log.d(DEV, "error " + identifier);
		if (isLoaded)
			motherboard.clearLinePath();
	}

	/**
	 * Tells the other devices of a synchronised classroom what was answered on this page.
	 */
	public void sendBookSyncMessage(String message) {
		// Sends only when this device is the sync sender or is set as observable; otherwise the
		// answer stays local.
		if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
				|| GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
			Main.controller.sendBookSyncMessage(message);
		}
	}

	@Override
	public void resetInteraction() {
		super.resetInteraction();
		orderCorrectCount = 0;
		dragStartObject = null;
		// A new InteractiveConnector leaves behind whatever the old one held of a drag that was
		// under way.
		interactiveConnector = new InteractiveConnector(this, context);
	}

	/**
	 * Besides what MotherBoard enables, the page takes the drags between its touch rectangles.
	 */
	@Override
	public void enableInteraction() {
		super.enableInteraction();
		// This replaces any touch listener already set on the board. disableInteraction sets it
		// back to null.
		if (isLoaded)
			motherboard.setOnTouchListener(connectorTouchListener);
	}

	@Override
	public void disableInteraction() {
		super.disableInteraction();
		if (isLoaded) {
			motherboard.setOnTouchListener(null);
			motherboard.clearLinePath();
		}
		dragStartObject = null;
	}

	/**
	 * A drag starts on a connector rectangle, shows the guide line while it moves and is checked
	 * where it ends. A drag of a picture is checked by where the picture is put.
	 */
	private View.OnTouchListener connectorTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				InteractionObject start = interactiveConnector.getTouchRectangleObject(x, y, "From");
				if (!(start instanceof InteractiveTouchRectangleObject)) {
					dragStartObject = null;
					// Returning false leaves the touch to the board's own handling. MOVE and UP
					// then find no drag start and are not taken either.
					return false;
				}
				dragStartObject = (InteractiveTouchRectangleObject) start;
				interactiveConnector.starDrag(dragStartObject);
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				if (dragStartObject == null)
					return false;
				Point center = dragStartObject.getCenter();
				// The guide line runs from the centre of the start rectangle to the finger.
				motherboard.setLinePath(center.x, center.y, x, y);
				return true;
			}
			case MotionEvent.ACTION_UP: {
				if (dragStartObject == null)
					return false;
				InteractionObject end = interactiveConnector.getTouchRectangleObject(x, y, "To");
				if (end instanceof InteractiveTouchRectangleObject) {
					interactiveConnector.endDrag((InteractiveTouchRectangleObject) end);
					// A picture drag is checked by where the picture lands. Any other drag is
					// checked as a connection between the two rectangles.
					if (hasPicture(dragStartObject))
						interactiveConnector.verifyOperationByPicInterObj();
					else
						interactiveConnector.verifyOperation();
				} else if (hasPicture(dragStartObject)) {
					// A picture dropped outside every target rectangle goes back to where it
					// started.
					dragStartObject.restorePosition();
				}
				// The guide line is cleared after every finished drag, whether it was checked or
				// not.
				motherboard.clearLinePath();
				dragStartObject = null;
				return true;
			}
			// A cancelled gesture is not checked, and a dragged picture is not moved back here.
			case MotionEvent.ACTION_CANCEL:
				motherboard.clearLinePath();
				dragStartObject = null;
				return true;
			}
			return false;
		}
	};
}
