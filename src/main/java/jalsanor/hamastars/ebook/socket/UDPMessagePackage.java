package jalsanor.hamastars.ebook.socket;

import android.util.Log;

import jalsanor.hamastars.ebook.utility.DataTypeOperation;

/**
 * UDP 媒體封包：a video or audio frame as the sync server relays it over UDP. It has two items
 * (the same item layout as MessagePackage): the media item (Video or Audio, raw bytes) and the
 * UID item of the member who sent it.
 * <pre>
 * [int32 totalLength] int32 length1, int32 type1, contain ; int32 length2, int32 type2, contain2
 * </pre>
 * The items are read by their lengths only; nothing else is looked at, so the media bytes are
 * not copied twice.
 */
public class UDPMessagePackage {
	static final String DEV = "UDPMessagePackage";
	/** 第一個項目的型態 (a MessageDataType code); -1 when the frame holds no item */
	public int type = -1;
	/** 第一個項目的內容 (the media bytes) */
	public byte[] contain = new byte[0];
	/** 第二個項目的內容 (the sender's UID) */
	public byte[] contain2 = new byte[0];

	/**
	 * @param frame the received bytes
	 * @param hasTotalLength true when the frame starts with its 4-byte total length (a whole
	 *            frame as ServiceManager reads it), false when it starts with the first item
	 */
	public UDPMessagePackage(byte[] frame, boolean hasTotalLength) {
		if (frame == null)
			return;
		int end = frame.length;
		int offset = 0;
		if (hasTotalLength) {
			if (frame.length < 4)
				return;
			int total = DataTypeOperation.byteArrayToInt(frame, 0);
			if (total >= 4 && total <= frame.length)
				end = total;
			offset = 4;
		}

		if (offset + 8 <= end) {
			int length = DataTypeOperation.byteArrayToInt(frame, offset);
			if (length < 8 || length > end - offset) {
				Log.e(DEV, "broken first item, length=" + length + " frame=" + end);
				return;
			}
			type = DataTypeOperation.byteArrayToInt(frame, offset + 4);
			contain = new byte[length - 8];
			System.arraycopy(frame, offset + 8, contain, 0, contain.length);
			offset += length;
		}

		if (offset + 8 <= end) {
			int length = DataTypeOperation.byteArrayToInt(frame, offset);
			if (length < 8 || length > end - offset) {
				Log.e(DEV, "broken second item, length=" + length + " frame=" + end);
				return;
			}
			contain2 = new byte[length - 8];
			System.arraycopy(frame, offset + 8, contain2, 0, contain2.length);
		}
	}
}
