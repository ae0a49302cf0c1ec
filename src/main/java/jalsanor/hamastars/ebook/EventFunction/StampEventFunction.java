package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.view.View;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the stamp tool (touch state stamp, set by GoEzBController.stampButtonClick). A
 * tap on the page keeps the point in the Controller and shows the stamp selection view; the stamp
 * chosen there goes through Controller.addStampPicture, which centres it on the point. The state
 * stays on, so stamp after stamp can be placed until the button is pressed once more.
 */
public class StampEventFunction extends PageTapEventFunction {
	final String DEV = "StampEventFunction";
	Context context;

	public StampEventFunction(Context context) {
		this.context = context;
	}

	@Override
	protected void onTap(ImageSection section, int x, int y) {
		// Kept in the Controller because the stamp is placed only once one is picked in the
		// selection view. Another tap before that moves the point.
		Main.controller.externalPictureX = x;
		Main.controller.externalPictureY = y;
		// The result arrives after the picker or view closes. The Controller adds it to this
		// slice rather than the current one, as the tapped page may be the other page of a sheet.
		GlobalSetting.currentProcedureSlice = Main.controller.getIndexProcedureSlice(section.page);
		// Only shown here; the touch state stays on, so the next tap opens the selection again.
		Main.controller.goezbController.stampSelectionView.setVisibility(View.VISIBLE);
		Main.controller.goezbController.stampSelectionView.bringToFront();
	}
}
