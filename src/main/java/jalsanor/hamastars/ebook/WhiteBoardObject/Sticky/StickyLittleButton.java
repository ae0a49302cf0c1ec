/*
 * Builds a sticky-note icon as a RelativeLayout with a bitmap background. The icon is chosen by
 * type, either "stickyDraw" or "stickyText", from the asset folder for the current toolbar button
 * version. The constructor derives a base size from the bitmap, the DPI ratio and the device size,
 * and stores it in iconSize. It then multiplies that base by the mother board container's current
 * scale ratio to set the layout params. reScaling repeats that multiplication from the stored
 * base, so repeated rescales don't compound.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.Sticky;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class StickyLittleButton extends RelativeLayout  implements ScaleAbleObject{
    final String DEV = "StickyLittleButton";
	private LayoutParams layout;
	/**
	 * Base icon size as {width, height}, before the board scale ratio is applied. It is set once
	 * in the constructor.
	 */
	private int[] iconSize=null;
    protected HashMap<String,Object>attributeDictionary;

	public StickyLittleButton(Context parent,String StickyViewButtonType) {
		super(parent);
        iconSize=new int[2];

        Bitmap bitmap=null;
        // Only these two type strings choose an icon.
        if (StickyViewButtonType.equals("stickyDraw"))
            bitmap = LoadAssetsImage.loadBitmap("objectIcon" + File.separator + "type" + Integer.toString (GlobalSetting.toolBarButtonVersion) + File.separator + "stickyNote.png");
        else if (StickyViewButtonType.equals("stickyText"))
            bitmap = LoadAssetsImage.loadBitmap("objectIcon" + File.separator + "type" + Integer.toString (GlobalSetting.toolBarButtonVersion) + File.separator + "stickyText.png");
        setBackground(new BitmapDrawable(null, bitmap));

        // Integer division halves the bitmap size before scaling, so an odd width loses a pixel.
        // For example, a width of 81 gives 40; with scaledRatioByDpi 2 and device size 10, the
        // result is 40 × 2 / 10 × 10 = 80.
        iconSize [0] = (int) ((bitmap.getWidth())/2 * CheckDeviceLayout.scaledRatioByDpi () / 10.0F * (float) CheckDeviceLayout.getDeviceSize (parent));
        iconSize [1] = (int) ((bitmap.getHeight())/2 * CheckDeviceLayout.scaledRatioByDpi () / 10.0F * (float) CheckDeviceLayout.getDeviceSize (parent));

        layout=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        layout.leftMargin=0;
        layout.topMargin=0;
        // Applies the current board zoom to the base size. For example, a base of 80 at ratio 1.5
        // gives 120.
        layout.width=(int)(iconSize[0]*Main.controller.motherBoardContainer.getScaleRatio());
        layout.height=(int)(iconSize[1]*Main.controller.motherBoardContainer.getScaleRatio());
        setLayoutParams(layout);

	}

	public void setAttributeDictionary(HashMap<String,Object> dic){
        this.attributeDictionary = dic;
    }

	@Override
	public void reScaling(int oldScreenWidth, int oldScreenHeight) {
		double ScaleRatio=Main.controller.motherBoardContainer.getScaleRatio();

        // At a ratio of 0.9 or below, the params keep their last values, so the icon stops
        // shrinking at that point. The params object is the one passed to setLayoutParams, so it
        // is changed in place.
        if(ScaleRatio>0.9) {
            layout.width = (int) (iconSize[0] * ScaleRatio);
            layout.height = (int) (iconSize[1] * ScaleRatio);
        }
	}
}
