/*
 * Holds one sticky note and creates its content in initial, as either a StickyDrawView or a
 * StickyTextView. The type is read from "StickyViewType" in the shared dictionary. When that key
 * is absent, the type comes from the controller's current touch state and is then written back to
 * the dictionary. The other methods forward to whichever child exists. setAttributeDictionary and
 * setStickyObject must come before initial, and setImageSection only reaches a child created
 * before it is called. changeColor and getNeedAsk need ViewType to be set, which happens only when
 * initial resolves a type.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.Sticky;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class StickyView extends RelativeLayout {
	
    final String DEV = "StickyView";
    
	private Context context;
	/**
	 * This object is public and shared: reScaling changes its width and height in place.
	 */
	public LayoutParams layout;
	private StickyDrawView stickyDrawView;
	public StickyTextView stickyTextView;
    protected HashMap<String, Object> attributeDictionary;

    private String ViewType = null;

	private StickyObject stickyObject = null;

	public void setStickyObject(StickyObject stickyobject){
		this.stickyObject=stickyobject;
	}

    public StickyView (Context context, int width, int height) {
        super(context);

        this.context = context;
        // The MATCH_PARENT values are replaced at once by the given pixel size.
        this.layout = new LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    layout.width = width;
	    layout.height = height;
	    layout.topMargin = 0;
	    layout.leftMargin = 0;
	    StickyView.this.setLayoutParams (layout);
    }

	public void setAttributeDictionary (HashMap<String, Object> dic) {
	    attributeDictionary = dic;
    }

	public void setImageSection (ImageSection imageSection) {
		if (stickyDrawView != null)
			stickyDrawView.setImageSection (imageSection);
		if (stickyTextView != null)
			stickyTextView.setImageSection (imageSection);
	}
    
    public void initial (int screenWidth, int screenHeight) {
	    ViewType = (String) attributeDictionary.get("StickyViewType");
		DebugMessage.informationLog(DEV,"initial","enter initialFromDic");
        // If there is no stored type, this is a new note, and the type follows the tool that was
        // active when it was created.
        if( ViewType == null){
        	DebugMessage.informationLog(DEV,"initial","load StickyViewType from Main.controller.currentTouchState");
	        if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.stickyDraw) {

	        	stickyDrawView = new StickyDrawView( context);
		        stickyDrawView.setAttributeDictionary(attributeDictionary);
                ViewType = "stickyDraw";
                // Writing the type back means that later loads take the dictionary branch below.
                attributeDictionary.put("StickyViewType", ViewType);
		        addView(stickyDrawView);
                setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("sticky.png"))); 

	        } else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.stickyText) {

	        	stickyTextView = new StickyTextView( context);
		        stickyTextView.setAttributeDictionary(attributeDictionary);
		        stickyTextView.setStickyObject(stickyObject);
                stickyTextView.initial();
                ViewType = "stickyText";
                attributeDictionary.put("StickyViewType", ViewType);
		        addView(stickyTextView);
		        // The colour last saved by changeColor becomes the frame colour for every new text
		        // note. Yellow is used when nothing has been stored yet.
		        SharedPreferences colorValueStored = context.getSharedPreferences(Config.sharedPreferenceName, context.MODE_PRIVATE);
		        int colorValue = colorValueStored.getInt("sticky.frameColor", Color.YELLOW);
		        setBackgroundColor(colorValue);

	        } else {
		        // For any other touch state, no child is created and ViewType stays null.
		        DebugMessage.informationLog(DEV, "initial", "initial() - other");
	        }

        }else{
			DebugMessage.informationLog(DEV,"initial","load StickyViewType from dic");
			// An unrecognised stored type creates no child, but ViewType keeps that string.
			if (ViewType.equals("stickyDraw") ) {

				stickyDrawView = new StickyDrawView( context);
				stickyDrawView.setAttributeDictionary(attributeDictionary);
				stickyDrawView.initialFromDic();
				addView(stickyDrawView);
                setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("sticky.png"))); 

			} else if (ViewType.equals("stickyText")) {

				stickyTextView = new StickyTextView( context);
				stickyTextView.setAttributeDictionary(attributeDictionary);
				stickyTextView.setStickyObject(stickyObject);
				stickyTextView.initialFromDic();
				addView(stickyTextView);
				// Text notes rebuilt from the dictionary start yellow; StickyObject.initial then
				// applies the saved "FrameColor" through changeColor.
				setBackgroundColor(Color.YELLOW);


			} 
        }
    }
    /**
     * Valid only for text notes, since stickyTextView is null otherwise.
     */
    public void setHtmlText (String htmlText) {
	    stickyTextView.setHtmlText(htmlText);
    }

	public void hideToolBar() { if (stickyTextView != null) stickyTextView.hideToolBar(); }

	public void changeColor(int color){
		// Draw notes ignore colour changes.
		if (ViewType.equals("stickyDraw")) {
		} else if (ViewType.equals("stickyText")) {
			// Masking drops the alpha channel. For example, 0xFFFF0000 is stored as "FF0000",
			// while the preferences keep the full int.
			String colorValue = String.format("%06X", 0xFFFFFF & color);
			attributeDictionary.put("FrameColor",colorValue);
			this.setBackgroundColor(color);
			SharedPreferences colorValueStored = context.getSharedPreferences(Config.sharedPreferenceName, context.MODE_PRIVATE);
			SharedPreferences.Editor sharedEditor = colorValueStored.edit();
			sharedEditor.putInt("sticky.frameColor", color);
			// commit writes synchronously, so the next new text note reads this colour.
			sharedEditor.commit();
		}
	}
    
    /**
     * The new size is written into the shared params. Only one child exists, so only that child is
     * rescaled, and only draw notes receive isRelationMoving.
     */
    public void reScaling(int scaledWidth, int scaledHeight, boolean isRelationMoving) {
	    layout.width = scaledWidth;
	    layout.height = scaledHeight;
	    if (stickyDrawView != null) {
		    stickyDrawView.reScaling(scaledWidth, scaledHeight, isRelationMoving);
	    } else if (stickyTextView != null) {
		    stickyTextView.reScaling(scaledWidth, scaledHeight);
	    }
    }

    /**
     * The draw child is cleared after release. The text child's release has an empty body.
     */
    public void release () {
	    if (stickyDrawView != null) {
		    stickyDrawView.release();
            stickyDrawView = null;
	    } else if (stickyTextView != null) {
		    stickyTextView.release();
	    }

    }

	public String getViewType(){
		return ViewType;
	}
	
	/**
	 * Reports whether the child holds content. It returns false when ViewType matches neither
	 * type.
	 */
	public boolean getNeedAsk(){
		if(ViewType.equals("stickyText"))
			return stickyTextView.getNeedAsk();
		else if(ViewType.equals("stickyDraw"))
			return stickyDrawView.getNeedAsk();
		return false;
		
	}

}
