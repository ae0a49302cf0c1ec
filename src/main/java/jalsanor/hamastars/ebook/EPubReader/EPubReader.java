/*
 * Runs the ePub reader screen. onCreate stores the screen size, the page size and the default
 * scroll and text scale in EPubGlobalValue, and creates every controller in the static fields. It
 * then builds the layout, unpacks the book on a worker thread and calls openBook back on the UI
 * thread. openBook parses the book, sets up fixed layout or reflowable reading, and opens the page
 * saved in ReadingProgress or the first page. onPause writes the current page, scroll and text
 * scale back to ReadingProgress. The bar's buttons and seek bar do nothing until openBook has set
 * ePubBookProperty.
 */
package jalsanor.hamastars.ebook.EPubReader;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;
import jalsanor.hamastars.ebook.EPubReader.Content.EPubWebView;
import jalsanor.hamastars.ebook.EPubReader.Controller.ContentController;
import jalsanor.hamastars.ebook.EPubReader.Controller.JavascriptController;
import jalsanor.hamastars.ebook.EPubReader.Controller.LoadDoublePage;
import jalsanor.hamastars.ebook.EPubReader.Controller.LoadSinglePage;
import jalsanor.hamastars.ebook.EPubReader.Controller.LoadedPageController;
import jalsanor.hamastars.ebook.EPubReader.Controller.LoadingPageController;
import jalsanor.hamastars.ebook.EPubReader.Controller.NoteController;
import jalsanor.hamastars.ebook.EPubReader.Controller.PreLoadController;
import jalsanor.hamastars.ebook.EPubReader.Database.EPubDatabaseOpenHelper;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * ePub 閱讀器
 *
 * Reads the ePub of a bookcase book: &lt;book folder&gt;/&lt;book folder name&gt;.epub, the book
 * folder handed over by Config.setTargetDirectoryPath (OpenBookOperation). The ePub is unpacked
 * into &lt;book folder&gt;/ePubContent once (again when the ePub is newer) and its page files show in
 * WebViews: one side in portrait, two in landscape. A reflowable book flows in columns of one page
 * and its text size can be changed; a fixed layout book shows one page file per page. The bar at
 * the bottom has the text size buttons and the seek bar of the pages. Where the book was left and
 * its text size are kept in the ePub database (ReadingProgress).
 */
public class EPubReader extends Activity {
	private static final String TAG = "EPubReader";
	private static final String CONTENT_FOLDER = "ePubContent";

	public enum JumpPageType {
		none, normal, differentPageFootnote, samePageFootnote, search
	}

	/**
	 * barButton ties bigger or smaller to each text size button, and a click hands that mode to
	 * ePubBookContent.changeTextSize.
	 */
	public enum TextSizeChangedMode {
		none, bigger, smaller
	}

	/**
	 * These statics are shared with the controllers and page views. onCreate replaces or resets
	 * every one of them, so a reader opened again never keeps the previous book's objects.
	 */
	public static ContentController contentController = null;
	public static JavascriptController javascriptController = null;
	public static NoteController reFlowableNoteController = null;
	public static NoteController fixedLayoutNoteController = null;
	public static PreLoadController preLoadController = null;
	public static LoadSinglePage loadSinglePage = null;
	public static LoadDoublePage loadDoublePage = null;
	public static LoadingPageController loadingPageController = null;
	public static LoadedPageController loadedPageController = null;
	public static EPubBookContent ePubBookContent = null;
	/**
	 * Null until openBook parses the unpacked book. The bar's listeners check it, so nothing jumps
	 * or resizes before the book is open.
	 */
	public static EPubBookProperty ePubBookProperty = null;
	public static EPubPageList ePubPageList = null;
	public static SeekBar pageSeekBar = null;
	public static TextView seekBarPageView = null;
	public static RelativeLayout progressCircleLayout = null;
	public static LinearLayout readerBar = null;

	/**
	 * Set only after openBook succeeds. onPause checks it so that no progress is written while
	 * unpacking is still running or after the book failed to open.
	 */
	private boolean isBookOpen = false;
	private TextView smallerTextButton;
	private TextView biggerTextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, which comes further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GlobalSetting.currentActivity = this;
		Config.ScreenWidth = Utility.getScreenSize(this)[0];
		Config.ScreenHeight = Utility.getScreenSize(this)[1];
		if (GlobalSetting.ePubDatabaseOpenHelper == null)
			GlobalSetting.ePubDatabaseOpenHelper = new EPubDatabaseOpenHelper(this);

		// Two pages side by side only in landscape. For example, a 1280×800 screen gives two page
		// views of 640×800, and an 800×1280 screen gives one of 800×1280.
		boolean isDoublePage = Config.ScreenWidth > Config.ScreenHeight;
		EPubGlobalValue.bookPath = Config.getTargetDirectoryPath();
		EPubGlobalValue.webViewWidth = isDoublePage ? Config.ScreenWidth / 2 : Config.ScreenWidth;
		EPubGlobalValue.webViewHeight = Config.ScreenHeight;
		EPubGlobalValue.webViewModifiedHeight = EPubGlobalValue.webViewHeight;
		EPubGlobalValue.scrollXOffset = 0;
		// These are the defaults. openBook later replaces textSizeScale with the saved value when
		// the saved page is still in the book.
		EPubGlobalValue.textSizeScale = 100;
		// Reset because the static still holds the previous book. Keeping it null blocks the bar
		// until this book is open.
		ePubBookProperty = null;

		contentController = new ContentController();
		javascriptController = new JavascriptController();
		reFlowableNoteController = new NoteController(0);
		fixedLayoutNoteController = new NoteController(1);
		preLoadController = new PreLoadController();
		loadSinglePage = new LoadSinglePage(this);
		loadDoublePage = new LoadDoublePage(this);
		loadingPageController = new LoadingPageController();
		loadedPageController = new LoadedPageController(this);
		ePubBookContent = new EPubBookContent();

		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setBackgroundColor(Color.WHITE);
		setContentView(mainLayout);

		// INVISIBLE rather than GONE, so this view is still laid out at exactly one page's size
		// for EPubPageList. It is added first, so it lies under the pages.
		EPubWebView countView = new EPubWebView(this);
		countView.setVisibility(View.INVISIBLE);
		mainLayout.addView(countView, new RelativeLayout.LayoutParams(EPubGlobalValue.webViewWidth, EPubGlobalValue.webViewHeight));
		ePubPageList = new EPubPageList(countView);

		LinearLayout pagesLayout = new LinearLayout(this);
		pagesLayout.setBackgroundColor(Color.WHITE);
		mainLayout.addView(pagesLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		EPubGlobalValue.firstWebView = new EPubContentLoader(this);
		EPubGlobalValue.secondWebView = new EPubContentLoader(this);
		EPubGlobalValue.currentTouchedContentLoader = EPubGlobalValue.firstWebView;
		// Both loaders get width 0 and weight 1. When the second one is GONE in portrait, the
		// first takes the whole width.
		pagesLayout.addView(EPubGlobalValue.firstWebView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		pagesLayout.addView(EPubGlobalValue.secondWebView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		EPubGlobalValue.secondWebView.setVisibility(isDoublePage ? View.VISIBLE : View.GONE);

		// The bar is added after the pages, so it draws over them. The progress circle is added
		// last and covers everything.
		mainLayout.addView(createBar(), barParams());

		progressCircleLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		circleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressCircleLayout.addView(new ProgressBar(this), circleParams);
		mainLayout.addView(progressCircleLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		final File bookFolder = new File(EPubGlobalValue.bookPath);
		// Unpacking can take long, so it runs off the UI thread. unpack returns null on failure,
		// and that null is still passed to openBook.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File contentFolder = unpack(bookFolder);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If the reader was closed during unpacking, the book is not opened.
						if (!isFinishing())
							openBook(contentFolder);
					}
				});
			}
		}).start();
	}

	private RelativeLayout.LayoutParams barParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		return params;
	}

	/** the bar: text smaller, text bigger, seek bar, page number */
	private View createBar() {
		readerBar = new LinearLayout(this);
		readerBar.setGravity(Gravity.CENTER_VERTICAL);
		readerBar.setBackgroundColor(Color.argb(0xDD, 0x33, 0x33, 0x33));
		smallerTextButton = barButton("A-", TextSizeChangedMode.smaller);
		biggerTextButton = barButton("A+", TextSizeChangedMode.bigger);

		pageSeekBar = new SeekBar(this);
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only a drag updates the label, shown as the formatted progress, " / ", and the
				// total, for example "12 / 240". The jump itself waits for the release.
				if (fromUser)
					seekBarPageView.setText(ePubPageList.seekBarTextFormat(progress) + " / " + EPubPageList.totalPage);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Jumping only on release keeps a drag from loading pages at every step.
				if (ePubBookProperty != null)
					contentController.jumpToBookPage(seekBar.getProgress());
			}
		});
		// The seek bar's weight makes it take all the width left over by the buttons and the page
		// label.
		readerBar.addView(pageSeekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		seekBarPageView = new TextView(this);
		seekBarPageView.setTextColor(Color.WHITE);
		seekBarPageView.setPadding(10, 0, 20, 0);
		readerBar.addView(seekBarPageView);
		return readerBar;
	}

	/**
	 * Each button adds itself to readerBar, so readerBar must already exist. The call order in
	 * createBar sets the bar's order: A-, A+, seek bar, page label.
	 */
	private TextView barButton(String text, final TextSizeChangedMode mode) {
		TextView button = new TextView(this);
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setTextSize(20f);
		button.setPadding(20, 10, 20, 10);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ePubBookProperty != null)
					ePubBookContent.changeTextSize(mode);
			}
		});
		readerBar.addView(button);
		return button;
	}

	/**
	 * The folder the ePub is unpacked in, or null when there is no ePub that can be unpacked.
	 */
	private File unpack(File bookFolder) {
		// For a book folder named Book1, the ePub is Book1/Book1.epub and it is unpacked into
		// Book1/ePubContent.
		File ePubFile = new File(bookFolder, bookFolder.getName() + ".epub");
		File contentFolder = new File(bookFolder, CONTENT_FOLDER);
		File container = new File(contentFolder, "META-INF/container.xml");
		File unpacked = new File(contentFolder, ".unpacked");
		// The .unpacked marker means a finished unpack. File.lastModified returns 0 for a missing
		// file, so a missing ePub never triggers a new unpack over existing content.
		if (unpacked.isFile() && unpacked.lastModified() >= ePubFile.lastModified())
			return contentFolder;
		try {
			// The marker is deleted before unzipping and created only after unzipping returns. An
			// unpack that fails halfway therefore leaves no marker, and the next open unpacks
			// again.
			unpacked.delete();
			EPubUtility.unzip(ePubFile, contentFolder);
			container.setLastModified(System.currentTimeMillis());
			unpacked.createNewFile();
			return contentFolder;
		} catch (Exception e) {
			EPubUtility.logMsg(TAG, "unpack", ePubFile + " " + e.toString());
			return null;
		}
	}

	private void openBook(File contentFolder) {
		try {
			// If parsing fails, a toast is shown and the reader closes. ePubBookProperty stays
			// null and isBookOpen stays false, so onPause saves nothing.
			ePubBookProperty = new EPubBookProperty(contentFolder);
		} catch (Exception e) {
			EPubUtility.logMsg(TAG, "openBook", "Exception e: " + e.toString());
			new ToastMsg(this, Utility.getString("bookOpenFailed", "無法開啟書本"));
			finish();
			return;
		}
		// The page count is read back from the second view's visibility, which onCreate set from
		// the screen's orientation.
		boolean isDoublePage = EPubGlobalValue.secondWebView.getVisibility() == View.VISIBLE;
		if (ePubBookProperty.isFixedLayout()) {
			// fullScreenType is 2 for a fixed layout book shown two pages at a time, 1 for fixed
			// layout single page, and 0 for reflowable.
			EPubGlobalValue.fullScreenType = isDoublePage ? 2 : 1;
			smallerTextButton.setVisibility(View.GONE);
			biggerTextButton.setVisibility(View.GONE);
			EPubContentLoader[] loaders = { EPubGlobalValue.firstWebView, EPubGlobalValue.secondWebView };
			for (EPubContentLoader loader : loaders) {
				EPubWebView[] contents = { loader.backwardContent, loader.currentContent, loader.forwardContent };
				for (EPubWebView content : contents) {
					// All six page views get these settings (backward, current and forward in each
					// loader). The WebView then follows the page's viewport and zooms out to fit
					// the whole fixed layout page.
					content.getSettings().setUseWideViewPort(true);
					content.getSettings().setLoadWithOverviewMode(true);
				}
			}
		} else {
			EPubGlobalValue.fullScreenType = 0;
		}
		isBookOpen = true;

		String url = "file://" + ePubBookProperty.getPageUrlList().get(0);
		int scrollX = 0;
		// Only the newest row for this book is read (highest _ID, limit 1).
		Cursor cursor = progressDatabase().query("ReadingProgress", new String[] { "PageUrl", "ScrollPosition", "TextSizeScale" },
				"BookPath = ?", new String[] { EPubGlobalValue.bookPath }, null, null, "_ID DESC", "1");
		try {
			// The saved page is used only while it still belongs to the book. Otherwise reading
			// starts at the first page with scroll 0 and text scale 100.
			if (cursor.moveToFirst() && ePubBookProperty.getPageUrlList().contains(cursor.getString(0))) {
				url = "file://" + cursor.getString(0);
				scrollX = cursor.getInt(1);
				EPubGlobalValue.textSizeScale = cursor.getInt(2);
			}
		} finally {
			cursor.close();
		}
		ePubPageList.restartHandler();
		contentController.openPage(url, scrollX);
	}

	private SQLiteDatabase progressDatabase() {
		return GlobalSetting.ePubDatabaseOpenHelper.getWritableDatabase();
	}

	/** Keeps where the book is left and its text size. */
	@Override
	protected void onPause() {
		super.onPause();
		// A negative index means the current view shows no page file of the book, and then nothing
		// is saved. ePubBookProperty is only dereferenced after isBookOpen is checked.
		int index = EPubUtility.urlToFilePageIndex(EPubGlobalValue.firstWebView.currentContent.getUrl());
		if (!isBookOpen || index < 0)
			return;
		ContentValues values = new ContentValues();
		values.put("BookPath", EPubGlobalValue.bookPath);
		values.put("PageUrl", ePubBookProperty.getPageUrlList().get(index));
		values.put("ScrollPosition", EPubGlobalValue.firstWebView.scrollPosition);
		values.put("TextSizeScale", EPubGlobalValue.textSizeScale);
		// The time is stored as text, in milliseconds since the epoch.
		values.put("ModifyTime", String.valueOf(System.currentTimeMillis()));
		SQLiteDatabase db = progressDatabase();
		// Deleting before inserting keeps one row per book, which is the row openBook reads back.
		db.delete("ReadingProgress", "BookPath = ?", new String[] { EPubGlobalValue.bookPath });
		db.insert("ReadingProgress", null, values);
	}

	@Override
	protected void onDestroy() {
		// The page list is stopped before the Activity is torn down.
		ePubPageList.stop();
		super.onDestroy();
	}
}
