/*
 * Builds one shelf row of a bookcase view and places book covers on it. The row paints a left
 * edge, a body and a right edge behind its children, and divides the space between the edges into
 * max equal slots for covers. createLink builds each book's container: a shadow, the cover,
 * optional download progress widgets, a pause and resume button, and format or edit badges. It
 * then posts a package of these views to CommonThread.ChildHandler. Construction reads the static
 * FliperBookCase.bookCache, so that cache must exist first. initial must run before createLink,
 * because slot math reads the params, max and ratio that it stores. The download listeners share
 * DownloadQueue and carry the download thread in the button's tag.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.EventFunction.BookImageDragEventFuntion;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class BookCaseLayer extends RelativeLayout
{
	String DEV = "BookCaseLayer" ;

	/**
	 * max is the number of cover slots across the row. ratio scales the side-edge width and the
	 * download button's size and offsets from asset pixels to screen pixels.
	 */
	private int max, width, height;
	private RelativeLayout.LayoutParams layoutParams;
	/**
	 * Painted in dispatchDraw beneath all children; any that stays null because no background
	 * assets were loaded is skipped there.
	 */
	private Drawable LayerLeft, LayerCenter, LayerRight;
	/**
	 * Starting value only; initial or changeBackgroundType replaces it with the pixel width of the
	 * left-edge bitmap they load.
	 */
	private int layerSideWidth = 35; // 調整邊框的寬度
	private double ratio;
	private FliperBookCase parentFliperBookCase;
	private Context context ;
	
	/**
	 * Chosen per cover in createLink: a cached cover at least as wide as it is tall is HORIZONTAL.
	 * getLayoutParam then swaps the slot's width and height.
	 */
	private enum BookCoverOrientation {
		HORIZONTAL, VERTICAL, 
	};
	/**
	 * Swaps the icon to the download image and rebinds the same view to resumeDownload before
	 * pausing, so the next tap resumes. The thread is read from the view's tag, which createLink
	 * sets to the download thread.
	 */
	private OnClickListener pauseDownload = new OnClickListener() {	
		public void onClick(View v) {
			v.setBackgroundDrawable(new BitmapDrawable(LoadAssetsImage.loadBitmap(
					"book_download.png", Bitmap.Config.ARGB_8888)));
			v.setOnClickListener(resumeDownload);
			
			Log.d(DEV, "pauseDownload occur.");
			Thread downloadThread = null; 
			if( v.getTag() != null && v.getTag() instanceof Thread){
				downloadThread = (Thread)v.getTag();
			}else{
				Log.d(DEV, "get thread failed.");
			}
			
			if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread)
				((DownLoader.MyDownloadThread)downloadThread).pause();
			else
				Log.d(DEV, "convert thread to MyDownloadThread failed." );
			
		}
	};
	/**
	 * Mirror of pauseDownload: rebinds to pauseDownload and shows the cancel icon. The rebinding
	 * happens before the check below, so the check can undo it.
	 */
	private OnClickListener resumeDownload = new OnClickListener() {	
		public void onClick(View v) {
			v.setBackgroundDrawable(new BitmapDrawable(LoadAssetsImage.loadBitmap(
					"book_canceldownload.png", Bitmap.Config.ARGB_8888)));
			v.setOnClickListener(pauseDownload);
			Log.d(DEV, "resumeDownload occur.");
			Thread downloadThread = null; 
			if(  v.getTag() != null && v.getTag() instanceof Thread){
				downloadThread = (Thread)v.getTag();
			}else{
				Log.d(DEV, "get thread failed.");
			}
			
			if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread){
				// While DownloadQueue reports another book downloading, the view is put back into
				// its paused state (download icon, resume listener) and a toast is shown, so this
				// thread is not restarted.
				if(DownloadQueue.isHaveBookDownloading()){
					v.setBackgroundDrawable(new BitmapDrawable(LoadAssetsImage.loadBitmap(
							"book_download.png", Bitmap.Config.ARGB_8888)));
					v.setOnClickListener(resumeDownload);
					Toast.makeText(context, Utility.getString("otherBookDownloading", "尚有其他電子書下載中") , Toast.LENGTH_SHORT).show();
				}else{
					((DownLoader.MyDownloadThread)downloadThread).restart();
				}
			} else{
				Log.d(DEV, "convert thread to MyDownloadThread failed." );
			}

			
		}
	};
	
	
	/**
	 * Opens the book stored in the clicked view's tag, which createLink sets to the book's
	 * BookXmlData. A view with no tag or an empty FilePath does nothing.
	 */
	public OnClickListener StarBook = new OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() == null) {
				Log.e("StarBook", "v.getTag()==null");
			}
			if (v.getTag() == null)
				return;
			if (((BookXmlData) v.getTag()).FilePath.equals(""))
				return;

			OpenBookOperation.getSelf().startBook(context, (BookXmlData) v.getTag());

		}
	};
	/**
	 * Press highlight for a view's background. Both arrays are 4x5 colour matrices in row-major
	 * order.
	 */
	public OnTouchListener TouchLight = new OnTouchListener() {
		// Identity colour rows with 50 added to the red, green and blue offsets, so the pressed
		// background looks brighter; BT_NOT_SELECTED is the plain identity and restores the
		// original colours.
		public final float BT_SELECTED[] = new float[] { 1, 0, 0, 0, 50, 0, 1,
				0, 0, 50, 0, 0, 1, 0, 50, 0, 0, 0, 1, 0 };
		public final float BT_NOT_SELECTED[] = new float[] { 1, 0, 0, 0, 0, 0,
				1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

		public boolean onTouch(View Downward, MotionEvent Location) {
			if (Location.getAction() == MotionEvent.ACTION_DOWN) {
				Drawable draw = Downward.getBackground();
				draw.setColorFilter(new ColorMatrixColorFilter(BT_SELECTED));
				Downward.setBackgroundDrawable(draw);
			} else if (Location.getAction() == MotionEvent.ACTION_UP) {
				Drawable draw = Downward.getBackground();
				draw.setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
				Downward.setBackgroundDrawable(draw);
			}
			// Returning false leaves the touch unconsumed, so click listeners on the same view
			// still fire.
			return false;
		}

	};

	/**
	 * Read from the static cache when each instance is created. Every cover slot and overlay below
	 * is sized from these two values, not from the cover bitmap.
	 */
	private int linkWidth = FliperBookCase.bookCache.bookWidth,	linkHeight = FliperBookCase.bookCache.bookHeight;

	public BookCaseLayer(Context context)
	{
		super(context);
		this.context = context ;
	}
	public void setParentFliperBookCase(FliperBookCase fliperBookCase)
	{
		this.parentFliperBookCase = fliperBookCase ;
	}

	/**
	 * Stores ratio, width and height before loading backgrounds, because both background paths
	 * compute drawable bounds from them.
	 */
	public void initial(int width, int height, int max , double ratio)
	{
		this.ratio = ratio;
		this.max = max;
		this.width = width;
		this.height = height;
		layoutParams = new RelativeLayout.LayoutParams(width, height);
		this.setLayoutParams(layoutParams);
		
		// The configurable background set is tried first. If it is absent, only the left edge's
		// width is taken from myebag_04.png, and drawables come from template list entries 3 to 5
		// when isEBagCombineEBook is set; otherwise the edge drawables stay unset.
		if( !changeBackgroundType()){
			Bitmap leftEdge = LoadAssetsImage.loadBitmap("myebag_04.png",
					Bitmap.Config.RGB_565);
			// Only the width is needed, so the bitmap is recycled right after reading it.
			layerSideWidth = leftEdge.getWidth();
			leftEdge.recycle();
			
			if (Config.isEBagCombineEBook) {
				LayerLeft = this.getResources().getDrawable(Config.BookCaseTemplateList[3]);
				// Example: layerSideWidth 35, ratio 2, width 800 gives left bounds 0..70, center
				// 70..730 and right 730..800, all full height.
				LayerLeft.setBounds(0, 0, (int) (layerSideWidth * ratio), height);
				LayerCenter = this.getResources().getDrawable(Config.BookCaseTemplateList[4]);
				LayerCenter.setBounds((int) (layerSideWidth * ratio), 0, width
						- (int) (layerSideWidth * ratio), height);
				LayerRight = this.getResources().getDrawable(Config.BookCaseTemplateList[5]);
				LayerRight.setBounds(width - (int) (layerSideWidth * ratio), 0, width,
						height);
			}
		}
	}
	/**
	 * Opening the type1 left-edge asset acts as a probe for whether background sets exist at all;
	 * on IOException it returns false and leaves the drawables unchanged.
	 */
	public boolean changeBackgroundType(){
		try {
			Config.assetManager.open("drawable" + File.separator + "bookcaseBg" + File.separator + "type"
					 + 1 + File.separator + "leftEdge.jpg") ;    
		   
		}catch( IOException ioe){
			return false ;
		}
		
		SharedPreferences setting = context.getSharedPreferences(Config.sharedPreferenceName, 0);
		// Style number from shared preferences, default 1. For example 2 selects the folder
		// "bookcaseBg/type2/" for all three images.
		int layoutid =setting.getInt("bookCaseBackgroundStyle", 1);
		String filePath = "bookcaseBg" + File.separator + "type"
				 + Integer.toString(layoutid)
				 + File.separator ;
		
		Bitmap leftEdge = LoadAssetsImage.loadBitmap( filePath + "leftEdge.jpg" );
		LayerLeft = new BitmapDrawable(null, leftEdge);
		// The side width comes from this left-edge image, and the center and right bounds use the
		// same value, so the right image is laid out at the left image's width.
		layerSideWidth = leftEdge.getWidth();
		LayerLeft.setBounds(0, 0, (int) (layerSideWidth * ratio), height);

		LayerCenter = new BitmapDrawable(null,  LoadAssetsImage.loadBitmap(
						filePath + "body.jpg" ));
		LayerCenter.setBounds((int) (layerSideWidth * ratio), 0, width
				- (int) (layerSideWidth * ratio), height);

		LayerRight = new BitmapDrawable(null,  LoadAssetsImage.loadBitmap(
						filePath + "rightEdge.jpg" ));
		LayerRight.setBounds(width - (int) (layerSideWidth * ratio), 0, width,
				height);
		
		// Redraw so dispatchDraw paints the new background immediately.
		invalidate();
		
		
		return true ;
	}

	public void setMax(int max)
	{
		// Only affects slots computed afterwards; covers already placed keep their positions.
		this.max = max;
	}

	/**
	 * Replaces the stored params that getLayoutParam divides into slots and re-bounds the three
	 * background drawables. The width and height fields stay unchanged.
	 */
	public void reSize(int width, int height)
	{
		this.layoutParams = new RelativeLayout.LayoutParams(width, height);
		LayerLeft.setBounds(0, 0, (int) (layerSideWidth * ratio), height);
		LayerCenter.setBounds((int) (layerSideWidth * ratio), 0, width
				- (int) (layerSideWidth * ratio), height);
		LayerRight.setBounds(width - (int) (layerSideWidth * ratio), 0, width,
				height);

	}

	public RelativeLayout.LayoutParams getLayoutParam(int position, BookCoverOrientation orientation)
	{
		// Inner width (total minus both scaled edges) is split into max equal slots. Example:
		// width 800, side 35, ratio 2, max 4 gives (800-140)/4 = 165.
		int ItemWidth = (layoutParams.width - (int) (layerSideWidth * 2 * ratio)) / max;

		RelativeLayout.LayoutParams layout;

		if (orientation == BookCoverOrientation.VERTICAL)
		{
			layout = new RelativeLayout.LayoutParams(linkWidth, linkHeight);
			
			// Centers the cover in its slot after the left edge. Example: ItemWidth 165, linkWidth
			// 100, side 70, position 1 gives 82-50+70+165 = 267.
			layout.leftMargin = ItemWidth / 2 - linkWidth / 2 + (int) (layerSideWidth * ratio) + (ItemWidth) * position;
			
			// Covers sit an eighth of the row height above the bottom, e.g. 30 px for a 240 px
			// row.
			layout.bottomMargin = (int) (layoutParams.height * 0.125);
			layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			
		}
		else
		{
			// A landscape cover uses the portrait slot's dimensions swapped and is centered by
			// linkHeight instead.
			layout = new RelativeLayout.LayoutParams(linkHeight, linkWidth);
		
			layout.leftMargin = ItemWidth / 2 - linkHeight / 2 + (int) (layerSideWidth * ratio) + (ItemWidth) * position;

			layout.bottomMargin = (int) (layoutParams.height * 0.125);
			layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
			
		}
		
		return layout;
	}

	/**
	 * Edits the params object attached in initial, so requestLayout is enough to move the row.
	 */
	public void setPosition(int left, int top)
	{
		layoutParams.topMargin = top;
		layoutParams.leftMargin = left;
		requestLayout();
	}

	public int getTopMargin()
	{
		return layoutParams.topMargin;
	}

	/**
	 * Builds one book's container (link) at slot point and adds it to this row. Cover orientation,
	 * download state and the files in the book folder decide which overlays are added.
	 */
	public void createLink(BookXmlData bookContent, int point, boolean isMoveable, boolean longClickable, Thread downloadThread, boolean isDownloading, SellingBookData sbd){
		
		ImageView image = new ImageView(context);
		RelativeLayout link = new RelativeLayout(context);
		
		Bitmap bitmap = FliperBookCase.bookCache.getImage(bookContent);
		BookCoverOrientation cv = BookCoverOrientation.VERTICAL;
		// With no cached image the cover is treated as portrait.
		if( bitmap != null)
			cv = (bitmap.getWidth() >= bitmap.getHeight())?BookCoverOrientation.HORIZONTAL:BookCoverOrientation.VERTICAL;
		
		RelativeLayout.LayoutParams layout = getLayoutParam(point, cv);

		// shadow effect
		//*****新版  陰影  再調整
		float l=(float)0.14;
		// Widens the container by 14% and moves it left by half the extra, so the cover stays in
		// place while the shadow spreads on both sides. Example: width 100 gives offset 7, margin
		// reduced by 7 and width 114.
		float shadowOffset = l * (float) layout.width/2f;
		layout.leftMargin -= shadowOffset;
		layout.width *= (1 + l);
		
		link.setLayoutParams(layout);

		image.setTag(bookContent);		
		
		// The view id is the book's Position value.
		image.setId(bookContent.Position);
		image.setOnClickListener(StarBook);
		image.setScaleType(ImageView.ScaleType.FIT_XY);  
		image.setBackgroundColor(Color.WHITE);
		
		// 封面向右偏移陰影的寬度
		 RelativeLayout.LayoutParams image_layout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		 
		 // Pushes the cover right by the shadow offset so it sits inside the widened container.
		 image_layout.leftMargin = (int) shadowOffset;
		 
		link.setTag(bookContent);
		
		if (isMoveable)
		{			
			// Dragging is attached only for movable books; the listener is given the container so
			// the whole stack moves.
			image.setOnTouchListener(new BookImageDragEventFuntion(link, context));
		}

		RelativeLayout imagebgshadow = new RelativeLayout(context);
		
		Drawable shadow = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookShadow.png"));
		imagebgshadow.setBackground(shadow);
		// The shadow fills the whole widened container and is added before the cover, so the cover
		// is drawn on top of it.
		link.addView(imagebgshadow, new RelativeLayout.LayoutParams(layout.width, layout.height));
		link.addView(image, image_layout);

		
		/************ 增加下載按鈕 *********/		
		ImageView downloadButton = new ImageView(context); 
		// Button size and offsets scale with ratio. Example: ratio 1.5 gives a 90 px square, 60 px
		// from the top.
		RelativeLayout.LayoutParams downloadButtonParams = new RelativeLayout.LayoutParams((int) (60*ratio), (int)(60*ratio));
		downloadButtonParams.topMargin = (int)(40*ratio); 
		downloadButtonParams.leftMargin = linkWidth/2 - (int)(20*ratio);
		downloadButton.setLayoutParams(downloadButtonParams);	
		if( sbd != null){
			// Registers the button in the shared bookState map under the book's network id, so it
			// can be found by that id.
			FliperBookCase.bookState.put(sbd.getBookNetID() , downloadButton);
		}
		
   	 //*** 網路下載
		ProgressBar proBar = null ;
		ProgressBar pr = null ;
		
		
		// Download widgets are built only in eBag or sync-download modes. The first branch handles
		// a book whose TEMP folder exists but was not reported as downloading, and marks it
		// downloading; the second handles books the caller reports as downloading.
		if(Config.isEBag || Config.eBookHubSynDownload){  	//download
				Log.d(DEV, "download thread null is " +  (downloadThread == null ));
			
				if( Config.isCreateTempDirectoryOnDownloading && new File(bookContent.FilePath + "/Resource/TEMP").exists() && isDownloading == false){
					bookContent.isDownloading = true ;
					
					 int linkLayoutHeight = linkHeight;
					 // Bar height is a tenth of the cover height. Example: linkHeight 150 gives
					 // height 15, corner radius 7, width layout.width minus 15, and top
					 // layout.height minus 22.
					 int progressBarHeight = (linkLayoutHeight/10);
					 int margin = progressBarHeight/2;
					 RelativeLayout.LayoutParams proLayout = new RelativeLayout.LayoutParams(layout.width - progressBarHeight  , progressBarHeight);									
					 proLayout.topMargin = layout.height - (int)(progressBarHeight *1.5);
					 proLayout.leftMargin = margin; 
					
        		 	Log.i(DEV , "554 linkHeight:" + linkHeight + " proLayout.topMargin:" + proLayout.topMargin);
					 
					 // The dark gray rounded track sits behind a yellow fill. The ClipDrawable
					 // reveals the fill from the left in proportion to progress out of 100.
					 ShapeDrawable bartop = new ShapeDrawable(new RoundRectShape(new float[] { margin ,margin ,margin ,margin ,margin ,margin ,margin ,margin },
								null, null));
					 bartop.getPaint().setColor(Color.DKGRAY);
					 ShapeDrawable bardown = new ShapeDrawable(new RoundRectShape(new float[] { margin ,margin  ,margin ,margin  ,margin ,margin ,margin ,margin },
								null, null));
					 bardown.getPaint().setColor(Color.YELLOW);
									
					 proBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
					 proBar.setLayoutParams(proLayout);	        		 
					 proBar.setMax(100);	 	        		 	
					 proBar.setBackgroundDrawable(bartop);	 	        		 	
					 proBar.setProgress(0);
					 proBar.setProgressDrawable(new ClipDrawable(bardown,Gravity.LEFT,ClipDrawable.HORIZONTAL));
					 proBar.bringToFront();
					 proBar.setVisibility(View.VISIBLE);	        		 	
					 link.addView(proBar);
								
					RelativeLayout.LayoutParams pr_layout;
					if (cv == BookCoverOrientation.VERTICAL)
					{
						// Spinner side is linkWidth/1.7, centered on the cover. Example: linkWidth
						// 100 gives 58 px, 29 px left of center; the landscape branch swaps the
						// axes.
						pr_layout = new RelativeLayout.LayoutParams((int)(linkWidth/1.7), (int)(linkWidth/1.7));
						
						pr_layout.topMargin = linkHeight/2 - (int)(linkWidth/1.7)/2;
						
						pr_layout.leftMargin = linkWidth/2 - ( (int)(linkWidth/1.7) )/2;
					}
					else
					{
						pr_layout = new RelativeLayout.LayoutParams((int)(linkWidth/1.7), (int)(linkWidth/1.7));
						
						pr_layout.topMargin = linkWidth/2 - ( (int)(linkWidth/1.7) )/2;
						pr_layout.leftMargin = linkHeight/2 -  ((int)(linkWidth/1.7)) /2;
					}	        	 
					 
					 pr = new ProgressBar(context,null,android.R.attr.progressBarStyleLargeInverse);	 
					 pr.setLayoutParams(pr_layout);	
					 
					 // Hidden in offset-download mode without temp directories; checks on the
					 // thread below can show it again.
					 if(Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading){
						 pr.setVisibility(View.GONE);
					 }else{
						 pr.setVisibility(View.VISIBLE);
					 }
				       
							// Defaults describe an active download: cancel icon, tap to pause,
							// button hidden.
							Bitmap icon = LoadAssetsImage.loadBitmap( "book_canceldownload.png", Bitmap.Config.ARGB_8888);
					        OnClickListener buttonListener = pauseDownload;
					        boolean downloadButtonVisibility = false ;							 
							
					        if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread ){	
					        	DownLoader.MyDownloadThread dT = (DownLoader.MyDownloadThread)downloadThread;
					        	// && binds before ||, so this fires when the thread is paused, or
					        	// when nothing has been fetched yet and another book is
					        	// downloading. The button then offers resume and the fill turns
					        	// green.
					        	if( dT.isPause() || dT.getDownloadOffset() == 0 && DownloadQueue.isHaveBookDownloading()){
					        		icon= LoadAssetsImage.loadBitmap( "book_download.png", Bitmap.Config.ARGB_8888);
					        		buttonListener =  resumeDownload;        	
					        		bardown.getPaint().setColor(Color.GREEN);		 
					        		
									proBar.setProgressDrawable(new ClipDrawable(bardown,Gravity.LEFT,ClipDrawable.HORIZONTAL));
									if(dT.getTotalSize() == 0){
										proBar.setProgress( 0 );
									}else{
										
										// Percent fetched, e.g. offset 512 of total 2048 gives 25.
										// A zero total is handled above, so it never divides by
										// zero.
										int p = (dT.getDownloadOffset()*100 / dT.getTotalSize());
										proBar.setProgress( p );
										
									}
									
												
					        	}				    
					        	
					        	// A finished download hides the button and shows the spinner.
					        	// Otherwise the button shows only in offset-download mode when the
					        	// thread supports offset download, and the spinner shows when it
					        	// does not.
					        	if( dT.isDownloaded()){			        		
					        		downloadButtonVisibility = false ;
					        		pr.setVisibility(View.VISIBLE);
					        		
					        	}else{
					        		if( Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading ){
					        			downloadButtonVisibility = dT.isEnableOffsetDownload() ;
					        		}
					        		
					        		if( !dT.isEnableOffsetDownload() )
					        			pr.setVisibility(View.VISIBLE);
					        	}
					        	
						}	        	 
					              
					 	
					 downloadButton.setBackgroundDrawable(new BitmapDrawable(  icon  ) );
	        		 downloadButton.setOnClickListener(buttonListener);
	        		 // The pause and resume listeners read the thread back from this tag.
	        		 downloadButton.setTag(downloadThread);	    		        		 
	        		 downloadButton.setVisibility( (downloadButtonVisibility ? View.VISIBLE:View.GONE) );
	        		 // Long press pauses first, then asks for confirmation. The dialog cannot be
	        		 // dismissed, so the user must pick yes (remove) or no (restart the thread).
	        		 downloadButton.setOnLongClickListener(new OnLongClickListener() {
	        			 
						@Override
						public boolean onLongClick(View arg0) {
							if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread ){
								((DownLoader.MyDownloadThread)downloadThread).pause();
							}
				        	AlertDialog.Builder adb = new AlertDialog.Builder(context);
							adb.setMessage("取消下載此電子書?");
							adb.setCancelable(false);
							adb.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread ){
												// A download that has already finished is not
												// removed; the user is told to delete it later.
												if( ((DownLoader.MyDownloadThread)downloadThread).isFinish() ){													
													Toast.makeText(context, Utility.getString("eBookDownloadedDeleteLater", "電子書下載完成, 請稍後再刪除"), Toast.LENGTH_SHORT).show();
													return ;
												}
												
												((DownLoader.MyDownloadThread)downloadThread).pause();
												int index = -1 ;
												// Finds the queue entry by comparing URLs without
												// regard to case; index stays -1 if none matches.
												for( int i= 0 ;i < DownloadQueue.downloadURLQueue.size() ; i++){
													if( DownloadQueue.downloadURLQueue.get(i).getUrlPath().equalsIgnoreCase( ((DownLoader.MyDownloadThread)downloadThread).getDownloadUrl()) ){
														index = i ;
														break ;
													}
												}												
												// Deletion and removal also need a parent bookcase.
												// Without one, or without a queue match, the thread
												// just stays paused.
												if( index >= 0 &&  DownloadQueue.downloadURLQueue.size() > index  && parentFliperBookCase != null){
													File file = new File(Config.ZipRootDirectoryPath);
													// Deletes the first file in the zip root whose name
													// starts with the entry's book file name, then
													// stops, so at most one file goes.
													for( File f : file.listFiles()){
														if( f.getName().startsWith( DownloadQueue.downloadURLQueue.get(index).getBookFileName() )){
															f.delete();
															break ;
														}
														
													}
													
													DownloadQueue.downloadURLQueue.remove(index);
													// Removing the entry and refreshing all books
													// rebuilds the shelves without this download.
													parentFliperBookCase.reFreshAllBook();
												}
												
												
											}				        			        
										}
									});
							adb.setNegativeButton("否", 
									new DialogInterface.OnClickListener() {			
										public void onClick(DialogInterface dialog, int which) {
											if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread ){
												((DownLoader.MyDownloadThread)downloadThread).restart();
											}
						        		
										}
									});
							adb.show();				        	
							return true;
						}
					}); 
					
					link.addView(pr);
					link.setBackgroundColor(Color.WHITE);
				}else if( isDownloading == true ){
					int linkLayoutHeight = linkHeight;
					 int progressBarHeight = (linkLayoutHeight/10);
					 int margin = progressBarHeight/2;
					 RelativeLayout.LayoutParams proLayout = new RelativeLayout.LayoutParams(layout.width - progressBarHeight  , progressBarHeight);									
					 proLayout.topMargin = layout.height - (int)(progressBarHeight *1.5);
					 proLayout.leftMargin = margin; 
					
        		 	Log.i(DEV , "680 linkHeight:" + linkHeight + " proLayout.topMargin:" + proLayout.topMargin);
					 
					 ShapeDrawable bartop = new ShapeDrawable(new RoundRectShape(new float[] { margin ,margin ,margin ,margin ,margin ,margin ,margin ,margin },
								null, null));
					 bartop.getPaint().setColor(Color.DKGRAY);
					 ShapeDrawable bardown = new ShapeDrawable(new RoundRectShape(new float[] { margin ,margin  ,margin ,margin  ,margin ,margin ,margin ,margin },
								null, null));
					 bardown.getPaint().setColor(Color.YELLOW);
									
					 proBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
					 proBar.setLayoutParams(proLayout);	        		 
					 proBar.setMax(100);	 	        		 	
					 proBar.setBackgroundDrawable(bartop);	 	        		 	
					 proBar.setProgress(0);
					 proBar.setProgressDrawable(new ClipDrawable(bardown,Gravity.LEFT,ClipDrawable.HORIZONTAL));
					 proBar.bringToFront();
					 proBar.setVisibility(View.VISIBLE);	        		 	
					 link.addView(proBar);
								
					RelativeLayout.LayoutParams pr_layout;
					
					if (cv == BookCoverOrientation.VERTICAL){
						pr_layout = new RelativeLayout.LayoutParams((int)(linkWidth/1.7), (int)(linkWidth/1.7));						
						pr_layout.topMargin = linkHeight/2 - (int)(linkWidth/1.7)/2;					
						pr_layout.leftMargin = linkWidth/2 - ( (int)(linkWidth/1.7) )/2;
					}else{						
						pr_layout = new RelativeLayout.LayoutParams((int)(linkWidth/1.7), (int)(linkWidth/1.7));
						pr_layout.topMargin = linkWidth/2 - ( (int)(linkWidth/1.7) )/2;
						pr_layout.leftMargin = linkHeight/2 -  ((int)(linkWidth/1.7)) /2;

					}	        	 
					 
					 pr = new ProgressBar(context,null,android.R.attr.progressBarStyleLargeInverse);	 
					 pr.setLayoutParams(pr_layout);	
					 
					 if(Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading){
						 pr.setVisibility(View.GONE);
					 }else{
						 pr.setVisibility(View.VISIBLE);
					 }
				       
							Bitmap icon = LoadAssetsImage.loadBitmap( "book_canceldownload.png", Bitmap.Config.ARGB_8888);
					        OnClickListener buttonListener = pauseDownload;
					        boolean downloadButtonVisibility = false ;							 
							
					        if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread ){	
					        	DownLoader.MyDownloadThread dT = (DownLoader.MyDownloadThread)downloadThread;
					        	if( dT.isPause() || dT.getDownloadOffset() == 0 && DownloadQueue.isHaveBookDownloading()){
					        		icon= LoadAssetsImage.loadBitmap( "book_download.png", Bitmap.Config.ARGB_8888);
					        		buttonListener =  resumeDownload;        	
					        		bardown.getPaint().setColor(Color.GREEN);		 
					        		
									proBar.setProgressDrawable(new ClipDrawable(bardown,Gravity.LEFT,ClipDrawable.HORIZONTAL));
									if(dT.getTotalSize() == 0){
										proBar.setProgress( 0 );
									}else{
										
										int p = (dT.getDownloadOffset()*100 / dT.getTotalSize());
										proBar.setProgress( p );
										
									}
									
												
					        	}				    
					        	
					        	if( dT.isDownloaded()){			        		
					        		downloadButtonVisibility = false ;
					        		pr.setVisibility(View.VISIBLE);
					        		
					        	}else{
					        		if( Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading ){
					        			downloadButtonVisibility = dT.isEnableOffsetDownload() ;
					        		}
					        		
					        		if( !dT.isEnableOffsetDownload() )
					        			pr.setVisibility(View.VISIBLE);
					        	}
					        	
						}	        	 
					              
					 	
					 downloadButton.setBackgroundDrawable(new BitmapDrawable(  icon  ) );
	        		 downloadButton.setOnClickListener(buttonListener);
	        		 downloadButton.setTag(downloadThread);	    		        		 
	        		 downloadButton.setVisibility( (downloadButtonVisibility ? View.VISIBLE:View.GONE) );
	        		 downloadButton.setOnLongClickListener(new OnLongClickListener() {
	        			 
						@Override
						public boolean onLongClick(View arg0) {
							if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread ){
								((DownLoader.MyDownloadThread)downloadThread).pause();
							}
							
				        	AlertDialog.Builder adb = new AlertDialog.Builder(context);
							adb.setMessage("取消下載此電子書?");
							adb.setCancelable(false);
							adb.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread ){
												if( ((DownLoader.MyDownloadThread)downloadThread).isFinish() ){
													Toast.makeText(context, Utility.getString("eBookDownloadedDeleteLater", "電子書下載完成, 請稍後再刪除"), Toast.LENGTH_SHORT).show();
													return ;
												}
												
												((DownLoader.MyDownloadThread)downloadThread).pause();
												int index = -1 ;
												for( int i= 0 ;i < DownloadQueue.downloadURLQueue.size() ; i++){
													if( DownloadQueue.downloadURLQueue.get(i).getUrlPath().equalsIgnoreCase( ((DownLoader.MyDownloadThread)downloadThread).getDownloadUrl()) ){
														index = i ;
														break ;
													}
												}
												
												if( index >= 0 &&  DownloadQueue.downloadURLQueue.size() > index   && parentFliperBookCase != null){
													File file = new File(Config.ZipRootDirectoryPath);
													for( File f : file.listFiles()){
														if( f.getName().startsWith( DownloadQueue.downloadURLQueue.get(index).getBookFileName() )){
															f.delete();
														
															break ;
														}												
													}
													
													DownloadQueue.downloadURLQueue.remove(index); 
													parentFliperBookCase.reFreshAllBook();
												}																						
											}				        			        
										}
									});
							adb.setNegativeButton("否", 
									new DialogInterface.OnClickListener() {			
										public void onClick(DialogInterface dialog, int which) {
											if( downloadThread != null && downloadThread instanceof DownLoader.MyDownloadThread ){
												((DownLoader.MyDownloadThread)downloadThread).restart();
											}
						        		
										}
									});
							adb.show();				        	
							return true;
						}
					}); 
					
					link.addView(pr);
					link.setBackgroundColor(Color.WHITE);
				}
	
				

        	}

		
		// Added in every mode, after the other children, so it is drawn above the cover and
		// progress widgets.
		link.addView(downloadButton);
		FliperBookCase.ImgObjPackage pack ;
		// Without download support the package carries only the cover and book. Otherwise it also
		// carries the bar, spinner, status "normal", button and both listeners.
		if( !Config.isEBag && !Config.eBookHubSynDownload){
			pack = new FliperBookCase.ImgObjPackage( image ,bookContent);
		}else{
			pack = new FliperBookCase.ImgObjPackage( image ,bookContent , proBar , pr , "normal", downloadButton , pauseDownload, resumeDownload);
		}
		
		pack.longClickable = longClickable ;
		pack.imageLayout = link ;
		// longClickable and imageLayout are filled in before the package is posted with message
		// code 2.
		CommonThread.ChildHandler.sendMessage( CommonThread.ChildHandler.obtainMessage(2, pack));
		
		// 判斷是什麼書 來設置標記層
		if( Config.isEBagCombineEBook){
			if( bookContent.IsBookMark ){
				Log.d("eBagBookMark", "BookCaseLayer: " + bookContent.FilePath + " is mark");
				ImageView markLayout = new ImageView(context);
				markLayout.setImageResource(Config.drawableinbookmark);
				RelativeLayout.LayoutParams markRL = new RelativeLayout.LayoutParams(43, 26);
				markRL.setMargins(linkWidth - 43 + 10, linkHeight - 26 - 5, -10 , 5);
				link.addView(markLayout, markRL);
			}
			else{
				Log.d("eBagBookMark", "BookCaseLayer: " + bookContent.FilePath + " is not mark");
			}
		}
		
		// The epub is expected inside the book folder, named after the folder's last path segment,
		// e.g. ".../abc" gives ".../abc/abc.epub".
		File ePubFile 		= new File(bookContent.FilePath + File.separator	+ bookContent.FilePath.substring( bookContent.FilePath.lastIndexOf('/') + 1 )  + ".epub"	);

		File htmlFile = new File(bookContent.FilePath + File.separator
				+ "index.html");
		File indexDatFile = new File(bookContent.FilePath + File.separator
				+ "index.dat");
		
		Bitmap mark = null;
		pack.markLayout = new RelativeLayout(context); 
		// In this package, or on the GoEzB bookcase, only a re-edit badge is possible, shown when
		// the isEditBook marker file exists in the book folder.
		if (Config.PackageName.equals("hamastars.ezbook") || FliperBookCase.IsGoEzB_BookCase ){
			File  toBeEdit = new File(bookContent.FilePath + "/" + Config.isEditBook);
			File  doneEdit = new File(bookContent.FilePath + "/" + Config.doneEditBook);
			
		    if( toBeEdit.exists()){    			
		    	mark = LoadAssetsImage.loadBitmap(
				    	"toolbarbtn" + File.separator + "type"
		    			+ Integer.toString(GlobalSetting.toolBarButtonVersion)
		    			+ File.separator + "btnreedit.png");
		    	
		    	pack.markLayout.setTag(Config.isEditBook);
		    	
		    }
	    }
		else{
			// Otherwise the ePub flag wins; the HTML5 flag needs index.html without index.dat.
			if( ePubFile.exists()){   
				mark = LoadAssetsImage.loadBitmap("ePub_flag.png");        				 
			}else if( htmlFile.exists() && !indexDatFile.exists()){
				mark = LoadAssetsImage.loadBitmap("html5_flag.png");        				 
			}
		}
		if( mark != null){		
			//添加進 各層次
			link.addView(pack.markLayout);
	        
			//背景 為mark
	        pack.markLayout.setBackgroundDrawable(new BitmapDrawable(  mark  ) );
	        
	        // The badge is a square a third of the container's shorter side, e.g. 38 px for
	        // 114x150, pinned bottom-right. The rules are added to the same params object after
	        // assignment, so they still apply at layout.
	        RelativeLayout.LayoutParams markLR = new RelativeLayout.LayoutParams( Math.min(link.getLayoutParams().width , link.getLayoutParams().height )/3 , Math.min(link.getLayoutParams().width , link.getLayoutParams().height ) /3    );       	        
	        pack.markLayout.setLayoutParams(markLR);
	        markLR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
	        markLR.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	        		
		}
		
		// The container joins the row only after all its children exist.
		this.addView(link);
	}
	
	
	/**
	 * Clears the image of each child that is an ImageView; other children fail the cast and are
	 * skipped by the empty catch. Then it removes every child.
	 */
	public void CleanBook()
	{
		
		for (int i = 0; i < this.getChildCount(); i++)
		{
			try
			{			
				ImageView image = (ImageView)this.getChildAt(i);
				image.setImageBitmap(null);
			
			}
			catch (Exception e)
			{
				
			}
		}
		this.removeAllViews();
		
	}
	public void CleanBook(int start,int end)
	{
		Log.d("bookPositionChange","remove "+start+" to "+end);
		// Walks from the end down so each removal leaves lower indices unchanged; end is clamped
		// to the last child. Example: 5 children, start 2, end 9 removes 4, 3 and 2.
		for (int i = Math.min(end, this.getChildCount() - 1); i >= start; i--) {
			try
			{			
				//得到圖層中的圖，先收回後清掉
				View child = this.getChildAt(i);
				if (child instanceof ImageView)
					((ImageView)child).setImageBitmap(null);
				this.removeViewAt(i);
			}
			catch (Exception e)
			{
			}
			
		}
		
	}


	/**
	 * The background segments are drawn before super.dispatchDraw, so the books and overlays paint
	 * on top of them.
	 */
	@Override
	public void dispatchDraw(Canvas canvas)
	{
		// Draw Left , Center , Right
		if(LayerLeft!=null)  LayerLeft.draw(canvas); 
		if(LayerCenter!=null) LayerCenter.draw(canvas);
		if( LayerRight!=null)  LayerRight.draw(canvas);

		// sub child
		super.dispatchDraw(canvas);

	}
}
