package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * A place on a book page for a mark (MarkObjectFormatter), for instance a teacher's score or
 * remark. The mark is not written in the book: it comes with the notes, as a
 * MarkObjectFormatter entry with the same Identifier and its MarkContent, which
 * ImageSection.loadUserCreateObject hands to setText. The text is centred in the object's
 * BoundaryPoint bounds in ForeColor (red when missing) and fills about six tenths of its height.
 */
public class MarkObject extends RectangleObject {

	public ImageSection imageSection = null;

	private TextView markView = null;

	public MarkObject(Context context) {
		super(context);
	}

	@Override
	public void parseXml() {
		super.parseXml();
		// The TextView is made only once, so a second parseXml does not stack views.
		if (markView == null) {
			markView = new TextView(getContext());
			markView.setGravity(Gravity.CENTER);
			markView.setSingleLine(false);
			addView(markView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		int color = Color.RED;
		if (attributeDictionary.get("ForeColor") != null) {
			try {
				// ForeColor is a decimal ARGB number. It is parsed as long so that values with a
				// high alpha wrap to the negative int: for example, 4294901760 gives 0xFFFF0000. A
				// non-number gives red.
				color = (int) Long.parseLong(attributeDictionary.get("ForeColor").toString().trim());
			} catch (NumberFormatException e) {
				color = Color.RED;
			}
		}
		markView.setTextColor(color);
		if (attributeDictionary.get("MarkContent") != null)
			markView.setText(attributeDictionary.get("MarkContent").toString());
		updateTextSize();
	}

	/**
	 * Shows the mark that came with the notes.
	 */
	public void setText(String markContent) {
		if (markView != null)
			markView.setText(markContent == null ? "" : markContent);
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		super.reScaling(parentWidth, parentHeight);
		updateTextSize();
	}

	private void updateTextSize() {
		// The text is six tenths of the box height, at least 8 px. Until there is a height, the
		// size is left as it is.
		if (markView != null && layoutParams != null && layoutParams.height > 0)
			markView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(8f, layoutParams.height * 0.6f));
	}
}
