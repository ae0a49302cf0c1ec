package jalsanor.hamastars.ebook.utility;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date checks for expiry dates returned by web services.
 */
public class DateOperation {

	private static final String DEV = "DateOperation";

	// Formats with a time of day; the date is over at that moment.
	private static final String[] DATE_TIME_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm" };
	// Formats with a day only; the date stays valid to the end of that day.
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd" };

	/**
	 * True when the date has passed. A missing (null or empty) or unreadable date counts as
	 * expired, so that a validation which never stored a date is done again.
	 */
	public static boolean isExpiredDate(String date) {
		if (date == null || date.trim().equals(""))
			return true;
		Date expiry = parseExpiry(date.trim());
		if (expiry == null) {
			DebugMessage.errorLog(DEV, "isExpiredDate", "unreadable date: " + date);
			return true;
		}
		// Expired from the expiry moment on: an expiry equal to now already counts as passed.
		return !new Date().before(expiry);
	}

	/**
	 * The moment the date ends: its time when it has one, otherwise the start of the next day.
	 */
	private static Date parseExpiry(String text) {
		// The zone of ISO dates may be written as "Z" or "+08:00"; SimpleDateFormat's Z wants
		// "+0000" or "+0800".
		String isoText = text.replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String format : DATE_TIME_FORMATS) {
			// Only formats ending in a zone get the rewritten text, so "+08:00" becomes "+0800"
			// just for them.
			Date parsed = parseWhole(format, format.endsWith("Z") ? isoText : text);
			if (parsed != null)
				return parsed;
		}
		for (String format : DATE_FORMATS) {
			Date parsed = parseWhole(format, text);
			if (parsed != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(parsed);
				// In the device's time zone, a day-only date ends at the midnight after that day.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				return calendar.getTime();
			}
		}
		return null;
	}

	private static Date parseWhole(String format, String text) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		// Non-lenient, so month 13 fails instead of rolling into the next year.
		sdf.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date parsed = sdf.parse(text, position);
		// The whole text must be used, or "yyyy-MM-dd" would accept a longer text and drop its
		// time part.
		if (parsed == null || position.getIndex() != text.length())
			return null;
		return parsed;
	}
}
