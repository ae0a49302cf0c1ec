/*
 * Turns an XML rich-text string into styled text for this view. The decoder supplies the plain
 * sentence and, for each paragraph and span, a font size, color and family. setXml walks
 * paragraphs and spans in order, mapping each span's character count onto the next range of the
 * sentence.
 */
package jalsanor.hamastars.ebook.Text;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.widget.TextView;

public class RechTextView extends TextView {
	public String DEV = "RechTextView";
	public String Xml,Sentence;

	public RechTextView(Context context) {
		super(context);
	}
	public void setXml(String Xml){
		this.Xml = Xml;
		Log.d(DEV,"Xml="+Xml);
		RichTextFormatDecoder rtfd = new RichTextFormatDecoder(Xml);
		Sentence = rtfd.getSentence();
		SpannableString ss= new SpannableString(Sentence);
		Log.d(DEV,"Sentence="+Sentence);
		int Paragraphcount = rtfd.getParagraphCount();
        // startIndex carries across all paragraphs and is never reset, so spans must be visited in
        // text order.
        int startIndex = 0; 
		try{
			for(int i=0;i<Paragraphcount;i++){
		    	rtfd.setParagraph(i);
		    	int Spancount = rtfd.getSpanCount();
		    	String ParagraphFontFamily = rtfd.getParagraphFontFamily();
			    for(int j=0;j<Spancount;j++){
			    	rtfd.setSpan(j);
			        // Each span covers its own character count; e.g. startIndex 0 with a
			        // 5-character span gives the range [0,5).
			        int endIndex = startIndex + rtfd.getSpanStringCount() ;
			        float SpanFontSize = rtfd.getSpanFontSize();
			        ss.setSpan(new AbsoluteSizeSpan((int) SpanFontSize), startIndex, endIndex, 0);
			        int SpanFontColor = rtfd.getSpanFontColor();
			        ss.setSpan(new ForegroundColorSpan(SpanFontColor), startIndex, endIndex, 0);
			        String SpanFontFamily = rtfd.getSpanFontFamily();
			        // A span with an empty family string takes the paragraph's family instead.
			        if(SpanFontFamily=="")ss.setSpan(new TypefaceSpan(ParagraphFontFamily), startIndex, endIndex, 0);
			        else ss.setSpan(new TypefaceSpan(SpanFontFamily), startIndex, endIndex, 0);
			        // A newline right after a span belongs to no span; e.g. a span ending at 5
			        // with '\n' at index 5 lets the next span start at 6.
			        if(Sentence.charAt(endIndex) == '\n')endIndex ++;
			        startIndex = endIndex;
			    }
		    }
			
		}catch(Exception e){
			// Any exception ends the loop, but spans already applied stay and the text is still
			// set below.
			Log.e(DEV,e.toString());
		}
		this.setText(ss,BufferType.SPANNABLE);
	}
}
