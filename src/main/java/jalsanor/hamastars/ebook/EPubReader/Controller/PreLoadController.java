package jalsanor.hamastars.ebook.EPubReader.Controller;

import android.view.View;

import java.util.List;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;
import jalsanor.hamastars.ebook.EPubReader.Content.EPubWebView;
import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;

/**
 * Loads the page files before and after the one on show into the hidden views of the single
 * side, so that a page turn to them needs no loading. Two sides load each spread as it is turned
 * to.
 */
public class PreLoadController {

	public void startPreLoad() {
		// A visible second side means two sides, which load their spread as it is turned to.
		if (EPubGlobalValue.secondWebView.getVisibility() == View.VISIBLE)
			return;
		preLoad(EPubGlobalValue.firstWebView, true);
		preLoad(EPubGlobalValue.firstWebView, false);
	}

	private void preLoad(EPubContentLoader contentLoader, boolean forward) {
		List<String> pageUrlList = EPubReader.ePubBookProperty.getPageUrlList();
		// Pages count from 1, so page 0 or one past the last file has nothing to preload.
		int page = contentLoader.currentPage + (forward ? 1 : -1);
		if (page < 1 || page > pageUrlList.size())
			return;
		EPubWebView content = forward ? contentLoader.forwardContent : contentLoader.backwardContent;
		String url = "file://" + pageUrlList.get(page - 1);
		// there already, or loading
		if ((forward ? contentLoader.forwardContentPage : contentLoader.backwardContentPage) == page || url.equals(content.getUrl()))
			return;
		// 0 matches no page, since pages start at 1, so the view does not count as holding the
		// page until that is set again.
		if (forward)
			contentLoader.forwardContentPage = 0;
		else
			contentLoader.backwardContentPage = 0;
		// The zoom is set before the load, so the page lays out at the current text size.
		content.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
		content.loadUrl(url);
	}
}
