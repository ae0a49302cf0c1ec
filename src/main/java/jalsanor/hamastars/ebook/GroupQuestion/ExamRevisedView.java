/*
 * Builds a movable floating window that lists wrong exam answers and jumps to a question's page
 * when its row is tapped. initial() works out every size from dpi-scaled units, creates the shared
 * layout params and places the window against the right edge; buildWindow() then adds the header
 * images, the localized title and a minimize icon. updateResultSection() stores the list and has
 * buildResultWindow() add the body: three side drawables painted in dispatchDraw, footer strips
 * and a scrolling list of rows built by the inner ResultSectionLayer. Dragging the window changes
 * the margins of the same params object that initial() created, and
 * getExamWrongQuestionViewParams() and setRevisedViewParams() convert between this window's
 * position and the minimized view's position. initial() has to run first, because every later
 * method reads params and the sizes it sets.
 */
package jalsanor.hamastars.ebook.GroupQuestion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.EventFunction.ClickFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.DefaultLanguage;
import jalsanor.hamastars.ebook.utility.GlobalSetting.LanguageState;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * Listens for gestures through GestureDetector.OnGestureListener, but its callbacks all do
 * nothing. Dragging is handled in onTouchEvent instead.
 */
public class ExamRevisedView extends RelativeLayout implements GestureDetector.OnGestureListener{

	private final String DEV = "ExamRevisedView";
	
	private Context context = null;
	
	/**
	 * The three side layers are plain drawables, not child views. buildResultWindow() creates them
	 * and sets their bounds, and dispatchDraw() paints them.
	 */
	private Drawable LayerRight = null;
	private Drawable LayerCenter = null;
	private Drawable LayerLeft = null;
	
	//This is used to set the height of each question Section 
	private int questionSectionHeight = 0;
	private int layerSideWidth = 0;
	private int leftLineWidth = 0;
	private int rightLineWidth = 0;
	private int logoWidth = 0;
	private int logoHeight = 0;
	private int bottomLogoHeight = 0;
	/**
	 * Never reassigned in this class, so every "* ratio" below multiplies by 1.
	 */
	private double ratio = 1;
	
	/**
	 * totalWidth and totalHeight are the window's size in pixels. windowHeight is the height of
	 * the list area, five rows tall.
	 */
	private int totalWidth = 0 , totalHeight = 0 , windowHeight = 0;
	
	//the top layer 
	private ImageView leftLogobar = null;
	private ImageView Logobar = null;
	private ImageView rightLogobar = null;
	private ImageView leftLogobottom = null;
	private ImageView Logobottom = null;
	private ImageView rightLogobottom = null;
	private ImageView miniIcon = null;
	
	private Bitmap leftLogobarBitmap = null;
	private Bitmap LogobarBitmap = null;
	private Bitmap rightLogobarBitmap = null;
	private Bitmap leftLogobottomBitmap = null;
	private Bitmap LogobottomBitmap = null;
	private Bitmap rightLogobottomBitmap = null;
	private Bitmap miniIconBitmap = null;
	
	//set the position of the layout
	private LayoutParams params = null,resultSectionParams;
	
	
	private TextView LogoTitle = null;
	
	private RelativeLayout searchSection = null;
	
	//Result section
	private RelativeLayout resultSection = null;
	private ResultSectionLayer resultSectionLayer = null;
	private List<ExamRevisedData> revisedDataList = null;
	
	private ClickFunction clickFunction = null;
	/**
	 * Row TextViews in display order. Divider views are left out, so index i matches
	 * revisedDataList.get(i).
	 */
	private ArrayList<TextView> resultSectionLayerList = null;
	
	private int rightIconLogobarSize = 0;//right icon logobar size
	/**
	 * Equals the minimize icon's leftMargin in buildWindow(). Moving by this distance lines the
	 * minimized view up with the icon.
	 */
	private int min2MaxShiftDistance = 0;//horizontal shift between the full and the minimized window
	private ScrollView scrollView = null;
	
	/**
	 * Index of the highlighted row in the list, not a book page number.
	 */
	private int currentRevisedPage = 0;

	public ExamRevisedView(Context context) {
		super(context);
		this.context = context;
		this.clickFunction = Main.controller.clickFunction;
		resultSectionLayerList = new ArrayList<TextView>();
	}
	
	 
	/**
	 * Gives the position for the minimized view: this window's left margin plus
	 * min2MaxShiftDistance, with the same top. The returned object is this view's live layout
	 * params, changed in place rather than copied. With one unit equal to 1 px and totalWidth 266,
	 * the shift is 266 - 40 - 5 = 221.
	 */
	public RelativeLayout.LayoutParams getExamWrongQuestionViewParams(){
		min2MaxShiftDistance = totalWidth-this.rightIconLogobarSize - 
				(int)(5 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)this.getLayoutParams();
		params2.leftMargin=params.leftMargin+min2MaxShiftDistance;
		params2.topMargin=params.topMargin;
		return params2;
	}
	/**
	 * Inverse of getExamWrongQuestionViewParams(): it subtracts min2MaxShiftDistance from the
	 * minimized view's left margin, so this window comes back where it was.
	 */
	public void setRevisedViewParams(RelativeLayout.LayoutParams params2){
		params.leftMargin=params2.leftMargin-min2MaxShiftDistance;
		
		params.topMargin=params2.topMargin;
		
		
		// Very large negative right and bottom margins stop RelativeLayout from shrinking the
		// window when its left or top margin pushes it toward or past the parent's edges.
		params.rightMargin = -2147483647; 
		params.bottomMargin = -2147483647; 
		
		this.setLayoutParams( params );
	}
	
	public void initial(int width,int height){
		
		// Every size uses n * scaledRatioByDpi() / 10 * getDeviceSize(context). For example, with
		// a ratio of 20 and a device size of 1, 40 units become 80 px.
		this.questionSectionHeight = (int)(40 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		
		this.layerSideWidth = (int)(6 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		this.leftLineWidth = (int)(8 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		this.rightLineWidth = (int)(8 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		this.logoWidth = (int)(250 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		this.logoHeight = (int)(50 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		this.bottomLogoHeight = (int)(8 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		
		// Header width is left cap + center + right cap, for example 8 + 250 + 8 = 266 units.
		this.totalWidth = leftLineWidth + logoWidth + rightLineWidth;
		this.totalHeight = this.questionSectionHeight * 5;
		this.windowHeight = this.questionSectionHeight * 5;
		
		this.params = new RelativeLayout.LayoutParams(this.totalWidth,this.totalHeight);
		
		
		
		
		// Puts the window flush with the right edge. For width 1080 and totalWidth 532, leftMargin
		// is 548.
		params.leftMargin = width-this.totalWidth;
		
		// In landscape the window sits a tenth of the way down; in portrait it sits a third of the
		// way down. For height 1920 in portrait, topMargin is 640.
		if (width > height){
			params.topMargin = height/10;
		}else{
			params.topMargin = height/3;
		}
		
		this.setLayoutParams( params );
		
		buildWindow();
	}
	
	/**
	 * Can be called again after initial(), for example on rotation. It rebuilds the header and, if
	 * data was already set, the list body.
	 */
	public void buildWindow(){
		//the window of an earlier build (turning the device builds it again) goes first
		this.removeAllViews();
		
		//initiate the parameters 
		this.rightIconLogobarSize = (int)(40 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		
		//left
		leftLogobarBitmap = LoadAssetsImage.loadBitmap("drawbox_01.png");
		// The three header pieces sit side by side at x = 0, leftLineWidth and leftLineWidth +
		// logoWidth, so together they span totalWidth.
		leftLogobar = new ImageView(context);
		leftLogobar.setBackground(new BitmapDrawable(null, leftLogobarBitmap));
		LayoutParams logoParams = new RelativeLayout.LayoutParams((int)(this.leftLineWidth), (int)(this.logoHeight * this.ratio));
		leftLogobar.setLayoutParams(logoParams);
		this.addView(leftLogobar);
		//center
		LogobarBitmap = LoadAssetsImage.loadBitmap("drawbox_02.png");
		Logobar = new ImageView(context);
		Logobar.setBackground(new BitmapDrawable(null, LogobarBitmap));
		logoParams = new RelativeLayout.LayoutParams((int)(this.logoWidth), (int)(this.logoHeight * this.ratio));
		logoParams.leftMargin = this.leftLineWidth; 
		Logobar.setLayoutParams(logoParams);
		this.addView(Logobar);
		//right
		rightLogobarBitmap = LoadAssetsImage.loadBitmap("drawbox_03.png");
		rightLogobar = new ImageView(context);
		rightLogobar.setBackground(new BitmapDrawable(null, rightLogobarBitmap));
		logoParams = new RelativeLayout.LayoutParams((int)(this.rightLineWidth), (int)(this.logoHeight * this.ratio));
		logoParams.leftMargin = this.leftLineWidth + this.logoWidth; 
		rightLogobar.setLayoutParams(logoParams);
		this.addView(rightLogobar);
		
		//title 錯題清單
		LogoTitle = new TextView(context);
		// In multi-language mode the traditional-Chinese case is read from the controller's
		// languageState, and the others from GlobalSetting.defaultLanguage. If no branch matches,
		// the title stays empty.
		if (Config.isMultiLanguageEnable){
			if(Main.controller.languageState == LanguageState.tw){
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListTW"));
			} else if (GlobalSetting.defaultLanguage == DefaultLanguage.th) {
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListTH"));
			} else if (GlobalSetting.defaultLanguage == DefaultLanguage.id) {
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListID"));
			} else if (GlobalSetting.defaultLanguage == DefaultLanguage.vi) {
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListVI"));
			} else if (GlobalSetting.defaultLanguage == DefaultLanguage.en) {
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListEN"));
			}
		}else {
			LogoTitle.setText(Config.StringsDic.get("wrongAnswerList"));
		}
		LogoTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		LogoTitle.setTextSize(CheckDeviceLayout.scaledRatioOfText(context, 20));
		LogoTitle.setTextColor(Color.BLACK);
		logoParams = new RelativeLayout.LayoutParams((int)(this.logoWidth * this.ratio),(int)(this.logoHeight * this.ratio)); 
		logoParams.topMargin = (int)(5 * this.ratio * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		// Centers the title over the whole header, then moves it left by half the icon width. With
		// units of 1 px: 266 / 2 - 125 - 40 / 2 = -12.
		logoParams.leftMargin=(int)((this.leftLineWidth + this.logoWidth + this.rightLineWidth)/2 - this.logoWidth * this.ratio/2 - this.rightIconLogobarSize/2); 
		logoParams.rightMargin = -2147483647;
		logoParams.bottomMargin = -2147483647;
		
		LogoTitle.setLayoutParams(logoParams);
		this.addView(LogoTitle);
		
		//the minimal switch in the top right corner
		miniIcon = new ImageView(context);
		miniIconBitmap = LoadAssetsImage.loadBitmap("reviseViewHideButton.png");
		miniIcon.setBackground(new BitmapDrawable(null, miniIconBitmap));
		logoParams = new RelativeLayout.LayoutParams( this.rightIconLogobarSize,this.rightIconLogobarSize );
		// Puts the icon 5 units in from the right edge and 5 units down. With units of 1 px its
		// left margin is 266 - 40 - 5 = 221.
		logoParams.leftMargin = totalWidth - this.rightIconLogobarSize  - 
				(int)(5 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		logoParams.topMargin = (int)(5 * CheckDeviceLayout.scaledRatioByDpi()/ 10 * CheckDeviceLayout.getDeviceSize(context));
		logoParams.rightMargin = -2147483647;
		logoParams.bottomMargin = -2147483647;
		miniIcon.setLayoutParams(logoParams);
		miniIcon.setOnClickListener(clickFunction.examWrongQuestionMinButton);
		this.addView(miniIcon);
		
		//rebuild the result section with the data already set
		if (revisedDataList != null){
			updateResultSection(revisedDataList);
		}

	}
	
	
	
	
	/**
	 * Keeps a reference to the caller's list, not a copy. release() later calls clear() on that
	 * same list object.
	 */
	public void updateResultSection(List<ExamRevisedData> revisedDataList){
		Log.d(DEV, "updateResultSection");
		this.revisedDataList = revisedDataList;
		buildResultWindow(windowHeight);
	}
	/**
	 * totalHeight is reassigned here from the height of the list area passed in (updateResultSection
	 * passes windowHeight, so each rebuild has the same height).
	 */
	public void buildResultWindow(int windowHeight){
		// The window is header + list area + footer. With units of 1 px: 50 + 200 + 8 = 258.
		this.totalHeight = (int)(this.logoHeight * this.ratio) + windowHeight + this.bottomLogoHeight;
		//draw the layer in the canvas
		
		LayerLeft = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("drawbox_04.png"));
		// All three layers run vertically from the bottom of the header to the top of the footer.
		// The center layer covers from layerSideWidth to leftLineWidth + logoWidth, and the right
		// layer covers from there to totalWidth.
		LayerLeft.setBounds(0, (int)(this.logoHeight * this.ratio), (int)(this.layerSideWidth * this.ratio),(int)(this.logoHeight * this.ratio)+ windowHeight);
		
		LayerCenter = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("drawbox_05.png"));
		LayerCenter.setBounds((int)(this.layerSideWidth * this.ratio), (int)(this.logoHeight * this.ratio), this.leftLineWidth+this.logoWidth, (int)(this.logoHeight * this.ratio) + windowHeight);
		
		LayerRight = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("drawbox_06.png"));
		LayerRight.setBounds(this.leftLineWidth+this.logoWidth, (int)(this.logoHeight * this.ratio), this.totalWidth,(int)(this.logoHeight * this.ratio)+ windowHeight);
		
		
		//bottom (the footer of an earlier build goes first)
		this.removeView(leftLogobottom);
		this.removeView(Logobottom);
		this.removeView(rightLogobottom);
		//left
		//add into the relative layout directly 
		leftLogobottomBitmap = LoadAssetsImage.loadBitmap("drawbox_07.png");
		leftLogobottom = new ImageView(context);
		leftLogobottom.setBackground(new BitmapDrawable(null, leftLogobottomBitmap));
		LayoutParams logoParams = new RelativeLayout.LayoutParams((int)(this.leftLineWidth), (int)(this.logoHeight * this.ratio));
		leftLogobottom.setLayoutParams(logoParams);

		// This replaces the params set just above, so the left footer is bottomLogoHeight tall
		// like the other two footer pieces.
		logoParams = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams ((int)(this.leftLineWidth),(int)(this.bottomLogoHeight * this.ratio)));
		// The footer starts right under the list area. With units of 1 px that is 50 + 200 = 250.
		logoParams.topMargin = (int)(this.logoHeight * this.ratio) + windowHeight; 
		
		leftLogobottom.setLayoutParams(logoParams);
		this.addView(leftLogobottom);
		//center
		LogobottomBitmap = LoadAssetsImage.loadBitmap("drawbox_08.png");
		Logobottom = new ImageView(context);
		Logobottom.setBackground(new BitmapDrawable(null, LogobottomBitmap));
		logoParams = new RelativeLayout.LayoutParams((int)(this.logoWidth), (int)(this.bottomLogoHeight * this.ratio));
		logoParams.leftMargin = this.leftLineWidth; 
		logoParams.topMargin = (int)(this.logoHeight * this.ratio) + windowHeight; 
		Logobottom.setLayoutParams(logoParams);
		this.addView(Logobottom);
		//right
		rightLogobottomBitmap = LoadAssetsImage.loadBitmap("drawbox_09.png");
		rightLogobottom = new ImageView(context);
		rightLogobottom.setBackground(new BitmapDrawable(null, rightLogobottomBitmap));
		logoParams = new RelativeLayout.LayoutParams((int)(this.rightLineWidth), (int)(this.bottomLogoHeight * this.ratio));
		logoParams.leftMargin = this.leftLineWidth + this.logoWidth; 
		logoParams.topMargin = (int)(this.logoHeight * this.ratio) + windowHeight; 
		rightLogobottom.setLayoutParams(logoParams);
		this.addView(rightLogobottom);
		
		
		//let the window wrap its content
		this.params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		this.params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		
		Main.controller.examRevisedView.setLayoutParams(params);

		
		
		//result section
		if (resultSection != null){
			resultSection.removeAllViews();
			this.removeView(resultSection);
		}
		
		resultSection = new RelativeLayout(context);
		// With no rows the section shrinks to a 10 px strip. With rows it is windowHeight tall,
		// below the header and inset by layerSideWidth.
		if (this.revisedDataList != null && this.revisedDataList.size() != 0){
			resultSectionParams = new RelativeLayout.LayoutParams( (int)(this.logoWidth), this.windowHeight );
		}else{
			resultSectionParams = new RelativeLayout.LayoutParams( (int)(this.logoWidth), 10 );
		}
		
		
		
		resultSectionParams.topMargin = (int)(this.logoHeight * ratio) ;	
		resultSectionParams.leftMargin = (int)(this.layerSideWidth*ratio);		
		
		resultSection.setLayoutParams(resultSectionParams);
		resultSection.setBackgroundColor(Color.parseColor("#F2F5F8"));
		
		resultSectionLayer  = new ResultSectionLayer(context);
		LayoutParams relayLayoutParams = new RelativeLayout.LayoutParams((int)(this.logoWidth), (int)(this.windowHeight));
		relayLayoutParams.topMargin = 0;
		relayLayoutParams.leftMargin = 0;
		
		
		resultSectionLayer.setLayoutParams(relayLayoutParams);
		
		
		// initial() has to run before updateLinearLayout(), because it creates the LinearLayout
		// that the rows go into.
		resultSectionLayer.initial();
		resultSectionLayer.updateLinearLayout(this.revisedDataList);
		resultSection.addView(resultSectionLayer);
		
		this.addView(resultSection);
	}
	
	
	//draw the side layers behind the children
	@Override
	public void dispatchDraw(Canvas canvas) {
		// The layers are drawn before super.dispatchDraw(), so the child views paint over them. If
		// a layer is still null (before buildResultWindow() has run), the exception is caught and
		// logged, and the children are not drawn in that pass.
		try{
			LayerLeft.draw(canvas);
			LayerCenter.draw(canvas);
			LayerRight.draw(canvas);
			
			super.dispatchDraw(canvas);
		}catch(RuntimeException e){
			Log.e(DEV, "RuntimeException " + e.toString());
		}
	}

	 //touch event
    private float touchX = 0;
	private float touchY = 0;
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventaction = event.getAction();

        switch (eventaction & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:

            touchX = event.getRawX();
            touchY = event.getRawY();

            break;
        case MotionEvent.ACTION_MOVE:

        	// Each move adds only the change since the previous event, then stores the new point.
        	// For example, going from (100, 200) to (110, 195) adds 10 to leftMargin and -5 to
        	// topMargin.
        	int offsetX = (int) (event.getRawX() - touchX);
	    	int offsetY = (int) (event.getRawY() - touchY);
	    	
	          
	    	touchX = event.getRawX();
	        touchY = event.getRawY();
    		
    		params.topMargin += offsetY;			
			params.leftMargin += offsetX;
			
			this.requestLayout();
	
			break;
        }

        // Returning true consumes ACTION_DOWN, so the view keeps getting the MOVE events of the
        // drag.
        return true;
    }
    
	@Override
	public boolean onDown(MotionEvent eventCompat) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent eventCompat1, MotionEvent eventCompat2, float arg2, float arg3) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent eventCompat) {
		
	}
	@Override
	public boolean onScroll(MotionEvent eventCompat1, MotionEvent eventCompat2, float arg2, float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent eventCompat) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent eventCompat) {
		return false;
	}
    
	/**
	 * Clears the caller's data list, recycles the header, footer and icon bitmaps, and empties the
	 * containers.
	 */
	public void release(){
		if (revisedDataList != null){
			revisedDataList.clear();
			revisedDataList = null;
		}
		if (leftLogobarBitmap != null){
			leftLogobarBitmap.recycle();
		}
		if (LogobarBitmap != null){
			LogobarBitmap.recycle();
		}
		if (rightLogobarBitmap != null){
			rightLogobarBitmap.recycle();
		}
		if (leftLogobottomBitmap != null){
			leftLogobottomBitmap.recycle();
		}
		if (LogobottomBitmap != null){
			LogobottomBitmap.recycle();
		}
		if (rightLogobottomBitmap != null){
			rightLogobottomBitmap.recycle();
		}
		if (miniIconBitmap != null){
			miniIconBitmap.recycle();
		}
		if (searchSection != null){
			searchSection.removeAllViews();
		}
		if (resultSection != null){
			resultSection.removeAllViews();
		}
		if (resultSectionLayer != null){
			resultSectionLayer.removeAllViews();
		}
	}
	
	/**
	 * Uses the same title lookup as buildWindow() without checking multi-language mode, then
	 * rebuilds the rows. If this is called before buildWindow() has created the title, the
	 * NullPointerException is caught and ignored.
	 */
	public void updateLanguageText() {
		try{
			if(Main.controller.languageState == LanguageState.tw){
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListTW"));
			} else if (GlobalSetting.defaultLanguage == DefaultLanguage.th) {
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListTH"));
			} else if (GlobalSetting.defaultLanguage == DefaultLanguage.id) {
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListID"));
			} else if (GlobalSetting.defaultLanguage == DefaultLanguage.vi) {
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListVI"));
			} else if (GlobalSetting.defaultLanguage == DefaultLanguage.en) {
				LogoTitle.setText(Config.StringsDic.get("wrongAnswerListEN"));
			}
			if (resultSectionLayer != null){
				resultSectionLayer.updateLinearLayout(revisedDataList);
			}
		}catch(NullPointerException e) {
			
		}
	}

	/**
	 * Shared by all rows. It clears every highlight, records the tapped row's index, marks that
	 * row yellow and jumps to the page stored in its tag.
	 */
	public View.OnClickListener ItemClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			for(int i = 0 ; i < resultSectionLayerList.size() ; i ++){
				resultSectionLayerList.get(i).setBackgroundColor(Color.WHITE);
				if (v.equals(resultSectionLayerList.get(i))){
					// Because the index is stored, updateLinearLayout() highlights the same row
					// again after a rebuild.
					currentRevisedPage = i;
				}
			}
			v.setBackgroundColor(Color.YELLOW);
			// The tag is the ExamRevisedData that updateLinearLayout() attached to this row.
			ExamRevisedData revisedData = (ExamRevisedData) v.getTag();
			Log.d(DEV, "page: " +revisedData.page );
			
			Main.controller.jumpPage(revisedData.page);
		}
		
	};
	
	//scrollable list of the wrong answers
	class ResultSectionLayer  extends RelativeLayout{
		
		private float fontSize = 0;
		private LinearLayout linearLayout = null;
		private LinearLayout.LayoutParams contentTitleParams;
		public ResultSectionLayer(Context context) {
			super(context);
			linearLayout = null;
			fontSize = CheckDeviceLayout.scaledRatioOfText(context, 18);
		}

		public void initial(){
			linearLayout = new LinearLayout(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(params); 
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			// Stored in the outer field, so each rebuild replaces the scrollView that the
			// highlight scroll uses.
			scrollView = new ScrollView(context);
			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			scrollView .setLayoutParams(scrollParams); 
			scrollView.setBackgroundColor(Color.WHITE);
			
			scrollView.addView(linearLayout);
			this.addView(scrollView);
		}
		
		
		/**
		 * Rebuilds the rows from the list. A null or empty list leaves the layout empty.
		 */
		public void updateLinearLayout(List<ExamRevisedData> revisedDataList){
			linearLayout.removeAllViews();
			if (revisedDataList != null && revisedDataList.size() != 0){
				resultSectionLayerList.clear();
				for(int i = 0 ; i < revisedDataList.size() ;i ++){
					ExamRevisedData revisedData = revisedDataList.get(i);
					
					TextView contentTitle = new TextView(context);
					contentTitle.setEllipsize(TextUtils.TruncateAt.END);
					// Pages are zero-based in the data and shown one-based. For example, page 4
					// with group "A" shows "P5. A".
					contentTitle.setText("P"+(revisedData.page+1)+". "+revisedData.groupName);
					contentTitle.setTextSize(fontSize);
					contentTitle.setTextColor(Color.BLACK);
					contentTitle.setSingleLine(true);
					contentTitleParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
					contentTitle.setLayoutParams(contentTitleParams);
					contentTitle.setOnClickListener(ItemClick);
					contentTitle.setBackgroundColor(Color.TRANSPARENT);
					contentTitle.setTag(revisedData);
					
					if (currentRevisedPage == i){
						contentTitle.setBackgroundColor(Color.YELLOW);
						
						// Posting delays the scroll until after layout. The target is row index *
						// questionSectionHeight, for example 3 * 40 = 120 px.
						scrollView.post(new Runnable(){
					        @Override
					        public void run() {
					        	scrollView.smoothScrollTo(0,currentRevisedPage*questionSectionHeight);
					        }
					    });
						
					}
					resultSectionLayerList.add(contentTitle);
					
					// A 2 px grey divider goes after each row. It is not added to
					// resultSectionLayerList, so that list's indices stay the same as the data
					// indices.
					TextView line = new TextView(context);
					line.setBackgroundColor(Color.parseColor("#c9c9c9"));
					RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,2);
					line.setLayoutParams(lineParams);
					
					linearLayout.addView(contentTitle);
					linearLayout.addView(line);
				}
			}
			    
		}
	}
}
