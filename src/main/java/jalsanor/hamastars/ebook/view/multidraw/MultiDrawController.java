/*
 * Keeps one FrameDrawingData per page number in a map, and registers itself with the board it is
 * built with, so the board can read a page's strokes back when it is shown.
 */
package jalsanor.hamastars.ebook.view.multidraw;

import java.util.HashMap;

/**
 * 保存每一頁畫板上的筆跡。畫板關閉時，Controller 以 addDrawingData 存入該頁的筆跡；
 * 之後在同一頁再打開畫板時，畫板由這裡取回並顯示。
 */
public class MultiDrawController {

	private MultiDrawingBoard multiDrawingBoard = null;
	/** 頁碼 -> 該頁的筆跡 */
	private HashMap<Integer, FrameDrawingData> drawingDataMap = new HashMap<Integer, FrameDrawingData>();

	public MultiDrawController(MultiDrawingBoard multiDrawingBoard) {
		this.multiDrawingBoard = multiDrawingBoard;
		multiDrawingBoard.setDrawController(this);
	}

	/**
	 * 存入(取代)某一頁的筆跡
	 */
	public void addDrawingData(int page, FrameDrawingData frameDrawingData) {
		drawingDataMap.put(page, frameDrawingData);
	}

	/**
	 * 某一頁存過的筆跡，沒有時為 null
	 */
	public FrameDrawingData getDrawingData(int page) {
		return drawingDataMap.get(page);
	}
}
