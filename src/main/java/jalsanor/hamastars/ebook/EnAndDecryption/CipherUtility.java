/*
 * Prepares passwords and fetches the book AES key. getEncodePassword transforms a password
 * according to Config.passwordEncodeMode, and getStoredPassword derives a salted PBKDF2 value.
 * setAESKeyRunnable starts a thread that posts a password encoded with getEncodePassword to the
 * configured web service and decodes the reply with XCoder.XDecode. It installs the result through
 * CipherInit.setCipherKey, saves it under "cipherKey" and reports progress to the handler as
 * messages 2 and 3.
 */
package jalsanor.hamastars.ebook.EnAndDecryption;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.WebService;

public class CipherUtility {
	
	public static String getEncodePassword(String pwd)
	{
		// An empty password is returned as is, and a mode other than MD5 or XEncode also leaves it
		// unchanged.
		if(pwd.equals("")){
			return pwd;
		}
		if (Config.passwordEncodeMode.equalsIgnoreCase("MD5"))
			pwd=MD5.md5(pwd);
		else if (Config.passwordEncodeMode.equalsIgnoreCase("XEncode"))
			pwd=XCoder.XEncode(pwd);
		return pwd;
	}

	/**
	 * The form in which the preferences keep a login's password ("Password", which is only compared
	 * with the password of a later login): PBKDF2 over it, salted with the account, never the
	 * password itself.
	 */
	public static String getStoredPassword(String account, String pwd) {
		try {
			// 10000 iterations with a 256-bit output give 32 bytes, which NO_WRAP Base64 turns
			// into 44 characters. Because the salt includes the account, one password yields
			// different values for different accounts.
			PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), ("Password:" + account).getBytes("UTF-8"), 10000, 256);
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
		} catch (Exception e) {
			// Wraps any checked failure so that callers need no try block.
			throw new IllegalStateException(e);
		}
	}
	
	public void setAESKeyRunnable(final Handler progressHandler
            ,final SharedPreferences settings ){
		
		Thread AESKeyRunnable = new Thread(new Runnable() {
			@Override
			public void run() {
				// When the service is not configured the thread ends without sending any handler
				// message.
				if(	Config.GetBookAESKeyServiceURL.length() == 0  ||
					Config.GetBookAESKeyServiceMethod.length() == 0){
					return ;
				}
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("UID", "YOUR_UID");
				parameters.put("PWD", getEncodePassword("YOUR_PASSWORD"));
				String encodeAESKey = "";
				// Message 2 marks the start; every later path ends by sending 3.
				progressHandler.sendEmptyMessage(2);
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
					// If XDecode throws, neither the in-memory key nor the preference is changed.
					CipherInit.setCipherKey(decodeAESKey);
					editor.putString("cipherKey", decodeAESKey);
					editor.commit();
					Log.i("CipherUtility","getAESKeyRunnable success.");
				}catch (Exception e) {
					Log.e("CipherUtility","getAESKeyRunnable failed.");
				}finally{
					progressHandler.sendEmptyMessage(3);
				}
			}
		});
		AESKeyRunnable.start();
	}
}
