package jalsanor.hamastars.ebook.EnAndDecryption;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.WebService;

public class CipherUtility {
	
	/**
	 * An empty password is returned unchanged. An unknown mode passes it through as is.
	 */
	public static String getEncodePassword(String pwd)
	{
		if(pwd.equals("")){
			return pwd;
		}
		if (Config.passwordEncodeMode.equalsIgnoreCase("MD5"))
			pwd=MD5.md5(pwd);
		else if (Config.passwordEncodeMode.equalsIgnoreCase("XEncode"))
			pwd=XCoder.XEncode(pwd);
		return pwd;
	}
	
	public void setAESKeyRunnable(final Handler progressHandler
            ,final SharedPreferences settings ){
		
		// Reports to progressHandler with 2 at the start of the request and 3 at the end. An early
		// return for missing service config sends neither.
		Thread AESKeyRunnable = new Thread(new Runnable() {
			@Override
			public void run() {
				if(	Config.GetBookAESKeyServiceURL.length() == 0  ||
					Config.GetBookAESKeyServiceMethod.length() == 0){
					return ;
				}
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("UID", "YOUR_UID");
				parameters.put("PWD", getEncodePassword("YOUR_PASSWORD"));
				String encodeAESKey = "";
				progressHandler.sendEmptyMessage(2);
				// Any exception leaves the key "", which the check below treats as failure.
				try {
					encodeAESKey = new WebService(Config.GetBookAESKeyServiceURL, 
							Config.GetBookAESKeyServiceMethod).getWebServiceReportString(parameters);	
				}catch (Exception e) {
				}
				
				if (encodeAESKey.length() == 0 ||
					encodeAESKey.equalsIgnoreCase("Error")){
					Log.e("CipherUtility","WebService failed.");
					progressHandler.sendEmptyMessage(3);
					return ;
				}			
				try{
					String decodeAESKey = XCoder.XDecode(encodeAESKey);
					SharedPreferences.Editor editor = settings.edit();
					// The in-memory key is set before it is saved. commit blocks, which is
					// acceptable on this worker thread.
					CipherInit.setCipherKey(decodeAESKey);
					editor.putString("cipherKey", decodeAESKey);
					editor.commit();
					Log.i("CipherUtility","getAESKeyRunnable success.");
				}catch (Exception e) {
					Log.e("CipherUtility","getAESKeyRunnable failed.");
				}finally{
					// Sends 3 even when decoding or saving throws, so the progress UI always
					// closes.
					progressHandler.sendEmptyMessage(3);
				}
			}
		});
		AESKeyRunnable.start();
	}
}
