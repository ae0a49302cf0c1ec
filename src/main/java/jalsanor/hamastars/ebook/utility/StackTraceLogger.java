/*
 * Writes an exception's stack trace to a new text file in a Log folder under the app's storage
 * root, one file per call. write gets its stream from getLogFileStream, which builds the path from
 * Config.SDCardRoot and Config.ModifyRootDirectoryPath, creates the folder if it is missing and
 * names the file after the current time. Errors in either step are printed and logged instead of
 * reaching the caller.
 */
package jalsanor.hamastars.ebook.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jalsanor.hamastars.ebook.Loader.Config;

public class StackTraceLogger
{
	private static final String DEV = StackTraceLogger.class.getSimpleName();
    /**
     * Write strack trace for given exception
     * @param _exception
     */
    public static void write(Exception _exception)
    {
    	try
    	{
    		// getLogFileStream returns null when it cannot open the file; wrapping that null then
    		// throws, and the general catch below logs it, so exceptions from logging never reach
    		// the caller.
    		FileOutputStream fos = getLogFileStream();
    		PrintStream ps = new PrintStream(fos);
    		_exception.printStackTrace(ps);
    		fos.close();
    		ps.close();
    	}
        catch(IOException e)
        {
    		e.printStackTrace();
    		DebugMessage.errorLog(DEV, "write", "IOException = "	+ e.toString());
        }
        catch(Exception e)
        {
    		e.printStackTrace();
    		DebugMessage.errorLog(DEV, "write", "Exception = "	+ e.toString());
        }
    }
  
    private static FileOutputStream getLogFileStream()
    {
    	String strLogFilePath = Config.SDCardRoot+File.separator+Config.ModifyRootDirectoryPath+File.separator+"Log";
		try
		{
			File logDirectory = new File(strLogFilePath);
			if (!logDirectory.exists()) 
			{
				DebugMessage.informationLog(DEV, "getLogFileStream", "logDirectory.Path = " + logDirectory.getAbsolutePath());
				logDirectory.mkdirs();
			}
			
			// The name uses the pattern yyyy-MM-dd-HH-mm-ss-SSS plus "-trace.txt", so traces
			// written in the same second still get separate files; two in the same millisecond
			// share a name, and the later one overwrites the earlier because FileOutputStream
			// truncates.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault());
			String strOutputFileName = df.format(new Date()) + "-trace.txt";
			File logFile = new File(strLogFilePath+File.separator+strOutputFileName);
			if (!logFile.exists()) 
			{
				DebugMessage.informationLog(DEV, "getLogFileStream", "logFile.Path = " + logFile.getAbsolutePath());
				logFile.createNewFile();
			}
			
			FileOutputStream fos = new FileOutputStream(logFile);
			return fos;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			DebugMessage.errorLog(DEV, "getLogFileStream", "FileNotFoundException = " + e.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			DebugMessage.errorLog(DEV, "getLogFileStream", "IOException = " + e.toString());
		}
		return null;
    }
}
