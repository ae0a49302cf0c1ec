/*
 * Shows a confirmation dialog asking whether updated meeting documents should be downloaded again,
 * and starts a batch download if the user accepts. The constructor creates the downloader, and the
 * setters pass it the update list, the online list and the room data. setParentLayout must be
 * called before build, because build attaches the dialog to that layout. Both buttons hide the
 * dialog by making it GONE, and it stays attached to the parent. OK also runs batchDownload on a
 * new background thread.
 */
package jalsanor.hamastars.ebook.MeetingHub.View;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MeetingHub.Web.MeetingHubDownloader;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 確認是否執行批次下載
 */
public class FileUpdateConfirmView {
	private String TAG = "FileUpdateConfirmView";
	private Context context=null;
	private RelativeLayout parentLayout=null;
	private MeetingHubDownloader downloader = null;
	private float scaledRatio = 1.0f;
	
	public BasicDialogView dialogView = null;
	private TextView messageTextView = null;
	private BlackTextButton okButton=null;
	private BlackTextButton cancelButton=null;
	
	/**
	 * Base sizes before scaling: textViewSize is in text-size units, and the width, height and
	 * margin are multiplied by a layout ratio in setSize.
	 */
	private float textViewSize = 20;
	private int buttonWidth = 70;
	private int textViewWidth = 250;
	private int textViewHeight = 80;
	private int margin = 5;

	private View.OnClickListener cancelButtonListener=new View.OnClickListener() {
		public void onClick(View v) {
			hide();
		}
	};
	
	
	private View.OnClickListener okButtonListener=new View.OnClickListener() {
		public void onClick(View v) {
			/** 執行下載 */
			new Thread(new Runnable(){public void run(){
				downloader.batchDownload();
			}}).start();
			hide();
		}
	};
	
	public FileUpdateConfirmView(Context context){
		this.context = context;
		downloader = new MeetingHubDownloader(context);
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
	}
	
	public void setParentLayout(RelativeLayout parentLayout){
		this.parentLayout = parentLayout;
	}
	
	/**
	 * Order matters here. The buttons are sized, the dialog measures itself with
	 * calculateNonScaledSize, the buttons receive the dialog's size, and then setSize rescales
	 * everything against the screen.
	 */
	public void build(){
		dialogView = new BasicDialogView(context);
		dialogView.setTitle(Utility.getString("fileUpdate", "會議文件更新"));
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogView.getContent().addView(linearLayout, lp1);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		parentLayout.addView(dialogView, lp2);
		
		messageTextView = new TextView(context);
		messageTextView.setText(Utility.getString("confirmfileUpdate", "部分會議文件已更新，是否要重新下載？"));
		messageTextView.setTextSize(textViewSize);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Provisional margin using the DPI ratio. setSize replaces these layout params with ones
		// based on the dialog-to-screen ratio.
		lp3.bottomMargin = (int)(margin*scaledRatio);
		linearLayout.addView(messageTextView, lp3);
		
		LinearLayout buttonLayoutOuter = new LinearLayout(context);
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutOuter.setOrientation(LinearLayout.VERTICAL);
		buttonLayoutOuter.setGravity(Gravity.CENTER);
		linearLayout.addView(buttonLayoutOuter, lp4);
		
		LinearLayout buttonLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutOuter.addView(buttonLayout,lp5);
		
		okButton = new BlackTextButton(context, Utility.getString("okMsg", "確定"),"blueButton"+File.separator);
		okButton.setButtonWidth(buttonWidth);
		okButton.setParentBoundedSize(Config.ScreenWidth,Config.ScreenHeight);
		okButton.setOnClickListener(okButtonListener);		
		LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp6.rightMargin = (int)(10*scaledRatio);
		buttonLayout.addView(okButton,lp6 );
		
		cancelButton = new BlackTextButton(context, Utility.getString("cancelMsg", "取消"),"blueButton"+File.separator);
		cancelButton.setButtonWidth(buttonWidth);
		cancelButton.setParentBoundedSize(Config.ScreenWidth,Config.ScreenHeight);
		cancelButton.setOnClickListener(cancelButtonListener);
		buttonLayout.addView(cancelButton);
		
		okButton.setSize();
		cancelButton.setSize();
		
		dialogView.calculateNonScaledSize();
		okButton.setParentSize(dialogView.getDialogWidth(), dialogView.getDialogHeight());
		cancelButton.setParentSize(dialogView.getDialogWidth(), dialogView.getDialogHeight());
		
		setSize();
	}
	
	private void setSize(){
		// ratio[0] scales the text size, and ratio[1] scales the box and margin. For example, with
		// ratio {1.5, 2}, the text becomes 30, the box 500×160 and the margin 10.
		float ratio[] = CheckDeviceLayout.scaledRatioOfView(dialogView.getDialogWidth(),dialogView.getDialogHeight(), Config.ScreenWidth,Config.ScreenHeight);
		messageTextView.setTextSize(textViewSize*ratio[0]);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int)(textViewWidth*ratio[1]),(int)(textViewHeight*ratio[1]));
		lp1.bottomMargin = (int)(margin*ratio[1]);
		messageTextView.setLayoutParams(lp1);
		// This second call truncates the scaled size to an int, and it is the value that takes
		// effect.
		messageTextView.setTextSize((int)(textViewSize*ratio[0]));
		okButton.setSize();
		cancelButton.setSize();
		dialogView.setSize();
	}
	
	/**
	 * 設定需要更新的文件清單
	 */
	public void setNeedUpdatedBookList(List<SellingBookData> sellingbookData){
		downloader.setNeedUpdatedBookList(sellingbookData);
	}
	
	/**
	 * 設定線上文件清單
	 */
	public void setWebBookList(ArrayList<HashMap<String, Object>> webBookList){
		downloader.setWebBookList(webBookList);
	}
	
	/**
	 * 設定會議室資訊
	 */
	public void setRoomInfo(HashMap<String, Object> roomData){
		downloader.setRoomInfo(roomData);
	}

	/**
	 * Requires build to have run first, since release dereferences dialogView.
	 */
	public void hide(){
		Utility.hideKeyboard(context);
		release();
	}
	
	public void release(){
		dialogView.setVisibility(View.GONE);
	}
}
