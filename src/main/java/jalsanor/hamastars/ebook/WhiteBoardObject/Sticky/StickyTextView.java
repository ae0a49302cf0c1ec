/*
 * Holds the content of a text sticky note in two stacked views under a toolbar container: a
 * SummerNoteText editor and an EditWebView preview. Only one of the two is shown at a time. The
 * note's HTML lives in the shared attribute dictionary under "Contents", with font-colour quotes
 * stored as "..#". The "IsEdited" key decides whether initialFromDic opens the editor or the
 * preview. Confirmations from the editor arrive on textConfirmHandler, which writes "Contents" and
 * sends message 2 to the StickyObject's textInputHandler. setAttributeDictionary must be called
 * before initial, initialFromDic, changeToEditMode or setHtmlText, because each of them reads or
 * writes the dictionary.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.Sticky;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.view.SummerNoteText;

public class StickyTextView extends RelativeLayout {
	
    final String DEV = "StickyTextView";
    
	/**
	 * These are the insets of the text area inside a 400×326 reference note. reScaling turns them
	 * into proportional margins and a proportional size.
	 */
	private int top = 42;
    private int left = 12;
    private int right = 12;
    private int bottom = 16;
    private String text;
    private int width = 400;
    private int height = 326;
	private LayoutParams layout;
	private Context context=null;
	private LinearLayout baseLayout = null;
	private RelativeLayout toolBarContainer=null;
	private SummerNoteText editText;
	private StickyObject stickyObject=null;
    private EditWebView webView=null;
    protected HashMap<String,Object>attributeDictionary;
    ImageSection imageSection;
    
	public void setStickyObject(StickyObject stickyObject){
		this.stickyObject=stickyObject;
	}

	public StickyTextView(Context context) {
        super(context);
		this.context=context;
		
		baseLayout=new LinearLayout(this.context);

		baseLayout.setOrientation(LinearLayout.VERTICAL);
		addView(baseLayout);

		toolBarContainer=new RelativeLayout(this.context);
		baseLayout.addView(toolBarContainer);

        RelativeLayout textContainer=new RelativeLayout(this.context);
        baseLayout.addView(textContainer);

		// Both the editor and the preview go into textContainer, below the toolbar container in
		// the vertical baseLayout.
		editText=new SummerNoteText(this.context);
		editText.setBackground(null);


		editText.setBackgroundColor(Color.WHITE);

		// Confirmations from the editor are delivered to textConfirmHandler on the UI thread.
		editText.setConfirmHandler(textConfirmHandler);
		String direction=Main.controller.LayoutDirection;
		if(direction!=null){
			if(direction.equals("RightToLeft")){
			}
		}
		textContainer.addView(editText);
        
        webView=new EditWebView(this.context,this);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().  setBuiltInZoomControls(false);
        webView.getSettings().  setUseWideViewPort(false);
        webView.getSettings().  setLoadWithOverviewMode(true);
        webView.getSettings().  setDisplayZoomControls(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollbarFadingEnabled(true);
		// Opens the preview at 200 percent of its page width.
		webView.setInitialScale(200);
        // The preview stays hidden until initialFromDic chooses it.
        webView.setVisibility(View.GONE);
        textContainer.addView(webView);
        
		// reScaling later overwrites the margins and size on this same params object.
		layout=new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(layout);
		
	}
	
	public void changeToEditMode(){
		// Turns the stored "..#" back into quotes before the editor gets the HTML. This undoes the
		// escaping done in initial and setHtmlText.
		text=(String)attributeDictionary.get("Contents");
		text=text.replace("..#", "\"");
		// Marks the note as edited in the dictionary, so the next initialFromDic opens the editor
		// instead of the preview.
		attributeDictionary.put("IsEdited",true);
		editText.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        editText.setHtmlText(text);
	}
	
    @SuppressLint("HandlerLeak")
	private Handler textConfirmHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
		    text = editText.getHtmlText();
            
            if (!(text.equals ("")) && !(text.equals ("<br>"))) {
                attributeDictionary.put ("Contents", text);
               if(stickyObject!=null&&stickyObject.textInputHandler!=null) {
            	stickyObject.textInputHandler.sendEmptyMessage (2);
               }
            }else{
            	if(((Activity)context).getCurrentFocus()==editText){
            		  attributeDictionary.put ("Contents", text);
            		
            		 if(stickyObject!=null&&stickyObject.textInputHandler!=null) {
                     	stickyObject.textInputHandler.sendEmptyMessage (2);
                        }
            	}
            }
		}
	};


    @SuppressLint("HandlerLeak")
	private Handler toolBarVisibleHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				LayoutParams layout1=new LayoutParams(layout.width, layout.height);
				editText.setLayoutParams(layout1);
			}
			else if(msg.what==1){
				// measure(0, 0) measures with UNSPECIFIED specs, which gives the toolbar its
				// natural height.
				toolBarContainer.measure(0, 0);
				LayoutParams layout1=new LayoutParams(layout.width, layout.height-toolBarContainer.getMeasuredHeight());
				editText.setLayoutParams(layout1);
			}
		}
	};

    public void setImageSection (ImageSection imageSection){
        this.imageSection = imageSection;
    }
    
    /**
     * The arguments are the note's new on-screen size, and the insets are scaled against the
     * 400×326 reference. Width example: (400 − 12 − 12) / 400 = 0.94, so 500 becomes 470, and
     * leftMargin = 12 / 400 × 500 = 15. Height example: (326 − 42 − 16) / 326 applied to 652 gives
     * 536, and topMargin = 84.
     */
    public void reScaling(int OriginalWidth, int OriginalHeight) {
        float OriginalViewWidth = OriginalWidth;
        float OriginalViewHeight = OriginalHeight;
        int OriginalLeftSpace = left;
        int OriginalRightSpace = width - right;
        int OriginalTopSpace = top;
        int OriginalBottomSpace = height - bottom;
	    float wholeWidth = width;
        int reScaledWidth = (int)(OriginalViewWidth * ((wholeWidth - OriginalLeftSpace - (width - OriginalRightSpace)) / wholeWidth));
	    float wholeHeight = height;
	    int reScaledHeight = (int)(OriginalViewHeight * ((wholeHeight - OriginalTopSpace - (height - OriginalBottomSpace)) / wholeHeight));

	    layout.leftMargin = (int)( (float)OriginalLeftSpace / wholeWidth * OriginalViewWidth);
        layout.topMargin = (int)( (float)OriginalTopSpace / wholeHeight * OriginalViewHeight);
        layout.width = reScaledWidth;
        layout.height = reScaledHeight;
        
        // The preview always gets the full text-area size.
        LayoutParams layout1=new LayoutParams(layout.width,this.layout.height);
	    webView.setLayoutParams(layout1);
        
        // A visible editor gives up the toolbar's measured height, while a hidden editor keeps the
        // full size.
        if(editText.getVisibility()==View.VISIBLE){
	    	toolBarContainer.measure(0, 0);
			LayoutParams layout1d=new LayoutParams(layout.width, this.layout.height-toolBarContainer.getMeasuredHeight());
			editText.setLayoutParams(layout1d);
	    }
	    else{
	    	LayoutParams layout1d=new LayoutParams(layout.width, this.layout.height);
			editText.setLayoutParams(layout1d);
	    }

	}

	public void setAttributeDictionary(HashMap<String,Object> dic){
        this.attributeDictionary = dic;
    }

    /**
     * Used for a newly created note. It stores the editor's current HTML in escaped form and sets
     * IsEdited, so new text notes always open in the editor.
     */
    public void initial(){
    	text=editText.getHtmlText();
		// Escapes font-colour quotes. For example, <font color="#ff0000"> becomes <font
		// color=..##ff0000..#>. The second replace affects every "\">" in the text, and
		// changeToEditMode and initialFromDic later turn every "..#" back into a quote.
		text=text.replace("ont color=\"", "ont color=..#");
		text=text.replace("\">", "..#>");
		DebugMessage.errorLog(DEV, "initial", text);

        attributeDictionary.put("Contents", text);
		attributeDictionary.put("IsEdited",true);
        editText.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }


    public void initialFromDic(){
		text=(String)attributeDictionary.get("Contents");
		text=text.replace("..#", "\"");
		// Parsing through toString accepts IsEdited stored either as a Boolean or as the string
		// "true". Any other value, or a missing key, opens the preview.
		if(attributeDictionary.containsKey("IsEdited")&&Boolean.parseBoolean(attributeDictionary.get("IsEdited").toString())){
			editText.setVisibility(View.VISIBLE);
	        webView.setVisibility(View.GONE);
	        editText.setHtmlText(text);
		}else{
			editText.setVisibility(View.GONE);
	        webView.setVisibility(View.VISIBLE);
			// The preview is loaded as inline HTML with no base URL.
			webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
		}

    }

    

   
    public void release() {

    }

    /**
     * The dictionary gets the escaped form, while the editor gets the unchanged HTML.
     */
    public void setHtmlText (String htmlText) {
	   
	    String transformedText1 = htmlText.replace("ont color=\"", "ont color=..#");
	    String transformedText2 = transformedText1.replace("\">", "..#>");
	   
	    DebugMessage.errorLog(DEV, "setHtmlText", transformedText2);
	    
	    attributeDictionary.put("Contents", transformedText2);
	    editText.setHtmlText(htmlText);
    }
    
    public boolean getNeedAsk(){
    	// Returns true for any non-empty editor HTML. Unlike textConfirmHandler, this method
    	// counts "<br>" as content.
    	return !(editText.getHtmlText().toString().equals(""));
    }

	public void hideToolBar() {
	}

}
