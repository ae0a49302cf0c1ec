/*
 * Shows a dialog that lists the image files of the logged-in user's drive on the app server and,
 * when one is tapped, downloads it into the book's resource folder and passes its path to
 * imageSection. start fetches the list on a worker thread and posts the outcome back to the main
 * thread, which shows either a message or one row per image. A row's tap calls download, which
 * writes the file, waits until it decodes as a picture, then adds it and hides the dialog. The
 * isBusy flag is set before each background request and cleared on the main thread, so a row tap
 * is ignored while a listing or download runs. hide clears imageSection, so it has to be set again
 * before the next download.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 雲端素材：列出使用者雲端空間(app 伺服器的 api/Drive)中的圖片檔，選一張下載後加到書頁上。
 * 使用前由 ImageSection 設定 imageSection 與放置的位置(Controller.externalPictureX/Y)，再呼叫 start。
 * 下載的檔案存成 {書本}/{Resource}/{頁}_{uuid}.dat，再由 ImageSection.addExternalPicture 加入成圖片物件。
 * 需要登入(GlobalSetting.loginToken)；沒有登入或沒有圖片時顯示訊息。
 */
public class CloudmaterialView extends FrameLayout {

	private static final String DEV = "CloudmaterialView";
	/** 視為圖片的副檔名 */
	private static final String[] imageExtensions = new String[] { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };
	/** 下載完成後等待檔案可讀的最長時間(毫秒) */
	private static final long DOWNLOAD_WAIT_LIMIT = 10000;

	/** 素材要加入的書頁 */
	public ImageSection imageSection = null;

	private Context context = null;
	private BasicDialogView dialogView = null;
	private LinearLayout listLayout = null;
	private TextView messageTextView = null;
	/**
	 * Worker threads post their results through this handler because views may only be changed on
	 * the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only read and written on the main thread; true from the start of a request until its result
	 * is posted.
	 */
	private boolean isBusy = false;

	/**
	 * Sizes are in unscaled units and are multiplied by scaledRatioByDpi; listHeight caps how tall
	 * the dialog grows in refreshSize.
	 */
	private int listWidth = 360;
	private int listHeight = 320;
	private float textSize = 18;

	public CloudmaterialView(Context context) {
		super(context);
		this.context = context;

		dialogView = BasicDialogView.addCentered(this, Utility.getString("cloudMaterial", "雲端素材"));

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		// Content width is fixed to the scaled list width, e.g. a ratio of 2 gives 720 px, while
		// its height follows the rows.
		dialogView.getContent().addView(contentLayout, new FrameLayout.LayoutParams((int) (listWidth * ratio), LayoutParams.WRAP_CONTENT));

		messageTextView = new TextView(context);
		messageTextView.setTextColor(Color.DKGRAY);
		messageTextView.setTextSize(textSize);
		int padding = (int) (6 * ratio);
		messageTextView.setPadding(padding, padding, padding, padding);
		contentLayout.addView(messageTextView);

		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(listLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		// Starts hidden; start brings the view to the front but does not change its visibility.
		setVisibility(View.GONE);
	}

	/**
	 * 取得雲端空間的檔案列表並列出其中的圖片
	 */
	public void start() {
		bringToFront();
		// Old rows are removed on every start so calling it again does not list names twice.
		listLayout.removeAllViews();
		// Without a token no request is made and isBusy stays unchanged.
		if (GlobalSetting.loginToken == null || GlobalSetting.loginToken.equals("")) {
			showMessage(Utility.getString("noLogin", "尚未登入"));
			return;
		}
		showMessage(Utility.getString("loading", "讀取中..."));
		isBusy = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> header = new HashMap<String, String>();
				header.put("Authorization", GlobalSetting.loginToken);
				HttpClient httpClient = new HttpClient(Config.HOST_URL + "/api/Drive", header);
				String result = httpClient.getResult();
				final List<String> imageNames = new ArrayList<String>();
				boolean isSucceeded = false;
				try {
					// A response that does not parse as a JSON array ends in the catch and is
					// shown as a failed connection.
					JSONArray array = new JSONArray(result);
					for (int i = 0; i < array.length(); i++) {
						String name = array.get(i).toString();
						if (isImageName(name))
							imageNames.add(name);
					}
					isSucceeded = true;
				} catch (Exception e) {
					DebugMessage.errorLog(DEV, "start", "Exception: " + e.toString());
				}
				// Copied into a final local so the posted Runnable can read it.
				final boolean isListed = isSucceeded;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						isBusy = false;
						if (!isListed)
							showMessage(Utility.getString("connectFailed", "無法取得雲端素材"));
						else if (imageNames.isEmpty())
							showMessage(Utility.getString("noCloudMaterial", "雲端空間中沒有圖片"));
						else
							showList(imageNames);
					}
				});
			}
		}).start();
		// Runs at once for the loading message; the posted result sizes the dialog again later.
		refreshSize();
	}

	/**
	 * The match ignores case and checks only the end, so "Photo.JPG" matches ".jpg" but
	 * "a.jpg.txt" does not.
	 */
	private static boolean isImageName(String name) {
		String lowerName = name.toLowerCase(Locale.US);
		for (String extension : imageExtensions)
			if (lowerName.endsWith(extension))
				return true;
		return false;
	}

	private void showMessage(String message) {
		messageTextView.setText(message);
		refreshSize();
	}

	/**
	 * Each name gets a clickable row and a divider whose height is max(1, (int) ratio), e.g. 1 px
	 * at ratio 1.5 and 3 px at ratio 3.
	 */
	private void showList(List<String> imageNames) {
		messageTextView.setText(Utility.getString("selectCloudMaterial", "請選擇圖片"));
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int padding = (int) (8 * ratio);
		for (final String name : imageNames) {
			TextView row = new TextView(context);
			row.setText(name);
			row.setTextColor(Color.BLACK);
			row.setTextSize(textSize);
			row.setPadding(padding, padding, padding, padding);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					download(name);
				}
			});
			listLayout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			View line = new View(context);
			line.setBackgroundColor(Color.LTGRAY);
			listLayout.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (int) ratio)));
		}
		refreshSize();
	}

	/**
	 * 下載選到的圖片並加到書頁上
	 */
	private void download(final String name) {
		// Taps are ignored while a request runs or when no page has been set to receive the
		// picture.
		if (isBusy || imageSection == null)
			return;
		isBusy = true;
		showMessage(Utility.getString("downloading", "下載中..."));
		// The random UUID keeps two downloads of the same name from overwriting each other; on
		// page 4 the file is named like 4_<uuid>.dat.
		final String filePath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator
				+ Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat";

		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> header = new HashMap<String, String>();
				header.put("Authorization", GlobalSetting.loginToken);
				// Name and token are URL-encoded; the token goes both in the header and in the
				// query.
				HttpClient httpClient = new HttpClient(Config.HOST_URL + "/api/Drive/download?name=" + Uri.encode(name)
						+ "&token=" + Uri.encode(GlobalSetting.loginToken), header);
				String result = httpClient.getResult(true, filePath);
				// The && chain skips the wait when the response is null or contains "false".
				final boolean isDownloaded = result != null && !result.contains("false") && waitForImage(filePath);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						isBusy = false;
						// imageSection is checked again because hide may have cleared it while the
						// download ran.
						if (isDownloaded && imageSection != null) {
							imageSection.addExternalPicture(filePath);
							hide();
						} else {
							// A failed download's file is removed so no partial file stays in the
							// resource folder.
							new File(filePath).delete();
							showMessage(Utility.getString("downloadFailed", "下載失敗"));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 等到下載的檔案可以讀成圖片(寫檔在回應的執行緒中進行)
	 */
	private boolean waitForImage(String filePath) {
		// Polls every 200 ms while waited is at most the limit, so at most 51 decode attempts;
		// decoding only the bounds reads the header without loading pixels.
		long waited = 0;
		while (waited <= DOWNLOAD_WAIT_LIMIT) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			if (options.outWidth > 0 && options.outHeight > 0)
				return true;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupted wait counts as a failed download.
				return false;
			}
			waited += 200;
		}
		return false;
	}

	private void refreshSize() {
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		dialogView.calculateNonScaledSize();
		// 列表太長時以固定高度捲動
		if (dialogView.getContentHeight() > listHeight * ratio) {
			// With a ratio of 1 the dialog becomes the content width plus 28 wide and 320 + 30 +
			// 45 = 395 high, and the list scrolls inside it.
			dialogView.setToTargetSize(dialogView.getContentWidth() + (int) (14 * ratio) * 2,
					(int) (listHeight * ratio) + (int) (15 * ratio) * 2 + (int) (45 * ratio));
			dialogView.setSizeWithoutScale();
		} else {
			dialogView.setSize();
		}
	}

	private void hide() {
		setVisibility(View.GONE);
		// Cleared so a later download cannot add a picture to the page this dialog was last opened
		// for.
		imageSection = null;
	}
}
