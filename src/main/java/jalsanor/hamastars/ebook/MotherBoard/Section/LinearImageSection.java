package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;

/**
 * @file LinearImageSection.java
 *
 * @brief The scrolling strip of an image page when Config.imageViewPlusScrollView is on.
 *
 * ImageSection places it over a band of the page (ImageLinearLayoutTop / ImageLinearLayoutHeight)
 * and puts the page's text views, jump rectangles and limited ranges into it instead of onto the
 * page. Those objects are laid out in page coordinates; addView(view, true) converts them into
 * the strip, whose content grows with them and scrolls when it is taller than the band.
 */
public class LinearImageSection extends ScrollView implements ScaleAbleObject {

	String DEV = "LinearImageSection";

	private RelativeLayout content;
	/** Size of the page the strip lies on; the objects' coordinates refer to it. */
	private int parentWidth = 0;
	private int parentHeight = 0;
	/** Children whose page coordinates are moved into the strip after every layout change. */
	private List<View> convertedViewList = new ArrayList<View>();
	/** Per converted child: the shift applied and the top margin it gave. */
	private HashMap<View, int[]> shiftMap = new HashMap<View, int[]>();

	public LinearImageSection(Context context) {
		super(context);
		// The content is stretched to at least the band's height even when its objects end higher.
		setFillViewport(true);
		content = new RelativeLayout(context);
		// A ScrollView takes a single direct child. Content is that child, and every object is
		// added to it instead.
		super.addView(content, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
				ScrollView.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Called once with the page size when the strip is created.
	 */
	public void initial(int width, int height) {
		parentWidth = width;
		parentHeight = height;
	}

	/**
	 * Called with the page size before objects are added, so that their page coordinates can be
	 * turned into coordinates of the strip.
	 */
	public void setParent(int width, int height) {
		parentWidth = width;
		parentHeight = height;
	}

	/**
	 * Adds an object to the strip. With convertCoordinate the object's position, given on the page,
	 * is moved up by the strip's own top on the page, so it stays where the page puts it while
	 * scrolling with the strip.
	 */
	public void addView(View child, boolean convertCoordinate) {
		// A view can have only one parent, so an object still on the page is taken off it first.
		// Adding it otherwise throws.
		if (child.getParent() != null)
			((ViewGroup) child.getParent()).removeView(child);
		content.addView(child);
		if (convertCoordinate) {
			convertedViewList.add(child);
			convertCoordinate(child);
		}
		updateContentHeight();
	}

	/**
	 * After a language switch the texts have new lengths: the content is laid out again and shown
	 * from its top.
	 */
	public void switchLanguage() {
		updateContentHeight();
		content.requestLayout();
		scrollTo(0, 0);
	}

	/**
	 * The page size changed: the objects take the new size and are placed into the strip again.
	 */
	@Override
	public void reScaling(int width, int height) {
		parentWidth = width;
		parentHeight = height;
		// Children rescale first, since they may set their margins again from the new page size.
		// Only then are the margins converted.
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof ScaleAbleObject) {
				((ScaleAbleObject) content.getChildAt(i)).reScaling(width, height);
			}
		}
		for (View view : convertedViewList) {
			convertCoordinate(view);
		}
		updateContentHeight();
	}

	/**
	 * Removes the objects; they are released by the page that created them.
	 */
	public void release() {
		convertedViewList.clear();
		shiftMap.clear();
		content.removeAllViews();
		scrollTo(0, 0);
	}

	private int getTopOnPage() {
		if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
			return ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin;
		// Without margin parameters the strip is taken to start at the top of the page.
		return 0;
	}

	private void convertCoordinate(View view) {
		if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			// An object that sets its margins again from the page size when it is scaled has a
			// fresh page value; one that kept the value converted last time is moved back first.
			int[] last = shiftMap.get(view);
			// Example: with the strip top at 300, an object at 500 on the page goes to 200 in the
			// strip, stored as {300, 200}. If the strip moves to 240 and the object still has 200,
			// it goes back to 500 and then to 260. A fresh page value such as 450 becomes 210.
			if (last != null && params.topMargin == last[1])
				params.topMargin += last[0];
			int top = getTopOnPage();
			params.topMargin -= top;
			shiftMap.put(view, new int[] { top, params.topMargin });
			view.setLayoutParams(params);
		}
	}

	/**
	 * The content is as tall as its lowest object, at least as tall as the page, so every object
	 * can be scrolled into the band.
	 */
	private void updateContentHeight() {
		int bottom = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			View view = content.getChildAt(i);
			if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// MATCH_PARENT and WRAP_CONTENT heights are negative and count as zero, so only
				// the top margin of such an object adds to the content height.
				bottom = Math.max(bottom, params.topMargin + Math.max(params.height, 0));
			}
		}
		ViewGroup.LayoutParams contentParams = content.getLayoutParams();
		// Before a page size is known the content takes the strip's width.
		contentParams.width = parentWidth > 0 ? parentWidth : ViewGroup.LayoutParams.MATCH_PARENT;
		// The content reaches at least from the strip's top to the page bottom; page height 1000
		// and strip top 300 give 700.
		contentParams.height = Math.max(bottom, parentHeight - getTopOnPage());
		content.setLayoutParams(contentParams);
	}
}
