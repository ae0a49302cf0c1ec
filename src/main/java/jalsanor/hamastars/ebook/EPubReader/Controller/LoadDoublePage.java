package jalsanor.hamastars.ebook.EPubReader.Controller;

import android.app.Activity;
import android.view.View;

import java.util.HashSet;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;
import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;

/**
 * Ends a page change of the two sides once the sides it loads are loaded. A side that has no page
 * in the spread (before the first page, after the last) stays blank.
 */
public class LoadDoublePage {
	private Activity activity;
	/**
	 * These are the sides the running page change still waits for.
	 */
	private HashSet<EPubContentLoader> pendingLoaders = new HashSet<EPubContentLoader>();
	/**
	 * These sides are loaded but kept invisible because the spread has no page there.
	 */
	private HashSet<EPubContentLoader> blankLoaders = new HashSet<EPubContentLoader>();

	public LoadDoublePage(Activity activity) {
		this.activity = activity;
	}

	/** The page change waits for that side; called before its page file is loaded. */
	public void expect(EPubContentLoader contentLoader, boolean blank) {
		// In a set, expecting the same side twice still needs only one load report.
		pendingLoaders.add(contentLoader);
		// The blank flag is set again on each call, so a side blank in the last spread shows
		// again.
		if (blank)
			blankLoaders.add(contentLoader);
		else
			blankLoaders.remove(contentLoader);
	}

	/** May be called from any thread. */
	public void firstWebViewDidLoadNewPage() {
		didLoadNewPage(EPubGlobalValue.firstWebView);
	}

	/** May be called from any thread. */
	public void secondWebViewDidLoadNewPage() {
		didLoadNewPage(EPubGlobalValue.secondWebView);
	}

	private void didLoadNewPage(final EPubContentLoader contentLoader) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EPubReader.contentController.placeColumn(contentLoader);
				// The column is placed before the view is shown, so it never appears at the wrong
				// column.
				contentLoader.currentContent.setVisibility(blankLoaders.contains(contentLoader) ? View.INVISIBLE : View.VISIBLE);
				pendingLoaders.remove(contentLoader);
				// The change ends when the last expected side reports, in whichever order the
				// sides finish.
				if (pendingLoaders.isEmpty())
					EPubReader.loadedPageController.onPageChangingFinished();
			}
		});
	}
}
