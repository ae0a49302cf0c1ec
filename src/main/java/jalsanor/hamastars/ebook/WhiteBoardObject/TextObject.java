package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Text.RechTextView;

/**
 * A text of the book's whiteboard (TextObjectFormatter), shown inside its BoundaryPoint bounds.
 * Text holds the text: rich-text XML (as in the pages' descriptions, shown through RechTextView
 * with its own sizes and colours) or plain text, which is shown in ForeColor at FontSize (given
 * for a page of InitialTargetSize.Width, 20 when missing) and follows the page's size.
 */
public class TextObject extends RectangleObject {

	private RechTextView textView = null;
	private boolean isRichText = false;
	private float fontSize = 20;
	private double designWidth = 0;

	public TextObject(Context context) {
		super(context);
	}

	@Override
	public void parseXml() {
		super.parseXml();
		// The text view is created once, so parsing again reuses it.
		if (textView == null) {
			textView = new RechTextView(getContext());
			textView.setGravity(Gravity.TOP | Gravity.START);
			addView(textView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		String text = attributeDictionary.get("Text") == null ? "" : attributeDictionary.get("Text").toString();
		// Any text starting with "<" after trimming is taken as rich-text XML, even plain text.
		isRichText = text.trim().startsWith("<");
		if (isRichText) {
			textView.setXml(text);
		} else {
			textView.setText(text);
			int color = Color.BLACK;
			if (attributeDictionary.get("ForeColor") != null) {
				try {
					// The value is parsed as a long and cast to int, so colour numbers above
					// Integer.MAX_VALUE (alpha byte set) keep their bits.
					color = (int) Long.parseLong(attributeDictionary.get("ForeColor").toString().trim());
				} catch (NumberFormatException e) {
					color = Color.BLACK;
				}
			}
			textView.setTextColor(color);
			try {
				if (attributeDictionary.get("FontSize") != null)
					fontSize = Float.parseFloat(attributeDictionary.get("FontSize").toString().trim());
			} catch (NumberFormatException e) {
				fontSize = 20;
			}
			try {
				// Without a readable design width, the page width at parse time is used. The text
				// starts at ratio 1 and scales from that width on later resizes.
				designWidth = attributeDictionary.get("InitialTargetSize.Width") == null ? parentWidth
						: Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString());
			} catch (NumberFormatException e) {
				designWidth = parentWidth;
			}
			updateTextSize();
		}
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		super.reScaling(parentWidth, parentHeight);
		updateTextSize();
	}

	private void updateTextSize() {
		// Rich text keeps its own sizes and is not scaled here.
		if (textView == null || isRichText)
			return;
		// A FontSize of 20 designed for 1024 on a 768-wide page gives 15 px. A design width of 0
		// gives ratio 1, and the size is never below 1 px.
		float ratio = designWidth > 0 ? (float) (parentWidth / designWidth) : 1f;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, fontSize * ratio));
	}
}
