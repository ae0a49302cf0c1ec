package jalsanor.hamastars.ebook.Interface;

/**
 * A page object that holds resources (bitmaps, players, views outside itself) which must be
 * freed when its page is released. ImageSection calls release on every child that implements it.
 */
public interface ReleaseAbleObject {

	/*
	 *   void release()
	 *
	 *   釋放物件所佔用的資源
	 */
	public void release();

}
