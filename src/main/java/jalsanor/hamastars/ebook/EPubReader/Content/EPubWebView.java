package jalsanor.hamastars.ebook.EPubReader.Content;

import android.content.Context;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * One page file of an ePub book (an XHTML file of the spine).
 * <p>
 * The content size is taken in screen pixels: the width is the horizontal scroll range (the
 * columns of a reflowable page), the height is measured again at each drawing. Setting
 * currentContentHeight to 0 therefore means "wait for the next drawing" (LoadedPageController
 * waits for getContentHeight() &gt; 0 after a change of the page's layout).
 */
public class EPubWebView extends WebView {

	/** height of the content at the last drawing, 0 until the page is drawn again */
	public volatile int currentContentHeight = 0;
	private OnScrollChangedCallback onScrollChangedCallback = null;

	public interface OnScrollChangedCallback {
		void onScroll(int moveX, int moveY, int oldMoveX, int oldMoveY);
	}

	public EPubWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setMediaPlaybackRequiresUserGesture(false);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Recorded at every drawing. getContentHeight returns this value, so a 0 set by a caller
		// stays until the page is drawn again.
		currentContentHeight = computeVerticalScrollRange();
	}

	@Override
	public int getContentHeight() {
		return currentContentHeight;
	}

	public int getContentWidth() {
		// This is in screen pixels, like scrollX. For a reflowable page it spans all the columns.
		return computeHorizontalScrollRange();
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		this.onScrollChangedCallback = onScrollChangedCallback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedCallback != null)
			onScrollChangedCallback.onScroll(l, t, oldl, oldt);
	}
}
