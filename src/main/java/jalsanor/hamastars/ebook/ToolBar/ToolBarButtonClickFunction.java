/*
 * Turns toolbar button taps in the book reader into actions: each public field is a click listener
 * that stores the tapped view into its slot on Main.controller.buttonController, acts on the
 * shared controller, Config and GlobalSetting state, and then usually calls
 * commonButtonClickedEvent to refresh button images, sync the book state and log the tap. Buttons
 * that open a group of tools go through commonOpenSubToolBarEvent instead, which builds or hides
 * the sub toolbar and then reaches the same common step. All listeners share one static Context,
 * set by the constructor, and several cast it to Activity to finish, recreate or start activities.
 * The static uploadNote gathers note files on a background thread and hands their paths to a cloud
 * upload activity on the UI thread.
 */
package jalsanor.hamastars.ebook.ToolBar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jalsanor.hamastars.ebook.Dropbox.DropboxDownloadActivity;
import jalsanor.hamastars.ebook.Dropbox.DropboxUploadActivity;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.GoogleDrive.DownloadNoteActivity;
import jalsanor.hamastars.ebook.GoogleDrive.UploadNoteActivity;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.RandomQuestion.RandomQuestionMain;
import jalsanor.hamastars.ebook.Record.LogRecord;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.GroupDiscussionService;
import jalsanor.hamastars.ebook.TinCan.BooksJsonObject;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.Web.UpLoader;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.synchronism.WebService.GetConferenceData;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.AppCalling;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.CurrentTouchState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.DrawColor;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MediaRecordState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.NoteSource;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.RecordState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.RecordStateAnswer;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenButtonState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynHostState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynObserveState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting.StreamSyncState;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.NetUtility;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.ClassProgressView;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.FileExportView;
import jalsanor.hamastars.ebook.view.GuideView;
import jalsanor.hamastars.ebook.view.NumberChooser;
import jalsanor.hamastars.ebook.view.PaletteView;
import jalsanor.hamastars.ebook.view.TextImageButton;
import jalsanor.hamastars.ebook.view.TimerView;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawWhiteBoardView;
import jalsanor.hamastars.ebook.view.WhiteBoard.TextWhiteBoardView;

public class ToolBarButtonClickFunction
{
	static final String DEV = "ToolBarButtonClickF";
	/**
	 * Shared by every listener and by the static uploadNote, so constructing another instance
	 * replaces the context for all existing listeners too. Listeners that call finish(),
	 * recreate(), startActivityForResult() or runOnUiThread() cast it to Activity, so it must be
	 * an Activity whenever those run.
	 */
	private static Context context;

	/**
	 * 返回控制台
	 */
	public android.view.View.OnClickListener backToMainPage = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			// The chained assignment both records the tapped view in the controller's slot and
			// keeps a local copy for the common click step; the two listeners below reuse this
			// same backToMainPageButton slot.
			TextImageButton tempButton = Main.controller.buttonController.backToMainPageButton = (TextImageButton)v;
			((Activity)context).finish();
			RandomQuestionMain.viewFlipper.setDisplayedChild(0);
			if(Config.isControlYuan||Config.isExecutiveYuan)
			{
				// Clearing the path here means the next book opened must set its own target
				// directory before any path-based file access.
				Config.setTargetDirectoryPath("");
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 密錯題
	 */
	public android.view.View.OnClickListener backToMostOftenError = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.backToMainPageButton = (TextImageButton)v;
			((Activity)context).finish();
			RandomQuestionMain.viewFlipper.setDisplayedChild(4);
			
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 我的最愛
	 */
	public android.view.View.OnClickListener backToMyFavorite = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.backToMainPageButton = (TextImageButton)v;
			((Activity)context).finish();
			RandomQuestionMain.viewFlipper.setDisplayedChild(2);
			
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 返回書櫃按鈕
	 */
	public android.view.View.OnClickListener backToBookCase = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.backToBookCaseButton = (TextImageButton)v;
			
			Main.main.pressBackKey();
		}
	};
	/**
	 * 跳頁按鈕
	 */
	public android.view.View.OnClickListener jumpButtonClick = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.jumpPageButton = (TextImageButton)v;
			// Touch state is cleared before the menu opens, so no drawing or editing mode stays
			// active while the page changes.
			Utility.clearBookTouchState();
			
			//開啟jump menu並取得結果
			int jumpMenuExecution = Main.controller.openJumpPageMenu(true, false);
			// On a result of 3 only the button images are reset with a null source; book-state
			// sync and the log entry made by commonButtonClickedEvent are skipped.
			if (jumpMenuExecution == 3)
			{
				Main.controller.buttonController.buttonImageControl(null);
			}
			else
			{
				commonButtonClickedEvent(tempButton);
			}
		}
	};
	/**
	 * 我的最愛
	 */
	public android.view.View.OnClickListener myFavorite = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.myFavoriteButton = (TextImageButton)v;
			Main.controller.saveMyFavoriteQuestion();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 取消我的最愛
	 */
	public android.view.View.OnClickListener removeMyFavorite = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.myFavoriteButton = (TextImageButton)v;
			Main.controller.removeMyFavoriteQuestion();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * Next Page Button
	 */
	public android.view.View.OnClickListener NextPage = new OnClickListener(){
		@Override
		public void onClick(View v)
		{	
			TextImageButton tempButton = Main.controller.buttonController.nextPageButton = (TextImageButton)v;
			Main.controller.nextPageWithCustomBehavior();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * Prev Page Button
	 */
	public android.view.View.OnClickListener PrevPage = new OnClickListener(){
		@Override
		public void onClick(View v)
		{			
			TextImageButton tempButton = Main.controller.buttonController.prevPageButton = (TextImageButton)v;
			Main.controller.prevPageWithCustomBehavior();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 隱藏Page按鈕
	 */
	public android.view.View.OnClickListener hidePageButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.hidePageButton = (TextImageButton)v;
			int tempSliceIndex = 0;
			// In double-page modes the right page is the target; when there is no right page
			// (index -1) the current slice is used instead. Other modes always use the current
			// slice.
			if (Main.controller.playMode == PlayMode.doublePage || Main.controller.playMode == PlayMode.doublePageExam)
			{
				tempSliceIndex = Main.controller.SheetRightPageIndex;
				if (Main.controller.SheetRightPageIndex == -1)
					tempSliceIndex = Main.controller.CurrentSlice;
			}
			else
			{
				tempSliceIndex = Main.controller.CurrentSlice;
			}
			
			// Clamps to the last page: with SliceCount 10 and a right-page index of 10, the index
			// becomes 9. Values below SliceCount pass through unchanged.
			tempSliceIndex = (tempSliceIndex >= Main.controller.SliceCount) ? Main.controller.SliceCount - 1 : tempSliceIndex;
			if (Main.bookSettingController.isHiddenPage(tempSliceIndex))
			{
				// When TinCan recording is on, a PageShow event is sent before un-hiding. The
				// record is built from CurrentSlice, while the hidden mark uses tempSliceIndex.
				if (Config.TinCanRecode)
				{
					// The uploader is created lazily on the first recorded event and then kept on
					// the controller for later events.
					if (Main.controller.tinCanUpLoader == null)
						Main.controller.tinCanUpLoader = new TinCanUpLoader(context);
					
					BooksJsonObject booksJsonObject = new BooksJsonObject(Main.controller.CurrentSlice);
					Main.controller.tinCanUpLoader.upLoadRecode("PageShow", booksJsonObject);
				}
				// The stored hidden set and the motherboard mark are changed together so the data
				// and the visible mark agree.
				Main.bookSettingController.removeHiddenPage(tempSliceIndex);
				Main.controller.getIndexProcedureSlice(tempSliceIndex).motherboard.removeHiddenPageMark();
			}
			else
			{
				// Same TinCan step as above, but reports PageHide before hiding.
				if (Config.TinCanRecode)
				{
					if (Main.controller.tinCanUpLoader == null)
						Main.controller.tinCanUpLoader = new TinCanUpLoader(context);
					
					BooksJsonObject booksJsonObject = new BooksJsonObject(Main.controller.CurrentSlice);
					Main.controller.tinCanUpLoader.upLoadRecode("PageHide", booksJsonObject);
				}
				Main.bookSettingController.addHiddenPage(tempSliceIndex);
				Main.controller.getIndexProcedureSlice(tempSliceIndex).motherboard.addHiddenPageMark();
			}
			// The cached thumbnails are dropped before notifying the adapter so the strip redraws
			// pages with their new hidden marks instead of reusing old bitmaps.
			Main.controller.singleRowMenuAdapter.thumbnailView.clear();
			Main.controller.singleRowMenuAdapter.notifyDataSetChanged();
			// The hidden-page list is written to XML only when the resource is a single book;
			// otherwise the change stays in memory.
			if(Config.resourceIsSingleBook)
			{
				Main.bookSettingController.saveXML();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 註解按鈕01
	 */
	public android.view.View.OnClickListener annotationButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.annotationButton = (TextImageButton)v;
			//設定註解的筆型大小
			
			Main.controller.drawPaint.fontSize = CheckDeviceLayout.getPenSizeByDeviceDpi();
			
			//取得按鈕狀態,並且判斷註解是否開或關
			if (Main.controller.currentTouchState == CurrentTouchState.drawAnnotation)
			{
				Utility.clearBookTouchState();
			}
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.drawAnnotation;
				Main.controller.adjustTouchState();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 播放按鈕
	 */
	public android.view.View.OnClickListener Play = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.playButton = (TextImageButton)v;
			try{
				// The current play state decides the direction of the toggle, so the label always
				// shows the action the next tap will take.
				if (Main.controller.playState.equals(PlayState.play))
				{
					Main.controller.stop();
					GlobalSetting.backgroundMusicEnable = false; 
					Main.controller.buttonController.playButton.setText(Utility.getString("play", "播放"));
					// Background music is paused on stop only when it is not set to autoplay; a
					// pause on a player in the wrong state throws IllegalStateException, which is
					// logged and ignored.
					if (Main.controller.autoplaybgmusic == false)
					{
						try {
							Main.controller.backgroundMusicController.SoundPlayer.pause();
						}
						catch(IllegalStateException e)
						{
							Log.e(DEV, "IllegalStateException e="+e.toString());
						}
					}
				}
				else
				{
					GlobalSetting.backgroundMusicEnable = true;
					Main.controller.buttonController.playButton.setText(Utility.getString("stop", "停止"));
						// Sound is switched on only when getPlayBackgroundMusic() returns 1, and
						// this happens before play() starts.
						if (Main.controller.getPlayBackgroundMusic() == 1)
							Main.controller.backgroundMusicController.turnOnSound();
					Main.controller.play();
				}
			}catch(BadTokenException e) {
				
			}
			
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 自動and手動評量
	 */
	public OnClickListener Exam = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.examButton = (TextImageButton)v;
			if(Main.controller.checkExamEnable())
			{
				// In exam mode, exam() is followed by play() and background sound; in single-page
				// mode, exam() runs with sound off. Any other mode only clears touch state and
				// updates the button.
				if (Main.controller.playMode.equals(PlayMode.exam))
				{
					Main.controller.exam();
					Main.controller.play();
					Main.controller.backgroundMusicController.turnOnSound();
				}
				else if (Main.controller.playMode.equals(PlayMode.singlePage))
				{
					Main.controller.exam();
					Main.controller.backgroundMusicController.turnOffSound();
				}
				
				Utility.clearBookTouchState();
				commonButtonClickedEvent(tempButton);
			}
			//檢查頁面上是否有可互動操作的物件,以此判斷是否要啟用評量
			else if (Main.controller.checkInteractionObjectCount())
			{
				if (Main.controller.playMode == PlayMode.doublePage || Main.controller.playMode == PlayMode.doublePageExam)
				{
					new ToastMsg(context, Config.StringsDic.get("portraitMode"));
				}
			}
		}
	};
	/**
	 * RecordButton Event
	 */
	public android.view.View.OnClickListener record = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.operationRecordButton = (TextImageButton)v;
			if (Main.controller.recordState == RecordState.off)
			{
				// In a random-question leader exam, a tap while not recording releases the
				// controller and closes the activity; the early return skips the rest and the
				// button update.
				if(GlobalSetting.isRandomQuestion && Config.isLeaderExam)
				{
					Main.controller.release();
					((Activity)context).finish();
					return;
				}
				//在錄音之前答案一律都是隱藏的
				Main.controller.recordStateAnswer = RecordStateAnswer.hide;
				
				// doubleCanExam is the only path where double-page modes handle the left and right
				// pages separately.
				if (Config.doubleCanExam)
				{
					//雙頁模式時，確認左右頁
					if (Main.controller.playMode == PlayMode.doublePage || Main.controller.playMode == PlayMode.doublePageExam)
					{
						//開啟左頁互動物件
						if (Main.controller.getIndexProcedureSlice(Main.controller.SheetLeftPageIndex) != null)
						{
							Main.controller.getIndexProcedureSlice(Main.controller.SheetLeftPageIndex).enableInteraction();
							if (Main.controller.getIndexProcedureSlice(Main.controller.SheetLeftPageIndex).getRecord() == 0)
							{
								Main.controller.recordStateLeft = RecordState.demo; //左頁無錄音，進入展示模式
								Main.controller.recordState = RecordState.demo;
							}
							else
							{
								Main.controller.recordStateLeft = RecordState.on; //左頁有錄音，進入錄音模式
								Main.controller.recordState = RecordState.on;
							}
						}
						
						//開啟右頁互動物件
						if (Main.controller.getIndexProcedureSlice(Main.controller.SheetRightPageIndex) != null)
						{
							Main.controller.getIndexProcedureSlice(Main.controller.SheetRightPageIndex).enableInteraction();
							if (Main.controller.getIndexProcedureSlice(Main.controller.SheetRightPageIndex).getRecord() == 0)
							{
								Main.controller.recordStateRight = RecordState.demo; //右頁無錄音，進入展示模式
								Main.controller.recordState = RecordState.demo;
							}
							else
							{
								Main.controller.recordStateRight = RecordState.on; //右頁有錄音，進入錄音模式
								Main.controller.recordState = RecordState.on;
							}
						}
					}
					else
					{
						// operationRecordVersion must parse as a number or parseDouble throws
						// NumberFormatException. Version 1.3 always enables interaction and
						// records; other versions record only when the page has a recording and
						// otherwise enable interaction in demo mode.
						if(Double.parseDouble(Config.operationRecordVersion)==1.3)
						{
							Main.controller.currentProcedureSlice().enableInteraction();
							Main.controller.recordState = RecordState.on;		
						}
						else
						{
							if (Main.controller.currentProcedureSlice().getRecord() == 0)
							{	
								Main.controller.currentProcedureSlice().enableInteraction();
								Main.controller.recordState = RecordState.demo;
							}
							else
							{
								Main.controller.recordState = RecordState.on;
							}
						}

						
					}
				}
				else
				{
					// When doubleCanExam is off, this single-page rule is used in every play mode,
					// including double-page ones.
					if(Double.parseDouble(Config.operationRecordVersion)==1.3)
					{
						Main.controller.currentProcedureSlice().enableInteraction();
						Main.controller.recordState = RecordState.on;		
					}
					else
					{
						if (Main.controller.currentProcedureSlice().getRecord() == 0)
						{	
							Main.controller.currentProcedureSlice().enableInteraction();
							Main.controller.recordState = RecordState.demo;
						}
						else
						{
							Main.controller.recordState = RecordState.on;
						}
					}	
				}

				
				//進入演示/錄音前，清除上次錄音資訊
				Main.controller.recordOperation.clean();
				// Wrong-answer history is kept across runs unless both flags are on.
				if (Config.opRecordShowWrongQuestion && Config.examinesRecord)
					Main.controller.recordOperation.wrongAnswerArray.clear();
				// Interaction is reset and the current page is recorded as the first page change
				// before the start time is taken, so recorded timings start after this setup.
				Main.controller.resetInteraction();
				Main.controller.recordPageChange();
				// System.nanoTime() gives elapsed nanoseconds, so later time differences derived
				// from this field are in nanoseconds.
				Main.controller.recordStartTime = System.nanoTime();
			}
			else
			{
				// When wrong-question display applies, a stop tap adds the wrong-question view to
				// its container (raised to front) if it is not attached, or removes it if it is.
				if((Config.opRecordShowWrongQuestion && Config.examinesRecord)||(GlobalSetting.isRandomQuestion && Config.isLeaderExam))
				{
					if (Main.controller.wrongQuestionView.getParent() == null)
					{
						Main.controller.wrongQuestionViewContainer.addView(Main.controller.wrongQuestionView);
						Main.controller.wrongQuestionViewContainer.bringToFront();
					}
					else
					{
						Main.controller.wrongQuestionViewContainer.removeView(Main.controller.wrongQuestionView);
					}
				}
				//錄音狀態復原
				Main.controller.recordState = RecordState.off;
				
				Main.controller.endRecord();
				Log.d("record", "endRecord");
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 開啟背景音樂
	 */
	public OnClickListener BackgroundSoundEnable = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.backgroundSoundButton = (TextImageButton)v;
			if (Main.controller.backgroundMusicController.enableSound == true)
			{
				Main.controller.backgroundMusicController.turnOffSound();
				Main.controller.backgroundMusicController.enableSound = false;
			}
			else
			{	Main.controller.backgroundMusicController.enableSound = true;
				Main.controller.setBackgroundMusic();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 重置註解按鈕
	 */
	public OnClickListener resetButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.resetButton = (TextImageButton)v;
			//註解重置時
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Utility.getString("confirm", "確認"));
			builder.setMessage(Utility.getString("resetMessage", "此行為會清空所有頁面的編修記錄，是否繼續?"));
			builder.setNegativeButton(Utility.getString("noMsg", "否"), null);
			builder.setPositiveButton(Utility.getString("yesMsg", "是"), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// On confirm, touch state is cleared and the local save table is emptied and
					// released; it is nulled only if it existed.
					Main.controller.currentTouchState = CurrentTouchState.none;
					if(Main.controller.localSaveHashtable!=null)
					{
						Main.controller.localSaveHashtable.clear();
						Main.controller.localSaveHashtable = null;
					}
	
					//重置後切換為下載來源，重新載入
					Main.controller.noteSource = NoteSource.download;
					Main.controller.changeNoteSource();
				}
			});
			builder.show();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 上傳圖片按鈕頭
	 */
	public android.view.View.OnClickListener importPictureButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.importPictureButton = (TextImageButton)v;
			if (Main.controller.currentTouchState == CurrentTouchState.importPic)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.importPic;
				Main.controller.adjustTouchState();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 開啟文字白板按鈕
	 */
	public android.view.View.OnClickListener textWhiteboardButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.textWhiteboardButton = (TextImageButton)v;
			//判斷textWhiteboard是否為Null
			if (Main.controller.textWhiteBoardView == null)
			{
				Main.controller.textWhiteBoardView = new TextWhiteBoardView(context);
				Main.mainLayout.addView(Main.controller.textWhiteBoardView);
				Main.controller.textWhiteBoardView.show();
			}
			else
			{
				if (Main.controller.textWhiteBoardView.getVisibility() == View.VISIBLE)
					Main.controller.textWhiteBoardView.hide();
				else
					Main.controller.textWhiteBoardView.show();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 開啟繪圖白板按鈕
	 */
	public android.view.View.OnClickListener drawWhiteboardButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.drawWhiteboardButton = (TextImageButton)v;
			//判斷drawWhiteBoardView是否為Null
			if (Main.controller.drawWhiteBoardView == null)
			{
				Main.controller.drawWhiteBoardView = new DrawWhiteBoardView(context);
				Main.mainLayout.addView(Main.controller.drawWhiteBoardView);
				Main.controller.drawWhiteBoardView.show();
			}
			else
			{
				if (Main.controller.drawWhiteBoardView.getVisibility() == View.VISIBLE)
					Main.controller.drawWhiteBoardView.hide();
				else
					Main.controller.drawWhiteBoardView.show();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 錄音介面
	 */
	public android.view.View.OnClickListener mediaRecordingButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.mediaRecordingButton = (TextImageButton)v;
			Main.controller.showMusicRecordingLayout();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 黏貼button
	 */
	public OnClickListener Paste = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.pasteButton = (TextImageButton)v;
			if (Main.controller.currentTouchState == CurrentTouchState.stickyDraw)
				Utility.clearBookTouchState();
			else
				Main.controller.paste();
				
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 文字框按鈕
	 */
	public android.view.View.OnClickListener Textbox = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.textboxButton = (TextImageButton)v;
				
			if(GlobalSetting.isEditBook){
				//編輯文字
				if (Main.controller.currentTouchState == CurrentTouchState.editText)
					Utility.clearBookTouchState();
				else
					Main.controller.editText();
			}else{
				if (Main.controller.currentTouchState == CurrentTouchState.stickyText)
				{
					Utility.clearBookTouchState();
				}
				else
					Main.controller.textbox();
			}
			
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 *  點擊筆頭
	 */
	public android.view.View.OnClickListener Draw = new OnClickListener(){
		@Override

		public void onClick(View v)
		{
			//取類型為藍筆,紅筆或黑筆按鈕屬性並保留rawButton筆類狀態
			if(Main.controller.buttonController.drawButton_red.getVisibility()==View.VISIBLE){
				Main.controller.buttonController.drawButton_red = (TextImageButton)v;
			}else if(Main.controller.buttonController.drawButton_blue.getVisibility()==View.VISIBLE){
				Main.controller.buttonController.drawButton_blue = (TextImageButton)v;
			}else if(Main.controller.buttonController.drawButton_black.getVisibility()==View.VISIBLE){
				Main.controller.buttonController.drawButton_black = (TextImageButton)v;
			}
			// With a single pen colour, a tap toggles draw mode and forces black, with the pen
			// size taken from device density.
			if(Config.oneColorPaintEnable){
				//只採用黑色筆
				Main.controller.drawPaint.fontSize = CheckDeviceLayout.getPenSizeByDeviceDpi();
				if (Main.controller.currentTouchState == CurrentTouchState.draw){
					Utility.clearBookTouchState();
				}else{
					Main.controller.currentTouchState = CurrentTouchState.draw;
					Main.controller.drawColor = DrawColor.black;
					Main.controller.adjustTouchState();
				}
			}else if(Main.controller.buttonController.paletteButton != null){
				//調色盤使用
				if (Main.controller.currentTouchState == CurrentTouchState.draw){
					Utility.clearBookTouchState();
				}else{
					Main.controller.currentTouchState = CurrentTouchState.draw;
					if(Main.controller.drawPaint.fontSize==-1){
						Main.controller.drawPaint.setDefaultPalettePen();
					}
					Main.controller.drawColor = DrawColor.userDefined;
					Main.controller.adjustTouchState();
				}
			}else{
				//使用者預設畫線
				Main.controller.drawPaint.fontSize = CheckDeviceLayout.getPenSizeByDeviceDpi();
				if (Main.controller.currentTouchState == CurrentTouchState.draw){
					if(Main.controller.drawColor==DrawColor.black){
						Main.controller.drawColor = DrawColor.none;
						Utility.clearBookTouchState();
					}else if(Main.controller.drawColor==DrawColor.blue){
						Main.controller.drawColor = DrawColor.black;
					}else if(Main.controller.drawColor==DrawColor.red){
						Main.controller.drawColor = DrawColor.blue;
					}else if(Main.controller.drawColor==DrawColor.userDefined){
						if(Main.controller.buttonController.drawButton_red.getVisibility()==View.VISIBLE){
							Main.controller.drawColor=DrawColor.red;
						}else if(Main.controller.buttonController.drawButton_blue.getVisibility()==View.VISIBLE){
							Main.controller.drawColor=DrawColor.blue;
						}else if(Main.controller.buttonController.drawButton_black.getVisibility()==View.VISIBLE){
							Main.controller.drawColor=DrawColor.black;
						}
					}else{
						Main.controller.drawColor = DrawColor.red;
					}
				}else{
					// When entering draw mode, colour none starts at red; a user-defined colour
					// maps to the visible pen; any other colour is kept.
					if(Main.controller.drawColor==DrawColor.none){
						Main.controller.drawColor = DrawColor.red;
					}else if(Main.controller.drawColor==DrawColor.userDefined){
						if(Main.controller.buttonController.drawButton_red.getVisibility()==View.VISIBLE){
							Main.controller.drawColor=DrawColor.red;
						}else if(Main.controller.buttonController.drawButton_blue.getVisibility()==View.VISIBLE){
							Main.controller.drawColor=DrawColor.blue;
						}else if(Main.controller.buttonController.drawButton_black.getVisibility()==View.VISIBLE){
							Main.controller.drawColor=DrawColor.black;
						}
					}
					Main.controller.currentTouchState = CurrentTouchState.draw;
					Main.controller.adjustTouchState();
				}
			}
			// Uses the tapped view directly because this listener may not have stored it in any
			// slot above.
			commonButtonClickedEvent((TextImageButton)v);
		}
	};
	/**
	 * 擦除互動物件,或繪圖區資料
	 */
	public android.view.View.OnClickListener Erease = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.eraseButton = (TextImageButton)v;
			if (Main.controller.currentTouchState == CurrentTouchState.erase)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.erase();
				if (Main.controller.drawWhiteBoardView != null && Main.controller.drawWhiteBoardView.getVisibility() == View.VISIBLE)
				{
					Main.controller.drawWhiteBoardView.setEditTextEnabled(false);
					Main.controller.drawWhiteBoardView.setButtonImage(null);
				}
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 另存新檔button
	 */
	public OnClickListener Save = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			final TextImageButton tempButton = Main.controller.buttonController.saveButton = (TextImageButton)v;
			if(GlobalSetting.isEditBook){
				Main.controller.saveView2.show();
				// A new OK listener is built and set on every tap, replacing the previous one, so
				// it always refers to the current state.
				View.OnClickListener myClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						// For upload, the index XML and user objects are saved and editing is
						// finished before any size check, so the size measured below includes
						// these writes.
						if(Main.controller.saveView2.uploadRadioButton!=null&&Main.controller.saveView2.uploadRadioButton.isChecked()){
							Main.controller.saveIndexXML();
							Main.controller.saveUserCreateObject(false);
							Main.controller.saveView2.callEditDone();
							
							//上傳電子書前依檔案大小與網路狀態判斷是否上傳,超過200MB無法上傳
							if(Config.isGChina){
								String eBookFilePath = Config.getTargetDirectoryPath();
								File bookFile=new File(eBookFilePath);
								long bookSize = FileOperation.getDirSize(bookFile);
								Log.d("0626", "File Size of "+eBookFilePath+" is "+bookSize);
								int netWorkState = NetUtility.netWorkState(context);

								// 200 * 1024 * 1024 = 209,715,200 bytes; above this the upload is
								// refused and only an OK dialog is shown.
								if(bookSize>(200*1024*1024)){
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle("檔案大小超過200MB，無法上傳");
									final AlertDialog dialog = builder.create();
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, "確定", (DialogInterface.OnClickListener)null);
									dialog.show();
								}else
								if(bookSize>(100*1024*1024) && netWorkState==2){
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle("檔案大小超過100MB，需花較長時間上傳檔案，請確認是否仍需上傳電子書？");

									final AlertDialog dialog = builder.create();
									dialog.setButton(AlertDialog.BUTTON_POSITIVE, "確定", 
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Main.controller.CheckEbookExistAndUpload();
											Main.controller.saveView2.hide();
										}
									});
									dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener)null);
									dialog.show();

								}else if(bookSize>(60*1024*1024)){
									if(netWorkState!=2){
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle("檔案大小超過60MB，請切換為Wifi網路以利上傳");

										final AlertDialog dialog2 = builder.create();
										dialog2.setButton(AlertDialog.BUTTON_POSITIVE, "確定", (DialogInterface.OnClickListener)null);
										dialog2.show();

									}else {
										if(netWorkState==2){
											Main.controller.CheckEbookExistAndUpload();
											Main.controller.saveView2.hide();
										}
									}
								}else{							
									Main.controller.CheckEbookExistAndUpload();
									Main.controller.saveView2.hide();
								}
							}else{
								Main.controller.CheckEbookExistAndUpload();
								Main.controller.saveView2.hide();
							}
							
							
						}else if(Main.controller.saveView2.localReleaseRadioButton!=null&&Main.controller.saveView2.localReleaseRadioButton.isChecked()){
							Main.controller.saveView2.callEditDone();
							Main.controller.saveIndexXML();
							Main.controller.saveUserCreateObject(false);
							// The book is treated as being in edit mode by the presence of a file
							// named by Config.isEditBook in the book directory.
							File file = new File(Config.getTargetDirectoryPath()+"/"+ Config.isEditBook);
							if(file.exists()){
								// The release steps run only if the edit marker is deleted; a
								// failed delete just hides the save view.
								if(file.delete()){
									// The path is captured before updateBookMarkInBookCase() and
									// set again afterwards so the recreated activity opens the
									// same book.
									final String bookPath = Config.getTargetDirectoryPath();
									new ToastMsg(context, Utility.getString("eBookPublished","電子書已本機發佈"));
									File eBookDoneEditFile = new File(Config.getTargetDirectoryPath()+"/"+ Config.doneEditBook);
									try{
										// A failure to create the done-edit marker is only logged;
										// the release continues.
										eBookDoneEditFile.createNewFile();
									}catch(IOException e){
										Log.e(DEV, "Save error in createNewFile doneEditBook, "+e.toString());
									}
									Main.controller.updateBookMarkInBookCase();
									Config.setTargetDirectoryPath(bookPath);
									((Activity)context).recreate();
								}
								else
								{
									Main.controller.saveView2.hide();
								}
							}else{
								Main.controller.saveView2.hide();
							}
							// The save view is hidden again on every local-release path, including
							// those that already hid it.
							Main.controller.saveView2.hide();
							
						}else if(Main.controller.saveView2.saveLocalRadioButton.isChecked()){
							Main.controller.saveView2.callEditDone();
							Main.controller.saveIndexXML();
							Main.controller.saveUserCreateObject(false);
							new ToastMsg(context, Utility.getString("localSaveSuccess","本機儲存成功"));

							Main.controller.saveView2.hide();
						}
					}
				};
				Main.controller.saveView2.setOKListener(myClickListener);
			}else{
				// Outside edit-book mode, the true argument is passed straight to
				// saveUserCreateObject with no dialog.
				Main.controller.saveUserCreateObject(true);
			}
			commonButtonClickedEvent(tempButton);
		}
		
	};
	/**
	 * Upload , 上傳筆記中的圖片與影片檔案
	 */
	public android.view.View.OnClickListener upload = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			
			final TextImageButton tempButton = Main.controller.buttonController.uploadButton = (TextImageButton)v;
			Main.controller.currentTouchState = CurrentTouchState.none;
			uploadNote(true);
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 從Dropbox或GoogleDrive下載筆記
	 */
	public android.view.View.OnClickListener ChangeNoteSource = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.changeNoteSourceButton = (TextImageButton)v;
			Main.controller.currentTouchState = CurrentTouchState.none;
			
			Intent intent = new Intent();
			
			// Only the presence of the dropboxAccessToken key is checked, not its value.
			SharedPreferences pref = GlobalSetting.currentActivity.getSharedPreferences(Config.sharedPreferenceName, GlobalSetting.currentActivity.MODE_PRIVATE);
			if(pref.contains("dropboxAccessToken")){
				intent.setClass(context, DropboxDownloadActivity.class);
				GlobalSetting.currentActivity.startActivity(intent);
			}else{
				GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(GlobalSetting.currentActivity);
				// getEmail() is called on a non-null account, so a signed-in account must carry an
				// email.
				if(signInAccount!=null && !signInAccount.getEmail().equals("")){

					intent.setClass(context, DownloadNoteActivity.class);
					GlobalSetting.currentActivity.startActivity(intent);
				}else{
					AlertDialog.Builder dialog = new AlertDialog.Builder(GlobalSetting.currentActivity);
					dialog.setMessage("請回到個人書架進行雲端硬碟的綁定");
					dialog.setNeutralButton("確定", null);
					dialog.show();
				}
			}
			
			
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * SearchEngine按鈕
	 */
	public android.view.View.OnClickListener searchEngine = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			//把view加入container中,若Container沒有view時
			TextImageButton tempButton = Main.controller.buttonController.searchEngineButton = (TextImageButton)v;
			if(Main.controller.hasTextPositionDictionary)
			{
				// With loadSearchXMLAfterClick, the tap loads the text-location XML instead of
				// toggling the search view.
				if(Config.loadSearchXMLAfterClick)
				{
					Main.controller.loadTextLocationXML();
				}
				else if (Main.controller.searchEngine.getParent() == null)
				{
					Main.controller.searchEngineContainer.addView(Main.controller.searchEngine);
					Main.controller.searchEngineContainer.bringToFront();
				}
				else
				{
					Main.controller.searchEngineContainer.removeView(Main.controller.searchEngine);
				}
				Utility.clearBookTouchState();
				commonButtonClickedEvent(tempButton);
			}
		}
	};
	/**
	 * 切換語言按鈕
	 */
	public android.view.View.OnClickListener languageSwitch = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.languageSwitchButton = (TextImageButton)v;
			Main.controller.switchLanguage();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * help
	 */
	public android.view.View.OnClickListener help = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.helpButton = (TextImageButton)v;
			Utility.clearBookTouchState();
			if(Main.main.guideView==null){
				Main.main.guideView = new GuideView(Main.main.activity);
				Main.mainLayout.addView(Main.main.guideView);
			}
			List<String> imageSub = new ArrayList<String>();
			// Teachers get the teacher folder's 01–05 images and everyone else the student
			// folder's; the paths are built with File.separator.
			if(GlobalSetting.isTeacher){
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"teacher"+File.separator+"01.png");
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"teacher"+File.separator+"02.png");
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"teacher"+File.separator+"03.png");
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"teacher"+File.separator+"04.png");
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"teacher"+File.separator+"05.png");
			}else{
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"student"+File.separator+"01.png");
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"student"+File.separator+"02.png");
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"student"+File.separator+"03.png");
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"student"+File.separator+"04.png");
				imageSub.add("Sanmin"+File.separator+"guide"+File.separator+"book"+File.separator+"student"+File.separator+"05.png");
			}
			Main.main.guideView.setImageList(imageSub);
			Main.main.guideView.show();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * Websearch按鈕
	 */
	public android.view.View.OnClickListener websearch = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.webSearchButton = (TextImageButton)v;
			if (Main.controller.currentTouchState == CurrentTouchState.webSearch)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.webSearch;
				Main.controller.adjustTouchState();
			}			
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 同步控制台按鈕
	 */
	public android.view.View.OnClickListener syncButtonListener = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.synButton = (TextImageButton)v;
			if(!GlobalSetting.isLogIn){
				new ToastMsg(context,Utility.getString("noLogin", "尚未登入"));
				return;
			}
			// In this mode sync is started by broadcasting StartServiceManager to the app's own
			// receiver action instead of opening the lobby.
			if(Config.isExecutiveYuan)
			{
				Intent intent = new Intent(Config.PackageName+"MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("StartServiceManager", "");
				intent.putExtras(bundle);
				context.sendBroadcast(intent);
			}
			else
			{
				if(GlobalSetting.isLogIn)
				{
					// The teaching-cloud enter-room flag is set before any branch, so it is set
					// even when a later branch only shows a message.
					GlobalSetting.setTeacingCloudEnterRoom(true);
					// With no active sync, a package name containing the conference marker fetches
					// the meeting list from the web service and passes the result to
					// ServiceManager's room-list handler; any other package opens the lobby view.
					if (GlobalSetting.screenSynState == ScreenSynState.screenSynStateNone)
					{
						//台北開會平接流程
						if(context.getPackageName().contains("conference.taipei")){
							GetConferenceData	gcdl	=	new GetConferenceData(context);
							gcdl.setUrl(Config.HOST_URL+"WebService/GetConferenceData.asmx");
							gcdl.setMethodName("GetMeetingsOnLoginByString");
							// The waiting message is shown before the asynchronous request starts;
							// closing it is left to the handler side.
							Utility.showWaitingMessage(context, 1, "", true);
							gcdl.getMeetingsOnLogin(GlobalSetting.Account,ServiceManager.syncRoomListHandler);
						}else{
							// The lobby is told not to ask the sync server for rooms but to use
							// the conference web service URL and method given in the extras.
							Intent intent = new Intent();
							intent.setClass(context, LobbyActivity.class);
							intent.putExtra("ShowWhich", "LobbyView");
							intent.putExtra("isGetRoomListFromSyncServerEnabled", false);
							intent.putExtra("getRoomListWebServiceUrl", Config.HOST_URL+"WebService/GetConferenceData.asmx");
							intent.putExtra("getRoomListWebServiceMethod", "GetMeetingsOnLoginByString");
							intent.putExtra("isConsoleViewBackToLobby", true);	
							context.startActivity(intent);
						}
					}
					else if (Config.isCanNotInterruptSync && GlobalSetting.screenSynHostState == ScreenSynHostState.screenSyncStateNonHost)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(Utility.getString("canNotInterruptSync", "不可中斷同步系統"));
						builder.setPositiveButton(Utility.getString("okMsg", "確定"), null);
						builder.show();
					}
					else if (GlobalSetting.screenSynHostState == ScreenSynHostState.screenSyncStateHost)
					{
						Intent intent = new Intent();
						intent.setClass(context, LobbyActivity.class);
						intent.putExtra("ShowWhich", "ConsoleView");
						//台北開會平接流程
						if(context.getPackageName().contains("conference.taipei"))intent.putExtra("isConsoleViewBackToLobby", false);
						context.startActivity(intent);
					}
					else if (GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender)
					{
						new ToastMsg(context, Config.StringsDic.get("sendcannotstop"),30);
					}
					else if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateReceiver)
					{
						Main.controller.setSynMessageState();
					}
				}
				else
				{
					new ToastMsg(context,Utility.getString("notLogSystem", "尚未登入系統"));
				}
			}
				
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 重接同步
	 */
	public android.view.View.OnClickListener reSyncButtonListener = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.reSynButton = (TextImageButton)v;
			if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == ScreenSynObserveState.screenSyncStateObservable)
			{
				Intent intent = new Intent(Config.PackageName+"MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("Message", GlobalSetting.serviceMessageSendAllBookInfo);
				intent.putExtras(bundle);                                                      
				((Activity) context).sendBroadcast(intent);
			}
			if(!GlobalSetting.isLogIn){
				new ToastMsg(context,Utility.getString("noLogin", "尚未登入"));
				return;
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 多媒體影像同步
	 */
	public android.view.View.OnClickListener videoSyncButtonListener = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.videoSynButton = (TextImageButton)v;
			if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateNone)
			{
				new ToastMsg(context,"請先開啟同步系統",30);
			}
			else 
			{
				Main.controller.videoSyncController();
				commonButtonClickedEvent(tempButton);
			}
		}
	};
	/**
	 * 拍照按鈕
	 */
	public android.view.View.OnClickListener takenPictureButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.takenPictureButton = (TextImageButton)v;
			// The button update runs before the chooser opens, so it does not depend on the option
			// chosen.
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
			if(Config.goEzBookImportMovieEnable){
				final AlertDialog ad = new AlertDialog.Builder(context).create();
				ad.setTitle(Utility.getString("selectType", "選擇類型"));
				LinearLayout mainLayout = new LinearLayout(context);
				// Orientation 1 is LinearLayout.VERTICAL, so the options stack top to bottom.
				mainLayout.setOrientation(1);
				mainLayout.setBackgroundColor(Color.WHITE);
				TextView photoTextView = new TextView(context);
				photoTextView.setText(Utility.getString("photo", "拍照"));
				photoTextView.setTextColor(Color.BLACK);
				photoTextView.setGravity(Gravity.CENTER);
				photoTextView.setPadding(25, 15, 25, 15);
				photoTextView.setTextSize(25f);
				photoTextView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Main.controller.takenPictureController();
						ad.cancel();
					}
				});
				mainLayout.addView(photoTextView);
				// The video-recording and video-import options are added only when their Config
				// flags are set; the photo option is always present.
				if(Config.isRecordingVideoEnabled){
					TextView videoTextView = new TextView(context);
					videoTextView.setText(Utility.getString("video", "錄影"));
					videoTextView.setTextColor(Color.BLACK);
					videoTextView.setGravity(Gravity.CENTER);
					videoTextView.setPadding(25, 15, 25, 15);
					videoTextView.setTextSize(25f);
					videoTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Main.controller.takenVideoController();
							ad.cancel();
						}
					});
					mainLayout.addView(videoTextView);
				}
				if(Config.isImportingVideoEnabled){
					TextView insertTextView = new TextView(context);
					insertTextView.setText(Utility.getString("insertvideo", "插入影片"));
					insertTextView.setTextColor(Color.BLACK);
					insertTextView.setGravity(Gravity.CENTER);
					insertTextView.setPadding(25, 15, 25, 15);
					insertTextView.setTextSize(25f);
					insertTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The picked video will be stored under the book's resource folder as
							// "<page index>_<random UUID>.dat", so each import gets a new file
							// name.
							String targetfilePath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
							File targetfileName = new File(targetfilePath + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
							Main.controller.externalPicturePath = targetfileName.getAbsolutePath();

							// Coordinates of -1 are stored with the path; the same values are set
							// on every external-media path in this class.
							Main.controller.externalPictureX = -1;
							Main.controller.externalPictureY = -1;

							Intent albumIntent = new Intent(Intent.ACTION_PICK);
							albumIntent.setType("video/*");
							((Activity) context).startActivityForResult(albumIntent, 203);
							ad.cancel();
						}
					});
					mainLayout.addView(insertTextView);
				}
				ad.setView(mainLayout);
				ad.setOnCancelListener(null);
				ad.show();
			}else{
				Main.controller.takenPictureController();
			}
		}
	};
	/**
	 * 隱藏互動物件(筆記本)
	 */
	public android.view.View.OnClickListener hideNoteButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.hideNoteButton = (TextImageButton)v;
			//筆記狀態記錄
			if (Main.controller.isNoteHidden)
			{
				Main.controller.isNoteHidden = false;
				Main.controller.showUserCreateObject();
			}
			else
			{
				Main.controller.isNoteHidden = true;
				Main.controller.hideUserCreateObject();
			}
			Utility.clearBookTouchState();
			//設定按鈕狀態
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 瀏覽器同步
	 */
	public android.view.View.OnClickListener syncWebBrowserButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.syncWebBrowserButton = (TextImageButton)v;
			
			Intent intent = new Intent();
			//建立開啟url的bundle
			intent.setClass(context, SyncWebviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("syncEnable", true);
			bundle.putString("NAVIGATETO", Config.defaultSyncWebUrl);
			intent.putExtras(bundle);
			
			
			context.startActivity(intent);
			if(Config.browserSyncMessageEnable){
				Main.controller.sendBrowserSyncMessage(ScreenSyncMessage.browserSyncMessageOpenBrowser, "");
			}else{
				//開啟同步webview訊息由原始檔的service裡面取自行取得
				Main.controller.sendApplicationSyncMessage("WEB_OPENBROWSER");			
			}

			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 調色盤按鈕
	 */
	public android.view.View.OnClickListener paletteButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.paletteButton = (TextImageButton)v;
			//建立paletteView,並將其指向某個view
			if (Main.controller.paletteView == null)
			{
				Main.controller.paletteView = new PaletteView(context);
				Main.mainLayout.addView(Main.controller.paletteView,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
				Main.controller.dialogView.add(Main.controller.paletteView);
			}
			else
			{
				Main.controller.paletteView.setVisibility(View.VISIBLE);
			}
			Main.controller.paletteView.bringToFront();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 螢幕白板按鈕
	 */
	public android.view.View.OnClickListener whiteBoardButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.whiteBoardButton = (TextImageButton)v;
			// The pressed flag is read before commonButtonClickedEvent runs for this tap.
			if (Main.controller.buttonController.whiteBoardButton.getIsPressed())
			{
				//有按下時
				Main.controller.teachingCloudController.whiteBoardView.setBackground(new BitmapDrawable(null, Main.controller.teachingCloudController.screenshot));
			}
			else
			{
				Main.controller.teachingCloudController.whiteBoardView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("teachingCloud"+File.separator+"whiteBoard.png", Bitmap.Config.ARGB_8888)));
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 出題工具
	 */
	public OnClickListener questionToolsButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.questionToolsButton = (TextImageButton)v;
			if (GlobalSetting.isLogIn)
			{
				if(Config.isTeachingCloud)
				{
					commonOpenSubToolBarEvent(v);
				}
				else
				{
					//出題工具
					Main.controller.showCreateExamBoard();
					Utility.clearBookTouchState();
					commonButtonClickedEvent(tempButton);
				}
			}
			else
			{
				new ToastMsg(context,Utility.getString("noLogin", "尚未登入"));
			}
		}
	};
	/**
	 * 答題工具
	 */
	public OnClickListener answerToolsButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.answerToolsButton = (TextImageButton)v;
			if (GlobalSetting.isLogIn)
			{
				//答題工具
				if(Config.isTeachingCloud)
				{
					Main.controller.teachingCloudController.checkStudentHasAnswered();
				}
				else
				{
					Main.controller.showMultiSelectionAnswerView(false);
				}
				Utility.clearBookTouchState();
				commonButtonClickedEvent(tempButton);
			}
			else
			{
				new ToastMsg(context,Utility.getString("noLogin", "尚未登入"));
			}
		}
	};
	/**
	 * 作業
	 */
	public OnClickListener markHomeworkButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.markHomeworkButton = (TextImageButton)v;
			if(GlobalSetting.isLogIn){
				if(Main.controller.currentNoteTitle==null || Main.controller.currentNoteTitle.equals("")){
					new ToastMsg(context, Config.StringsDic.get("selectCorrectDocument"));
				}else{
					Log.d(DEV, "upload GlobalSetting.Account="+GlobalSetting.Account);
					UpLoader eBookUpLoader = new UpLoader(context);
					eBookUpLoader.setUploadName(Main.controller.currentNoteTitle);
					eBookUpLoader.uploadNoteFile(Main.controller.noteSource);
				}
			}else{
				new ToastMsg(context,Utility.getString("noLogin", "尚未登入"));
			}
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 螢幕截圖按鈕
	 */
	public OnClickListener screenshotButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.screenshotImageButton = (TextImageButton)v;
			Log.d(DEV, "screenshotButton");
			if (Main.controller.getScreenButtonState() == ScreenButtonState.off)
			{
				Main.controller.setScreenButtonState(ScreenButtonState.on);
				Main.controller.showScreenShotButtonBoard();
			}
			else
			{
				Main.controller.setScreenButtonState(ScreenButtonState.off);
				Main.controller.hideScreenShotButtonBoard();
			}
			
			Main.controller.buttonController.screenShotStateControl();
			// If media recording is on, the recording layout is shown again after the board
			// changes.
			if(Main.controller.mediaRecordState == MediaRecordState.on)Main.controller.showMusicRecordingLayout();
			
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 雙子母畫線按鈕
	 */
	public android.view.View.OnClickListener multiDrawingButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.multiDrawingButton = (TextImageButton)v;
			Main.controller.dualSyncController.sendOpenDualSync();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	*	書籤按鈕
	*/
	public OnClickListener bookmarkButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.bookmarkImageButton = (TextImageButton)v;
			addBookMark();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * //作答介面
	 * 
	 */
	public OnClickListener cancelExamButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.cancelExamButton = (TextImageButton) v;
			Main.controller.teachingCloudController.closeWhiteBoard();
			GlobalSetting.isGestureTurnPageEnabled = true;
			Main.controller.toolBarFlipper.setVisibility(View.VISIBLE);
			if (Main.controller.teachingCloudController.blockingView != null)Main.controller.teachingCloudController.blockingView.setVisibility(View.GONE);
			// The button update runs before the sub toolbar is hidden and the instant-choice
			// button is set back to unpressed.
			commonButtonClickedEvent(tempButton);
			Main.controller.subToolBarView.hide();
			Main.controller.buttonController.instantChoiceButton.setIsPressed(false);
		}
	};
	/**
	 * 開始分組討論按鈕
	 * 
	 */
	public OnClickListener startGroupButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (!GlobalSetting.isLogIn)
			{
				new ToastMsg(context, Utility.getString("noLogin", "尚未登入"));
				return;
			}
			TextImageButton tempButton = Main.controller.buttonController.startGroupButton = (TextImageButton)v;
			Main.controller.startGroupDiscuss();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 分組討論
	 */
	public android.view.View.OnClickListener groupDiscuss = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			if (!GlobalSetting.isLogIn)
			{
				new ToastMsg(context,Utility.getString("noLogin", "尚未登入"));
				return;
			}
			Main.controller.buttonController.groupDiscussButton = (TextImageButton)v;
			if (Main.controller.buttonController.groupDiscussButton.getIsPressed())
			{
				//有按下時
				Main.controller.closeGroupDiscuss();
			}
			else
			{
				Main.controller.openGroupDiscuss();
			}
			Utility.clearBookTouchState();
			commonOpenSubToolBarEvent(v);
		}
	};
	/**
	 * 
	 * 評量結果
	 * 
	 */
	public android.view.View.OnClickListener examResult = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.examResultButton = (TextImageButton)v;
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 作答結果
	 */
	public OnClickListener replyResultButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (!GlobalSetting.isLogIn)
			{
				new ToastMsg(context, Utility.getString("noLogin", "尚未登入"));
				return;
			}
			Main.controller.buttonController.examResultButton = (TextImageButton)v;
			replyResult();
		}
	};
	/**
	 * QrCodeButton
	 */
	public android.view.View.OnClickListener qrCodeButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.qrCodeScanButton = (TextImageButton)v;
			AppCalling.startApp((Activity)context,"la.droid.qr");
			
			Utility.clearBookTouchState();
			
			//離開書本(書本的資料隨之釋放，之後不再使用)
			Main.main.pressBackKey();
		}
	};
	/**
	 * 螢幕截圖分享至社群網站
	 */
	public android.view.View.OnClickListener shareScreenshotToSocialNetworkButtonListener = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.shareScreenshotToSocialNetworkButton = (TextImageButton)v;
			if (Main.controller.currentTouchState == CurrentTouchState.shareScreenshotToSocialNetwork)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.shareScreenshotToSocialNetwork();
			}
			Main.controller.showScreenshotChoiceLayout();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 檔案匯出
	 */
	public android.view.View.OnClickListener exportFileButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.exportFileButton = (TextImageButton)v;

			if(Config.isExecutiveYuanV2)
			{
				if (GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender || GlobalSetting.screenSynState == ScreenSynState.screenSynStateReceiver)
				{
					new ToastMsg(context, "同步中不能匯出");
					return;
				}
				if (!GlobalSetting.isLogIn || GlobalSetting.currentloginType == GlobalSetting.LoginType.Room)
				{
					new ToastMsg(context, "請使用「電子信箱或手機登入」或「本院同人登入」登入後再執行匯出");
					return;
				}
			}
			Dialog dialog = new Dialog(context);
			// The title is removed before content is set; the window size comes from
			// FileExportView's windowWidth and windowHeight, copied over the dialog's default
			// attributes.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
			mLayoutParams.copyFrom(dialog.getWindow().getAttributes());
			Window w = dialog.getWindow();
			FileExportView myContext = new FileExportView(context,dialog);
			mLayoutParams.width = myContext.windowWidth;
			mLayoutParams.height = myContext.windowHeight;
			w.setContentView(myContext);
			dialog.getWindow().setAttributes(mLayoutParams);
			// ColorDrawable(0) is fully transparent, so only the export view's own drawing is
			// visible.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.show();
			
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 筆記補充按鈕(小輔助)
	 * 
	 */
	public android.view.View.OnClickListener note = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.noteButton = (TextImageButton)v;
			commonOpenSubToolBarEvent(v);
		}
	};
	/**
	 * 
	 *  答案對照API
	 *  
	 */
	public OnClickListener lessonAnswerListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.lessonAnswerButton = (TextImageButton)v;
			Main.controller.teachingCloudController.showLessonAnswerView();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 查看測驗的結果
	 */
	public OnClickListener watchResultButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.watchResultButton = (TextImageButton)v;
			Main.controller.teachingCloudController.watchExamResultButton();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 上傳分組討論圖片
	 * 
	 */
	public OnClickListener uploadStudentGroupDiscussionPic = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.uploadStudentGroupDiscussionPicButton = (TextImageButton)v;
			GroupDiscussionService groupdiscussService = new GroupDiscussionService(context);
			groupdiscussService.getUserGroupDataByString(GlobalSetting.Account, Main.controller.teacherID, Main.controller.teachingCloudController.getUserGroupDataHandler);
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 題庫選擇
	 */
	public OnClickListener questionBaseChoiceListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.questionBaseChoiceButton = (TextImageButton)v;
			Main.controller.teachingCloudController.questionBaseChoiceView.show();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 即時選擇題
	 */
	public OnClickListener instantChoiceButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.instantChoiceButton =(TextImageButton)v;
			GlobalSetting.isGestureTurnPageEnabled = false;
			Main.controller.toolBarFlipper.setVisibility(View.INVISIBLE);
			commonOpenSubToolBarEvent(v);
			Main.controller.teachingCloudController.buildScreenShotQuestionView();
		}
	};
	/**
	 * 
	 * 上傳題目
	 * 
	 */
	public OnClickListener sendQuestionButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.sendQuestionButton = (TextImageButton)v;
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
			Main.controller.teachingCloudController.questionTypesView.show();
		}
	};
	/**
	 * 出題秀答案
	 * 
	 */
	public OnClickListener  setQuestionAnswerButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.setQuestionAnswerButton = (TextImageButton)v;
			Main.controller.showMultiSelectionAnswerView(true);
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 開始分組討論
	 * 
	 */
	public OnClickListener startGroupDiscussButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.startGroupDiscussButton = (TextImageButton)v;
			
			Main.controller.teachingCloudUploadPic("", "");
			
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 結果查詢
	 * 
	 */
	public OnClickListener groupDiscussResultButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.groupDiscussResultButton = (TextImageButton)v;
			Main.controller.groupDiscussResultForTeacher();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 上傳螢幕截圖答案
	 * 
	 */
	public OnClickListener uploadScreenShotAnswer = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.uploadScreenShotAnswerButton = (TextImageButton)v;
			Main.controller.teachingCloudController.uploadScreenShotAnswer();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 出題者給筆記
	 * 
	 */
	public OnClickListener questionNote = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.questionNoteButton = (TextImageButton)v;
			if (GlobalSetting.screenSynState != ScreenSynState.screenSynStateNone)
			{
				new ToastMsg(context, Utility.getString("disconnectsync", "中斷同步"));
				MessagePackage tempReceivePackage = new MessagePackage();
				// Sync protocol 1.6 and later close the connection with a connection message;
				// earlier versions use a screen sync message.
				if(Config.screenSyncVersion>=1.6)
				{
					tempReceivePackage.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageCloseConnection, "");
				}
				else
				{
					tempReceivePackage.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageCloseConnection, "");
				}
				// The close message is sent before the sync service is stopped, so the server
				// still receives it.
				MessagePackageController.sendMessageToServer(context, tempReceivePackage);
				
				GlobalSetting.screenSynState = ScreenSynState.screenSynStateNone;
				GlobalSetting.isInWaitFlag = false;
				
				// A NullPointerException while stopping the service is ignored; UID is cleared
				// again below in any case.
				try{
					Intent intent = new Intent(context, ServiceManager.class);
					context.stopService(intent);
					GlobalSetting.UID = null;
				}catch(NullPointerException e){
					
				}
				// The saved sync restore file is deleted so a later start does not restore this
				// session.
				File localDataFile = new File(Config.restoreFilePath);
				if (localDataFile.exists())localDataFile.delete();
				
				// All sync, stream and host states return to their idle values, and
				// firstTimeScreenSyn is set again for the next session.
				GlobalSetting.UID = null;
				GlobalSetting.screenSynState = ScreenSynState.screenSynStateNone;
				GlobalSetting.screenSynHostState = ScreenSynHostState.screenSyncStateNonHost;
				GlobalSetting.streamAudioSyncState = StreamSyncState.streamSyncStateNone;
				GlobalSetting.streamVideoSyncState = StreamSyncState.streamSyncStateNone;
				GlobalSetting.firstTimeScreenSyn = true;
			}
			Main.controller.teachingCloudController.questionNote();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 答案的QRCode
	 * 
	 */
	public OnClickListener taiwanAtoZQRCode = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.taiwanAtoZQRCodeButton = (TextImageButton)v;
			Main.controller.taiwanAtoZQRCodeView.setVisibility(View.VISIBLE);
			Main.controller.taiwanAtoZQRCodeView.bringToFront();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * questionnaireButton
	 */
	public android.view.View.OnClickListener questionnaire = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.questionnaireButton = (TextImageButton)v;
			if (GlobalSetting.isLogIn)
			{
				Utility.clearBookTouchState();
				commonButtonClickedEvent(tempButton);
				
				String url = Config.HOST_URL+"SurveyRoom/Survey.aspx?v=m";
				// The account and the encoded password are URI-encoded as query values; the survey
				// URL is appended as ToURL.
				String newUrl=Config.HOST_URL+"singlesignon.aspx?UserID="+Uri.encode(GlobalSetting.Account)+"&sPWD="+Uri.encode(CipherUtility.getEncodePassword(GlobalSetting.PassWord))+"&ToURL="+url;
				
				Intent intent = new Intent();
				//建立開啟url的bundle
				intent.setClass(context, SyncWebviewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("NAVIGATETO", newUrl);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
			else
			{
				new ToastMsg(context, Utility.getString("noLogin", "尚未登入"));
			}
		}
	};
	/**
	 * 
	 *筆記儲存、管理(交筆按鈕)
	 * 
	 */
	public android.view.View.OnClickListener noteManagement = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.noteManagementButton = (TextImageButton)v;
			
			commonOpenSubToolBarEvent(v);
		}
	};
	/**
	 * 
	 *筆記儲存
	 * 
	 */
	public android.view.View.OnClickListener noteSave = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.noteManagementButton = (TextImageButton)v;
		}
	};
	/**
	 * 
	 * 將目前筆記儲存至本機
	 * 
	 */
	public android.view.View.OnClickListener saveNewNote = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.saveNewNoteButton = (TextImageButton)v;
			Main.controller.saveNewNoteView.show();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 檢查本機儲存之筆記軍
	 * 
	 */
	public android.view.View.OnClickListener noteList = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.noteListButton = (TextImageButton)v;
			Main.controller.localNoteListView.show();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 小工具平台群組(小工具按鈕)
	 */
	public android.view.View.OnClickListener toolsButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.toolsButton = (TextImageButton)v;
			commonOpenSubToolBarEvent(v);
		}
	};
	/**
	 * 
	 * 小工具之輸入頁碼
	 * 
	 */
	public android.view.View.OnClickListener inputPageButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.inputPageButton = (TextImageButton)v;
			//跳出對話視窗並接受輸入
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Utility.getString("inputPage", "輸入頁碼"));
			//輸入匡
			RelativeLayout layout = new RelativeLayout(context);
			final CustomEditText editText = new CustomEditText(context);
			RelativeLayout.LayoutParams layoutParas = new RelativeLayout.LayoutParams((int)(200 * CheckDeviceLayout.scaledRatioByDpi()),LayoutParams.WRAP_CONTENT);
			layoutParas.topMargin=(int)(10*CheckDeviceLayout.scaledRatioByDpi());
			layoutParas.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(editText,layoutParas);
			builder.setView(layout);
			builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// -1 marks a failed parse, so text that is not a number, and an entry of -1
					// itself, both leave the page unchanged.
					int inputNumber = -1;
					try 
					{
						inputNumber = Integer.parseInt(editText.getText().toString());
					}catch (Exception e){}
					if (inputNumber != -1)
					{
						// Entries are 1-based and clamped to 1..page count: 0 becomes 1 (index 0),
						// and 999 in a 50-page book becomes 50 (index 49).
						int sliceIndex = Math.max(1, inputNumber);
						sliceIndex = Math.min(sliceIndex, Main.controller.ProcedureSliceList.size());
						sliceIndex--;
						//判斷目前第一頁數字不等於要輸入的字串
						if (sliceIndex != Main.controller.CurrentSlice)
							Main.controller.jumpPage(sliceIndex);
					}
				}
			});
			builder.setNeutralButton(Utility.getString("cancelMsg", "取消"), null);
			builder.show();
			
			// The button update runs as soon as the dialog is shown, before any number is entered.
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 筆記撤銷按鈕
	 */
	public android.view.View.OnClickListener preStepButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.preStepButton = (TextImageButton)v;
			if(Main.controller.imageSection.stepRecordList.size()>0)
			{
				Main.controller.imageSection.previousStep();
				Utility.clearBookTouchState();
				commonButtonClickedEvent(tempButton);
			}
		}
	};
	/**
	 * 
	 * 筆記重複按鈕
	 */
	public android.view.View.OnClickListener nextStepButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.nextStepButton = (TextImageButton)v;
			if(Main.controller.imageSection.removeRecordList.size()>0)
			{
				Main.controller.imageSection.nextStep();
				Utility.clearBookTouchState();
				commonButtonClickedEvent(tempButton);
			}
		}
	};
	/**
	 * 
	 * 作業狀況, class progress
	 */
	public android.view.View.OnClickListener classProgressButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.classProgressButton = (TextImageButton)v;
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 		移動頁碼(筆記)
	 */
	public android.view.View.OnClickListener moveNoteButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.moveNoteButton = (TextImageButton)v;
			Utility.clearBookTouchState();
			
			int jumpMenuExecution = Main.controller.openJumpPageMenu(true, true);
			if (jumpMenuExecution == 3)
			{
				Main.controller.buttonController.buttonImageControl(null);
			}
			else
			{
				commonButtonClickedEvent(tempButton);
			}
		}
	};
	/**
	 * 
	 * 插入選單(大補助)
	 */
	public android.view.View.OnClickListener insertButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.insertButton = (TextImageButton)v;
			commonOpenSubToolBarEvent(v);
		}
	};
	/**
	 * 
	 * 插入檔案(大補助)
	 */
	public android.view.View.OnClickListener insertFileButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.insertFileButton = (TextImageButton)v;
			Utility.clearBookTouchState();
			final AlertDialog ad1 = new AlertDialog.Builder(context).create();
			ad1.setTitle(Utility.getString("selectType", "選擇插入類型"));
			LinearLayout mainLayout1 = new LinearLayout(context);
			mainLayout1.setOrientation(1);
			mainLayout1.setBackgroundColor(Color.WHITE);
			TextView insertPictureTextView = new TextView(context);
			insertPictureTextView.setText("插入圖片");
			insertPictureTextView.setTextColor(Color.BLACK);
			insertPictureTextView.setGravity(Gravity.CENTER);
			insertPictureTextView.setPadding(25, 15, 25, 15);
			insertPictureTextView.setTextSize(25f);
			insertPictureTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The source dialog is shown before the first dialog is cancelled, so one
					// dialog is always on screen.
					final AlertDialog ad2 = new AlertDialog.Builder(context).create();
					ad2.setTitle(Utility.getString("selectType", "選擇圖片來源"));
					LinearLayout mainLayout2 = new LinearLayout(context);
					mainLayout2.setOrientation(1);
					mainLayout2.setBackgroundColor(Color.WHITE);
					TextView photoTextView = new TextView(context);
					photoTextView.setText("拍照");
					photoTextView.setTextColor(Color.BLACK);
					photoTextView.setGravity(Gravity.CENTER);
					photoTextView.setPadding(25, 15, 25, 15);
					photoTextView.setTextSize(25f);
					photoTextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Main.controller.takenPictureController();
							// The insert button image is reset here because the button update
							// below ran when the first dialog opened.
							Main.controller.buttonController.insertFileButton.changeToUnPressedImage();
							ad2.cancel();
						}
					});
					mainLayout2.addView(photoTextView);
					TextView mediaStorageTextView = new TextView(context);
					mediaStorageTextView.setText("媒體庫");
					mediaStorageTextView.setTextColor(Color.BLACK);
					mediaStorageTextView.setGravity(Gravity.CENTER);
					mediaStorageTextView.setPadding(25, 15, 25, 15);
					mediaStorageTextView.setTextSize(25f);
					mediaStorageTextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The picked picture will be saved in the resource folder as "<page
							// index>_<UUID>.dat".
							String targetfilePath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
							File targetfileName = new File(targetfilePath + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
							Main.controller.externalPicturePath = targetfileName.getAbsolutePath();
							
							Main.controller.externalPictureX = -1;
							Main.controller.externalPictureY = -1;
							
							// Starts the app's own pick action with request code 200; the picture
							// library path is distinguished from the video paths, which use 203.
							Intent Intent = new Intent(Config.PackageName+".ACTION_PICK");
							
							((Activity) context).startActivityForResult(Intent, 200);
							Utility.clearBookTouchState();
							ad2.cancel();
							
						}
					});
					mainLayout2.addView(mediaStorageTextView);
					TextView cancel1TextView = new TextView(context);
					cancel1TextView.setText(Utility.getString("cancel", "取消"));
					cancel1TextView.setTextColor(Color.BLACK);
					cancel1TextView.setGravity(Gravity.CENTER);
					cancel1TextView.setPadding(25, 15, 25, 15);
					cancel1TextView.setTextSize(25f);
					cancel1TextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Main.controller.buttonController.insertFileButton.changeToUnPressedImage();
							ad2.cancel();
						}
					});
					mainLayout2.addView(cancel1TextView);
					ad2.setView(mainLayout2);
					ad2.show();
					// The cancel listener is cleared after show(), so cancelling through back or
					// an outside touch does not reset the insert button image.
					ad2.setOnCancelListener(null);
					ad1.cancel();
				}
			});
			mainLayout1.addView(insertPictureTextView);
			TextView insertMovieTextView = new TextView(context);
			insertMovieTextView.setText("插入影片");
			insertMovieTextView.setTextColor(Color.BLACK);
			insertMovieTextView.setGravity(Gravity.CENTER);
			insertMovieTextView.setPadding(25, 15, 25, 15);
			insertMovieTextView.setTextSize(25f);
			insertMovieTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final AlertDialog ad2 = new AlertDialog.Builder(context).create();
					ad2.setTitle(Utility.getString("selectType", "選擇影片來源"));
					LinearLayout mainLayout2 = new LinearLayout(context);
					mainLayout2.setOrientation(1);
					mainLayout2.setBackgroundColor(Color.WHITE);
					TextView videoTextView = new TextView(context);
					videoTextView.setText("錄影");
					videoTextView.setTextColor(Color.BLACK);
					videoTextView.setGravity(Gravity.CENTER);
					videoTextView.setPadding(25, 15, 25, 15);
					videoTextView.setTextSize(25f);
					videoTextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Main.controller.takenVideoController();
							Main.controller.buttonController.insertFileButton.changeToUnPressedImage();
							ad2.cancel();
						}
					});
					mainLayout2.addView(videoTextView);
					TextView movieTextView = new TextView(context);
					movieTextView.setText("媒體庫");
					movieTextView.setTextColor(Color.BLACK);
					movieTextView.setGravity(Gravity.CENTER);
					movieTextView.setPadding(25, 15, 25, 15);
					movieTextView.setTextSize(25f);
					movieTextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Unlike the picture library path, the button image is reset before
							// the picker starts.
							Main.controller.buttonController.insertFileButton.changeToUnPressedImage();
							String targetfilePath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
							File targetfileName = new File(targetfilePath + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
							Main.controller.externalPicturePath = targetfileName.getAbsolutePath();

							Main.controller.externalPictureX = -1;
							Main.controller.externalPictureY = -1;

							Intent albumIntent = new Intent(Intent.ACTION_PICK);
							albumIntent.setType("video/*");
							((Activity) context).startActivityForResult(albumIntent, 203);
							ad2.cancel();
						}
					});
					mainLayout2.addView(movieTextView);
					TextView cancel2TextView = new TextView(context);
					cancel2TextView.setText(Utility.getString("cancel", "取消"));
					cancel2TextView.setTextColor(Color.BLACK);
					cancel2TextView.setGravity(Gravity.CENTER);
					cancel2TextView.setPadding(25, 15, 25, 15);
					cancel2TextView.setTextSize(25f);
					cancel2TextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Main.controller.buttonController.insertFileButton.changeToUnPressedImage();
							ad2.cancel();
						}
					});
					mainLayout2.addView(cancel2TextView);
					ad2.setView(mainLayout2);
					ad2.show();
					ad2.setOnCancelListener(null);
					ad1.cancel();
				}
			});
			mainLayout1.addView(insertMovieTextView);
			TextView cancelTextView = new TextView(context);
			cancelTextView.setText(Utility.getString("cancel", "取消"));
			cancelTextView.setTextColor(Color.BLACK);
			cancelTextView.setGravity(Gravity.CENTER);
			cancelTextView.setPadding(25, 15, 25, 15);
			cancelTextView.setTextSize(25f);
			cancelTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Main.controller.buttonController.insertFileButton.changeToUnPressedImage();
					ad1.cancel();
				}
			});
			mainLayout1.addView(cancelTextView);
			ad1.setView(mainLayout1);
			ad1.setOnCancelListener(null);
			ad1.show();			
			
			// Runs when the first chooser appears, not after a choice.
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 *  影音資料,先預留
	 */
	public android.view.View.OnClickListener teachingDataButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.teachingDataButton = (TextImageButton)v;
			
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 號碼選擇器
	 */
	public OnClickListener numberSelectionButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{	
			TextImageButton tempButton = Main.controller.buttonController.numberSelectionButton = (TextImageButton)v;
			if (Main.controller.numberChooser == null)
			{
				Main.controller.numberChooser = new NumberChooser(context);
				Main.mainLayout.addView(Main.controller.numberChooser);
				Main.controller.numberChooser.show();
			}	
			else
			{
				if (Main.controller.numberChooser.getVisibility() == View.VISIBLE)
					Main.controller.numberChooser.hide();
				else
					Main.controller.numberChooser.show();
			} 
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 計時器(時間分配器), counterButton ref to timerView
	 */
	public OnClickListener counterButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{	
			TextImageButton tempButton = Main.controller.buttonController.counterButton = (TextImageButton)v;
			if (Main.controller.timerView == null)
			{
				Main.controller.timerView = new TimerView(context);
				Main.mainLayout.addView(Main.controller.timerView);
				Main.controller.timerView.show();
			}
			else
			{
				if (Main.controller.timerView.getVisibility() == View.VISIBLE)
					Main.controller.timerView.hide();
				else
					Main.controller.timerView.show();
			} 
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 數位黑板
	 */
	public OnClickListener digitalBlackboardButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{	
			TextImageButton tempButton = Main.controller.buttonController.digitalBlackboardButton = (TextImageButton)v;
			
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 
	 * upload Note
	 */
	public android.view.View.OnClickListener uploadNote = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.uploadNoteButton = (TextImageButton)v;
			uploadNote(false);
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 旋轉物件按鈕
	 */
	public android.view.View.OnClickListener addRotationObjectButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.addRotationObjectButton = (TextImageButton)v;
			
			if (Main.controller.currentTouchState == CurrentTouchState.rotation)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.rotation;
				Main.controller.adjustTouchState();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 圖片卷軸按鈕
	 * 
	 */
	public android.view.View.OnClickListener addPictureScrollObjectButton = new OnClickListener(){
		@Override
		public void onClick(android.view.View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.addPictureScrollObjectButton = (TextImageButton)v;
			
			if (Main.controller.currentTouchState == CurrentTouchState.picturescroll)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.picturescroll;
				Main.controller.adjustTouchState();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 
	 * 全螢幕互動圖片
	 * 
	 */
	public android.view.View.OnClickListener multiPictureButton = new OnClickListener(){
		@Override
		public void onClick(android.view.View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.multiPictureButton = (TextImageButton)v;
			Main.controller.goezbController.boardStyleManagementButtonClick(true);
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * plusPage 加頁
	 */
	public android.view.View.OnClickListener plusPage = new OnClickListener(){
		@Override
		public void onClick(android.view.View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.plusSliceButton = (TextImageButton)v;
			Main.controller.plusPage(true,true);
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * minusPaged按鈕(排除背景頁)
	 */
	public android.view.View.OnClickListener minusPage = new OnClickListener(){
		@Override
		public void onClick(android.view.View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.minusSliceButton = (TextImageButton)v;
			
			Main.controller.minusPage();
			Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 繼續編修
	 */
	public android.view.View.OnClickListener reEdit = new OnClickListener(){
		@Override
		public void onClick(android.view.View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.reEditButton = (TextImageButton)v;
			
			File eBookDoneEditFile = new File(Config.getTargetDirectoryPath()+"/"+ Config.doneEditBook);
			File eBookEditModeFile = new File(Config.getTargetDirectoryPath()+"/"+ Config.isEditBook);
			if(eBookDoneEditFile.exists()){
				// Nothing changes unless the done-edit marker exists and is deleted.
				if(eBookDoneEditFile.delete()){
					new ToastMsg(context, Utility.getString("reEditBook","重新編輯電子書"));
					try{
						// A failure to create the edit marker is logged and the rest still runs.
						eBookEditModeFile.createNewFile();
					}catch(IOException e){
						Log.e(DEV, "reEdit error in createNewFile isEditBook, "+e.toString());
					}
					Main.controller.updateBookMarkInBookCase();
					FliperBookCase.fliperBookCase.reFreshAllBook();
					// The target path is set to its own current value before recreate(), the same
					// step publishing takes, so the recreated activity reopens this book.
					Config.setTargetDirectoryPath(Config.getTargetDirectoryPath());
					((Activity)context).recreate();
				}
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 教學素材庫
	 */
	public android.view.View.OnClickListener materialLibraryButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.materialLibraryButton = (TextImageButton)v;
			
			if (Main.controller.currentTouchState == CurrentTouchState.materialLibrary)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.materialLibrary;
				Main.controller.adjustTouchState();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 貼圖工具 stamp
	 */
	public android.view.View.OnClickListener stampButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.stampButton = (TextImageButton)v;
			
			if (Main.controller.currentTouchState != CurrentTouchState.stamp)
				Main.controller.goezbController.stampButtonClick();
			else
				Utility.clearBookTouchState();
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 對話框
	 */
	public android.view.View.OnClickListener dialogFrameButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.dialogFrameButton = (TextImageButton)v;
			Main.controller.goezbController.dialogFrameButtonClick();
			commonButtonClickedEvent(tempButton);
			commonButtonClickedEvent(null);
		}
	};
	/**
	 * 附加連結
	 */
	public android.view.View.OnClickListener addHyperlinkButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.addHyperlinkButton = (TextImageButton)v;
			
			if (Main.controller.currentTouchState == CurrentTouchState.addHyperlink)
				Utility.clearBookTouchState();
			else  
			{
				Main.controller.addHyperlink();
			}
			commonButtonClickedEvent(tempButton); 
		}
	};
	/**
	 * 版面管理
	 */
	public android.view.View.OnClickListener boardStyleManagementButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.boardStyleManagementButton = (TextImageButton)v;
			Main.controller.goezbController.boardStyleManagementButtonClick(false);
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 互動物件(大工具後，再點一次會關閉)
	 */
	public android.view.View.OnClickListener interactiveButton = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.interactiveButton = (TextImageButton)v;
			commonOpenSubToolBarEvent(v);
		}
	};
	/**
	 * 教學素材與補充教材，再點一次主工具才會關閉
	 */
	public android.view.View.OnClickListener materialButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Main.controller.buttonController.materialButton = (TextImageButton)v;
			commonOpenSubToolBarEvent(v);
		}
	};
	/**
	 * 輔助工具
	 */
	public android.view.View.OnClickListener multimediaButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			//開啟輔助工具，小工具
			Main.controller.buttonController.multimediaButton = (TextImageButton)v;
			commonOpenSubToolBarEvent(v);
		}
	};
	/**
	 * 消除圖片工具
	 */
	public android.view.View.OnClickListener erasingPictureButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.erasingPictureButton = (TextImageButton)v;
			
			if (Main.controller.currentTouchState == CurrentTouchState.erasingPicture)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.erasingPicture;
				Main.controller.adjustTouchState();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 投影片功能
	 */
	public android.view.View.OnClickListener slideShowButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.slideShowButton = (TextImageButton)v;
			
			if (Main.controller.currentTouchState == CurrentTouchState.slideShow)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.slideShow;
				Main.controller.adjustTouchState();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	/**
	 * 遮罩
	 */
	public android.view.View.OnClickListener maskButton = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			TextImageButton tempButton = Main.controller.buttonController.maskButton = (TextImageButton)v;
			
			if (Main.controller.currentTouchState == CurrentTouchState.mask)
				Utility.clearBookTouchState();
			else
			{
				Main.controller.currentTouchState = CurrentTouchState.mask;
				Main.controller.adjustTouchState();
			}
			commonButtonClickedEvent(tempButton);
		}
	};
	///////////////////////////////////////////////////////////////////
	//                    M O T H E R   B O A R D
	///////////////////////////////////////////////////////////////////
	/**
	 * 創建新IPUB按鈕
	 */
	private android.view.View.OnClickListener newBookV2okBtnListener = new OnClickListener(){
		@Override
		public void onClick(View v)
		{
			GlobalSetting.newBookV2.callEditDone();
			GlobalSetting.newBookV2.hide();
		}
	};

	
	/**
	 * 書籤記錄
	 */
	public static void addBookMark(){
		if (Main.controller.classProgressView == null)
		{
			Main.controller.classProgressView = new ClassProgressView(GlobalSetting.currentActivity);
			Main.mainLayout.addView(Main.controller.classProgressView);
		}
		int tempSliceIndex = 0;
		// Page choice matches hidePageButton: the right page in double-page modes, falling back to
		// the current slice when it is -1, then clamped to SliceCount - 1.
		if (Main.controller.playMode == PlayMode.doublePage || Main.controller.playMode == PlayMode.doublePageExam)
		{
			tempSliceIndex = Main.controller.SheetRightPageIndex;
			if (Main.controller.SheetRightPageIndex == -1)
				tempSliceIndex = Main.controller.CurrentSlice;
		}
		else
		{
			tempSliceIndex = Main.controller.CurrentSlice;
		}
		tempSliceIndex = (tempSliceIndex >= Main.controller.SliceCount) ? Main.controller.SliceCount - 1 : tempSliceIndex;
		if (Main.main.hasBookmark(tempSliceIndex))
		{
			Main.controller.classProgressView.show(false, tempSliceIndex);
		}
		else
		{
			Main.controller.classProgressView.show(true, tempSliceIndex);
		}
	}
	/**
	 * Shows exam results and refreshes the button using the examResultButton slot, so that slot
	 * must hold the button before the call, as replyResultButtonListener ensures.
	 */
	public void replyResult()
	{
		Main.controller.teachingCloudController.watchExamResultButton();
		Utility.clearBookTouchState();
		commonButtonClickedEvent(Main.controller.buttonController.examResultButton);
	}
	/**
	 * 小工具開啟方式
	 * 
	 * @param v
	 */
	public void commonOpenSubToolBarEvent(View v)
	{
		HashMap <TextImageButton, Integer> buttonToInt = GlobalSetting.toolBarButtonId;
		TextImageButton tempButton = (TextImageButton)v;
		// The button must be registered in toolBarButtonId, because the looked-up Integer is
		// unboxed to int and a missing entry throws NullPointerException.
		int key = buttonToInt.get(tempButton);
		if(!tempButton.getIsPressed())
		{
			// Every group key is scanned; only the one equal to this button's id builds the sub
			// toolbar from its button list, shows it and records this button as its parent.
			Iterator<Integer> it = GlobalSetting.toolBarButtonArrays.keySet().iterator();
			while(it.hasNext()){
		        Integer buttonId = it.next();
		        if(key == buttonId)
		        {
		        	//建立新的sub menu
					Main.controller.subToolBarView.build(GlobalSetting.toolBarButtonArrays.get(buttonId));
					Main.controller.subToolBarView.show();
					Main.controller.subToolBarView.setParentButton(tempButton);
		        }
			}
		}
		else
		{
			Main.controller.subToolBarView.hide();
		}
		// Touch state is cleared after the sub toolbar changes, and the button image update comes
		// last, so it sees the new toolbar state.
		Utility.clearBookTouchState();
		commonButtonClickedEvent(tempButton);
	}
	/**
	 * 常用的按鈕監聽事件
	 * 
	 * @param buttonSource
	 */
	public void commonButtonClickedEvent(TextImageButton buttonSource)
	{
		Main.controller.buttonController.buttonImageControl(buttonSource);
		Main.controller.buttonController.setBookStateByToolBarButtonState(buttonSource);
		// A null source still refreshes images and state but writes no log. Logged pages are
		// 1-based: CurrentSlice 0 is recorded as page 1.
		if (buttonSource != null)
			LogRecord.addBookRecord(LogRecord.bookID,Main.controller.CurrentSlice+1,buttonSource.getButtonText());
	}
	/**
	 * Stores the context in the static field shared by all instances; the listeners are usable
	 * only after this runs.
	 */
	public ToolBarButtonClickFunction(Context context)
	{
		//接收context
		ToolBarButtonClickFunction.context = context;
	}
	/**
	 * Uploads note content to the connected cloud drive. With isFile true, pictures and videos of
	 * every page are copied out under their real extensions; with false, only the note dictionary
	 * XML is sent. An empty list shows a "no file" dialog.
	 */
	public static void uploadNote(final boolean isFile){
		// User objects are saved on the calling thread before the background thread reads them, so
		// the XML and object lists are current.
		Main.controller.saveUserCreateObject(false);
		// The XML path is the note folder under the user-object directory, named by
		// Main.currentNoteID, with the dictionary file name plus ".xml".
		final String userCreateObjectPath = Config.getTargetDirectoryPath()+File.separator+Config.userCreateObjectDirectoryName+File.separator+
							Main.currentNoteID+File.separator+Config.userCreateObjectDictionaryFileName + ".xml";
	
		// The upload folder name is the current time in "yyyy-MM-dd HH_mm_ss" format (no colons),
		// a space and the new book name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss", Locale.TAIWAN);
		Date day = new Date();
		String folderName = sdf.format(day.getTime());
		folderName = folderName + " " + GlobalSetting.newBookName ;
		final String fFolderName = folderName;
		
		// File copying runs off the UI thread; every dialog or activity start goes back to the UI
		// thread through runOnUiThread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final ArrayList<File> zippedFileList = new ArrayList<File>();
				if(isFile){
					for(GeneralProcedureSlice slice : Main.controller.ProcedureSliceList){
						List<HashMap<String, Object>> tempSliceList = slice.getUserCreateObjectDictionaryArray();
						if(tempSliceList!=null){
							for(HashMap<String, Object> sliceObject : tempSliceList){
								// Only entries that carry a FormatterType are checked; photo and
								// video formatter types are copied, and any other type is skipped.
								if(sliceObject.containsKey("FormatterType")){
									String formatterType = sliceObject.get("FormatterType").toString();
									if(formatterType.equals("Wellero.AddIns.Whiteboard.PhotoObjectFormatter")){
										String pictureFileName = sliceObject.get("XFileName").toString();
										String extension = ImportingBookOperation.getExtension(pictureFileName);
										// The stored name must contain a dot, because substring up
										// to lastIndexOf(".") throws when there is none. The
										// resource copy has the same base name with ".dat".
										pictureFileName = pictureFileName.substring(0, pictureFileName.lastIndexOf("."));
										File tempFile = new File(Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator + pictureFileName+".dat");
										if(tempFile.exists()){
											// The .dat resource is copied to the book root with
											// the original extension, and that copy is the one
											// queued for upload.
											FileOperation.copyFile(tempFile.getAbsolutePath(), Config.getTargetDirectoryPath()+File.separator+pictureFileName+"."+extension);
											zippedFileList.add(new File(Config.getTargetDirectoryPath()+File.separator+pictureFileName+"."+extension));
										}
									}else if(formatterType.equals("Wellero.AddIns.Whiteboard.VideoObjectFormatter")){
										String videoFileName = sliceObject.get("VideoFileName").toString();
										// Videos use the same .dat lookup but are always copied
										// out with a ".mp4" extension.
										videoFileName = videoFileName.substring(0, videoFileName.lastIndexOf("."));
										File tempFile = new File(Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator + videoFileName+".dat");
										if(tempFile.exists()){
											FileOperation.copyFile(tempFile.getAbsolutePath(), Config.getTargetDirectoryPath()+File.separator+videoFileName+".mp4");
											zippedFileList.add(new File(Config.getTargetDirectoryPath()+File.separator+videoFileName+".mp4"));
										}
									}
								}
							}
						}
					}
				}
				// The note XML is added only in the non-file mode, and only if it exists.
				if(!isFile && new File(userCreateObjectPath).exists()) zippedFileList.add(new File(userCreateObjectPath));
				if(zippedFileList.size()==0){
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage("無檔案可上傳");
							builder.setNeutralButton("確定", null);
							builder.show();
							
						}
					});
					
				}else{
					// Success dispatch goes through GlobalSetting.currentActivity, while the
					// empty-list dialog above goes through the stored context.
					GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							SharedPreferences pref = GlobalSetting.currentActivity.getSharedPreferences(Config.sharedPreferenceName, GlobalSetting.currentActivity.MODE_PRIVATE);
							
							// Provider choice matches ChangeNoteSource: a stored Dropbox token
							// wins, then a Google account with an email; both get the same folder
							// name and absolute path list.
							if(pref.contains("dropboxAccessToken")){
								ArrayList<String> pathList = new ArrayList<>();
								for(int i=0;i<zippedFileList.size();i++){
									pathList.add(zippedFileList.get(i).getAbsolutePath());
								}
								Intent intent = new Intent();
								intent.setClass(GlobalSetting.currentActivity, DropboxUploadActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("folderName", fFolderName);
								bundle.putStringArrayList("zipFileList", pathList);
								intent.putExtras(bundle);
								GlobalSetting.currentActivity.startActivity(intent);
							}else{
								GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(GlobalSetting.currentActivity);

								if(signInAccount!=null && !signInAccount.getEmail().equals("")){
									ArrayList<String> pathList = new ArrayList<>();
									for(int i=0;i<zippedFileList.size();i++){
										pathList.add(zippedFileList.get(i).getAbsolutePath());
									}
									Intent intent=new Intent();
									intent.setClass(GlobalSetting.currentActivity, UploadNoteActivity.class);
								
									Bundle bundle = new Bundle();
									bundle.putString("folderName", fFolderName);
									bundle.putStringArrayList("zipFileList", pathList);
								
									intent.putExtras(bundle);
								
									GlobalSetting.currentActivity.startActivity(intent);
								}else{
									// With neither service connected, the user is told to bind a
									// cloud drive from the personal bookshelf, and nothing is
									// uploaded.
									AlertDialog.Builder dialog = new AlertDialog.Builder(GlobalSetting.currentActivity);
									dialog.setMessage("請回到個人書架進行雲端硬碟的綁定");
									dialog.setNeutralButton("確定", null);
									dialog.show();
								}
							}
						}
					});
					
				}
				
			}
		}).start();
	}
}
