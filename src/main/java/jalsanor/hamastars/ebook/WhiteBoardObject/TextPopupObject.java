/*
 * Shows a tappable hotspot rectangle on a page image. A short tap toggles a draggable popup window
 * over the image section, with a title bar and HTML content in a WebView. All geometry comes from
 * the attribute dictionary: parseXml, reached through initial, turns absolute bounds into
 * fractions of InitialTargetSize, and reScaling multiplies those fractions by the current parent
 * size for both the hotspot and the popup. setImageSection and setAttributeDictionary must be
 * called before initial, because parsing and the touch handlers use both. After a confirm dialog,
 * the edit button copies the content into a new sticky note and closes the popup.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyObject;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.ClickOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.SummerNoteText;

public class TextPopupObject extends RectangleObject implements
		ReleaseAbleObject, ScaleAbleObject, WhiteboardObject, UserCreateObject {
	/**
	 * Points at this instance so the anonymous handler below can add the object itself to the
	 * section's user-created list.
	 */
	private TextPopupObject textPopupObject = null;
	private ImageSection imageSection = null;
	private Context context = null;
	private ImageView highlightView;
	/**
	 * True while the popup is attached and shown; a short tap flips it, and the close button
	 * resets it so the next tap opens the popup again.
	 */
	private boolean isOpening = false;
	/**
	 * Last raw screen coordinates seen by the drag listener; each move adds the difference from
	 * these to the popup margins.
	 */
	private float lastX;
	private float lastY;
	/**
	 * System.nanoTime of the last hotspot ACTION_DOWN, used on ACTION_UP to tell a tap from a long
	 * press.
	 */
	private long touchDownTime = 0;
	private HashMap<String, Object> attributeDictionary = null;
	/**
	 * Popup geometry in the same units as InitialTargetSize; X and Y also include outX and outY,
	 * and absent keys leave the values at 0.
	 */
	private double objX = 0, objY = 0, objW = 0, objH = 0;
	private float objR = 0;

	/**
	 * Popup geometry as fractions of InitialTargetSize, so reScaling can place the popup for any
	 * parent size.
	 */
	private double objScaleX, objScaleY, objScaleW, objScaleH;
	/**
	 * Layout params of baseLayout itself, so changing their margins moves the whole popup; both
	 * reScaling and the title drag listener write to them.
	 */
	private RelativeLayout.LayoutParams contentLayoutParams = null;
	private RelativeLayout baseLayout = null;
	private LinearLayout contentLayout = null;
	private RelativeLayout titleBar = null;
	private Button editButton = null;
	private RelativeLayout closeButton = null;
	private TextView titleView = null;
	private RelativeLayout buttonContainer = null;
	private WebView webView = null;
	private SummerNoteText htmlEditText = null;
	/**
	 * Once true, exitEditMode hides the WebView instead of showing it.
	 */
	private boolean isEdit = false;
	private String content = "";

	@SuppressLint("HandlerLeak")
	private Handler editConfirmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isEdit = true;
			attributeDictionary.put("ContentWithoutCss", content);
			if (!imageSection.userCreateObjectList.contains(textPopupObject)) {
				imageSection.userCreateObjectList.add(textPopupObject);
			}
			exitEditMode();
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler editCancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			exitEditMode();
		}
	};

	/**
	 * Builds the popup tree baseLayout > contentLayout (vertical) > titleBar, buttonContainer,
	 * webView. None of it is attached to the image section until the first tap adds baseLayout.
	 */
	public TextPopupObject(Context context) {
		super(context);
		this.context = context;
		textPopupObject = this;
		initialHighlightView();

		baseLayout = new RelativeLayout(this.context);
		contentLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		baseLayout.setLayoutParams(contentLayoutParams);

		contentLayout = new LinearLayout(this.context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.addView(contentLayout);

		titleBar = new RelativeLayout(this.context);
		// Set on the popup root rather than the title bar, so touches that reach baseLayout drag
		// the whole window.
		baseLayout.setOnTouchListener(titleTouchListener);
		contentLayout.addView(titleBar);

		titleView = new TextView(this.context);
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(titleView, titleLayoutParams);

		closeButton = new RelativeLayout(this.context);
		closeButton.setBackground(new BitmapDrawable(null, LoadAssetsImage
				.loadBitmap("popWindow" + File.separator + "closeButton.png")));
		// A 42 x 42 unit close button, scaled by the device DPI ratio.
		RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
				(int) (42 * CheckDeviceLayout.scaledRatioByDpi()),
				(int) (42 * CheckDeviceLayout.scaledRatioByDpi()));
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(closeButton, closeLayoutParams);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isOpening = false;
				imageSection.removeView(baseLayout);
			}
		});

		editButton = new Button(this.context);
		editButton.setText(Utility.getString("edit", "編輯"));
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The 50-unit right margin keeps the edit button clear of the 42-unit close button, which
		// is also aligned right.
		buttonLayoutParams.rightMargin = (int) (50 * CheckDeviceLayout
				.scaledRatioByDpi());
		titleBar.addView(editButton, buttonLayoutParams);

		// Only the positive dialog button enters edit mode; the negative button has no listener
		// and just dismisses the dialog.
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(Utility.getString("confirm", "確認"));
				builder.setMessage(Utility.getString("editConfirm",
						"進入編輯模式後，部份的文字格式將會永久失效(如文字大小)，請確認是否進入編輯模式?"));
				builder.setNegativeButton(Utility.getString("noMsg", "否"), null);
				builder.setPositiveButton(Utility.getString("yesMsg", "是"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								enterEditMode();
							}
						});
				builder.show();
			}
		});

		buttonContainer = new RelativeLayout(this.context);
		buttonContainer.setBackgroundColor(Color.LTGRAY);
		// Starts hidden; reScaling subtracts its height from the WebView only while it is visible.
		buttonContainer.setVisibility(View.GONE);
		contentLayout.addView(buttonContainer);

		webView = new WebView(this.context);
		webView.setBackgroundColor(Color.WHITE);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setVerticalScrollbarOverlay(true);
		webView.setScrollbarFadingEnabled(true);
		// Starts the WebView at 200 percent, with zoom controls off.
		webView.setInitialScale(200);

		contentLayout.addView(webView);
	}

	/**
	 * The highlight image fills the hotspot and stays GONE until a touch goes down; the tap
	 * listener is also installed here, on the hotspot itself.
	 */
	private void initialHighlightView() {
		highlightView = new ImageView(context);
		highlightView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		highlightView.setImageBitmap(LoadAssetsImage
				.loadBitmap("clickhighlight.png"));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(highlightView, lp);
		highlightView.setVisibility(View.GONE);
		setOnTouchListener(touchListener);
	}

	public void setImageSection(ImageSection imageSection) {
		this.imageSection = imageSection;
	}

	@Override
	public void setAttributeDictionary(HashMap<String, Object> dic) {
		attributeDictionary = dic;
	}

	@Override
	public void initial(int widthSize, int heightSize) {
		parentWidth = widthSize;
		parentHeight = heightSize;
		parseXml();
	}

	@Override
	public void parseXml() {
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Each ratio is a bound divided by the initial target size. For example, Location.X 200
		// with InitialTargetSize.Width 1000 gives scaleX 0.2, so a 1500-wide parent gets
		// leftMargin 300.
		scaleX = Double
				.parseDouble(attributeDictionary.get(
						"BoundaryPoint.Bounds.Location.X").toString())
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Width").toString());
		scaleY = Double
				.parseDouble(attributeDictionary.get(
						"BoundaryPoint.Bounds.Location.Y").toString())
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Height").toString());
		scaleW = Double
				.parseDouble(attributeDictionary.get(
						"BoundaryPoint.Bounds.Size.Width").toString())
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Width").toString());
		scaleH = Double
				.parseDouble(attributeDictionary.get(
						"BoundaryPoint.Bounds.Size.Height").toString())
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Height").toString());
		layoutParams.leftMargin = (int) (parentWidth * scaleX);
		layoutParams.topMargin = (int) (parentHeight * scaleY);
		layoutParams.width = (int) (parentWidth * scaleW);
		layoutParams.height = (int) (parentHeight * scaleH);

		setLayoutParams(layoutParams);

		// Rotate turns the hotspot; the separate R key turns the popup.
		if (attributeDictionary.containsKey("Rotate")) {
			setRotation(Float.parseFloat(attributeDictionary.get("Rotate")
					.toString()));
		}

		try {
			int color = Integer.parseInt(attributeDictionary.get(
					"ViewBorderBrush").toString());
			baseLayout.setBackgroundColor(color);
		} catch (Exception ex) {
			// Non-numeric or missing border color: keep the default background
		}
		// Title and ContentWithoutCss must be present, because toString on a missing key throws.
		titleView.setText(attributeDictionary.get("Title").toString());

		content = attributeDictionary.get("ContentWithoutCss").toString();
		// Loads the HTML with a null base URL, so it is shown as inline markup.
		webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

		if (attributeDictionary.containsKey("X")) {
			objX = Double.parseDouble(attributeDictionary.get("X").toString())
					+ outX;
		}
		if (attributeDictionary.containsKey("Y")) {
			objY = Double.parseDouble(attributeDictionary.get("Y").toString())
					+ outY;
		}
		if (attributeDictionary.containsKey("W")) {
			objW = Double.parseDouble(attributeDictionary.get("W").toString());
		}
		if (attributeDictionary.containsKey("H")) {
			objH = Double.parseDouble(attributeDictionary.get("H").toString());
		}
		if (attributeDictionary.containsKey("R")) {
			objR = Float.parseFloat(attributeDictionary.get("R").toString());
			baseLayout.setRotation(objR);
		}

		// Normalised the same way as the hotspot bounds, so the popup scales with the page.
		objScaleX = objX
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Width").toString());
		objScaleY = objY
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Height").toString());
		objScaleW = objW
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Width").toString());
		objScaleH = objH
				/ Double.parseDouble(attributeDictionary.get(
						"InitialTargetSize.Height").toString());
	}

	/**
	 * Replaces the stored content and marks it edited; the WebView is hidden rather than reloaded
	 * with the new text.
	 */
	public void setText(String text) {
		content = text;
		isEdit = true;
		webView.setVisibility(View.GONE);
	}

	/**
	 * Creates a sticky note of 280 x 210 units, scaled by DPI ratio and device size / 10, and
	 * centres it on screen. With ratio 1 and device size 10 the note is 280 x 210; on a 1280 x 800
	 * screen it goes to (500, 295). The note gets the popup content, the book touch state is
	 * cleared, and the popup closes.
	 */
	private void enterEditMode() {
		Main.controller.currentTouchState = GlobalSetting.CurrentTouchState.stickyText;
		int scaleX = (int) (CheckDeviceLayout.scaledRatioByDpi() * 280f / 10f * CheckDeviceLayout
				.getDeviceSize(context));
		int scaleY = (int) (CheckDeviceLayout.scaledRatioByDpi() * 210f / 10f * CheckDeviceLayout
				.getDeviceSize(context));
		StickyObject item = imageSection.addSticky(
				(Config.ScreenWidth - scaleX) / 2,
				(Config.ScreenHeight - scaleY) / 2);
		item.attributeDictionary.put("Contents", content);
		item.attributeDictionary.put("IsEdited", true);
		item.stickyView.stickyTextView.initialFromDic();
		Utility.clearBookTouchState();
		isOpening = false;
		imageSection.removeView(baseLayout);
	}

	/**
	 * Shows the WebView only if the content was never edited, restores the edit button, hides the
	 * button bar, and re-runs layout at the current parent size.
	 */
	private void exitEditMode() {
		if (isEdit) {
			webView.setVisibility(View.GONE);
		} else {
			webView.setVisibility(View.VISIBLE);
		}
		editButton.setVisibility(View.VISIBLE);
		buttonContainer.setVisibility(View.GONE);
		reScaling(parentWidth, parentHeight);
	}

	@Override
	public void reScaling(int widthSize, int heightSize) {
		parentWidth = widthSize;
		parentHeight = heightSize;
		layoutParams.leftMargin = (int) (parentWidth * scaleX);
		layoutParams.topMargin = (int) (parentHeight * scaleY);
		layoutParams.width = (int) (parentWidth * scaleW);
		layoutParams.height = (int) (parentHeight * scaleH);
		contentLayoutParams.leftMargin = (int) (parentWidth * objScaleX);
		contentLayoutParams.topMargin = (int) (parentHeight * objScaleY);
		contentLayoutParams.width = (int) (parentWidth * objScaleW);
		contentLayoutParams.height = (int) (parentHeight * objScaleH);
		baseLayout.requestLayout();

		int padding = (int) (4 * CheckDeviceLayout.scaledRatioByDpi());
		RelativeLayout.LayoutParams clParams = new RelativeLayout.LayoutParams(
				contentLayoutParams.width - padding * 2,
				contentLayoutParams.height - padding * 2);
		clParams.leftMargin = padding;
		clParams.topMargin = padding;
		contentLayout.setLayoutParams(clParams);

		// measure(0, 0) asks for unconstrained intrinsic sizes, so the title bar height is known
		// even before it has been laid out.
		titleBar.measure(0, 0);
		buttonContainer.measure(0, 0);
		int webViewHeight = contentLayoutParams.height - padding * 2
				- titleBar.getMeasuredHeight();
		if (buttonContainer.getVisibility() == View.VISIBLE) {
			webViewHeight -= buttonContainer.getMeasuredHeight();
		}
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, webViewHeight));
	}

	@Override
	public boolean deleteAsk() {
		return false;
	}

	@Override
	public HashMap<String, Object> getAttribute() {
		return attributeDictionary;
	}

	@Override
	public String getIdentifier() {
		// Requires an Identifier entry in the dictionary.
		return attributeDictionary.get("Identifier").toString();
	}

	@Override
	public int getLayerIndex() {
		// Objects without a LayerIndex are placed on layer 0.
		if (attributeDictionary.containsKey("LayerIndex")) {
			return Integer.parseInt(attributeDictionary.get("LayerIndex")
					.toString());
		} else {
			return 0;
		}
	}

	/**
	 * On down, records the time and shows the highlight. On up, it hides the highlight and toggles
	 * the popup only if the finger lifted inside the hotspot within 500 ms. It returns true so the
	 * up event is still delivered after the down.
	 */
	public OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownTime = System.nanoTime();
				ClickOperation.showHighLight(highlightView);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ClickOperation.hideHighLight(highlightView);
				// The bounds come from the layout params, with 1 pixel of slack on the low side.
				// For a 200-wide hotspot, x from -0.5 to 200 counts as inside.
				if (event.getX() > -1
						&& event.getX() <= v.getLayoutParams().width
						&& event.getY() > -1
						&& event.getY() <= v.getLayoutParams().height) {
					long diff = System.nanoTime() - touchDownTime;
					// A short tap (under 500 ms) toggles the popup
					if ((diff / 1000000) < 500) {
						if (isOpening) {
							isOpening = false;
							imageSection.removeView(baseLayout);
						} else {
							// The close button detaches baseLayout too, so it is re-added only
							// when it has no parent; adding a view that already has one throws.
							if (baseLayout.getParent() == null) {
								imageSection.addView(baseLayout);
							}
							isOpening = true;
							baseLayout.bringToFront();
						}
					}
				}
			}
			return true;
		}
	};

	/**
	 * Uses raw screen coordinates, because the view moves under the finger and local coordinates
	 * would shift with it. The page scroll view is disabled from down to up so the drag does not
	 * also scroll the page.
	 */
	public OnTouchListener titleTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			DebugMessage.errorLog("TextPopup", "onTouchEvent", "ininder~~~~");
			// Masking drops the pointer-index bits, so multi-touch actions still match the plain
			// action codes.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				int dx = (int) (event.getRawX() - lastX);
				int dy = (int) (event.getRawY() - lastY);
				lastX = event.getRawX();
				lastY = event.getRawY();
				contentLayoutParams.topMargin += dy;
				contentLayoutParams.leftMargin += dx;
				view.requestLayout();
				break;
			case MotionEvent.ACTION_DOWN:
				Main.ScrollView.setScrollEnable(false);
				lastX = event.getRawX();
				lastY = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				Main.ScrollView.setScrollEnable(true);
				break;
			}
			return true;
		}
	};

	/**
	 * This object has no backing file name, and it ignores erase, layout and delete requests;
	 * shouldDelete reports false and hitTest does nothing.
	 */
	@Override
	public String getXFileName() {
		return null;
	}

	@Override
	public void setXFileName(String value) {
	}

	@Override
	public void erase() {
	}

	@Override
	public void setLayout(int l, int t, int r, int b) {
	}

	@Override
	public void setShouldDelete(boolean value) {
	}

	@Override
	public boolean shouldDelete() {
		return false;
	}

	@Override
	public void cancleDelete() {
	}

	@Override
	public void hitTest(Rect eraserRect) {
	}

	/**
	 * Detaches only the hotspot from its parent; the popup leaves the image section through the
	 * close button or a tap.
	 */
	@Override
	public void release() {
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
