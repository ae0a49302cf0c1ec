package jalsanor.hamastars.ebook.TinCan;

import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * 作答記錄 (TinCan / xAPI)：教學雲隨堂測驗的一次作答 (verb "QuizAnswer")。
 *
 * "object" is the question: an interaction activity of the book named by the question type, with
 * its kind (the ordinal of GlobalSetting.QuestionType, 4 = 簡答) and the exam id as description.
 * "result.response" is the answer, "result.extensions" holds when the student started.
 * <pre>
 * {"object": {"objectType": "Activity", "id": "&lt;book id&gt;/quiz/&lt;exam id&gt;",
 *             "definition": {"type": "http://adlnet.gov/expapi/activities/cmi.interaction",
 *                            "name": {"zh-TW": "shortTextAnswer"}, "description": {"zh-TW": "&lt;exam id&gt;"},
 *                            "extensions": {"&lt;host&gt;xapi/extensions/questionType": 4}}},
 *  "result": {"response": "...", "extensions": {"&lt;host&gt;xapi/extensions/startTime": "2024-05-01T01:02:03Z"}}}
 * </pre>
 */
public class QuizzeJsonObject extends JSONObject {
	private static final String DEV = "QuizzeJsonObject";

	/**
	 * @param type 題型名稱，例如 "shortTextAnswer"
	 * @param kind 題型代碼 (GlobalSetting.QuestionType 的 ordinal)
	 * @param description 題目說明(教學雲的測驗代碼)
	 * @param content 作答內容
	 * @param startTime 開始作答的時間 (ISO 8601, UTC)
	 */
	public QuizzeJsonObject(String type, int kind, String description, String content, String startTime) {
		super();
		try {
			JSONObject name = new JSONObject();
			name.put(TinCanUpLoader.LANGUAGE, type);
			JSONObject descriptionObject = new JSONObject();
			descriptionObject.put(TinCanUpLoader.LANGUAGE, description);
			JSONObject extensions = new JSONObject();
			// kind is stored exactly as the caller gives it. The server sees the caller's
			// numbering, with 4 as 簡答 in the class comment.
			extensions.put(TinCanUpLoader.getExtensionID("questionType"), kind);
			JSONObject definition = new JSONObject();
			definition.put("type", "http://adlnet.gov/expapi/activities/cmi.interaction");
			definition.put("name", name);
			definition.put("description", descriptionObject);
			definition.put("extensions", extensions);

			JSONObject quiz = new JSONObject();
			quiz.put("objectType", "Activity");
			// The exam id is URL-encoded in the activity id but kept as written in the
			// description. For example, "a b" gives ".../quiz/a%20b" with description "a b".
			quiz.put("id", TinCanUpLoader.getBookActivityID() + "/quiz/" + TinCanUpLoader.encode(description));
			quiz.put("definition", definition);
			put("object", quiz);

			JSONObject resultExtensions = new JSONObject();
			// startTime goes in unchecked. The caller is the one that keeps it in ISO 8601 UTC.
			resultExtensions.put(TinCanUpLoader.getExtensionID("startTime"), startTime);
			JSONObject result = new JSONObject();
			// With org.json, putting a null value removes the key, so a null answer leaves
			// "response" out of the result.
			result.put("response", content);
			result.put("extensions", resultExtensions);
			put("result", result);
		} catch (JSONException e) {
			// A failure is only logged and leaves a partly built object behind.
			DebugMessage.errorLog(DEV, "QuizzeJsonObject", "JSONException: " + e.toString());
		}
	}
}
