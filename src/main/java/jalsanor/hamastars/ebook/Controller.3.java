package jalsanor.hamastars.ebook;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.List;
import jalsanor.hamastars.ebook.EventFunction.AddHyperLinkEventFunction;
import jalsanor.hamastars.ebook.EventFunction.DrawingAnnotationEventFunction;
import jalsanor.hamastars.ebook.EventFunction.DrawingEventFunction;
import jalsanor.hamastars.ebook.EventFunction.EditTextEventFunction;
import jalsanor.hamastars.ebook.EventFunction.EraseEventFunction;
import jalsanor.hamastars.ebook.EventFunction.ErasingPictureEventFunction;
import jalsanor.hamastars.ebook.EventFunction.ImportPictureEventFunction;
import jalsanor.hamastars.ebook.EventFunction.MaskEventFunction;
import jalsanor.hamastars.ebook.EventFunction.MaterialLibraryEventFunction;
import jalsanor.hamastars.ebook.EventFunction.MultiDrawingEventFunction;
import jalsanor.hamastars.ebook.EventFunction.PictureScrollAddEventFunction;
import jalsanor.hamastars.ebook.EventFunction.RectAdjustmentPointEventFunction;
import jalsanor.hamastars.ebook.EventFunction.RotationAddEventFunction;
import jalsanor.hamastars.ebook.EventFunction.ShareScreenshotToSocialNetworkEventFunction;
import jalsanor.hamastars.ebook.EventFunction.StampEventFunction;
import jalsanor.hamastars.ebook.EventFunction.StickyAddEventFunction;
import jalsanor.hamastars.ebook.EventFunction.WebSearchEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.ImageCache;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.MessageDialog.ErrorMessage;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.view.multidraw.MultiDrawController;
import jalsanor.hamastars.ebook.view.multidraw.MultiDrawingBoard;

/***
 * 控制類別:負責各項主要控制功能。</br>
 * 1.按鈕控制功能。</br>
 */
public class Controller {
	String DEV = "Controller";
	private GlobalSetting.ScreenShotState screenShotState = GlobalSetting.ScreenShotState.Send;

	private Context activity;

	// ---------Setter and Getter---------//
	public GlobalSetting.ScreenShotState getScreenShotState() {
		return screenShotState;
	}

	public void setScreenShotState(GlobalSetting.ScreenShotState screenShotState) {
		this.screenShotState = screenShotState;
	}

	public GlobalSetting.ScreenButtonState getScreenButtonState() {
		return screenButtonState;
	}

	public void setScreenButtonState(
			GlobalSetting.ScreenButtonState screenButtonState) {
		this.screenButtonState = screenButtonState;
	}

	/**
	 * Builds a handler only for buttons that the ButtonController defines, so a missing button
	 * leaves its handler null. buttonController must be set before this call. The rect adjustment
	 * handler is always created.
	 */
	public void initialWhiteBoardEventFunction() {
		if (buttonController.drawButton_red != null
				|| buttonController.drawButton_black != null
				|| buttonController.drawButton_blue != null)
			drawingEventFunction = new DrawingEventFunction(activity);

		if (buttonController.multiDrawingButton != null)
			multiDrawingEventFunction = new MultiDrawingEventFunction(activity);

		if (buttonController.eraseButton != null)
			eraseEventFunction = new EraseEventFunction(activity);

		// Paste and text box share a single sticky handler.
		if (buttonController.pasteButton != null
				|| buttonController.textboxButton != null)
			stickyAddEventFunction = new StickyAddEventFunction();

		if (buttonController.webSearchButton != null)
			webSearchEventFunction = new WebSearchEventFunction();

		if (buttonController.importPictureButton != null
				|| buttonController.insertFileButton != null)
			importPictureEventFunction = new ImportPictureEventFunction(
					activity);

		if (buttonController.erasingPictureButton != null)
			erasingPictureEventFunction = new ErasingPictureEventFunction(
					activity);

		if (buttonController.shareScreenshotToSocialNetworkButton != null)
			shareScreenshotToSocialNetworkEventFunction = new ShareScreenshotToSocialNetworkEventFunction(
					activity);

		rectAdjustmentPointEventFunction = new RectAdjustmentPointEventFunction();
		if (buttonController.textboxButton != null)
			editTextEventFunction = new EditTextEventFunction(activity);

		if (buttonController.addRotationObjectButton != null)
			rotationAddEventFunction = new RotationAddEventFunction();

		if (buttonController.addPictureScrollObjectButton != null)
			pictureScrollAddEventFunction = new PictureScrollAddEventFunction();

		if (buttonController.addHyperlinkButton != null)
			addHyperLinkEventFunction = new AddHyperLinkEventFunction(activity);

		if (buttonController.materialLibraryButton != null) {
			materialLibraryEventFunction = new MaterialLibraryEventFunction(
					activity);
		}
		if (buttonController.stampButton != null) {
			stampEventFunction = new StampEventFunction(activity);
		}
		if (buttonController.maskButton != null) {
			maskEventFunction = new MaskEventFunction(activity);
		}
		if (buttonController.annotationButton != null) {
			drawingAnnotationEventFunction = new DrawingAnnotationEventFunction(
					activity);
		}

	}

	/**
	 * Only created when the multi-drawing button exists. Call this after
	 * initialWhiteBoardEventFunction so that the touch listener is not null, and after
	 * setMainLayout and setMotherBoardContainer.
	 */
	public void initialMultiDrawingBoard() {
		if (buttonController.multiDrawingButton != null) {
			multiDrawingBoard = new MultiDrawingBoard(activity);
			multiDrawingBoard.setBackgroundColor(Color.WHITE);
			multiDrawingBoard.setVisibility(View.GONE);
			multiDrawingBoard.setOnTouchListener(multiDrawingEventFunction);
			multiDrawController = new MultiDrawController(multiDrawingBoard);
			multiDrawingBoardParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			mainLayout.addView(multiDrawingBoard, multiDrawingBoardParams);
			// Fits the board inside the container while keeping the page aspect ratio, and uses
			// two page widths in double-page modes. For a 1280x800 container and a 768x1024 single
			// page, the scales are 0.78 for height and 1.67 for width, so 0.78 is used. That gives
			// 600x800, with leftMargin 340 and topMargin 0.
			if (Config.initialPlayMode == GlobalSetting.PlayMode.doublePage
					|| Config.initialPlayMode == GlobalSetting.PlayMode.doublePageExam) {
				double heightScale = (double) (motherBoardContainer
						.getLayoutHeight()) / Main.motherBoardHeight;
				double widthScale = (double) (motherBoardContainer
						.getLayoutWidth()) / (Main.motherBoardWidth * 2.0);
				double useScale = Math.min(heightScale, widthScale);
				multiDrawingBoardParams.width = (int) (Main.motherBoardWidth * 2 * useScale);
				multiDrawingBoardParams.height = (int) (Main.motherBoardHeight * useScale);
			} else {
				double heightScale = (double) (motherBoardContainer
						.getLayoutHeight()) / Main.motherBoardHeight;
				double widthScale = (double) (motherBoardContainer
						.getLayoutWidth()) / Main.motherBoardWidth;
				double useScale = Math.min(heightScale, widthScale);
				multiDrawingBoardParams.width = (int) (Main.motherBoardWidth * useScale);
				multiDrawingBoardParams.height = (int) (Main.motherBoardHeight * useScale);
			}
			multiDrawingBoardParams.leftMargin = (motherBoardContainer
					.getLayoutWidth() - multiDrawingBoardParams.width) / 2;
			multiDrawingBoardParams.topMargin = (motherBoardContainer
					.getLayoutHeight() - multiDrawingBoardParams.height) / 2;
		}
	}

	public void setMainLayout(RelativeLayout mainLayout) {
		this.mainLayout = mainLayout;
	}

	/**
	 * true selects downloaded notes, and false selects local notes.
	 */
	public void setNoteSource(boolean open) {

		if (open) {
			noteSource = GlobalSetting.NoteSource.download;
		} else {
			noteSource = GlobalSetting.NoteSource.local;
		}

	}

	/**
	 * 設定頁面資料列表，並更新頁數。
	 */
	public void setProcedureSliceList(List<GeneralProcedureSlice> procedureSliceList) {

		try {
			this.ProcedureSliceList = procedureSliceList;

			SliceCount = ProcedureSliceList.size();

		} catch (NullPointerException e) {

		}
	}

	public void setAlertDialog(AlertMessage message) {
		this.alertMessage = message;

	}

	public void setErrorMessageDialog(ErrorMessage error) {
		this.errorMessageDialog = error;
	}

	// ---------Content---------//
	public List<GeneralProcedureSlice> ProcedureSliceList;
	public RelativeLayout mainLayout;
	public AlertMessage alertMessage;
	public ErrorMessage errorMessageDialog;
	public MultiDrawController multiDrawController;
	public MultiDrawingBoard multiDrawingBoard;
	public RelativeLayout.LayoutParams multiDrawingBoardParams;
	public ShareScreenshotToSocialNetworkEventFunction shareScreenshotToSocialNetworkEventFunction;
	public StampEventFunction stampEventFunction;

	public int SheetLeftPageIndex;
	public int SheetRightPageIndex;
	public int SliceCount;
	// -------按鈕事件處理-----//
	public MaskEventFunction maskEventFunction = null;
	public DrawingEventFunction drawingEventFunction = null;
	public DrawingAnnotationEventFunction drawingAnnotationEventFunction = null;
	public EraseEventFunction eraseEventFunction = null;
	public EditTextEventFunction editTextEventFunction = null;
	public AddHyperLinkEventFunction addHyperLinkEventFunction = null;
	public WebSearchEventFunction webSearchEventFunction = null;
	public ImportPictureEventFunction importPictureEventFunction = null;
	public ErasingPictureEventFunction erasingPictureEventFunction = null;
	public RotationAddEventFunction rotationAddEventFunction = null;
	public PictureScrollAddEventFunction pictureScrollAddEventFunction = null;
	public MultiDrawingEventFunction multiDrawingEventFunction = null;
	public RectAdjustmentPointEventFunction rectAdjustmentPointEventFunction = null;
	public MaterialLibraryEventFunction materialLibraryEventFunction = null;
	public StickyAddEventFunction stickyAddEventFunction = null;

	public ButtonController buttonController = null;
	public MotherBoardContainer motherBoardContainer;
	public ImageCache imageCache;
	public MotherBoard TransparentMotherBoard;

	public GlobalSetting.NoteSource noteSource;

	public String WatermarkType;
	private GlobalSetting.ScreenButtonState screenButtonState;

	// ---------Method---------//
	public Bitmap getBackground(int lMargin, int rMargin, int width, int height) {
		Bitmap image = null;
		Bitmap newImage = null;
		image = LoadAssetsImage.loadBitmap("defaultbg.jpg");

		if (Config.platForm == GlobalSetting.PlatForm.Tablet) {
			try {
				newImage = Bitmap.createScaledBitmap(image,
						Config.ScreenWidth, Config.ScreenHeight
								- Config.systemBarHeight, false);
			} catch (OutOfMemoryError e) {
				Log.d(DEV, "getBackground OutOfMemoryError" + e.toString());
			}
		} else {
			newImage = Bitmap.createScaledBitmap(image, Config.ScreenWidth,
					Config.ScreenHeight, false);
		}

		if (newImage != null) {
			newImage = BitmapOperation.createScaledBitmap(newImage, width,
					height, true);
		}

		// createScaledBitmap may return the source bitmap itself when the size is unchanged. The
		// source is recycled only when a separate bitmap was produced, so the returned bitmap is
		// never recycled here.
		if (image != newImage) {
			image.recycle();
		}

		return newImage;
	}

	/**
	 * Renders v into a new RGB_565 bitmap at its layout-param size, measuring and laying it out
	 * exactly to that size first. When Config.createImageWhenLoadViewImage is false, v must be a
	 * MotherBoard, and its own image is returned instead.
	 */
	public Bitmap loadBitmapFromView(View v) {
		if (Config.createImageWhenLoadViewImage == true) {
			Bitmap b = null;
			try {
				b = Bitmap.createBitmap(v.getLayoutParams().width,
						v.getLayoutParams().height, Bitmap.Config.RGB_565);
				Canvas c = new Canvas(b);
				v.measure(View.MeasureSpec.makeMeasureSpec(v
						.getLayoutParams().width,
						View.MeasureSpec.EXACTLY), View.MeasureSpec
						.makeMeasureSpec(v.getLayoutParams().height,
								View.MeasureSpec.EXACTLY));
				v.layout(0, 0, v.getLayoutParams().width, v
						.getLayoutParams().height);
				v.draw(c);
			} catch (OutOfMemoryError e) {
				Log.d("onLowMemory", "ReleaseCachedImage");
				imageCache.releaseMemory();

			} catch (RuntimeException e2) {
				return null;
			}
			return b;
		} else {
			return ((MotherBoard) v).getImage();
		}
	}

	/**
	 * Same as loadBitmapFromView(View), then scales the result by zoomrate. For example, 800x600
	 * at 0.5 gives 400x300.
	 */
	public Bitmap loadBitmapFromView(View v, double zoomrate) {
		if (Config.createImageWhenLoadViewImage == true) {
			Bitmap b = null;
			try {
				b = Bitmap.createBitmap(v.getLayoutParams().width,
						v.getLayoutParams().height, Bitmap.Config.RGB_565);
				Canvas c = new Canvas(b);
				v.measure(View.MeasureSpec.makeMeasureSpec(v
						.getLayoutParams().width,
						View.MeasureSpec.EXACTLY), View.MeasureSpec
						.makeMeasureSpec(v.getLayoutParams().height,
								View.MeasureSpec.EXACTLY));
				v.layout(0, 0, v.getLayoutParams().width, v
						.getLayoutParams().height);
				v.draw(c);
				b = Bitmap.createScaledBitmap(b,
						(int) (v.getLayoutParams().width * zoomrate),
						(int) (v.getLayoutParams().height * zoomrate), false);
			} catch (OutOfMemoryError e) {
				Log.d("onLowMemory", "ReleaseCachedImage");
				imageCache.releaseMemory();

			} catch (RuntimeException e2) {
				return null;
			}
			return b;
		} else {
			return ((MotherBoard) v).getImage();
		}
	}

	public void setMotherBoardContainer(MotherBoardContainer motherBoardContainer) {
		this.motherBoardContainer = motherBoardContainer;
	}

	/**
	 * Maps a page number to its sheet, where sheet 0 holds page 0 alone and each later sheet holds
	 * an odd page and the even page after it. For p = 0, 1, 2, 3, 4 the result is 0, 1, 1, 2, 2.
	 * Negative input is not guarded against.
	 */
	public int sheetCalculate(int p) {
		int s;
		int _p;
		if (p == 0) {
			s = 0;
		} else {
			_p = p;
			if (_p % 2 == 1) {
				s = (_p / 2) + 1;
			} else {
				s = _p / 2;
			}
		}
		return s;
	}

	/**
	 * Inverse of sheetCalculate: fills SheetLeftPageIndex and SheetRightPageIndex for sheet s,
	 * using -1 for a side with no page. SliceCount must already be set through
	 * setProcedureSliceList.
	 */
	public void sheetToIndex(int s) {
		// Sheet s covers pages 2s-1 and 2s. With TurnLeft the odd page goes left, so s = 2 gives
		// left 3 and right 4. With 5 pages, s = 3 gives left 5 and right 6, and both are out of
		// range, so both become -1.
		if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft) {
			if (s == 0) {
				SheetLeftPageIndex = -1;
				SheetRightPageIndex = 0;
			} else if (Config.autoPlayRepeat && s == (SliceCount / 2 + 1)) {
				SheetLeftPageIndex = -1;
				SheetRightPageIndex = 0;
			} else {
				int right = (s) * 2;
				int left = right - 1;
				if ((left) < SliceCount) {
					SheetLeftPageIndex = left;
				} else {
					SheetLeftPageIndex = -1;
				}

				if ((right) < SliceCount) {
					SheetRightPageIndex = right;
				} else {
					SheetRightPageIndex = -1;
				}
			}
		} else {
			// The other turn side mirrors the layout: sheet 0 puts page 0 on the left, and later
			// sheets put the odd page on the right. So s = 2 gives right 3 and left 4.
			if (s == 0) {
				SheetLeftPageIndex = 0;
				SheetRightPageIndex = -1;
			} else {
				int right = s * 2;
				int left = right - 1;
				if ((left) < SliceCount) {
					SheetRightPageIndex = left;
				} else {
					SheetRightPageIndex = -1;
				}
				if ((right) < SliceCount) {
					SheetLeftPageIndex = right;
				} else {
					SheetLeftPageIndex = -1;
				}
			}
		}
		Log.d("play", "sheetToIndex: sheet=" + s + "  SheetLeftPageIndex="
				+ SheetLeftPageIndex + "  SheetRightPageIndex="
				+ SheetRightPageIndex);

	}

	/**
	 * Returns the placeholder page when the side is empty. Otherwise ProcedureSliceList must
	 * contain the index.
	 */
	public MotherBoard getRightPage() {
		if (SheetRightPageIndex != -1) {
			return ProcedureSliceList.get(SheetRightPageIndex).motherboard;
		} else {
			return TransparentMotherBoard;
		}
	}

	public MotherBoard getLeftPage() {
		if (SheetLeftPageIndex != -1) {
			return ProcedureSliceList.get(SheetLeftPageIndex).motherboard;
		} else {
			return TransparentMotherBoard;
		}
	}

	/**
	 * Creates the shared placeholder page with a 100x100 origin. It is then rescaled to half the
	 * container width, which is the size of one side of a two-page spread. motherBoardContainer
	 * must already be set.
	 */
	public void initialTransparentMotherBoard() {
		TransparentMotherBoard = new MotherBoard(activity);
		TransparentMotherBoard.setTag("nullPage");
		TransparentMotherBoard.layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		TransparentMotherBoard.layoutParams.leftMargin = 0;
		TransparentMotherBoard.layoutParams.topMargin = 0;
		TransparentMotherBoard.layoutParams.width = 100;
		TransparentMotherBoard.layoutParams.height = 100;
		TransparentMotherBoard.originX = 0;
		TransparentMotherBoard.originY = 0;
		TransparentMotherBoard.originW = 100;
		TransparentMotherBoard.originH = 100;
		TransparentMotherBoard
				.setLayoutParams(TransparentMotherBoard.layoutParams);
		TransparentMotherBoard.reScaling(
				motherBoardContainer.getContainWidth() / 2,
				motherBoardContainer.getContainHeight());
	}

	public void reScalingTransparentMotherBoard(int width, int height) {
		if (TransparentMotherBoard != null) {
			TransparentMotherBoard.reScaling(width, height);
		}
	}

	/**
	 * Rebuilds both sides of the container for sheet s. A side with no page gets the shared
	 * TransparentMotherBoard, which is created on first use.
	 */
	public void loadAndAddSheetPage(int s) {
		Log.d("play", "loadAndAddSheetPage");
		sheetToIndex(s);

		motherBoardContainer.removeLeftPage();
		motherBoardContainer.removeRightPage();

		if (SheetLeftPageIndex >= 0) {
			Log.d("DEV", "loadAndAddSheetPage left " + SheetLeftPageIndex);

			motherBoardContainer.addLeftPage(loadPage(SheetLeftPageIndex));
		} else {
			if (TransparentMotherBoard == null) {
				initialTransparentMotherBoard();
				// The watermark is installed only when the placeholder is first created. Later
				// visits only show or hide it.
				if (GlobalSetting.CheckExpireDay == 2
						&& WatermarkType.equals("TKB")) {
					TransparentMotherBoard.setCenterWaterMark();
				}
			}

			// A View can have only one parent, so the shared placeholder is detached before it is
			// added again. When both sides are empty it is moved from the left side to the right
			// side, so only the right side ends up holding it.
			if (TransparentMotherBoard.getParent() != null) {
				((RelativeLayout) TransparentMotherBoard.getParent())
						.removeView(TransparentMotherBoard);
			}

			Log.d("DEV", "loadAndAddSheetPage left null page");
			motherBoardContainer.addLeftPage(TransparentMotherBoard);
			// An empty colour string selects the default image background. A string that
			// Color.parseColor rejects falls back to the same image.
			if (Config.bookBackgroundColor.equalsIgnoreCase("")) {
				TransparentMotherBoard.setBackground(new BitmapDrawable(null,
						getBackground(
								TransparentMotherBoard.layoutParams.leftMargin,
								TransparentMotherBoard.layoutParams.topMargin,
								TransparentMotherBoard.layoutParams.width,
								TransparentMotherBoard.layoutParams.height)));
			} else {
				try {
					TransparentMotherBoard.setBackgroundColor(Color
							.parseColor(Config.bookBackgroundColor));
				} catch (IllegalArgumentException e) {
					TransparentMotherBoard
							.setBackground(new BitmapDrawable(
									null,
									getBackground(
											TransparentMotherBoard.layoutParams.leftMargin,
											TransparentMotherBoard.layoutParams.topMargin,
											TransparentMotherBoard.layoutParams.width,
											TransparentMotherBoard.layoutParams.height)));
				}
			}

			// The watermark is shown here on the left placeholder and hidden on the right one.
			// Both calls act on the same object, so the last call that runs sets the final state.
			if (GlobalSetting.CheckExpireDay == 2
					&& WatermarkType.equals("TKB")) {
				TransparentMotherBoard.showCenterWaterMark();
			}
		}
		if (SheetRightPageIndex >= 0) {
			Log.d("DEV", "loadAndAddSheetPage right " + SheetRightPageIndex);
			motherBoardContainer.addRightPage(loadPage(SheetRightPageIndex));
		} else {
			if (TransparentMotherBoard == null) {
				initialTransparentMotherBoard();
			}

			if (TransparentMotherBoard.getParent() != null) {
				((RelativeLayout) TransparentMotherBoard.getParent())
						.removeView(TransparentMotherBoard);
			}

			Log.d("DEV", "loadAndAddSheetPage right null page");
			motherBoardContainer.addRightPage(TransparentMotherBoard);
			if (Config.bookBackgroundColor.equalsIgnoreCase("")) {
				TransparentMotherBoard.setBackground(new BitmapDrawable(null,
						getBackground(
								TransparentMotherBoard.layoutParams.leftMargin,
								TransparentMotherBoard.layoutParams.topMargin,
								TransparentMotherBoard.layoutParams.width,
								TransparentMotherBoard.layoutParams.height)));
			} else {
				try {
					TransparentMotherBoard.setBackgroundColor(Color
							.parseColor(Config.bookBackgroundColor));
				} catch (IllegalArgumentException e) {
					TransparentMotherBoard
							.setBackground(new BitmapDrawable(
									null,
									getBackground(
											TransparentMotherBoard.layoutParams.leftMargin,
											TransparentMotherBoard.layoutParams.topMargin,
											TransparentMotherBoard.layoutParams.width,
											TransparentMotherBoard.layoutParams.height)));
				}
			}

			if (GlobalSetting.CheckExpireDay == 2
					&& WatermarkType.equals("TKB")) {
				TransparentMotherBoard.hideCenterWaterMark();
			}
		}

		Log.d("play", "end loadAndAddSheetPage");
	}

	/**
	 * Loads the pages of sheet s without adding them to the container.
	 */
	public void loadSheetPage(int s) {
		sheetToIndex(s);
		if (SheetLeftPageIndex >= 0) {
			Log.d("DEV", "loadPage " + SheetLeftPageIndex);

			loadPage(SheetLeftPageIndex);
		}
		if (SheetRightPageIndex >= 0) {
			Log.d("DEV", "loadPage " + SheetRightPageIndex);

			loadPage(SheetRightPageIndex);
		}
	}

}
