package jalsanor.hamastars.ebook.MotherBoard.Section;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jalsanor.hamastars.ebook.EventFunction.EraseEventFunction;
import jalsanor.hamastars.ebook.EventFunction.SlideShowAddEventFunction;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class ImageSection extends Section {

	String DEV = "ImageSection";

	/** The image section draw view. */
	public ImageSectionDrawView imageSectionDrawView;

	/** The context. */
	private Context context;

	public int page;

	/** The layout for adjusting rect point. */
	public RelativeLayout layoutForRectAdjustmentPoint = null;

	/** The rect adjustment points. */
	public ImageView[] rectAdjustmentPoints = null;

	/** The index of rect adjustment points. */
	public HashMap<ImageView, Integer> indexOfRectAdjustmentPoints;

	public List<UserCreateObject> userCreateObjectList;

	public ArrayList<Object> whiteBoardObjectList;

	/**
	 * 檢查現在會將Touch事件交給父或子 true:父 false:子
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a group-discussion image section, screenshot-answer image section or whiteboard
		// view is showing, touches always go to the children so those overlays keep receiving
		// them.
		if ((Main.controller.groupDiscussImageSection != null && Main.controller.groupDiscussImageSection.getVisibility() == View.VISIBLE)
				|| (Main.controller.teachingCloudController != null && Main.controller.teachingCloudController.screenShotAnswerImageSection != null
						&& Main.controller.teachingCloudController.screenShotAnswerImageSection.getVisibility() == View.VISIBLE)
				|| (Main.controller.teachingCloudController != null
						&& Main.controller.teachingCloudController.whiteBoardView != null && Main.controller.teachingCloudController.whiteBoardView
						.getVisibility() == View.VISIBLE)) {
			return false;
		}
		// Otherwise the section takes the touch for itself in every state except none, mask and
		// shareScreenshotToSocialNetwork; in those three the adjustment-point layer and other
		// children must get the events.
		return !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none)
				&& !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.mask) && !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.shareScreenshotToSocialNetwork);
	};

	/**
	 * 更新目前EventFunction
	 */
	@Override
	public void enableDraw() {
		DebugMessage.informationLog(DEV, "enableDraw", Main.controller.currentTouchState.toString());
		// Chooses the touch listener and draw-view settings for the current touch state; a state
		// with no branch here leaves the previous listener in place.
		if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.draw) { // 繪畫模式

			// The draw view is created lazily, only by a state that needs it, and is then reused
			// across state changes.
			if (imageSectionDrawView == null) {
				imageSectionDrawView = new ImageSectionDrawView(context);
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}

			// The view can exist yet be detached, so it is re-added whenever it has no parent; a
			// freshly created view already has one and is not added twice.
			if (imageSectionDrawView.getParent() == null) {
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}
			imageSectionDrawView
					.setStrokeWidth(Main.controller.drawPaint.fontSize);

			// Brought to front so strokes draw above any user-created objects added after the
			// view.
			imageSectionDrawView.bringToFront();
			setOnTouchListener(Main.controller.drawingEventFunction);
			// With cross-page notes on, the cross-page board shares the drawing listener, has
			// erasing turned off, and is told which page this section is.
			if (Config.TwoPageCorssNoteEnable
					&& Main.controller.motherBoardContainer
							.getCrossPageMotherBoard() != null) {
				Main.controller.motherBoardContainer
						.getCrossPageMotherBoard().drawingEventFunction = Main.controller.drawingEventFunction;
				Main.controller.motherBoardContainer
						.getCrossPageMotherBoard().eraseEventFunction = null;
				Main.controller.motherBoardContainer
						.getCrossPageMotherBoard().addImageSection(this, page);
			}

		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.erase) {
			// 橡皮擦模式
			if (imageSectionDrawView == null) {
				imageSectionDrawView = new ImageSectionDrawView(context);
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}

			imageSectionDrawView.setVisibility(View.VISIBLE);
			if (imageSectionDrawView.getParent() == null) {
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}

			// The dpi buckets map to a multiplier, for example a dpi of 320 gives 2.0, so the
			// 5-pixel eraser becomes 10 pixels wide; anything under 240 keeps 1.0.
			float dpiRatio = 1.0f;
			if (Config.device_screenLayoutDpiType >= 480) {
				dpiRatio = 4.0f; // xxhdpi
			} else if (Config.device_screenLayoutDpiType >= 320) {
				dpiRatio = 2.0f; // xhdpi
			} else if (Config.device_screenLayoutDpiType >= 240) {
				dpiRatio = 1.5f; // hdpi
			} else {
				dpiRatio = 1.0f; // mdpi
			}

			imageSectionDrawView
					.setStrokeWidth((int) (5.0f * dpiRatio));
			imageSectionDrawView.setColor(Color.BLACK);
			imageSectionDrawView.bringToFront();
			// With cross-page notes, each erase switch builds a new EraseEventFunction for this
			// section and passes it to the cross-page board with the page, while the board's own
			// eraser field holds the shared controller one.
			if (Config.TwoPageCorssNoteEnable) {
				EraseEventFunction eraseEventFunction = new EraseEventFunction(context);
				setOnTouchListener(eraseEventFunction);
				if (Main.controller.motherBoardContainer
						.getCrossPageMotherBoard() != null) {
					Main.controller.motherBoardContainer
							.getCrossPageMotherBoard().drawingEventFunction = null;
					Main.controller.motherBoardContainer
							.getCrossPageMotherBoard().eraseEventFunction = Main.controller.eraseEventFunction;
					Main.controller.motherBoardContainer
							.getCrossPageMotherBoard().addImageSection(this,
									page, eraseEventFunction);
				}
			} else {
				// Without cross-page notes the shared controller eraser is used directly.
				setOnTouchListener(Main.controller.eraseEventFunction);
			}
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.stickyDraw ||
				Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.stickyText ) {
			// 便利貼
			setOnTouchListener(Main.controller.stickyAddEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.webSearch) {
			// 互動搜尋
			setOnTouchListener(Main.controller.webSearchEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.importPic) {
			// 資料來源
			setOnTouchListener(Main.controller.importPictureEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.rotation) {
			// 360度圖片旋轉
			setOnTouchListener(Main.controller.rotationAddEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.picturescroll) {
			// 動態圖片播放
			setOnTouchListener(Main.controller.pictureScrollAddEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.editText) {
			// 編輯文字
			if (imageSectionDrawView == null) {
				imageSectionDrawView = new ImageSectionDrawView(context);
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}

			if (imageSectionDrawView.getParent() == null) {
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}

			// Text-box outlines use a 3-pixel base width, for example 4.5 pixels at hdpi (240 to
			// 319) once cut to int.
			float dpiRatio = 1.0f;
			if (Config.device_screenLayoutDpiType >= 480) {
				dpiRatio = 4.0f; // xxhdpi
			} else if (Config.device_screenLayoutDpiType >= 320) {
				dpiRatio = 2.0f; // xhdpi
			} else if (Config.device_screenLayoutDpiType >= 240) {
				dpiRatio = 1.5f; // hdpi
			} else {
				dpiRatio = 1.0f; // mdpi
			}

			imageSectionDrawView
					.setStrokeWidth((int) (3.0f * dpiRatio));
			imageSectionDrawView.setColor(Color.BLACK);
			imageSectionDrawView.bringToFront();
			setOnTouchListener(Main.controller.editTextEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.addHyperlink) {
			// 新增超連結
			setOnTouchListener(Main.controller.addHyperLinkEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.shareScreenshotToSocialNetwork) {
			// 新增截圖
			if (imageSectionDrawView == null) {
				// This branch never re-attaches a detached draw view, unlike the draw and erase
				// branches.
				imageSectionDrawView = new ImageSectionDrawView(context);
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}

			// 建立編輯矩型按鈕
			if (layoutForRectAdjustmentPoint == null) {
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				layoutForRectAdjustmentPoint = new RelativeLayout(context);
				addView(layoutForRectAdjustmentPoint, layoutParameters);

				// Handle order is 0 top-left, 1 top-center, 2 top-right, 3 middle-left, 4
				// middle-right, 5 bottom-left, 6 bottom-center, 7 bottom-right, and
				// drawScreenshotSection depends on it.
				rectAdjustmentPoints = new ImageView[8];
				indexOfRectAdjustmentPoints = new HashMap<ImageView, Integer>();
				for (int i = 0; i < rectAdjustmentPoints.length; i++) {
					rectAdjustmentPoints[i] = new ImageView(context);
					rectAdjustmentPoints[i]
							.setImageDrawable(new BitmapDrawable(
									null, LoadAssetsImage
											.loadBitmap("adjustmentPoint.png")));
					rectAdjustmentPoints[i].setScaleType(ImageView.ScaleType.FIT_XY);
					rectAdjustmentPoints[i]
							.setOnTouchListener(Main.controller.rectAdjustmentPointEventFunction);
					layoutForRectAdjustmentPoint
							.addView(rectAdjustmentPoints[i]);
					// Maps each handle back to its index so the shared adjustment-point listener
					// can tell which handle was touched.
					indexOfRectAdjustmentPoints.put(rectAdjustmentPoints[i], i);
				}
			}
			// Handles start hidden on each entry to this state and stay hidden until a rectangle
			// exists.
			for (int i = 0; i < rectAdjustmentPoints.length; i++) {
				rectAdjustmentPoints[i].setVisibility(ImageView.GONE);
			}
			layoutForRectAdjustmentPoint.setVisibility(ImageView.VISIBLE);
			layoutForRectAdjustmentPoint
					.setOnTouchListener(Main.controller.shareScreenshotToSocialNetworkEventFunction);
			// 設定繪圖軌跡的大小
			float dpiRatio = 1.0f;
			if (Config.device_screenLayoutDpiType >= 480) {
				dpiRatio = 4.0f; // xxhdpi
			} else if (Config.device_screenLayoutDpiType >= 320) {
				dpiRatio = 2.0f; // xhdpi
			} else if (Config.device_screenLayoutDpiType >= 240) {
				dpiRatio = 1.5f; // hdpi
			} else {
				dpiRatio = 1.0f; // mdpi
			}

			imageSectionDrawView
					.setStrokeWidth((int) (3.0f * dpiRatio));
			imageSectionDrawView.setColor(Color.RED);
			imageSectionDrawView.bringToFront();
			// The handle layer goes in front after the draw view so handles stay above the red
			// outline.
			layoutForRectAdjustmentPoint.bringToFront();
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.materialLibrary) {
			// 素材庫
			setOnTouchListener(Main.controller.materialLibraryEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.stamp) {
			// 貼圖
			setOnTouchListener(Main.controller.stampEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.slideShow) {
			// The slideshow listener is the only one created here on demand rather than taken
			// ready-made from the controller.
			if (Main.controller.slideShowAddEventFunction == null) {
				Main.controller.slideShowAddEventFunction = new SlideShowAddEventFunction(context);
			}
			setOnTouchListener(Main.controller.slideShowAddEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.erasingPicture) {
			setOnTouchListener(Main.controller.erasingPictureEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.mask) {
			if (imageSectionDrawView == null) {
				imageSectionDrawView = new ImageSectionDrawView(context);
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}
			imageSectionDrawView.setVisibility(View.VISIBLE);

			// 建立編輯矩型按鈕
			if (layoutForRectAdjustmentPoint == null) {
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				layoutForRectAdjustmentPoint = new RelativeLayout(context);
				addView(layoutForRectAdjustmentPoint, layoutParameters);

				rectAdjustmentPoints = new ImageView[8];
				indexOfRectAdjustmentPoints = new HashMap<ImageView, Integer>();
				for (int i = 0; i < rectAdjustmentPoints.length; i++) {
					rectAdjustmentPoints[i] = new ImageView(context);
					rectAdjustmentPoints[i]
							.setImageDrawable(new BitmapDrawable(
									null, LoadAssetsImage
											.loadBitmap("adjustmentPoint.png")));
					rectAdjustmentPoints[i].setScaleType(ImageView.ScaleType.FIT_XY);
					rectAdjustmentPoints[i]
							.setOnTouchListener(Main.controller.rectAdjustmentPointEventFunction);
					layoutForRectAdjustmentPoint
							.addView(rectAdjustmentPoints[i]);
					indexOfRectAdjustmentPoints.put(rectAdjustmentPoints[i], i);
				}
			}
			for (int i = 0; i < rectAdjustmentPoints.length; i++) {
				rectAdjustmentPoints[i].setVisibility(ImageView.GONE);
			}
			layoutForRectAdjustmentPoint.setVisibility(ImageView.VISIBLE);
			layoutForRectAdjustmentPoint
					.setOnTouchListener(Main.controller.maskEventFunction);
			// 設定繪圖軌跡的大小
			float dpiRatio = 1.0f;
			if (Config.device_screenLayoutDpiType >= 480) {
				dpiRatio = 4.0f; // xxhdpi
			} else if (Config.device_screenLayoutDpiType >= 320) {
				dpiRatio = 2.0f; // xhdpi
			} else if (Config.device_screenLayoutDpiType >= 240) {
				dpiRatio = 1.5f; // hdpi
			} else {
				dpiRatio = 1.0f; // mdpi
			}

			// A new empty Rect is set on each entry so the mask box starts fresh.
			imageSectionDrawView.rect = new Rect();
			imageSectionDrawView
					.setStrokeWidth((int) (3.0f * dpiRatio));
			imageSectionDrawView.setColor(Color.RED);
			imageSectionDrawView.setFillColor(Color.YELLOW);
			imageSectionDrawView.bringToFront();
			layoutForRectAdjustmentPoint.bringToFront();
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.drawAnnotation) {

			if (imageSectionDrawView == null) {
				imageSectionDrawView = new ImageSectionDrawView(context);
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}

			if (imageSectionDrawView.getParent() == null) {
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}
			// Annotation pen width comes from the device dpi helper instead of the local dpi
			// buckets.
			imageSectionDrawView
					.setStrokeWidth(CheckDeviceLayout.getPenSizeByDeviceDpi());
			imageSectionDrawView.setColor(Color.BLACK);

			imageSectionDrawView.bringToFront();
			setOnTouchListener(Main.controller.drawingAnnotationEventFunction);
		}
		// Runs after every branch, including states this method does not handle.
		changeHintText();
	}

	public void disableDraw() {
		// The listener is always cleared, even when touch hints are off and the early return skips
		// the cross-page cleanup below.
		setOnTouchListener(null);
		if (!Config.touchHintEnable) {
			return;
		}
		if (Config.TwoPageCorssNoteEnable) {
			// Exceptions from the cross-page board lookup are ignored so disabling the touch state
			// still completes.
			try {
				if (Main.controller.motherBoardContainer
						.getCrossPageMotherBoard() != null) {
					Main.controller.motherBoardContainer
							.getCrossPageMotherBoard().drawingEventFunction = null;
					Main.controller.motherBoardContainer
							.getCrossPageMotherBoard().eraseEventFunction = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 斷續顯示目前動作
	 */
	public void changeHintText() {
		if (!Config.touchHintEnable) {
			return;
		}
		// Hints appear only while the book is being edited; draw, erase, sticky and web-search
		// states hide the hint, and states not listed here leave it as it was.
		if (GlobalSetting.isEditBook) {
			boolean isSetText = false;
			if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.draw ||
					Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.erase ||
					Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.stickyDraw ||
					Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.stickyText ||
					Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.webSearch) {
				isSetText = false;

			} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.importPic) {
				Main.controller.touchStateHint.setText("點擊畫面選擇圖片來源");
				isSetText = true;
			} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.rotation) {
				Main.controller.touchStateHint.setText("點擊畫面插入360度圖片旋轉");
				isSetText = true;
			} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.picturescroll) {
				Main.controller.touchStateHint.setText("點擊畫面插入動態播放");
				isSetText = true;
			} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.editText) {
				Main.controller.touchStateHint.setText("點擊畫面插入文字方塊");
				isSetText = true;
			}

			if (isSetText) {
				// Pulses the hint from 10% to full opacity over 700 ms and back, repeating until
				// cleared.
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
				alphaAnimation.setDuration(700);
				alphaAnimation.setRepeatCount(Animation.INFINITE);
				alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
				Main.controller.touchStateHint
						.setAnimation(alphaAnimation);
				alphaAnimation.start();
				Main.controller.touchStateHint
						.setVisibility(View.VISIBLE);
			} else {
				// Clears the animation first so a running pulse cannot keep the hint on screen
				// once it is gone.
				Main.controller.touchStateHint.clearAnimation();
				Main.controller.touchStateHint
						.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 計錄新線路
	 * 
	 * @param path
	 */
	public void setNewPath(Path path) {
		// Path calls are dropped until a touch state has created the draw view.
		if (imageSectionDrawView != null) {
			imageSectionDrawView.setNewPath(path);
		}
	}

	/**
	 * 計錄線路
	 * 
	 * @param path
	 */
	public void setPath(Path path) {
		if (imageSectionDrawView != null) {
			imageSectionDrawView.setPath(path);
		}
	}

	public void clearLinePath() {
		// Unlike the path setters, this assumes the draw view already exists.
		imageSectionDrawView.clearLinePath();
	}

	/**
	 * 根據這個矩型範圍抹除
	 * 
	 * @param rect
	 */
	public void drawEraseSection(Rect rect) {
		Log.d(DEV, "drawEraseSection");
		if (imageSectionDrawView != null) {
			imageSectionDrawView.eraseSection(rect);
		}
	}
	
	/**
	 * 根據這個矩型範圍抹除
	 * 
	 * @param rect
	 */
	public void drawEditTextSection(Rect rect) {
		// Also needs the draw view; only the editText, screenshot and mask branches of enableDraw
		// set up the stroke style used for this rectangle.
		imageSectionDrawView.eraseSection(rect);
	}

	/**
	 * 校正截圖範圍矩型
	 * 
	 * @param rect
	 */
	public void drawScreenshotSection(Rect rect) {
		// 計算比例
		// 調整矩型的寬度與高度
		float dpiRatio = CheckDeviceLayout.scaledRatioByDpi();
		// Handles are 28 units scaled by dpi, for example 56 pixels at a ratio of 2.0.
		int adjustmentPointWidth = (int) (28 * dpiRatio);
		int adjustmentPointHeight = (int) (28 * dpiRatio);
		// The handle frame is the rect grown by one handle size and shifted half a handle up and
		// left, so handle centres sit on the rect's corners and edge midpoints. For example, rect
		// (100,100)-(300,200) with 28-pixel handles gives a frame from 86 to 314 on x and 86 to
		// 214 on y, with centres at x 200 and y 150.
		int screenshotRectWidth = rect.width() + adjustmentPointWidth;
		int screenshotRectHeight = rect.height() + adjustmentPointHeight;
		int adjustmentPointLeft = rect.left - adjustmentPointWidth / 2;
		int adjustmentPointRight = adjustmentPointLeft + screenshotRectWidth;
		int adjustmentPointCenterX = (adjustmentPointLeft + adjustmentPointRight) / 2;
		int adjustmentPointTop = rect.top - adjustmentPointHeight / 2;
		int adjustmentPointBottom = adjustmentPointTop + screenshotRectHeight;
		int adjustmentPointCenterY = (adjustmentPointTop + adjustmentPointBottom) / 2;

		// 0:左上 1:中上 2:右上 3:左中 4:右中 5:左下 6:中下 7:右下
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(adjustmentPointWidth, adjustmentPointHeight);
		layoutParams.leftMargin = adjustmentPointLeft;
		layoutParams.topMargin = adjustmentPointTop;
		// Each handle needs its own LayoutParams object; reusing one would make all eight share
		// the same margins.
		rectAdjustmentPoints[0].setLayoutParams(layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(adjustmentPointWidth, adjustmentPointHeight);
		layoutParams.leftMargin = adjustmentPointCenterX - adjustmentPointWidth / 2;
		layoutParams.topMargin = adjustmentPointTop;
		rectAdjustmentPoints[1].setLayoutParams(layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(adjustmentPointWidth, adjustmentPointHeight);
		layoutParams.leftMargin = adjustmentPointRight - adjustmentPointWidth;
		layoutParams.topMargin = adjustmentPointTop;
		rectAdjustmentPoints[2].setLayoutParams(layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(adjustmentPointWidth, adjustmentPointHeight);
		layoutParams.leftMargin = adjustmentPointLeft;
		layoutParams.topMargin = adjustmentPointCenterY - adjustmentPointHeight / 2;
		rectAdjustmentPoints[3].setLayoutParams(layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(adjustmentPointWidth, adjustmentPointHeight);
		layoutParams.leftMargin = adjustmentPointRight - adjustmentPointWidth;
		layoutParams.topMargin = adjustmentPointCenterY - adjustmentPointHeight / 2;
		rectAdjustmentPoints[4].setLayoutParams(layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(adjustmentPointWidth, adjustmentPointHeight);
		layoutParams.leftMargin = adjustmentPointLeft;
		layoutParams.topMargin = adjustmentPointBottom - adjustmentPointHeight;
		rectAdjustmentPoints[5].setLayoutParams(layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(adjustmentPointWidth, adjustmentPointHeight);
		layoutParams.leftMargin = adjustmentPointCenterX - adjustmentPointWidth / 2;
		layoutParams.topMargin = adjustmentPointBottom - adjustmentPointHeight;
		rectAdjustmentPoints[6].setLayoutParams(layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(adjustmentPointWidth, adjustmentPointHeight);
		layoutParams.leftMargin = adjustmentPointRight - adjustmentPointWidth;
		layoutParams.topMargin = adjustmentPointBottom - adjustmentPointHeight;
		rectAdjustmentPoints[7].setLayoutParams(layoutParams);

		// 畫出截圖矩型
		imageSectionDrawView.eraseSection(rect);
	}

	/**
	 * Hit-tests only visible user objects, and userCreateObjectList must not be null; every one of
	 * its entries must also be a View.
	 */
	public void prePareErase(Rect rect) {
		for (UserCreateObject userCreateObject : userCreateObjectList) {
			if (((View) userCreateObject).getVisibility() == View.VISIBLE) {
				userCreateObject.hitTest(rect);
			}
		}

		// Whiteboard objects may be null as a list, and only entries that are UserCreateObject are
		// tested, whatever their visibility.
		if (whiteBoardObjectList != null) {
			for (int i = 0; i < whiteBoardObjectList.size(); i++) {
				if (whiteBoardObjectList.get(i) instanceof UserCreateObject) {
					((UserCreateObject) whiteBoardObjectList.get(i))
							.hitTest(rect);
				}
			}
		}
	}

}
