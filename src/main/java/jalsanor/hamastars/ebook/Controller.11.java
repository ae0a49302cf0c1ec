package jalsanor.hamastars.ebook;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.SAXException;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.UserCreateObjectXmlParser;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class Controller {
	String DEV = "Controller";
	private Context activity;
	
	
	public List<GeneralProcedureSlice> ProcedureSliceList;
	
	
	List<Object> noteList = null;
	
	public String passString;
	public ButtonController buttonController = null;
	public HashMap<String, List<HashMap<String, Object>>> localSaveHashtable = null;
	public HashMap<String, List<HashMap<String, Object>>> downloadSaveHashtable = null;
	public GlobalSetting.NoteSource noteSource;
	public GlobalSetting.LanguageState languageState;
	
	
	private void switchButtonTextLanguage(){
		if(languageState == GlobalSetting.LanguageState.tw){
			Log.d(DEV,"switchButtonTextLanguage to tw");
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeTW"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpTW"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoTW"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoTW"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestTW"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchTW"));
			
			
		} else if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.th){
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeTH"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpTH"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoTH"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoTH"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestTH"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchTH"));
			
		} else if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.id){
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeID"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpID"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoID"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoID"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestID"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchID"));
			
		} else if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.vi){
			Log.d(DEV,"switchButtonTextLanguage to vi");
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeVI"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpVI"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoVI"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoVI"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestVI"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchVI"));
			
		} else if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.en){
			Log.d(DEV,"switchButtonTextLanguage to en");
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeEN"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpEN"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoEN"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoEN"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestEN"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchEN"));
			
		}
	}
	
	public void createPassString(String type,String account, String password){
		if(type.equals("notes")){
			StringBuilder sb = new StringBuilder();
			sb.append(Config.getTargetDirectoryPath().substring(Config.getTargetDirectoryPath().lastIndexOf("/"), Config.getTargetDirectoryPath().length()));
			String strDownloadFile = sb.toString();
			passString = "<Book><Account>"+account+"</Account><PassWord>"+CipherUtility.getEncodePassword(password)+"</PassWord><Device>apa<Device><FileName>"+strDownloadFile+"</FileName></Book>";
			Log.d(DEV,"passString="+passString);
		}
	}
	
	public void showNoteList(List<Object> list){
		Log.d("notes","showNoteList");
		if(list == null){
			list = noteList;
		}
		else{
			noteList = list;
		}
		((Main)activity).netNoteListView(list);
	}
	
	public void changeNoteSourceWithType(){
		{
			noteSource = GlobalSetting.NoteSource.download;
			if(downloadSaveHashtable != null){
				for(int i=0;i<ProcedureSliceList.size();i++){
					List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>(); 
					ProcedureSliceList.get(i).getUserCreateObjectDictionaryArray();
					if(downloadSaveHashtable.containsKey(i+"")){
						for(HashMap<String, Object> map : downloadSaveHashtable.get(i+"")){
							try{
								int layerIndex = Integer.parseInt(map.get("LayerIndex").toString());
								if(layerIndex < 1000){
									layerIndex = layerIndex+1000;
								}
								map.put("LayerIndex", layerIndex);
							} catch(Exception e){
								
							}
							tempList.add(map);
						}
					}
					ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(tempList);
					ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
						
					
				}
				saveUserCreateObject(false);
			}
		}
	}
	
	public void changeNoteSource(){
		clearStepRecord();
		if(noteSource == GlobalSetting.NoteSource.local){
			noteSource = GlobalSetting.NoteSource.download;
			if(downloadSaveHashtable != null){
				Log.d("changeNoteSource","NoteSource=download");
				for(int i=0;i<ProcedureSliceList.size();i++){
					if(downloadSaveHashtable.containsKey(i+"")){
						for(HashMap<String, Object> map : downloadSaveHashtable.get(i+"")){
							if( !map.containsKey("IsPatch") || (map.containsKey("IsPatch") && !(map.get("IsPatch").equals("true") )) ){
								try{
									int layerIndex = Integer.parseInt(map.get("LayerIndex").toString());
									if(layerIndex < 1000){
										layerIndex = layerIndex+1000;
									}
									map.put("LayerIndex", layerIndex);
								} catch(Exception e){
									
								}
							}
							
							
						}
						
						ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(downloadSaveHashtable.get(i+""));
						ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
					}
					else{
						ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(null);
						ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
					}
					
				}
			} else{
				for(int i=0;i<ProcedureSliceList.size();i++){
					ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(null);
					ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
				}
			}
		}
		else{
			noteSource = GlobalSetting.NoteSource.local;
			if(localSaveHashtable != null){
				Log.d("changeNoteSource","NoteSource=local");
				for(int i=0;i<ProcedureSliceList.size();i++){
					if(localSaveHashtable.containsKey(i+"")){
						ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(localSaveHashtable.get(i+""));
						ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
					}
					else{
						ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(null);
						ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
					}
				}
			} else{
				for(int i=0;i<ProcedureSliceList.size();i++){
					ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(null);
					ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
				}
			}
		}
		
	}
	
	public void changeNoteSourceByString(String str){
		Log.i(DEV, "changeNoteSourceByString="+str);
		
		if(str == null || str.equals("")){
			Main.controller.downloadSaveHashtable = null;
			Main.controller.noteSource = GlobalSetting.NoteSource.local;
			Main.controller.changeNoteSource();
			return;
		}
		
		File file = new File(Config.getTargetDirectoryPath() + "/downloadSaveFile.xml"); //dst file
        
		file.delete();
        
        byte[] bc = str.getBytes();

        try {
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
            fos.write(bc);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(DEV, "FileNotFoundException e=" + e.toString());
        } catch (IOException e) {
            Log.e(DEV, "IOException e=" + e.toString());
        }
        if (file.exists()) {
            /** start xml parser **/
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = factory.newSAXParser();
                UserCreateObjectXmlParser xmlParser = new UserCreateObjectXmlParser(activity);
                parser.parse(file, xmlParser);
                Main.controller.downloadSaveHashtable = xmlParser.getHashTable();
                Main.controller.hasPatch = xmlParser.hasPatch;
                
                //scale notes to the current container height
                noteDoScale(Main.controller.downloadSaveHashtable);
                
                Log.i(DEV, "" + Main.controller.downloadSaveHashtable.toString());
                {
                	Main.controller.noteSource = GlobalSetting.NoteSource.local;
                	Main.controller.changeNoteSource();
                }
            }// try
            catch (ParserConfigurationException e) {
                Log.e(DEV, "ParserConfigurationException " + e.toString());
            } catch (SAXException e) {
                Log.e(DEV, "SAXException " + e.toString());
            } catch (IOException e) {
                Log.e(DEV, "IOException " + e.toString());
            }
        }
	}
	
	private void noteDoScale(HashMap<String, List<HashMap<String, Object>>> downloadSaveHashtable2) {
		for(String key : downloadSaveHashtable2.keySet()){
			Log.d(DEV,Integer.valueOf(key)+"");
			List<HashMap<String, Object>> list = downloadSaveHashtable2.get(key);
			if(list != null){
				for(HashMap<String, Object> map : list){
					if (map.containsKey("InitialTargetSize.Width") && map.containsKey("InitialTargetSize.Height") && map.containsKey("BoundaryPoint.Bounds.Location.X") && map.containsKey("BoundaryPoint.Bounds.Location.Y") && map.containsKey("BoundaryPoint.Bounds.Size.Width") && map.containsKey("BoundaryPoint.Bounds.Size.Height")) {
						int initialTargetSizeWidth = Integer.parseInt(map.get("InitialTargetSize.Width").toString());
						int initialTargetSizeHeight = Integer.parseInt(map.get("InitialTargetSize.Height").toString());
						

						float targetHeight = Main.controller.motherBoardContainer.getContainHeight();
						float zoom = targetHeight/initialTargetSizeHeight;
						
						double totalX = Double.parseDouble(map.get("BoundaryPoint.Bounds.Location.X").toString());
						double totalY = Double.parseDouble(map.get("BoundaryPoint.Bounds.Location.Y").toString());
						double width = Double.parseDouble(map.get("BoundaryPoint.Bounds.Size.Width").toString());
						double height = Double.parseDouble(map.get("BoundaryPoint.Bounds.Size.Height").toString());

						map.remove("InitialTargetSize.Width");
						map.put("InitialTargetSize.Width", Math.round(initialTargetSizeWidth*zoom));
						map.remove("InitialTargetSize.Height");
						map.put("InitialTargetSize.Height", Math.round(initialTargetSizeHeight*zoom));

						map.remove("BoundaryPoint.Bounds.Location.X");
						map.put("BoundaryPoint.Bounds.Location.X", (int)Math.round(totalX*zoom));
						map.remove("BoundaryPoint.Bounds.Location.Y");
						map.put("BoundaryPoint.Bounds.Location.Y", (int)Math.round(totalY*zoom));

						map.remove("BoundaryPoint.Bounds.Size.Width");
						map.put("BoundaryPoint.Bounds.Size.Width", (int)Math.round(width*zoom));
						map.remove("BoundaryPoint.Bounds.Size.Height");
						map.put("BoundaryPoint.Bounds.Size.Height", (int)Math.round(height*zoom));

						if (map.containsKey("Points")) {
							int[] points = (int[]) map.get("Points");

							for (int num = 0; num < points.length; num++) {
								points[num] = (int) (points[num] * zoom);
							}
						}

						if (map.containsKey("StickyDraw.IntegerPathList")) {
							ArrayList<int[]> IntegerPathList = (ArrayList<int[]>)map.get("StickyDraw.IntegerPathList");
							ArrayList<int[]> sampleArray = new ArrayList<int[]>();
							for(int[] ary : IntegerPathList){

								int[] sample = new int[ary.length];
								for (int num = 0; num < ary.length; num++) {
									sample[num] = (int) (ary[num] * zoom);
								}
								sampleArray.add(sample);
							}

							map.remove("StickyDraw.IntegerPathList");
							map.put("StickyDraw.IntegerPathList", sampleArray);
						}
					}
				}
			}
		}
		
		
	}
	
	public void changeSinglePageNoteByString(String str){
		DebugMessage.functionLog(DEV,"changeSinglePageNoteByString");
		
		File file = new File(Config.getTargetDirectoryPath() + "/screenSyncSinglePageNote.xml"); //dst file
        
		file.delete();
		
		byte[] bc = str.getBytes();
		try {
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
            fos.write(bc);
            fos.close();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		try {
			UserCreateObjectXmlParser xmlParser = new UserCreateObjectXmlParser(activity);
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			parser.parse(file, xmlParser);
			Main.controller.hasPatch = xmlParser.hasPatch;
			
			HashMap<String, List<HashMap<String, Object>>> table = xmlParser.getHashTable();
			
			DebugMessage.informationLog(DEV,"changeSinglePageNoteByString",table.toString());
			
			for(String key : table.keySet()){

				Log.d(DEV,Integer.valueOf(key)+"");
				List<HashMap<String, Object>> list = table.get(key);
				if(list != null){
					for(HashMap<String, Object> map : list){
						if (map.containsKey("InitialTargetSize.Width") && map.containsKey("InitialTargetSize.Height") && map.containsKey("BoundaryPoint.Bounds.Location.X") && map.containsKey("BoundaryPoint.Bounds.Location.Y") && map.containsKey("BoundaryPoint.Bounds.Size.Width") && map.containsKey("BoundaryPoint.Bounds.Size.Height")) {
							int initialTargetSizeWidth = Integer.parseInt(map.get("InitialTargetSize.Width").toString());
							int initialTargetSizeHeight = Integer.parseInt(map.get("InitialTargetSize.Height").toString());
							
							float targetHeight = Main.controller.motherBoardContainer.getContainHeight();
							float zoom = targetHeight/initialTargetSizeHeight;
							
							double totalX = Double.parseDouble(map.get("BoundaryPoint.Bounds.Location.X").toString());
							double totalY = Double.parseDouble(map.get("BoundaryPoint.Bounds.Location.Y").toString());
							double width = Double.parseDouble(map.get("BoundaryPoint.Bounds.Size.Width").toString());
							double height = Double.parseDouble(map.get("BoundaryPoint.Bounds.Size.Height").toString());
							
							map.remove("InitialTargetSize.Width");
							map.put("InitialTargetSize.Width", (int)(initialTargetSizeWidth*zoom));
							map.remove("InitialTargetSize.Height");
							map.put("InitialTargetSize.Height", (int)(initialTargetSizeHeight*zoom));
							
							map.remove("BoundaryPoint.Bounds.Location.X");
							map.put("BoundaryPoint.Bounds.Location.X", (totalX*zoom));
							map.remove("BoundaryPoint.Bounds.Location.Y");
							map.put("BoundaryPoint.Bounds.Location.Y", (totalY*zoom));
							
							map.remove("BoundaryPoint.Bounds.Size.Width");
							map.put("BoundaryPoint.Bounds.Size.Width", (width*zoom));
							map.remove("BoundaryPoint.Bounds.Size.Height");
							map.put("BoundaryPoint.Bounds.Size.Height", (height*zoom));
							
							if (map.containsKey("Points")) {
								int[] originPoints = (int[]) map.get("Points");
								
								for (int num = 0; num < originPoints.length; num++) {
									originPoints[num] = (int) (originPoints[num] * zoom);
								}
							}
							
							if (map.containsKey("StickyDraw.IntegerPathList")) {
								ArrayList<int[]> IntegerPathList = (ArrayList<int[]>)map.get("StickyDraw.IntegerPathList");
								ArrayList<int[]> sampleArray = new ArrayList<int[]>();
								for(int[] ary : IntegerPathList){
									
									int[] sample = new int[ary.length];
									for (int num = 0; num < ary.length; num++) {
										sample[num] = (int) (ary[num] * zoom);
									}
									sampleArray.add(sample);
									
								}
								
								map.remove("StickyDraw.IntegerPathList");
								map.put("StickyDraw.IntegerPathList", sampleArray);
							}
						}
					}
				}
				ProcedureSliceList.get(Integer.valueOf(key)).userCreateObjectDictionaryArray = list;
				ProcedureSliceList.get(Integer.valueOf(key)).resetMotherboardUserCreateObjectDictionaryArray();
			}
		}// try
        catch (ParserConfigurationException e) {
        	e.printStackTrace();
        	Log.e(DEV, "ParserConfigurationException " + e.toString());
        } catch (SAXException e) {
        	e.printStackTrace();
        	Log.e(DEV, "SAXException " + e.toString());
        } catch (IOException e) {
        	e.printStackTrace();
        	Log.e(DEV, "IOException " + e.toString());
        } catch (NumberFormatException e) {
        	e.printStackTrace();
        	Log.e(DEV, "NumberFormatException " + e.toString());
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.e(DEV, "Exception " + e.toString());
        }
	}

}
