package jalsanor.hamastars.ebook.EventFunction;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import jalsanor.hamastars.ebook.Controller;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Turns the pages while the book plays by itself (PlayState.play). Controller.playSoundAndJumpPage
 * either plays the page's narration with midiaComplete as its completion listener, or, when the
 * page has no narration, starts the timer with the page's interval. Either way the next visible
 * page follows; the page change then plays that page in turn.
 *
 * After the last page the play starts again from the first page when Config.autoPlayRepeat is
 * set, and stops otherwise. Stop, a mode change and leaving the book cancel a pending turn through
 * removeCallbacks and onDestroy.
 */
public class MediaEventFunction {
	final String DEV = "MediaEventFunction";
	/**
	 * Bound to the main looper, so the page always turns on the UI thread, whatever thread
	 * scheduled it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable nextPageRunnable = new Runnable() {
		@Override
		public void run() {
			turnToNextPage();
		}
	};

	/**
	 * Completion listener of the narration played with page turning.
	 */
	public MediaPlayer.OnCompletionListener midiaComplete = new MediaPlayer.OnCompletionListener() {
		// A pending timer turn is dropped before posting, so narration end and timer cannot both
		// turn the page.
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Posted, so the page change does not run inside the player's own callback while it
			// is being reused for the next page.
			handler.removeCallbacks(nextPageRunnable);
			handler.post(nextPageRunnable);
		}
	};

	public MediaEventFunction() {
	}

	/**
	 * Turns the page after the given number of seconds. A timer still pending is replaced.
	 */
	public void starTimer(int seconds) {
		handler.removeCallbacks(nextPageRunnable);
		// The delay is computed as a long so a large seconds value cannot overflow int; for
		// example, 5 gives 5000 ms. A delay of zero or less runs at once.
		handler.postDelayed(nextPageRunnable, seconds * 1000L);
	}

	public void removeCallbacks() {
		handler.removeCallbacks(nextPageRunnable);
	}

	/**
	 * Only the pending turn is dropped; the handler can still be used afterwards.
	 */
	public void onDestroy() {
		handler.removeCallbacks(nextPageRunnable);
	}

	private void turnToNextPage() {
		Controller controller = Main.controller;
		// Play may have been stopped, or the book left, after the turn was scheduled.
		if (controller == null || controller.playState != GlobalSetting.PlayState.play) {
			return;
		}
		// In the two-page modes the sheet's higher page decides whether a later page is left.
		int lastShownPage = controller.CurrentSlice;
		if (controller.playMode == GlobalSetting.PlayMode.doublePage
				|| controller.playMode == GlobalSetting.PlayMode.doublePageExam) {
			// For example, CurrentSlice 4 on a sheet showing pages 4 and 5 looks for a visible
			// page from 6 on.
			lastShownPage = Math.max(lastShownPage, Math.max(controller.SheetLeftPageIndex, controller.SheetRightPageIndex));
		}
		boolean hasNextPage = false;
		// Hidden pages are skipped; if every later page is hidden, this counts as the end of the
		// book.
		for (int i = lastShownPage + 1; i < controller.SliceCount; i++) {
			if (!Main.bookSettingController.isHiddenPage(i)) {
				hasNextPage = true;
				break;
			}
		}
		Log.d(DEV, "turnToNextPage CurrentSlice=" + controller.CurrentSlice + " hasNextPage=" + hasNextPage);
		if (hasNextPage) {
			controller.nextPage();
		} else if (Config.autoPlayRepeat) {
			controller.jumpPage(0);
		} else {
			controller.stop();
			// The play button shows play again now that the state is stop.
			controller.buttonController.buttonImageControl(null);
		}
	}
}
