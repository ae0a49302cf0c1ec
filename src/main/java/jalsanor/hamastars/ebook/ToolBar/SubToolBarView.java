/*
 * Builds a draggable horizontal sub toolbar: a grip image on the left and a container of toolbar
 * buttons laid out in rows. build picks buttons from the global button-to-id map by the ids it is
 * given and places them. It then lowers the number of buttons per row until the bar fits the
 * screen width. setSize stretches the grip to the bar's measured height. A touch listener moves
 * the bar by rewriting its RelativeLayout margins, so the bar must sit inside a RelativeLayout
 * parent.
 */
package jalsanor.hamastars.ebook.ToolBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.List;

import jalsanor.hamastars.ebook.InitialLayoutView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.view.TextImageButton;

public class SubToolBarView extends LinearLayout {

	private final static String TAG = "SubToolBarView";
	/**
	 * Button this bar was opened from; setParentButton sets it and hide resets it to null.
	 */
	private TextImageButton parentButton = null;
	
	private RelativeLayout buttonContainer = null;
	private FrameLayout moveDottedBar = null;
	/**
	 * Pixel size of the grip bitmap, kept so setSize can scale the grip to the bar height without
	 * changing its aspect ratio.
	 */
	private int moveDottedBarWidth = 0;
	private int moveDottedBarHeight = 0;
	
	/**
	 * Offset from the finger to the bar's left and top margins, taken on ACTION_DOWN so the bar
	 * stays at the same spot under the finger while it moves.
	 */
	private int deltaXForDrag, deltaYForDrag;
	private ShapeDrawable shapeDrawable = null;
	private float shapeRadius = 6;
	
	public SubToolBarView(Context context)
	{
		super(context);
		
		float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("toolBarBgLandscape.png")));
		
		//=== Child Layout === //
		moveDottedBar = new FrameLayout(context);
		Bitmap dottedBarBitmap = LoadAssetsImage.loadBitmap("panelButton" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator + "moveDottedBar.png");
		moveDottedBarWidth = dottedBarBitmap.getWidth();
		moveDottedBarHeight = dottedBarBitmap.getHeight();
		moveDottedBar.setBackground(new BitmapDrawable(null, dottedBarBitmap));
		this.addView(moveDottedBar);
		
		buttonContainer = new RelativeLayout(context);
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		containerParams.topMargin = (int)(2 * scaledRatio);
		containerParams.bottomMargin = (int)(5 * scaledRatio);
		containerParams.rightMargin = containerParams.topMargin;
		this.addView(buttonContainer, containerParams);
		
		//=== Others === //
		this.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();

                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                RelativeLayout.LayoutParams params;
                
                switch (eventaction )
                { 
                    case MotionEvent.ACTION_DOWN:    // 按下事件，記錄按下時手指在螢幕的座標
                        params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        
                        // Zero left and top margins mean the bar has not been dragged yet, so it
                        // is put at its start spot: centered horizontally and lifted off the
                        // bottom by its bottom margin. Example: on an 800x600 screen, a 300x60 bar
                        // with bottom margin 20 gets left 250 and top 520.
                        if(params.leftMargin == 0 && params.topMargin == 0){ //如果 params 數值有問題則直接設置為初始位置
                        	int perLeft = params.bottomMargin;
                        	
                        	int top = Config.ScreenHeight - perLeft - v.getHeight();
                        	params = new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight());
                    		params.leftMargin = (Config.ScreenWidth - v.getWidth()) / 2;
                    		params.topMargin = top;
                    		v.setLayoutParams(params);
                        }

                        deltaXForDrag = x - params.leftMargin;
                        deltaYForDrag = y - params.topMargin;
                        
                        break;
                    case MotionEvent.ACTION_MOVE:    // 移動事件，將按下時離view四個邊的距離賦給params
                        params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        params.leftMargin = x - deltaXForDrag;
                        params.topMargin = y - deltaYForDrag;
                        // Very large negative right and bottom margins leave the bar room past the
                        // parent's right and bottom edges, so RelativeLayout does not squeeze it
                        // there while it is dragged.
                        params.rightMargin = (-2147483647);
                        params.bottomMargin = (-2147483647);
                        
                        v.setLayoutParams(params);
                        break;
                    case MotionEvent.ACTION_UP:
                    	params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    	// ACTION_DOWN treats zero margins as an unplaced bar, so a left margin of
                    	// 0 is nudged to 1; otherwise a bar dragged to the top-left corner would
                    	// jump back to its start spot on the next touch.
                    	if(params.leftMargin == 0){ //如果 params 數值會歸零變成初始位置，所以防止歸零
                    		params.leftMargin = 1;
                    		v.setLayoutParams(params);
                    	}
                    	
                        break;
                }
                return true;
            }
        });
		
		// Sizes the grip while the container is still empty; build calls setSize again once
		// buttons are in place.
		this.setSize();		
	}
	
	/**
	 * Adds to the container, in list order, each globally registered button whose function id
	 * appears in functionIds. Buttons matching no id are left out; button i sits at x = (size +
	 * gap) * i + gap, gap being a tenth of the button size. Example: size 50, gap 5, the third
	 * button sits at x = 115. A list too long for the screen's width goes on in rows below.
	 */
	public void build(List<Integer> functionIds)
	{
		build(functionIds, functionIds.size());
	}

	/** Builds the bar with buttonsInRow buttons in a row; a bar wider than the screen is built again with one fewer. */
	private void build(List<Integer> functionIds, int buttonsInRow)
	{
		DebugMessage.functionLog(TAG, "build");
		// Gap before each button: a tenth of the button size, cut to an int.
		int buttonInterval = (int)(Config.buttonSize * 0.1);
		buttonContainer.removeAllViews();
		
		for (TextImageButton button : GlobalSetting.toolBarButtonId.keySet())
		{
			for (int ii = 0; ii < functionIds.size(); ii++)
			{
				// The inner loop stops at the first matching index, so an id listed twice places
				// its button only at its first position.
				if (GlobalSetting.toolBarButtonId.get(button).intValue() == functionIds.get(ii).intValue())
				{
					// The row index is ii / buttonsInRow. With 4 buttons per row, index 5 goes to
					// column 1, row 1.
					button.setLayout((Config.buttonSize + buttonInterval) * (ii % buttonsInRow) + buttonInterval, 0, Config.buttonSize, Config.buttonSize, false);
					// a row is as high as a button with its label
					button.measure(0, 0);
					((RelativeLayout.LayoutParams) button.getLayoutParams()).topMargin = button.getMeasuredHeight() * (ii / buttonsInRow);
					button.setButtonImage();
					button.changeToUnPressedImage();
					
					// A view can have only one parent, so the button is taken off any layout that
					// held it before it is added here.
					if (button.getParent() != null) ((ViewGroup)button.getParent()).removeView(button);
					buttonContainer.addView(button);
					break;
				}
			}
		}
		
		this.setSize();
		this.measure(0, 0);
		// Each retry puts one fewer button in a row. At one button per row no retry happens, so
		// the recursion ends. An empty list gives 0 per row, never reaches the modulo, and stops
		// here.
		if (buttonsInRow > 1 && this.getMeasuredWidth() > Config.ScreenWidth)
			build(functionIds, buttonsInRow - 1);
	}
	
    public void setSize()
    {
    	float[] scaledRatio = CheckDeviceLayout.scaledRatioOfView(1, 1, -1, -1);
    	
    	// The grip is collapsed to 0x0 before measuring, so its old height does not feed back into
    	// the bar height.
    	moveDottedBar.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		this.measure(0, 0);
		int containerHeight = this.getMeasuredHeight();
		
		// A 20x80 grip in a bar 60 pixels high gets width 60 * 20 / 80 = 15.
		LinearLayout.LayoutParams dottedBarParams = new LinearLayout.LayoutParams((int)((float)containerHeight * moveDottedBarWidth / moveDottedBarHeight), containerHeight);
		dottedBarParams.leftMargin = (int)(5 * scaledRatio[1]);
		moveDottedBar.setLayoutParams(dottedBarParams);
    }
	
	public void show()
	{
		this.setVisibility(View.VISIBLE);
		this.bringToFront();
		
		InitialLayoutView.getSelf().replaceSubToolBarView();
	}
	
	public void hide()
	{
		this.setVisibility(View.GONE);
		parentButton = null;
	}
	
	public void setParentButton(TextImageButton parent)
	{ 
		parentButton = parent;
	}
	
	public TextImageButton getParentButton()
	{
		return parentButton;
	}
	
}
