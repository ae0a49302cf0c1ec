package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;

/**
 * Base of the whiteboard objects that are read from an attribute dictionary (the rectangles and
 * the objects built on them, the pen strokes, the lines): the dictionary, the size of the page the
 * object is shown on, and the readers of its values.
 */
public abstract class AttributeObjectBase extends WhiteBoardObjectBase implements ScaleAbleObject, WhiteboardObject {

	public HashMap<String, Object> attributeDictionary;
	public int parentWidth, parentHeight;					// 目前頁面的寬高

	public AttributeObjectBase(Context context) {
		super(context);
	}

	public void setAttributeDictionary(HashMap<String, Object> attributeDictionary) {
		this.attributeDictionary = attributeDictionary;
	}

	@Override
	public String getIdentifier() {
		if (attributeDictionary != null && attributeDictionary.get("Identifier") != null)
			return attributeDictionary.get("Identifier").toString();
		return "";
	}

	@Override
	public int getLayerIndex() {
		// A missing "LayerIndex" means layer 0.
		if (attributeDictionary.get("LayerIndex") != null)
			return Integer.parseInt(attributeDictionary.get("LayerIndex").toString());
		return 0;
	}

	/**
	 * The layer the editor moves the object to (LayerAbleChangedObject, for the subclasses that are one).
	 */
	public void setLayerIndex(int index) {
		attributeDictionary.put("LayerIndex", index);
	}

	protected String getString(String key, String defaultValue) {
		if (attributeDictionary == null || attributeDictionary.get(key) == null)
			return defaultValue;
		return attributeDictionary.get(key).toString();
	}

	protected double getDouble(String key, double defaultValue) {
		if (attributeDictionary.get(key) == null)
			return defaultValue;
		try {
			// The value is trimmed, so a number padded with spaces still parses. Anything that is
			// not a number gives the default.
			return Double.parseDouble(attributeDictionary.get(key).toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Colours are decimal ARGB integers, signed ("-16777216") or unsigned ("4278190080");
	 * a "#RRGGBB" / "#AARRGGBB" value is read as well.
	 */
	protected int getColor(String key, int defaultValue) {
		if (attributeDictionary.get(key) == null)
			return defaultValue;
		String value = attributeDictionary.get(key).toString().trim();
		// IllegalArgumentException covers both the NumberFormatException from Long.parseLong and
		// an unknown "#" colour from Color.parseColor.
		try {
			if (value.startsWith("#"))
				return Color.parseColor(value);
			// The value is parsed as a long and then cast, so an unsigned value keeps its low 32
			// bits: "4278190080" becomes -16777216, the same colour as the signed form.
			return (int) Long.parseLong(value);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/**
	 * Dims the view to alpha while the eraser has marked it for deleting; otherwise shows it as it is.
	 */
	public static void showDeleteMark(View view, boolean marked, float alpha) {
		if (marked) {
			// A zero-length animation that is filled after holds the view at alpha without
			// touching the view's own alpha. clearAnimation() puts it back.
			AlphaAnimation dim = new AlphaAnimation(alpha, alpha);
			dim.setDuration(0);
			dim.setFillAfter(true);
			view.startAnimation(dim);
		} else {
			view.clearAnimation();
		}
	}
}
