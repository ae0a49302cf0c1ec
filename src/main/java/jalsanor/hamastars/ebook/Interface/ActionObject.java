package jalsanor.hamastars.ebook.Interface;

/**
 * A page object that runs on its own while its page is shown (for example a picture scroll that
 * keeps turning). ImageSection starts it when the page comes into view and stops it when the page
 * is left.
 */
public interface ActionObject {

	/*
	 *   void startAction()
	 *
	 *   開始物件本身的動作
	 */
	public void startAction();

	/*
	 *   void stopAction()
	 *
	 *   停止物件本身的動作
	 */
	public void stopAction();

}
