/*
 * Decides what to do with a file path or URL the app was opened with, or was handed.
 * determineAppOpeningReason pulls the path out of the launch intent and passes it to
 * handleTheReceivedPath. That method classifies the extension through getExtension and
 * checkPermission, then shows a rejection dialog, imports a local file, or routes a web URL
 * through fixUrl, a Dropbox host rewrite and urlParse before downloading. Every download route
 * shares the static DownloadQueue.downloadURLQueue. insertIntoDownloadingQueue skips URLs already
 * in that queue and picks a target folder from the selected bookcase category.
 */
package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.DownloadingBook;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOperator.Category;
import jalsanor.hamastars.ebook.utility.GlobalSetting.EBookFileExtensionType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlatForm;

public class ImportingBookOperation {
	private static final String TAG = "ImportingBookOperation";
	
	/**
	 * The only difference between the two branches is Config.OptionFileExtension: it counts as
	 * hamaEBook when extension filtering is ignored and as nonSupportedHamaEBook otherwise. Exact
	 * matches are tested before the list lookups. extension must not be null, because equals is
	 * called on it; getExtension returns "" rather than null on failure.
	 */
	public static EBookFileExtensionType checkPermission(String extension) {
		DebugMessage.functionLog(TAG, "EBookFileExtensionType");

		if (Config.ignoreDownloadingBookExtensionName) {
			// 不對要下載的書做副檔名的篩選
			if (extension.equals(Config.FinalFileExtension)
					|| extension.equals(Config.FileExtension)
					|| extension.equals(Config.OptionFileExtension)) {
				return EBookFileExtensionType.hamaEBook;

			} else if (Config.otherEBookExtension.contains(extension)) {
				return EBookFileExtensionType.nonHamaEBook;

			} else if (Config.otherFileExtension.contains(extension)) {
				return EBookFileExtensionType.supportedNonEBook;

			} else {
				return EBookFileExtensionType.nonSupported;

			}

		} else {
			// 依照config的設定對要下載的書做副檔名的篩選
			if (extension.equals(Config.FinalFileExtension)
					|| extension.equals(Config.FileExtension)) {
				return EBookFileExtensionType.hamaEBook;

			} else if (extension.equals(Config.OptionFileExtension)) {
				return EBookFileExtensionType.nonSupportedHamaEBook;

			} else if (Config.otherEBookExtension.contains(extension)) {
				return EBookFileExtensionType.nonHamaEBook;

			} else if (Config.otherFileExtension.contains(extension)) {
				return EBookFileExtensionType.supportedNonEBook;
			} else {
				return EBookFileExtensionType.nonSupported;
			}
		}

	}

	public static String getExtension(String encodedUrl) {
		DebugMessage.functionLog(TAG, "getExtension");
		try {
			String extension;
			// The query is removed first so that a dot inside query parameters is not taken as the
			// extension.
			if (encodedUrl.contains("?")) {
				extension = encodedUrl.substring(0,
						encodedUrl.indexOf("?"));
				extension = extension.substring(extension
						.lastIndexOf(".") + 1);
			} else {
				extension = encodedUrl.substring(encodedUrl
						.lastIndexOf(".") + 1);
			}
			DebugMessage.informationLog(TAG, "getExtension", "extension = "
						+ extension);
			return extension.toLowerCase();

		} catch (Exception ex) {
			DebugMessage.errorLog(TAG, "getExtension", "Exception: " + ex.toString());
			return "";
		}

	}

	/**
	 * 判斷程式是由何種方式(使用者直接執行程式/開啟檔案/網址)所啟動
	 * 
	 * @param intent
	 * @param context
	 */
	public static void determineAppOpeningReason(Intent intent, Context context) {
		DebugMessage.functionLog(TAG, "determineAppOpeningReason");

		String action = intent.getAction();
		DebugMessage.informationLog(TAG, "determineAppOpeningReason", "action = "
				+ action);

		/**
		 * 程式是由第三方程式所開啟
		 */
		if (Intent.ACTION_VIEW.equals(action)) {
			DebugMessage.informationLog(TAG, "determineAppOpeningReason",
					"程式是由使用者執行檔案所開啟");
			/**
			 * 先從extra獲取檔案路徑
			 */
			Bundle extras = intent.getExtras();
			Uri uri = null;
			if (extras != null) {
				// A stream extra takes precedence over the intent data URI when both are present.
				uri = (Uri) extras.get(Intent.EXTRA_STREAM);
			}
			if (uri == null) {
				/**
				 * extra中沒有時，直接從intent中獲取Uri
				 */
				uri = intent.getData();
			}
			if (uri != null) {
				String url = uri.toString();
				handleTheReceivedPath(url, context);
			}

		} else if (intent.getExtras() != null
				&& intent.getExtras().containsKey("importedFilePath")) {
			DebugMessage.informationLog(TAG, "determineAppOpeningReason",
					"程式是由使用者執行檔案所開啟");
			// Apps that pass the path in the "importedFilePath" extra take this route, whatever
			// the action is.
			String encodedUrl = intent.getExtras().getString("importedFilePath");
			handleTheReceivedPath(encodedUrl, context);

		} else {
			/*******************************************************
			 * 程式是由使用者執行程式所開啟
			 */

			DebugMessage.informationLog(TAG, "determineAppOpeningReason",
					"程式是由使用者執行程式所開啟");
			// get(...).toString() accepts either a Uri or a String stored under "uri".
			if (intent.getExtras() != null && intent.getExtras().containsKey("uri")) {
				String encodedUrl = intent.getExtras().get("uri").toString();
				handleTheReceivedPath(encodedUrl, context);
			}

		}
	}

	/**
	 * 所接收到的路徑，判斷要如何處理
	 * 
	 * @param encodedUrl
	 * @param context
	 */
	public static void handleTheReceivedPath(String encodedUrl, Context context) {
		DebugMessage.informationLog(TAG, "handleTheReceivedPath",
				"encodedPath = " + encodedUrl);

		// A missing path ends handling silently, with no dialog.
		if (encodedUrl == null) {
			return;
		}

		String extension = getExtension(encodedUrl);
		EBookFileExtensionType permitStatus = checkPermission(extension);

		if (permitStatus.equals(EBookFileExtensionType.nonSupported) ||
			permitStatus.equals(EBookFileExtensionType.nonSupportedHamaEBook)) {
			// --------------------------------------------------
			// 副檔名不支援，故無法下載
			// --------------------------------------------------
			
			alertMessageForNonSupportedFile(extension, permitStatus, context);

		} else {
			// --------------------------------------------------
			// 副檔名屬於支援的類型，故將其下載
			// --------------------------------------------------
			if (DownloadQueue.downloadURLQueue == null) {
				// The queue must exist before insertIntoDownloadingQueue locks on it and
				// prepareForDownloadingFile reads its size; synchronizing on null would throw
				// NullPointerException.
				DownloadQueue.downloadURLQueue = new ArrayList<DownloadingBook>();
			}
			DebugMessage
					.informationLog(
							TAG,
							"handleTheReceivedPath",
							"Config.RootDirectoryPath(書櫃路徑) = "
									+ Config.RootDirectoryPath);	
			if (Utility.isInternetPath(encodedUrl)) {
				DebugMessage
						.informationLog(TAG, "handleTheReceivedPath",
								"程式是透過網址所開啟");
				prepareForDownloadingFile(encodedUrl, context);

			} else {
				DebugMessage
						.informationLog(TAG, "handleTheReceivedPath",
								"程式是透過本機檔案開啟");

				encodedUrl = encodedUrl.replace("file://", "");

				if (permitStatus.equals(EBookFileExtensionType.hamaEBook)) {
					importingLocalEBook(encodedUrl, context, true);
				} else if (permitStatus.equals(EBookFileExtensionType.nonHamaEBook)) {
					// validationService only starts a background request and does not wait, so the
					// import below runs immediately.
					validationService(context);
					importingLocalEBook(encodedUrl, context, false);
				} else {
					// Only supportedNonEBook can reach this branch, because both unsupported
					// statuses were handled earlier.
					importingLocalSupportedNonEBook(encodedUrl, context);
				}

			}

		}

	}

	/**
	 * 未支援的檔案類型，提示訊息。
	 * 
	 * @param extension
	 * @param permitStatus
	 * @param context
	 */
	public static void alertMessageForNonSupportedFile(String extension, EBookFileExtensionType permitStatus, final Context context) {
		DebugMessage.functionLog(TAG, "alertMessageForNonSupportedFile");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (permitStatus.equals(EBookFileExtensionType.nonSupported)) {
			builder.setTitle(Utility.getString("nonSupportedFile","不支援此檔案格式"));
	 
		} else if (permitStatus.equals(EBookFileExtensionType.nonSupportedHamaEBook)) {
			// The message names the other platform: on a Tablet build the file is reported as only
			// for AndroidPhone, and the reverse.
			String toolName = (Config.platForm.equals(PlatForm.Tablet) ? "AndroidPhone"
					: "AndroidTablet");
			builder.setTitle(Utility.getString("fileVersionErrorMsg","檔案版本錯誤!"));
			builder.setMessage(Utility.getString("fileOnlySupport","檔案只適用於") + " "
					+ toolName);

		}

		// Pressing OK finishes the activity, so context must be an Activity.
		builder.setPositiveButton(Utility.getString("okMsg","確定"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
					}
				});
		builder.create().show();

	}

	/**
	 * 匯入本機的"書"。
	 * 
	 * @param encodedUri
	 * @param context
	 * @param mean
	 */
	public static void importingLocalEBook(String encodedUri,
			final Context context, boolean mean) {
		DebugMessage.functionLog(TAG, "importingLocalBook");
		DebugMessage.informationLog(TAG, "importingLocalBook", "encodedUrl = "
				+ encodedUri);

		String extension = getExtension(encodedUri);
		DownLoader downloadManager = new DownLoader(context,
				encodedUri);
		// The book is queued under the latest selected bookcase category with an empty source URL.
		insertIntoDownloadingQueue(encodedUri,
				GlobalSetting.latestSelectedBookCaseCategoryID, context, "");
		// The second flag is true only when offset download is enabled and temp-directory creation
		// is off.
		if(Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading){
			downloadManager.downloadToSDCard(true, true, extension);
		}else{
			downloadManager.downloadToSDCard(true, false, extension);
		}

	}

	/**
	 * 匯入本機的非書類型的檔案，xml檔案另外處理
	 * 
	 * @param encodedUri
	 * @param context
	 */
	public static void importingLocalSupportedNonEBook(String encodedUri,
			final Context context) {
		DebugMessage.functionLog(TAG, "importingLocalSupportedNonEBook");
		DebugMessage.informationLog(TAG, "importingLocalSupportedNonEBook",
				"encodedUrl = " + encodedUri);

		String extension = getExtension(encodedUri);
		DownLoader downloadManager = new DownLoader(context,
				encodedUri);
		// An xml file is saved through downloadSaveFileToSDCard and never queued; every other type
		// is queued and passed to downloadPDF.
		if (extension.equals("xml")) {
			downloadManager.downloadSaveFileToSDCard();
		} else {
			insertIntoDownloadingQueue(encodedUri,
					GlobalSetting.latestSelectedBookCaseCategoryID, context, "");
			downloadManager.downloadPDF(true, extension);
		}

	}

	/**
	 * 將網址做分析：去除protocol、分辨回程網址與要下載的檔案類型<br>
	 * 可以使用dropbox寄送書本的方式來下載書
	 * 
	 * @param encodedUrl
	 * @param context
	 */
	public static void prepareForDownloadingFile(final String encodedUrl,
			Context context) {

		DebugMessage.functionLog(TAG, "prepareForDownloadingFile");
		DebugMessage.informationLog(TAG, "prepareForDownloadingFile",
				"encodedUrl = " + encodedUrl);

		// Only an exact match with Config.urlSchemesOut triggers this branch; the activity that
		// received it is then finished, so context must be an Activity.
		if (encodedUrl.equals(Config.urlSchemesOut)) {
			/**
			 * 回到書櫃
			 */

			Intent intent = new Intent();
			intent.setClass(context, FliperBookCase.class);
			context.startActivity(intent);

			((Activity) context).finish();
			return;
		}

		String url = fixUrl(encodedUrl);
		/**
		 * dropbox下載網址轉換
		 */
		if (url.contains("www.dropbox.com")) {
			String beforeDropboxURL = url.substring(0,
					url.indexOf("www.dropbox.com"));
			String afterDropboxURL = url.substring(
					url.indexOf("www.dropbox.com") + 15, url.length());
			url = beforeDropboxURL + "dl.dropbox.com" + afterDropboxURL;
		}

		// urlParse returns the return URL at index 0 and the file URL, with its scheme stripped,
		// at index 1.
		String schemes[] = urlParse(url, true);
		String urlWithNoSchemes = schemes[1];
		String returnUrl = schemes[0];

		if (urlWithNoSchemes != null && !urlWithNoSchemes.equals("")) {
			final String extension = getExtension(urlWithNoSchemes);

			DownLoader downloadManager = null;
			if (returnUrl != null && !returnUrl.equals("")) {
				downloadManager = new DownLoader(context,
						urlWithNoSchemes, returnUrl);
			} else {
				downloadManager = new DownLoader(context,
						urlWithNoSchemes);
			}
			DebugMessage.informationLog(TAG, "prepareForDownloadingFile",
					"加入下載項目");
			// The queue entry is keyed by the stripped file URL, while the full fixed URL is kept
			// as its source URL.
			insertIntoDownloadingQueue(urlWithNoSchemes,
					GlobalSetting.latestSelectedBookCaseCategoryID, context, url);

			// A download is started here only when the queue holds fewer than two entries, that
			// is, this is the only item. Otherwise the entry stays queued without a download
			// starting here.
			if (DownloadQueue.downloadURLQueue.size() < 2) {
				DebugMessage.informationLog(TAG, "prepareForDownloadingFile",
						"DownloadQueue.downloadURLQueue.size() < 2");
				downloadManager.downloadToSDCard(true, false, extension);
			} else {
				DebugMessage.informationLog(TAG, "prepareForDownloadingFile",
						"DownloadQueue.downloadURLQueue.size() >= 2");
			}

			// ******************************************************
			// xml下載的動作
			// ******************************************************
			if (extension.equals("xml")) {
				downloadManager.downloadSaveFileToSDCard();
			}

		}

	}

	/**
	 * 將下載資料檔案路徑與目標目錄路徑存到下載佇列中
	 * 
	 * @param url
	 * @param categoryID
	 * @param context
	 */
	public static void insertIntoDownloadingQueue(String url, int categoryID,
			Context context, String sourceUrl) {
		// Duplicates are matched case-insensitively by URL; a toast is shown and nothing is added.
		if (isInDownloadingQueue(url, context)) {
			return;
		}
		// The lock is taken on the shared list itself, so the list must already be non-null.
		synchronized (DownloadQueue.downloadURLQueue) {

			SellingCategoryData sellingCategory = Category
					.getCategoryByCategoryID(
							GlobalSetting.dataOpenHelper, categoryID);

			// An unknown category ID resets the directory paths and uses the default book folder.
			if (sellingCategory == null) {
				Config.resetDirectoryPath();
				DownloadQueue.downloadURLQueue
						.add(new DownloadingBook(url, Config.defaultBookFolderName, sourceUrl));
			} else {
				DownloadQueue.downloadURLQueue
						.add(new DownloadingBook(url,
								sellingCategory.getFoldName(), sourceUrl));
			}
			DebugMessage.informationLog(TAG, "insertIntoDownloadingQueue",
					"downloadURLQueue size = "
							+ DownloadQueue.downloadURLQueue.size());

		}
	}

	/**
	 * This overload works the same way but also stores gotoWhere and pagePosition in the
	 * DownloadingBook.
	 */
	public static void insertIntoDownloadingQueue(String url, int categoryID,
			Context context, String sourceUrl, String gotoWhere, String pagePosition) {
		if (isInDownloadingQueue(url, context)) {
			return;
		}
		synchronized (DownloadQueue.downloadURLQueue) {

			SellingCategoryData sellingCategory = Category
					.getCategoryByCategoryID(
							GlobalSetting.dataOpenHelper, categoryID);

			if (sellingCategory == null) {
				Config.resetDirectoryPath();
				DownloadQueue.downloadURLQueue
						.add(new DownloadingBook(url, Config.defaultBookFolderName, sourceUrl,gotoWhere,pagePosition));
			} else {
				DownloadQueue.downloadURLQueue
						.add(new DownloadingBook(url,
								sellingCategory.getFoldName(), sourceUrl,gotoWhere,pagePosition));
			}
			DebugMessage.informationLog(TAG, "insertIntoDownloadingQueue",
					"downloadURLQueue size = "
							+ DownloadQueue.downloadURLQueue.size());

		}
	}
	
	/**
	 * 從下載佇列裏面尋找是否存在相同資料
	 * 
	 * @param sourceURL
	 * @param context
	 * @return
	 */
	public static boolean isInDownloadingQueue(String sourceURL,
			final Context context) {

		// A null or empty queue means the URL is not queued.
		if (DownloadQueue.downloadURLQueue != null
				&& DownloadQueue.downloadURLQueue.size() > 0) {

			for (DownloadingBook downloadingBook : DownloadQueue.downloadURLQueue) {

				if (downloadingBook.getUrlPath()
						.equalsIgnoreCase(sourceURL)) {
					// A duration of 0 equals Toast.LENGTH_SHORT.
					Toast.makeText(context, Utility.getString("fileDownloading","檔案下載中"), 0).show();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 進行認證的動作
	 * 
	 * @param context
	 */
	private static void validationService(final Context context) {
		if (Config.validationservice) {
			String date = SharedPreferencesOperation
					.loadValidationDate(context);
			// The expiry check is reached only when no validation date has been stored yet.
			if (date == null || date.equals("")) {

				boolean validationDateIsExpiredDate = DateOperation
						.isExpiredDate(date);
				if (validationDateIsExpiredDate) {
					/**
					 * 進行認證動作
					 */
					Thread SOAPThread = new Thread(new Runnable() {
						@Override
						public void run() {
							WebService webService = new WebService(
									Config.HOST_URL
											+ "webservice/validationservice.asmx",
									"GetExpiryDate");
							webService.setTimeout(20000);
							String validationDate = webService
									.getWebServiceReportString("result", "");
							SharedPreferencesOperation.saveValidationDate(
									context, validationDate);
						}
					});

					SOAPThread.start();
				}
			}

		}
	}

	/**
	 * 修正網址為可使用之格式
	 * 
	 * @param encodedUrl
	 * @return
	 */
	public static String fixUrl(String encodedUrl) {
		DebugMessage.functionLog(TAG, "fixUrl");

		/**
		 * 去除開頭的自訂URL通訊協定
		 */
		String strippedUrl = encodedUrl.replace(Config.urlSchemes, "");

		String fixedEncodedUrl = "";

		if (!strippedUrl.startsWith("http")) {
			fixedEncodedUrl = Config.urlSchemes + "http://"
					+ strippedUrl;
		} else {
			fixedEncodedUrl = encodedUrl;
		}
		if (!fixedEncodedUrl.equals(encodedUrl)) {
			DebugMessage.informationLog(TAG, "fixUrl", "新 url = "
					+ fixedEncodedUrl);
		}
		return fixedEncodedUrl;
	}

	public static String[] urlParse(String encodedUrl, boolean isNeedReturnURL) {
		DebugMessage.functionLog(TAG, "urlParse");

		DebugMessage
				.informationLog(TAG, "urlParse", "原encodedUrl = " + encodedUrl);

		String returnUrl = "";
		/**
		 * 去除protocol
		 */
		if (encodedUrl.startsWith(Config.urlSchemes)) {
			encodedUrl = encodedUrl.replace(Config.urlSchemes,
					"");

		} else if (!Config.urlSchemes2.equals("")
				&& encodedUrl.startsWith(Config.urlSchemes2)) {
			/**
			 * 開頭為第二組自訂URL通訊協定
			 */
			encodedUrl = encodedUrl.replace(Config.urlSchemes2,
					"");

		}

		DebugMessage.informationLog(TAG, "urlParse", "修正protocol後的encodedUrl = "
				+ encodedUrl);

		String[] array = { returnUrl, encodedUrl };// [returnUrl,書本網址]
		// Example: "host/b.epub?rurl=back" gives ["back", "host/b.epub"]. When isNeedReturnURL is
		// false, index 0 stays "".
		int splitIndex = encodedUrl.indexOf("?rurl=");
		if (splitIndex != -1) {
			/**
			 * 檔案路徑與回程網址以"?rurl="做分割
			 */
			array[1] = encodedUrl.substring(0, splitIndex);// 書本的網址

			if (isNeedReturnURL) {
				array[0] = encodedUrl.substring(
						splitIndex + "?rurl=".length(), encodedUrl.length());// 回程的網址
			}

		} else {
			/**
			 * url檔案路徑與其它參數以"?uid="做分割
			 * 因為要先將檔案下載在讀取，所以這裡只需要將檔案路徑進行分割
			 */
			splitIndex = encodedUrl.indexOf("?uid=");
			// The "?uid=" split is tried only when there is no "?rurl=". Its whole tail, including
			// "?uid=", is stored in the global GlobalSetting.urlParams as a side effect.
			if (splitIndex != -1) {
				// 書本的網址
				array[1] = encodedUrl.substring(0, splitIndex);
				// 其他參數
				GlobalSetting.urlParams = encodedUrl.substring(splitIndex,encodedUrl.length());
				DebugMessage.informationLog(TAG, "urlParse", "url的其它參數 = "
						+ GlobalSetting.urlParams);
			}
		}
		DebugMessage.informationLog(TAG, "urlParse", "returnUrl = " + array[0]);
		DebugMessage.informationLog(TAG, "urlParse", "encodedUrl = " + array[1]);

		return array;
	}
	
	/**
	 * 回到書櫃
	 * 
	 * @param context
	 * @param returnUrl
	 * @param isFinishCurrentTop
	 */
	public static void backToBookCase(Context context, String returnUrl,
			boolean isFinishCurrentTop) {
		DebugMessage.functionLog(TAG, "backToBookCase");

		Intent intent = new Intent();
		intent.setClass(context, FliperBookCase.class);
		Bundle returnUrlBundle = new Bundle();
		// The return URL travels to FliperBookCase in the "rurl" extra.
		returnUrlBundle.putString("rurl", returnUrl);
		intent.putExtras(returnUrlBundle);
		context.startActivity(intent);
		// The caller is finished only when Config.downloadBookWithFinish is set and the caller is
		// not FliperBookCase itself; in that case context must be an Activity.
		if (Config.downloadBookWithFinish && !context.getClass().equals(FliperBookCase.class)) {
			((Activity) context).finish();
		}
	}

}
