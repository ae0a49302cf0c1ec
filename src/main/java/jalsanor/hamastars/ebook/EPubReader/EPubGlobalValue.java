package jalsanor.hamastars.ebook.EPubReader;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;

/**
 * The state of the ePub reader that its controllers share.
 */
public class EPubGlobalValue {
	/** the left (or only) side and the right side of the reader */
	public static EPubContentLoader firstWebView = null;
	/**
	 * This side is visible only when the screen is wider than high; other code tests its
	 * visibility for two sides.
	 */
	public static EPubContentLoader secondWebView = null;
	/** the side that touches and page numbers go by */
	public static EPubContentLoader currentTouchedContentLoader = null;
	/** 0 reflowable, 1 fixed layout single page, 2 fixed layout double page */
	public static int fullScreenType = 0;
	/** scrollX of the first column of a reflowable page file */
	public static int scrollXOffset = 0;
	/** text size in percent (WebSettings.setTextZoom) */
	public static int textSizeScale = 100;
	/** size of one page (one side) in pixels */
	public static int webViewWidth = 0;
	/**
	 * This is the full screen height.
	 */
	public static int webViewHeight = 0;
	/** height of the columns of a reflowable page, at most webViewHeight */
	public static int webViewModifiedHeight = 0;
	/** folder of the book in the bookcase */
	public static String bookPath = null;
}
