/*
 * Decrypts AES/CBC data with PKCS7 padding, taking both key and IV from one passphrase through
 * MD5.MD5String. The uppercase 32-character hex digest becomes the 32-byte key, and its characters
 * 8 to 23 become the 16-byte IV. decrpytString takes Base64 text and returns a string, while
 * decrpytBytes takes raw ciphertext bytes. Neither method keeps state between calls, and the hex
 * helpers convert between text, bytes and uppercase hex.
 */
package jalsanor.hamastars.ebook.EnAndDecryption;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class AESEncryptor {

    private final static String HEX = "0123456789ABCDEF";
    private static final String TAG = "AESEncryptor";
    public static String decrpytString(String fileData,String cipherKey) {
        try {
            // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException,
            // which no catch block here handles, so it reaches the caller.
            byte[] clearEncrypted = Base64.decode(fileData, Base64.DEFAULT);
            final String CIPHERNAME  = "AES/CBC/PKCS7Padding";
            Cipher cipher = Cipher.getInstance(CIPHERNAME);
            SecretKeySpec keySpec;
            // The hex digest is ASCII, so getBytes gives 32 bytes and AES runs with a 256-bit key;
            // uppercasing changes those bytes, so the encrypting side must use the same rule.
            keySpec = new SecretKeySpec(MD5.MD5String(cipherKey).toUpperCase().getBytes(), "AES");
            // substring(8, 24) takes 16 hex characters, exactly the 16-byte IV that CBC requires.
            IvParameterSpec ivSpec = new IvParameterSpec(MD5.MD5String(cipherKey).substring(8, 24).toUpperCase().getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decryptedData = cipher.doFinal(clearEncrypted);
            String decryptedResult = new String(decryptedData);
            return decryptedResult;
        } catch (NoSuchAlgorithmException e) {
            DebugMessage.errorLog(TAG, "Decrpyt" ,"NoSuchAlgorithmException: "+e.toString());
        } catch (NoSuchPaddingException e) {
            DebugMessage.errorLog(TAG, "Decrpyt" ,"NoSuchPaddingException: "+e.toString());
        } catch (InvalidKeyException e) {
            DebugMessage.errorLog(TAG, "Decrpyt" ,"InvalidKeyException: "+e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            DebugMessage.errorLog(TAG, "Decrpyt" ,"InvalidAlgorithmParameterException: "+e.toString());
        } catch (IllegalBlockSizeException e) {
            DebugMessage.errorLog(TAG, "Decrpyt" ,"IllegalBlockSizeException: "+e.toString());
        } catch (BadPaddingException e) {
            DebugMessage.errorLog(TAG, "Decrpyt" ,"BadPaddingException: "+e.toString());
        }
        // Reached only after a caught exception, so a wrong key or damaged data returns an empty
        // string instead of an error.
        return "";
    }
    /**
     * Same key and IV derivation as decrpytString, but on raw bytes; returns null on any caught
     * failure.
     */
    public static byte[] decrpytBytes(byte[] clearEncrypted, String cipherKey){
        SecretKeySpec keySpec= new SecretKeySpec(MD5.MD5String(cipherKey).toUpperCase().getBytes(), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(MD5.MD5String(cipherKey).substring(8, 24).toUpperCase().getBytes());

        try {
            final String CIPHERNAME  = "AES/CBC/PKCS7Padding";
            Cipher c =  Cipher.getInstance(CIPHERNAME);
            c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decryptedData = null;
            decryptedData = c.doFinal(clearEncrypted);
            return decryptedData;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }


    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Parses pairs of hex digits in either case: "A7" gives 167, whose byteValue is -89. An odd
     * trailing digit is dropped because len rounds down, and each pair is written to the debug
     * log.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++){
            Log.d(TAG, "i="+i+"  str="+hexString.substring(2*i, 2*i+2));
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
        }
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Shifting then masking yields each nibble despite sign extension: for b = -89, b>>4 is -6
        // and &0x0f gives 10 ('A'), and b&0x0f gives 7, producing "A7".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
