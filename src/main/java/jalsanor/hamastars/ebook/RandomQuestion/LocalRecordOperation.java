/*
 * Keeps two XML files in the open book's folder: one of favourite questions and one of test
 * history. Each file is a flat list of elements, and each element's attributes become a HashMap of
 * strings. Every read goes through readList, which parses the whole file with SAX and collects the
 * elements with the requested name. Every write goes through writeList, which rebuilds the whole
 * file from a list and overwrites it. Favourites are read, changed and rewritten on each call, so
 * no copy is held between calls. Only the history is cached, in historyList, which parseHistoryXML
 * and saveToHistoryXMLbyList both set.
 */
package jalsanor.hamastars.ebook.RandomQuestion;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;

/**
 * 題庫書的本機記錄：我的最愛題目與測驗歷史，存在書本資料夾(Config.getTargetDirectoryPath())。
 * <pre>
 * MyFavorite.xml  &lt;MyFavorite&gt;&lt;Question Identifier="q12" Name="第3題" Page="4"/&gt;...&lt;/MyFavorite&gt;
 * History.xml     &lt;History&gt;&lt;Record Date=".." Type=".." Score=".." Time=".."/&gt;...&lt;/History&gt;
 * </pre>
 * A question is an interaction group of a page (GeneralProcedureSlice.interactionObjectGroupList,
 * keys Identifier and Name); Page is its slice index, found in the open book when it is saved.
 * The history entries are HashMaps of the four attributes; Controller keeps at most 20.
 */
public class LocalRecordOperation {
	private static final String DEV = "LocalRecordOperation";
	private static final String FAVORITE_FILE = "MyFavorite.xml";
	private static final String HISTORY_FILE = "History.xml";

	/** 測驗歷史(parseHistoryXML 讀入)，每筆是 HashMap：Date、Type、Score、Time */
	public List<Object> historyList = null;

	public LocalRecordOperation(Context context) {
	}

	/**
	 * 加入我的最愛；已在最愛中或代碼是空的就不變
	 */
	public void saveMyFavoriteQuestionByID(String questionID) {
		if (questionID == null || questionID.equals(""))
			return;
		// The file is read again on each call. The list is then rewritten whole, with the new
		// entry appended at its end.
		List<HashMap<String, String>> favoriteList = getMyFavoriteQuestionList();
		for (HashMap<String, String> question : favoriteList) {
			if (questionID.equals(question.get("Identifier")))
				return;
		}
		HashMap<String, String> question = new HashMap<String, String>();
		question.put("Identifier", questionID);
		// Name and Page are added only if the question is found in the open book; otherwise the
		// entry is saved with its Identifier alone.
		findQuestion(questionID, question);
		favoriteList.add(question);
		writeList(FAVORITE_FILE, "MyFavorite", "Question", favoriteList);
	}

	public void removeMyFavoriteQuestionByID(String questionID) {
		if (questionID == null || questionID.equals(""))
			return;
		List<HashMap<String, String>> favoriteList = getMyFavoriteQuestionList();
		boolean isRemoved = false;
		// Walks backwards so that removing index i does not shift the entries still to be checked,
		// and every duplicate of the id is removed, not just the first.
		for (int i = favoriteList.size() - 1; i >= 0; i--) {
			if (questionID.equals(favoriteList.get(i).get("Identifier"))) {
				favoriteList.remove(i);
				isRemoved = true;
			}
		}
		// The file is left untouched when the id was not in it.
		if (isRemoved)
			writeList(FAVORITE_FILE, "MyFavorite", "Question", favoriteList);
	}

	/**
	 * 我的最愛題目，每筆有 Identifier、Name、Page(找不到時沒有 Name、Page)
	 */
	public List<HashMap<String, String>> getMyFavoriteQuestionList() {
		return readList(FAVORITE_FILE, "Question");
	}

	/**
	 * 讀入測驗歷史到 historyList(沒有檔案時是空的列表)
	 */
	public void parseHistoryXML() {
		// Each record is copied into a HashMap of Object values, the shape saveToHistoryXMLbyList
		// takes back. A missing or unreadable file gives an empty list, never null.
		historyList = new ArrayList<Object>();
		for (HashMap<String, String> record : readList(HISTORY_FILE, "Record"))
			historyList.add(new HashMap<String, Object>(record));
	}

	/**
	 * 以整個列表覆寫測驗歷史
	 */
	@SuppressWarnings("unchecked")
	public void saveToHistoryXMLbyList(List<Object> list) {
		List<HashMap<String, String>> recordList = new ArrayList<HashMap<String, String>>();
		for (Object item : list) {
			// Items that are not HashMaps are left out of the file, although historyList keeps the
			// list as given.
			if (!(item instanceof HashMap))
				continue;
			HashMap<String, String> record = new HashMap<String, String>();
			for (java.util.Map.Entry<String, Object> entry : ((HashMap<String, Object>) item).entrySet()) {
				// Null values are skipped; the others are written as their toString, so a number
				// comes back as a string after parseHistoryXML.
				if (entry.getValue() != null)
					record.put(entry.getKey(), entry.getValue().toString());
			}
			recordList.add(record);
		}
		historyList = list;
		writeList(HISTORY_FILE, "History", "Record", recordList);
	}

	/**
	 * 在開著的書裡找題目的名稱與頁碼
	 */
	@SuppressWarnings("rawtypes")
	private void findQuestion(String questionID, HashMap<String, String> question) {
		// Without a loaded book the favourite is saved with its Identifier only.
		if (Main.controller == null || Main.controller.ProcedureSliceList == null)
			return;
		List<GeneralProcedureSlice> sliceList = Main.controller.ProcedureSliceList;
		for (int page = 0; page < sliceList.size(); page++) {
			List groupList = sliceList.get(page).interactionObjectGroupList;
			if (groupList == null)
				continue;
			for (Object group : groupList) {
				if (group instanceof HashMap && questionID.equals(String.valueOf(((HashMap) group).get("Identifier")))) {
					Object name = ((HashMap) group).get("Name");
					if (name != null)
						question.put("Name", name.toString());
					// Page is the zero-based index into ProcedureSliceList, and the first matching
					// group wins; MyFavoritePage adds one when it shows it.
					question.put("Page", String.valueOf(page));
					return;
				}
			}
		}
	}

	private String getFilePath(String fileName) {
		return Config.getTargetDirectoryPath() + File.separator + fileName;
	}

	private List<HashMap<String, String>> readList(String fileName, final String itemName) {
		final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		File file = new File(getFilePath(fileName));
		if (!file.exists())
			return list;
		InputStream input = null;
		try {
			input = new FileInputStream(file);
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(input, new DefaultHandler() {
				// external entities are never loaded
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					// A parser that is not namespace aware leaves localName empty and gives the
					// name in qName; taking either lets both setups match.
					String name = (localName != null && !localName.equals("")) ? localName : qName;
					// Only elements named itemName are collected; the root and any other elements
					// are passed over, whatever their depth.
					if (!name.equals(itemName))
						return;
					HashMap<String, String> item = new HashMap<String, String>();
					for (int i = 0; i < attributes.getLength(); i++) {
						String key = attributes.getLocalName(i);
						if (key == null || key.equals(""))
							key = attributes.getQName(i);
						item.put(key, attributes.getValue(i));
					}
					list.add(item);
				}
			});
		} catch (Exception e) {
			// A parse or read failure is logged and the items gathered before it are returned, so
			// a file cut short still yields its leading records.
			DebugMessage.errorLog(DEV, "readList", fileName + " Exception: " + e.toString());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return list;
	}

	private void writeList(String fileName, String rootName, String itemName, List<HashMap<String, String>> list) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// The document is built in memory first, so a serializer failure returns before the
			// file is touched.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", rootName);
			for (HashMap<String, String> item : list) {
				serializer.startTag("", itemName);
				// Attribute order follows HashMap iteration, so it may differ between writes.
				for (String key : item.keySet())
					serializer.attribute("", key, item.get(key));
				serializer.endTag("", itemName);
			}
			serializer.endTag("", rootName);
			serializer.endDocument();
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "writeList", fileName + " IOException: " + e.toString());
			return;
		}
		// writeStringToFile reports failure by returning false; it is only logged here and the
		// caller is not told.
		if (!FileOperation.writeStringToFile(getFilePath(fileName), writer.toString()))
			DebugMessage.errorLog(DEV, "writeList", "寫入失敗 " + fileName);
	}
}
