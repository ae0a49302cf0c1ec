/*
 * Supplies one view per page to a gallery list: the item count comes from the controller's slice
 * count, and each view shows that page's Base64-stored thumbnail, scaled to a size fixed in the
 * constructor from screen density and device size. Which layout getView builds depends on global
 * flags. In the leader exam with random questions it looks up prebuilt views. With the notes hint
 * on it builds and caches a richer layout with note, hidden-page and class-colour badges plus a
 * hidden selection overlay. Otherwise it makes a plain image with a page number. The thumbnail map
 * and view cache are passed in by the caller and dropped by release.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 画廊用的轉換器
 *
 */
public class SingleRowMenuAdapter extends BaseAdapter {
	private Context activity;

    /** Base64-encoded thumbnail images keyed by slice thumbnail name. */
    public HashMap<String, String> thumbnail;
    /**
     * Cache of built page views keyed by the page position as a string; the notes-hint branch of
     * getView fills it and both non-plain branches read it. Only the second constructor sets it.
     */
    public HashMap<String, View> thumbnailView;
    
    final String DEV = "GalleryImageAdapter";
    
    /**
     * Base sizes in design units; the first constructor scales all three, while the second scales
     * only gap and uses its own base sizes for width and height.
     */
    private int height = 138 ;
    public int width = 184 ;
    public int gap = 25;

    /**
     * Multiplier for the fixed pixel sizes of the badges and the plain layout's label; it starts
     * at 1, so those sizes are used unchanged unless it is reassigned.
     */
    private float scaleRatio = 1;

    /**
     * Each size becomes density factor × base / 10 × device size, truncated to int; with both
     * factors 1, the bases 138, 184 and 25 become 13, 18 and 2. thumbnailView stays null here, so
     * getView's leader-exam and notes-hint branches need the other constructor.
     */
    public SingleRowMenuAdapter(Context activity, HashMap<String, String> thumbnail) {
				this.activity = activity;
        this.thumbnail = thumbnail;
        
        this.height = (int) (CheckDeviceLayout.scaledRatioByDpi() * this.height / 10f * CheckDeviceLayout.getDeviceSize(activity));
        this.width  = (int) (CheckDeviceLayout.scaledRatioByDpi() * this.width  / 10f * CheckDeviceLayout.getDeviceSize(activity));
        
        this.gap    = (int) (CheckDeviceLayout.scaledRatioByDpi() * this.gap    / 10f * CheckDeviceLayout.getDeviceSize(activity));
        
        // Fits the box to the board's aspect ratio by taking the smaller of the two fit ratios;
        // e.g. a 184×138 box and a 1000×500 board give scale min(0.276, 0.184) = 0.184, so width
        // 184 and height 92.
        if(Config.thumbnailProportional) {            
            
            double scale = Math.min(
                    (double)this.height / (double)Main.motherBoardHeight, 
                    (double)this.width  / (double)Main.motherBoardWidth );
                    
            this.width = (int)(Main.motherBoardWidth * scale);
            
            // Odd sizes are rounded down to even, e.g. 93 becomes 92.
            if (this.width % 2 == 1) {
                this.width = this.width - 1;
            }
            
            this.height = (int)(Main.motherBoardHeight * scale);
            if (this.height % 2 == 1) {
                this.height = this.height - 1;
            }
        }
    }

    /**
     * Same scaling as the first constructor but from base 280×210 for width×height, with gap
     * starting from the field default 25; keeps the view cache so getView can reuse and store
     * views.
     */
    public SingleRowMenuAdapter(Context activity, HashMap<String, String> thumbnail, HashMap<String, View> thumbnailView) {
        this.activity = activity;
        this.thumbnail = thumbnail;
        this.thumbnailView = thumbnailView;

        this.height = (int) (CheckDeviceLayout.scaledRatioByDpi() * 210f / 10f * CheckDeviceLayout.getDeviceSize(activity));
        this.width  = (int) (CheckDeviceLayout.scaledRatioByDpi() * 280f / 10f * CheckDeviceLayout.getDeviceSize(activity));

        this.gap    = (int) (CheckDeviceLayout.scaledRatioByDpi() * this.gap    / 10f * CheckDeviceLayout.getDeviceSize(activity));

        if(Config.thumbnailProportional) {

            double scale = Math.min(
                    (double)this.height / (double)Main.motherBoardHeight,
                    (double)this.width  / (double)Main.motherBoardWidth );

            this.width = (int)(Main.motherBoardWidth * scale);

            if (this.width % 2 == 1) {
                this.width = this.width - 1;
            }

            this.height = (int)(Main.motherBoardHeight * scale);
            if (this.height % 2 == 1) {
                this.height = this.height - 1;
            }
        }
    }

    /**
     * Any exception, such as the controller not being set yet, gives an empty gallery instead of a
     * crash.
     */
    public int getCount() {
    	try{
    		return Main.controller.SliceCount;
    	}catch(Exception e){
    		return 0 ;
    	} 
    		
    }
    
    /**
     * Items carry no data object or id; views are built from the position alone.
     */
    public Object getItem(int position) {
        return null;
    }
    
    public long getItemId(int position) {
        return 0;
    }

    // Builds (or returns the cached) thumbnail view for a page
    public View getView(int position, View convertView, ViewGroup parent) {

        // This mode only returns views already in the cache; a position without an entry yields
        // null.
        if(GlobalSetting.isRandomQuestion && Config.isLeaderExam) {
            return thumbnailView.get(String.valueOf(position)) ;
        } else if (Config.notesGalleryHintEnable == true) {
            // A cached view is returned as is, so its badges show the state from when it was first
            // built.
            if(this.thumbnailView != null && this.thumbnailView.containsKey(String.valueOf(position))){
                return thumbnailView.get(String.valueOf(position));
            } else{

                RelativeLayout m_relativeLayout = new RelativeLayout(this.activity);
                m_relativeLayout.setPadding(gap, 0, gap, 0);

                ImageView tempImageView = new ImageView(this.activity);
                tempImageView.setImageBitmap(getBitMap(position, width, height));
                // The id lets the note hint and badge row align to the image's right edge through
                // ALIGN_RIGHT rules.
                tempImageView.setId((int) (Math.random() * 1000));
                tempImageView.setTag("thumbnail");

                RelativeLayout.LayoutParams tempParam = new RelativeLayout.LayoutParams(
                        width, height);
                tempParam.addRule(RelativeLayout.CENTER_IN_PARENT);


                tempImageView.setLayoutParams((RelativeLayout.LayoutParams) tempParam);
                tempImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                m_relativeLayout.addView(tempImageView);

                try {
                    // Rebuilds the controller's note table from every slice before checking this
                    // page. Loaded slices are saved first so their latest user objects are
                    // included, and slices without a user object array are left out. This runs on
                    // each uncached build.
                    HashMap<String, List<HashMap<String, Object>>> table = new HashMap<String, List<HashMap<String, Object>>> ();
                    Iterator<GeneralProcedureSlice> iterator = Main.controller.ProcedureSliceList.iterator();

                    while (iterator.hasNext()) {
                        GeneralProcedureSlice slice = iterator.next();
                        if (slice.isLoaded) {
                            slice.save();
                        }
                        if (slice.getUserCreateObjectDictionaryArray() != null) {
                            table.put(slice.sliceIndex +"", slice.getUserCreateObjectDictionaryArray());
                        }
                    }

                    Main.controller.localSaveHashtable = table;

                    // The page has real notes if any object in its list is non-empty and not
                    // marked IsPatch="true"; a list of only patches or empty maps shows no hint.
                    String page =  position + "";
                    if (Main.controller.localSaveHashtable.containsKey(page)) {
                        List<HashMap<String, Object>> list = Main.controller.localSaveHashtable.get(page);
                        boolean isRealNote = false;
                        if (list != null && list.size() > 0) {
                            for (HashMap<String, Object> noteObj: list) {
                                if ((noteObj.containsKey("IsPatch") && noteObj.get("IsPatch").equals("true")) || noteObj.size() <= 0) {

                                } else {
                                    isRealNote = true;
                                }
                            }
                        }
                        if (isRealNote) {
                            ImageView tempView = new ImageView(this.activity);
                            tempView.setTag("NotesHint");
                            tempView.setId((int)(Math.random() * 1111));

                            // The hint icon is 36×32 design units, scaled like the thumbnail.
                            int w = (int)(CheckDeviceLayout.scaledRatioByDpi() * 36f / 10 * CheckDeviceLayout.getDeviceSize(activity));
                            int h = (int)(CheckDeviceLayout.scaledRatioByDpi() * 32f / 10 * CheckDeviceLayout.getDeviceSize(activity));

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                            params.addRule(RelativeLayout.ALIGN_RIGHT, tempImageView.getId());

                            tempView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("gallerynote.png")));
                            m_relativeLayout.addView(tempView, params);
                        }
                    }

                } catch (Exception e) {
                    Log.e(DEV, e.toString());
                }

                // Row for the hidden-page mark and class colour block, aligned to the image's
                // right edge, 10 × scaleRatio below the top.
                LinearLayout tempButtomLayout = new LinearLayout(this.activity);

                RelativeLayout.LayoutParams tempParamBighatPage = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


                tempParamBighatPage.addRule(RelativeLayout.ALIGN_RIGHT, tempImageView.getId());


                tempParamBighatPage.topMargin = (int) (scaleRatio * 10);


                m_relativeLayout.addView(tempButtomLayout, tempParamBighatPage);




                // 右邊面板畫廊圖示(HiddenPage)
                int m =  (int) (scaleRatio * 220 / 2);
                // The hidden-page mark is a square of 110 × scaleRatio pixels (220 / 2), shown
                // only when the hide-page button exists and the page is hidden.
                if (Main.controller.buttonController.hidePageButton != null) {
                    if (Main.bookSettingController.isHiddenPage(position)) {
                        ImageView tempView = new ImageView(this.activity);

                        LinearLayout.LayoutParams tempParamHidden = new LinearLayout.LayoutParams(
                                m , m);

                        tempParamHidden.rightMargin =  (int) (scaleRatio * 5);



                        tempView.setImageBitmap(LoadAssetsImage
                                .loadBitmap("hiddenPageMark.png"));
                        tempView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        tempButtomLayout.addView(tempView, tempParamHidden);
                    }
                }



                // 右邊面板畫廊圖示(Bookmark,後來改 章節畫面)
                if (Main.controller.buttonController.bookmarkImageButton != null) {
                    // Shown only when the bookmark button exists and the page has a bookmark, as a
                    // 100×50 block in the page's class colour.
                    if (Main.main.hasBookmark(position)) {
                        RelativeLayout tempView = new RelativeLayout(this.activity);


                        LinearLayout.LayoutParams tempParamBookmark = new LinearLayout.LayoutParams((int) (100 * scaleRatio), (int) (50 * scaleRatio));

                        tempParamBookmark.rightMargin = (int) (scaleRatio * 5);
                        tempParamBookmark.topMargin = (int) (scaleRatio * 5);


                        try {
                            // The colour is the stored classColor hex string with '#' added; a
                            // missing entry, a null value or an unparsable string all fall back to
                            // the fixed red.
                            int x = Color.parseColor("#" + (String) Main.main.classProgress.get(position).get("classColor"));
                            tempView.setBackgroundColor(x);
                        } catch (Exception ex) {
                            tempView.setBackgroundColor(Color.parseColor("#ab0000"));
                        }

                        tempButtomLayout.addView(tempView, tempParamBookmark);

                    }
                }


                TextView tempText = new TextView(this.activity);
                tempText.setText(String.valueOf(position + 1));
                tempText.setTextSize(CheckDeviceLayout.scaledRatioOfText(this.activity, 20f));
                tempText.setTextColor(Color.BLACK);
                tempText.setPadding(gap, 0, gap, 0);
                tempText.setGravity(Gravity.CENTER);
                tempText.setTypeface(null, Typeface.BOLD);
                RelativeLayout.LayoutParams tempParamText = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (CheckDeviceLayout.scaledRatioByDpi() * 45 / 10f * CheckDeviceLayout.getDeviceSize(activity)));
                tempParamText.addRule(RelativeLayout.CENTER_HORIZONTAL);
                tempParamText.leftMargin = 0;
                // Places the label near the bottom: with both factors 1 and height 92, the margin
                // is 92 − 5 = 87.
                tempParamText.topMargin = height - (int) (CheckDeviceLayout.scaledRatioByDpi() * 50f / 10 * CheckDeviceLayout.getDeviceSize(activity));

                tempText.setLayoutParams((RelativeLayout.LayoutParams) tempParamText);
                m_relativeLayout.addView(tempText);

                // Yellow half-transparent overlay the size of the image, starting GONE; its tag
                // lets code holding the view find and show it.
                RelativeLayout downLayout = new RelativeLayout(activity);
                downLayout.setTag("selection");
                downLayout.setBackgroundColor(Color.YELLOW);
                downLayout.setAlpha(0.5f);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        width, height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                downLayout.setLayoutParams((RelativeLayout.LayoutParams) params);
                m_relativeLayout.addView(downLayout);
                downLayout.setVisibility(View.GONE);

                m_relativeLayout.setTag(position);

                // Stored under the position string, so the next getView for this position returns
                // this same view.
                this.thumbnailView.put(String.valueOf(position), m_relativeLayout);

                return m_relativeLayout;
            }
        } else {

            // Plain layout is built anew on each call, never cached and without badges.
            ImageView tempImageView = new ImageView(this.activity);
            tempImageView.setImageBitmap(getBitMap(position, width, height));

            RelativeLayout.LayoutParams tempParam = new RelativeLayout.LayoutParams(
                    width, height);
            tempImageView.setLayoutParams((RelativeLayout.LayoutParams) tempParam);

            RelativeLayout m_relativeLayout = new RelativeLayout(this.activity);
            m_relativeLayout.addView(tempImageView);
            TextView tempText = new TextView(this.activity);
            tempText.setText(String.valueOf(position + 1));
            tempText.setTextSize(18);
            tempText.setTextColor(Color.BLACK);
            tempText.setGravity(Gravity.CENTER);
            tempText.setTypeface(null, Typeface.BOLD);
            RelativeLayout.LayoutParams tempParamText = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (30 * scaleRatio));
            tempParamText.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tempParamText.topMargin = height - (int) (34 * scaleRatio);

            tempText.setLayoutParams((RelativeLayout.LayoutParams) tempParamText);
            m_relativeLayout.addView(tempText);
            return m_relativeLayout;

        }
    }

     /**
      * Finds the slice at index, looks its thumbnail name up in the map, Base64-decodes the string
      * into an image and scales it to width×height with filtering off. Returns null if the
      * controller or slice list is unset, the slice has no name, or the map is unset or lacks the
      * name. It also returns null if the bytes do not decode, and an index outside the slice list
      * throws.
      */
     public Bitmap getBitMap(int index,int width,int height){
    	 Log.d("GalleryImageAdapter","getBitMap") ;
    	 if(Main.controller==null || Main.controller.ProcedureSliceList==null)
    	 	return null;
    	 
    	 String SliceThumbnail=Main.controller.ProcedureSliceList.get(index).getSliceThumbnail();
        if(SliceThumbnail==null || this.thumbnail==null)
    		return null;
        Log.d(DEV, "SliceThumbnail=" + SliceThumbnail);
    	 // On a miss, each key in the map is logged so names can be compared.
    	 if(this.thumbnail.containsKey(SliceThumbnail)==false) {
    	 	 Log.d(DEV, "thumbnail has no " + SliceThumbnail);
    	 	 Iterator<String> iterator = this.thumbnail.keySet().iterator();
    	 	 while (iterator.hasNext()) {
    	 	 	String key = iterator.next();
    	 	 	Log.d(DEV, "thumbnail : " + key);
    	 	 }
    	 	
    	 	return null ;
    	 } else {
    	 	byte[] value = Base64.decode(this.thumbnail.get(SliceThumbnail), Base64.DEFAULT);
		    InputStream is = new ByteArrayInputStream(value);
    	 	Bitmap bitMap=BitmapFactory.decodeStream(is);
		    if(bitMap==null)
                return null;
			   Log.d("ThumbNail","getBitMap by bm ") ;
		    // Scaling ignores aspect ratio, so the constructor's sizes decide whether the image is
		    // stretched.
		    return Bitmap.createScaledBitmap(bitMap, width, height, false) ;
    	 }
    }
    
    /**
     * After this, getBitMap returns null for every page.
     */
    public void release(){
    	thumbnail=null;
    	thumbnailView = null;
    }

}
