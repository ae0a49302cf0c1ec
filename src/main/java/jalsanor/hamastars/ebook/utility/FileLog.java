package jalsanor.hamastars.ebook.utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jalsanor.hamastars.ebook.Loader.Config;

/**
 * Log file of the classroom sync connection (ServiceManager): each call appends one time-stamped
 * line to Log/socketLog.txt under the app folder, next to the stack traces of StackTraceLogger and
 * the operation log of LogRecord (Log/log.txt). Every line also goes to the system log.
 */
public class FileLog {

	private static final String DEV = "FileLog";
	private static final String LOG_FILE_NAME = "socketLog.txt";

	/**
	 * Called from the socket threads, so writes are serialised.
	 */
	public static synchronized void appendLog(String text) {
		// The time stamp is only in the file line; the system log gets the bare text.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + text;
		DebugMessage.informationLog(DEV, "appendLog", text);

		File logDirectory = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath
				+ File.separator + "Log");
		// The folder is made on demand. When that fails, opening the file throws, and the line is
		// only logged, never thrown.
		if (!logDirectory.exists())
			logDirectory.mkdirs();
		File logFile = new File(logDirectory, LOG_FILE_NAME);

		BufferedWriter writer = null;
		try {
			// Opened in append mode, so earlier lines are kept and the file grows with every call.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
			writer.append(line);
			writer.newLine();
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "appendLog", "IOException = " + e.toString());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					DebugMessage.errorLog(DEV, "appendLog", "IOException = " + e.toString());
				}
			}
		}
	}
}
