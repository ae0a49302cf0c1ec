package jalsanor.hamastars.ebook.utility;

import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * What a page reports when its background image has been loaded (ImageSection sends it as
 * msg.obj to the handler given to Controller.loadPage, with msg.what = the page number), so that
 * an export can draw the page once its image is ready.
 */
public class FileExportData {
	/** the page's background image file (as named in the book index) */
	public String imagePath;
	/** the mother board that holds the page */
	public MotherBoard motherBoard;
	/** the page's image section */
	public ImageSection imageSection;
}
