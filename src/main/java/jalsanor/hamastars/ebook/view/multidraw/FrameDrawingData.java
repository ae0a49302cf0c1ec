/*
 * Holds a page's strokes together with the board size they were drawn on, and hands out copies
 * rescaled for a board of another size. The constructor and getNotes both go through copyNotes, so
 * neither the caller's list nor the stored list is shared.
 */
package jalsanor.hamastars.ebook.view.multidraw;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 一頁畫板上的筆跡，連同畫下時畫板的大小。
 * 每一筆是一個 HashMap：color(Integer)、stroke(Float，筆寬像素)、points(List&lt;PointF&gt;)。
 * 建構時複製一份，之後畫板清除自己的筆跡也不影響這裡存的資料。
 */
public class FrameDrawingData {

	private List<HashMap<String, Object>> noteCollection = null;
	private int boardWidth = 0;
	private int boardHeight = 0;

	public FrameDrawingData(List<HashMap<String, Object>> noteCollection, int boardWidth, int boardHeight) {
		this.noteCollection = copyNotes(noteCollection, 1f, 1f);
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
	}

	/**
	 * 筆跡換算到另一個畫板大小後的複本；例如 600x800 畫的筆跡放到 300x400 的畫板，座標與筆寬都減半。
	 * 原大小未知(0)時不縮放。
	 */
	public List<HashMap<String, Object>> getNotes(int targetWidth, int targetHeight) {
		// Example: drawn on 600x800 and shown on 300x600 gives scaleX 0.5 and scaleY 0.75.
		float scaleX = boardWidth > 0 && targetWidth > 0 ? (float) targetWidth / boardWidth : 1f;
		float scaleY = boardHeight > 0 && targetHeight > 0 ? (float) targetHeight / boardHeight : 1f;
		return copyNotes(noteCollection, scaleX, scaleY);
	}

	@SuppressWarnings("unchecked")
	private static List<HashMap<String, Object>> copyNotes(List<HashMap<String, Object>> notes, float scaleX, float scaleY) {
		List<HashMap<String, Object>> copy = new ArrayList<HashMap<String, Object>>();
		if (notes == null)
			return copy;
		for (HashMap<String, Object> note : notes) {
			// Each note map is copied and its points list is rebuilt with new PointF objects, so
			// later edits on either side do not reach the other.
			HashMap<String, Object> noteCopy = new HashMap<String, Object>(note);
			List<PointF> points = (List<PointF>) note.get("points");
			List<PointF> pointsCopy = new ArrayList<PointF>();
			if (points != null)
				for (PointF point : points)
					pointsCopy.add(new PointF(point.x * scaleX, point.y * scaleY));
			noteCopy.put("points", pointsCopy);
			if (note.get("stroke") != null)
				noteCopy.put("stroke", ((Number) note.get("stroke")).floatValue() * Math.min(scaleX, scaleY));
			copy.add(noteCopy);
		}
		return copy;
	}
}
