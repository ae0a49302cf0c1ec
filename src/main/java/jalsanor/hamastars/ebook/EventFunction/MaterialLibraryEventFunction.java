package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the material library (touch state materialLibrary). A tap on the page keeps the
 * point in the Controller and opens the cloud material view for this section; a material chosen
 * there is placed centred on the point. The state stays on, so every tap opens the library again
 * until the button is pressed once more.
 */
public class MaterialLibraryEventFunction extends PageTapEventFunction {
	final String DEV = "MaterialLibraryEventFunction";
	Context context;

	public MaterialLibraryEventFunction(Context context) {
		this.context = context;
	}

	/**
	 * Called by PageTapEventFunction only for a tap within the touch slop. x and y are the touched
	 * view's own coordinates, and section is its nearest ImageSection.
	 */
	@Override
	protected void onTap(ImageSection section, int x, int y) {
		// The result arrives after the picker or view closes. The Controller adds it to this
		// slice rather than the current one, as the tapped page may be the other page of a sheet.
		GlobalSetting.currentProcedureSlice = Main.controller.getIndexProcedureSlice(section.page);
		section.addImportByCloudMaterial(x, y);
	}
}
