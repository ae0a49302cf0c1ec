package jalsanor.hamastars.ebook;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.TextLocationXmlPaser;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.Text.PDFTextDecoder;
import jalsanor.hamastars.ebook.Web.UpLoader;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.CurrentTouchState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayState;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.SearchEngineView;

public class Controller{
	
	String DEV="Controller";
	private Handler handler;
	private Context activity;
	private int windowWidth;
	public RelativeLayout searchEngineContainer;
	public SearchEngineView searchEngine;
	public String Identifier;

	public int InteractSlice = -1;	// InteractSlice == -1 represent no need to interact.

	public GlobalSetting.NoteSource noteSource;
	ProgressDialog progressDialog;
	public CustomEditText editor;
	CustomEditText accEdit;
	CustomEditText passEdit;
	public List<GeneralProcedureSlice> ProcedureSliceList;

	/**
	 * Current Slice
	 */
	public int CurrentSlice=0;

	/**
	 * Current Sheet
	 */
	public int CurrentSheet=0;

	/**
	 * SheetLeftPageIndex
	 */
	public int SheetLeftPageIndex;

	/**
	 * SheetRightPageIndex
	 */
	public int SheetRightPageIndex;

	public ImageSection groupDiscussImageSection;

	public TeachingCloudController teachingCloudController = null;
	
	/**
	 * current PlayState 
	 */
	public PlayState playState; 
	
	public PlayState lastPlayState = PlayState.stop;

	/**
	 * Play Mode
	 */
	public PlayMode playMode;
	
	public PlayMode lastPlayMode = Config.initialPlayMode;
	
	/**
	 * current CurrentTouchState 
	 */
	public CurrentTouchState currentTouchState;
	
	/**
	 * MotherBoardContainer
	 */
	public MotherBoardContainer motherBoardContainer;
	
	public boolean textlocationAlreadyReadDown = false;
	
	/**
	 * Serializes one page's user-created objects into a single-slice XML document. Base page size
	 * is 525x740 in doublePage and doublePageExam modes and 1024x768 otherwise. Returns "" if
	 * anything throws, e.g. a non-numeric size value or a wrong-typed Points entry.
	 */
	public String getSinglePageNoteStringbyList(List<HashMap<String, Object>> saveObjectList, int currentSlice){
		try{
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\"?>");
			sb.append("<ProcedureSliceList>");
			sb.append("<ProcedureSlice page=\"" + currentSlice + "\">");
			sb.append("<UserCreateObjectList>");
			if(saveObjectList != null){
				for(int i = 0; i < saveObjectList.size(); i++){
					sb.append("<UserCreateObject ");
					HashMap<String, Object> data = saveObjectList.get(i);
					if(data != null){
						// Scale of the object's target size against the base page size
						float widthScale = 0f;
						float heightScale = 0f;
						// The scales must be known before any coordinate is written, so this pass
						// runs over the whole map first. Example: in single-page mode a stored
						// width of 2048 gives widthScale 2048 / 1024 = 2.0.
						for(String key : data.keySet()){
							Object value = data.get(key);
							if(key.equalsIgnoreCase("InitialTargetSize.Width")){
								if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
									widthScale = Float.parseFloat(value.toString()) / 525;
								}
								else{
									widthScale = Float.parseFloat(value.toString()) / 1024;
								}
							}
							else if(key.equalsIgnoreCase("InitialTargetSize.Height")){
								if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
									heightScale = Float.parseFloat(value.toString()) / 740;
								}
								else{
									heightScale = Float.parseFloat(value.toString()) / 768;
								}
							}
						}
						for(String key : data.keySet()){
							// These keys are written as child elements after the tag is closed, or
							// not at all, so they are left out of the attribute list.
							if(!key.equals("Points") && !key.equals("StickyDraw.IntegerPathList") && !key.equals("State") && !key.equals("Save")){
								Object value = data.get(key);
								// The stored target size is replaced by the base page size,
								// because every coordinate below is divided back to that size.
								if(key.equalsIgnoreCase("InitialTargetSize.Width")){
									if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
										value = 525;
									}
									else{
										value = 1024;
									}
								}
								else if(key.equalsIgnoreCase("InitialTargetSize.Height")){
									if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
										value = 740;
									}
									else{
										value = 768;
									}
								}
								else if(key.equalsIgnoreCase("BoundaryPoint.Bounds.Location.X") || key.equalsIgnoreCase("BoundaryPoint.Bounds.Size.Width")){
									// With widthScale 2.0, an X of 300 is written as (int)(300 /
									// 2.0) = 150. If no InitialTargetSize.Width key exists, the
									// scale stays 0, and float division gives Infinity, which the
									// int cast turns into Integer.MAX_VALUE.
									value = (int)(Float.parseFloat(value.toString()) / widthScale);
								}
								else if(key.equalsIgnoreCase("BoundaryPoint.Bounds.Location.Y") || key.equalsIgnoreCase("BoundaryPoint.Bounds.Size.Height")){
									value = (int)(Float.parseFloat(value.toString()) / heightScale);
								}
								// Values are written with toString() and are not XML-escaped. A
								// quote or angle bracket in a value ends up in the output as is.
								sb.append(key + "=\"" + value.toString() + "\" ");
							}
						}
						sb.append(">");
						for(String key : data.keySet()){
							Object value = data.get(key);
							if (key.equals("Points")){
								int[] points = (int[]) value;
								sb.append("<Points>");
								// Points is a flat int array of x,y pairs, so an odd trailing
								// element is ignored. Points keep float precision, while bounds
								// above are truncated to int.
								for(int j = 0; j < points.length / 2; j++){
									float x = (float)points[2*j] / widthScale;
									float y = (float)points[2*j+1] / heightScale;
									sb.append("<Point X=\"" + String.valueOf(x) + "\"");
									sb.append(" Y=\"" + String.valueOf(y) + "\" />");
								}
								sb.append("</Points>");
							}
							else if(key.equals("StickyDraw.IntegerPathList")){
								// Each int[] in the list is one stroke of flat x,y pairs, scaled
								// the same way as Points.
								List<int[]> integerPathList = (List<int[]>) value;
								sb.append("<StickyDraw.IntegerPathList>");
								for(int k = 0; k < integerPathList.size(); k++){
									sb.append("<IntegerPath>");
									int[] ipoints = (int[]) integerPathList.get(k);
									for(int l = 0; l < ipoints.length / 2; l++){
										float x = (float)ipoints[2*l] / widthScale;
										float y = (float)ipoints[2*l+1] / heightScale;
										sb.append("<Point X=\"" + String.valueOf(x) + "\"");
										sb.append(" Y=\"" + String.valueOf(y) + "\" />");
									}
									sb.append("</IntegerPath>");
								}
								sb.append("</StickyDraw.IntegerPathList>");
							}
						}
					}
					else{
						// A null entry still produces an empty <UserCreateObject > element, so the
						// element count matches the list size.
						sb.append(">");
					}
					sb.append("</UserCreateObject>");
				}
				
			}
			sb.append("</UserCreateObjectList>");
			sb.append("</ProcedureSlice>");
			sb.append("</ProcedureSliceList>");
			Log.d(DEV, "getSinglePageNoteString = "+sb.toString());
			return sb.toString();
		} catch(Exception e){
			Log.e(DEV, e.toString());
			return "";
		}
	}
	
	Thread TextLocationDownloadThread;

	/**
	 * Returns null for a null or empty query. Otherwise the search runs synchronously on the
	 * calling thread over every slice in ProcedureSliceList.
	 */
	public List<PDFTextDecoder.Result> startSearch(String searchText){
	    Log.d("search", "searchText = " + searchText);
	    List<PDFTextDecoder.Result> allresultlist=null;


		if(searchText != null && !searchText.equals("")){
			PDFTextDecoder pdfdecoder=new PDFTextDecoder();		
			pdfdecoder.initial(ProcedureSliceList,searchText);	
			pdfdecoder.clean();
			pdfdecoder.start();

			allresultlist=pdfdecoder.getResultGroup();

		}
		return allresultlist;
	}
	
	/**
	 * The first call parses the text-location file on a background thread. Later calls toggle the
	 * search view instead: it is attached to the container if detached, and removed otherwise.
	 */
	public void loadTextLocationXML(){
		// This flag is only read here, so the parse branch keeps running until something else sets
		// it true.
		if(!textlocationAlreadyReadDown){
			
			createUI();
			TextLocationDownloadThread = new Thread(){
				@Override
				public void run() {
				try {
					SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
					TextLocationXmlPaser paser = new TextLocationXmlPaser(activity, ProcedureSliceList);
					// One build type reads textlocation.xml through Config.lcde as a stream. All
					// others parse textlocation.dat straight from disk.
					if(Config.isNewtonkids == true){
						parser.parse(Config.lcde.get_path_content_inputstream(Config.getTargetDirectoryPath() + File.separator + "textlocation.xml"), paser);
					}
					else{
						parser.parse(new File(Config.getTargetDirectoryPath() + File.separator + "textlocation.dat"), paser);
					}
					// Text locations are pushed into each slice only after a full parse, so no
					// slice sees a partly parsed file.
					for(int i = 0; i < ProcedureSliceList.size(); i++){
						ProcedureSliceList.get(i).updateTextLocationList();
					}
					// The message goes through the handler so the UI thread reacts. On a parse or
					// IO failure no message is sent, only a stack trace is printed.
					sendMessage("loadTextLocationXML Success");
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}};
			TextLocationDownloadThread.start();
		}
		else{
			if(searchEngine.getParent() == null){
				searchEngineContainer.addView(searchEngine);
				searchEngineContainer.bringToFront();
			}
			else{
				searchEngineContainer.removeView(searchEngine);
			}
		}
	}
	
	/**
	 * The dialog is created once and reused. Its message is refreshed on each call. The dialog is
	 * not shown here.
	 */
	public void createUI(){
		if(progressDialog == null){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(android.R.attr.progressBarStyleLargeInverse);
			progressDialog.setCancelable(false);
					
		}
		
		progressDialog.setMessage(Config.StringsDic.get("firstTimeParse"));
	}
	
	/**
	 * Results are reported to the handler only as a "type" string in the message bundle.
	 */
	private void sendMessage(String type){
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("type", type);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	public void paste(){
		currentTouchState = CurrentTouchState.stickyDraw;
		adjustTouchState();
	}
	
	public void textbox(){
		currentTouchState = CurrentTouchState.stickyText;
		adjustTouchState();
	}
	
	public void editText(){
		currentTouchState = CurrentTouchState.editText;
		adjustTouchState();
	}

    public void addHyperlink(){
        currentTouchState = CurrentTouchState.addHyperlink;
        adjustTouchState();
    }
	
	
	/**
	 * State none turns drawing off on every visible overlay and every loaded slice, and unlocks
	 * page scrolling. Any other state turns drawing on and locks scrolling, so that strokes are
	 * not taken as scrolls. Slices that are not loaded are skipped.
	 */
	public void adjustTouchState(){
		Log.i(DEV,"adjustTouchState's currentTouchState is "+currentTouchState);
		if(currentTouchState == CurrentTouchState.none){
			if(groupDiscussImageSection != null && groupDiscussImageSection.getVisibility() == View.VISIBLE)
				groupDiscussImageSection.disableDraw();
			if(teachingCloudController != null && teachingCloudController.screenShotAnswerImageSection != null && teachingCloudController.screenShotAnswerImageSection.getVisibility() == View.VISIBLE)
				teachingCloudController.screenShotAnswerImageSection.disableDraw();
			if(teachingCloudController != null && teachingCloudController.whiteBoardView != null && teachingCloudController.whiteBoardView.getVisibility() == View.VISIBLE)
				teachingCloudController.whiteBoardView.disableDraw();
			for(GeneralProcedureSlice pSlice : ProcedureSliceList){
				if(pSlice.isLoaded == true)
					pSlice.disableDraw();
			}
			Main.ScrollView.setScrollEnable(true);
		}
		else{
			if(groupDiscussImageSection != null && groupDiscussImageSection.getVisibility() == View.VISIBLE)
				groupDiscussImageSection.enableDraw();
			if(teachingCloudController != null && teachingCloudController.screenShotAnswerImageSection != null && teachingCloudController.screenShotAnswerImageSection.getVisibility() == View.VISIBLE)
				teachingCloudController.screenShotAnswerImageSection.enableDraw();
			if(teachingCloudController != null && teachingCloudController.whiteBoardView != null && teachingCloudController.whiteBoardView.getVisibility() == View.VISIBLE)
				teachingCloudController.whiteBoardView.enableDraw();
			for(GeneralProcedureSlice pSlice : ProcedureSliceList){
				if(pSlice.isLoaded == true)
					pSlice.enableDraw();
			}
			Main.ScrollView.setScrollEnable(false);
		}
		
		// The container only keeps its own touch state in sync when cross-page notes are enabled.
		if (Config.TwoPageCorssNoteEnable)
			motherBoardContainer.adjustTouchState();
	}
	
	/**
	 * In the two-page modes both pages of the current sheet are checked, left first. The right
	 * page is consulted only when the left page does not need a screenshot.
	 */
	public boolean checkNeedScreenShot(){	
		boolean needScreenShot = false;
		if(this.playMode == PlayMode.doublePage || this.playMode == PlayMode.doublePageExam){
			// This refreshes SheetLeftPageIndex and SheetRightPageIndex from CurrentSheet before
			// they are read.
			sheetToIndex(CurrentSheet);
			if(SheetLeftPageIndex >= 0)
				needScreenShot = getIndexProcedureSlice(SheetLeftPageIndex).motherboard.checkNeedScreenShot();
			if(needScreenShot == false && SheetRightPageIndex <= ProcedureSliceList.size())
				needScreenShot = getIndexProcedureSlice(SheetRightPageIndex).motherboard.checkNeedScreenShot();
		}
		else{
			needScreenShot = getIndexProcedureSlice(CurrentSlice).motherboard.checkNeedScreenShot();

		}
		return needScreenShot;
	}
	
	/**
	 * Switches into an exam mode when the shown page or pages have interaction objects, saving the
	 * previous mode and state so they can be restored later. It also sets InteractSlice to the
	 * sheet page that has interactions, or to -1.
	 */
	public void autoExam(){
		DebugMessage.functionLog(DEV, "autoExam");
		if(Config.doubleCanExam == true){
			if (Config.examModify && (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)){
				// On sheet n the pages are 2n-1 and 2n. Example: sheet 3 holds pages 5 and 6.
				// Sheet 0 is skipped, and InteractSlice keeps its old value.
				int sheetCurrentSlice = sheetCalculate(CurrentSlice);
				if (sheetCurrentSlice != 0){
					if(getIndexProcedureSlice(sheetCurrentSlice * 2 - 1 ).getInteractionObjectCount() > 0){
						InteractSlice = sheetCurrentSlice * 2 - 1;
					}
					else if(getIndexProcedureSlice(sheetCurrentSlice * 2 ) != null ){
						if (getIndexProcedureSlice(sheetCurrentSlice * 2).getInteractionObjectCount() > 0)
							InteractSlice = sheetCurrentSlice * 2;
					}
					else{
						InteractSlice = -1;
					}
				}
			}
			else{
				InteractSlice = -1;
			}
			
			// Single-page mode switches to exam. Two-page modes switch to doublePageExam.
			if(playMode == PlayMode.singlePage){
				if(currentProcedureSlice().getInteractionObjectCount() > 0){
					lastPlayMode = playMode;
					lastPlayState = playState;
					playMode = PlayMode.exam;
					playState = PlayState.play;
				}
			}
			else{
				if(playMode == PlayMode.doublePage || playMode == PlayMode.doublePageExam){
					if(getIndexProcedureSlice(SheetLeftPageIndex) != null
							&& getIndexProcedureSlice(SheetLeftPageIndex).getInteractionObjectCount() > 0){
						lastPlayMode = playMode;
						lastPlayState = playState;
						playMode = PlayMode.doublePageExam;
						playState = PlayState.play;	
					}
					else if(getIndexProcedureSlice(SheetRightPageIndex) != null
							&& getIndexProcedureSlice(SheetRightPageIndex).getInteractionObjectCount() > 0){
						lastPlayMode = playMode;
						lastPlayState = playState;
						playMode = PlayMode.doublePageExam;
						playState = PlayState.play;	
					}
					else{
						InteractSlice = -1;
					}
				}
			}
		}
		else{
			// With doubleCanExam off, only auto-switch handles this. Leaving a page with no
			// interactions while in exam restores the saved mode and state. Otherwise the current
			// mode is saved.
			if(Config.isAutoSwitchExam == true){
				if (Config.examModify && (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)){
					int sheetCurrentSlice = sheetCalculate(CurrentSlice);
					if (sheetCurrentSlice != 0){
						if(getIndexProcedureSlice(sheetCurrentSlice * 2 - 1).getInteractionObjectCount() > 0){
							InteractSlice = sheetCurrentSlice * 2 - 1;
						}
						else if(getIndexProcedureSlice(sheetCurrentSlice * 2 ) != null ){
							if (getIndexProcedureSlice(sheetCurrentSlice * 2).getInteractionObjectCount() > 0)
								InteractSlice = sheetCurrentSlice * 2;
						}
						else{
							InteractSlice = -1;
						}
					}
				}
				else{
					InteractSlice = -1;
				}
				
				if(currentProcedureSlice().getInteractionObjectCount() > 0 ){
					Log.d("autoExam", "InteractionObjectCount > 0");
					if(playMode == PlayMode.singlePage){
						lastPlayMode = playMode;
						lastPlayState = playState;
						playMode = PlayMode.exam;
						playState = PlayState.play;
					}
					else{
						if(playMode != PlayMode.doublePage){
							
						}
						else{
							if(playMode != PlayMode.doublePageExam){
								
							}
						}
					}
				}
				else{
					if(playMode != PlayMode.exam){
						Log.d("autoExam", "playMode != PlayMode.exam");
						lastPlayMode = playMode;
						lastPlayState = playState;
					}
					else{
						Log.d("autoExam", "else");
						playMode = lastPlayMode;
						playState = lastPlayState;	
					}
				}
			}
		}
	}
	
	/**
	 * Builds the upload dialog. The name row is shown only when the note file name is not taken
	 * from the account. When isControlYuan is set, the name row is not laid out, and the editor is
	 * prefilled with the account.
	 */
	public void notesUploadDialog(){
		LinearLayout vg = new LinearLayout(activity);		
		LayoutParams params = new LayoutParams(windowWidth, LayoutParams.WRAP_CONTENT);
		vg.setOrientation(LinearLayout.VERTICAL);
		vg.setLayoutParams(params);

		LinearLayout nameLayout = new LinearLayout(activity);
		LinearLayout AccountLayout = new LinearLayout(activity);
		LinearLayout PassWorkLayout = new LinearLayout(activity);

		nameLayout.setOrientation(LinearLayout.HORIZONTAL);
		AccountLayout.setOrientation(LinearLayout.HORIZONTAL);
		PassWorkLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView synName = new TextView(activity);
		synName.setText("  " + Config.StringsDic.get("name") + "  ");
		synName.setTextSize(20);
		synName.setSingleLine(true);
		synName.setEllipsize(TruncateAt.END);
		synName.setGravity(Gravity.CENTER_VERTICAL);
		synName.setPadding(5,5,5,5);
		
		LayoutParams lparams3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		editor = new CustomEditText(activity);
		editor.setTextSize(15);

		if(Config.isControlYuan == false){
			nameLayout.addView(synName, lparams3);
			LayoutParams lparams4 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			nameLayout.addView(editor, lparams4);
		}
		else{
			editor.setText(GlobalSetting.Account);
		}

		TextView Account = new TextView(activity);
		Account.setText("  " + Config.StringsDic.get("account") + "  ");
		Account.setTextSize(20);
		Account.setSingleLine(true);
		Account.setEllipsize(TruncateAt.END);
		Account.setGravity(Gravity.CENTER_VERTICAL);
		Account.setPadding(5,5,5,5);
		
		LayoutParams lparams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		accEdit = new CustomEditText(activity);
		accEdit.setTextSize(15);
		accEdit.setPadding(5,5,5,5);
		accEdit.setText(GlobalSetting.Account);
		AccountLayout.addView(Account, lparams1);
		LayoutParams lparams2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		AccountLayout.addView(accEdit, lparams2);

		TextView PassWork = new TextView(activity);
		PassWork.setText("  " + Config.StringsDic.get("password") + "  ");
		PassWork.setTextSize(20);
		PassWork.setSingleLine(true);
		PassWork.setEllipsize(TruncateAt.END);
		PassWork.setGravity(Gravity.CENTER_VERTICAL);		
		PassWork.setPadding(5,5,5,5);
		
		LayoutParams lparams5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		passEdit = new CustomEditText(activity);
		passEdit.setTextSize(15);
		passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passEdit.setText(GlobalSetting.PassWord);
		passEdit.setPadding(5,5,5,5);
		PassWorkLayout.addView(PassWork, lparams5);
		LayoutParams lparams6 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		PassWorkLayout.addView(passEdit, lparams6);
		
		if(Config.notesFileNameEqualsAccount == false){
			vg.addView(nameLayout);
		}
		vg.addView(AccountLayout);
		vg.addView(PassWorkLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(vg);
		builder.setNegativeButton(Config.StringsDic.get("cancelMsg"), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
			}
		});
		builder.setPositiveButton(Config.StringsDic.get("okMsg"),  new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				
			// OK with an empty name does nothing when a name is required. Otherwise the entered
			// account and password are stored globally before the upload starts.
			if((editor.getText().toString() == null || editor.getText().toString().equals("")) && !Config.notesFileNameEqualsAccount) {			
			}				
			else {
				
				GlobalSetting.Account = accEdit.getText().toString();
				GlobalSetting.PassWord = passEdit.getText().toString();
				
				
				UpLoader upLoader = new UpLoader(activity);
				upLoader.setIdentifier(Identifier);
				// The uploaded note is named after the account or after the typed name, following
				// notesFileNameEqualsAccount.
				upLoader.setUserEnterName(Config.notesFileNameEqualsAccount ? accEdit.getText().toString() : editor.getText().toString());
				
				upLoader.uploadNoteFile(noteSource);
				
			
				} 
			}
		});		
		builder.show();
	}
	
	
}
