package jalsanor.hamastars.ebook.socket;

/**
 * 封包項目：one item of a sync frame as ServiceManager builds it by hand (SendMultiMsg,
 * SendUDPMsg).
 *
 * item := int32 length, int32 type, the bytes of contain
 *
 * length counts the 8 bytes of the header as well; the caller keeps it right. contain is
 * another PackageData (the nested content item of a ScreenSync, Connection, BrowserSync or
 * MediaStream item), a String (sent as its bytes in the platform charset, UTF-8 on Android, the
 * same bytes the callers count with getBytes()), a byte[] (sent as it is) or null (no payload).
 */
public class PackageData {
	/** 長度：8 + the length of the payload */
	public int length;
	/** 型態：a MessageDataType code, or a ScreenSyncMessage code for a nested item */
	public int type;
	/** 內容：PackageData, String, byte[] or null */
	public Object contain;

	/**
	 * The item as it goes on the wire: length and type as big-endian int32, then the payload.
	 */
	public byte[] getByte() {
		// Only the payload bytes are computed; the length field is written as the caller set it
		// and is never checked against 8 + payload.length.
		byte[] payload = getContainByte();
		byte[] result = new byte[8 + payload.length];
		putInt(result, 0, length);
		putInt(result, 4, type);
		System.arraycopy(payload, 0, result, 8, payload.length);
		return result;
	}

	private byte[] getContainByte() {
		if (contain == null)
			return new byte[0];
		if (contain instanceof PackageData)
			return ((PackageData) contain).getByte();
		if (contain instanceof String)
			return ((String) contain).getBytes();
		if (contain instanceof byte[])
			return (byte[]) contain;
		// Any other object is sent as the bytes of its toString().
		return contain.toString().getBytes();
	}

	private static void putInt(byte[] target, int offset, int value) {
		for (int i = 0; i < 4; i++)
			target[offset + i] = (byte) ((value >>> ((3 - i) * 8)) & 0xFF);
	}
}
