package jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll;

import android.content.Context;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * The paging picture scroll (Paging "true"): the strip is a row of pages as long as the view
 * (one picture of XFileNameList each); it follows the finger and always comes to rest on a whole
 * page, a fling turning to the next or previous page. In a book read from right to left
 * (Config.bookTurnSide TurnRight) it starts on its last page.
 */
public class PictureScrollPagingObject extends PictureScrollObjectBase
{
	public PictureScrollPagingObject(Context context)
	{
		super(context);
	}

	@Override
	protected PictureScrollObjectBase newInstance(Context context)
	{
		return new PictureScrollPagingObject(context);
	}

	/**
	 * Number of pages: the pictures of the strip.
	 */
	private int getPageCount()
	{
		return getPictureCount();
	}

	/**
	 * The page nearest to the present place of the strip.
	 */
	private int getCurrentPage()
	{
		int pageCount = getPageCount();
		if (pageCount <= 1)
			return 0;
		// Nearest page by rounding: a position of 0.6 with 4 pages gives 2.4, so page 2.
		return Math.max(0, Math.min(pageCount - 1, Math.round(scrollPosition * pageCount)));
	}

	/**
	 * Where page pageIndex starts on the strip, in pixels (never past the strip's end).
	 */
	private float getPageOffset(int pageIndex)
	{
		float offset = getStripLength() * pageIndex / Math.max(1, getPageCount());
		// Clamped so that the last page ends at the strip's end instead of leaving empty space.
		return Math.max(0, Math.min(Math.max(0, getStripLength() - getViewLength()), offset));
	}

	private void scrollToPage(int pageIndex, boolean animated)
	{
		int pageCount = getPageCount();
		pageIndex = Math.max(0, Math.min(pageCount - 1, pageIndex));
		if (animated && getStripLength() > 0) {
			animateScrollTo(getPageOffset(pageIndex), 300);
		} else {
			stopScrolling();
			// Without animation the place comes straight from the index: page 3 of 4 is 0.75.
			scrollPosition = (float) pageIndex / pageCount;
			invalidate();
		}
	}

	/**
	 * A book read from right to left starts the scroll on its last page.
	 */
	public void StartFromEnd()
	{
		// Only TurnRight books start at the end; other books keep page 0.
		if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight)
			scrollToPage(getPageCount() - 1, false);
	}

	/**
	 * After the size has changed (the scroll on the whole board), the strip rests on its page
	 * again.
	 */
	public void detectScroll()
	{
		scrollToPage(getCurrentPage(), false);
	}

	@Override
	protected void onFlingStrip(float velocity)
	{
		int current = getCurrentPage();
		float startOfCurrent = getPageOffset(current);
		// 往回甩回到上一頁，往前甩到下一頁；已經拖過半頁時以目前最近的頁為準
		if (velocity < 0)
			scrollToPage(getScrollOffset() > startOfCurrent ? current + 1 : current, true);
		else
			scrollToPage(getScrollOffset() < startOfCurrent ? current - 1 : current, true);
	}

	@Override
	protected void onScrollFinished()
	{
		// More than 1 px off a page start snaps back to it. The snapping animation ends here
		// again, and within 1 px it reports the place.
		if (getStripLength() > 0 && Math.abs(getScrollOffset() - getPageOffset(getCurrentPage())) > 1f) {
			scrollToPage(getCurrentPage(), true);
			return;
		}
		super.onScrollFinished();
	}
}
