/*
 * Text helpers for display: one turns literal backslash-n pairs into real line breaks, the other
 * wraps each found occurrence of a search term in foreground and background colour spans.
 */
package jalsanor.hamastars.ebook.utility;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtility
{
	/*
	 *  字串處理，將所有\\n換成\n
	 */
    public static String unescape(String _string)
    {
        // The regex matches a backslash followed by n, and in the replacement the backslash
        // escapes the newline, so a, backslash, n, b becomes a, line break, b; a null argument
        // throws.
        return _string.replaceAll("\\\\n", "\\\n");
    }
    
	/**
	 * 顯示SpannableStringBuilder字串(顯示搜尋字體)
	 * @param _string
	 * @param _searchString
	 * @param _textColor
	 * @param _textBGColor
	 * @return
	 */
    public static SpannableStringBuilder highlightSpannableString(String _string, String _searchString, int _textColor, int _textBGColor)
    {
    	// An empty or null search returns null, not the unhighlighted text, so callers must handle
    	// null.
    	if (_searchString == null || _searchString.equals(""))
    	{
    		return null;
    	}
    	
    	SpannableStringBuilder highlightString = new SpannableStringBuilder(_string);
    	String patternString = Pattern.quote(_searchString);
    	// The search text is quoted before compiling, so characters such as "." or "("
    	// are matched literally.
    	Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(_string);
        // find resumes after the end of each match, so overlaps are skipped: searching "aa" in
        // "aaa" marks only 0 to 2. EXCLUSIVE_EXCLUSIVE keeps each span from growing when text is
        // inserted at its edges.
        while (matcher.find()) 
        {
        	highlightString.setSpan(new ForegroundColorSpan(_textColor), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	highlightString.setSpan(new BackgroundColorSpan(_textBGColor), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    	
    	return highlightString;
    }
}
