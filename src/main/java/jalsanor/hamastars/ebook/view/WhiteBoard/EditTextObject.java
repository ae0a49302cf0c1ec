/*
 * A movable text box on the whiteboard that switches between an editable field and a read-only
 * label. In edit mode the EditText and a settings button show; a text watcher copies each change
 * into the label. Leaving edit mode hides the keyboard and writes the label's on-screen bounds
 * into attr's "rect". Touches drag the box by changing its RelativeLayout margins when the board's
 * drawMode is 1, and scrolling of the main view is turned off for the length of the touch.
 */
package jalsanor.hamastars.ebook.view.WhiteBoard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class EditTextObject extends WhiteBoardObject implements GestureDetector.OnGestureListener {
	
	private final String DEV = "EditTextObject";
	private DrawWhiteBoardView drawWhiteBoardView = null;

	private Context context;
	
	private GestureDetector gestureDetector;
	private EditTextObject editTextObject;
	private RelativeLayout mainLayout = null;
	/**
	 * DRAG only between a single-finger down in drawMode 1 and the next up or extra pointer.
	 */
	private int mode = NONE;
	/**
	 * Raw screen coordinates of the first touch, used because the view itself moves while
	 * dragging.
	 */
	private Point firstTouchedPoint = null;
	private Point originalLocation = null;

	private RelativeLayout settingButton = null;
	private TextEditView textEditView = null;
	
	public static final int NONE = 0;
	public static final int DRAG = 1;
	public EditText editText;
	public TextView textText;

	
	public EditTextObject(final Context context, DrawWhiteBoardView drawWhiteBoardView) {
		super(context);
		
		gestureDetector = new GestureDetector(context,this);
		
		this.drawWhiteBoardView = drawWhiteBoardView;
		this.context = context;
		editTextObject = this;
		
	
		firstTouchedPoint = new Point();
		originalLocation = new Point();

		mainLayout = new RelativeLayout(context);
		this.addView(mainLayout);
		
		settingButton = new RelativeLayout(context);
		settingButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard"+ File.separator +"setting.png")));
		RelativeLayout.LayoutParams settingButtonParams = new RelativeLayout.LayoutParams((int)(25 * CheckDeviceLayout.scaledRatioByDpi()),(int)(25 * CheckDeviceLayout.scaledRatioByDpi()));
		settingButton.setLayoutParams(settingButtonParams);
		settingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds the edit panel on first click only and adds it to the main layout; later
				// clicks show the same panel again.
				if(textEditView == null)
				{
					textEditView = new TextEditView(context,editTextObject);
					Main.mainLayout.addView(textEditView);
				}
				textEditView.show();
			}
		});
		settingButton.setVisibility(View.GONE);
		mainLayout.addView(settingButton);
		
		// Sits 25 scaled units below the top so the settings button above it does not cover the
		// text.
		RelativeLayout textLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.topMargin = (int) (25  * CheckDeviceLayout.scaledRatioByDpi());
		textLayout.setLayoutParams(textLayoutParams);

		mainLayout.addView(textLayout);
		
		editText = new EditText(context);
		editText.setBackgroundColor(Color.TRANSPARENT);		
		editText.setTextColor(Color.BLACK);
		editText.setPadding(1, 1, 1, 1);
		editText.setGravity(Gravity.TOP | Gravity.LEFT);
	    editText.setTextSize(20);
		editText.setHint(" ");
	    textLayout.addView(editText);
		// The object starts in display mode: label visible, editor and settings button hidden.
		editText.setVisibility(View.GONE);
		
		textText = new TextView(context);
		textText.setPadding(1, 1, 1, 1);
		textText.setGravity(Gravity.TOP | Gravity.LEFT);
		textText.setTextSize(20);
	    textLayout.addView(textText);

		setEvent();
	}
	
	public void setEdit(boolean edit)
	{
		if(edit)
		{
			textText.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			settingButton.setVisibility(View.VISIBLE);
		}
		else
		{
			textText.setVisibility(View.VISIBLE);
			editText.setVisibility(View.GONE);
			settingButton.setVisibility(View.GONE);
			Utility.hideKeyboard(context);
			
			// store the displayed text bounds below the setting button
			textText.measure(0, 0);
			Rect rect = (Rect) attr.get("rect");
			rect.left = ((RelativeLayout.LayoutParams) editTextObject.getLayoutParams()).leftMargin;
			// Adds the same 25-unit offset used for textLayout, so the rect covers the text rather
			// than the settings button.
			rect.top = ((RelativeLayout.LayoutParams) editTextObject.getLayoutParams()).topMargin + (int) (25  * CheckDeviceLayout.scaledRatioByDpi());
			rect.right = rect.left + textText.getMeasuredWidth();
			rect.bottom = rect.top + textText.getMeasuredHeight();
			attr.put("rect", rect);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		{
			Main.ScrollView.setScrollEnable(false);
			drawWhiteBoardView.hasTouchEditText = true;
			firstTouchedPoint.x = (int)event.getRawX();
			firstTouchedPoint.y = (int)event.getRawY();
			originalLocation.x = ((RelativeLayout.LayoutParams) editTextObject.getLayoutParams()).leftMargin;
			originalLocation.y = ((RelativeLayout.LayoutParams) editTextObject.getLayoutParams()).topMargin;		
			// Only drawMode 1 allows dragging; in other modes the touch still sets
			// hasTouchEditText and stops scrolling.
			if(drawWhiteBoardView.drawMode == 1)
			{
				mode = DRAG;
			}
			
			break;
		}
		
		
		// A second finger ends any drag and clears the board's flag.
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			drawWhiteBoardView.hasTouchEditText = false;
			mode = NONE;
			break;
		}
		
		case MotionEvent.ACTION_POINTER_UP:
		{
			drawWhiteBoardView.hasTouchEditText = false;
			mode = NONE;	
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if(mode == DRAG)
			{
				// Margins move by the finger's raw offset, e.g. down at (300,500) with margins
				// (40,60), then a move to (320,530), gives margins (60,90).
				int x = (int)event.getRawX() - firstTouchedPoint.x;
				int y = (int)event.getRawY() - firstTouchedPoint.y;
				
				((RelativeLayout.LayoutParams) editTextObject.getLayoutParams()).leftMargin = x + originalLocation.x;
				((RelativeLayout.LayoutParams) editTextObject.getLayoutParams()).topMargin = y + originalLocation.y;
				
				this.requestLayout();
			}

			break;
		}
		case MotionEvent.ACTION_UP:
		{
			// Turns scrolling back on, which ACTION_DOWN had turned off.
			Main.ScrollView.setScrollEnable(true);
			drawWhiteBoardView.hasTouchEditText = false;
			mode = NONE;
			break;
		}
		
		}

		
		
		// onDown returns true, so this view keeps receiving the move and up events that follow a
		// down.
		return gestureDetector.onTouchEvent(event);
	}
	
	private void setEvent() {
		
		editText.addTextChangedListener(new TextWatcher() {
			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the label in step with the editor so display mode shows the latest text.
				textText.setText(editText.getText().toString());
			}
		});
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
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
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}



}
