package jalsanor.hamastars.ebook.WhiteBoardObject.Animation;

import java.util.ArrayList;

import jalsanor.hamastars.ebook.WhiteBoardObject.WhiteBoardObjectBase;

/**
 * All animation sets of one page, read from the book index, and the state of their playback:
 * which step of the sequence comes next and which objects the running set waits for.
 */
public class AnimationGroup {

	/**
	 * Sets in the order they were read from the book index.
	 */
	public ArrayList<AnimationSet> animationSetArray = new ArrayList<AnimationSet>();
	/** The Sequence of the set that plays next; sets with another Sequence (but -1) wait. */
	public int _animationPlayedSequence = 0;
	/** Objects of the last set that waits for completion; ImageSection fills it when it starts one. */
	public ArrayList<WhiteBoardObjectBase> animationObjectArray = new ArrayList<WhiteBoardObjectBase>();

	/**
	 * True while one of the objects in animationObjectArray is still animating.
	 */
	public boolean isAnimating() {
		return getAnimatingObject() != null;
	}

	/**
	 * The first object in animationObjectArray that is still animating, or null.
	 */
	public WhiteBoardObjectBase getAnimatingObject() {
		if (animationObjectArray == null)
			return null;
		// Returns the first animating object in list order, so which one is returned depends on
		// the order ImageSection added them.
		for (int i = 0; i < animationObjectArray.size(); i++) {
			if (animationObjectArray.get(i).isAnimating())
				return animationObjectArray.get(i);
		}
		return null;
	}

	/**
	 * Puts the page's animations back to the start: every object that played a set returns to
	 * its state before the animations, every set may start again and the sequence starts at 0.
	 */
	public void reset() {
		if (animationSetArray != null) {
			for (int i = 0; i < animationSetArray.size(); i++) {
				// Each set puts back the objects its lists played and restores its Repeat count.
				animationSetArray.get(i).reset();
			}
		}
		// A new list, so objects of a set started before the reset no longer make isAnimating
		// true.
		animationObjectArray = new ArrayList<WhiteBoardObjectBase>();
		_animationPlayedSequence = 0;
	}
}
