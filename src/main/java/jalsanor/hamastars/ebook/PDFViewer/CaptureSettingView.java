/*
 * Shows a full-screen overlay holding a dialog in which the user enters a start page and an end
 * page, then passes the inclusive list of pages to the viewer activity's pageSync. The constructor
 * calls build, which creates the widget tree and both buttons and ends by calling setSize. setSize
 * scales text sizes and field dimensions from the dialog's size relative to the screen. setMaxPage
 * must be called before OK is pressed, because maxPages starts at 0 and the range check then
 * rejects every page. Cancel always hides the overlay, while OK hides it only after a valid range.
 */
package jalsanor.hamastars.ebook.PDFViewer;

import android.app.AlertDialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.view.CustomEditText;

public class CaptureSettingView extends RelativeLayout {

	private final String TAG = "CaptureSettingView";
	private PDFViewerActivity pdfViewerActivity;
	
	private BasicDialogView dialogView = null;
	private LinearLayout contentLayout = null;
	
	private TextView sharedPageTextView = null;
	private CustomEditText startPageEditText = null;
	private TextView rangeNotation = null;
	private CustomEditText endPageEditText = null;
	private BlackTextButton okButton = null;
	private BlackTextButton cancelButton = null;
	/**
	 * Filled by setSize: index 0 scales text sizes, and index 1 scales widths, heights and
	 * margins.
	 */
	private float scaleRatio[];
	
	private float textSize = 20f; 
	/**
	 * Base sizes before scaling; for example, editTextWidth 80 with scaleRatio[1] of 1.5 gives a
	 * field 120 pixels wide.
	 */
	private int buttonWidth = 70;
	private int editTextWidth = 80;
	private int margin = 5;
	private int objectHeight = 40;
	
	/**
	 * Stays 0 until setMaxPage runs; at 0 any page of 1 or more fails the upper bound check in the
	 * OK handler.
	 */
	private int maxPages = 0;

	public CaptureSettingView(PDFViewerActivity pdfViewerActivity) {
		super(pdfViewerActivity);
		this.pdfViewerActivity = pdfViewerActivity;
		
		// Basic layout
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		this.build();
	}
	
	public void build() {
		// Init title view
		dialogView = new BasicDialogView(pdfViewerActivity);
		dialogView.setTitle(Utility.getString("shareSubScreen", "擷取分享"));
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		dialogView.setDialogGravity(Gravity.CENTER);
		this.addView(dialogView, layoutParams);

		// Init content view
		contentLayout = new LinearLayout(pdfViewerActivity);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		dialogView.getContent().addView(contentLayout, layoutParams);

        sharedPageTextView = new TextView(pdfViewerActivity);
        sharedPageTextView.setText(Utility.getString("pageRange", "頁碼範圍") + "：");
        sharedPageTextView.setTextColor(Color.BLACK);
        contentLayout.addView(sharedPageTextView);
        
        LinearLayout pagesLayout = new LinearLayout(pdfViewerActivity);
		pagesLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(pagesLayout);
		
		startPageEditText = new CustomEditText(pdfViewerActivity);
		startPageEditText.setTextColor(Color.BLACK);
		pagesLayout.addView(startPageEditText);
		
		rangeNotation = new TextView(pdfViewerActivity);
		rangeNotation.setTextColor(Color.BLACK);
		rangeNotation.setText("-");
		pagesLayout.addView(rangeNotation);
           
		endPageEditText = new CustomEditText(pdfViewerActivity);
		endPageEditText.setTextColor(Color.BLACK);
		pagesLayout.addView(endPageEditText);
        
        // Add button row
        FrameLayout buttonFrameLayout = new FrameLayout(pdfViewerActivity);
        android.widget.LinearLayout.LayoutParams linearLayoutParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.addView(buttonFrameLayout, linearLayoutParams);
        
        LinearLayout leftBottomLayout = new LinearLayout(pdfViewerActivity);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        buttonFrameLayout.addView(leftBottomLayout, frameLayoutParams);
	       
	    // Init buttons
        okButton = new BlackTextButton(pdfViewerActivity, Utility.getString("synchronize", "同步"));
        okButton.setButtonWidth(buttonWidth);
        okButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
        okButton.setOnClickListener(okBtnListener);
        leftBottomLayout.addView(okButton);
        
        cancelButton = new BlackTextButton(pdfViewerActivity, Utility.getString("cancelMsg", "取消"));
        cancelButton.setButtonWidth(buttonWidth);
        cancelButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
        cancelButton.setOnClickListener(cancelButtonListener);
        leftBottomLayout.addView(cancelButton);
        
        // Buttons are sized before the dialog computes its non-scaled size, and the resulting
        // dialog width and height are then given to both buttons as their parent size.
        okButton.setSize();
        cancelButton.setSize();
		dialogView.calculateNonScaledSize();
		okButton.setParentSize(dialogView.getDialogWidth(), dialogView.getDialogHeight());
		cancelButton.setParentSize(dialogView.getDialogWidth(), dialogView.getDialogHeight());
		
		this.setSize();
	}
	
	public void setSize() {
		// Derived from the dialog's size against the screen's size; every size set below in this
		// method multiplies a base value by one of these two entries.
		scaleRatio = CheckDeviceLayout.scaledRatioOfView(dialogView.getDialogWidth(), dialogView.getDialogHeight(), Config.ScreenWidth, Config.ScreenHeight);
		
		// Scale text sizes and page field dimensions
		   sharedPageTextView.setTextSize(textSize * scaleRatio[0]);
		   // Each page field gets a scaled width, height and bottom margin; with a ratio of 1 this
		   // is 80 by 40 pixels with a 5-pixel margin.
		   LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (editTextWidth * scaleRatio[1]), (int) (objectHeight * scaleRatio[1]));
		      layoutParams.bottomMargin = (int) (margin * scaleRatio[1]);
		      startPageEditText.setTextSize(textSize * scaleRatio[0]);
		      startPageEditText.setLayoutParams(layoutParams);
		      
		      // Set range notation between startPage & endPage
		      rangeNotation.setTextSize(textSize * scaleRatio[0]);
		      LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		      // Equal left and right margins of base 5 keep the dash spaced from both page fields.
		      layoutParams2.rightMargin = (int) (5 * scaleRatio[1]);
		      layoutParams2.leftMargin = (int) (5 * scaleRatio[1]);
		      rangeNotation.setLayoutParams(layoutParams2);
		      
		      // A new params object is built here, so the two fields do not share one instance.
		      layoutParams = new LinearLayout.LayoutParams((int) (editTextWidth * scaleRatio[1]), (int) (objectHeight * scaleRatio[1]));
		      layoutParams.bottomMargin = (int) (margin * scaleRatio[1]);
		      endPageEditText.setTextSize(textSize * scaleRatio[0]);
		   endPageEditText.setLayoutParams(layoutParams);
        
        // Buttons and the dialog are resized again after the content fields have taken their new
        // sizes.
        okButton.setSize();
        cancelButton.setSize();
        dialogView.setSize();
	}
	
	public void setMaxPage(int maxPages) {
		this.maxPages = maxPages;
	}

	// 確定按鈕
	private OnClickListener okBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			List<Integer> pages = new ArrayList<Integer>();
			try {
				// Empty or non-numeric text makes parseInt throw, which the catch below turns into
				// an error alert.
				int sP = Integer.parseInt(startPageEditText.getText().toString());
				int eP = Integer.parseInt(endPageEditText.getText().toString());
				// Both ends must lie in 1..maxPages; with maxPages 10, an entry of 0 or 11 shows
				// "1~10" and leaves the dialog open without syncing.
				if(sP < 1 || sP > maxPages || eP < 1 || eP > maxPages){
					new AlertDialog.Builder(pdfViewerActivity)
					.setMessage(Utility.getString("page", "頁碼") + " 1~" + maxPages)
                    .setPositiveButton(Utility.getString("okMsg", "確定"), null)
                    .show();
		    		return;
				}
				
				// A reversed range is accepted by swapping its ends: start 7 and end 3 become
				// pages 3 to 7.
				if(sP > eP){
					int temp = eP;
					eP = sP;
					sP = temp;
				}
				// Inclusive on both ends, so equal ends yield a single page.
				for(int i=sP; i<=eP; i++) pages.add(i);
			} catch (Exception e) {
				// Any exception in parsing is logged, shown as a page error alert, and returns
				// early so the dialog stays visible.
				Log.e("Exception", " " + e.toString());
				new AlertDialog.Builder(pdfViewerActivity)
				.setMessage(Utility.getString("page", "頁碼") + " " + Utility.getString("error", "錯誤"))
                .setPositiveButton(Utility.getString("okMsg", "確定"), null)
                .show();
				return;
			}
			
			// Reached only after validation, so the list holds at least one page.
			pdfViewerActivity.pageSync(pages);
			hide();
		}
	};

	// 取消按鈕
	private OnClickListener cancelButtonListener = new OnClickListener() {
		public void onClick(View v) {
			hide();
		}
	};
	
	public void show() {
		this.setVisibility(View.VISIBLE);
		// Moves the overlay above its sibling views so the dialog is not hidden behind other
		// content.
		this.bringToFront();
	}

	public void hide() {
		this.setVisibility(View.GONE);
	}
}
