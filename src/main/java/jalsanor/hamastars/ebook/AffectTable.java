package jalsanor.hamastars.ebook;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;

/**
 * 情意題(作答回饋)對照表：每一頁要選幾個答案、哪些是正確答案，以及作答完成後要顯示的回饋檔。
 *
 * The table is read from the book index. On a page, the choices are the whiteboard objects of
 * type AffectObjectFormatter; the page's AffectFinishObjectFormatter object holds its answer key:
 * <pre>
 * &lt;WhiteboardObject FormatterType="Wellero.AddIns.Whiteboard.AffectFinishObjectFormatter"
 *     AffectCount="2" CorrectAnswer="a1;b2"
 *     CorrectImageXFileName="good.jpg" ErrorImageXFileName="again.mp4" .../&gt;
 * </pre>
 * AffectCount is the number of choices that complete the page (1 when it is left out).
 * CorrectAnswer lists the Identifiers of the right choices; a page without it is a free answer
 * (not in an affected group) and every complete answer gets the correct response. The response
 * files are pictures (.jpg, .png) or videos (.mp4) of the book's resource folder.
 *
 * checkCorrect sets _isInAffectedGroup, _isCorrect, correctImageXFileName and
 * errorImageXFileName for the page that was answered; ImageSection reads them right after.
 */
public class AffectTable {
	/**
	 * Only the first AffectFinishObjectFormatter of a page is read; any later one on the same page
	 * is ignored.
	 */
	String DEV = "AffectTable";

	private static final String AFFECT_OBJECT = "Wellero.AddIns.Whiteboard.AffectObjectFormatter";
	private static final String AFFECT_FINISH_OBJECT = "Wellero.AddIns.Whiteboard.AffectFinishObjectFormatter";

	/** 最近一次 checkCorrect 的頁面有正確答案 */
	public boolean _isInAffectedGroup = false;
	/** 最近一次 checkCorrect 的答案正確 */
	public boolean _isCorrect = false;
	/** 最近一次 checkCorrect 的頁面的正確(或一般)回饋檔 */
	public String correctImageXFileName = "";
	/** 最近一次 checkCorrect 的頁面的錯誤回饋檔 */
	public String errorImageXFileName = "";

	/** page -> 該頁的作答設定 */
	private HashMap<String, AffectPage> affectPages = new HashMap<String, AffectPage>();

	private static class AffectPage {
		int affectCount = 1;
		Set<String> correctAnswer = null;
		String correctImageXFileName = "";
		String errorImageXFileName = "";
	}

	/**
	 * Reads the answer keys of every page of the book. Pages without affect choices are left out,
	 * so their count is 0.
	 */
	public AffectTable(List<GeneralProcedureSlice> procedureSliceList) {
		if (procedureSliceList == null)
			return;

		// Pages are keyed by their index in procedureSliceList as a string ("0" is the first
		// slice), so callers must pass the page in the same numbering.
		for (int page = 0; page < procedureSliceList.size(); page++) {
			List<HashMap<String, Object>> objects = procedureSliceList.get(page).whiteboardObjectDictionaryArray;
			if (objects == null)
				continue;

			boolean hasChoice = false;
			HashMap<String, Object> finishObject = null;
			for (HashMap<String, Object> object : objects) {
				Object formatterType = object.get("FormatterType");
				if (AFFECT_OBJECT.equals(formatterType))
					hasChoice = true;
				else if (AFFECT_FINISH_OBJECT.equals(formatterType) && finishObject == null)
					finishObject = object;
			}
			// A page that has a finish object but no choice gets no entry, so its count stays 0.
			if (!hasChoice)
				continue;

			AffectPage affectPage = new AffectPage();
			// A page with choices but no finish object keeps the defaults: a count of 1, a free
			// answer and no response files.
			if (finishObject != null) {
				affectPage.affectCount = parseCount(finishObject.get("AffectCount"));
				String correctAnswer = getString(finishObject, "CorrectAnswer");
				// An empty CorrectAnswer leaves correctAnswer null, which makes the page a free
				// answer.
				if (!correctAnswer.equals(""))
					affectPage.correctAnswer = splitAnswer(correctAnswer);
				affectPage.correctImageXFileName = getString(finishObject, "CorrectImageXFileName");
				affectPage.errorImageXFileName = getString(finishObject, "ErrorImageXFileName");
			}
			affectPages.put(String.valueOf(page), affectPage);
		}
		Log.d(DEV, "pages with affect choices: " + affectPages.keySet());
	}

	/**
	 * 該頁需要選擇的答案數量；沒有情意題的頁面為 0
	 */
	public int getThisPageAffectCount(String page) {
		AffectPage affectPage = affectPages.get(page);
		return affectPage == null ? 0 : affectPage.affectCount;
	}

	/**
	 * 檢查該頁的答案 (選取的 Identifier 以 ";" 串接)。
	 * The order of the choices does not matter: "b2;a1" is as right as "a1;b2".
	 */
	public void checkCorrect(String page, String answer) {
		AffectPage affectPage = affectPages.get(page);
		// All four fields are reset, so ImageSection never reads the response of a page answered
		// earlier.
		if (affectPage == null) {
			_isInAffectedGroup = false;
			_isCorrect = false;
			correctImageXFileName = "";
			errorImageXFileName = "";
			return;
		}

		correctImageXFileName = affectPage.correctImageXFileName;
		errorImageXFileName = affectPage.errorImageXFileName;
		_isInAffectedGroup = affectPage.correctAnswer != null;
		// The sets are compared, so order, blanks and repeats do not count: "b2; a1;a1" equals
		// "a1;b2". A null answer is compared as the empty set.
		_isCorrect = _isInAffectedGroup && affectPage.correctAnswer.equals(splitAnswer(answer == null ? "" : answer));
		Log.d(DEV, "checkCorrect page=" + page + " answer=" + answer + " inGroup=" + _isInAffectedGroup + " correct=" + _isCorrect);
	}

	private Set<String> splitAnswer(String answer) {
		Set<String> set = new HashSet<String>();
		// Example: "a1; ;b2" gives {"a1", "b2"}.
		for (String id : Arrays.asList(answer.split(";"))) {
			if (!id.trim().equals(""))
				set.add(id.trim());
		}
		return set;
	}

	private String getString(HashMap<String, Object> dictionary, String key) {
		Object value = dictionary.get(key);
		return value == null ? "" : value.toString().trim();
	}

	private int parseCount(Object value) {
		if (value == null)
			return 1;
		try {
			int count = Integer.parseInt(value.toString().trim());
			// Zero or negative counts fall back to 1; " 3 " gives 3.
			return count > 0 ? count : 1;
		} catch (NumberFormatException e) {
			Log.e(DEV, "AffectCount is not a number: " + value);
			return 1;
		}
	}
}
