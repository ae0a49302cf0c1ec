package jalsanor.hamastars.ebook.Interface;

/**
 * A page object whose actions are mirrored on the other screens of a synchronised classroom.
 * The sending side calls sendBookSyncMessage; on the receiving side ImageSection finds the object
 * with the same identifier and hands it the command through startSync.
 */
public interface SyncAbleObject {

	/**
	 * 取得識別字串(系統判斷)，同步時用來找出對應的物件
	 */
	public String getIdentifier();

	/*
	 *   void startSync(String)
	 *
	 *   收到同步指令時執行對應的動作
	 */
	public void startSync(String command);

	/*
	 *   void sendBookSyncMessage(String)
	 *
	 *   將本物件的動作送給其他同步中的畫面
	 */
	public void sendBookSyncMessage(String message);

}
