package jalsanor.hamastars.ebook;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jalsanor.hamastars.ebook.Loader.BookmarkMenuAdapter;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.SingleRowMenuAdapter;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.MouseDragDropProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoardContainer.PageCurlMotherBoardContainer;
import jalsanor.hamastars.ebook.MotherBoardContainer.PageFlipperMotherBoardContainer;
import jalsanor.hamastars.ebook.RandomQuestion.LocalRecordOperation;
import jalsanor.hamastars.ebook.RandomQuestion.MyFavoritePage;
import jalsanor.hamastars.ebook.RandomQuestion.RandomQuestionMain;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.synchronism.WebCamView;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;

public class Controller {
	    String DEV = "Controller";
		
		/** Context */
	    private Context activity;
	    
		/** 主面板模組 */
		public RelativeLayout mainLayout;

		/** 插頁模組串列 */
		public List<GeneralProcedureSlice> ProcedureSliceList;

		/** 目前插頁編號 */
		public int CurrentSlice = 0;
	    
		/** 本機存檔操作 */
	    public LocalRecordOperation localRecordOperation = null;
	    
		/** 縮圖 / 選單 介面 */
	    public SingleRowMenuAdapter singleRowMenuAdapter = null;
		public BookmarkMenuAdapter bookmarkMenuAdapter = null;
		
		/** 按鈕控制 */
		public ButtonController buttonController = null;

	
	    /** 縮圖 hashtable (String,View) */
	    public HashMap<String,View> thumbnailView;
	    
	    

	    /** 記錄本機檔案 */
		public HashMap<String, List<HashMap<String, Object>>> localSaveHashtable = null;
		
		
	    /** 網路攝影機模組 */
	    public RelativeLayout webCamContainer;

	    /** Type written into the history records */
	    public String randomQuestionV2Type;
	    
	    
	    /** 自動調整左方按鈕大小 */
		public float AutoCalulateLeftButtonSize() {

			int buttonSize = Config.buttonSize;
			int buttonNum = Config.buttonNum;
			
			// In random-question mode one configured button is left out of the count, so the
			// remaining buttons share the space.
			if (GlobalSetting.isRandomQuestion)
				buttonNum -= 1;
			
		
			
			// When resizing is off, the configured size is returned even if the buttons overflow
			// the screen.
			if (Config.modifyButtonSize) {
				
				int divideNum = 0;
				if (Config.buttonColumnNum == 1) {
					divideNum = buttonNum;
					if (buttonSize * buttonNum + Config.leftButtonGap
							* (divideNum - 1) <= Config.ScreenHeight
							- Config.systemBarHeight) {
						return buttonSize;
					} else {
						// With one column every button is its own row, so the free height (screen
						// minus system bar minus the gaps between rows) is split evenly across
						// buttonNum. The integer quotient truncates any fraction.
						return (Config.ScreenHeight - Config.systemBarHeight - Config.leftButtonGap
								* (divideNum - 1))
								/ buttonNum;
					}
				} else {

					// With several columns, divideNum is the number of rows, rounded up: 7 buttons
					// in 2 columns give 7/2 = 3, and the remainder of 1 makes it 4 rows.
					divideNum = buttonNum / Config.buttonColumnNum;
					if (buttonNum % Config.buttonColumnNum != 0)
						divideNum++;

					if (buttonSize * divideNum + Config.leftButtonGap
							* (divideNum - 1) <= Config.ScreenHeight
							- Config.systemBarHeight) {
						return buttonSize;
					} else {
						// Integer division happens before the result widens to float, so the size
						// is truncated. For example, with height 800, bar 50, gap 10, 4 rows and
						// buttonSize 200, the rows need 200*4 + 10*3 = 830, which exceeds 750, so
						// each button gets (750 - 30) / 4 = 180.
						return (Config.ScreenHeight - Config.systemBarHeight - Config.leftButtonGap
								* (divideNum - 1))
								/ divideNum;
					}

				}
			} else {
				return buttonSize;
			}
		}
		
		/** 自動調整上方按鈕大小 */
		public float AutoCalulateTopButtonSize() {

			int buttonSize = Config.buttonSize;
			int buttonNum = Config.buttonNum;
			
			if (GlobalSetting.isRandomQuestion)
				buttonNum -= 1;

			if (Config.modifyButtonSize) {
				
				int divideNum = 0;
				if (Config.buttonColumnNum == 1) {
					divideNum = buttonNum;
					if (buttonSize * buttonNum + Config.topButtonGap
							* (divideNum - 1) <= Config.ScreenWidth) {
						return buttonSize;
					} else {
						return (Config.ScreenWidth - Config.topButtonGap
								* (divideNum - 1))
								/ buttonNum;
					}
				} else {
					// The count of groups is rounded up, so a partly filled last group still takes
					// a full slot of width.
					divideNum = buttonNum / Config.buttonColumnNum;
					if (buttonNum % Config.buttonColumnNum != 0)
						divideNum++;

					if (buttonSize * divideNum + Config.topButtonGap
							* (divideNum - 1) <= Config.ScreenWidth) {
						return buttonSize;
					} else {
						// This mirrors the left-side calculation, but it uses screen width and
						// topButtonGap and subtracts no system bar.
						return (Config.ScreenWidth - Config.topButtonGap
								* (divideNum - 1))
								/ divideNum;
					}

				}
			} else {
				return buttonSize;
			}
		}
		

		public void saveMyFavoriteQuestion() {
			GeneralProcedureSlice page = ProcedureSliceList.get(CurrentSlice);
			String questionName = "";
			String questionID = "";
			// Every entry in the group triggers a save with the most recent Identifier seen so
			// far. That may be the empty starting value or an ID carried over from an earlier
			// entry.
			for (int i = 0; i < page.interactionObjectGroupList.size(); i++) {
				HashMap entity = (HashMap)page.interactionObjectGroupList.get(i);
				
				if (entity.containsKey("Name"))
				{
					questionName = entity.get("Name").toString();
					Log.d(DEV, "saveMyFavoriteQuestion name:" + questionName);
				}
				if (entity.containsKey("Identifier")) {
					questionID = entity.get("Identifier").toString();
					Log.d(DEV, "saveMyFavoriteQuestion Identifier:" + questionID);
				}
				localRecordOperation.saveMyFavoriteQuestionByID(questionID);
			}


			// The star overlay is added on top of whatever overlays the cached thumbnail already
			// has.
			thumbnailView.put(String.valueOf(CurrentSlice), updateThumbnailViewByFavo(CurrentSlice) );
			if (singleRowMenuAdapter != null)
				singleRowMenuAdapter.notifyDataSetChanged();
			
			if (Config.isMultiLanguageEnable) {
				if (Main.controller.languageState == GlobalSetting.LanguageState.tw)
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoTW"), 25 , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.th) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoTH"), 25 , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.id) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoID"), 25 , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.vi) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoVI"), 25 , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.en) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoEN"), 25 , 1.0);

			} else {
				new ToastMsg(activity, Config.StringsDic.get("addFavorite"), 25 , 1.0);
			}
			
		}
		
		
		/* update all the notes hint*/
		public void updateThumbnailViewAll()
		{
	        Log.d("GalleryImageAdapter", "updateThumbnailViewAll");
	        Log.d(DEV, "updateThumbnailViewAll");
			for (int i = 0; i < ProcedureSliceList.size(); i++) {
				// Slices with no entry get their hint removed, and slices with a non-empty note
				// list get one added. A slice whose entry is present but empty is left untouched.
				if (localSaveHashtable.containsKey("" + i)) {
					List<HashMap<String, Object>> noteList = localSaveHashtable.get("" + i);
					if (noteList != null && noteList.size() > 0) {
						updateThumbnailViewByNote(i,true);
					} 
				} else {
					updateThumbnailViewByNote(i,false);
				}
			}
		}
		
	
		
		
		// add or remove the notes hint on the thumbnail
		public void updateThumbnailViewByNote(int resNumber,boolean addNoteHint) {
			if (!Config.notesGalleryHintEnable)
				return;
			
			Log.d(DEV, resNumber + " " + addNoteHint);
			
			// Negative indexes, disabled hints and uncached thumbnails all return before the
			// adapters are notified.
			if (resNumber < 0)
				return;
			
			View OriginalView = thumbnailView.get(String.valueOf(resNumber));
			if (OriginalView == null) {
				Log.d(DEV,"return");
				return;
			}

			if (addNoteHint) {
				
				int noteviewCount = 0;
				
				// If already add return 
				ViewGroup ViewGroup = (ViewGroup) OriginalView;
				View mThumbnailImageView = null;
				
				// Before adding anything, the children are scanned by tag: "NotesHint" means a
				// hint already exists, and "thumbnail" gives the image that the new hint is
				// right-aligned to.
				for (int i = 0; i < ViewGroup.getChildCount(); i++) {
					if (ViewGroup.getChildAt(i).getTag() != null
							&& ViewGroup.getChildAt(i).getTag().equals("NotesHint"))
						 noteviewCount = 1;	
					
					if (ViewGroup.getChildAt(i).getTag() != null
							&& ViewGroup.getChildAt(i).getTag().equals("thumbnail"))
						mThumbnailImageView = ViewGroup.getChildAt(i);	
				}	
				
				if (noteviewCount == 0)
				{
					ImageView mainImage = new ImageView(activity);
					mainImage.setTag("NotesHint");
					mainImage.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("gallerynote.png")));
					
					int baseWidth = 36;
					int baseHeight = 32;
					// The hint size is scaled from a 36x32 base by a DPI ratio and the device
					// size, divided by 10. For example, with ratio 1.5 and device size 10, the
					// width is 1.5*36/10*10 = 54.
					int scaledbaseWidth = (int) (CheckDeviceLayout.scaledRatioByDpi() * (float) baseWidth / 10.0f * CheckDeviceLayout.getDeviceSize(activity));
					int scaledbaseHeight = (int) (CheckDeviceLayout.scaledRatioByDpi() * (float) baseHeight / 10.0f * CheckDeviceLayout.getDeviceSize(activity));
							
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scaledbaseWidth,scaledbaseHeight);
					// If no child is tagged "thumbnail", the hint is added without alignment, at
					// the layout's default position.
					if (mThumbnailImageView != null)
						lp.addRule(RelativeLayout.ALIGN_RIGHT,mThumbnailImageView.getId());
					ViewGroup.addView(mainImage,lp);
				}
			} else {
				
				ViewGroup ViewGroup = (ViewGroup) OriginalView;
				for (int i = 0; i < ViewGroup.getChildCount(); i++) {
					if (ViewGroup.getChildAt(i).getTag() != null
							&& ViewGroup.getChildAt(i).getTag().equals("NotesHint"))
						ViewGroup.removeViewAt(i);
				}	
				
			}
			
			thumbnailView.put(String.valueOf(resNumber), OriginalView);
			if (singleRowMenuAdapter != null)
				singleRowMenuAdapter.notifyDataSetChanged();
			
			// The bookmark list is refreshed only when a bookmark button exists.
			if (buttonController.bookmarkImageButton != null)
				if (bookmarkMenuAdapter != null)
					bookmarkMenuAdapter.notifyDataSetChanged();
		}
		
	
		
		// if selections is Favo , update the view
		public View updateThumbnailViewByFavo(int resNumber) {
			
			// The cached thumbnail is treated as a RelativeLayout, and each call adds one more
			// star with a fixed pixel size and margins.
			View mainImage = thumbnailView.get(String.valueOf(resNumber));

			BitmapDrawable favoriteAlreadyBaseImageBitmapDrawable = new BitmapDrawable(
					null, LoadAssetsImage.loadBitmap("favostar.png"));
			RelativeLayout.LayoutParams favoriteAlreadyBaseImageLP = new RelativeLayout.LayoutParams(
					37, 37);
			favoriteAlreadyBaseImageLP.leftMargin = 12;
			favoriteAlreadyBaseImageLP.topMargin = 11;
			ImageView childEffect = new ImageView(activity);
			childEffect.setLayoutParams(favoriteAlreadyBaseImageLP);
			childEffect
					.setBackground(favoriteAlreadyBaseImageBitmapDrawable);

			((RelativeLayout) mainImage).addView(childEffect);
			
			return mainImage;

		}
		

		
		/**
		 * This marks the current slice's thumbnail with an "already done" badge. Each call adds
		 * another badge, and the method needs singleRowMenuAdapter to be set.
		 */
		public void updateThumbnailViewByClick() {
			int resNumber = CurrentSlice;
			View mainImage = thumbnailView.get(String.valueOf(resNumber));

			if (mainImage == null) 
				return;
			
			BitmapDrawable AlreadyDoneBaseImageBitmapDrawable = new BitmapDrawable(
					null, LoadAssetsImage.loadBitmap("alreadydone.png"));
			RelativeLayout.LayoutParams AlreadyDoneBaseImageLP = new RelativeLayout.LayoutParams(
					33, 33);
			AlreadyDoneBaseImageLP.leftMargin = 15;
			AlreadyDoneBaseImageLP.topMargin = 66;
			ImageView childEffect = new ImageView(activity);
			childEffect.setLayoutParams(AlreadyDoneBaseImageLP);
			childEffect
					.setBackground(AlreadyDoneBaseImageBitmapDrawable);

			((RelativeLayout) mainImage).addView(childEffect);
			
			thumbnailView.put(String.valueOf(resNumber), mainImage);
			singleRowMenuAdapter.notifyDataSetChanged();
		}

		

		
		/** 移除我的最愛題目 */
		public void removeMyFavoriteQuestion() 
		{
			GeneralProcedureSlice page = ProcedureSliceList.get(CurrentSlice);
			String questionID = "";
			
			for (int i = 0; i < page.interactionObjectGroupList.size(); i++) {
				HashMap entity = (HashMap)page.interactionObjectGroupList.get(i);

				if (entity.containsKey("Identifier")) {
					questionID = entity.get("Identifier").toString();
				}
				localRecordOperation.removeMyFavoriteQuestionByID(questionID);
			}
			
			if (Config.isMultiLanguageEnable) {
				if (Main.controller.languageState == GlobalSetting.LanguageState.tw)
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoTW"), 25  , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.th) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoTH"), 25  , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.id) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoID"), 25  , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.vi) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoVI"), 25  , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.en) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoEN"), 25  , 1.0);
			} else {
				new ToastMsg(activity, Config.StringsDic.get("deleteFavorite"), 25  , 1.0);
			}
			((MyFavoritePage)RandomQuestionMain.viewFlipper.getChildAt(2)).updatePage();
		}

		
		/** 取得母板的 Bitmap */
		public Bitmap getMotherboardContainerBitmap() {
			// The cast depends on the page-turn mode: smooth turning uses the flipper container
			// drawn into a bitmap, otherwise the curl container supplies its own bitmap.
			if (Config.PageTurnEffectSmooth)
				return FileOperation.loadBitmapFromView((PageFlipperMotherBoardContainer)Main.controller.motherBoardContainer);
			else
				return ((PageCurlMotherBoardContainer)Main.controller.motherBoardContainer).getBitmap();

			
		}
		
		
		/** 儲存至考試歷史紀錄列表  */
		public void saveToHistoryXMLbyList(String date, String testType, String score, String recording) 
		{
			// The stored history is reparsed before the new entry is appended, so the list written
			// back includes earlier records.
			localRecordOperation.parseHistoryXML();
			List<Object> historyList = localRecordOperation.historyList;
			if (historyList == null)
				historyList = new ArrayList<Object>();

			HashMap<String,Object> data = new HashMap<String,Object>();
			data.put("Date", date);
			// The Type field comes from randomQuestionV2Type, not from the testType argument.
			data.put("Type", randomQuestionV2Type);
			data.put("Score", score);
			data.put("Time", recording);
			historyList.add(data);
			//只紀錄最多20筆資料
			if (historyList.size() > 20)
				historyList.remove(0);
			localRecordOperation.saveToHistoryXMLbyList(historyList);
		}
		
		
		
		
		
		
		/** Sync Message (同步訊息) */
		
		/** Sync 白板回饋 */
		@SuppressWarnings("unchecked")
		public void syncWhiteBoradObject(int page, String id, String actionID){
			
			Log.i("SYNC","syncWhiteBoradObject Page "+page+": id:"+id+" do:"+actionID);
			
			GeneralProcedureSlice currentPageView;
			// Page indexes outside the slice list are ignored without error.
			if (page >=0 && page< ProcedureSliceList.size())
			{
				currentPageView = ProcedureSliceList.get(page);
				
				// Drag-and-drop slices are recognised by their formatter type string, and the call
				// is routed to their own override.
				if (currentPageView.procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")) 
					((MouseDragDropProcedureSlice)currentPageView).syncWhiteBoradObject(id,actionID);
				else	
					currentPageView.syncWhiteBoradObject(id,actionID);
			}
		}
		
		/** Sync 螢幕擷圖 */
		public byte[] screenShot()    
		{ 
			screenShotBitmap = FileOperation.loadBitmapFromView(mainLayout);
    		return FileOperation.Bitmap2Bytes(screenShotBitmap,null);
		} 
	    
		public Bitmap screenShotBitmap;
	    	
	    /** Sync 螢幕啟動執行緒 */
	    public boolean screenShotEnable = false;
	    public Thread screenShotSynThread;
	    private Runnable screenShotSyn_Runnalbe;
	    
	    Handler socketHandler;
		public void startScreenShot(){  


			if(screenShotSyn_Runnalbe == null){
				screenShotSyn_Runnalbe = new Runnable(){
					public void run(){
						// The loop runs until screenShotEnable becomes false. An interrupt only
						// skips one cycle and does not end the thread.
						while(screenShotEnable == true){
							Log.d(DEV,"screenShotEnable=" + screenShotEnable);
							try {
								// The thread only posts a "SendShot" message every 3 seconds. The
								// screenshot is taken on the handler's thread, because views must
								// be read from the thread that owns them.
								Thread.sleep(3000);
								sendMessage("SendShot","");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
			}
			
			// The handler is created on the thread that calls startScreenShot, and it needs that
			// thread to have a Looper.
			if(socketHandler == null){
				socketHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						Bundle bundle = msg.getData();
						String messageType = bundle.getString("type");
						
						if(messageType.equals("SendShot")){
							Log.d(DEV,"SendShot");
							// A screenshot is sent only while both the screen-sync and
							// screenshot-sync settings are on. These are read on every tick, so
							// turning either off pauses sending without stopping the thread.
							if (Config.screenSynchronousEnable && Config.screenSynScreenShotEnable)
								try {
									Main.controller.sendScreenShot();
								} catch (Exception e) {
								}
							
						}
					}
				};
			}
			
			// The thread is started only once. Because screenShotSynThread is never cleared here,
			// a later call does not restart it after the loop has exited.
			if(screenShotSynThread == null){
				screenShotSynThread = new Thread(screenShotSyn_Runnalbe);
				screenShotEnable = true;
				screenShotSynThread.start();
			}	
		}		
	    
		
		/** 視訊同步*/
		public void videoSyncController() {

			if (GlobalSetting.webCamView != null
					&& GlobalSetting.webCamView.thisView != null) {

				// When the view is already in webCamContainer, this toggles it off: it is removed
				// and released, the global is cleared, and the button shows as off.
				if (GlobalSetting.webCamView.getParent() == webCamContainer
						) {
					webCamContainer.removeView(GlobalSetting.webCamView);
					GlobalSetting.webCamView.release();
					GlobalSetting.webCamView = null;

					buttonController.buttonImageControlWebCam(false);
				} else {
					((ViewGroup) GlobalSetting.webCamView.getParent())
							.removeView(GlobalSetting.webCamView);

					GlobalSetting.webCamView.reset();
					webCamContainer.addView(GlobalSetting.webCamView);

					webCamContainer.bringToFront();
					buttonController.buttonImageControlWebCam(true);
				}

			} else {

				// When there is no view, or it has no inner view, a new camera view is created and
				// the old reference is dropped without release.
				GlobalSetting.webCamView = new WebCamView(activity);
				
				webCamContainer.addView(GlobalSetting.webCamView);
				webCamContainer.setBackgroundColor(Color.TRANSPARENT);
				webCamContainer.bringToFront();
				buttonController.buttonImageControlWebCam(true);
			}

		}

		
	    private void sendMessage(String type,String message){

			Message socketMessage = new Message();    //資料群組
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			socketMessage.setData(bundle);
			// Messages reach handleMessage only through socketHandler, so startScreenShot must
			// have run before this is called.
			socketHandler.sendMessage(socketMessage);      

	    } 
		
	    public void sendApplicationSyncMessage( byte[] img){
			
			
		
			MessagePackage pack = new MessagePackage();				
			pack.addMessageDataTypeApplicationSyncMessage(img);					
			MessagePackageController.sendMessageToServer(activity,pack);


			
		}
	
	    
	    public void sendBookSyncMessage( String fileName){
	    	
	    	Log.i("SYNC", "sendBookSyncMessage " + fileName);
	    	
			MessagePackage pack = new MessagePackage();				
			pack.addMessageDataTypeBookSyncMessage(fileName);					
			MessagePackageController.sendMessageToServer(activity,pack);
	
		}
	    
       /** 應用程式同步 */
         public void sendApplicationSyncMessage( String fileName)
         {	
    		// Sending happens only when this device is the sync sender or is observable. In any
    		// other state the call does nothing.
    		if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable){
    			
    			Log.i("SYNC", "sendApplicationSyncMessage " + fileName);
    	
    			MessagePackage pack = new MessagePackage();				
    			pack.addMessageDataTypeApplicationSyncMessage(fileName);					
    			MessagePackageController.sendMessageToServer(activity,pack);
    		}
    	}

    	
      /** 瀏覽器訊息同步 */
         public void sendBrowserSyncMessage( ScreenSyncMessage message ,String optionMsg)
         {	
    		if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable){
    	
    			MessagePackage pack = new MessagePackage();				
    			pack.addMessageDataTypeBrowserSyncMessage(message,optionMsg);							
    			MessagePackageController.sendMessageToServer(activity,pack);
    		}
    	}

         /** 應用程式訊息同步 */
         public void sendBroadcast( ScreenSyncMessage message ,String optionMsg)
         {	       
    	  		
        	Log.d(DEV, ScreenSyncMessage.fromMessage(message) + "  " + optionMsg);
        	
    		MessagePackage pack = new MessagePackage();				
    		pack.addMessageDataTypeScreenSyncMessage(message,optionMsg);							
    		MessagePackageController.sendMessageToServer(activity,pack);
         }
       
       /** 短訊同步 */  
   	    public void sendBroadcast(ScreenSyncMessage message, byte[] optionMsg) {
   	    	
   	    	MessagePackage pack = new MessagePackage();
   			pack.addMessageDataTypeScreenSyncMessage(message,optionMsg);
   			MessagePackageController.sendMessageToServer(activity,pack);
   	    	
   	    	
   	    }
   	    
    	/** 額外短訊同步 */
		public void sendWithExtarMessage(MessageDataType dataType,ScreenSyncMessage msg, String optionMsg, byte[] optionByteMsg ,
				MessageDataType extraType , String extraMsg, byte[] extraByteMsg) {
			// The message goes out as a local broadcast whose action is the package name with
			// "SERVICE_RECEIVER" appended, rather than through MessagePackageController.
			Intent intent = new Intent(Config.PackageName+"SERVICE_RECEIVER");
			Bundle bundle = new Bundle();
			bundle.putInt("MessageDataType",MessageDataType.intfromMessage(dataType));
			bundle.putString("Message", ScreenSyncMessage.fromMessage(msg));

			// An empty option string is treated like null and is left out of the bundle.
			if (optionMsg != null && !optionMsg.equals(""))
				bundle.putString("OptionMsg", optionMsg);
			
			if (optionByteMsg != null)
				bundle.putByteArray("ByteOptionMsg", optionByteMsg);
			
			if (extraType != null)
				bundle.putInt("ExtraType",MessageDataType.intfromMessage(extraType));
			
			// Only the HasExtraString flag is set for either extra. The extra string and bytes
			// themselves are not put in the bundle.
			if (extraMsg != null && !extraMsg.equals(""))
				bundle.putBoolean("HasExtraString", true);
			
			if (extraByteMsg != null)
				bundle.putBoolean("HasExtraString", true);
				

			Log.d(DEV, "sendWithExtarMessage 1");
			
			
			intent.putExtras(bundle);
			activity.sendBroadcast(intent);
			
			Log.d(DEV, "sendWithExtarMessage 2");
		}


}
