/*
 * Records one reading session of a book in the target directory. Constructing the object starts a
 * background thread that loads the serialized counters from Count.dat, adds one read plus the
 * seconds elapsed since startBookTime, and writes them back. It then reports the totals as XML to
 * a web service and deletes the file when the reply is "true" or "True". The file therefore keeps
 * only totals the server has not yet accepted, and counting restarts from zero after a successful
 * report. The thread reads path, fileName, startBookTime and webservice, which the constructor
 * assigns before starting it.
 */
package jalsanor.hamastars.ebook.Thread;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jalsanor.hamastars.ebook.BookReadCount.BookCountData;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.WebService;

public class BookReadCountThread {
	BookCountData data;
	String DEV = "BookReadCountThread";
	String path,fileName;
	long startBookTime;
	WebService webservice;
	private Thread clientServer = new Thread() {        
        public void run() {
        	data = readFile();
        	// readFile returns null when the file is missing, unreadable or of another type, so
        	// counting starts fresh.
        	if(data==null){
        		data = new BookCountData();
        		data.count = 0;
        		data.totalReadTime = 0;
        	}
        	Log.d(DEV,"data.Count="+data.count +"   data.totalReadTime="+data.totalReadTime);
        	data.count ++;
        	// Milliseconds become whole seconds, truncated; e.g. 125,400 ms adds 125.
        	int usedTime = (int) (System.currentTimeMillis() - startBookTime)/1000;
        	data.totalReadTime += usedTime;
        	// Saving before the report keeps the new totals if the request fails.
        	saveFile(data);
        	String webServiceReport = webservice.getWebServiceReportString("doc", getSendString(data));
        	Log.d(DEV,"webServiceReport="+webServiceReport);
        	// Only these two exact replies count as success; any other reply leaves the file, so
        	// the next session adds to it.
        	if(webServiceReport.equals("true")||webServiceReport.equals("True")){
        		File file = new File(path);
        		file.delete();
    		}
        }
	};
	public BookReadCountThread(long startBookTime){
		this.path = Config.getTargetDirectoryPath()+"/"+"Count.dat";
		this.startBookTime = startBookTime;
		// The book id is the last segment of the target directory path; e.g. ".../books/ABC" gives
		// "ABC".
		fileName = Config.getTargetDirectoryPath().substring(Config.getTargetDirectoryPath().lastIndexOf("/")+1,Config.getTargetDirectoryPath().length());
		webservice = new WebService(Config.bookReadCountURL, Config.bookReadCountMethod);
		// The thread is started last, after every field it reads has been assigned.
		clientServer.start();
	}
	/**
	 * Overwrites Count.dat with the given data. Exceptions are only printed, so a failed save goes
	 * unnoticed by the thread.
	 */
	public void saveFile(BookCountData data){
		try {
			Log.d(DEV,"save path="+path);
			FileOutputStream fileOut =  new FileOutputStream(path);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(data);
			out.close();
			fileOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Returns null on each caught failure, including the missing file of a first session.
	 */
	public BookCountData readFile(){
		try{
			Log.d(DEV,"read path="+path);
			FileInputStream filein=new FileInputStream(path);
			ObjectInputStream in = new ObjectInputStream(filein);
			BookCountData data = (BookCountData) in.readObject();
			return data;
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
			Log.e(DEV,"FileNotFoundException e="+e.toString());
		}
		catch(IOException e){
			e.printStackTrace();
			Log.e(DEV,"IOException e="+e.toString());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(DEV,"ClassNotFoundException e="+e.toString());
		}
		catch (ClassCastException e) {
			e.printStackTrace();
			Log.e(DEV,"ClassCastException e="+e.toString());
		}
		return null;
	}
	/*
	 * Web Service Function Start
	 */
	private String getSendString(BookCountData data) {
		// Builds the request body: account, encoded password, book id, read count and total read
		// time in seconds.
		StringBuffer sb = new StringBuffer();
		sb.append("<UserData>");
		sb.append("<LoginID>");//--User ID--
		sb.append(GlobalSetting.Account);
		sb.append("</LoginID>");
		sb.append("<PassWord>");//--User Password--
		sb.append(CipherUtility.getEncodePassword(GlobalSetting.PassWord));
		sb.append("</PassWord>");
		sb.append("<BookID>");//--Book ID--
		// The id suffix depends on the platform; e.g. "ABC" is sent as "ABC.apa" on Tablet and
		// "ABC.aph" otherwise.
		if(Config.platForm==GlobalSetting.PlatForm.Tablet)sb.append(fileName+".apa");
		else sb.append(fileName+".aph");
		sb.append("</BookID>");
		sb.append("<ReadCount>");//--ReadCount--
		sb.append(data.count);
		sb.append("</ReadCount>");
		sb.append("<ReadTime>");//--ReadTime--
		sb.append(data.totalReadTime);
		sb.append("</ReadTime>");
		sb.append("</UserData>");
		// the request holds the account and password, so only its size is logged
		Log.d(DEV, "sendStr length = " + sb.length());
		return sb.toString();
	}
}
