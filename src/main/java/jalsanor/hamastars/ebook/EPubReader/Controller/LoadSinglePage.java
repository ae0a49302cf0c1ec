package jalsanor.hamastars.ebook.EPubReader.Controller;

import android.app.Activity;
import android.view.View;

import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;

/**
 * Ends a page change of the single side once its page file is loaded.
 */
public class LoadSinglePage {
	private Activity activity;

	public LoadSinglePage(Activity activity) {
		this.activity = activity;
	}

	/** May be called from any thread. */
	public void didLoadNewPage() {
		// Load reports may come from another thread, while views may only change on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The column is placed before the view shows, so the page never appears at the
				// wrong column first.
				EPubReader.contentController.placeColumn(EPubGlobalValue.firstWebView);
				EPubGlobalValue.firstWebView.currentContent.setVisibility(View.VISIBLE);
				EPubReader.loadedPageController.onPageChangingFinished();
			}
		});
	}
}
