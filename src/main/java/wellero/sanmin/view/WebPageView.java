/*
 * A WebView subclass that turns on zoom, wide viewport, JavaScript and DOM storage, and uses
 * JavaScript alert() as a message channel from the page. An alert that starts with
 * Config.urlSchemes carries a download request. An HTTP call on a background thread turns that
 * request into a book URL, which is recorded in GlobalSetting.dataID2FileID and passed to
 * checkDownload on the UI thread. checkDownload filters by extension, can refuse URLs already
 * queued, and starts a DownLoader. Other alerts either show a dialog or, for "sanminError", log
 * out, and mailto links open a mail chooser.
 */
package wellero.sanmin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import wellero.sanmin.activity.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 網頁物件類別
 * 
 * 處理網頁下載時使用,主要是使用javascript方式,去判斷是否下載
 * 
 */
public class WebPageView extends WebView
{
	/**
	 * 宣告私有變數
	 */
	private Context context = null;// 內容元件
	/**
	 * Shared between the alert handler and its background thread. coverUrl is reset on each
	 * download alert, but fileID keeps the value from an earlier alert when the message has fewer
	 * than three parts.
	 */
	private String coverUrl = "";// 內容封面 url
	private String fileID = "";// 檔案編號

	public WebPageView(Context context)
	{
		super(context);
		// The context is later cast to Activity and MainActivity, so it must be a MainActivity for
		// the casts in the alert and mailto handlers to succeed.
		this.context = context;

		getSettings().setBuiltInZoomControls(true);// 加入google放大縮小物件
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		// 隱藏放大縮小物件
		getSettings().setDisplayZoomControls(false);
		setVerticalScrollbarOverlay(true);// 內容可垂直捲軸
		setScrollbarFadingEnabled(true);
		getSettings().setJavaScriptEnabled(true);// 加入javascript
		// 加入data儲存在本機
		getSettings().setDomStorageEnabled(true);
		// 影片播放不需使用者手動觸發
		getSettings().setMediaPlaybackRequiresUserGesture(false);
		// 加入不儲存表單記錄
		getSettings().setSaveFormData(false);
		// 加入google反應視窗--網頁執行系統訊息時可接收訊息
		setWebChromeClient(new WebChromeClient() {// chrome事件
			// javascript alert callback
			@Override
			public boolean onJsAlert(WebView view, final String url,
					String message, final JsResult result) {
				// alert -system
				if (!message.startsWith(Config.urlSchemes)) {
					// check sanmin error.
					if (message.equals("sanminError")) {
						// logout
						((MainActivity) context).logout();
					} else {
						// 一般是使用 alert 作為網頁互動--需要顯示
						new AlertDialog.Builder(context)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Confirming releases the page script that is
												// blocked on alert() once the user taps OK.
												result.confirm();
											}
										}).setCancelable(false).create().show();
					}
				}
				else {
					// Shows the waiting message before the network call; the background thread
					// hides it again.
					Utility.showWaitingMessage(context, 1, "", false);
					// 格式: scheme+api網址;封面網址;檔案編號
					String[] urls = message.split(";");
					// Strips the scheme prefix from the first part. For example, with scheme S,
					// the message "Sapi;cov;7" gives apiUrl "api", coverUrl "cov" and fileID "7".
					final String apiUrl = urls[0]
							.substring(Config.urlSchemes.length(),
									urls[0].length());
					coverUrl = "";
					if (urls.length > 1) {
						coverUrl = urls[1];
					}
					if (urls.length > 2) {
						fileID = urls[2];
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							HttpClient httpClient = new HttpClient(apiUrl);
							// Network call runs off the UI thread; the response is expected to be
							// the book's file URL.
							final String response = httpClient.getResult();
							// The waiting message is hidden whatever the result, so a null or
							// empty response just ends with no download.
							Utility.showWaitingMessage(context, 0, "", false);
							if (response != null && !response.equals("")) {
								((Activity) context)
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if(GlobalSetting.dataID2FileID == null){
													GlobalSetting.dataID2FileID = new HashMap<String, String>();
												}
												// Takes the last path segment and drops its last
												// extension, so "a/b/book.v2.epub" gives "book.v2",
												// and a name with no dot is kept whole.
												String bookName = response
														.substring(response
																.lastIndexOf(File.separator)+1);
												if (bookName.lastIndexOf(".") != -1) {
													bookName = bookName.substring(0, bookName.lastIndexOf("."));
												}
												// Maps the book name to the file ID; a second book
												// with the same name overwrites the entry.
												GlobalSetting.dataID2FileID.put(
														bookName, fileID);
												checkDownload(context,
														response, coverUrl,
														fileID);
											}
										});
							}
						}
					}).start();
				}
				result.cancel();
				return true;
			}
		});
		// 加入 webview 功能事件
		setWebViewClient(new webViewClient());// 加入webviewclient事件

	}

	/**
	 * 下載電子書事件
	 * 
	 * 主要是判斷是否下載,一般在 webview 作為網頁內容顯示時會遇到可下載連結,就會呼叫此 method 進行判斷是否為下載電子書,如果是才進行下載動作
	 * 
	 * @param url
	 *            下載網址
	 * 
	 * */
	public boolean checkDownload(Context context, String url, String coverUrl,
			String fileID) {
		// This flag is also the return value, so callers learn whether the URL was accepted as an
		// e-book.
		boolean download = false;
		String fileExtension = ImportingBookOperation.getExtension(url);// 檔案副檔名
		// In strict mode only Config.FileExtension is accepted. Otherwise the final extension, the
		// normal extension or "aca" are accepted, and OptionFileExtension falls through with no
		// download.
		if (Config.ignoreDownloadingBookExtensionName) {
			// require strict match
			if (fileExtension.equals(Config.FileExtension)) {
				download = true;
			}
		} else {
			// check select book extension is final->download final
			if (fileExtension.equals(Config.FinalFileExtension)
					|| fileExtension.equals(Config.FileExtension)
					|| fileExtension.equals("aca")) {
				download = true;
			} else if (fileExtension.equals(Config.OptionFileExtension)) {

			}
		}
		if (url != null && download) {
			DownLoader downloader = new DownLoader(context, url);
			boolean offset = false;
			// Resuming at an offset is used only when offset download is enabled and no temporary
			// directory is created.
			if (Config.isEnableOffsetDownload) {
				if (!Config.isCreateTempDirectoryOnDownloading) {
					offset = true;
				}
			}
			if (Config.eBookHubSynDownload) {
				boolean enableDownload = true;
				// A case-insensitive match against a queued URL shows a toast and returns true
				// without starting a second download.
				if (DownloadQueue.downloadURLQueue != null
						&& DownloadQueue.downloadURLQueue.size() > 0) {
					for (Iterator downIterator = DownloadQueue.downloadURLQueue
							.iterator(); downIterator.hasNext();) {
						DownloadingBook downloadBook = (DownloadingBook) downIterator
								.next();
						if (downloadBook.getUrlPath().equalsIgnoreCase(url)) {
							enableDownload = false;
							break;
						}
					}
				}
				if (!enableDownload) {
					Toast.makeText(
							this.context,
							Utility.getString("fileDownloading", "檔案下載中"),
							Toast.LENGTH_SHORT).show();
					return download;
				}
				// The queue entry is added before the download starts, under the most recently
				// selected bookcase category.
				ImportingBookOperation.insertIntoDownloadingQueue(url,
						GlobalSetting.latestSelectedBookCaseCategoryID,
						this.context, "", coverUrl, fileID);
				downloader.downloadToSDCard(true, offset, fileExtension);
			} else {
				downloader.downloadToSDCard(true, offset, fileExtension);
			}

		}
		return download;
	}

	private class webViewClient extends WebViewClient {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		/*
		 * @param urlPath 會回傳 url位置
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String urlPath) {
			// Matches "mailto:" anywhere in the URL and uses the text after it as the recipient,
			// so "mailto:x" gives "x".
			if (urlPath.indexOf("mailto:") != -1)// 如果是email開頭
			{
				String mail = urlPath.substring(
						urlPath.indexOf("mailto:") + ("mailto:").length(),
						urlPath.length());
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
				try {
					((Activity) context).startActivity(Intent.createChooser(
							intent, "Send mail..."));
				} catch (ActivityNotFoundException ex) {
				}
				// Returning true stops the WebView from loading the mailto URL; a missing mail app
				// is silently ignored.
				return true;
			}
			// All other URLs are left for the WebView to load itself.
			return false;
		}
	}
}
