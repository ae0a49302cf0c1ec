package jalsanor.hamastars.ebook.GoEzB.View;

import android.content.Context;

import java.util.List;
import java.util.UUID;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 對話框選擇：the dialog frames (speech bubbles) of the editor, the pictures of the assets'
 * drawable/dialogFrame folder. The chosen frame is copied into the book's resources and put in the
 * middle of the page that is shown (ImageSection.addDialogFrameObject, which takes the picture from
 * Controller.externalPicturePath); its text is typed into it.
 */
public class DialogFrameSelectionView extends GoEzBSelectionView {

	public static final String DIALOG_FRAME_FOLDER = "dialogFrame";

	public DialogFrameSelectionView(Context context) {
		super(context, Utility.getString("dialog", "對話框"));
	}

	@Override
	protected List<Item> loadItems() {
		return assetPictureItems(DIALOG_FRAME_FOLDER);
	}

	@Override
	protected void onItemSelected(Object value) {
		ImageSection section = Main.controller.imageSection;
		if (section == null)
			section = Utility.getImageSectionFromPage(Main.controller.CurrentSlice);
		if (section == null)
			return;
		// A random name gives each placed frame a file of its own, even when the same frame is
		// chosen twice.
		String path = copyToResource(value.toString(), "dialogFrame_" + UUID.randomUUID().toString());
		if (path == null) {
			new ToastMsg(context, Utility.getString("dialogFrameFailed", "無法加入對話框"));
			return;
		}
		// addDialogFrameObject takes its picture from externalPicturePath, so the path must be set
		// first.
		Main.controller.externalPicturePath = path;
		section.addDialogFrameObject();
	}
}
