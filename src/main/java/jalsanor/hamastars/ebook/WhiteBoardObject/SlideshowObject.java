package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Interface.ActionObject;
import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A slide show (SlideshowObjectFormatter, or added in the editor with
 * ImageSection.addSlideShowObject): the pictures of XFileNameList one after the other, changing
 * by themselves every AutoplayInterval milliseconds (default 3000) while the page is shown
 * (ActionObject). A tap or a fling to the left shows the next picture, a fling to the right the
 * previous one. Cutscenes "Fadeout" fades one picture into the next, "None" changes at once.
 * With Looping "1" the show goes round; otherwise it stops at the last picture.
 */
public class SlideshowObject extends UserCreateRectangleObject implements UserCreateObject, SyncAbleObject, ActionObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "SlideshowObject";

	public ImageSection imageSection;

	private ImageView frontImage;
	private ImageView backImage;
	private ArrayList<Bitmap> pictures = new ArrayList<Bitmap>();
	private int currentIndex = 0;
	private boolean looping = true;
	private boolean fade = true;
	private int interval = 3000;
	private boolean isRunning = false;
	private GestureDetector gestureDetector;
	/**
	 * The main looper runs the automatic change on the UI thread, where the ImageViews may be
	 * touched.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable nextRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isRunning)
				return;
			// A show that does not loop stops reposting at the last picture. isRunning stays true
			// until stopAction.
			if (currentIndex + 1 < pictures.size() || looping) {
				showPicture(currentIndex + 1);
				handler.postDelayed(this, interval);
			}
		}
	};

	public SlideshowObject(Context context)
	{
		super(context);
		backImage = new ImageView(context);
		backImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(backImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		frontImage = new ImageView(context);
		frontImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(frontImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// onDown must return true, or the detector never sees the tap or fling that follows.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				userShows(currentIndex + 1);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A mostly vertical fling is not handled. A fling to the left (negative velocityX)
				// goes forward.
				if (Math.abs(velocityX) < Math.abs(velocityY))
					return false;
				userShows(velocityX < 0 ? currentIndex + 1 : currentIndex - 1);
				return true;
			}
		});
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
		// Without a Looping attribute the show goes round. "true" in any case counts as well as
		// "1".
		String loop = getString("Looping", "1");
		looping = loop.equals("1") || loop.equalsIgnoreCase("true");
		fade = !getString("Cutscenes", "Fadeout").equals("None");
		try {
			// The interval is at least 500 ms ("200" gives 500). An unreadable value keeps the
			// previous interval.
			interval = Math.max(500, Integer.parseInt(getString("AutoplayInterval", "3000").trim()));
		} catch (NumberFormatException e) {
		}
		Object list = attributeDictionary.get("XFileNameList");
		if (list instanceof List) {
			// Entries that are not maps with an XFileName, or whose picture fails to load, are
			// skipped, so indexes count only loaded pictures.
			for (Object item : (List<?>) list) {
				if (item instanceof Map && ((Map<?, ?>) item).get("XFileName") != null) {
					Bitmap picture = Main.loader.LoadImage(((Map<?, ?>) item).get("XFileName").toString());
					if (picture != null)
						pictures.add(picture);
				}
			}
		}
		if (!pictures.isEmpty()) {
			currentIndex = 0;
			frontImage.setImageBitmap(pictures.get(0));
		}
	}

	/**
	 * The pictures cover the rectangle; the book's Brush and border are the editor's frame colours.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
	}

	/**
	 * Shows picture index (counted round when the show loops, kept within the pictures when not).
	 */
	private void showPicture(int index)
	{
		// With fewer than two pictures nothing changes, and startAction and onTouchEvent refuse
		// such a show as well.
		if (pictures.size() < 2)
			return;
		if (looping)
			index = ((index % pictures.size()) + pictures.size()) % pictures.size();
		else
			index = Math.max(0, Math.min(pictures.size() - 1, index));
		// The same picture is neither faded again nor changed.
		if (index == currentIndex)
			return;
		currentIndex = index;
		if (fade) {
			// 舊的圖片放到後面，新的圖片淡入
			backImage.setImageDrawable(frontImage.getDrawable());
			frontImage.setImageBitmap(pictures.get(index));
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			// The fade takes half the interval, at most 800 ms: 3000 gives 800, 1000 gives 500,
			// 500 gives 250.
			fadeIn.setDuration(Math.min(800, interval / 2));
			frontImage.startAnimation(fadeIn);
		} else {
			frontImage.setImageBitmap(pictures.get(index));
		}
	}

	/**
	 * The reader chose a picture: it is shown, the other screens show it too, and the automatic
	 * change counts from now.
	 */
	private void userShows(int index)
	{
		showPicture(index);
		// currentIndex is sent after wrapping or clamping, so the other screens get the picture
		// actually shown, even when it did not change.
		sendBookSyncMessage(Integer.toString(currentIndex));
		if (isRunning) {
			// The pending change is dropped and reposted, so the next automatic change comes a
			// full interval after the reader's choice.
			handler.removeCallbacks(nextRunnable);
			handler.postDelayed(nextRunnable, interval);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (GlobalSetting.isEditBook || pictures.size() < 2 || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void startAction()
	{
		// This guard keeps a second start from posting the runnable twice.
		if (isRunning || pictures.size() < 2)
			return;
		isRunning = true;
		handler.postDelayed(nextRunnable, interval);
	}

	@Override
	public void stopAction()
	{
		isRunning = false;
		handler.removeCallbacks(nextRunnable);
	}

	/**
	 * The other screens send the picture to show.
	 */
	@Override
	public void startSync(String command)
	{
		try {
			// showPicture is used instead of userShows, so a received picture is not sent back and
			// the timer is not reset.
			showPicture(Integer.parseInt(command.trim()));
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public void release()
	{
		// The runnable is stopped before the bitmaps are recycled, so it cannot show a recycled
		// picture. The views drop them first as well.
		stopAction();
		frontImage.clearAnimation();
		frontImage.setImageDrawable(null);
		backImage.setImageDrawable(null);
		for (Bitmap picture : pictures)
			picture.recycle();
		pictures.clear();
	}
}
