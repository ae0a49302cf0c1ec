/*
 * SAX handler that reads saved user objects into a table of attribute maps keyed by each
 * ProcedureSlice's page attribute string. UserCreateObject elements append a map to the current
 * page's list, and the Points, IntegerPath and StickyDraw.IntegerPathList elements after it attach
 * coordinate arrays to the most recent map. Slices with a classDate also record class date, name
 * and colour in the main activity's class progress map. With extended sources enabled, a
 * SourceData element writes its Base64 payload to a .dat file in the resource directory.
 */
package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.FileOperation;

public class UserCreateObjectXmlParser extends DefaultHandler {
  public boolean hasPatch = false;
  public boolean hasNote = false;
  private List<HashMap<String,Object>> list ;
  private HashMap<String,Object> objHash;
  private HashMap<String, List<HashMap<String,Object>> > hashtable = new HashMap<String, List<HashMap<String,Object>> >();
  
  private ArrayList<Integer> 	pointArray;
  private List<int []>			integerPathList;
  
  
  public UserCreateObjectXmlParser(Context ctx) {
    
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    if(qName.equals("SourceData")) {


      if (Config.noteXMLExtendSource) {
        HashMap<String,Object> sourceDict = attributeToHashTable(atts);

        // The extension is replaced: "a/b.png" gives "a/b.dat", and a name with no dot becomes
        // just "dat".
        String fileName = sourceDict.get("XFileName").toString();
        String datFileName = fileName.substring(0, fileName.lastIndexOf(".") + 1) + "dat";
        String resourceDir = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath;
        String datFilePath = resourceDir + File.separator + datFileName;
        // Written only if the canonical path lies inside the resource directory, so a name whose
        // .. segments reach outside is skipped.
        if (isInsideDirectory(new File(resourceDir), new File(datFilePath))) {
          FileOperation.saveByteToFile(datFilePath, Base64.decode(sourceDict.get("XFileNameBase64").toString(), Base64.DEFAULT));
        }
      }

    } else if(qName.equals("ProcedureSliceList")) {

    } else if(qName.equals("ProcedureSlice")) {

      // 取出頁碼
      String page = atts.getValue("page");

      // A page seen twice appends to its existing list rather than replacing it.
      list = hashtable.get(page);
      if(list == null) {
        list = new ArrayList<HashMap<String, Object>>();
        hashtable.put(page, list) ; 
      }
      
      
      if (atts.getValue("classDate") != null) {
          HashMap<String, String> map = new HashMap<String, String>();
          
          map.put("classDate", atts.getValue("classDate"));
          map.put("className", atts.getValue("className"));
          map.put("classColor", atts.getValue("classColor"));
          
          if (Main.main.classProgress  == null) { Main.main.classProgress = new HashMap<Integer, HashMap<String, String>>();}
          // Throws NumberFormatException if the page attribute is not an integer.
          Main.main.classProgress.put(Integer.parseInt(page), map);
      }
      

    } else if(qName.equals("UserCreateObjectList")) {
    
    } else if(qName.equals("UserCreateObject")) {

      if(list != null) {
        objHash = attributeToHashTable(atts);
        list.add(objHash);
      }     

    } else if(qName.equals("Points")) {
      pointArray = new ArrayList<Integer>();

    } else if(qName.equals("Point")) {
      // Coordinates are parsed as doubles, truncated toward zero and stored flat as x, y pairs:
      // X="12.7", Y="-3.9" add 12 and -3.
      pointArray.add((int) Double.parseDouble(atts.getValue("X")));
      pointArray.add((int) Double.parseDouble(atts.getValue("Y")));
    } else if(qName.equals("StickyDraw.IntegerPathList")) {
      integerPathList = new ArrayList<int []>();

    } else if(qName.equals("IntegerPath")) {
      pointArray = new ArrayList<Integer>();

    } else if(qName.equals("")) {
      
    }



  }
  
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // On close the pairs become an int[] on the latest object; with no object yet they are
    // dropped.
    if(qName.equals("Points") && objHash != null && pointArray != null) {
    
      int size = pointArray.size();
      int[] point = new int[size];
      
      for(int i=0; i<pointArray.size(); i++) {
        point[i] = pointArray.get(i);
      }
      
      objHash.put("Points", point);
      
    }



    if(qName.equals("StickyDraw.IntegerPathList") && objHash != null && integerPathList != null) {

      objHash.put("StickyDraw.IntegerPathList", integerPathList);


    }


    // Each closed IntegerPath adds its int[] to the path list, which the enclosing list's end tag
    // stores on the object.
    if(qName.equals("IntegerPath") && objHash != null && pointArray != null) {
    

      int size = pointArray.size();
      int[] point = new int[size];
      
      for(int i=0; i<pointArray.size(); i++) {
        point[i] = pointArray.get(i);
      }
      
      if(integerPathList != null) {
        integerPathList.add(point);
      }




    }

  }

  /**
   * The separator is added to the base before comparing so a sibling such as res2 does not pass as
   * inside res; an IOException counts as outside.
   */
  private static boolean isInsideDirectory(File base, File target) {
    try {
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return targetPath.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * StickyViewVisibility becomes a Boolean and every other attribute stays a string.
   * IsPatch="true" sets hasPatch, and any element without it sets hasNote, including SourceData
   * since it uses this method too. Neither flag is ever set back to false.
   */
  private HashMap<String,Object> attributeToHashTable(Attributes atts){
    HashMap<String,Object> hashTable = new HashMap<String,Object>();

    int flag = 0;
    for (short i = 0; i < atts.getLength(); i++) {

      if (atts.getQName(i).equals("StickyViewVisibility")) {
          if (atts.getValue(i).equals("true")) {
              hashTable.put(atts.getQName(i), true);
          } else {
              hashTable.put(atts.getQName(i), false);
          }
      } else {

          hashTable.put(atts.getQName(i), atts.getValue(i));
          if (atts.getQName(i).equals("IsPatch")) {

            if (atts.getValue(i).equals("true") ) {
              hasPatch = true;
              flag = 1;
            }
          }
      }

    }

    if (flag == 0) {
      hasNote = true;
    }
    return hashTable ;
  }

  public void endDocument() throws SAXException {

  }
  
  public void startDocument() throws SAXException {

   }  


   /**
    * Returns the handler's own map, not a copy.
    */
   public HashMap<String, List<HashMap<String,Object>> > getHashTable() {
    return hashtable;
   }



}
