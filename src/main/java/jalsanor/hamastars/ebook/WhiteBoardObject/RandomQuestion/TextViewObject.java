package jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A text of a question page in several languages (TextViewObjectFormatter, and
 * TextViewObjectFormatter2 in the scrolling strip of the page). Text is the default text;
 * TextTW, TextEN, TextTH, TextID and TextVI are the texts in the reader's languages, chosen like
 * the reader's other texts (Traditional Chinese when the reader is set to it, else the default
 * language). The text is shown in ForeColor (black when missing) at FontSize (for a page of
 * InitialTargetSize.Width, 20 when missing) inside the object's BoundaryPoint bounds.
 */
public class TextViewObject extends RectangleObject implements ReleaseAbleObject {

	private TextView textView = null;
	private float fontSize = 20;
	private double designWidth = 0;

	public TextViewObject(Context context) {
		super(context);
	}

	public void intital(int parentWidth, int parentHeight) {
		initial(parentWidth, parentHeight);
		// The text is set after initial, because parseXml is what creates textView.
		switchLanguage();
	}

	@Override
	public void parseXml() {
		super.parseXml();
		// The view is built once. A later parseXml only updates its colour and size.
		if (textView == null) {
			textView = new TextView(getContext());
			textView.setGravity(Gravity.TOP | Gravity.START);
			addView(textView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		int color = Color.BLACK;
		try {
			if (attributeDictionary.get("ForeColor") != null)
				color = (int) Long.parseLong(attributeDictionary.get("ForeColor").toString().trim());
			fontSize = attributeDictionary.get("FontSize") == null ? 20 : Float.parseFloat(attributeDictionary.get("FontSize").toString());
			// With no design width, the page width is used, which makes the text scale 1.
			designWidth = attributeDictionary.get("InitialTargetSize.Width") == null ? parentWidth
					: Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString());
		} catch (NumberFormatException e) {
			// One bad number resets both font size and design width. A colour already read is
			// kept.
			fontSize = 20;
			designWidth = parentWidth;
		}
		textView.setTextColor(color);
		updateTextSize();
	}

	/**
	 * Shows the text in the reader's language.
	 */
	public void switchLanguage() {
		if (textView == null)
			return;
		String text = getLanguageText(attributeDictionary, "Text");
		textView.setText(text == null ? "" : text);
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		super.reScaling(parentWidth, parentHeight);
		updateTextSize();
	}

	@Override
	public void release() {
		// Only the text is cleared. The view stays for a later use.
		if (textView != null)
			textView.setText("");
	}

	private void updateTextSize() {
		if (textView == null)
			return;
		// Text grows and shrinks with the page. Example: FontSize 20 for a 1024 design on a 768
		// page gives 15 px. A design width of 0 or less means scale 1, and the size is never below
		// 1 px.
		float ratio = designWidth > 0 ? (float) (parentWidth / designWidth) : 1f;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, fontSize * ratio));
	}

	/**
	 * key + TW / TH / ID / VI / EN for the reader's language, key itself when that is missing.
	 */
	static String getLanguageText(java.util.HashMap<String, Object> attributes, String key) {
		String suffix = "";
		// Traditional Chinese, chosen in the reader, comes before the default language. Without a
		// controller, only the default language is checked.
		if (Main.controller != null && Main.controller.languageState == GlobalSetting.LanguageState.tw)
			suffix = "TW";
		else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.th)
			suffix = "TH";
		else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.id)
			suffix = "ID";
		else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.vi)
			suffix = "VI";
		else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.en)
			suffix = "EN";
		// A missing language form falls back to key. When both are missing the result is null, and
		// callers choose their own default.
		if (attributes.get(key + suffix) != null)
			return attributes.get(key + suffix).toString();
		return attributes.get(key) == null ? null : attributes.get(key).toString();
	}
}
