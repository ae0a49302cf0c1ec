package jalsanor.hamastars.ebook.TinCan;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 學習記錄上傳 (TinCan / xAPI)：把閱讀、筆記與作答記錄做成 xAPI statement，送到學習記錄伺服器 (LRS)。
 *
 * Request: POST {Config.HOST_URL}xapi/statements, headers "X-Experience-API-Version: 1.0.3",
 * "Content-Type: application/json" and, after a login, "Authorization: Bearer {loginToken}"; the
 * body is one statement:
 * <pre>
 * {"id": "&lt;uuid&gt;",
 *  "actor": {"objectType": "Agent", "name": "&lt;user name&gt;",
 *            "account": {"homePage": "&lt;host&gt;", "name": "&lt;account&gt;"}},
 *  "verb": {"id": "&lt;host&gt;xapi/verbs/BooksRead", "display": {"zh-TW": "BooksRead"}},
 *  "object": {...}, "result": {...},          (from the record object, see BooksJsonObject,
 *                                              NoteJsonObject, QuizzeJsonObject)
 *  "context": {"platform": "Android", "language": "zh-TW",
 *              "contextActivities": {"parent": [{"objectType": "Activity", "id": "&lt;book id&gt;"}]}},
 *  "timestamp": "2024-05-01T01:02:03.000Z"}
 * </pre>
 * Answer (as an LRS answers): 200 with the array of stored statement ids, ["&lt;uuid&gt;"].
 * <p>
 * Verbs in use: BooksRead, BooksLeave, PageShow, PageHide, NotesCreate, NotesDelete, QuizAnswer.
 * A record needs a user, so nothing is sent while no account is logged in. Records are sent one
 * after another on a worker thread, in the order they were made; a failed upload is only logged.
 */
public class TinCanUpLoader {
	private static final String DEV = "TinCanUpLoader";

	/** 記錄伺服器的路徑(接在 Config.HOST_URL 後) */
	static final String STATEMENTS_PATH = "xapi/statements";
	static final String XAPI_VERSION = "1.0.3";
	static final String LANGUAGE = "zh-TW";

	/** One worker keeps the records in order; it is a daemon, so it never holds the app open. */
	private ExecutorService uploadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, DEV);
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * The records go to the app's server, so the uploader needs nothing from the context.
	 */
	public TinCanUpLoader(Context context) {
	}

	/**
	 * 上傳一筆記錄
	 * @param verb 動作，例如 "BooksRead"
	 * @param record 記錄內容(object 與 result)
	 */
	public void upLoadRecode(String verb, JSONObject record) {
		// This is checked on the caller's thread before anything is built. While logged out
		// nothing is queued, and the record is dropped, not kept for later.
		if (GlobalSetting.Account == null || GlobalSetting.Account.equals("")) {
			DebugMessage.informationLog(DEV, "upLoadRecode", "未登入，不上傳 " + verb);
			return;
		}

		final String statement;
		try {
			// The statement is built now, on the caller's thread. The actor, the book id and the
			// timestamp are those of the moment of the record, even if the upload waits behind
			// others.
			statement = buildStatement(verb, record).toString();
		} catch (JSONException e) {
			DebugMessage.errorLog(DEV, "upLoadRecode", "JSONException: " + e.toString());
			return;
		}

		final String url = Config.HOST_URL + STATEMENTS_PATH;
		final HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Experience-API-Version", XAPI_VERSION);
		// The token is read now as well. Without one, the statement is sent with no Authorization
		// header.
		if (GlobalSetting.loginToken != null && !GlobalSetting.loginToken.equals(""))
			headers.put("Authorization", "Bearer " + GlobalSetting.loginToken);

		// The verb, copied for the worker; it only names the upload in the log.
		final String tag = verb;
		uploadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new HttpClient(url, headers);
				httpClient.setPost(statement, "application/json; charset=utf-8");
				String result = httpClient.getResult();
				// A null result counts as a failed upload. It is logged once and not tried again.
				if (result == null)
					DebugMessage.errorLog(DEV, "upLoadRecode", tag + " 上傳失敗");
				else
					DebugMessage.informationLog(DEV, "upLoadRecode", tag + " 上傳完成 " + result);
			}
		});
	}

	/**
	 * statement = actor + verb + 記錄內容(object、result，以及記錄帶的其他欄位) + context + timestamp
	 */
	private JSONObject buildStatement(String verb, JSONObject record) throws JSONException {
		JSONObject statement = new JSONObject();
		// Each statement gets a new random id, so the server can tell two otherwise identical
		// records apart.
		statement.put("id", UUID.randomUUID().toString());

		JSONObject account = new JSONObject();
		account.put("homePage", Config.HOST_URL);
		account.put("name", GlobalSetting.Account);
		JSONObject actor = new JSONObject();
		actor.put("objectType", "Agent");
		// With no user name, the account stands in as the actor's name.
		actor.put("name", (GlobalSetting.UserName != null && !GlobalSetting.UserName.equals("")) ? GlobalSetting.UserName : GlobalSetting.Account);
		actor.put("account", account);
		statement.put("actor", actor);

		JSONObject display = new JSONObject();
		display.put(LANGUAGE, verb);
		JSONObject verbObject = new JSONObject();
		verbObject.put("id", Config.HOST_URL + "xapi/verbs/" + encode(verb));
		verbObject.put("display", display);
		statement.put("verb", verbObject);

		// Every key of the record is copied over. A record key "id", "actor" or "verb" would
		// replace the ones built above, while "context" and "timestamp" are written after it and
		// always win.
		Iterator<String> keys = record.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			statement.put(key, record.get(key));
		}

		JSONObject book = new JSONObject();
		book.put("objectType", "Activity");
		book.put("id", getBookActivityID());
		JSONObject contextActivities = new JSONObject();
		// The book is the only parent activity, so every record groups under the open book.
		contextActivities.put("parent", new org.json.JSONArray().put(book));
		JSONObject contextObject = new JSONObject();
		contextObject.put("platform", "Android");
		contextObject.put("language", LANGUAGE);
		contextObject.put("contextActivities", contextActivities);
		statement.put("context", contextObject);

		statement.put("timestamp", getTimestamp());
		return statement;
	}

	/**
	 * 目前這本書的 activity id：{HOST_URL}xapi/activities/book/{書本資料夾名稱}
	 */
	static String getBookActivityID() {
		return Config.HOST_URL + "xapi/activities/book/" + encode(Config.getCurrentBookName());
	}

	/**
	 * 書中一頁的 activity：id 為書本 id + "/page/" + 頁碼(1 起算)，名稱為「書名 p.頁碼」
	 */
	static JSONObject getPageActivity(int page) throws JSONException {
		JSONObject name = new JSONObject();
		name.put(LANGUAGE, Config.getCurrentBookName() + " p." + (page + 1));
		JSONObject definition = new JSONObject();
		definition.put("type", getActivityTypeID("page"));
		definition.put("name", name);

		JSONObject activity = new JSONObject();
		activity.put("objectType", "Activity");
		activity.put("id", getBookActivityID() + "/page/" + (page + 1));
		activity.put("definition", definition);
		return activity;
	}

	static String getExtensionID(String name) {
		return Config.HOST_URL + "xapi/extensions/" + name;
	}

	static String getActivityTypeID(String name) {
		return Config.HOST_URL + "xapi/activities/" + name;
	}

	static String encode(String text) {
		if (text == null)
			return "";
		try {
			// URLEncoder writes a space as "+". Replacing it with "%20" keeps the id a path: "my
			// book" becomes "my%20book". A "+" in the text was already encoded as "%2B", so it is
			// not touched.
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so in practice this only returns the text unencoded.
			return text;
		}
	}

	/**
	 * A new formatter is made on each call because SimpleDateFormat cannot be shared between
	 * threads. UTC with a literal 'Z' gives, for example, "2024-05-01T01:02:03.000Z", and
	 * Locale.US keeps the digits ASCII.
	 */
	private static String getTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}
}
