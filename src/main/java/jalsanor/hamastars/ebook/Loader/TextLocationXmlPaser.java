/*
 * SAX handler that attaches per-character text positions from an index document to slices already
 * in memory, in document order: the n-th ProcedureSlice element fills the n-th slice of the
 * constructor's list. Each TextPosition keeps only its left and top attributes plus one character,
 * and is collected only if it has that character. When a slice ends, the collected list and the
 * TextPositionList attributes are set on the slice if non-empty. Both position elements are
 * ignored when the search engine button does not exist.
 */
package jalsanor.hamastars.ebook.Loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;

public class TextLocationXmlPaser extends DefaultHandler {
	String DEV = "IndexXmlPaser" ;
	private Context activity = null ;
		
    /**
     * count is the next index into this list, so a document with more slices than the list throws
     * IndexOutOfBoundsException.
     */
    private List<GeneralProcedureSlice> ProcedureSliceList;    
	private GeneralProcedureSlice procedureSlice = null ;
	private List<HashMap<String,Object>> textPositionDictionaryArray;
	private HashMap<String,Object> textPositionDictionary;
	private HashMap<String,Object> textPositionDictionaryArrayAttribute ;
	
	private boolean inTextPosition = false ;
   private int count;
	int i = 0 ;
	/**
	 * 收到起始tag時的callback
	 * 
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)throws SAXException {
      if ( qName.compareTo("ProcedureSlice")==0 ){
			  procedureSlice =  ProcedureSliceList.get(count) ;
			  count++;
      } else if ( qName.compareTo("TextPositionList")==0 ){
         if(Main.controller.buttonController.searchEngineButton!=null){
            textPositionDictionaryArray = new ArrayList<HashMap<String,Object>>() ;
            textPositionDictionaryArrayAttribute=attributeToHashMap(atts) ;
         }
		} else if ( qName.compareTo("TextPosition")==0 ){
         if(Main.controller.buttonController.searchEngineButton!=null){
            textPositionDictionary=PDFTextattributeToHashMap(atts);
            inTextPosition=true ;
         }
		} 
	}
	
	
	@Override
	/**
	 * 收到結束tag時的callback
	 * 
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(qName.equals("TextPosition")){
         if(Main.controller.buttonController.searchEngineButton!=null){
		      inTextPosition=false ;
            if(this.textPositionDictionary.containsKey("content"))
                this.textPositionDictionaryArray.add(this.textPositionDictionary) ;
         }
		}else if(qName.compareTo("ProcedureSlice")==0){
          // The array is reset after each slice, so a slice without its own TextPositionList gets
          // no positions.
          if(this.textPositionDictionaryArray!=null && !this.textPositionDictionaryArray.isEmpty()){
            procedureSlice.setTextPositionDictionaryArray(textPositionDictionaryArray) ;
            procedureSlice.setTextPositionDictionaryArrayAttribute(this.textPositionDictionaryArrayAttribute) ;
          }
          this.textPositionDictionaryArray = null ;
          this.textPositionDictionaryArrayAttribute = null ;
		}
	}

	

	
	 @Override
    public void characters(char ch[], int start, int length) throws SAXException {
			if(this.inTextPosition){
				// Only the first character of the chunk is kept; if the parser splits the text
				// into several chunks, the last chunk's first character wins.
				String s=new String(ch,start,1);
				this.textPositionDictionary.put("content",s);
			}
    }
	/**
	 * 將parser收到的屬性集合轉換成HashMap
	 * 
	 * @param atts
	 * @return 屬性集合
	 */
	private HashMap<String,Object> attributeToHashMap(Attributes atts){
		HashMap<String,Object> hashMap = new HashMap<String,Object>();

		for (short i = 0; i < atts.getLength(); i++) {
			hashMap.put(atts.getQName(i), atts.getValue(i));
		}

		return hashMap ;
	}

   /**
    * Drops every attribute but left and top, so a position is just those two strings.
    */
   private HashMap<String,Object> PDFTextattributeToHashMap(Attributes atts){
      HashMap<String,Object> hashMap = new HashMap<String,Object>();

      for (short i = 0; i < atts.getLength(); i++) {
         if(atts.getQName(i).equals("left") ||atts.getQName(i).equals("top"))
                 hashMap.put(atts.getQName(i), atts.getValue(i));
      }
      return hashMap ;
   }


	@Override
	 public void endDocument() throws SAXException {
    }

	@Override
	 public void startDocument() throws SAXException {
     
    }
	
	/**
	 * Reports whether any TextPosition has been read; endElement and the slice reset never clear
	 * the field, so it stays true after the first one.
	 */
	public boolean hasTextPositionDictionary()
	{
		if ( this.textPositionDictionary==null )
			return false ;
		else
			return true ;
	}
	
  /**
   * count starts at 0 so the first ProcedureSlice maps to the first slice.
   */
  public TextLocationXmlPaser(Context activity,List<GeneralProcedureSlice> ProcedureSliceList) {
    this.activity = activity;
    this.count=0;
    this.ProcedureSliceList=ProcedureSliceList;
  }
}
