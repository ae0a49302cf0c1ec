package jalsanor.hamastars.ebook.MotherBoard;

import android.content.Context;
import android.util.Log;

import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;

/**
 * @file MouseDragDropProcedureSlice.java
 *
 * @brief A page answered by dragging: lines between touch rectangles, or pictures dragged onto
 * them (Wellero.Project.MouseDragDropProcedureSliceFormatter). MotherBoard.enableInteraction
 * gives it the gesture handler that draws into drawLineRelativeHashMap and
 * draggedObjectInformation.
 */
public class MouseDragDropProcedureSlice extends GeneralProcedureSlice {

	String DEV = "MouseDragDropProcedureSlice";

	public MouseDragDropProcedureSlice(Context context) {
		super(context);
	}

	/**
	 * True when one of the page's touch rectangles carries a picture, i.e. pictures are dragged
	 * on this page.
	 */
	public boolean hasInteractiveTouchRectangleObjectWithPicture() {
		// With no object list there is nothing on the page that can carry a picture.
		if (interactionObjectList == null)
			return false;
		for (InteractionObject interactionObject : interactionObjectList) {
			if (interactionObject instanceof InteractiveTouchRectangleObject
					&& hasPicture((InteractiveTouchRectangleObject) interactionObject))
				return true;
		}
		return false;
	}

	/**
	 * A line drawn on the other device ("VERIFY:from;to", as the pages send it) is drawn here
	 * too; any other command goes to the page's objects.
	 */
	@Override
	public void syncWhiteBoradObject(String identifier, String command) {
		if (command != null && command.startsWith("VERIFY:")) {
			String[] ends = command.substring("VERIFY:".length()).split(";");
			// The page must be loaded because the ends are looked up among its objects, and there
			// must be exactly two ends. A command that arrives before loading, or one like
			// "VERIFY:a;b;c", draws nothing.
			if (ends.length == 2 && isLoaded) {
				InteractionObject from = getInteractionObject(ends[0]);
				InteractionObject to = getInteractionObject(ends[1]);
				if (from instanceof InteractiveTouchRectangleObject && to instanceof InteractiveTouchRectangleObject) {
					motherboard.drawLine(drawLineRelativeHashMap, (InteractiveTouchRectangleObject) from,
							(InteractiveTouchRectangleObject) to);
				} else {
					Log.d(DEV, "sync line with unknown ends " + command);
				}
			}
			// A VERIFY command ends here in every case and never reaches the page's objects.
			return;
		}
		super.syncWhiteBoradObject(identifier, command);
	}
}
