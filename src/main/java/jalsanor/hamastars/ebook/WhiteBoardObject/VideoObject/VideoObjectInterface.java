package jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject;

/**
 * A video on a page (VideoObjectV2 while reading, VideoObjectV3 in the editor and in notes).
 * ImageSection keeps the page's videos in VideoObjectListV2 and drives them through this
 * interface: auto play when the page is shown, stop when it is left, release when it is far
 * away, and the classroom sync of PowerCam recordings.
 */
public interface VideoObjectInterface {

	/*
	 *   boolean AutoPlay()
	 *
	 *   若書中設定自動播放(AutoPlay)則開始播放，回傳是否開始播放
	 */
	public boolean AutoPlay();

	/*
	 *   void startVideo()
	 *
	 *   開始(或繼續)播放
	 */
	public void startVideo();

	/*
	 *   void stopVideo()
	 *
	 *   停止播放並回到開頭
	 */
	public void stopVideo();

	/*
	 *   void release()
	 *
	 *   釋放播放器，之後再播放時會重新載入影片
	 */
	public void release();

	/*
	 *   boolean isPowerCam()
	 *
	 *   是否為PowerCam錄製的影片(上課同步時跟著老師播放)
	 */
	public boolean isPowerCam();

	/*
	 *   void startSync(String)
	 *
	 *   收到同步指令("play,<毫秒>"、"pause,<毫秒>"、"stop"、"seek,<毫秒>")時執行
	 */
	public void startSync(String command);

}
