// Stand-in for the android-pdf-viewer library (com.github.barteksc, in the modified form this app calls; not served by Maven Central): only the members this app calls.
package com.github.barteksc.pdfviewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows PDF pages one below the other at the view's width, rendered with PDFBox, and scrolls them
 * vertically by touch.
 * <ul>
 * <li>Page numbers count from 0, as in the published library.</li>
 * <li>fromFile(file).pages(...).load() shows the chosen pages (all pages without pages()). Numbers
 * outside the document are left out. When loading is done, the loaded handler gets a Message
 * (arg1 = the document's page count).</li>
 * <li>getPageImages(int[]) renders the given pages and sends the bitmap handler a Message whose obj
 * is a HashMap&lt;Integer, Bitmap&gt; from page number to its image. Numbers outside the document
 * are left out.</li>
 * <li>When a touch scroll ends, the scroll-finished handler gets a Message whose obj is a
 * HashMap&lt;String, Float&gt; with "x" (always 0) and "y" (the distance scrolled down from the top,
 * in pixels, out of getTotalHeight()).</li>
 * </ul>
 * The document is read and pages are rendered on one background thread; the pages in view are
 * rendered before the loaded message is sent, the others when they scroll into view, and pages far
 * from view are freed. load() may be called from any thread.
 */
public class PDFView extends View {
	private static final String TAG = "PDFView";
	private static final int MAX_RENDER_WIDTH = 1600;
	private static final int MAX_PRELOADED_PAGES = 4;

	/** PDFBox work of every PDFView runs on this one thread, so each document is used by one thread. */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "PDFView-render");
		thread.setDaemon(true);
		return thread;
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AtomicInteger generation = new AtomicInteger();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint blankPaint = new Paint();
	private final RectF pageRect = new RectF();

	private Handler bitmapHandler;
	private Handler loadedHandler;
	private Handler scrollFinishedHandler;

	// Main-thread state: the pages shown (document indices), their height/width ratios, the
	// rendered bitmaps by position and the positions being rendered.
	private int[] shownPages = new int[0];
	private float[] pageRatios = new float[0];
	private final SparseArray<Bitmap> rendered = new SparseArray<Bitmap>();
	private final Set<Integer> pending = new HashSet<Integer>();
	private float offsetY;
	private float lastTouchY;
	private boolean scrolled;
	private volatile int pageCount;

	// Worker-thread state: the open document behind the shown pages.
	private PDDocument document;
	private PDFRenderer renderer;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		blankPaint.setColor(Color.WHITE);
	}

	public void setBitmapHandler(Handler handler) {
		bitmapHandler = handler;
	}

	public void setLoadedHandler(Handler handler) {
		loadedHandler = handler;
	}

	public void setScrollFinishedHandler(Handler handler) {
		scrollFinishedHandler = handler;
	}

	public Configurator fromFile(File file) {
		return new Configurator(file);
	}

	/** The page count of the last loaded document (0 before the first load ends). */
	public int getPageCount() {
		return pageCount;
	}

	/** The height of all shown pages at the view's width, in pixels. */
	public float getTotalHeight() {
		float total = 0;
		for (float ratio : pageRatios)
			total += ratio * getWidth();
		return total;
	}

	/** Frees the rendered pages, closes the document and drops loads still running. */
	public void recycle() {
		generation.incrementAndGet();
		mainHandler.post(() -> {
			clearRendered();
			shownPages = new int[0];
			pageRatios = new float[0];
			pageCount = 0;
			offsetY = 0;
			invalidate();
		});
		WORKER.execute(this::closeDocument);
	}

	public class Configurator {
		private final File file;
		private int[] pages;

		private Configurator(File file) {
			this.file = file;
		}

		/** The pages to show, in this order. */
		public Configurator pages(int... pages) {
			this.pages = pages;
			return this;
		}

		public void load() {
			final int loadGeneration = generation.incrementAndGet();
			final int[] chosen = pages;
			final int width = renderWidth();
			final int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
			WORKER.execute(() -> loadDocument(file, chosen, width, height, loadGeneration));
		}

		/** Renders the given pages and sends them to the bitmap handler. */
		public void getPageImages(int[] pages) {
			final int[] chosen = pages.clone();
			final int width = renderWidth();
			WORKER.execute(() -> renderPageImages(file, chosen, width));
		}
	}

	private int renderWidth() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(1, Math.min(width, MAX_RENDER_WIDTH));
	}

	// ---- worker thread ----

	private void loadDocument(File file, int[] chosen, int width, int height, int loadGeneration) {
		closeDocument();
		try {
			document = Loader.loadPDF(file);
			renderer = new PDFRenderer(document);
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + file + ": " + e);
			closeDocument();
			return;
		}
		final int count = document.getNumberOfPages();
		List<Integer> indices = new ArrayList<Integer>();
		if (chosen == null) {
			for (int i = 0; i < count; i++)
				indices.add(i);
		} else {
			for (int page : chosen)
				if (page >= 0 && page < count)
					indices.add(page);
		}
		final int[] pages = new int[indices.size()];
		final float[] ratios = new float[pages.length];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = indices.get(i);
			ratios[i] = ratio(document.getPage(pages[i]));
		}
		// The pages seen at the top are ready before the loaded message.
		final SparseArray<Bitmap> first = new SparseArray<Bitmap>();
		float top = 0;
		for (int i = 0; i < pages.length && i < MAX_PRELOADED_PAGES && (i == 0 || top < height); i++) {
			Bitmap bitmap = renderPage(pages[i], width);
			if (bitmap != null)
				first.put(i, bitmap);
			top += ratios[i] * width;
		}
		mainHandler.post(() -> {
			if (loadGeneration != generation.get()) {
				for (int i = 0; i < first.size(); i++)
					first.valueAt(i).recycle();
				return;
			}
			clearRendered();
			shownPages = pages;
			pageRatios = ratios;
			for (int i = 0; i < first.size(); i++)
				rendered.put(first.keyAt(i), first.valueAt(i));
			pageCount = count;
			offsetY = 0;
			invalidate();
			if (loadedHandler != null)
				loadedHandler.sendMessage(Message.obtain(loadedHandler, 0, count, 0));
		});
	}

	private void renderPageImages(File file, int[] chosen, int width) {
		HashMap<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();
		try (PDDocument pdf = Loader.loadPDF(file)) {
			PDFRenderer pdfRenderer = new PDFRenderer(pdf);
			for (int page : chosen) {
				if (page < 0 || page >= pdf.getNumberOfPages() || images.containsKey(page))
					continue;
				images.put(page, render(pdf, pdfRenderer, page, width));
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot render pages of " + file + ": " + e);
		}
		if (bitmapHandler != null)
			bitmapHandler.sendMessage(Message.obtain(bitmapHandler, 0, images));
	}

	private void renderOnDemand(int position, int page, int width, int renderGeneration) {
		final Bitmap bitmap = renderGeneration == generation.get() ? renderPage(page, width) : null;
		mainHandler.post(() -> {
			pending.remove(position);
			if (bitmap == null)
				return;
			if (renderGeneration != generation.get()) {
				bitmap.recycle();
				return;
			}
			Bitmap old = rendered.get(position);
			rendered.put(position, bitmap);
			if (old != null)
				old.recycle();
			freeFarPages();
			invalidate();
		});
	}

	private Bitmap renderPage(int page, int width) {
		if (document == null)
			return null;
		try {
			return render(document, renderer, page, width);
		} catch (IOException e) {
			Log.e(TAG, "cannot render page " + page + ": " + e);
			return null;
		}
	}

	private void closeDocument() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				Log.w(TAG, "close: " + e);
			}
		}
		document = null;
		renderer = null;
	}

	/** Height over width of a page as shown (its rotation applied). */
	private static float ratio(PDPage page) {
		PDRectangle box = page.getCropBox();
		boolean turned = page.getRotation() % 180 != 0;
		float width = turned ? box.getHeight() : box.getWidth();
		float height = turned ? box.getWidth() : box.getHeight();
		return width > 0 ? height / width : 1f;
	}

	/** Renders a 0-based page on white at the given pixel width into a Bitmap. */
	private static Bitmap render(PDDocument pdf, PDFRenderer pdfRenderer, int page, int width) throws IOException {
		PDPage pdPage = pdf.getPage(page);
		PDRectangle box = pdPage.getCropBox();
		float pageWidth = pdPage.getRotation() % 180 != 0 ? box.getHeight() : box.getWidth();
		float scale = pageWidth > 0 ? width / pageWidth : 1f;
		BufferedImage image = pdfRenderer.renderImage(page, scale, ImageType.RGB);
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	// ---- main thread ----

	private void clearRendered() {
		for (int i = 0; i < rendered.size(); i++)
			rendered.valueAt(i).recycle();
		rendered.clear();
		pending.clear();
	}

	/** Frees pages more than one page away from the ones in view. */
	private void freeFarPages() {
		if (getWidth() == 0 || getHeight() == 0)
			return;
		int[] range = visibleRange();
		for (int i = rendered.size() - 1; i >= 0; i--) {
			int position = rendered.keyAt(i);
			if (position < range[0] - 1 || position > range[1] + 1) {
				rendered.valueAt(i).recycle();
				rendered.removeAt(i);
			}
		}
	}

	/** First and last position in view. */
	private int[] visibleRange() {
		int first = -1;
		int last = -1;
		float top = -offsetY;
		for (int i = 0; i < pageRatios.length; i++) {
			float bottom = top + pageRatios[i] * getWidth();
			if (bottom > 0 && top < getHeight()) {
				if (first < 0)
					first = i;
				last = i;
			}
			top = bottom;
		}
		return new int[] { first, last };
	}

	private float maxOffset() {
		return Math.max(0, getTotalHeight() - getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		offsetY = Math.min(offsetY, maxOffset());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float top = -offsetY;
		for (int i = 0; i < pageRatios.length; i++) {
			float bottom = top + pageRatios[i] * width;
			if (bottom > 0 && top < getHeight()) {
				pageRect.set(0, top, width, bottom);
				Bitmap bitmap = rendered.get(i);
				if (bitmap != null && !bitmap.isRecycled()) {
					canvas.drawBitmap(bitmap, null, pageRect, bitmapPaint);
				} else {
					canvas.drawRect(pageRect, blankPaint);
					if (pending.add(i)) {
						final int position = i;
						final int page = shownPages[i];
						final int renderWidth = renderWidth();
						final int renderGeneration = generation.get();
						WORKER.execute(() -> renderOnDemand(position, page, renderWidth, renderGeneration));
					}
				}
			}
			top = bottom;
		}
	}

	/** Drags the pages up and down when they are taller than the view; other touches go on. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (maxOffset() <= 0)
			return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			scrolled = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float offset = Math.max(0, Math.min(maxOffset(), offsetY + lastTouchY - event.getY()));
			lastTouchY = event.getY();
			if (offset != offsetY) {
				offsetY = offset;
				scrolled = true;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolled)
				sendScrollFinished();
			scrolled = false;
			return true;
		default:
			return true;
		}
	}

	private void sendScrollFinished() {
		if (scrollFinishedHandler == null)
			return;
		HashMap<String, Float> position = new HashMap<String, Float>();
		position.put("x", 0f);
		position.put("y", offsetY);
		scrollFinishedHandler.sendMessage(Message.obtain(scrollFinishedHandler, 0, position));
	}
}
