/*
 * Defines the contract for objects a user creates on a page. Such objects are positioned with
 * setLayout and react to a selection rectangle through hitTest. They save and restore their state
 * as a String-keyed attribute map, and they carry a file name and an identifier.
 */
package jalsanor.hamastars.ebook.Interface;

import android.graphics.Rect;

import java.util.HashMap;

/**
 * Deletion works through a flag: deleteAsk prompts, setShouldDelete and cancleDelete change the
 * flag, and shouldDelete reports it.
 */
public interface UserCreateObject {

	/*
	 *   void erase() 
	 *   
	 *   用來清除物件，讓本物件在互動的地方重置，可以再開始下一個動作。
	 */
	public void erase();
	
	/*
	 * 設定物件的XFileName屬性，用來註明物件XFile對應檔案名稱
	 * */
	public void setXFileName(String strFileName);
	
	
	/*
	 *    String getXFileName()
	 *    
	 *    取得本物件的檔名
	 * */
	public String getXFileName();
	
	/**
	 * 
	 * 取得識別字串(系統判斷)
	 * */
	public String getIdentifier();

    /*
        設定繪圖位置
    */
    public void setLayout(final int x, final int y, final int width, final int height);
	
    /*
        如果繪圖點有點到此物件則做顯示被選擇動作
    */
    public void hitTest(final Rect rect);
	
	   /* 取得物件屬性*/
    public HashMap<String, Object> getAttribute();  	
    /* 設定物件屬性*/
    public void setAttributeDictionary(final HashMap<String, Object> map);
    
    /*
     *   boolean deleteAsk() 
     *   
     *   用來跳出是否刪除訊息，需要做實作
     * */    
    public boolean deleteAsk();
    /*
     * 	 void setShouldDelete(boolean)
     *  
     *   設定是不是要刪除此物件
     * */
    public void setShouldDelete(final boolean canDelete);
    
    /*
     *   boolean shouldDelete()
     *   
     * 	 返回是不是要刪除
     * */
    public boolean shouldDelete();
    /*
     *   void cancleDelete() 
     *   
     *   取消要刪除此物件
     * */
    public void cancleDelete();

}
