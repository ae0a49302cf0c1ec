/*
 * Keeps a local XML log of per-book read counts and read times, and uploads that log to a web
 * service. saveBookToXML picks the credentials (the global login, or else the saved UserData
 * file), reloads the stored entries with readXML, appends one entry and rewrites the whole file
 * with writeXML. getUploadXMLString rebuilds a Record document from the current global account and
 * the stored entries. The two thread fields send that document and delete the file when the
 * service answers "true" or "True". The books list, the book map and the LoginID/PassWord fields
 * are shared instance state that every read or save replaces.
 */
package jalsanor.hamastars.ebook.BookReadCount;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.BookReadCountParser;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.UserData;
import jalsanor.hamastars.ebook.utility.WebService;

public class CountController {
	
	String DEV = "CountController";
	Context context;
	WebService webservice;
	private HashMap<String, String> book;
	public List<HashMap<String, String>> books;
	/**
	 * The read-count log lives under the SD card root, while the user data file below sits under
	 * Config.RootDirectoryPath with no SD prefix.
	 */
	String targetFilePath = Config.SDCardRoot +"/"+ Config.ModifyRootDirectoryPath+"/bookReadCount.xml";
	String userDataPath = Config.RootDirectoryPath+"/uD" + ".dat";
	File bookReadCountFile;
	/**
	 * Encoded credentials that writeXML puts into the file; saveBookToXML or loadPreUserData must
	 * set them before writeXML runs.
	 */
	String LoginID,PassWord;

	public CountController(Context context)
	{
		this.context = context;
		// Built once with the configured URL and method, and shared by both upload threads.
		webservice = new WebService(Config.bookReadCountURL, Config.bookReadCountMethod);
	}
	
	public String getUploadXMLString()
	{
		// Reloads the file so the upload reflects what is stored. Each map entry becomes an
		// attribute, so ID=7 and ReadCount=3 give <Book ID="7" ReadCount="3" ... />, in HashMap
		// iteration order. Credentials come from GlobalSetting here, not from the UserData section
		// of the file.
		readXML();
		StringBuffer sb = new StringBuffer();
		sb.append("<Record>");
		sb.append("<UserData>");
		sb.append("<LoginID>");
		sb.append(GlobalSetting.Account);
		sb.append("</LoginID>");
		sb.append("<PassWord>");
		sb.append(CipherUtility.getEncodePassword(GlobalSetting.PassWord));
		sb.append("</PassWord>");
		sb.append("</UserData>");
		
		sb.append("<Books>");
		// books is still null if no parse has ever succeeded, for example when the file does not
		// exist yet; then an empty <Books></Books> is sent.
		if(books != null)
		{
			for(int i=0;i<books.size();i++)
			{
				sb.append("<Book ");
				for(String key : books.get(i).keySet())
					sb.append(key+"="+"\""+books.get(i).get(key)+"\" ");
				sb.append(" />");
			}
		}
		sb.append("</Books>");
		
		sb.append("</Record>");
		Log.d(DEV,"getUploadXMLString length="+sb.length());
		return sb.toString();
	}
	
	
	/**
	 * Always appends a new entry and never merges with an existing one, so reading the same book
	 * twice stores two Book elements with the same ID.
	 */
	public void saveBookToXML(String bookID,String readCount,String readTime)
	{
		bookReadCountFile = new File(targetFilePath);
		
		//login
		if(GlobalSetting.isLogIn)
		{
			LoginID = GlobalSetting.Account;
			PassWord = CipherUtility.getEncodePassword(GlobalSetting.PassWord);
		}
		else
		{
			// loadPreUserData leaves the fields unchanged when it fails, so they can still be null
			// here; empty strings keep the serializer from receiving null.
			loadPreUserData();
			if(LoginID==null)
				LoginID = "";
			if(PassWord==null)
				PassWord = "";
			
		}
		
		// Reloading before the append keeps earlier entries, because writeXML rewrites the whole
		// file from books. If the parse fails, books keeps whatever it held before.
		readXML();
		if(books==null)
			books = new ArrayList<HashMap<String,String>>();
		book = new HashMap<String, String>();
		book.put("ID", bookID);
		book.put("ReadCount", readCount);
		book.put("ReadTime", readTime);
		books.add(book);
		writeXML();
	}

	public void readXMLToString()
	{
	}
	
	
	/**
	 * Parses with BookReadCountParser and replaces books with its result. Any parser or I/O error,
	 * including a missing file, is only logged and leaves books as it was.
	 */
	public void readXML()
	{
		try {
			bookReadCountFile = new File(targetFilePath);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();

			BookReadCountParser bookReadCountParser = new BookReadCountParser();

			saxParser.parse(bookReadCountFile, bookReadCountParser);
			books = bookReadCountParser.getBooks();
			if(books==null)
				books = new ArrayList<HashMap<String,String>>();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Log.e(DEV,"ParserConfigurationException "+e.toString());
		} catch (SAXException e) {
			e.printStackTrace();
			Log.e(DEV,"SAXException "+e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(DEV,"IOException "+e.toString());
		}
	}
	
	public void writeXML()
	{
		// The old file is deleted before serializing. If serializing or writing then throws
		// IOException, no file is left on disk.
		new File(targetFilePath).delete();
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			xmlSerializer.setOutput(writer);

			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "Record");
			
			xmlSerializer.startTag("", "UserData");
			
			xmlSerializer.startTag("", "LoginID");
			xmlSerializer.text(LoginID);
			xmlSerializer.endTag("", "LoginID");
			
			xmlSerializer.startTag("", "PassWord");
			xmlSerializer.text(PassWord);
			xmlSerializer.endTag("", "PassWord");
			
			xmlSerializer.endTag("", "UserData");
			
			xmlSerializer.startTag("", "Books");
			
			// books must be non-null here; saveBookToXML guarantees this before it calls.
			for(int i=0;i<books.size();i++)
			{
				xmlSerializer.startTag("", "Book");
				book = books.get(i);
				for(String key : book.keySet())
				{
					xmlSerializer.attribute("", key, book.get(key));
				}
				xmlSerializer.endTag("", "Book");
			}
			
			xmlSerializer.endTag("", "Books");
			
			xmlSerializer.endTag("", "Record");
			xmlSerializer.endDocument();

			// The file is written only after the whole document is complete in the StringWriter.
			FileWriter fw = new FileWriter(targetFilePath);
			fw.write(writer.toString());
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void loadPreUserData() {
		try {
			Log.d(DEV, "read path=" +userDataPath);
			FileInputStream inStream = new FileInputStream(userDataPath);
			// resolveClass accepts only classes that UserData can be assigned to, meaning UserData
			// itself or one of its supertypes. Any other class in the stream raises
			// InvalidClassException, which ends up in the IOException handler.
			ObjectInputStream oin = new ObjectInputStream(inStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> cls = super.resolveClass(desc);
					if (!cls.isAssignableFrom(UserData.class))
						throw new InvalidClassException(desc.getName(), "unexpected class in user data");
					return cls;
				}
			};
			UserData uD = (UserData) oin.readObject();
			LoginID = uD.LoginID;
			// Encoded the same way as GlobalSetting.PassWord on the logged-in path, so both
			// sources give the file the same form.
			PassWord = CipherUtility.getEncodePassword(uD.PassWord);
			if(LoginID==null)
				LoginID = "";
			if(PassWord==null)
				PassWord = "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(DEV,"FileNotFoundException e="+e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(DEV,"IOException e="+e.toString());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(DEV,"ClassNotFoundException e="+e.toString());
		} catch (ClassCastException e) {
			e.printStackTrace();
			Log.e(DEV,"ClassCastException e="+e.toString());
		}
	}
	/**
	 * Writes the object that loadPreUserData reads back, replacing any earlier file; errors are
	 * only printed.
	 */
	public void saveUserData(UserData uD) {
		try {
			Log.d(DEV, "save path=" +userDataPath);
			FileOutputStream fos = new FileOutputStream(userDataPath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(uD);
			oos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each Thread field is created once per controller, and a Java Thread can be started only
	 * once, so each upload can run at most once per CountController.
	 */
	public Thread clientServerWithResetLogin = new Thread()
	{
		public void run()
		{
			String webServiceReport = webservice.getWebServiceReportString("doc",getUploadXMLString());
			Log.d(DEV,"webServiceReport="+webServiceReport);
			// Only a literal "true" or "True" counts as success. Any other reply keeps the file,
			// so its entries are sent again on the next upload.
			if(webServiceReport.equals("true") || webServiceReport.equals("True"))//send successfully,clear the book Real Count XML file
			{
				new File(targetFilePath).delete();
			}
			// The login is cleared whatever the upload result was.
			GlobalSetting.isLogIn = false;
			GlobalSetting.Account = "";
			GlobalSetting.PassWord = "";
		}
	};
	
	/**
	 * Same upload as above, but leaves the login state untouched.
	 */
	public Thread clientServerWithoutResetLogin = new Thread()
	{
		public void run()
		{
			String webServiceReport = webservice.getWebServiceReportString("doc",getUploadXMLString());
			Log.d(DEV,"webServiceReport="+webServiceReport);
			if(webServiceReport.equals("true") || webServiceReport.equals("True"))//send successfully,clear the book Real Count XML file
			{
				new File(targetFilePath).delete();
			}
		}
	};
	
	
	
}
