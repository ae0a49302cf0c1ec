/*
 * Shows a draggable floating note editor over a caller-supplied RelativeLayout. Inside an
 * AnnotationBasicDialogView it stacks a toolbar container, a SummerNoteText editor and a centred
 * button row. setParent and setScreenWidthAndHeight must come before build, and setConfirmHandler,
 * setEditable and the HTML accessors only after it, because build creates the editor they forward
 * to. Dragging moves the panel by editing the margins of the params that show creates, while
 * scrolling of the main scroll view is paused. Closing is reported to an optional Handler: what 0
 * from the delete button, what 1 from min.
 */
package jalsanor.hamastars.ebook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jalsanor.hamastars.R;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

public class AnnotationTextInputView extends RelativeLayout implements GestureDetector.OnGestureListener {
    private Context context = null;
    private RelativeLayout parent = null;
    private AnnotationBasicDialogView basicDialogView = null;
    private SummerNoteText inputEditText = null;
    private RelativeLayout toolBarContainer = null;
    private LinearLayout buttonGetCenterLayout = null;
    private int buttonWidth = 70;
    /**
     * Base editor size, multiplied by the scale ratio in build and again in setSize.
     */
    private int inputEditTextWidth = 300;
    private int inputEditTextHeight = 250;
    private Handler endHandler = null;
    private Handler confirmHandler = null;
    private GestureDetector gestureDetector = null;
    private PointF start = new PointF();
    private LayoutParams layoutParams = null;
    /**
     * Snapshot of position and size taken on each ACTION_DOWN.
     */
    private LayoutParams previousLayoutParams = null;
    private boolean isOpened = false;
    /**
     * Read only by setSize; show centres with Config.ScreenWidth and Config.ScreenHeight instead.
     */
    private int screenWidth;
    private int screenHeight;

    public AnnotationTextInputView(Context context) {
        super(context);
        this.context = context;
        gestureDetector = new GestureDetector(this.context, this);
        previousLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    public void setParent(RelativeLayout parent) {
        this.parent = parent;
    }

    public void setScreenWidthAndHeight(int screenWidth, int screenHeight) {
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
    }

    public void setEndHandler(Handler endHandler) {
        this.endHandler = endHandler;
    }

    /**
     * Forwards to the editor, so this throws a NullPointerException before build has created it.
     */
    public void setConfirmHandler(Handler confirmHandler) {
        this.inputEditText.setConfirmHandler(confirmHandler);
    }

    public void build() {
        // Ratio for a 1 by 1 view on a 2000 by 2000 screen sizes the first pass; setSize later
        // replaces these sizes using the dialog's measured size.
        float scaledRatio1 = CheckDeviceLayout.scaledRatioOfView(1, 1, 2000, 2000)[1];
        // Android rejects adding a view that already has a parent, so build can run only once per
        // instance.
        parent.addView(this, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.removeAllViews();
        basicDialogView = new AnnotationBasicDialogView(context);
        LayoutParams basicDialogViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.addView(basicDialogView, basicDialogViewLayoutParams);

        LinearLayout baseLinearLayout = new LinearLayout(context);
        baseLinearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams baseLinearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        basicDialogView.getContent().addView(baseLinearLayout, baseLinearLayoutParams);

        toolBarContainer = new RelativeLayout(context);
        toolBarContainer.setLayoutParams(new LinearLayout.LayoutParams((int) (inputEditTextWidth * scaledRatio1),
                LayoutParams.WRAP_CONTENT));
        inputEditText = new SummerNoteText(context);
        inputEditText.setBackgroundResource(R.drawable.edit_text_style);
        baseLinearLayout.addView(toolBarContainer);

        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams((int) (inputEditTextWidth * scaledRatio1), (int) (inputEditTextHeight * scaledRatio1));
        baseLinearLayout.addView(inputEditText, editTextLayoutParams);
        buttonGetCenterLayout = new LinearLayout(context);
        LinearLayout.LayoutParams buttonGetCenterLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        buttonGetCenterLayoutParams.topMargin = (int) (5 * scaledRatio1);
        buttonGetCenterLayout.setOrientation(LinearLayout.VERTICAL);
        buttonGetCenterLayout.setGravity(Gravity.CENTER);

        baseLinearLayout.addView(buttonGetCenterLayout, buttonGetCenterLayoutParams);

        LinearLayout buttonLayout = new LinearLayout(context);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonGetCenterLayout.addView(buttonLayout, buttonLayoutParams);
        basicDialogView.deleteButton.setOnClickListener(deleteButtonListener);
        basicDialogView.minButton.setOnClickListener(minButtonListener);
        // Order matters: calculateNonScaledSize turns the content's natural size into the dialog
        // size, setSize feeds that into scaledRatioOfView and rescales the children, and show
        // measures the result to centre it.
        basicDialogView.calculateNonScaledSize();
        setSize();
        show();
    }

    public void setEditable(boolean editable) {
        inputEditText.setEditable(editable);
    }

    /**
     * With a 1080-pixel screen height and a 600-pixel measured height the top margin is (1080 -
     * 600) / 2 = 240; it goes negative when the panel is larger than the screen. These params
     * replace the MATCH_PARENT ones from build and are the object onTouchEvent moves.
     */
    public void show() {
        this.measure(0, 0);
        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (Config.ScreenHeight - this.getMeasuredHeight()) / 2;
        layoutParams.leftMargin = (Config.ScreenWidth - this.getMeasuredWidth()) / 2;
        setLayoutParams(layoutParams);
        this.setVisibility(VISIBLE);
        this.isOpened = true;
        this.bringToFront();
    }

    /**
     * A ratio of 1.5, for example, makes the editor 450 by 375 pixels and the button row's top
     * margin 7 after truncation.
     */
    public void setSize() {
        float[] ratio = CheckDeviceLayout.scaledRatioOfView(basicDialogView.getDialogWidth()
                , basicDialogView.getDialogHeight(), screenWidth, screenHeight);
        toolBarContainer.setLayoutParams(new LinearLayout.LayoutParams((int) (inputEditTextWidth * ratio[1]),
                LayoutParams.WRAP_CONTENT));
        inputEditText.setLayoutParams(new LinearLayout.LayoutParams((int) (inputEditTextWidth * ratio[1])
                , (int) (inputEditTextHeight * ratio[1])));
        LinearLayout.LayoutParams buttonGetCenterLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        buttonGetCenterLayoutParams.topMargin = (int) (5 * ratio[1]);
        buttonGetCenterLayout.setLayoutParams(buttonGetCenterLayoutParams);
        basicDialogView.setSize();
    }

    public void setHtmlText(String html) {
        inputEditText.setHtmlText(html);
    }

    public String getHtmlText() {
        return inputEditText.getHtmlText();
    }

    /**
     * Sends what 1 only when an end handler is set, and clears isOpened after the message is
     * queued.
     */
    public void min() {
        this.setVisibility(GONE);
        context.getSharedPreferences(Config.sharedPreferenceName, 0).edit();
        if (endHandler != null)
            endHandler.sendEmptyMessage(1);
        this.isOpened = false;
    }

    public boolean getOpenStatus() {
        return this.isOpened;
    }

    /**
     * Sends what 0 and leaves isOpened unchanged, so getOpenStatus keeps returning true
     * afterwards.
     */
    public OnClickListener deleteButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            setVisibility(GONE);
            context.getSharedPreferences(Config.sharedPreferenceName, 0).edit();
            if (endHandler != null)
                endHandler.sendEmptyMessage(0);
        }
    };

    public OnClickListener minButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            min();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler toolBarVisibleHandler = new Handler() {
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Returning true lets onTouchEvent report ACTION_DOWN as handled, so this view keeps receiving
     * the move and up events of the drag.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    private float lastX;
    private float lastY;

    /**
     * Uses raw screen coordinates because the view itself moves during the drag, which would shift
     * coordinates taken relative to it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currentX, currentY;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Main scroll view scrolling stays off for the whole drag and is switched back on
                // at ACTION_UP.
                jalsanor.hamastars.ebook.Main.ScrollView.setScrollEnable(false);
                start.set(event.getRawX(), event.getRawY());
                lastX = start.x;
                lastY = start.y;
                // Needs layoutParams from show; build calls show, so a built panel has them.
                previousLayoutParams.leftMargin = layoutParams.leftMargin;
                previousLayoutParams.topMargin = layoutParams.topMargin;
                previousLayoutParams.width = layoutParams.width;
                previousLayoutParams.height = layoutParams.height;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                currentX = event.getRawX();
                currentY = event.getRawY();
                // For last (100, 200) and current (130.6, 190) the margins move by 30 and -10; the
                // 0.6 is lost because lastX takes the raw value, not the applied one.
                int dX = (int) (currentX - lastX);
                int dY = (int) (currentY - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                layoutParams.topMargin += dY;
                layoutParams.leftMargin += dX;
                // The params are edited in place, so requestLayout is what makes the new margins
                // take effect.
                requestLayout();
                break;
            }
            case MotionEvent.ACTION_UP: {
                jalsanor.hamastars.ebook.Main.ScrollView.setScrollEnable(true);
                break;
            }
        }
        // gestureDetector is set in the constructor, so the detector branch is the one taken.
        if (gestureDetector != null)
            return gestureDetector.onTouchEvent(event);
        else
            return super.onTouchEvent(event);
    }
}
