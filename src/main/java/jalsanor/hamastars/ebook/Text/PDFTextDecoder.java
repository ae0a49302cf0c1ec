package jalsanor.hamastars.ebook.Text;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;

/**
 * 全文檢索：searches the text of the book's pages for a keyword.
 *
 * The text of a page is its text-position list (textlocation.dat, read by TextLocationXmlPaser
 * into GeneralProcedureSlice.textPositionDictionaryArray): one entry per character, in reading
 * order, with the character under "content" and its place on the page under "left" and "top".
 * The characters of a page are joined, and every place where the keyword occurs (ignoring case)
 * is one Result, with the page, the place of its first character and a few words around it.
 * Pages without text positions are skipped.
 *
 * Use: initial(slices, keyword), clean(), start() (runs on the calling thread), getResultGroup().
 */
public class PDFTextDecoder {
	private static final String DEV = "PDFTextDecoder";
	/** Characters shown before and after the keyword in a result's text. */
	private static final int CONTEXT_LENGTH = 12;

	private List<GeneralProcedureSlice> procedureSliceList = null;
	private String query = "";
	private List<Result> resultGroup = new ArrayList<Result>();

	/**
	 * 一筆搜尋結果
	 */
	public static class Result {
		/** index of the page (slice) */
		public int pageIndex;
		/** the keyword with the text around it */
		public String text;
		/** place of the keyword's first character on the page, as given in the text positions */
		public float left;
		public float top;

		public Result(int pageIndex, String text, float left, float top) {
			this.pageIndex = pageIndex;
			this.text = text;
			this.left = left;
			this.top = top;
		}
	}

	public PDFTextDecoder() {
	}

	public void initial(List<GeneralProcedureSlice> procedureSliceList, String query) {
		this.procedureSliceList = procedureSliceList;
		// null becomes ""; a keyword that is empty after trimming makes start() do nothing.
		this.query = (query == null) ? "" : query.trim();
	}

	/**
	 * 清除上一次的結果
	 */
	public void clean() {
		// start() appends to resultGroup, so without clean() a second search adds to the results
		// of the first.
		resultGroup = new ArrayList<Result>();
	}

	/**
	 * 開始搜尋 (synchronous)
	 */
	public void start() {
		if (procedureSliceList == null || query.length() == 0)
			return;
		String keyword = query.toLowerCase(Locale.ROOT);
		for (int page = 0; page < procedureSliceList.size(); page++) {
			GeneralProcedureSlice slice = procedureSliceList.get(page);
			if (slice == null || slice.textPositionDictionaryArray == null)
				continue;
			List<HashMap<String, Object>> positions = slice.textPositionDictionaryArray;
			String pageText = getPageText(positions);
			String lowerText = pageText.toLowerCase(Locale.ROOT);
			// lower-casing keeps the length of these texts, so indexes match the positions
			if (lowerText.length() != pageText.length())
				lowerText = pageText;
			int from = 0;
			// The loop stops once fewer characters than the keyword remain.
			while (from <= lowerText.length() - keyword.length()) {
				int index = lowerText.indexOf(keyword, from);
				if (index < 0)
					break;
				// index is also an index into positions, since getPageText gives exactly one
				// character per position.
				HashMap<String, Object> position = positions.get(index);
				resultGroup.add(new Result(page, getContext(pageText, index, keyword.length()),
						parseFloat(position.get("left")), parseFloat(position.get("top"))));
				// Matches do not overlap: "aa" in "aaa" is found once, at 0.
				from = index + keyword.length();
			}
		}
		Log.d(DEV, "start \"" + query + "\" results=" + resultGroup.size());
	}

	public List<Result> getResultGroup() {
		return resultGroup;
	}

	/**
	 * One character per position; a position without a character counts as a space, so that
	 * positions and characters stay in step.
	 */
	private String getPageText(List<HashMap<String, Object>> positions) {
		StringBuilder sb = new StringBuilder(positions.size());
		for (HashMap<String, Object> position : positions) {
			Object content = position.get("content");
			String c = (content == null) ? "" : content.toString();
			// Only the first character of content is kept.
			sb.append(c.length() > 0 ? c.charAt(0) : ' ');
		}
		return sb.toString();
	}

	private String getContext(String pageText, int index, int length) {
		// Example: keyword at 20, length 3, on a page of 100 characters: the text is 8..35, with
		// "..." on both sides.
		int start = Math.max(0, index - CONTEXT_LENGTH);
		int end = Math.min(pageText.length(), index + length + CONTEXT_LENGTH);
		StringBuilder sb = new StringBuilder();
		if (start > 0)
			sb.append("...");
		// Line breaks become spaces, so a result is one line.
		sb.append(pageText.substring(start, end).replace('\n', ' ').replace('\r', ' ').trim());
		if (end < pageText.length())
			sb.append("...");
		return sb.toString();
	}

	private float parseFloat(Object value) {
		// A missing or unreadable coordinate is 0.
		if (value == null)
			return 0;
		try {
			return Float.parseFloat(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
