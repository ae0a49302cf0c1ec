package jalsanor.hamastars.ebook.EPubReader.Controller;

import android.view.View;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;
import jalsanor.hamastars.ebook.EPubReader.Content.EPubWebView;
import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;

/**
 * Scripts the reader runs in the pages. Each call may come from any thread; the script runs on
 * the page's own thread.
 */
public class JavascriptController {
	/** the word the search looks for (JumpPageType.search) */
	public String searchKeyword = null;

	/**
	 * Lays a reflowable page out in columns of one page each (webViewWidth x
	 * webViewModifiedHeight), so that the page scrolls sideways from page to page.
	 */
	public void setReflowableCSS(EPubWebView webView) {
		// CSS pixels are device pixels divided by density; for example, a 1080 px side at density
		// 2.5 gives columns 432 px wide.
		float density = webView.getResources().getDisplayMetrics().density;
		int width = (int) (EPubGlobalValue.webViewWidth / density);
		int height = (int) (EPubGlobalValue.webViewModifiedHeight / density);
		// The image height is the column height less 32, which is the 16 px body padding above and
		// below, so an image fits in one column. The CSS goes into a single-quoted script string,
		// so it must hold no single quote or line break.
		String css = "html{height:" + height + "px;margin:0;padding:0;overflow:hidden;-webkit-column-width:" + width
				+ "px;column-width:" + width + "px;-webkit-column-gap:0;column-gap:0;}"
				+ "body{margin:0;padding:16px;box-sizing:border-box;}"
				+ "img,svg{max-width:100%;max-height:" + (height - 32) + "px;}";
		// The style element with id ePubReaderCSS is reused, so a second call replaces the rules
		// rather than adding more.
		run(webView, "(function(){var s=document.getElementById('ePubReaderCSS');"
				+ "if(!s){s=document.createElement('style');s.id='ePubReaderCSS';"
				+ "(document.head||document.documentElement).appendChild(s);}s.textContent='" + css + "';})();");
	}

	/** Plays the sounds of the page that play by themselves and stops those of the other pages. */
	public void playPageMusic(EPubWebView webView) {
		EPubContentLoader[] loaders = { EPubGlobalValue.firstWebView, EPubGlobalValue.secondWebView };
		for (EPubContentLoader loader : loaders) {
			EPubWebView[] contents = { loader.backwardContent, loader.currentContent, loader.forwardContent };
			for (EPubWebView content : contents) {
				// Every view of both sides is paused, including the hidden neighbours, except the
				// one given.
				if (content != webView)
					run(content, "(function(){var a=document.getElementsByTagName('audio');for(var i=0;i<a.length;i++)a[i].pause();})();");
			}
		}
		// Only audio marked autoplay is started; other audio stays paused.
		run(webView, "(function(){var a=document.getElementsByTagName('audio');for(var i=0;i<a.length;i++)if(a[i].autoplay)a[i].play();})();");
	}

	/**
	 * Marks the searched word in the page, which scrolls to its first place; that column is kept
	 * and the page change ends.
	 */
	public void scrollToKeyword(final EPubWebView webView) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				((EPubContentLoader) webView.getParent()).isScrollXDecided = false;
				webView.setVisibility(View.VISIBLE);
				// With a null or empty keyword the page is only shown, with no search.
				if (searchKeyword != null && !searchKeyword.equals(""))
					webView.findAllAsync(searchKeyword);
				EPubReader.loadedPageController.onPageChangingFinished();
			}
		});
	}

	/**
	 * evaluateJavascript must be called on the view's thread, so the script is posted rather than
	 * run here.
	 */
	private void run(final EPubWebView webView, final String script) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(script, null);
			}
		});
	}
}
