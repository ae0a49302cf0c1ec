package jalsanor.hamastars.ebook.Interface;

/**
 * A page object that follows the size of the page it lies on. MotherBoard and ImageSection call
 * reScaling on every child that implements it whenever the page is resized.
 */
public interface ScaleAbleObject {

	/*
	 *   void reScaling(int, int)
	 *
	 *   依照新的父元件寬高重新計算物件的位置與大小
	 */
	public void reScaling(int width, int height);

}
