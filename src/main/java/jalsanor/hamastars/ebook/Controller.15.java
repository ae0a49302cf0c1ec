package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import jalsanor.hamastars.ebook.GoEzB.Controller.IndexCreator;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.SingleRowMenuAdapter;
import jalsanor.hamastars.ebook.Media.MediaRecorderClass;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.SocialShare.InputSharedMessageLayout;
import jalsanor.hamastars.ebook.SocialShare.ScreenshotChoiceLayout;
import jalsanor.hamastars.ebook.SocialShare.SubScreenshotConfirmLayout;
import jalsanor.hamastars.ebook.Web.UpLoaderInfo;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoginDialog;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.WebService;
import jalsanor.hamastars.ebook.view.UploadBookVIew;

public class Controller {

	private Context activity;
	public int CurrentSlice = 0;// 目前書第幾頁
	public List<GeneralProcedureSlice> ProcedureSliceList;
	public SingleRowMenuAdapter singleRowMenuAdapter = null;

	public HashMap<String, View> thumbnailView;

	public List<File> shouldBeDeletedExternalFileList;
	public List<UserCreateObject> shouldBeDeletedUserCreateObjectList;

	public InputSharedMessageLayout inputSharedMessageLayout;
	public ScreenshotChoiceLayout screenshotChoiceLayout;
	public SubScreenshotConfirmLayout subScreenshotConfirmLayout;
	public GlobalSetting.CurrentTouchState currentTouchState;
	public GlobalSetting.ScreenshotChoice screenshotChoice;

	public MediaRecorderClass mediaRecorderClass;

	public ImageSection imageSection;

	public String sharedMessage;

	public Handler publishHandler;
	String newName;

	String DEV = "Controller";

	public void recordingVoiceController() {
		if (mediaRecorderClass == null) {
			if (Config.StringsDic.containsKey("startrecording")) {
				new ToastMsg(activity, Config.StringsDic.get("startrecording")
						.toString());
			} else {
				new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("startrecording", "開始錄音"));
			}
			String AudioStoryPath = Config.getTargetDirectoryPath()
					+ File.separator + Config.ResourceDirectoryPath
					+ File.separator + "Audio"
					+ Main.controller.CurrentSlice + "_"
					+ UUID.randomUUID().toString() + ".dat";
			mediaRecorderClass = new MediaRecorderClass(activity, AudioStoryPath);
			mediaRecorderClass.startRecord();

			if (Config.touchHintEnable) {
				Main.controller.touchStateHint.setText("錄音中...");
				AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
				fadeInAnimation.setDuration(700);
				fadeInAnimation.setRepeatCount(Animation.INFINITE);
				fadeInAnimation.setRepeatMode(Animation.REVERSE);
				Main.controller.touchStateHint.setAnimation(fadeInAnimation);
				fadeInAnimation.start();
				Main.controller.touchStateHint.setVisibility(View.VISIBLE);
			}

		} else {
			if (Config.touchHintEnable) {
				Main.controller.touchStateHint.clearAnimation();
				Main.controller.touchStateHint.setVisibility(View.GONE);
			}

			if (Config.StringsDic.containsKey("stoprecording")) {
				new ToastMsg(activity, Config.StringsDic.get("stoprecording")
						.toString());
			} else {
				new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("stoprecording", "結束錄音"));
			}

			mediaRecorderClass.endRecord();
			String targetFilePath = mediaRecorderClass.targetFilePath;
			mediaRecorderClass = null;
			if (GlobalSetting.currentProcedureSlice != null
					&& GlobalSetting.currentProcedureSlice.motherboard != null)
				GlobalSetting.currentProcedureSlice
						.addAudioMemoObject(targetFilePath);
			else
				currentProcedureSlice().addAudioMemoObject(targetFilePath);
		}
	}

	public void shareScreenshotToSocialNetwork() {
		currentTouchState = GlobalSetting.CurrentTouchState.shareScreenshotToSocialNetwork;
		adjustTouchState();
	}

	public void showScreenshotChoiceLayout() {
		DebugMessage.functionLog(DEV, "showScreenshotChoiceLayout");
		if (currentTouchState == GlobalSetting.CurrentTouchState.none) {
			DebugMessage.informationLog(DEV, "showScreenshotChoiceLayout",
					"清除螢幕擷圖選項");
			screenshotChoiceLayout.setVisibility(View.GONE);
			subScreenshotConfirmLayout.setVisibility(View.GONE);
			inputSharedMessageLayout.setVisibility(View.GONE);
			imageSection.drawEraseSection(null);
			imageSection.layoutForRectAdjustmentPoint
					.setVisibility(View.GONE);
		} else {
			DebugMessage.informationLog(DEV, "showScreenshotChoiceLayout",
					"還原成最初的擷圖選項");
			screenshotChoiceLayout.setVisibility(View.VISIBLE);
			subScreenshotConfirmLayout.setVisibility(View.GONE);
			inputSharedMessageLayout.setVisibility(View.GONE);
			screenshotChoice = GlobalSetting.ScreenshotChoice.none;
			Main.controller.screenshotChoiceLayout.turnOffshareSubScreenButton();
			Main.controller.screenshotChoiceLayout.bringToFront();
		}
	}

	public void returnToInitialStateOfShareScreenshot() {
		GlobalSetting.ScreenshotChoice temp = screenshotChoice;
		jalsanor.hamastars.ebook.utility.Utility.clearBookTouchState();
		showScreenshotChoiceLayout();
		shareScreenshotToSocialNetwork();
		showScreenshotChoiceLayout();
		screenshotChoice = temp;
		if (screenshotChoice == GlobalSetting.ScreenshotChoice.subScreen) {
			readyForSelectingSubScreenAndSharingToSocialNetwork();
		} else {
			cancelSelectingSubScreenAndSharingToSocialNetwork();
		}
	}

	public void readyForSelectingSubScreenAndSharingToSocialNetwork() {
		screenshotChoice = GlobalSetting.ScreenshotChoice.subScreen;
		screenshotChoiceLayout.turnOnshareSubScreenButton();
	}

	public void cancelSelectingSubScreenAndSharingToSocialNetwork() {
		screenshotChoice = GlobalSetting.ScreenshotChoice.none;
		screenshotChoiceLayout.turnOffshareSubScreenButton();
	}

	public void shareScreenshotToLine(Activity activity) {

		
		if (checkLineInstalled()) {
			if (screenshotChoice
					.equals(GlobalSetting.ScreenshotChoice.fullScreen)) {
				imageSection.screenshotRect = null;
			}
			Bitmap screenshotBitmap = jalsanor.hamastars.ebook.utility.Utility.getScreenshot(imageSection,
					imageSection.screenshotRect,
					Bitmap.Config.ARGB_8888);

			Uri uri = Uri.fromFile(BitmapOperation.saveBitmapToFile(
					screenshotBitmap, Config.SDCardRoot.getAbsolutePath(),
					"Screenshot.png"));

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setClassName("jp.naver.line.android",
					"jp.naver.line.android.activity.selectchat.SelectChatActivity");
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, uri);
			activity.startActivity(share);
		} else {
			Toast.makeText(activity, jalsanor.hamastars.ebook.utility.Utility.getString("LINEAPPInstallMsg","請先安裝Line"), Toast.LENGTH_SHORT)
			.show();
		}
	

	}

	/**
	 * 檢查Line是否已安裝在系統中
	 */
	private boolean checkLineInstalled() {
		boolean installed = false;
		// jp.naver.line.android 這是Line安裝的
		String uri = "jp.naver.line.android";
		PackageManager pm = ((Activity) activity).getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(uri)) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	public void shareScreenshotViaEmail() {
		if (screenshotChoice
				.equals(GlobalSetting.ScreenshotChoice.fullScreen)) {
			imageSection.screenshotRect = null;
		}
		Bitmap screenshotBitmap = jalsanor.hamastars.ebook.utility.Utility.getScreenshot(imageSection,
				imageSection.screenshotRect,
				Bitmap.Config.ARGB_8888);
	
		Uri uri = Uri.fromFile(BitmapOperation.saveBitmapToFile(screenshotBitmap,
				Config.SDCardRoot.getAbsolutePath(), "Screenshot.png"));

		/* 建立"ACTION_SEND"的啟始動作Intent */
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		/* 設定其類型與公開類型的訊息 */
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		String sharedFromWellero = "分享自範例出版社";
		if (Config.StringsDic.containsKey("sharedFromWellero"))
			sharedFromWellero = Config.StringsDic.get("sharedFromWellero")
					.toString();
		String sharedFromWelleroHttp = "http://www.ebook-vendor.example/";
		if (Config.StringsDic.containsKey("sharedFromWelleroHttp"))
			sharedFromWelleroHttp = Config.StringsDic
					.get("sharedFromWelleroHttp").toString();

		String messageContent = sharedMessage + "\n\n" + sharedFromWellero
				+ "\n" + sharedFromWelleroHttp;

		emailIntent.putExtra(Intent.EXTRA_TEXT, messageContent);
		/*
		 * 以"startActivity"與"Intent.createChooser"進行EMail啟動接收檔案並發送 產生要求輸入EMail信箱與
		 * 複寫附件檔案的畫面對話框做讓使用者選擇資料的交換
		 */
		try {
			((Activity) activity).startActivity(Intent.createChooser(
					emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
		}
	}

	public void plusPage(boolean ShowMessage, boolean Jump) {
		int InsertPosition = CurrentSlice + 1;
		if (ShowMessage)
			new ToastMsg(activity, "新增第" + (InsertPosition + 1) + "頁");

		ProcedureSliceList.add(InsertPosition, IndexCreator.createProcedureSlice(activity,
				InsertPosition, Main.motherBoardWidth, Main.motherBoardHeight, 1));
		setProcedureSliceList(ProcedureSliceList);
		for (int i = 0; i < ProcedureSliceList.size(); i++) {
			GeneralProcedureSlice slice = ProcedureSliceList.get(i);
			slice.sliceIndex = i;
			if (slice.isLoaded) {
				if (slice.motherboard==null||slice.motherboard.touchPlayMediaLayout==null){
					continue;

				}
				slice.motherboard.touchPlayMediaLayout.setTag(i);
			}

		}

		if (Jump)
			jumpPage(InsertPosition);
		singleRowMenuAdapter.thumbnailView.clear();
		singleRowMenuAdapter.notifyDataSetChanged();
	}

	public void minusPage() {

		if(ProcedureSliceList.size()<=1){
			new ToastMsg(activity, "至少需一頁，無法刪除");
			return;
		}
		int currentIndex=CurrentSlice;
		if(currentIndex==0){
			new ToastMsg(activity, "頁首無法刪除");
			return;
		}
		if(currentIndex==ProcedureSliceList.size()-1){
			new ToastMsg(activity, "頁尾無法刪除");
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("確認刪除第 " + (CurrentSlice + 1) + "頁");

		alertDialog.setPositiveButton(jalsanor.hamastars.ebook.utility.Utility.getString("okMsg","確定"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new ToastMsg(activity, "刪除第"
								+ (CurrentSlice + 1) + "頁");
						DebugMessage.informationLog(DEV, "minusPage", "刪除第"
								+ (CurrentSlice + 1) + "頁");
						for (int i = 0; i < imageSection.userCreateObjectList
								.size(); i++) {
							shouldBeDeletedUserCreateObjectList
									.add(imageSection.userCreateObjectList.get(i));
						}
						for (int i = 0; i < imageSection.whiteBoardObjectList
								.size(); i++) {
							shouldBeDeletedUserCreateObjectList
									.add((UserCreateObject) imageSection.whiteBoardObjectList
											.get(i));
						}
						// 其他頁未使用同一張圖時才刪除圖檔
						String temp = ProcedureSliceList.get(CurrentSlice).sectionDictionary
								.get("ImageFileName").toString();
						if (!temp.contains("InnerPage")) {
							String name = temp.substring(0, temp
									.lastIndexOf("."));
							int j = 0;
							for (j = 0; j < ProcedureSliceList.size(); j++) {
								if (j != CurrentSlice) {
									temp = ProcedureSliceList.get(j).sectionDictionary
											.get("ImageFileName").toString();
									String name2 = temp.substring(0, temp
											.lastIndexOf("."));
									if (name.equals(name2))
										break;
								}
								if (j == ProcedureSliceList.size() - 1) {
									shouldBeDeletedExternalFileList
											.add(new File(
													Config.getTargetDirectoryPath()
															+ File.separator
															+ Config.ResourceDirectoryPath
															+ File.separator
															+ ProcedureSliceList
																	.get(
																			CurrentSlice)
																	.sectionDictionary
																	.get(
																			"ImageFileName")
																	.toString()));
								}
							}

						}
						ProcedureSliceList.remove(CurrentSlice);
						setProcedureSliceList(ProcedureSliceList);
						for (int i = 0; i < ProcedureSliceList.size(); i++) {
							GeneralProcedureSlice s = ProcedureSliceList.get(i);
							if (s.motherboard != null)
								s.motherboard.touchPlayMediaLayout.setTag(i);
							s.sliceIndex = i;
						}
						if (ProcedureSliceList.size() > CurrentSlice) {
							Log.i(DEV, "jumpPage " + (CurrentSlice - 1));
							jumpPage(CurrentSlice - 1);
						} else {
							Log.i(DEV, "jumpPage to "
									+ (ProcedureSliceList.size() - 1));
							CurrentSlice = ProcedureSliceList.size() - 1;
							jumpPage(CurrentSlice);
						}

						singleRowMenuAdapter.thumbnailView.clear();
						singleRowMenuAdapter.notifyDataSetChanged();
					}
				});

		alertDialog.setNegativeButton(jalsanor.hamastars.ebook.utility.Utility.getString("cancelMsg","取消"),
				null);
		// 顯示出AlertDialog
		alertDialog.show();

	}
	public void startLogin() {

		if(GlobalSetting.isLogIn) {
			exportEBookDialog();
		}
		else{
			LoginDialog loginDialog = new LoginDialog(activity);
			loginDialog.setHandler(publishHandler);
			loginDialog.NormalDialog(null);
			loginDialog.showLoginDialog();
		}
	}

	public void CheckEbookExistAndUpload()
	{
		new Thread(new Runnable() {
			public void run() {

				Controller.this.publishHandler.sendEmptyMessage(34);

			}
		}).start();
	}


	ProgressDialog pd;
	String cate;
	public void exportEBookDialog() {

		pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle("匯出檔案");
		pd.setMessage("壓縮中...");
		pd.setCancelable(false);
		pd.setMax(100);

		if (Config.uploadAPACid) {// 系統設定是否要輸入分類interface
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			final UploadBookVIew uploadBookVIew = new UploadBookVIew(activity);

			// 设置Title的内容
			builder.setTitle("電子書發佈");
			// 添加一个视图
			builder.setView(uploadBookVIew);

			
			
			// 设置一个PositiveButton
			builder.setPositiveButton(jalsanor.hamastars.ebook.utility.Utility.getString("okMsg","確定"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							cate=uploadBookVIew.cate;
							

							GlobalSetting.resDictionary.clear();
							new Thread(new Runnable() {
								public void run() {

									publishHandler.sendEmptyMessage(4);

									saveIndexXML();
									publishHandler.sendMessage(getMessage(7,
											"10"));
									((Activity) activity)
											.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													saveUserCreateObject(false);
												}
											});

									
									publishHandler.sendMessage(getMessage(7,
											"20"));

									Controller.this.apaZipFilePath = null;
									ipaZipFilePath = null;
									startExportBook();
									publishHandler.sendMessage(getMessage(7,
											"100"));
									publishHandler.sendEmptyMessage(3);

									publishHandler.sendEmptyMessage(8);

									publishHandler.sendMessage(getMessage(5, ""));

								}
							}).start();

						}
					});
			// 设置一个NegativeButton
			builder.setNegativeButton(jalsanor.hamastars.ebook.utility.Utility.getString("cancelMsg","取消"),
					null);
			// 显示出该对话框
			builder.show();
		} else {
			GlobalSetting.resDictionary.clear();
			new Thread(new Runnable() {
				public void run() {

					publishHandler.sendEmptyMessage(4);

					saveIndexXML();
					publishHandler.sendMessage(getMessage(7, "10"));
					saveUserCreateObject(false);
					publishHandler.sendMessage(getMessage(7, "20"));

					apaZipFilePath = null;
					ipaZipFilePath = null;
					startExportBook();
					publishHandler.sendMessage(getMessage(7, "100"));
					publishHandler.sendEmptyMessage(3);

					publishHandler.sendEmptyMessage(8);

					publishHandler.sendMessage(getMessage(5, ""));

				}
			}).start();

		}

	}

	private Message getMessage(int what, Object o) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = o;
		return msg;
	}

	String apaZipFilePath;
	String ipaZipFilePath;
	private void callTransWebservice(final ArrayList<UpLoaderInfo> list) {

		new Thread(new Runnable() {
			public void run() {

				for (int i = 0; i < list.size(); i++) {

					UpLoaderInfo uploadInfo = list.get(i);
					WebService webService = new WebService(
							Config.HOST_URL + "webservice/TransformService.asmx",
							"noTrans");
					
					HashMap<String, Object> HashMapList = new HashMap<String, Object>();
					HashMapList.put("AuthorName", GlobalSetting.newBookAuthor);
					HashMapList.put("BookName", GlobalSetting.newBookName);
					HashMapList.put("PC", "false");
					HashMapList.put("WP7", "false");
					if (uploadInfo.type.equals(("Android電子書"))) {
						HashMapList.put("FileName", newName+".apa");
						HashMapList.put("motherboard", "apa");
						HashMapList.put("tableteios", "false");
						HashMapList.put("tableteandroid", "true");
					} else {
						HashMapList.put("FileName", newName+".ipa");
						HashMapList.put("motherboard", "ipa");
						HashMapList.put("tableteios", "true");
						HashMapList.put("tableteandroid", "false");
					}
					HashMapList.put("phoneios", "false");
					HashMapList.put("phoneandroid", "false");
					try{
						int ncate=Integer.valueOf(cate);
						HashMapList.put("cate", ncate);
					}catch (Exception ex)
					{
						HashMapList.put("cate", 0);
					}

					HashMapList.put("userid", GlobalSetting.Account);
					HashMapList.put("purpose", GlobalSetting.newBookPurpose);
					HashMapList.put("introduction", GlobalSetting.newBookIntroduction);

					String report = webService.getWebServiceReportString(HashMapList);
					Log.d(DEV, "report="+report);

				}
				publishHandler.sendEmptyMessage(32);
			}
		}).start();

	}
}
