/*
 * Shows a web-search marker's SearchKey as one line of black text in a white, grey-bordered
 * rounded bubble. initial sizes the padding and text from the device and the board's zoom, then
 * fills in the text.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.websearch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * The label beside a web-search marker's icon: the keyword (SearchKey) in a white bubble, sized
 * for the device and the page's zoom. reSetText shows the keyword again after it was changed.
 */
public class WebSearchCueView extends TextView {

	/**
	 * Set by setAttributeDictionary; while it is null, reSetText shows an empty label.
	 */
	private HashMap<String, Object> attributeDictionary;

	public WebSearchCueView(Context context) {
		super(context);
		setSingleLine(true);
		setGravity(Gravity.CENTER_VERTICAL);
		setTextColor(Color.BLACK);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setStroke(2, Color.parseColor("#c9c9c9"));
		background.setCornerRadius(10);
		setBackground(background);
	}

	public void setParams(LinearLayout.LayoutParams params) {
		// The caller's params object is changed in place and then applied.
		params.gravity = Gravity.CENTER_VERTICAL;
		setLayoutParams(params);
	}

	public void setAttributeDictionary(HashMap<String, Object> attributeDictionary) {
		this.attributeDictionary = attributeDictionary;
	}

	public void initial(int parentWidth, int parentHeight) {
		double scaleRatio = 1;
		// Without a controller or board container, the zoom ratio stays 1.
		if (Main.controller != null && Main.controller.motherBoardContainer != null)
			scaleRatio = Main.controller.motherBoardContainer.getScaleRatio();
		int padding = (int) (6 * CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(getContext()));
		// The side padding is twice the top and bottom padding.
		setPadding(padding * 2, padding, padding * 2, padding);
		// The size is in pixels: the device-scaled base of 16, times scaledDensity, times the
		// zoom, so a board zoomed to 2 doubles the text.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (CheckDeviceLayout.scaledRatioOfText(getContext(), 16)
				* getResources().getDisplayMetrics().scaledDensity * scaleRatio));
		reSetText();
	}

	public void reSetText() {
		// A missing dictionary or key gives an empty label; any other value is shown through
		// toString.
		Object key = attributeDictionary == null ? null : attributeDictionary.get("SearchKey");
		setText(key == null ? "" : key.toString());
	}
}
