package jalsanor.hamastars.ebook.Interface;

/**
 * An object placed on a page's whiteboard, from the book itself or created by the user. It is
 * known by its identifier and drawn on its layer.
 */
public interface WhiteboardObject {

	/**
	 * 取得識別字串(系統判斷)
	 */
	public String getIdentifier();

	/*
	 *   int getLayerIndex()
	 *
	 *   取得物件所在的圖層
	 */
	public int getLayerIndex();

}
