/*
 * Value object for one row of the eBookCate category table. The constructor sets every column
 * field. toContentValues builds the full column map for inserts. toContentValuesForUpdate leaves
 * out CategoryID and foldName, so updates through it keep the stored values of both. isAccessible
 * lives only in memory and is never written by either map.
 */
package jalsanor.hamastars.ebook.database;

import android.content.ContentValues;
import android.util.Log;

public class SellingCategoryData {
	//class constructor
	public SellingCategoryData(int categoryID, String name, String cover,
			String modifyDate, String cateType,int sequence, String needLogin, String url,
			String depCode, String cateMode, int parentID, int rootCateID, 
			String foldName, String showName, String visible, String account) {

		CategoryID = categoryID;
		Name = name;
		Cover = cover;
		ModifyDate = modifyDate;
		CateType = cateType;
		Sequence = sequence;
		NeedLogin = needLogin;
		Url = url;
		this.depCode = depCode;
		this.cateMode = cateMode;
		this.parentID = parentID;
		this.rootCateID = rootCateID;
		this.foldName = foldName;
		this.showName = showName;
		this.visible = visible;
		this.account = account;
	}

	private int CategoryID;
    private String Name;
	private String Cover;
	private String ModifyDate;
	private String CateType;
	private int Sequence;
	private String NeedLogin;
	private String Url;
    private String depCode;
	private String cateMode;
	private int parentID;
	
	private int rootCateID;
	private String foldName;
	private String showName;
	/**
	 * The constructor always assigns visible afterwards, so this "Y" is replaced by whatever is
	 * passed, null included.
	 */
	private String visible = "Y";
	private String account;
	/**
	 * Starts false and is not part of either ContentValues map, so it is lost when the row is
	 * stored and read back.
	 */
	private boolean isAccessible;  //確認登入後,帳號是否有權限
	
	public int getCategoryID() {
		return CategoryID;
	}

	public String getName() {
		return Name;
	}

	public String getCover() {
		return Cover;
	}

	public String getModifyDate() {
		return ModifyDate;
	}

	public String getCateType() {
		return CateType;
	}

	public int getSequence() {
		return Sequence;
	}
    
	public void setSequence(int sequence) {
		this.Sequence = sequence;
	}
	
	public String getNeedLogin() {
		return NeedLogin;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		this.Url = url;
	}

	public String getDepCode() {
		return depCode;
	}

	public String getCateMode() {
		return cateMode;
	}

	public int getParentID() {
		return parentID;
	}

	public int getRootCateID() {
		return rootCateID;
	}

	public String getFoldName() {
		return foldName;
	}
	
	public void setFoldName(String foldName) {
		this.foldName = foldName;
	}
	
	public void setName(String name) {
		Name = name;
	}

	public String getShowName() {
		return showName;
	}
	
	public void setShowName(String showName) {
		this.showName = showName;
	}

    public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}
	
    public void setAccount(String account) {
		this.account = account;
	}
	
    public String getAccount() {
		return account;
	}
  
    public void setAccessible(boolean isAccessible) {
		this.isAccessible = isAccessible;
	}
    public boolean getAccessible() {
		return this.isAccessible;
	}
	/**
	 * Name must be non-null here because of the toString call, while the other fields may be null.
	 * _ID is omitted and assigned by SQLite.
	 */
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		values.put("CategoryID", this.CategoryID);
		values.put("Name", this.Name.toString());
		values.put("Cover", this.Cover);
		values.put("ModifyDate", this.ModifyDate);
		values.put("CateType", this.CateType);
		values.put("Sequence", this.Sequence);
		values.put("NeedLogin", this.NeedLogin);
		values.put("Url", this.Url);
    	values.put("DepCode", this.depCode);
		values.put("CateMode", this.cateMode);
		values.put("ParentID", this.parentID);
		values.put("RootCateID", this.rootCateID);
		// foldName is written only on insert, so a later setFoldName reaches the table only
		// through a fresh insert.
		values.put("foldName", this.foldName);
		values.put("showName", this.showName);
		values.put("visible", this.visible);
		values.put("Account", this.account);
		return values;
	}
	
/**
 * CategoryID and foldName are left out, so an update built from this map cannot change either
 * column.
 */
public ContentValues toContentValuesForUpdate() {
		
		ContentValues values = new ContentValues();

		values.put("Name", this.Name.toString());
		values.put("Cover", this.Cover);
		values.put("ModifyDate", this.ModifyDate);
		values.put("CateType", this.CateType);
		values.put("Sequence", this.Sequence);
		values.put("NeedLogin", this.NeedLogin);
		values.put("Url", this.Url);
    	values.put("DepCode", this.depCode);
		values.put("CateMode", this.cateMode);
		values.put("ParentID", this.parentID);
		values.put("RootCateID", this.rootCateID);
		values.put("showName", this.showName);
		values.put("visible", this.visible);
		values.put("Account", this.account);
		return values;
	}
	/**
	 * Logs every stored column on one line; isAccessible is not included.
	 */
	public void outValues() {
		Log.i("SellingCategoryData","CategoryID:"+CategoryID+" Name:"+Name+" Cover:"+Cover+" ModifyDate:"+ModifyDate
				+" CateType:"+CateType+
				" Sequence:"+Sequence+" NeedLogin:"+NeedLogin+" Url:"+Url+" depCode:"+depCode+" cateMode:"+cateMode+" parentID:"+parentID
				+ " rootCateID:"+rootCateID+" foldName:"+foldName+" showName:"+showName+" visible:"+visible+" account:"+account);
	}
}
