package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.DualSync.DualSyncController;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.EventFunction.ClickFunction;
import jalsanor.hamastars.ebook.EventFunction.MediaEventFunction;
import jalsanor.hamastars.ebook.GoEzB.Controller.GoEzBController;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.GifImageCache;
import jalsanor.hamastars.ebook.Loader.ImageCache;
import jalsanor.hamastars.ebook.Media.MicroPhoneController;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.MotherBoardContainer.PageCurlMotherBoardContainer;
import jalsanor.hamastars.ebook.MotherBoardContainer.PageFlipperMotherBoardContainer;
import jalsanor.hamastars.ebook.RandomQuestion.LocalRecordOperation;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.Thread.LoginThread;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.ToolBar.ToolBarButtonClickFunction;
import jalsanor.hamastars.ebook.ToolBar.ToolBarController;
import jalsanor.hamastars.ebook.ToolBar.ToolBarDisplayButton;
import jalsanor.hamastars.ebook.Web.UpLoader;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sensor.SensorObject;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.view.ScreenshotView;
import jalsanor.hamastars.ebook.view.SearchEngineView;
import jalsanor.hamastars.ebook.view.TimeoutDialogView;

public class Controller {
    public final int LOGIN_OK = 1;
	public final int LOGIN_CANCEL = 2;
	public final int PD_Hide = 3;
	public final int PD_Show = 4;
    public final int APA_Upload = 5;
    public final int publish_Success = 18;
    public final int PD_Progress = 7;
    public final int book_publish_change = 8;
    public final int ReStart = 32;
    public final int BookExist = 33;
    public final int BookNotExist = 34;

	public int CurrentSlice = 0;
	private final int flingTime = 450;
	private final int loadCurrentObjDelayTime=100;
    public RelativeLayout mainLayout;
    public RelativeLayout searchEngineContainer;
    public SearchEngineView searchEngine;
    public List<View> dialogView = null;
    public LocalRecordOperation localRecordOperation = null;
	public DualSyncController dualSyncController = null;
    public TeachingCloudController teachingCloudController = null;
    public GoEzBController goezbController = null;
    public ViewFlipper toolBarFlipper = null;
    public ToolBarDisplayButton toolBarDisplayButton = null;
    public ToolBarController toolBarController = null;
	public ToolBarButtonClickFunction toolBarButtonClickFunction = null;
    public ButtonController buttonController = null;
    private GlobalSetting.ScreenShotState screenShotState = GlobalSetting.ScreenShotState.Send;
    public GlobalSetting.DrawColor drawColor = GlobalSetting.DrawColor.red;
    public boolean textlocationAlreadyReadDown = false;
    public TimeoutDialogView timeoutDialogView;
    final int screenShotSynTimer = 3;
    private int windowWidth = 400;
    public boolean isNoteHidden = false;
    public ImageSection groupDiscussImageSection = null;
    private boolean isInGroupDiscussAnswer = false;
    Bitmap groupbackgroundImage;
    public TinCanUpLoader tinCanUpLoader = null;
    
    private float scaledRatio = (float) 1.0;
    private Handler delayHandler;
    
	public String WatermarkType="Default";
	public String WatermarkHorizontalAlignment="Right";
	public String WatermarkVerticalAlignment="Top";
	public String CenterWatermarkStr = "";
	
	public String langParam=Locale.getDefault().getCountry().equals("US") ? "&Lang=Eng" : "";
    

    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg){
    		if(msg.getData().getString("type").equals("loadTextLocationXML Success")) {
    			
    			progressDialog.dismiss();
    			TextLocationDownloadThread.interrupt();
    			textlocationAlreadyReadDown = true;
    			if (searchEngine.getParent() == null) {
    				searchEngineContainer.addView(searchEngine);
    				searchEngineContainer.bringToFront();
    			} else {
    				searchEngineContainer.removeView(searchEngine);
    			}
    		}
			else if(msg.getData().getString("type").equals("loadPageWBObj")){
				loadPageWBObj(CurrentSlice);
				onPageIndexChangeStart();
			}

    		super.handleMessage(msg);
    	}
    	
    };
    
    Animation.AnimationListener ViewFlipperListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if(Config.loadCurrentWhiteboardObjectEnable == true) {
	            Message msg = new Message();
	            Bundle mData = new Bundle();
	            mData.putString("type", "loadPageWBObj");
	            msg.setData(mData);
	            handler.sendMessageDelayed(msg,loadCurrentObjDelayTime); 
			}
		}
	};
	
										
    {
        delayHandler = new Handler() {
            public void handleMessage(Message msg) {
            	
        		Log.d("20140212","電子書發出browserSyncMessageRequestURL, browserSyncMessageRequestBrowserScroll");
            	
            	MessagePackage mp = new MessagePackage();
                mp.addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageRequestURL, "");
                MessagePackageController.sendMessageToServer(activity, mp);
                
                MessagePackage mp1 = new MessagePackage();
                mp1.addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageRequestBrowserScroll, "");
                MessagePackageController.sendMessageToServer(activity, mp1);
            }
        };

    }
	
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			Log.d(DEV, "inFromLeftAnimationListener Start");
			motherBoardContainer.animationStart();
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			Log.d(DEV, "inFromLeftAnimationListener End");
			motherBoardContainer.animationEnd();
		}
	};
	
	String apaZipFilePath = null;
	String ipaZipFilePath = null;
	String cate = "0";
	
	public List<File> unsavedExternalFileList; 
	public List<File> shouldBeDeletedExternalFileList; 
	public List<UserCreateObject> unsavedExternalUserCreateObjectList; 
	public List<UserCreateObject> shouldBeDeletedUserCreateObjectList;
	
	public ArrayList<String>interactiveTouchRectangleAlphaObjectList;
	private Context activity;
	public GlobalSetting.NoteSource noteSource;
	public GlobalSetting.CurrentTouchState currentTouchState;
	public GlobalSetting.PlayMode playMode;
	public HashMap<Integer,ImageSection> indexOfImageSection;
	public GlobalSetting.RecordState recordState;
	public GlobalSetting.RecordState recordStateLeft;
	public GlobalSetting.RecordState recordStateRight;
	public GlobalSetting.RecordStateAnswer recordStateAnswer;
	public GlobalSetting.MediaRecordState mediaRecordState;
	public GlobalSetting.LanguageState languageState;
	public MediaPlayController additionMusicController;
	public MediaPlayController backgroundMusicController ;
	public MediaPlayController mediaPlayController;
    public ClickFunction clickFunction;
    public MediaEventFunction mediaEventFunction;
    public ScreenshotView screenshotView;

    public MotherBoardContainer motherBoardContainer;
    public ImageCache imageCache;
	public GifImageCache gifImageCache;
    public SensorObject sensorObject;
    public MicroPhoneController audioObject;
    public TextView touchStateHint;
    public String currentNoteTitle;
    private GlobalSetting.ScreenButtonState screenButtonState;
    
    String DEV = "Controller";
    
    
    public Controller(Context activity,String returnUrl) {
    	this.activity = activity;
    	scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		playMode = Config.initialPlayMode;
    	indexOfImageSection = new HashMap<Integer,ImageSection>();
    	dialogView = new ArrayList<View>();
		interactiveTouchRectangleAlphaObjectList = new ArrayList<String>();
		currentTouchState = GlobalSetting.CurrentTouchState.none;
		drawColor = GlobalSetting.DrawColor.none;
		noteSource = GlobalSetting.NoteSource.local;
		recordState = GlobalSetting.RecordState.off;
		recordStateLeft = GlobalSetting.RecordState.off;
		recordStateRight = GlobalSetting.RecordState.off;
		recordStateAnswer = GlobalSetting.RecordStateAnswer.hide;
		mediaRecordState = GlobalSetting.MediaRecordState.off;
		if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.tw)
			languageState = GlobalSetting.LanguageState.tw;
		else
			languageState = GlobalSetting.LanguageState.foreign;
		additionMusicController = new MediaPlayController(this.activity);
		backgroundMusicController = new MediaPlayController(this.activity);
		mediaPlayController = new MediaPlayController(this.activity);
        clickFunction = new ClickFunction(this.activity, this);
        toolBarButtonClickFunction = new ToolBarButtonClickFunction(activity);
        toolBarController = new ToolBarController(activity);
        buttonController = new ButtonController(this.activity);
        buttonController.returnUrl=returnUrl;
        mediaEventFunction = new MediaEventFunction();
        screenshotView = new ScreenshotView(activity);

        if (Config.isTeachingCloud && !GlobalSetting.isEditBook)
            teachingCloudController = new TeachingCloudController(this.activity);
        goezbController = new GoEzBController(this.activity);
		dualSyncController = new DualSyncController(this.activity);

		if(Config.PageTurnEffectSmooth)
			motherBoardContainer = new PageFlipperMotherBoardContainer(this.activity);
		else
			motherBoardContainer = new PageCurlMotherBoardContainer(this.activity, screenshotView);
		imageCache = new ImageCache();
		gifImageCache = new GifImageCache(activity);
		localRecordOperation = new LocalRecordOperation(activity);
		toolBarFlipper = new ViewFlipper(activity);
		toolBarDisplayButton = new ToolBarDisplayButton(activity);

		if(Config.SenserEnable){
			sensorObject = new SensorObject(activity);
		}

		if(Config.useMicroPhone){
			audioObject = new MicroPhoneController();
		}

		unsavedExternalFileList = new ArrayList<File>(); 
		shouldBeDeletedExternalFileList = new ArrayList<File>(); 
		unsavedExternalUserCreateObjectList = new ArrayList<UserCreateObject>(); 
		shouldBeDeletedUserCreateObjectList = new ArrayList<UserCreateObject>(); 
		
		
		if(Config.touchHintEnable){
			
			RelativeLayout hintLayout = new RelativeLayout(activity);
			hintLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			Main.mainLayout.addView(hintLayout);
			touchStateHint = new TextView(activity);
			touchStateHint.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			touchStateHint.setLayoutParams(params);
			touchStateHint.setPadding(2, 2, 2, 2);
			touchStateHint.setTextColor(Color.BLUE);
			touchStateHint.setTextSize(25);
			touchStateHint.setBackgroundColor(Color.WHITE);
			touchStateHint.getBackground().setAlpha(200);
		}
		currentNoteTitle = "";
    	screenShotState = GlobalSetting.ScreenShotState.Close;
    	screenButtonState = GlobalSetting.ScreenButtonState.off;
		createUI();
    }
    
    
    Thread TextLocationDownloadThread;
    ProgressDialog progressDialog;
    

    private class GroupDiscussXmlParser extends DefaultHandler{

		private HashMap<String, String> groupDiscussData;
		
    	public GroupDiscussXmlParser(){
    		groupDiscussData = new HashMap<String, String>();
    	}
    	
    	public HashMap<String, String> getGroupDiscussData(){
    		return groupDiscussData;
    	}
    	
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (qName.equals("Group_DiscussData")) {
				groupDiscussData = attributeToHashMap(attributes);
			}
			
		}
		
		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
		
		private HashMap<String, String> attributeToHashMap(Attributes attributes) {
			HashMap<String, String> dataMap = new HashMap<String, String>();
			for (int i = 0; i < attributes.getLength(); i++) {
				dataMap.put(attributes.getQName(i), attributes.getValue(i));
			}
			return dataMap;
		}
    	
    }
	
	ProgressDialog pd;
	public String teacherID = "";
	// 0: download failed, 1: discussion XML received, 2: background bitmap loaded, 3: use default background
	Handler groupHandler = new Handler(){
		@Override
        public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("downloadFailed", "取得失敗"));
				break;
			case 1:
				
            	GroupDiscussXmlParser groupDiscussXmlParser =null;
            	try {
        			SAXParserFactory factory = SAXParserFactory.newInstance();
        			SAXParser parser = factory.newSAXParser();
        			InputStream input = new ByteArrayInputStream(msg.obj.toString().getBytes());
        			GroupDiscussXmlParser parsedHandler = new GroupDiscussXmlParser();
        			parser.parse(input, parsedHandler);
        			groupDiscussXmlParser = parsedHandler;
        
        		} catch (IOException e) {
        		} catch (SAXException e) {
        		} catch (ParserConfigurationException e) {
        		}
            	
            	if(groupDiscussXmlParser != null){
            		HashMap<String,String> parseResult = groupDiscussXmlParser.getGroupDiscussData();
            		final String url = parseResult.get("imgUrl");
            		teacherID = parseResult.get("Teacher_ID");
            		if(url != null && !url.equals("")){
            			new Thread(new Runnable() {
        					@Override
        					public void run() {
        						Message m = new Message();
        						Bitmap b = FileOperation.getUrlBitMap(url);
        						if(b == null)
        							m.what = 0;
        						else{
        							m.what = 2;
        							m.obj = b;
        						}
    							groupHandler.sendMessage(m);
        					}
        				}).start();
            		}else{
						Message m = new Message();
						m.what = 0;
						groupHandler.sendMessage(m);
            		}
            	}
				break;
			case 2:
				groupbackgroundImage =  (Bitmap) msg.obj;
				if(groupDiscussImageSection!=null){
					for(int i=0;i<groupDiscussImageSection.getChildCount();i++)
						groupDiscussImageSection.getChildAt(i).setVisibility(View.INVISIBLE);
				}
				
				buidGroupDiscuss();
				break;
			case 3:
				groupbackgroundImage = LoadAssetsImage.loadBitmap("groupDiscussBG.jpg", Bitmap.Config.RGB_565);
				buidGroupDiscuss();
				break;
			default:
				new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("downloadFailed", "取得失敗"));
				break;
			}
		}
    };
	
	Handler uploadGroupDiscussPicHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				new ToastMsg(activity, Config.StringsDic.get("uploadFailed"));
				break;
			case 1:
				
				if(GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Teacher){
					new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("topicDeliverSuccessfully", "討論題目送出成功!"));
				}else{
					new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("discussionDeliveredSuccessfully", "討論結果送出成功!"));
				}
				
				break;
			}
		}
	};
	
	Handler groupDiscussResultHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what==0)	{
				new ToastMsg(activity, Config.StringsDic.get("viewResultsFail"));
			}
				if(msg.what==1){
					String guid_Str=String.valueOf(msg.obj);
					String navigateURL=Config.HOST_URL+"LearningRecord/html/GroupDiscussion_Reply.aspx?DiscussID="+guid_Str+"&Teacher="+GlobalSetting.Account+"&v=m";
					if(GlobalSetting.isLogIn){
						String tourl=Config.HOST_URL+"LearningRecord/html/GroupDiscussion_Reply.aspx?DiscussID="+guid_Str+"%26Teacher="+GlobalSetting.Account+"%26v=m";
						navigateURL=Config.HOST_URL+ "singlesignon.aspx?UserID="+ GlobalSetting.Account + "&sPWD="+ CipherUtility.getEncodePassword(GlobalSetting.PassWord) + "&ToURL=" + tourl+langParam;
					}
					Intent intent = new Intent(); 
					intent.setClass(activity, SyncWebviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("syncEnable", false);						
					bundle.putString("NAVIGATETO", navigateURL);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
		return true;
		}
	});


    String newName = "";
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    new ToastMsg(activity, Config.StringsDic.get("loginerror"));
                    break;
                case LOGIN_OK:
                    new ToastMsg(activity, Config.StringsDic.get("loginsuccess"));
                    exportEBookDialog();
                    break;
                default:
                    break;
            }
        }
    };

    Handler finishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case publish_Success: {
                    ArrayList uploadFileList = (ArrayList) msg.obj;
                    if (uploadFileList != null) {
                        new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("releaseSuccessfully", "成功發佈"));
                        pd = new ProgressDialog(activity);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setMessage(jalsanor.hamastars.ebook.utility.Utility.getString("onProcessing", "處理中..."));
                        pd.setCancelable(false);
                        pd.show();
                        callTransWebservice(uploadFileList);
                        FliperBookCase.fliperBookCase.initialBook();
                    }

                    break;
                }
            }
        }

    };

	public Handler publishHandler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case LOGIN_OK:
					LoginThread lt = new LoginThread(activity);
					lt.outterhandler=loginHandler;
					lt.start();
					break;
				case ReStart: {
					if(pd != null)
						pd.dismiss();
					release();
					Config.setTargetDirectoryPath(Config.getTargetDirectoryPath());
					((Activity) activity).recreate();
					break;
				}
				case LOGIN_CANCEL:
					break;
				case PD_Progress:{
					String obj = msg.obj.toString();
					try {
						pd.setProgress(Integer.parseInt(obj));
					}catch (NumberFormatException e){

					}
					break;
				}
				case PD_Hide:
					pd.hide();
					break;
				case PD_Show:
					Log.d(DEV, "pd_show");
					pd.show(); 
					break;
				case APA_Upload: {
					UpLoader up2 = new UpLoader(activity);
					up2.finishHandler = finishHandler;
					if (apaZipFilePath != null) {
						up2.addUploadData(Config.HOST_URL + "upload/FileFunction/EditorUpload.ashx", apaZipFilePath, "Android電子書");
						apaZipFilePath = null;
					}
					up2.setNeedDeleteFile(false);
					up2.uploadFile();
					break;
				}
				case book_publish_change: {
					File isEitBook =new File(Config.getTargetDirectoryPath()+"/"+Config.isEditBook);
					if (isEitBook.exists())
						if (isEitBook.delete()){
							File doneEditbook= new File(Config.getTargetDirectoryPath()+"/"+Config.doneEditBook);
							try {
								doneEditbook.createNewFile();
							} catch (IOException e) {
								Log.e(DEV, "Save error in createNewFile doneEditBook, " + e.toString());
							}
						}

					updateBookMarkInBookCase();
					break;
				}
				case BookExist: {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("檔案已重覆");
					builder.setMessage("是否覆蓋");
					builder.setPositiveButton(jalsanor.hamastars.ebook.utility.Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startLogin();
						}
					});
					builder.setNegativeButton(jalsanor.hamastars.ebook.utility.Utility.getString( "cancelMsg", "取消"), null);
					builder.show();
					break;
				}
				case BookNotExist: {
					startLogin();
					break;
				}
			}
		}
	};

	private Handler timeoutHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					timeoutDialogView.setTimeCount(GlobalSetting.timerCount);
					timeoutDialogView.setVisibility(View.VISIBLE);
					break;					
				case 1:
					if(timeoutDialogView.getVisibility()!=View.VISIBLE)
						timeoutDialogView.setVisibility(View.VISIBLE);
					timeoutDialogView.setTimeCount(GlobalSetting.timerCount);
					break;				
				case 2:
					try
					{
						timeoutDialogView.setVisibility(View.GONE);
						((Activity) activity).setResult(1);
						((Activity) activity).finish();
					} 
					catch(Exception e){}
					
					break;
			}

		}
	};
	
	private Handler progressDialogHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
				case 0:
					progressDialog.hide();
					break;
				case 1:
					progressDialog.show();
					break;
				case 2:
					String path=msg.obj.toString();
					if(GlobalSetting.currentProcedureSlice!=null && GlobalSetting.currentProcedureSlice.motherboard!=null) {
						Log.d("aab", "GlobalSetting.currentProcedureSlice");
						GlobalSetting.currentProcedureSlice.addExternalVideo(path);
					}else {
						Log.d("aab", "currentProcedureSlice");
						currentProcedureSlice().addExternalVideo(path);
					}
					break;
					
			}
			super.handleMessage(msg);

		}
	};
}
