package jalsanor.hamastars.ebook.EPubReader.Content;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;
import jalsanor.hamastars.ebook.EPubReader.EPubUtility;

/**
 * One side of the ePub reader: the page file on show (currentContent) and the page files before
 * and after it (backwardContent, forwardContent), loaded ahead by the PreLoadController so that a
 * page turn only swaps the views (LoadedPageController.switchWebView). The notes of the page show
 * in noteView, above the pages.
 * <p>
 * A reflowable page file is laid out in columns of one page each; scrollPosition is the scrollX of
 * the column on show. currentPage is the number of the page file on show (1 = the first file of
 * the spine). A tap on the left or right third turns the page, a tap in the middle shows or hides
 * the reader's bar.
 */
public class EPubContentLoader extends FrameLayout {

	public EPubWebView backwardContent;
	public EPubWebView currentContent;
	public EPubWebView forwardContent;
	/** page file numbers that forwardContent and backwardContent hold, 0 while they load */
	public int forwardContentPage = 0;
	public int backwardContentPage = 0;
	public int currentPage = 0;
	public int scrollPosition = 0;
	/** the scrollX a jump asked for (Integer.MAX_VALUE: the last column of the file) */
	public int targetScrollX = 0;
	public EPubReader.JumpPageType jumpPageType = EPubReader.JumpPageType.none;
	/** the page continues the page of the other side (double pages) */
	public boolean isContinuousPage = false;
	/** the reader has placed the column; scroll events of the page are not corrected */
	public boolean isScrollXDecided = false;
	/** the column is set on a page boundary */
	public boolean isScrollXFixed = false;
	/** the link of a footnote in another page file, followed once that file is loaded */
	private String footnoteUrl = null;
	public TextView noteView;

	private GestureDetector gestureDetector;

	public WebViewClient contentWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return followLink(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the load of currentContent completes a jump; the preloaded views are handled by
			// forAndBackwardWebViewClient.
			if (view != currentContent)
				return;
			// When the finished address carries the anchor, the page is already at the footnote
			// and is handled as a footnote in the same file.
			if (jumpPageType == EPubReader.JumpPageType.differentPageFootnote && url.contains("#"))
				jumpPageType = EPubReader.JumpPageType.samePageFootnote;
			// The loaded file address has no anchor, so the footnote link saved in followLink is
			// passed instead.
			if (jumpPageType == EPubReader.JumpPageType.differentPageFootnote)
				EPubReader.loadedPageController.checkPageLoaded(EPubContentLoader.this, footnoteUrl);
			else
				EPubReader.loadedPageController.checkPageLoaded(EPubContentLoader.this, url);
		}
	};

	public WebViewClient forAndBackwardWebViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			// urlToFilePageIndex counts from 0 and page numbers count from 1. An address outside
			// the book (-1) gives 0, the same as "still loading".
			int page = EPubUtility.urlToFilePageIndex(url) + 1;
			// The reflowable CSS is set on preloaded pages, so their columns are laid out before a
			// page turn swaps them in.
			if (EPubGlobalValue.fullScreenType == 0)
				EPubReader.javascriptController.setReflowableCSS((EPubWebView) view);
			if (view == forwardContent)
				forwardContentPage = page;
			else if (view == backwardContent)
				backwardContentPage = page;
		}
	};

	public EPubContentLoader(Context context) {
		super(context);
		// The order of addView sets the drawing order: currentContent draws above the two
		// preloaded views, and noteView above all of them.
		backwardContent = addContent(forAndBackwardWebViewClient);
		forwardContent = addContent(forAndBackwardWebViewClient);
		currentContent = addContent(contentWebViewClient);
		currentContent.setVisibility(View.VISIBLE);
		// Only the page on show reports scrolls; the hidden ones are never snapped to a column.
		currentContent.setOnScrollChangedCallback(new EPubWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int moveX, int moveY, int oldMoveX, int oldMoveY) {
				EPubReader.contentController.currentContentScrollEvent(EPubContentLoader.this, moveX, moveY, oldMoveX, oldMoveY);
			}
		});

		noteView = new TextView(context);
		noteView.setTextColor(Color.BLACK);
		noteView.setVisibility(View.INVISIBLE);
		addView(noteView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				EPubReader.contentController.tapPage(EPubContentLoader.this, e.getX());
				return true;
			}
		});
	}

	private EPubWebView addContent(WebViewClient client) {
		EPubWebView content = new EPubWebView(getContext());
		content.setWebViewClient(client);
		content.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
		content.setVisibility(View.INVISIBLE);
		addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return content;
	}

	/** Shows the column at scrollX x; fixed tells that x is on a page boundary. */
	public void setScrollXPosition(int x, boolean fixed) {
		scrollPosition = x;
		isScrollXFixed = fixed;
		currentContent.scrollTo(x, 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every touch but does not take it, so the WebView still gets links and
		// scrolling.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Links inside the book: a page file opens at its start; a footnote (a link with #) in the
	 * same file is left to the page, which scrolls to it, and one in another file is followed
	 * after that file is loaded (LoadedPageController.checkPageLoaded). Links out of the book are
	 * not followed.
	 */
	private boolean followLink(String url) {
		int index = EPubUtility.urlToFilePageIndex(url);
		// Returning true keeps the WebView from loading a link outside the book.
		if (index < 0)
			return true;
		// The page file is opened from its spine path, without the link's anchor.
		String file = "file://" + EPubReader.ePubBookProperty.getPageUrlList().get(index);
		if (!url.contains("#")) {
			jumpPageType = EPubReader.JumpPageType.normal;
			EPubReader.loadingPageController.startJumpPage(this, file, 0);
			return true;
		}
		// The footnote's column is not known yet, so the scroll it causes is snapped to the
		// nearest column by ContentController.
		isScrollXDecided = false;
		isScrollXFixed = false;
		if (index == EPubUtility.urlToFilePageIndex(currentContent.getUrl())) {
			jumpPageType = EPubReader.JumpPageType.samePageFootnote;
			// false lets the WebView load the link itself and scroll to the anchor.
			return false;
		}
		jumpPageType = EPubReader.JumpPageType.differentPageFootnote;
		footnoteUrl = url;
		// While the progress circle is visible, ContentController ignores page turns until the
		// file is loaded.
		currentPage = index + 1;
		EPubReader.progressCircleLayout.setVisibility(View.VISIBLE);
		currentContent.loadUrl(file);
		return true;
	}
}
