package jalsanor.hamastars.ebook.WhiteBoardObject.Animation;

import java.util.HashMap;

import jalsanor.hamastars.ebook.WhiteBoardObject.WhiteBoardObjectBase;

/**
 * One whiteboard object's part of an AnimationSet, read from the book index. Its attributes are
 * copied verbatim from the book; the keys read are:
 * <ul>
 * <li>WhiteboardObjectIdentifier: Identifier of the whiteboard object that plays it</li>
 * <li>AnimationType: FadeIn, FadeOut, Move, Rotate or Scale</li>
 * <li>Duration: seconds (decimal), default 1</li>
 * <li>MoveX, MoveY: distance of a Move as a fraction of the page width/height (0.5 = half the
 * page), default 0. A Move of a set that plays from a click goes to the tapped point instead.</li>
 * <li>Angle: degrees a Rotate turns by (clockwise), default 0</li>
 * <li>Scale: factor a Scale grows to (1 = the object's own size), default 1</li>
 * </ul>
 */
public class AnimationList {

	public HashMap<String, Object> attributes;

	// The object that last played this list, so that the group can reset it again.
	private WhiteBoardObjectBase playedObject = null;

	public AnimationList(HashMap<String, Object> attributes) {
		// A null map becomes empty, so every getter falls back to its default instead of failing.
		this.attributes = attributes == null ? new HashMap<String, Object>() : attributes;
	}

	public String getWhiteboardObjectIdentifier() {
		Object value = attributes.get("WhiteboardObjectIdentifier");
		// A missing key gives "" rather than null, so callers can compare without a null check.
		return value == null ? "" : value.toString();
	}

	public String getAnimationType() {
		Object value = attributes.get("AnimationType");
		return value == null ? "" : value.toString();
	}

	/**
	 * Reads a decimal attribute; a missing or non-numeric value gives defaultValue.
	 */
	public float getFloat(String key, float defaultValue) {
		Object value = attributes.get(key);
		if (value == null)
			return defaultValue;
		try {
			// Surrounding spaces are trimmed, so " 1.5 " reads as 1.5; "NaN" and "Infinity" parse
			// and are returned as they are.
			return Float.parseFloat(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Called by the object when it plays this list (animated or straight to its end state).
	 */
	public void setPlayedObject(WhiteBoardObjectBase object) {
		playedObject = object;
	}

	/**
	 * Puts the object that played this list back to its state before any animation.
	 */
	public void reset() {
		if (playedObject != null) {
			playedObject.resetAnimation();
			// Cleared so a second reset does not put the object back again until it plays this
			// list once more.
			playedObject = null;
		}
	}
}
