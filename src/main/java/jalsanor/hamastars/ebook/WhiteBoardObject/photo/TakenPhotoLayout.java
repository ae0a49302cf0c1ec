/*
 * A plain RelativeLayout with only a context constructor and a tag name, adding no behaviour.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.photo;

import android.content.Context;
import android.widget.RelativeLayout;

public class TakenPhotoLayout extends RelativeLayout {
	
	final String DEV = "TakenPhotoLayout";

	public TakenPhotoLayout(Context context) {
		super(context);
	}
}
