/*
 * Keeps a local log of reading events, one JSON object per line, and later uploads and removes it.
 * addBookRecord combines the device and account fields from buildHeader with book, page, message
 * and a timestamp, and saveRecord and appendLog add that as one line to the file at logFilePath.
 * uploadLog reads the file on a background thread, parses each line back into a JSON object, posts
 * them together as one JSON array and then deletes the file. deleteLog removes the file without
 * sending it.
 */
package jalsanor.hamastars.ebook.Record;

import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.Web.JSONOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

//記錄Log檔案，並上傳Log檔案的資訊至伺服器端。
public class LogRecord {
	private static final String TAG = "LogRecord";
	/**
	 * The log sits in a Log folder under the configured root; appendLog creates the file but not
	 * that folder.
	 */
	private static String logFilePath = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "Log" + File.separator + "log.txt";
	
	/**
	 * Cached device details: an empty string means the value has not been looked up yet, so
	 * buildHeader reads each one on first use.
	 */
	private static String versionName = "";
	private static String osVersion   = "";
	private static String brand       = "";
	private static String model       = "";
	
	public static String bookID = "";
	
	/**
	 * Returns a new map on each call, so callers can add their own fields without affecting other
	 * records.
	 */
	public static HashMap<String , Object> buildHeader(){
		
		if (osVersion.equals("")) {
			osVersion = Build.VERSION.RELEASE;
		}
		
		if(versionName.equals("")) {
			// If the package lookup fails, versionName stays empty and is looked up again on the
			// next call.
			try {
				versionName = GlobalSetting.currentActivity.getPackageManager().
				getPackageInfo(GlobalSetting.currentActivity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		if (brand.equals("")) {
			brand = android.os.Build.BRAND;
		}
		
		if (model.equals("")) {
			model = Build.MODEL;
		}
		
		HashMap<String , Object> header = new HashMap<String, Object>();
		header.put("os"     , "Android(" + osVersion +")");
		header.put("version", versionName);
		header.put("brand"  , brand);
		header.put("model"  , model);
		// The account is read fresh on each call rather than cached, so records follow whichever
		// user is currently logged in.
		header.put("userId" , GlobalSetting.Account);
		return header;
	}
	
	public static void addBookRecord(String bookId , int page , String message){
		
		HashMap<String , Object> recordObj = buildHeader();
		
		recordObj.put("bookId"  , bookId);
		recordObj.put("page"    , page + "");
		recordObj.put("message" , message);
		
		// The pattern gives local time with milliseconds and a numeric zone offset such as +0800.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ" , Locale.TAIWAN);//如果格式寫錯的話會拋出IlleagalArgumentException
		recordObj.put("time"    , sdf.format(new Date()));
		saveRecord(recordObj);
	}
	
	private static void saveRecord(HashMap<String , Object> recordObj){
		StringBuilder log = new StringBuilder();
		// JSONObject escapes line breaks inside values, so each record stays on a single line,
		// which uploadLog's split on "\n" depends on.
		log.append(JSONOperation.hashMapToJsonObject(recordObj).toString());
		appendLog(log.toString());
	}
	
	public static void deleteLog(){
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				File logFile = new File(logFilePath);
				if(logFile.exists()){
					logFile.delete();
				}
			}
		}).start();
	}
	
	public static void uploadLog(){
		
		final File logFile = new File(logFilePath);
		if(logFile.exists()){//如果Log檔存在的話，將檔案內容上傳。
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					
					// The existence check runs on the caller's thread, but reading the file and
					// the network post run on this worker thread.
					String logFileContent = FileOperation.readDataFromFile(logFilePath);
					String[] logs = logFileContent.split("\n");
					
					if (logs != null && logs.length > 0) {
						JSONArray postArray = new JSONArray();
						
						for(int i = 0 ; i < logs.length ; i++){
							// Any line that does not parse as JSON, such as an empty one, is
							// dropped silently while the rest are still sent.
							try {
								JSONObject log = new JSONObject(logs[i]);
								postArray.put(log);
							} catch (JSONException e) {
							}
						}
						
						HashMap<String , String> header = new HashMap<String, String>();
						header.put("Authorization", GlobalSetting.loginToken);
						
						HttpClient client = new HttpClient(Config.HOST_URL + "/api/UserOperator/SaveOperatorDataList" , header);
						client.setPost(postArray.toString() , "application/json");
						client.getResult();
						
						// The file is removed after getResult returns, so the records that were
						// posted are no longer kept locally.
						logFile.delete();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Opens the file in append mode for each call and closes it again, writing the text followed
	 * by the platform line separator.
	 */
	private static void appendLog(String text) { 
		
	   File logFile = new File(logFilePath);
	   if (!logFile.exists()){
	      try{
	         logFile.createNewFile();
	      }
	      catch (IOException e){
	    	  DebugMessage.errorLog(TAG, "appendLog", "IOException = " + e.toString());  
	      }
	   }
	   
	   try{
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(text);
	      buf.newLine();
	      buf.close();
	   }
	   catch (IOException e){
		   DebugMessage.errorLog(TAG, "appendLog", "IOException = " + e.toString());
	   }
	}
}
