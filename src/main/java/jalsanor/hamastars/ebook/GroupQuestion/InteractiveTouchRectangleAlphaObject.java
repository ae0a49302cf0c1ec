package jalsanor.hamastars.ebook.GroupQuestion;

import android.graphics.Bitmap;

/**
 * The faint copy of a moved picture that a page draws in exam revise mode: MotherBoard takes a
 * screenshot of the picture (pic), asks the picture where it started
 * (InteractiveTouchRectangleObject.setAlphaObjectToOriginalLocation fills x and y, in page
 * coordinates) and draws the screenshot half transparent there, so the student sees where the
 * picture was and where it was put.
 */
public class InteractiveTouchRectangleAlphaObject {

	public Bitmap pic = null;
	/**
	 * Left and top of the picture's starting place, in page coordinates; they stay 0,0 until
	 * setAlphaObjectToOriginalLocation fills them.
	 */
	public float x = 0;
	public float y = 0;
}
