package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.graphics.PointF;

import java.util.List;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * Touch listener of the annotation line (touch state drawAnnotation). ImageSection.enableDraw
 * installs it on the page section and prepares the ImageSectionDrawView, which draws this line in
 * black at the device pen size.
 *
 * The line works like the pen: the Path follows the finger on the draw view, and the touch points
 * become an AnnotationObjectV2 (a line with a note) when the finger is lifted. The points are in
 * the section's current coordinates, which is what ImageSection.addAnnotationObject pairs with the
 * section's layout size.
 */
public class DrawingAnnotationEventFunction extends DrawingEventFunction {

	public DrawingAnnotationEventFunction(Context context) {
		super(context);
	}

	/**
	 * Only the hook changes: the same stroke becomes an annotation instead of a BrushObject. The
	 * list is handed over whole, as the listener drops its own reference before this call.
	 */
	@Override
	protected void addStroke(ImageSection section, List<PointF> strokePoints) {
		section.addAnnotationObject(strokePoints);
	}
}
