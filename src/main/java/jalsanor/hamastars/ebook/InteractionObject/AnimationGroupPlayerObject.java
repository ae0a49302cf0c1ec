package jalsanor.hamastars.ebook.InteractionObject;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;

/**
 * @file AnimationGroupPlayerObject.java
 *
 * @brief A play area of a page's animations (AnimationGroupPlayerObjectFormatter).
 *
 * A tap on the area plays the animation sets of its group tag (GroupIdentifier, the sets with
 * StartType "Group" and that GroupIdentifier, ImageSection.groupPlayAnimation, moves going to the
 * tapped point), or, without a tag, the set named by AnimationName. The page can also find the
 * area under a point with hitTest (MotherBoard.getAnimationGroupPlayerObject).
 */
public class AnimationGroupPlayerObject extends RectangleObject {

	private final String DEV = "AnimationGroupPlayerObject";

	public String FormatterType = "Wellero.AddIns.Whiteboard.AnimationGroupPlayerObjectFormatter";

	public AnimationGroupPlayerObject(Context context) {
		super(context);
	}

	/**
	 * This object when the page point (x,y) lies on it, otherwise null.
	 */
	public AnimationGroupPlayerObject hitTest(float x, float y) {
		// Without layout params, or while hidden, the area never catches a point.
		if (layoutParams == null || getVisibility() != VISIBLE)
			return null;
		// The view may be moved by translation, so its margins alone do not give its place on the
		// page.
		float left = layoutParams.leftMargin + getTranslationX();
		float top = layoutParams.topMargin + getTranslationY();
		// Edges count as inside. Width and height are used as pixel sizes here.
		if (x >= left && x <= left + layoutParams.width && y >= top && y <= top + layoutParams.height)
			return this;
		return null;
	}

	/**
	 * The group tag of the sets the area plays ("" when it plays a set by name).
	 */
	public String getGroupIdentifier() {
		if (attributeDictionary != null && attributeDictionary.get("GroupIdentifier") != null)
			return attributeDictionary.get("GroupIdentifier").toString();
		return "";
	}

	/**
	 * Plays the area's animations; tapPoint is the tapped point on the page.
	 */
	public void play(Point tapPoint) {
		// Only an area placed directly on an ImageSection can play.
		if (!(getParent() instanceof ImageSection))
			return;
		ImageSection section = (ImageSection) getParent();
		String groupTag = getGroupIdentifier();
		Log.d(DEV, "play group " + groupTag + " / " + animationName);
		// A group tag wins over AnimationName. With neither, a tap plays nothing.
		if (groupTag.length() > 0)
			section.groupPlayAnimation(groupTag, tapPoint);
		else if (animationName != null && animationName.length() > 0)
			section.playAnimationSet(animationName);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isTapUpInside(event)) {
			// Touch coordinates are local to the view and are turned into page coordinates; for
			// example, margin 100, translation 20 and touch 15 give x 135.
			play(new Point((int) (layoutParams.leftMargin + getTranslationX() + event.getX()),
					(int) (layoutParams.topMargin + getTranslationY() + event.getY())));
		}
		// This always returns true, so the area keeps the whole gesture and it does not reach the
		// views below.
		return true;
	}
}
