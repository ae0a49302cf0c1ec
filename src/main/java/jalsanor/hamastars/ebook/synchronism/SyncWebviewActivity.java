package jalsanor.hamastars.ebook.synchronism;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 同步網頁瀏覽：the in-app browser of the reader. Extras:
 * <ul>
 * <li>NAVIGATETO (String): the page to open (Config.defaultSyncWebUrl when missing);</li>
 * <li>syncEnable (boolean): the page is shared with the sync room. While this device is the sync
 * sender (or is observed) every page it finishes loading goes to the room as BrowserSync
 * OpenBrowser(url) and every scroll as BrowserSync ScrollBrowser("xRatio;yRatio", the scroll
 * position as a part of the page's width and height); with Config.browserSyncMessageEnable off
 * the same go as ApplicationSync "WEB_URL:url" and "WEB_SCROLL:xRatio;yRatio". On a receiver the
 * page follows what the sender sends (EBookBroadcastReceiver hands it over), and a new sender
 * answers RequestURL and RequestBrowserScroll with its page and position;</li>
 * <li>object (String) "HyperLinkObject": the user looks for a page for a hyperlink note; "使用此網址"
 * puts the page's address into the note's URL field (Main.editTextInHyperLinkObjectForURL) and
 * closes; "WebSearchObject" (with action "edit"): the search page of a web-search marker.</li>
 * </ul>
 */
public class SyncWebviewActivity extends Activity {
	static final String DEV = "SyncWebviewActivity";
	/** wait after the last scroll before the position is sent (ms) */
	private final int scrollSendDelay = 300;

	private WebView webView;
	private TextView titleText;
	private boolean syncEnable = false;
	private String object = "";
	private String action = "";
	private boolean isPageFinished = false;
	/** a scroll position that arrived before its page finished loading */
	private float[] pendingScroll = null;
	private Handler handler = new Handler();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		String url = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("NAVIGATETO");
			syncEnable = bundle.getBoolean("syncEnable", false);
			if (bundle.getString("object") != null)
				object = bundle.getString("object");
			if (bundle.getString("action") != null)
				action = bundle.getString("action");
		}
		if (TextUtils.isEmpty(url))
			url = Config.defaultSyncWebUrl;
		Log.d(DEV, "open " + url + " syncEnable=" + syncEnable + " object=" + object + " action=" + action);

		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setBackgroundColor(Color.WHITE);
		setContentView(baseLayout);

		// The bar is built before the WebView, so titleText exists before the first
		// onReceivedTitle.
		baseLayout.addView(buildBar(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleText.setText(title);
			}
		});
		// setOnScrollChangeListener exists from API 23 on. Below that only pages are sent, never
		// scroll positions.
		if (Build.VERSION.SDK_INT >= 23) {
			webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					// Each scroll restarts the 300 ms timer, so only the position where scrolling
					// stops is sent.
					handler.removeCallbacks(sendScrollRunnable);
					handler.postDelayed(sendScrollRunnable, scrollSendDelay);
				}
			});
		}
		baseLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		webView.loadUrl(url);
	}

	@Override
	public void onResume() {
		super.onResume();
		// After a reset of the global state the app restarts, and currentActivity is not set to
		// this page.
		if (GlobalSetting.valueHasBeenReseted) {
			Utility.restartApp(SyncWebviewActivity.this);
			return;
		}
		GlobalSetting.currentActivity = SyncWebviewActivity.this;
	}

	@Override
	public void onDestroy() {
		// A scroll send still queued would otherwise run after the page is closed.
		handler.removeCallbacks(sendScrollRunnable);
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else
			finish();
	}

	//#region 同步
	/**
	 * 收到瀏覽器同步訊息 (EBookBroadcastReceiver, on the UI thread): the page and position of the
	 * sender, or a request of the room for this device's page and position.
	 *
	 * @param message the content code
	 * @param optionMsg its text: a URL (OpenBrowser) or "xRatio;yRatio" (ScrollBrowser)
	 * @param browserURL the room's page when the server sends it along (BrowserURLString), or null
	 * @param browserScroll the room's position when the server sends it along, or null
	 */
	public void receiveBrowserSyncMessage(ScreenSyncMessage message, String optionMsg, String browserURL, String browserScroll) {
		if (webView == null)
			return;
		// Requests are answered only by the sender; a receiver ignores them.
		if (message == ScreenSyncMessage.browserSyncMessageRequestURL) {
			if (isSyncSender())
				sendPage(webView.getUrl());
			return;
		}
		if (message == ScreenSyncMessage.browserSyncMessageRequestBrowserScroll) {
			if (isSyncSender())
				sendScroll();
			return;
		}
		// The sender never follows page or scroll messages, so its own page leads the room.
		if (isSyncSender())
			return;

		if (message == ScreenSyncMessage.browserSyncMessageOpenBrowser) {
			// The URL in the message text wins; the room's page is used only when the text is
			// empty.
			String url = !TextUtils.isEmpty(optionMsg) ? optionMsg : browserURL;
			followPage(url);
			if (!TextUtils.isEmpty(browserScroll))
				followScroll(browserScroll);
		} else if (message == ScreenSyncMessage.browserSyncMessageScrollBrowser) {
			// A scroll may carry the room's page. When that page must load first, the position
			// waits in pendingScroll until it finishes.
			if (!TextUtils.isEmpty(browserURL))
				followPage(browserURL);
			followScroll(optionMsg);
		}
	}

	/**
	 * The ApplicationSync form of the same ("WEB_URL:url", "WEB_SCROLL:x;y").
	 */
	public void receiveApplicationSyncMessage(String message) {
		if (message == null || isSyncSender())
			return;
		if (message.startsWith("WEB_URL:"))
			followPage(message.substring("WEB_URL:".length()));
		else if (message.startsWith("WEB_SCROLL:"))
			followScroll(message.substring("WEB_SCROLL:".length()));
	}

	/**
	 * 同步關閉：the sender went back to its book, so a page that follows the room closes.
	 */
	public void closeBySync() {
		// A page opened without sync, or the sender's own page, stays open.
		if (syncEnable && !isSyncSender())
			finish();
	}

	private boolean isSyncSender() {
		return syncEnable && (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
				|| GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable);
	}

	private void followPage(String url) {
		// The same address is not reloaded, so a repeated OpenBrowser keeps the reader's position.
		if (TextUtils.isEmpty(url) || url.equals(webView.getUrl()))
			return;
		Log.d(DEV, "follow page " + url);
		// The flag is cleared here, before onPageStarted runs, so a scroll that arrives at once
		// waits for the new page.
		isPageFinished = false;
		webView.loadUrl(url);
	}

	private void followScroll(String position) {
		float[] ratio = parseScroll(position);
		if (ratio == null)
			return;
		// Only the latest position that arrives before the page finishes is kept.
		if (!isPageFinished) {
			pendingScroll = ratio;
			return;
		}
		scrollToRatio(ratio);
	}

	private void scrollToRatio(float[] ratio) {
		// Ratios become pixels with this device's page size, so screens of different sizes show
		// the same part. Example: y 0.5 of a 4000-pixel-high page gives scrollY 2000.
		webView.scrollTo((int) (ratio[0] * getContentWidth()), (int) (ratio[1] * getContentHeight()));
	}

	/**
	 * Height of the page at its present zoom, in pixels.
	 */
	@SuppressWarnings("deprecation")
	private float getContentHeight() {
		// getContentHeight is in CSS pixels. Multiplying by the scale gives screen pixels, the
		// unit of getScrollY.
		return webView.getContentHeight() * webView.getScale();
	}

	/**
	 * Width of the page at its present zoom, in pixels (the pages fit the width when shown
	 * unzoomed).
	 */
	@SuppressWarnings("deprecation")
	private float getContentWidth() {
		float density = getResources().getDisplayMetrics().density;
		// Example: width 1080, density 3 and scale 6 give 1080 * 2 = 2160. At any scale up to the
		// density the result is the view width itself.
		return webView.getWidth() * Math.max(1f, webView.getScale() / density);
	}

	private static float[] parseScroll(String position) {
		if (position == null)
			return null;
		// Parts after the second are ignored; fewer than two give null.
		String[] parts = position.split(";");
		if (parts.length < 2)
			return null;
		try {
			return new float[] { Float.parseFloat(parts[0]), Float.parseFloat(parts[1]) };
		} catch (NumberFormatException e) {
			Log.e(DEV, "bad scroll position " + position);
			return null;
		}
	}

	private void sendPage(String url) {
		if (url == null)
			return;
		MessagePackage messagePackage = new MessagePackage();
		if (Config.browserSyncMessageEnable)
			messagePackage.addMessageDataTypeBrowserSyncMessage(ScreenSyncMessage.browserSyncMessageOpenBrowser, url);
		else
			messagePackage.addMessageDataTypeApplicationSyncMessage("WEB_URL:" + url);
		MessagePackageController.sendMessageToServer(this, messagePackage);
	}

	private void sendScroll() {
		if (webView == null)
			return;
		float contentHeight = getContentHeight();
		float contentWidth = getContentWidth();
		// A page with no size yet is sent as 0 rather than a division by zero, which would give
		// Infinity or NaN.
		float xRatio = contentWidth > 0 ? webView.getScrollX() / contentWidth : 0;
		float yRatio = contentHeight > 0 ? webView.getScrollY() / contentHeight : 0;
		// Float's own text form, e.g. "0.0;0.25".
		String position = xRatio + ";" + yRatio;
		MessagePackage messagePackage = new MessagePackage();
		if (Config.browserSyncMessageEnable)
			messagePackage.addMessageDataTypeBrowserSyncMessage(ScreenSyncMessage.browserSyncMessageScrollBrowser, position);
		else
			messagePackage.addMessageDataTypeApplicationSyncMessage("WEB_SCROLL:" + position);
		MessagePackageController.sendMessageToServer(this, messagePackage);
	}

	private Runnable sendScrollRunnable = new Runnable() {
		public void run() {
			// The role is checked again when the timer fires, because it may change during the 300
			// ms.
			if (isSyncSender())
				sendScroll();
		}
	};
	//#endregion

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself, so each page reaches
			// onPageFinished and is reported to the room.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			isPageFinished = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A waiting position is applied only now, because the ratios need the finished page's
			// size.
			isPageFinished = true;
			if (pendingScroll != null) {
				scrollToRatio(pendingScroll);
				pendingScroll = null;
			}
			// Every finished page goes to the room, including pages reached by links and by going
			// back.
			if (isSyncSender())
				sendPage(url);
		}
	};

	private View buildBar() {
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.rgb(60, 60, 60));

		Button backButton = getBarButton(Utility.getString("back", "上一頁"));
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (webView != null && webView.canGoBack())
					webView.goBack();
			}
		});
		bar.addView(backButton);

		titleText = new TextView(this);
		titleText.setTextColor(Color.WHITE);
		titleText.setSingleLine(true);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setPadding(10, 0, 10, 0);
		bar.addView(titleText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		if (object.equals("HyperLinkObject")) {
			Button useButton = getBarButton(Utility.getString("useThisUrl", "使用此網址"));
			useButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The address is written only when the note's field exists; the page closes
					// either way.
					if (webView != null && webView.getUrl() != null && Main.editTextInHyperLinkObjectForURL != null)
						Main.editTextInHyperLinkObjectForURL.setText(webView.getUrl());
					finish();
				}
			});
			bar.addView(useButton);
		}

		Button closeButton = getBarButton(Utility.getString("closeMsg", "關閉"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		bar.addView(closeButton);
		return bar;
	}

	private Button getBarButton(String title) {
		Button button = new Button(this);
		button.setText(title);
		button.setAllCaps(false);
		return button;
	}
}
