package jalsanor.hamastars.ebook.MotherBoard.Section;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.EssayQuestionObjectFormatter;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.JumpRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.LimitedRangeObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;


public class ImageSection extends Section {
	String DEV = "ImageSection";
	private ImageView TrialPicture = null;
	
	RelativeLayout.LayoutParams TrialParams;
	double trailScaleW, trailScaleH;
	private ImageView CenterTrialPicture = null;
	private TextView centerTextWaterMark = null;
	private float textWaterMarkTextSize = 110;
	
	private Context context;
	public RelativeLayout.LayoutParams layoutParams;
	private boolean beforeWaterMarkOpenDate = false;
	public boolean hasLimitedObject = false;

	public LinearImageSection linearLayout;
	
	public List<InteractionObject> interactionObjectList;
	public HashMap<String, RecordData> recordDictionary;
	
	
	public int page;	
	public String procdureSliceType;
	public int sliceIndex;
	private List<HashMap<String, Object>> interactionObjectDictionaryArray;
	private ArrayList<InteractiveTouchRectangleObject> tempInteractiveTouchRectangleObjectList;
	
	
	/**
	 * Builds one interaction object per parsed attribute map, adds it to this section's view tree
	 * and returns the full list. The list is recreated on every call, so earlier objects are
	 * dropped from it but their views stay in the layout. Nothing is built unless
	 * Config.useSAXPaser is set and the attribute array is non-null; in that case an empty list is
	 * returned.
	 */
	public List<InteractionObject> loadInteractionObject(String procdureSliceType ,int sliceIndex){
				
		this.procdureSliceType = procdureSliceType;
		this.sliceIndex = sliceIndex ;
		interactionObjectList = new ArrayList<InteractionObject>();
		if (Config.useSAXPaser && interactionObjectDictionaryArray != null ){
			for (int i = 0; i < interactionObjectDictionaryArray.size(); i++) {
				// Every attribute map must hold a "FormatterType" entry, or toString() throws a
				// NullPointerException and stops the loop. Unknown formatter types are skipped
				// without error.
				String FormatterType = interactionObjectDictionaryArray.get(i).get("FormatterType").toString();
				
				if (FormatterType.equals("Wellero.AddIns.Whiteboard.JumpRectangleObjectFormatter")){
					JumpRectangleObject jumpObject = new JumpRectangleObject(context);
					jumpObject.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
					jumpObject.FormatterType = FormatterType;
					// Every object is initialised with the section's layout width and height, so
					// layoutParams must be set before this method runs.
					jumpObject.initial(layoutParams.width, layoutParams.height);				

					addViewByLayer(jumpObject, interactionObjectDictionaryArray.get(i));
					interactionObjectList.add(jumpObject);						
				}
				else if (FormatterType.equals("Wellero.AddIns.Whiteboard.ConnectorObjectFormatter")){
					ConnectorObject connectorObject = new ConnectorObject(context);
					connectorObject.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
					connectorObject.FormatterType = FormatterType;
					connectorObject.intital(layoutParams.width, layoutParams.height);
					addViewByLayer(connectorObject, interactionObjectDictionaryArray.get(i));
					interactionObjectList.add(connectorObject);
				}
				
							
				else if (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter"))
				{
					// The same touch-rectangle formatter yields an input box, a touch rectangle or
					// an exam object depending on the slice type. Any other slice type adds
					// nothing for this entry.
					if (procdureSliceType.equals("Wellero.Project.InteractiveProcedureSliceFormatter"))
					{
						InteractiveInputRectangleObject inputRectangle = new InteractiveInputRectangleObject(context);
						inputRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));														
						inputRectangle.setRecordDictionary(recordDictionary);
						inputRectangle.FormatterType = FormatterType;
						inputRectangle.procdureSliceType = procdureSliceType;
						inputRectangle.sliceIndex = sliceIndex;
						inputRectangle.initial(layoutParams.width, layoutParams.height);					
						
						addViewByLayer(inputRectangle, interactionObjectDictionaryArray.get(i));
						interactionObjectList.add(inputRectangle);	
					}
					else if	(procdureSliceType.equals("Wellero.Project.GeneralProcedureSliceFormatter") || procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter"))	{
						InteractiveTouchRectangleObject jumpRectangle = new InteractiveTouchRectangleObject(context);
						jumpRectangle.page = page;
						jumpRectangle.imageSection = this;
						jumpRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
						jumpRectangle.FormatterType = FormatterType;						
						jumpRectangle.procdureSliceType = procdureSliceType;
						jumpRectangle.setRecordDictionary(recordDictionary);
						jumpRectangle.initial(layoutParams.width, layoutParams.height);
						// In scroll-view mode the rectangle goes to linearLayout instead of this
						// section's layers. It is then left out of the front-raising list, because
						// it is not a child of this view.
						if (Config.imageViewPlusScrollView) {							
							linearLayout.addView(jumpRectangle,true);							
						}
						else {
							addViewByLayer(jumpRectangle, interactionObjectDictionaryArray.get(i));	
						}							
						interactionObjectList.add(jumpRectangle);						
						
						if (!Config.imageViewPlusScrollView)
							addToInteractiveTouchRectangleObjectList(jumpRectangle);
						
					}	
					else if	(procdureSliceType.equals("Wellero.Project.ExamProcedureSliceFormatter"))	{
						// Exam entries without an "InteractiveType" key, or with a value other
						// than the three handled here, are skipped.
						if (interactionObjectDictionaryArray.get(i).containsKey("InteractiveType")){
							String InteractiveType = interactionObjectDictionaryArray.get(i).get("InteractiveType").toString();
							if (InteractiveType.equals("InteractiveCorrectRect") || InteractiveType.equals("InteractiveConnector")){
								InteractiveTouchRectangleObject jumpRectangle = new InteractiveTouchRectangleObject(context);
								jumpRectangle.page = page;
								jumpRectangle.imageSection = this;
								jumpRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
								jumpRectangle.FormatterType = FormatterType;
								jumpRectangle.interactiveType = InteractiveType;
								jumpRectangle.procdureSliceType = procdureSliceType;
								jumpRectangle.setRecordDictionary(recordDictionary);
								jumpRectangle.initial(layoutParams.width, layoutParams.height);
								
														
								addViewByLayer(jumpRectangle, interactionObjectDictionaryArray.get(i));
								interactionObjectList.add(jumpRectangle);						
								addToInteractiveTouchRectangleObjectList(jumpRectangle);
								}
							else if(InteractiveType.equals("InteractiveInput")){
								InteractiveInputRectangleObject inputRectangle = new InteractiveInputRectangleObject(context);
								inputRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));														
								inputRectangle.setRecordDictionary(recordDictionary);
								inputRectangle.FormatterType = FormatterType;
								inputRectangle.procdureSliceType = procdureSliceType;
								inputRectangle.sliceIndex = sliceIndex;
								inputRectangle.initial(layoutParams.width, layoutParams.height);					
								
								addViewByLayer(inputRectangle, interactionObjectDictionaryArray.get(i));
								interactionObjectList.add(inputRectangle);
							}
						}
					}
				}
				else if(FormatterType.equals("Wellero.AddIns.Whiteboard.EssayQuestionObjectFormatter"))
				{
					if (procdureSliceType.equals("Wellero.Project.InteractiveProcedureSliceFormatter"))
					{
						EssayQuestionObjectFormatter essayRectangle = new EssayQuestionObjectFormatter(context);
						essayRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));														
						essayRectangle.setRecordDictionary(recordDictionary);
						essayRectangle.FormatterType = FormatterType;
						essayRectangle.procdureSliceType = procdureSliceType;
						essayRectangle.sliceIndex = sliceIndex;
						essayRectangle.initial(layoutParams.width, layoutParams.height);					
						
						addViewByLayer(essayRectangle, interactionObjectDictionaryArray.get(i));
						interactionObjectList.add(essayRectangle);	
					}
					else
					{
						// For any slice type other than the interactive one, an essay entry
						// becomes a plain touch rectangle that follows the same scroll-view rule
						// as the general case.
						InteractiveTouchRectangleObject jumpRectangle = new InteractiveTouchRectangleObject(context);
						jumpRectangle.page = page;
						jumpRectangle.imageSection = this;
						jumpRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
						jumpRectangle.FormatterType = FormatterType;						
						jumpRectangle.procdureSliceType = procdureSliceType;
						jumpRectangle.setRecordDictionary(recordDictionary);
						jumpRectangle.initial(layoutParams.width, layoutParams.height);
						if (Config.imageViewPlusScrollView) {							
							linearLayout.addView(jumpRectangle,true);							
						}
						else {
							addViewByLayer(jumpRectangle, interactionObjectDictionaryArray.get(i));	
						}							
						interactionObjectList.add(jumpRectangle);						
						
						if (!Config.imageViewPlusScrollView)
							addToInteractiveTouchRectangleObjectList(jumpRectangle);
					}
				}
				else if(FormatterType.equals("Wellero.AddIns.Whiteboard.TouchRectangleObjectFormatter")){
					// Unlike the other touch rectangles, this one gets no page and no record
					// dictionary and is always added by layer.
					InteractiveTouchRectangleObject jumpRectangle = new InteractiveTouchRectangleObject(context);
					jumpRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
					jumpRectangle.FormatterType = FormatterType;	
					jumpRectangle.imageSection = this;
					jumpRectangle.procdureSliceType = procdureSliceType;
					jumpRectangle.initial(layoutParams.width, layoutParams.height);
					addViewByLayer(jumpRectangle, interactionObjectDictionaryArray.get(i));
					interactionObjectList.add(jumpRectangle);						
					addToInteractiveTouchRectangleObjectList(jumpRectangle);
				}
				else if(FormatterType.equals("Wellero.AddIns.Whiteboard.LimitedRangeObjectFormatter")){
					LimitedRangeObject limitedObject = new LimitedRangeObject(context);
					limitedObject.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
					limitedObject.FormatterType = FormatterType;
					limitedObject.page = page;	
					limitedObject.procdureSliceType = procdureSliceType;
					limitedObject.sliceIndex = sliceIndex;
					limitedObject.initial(layoutParams.width, layoutParams.height);
					
					
						if (Config.imageViewPlusScrollView) {
							Log.d(DEV, "add LimitedRangeObject");
							linearLayout.addView(limitedObject,true);
						}
						else {
							addViewByLayer(limitedObject, interactionObjectDictionaryArray.get(i));
						}
					interactionObjectList.add(limitedObject);	
					// Stays true once any limited-range object has been loaded. Later reloads
					// never reset it.
					hasLimitedObject = true;
				}
			}
			// Raises the touch rectangles above other children after all objects are added, so
			// they receive touches first. The temp list is never cleared, so rectangles from
			// earlier loads are raised again.
			if (Config.validCorrectAndErrorRectangle){
				if (tempInteractiveTouchRectangleObjectList != null){
					
					for (int i = 0; i < tempInteractiveTouchRectangleObjectList.size(); i++) 
					{
						tempInteractiveTouchRectangleObjectList.get(i).bringToFront();
					}
				}
				
			}		
			
			
		}
		
		
		
		return interactionObjectList;
		
	}
	
	/**
	 * Returns true if any picture has a matching identifier. Any exception, such as a null list, a
	 * null element or a null identifier, is treated as not found.
	 */
	public boolean hasID(String identifier,List<PictureObject> pictureObjectList){
		boolean havePicId = false;
		try {
			for (int i = 0; i < pictureObjectList.size(); i++) {
	            if (pictureObjectList.get(i).identifier.equals(identifier)){
	            	havePicId = true;
		            break;
	            }	        
				
			}
		}
		catch(Exception e){
			havePicId = false;
		}		
       
        return havePicId;
    }
	
	/**
	 * Only objects whose formatter is the touch-rectangle formatter and that really are
	 * InteractiveTouchRectangleObject instances are compared. Unlike hasID, a null list or null
	 * formatter type throws here.
	 */
	public boolean hasPicID(String identifier,List<InteractionObject> interactionObjectList){
		boolean havePicId = false;
		for (int i = 0; i < interactionObjectList.size(); i++) {
			String FormatterType = interactionObjectList.get(i).getFormatterType();
			if (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter")){
				if (interactionObjectList.get(i) instanceof InteractiveTouchRectangleObject)
					havePicId = ((InteractiveTouchRectangleObject)interactionObjectList.get(i)).identifier.equals(identifier);
			}
            if (havePicId)
	            break;
		  }
        return havePicId;
    }
	
	/**
	 * Creates the list lazily on first use.
	 */
	private void addToInteractiveTouchRectangleObjectList(
			InteractiveTouchRectangleObject inputRectangle) {
		if (tempInteractiveTouchRectangleObjectList == null)
			tempInteractiveTouchRectangleObjectList = new ArrayList<InteractiveTouchRectangleObject>();
		tempInteractiveTouchRectangleObjectList.add(inputRectangle);	
		
	}
	
	public boolean gethasLimitedObject()
	{
		return hasLimitedObject;
	}
	
	/**
	 * Places the asset watermark in the top-right corner with a 5-unit margin scaled by DPI. The
	 * scale ratios compare the bitmap size with the section size. For example, a 200-pixel-wide
	 * image on a 1000-pixel section gives trailScaleW = 0.2.
	 */
	public void loadPermanentWatermark() {
		
		TrialPicture = new ImageView(context);
		TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TrialParams.rightMargin = (int)(CheckDeviceLayout.scaledRatioByDpi() * 5);
		TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		TrialParams.topMargin = (int)(CheckDeviceLayout.scaledRatioByDpi() * 5);				
		
		Bitmap bmp = LoadAssetsImage.loadBitmap("watermark.png");
		TrialPicture.setImageBitmap(bmp);
			// Fails with a NullPointerException if the asset does not load, and divides by the
			// section width and height from layoutParams.
			trailScaleW = (double)bmp.getWidth() / layoutParams.width;
			trailScaleH = (double)bmp.getHeight() / layoutParams.height;
		
		TrialPicture.setLayoutParams(TrialParams);
		TrialPicture.setVisibility(View.VISIBLE);
		TrialPicture.bringToFront();
		addView(TrialPicture);
		
	}
	/**
	 * Chooses the corner watermark from the expire-day mode and the watermark type, and then adds
	 * the center watermark. In double-page modes only even pages get the corner image, so a spread
	 * shows it once. Single-page mode shows it on every page.
	 */
	public void loadExpireDayPicture() {


		// Base step for the custom-watermark margins, which use three of these. For example, a
		// ratio of 2.0 and a device size of 5 gives 1.0, so the margin is 3 pixels.
		float eighth = (float)(CheckDeviceLayout.scaledRatioByDpi()/10.0F * CheckDeviceLayout.getDeviceSize(context));

		Log.d("CheckExpireDay", "Config.CheckExpireDay=" + GlobalSetting.CheckExpireDay + " WatermarkType=" + Main.controller.WatermarkType);
		
		if (GlobalSetting.CheckExpireDay == 1 || (GlobalSetting.CheckExpireDay == 2 && Main.controller.WatermarkType.equals("Default")))	{
			Log.d("CheckExpireDay", "本書為試用版 MODE=" + Main.controller.playMode.toString() + " page=" + page);
			if (((page % 2 == 0) && (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam )) || 
					Main.controller.playMode == GlobalSetting.PlayMode.singlePage) {
				TrialPicture = new ImageView(context);
				TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// These margins are raw pixels here, unlike the DPI-scaled margins in
				// loadPermanentWatermark.
				TrialParams.rightMargin = 5;
				TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				TrialParams.topMargin = 5;				
				
				if (GlobalSetting.CheckExpireDay == 1) {
					Bitmap bmp = LoadAssetsImage.loadBitmap("watermark.png");
					TrialPicture.setImageBitmap(bmp);
					trailScaleW = (double)bmp.getWidth() / layoutParams.width;
					trailScaleH = (double)bmp.getHeight() / layoutParams.height;
										
					
				} else {
					// The lookup key is WatermarkStr with its first five characters removed. A
					// string shorter than five characters throws.
					String version = Main.controller.WatermarkStr.substring(5);
					if (Main.controller.watermarkImageHashMap.containsKey(version)) {
						String base64Data = "";
						base64Data = Main.controller.watermarkImageHashMap.get(version);
						try  {    
							byte[] byteArr = Base64.decode(base64Data,Base64.DEFAULT);  
							Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArr));

							// If decoding fails or gives null, the view is still added without an
							// image, and the scale ratios keep their previous values.
							if(bmp != null)	{
								TrialPicture.setBackground(new BitmapDrawable(null, bmp));
								
								trailScaleW = (double)bmp.getWidth() / layoutParams.width;
								trailScaleH = (double)bmp.getHeight() / layoutParams.height;
							}
						} catch (Exception e) {
							DebugMessage.errorLog(DEV, "loadExpireDayPicture", "Exception: " + e.toString()); 
						}		    
					}
				}
				TrialPicture.setLayoutParams(TrialParams);
				TrialPicture.setVisibility(View.VISIBLE);
				TrialPicture.bringToFront();
				addView(TrialPicture);
			}
		} else if (GlobalSetting.CheckExpireDay == 2 && Main.controller.WatermarkType.equals("Custom"))	{
			Log.d("CheckExpireDay", "本書為試用版 MODE=" + Main.controller.playMode.toString() + " page=" + page);
			if (((page % 2 == 0) && (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam )) || 
					Main.controller.playMode == GlobalSetting.PlayMode.singlePage) {
				TrialPicture = new ImageView(context);
				TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				Log.d("CheckExpireDay", Main.controller.WatermarkHorizontalAlignment + " " + Main.controller.WatermarkVerticalAlignment);

				// Alignment values other than Left and Right leave the horizontal position at the
				// default left edge with no margin. Likewise, values other than Top and Bottom
				// leave it at the top edge.
				if (Main.controller.WatermarkHorizontalAlignment.equals("Left")) {
					TrialParams.leftMargin = (int)(3 * eighth); 
				} else if (Main.controller.WatermarkHorizontalAlignment.equals("Right")) {
					TrialParams.rightMargin = (int)(3 * eighth); 
					TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
				}
				if (Main.controller.WatermarkVerticalAlignment.equals("Top")) {
					TrialParams.topMargin = (int)(3 * eighth); 
				} else if (Main.controller.WatermarkVerticalAlignment.equals("Bottom")) {
					TrialParams.bottomMargin = (int)(3 * eighth); 
					TrialParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				
				String version = Main.controller.WatermarkStr.substring(5);
				
				if (Main.controller.watermarkImageHashMap.containsKey(version)) {
					String base64Data = "";
					base64Data = Main.controller.watermarkImageHashMap.get(version);        
					try  {    
						byte[] byteArr = Base64.decode(base64Data,Base64.DEFAULT);  
						Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArr));



						if(bmp != null)	{
							// The custom image is set as the background rather than as the image
							// content, so it stretches to the view's bounds.
							TrialPicture.setBackground(new BitmapDrawable(null, bmp));							
							trailScaleW = (double)bmp.getWidth() / layoutParams.width;
							trailScaleH = (double)bmp.getHeight() / layoutParams.height;
						}
					} catch (Exception e) {
						DebugMessage.errorLog(DEV, "loadExpireDayPicture", "Exception: " + e.toString()); 
					}
				}

				TrialPicture.setLayoutParams(TrialParams);
				TrialPicture.setVisibility(View.VISIBLE);
				TrialPicture.bringToFront();
				addView(TrialPicture);
			}
		}
		else if (Config.enableJARwaterMark)        {
			Log.d("CheckExpireDay", "本書為正式版, 且開啟JAR版浮水印");
			if (((page % 2 == 0) && (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam )) || 
					Main.controller.playMode == GlobalSetting.PlayMode.singlePage) {
				TrialPicture = new ImageView(context);
				TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				TrialParams.rightMargin = 5;
				TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				TrialParams.bottomMargin = 5;
				TrialParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
				// Here the scale ratios are computed before the bitmap is set, which is the
				// reverse of the other branches.
				Bitmap bmp = LoadAssetsImage.loadBitmap("wellero_reader.png");
				trailScaleW = (double)bmp.getWidth() / layoutParams.width;
				trailScaleH = (double)bmp.getHeight() / layoutParams.height;
								
				TrialPicture.setImageBitmap(bmp);
				
				TrialPicture.setLayoutParams(TrialParams);
				TrialPicture.setVisibility(View.VISIBLE);
				TrialPicture.bringToFront();
				addView(TrialPicture);
				
			}
		}
		// The image is added first and hidden afterwards when watermarks are off or before the
		// open date. TrialPicture may also still refer to a view created by an earlier call.
		if (TrialPicture != null) {
			if(!Config.enableWatermark || beforeWaterMarkOpenDate)
				TrialPicture.setVisibility(View.GONE);
			
		}
		Log.i(DEV, "Show Center Water");
		if(Config.getEnableCenterWatermark()){
			// An empty CenterWatermarkStr selects the text watermark. Otherwise the editor's image
			// is used, looked up by the same five-character-trimmed key.
			if (!Main.controller.CenterWatermarkStr.equals("")){
				DebugMessage.informationLog(DEV, "loadCSIMPicture", "Show center water with ebook editor");
				String base64Version = Main.controller.CenterWatermarkStr.substring(5);
				CenterTrialPicture = new ImageView(context);
				CenterTrialPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				if (Main.controller.watermarkImageHashMap.containsKey(base64Version)) {
					DebugMessage.informationLog(DEV, "loadCSIMPicture", "Have Bate64 data:" + base64Version);
					String base64Data = "";
					base64Data = Main.controller.watermarkImageHashMap.get(base64Version);        
					// Unlike the corner watermark, this decode is not guarded. A bad Base64 string
					// throws, and a null bitmap simply leaves the view empty.
					byte[] byteArr = Base64.decode(base64Data,Base64.DEFAULT);  						 
					Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArr));
					
					CenterTrialPicture.setImageBitmap(bmp);
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				// Added even when no image data was found, which leaves an empty full-size view.
				addView(CenterTrialPicture, lp);
				CenterTrialPicture.setVisibility(View.VISIBLE);
				
			}else{
				SharedPreferences tempPrefs = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
				// The opacity comes from a stored preference and falls back to 0.25.
				float currentTransparent = tempPrefs.getFloat("WaterMarkAlpha", 0.25F);	
				
				String centerText = "";
				if(Config.isMeetingHub){
					// The meeting layouts differ in line order and content. One shows room, e-mail
					// and time; the other shows account, time and room.
					if(context.getPackageName().contains("conference.taipei")){
						centerText = Main.bookData.getRoomName()+ "\n" +
								GlobalSetting.EMail+ "\n" +new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis()));
					}else{
						centerText = GlobalSetting.Account+ "\n" +
								new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis()))+ "\n" +
										Main.bookData.getRoomName();
					}
				}else{				
					centerText = GlobalSetting.Account+ "\n" +
							new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis()));
							
				}
				
				
				
				centerTextWaterMark = new TextView(context);

				// The text size scales the base 110 by the board-size factor divided by 10. For
				// example, a factor of 1.0 gives a size of 11.
				centerTextWaterMark.setTextSize((float)((textWaterMarkTextSize * CheckDeviceLayout.getMotherBoardSize(context, layoutParams.width, layoutParams.height))/10.0));
				centerTextWaterMark.setAlpha(currentTransparent);
				// The text is drawn diagonally across the full-size, centred view.
				centerTextWaterMark.setRotation(-45);
				centerTextWaterMark.setTextColor(Color.BLACK);
				centerTextWaterMark.setGravity(Gravity.CENTER);
				centerTextWaterMark.setBackgroundColor(Color.TRANSPARENT);
				centerTextWaterMark.setText(centerText);
				
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				addView(centerTextWaterMark, lp);
				centerTextWaterMark.setVisibility(View.VISIBLE);
				
			}			
			
		}
				
	}

}
