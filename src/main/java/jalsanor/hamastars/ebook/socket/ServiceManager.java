package jalsanor.hamastars.ebook.socket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.util.ByteArrayBuffer;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.PDFViewer.PDFSyncHandler;
import jalsanor.hamastars.ebook.PDFViewer.PDFViewerActivity;
import jalsanor.hamastars.ebook.PDFViewer.ScreenShotViewer;
import jalsanor.hamastars.ebook.synchronism.AudioReceiver;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.synchronism.lobby.LobbyActivity;
import jalsanor.hamastars.ebook.utility.DataTypeOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileLog;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlatForm;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * onBind returns null, so the service is driven only by startService intents and by broadcasts to
 * serviceReceiver; onDestroy is also called directly from socketHandler and from the connection
 * thread, which runs the cleanup without stopping the Service itself.
 */
public class ServiceManager extends Service {
	static final String DEV = "ServiceManager";
	//#region 參數設定
	/**
	 * 連線檢查計時器
	 */
	public	static Timer	connectionCheckTimer;
	/**
	 * Set true at the end of a successful onStart and false in onDestroy; being static, it can be
	 * read by other classes without a reference to the service.
	 */
	public static boolean isRunning = false;
	//已連上網路
	public static boolean isConnected = false;
	/**
	 * Within this file it is only ever set to true (by the reconnect dialog and by each
	 * reconnection request). Once set, a later SocketTimeoutException shows the retry dialog
	 * instead of reconnecting, and a later SocketException does not post reconnectHandler, so only
	 * the first dropped connection is retried automatically.
	 */
	public static boolean isReconnect = false;
	final boolean	UDPLogEnable = true;
	final boolean	splitUDPEnable = true;
	/**
	 * Copied from the start intent in onStart; in the normal login path true asks the server for
	 * the account's room list instead of entering GlobalSetting.meetingRoomID.
	 */
	private boolean	isGetRoomListFromSyncServerEnabled = false;
	/**
	 * Counts datagrams sent by SendUDPMsg so only every 50th is logged; reset to 0 in onStart and
	 * onDestroy.
	 */
	private long	UDPpackageCount = 0;
	final int		baseRadix = 10;
	final int		receiveKBPerTimes = 512;
	final int		screenShotSynTimer = 3;
	/**
	 * Minutes after the last inbound frame during which a stored UID is still sent as a
	 * reconnection request; see executeMessageV2 and the UID check in tcpSocketService.
	 */
	final int		reconnectTime = 15;
	/**
	 * Connect timeout in milliseconds (15 s) passed to Socket.connect; it is the only socket
	 * timeout set, so reads block with no limit.
	 */
	final int		socketTimeout = 15000;
	/**
	 * Shared receiver for the single-stream audio modes; AudioReceiverThread creates it lazily
	 * when multi-thread audio is off and sets it back to null when that thread ends.
	 */
	AudioReceiver	audioReceiver = null;
	//#endregion
	public static Handler syncRoomListHandler = new Handler() {

		// Expects msg.obj to be a HashMap holding a "context" and a "roomList" of string maps.
		// When the app's package name contains a fixed substring, it looks up the room matching
		// GlobalSetting.meetingRoomID, points Config at that room's sync server and starts this
		// service again; otherwise it pushes the list into the lobby view. Any exception,
		// including a wrong obj type, is logged and dropped.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// A message without obj is ignored.
			if (msg.obj!= null){
				try {
					HashMap<String, Object> myMap = (HashMap<String, Object>) msg.obj;
					Context context = (Context) myMap.get("context");
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> computeridlist = (ArrayList<HashMap<String, String>>) myMap.get("roomList");

					// This branch always returns at its end, so the lobby update below is never
					// reached for this package.
					if (context.getPackageName().contains("conference.taipei")){
						for (HashMap<String, String> room : computeridlist){
							Log.e("room",""+room);
							// Only the first room whose RoomID equals meetingRoomID is used; both
							// exits from its block break out of the loop. A null meetingRoomID
							// throws here and is caught by the outer catch, leaving Config
							// untouched.
							if (room.containsKey("RoomID") && GlobalSetting.meetingRoomID.equals(room.get("RoomID").toString())){
								if(room.containsKey("RoomName")){
									GlobalSetting.meetingRoomName = room.get("RoomName").toString();
								}

								if(room.containsKey("BeginTime")){
									GlobalSetting.meetingRoomBeginTime = room.get("BeginTime").toString();
								}
								if(room.containsKey("EndTime")){
									room.get("EndTime").toString();
								}


								String tempScreenSyncHostIP = "";
								if(room.containsKey("SyncServer_IP")){
									tempScreenSyncHostIP	= room.get("SyncServer_IP").toString();
								}
								String tempScreenSyncHostPort = "";
								if(room.containsKey("SyncServer_port")){
									tempScreenSyncHostPort	= room.get("SyncServer_port").toString();
								}

								// A room with no server IP or port stops the search without
								// changing Config or starting anything.
								if (tempScreenSyncHostIP.equals("") || tempScreenSyncHostPort .equals(""))
									break;

								try{
									// The IP is stored before the port is parsed, so a non-numeric
									// port throws after Config.screenSyncHostIP already holds the
									// new address; the inner catch only logs it.
									Config.screenSyncHostIP = tempScreenSyncHostIP ;
									Config.screenSyncHostPort = Integer.parseInt(tempScreenSyncHostPort);

									// Passing false means the new connection takes the normal
									// login path and enters meetingRoomID rather than asking again
									// for the room list.
									Intent intent = new Intent(context, ServiceManager.class);
									intent.putExtra("isGetRoomListFromSyncServerEnabled", false);
									context.startService(intent);
									// isInWaitFlag stays true until the connection thread or an
									// Error_Message clears it; the watcher thread below polls it
									// together with isConnected.
									GlobalSetting.isInWaitFlag = true;
									Utility.showWaitingMessage(context, 1, Utility.getString("synchronizing", "同步中"),false);

									new Thread(new Runnable() {
										// 0----正在等待      1----等待結束
										public void run() {
											// Polls every 100 ms and gives up once waitTimes
											// passes 100, that is after 101 sleeps or about 10.1
											// s; the waiting message is then hidden whether or not
											// the connection came up.
											int waitTimes = 0;
											while (!ServiceManager.isConnected && GlobalSetting.isInWaitFlag){
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
												}
												if (++waitTimes > 100)
													break;
											}
											Utility.showWaitingMessage(context, 0, "", false);
										}
									}).start();
								} catch(Exception ee) {
									DebugMessage.errorLog(DEV,"syncRoomListHandler", "Exception: " + ee.toString());
								}
								break;
							}
						}
						return;
					}

					//#region 通常狀況下的 Lobby 房間列表更新動作
					if (GlobalSetting.currentActivity instanceof LobbyActivity){

						LobbyActivity.lobbyController.lobbyView.setRoomList(computeridlist);

						((Activity)context).runOnUiThread(new Runnable() {
							public void run() {
								LobbyActivity.lobbyController.lobbyView.updateContentView();
							}
						});
					}
					//#endregion

				} catch(Exception e) {
					DebugMessage.errorLog(DEV,"syncRoomListHandler", "Exception: " + e.toString());
				}
			}
		}

	};
	/**
	 * Set by onDestroy before the socket is closed, so the connection thread's SocketException
	 * handler reports Socket_Failed instead of retrying; that handler also clears it.
	 */
	boolean	onDestroyTAG		= false;
	/**
	 * Size in bytes of each outgoing UDP datagram; longer payloads are cut into chunks of this
	 * size.
	 */
	private final int UDPPacketSize		= 8192;
	/**
	 * Reassembly state for split desktop-capture images used by destopCaptureCombineControl; it is
	 * shared by all UDPThreads, unlike the fields of the same names inside UDPThread.
	 */
	private byte[][] splitByteArray		= null;
	private int preMessageSerialNum		= -1;
	/**
	 * True selects the AudioReceiverThread path for the "AudioReceiver" Start and End requests and
	 * for single-stream audio in executeUDPMessage.
	 */
	public	boolean	audioMethodV2		= true;
	/**
	 * At most one punching thread runs; startPunchingThread does nothing while this is non-null,
	 * and stopPunchingThread clears it.
	 */
	public	Thread	punchingThread;
	public	boolean punchingThreadEnable= false;
	/**
	 * Replaced on every connect by tcpSocketService; dout is written both by the queue-draining
	 * threads of sendMessagePackageByte and directly by SendMultiMsg and the BookSyncMessage
	 * branch.
	 */
	private Socket socket;
	private OutputStream dout;
	private InputStream inputStream;
	AudioReceiverThread audioReceiverThread;
	/**
	 * Guards the V2 "AudioReceiver" Start so a second Start while a thread runs is ignored; End
	 * clears it.
	 */
	public	boolean	audioReceiverThreadTag;
	/**
	 * Guards StartUDPThread so only one UDPThread is started until StopUDPThread clears it.
	 */
	public	boolean	udpThreadTag;
	/**
	 * Queue of audio chunks for the single-stream V2 mode; executeUDPMessage adds and notifies
	 * under its lock and AudioReceiverThread waits on it.
	 */
	List<byte[]>	audioByteList;
	Hashtable<String, List<byte[]>>	audioByteListDic;
	UDPThread	udpMessageThread;
	/**
	 * UDP threads keyed by local port; every UDP send looks up its DatagramSocket here by the
	 * destination port, so sending works only on a port that has a UDPThread.
	 */
	private HashMap<Integer, UDPThread> UDPThreadPool;
	/**
	 * One AudioReceiver per sender UID in the legacy multi-sender audio mode; created on the first
	 * chunk from each sender and emptied by the "AudioReceiver" End request.
	 */
	private HashMap<String, AudioReceiver> audioReceiverPool;
	/**
	 * One AudioReceiverThread per sender UID in multi-thread audio mode; created in onStart only
	 * when both videoStreamEnable and multiThreadAudioStream are set, which the MultiAudioReceiver
	 * request and the multi-thread branch of executeUDPMessage rely on.
	 */
	Hashtable<String, AudioReceiverThread> audioThreadDic;

	/**
	 * Each startService call, including the one made by syncRoomListHandler, runs this again: it
	 * registers the receiver, builds new UDP and audio pools, takes a fresh wake lock and starts a
	 * new connection thread.
	 */
	@Override
	/**
	 * 系統服務
	 */
	public void onStart(Intent intent, int startId) {
		try {
			Log.d(DEV, "Service Start" + " startId:" + startId);
			//#region 註冊接收器

			// only the app itself sends to the service (Android 14 wants that said)
			if (Build.VERSION.SDK_INT >= 33)
				registerReceiver(serviceReceiver, new IntentFilter(Config.PackageName + "SERVICE_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(serviceReceiver, new IntentFilter(Config.PackageName + "SERVICE_RECEIVER"));
			//#endregion
			if (intent != null)
				isGetRoomListFromSyncServerEnabled = intent.getBooleanExtra("isGetRoomListFromSyncServerEnabled", false);
			// A fresh start logs in normally unless a still-valid UID exists; only restarts set
			// reConnect to ask the server to restore the session.
			reConnect = false;
			UDPThreadPool = new HashMap<Integer, UDPThread>();
			audioReceiverPool = new HashMap<String, AudioReceiver>();
			//#region 電源管理
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Releasing a lock still held from an earlier start before creating the new one keeps
			// at most one lock held by this service.
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
			// A partial wake lock keeps the CPU running while the screen is off, so the connection
			// and UDP threads keep working.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.getClass().getName());
			wakeLock.acquire();
			//#endregion
			UDPpackageCount	= 0;
			// initial() builds tcpSocketService, so it must run before the Thread below is
			// created; a Thread given a null Runnable would start and end without doing anything.
			initial();
			// The audio buffers exist only when video streaming is enabled; the per-sender
			// dictionaries additionally need multiThreadAudioStream.
			if (Config.videoStreamEnable){
				audioByteList = Collections.synchronizedList(new ArrayList<byte[]>());
				if (Config.multiThreadAudioStream){
					audioByteListDic= new Hashtable<String, List<byte[]>>();
					audioThreadDic	= new Hashtable<String, AudioReceiverThread>();
				}
			}
			onDestroyTAG = false;
			// The connection thread hides this message once the login messages are queued or when
			// connecting fails.
			Utility.showWaitingMessage(GlobalSetting.currentActivity, 1, Utility.getString("connectionIn", "連線中，請稍候..."),true);
			this.tcpSocketServiceThread = new Thread(this.tcpSocketService);
			this.tcpSocketServiceThread.start();
			isRunning = true;
			super.onStart(intent, startId);
		} catch( Exception e) {
			// An exception here is only logged and the service keeps running in whatever state was
			// reached.
			Log.e(DEV,"onStart " + e.toString());
		}
	}
	/**
	 * The connection thread posts here instead of calling restartThreadToReconnect itself, so the
	 * restart runs on the service's main thread rather than inside the thread it replaces.
	 */
	private Handler reconnectHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.d(DEV," 【Reconnection Start】");
			FileLog.appendLog("觸發 reconnectHandler 強制中斷socket後重啟");
			restartThreadToReconnect();
		}

	};
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	/**
	 * When true, a connect that has no unexpired UID sends a reconnection request instead of a
	 * login; set by the restart paths and cleared once that request is sent.
	 */
	boolean		reConnect;

	private PowerManager.WakeLock wakeLock;
	/**
	 * Also called directly from socketHandler on failures and from the connection thread when no
	 * host IP is set, so it may run more than once and on a background thread.
	 */
	@Override
	public void onDestroy() {
		Log.d(DEV,"Service onDestroy");

		// Set before the socket is closed so the connection thread, whose read then fails, takes
		// the Socket_Failed branch of its SocketException handler instead of scheduling a
		// reconnect.
		onDestroyTAG = true;
		UDPpackageCount	= 0;
		try {
			unregisterReceiver(serviceReceiver);
		} catch (IllegalArgumentException e) {
			// not registered: onStart did not run, or onDestroy ran already (Socket_Failed)
		}

		socketHandler.removeCallbacks(tcpSocketService);

		// Interrupting alone does not end a blocked socket read; the socket close below is what
		// makes ReceiveMsg3 throw and the thread end.
		if(this.tcpSocketServiceThread != null)
			this.tcpSocketServiceThread.interrupt();

		if(connectionCheckTimer  != null){
			Log.d("connectionCheckTimer","onDestroy connectionCheckTimer cancel");
			connectionCheckTimer.cancel();
			connectionCheckTimer = null;
		}
		try {
			// socket is null if no connect was ever attempted; the resulting exception is only
			// printed.
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(wakeLock != null){
			wakeLock.release();
			wakeLock = null;
		}

		// Zero disables connctionCheckHandler, so a delayed check message still pending cannot
		// start a reconnect after teardown.
		preConnectionTime = 0;

		// Closing each DatagramSocket ends its thread's blocking receive; after the pool is set to
		// null, later UDP sends fail with NullPointerException, which the send methods catch and
		// log.
		if (UDPThreadPool != null){
			for(int p : UDPThreadPool.keySet()) {
				try{
					UDPThreadPool.get(p).UDPSocket.disconnect();
					UDPThreadPool.get(p).UDPSocket.close();
					UDPThreadPool.get(p).interrupt();
				} catch(Exception e){
					Log.e(DEV,e.toString());
				}
			}
			UDPThreadPool.clear();
			UDPThreadPool = null;
		}

		if (Config.videoStreamEnable && Config.multiThreadAudioStream){
			if (audioByteListDic != null) audioByteListDic.clear();
			if (audioThreadDic != null) audioThreadDic.clear();
		}

		// Clearing the UID makes the next connection log in from scratch instead of asking to
		// restore the session.
		GlobalSetting.UID = null;

		// The room ID is kept in meetingRoomIDtemp so serverLostUIDandReUpdate can still rejoin it
		// when meetingRoomID is null.
		if (GlobalSetting.meetingRoomID != null){
			GlobalSetting.meetingRoomIDtemp = GlobalSetting.meetingRoomID;
		}
		isRunning = false;
		isConnected = false;
		super.onDestroy();
	}

	/**
	 * Marks isReconnect, which limits automatic reconnection to a single attempt, and asks the UI
	 * through MAIN_RECEIVER to show the reconnect waiting dialog.
	 */
	private void showReconnectWaitingDialog(){
		Log.d(DEV, "showReconnectWaitingDialog");
		isReconnect = true;
		Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
		Bundle bundle = new Bundle();
		bundle.putBoolean("ReconnectWaitingDialog", true);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	private void hideReconnectWaitingDialog(){
		Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
		Bundle bundle = new Bundle();
		bundle.putBoolean("ReconnectWaitingDialog", false);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * Hides the waiting dialog first so it and the retry dialog never show at once; the message
	 * text is shown by the receiver of the broadcast.
	 */
	private void showRetryDialog(String message){
		hideReconnectWaitingDialog();
		Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
		Bundle bundle = new Bundle();
		bundle.putString("RetryDialog", message);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * System.nanoTime() of the most recent connection-check packet; 0 means no check is being
	 * tracked.
	 */
	public long preConnectionTime = 0;

	private final int checkDelayTime 	= 5000;
	private final int checkCounts 		= 120;

	/**
	 * Timer-based watchdog used when Config.connectionCheckTimerV2 is set. Each period it checks
	 * whether any frame arrived since the last run (executeMessageV2 increments the count) and
	 * resets the count; a period with none hands off to the main thread to reconnect. With a 10 s
	 * period, frames at 3 s and 8 s keep the link, while 10 s of silence triggers a restart.
	 */
	public class connectionCheckTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.d("connectionCheckTimer","connectionCheckCount=" + connectionCheckCount);

			if(connectionCheckCount > 0){
				connectionCheckCount = 0;
			}
			else
			{
				// The restart is posted to a Handler because this runs on the Timer's own thread.
				connectionCheckTimerTaskHandler.sendEmptyMessage(0);
			}
		}
	}

	private Handler connectionCheckTimerTaskHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Log.e("connectionCheckTimer"," 【Reconnection Start】");
			FileLog.appendLog("觸發 connectionCheckTimerTaskHandler 強制中斷socket後重啟");

			restartThreadToReconnect();
		}

	};

	/**
	 * Frames seen since the last watchdog period; incremented by executeMessageV2 and reset by the
	 * timer task, by restarts and when a new timeout value arrives.
	 */
	private long connectionCheckCount = 0;

	/**
	 * Replaces the connection thread with a new one that sends a reconnection request. The timer
	 * is cancelled because a new one is created only when the server sends its timeout value
	 * again, and disconnectByConnection makes the next SocketException take the report-failure
	 * branch.
	 */
	private void restartThreadToReconnect() {
		if(connectionCheckTimer  != null){
			connectionCheckTimer.cancel();
			connectionCheckTimer.purge();
			connectionCheckTimer = null;
		}

		this.showReconnectWaitingDialog();

		disconnectByConnection = true;

		if(this.tcpSocketServiceThread != null) {
			// The old thread is interrupted but not joined; the new thread closes the old socket
			// before connecting, which makes the old thread's read fail.
			this.tcpSocketServiceThread.interrupt();
			this.tcpSocketServiceThread = null;
			socketHandler.removeCallbacks(tcpSocketService);
		}
		// Tells the new thread to send a reconnection request when no unexpired UID remains.
		reConnect = true;
		GlobalSetting.clickSynBtn = false;
		this.tcpSocketServiceThread = new Thread(this.tcpSocketService);
		this.tcpSocketServiceThread.start();

		// Starts the new connection with a clean frame count so the next watchdog period does not
		// reuse counts from the old link.
		connectionCheckCount = 0;
	}

	//#region 接收器
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver(){
		// Turns each app request into an outbound message; most keys are tested in one if-else
		// chain so the first key found wins, while the "Message" key is checked in a separate if
		// afterwards and can add a second send for the same intent. Runs on the thread the
		// receiver was registered for, the main thread here.
		public void onReceive(final Context context, final Intent intent) {
			//#region 確認是否有內容
			if (intent.getExtras() != null){
				// Ready-made message bytes are only queued; nothing else in the intent is handled.
				if (intent.getByteArrayExtra("MessagePackgaeByte") != null){
					sendMessagePackageByte(intent.getByteArrayExtra("MessagePackgaeByte"));
					return;
				}
				if (intent.getExtras().containsKey("BookSyncMessage")){
					String bookSync = intent.getExtras().getString("BookSyncMessage");
					// The text becomes bytes in the platform default charset; the frame is a
					// 4-byte total length (payload + 12), a 4-byte record length (payload + 8), a
					// 4-byte type, then the payload. A 20-byte payload gives 32, 28, the type and
					// the 20 bytes, 32 bytes in all.
					byte[] data = bookSync.getBytes();

					ByteArrayBuffer baf = new ByteArrayBuffer(1024);

					byte[] Head = IntToByte(data.length + 12);
					baf.append(Head,0,Head.length);

					Head = IntToByte(data.length + 8);
					baf.append(Head,0,Head.length);

					Head = IntToByte(Integer.parseInt(MessageDataType.fromMessage(MessageDataType.messageDataTypeBookSyncMessage)));
					baf.append(Head,0,Head.length);

					baf.append(data,0,data.length);

					try {
						// This write goes straight to the stream on the receiver's thread,
						// bypassing the send queue; with no connection the message is dropped
						// without an error.
						if (dout != null && baf.toByteArray() != null)
							dout.write(baf.toByteArray());

						Log.i(DEV, "send TCP BookSyncMessage totalLength=" + (data.length + 12) + ", " + bookSync);
					} catch (IOException e) {
						Log.e(DEV , "Send BookSyncMessage Error: " + e.toString());
					}
				}
				else if(intent.getExtras().containsKey("StreamMessage")){
					// Builds a media-stream record that nests a second record whose type is the
					// numeric StreamMessage code. The outer length of 16 is its own 8-byte header
					// plus the inner 8; a sender UID or option bytes are added to both, so a
					// 2-byte UID gives inner 10 and outer 18. A SenderUID key takes precedence
					// over ByteOptionMsg.
					try{
						DebugMessage.informationLog(DEV, "serviceReceiver", "StreamMessage = " + intent.getExtras().getString("StreamMessage"));
						ArrayList<PackageData> list = new ArrayList<PackageData>();
						PackageData data = new PackageData();
						list.add(data);
						data.length = 16;
						data.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeMediaStreamMessage));
						data.contain = new PackageData();
						((PackageData)data.contain).length = 8;
						((PackageData)data.contain).type = Integer.valueOf(intent.getExtras().getString("StreamMessage"));
						if(intent.getExtras().containsKey("SenderUID"))
						{
							String senderUID = intent.getExtras().getString("SenderUID");
							Log.i(DEV, "senderUID = " + senderUID + "  length=" + senderUID.getBytes().length);
			    			((PackageData)data.contain).contain = intent.getExtras().getString("SenderUID");
			    			data.length += intent.getExtras().getString("SenderUID").getBytes().length;
			    			((PackageData)data.contain).length	+= intent.getExtras().getString("SenderUID").getBytes().length;
			    		}
						else if(intent.getExtras().containsKey("ByteOptionMsg"))
						{
							byte[] byteOptionMsg = intent.getExtras().getByteArray("ByteOptionMsg");
							Log.d(DEV, "byteOptionMsg = " + new String(byteOptionMsg));
		    				((PackageData)data.contain).contain = byteOptionMsg;
		    				data.length += byteOptionMsg.length;
			    			((PackageData)data.contain).length	+= byteOptionMsg.length;
						}
						// Appends a second record carrying this device's UID; a null
						// GlobalSetting.UID throws and the whole message is dropped by the catch
						// below.
						if(intent.getExtras().containsKey("MessageDataTypeUID")){
							PackageData data1 = new PackageData();
							data1.length = GlobalSetting.UID.getBytes().length + 8;
							data1.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeUID));
							data1.contain = GlobalSetting.UID;
							list.add(data1);
						}
						SendMultiMsg(socket,list);
					}
					catch(Exception e){
						Log.e(DEV,"serviceReceiver StreamMessage Error " + e.toString());
					}
				}else if(intent.getExtras().containsKey("StartUDPThread")){
					// socketHandler starts the UDPThread on Config.screenSyncHostPort.
					int tempScreenSyncHostPort = Config.screenSyncHostPort;
					sendSocketMessage("StartUDPThread",String.valueOf(tempScreenSyncHostPort),null);
				}
				else if(intent.getExtras().containsKey("VideoStream")){
					try{
						// Sends the video bytes followed by this device's UID record over UDP to
						// the sync server's port, which needs a UDPThread registered for that
						// port.
						byte[] video = intent.getExtras().getByteArray("VideoStream");
						ArrayList<PackageData> list = new ArrayList<PackageData>();
						PackageData data = new PackageData();
						data.length  = video.length + 8;
						data.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeVideo));
						data.contain = video;
						list.add(data);
						PackageData data1 = new PackageData();
						data1.length  = GlobalSetting.UID.getBytes().length + 8;
						data1.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeUID));
						data1.contain = GlobalSetting.UID;
						list.add(data1);

						SendUDPMsg(Config.screenSyncHostPort,list);
					}
					catch(Exception e){
						Log.e(DEV,"serviceReceiver VideoStream Error " + e.toString());
					}
				}
				else if(intent.getExtras().containsKey("AudioStream")){
					try{
						byte[] audio = intent.getExtras().getByteArray("AudioStream");
						ArrayList<PackageData> list = new ArrayList<PackageData>();
						PackageData data = new PackageData();
						data.length  = audio.length + 8;
						data.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeAudio));
						data.contain = audio;
						list.add(data);
		
						PackageData data1 = new PackageData();
						data1.length  = GlobalSetting.UID.getBytes().length + 8;
						data1.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeUID));
						data1.contain = GlobalSetting.UID;
						list.add(data1);
						// The destination port comes from the intent; a missing "port" extra reads
						// as 0 from the Bundle, and no UDPThread is registered for it.
						SendUDPMsg(intent.getExtras().getInt("port"),list);
					}
					catch(Exception e){
						Log.e(DEV,"serviceReceiver AudioStream Error " + e.toString());
					}
				}
				else if(intent.getExtras().containsKey("StartHolePunching")){
					startPunchingThread();
				}
				else if(intent.getExtras().containsKey("StopHolePunching")){
					stopPunchingThread();
				}
				else if(intent.getExtras().containsKey("AudioReceiver")){
					// V2 starts one AudioReceiverThread that consumes audioByteList; otherwise
					// only the single-audio mode starts the shared receiver here, while the legacy
					// multi-sender mode creates receivers lazily as audio arrives in
					// executeUDPMessage.
					String option = intent.getExtras().getString("AudioReceiver");
					if (option.equals("Start")){
						if (audioMethodV2){
							if (audioReceiverThreadTag){
								Log.d(DEV, "audioReceiver Thread already on");
								return;
							}else{
								audioReceiverThreadTag = true;
								audioReceiverThread = new AudioReceiverThread();
								int tempPort = Config.screenSyncHostPort;
								audioReceiverThread.port = tempPort;
								audioReceiverThread.start();
							}
						}
						else{
							if(Config.singleAudio){
								if (audioReceiver == null)
									audioReceiver = new AudioReceiver();

								if (!audioReceiver.isReceiving){
									Log.d(DEV, "audioReceiver Start");
									audioReceiver.startReceive();
								}
							}
						}
					}else if (option.equals("End")){
						if (audioMethodV2){
							// Clearing couldUse and interrupting wakes the thread from
							// audioByteList.wait(); it then stops its receiver and ends.
							audioReceiverThreadTag = false;
							if (audioReceiverThread != null){
								audioReceiverThread.couldUse = false;
								audioReceiverThread.interrupt();
								audioReceiverThread = null;
							}
						}
						else{
							if (audioReceiver != null){
								audioReceiver.stopReceive();
								audioReceiver = null;
							}

							// In the legacy multi-sender mode each pooled receiver is stopped and
							// the pool is dropped.
							if (!Config.singleAudio){
								if (audioReceiverPool != null){
									for (String key : audioReceiverPool.keySet()){
										audioReceiverPool.get(key).stopReceive();
									}
									audioReceiverPool.clear();
									audioReceiverPool = null;
								}
							}
						}
					}
				}else if(intent.getExtras().containsKey("MultiAudioReceiver")){
					// Opens or closes the dedicated audio thread for one sender UID; opening a UID
					// that already has a thread and closing one that has none are only logged.
					String isOpen = intent.getExtras().getString("MultiAudioReceiver");
					String UID = intent.getExtras().getString("UID");
					if (isOpen.equals("Open")){
						if (!audioThreadDic.containsKey(UID)){
							AudioReceiverThread audioThread = new AudioReceiverThread();
							audioThread.UID = UID;
							audioThread.start();
							audioThreadDic.put(UID, audioThread);
						}else{
							Log.d("0521", "Open:audioThreadDic already contain " + UID);
						}
					}else if (isOpen.equals("Close")){
						if (audioThreadDic.containsKey(UID)){
							AudioReceiverThread audioThread = audioThreadDic.get(UID);
							audioThread.couldUse = false;
							audioThread.interrupt();
							audioThreadDic.remove(UID);
						}else{
							Log.d("0521", "Close: audioThreadDic dosen't contain " + UID);
						}
					}
					Log.d("0521", "=========== audioThreadDic ===========");
					Iterator<String> it = audioThreadDic.keySet().iterator();
					int counter = 1;
					while(it.hasNext()){
						Log.d("0521", "audioThreadDic " + counter + " => " + it.next());
						counter++;
					}
					Log.d("0521", "=================================");
				}
				// Three forms follow: with BookVersion a screen-sync record plus a book-version
				// record, with ExtraType a screen-sync record plus a record of the caller's type,
				// and otherwise a MessagePackage built from the numeric Message code. The record
				// type can be replaced by an int MessageDataType extra in the first two forms.
				if (intent.getExtras().containsKey("Message")){
					if (intent.getExtras().containsKey("BookVersion")){
						String bookVersion = intent.getExtras().getString("BookVersion");
						//#region TypeLength
						try{
							ArrayList<PackageData> list = new ArrayList<PackageData>();
							PackageData data = new PackageData();
							data.length = 16;
							data.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeScreenSyncMessage));
							if (intent.getExtras().containsKey("MessageDataType"))
								data.type = intent.getExtras().getInt("MessageDataType");

	    					data.contain = new PackageData();
		    				((PackageData)data.contain).length = 8;
			    			((PackageData)data.contain).type = Integer.valueOf(intent.getExtras().getString("Message"));

			    			if(intent.getExtras().containsKey("ByteOptionMsg")){
		    					byte[] ByteOptionMsg = intent.getExtras().getByteArray("ByteOptionMsg");
			    				((PackageData)data.contain).contain = ByteOptionMsg;
			    				data.length += ByteOptionMsg.length;
				    			((PackageData)data.contain).length	+= ByteOptionMsg.length;
			    			}
			    			if (intent.getExtras().containsKey("OptionMsg")){
				    			String OptionMsg = intent.getExtras().getString("OptionMsg");
				    			((PackageData)data.contain).contain = OptionMsg;
				    			data.length += OptionMsg.getBytes().length;
				    			((PackageData)data.contain).length	+= OptionMsg.getBytes().length;
			    			}
							list.add(data);

							PackageData data1 = new PackageData();
							// The second record is 8 header bytes plus the book version in
							// default-charset bytes.
							data1.length = bookVersion.getBytes().length + 8;
							data1.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeBookVersion));
							data1.contain = bookVersion;
							list.add(data1);

							SendMultiMsg(socket,list);
						}
						catch(Exception e){
							Log.e(DEV,"serviceReceiver StreamMessage Error " + e.toString());
						}//#endregion
					}else if (intent.getExtras().containsKey("ExtraType")){
						int extraType = intent.getExtras().getInt("ExtraType");

						ArrayList<PackageData> list = new ArrayList<PackageData>();
						PackageData data = new PackageData();
						data.length  = 16;
						data.type = Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeScreenSyncMessage));

						if (intent.getExtras().containsKey("MessageDataType"))
							data.type = intent.getExtras().getInt("MessageDataType");

						data.contain = new PackageData();
						((PackageData)data.contain).length = 8;
		    			((PackageData)data.contain).type = Integer.valueOf(intent.getExtras().getString("Message"));

		    			if(intent.getExtras().containsKey("ByteOptionMsg")){
	    					byte[] ByteOptionMsg = intent.getExtras().getByteArray("ByteOptionMsg");
		    				((PackageData)data.contain).contain = ByteOptionMsg;
		    				data.length += ByteOptionMsg.length;
			    			((PackageData)data.contain).length	+= ByteOptionMsg.length;
		    			}
		    			if (intent.getExtras().containsKey("OptionMsg")){
			    			String OptionMsg = intent.getExtras().getString("OptionMsg");
			    			((PackageData)data.contain).contain = OptionMsg;
			    			data.length += OptionMsg.getBytes().length;
			    			((PackageData)data.contain).length	+= OptionMsg.getBytes().length;
		    			}

		    			list.add(data);

		    			// Its payload comes from the screenshot bytes kept in GlobalSetting by
		    			// socketHandler, from Base64 text of ExtraMsgByte, or from a non-empty
		    			// ExtraString, each adding its byte count to the 8-byte header length.
		    			PackageData data1 = new PackageData();
		    			data1.length  = 8;
		    			data1.type = extraType;

		    			/** 是否有extra */
		    			if (intent.getExtras().containsKey("HasExtraString")){
		    				if (intent.getExtras().getBoolean("HasExtraString")){
		    					data1.length += GlobalSetting.ScreenshotImageByte.length;
		    					data1.contain = GlobalSetting.ScreenshotImageByte;
		    				}
		    			}

		    			if (intent.getExtras().containsKey("ExtraMsgByte")){
		    				byte[] extraMsgByte = intent.getExtras().getByteArray("ExtraMsgByte");
		    				// Base64.DEFAULT inserts line breaks in long output, and those bytes
		    				// are counted in the record length.
		    				String extraByteString = Base64.encodeToString(extraMsgByte, Base64.DEFAULT);

		    				data1.length += extraByteString.getBytes().length;
		    				data1.contain = extraByteString;
		    			}

		    			if (intent.getExtras().containsKey("ExtraString")){
			    			String ExtraString = intent.getExtras().getString("ExtraString");
			    			if (ExtraString != null && !ExtraString.equals("")){
				    			data1.length += ExtraString.getBytes().length;
				    			data1.contain = ExtraString;
			    			}
		    			}

		    			list.add(data1);

		    			SendMultiMsg(socket,list);
					}else{
		    			// The plain form builds the record through MessagePackage; with neither
		    			// ByteOptionMsg nor OptionMsg the package stays empty and is still queued.
		    			String optionMsgType = intent.getExtras().getString("Message");
		    			String optionMsg = intent.getExtras().getString("OptionMsg");

		    			MessagePackage messagePackage = new MessagePackage();
		    			if(intent.getExtras().containsKey("ByteOptionMsg")){
		    				byte[] ByteOptionMsg = intent.getExtras().getByteArray("ByteOptionMsg");
		    				messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.fromInteger(Integer.parseInt(optionMsgType)), ByteOptionMsg);
		    			}else if(optionMsg != null){
		    				messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.fromInteger(Integer.valueOf(optionMsgType)), optionMsg);
		    			}

		    			sendMessagePackage(messagePackage);
	    			}
				}
			}
			else
				Log.d(DEV,"intent.getExtras() is null");
		}
	};
	//#region Utils
	private void SendMultiMsg(Socket s,ArrayList<PackageData> contain)
	{
		// Frames the records as one TCP message: a 4-byte big-endian total, equal to 4 plus every
		// record's length, followed by each record's bytes. Two records of 16 and 14 bytes give a
		// total of 34. It writes directly on the caller's thread, and only IOException is caught.
		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
		int length = 4;
		StringBuffer contentString = new StringBuffer();
		String optionString = "";

		for(int i = 0;i < contain.size();i++)
		{
			PackageData c = contain.get(i);
			length += c.length;
			baf.append(c.getByte(),0,c.getByte().length);
			// optionString only feeds the log line below.
			optionString += String.valueOf(c.type) + ";";
			if(c.contain != null){
				if(c.contain instanceof PackageData){
					optionString += String.valueOf(((PackageData)c.contain).type) + ";";
				}else if (c.contain instanceof String){
					optionString += "  " +((String)c.contain);
				}
			}
		}
		byte[] lengthByte = IntToByte(length);
		byte[] tobeSend = combineTwoByte(lengthByte,baf.toByteArray());
		try {
			dout.write(tobeSend);
			Log.i(DEV, "send TCP StreamMessage totalLength=" + (length) + ", " + optionString );
		} catch (IOException e) {
			Log.e(DEV,"SendMsg3 " + e.toString());
		}
	}

	private void sendMessagePackage(MessagePackage messagePackage){
		// Serialising is left to MessagePackage.ToBytes; the bytes then join the shared send
		// queue.
		sendMessagePackageByte(messagePackage.ToBytes());
	}

	/**
	 * FIFO of serialised messages waiting for the socket. Every send starts a short thread that
	 * drains the queue while holding its lock, so queued messages leave one at a time in the order
	 * they were queued; SendMultiMsg and the BookSyncMessage branch write to dout directly and do
	 * not pass through it.
	 */
	private final Queue<byte[]> byteArray = new ConcurrentLinkedQueue<byte[]>();
	private void sendMessagePackageByte(final byte[] content){
		// Without an output stream the message is dropped rather than kept for a later connection.
		if (dout != null && content != null){

			byteArray.add(content);
			Thread thread = new Thread(new Runnable() {

				public void run() {
					try {
						synchronized (byteArray) {
							while(!byteArray.isEmpty()){
								// The head is removed only after its write succeeds, so after an
								// IOException it stays first in the queue and the next send's
								// thread tries it again.
								dout.write(byteArray.peek());
								Log.i(DEV, "send TCP message, length = " + byteArray.peek().length);
								byteArray.poll();
							}
						}
					} catch (IOException e) {
						DebugMessage.errorLog(DEV,"sendMessagePackageByte","IOException: " + e.toString() );
					} catch (Exception e) {
						DebugMessage.errorLog(DEV,"sendMessagePackageByte","Exception: " + e.toString() );
					}
				}
			});
			thread.start();
		}
	}

	private void sendUDPMessagePackage(MessagePackage messagePackage){
		sendUDPMessagePackageByte(messagePackage.ToBytes());
	}
	/**
	 * Sends raw bytes as UDP datagrams of at most UDPPacketSize bytes to the sync server's host
	 * and port, without adding a length prefix. 20000 bytes go out as 8192, 8192 and 3616. The
	 * socket comes from the UDPThread registered for that port.
	 */
	private void sendUDPMessagePackageByte(final byte[] content){
		byte[] b;
		int start		= 0;
		int collectLen	= UDPPacketSize;
		while( (b = subByte(content, start, collectLen)) != null ){
			try {
				// The host name is resolved for each datagram; an UnknownHostException is an
				// IOException and ends the send at the catch below.
				DatagramPacket UDPPacket = new DatagramPacket(b,b.length,InetAddress.getByName(Config.screenSyncHostIP),Config.screenSyncHostPort);
				// These checks only log; a missing thread or socket then throws at send, and that
				// NullPointerException stops the remaining chunks.
				if (UDPThreadPool.get(Config.screenSyncHostPort) == null){
					Log.e(DEV, "UDPThreadPool.get(port) is null");
				}
				if (UDPThreadPool.get(Config.screenSyncHostPort).UDPSocket == null){
					Log.e(DEV, "UDPThreadPool.get(port).UDPSocket is null");
				}
				UDPThreadPool.get(Config.screenSyncHostPort).UDPSocket.send(UDPPacket);
				start += UDPPacketSize;
				if (start < content.length){
					collectLen	= UDPPacketSize;
					if (start + UDPPacketSize > content.length)
						collectLen = content.length - start;
				}
				else
					break;
			} catch(NullPointerException ne){
				Log.d(DEV, "sendUDPMessagePackageByte e=" + ne.toString());
				break;
			} catch(IOException ie){
				// 傳送失敗時放棄這則訊息（UDP 可遺失；打洞執行緒會在下一輪再送）
				Log.d(DEV, "IOException sendUDPMessagePackageByte e=" + ie.toString());
				break;
			}
		}

		// b is null only when the content was empty, since subByte returns null for a start at or
		// past the end.
		if (b == null){
			Log.d(DEV, "b == null");
		}
	}

	/**
	 * Frames the records like SendMultiMsg, with a 4-byte big-endian total of 4 plus every record
	 * length, then splits the frame into datagrams of UDPPacketSize bytes sent to the given port.
	 * A NullPointerException stops the loop, while an IOException from resolving the host or
	 * sending ends the whole method at the outer catch.
	 */
	private void SendUDPMsg(int port,ArrayList<PackageData> contain)
	{
		if(contain == null) return;
		try {
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			StringBuffer contentString = new StringBuffer();
			int length = 4;
			for(int i = 0;i < contain.size();i++)
			{
				PackageData c = contain.get(i);
				length += c.length;
				contentString.append(c.type + ";");
				baf.append(c.getByte(),0,c.getByte().length);
			}

			byte[] lengthByte = IntToByte(length);
			byte[] b = combineTwoByte(lengthByte,baf.toByteArray());

			byte[] part;
			int start		= 0;
			int collectLen	= UDPPacketSize;
			while( (part = subByte(b, start, collectLen)) != null ){
				DatagramPacket UDPPacket = new DatagramPacket(part,part.length,InetAddress.getByName(Config.screenSyncHostIP),port);
				try{
					if (UDPThreadPool.get(port) == null){
						Log.e(DEV, "UDPThreadPool.get(port) is null");
					}
					if (UDPThreadPool.get(port).UDPSocket == null){
						Log.e(DEV, "UDPThreadPool.get(port).UDPSocket is null");
					}
					UDPThreadPool.get(port).UDPSocket.send(UDPPacket);
					if (UDPpackageCount % 50 == 0){
						if(contentString.toString().contains("1002"))
							Log.i(DEV, "send Vidoe UDP message, " + UDPpackageCount + ", length = " + part.length);
						else if(contentString.toString().contains("1003"))
							Log.i(DEV, "send Audio UDP message, " + UDPpackageCount + ", length = " + part.length);
					}
					UDPpackageCount++;
					start += UDPPacketSize;

					// Advances by one chunk and shortens the last one; 12000 bytes go out as 8192
					// and 3808, after which start passes the end and the loop breaks.
					if (start < b.length){
						collectLen	= UDPPacketSize;
						if (start + UDPPacketSize > b.length)
							collectLen = b.length - start;
					}
					else
						break;
				} catch(NullPointerException e){
					Log.d(DEV, "SendUDPMsg e=" + e.toString());
					break;
				}
			}

			if (part == null){
				Log.d(DEV, "b == null");
			}
		} catch (IOException e) {
			Log.e(DEV,"SendUDPMsg " + " " + e.toString());
		}
	}

	private void ReceiveMsg3() throws IOException
	{
		// Never returns normally: it reads up to 524288 bytes at a time, appends them to the
		// unparsed tail, and hands every complete frame to executeMessageV2. A frame's first 4
		// bytes are its total length including those bytes; with 30 bytes buffered and a first
		// length of 20, bytes 0 to 19 are handled and 10 are kept, and if those start with length
		// 24 the loop waits for 14 more.
		DebugMessage.functionLog(DEV, "ReceiveMsg3");
		byte[] receiveByte = new byte[524288];
		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
		byte[] remainingByteArray = null;
		try{
			while (true)
			{
				int count = inputStream.read(receiveByte,0,receiveByte.length);

				if (count <= 0){
					// the server closed the connection: a lost connection like any other
					throw new SocketException("connection closed by the server");
				}
				else
				{
					baf.append(receiveByte,0,count);

					// baf is only a copy step; combineTwoByte returns the new bytes themselves
					// when there is no tail yet.
					remainingByteArray = combineTwoByte(remainingByteArray,baf.toByteArray());
					baf.clear();
					while ( remainingByteArray != null && remainingByteArray.length >= 4){
						int resultLength = byteArrayToInt(remainingByteArray,0);
						if ( remainingByteArray.length >= resultLength){
							MessagePackage m = new MessagePackage ( subByte (remainingByteArray, 0, resultLength) );
							// Frames are handled on this connection thread, one at a time and in
							// arrival order.
							executeMessageV2(m);
							int next = resultLength;
							// subByte returns null once nothing is left after the frame, which
							// ends the inner loop until the next read.
							remainingByteArray = subByte(remainingByteArray, next, remainingByteArray.length - next);
							if(remainingByteArray == null)
								remainingByteArray = null;
						}
						else
							break;
					}
				}

			}
		} catch (IOException e) {
			// The exception is passed on unchanged so the catch blocks in tcpSocketService can
			// tell a timeout, a lost connection and other I/O errors apart.
			throw e;
		}
	}
	//#region connctionCheckHandler
	Handler connctionCheckHandler = new Handler() {
		// Timeout check used when connectionCheckTimerV2 is off: each connection-check packet
		// posts this with a delay of the timeout, and when it fires it measures the time since the
		// latest check. With a 10 s timeout and checks at 0 s and 6 s, the message from 0 s fires
		// at 10 s and sees 4 s, while the one from 6 s fires at 16 s and, with no newer check,
		// sees at least 10 s and reconnects.
		@Override
		public void handleMessage(android.os.Message msg) {

			long currentTime		= System.nanoTime();
			long realTime			= (currentTime - preConnectionTime);
			// Converts nanoseconds to milliseconds; the limit is the timeout in seconds times
			// 1000.
			double timeInMilliSeconds = realTime/1e6F;

			if ((preConnectionTime != 0 ) && ( (timeInMilliSeconds) > (GlobalSetting.ConnectionCheckTimeOut * 1000))){

				// No reconnect once teardown has started.
				if(onDestroyTAG)
					return;

				Log.i(DEV,"Connection Check Timeout 重連");
				showReconnectWaitingDialog();
				// Set before the close so the old thread's failed read takes the report-failure
				// branch of its SocketException handler.
				disconnectByConnection = true;
				try{
					socket.close();
				}catch(Exception e){
					Log.e(DEV, "connctionCheckHandler " + e.toString());
				}

				if(tcpSocketServiceThread != null) {
					tcpSocketServiceThread.interrupt();
					tcpSocketServiceThread = null;
					socketHandler.removeCallbacks(tcpSocketService);
				}
				reConnect 			= true;
				GlobalSetting.clickSynBtn = false;
				tcpSocketServiceThread = new Thread(tcpSocketService);
				tcpSocketServiceThread.start();

				// Clearing the time makes check messages still pending from the old connection do
				// nothing until the new connection's first check arrives.
				preConnectionTime = 0;
			}
		}
	};
	//#endregion

	private void executeMessageV2(MessagePackage messagePackage){

		// Feeds the timer-based watchdog: any inbound frame counts as life, not only connection
		// checks.
		this.connectionCheckCount++;
		// the server keeps the UID of a lost connection for a while: reconnecting with it is
		// worth a try for reconnectTime minutes after the server last spoke
		GlobalSetting.UIDValidTime = System.currentTimeMillis() + reconnectTime * 60 * 1000L;

		for (int i = 0; i < messagePackage.list.size(); i++){
			InnerMessagePackage m = messagePackage.list.get(i);
			// An error record ends processing of the whole package. Two error codes mean the
			// server no longer knows this session, so the client logs in again and rejoins its
			// room; every error code is also passed to the UI as Error_Message.
			if(m.messageDataType == MessageDataType.messageDataTypeErrorCode){
				Log.e(DEV,"errorCode=" + m.errorCode);
				if( (GlobalSetting.ErrorCode.requestReconnectionFailed == GlobalSetting.ErrorCode.fromInteger(m.errorCode)) ||
					(GlobalSetting.ErrorCode.reconnectionRequestUIDNotFound == GlobalSetting.ErrorCode.fromInteger(m.errorCode)) ){
					serverLostUIDandReUpdate();
				}
				sendSocketMessage("Error_Message", String.valueOf(m.errorCode),null);
				return;
			}

			// Only the first start or stop desktop-capture record is acted on. Start begins UDP
			// hole punching, tells the UI to start desktop sync and asks socketHandler to start
			// the UDP thread; stop only tells the UI.
			if (m.messageDataType == MessageDataType.messageDataTypeMediaStreamMessage){
				if(m.syncMessagePackage.contentType == Integer.valueOf(ScreenSyncMessage.fromMessage(ScreenSyncMessage.streamSyncMessageStartDestopCapture))){

					startPunchingThread();

					Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
					Bundle bundle = new Bundle();
					bundle.putString("SetDesktopSync", "Start");
					intent.putExtras(bundle);
					sendBroadcast(intent);

					int tempPort = 4502;
					sendSocketMessage("StartUDPThread",String.valueOf(tempPort),null);
					break;
				}
				else if (m.syncMessagePackage.contentType == Integer.valueOf(ScreenSyncMessage.fromMessage(ScreenSyncMessage.streamSyncMessageStopDestopCapture))){
					Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
					Bundle bundle = new Bundle();
					bundle.putString("SetDesktopSync", "Stop");
					intent.putExtras(bundle);
					sendBroadcast(intent);
					break;
				}
			}
		}

		if(Config.screenSyncSerialNumEnable){

			for (int i = 0; i < messagePackage.list.size(); i++){
				InnerMessagePackage m = messagePackage.list.get(i);
				if(m.messageDataType == MessageDataType.messageDataTypeInstructionSerialNumber && m.serialNum != -1){

					if (m.messageDataType == MessageDataType.messageDataTypeScreenSyncMessage){
						if( m.syncMessagePackage.contentType == Integer.valueOf(ScreenSyncMessage.fromMessage(ScreenSyncMessage.screenSyncMessageConnectionCheck)) ||
							m.syncMessagePackage.contentType == Integer.valueOf(ScreenSyncMessage.fromMessage(ScreenSyncMessage.connectionMessageConnectionCheck))){

							if(GlobalSetting.finalSerialNumber != m.serialNum)
							{
								MessagePackage messagePackage2 = new MessagePackage();
								messagePackage2.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestBookName, "");
								sendMessagePackage(messagePackage2);
							}
						}
						else
							GlobalSetting.finalSerialNumber = m.serialNum;
					}

					if(m != null)
						Log.d(DEV, "messagePackage.serialNum=" + m.serialNum);

				}
			}
		}

		boolean isOpenSyncNote = false;
		// Looks at the first page-note record whose option XML carries one of two formatter
		// markers and then leaves the loop. The screenshot marker opens a viewer and marks the
		// package handled; the PDF bitmap marker saves the XML and opens it, but leaves the
		// package to the book routing below.
		for (int i = 0; i < messagePackage.list.size(); i++){
			InnerMessagePackage m = messagePackage.list.get(i);
			if(m.syncMessagePackage != null &&
				(ScreenSyncMessage.fromInteger(m.syncMessagePackage.contentType).equals(ScreenSyncMessage.screenSyncMessageSyncPageNote))){
				String optionMsg = m.syncMessagePackage.optionMsg;

				String compareString = "FormatterType=\"Wellero.AddIns.Whiteboard.PDFScreenshot\"";
				if (optionMsg.contains(compareString)){
					isOpenSyncNote = true;
					GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
						public void run(){
							String xml = optionMsg;
							// Adding 7 skips the 6 characters of Image= and the opening quote, and
							// the text runs up to the next quote followed by a closing angle
							// bracket; for ... Image="abc"> the viewer gets abc.
							int index = xml.indexOf("Image=") + 7;
							xml = xml.substring(index);
							index = xml.indexOf("\">");
							xml = xml.substring(0, index);

							ScreenShotViewer viewer = new ScreenShotViewer(GlobalSetting.currentActivity);
							viewer.loadImage(xml);
							viewer.show();
							viewer = null;
						}
					});
					break;
				}

				compareString = "FormatterType=\"PDFBitmap\"";
				if (optionMsg.contains(compareString)){
					// PDFID is the text between the first pair of quotes after the word PDFID, and
					// the sequence is read the same way after Sequence; PDFID="d1" Sequence="3"
					// leads to nonBookFolder/d1/tmp3.xml.
					int index = 0;
					String xml = optionMsg;
					index = xml.indexOf("PDFID");
					String PDFID = xml.substring(index);
					index = PDFID.indexOf("\"")+1;
					PDFID = PDFID.substring(index);
					index = PDFID.indexOf("\"");
					PDFID = PDFID.substring(0, index);

					int sequenceStartIndex = xml.indexOf("Sequence");
					xml = xml.substring(sequenceStartIndex);
					index = xml.indexOf("\"") + 1;
					xml = xml.substring(index);
					index = xml.indexOf("\"");
					String sequence = xml.substring(0, index);

					String nonBookFolder = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "nonBookFolder";
					String path = nonBookFolder + File.separator + PDFID;
					String filePath = path + File.separator + "tmp" +sequence +".xml";

					// Both checks compare canonical paths, so a PDFID or sequence containing ../
					// that resolves outside nonBookFolder or outside the document folder makes the
					// record be skipped before anything is written.
					if (!isInsideFolder(new File(nonBookFolder), new File(path)) || !isInsideFolder(new File(path), new File(filePath))){
						Log.e(DEV, "PDFBitmap path is outside nonBookFolder, PDFID=" + PDFID + " sequence=" + sequence);
						break;
					}

					if (!new File(path).exists()){
						new File(path).mkdirs();
					}

					File file = new File(filePath);
					// An existing file for the same sequence is deleted and replaced by the full
					// option XML.
					if (file.exists()){
						file.delete();
					}

					FileOperation.writeStringToFile(filePath, optionMsg);

					// An open PDF viewer reloads the document on the UI thread; from any other
					// screen a PDF viewer is started for that ID.
					if (GlobalSetting.currentActivity instanceof PDFViewerActivity){
						final String docID = PDFID;
						GlobalSetting.currentActivity.runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
								((PDFViewerActivity)GlobalSetting.currentActivity).loadPDFBitmap(docID);
				            }
						});
					} else{
						Intent intent = new Intent(GlobalSetting.currentActivity, PDFViewerActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("pdfID", PDFID);
						intent.putExtras(bundle);
						GlobalSetting.currentActivity.startActivity(intent);
					}

					break;
				}
			}
		}

		boolean	isOpenBook					= false;
		String	bookName			= null;
		// 已處理過的封包不再往下轉送
		boolean	isHandled			= isOpenSyncNote;
		if (!isOpenSyncNote){
			String	currentBookName		= Config.getCurrentBookName();
			String	isCurrentBook		= null;
			boolean	openOtherBookCounter= false;

			for (int i = 0; i < messagePackage.list.size(); i++){
				InnerMessagePackage m = messagePackage.list.get(i);
				// Classifies the package by its book name: another book is open in Main,
				// SyncWebviewActivity or PDFViewerActivity, the same book is open there, or the
				// app is not in Main. With several book-name records the last name is kept while
				// the flags add up.
				if (m.messageDataType == MessageDataType.messageDataTypeBookName){
					bookName = m.bookName;
					if ((currentBookName != null) && !currentBookName.equals("")  && !bookName.equals(currentBookName) &&
							( (GlobalSetting.currentActivity instanceof Main) || (GlobalSetting.currentActivity instanceof SyncWebviewActivity) || (GlobalSetting.currentActivity instanceof PDFViewerActivity) )){
						openOtherBookCounter = true;
					}
					else if((currentBookName != null) && bookName.equals(currentBookName) && (GlobalSetting.currentActivity instanceof Main || GlobalSetting.currentActivity instanceof SyncWebviewActivity || GlobalSetting.currentActivity instanceof PDFViewerActivity)){
						isCurrentBook	= bookName;
					}
					else if(!(GlobalSetting.currentActivity instanceof Main))
						isOpenBook	= true;

				}
			}

			// While another book is open, the listed request types are dropped and any other
			// screen-sync or drawing record triggers an OpenBook broadcast with the package's book
			// name and version, one broadcast per such record. The package counts as handled once
			// any screen-sync or drawing record is met, so none of its records are forwarded.
			if (openOtherBookCounter){
				Log.d(DEV, "目前在別本書中 currentBookName=" + currentBookName + "   封包書名=" + bookName);
				for (int i = 0; i < messagePackage.list.size(); i++){
					InnerMessagePackage m = messagePackage.list.get(i);
					if (m.messageDataType == MessageDataType.messageDataTypeScreenSyncMessage){
						if (m.syncMessagePackage == null)
							continue;

						ScreenSyncMessage screenSyncMessage = ScreenSyncMessage.fromInteger(m.syncMessagePackage.contentType);
						Log.d(DEV, "contentType " + m.syncMessagePackage.contentType);
						if((screenSyncMessage == ScreenSyncMessage.screenSyncMessageRequestPageIndex) ||
							(screenSyncMessage == ScreenSyncMessage.screenSyncMessageRequestBookNote) ||
							(screenSyncMessage == ScreenSyncMessage.screenSyncMessageRequestScaleMothBoard) ||
							(screenSyncMessage == ScreenSyncMessage.screenSyncMessageRequestScrollMotherBoard) ||
							(screenSyncMessage == ScreenSyncMessage.screenSyncMessageRequestScaleAndScrollMotherBoard) ||
							(screenSyncMessage == ScreenSyncMessage.screenSyncMessageRequestPlayedAnimations) ||
							(screenSyncMessage == ScreenSyncMessage.screenSyncMessageRetuenBookcase)  ||
							(screenSyncMessage == ScreenSyncMessage.screenSyncMessageRequestScreenshot) ||
							(screenSyncMessage ==  ScreenSyncMessage.browserSyncMessageRequestURL) ||
							(screenSyncMessage ==  ScreenSyncMessage.browserSyncMessageRequestBrowserScroll)){
							isHandled = true;
							continue;
						}

						Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
						Bundle bundle = new Bundle();
						bundle.putString("Message", ScreenSyncMessage.fromMessage(ScreenSyncMessage.screenSyncMessageOpenBook));
						bundle.putString("optionMsg", bookName);
						bundle.putString("BookVersion", messagePackage.getBookVersion());
						intent.putExtras(bundle);
						sendBroadcast(intent);
					}
					else if ((m.messageDataType == MessageDataType.messageDataTypeNoteSyncDrawingData) && m.NoteSyncDrawingData != null){
						Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
						Bundle bundle = new Bundle();
						bundle.putString("Message", ScreenSyncMessage.fromMessage(ScreenSyncMessage.screenSyncMessageOpenBook));
						bundle.putString("optionMsg", bookName);
						bundle.putString("BookVersion", messagePackage.getBookVersion());
						intent.putExtras(bundle);
						sendBroadcast(intent);
					}
					else
						continue;
					isHandled = true;
				}
			}else if(isCurrentBook == null && isOpenBook){

				DebugMessage.informationLog(DEV, "executeMessageV2", "在書櫃中,    封包書名=" + bookName);

				for (int i = 0; i < messagePackage.list.size(); i++){
					InnerMessagePackage m = messagePackage.list.get(i);
					if(m.messageDataType.equals(MessageDataType.messageDataTypeScreenSyncMessage)){
						if ((m.syncMessagePackage != null) && (ScreenSyncMessage.fromInteger(m.syncMessagePackage.contentType) == ScreenSyncMessage.screenSyncMessageRetuenBookcase)){
							isHandled = true;
							break;
						}
					}
				}

				if (!isHandled){
					// 封包中沒有 RetuenBookcase 時，補上開書指令
					InnerMessagePackage innerMessagePackage = new InnerMessagePackage();
					messagePackage.list.add(innerMessagePackage);
					innerMessagePackage.messageDataType = MessageDataType.messageDataTypeScreenSyncMessage;
					innerMessagePackage.syncMessagePackage.contentType = Integer.parseInt(ScreenSyncMessage.fromMessage(ScreenSyncMessage.screenSyncMessageOpenBook));
					innerMessagePackage.syncMessagePackage.optionMsg = bookName;

					Message message = new Message();
					Bundle b = new Bundle();
					b.putString("type","Operation_MessagePlusV2");
					message.obj = messagePackage;
					message.setData(b);
					socketHandler.sendMessage(message);
					isHandled = true;
				}

			}
		}

		// Unhandled packages are forwarded: a new UID is stored, book-sync and application-sync
		// records are broadcast at once, and if any sync-type record exists the whole package goes
		// once to socketHandler, which broadcasts each record on the main thread.
		if (!isHandled){
			boolean hasSyncMessage = false;
			for (int i = 0; i < messagePackage.list.size(); i++){
				InnerMessagePackage m = messagePackage.list.get(i);
				if (	(m.messageDataType == MessageDataType.messageDataTypeScreenSyncMessage)		||
						(m.messageDataType == MessageDataType.messageDataTypeConnectionMessage)		||
						(m.messageDataType == MessageDataType.messageDataTypeMediaStreamMessage)	||
						(m.messageDataType == MessageDataType.messageDataTypeBrowserSyncMessage)	||
						(m.messageDataType == MessageDataType.messageDataTypeNoteSyncDrawingData)   ){
					hasSyncMessage = true;
				}
				else if (m.messageDataType == MessageDataType.messageDataTypeSetUID){
					GlobalSetting.UID = m.SetUID;
					// The start time is stored with the UID; the expiry used for reconnection is
					// refreshed separately on every frame.
					GlobalSetting.UIDStartTime = System.currentTimeMillis();
					Log.d(DEV,"Receive TCP Message Set UID=" + m.SetUID);
				}
				else if(m.messageDataType == MessageDataType.messageDataTypeBookSyncMessage){
					Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
	             	Bundle bundle = new Bundle();
	             	bundle.putString("BookSyncMessage", new String(m.BookSyncMessage));
	             	if(messagePackage.getBookPageIndex() != null)
	             		bundle.putString("BookPageIndex", messagePackage.getBookPageIndex());
					intent.putExtras(bundle);
					sendBroadcast(intent);
				}
				else if(m.messageDataType == MessageDataType.messageDataTypeApplicationSyncMessage){
					String applicationSyncMessage = new String(m.ApplicationSyncMessage);
					Log.d(DEV,"ApplicationSyncMessage " +applicationSyncMessage);
					// An application message containing WEB, with a book name known and the app
					// outside Main, first asks the UI to open that book; the message itself is
					// broadcast in every case.
					if(applicationSyncMessage.contains("WEB")){
						if(bookName != null && isOpenBook){
							Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
	                    	Bundle bundle = new Bundle();
	        				bundle.putString("OpenBook", "");
	        				bundle.putString("BookName", bookName);
	        				intent.putExtras(bundle);
	        				sendBroadcast(intent);
						}
					}
					Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
					Bundle bundle = new Bundle();
					bundle.putString("ApplicationSyncMessage", applicationSyncMessage);
					intent.putExtras(bundle);
					sendBroadcast(intent);
				}
			}

			if (hasSyncMessage){
				Message message = new Message();
				Bundle b = new Bundle();
				b.putString("type","Operation_MessagePlusV2");
				message.obj = messagePackage;
				message.setData(b);
				socketHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Canonical paths resolve .. segments and links before comparing, and requiring the separator
	 * after the base keeps /a/bc from counting as inside /a/b. A path that cannot be resolved
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target){
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Recovers when the server has lost this session: drops the UID, sends the account and device
	 * type as a fresh login, and if a room is known rejoins it and asks for the current book name
	 * and sync info. Everything goes through the send queue, so the server receives these in this
	 * order.
	 */
	private void serverLostUIDandReUpdate(){
		Log.e(DEV,"【serverLostUIDandReUpdate】");
		GlobalSetting.isRestore	= false;
		GlobalSetting.UID		= null;
	    String option = "<?xml version=\"1.0\" encoding=\"utf-8\"?><UserInfo><Account>" + GlobalSetting.Account + "</Account>";
	    if (Config.platForm == PlatForm.Phone)
	    	option += "<Device>AndroidPhone</Device></UserInfo>";
	    else
	    	option += "<Device>AndroidPad</Device></UserInfo>";

		MessagePackage messagePackage = new MessagePackage();
		// Protocol 1.6 and later carry login and room requests as connection messages; older
		// versions use screen-sync messages, and the same split repeats in tcpSocketService.
		if(Config.screenSyncVersion >= 1.6){
			messagePackage.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageUpdateInfo, option);
		}
		else{
			messagePackage.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageUpdateInfo,option);
		}
		sendMessagePackage(messagePackage);

		String tempMeetingRoomID = null;

		// meetingRoomIDtemp is the room saved by onDestroy, used when meetingRoomID is null.
		if(GlobalSetting.meetingRoomID != null)
			tempMeetingRoomID = GlobalSetting.meetingRoomID;
		else
			tempMeetingRoomID = GlobalSetting.meetingRoomIDtemp;

		if(tempMeetingRoomID != null){
			MessagePackage messagePackage1 = new MessagePackage();
			if(Config.screenSyncVersion >= 1.6){
				messagePackage1.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestEnterRoom, tempMeetingRoomID);
			}
			else{
				messagePackage1.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestEnterRoom, tempMeetingRoomID);
			}
			sendMessagePackage(messagePackage1);

			MessagePackage messagePackage2 = new MessagePackage();
			messagePackage2.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestBookName, "");
			sendMessagePackage(messagePackage2);

			MessagePackage messagePackage3 = new MessagePackage();
			messagePackage3.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.connectionMessageRequestSyncInfo, "");
			sendMessagePackage(messagePackage3);
		}
	}

//#endregion

	  /**
	   * 連線到同步伺服器並持續接收封包
	   */
	  private Runnable tcpSocketService;

	  /**
	   * Builds the Runnable that every connection thread runs. One run closes any old socket,
	   * connects, queues the version check and a reconnection or login sequence, then reads frames
	   * until the connection fails; each failure type then decides between reconnecting, reporting
	   * failure through socketHandler, or both.
	   */
	  private void initial(){
		tcpSocketService = new Runnable() {
			public void run() {
				ServiceManager.isConnected = false;

				// Becomes 1 when a reconnection request with a valid UID was sent, which skips
				// every login path below.
				int flag = 0;
				Log.d(DEV,"connect to server");
				FileLog.appendLog("start connect to server...");
				// Closing a socket left by an earlier thread makes that thread's blocked read
				// fail, so two threads never read the same connection.
				if (socket != null){
					try {
						Log.d(DEV, "before socket connect, found socket is not null, so close socket");
						FileLog.appendLog("before socket connect, found socket is not null, so close socket");
						socket.close();
						Log.d(DEV, "socket.close()");
					} catch (IOException e) {
						Log.d(DEV, "before socket connect, socket close IOException  " + e.toString());
						FileLog.appendLog("before socket connect, close socket IOException  " + e.toString());
					}
				}

				socket = null;

				try{
					FileLog.appendLog("connect to ip=" + Config.screenSyncHostIP + "  port=" + Config.screenSyncHostPort);
					// With no server address, the cleanup runs on this thread and no connection is
					// tried.
					if(Config.screenSyncHostIP == null){
						onDestroy();
						return;
					}

					try {
						// An interrupt during this pause is swallowed, so an interrupted thread
						// still goes on to connect.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}

					socket = new Socket();
					// Blocks for up to socketTimeout; a timeout throws SocketTimeoutException, and
					// a refused or unreachable connection throws a SocketException subclass, each
					// reaching its own catch below.
					socket.connect(new InetSocketAddress(Config.screenSyncHostIP, Config.screenSyncHostPort), socketTimeout);

					Socket tempSocket = socket;
					if(tempSocket != null)
					{
						FileLog.appendLog("socket connect success IP=" + Config.screenSyncHostIP + " Port=" + Config.screenSyncHostPort);
						dout = socket.getOutputStream();
						inputStream = socket.getInputStream();


						Log.d(DEV, "scrrenSyncVersion=" + Config.screenSyncVersion);
						// Every connection begins with a verification request carrying the
						// client's protocol version as the 8 big-endian bytes of the double.
						byte[] version = DoubleToArray(Config.screenSyncVersion);
						MessagePackage messagePackage0 = new MessagePackage();
						if(Config.screenSyncVersion >= 1.6){
							messagePackage0.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestVerification, version);
						}
						else{
							messagePackage0.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestVerification, version);
						}
						sendMessagePackage(messagePackage0);

						Log.d(DEV, "GlobalSetting.UID=" + GlobalSetting.UID);

						// With no UID the flag stays 0 and one of the login paths below runs.
						if((GlobalSetting.UID == null) || GlobalSetting.UID.equals("")){//UID is NULL
						}
						else
						{
							MessagePackage messagePackage = null;
							try{
								long currentTime = System.currentTimeMillis();

								// The UID is reused only within reconnectTime minutes of the last
								// inbound frame; a frame at 10:00 keeps it usable until 10:15, and
								// after that it is cleared and the client logs in from scratch.
								if (GlobalSetting.UIDValidTime <= currentTime){
									Log.d(DEV, "UID時間已過期了 " + GlobalSetting.UIDValidTime + "  currentTime=" + currentTime);
									GlobalSetting.UID = null;
								}else{
									Log.i(DEV, "【screenSyncMessageRequestReconnection】");
									FileLog.appendLog("存在UID= " + GlobalSetting.UID + " RequestReconnection");
									reConnect = false;
									isReconnect = true;
									GlobalSetting.clickSynBtn = false;

									flag = 1;
									Log.d(DEV, "發送UID=" + GlobalSetting.UID);
									messagePackage = new MessagePackage();
									if(Config.screenSyncVersion >= 1.6){
										messagePackage.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestReconnection, GlobalSetting.UID);
									}
									else{
										messagePackage.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestReconnection,GlobalSetting.UID);
									}
									sendMessagePackage(messagePackage);
								}
							}
							catch(Exception e){
								messagePackage = null;
								// Any failure while building or queueing the request is reported
								// as Socket_Failed, which socketHandler turns into a broadcast and
								// cleanup.
								sendSocketMessage("Socket_Failed", "",null);
							}
						}
						if(flag == 0)
						{
							// Covers a restart requested by restartThreadToReconnect or
							// connctionCheckHandler when no unexpired UID is left.
							if(reConnect)
							{
								try{
									Log.i(DEV, "【screenSyncMessageRequestReconnection】");
									reConnect = false;
									isReconnect = true;
									GlobalSetting.clickSynBtn = false;

									Log.d(DEV, "發送UID=" + GlobalSetting.UID);
									FileLog.appendLog("屬於 reConnect UID= " + GlobalSetting.UID + " RequestReconnection");
									MessagePackage temp = new MessagePackage();
									if(Config.screenSyncVersion >= 1.6)
										temp.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestReconnection, GlobalSetting.UID);
									else
										temp.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestReconnection,GlobalSetting.UID);
									sendMessagePackage(temp);
								}
								catch(Exception e)
								{
									sendSocketMessage("Socket_Failed", "",null);
								}

							}
							else if(GlobalSetting.isAutoSync)
							{
								Log.d(DEV,"Login by isAutoSync");
								String option = "<?xml version=\"1.0\" encoding=\"utf-8\"?><UserInfo><Account>" + GlobalSetting.Account + "</Account>";
								if (Config.platForm == PlatForm.Phone)
									option += "<Device>AndroidPhone</Device></UserInfo>";
								else
									option += "<Device>AndroidPad</Device></UserInfo>";

								MessagePackage temp = new MessagePackage();

								if(Config.screenSyncVersion >= 1.6){
									temp.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageUpdateInfo, option);
								}
								else{
									temp.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageUpdateInfo,option);
								}
								sendMessagePackage(temp);


								option = GlobalSetting.meetingRoomID;
								temp = new MessagePackage();

								if(Config.screenSyncVersion >= 1.6){
									temp.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestEnterRoom, option);
								}
								else{
									temp.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestEnterRoom, option);
								}
								sendMessagePackage(temp);

								temp = new MessagePackage();

								if(Config.screenSyncVersion >= 1.6){
									temp.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageGetRoomInfoWithAccount, GlobalSetting.Account);
								}
								else{
									temp.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageGetRoomInfoWithAccount, GlobalSetting.Account);
								}
								sendMessagePackage(temp);

								MessagePackage messagePackage = new MessagePackage();
								messagePackage.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestBookName, "");
								sendMessagePackage(messagePackage);

								MessagePackage messagePackage1 = new MessagePackage();
								messagePackage1.addMessageDataTypeBrowserSyncMessage(ScreenSyncMessage.browserSyncMessageRequestURL, "");
								sendMessagePackage(messagePackage1);

								MessagePackage messagePackage2 = new MessagePackage();
								messagePackage2.addMessageDataTypeBrowserSyncMessage(ScreenSyncMessage.browserSyncMessageRequestBrowserScroll, "");
								sendMessagePackage(messagePackage2);


								MessagePackage messagePackage3 = new MessagePackage();
								messagePackage3.addMessageDataTypeMediaStreamMessage(ScreenSyncMessage.streamSyncMessageRequestDestopCapture, null);
								sendMessagePackage(messagePackage3);
								GlobalSetting.isAutoSync = false;
							}
							else if(GlobalSetting.initialMeetingRoomID != null && !GlobalSetting.initialMeetingRoomID.equals(""))
							{
								// Joining a preset room sends the user name with the login and
								// enters that room; the room ID is not cleared here, so later
								// connections without a UID use this path again.
								Log.d(DEV,"Login by initialMeetingRoomID " + GlobalSetting.initialMeetingRoomID);
								String option = "<?xml version=\"1.0\" encoding=\"utf-8\"?><UserInfo><Account>" + GlobalSetting.Account + "</Account><UserName>" + GlobalSetting.AccountName + "</UserName>";
								if (Config.platForm == PlatForm.Phone)
									option += "<Device>AndroidPhone</Device></UserInfo>";
								else
									option += "<Device>AndroidPad</Device></UserInfo>";

								Log.d(DEV,"-----------option = " + option);

								MessagePackage temp = new MessagePackage();
								if(Config.screenSyncVersion >= 1.6){
									temp.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageUpdateInfo, option);
								}
								else{
									temp.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageUpdateInfo, option);
								}
								sendMessagePackage(temp);


								option = GlobalSetting.initialMeetingRoomID;
								temp = new MessagePackage();
								if(Config.screenSyncVersion >= 1.6){
									temp.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestEnterRoom, option);
								}
								else{
									temp.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestEnterRoom, option);
								}
								sendMessagePackage(temp);
								GlobalSetting.isAutoSync = false;

							}
							else
							{
								// Plain login, followed by either the room-list request or
								// entering the current room when one is set.
								Log.d(DEV,"Login by normal");
								String option = "<?xml version=\"1.0\" encoding=\"utf-8\"?><UserInfo><Account>" + GlobalSetting.Account + "</Account>";
								if (Config.platForm == PlatForm.Phone)
									option += "<Device>AndroidPhone</Device></UserInfo>";
								else
									option += "<Device>AndroidPad</Device></UserInfo>";

								MessagePackage messagePackage = new MessagePackage();
								if(Config.screenSyncVersion >= 1.6){
									messagePackage.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageUpdateInfo, option);
								}
								else{
									messagePackage.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageUpdateInfo, option);
								}
								sendMessagePackage(messagePackage);

								if(isGetRoomListFromSyncServerEnabled)
								{
									option = GlobalSetting.Account;
									MessagePackage temp = new MessagePackage();
									if(Config.screenSyncVersion >= 1.6){
										temp.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageGetRoomInfoWithAccount, option);
									}
									else{
										temp.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageGetRoomInfoWithAccount, option);
									}
									sendMessagePackage(temp);
								}
								else if(GlobalSetting.meetingRoomID != null)
								{
									MessagePackage temp = new MessagePackage();
									if(Config.screenSyncVersion >= 1.6){
										temp.addMessageDataTypeConnectionMessage(ScreenSyncMessage.connectionMessageRequestEnterRoom, GlobalSetting.meetingRoomID);
									}
									else{
										temp.addMessageDataTypeScreenSyncMessage(ScreenSyncMessage.screenSyncMessageRequestEnterRoom, GlobalSetting.meetingRoomID);
									}
									sendMessagePackage(temp);
								}

							}
						}

						// By this point the login messages are only queued, so isConnected turns
						// true before they are written.
						GlobalSetting.reconnectTimes = 0;
						isConnected = true;
						Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "",true);


						hideReconnectWaitingDialog();

						// Clearing the flag ends the wait loop started by syncRoomListHandler.
						GlobalSetting.isInWaitFlag = false;

						FileLog.appendLog("socket start receive Package");
						// ReceiveMsg3 only ever ends by throwing, so this loop is left through one
						// of the catch blocks below.
						while (socket != null && socket.isClosed() == false){
							ReceiveMsg3();
						}
						FileLog.appendLog("socket receive Package end because socket is null or Closed");
					}
					else{
						FileLog.appendLog("socket connect failed because socket is null");
						Log.d(DEV,"socket is null");
						sendSocketMessage("SocketTimeoutException", "",null);
						Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "",true);

						isConnected = false;
						GlobalSetting.isInWaitFlag = false;
					}
				}catch(UnknownHostException e)
				{
					FileLog.appendLog("socket connect failed because UnknownHostException " + e.toString());
					isConnected = false;
					GlobalSetting.isInWaitFlag = false;
					Log.e(DEV, "UnknownHostException " + e.toString());
					sendSocketMessage("SocketTimeoutException", "",null);
					Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "",true);
				}catch(SocketException e)
				{
					// A lost connection. If a restart path caused it, failure is reported at once.
					// Otherwise the UI is told sync has stopped, and unless teardown is under way
					// one automatic reconnect is posted when no earlier reconnect has happened and
					// a UID exists; in every other case the failure is reported with the retry
					// dialog.
					isConnected = false;

					FileLog.appendLog("SocketException " + e.toString());
					Log.e(DEV, "SocketException " + e.toString());
					if (disconnectByConnection)
					{
						disconnectByConnection = false;
						sendSocketMessage("Socket_Failed", "",null);
						GlobalSetting.reconnectTimes++;

						showRetryDialog(Utility.getString("networkError", "載具無連網路:請檢查當前是否已連上網路") + "\n" + e.getMessage() );
						GlobalSetting.isInWaitFlag = false;
					}
					else
					{
						Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
						Bundle bundle = new Bundle();

						if(Config.screenSyncVersion >= 1.6)
							bundle.putString("Message", GlobalSetting.ScreenSyncMessage.fromMessage(GlobalSetting.ScreenSyncMessage.connectionMessageSetSyncState));
						else
							bundle.putString("Message", GlobalSetting.ScreenSyncMessage.fromMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageSetSyncState));

						// The sync state sent to the UI is the int 0 as 4 bytes.
						bundle.putByteArray("ByteArray", IntToByte(0));
						intent.putExtras(bundle);
						sendBroadcast(intent);
						Log.d(DEV,"onDestroyTAG=" + onDestroyTAG);

						if (onDestroyTAG)
						{
							onDestroyTAG = false;
							preConnectionTime = 0;
							sendSocketMessage("Socket_Failed", "",null);
							GlobalSetting.isInWaitFlag = false;
						}
						else
						{
							try
							{
								Thread.sleep(500);
								// reConnect is set before reconnectHandler runs, so the new thread
								// asks the server to restore the session.
								reConnect 			= true;
							}
							catch (Exception eeeeeee) {
								Log.e(DEV,"net disconnect, and retry socket connect again " + eeeeeee.toString());
							}
							GlobalSetting.reconnectTimes++;
							DebugMessage.informationLog("ServiceManager", "initial", "SocketException，reconnectTimes = " + GlobalSetting.reconnectTimes);
							// The timer of the dead connection is stopped; a new one is created
							// when the next connection receives a timeout value.
							if(connectionCheckTimer != null){
								Log.d("connectionCheckTimer","onDestroy connectionCheckTimer cancel");
								connectionCheckTimer.cancel();
								connectionCheckTimer = null;
							}

							if(!isReconnect && GlobalSetting.UID != null && !GlobalSetting.UID.equals("")){
								GlobalSetting.isInWaitFlag = true;
								reconnectHandler.sendEmptyMessage(0);
							}
							else{
								sendSocketMessage("Socket_Failed", "",null);
								showRetryDialog(Utility.getString("networkError", "載具無連網路:請檢查當前是否已連上網路") + "\n" + e.getMessage() );
								GlobalSetting.isInWaitFlag = false;
							}
						}

					}
				}catch (SocketTimeoutException e){
					//socket time out
					isConnected = false;
					Log.e(DEV, "zzz SocketTimeoutException " + e.toString());
					FileLog.appendLog("SocketTimeoutException e=" + e.toString());

					if(connectionCheckTimer != null)
					{
						Log.d("connectionCheckTimer","onDestroy connectionCheckTimer cancel");
						connectionCheckTimer.cancel();
						connectionCheckTimer = null;
						FileLog.appendLog("stop ServiceManager.connectionCheckTimer");
					}
					GlobalSetting.reconnectTimes++;
					DebugMessage.informationLog("ServiceManager", "initial", "SocketTimeoutException，reconnectTimes = " + GlobalSetting.reconnectTimes);
					if(isReconnect)
					{
						showRetryDialog(Utility.getString("connectTimeout", "連線逾時，請重新連線") + "\n" + e.getMessage() );
						sendSocketMessage("Socket_Failed","",null);
						GlobalSetting.isInWaitFlag = false;
					}
					else
					{
						GlobalSetting.isInWaitFlag = true;
						reconnectHandler.sendEmptyMessage(0);
					}

				}catch(IOException e)
				{
					FileLog.appendLog("Socket IOException e=" + e.toString());
					isConnected = false;
					GlobalSetting.isInWaitFlag = false;

					Log.e(DEV, "aaa IOException " + e.toString());

					Log.d(DEV,"onDestroyTAG=" + onDestroyTAG);
					onDestroyTAG		= false;
					preConnectionTime 	= 0;
					sendSocketMessage("SocketTimeoutException", "",null);
					Utility.showWaitingMessage(GlobalSetting.currentActivity, 0, "",true);
				}
			}
		};
	  }

	/**
	 * The current connection thread; each restart replaces it after an interrupt and never joins
	 * the old one.
	 */
	private Thread tcpSocketServiceThread;
	/**
	 * Runs on the main thread and dispatches on the "type" string set by sendSocketMessage or by
	 * executeMessageV2. The three failure types broadcast an error and run onDestroy, the lobby
	 * and console types only broadcast, the UDP types start or stop the UDP thread, and
	 * Operation_MessagePlusV2 turns a package's records into UI broadcasts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler socketHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.getData().getString("type").equals("SocketTimeoutException")) {
				Log.e(DEV,"handleMessage msg = SocketTimeoutException");
				Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("Message",GlobalSetting.ScreenSyncMessage.fromMessage(GlobalSetting.ScreenSyncMessage.socketTimeoutException));
				intent.putExtras(bundle);
				sendBroadcast(intent);
				onDestroy();
			}else if(msg.getData().getString("type").equals("Socket_Reconnection")) {
				Log.e(DEV,"handleMessage msg = Socket_Reconnection");

				Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("Message", GlobalSetting.ScreenSyncMessage.fromMessage(GlobalSetting.ScreenSyncMessage.screenSyncSocketFailed));
				intent.putExtras(bundle);
				sendBroadcast(intent);

				onDestroy();
			}else if(msg.getData().getString("type").equals("Socket_Failed")) {
				Log.e(DEV,"handleMessage msg = Socket_Failed");

				Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("Message", GlobalSetting.ScreenSyncMessage.fromMessage(GlobalSetting.ScreenSyncMessage.screenSyncSocketFailed));
				intent.putExtras(bundle);
				sendBroadcast(intent);

				onDestroy();
			}else if(msg.getData().getString("type").equals("StartLobby")) {
				Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("Message",GlobalSetting.serviceMessageLobbyStart);
				intent.putExtras(bundle);
				sendBroadcast(intent);
			}else if(msg.getData().getString("type").equals("StartConsole")) {
				Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("Message",GlobalSetting.serviceMessageLobbyStartConsoleView);
				intent.putExtras(bundle);
				sendBroadcast(intent);
			}else if(msg.getData().getString("type").equals("StartUDPThread")){
				// A second start while a UDP thread runs is only logged.
				if (udpThreadTag){
					Log.d(DEV, "UDP Thread already on");
				}else{
					udpThreadTag = true;
					UDPThread udpThread = new UDPThread();
					int tempPort = Config.screenSyncHostPort;
					udpThread.port = tempPort;
					udpThread.start();
					// The thread opens its DatagramSocket after it starts, so a send made right
					// away can find UDPSocket still null; the send methods log that and give up on
					// that message.
					UDPThreadPool.put(Config.screenSyncHostPort, udpThread);
				}
			}else if(msg.getData().getString("type").equals("StopUDPThread")){
				// Clearing the flag lets the next StartUDPThread create a new thread; couldUse
				// makes the loop stop after its current receive.
				udpThreadTag = false;
				for(int p : UDPThreadPool.keySet()) {
					UDPThread thread = UDPThreadPool.get(p);
					if(thread != null){
						thread.interrupt();
						thread.couldUse = false;
						// the thread waits in receive, which only closing its socket ends
						if (thread.UDPSocket != null)
							thread.UDPSocket.close();
					}
				}
				UDPThreadPool.clear();
			}else if(msg.getData().getString("type").equals("Operation_MessagePlusV2")){
				//#region

				MessagePackage messagePackage = (MessagePackage) msg.obj;

				// Package-wide values are read once and attached to every per-record broadcast
				// below, so each receiver sees the same page, book, browser and version context.
				String bookPageSyncMessage = messagePackage.getBookPageIndex();
				String pageAnimationsSyncMessage = messagePackage.getPlayedAnimations();
				String browserURLString = messagePackage.getBrowserURL();
				String browserScrollString = messagePackage.getBrowserScroll();
				String scalAndScrollMotherBoardString = messagePackage.getScalAndScrollMotherBoard();
				String bookVersion = messagePackage.getBookVersion();

				String UID = messagePackage.getUID();
				String bookName = messagePackage.getBookName();
				String freeSwitchAccountString = messagePackage.getFreeSwitchAccountString();
				byte[] screenshotImageByte = null;
				screenshotImageByte = messagePackage.getScreenshotImageByte();

				for (int i = 0; i < messagePackage.list.size();i++)
				{
					InnerMessagePackage m = messagePackage.list.get(i);
					// Only screen-sync, connection, media-stream and browser records are broadcast
					// one by one; drawing data gets its own draw broadcast, and all other record
					// types are skipped here.
					if(!((m.messageDataType == MessageDataType.messageDataTypeScreenSyncMessage) ||
							(m.messageDataType == MessageDataType.messageDataTypeConnectionMessage) ||
							(m.messageDataType == MessageDataType.messageDataTypeMediaStreamMessage) ||
							(m.messageDataType == MessageDataType.messageDataTypeBrowserSyncMessage)))
					{
						if(m.messageDataType == MessageDataType.messageDataTypeNoteSyncDrawingData){
							Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
							Bundle bundle = new Bundle();
							bundle.putString("Message", String.valueOf(ScreenSyncMessage.fromMessage(ScreenSyncMessage.noteSyncMessageDraw)));
							bundle.putString("optionMsg", m.NoteSyncDrawingData);
							intent.putExtras(bundle);
							sendBroadcast(intent);
						}
						continue;
					}

					String optionMsg;
					ScreenSyncMessage contentType;
					// Browser records keep their content in BrowserSyncMessage, all others in
					// syncMessagePackage.
					if(m.messageDataType == MessageDataType.messageDataTypeBrowserSyncMessage){
						optionMsg = m.BrowserSyncMessage.optionMsg;
						contentType = GlobalSetting.ScreenSyncMessage.fromInteger(m.BrowserSyncMessage.contentType);
					}else{
						optionMsg = m.syncMessagePackage.optionMsg;
						contentType = GlobalSetting.ScreenSyncMessage.fromInteger(m.syncMessagePackage.contentType);
					}

					//#region Connection
					if(contentType == GlobalSetting.ScreenSyncMessage.screenSyncMessageConnectionCheck ||
							contentType == GlobalSetting.ScreenSyncMessage.connectionMessageConnectionCheck){

						preConnectionTime = System.nanoTime();

						if(!Config.connectionCheckTimerV2)
							connctionCheckHandler.sendEmptyMessageDelayed(0, GlobalSetting.ConnectionCheckTimeOut * 1000);

						if(Config.detectingTouchTimeOut){
							GlobalSetting.meetingHubTouchTimeoutCountdown = 1800;
							Log.d(DEV, "ResetTouchTimeoutTimer");
						}

						sendMessagePackage(messagePackage);

						// While Main is sending or observable, each check also resends the page
						// note, until bookStateRepeatlyConfirmCount reaches 4.
						if(GlobalSetting.currentActivity instanceof Main &&
								(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender ||
								GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) &&
								GlobalSetting.bookStateRepeatlyConfirmCount < 4){
							int confirmCount = GlobalSetting.bookStateRepeatlyConfirmCount;
							Main.controller.imageSection.sendSinglePageNote();
							GlobalSetting.bookStateRepeatlyConfirmCount = confirmCount + 1;
						}
					}else if((contentType == GlobalSetting.ScreenSyncMessage.screenSyncMessageConnectionCheckTimeOut) ||
							contentType == GlobalSetting.ScreenSyncMessage.connectionMessageConnectionCheckTimeOut){
						// The server's timeout is the first 4 bytes of the record read as a
						// big-endian int and used in seconds; 30 means checks are expected every
						// 30000 ms.
						int timeout = DataTypeOperation.byteArrayToInt(m.syncMessagePackage.byteMsg,0);
						Log.i(DEV ,"screenSyncMessageConnectionCheckTimeOut Str Value=" + timeout);
						GlobalSetting.ConnectionCheckTimeOut = timeout;
						Log.i(DEV ,"screenSyncMessageConnectionCheckTimeOut Value=" + GlobalSetting.ConnectionCheckTimeOut);
						if(Config.connectionCheckTimerV2)
						{
							Log.d("connectionCheckTimer","period=" + GlobalSetting.ConnectionCheckTimeOut);
							connectionCheckCount = 0;
							Log.d("connectionCheckTimer","start connectionCheckTimer");
							if(connectionCheckTimer != null){
								connectionCheckTimer.cancel();
								connectionCheckTimer.purge();
								connectionCheckTimer = null;
							}

							// A daemon Timer does not keep the process alive; with a timeout of 0
							// the timer is created but nothing is scheduled, so no watchdog runs.
							connectionCheckTimer = new Timer(true);
							if(GlobalSetting.ConnectionCheckTimeOut !=0){
								connectionCheckTimer.schedule(new connectionCheckTimerTask(), GlobalSetting.ConnectionCheckTimeOut * 1000, GlobalSetting.ConnectionCheckTimeOut * 1000);
							}
						}
					}
					else if( (contentType == GlobalSetting.ScreenSyncMessage.screenSyncMessageInfoLost) ||
							(contentType == GlobalSetting.ScreenSyncMessage.connectionMessageInfoLost)){

						// The server reports lost session info, so the client logs in again and
						// rejoins its room.
						serverLostUIDandReUpdate();

					}
					//#endregion
					else
					{
						if(m.messageDataType == MessageDataType.messageDataTypeBrowserSyncMessage) {
							String browserMsg = m.BrowserSyncMessage.optionMsg;
							// Browser messages that start with pdf: go straight to PDFSyncHandler
							// and are not broadcast.
							if(browserMsg.startsWith("pdf:")) {
								PDFSyncHandler.receiveMessage(browserMsg);
							}else{
								Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
								Bundle bundle = new Bundle();
								bundle.putString("Message", String.valueOf(m.BrowserSyncMessage.contentType));
								bundle.putString("optionMsg", m.BrowserSyncMessage.optionMsg);
								bundle.putString("UID", UID);
								if (bookPageSyncMessage != null)
									bundle.putString("BookPageIndex", bookPageSyncMessage);

								if(bookName != null){
									bundle.putString("BookName", bookName);
								}

								if(browserURLString != null){
									bundle.putString("BrowserURLString", browserURLString);
								}

								if(browserScrollString != null){
									bundle.putString("BrowserScrollString", browserScrollString);
								}

								if(bookVersion != null){
									bundle.putString("BookVersion", bookVersion);
								}

								if(m.BrowserSyncMessage.byteMsg != null){
									bundle.putByteArray("ByteArray", m.BrowserSyncMessage.byteMsg);
									// IntData is the first 4 bytes read as a big-endian int, for
									// receivers that expect a single number.
									int ret = DataTypeOperation.byteArrayToInt(m.BrowserSyncMessage.byteMsg, 0);
									bundle.putInt("IntData", ret);
								}

								intent.putExtras(bundle);
								sendBroadcast(intent);
							}
						}else{
							Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
							Bundle bundle = new Bundle();
							bundle.putString("Message", String.valueOf(m.syncMessagePackage.contentType));
							bundle.putString("optionMsg", m.syncMessagePackage.optionMsg);
							bundle.putString("UID", UID);

							if(bookName != null){
								bundle.putString("BookName", bookName);
							}

							if (bookPageSyncMessage != null)
								bundle.putString("BookPageIndex", bookPageSyncMessage);

							if (pageAnimationsSyncMessage != null)
								bundle.putString("AnimationsString", pageAnimationsSyncMessage);

							if(browserURLString != null){
								bundle.putString("BrowserURLString", browserURLString);
							}

							if(browserScrollString != null){
								bundle.putString("BrowserScrollString", browserScrollString);
							}

							if(scalAndScrollMotherBoardString != null){
								bundle.putString("ScalAndScrollMotherBoardString", scalAndScrollMotherBoardString);
							}

							if(bookVersion != null){
								bundle.putString("BookVersion", bookVersion);
							}

							if (freeSwitchAccountString != null){
								bundle.putString("freeSwitchAccountString", freeSwitchAccountString);
							}

							// The screenshot stays in GlobalSetting and only a flag goes into the
							// bundle; the ExtraType form in serviceReceiver reads the same field
							// when HasExtraString is true.
							if (screenshotImageByte != null){
								bundle.putBoolean("ContainScreenshotImageString", true);
								GlobalSetting.ScreenshotImageByte = screenshotImageByte;
							}

							if(m.syncMessagePackage.byteMsg != null){
								bundle.putByteArray("ByteArray", m.syncMessagePackage.byteMsg);
								int ret = DataTypeOperation.byteArrayToInt(m.syncMessagePackage.byteMsg, 0);
								bundle.putInt("IntData", ret);
							}
							intent.putExtras(bundle);
							sendBroadcast(intent);
						}
					}
				}
				//#endregion send message Handler
			}else if(msg.getData().getString("type").equals("Error_Message")){
				//#region
				String myMsg = msg.getData().getString("msg");
				Log.d(DEV, "Error_Message myMsg=" + myMsg);
				Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("ErrorMessage", myMsg);
				intent.putExtras(bundle);
				sendBroadcast(intent);

		        GlobalSetting.isInWaitFlag = false;
				//#endregion
			}
		}
	};

	/**
	 * Concatenates two arrays into a new one, so [1, 2] and [3] give [1, 2, 3]; a null first array
	 * returns the second array itself, which lets callers start their accumulators from null.
	 */
	public byte[] combineTwoByte(byte[] firstArray, byte[] secondArray) {
	    final byte[] mixedArray;
	    if (firstArray == null){
	    	return secondArray;
	    }
	    else
	    	mixedArray = new byte[firstArray.length + secondArray.length];

	    for (int i = 0; i < mixedArray.length; i++){
	    	if (i < firstArray.length)
	    			mixedArray[i] = firstArray[i];
	    	else
	    		mixedArray[i] = secondArray[i - firstArray.length];
	    }

	    return mixedArray;
	}

	/**
	 * Returns a copy of up to length bytes starting at start, or null when length is not positive
	 * or start is at or past the end; the length is cut to what remains, so 10 bytes with start 8
	 * and length 5 give 2 bytes.
	 */
	private byte[] subByte(byte[] allByte,int start,int length)
	{
		byte[] temp = null;

		if((length <= 0) || (allByte.length <= start))
			return temp;

		if(start + length >= allByte.length)
			length = allByte.length - start;

		try
		{
			temp = new byte[length];
			for(int i = start;i < start + length;i++)
				temp[i - start] = allByte[i];
		} catch(Exception e) {}

		return temp;
	}

	/**
	 * Writes the int in big-endian order; 300 becomes 00 00 01 2C, and this is the length format
	 * the receive paths read back.
	 */
	public byte[] IntToByte(int value)
	{
	    byte[] b = new byte[4];
	    for (int i = 0; i < 4; i++)
	    {
	        int offset = (b.length - 1 - i) * 8;
	        b[i] = (byte) ((value >>> offset) & 0xFF);
	    }
	    return b;
	}

	/**
	 * Writes the IEEE 754 bits of the double in big-endian order; 1.0 gives 3F F0 followed by six
	 * zero bytes.
	 */
	public byte[] DoubleToArray(double input)
	{
	    long value     = Double.doubleToLongBits(input);
	    byte[] byteArray   = new byte[8];
	    byteArray[7] = (byte) (value & 0xff);
	    byteArray[6] = (byte) (value >> 8 & 0xff);
	    byteArray[5] = (byte) (value >> 16 & 0xff);
	    byteArray[4] = (byte) (value >> 24 & 0xff);
	    byteArray[3] = (byte) (value >> 32 & 0xff);
	    byteArray[2] = (byte) (value >> 40 & 0xff);
	    byteArray[1] = (byte) (value >> 48 & 0xff);
	    byteArray[0] = (byte) (value >> 56 & 0xff);
	    return byteArray;
	}

	// 轉換函式
    public static int byteArrayToInt(byte[] arr, int index) {
    	//值
    	int vaule=0;
    	//byte 数组 移位 组合一个32位的int数值
    	for (int i = 0; i < 4; i++) {
    		// Reads 4 bytes at index as a big-endian int, the reverse of IntToByte; masking treats
    		// each byte as unsigned, so 00 00 01 2C gives 300 and FF FF FF FF wraps to -1. index +
    		// 4 must not pass the end of the array.
    		int shift= (4 - 1 - i) * 8;
    		vaule +=(arr[i+index] & 0x000000FF) << shift;
    	}
    	//返回
    	return vaule;
    }

    /**
     * Set by the restart paths just before the old connection breaks; the SocketException handler
     * clears it and reports failure instead of scheduling another reconnect.
     */
    boolean disconnectByConnection = false;
    /**
     * Hands a request to socketHandler from any thread; the type picks the branch and msg carries
     * text such as an error code.
     */
    private void sendSocketMessage(String caseMsg, String msg,byte[] byteArray){
	  	Message message0 = new Message();
        Bundle bu0 =  new Bundle();
        bu0.putString("type", caseMsg);
        bu0.putString("msg", msg);
        if(byteArray != null)
        	bu0.putByteArray("ByteArray", byteArray);
        message0.setData(bu0);
        socketHandler.sendMessage(message0);
    }

	/**
	 * Rebuilds desktop-capture images that arrive split across UDP packages, using each package's
	 * message serial number, fragment count and fragment index. A higher serial number marks the
	 * previous image as done: its stored fragments are joined in index order, published in
	 * GlobalSetting and announced to the UI, and a fresh fragment array is started. Each image is
	 * therefore shown when the first fragment of the next one arrives.
	 */
	private void destopCaptureCombineControl(MessagePackage messagePackage){
		int messageSerialNum = -1;
		int totalSplitNum    = -1;
		int splitSerialNum   = -1;
		byte[] desktopImageByte = null;

		for (int i = 0; i < messagePackage.list.size(); i++){
			InnerMessagePackage m = messagePackage.list.get(i);
			if(m.messageDataType == MessageDataType.messageDataTypeUdpSplitInfo){
				messageSerialNum = m.splitInfo.serialNum;
				totalSplitNum = m.splitInfo.totalSplitNum;
				splitSerialNum = m.splitInfo.splitNum;
			}

			if(m.messageDataType == MessageDataType.messageDataTypeDestopCaptureImage){
				desktopImageByte = m.desktopImageByte;
			}
		}

		Log.d(DEV+"[UDP]", "destopCaptureCombineControl 接收到 messageSerialNum:"+messageSerialNum+" totalSplitNum:"+totalSplitNum+" splitSerialNum:"+splitSerialNum);

		// The first package seen sets the serial number and the fragment array size.
		if(preMessageSerialNum == -1){
			preMessageSerialNum = messageSerialNum;
			splitByteArray = new byte[totalSplitNum][];
		}

		if(messageSerialNum > preMessageSerialNum){
			preMessageSerialNum = messageSerialNum;

			if(splitByteArray != null){
				byte[] combine = new byte[0];
				for(int i = 0; i < splitByteArray.length ; i++){
					combine = combineTwoByte(combine, splitByteArray[i]);
				}


				GlobalSetting.desktopSyncImageByte = combine;

				Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
				Bundle bundle = new Bundle();
				bundle.putString("SetDesktopSync", "Show");
				intent.putExtras(bundle);
				sendBroadcast(intent);
			}

			splitByteArray = new byte[totalSplitNum][];
		}

		// Fragments with an index outside the current array are dropped; a repeated index
		// overwrites the earlier fragment.
		if(desktopImageByte != null && splitSerialNum != -1 && splitSerialNum < splitByteArray.length){
			splitByteArray[splitSerialNum] = desktopImageByte;
		}

	}

	/**
	 * Starts at most one thread that sends a hole-punching package with this device's UID over UDP
	 * every 10 s, to the sync server's host and port. Every exception, including an interrupt
	 * during the sleep, is swallowed, and the loop ends only when punchingThreadEnable is false.
	 */
	public	void	startPunchingThread(){
		if (this.punchingThread == null){
			this.punchingThreadEnable = true;
			this.punchingThread = new Thread(new Runnable() {

				public void run() {
					while(punchingThreadEnable){
						try {
							Log.d(DEV,"send HolePunching");
							MessagePackage messagePackage = new MessagePackage();
							messagePackage.addMessageDataTypeHolePunching();
							messagePackage.addMessageDataTypeUID(GlobalSetting.UID);

							sendUDPMessagePackage(messagePackage);
							Thread.sleep(10000);
						}
						catch (Exception e) {
						}
					}

					if (!punchingThreadEnable){
						Thread.interrupted();
					}
				}
			});
			this.punchingThread.start();
		}
	}

	/**
	 * Clearing the flag ends the loop, and the interrupt cuts short the 10 s sleep so the thread
	 * ends promptly; a later start creates a new thread.
	 */
	public void stopPunchingThread(){
		this.punchingThreadEnable = false;
		if (this.punchingThread != null){
			this.punchingThread.interrupt();
			this.punchingThread = null;
		}
	}

	/**
	 * Plays received audio in one of two modes. In multi-thread mode each sender has its own
	 * thread, receiver and chunk list, polled every 200 ms; otherwise a single thread feeds the
	 * shared audioReceiver from audioByteList, sleeping on the list until executeUDPMessage
	 * notifies it. Clearing couldUse and interrupting ends either loop, after which the receiver
	 * is stopped.
	 */
	class AudioReceiverThread extends Thread{

		public String UID;
		public int port			= Config.screenSyncHostPort;
		public	boolean	couldUse = true;
		AudioReceiver	receiver;
		/**
		 * Filled by executeUDPMessage, which can add the first chunk before the thread starts; add
		 * on a synchronized list locks the list itself, the same lock the drain loop holds.
		 */
		List<byte[]> audioBytelist = Collections.synchronizedList(new ArrayList<byte[]>());

		@Override
		public void run() {
			Log.d(DEV, "AudioReceiverThread start UID=" + this.UID);
			if (Config.multiThreadAudioStream){
				if (this.receiver == null)
					this.receiver = new AudioReceiver();

				if (!this.receiver.isReceiving){
					Log.d(DEV, "audioReceiver Start");
					this.receiver.startReceive();
				}
			}else{
				if (audioReceiver == null)
					audioReceiver = new AudioReceiver();

				if (!audioReceiver.isReceiving){
					Log.d(DEV, "audioReceiver Start");
					audioReceiver.startReceive();
				}
			}

			if (Config.multiThreadAudioStream){
				while(this.couldUse){
					synchronized (audioBytelist) {
						// All queued chunks are played before the lock is released, then the
						// thread sleeps 200 ms.
						while (!audioBytelist.isEmpty()){
							Log.d(DEV, "Thread consume Audio " + UID + " " + audioBytelist.get(0).length);
							this.receiver.getByteFromRemote(audioBytelist.get(0));
							audioBytelist.remove(0);
						}
					}

					try{
						Thread.sleep(200);
					} catch (Exception e){}
				}

				if (this.receiver != null){
					this.receiver.stopReceive();
					this.receiver = null;
				}

			}else{
				while(this.couldUse){

					synchronized (audioByteList) {
						// Waiting in a loop guards against wakeups with nothing queued; an
						// interrupt from the End request is caught, couldUse is then false and the
						// loop exits.
						while(audioByteList.isEmpty() && this.couldUse){
							try {
								audioByteList.wait();
							} catch (Exception e) {
								Log.e(DEV, e.toString());
							}
						}
						if (!this.couldUse)
							break;
						audioReceiver.getByteFromRemote(audioByteList.get(0));
						audioByteList.remove(0);
					}
				}

				if (audioReceiver != null){
					audioReceiver.stopReceive();
					audioReceiver = null;
				}
			}
			Log.d(DEV, "AudioReceiverThread Finish UID = " + this.UID);
		}
	}

	/**
	 * Receives UDP datagrams on its port and passes each complete frame to executeUDPMessage; its
	 * DatagramSocket is also the one the send methods use for that port. A datagram longer than
	 * the receive buffer is cut to the buffer size.
	 */
	class UDPThread extends Thread {
		public DatagramSocket UDPSocket;
		public int port = Config.screenSyncHostPort;
		public	boolean	couldUse = true;
		private int preMessageSerialNum = -1;
		byte[][] splitByteArray = null;


		public void run(){
			Log.i(DEV, "initial UDP Thread,  Each Package Size = " + UDPPacketSize);

			try {
				// If binding fails UDPSocket stays null, the receive loop never runs and the
				// thread ends.
				UDPSocket = new DatagramSocket(port);
			} catch (Exception e) {
				Log.e(DEV, e.toString());
			}

			byte[] receiveByte = new byte[33768];
			byte[] remainingByteArray = null;
			while (UDPSocket != null && !UDPSocket.isClosed()){

	            DatagramPacket UDPPacketReceive = new DatagramPacket(receiveByte,receiveByte.length);

	            // couldUse is checked before each blocking receive; closing the socket is what
	            // ends a receive already in progress.
	            if (!couldUse){
	            	break;
	            }
	            try {
	            	UDPSocket.receive(UDPPacketReceive);
				} catch (Exception e) {
					// A failed receive, including one on a closed socket, loops back, and the loop
					// condition then sees the closed socket and stops.
					continue;
				}

	            // Only the bytes actually received are kept, so stale bytes left in the buffer
	            // from a longer earlier datagram are not parsed.
	            remainingByteArray = combineTwoByte(remainingByteArray,Arrays.copyOf(UDPPacketReceive.getData(), UDPPacketReceive.getLength()));

				int offset = 0;

				// 每次只處理一個封包，長度不足時保留到下一次接收
				while (remainingByteArray != null && (remainingByteArray.length >= 4)){
					// A length of zero or less discards everything buffered. A frame longer than
					// the data waits for the next datagram, and when more than one frame is
					// present only the first is handled: 100 bytes buffered with length 60 handle
					// the first 60 bytes and drop the other 40.
					int resultLength = byteArrayToInt(remainingByteArray,offset + 0);

					if (resultLength <= 0){
						remainingByteArray = null;
						break;
					}
					else if (remainingByteArray.length < resultLength)
						break;

					if(remainingByteArray.length == resultLength){
						executeUDPMessage(remainingByteArray);
					}
					else{
						byte[] temp = subByte(remainingByteArray,offset, resultLength);
						executeUDPMessage(temp);
					}

					remainingByteArray = null;
				}
			}
		}

		public void executeSplitUDPMessage(byte[] data){
			if(data == null)
				return;
			MessagePackage messagePackage = new MessagePackage(data);

			int messageSerialNum = -1;
			int totalSplitNum    = -1;
			int splitSerialNum   = -1;

			for (int i = 0; i < messagePackage.list.size(); i++){
				InnerMessagePackage m = messagePackage.list.get(i);
				if(m.messageDataType == MessageDataType.messageDataTypeUdpSplitInfo){
					messageSerialNum = m.splitInfo.serialNum;
					totalSplitNum = m.splitInfo.totalSplitNum;
					splitSerialNum = m.splitInfo.splitNum;
				}
			}

			if(preMessageSerialNum == -1){
				preMessageSerialNum = messageSerialNum;
				splitByteArray = new byte[totalSplitNum][];
			}

			if(messageSerialNum > preMessageSerialNum){
				preMessageSerialNum = messageSerialNum;

				boolean isComplete = false;
				if(splitByteArray != null){
					isComplete = true;
					for (byte[] b : splitByteArray){
						if(b == null){
							isComplete = false;
							break;
						}
					}
				}

    			byte[] combine = new byte[0];
				if(isComplete){
					for(int i = 0; i < splitByteArray.length ; i++){
						combine = combineTwoByte(combine, splitByteArray[i]);
					}
				}

				splitByteArray = new byte[totalSplitNum][];
			}
		}

		/**
		 * Desktop-capture packages go to destopCaptureCombineControl; any other data is parsed as
		 * a UDPMessagePackage whose contain2 holds the sender UID. Video from the current stream's
		 * sender is broadcast to the UI, and audio is routed according to the configured audio
		 * mode.
		 */
		public void executeUDPMessage(byte[] data){

			if (data == null){
				return;
			}

			MessagePackage messagePackage = new MessagePackage(data);
			boolean isSplitUDPMessage = false;

			for (int i = 0; i < messagePackage.list.size(); i++){
				InnerMessagePackage m = messagePackage.list.get(i);
				if(m.messageDataType == MessageDataType.messageDataTypeDestopCaptureImage){
					isSplitUDPMessage = true;
					destopCaptureCombineControl(messagePackage);
					break;
				}
			}

			if (!isSplitUDPMessage){

				UDPMessagePackage temp = new UDPMessagePackage(data,true);
				if(temp.type == Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeVideo))){

					if (GlobalSetting.currentStreamUID != null && GlobalSetting.currentStreamUID.equals(new String (temp.contain2))){
						Log.d(DEV, "executeUDPMessage messageDataTypeVideo " + data.length);

						Intent intent = new Intent(Config.PackageName + "MAIN_RECEIVER");
						Bundle bundle = new Bundle();
						bundle.putString("VideoStream", String.valueOf(temp.type));
						bundle.putByteArray("ByteArray", temp.contain);
						intent.putExtras(bundle);
						sendBroadcast(intent);
					}
				}
				else if(temp.type == Integer.valueOf(MessageDataType.fromMessage(MessageDataType.messageDataTypeAudio))){

					// Multi-thread mode drops this device's own audio and gives each sender a
					// thread; a new sender's first chunk is queued before its thread starts, so it
					// is not lost.
					if (Config.multiThreadAudioStream){
						String senderUID = new String(temp.contain2);
						Log.d(DEV, "socket receive Audio from " + senderUID + " " + data.length);
						if (senderUID.equals(GlobalSetting.UID))
							return;

						if (!audioThreadDic.containsKey(senderUID)){
							AudioReceiverThread audioThread = new AudioReceiverThread();
							audioThread.UID = senderUID;
							audioThread.audioBytelist.add(temp.contain);
							audioThread.start();
							audioThreadDic.put(senderUID, audioThread);
							Log.d("0521", "=========== executeUDPMessage  audioThreadDic ===========");
							Iterator<String> it = audioThreadDic.keySet().iterator();
							int counter = 1;
							while(it.hasNext()){
								Log.d("0521", "audioThreadDic " + counter + " => " + it.next());
								counter++;
							}
							Log.d("0521", "=================================");
						}else{
							audioThreadDic.get(senderUID).audioBytelist.add(temp.contain);
						}
					}else{
						if (audioMethodV2){
							if (GlobalSetting.currentStreamUID != null && GlobalSetting.currentStreamUID.equals(new String (temp.contain2))){
								// notify needs the list's lock and wakes the single
								// AudioReceiverThread waiting on it; only audio from the current
								// stream's sender is queued.
								synchronized (audioByteList) {
									audioByteList.add(temp.contain);
									audioByteList.notify();
								}
							}
						}
						else{
							// The legacy single-audio mode feeds the shared receiver directly on
							// this UDP thread, and only when one exists.
							if(Config.singleAudio){
								if (GlobalSetting.currentStreamUID != null && GlobalSetting.currentStreamUID.equals(new String (temp.contain2))){
									Log.d(DEV, "executeUDPMessage messageDataTypeAudio " + data.length);
									if (audioReceiver != null)
										audioReceiver.getByteFromRemote(temp.contain);
								}
							}
							else{
								// The legacy multi-sender mode creates and starts one receiver per
								// sender on its first chunk; a null UID or a pool already dropped
								// by the End request throws and is only logged.
								try{
									String senderUID = new String(temp.contain2);
									if(!GlobalSetting.UID.equals(senderUID)){
										AudioReceiver audioReceiver = null;
										if (!audioReceiverPool.containsKey(senderUID)){
											audioReceiver = new AudioReceiver();
											audioReceiver.startReceive();
											audioReceiver.userID = senderUID;
											audioReceiverPool.put(senderUID, audioReceiver);
											audioReceiver.getByteFromRemote(temp.contain);
										}else{
											audioReceiver = audioReceiverPool.get(senderUID);
											audioReceiver.getByteFromRemote(temp.contain);
										}
									}
								}
								catch(Exception e){
									Log.e(DEV, e.toString());
								}
							}
						}
					}
				}

			}
		}

	}
}
