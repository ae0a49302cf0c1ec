package jalsanor.hamastars.ebook.MotherBoardContainer;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * @file PageFlipperMotherBoardContainer.java
 *
 * @brief The book container of smooth page turning (Config.PageTurnEffectSmooth): the new
 * page slides or fades in over the old one.
 *
 * A page change has already put the new pages into the shown frame when the controller calls
 * showNext or showPrevious with its animations; the frame of the old pages, now behind, plays the
 * out animation while the shown one plays the in animation.
 */
public class PageFlipperMotherBoardContainer extends MotherBoardContainer {

	String DEV = "PageFlipperMotherBoardContainer";

	public PageFlipperMotherBoardContainer(Context context) {
		// There are two frames: the one with the new pages and the one still showing the old
		// pages.
		super(context, 2);
	}

	@Override
	public void showNext() {
		playTurnAnimation();
	}

	@Override
	public void showPrevious() {
		playTurnAnimation();
	}

	/**
	 * The old frame stays hidden (GONE) but is drawn while its out animation runs.
	 */
	private void playTurnAnimation() {
		RelativeLayout inFrame = getCurrentFrame();
		RelativeLayout outFrame = getOtherFrame();
		Animation outAnimation = getOutAnimation();
		Animation inAnimation = getInAnimation();
		// The out animation runs only when a separate old frame has something to show.
		if (outAnimation != null && outFrame != inFrame && outFrame.getChildCount() > 0) {
			// A GONE view is still drawn while its animation runs, so the old frame slides or
			// fades out and then disappears without a further step.
			outFrame.setVisibility(View.GONE);
			outFrame.startAnimation(outAnimation);
		}
		// The new frame is made visible before its in animation starts.
		inFrame.setVisibility(View.VISIBLE);
		if (inAnimation != null)
			inFrame.startAnimation(inAnimation);
	}
}
