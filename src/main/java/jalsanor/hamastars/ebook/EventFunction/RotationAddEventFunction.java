package jalsanor.hamastars.ebook.EventFunction;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the 360-degree picture (touch state rotation). A tap on the page keeps the point
 * in the Controller and opens the multiple picker (request 201); ImageSection ends the touch state
 * and releases the button. The chosen pictures become a RotationImageObject at the point.
 */
public class RotationAddEventFunction extends PageTapEventFunction {
	/**
	 * The tapped point travels with request 201; the RotationImageObject is placed there when the
	 * picker returns.
	 */
	final String DEV = "RotationAddEventFunction";

	public RotationAddEventFunction() {
	}

	@Override
	protected void onTap(ImageSection section, int x, int y) {
		// The result arrives after the picker or view closes. The Controller adds it to this
		// slice rather than the current one, as the tapped page may be the other page of a sheet.
		GlobalSetting.currentProcedureSlice = Main.controller.getIndexProcedureSlice(section.page);
		section.selecteRotationPictureToAddWhiteBoard(x, y);
	}
}
