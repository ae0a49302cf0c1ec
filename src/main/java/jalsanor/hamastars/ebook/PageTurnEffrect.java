package jalsanor.hamastars.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * @file PageTurnEffrect.java
 *
 * @brief The page curl (Config.showPageTurnEffect): a sheet of the book turns over the spine.
 *
 * The controller hides the pages, hands over four half-page pictures and starts flip. The turn
 * is drawn over the book's area (the container's fitted book, centred in this view). When the
 * sheet has landed, the new page is loaded and shown: Controller.onPageIndexChange, then the
 * container's pages are made visible again.
 *
 * For a turn to the left (rightToLeft) the sheet starts on the right half and lands on the left
 * half; leftToRight is the mirror image. The controller has already moved to the new page when it
 * takes the pictures, so they are, in the order setTurnPageImage takes them: the half of the old
 * page on the front of the turning sheet, the half of the old page that stays until the sheet
 * covers it, the half of the new page on the back of the sheet, and the half of the new page that
 * the lifting sheet uncovers.
 */
public class PageTurnEffrect extends View {

	String DEV = "PageTurnEffrect";

	/** How long a turn takes, in milliseconds. */
	private static final long FLIP_DURATION = 600;
	/**
	 * A delay of 16 ms gives about 60 frames a second, so a 600 ms turn takes about 37 frames.
	 */
	private static final long FRAME_DELAY = 16;

	/** True from the start of a turn until the new page is shown. */
	public boolean flipping = false;
	public GlobalSetting.PageTurnSide side = GlobalSetting.PageTurnSide.rightToLeft;

	private Bitmap newUnderImage = null;
	private Bitmap newBackImage = null;
	private Bitmap oldStayImage = null;
	private Bitmap oldFrontImage = null;

	private long startTime = 0;
	private float progress = 0f;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint shadePaint = new Paint();
	private final Rect bookRect = new Rect();
	private final RectF sheetRect = new RectF();

	private final Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			// drawBlack and finishFlip clear flipping, so a frame already posted stops here.
			if (!flipping)
				return;
			// Progress comes from elapsed time, not frame count, so late frames do not lengthen
			// the turn. For example, 300 ms gives 0.5; the value is capped at 1.
			progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) FLIP_DURATION);
			invalidate();
			// The last frame is drawn at progress 1 before the turn finishes.
			if (progress >= 1f)
				finishFlip();
			else
				handler.postDelayed(this, FRAME_DELAY);
		}
	};

	public PageTurnEffrect(Context context) {
		super(context);
		shadePaint.setColor(Color.BLACK);
		setVisibility(View.GONE);
	}

	/**
	 * @param right    the half of the old page on the front of the turning sheet
	 * @param rightTop the half of the old page that stays until the sheet lands on it
	 * @param left     the half of the new page on the back of the sheet
	 * @param leftTop  the half of the new page uncovered by the lifting sheet
	 */
	public void setTurnPageImage(Bitmap right, Bitmap rightTop, Bitmap left, Bitmap leftTop) {
		oldFrontImage = right;
		oldStayImage = rightTop;
		newBackImage = left;
		newUnderImage = leftTop;
		progress = 0f;
		invalidate();
	}

	/**
	 * Starts the turn. Without animate the turn ends at once and the new page is shown.
	 */
	public void flip(boolean animate) {
		// Any frame still pending from an earlier turn is dropped, so two frame loops never run
		// together.
		handler.removeCallbacks(frameRunnable);
		flipping = true;
		progress = 0f;
		// Even without animation, finishFlip loads the new page and shows the pages, so the page
		// change always happens.
		if (!animate) {
			finishFlip();
			return;
		}
		setVisibility(View.VISIBLE);
		bringToFront();
		startTime = SystemClock.uptimeMillis();
		invalidate();
		handler.postDelayed(frameRunnable, FRAME_DELAY);
	}

	public boolean isFliping() {
		return flipping;
	}

	/**
	 * Blanks the effect: a running turn is dropped without loading a page (the caller has shown
	 * its page already, as after a jump) and the pages are shown again.
	 */
	public void drawBlack() {
		handler.removeCallbacks(frameRunnable);
		// The pages are shown again only if a turn had hidden them.
		boolean wasFlipping = flipping;
		flipping = false;
		clearImages();
		setVisibility(View.GONE);
		if (wasFlipping && Main.controller != null && Main.controller.motherBoardContainer != null)
			Main.controller.motherBoardContainer.setPageVisibility(View.VISIBLE);
	}

	/**
	 * Ends what is pending when playing stops: a turn still running is completed at once, so the
	 * book is left on its new page.
	 */
	public void clearflipEvent() {
		handler.removeCallbacks(frameRunnable);
		// The page is loaded only when a turn was running; otherwise nothing changes.
		if (flipping)
			finishFlip();
	}

	/**
	 * The sheet has landed: the new page is loaded and the pages are shown instead of the turn.
	 */
	private void finishFlip() {
		handler.removeCallbacks(frameRunnable);
		// flipping is cleared before onPageIndexChange, so isFliping is already false while the
		// new page loads.
		flipping = false;
		progress = 1f;
		// The four pictures are let go as soon as the turn ends.
		clearImages();
		setVisibility(View.GONE);
		// Without a controller, the effect hides but the pages stay as they are.
		if (Main.controller == null) {
			Log.e(DEV, "finishFlip without controller");
			return;
		}
		Main.controller.onPageIndexChange();
		if (Main.controller.motherBoardContainer != null)
			Main.controller.motherBoardContainer.setPageVisibility(View.VISIBLE);
	}

	private void clearImages() {
		newUnderImage = null;
		newBackImage = null;
		oldStayImage = null;
		oldFrontImage = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn outside a turn or while the view has no size.
		if (!flipping || !computeBookRect())
			return;

		// Any side other than leftToRight turns to the left.
		boolean toLeft = side != GlobalSetting.PageTurnSide.leftToRight;
		int spine = bookRect.centerX();
		Rect leftHalf = new Rect(bookRect.left, bookRect.top, spine, bookRect.bottom);
		Rect rightHalf = new Rect(spine, bookRect.top, bookRect.right, bookRect.bottom);
		Rect nearHalf = toLeft ? rightHalf : leftHalf;
		Rect farHalf = toLeft ? leftHalf : rightHalf;

		// What lies under the sheet: the staying half of the old page and the uncovered half of
		// the new one, darker near the spine while the sheet is still close to it.
		drawImage(canvas, oldStayImage, farHalf);
		drawImage(canvas, newUnderImage, nearHalf);
		// The shade falls from 90 at the start to 0 at the landing; for example, progress 0.5
		// gives 45.
		int underShade = (int) (90 * (1f - progress));
		if (underShade > 0) {
			shadePaint.setAlpha(underShade);
			canvas.drawRect(nearHalf, shadePaint);
		}

		// The sheet turns about the spine; seen from the front its width follows the cosine of
		// the angle, the front (old page) before it stands upright and the back (new page) after.
		float cos = (float) Math.cos(Math.PI * progress);
		float width = Math.abs(cos) * nearHalf.width();
		Bitmap sheetImage;
		// cos is positive up to progress 0.5. For example, 0 gives the full width; 0.75 gives cos
		// −0.71, so the back is 71% wide on the far half.
		if (cos >= 0) {
			sheetImage = oldFrontImage;
			if (toLeft)
				sheetRect.set(spine, bookRect.top, spine + width, bookRect.bottom);
			else
				sheetRect.set(spine - width, bookRect.top, spine, bookRect.bottom);
		} else {
			sheetImage = newBackImage;
			if (toLeft)
				sheetRect.set(spine - width, bookRect.top, spine, bookRect.bottom);
			else
				sheetRect.set(spine, bookRect.top, spine + width, bookRect.bottom);
		}
		// Around progress 0.5 the sheet is edge-on and under 1 px wide, so it is skipped.
		if (sheetRect.width() >= 1f) {
			if (sheetImage != null && !sheetImage.isRecycled())
				canvas.drawBitmap(sheetImage, null, sheetRect, bitmapPaint);
			else {
				// A missing or recycled picture is drawn as a white sheet. The shared paint is
				// then set back to black for the shading.
				shadePaint.setColor(Color.WHITE);
				shadePaint.setAlpha(255);
				canvas.drawRect(sheetRect, shadePaint);
				shadePaint.setColor(Color.BLACK);
			}
			// The sheet darkens as it stands up: 0 when flat and 120 when upright. For example,
			// cos 0.5 gives 60.
			shadePaint.setAlpha((int) (120 * (1f - Math.abs(cos))));
			canvas.drawRect(sheetRect, shadePaint);
		}
	}

	private void drawImage(Canvas canvas, Bitmap bitmap, Rect rect) {
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
	}

	/**
	 * The book's area in this view: the container's book size centred; the whole view when the
	 * container has no size yet.
	 */
	private boolean computeBookRect() {
		if (getWidth() <= 0 || getHeight() <= 0)
			return false;
		int width = getWidth();
		int height = getHeight();
		if (Main.controller != null && Main.controller.motherBoardContainer != null
				&& Main.controller.motherBoardContainer.getContainWidth() > 0
				&& Main.controller.motherBoardContainer.getContainHeight() > 0) {
			// The book is never larger than this view.
			width = Math.min(width, Main.controller.motherBoardContainer.getContainWidth());
			height = Math.min(height, Main.controller.motherBoardContainer.getContainHeight());
		}
		// Integer halves centre the book. For example, a view 1080 wide with a book 1000 wide
		// gives left 40.
		int left = (getWidth() - width) / 2;
		int top = (getHeight() - height) / 2;
		bookRect.set(left, top, left + width, top + height);
		return true;
	}
}
