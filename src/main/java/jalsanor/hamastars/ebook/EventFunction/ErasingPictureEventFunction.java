package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the scratch picture (touch state erasingPicture). A tap on the page opens the
 * picture source dialog for that point; the dialog ends the touch state, keeps the point in the
 * Controller and starts the picker with request 206, whose result becomes an ErasingPictureObject
 * centred on the point.
 */
public class ErasingPictureEventFunction extends PageTapEventFunction {
	final String DEV = "ErasingPictureEventFunction";
	Context context;

	public ErasingPictureEventFunction(Context context) {
		this.context = context;
	}

	@Override
	protected void onTap(ImageSection section, int x, int y) {
		// The result arrives after the picker or view closes. The Controller adds it to this
		// slice rather than the current one, as the tapped page may be the other page of a sheet.
		GlobalSetting.currentProcedureSlice = Main.controller.getIndexProcedureSlice(section.page);
		// The touch state passed decides what the picked picture becomes; the same dialog serves
		// the picture import.
		section.showImportPictureDialog(x, y, GlobalSetting.CurrentTouchState.erasingPicture);
		// Only the button is released here; the dialog ends the touch state.
		Main.controller.buttonController.erasingPictureButton.changeToUnPressedImage();
	}
}
