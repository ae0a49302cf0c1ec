/*
 * Shows an overlay before exit that reminds the user to save notes. It lets the user add a
 * bookmark, save locally and exit, upload notes, or exit without saving. A BasicDialogView fills
 * this RelativeLayout, and BlackTextButtons are stacked vertically in its content area. The
 * overlay is shown and hidden by changing its visibility instead of opening a window. The
 * constructor finishes by sizing the dialog once with setSize.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.ToolBar.ToolBarButtonClickFunction;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;

/**
 * 離開前提醒儲存註記的對話框 view
 */
public class ExitConfirmView extends RelativeLayout {
	
	/**
	 * Written by setSize from the dialog size relative to the Config screen size.
	 */
	private float [] scaledRatio = null;
	
	private BasicDialogView dialogView = null;	
	/** 放置對話框內按鈕的容器 */
	private LinearLayout contentLayout = null;
	
	/**
	 * Shared width passed to each button, so the stacked buttons line up.
	 */
	private int buttonWidth = 280;
		
	private BlackTextButton createNewBookmark = null;
	
	private BlackTextButton saveLocalButton = null;

	private BlackTextButton saveLocalAndUploadButton = null;
	
	private BlackTextButton leaveButton = null;

	/**
	 * 建構子
	 */
	public ExitConfirmView(final Context context) {
		super(context);		
		
		// 設定基本對話框,
		dialogView = new BasicDialogView(context);		
		dialogView.setTitle("小提醒，您尚未儲存註記喔！");
		// 將基本對話框安排到 layout 上
		RelativeLayout.LayoutParams dialogViewLayout = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		dialogView.setDialogGravity(Gravity.CENTER);
		addView(dialogView, dialogViewLayout);			
		// 顯示對話框的內容
		// 將按鈕放在一個 LinearLayout
		contentLayout = new LinearLayout(context);		
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams	contentLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		dialogView.getContent().addView(contentLayout, contentLayoutParams);
				
		
		//########## 新增頁籤 ##########//
		createNewBookmark	= new BlackTextButton(context, "新增頁籤");
		createNewBookmark.setButtonWidth(buttonWidth);		
		LinearLayout.LayoutParams menuLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentLayout.addView(createNewBookmark, menuLayoutParams);
		
		createNewBookmark.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Hides the overlay first, so it is out of the way while the bookmark is added.
				hide();
				ToolBarButtonClickFunction.addBookMark();
			}			
		});
		
		
	
		//########## 只儲存在本地 ##########//
		saveLocalButton = new BlackTextButton(context, "儲存本機");
		saveLocalButton.setButtonWidth(buttonWidth);		
		contentLayout.addView(saveLocalButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		saveLocalButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Saves with false and then exits; the toast is only created after the exit call
				// returns.
				Main.controller.saveUserCreateObject(false);
				Main.main.exit();
				new ToastMsg(context, "儲存成功");
			}			
		});
		
		
		//########## 上傳記錄 ##########//		
		saveLocalAndUploadButton = new BlackTextButton(context, "上傳記錄");
		saveLocalAndUploadButton.setButtonWidth(buttonWidth);		
		
		LinearLayout.LayoutParams uploadLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// 只有老師能上傳記錄
		if(GlobalSetting.isTeacher)		
			contentLayout.addView(saveLocalAndUploadButton, uploadLayoutParams);
		
		saveLocalAndUploadButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Uploads without hiding the overlay or exiting.
				ToolBarButtonClickFunction.uploadNote(false);
			}			
		});
		
		
		//########## 直接離開 ##########//
		leaveButton = new BlackTextButton(context, "直接離開");
		leaveButton.setButtonWidth(buttonWidth);
		// Added without explicit params, so it gets the vertical LinearLayout default of
		// match-parent width and wrap-content height.
		contentLayout.addView(leaveButton);
		
		leaveButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {				
				// Exits without saving anything.
				Main.main.exit();
			}			
		});
		
				
	
		//########## 關閉對話框 ##########//
		dialogView.closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only hides the overlay, so it stays attached and show can bring it back.
				hide();
			}			
		});
		
		
		// Runs before setSize, which reads the dialog's width and height.
		dialogView.calculateNonScaledSize();
		setSize();
	}
	
	/**
	 * 顯示並把 view 放到最上層
	 */
	public void show() {
		// bringToFront makes the overlay draw above its siblings in the parent.
		setVisibility(VISIBLE);
		bringToFront();
	}
	
	/**
	 * 隱藏 view
	 */
	public void hide() {
		setVisibility(GONE);
	}
		
	/**
	 * 設定元件的大小
	 */
	public void setSize() {		
		scaledRatio = CheckDeviceLayout.scaledRatioOfView(
			   dialogView.getDialogWidth(), dialogView.getDialogHeight(), Config.ScreenWidth, Config.ScreenHeight);
		createNewBookmark.setSize();
		dialogView.setSize();
	}
	
	
}
