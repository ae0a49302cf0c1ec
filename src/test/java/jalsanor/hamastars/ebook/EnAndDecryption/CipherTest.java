/*
 * Checks the password encoding modes and the CipherInit book cipher in versions 1 and 2.
 * CipherInit and Config hold static state, so every test's changes are undone afterwards.
 */
package jalsanor.hamastars.ebook.EnAndDecryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.util.Base64;

import jalsanor.hamastars.ebook.Loader.Config;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

	@After
	public void reset() {
		// Clearing the cached cipher makes the next test build a fresh one from its own key and
		// version.
		CipherInit.enCipher = null;
		Config.cipherVersion = "1";
		Config.passwordEncodeMode = "";
	}

	@Test
	public void passwordIsEncodedAsTheConfiguredModeSays() {
		Config.passwordEncodeMode = "XEncode";
		assertEquals("AWBjYg==", CipherUtility.getEncodePassword("abc").trim());
		// Empty input gives an empty result, compared here without trimming.
		assertEquals("", CipherUtility.getEncodePassword(""));
		Config.passwordEncodeMode = "MD5";
		// The digest is compared in lower case, so the case the encoder uses does not matter.
		assertEquals("9098b617171e5464c43a69093fed6963", CipherUtility.getEncodePassword("abc").toLowerCase());
		Config.passwordEncodeMode = "";
		assertEquals("abc", CipherUtility.getEncodePassword("abc"));
	}

	@Test
	public void bookContentRoundTripsThroughTheVersionOneCipher() throws Exception {
		CipherInit.setCipherKey("book-key");
		// 32 ASCII bytes, two whole 16-byte blocks, so the test adds no padding for version 1.
		byte[] page = "0123456789abcdef0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
		byte[] sealed = CipherInit.getEnCipher().doFinal(page);
		assertEquals(false, Arrays.equals(page, sealed));
		assertArrayEquals(page, CipherInit.getDeCipher().doFinal(sealed));
	}

	@Test
	public void versionTwoTextIsDecryptedWithPadding() throws Exception {
		Config.cipherVersion = "2";
		CipherInit.setCipherKey("book-key");
		byte[] text = "<Book>天</Book>".getBytes(StandardCharsets.UTF_8);
		// With UTF-8, <Book> is 6 bytes, 天 is 3 and </Book> is 7, so the text is 16 bytes long.
		// That gives pad = 16 - 0 = 16, and a full block of sixteen bytes of value 16 is appended,
		// for 32 bytes in all.
		int pad = 16 - text.length % 16;
		byte[] padded = Arrays.copyOf(text, text.length + pad);
		Arrays.fill(padded, text.length, padded.length, (byte) pad);
		Cipher cipher = CipherInit.getEnCipher();
		String sealed = Base64.encodeToString(cipher.doFinal(padded), Base64.DEFAULT);
		assertEquals("<Book>天</Book>", AESEncryptor.decrpytString(sealed, "book-key"));
		// The decipher has to strip the 16 pad bytes for this to hold: only the 16 text bytes are
		// expected back.
		assertArrayEquals(text, CipherInit.getDeCipher().doFinal(Base64.decode(sealed, Base64.DEFAULT)));
	}
}
