/*
 * A rectangle on a page that acts as a hyperlink. In reading mode a tap either opens its URL in
 * another app or jumps to a target page; a file link instead uses a click handler taken from the
 * controller. In edit or note mode it can be dragged, pinch-resized and long-pressed to edit its
 * title and URL. parseXml must run before initial: it fills the fields from attributeDictionary
 * and, when editing, creates thisRect. initial then picks the touch path, sizes a note around its
 * title, and builds a web view for "youtube" and "googlemap" links. Margins in layoutParams are
 * kept in step with the parent-relative scale fractions and with thisRect, which hitTest uses to
 * mark the object for deletion. YouTube thumbnails and frames are fetched on background threads
 * and handed back to the UI through Handlers.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionViewVer3;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.ClickOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.CustomEditText;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class HyperLinkObject extends RectangleObject implements SyncAbleObject , GestureDetector.OnGestureListener,UserCreateObject
{
	/**
	 * Touch modes held in mode. ACTION_DOWN sets DRAG only when editing or in a note. A second
	 * finger more than 10 px away sets ZOOM. Any finger lifting resets it to NONE.
	 */
	static final int DRAG = 1;
	static final int NONE = 0;
	static final int ZOOM = 2;
	final String DEV = "HyperLinkObject";
	
	public int page;									// 屬於第幾頁(0是出事頁，n是最後一頁)
	public boolean showColor = true;					// 決定跳頁物件顯示真實區域還是提示區域
	public boolean showHint = false;					// 決定跳頁物件顯示真實區域還是提示區域
	public String FormatterType;
	/**
	 * Only "normal", "youtube" or "googlemap" is ever stored here. An unknown TypeOfHyperlink
	 * value in parseXml keeps the previous type. Any value other than "normal" makes initial build
	 * the web view.
	 */
	private String typeOfHyperlink = "normal";
	/**
	 * Set from an IsNote attribute of "1" or by setIsUserCreateObject(true), and never cleared.
	 * Everywhere it gets the same drag, zoom and edit handling as GlobalSetting.isEditBook.
	 */
	private boolean isNote = false;
	public int iniLeftMargin,								//記錄初始跳頁的位置
			   iniTopMargin;

	public int jumpTargetPage;
	public int orderIndex;									// 決定顯示的順序
	public String identifier;								// 這個物件的唯一識別碼
	public int HintColor 		= 0xFFFFff00;				// 當設定成提示區域的顏色
	public String InteractiveType;
	public String title;
	public float lastX;
	public float lastY;
	public String PathUrl;
	/**
	 * Recorded on ACTION_DOWN. downTime is reset to 0 as soon as a second finger lands.
	 */
	long downTime;
	float downRawX;
	float downRawY;
	private boolean isEdited;
	private TextView titleView = null;
	/**
	 * Multiplied by 1000 before being passed to getFrameAtTime, which takes microseconds, so this
	 * value is in milliseconds.
	 */
	public int currentPlayerTime = 0;
	private boolean shouldDelete;
	public ImageView youtubePlayerThumbnail;
	private Bitmap youtubePlayerThumbnailBitmap;
	private Bitmap youtubePlayerSnapshotBitmap;
	public ImageView playingButton;
	private WebView webView;
	/**
	 * Kept in fields so the matching Handler can interrupt the thread after it has posted its
	 * bitmap.
	 */
	private LoadYoutubePlayerThumbnailThread loadYoutubePlayerThumbnailThread;
	private LoadYoutubePlayerSnapshotThread loadYoutubePlayerSnapshotThread;
	public String youtubeVideoId = "";
	public IntroductionViewVer3 introductionViewVer3;
	/**
	 * Created only in initial, and only when editing or in a note. Whether it is null decides
	 * which path onTouchEvent returns through.
	 */
	GestureDetector GestureDetector;
	private float scale;
	/**
	 * Raw screen point of the last ACTION_DOWN. It also seeds lastX/lastY for dragging.
	 */
	public PointF start = new PointF();
	PointF mid 			= new PointF();
	/**
	 * Midpoint of the two fingers in view coordinates, taken when ZOOM starts.
	 */
	PointF oldmid 		= new PointF();
	/**
	 * Raw screen midpoint of the two fingers, refreshed on every ZOOM move.
	 */
	PointF midPoint     = new PointF();
	/**
	 * Finger distance when ZOOM started. Every later distance is divided by it to get scale.
	 */
	float oldDist 		= 1f;
	private int mode	= NONE;
	/**
	 * Set to rawX - x - iniLeftMargin, which is the screen x of the parent's left edge.
	 * Subtracting it turns raw coordinates into margins inside the parent.
	 */
	public double modifypositionX	 = 0;
	public double modifypositionY	 = 0;
	public double currentScaleW;//當zoom操作發生時，當時的scale設定值
	public double currentScaleH;//當zoom操作發生時，當時的scale設定值
	/**
	 * This object's bounds in parent coordinates, used by hitTest. It is created only by parseXml
	 * in edit or note mode, so code that touches it assumes that mode.
	 */
	Rect thisRect;
	JumpPageEventFunction jumpPageEventFunction;
	/**
	 * The rounded box that onDraw paints. Its bounds are set only where a note's size is computed
	 * from its title.
	 */
	private ShapeDrawable shapeDrawable = null;
	/**
	 * Base corner radius, scaled in the constructor by the DPI ratio; with a ratio of 2 it becomes
	 * 12.
	 */
	private float  shapeRadius =6;
	HyperLinkObject hyperLinkObject = null;//只是為了要在inner class裡面拿return值在用的
	/**
	 * The section this object is added to when newly created through the dialog. clickEvent and
	 * actionUp check it for null.
	 */
	ImageSection imageSection = null;
	public ImageView highlightView;
	/**
	 * Copy of the layout at ACTION_DOWN. It is passed as the before state, with the current
	 * layout, to addStateStep on ACTION_UP.
	 */
	private RelativeLayout.LayoutParams previousLayoutParams = null;
	Context context;
	/**
	 * Builds the reading-mode touch listener, the optional click highlight, a centred white title
	 * label and the black rounded background. Layout-dependent work waits for parseXml and
	 * initial.
	 */
	public HyperLinkObject(Context context)
	{
		super(context);
		
		this.context = context;
		jumpPageEventFunction = new JumpPageEventFunction(this,context);
		previousLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(Config.clickHighlight)
			initailHighlightView();
		hyperLinkObject = this;

		titleView = new TextView(context);
		titleView.setTextSize(16);
		titleView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(titleView,titleParams);
		
		// The radius must be scaled before the RoundRectShape is built, because the shape copies
		// the eight corner values.
		shapeRadius*=CheckDeviceLayout.scaledRatioByDpi();
		
		shapeDrawable = new ShapeDrawable(new RoundRectShape(new float[]{
				shapeRadius,shapeRadius,
				shapeRadius,shapeRadius, 
				shapeRadius,shapeRadius, 
				shapeRadius,shapeRadius}, null, null));
		shapeDrawable.getPaint().setColor(Color.BLACK);
	}
	/**
	 * Adds a full-size image that stays GONE until JumpPageEventFunction shows it on touch down.
	 */
	private void initailHighlightView()
	{
		highlightView = new ImageView(context);
		highlightView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		highlightView.setImageBitmap(LoadAssetsImage.loadBitmap("clickhighlight.png"));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(highlightView,lp);
		highlightView.setVisibility(View.GONE);
	}

	@Override
	public void setColor()
	{
		if(showHint)
			paint.setColor(HintColor);
		else if(showColor)
			paint.setColor(color);
		else
			paint.setColor(0);
	}
	
	@Override
	public void initial(int parentWidth, int parentHeight) 
	{
		// After the base class has laid out, choose how touches are handled and size a note around
		// its title.
		super.initial(parentWidth, parentHeight);

		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		// In edit or note mode, touches go through the GestureDetector for drag, zoom and edit. In
		// reading mode, the jump/link listener handles them instead, except for a file link, which
		// keeps the click listener that parseXml gave it.
		if(GlobalSetting.isEditBook || isNote)
		{
			GestureDetector = new GestureDetector(context,this);
		}
		else if(!"PathFileName".equals(InteractiveType))
		{
			this.setOnTouchListener(jumpPageEventFunction);
		}
		// A note's box is the title's natural size plus 6 DPI-scaled pixels on each axis. For
		// example, text measuring 100x20 at a ratio of 2 gives a 112x32 box. thisRect is then
		// copied from layoutParams, so parseXml must already have created it.
		if(attributeDictionary.containsKey("IsNote") && attributeDictionary.get("IsNote").toString().equals("1"))
		{
			if(attributeDictionary.containsKey("Title"))
				titleView.setText(attributeDictionary.get("Title").toString());
			else
				titleView.setText("超連結");
			// measure(0,0) uses UNSPECIFIED specs, so the label reports the full width of its text
			// without wrapping.
			titleView.measure(0,0);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hyperLinkObject.getLayoutParams();
			lp.width = titleView.getMeasuredWidth()+(int)(CheckDeviceLayout.scaledRatioByDpi()*6);
			lp.height = titleView.getMeasuredHeight()+(int)(CheckDeviceLayout.scaledRatioByDpi()*6);
			shapeDrawable.setBounds(0, 0, lp.width, lp.height);
			thisRect.left=layoutParams.leftMargin;
			thisRect.top=layoutParams.topMargin;
			thisRect.right=layoutParams.leftMargin+layoutParams.width;
			thisRect.bottom=layoutParams.topMargin+layoutParams.height;

			hyperLinkObject.setBackgroundColor(Color.TRANSPARENT);
		}
		if(!typeOfHyperlink.equals("normal"))
			initialPlayerView();
	}

	/**
	 * A YouTube link shows the video's thumbnail with a play button over it (the web view stays
	 * hidden until it plays); a map link shows the place in the web view (webPage/googleMap.html,
	 * told the place by CustomWebViewClient once the page has loaded).
	 */
	private void initialPlayerView()
	{
		// Stops a repeated initial call from stacking a second web view and player on top of the
		// first.
		if(webView != null)
			return;
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());
		addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		if(typeOfHyperlink.equals("youtube"))
		{
			// The web view stays invisible; the thumbnail and play button cover the box until the
			// separate player container is shown.
			webView.setVisibility(View.INVISIBLE);
			youtubePlayerThumbnail = new ImageView(context);
			youtubePlayerThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(youtubePlayerThumbnail, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			playingButton = new ImageView(context);
			playingButton.setImageBitmap(LoadAssetsImage.loadBitmap("videostart.png"));
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(playingButton, buttonParams);
			loadYoutubePlayerThumbnail();
		}
		else
		{
			// The map page is loaded here; CustomWebViewClient.onPageFinished then tells it which
			// location to show.
			webView.loadUrl("file:///android_asset/webPage/googleMap.html");
		}
	}

	@Override
	public String getIdentifier() 
	{
		return identifier;
	}

	public int getOrderIndex() 
	{
		return orderIndex;
	}

	public RelativeLayout.LayoutParams getTheLayoutParams() 
	{
		return layoutParams;
	}

	/**
	 * 將跳頁物件設定成顯示提示區域
	 */
	public void showHint()
	{
		showHint = true;
		showColor = false;
	}
	
	/**
	 * 將跳頁物件設定成顯示真實區域
	 */
	public void showColor()
	{
		showColor = true;
		showHint = false;
	}
	
	/**
	 * 將跳頁物件的提示區域取消
	 */
	public void hideHint()
	{
		showHint = false;
	}
	
	/**
	 * 將跳頁物件的真實區域取消
	 */
	public void hideColor()
	{
		showColor = false;
	}

	public String getFormatterType() 
	{
		return FormatterType;
	}

	public void RequestLayout() 
	{
		requestLayout();
	}

	public String getName()
	{
		return Name;
	}

	public void setImageSection(ImageSection imageSection)
	{
		this.imageSection = imageSection;
	}

	@Override
	public void parseXml() 
	{

		super.parseXml();
		if(Config.useSAXPaser)
        {
			if(attributeDictionary.containsKey("JumpToProcedureSliceIndex"))	jumpTargetPage = Integer.parseInt(attributeDictionary.get("JumpToProcedureSliceIndex").toString());
			if(attributeDictionary.containsKey("RectangleOrderIndex"))			orderIndex = Integer.parseInt(attributeDictionary.get("RectangleOrderIndex").toString());
			if(attributeDictionary.containsKey("Identifier"))	identifier = attributeDictionary.get("Identifier").toString();
			if(attributeDictionary.containsKey("InteractiveType"))	InteractiveType = attributeDictionary.get("InteractiveType").toString();
			if(attributeDictionary.containsKey("PathUrl"))		  PathUrl = attributeDictionary.get("PathUrl").toString();
			if(attributeDictionary.containsKey("Title"))		  title = attributeDictionary.get("Title").toString();
			if(attributeDictionary.containsKey("Rotate"))
			{
				setRotation(Float.parseFloat(attributeDictionary.get("Rotate").toString()));
			}
			if(attributeDictionary.containsKey("TypeOfHyperlink"))
			{
				if(attributeDictionary.get("TypeOfHyperlink").toString().equals("normal"))
					typeOfHyperlink = "normal";
				else if(attributeDictionary.get("TypeOfHyperlink").toString().equals("youtube"))
					typeOfHyperlink = "youtube";
				else if(attributeDictionary.get("TypeOfHyperlink").toString().equals("googlemap"))
					typeOfHyperlink = "googlemap";
			}
			// Only ever sets isNote to true; an IsNote of "0" leaves an earlier true value in
			// place.
			if(attributeDictionary.containsKey("IsNote") && attributeDictionary.get("IsNote").toString().equals("1"))
			{
				isNote  = true;
			}

			// A file link keeps its file name as the view tag, drops any touch listener and opens
			// through the controller's click handler, so the page-jump path never sees it.
			if(InteractiveType!=null && InteractiveType.equals("PathFileName"))
			{
				DebugMessage.informationLog(DEV, "parseXml", "InteractiveType="+InteractiveType);
				if(attributeDictionary.containsKey("PathFileName"))		  setTag(attributeDictionary.get("PathFileName").toString());
				this.setOnTouchListener(null);
				this.setOnClickListener(Main.controller.clickFunction.AdditionalFileOpenByOutterAPP);
			}
			DebugMessage.informationLog(DEV, "parseXml", "parseXml identifier="+identifier);
			// Here the base position is taken for the drag and zoom arithmetic, and thisRect for
			// hit tests. Calling this again resets both to the current layout.
			if(GlobalSetting.isEditBook || isNote)
			{
				thisRect=new Rect(layoutParams.leftMargin,layoutParams.topMargin,
						layoutParams.leftMargin + layoutParams.width,layoutParams.topMargin + layoutParams.height);
				iniLeftMargin = layoutParams.leftMargin;
				iniTopMargin  = layoutParams.topMargin;
			}
        }
		else
		{
		     jumpTargetPage = Main.bookXmlDecoder.getWhiteboardObjectJumpTarget();
		     identifier = Main.bookXmlDecoder.getWhiteboardObjectIdentifier();
		     orderIndex = Main.bookXmlDecoder.getWhiteboardObjectRectangleOrderIndex();
		}
		
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) 
	{
		
		super.reScaling(parentWidth, parentHeight);
	
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		if(GlobalSetting.isEditBook || isNote)
		{
			if(isNote)
			{
				titleView.measure(0,0);
				layoutParams.width = titleView.getMeasuredWidth()+(int)(CheckDeviceLayout.scaledRatioByDpi()*6);
				layoutParams.height = titleView.getMeasuredHeight()+(int)(CheckDeviceLayout.scaledRatioByDpi()*6);
				shapeDrawable.setBounds(0, 0, layoutParams.width, layoutParams.height);
				hyperLinkObject.setBackgroundColor(Color.TRANSPARENT);
			}
			thisRect.left=layoutParams.leftMargin;
			thisRect.top=layoutParams.topMargin;
			thisRect.right=layoutParams.leftMargin+layoutParams.width;
			thisRect.bottom=layoutParams.topMargin+layoutParams.height;
		}
		requestLayout();
	}
	  /**
	   * Inclusive test in parent coordinates. With left 10 and width 50, every X from 10 to 60
	   * inclusive counts as inside.
	   */
	  public boolean isInSide(float X, float Y)
	    {
		  DebugMessage.informationLog(DEV, "isInSide", "bound: x=("+
				  layoutParams.leftMargin+","+(layoutParams.leftMargin+layoutParams.width)+
				  "),  y=("+layoutParams.topMargin+","+(layoutParams.topMargin+layoutParams.height)+")");
		  return (X>=layoutParams.leftMargin&&X<=layoutParams.leftMargin+layoutParams.width
				  && Y>=layoutParams.topMargin &&Y<=layoutParams.topMargin+layoutParams.height);
	    }
	  /**
	   * Only true has an effect; false leaves isNote and the attribute as they were.
	   */
	  public void setIsUserCreateObject(boolean isUserCreateObject)
	  {
		  if(isUserCreateObject)
		  {
			  isNote=true;
			  attributeDictionary.put("IsNote", 1);
		  }
	  }
	
	public void showHyperlinkInputDialog(final boolean isEdit)
	{
		this.isEdited=isEdit;
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(Utility.getString("insertHyperlink","插入超連結"));

		// The current type is stored on the controller, and modifyHyperLinkObject reads it back
		// from there, so the controller's value at OK time wins.
		Main.controller.typeOfHyperlink=typeOfHyperlink;

		LinearLayout linear0 = new LinearLayout(context);
		linear0.setOrientation(LinearLayout.VERTICAL);

		LinearLayout linear1 = new LinearLayout(context);
		LinearLayout.LayoutParams linear1Layout =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linear1Layout.topMargin = (int)(CheckDeviceLayout.scaledRatioByDpi()*10);
		linear1Layout.rightMargin = (int)(CheckDeviceLayout.scaledRatioByDpi()*5);
		linear1.setOrientation(LinearLayout.HORIZONTAL);
		linear0.addView(linear1,linear1Layout);
		
		TextView titleText = new TextView(context);
		titleText.setTextSize(14);
		titleText.setText("標題");
		titleText.setPadding(20, 0, 20, 0);
		final CustomEditText titleEditText = new CustomEditText(context);
		titleEditText.setText(title);
		titleEditText.setWidth((int)(CheckDeviceLayout.scaledRatioByDpi()*500));

		linear1.addView(titleText);
		linear1.addView(titleEditText);

		LinearLayout linear2 = new LinearLayout(context);
		LinearLayout.LayoutParams linear2Layout =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linear2Layout.topMargin = (int)(CheckDeviceLayout.scaledRatioByDpi()*10);
		linear2Layout.rightMargin = (int)(CheckDeviceLayout.scaledRatioByDpi()*5);
		linear2.setOrientation(LinearLayout.HORIZONTAL);
		linear0.addView(linear2,linear2Layout);
		
		TextView text = new TextView(context);
		text.setTextSize(14);
		text.setText(Utility.getString("url","網址 "));
		text.setPadding(20, 0, 20, 0);
		
		final CustomEditText editText = new CustomEditText(context);
		editText.setText(PathUrl);
		editText.setWidth((int)(CheckDeviceLayout.scaledRatioByDpi()*500));

		linear2.addView(text);
		linear2.addView(editText);

		// The OK handler reads the URL through this shared static field rather than the local
		// editText.
		Main.editTextInHyperLinkObjectForURL = editText;

		dialog.setView(linear0);
		
		dialog.setPositiveButton(Config.StringsDic.get("okMsg"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) 
					{
						if(Main.editTextInHyperLinkObjectForURL.getText()!=null)
						{
							if( Main.editTextInHyperLinkObjectForURL.getText().toString().startsWith("http://")||
								Main.editTextInHyperLinkObjectForURL.getText().toString().startsWith("https://"))
							{
								modifyHyperLinkObject(Main.editTextInHyperLinkObjectForURL.getText(). toString(),titleEditText.getText().toString());
							}else
							{
								AlertDialog.Builder dialog = new AlertDialog.Builder(context);
								dialog.setMessage("網址開頭請輸入http://或https://");
								dialog.setNeutralButton("取消", null);
								dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										title = titleEditText.getText().toString();
										PathUrl = Main.editTextInHyperLinkObjectForURL.getText().toString();
										showHyperlinkInputDialog(isEdit);
										
									}
								});
								dialog.show();
							}
						}
					}
				});
		dialog.setNeutralButton(Config.StringsDic.get("cancelMsg"), null);
		dialog.show();
	}

	/**
	 * Stores the URL, and for a note the title (an empty title becomes "超連結"). It re-runs parseXml
	 * and resizes the box to the title. A new object (isEdited false) is then added to its
	 * section, the user-created list and the controller's create steps. The add button is reset
	 * and the page's notes are sent and redrawn. imageSection must be set before a new object
	 * reaches this point.
	 */
	private void modifyHyperLinkObject(String url, String title)
	{
		typeOfHyperlink=Main.controller.typeOfHyperlink;
		PathUrl = url;
		if(attributeDictionary.containsKey("IsNote") && attributeDictionary.get("IsNote").toString().equals("1"))
		{
			if(title.equals(""))
				titleView.setText("超連結");
			else 
				titleView.setText(title);
			attributeDictionary.put("Title", titleView.getText());
		}
		attributeDictionary.put("PathUrl", PathUrl);
		// Re-parsing turns the PathUrl just written into the field; in edit or note mode it also
		// recreates thisRect and resets the base margins.
		parseXml();
		titleView.measure(0,0);
		layoutParams.width = titleView.getMeasuredWidth()+(int)(CheckDeviceLayout.scaledRatioByDpi()*6);
		layoutParams.height = titleView.getMeasuredHeight()+(int)(CheckDeviceLayout.scaledRatioByDpi()*6);
		shapeDrawable.setBounds(0, 0, layoutParams.width, layoutParams.height);
		thisRect.left=layoutParams.leftMargin;
		thisRect.top=layoutParams.topMargin;
		thisRect.right=layoutParams.leftMargin+layoutParams.width;
		thisRect.bottom=layoutParams.topMargin+layoutParams.height;
		
		hyperLinkObject.setBackgroundColor(Color.TRANSPARENT);
		if(!isEdited)
		{
			imageSection.addViewByLayer(hyperLinkObject,attributeDictionary);
			imageSection.userCreateObjectList.add(hyperLinkObject);
			
			Main.controller.addCreateStep(hyperLinkObject);
			Utility.clearBookTouchState();
			Main.controller.buttonController.addHyperlinkButton.changeToUnPressedImage();
			
			imageSection.sendSinglePageNote();
			imageSection.updateGalleryImageByNotes();
		}

	}

	/**
	 * 由youtube.com的/embed/、/v/、watch?v=網址或youtu.be/網址，切割出其後11個字元的Youtube影片ID
	 */
	private String parseYoutubeUrlForVideoId(String PathUrl)
	{
		if(PathUrl.contains("youtube.com/"))
		{	
			if(PathUrl.contains("/embed/"))
				PathUrl = PathUrl.substring(PathUrl.indexOf("/embed/")+7, PathUrl.indexOf("/embed/")+7+11);
			else if(PathUrl.contains("/v/"))
				PathUrl = PathUrl.substring(PathUrl.indexOf("/v/")+3, PathUrl.indexOf("/v/")+3+11);
			else if(PathUrl.contains("watch?v="))
				PathUrl = PathUrl.substring(PathUrl.indexOf("watch?v=")+8, PathUrl.indexOf("watch?v=")+8+11);
		}
		else if(PathUrl.contains("youtu.be/"))
			PathUrl = PathUrl.substring(PathUrl.indexOf("youtu.be/")+9, PathUrl.indexOf("youtu.be/")+9+11);
		return PathUrl;
	}

	/**
	 * Plays this object's animationName on the controller's current procedure slice; clickEvent
	 * calls it before any link action.
	 */
	public void animationPlay()
	{
		Main.controller.currentProcedureSlice().playAnimation(animationName);
	}
	
	/**
	 * 配合Youtube的URL Identifier，自動抓取縮圖
	 */
	private class LoadYoutubePlayerThumbnailThread extends Thread
	{
		@Override
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// This thread is the one that sets youtubeVideoId, which the snapshot thread's
			// getRstpLinks depends on, so the thumbnail must be loaded first.
			youtubeVideoId = parseYoutubeUrlForVideoId(PathUrl);
			try
			{
			    URL url = new URL("http://i.ytimg.com/vi/"+youtubeVideoId+"/mqdefault.jpg");
			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.setRequestMethod("GET");
			    connection.connect();
			    if(connection.getResponseCode()==HttpURLConnection.HTTP_OK)
				{
			    	InputStream inputStream = connection.getInputStream();
					youtubePlayerThumbnailBitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					youtubePlayerThumbnailLoadingHandler.sendMessage(new Message());
					
				}
				
			}
			catch (MalformedURLException e)
			{
			    e.printStackTrace();
			}
			catch (IOException e)
			{
			    e.printStackTrace();
			}
		}
	}
	
	/**
	 * 由rtsp網址抓取目前播放秒數的影格
	 */
	private class LoadYoutubePlayerSnapshotThread extends Thread
	{
		@Override
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			FFmpegMediaMetadataRetriever media = new FFmpegMediaMetadataRetriever();
			try
			{	
				media.setDataSource(getRstpLinks());
				youtubePlayerSnapshotBitmap = media.getFrameAtTime(currentPlayerTime*1000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
				youtubePlayerSnapshotHandler.sendMessage(new Message());
			}
			catch(IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				media.release();
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler youtubePlayerThumbnailLoadingHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			youtubePlayerThumbnail.setImageBitmap(youtubePlayerThumbnailBitmap);
			loadYoutubePlayerThumbnailThread.interrupt();
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler youtubePlayerSnapshotHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			youtubePlayerThumbnail.setImageBitmap(youtubePlayerSnapshotBitmap);
			loadYoutubePlayerSnapshotThread.interrupt();
		}
	};
	
	/**
	 * 取得目前Youtube影片對應到的rtsp網址
	 */
	private String getRstpLinks()
	{
		String dataString = "";
		String rtspString = "";
		String apiIndicator = "http://gdata.youtube.com/feeds/api/videos/";
		String jsonForType = "?alt=json";
		int startOfMediaContentSection = 0;
		int startOfRTSPUrl = 0;
		int endOfRTSPUrl = 0;
		String request = apiIndicator + youtubeVideoId + jsonForType;
		try
		{
		    URL url = new URL(request);
		    InputStream inputStream = url.openConnection().getInputStream();
		    BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));

		    StringBuilder nonFilteredUrlBuilder = new StringBuilder();
		    String tempString = "";
		    while ((tempString = inputReader.readLine()) != null)
		    	nonFilteredUrlBuilder.append(tempString);
		    dataString = nonFilteredUrlBuilder.toString();
		    
			inputReader.close();
			inputStream.close();
		    startOfMediaContentSection = dataString.indexOf("\"media$content\"");
		    if(startOfMediaContentSection>=0)
			{
		    	String mediaContentString = dataString.substring(startOfMediaContentSection);
		    	startOfRTSPUrl = mediaContentString.indexOf("rtsp://");
		    	if(startOfRTSPUrl>=0)
				{
		    		String rtspUrlString = mediaContentString.substring(startOfRTSPUrl);
			    	endOfRTSPUrl = rtspUrlString.indexOf("\",\"type");
			    	if(endOfRTSPUrl>=0)
					{
				    	rtspString = rtspUrlString.substring(0, endOfRTSPUrl);
					}
				}
			}
		    
		}
		catch (MalformedURLException e)
		{
		    e.printStackTrace();
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		}
		return rtspString;

	}

	public WebView getWebView()
	{
		return webView;
	}

	public ImageView getYoutubePlayerThumbnail()
	{
		return youtubePlayerThumbnail;
	}

	public ImageView getPlayingButton()
	{
		return playingButton;
	}
	
	/**
	 * Sent only when screen sync is enabled and this device is the sender or is observable. Inside
	 * an introduction view the message is prefixed with "identifier:". Otherwise the controller
	 * gets "page,identifier,message"; for example page 3, identifier "h1" and "tap" give
	 * "3,h1,tap".
	 */
	@Override
	public void sendBookSyncMessage(String message)
	{
		if(Config.screenSynchronousEnable)
			if(GlobalSetting.screenSynState==GlobalSetting.ScreenSynState.screenSynStateSender||GlobalSetting.screenSynObserveState==GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)
			{
				if(introductionViewVer3!=null)
					introductionViewVer3.sendBookSyncMessage(identifier+":"+message);
				else
					Main.controller.sendBookSyncMessage(page+","+identifier+","+message);
			}
	}
	@Override
	public void startSync(String message)
	{
		DebugMessage.informationLog(DEV, "startSync", "params="+message);
    }

	@Override
	public void setLayout(int left, int top, int width, int height) 
	{
		layoutParams.leftMargin = left;
		layoutParams.topMargin = top;
		layoutParams.width = width;
		layoutParams.height = height;
		scaleX = ((double)layoutParams.leftMargin/parentWidth);
		scaleY = ((double)layoutParams.topMargin/parentHeight);
		scaleW = ((double)layoutParams.width/parentWidth);
		scaleH = ((double)layoutParams.height/parentHeight);
		requestLayout();
	}
	public Point getCenter() 
	  {
	    return null;
	  }
	
	
	@Override
	public boolean deleteAsk() 
	{
		return false;
	}
	public boolean getCorrect() 
	  {
	    return true;
	  }
	  @Override
	  public void erase() 
	  {
	    
	  }
	  @Override
	  public String getXFileName() 
	  {
	    return null;
	  }
	  @Override
	  public void setXFileName(String xFileName) 
	  {
	  }
	/**
	 * A missing LayerIndex counts as layer 0; a non-numeric value throws NumberFormatException.
	 */
	@Override
	public int getLayerIndex() {
		if(attributeDictionary.containsKey("LayerIndex"))
			return Integer.parseInt(attributeDictionary.get("LayerIndex").toString());
		return 0;
	}
	@Override
	public HashMap<String, Object> getAttribute() {
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", layoutParams.leftMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", layoutParams.topMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", layoutParams.width);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", layoutParams.height);
		attributeDictionary.put("InitialTargetSize.Width", parentWidth);
		attributeDictionary.put("InitialTargetSize.Height", parentHeight);
		return attributeDictionary;  
	}
	@Override
	public boolean shouldDelete() {
		return shouldDelete;
	}
	@Override
	public void setShouldDelete(boolean bool)
	{
		shouldDelete=bool;
	}
	@Override
	public void cancleDelete() 
	{
		shouldDelete=false;
		this.clearAnimation();
	}
	@Override
	public void hitTest(Rect rect) 
	{
		if(GlobalSetting.isEditBook || isNote)
		{
			Log.e("Rect", " "+thisRect);
			shouldDelete=Rect.intersects(rect, thisRect);
			if(shouldDelete){
				AlphaAnimation aa=new AlphaAnimation(0.7f,0.7f);
				aa.setDuration(0);
				aa.setFillAfter(true);
				this.startAnimation(aa);
			}
			else
			{
				this.clearAnimation();
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		
		return GlobalSetting.isEditBook||isNote;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) 
	{
		longPressEvent();
	}
	/**
	 * Moves are consumed here; the drag itself is applied by actionMove in onTouchEvent.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) 
	{
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) 
	{
		clickEvent(arg0);
		return true;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
	    case MotionEvent.ACTION_DOWN:
	    	actionDown(event);
	        break;
	    case MotionEvent.ACTION_POINTER_DOWN:
	    	actionPointerDown(event);
	        break;
	    case MotionEvent.ACTION_UP:
	    	actionUp(event);
	        break;
	    case MotionEvent.ACTION_POINTER_UP:
	    	actionPointerUp(event);
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	actionMove(event);
	        break;
		}
		if (GestureDetector!=null)
		{
			return GestureDetector.onTouchEvent(event);
		}
		else
			return super.onTouchEvent(event);
	}

	/**
	 * After the animation, a "normal" link opens its URL and a "youtube" link shows the player
	 * container over it. A "googlemap" link does nothing further here. In every case the page's
	 * notes are sent when a section is set.
	 */
	public void clickEvent(MotionEvent arg0)
	{
		
		DebugMessage.informationLog(DEV, "clickEvent", "onSingleTapUp");
		animationPlay();
		
		if(typeOfHyperlink.equals("normal"))
		{
			DebugMessage.informationLog(DEV, "clickEvent", "jump");
			JumpToURL();
		}
		else if(typeOfHyperlink.equals("youtube"))
		{
			reSizeYoutubePlayer();
		}
		if(imageSection!=null){
			imageSection.sendSinglePageNote();
		}
	}
	/**
	 * Places the shared player container exactly over this object, using its on-screen offset from
	 * the root view, then brings it to the front.
	 */
	public void reSizeYoutubePlayer()
	{
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(hyperLinkObject.getWidth(), hyperLinkObject.getHeight());
		l.leftMargin = getRelativeLeft(hyperLinkObject);
		l.topMargin = getRelativeTop(hyperLinkObject);
		Main.youtubePlayerFragmentContainer.setLayoutParams(l);
		Main.youtubePlayerFragmentContainer.setVisibility(View.VISIBLE);
		Main.youtubePlayerFragmentContainer.bringToFront();
		Main.controller.motherBoardContainer.reSizeStart();
	}
	/**
	 * Adds getLeft up the parent chain until the parent is the root view. For example, 30 inside a
	 * parent at 100 whose parent is the root gives 130. Scroll offsets and translations are not
	 * included.
	 */
	private int getRelativeLeft(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getLeft();
	    else
	        return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}

	private int getRelativeTop(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	}
	/**
	 * Page scrolling is turned off until actionUp turns it back on, so a drag does not also scroll
	 * the book.
	 */
	public void actionDown(MotionEvent event)
	{
		DebugMessage.informationLog(DEV, "actionDown", "onTouchEvent ACTION_DOWN");
		Main.ScrollView.setScrollEnable(false);
		DebugMessage.informationLog(DEV, "actionDown", "onInterceptTouchEvent ACTION_DOWN");
		start.set(event.getRawX(),event.getRawY()); // 紀錄位置
		lastX = start.x;
		lastY = start.y;
		mode = (GlobalSetting.isEditBook || isNote) ? DRAG : NONE;
		modifypositionX=event.getRawX() -event.getX()-iniLeftMargin;
		modifypositionY=event.getRawY() -event.getY()-iniTopMargin;
		downRawX=event.getRawX();
		downRawY=event.getRawY();
		downTime=System.nanoTime();
		// Copied field by field into a reused object, so the before state is not changed by the
		// drag that follows.
		previousLayoutParams.leftMargin = layoutParams.leftMargin;
		previousLayoutParams.topMargin = layoutParams.topMargin;
		previousLayoutParams.width = layoutParams.width;
		previousLayoutParams.height = layoutParams.height;
	}
	
	/**
	 * Zoom starts only when the two fingers are more than 10 px apart. The scales at that moment
	 * are saved so each move scales from them rather than compounding.
	 */
	public void actionPointerDown(MotionEvent event)
	{
		if(GlobalSetting.isEditBook || isNote)
		{
			oldDist = (float) Utility.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	          if (oldDist > 10f) 
	          {
	            mode = ZOOM;
	            currentScaleW=scaleW;
	            currentScaleH=scaleH;
	            DebugMessage.informationLog(DEV, "actionPointerDown", "curr="+currentScaleW+", "+currentScaleH);
	            midPoint(oldmid, event);
	            OuttermidPoint(new PointF(), event);
	          }
		}
		downTime=0;
	}
	
	/**
	 * In edit or note mode the box is clamped inside the parent. The new position becomes the base
	 * for the next gesture, and thisRect is updated. The move is then recorded with its before and
	 * after layouts.
	 */
	public void actionUp(MotionEvent event)
	{
		Main.ScrollView.setScrollEnable(true);
		if(GlobalSetting.isEditBook || isNote)
		{
			autoFitToBound();
			iniLeftMargin =layoutParams.leftMargin;
			iniTopMargin  =layoutParams.topMargin;
			
			thisRect.left=layoutParams.leftMargin;
			thisRect.top=layoutParams.topMargin;
			thisRect.right=layoutParams.leftMargin+layoutParams.width;
			thisRect.bottom=layoutParams.topMargin+layoutParams.height;
			
			hyperLinkObject.clearAnimation();
			Main.controller.addStateStep(this,previousLayoutParams,layoutParams, 0, 0);
		}
		mode = NONE;
		if(imageSection!=null){
			imageSection.sendSinglePageNote();
		}
		
	}
	
	/**
	 * Reloading the map page in edit mode makes onPageFinished re-centre it once the pinch or drag
	 * ends. Setting NONE stops further drag or zoom until the next ACTION_DOWN.
	 */
	public void actionPointerUp(MotionEvent event)
	{
		 if(GlobalSetting.isEditBook || isNote)
		 {
			 if( typeOfHyperlink.equals("googlemap"))
			 {
				 webView.loadUrl("file:///android_asset/webPage/googleMap.html");
			 }
		 }
        mode = NONE;
	}

	/**
	 * DRAG moves by the raw distance since the last event: lastX 100 and rawX 112 shift the box 12
	 * px right. The fractions are updated so that later rescaling keeps the position.
	 */
	public void actionMove(MotionEvent event)
	{
		if (mode==DRAG)
        {
			int xPtMoved =(int)( event.getRawX()-lastX);
			int yPtMoved =(int) (event.getRawY()-lastY);
			lastX = event.getRawX();
			lastY = event.getRawY();
			layoutParams.topMargin = layoutParams.topMargin + yPtMoved;
			layoutParams.leftMargin = layoutParams.leftMargin + xPtMoved;
			
			iniLeftMargin =layoutParams.leftMargin;
			iniTopMargin  =layoutParams.topMargin;
			
			scaleX = ((double)layoutParams.leftMargin/parentWidth);
			scaleY = ((double)layoutParams.topMargin/parentHeight);
			requestLayout();
         }
         else if (mode==ZOOM) // pinch zooming
         {
              // scale is the current finger distance over the starting one. For example, 200/100 =
              // 2 doubles the width and height fractions saved at zoom start.
              float scaleTemp =(float)Utility.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) / oldDist;
	            scale = scaleTemp;
	            OuttermidPoint(midPoint, event);
              scaleW=currentScaleW*scale;
              scaleH=currentScaleH*scale;
              // The raw finger midpoint, minus the starting in-view midpoint times scale, gives
              // the new screen left. Subtracting modifypositionX turns that into a margin, so the
              // point under the fingers stays in place.
              layoutParams.leftMargin = (int) (midPoint.x - oldmid.x * scale-modifypositionX);
              layoutParams.topMargin = (int) (midPoint.y - oldmid.y * scale-modifypositionY);
              scaleX = ((double)layoutParams.leftMargin/parentWidth);
				scaleY = ((double)layoutParams.topMargin/parentHeight);
              reScaling(parentWidth, parentHeight);
	          }
	}
	/**
	 * 長按時，若為使用者建立的超連結則開啟編輯對話框
	 */
	public void longPressEvent()
	{
		// Skipped during ZOOM, so holding two fingers still does not open the edit dialog.
		if(attributeDictionary.containsKey("IsNote") && attributeDictionary.get("IsNote").toString().equals("1") && mode!=ZOOM)
		{
			showHyperlinkInputDialog(true);
		}
	}
	
	/**
	 * Only for edit or note mode. A box already inside the parent is left as is. A box larger than
	 * the parent is shrunk by the smaller of the two ratios. For example, a 1200x400 box in a
	 * 1000x800 parent gives min(0.833, 2) and becomes 1000x333. Then the margins are clamped so
	 * the box lies inside.
	 */
	protected  void autoFitToBound()
	{
		if(!GlobalSetting.isEditBook && !isNote)
			return;
		int leftMargin = layoutParams.leftMargin;
		int topMargin = layoutParams.topMargin;
		int width = layoutParams.width;
		int height = layoutParams.height;

		DebugMessage.informationLog(DEV, "autoFitToBound", "pre "+leftMargin+","+topMargin+","+width+","+height+"   ratio="+(((double)layoutParams.width)/layoutParams.height));
		// 已在父view範圍內就不調整
		if(leftMargin >= 0 && leftMargin + width <= parentWidth && topMargin >= 0 && topMargin + height <= parentHeight)
			return;
		// 比父view大時等比例縮小
		if(width > parentWidth || height > parentHeight)
		{
			double fitScale = Math.min(parentWidth/(double)width, parentHeight/(double)height);
			width = (int) (width*fitScale);
			height = (int) (height*fitScale);
			layoutParams.width = width;
			layoutParams.height = height;
			scaleW=((double)layoutParams.width/parentWidth);
			scaleH=((double)layoutParams.height/parentHeight);
		}
		if(leftMargin < 0)
			leftMargin = 0;
		if(topMargin < 0)
			topMargin = 0;
		if(leftMargin + width > parentWidth)
			leftMargin = parentWidth - width;
		if(topMargin + height > parentHeight)
			topMargin = parentHeight - height;
		
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        DebugMessage.informationLog(DEV, "autoFitToBound", "aft "+leftMargin+","+topMargin+","+width+","+height+"   ratio="+(((double)layoutParams.width)/layoutParams.height));
		scaleX = ((double)layoutParams.leftMargin/parentWidth);
		scaleY = ((double)layoutParams.topMargin/parentHeight);
		DebugMessage.informationLog(DEV, "autoFitToBound", "aft parentWidth="+parentWidth+" parentHeight="+parentHeight);
		// reScaling resizes a note's box around its title again, so for notes the shrunk
		// width and height above can be replaced by the measured text size.
		reScaling(parentWidth, parentHeight);
	}
	// 決定中心點在哪裡的function
	private void midPoint(PointF point, MotionEvent event) 
	{
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	
	// 決定中心點在哪裡的function
	private void OuttermidPoint(PointF point, MotionEvent event) 
	{
		PointF midP=new PointF();
		midP.x=(event.getX(1) - event.getX(0))/2f;
		midP.y=(event.getY(1) - event.getY(0))/2f;
	    point.set(event.getRawX()+midP.x, event.getRawY()+midP.y);
	}
	
	@Override
	protected void onDraw(Canvas c) 
	{
		shapeDrawable.draw(c);
	}
	
	/**
	 * Each call starts a new thread and replaces the field the thumbnail Handler interrupts.
	 */
	public void loadYoutubePlayerThumbnail()
	{
		loadYoutubePlayerThumbnailThread = new LoadYoutubePlayerThumbnailThread();
		loadYoutubePlayerThumbnailThread.start();
	}
	
	/**
	 * The snapshot needs youtubeVideoId, which only the thumbnail thread sets.
	 */
	public void getVideoSnapshot()
	{
		loadYoutubePlayerSnapshotThread = new LoadYoutubePlayerSnapshotThread();
		loadYoutubePlayerSnapshotThread.start();
	}
	
	private class CustomWebViewClient extends WebViewClient
	{
		/**
		 * Returning true after loading the URL keeps navigation inside this web view instead of
		 * handing it to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Each coordinate goes through Double.parseDouble and back to a string. For example, "
			// 25.03" becomes "25.03", so only plain numbers reach the javascript: call to the
			// page's initialize function.
			if(typeOfHyperlink.equals("googlemap"))
			{
				String PathURLs = parseGoogleMapUrlForLocation(PathUrl);
				String locationLat = "";
				String locationLong = "";
				// When fewer than two comma-separated numbers can be found, the fixed default
				// coordinates below are used.
				if(PathURLs.split(",").length>1)
				{
					try
					{
						locationLat = String.valueOf(Double.parseDouble(PathURLs.split(",")[0].trim()));
						locationLong = String.valueOf(Double.parseDouble(PathURLs.split(",")[1].trim()));
					}
					catch(NumberFormatException e)
					{
						locationLat = "22.6050528";
						locationLong = "120.3099679";
					}
				}
				else
				{
					locationLat = "22.6050528";
					locationLong = "120.3099679";
				}
				webView.loadUrl("javascript:(initialize(" + locationLat + "," + locationLong + "))");
			}
		}
	}
	
	private String parseGoogleMapUrlForLocation(String PathUrl)
	{
		String googleMapsIndicator = "";
		String tempString = "";
		if(PathUrl.contains("google"))
		{
			googleMapsIndicator = PathUrl.substring(PathUrl.indexOf("google")+6);
			if(googleMapsIndicator.contains("maps/@"))
			{
				tempString = googleMapsIndicator.substring(googleMapsIndicator.indexOf("maps/@")+6);
				PathUrl = tempString.split(",")[0] + "," + tempString.split(",")[1];
			}
			else if(googleMapsIndicator.contains("maps/api"))
			{
				tempString = googleMapsIndicator.substring(googleMapsIndicator.indexOf("maps/api")+8);
				if(tempString.contains("center="))
				{
					tempString = tempString.substring(tempString.indexOf("center=")+7);
					PathUrl = tempString.split(",")[0] + "," + tempString.split(",")[1];
				}
			}
		}
		return PathUrl;
	}
	
	/**
	 * Opens PathUrl with ACTION_VIEW. When no app can handle it the user gets the noActivity
	 * toast, and any other failure shows openError.
	 */
	private void JumpToURL()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(PathUrl));
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			new ToastMsg(context, Utility.getString("noActivity","沒有適合的應用程式可開啟"));
		}catch(Exception e)
		{
			new ToastMsg(context, Utility.getString("openError","開啟錯誤"));
		}
	}
	
	/**
	 * Touch listener for reading mode. Its return of true consumes every event, so the object's
	 * onTouchEvent is never called while it is attached.
	 */
	class JumpPageEventFunction implements View.OnTouchListener
	{
		HyperLinkObject jumpRectangleObject;
		Context activity;
		String PathUrl;
		final String DEV = "JumpPageEventFunction";

		private DialogInterface.OnClickListener jumpToURL = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{	
				JumpToURL();
			}
		};
		
		public JumpPageEventFunction(HyperLinkObject jumpRectangleObject , Context activity)
		{
			this.jumpRectangleObject = jumpRectangleObject;
			this.activity = activity;
		}
		@Override
		public boolean onTouch(View theView, MotionEvent event)
		{
			DebugMessage.informationLog(DEV, "JumpPageEventFunction.onTouch", "JumpPageEventFunction onTouch "+event.getAction());
			if( event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if(Config.clickHighlight)
					ClickOperation.showHighLight(jumpRectangleObject.highlightView);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				if(Config.clickHighlight)
					ClickOperation.hideHighLight(jumpRectangleObject.highlightView);
				// A tap counts only if the finger lifts inside the box, with a 1 px tolerance at
				// the left and top, so sliding off before release cancels it.
				if((event.getX() > -1 && event.getX() <= theView.getLayoutParams().width) && (event.getY() > -1 && event.getY() <= theView.getLayoutParams().height))
				{
					HyperLinkObject hyperlink = (HyperLinkObject)theView;
					// JumpToURL reads the outer object's PathUrl. This listener is only attached
					// to its own object, so theView is that same object.
					if("PathUrl".equals(hyperlink.InteractiveType))
					{
						// 開外部連結用的...
						PathUrl = hyperlink.PathUrl;
						JumpToURL();
					}	
					else if(!"PathFileName".equals(hyperlink.InteractiveType))
					{
						Main.controller.jumpPage(hyperlink.jumpTargetPage);
						Main.controller.setKeyName(hyperlink.Name);
						if(Config.isOperationRecordBtnEnabled==true)
							Main.controller.recordOperation("", "N");
					}
				}
			}
			return true;
		}
	}
	
}
