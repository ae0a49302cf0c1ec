// Stand-in for the teaching cloud of the app's server: the quiz service
// (WebService/QAService.asmx), the group discussion service (WebService/GroupDiscussionService.asmx),
// the pictures they hand out and the result pages the reader opens. It keeps the classes and groups
// the school set up (addClass, addGroup) and every question, answer, solution, note and discussion
// picture sent to it.
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

/**
 * The SOAP methods take one docString, &lt;UserData&gt; with the elements named below, and (for a
 * picture) fileBase64, a JPEG in Base64; the account's password is checked the way the app encodes
 * it. A refusal answers "Error: …", which the app takes as a failure.
 * <p>
 * QAService: an exam belongs to a book (ExamName, the book folder + ".apa") and a class; the exam a
 * teacher sends last is the one going on. UploadQuestionByString (the class's teacher; answers the
 * new exam id), GetCurrentExamIDByString ("0" when none), GetCurrentExamDataByString (&lt;ExamData
 * ExamID QuestionType OptionCount ImageUrl Answered/&gt;, "" when none), UploadStudentAnswerByString
 * and UploadStudentPicAnswerByString (a student of a class with the exam going on; "1"),
 * GetNonAnswerStudentListByString (the exam's teacher; &lt;StudentList&gt;&lt;Student Account Name/&gt;…),
 * UploadSolutionByString (the teacher; "1"), SendQuestionNoteByString (a member of the class; "1").
 * <p>
 * GroupDiscussionService: a discussion belongs to a book and a class, started by the class's
 * teacher with a picture (TeacherUploadDiscussionPicByString, "1"); GetCurrentDiscussDataByString
 * (&lt;Group_DiscussData imgUrl Teacher_ID/&gt;), GetCurrentDiscussIDByString (its GUID, "0" when none),
 * GetUserGroupDataByString (LoginID, TeacherID: &lt;UserGroupData Leader GroupName/&gt; of the student's
 * group), UploadGroupDiscussionPicByString (a member of the group, for the discussion going on in
 * the student's class; "1").
 * <p>
 * Pages: GET QAExam/AlertInform.aspx?ClassID&amp;UserID&amp;Message (a student's app tells the teacher's pages
 * something, kept), QAExam/ExamImage.aspx?ExamID= (the question picture), QAExam/DiscussImage.aspx?DiscussID=
 * [&amp;Group=] (the discussion picture or a group's), singlesignon.aspx?UserID&amp;sPWD&amp;ToURL (checks the
 * account, then sends the browser on to ToURL), LearningRecord/html/Exam_Reply.aspx?ExamID&amp;Teacher|Student
 * (the teacher: every student's answer; a student: the solution and the own answer),
 * LearningRecord/html/GroupDiscussion_Reply.aspx?DiscussID&amp;Teacher (the groups' pictures).
 */
public class TeachingCloudService {
	private final AppServer server;

	private static class SchoolClass {
		String teacher;
		final List<String> students = new ArrayList<String>();
	}

	private static class Group {
		String leader;
		final List<String> members = new ArrayList<String>();
	}

	private static class Exam {
		String id, teacher;
		int classID, questionType, optionCount;
		byte[] picture;
		String solution = "";
		final LinkedHashMap<String, String> answers = new LinkedHashMap<String, String>();
		final LinkedHashMap<String, byte[]> pictureAnswers = new LinkedHashMap<String, byte[]>();
	}

	private static class Discussion {
		String id, teacher;
		byte[] picture;
		// group name -> picture
		final LinkedHashMap<String, byte[]> groupPictures = new LinkedHashMap<String, byte[]>();
	}

	private final Map<Integer, SchoolClass> classes = new LinkedHashMap<Integer, SchoolClass>();
	// teacher -> group name -> group
	private final Map<String, LinkedHashMap<String, Group>> groups = new LinkedHashMap<String, LinkedHashMap<String, Group>>();
	private final Map<String, Exam> exams = new LinkedHashMap<String, Exam>();
	// book + class -> the exam or discussion going on
	private final Map<String, Exam> currentExams = new LinkedHashMap<String, Exam>();
	private final Map<String, Discussion> discussions = new LinkedHashMap<String, Discussion>();
	private final Map<String, Discussion> currentDiscussions = new LinkedHashMap<String, Discussion>();
	private final List<String> questionNotes = new ArrayList<String>();
	private final List<String> informs = new ArrayList<String>();

	TeachingCloudService(AppServer server) {
		this.server = server;
	}

	// ------------------------------------------------------------- set up and read by a school

	public synchronized void addClass(int classID, String teacher, String... students) {
		SchoolClass schoolClass = new SchoolClass();
		schoolClass.teacher = teacher;
		for (String student : students)
			schoolClass.students.add(student);
		classes.put(classID, schoolClass);
	}

	public synchronized void addGroup(String teacher, String groupName, String leader, String... members) {
		Group group = new Group();
		group.leader = leader;
		group.members.add(leader);
		for (String member : members)
			group.members.add(member);
		if (!groups.containsKey(teacher))
			groups.put(teacher, new LinkedHashMap<String, Group>());
		groups.get(teacher).put(groupName, group);
	}

	/** The id of the exam going on for the book and class, or null. */
	public synchronized String getCurrentExamID(String examName, int classID) {
		Exam exam = currentExams.get(examName + "\n" + classID);
		return exam == null ? null : exam.id;
	}

	/** account -> answer of an exam; a picture answer reads "(picture)". */
	public synchronized Map<String, String> getAnswers(String examID) {
		Exam exam = exams.get(examID);
		return exam == null ? null : new LinkedHashMap<String, String>(exam.answers);
	}

	public synchronized String getSolution(String examID) {
		Exam exam = exams.get(examID);
		return exam == null ? null : exam.solution;
	}

	/** The notes students sent, as "account: note". */
	public synchronized List<String> getQuestionNotes() {
		return new ArrayList<String>(questionNotes);
	}

	/** What students' apps told the teacher's pages, as "class account: message". */
	public synchronized List<String> getInforms() {
		return new ArrayList<String>(informs);
	}

	/** The groups that sent a picture to the discussion, in order. */
	public synchronized List<String> getDiscussionGroups(String discussID) {
		Discussion discussion = discussions.get(discussID);
		return discussion == null ? null : new ArrayList<String>(discussion.groupPictures.keySet());
	}

	// ------------------------------------------------------------- SOAP

	static boolean serves(String methodName) {
		switch (methodName) {
		case "UploadStudentAnswerByString": case "GetCurrentExamIDByString": case "GetCurrentExamDataByString":
		case "UploadQuestionByString": case "GetNonAnswerStudentListByString": case "UploadStudentPicAnswerByString":
		case "UploadSolutionByString": case "SendQuestionNoteByString": case "GetCurrentDiscussDataByString":
		case "TeacherUploadDiscussionPicByString": case "UploadGroupDiscussionPicByString": case "GetCurrentDiscussIDByString":
		case "GetUserGroupDataByString":
			return true;
		default:
			return false;
		}
	}

	/**
	 * The answer to one call; userData is the parsed docString.
	 */
	synchronized String answer(String methodName, Element userData, String fileBase64) {
		String account = SoapService.childText(userData, "LoginID");
		if (methodName.equals("GetUserGroupDataByString"))
			return userGroupData(account, SoapService.childText(userData, "TeacherID"));
		if (!server.checkEncodedPassword(account, SoapService.childText(userData, "PassWord")))
			return "Error: wrong account or password";
		String book = SoapService.childText(userData, methodName.contains("Discuss") ? "BookName" : "ExamName");
		int classID = toInt(SoapService.childText(userData, "ClassID"));
		SchoolClass schoolClass = classes.get(classID);
		byte[] picture = null;
		if (fileBase64 != null) {
			try {
				picture = Base64.getDecoder().decode(fileBase64.trim());
			} catch (IllegalArgumentException e) {
				return "Error: the picture is no Base64";
			}
		}

		switch (methodName) {
		case "UploadQuestionByString":
			if (schoolClass == null || !schoolClass.teacher.equals(account))
				return "Error: not the teacher of the class";
			if (picture == null)
				return "Error: no picture";
			Exam exam = new Exam();
			exam.id = UUID.randomUUID().toString();
			exam.teacher = account;
			exam.classID = classID;
			exam.questionType = toInt(SoapService.childText(userData, "QuestionType"));
			exam.optionCount = toInt(SoapService.childText(userData, "OptionCount"));
			exam.picture = picture;
			exams.put(exam.id, exam);
			currentExams.put(book + "\n" + classID, exam);
			return exam.id;
		case "GetCurrentExamIDByString":
		case "GetCurrentExamDataByString":
			if (!isMember(schoolClass, account))
				return "Error: not in the class";
			exam = currentExams.get(book + "\n" + classID);
			if (methodName.equals("GetCurrentExamIDByString"))
				return exam == null ? "0" : exam.id;
			if (exam == null)
				return "";
			return "<ExamData ExamID=\"" + exam.id + "\" QuestionType=\"" + exam.questionType + "\" OptionCount=\"" + exam.optionCount
					+ "\" ImageUrl=\"" + SoapService.escape(server.getBaseUrl() + "QAExam/ExamImage.aspx?ExamID=" + exam.id)
					+ "\" Answered=\"" + exam.answers.containsKey(account) + "\"/>";
		case "UploadStudentAnswerByString":
		case "UploadStudentPicAnswerByString":
			exam = studentExam(account, book);
			if (exam == null)
				return "Error: no exam going on";
			if (methodName.equals("UploadStudentPicAnswerByString")) {
				if (picture == null)
					return "Error: no picture";
				exam.pictureAnswers.put(account, picture);
				exam.answers.put(account, "(picture)");
			} else {
				String answer = SoapService.childText(userData, "Answer").trim();
				if (answer.equals(""))
					return "Error: no answer";
				exam.answers.put(account, answer);
			}
			return "1";
		case "GetNonAnswerStudentListByString":
			exam = exams.get(SoapService.childText(userData, "ExamID").trim());
			if (exam == null || !exam.teacher.equals(account))
				return "Error: no such exam of the teacher";
			StringBuilder list = new StringBuilder("<StudentList>");
			for (String student : classes.get(exam.classID).students)
				if (!exam.answers.containsKey(student))
					list.append("<Student Account=\"").append(SoapService.escape(student)).append("\" Name=\"")
							.append(SoapService.escape(server.getAccountName(student))).append("\"/>");
			return list.append("</StudentList>").toString();
		case "UploadSolutionByString":
			if (schoolClass == null || !schoolClass.teacher.equals(account))
				return "Error: not the teacher of the class";
			exam = currentExams.get(book + "\n" + classID);
			if (exam == null)
				return "Error: no exam going on";
			exam.solution = SoapService.childText(userData, "Answer").trim();
			return "1";
		case "SendQuestionNoteByString":
			if (!isMember(schoolClass, account))
				return "Error: not in the class";
			questionNotes.add(account + ": " + SoapService.childText(userData, "Note"));
			return "1";
		case "TeacherUploadDiscussionPicByString":
			if (schoolClass == null || !schoolClass.teacher.equals(account))
				return "Error: not the teacher of the class";
			if (picture == null)
				return "Error: no picture";
			Discussion discussion = new Discussion();
			discussion.id = UUID.randomUUID().toString();
			discussion.teacher = account;
			discussion.picture = picture;
			discussions.put(discussion.id, discussion);
			currentDiscussions.put(book + "\n" + classID, discussion);
			return "1";
		case "GetCurrentDiscussDataByString":
		case "GetCurrentDiscussIDByString":
			if (!isMember(schoolClass, account))
				return "Error: not in the class";
			discussion = currentDiscussions.get(book + "\n" + classID);
			if (methodName.equals("GetCurrentDiscussIDByString"))
				return discussion == null ? "0" : discussion.id;
			if (discussion == null)
				return "";
			return "<Group_DiscussData imgUrl=\"" + SoapService.escape(server.getBaseUrl() + "QAExam/DiscussImage.aspx?DiscussID=" + discussion.id)
					+ "\" Teacher_ID=\"" + SoapService.escape(discussion.teacher) + "\"/>";
		case "UploadGroupDiscussionPicByString":
			String groupName = SoapService.childText(userData, "GroupName");
			for (Map.Entry<Integer, SchoolClass> each : classes.entrySet()) {
				discussion = currentDiscussions.get(book + "\n" + each.getKey());
				if (discussion == null || !each.getValue().students.contains(account) || groups.get(discussion.teacher) == null)
					continue;
				Group group = groups.get(discussion.teacher).get(groupName);
				if (group == null || !group.members.contains(account) || !group.leader.equals(SoapService.childText(userData, "Leader")))
					return "Error: not in the group";
				if (picture == null)
					return "Error: no picture";
				discussion.groupPictures.put(groupName, picture);
				return "1";
			}
			return "Error: no discussion going on";
		default:
			return "Error: unknown method";
		}
	}

	// ------------------------------------------------------------- pages

	/**
	 * Answers a GET of a teaching-cloud page; false when the path is none of them.
	 */
	boolean page(HttpExchange exchange, String lowerPath, Map<String, String> query) throws IOException {
		switch (lowerPath) {
		case "singlesignon.aspx":
			String toUrl = query.get("ToURL");
			if (!server.checkEncodedPassword(query.get("UserID"), query.get("sPWD")) || toUrl == null) {
				LoopbackHttpServer.sendText(exchange, 403, "text/html; charset=utf-8", html("登入失敗", "<p>帳號或密碼錯誤</p>"));
				return true;
			}
			exchange.getResponseHeaders().set("Location", toUrl);
			LoopbackHttpServer.send(exchange, 302, "text/plain", new byte[0]);
			return true;
		case "qaexam/examimage.aspx":
		case "qaexam/discussimage.aspx":
			byte[] picture = picture(lowerPath.endsWith("examimage.aspx"), query);
			if (picture == null)
				LoopbackHttpServer.send(exchange, 404, "text/plain", new byte[0]);
			else
				LoopbackHttpServer.send(exchange, 200, "image/jpeg", picture);
			return true;
		case "qaexam/alertinform.aspx":
			synchronized (this) {
				informs.add(query.get("ClassID") + " " + query.get("UserID") + ": " + query.get("Message"));
			}
			LoopbackHttpServer.sendText(exchange, 200, "text/html; charset=utf-8", html("通知", "<p>OK</p>"));
			return true;
		case "learningrecord/html/exam_reply.aspx":
			LoopbackHttpServer.sendText(exchange, 200, "text/html; charset=utf-8", examReply(query));
			return true;
		case "learningrecord/html/groupdiscussion_reply.aspx":
			LoopbackHttpServer.sendText(exchange, 200, "text/html; charset=utf-8", discussionReply(query));
			return true;
		default:
			return false;
		}
	}

	private synchronized byte[] picture(boolean isExam, Map<String, String> query) {
		if (isExam) {
			Exam exam = exams.get(query.get("ExamID"));
			return exam == null ? null : exam.picture;
		}
		Discussion discussion = discussions.get(query.get("DiscussID"));
		if (discussion == null)
			return null;
		return query.containsKey("Group") ? discussion.groupPictures.get(query.get("Group")) : discussion.picture;
	}

	/** The teacher of the exam sees each student's answer; a student the solution and the own answer. */
	private synchronized String examReply(Map<String, String> query) {
		Exam exam = exams.get(query.get("ExamID"));
		if (exam == null)
			return html("測驗結果", "<p>查無此測驗</p>");
		String solution = "<p>答案：" + SoapService.escape(exam.solution.equals("") ? "尚未公佈" : exam.solution) + "</p>";
		if (exam.teacher.equals(query.get("Teacher"))) {
			StringBuilder rows = new StringBuilder("<table>");
			for (String student : classes.get(exam.classID).students) {
				String answer = exam.answers.get(student);
				rows.append("<tr><td>").append(SoapService.escape(server.getAccountName(student))).append("</td><td>")
						.append(answer == null ? "尚未作答" : SoapService.escape(answer)).append("</td></tr>");
			}
			return html("測驗結果", solution + rows.append("</table>"));
		}
		String student = query.get("Student");
		if (student == null || !classes.get(exam.classID).students.contains(student))
			return html("測驗結果", "<p>不是這個班級的學生</p>");
		String answer = exam.answers.get(student);
		return html("測驗結果", solution + "<p>你的答案：" + (answer == null ? "尚未作答" : SoapService.escape(answer)) + "</p>");
	}

	private synchronized String discussionReply(Map<String, String> query) {
		Discussion discussion = discussions.get(query.get("DiscussID"));
		if (discussion == null || !discussion.teacher.equals(query.get("Teacher")))
			return html("討論結果", "<p>查無此討論</p>");
		StringBuilder groupList = new StringBuilder();
		for (String group : discussion.groupPictures.keySet())
			groupList.append("<h2>").append(SoapService.escape(group)).append("</h2><img src=\"")
					.append(SoapService.escape(server.getBaseUrl() + "QAExam/DiscussImage.aspx?DiscussID=" + discussion.id + "&Group=" + LoopbackHttpServer.encodeQuery(group)))
					.append("\">");
		return html("討論結果", groupList.length() == 0 ? "<p>尚無小組上傳</p>" : groupList.toString());
	}

	private static String html(String title, CharSequence content) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + content + "</body></html>";
	}

	private String userGroupData(String account, String teacher) {
		LinkedHashMap<String, Group> teacherGroups = groups.get(teacher);
		if (teacherGroups != null)
			for (Map.Entry<String, Group> group : teacherGroups.entrySet())
				if (group.getValue().members.contains(account))
					return "<UserGroupData Leader=\"" + SoapService.escape(group.getValue().leader) + "\" GroupName=\""
							+ SoapService.escape(group.getKey()) + "\"/>";
		return "Error: no group";
	}

	private static boolean isMember(SchoolClass schoolClass, String account) {
		return schoolClass != null && (schoolClass.teacher.equals(account) || schoolClass.students.contains(account));
	}

	/** The exam going on for the book in a class of the student. */
	private Exam studentExam(String account, String book) {
		for (Map.Entry<Integer, SchoolClass> each : classes.entrySet())
			if (each.getValue().students.contains(account) && currentExams.containsKey(book + "\n" + each.getKey()))
				return currentExams.get(book + "\n" + each.getKey());
		return null;
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
