/*
 * Shows a floating text board: a BasicDialogView holding an HtmlEditText with its toolbar above
 * it, first sized so a 1024x768 board fits the screen. Touches on the board drag it with one
 * finger and resize it with two, by changing the margins and size of its own RelativeLayout
 * params. Scrolling of Main.ScrollView is turned off while a finger is down. Stored font colour,
 * bold and italic are read back from SharedPreferences when the editor's toolbar handler receives
 * a message, and are written again when the close button is pressed. onInterceptTouchEvent tracks
 * gestures without consuming events, and onTouchEvent repeats the drag and release handling for
 * events that come to the board itself.
 */
package jalsanor.hamastars.ebook.view.WhiteBoard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.HtmlEditText;

/**
 * 文字類別 白板
 */

public class TextWhiteBoardView extends RelativeLayout implements GestureDetector.OnGestureListener
{
    private Context context = null;
    private BasicDialogView dialogView = null;
    private LinearLayout contentLayout = null;

    private GestureDetector gestureDetector = null;

    /**
     * Touch state. DRAG is set on the first finger down, ZOOM when a second finger goes down, and
     * NONE when any finger lifts or the touch is cancelled.
     */
    private final static int NONE = 0;
    private final static int DRAG = 1;
    private final static int ZOOM = 2;
    private int mode = NONE;

    /**
     * Raw screen position of the first finger at ACTION_DOWN. Each drag move is measured from this
     * point.
     */
    private Point firstTouchedPoint = null;
    private Point originalLocation = null;    //觸碰開始時的位置
    private float originalDistance = 0;
    private float originalWidth = 0;    //縮放開始時的寬度
    private float originalHeight = 0;    //縮放開始時的高度
    private PointF diffOfLocationAndCentral = null;    //縮放開始時，LayoutParams.Left與LayoutParams.Top至兩指中心點的差距

    /**
     * The board's own layout params. Dragging and zooming edit its margins and size directly,
     * followed by requestLayout.
     */
    private RelativeLayout.LayoutParams boardLayoutParams = null;

    private int boardWidth = 1024;
    private int boardHeight = 768;
    private float maxScaledRatio = 1.0f;    //白板相對於螢幕的縮放比例
    private RelativeLayout toolBarContainer = null;
    private LinearLayout textContentLayout = null;
    private HtmlEditText htmlEditText = null;

    /**
     * Passed to the HtmlEditText. Any message restores the stored font colour, bold and italic
     * into the editor, with defaults "#000000", "N" and "N" when nothing has been saved yet, and
     * then clears the editor's new-style flag.
     */
    @SuppressLint("HandlerLeak")
    private Handler toolBarVisibleHandler  = new Handler()
    {
        public void handleMessage(Message msg)
        {
            SharedPreferences sp = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
            htmlEditText.setTextColor(sp.getString("whiteboard.fontColor", "#000000"));
            htmlEditText.setIsBold(sp.getString("whiteboard.fontBold", "N"), true);
            htmlEditText.setIsItalic(sp.getString("whiteboard.fontItalic", "N"), true);
            htmlEditText.setHasNewStyle(false);
        }
    };
    
    public TextWhiteBoardView(Context context)
    {
        super(context);

        this.context = context;

        gestureDetector = new GestureDetector(context, this);
        firstTouchedPoint = new Point();
        originalLocation = new Point();
        diffOfLocationAndCentral = new PointF();

        dialogView = new BasicDialogView(context);
        dialogView.setTitle("文字白板");
        dialogView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(dialogView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dialogView.getContent().addView(contentLayout, layoutParams);

        // Takes the second element of the ratio array for a 1024x768 board against the screen. For
        // example, a ratio of 0.5 gives a board of 512x384.
        maxScaledRatio = CheckDeviceLayout.scaledRatioOfView(boardWidth, boardHeight, Config.ScreenWidth, Config.ScreenHeight)[1];
        boardLayoutParams = new LayoutParams((int)(boardWidth * maxScaledRatio), (int)(boardHeight * maxScaledRatio));
        this.setLayoutParams(boardLayoutParams);
        dialogView.setToTargetSize(boardLayoutParams.width, boardLayoutParams.height);
        // The dialog is sized to the board before the editor height below is derived from
        // getContentHeight.
        dialogView.setSizeWithoutScale();

        textContentLayout = new LinearLayout(context);
        textContentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(textContentLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        htmlEditText = new HtmlEditText(context);
        htmlEditText.setBackground(null);
        htmlEditText.setIsAlwaysShowToolBar(true);
		htmlEditText.showConfirmButton(false);
		// Until this handler is given a message, the stored font settings are not applied.
		htmlEditText.setToolBarVisibleHandler(toolBarVisibleHandler);

        toolBarContainer = new RelativeLayout(context);
        textContentLayout.addView(toolBarContainer);

        htmlEditText.setToolBarParent(toolBarContainer);
        // measure(0, 0) uses UNSPECIFIED specs, giving the toolbar's natural height before any
        // layout pass. This happens after setToolBarParent has put the toolbar in the container.
        toolBarContainer.measure(0, 0);
        // The editor gets the dialog's content height minus the toolbar height. For example, 600
        // minus 80 gives 520.
        textContentLayout.addView(htmlEditText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dialogView.getContentHeight() - toolBarContainer.getMeasuredHeight()));

        dialogView.closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	// Runs the toolbar's text-whiteboard button listener with that button as the
            	// clicked view. This happens before the current text attributes are saved.
            	Main.controller.toolBarButtonClickFunction.textWhiteboardButton.onClick(Main.controller.buttonController.textWhiteboardButton);

            	SharedPreferences.Editor editor = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit();
            	// Only keys present in the map are written. An absent key keeps its previously
            	// stored value.
            	HashMap<String, String> textAttr = htmlEditText.getTextAttr();
            	
            	if(textAttr.containsKey("color"))
            	{
            		editor.putString("whiteboard.fontColor", textAttr.get("color"));
            	}
            	
            	if(textAttr.containsKey("bold"))
            	{
            		editor.putString("whiteboard.fontBold", textAttr.get("bold"));
            	}
            	
            	if(textAttr.containsKey("italic"))
            	{
            		editor.putString("whiteboard.fontItalic", textAttr.get("italic"));
            	}
            	
            	// commit writes synchronously, so the values are stored before this listener
            	// returns.
            	editor.commit();
            }
        });
    }

    /**
     * Re-applies the board's current width and height to the dialog and recomputes the editor
     * height from the new content height less the measured toolbar height. Zooming calls it on
     * every move.
     */
    public void setSize()
    {
        dialogView.setToTargetSize(boardLayoutParams.width, boardLayoutParams.height);
        dialogView.setSizeWithoutScale();
        
        toolBarContainer.measure(0, 0);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dialogView.getContentHeight() - toolBarContainer.getMeasuredHeight());
        htmlEditText.setLayoutParams(linearLayoutParams);

        requestLayout();
    }

    public void show()
    {
        // Centres the board on the screen. For example, a screen width of 1280 and a board width
        // of 1024 give a left margin of 128.
        boardLayoutParams.leftMargin = (Config.ScreenWidth - boardLayoutParams.width) / 2;
        boardLayoutParams.topMargin = (Config.ScreenHeight - boardLayoutParams.height) / 2;
        boardLayoutParams.rightMargin = Integer.MIN_VALUE + 1;
        boardLayoutParams.bottomMargin = Integer.MIN_VALUE + 1;
        this.setVisibility(View.VISIBLE);
        this.bringToFront();
    }

    public void hide()
    {
        this.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Masking with 0xff removes the pointer index, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP match for any finger.
        switch (event.getAction() & (0xff))
        {
            case MotionEvent.ACTION_DOWN:
                // Scrolling of the page behind is off while a finger is down and comes back on
                // ACTION_UP or ACTION_CANCEL.
                Main.ScrollView.setScrollEnable(false);
                // 紀錄第一次點擊螢幕的Point
                firstTouchedPoint.x = (int)event.getRawX();
                firstTouchedPoint.y = (int)event.getRawY();

                // Margins at touch start. Each drag adds the finger's total movement to these
                // values, rather than adding per-event deltas.
                originalLocation.x = boardLayoutParams.leftMargin;
                originalLocation.y = boardLayoutParams.topMargin;
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Distance between pointers 0 and 1 when the second finger lands. Each zoom move
                // divides by this value.
                originalDistance = (float)Utility.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));

                PointF diffToCenterInWindow = new PointF();
                diffToCenterInWindow.x = (event.getX(1) - event.getX(0)) / 2;
                diffToCenterInWindow.y = (event.getY(1) - event.getY(0)) / 2;
                // getRawX/getRawY give pointer 0 in screen coordinates. Adding half the local
                // offset to pointer 1 gives the midpoint: pointer 0 at raw x 100 with pointer 1
                // 200 px to the right gives a centre x of 200.
                PointF centerPoint = new PointF(event.getRawX() + diffToCenterInWindow.x, event.getRawY() + diffToCenterInWindow.y);
                // Offset from the board's top-left corner to the finger midpoint. Scaling this
                // offset keeps the same spot of the board under the fingers.
                diffOfLocationAndCentral.x = centerPoint.x - boardLayoutParams.leftMargin;
                diffOfLocationAndCentral.y = centerPoint.y - boardLayoutParams.topMargin;

                originalWidth = boardLayoutParams.width;
                originalHeight = boardLayoutParams.height;
                mode = ZOOM;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the zoom. The remaining finger does not resume
                // dragging until a new ACTION_DOWN.
                mode = NONE;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // ACTION_CANCEL is handled like ACTION_UP, so scrolling is turned back on even
                // when the gesture is taken away.
                Main.ScrollView.setScrollEnable(true);
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // One finger drags the board; a second finger turns the drag into a zoom.
                if (mode == DRAG)
                {
                    // The board moves with the finger. A down at raw x 300, a move to 350, and an
                    // original left margin of 100 give a new left margin of 150.
                    int defX = (int)event.getRawX() - firstTouchedPoint.x;
                    int defY = (int)event.getRawY() - firstTouchedPoint.y;

                    boardLayoutParams.leftMargin = defX + originalLocation.x;
                    boardLayoutParams.topMargin = defY + originalLocation.y;
                    this.requestLayout();
                }
                else if (mode == ZOOM)
                {
                    float newDistance = (float)Utility.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // Always relative to the distance at zoom start, so rounding errors do not
                    // build up across moves.
                    float multiScaleRatio = newDistance / originalDistance;	//與原始兩指距離相比較的放大比例

                    diffToCenterInWindow = new PointF();
                    diffToCenterInWindow.x = (event.getX(1) - event.getX(0)) / 2;
                    diffToCenterInWindow.y = (event.getY(1) - event.getY(0)) / 2;

                    centerPoint = new PointF(event.getRawX() + diffToCenterInWindow.x, event.getRawY() + diffToCenterInWindow.y);

                    // Size scales from the size at zoom start. Width 800 with the distance going
                    // from 200 to 300 gives a ratio of 1.5 and a width of 1200.
                    boardLayoutParams.width = (int)(originalWidth * multiScaleRatio);
                    boardLayoutParams.height = (int)(originalHeight * multiScaleRatio);

                    // A midpoint x of 500 and a stored offset of 400 give 500 - 400 * 1.5 = -100,
                    // so the board grows around the fingers and can extend past the screen edge.
                    boardLayoutParams.leftMargin = (int)(centerPoint.x - diffOfLocationAndCentral.x * multiScaleRatio);
                    boardLayoutParams.topMargin = (int)(centerPoint.y - diffOfLocationAndCentral.y * multiScaleRatio);

                    // The larger of the board-to-screen width and height ratios after this zoom
                    // step.
                    maxScaledRatio = Math.max((float)boardLayoutParams.width / Config.ScreenWidth, (float)boardLayoutParams.height / Config.ScreenHeight);

                    //更改htmlEditText的高度
                    int buttonHeight = (int)(50 * CheckDeviceLayout.scaledRatioByDpi());
                    // Editor height is the board height minus a 50-unit strip scaled by DPI.
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, boardLayoutParams.height - buttonHeight);
                    htmlEditText.setLayoutParams(linearLayoutParams);

                    // setSize then resizes the dialog to the new board size and sets the editor
                    // height again, from the content height less the measured toolbar height.
                    setSize();
                    break;
                }
                break;

            default:
                break;
        }

        // Never intercepts, so child views such as the editor keep receiving every event while
        // this method still sees each one for gesture tracking.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //拖動時在此直接更新白板位置
        if ((event.getAction() & (0xff)) == MotionEvent.ACTION_MOVE && mode == DRAG)
        {
            // When no child takes the touch, later events skip onInterceptTouchEvent and arrive
            // only here. The drag step is therefore repeated in this method.
            int defX = (int)event.getRawX() - firstTouchedPoint.x;
            int defY = (int)event.getRawY() - firstTouchedPoint.y;

            boardLayoutParams.leftMargin = defX + originalLocation.x;
            boardLayoutParams.topMargin = defY + originalLocation.y;
            this.requestLayout();
        }

        int action = event.getAction() & (0xff);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Release handling is repeated here for the same reason: otherwise scrolling would
            // stay off after a touch the board itself handled.
            Main.ScrollView.setScrollEnable(true);
            mode = NONE;
        }

        // Because onDown returns true, the detector reports ACTION_DOWN as consumed, so this board
        // receives the rest of that touch's events.
        return this.gestureDetector.onTouchEvent(event);
    }
    
    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true claims the touch at the first finger down. The detector's other callbacks
        // return false or do nothing.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0)
    {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0)
    {
        return false;
    }
}
