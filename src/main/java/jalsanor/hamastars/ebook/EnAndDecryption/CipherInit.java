/*
 * Builds AES/CBC ciphers from Config.AESKey, deriving key and IV according to
 * Config.cipherVersion. Version "2" takes both from the uppercased MD5 string of the key. Any
 * other version pads or truncates the key itself with selfKey and uses those same bytes for key
 * and IV. getDeCipher makes a fresh decrypting cipher on every call, while getEnCipher caches one
 * in enCipher until setCipherKey replaces the key and clears it.
 */
package jalsanor.hamastars.ebook.EnAndDecryption;

import android.annotation.SuppressLint;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;

public class CipherInit {
	private static final String DEV = CipherInit.class.getSimpleName();
	/** Crypto**/
	public static SecretKeySpec keySpec;
	public static IvParameterSpec ivSpec;
	public static Cipher enCipher;

	/**
	 * Overwrites the shared keySpec on every call, so it always reflects the current Config
	 * values; key length in bytes follows the string's default-charset encoding.
	 */
	public static SecretKeySpec getKeySpec(){
		if (Config.cipherVersion.equals("2")){
			keySpec = new SecretKeySpec(MD5.MD5String(Config.AESKey).toUpperCase().getBytes(), "AES");
		}else{
			keySpec = new SecretKeySpec(selfKey(Config.AESKey).getBytes(), "AES");
		}
		return keySpec;
	}
	/**
	 * For other versions the IV is the selfKey string, so CBC init accepts it only when that is 16
	 * bytes, as it is for keys shorter than 16 characters.
	 */
	public static IvParameterSpec getIvSpec(){
		if (Config.cipherVersion.equals("2")){
			ivSpec = new IvParameterSpec(MD5.MD5String(Config.AESKey).substring(8, 24).toUpperCase().getBytes());
		}else{
			ivSpec = new IvParameterSpec(selfKey(Config.AESKey).getBytes());
		}
		return ivSpec;
	}
	/**
	 * If getInstance fails this returns null; if only init fails it returns the uninitialised
	 * instance. Without padding, input must be a multiple of 16 bytes.
	 */
	public static Cipher getDeCipher() {
		Cipher deCipher = null;
		try {
			if (Config.cipherVersion.equals("2")){
				deCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			}else{
				deCipher = Cipher.getInstance("AES/CBC/NoPadding");
			}
			deCipher.init(Cipher.DECRYPT_MODE, getKeySpec(), getIvSpec());
		} catch (NoSuchAlgorithmException e) {
			DebugMessage.errorLog(DEV,"getDeCipher","NoSuchAlgorithmException: "+e.toString());
		} catch (NoSuchPaddingException e) {
			DebugMessage.errorLog(DEV,"getDeCipher","NoSuchPaddingException: "+e.toString());
		} catch (InvalidKeyException e) {
			DebugMessage.errorLog(DEV,"getDeCipher","InvalidKeyException: "+e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			DebugMessage.errorLog(DEV,"getDeCipher","InvalidAlgorithmParameterException: "+e.toString());
		}
		return deCipher;
	}
	
	@SuppressLint("TrulyRandom")
	public static Cipher getEnCipher(){
        // Built once and reused until setCipherKey sets it back to null; both versions choose the
        // same transformation.
        if(enCipher == null) {
        	try {
        		if (Config.cipherVersion.equals("2")){
        			enCipher = Cipher.getInstance("AES/CBC/NoPadding");
     			}else{
        			enCipher = Cipher.getInstance("AES/CBC/NoPadding");
        		}
        		enCipher.init(Cipher.ENCRYPT_MODE, getKeySpec(),getIvSpec());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }     	
		}
        return enCipher;
	}
	
	/**
	 * Pads up to the next of 16, 24 or 32 characters with digits i%10 for each missing position i.
	 * For example "abc" (length 3) gains "3456789012345" and becomes 16 characters.
	 */
	private static String selfKey(String temKey){
		String retStr = new String (temKey);
		int len = retStr.length();
		if (len < 16){
			for (int i = len; i < 16; i++){
				retStr = retStr + (i%10);
			}
		}else if (len < 24){
			for (int i = len; i < 24; i++){
				retStr = retStr + (i%10);
			}
		}else if (len < 32){
			for (int i = len; i < 32; i++){
				retStr = retStr + (i%10);
			}
		}else{
			// Keys of 32 or more characters keep only their first 32.
			retStr = temKey.substring(0, 32);
		}
		return retStr;
	}
	
	/**
	 * Clearing enCipher forces the next getEnCipher to rebuild with the new key; getDeCipher reads
	 * Config on each call anyway.
	 */
	public static void setCipherKey(String key){
		 Log.d(DEV,DEV+".setCipherKey");		 
		 Config.AESKey = key; 
		 enCipher = null;
	 }
	
}
