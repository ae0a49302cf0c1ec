package jalsanor.hamastars.ebook;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import org.xmlpull.v1.XmlSerializer;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.EmbeddedObject.EmbeddedObject;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyle;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyleObject;
import jalsanor.hamastars.ebook.GoEzB.Controller.IndexCreator;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.WhiteBoardObject.AudioMemoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.DialogFrameObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PanoramaObject.PanoramaObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RotationImageObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SlideshowObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.WhiteBoardObject.photo.PhotoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollObjectBase;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.database.NoteData;
import jalsanor.hamastars.ebook.database.NoteDataOperator;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class Controller {
	String DEV = "Controller";
	

	//save to local or to download 
	public GlobalSetting.NoteSource noteSource;
	
	public List<GeneralProcedureSlice> ProcedureSliceList;

	
	/**
	 * Points arrive as a flat int array of x,y pairs, e.g. {10,20,30,40} gives two Point elements
	 * (10,20) and (30,40); with an odd length the last value is skipped.
	 */
	public void setPointsToSerializer(Object points, XmlSerializer serializer) {
		
		int[] pts = (int[])points;
		try {
			serializer.startTag("", "Points");
			for (int i = 0; i < pts.length/2; i++) {
				
				
				serializer.startTag("", "Point");
				serializer.attribute("", "X", String.valueOf( pts[i*2] ));
				serializer.attribute("", "Y", String.valueOf( pts[i*2 + 1] ));
				serializer.endTag("", "Point");
			}
			serializer.endTag("", "Points");
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Every loaded slice writes its whiteboard out first, so the index and the title image built
	 * below come from the current page state.
	 */
	public void saveIndexXML()
	{
		
        //暫存的wb儲存出去
		for(GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList){
			if(currentProcedureSlice.isLoaded){
				currentProcedureSlice.saveWB();
			}
		}
		
		// The title image is always taken from the first slice, so ProcedureSliceList must hold at
		// least one slice here.
		String title=ProcedureSliceList.get(0).sectionDictionary.get("ImageFileName").toString();
		Log.d("0618","imagePath="+title);
		String path=Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator;
		
		// Resources are stored as .dat, so another extension is swapped out, e.g. "cover.png"
		// becomes "cover.dat"; a name with no dot would make substring throw.
		if(title.endsWith(".dat")==false)
		{
			title=title.substring(0,title.lastIndexOf("."))+".dat";
		}
		File folder =new File(path+title);
		if(folder.exists())
		{
			// The old TitlePage.dat is deleted before the copy so the title page is always
			// replaced by the current first page image.
			File to=new File(path+"TitlePage.dat");
			//先刪掉舊的
			if(to.exists())
				to.delete();
			FileOperation.copyFile(path+title, path+"TitlePage.dat"); 	
		}
		//設圖片更新
		FliperBookCase.ImgObjPackage iopTitle= FliperBookCase.ImgObjDic.get(Config.getTargetDirectoryPath());	
		// Dropping the cached entry and sending message 6 to the child handler makes the bookcase
		// reload the cover instead of showing the stale bitmap.
		if(iopTitle!=null)
		{
			FliperBookCase.bookCache.fastMap.remove(iopTitle.data.FilePath);
			Message msg_fromUI2Module=CommonThread.ChildHandler.obtainMessage(6,iopTitle);
			CommonThread.ChildHandler.sendMessage(msg_fromUI2Module);
		}
		
		IndexCreator.saveIndexXML((ArrayList)ProcedureSliceList);

		// The EmptyBook marker is removed only after the index has been written, so the book no
		// longer counts as empty.
		File file = new File(Config.getTargetDirectoryPath()+File.separator+Config.EmptyBook);
		if (file.exists()) {
			file.delete();
		}		
	}
	
	
	/**
	 * Builds the note XML for the whole book in memory without writing a file; on an IOException
	 * it returns an empty ProcedureSliceList document.
	 */
	public String getWholeBookNoteXMLString() {
		
		String wholeBookNoteXMLString;
		
		try {
			
			
			HashMap<String, List<HashMap<String, Object>>> _localSaveHashtable = new HashMap<String, List<HashMap<String, Object>>>();
			// Loaded slices save first so their object dictionaries are current; slices with a
			// null array are left out of the output.
			for (GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList) {

				if (currentProcedureSlice.isLoaded) {

					currentProcedureSlice.save();
				}

				if (currentProcedureSlice.getUserCreateObjectDictionaryArray() != null)
					_localSaveHashtable.put("" + currentProcedureSlice.sliceIndex,
									currentProcedureSlice.getUserCreateObjectDictionaryArray());

			}

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter wholeBookNoteStringBuilder = new StringWriter();

			serializer.setOutput(wholeBookNoteStringBuilder);

			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "ProcedureSliceList");

			// Pages come out in HashMap key order, not in page order; each key is the slice index
			// as a string.
			Set<String> userCreateObjectPageKeySet = _localSaveHashtable.keySet();
			for (String pageKey : userCreateObjectPageKeySet) {
				List<HashMap<String, Object>> userCreateObjectListToSave = _localSaveHashtable.get(pageKey);

				serializer.startTag("", "ProcedureSlice");
				serializer.attribute("", "page", pageKey);
				Log.d("hashtable", "" + pageKey);
				serializer.startTag("", "UserCreateObjectList");
				for (int i = 0; i < userCreateObjectListToSave.size(); i++) {
					serializer.startTag("", "UserCreateObject");
					Object tempObject = null;
					HashMap<String, Object> tempHashtable = userCreateObjectListToSave.get(i);
					if (tempHashtable != null) {
						Set<String> keySet = tempHashtable.keySet();
						// Plain values must all be written as attributes before any child element,
						// because once a child tag starts the serializer no longer accepts
						// attributes on the parent. Points and path lists therefore go in the
						// second loop, and State and Save are never written.
						for (String key : keySet) {

							if (key.equals("Points") == false
									&& key.equals("StickyDraw.IntegerPathList") == false
									&& key.equals("State") == false
									&& key.equals("Save") == false) {
								tempObject = tempHashtable.get(key);
								serializer.attribute("", key, tempObject.toString());
								Log.d("hashtable", "\t" + key+ " obj=" + tempObject.toString()
										+ " class=" + tempObject.getClass());
								// resDictionary maps the file name without its extension to the
								// full name, e.g. "3_ab.dat" is stored under "3_ab".
								if (key.equals("XFileName")) {
									GlobalSetting.resDictionary.put(tempObject
											.toString().substring(
													0,
													tempObject.toString()
															.lastIndexOf(".")),
											tempObject.toString().toString());
								}
							}
						}

						for (String key : keySet) {
							tempObject = tempHashtable.get(key);

							if (key.equals("Points")) {
								setPointsToSerializer(tempObject, serializer);
							} else if (key.equals("StickyDraw.IntegerPathList")) {
								setPathListToSerializer(tempObject, serializer);
							}
						}
					}
					serializer.endTag("", "UserCreateObject");
				}

				serializer.endTag("", "UserCreateObjectList");
				serializer.endTag("", "ProcedureSlice");
			}
			serializer.endTag("", "ProcedureSliceList");
			serializer.endDocument();

			wholeBookNoteXMLString = wholeBookNoteStringBuilder.toString();
		}
		catch (IOException e) {
			wholeBookNoteXMLString = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><ProcedureSliceList></ProcedureSliceList>";
			Log.e(DEV, "getWholeBookNoteXMLString " + e.toString());
		}
		return wholeBookNoteXMLString;
	}
	
	
	public HashMap<String, List<HashMap<String, Object>>> localSaveHashtable = null;
	public HashMap<String, List<HashMap<String, Object>>> downloadSaveHashtable = null;
	public List<File> unsavedExternalFileList;
	public List<File> shouldBeDeletedExternalFileList;
	
	public List<UserCreateObject> unsavedExternalUserCreateObjectList;
	public List<UserCreateObject> shouldBeDeletedUserCreateObjectList;
	/**
	 * Removes the files owned by an object being deleted. Returns true only when the object was
	 * still in the unsaved list and was taken out of it; EmbeddedObject always returns false.
	 */
	private boolean deleteExternalSourceFile(UserCreateObject userCreateObject)
	{	
		if(userCreateObject instanceof PhotoObject)
		{
			// Photo and dialog frame files are kept when another live object still points at the
			// same XFileName.
			if(resourceHasUseChecked(userCreateObject) == false)
				((PhotoObject) userCreateObject).deleteSourceFile();
			if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
			Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
			{
				Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
				return true;
			}
			

		}else if(userCreateObject instanceof AudioMemoObject)
		{
			((AudioMemoObject) userCreateObject).deleteSourceFile();
			
			if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
			Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
			{
				Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
				return true;
			}

		}
		else if(userCreateObject instanceof VideoObjectV3){

			((VideoObjectV3) userCreateObject).deleteSourceFile();
			
			if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
					Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
					{
						Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
						return true;
					}

		}
		

        
        else if(userCreateObject instanceof PictureScrollObjectBase){

			//刪除pictureScroll的檔案
			PictureScrollObjectBase pictureScrollObjectBase = (PictureScrollObjectBase)userCreateObject;
			
			// Multi-image objects own every file in XFileNameList as well as their own XFileName,
			// and each one is deleted directly.
			ArrayList<HashMap<String, Object>> tempXFileNameList=(ArrayList<HashMap<String, Object>>)pictureScrollObjectBase.getAttribute().get("XFileNameList");
			if (tempXFileNameList!=null) {
				for (int i = 0; i < tempXFileNameList.size(); i++) {
					String xFileName = tempXFileNameList.get(i).get("XFileName").toString();
					File sourceFile = new File(Main.loader.getFilePath(xFileName));
					if (sourceFile.exists())
						sourceFile.delete();	
				}						
			}
			
			if( pictureScrollObjectBase.getAttribute().containsKey("XFileName") )
			{
				String xFileName = pictureScrollObjectBase.getAttribute().get("XFileName").toString();
				File sourceFile = new File(Main.loader.getFilePath(xFileName));
				if (sourceFile.exists())
					sourceFile.delete();				
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }			
        }        
		else if(userCreateObject instanceof RotationImageObject)
		{
			//刪除RotationImage的檔案
			RotationImageObject rotationImageObject = (RotationImageObject)userCreateObject;
			ArrayList<HashMap<String, Object>> tempXFileNameList=(ArrayList<HashMap<String, Object>>)rotationImageObject.getAttribute().get("XFileNameList");
			if (tempXFileNameList!=null) {
				for (int i = 0; i < tempXFileNameList.size(); i++) {
					String xFileName = tempXFileNameList.get(i).get("XFileName").toString();
					File sourceFile = new File(Main.loader.getFilePath(xFileName));
					if (sourceFile.exists())
						sourceFile.delete();					
				}						
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }				
		}
		else if(userCreateObject instanceof SlideshowObject)
		{
			//刪除SlideShow的檔案
			SlideshowObject slideshowObject = (SlideshowObject)userCreateObject;
			ArrayList<HashMap<String, Object>> tempXFileNameList=(ArrayList<HashMap<String, Object>>)slideshowObject.getAttribute().get("XFileNameList");
			if (tempXFileNameList!=null) {
				for (int i = 0; i < tempXFileNameList.size(); i++) {
					String xFileName = tempXFileNameList.get(i).get("XFileName").toString();
					File sourceFile = new File(Main.loader.getFilePath(xFileName));
					if (sourceFile.exists())
						sourceFile.delete();
				}						
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }				
		}
		else if(userCreateObject instanceof PanoramaObject)
		{
			//刪除Panorama的檔案
			PanoramaObject panoramaObject = (PanoramaObject)userCreateObject;
			ArrayList<HashMap<String, Object>> tempXFileNameList=(ArrayList<HashMap<String, Object>>)panoramaObject.getAttribute().get("XFileNameList");
			if (tempXFileNameList!=null) {
				for (int i = 0; i < tempXFileNameList.size(); i++) {
					String xFileName = tempXFileNameList.get(i).get("XFileName").toString();
					File sourceFile = new File(Main.loader.getFilePath(xFileName));
					if (sourceFile.exists())
						sourceFile.delete();
				}						
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }				
		}
		else if (userCreateObject instanceof DialogFrameObject)
		{
			//刪除DialogFrame的檔案
			if(resourceHasUseChecked(userCreateObject) == false)
				((DialogFrameObject) userCreateObject).deleteSourceFile();
			if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
					Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
					{
						Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
						return true;
					}
				
		}	
		else if(userCreateObject instanceof InteractiveBoardStyleObject)
		{
			InteractiveBoardStyleObject obj=(InteractiveBoardStyleObject)userCreateObject;
			String path=Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator;
			//原來style的數目減１ ,檢查數目有沒有為0,判斷是否要刪除style檔
			int pre=InteractiveBoardStyle.getSelf().styleUsedNumber.get(Integer.parseInt(obj.getAttribute().get("StyleID").toString()));
			InteractiveBoardStyle.getSelf().styleUsedNumber.put(Integer.parseInt(obj.getAttribute().get("StyleID").toString()), pre-1);
						
			if(	InteractiveBoardStyle.getSelf().styleUsedNumber.get(Integer.parseInt(obj.getAttribute().get("StyleID").toString()))<=0)
			{
				shouldBeDeletedExternalFileList.add(new File(path+obj.getAttribute().get("FileName").toString()));
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }	
			
		}
		else if(userCreateObject instanceof EmbeddedObject)
		{
			// Embedded files are only queued for deletion; the loop in saveUserCreateObject
			// deletes them.
			String[] embeddedFiles=((EmbeddedObject)userCreateObject).getFileNameList();
			for(int i=0;i<embeddedFiles.length;i++)
			{
				File should =new File(Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator+embeddedFiles[i]);
				Main.controller.shouldBeDeletedExternalFileList.add(should);
			}
		}
		
		return false;
		
	}
    /**
     * Returns true when some other object on any page uses the same XFileName and is not itself
     * waiting to be deleted. Loaded slices are saved first so their dictionaries are current.
     */
    private boolean resourceHasUseChecked(UserCreateObject userCreateObject)
    {
        for(GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList){
            if(currentProcedureSlice.isLoaded){
                currentProcedureSlice.save();
            }
            
            if(currentProcedureSlice.getUserCreateObjectDictionaryArray() != null){
        		//掃每頁的UserCreateObject
				for(HashMap<String, Object> tempHashtable : currentProcedureSlice.getUserCreateObjectDictionaryArray())
				{
					//判斷是不是有XFileName
					if(tempHashtable.containsKey("XFileName"))
					{
						//其他物件也參考到同一個檔案，且該物件不在待刪除清單中，表示檔案仍在使用
						if(userCreateObject.getIdentifier().equals(tempHashtable.get("Identifier"))==false && 
								tempHashtable.get("XFileName").equals(userCreateObject.getXFileName()) )
						{
							boolean deleteTag=false;
							// An object that is also about to be deleted does not keep the file
							// alive.
							for(UserCreateObject userObj:Main.controller.shouldBeDeletedUserCreateObjectList)
							{
								if(userObj.getIdentifier().equals(tempHashtable.get("Identifier")))
								{
									deleteTag=true;
									break;
								}
							}
							if(deleteTag==false)
								return true;
						}
					}
				}
			}
        }
        return false;
    }
	/**
	 * Gives every XFileName its own copy named sliceIndex_UUID.dat, e.g. "3_<uuid>.dat", so
	 * objects no longer share one resource file.
	 */
	public void copyExternalUserCreateObject()
	{
		String resourcePath=Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator;
		for (GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList) {
			if(currentProcedureSlice.getUserCreateObjectDictionaryArray() != null){
				for(int i=0;i<currentProcedureSlice.getUserCreateObjectDictionaryArray().size();i++)
				{
					HashMap<String, Object> tempHashtable = currentProcedureSlice.getUserCreateObjectDictionaryArray().get(i);
					Set<String> keySet = tempHashtable.keySet();
					for (String key : keySet) 
					{

						if (key.equals("XFileName")) 
						{
							//取得物件想要搬移的imageFileName
							//copy來也有可能是png，要轉成Dat
							String imageFileName=tempHashtable.get(key).toString();
							String newFileName=Integer.toString(currentProcedureSlice.sliceIndex)+"_"+UUID.randomUUID().toString()+".dat";
							// A pasted entry may still name a png when only the .dat exists, so
							// the name falls back to the .dat form; when neither exists the entry
							// is left unchanged.
							if(new File(resourcePath+imageFileName).exists()==false)
								imageFileName=imageFileName.substring(0,imageFileName.lastIndexOf("."))+".dat";
							if(new File(resourcePath+imageFileName).exists())
							{
								//從原本的路徑copy到新的路徑檔名，為pageNum_UUID.dat
								FileOperation.copyFile(resourcePath+imageFileName, resourcePath+newFileName);
								
								tempHashtable.put(key, newFileName);
								// Objects waiting to be deleted whose XFileName contains the old
								// base name are moved to the new copy, so deleting them later
								// removes that copy.
								for (int j = 0; j < shouldBeDeletedUserCreateObjectList.size(); j++) 
								{

									if(shouldBeDeletedUserCreateObjectList.get(j).getXFileName()!=null && 
									shouldBeDeletedUserCreateObjectList.get(j).getXFileName().contains(imageFileName.substring(0, imageFileName.lastIndexOf("."))))
										shouldBeDeletedUserCreateObjectList.get(j).setXFileName(newFileName);
								
								}
							
							}
						}
					}
				}
			}
			
		}
	}
	/**
	 * t controls whether the success message is shown after the file has been written.
	 */
	public void saveUserCreateObject(boolean t)
	{
		Log.d(DEV, "saveUserCreateObject");
		try{
		
		// Undo and redo history is cleared before saving, so no step can be undone past this save.
		clearStepRecord();//clear all operation record for undo and redo
		
		HashMap<String, List<HashMap<String, Object>>> _localSaveHashtable = new HashMap<String, List<HashMap<String, Object>>>();
		for (GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList)
		{
			if(currentProcedureSlice.isLoaded)
			{
				currentProcedureSlice.save();
			}	
			if(currentProcedureSlice.getUserCreateObjectDictionaryArray()!=null)
			{
				_localSaveHashtable.put(""+currentProcedureSlice.sliceIndex, currentProcedureSlice.getUserCreateObjectDictionaryArray());
			
			}
		}
		//刪除要移除的UserCreateObjectList裡的native檔案
		for (int i = 0; i < shouldBeDeletedUserCreateObjectList.size(); i++) 
		{
			deleteExternalSourceFile(shouldBeDeletedUserCreateObjectList.get(i));	
		}
		for(int i=0;i<shouldBeDeletedExternalFileList.size();i++)
		{
			if(shouldBeDeletedExternalFileList.get(i).exists())
			{
				shouldBeDeletedExternalFileList.get(i).delete();	
			}
		}
		

		// The pending lists are emptied only after their files have been handled; emptying them
		// earlier would leave those files behind on disk.
		unsavedExternalFileList.clear();
		shouldBeDeletedExternalFileList.clear();
		shouldBeDeletedUserCreateObjectList.clear();
		unsavedExternalUserCreateObjectList.clear();
		
		
		String path="";
		// The overwrite setting takes precedence over noteSource. The saved time is 14 digits in
		// yyyyMMddHHmmss form, and with the cipher setting on the output path is replaced by one
		// under the cipher data directory.
		if(Config.isSaveAlwaysOverwriteUserCreateXML)
		{
			path=Config.getTargetDirectoryPath()+File.separator+Config.userCreateObjectDirectoryName+File.separator+Main.currentNoteID+File.separator+Config.userCreateObjectDictionaryFileName+".xml";
			NoteData noteEntity = NoteDataOperator.Notes.getNoteByNoteID(GlobalSetting.dataOpenHelper, Main.currentNoteID);
			noteEntity.setSavedTime(new  SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new   Date()));
			NoteDataOperator.Notes.updateNote(GlobalSetting.dataOpenHelper, noteEntity);
			if(Config.isLeadconnCipher)
				path=Config.lcde.mycp_data_dir+File.separator+Config.getTargetDirectoryPath()+"/userCreateObjectDictionary.xml";	
			localSaveHashtable=_localSaveHashtable;
		}
		else if(noteSource == GlobalSetting.NoteSource.local)
		{
			path=Config.getTargetDirectoryPath()+File.separator+Config.userCreateObjectDirectoryName+File.separator+Main.currentNoteID+File.separator+Config.userCreateObjectDictionaryFileName+".xml";
			localSaveHashtable=_localSaveHashtable;
			NoteData noteEntity = NoteDataOperator.Notes.getNoteByNoteID(GlobalSetting.dataOpenHelper, Main.currentNoteID);
			noteEntity.setSavedTime(new  SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new   Date()));
			NoteDataOperator.Notes.updateNote(GlobalSetting.dataOpenHelper, noteEntity);
		}
		else
		{
			// Notes from a download go to downloadSaveFile.xml and never touch the note database.
			path=Config.getTargetDirectoryPath()+"/downloadSaveFile.xml";
			downloadSaveHashtable=_localSaveHashtable;
		}
		

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter wholeBookNoteStringBuilder = new StringWriter();

		serializer.setOutput(wholeBookNoteStringBuilder);

		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "ProcedureSliceList");
		
		Set<String> userCreateObjectPageKeySet = _localSaveHashtable.keySet();
		for(String pageKey : userCreateObjectPageKeySet)
		{
			List<HashMap<String, Object>> userCreateObjectListToSave  = _localSaveHashtable.get(pageKey);
			
			serializer.startTag("", "ProcedureSlice");
			serializer.attribute("", "page", pageKey);
			// Class date, name and colour are added only for pages that have an entry in
			// classProgress.
			if(Main.main.classProgress!=null && Main.main.classProgress.containsKey(Integer.parseInt(pageKey)))
			{
				HashMap<String, String> singleClassProgressSettingTable=Main.main.classProgress.get(Integer.parseInt(pageKey));
				serializer.attribute("", "classDate", singleClassProgressSettingTable.get("classDate"));
				serializer.attribute("", "className", singleClassProgressSettingTable.get("className"));
				serializer.attribute("", "classColor", singleClassProgressSettingTable.get("classColor"));
			}
			
			Log.d("hashtable",""+pageKey);
			serializer.startTag("", "UserCreateObjectList");
			for (int i = 0; i < userCreateObjectListToSave.size(); i++) {
				serializer.startTag("", "UserCreateObject");
				Object tempObject = null;
				HashMap<String, Object> tempHashtable = userCreateObjectListToSave.get(i);
				if (tempHashtable != null)
				{
					Set<String> keySet = tempHashtable.keySet();
					for (String key : keySet) 
					{

						// Attributes come before child elements for the same reason as in
						// getWholeBookNoteXMLString.
						if (key.equals("Points") == false
								&& key.equals("StickyDraw.IntegerPathList") == false
								&& key.equals("State") == false
								&& key.equals("Save") == false) {
							tempObject = tempHashtable.get(key);

							serializer.attribute("", key, tempObject.toString());
							Log.d("hashtable", "\t" + key + " obj=" + tempObject.toString() + " class=" + tempObject.getClass());

							if (key.equals("XFileName")) {
								GlobalSetting.resDictionary.put(tempObject.toString().substring(0, tempObject.toString().lastIndexOf(".")),
										tempObject.toString().toString());
							}
						}
					}

					for (String key : keySet) {
						tempObject = tempHashtable.get(key);

						if (key.equals("Points")) {
							setPointsToSerializer(tempObject, serializer);
						} else if (key.equals("StickyDraw.IntegerPathList")) {
							setPathListToSerializer(tempObject, serializer);
						}
					}
				}
				serializer.endTag("", "UserCreateObject");
			}
			serializer.endTag("", "UserCreateObjectList");
			serializer.endTag("", "ProcedureSlice");
		}
		
		serializer.endTag("", "ProcedureSliceList");

		serializer.endDocument();
		
		// The whole document is built in memory first, so the file is opened only after
		// serialization has finished.
		Writer xwriter = new FileWriter(path);
		xwriter.write(wholeBookNoteStringBuilder.toString());	
		xwriter.close();
		
		if (t) saveSuccessMsg();
		
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			Log.e(DEV, "saveUserCreateObject " + ioe.toString());
		}

	}
}
