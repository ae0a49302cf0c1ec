package jalsanor.hamastars.ebook.TeachingCloud.WebService;

import android.content.Context;
import android.os.Handler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * 教學雲隨堂測驗服務：SOAP {Config.HOST_URL}WebService/QAService.asmx。
 *
 * An exam belongs to a book (examName = book folder name + ".apa") and a class; the server keeps
 * the exam going on for each book and class, so a student's answer goes to the current exam.
 * The rules of GroupDiscussionService hold here too: one call per worker thread, parameter
 * docString = &lt;UserData&gt;&lt;LoginID/&gt;&lt;PassWord/&gt;...&lt;/UserData&gt; (+ fileBase64 for a JPEG),
 * "Error" or "" is a failure, and the Handler gets what 1 (obj as below) or what 0.
 * <pre>
 * UploadStudentAnswerByString  docString: LoginID, PassWord, ExamName, Answer
 *     answer: "1" (or "true") when stored                    obj: the answer
 * GetCurrentExamIDByString  docString: LoginID, PassWord, ExamName, ClassID
 *     answer: the id of the exam going on; "" or "0" when none       obj: the id
 * GetCurrentExamDataByString  docString: LoginID, PassWord, ExamName, ClassID
 *     answer: &lt;ExamData ExamID="e1" QuestionType="3" OptionCount="4" ImageUrl="http://..." Answered="false"/&gt;
 *     (QuestionType = ordinal of GlobalSetting.QuestionType; Answered = this account has answered;
 *      no ExamData or an empty ExamID when no exam is going on)     obj: HashMap of the attributes
 * UploadQuestionByString  docString: LoginID, PassWord, ExamName, ClassID, QuestionType, OptionCount; fileBase64
 *     answer: the id of the new exam, which becomes the current one   obj: the id
 * GetNonAnswerStudentListByString  docString: LoginID, PassWord, ExamID
 *     answer: &lt;StudentList&gt;&lt;Student Account="s01" Name="王小明"/&gt;...&lt;/StudentList&gt;
 *     (the students of the class who have not answered yet)         obj: ArrayList of the names (Account when no Name)
 * UploadStudentPicAnswerByString  docString: LoginID, PassWord, ExamName; fileBase64
 *     answer: "1" (or "true") when stored                    obj: the answer
 * UploadSolutionByString  docString: LoginID, PassWord, ExamName, ClassID, Answer
 *     answer: "1" (or "true") when stored (the answer of the current exam)   obj: the answer
 * SendQuestionNoteByString  docString: LoginID, PassWord, ExamName, ClassID, Note
 *     answer: "1" (or "true") when stored (a student's question to the teacher)   obj: the answer
 * </pre>
 */
public class Qaservice {
	private static final String DEV = "Qaservice";
	private static final String SERVICE_PATH = "WebService/QAService.asmx";

	/**
	 * The context is not used; every call carries its account, password and exam in its own
	 * parameters.
	 */
	public Qaservice(Context context) {
	}

	/**
	 * 上傳學生的答案(目前的測驗)
	 */
	public void uploadStudentAnswer(String account, String password, String examName, String answer, Handler handler) {
		// There is no ClassID here, as the table above lists; the answer goes to the exam going on
		// for examName.
		String doc = "<UserData>" + GroupDiscussionService.userElements(account, password)
				+ GroupDiscussionService.element("ExamName", examName)
				+ GroupDiscussionService.element("Answer", answer) + "</UserData>";
		GroupDiscussionService.call(SERVICE_PATH, "UploadStudentAnswerByString", doc, null, handler, GroupDiscussionService.successReader);
	}

	/**
	 * 取得目前測驗的代碼
	 */
	public void GetCurrentExamID(String account, String password, String examName, int classID, Handler handler) {
		// An answer of "" or "0" means no exam is going on for this book and class.
		GroupDiscussionService.call(SERVICE_PATH, "GetCurrentExamIDByString", examDoc(account, password, examName, classID, ""), null, handler,
				GroupDiscussionService.idReader);
	}

	/**
	 * 取得目前測驗的資料：題型、選項數、題目圖片與是否已作答
	 */
	public void GetCurrentExamData(String account, String password, String examName, int classID, Handler handler) {
		GroupDiscussionService.call(SERVICE_PATH, "GetCurrentExamDataByString", examDoc(account, password, examName, classID, ""), null, handler,
				new GroupDiscussionService.AnswerReader() {
					@Override
					public Object read(String answer) {
						HashMap<String, String> examData = GroupDiscussionService.readAttributes(answer, "ExamData");
						// No ExamData element, or one with a missing or empty ExamID, means no
						// exam is going on, so the reader gives null and not a map.
						if (examData == null || examData.get("ExamID") == null || examData.get("ExamID").equals(""))
							return null;
						return examData;
					}
				});
	}

	/**
	 * 老師出題：上傳題目圖片與題型，伺服器回傳新測驗的代碼
	 */
	public void UploadQuestion(String account, String password, String examName, int classID, int questionType, int optionCount, byte[] picture, Handler handler) {
		// questionType is an ordinal of GlobalSetting.QuestionType, so reordering that enum
		// changes what is sent; both values are written in decimal after ClassID.
		String extra = GroupDiscussionService.element("QuestionType", String.valueOf(questionType))
				+ GroupDiscussionService.element("OptionCount", String.valueOf(optionCount));
		// The picture goes as fileBase64 (a JPEG); the returned id becomes the current exam, the
		// one GetCurrentExamID then reports.
		GroupDiscussionService.call(SERVICE_PATH, "UploadQuestionByString", examDoc(account, password, examName, classID, extra), picture, handler,
				GroupDiscussionService.idReader);
	}

	/**
	 * 取得尚未作答的學生
	 */
	public void GetNonAnswerStudentList(String account, String password, String examID, Handler handler) {
		// This call is keyed by the exam id (from GetCurrentExamID or UploadQuestion), not by book
		// and class.
		String doc = "<UserData>" + GroupDiscussionService.userElements(account, password)
				+ GroupDiscussionService.element("ExamID", examID) + "</UserData>";
		GroupDiscussionService.call(SERVICE_PATH, "GetNonAnswerStudentListByString", doc, null, handler, new GroupDiscussionService.AnswerReader() {
			@Override
			public Object read(String answer) {
				return readStudentList(answer);
			}
		});
	}

	/**
	 * 上傳學生的截圖作答
	 */
	public void uploadStudentPicAnswer(String account, String password, String examName, byte[] picture, Handler handler) {
		// This is like uploadStudentAnswer, but the answer is the picture sent as fileBase64, and
		// there is no Answer element.
		String doc = "<UserData>" + GroupDiscussionService.userElements(account, password)
				+ GroupDiscussionService.element("ExamName", examName) + "</UserData>";
		GroupDiscussionService.call(SERVICE_PATH, "UploadStudentPicAnswerByString", doc, picture, handler, GroupDiscussionService.successReader);
	}

	/**
	 * 老師公佈目前測驗的答案
	 */
	public void UploadSolution(String account, String password, String examName, int classID, String answer, Handler handler) {
		GroupDiscussionService.call(SERVICE_PATH, "UploadSolutionByString",
				examDoc(account, password, examName, classID, GroupDiscussionService.element("Answer", answer)), null, handler,
				GroupDiscussionService.successReader);
	}

	/**
	 * 學生送出問題便條給老師
	 */
	public void SendQuestionNote(String account, String password, String examName, int classID, String note, Handler handler) {
		GroupDiscussionService.call(SERVICE_PATH, "SendQuestionNoteByString",
				examDoc(account, password, examName, classID, GroupDiscussionService.element("Note", note)), null, handler,
				GroupDiscussionService.successReader);
	}

	/**
	 * Elements go in the order of the table above: user elements, ExamName, ClassID, then
	 * extraElements, which must be ready-made elements ("" for none); ClassID is
	 * String.valueOf(classID), e.g. "12".
	 */
	private static String examDoc(String account, String password, String examName, int classID, String extraElements) {
		return "<UserData>" + GroupDiscussionService.userElements(account, password)
				+ GroupDiscussionService.element("ExamName", examName)
				+ GroupDiscussionService.element("ClassID", String.valueOf(classID)) + extraElements + "</UserData>";
	}

	/**
	 * The names of a StudentList answer, or null when the answer is no StudentList.
	 */
	private static ArrayList<String> readStudentList(String xml) {
		final ArrayList<String> names = new ArrayList<String>();
		// This is a one-element array so the anonymous handler can set it. It records whether a
		// StudentList element appeared, so an empty list (everyone has answered) differs from an
		// answer that is no list at all.
		final boolean[] isList = new boolean[] { false };
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				// external entities are never loaded
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					// Without namespace awareness localName may be empty, and then qName holds the
					// name.
					String name = (localName != null && !localName.equals("")) ? localName : qName;
					if (name.equals("StudentList")) {
						isList[0] = true;
					} else if (name.equals("Student")) {
						String studentName = atts.getValue("Name");
						// A Student without a Name shows its Account; one with neither is left
						// out.
						if (studentName == null || studentName.equals(""))
							studentName = atts.getValue("Account");
						if (studentName != null)
							names.add(studentName);
					}
				}
			});
		} catch (Exception e) {
			// Any parse failure, including a plain "Error" answer, gives null.
			DebugMessage.errorLog(DEV, "readStudentList", "Exception: " + e.toString());
			return null;
		}
		return isList[0] ? names : null;
	}
}
