/*
 * A SAX handler that reads the ProcedureSlice element's TotalPage and PDFID attributes, and
 * gathers one bitmap string per page from UserCreateObject elements into a map keyed by page
 * number. Each element's attributes are first copied into a name-to-value map by
 * attributeToHashTable. startElement resets currentPage and bitmapString for every
 * UserCreateObject, and endElement then stores that pair, so a later object with the same page
 * replaces the earlier one. The getters are meant to be read after parsing ends.
 */
package jalsanor.hamastars.ebook.Loader;

import android.content.Context;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PDFBitmapXmlParser extends DefaultHandler{
	
	/**
	 * Page number to bitmap string; a UserCreateObject without a Page attribute is stored under
	 * key 0.
	 */
	private HashMap<Integer, Object> pageBitmapList = null;
	private int currentPage = 0;
	private String bitmapString = "";
	private int totalPage = 0;
	private String pdfID = "";
	
	public PDFBitmapXmlParser(Context context){
		pageBitmapList = new HashMap<Integer, Object>();
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		if(qName.equals("ProcedureSlice")){
			HashMap<String, Object> record = attributeToHashTable(attributes);
			
			if(record != null){
				if(record.containsKey("TotalPage")){
					try{
						// A TotalPage value that is not an integer is ignored and totalPage keeps
						// its previous value, 0 if none was read.
						int pageTotal = Integer.parseInt(record.get("TotalPage").toString());
						
						totalPage = pageTotal;
					}
					catch(Exception e){
						
					}
				}
				
				if(record.containsKey("PDFID")){
					pdfID = record.get("PDFID").toString();
				}
			}
		}
		
		if(qName.equals("UserCreateObject")){
			HashMap<String, Object> record = attributeToHashTable(attributes);
			// Reset before reading attributes so that a missing Page gives page 0 and a missing
			// Bitmap gives an empty string, instead of values left over from the previous object.
			currentPage = 0;
			bitmapString = "";
			
			if (record != null) {
				if (record.containsKey("Page")) {
					try {
						int page = Integer.parseInt(record.get("Page")
								.toString());

						currentPage = page;
					} catch (Exception e) {

					}
				}

				if (record.containsKey("Bitmap")) {
					try {
						bitmapString = record.get("Bitmap").toString();

					} catch (Exception e) {

					}
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if(qName.equals("UserCreateObject")){
			// Stored at the closing tag using the values captured at the opening tag; a duplicate
			// page number overwrites the earlier entry.
			pageBitmapList.put(currentPage, bitmapString);
		}
	}
	
	/**
	 * Copies every attribute's qualified name and value; an element with no attributes yields an
	 * empty map, never null.
	 */
	private HashMap<String,Object> attributeToHashTable(Attributes attribute){
		HashMap<String, Object> record = null;
		
		record = new HashMap<String, Object>();
		
		for(int i=0; i<attribute.getLength(); i++){
			record.put(attribute.getQName(i), attribute.getValue(i));
		} 
		
		return record;
	}

	public HashMap<Integer, Object> getPageBitmapList(){
		return pageBitmapList;
	}
	
	public int getTotalPage(){
		return totalPage;
	}
	
	public String getPDFID(){
		return pdfID;
	}
}
