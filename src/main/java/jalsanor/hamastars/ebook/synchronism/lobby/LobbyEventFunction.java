/*
 * Click and touch listeners for a meeting lobby and its console view. They send requests to a sync
 * server through MessagePackageController, update the static session fields in GlobalSetting and
 * Config, and switch or finish the hosting Activity through LobbyActivity.lobbyController. Most
 * room and authority requests check Config.screenSyncVersion: at 1.6 or higher they go out as
 * connection messages, and below that the same request goes out as a screen-sync message. Entering
 * a room always sends a leave request before the enter request. Every listener that finishes the
 * screen casts the stored Context to Activity.
 */
package jalsanor.hamastars.ebook.synchronism.lobby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.socket.ServiceManager;
import jalsanor.hamastars.ebook.utility.DataTypeOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

public class LobbyEventFunction {
	
	final String DEV = "LobbyEventFunction";
	/*---------------------------------------------------------------------------------------------------------------------------------*/
	 /* Event Function */
	/*---------------------------------------------------------------------------------------------------------------------------------*/
	Context context;
	/**
	 * The context must be an Activity, because the listeners cast it to call finish, runOnUiThread
	 * and overridePendingTransition.
	 */
	public LobbyEventFunction(Context context){
		this.context = context;
	}
	/*
	 * 進入會議室
	 */
	public View.OnClickListener enterRoomButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The view tag is a ";"-separated string. A tag like "R1;Room;T" splits into 3 parts,
			// so the else branch enters the room on the current connection.
			final String [] tagParams = arg0.getTag().toString().split(";");
			// A fourth part that is not empty means the room lives on another server. The old
			// connection is dropped and the service is restarted with the new host and port before
			// the room is entered.
			if(tagParams.length>3&&!tagParams[3].equals("")){
				//代表有新的連線Url, 必須更換連線
				LobbyActivity.lobbyController.disconnect();
				//assigen new server url and port for the new meeting lobby
				//params indexs as follows.
				//[0]:RoomID;[1]RoomName;[2]RoomTime;[3]newServerUrl;[4]newServerPort;
				Config.screenSyncHostIP = tagParams[3];
				Config.screenSyncHostPort = Integer.parseInt(tagParams[4]);
				//connect to server
				Intent intent = new Intent(context, ServiceManager.class);
				// Starts ServiceManager with this extra set to false. How the service reads it is
				// up to ServiceManager.
				intent.putExtra("isGetRoomListFromSyncServerEnabled", false);
				context.startService(intent);
				//after connect, go to the room.
				GlobalSetting.isInWaitFlag = true;
				new Thread(new Runnable(){
					@Override
					public void run(){
						// sec counts 100 ms sleeps, so the loop gives up after 401 polls, about 40
						// seconds, if ServiceManager.isConnected never turns true.
						int sec = 0;
						while(!ServiceManager.isConnected&&GlobalSetting.isInWaitFlag){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {}
							if(++sec>400)
								break;
						}
						// On timeout or cancellation no room is entered and the user gets no
						// feedback; the thread just ends.
						if(ServiceManager.isConnected){
							//Connection is ready, go to the room
							((Activity)context).runOnUiThread(new Runnable(){
								@Override
								public void run(){
									enterRoom(tagParams);
								}
							});
						}
					}
				}).start();
			}else{
				//Connection is not changed, go to the room
				enterRoom(tagParams);
			}
		}
	};
	
	/**
	 * Leaves any current room first, then asks to enter the room whose ID is tagParams[0]. It
	 * records ID, name and begin time in GlobalSetting. A non-host under enforced sync is sent
	 * straight out of the lobby; everyone else gets the console view.
	 */
	private void enterRoom(String[] tagParams){
		//發出離開會議室
		MessagePackage messagePackage = new MessagePackage();
    	// The 1.6 threshold picks the message type the server understands; the request code and
    	// empty payload are otherwise the same.
    	if(Config.screenSyncVersion>=1.6)
    		messagePackage.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageRequestLeaveRoom,"");
    	else
    		messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestLeaveRoom,"");
		MessagePackageController.sendMessageToServer(context, messagePackage);
		//發出連線
		MessagePackage messagePackage2 = new MessagePackage();
    	if(Config.screenSyncVersion>=1.6)
    		messagePackage2.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageRequestEnterRoom,tagParams[0]);
    	else
    		messagePackage2.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestEnterRoom,tagParams[0]);
		MessagePackageController.sendMessageToServer(context, messagePackage2);
		// The room fields are stored right after the requests are queued, without waiting for any
		// server reply.
		GlobalSetting.meetingRoomID = tagParams[0];
		GlobalSetting.meetingRoomName = tagParams[1];
		GlobalSetting.meetingRoomBeginTime = tagParams[2];
		// lobbybackBtnListener ignores its View argument, so passing null is fine here.
		if(Config.isEnforcementSync&&GlobalSetting.screenSynHostState==GlobalSetting.ScreenSynHostState.screenSyncStateNonHost)
			lobbybackBtnListener.onClick(null);
		else
			LobbyActivity.lobbyController.showConsoleView();
	}
	
	/*按下按鈕時變亮*/
	public View.OnTouchListener TouchLight = new View.OnTouchListener() {
		// Android 4x5 colour matrices in row order. Entries 4, 9 and 14 add 50 to red, green and
		// blue to brighten the pressed button. BT_NOT_SELECTED is the identity matrix, which
		// removes the tint on release.
		final float[] BT_SELECTED = new float[] { 1, 0, 0, 0, 50, 0, 1, 0, 0,
				50, 0, 0, 1, 0, 50, 0, 0, 0, 1, 0 };
		final float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0, 0, 1, 0,
				0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Throws if the view has no background; the catch below swallows that case.
					v.getBackground().setColorFilter(
							new ColorMatrixColorFilter(BT_SELECTED));
					// Sets the same drawable back on the view after the filter change.
					v.setBackgroundDrawable(v.getBackground());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setColorFilter(
							new ColorMatrixColorFilter(BT_NOT_SELECTED));
					v.setBackgroundDrawable(v.getBackground());
				}
			} catch (Exception e) {// image not set;
			}
			// Returning false leaves the touch unconsumed, so the view's click listener still
			// fires.
			return false;
		}
	};
	/*End of Class: TouchLight*/
	/*離開會議室鈕*/
	public View.OnClickListener exitSyncAndBackToLobbyButtonListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			//如果是發送者,不可離開同步 ,發出警告
			if(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateSender){
				AlertDialog.Builder alert  = new AlertDialog.Builder(context);
	            alert.setMessage(Config.StringsDic.get("sendcannotstop"));
	            alert.setPositiveButton(Config.StringsDic.get("okMsg"),null);
	            alert.show();
				return;
			}
			//發出離開會議室
			MessagePackage messagePackage = new MessagePackage();
	    	if(Config.screenSyncVersion>=1.6)
	    		messagePackage.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageRequestLeaveRoom,"");
	    	else
	    		messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestLeaveRoom,"");
			MessagePackageController.sendMessageToServer(context, messagePackage);
			// if the room list is not taken from the sync server, disconnect from server
			if(!LobbyActivity.lobbyController.isGetRoomListFromSyncServerEnabled)
				LobbyActivity.lobbyController.disconnect();
			// Resetting firstTimeScreenSyn and clearing meetingRoomID makes the next room entry
			// start from a clean state.
			GlobalSetting.firstTimeScreenSyn=true;
			GlobalSetting.meetingRoomID = null;
			LobbyActivity.lobbyController.showLobbyView(false);
		}
	};
	
	/*返回會議大廳*/
	public View.OnClickListener backToLobbyBtn = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Only switches back to the lobby view; no leave request is sent and the room fields
			// stay as they are.
			LobbyActivity.lobbyController.showLobbyView(false);
		}
	};
	
	/*離開會議控制台*/
	public View.OnClickListener consoleViewCloseListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			//unregister lobby broadcast receiver
			if(LobbyActivity.lobbyController.lobbyBroadcastReceiver!=null)
				try{
					// Unregistering a receiver that is not registered throws
					// IllegalArgumentException, which is caught so the screen still closes.
					context.unregisterReceiver(LobbyActivity.lobbyController.lobbyBroadcastReceiver);
				}catch( IllegalArgumentException e){
					//the receiver was not registered
				}
			((Activity)context).finish();	
	    	((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};
	/*Lobby 返回主選單按鈕*/
	public View.OnClickListener lobbybackBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Clearing the flag stops a pending room-entry poll in enterRoomButtonListener before
			// the Activity finishes.
			GlobalSetting.isInWaitFlag = false;
			//unregister lobby broadcast receiver
			if(LobbyActivity.lobbyController.lobbyBroadcastReceiver!=null)
				try{
					context.unregisterReceiver(LobbyActivity.lobbyController.lobbyBroadcastReceiver);
				}catch( IllegalArgumentException e){
					//the receiver was not registered
				}
			((Activity)context).finish();	
	    	((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};
	/*離開控制台*/
	public View.OnClickListener exitConsoleViewButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// A tag, when present, is taken as the list of pages to restore. An empty list
			// disconnects and closes without writing the restore file or playing the slide
			// animation. A null tag or a non-empty list goes on to write the restore file.
			ArrayList<String> restorePages = null;
			if(arg0.getTag()!=null){
				restorePages = (ArrayList<String>)arg0.getTag();
				if(restorePages==null||restorePages.size()==0){
					//不要紀錄，離開即可
					LobbyActivity.lobbyController.disconnect();
					((Activity)context).finish();
					return;
				}
			}
			// Runs before finish, so the restore file is written even though the screen is
			// closing.
			Config.writeBackRestoreFile();
			((Activity)context).finish();
	    	((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	    	//接收端離開控制台時，向Server請求目前的書名、網址、捲動位置與桌面擷取
	    	if(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateReceiver){
	    		// finish does not stop this method, so a receiver still sends four requests after
	    		// closing: book name, browser URL, browser scroll and desktop capture. These use
	    		// fixed message types with no version check.
	    		MessagePackage messagePackage = new MessagePackage();
		        messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestBookName,"");
		        MessagePackageController.sendMessageToServer(context, messagePackage);
				MessagePackage messagePackage3 = new MessagePackage();
		        messagePackage3.addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageRequestURL,"");
		        MessagePackageController.sendMessageToServer(context, messagePackage3);
		        MessagePackage messagePackage4 = new MessagePackage();
		        messagePackage4.addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageRequestBrowserScroll,"");
		        MessagePackageController.sendMessageToServer(context, messagePackage4);
		        MessagePackage messagePackage5 = new MessagePackage();
		        messagePackage5.addMessageDataTypeMediaStreamMessage(GlobalSetting.ScreenSyncMessage.streamSyncMessageRequestDestopCapture,"");
		        MessagePackageController.sendMessageToServer(context, messagePackage5);
	    	}
		}
	};
	/*開始同步螢幕按鈕*/
	public View.OnClickListener startSyncBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Only a receiver asks for the current book name; any other state just closes the
			// screen.
			if(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateReceiver){
				MessagePackage messagePackage = new MessagePackage();
		        messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestBookName,"");
		        MessagePackageController.sendMessageToServer(context, messagePackage);
			}
			((Activity)context).finish();
	    	((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	};
	/*轉移主控權*/
	public View.OnClickListener passAuthBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	// The payload is this code's bytes followed by the target UID's bytes, both joined by
        	// combineTwoByte. Code 1 is used here to grant sync authority, and code 2 in
        	// passCloseAuthBtnListener to revoke it.
        	byte[] authCode = DataTypeOperation.intToByteArray(1);
        	String newHostUID = v.getTag().toString();
        	// String.getBytes uses the platform default charset.
        	byte[] byteUID = newHostUID.getBytes();
        	// A waiting message is shown when the target is this device, or when this device is
        	// the current sender and is giving up control.
        	if(newHostUID.equals(GlobalSetting.UID)){
        		Utility.showWaitingMessage(context,1, Utility.getString("switchsyncauth", "切換主控權"), true);
        	}else if(GlobalSetting.screenSynState.equals(GlobalSetting.ScreenSynState.screenSynStateSender)){
        		Utility.showWaitingMessage(context,1, Utility.getString("switchsyncauth", "切換主控權"), true);
        	}
        	//傳送授權同步狀態訊息給Server
        	MessagePackage messagePackage2 = new MessagePackage();
	    	if(Config.screenSyncVersion>=1.6)
	    		messagePackage2.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageRequestSyncState, DataTypeOperation.combineTwoByte(authCode,byteUID));
	    	else
	    		messagePackage2.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestSyncState, DataTypeOperation.combineTwoByte(authCode,byteUID));
        	MessagePackageController.sendMessageToServer(context, messagePackage2);
        	// Asks the console for fresh info so the list shows the new authority state.
        	LobbyActivity.lobbyController.consoleView.sendInfoRequest();
        }
    };
    /*關閉授權按鈕*/
	public View.OnClickListener passCloseAuthBtnListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	byte[] authCode = DataTypeOperation.intToByteArray(2);
        	String newHastUID = v.getTag().toString();
        	byte[] byteUID = newHastUID.getBytes();
        	// Here the waiting message is shown only when this device's own authority is being
        	// revoked.
        	if(newHastUID.equals(GlobalSetting.UID))
	        	Utility.showWaitingMessage(context,1, Utility.getString("switchsyncauth", "切換主控權"), true);
        	//傳送關閉授權同步狀態訊息給Server
        	MessagePackage messagePackage2 = new MessagePackage();
	    	if(Config.screenSyncVersion>=1.6)
	    		messagePackage2.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageRequestSyncState, DataTypeOperation.combineTwoByte(authCode,byteUID));
	    	else
	    		messagePackage2.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestSyncState, DataTypeOperation.combineTwoByte(authCode,byteUID));
        	MessagePackageController.sendMessageToServer(context, messagePackage2);
        	LobbyActivity.lobbyController.consoleView.sendInfoRequest();
        }
    };
    
    /*監看*/
    public View.OnClickListener passObserveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Unlike the authority requests, the observe payload is the UID bytes alone, with no
        	// code in front.
        	String targetUID = v.getTag().toString();
        	byte[] byteUID = targetUID.getBytes();
        	//傳送監看請求給Server
        	MessagePackage messagePackage2 = new MessagePackage();
        	if(Config.screenSyncVersion>=1.6)
        		messagePackage2.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageRequestObserve, byteUID);
        	else
        		messagePackage2.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestObserve, byteUID);
            MessagePackageController.sendMessageToServer(context, messagePackage2);
            ((Activity)context).finish();
            new ToastMsg(context, Utility.getString("nonitoring", "監看中")+"...",30);
        }
    };
    /*請求斷線確認*/
    public View.OnClickListener disconnectAlertMessage = new View.OnClickListener(){
    	@Override
    	public void onClick(View v) {
    	//如果是發送者,不可離開同步 ,發出警告
			if(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateSender) 
				new ToastMsg(context,Utility.getString("sendcannotstop","發送端不可中斷同步"),30);
			else
				LobbyActivity.lobbyController.disconnectAlertMessage();
    	}
    };
    /*斷線*/
    public View.OnClickListener disconnectBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	//reset variables and stop the service
        	GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
        	GlobalSetting.isInWaitFlag = false;
        	// A NullPointerException from stopService is swallowed, so the lobby view below is
        	// still reset.
        	try{
        		stopService();
        	}catch(NullPointerException e){}
        	// Shows the first child of the flipper and clears the room list with auto-entry turned
        	// off, so the lobby does not rejoin a room from stale data.
        	LobbyActivity.lobbyController.viewFlipper.setDisplayedChild(0);
        	LobbyActivity.lobbyController.lobbyView.autoEnterRoom = false;
        	LobbyActivity.lobbyController.lobbyView.setRoomList(null);
        	LobbyActivity.lobbyController.lobbyView.updateContentView();
        	// Cleared again here because stopService clears it only when it returns normally.
        	GlobalSetting.UID = null;
        }
    };
    /*下載全部書籍*/
    public View.OnClickListener downloadBookBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Clears currentActivity, closes the screen, then broadcasts the download-all request
        	// on the action Config.PackageName + "MAIN_RECEIVER" under the "Message" key.
        	GlobalSetting.currentActivity = null;
        	((Activity)context).finish();
	    	Intent intent = new Intent(Config.PackageName+"MAIN_RECEIVER");
			Bundle bundle = new Bundle();
			bundle.putString("Message",GlobalSetting.serviceMessageDownloadAllBook);
			intent.putExtras(bundle);
			((Activity)context).sendBroadcast(intent); 
        }
    };
    /**
     * Stops ServiceManager and clears the stored UID; disconnectBtnListener calls it during
     * disconnect.
     */
    private void stopService(){
    	final Intent intent = new Intent(context,ServiceManager.class);
		context.stopService(intent);
		GlobalSetting.UID = null;
    }
}
