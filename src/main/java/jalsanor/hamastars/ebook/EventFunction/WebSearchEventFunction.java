package jalsanor.hamastars.ebook.EventFunction;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;

/**
 * Touch listener of the web search marker (touch state webSearch). A tap on the page opens
 * Controller.webSearchDialogView, which asks for a keyword and a search engine, then
 * ImageSection.addWebSearch puts a WebSearchObject on the tapped point. The object keeps the
 * keyword as its label and the full search address as its URL, which opens in
 * SyncWebviewActivity when the marker is tapped.
 *
 * When the dialog closes the touch state ends and the button is released, so a new marker can be
 * dragged or opened at once.
 */
public class WebSearchEventFunction extends PageTapEventFunction {
	final String DEV = "WebSearchEventFunction";

	public WebSearchEventFunction() {
	}

	/**
	 * The dialog gets the section and point and places the marker there once a keyword and engine
	 * are given. No slice is stored here.
	 */
	@Override
	protected void onTap(ImageSection section, int x, int y) {
		Main.controller.webSearchDialogView.show(section, x, y);
	}
}
