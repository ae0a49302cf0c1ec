package jalsanor.hamastars.ebook.utility;

import android.content.Context;

/**
 * Conversions between screen pixels and scale-independent pixels (sp), using the device's text
 * scale (display density times the user's font scale).
 */
public class UnitOperation {

	/**
	 * Pixels to sp, for TextView.setTextSize(float), which takes sp.
	 */
	public static float pixel2Sp(Context context, float pixel) {
		// scaledDensity includes the user's font scale. For example, density 2 with font scale 1.5
		// gives 3.0, so 30 px becomes 10 sp.
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return pixel / scaledDensity;
	}

	/**
	 * Sp to whole pixels, rounded to the nearest pixel.
	 */
	public static int spToPixel(Context context, float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 before the int cast rounds non-negative values. For example, 10 sp at 1.25
		// gives 12.5, which becomes 13.
		return (int) (sp * scaledDensity + 0.5f);
	}
}
