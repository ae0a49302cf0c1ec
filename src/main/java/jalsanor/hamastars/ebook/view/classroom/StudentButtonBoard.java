/*
 * Shows a student's answering controls as one of two buttons stacked at the same spot, and swaps
 * which one is visible as an answering session starts and ends. Pressing the start button while
 * recording is off picks a demo or live record state for each shown page, clears earlier recorded
 * operations and stamps a start time on Main.controller. Pressing the send button runs a
 * background thread that turns recording off, finishes and saves the record with an end time and
 * login, then uploads its XML to the exam web service. That thread reaches the UI only through
 * handler messages 0, 1 and 2, which show the spinner, hide it and restore the start button.
 */
package jalsanor.hamastars.ebook.view.classroom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import jalsanor.hamastars.R;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.WebService;

public class StudentButtonBoard extends RelativeLayout{
	
	final String DEV ="StudentButtonBoard";
	
	/**
	 * Pixel size shared by both buttons, chosen in the constructor from platform and screen
	 * density.
	 */
	int btnWidth;
	int btnHeight;
	
	/**
	 * Initialised true, so reset() brings back the send button rather than the start button.
	 */
	boolean versionV2 = true;
	
	Context context;
	
	Button startExamBtn;
	Button sendAnswerBtn;
	
	/**
	 * Spinner dialog built once in initial() and driven only through handler, because Android
	 * views and dialogs must be used on the UI thread.
	 */
	ProgressDialog pd;
	
	public StudentButtonBoard(Context context) {
		
		super(context);
		
		this.context=context;
		setBackgroundResource(R.drawable.syncbg);
		
		//set button's size depend on platform and screen's dpi ;
		if (Config.platForm == GlobalSetting.PlatForm.Tablet)
		{
			btnWidth = 100;
			btnHeight = 45;
			
			// Densities are checked from highest down, so an XHIGH tablet gets 200x90, a HIGH one
			// 150x67, and lower densities keep 100x45.
			if (Config.device_screenLayoutDpi >= DisplayMetrics.DENSITY_XHIGH)
			{
				btnWidth = 200;
				btnHeight = 90;
			}
			else if (Config.device_screenLayoutDpi >= DisplayMetrics.DENSITY_HIGH)
			{
				btnWidth = 150;
				btnHeight = 67;
			}
		}
		else
		{
			//phone
			btnWidth = 100;
			btnHeight = 45;
		}
		
		// Must run after the sizes are set, because getButton reads btnWidth and btnHeight.
		initial();
	}
	/**
	 * Only changes button visibility; controller recording state and the spinner are left as they
	 * are.
	 */
	public void reset()
	{
		if(versionV2)
		{
			startExamBtn.setVisibility(View.GONE);
			sendAnswerBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			startExamBtn.setVisibility(View.VISIBLE);
			sendAnswerBtn.setVisibility(View.GONE);
		}
	}
	private void initial(){
		
		// Both buttons sit at margin 0,0 in the same layout, so only one may be visible at a time;
		// the send button starts hidden.
		startExamBtn = getButton("開始答題",0,0,btnWidth,btnHeight);
		
		sendAnswerBtn = getButton("送出答案",0,0,btnWidth,btnHeight);
		
		sendAnswerBtn.setVisibility(View.GONE);
		
	    startExamBtn.setOnClickListener(startExamBtnListener);
		sendAnswerBtn.setOnClickListener(sendAnswerBtnListener);
	
		
		addView(startExamBtn);
		addView(sendAnswerBtn);
		
		
		pd = new ProgressDialog(context);  
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		pd.setTitle("計算中...");  
	}
	
	 /**
	  * Builds a white-text button with the unselected sync background and fixed-size layout params
	  * at the given margins; the caller adds it to the layout.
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

	
	public OnClickListener startExamBtnListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			
			// A press starts a session only while recording is off; otherwise the click just swaps
			// the buttons below and leaves controller state untouched.
			if (  Main.controller.recordState  ==  GlobalSetting.RecordState.off){
				Main.controller.recordStateAnswer = GlobalSetting.RecordStateAnswer.hide;
				
				/***
				 * V2
				 */
				if (Config.doubleCanExam && (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || (Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam))  )
		    	 {
					// In double-page modes with doubleCanExam set, each non-null page slice is
					// checked: a record value of 0 enables interaction and marks that side demo,
					// and any other value marks it on.
					if (  (Main.controller.getIndexProcedureSlice(Main.controller.SheetLeftPageIndex)  != null            )    ){
						if ( Main.controller.getIndexProcedureSlice(Main.controller.SheetLeftPageIndex).getRecord() ==0) {
							
							Main.controller.getIndexProcedureSlice(Main.controller.SheetLeftPageIndex).enableInteraction();
							Main.controller.recordStateLeft = GlobalSetting.RecordState.demo;
							Main.controller.recordState = GlobalSetting.RecordState.demo;
						}
						else {
							Main.controller.recordStateLeft = GlobalSetting.RecordState.on;
							Main.controller.recordState = GlobalSetting.RecordState.on;
						}
						 
					}
					if (  (Main.controller.getIndexProcedureSlice(Main.controller.SheetRightPageIndex)  != null            )    ){
						if ( Main.controller.getIndexProcedureSlice(Main.controller.SheetRightPageIndex).getRecord() ==0) {
							Main.controller.getIndexProcedureSlice(Main.controller.SheetRightPageIndex).enableInteraction();
							Main.controller.recordStateRight = GlobalSetting.RecordState.demo;
							// The overall state lets on win over demo: left 0 (demo) with right 3
							// (on) gives on, and left non-zero (on) with right 0 keeps on.
							if(Main.controller.recordState != GlobalSetting.RecordState.on)
								Main.controller.recordState = GlobalSetting.RecordState.demo;
						}
						else {
							Main.controller.recordStateRight = GlobalSetting.RecordState.on;
							Main.controller.recordState = GlobalSetting.RecordState.on;
						}
						     
					}
				}
				else
				{
					// The single-page path applies the same 0-means-demo rule to the current slice
					// only.
					if (  Main.controller.currentProcedureSlice().getRecord() ==0) {
						Main.controller.currentProcedureSlice().enableInteraction();
						Main.controller.recordState = GlobalSetting.RecordState.demo;
					}
					else Main.controller.recordState = GlobalSetting.RecordState.on;
						
				}
				
				// Clears earlier recorded operations and interaction, then records the current
				// page, so the new session begins from this page.
				Main.controller.recordOperation.clean();
				Main.controller.resetInteraction();
				Main.controller.recordPageChange();
	    		
				// nanoTime gives a monotonic start mark for measuring elapsed time, not a
				// wall-clock time.
				Main.controller.recordStartTime =System.nanoTime();
				
		DebugMessage.informationLog(DEV,"startExamBtnListener","startRecord");
			}
			 startExamBtn.setVisibility(View.GONE);
	    		 sendAnswerBtn.setVisibility(View.VISIBLE);
			
		}
		
		
		
	};
	/**
	 * The upload runs on a new thread so the network call stays off the UI thread, where Android
	 * forbids network I/O.
	 */
	OnClickListener sendAnswerBtnListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			//upLoadThead
				new Thread(new Runnable(){

					@Override 
					public void run() {
						
						handler.sendEmptyMessage(0);//pd.show();  
					
						// Finishing and upload happen only while a session is active; if recording
						// is already off, the thread just shows and hides the spinner and swaps
						// the buttons.
						if(Main.controller.recordState !=  GlobalSetting.RecordState.off ){
							
				   		 Main.controller.recordState =  GlobalSetting.RecordState.off;
			    		
			    		// The final operation is added and the record saved in updateRecordA
			    		// before getXmlString, so the XML is taken from the finished record.
			    		Main.controller.recordOperation.recordAtFinalNewOP();
			    		updateRecordA();
			    		
			    		//send answer to Web Service
			    		String xmlString= Main.controller.recordOperation.getXmlString();
			    		// Sends the XML as parameter doc to the InsertDCExamByString operation;
			    		// the returned report string is not used.
			    		WebService ws = new WebService(Config.SyncExamWebService,"InsertDCExamByString");
			    		ws.getWebServiceReportString("doc", xmlString);
						
				}
						
						// Messages 1 and 2 are queued in this order, so the spinner is hidden
						// before the start button returns.
						handler.sendEmptyMessage(1);//pd.hide(); 	
						handler.sendEmptyMessage(2);
					}
					
		    			}).start();
		}
		
	};
	/**
	 * Created with the no-argument constructor while the view is built, so it binds to that
	 * thread's looper and runs these cases there; codes 0, 1 and 2 match the upload thread's
	 * sends.
	 */
	public Handler handler= new Handler()
	 {
		 
		 @Override
		 public void handleMessage(Message msg) {
			
			 switch (msg.what) {
		        case 0:
		            
		        	pd.show();
		            
		            break;
		        case 1:
		            
		        	pd.hide();
		            break;
		        case 2:
		            
		        	startExamBtn.setVisibility(View.VISIBLE);
		    		 sendAnswerBtn.setVisibility(View.GONE);
		            break;
		        
		    }
		 }
	 };
	 
	 /**
	  * Edits the first map in Record_A_array in place, then saves the whole record.
	  */
	 private void updateRecordA(){
		 	//update login data
		 HashMap<String,String> recordA = Main.controller.recordOperation.Record_A_array.get(0).get("Record_A_Dictionary");
			  Calendar calendar = Calendar.getInstance(); 
			  // The pattern uses a 12-hour clock with the locale's AM/PM marker between the date
			  // and the time.
			  SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd a hh:mm:ss");
			  recordA.put("EndTime",sdf.format(calendar.getTime()));
			  
		    if(!GlobalSetting.isLogIn) { 
			    recordA.put("LoginID",GlobalSetting.Account );
			    recordA.put("PassWord",GlobalSetting.PassWord);
		    }
		    else{
			    recordA.put("LoginID",GlobalSetting.Account );
			    recordA.put("PassWord",GlobalSetting.PassWord);
		    }
		    Main.controller.recordOperation.saveRecord();
	 }
}
