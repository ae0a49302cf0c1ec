package jalsanor.hamastars.ebook.Web;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Record.LogRecord;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 檔案上傳
 *
 * Two kinds of upload:
 * <ul>
 * <li>uploadFile: posts the files given with addUploadData, one after the other, each as the
 * multipart part "file" with the fields "type" (its UpLoaderInfo type), "userId" and "fileName",
 * to its address (for example the book editor's EditorUpload.ashx). When all are done
 * finishHandler gets what = 18 (UPLOAD_FINISH) with obj = the ArrayList&lt;UpLoaderInfo&gt; of the
 * files the server took, or obj = null when none was taken.</li>
 * <li>uploadNoteFile: sends the notes of the open book (the current local note, or the
 * downloaded notes) to the account's note folders on the app's server (api/Drive): a zip holding
 * the note XML goes into the folder named by setUserEnterName or setUploadName, which is created
 * when it is missing.</li>
 * </ul>
 * Both run on a worker thread.
 */
public class UpLoader {
	String DEV = "UpLoader";

	/** what of the message to finishHandler when uploadFile is done (Controller.publish_Success) */
	public static final int UPLOAD_FINISH = 18;

	/**
	 * Part type of the zipped note; FILE_TYPE is the part type for every file of uploadFile,
	 * whatever its kind.
	 */
	private static final MediaType ZIP_TYPE = MediaType.parse("application/zip");
	private static final MediaType FILE_TYPE = MediaType.parse("application/octet-stream");

	/** gets UPLOAD_FINISH when uploadFile is done */
	public Handler finishHandler = null;

	private Context context;
	/**
	 * Filled by addUploadData; uploadFile takes a copy and empties it, so files added later wait
	 * for the next uploadFile call.
	 */
	private ArrayList<UpLoaderInfo> uploadList = new ArrayList<UpLoaderInfo>();
	private boolean needDeleteFile = false;
	private String uploadName = null;
	private String identifier = null;
	private String userEnterName = null;
	/**
	 * Main looper, so the waiting message and the toasts of uploadNoteFile are changed on the UI
	 * thread even though the work runs on a worker.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public UpLoader(Context context) {
		this.context = context;
	}

	/**
	 * Adds a file for uploadFile.
	 *
	 * @param url address the file is posted to
	 * @param filePath local file
	 * @param type kind of file, sent as the field "type" (for example "Android電子書")
	 */
	public void addUploadData(String url, String filePath, String type) {
		uploadList.add(new UpLoaderInfo(url, filePath, type));
	}

	/** true: the local files are deleted once the server has taken them */
	public void setNeedDeleteFile(boolean needDeleteFile) {
		this.needDeleteFile = needDeleteFile;
	}

	/** name of the note folder on the server (the title of the current note) */
	public void setUploadName(String uploadName) {
		this.uploadName = uploadName;
	}

	/** the book's identifier, sent with the notes as the field "bookId" */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/** name of the note folder on the server as the user typed it; it goes before setUploadName */
	public void setUserEnterName(String userEnterName) {
		this.userEnterName = userEnterName;
	}

	/**
	 * Posts the files given with addUploadData and reports to finishHandler.
	 */
	public void uploadFile() {
		DebugMessage.functionLog(DEV, "uploadFile");
		// The worker loops over this copy only, so addUploadData may be called again at once
		// without touching the running loop.
		final ArrayList<UpLoaderInfo> files = new ArrayList<UpLoaderInfo>(uploadList);
		uploadList.clear();
		new Thread(new Runnable() {
			public void run() {
				ArrayList<UpLoaderInfo> uploaded = new ArrayList<UpLoaderInfo>();
				for (UpLoaderInfo info : files) {
					File file = new File(info.filePath);
					// A missing file is skipped but still counts in files.size(), so it brings up
					// the "upload failed" toast.
					if (!file.isFile()) {
						DebugMessage.errorLog(DEV, "uploadFile", "no file " + info.filePath);
						continue;
					}
					LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
					// LinkedHashMap keeps the multipart fields in the order type, userId,
					// fileName; null values go out as empty text.
					fields.put("type", info.type == null ? "" : info.type);
					fields.put("userId", GlobalSetting.Account == null ? "" : GlobalSetting.Account);
					fields.put("fileName", file.getName());
					// loginToken may be null or empty; postFile then sends no Authorization
					// header.
					String answer = postFile(info.url, file, FILE_TYPE, fields, GlobalSetting.loginToken);
					if (answer != null) {
						info.result = answer;
						uploaded.add(info);
						// Deleted only after the server took it; a refused file stays on disk even
						// with needDeleteFile.
						if (needDeleteFile && !file.delete())
							DebugMessage.errorLog(DEV, "uploadFile", "cannot delete " + info.filePath);
					}
				}

				// Any skipped or refused file brings up the toast even if others went through;
				// e.g. 3 files with 2 taken gives the toast and a list of 2.
				if (uploaded.size() < files.size())
					new ToastMsg(context, Config.StringsDic.containsKey("uploadFailed") ? Config.StringsDic.get("uploadFailed")
							: Utility.getString("uploadFailed", "上傳失敗"));
				if (finishHandler != null) {
					// null rather than an empty list, so the receiver tests obj for null to know
					// nothing was taken.
					Message msg = finishHandler.obtainMessage(UPLOAD_FINISH, uploaded.size() > 0 ? uploaded : null);
					finishHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Sends the notes of the open book to the account's note folders on the app's server.
	 *
	 * @param noteSource download: the downloaded notes; otherwise the current local note
	 */
	public void uploadNoteFile(final GlobalSetting.NoteSource noteSource) {
		DebugMessage.functionLog(DEV, "uploadNoteFile");
		final String bookPath = Config.getTargetDirectoryPath();
		final File noteFile = findNoteFile(bookPath, noteSource);
		// Checked on the calling thread before the waiting message is shown, so this early return
		// has nothing to hide.
		if (noteFile == null) {
			new ToastMsg(context, Utility.getString("noNoteToUpload", "沒有可上傳的筆記"));
			return;
		}
		// Order of names: the trimmed userEnterName, then uploadName, then "<book folder> <note
		// id>"; e.g. folder "Math" and note id "3" give "Math 3".
		String name = (userEnterName != null && !userEnterName.trim().equals("")) ? userEnterName.trim() : uploadName;
		if (name == null || name.trim().equals(""))
			name = new File(bookPath).getName() + " " + (Main.currentNoteID == null ? "" : Main.currentNoteID);
		final String folderName = name.trim();

		// Hidden only by the runnable posted from the worker's finally, so every path of the
		// worker must reach that finally.
		showWaiting(true);
		new Thread(new Runnable() {
			public void run() {
				String failure = Config.StringsDic.containsKey("uploadFailed") ? Config.StringsDic.get("uploadFailed")
						: Utility.getString("uploadFailed", "上傳失敗");
				boolean done = false;
				File zip = null;
				try {
					// May log in over the network, which is why it runs on the worker; null means
					// no token could be had.
					String token = serverToken();
					if (token == null) {
						failure = Config.StringsDic.containsKey("loginerror") ? Config.StringsDic.get("loginerror")
								: Utility.getString("loginerror", "帳號或密碼錯誤");
					} else {
						zip = zipNote(noteFile, folderName);

						// the folder is made first; an existing folder answers false, which is fine
						HashMap<String, String> folderForm = new HashMap<String, String>();
						folderForm.put("name", folderName);
						postForm(Config.HOST_URL + "api/Drive", folderForm, token);

						LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
						// Values are turned to text with String.valueOf, so a null header value is
						// sent as the text "null".
						for (Map.Entry<String, Object> entry : deviceHeader().entrySet())
							fields.put(entry.getKey(), String.valueOf(entry.getValue()));
						// Falls back to LogRecord.bookID when no identifier was set or it is
						// empty.
						fields.put("bookId", (identifier != null && !identifier.equals("")) ? identifier : LogRecord.bookID);
						fields.put("name", folderName);
						fields.put("isXml", "true");
						String answer = postFile(Config.HOST_URL + "api/Drive/upload", zip, ZIP_TYPE, fields, token);
						// True only for a successful status whose answer does not contain "false".
						done = answer != null;
					}
				} catch (IOException e) {
					DebugMessage.errorLog(DEV, "uploadNoteFile", "IOException: " + e.toString());
				} finally {
					// The temporary zip is removed whether or not the upload worked; the result of
					// delete is not checked.
					if (zip != null)
						zip.delete();
					final boolean success = done;
					final String failureMessage = failure;
					uiHandler.post(new Runnable() {
						public void run() {
							showWaiting(false);
							if (success)
								new ToastMsg(context, Utility.getString("uploadSuccess", "上傳成功"));
							else
								new ToastMsg(context, failureMessage);
						}
					});
				}
			}
		}).start();
	}

	private void showWaiting(boolean show) {
		// The waiting message needs an Activity; with any other Context nothing is shown or
		// hidden.
		if (context instanceof Activity)
			Utility.showWaitingMessage(context, show ? 1 : 0, show ? Utility.getString("uploading", "上傳中，請稍候...") : "", false);
	}

	/**
	 * The note XML to send: the downloaded notes (&lt;book&gt;/&lt;downloadSaveFileFileName&gt;.xml or .dat)
	 * or the current local note (&lt;book&gt;/&lt;userCreateObjectDirectoryName&gt;/&lt;note id&gt;/
	 * &lt;userCreateObjectDictionaryFileName&gt;.xml); null when there is none.
	 */
	private File findNoteFile(String bookPath, GlobalSetting.NoteSource noteSource) {
		if (bookPath == null || bookPath.equals(""))
			return null;
		if (noteSource == GlobalSetting.NoteSource.download) {
			// The .xml is tried before the .dat, so when both exist the .xml is sent.
			File xml = new File(bookPath + File.separator + Config.downloadSaveFileFileName + ".xml");
			if (xml.isFile())
				return xml;
			File dat = new File(bookPath + File.separator + Config.downloadSaveFileFileName + ".dat");
			return dat.isFile() ? dat : null;
		}
		// A local note is found only through the current note id; without one there is nothing to
		// send.
		if (Main.currentNoteID == null || Main.currentNoteID.equals(""))
			return null;
		File note = new File(bookPath + File.separator + Config.userCreateObjectDirectoryName + File.separator
				+ Main.currentNoteID + File.separator + Config.userCreateObjectDictionaryFileName + ".xml");
		return note.isFile() ? note : null;
	}

	/**
	 * A zip with the note as &lt;userCreateObjectDictionaryFileName&gt;.xml, the form the note import
	 * reads back.
	 */
	private File zipNote(File noteFile, String folderName) throws IOException {
		File folder = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "Download");
		if (!folder.exists())
			folder.mkdirs();
		// The time in milliseconds keeps the name of each zip apart from the earlier ones.
		File zip = new File(folder, "note" + System.currentTimeMillis() + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		InputStream in = new FileInputStream(noteFile);
		try {
			// Whatever the source file (.xml or .dat), the entry is always named
			// <userCreateObjectDictionaryFileName>.xml.
			out.putNextEntry(new ZipEntry(Config.userCreateObjectDictionaryFileName + ".xml"));
			byte[] buffer = new byte[16 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.closeEntry();
		} finally {
			in.close();
			out.close();
		}
		DebugMessage.informationLog(DEV, "zipNote", folderName + ": " + zip.getAbsolutePath());
		return zip;
	}

	/**
	 * The token of the app's server: the one of the login, or a new one for the account and
	 * password in GlobalSetting (the note upload dialog asks for them). null when the server
	 * refuses them.
	 */
	private String serverToken() {
		// The login token is used as it is; the account and password are sent only when there is
		// none.
		if (GlobalSetting.loginToken != null && !GlobalSetting.loginToken.equals(""))
			return GlobalSetting.loginToken;
		if (GlobalSetting.Account == null || GlobalSetting.Account.equals(""))
			return null;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", GlobalSetting.Account);
		params.put("password", GlobalSetting.PassWord == null ? "" : GlobalSetting.PassWord);
		params.put("isTeacher", GlobalSetting.isTeacher);
		params.put("version", versionName());
		params.put("os", "Android(" + Build.VERSION.RELEASE + ")");
		String result = JSONOperation.post(Config.HOST_URL + "api/User", params);
		if (result == null)
			return null;
		result = result.trim();
		// The answer may come as a quoted JSON string: "\"Bearer abc\"" becomes "Bearer abc" and
		// then the token "abc".
		if (result.startsWith("\""))
			result = result.substring(1);
		if (result.endsWith("\""))
			result = result.substring(0, result.length() - 1);
		// Compared in lower case with Locale.US, so "Bearer" and "bearer" both pass whatever the
		// device language.
		if (!result.toLowerCase(Locale.US).startsWith("bearer "))
			return null;
		return result.substring("bearer ".length()).trim();
	}

	private HashMap<String, Object> deviceHeader() {
		HashMap<String, Object> header;
		try {
			header = LogRecord.buildHeader();
		} catch (RuntimeException e) {
			// no activity in front to read the version from
			header = new HashMap<String, Object>();
			header.put("os", "Android(" + Build.VERSION.RELEASE + ")");
			header.put("version", versionName());
			header.put("brand", Build.BRAND);
			header.put("model", Build.MODEL);
			header.put("userId", GlobalSetting.Account);
		}
		return header;
	}

	private String versionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty version is sent when the package information cannot be read.
			return "";
		}
	}

	private OkHttpClient client() {
		// A new client for each request; sending or waiting for an answer may take up to 300
		// seconds before the call fails.
		return new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(300, TimeUnit.SECONDS)
				.writeTimeout(300, TimeUnit.SECONDS)
				.build();
	}

	/**
	 * Posts one file as the multipart part "file" with the fields. Returns the server's answer,
	 * or null when the upload failed or the server answered false.
	 */
	private String postFile(String url, File file, MediaType fileType, Map<String, String> fields, String token) {
		try {
			MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("file", file.getName(), RequestBody.create(fileType, file));
			for (Map.Entry<String, String> field : fields.entrySet())
				body.addFormDataPart(field.getKey(), field.getValue() == null ? "" : field.getValue());
			Request.Builder request = new Request.Builder().url(url).post(body.build());
			if (token != null && !token.equals(""))
				request.addHeader("Authorization", token);
			return answerOf(client().newCall(request.build()).execute(), url);
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "postFile", url + ": " + e.toString());
			return null;
		}
	}

	private String postForm(String url, Map<String, String> form, String token) {
		try {
			FormBody.Builder body = new FormBody.Builder();
			for (Map.Entry<String, String> field : form.entrySet())
				body.add(field.getKey(), field.getValue());
			Request.Builder request = new Request.Builder().url(url).post(body.build());
			if (token != null && !token.equals(""))
				request.addHeader("Authorization", token);
			return answerOf(client().newCall(request.build()).execute(), url);
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "postForm", url + ": " + e.toString());
			return null;
		}
	}

	private String answerOf(Response response, String url) throws IOException {
		try {
			// The body is read before the checks so that it is logged even with an error status.
			String text = (response.body() != null) ? response.body().string() : "";
			DebugMessage.informationLog(DEV, "answerOf", url + ": " + response.code() + " " + text);
			// An answer with "false" anywhere in it, e.g. {"ok":false}, counts as refused even
			// with a 2xx status.
			if (!response.isSuccessful() || text.contains("false"))
				return null;
			return text;
		} finally {
			// Closed on every path, also when reading the body throws.
			response.close();
		}
	}
}
