package jalsanor.hamastars.ebook.EPubReader.Controller;

import android.view.View;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;
import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;
import jalsanor.hamastars.ebook.EPubReader.EPubUtility;

/**
 * Starts a page change that loads a page file: the progress circle shows until the change has
 * finished (LoadedPageController.onPageChangingFinished).
 */
public class LoadingPageController {

	/**
	 * Shows the page file at the address on that side, at scrollX (a reflowable column;
	 * Integer.MAX_VALUE is the last one). A file already on show is not loaded again.
	 */
	public void startJumpPage(EPubContentLoader contentLoader, String url, int scrollX) {
		EPubUtility.logMsg("LoadingPageController", "startJumpPage", url + " scrollX=" + scrollX);
		EPubReader.progressCircleLayout.setVisibility(View.VISIBLE);
		// The target column is set before loading, so the loaded page can be placed at it.
		contentLoader.targetScrollX = scrollX;
		contentLoader.isScrollXDecided = true;
		int index = EPubUtility.urlToFilePageIndex(url);
		// currentPage counts from 1, so file index 0 is page 1. An address outside the spine
		// leaves currentPage as it was.
		if (index >= 0)
			contentLoader.currentPage = index + 1;
		// The zoom is set before the load, so the page lays out at the current text size.
		contentLoader.currentContent.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
		// The same file already on show is not reloaded; only its column is placed, as for a jump
		// within the file.
		if (index >= 0 && index == EPubUtility.urlToFilePageIndex(contentLoader.currentContent.getUrl()))
			EPubReader.loadedPageController.checkPageLoaded(contentLoader, url);
		else
			contentLoader.currentContent.loadUrl(url);
	}
}
