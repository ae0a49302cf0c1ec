package jalsanor.hamastars.ebook.EventFunction;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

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
public class WebSearchEventFunction implements View.OnTouchListener {
	final String DEV = "WebSearchEventFunction";
	private float downX, downY;
	private boolean isPressed = false;

	public WebSearchEventFunction() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (findImageSection(v) == null) {
					return false;
				}
				downX = event.getX();
				downY = event.getY();
				isPressed = true;
				return true;
			case MotionEvent.ACTION_UP:
				// Only a tap counts; a finger that wandered off is taken as a change of mind.
				if (isPressed && isTap(v, event)) {
					Main.controller.webSearchDialogView.show(findImageSection(v), (int) event.getX(), (int) event.getY());
				}
				isPressed = false;
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				isPressed = false;
				return true;
			default:
				return true;
		}
	}

	private boolean isTap(View v, MotionEvent event) {
		int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
		return Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop;
	}

	private ImageSection findImageSection(View v) {
		View view = v;
		while (view != null) {
			if (view instanceof ImageSection) {
				return (ImageSection) view;
			}
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return null;
	}
}
