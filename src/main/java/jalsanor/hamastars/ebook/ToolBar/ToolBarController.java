/*
 * Creates the toolbar views held in shared fields of Main.controller and mounts them, inside
 * toolBarFlipper, onto Main.mainLayout. A rebuild detaches the old scroll views and empties the
 * reused flipper. It then makes a vertical ScrollView for the side bar and a HorizontalScrollView
 * for the top bar, and hides whichever one Config.buttonSide does not use. Buttons are built once
 * into global tables and only resized on later rebuilds. Last, the flipper is offset so the bar
 * starts off screen with only the display button showing.
 */
package jalsanor.hamastars.ebook.ToolBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ButtonSide;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class ToolBarController {
	
	private static final String TAG = "ToolBarController";

	//region == Initial ==
	private Context context = null;
	/**
	 * Dpi scale read once at construction and used to size the display button.
	 */
	private float scaledRatio = 1;
	
	//因為控制ToolBar捲動 => 上方ToolBar多包了一層, 一個ScrollView
	
	public ToolBarController(Context c){
		context = c;
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
	}

	/** 初始化ToolBar */
	public void initialToolBar(){
		
		DebugMessage.functionLog(TAG, "initialToolBar");
		
		if(Main.controller.toolBar != null){
			Main.controller.toolBar.removeAllViews();
			// The old scroll view is taken out of its parent before a new one replaces it in the
			// shared field.
			if(Main.controller.toolBarScroll.getParent() != null) ((ViewGroup)Main.controller.toolBarScroll.getParent()).removeView(Main.controller.toolBarScroll);
		}
		
		if(Main.controller.topToolBar != null){
			Main.controller.topToolBar.removeAllViews();
			if(Main.controller.topToolBarScroll.getParent() != null) ((ViewGroup)Main.controller.topToolBarScroll.getParent()).removeView(Main.controller.topToolBarScroll);
		}
		
		if(Main.controller.toolBarFlipper != null){
			Main.controller.toolBarFlipper.removeAllViews();
			if(Main.controller.toolBarFlipper.getParent() != null) ((ViewGroup)Main.controller.toolBarFlipper.getParent()).removeView(Main.controller.toolBarFlipper);
			// The flipper object is kept and reused; when Config.hideToolBar is set it stays gone
			// after it is mounted again.
			if (Config.hideToolBar) Main.controller.toolBarFlipper.setVisibility(View.GONE);
		}
		
		//=== 創建main ToolBar ===//
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		Main.controller.toolBarScroll = new ScrollView(context);
		Main.controller.toolBarScroll.setLayoutParams(scrollParams);
		// A generated id lets the display button be laid out relative to this scroll view.
		Main.controller.toolBarScroll.setId(View.generateViewId());
		
		Main.controller.toolBar = new RelativeLayout(context);
		Main.controller.toolBarScroll.addView(Main.controller.toolBar);
		Bitmap bitmap = LoadAssetsImage.loadBitmap("toolBarBg.png");
		Main.controller.toolBar.setBackground(new BitmapDrawable(null, bitmap));
		if (Config.buttonSide.equals(GlobalSetting.ButtonSide.top)) Main.controller.toolBar.setVisibility(View.GONE);
		
		//=== 創建top ToolBar ===//
		RelativeLayout.LayoutParams topScrollParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		Main.controller.topToolBarScroll = new HorizontalScrollView(context);
		Main.controller.topToolBarScroll.setLayoutParams(topScrollParams);
		Main.controller.topToolBarScroll.setId(View.generateViewId());
		
		Main.controller.topToolBar = new RelativeLayout(context);
		Main.controller.topToolBarScroll.addView(Main.controller.topToolBar);
		if (Config.buttonSide.equals(GlobalSetting.ButtonSide.left) || Config.buttonSide.equals(GlobalSetting.ButtonSide.right)) Main.controller.topToolBar.setVisibility(View.GONE);
		bitmap = LoadAssetsImage.loadBitmap("toolBarBgLandscape.png");
		Main.controller.topToolBar.setBackground(new BitmapDrawable(null, bitmap));
		
		//=== 創建 toolBarDisplayButton===//
		if(Main.controller.toolBarDisplayButton != null) {
			Main.controller.toolBarDisplayButton.removeAllViews();
			if(Main.controller.toolBarDisplayButton.getParent() != null) ((ViewGroup)Main.controller.toolBarDisplayButton.getParent()).removeView(Main.controller.toolBarDisplayButton);
			
			// The new display button's layout rules point at the ids of the fresh scroll views, so
			// this step must come after those views are created.
			Main.controller.toolBarDisplayButton = new ToolBarDisplayButton(context);
			toolBarDisplayInitial();
		}
		// On the right side the display button has no RIGHT_OF rule and sits at the container's
		// left edge, so the side bar is shifted right by the button's width to sit beside it.
		if(Config.buttonSide == ButtonSide.right) scrollParams.leftMargin = Main.controller.toolBarDisplayButton.getLayoutParams().width;
		
		// 構建 button ToolBar
		Main.controller.toolBarController.initialButtons();
		
		//=== 將 所有View 放入 toolBarFlipper===//
		RelativeLayout buttonsScroll = new RelativeLayout(context);
		buttonsScroll.addView(Main.controller.toolBarDisplayButton);
		buttonsScroll.addView(Main.controller.toolBarScroll);
		buttonsScroll.addView(Main.controller.topToolBarScroll);
		Main.controller.toolBarFlipper.addView(buttonsScroll);
		
		//=== replace Main.controller.toolBar ===//
		RelativeLayout.LayoutParams flipperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(Config.buttonSide == ButtonSide.left){
			// The flipper is pulled left by the full bar width, so only the display button to its
			// right is on screen. Two columns of 60 give -120.
			flipperParams.leftMargin = - (Config.buttonColumnNum * Config.buttonSize);
			flipperParams.topMargin = 0;
		}else if(Config.buttonSide == ButtonSide.right){
			// The flipper starts one button width before the screen's right edge; the very large
			// negative right margin lets it reach past that edge at full size.
			flipperParams.leftMargin = Config.ScreenWidth - Main.controller.toolBarDisplayButton.getLayoutParams().width;
			flipperParams.rightMargin = (-2147483647);
			flipperParams.topMargin = 0;
		}else{
			flipperParams.leftMargin = 0;
			Main.controller.topToolBarScroll.measure(0, 0);
			// The top bar is measured here, before any layout pass, and the flipper is lifted by
			// that height so only the display button below it shows.
			flipperParams.topMargin = - Main.controller.topToolBarScroll.getMeasuredHeight();
		}
		Main.mainLayout.addView(Main.controller.toolBarFlipper, flipperParams);
		Main.controller.toolBarFlipper.bringToFront();
		// The display button is hidden and a tap is simulated to slide the bar in; onSingleTapUp
		// never reads its event, so null is passed.
		if (Config.toolBarShowDefault) {
			Main.controller.toolBarDisplayButton.setVisibility(View.GONE);
			Main.controller.toolBarDisplayButton.onSingleTapUp(null);
		}
	}
	
	public void initialButtons() {
		
		DebugMessage.functionLog(TAG, "initialButtons");
		
		// 先清空buttonToolBar
		if(Main.controller.topToolBar != null) Main.controller.topToolBar.removeAllViews();
		if(Main.controller.toolBar != null) Main.controller.toolBar.removeAllViews();
		
		// The order is chosen on every call, but this method reads it only when the button tables
		// are first built.
		if (GlobalSetting.isTeacher) Config.buttonOrder = Config.buttonTeacherOrder;
		else Config.buttonOrder = Config.buttonStudentOrder;
		DebugMessage.informationLog(TAG, "initialButtons", "按鈕排列 = " + Config.buttonOrder);
		
		boolean isFirstBuild = false;
		// A null table marks the first build; the id table and the buttons are created once and
		// kept across rebuilds.
		if (GlobalSetting.toolBarButtonArrays == null) {
			isFirstBuild = true;
			GlobalSetting.toolBarButtonArrays = new HashMap<>();
			Utility.setToolBarButtonArrays(Config.buttonOrder, GlobalSetting.toolBarButtonArrays);
			
			// 構建按鈕
			Main.controller.buttonController.initToolBarButtons(Main.controller.toolBarButtonClickFunction);
		}
		Main.controller.buttonController.setToolBarButtonSize();
		
		// 只在第一次載入時設置按鈕圖片
		if (isFirstBuild) Main.controller.buttonController.buttonImageControl(null);
	}
	
	/**按鈕的其他參數設定, 及初始化需要用到的物件 */
	public void toolBarDisplayInitial(){
		
		String buttonName;
		float scaledRatio = this.scaledRatio;
		// Both branches below replace this 50x50 size.
		RelativeLayout.LayoutParams usedParams = new RelativeLayout.LayoutParams(50, 50);
		String buttonPrefix = "toolBarDisplayButton" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator;
		
		// Top: a 34x37 button placed below the top bar, 20 units from the left. Sides: a 37x34
		// button placed 20 units down. At scale 1.5 the top button is 51x55 after truncation.
		if(Config.buttonSide == ButtonSide.top) {
			
			buttonName = "topOut.png";
			usedParams.width = (int) (34 * scaledRatio);
			usedParams.height = (int) (37 * scaledRatio);
			
			usedParams.leftMargin = (int) (20 * scaledRatio);
			usedParams.topMargin = 0;
			usedParams.addRule(RelativeLayout.BELOW, Main.controller.topToolBarScroll.getId());
			Main.controller.toolBarDisplayButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap(buttonPrefix + buttonName)));
		}else {
			
			usedParams.width = (int) (37 * scaledRatio);
			usedParams.height = (int) (34 * scaledRatio);
			
			// The right-side button gets no horizontal rule, so it sits at the container's left
			// edge; the left-side button is placed right of the side bar.
			if (Config.buttonSide == ButtonSide.right) {
				buttonName = "rightOut.png";
				Main.controller.toolBarDisplayButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap(buttonPrefix + buttonName)));
			} else {
				buttonName = "leftOut.png";
				usedParams.addRule(RelativeLayout.RIGHT_OF, Main.controller.toolBarScroll.getId());
				Main.controller.toolBarDisplayButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap(buttonPrefix + buttonName)));
			}
			
			usedParams.leftMargin = 0;
			usedParams.topMargin = (int) (20 * scaledRatio);
		}
		
		Main.controller.toolBarDisplayButton.initial(usedParams);
		// Height is passed first, to match setParentWH(h, w).
		Main.controller.toolBarDisplayButton.setParentWH(Config.ScreenHeight, Config.ScreenWidth);
	}
	//endregion
	
	//region == reset ToolBar ==
	
	public void resetToolBar(){
		
		// Landscape puts the bar on the left; portrait or square puts it on top.
		if (Config.ScreenWidth > Config.ScreenHeight) Config.buttonSide = GlobalSetting.ButtonSide.left;
		else Config.buttonSide = GlobalSetting.ButtonSide.top;
		
		// Marked as hidden because the rebuilt flipper starts off screen.
		Main.controller.toolBarIsShowed = false;
		initialToolBar();
	}
}
