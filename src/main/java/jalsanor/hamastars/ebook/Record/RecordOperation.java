package jalsanor.hamastars.ebook.Record;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 操作記錄：一次練習(習題練習按鈕按下到結束)中每一頁的瀏覽與每一次作答。
 *
 * The record is the XML that Loader.RecordXmlPaser reads, the document of the server's
 * InsertDCExamByString (Config.SyncExamWebService):
 * <pre>
 * &lt;Record Version="1.3"&gt;
 *   &lt;Record_A&gt;&lt;JalsaNor OperationID=".."&gt;&lt;LoginID/&gt;&lt;LoginName/&gt;&lt;MaterialID/&gt;&lt;StartTime/&gt;&lt;EndTime/&gt;&lt;Status/&gt;&lt;CourseID/&gt;&lt;/JalsaNor&gt;&lt;/Record_A&gt;
 *   &lt;Record_B&gt;...&lt;/Record_B&gt;
 *   &lt;Record_C&gt;&lt;JalsaNor Seq="0" Page="3" PageChange="1" OperationID=".."&gt;
 *       &lt;StepID/&gt;&lt;StepName/&gt;&lt;KeyName/&gt;&lt;InputAns/&gt;&lt;Answer/&gt;&lt;StepTime/&gt;&lt;LoginID/&gt;&lt;RecordTime/&gt;&lt;/JalsaNor&gt;...&lt;/Record_C&gt;
 *   &lt;Record_CONF&gt;&lt;JalsaNor&gt;&lt;ArticleName/&gt;&lt;AName/&gt;&lt;APwd/&gt;&lt;/JalsaNor&gt;&lt;/Record_CONF&gt;
 * &lt;/Record&gt;
 * </pre>
 * Record_A is the practice (who, which book, when, Status 0 going on / 1 finished), Record_B and
 * Record_C its steps (Controller.recordPageChange and recordOperation write into C), Record_CONF
 * the account the record is sent with. Times are "yyyy/MM/dd a hh:mm:ss" (Locale.TAIWAN), the
 * form the Controller uses; StepTime is the seconds spent on the page until the step.
 * <p>
 * Wrong answers (InputAns "N") are also kept in wrongAnswerArray, for WrongQuestionView; a later
 * right answer ("Y") to the same question takes it off again.
 */
public class RecordOperation {
	private static final String DEV = "RecordOperation";

	/** 記錄代碼；Controller 每一步前會先設定 */
	public String OperationID = "";

	/** 答錯的題目：每筆有 Page、StepName、KeyName、StepID */
	public List<HashMap<String, String>> wrongAnswerArray = new ArrayList<HashMap<String, String>>();

	/** Record_A：一筆，鍵 "Record_A_Dictionary" 為練習的欄位(LoginID、LoginName、MaterialID、StartTime、EndTime、Status、CourseID，送出前可再放 PassWord) */
	public List<HashMap<String, HashMap<String, String>>> Record_A_array = new ArrayList<HashMap<String, HashMap<String, String>>>();

	private List<Step> Record_B_array = new ArrayList<Step>();
	private List<Step> Record_C_array = new ArrayList<Step>();

	/** 這次練習存檔的檔名 */
	private String recordFileName = "";

	/** The steps' field elements, in the order RecordXmlPaser knows them. */
	private static final String[] stepFields = new String[] { "StepID", "StepName", "KeyName", "InputAns", "Answer", "StepTime", "LoginID", "RecordTime" };
	private static final String[] practiceFields = new String[] { "LoginID", "LoginName", "MaterialID", "StartTime", "EndTime", "Status", "CourseID" };

	private static class Step {
		HashMap<String, String> attributes = new HashMap<String, String>();
		HashMap<String, String> fields = new HashMap<String, String>();
	}

	public RecordOperation(Context context) {
		// Record_A is filled at once, so getPractice and getXmlString have a practice from the
		// start.
		clean();
	}

	/**
	 * 記錄一個步驟(一頁的瀏覽或一次作答)
	 * @param operationID 記錄代碼；"" 用 OperationID
	 * @param page 頁碼 (slice index)
	 * @param stepName 頁面文字
	 * @param keyName 題目名稱(互動物件的 Name)
	 * @param idName 互動物件代碼(StepID)；瀏覽頁面時為 ""
	 * @param inputAns 作答結果 "Y" 答對、"N" 答錯；瀏覽頁面時為 ""
	 * @param pageChange "1" 表示換頁
	 * @param answer 正確答案
	 * @param recordTime 記錄時間
	 * @param recordType 記錄區段 "B" 或 "C"
	 * @param seq 步驟序號
	 * @param stepTime 在這頁停留的秒數；null 時由 Controller.recordStartTime 算出
	 * @param loginID 作答者；null 時為目前帳號
	 * @param attributeName 另外記在步驟上的屬性名稱(與 attributeValue 一起，皆不為 null 時才記)
	 * @param attributeValue 另外記在步驟上的屬性值
	 */
	public void setJalsaNorDic(String operationID, String page, String stepName, String keyName, String idName, String inputAns,
			String pageChange, String answer, String recordTime, String recordType, int seq, Object stepTime, Object loginID,
			Object attributeName, Object attributeValue) {
		Step step = new Step();
		step.attributes.put("Seq", String.valueOf(seq));
		step.attributes.put("Page", nonNull(page));
		step.attributes.put("PageChange", nonNull(pageChange));
		// An empty or null operationID falls back to the OperationID field, which the Controller
		// sets before each step.
		step.attributes.put("OperationID", (operationID == null || operationID.equals("")) ? nonNull(OperationID) : operationID);
		// An extra attribute named Seq, Page, PageChange or OperationID replaces the value set
		// above.
		if (attributeName != null && attributeValue != null)
			step.attributes.put(attributeName.toString(), attributeValue.toString());

		step.fields.put("StepID", nonNull(idName));
		// Stored unescaped, so the serializer's escaping leaves the text escaped once, not twice.
		step.fields.put("StepName", unescape(nonNull(stepName)));
		step.fields.put("KeyName", nonNull(keyName));
		step.fields.put("InputAns", nonNull(inputAns));
		step.fields.put("Answer", nonNull(answer));
		step.fields.put("StepTime", (stepTime != null) ? stepTime.toString() : getStepTime());
		step.fields.put("LoginID", (loginID != null) ? loginID.toString() : nonNull(GlobalSetting.Account));
		step.fields.put("RecordTime", nonNull(recordTime));

		// Any recordType other than "B", including null, goes to Record_C.
		if ("B".equals(recordType))
			Record_B_array.add(step);
		else
			Record_C_array.add(step);

		updateWrongAnswer(step);
	}

	/**
	 * 答錯的題目加入錯題列表，答對時移除同一題
	 */
	private void updateWrongAnswer(Step step) {
		String inputAns = step.fields.get("InputAns");
		// Only answered steps ("Y" or "N") touch the list; page views with an empty InputAns are
		// ignored.
		if (!"N".equals(inputAns) && !"Y".equals(inputAns))
			return;

		String page = step.attributes.get("Page");
		String keyName = step.fields.get("KeyName");
		HashMap<String, String> existing = null;
		for (HashMap<String, String> wrongAnswer : wrongAnswerArray) {
			// A question is matched by Page and KeyName, not StepID, so two objects with the same
			// name on one page count as one. Both values are never null here, because
			// setJalsaNorDic stores nonNull values.
			if (page.equals(wrongAnswer.get("Page")) && keyName.equals(wrongAnswer.get("KeyName"))) {
				existing = wrongAnswer;
				break;
			}
		}

		if ("N".equals(inputAns)) {
			// Repeated wrong answers keep the first entry only: N, N, Y leaves no entry, and N, Y,
			// N leaves one.
			if (existing == null) {
				HashMap<String, String> wrongAnswer = new HashMap<String, String>();
				wrongAnswer.put("Page", page);
				wrongAnswer.put("StepName", step.fields.get("StepName"));
				wrongAnswer.put("KeyName", keyName);
				wrongAnswer.put("StepID", step.fields.get("StepID"));
				wrongAnswerArray.add(wrongAnswer);
			}
		} else if (existing != null) {
			wrongAnswerArray.remove(existing);
		}
	}

	/**
	 * 開始新的練習：清除步驟，Record_A 重新填入目前帳號、書本與開始時間。錯題列表由呼叫的一方決定是否清除。
	 */
	public void clean() {
		Record_B_array.clear();
		Record_C_array.clear();
		Record_A_array.clear();

		HashMap<String, String> practice = new HashMap<String, String>();
		practice.put("LoginID", nonNull(GlobalSetting.Account));
		practice.put("LoginName", nonNull(GlobalSetting.UserName));
		practice.put("MaterialID", nonNull(Config.getCurrentBookName()));
		practice.put("StartTime", getTime());
		practice.put("EndTime", "");
		practice.put("Status", "0");
		// -1 means no class, and then CourseID stays empty.
		practice.put("CourseID", (GlobalSetting.teachingCloudClassID != -1) ? String.valueOf(GlobalSetting.teachingCloudClassID) : "");
		HashMap<String, HashMap<String, String>> recordA = new HashMap<String, HashMap<String, String>>();
		recordA.put("Record_A_Dictionary", practice);
		Record_A_array.add(recordA);

		// The name has one-second resolution, so two practices started in the same second share a
		// file. Locale.US keeps the digits ASCII.
		recordFileName = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime()) + ".xml";
	}

	/**
	 * 結束練習：記下最後一頁的停留時間(PageChange "0" 的步驟)，並填入結束時間與完成狀態
	 */
	public void recordAtFinalNewOP() {
		String page = "";
		if (Main.controller != null)
			page = String.valueOf(Main.controller.CurrentSlice);
		// Without a controller, the step count is the sequence number. Otherwise the controller's
		// counter is taken and advanced, so the numbering continues from the earlier steps.
		int seq = Record_B_array.size() + Record_C_array.size();
		if (Main.controller != null)
			seq = Main.controller.totalOperationCount++;
		// A null stepTime here makes getStepTime measure the time spent on the last page.
		setJalsaNorDic("", page, "", "", "", "", "0", "", getTime(), "C", seq, null, null, null, null);

		HashMap<String, String> practice = getPractice();
		practice.put("EndTime", getTime());
		practice.put("Status", "1");
	}

	/**
	 * 整份記錄的 XML
	 */
	public String getXmlString() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Record");
			serializer.attribute("", "Version", Config.operationRecordVersion);

			HashMap<String, String> practice = getPractice();
			serializer.startTag("", "Record_A");
			serializer.startTag("", "JalsaNor");
			serializer.attribute("", "OperationID", nonNull(OperationID));
			// Only practiceFields are written, in this order, so PassWord never appears in
			// Record_A; it leaves only as APwd, through CipherUtility.
			for (String field : practiceFields)
				writeElement(serializer, field, practice.get(field));
			serializer.endTag("", "JalsaNor");
			serializer.endTag("", "Record_A");

			writeSteps(serializer, "Record_B", Record_B_array);
			writeSteps(serializer, "Record_C", Record_C_array);

			serializer.startTag("", "Record_CONF");
			serializer.startTag("", "JalsaNor");
			writeElement(serializer, "ArticleName", Config.getCurrentBookName());
			writeElement(serializer, "AName", practice.get("LoginID"));
			// Without a PassWord, APwd is written empty.
			writeElement(serializer, "APwd", (practice.get("PassWord") != null) ? CipherUtility.getEncodePassword(practice.get("PassWord")) : "");
			serializer.endTag("", "JalsaNor");
			serializer.endTag("", "Record_CONF");

			serializer.endTag("", "Record");
			serializer.endDocument();
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "getXmlString", "IOException: " + e.toString());
		}
		return writer.toString();
	}

	/**
	 * 存到書本資料夾的 Record/record_&lt;開始時間&gt;.xml(同一次練習覆寫同一個檔)
	 */
	public void saveRecord() {
		File folder = new File(Config.getTargetDirectoryPath() + File.separator + "Record");
		// The Record folder is created on the first save.
		if (!folder.exists())
			folder.mkdirs();
		// recordFileName changes only in clean(), so later saves of the same practice overwrite
		// this file.
		String path = folder.getAbsolutePath() + File.separator + recordFileName;
		if (!FileOperation.writeStringToFile(path, getXmlString()))
			DebugMessage.errorLog(DEV, "saveRecord", "寫入失敗 " + path);
	}

	public void release() {
		Record_A_array.clear();
		Record_B_array.clear();
		Record_C_array.clear();
		wrongAnswerArray.clear();
	}

	private HashMap<String, String> getPractice() {
		// After release() empties Record_A, a new practice is started instead of get(0) failing.
		if (Record_A_array.size() == 0)
			clean();
		return Record_A_array.get(0).get("Record_A_Dictionary");
	}

	private void writeSteps(XmlSerializer serializer, String section, List<Step> steps) throws IOException {
		serializer.startTag("", section);
		for (Step step : steps) {
			serializer.startTag("", "JalsaNor");
			// Attribute order follows HashMap iteration, while the elements always follow
			// stepFields.
			for (String key : step.attributes.keySet())
				serializer.attribute("", key, step.attributes.get(key));
			for (String field : stepFields)
				writeElement(serializer, field, step.fields.get(field));
			serializer.endTag("", "JalsaNor");
		}
		serializer.endTag("", section);
	}

	private static void writeElement(XmlSerializer serializer, String name, String value) throws IOException {
		serializer.startTag("", name);
		// A null value is written as an empty element.
		serializer.text(nonNull(value));
		serializer.endTag("", name);
	}

	private static String getStepTime() {
		// A recordStartTime of 0 means timing has not started, so the step gets "0".
		if (Main.controller == null || Main.controller.recordStartTime == 0)
			return "0";
		// Nanoseconds are divided down to whole seconds, truncated: 2,900,000,000 ns gives "2".
		// max keeps the result from going below 0.
		long seconds = (System.nanoTime() - Main.controller.recordStartTime) / 1000000000L;
		return String.valueOf(Math.max(0, seconds));
	}

	private static String getTime() {
		// Locale.TAIWAN gives the Chinese AM/PM marker for "a", and hh is the 12-hour hour 01 to
		// 12.
		return new SimpleDateFormat("yyyy/MM/dd a hh:mm:ss", Locale.TAIWAN).format(Calendar.getInstance().getTime());
	}

	/**
	 * The Controller hands the page text over already escaped for XML (&amp;amp; &amp;lt; ...); the
	 * serializer escapes once more, so the text is kept plain here.
	 */
	private static String unescape(String text) {
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;", not "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&quot;", "\"").replace("&amp;", "&");
	}

	private static String nonNull(String text) {
		return (text == null) ? "" : text;
	}
}
