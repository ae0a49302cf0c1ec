/*
 * Shows an imported pdf, Word or PowerPoint file as a draggable icon on the whiteboard.
 * setAttributeDictionary must come before initial, which reads the saved position and reference
 * size from the dictionary, picks an icon bitmap by file extension, and keeps the position as
 * fractions (scaleX/scaleY) that reScaling turns back into margins for each new parent size.
 * onInterceptTouchEvent seeds the drag origin, and onTouchEvent moves the margins. On release, a
 * short tap opens the file through a FileProvider intent, and a longer press records the move with
 * the controller. getAttribute writes the current position and parent size back into the same
 * dictionary.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class ExternalFileObject extends LinearLayout implements ScaleAbleObject, GestureDetector.OnGestureListener,
UserCreateObject,WhiteboardObject{
	
	final String DEV ="ExternalFileObject";	
	private RelativeLayout.LayoutParams layout;
	private LinearLayout.LayoutParams iconImageViewParams=null;
	/**
	 * Icon width and height in pixels before the board's scale ratio; reScaling multiplies these
	 * into iconImageViewParams.
	 */
	private int [] iconSize;
	private ImageView iconImageView= null;
	public HashMap<String,Object> attributeDictionary;
	/**
	 * Position as a fraction of the parent size, e.g. x=300 on a 1200-wide reference gives 0.25,
	 * which a 1600-wide parent turns back into a left margin of 400.
	 */
	private double scaleX,scaleY;
	private int parentWidth,parentHeight;
	/**
	 * Only the first size of the icon's params; the reScaling call at the end of initial replaces
	 * it.
	 */
	private final int width =74; 
	private final int height =64;
	/**
	 * Snapshot of the bounds taken at ACTION_DOWN, handed to the controller as the before-state of
	 * the move.
	 */
	private RelativeLayout.LayoutParams previousLayoutParams=null;
	/**
	 * Raw screen coordinates of the previous touch; raw values are used so the deltas do not shift
	 * as the view itself moves under the finger.
	 */
	private float lastX,lastY;

	private boolean shouldDelete;
	private long actionDownTime;
	/**
	 * Milliseconds; a release sooner than this after ACTION_DOWN counts as a tap.
	 */
	private final int MAX_CLICK_DURATION =200;
	private PointF centerPoint ;	
	Context context ;	
	/**
	 * Holds this view so the touch handler can pass it to the controller.
	 */
	ExternalFileObject webSearchObject;

	ImageSection imageSection;
	GestureDetector GestureDetector;
	/**
	 * Builds only the gesture detector and empty state; the view has no child or position until
	 * setAttributeDictionary and initial run.
	 */
	public ExternalFileObject(Context context, ImageSection imageSection) {
		super(context);
		this.context = context;
		webSearchObject = this;
		this.imageSection = imageSection;

		GestureDetector = new GestureDetector(this);
		shouldDelete = false;
		centerPoint = new PointF();
		previousLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
															   RelativeLayout.LayoutParams.WRAP_CONTENT);
	}	
	public void setAttributeDictionary(HashMap<String,Object> att){
		attributeDictionary = att;		
	}

	public void initial(int parentWidth,int parentHeight) {
		setOrientation(LinearLayout.HORIZONTAL);
		layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Stored location divided by the reference size it was saved against, e.g. X=150 with
		// width 600 gives 0.25.
		scaleX = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString())/
				 Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString());
		scaleY = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString())/
				 Double.parseDouble(attributeDictionary.get("InitialTargetSize.Height").toString());
		// Provisional margins; reScaling at the end of initial recomputes them from scaleX/scaleY
		// for the actual parent size.
		layout.leftMargin = (int)Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString());
		layout.topMargin = (int)Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString());
		iconSize = new int[2];
		Bitmap bm = null;
		String fileType = ImportingBookOperation.getExtension(attributeDictionary.get("XFileName").toString());				
		if(fileType.equals("pdf")){
			bm = LoadAssetsImage.loadBitmap("objectIcon" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator +  "pdf.png");				
		}else if(fileType.equals("doc") || fileType.equals("docx")){
			bm = LoadAssetsImage.loadBitmap("objectIcon" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator +  "word.png");	
		}else if(fileType.equals("ppt") || fileType.equals("pptx")){
			bm = LoadAssetsImage.loadBitmap("objectIcon" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator +  "ppt.png");	
		}	
		// Half the bitmap size times the dpi ratio over 10 times the device size; bm.getWidth()/2
		// is integer division, so a 129-pixel bitmap counts as 64 before the float math.
		iconSize[0] = (int) (((float)(bm.getWidth()/2)*CheckDeviceLayout.scaledRatioByDpi()/10.0f)*((float)CheckDeviceLayout.getDeviceSize(context)));
		iconSize[1] = (int) (((float)(bm.getHeight()/2)*CheckDeviceLayout.scaledRatioByDpi()/10.0f)*((float)CheckDeviceLayout.getDeviceSize(context)));

		iconImageView = new ImageView(context);
		// Set as background so the bitmap stretches to whatever size reScaling gives the icon's
		// params.
		iconImageView.setBackgroundDrawable(new BitmapDrawable(bm));
		iconImageViewParams = new LinearLayout.LayoutParams(width,height);
		addView(iconImageView,iconImageViewParams);
					
		setLayoutParams(layout);
		
		this.parentWidth= parentWidth;
		this.parentHeight = parentHeight;
		// Needs iconImageViewParams and iconSize from above, since reScaling writes the icon size
		// into them.
		reScaling(parentWidth , parentHeight);
	}	
	
	@Override
	public void hitTest(Rect hitRect) {
		// Uses the icon's size, since layout.width/height may stay WRAP_CONTENT (negative) and
		// would give an empty rectangle.
		Rect ExternalFileObjectRect = new Rect(layout.leftMargin, layout.topMargin,
											   layout.leftMargin + iconImageViewParams.width, layout.topMargin + iconImageViewParams.height);				
		// Marks for deletion and dims the view to 70% opacity with a zero-length animation kept
		// after it ends; no overlap clears the dimming.
		shouldDelete = Rect.intersects(hitRect, ExternalFileObjectRect);
		if(shouldDelete){
			AlphaAnimation alpha = new AlphaAnimation(0.7f, 0.7f);
			alpha.setDuration(0);
	        alpha.setFillAfter(true);
	        startAnimation(alpha);
		}else{
			this.clearAnimation();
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
	
	/**
	 * Saves current margins with the current parent size, so a reload dividing X by Width gets
	 * back the same scaleX; initial parses via toString, so the Integer values stored here read
	 * back fine.
	 */
	@Override
	public HashMap<String,Object> getAttribute() {
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", layout.leftMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", layout.topMargin);	
		attributeDictionary.put("InitialTargetSize.Width", parentWidth);	
		attributeDictionary.put("InitialTargetSize.Height", parentHeight);
		return attributeDictionary;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Never intercepts; it only records where the finger went down so the first ACTION_MOVE
		// delta in onTouchEvent is measured from there.
		switch (ev.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				start.set(ev.getRawX(), ev.getRawY());
				lastX = start.x; 
				lastY = start.y; 
				break;				 
			default:
				break;
		} 
		return false;
	}	

	PointF start = new PointF();
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		int dx,dy;
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Start time for the tap test, scrolling of the main view disabled during the
				// drag, and the bounds snapshot for the undo step.
				actionDownTime = Calendar.getInstance().getTimeInMillis();
				Main.ScrollView.setScrollEnable(false);
				previousLayoutParams.leftMargin = layout.leftMargin;
				previousLayoutParams.topMargin = layout.topMargin;
				previousLayoutParams.width = layout.width;
				previousLayoutParams.height = layout.height;
				break;			
			case MotionEvent.ACTION_MOVE:
				// Delta since the last event, e.g. lastX 500 and raw X 512 give dx 12, so
				// leftMargin grows by 12.
				dx = (int)(event.getRawX() - lastX);
				dy = (int)(event.getRawY() - lastY);					
				lastX = event.getRawX();
				lastY = event.getRawY();	
				layout.topMargin+=dy;
				layout.leftMargin+=dx;
				centerPoint.x = layout.leftMargin+ layout.width/2.0f;
				centerPoint.y = layout.topMargin+ layout.height/2.0f;
				// Keeps the fractions in step with the drag so a later reScaling does not snap the
				// icon back.
				scaleX = (double) layout.leftMargin/parentWidth;
				scaleY = (double) layout.topMargin/parentHeight;
				requestLayout();
				iconImageView.requestLayout();
				break;
			case MotionEvent.ACTION_UP:
				// Re-enables the scrolling disabled at ACTION_DOWN before handling the tap or
				// drag.
				Main.ScrollView.setScrollEnable(true);
				// a short tap opens the file, otherwise the drag is recorded as an undo step
				if(Calendar.getInstance().getTimeInMillis()-actionDownTime < MAX_CLICK_DURATION ){
					String XFileName = attributeDictionary.get("XFileName").toString();
					// The file is read from the resource directory as its bare name plus ".dat".
					XFileName = FileOperation.getFileName(XFileName);
					File externalFile = new File(Config.getTargetDirectoryPath()
							+ File.separator + Config.ResourceDirectoryPath 
							+ File.separator + XFileName + ".dat");
					Intent extIntent = new Intent(Intent.ACTION_VIEW);	
					extIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Content URI under the authority "<package>.provider", which must match a
					// provider declared by the app; the read-grant flag above lets the viewer app
					// open it.
					Uri uri = FileProvider.getUriForFile(context,(context.getApplicationContext().getPackageName() + ".provider"),externalFile);
					String fileType = ImportingBookOperation.getExtension(attributeDictionary.get("XFileName").toString());	
					// MIME type chosen by the original extension; docx and pptx use the same types
					// as doc and ppt.
					if(fileType.equals("pdf")){
						extIntent.setDataAndType(uri, "application/pdf");						
					}else if(fileType.equals("doc") || fileType.equals("docx")){
						extIntent.setDataAndType(uri, "application/msword");						
					}else if(fileType.equals("ppt") || fileType.equals("pptx")){
						extIntent.setDataAndType(uri, "application/vnd.ms-powerpoint");						
					}
					// Starts the viewer only when some activity can handle the intent; otherwise
					// shows an alert with one neutral button.
					if(extIntent.resolveActivity(context.getPackageManager()) != null){
						context.startActivity(extIntent);
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("無相對應的程式可開啟");
						builder.setNeutralButton("確定", null);
						builder.show();						
					}				
				}else{
					Main.controller.addStateStep(webSearchObject, previousLayoutParams, layout,  0,0);
				}
				break;
			default:
				break;
		} 
		// onDown returns true, so the detector reports ACTION_DOWN as handled and this view keeps
		// getting the following move and up events.
		return GestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean deleteAsk() {
		return true;
	}
	
	@Override
	public void erase() {
	}	

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}	
	
	@Override
	public void onLongPress(MotionEvent e) {
	}	

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	
	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		this.parentHeight = parentHeight;
		this.parentWidth = parentWidth;
		// large negative right/bottom margins keep the icon from being squeezed at the parent's edges
		layout.rightMargin = -2147483647 ;
		layout.bottomMargin = -2147483647 ;
		layout.leftMargin = (int)(scaleX * (double)this.parentWidth);
		layout.topMargin = (int)(scaleY *(double) this.parentHeight);		
		// Icon size follows the board's current scale ratio, e.g. iconSize 64 at ratio 1.5 gives
		// 96 pixels.
		iconImageViewParams.width = (int) ((float)(iconSize[0]) * Main.controller.motherBoardContainer.getScaleRatio());
		iconImageViewParams.height = (int) ((float)(iconSize[1]) * Main.controller.motherBoardContainer.getScaleRatio());
		requestLayout();
	}	
	
	@Override
	public String getIdentifier() {
		return null;
	}

	@Override
	public int getLayerIndex() {
		// Defaults to layer 0 when the dictionary has no LayerIndex.
		if(attributeDictionary.containsKey("LayerIndex"))
			return Integer.parseInt(attributeDictionary.get("LayerIndex").toString());
		else
			return 0;
	}
	/**
	 * Sets absolute bounds, e.g. when an undo step is replayed; scaleX/scaleY follow the new
	 * position.
	 */
	public void setLayout(int x , int y, int w, int h){
		// Absolute margins replace the fractions, which are recomputed from the last parent size.
		layout.leftMargin=x;
		layout.topMargin=y;
		scaleX = (double) x/parentWidth;
		scaleY = (double) y/parentHeight;
		layout.width=w;
		layout.height=h;
		requestLayout();
	}

	@Override
	public String getXFileName() {
		return null;
	}
	
	@Override
	public void setXFileName(String ecbFileName) {
	}
	public void release() {
	}

}
