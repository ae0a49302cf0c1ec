package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;

/**
 * 書本拖曳
 *
 * Touch listener of a book cover on the shelf (the cover's tag is its BookXmlData; link is the
 * cover's box on the shelf). A tap is left to the cover (it opens the book). A long press picks
 * the book up: the bookcase's moving book shows it under the finger, and dropping it elsewhere
 * moves the book there (FliperBookCase.MovingBook.finishMoving, which reorders the shelf and the
 * book list). A long press that is let go without moving opens the book's menu
 * (BookEventFunction.showBookMenu) when the cover allows long presses.
 */
public class BookImageDragEventFuntion implements View.OnTouchListener {
	final String DEV = "BookImageDragEventFuntion";

	/** the bookcase whose shelf holds the covers; set by the bookcase when it starts */
	public static FliperBookCase activity = null;

	private RelativeLayout link;
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	private View touchedView = null;
	private float downRawX, downRawY;
	private boolean pickedUp = false;
	private boolean moved = false;
	/**
	 * The scaled touch slop, in pixels for the screen density.
	 */
	private final int touchSlop;

	private Runnable pickUp = new Runnable() {
		public void run() {
			// The cover may have lost its tag or been released by the time the timeout fires.
			if (touchedView == null || !(touchedView.getTag() instanceof BookXmlData))
				return;
			BookXmlData book = (BookXmlData) touchedView.getTag();
			if (book.isDownloading)
				return;
			pickedUp = true;
			moved = false;

			// the cover forgets the press, so letting go does not open the book
			long now = SystemClock.uptimeMillis();
			// The cancel makes the cover drop its press, so neither its click nor its own long
			// press fires on release.
			MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			touchedView.onTouchEvent(cancel);
			cancel.recycle();
			ViewParent parent = touchedView.getParent();
			// The parent may no longer take over the gesture, so a scrolling shelf does not steal
			// the drag.
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);

			FliperBookCase.MovingBook movingBook = FliperBookCase.movingBook;
			if (movingBook != null) {
				movingBook.setImage(book);
				movingBook.setBeginPos(downRawX, downRawY);
				// It is placed at the down point before it is shown, so it never appears at its
				// last position.
				moveBookTo(downRawX, downRawY);
				movingBook.setVisibility(View.VISIBLE);
				movingBook.bringToFront();
			}
			link.setAlpha(0.5f);
		}
	};

	public BookImageDragEventFuntion(RelativeLayout link, Context context) {
		this.link = link;
		this.context = context;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchedView = v;
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			pickedUp = false;
			moved = false;
			// Returning false leaves the tap to the cover; the pick-up runs after the long-press
			// timeout unless removed first.
			handler.postDelayed(pickUp, ViewConfiguration.getLongPressTimeout());
			return false;

		case MotionEvent.ACTION_MOVE:
			if (pickedUp) {
				// moved is measured from the down point and stays true once set, so coming back to
				// the start still drops the book there.
				if (Math.abs(event.getRawX() - downRawX) > touchSlop || Math.abs(event.getRawY() - downRawY) > touchSlop)
					moved = true;
				moveBookTo(event.getRawX(), event.getRawY());
				return true;
			}
			// Moving past the slop before the timeout removes the pick-up, so a swipe stays a
			// scroll.
			if (Math.abs(event.getRawX() - downRawX) > touchSlop || Math.abs(event.getRawY() - downRawY) > touchSlop)
				handler.removeCallbacks(pickUp);
			return false;

		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(pickUp);
			if (pickedUp) {
				putDown();
				BookXmlData book = (v.getTag() instanceof BookXmlData) ? (BookXmlData) v.getTag() : null;
				if (moved) {
					if (FliperBookCase.movingBook != null)
						FliperBookCase.movingBook.finishMoving(event.getRawX(), event.getRawY());
				} else if (book != null && v.isLongClickable()) {
					// The bookcase activity is preferred as the dialog's context.
					BookEventFunction.showBookMenu(activity != null ? activity : context, book);
				}
				return true;
			}
			return false;

		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(pickUp);
			if (pickedUp) {
				putDown();
				return true;
			}
			return false;

		default:
			// Other actions, such as a second finger, are used up only while a book is carried.
			return pickedUp;
		}
	}

	/** Centres the moving book on the screen point. */
	private void moveBookTo(float rawX, float rawY) {
		FliperBookCase.MovingBook movingBook = FliperBookCase.movingBook;
		if (movingBook == null)
			return;
		int[] origin = new int[2];
		View parent = (View) movingBook.getParent();
		if (parent != null)
			parent.getLocationOnScreen(origin);
		// Screen points become the parent's coordinates: raw x 500 with the parent at 120 gives
		// 380.
		movingBook.updateXY((int) rawX - origin[0], (int) rawY - origin[1]);
	}

	private void putDown() {
		pickedUp = false;
		if (FliperBookCase.movingBook != null)
			FliperBookCase.movingBook.setVisibility(View.INVISIBLE);
		link.setAlpha(1f);
		// Clearing it makes a late pick-up do nothing.
		touchedView = null;
	}
}
