package jalsanor.hamastars.ebook.GroupQuestion;

/**
 * One row of the wrong-answer list that ExamRevisedView shows after an exam: the page of the
 * question (0-based, shown as "P1.", "P2.", ...) and the name of its question group, or the text
 * of the page when the page has no groups. Tapping the row jumps to the page.
 */
public class ExamRevisedData {

	public int page = 0;
	public String groupName = "";

	public ExamRevisedData(int page, String groupName) {
		this.page = page;
		// A null name is stored as "", so groupName is never null.
		this.groupName = groupName == null ? "" : groupName;
	}
}
