package jalsanor.hamastars.ebook.MotherBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jalsanor.hamastars.ebook.EventFunction.GestureEventFunction;
import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.GroupQuestion.InteractiveTouchRectangleAlphaObject;
import jalsanor.hamastars.ebook.InteractionObject.AnimationGroupPlayerObject;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.FlashSection;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoard.Section.Section;
import jalsanor.hamastars.ebook.MotherBoard.Section.VideoSection;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollLoopingObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollNormalObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollPagingObject;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class MotherBoard extends RelativeLayout{
	
	public RelativeLayout bookMarkImage;
	private android.widget.RelativeLayout.LayoutParams bookMarkImageParams;
	int containerWidth;
	int containerHeight;
	public TextView bookMarkText = null;
	
	private android.widget.RelativeLayout.LayoutParams hiddenPageMarkImageParams;
	private ImageView hiddenPageMarkImage;
	
	public RelativeLayout touchPlayMediaLayout = null;
	
	String DEV = "MotherBoard";
	public Section section;
    public String sectionSliceType;
    public String procdureSliceType;
    
    private HashMap<String,Object> motherboardDictionary;
    public boolean isHalfPage = false;
    public RelativeLayout.LayoutParams layoutParams;
    
    
    public int originX,originY;
	public int originW,originH;
	
	public Path verticalLine;
	public Path horizontalLine;
	public Path connectLine;
	
	private boolean isReleased = false;

	public Paint paint ;
	public Paint paint2 ;
	public Handler loadBackgroundFinishHandler ;
	private Context context;
	int page;
	ImageView watermarkImageView;
    
	public MotherBoard(Context context) {
		
		super(context);
		this.context = context;
		this.setClipChildren(false);
		this.setClipToPadding(false);
		
		
		
	}

	
	public void  initial(int inContainerWidth, int inContainerHeight, HashMap<String,Object> inMotherboardDictionary, HashMap<String, Object> inSectionDictionaryAttribute,
			List<HashMap<String, Object>> inWhiteBoardObjectDictionaryArrayAttribute,List<HashMap<String, Object>> inUserCreateObjectDictionaryArray,
			List<HashMap<String, Object>> inInteractionObjectDictionaryArrayAttribute,HashMap<String, Object> inImageObjectDictionaryArrayAttribute,
			 HashMap<String, RecordData> unitRecordMap,int page
			) {
		
		this.containerWidth = inContainerWidth;
		this.containerHeight = inContainerHeight;
		this.page = page;
		
		// Only in single-section mode is a section built from the formatter type; an unknown type
		// leaves section null, and addView(null) then raises the NullPointerException that is only
		// logged. Later calls that use section directly assume it was set.
		if(Config.isOnlyOneSection){ // 只有一個section
			try{
				
			sectionSliceType = inSectionDictionaryAttribute.get("FormatterType").toString();
			if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
				
				section = new ImageSection(context, inSectionDictionaryAttribute,inInteractionObjectDictionaryArrayAttribute,inWhiteBoardObjectDictionaryArrayAttribute,inUserCreateObjectDictionaryArray,inImageObjectDictionaryArrayAttribute,unitRecordMap,this,page,loadBackgroundFinishHandler);
			}else if(sectionSliceType.equals("Wellero.AddIns.Motherboard.FlashSectionObjectFormatter")){
				
				section = new FlashSection(context, inSectionDictionaryAttribute);
				
			}else if(sectionSliceType.equals("Wellero.AddIns.Motherboard.VideoSectionObjectFormatter")){
				
				section = new VideoSection(context, inSectionDictionaryAttribute);
				
				
			}
			
		
			addView(section);
			}catch(NullPointerException e){
				Log.e(DEV, "e="+e.toString());
			}
			
			
		}
		
		
		
		this.motherboardDictionary = inMotherboardDictionary;
		
		// loadBoundary must run after motherboardDictionary is assigned, because it reads the
		// bounds keys from it when the SAX parser is in use.
		loadBoundary();
		
		
		if(Main.controller.playMode == GlobalSetting.PlayMode.doublePage ||Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam ){
			
			int centerX = inContainerWidth/2;
			
		}
    	
		// The three guide paths exist only for drag-and-drop and exam slices; setLinePath and
		// dispatchDraw rely on this, while clearLinePath checks each path for null.
		if(procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")
				|| procdureSliceType.equals("Wellero.Project.ExamProcedureSliceFormatter")
				) {
			verticalLine = new Path();
			horizontalLine = new Path();
			connectLine = new Path();
		}

		if(Main.main.hasBookmark(page)){
			addBookMarkPage(page);
		}
		
		if(Main.bookSettingController.isHiddenPage(page)){
			addHiddenPageMark();		
		}
		
		
		touchPlayMediaLayout = new RelativeLayout(this.context);
		touchPlayMediaLayout.setTag(page);
		addView(touchPlayMediaLayout, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		
		touchPlayMediaLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The page number stored as the tag identifies which slice's narration to play, so
				// one listener works for every board.
				int slice = (Integer) v.getTag();
				Main.controller.CurrentSlice = slice;
				Log.d(DEV,"播第 "+slice +" 頁旁白");
				if(Main.controller.playState == GlobalSetting.PlayState.play){
					Main.controller.playSound(slice,false); 
				}
				((ImageSection)section).setHighlight(event.getX(),event.getY());
				
				// Returning false leaves the touch unconsumed so views beneath still receive it.
				return false;
			}
		});

		
	}
	public void initialWhiteBoardObjectTextView(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).loadWhiteBoardObjectToLinearLayout();
			
		}
		
	}
	public void initialWhiteBoardObject(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).loadWhiteBoardObject();
		}
		
	}
	public void initialPDFView(){
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).initialPDFView();
			
		}
	}
	
	public void initailUserCreateObject(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).loadUserCreateObject();
		}
		
	}
	public void setLinearBringToFront(){
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).setLinearBringToFront();
		}
	}

	public void initialUserCreateObjectDicArr(List<HashMap<String, Object>> inUserCreateObjectDictionaryArrayAttribute){
		
		if(Config.isOnlyOneSection){
			if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
				((ImageSection)section).initialUserCreateObjectDicArr(inUserCreateObjectDictionaryArrayAttribute);
			}
		}
	}
	
	public void initialSection(){ // 宣告共有幾個section
		
		int sectionCount =	Main.bookXmlDecoder.getSectionCount();
		
		for(int i=0;i<sectionCount;i++){
			
			loadSection(i);
			
		}
		
	}
	public boolean gethasLimitedObject(){
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			 return ((ImageSection)section).hasLimitedObject;
			
		}else{
			return false;
		}
	}
	public List<InteractionObject> initialInteractionObject(){
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			return  ((ImageSection)section).loadInteractionObject(procdureSliceType,page);
		}else{
			return null;
		}
	}
	public void adjustLayer(){
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			((ImageSection)section).adjustLayer();
		}
	}
	public void loadAllFinish(){
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			((ImageSection)section).loadAllFinish();
		}
	}
	
	public int getPlayBackgroundMusic(){
		int backGroundMusic = Main.controller.getPlayBackgroundMusic();
		
		return backGroundMusic;
	}
	
	
	public void enableInteraction(){
		
		if(procdureSliceType.equals("Wellero.Project.InteractiveProcedureSliceFormatter") || procdureSliceType.equals("Wellero.Project.GeneralProcedureSliceFormatter")
				|| procdureSliceType.equals("Wellero.Project.FrameProcedureSliceFormatter")){
			
			Main.controller.motherBoardTouchRectEventEnable = true;
			
			if(Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam ){
				
				// In double-page modes an even page number is the right-hand board and an odd one
				// the left-hand board; disableInteraction uses the same rule.
				if(page % 2 == 0){
					
					Main.controller.doublePageRightMotherBoardTouchRectEventEnable  = true;
				}else{
					Main.controller.doublePageLeftMotherBoardTouchRectEventEnable  = true;
				}
				
			}
			
		}else if(procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")){
			
			// For drag-and-drop slices the single-page flag is set false while only the
			// double-page side flags are enabled, and touch handling goes through the gesture
			// listener attached below.
			Main.controller.motherBoardMouseDragDropEventEnable = false;		
	    	
			if(Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam ){
				
				if(page % 2 == 0){
					
					Main.controller.doublePageRightMotherBoardMouseDragDropEventEnable  = true;
				}else{
					Main.controller.doublePageLeftMotherBoardMouseDragDropEventEnable  = true;
				}
				
			}
			
			// Bounds for the gesture handler come from the current layout params, so after
			// reScaling they reflect the scaled size rather than the size passed to initial.
			containerWidth = this.layoutParams.width;
			containerHeight = this.layoutParams.height;
			GestureEventFunction gestureEventFunction = new GestureEventFunction();
			gestureEventFunction.setMotherBoardBound(containerWidth, containerHeight);
			gestureEventFunction.setPage(this.page);
			setOnTouchListener(gestureEventFunction);
			
		}
    	
	}
	
	public void disableInteraction(){
		
		Main.controller.motherBoardTouchRectEventEnable  = false;
		Main.controller.motherBoardMouseDragDropEventEnable = false;
		
		if(Main.controller.playMode == GlobalSetting.PlayMode.doublePage ||Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam ){
			
			if(page % 2 == 0){
				
				Main.controller.doublePageRightMotherBoardTouchRectEventEnable  = false;
				Main.controller.doublePageRightMotherBoardMouseDragDropEventEnable  = false;
			}else{
				Main.controller.doublePageLeftMotherBoardTouchRectEventEnable  = false;
				Main.controller.doublePageLeftMotherBoardMouseDragDropEventEnable  = false;
			}
			
		}
		
		// Only drag-and-drop slices had a gesture listener attached, so only they need it cleared
		// on both this view and the section.
		if(procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")){
			this.setOnTouchListener(null);
			section.setOnTouchListener(null);
		}
		
		
		
	}
	
	public void setHalfPage(String side){
		
		
		isHalfPage = true;
		
		// Both sides take half the container width; only the right side is shifted by that half
		// width, so the left side keeps its existing margin.
		if(side.equals("left")){
			Log.d("DEV","side=left");
			reScaling(Main.controller.motherBoardContainer.getContainWidth()/2, Main.controller.motherBoardContainer.getContainHeight());
			
		}else{
			Log.d("DEV","side=right");
			reScaling(Main.controller.motherBoardContainer.getContainWidth()/2, Main.controller.motherBoardContainer.getContainHeight());
			this.layoutParams.leftMargin = Main.controller.motherBoardContainer.getContainWidth()/2;
		}
		
	}
	
	public List<RelativeLayout.LayoutParams> getVideoPosition (){
		
		return section.getVideoPosition();
		
	}
	
	
	public void loadOriginImage(){
		
		if(sectionSliceType!=null)
			if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
				
				((ImageSection)section).loadOriginImage();
				
			}
		
	}
	
	public void clearBackgroundImage(){
		if(sectionSliceType!=null)
			if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
				
				((ImageSection)section).clearBackgroundImage();
			
				
			}
			
		
	}
	
	public void releaseOriginImage(){
		if(sectionSliceType!=null)
			if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
				
				((ImageSection)section).releaseOriginImage();
				
			}
			
		
	}
	
	public void loadBackgroundImage(){
		if(sectionSliceType!=null)
			if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
				
				((ImageSection)section).loadBackgroundImage();
				
			}
			
		
	}
	
	public void reloadWhiteBoardObjectImage(){
		if(sectionSliceType!=null)
			if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
				
				((ImageSection)section).reloadWhiteBoardObjectImage();
				
			}
			
		
	}
	
	public Bitmap getImage(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			return section.getImage();
			
		}else{
			return null;
		}
		
	}
	
	public String getImagePath(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
		    if(section==null) return null;
			return  ((ImageSection)section).imagePath;
			
		}else{
			return null;
		}
		
	}
	
	
	public void updateBackGround(Bitmap source){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).updateBackGround(source);
			
		}
		
	}
	
	public void updateBackGround(GifView source){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).updateBackGround(source);
			
		}
		
	}
	
	public void enableDraw(){
		
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).enableDraw();
			
		}
		
	}
	
	public void disableDraw(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).disableDraw();
			
		}
		
		
	}
	
	public void loadBoundary(){
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		
		
		// With the SAX parser the bounds come from the dictionary as strings and must parse as
		// integers, otherwise NumberFormatException is thrown; a missing key throws
		// NullPointerException.
		if(Config.useSAXPaser){
		
			originX = Integer.parseInt(motherboardDictionary.get("Bounds.Location.X").toString());
			originY = Integer.parseInt(motherboardDictionary.get("Bounds.Location.Y").toString());
			originW =  Integer.parseInt(motherboardDictionary.get("Bounds.Size.Width").toString());
			originH =  Integer.parseInt(motherboardDictionary.get("Bounds.Size.Height").toString());
			
		}else{
			
			originX = Main.bookXmlDecoder.getMothorBoardX();
			originY = Main.bookXmlDecoder.getMothorBoardY();
			originW =  Main.bookXmlDecoder.getMothorBoardWidth();
			originH =  Main.bookXmlDecoder.getMothorBoardHeight();
			
		}
		
		// 被放大2pixel
		originX = originX - 2;
		originY = originY - 2;
		layoutParams.leftMargin = originX;
		layoutParams.topMargin = originY;
		layoutParams.width = originW;
		layoutParams.height = originH;
		
		this.setLayoutParams(layoutParams);
		
		
	}
	
	public void reScaling(int scalingW,int scalingH){
		
		
		
		
		layoutParams.width = scalingW;
		
		layoutParams.height =scalingH;
		
		
		if(Main.controller.TrialLayout!=null){
			// The trial layout is pinned near the bottom-right corner: for a 1024x768 board it
			// sits at 917, 723.
			Main.controller.TrialLayout.leftMargin = scalingW - 107;
			Main.controller.TrialLayout.topMargin = scalingH - 45;
		}
		
		// Only children implementing ScaleAbleObject are resized; other children keep their own
		// sizes.
		for(int i=0;i<this.getChildCount();i++){
			
			if(getChildAt(i) instanceof ScaleAbleObject){
				
				((ScaleAbleObject) getChildAt(i) ).reScaling(scalingW,scalingH);
				
			}
			
		}
		

		
    	// A fullscreen child is resized to this board's new size; paging scrollers also recompute
    	// their scroll position after resizing.
    	if(Main.controller.fullScreenView!=null && Main.controller.fullScreenView.getVisibility() == View.VISIBLE){
    		if(Main.controller.fullScreenView.getChildAt(0) != null){
	    		
	    		
	    		View fullScreenChild = Main.controller.fullScreenView.getChildAt(0);
	    		
	    		
				if(fullScreenChild instanceof VideoObjectV2){
					VideoObjectV2 video = (VideoObjectV2)fullScreenChild;
		    		video.reScaling(this.layoutParams.width,this.layoutParams.height);
		    	}else if(fullScreenChild instanceof PictureScrollPagingObject){
	    			PictureScrollPagingObject paging = (PictureScrollPagingObject)fullScreenChild;

	    			paging.reScaling(this.layoutParams.width, this.layoutParams.height);
	    			paging.detectScroll();
	    			
	    			
	    		}
	    		else if(fullScreenChild instanceof PictureScrollLoopingObject){
	    			PictureScrollLoopingObject looping = (PictureScrollLoopingObject)fullScreenChild;
	    			
	    			looping.reScaling(this.layoutParams.width, this.layoutParams.height);
	    		}
	    		else if(fullScreenChild instanceof PictureScrollNormalObject){
	    			PictureScrollNormalObject normal = (PictureScrollNormalObject)fullScreenChild;
	    			
	    			normal.reScaling(this.layoutParams.width, this.layoutParams.height);
	    		}
    		}
    	}
		
    	
    	
		
		// 書籤
		if(this.bookMarkImageParams != null){
			
			// Mark sizes scale with board size times dpi ratio divided by 10; with boardScale 1
			// and ratio 2 the factor is 0.2, giving a 40x16 bookmark 6 pixels from the top with
			// text size 1.6.
			float screenRatio = CheckDeviceLayout.scaledRatioByDpi();
			double boardScale = CheckDeviceLayout.getMotherBoardSize(this.context, scalingW,  scalingH);
			float bookMarkRatioW = (float) (boardScale * screenRatio) / (float) 10.0;
			float bookMarkRatioH = (float) (boardScale * screenRatio) / (float) 10.0;
			
			
			bookMarkImageParams.width = (int)(bookMarkRatioW * 200*1.0);
			bookMarkImageParams.height = (int)(bookMarkRatioH * 80*1.0);
			bookMarkImageParams.topMargin = (int)(bookMarkRatioH * 30);
			bookMarkText.setTextSize(bookMarkRatioW*8);
			
		}
		
		
		if(hiddenPageMarkImageParams!=null){
			float screenRatio = CheckDeviceLayout.scaledRatioByDpi();
			double boardScale = CheckDeviceLayout.getMotherBoardSize(this.context, scalingW,  scalingH);
			float hiddenPageMarkRatioW = (float) (boardScale * screenRatio) / (float) 10.0;
			float hiddenPageMarkRatioH = (float) (boardScale * screenRatio) / (float) 10.0;
			
			hiddenPageMarkImageParams.width = (int)(hiddenPageMarkRatioW*57*1.5);
			hiddenPageMarkImageParams.height = (int)(hiddenPageMarkRatioH*39*1.5);
			// The hidden-page mark moves down to 84 factor units when a visible bookmark sits
			// above it, else it stays at 10.
			if(bookMarkImage != null && bookMarkImage.getVisibility() == View.VISIBLE){
				hiddenPageMarkImageParams.topMargin = (int) (hiddenPageMarkRatioH * 84);
			}else{
				hiddenPageMarkImageParams.topMargin = (int) (hiddenPageMarkRatioH * 10);
			}
			
			hiddenPageMarkImageParams.rightMargin = (int) (hiddenPageMarkRatioW * 10);
			
		}
		

		
}
	
	
	
	public List<HashMap<String,Object>> save(){
		
		return section.save();
		
	}
	
	public void saveWB(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).saveWB();
			
		}
		
	}
	
	/**
	 * Sets the released flag before nulling section so dispatchDraw stops using it; calls that use
	 * section without a null check will throw afterwards.
	 */
	public void release(){
		
		isReleased = true;
		
		section.release();
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			Utility.clearBookTouchState();
		}
		
		section = null;
		removeAllViews();
		
		
		
		
	}
	
	public void releaseWhiteboardObject(){
		
		section.releaseWhiteboardObject();
		
	}

	public void autoPlayMedia(){
		section.autoPlayMedia();
	}
	public void autoPlayMovie(){
		
		section.autoPlayMovie();
	}
	
	public void addExternalPicture(String path) {
		section.addExternalPicture(path);
	}
	
	public void addErasingPicture(String path) {
		section.addErasingPicture(path);
	}
	
	public void addStampPicture(String path) {
		section.addStampPicture(path);
	}
	
	public void addExternalVideo(String path) {
		section.addExternalVideo(path);
	}
	
	public void addAudioMemoObject(String path) {
		section.addAudioMemoObject(path);
	}
	
	public void playAnimation(){

		
		try{
			if(section != null){
				((ImageSection)section).playAnimation();
			}
		}catch(ClassCastException e){
			
			
		}
		
		
		
	}
	
	public void playAnimation(String animationName){
		
		try{
			if(section != null){
				((ImageSection)section).playAnimationSet(animationName);
			}
		}catch(ClassCastException e){
			
			
		}
		
	}
	
	public void playAdditionalFileObject( ArrayList<String> objectList ) {
		
		try{
			// A second call while additional files are playing closes them instead of starting
			// again, so this works as a toggle.
			if(((ImageSection)section).isPlayingAdditionalFileObject){
				((ImageSection)section).isPlayingAdditionalFileObject = false;
				((ImageSection)section).closeAdditionalFileObject();
			}else{
				if(section != null){
					((ImageSection)section).playAdditionalFileObject(objectList,"");
				}
		
			}
		}catch(ClassCastException e){
		
		
		}
	}
	
	public void playSkipAnimation(String animationName){
		
		try{
			if(section != null){
				((ImageSection)section).skipAnimationSet(animationName);
			}
		}catch(ClassCastException e){
			
			
		}
		
	}
	
	public boolean isAnimationPlaying(String animationID){
		return ((ImageSection)section).isAnimationPlaying(animationID);
	}
	
	public void startAction(){
		
		try{
			if(section != null){
				((ImageSection)section).startAction();
			}
		}catch(ClassCastException e){
			
			
		}
		
		
	}
	
	public void stopAction(){
		try{
			if(section != null){
				((ImageSection)section).stopAction();
			}
		}catch(ClassCastException e){
			
			
		}
		
	}
	
	public void autoPlayAnimation(){
		try{
			if(section != null){
				((ImageSection)section).autoPlayAnimation();
			}
		}catch(ClassCastException e){
			
			
		}
		
		
	}
	
	
	public void autoStartMicrophone(){
		
		try{
			if(section != null){
				((ImageSection)section).autoStartMicrophone();
			}
		}catch(ClassCastException e){
			
			
		}
		
		
	}
	
	
	public void autoStartSensor(){
		try{
			if(section != null){
				((ImageSection)section).autoStartSensor();
			}
		}catch(ClassCastException e){
			
			
		}
		
		
	}
	
	
	
	public void playShakeAnimation(){
		try{
			if(section != null){
				((ImageSection)section).deviceShakeBegan();	
			}
		}catch(ClassCastException e){
			
			
		}
		
	}
	public void playBlowAnimation(){
		try{
			if(section != null){
				((ImageSection)section).playBlowAnimation();	
			}
		}catch(ClassCastException e){
			
			
		}
		
	}
	public void stopAnimation(){
		
		try{
			if(section != null){
				((ImageSection)section).stopAnimation();
			}
		}catch(ClassCastException e){
			
			
		}
		
	}
	
	public void stopMedia(){

		if(section != null) section.stopMedia();
		
	}
	public void releaseMedia(){
		
		if(section != null) section.releaseMedia();
		
	}
	
	public void releaseVideo(){
		
		if(section != null) section.releaseVideo();
		
	}
	
	public void releaseAdditionalObject(){
		
		if(section != null) section.releaseAdditionalObject();
		
	}
	
	public void restoreObject(){
		
		if(section != null) section.reStoreObject();
		
	}
	
	public void releaseSearchObject(){
		
		
		if(section != null)	section.releaseSearchObject();
		
	}
	
	public void releaseIntroductionView(){
		if(section != null)	section.releaseIntroductionView();
		
	}
	
	public void releaseAdditionalFileObject(String tag){
		if(section != null)	section.releaseAdditionalFileObject(tag);
	}
	
	public void releasePictureObject(){

		
	}
	
	public void setLinePath(float startX, float startY, float transX,
			float transY) {
		
		// Cross-hair guides are redrawn only when the current slice's setting equals "1"; the drag
		// line likewise depends on its own setting.
		if(Main.controller.ProcedureSliceList.get(Main.controller.CurrentSlice).CanDrawTenLine.equals("1")){
			verticalLine.reset();
			verticalLine.moveTo(transX, 0);
			verticalLine.lineTo(transX, this.layoutParams.height);
			horizontalLine.reset();
			horizontalLine.moveTo(0,transY);
			horizontalLine.lineTo(this.layoutParams.width, transY);
		}
		
		if(Main.controller.ProcedureSliceList.get(Main.controller.CurrentSlice).CanDrawCrossLine.equals("1")){
			connectLine.reset();
			connectLine.moveTo(startX, startY);
			connectLine.lineTo(transX, transY);
		}
		this.invalidate();
	}
	
	private HashMap<String,String> drawLineRelativeHashMap;
	
	public void setDrawLineRelativeTable(HashMap<String,String> drawLineRelativeHashMap){
		this.drawLineRelativeHashMap = drawLineRelativeHashMap;
	}
	
	public boolean drawLine(HashMap<String,String> drawLineRelativeHashMap,InteractiveTouchRectangleObject origin, InteractiveTouchRectangleObject destination){
		
		this.drawLineRelativeHashMap = drawLineRelativeHashMap;
		
		int x=origin.getCenter().x;
		int y=origin.getCenter().y;
		int transX=destination.getCenter().x;
		int transY=destination.getCenter().y;
		
		// This local path only shadows the field; the stored key and value in the map drive what
		// dispatchDraw paints in red.
		Path connectLine = new Path();
		connectLine.moveTo(x, y);
		connectLine.lineTo(transX, transY);
		String id1 = origin.getIdentifier();
		String id2 = destination.getIdentifier();
		String key;
		// The larger of the two case-insensitive comparisons picks the order, so the same pair of
		// objects yields the same key whichever one the user starts from; for ids "A" and "B",
		// compare("A","B") is -1 and compare("B","A") is 1, so the key is "BA" both ways.
		if(id1.compareToIgnoreCase(id2) > id2.compareToIgnoreCase(id1)){
			key = id1 + id2;
		}else{
			key = id2 + id1;
		}
		
		// Drawing a line that already exists removes it, so a second call on the same pair toggles
		// the connection off and returns false; a new pair returns true.
		if(drawLineRelativeHashMap.containsKey(key)){
			drawLineRelativeHashMap.remove(key);
			this.invalidate();
			return false;
		}
		
		// The stored value keeps the original direction as "origin_destination"; dispatchDraw
		// splits it on "_", so identifiers containing an underscore would be split at the wrong
		// place.
		drawLineRelativeHashMap.put(key,origin.getIdentifier()+"_"+destination.getIdentifier());
		this.invalidate();
		return true;
	}
	
	public void clearLinePath(){
		if(verticalLine != null){
			this.verticalLine.reset();
		}
		if(horizontalLine != null){
			this.horizontalLine.reset();
		}
		if(connectLine != null)
			this.connectLine.reset();
		this.invalidate();
	}
	
	public void setPicMoveEnable(boolean isEnable){
		picMoveEnable = isEnable;
	}
	
	private boolean picMoveEnable = false;
	
	/**
	 * Skips all drawing once release() has run, because section is nulled and children removed;
	 * any RuntimeException during drawing is swallowed so a bad guide path or missing interaction
	 * object never aborts the frame.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		if(isReleased == true){
			return;
		}
		
		try{
			super.dispatchDraw(canvas);
			
			if(procdureSliceType !=null && (procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")
					|| procdureSliceType.equals("Wellero.Project.ExamProcedureSliceFormatter")
					)    ){
				
				
				// Paints are rebuilt each draw so stroke width follows the current dpi ratio: the
				// guide lines are 1 scaled pixel wide, the drag line and saved connections 3.
				paint = new Paint();
				paint.setStrokeWidth(1.0f * CheckDeviceLayout.scaledRatioByDpi());
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.BLUE);
			
				canvas.drawPath(verticalLine, paint);
				canvas.drawPath(horizontalLine, paint);
				
				
				paint2 = new Paint();
				paint2.setStrokeWidth(3.0f * CheckDeviceLayout.scaledRatioByDpi());
				paint2.setStyle(Paint.Style.STROKE);
				paint2.setColor(Color.BLUE);
				canvas.drawPath(connectLine, paint2);
				if(drawLineRelativeHashMap!=null){
					Paint paint3 = new Paint();
					paint3.setStrokeWidth(3.0f * CheckDeviceLayout.scaledRatioByDpi());
					paint3.setStyle(Paint.Style.STROKE);
					paint3.setColor(Color.RED);
					
					// Each stored connection is redrawn every frame from the current centers of
					// the two interaction objects, so the red lines follow objects that move.
					for(String key : drawLineRelativeHashMap.keySet()){
						String value = drawLineRelativeHashMap.get(key);
						String[] relativeOb = value.split("_");
						String origin = relativeOb[0];
						String destination = relativeOb[1];
						InteractionObject originO = Main.controller.currentProcedureSlice().getInteractionObject(origin);
						InteractionObject destinationO = Main.controller.currentProcedureSlice().getInteractionObject(destination);
						
						int x = originO.getCenter().x;
						int y = originO.getCenter().y;
						int transX = destinationO.getCenter().x;
						int transY = destinationO.getCenter().y;
						Path connectLine = new Path();
						connectLine.moveTo(x, y);
						connectLine.lineTo(transX, transY);
						canvas.drawPath(connectLine, paint3);
					}
				}
				
				// In exam revise mode with picture moving enabled, each listed object is
				// screenshotted and drawn half transparent at its original location; the bitmap is
				// recycled right after drawing because a new one is made every frame.
				if(GroupExamHandle.isExamReviseMode() && picMoveEnable){
					for(int i=0;i<Main.controller.interactiveTouchRectangleAlphaObjectList.size();i++){
						String id = Main.controller.interactiveTouchRectangleAlphaObjectList.get(i);
						InteractiveTouchRectangleObject object = (InteractiveTouchRectangleObject) Main.controller.currentProcedureSlice().getInteractionObject(id);
						if(object==null) continue;
						InteractiveTouchRectangleAlphaObject alphaObject=new InteractiveTouchRectangleAlphaObject();
						alphaObject.pic = Utility.getScreenshot(object, null, Bitmap.Config.ARGB_8888);
						object.setAlphaObjectToOriginalLocation(alphaObject);
						Paint paint4 = new Paint();
						paint4.setAlpha(125);
						canvas.drawBitmap(alphaObject.pic, alphaObject.x, alphaObject.y, paint4);
						alphaObject.pic.recycle();
						alphaObject.pic = null;
					}
				}
		
			}
			
		}catch (RuntimeException e) 
		{

		}
		
	
		
		
	}
	
	public void updateTextLocationList(HashMap<String, Object> inTextPositionDictionaryArrayAttribute){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).textPositionDictionaryArrayAttribute = inTextPositionDictionaryArrayAttribute;
			
		}
		
		
	}
	
	public void switchLanguage(){
		if(Config.isOnlyOneSection){
			if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
				((ImageSection)section).switchLanguage();
			}
		}
	}
	
	public void syncWhiteBoradObject(String target,String htmlText){
		
		section.syncWhiteBoradObject(target, htmlText);
		
	}
	
	public ConnectorObject addConnectorObject(InteractionObject interactionObject1,InteractionObject interactionObject2){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			return ((ImageSection)section).addConnectorObject(interactionObject1, interactionObject2);
		}
		return null; 
		
	}
		
	public void resetPlusInteraction(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
		
			( (ImageSection) section).resetPlusInteraction();
			
		}
		
		
	}
	
	public List<ConnectorObject> getPlusInteractionObjectList(){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			return ((ImageSection)section).getPlusInteractionObjectList();
		}
		return null;
		
	}
	
	public void setCenterWaterMark() {
		watermarkImageView = new ImageView(this.context);
		watermarkImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The first five characters of the watermark string are dropped to get the image key; a
		// string shorter than five characters throws.
		String imageName = Main.controller.WatermarkStr.substring(5);
		if(Main.controller.watermarkImageHashMap.containsKey(imageName)){
			
			// The watermark is stored as Base64 text and decoded to a bitmap; if the key is absent
			// the view is still added, with no image.
			byte[] dec = Base64.decode(Main.controller.watermarkImageHashMap.get(imageName), Base64.DEFAULT);
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(dec);
			Bitmap bBitmap = BitmapFactory.decodeStream(byteInputStream);
			
			watermarkImageView.setImageBitmap(bBitmap);
			
		}
		addView(watermarkImageView,  new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	}
	
	public void showCenterWaterMark(){
		if(watermarkImageView != null){
			watermarkImageView.setVisibility(View.VISIBLE);
			watermarkImageView.bringToFront();
		}
	}
	
	public void hideCenterWaterMark(){
		if(watermarkImageView != null){
			watermarkImageView.setVisibility(View.GONE);
		}
	}
	
	public void openGroupDiscuss(){
		
	}

	public AnimationGroupPlayerObject getAnimationGroupPlayerObject(float x, float y) {
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			return ((ImageSection)section).getAnimationGroupPlayerObject(x, y);
			
		}else{
			return null;
		}
	}
	
	public boolean checkNeedScreenShot(){
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			return ((ImageSection)section).checkNeedScreenShot();
			
		}
		return false;
		
	}
	
	public void setHighlight(float x,float y){
		
		if(sectionSliceType.equals("Wellero.AddIns.Motherboard.ImageSectionObjectFormatter")){
			
			((ImageSection)section).setHighlight(x,y);
			
		}
		
	}
	
	
	public void addBookMarkPage(int inPage){
		
		
	// The bookmark view is built only once; later calls only re-add it if detached and recompute
	// mark positions.
	if(bookMarkImage == null){
		bookMarkImage = new RelativeLayout(context);
		bookMarkImage.setBackgroundColor(Color.parseColor("#ab0000"));
		bookMarkText = new TextView(context);
		bookMarkText.setTextColor(Color.WHITE);
		bookMarkText.setGravity(Gravity.CENTER);
		bookMarkImage.addView(bookMarkText);
		
		// Pages with class progress show its date without slashes and the class name, using its
		// stored color; an unparseable color falls back to the default red.
		if(Main.main.classProgress!=null && Main.main.classProgress.containsKey(inPage)){
			//已經使用過班級管理
			String date = Main.main.classProgress.get(inPage).get("classDate").replace("/", "");
			String className = Main.main.classProgress.get(inPage).get("className");
			String display = date + "\n" + className;
			bookMarkText.setText(display);
			try{
				bookMarkImage.setBackgroundColor(Color.parseColor("#" + Main.main.classProgress.get(inPage).get("classColor")));
			}catch(Exception e){
				bookMarkImage.setBackgroundColor(Color.parseColor("#ab0000"));
			}
		}
		else{
			// Without class progress the label shows today's date as yyyyMMdd above a prompt to
			// add a class.
			String date = new SimpleDateFormat("yyyyMMdd",Locale.TAIWAN).format(new Date());
			String display = date + "\n" + "新增班級";
			bookMarkText.setText(display);
		}
		

		float screenRatio = CheckDeviceLayout.scaledRatioByDpi();
		double boardScale = CheckDeviceLayout.getMotherBoardSize(context, containerWidth, containerHeight);
		float bookMarkRatio = (float) (boardScale * screenRatio) / (float) 10.0;
		
		bookMarkImageParams = new android.widget.RelativeLayout.LayoutParams((int)(bookMarkRatio * 200*1.0), (int)(bookMarkRatio * 80*1.0));
		bookMarkImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		bookMarkImageParams.topMargin = (int) (bookMarkRatio * 30);
		bookMarkImage.setLayoutParams(bookMarkImageParams);
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bookMarkText.setLayoutParams(param);
		bookMarkText.setTextSize(bookMarkRatio*8);
		
	}
	
		if(bookMarkImage.getParent() == null) this.addView(bookMarkImage);
		adjustMarkLocation();
	}
	
	public void removeBookMarkPage(){
		if(bookMarkImage != null){
			this.removeView(bookMarkImage);
		}
		// Setting the bookmark to null forces the next addBookMarkPage to rebuild it and its text.
		bookMarkImage = null;
		adjustMarkLocation();
	}
	
	public void removeHiddenPageMark(){
		if(hiddenPageMarkImage != null){
			this.removeView(hiddenPageMarkImage);
		}
		// The hidden mark view is kept, so addHiddenPageMark can re-attach the same view later.
		adjustMarkLocation();
	}
	
	
	public void addHiddenPageMark(){
		
		// No hidden-page mark is shown unless the hide-page button exists.
		if(Main.controller.buttonController.hidePageButton!=null){
				
				if(hiddenPageMarkImage==null){
					
					hiddenPageMarkImage = new ImageView(context);	
					Bitmap temp = LoadAssetsImage.loadBitmap("hiddenPageMark.png");
					hiddenPageMarkImage.setImageBitmap(temp);
					float screenRatio = CheckDeviceLayout.scaledRatioByDpi();
					double boardScale = CheckDeviceLayout.getMotherBoardSize(context, containerWidth, containerHeight);
					float hiddenPageMarkRatioW = (float) (boardScale * screenRatio) / (float) 10.0;
					float hiddenPageMarkRatioH = (float) (boardScale * screenRatio) / (float) 10.0;
					
					hiddenPageMarkImageParams = new android.widget.RelativeLayout.LayoutParams((int)(hiddenPageMarkRatioW*57*1.5), (int)(hiddenPageMarkRatioH*39*1.5));
					hiddenPageMarkImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
					hiddenPageMarkImageParams.rightMargin = (int) (hiddenPageMarkRatioW * 10);
					hiddenPageMarkImage.setLayoutParams(hiddenPageMarkImageParams);
				
				}
				
				if(hiddenPageMarkImage.getParent() == null) this.addView(hiddenPageMarkImage);
	
				adjustMarkLocation();

		}
	}
	
	/**
	 * Runs after any mark is added or removed, so the hidden mark sits below a visible, attached
	 * bookmark or at the top when there is none.
	 */
	private void adjustMarkLocation(){
		float screenRatio = CheckDeviceLayout.scaledRatioByDpi();
		double boardScale = CheckDeviceLayout.getMotherBoardSize(context, containerWidth, containerHeight);
		float hiddenPageMarkRatioH = (float) (boardScale * screenRatio) / (float) 10.0;
		if(hiddenPageMarkImage != null && hiddenPageMarkImage.getParent() != null && hiddenPageMarkImage.getVisibility() == View.VISIBLE){
			if(bookMarkImage != null && bookMarkImage.getParent() != null&& bookMarkImage.getVisibility() == View.VISIBLE){
				hiddenPageMarkImageParams.topMargin = (int) (hiddenPageMarkRatioH * 84);
			}else{
				hiddenPageMarkImageParams.topMargin = (int) (hiddenPageMarkRatioH * 10);
			}
			hiddenPageMarkImage.requestLayout();
		}
	}
	
	public void loadSection(int index){
		
	}

}
