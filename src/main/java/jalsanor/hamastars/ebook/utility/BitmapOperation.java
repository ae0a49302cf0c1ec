/*
 * Loads, resizes, rotates and saves Android Bitmaps from HTTP URLs, local files, assets and
 * Drawables, and downloads raw image bytes on a background AsyncTask that reports progress to a
 * Handler. Most loaders log and swallow exceptions and return null or false instead of throwing.
 * Some resizing helpers recycle their source: the exact-size URL and file loaders,
 * createScaledBitmap, and BitmapTooLargeScale through it. With these, the caller holds only the
 * returned bitmap and must not draw the input afterwards unless it was returned unchanged.
 */
package jalsanor.hamastars.ebook.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapOperation {

	static final String DEV = "BitmapOperation";

	/**
	 * Returns null when the URL is malformed, the connection or read fails, or the data cannot be
	 * decoded as an image; failures are only printed.
	 */
	public static Bitmap getUrlBitMap(String url)
	{
		final String DEV = "BitmapOperation";

		Bitmap returnBitMap=null;
        URL fileUrl = null;
        
        DebugMessage.informationLog(DEV, "getUrlBitMap(url)", "returnBitMap url = " + url);
        
        try {
		        fileUrl = new URL(url);
	        } catch (MalformedURLException e) {
		
		        e.printStackTrace();
	        }
        
        try
        {
	        // A malformed URL leaves fileUrl null, so nothing is loaded and null is returned.
	        if(fileUrl == null) return null;
	        HttpURLConnection conn= (HttpURLConnection)fileUrl.openConnection();
	        
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
	        
            returnBitMap= BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
	        e.printStackTrace();
        }
		return returnBitMap;
	}
	
	/**
	 * Downloads the same way as the one-argument version, then stretches the image to exactly
	 * width by height without keeping the aspect ratio. For example, a 400x300 image requested at
	 * 200x200 comes back 200x200.
	 */
	public static Bitmap getUrlBitMap(String url, int width, int height)
	{
		final String DEV = "BitmapOperation";

		Bitmap returnBitMap=null;
        URL fileUrl = null;
        
        DebugMessage.informationLog(DEV, "getUrlBitMap(url,width,height)", "returnBitMap url = " + url);
        
        try {
		        fileUrl = new URL(url);
	        } catch (MalformedURLException e) {
		
		        e.printStackTrace();
	        }
        
        try
        {
	        if(fileUrl == null) return null;
	        HttpURLConnection conn= (HttpURLConnection)fileUrl.openConnection();
	        
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
	        
            returnBitMap= BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
	        e.printStackTrace();
        }
        Bitmap result = returnBitMap;
        // Scaling happens when either width or height differs from the requested size.
        if(result != null  && (result.getWidth() != width || result.getHeight() != height))
        {
            result = Bitmap.createScaledBitmap(returnBitMap, width, height, true);
            // The unscaled download is freed, so only result is usable; when the sizes already
            // match, no copy is made.
            returnBitMap.recycle();
        }
		return result;
	}
	
	/**
	 * Decodes a local file path at one quarter of each dimension because inSampleSize is 4, so a
	 * 2000x1600 file yields 500x400. Returns null if the file is missing or not an image.
	 */
	public static Bitmap getBitMap(String url)
	{
		Bitmap returnBitMap = null;
		final String DEV = "BitmapOperation";
		Log.d(DEV, "returnBitMap url = " + url);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 4;
		opt.inJustDecodeBounds = false;
		returnBitMap = BitmapFactory.decodeFile(url,opt);
		return returnBitMap;
	}
	
	/**
	 * Decodes a local file at full resolution, then applies the same exact-size stretch and source
	 * recycling as the URL variant.
	 */
	public static Bitmap getBitMap(String url, int width, int height)
	{
		Bitmap returnBitMap = null;
		final String DEV = "BitmapOperation";
		Log.d(DEV, "returnBitMap url = " + url);
		returnBitMap = BitmapFactory.decodeFile(url);
        Bitmap result = returnBitMap;
        if(result != null  && (result.getWidth() != width || result.getHeight() != height))
        {
            result = Bitmap.createScaledBitmap(returnBitMap, width, height, true);
            returnBitMap.recycle();
        }
		return result;
	}
	/**
	 * Copies the HTTP response into targetPath, replacing any existing file, and returns true only
	 * when the whole body was written.
	 */
	public static boolean getUrlImageSaveToFile(String url, String targetPath)
	{
		final String DEV = "BitmapOperation";
		Log.d(DEV, "url="+url+"  targetPath="+targetPath);
        
		URL myFileUrl =null; 
        try {
                myFileUrl= new URL(url);
        } catch (MalformedURLException e) {
                Log.e(DEV, e.toString());
                return false;
        }
       
        try{
	        HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
           
            FileOutputStream outStream = new FileOutputStream(targetPath);
            
            int c;
            // Reads and writes one byte per call until read returns -1 at end of stream.
            while((c=is.read())!=-1)
                    outStream.write(c);
           
            is.close();
            outStream.close();
            return true;
       
        }
        catch(Exception e)
        {
                Log.e(DEV, e.toString());
                return false;
        }
	}
	
	/**
	 * Scales by separate x and y factors, so a 100x50 drawable zoomed to 200x200 gets factors 2.0
	 * and 4.0 and becomes 200x200. The intrinsic size must be positive.
	 */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h){
        int wid = drawable.getIntrinsicWidth();
        int hig = drawable.getIntrinsicHeight();
        Bitmap oldbmp = drawableToBitmap(drawable);
        Matrix matrix = new Matrix();
        float widthScale = ((float)w) / wid;
        float heightScale = ((float)h) / hig;
        matrix.postScale(widthScale, heightScale);
        Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, wid, hig, matrix, true);
        return new BitmapDrawable(null, newbmp);

	}
	
	/**
	 * Renders the drawable at its intrinsic size in ARGB_8888 to keep transparency, unless the
	 * drawable reports OPAQUE; then the smaller RGB_565 format is enough.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap
		.createBitmap(
		w,
		h,
		drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
		: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}//end of drawableToBitmap
	
	/**
	 * Returns src itself when it already has the target size or either target side is zero or
	 * negative. Otherwise returns a new bitmap and recycles src.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int w, int h, boolean filter)
	{
		if((w == src.getWidth() && h == src.getHeight()) || w <= 0 || h <= 0)
			return src;
		Bitmap bitmap = Bitmap.createScaledBitmap(src, w, h, filter);
		src.recycle();
		return bitmap;
	}
	
	
	public static Bitmap createScaledBitmapFromAssets(String imageName, int w, int h, boolean filter)
	{
		// The .png name is tried first, and the .jpg name only if that fails.
		Bitmap bitmap = LoadAssetsImage.loadBitmap(imageName+".png");
		if(bitmap == null)
			bitmap = LoadAssetsImage.loadBitmap(imageName+".jpg");
		Bitmap result = createScaledBitmap(bitmap, w, h, filter);
		// the source is returned unchanged when no scaling is needed
		if(result != bitmap)
			bitmap.recycle();
		return result;
	}
	
	/**
	 * Downloads url fully into memory and reports to the Handler with Messages. Each Message's
	 * what is a ThreadMessageType ordinal and its arg1 is the list position given at construction.
	 */
	public static class BitmapDownloader extends AsyncTask
	{
		private String url;
		private int position;
		private Handler handler;
		
		public BitmapDownloader(String url, int position, Handler handler)
		{
			this.url = url;
			this.position = position;
			this.handler = handler;
		}
		
		@Override
		protected void onPreExecute()
		{
			Message m = new Message();
			m.what = ThreadMessageType.DOWNLOAD_STARTING.ordinal();
			m.arg1 = position;
			m.arg2 = 0;//progress percent
			handler.sendMessage(m);
			
		}
		/**
		 * params come from publishProgress in doInBackground: params[0] is the percent text and
		 * params[1] the position. So arg1 carries the position and arg2 the percent.
		 */
		@Override
        protected void onProgressUpdate(Object... params)
        {
                Message m = new Message();
                m.what = ThreadMessageType.SET_DOWNLOAD_PROGRESS.ordinal();
                m.arg1 = Integer.parseInt(params[1].toString());
                m.arg2 = Integer.parseInt(params[0].toString());
                handler.sendMessage(m);                      
        }
		
		@Override
		protected String doInBackground(Object... params)
		{
			
			URL myFileUrl = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
			        myFileUrl= new URL(url);
			} catch (MalformedURLException e) {
			        e.printStackTrace();
			}
			try{
				
			        Message m = new Message();
					m.what = ThreadMessageType.DOWNLOAD_STARTING.ordinal();
					m.arg1 = position;
					handler.sendMessage(m);
			        // MalformedURLException is an IOException, so a bad URL falls into the catch
			        // below and still ends with a DOWNLOAD_COMPLETE message.
			        if(myFileUrl == null) throw new MalformedURLException(url);
			        HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
		            conn.setDoInput(true);
		            conn.connect();
		            InputStream is = conn.getInputStream();
			        long count = 0;
			        int length = conn.getContentLength();
		            
					final int BUFFER_SIZE = 16384;
		
				    byte buf[] = new byte[BUFFER_SIZE];
		
				    for (;;) 
				    {
				            int nread = is.read(buf, 0, buf.length);
				            if (nread == -1) 
				            {
				            	break;
				            }
				            count += nread;
				            baos.write(buf, 0, nread);
				            // count is a long, so count*100 cannot overflow for large files; for
				            // example, 8192 of 32768 bytes gives 25.
				            publishProgress(""+(int)((count*100)/length), this.position);
				    }
				    is.close();    
		        }
		        catch (IOException e)
		        {
		             e.printStackTrace();
		        }
			 	// Sent after success and after failure alike, carrying whatever bytes were read,
			 	// possibly none, so the receiver has to check the array length.
			 	Message m = new Message();
				m.what = ThreadMessageType.DOWNLOAD_COMPLETE.ordinal();
				m.arg1 = position;
				m.obj = baos.toByteArray();
				handler.sendMessage(m);
			return null;
		}
		
		
		
	}
	
	/**
	 * Receivers see these as Message.what ordinals, so changing their order changes the numbers
	 * sent.
	 */
	public static enum ThreadMessageType
	{
		DOWNLOAD_STARTING,
		SET_DOWNLOAD_PROGRESS,
		DOWNLOAD_COMPLETE,
	}
	
	/**
	 * When either side exceeds 2048, the longer side becomes 1500 and the other side keeps the
	 * aspect ratio, truncated to int. For example, 3000x2000 becomes 1500x1000 and 1200x4000
	 * becomes 450x1500. The source is recycled by createScaledBitmap.
	 */
	public static Bitmap BitmapTooLargeScale(Bitmap srcBitmap)
	{
		if(srcBitmap == null)
		{
			Log.e("BitmapOperation", "BitmapTooLargeScale srcBitmap is null");
			return null;
		}
    	if(srcBitmap.getWidth() > 2048 || srcBitmap.getHeight() > 2048)
    	{
    		if(srcBitmap.getWidth() > srcBitmap.getHeight())
    		{
    			double scale = 1500;
    			double temp = srcBitmap.getHeight();
    			double temp2 = temp / ((double)(srcBitmap.getWidth()));
    			double scale2 = scale * temp2;
    			srcBitmap = BitmapOperation.createScaledBitmap(srcBitmap, (int)scale, (int)scale2, true);
    		}
    		else
    		{
    			double scale = 1500;
    			double temp = srcBitmap.getWidth();
    			double temp2 = temp / ((double)(srcBitmap.getHeight()));
    			double scale2 = scale * temp2;
    			srcBitmap = BitmapOperation.createScaledBitmap(srcBitmap, (int)scale2, (int)scale, true);
    		}
    	}
    	return srcBitmap;
	}
	
	/**
	 * Writes the bitmap as PNG, which ignores the quality argument because the format is lossless.
	 * Returns the file, or null if writing failed.
	 */
	public static File saveBitmapToFile(Bitmap bitmap, String path, String fileName)
	{
		File file = new File(path, fileName);
		if(file.exists())
		{
			file.delete();
			file = new File(path, fileName);
		}
		
		try{
			   OutputStream fOut = null;
			   fOut = new FileOutputStream(file);
			   bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			   fOut.flush();
			   fOut.close();
			   return file;
			  }catch(Exception e){
				  e.printStackTrace();
			  }
		return null;
	}
	
	/**
	 * 圖片等比例縮放至width和height範圍內
	 */
	public static Bitmap zoomBitmap(Bitmap bit, int width, int height) {
        // 計算縮放比例
        float scaleWidth = (float)width / bit.getWidth();
        float scaleHeight = (float)height / bit.getHeight();

        // The smaller factor keeps both sides inside the box. For example, 400x200 into 100x100
        // gives factors 0.25 and 0.5, so 0.25 is used and the result is 100x50.
        float scale = Math.min(scaleWidth, scaleHeight);
        width = (int)(bit.getWidth() * scale);
        height = (int)(bit.getHeight() * scale);
        bit = Bitmap.createScaledBitmap(bit, width, height, true);

        return bit;

    }
	
	/**
	 * Rotates about the origin, and createBitmap sizes the output to the rotated bounds, so 90
	 * degrees turns 100x50 into 50x100.
	 */
	public static Bitmap rotateBitmap(Bitmap bit, float r) {

		Matrix matrix = new Matrix();
		matrix.postRotate(r);
		return Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(),
				matrix, true);

	}
	
}
