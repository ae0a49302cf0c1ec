/*
 * Gives the teacher a row of four buttons to run a synchronized classroom exam and look at its
 * results. The start button toggles an exam: switching it on makes a new exam ID from
 * System.nanoTime, stores it in Main.controller.examUID and, if screen sync allows, broadcasts it
 * with the current slice; switching it off broadcasts an end. The view and share buttons both open
 * SyncWebviewActivity at a results URL built from the book folder name, the current slice and that
 * exam ID. Share also turns on sync for the page and signals other devices to open a browser. The
 * close button and reset() clear the toggle and set the controller's exam-button state off.
 */
package jalsanor.hamastars.ebook.view.classroom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import jalsanor.hamastars.R;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class TeacherButtonBoard extends RelativeLayout {
	
	final String DEV="TeacherButtonBoard";
	
	Button studentStartExamBtn;
	Button showResultBtn;
	Button shareResultBtn;
	
	Button closeBtn;
	
	/**
	 * True after a start press; cleared by a second press, by the close button or by reset().
	 */
	boolean isStudentStartExam = false;
	
	int btnWidth;
	/**
	 * Narrower width, used only by the close button.
	 */
	int btnWidth2;
	/**
	 * Left offsets for the second to fourth buttons; each step is the button width plus a tenth of
	 * it, e.g. 100+10=110, then 220 and 330 at the smallest size, or 165, 330 and 495 at HIGH
	 * density.
	 */
	int x1;
	int x2;
	int x3;
	int btnHeight;
	
	Context context;

	public TeacherButtonBoard(Context context) {
		super(context);

		this.context=context;
		setBackgroundResource(R.drawable.syncbg);
		
		//set button's size depend on platform and screen's dpi ;
		if (Config.platForm == GlobalSetting.PlatForm.Tablet)
		{
			//Tablet
			btnWidth = 100;
			btnHeight = 45;
			btnWidth2 = 60;
			x1 = 110;
			x2 = 220;
			x3 = 330;
			
			if (Config.device_screenLayoutDpi >= DisplayMetrics.DENSITY_XHIGH)
			{
				btnWidth = 200;
				btnHeight = 90;
				btnWidth2 = 120;
				x1 = 220;
				x2 = 440;
				x3 = 660;
			}
			else if (Config.device_screenLayoutDpi >= DisplayMetrics.DENSITY_HIGH)
			{
				btnWidth = 150;
				btnHeight = 67;
				btnWidth2 = 90;
				x1 = 165;
				x2 = 330;
				x3 = 495;
			}
		}
		else
		{
			//phone
			btnWidth = 100;
			btnHeight = 45;
			btnWidth2 = 60;
			x1 = 110;
			x2 = 220;
			x3 = 330;
		}
		
		initial();
	}
	/**
	 * Unlike the close button, reset also broadcasts an exam end to synced devices and refreshes
	 * the synButton image through the button controller when that exists.
	 */
	public void reset()
	{	//close sync
		 // The same guard wraps every sendBroadcast call in this class: sync must be enabled and
		 // this device must be the sync sender or observable.
		 if(Config.screenSynchronousEnable && (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)  )
         	Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageEndExam, "");
		 
		 //close button
		studentStartExamBtn.setBackgroundResource(R.drawable.syncbtn_unselected);
		isStudentStartExam = false; 
		Main.controller.syncExamButtonState = GlobalSetting.SyncExamButtonState.off;
		 if(Main.controller != null && Main.controller.buttonController != null &&  Main.controller.buttonController.synButton != null )
		 Main.controller.buttonController.buttonImageControl(Main.controller.buttonController.synButton);     
		
	}
	private void initial(){
		
		// Labels are looked up in Config.StringsDic by key; the positions use the offsets set in
		// the constructor, so initial() has to run after them.
		studentStartExamBtn = getButton(Config.StringsDic.get("studentAnswer"),0,0,btnWidth,btnHeight);
		showResultBtn = getButton(Config.StringsDic.get("viewResults"),x1,0,btnWidth,btnHeight);
		shareResultBtn = getButton(Config.StringsDic.get("shareScreen"),x2,0,btnWidth,btnHeight);		
		closeBtn = getButton(Config.StringsDic.get("closeMsg"),x3,0,btnWidth2,btnHeight);
	
		addView(studentStartExamBtn);
		addView(showResultBtn);
		addView(shareResultBtn);
		addView(closeBtn);
		
		studentStartExamBtn.setOnClickListener(studentStartExamBtnListener);
		showResultBtn.setOnClickListener(showResultBtnListener);
		shareResultBtn.setOnClickListener(shareResultBtnListener);
		closeBtn.setOnClickListener(closeBtnListener);
		
	}
	
	/**
	 * Creates an unattached button of width by height at the given margins; the caller adds it to
	 * the layout.
	 */
	private Button getButton(String title,int leftMargin, int topMargin, int width, int height) {
    	
    	Button button = new Button(context);
    	button.setText(title);
    	button.setTextColor(Color.WHITE);
    	button.setPadding(1, 1, 1, 1);
    	button.setBackgroundResource(R.drawable.syncbtn_unselected);
    	
    	RelativeLayout.LayoutParams LayoutParams1 = new RelativeLayout.LayoutParams(width,height);
    	LayoutParams1.leftMargin = leftMargin;	
    	LayoutParams1.topMargin = topMargin;	
    	button.setLayoutParams(LayoutParams1);
        
    	return button;
    } 

	OnClickListener studentStartExamBtnListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
				// A second press ends the exam: it broadcasts the end when the sync guard allows
				// and puts back the unselected background.
				if(isStudentStartExam)//close
				{
					if(Config.screenSynchronousEnable && (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)  )
		            	Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageEndExam, "");
					
					studentStartExamBtn.setBackgroundResource(R.drawable.syncbtn_unselected);
					isStudentStartExam = false;
				}
				else
				{
					isStudentStartExam = true;
					
					// nanoTime serves as the exam ID; it is stored in examUID so that the result
					// buttons later query this exam.
					long eid = System.nanoTime();
						
					String targetPath = Config.getTargetDirectoryPath();
					// Trailing slashes are stripped first so lastIndexOf finds the separator
					// before the folder name, e.g. a/b/book/ becomes a/b/book and then book; with
					// no slash lastIndexOf returns -1 and the whole path is kept.
					while(targetPath.endsWith("/"))
						targetPath = targetPath.substring(0, targetPath.length()-1);
					//MID is targetPath(book) name
					int startPoint = targetPath.lastIndexOf("/");
					String MID = targetPath.substring(startPoint+1, targetPath.length());
					
					final String SID =  String.valueOf(Main.controller.CurrentSlice);
					
					Main.controller.examUID = String.valueOf(eid);
					
					// The broadcast payload is the exam ID and the current slice joined by a
					// semicolon, e.g. 123;4.
					String desc = String.valueOf(eid) +";"+SID ;
					DebugMessage.informationLog(DEV,"studentStartExamBtnListener","sendBroadcast "+desc);
					
					if(Config.screenSynchronousEnable && (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)  )
		            	Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageStartExam, desc);
					studentStartExamBtn.setBackgroundResource(R.drawable.syncbtn_selected);
					
					
				}
		}
		
		
		
	};
	/**
	 * Opens the results page on this device only, with syncEnable false and no message sent to
	 * other devices.
	 */
	OnClickListener showResultBtnListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
					String targetPath = Config.getTargetDirectoryPath();
					while(targetPath.endsWith("/"))
						targetPath = targetPath.substring(0, targetPath.length()-1);
					//MID is targetPath(book) name
					int startPoint = targetPath.lastIndexOf("/");
					String MID = targetPath.substring(startPoint+1, targetPath.length());
					
					Intent intent= new Intent();        
				    intent.setClass(context, SyncWebviewActivity.class); 
				    Bundle bundle = new Bundle();
				    bundle.putBoolean("syncEnable", false);
				    
					// In the query, MID is the book folder name, SID the current slice and EID
					// whatever exam ID examUID holds at the time.
					bundle.putString("NAVIGATETO", Config.SyncExamURL+"?MID="+MID+"&SID="+Main.controller.CurrentSlice+"&EID="+Main.controller.examUID);
					intent.putExtras(bundle);
					
					context.startActivity(intent);
					
					
		}
		
	};
	/**
	 * Share signals other devices to open a browser, using a browser sync message when
	 * Config.browserSyncMessageEnable is set and an application message otherwise, both before and
	 * after starting the activity.
	 */
	OnClickListener shareResultBtnListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			//send webview open

			if(Config.browserSyncMessageEnable)
				Main.controller.sendBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageOpenBrowser, "");
			else
			Main.controller.sendApplicationSyncMessage("WEB_OPENBROWSER");
			
			String targetPath = Config.getTargetDirectoryPath();
			while(targetPath.endsWith("/"))
				targetPath = targetPath.substring(0, targetPath.length()-1);
			int startPoint = targetPath.lastIndexOf("/");
			String MID = targetPath.substring(startPoint+1, targetPath.length());
			
			Intent intent= new Intent();        
		    intent.setClass(context, SyncWebviewActivity.class); 
		    Bundle bundle = new Bundle();
		    // The URL matches the view button's, but the bundle carries syncEnable true.
		    bundle.putBoolean("syncEnable", true);
			bundle.putString("NAVIGATETO", Config.SyncExamURL+"?MID="+MID+"&SID="+Main.controller.CurrentSlice+"&EID="+Main.controller.examUID);
			intent.putExtras(bundle);
			
			context.startActivity(intent);
			
			if(Config.browserSyncMessageEnable)
			Main.controller.sendBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageOpenBrowser, "");
			else
				Main.controller.sendApplicationSyncMessage("WEB_OPENBROWSER");
		}
		
	};
/**
 * Resets the toggle locally, with no exam-end broadcast and no synButton image refresh, unlike
 * reset().
 */
OnClickListener closeBtnListener = new OnClickListener(){

	@Override
	public void onClick(View v) {
	studentStartExamBtn.setBackgroundResource(R.drawable.syncbtn_unselected);
	isStudentStartExam = false;
	
	Main.controller.syncExamButtonState = GlobalSetting.SyncExamButtonState.off;
	}
	
	
	
};
}
