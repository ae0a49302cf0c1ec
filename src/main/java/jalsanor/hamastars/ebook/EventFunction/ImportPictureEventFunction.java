package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the picture import (touch state importPic, from the import picture and file
 * link buttons). A tap on the page opens the picture source dialog for that point; the dialog ends
 * the touch state, keeps the point in the Controller and starts the picker (request 200), whose
 * result is placed centred on the point.
 */
public class ImportPictureEventFunction extends PageTapEventFunction {
	final String DEV = "ImportPictureEventFunction";
	Context context;

	public ImportPictureEventFunction(Context context) {
		this.context = context;
	}

	@Override
	protected void onTap(ImageSection section, int x, int y) {
		// The result arrives after the picker or view closes. The Controller adds it to this
		// slice rather than the current one, as the tapped page may be the other page of a sheet.
		GlobalSetting.currentProcedureSlice = Main.controller.getIndexProcedureSlice(section.page);
		// The touch state passed decides what the picked picture becomes; the same dialog serves
		// the scratch picture.
		section.showImportPictureDialog(x, y, GlobalSetting.CurrentTouchState.importPic);
		// Either button may have started the import; only the ones on the toolbar exist.
		if (Main.controller.buttonController.importPictureButton != null) {
			Main.controller.buttonController.importPictureButton.changeToUnPressedImage();
		}
		if (Main.controller.buttonController.insertFileButton != null) {
			Main.controller.buttonController.insertFileButton.changeToUnPressedImage();
		}
	}
}
