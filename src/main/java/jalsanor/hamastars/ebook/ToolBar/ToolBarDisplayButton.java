/*
 * A handle that slides the toolbar flipper in and out. Every touch is intercepted: the press point
 * is saved, and moves drag the handle along the bar's edge. The same events go to a
 * GestureDetector, whose single-tap callback toggles Main.controller.toolBarIsShowed, moves the
 * flipper with a 400 ms slide and swaps the arrow image. Drags edit the params given to initial in
 * place, so initial must run before any touch arrives.
 */
package jalsanor.hamastars.ebook.ToolBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.io.File;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ButtonSide;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class ToolBarDisplayButton extends RelativeLayout implements GestureDetector.OnGestureListener{
	
	String DEV = "ToolBarDisplayButton";
	GestureDetector GestureDetector;
	private int parentHeight, parentWidth;
	private float lastX, lastY;
	Context context;
	
	RelativeLayout.LayoutParams initialParams;
	private RelativeLayout.LayoutParams params;
	
	private Bitmap topOutBitmap, topInBitmap, leftOutBitmap, leftInBitmap;
	
	public ToolBarDisplayButton(Context context) {
		super(context);
		GestureDetector = new GestureDetector(this);
		this.context = context;
		
		String buttonPrefix = "toolBarDisplayButton" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator;
		// A teaching-cloud student who is not editing a book gets a separate image set; everyone
		// else gets images from the version folder.
		if (Config.isTeachingCloud && !GlobalSetting.isEditBook && GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Student) {
			topOutBitmap = LoadAssetsImage.loadBitmap("tool042b.png");
			topInBitmap = LoadAssetsImage.loadBitmap("tool041b.png");
			leftOutBitmap = LoadAssetsImage.loadBitmap("tool07b.png");
			leftInBitmap = LoadAssetsImage.loadBitmap("tool071b.png");
		} else {
			topOutBitmap = LoadAssetsImage.loadBitmap(buttonPrefix + "topOut.png");
			topInBitmap = LoadAssetsImage.loadBitmap(buttonPrefix + "topIn.png");
			leftOutBitmap = LoadAssetsImage.loadBitmap(buttonPrefix + "leftOut.png");
			leftInBitmap  = LoadAssetsImage.loadBitmap(buttonPrefix + "leftIn.png");
		}
	}
	
	public void setParentWH(int h, int w){
		parentWidth = w;
		parentHeight = h;
	}

	public void initial(RelativeLayout.LayoutParams params){
		this.setLayoutParams(params);
		this.params = params;
	}
	public boolean onInterceptTouchEvent(MotionEvent e) {
	      // Masking drops the pointer index, so multi-touch actions compare equal to the plain
	      // constants.
	      final int motionevent = e.getAction() & MotionEvent.ACTION_MASK; 

	      switch ( motionevent ) 
	      { 
	        case MotionEvent.ACTION_DOWN: 
        		lastX =  e.getRawX();
        		lastY = e.getRawY();
	        break;
	      } 
	      // Returning true sends the whole gesture to onTouchEvent and keeps it from any child.
	      // The press point is saved here because onTouchEvent has no ACTION_DOWN case.
	      return true;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	
        final int motionevent = event.getAction() & MotionEvent.ACTION_MASK; 
        switch (motionevent) 
        {
            case MotionEvent.ACTION_MOVE:
            	 Log.e("ACTION_MOVE"," ");
            	// Offsets are measured from the previous event, not from the press.
            	int offsetX = (int) (event.getRawX() - lastX);
            	int offsetY = (int) (event.getRawY() - lastY);
            	
            	lastX =  event.getRawX();
        		lastY = event.getRawY();

            	if (Config.buttonSide == ButtonSide.top) {
            		params.leftMargin += offsetX;
            		// A step that would bring the handle within 50 pixels of either end is undone,
            		// not clamped. Example: on a screen 800 wide, a handle 51 wide keeps
            		// leftMargin between 50 and 699.
            		if (params.leftMargin < 50 || params.leftMargin + params.width + 50 > Config.ScreenWidth) params.leftMargin -= offsetX;
            	} else if ((Config.buttonSide == ButtonSide.left) || (Config.buttonSide == ButtonSide.right)) {
            		params.topMargin += offsetY;
            		if (params.topMargin < 50 || params.topMargin + params.height + 50 > Config.ScreenHeight) params.topMargin -= offsetY;
            	}
            	
            	this.setLayoutParams(params);
            	this.requestLayout();
            	break;
        }
    	// onDown returns true, so the detector consumes the press and the later moves and the tap
    	// keep coming to this view.
    	return GestureDetector.onTouchEvent(event);
    }
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// New params with zero margins; for the right side neither branch below runs, and the
		// flipper gets these params unchanged.
		RelativeLayout.LayoutParams flipperLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (Config.buttonSide == ButtonSide.top) {
			if(Main.controller.toolBarIsShowed){
				Main.controller.toolBarIsShowed = false;
				// The layout moves at once, and the animation starts one bar height below the new
				// spot, so the bar appears to slide up from where it was.
				TranslateAnimation animation = new TranslateAnimation(0, 0, Main.controller.topToolBarScroll.getHeight(), 0);
				animation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(animation);
				
				flipperLayoutParams.leftMargin = 0;
				flipperLayoutParams.topMargin = - Main.controller.topToolBarScroll.getHeight();
				this.setBackgroundDrawable(new BitmapDrawable(topOutBitmap));
			}else{
				Main.controller.toolBarIsShowed = true;
				TranslateAnimation animation = new TranslateAnimation(0, 0, - Main.controller.topToolBarScroll.getHeight(), 0);
				animation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(animation);
				flipperLayoutParams.leftMargin = 0;
				flipperLayoutParams.topMargin = 0;
				this.setBackgroundDrawable(new BitmapDrawable(topInBitmap));
			}
		} else if (Config.buttonSide == ButtonSide.left) {
			if(Main.controller.toolBarIsShowed){
				Main.controller.toolBarIsShowed = false;
				// Hiding shifts the flipper left by the side bar's width; the animation starts
				// from the old spot, so the bar slides out.
				TranslateAnimation animation = new TranslateAnimation(Main.controller.toolBarScroll.getWidth(), 0, 0, 0);
				animation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(animation);
				flipperLayoutParams.leftMargin = - Main.controller.toolBarScroll.getWidth();
				flipperLayoutParams.topMargin = 0;
				this.setBackgroundDrawable(new BitmapDrawable(leftOutBitmap));
			}else{
				Main.controller.toolBarIsShowed = true;
				TranslateAnimation animation = new TranslateAnimation(- Main.controller.toolBarScroll.getWidth(), 0, 0, 0);
				animation.setDuration(400);
				Main.controller.toolBarFlipper.startAnimation(animation);
				flipperLayoutParams.leftMargin = 0;
				flipperLayoutParams.topMargin = 0;
				this.setBackgroundDrawable(new BitmapDrawable(leftInBitmap));
			}
		}
		Main.controller.toolBarFlipper.setLayoutParams(flipperLayoutParams);
		
		return true;
	}
	
	/**
	 * Recycled bitmaps can't be drawn, and onSingleTapUp builds drawables from these fields, so
	 * call release only once the handle is no longer used.
	 */
	public void release(){
		topOutBitmap.recycle();
		topInBitmap.recycle();
		leftOutBitmap.recycle();
		leftInBitmap.recycle();
		
		topOutBitmap = null;
		topInBitmap = null;
		leftOutBitmap = null;
		leftInBitmap  = null;
	}
	


	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
}
