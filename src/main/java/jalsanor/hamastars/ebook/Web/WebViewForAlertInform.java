package jalsanor.hamastars.ebook.Web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 網頁通知
 *
 * Tells the teacher's pages of the teaching cloud that something happened on a student's device,
 * for example that an answer was sent ("Ans:&lt;account&gt;"). A message is handed to the server's
 * inform page (Config.HOST_URL + "QAExam/AlertInform.aspx", with the class, the account and the
 * message in the query), which passes it on to the teacher's answer page
 * (QAExam/AnswerStatus.aspx). The page is opened in a hidden web view that lives as long as the
 * app, so the server sees the student's web session. Messages are sent one after the other.
 */
public class WebViewForAlertInform {
	private static final String DEV = "WebViewForAlertInform";
	private static final String INFORM_PAGE = "QAExam/AlertInform.aspx";

	private static WebViewForAlertInform self = null;

	private WebView webView;
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	/** addresses of the messages not sent yet; only touched on the UI thread */
	private LinkedList<String> pending = new LinkedList<String>();
	private boolean loading = false;

	public static WebViewForAlertInform getSelf(Context context) {
		if (self == null)
			self = new WebViewForAlertInform(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		return self;
	}

	private WebViewForAlertInform(final Context context) {
		Runnable create = new Runnable() {
			public void run() {
				webView = new WebView(context);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						DebugMessage.informationLog(DEV, "onPageFinished", url);
						// A finished load frees the view for the next waiting message.
						loading = false;
						sendNext();
					}
				});
			}
		};
		// A WebView is made on the UI thread; from another thread it is posted, and until then
		// webView is null and sendNext keeps the messages waiting.
		if (Looper.myLooper() == Looper.getMainLooper())
			create.run();
		else
			uiHandler.post(create);
	}

	/**
	 * Sends the message to the inform page.
	 */
	public void sendInform(final String message) {
		DebugMessage.informationLog(DEV, "sendInform", message);
		// Account and message are URL-encoded; the class id goes in as it is.
		final String url = Config.HOST_URL + INFORM_PAGE + "?ClassID=" + GlobalSetting.teachingCloudClassID
				+ "&UserID=" + encode(GlobalSetting.Account) + "&Message=" + encode(message) + "&v=m";
		// Posted because the queue and the web view are used only on the UI thread.
		uiHandler.post(new Runnable() {
			public void run() {
				pending.add(url);
				sendNext();
			}
		});
	}

	private void sendNext() {
		// One load at a time: a new message waits until the page before it has finished.
		if (loading || webView == null || pending.isEmpty())
			return;
		loading = true;
		webView.loadUrl(pending.removeFirst());
	}

	private static String encode(String text) {
		try {
			// e.g. "Ans:u 1" becomes "Ans%3Au+1"; null is sent as empty text.
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
