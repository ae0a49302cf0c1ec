/*
 * Shows a section that plays an SWF file in a WebView placed inside a sized container view.
 * Construction reads the media path from the section dictionary or the book decoder, then builds
 * the container, the WebView and a full-size icon over a black background. starVideo hands the
 * path to the container, reattaches it and hides the icon; the container rewrites the path to a
 * file URL ending in "swf" and loads it. stopVideo and release stop loading, detach the container
 * and blank the WebView with a black page.
 */
package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * @file FlashSection.java
 * 
 * @brief This is View for Flash Swf Section
 * 
 */

public class FlashSection extends Section {

	public String videopath;

	public WebViewContainer viewView;
	public WebView FlashView ;
	
	// parameter
	public String identifier;
	public int parentWidth=0;
	public int parentHeight=0;
	public RelativeLayout.LayoutParams layoutParams;
	public ImageView flashIcon;
	public float Volume =1f;
    boolean set = false;
	public Uri uri;
	
	private Context activity = null;
	
	public FlashSection(Context context) {
		super(context);
		activity = context;
		// intital calls parseXml first, because layoutParams and videopath are used by the rest of
		// the setup.
		intital();
	}
	
	public FlashSection(Context context,HashMap<String, Object> sectionDictionary) {
		super(context);
		this.sectionDictionary = sectionDictionary;
		activity = context;
		intital();
	}

	public void intital() {
		// Initialize parameter
		parseXml();
		
		this.setBackgroundColor(Color.BLACK);

		viewView = new WebViewContainer(activity);
		// layoutParams still holds MATCH_PARENT at this point, so the container and the icon are
		// given MATCH_PARENT sizes rather than pixel sizes.
		viewView.setSize(layoutParams.width,layoutParams.height);
		
		FlashView = new WebView(activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		FlashView.setLayoutParams(lp);
		FlashView.setWebViewClient(new WebViewClient()); 
		FlashView.getSettings().setJavaScriptEnabled(true); 
		FlashView.getSettings().setAllowFileAccess(true); 
		FlashView.setBackgroundColor(Color.BLACK);
		
		this.addView(viewView);
		
		// Clicking anywhere on the section runs the controller's StarFlash handler.
		this.setOnClickListener(Main.controller.clickFunction.StarFlash);

		flashIcon = new ImageView(activity);
		RelativeLayout.LayoutParams flashiconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		flashiconParams.width = layoutParams.width;
		flashiconParams.height = layoutParams.height;
		flashIcon.setLayoutParams(flashiconParams);
		flashIcon.setImageBitmap(LoadAssetsImage.loadBitmap("flashicon.png"));
		flashIcon.setScaleType(ScaleType.CENTER_INSIDE);
		this.addView(flashIcon);
	}

	@Override
	public void enableDraw() {
	}
	
	public void parseXml() {
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutParams);
		// The SWF file name comes from the section dictionary when the SAX parser is in use,
		// otherwise from the book decoder's current section; either way LoadMedia turns it into
		// the path starVideo later loads.
		if(Config.useSAXPaser)
		{
			videopath = Main.loader.LoadMedia(sectionDictionary.get("SwfFileName").toString());
		}
		else
		{
			videopath = Main.loader.LoadMedia(Main.bookXmlDecoder.getSectionSwfFileName());
		}
	}
	
	@Override
	public void reScaling(int width, int height) {
		
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = 0;
		layoutParams.width = width;
		layoutParams.height = height;

		viewView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public String getIdentifier() {
		return this.identifier;
	}

	public void starVideo() {
		viewView.setUrl(Uri.parse(videopath).toString());
		// The container is reattached at index 0 so it sits beneath the icon.
		if (viewView.getParent() == null) {
			addView(viewView, 0);
		}
        flashIcon.setVisibility(View.INVISIBLE);
        viewView.start();
	}

	public void stopVideo() {
    	Log.d("Flash", "video stopVideo");
		viewView.stop();
		// The container is removed here; starVideo attaches it again before the next load.
		removeView(viewView);
		FlashView.setVisibility(View.INVISIBLE);
		// Loading a black page clears the last frame so nothing stale shows when the view is next
		// made visible.
		FlashView.loadData("<html><body bgcolor=\"#000000\"></body></html>", "text/html", "utf-8");
	}

	@Override
	public void release() {
    	Log.d("Flash", "video release");
    	viewView.stop();
    	removeView(viewView);
    	FlashView.setVisibility(View.INVISIBLE);
		FlashView.loadData("<html><body bgcolor=\"#000000\"></body></html>", "text/html", "utf-8");
    }

    public class WebViewContainer extends RelativeLayout{
        /**
         * setSize edits this same params object, so the size takes effect without setting new
         * params.
         */
        private RelativeLayout.LayoutParams ContainerParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        private int Width;
        private int Height;
        private String WebUrl;

        public WebViewContainer(Context context) {
            super(context);
            this.setLayoutParams(ContainerParam);
        }

        public void setSize(int width, int height) {
            Width = width;
            Height = height;
            ContainerParam.width = Width;
            ContainerParam.height = Height;
            invalidate();
        }

		public void setUrl(String url) {
			WebUrl = url;
		}

        public void start() {
            try {
            	WebUrl = "file://"+WebUrl.substring(0, WebUrl.lastIndexOf(".")+1)+"swf";
                FlashView.loadUrl(WebUrl);
                // The WebView is removed from the container and added again so it is its only
                // child.
                this.removeAllViews();
                this.addView(FlashView);
                FlashView.setVisibility(View.VISIBLE);
            } catch (ClassCastException e) {
            	Log.d("flash", "ClassCastException");
            }
        }

        public void stop() {
        	FlashView.stopLoading();
        	FlashView.loadData("<html><body bgcolor=\"#000000\"></body></html>", "text/html", "utf-8");
        }
    }

}
