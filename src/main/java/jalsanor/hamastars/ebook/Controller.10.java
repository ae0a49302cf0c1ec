package jalsanor.hamastars.ebook;
import android.content.Context;
import android.util.Log;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;
import jalsanor.hamastars.ebook.EventFunction.ClickFunction;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.UserCreateObjectXmlParser;
import jalsanor.hamastars.ebook.Media.MicroPhoneController;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.MessageDialog.ErrorMessage;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.NoteManagement.NotesAuthentication;
import jalsanor.hamastars.ebook.Record.WrongQuestionView;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sensor.SensorObject;
import jalsanor.hamastars.ebook.database.NoteData;
import jalsanor.hamastars.ebook.database.NoteDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.CurrentTouchState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.LanguageState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.NoteSource;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynObserveState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawWhiteBoardView;
import jalsanor.hamastars.ebook.view.multidraw.FrameDrawingData;

public class Controller {
	public DrawWhiteBoardView drawWhiteBoardView = null;
	public ExamRevisedView examRevisedView = null;

	public int CurrentSlice = 0;
	public List<GeneralProcedureSlice> ProcedureSliceList;
	public WrongQuestionView wrongQuestionView;
	public ButtonController buttonController;
	
	public AlertMessage alertMessage;
	public ErrorMessage errorMessageDialog;
	
	public ClickFunction clickFunction;
	public HashMap<String, List<HashMap<String, Object>>> localSaveHashtable = null;
	public HashMap<String, List<HashMap<String, Object>>> downloadSaveHashtable = null;
	
	public PlayMode playMode;
	public CurrentTouchState currentTouchState;
	public NoteSource noteSource;
	public LanguageState languageState;
	public SensorObject sensorObject;
	public MicroPhoneController audioObject;

	public int SheetLeftPageIndex;
	public int SheetRightPageIndex;
	
	private Context activity;

	String DEV = "Controller";

	private void saveSuccessMsg() {
		try {
			alertMessage = new AlertMessage(activity);
			if (Config.isExecutiveYuan) {
				alertMessage.setTitle("註記已存檔");
			} else {
				alertMessage.setTitle(Utility.getString("saveMsg", "註記已存檔!"));
			}
			alertMessage.createAlertDialog();
			Log.d("AlertMessage", "add AlertMessage at page " + CurrentSlice);
			alertMessage.getAlertDialog().setPositiveButton(
					Utility.getString("okMsg", "確定"),clickFunction.alertMessageClickListener);
			alertMessage.getAlertDialog().setCancelable(false);
			alertMessage.getAlertDialog().show();
		} catch (Exception e) {

		}
	}

	private void cleanSuccessMsg() {
		alertMessage = new AlertMessage(activity);
		alertMessage.setTitle(Config.StringsDic.get("deleteSuccessMsg"));
		alertMessage.createAlertDialog();
		alertMessage.getAlertDialog().setPositiveButton(
				Config.StringsDic.get("okMsg"),
				clickFunction.alertMessageClickListener);
		alertMessage.getAlertDialog().setCancelable(false);
		alertMessage.getAlertDialog().show();
	}

	public void showAlertMessage() {
		if (alertMessage != null && alertMessage.getAlertDialog() != null) {
			alertMessage.getAlertDialog().show();
		}
	}

	public void showErrorMessageDialog() {
		if (errorMessageDialog != null) {
			errorMessageDialog.show();
		}
	}

	public void cleanUserCreateObject() {

		String path = Config.getTargetDirectoryPath() + File.separator
				+ Config.userCreateObjectDirectoryName + File.separator
				+ Main.currentNoteID + File.separator
				+ Config.userCreateObjectDictionaryFileName + ".xml";

		File file = new File(path);
		if (file.exists()) {
			file.delete();
			cleanSuccessMsg();
		}
		currentTouchState = CurrentTouchState.none;
		if(localSaveHashtable != null) {
			localSaveHashtable.clear();
			localSaveHashtable = null;	
		}
		
		Main.controller.noteSource = NoteSource.download;
		Main.controller.changeNoteSource();
	}

	public void loadUserCreateObject() {
		DebugMessage.functionLog(DEV, "loadUserCreateObject");
		File dir = new File(Config.getTargetDirectoryPath() + File.separator
				+ Config.userCreateObjectDirectoryName);
		File currentNoteFile = new File(dir.getAbsolutePath() + File.separator
				+ Config.currentNoteFileName);

		SAXParser saxParser;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			saxParser = factory.newSAXParser();

			if (!dir.exists())
				dir.mkdirs();

			boolean createNewNote = false;

			if (!currentNoteFile.exists()) {
				createNewNote = true;
				currentNoteFile.createNewFile();
			}

			if (currentNoteFile.exists()) {
				if (createNewNote) {
					Date now = new Date();
					Main.currentNoteID = new SimpleDateFormat(
							"yyyyMMddHHmmss", Locale.TAIWAN).format(now);
					FileOperation.writeStringToFile(
							currentNoteFile.getAbsolutePath(),
							Main.currentNoteID);
					SimpleDateFormat ft = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm", Locale.TAIWAN);
					NoteDataOperator.Notes.insertNote(GlobalSetting.dataOpenHelper,
							new NoteData(Main.currentNoteID, Main.bookData
									.getBookID(), Main.currentNoteID, ft
									.format(now)
									+ " "
									+ Utility.getString("note", "筆記")));

				} else {
					Main.currentNoteID = FileOperation
							.readDataFromFile(currentNoteFile.getAbsolutePath());
					if(NoteDataOperator.Notes.getNoteByNoteID(GlobalSetting.dataOpenHelper, Main.currentNoteID) == null){
						NoteDataOperator.Notes.insertNote(GlobalSetting.dataOpenHelper, new NoteData(
								Main.currentNoteID, Main.bookData.getBookID(),
								Main.currentNoteID, Main.currentNoteID + " "
										+ Utility.getString("note", "筆記")));
					}					

				}

				File noteDirectory = new File(Config.getTargetDirectoryPath()
						+ File.separator + Config.userCreateObjectDirectoryName
						+ File.separator + Main.currentNoteID);
				if (!noteDirectory.exists()) {
					noteDirectory.mkdirs();
				}
				File UserCreateObjectFile = new File(
						noteDirectory.getAbsolutePath() + File.separator
								+ Config.userCreateObjectDictionaryFileName
								+ ".xml");

				if (!UserCreateObjectFile.exists()) {
					FileOutputStream fos = new FileOutputStream(
							UserCreateObjectFile.getAbsolutePath());
					fos.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
							+ "<ProcedureSliceList>"
							+ "</ProcedureSliceList>").getBytes());
					fos.close();
				}

				if (Config.isLeadconnCipher) {
					UserCreateObjectFile = new File(Config.lcde.mycp_data_dir
							+ File.separator + Config.getTargetDirectoryPath()
							+ File.separator
							+ Config.userCreateObjectDictionaryFileName
							+ ".xml");
				}

				File downloadSaveFile = new File(
						Config.getTargetDirectoryPath() + File.separator
								+ Config.downloadSaveFileFileName + ".xml");

				if (!downloadSaveFile.exists()) {
					downloadSaveFile = new File(
							Config.getTargetDirectoryPath() + File.separator
									+ Config.downloadSaveFileFileName + ".dat");
				}

				localSaveHashtable = null;
				UserCreateObjectXmlParser userCreateObjectParser = new UserCreateObjectXmlParser(
						this.activity);
				saxParser.parse(UserCreateObjectFile, userCreateObjectParser);
				localSaveHashtable = userCreateObjectParser.getHashTable();
				Main.controller.hasPatch = userCreateObjectParser.hasPatch;
				if (Config.screenSynchronousEnable) {
					if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender
						||
					GlobalSetting.screenSynObserveState == ScreenSynObserveState.screenSyncStateObservable){
						String message = getUserCreateObjectScale();
						if(message!=null){
							sendBroadcast(ScreenSyncMessage.screenSyncMessageSyncBookNote, message);
						}else{
							sendBroadcast(ScreenSyncMessage.screenSyncMessageSyncBookNote, 
									"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
											"<ProcedureSliceList>" +
											"</ProcedureSliceList>");
						}
					}
				}
					
				

				if (downloadSaveFile.exists()) {
					UserCreateObjectXmlParser downloadObjectParser = new UserCreateObjectXmlParser(
							this.activity);
					saxParser.parse(downloadSaveFile, downloadObjectParser);
					downloadSaveHashtable = downloadObjectParser.getHashTable();
					Main.controller.hasPatch = downloadObjectParser.hasPatch;
				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "loadUserCreateObject",
					"saxParser.parse error");
		}

		if (currentNoteFile.exists()) {
			if (noteSource == NoteSource.local) {
				if (localSaveHashtable != null) {
					for (int i = 0; i < ProcedureSliceList.size(); i++) {
						if (localSaveHashtable.containsKey("" + i)) {
							ProcedureSliceList
									.get(i)
									.setUserCreateObjectDictionaryArray(
											localSaveHashtable.get(i + ""));
						}
					}
				}
			}

		}
	}
	private String getUserCreateObjectScale(){
		StringBuffer message = new StringBuffer();
		message.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		message.append("<ProcedureSliceList>");
		for(int i=0; i<localSaveHashtable.size(); i++){
			List<HashMap<String, Object>> userCreateObjectData = localSaveHashtable.get(i+"");
			if(userCreateObjectData!=null){
				message.append("<ProcedureSlice page=\""+i+"\">");
				message.append("<UserCreateObjectList>");
				for(int j=0; j< userCreateObjectData.size(); j++){
					message.append("<UserCreateObject ");
					HashMap<String, Object> data = userCreateObjectData.get(j);
					if(data!=null){
						float scaleWidth = 0;
						float scaleHeight = 0;
						
						for(String key: data.keySet()){
							Object value = data.get(key);
							if(key.equalsIgnoreCase("InitialTargetSize.Width")){
								if(playMode == GlobalSetting.PlayMode.doublePage 
										|| playMode == GlobalSetting.PlayMode.doublePageExam){										
										scaleWidth = Float.parseFloat(value.toString()) / 525;
								}else{								
										scaleWidth = Float.parseFloat(value.toString()) / 1024;
								}
							}
							else if(key.equalsIgnoreCase("InitialTargetSize.Height")){
								if(playMode == GlobalSetting.PlayMode.doublePage 
										|| playMode == GlobalSetting.PlayMode.doublePageExam){										
										scaleHeight = Float.parseFloat(value.toString()) / 740;
								}else{								
										scaleHeight = Float.parseFloat(value.toString()) / 768;
								}
							}
						}
						for(String key: data.keySet()){
							if(key.equals("Points") 
									|| key.equals("StickyDraw.IntegerPathList")
									|| key.equals("State")
									|| key.equals("Save")){
								continue;
							}
							Object value = data.get(key);
							if(key.equalsIgnoreCase("InitialTargetSize.Width")){
								if(playMode == GlobalSetting.PlayMode.doublePage
										|| playMode == GlobalSetting.PlayMode.doublePageExam){
									value=525;
								}
								else{
									value=1024;
								}
								
							}else if(key.equalsIgnoreCase("InitialTargetSize.Height")){
								if(playMode == GlobalSetting.PlayMode.doublePage
									|| playMode == GlobalSetting.PlayMode.doublePageExam){
									value=740;
								}
								else{
									value=768;
								}
							}else if(key.equalsIgnoreCase("BoundaryPoint.Bounds.Location.X")
									||key.equalsIgnoreCase("BoundaryPoint.Bounds.Size.Width")){
								value = (int)(Float.parseFloat(value.toString())/scaleWidth);
							}else if(key.equalsIgnoreCase("BoundaryPoint.Bounds.Location.Y")
									||key.equalsIgnoreCase("BoundaryPoint.Bounds.Size.Height")){
								value = (int)(Float.parseFloat(value.toString())/scaleHeight);
							}
							message.append(key+"=\""+value.toString()+"\" ");
						}
						message.append(">");
						for(String key: data.keySet()){
							Object value = data.get(key);							
							if(key.equals("Points")){
								int[] points = (int[])value;
								message.append("<Points>");
								for(int m=0; m< points.length/2; m++){
									float px = (float)points[2*m]/scaleWidth;
									float py = (float)points[2*m+1]/scaleHeight;
									message.append("<Point X=\""+String.valueOf(px)+"\"");
									message.append(" Y=\""+String.valueOf(py)+"\" />");
								}
								message.append("</Points>");
							}else if(key.equals("StickyDraw.IntegerPathList")){
								List<int[]> list = (List<int[]>)value;
								message.append("<StickyDraw.IntegerPathList>");
								for(int k=0; k<list.size(); k++){
									message.append("<IntegerPath>");
										int points[] = list.get(k);
										for(int m=0; m< points.length/2; m++){
											float px = (float)points[2*m]/scaleWidth;
											float py = (float)points[2*m+1]/scaleHeight;
											message.append("<Point X=\""+String.valueOf(px)+"\"");
											message.append(" Y=\""+String.valueOf(py)+"\" />");
										}
									message.append("</IntegerPath>");
								}
								message.append("</StickyDraw.IntegerPathList>");
							}
						}
					}else{
						message.append(">");
					}
					message.append("</UserCreateObject>");
				}
				message.append("</UserCreateObjectList>");
				message.append("</ProcedureSlice>");
			}						
		}
		message.append("</ProcedureSliceList>");
		
		return message.toString();
	}

	public void gravitySensorStart() {
		if (Config.SenserEnable) {
			sensorObject.startSensor();
		}
	}

	public void gravitySensorStop() {
		if (Config.SenserEnable) {
			sensorObject.stopSensor();
		}
	}

	public void microphoneStart() {
		if (Config.useMicroPhone) {
			if (audioObject != null)
				audioObject.start();
		}

	}

	public void microphoneStop() {
		if (Config.useMicroPhone) {
			if (audioObject != null)
				audioObject.stop();
		}

	}

	public void microphoneEnable() {
		if (Config.useMicroPhone) {
			if (audioObject == null)
				audioObject = new MicroPhoneController();
		}

	}

	public void microphoneDisable() {
		if (audioObject != null) {
			audioObject.stop();
			audioObject = null;
		}
	}

	public void startAction() {
		if(playMode == PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
			if(getIndexProcedureSlice(SheetLeftPageIndex) != null){
				getIndexProcedureSlice(SheetLeftPageIndex).startAction();
			}
			if(getIndexProcedureSlice(SheetRightPageIndex) != null){
				getIndexProcedureSlice(SheetRightPageIndex).startAction();
			}
		}else{
			if(Config.isPictureObjectAnimation){
				currentProcedureSlice().startAction();
			}
		}
	}

	public void stopAction() {
		for (int i = 0; i < ProcedureSliceList.size(); i++) {
			if (ProcedureSliceList.get(i).isLoaded)
				if(i != CurrentSlice){					
					getIndexProcedureSlice(i).stopAction();
				}

		}
	}

	public void autoPlayAnimation() {
		if (Config.isPictureObjectAnimation) {
			if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
				if(getIndexProcedureSlice(SheetLeftPageIndex) != null){
					getIndexProcedureSlice(SheetLeftPageIndex).autoPlayAnimation();
				}
				if(getIndexProcedureSlice(SheetRightPageIndex) != null){
					getIndexProcedureSlice(SheetRightPageIndex).autoPlayAnimation();
				}
			}else{
				if(Config.isPictureObjectAnimation){
					currentProcedureSlice().autoPlayAnimation();
				}
			}
		}	
	}

	public void autoStartMicrophone() {
		currentProcedureSlice().autoStartMicrophone();
	}

	public void autoStartSensor() {
		currentProcedureSlice().autoStartSensor();
	}

	public void playShakeAnimation() {
		Log.d(DEV, "playShakeAnimation");
		if (Config.isPictureObjectAnimation) {
			currentProcedureSlice().playShakeAnimation();
		}

	}

	public void playBlowAnimation() {
		Log.d(DEV, "playShakeAnimation");
		if (Config.isPictureObjectAnimation) {
			currentProcedureSlice().playBlowAnimation();
		}
	}

	public void stopAnimation() {
		if (Config.isPictureObjectAnimation) {
			Log.d(DEV, "stopAnimation");
			for (int i = 0; i < ProcedureSliceList.size(); i++) {
				ProcedureSliceList.get(i).stopAnimation();
			}
		}

	}


	public void closeMultiDrawingBoard() {
		if (buttonController.multiDrawingButton == null)
			return;
		if (Main.controller.multiDrawingBoard.getVisibility() != View.VISIBLE) {
			return;
		}

		Main.controller.multiDrawController
				.addDrawingData(Main.controller.multiDrawingBoard
						.getPageNumber(), new FrameDrawingData(
						Main.controller.multiDrawingBoard.getNoteCollection(),
						Main.controller.multiDrawingBoard.getLayoutParams().width,
						Main.controller.multiDrawingBoard.getLayoutParams().height));

		Main.controller.multiDrawingBoard.clearNoteCollection();
		Main.controller.multiDrawingBoard.setVisibility(View.GONE);
		Utility.clearBookTouchState();

		Main.controller.buttonController.multiDrawingButton
				.changeToUnPressedImage();
		Main.controller.buttonController.multiDrawImageControl();

	}
	private void closeDrawWhiteBoardView() {
		if (drawWhiteBoardView != null) {
			drawWhiteBoardView.hide();
		}

	}

	public void startAuthentication(String reqUrl,boolean withReEnterAccount) {
		Log.d("notes","startAuthentication");
		NotesAuthentication auth = new NotesAuthentication(activity);
		auth.initialParams(Config.noteListURL, Config.noteListURL,
				Config.noteListMethod);

		if (withReEnterAccount) {
			Log.d("notes","withReEnterAccount = true");
			auth.createDialog();
			auth.show();
		} else {
			Log.d("notes","withReEnterAccount = false");
			auth.parserData();
		}

	}

	public void autoDownloadNote() {
		Log.d(DEV,"autoDownloadNote");
		NotesAuthentication auth = new NotesAuthentication(activity);
		auth.initialParams(Config.noteListURL, Config.noteListURL,
				Config.noteListMethod);
		List list = auth.parserDataAndGetList();
		if (list != null && list.size() > 0) {
			Log.d(DEV,"list="+list.toString());
			HashMap firstNote = (HashMap) list.get(0);
			Log.d(DEV,"download note path = "+firstNote.get("path").toString());
			DownLoader download = new DownLoader(activity,firstNote.get("path").toString());
			download.downloadSaveFileToSDCardByBook();
		}
	}

	public void switchLanguage() {
		if (languageState == LanguageState.tw) {
			languageState = LanguageState.foreign;
			Log.d(DEV, "language is foreign");
		} else {
			languageState = LanguageState.tw;
			Log.d(DEV, "language is taiwan");
		}
		switchButtonTextLanguage();
		for (int i = 0; i < this.ProcedureSliceList.size(); i++) {
			if (this.ProcedureSliceList.get(i).isLoaded) {
				ProcedureSliceList.get(i).switchLanguage();
			}
		}
		if(wrongQuestionView != null){
			wrongQuestionView.updateLanguageText();
		}
		if(examRevisedView != null){
			examRevisedView.updateLanguageText();
		}
	}

}
