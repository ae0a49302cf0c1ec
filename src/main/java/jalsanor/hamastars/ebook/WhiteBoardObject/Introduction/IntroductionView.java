package jalsanor.hamastars.ebook.WhiteBoardObject.Introduction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.Main;

/**
 * @file IntroductionView.java
 *
 * @brief The picture show of an introduction that has pictures and no text: the pictures are
 * shown one after the other, three seconds each, round and round, in a dark window of seven
 * tenths of the page. A tap closes it.
 *
 * The turning is done by pictureScrollObject: its mHandler takes message 1 (next picture) and
 * message 2 (stop); ImageSection.releaseIntroductionView stops it with 2 before it takes the
 * window away.
 */
public class IntroductionView extends RelativeLayout {

	private final String DEV = "IntroductionView";

	/** Turns the pictures of the show. */
	public PictureScroller pictureScrollObject = null;

	private Context context = null;
	private IntroductionObject introductionObject = null;
	private ImageView pictureView = null;
	private List<Bitmap> pictureList = new ArrayList<Bitmap>();

	public IntroductionView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Loads the pictures (resource names) and starts the show over a page of width x height.
	 */
	void initial(IntroductionObject introductionObject, List<String> pictureNames, int width, int height) {
		this.introductionObject = introductionObject;
		// The old scroller gets message 2 before it is replaced, so its pending message 1 is
		// removed and it stops turning the pictures that are recycled next.
		stop();
		removeAllViews();
		// Recycling comes after stop, so no turn can show a recycled picture.
		recyclePictures();
		for (String name : pictureNames) {
			Bitmap bitmap = Main.loader.LoadImage(name);
			if (bitmap != null)
				pictureList.add(bitmap);
			else
				Log.d(DEV, "no picture " + name);
		}
		// Black at alpha 200 of 255, so the page shows faintly through the window.
		setBackgroundColor(Color.argb(200, 0, 0, 0));
		pictureView = new ImageView(context);
		pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(pictureView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		// The window is seven tenths of the page and centred. For example, a 1000 x 800 page gives
		// a 700 x 560 window at margins 150 and 120.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * 0.7f), (int) (height * 0.7f));
		params.leftMargin = (int) (width * 0.15f);
		params.topMargin = (int) (height * 0.15f);
		setLayoutParams(params);

		pictureScrollObject = new PictureScroller();
		pictureScrollObject.showPicture(0);
		// With one picture or none there is nothing to turn, so no message 1 is posted.
		if (pictureList.size() > 1)
			pictureScrollObject.mHandler.sendEmptyMessageDelayed(1, PictureScroller.INTERVAL);
	}

	/**
	 * Stops the show (the pictures stay until the window is built again).
	 */
	void stop() {
		if (pictureScrollObject != null)
			pictureScrollObject.mHandler.sendEmptyMessage(2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lifting of the finger closes the window. Returning true for every action keeps
		// the DOWN, so the UP arrives, and touches never reach the page below.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && introductionObject != null)
			introductionObject.windowClosed();
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the message 1 loop for a window that has been taken away.
		stop();
	}

	private void recyclePictures() {
		if (pictureView != null)
			pictureView.setImageDrawable(null);
		for (Bitmap bitmap : pictureList) {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
		pictureList.clear();
	}

	/**
	 * Turns the pictures of the show: message 1 shows the next picture and asks for the following
	 * one after INTERVAL, message 2 stops.
	 */
	public class PictureScroller {

		/**
		 * Three seconds for each picture.
		 */
		static final long INTERVAL = 3000;

		private int index = 0;
		private boolean stopped = false;

		@SuppressLint("HandlerLeak")
		public Handler mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message 1 posts the next one, so only message 2 (which removes the queued
				// one) or stopped ends the loop.
				if (msg.what == 1 && !stopped) {
					showPicture(index + 1);
					sendEmptyMessageDelayed(1, INTERVAL);
				} else if (msg.what == 2) {
					stopped = true;
					removeMessages(1);
				}
			}
		};

		void showPicture(int newIndex) {
			if (pictureList.isEmpty() || pictureView == null)
				return;
			// The index wraps round: with 3 pictures, index 2 + 1 gives 0. The isEmpty check above
			// keeps this from dividing by zero.
			index = newIndex % pictureList.size();
			pictureView.setImageBitmap(pictureList.get(index));
		}
	}
}
