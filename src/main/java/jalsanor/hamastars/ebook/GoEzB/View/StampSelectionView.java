package jalsanor.hamastars.ebook.GoEzB.View;

import android.content.Context;

import java.util.List;
import java.util.UUID;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 貼圖選擇：the stamps of the editor (the pictures of the assets' drawable/stamp folder). The
 * stamp tool (StampEventFunction) shows it after a tap on the page; the chosen stamp is copied into
 * the book's resources and placed, centred on the tapped point (Controller.addStampPicture).
 */
public class StampSelectionView extends GoEzBSelectionView {

	public static final String STAMP_FOLDER = "stamp";

	public StampSelectionView(Context context) {
		super(context, Utility.getString("stamp", "蓋章"));
	}

	@Override
	protected List<Item> loadItems() {
		return assetPictureItems(STAMP_FOLDER);
	}

	@Override
	protected void onItemSelected(Object value) {
		// A fresh random name per stamp keeps repeated stamps of the same picture from sharing or
		// overwriting one copy in the resources.
		String path = copyToResource(value.toString(), "stamp_" + UUID.randomUUID().toString());
		// A null path means the copy failed, so a message is shown and nothing is placed.
		if (path == null) {
			new ToastMsg(context, Utility.getString("stampFailed", "無法加入貼圖"));
			return;
		}
		Main.controller.addStampPicture(path);
	}
}
