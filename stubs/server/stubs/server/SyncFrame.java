// Stand-in for the classroom sync server that socket.ServiceManager talks to (see SyncRelayServer):
// the frames of its protocol, read and built with plain java.io/java.nio code, since the app's own
// MessagePackage needs Android classes. The item and content codes are the app's one table in
// GlobalSetting (MessageDataType, ScreenSyncMessage); no other table is kept here.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;

/**
 * One frame of the classroom sync protocol. Integers are big-endian int32, text is UTF-8.
 * <pre>
 * frame := int32 totalLength (these 4 bytes included), item*
 * item  := int32 itemLength (its own 8-byte header included), int32 itemType (MessageDataType), payload
 * payload of a ScreenSync, Connection, BrowserSync or MediaStream item := a nested item:
 *          int32 innerLength (8 + option), int32 contentCode (ScreenSyncMessage), option bytes
 * payload of ErrorCode, InstructionSerialNumber := int32; of UdpSplitInfo := 3 x int32;
 * of HolePunching := nothing; of every other item := the text or the bytes themselves
 * </pre>
 * Items are kept as they came, those of a type that is not in MessageDataType too, so a frame that
 * is read and built again gives the same bytes, and a relayed frame loses nothing. Reading stops at
 * an item that runs past the end of the frame, as the app's MessagePackage does.
 */
public class SyncFrame {
	/** The longest frame accepted (a screenshot travels in one frame). */
	public static final int MAX_LENGTH = 64 * 1024 * 1024;

	/** the items of the frame, in order */
	public final List<Item> items = new ArrayList<Item>();

	/**
	 * One item: its type code and its payload (the bytes after the 8-byte item header).
	 */
	public static class Item {
		/** a MessageDataType code */
		public final int type;
		public final byte[] payload;

		public Item(int type, byte[] payload) {
			this.type = type;
			this.payload = payload == null ? new byte[0] : payload;
		}

		/** The MessageDataType of the item, or null for a code that is not in the table. */
		public MessageDataType getDataType() {
			return dataType(type);
		}

		/** Whether the payload is a nested content item (ScreenSync, Connection, BrowserSync, MediaStream). */
		public boolean isContent() {
			MessageDataType dataType = getDataType();
			return dataType == MessageDataType.messageDataTypeScreenSyncMessage
					|| dataType == MessageDataType.messageDataTypeConnectionMessage
					|| dataType == MessageDataType.messageDataTypeBrowserSyncMessage
					|| dataType == MessageDataType.messageDataTypeMediaStreamMessage;
		}

		/** The content code of a content item; -1 for any other item or a payload too short. */
		public int getCode() {
			if (!isContent() || payload.length < 8)
				return -1;
			return ByteBuffer.wrap(payload, 4, 4).getInt();
		}

		/** The content message of a content item; screenSyncMessageUnknown when there is none. */
		public ScreenSyncMessage getMessage() {
			int code = getCode();
			return code == -1 ? ScreenSyncMessage.screenSyncMessageUnknown : ScreenSyncMessage.fromInteger(code);
		}

		/** The option bytes of a content item (innerLength bounds them); empty for any other item. */
		public byte[] getOption() {
			if (!isContent() || payload.length < 8)
				return new byte[0];
			int innerLength = ByteBuffer.wrap(payload, 0, 4).getInt();
			if (innerLength < 8 || innerLength > payload.length)
				innerLength = payload.length;
			byte[] option = new byte[innerLength - 8];
			System.arraycopy(payload, 8, option, 0, option.length);
			return option;
		}

		/** The option of a content item as text. */
		public String getOptionText() {
			return new String(getOption(), StandardCharsets.UTF_8);
		}

		/** The payload as text. */
		public String getText() {
			return new String(payload, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the next frame from a stream; null when the stream ends before a frame starts. A total
	 * length out of range, or a stream that ends inside a frame, is an IOException.
	 */
	public static SyncFrame read(DataInputStream in) throws IOException {
		int totalLength;
		try {
			totalLength = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		if (totalLength < 4 || totalLength > MAX_LENGTH)
			throw new IOException("frame length out of range: " + totalLength);
		byte[] frame = new byte[totalLength];
		ByteBuffer.wrap(frame).putInt(totalLength);
		in.readFully(frame, 4, totalLength - 4);
		return parse(frame);
	}

	/**
	 * Parses one whole frame (a TCP frame or a UDP datagram); null when the bytes do not start
	 * with a total length that fits them.
	 */
	public static SyncFrame parse(byte[] frame) {
		if (frame == null || frame.length < 4)
			return null;
		ByteBuffer buffer = ByteBuffer.wrap(frame);
		int end = buffer.getInt(0);
		if (end < 4 || end > frame.length)
			return null;
		SyncFrame result = new SyncFrame();
		int offset = 4;
		while (offset + 8 <= end) {
			int itemLength = buffer.getInt(offset);
			int itemType = buffer.getInt(offset + 4);
			if (itemLength < 8 || itemLength > end - offset)
				break;
			byte[] payload = new byte[itemLength - 8];
			System.arraycopy(frame, offset + 8, payload, 0, payload.length);
			result.items.add(new Item(itemType, payload));
			offset += itemLength;
		}
		return result;
	}

	// ------------------------------------------------------------- building

	public SyncFrame add(Item item) {
		items.add(item);
		return this;
	}

	public SyncFrame add(MessageDataType type, byte[] payload) {
		return add(new Item(code(type), payload));
	}

	public SyncFrame addText(MessageDataType type, String text) {
		return add(type, text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	public SyncFrame addInt(MessageDataType type, int value) {
		return add(type, intBytes(value));
	}

	/**
	 * A content item (type ScreenSync, Connection, BrowserSync or MediaStream) holding message and
	 * option.
	 */
	public SyncFrame addContent(MessageDataType type, ScreenSyncMessage message, byte[] option) {
		byte[] optionBytes = option == null ? new byte[0] : option;
		ByteBuffer payload = ByteBuffer.allocate(8 + optionBytes.length);
		payload.putInt(8 + optionBytes.length);
		payload.putInt(code(message));
		payload.put(optionBytes);
		return add(type, payload.array());
	}

	// ------------------------------------------------------------- reading items

	/** The first item of a type, or null. */
	public Item first(MessageDataType type) {
		int code = code(type);
		for (Item item : items) {
			if (item.type == code)
				return item;
		}
		return null;
	}

	/** The payload of the first item of a type as text, or null when there is none. */
	public String getText(MessageDataType type) {
		Item item = first(type);
		return item == null ? null : item.getText();
	}

	/**
	 * The whole frame, total length first.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Item item : items) {
			body.write(intBytes(item.payload.length + 8), 0, 4);
			body.write(intBytes(item.type), 0, 4);
			body.write(item.payload, 0, item.payload.length);
		}
		ByteBuffer frame = ByteBuffer.allocate(body.size() + 4);
		frame.putInt(body.size() + 4);
		frame.put(body.toByteArray());
		return frame.array();
	}

	// ------------------------------------------------------------- codes

	public static int code(MessageDataType type) {
		return MessageDataType.intfromMessage(type);
	}

	public static int code(ScreenSyncMessage message) {
		return Integer.parseInt(ScreenSyncMessage.fromMessage(message));
	}

	/** The MessageDataType of a code, or null for a code that is not in the table. */
	public static MessageDataType dataType(int code) {
		for (MessageDataType type : MessageDataType.values()) {
			if (MessageDataType.intfromMessage(type) == code)
				return type;
		}
		return null;
	}

	public static byte[] intBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}
}
