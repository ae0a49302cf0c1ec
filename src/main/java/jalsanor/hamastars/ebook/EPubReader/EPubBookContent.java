package jalsanor.hamastars.ebook.EPubReader;

import android.view.View;

/**
 * The text size of the book. A change applies to the page on show at once; the other pages take
 * it when the page change it starts has finished (LoadedPageController.onPageChangingFinished),
 * which also sets textSizeChangedMode back to none.
 */
public class EPubBookContent {
	/**
	 * With steps of 10 from 100, the sizes run 50, 60, … 200, which is 16 sizes.
	 */
	private static final int MIN_TEXT_SIZE = 50;
	private static final int MAX_TEXT_SIZE = 200;
	private static final int TEXT_SIZE_STEP = 10;

	public EPubReader.TextSizeChangedMode textSizeChangedMode = EPubReader.TextSizeChangedMode.none;

	/**
	 * Makes the text one step bigger or smaller. The pages of a reflowable book are laid out and
	 * counted again, and the page file on show opens at its start.
	 */
	public void changeTextSize(EPubReader.TextSizeChangedMode mode) {
		// A change is ignored while a page change is loading.
		if (EPubReader.progressCircleLayout.getVisibility() == View.VISIBLE)
			return;
		int scale = EPubGlobalValue.textSizeScale + (mode == EPubReader.TextSizeChangedMode.bigger ? TEXT_SIZE_STEP : -TEXT_SIZE_STEP);
		// Out of range nothing changes; for example, "bigger" at 200 would give 210 and is
		// dropped.
		if (scale < MIN_TEXT_SIZE || scale > MAX_TEXT_SIZE)
			return;
		EPubGlobalValue.textSizeScale = scale;
		textSizeChangedMode = mode;
		EPubGlobalValue.firstWebView.currentContent.getSettings().setTextZoom(scale);
		// Columns depend on text size, so the pages are counted again.
		EPubReader.ePubPageList.restartHandler();
		// The file reopens at scrollXOffset, its first column, since the old column no longer
		// matches the text.
		EPubReader.contentController.openPage(EPubGlobalValue.firstWebView.currentContent.getUrl(), EPubGlobalValue.scrollXOffset);
	}
}
