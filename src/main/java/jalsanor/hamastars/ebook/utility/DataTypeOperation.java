package jalsanor.hamastars.ebook.utility;

/**
 * Byte helpers of the classroom sync protocol. Integers travel as 4 bytes, most significant byte
 * first (the same order as ServiceManager.byteArrayToInt).
 */
public class DataTypeOperation {

	/**
	 * The 4 bytes from offset on, read as a big-endian int.
	 */
	public static int byteArrayToInt(byte[] bytes, int offset) {
		int value = 0;
		// Reads bytes[offset] to bytes[offset + 3]; with fewer than 4 bytes there, an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			// The mask stops sign extension. Bytes 00 00 01 2C give 300; without the mask, byte
			// 0xFF would add -1.
			value += (bytes[offset + i] & 0xFF) << shift;
		}
		return value;
	}

	/**
	 * The int as 4 big-endian bytes.
	 */
	public static byte[] intToByteArray(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			// Example: 300 gives {0, 0, 1, 44}, and -1 gives four 0xFF bytes.
			bytes[i] = (byte) ((value >>> shift) & 0xFF);
		}
		return bytes;
	}

	/**
	 * A new array holding the first array followed by the second; a null array counts as empty.
	 */
	public static byte[] combineTwoByte(byte[] first, byte[] second) {
		if (first == null)
			first = new byte[0];
		if (second == null)
			second = new byte[0];
		byte[] combined = new byte[first.length + second.length];
		System.arraycopy(first, 0, combined, 0, first.length);
		System.arraycopy(second, 0, combined, first.length, second.length);
		return combined;
	}
}
