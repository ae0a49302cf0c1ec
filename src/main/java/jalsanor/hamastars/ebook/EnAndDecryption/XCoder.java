/*
 * Reversibly scrambles text. XEncode prefixes the byte 1, XORs every UTF-8 byte with it and
 * Base64-encodes the result. XDecode reads the first decoded byte as the key and undoes the XOR,
 * and any failure yields an empty string.
 */
package jalsanor.hamastars.ebook.EnAndDecryption;

import android.util.Base64;

public class XCoder {
	
     public static String XEncode(String encodingString) {
        String text="";
        try {
            String s3="";
            s3 = new String(encodingString.getBytes("UTF-8"), "UTF-8");
            byte[] plainBytes;
            plainBytes = s3.getBytes();
            byte[] codedBytes = new byte[plainBytes.length + 1];
            // Key byte 1 flips only the lowest bit, so 'A' (0x41) becomes 0x40.
            codedBytes[0] = 1;
            
            for (int j = 1; j < codedBytes.length; j++) {
                codedBytes[j] = plainBytes[j - 1];
                codedBytes[j] ^= codedBytes[0];
            }
            text = Base64.encodeToString(codedBytes, Base64.DEFAULT);
        }
        catch (Exception ex) {
            return text;
        }
        return text;
    }
     public static String XDecode(String encodingString) {
        String text="";
        try {
            byte[] codedBytes;
            codedBytes = Base64.decode(encodingString, Base64.DEFAULT);
            // Empty input decodes to zero bytes, so the size here is -1; the resulting exception
            // is caught and an empty string is returned.
            byte[] plainBytes = new byte[codedBytes.length - 1];
            
            for (int i = 1; i < codedBytes.length; i++) {
                codedBytes[i] ^= codedBytes[0];
                plainBytes[i - 1] = codedBytes[i];
            }
            text = new String(plainBytes, "UTF-8");
        }
        catch (Exception ex) {
            return text;
        }
        return text;
    }
}
