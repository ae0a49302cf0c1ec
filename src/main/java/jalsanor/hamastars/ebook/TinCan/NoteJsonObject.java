package jalsanor.hamastars.ebook.TinCan;

import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * 筆記記錄 (TinCan / xAPI)：在書頁上新增或刪除一個筆記(畫筆、便利貼、文字便利貼)。
 *
 * The verb of the statement is "Notes" + action ("NotesCreate", "NotesDelete"). "object" is the
 * note on its page: the page activity with "/note/&lt;note type&gt;" added to its id, and the
 * definition names the note type and its number (1 文字便利貼, 2 便利貼, 3 畫筆).
 * <pre>
 * {"object": {"objectType": "Activity", "id": "&lt;page id&gt;/note/Sticky",
 *             "definition": {"type": "&lt;host&gt;xapi/activities/note", "name": {"zh-TW": "Sticky"},
 *                            "extensions": {"&lt;host&gt;xapi/extensions/noteType": 2,
 *                                           "&lt;host&gt;xapi/extensions/page": 4}}},
 *  "result": {"extensions": {"&lt;host&gt;xapi/extensions/action": "Create"}}}
 * </pre>
 */
public class NoteJsonObject extends JSONObject {
	private static final String DEV = "NoteJsonObject";

	/**
	 * @param action 動作，例如 "Create"、"Delete"
	 * @param noteType 筆記種類，例如 "Brush"、"Sticky"、"TextSticky"
	 * @param page 筆記所在的頁 (slice index, 0 起算)
	 * @param noteTypeIndex 筆記種類代碼(1 文字便利貼、2 便利貼、3 畫筆)
	 */
	public NoteJsonObject(String action, String noteType, int page, int noteTypeIndex) {
		super();
		try {
			// The page activity is used only for its id. Its definition gives way to the note's
			// own.
			JSONObject pageActivity = TinCanUpLoader.getPageActivity(page);

			JSONObject name = new JSONObject();
			name.put(TinCanUpLoader.LANGUAGE, noteType);
			JSONObject extensions = new JSONObject();
			extensions.put(TinCanUpLoader.getExtensionID("noteType"), noteTypeIndex);
			// The parameter counts from 0 but the sent page counts from 1, so slice 3 goes out as
			// page 4.
			extensions.put(TinCanUpLoader.getExtensionID("page"), page + 1);
			JSONObject definition = new JSONObject();
			definition.put("type", TinCanUpLoader.getActivityTypeID("note"));
			definition.put("name", name);
			definition.put("extensions", extensions);

			JSONObject note = new JSONObject();
			note.put("objectType", "Activity");
			// The id holds only the page and the note type. All brush notes on one page share one
			// id, e.g. "<page id>/note/Brush"; the action and the time are what tell them apart.
			note.put("id", pageActivity.getString("id") + "/note/" + noteType);
			note.put("definition", definition);
			put("object", note);

			JSONObject resultExtensions = new JSONObject();
			resultExtensions.put(TinCanUpLoader.getExtensionID("action"), action);
			JSONObject result = new JSONObject();
			result.put("extensions", resultExtensions);
			put("result", result);
		} catch (JSONException e) {
			// A failure is only logged, and the object keeps the keys put so far. A record without
			// "result" still goes out through the uploader.
			DebugMessage.errorLog(DEV, "NoteJsonObject", "JSONException: " + e.toString());
		}
	}
}
