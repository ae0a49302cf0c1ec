package jalsanor.hamastars.ebook.socket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import android.util.Log;

import jalsanor.hamastars.ebook.socket.InnerMessagePackage.SyncMessagePackage;
import jalsanor.hamastars.ebook.utility.DataTypeOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;

/**
 * 同步封包：one frame of the classroom sync protocol, as ServiceManager sends it to the sync
 * server and reads it back (over TCP, and over UDP for hole punching and media).
 *
 * All integers are big-endian int32; text is UTF-8.
 * <pre>
 * frame   := int32 totalLength (these 4 bytes included), item*
 * item    := int32 itemLength (its own 8-byte header included), int32 itemType (MessageDataType), payload
 * payload of a ScreenSync, Connection, BrowserSync or MediaStream item := a nested item:
 *            int32 innerLength (8 + option), int32 contentCode (ScreenSyncMessage), option bytes
 * payload of ErrorCode, InstructionSerialNumber     := int32
 * payload of UdpSplitInfo                           := int32 serialNum, int32 totalSplitNum, int32 splitNum
 * payload of HolePunching                           := none
 * payload of every other item                       := the text or the bytes themselves
 * </pre>
 * A frame built here with the adders and a frame read with MessagePackage(byte[]) are the same
 * thing: ToBytes() of a frame that was read gives the frame back (ServiceManager echoes a
 * ConnectionCheck that way). Items of a type that is not in MessageDataType are skipped on
 * reading.
 */
public class MessagePackage {
	static final String DEV = "MessagePackage";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** the items of the frame, in order */
	public List<InnerMessagePackage> list = new ArrayList<InnerMessagePackage>();

	public MessagePackage() {
	}

	/**
	 * 解析封包：reads one whole frame, starting with its 4-byte total length. Bytes after the
	 * total length are ignored; an item that runs past the end of the frame ends the reading.
	 */
	public MessagePackage(byte[] frame) {
		if (frame == null || frame.length < 4)
			return;
		int end = byteArrayToInt(frame, 0);
		if (end > frame.length || end < 4)
			end = frame.length;
		int offset = 4;
		while (offset + 8 <= end) {
			int itemLength = byteArrayToInt(frame, offset);
			int itemType = byteArrayToInt(frame, offset + 4);
			if (itemLength < 8 || itemLength > end - offset) {
				Log.e(DEV, "broken item at " + offset + " length=" + itemLength + " frame=" + end);
				break;
			}
			byte[] payload = new byte[itemLength - 8];
			System.arraycopy(frame, offset + 8, payload, 0, payload.length);
			MessageDataType messageDataType = toMessageDataType(itemType);
			if (messageDataType != null)
				list.add(readItem(messageDataType, payload));
			else
				Log.d(DEV, "skip item of unknown type " + itemType);
			offset += itemLength;
		}
	}

	//#region 加入項目
	public void addMessageDataTypeScreenSyncMessage(ScreenSyncMessage message, String optionMsg) {
		addSyncMessage(MessageDataType.messageDataTypeScreenSyncMessage, message, toBytes(optionMsg));
	}

	public void addMessageDataTypeScreenSyncMessage(ScreenSyncMessage message, byte[] optionMsg) {
		addSyncMessage(MessageDataType.messageDataTypeScreenSyncMessage, message, optionMsg);
	}

	/**
	 * 連線訊息 (room and session commands of sync version 1.6 and later)
	 */
	public void addMessageDataTypeConnectionMessage(ScreenSyncMessage message, String optionMsg) {
		addSyncMessage(MessageDataType.messageDataTypeConnectionMessage, message, toBytes(optionMsg));
	}

	public void addMessageDataTypeConnectionMessage(ScreenSyncMessage message, byte[] optionMsg) {
		addSyncMessage(MessageDataType.messageDataTypeConnectionMessage, message, optionMsg);
	}

	/**
	 * 瀏覽器同步訊息
	 */
	public void addMessageDataTypeBrowserSyncMessage(ScreenSyncMessage message, String optionMsg) {
		addSyncMessage(MessageDataType.messageDataTypeBrowserSyncMessage, message, toBytes(optionMsg));
	}

	/**
	 * 串流訊息 (desktop capture); a null option sends the command alone.
	 */
	public void addMessageDataTypeMediaStreamMessage(ScreenSyncMessage message, String optionMsg) {
		addSyncMessage(MessageDataType.messageDataTypeMediaStreamMessage, message, toBytes(optionMsg));
	}

	/**
	 * UDP 打洞：an item without payload; the server learns the client's UDP address from it.
	 */
	public void addMessageDataTypeHolePunching() {
		addItem(MessageDataType.messageDataTypeHolePunching, new byte[0]);
	}

	/**
	 * 發送者 UID (null sends an empty UID)
	 */
	public void addMessageDataTypeUID(String UID) {
		addItem(MessageDataType.messageDataTypeUID, toBytes(UID));
	}

	public void addMessageDataTypeApplicationSyncMessage(byte[] message) {
		addItem(MessageDataType.messageDataTypeApplicationSyncMessage, message);
	}

	public void addMessageDataTypeApplicationSyncMessage(String message) {
		addItem(MessageDataType.messageDataTypeApplicationSyncMessage, toBytes(message));
	}

	/**
	 * 書本物件同步訊息 ("page,identifier,command" or a page's own command text)
	 */
	public void addMessageDataTypeBookSyncMessage(String message) {
		addItem(MessageDataType.messageDataTypeBookSyncMessage, toBytes(message));
	}

	/**
	 * 螢幕擷圖；null adds the item without an image (sent with HideScreenshot).
	 */
	public void addMessageDataTypeScreenshotImage(byte[] image) {
		addItem(MessageDataType.messageDataTypeScreenshotImage, image);
	}
	//#endregion

	//#region 取得項目
	public String getBookPageIndex() {
		return getText(MessageDataType.messageDataTypeBookPageIndex);
	}

	public String getPlayedAnimations() {
		return getText(MessageDataType.messageDataTypePlayedAnimations);
	}

	public String getBrowserURL() {
		return getText(MessageDataType.messageDataTypeBrowserURL);
	}

	public String getBrowserScroll() {
		return getText(MessageDataType.messageDataTypeBrowserScroll);
	}

	public String getScalAndScrollMotherBoard() {
		return getText(MessageDataType.messageDataTypeScalAndScrollMotherBoard);
	}

	public String getBookVersion() {
		return getText(MessageDataType.messageDataTypeBookVersion);
	}

	/**
	 * UID of the member the frame comes from (UID item), or null
	 */
	public String getUID() {
		return getText(MessageDataType.messageDataTypeUID);
	}

	public String getBookName() {
		for (InnerMessagePackage m : list) {
			if (m.messageDataType == MessageDataType.messageDataTypeBookName)
				return m.bookName;
		}
		return null;
	}

	public String getFreeSwitchAccountString() {
		return getText(MessageDataType.messageDataTypeFreeSwitchAccount);
	}

	/**
	 * The image of the ScreenshotImage item; null when there is none or it is empty.
	 */
	public byte[] getScreenshotImageByte() {
		for (InnerMessagePackage m : list) {
			if (m.messageDataType == MessageDataType.messageDataTypeScreenshotImage)
				return (m.payload == null || m.payload.length == 0) ? null : m.payload;
		}
		return null;
	}
	//#endregion

	/**
	 * 轉成位元組：the whole frame, total length first.
	 */
	public byte[] ToBytes() {
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		for (InnerMessagePackage m : list) {
			if (m == null || m.messageDataType == null)
				continue;
			byte[] payload = writeItem(m);
			writeInt(items, payload.length + 8);
			writeInt(items, MessageDataType.intfromMessage(m.messageDataType));
			items.write(payload, 0, payload.length);
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream(items.size() + 4);
		writeInt(frame, items.size() + 4);
		byte[] body = items.toByteArray();
		frame.write(body, 0, body.length);
		return frame.toByteArray();
	}

	//#region 內部
	private void addSyncMessage(MessageDataType messageDataType, ScreenSyncMessage message, byte[] option) {
		InnerMessagePackage m = new InnerMessagePackage();
		m.messageDataType = messageDataType;
		SyncMessagePackage content = (messageDataType == MessageDataType.messageDataTypeBrowserSyncMessage) ? m.BrowserSyncMessage : m.syncMessagePackage;
		setContent(content, Integer.parseInt(ScreenSyncMessage.fromMessage(message)), option == null ? new byte[0] : option);
		list.add(m);
	}

	private void addItem(MessageDataType messageDataType, byte[] payload) {
		list.add(readItem(messageDataType, payload == null ? new byte[0] : payload));
	}

	/**
	 * Fills the field of the item type from the payload.
	 */
	private static InnerMessagePackage readItem(MessageDataType messageDataType, byte[] payload) {
		InnerMessagePackage m = new InnerMessagePackage();
		m.messageDataType = messageDataType;
		m.payload = payload;
		switch (messageDataType) {
		case messageDataTypeScreenSyncMessage:
		case messageDataTypeConnectionMessage:
		case messageDataTypeMediaStreamMessage:
			readContent(m.syncMessagePackage, payload);
			break;
		case messageDataTypeBrowserSyncMessage:
			readContent(m.BrowserSyncMessage, payload);
			break;
		case messageDataTypeErrorCode:
			if (payload.length >= 4)
				m.errorCode = byteArrayToInt(payload, 0);
			break;
		case messageDataTypeInstructionSerialNumber:
			if (payload.length >= 4)
				m.serialNum = byteArrayToInt(payload, 0);
			break;
		case messageDataTypeUdpSplitInfo:
			if (payload.length >= 12) {
				m.splitInfo.serialNum = byteArrayToInt(payload, 0);
				m.splitInfo.totalSplitNum = byteArrayToInt(payload, 4);
				m.splitInfo.splitNum = byteArrayToInt(payload, 8);
			}
			break;
		case messageDataTypeBookName:
			m.bookName = new String(payload, UTF8);
			break;
		case messageDataTypeSetUID:
			m.SetUID = new String(payload, UTF8);
			break;
		case messageDataTypeNoteSyncDrawingData:
			m.NoteSyncDrawingData = new String(payload, UTF8);
			break;
		case messageDataTypeBookSyncMessage:
			m.BookSyncMessage = payload;
			break;
		case messageDataTypeApplicationSyncMessage:
			m.ApplicationSyncMessage = payload;
			break;
		case messageDataTypeDestopCaptureImage:
			m.desktopImageByte = payload;
			break;
		default:
			break;
		}
		return m;
	}

	/**
	 * The payload of an item from its fields, the reverse of readItem.
	 */
	private static byte[] writeItem(InnerMessagePackage m) {
		switch (m.messageDataType) {
		case messageDataTypeScreenSyncMessage:
		case messageDataTypeConnectionMessage:
		case messageDataTypeMediaStreamMessage:
			return writeContent(m.syncMessagePackage);
		case messageDataTypeBrowserSyncMessage:
			return writeContent(m.BrowserSyncMessage);
		case messageDataTypeErrorCode:
			return intToByte(m.errorCode);
		case messageDataTypeInstructionSerialNumber:
			return intToByte(m.serialNum);
		case messageDataTypeUdpSplitInfo: {
			ByteArrayOutputStream out = new ByteArrayOutputStream(12);
			writeInt(out, m.splitInfo.serialNum);
			writeInt(out, m.splitInfo.totalSplitNum);
			writeInt(out, m.splitInfo.splitNum);
			return out.toByteArray();
		}
		case messageDataTypeBookName:
			return toBytes(m.bookName);
		case messageDataTypeSetUID:
			return toBytes(m.SetUID);
		case messageDataTypeNoteSyncDrawingData:
			return toBytes(m.NoteSyncDrawingData);
		case messageDataTypeBookSyncMessage:
			return m.BookSyncMessage == null ? new byte[0] : m.BookSyncMessage;
		case messageDataTypeApplicationSyncMessage:
			return m.ApplicationSyncMessage == null ? new byte[0] : m.ApplicationSyncMessage;
		case messageDataTypeDestopCaptureImage:
			return m.desktopImageByte == null ? new byte[0] : m.desktopImageByte;
		default:
			return m.payload == null ? new byte[0] : m.payload;
		}
	}

	private static void readContent(SyncMessagePackage content, byte[] payload) {
		if (payload.length < 8) {
			Log.e(DEV, "content item too short: " + payload.length);
			return;
		}
		int innerLength = byteArrayToInt(payload, 0);
		if (innerLength < 8 || innerLength > payload.length)
			innerLength = payload.length;
		byte[] option = new byte[innerLength - 8];
		System.arraycopy(payload, 8, option, 0, option.length);
		setContent(content, byteArrayToInt(payload, 4), option);
	}

	private static void setContent(SyncMessagePackage content, int contentType, byte[] option) {
		content.contentType = contentType;
		content.rawOption = option;
		content.optionMsg = new String(option, UTF8);
		content.byteMsg = option.length >= 4 ? option : null;
	}

	private static byte[] writeContent(SyncMessagePackage content) {
		byte[] option = content.rawOption != null ? content.rawOption : toBytes(content.optionMsg);
		ByteArrayOutputStream out = new ByteArrayOutputStream(option.length + 8);
		writeInt(out, option.length + 8);
		writeInt(out, content.contentType);
		out.write(option, 0, option.length);
		return out.toByteArray();
	}

	/**
	 * The MessageDataType of a code, or null for a code that is not in the table.
	 */
	static MessageDataType toMessageDataType(int code) {
		for (MessageDataType type : MessageDataType.values()) {
			if (MessageDataType.intfromMessage(type) == code)
				return type;
		}
		return null;
	}

	private String getText(MessageDataType messageDataType) {
		for (InnerMessagePackage m : list) {
			if (m.messageDataType == messageDataType)
				return m.payload == null ? "" : new String(m.payload, UTF8);
		}
		return null;
	}

	private static byte[] toBytes(String text) {
		return text == null ? new byte[0] : text.getBytes(UTF8);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		byte[] b = intToByte(value);
		out.write(b, 0, 4);
	}

	private static byte[] intToByte(int value) {
		return DataTypeOperation.intToByteArray(value);
	}

	private static int byteArrayToInt(byte[] b, int offset) {
		return DataTypeOperation.byteArrayToInt(b, offset);
	}
	//#endregion
}
