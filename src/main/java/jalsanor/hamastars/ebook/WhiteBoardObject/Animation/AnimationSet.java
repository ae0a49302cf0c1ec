package jalsanor.hamastars.ebook.WhiteBoardObject.Animation;

import java.util.ArrayList;
import java.util.HashMap;

import jalsanor.hamastars.ebook.WhiteBoardObject.WhiteBoardObjectBase;

/**
 * A step of a page's animation: the AnimationLists that start together, read from the book
 * index. Its attributes are copied verbatim from the book; the keys read are:
 * <ul>
 * <li>Identifier: the set's name (hyperlinks and screen sync play a set by it)</li>
 * <li>StartType: "Auto" (starts by itself when the page is shown, the default) or "Group"
 * (starts when an object of its group is tapped); any other value only starts by Identifier</li>
 * <li>Sequence: place in the page's order of sets, from 0; -1 (the default) plays at any time</li>
 * <li>GroupIdentifier: the group tag of a "Group" set</li>
 * <li>StartTime: seconds (decimal) to wait before the set starts, default 0</li>
 * <li>Repeat: how many times the set may start, -1 = without limit, default 1</li>
 * <li>WaitAllComplete: "true" or "1" when the set waits until the running set has finished</li>
 * <li>PlayFromClick: "true" or "1" when the set's moves go to the point that was tapped</li>
 * </ul>
 */
public class AnimationSet {

	public HashMap<String, Object> attributes;
	public ArrayList<AnimationList> animationListArray = new ArrayList<AnimationList>();
	/** Starts left; ImageSection counts it down each time it starts the set (-1 never runs out). */
	public int repeat;
	/** True from the set's start until its last object has finished. */
	public boolean isPlaying = false;

	// Objects still running one of this set's lists.
	private ArrayList<WhiteBoardObjectBase> playingObjectArray = new ArrayList<WhiteBoardObjectBase>();

	public AnimationSet(HashMap<String, Object> attributes) {
		this.attributes = attributes == null ? new HashMap<String, Object>() : attributes;
		// Read once here and again on reset; counting it down changes only this field, never the
		// attribute.
		repeat = getRepeat();
	}

	public String getIdentifier() {
		return getString("Identifier", "");
	}

	public int getSequence() {
		try {
			// A missing or non-numeric Sequence both give -1, so such a set plays at any time.
			return Integer.parseInt(getString("Sequence", "-1").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public String getStartType() {
		return getString("StartType", "Auto");
	}

	public String getGroupIdentifier() {
		return getString("GroupIdentifier", "");
	}

	public float getStartTime() {
		try {
			// A non-numeric StartTime gives 0, the same as a missing one: the set starts without
			// waiting.
			return Float.parseFloat(getString("StartTime", "0").trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	public boolean waitAllComplete() {
		return getBoolean("WaitAllComplete");
	}

	public boolean getPlayFromClick() {
		return getBoolean("PlayFromClick");
	}

	/**
	 * Called by an object when it starts one of this set's lists.
	 */
	public void objectStarted(WhiteBoardObjectBase object) {
		// An object reported twice is held once, so its single objectFinished ends its part.
		if (!playingObjectArray.contains(object))
			playingObjectArray.add(object);
		isPlaying = true;
	}

	/**
	 * Called by an object when its list of this set has ended or was stopped. Returns true when
	 * that was the set's last running object, i.e. the whole set has just finished.
	 */
	public boolean objectFinished(WhiteBoardObjectBase object) {
		// An object not in the list, for example one reported finished twice, never reports the
		// set as finished.
		if (!playingObjectArray.remove(object))
			return false;
		// True comes back only once per run, on the removal that empties the list.
		if (playingObjectArray.isEmpty()) {
			isPlaying = false;
			return true;
		}
		return false;
	}

	/**
	 * Back to the state of a page that has just been opened: the objects of the set are put back,
	 * the set is not playing and may start Repeat times again.
	 */
	public void reset() {
		for (int i = 0; i < animationListArray.size(); i++) {
			animationListArray.get(i).reset();
		}
		// After this, a late objectFinished from an object of the earlier run returns false.
		playingObjectArray.clear();
		isPlaying = false;
		repeat = getRepeat();
	}

	private int getRepeat() {
		try {
			// A non-numeric Repeat gives 1, the same as a missing one.
			return Integer.parseInt(getString("Repeat", "1").trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private String getString(String key, String defaultValue) {
		Object value = attributes.get(key);
		return value == null ? defaultValue : value.toString();
	}

	private boolean getBoolean(String key) {
		String value = getString(key, "").trim();
		// Case is ignored for "true" only; "TRUE" and "1" count, "yes" or "2" do not.
		return value.equalsIgnoreCase("true") || value.equals("1");
	}
}
