/*
 * Full-screen translucent overlay that steps through guide images. setImageList loads the bitmaps,
 * show starts at the first, and each tap on the image shows the next until a tap on the last one
 * hides the overlay. While visible it consumes every touch, so views beneath it get none.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 新手引導的view
 *
 */
public class GuideView extends RelativeLayout {
	
    // 顯示第幾張圖
    private int imageIndex = 0;
    
    // 顯示用的圖片
    private ImageView guideImage = null;
    
    // 所有圖片的list
    private List<Bitmap> imageList = null;

    /**
     * 初始化顯示圖片與事件
     *
     */
    public GuideView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // ARGB color: black with alpha 0xa0, about 63% opaque.
        setBackgroundColor(0xa0000000);
        // 攔截觸控，不讓事件傳到下層
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Starts hidden; setImageList and then show must run before anything appears.
        setVisibility(GONE);
        guideImage = new ImageView(context);
        guideImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        guideImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(guideImage);
        guideImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 images, a tap at index 2 gives 3 >= 3 and hides the overlay; the index
                // stays 2 until show resets it to 0.
                if(imageIndex+1 >= imageList.size()){
                    hide();
                }else{
                    imageIndex++;
                    guideImage.setImageBitmap(imageList.get(imageIndex));
                }
            }
        });
    } // GuideView

    /**
     * 設定顯示的圖片路徑List
     * 
     * @param images 想要顯示的所有圖片路徑List
     */
    public void setImageList(List<String> images) {
        // 清空圖片List，如果原本有圖片
        if (imageList != null) {
        	// The ImageView is cleared before recycling so it never draws a recycled bitmap; an
        	// exception from one recycle is ignored and the loop goes on.
        	guideImage.setImageDrawable(null);
        	for (Bitmap bitmap : imageList){
        		try{
        			bitmap.recycle();
        		}catch(Exception e){}
        	}
            imageList.clear();
        } else {
            imageList = new ArrayList<Bitmap>();
        }// if
        // 新增圖片
        for (int i=0; i<images.size(); i++) {
        	Bitmap bm = LoadAssetsImage.loadBitmap(images.get(i), Bitmap.Config.ARGB_8888);
            imageList.add(bm);
        } // for
    } // setImageList

    /**
     * 開始顯示圖片
     *
     */
    public void show() {
        setVisibility(VISIBLE);
        imageIndex = 0;
        // imageList must be non-empty here, or get(0) throws IndexOutOfBoundsException.
        guideImage.setImageBitmap(imageList.get(imageIndex));
    } // show

    /**
     * 隱藏圖片
     *
     */
    public void hide() {
        setVisibility(GONE);
    } // hide
} // GuideView
