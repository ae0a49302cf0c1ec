/*
 * Turns a record XML file into recordList, a list of four entry lists in the order Record_A,
 * Record_B, Record_C and Record_CONF. Boolean flags track which section is open. Each JalsaNor
 * start turns its attributes into the entry map and begins a fresh field map for the open section.
 * A field tag on that section's accepted list sets currentElement, so characters collects its text
 * into currentValue, and the field's end tag stores the text in the field map. At the JalsaNor
 * end, the field map is nested under the section name and the entry is appended; endDocument then
 * assembles recordList.
 */
package jalsanor.hamastars.ebook.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for record files with four sections, Record_A, Record_B, Record_C and Record_CONF,
 * each holding JalsaNor entries with child elements.
 */
public class RecordXmlPaser extends DefaultHandler{
	
	/**
	 * Filled only in endDocument, so it stays empty while parsing is in progress.
	 */
	public List<Object> recordList;
	
	/**
	 * The entry being built; it is set at a JalsaNor start and cleared at its end.
	 */
	public HashMap<String,Object> JalsaNorDictionary;
	
	/**
	 * Each list is created when its section opens; a section tag that appears twice replaces the
	 * list, and the first occurrence's entries are lost.
	 */
	public List<HashMap<String,Object>> Record_A_array;
	public List<HashMap<String,Object>> Record_B_array;
	public List<HashMap<String,Object>> Record_C_array;
	public List<HashMap<String,Object>> Record_CONF_array;
	
	/**
	 * The field map of the entry currently being read; each is cleared after its entry is
	 * appended.
	 */
	public HashMap<String,Object> Record_A_Dictionary;
	public HashMap<String,Object> Record_B_Dictionary;
	public HashMap<String,Object> Record_C_Dictionary;
	public HashMap<String,Object> Record_CONF_Dictionary;

    /**
     * Holds the text of the current field, reset to empty at each non-section, non-JalsaNor start
     * tag.
     */
    String currentValue = null;  

	/**
	 * Set when a section opens and cleared when it closes; both element callbacks choose the
	 * section by testing these flags.
	 */
	private boolean RecA = false;
	private boolean RecB = false;
	private boolean RecC = false;
	private boolean RecCONF = false;
	/**
	 * True only between the start and end of an accepted field tag, so text outside fields is not
	 * collected.
	 */
	private boolean currentElement = false;
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new recordList is created for every document parsed with this handler.
		recordList = new ArrayList<Object>();
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// The order is fixed: index 0 is A, 1 is B, 2 is C and 3 is CONF. A section that never
		// appeared contributes a null element.
		recordList.add(Record_A_array);
		recordList.add(Record_B_array);
		recordList.add(Record_C_array);
		recordList.add(Record_CONF_array);
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		//抓<></>中間的值
		if(currentElement){
			// Text the parser splits into several chunks is joined into one value.
			currentValue += new String(ch, start, length);
		}
	}
	
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {  
    	
    	// Section tags return early. The maps created here for Record_A and Record_CONF are
    	// replaced at each JalsaNor start.
    	if(qName.equals("Record_A")){
    		Record_A_array = new ArrayList<HashMap<String,Object>>();
    		Record_A_Dictionary = new HashMap<String,Object>();
        	RecA = true;
            return;
        }
        else if(qName.equals("Record_B")){
        	Record_B_array = new ArrayList<HashMap<String,Object>>();
        	RecB = true;
            return;
        }
        else if(qName.equals("Record_C")){
        	Record_C_array = new ArrayList<HashMap<String,Object>>();
        	RecC = true;
            return;
        }
        else if(qName.equals("Record_CONF")){
        	Record_CONF_array = new ArrayList<HashMap<String,Object>>();
        	Record_CONF_Dictionary = new HashMap<String,Object>();
        	RecCONF = true;
            return;
        }
    	
    	
        if(qName.equals("JalsaNor")){
        	// The JalsaNor attributes become the entry itself; the section's field map is nested
        	// under the section name at the closing tag.
        	JalsaNorDictionary = attributeToHashMap(attributes);
        	
        	// Only the first open section in the order A, B, C, CONF gets a new field map.
        	if(RecA){
	        	Record_A_Dictionary = new HashMap<String,Object>();	
        	}
        	else if(RecB){
        		Record_B_Dictionary = new HashMap<String,Object>();	
        	}
        	else if(RecC){
        		Record_C_Dictionary = new HashMap<String,Object>();	
        	}
        	else if(RecCONF){
        		Record_CONF_Dictionary = new HashMap<String,Object>();	
        	}
        }
        else{
        	// The value is reset for every field tag, including tags not accepted below; for
        	// those, currentElement stays false and their text is ignored.
        	currentValue = "";
        	// The Record_A test stands alone, while B, C and CONF form one else-if chain. The
        	// accepted names here must match the ones checked in endElement, or text is collected
        	// but never stored.
        	if(RecA){
        		if(qName.equals("LoginID")){
        			currentElement = true;
        		}
        		else if(qName.equals("LoginName")){
        			currentElement = true;
        		}
        		else if(qName.equals("MaterialID")){
        			currentElement = true;
        		}
        		else if(qName.equals("StartTime")){
        			currentElement = true;
        		}
        		else if(qName.equals("EndTime")){
        			currentElement = true;
        		}
        		else if(qName.equals("Status")){
        			currentElement = true;
        		}
        		else if(qName.equals("CourseID")){
        			currentElement = true;
        		}
        	}
        	
        	// Record_B and Record_C accept the same eight field names.
        	if(RecB){
        		if(qName.equals("StepID")){
        			currentElement = true;
        		}
        		else if(qName.equals("StepName")){
        			currentElement = true;
        		}
        		else if(qName.equals("KeyName")){
        			currentElement = true;
        		}
        		else if(qName.equals("InputAns")){
        			currentElement = true;
        		}
        		else if(qName.equals("Answer")){
        			currentElement = true;
        		}
        		else if(qName.equals("StepTime")){
        			currentElement = true;
        		}
        		else if(qName.equals("LoginID")){
        			currentElement = true;
        		}
        		else if(qName.equals("RecordTime")){
        			currentElement = true;
        		}
        	}
        	else if(RecC){
        		if(qName.equals("StepID")){
        			currentElement = true;
        		}
        		else if(qName.equals("StepName")){
        			currentElement = true;
        		}
        		else if(qName.equals("KeyName")){
        			currentElement = true;
        		}
        		else if(qName.equals("InputAns")){
        			currentElement = true;
        		}
        		else if(qName.equals("Answer")){
        			currentElement = true;
        		}
        		else if(qName.equals("StepTime")){
        			currentElement = true;
        		}
        		else if(qName.equals("LoginID")){
        			currentElement = true;
        		}
        		else if(qName.equals("RecordTime")){
        			currentElement = true;
        		}
        	}
        	else if(RecCONF){
        		// Record_CONF accepts only these three field names.
        		if(qName.equals("ArticleName")){
        			currentElement = true;
        		}
        		else if(qName.equals("AName")){
        			currentElement = true;
        		}
        		else if(qName.equals("APwd")){
        			currentElement = true;
        		}
        	}
        }
		
    }
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
    	// Cleared here so whitespace between elements does not change the value.
    	currentElement = false;
    	// Section end tags only clear the flag; entries were already added at each JalsaNor close.
    	if(qName.equals("Record_A")){
        	RecA = false;
        	return;
        }
        else if(qName.equals("Record_B")){
        	RecB = false;
        	return;
        }
        else if(qName.equals("Record_C")){
        	RecC = false;
        	return;
        }
        else if(qName.equals("Record_CONF")){
        	RecCONF = false;
        	return;
        }
    	
    	// A JalsaNor outside any section is built and then dropped without being stored.
    	if(qName.equals("JalsaNor")){
    		if(RecA){
    			// The resulting entry holds the JalsaNor attributes plus one key named after the
    			// section. For example, <JalsaNor Key="1"><LoginID>u1</LoginID></JalsaNor> inside
    			// Record_A gives {Key=1, Record_A={LoginID=u1}}.
    			JalsaNorDictionary.put("Record_A", Record_A_Dictionary);
    			Record_A_array.add(JalsaNorDictionary);
    			
    			// Cleared so that the next entry's fields go into the map created at its own
    			// JalsaNor tag.
    			Record_A_Dictionary = null;
    		}
    		else if(RecB){
    			JalsaNorDictionary.put("Record_B", Record_B_Dictionary);
    			Record_B_array.add(JalsaNorDictionary);
    			
    			Record_B_Dictionary = null;
    		}
    		else if(RecC){
    			JalsaNorDictionary.put("Record_C", Record_C_Dictionary);
    			Record_C_array.add(JalsaNorDictionary);

    			Record_C_Dictionary = null;
    		}
    		else if(RecCONF){
    			JalsaNorDictionary.put("Record_CONF", Record_CONF_Dictionary);
    			Record_CONF_array.add(JalsaNorDictionary);

    			Record_CONF_Dictionary = null;
    		}
    		// Cleared in every case, so a JalsaNor outside a section leaves nothing behind.
    		JalsaNorDictionary = null;
    	}
    	else{
    		// A field is stored only if its name is on the open section's list; other names close
    		// without effect.
    		if(RecA){
        		if(qName.equals("LoginID")){
        			// currentValue is reset when each field starts, so an empty field stores an
        			// empty string.
        			Record_A_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("LoginName")){
        			Record_A_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("MaterialID")){
        			Record_A_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("StartTime")){
        			Record_A_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("EndTime")){
        			Record_A_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("Status")){
        			Record_A_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("CourseID")){
        			Record_A_Dictionary.put(qName,currentValue);
        		}
        	}
        	
        	// Like startElement, B, C and CONF share one else-if chain, so only the first open
        	// section among them stores the field.
        	if(RecB){
        		if(qName.equals("StepID")){
        			Record_B_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("StepName")){
        			Record_B_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("KeyName")){
        			Record_B_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("InputAns")){
        			Record_B_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("Answer")){
        			Record_B_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("StepTime")){
        			Record_B_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("LoginID")){
        			Record_B_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("RecordTime")){
        			Record_B_Dictionary.put(qName,currentValue);
        		}
        	}
        	else if(RecC){
        		if(qName.equals("StepID")){
        			Record_C_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("StepName")){
        			Record_C_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("KeyName")){
        			Record_C_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("InputAns")){
        			Record_C_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("Answer")){
        			Record_C_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("StepTime")){
        			Record_C_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("LoginID")){
        			Record_C_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("RecordTime")){
        			Record_C_Dictionary.put(qName,currentValue);
        		}
        	}
        	else if(RecCONF){
        		if(qName.equals("ArticleName")){
        			Record_CONF_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("AName")){
        			Record_CONF_Dictionary.put(qName,currentValue);
        		}
        		else if(qName.equals("APwd")){
        			Record_CONF_Dictionary.put(qName,currentValue);
        		}
        	}
    	}
    }
    /**
     * Copies every attribute's qualified name and value into a new map; an element without
     * attributes gives an empty map.
     */
    private HashMap<String,Object> attributeToHashMap(Attributes attr){
		HashMap<String,Object> info = null;
		
		info = new HashMap<String,Object>();
		
		for(short i = 0;i<attr.getLength();i++){
			info.put(attr.getQName(i),attr.getValue(i));
		}
		
		return info;
	}
}
