package jalsanor.hamastars.ebook.EPubReader;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubWebView;

/**
 * The number of pages of the book. A page file of a fixed layout book is one page. A reflowable
 * page file has as many pages as columns at the text size in use: the files are laid out one after
 * the other in a hidden page (countView) and measured. Until the count has finished, each page
 * file counts as one page or as counted before.
 */
public class EPubPageList {
	/**
	 * This is static so the seek bar listener can read it.
	 */
	public static int totalPage = 0;
	/** pages of each page file, in spine order */
	public int[] totalPageArray = null;

	private EPubWebView countView;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * null means no count is running; countIndex is the file being counted.
	 */
	private int[] countingPageArray = null;
	private int countIndex = 0;
	/** time the page is given to take the columns before it is measured */
	private final int measureDelayMillis = 300;

	private Runnable measure = new Runnable() {
		@Override
		public void run() {
			// Math.max keeps the division defined while the width is still 0.
			int width = Math.max(1, EPubGlobalValue.webViewWidth);
			// For example, content 2000 px wide with offset 0 and width 720 gives ceil(2.78) = 3
			// pages.
			int columns = (int) Math.ceil((double) (countView.getContentWidth() - EPubGlobalValue.scrollXOffset) / width);
			// Even an empty file counts as one page.
			countingPageArray[countIndex] = Math.max(1, columns);
			countIndex++;
			if (countIndex < countingPageArray.length) {
				loadCountPage();
				return;
			}
			// The totals change only once every file is counted, so earlier figures stay until
			// then.
			totalPageArray = countingPageArray;
			totalPage = sum(totalPageArray);
			showTotal();
		}
	};

	public EPubPageList(EPubWebView countView) {
		this.countView = countView;
		countView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Loads of any other address do not trigger a measure; only the file being counted
				// does.
				if (countingPageArray != null && countIndex < countingPageArray.length && EPubUtility.urlToFilePageIndex(url) == countIndex)
					measureLater();
			}
		});
	}

	/** Counts the pages again (a new text size or page height); may be called from any thread. */
	public void restartHandler() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				restart();
			}
		});
	}

	/** Stops counting. */
	public void stop() {
		// This also drops a restart posted but not yet run.
		handler.removeCallbacksAndMessages(null);
		countingPageArray = null;
	}

	private void restart() {
		// A measure pending from an earlier count would write into the new array.
		handler.removeCallbacks(measure);
		int files = EPubReader.ePubBookProperty.getPageUrlList().size();
		// Earlier counts are kept while the file count matches, so totals stay steady during a
		// recount.
		if (totalPageArray == null || totalPageArray.length != files) {
			totalPageArray = new int[files];
			Arrays.fill(totalPageArray, 1);
			totalPage = files;
		}
		// A fixed layout book is one page per file, so there is nothing to count.
		if (EPubGlobalValue.fullScreenType != 0) {
			countingPageArray = null;
			showTotal();
			return;
		}
		countingPageArray = new int[files];
		countIndex = 0;
		countView.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
		showTotal();
		loadCountPage();
	}

	private void loadCountPage() {
		String url = "file://" + EPubReader.ePubBookProperty.getPageUrlList().get(countIndex);
		// A file already loaded is measured without loading it again.
		if (url.equals(countView.getUrl()))
			measureLater();
		else
			countView.loadUrl(url);
	}

	private void measureLater() {
		EPubReader.javascriptController.setReflowableCSS(countView);
		// Only one measure is ever pending.
		handler.removeCallbacks(measure);
		handler.postDelayed(measure, measureDelayMillis);
	}

	private void showTotal() {
		EPubReader.pageSeekBar.setMax(totalPage);
		EPubReader.seekBarPageView.setText(seekBarTextFormat(EPubReader.pageSeekBar.getProgress()) + " / " + totalPage);
	}

	/** The page number the seek bar stands at. */
	public String seekBarTextFormat(int progress) {
		// The number is clamped to 1..totalPage; for example, progress 0 shows 1.
		return String.valueOf(Math.max(1, Math.min(progress, totalPage)));
	}

	private static int sum(int[] pages) {
		int total = 0;
		for (int page : pages)
			total += page;
		return total;
	}
}
