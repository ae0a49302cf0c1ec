/*
 * Places a draggable web-search marker on a page: an icon and a cue view, positioned by left and
 * top margins in a RelativeLayout. The location is kept in attributeDictionary as pixels, together
 * with the page size they were measured against. It is turned into fractions (scaleX, scaleY) so
 * reScaling can place the marker on a page of any size. Touch handling drags the marker, opens
 * SyncWebviewActivity with the stored URL on a short press, and shows a key-editing dialog on long
 * press. Markers flagged as added in edit mode cannot be moved, marked for deletion or edited
 * outside edit mode.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.websearch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.UUID;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class WebSearchObject extends LinearLayout
		implements
			ScaleAbleObject,
			OnGestureListener,
			UserCreateObject,
			WhiteboardObject {
	final String DEV = "WebSearchObject";
	WebSearchCueView webSearchCueView;
	ImageSection imageSection;
	private int parentWidth, parentHeight;
	Context context;
	WebSearchObject webSearchObject;
	/**
	 * Saved state of the marker: location, page size, marker size, identifier, search key, URL and
	 * the edit-mode flag.
	 */
	public HashMap<String, Object> attributeDictionary;
	GestureDetector GestureDetector;
	private boolean shouldDelete;
	private RelativeLayout.LayoutParams layout;
	private PointF centerPoint;
	private double scaleX, scaleY;
	private double scaleW, scaleH;
	private LinearLayout.LayoutParams iconImageViewParams = null;
	private ImageView iconImageView = null;
	/**
	 * Fixed marker size. It is stored as the bounds size, used for scaleW and scaleH, and used for
	 * the first icon params until reScaling replaces them.
	 */
	private final int width = 74;
	private final int height = 64;
	private int[] iconSize;
	/**
	 * Longest press, in milliseconds, that ACTION_UP still treats as a click that opens the web
	 * page.
	 */
	private final int MAX_CLICK_DURATION =200;
	private long actionDownTime,cueViewTimer=2000;
	TimerTask task;
	PointF start = new PointF();
	/**
	 * Previous raw screen position during a drag; each ACTION_MOVE moves the marker by the
	 * difference and then updates these.
	 */
	private float lastX, lastY;
	
	/**
	 * On message 1, rescales to the stored page size, shows the marker icon as this layout's
	 * background, removes the cue view and cancels any pending task.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message message) {
			if(message.what == 1){
				reScaling(parentWidth, parentHeight);
				webSearchObject.setBackgroundDrawable(new BitmapDrawable(LoadAssetsImage.loadBitmap("objectIcon" + File.separator	+ "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator + "websearch.png")));
				if(webSearchCueView != null){
					webSearchCueView.setVisibility(View.GONE);
					webSearchCueView = null;
				}
				if(task != null){
					task.cancel();
				}
			}
			super.handleMessage(message);
		}
	};
	
	public WebSearchObject(Context context, ImageSection imageSection) {
		super(context);
		this.context = context;
		webSearchObject = this;
		this.imageSection = imageSection;
		this.GestureDetector = new GestureDetector(this);
		shouldDelete = false;
		centerPoint = new PointF();
	}

	@Override
	public void setAttributeDictionary(HashMap<String, Object> attributeDictionary) {
		this.attributeDictionary = attributeDictionary;
	}
	
	/**
	 * Builds a new marker's attributes from a tap at (x, y). The stored location is shifted by 37
	 * and 32, half of 74 by 64, so the icon is centred on the tap: a tap at (500, 300) stores
	 * (463, 268).
	 */
	public void initial(int parentWidth, int parentHeight,	int x, int y, String name, String url) {
		attributeDictionary = new HashMap<String, Object>();
		attributeDictionary.put("FormatterType",
				"Wellero.AddIns.Whiteboard.WebSearchObjectFormatter"); // 固定值
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", x-37);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", y -32);
		attributeDictionary.put("InitialTargetSize.Width", parentWidth); // 最近一次編輯頁面的寬
		attributeDictionary.put("InitialTargetSize.Height", parentHeight); // 最近一次編輯頁面的高
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", width); // 固定值Size是指圖片寬
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", height); // 固定值Size是指圖片高
		attributeDictionary.put("Identifier", UUID.randomUUID().toString()); // generate UUID
		attributeDictionary.put("SearchKey", name); 
		attributeDictionary.put("SearchUrl", url); 
		// Records whether the marker was placed in edit mode; "1" later blocks dragging, delete
		// marking and the key dialog while the book is not in edit mode.
		if(GlobalSetting.isEditBook)
		attributeDictionary.put("isAddedFromEditMode", "1");
		else attributeDictionary.put("isAddedFromEditMode", "0");
        
		// The two-argument initial reads only attributeDictionary, so it can also build a marker
		// whose dictionary came through setAttributeDictionary. initial must run before reScaling,
		// hitTest or any touch, because it creates the layout params they use.
		initial(parentWidth, parentHeight);
	}

	
	@SuppressWarnings("deprecation")
	public void initial(int parentWidth, int parentHeight) {
		this.setOrientation(HORIZONTAL);
		layout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		// The location becomes a fraction of the page it was saved against. X 463 on a width of
		// 1000 gives scaleX 0.463, so a 2000-wide page later places the marker at 926.
		scaleX = Double.parseDouble(attributeDictionary.get(
				"BoundaryPoint.Bounds.Location.X").toString())
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Width").toString());
		scaleY = Double.parseDouble(attributeDictionary.get(
				"BoundaryPoint.Bounds.Location.Y").toString())
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Height").toString());
		
		// Marker size as a fraction of the saved page size; 74 on a width of 1000 gives 0.074.
		scaleW = (double)width/Double.parseDouble(attributeDictionary.get(
				"InitialTargetSize.Width").toString());
		
		scaleH = (double)height/Double.parseDouble(attributeDictionary.get(
				"InitialTargetSize.Height").toString());
		
		// Margins start at the saved pixel values; reScaling at the end recomputes them from the
		// fractions and the given page size.
		layout.leftMargin = (int) Double.parseDouble(attributeDictionary.get(
				"BoundaryPoint.Bounds.Location.X").toString());
		layout.topMargin = (int) Double.parseDouble(attributeDictionary.get(
				"BoundaryPoint.Bounds.Location.Y").toString());

		
		iconSize = new int[2];
		Bitmap iconBitmap = LoadAssetsImage.loadBitmap("objectIcon" + File.separator
				+ "type" +Integer.toString(GlobalSetting.toolBarButtonVersion)  + File.separator + "websearch.png");
		// Icon size in pixels: half the bitmap size (integer division), times the DPI ratio
		// divided by ten, times the device size factor. reScaling later multiplies this by the
		// board's scale ratio.
		iconSize[0] = (int) ((iconBitmap.getWidth()/2 *CheckDeviceLayout.scaledRatioByDpi()/10)* (float)CheckDeviceLayout.getDeviceSize(context));
		iconSize[1] = (int) ((iconBitmap.getHeight() /2 *CheckDeviceLayout.scaledRatioByDpi()/10)* (float)CheckDeviceLayout.getDeviceSize(context));
		
		iconImageView = new ImageView(context);
		iconImageView.setBackgroundDrawable(new BitmapDrawable(iconBitmap));
		// Starts at the fixed 74 by 64; reScaling overwrites width and height with the scaled icon
		// size.
		iconImageViewParams = new LinearLayout.LayoutParams(
				width,
				height);
		addView(iconImageView, iconImageViewParams);
		
		LinearLayout.LayoutParams cueViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		webSearchCueView = new WebSearchCueView(context);
		webSearchCueView.setParams(cueViewParams);
		webSearchCueView.setAttributeDictionary(attributeDictionary);
		webSearchCueView.initial(parentWidth, parentHeight);
		addView(webSearchCueView);
		
		setLayoutParams(layout);
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		reScaling(parentWidth, parentHeight);
	}

	@Override
	public void hitTest(Rect rect) {
		// Markers placed in edit mode are left out of deletion hits while the book is not being
		// edited.
		if(this.attributeDictionary.containsKey("isAddedFromEditMode")&&!GlobalSetting.isEditBook){
			if(this.attributeDictionary.get("isAddedFromEditMode").equals("1")){
				return;
			}
		}
		
		shouldDelete = false;
		// The rectangle uses the drawn width and height of the marker.
		Rect memoRect = new Rect(layout.leftMargin, layout.topMargin,
				layout.leftMargin + getWidth(), layout.topMargin
						+ getHeight());
		shouldDelete = Rect.intersects(rect, memoRect);
		// An overlapping marker is flagged and dimmed. An AlphaAnimation from 0.7 to 0.7, with
		// zero duration and fill-after, holds 70% opacity until clearAnimation runs.
		if (shouldDelete) {
			AlphaAnimation aa = new AlphaAnimation(0.7f, 0.7f);
			aa.setDuration(0);
			aa.setFillAfter(true);
			startAnimation(aa);
		}else{
			clearAnimation();
		}
	}

	@Override
	public boolean shouldDelete() {
		return shouldDelete;
	}

	@Override
	public void setShouldDelete(boolean shouldDelete) {
		this.shouldDelete = shouldDelete;
	}

	@Override
	public void cancleDelete() {
		shouldDelete = false;
		clearAnimation();
	}

	@Override
	public HashMap<String, Object> getAttribute() {
		// Writes back the current margins and page size, so the saved location matches the size it
		// is relative to and the next initial gives the same fractions.
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X",
				layout.leftMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y",
				layout.topMargin);
		attributeDictionary.put("InitialTargetSize.Width", parentWidth);
		attributeDictionary.put("InitialTargetSize.Height", parentHeight);
		return attributeDictionary;
	}

	@Override
	public String getIdentifier() {
		return null;
	}

	@Override
	public String getXFileName() {
		return null;
	}

	@Override
	public void setXFileName(String xFileName) {
	}

	@Override
	public void setLayout(int left, int top, int right, int bottom) {

	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		// Returning true keeps the GestureDetector tracking the gesture, so that long press and
		// single tap can be reported.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		if(this.attributeDictionary.containsKey("isAddedFromEditMode")&&!GlobalSetting.isEditBook){
			if(this.attributeDictionary.get("isAddedFromEditMode").equals("1")){
				return;
			}
		}
		// Hands this marker to the shared dialog before showing it, so the dialog knows which
		// marker to edit.
		Main.controller.webSearchChangeKeyDialogView.setWebSearchObject(webSearchObject);
		Main.controller.webSearchChangeKeyDialogView.show();
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		if (this.imageSection != null) {
			this.imageSection.sendSinglePageNote();
		}
		
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Runs before the event reaches onTouchEvent and gives the drag its starting
				// point. Raw screen coordinates are used because the marker moves under the finger
				// as its margins change. Returning false lets the event continue normally.
				start.set(event.getRawX(), event.getRawY());
				lastX = start.x;
	            lastY = start.y;
				break;

		}
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The down time lets ACTION_UP tell a click from a hold; page scrolling is
				// switched off so dragging the marker does not scroll the page.
				actionDownTime = Calendar.getInstance().getTimeInMillis(); 
				Main.ScrollView.setScrollEnable(false);
				break;
			case MotionEvent.ACTION_MOVE: {
				// objects added in edit mode stay fixed outside edit mode
				if(!this.attributeDictionary.containsKey("isAddedFromEditMode")||GlobalSetting.isEditBook
						||!this.attributeDictionary.get("isAddedFromEditMode").equals("1")){
					int moveX,moveY;
					// Moves by the change since the last event: going from raw X 400 to 410 adds
					// 10 to leftMargin.
					moveX = (int) (event.getRawX() - lastX);
					moveY = (int)(event.getRawY() -lastY);
					lastX = event.getRawX();
			        lastY = event.getRawY();
					layout.topMargin = layout.topMargin + moveY;
					layout.leftMargin = layout.leftMargin + moveX;
					centerPoint.x = layout.leftMargin + layout.width / 2.0f;
					centerPoint.y = layout.topMargin + layout.height / 2.0f;
					// The fractions are refreshed so a later reScaling keeps the dragged position.
					scaleX = (double) layout.leftMargin / parentWidth;
					scaleY = (double) layout.topMargin / parentHeight;

					requestLayout();
					iconImageView.requestLayout();
				}
				break;
			}
			case MotionEvent.ACTION_UP:
        		// Scrolling is restored on every release. A press under 200 ms opens
        		// SyncWebviewActivity for editing with the stored URL: a 150 ms tap opens it, a
        		// 300 ms hold or drag does not.
        		Main.ScrollView.setScrollEnable(true);
        		long pressDuration = Calendar.getInstance().getTimeInMillis() - actionDownTime;
        		if (pressDuration < MAX_CLICK_DURATION) {
				
					Intent OpenInternet = new Intent();
					OpenInternet.setClass(context,
							SyncWebviewActivity.class);

					Bundle bundle = new Bundle();
					bundle.putString("object", "WebSearchObject");
					bundle.putString("action", "edit");
					bundle.putString("NAVIGATETO", attributeDictionary.get("SearchUrl").toString());

					OpenInternet.putExtras(bundle);

					context.startActivity(OpenInternet);
				}
				// The page note is sent on every release, whether it was a click or a drag.
				if (this.imageSection != null) {
					this.imageSection.sendSinglePageNote();
				}
				
				
				break;
		}

		// Every event also goes to the GestureDetector, and its result is returned, so long press
		// and single tap are detected alongside the manual handling above.
		return GestureDetector.onTouchEvent(event);
	}


	public void setSearchUrl(String url) {
		attributeDictionary.put("SearchUrl", url);
	}
	
	public void setName(String name){
		attributeDictionary.put("SearchKey", name); 
		webSearchCueView.reSetText();
	}
	
	public String getName(){
		return attributeDictionary.get("SearchKey").toString();
	}
	
	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		this.parentHeight = parentHeight;
		this.parentWidth = parentWidth;
		layout.rightMargin = Integer.MIN_VALUE + 1;
		layout.bottomMargin = Integer.MIN_VALUE + 1;
		// The page size is stored first, then the margins come from the fractions: scaleY 0.2 on a
		// 1500-high page gives topMargin 300.
		layout.leftMargin = (int) ((double) this.parentWidth * scaleX);
		layout.topMargin = (int) ((double) this.parentHeight * scaleY);

		// Icon size follows the board's current scale ratio, applied to the pixel size computed in
		// initial.
		iconImageViewParams.width = (int)(iconSize[0] * Main.controller.motherBoardContainer.getScaleRatio());
		iconImageViewParams.height = (int)(iconSize[1] * Main.controller.motherBoardContainer.getScaleRatio());
		
		requestLayout();
	}
	
	public void release(){
	}

	@Override
	public void erase() {
	}

	@Override
	public boolean deleteAsk() {
		return true;
	}

	@Override
	public int getLayerIndex() {
		// LayerIndex is optional; without it, the marker reports layer 0.
		if (attributeDictionary.containsKey("LayerIndex"))
			return Integer
					.parseInt(attributeDictionary.get("LayerIndex").toString());
		return 0;
	}

}
