package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * The bookcase's worker thread. The bookcase and the reader send it messages through the static
 * ChildHandler, each with a FliperBookCase.ImgObjPackage of one book:
 * <ul>
 * <li>2: a book was put on the shelf: load its cover and show it in the book's image views;</li>
 * <li>6: the cover of the book changed (its cache entry is already removed): load and show it
 * again;</li>
 * <li>17: the book's edit state changed (publish / re-edit): show or remove its "re-edit" mark.</li>
 * </ul>
 * Files are read on the worker thread; the views are changed on the UI thread, through the
 * bookcase layout when there is one.
 */
public class CommonThread {
	static final String DEV = "CommonThread";

	/** message: show the cover of a book just put on the shelf */
	private static final int LOAD_COVER = 2;
	/** message: load and show the cover of a book again */
	private static final int RELOAD_COVER = 6;
	/** message: show or remove the edit mark of a book */
	private static final int UPDATE_EDIT_MARK = 17;

	public static Handler ChildHandler = null;
	private static HandlerThread workerThread = null;
	private static RelativeLayout filperbookcase = null;
	/**
	 * Posts UI work when no bookcase layout is set.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	static {
		// Started when the class loads, so ChildHandler is never null for a sender that runs
		// before any constructor.
		startWorker();
	}

	/**
	 * @param parent the bookcase layout (null for a single book without bookcase)
	 * @param ctx the bookcase activity; the views the thread builds take the context of the
	 *            bookcase layout they are added to
	 */
	public CommonThread(RelativeLayout parent, Context ctx) {
		this(parent);
	}

	public CommonThread(RelativeLayout parent) {
		setFilperbookCase(parent);
	}

	/** Sets the bookcase layout whose books the thread updates and makes sure the thread runs. */
	public static void setFilperbookCase(RelativeLayout parent) {
		filperbookcase = parent;
		startWorker();
	}

	private static synchronized void startWorker() {
		// A running worker is reused; only a missing or ended one is replaced.
		if (workerThread != null && workerThread.isAlive())
			return;
		workerThread = new HandlerThread(DEV);
		workerThread.start();
		// Each new worker gets a new ChildHandler; senders must read the field anew rather than
		// keep an older handler.
		ChildHandler = new Handler(workerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages without a book package are logged and dropped.
				if (!(msg.obj instanceof FliperBookCase.ImgObjPackage)) {
					Log.e(DEV, "message " + msg.what + " without a book package");
					return;
				}
				FliperBookCase.ImgObjPackage pack = (FliperBookCase.ImgObjPackage) msg.obj;
				switch (msg.what) {
				case LOAD_COVER:
				// Both messages do the same work; RELOAD_COVER expects the sender to have removed
				// the cache entry already.
				case RELOAD_COVER:
					// The cover is read on the worker; showCover only posts the view change to the
					// UI thread.
					showCover(pack, loadCover(pack));
					break;
				case UPDATE_EDIT_MARK:
					showEditMark(pack);
					break;
				default:
					Log.e(DEV, "unknown message " + msg.what);
				}
			}
		};
	}

	/**
	 * Ends the thread when the bookcase is left: pending work is dropped and the thread stops.
	 * The next bookcase starts it again.
	 */
	public void release() {
		// Locks the same monitor as startWorker, so a stop and a restart never interleave.
		synchronized (CommonThread.class) {
			if (ChildHandler != null)
				ChildHandler.removeCallbacksAndMessages(null);
			if (workerThread != null)
				workerThread.quit();
			// Cleared so the next startWorker builds a new thread.
			workerThread = null;
		}
		filperbookcase = null;
	}

	/**
	 * Stops the timer that turns to the next page during auto-play, for instance when the page
	 * is released.
	 */
	public static void CancelNextPageTimer() {
		if (Main.controller != null && Main.controller.mediaEventFunction != null)
			Main.controller.mediaEventFunction.removeCallbacks();
	}

	private static void runOnUi(Runnable runnable) {
		// The field is read once, as release may clear it between the check and the post.
		RelativeLayout parent = filperbookcase;
		if (parent != null)
			parent.post(runnable);
		else
			uiHandler.post(runnable);
	}

	private static Bitmap loadCover(FliperBookCase.ImgObjPackage pack) {
		if (FliperBookCase.bookCache == null || pack.data == null)
			return null;
		// The cache is locked while a cover is read, since other threads use it too.
		synchronized (FliperBookCase.bookCache) {
			return FliperBookCase.bookCache.getImage(pack.data);
		}
	}

	private static void showCover(final FliperBookCase.ImgObjPackage pack, final Bitmap cover) {
		runOnUi(new Runnable() {
			public void run() {
				setCover(pack.img, cover);
				// A detail view that is the shelf view itself is set only once.
				if (pack.img_detail != null && pack.img_detail != pack.img)
					setCover(pack.img_detail, cover);
				if (pack.img != null)
					pack.img.setLongClickable(pack.longClickable);
			}
		});
	}

	/**
	 * Puts the cover into the view. A shelf cover view (wrap-content) gets the size of one book,
	 * turned for a landscape cover, like the box BookCaseLayer lays out for it; views with their
	 * own size keep it.
	 */
	private static void setCover(ImageView imageView, Bitmap cover) {
		if (imageView == null)
			return;
		imageView.setImageBitmap(cover);
		if (cover == null || FliperBookCase.bookCache == null)
			return;
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// Only a view that is wrap-content both ways is sized; views with their own size keep it.
		if (params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT
				&& params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// A square or wider cover takes the book box turned: with bookWidth 120 and bookHeight
			// 160, a 300x200 cover gets 160x120.
			if (cover.getWidth() >= cover.getHeight()) {
				params.width = FliperBookCase.bookCache.bookHeight;
				params.height = FliperBookCase.bookCache.bookWidth;
			} else {
				params.width = FliperBookCase.bookCache.bookWidth;
				params.height = FliperBookCase.bookCache.bookHeight;
			}
			imageView.setLayoutParams(params);
		}
	}

	/**
	 * Shows the "re-edit" mark on a book that is being edited (its folder holds the isEditBook
	 * marker) and removes it from a published one. The mark exists in the book editor's bookcase
	 * only, as in BookCaseLayer.
	 */
	private static void showEditMark(final FliperBookCase.ImgObjPackage pack) {
		if (pack.data == null || pack.data.FilePath == null)
			return;
		// The mark exists only in the book editor's package or the editor bookcase.
		if (!(Config.PackageName.equals("hamastars.ezbook") || FliperBookCase.IsGoEzB_BookCase))
			return;
		// The marker file is checked and the mark image read on the worker, before anything is
		// posted.
		final boolean isEditing = new File(pack.data.FilePath + "/" + Config.isEditBook).exists();
		final Bitmap mark = isEditing ? LoadAssetsImage.loadBitmap("toolbarbtn" + File.separator + "type"
				+ Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator + "btnreedit.png") : null;

		runOnUi(new Runnable() {
			public void run() {
				// The mark is placed beside the cover, so the cover must sit in a RelativeLayout.
				if (pack.img == null || !(pack.img.getParent() instanceof RelativeLayout))
					return;
				RelativeLayout link = (RelativeLayout) pack.img.getParent();

				View oldMark = null;
				// The remembered mark is used when it is still in this link; otherwise one is
				// looked up by its tag.
				if (pack.markLayout != null && pack.markLayout.getParent() == link) {
					oldMark = pack.markLayout;
				} else {
					for (int i = 0; i < link.getChildCount(); i++) {
						if (Config.isEditBook.equals(link.getChildAt(i).getTag())) {
							oldMark = link.getChildAt(i);
							break;
						}
					}
				}

				// No mark image means the book is not being edited, so any old mark is removed.
				if (mark == null) {
					if (oldMark != null)
						link.removeView(oldMark);
					return;
				}

				RelativeLayout markLayout;
				// An existing mark is reused, so repeated messages never stack marks.
				if (oldMark instanceof RelativeLayout) {
					markLayout = (RelativeLayout) oldMark;
				} else {
					markLayout = new RelativeLayout(link.getContext());
					// The corner flag is a square one third of the link's shorter side, at the
					// bottom right, as BookCaseLayer places it.
					int size = Math.min(link.getLayoutParams().width, link.getLayoutParams().height) / 3;
					RelativeLayout.LayoutParams markLR = new RelativeLayout.LayoutParams(size, size);
					markLR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					markLR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					markLayout.setLayoutParams(markLR);
					link.addView(markLayout);
				}
				// The tag lets a later message find this mark when markLayout is not set.
				markLayout.setTag(Config.isEditBook);
				markLayout.setBackgroundDrawable(new BitmapDrawable(link.getResources(), mark));
				pack.markLayout = markLayout;
			}
		});
	}
}
