package jalsanor.hamastars.ebook.GroupQuestion;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.LimitedRangeObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.MouseDragDropProcedureSlice;
import jalsanor.hamastars.ebook.Text.RichTextFormatDecoder;

/**
 * @file GroupExamHandle.java
 *
 * @brief State of a timed exam over the book's question pages ("group questions").
 *
 * While the exam runs (getIsExam), answers are only recorded: Controller keeps the state of every
 * page it leaves in getAllProcduresliceInteractionObjectList (page index as a String -> the
 * page's answers) and notGroupWrongList (page index -> the page's text when an answer of the page
 * is wrong, "#Correct#" when all are right), and a correct connection is bound to its question
 * group with bindGroupList. A question group of a page (InteractionObjectGroup of the book index,
 * keys Name and Identifier) takes the interaction objects whose GroupIdentifier attribute is its
 * Identifier; the group counts as answered right once one of its objects was answered right
 * (bound, or recorded as right).
 *
 * The exam starts with its countdown (CountingDownLayout) and ends when the time is up or the
 * student taps the finish rectangle (ExamFinishRectangleObject). finishExam then switches to
 * revise mode (isExamReviseMode): the pages show the recorded answers and the moved pictures
 * where they started, and ExamRevisedView lists the wrong questions.
 */
public class GroupExamHandle {

	private static final String DEV = "GroupExamHandle";

	/** Page index -> page text when the page was answered wrong, "#Correct#" when right. */
	public static HashMap<String, String> notGroupWrongList = new HashMap<String, String>();

	/** Page index -> the recorded answers of the page (object identifier -> answer state). */
	private static HashMap<String, Object> allProcduresliceInteractionObjectList = new HashMap<String, Object>();

	/** Page index -> identifiers of the question groups answered right on that page. */
	private static HashMap<String, List<String>> correctGroupList = new HashMap<String, List<String>>();

	private static boolean isExam = false;
	private static boolean examReviseMode = false;

	/**
	 * True from the start of an exam, through its revision (isExamReviseMode) until the next one:
	 * while it runs, answers are recorded, not judged on the page.
	 */
	public static boolean getIsExam() {
		// Both flags count only while the open book has a countdown. A book closed mid-exam
		// therefore reports no exam.
		return isExam && isOfOpenBook();
	}

	/**
	 * True after the exam has ended, while its answers are shown for revision.
	 */
	public static boolean isExamReviseMode() {
		return examReviseMode && isOfOpenBook();
	}

	/**
	 * The exam is the one of the book that is open (its countdown): closing the book ends it, and
	 * a book without a timed exam has none.
	 */
	private static boolean isOfOpenBook() {
		return Main.controller != null && Main.controller.countingDownLayout != null;
	}

	@SuppressWarnings("rawtypes")
	public static HashMap getAllProcduresliceInteractionObjectList() {
		return allProcduresliceInteractionObjectList;
	}

	/**
	 * Starts a new exam: the records of an earlier exam are dropped and the pages record again.
	 * Called by the countdown when its time starts running.
	 */
	public static void startExam() {
		Log.d(DEV, "startExam");
		// All three maps are keyed by page index as a String. They are cleared together, so no
		// record of an earlier exam is judged in the new one.
		notGroupWrongList.clear();
		allProcduresliceInteractionObjectList.clear();
		correctGroupList.clear();
		examReviseMode = false;
		isExam = true;
		if (Main.controller != null && Main.controller.interactiveTouchRectangleAlphaObjectList != null)
			Main.controller.interactiveTouchRectangleAlphaObjectList.clear();
	}

	/**
	 * Binds a right answer to its question group: the group of page slice that holds the object
	 * identifier counts as answered right.
	 */
	@SuppressWarnings("rawtypes")
	public static void bindGroupList(int slice, List groupList, String identifier) {
		if (groupList == null || identifier == null)
			return;
		// Only touch areas carry a GroupIdentifier here. Any other object, or an unknown one,
		// binds nothing.
		String groupIdentifier = getGroupIdentifierOfObject(slice, identifier);
		if (groupIdentifier == null)
			return;
		for (int i = 0; i < groupList.size(); i++) {
			// Entries that are not maps are skipped. A group matches by its Identifier only.
			if (!(groupList.get(i) instanceof HashMap))
				continue;
			Object id = ((HashMap) groupList.get(i)).get("Identifier");
			if (id != null && id.toString().equals(groupIdentifier)) {
				List<String> groups = correctGroupList.get("" + slice);
				if (groups == null) {
					groups = new ArrayList<String>();
					correctGroupList.put("" + slice, groups);
				}
				// Binding the same group twice keeps a single entry.
				if (!groups.contains(groupIdentifier))
					groups.add(groupIdentifier);
				Log.d(DEV, "bindGroupList page " + slice + " group " + groupIdentifier);
				return;
			}
		}
	}

	/**
	 * Ends the exam: the page on screen is judged as well, the countdown stops, revise mode starts
	 * and the wrong questions are listed in ExamRevisedView (created on first use in
	 * Controller.examRevisedViewContainer, or over the reader's main layout).
	 */
	public static void finishExam(Context context) {
		// The countdown and the finish rectangle can both end the exam. Only the first call while
		// the exam runs does anything.
		if (!isExam || examReviseMode)
			return;
		Log.d(DEV, "finishExam");
		// The page on screen must be recorded before the list is built on the next lines, or its
		// wrong answers would be missing.
		judgeCurrentPage();
		examReviseMode = true;

		if (Main.controller.countingDownLayout != null)
			Main.controller.countingDownLayout.stopTimer();
		Main.controller.hideCountingDownLayout();

		showRevisedView(context, getRevisedDataList());

		// Every page shows its recorded answers again, the loaded ones at once, the others when
		// they are turned to (Controller.onPageIndexChangeStart does the same in revise mode).
		if (Main.controller.ProcedureSliceList != null) {
			for (int i = 0; i < Main.controller.ProcedureSliceList.size(); i++) {
				Main.controller.ProcedureSliceList.get(i).restoreInteractionGroupState(i, false);
				Main.controller.ProcedureSliceList.get(i).restoreInteractionGroupState(i, true);
			}
		}
	}

	/**
	 * The wrong questions in page order: on a page with question groups each group that was not
	 * answered right, on a page without groups the page itself when it was answered wrong.
	 */
	@SuppressWarnings("rawtypes")
	private static List<ExamRevisedData> getRevisedDataList() {
		List<ExamRevisedData> list = new ArrayList<ExamRevisedData>();
		if (Main.controller.ProcedureSliceList == null)
			return list;
		for (int page = 0; page < Main.controller.ProcedureSliceList.size(); page++) {
			GeneralProcedureSlice slice = Main.controller.ProcedureSliceList.get(page);
			// A page with question groups is judged only by its groups. Its notGroupWrongList
			// entry is never used.
			if (slice.interactionObjectGroupList != null && slice.interactionObjectGroupList.size() > 0) {
				for (int i = 0; i < slice.interactionObjectGroupList.size(); i++) {
					if (!(slice.interactionObjectGroupList.get(i) instanceof HashMap))
						continue;
					HashMap group = (HashMap) slice.interactionObjectGroupList.get(i);
					// A group without an Identifier is looked up as "". A group without a Name is
					// listed under its identifier.
					String id = group.get("Identifier") == null ? "" : group.get("Identifier").toString();
					if (!isGroupCorrect(page, slice, id)) {
						String name = group.get("Name") == null ? id : group.get("Name").toString();
						list.add(new ExamRevisedData(page, name));
					}
				}
			} else if (notGroupWrongList.containsKey("" + page) && !"#Correct#".equals(notGroupWrongList.get("" + page))) {
				list.add(new ExamRevisedData(page, getPlainText(notGroupWrongList.get("" + page))));
			}
		}
		return list;
	}

	/**
	 * The page on screen has not been left, so Controller has not recorded it yet: its answers are
	 * recorded here the same way (touch areas "correctAnswer" / "wrongAnswer" / "noAnswer", answer
	 * boxes "correct:" / "wrong:" + the answer, other objects true / false) and judged by the same
	 * rule (on a drag-and-drop page only the connections count).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void judgeCurrentPage() {
		GeneralProcedureSlice slice = Main.controller.currentProcedureSlice();
		// A page with no interaction objects records and judges nothing.
		if (slice == null || slice.interactionObjectList == null || slice.interactionObjectList.isEmpty())
			return;
		String key = "" + Main.controller.CurrentSlice;
		HashMap record = new HashMap();
		for (InteractionObject interactionObject : slice.interactionObjectList) {
			if (interactionObject instanceof InteractiveTouchRectangleObject) {
				if (!interactionObject.getAnswered())
					record.put(interactionObject.getIdentifier(), "noAnswer");
				else
					record.put(interactionObject.getIdentifier(), interactionObject.getCorrect() ? "correctAnswer" : "wrongAnswer");
			} else if (interactionObject instanceof LimitedRangeObject) {
				// A limited range is recorded as wrong once it was answered. An unanswered one
				// leaves no entry.
				if (interactionObject.getAnswered())
					record.put(interactionObject.getIdentifier(), "wrongAnswer");
			} else if (interactionObject instanceof InteractiveInputRectangleObject) {
				record.put(interactionObject.getIdentifier(), (interactionObject.getCorrect() ? "correct:" : "wrong:")
						+ ((InteractiveInputRectangleObject) interactionObject).answer);
			} else {
				// The answer is stored as a boxed Boolean, which isGroupCorrect compares with
				// Boolean.TRUE.
				record.put(interactionObject.getIdentifier(), interactionObject.getCorrect());
			}
		}
		if (allProcduresliceInteractionObjectList.get(key) instanceof HashMap) {
			// Keep what Controller recorded besides the answers (connections, moved pictures).
			HashMap recorded = (HashMap) allProcduresliceInteractionObjectList.get(key);
			// Answers of the same object overwrite what was recorded with the state now on screen.
			recorded.putAll(record);
		} else {
			allProcduresliceInteractionObjectList.put(key, record);
		}

		boolean dragDrop = slice instanceof MouseDragDropProcedureSlice;
		String result = "#Correct#";
		boolean judged = false;
		for (InteractionObject interactionObject : slice.interactionObjectList) {
			// On a drag-and-drop page with no connectors, judged stays false and the page gets no
			// verdict.
			if (dragDrop && !(interactionObject instanceof ConnectorObject))
				continue;
			judged = true;
			if (!interactionObject.getCorrect()) {
				// The first wrong object marks the page with its Description, and the page text is
				// what the wrong list shows.
				result = slice.Description;
				break;
			}
		}
		if (judged)
			notGroupWrongList.put(key, result);
	}

	/**
	 * A group is answered right when a right connection was bound to it, or when one of its
	 * objects was recorded as answered right.
	 */
	@SuppressWarnings("rawtypes")
	private static boolean isGroupCorrect(int page, GeneralProcedureSlice slice, String groupIdentifier) {
		List<String> correctGroups = correctGroupList.get("" + page);
		if (correctGroups != null && correctGroups.contains(groupIdentifier))
			return true;
		// A page that was never recorded has no answered group, apart from bound connections.
		if (!(allProcduresliceInteractionObjectList.get("" + page) instanceof HashMap))
			return false;
		HashMap record = (HashMap) allProcduresliceInteractionObjectList.get("" + page);
		List<HashMap<String, Object>> dictionaries = new ArrayList<HashMap<String, Object>>();
		if (slice.interactionObjectDictionaryArray != null)
			dictionaries.addAll(slice.interactionObjectDictionaryArray);
		if (slice.whiteboardObjectDictionaryArray != null)
			dictionaries.addAll(slice.whiteboardObjectDictionaryArray);
		for (HashMap<String, Object> dictionary : dictionaries) {
			// Objects of both dictionary arrays count. A missing GroupIdentifier becomes "null"
			// through String.valueOf and so matches no real group.
			if (dictionary.get("Identifier") == null || !groupIdentifier.equals(String.valueOf(dictionary.get("GroupIdentifier"))))
				continue;
			Object answer = record.get(dictionary.get("Identifier").toString());
			// These are the three forms of a right answer that judgeCurrentPage and Controller
			// record: true, "correctAnswer" and "correct:" + the answer.
			if (Boolean.TRUE.equals(answer) || "correctAnswer".equals(answer)
					|| (answer instanceof String && ((String) answer).startsWith("correct:")))
				return true;
		}
		return false;
	}

	private static String getGroupIdentifierOfObject(int slice, String identifier) {
		GeneralProcedureSlice procedureSlice = Main.controller.getIndexProcedureSlice(slice);
		if (procedureSlice == null)
			return null;
		InteractionObject object = procedureSlice.getInteractionObject(identifier);
		if (object instanceof InteractiveTouchRectangleObject) {
			HashMap<String, Object> attributes = ((InteractiveTouchRectangleObject) object).getAttributeDictionary();
			if (attributes != null && attributes.get("GroupIdentifier") != null)
				return attributes.get("GroupIdentifier").toString();
		}
		return null;
	}

	/**
	 * Page texts are rich-text XML; the list shows their plain sentence.
	 */
	private static String getPlainText(String description) {
		if (description == null)
			return "";
		try {
			// Line breaks become spaces for the one-line row. If decoding fails or yields no
			// sentence, the raw text is shown.
			String sentence = new RichTextFormatDecoder(description).getSentence();
			if (sentence != null)
				return sentence.replace('\n', ' ').trim();
		} catch (Exception e) {
			Log.e(DEV, "getPlainText " + e.toString());
		}
		return description;
	}

	private static void showRevisedView(Context context, List<ExamRevisedData> revisedDataList) {
		ViewGroup container = Main.controller.examRevisedViewContainer;
		// The container is created once and added over the reader's main layout, then reused by
		// later exams.
		if (container == null) {
			container = new RelativeLayout(context);
			Main.controller.examRevisedViewContainer = (RelativeLayout) container;
			Main.controller.mainLayout.addView(container, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		if (Main.controller.examRevisedView == null) {
			Main.controller.examRevisedView = new ExamRevisedView(context);
			// Both views are built once, for the screen size known at that moment.
			Main.controller.examRevisedView.initial(Config.ScreenWidth, Config.ScreenHeight);
		}
		if (Main.controller.examRevisedMinView == null) {
			Main.controller.examRevisedMinView = new ExamRevisedMinView(context);
			Main.controller.examRevisedMinView.initial(Config.ScreenWidth, Config.ScreenHeight);
		}
		// Only the full list is shown at the end of an exam, so the minimised icon is taken off.
		if (Main.controller.examRevisedMinView.getParent() != null)
			((ViewGroup) Main.controller.examRevisedMinView.getParent()).removeView(Main.controller.examRevisedMinView);
		// Adding a view that already has a parent throws, so it is added only when it is detached.
		if (Main.controller.examRevisedView.getParent() == null)
			container.addView(Main.controller.examRevisedView);
		Main.controller.examRevisedView.setVisibility(View.VISIBLE);
		Main.controller.examRevisedView.updateResultSection(revisedDataList);
		container.setVisibility(View.VISIBLE);
		// Raised over the pages and other children of the main layout.
		container.bringToFront();
	}
}
