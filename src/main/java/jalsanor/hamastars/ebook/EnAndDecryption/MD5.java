/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters. md5 and
 * MD5String follow the same steps, and MD5String supplies the key and IV material used by
 * AESEncryptor. If the MD5 algorithm cannot be obtained, both print the stack trace and return an
 * empty string.
 */
package jalsanor.hamastars.ebook.EnAndDecryption;

import java.security.MessageDigest;

public class MD5 
{
    private static String getString(byte[] b)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < b.length; i ++)
        {
            sb.append(b[i]);
        }

        return sb.toString();
    }

    public static String md5(String input)
    {
        MessageDigest md5 = null;

        try {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }

        char[] charArray = input.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for(int i = 0; i < charArray.length; i++)
        {
            // Each char is cast to a byte that keeps only its low 8 bits, so a character above
            // U+00FF hashes differently than its UTF-8 encoding would.
            byteArray[i] = (byte) charArray[i];
        }

        byte[] md5Bytes = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();

        for(int i = 0; i < md5Bytes.length; i++)
        {
            // Masking with 0xff turns a negative byte such as -1 into 255; values below 16 get a
            // leading zero so every byte takes two digits, e.g. 10 becomes "0a".
            int val = ((int) md5Bytes[i]) & 0xff;
            
            if(val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }

        return hexValue.toString();
    }
    
    public static String MD5String(String key)
    {
        MessageDigest md5 = null;

        try {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }

        char[] charArray = key.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for(int i = 0; i < charArray.length; i++)
        {
            byteArray[i] = (byte) charArray[i];
        }

        byte[] md5Bytes = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();

        for(int i = 0; i < md5Bytes.length; i++)
        {
            int val = ((int) md5Bytes[i]) & 0xff;
            
            if(val < 16)
                hexValue.append("0");
            hexValue.append(Integer.toHexString(val));
        }

        return hexValue.toString();
    }  
}
