/*
 * Thin wrappers over android.util.Log that build the tag from the class name and method name
 * joined by a dot. errorLog uses the bare name when no method name is given.
 */
package jalsanor.hamastars.ebook.utility;

import android.util.Log;

public class DebugMessage 
{
	public static void functionLog(String name, String FuncName)
	{
		Log.i(name+"."+FuncName, "--------------------");
	}
	
	public static void errorLog(String name, String FuncName, String Message)
	{
		if(FuncName == null || FuncName.equals(""))
			Log.e(name, Message);
		else
			Log.e(name+"."+FuncName, Message);
	}
	
	public static void informationLog(String name, String FuncName , String Message)
	{
		Log.d(name+"."+FuncName, Message);
	}
}
