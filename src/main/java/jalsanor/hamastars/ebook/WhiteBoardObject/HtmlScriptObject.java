package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;

import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;

/**
 * A piece of HTML with script on a book page (HtmlScriptObjectFormatter), shown in a WebView
 * inside its BoundaryPoint bounds. HtmlScript holds the HTML itself; it is loaded with the book's
 * resource folder as base, so it can refer to the book's files by name. Without it, XFileName
 * names an HTML file of the book's resources that is opened. The page shows through where the
 * HTML has no background.
 */
public class HtmlScriptObject extends RectangleObject implements ReleaseAbleObject {

	private WebView webView = null;
	private String loadedContent = null;

	public HtmlScriptObject(Context context) {
		super(context);
	}

	/**
	 * Reads the attributes and (re)loads the HTML when it changed.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void parseXml() {
		super.parseXml();
		// The WebView is made once. Later calls to parseXml only reload its content.
		if (webView == null) {
			webView = new WebView(getContext());
			webView.setBackgroundColor(Color.TRANSPARENT);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(true);
			settings.setDomStorageEnabled(true);
			webView.setWebViewClient(new WebViewClient());
			addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		// The trailing separator makes relative names in the HTML resolve inside the book's
		// resource folder.
		String baseUrl = "file://" + Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
		// HtmlScript wins when both it and XFileName are given.
		if (attributeDictionary.get("HtmlScript") != null) {
			String html = attributeDictionary.get("HtmlScript").toString();
			// loadedContent holds the HTML or URL last loaded. Parsing the same content again does
			// not reload the page or restart its script.
			if (!html.equals(loadedContent)) {
				loadedContent = html;
				webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
			}
		} else if (attributeDictionary.get("XFileName") != null) {
			String url = "file://" + Main.loader.LoadMedia(attributeDictionary.get("XFileName").toString());
			if (!url.equals(loadedContent)) {
				loadedContent = url;
				webView.loadUrl(url);
			}
		}
	}

	@Override
	public void release() {
		if (webView != null) {
			// The WebView is stopped and taken out of the layout before it is destroyed.
			// loadedContent is cleared so a new WebView loads again.
			webView.stopLoading();
			removeView(webView);
			webView.destroy();
			webView = null;
			loadedContent = null;
		}
	}
}
