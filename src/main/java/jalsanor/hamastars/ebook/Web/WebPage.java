/*
 * A full-screen activity that shows the store page in a WebView and sends every book address it
 * meets to the bookcase importer. A link the page follows, a download the page starts and an alert
 * carrying the app's scheme all go through downloadBook, which passes an accepted address to
 * ImportingBookOperation.handleTheReceivedPath. An alert split by ";" first goes to
 * downloadStoreBook. It asks the server for the real book address on a worker thread, then returns
 * to the UI thread to record the book id and call downloadBook. The Back key steps back through
 * the web history before it returns to the bookcase.
 */
package jalsanor.hamastars.ebook.Web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 網路書店
 *
 * The bookstore web page: GlobalSetting.webURL when it is set, otherwise Config.webpageUrl (the
 * bookcase sets both, see FliperBookCase.setWebPageUrl). Books the page offers are downloaded into
 * the bookcase: a link to a book file, a file the page hands over as a download, or a page alert
 * with the app's URL scheme (Config.urlSchemes + address, or, from the store page,
 * Config.urlSchemes + address that answers the book's address ; cover address ; book id). With the extra int
 * "pageControllerVersion" = 1 the page has a bar with a button back to the bookcase; leaving the
 * page (Back on its first page) returns to the bookcase as well.
 */
public class WebPage extends Activity {
	private static final String DEV = "WebPage";

	private WebView webView;
	private ProgressBar loadingBar;
	/**
	 * Stays 0 unless the intent carries the extra, and only the value 1 adds the bar.
	 */
	private int pageControllerVersion = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// This is set here and again in onResume, so code that reads GlobalSetting.currentActivity
		// gets this page whenever it is in front.
		GlobalSetting.currentActivity = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("pageControllerVersion"))
			pageControllerVersion = extras.getInt("pageControllerVersion");

		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(baseLayout);

		if (pageControllerVersion == 1)
			baseLayout.addView(createBar(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					FliperBookCase.logoBarHeight));

		RelativeLayout pageLayout = new RelativeLayout(this);
		// A height of 0 with weight 1 makes the page fill whatever height is left below the bar,
		// or the whole screen when there is no bar.
		baseLayout.addView(pageLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSaveFormData(false);
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new PageChromeClient());
		// The boolean from downloadBook is not used here, so a download that is not a book has no
		// effect.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				DebugMessage.informationLog(DEV, "onDownloadStart", url);
				downloadBook(url);
			}
		});
		pageLayout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		pageLayout.addView(loadingBar, barParams);
		// It stays hidden until PageClient.onPageStarted shows it, and onPageFinished hides it
		// again.
		loadingBar.setVisibility(View.GONE);

		// An empty GlobalSetting.webURL counts as unset. When both addresses are null or empty,
		// nothing is loaded and the page stays blank.
		String url = (GlobalSetting.webURL != null && !GlobalSetting.webURL.equals("")) ? GlobalSetting.webURL : Config.webpageUrl;
		DebugMessage.informationLog(DEV, "onCreate", "url = " + url);
		if (url != null && !url.equals(""))
			webView.loadUrl(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		GlobalSetting.currentActivity = this;
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// Loading stops before the view is destroyed, so the page does not keep working once
			// the activity is gone.
			webView.stopLoading();
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				backToBookCase();
			}
			// Back is always consumed. The activity ends only through backToBookCase, which calls
			// finish after starting the bookcase.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private View createBar() {
		RelativeLayout bar = new RelativeLayout(this);
		bar.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));

		TextView backButton = new TextView(this);
		backButton.setText(Utility.getString("bookCase", "＜書櫃"));
		backButton.setTextColor(Color.WHITE);
		backButton.setTextSize(20f);
		backButton.setGravity(Gravity.CENTER_VERTICAL);
		// The 8-pixel left padding is scaled by the device's dpi ratio, so the gap looks the same
		// on every screen density.
		backButton.setPadding((int) (8 * CheckDeviceLayout.scaledRatioByDpi()), 0, 0, 0);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToBookCase();
			}
		});
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bar.addView(backButton, backParams);

		TextView title = new TextView(this);
		title.setText(Utility.getString("bookStoreMsg", "書店"));
		title.setTextColor(Color.WHITE);
		title.setTextSize(20f);
		title.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		bar.addView(title, titleParams);
		return bar;
	}

	/** The bookcase was closed when the page opened; it opens again. */
	private void backToBookCase() {
		Intent intent = new Intent();
		intent.setClass(this, FliperBookCase.class);
		startActivity(intent);
		finish();
	}

	/**
	 * A book address (a book file, or the app's URL scheme) is downloaded into the bookcase; true
	 * when the address was one.
	 */
	private boolean downloadBook(String url) {
		if (url == null || url.equals(""))
			return false;
		// The second scheme counts only when it is non-null and non-empty, because startsWith("")
		// would match every address. Config.urlSchemes must be non-null, since startsWith throws
		// on null.
		boolean isScheme = url.startsWith(Config.urlSchemes)
				|| (Config.urlSchemes2 != null && !Config.urlSchemes2.equals("") && url.startsWith(Config.urlSchemes2));
		if (!isScheme) {
			String extension = ImportingBookOperation.getExtension(url);
			// Only the three book permissions fall through. For an ordinary page address the check
			// returns false, and the WebView loads it as usual.
			switch (ImportingBookOperation.checkPermission(extension)) {
			case hamaEBook:
			case nonHamaEBook:
			case supportedNonEBook:
				break;
			default:
				return false;
			}
		}
		// A scheme address is passed on unchanged, with its prefix still in place.
		ImportingBookOperation.handleTheReceivedPath(url, this);
		return true;
	}

	/**
	 * A book of the store page: the address after the URL scheme gives the book's address; the
	 * book's id is kept for the bookcase database (GlobalSetting.dataID2FileID).
	 */
	private void downloadStoreBook(final String[] parts) {
		// This picks whichever prefix matched and strips it. With a six-character prefix, apiUrl
		// is everything after the sixth character of parts[0].
		String scheme = parts[0].startsWith(Config.urlSchemes) ? Config.urlSchemes : Config.urlSchemes2;
		final String apiUrl = parts[0].substring(scheme.length());
		new Thread(new Runnable() {
			public void run() {
				// The request runs off the UI thread. An empty or null answer is only logged, and
				// nothing is downloaded.
				final String bookUrl = new HttpClient(apiUrl).getResult();
				if (bookUrl == null || bookUrl.equals("")) {
					DebugMessage.errorLog(DEV, "downloadStoreBook", "no book address from " + apiUrl);
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// For example, ".../files/story.epub" becomes "story". A name like ".cfg",
						// whose only dot is at index 0, keeps that dot, and an address ending in
						// "/" gives an empty name.
						String bookName = bookUrl.substring(bookUrl.lastIndexOf('/') + 1);
						if (bookName.lastIndexOf('.') > 0)
							bookName = bookName.substring(0, bookName.lastIndexOf('.'));
						// parts[1], the cover, is not read here. The id is kept under the book
						// name without its extension, so a later book with the same name replaces
						// the entry.
						if (parts.length > 2 && !parts[2].equals("")) {
							if (GlobalSetting.dataID2FileID == null)
								GlobalSetting.dataID2FileID = new HashMap<String, String>();
							GlobalSetting.dataID2FileID.put(bookName, parts[2]);
						}
						downloadBook(bookUrl);
					}
				});
			}
		}).start();
	}

	private class PageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from navigating to the book address itself.
			if (downloadBook(url))
				return true;
			if (url.startsWith("mailto:") || url.startsWith("tel:")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
				} catch (Exception e) {
					DebugMessage.errorLog(DEV, "shouldOverrideUrlLoading", e.toString());
				}
				// The event is consumed even when no app can open the address, so the WebView
				// never tries to load mailto or tel addresses.
				return true;
			}
			// Returning false lets the WebView load the address itself.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loadingBar.setVisibility(View.GONE);
		}
	}

	private class PageChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			if (message != null && (message.startsWith(Config.urlSchemes)
					|| (Config.urlSchemes2 != null && !Config.urlSchemes2.equals("") && message.startsWith(Config.urlSchemes2)))) {
				// the page hands over a book to download: its address, or, from the store page,
				// the address that gives it ; its cover ; its id
				result.confirm();
				// For example, "scheme+api;cover;id" gives three parts and takes the store path.
				// String.split drops trailing empty parts, so "address;" gives one part and is
				// downloaded directly.
				String[] parts = message.split(";");
				if (parts.length > 1)
					downloadStoreBook(parts);
				else
					downloadBook(message);
				return true;
			}
			// This dialog cannot be cancelled, so the page's script waits until the button
			// confirms the result.
			new AlertDialog.Builder(WebPage.this)
					.setMessage(message)
					.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.show();
			return true;
		}
	}
}
