package jalsanor.hamastars.ebook.GoEzB.View;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyle;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyleObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 版面管理：the board styles of the editor (InteractiveBoardStyle) to choose from.
 * <ul>
 * <li>From the toolbar's "增加頁面" (plusPages): the page layouts; the chosen one becomes a new
 * page after the page shown, filled by a board of that style, and the new page is shown.</li>
 * <li>From "多圖匯入" (multiPicture, setMultiPicture(true)): the styles made to fill a page with
 * pictures (FullType "1"); a board of the chosen style covers the page shown.</li>
 * </ul>
 * The style's picture is copied into the book's resources once
 * (InteractiveBoardStyle&lt;StyleID&gt;.dat) and shared by all boards of the style.
 */
public class BoardStyleManagementView extends GoEzBSelectionView {

	private boolean isMultiPicture = false;

	public BoardStyleManagementView(Context context) {
		super(context, Utility.getString("plusPages", "增加頁面"));
	}

	/**
	 * true: multi-picture styles on the page shown; false: page layouts for a new page.
	 */
	public void setMultiPicture(boolean isMultiPicture) {
		this.isMultiPicture = isMultiPicture;
		dialogView.setTitle(isMultiPicture ? Utility.getString("multiPicture", "多圖匯入") : Utility.getString("plusPages", "增加頁面"));
	}

	@Override
	protected List<Item> loadItems() {
		List<Item> items = new ArrayList<Item>();
		HashMap<Integer, InteractiveBoardStyle.StyleInfo> styles = InteractiveBoardStyle.getSelf().styleInfo;
		List<Integer> styleIDs = new ArrayList<Integer>(styles.keySet());
		// Sorted by StyleID, so the order is the same every time the panel opens.
		Collections.sort(styleIDs);
		for (Integer styleID : styleIDs) {
			InteractiveBoardStyle.StyleInfo style = styles.get(styleID);
			// Styles with FullType "1" are offered only for multi-picture, and all others only as
			// page layouts.
			if ("1".equals(style.fullType) == isMultiPicture)
				items.add(new Item(InteractiveBoardStyle.STYLE_FOLDER + "/" + style.fileName, styleID));
		}
		return items;
	}

	@Override
	protected void onItemSelected(Object value) {
		int styleID = ((Integer) value).intValue();
		InteractiveBoardStyle.StyleInfo style = InteractiveBoardStyle.getSelf().styleInfo.get(styleID);
		ImageSection section = Main.controller.imageSection;
		// Without an active section, the section of the page shown is used.
		if (section == null)
			section = Utility.getImageSectionFromPage(Main.controller.CurrentSlice);
		if (style == null || section == null)
			return;

		String name = "InteractiveBoardStyle" + styleID;
		File styleFile = new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator + name + ".dat");
		// An existing copy is reused, so every board of a style shares one file.
		String path = styleFile.exists() ? styleFile.getAbsolutePath() : copyToResource(InteractiveBoardStyle.STYLE_FOLDER + "/" + style.fileName, name);
		if (path == null) {
			new ToastMsg(context, Utility.getString("boardStyleFailed", "無法加入版面"));
			return;
		}

		if (!isMultiPicture) {
			// A new page after the one shown; its board is built with the page.
			Main.controller.plusPage(true, false);
			int page = Main.controller.CurrentSlice + 1;
			section.addInteractiveBoardStyleObject(true, styleID, page, path);
			Main.controller.jumpPage(page);
			return;
		}

		// On the page shown, the board is made, placed on its layer and sized to the section now.
		// It is kept in the unsaved list until the book is saved.
		HashMap<String, Object> attribute = section.addInteractiveBoardStyleObject(true, styleID, section.page, path);
		InteractiveBoardStyleObject board = new InteractiveBoardStyleObject(context, attribute, section);
		section.addViewByLayer(board, attribute);
		board.initial(section.layoutParams.width, section.layoutParams.height);
		section.whiteBoardObjectList.add(board);
		if (Config.layerIndexEnable)
			section.adjustLayer();
		Main.controller.unsavedExternalUserCreateObjectList.add(board);
	}
}
