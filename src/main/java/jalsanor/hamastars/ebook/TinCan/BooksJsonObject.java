package jalsanor.hamastars.ebook.TinCan;

import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * 閱讀記錄 (TinCan / xAPI)：一頁書的學習記錄內容，交給 TinCanUpLoader.upLoadRecode 上傳。
 *
 * The object holds the parts of a statement that belong to the page: "object" is the page of the
 * open book (TinCanUpLoader.getPageActivity), and for a page turn "result.extensions" tells how
 * the reader got there. The uploader adds the actor, the verb and the time.
 * <pre>
 * {"object": {page activity},
 *  "result": {"extensions": {"&lt;host&gt;xapi/extensions/action": "next"}}}
 * </pre>
 */
public class BooksJsonObject extends JSONObject {
	private static final String DEV = "BooksJsonObject";

	/** 翻頁方式：1 下一頁、2 上一頁、3 跳頁 */
	public static final int ACTION_NEXT = 1;
	public static final int ACTION_PREVIOUS = 2;
	public static final int ACTION_JUMP = 3;

	/**
	 * 一頁書(離開書本、顯示或隱藏頁面時)
	 * @param page 頁碼 (slice index, 0 起算)
	 */
	public BooksJsonObject(int page) {
		this(page, 0);
	}

	/**
	 * 翻到一頁
	 * @param page 頁碼 (slice index, 0 起算)
	 * @param action 1 下一頁、2 上一頁、3 跳頁；0 表示不是翻頁
	 */
	public BooksJsonObject(int page, int action) {
		super();
		try {
			put("object", TinCanUpLoader.getPageActivity(page));
			String actionName = getActionName(action);
			// Only actions 1 to 3 add a "result". Any other value, including the 0 passed by the
			// one-argument constructor, leaves the record with "object" alone.
			if (actionName != null) {
				JSONObject extensions = new JSONObject();
				extensions.put(TinCanUpLoader.getExtensionID("action"), actionName);
				JSONObject result = new JSONObject();
				result.put("extensions", extensions);
				put("result", result);
			}
		} catch (JSONException e) {
			// A failure is only logged. The object keeps whatever was put before it and may lack
			// "object"; buildStatement copies whatever keys it has.
			DebugMessage.errorLog(DEV, "BooksJsonObject", "JSONException: " + e.toString());
		}
	}

	private static String getActionName(int action) {
		switch (action) {
		case ACTION_NEXT:
			return "next";
		case ACTION_PREVIOUS:
			return "previous";
		case ACTION_JUMP:
			return "jump";
		default:
			return null;
		}
	}
}
