package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * Touch listener of the hyperlink tool (touch state addHyperlink). A tap on the page starts a
 * hyperlink note at the tapped point: ImageSection.addHyperLinkObject opens the title and address
 * dialog, which adds the note, ends the touch state and releases the button once it is filled in.
 */
public class AddHyperLinkEventFunction extends PageTapEventFunction {
	final String DEV = "AddHyperLinkEventFunction";
	Context context;

	public AddHyperLinkEventFunction(Context context) {
		this.context = context;
	}

	@Override
	protected void onTap(ImageSection section, int x, int y) {
		// Nothing is kept between taps here; each tap hands its point straight to the section, and
		// the dialog does the rest.
		section.addHyperLinkObject(x, y);
	}
}
