package jalsanor.hamastars.ebook.bookcaseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 書櫃清單
 *
 * The list view of the bookcase (the "detail" view beside the shelves): one row per book with its
 * cover and, as the bookcase settings choose, its name, author, outline and introduction. A tap
 * on a row opens the book; a long press opens the book's menu when the bookcase allows it. A book
 * that is downloading shows its progress, and with the download offset enabled a button to pause
 * and go on. When the list shows a search (isPreview), the keyword is marked in the texts.
 * Covers are loaded on the bookcase's worker thread (CommonThread).
 */
public class BookCaseDetailView extends LinearLayout {
	String DEV = "BookCaseDetailView";

	private static final int HIGHLIGHT_COLOR = Color.rgb(0xFF, 0xE0, 0x70);

	private Context context;
	private ScrollView parentScrollView;
	private int screenWidth, screenHeight;
	private boolean isPreview;
	private String keyword;
	private boolean isNewtonCase;
	private boolean showAuthor, showBookName, showOutline, showIntro;
	private FliperBookCase parentFliperBookCase = null;

	private final int coverWidth, coverHeight, rowPadding;

	/** the books of the list with what appendBook got, in list order */
	private ArrayList<Entry> entries = new ArrayList<Entry>();
	private TextView emptyView = null;

	private static class Entry {
		BookXmlData book;
		boolean longClickable;
		Thread downloadThread;
		boolean isDownloading;
		RelativeLayout row;
	}

	/**
	 * @param parent the scroll view the list is in
	 * @param screenWidth width of the screen
	 * @param screenHeight height of the screen
	 * @param topMargin space above the first row
	 * @param isPreview the list shows the result of a search for keyword
	 * @param keyword the search keyword ("" without a search)
	 * @param isNewtonCase the simple bookcase: rows have no long-press menu
	 */
	public BookCaseDetailView(Context context, ScrollView parent, int screenWidth, int screenHeight, int topMargin, boolean isPreview,
			String keyword, boolean isNewtonCase, boolean showAuthor, boolean showBookName, boolean showOutline, boolean showIntro) {
		super(context);
		this.context = context;
		this.parentScrollView = parent;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.isPreview = isPreview;
		this.keyword = (keyword == null) ? "" : keyword;
		this.isNewtonCase = isNewtonCase;
		this.showAuthor = showAuthor;
		this.showBookName = showBookName;
		this.showOutline = showOutline;
		this.showIntro = showIntro;

		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		if (FliperBookCase.bookCache != null) {
			coverWidth = FliperBookCase.bookCache.bookWidth * 2 / 3;
			coverHeight = FliperBookCase.bookCache.bookHeight * 2 / 3;
		} else {
			coverWidth = (int) (80 * ratio);
			coverHeight = (int) (106 * ratio);
		}
		rowPadding = (int) (8 * ratio);

		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = topMargin;
		setLayoutParams(params);
		showEmptyHint();
	}

	public void setParentFliperBookCase(FliperBookCase fliperBookCase) {
		this.parentFliperBookCase = fliperBookCase;
	}

	/**
	 * Adds a row for the book at the end of the list.
	 *
	 * @param longClickable a long press opens the book's menu
	 * @param downloadThread the book's download (a DownLoader.MyDownloadThread) while it downloads
	 * @param isDownloading the book is in the download queue
	 */
	public void appendBook(BookXmlData book, boolean longClickable, Thread downloadThread, boolean isDownloading) {
		if (book == null)
			return;
		Entry entry = new Entry();
		entry.book = book;
		entry.longClickable = longClickable;
		entry.downloadThread = downloadThread;
		entry.isDownloading = isDownloading;
		entries.add(entry);
		addRow(entry);
	}

	/** Removes every row. */
	public void clearAll() {
		for (Entry entry : entries) {
			if (entry.row != null)
				removeView(entry.row);
		}
		entries.clear();
		showEmptyHint();
	}

	/**
	 * Shows the book's information in its row again after it changed.
	 *
	 * @param _isSubX the list shows part of the books (a search): a book without a row stays out;
	 *            otherwise it gets a row at the end
	 * @param resetList all rows are built again, in the list's order
	 */
	public void updateDetailArea(BookXmlData bookXmlData, boolean _isSubX, boolean resetList) {
		if (bookXmlData == null)
			return;
		Entry found = null;
		for (Entry entry : entries) {
			if (entry.book == bookXmlData || (entry.book.FilePath != null && entry.book.FilePath.equals(bookXmlData.FilePath))) {
				entry.book = bookXmlData;
				if (!bookXmlData.isDownloading)
					entry.isDownloading = false;
				found = entry;
			}
		}
		if (found == null && !_isSubX) {
			appendBook(bookXmlData, !isNewtonCase, null, false);
			return;
		}
		if (resetList) {
			ArrayList<Entry> all = new ArrayList<Entry>(entries);
			for (Entry entry : all) {
				if (entry.row != null)
					removeView(entry.row);
				entry.row = null;
			}
			for (Entry entry : all)
				addRow(entry);
		} else if (found != null && found.row != null) {
			int index = indexOfChild(found.row);
			removeView(found.row);
			found.row = null;
			addRow(found);
			if (index >= 0 && found.row != null) {
				removeView(found.row);
				addView(found.row, Math.min(index, getChildCount()));
			}
		}
	}

	private void showEmptyHint() {
		if (!isPreview) {
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			return;
		}
		if (emptyView == null) {
			emptyView = new TextView(context);
			emptyView.setText(Utility.getString("noSearchedBook", "查無符合的書籍"));
			emptyView.setTextColor(Color.DKGRAY);
			emptyView.setTextSize(18f);
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setPadding(rowPadding, rowPadding * 4, rowPadding, rowPadding * 4);
			addView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void addRow(final Entry entry) {
		final BookXmlData book = entry.book;
		RelativeLayout row = new RelativeLayout(context);
		row.setPadding(rowPadding, rowPadding, rowPadding, rowPadding);
		row.setBackgroundColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF));
		row.setTag(book);

		// cover
		RelativeLayout coverLayout = new RelativeLayout(context);
		coverLayout.setId(View.generateViewId());
		ImageView cover = new ImageView(context);
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cover.setBackgroundColor(Color.WHITE);
		cover.setTag(book);
		coverLayout.addView(cover, new RelativeLayout.LayoutParams(coverWidth, coverHeight));
		row.addView(coverLayout, new RelativeLayout.LayoutParams(coverWidth, coverHeight));

		// texts
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.RIGHT_OF, coverLayout.getId());
		textParams.leftMargin = rowPadding * 2;
		row.addView(texts, textParams);

		String name = (book.BookName != null && !book.BookName.equals("")) ? book.BookName : folderName(book);
		if (showBookName)
			texts.addView(textView(name, 20f, Color.BLACK, true, 2));
		if (showAuthor && notEmpty(book.Author))
			texts.addView(textView(Utility.getString("bookAuthor", "作者") + "：" + book.Author, 15f, Color.DKGRAY, false, 1));
		if (showOutline && notEmpty(book.Outline))
			texts.addView(textView(book.Outline, 15f, Color.DKGRAY, false, 2));
		if (showIntro && notEmpty(book.Introduction))
			texts.addView(textView(book.Introduction, 14f, Color.GRAY, false, 3));

		FliperBookCase.ImgObjPackage pack;
		if (entry.isDownloading) {
			book.isDownloading = true;
			ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setMax(100);
			progressBar.setProgress(progressOf(entry.downloadThread));
			texts.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (12 * CheckDeviceLayout.scaledRatioByDpi())));

			ImageView stateButton = createStateButton(entry.downloadThread);
			RelativeLayout.LayoutParams stateParams = new RelativeLayout.LayoutParams(coverWidth / 2, coverWidth / 2);
			stateParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			coverLayout.addView(stateButton, stateParams);

			pack = new FliperBookCase.ImgObjPackage(cover, book, progressBar, null, "detail", stateButton, pauseDownload, resumeDownload);
			pack.set_imageLayout_detail(row);
		} else {
			pack = new FliperBookCase.ImgObjPackage(cover, book);
		}
		pack.longClickable = entry.longClickable && !isNewtonCase;

		View.OnClickListener open = new View.OnClickListener() {
			public void onClick(View v) {
				if (book.isDownloading) {
					new ToastMsg(context, Utility.getString("fileDownloading", "檔案下載中"));
					return;
				}
				OpenBookOperation.getSelf().startBook(context, book);
			}
		};
		row.setOnClickListener(open);
		cover.setOnClickListener(open);
		if (entry.longClickable && !isNewtonCase) {
			View.OnLongClickListener menu = new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					BookEventFunction.showBookMenu(context, book);
					return true;
				}
			};
			row.setOnLongClickListener(menu);
			cover.setOnLongClickListener(menu);
		}

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams.bottomMargin = Math.max(1, rowPadding / 4);
		addView(row, rowParams);
		entry.row = row;
		showEmptyHint();

		if (CommonThread.ChildHandler != null)
			CommonThread.ChildHandler.sendMessage(CommonThread.ChildHandler.obtainMessage(2, pack));
	}

	/** The pause / go on button of a downloading book (only with the download offset). */
	private ImageView createStateButton(Thread downloadThread) {
		ImageView button = new ImageView(context);
		button.setTag(downloadThread);
		boolean canPause = downloadThread instanceof DownLoader.MyDownloadThread
				&& ((DownLoader.MyDownloadThread) downloadThread).isEnableOffsetDownload()
				&& !((DownLoader.MyDownloadThread) downloadThread).isDownloaded();
		if (!canPause) {
			button.setVisibility(View.GONE);
			return button;
		}
		DownLoader.MyDownloadThread thread = (DownLoader.MyDownloadThread) downloadThread;
		if (thread.isPause()) {
			setStateImage(button, "book_download.png");
			button.setOnClickListener(resumeDownload);
		} else {
			setStateImage(button, "book_canceldownload.png");
			button.setOnClickListener(pauseDownload);
		}
		return button;
	}

	private void setStateImage(View button, String assetName) {
		Bitmap icon = LoadAssetsImage.loadBitmap(assetName, Bitmap.Config.ARGB_8888);
		if (icon != null)
			button.setBackground(new BitmapDrawable(getResources(), icon));
		else
			button.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
	}

	private View.OnClickListener pauseDownload = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() instanceof DownLoader.MyDownloadThread)
				((DownLoader.MyDownloadThread) v.getTag()).pause();
			setStateImage(v, "book_download.png");
			v.setOnClickListener(resumeDownload);
		}
	};

	private View.OnClickListener resumeDownload = new View.OnClickListener() {
		public void onClick(View v) {
			if (!(v.getTag() instanceof DownLoader.MyDownloadThread))
				return;
			// one book downloads at a time
			if (DownloadQueue.isHaveBookDownloading()) {
				new ToastMsg(context, Utility.getString("otherBookDownloading", "尚有其他電子書下載中"));
				return;
			}
			((DownLoader.MyDownloadThread) v.getTag()).restart();
			setStateImage(v, "book_canceldownload.png");
			v.setOnClickListener(pauseDownload);
		}
	};

	private int progressOf(Thread downloadThread) {
		if (!(downloadThread instanceof DownLoader.MyDownloadThread))
			return 0;
		DownLoader.MyDownloadThread thread = (DownLoader.MyDownloadThread) downloadThread;
		if (thread.getTotalSize() <= 0)
			return 0;
		return (int) ((long) thread.getDownloadOffset() * 100 / thread.getTotalSize());
	}

	private TextView textView(String text, float size, int color, boolean bold, int maxLines) {
		TextView view = new TextView(context);
		view.setText(mark(text));
		view.setTextSize(size);
		view.setTextColor(color);
		if (bold)
			view.setTypeface(null, Typeface.BOLD);
		view.setMaxLines(maxLines);
		view.setEllipsize(TextUtils.TruncateAt.END);
		return view;
	}

	/** The text with the search keyword marked (only in a search). */
	private CharSequence mark(String text) {
		if (!isPreview || keyword.equals("") || text == null)
			return text;
		SpannableString marked = new SpannableString(text);
		String lowerText = text.toLowerCase(Locale.getDefault());
		String lowerKeyword = keyword.toLowerCase(Locale.getDefault());
		int start = lowerText.indexOf(lowerKeyword);
		while (start >= 0 && !lowerKeyword.equals("")) {
			marked.setSpan(new BackgroundColorSpan(HIGHLIGHT_COLOR), start, Math.min(text.length(), start + lowerKeyword.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = lowerText.indexOf(lowerKeyword, start + lowerKeyword.length());
		}
		return marked;
	}

	private static boolean notEmpty(String text) {
		return text != null && !text.trim().equals("");
	}

	private static String folderName(BookXmlData book) {
		if (book.FilePath == null)
			return "";
		return book.FilePath.substring(book.FilePath.lastIndexOf('/') + 1);
	}
}
