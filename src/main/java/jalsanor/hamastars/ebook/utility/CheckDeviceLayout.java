/*
 * Measures the device screen once, in the constructor, and stores the results in static fields of
 * Config, GlobalSetting and FliperBookCase. These hold the size bucket, density, capped text
 * scale, bookcase layer and button sizes, and width and height scale factors against a fixed
 * design resolution. The static helpers then read those fields or query the current display
 * metrics. They turn sizes into physical diagonals and into scaling ratios for text, views and pen
 * width. scaledRatioByDpi, scaledRatioOfView and getPenSizeByDeviceDpi read
 * device_screenLayoutDpiType, so they reflect the constructor's last run.
 */
package jalsanor.hamastars.ebook.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;

public class CheckDeviceLayout 
{
	Context context;
	final String DEV = "checkDeviceLayout";
	
	/**
	 * The Context must be an Activity, since the window manager is reached through a cast further
	 * down.
	 */
	public CheckDeviceLayout(Context c)
	{
		context = c;
		Configuration config = context.getResources().getConfiguration();
		//check screen layout size
		if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		    == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			Config.device_screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
			DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "SCREENLAYOUT_SIZE_NORMAL"); 
		}
		else if((config.screenLayout &Configuration.SCREENLAYOUT_SIZE_MASK)
			==Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			Config.device_screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_SMALL;
			DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "SCREENLAYOUT_SIZE_SMALL"); 
		}
		else if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		         == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			Config.device_screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_XLARGE;
			DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "SCREENLAYOUT_SIZE_XLARGE"); 
		}
		else if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		         == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			Config.device_screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_LARGE;
			DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "SCREENLAYOUT_SIZE_LARGE"); 
		}
		else if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		         == Configuration.SCREENLAYOUT_SIZE_UNDEFINED)
		{
			Config.device_screenLayoutSize = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
			DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "SCREENLAYOUT_SIZE_UNDEFINED");
		}
		else
		{
			// An unmatched size bucket only logs OTHER and leaves Config.device_screenLayoutSize
			// as it was.
			DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "OTHER");
		}
		Config.scaledTextValue = context.getResources().getDisplayMetrics().scaledDensity;
		// Text scale is capped at 1.5, so a scaledDensity of 3.0 is stored as 1.5.
		if(Config.scaledTextValue > 1.5)
			Config.scaledTextValue = 1.5f;
		DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "scaledDensity = Config.scaledTextValue = "
				+ Config.scaledTextValue);
		//get display metrics
		DisplayMetrics dm = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	
		// check screen density dpi
		Config.device_screenLayoutDpi = dm.densityDpi;
		Config.device_screenLayoutDpiType = dm.densityDpi;
		DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "config.screenLayout = " + config.screenLayout);
		DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "dm.densityDpi = " + dm.densityDpi);
		
		// Only densities of 320 and up change the bookcase sizes; below 320, FliperBookCase keeps
		// whatever values it already had.
		if (Config.device_screenLayoutDpiType >= 480)
		{
			FliperBookCase.layerHeight = 440;
			FliperBookCase.buttonWidth = 110;
		}
		else if (Config.device_screenLayoutDpiType >= 320)
		{
			FliperBookCase.layerHeight = 340;
			FliperBookCase.buttonWidth = 80;
		}
	
			//get scale ratio of display resolution.
			GlobalSetting.displayLong = Math.max(dm.heightPixels, dm.widthPixels);
			GlobalSetting.displayWide = Math.min(dm.heightPixels, dm.widthPixels);
			
			if(Config.platForm == GlobalSetting.PlatForm.Tablet)
			{
				
				// Tablets are compared with a 1280x800 landscape layout, with the system bar taken
				// off the short side. For example, 1920x1200 with a 48-pixel bar gives 1.5 and
				// 1.44.
				GlobalSetting.scaleWidth = GlobalSetting.displayLong / (double) 1280;
				GlobalSetting.scaleHeight = (GlobalSetting.displayWide - Config.systemBarHeight)/ (double)800;
				DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "Tablet GlobalSetting.displayLong=" + GlobalSetting.displayLong +
									" GlobalSetting.displayWide="+GlobalSetting.displayWide);
			}
			else
			{
				// Phones are compared with a 480x800 portrait layout, with the bar taken off the
				// short side. For example, 1080x1920 with no bar gives 2.25 and 2.4.
				GlobalSetting.scaleWidth = (GlobalSetting.displayWide - Config.systemBarHeight) / (double)480;
				GlobalSetting.scaleHeight = GlobalSetting.displayLong / (double)800;
				DebugMessage.informationLog(DEV, "CheckDeviceLayout Constructor", "Phone GlobalSetting.displayLong=" + GlobalSetting.displayLong +
						" GlobalSetting.displayWide="+GlobalSetting.displayWide);
			}

	}

	/**
	 * Ratio to the 160 dpi baseline, so 480 dpi gives 3.0.
	 */
	public static float scaledRatioByDpi()
	{
		float ratio = (float) Config.device_screenLayoutDpiType / (float)160;
		return ratio;
	}
	
	/**
	 * Scales the pixel size by the screen diagonal over 10 inches, truncated to whole pixels, and
	 * converts back to sp. It then adds 0.6 sp per inch below 10, so on a 5-inch screen the pixels
	 * are halved and 3 sp is added.
	 */
	public static float scaledRatioOfText(Context mContext, float textSize)
	{
		float pixel = UnitOperation.spToPixel(mContext, textSize);
		//scale
		float temp = pixel/10f;
		int newPixel = (int) (temp*CheckDeviceLayout.getDeviceSize(mContext));
		float newSp = UnitOperation.pixel2Sp(mContext, newPixel);
		float newSize = newSp + (float)(10-CheckDeviceLayout.getDeviceSize(mContext))*6f/10f;
		
		return newSize;
	}
	
	
	/**
	 * Physical diagonal in inches from pixels over dpi on each axis. For example, 1080x1920 at 480
	 * dpi is 2.25 by 4 inches, about 4.59 inches.
	 */
	public static double getDeviceSize(Context ctx) {
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2));
	}

	/**
	 * Same diagonal calculation, but for a given pixel width and height instead of the whole
	 * screen.
	 */
	public static double getMotherBoardSize(Context ctx, int w, int h)
	{
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return Math.sqrt(Math.pow(( w / displayMetrics.xdpi), 2) + Math.pow( (h / displayMetrics.ydpi), 2));
	}
	
	/**
	 * Fits a width by height area to the screen at its aspect ratio and returns the diagonal. Its
	 * short side is matched to the screen's short side, then shrunk if the long side overflows.
	 * For example, 1000x500 on a 1080x1920 screen tries 2160x1080, which overflows, and settles on
	 * 1920x960.
	 */
	public static double getMaxMotherBoardSize(Context context, int width, int height)
	{
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = windowManager.getDefaultDisplay();
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        display.getMetrics(displayMetrics);
	        double tempW = width;
	        double tempH = height;
	        if(width > height)
	        {
	        	tempH = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
	        	tempW = tempH *(double)width/(double)height;
	        	if(tempW > Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels))
	        	{
	        		tempW =  Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
	        		tempH = tempW *(double)height/(double)width;
	        	}
	        }else
	        {
	        	tempW = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
	        	tempH = tempW *(double)height/(double)width;
	        	if(tempH > Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels))
	        	{
	        		tempH = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
	        		tempW = tempH *(double)width/(double)height;
	        	}
	        }
	        
	        return Math.sqrt(Math.pow(( tempW / displayMetrics.xdpi), 2) + Math.pow( (tempH / displayMetrics.xdpi), 2));
	}
	
	
	/**
	 * @param width
	 * @param height
	 * @return float[2] result; result[0] is the ratio to fit the given area. result[1] is result[0] multiplied by the dpi ratio.
	 */
	public static float[] scaledRatioOfView(float width, float height, float adWidth, float adHeight)
	{
		float[] result;
		float dpiRatio = scaledRatioByDpi();
		width = width * dpiRatio;
		height = height * dpiRatio;
		
		float r1;
		float r2;
		// A non-positive width or height yields 999, so that side never limits the ratio. A
		// negative ad size falls back to the Config screen size, and the min with 1 keeps views
		// from being enlarged.
		if(width <= 0)
		{
			r1 = 999;//bigger the screen, maybe more precisely
		}
		else
		{
			if(adWidth < 0)
				r1 = Math.min(Config.ScreenWidth/width, 1);
			else
				r1 = Math.min(adWidth/width, 1);
		}
		
		if(height <= 0)
		{
			r2 = 999;
		}
		else
		{
			if(adHeight  < 0)
				r2 = Math.min(Config.ScreenHeight/height, 1);
			else 
				r2 = Math.min(adHeight/height, 1);
		}
		
		// For example, width 300 at dpiRatio 2 becomes 600, and with adWidth 480 r1 is 0.8. Height
		// 0 makes r2 999, so the result is 0.8 and 1.6.
		float r = Math.min(r1, r2);
		result = new float[2];
		result[0] = r;
		result[1] = r*dpiRatio;
	    return result;
	}
	
	
	/**
	 * Maps density to pen size: below 120 gives 4, 120 to 159 gives 3, 160 to 239 gives 4, 240 to
	 * 479 gives 5, and 480 or more gives 6.
	 */
	public static int  getPenSizeByDeviceDpi()
	{
		if (Config.device_screenLayoutDpiType < 480 && Config.device_screenLayoutDpiType < 640)
		{
			if (Config.device_screenLayoutDpiType < 320 && Config.device_screenLayoutDpiType < 240)
			{
				if (Config.device_screenLayoutDpiType >= 160)
					return 4;
				else if (Config.device_screenLayoutDpiType >= 120)
					return 3;
				else
					return 4;
			}
			else // densityDpi >= 240 && < 480
				return 5;
		}
		else
			return 6;
	}
}
