/*
 * Converts a fixed set of font sizes (5 to 20, 22 and 24) into pixel sizes using the display's
 * scaledDensity, so text follows the user's font-scale setting and not only screen density. The
 * constructor stores the results in public static fields that any code can read once an instance
 * has been built, and showFont writes most of them to the log.
 */
package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class FontSize {
	/**
	 *
	 * 依螢幕的scaledDensity計算各字型大小
	 *
	 */
	private static final String DEV = "FontSize";
	/*
	 * 字型大小
	 */
	public static int Font5, Font6, Font7, Font8, Font9, Font10, Font11,
			Font12, Font13, Font14, Font15, Font16, Font17, Font18, Font19,
			Font20, Font22, Font24;

	/**
	 * The context is cast to Activity to reach its WindowManager, so passing any other kind of
	 * Context throws ClassCastException. Each construction overwrites the shared static fields for
	 * every caller.
	 */
	public FontSize(Context context) {

		DisplayMetrics dm = new DisplayMetrics();

		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// 字型大小[不被螢幕解析度影響]
		Font5 = (int) (5 * dm.scaledDensity);
		// The (int) cast truncates and does not round: with scaledDensity 1.5, Font5 is 7.5 cut to
		// 7 and Font6 is exactly 9.
		Font6 = (int) (6 * dm.scaledDensity);
		Font7 = (int) (7 * dm.scaledDensity);
		Font8 = (int) (8 * dm.scaledDensity);
		Font9 = (int) (9 * dm.scaledDensity);
		Font10 = (int) (10 * dm.scaledDensity);
		Font11 = (int) (11 * dm.scaledDensity);
		Font12 = (int) (12 * dm.scaledDensity);
		Font13 = (int) (13 * dm.scaledDensity);
		Font14 = (int) (14 * dm.scaledDensity);
		Font15 = (int) (15 * dm.scaledDensity);
		Font16 = (int) (16 * dm.scaledDensity);
		Font17 = (int) (17 * dm.scaledDensity);
		Font18 = (int) (18 * dm.scaledDensity);
		Font19 = (int) (19 * dm.scaledDensity);
		Font20 = (int) (20 * dm.scaledDensity);
		Font22 = (int) (22 * dm.scaledDensity);
		Font24 = (int) (24 * dm.scaledDensity);
	}

	/**
	 * Logs only Font5 through Font20; Font22 and Font24 are not written. The size is appended
	 * straight after the field name, so Font12 = 18 appears as "FontSize = Font1218".
	 */
	public void showFont() {
		DebugMessage.informationLog(DEV, "showFont",
				"FontSize = Font5" + Font5);
		DebugMessage.informationLog(DEV, "showFont",
				"FontSize = Font6" + Font6);
		DebugMessage.informationLog(DEV, "showFont",
				"FontSize = Font7" + Font7);
		DebugMessage.informationLog(DEV, "showFont",
				"FontSize = Font8" + Font8);
		DebugMessage.informationLog(DEV, "showFont",
				"FontSize = Font9" + Font9);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font10"
				+ Font10);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font11"
				+ Font11);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font12"
				+ Font12);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font13"
				+ Font13);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font14"
				+ Font14);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font15"
				+ Font15);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font16"
				+ Font16);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font17"
				+ Font17);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font18"
				+ Font18);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font19"
				+ Font19);
		DebugMessage.informationLog(DEV, "showFont", "FontSize = Font20"
				+ Font20);
	}

}
