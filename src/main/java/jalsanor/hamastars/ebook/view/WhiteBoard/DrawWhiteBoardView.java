/*
 * Builds a movable, pinch-zoomable whiteboard panel inside a dialog frame, with a toolbar of pen,
 * text and move buttons. Pen buttons set drawMode and penColor. The inner drawing board then
 * records finger points into drawingObject, previews the stroke live, and on lift turns it into a
 * DrawObject sized to the stroke's padded bounding box. Every placed stroke or text box goes into
 * whiteboradObjectList, which the erase rectangle hit-tests against and which a confirmation
 * dialog prunes. onInterceptTouchEvent watches every gesture first, so it can drag or pinch-resize
 * the whole board by editing boardLayoutParams margins and size, and it shares the mode field with
 * the board's own handler.
 */
package jalsanor.hamastars.ebook.view.WhiteBoard;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.UnitOperation;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;

public class DrawWhiteBoardView extends RelativeLayout implements GestureDetector.OnGestureListener {

	/**
	 * Self reference used where an inner listener or the drawing board needs this outer view as a
	 * constructor argument.
	 */
	private DrawWhiteBoardView drawWhiteBoardView = null;
	private BasicDialogView dialogView = null;
	private RelativeLayout contentLayout = null;
	private Context context = null;
	private GestureDetector gestureDetector = null;
	
	/**
	 * Gesture phase shared by onInterceptTouchEvent and DrawingBoard.onTouchEvent; the board sets
	 * DRAW on finger down after the intercept has set DRAG, so a touch landing on the board does
	 * not drag the panel.
	 */
	private int mode = NONE;
	/**
	 * Currently selected tool: 0 means none, and otherwise DRAW, DRAG, TEXT or ERASE; the board's
	 * touch handler branches on it.
	 */
	public int drawMode = 0; 
	/**
	 * Raw screen position of the first finger at ACTION_DOWN, the origin for drag offsets.
	 */
	private Point firstTouchedPoint = null;
	private Point originalLocation = null;
    private float originalDistance = 0;
    private float originalWidth = 0f;
	private float originalHeight = 0f;
	/**
	 * Offset from the board's top-left margin to the pinch midpoint at the moment the second
	 * finger lands, in screen pixels.
	 */
	private PointF diffOfLocationAndCentral = null;
	
	/**
	 * Owned by this view and mutated in place by show, drag and zoom; setSize and the dialog
	 * sizing read width and height from it.
	 */
	public LayoutParams boardLayoutParams = null ;
	private int boardWidth = 1024; 
	private int boardHeight = 768;
	/**
	 * Starts as the second value from CheckDeviceLayout.scaledRatioOfView; after a pinch it holds
	 * the larger of board-to-screen width and height ratios.
	 */
	private float maxScaledRatio = 1f;
	
	/**
	 * Holds finished DrawObject strokes; text boxes are added to contentLayout instead, so removal
	 * code asks each object for its own parent.
	 */
	private RelativeLayout objectContainer = null;
	private DrawingBoard drawingBoard = null;
	
	private RelativeLayout bluePenButton = null;     
	private RelativeLayout redPenButton = null;    
	private RelativeLayout blackPenButton = null; 
	private RelativeLayout yellowPenButton = null;   
	private RelativeLayout greenPenButton = null;    
	private RelativeLayout insertTextButton = null;  
	private RelativeLayout moveButton = null; 
	
    /**
     * Stroke paint reused for every live preview; its stroke width, last set in dispatchDraw, is
     * also used as the padding for the finished stroke's bounds.
     */
    private Paint paint = null;
	/**
	 * Stroke in progress, or null when none. Keys are color, stroke, boardWidth, boardHeight and
	 * points, with rect added on finger up; dispatchDraw previews it only while non-null.
	 */
	private HashMap<String, Object> drawingObject = null; 
	/**
	 * Same list object stored under "points" in drawingObject, so appending here extends the
	 * stroke being previewed.
	 */
	private List<PointF> points = null;
	/**
	 * Reset on every ACTION_DOWN, so a second finger discards the in-progress stroke at most once
	 * per gesture.
	 */
	private boolean hasRemovePrevious = false;
	
	private int penColor = Color.BLACK;
	
	/**
	 * Every stroke and text box on the board, in creation order; erase marks entries via
	 * setShouldDelete and the confirm dialog removes them.
	 */
	private List<WhiteBoardObject> whiteboradObjectList = null;
	
	/**
	 * Two corners of the erase rectangle in board coordinates: index 0 is the anchor from finger
	 * down, index 1 follows the finger; null when not erasing.
	 */
	private PointF[] erasingPoints = null;
	private Paint erasingPaint = null;
	/**
	 * Dashed outline for the erase rectangle preview.
	 */
	private PathEffect erasingLineEffect = new DashPathEffect(new float[]{2f,0.5f,0.5f,0.5f},0);
	
	/**
	 * When true, onInterceptTouchEvent ignores all events, so dragging, zooming and stroke
	 * cancelling stop while a text box is being touched.
	 */
	public boolean hasTouchEditText = false;
	
    public static final int NONE = 0;               //初始状态
    public static final int DRAG = 1;               //拖动
    public static final int ZOOM = 2;               //缩放
    /**
     * DRAW, ERASE and TEXT are drawMode values; DRAG is used both as a gesture phase and as the
     * drawMode set by the move button.
     */
    public static final int DRAW = 3;
    public static final int ERASE = 4;
    public static final int TEXT = 5;
	
    /* 
     *   按钮按下或松开处理 
     */ 
      
    private OnClickListener redPaintButtonClick = new OnClickListener() {
		// Each tool listener follows the same steps: set drawMode (and penColor for pens), turn
		// off text editing, which also drops empty text boxes, clear the book's touch state, reset
		// the main toolbar images, then highlight its own button.
		@Override
		public void onClick(View arg0) {
			drawMode = DRAW;
			penColor = Color.parseColor("#C61F19");
			setEditTextEnabled(false);
			Utility.clearBookTouchState();
			Main.controller.buttonController.buttonImageControl(null);
			setButtonImage(redPenButton);
		}
	};
	
	/**
	 * Same sequence as the other pen listeners, with a different color and highlighted button.
	 */
	private OnClickListener blackPaintButtonClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			drawMode = DRAW;
			penColor = Color.parseColor("#000000");
			setEditTextEnabled(false);
			Utility.clearBookTouchState();
			Main.controller.buttonController.buttonImageControl(null);
			setButtonImage(blackPenButton);
		}
	};
	
	private OnClickListener bluePaintButtonClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			drawMode = DRAW;
			penColor = Color.parseColor("#0d3487");
			setEditTextEnabled(false);
			Utility.clearBookTouchState();
			Main.controller.buttonController.buttonImageControl(null);
			setButtonImage(bluePenButton);
		}
	};
	
	private OnClickListener yellowPaintButtonClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			drawMode = DRAW;
			penColor = Color.parseColor("#edd710");
			setEditTextEnabled(false);
			Utility.clearBookTouchState();
			Main.controller.buttonController.buttonImageControl(null);
			setButtonImage(yellowPenButton);
		}
	};
	
	private OnClickListener greenPaintButtonClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			drawMode = DRAW;
			penColor = Color.parseColor("#21c653");
			setEditTextEnabled(false);
			Utility.clearBookTouchState();
			Main.controller.buttonController.buttonImageControl(null);
			setButtonImage(greenPenButton);
		}
	};
	
	/**
	 * Text tool: unlike the pens it enables editing on the existing non-empty text boxes, and the
	 * next finger lift on the board creates a new box.
	 */
	private OnClickListener insertTextButtonClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			drawMode = TEXT;
			setEditTextEnabled(true);
			Utility.clearBookTouchState();
			Main.controller.buttonController.buttonImageControl(null);
			setButtonImage(insertTextButton);
		}
	};
	
	/**
	 * Move tool sets drawMode to DRAG, which the board's handler neither draws nor erases with.
	 */
	private OnClickListener moveObjButtonClick = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			drawMode = DRAG;
			setEditTextEnabled(false);
			Utility.clearBookTouchState();
			Main.controller.buttonController.buttonImageControl(null);
			setButtonImage(moveButton);
		}
	};
	
	/**
	 * Builds the panel in a fixed order: dialog frame, content layout, board size, then toolbar,
	 * object container and drawing board. The drawing board is added after the container, so it
	 * sits on top and receives touches first.
	 */
	public DrawWhiteBoardView(Context context) {
		super(context);
		drawWhiteBoardView = this;
		this.context = context;
		gestureDetector = new GestureDetector(context, this);
		firstTouchedPoint = new Point();
		originalLocation = new Point();
		diffOfLocationAndCentral = new PointF();
		whiteboradObjectList = new ArrayList<WhiteBoardObject>();        		
		
		paint = new Paint(); 
		paint.setStyle(Paint.Style.STROKE);    

        //创建一个基础窗口
        dialogView = new BasicDialogView(context);
        dialogView.setTitle("白板");
        dialogView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(dialogView);
        
        //创建白板内容布局
        contentLayout = new RelativeLayout(context);
        LayoutParams contentParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogView.getContent().addView(contentLayout,contentParams);

    	// Board size is the base 1024x768 times this ratio; for example, a ratio of 1.25 gives
    	// 1280x960.
    	maxScaledRatio = CheckDeviceLayout.scaledRatioOfView(boardWidth,boardHeight,Config.ScreenWidth, Config.ScreenHeight)[1];
    	boardLayoutParams = new LayoutParams((int)(boardWidth * maxScaledRatio),(int)(boardHeight * maxScaledRatio));
    	this.setLayoutParams(boardLayoutParams);
    	dialogView.setToTargetSize(boardLayoutParams.width, boardLayoutParams.height);
    	// The dialog must be sized before getContentWidth and getContentHeight are read further
    	// down for the container and board sizes.
    	dialogView.setSizeWithoutScale();    

    	float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
    	
    	LinearLayout buttonRow = new LinearLayout(context);
    	LayoutParams buttonRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	buttonRowParams.addRule(ALIGN_PARENT_RIGHT);
    	buttonRowParams.addRule(CENTER_VERTICAL);
    	// Toolbar buttons and margins are scaled by the DPI ratio; for example, a ratio of 2 makes
    	// each button 84 px square and the right margin 100 px.
    	buttonRowParams.rightMargin =  (int) (50*scaledRatio);
    	dialogView.getMiddleBarLayout().addView(buttonRow, buttonRowParams);
    	
    	moveButton = new RelativeLayout(context);
    	moveButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "moveIcon.png")));
    	moveButton.setOnClickListener(moveObjButtonClick);
    	buttonRow.addView(moveButton,new LinearLayout.LayoutParams((int)(42 * scaledRatio), (int)(42 * scaledRatio)));
    	
    	blackPenButton = new RelativeLayout(context);   
    	blackPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "blackPenIcon.png")));
    	blackPenButton.setOnClickListener(blackPaintButtonClick);
    	buttonRow.addView(blackPenButton,new LinearLayout.LayoutParams((int)(42 * scaledRatio), (int)(42 * scaledRatio)));
    	
    	bluePenButton = new RelativeLayout(context);    
    	bluePenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "bluePenIcon.png")));
    	bluePenButton.setOnClickListener(bluePaintButtonClick);
    	buttonRow.addView(bluePenButton,new LinearLayout.LayoutParams((int)(42 * scaledRatio), (int)(42 * scaledRatio)));
    	
    	redPenButton = new RelativeLayout(context);    
    	redPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "redPenIcon.png")));
    	redPenButton.setOnClickListener(redPaintButtonClick);
    	buttonRow.addView(redPenButton,new LinearLayout.LayoutParams((int)(42 * scaledRatio), (int)(42 * scaledRatio)));
    	
    	yellowPenButton = new RelativeLayout(context);    
    	yellowPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "yellowPenIcon.png")));
    	yellowPenButton.setOnClickListener(yellowPaintButtonClick);
    	buttonRow.addView(yellowPenButton,new LinearLayout.LayoutParams((int)(42 * scaledRatio), (int)(42 * scaledRatio)));
    	
    	greenPenButton = new RelativeLayout(context);        
    	greenPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "greenPenIcon.png")));
    	greenPenButton.setOnClickListener(greenPaintButtonClick);
    	buttonRow.addView(greenPenButton,new LinearLayout.LayoutParams((int)(42 * scaledRatio), (int)(42 * scaledRatio)));
    	
    	insertTextButton = new RelativeLayout(context);    
    	insertTextButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "textIcon.png")));
    	insertTextButton.setOnClickListener(insertTextButtonClick);
    	buttonRow.addView(insertTextButton,new LinearLayout.LayoutParams((int)(42 * scaledRatio), (int)(42 * scaledRatio)));

    	// Same size as the drawing board so that stroke bounding boxes measured on the board line
    	// up with DrawObject margins here.
    	objectContainer = new RelativeLayout(context);
    	contentLayout.addView(objectContainer,new LayoutParams(dialogView.getContentWidth(),dialogView.getContentHeight()));
    	
    	
        drawingBoard = new DrawingBoard(context);      
        contentLayout.addView(drawingBoard,new LayoutParams(dialogView.getContentWidth(),dialogView.getContentHeight()));

        // Closing goes through the toolbar's whiteboard button handler, so the panel is dismissed
        // the same way as from the toolbar; any empty text boxes are removed first.
        dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
    			setEditTextEnabled(false);				
				Main.controller.toolBarButtonClickFunction.drawWhiteboardButton.onClick(Main.controller.buttonController.drawWhiteboardButton);
			}    		
    	});
        
        // The erase paint's stroke is 4 px times the DPI ratio, for example 8 px at ratio 2.
        erasingPaint = new Paint();
        erasingPaint.setColor(Color.BLACK);
        erasingPaint.setStrokeWidth(CheckDeviceLayout.scaledRatioByDpi() * 4f);
        erasingPaint.setStyle(Paint.Style.STROKE);
        erasingPaint.setPathEffect(erasingLineEffect);
	}
		
	/**
	 * Gives the selected icon only to the button that equals the argument and the normal icon to
	 * all seven others; passing null resets every button.
	 */
	public void setButtonImage(RelativeLayout button){
		if(bluePenButton.equals(button))
			bluePenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "bluePenIconSelected.png")));
		else
			bluePenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "bluePenIcon.png")));
		
		if(redPenButton.equals(button))
			redPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "redPenIconSelected.png")));
		else
			redPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "redPenIcon.png")));
		
		if(blackPenButton.equals(button))
			blackPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "blackPenIconSelected.png")));
		else
			blackPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "blackPenIcon.png")));
		
		if(yellowPenButton.equals(button))
			yellowPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "yellowPenIconSelected.png")));
		else
			yellowPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "yellowPenIcon.png")));
		
		if(greenPenButton.equals(button))
			greenPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "greenPenIconSelected.png")));
		else
			greenPenButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "greenPenIcon.png")));
		
		if(insertTextButton.equals(button))
			insertTextButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "textIconSelected.png")));
		else
			insertTextButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "textIcon.png")));
		
		if(moveButton.equals(button))
			moveButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "moveIconSelected.png")));
		else
			moveButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "whiteBoard" + File.separator +  "moveIcon.png")));
		
	}
	
	/**
	 * Walks the object list, removes empty text boxes from contentLayout and from the list, and
	 * sets editing on the rest; i-- keeps the next element from being skipped after a removal
	 * shifts the list.
	 */
	public void setEditTextEnabled(boolean isEnable){
		EditTextObject obj = null;
		for (int i = 0; i < whiteboradObjectList.size(); i++) {
			if(whiteboradObjectList.get(i) instanceof EditTextObject){
				obj = (EditTextObject)whiteboradObjectList.get(i);
				if (obj.editText.getText().toString().equals("")) {
					contentLayout.removeView(obj);
					whiteboradObjectList.remove(i);
					i--;
				}else{
					obj.setEdit(isEnable);
				}
			}
		}
	}
	
	
	/**
	 * Re-sizes the dialog from boardLayoutParams and rebuilds the drawing board's size from the
	 * new content area; called on each zoom move.
	 */
	public void setSize(){
    	dialogView.setToTargetSize(boardLayoutParams.width, boardLayoutParams.height);
    	dialogView.setSizeWithoutScale();
    	LayoutParams  drawingBoardParams = new LayoutParams(dialogView.getContentWidth(), dialogView.getContentHeight());
    	drawingBoard.setLayoutParams(drawingBoardParams);
    	this.requestLayout();
    }
	
	
	/**
	 * Centers the panel on screen, for example (1280-1024)/2 = 128 px from the left, ensures a
	 * default palette pen exists, and clears both tool and gesture state so no tool is active when
	 * it opens.
	 */
	public void show()
    {
       this.boardLayoutParams.leftMargin = (Config.ScreenWidth - this.boardLayoutParams.width)/2;
       this.boardLayoutParams.topMargin =(Config.ScreenHeight -this.boardLayoutParams.height)/2;
       // Very large negative right and bottom margins keep the parent RelativeLayout from
       // constraining the board's size when it is moved or grown past the screen edges.
       this.boardLayoutParams.rightMargin = -2147483647;
       this.boardLayoutParams.bottomMargin = -2147483647;

       if(Main.controller.drawPaint.fontSize == -1)
    	   Main.controller.drawPaint.setDefaultPalettePen();
       
	   drawMode = 0;
	   mode = NONE;
       this.setVisibility(VISIBLE);
       this.bringToFront();
    }
	
	public void hide()
    {
       this.setVisibility(GONE);
    }
	
	/**
	 * Only observes: it always returns false, so children still get every event. Drag and zoom are
	 * done by editing boardLayoutParams and requesting layout.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
       {
    	   if(!hasTouchEditText){
	    	   switch (event.getAction() & MotionEvent.ACTION_MASK) {
	           case MotionEvent.ACTION_DOWN:
	        	   // Book scrolling is switched off for the whole gesture and switched back on at
	        	   // ACTION_UP or ACTION_CANCEL.
	        	   Main.ScrollView.setScrollEnable(false);
	        	   hasRemovePrevious = false;
	        	   firstTouchedPoint.x = (int)event.getRawX();
	        	   firstTouchedPoint.y = (int)event.getRawY();
	        	   originalLocation.x = boardLayoutParams.leftMargin;
	        	   originalLocation.y = boardLayoutParams.topMargin;
	                 mode = DRAG;
	                 break;
	           case MotionEvent.ACTION_CANCEL:
	           case MotionEvent.ACTION_UP:
	        	   Main.ScrollView.setScrollEnable(true);
	        	   drawingBoard.invalidate();
	                 mode = NONE;
	                 break;
	           case MotionEvent.ACTION_POINTER_UP:
	                 mode = NONE;
	                 break;
	           case MotionEvent.ACTION_POINTER_DOWN:
	        	   // Pinch baseline: finger distance, the midpoint in screen coordinates (pointer
	        	   // 0's raw position plus half the pointer gap), that midpoint's offset from the
	        	   // board corner, and the starting size.
	        	   originalDistance = (float)Utility.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	        	   PointF halfDif = new PointF();
	        	   halfDif.x = (event.getX(1) - event.getX(0))/2;
	        	   halfDif.y = (event.getY(1) - event.getY(0))/2;	        	   
	        	   PointF original = new PointF(event.getRawX() + halfDif.x, event.getRawY() + halfDif.y);
	        	   diffOfLocationAndCentral.x = original.x - boardLayoutParams.leftMargin;
	        	   diffOfLocationAndCentral.y = original.y - boardLayoutParams.topMargin;
	        	   originalWidth = boardLayoutParams.width ;
	       		   originalHeight  = boardLayoutParams.height ;
	       		   
	       		   // a second finger cancels the stroke that the first finger just started
	       		   if(drawMode == DRAW && !hasRemovePrevious && drawingObject != null){
	       			   drawingObject = null;
	       			   hasRemovePrevious = true;
	       		   }
	       		   // A second finger switches to ZOOM even mid-drag; lifting either pointer sets
	       		   // NONE, so a remaining finger neither drags nor zooms until a fresh
	       		   // ACTION_DOWN.
	       		   mode = ZOOM;
	                 break;
	           case MotionEvent.ACTION_MOVE:
	                 // Drag moves the board by the raw finger offset, for example a start at
	                 // (300,200), a move to (340,260) and an origin margin of (128,100) give new
	                 // margins (168,160).
	                 if (mode == DRAG) {
	                	 int dx = (int) event.getRawX() - firstTouchedPoint.x	;                        
	                	 int dy = (int) event.getRawY() - firstTouchedPoint.y;
	                     
	                	 boardLayoutParams.leftMargin = dx + originalLocation.x;
	                	 boardLayoutParams.topMargin  = dy + originalLocation.y;
	                	 
	                	 this.requestLayout();
	                 } else if (mode == ZOOM) {
	                	 float distance = (float)Utility.getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	                	 float scale = distance/originalDistance;
	                	 PointF currentHalfDif = new PointF();
	                	 currentHalfDif.x = (event.getX(1) - event.getX(0))/2;
	                	 currentHalfDif.y = (event.getY(1) - event.getY(0))/2;
	                	
	                	 PointF central = new PointF(event.getRawX() + currentHalfDif.x, event.getRawY() + currentHalfDif.y);
	                	 
	                	 boardLayoutParams.width = (int)(originalWidth * scale);
	                	 boardLayoutParams.height = (int)(originalHeight * scale);
	                	 boardLayoutParams.leftMargin = (int)(central.x - diffOfLocationAndCentral.x * scale);
	                	 boardLayoutParams.topMargin = (int)(central.y - diffOfLocationAndCentral.y * scale);
	                	 
	          	    	 
	          	    	 // For example, a 1536 px wide board on a 1280 px screen gives wR = 1.2;
	          	    	 // the larger of wR and hR is kept.
	          	    	 float wR = (float)boardLayoutParams.width/Config.ScreenWidth;
	          	         float hR = (float)boardLayoutParams.height/Config.ScreenHeight;
	          	         maxScaledRatio = Math.max(wR, hR);
	          	         int bottomBarHeight = (int)(50 * CheckDeviceLayout.scaledRatioByDpi()) ;
	          	         LayoutParams  drawingBoardParams = new LayoutParams(LayoutParams.MATCH_PARENT, boardLayoutParams.height - bottomBarHeight);
	          	         drawingBoard.setLayoutParams(drawingBoardParams);
	          	         
	          	    	 // setSize replaces the drawing board's layout params with the resized
	          	    	 // dialog's content area.
	          	    	 setSize();
	                 }
	                 break;
	           }  	   
    	   }
           return false; 
       }
    }
	
    
	/**
	 * Passes events to the gesture detector, whose onDown returns true, so this view claims touch
	 * sequences that no child consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = gestureDetector.onTouchEvent(event);
		return result;
	}
	
	/**
	 * Returning true here is what makes both this view and the drawing board, which shares this
	 * detector, accept an ACTION_DOWN.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}


	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}


	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}


	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}


	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	
	/**
	 * Transparent layer over the object container that captures pen, erase and text touches and
	 * draws the stroke and erase-rectangle previews. It reads and writes the outer view's state
	 * directly.
	 */
	private class DrawingBoard extends RelativeLayout implements GestureDetector.OnGestureListener{

		public DrawingBoard(Context context) {
			super(context);
		}
		
		/**
		 * Previews the live stroke scaled from the board width at stroke start to the current
		 * width, so a stroke begun at 1024 px is drawn 1.5 times larger at 1536 px. It then draws
		 * the erase rectangle normalized with min and max, so a drag in any direction gives a
		 * valid Rect.
		 */
		@Override
		public void dispatchDraw(Canvas canvas) {
			if (drawingObject != null) {
				float scaledRatio = (float)boardLayoutParams.width / Integer.parseInt(drawingObject.get("boardWidth").toString());
				List<PointF> points = (List<PointF>) drawingObject.get("points");
				paint.setColor(Integer.parseInt(drawingObject.get("color").toString()));
				paint.setStrokeWidth(Float.parseFloat(drawingObject.get("stroke").toString()) * scaledRatio);
				float x,y;
				Path tempPath = new Path();
				for (int i =0; i < points.size(); i++) {
					x = points.get(i).x * scaledRatio;
					y = points.get(i).y * scaledRatio;
					if (i == 0) {
						tempPath.moveTo(x, y);	
					}else{
						tempPath.lineTo(x, y);
					}
				}
				canvas.drawPath(tempPath, paint);
			}
			
			if (erasingPoints != null) {
				Rect tempRect = new Rect((int)Math.min(erasingPoints[0].x, erasingPoints[1].x), 
						(int)Math.min(erasingPoints[0].y, erasingPoints[1].y), 
						(int)Math.max(erasingPoints[0].x, erasingPoints[1].x), 
						(int)Math.max(erasingPoints[0].y, erasingPoints[1].y));
				canvas.drawRect(tempRect, erasingPaint);
			}
		}

		@Override
		public boolean onDown(MotionEvent arg0) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
			
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}
		
		/**
		 * DOWN starts a stroke or erase rectangle, MOVE extends it, and UP commits it. A second
		 * pointer on the board clears drawMode, so the user must pick a tool again.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
           case MotionEvent.ACTION_DOWN:
        	   mode = DRAW;
        	   // Erase is chosen by the global touch state, not by a toolbar button here, and it
        	   // overrides whichever tool was selected.
        	   if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.erase) {
        		   drawMode = ERASE;
        		   erasingPoints = new PointF[2];
        		   erasingPoints[0] = new PointF(event.getX(),event.getY());
        		   erasingPoints[1] = new PointF(event.getX(),event.getY());
			   }else{
				   if(drawMode == DRAW){
		        	   // Stroke width and board width are stored with the points so dispatchDraw
		        	   // can rescale the preview if the board is later resized.
		        	   drawingObject = new HashMap<String, Object>();
		        	   drawingObject.put("color", penColor);
		        	   drawingObject.put("stroke", CheckDeviceLayout.getPenSizeByDeviceDpi());
		        	   drawingObject.put("boardWidth", boardLayoutParams.width);
		        	   drawingObject.put("boardHeight", boardLayoutParams.height);
		        	   points = new ArrayList<PointF>();
		        	   drawingObject.put("points", points);
		        	   
		        	   points.add(new PointF(event.getX(),event.getY()));
				   }
			   }
        	   
                 break;
           case MotionEvent.ACTION_UP:
        	   // Computes the bounding box of the stroke points from sentinel extremes, then pads
        	   // it by the current paint stroke width. For example, points (10,20) and (50,80)
        	   // with stroke 4 give rect (6,16,54,84) and a 48x68 view at margins (6,16).
        	   if(drawMode == DRAW && drawingObject != null){
            	   float minX = 99999, minY = 99999, maxX = -999, maxY = -999;
            	   float x,y;
            	   for (int i = 0; i< points.size(); i++) {
            		   x = points.get(i).x;
            		   y = points.get(i).y;        		   
            		   if (x < minX) {
            			   minX = x;
            		   }
            		   if (x > maxX) {
            			   maxX = x;
            		   }
            		   if (y < minY) {
            			   minY = y;
            		   }
            		   if (y > maxY) {
            			   maxY = y;
            		   }
            	   }
            	   // This rect, in board coordinates, is what the erase tool intersects against.
            	   drawingObject.put("rect", new Rect((int)(minX - paint.getStrokeWidth()), (int)(minY - paint.getStrokeWidth()), (int)(maxX + paint.getStrokeWidth()),(int)(maxY + paint.getStrokeWidth())));
            	   
            	   DrawObject drawObject = new DrawObject(context, drawWhiteBoardView);
            	   LayoutParams objectParams = new LayoutParams((int)(maxX - minX + paint.getStrokeWidth() * 2), 
            			   (int)(maxY - minY + paint.getStrokeWidth() * 2));
            	   objectParams.leftMargin = (int)(minX - paint.getStrokeWidth());
            	   objectParams.topMargin = (int)(minY - paint.getStrokeWidth());
            	   drawObject.setAttr(drawingObject);
            	 
            	   objectContainer.addView(drawObject, objectParams);
            	   drawObject.invalidate();
            	   whiteboradObjectList.add(drawObject);
        	   }else if(drawMode == ERASE){
        		   
	        	   // The dialog opens only if the drag marked at least one object; "yes" deletes
	        	   // the marked objects from their parents and the list, and "no" clears the
	        	   // marks.
	        	   if(erasingPoints != null){  
	        		   boolean hasDeleteObj = false;  
	        		   for (int i = 0; i < whiteboradObjectList.size(); i++) {
	        			   if (whiteboradObjectList.get(i).getShouldDelete()) {
	        				   hasDeleteObj =true;
	        				   break ;
						   }
					   }
	        		   
	        		   if (hasDeleteObj) {
		        		   if(null == Main.controller.alertMessage)
		                   	Main.controller.alertMessage = new AlertMessage(context);
		                   
		                   AlertMessage alertMessage = Main.controller.alertMessage;
		                   
		                   alertMessage.setTitle(Config.StringsDic.get("eraseMsg"));
		                   alertMessage.createAlertDialog();	                           
		                   alertMessage.getAlertDialog().setCancelable(false);
		                   
		                   alertMessage.getAlertDialog().setPositiveButton(Config.StringsDic.get("yesMsg"), new DialogInterface.OnClickListener(){
		                	   @Override
		                	   public void onClick(DialogInterface dialog, int which) {
		                		   for (int i = 0; i < whiteboradObjectList.size(); i++) {		        				 		                			   
		                			   if (whiteboradObjectList.get(i).getShouldDelete()) {
		                				   ((ViewGroup)whiteboradObjectList.get(i).getParent()).removeView((View)whiteboradObjectList.get(i));
		    		        			   // i-- compensates for the index shift after removal so
		    		        			   // adjacent marked objects are not skipped.
		    		        			   whiteboradObjectList.remove(i);
		    		        			   i--;
									}
		    					}
		                	   }
		                   });
		                   
		                   alertMessage.getAlertDialog().setNegativeButton(Config.StringsDic.get("noMsg"), new DialogInterface.OnClickListener() {
		                	   @Override
	                           public void onClick(DialogInterface dialog, int which) {
	                        	   for (int i = 0; i < whiteboradObjectList.size(); i++) {
	                        		   if (whiteboradObjectList.get(i).getShouldDelete()) {
	                        			   whiteboradObjectList.get(i).setShouldDelete(false);
									}
								}
	                        	   Main.controller.alertMessage.release();
	                           }
	                       });
		                 
		                   alertMessage.getAlertDialog().show();
						}
	        		   
		               
	        	   }
        	   }else if(drawMode == TEXT){
    			    // A text tap places a new editable box at the lift point, gives it a 3 px
    			    // wide, 20 sp tall initial hit rect for erasing, focuses it and opens the soft
    			    // keyboard.
    			    EditTextObject editTextObj = new EditTextObject(context, drawWhiteBoardView);
    			    LayoutParams editTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    			    editTextParams.leftMargin = (int)event.getX();
    			    editTextParams.topMargin = (int)event.getY();
    			    editTextParams.rightMargin = -2147483647;
    			    editTextParams.bottomMargin = -2147483647;
    			    contentLayout.addView(editTextObj, editTextParams);
    			    editTextObj.setEdit(true);
    			    
    			    HashMap<String, Object> tempAttr = new HashMap<String, Object>();
    			    Rect rectTemp = new Rect(editTextParams.leftMargin, 
    			    		editTextParams.topMargin, 
    			    		editTextParams.leftMargin + 3, 
    			    		editTextParams.topMargin + UnitOperation.spToPixel(context, 20f));

    			    tempAttr.put("rect", rectTemp);
    			    editTextObj.setAttr(tempAttr);
    			    
    			    editTextObj.editText.requestFocus();  
    			    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    			    imm.showSoftInput(editTextObj.editText, 0);    			        
    			    whiteboradObjectList.add(editTextObj);
        	   }
        	   
        	   // Clearing both ends the live previews; erase mode also resets to none, while pen
        	   // and text tools stay selected for the next touch.
        	   drawingObject = null;
        	   erasingPoints = null;
        	   if (drawMode == ERASE)
        		   drawMode = 0;
        	   
                 break;
           case MotionEvent.ACTION_POINTER_UP:
        	   drawMode = 0;
                 break;
           case MotionEvent.ACTION_POINTER_DOWN:
        	   drawMode = 0;
                 break;
           case MotionEvent.ACTION_MOVE:
       			// Each move adds a point to the shared list and redraws, so the preview grows in
       			// real time.
       			if(drawMode == DRAW){     
       				   points.add(new PointF(event.getX(),event.getY()));
		        	   this.invalidate();
       			}else if(drawMode == ERASE){
       				erasingPoints[1].x = event.getX();
       				erasingPoints[1].y = event.getY();
       				// Re-marks every object on every move, so shrinking the rectangle unmarks
       				// objects it no longer covers. rectTemp is rebuilt per object because
       				// Rect.intersect overwrites it with the intersection.
       				for (int i = 0; i < whiteboradObjectList.size(); i++) {	        				 
       					Rect oneObject = (Rect)whiteboradObjectList.get(i).getAttr().get("rect");
	                    Rect rectTemp = new Rect((int)Math.min(erasingPoints[0].x, erasingPoints[1].x), 
					    		(int)Math.min(erasingPoints[0].y, erasingPoints[1].y), 
					    		(int)Math.max(erasingPoints[0].x, erasingPoints[1].x), 
					    		(int)Math.max(erasingPoints[0].y, erasingPoints[1].y));
	                    
		        		if(rectTemp.intersect(oneObject))
		        			whiteboradObjectList.get(i).setShouldDelete(true);
		        		else
		        			whiteboradObjectList.get(i).setShouldDelete(false);
		        	}					
	        		this.invalidate();	
				}	
                break;
           }

			// The shared detector's onDown returns true, so the board consumes ACTION_DOWN and
			// receives the rest of the gesture.
			return gestureDetector.onTouchEvent(event);
		}
	}
}
