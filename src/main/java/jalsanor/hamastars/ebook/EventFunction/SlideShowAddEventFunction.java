package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the slide show (touch state slideShow). A tap on the page keeps the point in
 * the Controller and opens the multiple picker (request 204); ImageSection ends the touch state and
 * releases the button. The chosen pictures become a SlideshowObject at the point.
 */
public class SlideShowAddEventFunction extends PageTapEventFunction {
	final String DEV = "SlideShowAddEventFunction";
	Context context;

	public SlideShowAddEventFunction(Context context) {
		this.context = context;
	}

	/**
	 * Called only for a tap within the touch slop. x and y are in the touched view's coordinates
	 * and become the slide show's place once request 204 returns.
	 */
	@Override
	protected void onTap(ImageSection section, int x, int y) {
		// The result arrives after the picker or view closes. The Controller adds it to this
		// slice rather than the current one, as the tapped page may be the other page of a sheet.
		GlobalSetting.currentProcedureSlice = Main.controller.getIndexProcedureSlice(section.page);
		section.selecteSlideShowPictureToAddWhiteBoard(x, y);
	}
}
