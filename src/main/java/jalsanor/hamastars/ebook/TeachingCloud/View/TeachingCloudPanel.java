/*
 * Base frame for the teaching-cloud panels. The constructor builds a dimmed full-screen layer
 * holding a white box made of a title bar, a content area and a button bar, then hides it.
 * Subclasses fill content and buttonBar, may change maxBoxWidth, and call setSize. show attaches,
 * sizes and raises the panel, and hide only sets it to GONE, so the same instance is shown again
 * later. Sizes given in units go through scaled, which multiplies by a DPI ratio read once in the
 * constructor.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 教學雲的對話面板：蓋住整個閱讀畫面(半透明，擋住底下書頁的觸控)，中間一個有標題列與關閉鈕的框。
 *
 * The panels of TeachingCloudController share this frame. The box is as wide as 4/5 of the screen
 * (at most maxBoxWidth units) and centred; setScreenSize keeps the screen size for the next
 * setSize, which the rotation code calls only for a visible panel. show puts the panel on
 * Main.mainLayout the first time.
 */
public abstract class TeachingCloudPanel extends RelativeLayout {
	protected Context context;
	/**
	 * Taken from Config in the constructor; later changes come only through setScreenSize.
	 */
	protected int screenWidth = 0;
	protected int screenHeight = 0;
	protected float scaledRatio = 1;

	/** 框的最大寬度(未縮放) */
	protected int maxBoxWidth = 500;

	protected LinearLayout box;
	protected TextView titleView;
	/** 內容區，由子類別放入 */
	protected LinearLayout content;
	/** 框下方的按鈕列 */
	protected LinearLayout buttonBar;

	public TeachingCloudPanel(Context context, String title) {
		super(context);
		this.context = context;
		this.screenWidth = Config.ScreenWidth;
		this.screenHeight = Config.ScreenHeight;
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();

		// Black at alpha 120 of 255 dims the page underneath without hiding it.
		setBackgroundColor(Color.argb(120, 0, 0, 0));
		// 面板顯示時，觸控不會傳到底下的書頁
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch that reaches the layer, so taps around the
				// box end here.
				return true;
			}
		});

		box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		addView(box);

		LinearLayout titleBar = new LinearLayout(context);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.setBackgroundColor(Color.parseColor("#FFE240"));
		box.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaled(45)));

		titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(22));
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setPadding(scaled(10), 0, 0, 0);
		// Zero width with weight 1 gives the title the space left of the 42-unit close button, so
		// a long title is cut off instead of pushing the button out.
		titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		ImageView closeButton = new ImageView(context);
		closeButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/closeButton.png")));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide is overridable, so closing runs the subclass version;
				// ObserveStudentAnswerView, for example, also stops loading.
				hide();
			}
		});
		titleBar.addView(closeButton, new LinearLayout.LayoutParams(scaled(42), scaled(42)));

		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = scaled(10);
		content.setPadding(padding, padding, padding, padding);
		box.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		buttonBar = new LinearLayout(context);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);
		buttonBar.setGravity(Gravity.CENTER);
		box.addView(buttonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Building a panel never displays it; only show does.
		setVisibility(View.GONE);
	}

	public void setScreenSize(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	/**
	 * 依 setScreenSize 的大小擺放框：寬度為畫面的 4/5(最多 maxBoxWidth 單位)，置中
	 */
	public void setSize() {
		// A 1080-wide screen with ratio 1.5 and maxBoxWidth 500 gives min(864, 750) = 750 px.
		int width = Math.min(screenWidth * 4 / 5, scaled(maxBoxWidth));
		// A screen size of 0 makes 4/5 of it 0, so the box falls back to its full maximum width.
		if (width <= 0)
			width = scaled(maxBoxWidth);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		box.setLayoutParams(params);
	}

	/**
	 * 顯示在閱讀畫面最上層
	 */
	public void show() {
		// The getParent check adds the panel only once. If mainLayout is null, the panel stays
		// detached until a later show finds it.
		if (getParent() == null && Main.mainLayout != null)
			Main.mainLayout.addView(this, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Resizing on every show picks up a screen size set while the panel was hidden.
		setSize();
		setVisibility(View.VISIBLE);
		// Raised so it lies above views added to mainLayout after it was attached.
		bringToFront();
	}

	public void hide() {
		// The panel stays in mainLayout, so the next show skips adding it again.
		setVisibility(View.GONE);
	}

	/**
	 * Creates, sizes and attaches a button to the given row, and returns it so callers can change
	 * it further.
	 */
	protected BlackTextButton addButton(LinearLayout parent, String text, int width, OnClickListener listener) {
		BlackTextButton button = new BlackTextButton(context, text);
		button.setButtonWidth(width);
		button.setSize();
		button.setOnClickListener(listener);
		parent.addView(button);
		return button;
	}

	protected TextView createText(String text, int size) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.BLACK);
		// Size is set in pixels after scaling; 20 at ratio 1.5 gives 30 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(size));
		return textView;
	}

	protected int scaled(int size) {
		// The cast cuts off the fraction, so 45 at ratio 1.33 gives 59, not 60.
		return (int) (size * scaledRatio);
	}
}
