package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import jalsanor.hamastars.ebook.InteractionObject.AnimationGroupPlayerObject;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.ActionObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TinCan.NoteJsonObject;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.photo.PhotoObject;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.ClickOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class ImageSection extends Section{
	String DEV = "ImageSection";
	private Context context;
	public int page;
	private ImageView highlightView;
	RelativeLayout.LayoutParams highlightViewParams;
	
	
	
	private void callFileLinkVideo(final String VideoPath){
		try {
			
			Main.controller.fullScreenView.setVisibility(View.VISIBLE);
			// A background color of 0 is fully transparent, so the alpha change on the next line
			// has no visible effect on it.
			Main.controller.fullScreenView.setBackgroundColor(0);
			Main.controller.fullScreenView.getBackground().setAlpha(150);
			Main.controller.fullScreenView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// swallow clicks on the full screen overlay
				}
			});
			
			RelativeLayout.LayoutParams videoLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			videoLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();   
			metaRetriever.setDataSource(Main.loader.LoadMedia(VideoPath));
			Bitmap frameAtTime = metaRetriever.getFrameAtTime();
			// The retriever is released as soon as the frame is taken. Its cleanup is skipped if
			// setDataSource or getFrameAtTime throws first.
			metaRetriever.release();
			// getFrameAtTime can return null when no frame can be decoded, which makes this throw.
			// The frame's pixel size is taken as the video's size.
			int videoHeight = frameAtTime.getHeight();
			int videoWidth = frameAtTime.getWidth();
			
			
			Log.d(DEV, "videoWidth=" + videoWidth + "  videoHeight=" + videoHeight);
			
			HashMap<String, Object> attribute = new HashMap<String, Object>();
			
			
			attribute.put("BoundaryPoint.Bounds.Size.Width", videoWidth);
			attribute.put("BoundaryPoint.Bounds.Size.Height", videoHeight);
			
			attribute.put("InitialTargetSize.Width", Config.ScreenWidth);
			attribute.put("InitialTargetSize.Height", Config.ScreenHeight);
			
			attribute.put("Identifier", "Identifier");
			attribute.put("AutoPlay", "1");
			attribute.put("VideoFileName",VideoPath);
			attribute.put("Fadeout","true");
			
			// Handler() with no Looper binds to the current thread's looper. This method must
			// therefore run on a thread that has one, normally the UI thread.
			Handler finishCloseHandler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					Main.controller.fullScreenView.setVisibility(View.GONE);
				}
			};
			
			VideoObjectV2 videoObject = new VideoObjectV2(context);
			videoObject.finishCloseHandler = finishCloseHandler;
			videoObject.showCloseBtn = true;
			videoObject.setPage(page);
			videoObject.setAttributeDictionary(attribute);
			videoObject.setParent(Config.ScreenWidth, Config.ScreenHeight);
			videoObject.parseXml();
			// initialParentView is assigned after parseXml and just before the view is added, and
			// AutoPlay runs only once the view is attached to the overlay.
			videoObject.initialParentView = Main.controller.fullScreenView;
			Main.controller.fullScreenView.addView(videoObject,videoLayoutParam);
			
			videoObject.AutoPlay();
			
		} catch (Throwable e) {
			// Rethrows the original Throwable unchanged. The method declares no checked
			// exceptions, yet a checked failure from loading or reading the video still reaches
			// the caller as itself rather than wrapped.
			throw sneakyThrow(e);
		}
	}
	
	public void callFileLinkPicture(String FilePath,String text){
		final Dialog settingsDialog = new Dialog(context);
		settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		settingsDialog.setCancelable(false);
		
		RelativeLayout innerLayout = new RelativeLayout(context);
		
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(30);
		RelativeLayout.LayoutParams textLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The fixed pixel margins do not scale with screen density or image size.
		textLayoutParam.leftMargin = 400;
		textLayoutParam.topMargin = 150;
		
		
		ImageView imageview = new ImageView(context);
		// The dialog rides on the view tag so the click listener can cancel it. The dialog is not
		// cancelable by back, so tapping the image is the only way to close it.
		imageview.setTag(settingsDialog);
		imageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Dialog dialog = (Dialog) arg0.getTag();
				dialog.cancel();
			}
		});
		
		Bitmap settingsBackgroudimage = Main.loader.LoadImage(FilePath);
		imageview.setBackgroundColor(Color.TRANSPARENT);
		imageview.setScaleType(ScaleType.CENTER_INSIDE);
		innerLayout.addView(imageview);
		innerLayout.addView(textView, textLayoutParam);
		
		// If the image fails to load, the dialog is never shown.
		if(settingsBackgroudimage != null)
		{	
			// Scaling happens only when either side exceeds 70% of the container. The smaller
			// ratio keeps the aspect ratio. Example: in a 1000x800 container, a 1400x700 image
			// gives rates 0.5 and 0.8, so it becomes 700x350.
			if(settingsBackgroudimage.getWidth() > Main.controller.motherBoardContainer.getContainWidth()*0.7 || settingsBackgroudimage.getHeight() > Main.controller.motherBoardContainer.getContainHeight()*0.7){
				// shrink the image so that it fits within 70% of the container
				float xRate = ((float)Main.controller.motherBoardContainer.getContainWidth()/(float)settingsBackgroudimage.getWidth())*0.7f;
				float yRate = ((float)Main.controller.motherBoardContainer.getContainHeight()/(float)settingsBackgroudimage.getHeight())*0.7f;
				float rate = Math.min(xRate, yRate);
				imageview.setImageBitmap(BitmapOperation.createScaledBitmap(settingsBackgroudimage,(int)(settingsBackgroudimage.getWidth()*rate), (int)(settingsBackgroudimage.getHeight()*rate), true));
			}
			else{
				
				imageview.setImageBitmap(settingsBackgroudimage);
			}
			settingsDialog.setContentView(innerLayout);
			settingsDialog.show();
		}
	}
	
	
	
	public RelativeLayout.LayoutParams layoutParams;
	public ArrayList<Object> whiteBoardObjectList ;
	
	public List<ConnectorObject> plusInteractionObjectList;
	public ConnectorObject addConnectorObject(InteractionObject fromObject,InteractionObject toObject){
		// connector 的 from object start point 是整個 EInteractionRectangleObject 的中心點
		// 輸入物件的左上角絕對點座標就是 EInteractionRectangleObject x和y的總和,所以只要再加和選取物件的長寬除以二就知道輸入物件的中心點
		Log.i(DEV,"addConnectorObject");
		// Both arguments must really be InteractiveTouchRectangleObject; any other
		// InteractionObject throws a ClassCastException here.
		InteractiveTouchRectangleObject from = (InteractiveTouchRectangleObject)fromObject;
		HashMap<String, Object> fromAttributes = from.getAttributeDictionary();
		InteractiveTouchRectangleObject to = (InteractiveTouchRectangleObject)toObject;
		HashMap<String, Object> toAttributes = to.getAttributeDictionary();
		
		double tximpoint,timpoint;
		
		// Center of the from rectangle: left plus half the width, top plus half the height. Each
		// attribute value goes through toString() before parsing, so a missing key throws a
		// NullPointerException and a non-numeric value throws a NumberFormatException.
		tximpoint = Double.parseDouble(fromAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(fromAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2;
		timpoint = Double.parseDouble(fromAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(fromAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2;
		
		double EndX=0,EndY=0,StartX=0,StartY=0;
		// The connector is stored as a top-left point plus a non-negative width and height. Start
		// is the smaller of the two center coordinates and the size is their difference. Example:
		// from center x 300 and to center x 100 give StartX 100 and EndX 200.
		if(tximpoint <= Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2){
			StartX=tximpoint;
			EndX=Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2-tximpoint;
		}
		else{
			EndX=tximpoint-(Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2);
			StartX=Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2;
		}
		
		// Same ordering on the vertical axis, so EndY never becomes negative whichever center is
		// lower.
		if(timpoint <= Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2){
			EndY=Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2-timpoint;
			StartY=timpoint;
		}
		else{
			EndY=timpoint-(Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2);
			StartY=Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2;
		}
		HashMap<String, Object> attribute = new HashMap<String, Object>();
		
		attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.ConnectorObjectFormatter");
		attribute.put("Identifier", UUID.randomUUID().toString());
		attribute.put("BackColor", "-16776961");
		attribute.put("BoundaryPoint.Bounds.Location.X", StartX);
		attribute.put("BoundaryPoint.Bounds.Location.Y", StartY);
		attribute.put("BoundaryPoint.Bounds.Size.Width", EndX);
		attribute.put("BoundaryPoint.Bounds.Size.Height", EndY);
		attribute.put("ForeColor", "-256");
		attribute.put("InitialTargetSize.Width", "1020");
		attribute.put("InitialTargetSize.Height", "764");
		attribute.put("Name", "新產生的連接器");
		attribute.put("PixelSize", "3.0");
		attribute.put("IsSelected", "0");
		attribute.put("Visible", "1");
		attribute.put("From", fromObject.getIdentifier());
		attribute.put("To", toObject.getIdentifier());
		attribute.put("ConnectOrderIndex", "0");
		attribute.put("Interactivedirec", "Unidirectional");
		
		ConnectorObject newcon =  new ConnectorObject(context);
		newcon.setAttributeDictionary(attribute);
		newcon.FormatterType =  "Wellero.AddIns.Whiteboard.ConnectorObjectFormatter";
		// layoutParams must be set before this call, or it throws a NullPointerException.
		newcon.intital(layoutParams.width,layoutParams.height);
		newcon.fromObject = from;
		newcon.toObject = to;
		newcon.initialInteraction();
		addViewByLayer(newcon,attribute);
		
		
		// The list is created lazily on the first connector, so callers of
		// getPlusInteractionObjectList can get null until then.
		if(plusInteractionObjectList == null){
			plusInteractionObjectList = new ArrayList<ConnectorObject>();
		}
		plusInteractionObjectList.add(newcon);
		Log.i(DEV,"addConnectorObject success");
		
		
		return newcon;
	}
	
	public void resetPlusInteraction(){
		
		// Each connector is detached from whatever parent holds it, not only from this section.
		// Connectors that were never attached are skipped.
		if(plusInteractionObjectList != null){
			for(int i=0;i<plusInteractionObjectList.size();i++){
				ConnectorObject connectorObject = plusInteractionObjectList.get(i);
				if(connectorObject.getParent() != null)
					((ViewGroup)connectorObject.getParent()).removeView(connectorObject);
			}
			
			plusInteractionObjectList.clear();
		}
	}
	
	public List<ConnectorObject> getPlusInteractionObjectList(){
		return plusInteractionObjectList;
	}
	
	public void keepOtherVideoObject(VideoObjectV2 videoObject){
		for(int i = 0 ; i< this.getChildCount(); i++){
			// Every other video child is matched by identifier, so the video passed in keeps its
			// state. Two videos that share an identifier are both skipped.
			if( this.getChildAt(i) instanceof VideoObjectV2 && !((VideoObjectV2)this.getChildAt(i)).getIdentifier().equals(videoObject.getIdentifier()))
					((VideoObjectV2) this.getChildAt(i)).keepState();
		}
	}
	
	public void resumeOtherVideoObject(VideoObjectV2 videoObject){
		for(int i = 0 ; i< this.getChildCount(); i++){
			if( this.getChildAt(i) instanceof VideoObjectV2 && !((VideoObjectV2)this.getChildAt(i)).getIdentifier().equals(videoObject.getIdentifier()))
				((VideoObjectV2) this.getChildAt(i)).resumeState();
		}
	}
	
	
	public AnimationGroupPlayerObject getAnimationGroupPlayerObject(float x,float y){
		
		for(int i = 0 ; i<whiteBoardObjectList.size();i++){
			Log.i(DEV,"check whiteBoardObjectList is AnimationGroupPlayerObject in "+i);
			if(whiteBoardObjectList.get(i) instanceof AnimationGroupPlayerObject){
				Log.i(DEV,"is AnimationGroupPlayerObject");
				// hitTest returns a non-null player when the point is inside. The first match in
				// list order wins, and whiteBoardObjectList must not be null.
				AnimationGroupPlayerObject playerObject = ((AnimationGroupPlayerObject)whiteBoardObjectList.get(i)).hitTest(x, y);
				if(playerObject != null){
					Log.i(DEV,"is check rang");
					return playerObject;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * 是否需要載入ScreenShot
	 */
	public boolean checkNeedScreenShot(){
		// Only direct children are checked. A PhotoObject nested inside another view does not
		// count.
		for(int i=0;i<getChildCount();i++){
			if(getChildAt(i) instanceof PhotoObject){
				return true;
			}
		}
		return false;
	}
	
	
	public class screenShotTimerTask extends TimerTask{

		@Override
		public void run() {
			// Work is only posted to screenShotTimerTaskHandler, so any view work runs on that
			// handler's thread and not on the timer thread.
			screenShotTimerTaskHandler.sendEmptyMessage(0);
		}
		
	}
	
	public void startAction(){
		
		// Only direct children that implement ActionObject are started or stopped.
		for(int i=0;i<getChildCount();i++)
			if(getChildAt(i) instanceof ActionObject){
				((ActionObject)getChildAt(i)).startAction();
			}
	}
	
	public void stopAction(){
		
		for(int i=0;i<getChildCount();i++)
			if(getChildAt(i) instanceof ActionObject){
				((ActionObject)getChildAt(i)).stopAction();
			}
	}
	
	public void setHighlight(float x,float y){
		
		if(!Config.clickHighlight)
			return;
		
		// The highlight view is created once and reused; later calls only move it.
		if(highlightView == null){
			initailHighlightView();
		}
		
		// Offsets are half the highlight size chosen in initailHighlightView (256, 192 or 128),
		// which centers the highlight on the touch point. Keep both sets of thresholds in step.
		if(Config.device_screenLayoutDpiType >= 320){
			highlightViewParams.leftMargin = (int)x - 128;
			highlightViewParams.topMargin = (int)y - 128;
		}
		else if(Config.device_screenLayoutDpiType >= 240){
			highlightViewParams.leftMargin = (int)x - 96;
			highlightViewParams.topMargin = (int)y - 96;
		}else{
			highlightViewParams.leftMargin = (int)x - 64;
			highlightViewParams.topMargin = (int)y - 64;
		}
		
		highlightView.requestLayout();
		ClickOperation.playClickHighLight(highlightView);
	}
	
	private void initailHighlightView(){
		highlightView = new ImageView(context);
		highlightView.setScaleType(ScaleType.FIT_CENTER);
		highlightView.setImageBitmap(LoadAssetsImage.loadBitmap("clickhighlight.png"));
		
		highlightViewParams = new RelativeLayout.LayoutParams(128,128);
		if(Config.device_screenLayoutDpiType >= 320){
			highlightViewParams.width = 256;
			highlightViewParams.height = 256;
		}
		else if(Config.device_screenLayoutDpiType >= 240){
			highlightViewParams.width = 192;
			highlightViewParams.height = 192;
		}
		
		addView(highlightView, highlightViewParams);
		// A zero-length animation to alpha 0 leaves the highlight invisible until
		// playClickHighLight animates it.
		ObjectAnimator animation = ObjectAnimator.ofFloat(highlightView, "alpha", 0f,0f);
		animation.setDuration(0);
		animation.start();
	}
	
	private void upLoadTinCanRecode(String noteID,String noteText,int startTime,int endTime){
		// Does nothing unless Config.TinCanRecode is on. The shared uploader is created on first
		// use, and the record key is "Notes" followed by the note ID.
		if(Config.TinCanRecode){
			if(Main.controller.tinCanUpLoader == null)
				Main.controller.tinCanUpLoader = new TinCanUpLoader(context);
			
			NoteJsonObject noteJsonObject = new NoteJsonObject(noteID, noteText, startTime, endTime);
			Main.controller.tinCanUpLoader.upLoadRecode("Notes"+noteID, noteJsonObject);
		}
	}
	
	public void reloadWhiteBoardObjectImage(){

	}
	
	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the compiler accepts throwing a checked Throwable
		// without a throws clause. The RuntimeException return type exists only so callers can
		// write "throw sneakyThrow(e)"; this method never returns normally.
		throw (T) thrown;
	}
	
}
