package jalsanor.hamastars.ebook.Interface;

import android.graphics.Point;

/**
 * An object of a page's interaction list (touch rectangles, input boxes, connectors, limited
 * ranges, ...). The exam record reads from it whether it was answered and whether the answer is
 * correct; connector lines are drawn between the centers of two of them.
 */
public interface InteractionObject {

	/**
	 * 取得識別字串(系統判斷)
	 */
	public String getIdentifier();

	/*
	 *   String getFormatterType()
	 *
	 *   取得物件在書中的類型，例如 Wellero.AddIns.Whiteboard.ConnectorObjectFormatter
	 */
	public String getFormatterType();

	/*
	 *   Point getCenter()
	 *
	 *   取得物件在頁面上的中心點
	 */
	public Point getCenter();

	/*
	 *   boolean getCorrect()
	 *
	 *   回傳物件目前的作答是否正確
	 */
	public boolean getCorrect();

	/*
	 *   boolean getAnswered()
	 *
	 *   回傳物件是否已被作答
	 */
	public boolean getAnswered();

}
