package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 基本對話框：上方一列、中間一列(標題列與可捲動的內容)、下方一列。
 * 標題列左邊是標題，右邊是關閉鈕(closeButton)；標題列本身可由 getMiddleBarLayout 放入其他按鈕。
 * 尺寸由 setSize 或 setSizeWithoutScale 設定，單位與 AnnotationBasicDialogView 相同：
 * 左右邊框各 14、上下邊框各 15、標題列 45(皆乘上縮放比例)。
 * 對話框預設吃掉落在它身上的觸控，讓底下的書頁不會被點到；不需要時以 setOnTouchListener(null) 取消。
 */
public class BasicDialogView extends FrameLayout {
	private Context context = null;
	private int width = 0;
	private int height = 0;
	private int contentWidth = 0;
	private int contentHeight = 0;
	private LinearLayout dialogLayout = null;
	private LinearLayout topLayout = null;
	private ImageView topBarLeftImage = null;
	private ImageView topBarMiddleImage = null;
	private ImageView topBarRightImage = null;
	private LinearLayout middleLayout = null;
	private LinearLayout middleLeftContentLayout = null;
	private RelativeLayout middleRightContentLayout = null;
	private ImageView middleLeftImage = null;
	private ImageView middleRightImage = null;
	private ScrollView contentScrollView = null;
	private FrameLayout contentFrameLayout = null;
	private TextView titleTextView = null;
	/** 關閉鈕，由使用的 view 設定 OnClickListener */
	public RelativeLayout closeButton = null;
	private LinearLayout bottomLayout = null;
	private ImageView bottomBarLeftImage = null;
	private ImageView bottomBarRightImage = null;
	private ImageView bottomBarMiddleImage = null;

	/** 標題文字大小(縮放前的單位) */
	private final float titleTextSize = 22;

	public BasicDialogView(Context context) {
		super(context);
		this.context = context;
		build();

		// 對話框預設攔下觸控，避免點到底下的書頁
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * 在建構子中呼叫，建完後每個欄位都不是 null。
	 */
	private void build() {
		dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(dialogLayout, params);

		topLayout = new LinearLayout(context);
		topLayout.setBackgroundColor(Color.parseColor("#FFE240"));
		topLayout.setOrientation(LinearLayout.HORIZONTAL);
		dialogLayout.addView(topLayout);

		middleLayout = new LinearLayout(context);
		middleLayout.setBackgroundColor(Color.parseColor("#FFE240"));
		middleLayout.setOrientation(LinearLayout.HORIZONTAL);
		dialogLayout.addView(middleLayout);

		bottomLayout = new LinearLayout(context);
		bottomLayout.setBackgroundColor(Color.parseColor("#FFE240"));
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		dialogLayout.addView(bottomLayout);

		topBarLeftImage = new ImageView(context);
		topLayout.addView(topBarLeftImage);
		topBarMiddleImage = new ImageView(context);
		topLayout.addView(topBarMiddleImage);
		topBarRightImage = new ImageView(context);
		topLayout.addView(topBarRightImage);

		middleLeftImage = new ImageView(context);
		middleLayout.addView(middleLeftImage);

		middleLeftContentLayout = new LinearLayout(context);
		middleLeftContentLayout.setOrientation(LinearLayout.VERTICAL);
		middleLayout.addView(middleLeftContentLayout);

		// 標題列：先加入，所以在捲動內容的上方
		middleRightContentLayout = new RelativeLayout(context);
		middleLeftContentLayout.addView(middleRightContentLayout);

		titleTextView = new TextView(context);
		titleTextView.setTextColor(Color.BLACK);
		titleTextView.setSingleLine(true);
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);
		titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		middleRightContentLayout.addView(titleTextView);

		closeButton = new RelativeLayout(context);
		closeButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/closeButton.png")));
		middleRightContentLayout.addView(closeButton);

		contentScrollView = new ScrollView(context);
		contentScrollView.setBackgroundColor(Color.WHITE);
		contentScrollView.smoothScrollTo(0, 0);
		contentScrollView.setFillViewport(true);
		middleLeftContentLayout.addView(contentScrollView);

		contentFrameLayout = new FrameLayout(context);
		contentScrollView.addView(contentFrameLayout);

		middleRightImage = new ImageView(context);
		middleLayout.addView(middleRightImage);
		bottomBarLeftImage = new ImageView(context);
		bottomLayout.addView(bottomBarLeftImage);
		bottomBarMiddleImage = new ImageView(context);
		bottomLayout.addView(bottomBarMiddleImage);
		bottomBarRightImage = new ImageView(context);
		bottomLayout.addView(bottomBarRightImage);

		setSize();
	}

	/**
	 * 設定標題文字
	 */
	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	/**
	 * 設定對話框在整個 view 中的位置(例如 Gravity.CENTER)
	 */
	public void setDialogGravity(int gravity) {
		LayoutParams layoutParams = (LayoutParams) dialogLayout.getLayoutParams();
		layoutParams.gravity = gravity;
		dialogLayout.setLayoutParams(layoutParams);
	}

	/**
	 * 標題列，可放入其他按鈕(關閉鈕靠右)
	 */
	public RelativeLayout getMiddleBarLayout() {
		return middleRightContentLayout;
	}

	public FrameLayout getContent() {
		return this.contentFrameLayout;
	}

	public int getContentWidth() {
		return this.contentWidth;
	}

	public int getContentHeight() {
		return this.contentHeight;
	}

	/** 未縮放的對話框寬度(由 calculateNonScaledSize 算出)，或 setToTargetSize 給的像素寬度 */
	public int getDialogWidth() {
		return this.width;
	}

	/** 未縮放的對話框高度(由 calculateNonScaledSize 算出)，或 setToTargetSize 給的像素高度 */
	public int getDialogHeight() {
		return this.height;
	}

	/**
	 * 由外框大小(像素)扣掉邊框與標題列得到內容大小，例如縮放比 2、400x300 得到內容 344x150。
	 * 之後以 setSizeWithoutScale 套用。
	 */
	public void setToTargetSize(int targetWidth, int targetHeight) {
		float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		width = targetWidth;
		height = targetHeight;
		contentWidth = width - ((int) (14 * scaledRatio) + (int) (14 * scaledRatio));
		contentHeight = height - ((int) (15 * scaledRatio) + (int) (15 * scaledRatio)) - (int) (45 * scaledRatio);
		contentFrameLayout.setLayoutParams(new ScrollView.LayoutParams(contentWidth, contentHeight));
	}

	/**
	 * 量內容的自然大小，加上邊框與標題列後除以 dpi 比例，得到未縮放的對話框大小。
	 */
	public void calculateNonScaledSize() {
		float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		contentFrameLayout.measure(0, 0);
		width = (int) ((contentFrameLayout.getMeasuredWidth() + ((int) (14 * scaledRatio) + (int) (14 * scaledRatio))) / scaledRatio);
		height = (int) ((contentFrameLayout.getMeasuredHeight() + ((int) (15 * scaledRatio) + (int) (15 * scaledRatio)) + (int) (45 * scaledRatio)) / scaledRatio);
		contentWidth = contentFrameLayout.getMeasuredWidth();
		contentHeight = contentFrameLayout.getMeasuredHeight();
	}

	/**
	 * 依最近一次設定的內容大小排版，外框以 dpi 比例縮放，不重新量內容。
	 */
	public void setSizeWithoutScale() {
		layoutFrame(CheckDeviceLayout.scaledRatioByDpi());
	}

	/**
	 * 依對話框未縮放大小與螢幕大小的比例排版；先量內容，外框各列配合內容的寬高。
	 */
	public void setSize() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		float[] ratioArray = CheckDeviceLayout.scaledRatioOfView(width, height, display.getWidth(), display.getHeight());

		contentFrameLayout.measure(0, 0);
		contentWidth = contentFrameLayout.getMeasuredWidth();
		contentHeight = contentFrameLayout.getMeasuredHeight();
		layoutFrame(ratioArray[1]);
	}

	/**
	 * 以 ratio 縮放邊框、標題列與關閉鈕，內容區用 contentWidth x contentHeight。
	 */
	private void layoutFrame(float ratio) {
		int sideBarWidthScaled = (int) (14 * ratio);
		int middleBarHeightScaled = (int) (45 * ratio);
		int topBottomBarHeightScaled = (int) (15 * ratio);
		int buttonSize = (int) (42 * ratio);

		topBarLeftImage.setLayoutParams(new LinearLayout.LayoutParams(sideBarWidthScaled, topBottomBarHeightScaled));
		topBarMiddleImage.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, topBottomBarHeightScaled));
		topBarRightImage.setLayoutParams(new LinearLayout.LayoutParams(sideBarWidthScaled, topBottomBarHeightScaled));

		middleLeftImage.setLayoutParams(new LinearLayout.LayoutParams(sideBarWidthScaled, contentHeight + middleBarHeightScaled));
		middleRightContentLayout.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, middleBarHeightScaled));

		// 關閉鈕在標題列右邊，垂直置中後往上移半個上邊框，與 AnnotationBasicDialogView 相同
		RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		closeButtonLayoutParams.topMargin = ((topBottomBarHeightScaled / 2 + middleBarHeightScaled) - buttonSize) / 2 - topBottomBarHeightScaled / 2;
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(closeButtonLayoutParams);

		// 標題佔關閉鈕左邊的空間
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				Math.max(0, contentWidth - buttonSize - (int) (6 * ratio)), middleBarHeightScaled);
		titleLayoutParams.leftMargin = (int) (6 * ratio);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleTextView.setLayoutParams(titleLayoutParams);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * ratio);

		contentScrollView.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, contentHeight));
		contentFrameLayout.setLayoutParams(new ScrollView.LayoutParams(contentWidth, contentHeight));

		middleRightImage.setLayoutParams(new LinearLayout.LayoutParams(sideBarWidthScaled, contentHeight + middleBarHeightScaled));

		bottomBarLeftImage.setLayoutParams(new LinearLayout.LayoutParams(sideBarWidthScaled, topBottomBarHeightScaled));
		bottomBarMiddleImage.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, topBottomBarHeightScaled));
		bottomBarRightImage.setLayoutParams(new LinearLayout.LayoutParams(sideBarWidthScaled, topBottomBarHeightScaled));
	}
}
