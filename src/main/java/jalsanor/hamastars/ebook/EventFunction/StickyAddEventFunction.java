package jalsanor.hamastars.ebook.EventFunction;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * Touch listener of the sticky notes (touch states stickyDraw and stickyText, from the paste and
 * text box buttons). A tap on the page adds a sticky note centred on the tapped point; the sticky
 * view reads the touch state to become a drawing or a text note. ImageSection.addSticky then ends
 * the touch state and releases both buttons, so each tap of a button adds one note.
 */
public class StickyAddEventFunction extends PageTapEventFunction {
	final String DEV = "StickyAddEventFunction";

	public StickyAddEventFunction() {
	}

	/**
	 * No slice is stored, unlike the picker tools, because addSticky adds the note at once rather
	 * than after a result.
	 */
	@Override
	protected void onTap(ImageSection section, int x, int y) {
		section.addSticky(x, y);
	}
}
