package jalsanor.hamastars.ebook.MotherBoardContainer;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.util.HashMap;

import jalsanor.hamastars.ebook.EventFunction.DrawingEventFunction;
import jalsanor.hamastars.ebook.EventFunction.EraseEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;

/**
 * @file MotherBoardContainer.java
 *
 * @brief The view that shows the book: one page, or a two-page spread, fitted into the space the
 * reader gives it and kept at the page proportions.
 *
 * The pages (MotherBoards) lie in a page frame, a RelativeLayout of the size of the fitted book
 * (getContainWidth x getContainHeight) centred in the container, so their own margins place them
 * on the book. Zooming (reSizeBook) scales the book; the container then grows with it, so the
 * scroll view around it can move the book.
 *
 * Adding pages after a page change puts them into a fresh frame and shows that frame at once; the
 * frame of the pages before stays behind it, so that a subclass can animate from one to the
 * other (PageFlipperMotherBoardContainer). With a single frame the pages are simply replaced.
 */
public class MotherBoardContainer extends ViewFlipper {

	String DEV = "MotherBoardContainer";

	protected Context context;
	protected RelativeLayout[] pageFrame;
	protected PlayMode playMode = PlayMode.singlePage;
	protected double scaleRatio = 1.0;

	/** The pages in the shown frame; null for none. */
	protected MotherBoard singlePage = null;
	protected MotherBoard leftPage = null;
	protected MotherBoard rightPage = null;
	/** The shown frame holds only pages added since the last change (more can be added to it). */
	private boolean frameFresh = false;
	private boolean isAnimating = false;

	private int fittedLayoutWidth = 0;
	private int fittedLayoutHeight = 0;
	/**
	 * MIN_VALUE means not recorded yet. It cannot be confused with MATCH_PARENT (-1) or
	 * WRAP_CONTENT (-2), which are valid recorded sizes.
	 */
	private int originalWidth = Integer.MIN_VALUE;
	private int originalHeight = Integer.MIN_VALUE;

	private CrossPageMotherBoard crossPageMotherBoard = null;

	public MotherBoardContainer(Context context) {
		// Two frames let the pages before stay behind the new ones; a subclass can pass another
		// count, such as 1.
		this(context, 2);
	}

	protected MotherBoardContainer(Context context, int frameCount) {
		super(context);
		this.context = context;
		if (Config.initialPlayMode != null)
			playMode = Config.initialPlayMode;
		setClipChildren(false);
		pageFrame = new RelativeLayout[frameCount];
		for (int i = 0; i < frameCount; i++) {
			pageFrame[i] = new RelativeLayout(context);
			pageFrame[i].setClipChildren(false);
			addView(pageFrame[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}
		// In the constructor the container has no parent yet, so this first fit uses the screen
		// size. onSizeChanged fits again once the real space is known.
		layoutFrames();
	}

	/*
	 * Sizes
	 */

	/**
	 * The width the reader gives the book: the width of the view around the container once it is
	 * laid out, before that the screen width.
	 */
	public int getLayoutWidth() {
		if (getParent() instanceof View && ((View) getParent()).getWidth() > 0) {
			View parent = (View) getParent();
			// The padding of the view around is taken off, so the book fits inside it.
			return parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		}
		if (Config.ScreenWidth > 0)
			return Config.ScreenWidth;
		// The last fallback is at least 1, so with no parent, screen or page size the design size
		// is not zero.
		return Math.max(isDoublePage() ? Main.motherBoardWidth * 2 : Main.motherBoardWidth, 1);
	}

	public int getLayoutHeight() {
		if (getParent() instanceof View && ((View) getParent()).getHeight() > 0) {
			View parent = (View) getParent();
			return parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
		}
		if (Config.ScreenHeight > 0)
			return Config.ScreenHeight - Config.systemBarHeight;
		return Math.max(Main.motherBoardHeight, 1);
	}

	/**
	 * Width of the book as shown: the page (two pages side by side in the double-page modes)
	 * fitted into the layout size at its proportions, times the zoom.
	 */
	public int getContainWidth() {
		// Example: layout 1920 x 1080 and page 768 x 1024 in a double-page mode give design 1536 x
		// 1024. The fit scale is min(1.25, 1.0547) = 1.0547, so the book is 1620 x 1080, and 3240
		// x 2160 at zoom 2.
		return (int) (getFitScale() * getBookDesignWidth() * scaleRatio);
	}

	public int getContainHeight() {
		return (int) (getFitScale() * getBookDesignHeight() * scaleRatio);
	}

	public double getScaleRatio() {
		return scaleRatio;
	}

	private double getBookDesignWidth() {
		// Without a page size the design size is the layout size, so the fit scale is 1 and the
		// book fills the layout.
		if (Main.motherBoardWidth <= 0 || Main.motherBoardHeight <= 0)
			return getLayoutWidth();
		return isDoublePage() ? Main.motherBoardWidth * 2.0 : Main.motherBoardWidth;
	}

	private double getBookDesignHeight() {
		if (Main.motherBoardWidth <= 0 || Main.motherBoardHeight <= 0)
			return getLayoutHeight();
		return Main.motherBoardHeight;
	}

	private double getFitScale() {
		return Math.min(getLayoutWidth() / getBookDesignWidth(), getLayoutHeight() / getBookDesignHeight());
	}

	protected boolean isDoublePage() {
		return playMode == PlayMode.doublePage || playMode == PlayMode.doublePageExam;
	}

	/*
	 * Modes
	 */

	/**
	 * A new page mode: the pages are taken out (the controller adds those of the new mode) and
	 * the book is fitted again.
	 */
	public void ChangeMode(PlayMode mode) {
		playMode = mode;
		removeAllPages();
		layoutFrames();
	}

	/**
	 * The screen changed (rotation): the book is fitted to the new size. When the pages are built
	 * again the old ones are taken out; otherwise they keep their places at the new size.
	 */
	public void ChangeModeUpdate(PlayMode mode, boolean needInitPage) {
		playMode = mode;
		if (needInitPage)
			removeAllPages();
		layoutFrames();
	}

	/*
	 * Pages
	 */

	/**
	 * Shows one page (single-page and exam modes) in place of what was shown.
	 */
	public void addPage(MotherBoard motherBoard) {
		beginFrame();
		singlePage = motherBoard;
		placePage(motherBoard, null);
		// A single page never waits for a partner, so the next page added starts a new frame.
		frameFresh = false;
	}

	public void addLeftPage(MotherBoard motherBoard) {
		// A new frame starts after a change, or when this side already holds a different page,
		// which is the next spread arriving. Left A then right B share one frame; a following left
		// C starts another.
		if (!frameFresh || (leftPage != null && leftPage != motherBoard))
			beginFrame();
		leftPage = motherBoard;
		placePage(motherBoard, "left");
	}

	public void addRightPage(MotherBoard motherBoard) {
		if (!frameFresh || (rightPage != null && rightPage != motherBoard))
			beginFrame();
		rightPage = motherBoard;
		placePage(motherBoard, "right");
	}

	public void removeLeftPage() {
		// With two frames the page stays in its frame, which is emptied only when that frame is
		// reused. With one frame it is taken out now.
		if (leftPage != null && leftPage.getParent() == getCurrentFrame() && getFrameCount() == 1)
			getCurrentFrame().removeView(leftPage);
		leftPage = null;
		// Cleared so that the next page added starts a new frame.
		frameFresh = false;
	}

	public void removeRightPage() {
		if (rightPage != null && rightPage.getParent() == getCurrentFrame() && getFrameCount() == 1)
			getCurrentFrame().removeView(rightPage);
		rightPage = null;
		frameFresh = false;
	}

	/**
	 * Hides (INVISIBLE) or shows the pages of the shown frame, e.g. while the page curl draws
	 * pictures of them.
	 */
	public void setPageVisibility(int visibility) {
		RelativeLayout frame = getCurrentFrame();
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof MotherBoard)
				frame.getChildAt(i).setVisibility(visibility);
		}
	}

	/*
	 * Zoom
	 */

	/**
	 * Zooms the book to <scale> times its fitted size (1 = fitted). Zoomed pages show their full
	 * pictures; at 1 they go back to the display-size backgrounds.
	 */
	public void reSizeBook(double scale) {
		double previousRatio = scaleRatio;
		// Zooming below the fitted size is not allowed; 0.5 gives 1.
		scaleRatio = scale < 1.0 ? 1.0 : scale;
		layoutFrames();
		// Only crossing 1 swaps the pictures. Going from 1.5 to 2 only lays the book out again.
		boolean zoomIn = scaleRatio > 1.0 && previousRatio <= 1.0;
		boolean zoomOut = scaleRatio <= 1.0 && previousRatio > 1.0;
		if (!zoomIn && !zoomOut)
			return;
		for (MotherBoard motherBoard : new MotherBoard[] { singlePage, leftPage, rightPage }) {
			if (motherBoard == null || motherBoard.section == null)
				continue;
			if (zoomIn) {
				motherBoard.loadOriginImage();
			} else {
				motherBoard.releaseOriginImage();
				motherBoard.loadBackgroundImage();
			}
		}
	}

	/**
	 * Lays the book out again at the current zoom (something on it changed its size).
	 */
	public void reSizeStart() {
		layoutFrames();
	}

	/**
	 * Back to the fitted size.
	 */
	public void reStore() {
		if (scaleRatio != 1.0)
			reSizeBook(1.0);
	}

	/**
	 * Before a jump: a running page animation is ended, so the jump shows its page at once.
	 */
	public void jumpPageReset() {
		for (RelativeLayout frame : pageFrame)
			frame.clearAnimation();
		isAnimating = false;
	}

	public void animationStart() {
		isAnimating = true;
	}

	public void animationEnd() {
		isAnimating = false;
	}

	/**
	 * No touch reaches the pages while they slide.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While isAnimating the container takes the gesture and onTouchEvent consumes it. Children
		// see no event until animationEnd or jumpPageReset.
		if (isAnimating)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isAnimating)
			return true;
		return super.onTouchEvent(event);
	}

	/*
	 * Notes across the spread (Config.TwoPageCorssNoteEnable)
	 */

	/**
	 * The board over a two-page spread through which a pen or eraser stroke can go on from one
	 * page to the other; null outside the double-page modes or without cross-page notes.
	 */
	public CrossPageMotherBoard getCrossPageMotherBoard() {
		// The board is created once and kept; outside the double-page modes it is only not
		// returned.
		if (!Config.TwoPageCorssNoteEnable || !isDoublePage())
			return null;
		if (crossPageMotherBoard == null)
			crossPageMotherBoard = new CrossPageMotherBoard(context);
		return crossPageMotherBoard;
	}

	/**
	 * The board lies over the spread while the pen or the eraser is chosen.
	 */
	public void adjustTouchState() {
		CrossPageMotherBoard board = getCrossPageMotherBoard();
		if (board == null) {
			// Leaving the spread takes a board left over from before off the page.
			if (crossPageMotherBoard != null && crossPageMotherBoard.getParent() instanceof ViewGroup)
				((ViewGroup) crossPageMotherBoard.getParent()).removeView(crossPageMotherBoard);
			return;
		}
		GlobalSetting.CurrentTouchState state = Main.controller.currentTouchState;
		if (state == GlobalSetting.CurrentTouchState.draw || state == GlobalSetting.CurrentTouchState.erase) {
			if (board.getParent() != getCurrentFrame()) {
				if (board.getParent() instanceof ViewGroup)
					((ViewGroup) board.getParent()).removeView(board);
				getCurrentFrame().addView(board, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			board.setVisibility(View.VISIBLE);
			// Brought to front so it lies over the pages and receives the strokes first.
			board.bringToFront();
		} else {
			// The sections are forgotten when another tool is chosen, so the board holds no pages
			// from before.
			board.clearImageSection();
			if (board.getParent() instanceof ViewGroup)
				((ViewGroup) board.getParent()).removeView(board);
		}
	}

	/*
	 * Frames
	 */

	protected int getFrameCount() {
		return pageFrame.length;
	}

	protected RelativeLayout getCurrentFrame() {
		// The frames were added to the flipper in array order, so the displayed index is also the
		// index in pageFrame.
		return pageFrame[getDisplayedChild()];
	}

	/**
	 * The frame that is not shown (the one shown when there is only one frame).
	 */
	protected RelativeLayout getOtherFrame() {
		if (pageFrame.length == 1)
			return pageFrame[0];
		// With two frames the other one is index (shown + 1) % 2.
		return pageFrame[(getDisplayedChild() + 1) % pageFrame.length];
	}

	/**
	 * Starts the pages of a new page change. With two frames the pages go into the frame that is
	 * not shown, which is emptied and shown at once; the pages before stay in the other one.
	 * With one frame the pages of the frame are taken out.
	 */
	protected void beginFrame() {
		if (pageFrame.length == 1) {
			removePages(pageFrame[0]);
		} else {
			RelativeLayout next = getOtherFrame();
			removePages(next);
			// The in and out animations are taken off while switching, so the new frame is shown
			// at once. They are put back for a subclass that runs them itself.
			Animation inAnimation = getInAnimation();
			Animation outAnimation = getOutAnimation();
			setInAnimation(null);
			setOutAnimation(null);
			setDisplayedChild(indexOfChild(next));
			setInAnimation(inAnimation);
			setOutAnimation(outAnimation);
			// The board over the spread moves with the shown frame.
			onFrameShown(next);
		}
		singlePage = null;
		leftPage = null;
		rightPage = null;
		frameFresh = true;
	}

	/**
	 * A frame became the shown one; subclasses move what lies over the pages into it.
	 */
	protected void onFrameShown(RelativeLayout frame) {
		if (crossPageMotherBoard != null && crossPageMotherBoard.getParent() instanceof ViewGroup
				&& crossPageMotherBoard.getParent() != frame) {
			((ViewGroup) crossPageMotherBoard.getParent()).removeView(crossPageMotherBoard);
			frame.addView(crossPageMotherBoard, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	private void removePages(RelativeLayout frame) {
		// The loop runs backwards, since removing a child shifts the indices of those after it.
		for (int i = frame.getChildCount() - 1; i >= 0; i--) {
			if (frame.getChildAt(i) instanceof MotherBoard)
				frame.removeViewAt(i);
		}
	}

	private void removeAllPages() {
		for (RelativeLayout frame : pageFrame)
			removePages(frame);
		singlePage = null;
		leftPage = null;
		rightPage = null;
		frameFresh = false;
		// The board's sections belong to the removed pages.
		if (crossPageMotherBoard != null)
			crossPageMotherBoard.clearImageSection();
	}

	/**
	 * Puts a page into the shown frame below what lies over the pages, at its place on the book:
	 * the whole book for a single page, the left or right half of a spread.
	 */
	private void placePage(MotherBoard motherBoard, String side) {
		if (motherBoard == null)
			return;
		RelativeLayout frame = getCurrentFrame();
		if (motherBoard.getParent() != frame) {
			if (motherBoard.getParent() instanceof ViewGroup)
				((ViewGroup) motherBoard.getParent()).removeView(motherBoard);
			// Inserted at the count of pages already in the frame, so pages keep the first indices
			// and stay below the board and anything else over them.
			frame.addView(motherBoard, countPages(frame));
		}
		motherBoard.setVisibility(View.VISIBLE);
		// The frames get the book size before the page is fitted into it.
		sizeFrames();
		fitPage(motherBoard, side);
	}

	private int countPages(RelativeLayout frame) {
		int count = 0;
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof MotherBoard)
				count++;
		}
		return count;
	}

	private void fitPage(MotherBoard motherBoard, String side) {
		// A page without layout parameters is left where it is.
		if (motherBoard.layoutParams == null)
			return;
		if (side == null) {
			motherBoard.isHalfPage = false;
			motherBoard.layoutParams.leftMargin = motherBoard.originX;
			motherBoard.reScaling(getContainWidth(), getContainHeight());
		} else {
			if (side.equals("left"))
				motherBoard.layoutParams.leftMargin = motherBoard.originX;
			motherBoard.setHalfPage(side);
		}
		motherBoard.setLayoutParams(motherBoard.layoutParams);
	}

	/**
	 * Sizes the frames to the book and the pages to the frames.
	 */
	protected void layoutFrames() {
		sizeFrames();
		if (singlePage != null)
			fitPage(singlePage, null);
		if (leftPage != null)
			fitPage(leftPage, "left");
		if (rightPage != null)
			fitPage(rightPage, "right");
		requestLayout();
		invalidate();
	}

	/**
	 * Sizes the frames to the book, and the container to the book when the zoomed book is larger
	 * than the space given to it.
	 */
	private void sizeFrames() {
		int width = getContainWidth();
		int height = getContainHeight();
		fittedLayoutWidth = getLayoutWidth();
		fittedLayoutHeight = getLayoutHeight();
		for (RelativeLayout frame : pageFrame) {
			ViewGroup.LayoutParams params = frame.getLayoutParams();
			// New parameters are set only when the size changed, so an unchanged book causes no
			// extra layout pass.
			if (params == null || params.width != width || params.height != height)
				frame.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
		}

		ViewGroup.LayoutParams own = getLayoutParams();
		if (own != null) {
			// The container's own size is recorded once, on the first call that has parameters,
			// and restored whenever the zoom is back at 1.
			if (originalWidth == Integer.MIN_VALUE) {
				originalWidth = own.width;
				originalHeight = own.height;
			}
			int ownWidth = originalWidth;
			int ownHeight = originalHeight;
			// Zoomed, the container is as large as the book and at least as large as the space
			// given. A 3240 x 2160 book in 1920 x 1080 makes it 3240 x 2160.
			if (scaleRatio > 1.0) {
				ownWidth = Math.max(width, fittedLayoutWidth);
				ownHeight = Math.max(height, fittedLayoutHeight);
			}
			if (own.width != ownWidth || own.height != ownHeight) {
				own.width = ownWidth;
				own.height = ownHeight;
				setLayoutParams(own);
			}
		}
	}

	/**
	 * When the space given to the book turns out other than it was fitted to (first layout,
	 * rotation), the book is fitted again.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Comparing with the size last fitted keeps this from looping: after the refit the sizes
		// match and nothing is posted.
		if (getLayoutWidth() != fittedLayoutWidth || getLayoutHeight() != fittedLayoutHeight) {
			// Posted so the layout parameters change after the running layout pass, not inside it.
			post(new Runnable() {
				@Override
				public void run() {
					layoutFrames();
				}
			});
		}
	}

	/**
	 * A transparent board over a two-page spread. It takes the strokes of the pen or eraser and
	 * hands each to the page under it, in that page's coordinates; a stroke that crosses from
	 * one page to the other ends on the first and goes on as a new stroke on the second.
	 */
	public class CrossPageMotherBoard extends View {

		public DrawingEventFunction drawingEventFunction = null;
		public EraseEventFunction eraseEventFunction = null;

		private HashMap<Integer, ImageSection> sectionOfPage = new HashMap<Integer, ImageSection>();
		private HashMap<ImageSection, EraseEventFunction> eraserOfSection = new HashMap<ImageSection, EraseEventFunction>();
		private ImageSection touchedSection = null;

		public CrossPageMotherBoard(Context context) {
			super(context);
		}

		public void addImageSection(ImageSection imageSection, int page) {
			// One section per page number; adding a page again replaces its section.
			sectionOfPage.put(Integer.valueOf(page), imageSection);
			// Without its own eraser the section goes back to the board's pen and eraser.
			eraserOfSection.remove(imageSection);
		}

		/**
		 * The section erases with its own eraser while the board's eraser is the shared one.
		 */
		public void addImageSection(ImageSection imageSection, int page, EraseEventFunction eraseEventFunction) {
			sectionOfPage.put(Integer.valueOf(page), imageSection);
			eraserOfSection.put(imageSection, eraseEventFunction);
		}

		void clearImageSection() {
			sectionOfPage.clear();
			eraserOfSection.clear();
			touchedSection = null;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			ImageSection section = findSection(event.getX(), event.getY());
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				touchedSection = section;
				// True when a section is under the finger, even if its listener declined, so the
				// board keeps the rest of the gesture. Outside every section the gesture goes to
				// the views below.
				return dispatchToSection(section, event, MotionEvent.ACTION_DOWN) || section != null;
			}
			// Crossing the seam ends the stroke on the old page with an UP and starts one on the
			// new page with a DOWN. Moving into a gap ends the stroke, and the next move onto a
			// page starts a new one.
			if (action == MotionEvent.ACTION_MOVE && section != touchedSection) {
				dispatchToSection(touchedSection, event, MotionEvent.ACTION_UP);
				touchedSection = section;
				dispatchToSection(section, event, MotionEvent.ACTION_DOWN);
				return true;
			}
			// Moves on the same page, UP, CANCEL and pointer events go to the page the stroke is
			// on.
			dispatchToSection(touchedSection, event, action);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				touchedSection = null;
			return true;
		}

		private ImageSection findSection(float x, float y) {
			int[] board = new int[2];
			getLocationOnScreen(board);
			for (ImageSection section : sectionOfPage.values()) {
				// Sections that are detached or not laid out yet cannot be hit.
				if (section.getParent() == null || section.getWidth() <= 0)
					continue;
				int[] location = new int[2];
				section.getLocationOnScreen(location);
				float left = location[0] - board[0];
				float top = location[1] - board[1];
				// Right and bottom edges are exclusive, so a point on the seam belongs to one page
				// only.
				if (x >= left && x < left + section.getWidth() && y >= top && y < top + section.getHeight())
					return section;
			}
			return null;
		}

		private boolean dispatchToSection(ImageSection section, MotionEvent event, int action) {
			if (section == null)
				return false;
			View.OnTouchListener listener;
			// A section's own eraser comes first, then the board's pen, then the board's eraser.
			// With both pen and eraser set, the board draws.
			if (eraserOfSection.containsKey(section))
				listener = eraserOfSection.get(section);
			else if (drawingEventFunction != null)
				listener = drawingEventFunction;
			else
				listener = eraseEventFunction;
			if (listener == null)
				return false;
			int[] board = new int[2];
			int[] location = new int[2];
			getLocationOnScreen(board);
			section.getLocationOnScreen(location);
			// The listener gets a copy, so the board's event is left unchanged; the copy is
			// recycled after use.
			MotionEvent sectionEvent = MotionEvent.obtain(event);
			sectionEvent.setAction(action);
			// Board coordinates become section coordinates. With the board at (0, 100) and the
			// right section at (960, 100) on screen, x = 1000 becomes x = 40.
			sectionEvent.offsetLocation(board[0] - location[0], board[1] - location[1]);
			boolean handled = listener.onTouch(section, sectionEvent);
			sectionEvent.recycle();
			return handled;
		}
	}
}
