/*
 * Places a Flash movie on a page as a black box with a placeholder icon and plays it in a WebView
 * when started. After setAttributeDictionary, intital calls parseXml, which reads position and
 * size either from the attribute dictionary or from Main.bookXmlDecoder depending on
 * Config.useSAXPaser, stores them as fractions of the reference size, and turns them into layout
 * params. Clicks go to the controller's StarFlash listener. starVideo hides the icon and has the
 * inner WebViewContainer load the .swf beside the media path, while stopVideo and release blank
 * the WebView again.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class FlashObject extends RelativeLayout implements ScaleAbleObject 
,WhiteboardObject{
	final String DEV="FlashObject";
	/**
	 * Position and size as fractions of the reference page size, reused by both reScaling methods.
	 */
	private double scaleX,scaleY;
    private double scaleW,scaleH;
    public WebView FlashView;
    public WebViewContainer viewView;   
    public RelativeLayout.LayoutParams layoutParams;
    public String videopath;
    public Uri uri;
    protected HashMap<String,Object> attributeDictionary;
    public String identifier;
    public int parentWidth = 0;
    public int parentHeight = 0;
    public float Volume = 1;    
    private Context activity;
    private int autoplay;
    boolean set = false;
    public ImageView flashIcon;
    public FlashObject(Context activity) {		
		super(activity);
		this.activity = activity;
	}
	
	public void setAttributeDictionary(HashMap<String,Object> att){
		attributeDictionary = att;		
	}
	
	/**
	 * parseXml must run first because it creates layoutParams, whose width and height size the
	 * container and the icon.
	 */
	public void intital(int parentWidth,int parentHeight){		
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		parseXml();
		setBackgroundColor(0xff000000);
	    viewView = new WebViewContainer(activity);
	    viewView.setSize(layoutParams.width, layoutParams.height);
	    FlashView = new WebView(activity);
	    RelativeLayout.LayoutParams webParm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
	    FlashView.setLayoutParams(webParm);
	    // A plain WebViewClient keeps page loads inside this WebView instead of handing them to a
	    // browser.
	    FlashView.setWebViewClient(new  WebViewClient());	
	    FlashView.getSettings().setJavaScriptEnabled(true); 
	    FlashView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    addView(viewView);
	    setOnClickListener(Main.controller.clickFunction.StarFlash);
	    
	    flashIcon = new ImageView(activity);
	    RelativeLayout.LayoutParams iconParm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The icon is given the object's full size and centred inside it without stretching.
	    iconParm.width = layoutParams.width;
	    iconParm.height = layoutParams.height;
	    flashIcon.setLayoutParams(iconParm);
	    flashIcon.setImageBitmap(LoadAssetsImage.loadBitmap("flashicon.png"));
	    flashIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    addView(flashIcon);
	}
	
	@Override
	public String getIdentifier(){
		return identifier;
	}
	
	public void parseXml(){		
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Same values from two sources, the parsed attribute dictionary or the book XML decoder's
		// current object.
		if(Config.useSAXPaser){
			   // E.g. X 200 on a reference width of 800 gives 0.25, and a 1000-wide parent places
			   // the object at 250.
			   scaleX = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString())/
					   (Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString()));
				scaleY = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString())/
					   (Double.parseDouble(attributeDictionary.get("InitialTargetSize.Height").toString()));
				scaleW = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Size.Width").toString())/
					   (Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString()));
				scaleH = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Size.Height").toString())/
					   (Double.parseDouble(attributeDictionary.get("InitialTargetSize.Height").toString()));
				identifier = attributeDictionary.get("Identifier").toString();
				String videoname = attributeDictionary.get("FlashFileName").toString();
				videopath = Main.loader.LoadMedia(videoname);
				// A missing AutoPlay key means 0; a present but empty value leaves autoplay at its
				// default of 0.
				if(attributeDictionary.containsKey("AutoPlay")){
					String auto = attributeDictionary.get("AutoPlay").toString();
					if((auto != null)&&(!auto.equals(""))){
						autoplay = Integer.parseInt(auto);
					}
				}else{
					autoplay = 0;
				}
		}else{
			   scaleX = (double)Main.bookXmlDecoder.getWhiteboardObjectX()/
						   (Main.bookXmlDecoder.getWhiteboardObjectInitialTargetWidth());
					scaleY = (double)Main.bookXmlDecoder.getWhiteboardObjectY()/
						   (Main.bookXmlDecoder.getWhiteboardObjectInitialTargetHeight());
					scaleW = (double)Main.bookXmlDecoder.getWhiteboardObjectWidth()/
						   (Main.bookXmlDecoder.getWhiteboardObjectInitialTargetWidth());
					scaleH = (double)Main.bookXmlDecoder.getWhiteboardObjectHeight()/
						   (Main.bookXmlDecoder.getWhiteboardObjectInitialTargetHeight());
					identifier = Main.bookXmlDecoder.getWhiteboardObjectIdentifier();
					String videoname = Main.bookXmlDecoder.getWhiteboardObjectFlashFileName();
					videopath = Main.loader.LoadMedia(videoname);
					autoplay = Main.bookXmlDecoder.getWhiteboardObjectAutoPlay();
		}

		// Fractions times the current parent size give the pixel bounds applied as this view's
		// layout params.
		layoutParams.leftMargin = (int)(scaleX * parentWidth);
		layoutParams.topMargin = (int)(scaleY * parentHeight);
		layoutParams.width = (int)(scaleW * parentWidth);
		layoutParams.height =(int)(scaleH * parentHeight);
	
		setLayoutParams(layoutParams);
	}
	
	/**
	 * Recomputes the same four values from the stored fractions for a new parent size.
	 */
	public void reScaling(int parentwidth ,int parentheight){
		layoutParams.leftMargin = (int)(scaleX * parentwidth);
		layoutParams.topMargin = (int)(scaleY * parentheight);
		layoutParams.width = (int)(scaleW * parentwidth);
		layoutParams.height =(int)(scaleH * parentheight);
	}
	
	public class WebViewContainer extends RelativeLayout {
		/**
		 * Also set as the container's own layout params in the constructor, so setSize changing
		 * width and height resizes the container on the next layout.
		 */
		private LayoutParams ContainerParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
		private int Width,Height;
		private String WebUrl;
		public WebViewContainer(Context context) {
			super(context);
			this.setLayoutParams(ContainerParam);
		}
		public void setSize(int w,int h)
		{
			Width = w;
			Height = h;
			ContainerParam.width= Width;
			ContainerParam.height= Height;
			
		}
		public void reScaling(int parentwidth ,int parentheight)
		{
			// Same size formula as the outer reScaling, applied to the container through setSize.
			int w = (int)(scaleW * parentwidth);
			int h = (int)(scaleH * parentheight);
			setSize(w, h);
			DebugMessage.informationLog(DEV, "WebViewContainer.reScaling", "  Width="+(int)(scaleW * parentwidth)+"  Height="+(int)(scaleH * parentheight));
			this.invalidate();
		}
		public void setUrl(String Url)
		{
			WebUrl = Url;
		}
		
		public void start()
		{
			DebugMessage.functionLog(DEV, "WebViewContainer.start");
			try{
				// load the .swf file that sits next to the media file
				WebUrl = "file://" + WebUrl.substring(0, WebUrl.lastIndexOf(".")+1) +"swf";
				DebugMessage.informationLog(DEV, "WebViewContainer.start", "start WebUrl="+WebUrl);
				FlashView.loadUrl(WebUrl);
				// Clears earlier children before adding FlashView, which exists only after intital
				// has run.
				this.removeAllViews();
				this.addView(FlashView);
				FlashView.setVisibility(View.VISIBLE);
			}
			catch(ClassCastException e){
				DebugMessage.errorLog(DEV, "WebViewContainer.start", "ClassCastException");
			}
		}
		public void stop()
		{
			DebugMessage.functionLog(DEV, "WebViewContainer.stop");
			FlashView.stopLoading();
			// Replaces the page with an empty black one so the movie's content no longer shows.
			FlashView.loadData("<html><body bgcolor=\"#000000\"></body></html>", "text/html", "utf-8");
		}
		
	}
	public void starVideo()
	{
		DebugMessage.functionLog(DEV, "starVideo");
		// With the cipher enabled, the media path is passed through Config.lcde before it becomes
		// the container's URL.
		if(Config.isLeadconnCipher){
			viewView.setUrl(Config.lcde.get_path_content_text(Uri.parse(videopath).toString()));
		}else{
			viewView.setUrl(Uri.parse(videopath).toString());
		}
		// Hides the placeholder so the WebView that start adds is visible.
		flashIcon.setVisibility(View.INVISIBLE);
		viewView.start();
	}
	
	public void stopVideo()
	{
		DebugMessage.functionLog(DEV, "stopVideo");
		FlashView.setVisibility(View.INVISIBLE);
		FlashView.loadData("<html><body bgcolor=\"#000000\"></body></html>", "text/html", "utf-8");
		// Shows the placeholder again over the blanked WebView.
		flashIcon.setVisibility(View.VISIBLE);
	}

	public void release() {
		DebugMessage.functionLog(DEV, "release");
		viewView.stop();
		FlashView.setVisibility(View.INVISIBLE);
	}

	public boolean AutoPlay() {
		// Only a positive AutoPlay value starts playback; the return value tells the caller
		// whether it did.
		if(autoplay > 0){
			this.starVideo();
			return true;
		}
		return false;	
	}
	
	public int getLayerIndex(){
		// Defaults to layer 0 when the dictionary has no LayerIndex.
		if(attributeDictionary.containsKey("LayerIndex"))
			return Integer.parseInt(attributeDictionary.get("LayerIndex").toString());
		else
			return 0;
	}

}
