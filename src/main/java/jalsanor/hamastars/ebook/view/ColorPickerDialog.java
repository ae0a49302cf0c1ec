/*
 * Shows a color picker in a dialog, with one button under it that hands the picked color to a
 * listener and closes the dialog. The constructors only store the context, starting color, title
 * and listener. onCreate builds the layout from the display size and copies the color, the
 * listener and this dialog into the ColorPickerView. Values set through the setters reach the view
 * only if they are set before onCreate runs.
 */
package jalsanor.hamastars.ebook.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

public class ColorPickerDialog extends Dialog {

    private final boolean debug = true;
    private final String TAG = "ColorPicker";

    /**
     * Kept so that onCreate can build its views with the same context the dialog was made with.
     */
    Context context;
	public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;
    private int mInitialColor;
    private String title;

    public String getTitle() {
		return title;
	}

	public int getmInitialColor() {
		return mInitialColor;
	}

	public void setmInitialColor(int mInitialColor) {
		this.mInitialColor = mInitialColor;
	}

	public OnColorChangedListener getmListener() {
		return mListener;
	}

	public void setmListener(OnColorChangedListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Only stores the arguments here, because no views are built until onCreate.
	 */
	public ColorPickerDialog(Context context,int initialColor,String title,OnColorChangedListener listener) {
        super(context);
        this.context = context;
        mListener = listener;
        mInitialColor = initialColor;
        this.title = title;
    }
    
    public ColorPickerDialog(Context context,String title,OnColorChangedListener listener) {
        // Starts the picker at Color.BLACK when no initial color is given.
        this(context,Color.BLACK,title,listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	WindowManager manager = getWindow().getWindowManager();
        // Integer casts truncate, so a 1280x800 display gives a height of 480 (800*0.6) and a
        // width of 640 (1280*0.5).
        int height = (int)(manager.getDefaultDisplay().getHeight()*0.6f);
        int width = (int)(manager.getDefaultDisplay().getWidth()*0.5f);
        
        LinearLayout containerLayout = new LinearLayout(context);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        ColorPickerView myView = new ColorPickerView(context,height, width, false);
        myView.mInitialColor = mInitialColor;
        myView.mListener = mListener;
        myView.colorPickerDialog = this;
        containerLayout.addView(myView);
        RelativeLayout buttonRel = new RelativeLayout(context);
        // The button row is given the picker's width, so centering the button in the row puts it
        // under the middle of the picker.
        buttonRel.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        containerLayout.addView(buttonRel);
        BlackTextButton button = new BlackTextButton(context, "確定");
        button.setButtonWidth(70);
        button.setParentBoundedSize(width, height);
        RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLP.topMargin = (int)(5*CheckDeviceLayout.scaledRatioByDpi());
        buttonLP.bottomMargin = (int)(5*CheckDeviceLayout.scaledRatioByDpi());
        buttonLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        buttonRel.addView(button,buttonLP);

        setContentView(containerLayout);
        
        // The window width is set to the same width so the dialog hugs its content; the window
        // height is left unchanged.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = width;
        getWindow().setAttributes(lp);
        
        setTitle(this.title);
        
        button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Reads the color from the view's center paint when the button is clicked, so
				// mListener must be non-null by this point.
				mListener.colorChanged(myView.mCenterPaint.getColor());
				dismiss();
			}
        	
        });
    }
    
    

}
