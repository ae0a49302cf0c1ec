package jalsanor.hamastars.ebook.EventFunction;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the picture scroll (touch state picturescroll). A tap on the page keeps the
 * point in the Controller and opens the multiple picker (request 202); ImageSection ends the touch
 * state and releases the button. The chosen pictures become a picture scroll object at the point.
 */
public class PictureScrollAddEventFunction extends PageTapEventFunction {
	final String DEV = "PictureScrollAddEventFunction";

	public PictureScrollAddEventFunction() {
	}

	/**
	 * Called only for a tap within the touch slop. x and y are in the touched view's coordinates
	 * and become the picture scroll's place once request 202 returns.
	 */
	@Override
	protected void onTap(ImageSection section, int x, int y) {
		// The result arrives after the picker or view closes. The Controller adds it to this
		// slice rather than the current one, as the tapped page may be the other page of a sheet.
		GlobalSetting.currentProcedureSlice = Main.controller.getIndexProcedureSlice(section.page);
		section.selectePictureScrollToAddWhiteBoard(x, y);
	}
}
