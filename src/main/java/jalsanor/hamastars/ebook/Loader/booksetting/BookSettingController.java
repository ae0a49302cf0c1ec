/*
 * Keeps a book's per-page bookmarks, hidden pages and last reading page, reading them from an XML
 * settings file and writing them back. loadXML parses the file into a key/value dictionary, then
 * expands the ";"-separated page lists into two boolean arrays sized to the page count. Each
 * add/remove method flips one array slot, rebuilds the matching string and count, and writes the
 * string back into the dictionary. saveXML serializes whatever the dictionary holds, so edits
 * reach disk only when it is called.
 */
package jalsanor.hamastars.ebook.Loader.booksetting;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xmlpull.v1.XmlSerializer;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;

public class BookSettingController {
	final String DEV="BookSettingController";
	/**
	 * One flag per page index, sized in loadXML. Until loadXML runs it is null, and isHiddenPage
	 * then returns false.
	 */
	private boolean hiddenPageList[];
	boolean bookmarkList[];
	private HashMap<String, Object> dictionary;
	Context context;
	private SAXParserFactory saxFactory;
	private SAXParser saxParser;
	int sliceCount;
	/**
	 * Cached count and ";"-joined list of bookmarked page indices, kept in step with bookmarkList
	 * by the add/remove methods.
	 */
	int bookmarkpageCount=0;
	String bookMarkString="";
	private int hiddenPageCount=0;
	private String hiddenPageString="";
	
	
	public BookSettingController(Context _context) {
		context = _context;
		dictionary = new HashMap<String, Object>();
	}
	
	/**
	 * Must run before the add/remove methods, because it allocates both flag arrays with length
	 * _sliceCount. Any exception, such as a page index outside 0.._sliceCount-1 or a non-numeric
	 * entry, is only logged, and the arrays keep whatever flags were set before it.
	 */
	public void loadXML(int _sliceCount) {
		Log.d(DEV, "loadXML");
		try {
			sliceCount = _sliceCount;
			bookmarkList = new boolean[_sliceCount];
			hiddenPageList = new boolean[_sliceCount];
			saxFactory = SAXParserFactory.newInstance();
			saxParser = saxFactory.newSAXParser();
			BookSettingXmlParser handler = new BookSettingXmlParser(context);
			
			// For a single bundled book without expansion files, a saved .dat copy in the target
			// directory wins, and the asset .xml is the fallback. In the other configuration only
			// the .dat file is read.
			if (Config.resourceIsSingleBook && !Config.apkExpansionFilesEnable) {
				File xml = new File(Config.getTargetDirectoryPath() + File.separator + Config.bookSettingXML + ".dat");
				if (xml.exists()) {
					saxParser.parse(new FileInputStream(xml), handler);
				} else {
					saxParser.parse(Config.assetManager.open(Config.bookSettingXML + ".xml"), handler);
				}
			} else {
				File xml = new File(Config.getTargetDirectoryPath() + File.separator + Config.bookSettingXML + ".dat");
				// With no saved file, the method returns with every bookmark and hidden flag false
				// and the dictionary unchanged.
				if (!xml.exists()) return;
				FileInputStream fis = new FileInputStream(xml);
				saxParser.parse(fis, handler);
			}
			
			if (handler.dictionary != null) {
				dictionary = handler.dictionary;
				bookMarkString = "";
				if (dictionary.containsKey("BookMarkPages")) {
					String bookMarkedPage = dictionary.get("BookMarkPages").toString();
					// For example, "2;5;9" sets bookmarkList[2], [5] and [9], adds 3 to the count
					// and rebuilds the string as "2;5;9;" before the trailing ";" is cut.
					String [] bookMarkedPageArray =bookMarkedPage.split(";");
					for(String index:bookMarkedPageArray ){
						bookmarkList[Integer.parseInt(index)] = true;
						bookmarkpageCount++;
						bookMarkString +=index+";";
					}
					if(bookMarkString.endsWith(";")){
						bookMarkString = bookMarkString.substring(0, bookMarkString.length() - 1);
					}
					Log.d(DEV, "bookMarkString = "+bookMarkString);
				}
				
				if (dictionary.containsKey("HiddenPages")) {
					String hiddenPage = dictionary.get("HiddenPages").toString();
					String [] sellIndexArray =hiddenPage.split(";");
					for(String index:sellIndexArray ){
						hiddenPageList[Integer.parseInt(index)] = true;
						hiddenPageCount++;
						hiddenPageString +=index+";";
					}
					if(hiddenPageString.endsWith(";")){
						hiddenPageString = hiddenPageString.substring(0, hiddenPageString.length() - 1);
					}
				}
			}
		} catch(Exception e) {
			Log.e(DEV, "parseBookSettingXML error");
		}
	}
	
	/**
	 * Always writes the .dat path, so after the first save loadXML reads this file instead of the
	 * bundled asset. The whole document is built in memory first, which means a serializer
	 * exception is logged before the file is opened.
	 */
	public void saveXML() {
		Log.e("saveXML", " saveXML");
		Log.d(DEV, "saveXML");
		String xmlDocPath = Config.getTargetDirectoryPath() + File.separator + Config.bookSettingXML + ".dat";
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			
			serializer.startDocument("UTF-8", true);
					serializer.startTag("", "BookSetting");
						// Each dictionary key becomes a child element of BookSetting whose text is
						// the value's toString(). For example, LastReadingPage stored as Integer
						// 12 is written as the text "12".
						for (String element : dictionary.keySet()) {
							serializer.startTag("", element);
								serializer.text(dictionary.get(element).toString());
							serializer.endTag("", element);
						}
					serializer.endTag("", "BookSetting");
			serializer.endDocument();
			Writer w = new FileWriter(xmlDocPath);
			w.write(writer.toString());
			w.close();
		} catch (IllegalArgumentException e) {
			Log.e(DEV, "IllegalArgumentException "+e.toString());
		} catch (IllegalStateException e) {
			Log.e(DEV, "IllegalStateException "+e.toString());
		} catch (IOException e) {
			Log.e(DEV, "IOException "+e.toString());
		}
	}
	/**
	 * Returns 0 when no last page has been recorded. The value is parsed from its string form
	 * because loading yields text while setLastReadingPage stores an Integer.
	 */
	public int getLastReadingPage() {
		if (dictionary.containsKey("LastReadingPage")) {
			return Integer.parseInt(dictionary.get("LastReadingPage").toString());
		}
		return 0;
	}
	
	public void setLastReadingPage(int index) {
		dictionary.put("LastReadingPage", index);
	}
	
	public boolean hasBookMark() {
		if(bookmarkList!=null){
			for(int i=0 ; i< bookmarkList.length ; i++){
				if(bookmarkList[i]){
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isBookMarkPageExist(int index) {
		// An index past the array gives false instead of an exception.
		if(bookmarkList!=null && bookmarkList.length>index){
			return bookmarkList[index];
		}
		return false;
	}
	
	/**
	 * Rebuilds the list from the whole array in ascending page order. For example, with page 2
	 * already marked, adding 5 gives count 2 and "2;5", which is put under BookMarkPages.
	 */
	public void addBookMarkPage(int index){
		bookmarkList[index] = true;
		bookmarkpageCount = 0 ;
		StringBuffer bookMarkedPageList = new StringBuffer();
		for(int i=0 ; i< bookmarkList.length ; i++){
			if(bookmarkList[i]){
				bookmarkpageCount++;
				bookMarkedPageList.append(String.valueOf(i));
				bookMarkedPageList.append(";");
			}
		}
		bookMarkString =  bookMarkedPageList.toString();
		if(bookMarkString.endsWith(";")){
			bookMarkString = bookMarkString.substring(0, bookMarkString.length() - 1);
		}
		dictionary.put("BookMarkPages", bookMarkString);
	}
	
	public void removeBookMarkPage(int index) {
		//防呆：索引超出範圍時不處理
		if(bookmarkList.length<=index) return;
		bookmarkList[index] = false ;
		// The count and string are recomputed by a full scan, not decremented, so removing an
		// already-unmarked page leaves them correct.
		bookmarkpageCount = 0 ;
		StringBuffer bookMarkedPageList = new StringBuffer();
		for(int i=0 ; i< bookmarkList.length ; i++){
			if(bookmarkList[i]){
				bookmarkpageCount++;
				bookMarkedPageList.append(String.valueOf(i));
				bookMarkedPageList.append(";");
			}
		}
		bookMarkString =  bookMarkedPageList.toString();
		if(bookMarkString.endsWith(";")){
			bookMarkString = bookMarkString.substring(0, bookMarkString.length() - 1);
		}
		dictionary.put("BookMarkPages", bookMarkString);
	}
	
	public int getBookMarkPageCount() {
		return bookmarkpageCount;
	}
	
	/**
	 * Maps a position in the bookmark list to a page number. For example, with "2;5;9", index 1
	 * returns 5 and index 3 returns 0.
	 */
	public int getBookMarkIndexPage(int index) { 
		String [] idnexArray = bookMarkString.split(";");
		if(index >= idnexArray.length) return 0 ;
		return Integer.parseInt(idnexArray[index]);
	}
	
	/**
	 * Works the same way as removeBookMarkPage, on the hidden-page array and the HiddenPages key.
	 */
	public void removeHiddenPage(int index) {
		if(hiddenPageList.length<=index) return;
		hiddenPageList[index] = false ;
		hiddenPageCount = 0 ;
		StringBuffer hiddenPageHandler = new StringBuffer();
		for(int i=0 ; i< hiddenPageList.length ; i++){
			if(hiddenPageList[i]){
				hiddenPageCount++;
				hiddenPageHandler.append(String.valueOf(i));
				hiddenPageHandler.append(";");
			}
		}
		hiddenPageString =  hiddenPageHandler.toString();
		if(hiddenPageString.endsWith(";")){
			hiddenPageString = hiddenPageString.substring(0, hiddenPageString.length() - 1);
		}
		dictionary.put("HiddenPages", hiddenPageString);
	}
	
	/**
	 * Works the same way as addBookMarkPage. For example, hiding pages 4 and 1 stores "1;4" with
	 * hiddenPageCount 2.
	 */
	public void addHiddenPage(int index){
		hiddenPageList[index] = true;
		hiddenPageCount = 0 ;
		StringBuffer hiddenPageHandler = new StringBuffer();
		for(int i=0 ; i< hiddenPageList.length ; i++){
			if(hiddenPageList[i]){
				hiddenPageCount++;
				hiddenPageHandler.append(String.valueOf(i));
				hiddenPageHandler.append(";");
			}
		}
		hiddenPageString =  hiddenPageHandler.toString();
		if(hiddenPageString.endsWith(";")){
			hiddenPageString = hiddenPageString.substring(0, hiddenPageString.length() - 1);
		}
		dictionary.put("HiddenPages", hiddenPageString);
	}
	
	public boolean isHiddenPage(int index) {
		// Pages count as hidden only while the hide-page button exists. Without it, or for an
		// unloaded array or an out-of-range index, the method returns false.
		if(Main.controller.buttonController.hidePageButton==null ||hiddenPageList==null || hiddenPageList.length<=index) {
			return false;
		}
		return hiddenPageList[index];
	}
	
}
