package jalsanor.hamastars.ebook.Interface;

/**
 * A page object whose drawing layer the user can change (bring forward, send backward, send to
 * the back). The layer index is the object's place in ImageSection's layer table; a higher index
 * is drawn above a lower one.
 */
public interface LayerAbleChangedObject {

	/*
	 *   int getLayerIndex()
	 *
	 *   取得物件目前所在的圖層
	 */
	public int getLayerIndex();

	/*
	 *   void setLayerIndex(int)
	 *
	 *   設定物件所在的圖層，並記錄到物件屬性中
	 */
	public void setLayerIndex(int index);

}
