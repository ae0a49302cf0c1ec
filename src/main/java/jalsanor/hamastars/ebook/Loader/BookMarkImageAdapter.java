/*
 * Supplies the gallery cells for bookmarked pages. The constructors size each cell from the screen
 * density and can fit it to the board's aspect ratio. getView maps a position to a page index
 * through the bookmark list and decodes that page's Base64 thumbnail through getBitMap. It stacks
 * note and bookmark markers and a page number over the thumbnail in a RelativeLayout. Built cells
 * can be cached by position, and clicking a cell toggles the gallery container and jumps to its
 * page. release drops both maps.
 */
package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlatForm;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class BookMarkImageAdapter extends BaseAdapter {
	
	/**
	 * Log tag used by getBitMap.
	 */
	final String DEV = "BookMarkImageAdapter";
	private int GalleryItemBackgroundConstant;
	private Context activity; // Activity引用
	/**
	 * Maps a slice thumbnail key to Base64-encoded image data, which getBitMap decodes.
	 */
	public HashMap<String, String> thumbnail = null;
	/**
	 * Caches built cells keyed by String.valueOf(position). When it is null, as with the first
	 * constructor, every getView call builds a new cell.
	 */
	public HashMap<String, View> thumbnailView = null; 
	/**
	 * Base sizes are halved values (height 138, width 184, gap 25), scaled up by density in the
	 * constructors.
	 */
	private int height = 276/2;
	public int width = 368/2, gap=50/2;	
	/**
	 * Scales the page-number label's height and its offset from the bottom.
	 */
	private float scaleRatio = 1f;	
	
	
	/**
	 * Density tiers multiply the sizes: at 320 dpi they become 276x368 with gap 50. At 240 dpi the
	 * compound assignment truncates, so gap 25*1.5 becomes 37. Below 240 dpi the base sizes and a
	 * ratio of 1 are kept.
	 */
	public BookMarkImageAdapter(Context activity, HashMap<String, String> thumbnail) {
		this.activity = activity;
		this.thumbnail = thumbnail;
		if(Config.device_screenLayoutDpi >= 480){
			scaleRatio  = 3f;
			this.height *= 3;
			this.width *= 3;
			this.gap *=3;	
		}else if(Config.device_screenLayoutDpi >= 320){
			scaleRatio = 2;
			this.height *= 2;
			this.width *= 2; 
			this.gap *=2;	
		}else if(Config.device_screenLayoutDpi >= 240){
			scaleRatio = 1.5f;
			this.height *= 1.5f;
			this.width *= 1.5f;
			this.gap *=1.5f;
		}
		
		// Shrinks the box to the board's aspect ratio using the smaller scale factor. For a
		// 368x276 box and an 800x1280 board, ratioHeight is 0.215625 and ratioWidth is 0.46. The
		// cell becomes 172 wide (172.5 truncated) by 276 high.
		if(Config.thumbnailProportional){
			double ratioHeight =  ((double)this.height) / Main.motherBoardHeight ; 
			double ratioWidth  =  ((double)this.width)  / Main.motherBoardWidth; 
			
			double targetRatio = Math.min(ratioHeight, ratioWidth);
			this.width =   (int)(Main.motherBoardWidth *  targetRatio ); 
			// Odd dimensions lose one pixel so that both stay even.
			if(this.width%2 ==1)this.width-=1; 
			this.height =  (int)(Main.motherBoardHeight * targetRatio ); 
			if(this.height%2 ==1)this.height-=1;
		}
	}
	
	/**
	 * Same sizing as the first constructor, plus a cell cache.
	 */
	public BookMarkImageAdapter(Context activity, HashMap<String, String> thumbnail, HashMap<String, View> thumbnailView) {
		this.activity = activity;
		this.thumbnail = thumbnail;
		this.thumbnailView = thumbnailView;
		if(Config.device_screenLayoutDpi >= 480){
			scaleRatio  = 3f;
			this.height *= 3;
			this.width *= 3;
			this.gap *=3;	
		}else if(Config.device_screenLayoutDpi >= 320){
			scaleRatio = 2;
			this.height *= 2;
			this.width *= 2; 
			this.gap *=2;	
		}else if(Config.device_screenLayoutDpi >= 240){
			scaleRatio = 1.5f;
			this.height *= 1.5f;
			this.width *= 1.5f;
			this.gap *=1.5f;
		}
		
		if(Config.thumbnailProportional){
			double ratioHeight =  ((double)this.height) / Main.motherBoardHeight ; 
			double ratioWidth  =  ((double)this.width)  / Main.motherBoardWidth; 
			
			double targetRatio = Math.min(ratioHeight, ratioWidth);
			this.width =   (int)(Main.motherBoardWidth *  targetRatio ); 
			if(this.width%2 ==1)this.width-=1; 
			this.height =  (int)(Main.motherBoardHeight * targetRatio ); 
			if(this.height%2 ==1)this.height-=1;
		}
		
	}


	/**
	 * Any exception from the bookmark lookup yields an empty gallery instead of propagating.
	 */
	@Override
	public int getCount() {
		int count = 0;
		try { 
			count =  Main.bookSettingController.getBookMarkPageCount();
		}catch (Exception e) { 
			return 0;
		} 
		return count;		
	}

	@Override
	public Object getItem(int position) { 
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A cached cell is returned unchanged, so its markers and number reflect the state when it
		// was first built.
		if(thumbnailView!=null)
		if(thumbnailView.containsKey(String.valueOf(position))){
			return thumbnailView.get(String.valueOf(position));
		}
		
		int PageIndex = Main.bookSettingController.getBookMarkIndexPage(position);
		// May be null, and the ImageView then shows nothing.
		Bitmap bm = getBitMap(PageIndex, width, height);
		
		ImageView bm1 = new ImageView(activity);
		bm1.setImageBitmap(bm);
		// An id is needed because the marker views align their right edge to this view.
		bm1.setId((int)(Math.random()*1000));
		LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);		
		bm1.setLayoutParams(lp);		
		// This sets the background to the resource held in
		// GalleryItemBackgroundConstant.
		bm1.setBackgroundResource(GalleryItemBackgroundConstant);
		bm1.setScaleType(ScaleType.FIT_CENTER);
		
		RelativeLayout frameLayout = new RelativeLayout(activity);		
		frameLayout.addView(bm1);
		frameLayout.setPadding(gap, 0, gap, 0);
		
		/*
		 *  加上筆記記號
		 */
		try {
			/* 重建全部筆記索引值 */ 
			HashMap<String, List<HashMap<String, Object>>> tempArray = new HashMap<String, List<HashMap<String,Object>>>();
			// Saves every loaded slice before reading its user-object array, then replaces the
			// controller's table with one keyed by sliceIndex. The note marker therefore reflects
			// current edits.
			for (GeneralProcedureSlice iter : Main.controller.ProcedureSliceList){
				if(iter.isLoaded)
					iter.save();
				if(iter.getUserCreateObjectDictionaryArray()!=null){
					tempArray.put(""+iter.sliceIndex, iter.getUserCreateObjectDictionaryArray());
				}
			} 
			Main.controller.localSaveHashtable = tempArray;
			if(Main.controller.localSaveHashtable.containsKey(String.valueOf(PageIndex))){
				@SuppressWarnings("rawtypes")
				List note = Main.controller.localSaveHashtable.get(String.valueOf(PageIndex));
				// The note marker is shown only when the page has a non-empty list.
				if(note!=null && note.size()>0){
					ImageView iv = new ImageView(this.activity); 
					iv.setTag("NotesHint");
					iv.setId((int)(Math.random()*1111));
					LayoutParams params1 = new RelativeLayout.LayoutParams(36,32);
					params1.addRule(RelativeLayout.ALIGN_RIGHT, bm1.getId() );
					params1.rightMargin = 2;
					// On tablets at 320 dpi or more, the marker box doubles to 72x64 and its image
					// is scaled to twice its size.
					if(Config.platForm == PlatForm.Tablet && Config.device_screenLayoutDpi >= 320){
						params1.width=72;
						params1.height=64;
						params1.rightMargin=4; 
						Bitmap bm2 = LoadAssetsImage.loadBitmap("gallerynote.png");
						bm2 = BitmapOperation.createScaledBitmap(bm2, bm2.getWidth()*2, bm2.getHeight()*2,  true);
						iv.setBackgroundDrawable(new BitmapDrawable(bm2));
					}else{
						iv.setBackgroundDrawable(new BitmapDrawable(LoadAssetsImage.loadBitmap("gallerynote.png")));	
					}	
					frameLayout.addView(iv, params1);    
				}
			} 
		}catch (Exception e) { 
			// Any failure here is logged, and the cell is still built without the note marker.
			Log.e("GalleryImageAdapter", e.toString());
		}
		
		/*
		 * 顯示書標動作
		 */
		if(Main.controller.buttonController.bookmarkImageButton!=null){
			// The bookmark marker sits under the note marker: a topMargin of 34 clears the 32-high
			// note plus 2 px, or 66 on large tablets.
			if(Main.bookSettingController.isBookMarkPageExist(PageIndex)){
				ImageView btn = new ImageView(this.activity);  
				LayoutParams params1 = new RelativeLayout.LayoutParams(36,32); 
				params1.addRule(RelativeLayout.ALIGN_RIGHT, bm1.getId() );
				params1.rightMargin = 2;
				params1.topMargin = 34;
				if(Config.platForm == PlatForm.Tablet && Config.device_screenLayoutDpi >= 320){
					params1.width=72;
					params1.height=64;
					params1.rightMargin=4; 
					params1.topMargin = 66;
					Bitmap bm2 = LoadAssetsImage.loadBitmap("bookmarklittle.png");
					// Scaled to exactly the box size here, unlike the note image, which is doubled
					// from its own size.
					bm2 = BitmapOperation.createScaledBitmap(bm2, params1.width, params1.height, true);
					btn.setBackgroundDrawable(new BitmapDrawable(bm2));
				}else{
					btn.setBackgroundDrawable(new BitmapDrawable(LoadAssetsImage.loadBitmap("bookmarklittle.png")));	
				}
				frameLayout.addView(btn, params1);    
			}
		}
		
		/*
		 *  加上頁碼提示
		 */
		TextView tv1 = new TextView(activity);
		// Page numbers are shown 1-based.
		String count = (PageIndex+1)+"";
		tv1.setText(count);
		tv1.setTextSize(18);
		tv1.setTextColor(Color.BLACK);
		tv1.setPadding(gap, 0, gap, 0);
		tv1.setGravity(Gravity.CENTER);
		tv1.setTypeface(null, Typeface.BOLD);
		LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(30*this.scaleRatio));
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp1.leftMargin = 0;
		// Places the label near the cell's bottom. With height 276 and scale 2, the top margin is
		// 208 and the 60-high label ends at 268.
		lp1.topMargin = height - (int)(34*this.scaleRatio); 
		tv1.setLayoutParams(lp1);
		frameLayout.addView(tv1); 
		// The page index stored here is read back by the click listener.
		frameLayout.setTag(PageIndex);
		if(thumbnailView!=null)
			thumbnailView.put(String.valueOf(position), frameLayout);
		
		frameLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Toggles the container, bringing it to the front when shown, then jumps to the
				// page stored in the tag.
				if(Main.controller.galleryContainer.getVisibility()!=View.GONE)
					Main.controller.galleryContainer.setVisibility(View.GONE);
				else{
					Main.controller.galleryContainer.setVisibility(View.VISIBLE);
					Main.controller.galleryContainer.bringToFront();
				}
				Main.controller.jumpPage((Integer)v.getTag());
			}
		});
		
		return frameLayout;
	}
	

	/**
	 * Returns null when the controller or slice list is missing, when the slice has no thumbnail
	 * key, when the map is null or lacks the key, or when decoding fails. A missing key also logs
	 * every available key.
	 */
	public Bitmap getBitMap(int pageIndex, int width, int height) {
		Log.d(DEV,"getBitMap");
		if (Main.controller != null && Main.controller.ProcedureSliceList != null) {
			String key = Main.controller.ProcedureSliceList.get(pageIndex)
					.getSliceThumbnail();
			if(key!=null && thumbnail != null){

				Log.d(DEV, "SliceThumbnail="+key);
				
				if(thumbnail.containsKey(key) == false ){
					Log.d(DEV, "thumbnail has no "+key);
					for(String tmp : thumbnail.keySet()){
						Log.d(DEV, "thumbnail : "+tmp);
					}
					return null;
				}
				
				byte[] bitmapByte = Base64.decode(thumbnail.get(key), Base64.DEFAULT);
				Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(bitmapByte));
				if (bm == null) {
					return null;
				} else {
					Log.d("ThumbNail", "getBitMap by bm ");
					// With the filter flag false, scaling does no smoothing, and the bitmap
					// matches the cell size exactly.
					return Bitmap.createScaledBitmap(bm, width, height, false);
				}
			}
		}
		return null;
	}
	
	/**
	 * After this, getBitMap returns null and getView builds uncached cells.
	 */
	public void release(){
		this.thumbnail=null;
		this.thumbnailView=null;
	}
}
