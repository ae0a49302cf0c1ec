package jalsanor.hamastars.ebook.EPubReader.Controller;

import android.view.View;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;
import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubPageList;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;
import jalsanor.hamastars.ebook.EPubReader.EPubUtility;

/**
 * Where the reader is in the book and how it moves: page numbers, page turns, jumps to a page.
 * <p>
 * Book pages are numbered from 1 over the whole spine: a page file of a fixed layout book is one
 * page, a reflowable page file has as many pages as columns (EPubPageList.totalPageArray). With
 * one side a page turn shows the next column, or the next page file, which the PreLoadController
 * has loaded ahead. With two sides (landscape) the reader shows spreads: the first page alone on
 * the right, then the even page on the left and the odd page on the right.
 */
public class ContentController {
	/** book page on the left of the spread on show (0: the first page alone on the right) */
	private int spreadPage = 0;

	/**
	 * A reflowable page scrolls only from column to column: a scroll the reader did not make
	 * (a link to a place in the page) is set on the nearest column.
	 */
	public void currentContentScrollEvent(EPubContentLoader contentLoader, int moveX, int moveY, int oldMoveX, int oldMoveY) {
		// Only reflowable pages are snapped to columns.
		if (EPubGlobalValue.fullScreenType != 0)
			return;
		// Vertical scrolling is undone; pages move only sideways.
		if (moveY != 0)
			contentLoader.currentContent.scrollTo(moveX, 0);
		if (contentLoader.isScrollXDecided)
			return;
		// Example with a width of 1000 and an offset of 0: scrollX 1400 is snapped to 1000, and
		// 1600 to 2000.
		int column = EPubGlobalValue.scrollXOffset + columnOf(moveX) * EPubGlobalValue.webViewWidth;
		if (column != moveX)
			contentLoader.setScrollXPosition(column, true);
		else {
			contentLoader.scrollPosition = column;
			contentLoader.isScrollXFixed = true;
		}
	}

	/** The book page on show on that side, -1 when it is not known. */
	public int getBookPage(EPubContentLoader contentLoader) {
		int index = EPubUtility.urlToFilePageIndex(contentLoader.currentContent.getUrl());
		int[] pages = EPubReader.ePubPageList.totalPageArray;
		if (index < 0 || pages == null || index >= pages.length)
			return -1;
		int bookPage = 1;
		for (int i = 0; i < index; i++)
			bookPage += pages[i];
		if (EPubGlobalValue.fullScreenType == 0)
			bookPage += Math.min(pages[index] - 1, columnOf(contentLoader.scrollPosition));
		return bookPage;
	}

	/** column (from 0) of a reflowable page at that scrollX */
	public int columnOf(int scrollX) {
		if (EPubGlobalValue.webViewWidth <= 0)
			return 0;
		// Adding half a width rounds to the nearest column; positions left of the offset give
		// column 0.
		return Math.max(0, (scrollX - EPubGlobalValue.scrollXOffset + EPubGlobalValue.webViewWidth / 2) / EPubGlobalValue.webViewWidth);
	}

	/** scrollX of the last column of the page file on show */
	private int lastColumn(EPubContentLoader contentLoader) {
		int width = Math.max(1, EPubGlobalValue.webViewWidth);
		// Example: a content width of 3000 and a width of 1000 give 3 columns, so the last one is
		// at 2000. An unmeasured page (0 columns) gives the offset.
		int columns = (int) Math.ceil((double) (contentLoader.currentContent.getContentWidth() - EPubGlobalValue.scrollXOffset) / width);
		return EPubGlobalValue.scrollXOffset + (Math.max(1, columns) - 1) * width;
	}

	/** Shows the column a jump asked for, once its page file is loaded. */
	public void placeColumn(EPubContentLoader contentLoader) {
		// This is set before scrolling, so the scroll event it causes is not snapped again.
		contentLoader.isScrollXDecided = true;
		if (EPubGlobalValue.fullScreenType != 0)
			contentLoader.setScrollXPosition(0, true);
		else
			contentLoader.setScrollXPosition(Math.max(EPubGlobalValue.scrollXOffset, Math.min(contentLoader.targetScrollX, lastColumn(contentLoader))), true);
	}

	/** A tap on the left third turns back, on the right third forward; in the middle it shows or hides the bar. */
	public void tapPage(EPubContentLoader contentLoader, float x) {
		View pages = (View) contentLoader.getParent();
		// x is relative to this side. With two sides, the second one starts partway across the
		// parent, so its left edge is added.
		float screenX = contentLoader.getLeft() + x;
		if (screenX < pages.getWidth() / 3f)
			previousPage();
		else if (screenX > pages.getWidth() * 2f / 3f)
			nextPage();
		else
			EPubReader.readerBar.setVisibility(EPubReader.readerBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private boolean isChanging() {
		return EPubReader.progressCircleLayout.getVisibility() == View.VISIBLE;
	}

	private boolean isDoublePage() {
		return EPubGlobalValue.secondWebView.getVisibility() == View.VISIBLE;
	}

	public void nextPage() {
		// A page file is still loading; the turn is dropped, not queued.
		if (isChanging())
			return;
		if (isDoublePage()) {
			// Spreads step by 2, and the left page of the next spread must exist.
			if (spreadPage + 2 <= EPubPageList.totalPage)
				showSpread(spreadPage + 2);
			return;
		}
		EPubContentLoader loader = EPubGlobalValue.firstWebView;
		int next = loader.scrollPosition + EPubGlobalValue.webViewWidth;
		if (EPubGlobalValue.fullScreenType == 0 && next <= lastColumn(loader)) {
			turnColumn(loader, next);
			return;
		}
		// currentPage counts from 1, so equal to the spine size means the last file.
		if (loader.currentPage < EPubReader.ePubBookProperty.getPageUrlList().size())
			turnFile(loader, true);
	}

	public void previousPage() {
		if (isChanging())
			return;
		if (isDoublePage()) {
			if (spreadPage > 0)
				showSpread(spreadPage - 2);
			return;
		}
		EPubContentLoader loader = EPubGlobalValue.firstWebView;
		int previous = loader.scrollPosition - EPubGlobalValue.webViewWidth;
		if (EPubGlobalValue.fullScreenType == 0 && previous >= EPubGlobalValue.scrollXOffset) {
			turnColumn(loader, previous);
			return;
		}
		if (loader.currentPage > 1)
			turnFile(loader, false);
	}

	private void turnColumn(EPubContentLoader loader, int scrollX) {
		loader.isScrollXDecided = true;
		loader.setScrollXPosition(scrollX, true);
		EPubReader.loadedPageController.onPageChangingFinished();
	}

	/** The next or previous page file: shown at once when it is loaded ahead, else loaded. */
	private void turnFile(EPubContentLoader loader, boolean forward) {
		int page = loader.currentPage + (forward ? 1 : -1);
		// When the preloaded view does not hold that file, it is loaded instead. A turn back opens
		// it on its last column.
		if ((forward ? loader.forwardContentPage : loader.backwardContentPage) != page) {
			loader.jumpPageType = EPubReader.JumpPageType.normal;
			EPubReader.loadingPageController.startJumpPage(loader, fileUrl(page), forward ? 0 : Integer.MAX_VALUE);
			return;
		}
		// placeColumn works on currentContent, so it must come after switchWebView.
		EPubReader.loadedPageController.switchWebView(loader, forward);
		loader.currentPage = page;
		loader.targetScrollX = forward ? 0 : Integer.MAX_VALUE;
		placeColumn(loader);
		EPubReader.loadedPageController.onPageChangingFinished();
	}

	/** Shows the book page (the seek bar). */
	public void jumpToBookPage(int bookPage) {
		// Clamped to 1..totalPage.
		bookPage = Math.max(1, Math.min(bookPage, EPubPageList.totalPage));
		if (isDoublePage()) {
			showSpread(bookPage);
			return;
		}
		showBookPage(EPubGlobalValue.firstWebView, bookPage);
	}

	/** Shows the page file at the address from that scrollX (a reflowable column). */
	public void openPage(String url, int scrollX) {
		if (!isDoublePage()) {
			EPubGlobalValue.firstWebView.jumpPageType = EPubReader.JumpPageType.normal;
			EPubReader.loadingPageController.startJumpPage(EPubGlobalValue.firstWebView, url, scrollX);
			return;
		}
		// An address outside the book opens the first file.
		int index = Math.max(0, EPubUtility.urlToFilePageIndex(url));
		int bookPage = 1;
		for (int i = 0; i < index; i++)
			bookPage += EPubReader.ePubPageList.totalPageArray[i];
		if (EPubGlobalValue.fullScreenType == 0)
			bookPage += Math.min(EPubReader.ePubPageList.totalPageArray[index] - 1, columnOf(scrollX));
		showSpread(bookPage);
	}

	/** The spread that holds the book page; a side without a page stays blank. */
	private void showSpread(int bookPage) {
		// Example with 6 pages: page 5 gives the spread 4 | 5; page 6 gives 6 with a blank right
		// side; page 1 gives spread 0 with a blank left side.
		spreadPage = bookPage - bookPage % 2;
		int left = Math.max(1, spreadPage);
		int right = Math.min(spreadPage + 1, EPubPageList.totalPage);
		EPubReader.loadDoublePage.expect(EPubGlobalValue.firstWebView, spreadPage == 0);
		EPubReader.loadDoublePage.expect(EPubGlobalValue.secondWebView, right == spreadPage);
		showBookPage(EPubGlobalValue.firstWebView, left);
		showBookPage(EPubGlobalValue.secondWebView, right);
	}

	private void showBookPage(EPubContentLoader loader, int bookPage) {
		int[] pages = EPubReader.ePubPageList.totalPageArray;
		int file = 0, sum = 0;
		// Example: {1, 3, 2} and page 4 give file index 1 and column 2. Pages past the end fall
		// into the last file.
		while (file < pages.length - 1 && bookPage > sum + pages[file])
			sum += pages[file++];
		loader.jumpPageType = EPubReader.JumpPageType.normal;
		int scrollX = (EPubGlobalValue.fullScreenType == 0) ? EPubGlobalValue.scrollXOffset + (bookPage - sum - 1) * EPubGlobalValue.webViewWidth : 0;
		EPubReader.loadingPageController.startJumpPage(loader, fileUrl(file + 1), scrollX);
	}

	/** address of the page file (numbered from 1) */
	private String fileUrl(int page) {
		// page counts from 1, the list from 0.
		return "file://" + EPubReader.ePubBookProperty.getPageUrlList().get(page - 1);
	}
}
