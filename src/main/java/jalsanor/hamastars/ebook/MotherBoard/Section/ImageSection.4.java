package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.EmbeddedObject.EmbeddedObject;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyleObject;
import jalsanor.hamastars.ebook.InteractionObject.AnimationGroupPlayerObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationList;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnimationPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.ArrowLineObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.BrushObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.DialogFrameObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EditTextObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EllipseObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EmptyObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.ErasingPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.ExamFinishRectangleObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.FlashObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.HtmlScriptObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.HyperLinkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.LineObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.MarkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.MaskObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PanoramaObject.PanoramaObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.MutableAnimationAreaObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.RQResetObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.RQSendObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.TextViewObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RotationImageObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SequenseAnimationPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SequensePlayObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SlideshowObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.TextObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.TextPopupObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.WhiteBoardObject.affect.AffectFinishObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.affect.AffectObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.carousel.CarouselObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.CoverFlow.CoverFlowObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollLoopingObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollNormalObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollPagingObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class ImageSection extends Section{
	
	String DEV = "ImageSection";
	public ArrayList<Object> whiteBoardObjectList;
	
	ImageSection imageSection;
	public RelativeLayout.LayoutParams layoutParams;
	
	public String procdureSliceType;
	public List<InteractionObject> interactionObjectList;
	public List<VideoObjectInterface> VideoObjectListV2;
	public List<TextViewObject> TextViewObjectList;
	public List<FlashObject> FlashObjectList;
	private List<AffectObject> affectObjectList;
	private Context context;
	MotherBoard motherBoard;
	public int page;
	public List<HashMap<String, Object>> whiteboardObjectDictionaryArray;
	public HashMap<String, RecordData> recordDictionary;
	
	public List<AnimationPictureObject> AnimationPictureObjectList;
	
	/**
	 * Rebuilds every whiteboard object of this page from whiteboardObjectDictionaryArray, one
	 * entry at a time and in array order. The order matters: each object is placed with
	 * addViewByLayer as it is read, and the embedded board-style entries look up their board among
	 * the objects already built. context, layoutParams, interactionObjectList, page and
	 * motherBoard must be set before this is called. Every object is sized against
	 * layoutParams.width and layoutParams.height.
	 */
	public void loadWhiteBoardObject()
	{
		whiteBoardObjectList = new ArrayList<Object>();
		
		// TextViewObjectList is created only when absent, so text views from an earlier load stay
		// in it. The other per-type lists below are replaced on every call.
		if(TextViewObjectList == null)
			TextViewObjectList = new ArrayList<TextViewObject>();
		
		
		
		AnimationPictureObjectList = new ArrayList<AnimationPictureObject>();
		VideoObjectListV2 = new ArrayList<VideoObjectInterface>();
		FlashObjectList = new ArrayList<FlashObject>();
		affectObjectList = new ArrayList<AffectObject>();
		// When Config.useSAXPaser is false, nothing is loaded. The lists above are still reset to
		// empty.
		if(Config.useSAXPaser)
		{
			if(whiteboardObjectDictionaryArray != null){
				
				for(int whiteBoardObjectIndex =0; whiteBoardObjectIndex < whiteboardObjectDictionaryArray.size(); whiteBoardObjectIndex++){
					// Every entry must carry a "FormatterType" value, or toString throws. A type
					// that matches none of the branches below is skipped and gets no view.
					String FormatterType = whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("FormatterType").toString();
					if(FormatterType.equals("Wellero.AddIns.Whiteboard.EllipseObjectFormatter")){
						EllipseObject EllipseObjectForAdd = new EllipseObject(context);
						EllipseObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						EllipseObjectForAdd.intital(layoutParams.width,layoutParams.height);
						addViewByLayer(EllipseObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(EllipseObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.LineObjectFormatter")){
						LineObject LineObjectForAdd = new LineObject(context);
						LineObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						LineObjectForAdd.intital(layoutParams.width,layoutParams.height);
						addViewByLayer(LineObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(LineObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.ArrowLineObjectFormatter")){
						ArrowLineObject ArrowLineObjectForAdd = new ArrowLineObject(context);
						ArrowLineObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						ArrowLineObjectForAdd.initial(layoutParams.width,layoutParams.height);
						addViewByLayer(ArrowLineObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(ArrowLineObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.RectangleObjectFormatter")){
						RectangleObject RectangleObjectForAdd = new RectangleObject(context);
						RectangleObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						RectangleObjectForAdd.initial(layoutParams.width,layoutParams.height);
						addViewByLayer(RectangleObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(RectangleObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.PictureObjectFormatter")){
						
						if(Config.InteractivePictureMoveEnable){
							// identify is "" when the entry has no "Identifier", so
							// isPicInConnector is then asked about an empty id.
							String identify = (whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("Identifier"))?whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier").toString():"";
							String isInteractiveTouchRectangleObj = "";
							if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("isPictureDragObject"))
								isInteractiveTouchRectangleObj = whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("isPictureDragObject").toString();
							
							// Only the exact string "1" marks a picture as draggable. A missing
							// key leaves "", which falls through to the connector check.
							if(isInteractiveTouchRectangleObj.equals("1")){
								// This branch reads "Identifier" with toString, so a draggable
								// picture must have an identifier.
								Log.d(DEV,"new InteractiveObj isPictureDragObject id=" + whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier").toString());
								InteractiveTouchRectangleObject InteractiveTouchRectangleObjectForAdd = new InteractiveTouchRectangleObject(context);
								InteractiveTouchRectangleObjectForAdd.page = page;
								InteractiveTouchRectangleObjectForAdd.imageSection = this;
								InteractiveTouchRectangleObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								InteractiveTouchRectangleObjectForAdd.FormatterType = "Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter";
								InteractiveTouchRectangleObjectForAdd.procdureSliceType = this.procdureSliceType;
								InteractiveTouchRectangleObjectForAdd.setRecordDictionary(recordDictionary);
								InteractiveTouchRectangleObjectForAdd.initial(layoutParams.width, layoutParams.height);
								InteractiveTouchRectangleObjectForAdd.initialPicture(motherBoard);
								
								// hasPicID skips a picture whose identifier is already in
								// interactionObjectList. A repeated entry is then built but never
								// shown or listed.
								if(!this.hasPicID(InteractiveTouchRectangleObjectForAdd.identifier, this.interactionObjectList)){
									addViewByLayer(InteractiveTouchRectangleObjectForAdd, whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
									interactionObjectList.add(InteractiveTouchRectangleObjectForAdd);
									this.addToInteractiveTouchRectangleObjectList(InteractiveTouchRectangleObjectForAdd);
									whiteBoardObjectList.add(InteractiveTouchRectangleObjectForAdd);
								}
												 
							}else if(isPicInConnector(identify)){
								Log.d(DEV,"new InteractiveObj isPicInConnector id=" + whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier").toString());
								InteractiveTouchRectangleObject InteractiveTouchRectangleObjectForAdd =new InteractiveTouchRectangleObject(context);
												InteractiveTouchRectangleObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
												InteractiveTouchRectangleObjectForAdd.FormatterType = "Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter";
												InteractiveTouchRectangleObjectForAdd.procdureSliceType = this.procdureSliceType;
												InteractiveTouchRectangleObjectForAdd.page = page;
												InteractiveTouchRectangleObjectForAdd.imageSection = this;
												InteractiveTouchRectangleObjectForAdd.initial(layoutParams.width, layoutParams.height);
												InteractiveTouchRectangleObjectForAdd.initialPicture(motherBoard);
								
								if(!this.hasPicID(InteractiveTouchRectangleObjectForAdd.identifier, this.interactionObjectList)){
									addViewByLayer(InteractiveTouchRectangleObjectForAdd, whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
									interactionObjectList.add(InteractiveTouchRectangleObjectForAdd);
									this.addToInteractiveTouchRectangleObjectList(InteractiveTouchRectangleObjectForAdd);
									whiteBoardObjectList.add(InteractiveTouchRectangleObjectForAdd);
								}
													
							}else{
								
								// Pages are 1-based here, and get(searchPageIndex-1) turns them
								// into list indexes. The window is the previous, current and next
								// page, clamped to the slice list. For example, page 1 searches
								// pages 1 to 2, and page 5 of 5 searches pages 4 to 5.
								int startPage = Math.max(1, page-1);
								
								// Looks for this picture's identifier in the animations of the neighbouring pages
								for(int searchPageIndex = startPage; searchPageIndex <= Math.min(Main.controller.ProcedureSliceList.size(),page+1);searchPageIndex++)
								{
									if(Main.controller.ProcedureSliceList.get(searchPageIndex-1).animationGroup != null)
									{
										
										if( Main.controller.ProcedureSliceList.get(searchPageIndex-1).animationGroup.animationSetArray != null)
										{
											ArrayList<AnimationSet> animationSetArray = Main.controller.ProcedureSliceList.get(searchPageIndex-1).animationGroup.animationSetArray;
											for(int animationSetIndex = 0; animationSetIndex < animationSetArray.size(); animationSetIndex++  )
											{
												
												if(animationSetArray.get(animationSetIndex).animationListArray != null)
												{
													ArrayList animationListArray = animationSetArray.get(animationSetIndex).animationListArray;
													
													for(int animationListIndex = 0; animationListIndex < animationListArray.size(); animationListIndex++ )
													{
														if(((AnimationList)animationListArray.get(animationListIndex)).attributes.get("WhiteboardObjectIdentifier").toString().equals(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier")))
														{
															// Setting the index past any real size ends the
															// enclosing animation-set loop as well as this one.
															// The search on this page stops at the first match,
															// and the page loop goes on to the next page.
															animationSetIndex = 9999;
															break;
														}
													}	
												}
											}
										}
									}
								}
								
								PictureObject PictureObjectForAdd = new PictureObject(context);
								PictureObjectForAdd.imageSection = this;
								PictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								PictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
								// A picture whose image did not load is released at once. It is
								// not added to the view or to whiteBoardObjectList.
								if(PictureObjectForAdd.pictureImage.getDrawable() != null ){
									addViewByLayer(PictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
									whiteBoardObjectList.add(PictureObjectForAdd);
								}else{
									PictureObjectForAdd.release();
								}
							}
						}else{
							PictureObject PictureObjectForAdd = new PictureObject(context);
							PictureObjectForAdd.imageSection = this;
							PictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							PictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
							if(PictureObjectForAdd.pictureImage.getDrawable() != null ){
								addViewByLayer(PictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								whiteBoardObjectList.add(PictureObjectForAdd);
							}else{
								PictureObjectForAdd.release();
							}
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.StampObjectFormatter")){
						
						PictureObject PictureObjectForAdd = new PictureObject(context);
						// A stamp is built as a PictureObject with isStamp set, and follows the
						// same rule of being dropped when it has no drawable.
						PictureObjectForAdd.isStamp = true;
						PictureObjectForAdd.imageSection = this;
						PictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						PictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
						if(PictureObjectForAdd.pictureImage.getDrawable() != null){
							addViewByLayer(PictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(PictureObjectForAdd);
						}else{
							PictureObjectForAdd.release();
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.TextObjectFormatter")){
						if(Config.isTextObjectEnable){
							TextObject TextObjectForAdd = new TextObject(context);
							TextObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							TextObjectForAdd.intital(layoutParams.width, layoutParams.height);
							addViewByLayer(TextObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(TextObjectForAdd);
						}
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.MarkObjectFormatter")){
						MarkObject MarkObjectForAdd = new MarkObject(context);
						MarkObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						MarkObjectForAdd.imageSection = imageSection;
						MarkObjectForAdd.intital(layoutParams.width,layoutParams.height);
						addViewByLayer(MarkObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(MarkObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.TextViewObjectFormatter")){
						if(Config.randomQuestion){	
							TextViewObject TextViewObjectForAdd = new TextViewObject(context);
							
							TextViewObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							TextViewObjectForAdd.intital(layoutParams.width, layoutParams.height);
							addViewByLayer(TextViewObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							TextViewObjectList.add(TextViewObjectForAdd);
							whiteBoardObjectList.add(TextViewObjectForAdd);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.EditTextObjectFormatter")){
						EditTextObject EditTextObjectForAdd = new EditTextObject(context);
						EditTextObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						EditTextObjectForAdd.setImageSection(this);
						EditTextObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(EditTextObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(EditTextObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.BrushObjectFormatter")){
						BrushObject BrushObjectForAdd = new BrushObject(context);
						BrushObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						BrushObjectForAdd.initital(layoutParams.width, layoutParams.height);
						addViewByLayer(BrushObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(BrushObjectForAdd);
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.VideoObjectFormatter")){
						// In edit mode, videos are built as VideoObjectV3; otherwise they are
						// built as VideoObjectV2. Both go into VideoObjectListV2.
						if(GlobalSetting.isEditBook)
						{
							VideoObjectV3 VideoObjectForAdd = new VideoObjectV3(this.context);
							VideoObjectForAdd.imageSection = this;
							VideoObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							VideoObjectForAdd.setParent(layoutParams.width, layoutParams.height);
							VideoObjectForAdd.parseXml();
							VideoObjectForAdd.page = page;
							
							// VideoObjectListV2 is the same list object handed to
							// AdditionalFileObject and IntroductionObject below. Videos read later
							// in the array still appear in it for them.
							VideoObjectListV2.add(VideoObjectForAdd);
							addViewByLayer(VideoObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(VideoObjectForAdd);
						}
						else
						{
							VideoObjectV2 VideoObjectForAdd = new VideoObjectV2(this.context);
		    	    	  	VideoObjectForAdd.imageSection = this;
		    	    	  
		    	    	  	VideoObjectForAdd.setPage(page);
		    	    	  
		    	    	  	VideoObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	    	  
		    	    	  	VideoObjectForAdd.setParent(layoutParams.width, layoutParams.height);
		    	    	  
		    	    	  	VideoObjectForAdd.parseXml();
		    	    	  
		    	    	  	VideoObjectListV2.add(VideoObjectForAdd);
		    	    	  
		    	    	  	addViewByLayer(VideoObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	    	  
		    	    	  	whiteBoardObjectList.add(VideoObjectForAdd);
						}
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AdditionalFileObjectFormatter")){
							AdditionalFileObject some = new AdditionalFileObject(context);
							some.page =	page;
		    	  			some.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  			some.setThisRelativeLayout(this);
		    	  			
		    	  			some.initial(layoutParams.width, layoutParams.height);
		    	  			some.AdditionalFileInitial();
		    	  			some.parentParams = "";
		    	  			// Only when Config.additionalFileNotUseIntent is set does the
		    	  			// attachment get the parent view and the video list.
		    	  			if(Config.additionalFileNotUseIntent)
		    	  			{
		    	  				if(Config.isParentViewMethodEnable)
		    	  					some.setParentView(this);
		    	  				some.setVideoObjectListV2(VideoObjectListV2);
		    	  			}
		    	  			some.setImageSection(this);
		    	  			addViewByLayer(some,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  			whiteBoardObjectList.add(some);
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.RotationImageObjectFormatter")){
						if(Config.isRotationImageEnable){
							RotationImageObject wbObject =new RotationImageObject(context);
										  wbObject.setImageSection(this);
										  wbObject.page = page;
			 				  			  wbObject.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			 				  			  wbObject.intital(layoutParams.width, layoutParams.height);
							
				 			addViewByLayer(wbObject,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(wbObject);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.SlideshowObjectFormatter")){
						if(Config.isSlideshowObjectEnable){
							SlideshowObject wbObject =new SlideshowObject(context);
										  wbObject.imageSection = this;
										  wbObject.setPage(page);
			 				  			  wbObject.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			 				  			  wbObject.intital(layoutParams.width, layoutParams.height);
							
				 			addViewByLayer(wbObject,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(wbObject);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.PanoramaObjectFormatter")){
						if(Config.isPanoramaObjectEnable){
							PanoramaObject PanoramaObjectForAdd =new PanoramaObject(context);
											PanoramaObjectForAdd.page =	page;
						  	  				PanoramaObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						  	  				PanoramaObjectForAdd.intital(layoutParams.width,layoutParams.height);
			    	  			addViewByLayer(PanoramaObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			    	  			whiteBoardObjectList.add(PanoramaObjectForAdd);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.WebSearchObjectFormatter")){
						WebSearchObject webSearchObject= new WebSearchObject(context,this);
						webSearchObject.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						webSearchObject.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(webSearchObject,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(webSearchObject);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.MaskingRectangleObjectFormatter")){
						MaskObject MaskObjectForAdd = new MaskObject(context);
						MaskObjectForAdd.page = page;
						MaskObjectForAdd.imageSection = this;
						MaskObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						MaskObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(MaskObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(MaskObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AnimationPictureObjectFormatter")){
						if(Config.isAnimationPictureEnable){
							String isInteractiveTouchRectangleObj = "";
							if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("isPictureDragObject"))
								isInteractiveTouchRectangleObj = whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("isPictureDragObject").toString();
							
							// Animation pictures flagged as draggable become interactive touch
							// rectangles with isAnimationPicture set. They go into
							// interactionObjectList, not into AnimationPictureObjectList.
							if(isInteractiveTouchRectangleObj.equals("1")){
								Log.d(DEV,"new InteractiveObj isPictureDragObject id=" + whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier").toString());
								InteractiveTouchRectangleObject InteractiveTouchRectangleObjectForAdd = new InteractiveTouchRectangleObject(context);
								InteractiveTouchRectangleObjectForAdd.isAnimationPicture = true;
								InteractiveTouchRectangleObjectForAdd.page = page;
								InteractiveTouchRectangleObjectForAdd.imageSection = this;
								InteractiveTouchRectangleObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								InteractiveTouchRectangleObjectForAdd.FormatterType = "Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter";
								InteractiveTouchRectangleObjectForAdd.procdureSliceType = this.procdureSliceType;
								InteractiveTouchRectangleObjectForAdd.setRecordDictionary(recordDictionary);
								InteractiveTouchRectangleObjectForAdd.initial(layoutParams.width, layoutParams.height);
								InteractiveTouchRectangleObjectForAdd.initialPicture(motherBoard);
								
								if(!this.hasPicID(InteractiveTouchRectangleObjectForAdd.identifier, this.interactionObjectList)){
									addViewByLayer(InteractiveTouchRectangleObjectForAdd, whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
									interactionObjectList.add(InteractiveTouchRectangleObjectForAdd);
									this.addToInteractiveTouchRectangleObjectList(InteractiveTouchRectangleObjectForAdd);
									whiteBoardObjectList.add(InteractiveTouchRectangleObjectForAdd);
								}
												 
							}else{
								AnimationPictureObject PictureObjectForAdd = new AnimationPictureObject(context);
								PictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								PictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
								addViewByLayer(PictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								whiteBoardObjectList.add(PictureObjectForAdd);
								this.AnimationPictureObjectList.add(PictureObjectForAdd);
							}
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.IntroductionObjectFormatter")){
						
						IntroductionObject IntroductionObjectForAdd=	new IntroductionObject(context);
											IntroductionObjectForAdd.imageSection = this;
											IntroductionObjectForAdd.page = page;
											IntroductionObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			 				  				// The outer size is set before initial, which takes
			 				  				// the same width and height.
			 				  				IntroductionObjectForAdd.setOutParent(layoutParams.width, layoutParams.height);
			 				  				IntroductionObjectForAdd.initial(layoutParams.width, layoutParams.height);
			 				  				IntroductionObjectForAdd.setParentView(this);
			 				  				IntroductionObjectForAdd.setVideoObjectListV2(this.VideoObjectListV2);
							addViewByLayer(IntroductionObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(IntroductionObjectForAdd);
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.PictureScrollObjectFormatter")){
						
						// A ScrollType other than "Default" wins over the Paging and Looping
						// flags. Paging is checked before Looping, and only the string "true"
						// enables either one.
						if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("ScrollType") && !whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("ScrollType").equals("Default")){
							CoverFlowObject coverFlowObject = new CoverFlowObject(context);
							coverFlowObject.page = page;
							coverFlowObject.setImageSection(this);
							coverFlowObject.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							coverFlowObject.intital(layoutParams.width,layoutParams.height);
							coverFlowObject.parseXml();
							addViewByLayer(coverFlowObject,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(coverFlowObject);
						}else if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("Paging") && whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Paging").equals("true")){
							PictureScrollPagingObject PictureScrollObjectForAdd = new PictureScrollPagingObject(context);
							PictureScrollObjectForAdd.page = page;
							PictureScrollObjectForAdd.setImageSection(this);
							PictureScrollObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							PictureScrollObjectForAdd.intital(layoutParams.width,layoutParams.height);
							PictureScrollObjectForAdd.parseXml();
							addViewByLayer(PictureScrollObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(PictureScrollObjectForAdd);
							// StartFromEnd runs after the view has been added to this section.
							PictureScrollObjectForAdd.StartFromEnd();
						}else if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("Looping") && whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Looping").equals("true")){
							PictureScrollLoopingObject PictureScrollObjectForAdd = new PictureScrollLoopingObject(context);
							PictureScrollObjectForAdd.page = page;
							PictureScrollObjectForAdd.setImageSection(this);
							PictureScrollObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							PictureScrollObjectForAdd.intital(layoutParams.width,layoutParams.height);
							PictureScrollObjectForAdd.parseXml();
							addViewByLayer(PictureScrollObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(PictureScrollObjectForAdd);
						}else{
							PictureScrollNormalObject PictureScrollObjectForAdd = new PictureScrollNormalObject(context);
							PictureScrollObjectForAdd.page = page;
							PictureScrollObjectForAdd.setImageSection(this);
							PictureScrollObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							PictureScrollObjectForAdd.intital(layoutParams.width,layoutParams.height);
							PictureScrollObjectForAdd.parseXml();
							addViewByLayer(PictureScrollObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(PictureScrollObjectForAdd);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.HtmlScriptObjectFormatter")){
						
						HtmlScriptObject HtmlScriptObjectForAdd = new HtmlScriptObject(context);
										 HtmlScriptObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
										 HtmlScriptObjectForAdd.intital(layoutParams.width,layoutParams.height);
										 HtmlScriptObjectForAdd.parseXml();
										
							addViewByLayer(HtmlScriptObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(HtmlScriptObjectForAdd);
							
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.RQSendObjectFormatter")){
						Log.d(DEV,"add RandomQuestionFinalSectionObjectFormatter");
		    	  		RQSendObject RQSendObjectForAdd = new RQSendObject(context);
		    	  					 RQSendObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  					 RQSendObjectForAdd.intital(layoutParams.width,layoutParams.height);
		    	  					 RQSendObjectForAdd.parseXml();
		    	  					 
		    	  					 // Random-question send and reset buttons are added with plain
		    	  					 // addView. They get no layer placement and are not kept in
		    	  					 // whiteBoardObjectList.
		    	  					 addView(RQSendObjectForAdd);
		    	  					
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.RQResetObjectFormatter")){
						Log.d(DEV,"add RandomQuestionFinalSectionObjectFormatter");
		    	  		RQResetObject RQResetObjectForAdd = new RQResetObject(context);
		    	  		
		    	  		RQResetObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		RQResetObjectForAdd.intital(layoutParams.width,layoutParams.height);
		    	  		RQResetObjectForAdd.parseXml();
		    	  		
		    	  		addView(RQResetObjectForAdd);
		    	  					
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.SequencePlayObjectFormatter")){
		    	  		
		    	  		SequensePlayObject SequensePlayObjectForAdd = new SequensePlayObject(context);
		    	  		SequensePlayObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		SequensePlayObjectForAdd.initial(layoutParams.width, layoutParams.height);
		    	  		addViewByLayer(SequensePlayObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(SequensePlayObjectForAdd);
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.SequenseAnimationPictureObjectFormatter")){
		    	  		
		    	  		SequenseAnimationPictureObject SequenseAnimationPictureObjectForAdd= new SequenseAnimationPictureObject(context);
		    	  		SequenseAnimationPictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		SequenseAnimationPictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
		    	  		addViewByLayer(SequenseAnimationPictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(SequenseAnimationPictureObjectForAdd);
		    	  		
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.MutableAnimationAreaObjectFormatter")){
		    	  		
		    	  		
		    	  		MutableAnimationAreaObject MutableAnimationAreaObjectForAdd = new MutableAnimationAreaObject(context);
		    	  		MutableAnimationAreaObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		MutableAnimationAreaObjectForAdd.intital(layoutParams.width, layoutParams.height);
		    	  		addViewByLayer(MutableAnimationAreaObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(MutableAnimationAreaObjectForAdd);
		    	  		
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AnimationGroupPlayerObjectFormatter")){
		    	  		
		    	  		AnimationGroupPlayerObject AnimationGroupPlayerObjectForAdd = new AnimationGroupPlayerObject(context);
		    	  		AnimationGroupPlayerObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		AnimationGroupPlayerObjectForAdd.FormatterType  = FormatterType;
		    	  		AnimationGroupPlayerObjectForAdd.initial(layoutParams.width,layoutParams.height);
		    	  		addViewByLayer(AnimationGroupPlayerObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(AnimationGroupPlayerObjectForAdd);
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.ErasingPictureObjectFormatter")){
		    	  		
		    	  		ErasingPictureObject ErasingPictureObjectForAdd = new ErasingPictureObject(context);
		    	  		ErasingPictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		ErasingPictureObjectForAdd.imageSection = this;
		    	  	    ErasingPictureObjectForAdd.page = page;
		    	  		ErasingPictureObjectForAdd.initial(layoutParams.width, layoutParams.height);
		    	  		
		    	  		addViewByLayer(ErasingPictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(ErasingPictureObjectForAdd);
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.CarouselObjectFormatter")){
		    	  		
		    	  		CarouselObject CarouselObjectForAdd = new CarouselObject(context);
		    	  		CarouselObjectForAdd.setImageSection(this);
		    	  		CarouselObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		CarouselObjectForAdd.intital(layoutParams.width, layoutParams.height);
		    	  		
		    	  		addViewByLayer(CarouselObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(CarouselObjectForAdd);
		    	  	}
		    	  	else if(FormatterType.equals("Wellero.AddIns.Whiteboard.ExamFinishRectangleObjectFormatter")){
		    	  		
		    	  		ExamFinishRectangleObject examFinishObjectForAdd = new ExamFinishRectangleObject(context);
		    	  		
		    	  		// This object receives the whole array and its own index, not just its own
		    	  		// dictionary.
		    	  		examFinishObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray,whiteBoardObjectIndex);
		    	  		examFinishObjectForAdd.initial(layoutParams.width,layoutParams.height);
		    	  		
		    	  		addViewByLayer(examFinishObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(examFinishObjectForAdd);
		    	  		
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.HyperLinkObjectFormatter")){
		    	  		
		    	  		HyperLinkObject examHyperLinkObjectForAdd = new HyperLinkObject(context);
		    	  	
		    	  		examHyperLinkObjectForAdd.page = page;
		    	  		examHyperLinkObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		examHyperLinkObjectForAdd.initial(layoutParams.width,layoutParams.height);
		    	  		addViewByLayer(examHyperLinkObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(examHyperLinkObjectForAdd);	
		    	  		
		    	  	}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.EditTextObjectFormatter")){
						EditTextObject EditTextObjectForAdd = new EditTextObject(context);
						EditTextObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						EditTextObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(EditTextObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(EditTextObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.DialogFrameObjectFormatter")){
						
						DialogFrameObject DialogFrameObjectForAdd =new DialogFrameObject(context);
										  DialogFrameObjectForAdd.setImageSection(this);
			 				  			  DialogFrameObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			 				  			  DialogFrameObjectForAdd.initial(layoutParams.width, layoutParams.height);
							
				 			addViewByLayer(DialogFrameObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(DialogFrameObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AffectObjectFormatter")){
						
						AffectObject AffectObjectForAdd = new AffectObject(context);
						AffectObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						AffectObjectForAdd.imageSection = imageSection;
						AffectObjectForAdd.initial(layoutParams.width,layoutParams.height);
						addViewByLayer(AffectObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(AffectObjectForAdd);
						this.affectObjectList.add(AffectObjectForAdd);
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AffectFinishObjectFormatter")){
						
						AffectFinishObject AffectFinishObjectForAdd = new AffectFinishObject(context);
						AffectFinishObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						AffectFinishObjectForAdd.imageSection = imageSection;
						AffectFinishObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(AffectFinishObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(AffectFinishObjectForAdd);
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyleObjectFormatter")){		// Interactive Board Style
						
						// The board-style object is added to the view before initial runs, which
						// is the reverse of the other types. Its embedded objects are later found
						// through whiteBoardObjectList.
						InteractiveBoardStyleObject interactiveBoardStyleForAdd = new InteractiveBoardStyleObject(this.context, whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex), this);
						addViewByLayer(interactiveBoardStyleForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						interactiveBoardStyleForAdd.initial(layoutParams.width, layoutParams.height);
						whiteBoardObjectList.add(interactiveBoardStyleForAdd);
						
					}else if((FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyle.PictureObjectFormatter")) || (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyle.PictureScrollObjectFormatter")) 
							|| (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyle.SlideShowObjectFormatter")) || (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyle.RotationObjectFormatter"))){	// interactive board style of embedded object info
						
						// Embedded-object entries find their board by matching "BoardIdentifier"
						// against each earlier object's "Identifier". The board must therefore
						// appear earlier in the array. Every object already in
						// whiteBoardObjectList must implement UserCreateObject for the cast, and
						// the matched one must be an InteractiveBoardStyleObject.
						EmbeddedObject embeddedObj = null;
						for(int i=0;i<whiteBoardObjectList.size();i++){
							if(((UserCreateObject) whiteBoardObjectList.get(i)).getAttribute().get("Identifier").toString().equals(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("BoardIdentifier").toString())){
								int enbeddedObj_index = ((InteractiveBoardStyleObject) whiteBoardObjectList.get(i)).getIndexFromEmbeddedObjectDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								embeddedObj = ((InteractiveBoardStyleObject) whiteBoardObjectList.get(i)).embeddedObjectList.get(enbeddedObj_index);
								break;
							}else{
								
								// A new standalone EmbeddedObject is made only after the last
								// listed object fails to match.
								if(i == whiteBoardObjectList.size() -1){
									embeddedObj = new EmbeddedObject(context);
								}
							}
						}
						embeddedObj.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						// Embedded objects are listed and loaded through the controller, but they
						// get no view of their own in this section.
						whiteBoardObjectList.add(embeddedObj);
						Main.controller.goezbController.embeddedObjectController.loadEmbeddedObjectyXML(embeddedObj);
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.TextPopupObjectFormatter")){
						TextPopupObject TextPopupObjectForAdd = new TextPopupObject(context);
						TextPopupObjectForAdd.setImageSection(this);
						TextPopupObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						TextPopupObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(TextPopupObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(TextPopupObjectForAdd);
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.EmptyObjectFormatter")){
						EmptyObject EmptyObjectForAdd = new EmptyObject(context);
						EmptyObjectForAdd.imageSection = this;
						EmptyObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						EmptyObjectForAdd.initial(layoutParams.width,layoutParams.height);
						addViewByLayer(EmptyObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(EmptyObjectForAdd);
						
					}
				}	
			}else{
				Log.d(DEV,"whiteboardObjectDictionaryArray is null");
			}
		}
				
	}
}
