package jalsanor.hamastars.ebook.socket;

import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;

/**
 * 封包中的一個項目：one item of a sync frame, read by MessagePackage(byte[]) or added by the
 * MessagePackage adders. Only the field that belongs to messageDataType is filled:
 * <ul>
 * <li>ScreenSync, Connection, MediaStream items: syncMessagePackage (content code and option);</li>
 * <li>BrowserSync items: BrowserSyncMessage;</li>
 * <li>ErrorCode: errorCode; InstructionSerialNumber: serialNum; UdpSplitInfo: splitInfo;</li>
 * <li>BookName: bookName; SetUID: SetUID; NoteSyncDrawingData: NoteSyncDrawingData;</li>
 * <li>BookSyncMessage, ApplicationSyncMessage, DestopCaptureImage: the raw payload bytes;</li>
 * <li>every other item (UID, BookVersion, BookPageIndex, ...): text, kept in payload.</li>
 * </ul>
 * syncMessagePackage and BrowserSyncMessage are never null, so an item made here can be filled in
 * directly (ServiceManager adds an OpenBook item that way).
 */
public class InnerMessagePackage {
	/** 項目型態 */
	public MessageDataType messageDataType;
	/** ErrorCode 項目的錯誤代碼 */
	public int errorCode = -1;
	/** InstructionSerialNumber 項目的序號；-1 = none */
	public int serialNum = -1;
	/** BookName 項目：書名（書本資料夾名稱） */
	public String bookName;
	/** NoteSyncDrawingData 項目：筆跡資料 */
	public String NoteSyncDrawingData;
	/** SetUID 項目：伺服器給的 UID */
	public String SetUID;
	/** BookSyncMessage 項目的內容 */
	public byte[] BookSyncMessage;
	/** ApplicationSyncMessage 項目的內容 */
	public byte[] ApplicationSyncMessage;
	/** DestopCaptureImage 項目：桌面擷圖的一段 */
	public byte[] desktopImageByte;
	/** ScreenSync / Connection / MediaStream 項目的內容 */
	public SyncMessagePackage syncMessagePackage = new SyncMessagePackage();
	/** BrowserSync 項目的內容 */
	public SyncMessagePackage BrowserSyncMessage = new SyncMessagePackage();
	/** UdpSplitInfo 項目：切割資訊 */
	public UdpSplitInfo splitInfo = new UdpSplitInfo();
	/** The payload bytes of the item as received or added (after the 8-byte item header). */
	byte[] payload;

	/**
	 * 同步訊息：the nested content item of a ScreenSync, Connection, BrowserSync or MediaStream
	 * item (int32 length, int32 content code, option bytes).
	 */
	public static class SyncMessagePackage {
		/** a ScreenSyncMessage code; -1 until one is set */
		public int contentType = -1;
		/** the option bytes as UTF-8 text ("" when there are none) */
		public String optionMsg = "";
		/**
		 * the option bytes themselves when there are at least 4 of them (enough for the int32
		 * options: ConnectionCheckTimeOut seconds, SetSyncState code), else null
		 */
		public byte[] byteMsg;
		/** the option bytes exactly as received or added; null for an item filled in by hand */
		byte[] rawOption;
	}

	/**
	 * UDP 切割資訊：a desktop capture image sent in parts over UDP.
	 */
	public static class UdpSplitInfo {
		/** serial number of the whole image; it grows with every new image */
		public int serialNum = -1;
		/** how many parts the image has */
		public int totalSplitNum = -1;
		/** index of this part, from 0 */
		public int splitNum = -1;
	}
}
