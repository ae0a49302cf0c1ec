/*
 * Dialog content with two radio choices and export and cancel buttons. startExport builds the page
 * list and output folder. exportNextPage then loops through a main-looper Handler: it jumps to a
 * page if needed, waits, saves the page with capturePage, advances pageCursor and repeats until
 * finishExport ends the run. Cancel only sets a flag, which is checked before the next page, so a
 * capture in progress always finishes. isExporting, isCancelled, isFailed, pageList and pageCursor
 * are the state these calls share.
 */
package jalsanor.hamastars.ebook.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 檔案匯出：把目前的頁面或全書(連同註記)匯出成圖檔，每頁一張畫面(PNG)。
 * 檔案存在 {SDCardRoot}/{ModifyRootDirectoryPath}/Export/{書名}_{時間}/page{頁碼}.png。
 * 匯出全書時逐頁跳頁、等該頁畫好後截取畫面，結束後回到原本的頁；匯出期間 GlobalSetting.isFileExporting()
 * 為 true，書頁載入原圖而不是縮圖。本 view 放在給定的 Dialog 中，完成或取消時關閉 Dialog。
 */
public class FileExportView extends LinearLayout {

	private static final String DEV = "FileExportView";
	/** 跳頁後等頁面畫好再截取的時間 */
	private static final long PAGE_RENDER_DELAY = 1500;

	/** 建議的對話框大小(像素) */
	public int windowWidth = 0;
	public int windowHeight = 0;

	private Context context = null;
	private Dialog dialog = null;
	private RadioButton currentPageRadioButton = null;
	private RadioButton allPagesRadioButton = null;
	private TextView statusTextView = null;
	private BlackTextButton exportButton = null;
	private BlackTextButton cancelButton = null;

	/**
	 * Delayed steps run on the main thread, which is also where the page jumps and view updates
	 * happen.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean isExporting = false;
	private boolean isCancelled = false;
	/**
	 * Set by capturePage but read only in finishExport, so later pages are still exported after a
	 * failure and then deleted.
	 */
	private boolean isFailed = false;
	private File exportFolder = null;
	private List<Integer> pageList = null;
	/**
	 * An index into pageList, not a page number.
	 */
	private int pageCursor = 0;
	private int originalPage = 0;

	public FileExportView(Context context, Dialog dialog) {
		super(context);
		this.context = context;
		this.dialog = dialog;

		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		// Example: at ratio 2 on a 720-wide screen, the width is min(720, 648), which is 648.
		windowWidth = Math.min((int) (360 * ratio), (int) (Config.ScreenWidth * 0.9f));
		windowHeight = Math.min((int) (300 * ratio), (int) (Config.ScreenHeight * 0.9f));
		int padding = (int) (12 * ratio);

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setPadding(padding, padding, padding, padding);

		TextView titleTextView = new TextView(context);
		titleTextView.setText(Utility.getString("fileExport", "檔案匯出"));
		titleTextView.setTextColor(Color.BLACK);
		titleTextView.setTextSize(22);
		addView(titleTextView);

		RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		addView(radioGroup);

		currentPageRadioButton = new RadioButton(context);
		currentPageRadioButton.setId(View.generateViewId());
		currentPageRadioButton.setText(Utility.getString("exportCurrentPage", "匯出目前頁面"));
		currentPageRadioButton.setTextColor(Color.BLACK);
		radioGroup.addView(currentPageRadioButton);

		allPagesRadioButton = new RadioButton(context);
		allPagesRadioButton.setId(View.generateViewId());
		allPagesRadioButton.setText(Utility.getString("exportAllPages", "匯出全書"));
		allPagesRadioButton.setTextColor(Color.BLACK);
		radioGroup.addView(allPagesRadioButton);
		radioGroup.check(currentPageRadioButton.getId());

		statusTextView = new TextView(context);
		statusTextView.setTextColor(Color.DKGRAY);
		statusTextView.setText(Utility.getString("exportFormatPicture", "每頁匯出成一張圖檔"));
		addView(statusTextView);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.topMargin = padding;
		addView(buttonLayout, buttonLayoutParams);

		exportButton = new BlackTextButton(context, Utility.getString("export", "匯出"));
		exportButton.setButtonWidth(100);
		exportButton.setSize();
		buttonLayout.addView(exportButton);

		cancelButton = new BlackTextButton(context, Utility.getString("cancelMsg", "取消"));
		cancelButton.setButtonWidth(100);
		cancelButton.setSize();
		buttonLayout.addView(cancelButton);

		exportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startExport();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// During an export this only sets the flag; finishExport closes the dialog once
				// the current step ends.
				if (isExporting)
					isCancelled = true;
				else
					FileExportView.this.dialog.dismiss();
			}
		});
	}

	/**
	 * 決定要匯出的頁並開始
	 */
	private void startExport() {
		// Ignores repeated taps while a run is in progress.
		if (isExporting)
			return;
		isExporting = true;
		isCancelled = false;
		isFailed = false;
		// The choices are locked so they cannot change mid-run.
		exportButton.setEnabled(false);
		currentPageRadioButton.setEnabled(false);
		allPagesRadioButton.setEnabled(false);

		// Saved so that finishExport can jump back to this page.
		originalPage = Main.controller.CurrentSlice;
		pageList = new ArrayList<Integer>();
		if (allPagesRadioButton.isChecked()) {
			// Every index from 0 to ProcedureSliceList.size() - 1.
			for (int i = 0; i < Main.controller.ProcedureSliceList.size(); i++)
				pageList.add(i);
		} else {
			pageList.add(originalPage);
		}

		// Locale.US keeps the digits ASCII; at one-second precision, two exports in the same
		// second share a folder.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// The folder is not created here; capturePage creates it before the first save.
		exportFolder = new File(Config.SDCardRoot, Config.ModifyRootDirectoryPath + File.separator + "Export" + File.separator
				+ Config.getCurrentBookName() + "_" + time);
		pageCursor = 0;
		// Turned on before the first jump, so every exported page loads at full resolution.
		GlobalSetting.setFileExporting(true);
		exportNextPage();
	}

	/**
	 * 跳到下一頁，等它畫好後截取
	 */
	private void exportNextPage() {
		if (isCancelled) {
			finishExport(false);
			return;
		}
		if (pageCursor >= pageList.size()) {
			finishExport(true);
			return;
		}
		final int page = pageList.get(pageCursor);
		// Shows a 1-based step count, for example 3/10.
		statusTextView.setText(Utility.getString("exporting", "匯出中") + " " + (pageCursor + 1) + "/" + pageList.size());
		long delay = 0;
		// Exporting only the current page needs no jump, so it is captured with no delay.
		if (page != Main.controller.CurrentSlice) {
			Main.controller.jumpPage(page);
			delay = PAGE_RENDER_DELAY;
		}
		// Each step schedules the next through the handler rather than calling itself directly, so
		// the call stack does not grow with the page count.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				capturePage();
				pageCursor++;
				exportNextPage();
			}
		}, delay);
	}

	/**
	 * 目前畫面上的書頁存成一個圖檔；存不了時匯出失敗
	 */
	private void capturePage() {
		Bitmap bitmap = null;
		try {
			bitmap = Main.controller.getMotherboardContainerBitmap();
		} catch (RuntimeException e) {
			DebugMessage.errorLog(DEV, "capturePage", e.toString());
		}
		// A failed capture or folder creation marks the whole export as failed.
		if (bitmap == null || (!exportFolder.exists() && !exportFolder.mkdirs())) {
			isFailed = true;
			return;
		}
		FileOutputStream out = null;
		try {
			// pageCursor is only advanced after this call, so it still points at this page; index
			// 0 is saved as page1.png.
			out = new FileOutputStream(new File(exportFolder, "page" + (pageList.get(pageCursor) + 1) + ".png"));
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "capturePage", e.toString());
			isFailed = true;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					DebugMessage.errorLog(DEV, "capturePage", e.toString());
				}
			}
		}
	}

	/**
	 * 回到原本的頁並關閉對話框；取消或失敗時刪掉已匯出的圖檔
	 */
	private void finishExport(boolean isCompleted) {
		// Cleared before jumping back, so the original page is not loaded in export mode.
		GlobalSetting.setFileExporting(false);
		if (Main.controller.CurrentSlice != originalPage)
			Main.controller.jumpPage(originalPage);

		// Success requires reaching the end with no failure. A cancel deletes the files without a
		// message, and a failure deletes them and shows a toast.
		if (isCompleted && !isFailed)
			new ToastMsg(context, Utility.getString("exportSuccess", "匯出完成") + "：" + exportFolder.getAbsolutePath());
		else {
			FileOperation.delFolder(exportFolder.getAbsolutePath());
			if (isCompleted)
				new ToastMsg(context, Utility.getString("exportFailed", "匯出失敗"));
		}
		isExporting = false;
		// Closes the dialog for completion, failure and cancel alike.
		dialog.dismiss();
	}
}
