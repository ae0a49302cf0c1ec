/*
 * Builds and runs a floating window for an introduction: a title bar with a close button, an
 * optional HTML text area and an optional sideways-scrolling row of pictures, centred on the page.
 * setIntroductionObject must come before initial, because initial reads the picture names from
 * that object and the close button and sync forwarding call back into it. initial first calls
 * release, so each build starts from an empty window. Dragging the title bar moves the window by
 * changing the margins of the layout params that initial created. release destroys the text view,
 * recycles the pictures, hides the window and clears the introduction's visible flag.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.Introduction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * @file IntroductionViewVer3.java
 *
 * @brief The window of an introduction (IntroductionObject): a title bar with the Title and a
 * close button, the Content text (HTML) and the pictures of XFileNameList in a row that scrolls
 * sideways. It takes seven tenths of the page, centred, and can be dragged by its title bar.
 *
 * Objects shown in the window send their classroom-sync messages through it
 * (sendBookSyncMessage, "identifier:message"); they go out as messages of the introduction.
 */
public class IntroductionViewVer3 extends RelativeLayout {

	private final String DEV = "IntroductionViewVer3";

	private Context context = null;
	private IntroductionObject introductionObject = null;
	private RelativeLayout.LayoutParams params = null;
	private WebView contentView = null;
	/**
	 * Holds only the pictures that actually loaded in initial; release recycles them and empties
	 * the list.
	 */
	private List<Bitmap> pictureList = new ArrayList<Bitmap>();
	/**
	 * Loaded once and kept across rebuilds; release does not recycle it.
	 */
	private Bitmap closeBitmap = null;
	/**
	 * Last raw screen position seen by the drag listener, so each move adds only the change since
	 * the previous event.
	 */
	private float lastX = 0, lastY = 0;

	public IntroductionViewVer3(Context context) {
		super(context);
		this.context = context;
	}

	void setIntroductionObject(IntroductionObject introductionObject) {
		this.introductionObject = introductionObject;
	}

	/**
	 * Builds the window for the introduction's attributes over a page of width x height.
	 */
	void initial(HashMap<String, Object> attributes, int width, int height) {
		// Without this, a second build would add a second layout on top of the first and keep the
		// old WebView and bitmaps. release also sets the window to GONE and clears the visible
		// flag, so whoever shows the window must do so after this call.
		release();
		int windowWidth = (int) (width * 0.7f);
		int windowHeight = (int) (height * 0.7f);
		// The bar is at least 40 px high. For an 800 px page, 800 / 14 gives 57, and a 1000x800
		// page gives a 700x560 window.
		int barHeight = Math.max(40, height / 14);

		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setStroke(3, Color.parseColor("#c9c9c9"));
		background.setCornerRadius(barHeight / 4f);
		setBackground(background);

		LinearLayout baseLayout = new LinearLayout(context);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		addView(baseLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// title bar
		RelativeLayout titleBar = new RelativeLayout(context);
		titleBar.setBackgroundColor(Color.parseColor("#F2F5F8"));
		baseLayout.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight));
		TextView titleView = new TextView(context);
		titleView.setText(attributes.get("Title") == null ? "" : attributes.get("Title").toString());
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, barHeight * 0.5f);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setSingleLine(true);
		// The right padding equals the close button's width plus its margin (4/5 + 1/5 of the
		// bar), so the title never runs under the button.
		titleView.setPadding(barHeight / 3, 0, barHeight, 0);
		titleBar.addView(titleView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, barHeight));
		// Only the title bar drags the window; the text and pictures keep their own scrolling.
		titleBar.setOnTouchListener(dragListener);

		ImageView closeButton = new ImageView(context);
		if (closeBitmap == null)
			closeBitmap = LoadAssetsImage.loadBitmap("popWindow/closeButton.png");
		closeButton.setImageDrawable(new BitmapDrawable(null, closeBitmap));
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(barHeight * 4 / 5, barHeight * 4 / 5);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeParams.rightMargin = barHeight / 5;
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (introductionObject != null)
					introductionObject.windowClosed();
			}
		});
		titleBar.addView(closeButton, closeParams);

		// text
		ArrayList<String> pictureNames = introductionObject == null ? new ArrayList<String>() : introductionObject.getPictureNames();
		// Pictures get a third of the space below the bar: (560 − 57) / 3 = 167. When there is no
		// text, they get all of it instead.
		int pictureRowHeight = pictureNames.isEmpty() ? 0 : (windowHeight - barHeight) / 3;
		Object content = attributes.get("Content");
		if (content != null && content.toString().trim().length() > 0) {
			contentView = new WebView(context);
			contentView.setBackgroundColor(Color.TRANSPARENT);
			// This base lets relative image or link paths in the HTML resolve inside the book's
			// resource directory.
			String baseUrl = "file://" + Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
			contentView.loadDataWithBaseURL(baseUrl, content.toString(), "text/html", "UTF-8", null);
			// Height 0 with weight 1 gives the text whatever height the picture row leaves.
			baseLayout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		} else {
			pictureRowHeight = windowHeight - barHeight;
		}

		// pictures
		if (!pictureNames.isEmpty()) {
			HorizontalScrollView scrollView = new HorizontalScrollView(context);
			LinearLayout pictureRow = new LinearLayout(context);
			pictureRow.setOrientation(LinearLayout.HORIZONTAL);
			pictureRow.setGravity(Gravity.CENTER_VERTICAL);
			scrollView.addView(pictureRow);
			int gap = barHeight / 5;
			for (String name : pictureNames) {
				Bitmap bitmap = Main.loader.LoadImage(name);
				if (bitmap == null) {
					Log.d(DEV, "no picture " + name);
					continue;
				}
				pictureList.add(bitmap);
				ImageView pictureView = new ImageView(context);
				pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				pictureView.setImageBitmap(bitmap);
				int pictureHeight = pictureRowHeight - gap * 2;
				// The width keeps the bitmap's aspect ratio. Example: with a row of 167 and a gap
				// of 11, the picture is 145 high, so a 400x300 bitmap becomes 193 wide. A
				// zero-height bitmap is drawn square.
				int pictureWidth = bitmap.getHeight() > 0 ? pictureHeight * bitmap.getWidth() / bitmap.getHeight() : pictureHeight;
				// The width is capped so one wide picture cannot be wider than the window;
				// FIT_CENTER then fits the picture inside the capped box.
				LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(Math.min(pictureWidth, windowWidth - gap * 2), pictureHeight);
				pictureParams.setMargins(gap, gap, gap, gap);
				pictureRow.addView(pictureView, pictureParams);
			}
			baseLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pictureRowHeight));
		}

		params = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
		params.leftMargin = (width - windowWidth) / 2;
		params.topMargin = (height - windowHeight) / 2;
		// These very negative right and bottom margins keep the window at full size when it is
		// dragged past the page's right or bottom edge.
		params.rightMargin = Integer.MIN_VALUE + 1;
		params.bottomMargin = Integer.MIN_VALUE + 1;
		setLayoutParams(params);
	}

	/**
	 * Sends a sync message of an object in the window as a message of the introduction.
	 */
	public void sendBookSyncMessage(String message) {
		if (introductionObject != null)
			introductionObject.sendBookSyncMessage(message);
	}

	/**
	 * Frees the text view and the pictures and hides the window (the page is released); it is
	 * built again when it opens next time.
	 */
	public void release() {
		if (contentView != null) {
			// Loading is stopped before destroy so no pending load touches the destroyed view.
			contentView.stopLoading();
			contentView.destroy();
			contentView = null;
		}
		// The pictures leave their views before they are recycled.
		removeAllViews();
		for (Bitmap bitmap : pictureList) {
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
		pictureList.clear();
		setVisibility(GONE);
		// Keeps the introduction's visible flag in step with the hidden window.
		if (introductionObject != null)
			introductionObject.visible = false;
	}

	/**
	 * The window keeps touches from going through to the page under it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch so nothing inside the window reaches the page underneath.
		return true;
	}

	private View.OnTouchListener dragListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getRawX();
				lastY = event.getRawY();
				// Book scrolling is off for the drag so the page does not move under the finger;
				// UP or CANCEL turns it back on.
				Main.ScrollView.setScrollEnable(false);
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw coordinates are used because the title bar moves with the window; view-local
				// coordinates would shift with each step and make the window jitter.
				params.leftMargin += (int) (event.getRawX() - lastX);
				params.topMargin += (int) (event.getRawY() - lastY);
				lastX = event.getRawX();
				lastY = event.getRawY();
				// New margins only take effect after a layout pass.
				requestLayout();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Main.ScrollView.setScrollEnable(true);
				break;
			}
			// Returning true on DOWN is what keeps MOVE and UP events coming to this listener.
			return true;
		}
	};
}
