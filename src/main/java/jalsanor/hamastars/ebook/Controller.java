package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import jalsanor.hamastars.ebook.DualSync.DualSyncController;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.EventFunction.AddHyperLinkEventFunction;
import jalsanor.hamastars.ebook.EventFunction.ClickFunction;
import jalsanor.hamastars.ebook.EventFunction.DrawingAnnotationEventFunction;
import jalsanor.hamastars.ebook.EventFunction.DrawingEventFunction;
import jalsanor.hamastars.ebook.EventFunction.EditTextEventFunction;
import jalsanor.hamastars.ebook.EventFunction.EraseEventFunction;
import jalsanor.hamastars.ebook.EventFunction.ErasingPictureEventFunction;
import jalsanor.hamastars.ebook.EventFunction.ImportPictureEventFunction;
import jalsanor.hamastars.ebook.EventFunction.MaskEventFunction;
import jalsanor.hamastars.ebook.EventFunction.MaterialLibraryEventFunction;
import jalsanor.hamastars.ebook.EventFunction.MediaEventFunction;
import jalsanor.hamastars.ebook.EventFunction.MultiDrawingEventFunction;
import jalsanor.hamastars.ebook.EventFunction.PictureScrollAddEventFunction;
import jalsanor.hamastars.ebook.EventFunction.RectAdjustmentPointEventFunction;
import jalsanor.hamastars.ebook.EventFunction.RotationAddEventFunction;
import jalsanor.hamastars.ebook.EventFunction.ShareScreenshotToSocialNetworkEventFunction;
import jalsanor.hamastars.ebook.EventFunction.SlideShowAddEventFunction;
import jalsanor.hamastars.ebook.EventFunction.StampEventFunction;
import jalsanor.hamastars.ebook.EventFunction.StickyAddEventFunction;
import jalsanor.hamastars.ebook.EventFunction.WebSearchEventFunction;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.EmbeddedObject.EmbeddedObject;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyle;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyleObject;
import jalsanor.hamastars.ebook.GoEzB.Controller.GoEzBController;
import jalsanor.hamastars.ebook.GoEzB.Controller.IndexCreator;
import jalsanor.hamastars.ebook.GoEzB.View.LayerChangeView;
import jalsanor.hamastars.ebook.GroupQuestion.CountingDownLayout;
import jalsanor.hamastars.ebook.GroupQuestion.CountingDownMinLayout;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedMinView;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedView;
import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.GroupQuestion.ShowExamResultView;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.LimitedRangeObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.BookmarkMenuAdapter;
import jalsanor.hamastars.ebook.Loader.ChapterMenuAdapter;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.GifImageCache;
import jalsanor.hamastars.ebook.Loader.ImageCache;
import jalsanor.hamastars.ebook.Loader.SingleRowMenuAdapter;
import jalsanor.hamastars.ebook.Loader.TextLocationXmlPaser;
import jalsanor.hamastars.ebook.Loader.UserCreateObjectXmlParser;
import jalsanor.hamastars.ebook.Media.MediaRecorderClass;
import jalsanor.hamastars.ebook.Media.MicroPhoneController;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.MessageDialog.ErrorMessage;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.InteractiveProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoard.MouseDragDropProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.MotherBoardContainer.PageCurlMotherBoardContainer;
import jalsanor.hamastars.ebook.MotherBoardContainer.PageFlipperMotherBoardContainer;
import jalsanor.hamastars.ebook.NoteManagement.LocalNoteListView;
import jalsanor.hamastars.ebook.NoteManagement.NoteSelectListView;
import jalsanor.hamastars.ebook.NoteManagement.NotesAuthentication;
import jalsanor.hamastars.ebook.NoteManagement.SaveNewNoteView;
import jalsanor.hamastars.ebook.RandomQuestion.LocalRecordOperation;
import jalsanor.hamastars.ebook.RandomQuestion.MyFavoritePage;
import jalsanor.hamastars.ebook.RandomQuestion.RandomQuestionMain;
import jalsanor.hamastars.ebook.Record.AuthenticationDialog;
import jalsanor.hamastars.ebook.Record.LogRecord;
import jalsanor.hamastars.ebook.Record.RecordOperation;
import jalsanor.hamastars.ebook.Record.WrongQuestionMinView;
import jalsanor.hamastars.ebook.Record.WrongQuestionView;
import jalsanor.hamastars.ebook.SocialShare.InputSharedMessageLayout;
import jalsanor.hamastars.ebook.SocialShare.ScreenshotChoiceLayout;
import jalsanor.hamastars.ebook.SocialShare.SocialShareChoiceView;
import jalsanor.hamastars.ebook.SocialShare.SubScreenshotConfirmLayout;
import jalsanor.hamastars.ebook.SubTitle.SubtitleView;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.TeachingCloud.View.CreateExamBoard;
import jalsanor.hamastars.ebook.TeachingCloud.View.LesssonAnswerView;
import jalsanor.hamastars.ebook.TeachingCloud.View.MultiSelectionAnswerView;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.GroupDiscussionService;
import jalsanor.hamastars.ebook.Text.PDFTextDecoder;
import jalsanor.hamastars.ebook.Text.RichTextFormatDecoder;
import jalsanor.hamastars.ebook.Thread.BookReadCountThreadV2;
import jalsanor.hamastars.ebook.Thread.LoginThread;
import jalsanor.hamastars.ebook.TinCan.BooksJsonObject;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.ToolBar.SubToolBarView;
import jalsanor.hamastars.ebook.ToolBar.ToolBarButtonClickFunction;
import jalsanor.hamastars.ebook.ToolBar.ToolBarController;
import jalsanor.hamastars.ebook.ToolBar.ToolBarDisplayButton;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.UpLoader;
import jalsanor.hamastars.ebook.Web.UpLoaderInfo;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnnotationObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.AudioMemoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.DialogFrameObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PanoramaObject.PanoramaObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RotationImageObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sensor.SensorObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SlideshowObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.WhiteBoardObject.photo.PhotoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollObjectBase;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchChangeKeyDialogView;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchDialogView;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.database.NoteData;
import jalsanor.hamastars.ebook.database.NoteDataOperator;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.socket.EBookBroadcastReceiver;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.synchronism.CameraSurfaceView;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.synchronism.WebCamView;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.BookTurnSide;
import jalsanor.hamastars.ebook.utility.GlobalSetting.CurrentTouchState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.LanguageState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.NoteSource;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynObserveState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSyncMessage;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.LoginDialog;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;
import jalsanor.hamastars.ebook.view.AnnotationTextInputView;
import jalsanor.hamastars.ebook.view.ClassProgressView;
import jalsanor.hamastars.ebook.view.CloudmaterialView;
import jalsanor.hamastars.ebook.view.CustomEditText;
import jalsanor.hamastars.ebook.view.EditBoard;
import jalsanor.hamastars.ebook.view.ExitConfirmView;
import jalsanor.hamastars.ebook.view.FileExportView;
import jalsanor.hamastars.ebook.view.FullScreenView;
import jalsanor.hamastars.ebook.view.GalleryContainerView;
import jalsanor.hamastars.ebook.view.HelpView;
import jalsanor.hamastars.ebook.view.LoginView;
import jalsanor.hamastars.ebook.view.MaskConfirmLayout;
import jalsanor.hamastars.ebook.view.MusicRecordingLayout;
import jalsanor.hamastars.ebook.view.NumberChooser;
import jalsanor.hamastars.ebook.view.PaletteView;
import jalsanor.hamastars.ebook.view.SaveView2;
import jalsanor.hamastars.ebook.view.ScreenShotButtonBoard;
import jalsanor.hamastars.ebook.view.ScreenshotView;
import jalsanor.hamastars.ebook.view.SearchEngineView;
import jalsanor.hamastars.ebook.view.TaiwanAtoZQRCodeView;
import jalsanor.hamastars.ebook.view.TextInputView;
import jalsanor.hamastars.ebook.view.TimeoutDialogView;
import jalsanor.hamastars.ebook.view.TimerView;
import jalsanor.hamastars.ebook.view.UploadBookVIew;
import jalsanor.hamastars.ebook.view.VideoEditConfirmLayout;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawWhiteBoardView;
import jalsanor.hamastars.ebook.view.WhiteBoard.TextWhiteBoardView;
import jalsanor.hamastars.ebook.view.multidraw.FrameDrawingData;
import jalsanor.hamastars.ebook.view.multidraw.MultiDrawController;
import jalsanor.hamastars.ebook.view.multidraw.MultiDrawingBoard;

/***
 * 控制類別:負責各項主要控制功能。</br>
 * 1.按鈕控制功能。</br>
 *
 * Coordinates page-turn animation across the procedure slices: CurrentSlice indexes
 * ProcedureSliceList in single-page mode, CurrentSheet counts two-page spreads in double-page
 * mode.
 */
public class Controller {
	String DEV = "Controller";
	
	/**
	 * -1 means no slice is being interacted with, so code that uses this value as an index must
	 * check for -1 first. CurrentSlice and CurrentSheet start at 0, the first page.
	 */
	public int InteractSlice = -1; // InteractSlice == -1 represent no need to interact.
	/**
	 * Current Slice
	 */
	/** 目前插頁編號 */
	public int CurrentSlice = 0; // 目前書第幾頁
	/**
	 * Current Sheet
	 */
	public int CurrentSheet = 0;	
	
	public String KeyName = "";
	

	/**
	 * Scale factor that starts at 1, meaning no scaling. The same holds for motherBoardScaleX and
	 * motherBoardScaleY below, so sizes multiplied by them stay unchanged until layout sets real
	 * values.
	 */
	private float scaledRatio = 1;

	

	public boolean hasPatch = false;
	public boolean hasNote = false;
	
	
	public RelativeLayout wrongQuestionViewContainer = null;
	public WrongQuestionView wrongQuestionView;
	public WrongQuestionMinView wrongQuestionMinView;
	
	/**
	 * Stays null until dialogs are tracked, so code that walks this list must check for null.
	 */
	public List<View> dialogView = null;
	
	public AuthenticationDialog authenticationDialog;
	public ErrorMessage errorMessageDialog;
	public AlertMessage alertMessage;
	ProgressDialog progressDialog;
	public TimeoutDialogView timeoutDialogView;
	public SocialShareChoiceView socialShareChoiceView = null;	
	
	public InputSharedMessageLayout inputSharedMessageLayout;
	public SubScreenshotConfirmLayout subScreenshotConfirmLayout;
	
	public SaveNewNoteView saveNewNoteView = null;
	
	public RecordOperation recordOperation;
	public LocalNoteListView localNoteListView = null;
	
	/**
	 * Running count of operations. It starts at 0 and nothing here resets it.
	 */
	public int totalOperationCount = 0;
	public MaskEventFunction maskEventFunction = null;
	public MaskConfirmLayout maskConfirmLayout = null;
	public VideoEditConfirmLayout videoEditConfirmLayout = null;
	
	public EditBoard editBoardView;
	
	/** 網路攝影機模組 */
	public RelativeLayout webCamContainer;
	public CameraSurfaceView simpleCamera;
	
	public PaletteView paletteView;

	
	public FileExportView fileExportView;
	public FullScreenView fullScreenView;
	
	
	/** 主面板模組 */
	public RelativeLayout mainLayout;
	
	public GalleryContainerView galleryContainer;
	
	public MediaRecorderClass mediaRecorderClass;
	public MediaPlayer mediaPlayerForAnswerMessage = null;
	
	public MusicRecordingLayout musicRecordingLayout;
	public RelativeLayout recordingLayoutContainer;
	
	
	/** 本機存檔操作 */
	public LocalRecordOperation localRecordOperation = null;
	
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
	public GLSurfaceView openglPageTurnEffrect = null;
	public MultiDrawingEventFunction multiDrawingEventFunction = null;
	public RectAdjustmentPointEventFunction rectAdjustmentPointEventFunction = null;

	public MaterialLibraryEventFunction materialLibraryEventFunction = null;
	public CloudmaterialView cloudmaterialView;
	public SlideShowAddEventFunction slideShowAddEventFunction = null;
	
	//IME
	public TextInputView textInputView = null;
	public AnnotationTextInputView annotationTextInputView = null;
	
	public ExitConfirmView exitConfirmView = null;
	public NumberChooser numberChooser = null;
	
	public TimerView timerView = null;
	public ClassProgressView classProgressView = null;
	public TextWhiteBoardView textWhiteBoardView = null;
	public DrawWhiteBoardView drawWhiteBoardView = null;
	
	public RelativeLayout examRevisedViewContainer = null;
	public ExamRevisedView examRevisedView = null;
	public ExamRevisedMinView examRevisedMinView = null;
	
	public RelativeLayout countingDownLayoutContainer = null;
	public CountingDownLayout countingDownLayout = null;
	public CountingDownMinLayout countingDownMinLayout = null;
	
	public boolean isDrawConnectorDisabled = false;
	
	public LoginView loginViewForExam = null;
	public ShowExamResultView showExamResultView = null;
	
	public StickyAddEventFunction stickyAddEventFunction = null;
	
	
	/**
	 * Sticky object sizes saved before an orientation change so they can be put back afterwards.
	 * It is null when no rotation is pending.
	 */
	public HashMap<String, Object> allStickyObjectSizeBeforeChangeOrient = null;
	
	public Gallery singleRowMenu = null;
	public GridView gridMenu = null;
	public GridView bookmarkMenu = null;
	public ListView pdfMenu = null;
	/** 縮圖 / 選單 介面 */
	public SingleRowMenuAdapter singleRowMenuAdapter = null;
	public BookmarkMenuAdapter bookmarkMenuAdapter = null;
	public ChapterMenuAdapter chapterMenuAdapter = null;
	
	
	public DualSyncController dualSyncController = null;
	
	public SubtitleView subtitleView = null;

	public TeachingCloudController teachingCloudController = null;
	
	public GoEzBController goezbController = null;
	
	public TaiwanAtoZQRCodeView taiwanAtoZQRCodeView;
	
	public CreateExamBoard createExamBoard;
	public LesssonAnswerView lesssonAnswerView;
	public MultiSelectionAnswerView multiSelectionAnswerView;
	public LayerChangeView layerChangeView;
	public SearchEngineView searchEngine;
	//websearch dialog			
	public WebSearchDialogView webSearchDialogView = null;
	public WebSearchChangeKeyDialogView webSearchChangeKeyDialogView = null;
	
	public Timer autoSaveTimer = null;
	
	public Timer screenShotTimer;
	
	public Bitmap screenShotBitmap;
	
	public ViewFlipper toolBarFlipper = null;
	public RelativeLayout toolBar = null;
	public ScrollView toolBarScroll = null;
	public RelativeLayout exToolBar = null;
	public ScrollView exToolBarScroll = null;
	public RelativeLayout topToolBar = null;
	public HorizontalScrollView topToolBarScroll = null;
	public SubToolBarView subToolBarView = null;
	public ToolBarDisplayButton toolBarDisplayButton = null;
	public GlobalSetting.ToolBarDisplayMode toolBarDisplayMode = null;
	/**
	 * The sub toolbar starts closed. toolBarDisplayMode starts as null, so it must be set before
	 * any code switches on it.
	 */
	public GlobalSetting.SubToolBarState subToolBarState = GlobalSetting.SubToolBarState.close;
	
	public ToolBarController toolBarController = null;
	public ToolBarButtonClickFunction toolBarButtonClickFunction = null;
	/** 按鈕控制 */
	public ButtonController buttonController = null;
	
	public boolean toolBarIsShowed = false;
	
	public double motherBoardScaleX = 1.0;
	public double motherBoardScaleY = 1.0;
	
	
	//record last state attribute;
	public GlobalSetting.PlayState lastPlayState = GlobalSetting.PlayState.stop;
	public GlobalSetting.PlayMode lastPlayMode = Config.initialPlayMode;
	
	//for screenshot button
	private GlobalSetting.ScreenShotState screenShotState = GlobalSetting.ScreenShotState.Send;
	
	/**
	 * Save data grouped under a string key, each holding a list of attribute maps. Local and
	 * downloaded saves are kept apart so each can be handled on its own. Both maps are null until
	 * loaded.
	 */
	/** 記錄本機檔案 */
	public HashMap<String, List<HashMap<String, Object>>> localSaveHashtable = null;
	public HashMap<String, List<HashMap<String, Object>>> downloadSaveHashtable = null;
	
	public GlobalSetting.SyncExamButtonState syncExamButtonState = GlobalSetting.SyncExamButtonState.off;
	public GlobalSetting.TeachingCloudCreateExamButtonState teachingCloudCreateExamButtonState = GlobalSetting.TeachingCloudCreateExamButtonState.off; 
	
	/**
	 * Red here matches the default DrawPaint colour, so the colour choice and the pen start out
	 * the same.
	 */
	public GlobalSetting.DrawColor drawColor = GlobalSetting.DrawColor.red;
	
	public DrawPaint drawPaint = new DrawPaint();
	
	//flag of rect event:every book has a default state of rect object, when a book open, it will set the initial state to controller
	public boolean motherBoardTouchRectEventEnable = false;
	public boolean motherBoardMouseDragDropEventEnable = false;
	
	/**
	 * In double-page layout the left and right boards have their own flags, so one page can allow
	 * rect or drag events while the other does not.
	 */
	public boolean doublePageLeftMotherBoardTouchRectEventEnable = false;
	public boolean doublePageRightMotherBoardTouchRectEventEnable = false;
	
	public boolean doublePageLeftMotherBoardMouseDragDropEventEnable = false;
	public boolean doublePageRightMotherBoardMouseDragDropEventEnable = false;
	
	public boolean videoFullscreenMode = false;
	
	public boolean textlocationAlreadyReadDown = false;
	
	List<Object> noteList = null;
	
	public int screenWidth;
	public int screenHeight;
	private final int flingTime = 450;
	
	private final int loadCurrentObjDelayTime=100;
	final int screenShotSynTimer = 3;
	private int windowWidth = 400;
	
	/**
	 * Pen state for drawing. The palette reads and writes these fields directly, so a change to
	 * one field takes effect on the next stroke without any further call.
	 */
	public class DrawPaint{
		
		/**
		 * The default type string is compared elsewhere by value, so it must stay spelled exactly
		 * as written.
		 */
		public String type = "arbitrarily"; //default type is arbitrarily
		public int color = Color.RED;
		/**
		 * -1 means no size has been chosen yet. setDefaultPalettePen replaces it with a size based
		 * on the device dpi, so code that reads fontSize before that call must handle -1.
		 */
		public int fontSize = -1; 
		
		/**
		 * Resets only colour and size; type is left as it is. When the highlight pen is enabled,
		 * the size is five times the base size, so a base of 4 gives 20. The colour string has
		 * alpha 0x5D (93 of 255), which draws a see-through red so the page stays readable under
		 * the stroke.
		 */
		public void setDefaultPalettePen(){
			if(Config.isHighLightPenEnabled){
				fontSize = CheckDeviceLayout.getPenSizeByDeviceDpi() * 5;
				color = Color.parseColor("#5DFF0000");
			}
			else{
				fontSize = CheckDeviceLayout.getPenSizeByDeviceDpi();
				color = Color.RED;
			}
		}
		
	}
	
	
	public boolean isNoteHidden = false;
	public HashMap<String, String> watermarkImageHashMap;
	
	
	//rect change orient variables
	public HashMap<String, Object> AffectGroupDictionary;
	public HashMap<String, Object> QuestionBaseDictionary;
	public List<Object> orderedQuestionList;
	/** 插頁模組串列 */
	public List<GeneralProcedureSlice> ProcedureSliceList;
	
	public String LayoutDirection;
	/**
	 * Page indexes for the two sides of the sheet being shown.
	 */
	/**
	 * SheetRightPageIndex
	 */
	public int SheetRightPageIndex;
	/**
	 * SheetLeftPageIndex
	 */
	public int SheetLeftPageIndex;
	public int SliceCount;
	
	
	//watermark
	public String WatermarkType="Default";
	
	public String WatermarkHorizontalAlignment="Right";
	public String WatermarkVerticalAlignment="Top";
	public String CenterWatermarkStr = "";
	
	public String WatermarkStr;
	public ImageView watermark;
	public RelativeLayout watermarkContainer;
	
	public boolean AutoPlayAtStar;
	public int ErrorCount;
	public String Identifier;
	Thread TextLocationDownloadThread;
	public MotherBoard TransparentMotherBoard;
	public RelativeLayout.LayoutParams TrialLayout;
	CustomEditText accEdit;
	CustomEditText passEdit;
	public String passString;
	public AffectTable affectTable;
	/**
	 * When true, InitialChangeMode starts background music even if the play state is not play.
	 */
	public boolean autoplaybgmusic;
	public ImageView cameraImageView;
	public CustomEditText editor;
	public String examUID;
	public String externalPicturePath;
	public int externalPictureX;
	public int externalPictureY;
	Bitmap groupbackgroundImage;
	public boolean hasTextPositionDictionary;
	public HelpView helpView;
	public ImageSection imageSection;
	public MultiDrawController multiDrawController;
	public MultiDrawingBoard multiDrawingBoard;
	public RelativeLayout.LayoutParams multiDrawingBoardParams;
	public EBookBroadcastReceiver myBroadcastReceiver;
	public NoteSelectListView noteSelectListView;
	public PageTurnEffrect pageTurnEffrect;
	ProgressDialog pd;
	public ArrayList<Object> pdfbookMarkList;
	/**
	 * current PlayState
	 */
	public GlobalSetting.PlayState playState;
	public ArrayList<Object> questionList;
	/** Type written into the history records */
	public String randomQuestionV2Type;
	public long recordEndTime;
	public long recordStartTime;
	public SaveView2 saveView2;
	public ScreenShotButtonBoard screenShotButtonBoard;
	/** Sync 螢幕啟動執行緒 */
	public boolean screenShotEnable = false;
	public Thread screenShotSynThread;
	private Runnable screenShotSyn_Runnalbe;
	public GlobalSetting.ScreenshotChoice screenshotChoice;
	public ScreenshotChoiceLayout screenshotChoiceLayout;
	public RelativeLayout searchEngineContainer;
	public HashMap<String, Integer> serialNumList;
	public ShareScreenshotToSocialNetworkEventFunction shareScreenshotToSocialNetworkEventFunction;
	public String sharedMessage;
	Handler socketHandler;
	public StampEventFunction stampEventFunction;
	/** 縮圖 hashtable (String,View) */
	public HashMap<String, View> thumbnailView;
	public String typeOfHyperlink;
	
	public ImageSection groupDiscussImageSection = null;
	private boolean isInGroupDiscussAnswer = false;
	public TinCanUpLoader tinCanUpLoader = null;
	public String langParam=Locale.getDefault().getCountry().equals("US") ? "&Lang=Eng" : "";
	private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg){
    		if(msg.getData().getString("type").equals("loadTextLocationXML Success")) {
    			
    			progressDialog.dismiss();
    			TextLocationDownloadThread.interrupt();
    			textlocationAlreadyReadDown = true;
    			if (searchEngine.getParent() == null) {
    				searchEngineContainer.addView(searchEngine);
    				searchEngineContainer.bringToFront();
    			} else {
    				searchEngineContainer.removeView(searchEngine);
    			}
    		}
			else if(msg.getData().getString("type").equals("loadPageWBObj")){
				loadPageWBObj(CurrentSlice);
				onPageIndexChangeStart();
			}

    		super.handleMessage(msg);
    	}
    	
    };
	Animation.AnimationListener ViewFlipperListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if(Config.loadCurrentWhiteboardObjectEnable == true) {
	            Message msg = new Message();
	            Bundle mData = new Bundle();
	            mData.putString("type", "loadPageWBObj");
	            msg.setData(mData);
	            handler.sendMessageDelayed(msg,loadCurrentObjDelayTime); 
			}
		}
	};
	private Handler delayHandler;

    {
        delayHandler = new Handler() {
            public void handleMessage(Message msg) {
            	
        		Log.d("20140212","電子書發出browserSyncMessageRequestURL, browserSyncMessageRequestBrowserScroll");
            	
            	MessagePackage mp = new MessagePackage();
                mp.addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageRequestURL, "");
                MessagePackageController.sendMessageToServer(activity, mp);
                
                MessagePackage mp1 = new MessagePackage();
                mp1.addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageRequestBrowserScroll, "");
                MessagePackageController.sendMessageToServer(activity, mp1);
            }
        };

    }
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			Log.d(DEV, "inFromLeftAnimationListener Start");
			motherBoardContainer.animationStart();
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			Log.d(DEV, "inFromLeftAnimationListener End");
			motherBoardContainer.animationEnd();
		}
	};
	String apaZipFilePath = null;
	String ipaZipFilePath = null;
	String cate = "0";
	
	//handler message codes
	public final int LOGIN_OK = 1;
	public final int LOGIN_CANCEL = 2;
	public final int PD_Hide = 3;
	public final int PD_Show = 4;
	public final int APA_Upload = 5;
	public final int publish_Success = 18;
	public final int PD_Progress = 7;
	public final int book_publish_change = 8;
	public final int ReStart = 32;
	public final int BookExist = 33;
	public final int BookNotExist = 34;
	
	Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    new ToastMsg(activity, Config.StringsDic.get("loginerror"));
                    break;
                case LOGIN_OK:
                    new ToastMsg(activity, Config.StringsDic.get("loginsuccess"));
                    exportEBookDialog();
                    break;
                default:
                    break;
            }
        }
    };
	Handler finishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case publish_Success: {
                    ArrayList uploadFileList = (ArrayList) msg.obj;
                    if (uploadFileList != null) {
                        new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("releaseSuccessfully", "成功發佈"));
                        pd = new ProgressDialog(activity);
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd.setMessage(jalsanor.hamastars.ebook.utility.Utility.getString("onProcessing", "處理中..."));
                        pd.setCancelable(false);
                        pd.show();
                        callTransWebservice(uploadFileList);
                        FliperBookCase.fliperBookCase.initialBook();
                    }

                    break;
                }
            }
        }

    };
	public Handler publishHandler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case LOGIN_OK:
					LoginThread lt = new LoginThread(activity);
					lt.outterhandler=loginHandler;
					lt.start();
					break;
				case ReStart: {
					if(pd != null)
						pd.dismiss();
					release();
					Config.setTargetDirectoryPath(Config.getTargetDirectoryPath());
					((Activity) activity).recreate();
					break;
				}
				case LOGIN_CANCEL:
					break;
				case PD_Progress:{
					String obj = msg.obj.toString();
					try {
						pd.setProgress(Integer.parseInt(obj));
					}catch (NumberFormatException e){

					}
					break;
				}
				case PD_Hide:
					pd.hide();
					break;
				case PD_Show:
					Log.d(DEV, "pd_show");
					pd.show(); 
					break;
				case APA_Upload: {
					UpLoader up2 = new UpLoader(activity);
					up2.finishHandler = finishHandler;
					if (apaZipFilePath != null) {
						up2.addUploadData(Config.HOST_URL + "upload/FileFunction/EditorUpload.ashx", apaZipFilePath, "Android電子書");
						apaZipFilePath = null;
					}
					up2.setNeedDeleteFile(false);
					up2.uploadFile();
					break;
				}
				case book_publish_change: {
					File isEitBook =new File(Config.getTargetDirectoryPath()+"/"+Config.isEditBook);
					if (isEitBook.exists())
						if (isEitBook.delete()){
							File doneEditbook= new File(Config.getTargetDirectoryPath()+"/"+Config.doneEditBook);
							try {
								doneEditbook.createNewFile();
							} catch (IOException e) {
								Log.e(DEV, "Save error in createNewFile doneEditBook, " + e.toString());
							}
						}

					updateBookMarkInBookCase();
					break;
				}
				case BookExist: {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("檔案已重覆");
					builder.setMessage("是否覆蓋");
					builder.setPositiveButton(jalsanor.hamastars.ebook.utility.Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startLogin();
						}
					});
					builder.setNegativeButton(jalsanor.hamastars.ebook.utility.Utility.getString( "cancelMsg", "取消"), null);
					builder.show();
					break;
				}
				case BookNotExist: {
					startLogin();
					break;
				}
			}
		}
	};
	String newName = "";
	private Handler timeoutHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					timeoutDialogView.setTimeCount(GlobalSetting.timerCount);
					timeoutDialogView.setVisibility(View.VISIBLE);
					break;					
				case 1:
					if(timeoutDialogView.getVisibility()!=View.VISIBLE)
						timeoutDialogView.setVisibility(View.VISIBLE);
					timeoutDialogView.setTimeCount(GlobalSetting.timerCount);
					break;				
				case 2:
					try
					{
						timeoutDialogView.setVisibility(View.GONE);
						((Activity) activity).setResult(1);
						((Activity) activity).finish();
					} 
					catch(Exception e){}
					
					break;
			}

		}
	};
	private Handler progressDialogHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
				case 0:
					progressDialog.hide();
					break;
				case 1:
					progressDialog.show();
					break;
				case 2:
					String path=msg.obj.toString();
					if(GlobalSetting.currentProcedureSlice!=null && GlobalSetting.currentProcedureSlice.motherboard!=null) {
						Log.d("aab", "GlobalSetting.currentProcedureSlice");
						GlobalSetting.currentProcedureSlice.addExternalVideo(path);
					}else {
						Log.d("aab", "currentProcedureSlice");
						currentProcedureSlice().addExternalVideo(path);
					}
					break;
					
			}
			super.handleMessage(msg);

		}
	};
	public String teacherID = "";
	// 0: download failed, 1: discussion XML received, 2: background bitmap loaded, 3: use default background
	Handler groupHandler = new Handler(){
		@Override
        public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("downloadFailed", "取得失敗"));
				break;
			case 1:
				
            	GroupDiscussXmlParser groupDiscussXmlParser =null;
            	try {
        			SAXParserFactory factory = SAXParserFactory.newInstance();
        			SAXParser parser = factory.newSAXParser();
        			InputStream input = new ByteArrayInputStream(msg.obj.toString().getBytes());
        			GroupDiscussXmlParser parsedHandler = new GroupDiscussXmlParser();
        			parser.parse(input, parsedHandler);
        			groupDiscussXmlParser = parsedHandler;
        
        		} catch (IOException e) {
        		} catch (SAXException e) {
        		} catch (ParserConfigurationException e) {
        		}
            	
            	if(groupDiscussXmlParser != null){
            		HashMap<String,String> parseResult = groupDiscussXmlParser.getGroupDiscussData();
            		final String url = parseResult.get("imgUrl");
            		teacherID = parseResult.get("Teacher_ID");
            		if(url != null && !url.equals("")){
            			new Thread(new Runnable() {
        					@Override
        					public void run() {
        						Message m = new Message();
        						Bitmap b = FileOperation.getUrlBitMap(url);
        						if(b == null)
        							m.what = 0;
        						else{
        							m.what = 2;
        							m.obj = b;
        						}
    							groupHandler.sendMessage(m);
        					}
        				}).start();
            		}else{
						Message m = new Message();
						m.what = 0;
						groupHandler.sendMessage(m);
            		}
            	}
				break;
			case 2:
				groupbackgroundImage =  (Bitmap) msg.obj;
				if(groupDiscussImageSection!=null){
					for(int i=0;i<groupDiscussImageSection.getChildCount();i++)
						groupDiscussImageSection.getChildAt(i).setVisibility(View.INVISIBLE);
				}
				
				buidGroupDiscuss();
				break;
			case 3:
				groupbackgroundImage = LoadAssetsImage.loadBitmap("groupDiscussBG.jpg", Bitmap.Config.RGB_565);
				buidGroupDiscuss();
				break;
			default:
				new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("downloadFailed", "取得失敗"));
				break;
			}
		}
    };
	Handler uploadGroupDiscussPicHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				new ToastMsg(activity, Config.StringsDic.get("uploadFailed"));
				break;
			case 1:
				
				if(GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Teacher){
					new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("topicDeliverSuccessfully", "討論題目送出成功!"));
				}else{
					new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("discussionDeliveredSuccessfully", "討論結果送出成功!"));
				}
				
				break;
			}
		}
	};
	Handler groupDiscussResultHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what==0)	{
				new ToastMsg(activity, Config.StringsDic.get("viewResultsFail"));
			}
				if(msg.what==1){
					String guid_Str=String.valueOf(msg.obj);
					String navigateURL=Config.HOST_URL+"LearningRecord/html/GroupDiscussion_Reply.aspx?DiscussID="+guid_Str+"&Teacher="+GlobalSetting.Account+"&v=m";
					if(GlobalSetting.isLogIn){
						String tourl=Config.HOST_URL+"LearningRecord/html/GroupDiscussion_Reply.aspx?DiscussID="+guid_Str+"%26Teacher="+GlobalSetting.Account+"%26v=m";
						navigateURL=Config.HOST_URL+ "singlesignon.aspx?UserID="+ GlobalSetting.Account + "&sPWD="+ CipherUtility.getEncodePassword(GlobalSetting.PassWord) + "&ToURL=" + tourl+langParam;
					}
					Intent intent = new Intent(); 
					intent.setClass(activity, SyncWebviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("syncEnable", false);						
					bundle.putString("NAVIGATETO", navigateURL);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
		return true;
		}
	});
	/** Context */
	private Context activity;
	
	/**
	 * Play Mode
	 */
	public GlobalSetting.PlayMode playMode;
	public HashMap<Integer, ImageSection> indexOfImageSection;
	public ArrayList<String> interactiveTouchRectangleAlphaObjectList;
	/**
	 * current CurrentTouchState
	 */
	public GlobalSetting.CurrentTouchState currentTouchState;
	//save to local or to download
	public GlobalSetting.NoteSource noteSource;
	public GlobalSetting.RecordState recordState;
	/**
	 * Recording state is kept separately for the left and right pages, so a double-page layout can
	 * record on one side without changing the other.
	 */
	public GlobalSetting.RecordState recordStateLeft;
	public GlobalSetting.RecordState recordStateRight;
	public GlobalSetting.RecordStateAnswer recordStateAnswer;
	public GlobalSetting.MediaRecordState mediaRecordState;
	public GlobalSetting.LanguageState languageState;
	public MediaPlayController additionMusicController;
	public MediaPlayController backgroundMusicController;
	public MediaPlayController mediaPlayController;
	public ClickFunction clickFunction;
	public MediaEventFunction mediaEventFunction;
	public ScreenshotView screenshotView;
	/**
	 * MotherBoardContainer
	 */
	public MotherBoardContainer motherBoardContainer;
	public ImageCache imageCache;
	public GifImageCache gifImageCache;
	public SensorObject sensorObject;
	public MicroPhoneController audioObject;
	/**
	 * Files and user objects created since the last save are kept apart from those waiting to be
	 * deleted, so a save knows what to keep and a discard knows what to remove.
	 */
	public List<File> unsavedExternalFileList;
	public List<File> shouldBeDeletedExternalFileList;
	public List<UserCreateObject> unsavedExternalUserCreateObjectList;
	public List<UserCreateObject> shouldBeDeletedUserCreateObjectList;
	public TextView touchStateHint;
	public String currentNoteTitle;
	private GlobalSetting.ScreenButtonState screenButtonState;

    public Controller(Context activity,String returnUrl) {
    	this.activity = activity;
    	scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		playMode = Config.initialPlayMode;
    	indexOfImageSection = new HashMap<Integer,ImageSection>();
    	dialogView = new ArrayList<View>();
		interactiveTouchRectangleAlphaObjectList = new ArrayList<String>();
		currentTouchState = GlobalSetting.CurrentTouchState.none;
		drawColor = GlobalSetting.DrawColor.none;
		noteSource = GlobalSetting.NoteSource.local;
		recordState = GlobalSetting.RecordState.off;
		recordStateLeft = GlobalSetting.RecordState.off;
		recordStateRight = GlobalSetting.RecordState.off;
		recordStateAnswer = GlobalSetting.RecordStateAnswer.hide;
		mediaRecordState = GlobalSetting.MediaRecordState.off;
		if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.tw)
			languageState = GlobalSetting.LanguageState.tw;
		else
			languageState = GlobalSetting.LanguageState.foreign;
		additionMusicController = new MediaPlayController(this.activity);
		backgroundMusicController = new MediaPlayController(this.activity);
		mediaPlayController = new MediaPlayController(this.activity);
        clickFunction = new ClickFunction(this.activity, this);
        toolBarButtonClickFunction = new ToolBarButtonClickFunction(activity);
        toolBarController = new ToolBarController(activity);
        buttonController = new ButtonController(this.activity);
        buttonController.returnUrl=returnUrl;
        mediaEventFunction = new MediaEventFunction();
        screenshotView = new ScreenshotView(activity);

        if (Config.isTeachingCloud && !GlobalSetting.isEditBook)
            teachingCloudController = new TeachingCloudController(this.activity);
        goezbController = new GoEzBController(this.activity);
		dualSyncController = new DualSyncController(this.activity);

		if(Config.PageTurnEffectSmooth)
			motherBoardContainer = new PageFlipperMotherBoardContainer(this.activity);
		else
			motherBoardContainer = new PageCurlMotherBoardContainer(this.activity, screenshotView);
		imageCache = new ImageCache();
		gifImageCache = new GifImageCache(activity);
		localRecordOperation = new LocalRecordOperation(activity);
		toolBarFlipper = new ViewFlipper(activity);
		toolBarDisplayButton = new ToolBarDisplayButton(activity);

		if(Config.SenserEnable){
			sensorObject = new SensorObject(activity);
		}

		if(Config.useMicroPhone){
			audioObject = new MicroPhoneController();
		}

		unsavedExternalFileList = new ArrayList<File>(); 
		shouldBeDeletedExternalFileList = new ArrayList<File>(); 
		unsavedExternalUserCreateObjectList = new ArrayList<UserCreateObject>(); 
		shouldBeDeletedUserCreateObjectList = new ArrayList<UserCreateObject>(); 
		
		
		if(Config.touchHintEnable){
			
			RelativeLayout hintLayout = new RelativeLayout(activity);
			hintLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			Main.mainLayout.addView(hintLayout);
			touchStateHint = new TextView(activity);
			touchStateHint.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			touchStateHint.setLayoutParams(params);
			touchStateHint.setPadding(2, 2, 2, 2);
			touchStateHint.setTextColor(Color.BLUE);
			touchStateHint.setTextSize(25);
			touchStateHint.setBackgroundColor(Color.WHITE);
			touchStateHint.getBackground().setAlpha(200);
		}
		currentNoteTitle = "";
    	screenShotState = GlobalSetting.ScreenShotState.Close;
    	screenButtonState = GlobalSetting.ScreenButtonState.off;
		createUI();
    }

    private class GroupDiscussXmlParser extends DefaultHandler{

		private HashMap<String, String> groupDiscussData;
		
    	public GroupDiscussXmlParser(){
    		groupDiscussData = new HashMap<String, String>();
    	}
    	
    	public HashMap<String, String> getGroupDiscussData(){
    		return groupDiscussData;
    	}
    	
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (qName.equals("Group_DiscussData")) {
				groupDiscussData = attributeToHashMap(attributes);
			}
			
		}
		
		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
		
		private HashMap<String, String> attributeToHashMap(Attributes attributes) {
			HashMap<String, String> dataMap = new HashMap<String, String>();
			for (int i = 0; i < attributes.getLength(); i++) {
				dataMap.put(attributes.getQName(i), attributes.getValue(i));
			}
			return dataMap;
		}
    	
    }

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

    public void jumpPage(int i) {
        if (!Main.TurnPageEnable) {
            return;
        }

        // This is the patch gate. When the index marks the book as patched but no patch is
        // applied, targets above index 2 are refused with a toast before any state changes.
        if (i > 2 && !Main.controller.hasPatch && Main.main.indexXmlPaser.isPatch){
            new ToastMsg(activity,"欲觀看完整內容，請先完成補丁流程");
            return;
        }

        // The leave record and the interaction status describe the page being left, so they are
        // taken before CurrentSlice changes.
        upLoadBooksLeaveTinCan();
        if (!GroupExamHandle.isExamReviseMode()) {
            recordCurrentPageInteractionObjectStatus();
        }

        // Only in-range targets are handled. In double-page mode, sheetToIndex(CurrentSheet)
        // refreshes SheetLeftPageIndex and SheetRightPageIndex first, so a target already on the
        // open sheet is a no-op. In single-page mode, jumping to the current page is a no-op.
        if (i >= 0 && i < SliceCount && SliceCount != CurrentSlice) {
            if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam) {
                sheetToIndex(CurrentSheet);
                if (i == SheetLeftPageIndex || i == SheetRightPageIndex) {
                    return;
                }
            } else if (i == CurrentSlice) {
                return;
            }



            if (Config.screenSynchronousEnable) {
                if ((GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
                        || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)) {
                    sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageJumpPage, String.valueOf(i));
                }
            }
            videoFullscreenMode = false;
            Log.i(DEV, "jumpPage to: " + i + "   CurrentSlice: " + CurrentSlice);
            // CurrentSlice is assigned before jumpPageReset and onPageIndexChange so both act on
            // the new page.
            CurrentSlice = i;
            motherBoardContainer.jumpPageReset();

            onPageIndexChange();

            if (Config.turnPageKeepScaleEnable == false) {
                motherBoardContainer.reStore();
            }
            //動畫效果定義
            if (Config.PageTurnEffectSmooth) {
                ((ViewFlipper) motherBoardContainer).setOutAnimation(AlphaHideAnimation(450));
                ((ViewFlipper) motherBoardContainer).setInAnimation(AlphaShowAnimation(450));
                ((ViewFlipper) motherBoardContainer).getInAnimation().setAnimationListener(ViewFlipperListener);
                ((ViewFlipper) motherBoardContainer).showNext();
            }
            releaseVideo();
            releaseOrRestoreWhiteBoardObject();
            if (Config.showPageTurnEffect)
                pageTurnEffrect.drawBlack();
            // The read record uses action code 3 for a jump; nextPage sends 1 and prevPage sends
            // 2.
            upLoadBooksReadTinCan(3, CurrentSlice);
        }
    }

    /**
     * The search takes the first slice whose identifier matches. If none matches, the book simply
     * advances one step.
     */
    public void jumpPageBySliceIdentifier(String str) {
        int index = -1;
        for (int i = 0; i < ProcedureSliceList.size(); i++) {
            if (ProcedureSliceList.get(i).sliceIdentifier.equals(str)) {
                index = i;
                Log.d("LimitedRangeObject", "jump to page " + index);
                break;
            }
        }

        if (index != -1) {
            jumpPage(index);
        } else {
            nextPage();
        }

    }

    /**
     * If i is exactly what a plain forward turn would show, this uses nextPage() so the turn
     * animation plays; otherwise it jumps. Example in double-page mode: CurrentSlice 3 and
     * SliceCount 10 give target 5, so the sheet is 5–6, and i = 5 or 6 turns normally.
     * CurrentSlice 8 and SliceCount 10 give 10, which is clamped to 9, so the sheet is 9–10.
     */
    public void nextPage(int i) {
        if (CurrentSlice + 1 < SliceCount) {
            if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam) {
                int targetIndex = CurrentSlice + 2;
                if (targetIndex >= SliceCount) {
                    targetIndex = CurrentSlice + 1;
                }
                // the sheet holding the target page spans an odd and the following even index
                int minIndex, maxIndex;
                if (targetIndex % 2 == 0) {
                    minIndex = targetIndex - 1;
                    maxIndex = targetIndex;
                } else {
                    minIndex = targetIndex;
                    maxIndex = targetIndex + 1;
                }
                if (i == minIndex || i == maxIndex) {
                    nextPage();
                } else {
                    jumpPage(i);
                }
            } else {
                if (i == CurrentSlice + 1) {
                    nextPage();
                } else {
                    jumpPage(i);
                }
            }
        } else {
            // Already on the last page. Asking for that page goes through nextPage(), which shows
            // the last-page alert; any other index jumps.
            if (i == SliceCount - 1) {
                nextPage();
            } else {
                jumpPage(i);
            }
        }
    }

    /**
     * The mode is read from Config.initialPlayMode, not playMode. In double-page mode both visible
     * pages must allow swiping forward. A side whose index is outside the list, such as the right
     * page of a final odd sheet, counts as allowed.
     */
    public void nextPageWithCustomBehavior() {
        if (Config.initialPlayMode == GlobalSetting.PlayMode.doublePage ||
                Config.initialPlayMode == GlobalSetting.PlayMode.doublePageExam) {
            GeneralProcedureSlice leftSlice = null, rightSlice = null;
            if (SheetLeftPageIndex >= 0 && SheetLeftPageIndex < ProcedureSliceList.size()) {
                leftSlice = ProcedureSliceList.get(SheetLeftPageIndex);
            }
            if (SheetRightPageIndex >= 0 && SheetRightPageIndex < ProcedureSliceList.size()) {
                rightSlice = ProcedureSliceList.get(SheetRightPageIndex);
            }
            boolean isLeftEnable = true, isRightEnable = true;
            if (leftSlice != null && leftSlice.SwipeToNextSliceEnable == false) {
                isLeftEnable = false;
            }

            if (rightSlice != null && rightSlice.SwipeToNextSliceEnable == false) {
                isRightEnable = false;
            }
            if (isLeftEnable && isRightEnable) {
                nextPage();
            } else {
                Log.d(DEV, "Disable to next page on double page mode.");
            }
        } else {
            // CurrentSlice is used directly as a list index here, so it must lie within
            // ProcedureSliceList.
            if (ProcedureSliceList.get(CurrentSlice).SwipeToNextSliceEnable) {
                nextPage();
            } else {
                Log.d(DEV, "Disable to next page on single page mode.");
            }
        }
    }

    /**
     * The book record is logged before any guard runs, so it is written even when the turn is then
     * refused.
     */
    public void nextPage() {
        DebugMessage.informationLog(DEV, "nextPage", "currentSlice=" + CurrentSlice);
        int currentslice = CurrentSlice;
        LogRecord.addBookRecord(LogRecord.bookID, Main.controller.CurrentSlice + 1, "下一頁");

        //翻頁動畫中則不觸發
        if (!videoFullscreenMode) {

            // A turn is ignored while a page-curl animation is still running.
            if (Config.showPageTurnEffect && pageTurnEffrect.isFliping()) {
                return;
            }

            if (!Main.TurnPageEnable) {
                return;
            }
            // This is the same patch gate as in jumpPage, tested with CurrentSlice + 1, so turning
            // forward from index 2 or later is refused.
            if ((CurrentSlice + 1) > 2 && !Main.controller.hasPatch && Main.main.indexXmlPaser.isPatch){
                new ToastMsg(activity,"欲觀看完整內容，請先完成補丁流程");
                return;
            }

            if (playMode != GlobalSetting.PlayMode.doublePage && playMode != GlobalSetting.PlayMode.doublePageExam) {

                // The next visible page may skip over slices. A result of -1, or one past the end,
                // means there is nothing to turn to.
                int NextSlice = getVisibleNextPage(CurrentSlice);
                if (NextSlice >= SliceCount || NextSlice == -1) {
                    new ToastMsg(activity, Config.StringsDic.get("lastPageAlert"));
                    return;
                }

                upLoadBooksLeaveTinCan();
                if (!GroupExamHandle.isExamReviseMode()) {
                    recordCurrentPageInteractionObjectStatus();
                }
                //翻頁重製尺寸
                if (Config.turnPageKeepScaleEnable == false) {
                    motherBoardContainer.reStore();
                } else {
                    //只是單純將viewport t0, l0
                    Main.ScrollView.moveToLeft_Top();
                }


                // CurrentSlice is updated before the sync broadcast and the redraw, so both carry
                // the new index.
                CurrentSlice = NextSlice;


                if (Config.screenSynchronousEnable) {
                    if ((GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
                            || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)) {
                        sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageNextPage, String.valueOf(CurrentSlice));
                    }
                }

            // The curl effect runs only at a scale of exactly 1. A zoomed page uses the slide
            // animation or a plain switch instead.
            if( Config.showPageTurnEffect && (motherBoardContainer.getScaleRatio() == 1f)){

                Log.d("play","Config.showPageTurnEffect");
                    // For books that turn left, moving forward curls right-to-left; prevPage uses
                    // the opposite directions.
                    if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft){
                        onSinglePageIndexChangeWithTurnEffrect(jalsanor.hamastars.ebook.utility.GlobalSetting.PageTurnSide.rightToLeft);
                        Log.d("play","PageTurnSide.rightToLeft  CurrentSlice = "+CurrentSlice );
                    }else{
                        onSinglePageIndexChangeWithTurnEffrect(jalsanor.hamastars.ebook.utility.GlobalSetting.PageTurnSide.leftToRight);
                    }
                }
                else{
                    if (Config.PageTurnEffectSmooth) {
                        onPageIndexChange();


                        ((ViewFlipper) motherBoardContainer).setOutAnimation(outToLeftAnimation(450));
                        ((ViewFlipper) motherBoardContainer).setInAnimation(inFromRightAnimation(450));
                        ((ViewFlipper) motherBoardContainer).getInAnimation().setAnimationListener(ViewFlipperListener);

                        ((ViewFlipper) motherBoardContainer).showNext();
                    } else {
                        onPageIndexChange();
                    }
                }

                upLoadBooksReadTinCan(1, CurrentSlice);
            } else {
                // Double-page forward moves by two pages, or by one when two would pass the end.
                // Example: CurrentSlice 7 with SliceCount 9 gives 8, so one read record is sent.
                // CurrentSlice 3 gives 5, and records for 4 and 5 are sent.
                if (CurrentSlice + 1 < SliceCount) {
                    upLoadBooksLeaveTinCan();
                    if (!GroupExamHandle.isExamReviseMode()) {
                        recordCurrentPageInteractionObjectStatus();
                    }
                    //翻頁重製尺寸
                    if (Config.turnPageKeepScaleEnable == false) {
                        motherBoardContainer.reStore();
                    } else {
                        //只是單純將viewport t0, l0
                        Main.ScrollView.moveToLeft_Top();
                    }


                    if (CurrentSlice + 2 >= SliceCount) {
                        CurrentSlice += 1;
                        upLoadBooksReadTinCan(1, CurrentSlice);
                    } else {
                        CurrentSlice += 2;
                        upLoadBooksReadTinCan(1, (CurrentSlice) - 1);
                        upLoadBooksReadTinCan(1, CurrentSlice);
                    }

                    if (Config.screenSynchronousEnable) {
                        if ((GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
                                || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)) {
                            sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageNextPage, String.valueOf(CurrentSlice));
                        }
                    }


                    Log.d("play", "Page CurrentSlice = " + CurrentSlice + "  SliceCount = " + SliceCount);
                    if( Config.showPageTurnEffect &&  (motherBoardContainer.getScaleRatio() == 1f)){
                        if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft){
                            onDoublePageIndexChangeWithTurnEffrect(jalsanor.hamastars.ebook.utility.GlobalSetting.PageTurnSide.rightToLeft);
                        }
                        else{
                            onDoublePageIndexChangeWithTurnEffrect(jalsanor.hamastars.ebook.utility.GlobalSetting.PageTurnSide.leftToRight);
                        }
                    }
                    else{
                            // sheetCalculate maps a page index to its sheet. An unchanged sheet
                            // means no new pages to show, so the alert is raised instead of
                            // redrawing.
                            if (CurrentSheet == sheetCalculate(CurrentSlice)){
                                new ToastMsg(activity, Config.StringsDic.get("lastPageAlert"));
                                return;
                            }

                            if (Config.PageTurnEffectSmooth) {

                                onPageIndexChange();
                                ((ViewFlipper) motherBoardContainer).setOutAnimation(outToLeftAnimation(450));
                                ((ViewFlipper) motherBoardContainer).setInAnimation(inFromRightAnimation(450));
                                ((ViewFlipper) motherBoardContainer).showNext();
                            } else {
                                onPageIndexChange();

                            }
                    }
                } else {
                    new ToastMsg(activity, Config.StringsDic.get("lastPageAlert"));
                }
            }
        }
    }

    /**
     * This mirrors nextPage(int). When i lies on the sheet a plain backward turn would show,
     * prevPage() is used; otherwise it jumps. Example: CurrentSlice 6 gives 4, which is even, so
     * the sheet is 3–4. CurrentSlice 1 gives 0, so the pair is -1–0 and i = 0 turns normally.
     */
    public void prevPage(int i) {
        if (CurrentSlice - 1 >= 0) {
            if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam) {
                int maxIndex = -1, minIndex = -1;
                if (CurrentSlice - 2 >= 0) {
                    maxIndex = CurrentSlice - 2;
                    if (maxIndex % 2 == 0) { // maxIndex % 2 == 0 -> pageIndex % 2 == 1
                        minIndex = maxIndex - 1;
                    } else {
                        minIndex = maxIndex;
                        maxIndex = maxIndex + 1;
                    }
                } else {
                    maxIndex = CurrentSlice - 1;
                    if (maxIndex % 2 == 0) { // maxIndex % 2 == 0 -> pageIndex % 2 == 1
                        minIndex = maxIndex - 1;
                    } else {
                        minIndex = maxIndex;
                        maxIndex = maxIndex + 1;
                    }
                }

                if (i == minIndex || i == maxIndex) {
                    prevPage();
                } else {
                    jumpPage(i);
                }
            } else {
                if (i == CurrentSlice - 1) {
                    prevPage();
                } else {
                    jumpPage(i);
                }
            }

        } else {
            // At index 0, asking for page 0 does nothing; any other index jumps.
            if (i != 0) {
                jumpPage(i);
            }
        }
    }

    /**
     * This has the same rules as nextPageWithCustomBehavior, using SwipeToPrevSliceEnable. Both
     * visible pages must allow it, and out-of-range sides count as allowed.
     */
    public void prevPageWithCustomBehavior() {
        if (Config.initialPlayMode == GlobalSetting.PlayMode.doublePage ||
                Config.initialPlayMode == GlobalSetting.PlayMode.doublePageExam) {
            GeneralProcedureSlice leftSlice = null, rightSlice = null;
            if (SheetLeftPageIndex >= 0 && SheetLeftPageIndex < ProcedureSliceList.size()) {
                leftSlice = ProcedureSliceList.get(SheetLeftPageIndex);
            }
            if (SheetRightPageIndex >= 0 && SheetRightPageIndex < ProcedureSliceList.size()) {
                rightSlice = ProcedureSliceList.get(SheetRightPageIndex);
            }
            boolean isLeftEnable = true, isRightEnable = true;
            if (leftSlice != null && leftSlice.SwipeToPrevSliceEnable == false) {
                isLeftEnable = false;
            }

            if (rightSlice != null && rightSlice.SwipeToPrevSliceEnable == false) {
                isRightEnable = false;
            }
            if (isLeftEnable && isRightEnable) {
                prevPage();
            } else {
                Log.d(DEV, "Disable to previous page on double page mode.");
            }

        } else {
            if (this.currentProcedureSlice().SwipeToPrevSliceEnable) {
                prevPage();
            } else {
                Log.d(DEV, "Disable to previous page on single page mode.");
            }
        }
    }

    public void prevPage() {
        DebugMessage.informationLog(DEV, "prevPage", "currentSlice=" + CurrentSlice);
        int currentslice = CurrentSlice;
        LogRecord.addBookRecord(LogRecord.bookID, Main.controller.CurrentSlice + 1, "上一頁");
        //翻頁動畫中則不觸發
        if (!videoFullscreenMode) {

            if (Config.showPageTurnEffect && pageTurnEffrect.isFliping()) {
                return;
            }

            if (!Main.TurnPageEnable) {
                return;
            }


            if (playMode != GlobalSetting.PlayMode.doublePage && playMode != GlobalSetting.PlayMode.doublePageExam) {

                // A negative result means no visible earlier page. The alert text falls back to a
                // built-in string when "firstPageAlert" is not configured.
                int prevSlice = getVisiblePreviousPage(CurrentSlice);

                if (prevSlice < 0) {
                    new ToastMsg(activity, Config.StringsDic.containsKey("firstPageAlert") ? Config.StringsDic.get("firstPageAlert") : "此頁為第一頁");
                    return;
                }

                upLoadBooksLeaveTinCan();
                if (!GroupExamHandle.isExamReviseMode()) {
                    recordCurrentPageInteractionObjectStatus();
                }
                //翻頁重製尺寸
                if (Config.turnPageKeepScaleEnable == false) {
                    motherBoardContainer.reStore();
                }

                // The leave record and interaction status were taken above for the old page; from
                // here on, everything refers to prevSlice.
                CurrentSlice = prevSlice;

                if (Config.screenSynchronousEnable) {
                    if ((GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
                            || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)) {
                        sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessagePrevPage, String.valueOf(CurrentSlice));
                    }
                }


            if( Config.showPageTurnEffect && (motherBoardContainer.getScaleRatio() == 1f))
            {
                    if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft){
                        onSinglePageIndexChangeWithTurnEffrect(jalsanor.hamastars.ebook.utility.GlobalSetting.PageTurnSide.leftToRight);
                    }
                    else{
                        onSinglePageIndexChangeWithTurnEffrect(jalsanor.hamastars.ebook.utility.GlobalSetting.PageTurnSide.rightToLeft);
                    }
                }
                else{
                    if (Config.PageTurnEffectSmooth) {

                        onPageIndexChange();
                        ((ViewFlipper) motherBoardContainer).setOutAnimation(outToRightAnimation(450));
                        ((ViewFlipper) motherBoardContainer).setInAnimation(inFromLeftAnimation(450));
                        ((ViewFlipper) motherBoardContainer).getInAnimation().setAnimationListener(ViewFlipperListener);
                        ((ViewFlipper) motherBoardContainer).showPrevious();
                    } else {
                        onPageIndexChange();
                    }
                }
                upLoadBooksReadTinCan(2, CurrentSlice);
            } else {
                if (CurrentSlice - 1 >= 0) {
                    upLoadBooksLeaveTinCan();
                    if (!GroupExamHandle.isExamReviseMode()) {
                        recordCurrentPageInteractionObjectStatus();
                    }
                    //翻頁重製尺寸
                    if (Config.turnPageKeepScaleEnable == false) {
                        motherBoardContainer.reStore();
                    }
                    // Double-page backward moves by two pages, or by one near the start, and
                    // records both pages of the new position. Example: CurrentSlice 5 becomes 3,
                    // and records are sent for 3 and 4.
                    if (CurrentSlice - 2 < 0) {
                        CurrentSlice = CurrentSlice - 1;
                        upLoadBooksReadTinCan(2, CurrentSlice);
                    } else {
                        CurrentSlice -= 2;
                        upLoadBooksReadTinCan(2, CurrentSlice);
                        upLoadBooksReadTinCan(2, CurrentSlice + 1);
                    }

                    if (Config.screenSynchronousEnable) {
                        if ((GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
                                || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable)) {
                            sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessagePrevPage, String.valueOf(CurrentSlice));
                        }
                    }


                        if( Config.showPageTurnEffect  && (motherBoardContainer.getScaleRatio() == 1f)){
                            if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft){
                                onDoublePageIndexChangeWithTurnEffrect(jalsanor.hamastars.ebook.utility.GlobalSetting.PageTurnSide.leftToRight);
                            }
                            else{
                                onDoublePageIndexChangeWithTurnEffrect(jalsanor.hamastars.ebook.utility.GlobalSetting.PageTurnSide.rightToLeft);
                            }
                        }

                    else{
                        // The same sheet as before means the book is already at its first sheet,
                        // so the alert is shown instead of redrawing.
                        if (CurrentSheet == sheetCalculate(CurrentSlice)){
                            //此頁為第一頁
                            new ToastMsg(activity,
                                    Config.StringsDic.containsKey("firstPageAlert") ? Config.StringsDic.get("firstPageAlert") : "此頁為第一頁");
                            return;
                        }

                        if (Config.PageTurnEffectSmooth) {
                            onPageIndexChange();
                            ((ViewFlipper) motherBoardContainer).setOutAnimation(outToRightAnimation(450));
                            ((ViewFlipper) motherBoardContainer).setInAnimation(inFromLeftAnimation(450));
                            ((ViewFlipper) motherBoardContainer).showNext();
                        } else {
                            onPageIndexChange();

                        }
                    }
                } else {
                    new ToastMsg(activity,
                            Config.StringsDic.containsKey("firstPageAlert") ? Config.StringsDic.get("firstPageAlert") : "此頁為第一頁");
                }

            }
        }
    }

    /**
     * Saves the answer state of every interaction object on the current slice into the global exam
     * records, so it can be restored or graded after leaving the page.
     */
    private void recordCurrentPageInteractionObjectStatus(){
        DebugMessage.functionLog(DEV, "recordCurrentPageInteractionObjectStatus");
        HashMap hashMap = new HashMap<>();
        //only MouseDragDropProcedureSlice
        if (currentProcedureSlice().FormatterType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")) {

            // Snapshot a copy of the connector map before clearing the live one, so the stored
            // status keeps the lines while the slice starts empty.
            hashMap.put("connectorList", new HashMap(ProcedureSliceList.get(CurrentSlice).drawLineRelativeHashMap));
            ProcedureSliceList.get(CurrentSlice).drawLineRelativeHashMap.clear();



            if (((MouseDragDropProcedureSlice) ProcedureSliceList.get(CurrentSlice)).hasInteractiveTouchRectangleObjectWithPicture()) {
                HashMap<String, String> movingObjectInformation = ProcedureSliceList.get(CurrentSlice).draggedObjectInformation;

                // Only non-null locations are copied over, so a null entry leaves the previously
                // stored location for that key in place.
                Iterator it = movingObjectInformation.keySet().iterator();
                while (it.hasNext()) {
                    String key = ((String) it.next()).toString();
                    String currentValue = movingObjectInformation.get(key);
                    if (currentValue != null) {
                        ProcedureSliceList.get(CurrentSlice).draggedObjectLocation.put(key, currentValue);
                    }
                }
                // The location map itself is stored, not a copy, so later changes to
                // draggedObjectLocation show up in this record.
                hashMap.put("movingPictureLocationList", ProcedureSliceList.get(CurrentSlice).draggedObjectLocation);
            }
        }

        if (currentProcedureSlice().interactionObjectList != null) {

            int i;

            for (i = 0; i < currentProcedureSlice().interactionObjectList.size(); i++) {
                InteractionObject interactionObject = currentProcedureSlice().interactionObjectList.get(i);

                if (interactionObject instanceof InteractiveTouchRectangleObject) {
                    InteractiveTouchRectangleObject tmo = (InteractiveTouchRectangleObject) interactionObject;
                    {
                        // Touch rectangles get one of three status strings: correctAnswer,
                        // wrongAnswer or noAnswer.
                        if (interactionObject.getCorrect() && tmo.getAnswered())
                            // touch correct object
                            hashMap.put(interactionObject.getIdentifier(), "correctAnswer");
                        else if (!interactionObject.getCorrect() && tmo.getAnswered())
                            // touch wrong object
                            hashMap.put(interactionObject.getIdentifier(), "wrongAnswer");
                        else
                            hashMap.put(interactionObject.getIdentifier(), "noAnswer");
                    }
                } else if (interactionObject instanceof LimitedRangeObject) {
                    // An answered limited-range object is always recorded as wrongAnswer; an
                    // unanswered one gets no entry at all.
                    if (interactionObject.getAnswered()) {
                        hashMap.put(interactionObject.getIdentifier(), "wrongAnswer");
                    }
                }else if(interactionObject instanceof InteractiveInputRectangleObject)
                {
                    InteractiveInputRectangleObject interactiveInputRectangleObject=(InteractiveInputRectangleObject) interactionObject;
                    if (interactionObject.getCorrect()) {
                        // Input rectangles store the verdict and the typed text in one string, for
                        // example "correct:42" or "wrong:41".
                        hashMap.put(interactionObject.getIdentifier(), "correct:"+interactiveInputRectangleObject.answer);
                    } else {
                        hashMap.put(interactionObject.getIdentifier(), "wrong:"+interactiveInputRectangleObject.answer);
                    }
                }
                else {
                    //check interaction object answer
                    if (interactionObject.getCorrect()) {
                        // Any other interaction type is stored as a plain Boolean of getCorrect().
                        hashMap.put(interactionObject.getIdentifier(), true);
                    } else {
                        hashMap.put(interactionObject.getIdentifier(), false);
                    }
                }
            }


            // Second pass fills notGroupWrongList for this slice: the slice Description on the
            // first failing object (then stop), otherwise "#Correct#". Later writes overwrite
            // earlier ones for the same slice key.
            for (i = 0; i < currentProcedureSlice().interactionObjectList.size(); i++) {
                InteractionObject interactionObject = currentProcedureSlice().interactionObjectList.get(i);
                if (interactionObject instanceof InteractionObject) {
                    // On a drag-drop slice only ConnectorObjects affect the result; every other
                    // object type there is ignored.
                    if (currentProcedureSlice() instanceof MouseDragDropProcedureSlice) {
                        if (interactionObject instanceof ConnectorObject) {
                            if (!interactionObject.getCorrect()) {
                                GroupExamHandle.notGroupWrongList.put("" + CurrentSlice, currentProcedureSlice().Description);
                                break;
                            } else {
                                GroupExamHandle.notGroupWrongList.put("" + CurrentSlice, "#Correct#");
                            }
                        }
                    } else if (interactionObject instanceof InteractiveTouchRectangleObject) {
                        if (!interactionObject.getCorrect()) {
                            GroupExamHandle.notGroupWrongList.put("" + CurrentSlice, currentProcedureSlice().Description);
                            break;
                        } else {
                            GroupExamHandle.notGroupWrongList.put("" + CurrentSlice, "#Correct#");
                        }
                    } else if(interactionObject instanceof InteractiveInputRectangleObject)
                    {
                        if (!interactionObject.getCorrect()) {
                            GroupExamHandle.notGroupWrongList.put("" + CurrentSlice, currentProcedureSlice().Description);
                            break;
                        } else {
                            GroupExamHandle.notGroupWrongList.put("" + CurrentSlice, "#Correct#");
                        }
                    }
                    else {
                        if (!interactionObject.getCorrect()) {
                            GroupExamHandle.notGroupWrongList.put("" + CurrentSlice, currentProcedureSlice().Description);
                            break;
                        } else {
                            GroupExamHandle.notGroupWrongList.put("" + CurrentSlice, "#Correct#");
                        }
                    }
                }
            }
        }
        // The per-slice record is keyed by the slice index as a string, for example "3", and
        // replaces any earlier record for that slice.
        HashMap procduresliceInteractionObjectList = GroupExamHandle.getAllProcduresliceInteractionObjectList();
        if (procduresliceInteractionObjectList != null) {
            if (procduresliceInteractionObjectList.containsKey("" + CurrentSlice))
                procduresliceInteractionObjectList.put("" + CurrentSlice, hashMap);
            else
                procduresliceInteractionObjectList.put("" + CurrentSlice, hashMap);
        }
    }

    // handles a slice specified by the caller
    public MotherBoard loadPage(int index, Handler loadBackgroundFinishHandler) {
        // Attaches the caller's handler before initial() so the slice can signal when its
        // background has loaded.
        GeneralProcedureSlice slice = ProcedureSliceList.get(index);
        slice.loadBackgroundFinishHandler = loadBackgroundFinishHandler;
        slice.initial(index);
        return slice.motherboard;
    }

    // Handles a page specified by the caller
    public MotherBoard loadPage(int index) {
        // Same as above but with no background-finished callback; any handler left from an earlier
        // load is cleared.
        GeneralProcedureSlice slice = (GeneralProcedureSlice) ProcedureSliceList.get(index);
        slice.loadBackgroundFinishHandler = null;
        slice.initial(index);
        return slice.motherboard;
    }

    /**
     * Loads the page without its whiteboard objects; loadPageWBObj adds them later.
     */
    public MotherBoard loadPageWithoutWBObj(int index) {
        GeneralProcedureSlice slice = (GeneralProcedureSlice) ProcedureSliceList.get(index);
        slice.loadBackgroundFinishHandler = null;
        slice.initialWithoutWBObj(index);
        return slice.motherboard;
    }

    public void loadPageWBObj(int index) {
        GeneralProcedureSlice slice = (GeneralProcedureSlice) ProcedureSliceList.get(index);
        slice.loadBackgroundFinishHandler = null;
        slice.initialWhiteboardObject();
    }

    //Change mode between single-page and double-page layout
    public void changeMode(PlayMode mode) {

        // Playback is stopped before the layout changes and restarted at the end if the play state
        // is still play.
        stop();

        playMode = mode;
        motherBoardContainer.ChangeMode(playMode);
        if (playMode != PlayMode.doublePage && playMode != PlayMode.doublePageExam) {
            initSinglePage();
        } else {
            initDoublePage();
        }
        Log.e("playState",playState.toString());
        if (playState == GlobalSetting.PlayState.play) {
            play();
        } else {
            adjustHintLayout();
        }
    }

    public void InitialChangeMode(PlayMode mode) {

        // When the book autoplays at start, playback is left running through the mode change.
        if (!AutoPlayAtStar)
            stop();

        playMode = mode;

        Log.d(DEV, "InitialChangeMode playMode=" + playMode);

        motherBoardContainer.ChangeMode(playMode);

        // Video and whiteboard objects are handled before the pages are rebuilt for the new mode.
        releaseVideo();
        releaseOrRestoreWhiteBoardObject();


        if (playMode != PlayMode.doublePage && playMode != PlayMode.doublePageExam)
            initSinglePage();
        else
            initDoublePage();


        autoExam();

        DebugMessage.informationLog(DEV, "InitialChangeMode", "after autoExam playMode=" + playMode);

        // Interaction on the current slice is reset after autoExam, then off-screen pages are
        // released.
        ProcedureSliceList.get(CurrentSlice).resetInteraction();

        ReleasePage();


        if (autoplaybgmusic || playState == GlobalSetting.PlayState.play) {
            if(GlobalSetting.backgroundMusicEnable)
            {
                setBackgroundMusic();
                backgroundMusicController.turnOnSound();
            }

            mediaEventFunction.removeCallbacks();



        }


        if (playState == GlobalSetting.PlayState.play)
            play();

        // The movie starts whatever the play state; the image cache is trimmed last, after all
        // pages are loaded.
        playMovie();
        imageCache.releaseMemory();


    }

    public void updateByConfigurationChanged(PlayMode mode, boolean needInitPage)
    {
        playMode = mode;
        motherBoardContainer.ChangeModeUpdate(playMode,needInitPage);
        // The book is resized at scale 1.0 after every configuration change, whether or not pages
        // are rebuilt.
        motherBoardContainer.reSizeBook(1.0);

        if(needInitPage) {
            // The touch state is saved and put back after the page rebuild, so a rotation keeps
            // the current tool or mode.
            CurrentTouchState tmpstate = Main.controller.currentTouchState;

            if (playMode != PlayMode.doublePage && playMode != PlayMode.doublePageExam)
                initSinglePage();
            else
                initDoublePage();

            Main.controller.currentTouchState = tmpstate;
            Main.controller.adjustTouchState();
        }
    }

    //double page loading
    public void initDoublePage() {

        //Release SheetPage First
        ReleaseAllPage();


        //update current sheet
        CurrentSheet = sheetCalculate(CurrentSlice);

        // Neighbouring sheets are loaded first; only the current sheet is added to the container,
        // last.
        loadSheetPage(CurrentSheet - 1);
        loadSheetPage(CurrentSheet + 1);
        loadAndAddSheetPage(CurrentSheet);
    }

    // single page loading
    public void initSinglePage() {
        //Release all SheetPage
        ReleaseAllPage();

        // -1 means no pending slice; a pending slice is used once and then cleared.
        if(InteractSlice!=-1){
            CurrentSlice=InteractSlice;
            InteractSlice=-1;
        }

        Log.d("rotate","CurrentSlice="+CurrentSlice+"   InteractSlice="+InteractSlice);

        //Remove pages
        motherBoardContainer.removeRightPage();
        motherBoardContainer.removeLeftPage();

        Log.d(DEV, "initSinglePage CurrentSlice=" + CurrentSlice);
        // Neighbours are preloaded only when buffering is on and only the current page's
        // whiteboard objects are not being loaded.
        if (Config.loadCurrentWhiteboardObjectEnable == false && Config.bufferPage != 0) {
            // -1 from these lookups means there is no visible page on that side.
            int pre_page_index = getVisiblePreviousPage(CurrentSlice);
            int next_page_index = getVisibleNextPage(CurrentSlice);

            //preload previous page
            if (pre_page_index != -1) {
                loadPage(pre_page_index);
            }

            //preload next page
            if (next_page_index != -1) {
                loadPage(next_page_index);
            }
        }
        if (playState == GlobalSetting.PlayState.play) {
            if (CurrentSlice == SliceCount) {
                Log.d("DEV", "New loadPage 0");
            }
        }

        //Load the current page and add it to the container
        motherBoardContainer.addPage(loadPage(CurrentSlice));

        // When playing, background music is restarted for the new page and pending media callbacks
        // are removed before play().
        if(playState.equals(GlobalSetting.PlayState.play)) {
            if(GlobalSetting.backgroundMusicEnable)
            {
                setBackgroundMusic();
                backgroundMusicController.turnOnSound();
            }
            mediaEventFunction.removeCallbacks();
            play();
        }
        Log.d(DEV, "initSinglePage");
        autoPlayAnimation();
        startAction();
    }

    public void resetInteraction() {
        DebugMessage.functionLog(DEV, "resetInteraction");
        for (int i = 0; i < ProcedureSliceList.size(); i++) {
            ProcedureSliceList.get(i).resetInteraction();
        }
    }

    //release pages (mainly resources / buffer)
    public void ReleasePage() {

        DebugMessage.functionLog(DEV, "ReleasePage");
        // Neighbour indices are computed up front; only single-page mode uses them.
        int pre_page_index = getVisiblePreviousPage(CurrentSlice);
        int next_page_index = getVisibleNextPage(CurrentSlice);


        if (playMode == PlayMode.doublePage || playMode == PlayMode.doublePageExam) {

            //update LeftPageIndex,RightPageIndex
            sheetToIndex(CurrentSheet);
            for (int i = 0; i < ProcedureSliceList.size(); i++) {

                if (Config.bookTurnSide == BookTurnSide.TurnLeft) {
                    //right to left
                    if ((SheetLeftPageIndex != -1 && i < SheetLeftPageIndex - Config.bufferPage * 2)
                            || (SheetRightPageIndex != -1 && i > SheetRightPageIndex + Config.bufferPage * 2)) {
                        // On the last sheet with repeat on, page 0 is kept loaded so playback can
                        // wrap to the start.
                        if ((SheetLeftPageIndex == ProcedureSliceList.size() - 1
                                || SheetRightPageIndex == ProcedureSliceList.size() - 1) && Config.autoPlayRepeat) {
                            if (i != 0)
                                ProcedureSliceList.get(i).release();
                        } else
                            ProcedureSliceList.get(i).release();
                    }
                } else {
                    //left to the right
                    if ((SheetLeftPageIndex != -1 && i > SheetLeftPageIndex + Config.bufferPage * 2)
                            || (SheetRightPageIndex != -1 && i < SheetRightPageIndex - Config.bufferPage * 2)) {
                        // For left-to-right books the window is mirrored: the left page is the
                        // higher index.
                        ProcedureSliceList.get(i).release();
                    }
                }
            }

        } else {

            if (Config.loadCurrentWhiteboardObjectEnable) {

                // release all pages except the currently loaded one
                for (int i = 0; i < ProcedureSliceList.size(); i++)
                    if (i != CurrentSlice)
                        ProcedureSliceList.get(i).release();

            } else {
                // Single page with buffering keeps the current page and its two visible neighbours
                // loaded.
                for (int i = 0; i < ProcedureSliceList.size(); i++)
                    if (i != CurrentSlice && i != pre_page_index && i != next_page_index)
                        ProcedureSliceList.get(i).release();
            }
        }


    }

    // release activity settings
    public void release() {
        // Teardown order: save or stop external resources first, then delete unsaved files, then
        // release views, pages and lists.
        if (Config.bookCountEnable) {
            BookReadCountThreadV2 th = new BookReadCountThreadV2(activity, Main.startBookTime);
        }

        if (Config.isExecutiveYuan) {
            saveUserCreateObject(true);
        }

        if (Config.SenserEnable) {
            sensorObject.stopSensor();
        }

        if (Config.useMicroPhone) {
            audioObject.stop();
            audioObject = null;
        }


        if (GlobalSetting.webCamView != null) {
            GlobalSetting.webCamView.release();
            GlobalSetting.webCamView = null;
        }

        if (goezbController != null) {
            goezbController.release();
            goezbController = null;
        }

        try {
            // The answer message player is stopped and dropped only if it is playing at that
            // moment; errors here are ignored so teardown goes on.
            if (mediaPlayerForAnswerMessage != null && mediaPlayerForAnswerMessage.isPlaying()) {
                mediaPlayerForAnswerMessage.stop();
                mediaPlayerForAnswerMessage = null;
            }
        } catch (Exception e) {
        }

        // Files created but never saved are deleted from disk when the book closes.
        if (unsavedExternalFileList != null) {
            int i;
            for (i = 0; i < unsavedExternalFileList.size(); i++) {
                if (unsavedExternalFileList.get(i).exists())
                    unsavedExternalFileList.get(i).delete();
            }

            unsavedExternalFileList.clear();
            unsavedExternalFileList = null;
        }

        // The to-delete list is only cleared here; no files are deleted from it.
        if (shouldBeDeletedExternalFileList != null) {

            shouldBeDeletedExternalFileList.clear();
            shouldBeDeletedExternalFileList = null;
        }

        if (unsavedExternalUserCreateObjectList != null) {
            int i;
            for (i = 0; i < unsavedExternalUserCreateObjectList.size(); i++) {
                // A true result steps the index back so the same position is checked again.
                if (deleteUnsavedUserCreateObject(unsavedExternalUserCreateObjectList.get(i)))
                    i--;
            }

            unsavedExternalUserCreateObjectList.clear();
            unsavedExternalUserCreateObjectList = null;
        }

        QuestionBaseDictionary = null;
        questionList = null;

        singleRowMenuAdapter = null;

        if (motherBoardContainer != null) {
            motherBoardContainer.removeAllViews();
            motherBoardContainer = null;
        }

        // Each player is stopped in its own try, so a missing controller does not stop the rest of
        // the teardown.
        try {
            backgroundMusicController.SoundPlayer.stop();
        } catch (Exception e) {
            Log.e(DEV, "onKeyDown  Exception\ncontroller.backgroundMusicController.SoundPlayer e=" + e.toString());
        }

        try {
            mediaPlayController.SoundPlayer.stop();
        } catch (Exception e) {
            Log.e(DEV, "onKeyDown  Exception\ncontroller.mediaPlayController.SoundPlayer e=" + e.toString());
        }

        try {
            additionMusicController.SoundPlayer.stop();
        } catch (Exception e) {
            Log.e(DEV, "onKeyDown  Exception\ncontroller.additionMusicController.SoundPlayer e=" + e.toString());
        }

        // Global settings are reset so the next book opened starts from defaults.
        GlobalSetting.CheckExpireDay = -1;
        Config.examinesRecord = false;
        GlobalSetting.isRandomQuestion = false;

        // Reached through Main.controller, not this instance. It must run before FinishAllList,
        // which drops the countdown.
        if (Main.controller.countingDownLayout != null)
            Main.controller.countingDownLayout.stopTimer();

        this.onDestroy();
        ReleaseAllPage();
        FinishAllList();

        if (recordOperation != null) {
            recordOperation.release();
            recordOperation = null;
        }

        if (Main.ScrollView != null) {
            Main.ScrollView.removeAllViews();
            Main.ScrollView = null;
        }

        // free teaching cloud system
        if (teachingCloudController != null) {
            if (teachingCloudController.studentAnswerStateView != null)
                teachingCloudController.studentAnswerStateView.stopGetNonAnswerStudentListThread();
        }

        if (interactiveTouchRectangleAlphaObjectList != null) {
            interactiveTouchRectangleAlphaObjectList.clear();
            interactiveTouchRectangleAlphaObjectList = null;
        }

        if (allStickyObjectSizeBeforeChangeOrient != null) {
            allStickyObjectSizeBeforeChangeOrient.clear();
            allStickyObjectSizeBeforeChangeOrient = null;
        }

        System.gc();

    }

    /**
     * Removes a user-created object from the view, its list and the whiteboard dictionary array,
     * then erases it. Returns whether its external file was deleted.
     */
    public boolean deleteUnsavedUserCreateObject(UserCreateObject uco) {
        int i;
        imageSection.removeView((View) uco);

        if (imageSection.userCreateObjectList.contains(uco))
            imageSection.userCreateObjectList.remove(uco);

        boolean result = deleteExternalSourceFile(uco);

        if (imageSection.whiteboardObjectDictionaryArray != null) {

            String identifier = null;

            // Only the first entry with a matching Identifier is removed.
            for (i = 0; i < imageSection.whiteboardObjectDictionaryArray.size(); i++) {
                if (imageSection.whiteboardObjectDictionaryArray.get(i).containsKey("Identifier")) {
                    identifier = imageSection.whiteboardObjectDictionaryArray.get(i).get("Identifier").toString();
                }

                if (identifier != null && identifier.equals(uco.getIdentifier())) {
                    imageSection.whiteboardObjectDictionaryArray.remove(i);
                    break;
                }
            }
        }

        // Errors from erase() are ignored so the removal still completes.
        try {
            uco.erase();
        } catch (Exception e) {
        }

        return result;
    }

    //release all pages
    public void ReleaseAllPage() {

        // Exceptions are swallowed so one failing page does not stop release of the others, or of
        // the caller's teardown.
        try {
            Log.d(DEV, "ReleaseAllPage");
            for (int i = 0; i < ProcedureSliceList.size(); i++)
                ProcedureSliceList.get(i).release();
        } catch (Exception e) {
        }

    }

    /**
     * Tears down every slice and view the controller holds; afterwards ProcedureSliceList and
     * thumbnailView are null, so any later use of them throws until they are reassigned.
     */
    public void FinishAllList(){
        try{
            Log.d(DEV,"FinishAllList");
            // Each slice clears its lists before releasing them; the whole loop runs inside one
            // try, so an exception in any slice skips the remaining slices and every step after
            // it.
            for(int i=0;i<ProcedureSliceList.size();i++){
                ProcedureSliceList.get(i).clearAllList();
                ProcedureSliceList.get(i).releaseAllList();
            }
            ProcedureSliceList.clear();
            ProcedureSliceList = null;
            if(wrongQuestionView !=null)
                wrongQuestionView.release();
            wrongQuestionView = null;
            if(examRevisedView !=null)
                examRevisedView.release();
            examRevisedView = null;
            countingDownLayout = null;
            // Thumbnails that are not RelativeLayouts throw ClassCastException, which is swallowed
            // so the loop still reaches the other thumbnails.
            for(View view : thumbnailView.values()){
                try{
                    ((RelativeLayout)view).removeAllViews();
                }catch (ClassCastException e){}
            }
            thumbnailView.clear();
            thumbnailView = null;

        }
        catch(Exception ex){
            Log.e(DEV,"Exception: " + ex.toString());
        }
    }

    /**
     * Builds the four half-page bitmaps for a single-page flip, then hands them to
     * pageTurnEffrect; buttons stay disabled here and are not re-enabled in this method.
     */
    public void onSinglePageIndexChangeWithTurnEffrect(GlobalSetting.PageTurnSide side){
        buttonController.setEnableButton(false);
        releaseVideo();
        releaseOrRestoreWhiteBoardObject();
        Bitmap bitmapLeft = null, bitmapLeftTop = null, bitmapRight = null, bitmapRightTop = null;
        if(side == GlobalSetting.PageTurnSide.rightToLeft){
            int index = -1;
            if(Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft) {
                // getVisiblePreviousPage returns -1 when no visible page is found; falling back to
                // CurrentSlice - 1 gives -1 again at slice 0.
                index = getVisiblePreviousPage(CurrentSlice);
                if (index == -1) {
                    index = CurrentSlice - 1;
                }
            }
            else {
                index = getVisibleNextPage(CurrentSlice);
                if(index==-1) {
                    index = CurrentSlice;
                }
            }
            // With auto-play repeat active, an index of -1 wraps to the last slice, e.g.
            // SliceCount 12 gives index 11, so playback loops.
            if(Config.autoPlayRepeat && playState == GlobalSetting.PlayState.play)
                if(index==-1) index = SliceCount-1;
            Bitmap bitmap;
            if(Config.flipPageUsingRatio) bitmap = loadBitmapFromView(ProcedureSliceList.get(index).motherboard,Config.flipPageRatio);
            else bitmap = loadBitmapFromView(ProcedureSliceList.get(index).motherboard);
            if(bitmap!=null) {
                try {
                    // At the book's outer edge with singlePageHalfPage on, the whole page is
                    // scaled into half the container instead of being cut in two; e.g. a 1000x800
                    // bitmap in a 1200x900 container scales by 0.6 and 1.125, and the top image is
                    // null.
                    if (Config.singlePageHalfPage &&
                            ((Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft && index == 0) ||
                                    (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight && index == SliceCount - 1))) {
                        Matrix scale = new Matrix();
                        scale.setScale(motherBoardContainer.getWidth() / 2f / bitmap.getWidth(), (float) motherBoardContainer.getHeight() / bitmap.getHeight());
                        bitmapRight = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                        bitmapRightTop = null;
                    } else {
                        // Otherwise the bitmap is split into halves of width/2 each; an odd width
                        // such as 1001 drops the last pixel column.
                        bitmapRight = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                        bitmapRightTop = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    }
                }catch (OutOfMemoryError ex) {
                    Log.d("onLowMemory", "ReleaseCachedImage");
                    imageCache.releaseMemory();
                    if(Config.ImageSectionBackgroundGIFenable) gifImageCache.releaseMemory();
                }
            }


            // The page being left is rendered second and supplies the left-side images; its right
            // half is the part that lifts off during the flip.
            Log.d("DEV","loadBitmapFromView Page "+CurrentSlice);
            if(Config.flipPageUsingRatio) bitmap = loadBitmapFromView(ProcedureSliceList.get(CurrentSlice).motherboard,Config.flipPageRatio);
            else bitmap = loadBitmapFromView(ProcedureSliceList.get(CurrentSlice).motherboard);
            if(bitmap!=null) {
                try {
                    if (Config.singlePageHalfPage &&
                            ((Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft && CurrentSlice == SliceCount - 1) ||
                                    (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight && CurrentSlice == 0))) {
                        Matrix scale = new Matrix();
                        scale.setScale(motherBoardContainer.getWidth() / 2f / bitmap.getWidth(), (float) motherBoardContainer.getHeight() / bitmap.getHeight());
                        bitmapLeft = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                        bitmapLeftTop = null;
                    } else {
                        bitmapLeft = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                        bitmapLeftTop = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    }
                }catch (OutOfMemoryError ex) {
                    Log.d("onLowMemory", "ReleaseCachedImage");
                    imageCache.releaseMemory();
                }
            }
        }
        else {
            // For a left-to-right turn the neighbour lookups are mirrored from the right-to-left
            // case, including the same -1 fallbacks.
            int index = -1;
            if(Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft) {
                index = getVisibleNextPage(CurrentSlice);
                if (index == -1) {
                    index = CurrentSlice;
                }
            }
            else {
                index = getVisiblePreviousPage(CurrentSlice);
                if(index==-1) {
                    index = CurrentSlice-1;
                }
            }

            Log.d("DEV","loadBitmapFromView Page "+index);
            Bitmap bitmap;
            if(Config.flipPageUsingRatio) bitmap = loadBitmapFromView(ProcedureSliceList.get(index).motherboard,Config.flipPageRatio);
            else bitmap = loadBitmapFromView(ProcedureSliceList.get(index).motherboard);
            if(bitmap!=null) {
                try {
                    if (Config.singlePageHalfPage &&
                            ((Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft && index == SliceCount - 1) ||
                                    (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight && index == 0))) {
                        Matrix scale = new Matrix();
                        scale.setScale(motherBoardContainer.getWidth() / 2f / bitmap.getWidth(), (float) motherBoardContainer.getHeight() / bitmap.getHeight());
                        bitmapRight = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                        bitmapRightTop = null;
                    } else {
                        // Halves are taken in the opposite order to the right-to-left branch so
                        // the image under the turning sheet matches the turn direction.
                        bitmapRight = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                        bitmapRightTop = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    }
                }catch (OutOfMemoryError ex) {
                    Log.d("onLowMemory", "ReleaseCachedImage");
                    imageCache.releaseMemory();
                }
            }


            Log.d("DEV","loadBitmapFromView Page "+CurrentSlice);
            if(Config.flipPageUsingRatio) bitmap = loadBitmapFromView(ProcedureSliceList.get(CurrentSlice).motherboard,Config.flipPageRatio);
            else bitmap = loadBitmapFromView(ProcedureSliceList.get(CurrentSlice).motherboard);
            if(bitmap!=null) {
                try {
                    if (Config.singlePageHalfPage &&
                            ((Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft && CurrentSlice == 0) ||
                                    (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight && CurrentSlice == SliceCount - 1))) {
                        Matrix scale = new Matrix();
                        scale.setScale(motherBoardContainer.getWidth() / 2f / bitmap.getWidth(), (float) motherBoardContainer.getHeight() / bitmap.getHeight());
                        bitmapLeft = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                        bitmapLeftTop = null;
                    } else {
                        bitmapLeft = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                        bitmapLeftTop = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    }
                }catch (OutOfMemoryError ex) {
                    Log.d("onLowMemory", "ReleaseCachedImage");
                    imageCache.releaseMemory();
                }
            }
        }
        // The live pages are hidden with the value 4, which equals View.INVISIBLE, while the
        // bitmaps animate; flipping and side must be set before flip starts the effect.
        motherBoardContainer.setPageVisibility(4);
        this.pageTurnEffrect.setTurnPageImage(bitmapRight,bitmapRightTop,bitmapLeft,bitmapLeftTop);
        this.pageTurnEffrect.flipping = true;
        this.pageTurnEffrect.side = side;
        this.pageTurnEffrect.flip(true);
    }

    /**
     * Flips a two-page spread; when CurrentSlice already belongs to CurrentSheet no animation runs
     * and onPageIndexChange handles the change directly.
     */
    public void onDoublePageIndexChangeWithTurnEffrect(GlobalSetting.PageTurnSide side){
        if(CurrentSheet!=sheetCalculate(CurrentSlice)) {
            buttonController.setEnableButton(false);
            Bitmap bitmapLeft = null, bitmapLeftTop = null, bitmapRight = null, bitmapRightTop = null;
            if (side == GlobalSetting.PageTurnSide.rightToLeft) {
                // Images of the current spread must be captured before sheetToIndex moves to the
                // next sheet, because getLeftPage and getRightPage follow the sheet indices.
                bitmapRight = loadBitmapFromView(getRightPage());
                bitmapRightTop = loadBitmapFromView(getLeftPage());
                if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft)
                    sheetToIndex(CurrentSheet+1);
                else
                    sheetToIndex(CurrentSheet-1);
                // Video and whiteboard objects are released only after the old spread is captured,
                // so their content still appears in the outgoing images.
                releaseVideo();
                releaseOrRestoreWhiteBoardObject();
                bitmapLeft = loadBitmapFromView(getLeftPage());
                bitmapLeftTop = loadBitmapFromView(getRightPage());
                // An index of -1 means the new spread has no page on that side, as at the start or
                // end of the book, so the empty page view is removed.
                if (SheetRightPageIndex == -1) {
                    motherBoardContainer.removeRightPage();
                }
            } else {
                Log.d("DEV", "loadBitmapFromView Page " + SheetLeftPageIndex);
                bitmapRight = loadBitmapFromView(getLeftPage());
                Log.d("DEV", "loadBitmapFromView Page " + SheetRightPageIndex);
                bitmapRightTop = loadBitmapFromView(getRightPage());
                if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft)
                    sheetToIndex(CurrentSheet-1);
                else
                    sheetToIndex(CurrentSheet+1);
                // Only video is released in this direction; releaseOrRestoreWhiteBoardObject is
                // not called here.
                releaseVideo();
                Log.d("DEV", "loadBitmapFromView Page " + SheetRightPageIndex);
                bitmapLeft = loadBitmapFromView(getRightPage());
                Log.d("DEV", "loadBitmapFromView Page " + SheetLeftPageIndex);
                bitmapLeftTop = loadBitmapFromView(getLeftPage());
                if (SheetLeftPageIndex == -1) {
                    motherBoardContainer.removeLeftPage();
                }
            }

            motherBoardContainer.setPageVisibility(4);
            this.pageTurnEffrect.setTurnPageImage(bitmapRight, bitmapRightTop, bitmapLeft, bitmapLeftTop);
            this.pageTurnEffrect.flipping = true;
            this.pageTurnEffrect.side = side;
            this.pageTurnEffrect.flip(true);
        }
        else onPageIndexChange();
    }

    /**
     * Runs on every page move. It tears down what belongs to the old page (sensor, animation,
     * actions, exam board, media, recorder, timers, touch flags) before loading the new page. The
     * teardown has to come first because the loads below add views for CurrentSlice, and those
     * views must not inherit the old page's event flags or playing media.
     */
    public void onPageIndexChange(){
        DebugMessage.informationLog(DEV, "onPageIndexChange", "CurrentSlice=" + CurrentSlice);
        gravitySensorStop();
        stopAnimation();
        stopAction();
        hideCreateExamBoard();


        if (Main.controller.annotationTextInputView != null)
        {
            Main.controller.annotationTextInputView.min();
        }


        // This covers the nearest visible neighbours and the raw neighbours on both sides, so any
        // buffered page that may still show an additional file gets reset. Either a visible index
        // or a raw index can be -1. Index 0 gives CurrentSlice - 1 = -1, which the check below
        // skips, so that case is intentionally guarded.
        int[] indexOfPages = new int[5];

        indexOfPages[0] = getVisiblePreviousPage(CurrentSlice);
        indexOfPages[1] = getVisibleNextPage(CurrentSlice);
        indexOfPages[2] = CurrentSlice;
        indexOfPages[3] = CurrentSlice - 1;
        indexOfPages[4] = CurrentSlice + 1;

        for (int i = 0; i<indexOfPages.length ; i++)
        {
            if (indexOfPages[i] != -1 && indexOfImageSection.get(indexOfPages[i]) != null)
            {
                ImageSection imageSection = indexOfImageSection.get(indexOfPages[i]);
                if (indexOfImageSection.get(indexOfPages[i]).isPlayingAdditionalFileObject)
                {
                    if (imageSection.whiteBoardObjectList != null)
                    {
                        for (int ii = 0;ii < imageSection.whiteBoardObjectList.size() ; ii++)
                        {
                            Object object = imageSection.whiteBoardObjectList.get(ii);

                            if (object instanceof AdditionalFileObject)
                            {
                                AdditionalFileObject afo = (AdditionalFileObject)object;

                                afo.setBackgroundColor(Color.TRANSPARENT);
                            }
                        }
                    }

                    imageSection.isPlayingAdditionalFileObject = false;
                }
            }
        }

        // clearStepRecord still works on the old imageSection, because the field is reassigned
        // only on the next line. Swapping the two calls would clear the new page's undo history
        // instead of the old one.
        clearStepRecord();

        imageSection = indexOfImageSection.get(CurrentSlice);

        // a toolbar without the undo buttons turns pages all the same
        if (buttonController.preStepButton != null) {
        buttonController.preStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/preStepButton2");
        buttonController.preStepButton.forceSetButtonImage();
        buttonController.preStepButton.changeToUnPressedImage();
        }

        if (buttonController.nextStepButton != null) {
        buttonController.nextStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/nextStepButton2");
        buttonController.nextStepButton.forceSetButtonImage();
        buttonController.nextStepButton.changeToUnPressedImage();
        }

        if (mediaRecorderClass != null) {
            mediaRecorderClass.endRecord();
            mediaRecorderClass = null;
        }

        buttonController.buttonImageControl(null);
        buttonController.setBookStateByToolBarButtonState(null);

        // Subtitles are keyed by slice index. A page with no entry passes null to setSubtitle.
        if (Main.hasSubtitle && this.subtitleView.getSubtitleDictionary() != null) {

            if (this.subtitleView.getSubtitleDictionary().size() > 0) {

                this.subtitleView.setSubtitle((String) this.subtitleView.getSubtitleDictionary().get(CurrentSlice));

            }
        }

        /** 讀書紀錄 記錄開始 **/
        if (Main.bookData != null) {
            // Slots hold up to two page indices, and -1 means unused. In double-page modes page 0
            // stands alone, and later sheets pair an odd index with the following even one. For
            // example, CurrentSlice 4 gives {3, 4} and CurrentSlice 3 gives {3, 4}. When the last
            // odd page has no partner, for example slice 9 with SliceCount 10, it gives {9, -1}.
            int[] currentPage = new int[]{-1, -1};
            String[] readPageArray = Main.bookData.getReadPage().split(",");
            // String.split never returns null or an empty array for a non-empty input, so this
            // branch always runs for any stored string. The else branch, which builds the list
            // from scratch, is effectively unreachable from this check.
            if (readPageArray != null && readPageArray.length != 0) {
                if (playMode.equals(GlobalSetting.PlayMode.doublePage) || playMode.equals(GlobalSetting.PlayMode.doublePageExam)) {
                    if (CurrentSlice % 2 == 0) {
                        if (CurrentSlice == 0){
                            currentPage[0] = 0;
                        }else{
                            currentPage[0] = CurrentSlice - 1;
                            currentPage[1] = CurrentSlice;
                        }
                    }
                    else {
                        if (CurrentSlice + 1 < SliceCount) {
                            currentPage[0] = CurrentSlice;
                            currentPage[1] = CurrentSlice + 1;
                        }
                        else currentPage[0] = CurrentSlice;
                    }
                }
                else {
                    currentPage[0] = CurrentSlice;
                }

                for (int i = 0; i < currentPage.length; i++)
                    if (currentPage[i] != -1)
                        for (int j = 0; j < readPageArray.length; j++) {
                            if (readPageArray[j].equals(Integer.toString(currentPage[i]))) {
                                break;
                            } else if (j == readPageArray.length - 1) {
                                Main.bookData.setReadPage(Main.bookData.getReadPage() + "," + Integer.toString(currentPage[i]));
                                SellingDataOperator.Books.update(GlobalSetting.dataOpenHelper, Main.bookData);
                            }
                        }
            } else {
                if (playMode.equals(GlobalSetting.PlayMode.doublePage) || playMode.equals(GlobalSetting.PlayMode.doublePageExam)) {
                    if (CurrentSlice % 2 == 0) {
                        if (CurrentSlice == 0){
                            currentPage[0] = 0;
                        }else{
                            currentPage[0] = CurrentSlice - 1;
                            currentPage[1] = CurrentSlice;
                        }
                    }
                    else {
                        if (CurrentSlice + 1 < SliceCount) {
                            currentPage[0] = CurrentSlice;
                            currentPage[1] = CurrentSlice + 1;
                        }
                        else currentPage[0] = CurrentSlice;
                    }
                    if (currentPage[1] != -1) {
                        Main.bookData.setReadPage(Integer.toString(currentPage[0]) + "," + Integer.toString(currentPage[1]));
                    } else {
                        Main.bookData.setReadPage(Integer.toString(currentPage[0]));
                    }
                }
                else {
                    Main.bookData.setReadPage(Integer.toString(CurrentSlice));
                }
                SellingDataOperator.Books.update(GlobalSetting.dataOpenHelper, Main.bookData);
            }
        }

        closeMultiDrawingBoard();
        closeDrawWhiteBoardView();



        if (screenShotTimer != null) {
            screenShotTimer.cancel();
            screenShotTimer.purge();
            screenShotTimer = null;
        }

        //init intteraction rectangle
        InteractSlice = -1;

        CommonThread.CancelNextPageTimer();
        mediaPlayController.stopSound();
        additionMusicController.stopSound();

        motherBoardTouchRectEventEnable = false;
        motherBoardMouseDragDropEventEnable = false;
        doublePageLeftMotherBoardTouchRectEventEnable = false;
        doublePageLeftMotherBoardMouseDragDropEventEnable = false;
        doublePageRightMotherBoardTouchRectEventEnable = false;
        doublePageRightMotherBoardMouseDragDropEventEnable = false;

        autoExam();
        // In double-page modes, sheets are reloaded only when the computed sheet differs. The
        // current sheet is added to the container, and the sheets on each side are preloaded; the
        // left neighbour is skipped at sheet 0.
        if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam) {
            Log.d("play", "CurrentSlice=" + CurrentSlice + "  CurrentSheet=" + CurrentSheet + "   sheetCalculate(CurrentSlice)=" + sheetCalculate(CurrentSlice));
            if (CurrentSheet != sheetCalculate(CurrentSlice)) {
                CurrentSheet = sheetCalculate(CurrentSlice);
                loadAndAddSheetPage(CurrentSheet);
                if (CurrentSheet - 1 != -1)
                    loadSheetPage(CurrentSheet - 1);
                loadSheetPage(CurrentSheet + 1);
            }
        } else {
            // When loadCurrentWhiteboardObjectEnable is set, the page is added without whiteboard
            // objects. Neighbour buffering and onPageIndexChangeStart are both skipped here, so
            // the remaining page-start work must be triggered elsewhere.
            if (Config.loadCurrentWhiteboardObjectEnable) {
                motherBoardContainer.addPage(loadPageWithoutWBObj(CurrentSlice));
            } else {
                motherBoardContainer.addPage(loadPage(CurrentSlice));
            }

            if (Config.bufferPage > 0 && !Config.loadCurrentWhiteboardObjectEnable) {
                int prevpage = getVisiblePreviousPage(CurrentSlice);
                int nextpage = getVisibleNextPage(CurrentSlice);

                if (prevpage != -1) loadPage(prevpage);
                if (nextpage != -1) loadPage(nextpage);
            }
        }

        if (!Config.loadCurrentWhiteboardObjectEnable) {
            onPageIndexChangeStart();
        }
    }

    /**
     * Operates on the field imageSection; a page without one (a video or Flash page) keeps no
     * steps. userCreateObjectList must be non-null, because unlike the two record lists it is not
     * checked.
     */
    public void clearStepRecord() {

        if (imageSection == null) return;

        if (imageSection.stepRecordList != null) {
            imageSection.stepRecordList.clear();
        }

        if (imageSection.removeRecordList != null) {
            imageSection.removeRecordList.clear();
        }

        // Stepping i back after a delete assumes delete removes the element from
        // userCreateObjectList. If it does not, this loop would retry the same element forever.
        for (int i = 0 ; i<imageSection.userCreateObjectList.size() ; i++) {
            if (imageSection.userCreateObjectList.get(i).shouldDelete()) {
                imageSection.delete(imageSection.userCreateObjectList.get(i));
                i--;
            }
        }
    }

    /**
     * Returns the nearest index below currentPage that is not hidden (and is in the question-bank
     * practice, RandomQuestionMain.isPractised), or -1 if there is none or currentPage is 0.
     */
    private int getVisiblePreviousPage(int currentPage)
    {
        int indexOfPage = -1;

        for (int i = currentPage-1; i >= 0 ;i--)
        {
            if (!Main.bookSettingController.isHiddenPage(i) && RandomQuestionMain.isPractised(i))
            {
                indexOfPage = i;
                break;
            }
        }

        return indexOfPage;
    }

    /**
     * Returns the nearest index above currentPage and below SliceCount that is not hidden (and is
     * in the question-bank practice), or -1 when there is none.
     */
    private int getVisibleNextPage(int currentPage)
    {
        int indexOfPage = -1;

        for (int i = currentPage + 1; i<SliceCount ; i++)
        {
            if (!Main.bookSettingController.isHiddenPage(i) && RandomQuestionMain.isPractised(i))
            {
                indexOfPage = i;
                break;
            }
        }

        return indexOfPage;
    }

    /**
     * This is the second half of a page change, run after the page views exist. It starts media,
     * animation, sensors and exam state for CurrentSlice, or for the current sheet's two pages in
     * double-page modes.
     */
    public void onPageIndexChangeStart() {
        DebugMessage.informationLog(DEV, "onPageIndexChangeStart", "CurrentSlice=" + CurrentSlice);

        ReleasePage();

        autoExam();
        adjustHintLayout();
        resetInteraction();
        stopVideo();

        if(!Config.IsContinueRecord)
        {
            checkRecordState();
        }

        motherBoardContainer.setVisibility(View.VISIBLE);
        fullScreenView.setVisibility(View.GONE);
        fullScreenView.removeAllViews();

        // Being in play state forces background music on. Without autoplay or play, the music is
        // only turned off, and only if it had been enabled.
        if(autoplaybgmusic || playState == GlobalSetting.PlayState.play) {
            if(playState == GlobalSetting.PlayState.play)
            {GlobalSetting.backgroundMusicEnable = true;}
            if(GlobalSetting.backgroundMusicEnable)
            {
                setBackgroundMusic();
            }
            mediaEventFunction.removeCallbacks();
        } else {
            if(GlobalSetting.backgroundMusicEnable)
            {
                backgroundMusicController.turnOffSound();
            }
        }

        if (playState == GlobalSetting.PlayState.play) {
            play();
        }

        // sheetToIndex sets SheetLeftPageIndex and SheetRightPageIndex. Either one can fall
        // outside the slice list, for example a missing right page on the last sheet. That is why
        // each PDF load is bounded by ProcedureSliceList.size(), while playMovie receives the raw
        // index.
        if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam) {
            sheetToIndex(CurrentSheet);
            playMovie(SheetLeftPageIndex);
            playMovie(SheetRightPageIndex);
            // A video page has no image section and no PDF layer.
            if (SheetLeftPageIndex >= 0 && SheetLeftPageIndex < ProcedureSliceList.size() && jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(SheetLeftPageIndex) != null) {
                jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(SheetLeftPageIndex).loadPDFPage();
            }
            if (SheetRightPageIndex >= 0 && SheetRightPageIndex < ProcedureSliceList.size() && jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(SheetRightPageIndex) != null) {
                jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(SheetRightPageIndex).loadPDFPage();
            }
        } else {//只載入CurrentSlice對應的PDF資訊(在Sections中)，這樣在手筆記時才能顯示正確的PDF
            playMovie(CurrentSlice);
            if (jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(CurrentSlice) != null)
                jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(CurrentSlice).loadPDFPage();
        }

        autoPlayAnimation();
        autoStartMicrophone();
        autoStartSensor();
        startAction();
        buttonController.setEnableButton(true);
        imageCache.releaseMemory();
        jalsanor.hamastars.ebook.utility.Utility.clearBookTouchState();
        Main.controller.buttonController.buttonImageControl(null);

        if(buttonController.operationRecordButton != null)
        {
            if(!GroupExamHandle.getIsExam())
            {
                recordPageChange();
            }

            // The timer restarts only when an operation-record button exists. During an exam the
            // page change itself is not logged.
            recordStartTime = System.nanoTime();
        }

        //全域變數清空
        GlobalSetting.currentProcedureSlice = null;

        if(buttonController.screenshotImageButton != null)
        {
            screenshotView.resumeImage();
        }

        if(buttonController.screenshotImageButton != null)
        {
            if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender)
            {
                sendScreenSyncMessageShowScreenshot();
            }
            buttonController.screenShotStateControl();
        }

        DebugMessage.informationLog(DEV, "onPageIndexChangeStart", "判斷是否近入測驗模式: " + GroupExamHandle.getIsExam());

        // In exam revise mode, the interaction state of every slice is restored twice, with the
        // flag false and then true. Otherwise only the current slice is restored with false.
        // Outside an exam, the text boxes on the current interactive page are emptied on each
        // visit.
        if(GroupExamHandle.getIsExam()){
            if(!GroupExamHandle.isExamReviseMode()) {
                ProcedureSliceList.get(CurrentSlice).restoreInteractionGroupState(CurrentSlice,false);
            }else{
                for (int i=0;i<ProcedureSliceList.size();i++){
                    ProcedureSliceList.get(i).restoreInteractionGroupState(i,false);
                    ProcedureSliceList.get(i).restoreInteractionGroupState(i,true);

                }
            }

        }else{
            if(currentProcedureSlice() instanceof InteractiveProcedureSlice) {
                if(currentProcedureSlice().interactionObjectList != null) {
                    for ( int i=0;i<currentProcedureSlice().interactionObjectList.size();i++) {
                        if(currentProcedureSlice().interactionObjectList.get(i) instanceof InteractiveInputRectangleObject){
                            ((InteractiveInputRectangleObject)currentProcedureSlice().interactionObjectList.get(i)).editText.setText("");
                        }
                    }
                }
            }
        }

        // Only loaded slices are touched. A slice whose section is not an ImageSection throws on
        // the cast and is skipped silently.
        if (isNoteHidden)
        {
            for (GeneralProcedureSlice ps : ProcedureSliceList)
            {
                if (ps.isLoaded)
                {
                    try {
                        ImageSection is = (ImageSection)ps.motherboard.section;

                        if (is.userCreateObjectList != null)
                        {
                            for (int i = 0;i<is.userCreateObjectList.size() ; i++)
                            {
                                ((View) is.userCreateObjectList.get(i)).setVisibility(View.GONE);
                            }
                        }

                    }catch (Exception e)
                    {

                    }
                }
            }
        }
    }

    /**
     * Hides every user-created object on all loaded slices and closes their notes. It also hides
     * the annotation input view, once for each loaded slice.
     */
    public void hideUserCreateObject()
    {
        for (GeneralProcedureSlice ps : ProcedureSliceList)
        {
            if (ps.isLoaded)
            {
                try{
                    ImageSection is = (ImageSection)ps.motherboard.section;

                    if (is.userCreateObjectList != null)
                    {
                        for (int i = 0;i<is.userCreateObjectList.size() ; i++)
                        {
                            ((View) is.userCreateObjectList.get(i)).setVisibility(View.GONE);

                            if (is.userCreateObjectList.get(i) instanceof AnnotationObjectV2)
                            {
                                ((AnnotationObjectV2)is.userCreateObjectList.get(i)).hideNote();
                            }
                        }
                    }

                    if (annotationTextInputView != null)
                    {
                        annotationTextInputView.setVisibility(View.GONE);
                    }

                }catch (Exception e)
                {

                }
            }
        }
    }

    /**
     * Shows user-created objects again, except those marked for deletion. The annotation input
     * view is reopened only if it was open.
     */
    public void showUserCreateObject()
    {
        for (GeneralProcedureSlice ps : ProcedureSliceList)
        {
            if (ps.isLoaded)
            {
                try{
                    ImageSection is = (ImageSection)ps.motherboard.section;

                    if (is.userCreateObjectList != null)
                    {
                        for (int i = 0;i<is.userCreateObjectList.size() ; i++)
                        {
                            if (!is.userCreateObjectList.get(i).shouldDelete()) {
                                ((View) is.userCreateObjectList.get(i)).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if (annotationTextInputView !=null && annotationTextInputView.getOpenStatus())
                    {
                        annotationTextInputView.show();
                    }

                }catch (Exception e)
                {

                }
            }
        }
    }

    /**
     * Switches between on and demo to match the current page's record flag: 0 means demo, anything
     * else means on. When doubleCanExam is set and a double-page mode is active, each side is
     * checked on its own. The right side is checked last, so its result decides the shared
     * recordState when both sides exist. Any other recordState value is left unchanged.
     */
    public void checkRecordState() {

        if (Config.doubleCanExam)
        {
            if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)
            {
                if (recordState == GlobalSetting.RecordState.on)
                {
                    if (getIndexProcedureSlice(SheetLeftPageIndex) != null && getIndexProcedureSlice(SheetLeftPageIndex).getRecord() == 0)
                    {
                        recordStateLeft = GlobalSetting.RecordState.demo;

                        recordState = GlobalSetting.RecordState.demo;
                    }

                    if (getIndexProcedureSlice(SheetRightPageIndex) != null && getIndexProcedureSlice(SheetRightPageIndex).getRecord() == 0)
                    {
                        recordStateRight = GlobalSetting.RecordState.demo;

                        recordState = GlobalSetting.RecordState.demo;
                    }
                }
                else if (recordState == GlobalSetting.RecordState.demo)
                {

                    if (getIndexProcedureSlice(SheetLeftPageIndex) != null && getIndexProcedureSlice(SheetLeftPageIndex).getRecord() != 0)
                    {
                        recordStateLeft = GlobalSetting.RecordState.on;

                        recordState = GlobalSetting.RecordState.on;
                    }

                    if (getIndexProcedureSlice(SheetRightPageIndex) != null && getIndexProcedureSlice(SheetRightPageIndex).getRecord() != 0)
                    {
                        recordStateRight = GlobalSetting.RecordState.on;

                        recordState = GlobalSetting.RecordState.on;
                    }
                }
            }
            else
            {
                if (recordState == GlobalSetting.RecordState.on) {
                    if (currentProcedureSlice().getRecord() == 0) {
                        Log.d(DEV, "current recordState demo");
                        recordState = GlobalSetting.RecordState.demo;
                    }
                } else if (recordState == GlobalSetting.RecordState.demo) {
                    if (currentProcedureSlice().getRecord() != 0) {
                        Log.d(DEV, "current recordState on");
                        recordState = GlobalSetting.RecordState.on;
                    }
                }
            }
        }
        else
        {
            if (recordState == GlobalSetting.RecordState.on) {
                if (currentProcedureSlice().getRecord() == 0) {
                    Log.d(DEV, "current recordState demo");
                    recordState = GlobalSetting.RecordState.demo;
                }
            } else if (recordState == GlobalSetting.RecordState.demo) {
                if (currentProcedureSlice().getRecord() != 0) {
                    Log.d(DEV, "current recordState on");
                    recordState = GlobalSetting.RecordState.on;
                }
            }
        }

    }

    /**
     * Logs a page visit with the page index, the escaped page description and a local timestamp.
     * Each entry takes the current totalOperationCount as its sequence number, then increments it.
     */
    public void recordPageChange() {
        RichTextFormatDecoder decoder = new RichTextFormatDecoder(currentProcedureSlice().getDescription());

        recordOperation.OperationID = "not use";
        String pageNum = String.valueOf(CurrentSlice);

        String decoderSentence = decoder.getSentence();
        if (decoderSentence == null) {
            decoderSentence = "";
        }

        Calendar cal = Calendar.getInstance();
        // The "a" field means the AM/PM marker appears in its Taiwanese form, and hours run 01-12.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd a hh:mm:ss", Locale.TAIWAN);
        String opDate = sdf.format(cal.getTime());

        //防止字串有特殊符號出現
        decoderSentence = decoderSentence.replaceAll("&", "&amp;");
        decoderSentence = decoderSentence.replaceAll("<", "&lt;");
        decoderSentence = decoderSentence.replaceAll(">", "&gt;");
        decoderSentence = decoderSentence.replaceAll("'", "&apos;");
        decoderSentence = decoderSentence.replaceAll("\"", "&quot;");

        recordOperation.setJalsaNorDic("", pageNum, decoderSentence, "", "", "", "1", "", opDate,
                "C", totalOperationCount, null, null, null, null);

        totalOperationCount++;
    }

    public void setKeyName(String keyName) {
        KeyName = keyName;
    }

    /**
     * This uses the same format as recordPageChange, but records KeyName, IDName and value in
     * place of the page-visit flag "1". KeyName is empty until setKeyName is called.
     */
    public void recordOperation(String IDName, String value) {
        RichTextFormatDecoder decoder = new RichTextFormatDecoder(currentProcedureSlice().getDescription());

        recordOperation.OperationID = "not use";
        String pageNum = String.valueOf(CurrentSlice);

        String decoderSentence = decoder.getSentence();
        if (decoderSentence == null) {
            decoderSentence = "";
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd a hh:mm:ss", Locale.TAIWAN);
        String opDate = sdf.format(cal.getTime());

        //防止字串有特殊符號出現
        decoderSentence = decoderSentence.replaceAll("&", "&amp;");
        decoderSentence = decoderSentence.replaceAll("<", "&lt;");
        decoderSentence = decoderSentence.replaceAll(">", "&gt;");
        decoderSentence = decoderSentence.replaceAll("'", "&apos;");
        decoderSentence = decoderSentence.replaceAll("\"", "&quot;");

        recordOperation.setJalsaNorDic("", pageNum, decoderSentence, KeyName, IDName, value, "", "", opDate,
                "C", totalOperationCount, null, null, null, null);

        totalOperationCount++;
    }

    /**
     * Background music plays only when the current slice asks for it (value 1), the controller
     * allows sound and the global switch is on. In every other case the player is paused, and a
     * pause failure is only logged.
     */
    public void setBackgroundMusic()
    {
        int PlayBackgroundMusic = Main.controller.getPlayBackgroundMusic();
        int BackgroundMusicVolume = getBackgroundMusicVolume();

        if ((PlayBackgroundMusic == 1) && (backgroundMusicController.enableSound) && GlobalSetting.backgroundMusicEnable)
        {
            Main.controller.backgroundMusicController.setSoundVolume(BackgroundMusicVolume);
            Main.controller.backgroundMusicController.turnOnSound();

            Log.d("MusicVolume", "play backgroundMusic: volume:" + BackgroundMusicVolume);
        }
        else
        {
            try
            {
                Main.controller.backgroundMusicController.SoundPlayer.pause();
            }
            catch (Exception e)
            {
                Log.e(DEV, "setBackgroundMusic pause Error,\n Exception " + e.toString());
            }
        }
    }

    public void releaseAllVideoObject()
    {
        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
                ProcedureSliceList.get(loop).releaseMedia();
        }
    }

    public void stopVideo()
    {
        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
                ProcedureSliceList.get(loop).stopMedia();
        }
    }

    public void releaseVideo()
    {
        try
        {
            // In double-page modes both pages of the visible sheet keep their media. In all other
            // modes only CurrentSlice keeps it, and every other loaded slice is released.
            if (playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam)
            {
                int sliceCount = ProcedureSliceList.size();
                for (int loop = 0; loop < sliceCount; loop++)
                {
                    if (ProcedureSliceList.get(loop).isLoaded)
                        if (loop != SheetRightPageIndex && loop != SheetLeftPageIndex)
                            ProcedureSliceList.get(loop).releaseMedia();
                }
            }
            else
            {
                int sliceCount = ProcedureSliceList.size();
                for (int loop = 0; loop < sliceCount; loop++)
                {
                    if (ProcedureSliceList.get(loop).isLoaded)
                    {
                        if (loop != CurrentSlice)
                        {
                            ProcedureSliceList.get(loop).releaseMedia();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(DEV, ex.toString());
        }

    }

    /**
     * Frees the heavy objects of every loaded slice that is not on screen, then calls
     * restoreObject on it so it can be rebuilt later. The slices kept on screen are chosen the
     * same way as in releaseVideo.
     */
    public void releaseOrRestoreWhiteBoardObject()
    {
        if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)
        {
            if (ProcedureSliceList != null)
            {
                int sliceCount = ProcedureSliceList.size();
                for (int loop = 0; loop < sliceCount; loop++)
                {
                    if (ProcedureSliceList.get(loop).isLoaded)
                    {
                        if (loop != SheetRightPageIndex && loop != SheetLeftPageIndex)
                        {
                            ProcedureSliceList.get(loop).releasePictureObject();
                            ProcedureSliceList.get(loop).releaseAdditionalObject();
                            ProcedureSliceList.get(loop).releaseIntroductionView();

                            ProcedureSliceList.get(loop).restoreObject();
                        }
                    }
                }
            }

        }
        else
        {
            if (ProcedureSliceList != null)
            {
                int sliceCount = ProcedureSliceList.size();
                for (int loop = 0; loop < sliceCount; loop++)
                {
                    if (ProcedureSliceList.get(loop).isLoaded)
                    {
                        if (loop != CurrentSlice)
                        {
                            ProcedureSliceList.get(loop).releasePictureObject();
                            ProcedureSliceList.get(loop).releaseAdditionalObject();
                            ProcedureSliceList.get(loop).releaseIntroductionView();

                            ProcedureSliceList.get(loop).restoreObject();
                        }
                    }
                }
            }
        }
    }

    public void releaseSearchObject()
    {
        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
                ProcedureSliceList.get(loop).releaseSearchObject();

        }
    }

    public void releaseIntroductionView()
    {
        ProcedureSliceList.get(CurrentSlice).releaseIntroductionView();
    }

    public void releaseAdditionalFileObject(String URI)
    {
        ProcedureSliceList.get(CurrentSlice).releaseAdditionalFileObject(URI);
    }

    /**
     * Only a null list is caught here and turned into null. An out-of-range CurrentSlice still
     * throws from get.
     */
    public GeneralProcedureSlice currentProcedureSlice()
    {
        try
        {
            return ProcedureSliceList.get(CurrentSlice);
        }
        catch (NullPointerException ex)
        {
            Log.e(DEV, "currentProcedureSlice NullPointerException e=" + ex.toString());
            return null;
        }
    }

    /**
     * Returns null instead of throwing for any index outside 0..size-1, so callers must check the
     * result.
     */
    public GeneralProcedureSlice getIndexProcedureSlice(int index)
    {
        if (index > -1 && index < ProcedureSliceList.size())
            return ProcedureSliceList.get(index);
        else
            return null;
    }

    /**
     * If the slice has audio it plays with the flag that allows advancing. With no loadable audio
     * a timer of the slice's interval seconds drives the page turn instead.
     */
    public void playSoundAndJumpPage()
    {
        if (mediaPlayController.loadSound(currentProcedureSlice().getAudioPath()))
            mediaPlayController.playSound(true);
        else
            mediaEventFunction.starTimer(getIntervalSecond());
    }

    /**
     * With abSolutePlay the slice's audio is always reloaded and played. Otherwise it is skipped
     * when the same file is already current, and any playing addition music is stopped only when
     * the narration changes.
     */
    public void playSound(int mSliceIndex, boolean abSolutePlay)
    {
        String CurrentFileName = Main.controller.mediaPlayController.currentFileName();
        Log.d("playSound", "playSound currentFileName=" + CurrentFileName + " sliceAudioPath=" + getIndexProcedureSlice(mSliceIndex).getAudioPath());

        if (abSolutePlay)
        {
            if (mediaPlayController.loadSound(getIndexProcedureSlice(mSliceIndex).getAudioPath()))
                mediaPlayController.playSound(false);
        }
        else
        {
            if (CurrentFileName.equals(getIndexProcedureSlice(mSliceIndex).getAudioPath()))
            {
                Log.d("playSound", "前一次播放已經是相同的 所以不用在重播");
            }
            else
            {
                Log.d("playSound", "前一次播放不同 播旁白 停止附件圖影定位Media");
                if (mediaPlayController.loadSound(getIndexProcedureSlice(mSliceIndex).getAudioPath()))
                    mediaPlayController.playSound(false);
                if (additionMusicController.SoundPlayer.isPlaying())
                {
                    additionMusicController.stopSound();
                }
            }
        }
    }

    public void playSound()
    {
        if (mediaPlayController.loadSound(currentProcedureSlice().getAudioPath()))
            mediaPlayController.playSound(false);
    }

    public int getIntervalSecond()
    {
        return currentProcedureSlice().intervalSecond;
    }

    public int getPlayBackgroundMusic()
    {
        return currentProcedureSlice().PlayBackgroundMusic;
    }

    public int getBackgroundMusicVolume()
    {
        return currentProcedureSlice().BackgroundMusicVolume;
    }

    /**
     * Each call makes a new dialog, so builder is checked on that fresh instance.
     */
    public void endRecord()
    {
        authenticationDialog = new AuthenticationDialog(activity);
        if (authenticationDialog.builder == null)
        {
            authenticationDialog.initial();
        }
        else
        {
            authenticationDialog.release();
        }
    }

    public boolean checkExamEnable()
    {
        if (Config.doubleCanExam)
        {
            if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)
            {
                // Refreshes SheetLeftPageIndex and SheetRightPageIndex from CurrentSheet before
                // they are used. A negative left index means there is no left page.
                sheetToIndex(CurrentSheet);
                boolean enableExam = false;
                if (SheetLeftPageIndex >= 0)
                {
                    if (getIndexProcedureSlice(SheetLeftPageIndex).getInteractionObjectCount() > 0)
                        enableExam = true;
                }

                if (enableExam == false)
                {
                    if (SheetRightPageIndex >= 0 && SheetRightPageIndex < ProcedureSliceList.size())
                    {
                        if (getIndexProcedureSlice(SheetRightPageIndex).getInteractionObjectCount() > 0)
                            enableExam = true;
                    }
                }
                return enableExam;
            }
            else
            {
                return (getIndexProcedureSlice(CurrentSlice).getInteractionObjectCount() > 0);
            }
        }
        else
        {
            return (currentProcedureSlice().getInteractionObjectCount() > 0);
        }
    }

    public boolean checkInteractionObjectCount()
    {
        // Slices map to sheets in pairs. Sheet N holds slices 2N-1 and 2N, so sheet 3 checks
        // slices 5 and 6, and sheet 0 (the lone first page) never counts as interactive.
        int CurrentSheet = sheetCalculate(CurrentSlice);

        if (CurrentSheet == 0)
        {
            return false;
        }
        else
        {

            if (getIndexProcedureSlice(CurrentSheet * 2 - 1).getInteractionObjectCount() > 0)
                return true;
            else
            {
                // The right-hand slice may not exist on the last sheet. getIndexProcedureSlice
                // returns null when the index is out of range, which is checked here.
                if (getIndexProcedureSlice(CurrentSheet * 2) != null)
                {
                    if (getIndexProcedureSlice(CurrentSheet * 2).getInteractionObjectCount() > 0)
                        return true;
                    else
                        return false;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    /**
     * Toggles between a mode and its exam variant: singlePage and exam, doublePage and
     * doublePageExam. The layout is then refreshed to match the new mode.
     */
    public void exam()
    {
        if ((playMode.equals(GlobalSetting.PlayMode.singlePage)))
            playMode = GlobalSetting.PlayMode.exam;
        else if (playMode.equals(GlobalSetting.PlayMode.exam))
            playMode = GlobalSetting.PlayMode.singlePage;
        else if (playMode.equals(GlobalSetting.PlayMode.doublePageExam))
            playMode = GlobalSetting.PlayMode.doublePage;
        else if (playMode.equals(GlobalSetting.PlayMode.doublePage))
            playMode = GlobalSetting.PlayMode.doublePageExam;

        adjustHintLayout();
    }

    public void singlePage()
    {
        changeMode(GlobalSetting.PlayMode.singlePage);
        adjustHintLayout();
        jalsanor.hamastars.ebook.utility.Utility.clearBookTouchState();

    }

    public void play()
    {
        DebugMessage.functionLog(DEV, "play");

        playState = GlobalSetting.PlayState.play;

        switch (playMode)
        {
            case singlePage:
            {
                DebugMessage.informationLog(DEV, "play", "singlePage");
                playSoundAndJumpPage();
                break;
            }
            case doublePage:
            case doublePageExam:
            {
                DebugMessage.informationLog(DEV, "play", "doublePage");
                playSoundAndJumpPage();
                break;
            }
            case exam:
            {
                DebugMessage.informationLog(DEV, "play", "exam");
                // In exam mode a slice with an empty interaction list behaves like normal play and
                // advances on its own. A null list is treated as interactive, and the slice waits
                // for user input.
                if (currentProcedureSlice().interactionObjectList!=null)
                {
                    if (currentProcedureSlice().interactionObjectList.size()==0)
                    {
                        playSoundAndJumpPage();
                    }
                    else
                    {
                        playSound();
                        currentProcedureSlice().enableInteraction();
                    }
                }
                else
                {
                    playSound();
                    currentProcedureSlice().enableInteraction();
                }

                break;
            }
        }

        // Hint layouts depend on playState, which was set above, so they are adjusted after the
        // state change.
        adjustHintLayout();
        currentProcedureSlice().autoPlayMedia();

    }

    public void playMovie()
    {
        currentProcedureSlice().autoPlayMovie();
    }

    public void playMovie(int Page)
    {
        if (Page >= 0 && Page < ProcedureSliceList.size())
            ProcedureSliceList.get(Page).autoPlayMovie();
    }

    /**
     * Does nothing unless something is playing, so a second stop is harmless. Every mode stops
     * narration and cancels pending page-turn callbacks before interaction is disabled.
     */
    public void stop()
    {
        if (playState == GlobalSetting.PlayState.play)
        {
            if (Config.showPageTurnEffect)
                pageTurnEffrect.clearflipEvent();

            playState = GlobalSetting.PlayState.stop;

            switch (playMode)
            {
                case singlePage:
                {
                    mediaPlayController.stopSound();
                    mediaEventFunction.removeCallbacks();

                    break;
                }
                case doublePage:
                case doublePageExam:
                {
                    mediaPlayController.stopSound();
                    mediaEventFunction.removeCallbacks();

                    break;
                }
                case exam:
                {
                    mediaPlayController.stopSound();
                    mediaEventFunction.removeCallbacks();

                    break;
                }
            }

            // Interaction is disabled on every loaded slice, not just the current one.
            disableInteraction();
            adjustHintLayout();
        }
    }

    public void disableInteraction()
    {
        DebugMessage.functionLog(DEV, "disableInteraction");

        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
                ProcedureSliceList.get(loop).disableInteraction();
        }
    }

    /**
     * Only the current slice in exam mode depends on playState: playing shows examAndPlayLayout
     * and stopped shows examLayout. In the other modes every loaded slice gets the same layout.
     */
    public void adjustHintLayout()
    {
        DebugMessage.functionLog(DEV, "adjustHintLayout");

        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
            {
                DebugMessage.informationLog(DEV, "adjustHintLayout", "Config.doubleCanExam = false");
                DebugMessage.informationLog(DEV, "adjustHintLayout", "adjustHintLayout i=" + loop + " CurrentSlice=" + CurrentSlice + "  playMode=" + playMode);

                if (loop != CurrentSlice)
                {
                    switch (playMode)
                    {
                        case singlePage:
                        {
                            ProcedureSliceList.get(loop).examLayout();
                            break;
                        }
                        case doublePage:
                        case doublePageExam:
                        {
                            ProcedureSliceList.get(loop).normalLayout();
                            break;
                        }
                        case exam:
                        {
                            ProcedureSliceList.get(loop).examLayout();
                            break;
                        }
                    }
                }
                else
                {
                    switch (playMode)
                    {
                        case singlePage:
                        {
                            ProcedureSliceList.get(loop).examLayout();
                            break;
                        }
                        case doublePage:
                        case doublePageExam:
                        {
                            ProcedureSliceList.get(loop).normalLayout();
                            break;
                        }
                        case exam:
                        {
                            switch (playState)
                            {
                                case play:
                                {
                                    DebugMessage.informationLog(DEV, "adjustHintLayout", "play");
                                    ProcedureSliceList.get(loop).examAndPlayLayout();
                                    break;
                                }
                                case stop:
                                {
                                    DebugMessage.informationLog(DEV, "adjustHintLayout", "stop");
                                    ProcedureSliceList.get(loop).examLayout();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Playback and sensors are stopped before the players and caches are destroyed. Any exception
     * stops the rest of the teardown and is silently dropped.
     */
    public void onDestroy()
    {
        try
        {
            stopVideo();
            stopAnimation();

            microphoneStop();
            gravitySensorStop();

            additionMusicController.onDestroy();
            backgroundMusicController.onDestroy();
            mediaPlayController.onDestroy();
            mediaEventFunction.onDestroy();
            imageCache.onDestroy();
            if (Config.ImageSectionBackgroundGIFenable)
                gifImageCache.releaseMemory();
            screenShotEnable = false;
            // The screenshot flag is cleared before the interrupt, and the reference is dropped so
            // the thread is not reused.
            if (screenShotSynThread != null)
            {
                screenShotSynThread.interrupt();
                screenShotSynThread = null;
            }

        }
        catch (Exception ex)
        {

        }
    }

    public void erase()
    {
        currentTouchState = GlobalSetting.CurrentTouchState.erase;
        adjustTouchState();
    }

    public void writeUploadXML()
    {
        Log.d(DEV, "writeUploadXML");
        try
        {
            HashMap<String, List<HashMap<String, Object>>> hashtable = new HashMap<String, List<HashMap<String, Object>>>();

            int sliceCount = ProcedureSliceList.size();
            for (int sliceIndex = 0; sliceIndex < sliceCount; sliceIndex++)
            {
                GeneralProcedureSlice slice = ProcedureSliceList.get(sliceIndex);

                // Loaded slices save first, so that the dictionary array read just below reflects
                // their current user objects.
                if (slice.isLoaded)
                    slice.save();

                if (slice.getUserCreateObjectDictionaryArray() != null)
                    hashtable.put("" + slice.sliceIndex, slice.getUserCreateObjectDictionaryArray());
            }

            String savePath = "";
            // When this flag is set, every save goes to one fixed upload file and the note source
            // is ignored. Otherwise local notes go under the current note ID and downloaded notes
            // go to a separate file, each with its own cached map.
            if (Config.isSaveAlwaysOverwriteUserCreateXML)
            {
                savePath = Config.getTargetDirectoryPath() + "/userCreateObjectDictionaryUPLOAD.xml";
                localSaveHashtable = hashtable;
            }
            else
            {
                if (noteSource == GlobalSetting.NoteSource.local)
                {
                    savePath = Config.getTargetDirectoryPath() + File.separator +
                               Config.userCreateObjectDirectoryName + File.separator +
                               Main.currentNoteID + File.separator +
                               Config.userCreateObjectDictionaryFileName + ".xml";

                    localSaveHashtable = hashtable;
                }
                else
                {
                    savePath = Config.getTargetDirectoryPath() + "/downloadSaveFile.xml";
                    downloadSaveHashtable = hashtable;
                }
            }

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "Note");
            serializer.startTag("", "UserData");
            {
                serializer.startTag("", "LoginID");
                {
                    serializer.text(GlobalSetting.Account);
                }
                serializer.endTag("", "LoginID");

                serializer.startTag("", "PassWord");
                {
                    serializer.text(CipherUtility.getEncodePassword(GlobalSetting.PassWord));
                }
                serializer.endTag("", "PassWord");

                serializer.startTag("", "FileName");
                {
                    // Takes the last path segment of the target directory, for example
                    // "/sdcard/books/book1" gives "book1". A path with no slash yields the whole
                    // string.
                    String itemName = Config._TargetDirectoryPath.substring(Config._TargetDirectoryPath.lastIndexOf("/") + 1);

                    serializer.text(itemName);


                }
                serializer.endTag("", "FileName");
            }
            serializer.endTag("", "UserData");

            // The embedded source data section is written only when this flag is set. Photo and
            // audio memo objects carry their file bytes as Base64, so the XML can be used without
            // the original media files.
            if (Config.noteXMLExtendSource)
            {
                serializer.startTag("", "SourceDataList");
                {
                    Set<String> keys = hashtable.keySet();
                    for (String i : keys)
                    {
                        List<HashMap<String, Object>> ObjectList = hashtable.get(i);
                        int count = ObjectList.size();
                        for (int index = 0; index < count; index++)
                        {
                            HashMap<String, Object> hash = ObjectList.get(index);
                            if (hash.get("FormatterType").equals("Wellero.AddIns.Whiteboard.PhotoObjectFormatter"))
                            {
                                Log.d(DEV, "writeUploadXML.writePhotoObject");
                                serializer.startTag("", "SourceData");

                                String XfileName = hash.get("XFileName").toString();
                                String Width = hash.get("BoundaryPoint.Bounds.Size.Width").toString();
                                String Height = hash.get("BoundaryPoint.Bounds.Size.Height").toString();
                                Log.d(DEV, "PhotoObjectFormatter fileName = " + XfileName + " width = " + Width + " height = " + Height);
                                // Photo objects are reloaded at their stored bounds size. Width
                                // and Height must be integer strings, or parseInt throws.
                                Bitmap tmp = Main.loader.LoadImage(XfileName, Integer.parseInt(Width), Integer.parseInt(Height));
                                final byte soucreBytes[] = FileOperation.Bitmap2Bytes(tmp, null);
                                serializer.attribute("", "XFileName", XfileName);
                                serializer.attribute("", "XFileNameBase64", Base64.encodeToString(soucreBytes, Base64.DEFAULT));
                                serializer.endTag("", "SourceData");
                            }
                            else if (hash.get("FormatterType").equals("Wellero.AddIns.Whiteboard.AudioMemoObjectFormatter"))
                            {
                                Log.d(DEV, "writeUploadXML.writeAudioObject");
                                serializer.startTag("", "SourceData");
                                String XfileName = hash.get("XFileName").toString();
                                Log.d(DEV, "AudioMemoObjectFormatter fileName = " + XfileName);
                                String mediaPath = Main.loader.LoadMedia(XfileName);
                                File file = new File(mediaPath);
                                final byte soucreBytes[] = FileOperation.getBytesFromFile(file);
                                serializer.attribute("", "XFileName", XfileName);
                                serializer.attribute("", "XFileNameBase64", Base64.encodeToString(soucreBytes, Base64.DEFAULT));
                                serializer.endTag("", "SourceData");
                            }
                        }
                    }
                }
                serializer.endTag("", "SourceDataList");
            }
            {

                serializer.startTag("", "ProcedureSliceList");
                {

                    Set<String> keys = hashtable.keySet();
                    for (String key : keys)
                    {
                        Log.d("hashtable", key);
                        List<HashMap<String, Object>> ObjectList = hashtable.get(key);
                        serializer.startTag("", "ProcedureSlice");
                        {
                            serializer.attribute("", "page", key);
                            serializer.startTag("", "UserCreateObjectList");
                            int count = ObjectList.size();
                            for (int index = 0; index < count; index++)
                            {
                                serializer.startTag("", "UserCreateObject");
                                HashMap<String, Object> hash = ObjectList.get(index);

                                Set<String> hashkeys01 = hash.keySet();
                                for (String hashkey : hashkeys01)
                                {
                                    if (hashkey.equals("Points") || hashkey.equals("StickyDraw.IntegerPathList"))
                                        continue;

                                    Object value = hash.get(hashkey);
                                    serializer.attribute("", hashkey, value.toString());
                                    Log.d("hashtable", "\t" + hashkey + " obj = " + value.toString() + " class = " + value.getClass());
                                }

                                // Second pass over the same map writes only the nested point
                                // lists. Doing it after all attributes keeps the serializer from
                                // rejecting an attribute that would come after a child element.
                                Set<String> hashkeys02 = hash.keySet();
                                for (String hashkey : hashkeys02)
                                {
                                    Object value = hash.get(hashkey);
                                    if (hashkey.equals("Points"))
                                    {
                                        setPointsToSerializer(value, serializer);
                                    }
                                    else if (hashkey.equals("StickyDraw.IntegerPathList"))
                                    {
                                        setPathListToSerializer(value, serializer);
                                    }

                                }


                                serializer.endTag("", "UserCreateObject");
                            }
                            serializer.endTag("", "UserCreateObjectList");
                        }
                        serializer.endTag("", "ProcedureSlice");
                    }
                }
                serializer.endTag("", "ProcedureSliceList");
            }
            serializer.endTag("", "Note");

            serializer.endDocument();

            // The whole document is built in memory and written to disk only after endDocument, so
            // the file is replaced with a complete document in one write.
            Writer fileWriter = new FileWriter(savePath);
            fileWriter.write(writer.toString());
            fileWriter.close();
        }
        catch (IOException e)
        {
            Log.e(DEV, "writeUploadXML error : " + e.toString());
        }
    }

    private void setPathListToSerializer(Object value, XmlSerializer serializer)
    {
        // The value is expected to be a List of int arrays. Any other type fails at the cast,
        // outside the try.
        List<int[]> PathList = (List<int[]>) value;
        try
        {

            serializer.startTag("", "StickyDraw.IntegerPathList");
            int listCount = PathList.size();
            for (int i = 0; i < listCount; i++)
            {
                serializer.startTag("", "IntegerPath");
                // Each path is a flat array of x, y pairs.
                int pathList[] = (int[]) PathList.get(i);
                // Each point takes two ints. For example, a length of 6 gives 3 points, and with
                // an odd length the last value is not written.
                int pathCount = pathList.length / 2;
                for (int index = 0; index < pathCount; index++)
                {
                    serializer.startTag("", "Point");
                    String x = String.valueOf(pathList[index * 2]);
                    String y = String.valueOf(pathList[index * 2 + 1]);
                    serializer.attribute("", "X", "" + x);
                    serializer.attribute("", "Y", "" + y);
                    serializer.endTag("", "Point");
                }
                serializer.endTag("", "IntegerPath");
            }
            serializer.endTag("", "StickyDraw.IntegerPathList");
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Points arrive as a flat int array of x,y pairs, e.g. {10,20,30,40} gives two Point elements
	 * (10,20) and (30,40); with an odd length the last value is skipped.
	 */
	public void setPointsToSerializer(Object points, XmlSerializer serializer) {
		
		int[] pts = (int[])points;
		try {
			serializer.startTag("", "Points");
			for (int i = 0; i < pts.length/2; i++) {
				
				
				serializer.startTag("", "Point");
				serializer.attribute("", "X", String.valueOf( pts[i*2] ));
				serializer.attribute("", "Y", String.valueOf( pts[i*2 + 1] ));
				serializer.endTag("", "Point");
			}
			serializer.endTag("", "Points");
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Every loaded slice writes its whiteboard out first, so the index and the title image built
	 * below come from the current page state.
	 */
	public void saveIndexXML()
	{
		
        //暫存的wb儲存出去
		for(GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList){
			if(currentProcedureSlice.isLoaded){
				currentProcedureSlice.saveWB();
			}
		}
		
		// The title image is always taken from the first slice, so ProcedureSliceList must hold at
		// least one slice here.
		String title=ProcedureSliceList.get(0).sectionDictionary.get("ImageFileName").toString();
		Log.d("0618","imagePath="+title);
		String path=Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator;
		
		// Resources are stored as .dat, so another extension is swapped out, e.g. "cover.png"
		// becomes "cover.dat"; a name with no dot would make substring throw.
		if(title.endsWith(".dat")==false)
		{
			title=title.substring(0,title.lastIndexOf("."))+".dat";
		}
		File folder =new File(path+title);
		// A first page that shows TitlePage.dat itself is the title image already.
		if(folder.exists() && !title.equals("TitlePage.dat"))
		{
			// The old TitlePage.dat is deleted before the copy so the title page is always
			// replaced by the current first page image.
			File to=new File(path+"TitlePage.dat");
			//先刪掉舊的
			if(to.exists())
				to.delete();
			FileOperation.copyFile(path+title, path+"TitlePage.dat"); 	
		}
		//設圖片更新
		FliperBookCase.ImgObjPackage iopTitle= FliperBookCase.ImgObjDic.get(Config.getTargetDirectoryPath());	
		// Dropping the cached entry and sending message 6 to the child handler makes the bookcase
		// reload the cover instead of showing the stale bitmap.
		if(iopTitle!=null)
		{
			FliperBookCase.bookCache.fastMap.remove(iopTitle.data.FilePath);
			Message msg_fromUI2Module=CommonThread.ChildHandler.obtainMessage(6,iopTitle);
			CommonThread.ChildHandler.sendMessage(msg_fromUI2Module);
		}
		
		IndexCreator.saveIndexXML((ArrayList)ProcedureSliceList);

		// The EmptyBook marker is removed only after the index has been written, so the book no
		// longer counts as empty.
		File file = new File(Config.getTargetDirectoryPath()+File.separator+Config.EmptyBook);
		if (file.exists()) {
			file.delete();
		}		
	}

	/**
	 * Builds the note XML for the whole book in memory without writing a file; on an IOException
	 * it returns an empty ProcedureSliceList document.
	 */
	public String getWholeBookNoteXMLString() {
		
		String wholeBookNoteXMLString;
		
		try {
			
			
			HashMap<String, List<HashMap<String, Object>>> _localSaveHashtable = new HashMap<String, List<HashMap<String, Object>>>();
			// Loaded slices save first so their object dictionaries are current; slices with a
			// null array are left out of the output.
			for (GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList) {

				if (currentProcedureSlice.isLoaded) {

					currentProcedureSlice.save();
				}

				if (currentProcedureSlice.getUserCreateObjectDictionaryArray() != null)
					_localSaveHashtable.put("" + currentProcedureSlice.sliceIndex,
									currentProcedureSlice.getUserCreateObjectDictionaryArray());

			}

			XmlSerializer serializer = Xml.newSerializer();
			StringWriter wholeBookNoteStringBuilder = new StringWriter();

			serializer.setOutput(wholeBookNoteStringBuilder);

			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "ProcedureSliceList");

			// Pages come out in HashMap key order, not in page order; each key is the slice index
			// as a string.
			Set<String> userCreateObjectPageKeySet = _localSaveHashtable.keySet();
			for (String pageKey : userCreateObjectPageKeySet) {
				List<HashMap<String, Object>> userCreateObjectListToSave = _localSaveHashtable.get(pageKey);

				serializer.startTag("", "ProcedureSlice");
				serializer.attribute("", "page", pageKey);
				Log.d("hashtable", "" + pageKey);
				serializer.startTag("", "UserCreateObjectList");
				for (int i = 0; i < userCreateObjectListToSave.size(); i++) {
					serializer.startTag("", "UserCreateObject");
					Object tempObject = null;
					HashMap<String, Object> tempHashtable = userCreateObjectListToSave.get(i);
					if (tempHashtable != null) {
						Set<String> keySet = tempHashtable.keySet();
						// Plain values must all be written as attributes before any child element,
						// because once a child tag starts the serializer no longer accepts
						// attributes on the parent. Points and path lists therefore go in the
						// second loop, and State and Save are never written.
						for (String key : keySet) {

							if (key.equals("Points") == false
									&& key.equals("StickyDraw.IntegerPathList") == false
									&& key.equals("State") == false
									&& key.equals("Save") == false) {
								tempObject = tempHashtable.get(key);
								serializer.attribute("", key, tempObject.toString());
								Log.d("hashtable", "\t" + key+ " obj=" + tempObject.toString()
										+ " class=" + tempObject.getClass());
								// resDictionary maps the file name without its extension to the
								// full name, e.g. "3_ab.dat" is stored under "3_ab".
								if (key.equals("XFileName")) {
									GlobalSetting.resDictionary.put(tempObject
											.toString().substring(
													0,
													tempObject.toString()
															.lastIndexOf(".")),
											tempObject.toString().toString());
								}
							}
						}

						for (String key : keySet) {
							tempObject = tempHashtable.get(key);

							if (key.equals("Points")) {
								setPointsToSerializer(tempObject, serializer);
							} else if (key.equals("StickyDraw.IntegerPathList")) {
								setPathListToSerializer(tempObject, serializer);
							}
						}
					}
					serializer.endTag("", "UserCreateObject");
				}

				serializer.endTag("", "UserCreateObjectList");
				serializer.endTag("", "ProcedureSlice");
			}
			serializer.endTag("", "ProcedureSliceList");
			serializer.endDocument();

			wholeBookNoteXMLString = wholeBookNoteStringBuilder.toString();
		}
		catch (IOException e) {
			wholeBookNoteXMLString = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><ProcedureSliceList></ProcedureSliceList>";
			Log.e(DEV, "getWholeBookNoteXMLString " + e.toString());
		}
		return wholeBookNoteXMLString;
	}

	/**
	 * Removes the files owned by an object being deleted. Returns true only when the object was
	 * still in the unsaved list and was taken out of it; EmbeddedObject always returns false.
	 */
	private boolean deleteExternalSourceFile(UserCreateObject userCreateObject)
	{	
		if(userCreateObject instanceof PhotoObject)
		{
			// Photo and dialog frame files are kept when another live object still points at the
			// same XFileName.
			if(resourceHasUseChecked(userCreateObject) == false)
				((PhotoObject) userCreateObject).deleteSourceFile();
			if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
			Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
			{
				Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
				return true;
			}
			

		}else if(userCreateObject instanceof AudioMemoObject)
		{
			((AudioMemoObject) userCreateObject).deleteSourceFile();
			
			if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
			Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
			{
				Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
				return true;
			}

		}
		else if(userCreateObject instanceof VideoObjectV3){

			((VideoObjectV3) userCreateObject).deleteSourceFile();
			
			if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
					Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
					{
						Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
						return true;
					}

		}
		

        
        else if(userCreateObject instanceof PictureScrollObjectBase){

			//刪除pictureScroll的檔案
			PictureScrollObjectBase pictureScrollObjectBase = (PictureScrollObjectBase)userCreateObject;
			
			// Multi-image objects own every file in XFileNameList as well as their own XFileName,
			// and each one is deleted directly.
			ArrayList<HashMap<String, Object>> tempXFileNameList=(ArrayList<HashMap<String, Object>>)pictureScrollObjectBase.getAttribute().get("XFileNameList");
			if (tempXFileNameList!=null) {
				for (int i = 0; i < tempXFileNameList.size(); i++) {
					String xFileName = tempXFileNameList.get(i).get("XFileName").toString();
					File sourceFile = new File(Main.loader.getFilePath(xFileName));
					if (sourceFile.exists())
						sourceFile.delete();	
				}						
			}
			
			if( pictureScrollObjectBase.getAttribute().containsKey("XFileName") )
			{
				String xFileName = pictureScrollObjectBase.getAttribute().get("XFileName").toString();
				File sourceFile = new File(Main.loader.getFilePath(xFileName));
				if (sourceFile.exists())
					sourceFile.delete();				
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }			
        }        
		else if(userCreateObject instanceof RotationImageObject)
		{
			//刪除RotationImage的檔案
			RotationImageObject rotationImageObject = (RotationImageObject)userCreateObject;
			ArrayList<HashMap<String, Object>> tempXFileNameList=(ArrayList<HashMap<String, Object>>)rotationImageObject.getAttribute().get("XFileNameList");
			if (tempXFileNameList!=null) {
				for (int i = 0; i < tempXFileNameList.size(); i++) {
					String xFileName = tempXFileNameList.get(i).get("XFileName").toString();
					File sourceFile = new File(Main.loader.getFilePath(xFileName));
					if (sourceFile.exists())
						sourceFile.delete();					
				}						
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }				
		}
		else if(userCreateObject instanceof SlideshowObject)
		{
			//刪除SlideShow的檔案
			SlideshowObject slideshowObject = (SlideshowObject)userCreateObject;
			ArrayList<HashMap<String, Object>> tempXFileNameList=(ArrayList<HashMap<String, Object>>)slideshowObject.getAttribute().get("XFileNameList");
			if (tempXFileNameList!=null) {
				for (int i = 0; i < tempXFileNameList.size(); i++) {
					String xFileName = tempXFileNameList.get(i).get("XFileName").toString();
					File sourceFile = new File(Main.loader.getFilePath(xFileName));
					if (sourceFile.exists())
						sourceFile.delete();
				}						
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }				
		}
		else if(userCreateObject instanceof PanoramaObject)
		{
			//刪除Panorama的檔案
			PanoramaObject panoramaObject = (PanoramaObject)userCreateObject;
			ArrayList<HashMap<String, Object>> tempXFileNameList=(ArrayList<HashMap<String, Object>>)panoramaObject.getAttribute().get("XFileNameList");
			if (tempXFileNameList!=null) {
				for (int i = 0; i < tempXFileNameList.size(); i++) {
					String xFileName = tempXFileNameList.get(i).get("XFileName").toString();
					File sourceFile = new File(Main.loader.getFilePath(xFileName));
					if (sourceFile.exists())
						sourceFile.delete();
				}						
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }				
		}
		else if (userCreateObject instanceof DialogFrameObject)
		{
			//刪除DialogFrame的檔案
			if(resourceHasUseChecked(userCreateObject) == false)
				((DialogFrameObject) userCreateObject).deleteSourceFile();
			if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
					Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
					{
						Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
						return true;
					}
				
		}	
		else if(userCreateObject instanceof InteractiveBoardStyleObject)
		{
			InteractiveBoardStyleObject obj=(InteractiveBoardStyleObject)userCreateObject;
			String path=Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator;
			//原來style的數目減１ ,檢查數目有沒有為0,判斷是否要刪除style檔
			int pre=InteractiveBoardStyle.getSelf().styleUsedNumber.get(Integer.parseInt(obj.getAttribute().get("StyleID").toString()));
			InteractiveBoardStyle.getSelf().styleUsedNumber.put(Integer.parseInt(obj.getAttribute().get("StyleID").toString()), pre-1);
						
			if(	InteractiveBoardStyle.getSelf().styleUsedNumber.get(Integer.parseInt(obj.getAttribute().get("StyleID").toString()))<=0)
			{
				shouldBeDeletedExternalFileList.add(new File(path+obj.getAttribute().get("FileName").toString()));
			}
			
            if(Main.controller.unsavedExternalUserCreateObjectList!=null && 
            Main.controller.unsavedExternalUserCreateObjectList.contains(userCreateObject))
            {
                    Main.controller.unsavedExternalUserCreateObjectList.remove(userCreateObject);
                    return true;
            }	
			
		}
		else if(userCreateObject instanceof EmbeddedObject)
		{
			// Embedded files are only queued for deletion; the loop in saveUserCreateObject
			// deletes them.
			String[] embeddedFiles=((EmbeddedObject)userCreateObject).getFileNameList();
			for(int i=0;i<embeddedFiles.length;i++)
			{
				File should =new File(Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator+embeddedFiles[i]);
				Main.controller.shouldBeDeletedExternalFileList.add(should);
			}
		}
		
		return false;
		
	}

    /**
     * Returns true when some other object on any page uses the same XFileName and is not itself
     * waiting to be deleted. Loaded slices are saved first so their dictionaries are current.
     */
    private boolean resourceHasUseChecked(UserCreateObject userCreateObject)
    {
        for(GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList){
            if(currentProcedureSlice.isLoaded){
                currentProcedureSlice.save();
            }
            
            if(currentProcedureSlice.getUserCreateObjectDictionaryArray() != null){
        		//掃每頁的UserCreateObject
				for(HashMap<String, Object> tempHashtable : currentProcedureSlice.getUserCreateObjectDictionaryArray())
				{
					//判斷是不是有XFileName
					if(tempHashtable.containsKey("XFileName"))
					{
						//其他物件也參考到同一個檔案，且該物件不在待刪除清單中，表示檔案仍在使用
						if(userCreateObject.getIdentifier().equals(tempHashtable.get("Identifier"))==false && 
								tempHashtable.get("XFileName").equals(userCreateObject.getXFileName()) )
						{
							boolean deleteTag=false;
							// An object that is also about to be deleted does not keep the file
							// alive.
							for(UserCreateObject userObj:Main.controller.shouldBeDeletedUserCreateObjectList)
							{
								if(userObj.getIdentifier().equals(tempHashtable.get("Identifier")))
								{
									deleteTag=true;
									break;
								}
							}
							if(deleteTag==false)
								return true;
						}
					}
				}
			}
        }
        return false;
    }

	/**
	 * Gives every XFileName its own copy named sliceIndex_UUID.dat, e.g. "3_<uuid>.dat", so
	 * objects no longer share one resource file.
	 */
	public void copyExternalUserCreateObject()
	{
		String resourcePath=Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator;
		for (GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList) {
			if(currentProcedureSlice.getUserCreateObjectDictionaryArray() != null){
				for(int i=0;i<currentProcedureSlice.getUserCreateObjectDictionaryArray().size();i++)
				{
					HashMap<String, Object> tempHashtable = currentProcedureSlice.getUserCreateObjectDictionaryArray().get(i);
					Set<String> keySet = tempHashtable.keySet();
					for (String key : keySet) 
					{

						if (key.equals("XFileName")) 
						{
							//取得物件想要搬移的imageFileName
							//copy來也有可能是png，要轉成Dat
							String imageFileName=tempHashtable.get(key).toString();
							String newFileName=Integer.toString(currentProcedureSlice.sliceIndex)+"_"+UUID.randomUUID().toString()+".dat";
							// A pasted entry may still name a png when only the .dat exists, so
							// the name falls back to the .dat form; when neither exists the entry
							// is left unchanged.
							if(new File(resourcePath+imageFileName).exists()==false)
								imageFileName=imageFileName.substring(0,imageFileName.lastIndexOf("."))+".dat";
							if(new File(resourcePath+imageFileName).exists())
							{
								//從原本的路徑copy到新的路徑檔名，為pageNum_UUID.dat
								FileOperation.copyFile(resourcePath+imageFileName, resourcePath+newFileName);
								
								tempHashtable.put(key, newFileName);
								// Objects waiting to be deleted whose XFileName contains the old
								// base name are moved to the new copy, so deleting them later
								// removes that copy.
								for (int j = 0; j < shouldBeDeletedUserCreateObjectList.size(); j++) 
								{

									if(shouldBeDeletedUserCreateObjectList.get(j).getXFileName()!=null && 
									shouldBeDeletedUserCreateObjectList.get(j).getXFileName().contains(imageFileName.substring(0, imageFileName.lastIndexOf("."))))
										shouldBeDeletedUserCreateObjectList.get(j).setXFileName(newFileName);
								
								}
							
							}
						}
					}
				}
			}
			
		}
	}

	/**
	 * t controls whether the success message is shown after the file has been written.
	 */
	public void saveUserCreateObject(boolean t)
	{
		Log.d(DEV, "saveUserCreateObject");
		try{
		
		// Undo and redo history is cleared before saving, so no step can be undone past this save.
		clearStepRecord();//clear all operation record for undo and redo
		
		HashMap<String, List<HashMap<String, Object>>> _localSaveHashtable = new HashMap<String, List<HashMap<String, Object>>>();
		for (GeneralProcedureSlice currentProcedureSlice : ProcedureSliceList)
		{
			if(currentProcedureSlice.isLoaded)
			{
				currentProcedureSlice.save();
			}	
			if(currentProcedureSlice.getUserCreateObjectDictionaryArray()!=null)
			{
				_localSaveHashtable.put(""+currentProcedureSlice.sliceIndex, currentProcedureSlice.getUserCreateObjectDictionaryArray());
			
			}
		}
		//刪除要移除的UserCreateObjectList裡的native檔案
		for (int i = 0; i < shouldBeDeletedUserCreateObjectList.size(); i++) 
		{
			deleteExternalSourceFile(shouldBeDeletedUserCreateObjectList.get(i));	
		}
		for(int i=0;i<shouldBeDeletedExternalFileList.size();i++)
		{
			if(shouldBeDeletedExternalFileList.get(i).exists())
			{
				shouldBeDeletedExternalFileList.get(i).delete();	
			}
		}
		

		// The pending lists are emptied only after their files have been handled; emptying them
		// earlier would leave those files behind on disk.
		unsavedExternalFileList.clear();
		shouldBeDeletedExternalFileList.clear();
		shouldBeDeletedUserCreateObjectList.clear();
		unsavedExternalUserCreateObjectList.clear();
		
		
		String path="";
		// The overwrite setting takes precedence over noteSource. The saved time is 14 digits in
		// yyyyMMddHHmmss form, and with the cipher setting on the output path is replaced by one
		// under the cipher data directory.
		if(Config.isSaveAlwaysOverwriteUserCreateXML)
		{
			path=Config.getTargetDirectoryPath()+File.separator+Config.userCreateObjectDirectoryName+File.separator+Main.currentNoteID+File.separator+Config.userCreateObjectDictionaryFileName+".xml";
			NoteData noteEntity = NoteDataOperator.Notes.getNoteByNoteID(GlobalSetting.dataOpenHelper, Main.currentNoteID);
			noteEntity.setSavedTime(new  SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new   Date()));
			NoteDataOperator.Notes.updateNote(GlobalSetting.dataOpenHelper, noteEntity);
			if(Config.isLeadconnCipher)
				path=Config.lcde.mycp_data_dir+File.separator+Config.getTargetDirectoryPath()+"/userCreateObjectDictionary.xml";	
			localSaveHashtable=_localSaveHashtable;
		}
		else if(noteSource == GlobalSetting.NoteSource.local)
		{
			path=Config.getTargetDirectoryPath()+File.separator+Config.userCreateObjectDirectoryName+File.separator+Main.currentNoteID+File.separator+Config.userCreateObjectDictionaryFileName+".xml";
			localSaveHashtable=_localSaveHashtable;
			NoteData noteEntity = NoteDataOperator.Notes.getNoteByNoteID(GlobalSetting.dataOpenHelper, Main.currentNoteID);
			noteEntity.setSavedTime(new  SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new   Date()));
			NoteDataOperator.Notes.updateNote(GlobalSetting.dataOpenHelper, noteEntity);
		}
		else
		{
			// Notes from a download go to downloadSaveFile.xml and never touch the note database.
			path=Config.getTargetDirectoryPath()+"/downloadSaveFile.xml";
			downloadSaveHashtable=_localSaveHashtable;
		}
		

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter wholeBookNoteStringBuilder = new StringWriter();

		serializer.setOutput(wholeBookNoteStringBuilder);

		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "ProcedureSliceList");
		
		Set<String> userCreateObjectPageKeySet = _localSaveHashtable.keySet();
		for(String pageKey : userCreateObjectPageKeySet)
		{
			List<HashMap<String, Object>> userCreateObjectListToSave  = _localSaveHashtable.get(pageKey);
			
			serializer.startTag("", "ProcedureSlice");
			serializer.attribute("", "page", pageKey);
			// Class date, name and colour are added only for pages that have an entry in
			// classProgress.
			if(Main.main.classProgress!=null && Main.main.classProgress.containsKey(Integer.parseInt(pageKey)))
			{
				HashMap<String, String> singleClassProgressSettingTable=Main.main.classProgress.get(Integer.parseInt(pageKey));
				serializer.attribute("", "classDate", singleClassProgressSettingTable.get("classDate"));
				serializer.attribute("", "className", singleClassProgressSettingTable.get("className"));
				serializer.attribute("", "classColor", singleClassProgressSettingTable.get("classColor"));
			}
			
			Log.d("hashtable",""+pageKey);
			serializer.startTag("", "UserCreateObjectList");
			for (int i = 0; i < userCreateObjectListToSave.size(); i++) {
				serializer.startTag("", "UserCreateObject");
				Object tempObject = null;
				HashMap<String, Object> tempHashtable = userCreateObjectListToSave.get(i);
				if (tempHashtable != null)
				{
					Set<String> keySet = tempHashtable.keySet();
					for (String key : keySet) 
					{

						// Attributes come before child elements for the same reason as in
						// getWholeBookNoteXMLString.
						if (key.equals("Points") == false
								&& key.equals("StickyDraw.IntegerPathList") == false
								&& key.equals("State") == false
								&& key.equals("Save") == false) {
							tempObject = tempHashtable.get(key);

							serializer.attribute("", key, tempObject.toString());
							Log.d("hashtable", "\t" + key + " obj=" + tempObject.toString() + " class=" + tempObject.getClass());

							if (key.equals("XFileName")) {
								GlobalSetting.resDictionary.put(tempObject.toString().substring(0, tempObject.toString().lastIndexOf(".")),
										tempObject.toString().toString());
							}
						}
					}

					for (String key : keySet) {
						tempObject = tempHashtable.get(key);

						if (key.equals("Points")) {
							setPointsToSerializer(tempObject, serializer);
						} else if (key.equals("StickyDraw.IntegerPathList")) {
							setPathListToSerializer(tempObject, serializer);
						}
					}
				}
				serializer.endTag("", "UserCreateObject");
			}
			serializer.endTag("", "UserCreateObjectList");
			serializer.endTag("", "ProcedureSlice");
		}
		
		serializer.endTag("", "ProcedureSliceList");

		serializer.endDocument();
		
		// The whole document is built in memory first, so the file is opened only after
		// serialization has finished.
		Writer xwriter = new FileWriter(path);
		xwriter.write(wholeBookNoteStringBuilder.toString());	
		xwriter.close();
		
		if (t) saveSuccessMsg();
		
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			Log.e(DEV, "saveUserCreateObject " + ioe.toString());
		}

	}

	private void saveSuccessMsg() {
		try {
			alertMessage = new AlertMessage(activity);
			if (Config.isExecutiveYuan) {
				alertMessage.setTitle("註記已存檔");
			} else {
				alertMessage.setTitle(Utility.getString("saveMsg", "註記已存檔!"));
			}
			alertMessage.createAlertDialog();
			Log.d("AlertMessage", "add AlertMessage at page " + CurrentSlice);
			alertMessage.getAlertDialog().setPositiveButton(
					Utility.getString("okMsg", "確定"),clickFunction.alertMessageClickListener);
			alertMessage.getAlertDialog().setCancelable(false);
			alertMessage.getAlertDialog().show();
		} catch (Exception e) {

		}
	}

	private void cleanSuccessMsg() {
		alertMessage = new AlertMessage(activity);
		alertMessage.setTitle(Config.StringsDic.get("deleteSuccessMsg"));
		alertMessage.createAlertDialog();
		alertMessage.getAlertDialog().setPositiveButton(
				Config.StringsDic.get("okMsg"),
				clickFunction.alertMessageClickListener);
		alertMessage.getAlertDialog().setCancelable(false);
		alertMessage.getAlertDialog().show();
	}

	public void showAlertMessage() {
		if (alertMessage != null && alertMessage.getAlertDialog() != null) {
			alertMessage.getAlertDialog().show();
		}
	}

	public void showErrorMessageDialog() {
		if (errorMessageDialog != null) {
			errorMessageDialog.show();
		}
	}

	public void cleanUserCreateObject() {

		String path = Config.getTargetDirectoryPath() + File.separator
				+ Config.userCreateObjectDirectoryName + File.separator
				+ Main.currentNoteID + File.separator
				+ Config.userCreateObjectDictionaryFileName + ".xml";

		File file = new File(path);
		if (file.exists()) {
			file.delete();
			cleanSuccessMsg();
		}
		currentTouchState = CurrentTouchState.none;
		if(localSaveHashtable != null) {
			localSaveHashtable.clear();
			localSaveHashtable = null;	
		}
		
		Main.controller.noteSource = NoteSource.download;
		Main.controller.changeNoteSource();
	}

	public void loadUserCreateObject() {
		DebugMessage.functionLog(DEV, "loadUserCreateObject");
		File dir = new File(Config.getTargetDirectoryPath() + File.separator
				+ Config.userCreateObjectDirectoryName);
		File currentNoteFile = new File(dir.getAbsolutePath() + File.separator
				+ Config.currentNoteFileName);

		SAXParser saxParser;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			saxParser = factory.newSAXParser();

			if (!dir.exists())
				dir.mkdirs();

			boolean createNewNote = false;

			if (!currentNoteFile.exists()) {
				createNewNote = true;
				currentNoteFile.createNewFile();
			}

			if (currentNoteFile.exists()) {
				if (createNewNote) {
					Date now = new Date();
					Main.currentNoteID = new SimpleDateFormat(
							"yyyyMMddHHmmss", Locale.TAIWAN).format(now);
					FileOperation.writeStringToFile(
							currentNoteFile.getAbsolutePath(),
							Main.currentNoteID);
					SimpleDateFormat ft = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm", Locale.TAIWAN);
					NoteDataOperator.Notes.insertNote(GlobalSetting.dataOpenHelper,
							new NoteData(Main.currentNoteID, Main.bookData
									.getBookID(), Main.currentNoteID, ft
									.format(now)
									+ " "
									+ Utility.getString("note", "筆記")));

				} else {
					Main.currentNoteID = FileOperation
							.readDataFromFile(currentNoteFile.getAbsolutePath());
					if(NoteDataOperator.Notes.getNoteByNoteID(GlobalSetting.dataOpenHelper, Main.currentNoteID) == null){
						NoteDataOperator.Notes.insertNote(GlobalSetting.dataOpenHelper, new NoteData(
								Main.currentNoteID, Main.bookData.getBookID(),
								Main.currentNoteID, Main.currentNoteID + " "
										+ Utility.getString("note", "筆記")));
					}					

				}

				File noteDirectory = new File(Config.getTargetDirectoryPath()
						+ File.separator + Config.userCreateObjectDirectoryName
						+ File.separator + Main.currentNoteID);
				if (!noteDirectory.exists()) {
					noteDirectory.mkdirs();
				}
				File UserCreateObjectFile = new File(
						noteDirectory.getAbsolutePath() + File.separator
								+ Config.userCreateObjectDictionaryFileName
								+ ".xml");

				if (!UserCreateObjectFile.exists()) {
					FileOutputStream fos = new FileOutputStream(
							UserCreateObjectFile.getAbsolutePath());
					fos.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
							+ "<ProcedureSliceList>"
							+ "</ProcedureSliceList>").getBytes());
					fos.close();
				}

				if (Config.isLeadconnCipher) {
					UserCreateObjectFile = new File(Config.lcde.mycp_data_dir
							+ File.separator + Config.getTargetDirectoryPath()
							+ File.separator
							+ Config.userCreateObjectDictionaryFileName
							+ ".xml");
				}

				File downloadSaveFile = new File(
						Config.getTargetDirectoryPath() + File.separator
								+ Config.downloadSaveFileFileName + ".xml");

				if (!downloadSaveFile.exists()) {
					downloadSaveFile = new File(
							Config.getTargetDirectoryPath() + File.separator
									+ Config.downloadSaveFileFileName + ".dat");
				}

				localSaveHashtable = null;
				UserCreateObjectXmlParser userCreateObjectParser = new UserCreateObjectXmlParser(
						this.activity);
				saxParser.parse(UserCreateObjectFile, userCreateObjectParser);
				localSaveHashtable = userCreateObjectParser.getHashTable();
				Main.controller.hasPatch = userCreateObjectParser.hasPatch;
				if (Config.screenSynchronousEnable) {
					if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender
						||
					GlobalSetting.screenSynObserveState == ScreenSynObserveState.screenSyncStateObservable){
						String message = getUserCreateObjectScale();
						if(message!=null){
							sendBroadcast(ScreenSyncMessage.screenSyncMessageSyncBookNote, message);
						}else{
							sendBroadcast(ScreenSyncMessage.screenSyncMessageSyncBookNote, 
									"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
											"<ProcedureSliceList>" +
											"</ProcedureSliceList>");
						}
					}
				}
					
				

				if (downloadSaveFile.exists()) {
					UserCreateObjectXmlParser downloadObjectParser = new UserCreateObjectXmlParser(
							this.activity);
					saxParser.parse(downloadSaveFile, downloadObjectParser);
					downloadSaveHashtable = downloadObjectParser.getHashTable();
					Main.controller.hasPatch = downloadObjectParser.hasPatch;
				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "loadUserCreateObject",
					"saxParser.parse error");
		}

		if (currentNoteFile.exists()) {
			if (noteSource == NoteSource.local) {
				if (localSaveHashtable != null) {
					for (int i = 0; i < ProcedureSliceList.size(); i++) {
						if (localSaveHashtable.containsKey("" + i)) {
							ProcedureSliceList
									.get(i)
									.setUserCreateObjectDictionaryArray(
											localSaveHashtable.get(i + ""));
						}
					}
				}
			}

		}
	}

	private String getUserCreateObjectScale(){
		StringBuffer message = new StringBuffer();
		message.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		message.append("<ProcedureSliceList>");
		for(int i=0; i<localSaveHashtable.size(); i++){
			List<HashMap<String, Object>> userCreateObjectData = localSaveHashtable.get(i+"");
			if(userCreateObjectData!=null){
				message.append("<ProcedureSlice page=\""+i+"\">");
				message.append("<UserCreateObjectList>");
				for(int j=0; j< userCreateObjectData.size(); j++){
					message.append("<UserCreateObject ");
					HashMap<String, Object> data = userCreateObjectData.get(j);
					if(data!=null){
						float scaleWidth = 0;
						float scaleHeight = 0;
						
						for(String key: data.keySet()){
							Object value = data.get(key);
							if(key.equalsIgnoreCase("InitialTargetSize.Width")){
								if(playMode == GlobalSetting.PlayMode.doublePage 
										|| playMode == GlobalSetting.PlayMode.doublePageExam){										
										scaleWidth = Float.parseFloat(value.toString()) / 525;
								}else{								
										scaleWidth = Float.parseFloat(value.toString()) / 1024;
								}
							}
							else if(key.equalsIgnoreCase("InitialTargetSize.Height")){
								if(playMode == GlobalSetting.PlayMode.doublePage 
										|| playMode == GlobalSetting.PlayMode.doublePageExam){										
										scaleHeight = Float.parseFloat(value.toString()) / 740;
								}else{								
										scaleHeight = Float.parseFloat(value.toString()) / 768;
								}
							}
						}
						for(String key: data.keySet()){
							if(key.equals("Points") 
									|| key.equals("StickyDraw.IntegerPathList")
									|| key.equals("State")
									|| key.equals("Save")){
								continue;
							}
							Object value = data.get(key);
							if(key.equalsIgnoreCase("InitialTargetSize.Width")){
								if(playMode == GlobalSetting.PlayMode.doublePage
										|| playMode == GlobalSetting.PlayMode.doublePageExam){
									value=525;
								}
								else{
									value=1024;
								}
								
							}else if(key.equalsIgnoreCase("InitialTargetSize.Height")){
								if(playMode == GlobalSetting.PlayMode.doublePage
									|| playMode == GlobalSetting.PlayMode.doublePageExam){
									value=740;
								}
								else{
									value=768;
								}
							}else if(key.equalsIgnoreCase("BoundaryPoint.Bounds.Location.X")
									||key.equalsIgnoreCase("BoundaryPoint.Bounds.Size.Width")){
								value = (int)(Float.parseFloat(value.toString())/scaleWidth);
							}else if(key.equalsIgnoreCase("BoundaryPoint.Bounds.Location.Y")
									||key.equalsIgnoreCase("BoundaryPoint.Bounds.Size.Height")){
								value = (int)(Float.parseFloat(value.toString())/scaleHeight);
							}
							message.append(key+"=\""+value.toString()+"\" ");
						}
						message.append(">");
						for(String key: data.keySet()){
							Object value = data.get(key);							
							if(key.equals("Points")){
								int[] points = (int[])value;
								message.append("<Points>");
								for(int m=0; m< points.length/2; m++){
									float px = (float)points[2*m]/scaleWidth;
									float py = (float)points[2*m+1]/scaleHeight;
									message.append("<Point X=\""+String.valueOf(px)+"\"");
									message.append(" Y=\""+String.valueOf(py)+"\" />");
								}
								message.append("</Points>");
							}else if(key.equals("StickyDraw.IntegerPathList")){
								List<int[]> list = (List<int[]>)value;
								message.append("<StickyDraw.IntegerPathList>");
								for(int k=0; k<list.size(); k++){
									message.append("<IntegerPath>");
										int points[] = list.get(k);
										for(int m=0; m< points.length/2; m++){
											float px = (float)points[2*m]/scaleWidth;
											float py = (float)points[2*m+1]/scaleHeight;
											message.append("<Point X=\""+String.valueOf(px)+"\"");
											message.append(" Y=\""+String.valueOf(py)+"\" />");
										}
									message.append("</IntegerPath>");
								}
								message.append("</StickyDraw.IntegerPathList>");
							}
						}
					}else{
						message.append(">");
					}
					message.append("</UserCreateObject>");
				}
				message.append("</UserCreateObjectList>");
				message.append("</ProcedureSlice>");
			}						
		}
		message.append("</ProcedureSliceList>");
		
		return message.toString();
	}

	public void gravitySensorStart() {
		if (Config.SenserEnable) {
			sensorObject.startSensor();
		}
	}

	public void gravitySensorStop() {
		if (Config.SenserEnable) {
			sensorObject.stopSensor();
		}
	}

	public void microphoneStart() {
		if (Config.useMicroPhone) {
			if (audioObject != null)
				audioObject.start();
		}

	}

	public void microphoneStop() {
		if (Config.useMicroPhone) {
			if (audioObject != null)
				audioObject.stop();
		}

	}

	public void microphoneEnable() {
		if (Config.useMicroPhone) {
			if (audioObject == null)
				audioObject = new MicroPhoneController();
		}

	}

	public void microphoneDisable() {
		if (audioObject != null) {
			audioObject.stop();
			audioObject = null;
		}
	}

	public void startAction() {
		if(playMode == PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
			if(getIndexProcedureSlice(SheetLeftPageIndex) != null){
				getIndexProcedureSlice(SheetLeftPageIndex).startAction();
			}
			if(getIndexProcedureSlice(SheetRightPageIndex) != null){
				getIndexProcedureSlice(SheetRightPageIndex).startAction();
			}
		}else{
			if(Config.isPictureObjectAnimation){
				currentProcedureSlice().startAction();
			}
		}
	}

	public void stopAction() {
		for (int i = 0; i < ProcedureSliceList.size(); i++) {
			if (ProcedureSliceList.get(i).isLoaded)
				if(i != CurrentSlice){					
					getIndexProcedureSlice(i).stopAction();
				}

		}
	}

	public void autoPlayAnimation() {
		if (Config.isPictureObjectAnimation) {
			if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
				if(getIndexProcedureSlice(SheetLeftPageIndex) != null){
					getIndexProcedureSlice(SheetLeftPageIndex).autoPlayAnimation();
				}
				if(getIndexProcedureSlice(SheetRightPageIndex) != null){
					getIndexProcedureSlice(SheetRightPageIndex).autoPlayAnimation();
				}
			}else{
				if(Config.isPictureObjectAnimation){
					currentProcedureSlice().autoPlayAnimation();
				}
			}
		}	
	}

	public void autoStartMicrophone() {
		currentProcedureSlice().autoStartMicrophone();
	}

	public void autoStartSensor() {
		currentProcedureSlice().autoStartSensor();
	}

	public void playShakeAnimation() {
		Log.d(DEV, "playShakeAnimation");
		if (Config.isPictureObjectAnimation) {
			currentProcedureSlice().playShakeAnimation();
		}

	}

	public void playBlowAnimation() {
		Log.d(DEV, "playShakeAnimation");
		if (Config.isPictureObjectAnimation) {
			currentProcedureSlice().playBlowAnimation();
		}
	}

	public void stopAnimation() {
		if (Config.isPictureObjectAnimation) {
			Log.d(DEV, "stopAnimation");
			for (int i = 0; i < ProcedureSliceList.size(); i++) {
				ProcedureSliceList.get(i).stopAnimation();
			}
		}

	}

	public void closeMultiDrawingBoard() {
		if (buttonController.multiDrawingButton == null)
			return;
		if (Main.controller.multiDrawingBoard.getVisibility() != View.VISIBLE) {
			return;
		}

		Main.controller.multiDrawController
				.addDrawingData(Main.controller.multiDrawingBoard
						.getPageNumber(), new FrameDrawingData(
						Main.controller.multiDrawingBoard.getNoteCollection(),
						Main.controller.multiDrawingBoard.getLayoutParams().width,
						Main.controller.multiDrawingBoard.getLayoutParams().height));

		Main.controller.multiDrawingBoard.clearNoteCollection();
		Main.controller.multiDrawingBoard.setVisibility(View.GONE);
		Utility.clearBookTouchState();

		Main.controller.buttonController.multiDrawingButton
				.changeToUnPressedImage();
		Main.controller.buttonController.multiDrawImageControl();

	}

	private void closeDrawWhiteBoardView() {
		if (drawWhiteBoardView != null) {
			drawWhiteBoardView.hide();
		}

	}

	public void startAuthentication(String reqUrl,boolean withReEnterAccount) {
		Log.d("notes","startAuthentication");
		NotesAuthentication auth = new NotesAuthentication(activity);
		auth.initialParams(Config.noteListURL, Config.noteListURL,
				Config.noteListMethod);

		if (withReEnterAccount) {
			Log.d("notes","withReEnterAccount = true");
			auth.createDialog();
			auth.show();
		} else {
			Log.d("notes","withReEnterAccount = false");
			auth.parserData();
		}

	}

	public void autoDownloadNote() {
		Log.d(DEV,"autoDownloadNote");
		NotesAuthentication auth = new NotesAuthentication(activity);
		auth.initialParams(Config.noteListURL, Config.noteListURL,
				Config.noteListMethod);
		List list = auth.parserDataAndGetList();
		if (list != null && list.size() > 0) {
			Log.d(DEV,"list="+list.toString());
			HashMap firstNote = (HashMap) list.get(0);
			Log.d(DEV,"download note path = "+firstNote.get("path").toString());
			DownLoader download = new DownLoader(activity,firstNote.get("path").toString());
			download.downloadSaveFileToSDCardByBook();
		}
	}

	public void switchLanguage() {
		if (languageState == LanguageState.tw) {
			languageState = LanguageState.foreign;
			Log.d(DEV, "language is foreign");
		} else {
			languageState = LanguageState.tw;
			Log.d(DEV, "language is taiwan");
		}
		switchButtonTextLanguage();
		for (int i = 0; i < this.ProcedureSliceList.size(); i++) {
			if (this.ProcedureSliceList.get(i).isLoaded) {
				ProcedureSliceList.get(i).switchLanguage();
			}
		}
		if(wrongQuestionView != null){
			wrongQuestionView.updateLanguageText();
		}
		if(examRevisedView != null){
			examRevisedView.updateLanguageText();
		}
	}

	private void switchButtonTextLanguage(){
		if(languageState == GlobalSetting.LanguageState.tw){
			Log.d(DEV,"switchButtonTextLanguage to tw");
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeTW"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpTW"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoTW"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoTW"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestTW"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchTW"));
			
			
		} else if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.th){
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeTH"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpTH"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoTH"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoTH"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestTH"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchTH"));
			
		} else if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.id){
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeID"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpID"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoID"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoID"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestID"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchID"));
			
		} else if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.vi){
			Log.d(DEV,"switchButtonTextLanguage to vi");
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeVI"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpVI"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoVI"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoVI"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestVI"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchVI"));
			
		} else if(GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.en){
			Log.d(DEV,"switchButtonTextLanguage to en");
			buttonController.backToMainPageButton.setText(Config.StringsDic.get("backHomeEN"));
			buttonController.jumpPageButton.setText(Config.StringsDic.get("TopicJumpEN"));
			
			if(GlobalSetting.isMyFavorite){
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("DeleteFavoEN"));
			} else{
				buttonController.myFavoriteButton.setText(Config.StringsDic.get("AddFavoEN"));
			}
			
			if(!GlobalSetting.isMyFavorite && !GlobalSetting.isMostError){
				buttonController.operationRecordButton.setText(Config.StringsDic.get("FinishTestEN"));
			}
			
			buttonController.languageSwitchButton.setText(Config.StringsDic.get("languageSwitchEN"));
			
		}
	}

	public void createPassString(String type,String account, String password){
		if(type.equals("notes")){
			StringBuilder sb = new StringBuilder();
			sb.append(Config.getTargetDirectoryPath().substring(Config.getTargetDirectoryPath().lastIndexOf("/"), Config.getTargetDirectoryPath().length()));
			String strDownloadFile = sb.toString();
			passString = "<Book><Account>"+account+"</Account><PassWord>"+CipherUtility.getEncodePassword(password)+"</PassWord><Device>apa<Device><FileName>"+strDownloadFile+"</FileName></Book>";
			Log.d(DEV,"passString="+passString);
		}
	}

	public void showNoteList(List<Object> list){
		Log.d("notes","showNoteList");
		if(list == null){
			list = noteList;
		}
		else{
			noteList = list;
		}
		((Main)activity).netNoteListView(list);
	}

	public void changeNoteSourceWithType(){
		{
			noteSource = GlobalSetting.NoteSource.download;
			if(downloadSaveHashtable != null){
				for(int i=0;i<ProcedureSliceList.size();i++){
					List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>(); 
					ProcedureSliceList.get(i).getUserCreateObjectDictionaryArray();
					if(downloadSaveHashtable.containsKey(i+"")){
						for(HashMap<String, Object> map : downloadSaveHashtable.get(i+"")){
							try{
								int layerIndex = Integer.parseInt(map.get("LayerIndex").toString());
								if(layerIndex < 1000){
									layerIndex = layerIndex+1000;
								}
								map.put("LayerIndex", layerIndex);
							} catch(Exception e){
								
							}
							tempList.add(map);
						}
					}
					ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(tempList);
					ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
						
					
				}
				saveUserCreateObject(false);
			}
		}
	}

	public void changeNoteSource(){
		clearStepRecord();
		if(noteSource == GlobalSetting.NoteSource.local){
			noteSource = GlobalSetting.NoteSource.download;
			if(downloadSaveHashtable != null){
				Log.d("changeNoteSource","NoteSource=download");
				for(int i=0;i<ProcedureSliceList.size();i++){
					if(downloadSaveHashtable.containsKey(i+"")){
						for(HashMap<String, Object> map : downloadSaveHashtable.get(i+"")){
							if( !map.containsKey("IsPatch") || (map.containsKey("IsPatch") && !(map.get("IsPatch").equals("true") )) ){
								try{
									int layerIndex = Integer.parseInt(map.get("LayerIndex").toString());
									if(layerIndex < 1000){
										layerIndex = layerIndex+1000;
									}
									map.put("LayerIndex", layerIndex);
								} catch(Exception e){
									
								}
							}
							
							
						}
						
						ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(downloadSaveHashtable.get(i+""));
						ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
					}
					else{
						ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(null);
						ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
					}
					
				}
			} else{
				for(int i=0;i<ProcedureSliceList.size();i++){
					ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(null);
					ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
				}
			}
		}
		else{
			noteSource = GlobalSetting.NoteSource.local;
			if(localSaveHashtable != null){
				Log.d("changeNoteSource","NoteSource=local");
				for(int i=0;i<ProcedureSliceList.size();i++){
					if(localSaveHashtable.containsKey(i+"")){
						ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(localSaveHashtable.get(i+""));
						ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
					}
					else{
						ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(null);
						ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
					}
				}
			} else{
				for(int i=0;i<ProcedureSliceList.size();i++){
					ProcedureSliceList.get(i).setUserCreateObjectDictionaryArray(null);
					ProcedureSliceList.get(i).resetMotherboardUserCreateObjectDictionaryArray();;
				}
			}
		}
		
	}

	public void changeNoteSourceByString(String str){
		Log.i(DEV, "changeNoteSourceByString="+str);
		
		if(str == null || str.equals("")){
			Main.controller.downloadSaveHashtable = null;
			Main.controller.noteSource = GlobalSetting.NoteSource.local;
			Main.controller.changeNoteSource();
			return;
		}
		
		File file = new File(Config.getTargetDirectoryPath() + "/downloadSaveFile.xml"); //dst file
        
		file.delete();
        
        byte[] bc = str.getBytes();

        try {
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
            fos.write(bc);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(DEV, "FileNotFoundException e=" + e.toString());
        } catch (IOException e) {
            Log.e(DEV, "IOException e=" + e.toString());
        }
        if (file.exists()) {
            /** start xml parser **/
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                SAXParser parser = factory.newSAXParser();
                UserCreateObjectXmlParser xmlParser = new UserCreateObjectXmlParser(activity);
                parser.parse(file, xmlParser);
                Main.controller.downloadSaveHashtable = xmlParser.getHashTable();
                Main.controller.hasPatch = xmlParser.hasPatch;
                
                //scale notes to the current container height
                noteDoScale(Main.controller.downloadSaveHashtable);
                
                Log.i(DEV, "" + Main.controller.downloadSaveHashtable.toString());
                {
                	Main.controller.noteSource = GlobalSetting.NoteSource.local;
                	Main.controller.changeNoteSource();
                }
            }// try
            catch (ParserConfigurationException e) {
                Log.e(DEV, "ParserConfigurationException " + e.toString());
            } catch (SAXException e) {
                Log.e(DEV, "SAXException " + e.toString());
            } catch (IOException e) {
                Log.e(DEV, "IOException " + e.toString());
            }
        }
	}

	private void noteDoScale(HashMap<String, List<HashMap<String, Object>>> downloadSaveHashtable2) {
		for(String key : downloadSaveHashtable2.keySet()){
			Log.d(DEV,Integer.valueOf(key)+"");
			List<HashMap<String, Object>> list = downloadSaveHashtable2.get(key);
			if(list != null){
				for(HashMap<String, Object> map : list){
					if (map.containsKey("InitialTargetSize.Width") && map.containsKey("InitialTargetSize.Height") && map.containsKey("BoundaryPoint.Bounds.Location.X") && map.containsKey("BoundaryPoint.Bounds.Location.Y") && map.containsKey("BoundaryPoint.Bounds.Size.Width") && map.containsKey("BoundaryPoint.Bounds.Size.Height")) {
						int initialTargetSizeWidth = Integer.parseInt(map.get("InitialTargetSize.Width").toString());
						int initialTargetSizeHeight = Integer.parseInt(map.get("InitialTargetSize.Height").toString());
						

						float targetHeight = Main.controller.motherBoardContainer.getContainHeight();
						float zoom = targetHeight/initialTargetSizeHeight;
						
						double totalX = Double.parseDouble(map.get("BoundaryPoint.Bounds.Location.X").toString());
						double totalY = Double.parseDouble(map.get("BoundaryPoint.Bounds.Location.Y").toString());
						double width = Double.parseDouble(map.get("BoundaryPoint.Bounds.Size.Width").toString());
						double height = Double.parseDouble(map.get("BoundaryPoint.Bounds.Size.Height").toString());

						map.remove("InitialTargetSize.Width");
						map.put("InitialTargetSize.Width", Math.round(initialTargetSizeWidth*zoom));
						map.remove("InitialTargetSize.Height");
						map.put("InitialTargetSize.Height", Math.round(initialTargetSizeHeight*zoom));

						map.remove("BoundaryPoint.Bounds.Location.X");
						map.put("BoundaryPoint.Bounds.Location.X", (int)Math.round(totalX*zoom));
						map.remove("BoundaryPoint.Bounds.Location.Y");
						map.put("BoundaryPoint.Bounds.Location.Y", (int)Math.round(totalY*zoom));

						map.remove("BoundaryPoint.Bounds.Size.Width");
						map.put("BoundaryPoint.Bounds.Size.Width", (int)Math.round(width*zoom));
						map.remove("BoundaryPoint.Bounds.Size.Height");
						map.put("BoundaryPoint.Bounds.Size.Height", (int)Math.round(height*zoom));

						if (map.containsKey("Points")) {
							int[] points = (int[]) map.get("Points");

							for (int num = 0; num < points.length; num++) {
								points[num] = (int) (points[num] * zoom);
							}
						}

						if (map.containsKey("StickyDraw.IntegerPathList")) {
							ArrayList<int[]> IntegerPathList = (ArrayList<int[]>)map.get("StickyDraw.IntegerPathList");
							ArrayList<int[]> sampleArray = new ArrayList<int[]>();
							for(int[] ary : IntegerPathList){

								int[] sample = new int[ary.length];
								for (int num = 0; num < ary.length; num++) {
									sample[num] = (int) (ary[num] * zoom);
								}
								sampleArray.add(sample);
							}

							map.remove("StickyDraw.IntegerPathList");
							map.put("StickyDraw.IntegerPathList", sampleArray);
						}
					}
				}
			}
		}
		
		
	}

	public void changeSinglePageNoteByString(String str){
		DebugMessage.functionLog(DEV,"changeSinglePageNoteByString");
		
		File file = new File(Config.getTargetDirectoryPath() + "/screenSyncSinglePageNote.xml"); //dst file
        
		file.delete();
		
		byte[] bc = str.getBytes();
		try {
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
            fos.write(bc);
            fos.close();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		try {
			UserCreateObjectXmlParser xmlParser = new UserCreateObjectXmlParser(activity);
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();

			parser.parse(file, xmlParser);
			Main.controller.hasPatch = xmlParser.hasPatch;
			
			HashMap<String, List<HashMap<String, Object>>> table = xmlParser.getHashTable();
			
			DebugMessage.informationLog(DEV,"changeSinglePageNoteByString",table.toString());
			
			for(String key : table.keySet()){

				Log.d(DEV,Integer.valueOf(key)+"");
				List<HashMap<String, Object>> list = table.get(key);
				if(list != null){
					for(HashMap<String, Object> map : list){
						if (map.containsKey("InitialTargetSize.Width") && map.containsKey("InitialTargetSize.Height") && map.containsKey("BoundaryPoint.Bounds.Location.X") && map.containsKey("BoundaryPoint.Bounds.Location.Y") && map.containsKey("BoundaryPoint.Bounds.Size.Width") && map.containsKey("BoundaryPoint.Bounds.Size.Height")) {
							int initialTargetSizeWidth = Integer.parseInt(map.get("InitialTargetSize.Width").toString());
							int initialTargetSizeHeight = Integer.parseInt(map.get("InitialTargetSize.Height").toString());
							
							float targetHeight = Main.controller.motherBoardContainer.getContainHeight();
							float zoom = targetHeight/initialTargetSizeHeight;
							
							double totalX = Double.parseDouble(map.get("BoundaryPoint.Bounds.Location.X").toString());
							double totalY = Double.parseDouble(map.get("BoundaryPoint.Bounds.Location.Y").toString());
							double width = Double.parseDouble(map.get("BoundaryPoint.Bounds.Size.Width").toString());
							double height = Double.parseDouble(map.get("BoundaryPoint.Bounds.Size.Height").toString());
							
							map.remove("InitialTargetSize.Width");
							map.put("InitialTargetSize.Width", (int)(initialTargetSizeWidth*zoom));
							map.remove("InitialTargetSize.Height");
							map.put("InitialTargetSize.Height", (int)(initialTargetSizeHeight*zoom));
							
							map.remove("BoundaryPoint.Bounds.Location.X");
							map.put("BoundaryPoint.Bounds.Location.X", (totalX*zoom));
							map.remove("BoundaryPoint.Bounds.Location.Y");
							map.put("BoundaryPoint.Bounds.Location.Y", (totalY*zoom));
							
							map.remove("BoundaryPoint.Bounds.Size.Width");
							map.put("BoundaryPoint.Bounds.Size.Width", (width*zoom));
							map.remove("BoundaryPoint.Bounds.Size.Height");
							map.put("BoundaryPoint.Bounds.Size.Height", (height*zoom));
							
							if (map.containsKey("Points")) {
								int[] originPoints = (int[]) map.get("Points");
								
								for (int num = 0; num < originPoints.length; num++) {
									originPoints[num] = (int) (originPoints[num] * zoom);
								}
							}
							
							if (map.containsKey("StickyDraw.IntegerPathList")) {
								ArrayList<int[]> IntegerPathList = (ArrayList<int[]>)map.get("StickyDraw.IntegerPathList");
								ArrayList<int[]> sampleArray = new ArrayList<int[]>();
								for(int[] ary : IntegerPathList){
									
									int[] sample = new int[ary.length];
									for (int num = 0; num < ary.length; num++) {
										sample[num] = (int) (ary[num] * zoom);
									}
									sampleArray.add(sample);
									
								}
								
								map.remove("StickyDraw.IntegerPathList");
								map.put("StickyDraw.IntegerPathList", sampleArray);
							}
						}
					}
				}
				ProcedureSliceList.get(Integer.valueOf(key)).userCreateObjectDictionaryArray = list;
				ProcedureSliceList.get(Integer.valueOf(key)).resetMotherboardUserCreateObjectDictionaryArray();
			}
		}// try
        catch (ParserConfigurationException e) {
        	e.printStackTrace();
        	Log.e(DEV, "ParserConfigurationException " + e.toString());
        } catch (SAXException e) {
        	e.printStackTrace();
        	Log.e(DEV, "SAXException " + e.toString());
        } catch (IOException e) {
        	e.printStackTrace();
        	Log.e(DEV, "IOException " + e.toString());
        } catch (NumberFormatException e) {
        	e.printStackTrace();
        	Log.e(DEV, "NumberFormatException " + e.toString());
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.e(DEV, "Exception " + e.toString());
        }
	}

	/**
	 * Serializes one page's user-created objects into a single-slice XML document. Base page size
	 * is 525x740 in doublePage and doublePageExam modes and 1024x768 otherwise. Returns "" if
	 * anything throws, e.g. a non-numeric size value or a wrong-typed Points entry.
	 */
	public String getSinglePageNoteStringbyList(List<HashMap<String, Object>> saveObjectList, int currentSlice){
		try{
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\"?>");
			sb.append("<ProcedureSliceList>");
			sb.append("<ProcedureSlice page=\"" + currentSlice + "\">");
			sb.append("<UserCreateObjectList>");
			if(saveObjectList != null){
				for(int i = 0; i < saveObjectList.size(); i++){
					sb.append("<UserCreateObject ");
					HashMap<String, Object> data = saveObjectList.get(i);
					if(data != null){
						// Scale of the object's target size against the base page size
						float widthScale = 0f;
						float heightScale = 0f;
						// The scales must be known before any coordinate is written, so this pass
						// runs over the whole map first. Example: in single-page mode a stored
						// width of 2048 gives widthScale 2048 / 1024 = 2.0.
						for(String key : data.keySet()){
							Object value = data.get(key);
							if(key.equalsIgnoreCase("InitialTargetSize.Width")){
								if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
									widthScale = Float.parseFloat(value.toString()) / 525;
								}
								else{
									widthScale = Float.parseFloat(value.toString()) / 1024;
								}
							}
							else if(key.equalsIgnoreCase("InitialTargetSize.Height")){
								if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
									heightScale = Float.parseFloat(value.toString()) / 740;
								}
								else{
									heightScale = Float.parseFloat(value.toString()) / 768;
								}
							}
						}
						for(String key : data.keySet()){
							// These keys are written as child elements after the tag is closed, or
							// not at all, so they are left out of the attribute list.
							if(!key.equals("Points") && !key.equals("StickyDraw.IntegerPathList") && !key.equals("State") && !key.equals("Save")){
								Object value = data.get(key);
								// The stored target size is replaced by the base page size,
								// because every coordinate below is divided back to that size.
								if(key.equalsIgnoreCase("InitialTargetSize.Width")){
									if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
										value = 525;
									}
									else{
										value = 1024;
									}
								}
								else if(key.equalsIgnoreCase("InitialTargetSize.Height")){
									if(playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam){
										value = 740;
									}
									else{
										value = 768;
									}
								}
								else if(key.equalsIgnoreCase("BoundaryPoint.Bounds.Location.X") || key.equalsIgnoreCase("BoundaryPoint.Bounds.Size.Width")){
									// With widthScale 2.0, an X of 300 is written as (int)(300 /
									// 2.0) = 150. If no InitialTargetSize.Width key exists, the
									// scale stays 0, and float division gives Infinity, which the
									// int cast turns into Integer.MAX_VALUE.
									value = (int)(Float.parseFloat(value.toString()) / widthScale);
								}
								else if(key.equalsIgnoreCase("BoundaryPoint.Bounds.Location.Y") || key.equalsIgnoreCase("BoundaryPoint.Bounds.Size.Height")){
									value = (int)(Float.parseFloat(value.toString()) / heightScale);
								}
								// Values are written with toString() and are not XML-escaped. A
								// quote or angle bracket in a value ends up in the output as is.
								sb.append(key + "=\"" + value.toString() + "\" ");
							}
						}
						sb.append(">");
						for(String key : data.keySet()){
							Object value = data.get(key);
							if (key.equals("Points")){
								int[] points = (int[]) value;
								sb.append("<Points>");
								// Points is a flat int array of x,y pairs, so an odd trailing
								// element is ignored. Points keep float precision, while bounds
								// above are truncated to int.
								for(int j = 0; j < points.length / 2; j++){
									float x = (float)points[2*j] / widthScale;
									float y = (float)points[2*j+1] / heightScale;
									sb.append("<Point X=\"" + String.valueOf(x) + "\"");
									sb.append(" Y=\"" + String.valueOf(y) + "\" />");
								}
								sb.append("</Points>");
							}
							else if(key.equals("StickyDraw.IntegerPathList")){
								// Each int[] in the list is one stroke of flat x,y pairs, scaled
								// the same way as Points.
								List<int[]> integerPathList = (List<int[]>) value;
								sb.append("<StickyDraw.IntegerPathList>");
								for(int k = 0; k < integerPathList.size(); k++){
									sb.append("<IntegerPath>");
									int[] ipoints = (int[]) integerPathList.get(k);
									for(int l = 0; l < ipoints.length / 2; l++){
										float x = (float)ipoints[2*l] / widthScale;
										float y = (float)ipoints[2*l+1] / heightScale;
										sb.append("<Point X=\"" + String.valueOf(x) + "\"");
										sb.append(" Y=\"" + String.valueOf(y) + "\" />");
									}
									sb.append("</IntegerPath>");
								}
								sb.append("</StickyDraw.IntegerPathList>");
							}
						}
					}
					else{
						// A null entry still produces an empty <UserCreateObject > element, so the
						// element count matches the list size.
						sb.append(">");
					}
					sb.append("</UserCreateObject>");
				}
				
			}
			sb.append("</UserCreateObjectList>");
			sb.append("</ProcedureSlice>");
			sb.append("</ProcedureSliceList>");
			Log.d(DEV, "getSinglePageNoteString = "+sb.toString());
			return sb.toString();
		} catch(Exception e){
			Log.e(DEV, e.toString());
			return "";
		}
	}

	/**
	 * Returns null for a null or empty query. Otherwise the search runs synchronously on the
	 * calling thread over every slice in ProcedureSliceList.
	 */
	public List<PDFTextDecoder.Result> startSearch(String searchText){
	    Log.d("search", "searchText = " + searchText);
	    List<PDFTextDecoder.Result> allresultlist=null;


		if(searchText != null && !searchText.equals("")){
			PDFTextDecoder pdfdecoder=new PDFTextDecoder();		
			pdfdecoder.initial(ProcedureSliceList,searchText);	
			pdfdecoder.clean();
			pdfdecoder.start();

			allresultlist=pdfdecoder.getResultGroup();

		}
		return allresultlist;
	}

	/**
	 * The first call parses the text-location file on a background thread. Later calls toggle the
	 * search view instead: it is attached to the container if detached, and removed otherwise.
	 */
	public void loadTextLocationXML(){
		// This flag is only read here, so the parse branch keeps running until something else sets
		// it true.
		if(!textlocationAlreadyReadDown){
			
			createUI();
			TextLocationDownloadThread = new Thread(){
				@Override
				public void run() {
				try {
					SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
					TextLocationXmlPaser paser = new TextLocationXmlPaser(activity, ProcedureSliceList);
					// One build type reads textlocation.xml through Config.lcde as a stream. All
					// others parse textlocation.dat straight from disk.
					if(Config.isNewtonkids == true){
						parser.parse(Config.lcde.get_path_content_inputstream(Config.getTargetDirectoryPath() + File.separator + "textlocation.xml"), paser);
					}
					else{
						parser.parse(new File(Config.getTargetDirectoryPath() + File.separator + "textlocation.dat"), paser);
					}
					// Text locations are pushed into each slice only after a full parse, so no
					// slice sees a partly parsed file.
					for(int i = 0; i < ProcedureSliceList.size(); i++){
						ProcedureSliceList.get(i).updateTextLocationList();
					}
					// The message goes through the handler so the UI thread reacts. On a parse or
					// IO failure no message is sent, only a stack trace is printed.
					sendMessage("loadTextLocationXML Success");
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}};
			TextLocationDownloadThread.start();
		}
		else{
			if(searchEngine.getParent() == null){
				searchEngineContainer.addView(searchEngine);
				searchEngineContainer.bringToFront();
			}
			else{
				searchEngineContainer.removeView(searchEngine);
			}
		}
	}

	/**
	 * The dialog is created once and reused. Its message is refreshed on each call. The dialog is
	 * not shown here.
	 */
	public void createUI(){
		if(progressDialog == null){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(android.R.attr.progressBarStyleLargeInverse);
			progressDialog.setCancelable(false);
					
		}
		
		progressDialog.setMessage(Config.StringsDic.get("firstTimeParse"));
	}

	/**
	 * Results are reported to the handler only as a "type" string in the message bundle.
	 */
	private void sendMessage(String type){
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("type", type);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public void paste(){
		currentTouchState = CurrentTouchState.stickyDraw;
		adjustTouchState();
	}

	public void textbox(){
		currentTouchState = CurrentTouchState.stickyText;
		adjustTouchState();
	}

	public void editText(){
		currentTouchState = CurrentTouchState.editText;
		adjustTouchState();
	}

    public void addHyperlink(){
        currentTouchState = CurrentTouchState.addHyperlink;
        adjustTouchState();
    }

	/**
	 * State none turns drawing off on every visible overlay and every loaded slice, and unlocks
	 * page scrolling. Any other state turns drawing on and locks scrolling, so that strokes are
	 * not taken as scrolls. Slices that are not loaded are skipped.
	 */
	public void adjustTouchState(){
		Log.i(DEV,"adjustTouchState's currentTouchState is "+currentTouchState);
		if(currentTouchState == CurrentTouchState.none){
			if(groupDiscussImageSection != null && groupDiscussImageSection.getVisibility() == View.VISIBLE)
				groupDiscussImageSection.disableDraw();
			if(teachingCloudController != null && teachingCloudController.screenShotAnswerImageSection != null && teachingCloudController.screenShotAnswerImageSection.getVisibility() == View.VISIBLE)
				teachingCloudController.screenShotAnswerImageSection.disableDraw();
			if(teachingCloudController != null && teachingCloudController.whiteBoardView != null && teachingCloudController.whiteBoardView.getVisibility() == View.VISIBLE)
				teachingCloudController.whiteBoardView.disableDraw();
			for(GeneralProcedureSlice pSlice : ProcedureSliceList){
				if(pSlice.isLoaded == true)
					pSlice.disableDraw();
			}
			Main.ScrollView.setScrollEnable(true);
		}
		else{
			if(groupDiscussImageSection != null && groupDiscussImageSection.getVisibility() == View.VISIBLE)
				groupDiscussImageSection.enableDraw();
			if(teachingCloudController != null && teachingCloudController.screenShotAnswerImageSection != null && teachingCloudController.screenShotAnswerImageSection.getVisibility() == View.VISIBLE)
				teachingCloudController.screenShotAnswerImageSection.enableDraw();
			if(teachingCloudController != null && teachingCloudController.whiteBoardView != null && teachingCloudController.whiteBoardView.getVisibility() == View.VISIBLE)
				teachingCloudController.whiteBoardView.enableDraw();
			for(GeneralProcedureSlice pSlice : ProcedureSliceList){
				if(pSlice.isLoaded == true)
					pSlice.enableDraw();
			}
			Main.ScrollView.setScrollEnable(false);
		}
		
		// The container only keeps its own touch state in sync when cross-page notes are enabled.
		if (Config.TwoPageCorssNoteEnable)
			motherBoardContainer.adjustTouchState();
	}

	/**
	 * In the two-page modes both pages of the current sheet are checked, left first. The right
	 * page is consulted only when the left page does not need a screenshot.
	 */
	public boolean checkNeedScreenShot(){	
		boolean needScreenShot = false;
		if(this.playMode == PlayMode.doublePage || this.playMode == PlayMode.doublePageExam){
			// This refreshes SheetLeftPageIndex and SheetRightPageIndex from CurrentSheet before
			// they are read.
			sheetToIndex(CurrentSheet);
			if(SheetLeftPageIndex >= 0)
				needScreenShot = getIndexProcedureSlice(SheetLeftPageIndex).motherboard.checkNeedScreenShot();
			if(needScreenShot == false && SheetRightPageIndex >= 0 && SheetRightPageIndex < ProcedureSliceList.size())
				needScreenShot = getIndexProcedureSlice(SheetRightPageIndex).motherboard.checkNeedScreenShot();
		}
		else{
			needScreenShot = getIndexProcedureSlice(CurrentSlice).motherboard.checkNeedScreenShot();

		}
		return needScreenShot;
	}

	/**
	 * Switches into an exam mode when the shown page or pages have interaction objects, saving the
	 * previous mode and state so they can be restored later. It also sets InteractSlice to the
	 * sheet page that has interactions, or to -1.
	 */
	public void autoExam(){
		DebugMessage.functionLog(DEV, "autoExam");
		if(Config.doubleCanExam == true){
			if (Config.examModify && (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)){
				// On sheet n the pages are 2n-1 and 2n. Example: sheet 3 holds pages 5 and 6.
				// Sheet 0 is skipped, and InteractSlice keeps its old value.
				int sheetCurrentSlice = sheetCalculate(CurrentSlice);
				if (sheetCurrentSlice != 0){
					if(getIndexProcedureSlice(sheetCurrentSlice * 2 - 1 ).getInteractionObjectCount() > 0){
						InteractSlice = sheetCurrentSlice * 2 - 1;
					}
					else if(getIndexProcedureSlice(sheetCurrentSlice * 2 ) != null ){
						if (getIndexProcedureSlice(sheetCurrentSlice * 2).getInteractionObjectCount() > 0)
							InteractSlice = sheetCurrentSlice * 2;
					}
					else{
						InteractSlice = -1;
					}
				}
			}
			else{
				InteractSlice = -1;
			}
			
			// Single-page mode switches to exam. Two-page modes switch to doublePageExam.
			if(playMode == PlayMode.singlePage){
				if(currentProcedureSlice().getInteractionObjectCount() > 0){
					lastPlayMode = playMode;
					lastPlayState = playState;
					playMode = PlayMode.exam;
					playState = PlayState.play;
				}
			}
			else{
				if(playMode == PlayMode.doublePage || playMode == PlayMode.doublePageExam){
					if(getIndexProcedureSlice(SheetLeftPageIndex) != null
							&& getIndexProcedureSlice(SheetLeftPageIndex).getInteractionObjectCount() > 0){
						lastPlayMode = playMode;
						lastPlayState = playState;
						playMode = PlayMode.doublePageExam;
						playState = PlayState.play;	
					}
					else if(getIndexProcedureSlice(SheetRightPageIndex) != null
							&& getIndexProcedureSlice(SheetRightPageIndex).getInteractionObjectCount() > 0){
						lastPlayMode = playMode;
						lastPlayState = playState;
						playMode = PlayMode.doublePageExam;
						playState = PlayState.play;	
					}
					else{
						InteractSlice = -1;
					}
				}
			}
		}
		else{
			// With doubleCanExam off, only auto-switch handles this. Leaving a page with no
			// interactions while in exam restores the saved mode and state. Otherwise the current
			// mode is saved.
			if(Config.isAutoSwitchExam == true){
				if (Config.examModify && (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)){
					int sheetCurrentSlice = sheetCalculate(CurrentSlice);
					if (sheetCurrentSlice != 0){
						if(getIndexProcedureSlice(sheetCurrentSlice * 2 - 1).getInteractionObjectCount() > 0){
							InteractSlice = sheetCurrentSlice * 2 - 1;
						}
						else if(getIndexProcedureSlice(sheetCurrentSlice * 2 ) != null ){
							if (getIndexProcedureSlice(sheetCurrentSlice * 2).getInteractionObjectCount() > 0)
								InteractSlice = sheetCurrentSlice * 2;
						}
						else{
							InteractSlice = -1;
						}
					}
				}
				else{
					InteractSlice = -1;
				}
				
				if(currentProcedureSlice().getInteractionObjectCount() > 0 ){
					Log.d("autoExam", "InteractionObjectCount > 0");
					if(playMode == PlayMode.singlePage){
						lastPlayMode = playMode;
						lastPlayState = playState;
						playMode = PlayMode.exam;
						playState = PlayState.play;
					}
					else{
						if(playMode != PlayMode.doublePage){
							
						}
						else{
							if(playMode != PlayMode.doublePageExam){
								
							}
						}
					}
				}
				else{
					if(playMode != PlayMode.exam){
						Log.d("autoExam", "playMode != PlayMode.exam");
						lastPlayMode = playMode;
						lastPlayState = playState;
					}
					else{
						Log.d("autoExam", "else");
						playMode = lastPlayMode;
						playState = lastPlayState;	
					}
				}
			}
		}
	}

	/**
	 * Builds the upload dialog. The name row is shown only when the note file name is not taken
	 * from the account. When isControlYuan is set, the name row is not laid out, and the editor is
	 * prefilled with the account.
	 */
	public void notesUploadDialog(){
		LinearLayout vg = new LinearLayout(activity);		
		LayoutParams params = new LayoutParams(windowWidth, LayoutParams.WRAP_CONTENT);
		vg.setOrientation(LinearLayout.VERTICAL);
		vg.setLayoutParams(params);

		LinearLayout nameLayout = new LinearLayout(activity);
		LinearLayout AccountLayout = new LinearLayout(activity);
		LinearLayout PassWorkLayout = new LinearLayout(activity);

		nameLayout.setOrientation(LinearLayout.HORIZONTAL);
		AccountLayout.setOrientation(LinearLayout.HORIZONTAL);
		PassWorkLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView synName = new TextView(activity);
		synName.setText("  " + Config.StringsDic.get("name") + "  ");
		synName.setTextSize(20);
		synName.setSingleLine(true);
		synName.setEllipsize(TruncateAt.END);
		synName.setGravity(Gravity.CENTER_VERTICAL);
		synName.setPadding(5,5,5,5);
		
		LayoutParams lparams3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		editor = new CustomEditText(activity);
		editor.setTextSize(15);

		if(Config.isControlYuan == false){
			nameLayout.addView(synName, lparams3);
			LayoutParams lparams4 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			nameLayout.addView(editor, lparams4);
		}
		else{
			editor.setText(GlobalSetting.Account);
		}

		TextView Account = new TextView(activity);
		Account.setText("  " + Config.StringsDic.get("account") + "  ");
		Account.setTextSize(20);
		Account.setSingleLine(true);
		Account.setEllipsize(TruncateAt.END);
		Account.setGravity(Gravity.CENTER_VERTICAL);
		Account.setPadding(5,5,5,5);
		
		LayoutParams lparams1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		accEdit = new CustomEditText(activity);
		accEdit.setTextSize(15);
		accEdit.setPadding(5,5,5,5);
		accEdit.setText(GlobalSetting.Account);
		AccountLayout.addView(Account, lparams1);
		LayoutParams lparams2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		AccountLayout.addView(accEdit, lparams2);

		TextView PassWork = new TextView(activity);
		PassWork.setText("  " + Config.StringsDic.get("password") + "  ");
		PassWork.setTextSize(20);
		PassWork.setSingleLine(true);
		PassWork.setEllipsize(TruncateAt.END);
		PassWork.setGravity(Gravity.CENTER_VERTICAL);		
		PassWork.setPadding(5,5,5,5);
		
		LayoutParams lparams5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		passEdit = new CustomEditText(activity);
		passEdit.setTextSize(15);
		passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passEdit.setText(GlobalSetting.PassWord);
		passEdit.setPadding(5,5,5,5);
		PassWorkLayout.addView(PassWork, lparams5);
		LayoutParams lparams6 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		PassWorkLayout.addView(passEdit, lparams6);
		
		if(Config.notesFileNameEqualsAccount == false){
			vg.addView(nameLayout);
		}
		vg.addView(AccountLayout);
		vg.addView(PassWorkLayout);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(vg);
		builder.setNegativeButton(Config.StringsDic.get("cancelMsg"), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
			}
		});
		builder.setPositiveButton(Config.StringsDic.get("okMsg"),  new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				
			// OK with an empty name does nothing when a name is required. Otherwise the entered
			// account and password are stored globally before the upload starts.
			if((editor.getText().toString() == null || editor.getText().toString().equals("")) && !Config.notesFileNameEqualsAccount) {			
			}				
			else {
				
				GlobalSetting.Account = accEdit.getText().toString();
				GlobalSetting.PassWord = passEdit.getText().toString();
				
				
				UpLoader upLoader = new UpLoader(activity);
				upLoader.setIdentifier(Identifier);
				// The uploaded note is named after the account or after the typed name, following
				// notesFileNameEqualsAccount.
				upLoader.setUserEnterName(Config.notesFileNameEqualsAccount ? accEdit.getText().toString() : editor.getText().toString());
				
				upLoader.uploadNoteFile(noteSource);
				
			
				} 
			}
		});		
		builder.show();
	}

	    /** 自動調整左方按鈕大小 */
		public float AutoCalulateLeftButtonSize() {

			int buttonSize = Config.buttonSize;
			int buttonNum = Config.buttonNum;
			
			// In random-question mode one configured button is left out of the count, so the
			// remaining buttons share the space.
			if (GlobalSetting.isRandomQuestion)
				buttonNum -= 1;
			
		
			
			// When resizing is off, the configured size is returned even if the buttons overflow
			// the screen.
			if (Config.modifyButtonSize) {
				
				int divideNum = 0;
				if (Config.buttonColumnNum == 1) {
					divideNum = buttonNum;
					if (buttonSize * buttonNum + Config.leftButtonGap
							* (divideNum - 1) <= Config.ScreenHeight
							- Config.systemBarHeight) {
						return buttonSize;
					} else {
						// With one column every button is its own row, so the free height (screen
						// minus system bar minus the gaps between rows) is split evenly across
						// buttonNum. The integer quotient truncates any fraction.
						return (Config.ScreenHeight - Config.systemBarHeight - Config.leftButtonGap
								* (divideNum - 1))
								/ buttonNum;
					}
				} else {

					// With several columns, divideNum is the number of rows, rounded up: 7 buttons
					// in 2 columns give 7/2 = 3, and the remainder of 1 makes it 4 rows.
					divideNum = buttonNum / Config.buttonColumnNum;
					if (buttonNum % Config.buttonColumnNum != 0)
						divideNum++;

					if (buttonSize * divideNum + Config.leftButtonGap
							* (divideNum - 1) <= Config.ScreenHeight
							- Config.systemBarHeight) {
						return buttonSize;
					} else {
						// Integer division happens before the result widens to float, so the size
						// is truncated. For example, with height 800, bar 50, gap 10, 4 rows and
						// buttonSize 200, the rows need 200*4 + 10*3 = 830, which exceeds 750, so
						// each button gets (750 - 30) / 4 = 180.
						return (Config.ScreenHeight - Config.systemBarHeight - Config.leftButtonGap
								* (divideNum - 1))
								/ divideNum;
					}

				}
			} else {
				return buttonSize;
			}
		}

		/** 自動調整上方按鈕大小 */
		public float AutoCalulateTopButtonSize() {

			int buttonSize = Config.buttonSize;
			int buttonNum = Config.buttonNum;
			
			if (GlobalSetting.isRandomQuestion)
				buttonNum -= 1;

			if (Config.modifyButtonSize) {
				
				int divideNum = 0;
				if (Config.buttonColumnNum == 1) {
					divideNum = buttonNum;
					if (buttonSize * buttonNum + Config.topButtonGap
							* (divideNum - 1) <= Config.ScreenWidth) {
						return buttonSize;
					} else {
						return (Config.ScreenWidth - Config.topButtonGap
								* (divideNum - 1))
								/ buttonNum;
					}
				} else {
					// The count of groups is rounded up, so a partly filled last group still takes
					// a full slot of width.
					divideNum = buttonNum / Config.buttonColumnNum;
					if (buttonNum % Config.buttonColumnNum != 0)
						divideNum++;

					if (buttonSize * divideNum + Config.topButtonGap
							* (divideNum - 1) <= Config.ScreenWidth) {
						return buttonSize;
					} else {
						// This mirrors the left-side calculation, but it uses screen width and
						// topButtonGap and subtracts no system bar.
						return (Config.ScreenWidth - Config.topButtonGap
								* (divideNum - 1))
								/ divideNum;
					}

				}
			} else {
				return buttonSize;
			}
		}

		public void saveMyFavoriteQuestion() {
			GeneralProcedureSlice page = ProcedureSliceList.get(CurrentSlice);
			String questionName = "";
			String questionID = "";
			// Every entry in the group triggers a save with the most recent Identifier seen so
			// far. That may be the empty starting value or an ID carried over from an earlier
			// entry.
			for (int i = 0; i < page.interactionObjectGroupList.size(); i++) {
				HashMap entity = (HashMap)page.interactionObjectGroupList.get(i);
				
				if (entity.containsKey("Name"))
				{
					questionName = entity.get("Name").toString();
					Log.d(DEV, "saveMyFavoriteQuestion name:" + questionName);
				}
				if (entity.containsKey("Identifier")) {
					questionID = entity.get("Identifier").toString();
					Log.d(DEV, "saveMyFavoriteQuestion Identifier:" + questionID);
				}
				localRecordOperation.saveMyFavoriteQuestionByID(questionID);
			}


			// The star overlay is added on top of whatever overlays the cached thumbnail already
			// has.
			thumbnailView.put(String.valueOf(CurrentSlice), updateThumbnailViewByFavo(CurrentSlice) );
			if (singleRowMenuAdapter != null)
				singleRowMenuAdapter.notifyDataSetChanged();
			
			if (Config.isMultiLanguageEnable) {
				if (Main.controller.languageState == GlobalSetting.LanguageState.tw)
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoTW"), 25 , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.th) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoTH"), 25 , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.id) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoID"), 25 , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.vi) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoVI"), 25 , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.en) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyAddFavoEN"), 25 , 1.0);

			} else {
				new ToastMsg(activity, Config.StringsDic.get("addFavorite"), 25 , 1.0);
			}
			
		}

		/* update all the notes hint*/
		public void updateThumbnailViewAll()
		{
	        Log.d("GalleryImageAdapter", "updateThumbnailViewAll");
	        Log.d(DEV, "updateThumbnailViewAll");
			for (int i = 0; i < ProcedureSliceList.size(); i++) {
				// Slices with no entry get their hint removed, and slices with a non-empty note
				// list get one added. A slice whose entry is present but empty is left untouched.
				if (localSaveHashtable.containsKey("" + i)) {
					List<HashMap<String, Object>> noteList = localSaveHashtable.get("" + i);
					if (noteList != null && noteList.size() > 0) {
						updateThumbnailViewByNote(i,true);
					} 
				} else {
					updateThumbnailViewByNote(i,false);
				}
			}
		}

		// add or remove the notes hint on the thumbnail
		public void updateThumbnailViewByNote(int resNumber,boolean addNoteHint) {
			if (!Config.notesGalleryHintEnable)
				return;
			
			Log.d(DEV, resNumber + " " + addNoteHint);
			
			// Negative indexes, disabled hints and uncached thumbnails all return before the
			// adapters are notified.
			if (resNumber < 0)
				return;
			
			View OriginalView = thumbnailView.get(String.valueOf(resNumber));
			if (OriginalView == null) {
				Log.d(DEV,"return");
				return;
			}

			if (addNoteHint) {
				
				int noteviewCount = 0;
				
				// If already add return 
				ViewGroup ViewGroup = (ViewGroup) OriginalView;
				View mThumbnailImageView = null;
				
				// Before adding anything, the children are scanned by tag: "NotesHint" means a
				// hint already exists, and "thumbnail" gives the image that the new hint is
				// right-aligned to.
				for (int i = 0; i < ViewGroup.getChildCount(); i++) {
					if (ViewGroup.getChildAt(i).getTag() != null
							&& ViewGroup.getChildAt(i).getTag().equals("NotesHint"))
						 noteviewCount = 1;	
					
					if (ViewGroup.getChildAt(i).getTag() != null
							&& ViewGroup.getChildAt(i).getTag().equals("thumbnail"))
						mThumbnailImageView = ViewGroup.getChildAt(i);	
				}	
				
				if (noteviewCount == 0)
				{
					ImageView mainImage = new ImageView(activity);
					mainImage.setTag("NotesHint");
					mainImage.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("gallerynote.png")));
					
					int baseWidth = 36;
					int baseHeight = 32;
					// The hint size is scaled from a 36x32 base by a DPI ratio and the device
					// size, divided by 10. For example, with ratio 1.5 and device size 10, the
					// width is 1.5*36/10*10 = 54.
					int scaledbaseWidth = (int) (CheckDeviceLayout.scaledRatioByDpi() * (float) baseWidth / 10.0f * CheckDeviceLayout.getDeviceSize(activity));
					int scaledbaseHeight = (int) (CheckDeviceLayout.scaledRatioByDpi() * (float) baseHeight / 10.0f * CheckDeviceLayout.getDeviceSize(activity));
							
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scaledbaseWidth,scaledbaseHeight);
					// If no child is tagged "thumbnail", the hint is added without alignment, at
					// the layout's default position.
					if (mThumbnailImageView != null)
						lp.addRule(RelativeLayout.ALIGN_RIGHT,mThumbnailImageView.getId());
					ViewGroup.addView(mainImage,lp);
				}
			} else {
				
				ViewGroup ViewGroup = (ViewGroup) OriginalView;
				for (int i = 0; i < ViewGroup.getChildCount(); i++) {
					if (ViewGroup.getChildAt(i).getTag() != null
							&& ViewGroup.getChildAt(i).getTag().equals("NotesHint"))
						ViewGroup.removeViewAt(i);
				}	
				
			}
			
			thumbnailView.put(String.valueOf(resNumber), OriginalView);
			if (singleRowMenuAdapter != null)
				singleRowMenuAdapter.notifyDataSetChanged();
			
			// The bookmark list is refreshed only when a bookmark button exists.
			if (buttonController.bookmarkImageButton != null)
				if (bookmarkMenuAdapter != null)
					bookmarkMenuAdapter.notifyDataSetChanged();
		}

		// if selections is Favo , update the view
		public View updateThumbnailViewByFavo(int resNumber) {
			
			// The cached thumbnail is treated as a RelativeLayout, and each call adds one more
			// star with a fixed pixel size and margins. A page the strip has not shown yet gets its
			// thumbnail built (and cached) by the strip's adapter first.
			View mainImage = thumbnailView.get(String.valueOf(resNumber));
			if (mainImage == null)
				mainImage = singleRowMenuAdapter.getView(resNumber, null, singleRowMenu);

			BitmapDrawable favoriteAlreadyBaseImageBitmapDrawable = new BitmapDrawable(
					null, LoadAssetsImage.loadBitmap("favostar.png"));
			RelativeLayout.LayoutParams favoriteAlreadyBaseImageLP = new RelativeLayout.LayoutParams(
					37, 37);
			favoriteAlreadyBaseImageLP.leftMargin = 12;
			favoriteAlreadyBaseImageLP.topMargin = 11;
			ImageView childEffect = new ImageView(activity);
			childEffect.setLayoutParams(favoriteAlreadyBaseImageLP);
			childEffect
					.setBackground(favoriteAlreadyBaseImageBitmapDrawable);

			((RelativeLayout) mainImage).addView(childEffect);
			
			return mainImage;

		}

		/**
		 * This marks the current slice's thumbnail with an "already done" badge. Each call adds
		 * another badge, and the method needs singleRowMenuAdapter to be set.
		 */
		public void updateThumbnailViewByClick() {
			int resNumber = CurrentSlice;
			View mainImage = thumbnailView.get(String.valueOf(resNumber));

			if (mainImage == null) 
				return;
			
			BitmapDrawable AlreadyDoneBaseImageBitmapDrawable = new BitmapDrawable(
					null, LoadAssetsImage.loadBitmap("alreadydone.png"));
			RelativeLayout.LayoutParams AlreadyDoneBaseImageLP = new RelativeLayout.LayoutParams(
					33, 33);
			AlreadyDoneBaseImageLP.leftMargin = 15;
			AlreadyDoneBaseImageLP.topMargin = 66;
			ImageView childEffect = new ImageView(activity);
			childEffect.setLayoutParams(AlreadyDoneBaseImageLP);
			childEffect
					.setBackground(AlreadyDoneBaseImageBitmapDrawable);

			((RelativeLayout) mainImage).addView(childEffect);
			
			thumbnailView.put(String.valueOf(resNumber), mainImage);
			singleRowMenuAdapter.notifyDataSetChanged();
		}

		/** 移除我的最愛題目 */
		public void removeMyFavoriteQuestion() 
		{
			GeneralProcedureSlice page = ProcedureSliceList.get(CurrentSlice);
			String questionID = "";
			
			for (int i = 0; i < page.interactionObjectGroupList.size(); i++) {
				HashMap entity = (HashMap)page.interactionObjectGroupList.get(i);

				if (entity.containsKey("Identifier")) {
					questionID = entity.get("Identifier").toString();
				}
				localRecordOperation.removeMyFavoriteQuestionByID(questionID);
			}
			
			if (Config.isMultiLanguageEnable) {
				if (Main.controller.languageState == GlobalSetting.LanguageState.tw)
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoTW"), 25  , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.th) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoTH"), 25  , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.id) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoID"), 25  , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.vi) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoVI"), 25  , 1.0);
				else if (GlobalSetting.defaultLanguage == GlobalSetting.DefaultLanguage.en) 
					new ToastMsg(activity, Config.StringsDic.get("AlreadyDeleteFavoEN"), 25  , 1.0);
			} else {
				new ToastMsg(activity, Config.StringsDic.get("deleteFavorite"), 25  , 1.0);
			}
			((MyFavoritePage)RandomQuestionMain.viewFlipper.getChildAt(2)).updatePage();
		}

		/** 取得母板的 Bitmap */
		public Bitmap getMotherboardContainerBitmap() {
			// The cast depends on the page-turn mode: smooth turning uses the flipper container
			// drawn into a bitmap, otherwise the curl container supplies its own bitmap.
			if (Config.PageTurnEffectSmooth)
				return FileOperation.loadBitmapFromView((PageFlipperMotherBoardContainer)Main.controller.motherBoardContainer);
			else
				return ((PageCurlMotherBoardContainer)Main.controller.motherBoardContainer).getBitmap();

			
		}

		/** 儲存至考試歷史紀錄列表  */
		public void saveToHistoryXMLbyList(String date, String testType, String score, String recording) 
		{
			// The stored history is reparsed before the new entry is appended, so the list written
			// back includes earlier records.
			localRecordOperation.parseHistoryXML();
			List<Object> historyList = localRecordOperation.historyList;
			if (historyList == null)
				historyList = new ArrayList<Object>();

			HashMap<String,Object> data = new HashMap<String,Object>();
			data.put("Date", date);
			// The Type field comes from randomQuestionV2Type, not from the testType argument.
			data.put("Type", randomQuestionV2Type);
			data.put("Score", score);
			data.put("Time", recording);
			historyList.add(data);
			//只紀錄最多20筆資料
			if (historyList.size() > 20)
				historyList.remove(0);
			localRecordOperation.saveToHistoryXMLbyList(historyList);
		}

		/** Sync Message (同步訊息) */
		
		/** Sync 白板回饋 */
		@SuppressWarnings("unchecked")
		public void syncWhiteBoradObject(int page, String id, String actionID){
			
			Log.i("SYNC","syncWhiteBoradObject Page "+page+": id:"+id+" do:"+actionID);
			
			GeneralProcedureSlice currentPageView;
			// Page indexes outside the slice list are ignored without error.
			if (page >=0 && page< ProcedureSliceList.size())
			{
				currentPageView = ProcedureSliceList.get(page);
				
				// Drag-and-drop slices are recognised by their formatter type string, and the call
				// is routed to their own override.
				if (currentPageView.procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")) 
					((MouseDragDropProcedureSlice)currentPageView).syncWhiteBoradObject(id,actionID);
				else	
					currentPageView.syncWhiteBoradObject(id,actionID);
			}
		}

		/** Sync 螢幕擷圖 */
		public byte[] screenShot()    
		{ 
			screenShotBitmap = FileOperation.loadBitmapFromView(mainLayout);
    		return FileOperation.Bitmap2Bytes(screenShotBitmap,null);
		} 

		public void startScreenShot(){  


			if(screenShotSyn_Runnalbe == null){
				screenShotSyn_Runnalbe = new Runnable(){
					public void run(){
						// The loop runs until screenShotEnable becomes false. An interrupt only
						// skips one cycle and does not end the thread.
						while(screenShotEnable == true){
							Log.d(DEV,"screenShotEnable=" + screenShotEnable);
							try {
								// The thread only posts a "SendShot" message every 3 seconds. The
								// screenshot is taken on the handler's thread, because views must
								// be read from the thread that owns them.
								Thread.sleep(3000);
								sendMessage("SendShot","");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
			}
			
			// The handler is created on the thread that calls startScreenShot, and it needs that
			// thread to have a Looper.
			if(socketHandler == null){
				socketHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						Bundle bundle = msg.getData();
						String messageType = bundle.getString("type");
						
						if(messageType.equals("SendShot")){
							Log.d(DEV,"SendShot");
							// A screenshot is sent only while both the screen-sync and
							// screenshot-sync settings are on. These are read on every tick, so
							// turning either off pauses sending without stopping the thread.
							if (Config.screenSynchronousEnable && Config.screenSynScreenShotEnable)
								try {
									Main.controller.sendScreenShot();
								} catch (Exception e) {
								}
							
						}
					}
				};
			}
			
			// The thread is started only once. Because screenShotSynThread is never cleared here,
			// a later call does not restart it after the loop has exited.
			if(screenShotSynThread == null){
				screenShotSynThread = new Thread(screenShotSyn_Runnalbe);
				screenShotEnable = true;
				screenShotSynThread.start();
			}	
		}		

		/** 視訊同步*/
		public void videoSyncController() {

			if (GlobalSetting.webCamView != null
					&& GlobalSetting.webCamView.thisView != null) {

				// When the view is already in webCamContainer, this toggles it off: it is removed
				// and released, the global is cleared, and the button shows as off.
				if (GlobalSetting.webCamView.getParent() == webCamContainer
						) {
					webCamContainer.removeView(GlobalSetting.webCamView);
					GlobalSetting.webCamView.release();
					GlobalSetting.webCamView = null;

					buttonController.buttonImageControlWebCam(false);
				} else {
					((ViewGroup) GlobalSetting.webCamView.getParent())
							.removeView(GlobalSetting.webCamView);

					GlobalSetting.webCamView.reset();
					webCamContainer.addView(GlobalSetting.webCamView);

					webCamContainer.bringToFront();
					buttonController.buttonImageControlWebCam(true);
				}

			} else {

				// When there is no view, or it has no inner view, a new camera view is created and
				// the old reference is dropped without release.
				GlobalSetting.webCamView = new WebCamView(activity);
				
				webCamContainer.addView(GlobalSetting.webCamView);
				webCamContainer.setBackgroundColor(Color.TRANSPARENT);
				webCamContainer.bringToFront();
				buttonController.buttonImageControlWebCam(true);
			}

		}

	    private void sendMessage(String type,String message){

			Message socketMessage = new Message();    //資料群組
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			socketMessage.setData(bundle);
			// Messages reach handleMessage only through socketHandler, so startScreenShot must
			// have run before this is called.
			socketHandler.sendMessage(socketMessage);      

	    } 

	    public void sendApplicationSyncMessage( byte[] img){
			
			
		
			MessagePackage pack = new MessagePackage();				
			pack.addMessageDataTypeApplicationSyncMessage(img);					
			MessagePackageController.sendMessageToServer(activity,pack);


			
		}

	    public void sendBookSyncMessage( String fileName){
	    	
	    	Log.i("SYNC", "sendBookSyncMessage " + fileName);
	    	
			MessagePackage pack = new MessagePackage();				
			pack.addMessageDataTypeBookSyncMessage(fileName);					
			MessagePackageController.sendMessageToServer(activity,pack);
	
		}

       /** 應用程式同步 */
         public void sendApplicationSyncMessage( String fileName)
         {	
    		// Sending happens only when this device is the sync sender or is observable. In any
    		// other state the call does nothing.
    		if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable){
    			
    			Log.i("SYNC", "sendApplicationSyncMessage " + fileName);
    	
    			MessagePackage pack = new MessagePackage();				
    			pack.addMessageDataTypeApplicationSyncMessage(fileName);					
    			MessagePackageController.sendMessageToServer(activity,pack);
    		}
    	}

      /** 瀏覽器訊息同步 */
         public void sendBrowserSyncMessage( ScreenSyncMessage message ,String optionMsg)
         {	
    		if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable){
    	
    			MessagePackage pack = new MessagePackage();				
    			pack.addMessageDataTypeBrowserSyncMessage(message,optionMsg);							
    			MessagePackageController.sendMessageToServer(activity,pack);
    		}
    	}

         /** 應用程式訊息同步 */
         public void sendBroadcast( ScreenSyncMessage message ,String optionMsg)
         {	       
    	  		
        	Log.d(DEV, ScreenSyncMessage.fromMessage(message) + "  " + optionMsg);
        	
    		MessagePackage pack = new MessagePackage();				
    		pack.addMessageDataTypeScreenSyncMessage(message,optionMsg);							
    		MessagePackageController.sendMessageToServer(activity,pack);
         }

       /** 短訊同步 */  
   	    public void sendBroadcast(ScreenSyncMessage message, byte[] optionMsg) {
   	    	
   	    	MessagePackage pack = new MessagePackage();
   			pack.addMessageDataTypeScreenSyncMessage(message,optionMsg);
   			MessagePackageController.sendMessageToServer(activity,pack);
   	    	
   	    	
   	    }

    	/** 額外短訊同步 */
		public void sendWithExtarMessage(MessageDataType dataType,ScreenSyncMessage msg, String optionMsg, byte[] optionByteMsg ,
				MessageDataType extraType , String extraMsg, byte[] extraByteMsg) {
			// The message goes out as a local broadcast whose action is the package name with
			// "SERVICE_RECEIVER" appended, rather than through MessagePackageController.
			Intent intent = new Intent(Config.PackageName+"SERVICE_RECEIVER");
			Bundle bundle = new Bundle();
			bundle.putInt("MessageDataType",MessageDataType.intfromMessage(dataType));
			bundle.putString("Message", ScreenSyncMessage.fromMessage(msg));

			// An empty option string is treated like null and is left out of the bundle.
			if (optionMsg != null && !optionMsg.equals(""))
				bundle.putString("OptionMsg", optionMsg);
			
			if (optionByteMsg != null)
				bundle.putByteArray("ByteOptionMsg", optionByteMsg);
			
			if (extraType != null)
				bundle.putInt("ExtraType",MessageDataType.intfromMessage(extraType));
			
			// Only the HasExtraString flag is set for either extra. The extra string and bytes
			// themselves are not put in the bundle.
			if (extraMsg != null && !extraMsg.equals(""))
				bundle.putBoolean("HasExtraString", true);
			
			if (extraByteMsg != null)
				bundle.putBoolean("HasExtraString", true);
				

			Log.d(DEV, "sendWithExtarMessage 1");
			
			
			intent.putExtras(bundle);
			activity.sendBroadcast(intent);
			
			Log.d(DEV, "sendWithExtarMessage 2");
		}

    /**
     * This asks the server for every piece of state a newly joined receiver needs. It sends page
     * index, book notes, scale and scroll, played animations and a screenshot, each in its own
     * package.
     */
    public void requestAllBookInfo() {
        Log.d("20140212", "電子書發出requestAllBookInfo");
        MessagePackage mp = new MessagePackage();
        mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestPageIndex, "");
        MessagePackageController.sendMessageToServer(activity, mp);

        MessagePackage mpBookNote = new MessagePackage();
        mpBookNote.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestBookNote, "");
        MessagePackageController.sendMessageToServer(activity, mpBookNote);

        // Servers at screen-sync version 1.6 or later take scale and scroll as one combined
        // request. Older servers need the two separate requests sent in the else branch.
        if (Config.screenSyncVersion >= 1.6) {
            MessagePackage mpScaleAndScroll = new MessagePackage();
            mpScaleAndScroll.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestScaleAndScrollMotherBoard, "");
            MessagePackageController.sendMessageToServer(activity, mpScaleAndScroll);
        } else {
            MessagePackage mpScale = new MessagePackage();
            mpScale.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestScaleMothBoard, "");
            MessagePackageController.sendMessageToServer(activity, mpScale);

            MessagePackage mpScroll = new MessagePackage();
            mpScroll.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestScrollMotherBoard, "");
            MessagePackageController.sendMessageToServer(activity, mpScroll);
        }

        MessagePackage mpPlayedAnimations = new MessagePackage();
        mpPlayedAnimations.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestPlayedAnimations, "");
        MessagePackageController.sendMessageToServer(activity, mpPlayedAnimations);

        MessagePackage mpScreenshot = new MessagePackage();
        mpScreenshot.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestScreenshot, "");
        MessagePackageController.sendMessageToServer(activity, mpScreenshot);


    }

    public void setSynMessageState() {
        // A sender only gets a toast, because a sending device cannot stop sync from here. Only a
        // receiver is offered the confirm dialog, and in any other state nothing happens.
        if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender) {
            new ToastMsg(activity, Config.StringsDic.get("sendcannotstop"), 30);
        } else if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateReceiver) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(Utility.getString("stopSyncMsg", "是否停止同步"));
            alertDialog.setPositiveButton(Config.StringsDic.get("okMsg"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Send server close message
                    MessagePackage mp = new MessagePackage();
                    // The close message type depends on the protocol version. From 1.6 on it
                    // travels as a connection message, and before that as a screen-sync message.
                    if (Config.screenSyncVersion >= 1.6) {
                        mp.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageCloseConnection, "");
                    } else {
                        mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageCloseConnection, "");
                    }
                    MessagePackageController.sendMessageToServer(activity, mp);

                    // Local sync state is cleared only after the close message has been queued.
                    // Clearing UID here means later sends carry no session identity.
                    GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
                    GlobalSetting.UID = null;
                    // The broadcast goes to the app's own receiver, named from the package prefix
                    // plus "MAIN_RECEIVER". The "StopService" extra key is what the receiver looks
                    // for, and its empty value carries nothing.
                    Intent intentTelnet = new Intent(Config.PackageName + "MAIN_RECEIVER");
                    Bundle bundle = new Bundle();
                    bundle.putString("StopService", "");
                    intentTelnet.putExtras(bundle);
                    activity.sendBroadcast(intentTelnet);
                    // Both the controller and its sync button may be absent. The button image is
                    // refreshed only when both exist, so it reflects the cleared state.
                    if (buttonController != null && buttonController.synButton != null) {
                        buttonController.buttonImageControl(buttonController.synButton);
                    }
                }
            });
            alertDialog.setNegativeButton(Config.StringsDic.get("cancelMsg"), null);
            alertDialog.show();
        }
    }

    public void sendScreenShot() {
        Log.d(DEV, "sendScreenShot");
        byte[] byteArray = Main.controller.screenShot();
        MessagePackage mp = new MessagePackage();
        mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageSyncScreenShot, byteArray);
        MessagePackageController.sendMessageToServer(activity, mp);

    }

    /**
     * Copies length bytes from input starting at startIndex. A length of zero returns null, not an
     * empty array. Indexes past the end of input are logged per byte and leave zeros, so
     * startIndex 8, length 4 on a 10-byte input gives two copied bytes then two zeros.
     */
    private byte[] subByte(byte[] input, int startIndex, int length) {
        if (length == 0) return null;
        byte[] output = new byte[length];
        for (int currentIndex = startIndex; currentIndex < startIndex + length; currentIndex++) {
            try {
                output[currentIndex - startIndex] = input[currentIndex];
            } catch (Exception ex) {
                Log.e(DEV, "subByte " + ex.toString());
            }
        }
        return output;
    }

    /**
     * Empties every container and child view the controller holds, each guarded against null.
     * Views with a release() method have it called before their children are removed, so they free
     * their resources while still populated.
     */
    public void removeAllViews() {

        if (motherBoardContainer != null)
            motherBoardContainer.removeAllViews();
        if (galleryContainer != null)
            galleryContainer.removeAllViews();
        if (searchEngineContainer != null)
            searchEngineContainer.removeAllViews();
        if (wrongQuestionViewContainer != null)
            wrongQuestionViewContainer.removeAllViews();
        if (examRevisedViewContainer != null)
            examRevisedViewContainer.removeAllViews();
        if (countingDownLayoutContainer != null)
            countingDownLayoutContainer.removeAllViews();
        if (webCamContainer != null)
            webCamContainer.removeAllViews();

        if (searchEngine != null)
            searchEngine.removeAllViews();
        if (wrongQuestionView != null) {
            wrongQuestionView.release();
            wrongQuestionView.removeAllViews();
        }
        if (examRevisedView != null) {
            examRevisedView.release();
            examRevisedView.removeAllViews();
        }

        if (examRevisedMinView != null)
            examRevisedMinView.removeAllViews();
        if (countingDownLayout != null)
            countingDownLayout.removeAllViews();
        if (countingDownMinLayout != null)
            countingDownMinLayout.removeAllViews();

        if (wrongQuestionMinView != null)
            wrongQuestionMinView.removeAllViews();
        if (helpView != null)
            helpView.removeAllViews();

        if (watermarkContainer != null)
            watermarkContainer.removeAllViews();
        if (toolBarFlipper != null) {
            toolBarFlipper.removeAllViews();
        }

        if (toolBar != null) toolBar.removeAllViews();
        if (topToolBar != null) topToolBar.removeAllViews();

        if (fullScreenView != null)
            fullScreenView.removeAllViews();

        if (toolBarDisplayButton != null) {
            toolBarDisplayButton.release();
            toolBarDisplayButton.removeAllViews();
        }

        if (TransparentMotherBoard != null)
            TransparentMotherBoard.removeAllViews();

    }

    /**
     * Slides in from one full own-width to the left (x from -1.0 to 0). Every slide animation here
     * uses the shared animationListener and an accelerate interpolator.
     */
    public Animation inFromLeftAnimation(int duration) {
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        inFromLeft.setDuration(duration);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        inFromLeft.setAnimationListener(animationListener);
        return inFromLeft;
    }

    /**
     * Slides out by one full own-width to the right (x from 0 to 1.0).
     */
    public Animation outToRightAnimation(int duration) {
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        outtoRight.setDuration(duration);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        outtoRight.setAnimationListener(animationListener);
        return outtoRight;
    }

    /**
     * Slides in from one own-width to the right (x from 1.0 to 0).
     */
    public Animation inFromRightAnimation(int duration) {
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        inFromRight.setDuration(duration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        inFromRight.setAnimationListener(animationListener);
        return inFromRight;
    }

    /**
     * Slides out by one own-width to the left (x from 0 to -1.0).
     */
    public Animation outToLeftAnimation(int duration) {
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        outtoLeft.setDuration(duration);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        outtoLeft.setAnimationListener(animationListener);
        return outtoLeft;
    }

    public Animation AlphaShowAnimation(int duration) {
        Animation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(300);
        alpha.setAnimationListener(animationListener);
        return alpha;
    }

    public Animation AlphaHideAnimation(int duration) {
        Animation alpha = new AlphaAnimation(1f, 0f);
        alpha.setDuration(300);
        alpha.setAnimationListener(animationListener);
        return alpha;
    }

    /**
     * When the check is enabled, records whether an active, available network exists in
     * GlobalSetting.hasNetwork. With no network it also shows a blocking notice. When the check is
     * disabled the flag is left unchanged.
     */
    public void checkNetwork() {
        if (Config.checkNetworkEnable == false)
            return;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            GlobalSetting.hasNetwork = true;
        } else {
            GlobalSetting.hasNetwork = false;
            new AlertDialog.Builder(activity).setTitle("錯誤")
                    .setMessage("請檢查當前是否已連上網路！")
                    .setPositiveButton("是", null).show();
        }
    }

    /**
     * Launches the camera with request code 199. The photo is written through the FileProvider
     * authority "<package>.provider" into the resource directory under a name of the current slice
     * plus a random UUID. The ".dat" suffix keeps the name unique per capture.
     */
    public void takenPictureController() {
        String outDoDir = Config.getTargetDirectoryPath()
                + File.separator + Config.ResourceDirectoryPath + File.separator;

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File output = new File(outDoDir + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");

        Uri outputFileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", output);
        // The path is stored before launch so the result handler knows which file to pick up.
        externalPicturePath = output.getAbsolutePath();
        // The drop position is the centre of the visible page. In double-page modes that is a
        // quarter of the container width, for example 1600 wide gives x 400. Otherwise it is half
        // the width, giving 800.
        if (playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam) {
            Main.controller.externalPictureX = motherBoardContainer.getContainWidth() / 4;
            Main.controller.externalPictureY = motherBoardContainer.getContainHeight() / 2;
        } else {
            Main.controller.externalPictureX = motherBoardContainer.getContainWidth() / 2;
            Main.controller.externalPictureY = motherBoardContainer.getContainHeight() / 2;
        }
        Log.d(DEV, "takenPictureController outputFileUri=" + outputFileUri + " requestCode=" + 199);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) activity).startActivityForResult(intent, 199);
    }

    /**
     * Launches video capture with request code 198, using the same naming and position rules as
     * the photo capture. Quality 0 asks the camera for low quality.
     */
    public void takenVideoController() {
        String videoDic = Config.getTargetDirectoryPath()
                + File.separator + Config.ResourceDirectoryPath + File.separator;
        Log.i(DEV, "videoDic:" + videoDic);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File videoFile = new File(videoDic + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
        Uri videoUri = Uri.fromFile(videoFile);
        externalPicturePath = videoFile.getAbsolutePath();
        if (playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam) {
            Main.controller.externalPictureX = motherBoardContainer.getContainWidth() / 4;
            Main.controller.externalPictureY = motherBoardContainer.getContainHeight() / 2;
        } else {
            Main.controller.externalPictureX = motherBoardContainer.getContainWidth() / 2;
            Main.controller.externalPictureY = motherBoardContainer.getContainHeight() / 2;
        }
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        ((Activity) activity).startActivityForResult(intent, 198);
    }

    /**
     * Uses the global procedure slice only when it has a motherboard. Otherwise the stamp goes to
     * the slice returned by currentProcedureSlice().
     */
    public void addStampPicture(String picturePath) {
        if (GlobalSetting.currentProcedureSlice != null && GlobalSetting.currentProcedureSlice.motherboard != null) {
            GlobalSetting.currentProcedureSlice.addStampPicture(picturePath);
        } else {
            currentProcedureSlice().addStampPicture(picturePath);
        }
    }

    /**
     * The first visible target wins, in this priority order: group discussion image, cloud
     * screenshot answer, cloud whiteboard, then the current slice. Reordering these checks changes
     * where an imported picture lands when several are visible.
     */
    public void addExternalPicture(String picturePath) {
        if (groupDiscussImageSection != null && groupDiscussImageSection.getVisibility() == View.VISIBLE) {
            groupDiscussImageSection.addExternalPicture(picturePath);
            return;
        }
        if (teachingCloudController != null && teachingCloudController.screenShotAnswerImageSection != null && teachingCloudController.screenShotAnswerImageSection.getVisibility() == View.VISIBLE) {
            teachingCloudController.screenShotAnswerImageSection.addExternalPicture(picturePath);
            return;
        }
        if (teachingCloudController != null && teachingCloudController.whiteBoardView != null && teachingCloudController.whiteBoardView.getVisibility() == View.VISIBLE) {
            teachingCloudController.whiteBoardView.addExternalPicture(picturePath);
            return;
        }
        if (GlobalSetting.currentProcedureSlice != null && GlobalSetting.currentProcedureSlice.motherboard != null) {
            GlobalSetting.currentProcedureSlice.addExternalPicture(picturePath);
        } else {
            currentProcedureSlice().addExternalPicture(picturePath);
        }
    }

    /**
     * With a source path, the copy runs off the UI thread, and the handler gets 1, then 0, then 2.
     * A null source skips the copy and posts only message 2. Message 2 always carries newVideoPath
     * as its obj.
     */
    public void addExternalVideo(final String videoPath, final String newVideoPath) {
        if (videoPath != null) {
            progressDialog.setMessage("Loading...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    progressDialogHandler.sendEmptyMessage(1);
                    FileOperation.copyFile(videoPath, newVideoPath);
                    progressDialogHandler.sendEmptyMessage(0);
                    Message message = new Message();
                    message.what = 2;
                    message.obj = newVideoPath;
                    progressDialogHandler.sendMessage(message);
                }
            }).start();
        } else {
            Message message = new Message();
            message.what = 2;
            message.obj = newVideoPath;
            progressDialogHandler.sendMessage(message);
        }
    }

    /**
     * Opens an image chooser with request code 2. The target path is reserved in advance, like the
     * camera case, and the result handler uses it.
     */
    public void importPictureController() {
        String outDoDir = Config.getTargetDirectoryPath() + File.separator
                + Config.ResourceDirectoryPath + File.separator;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(intent, "選擇圖片");
        File externalPictureFile = new File(outDoDir + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
        externalPicturePath = externalPictureFile.getAbsolutePath();
        ((Activity) activity).startActivityForResult(wrapperIntent, 2);
    }

    /**
     * The full countdown is shown only when a positive total time is set. This method does not
     * check countingDownLayout for null.
     */
    public void showCountingDownLayout() {
        if (countingDownLayout.allTimeSeconds > 0)
            countingDownLayout.setVisibility(View.VISIBLE);
    }

    public void hideCountingDownLayout() {
        if (countingDownMinLayout != null)
            countingDownMinLayout.setVisibility(View.GONE);
        if (countingDownLayout != null)
            countingDownLayout.setVisibility(View.GONE);
    }

    /**
     * Acts as a toggle. When recording is already on it hides the layout, otherwise it turns the
     * state on, shows the layout and has InitialLayoutView reposition it.
     */
    public void showMusicRecordingLayout() {
        if (Main.controller.mediaRecordState == GlobalSetting.MediaRecordState.on) {
            hideMusicRecordingLayout();
        } else {
            mediaRecordState = GlobalSetting.MediaRecordState.on;
            musicRecordingLayout.setVisibility(View.VISIBLE);
            InitialLayoutView.getSelf().replaceMusicRecordingLayout();
        }
    }

    /**
     * Turning recording off and hiding the layout always happen together, so state and visibility
     * stay matched.
     */
    public void hideMusicRecordingLayout() {
        mediaRecordState = GlobalSetting.MediaRecordState.off;
        musicRecordingLayout.setVisibility(View.GONE);
    }

	public void recordingVoiceController() {
		if (mediaRecorderClass == null) {
			if (Config.StringsDic.containsKey("startrecording")) {
				new ToastMsg(activity, Config.StringsDic.get("startrecording")
						.toString());
			} else {
				new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("startrecording", "開始錄音"));
			}
			String AudioStoryPath = Config.getTargetDirectoryPath()
					+ File.separator + Config.ResourceDirectoryPath
					+ File.separator + "Audio"
					+ Main.controller.CurrentSlice + "_"
					+ UUID.randomUUID().toString() + ".dat";
			mediaRecorderClass = new MediaRecorderClass(activity, AudioStoryPath);
			mediaRecorderClass.startRecord();

			if (Config.touchHintEnable) {
				Main.controller.touchStateHint.setText("錄音中...");
				AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
				fadeInAnimation.setDuration(700);
				fadeInAnimation.setRepeatCount(Animation.INFINITE);
				fadeInAnimation.setRepeatMode(Animation.REVERSE);
				Main.controller.touchStateHint.setAnimation(fadeInAnimation);
				fadeInAnimation.start();
				Main.controller.touchStateHint.setVisibility(View.VISIBLE);
			}

		} else {
			if (Config.touchHintEnable) {
				Main.controller.touchStateHint.clearAnimation();
				Main.controller.touchStateHint.setVisibility(View.GONE);
			}

			if (Config.StringsDic.containsKey("stoprecording")) {
				new ToastMsg(activity, Config.StringsDic.get("stoprecording")
						.toString());
			} else {
				new ToastMsg(activity, jalsanor.hamastars.ebook.utility.Utility.getString("stoprecording", "結束錄音"));
			}

			mediaRecorderClass.endRecord();
			String targetFilePath = mediaRecorderClass.targetFilePath;
			mediaRecorderClass = null;
			if (GlobalSetting.currentProcedureSlice != null
					&& GlobalSetting.currentProcedureSlice.motherboard != null)
				GlobalSetting.currentProcedureSlice
						.addAudioMemoObject(targetFilePath);
			else
				currentProcedureSlice().addAudioMemoObject(targetFilePath);
		}
	}

	public void shareScreenshotToSocialNetwork() {
		currentTouchState = GlobalSetting.CurrentTouchState.shareScreenshotToSocialNetwork;
		adjustTouchState();
	}

	public void showScreenshotChoiceLayout() {
		DebugMessage.functionLog(DEV, "showScreenshotChoiceLayout");
		if (currentTouchState == GlobalSetting.CurrentTouchState.none) {
			DebugMessage.informationLog(DEV, "showScreenshotChoiceLayout",
					"清除螢幕擷圖選項");
			screenshotChoiceLayout.setVisibility(View.GONE);
			subScreenshotConfirmLayout.setVisibility(View.GONE);
			inputSharedMessageLayout.setVisibility(View.GONE);
			imageSection.drawEraseSection(null);
			imageSection.layoutForRectAdjustmentPoint
					.setVisibility(View.GONE);
		} else {
			DebugMessage.informationLog(DEV, "showScreenshotChoiceLayout",
					"還原成最初的擷圖選項");
			screenshotChoiceLayout.setVisibility(View.VISIBLE);
			subScreenshotConfirmLayout.setVisibility(View.GONE);
			inputSharedMessageLayout.setVisibility(View.GONE);
			screenshotChoice = GlobalSetting.ScreenshotChoice.none;
			Main.controller.screenshotChoiceLayout.turnOffshareSubScreenButton();
			Main.controller.screenshotChoiceLayout.bringToFront();
		}
	}

	public void returnToInitialStateOfShareScreenshot() {
		GlobalSetting.ScreenshotChoice temp = screenshotChoice;
		jalsanor.hamastars.ebook.utility.Utility.clearBookTouchState();
		showScreenshotChoiceLayout();
		shareScreenshotToSocialNetwork();
		showScreenshotChoiceLayout();
		screenshotChoice = temp;
		if (screenshotChoice == GlobalSetting.ScreenshotChoice.subScreen) {
			readyForSelectingSubScreenAndSharingToSocialNetwork();
		} else {
			cancelSelectingSubScreenAndSharingToSocialNetwork();
		}
	}

	public void readyForSelectingSubScreenAndSharingToSocialNetwork() {
		screenshotChoice = GlobalSetting.ScreenshotChoice.subScreen;
		screenshotChoiceLayout.turnOnshareSubScreenButton();
	}

	public void cancelSelectingSubScreenAndSharingToSocialNetwork() {
		screenshotChoice = GlobalSetting.ScreenshotChoice.none;
		screenshotChoiceLayout.turnOffshareSubScreenButton();
	}

	public void shareScreenshotToLine(Activity activity) {

		
		if (checkLineInstalled()) {
			if (screenshotChoice
					.equals(GlobalSetting.ScreenshotChoice.fullScreen)) {
				imageSection.screenshotRect = null;
			}
			Bitmap screenshotBitmap = jalsanor.hamastars.ebook.utility.Utility.getScreenshot(imageSection,
					imageSection.screenshotRect,
					Bitmap.Config.ARGB_8888);

			// The outside app reads the picture through the app's FileProvider.
			Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider",
					BitmapOperation.saveBitmapToFile(screenshotBitmap, Config.SDCardRoot.getAbsolutePath(), "Screenshot.png"));

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setClassName("jp.naver.line.android",
					"jp.naver.line.android.activity.selectchat.SelectChatActivity");
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(share);
		} else {
			Toast.makeText(activity, jalsanor.hamastars.ebook.utility.Utility.getString("LINEAPPInstallMsg","請先安裝Line"), Toast.LENGTH_SHORT)
			.show();
		}
	

	}

	/**
	 * 檢查Line是否已安裝在系統中
	 */
	private boolean checkLineInstalled() {
		boolean installed = false;
		// jp.naver.line.android 這是Line安裝的
		String uri = "jp.naver.line.android";
		PackageManager pm = ((Activity) activity).getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(uri)) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	public void shareScreenshotViaEmail() {
		if (screenshotChoice
				.equals(GlobalSetting.ScreenshotChoice.fullScreen)) {
			imageSection.screenshotRect = null;
		}
		Bitmap screenshotBitmap = jalsanor.hamastars.ebook.utility.Utility.getScreenshot(imageSection,
				imageSection.screenshotRect,
				Bitmap.Config.ARGB_8888);
	
		Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider",
				BitmapOperation.saveBitmapToFile(screenshotBitmap, Config.SDCardRoot.getAbsolutePath(), "Screenshot.png"));

		/* 建立"ACTION_SEND"的啟始動作Intent */
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		/* 設定其類型與公開類型的訊息 */
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String sharedFromWellero = "分享自範例出版社";
		if (Config.StringsDic.containsKey("sharedFromWellero"))
			sharedFromWellero = Config.StringsDic.get("sharedFromWellero")
					.toString();
		String sharedFromWelleroHttp = "http://www.ebook-vendor.example/";
		if (Config.StringsDic.containsKey("sharedFromWelleroHttp"))
			sharedFromWelleroHttp = Config.StringsDic
					.get("sharedFromWelleroHttp").toString();

		String messageContent = sharedMessage + "\n\n" + sharedFromWellero
				+ "\n" + sharedFromWelleroHttp;

		emailIntent.putExtra(Intent.EXTRA_TEXT, messageContent);
		/*
		 * 以"startActivity"與"Intent.createChooser"進行EMail啟動接收檔案並發送 產生要求輸入EMail信箱與
		 * 複寫附件檔案的畫面對話框做讓使用者選擇資料的交換
		 */
		try {
			((Activity) activity).startActivity(Intent.createChooser(
					emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
		}
	}

	public void plusPage(boolean ShowMessage, boolean Jump) {
		int InsertPosition = CurrentSlice + 1;
		if (ShowMessage)
			new ToastMsg(activity, "新增第" + (InsertPosition + 1) + "頁");

		ProcedureSliceList.add(InsertPosition, IndexCreator.createProcedureSlice(activity,
				InsertPosition, Main.motherBoardWidth, Main.motherBoardHeight, 1));
		setProcedureSliceList(ProcedureSliceList);
		for (int i = 0; i < ProcedureSliceList.size(); i++) {
			GeneralProcedureSlice slice = ProcedureSliceList.get(i);
			slice.sliceIndex = i;
			if (slice.isLoaded) {
				if (slice.motherboard==null||slice.motherboard.touchPlayMediaLayout==null){
					continue;

				}
				slice.motherboard.touchPlayMediaLayout.setTag(i);
			}

		}

		if (Jump)
			jumpPage(InsertPosition);
		singleRowMenuAdapter.thumbnailView.clear();
		singleRowMenuAdapter.notifyDataSetChanged();
	}

	public void minusPage() {

		if(ProcedureSliceList.size()<=1){
			new ToastMsg(activity, "至少需一頁，無法刪除");
			return;
		}
		int currentIndex=CurrentSlice;
		if(currentIndex==0){
			new ToastMsg(activity, "頁首無法刪除");
			return;
		}
		if(currentIndex==ProcedureSliceList.size()-1){
			new ToastMsg(activity, "頁尾無法刪除");
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle("確認刪除第 " + (CurrentSlice + 1) + "頁");

		alertDialog.setPositiveButton(jalsanor.hamastars.ebook.utility.Utility.getString("okMsg","確定"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new ToastMsg(activity, "刪除第"
								+ (CurrentSlice + 1) + "頁");
						DebugMessage.informationLog(DEV, "minusPage", "刪除第"
								+ (CurrentSlice + 1) + "頁");
						for (int i = 0; i < imageSection.userCreateObjectList
								.size(); i++) {
							shouldBeDeletedUserCreateObjectList
									.add(imageSection.userCreateObjectList.get(i));
						}
						for (int i = 0; i < imageSection.whiteBoardObjectList
								.size(); i++) {
							shouldBeDeletedUserCreateObjectList
									.add((UserCreateObject) imageSection.whiteBoardObjectList
											.get(i));
						}
						// 其他頁未使用同一張圖時才刪除圖檔
						String temp = ProcedureSliceList.get(CurrentSlice).sectionDictionary
								.get("ImageFileName").toString();
						if (!temp.contains("InnerPage")) {
							String name = temp.substring(0, temp
									.lastIndexOf("."));
							int j = 0;
							for (j = 0; j < ProcedureSliceList.size(); j++) {
								if (j != CurrentSlice) {
									temp = ProcedureSliceList.get(j).sectionDictionary
											.get("ImageFileName").toString();
									String name2 = temp.substring(0, temp
											.lastIndexOf("."));
									if (name.equals(name2))
										break;
								}
								if (j == ProcedureSliceList.size() - 1) {
									shouldBeDeletedExternalFileList
											.add(new File(
													Config.getTargetDirectoryPath()
															+ File.separator
															+ Config.ResourceDirectoryPath
															+ File.separator
															+ ProcedureSliceList
																	.get(
																			CurrentSlice)
																	.sectionDictionary
																	.get(
																			"ImageFileName")
																	.toString()));
								}
							}

						}
						ProcedureSliceList.remove(CurrentSlice);
						setProcedureSliceList(ProcedureSliceList);
						for (int i = 0; i < ProcedureSliceList.size(); i++) {
							GeneralProcedureSlice s = ProcedureSliceList.get(i);
							if (s.motherboard != null)
								s.motherboard.touchPlayMediaLayout.setTag(i);
							s.sliceIndex = i;
						}
						if (ProcedureSliceList.size() > CurrentSlice) {
							Log.i(DEV, "jumpPage " + (CurrentSlice - 1));
							jumpPage(CurrentSlice - 1);
						} else {
							Log.i(DEV, "jumpPage to "
									+ (ProcedureSliceList.size() - 1));
							CurrentSlice = ProcedureSliceList.size() - 1;
							jumpPage(CurrentSlice);
						}

						singleRowMenuAdapter.thumbnailView.clear();
						singleRowMenuAdapter.notifyDataSetChanged();
					}
				});

		alertDialog.setNegativeButton(jalsanor.hamastars.ebook.utility.Utility.getString("cancelMsg","取消"),
				null);
		// 顯示出AlertDialog
		alertDialog.show();

	}

	public void startLogin() {

		if(GlobalSetting.isLogIn) {
			exportEBookDialog();
		}
		else{
			LoginDialog loginDialog = new LoginDialog(activity);
			loginDialog.setHandler(publishHandler);
			loginDialog.NormalDialog(null);
			loginDialog.showLoginDialog();
		}
	}

	public void CheckEbookExistAndUpload()
	{
		new Thread(new Runnable() {
			public void run() {

				Controller.this.publishHandler.sendEmptyMessage(34);

			}
		}).start();
	}

	public void exportEBookDialog() {

		pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle("匯出檔案");
		pd.setMessage("壓縮中...");
		pd.setCancelable(false);
		pd.setMax(100);

		if (Config.uploadAPACid) {// 系統設定是否要輸入分類interface
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			final UploadBookVIew uploadBookVIew = new UploadBookVIew(activity);

			// 设置Title的内容
			builder.setTitle("電子書發佈");
			// 添加一个视图
			builder.setView(uploadBookVIew);

			
			
			// 设置一个PositiveButton
			builder.setPositiveButton(jalsanor.hamastars.ebook.utility.Utility.getString("okMsg","確定"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							cate=uploadBookVIew.cate;
							

							GlobalSetting.resDictionary.clear();
							new Thread(new Runnable() {
								public void run() {

									publishHandler.sendEmptyMessage(4);

									saveIndexXML();
									publishHandler.sendMessage(getMessage(7,
											"10"));
									((Activity) activity)
											.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													saveUserCreateObject(false);
												}
											});

									
									publishHandler.sendMessage(getMessage(7,
											"20"));

									Controller.this.apaZipFilePath = null;
									ipaZipFilePath = null;
									startExportBook();
									publishHandler.sendMessage(getMessage(7,
											"100"));
									publishHandler.sendEmptyMessage(3);

									publishHandler.sendEmptyMessage(8);

									publishHandler.sendMessage(getMessage(5, ""));

								}
							}).start();

						}
					});
			// 设置一个NegativeButton
			builder.setNegativeButton(jalsanor.hamastars.ebook.utility.Utility.getString("cancelMsg","取消"),
					null);
			// 显示出该对话框
			builder.show();
		} else {
			GlobalSetting.resDictionary.clear();
			new Thread(new Runnable() {
				public void run() {

					publishHandler.sendEmptyMessage(4);

					saveIndexXML();
					publishHandler.sendMessage(getMessage(7, "10"));
					saveUserCreateObject(false);
					publishHandler.sendMessage(getMessage(7, "20"));

					apaZipFilePath = null;
					ipaZipFilePath = null;
					startExportBook();
					publishHandler.sendMessage(getMessage(7, "100"));
					publishHandler.sendEmptyMessage(3);

					publishHandler.sendEmptyMessage(8);

					publishHandler.sendMessage(getMessage(5, ""));

				}
			}).start();

		}

	}

	private Message getMessage(int what, Object o) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = o;
		return msg;
	}

	private void callTransWebservice(final ArrayList<UpLoaderInfo> list) {

		new Thread(new Runnable() {
			public void run() {

				for (int i = 0; i < list.size(); i++) {

					UpLoaderInfo uploadInfo = list.get(i);
					WebService webService = new WebService(
							Config.HOST_URL + "webservice/TransformService.asmx",
							"noTrans");
					
					HashMap<String, Object> HashMapList = new HashMap<String, Object>();
					HashMapList.put("AuthorName", GlobalSetting.newBookAuthor);
					HashMapList.put("BookName", GlobalSetting.newBookName);
					HashMapList.put("PC", "false");
					HashMapList.put("WP7", "false");
					if (uploadInfo.type.equals(("Android電子書"))) {
						HashMapList.put("FileName", newName+".apa");
						HashMapList.put("motherboard", "apa");
						HashMapList.put("tableteios", "false");
						HashMapList.put("tableteandroid", "true");
					} else {
						HashMapList.put("FileName", newName+".ipa");
						HashMapList.put("motherboard", "ipa");
						HashMapList.put("tableteios", "true");
						HashMapList.put("tableteandroid", "false");
					}
					HashMapList.put("phoneios", "false");
					HashMapList.put("phoneandroid", "false");
					try{
						int ncate=Integer.valueOf(cate);
						HashMapList.put("cate", ncate);
					}catch (Exception ex)
					{
						HashMapList.put("cate", 0);
					}

					HashMapList.put("userid", GlobalSetting.Account);
					HashMapList.put("purpose", GlobalSetting.newBookPurpose);
					HashMapList.put("introduction", GlobalSetting.newBookIntroduction);

					String report = webService.getWebServiceReportString(HashMapList);
					Log.d(DEV, "report="+report);

				}
				publishHandler.sendEmptyMessage(32);
			}
		}).start();

	}

    public String startExportBook()    //開始發佈書籍
    {
        DebugMessage.informationLog(DEV, "startExportBook", "Config.TargetDirectoryPath = " + Config.getTargetDirectoryPath());
        // Milliseconds since the epoch modulo 10^9 names the staging folder and the .aio file. For
        // example, 1700000123456 % 1000000000 gives "123456". The value repeats about every 11.6
        // days, so a later export can land on an existing folder name.
        newName = Long.toString(new Date().getTime() % 1000000000L);

        String resFolderPath = Config.getTargetDirectoryPath() + File.separator + newName + "/" + Config.ResourceDirectoryPath;

        File resFolder = new File(resFolderPath);
        if (!resFolder.exists()) {
            resFolder.mkdirs();
        } else      //建資料夾  前面刪除
        {
            // A folder with the same name is deleted as a whole and then recreated empty, so
            // nothing from an older export is left in it.
            FileOperation.delFolder(Config.getTargetDirectoryPath() + File.separator + newName + "/");
            if (!resFolder.exists())
                resFolder.mkdirs();
        }

        //複製資源檔
        File oriResFolder = new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath);
        // listFiles returns null when the folder does not exist or cannot be read, so this
        // resource folder must exist before export.
        File[] resFiles = oriResFolder.listFiles();
        for (int i = 0; i < resFiles.length; i++) {
            Log.i(DEV, "oriRes: " + resFiles[i].getName());
            // lastIndexOf returns -1 for a name with no dot, and substring then throws, so every
            // resource file name must contain a dot.
            String resDictionaryKey = resFiles[i].getName().substring(0, resFiles[i].getName().lastIndexOf("."));
            // A file whose base name is a resDictionary key is copied under the mapped name. The
            // four page backgrounds keep their base name with ".jpg". Any other file is deleted
            // from the source resource folder, not just skipped, and that cannot be undone.
            if (GlobalSetting.resDictionary.containsKey(resDictionaryKey))
                FileOperation.copyFile(resFiles[i].getAbsolutePath(), Config.getTargetDirectoryPath() + File.separator + newName + "/" + Config.ResourceDirectoryPath + "/" + (String) GlobalSetting.resDictionary.get(resDictionaryKey));
            else if (resDictionaryKey.equals("HomePage") || resDictionaryKey.equals("InnerPage") || resDictionaryKey.equals("EndPage") || resDictionaryKey.equals("TitlePage")) {
                FileOperation.copyFile(resFiles[i].getAbsolutePath(), Config.getTargetDirectoryPath() + File.separator + newName + "/" + Config.ResourceDirectoryPath + "/" + resDictionaryKey + ".jpg");
            } else
                resFiles[i].delete();

            // Progress for this loop runs from 20 toward 60 as i*40/count+20. With 5 files and i=2
            // that is 36.0. The last file sends 52.0, and the 60 is sent afterward.
            publishHandler.sendMessage(getMessage(7, String.valueOf((float) (i * 40) / resFiles.length + 20.0F)));
        }


        // The book index is stored as index.dat and enters the package as index.xml.
        FileOperation.copyFileAccurate(Config.getTargetDirectoryPath() + File.separator + "index.dat", Config.getTargetDirectoryPath() + File.separator + newName + "/index.xml");

        // This marker file is created in the package folder. A failure to create it is ignored,
        // and the export goes on without it.
        File  doneEdit = new File(Config.getTargetDirectoryPath() + File.separator + newName + "/" + Config.doneEditBook);
        try {
            doneEdit.createNewFile();
        } catch (IOException e) {
        }

        publishHandler.sendMessage(getMessage(7, String.valueOf(60)));

        String aioZipFileName = "create" + newName + ".aio";
        String uploadZipFilePath = Config.getTargetDirectoryPath() + File.separator + "upload.zip";
        // The upload path is also kept in apaZipFilePath, so other members can read it after this
        // method returns.
        apaZipFilePath = uploadZipFilePath;
        String contentZipFilePath = Config.getTargetDirectoryPath() + File.separator + "content.xml";

        // create an XmlSerializer using Android's Xml class
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "root");

            serializer.startTag("", "userdata");
            serializer.startTag("", "LoginID");
            serializer.text(GlobalSetting.Account);
            serializer.endTag("", "LoginID");

            serializer.startTag("", "PassWord");
            // The password is written in its encoded form, not as GlobalSetting.PassWord holds it.
            serializer.text(CipherUtility.getEncodePassword(GlobalSetting.PassWord));
            serializer.endTag("", "PassWord");
            serializer.endTag("", "userdata");

            serializer.startTag("", "BookFileData");
            serializer.startTag("", "FromName");
            serializer.text("GoEzB");
            serializer.endTag("", "FromName");
            serializer.startTag("", "FileName");
            serializer.text(aioZipFileName);
            serializer.endTag("", "FileName");
            serializer.startTag("", "CategoryID");
            // cate is not set in this method, so it must be assigned before export starts.
            serializer.text(cate);
            serializer.endTag("", "CategoryID");
            serializer.startTag("", "BookName");
            serializer.text(GlobalSetting.newBookName);
            serializer.endTag("", "BookName");
            serializer.startTag("", "AuthorName");
            serializer.text(GlobalSetting.newBookAuthor);
            serializer.endTag("", "AuthorName");
            serializer.startTag("", "purpose");
            serializer.text(GlobalSetting.newBookPurpose);
            serializer.endTag("", "purpose");
            serializer.startTag("", "introduction");
            serializer.text(GlobalSetting.newBookIntroduction);
            serializer.endTag("", "introduction");
            serializer.endTag("", "BookFileData");

            serializer.endTag("", "root");
            serializer.endDocument();

            // content.xml is a temporary file. It goes into upload.zip and is deleted further
            // down.
            FileWriter fw = new FileWriter(contentZipFilePath);
            fw.write(writer.toString());
            fw.close();
        } catch (IOException e) {
            DebugMessage.errorLog(DEV, "startExportBook", "IOException: " + e.toString());
        }

        String aioFilePath = Config.getTargetDirectoryPath() + File.separator + aioZipFileName;
        try {
            ZipFile zipFile = new ZipFile(aioFilePath);
            // Initiate Zip Parameters which define various properties such
            // as compression method, etc.
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression

            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal compression

            File dirFolder = new File(Config.getTargetDirectoryPath() + File.separator + newName);
            ArrayList fileObjList = new ArrayList();
            // Subfolders are added with their contents, and loose files are collected and added in
            // one call.
            File[] fileNameArray = dirFolder.listFiles();

            for (int i = 0; i < fileNameArray.length; i++) {
                if (fileNameArray[i].isDirectory()) {
                    zipFile.addFolder(fileNameArray[i].getAbsolutePath(), parameters);
                } else {
                    fileObjList.add(fileNameArray[i]);
                }
            }
            zipFile.addFiles(fileObjList, parameters);

            // upload.zip wraps the .aio package together with content.xml.
            ZipFile apaFile = new ZipFile(uploadZipFilePath);
            // Initiate Zip Parameters which define various properties such
            // as compression method, etc.
            ZipParameters parameters2 = new ZipParameters();
            parameters2.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
            parameters2.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal compression

            fileObjList = new ArrayList();
            fileObjList.add(new File(aioFilePath));
            fileObjList.add(new File(contentZipFilePath));
            apaFile.addFiles(fileObjList, parameters2);
        } catch (ZipException e) {
            DebugMessage.errorLog(DEV, "startExportBook", "Exception = " + e.toString());
        }
        // These deletions run even after a ZipException, so the returned path may point to a
        // missing or partial archive.
        FileOperation.delFile(aioFilePath);
        FileOperation.delFile(contentZipFilePath);
        FileOperation.delFolder(Config.getTargetDirectoryPath() + File.separator + newName);

        return uploadZipFilePath;
    }

    /**
     * Strips the extension, then keeps the text from the last slash, with the slash included. For
     * example, "a/b/c.png" gives "/c". A dot or slash at index 0 is left in place.
     */
    private String getFileWithExtendsionName(String fullFileName) {
        int lastindexOfPoint = fullFileName.lastIndexOf(".");
        if (lastindexOfPoint > 0)
            fullFileName = fullFileName.substring(0, lastindexOfPoint);
        int lastindexOfSlash = fullFileName.lastIndexOf("/");
        if (lastindexOfSlash > 0) {
            fullFileName = fullFileName.substring(lastindexOfSlash, fullFileName.length());
        }
        return fullFileName;

    }

    public void updateBookMarkInBookCase() {
        // Bookcase entries are keyed by the book's target directory path. If there is no entry,
        // nothing is sent.
        FliperBookCase.ImgObjPackage p = FliperBookCase.ImgObjDic.get(Config.getTargetDirectoryPath());
        if (p != null) {
            Message message = CommonThread.ChildHandler.obtainMessage(17, p);
            CommonThread.ChildHandler.sendMessage(message);
        }
    }

    /**
     * The board is created and added to mainLayout only once. Later calls only make it visible
     * again.
     */
    public void showScreenShotButtonBoard() {
        if (screenShotButtonBoard == null) {
            screenShotButtonBoard = new ScreenShotButtonBoard(activity);
            RelativeLayout.LayoutParams screenShotButtonBoardLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            screenShotButtonBoardLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            screenShotButtonBoardLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mainLayout.addView(screenShotButtonBoard, screenShotButtonBoardLayout);
        }

        screenShotButtonBoard.setVisibility(View.VISIBLE);
    }

    /**
     * reset runs before hiding, so the board shows a fresh state next time.
     */
    public void hideScreenShotButtonBoard() {
        if (screenShotButtonBoard != null) {
            screenShotButtonBoard.reset();
            screenShotButtonBoard.setVisibility(View.GONE);
        }
    }

    /**
     * After the first call, each call toggles visibility, so a second call hides the board.
     */
    public void showCreateExamBoard() {
        if (createExamBoard == null) {
            createExamBoard = new CreateExamBoard(activity);
            RelativeLayout.LayoutParams screenShotButtonBoardLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            screenShotButtonBoardLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            screenShotButtonBoardLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mainLayout.addView(createExamBoard, screenShotButtonBoardLayout);
            createExamBoard.setVisibility(View.VISIBLE);
        } else {
            if (createExamBoard.getVisibility() == View.VISIBLE) {
                createExamBoard.setVisibility(View.GONE);
            } else {
                createExamBoard.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideCreateExamBoard() {
        if (createExamBoard != null) {
            createExamBoard.reset();
            createExamBoard.setVisibility(View.GONE);
        }
    }

    /**
     * Each call toggles the view. To show it again, a new view is built that carries over the
     * selected answer from the previous one. The previous view stays in mainLayout, hidden. The
     * button labels depend on isSolution, and outside TeachingCloud no buttons are set.
     */
    public void showMultiSelectionAnswerView(boolean isSolution) {

        if (Config.isTeachingCloud) {
            if (isSolution) {
                if (multiSelectionAnswerView == null) {     //第一次顯示
                    multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution);
                    multiSelectionAnswerView.setVisibility(View.VISIBLE);
                    multiSelectionAnswerView.setLeftButton(jalsanor.hamastars.ebook.utility.Utility.getString("cancelMsg", "取消"), false);
                    multiSelectionAnswerView.setRightButton("答案送出", false);
                    mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                } else {
                    if (multiSelectionAnswerView.getVisibility() == View.VISIBLE) {
                        multiSelectionAnswerView.setVisibility(View.GONE);
                    } else {
                        multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution, multiSelectionAnswerView.getSelectedAnswer());
                        multiSelectionAnswerView.setVisibility(View.VISIBLE);
                        multiSelectionAnswerView.setLeftButton(jalsanor.hamastars.ebook.utility.Utility.getString("cancelMsg", "取消"), false);
                        multiSelectionAnswerView.setRightButton("答案送出", false);
                        mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                    }
                }
            } else {
                if (multiSelectionAnswerView == null) {     //第一次顯示
                    multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution);
                    multiSelectionAnswerView.setVisibility(View.VISIBLE);
                    multiSelectionAnswerView.setLeftButton("瀏覽題目", false);
                    multiSelectionAnswerView.setRightButton("答案送出", false);
                    mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                } else {
                    if (multiSelectionAnswerView.getVisibility() == View.VISIBLE) {
                        multiSelectionAnswerView.setVisibility(View.GONE);
                    } else {
                        multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution, multiSelectionAnswerView.getSelectedAnswer());
                        multiSelectionAnswerView.setVisibility(View.VISIBLE);
                        multiSelectionAnswerView.setLeftButton("瀏覽題目", false);
                        multiSelectionAnswerView.setRightButton("答案送出", false);
                        mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                    }
                }
            }
        } else {
            if (multiSelectionAnswerView == null) {     //第一次顯示
                multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution);
                multiSelectionAnswerView.setVisibility(View.VISIBLE);
                mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            } else {
                if (multiSelectionAnswerView.getVisibility() == View.VISIBLE) {
                    multiSelectionAnswerView.setVisibility(View.GONE);
                } else {
                    multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution, multiSelectionAnswerView.getSelectedAnswer());
                    multiSelectionAnswerView.setVisibility(View.VISIBLE);
                    mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                }
            }
        }
    }

    public void hideMultiSelectionAnswerView() {
        if (multiSelectionAnswerView != null) {
            multiSelectionAnswerView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only while a book is being edited. Any earlier timer is cancelled first, so only one
     * auto-save runs at a time. The daemon timer does not keep the process alive.
     */
    public void startAutoSave() {
        if (!GlobalSetting.isEditBook) return;
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
        autoSaveTimer = new Timer(true);
        autoSaveTimer.schedule(new AutoSavetimerTask(), 120000L, 120000L);    //两分钟后执行一次,然後过两分钟执行一次
    }

    public class AutoSavetimerTask extends TimerTask {
        @Override
        public void run() {

            try {
                ((Activity)activity).runOnUiThread(new Runnable() { // 更新介面上的控制項,必須一樣要在 UI Thread才能執行，否則會有相安全性的Exception
                    @Override
                    public void run() {
                        saveIndexXML();
                        saveUserCreateObject(false);
                    }
                });
            } catch (Exception e) {
                DebugMessage.errorLog(DEV, "AutoSavetimerTask", "Exception :" + e.toString());
            }
        }

    }

    /**
     * Runs once a second and decrements the shared countdown. Message 0 is sent only when the
     * count is exactly 30, and message 1 for every tick below 30. Below 0, message 2 is sent as
     * well as message 1. While the app is in an outer app the count is frozen.
     */
    public class timerTask extends TimerTask {
        @Override
        public void run() {
            if (GlobalSetting.isInOutterAPP) {
                return;
            }
            GlobalSetting.timerCount--;
            if (GlobalSetting.timerCount == 30) {
                timeoutHandler.sendEmptyMessage(0);
            } else if (GlobalSetting.timerCount < 30) {
                timeoutHandler.sendEmptyMessage(1);
            }
            if (GlobalSetting.timerCount < 0) {
                timeoutHandler.sendEmptyMessage(2);
            }
            Log.i("Timeout", "timerCount = " + GlobalSetting.timerCount);
        }
    }

    /**
     * Any earlier timeout timer is cancelled, so ticks never run twice per second.
     */
    public void initialTimeoutTimer() {
        if (GlobalSetting.timeoutTimer != null) {
            GlobalSetting.timeoutTimer.cancel();
            GlobalSetting.timeoutTimer = null;
        }

        GlobalSetting.timeoutTimer = new Timer(true);
        GlobalSetting.timeoutTimer.schedule(new timerTask(), 1000L, 1000L);

    }

    public void keepAllMusicAndStop() {
        this.backgroundMusicController.turnOffSound();
        this.mediaPlayController.turnOffSound();
    }

    public void resumeAllMusic(int _inCurrentPage) {
        setBackgroundMusic();
        playSound(_inCurrentPage, true);
    }

    public void resumeAllMusic() {
        setBackgroundMusic();
        playSound();
    }

    public void sendScreenSyncMessageShowScreenshot() {
        // When no screenshot is needed, a hide message is sent instead, so receivers do not keep a
        // stale image.
        if (!checkNeedScreenShot()) {
            sendScreenSyncMessageHideScreenshot();
            return;
        }

        // The image is sent only in the Send state. It is also kept in
        // GlobalSetting.ScreenshotImageByte.
        if (getScreenShotState() == GlobalSetting.ScreenShotState.Send) {
            Bitmap screenShotImage = Main.controller.getMotherboardContainerBitmap();
            byte[] imageByte = FileOperation.Bitmap2Bytes(screenShotImage, Bitmap.CompressFormat.PNG);
            Log.d(DEV, "截圖送出 imageByte length " + imageByte.length);
            GlobalSetting.ScreenshotImageByte = imageByte;
            this.sendWithExtarMessage(GlobalSetting.MessageDataType.messageDataTypeScreenSyncMessage, GlobalSetting.ScreenSyncMessage.screenSyncMessageShowScreenshot, null, null, GlobalSetting.MessageDataType.messageDataTypeScreenshotImage, null, imageByte);
        }
    }

    public void sendScreenSyncMessageHideScreenshot() {
        Log.d(DEV, "關閉截圖");
        MessagePackage pkg = new MessagePackage();
        pkg.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageHideScreenshot, "");
        // A null image goes with the hide message, so no bytes are sent.
        pkg.addMessageDataTypeScreenshotImage(null);
        MessagePackageController.sendMessageToServer(activity, pkg);
    }

    public void openGroupDiscuss() {
        // Students and unsigned users fetch the discussion data. Other roles only post message 3
        // to groupHandler.
        if (GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Student || GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.None) {
            getGroupQImage(activity);
        } else {
            Message m = new Message();
            m.what = 3;
            groupHandler.sendMessage(m);
        }
    }

    public void buidGroupDiscuss() {

        if (groupDiscussImageSection == null) {
            Log.d(DEV, "new groupDiscussImageSection");
            // A clone is used so that removing ImageFileName does not change the slice's own
            // dictionary.
            HashMap<String, Object> dic = (HashMap<String, Object>) currentProcedureSlice().sectionDictionary.clone();
            if (dic.containsKey("ImageFileName"))
                dic.remove("ImageFileName");

            Set<String> keyset = dic.keySet();
            for (String key : keyset) {
                Log.d("0620", key + " " + dic.get(key));
            }
            ImageSection firstPageSection = indexOfImageSection.get(0);
            groupDiscussImageSection = new ImageSection(activity, dic, new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(),
                    new HashMap<>(), null, null, 0, null);
            // The board belongs to no page: the page index and the current section stay the pages'.
            if (firstPageSection != null)
                indexOfImageSection.put(0, firstPageSection);
            else
                indexOfImageSection.remove(0);
            imageSection = jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(CurrentSlice);
        }

        // groupbackgroundImage must be loaded before this method is called, as startGroupDiscuss
        // does.
        groupDiscussImageSection.setBackground(new BitmapDrawable(null, groupbackgroundImage));

        // A view can have only one parent, so it is detached before being added to the current
        // slice.
        if (groupDiscussImageSection.getParent() != null) {
            ((ViewGroup) groupDiscussImageSection.getParent()).removeView(groupDiscussImageSection);
        }

        currentProcedureSlice().motherboard.section.addView(groupDiscussImageSection, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // The section is rescaled to the current motherboard size each time it is shown.
        groupDiscussImageSection.reScaling(currentProcedureSlice().motherboard.section.getWidth(), currentProcedureSlice().motherboard.section.getHeight());
        groupDiscussImageSection.setVisibility(View.VISIBLE);
        groupDiscussImageSection.bringToFront();

        // Only teacher and manager roles get the title label.
        if (GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Teacher || GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.SchoolManager || GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.SystemManager) {
            groupDiscussAddTag();
        }
    }

    private void getGroupQImage(Context context) {
        String bookName = Config.getTargetDirectoryPath();
        // Trailing slashes are stripped so the last path segment is the book name. For example,
        // "/books/Math/" gives "Math.apa".
        while (bookName.endsWith("/")) {
            bookName = bookName.substring(0, bookName.length() - 1);
        }

        bookName = bookName.substring(bookName.lastIndexOf("/") + 1, bookName.length()) + ".apa";

        GroupDiscussionService s = new GroupDiscussionService(context);
        s.GetCurrentDiscussDataByString(GlobalSetting.Account, GlobalSetting.PassWord, bookName,
                GlobalSetting.teachingCloudClassID, groupHandler);     //取得分組討論資料
    }

    public void startGroupDiscuss() {
        // Each call toggles between answer mode and fetching the discussion question.
        if (isInGroupDiscussAnswer) {
            isInGroupDiscussAnswer = false;
            getGroupQImage(activity);
        } else {
            isInGroupDiscussAnswer = true;
            // The background is loaded before buidGroupDiscuss, which applies it.
            groupbackgroundImage = LoadAssetsImage.loadBitmap("groupDiscussBG.jpg", Bitmap.Config.RGB_565);
            if (groupDiscussImageSection != null) {
                for (int i = 0; i < groupDiscussImageSection.getChildCount(); i++) {
                    groupDiscussImageSection.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            buidGroupDiscuss();
        }
    }

    /**
     * A new label is added on every call, so repeated builds stack labels in the section.
     */
    public void groupDiscussAddTag() {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        TextView tv1 = new TextView(this.activity);

        tv1.setText("分組討論");
        tv1.setTextColor(Color.BLACK);
        tv1.setPadding(0, 0, 0, 0);
        tv1.setGravity(Gravity.TOP | Gravity.LEFT);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv1.setLayoutParams(lp);
        tv1.setEllipsize(TextUtils.TruncateAt.END);
        tv1.setSingleLine(true);
        groupDiscussImageSection.addView(tv1);
    }

    public void closeGroupDiscuss(){
        // The section is hidden and detached from its parent, and its background bitmap is
        // recycled. The field is not cleared, so the recycled bitmap must not be drawn again.
        if(groupDiscussImageSection!=null){
            groupDiscussImageSection.setVisibility(View.GONE);
            if(groupDiscussImageSection.getParent()!=null)
                ((ViewGroup)groupDiscussImageSection.getParent()).removeView(groupDiscussImageSection);
            if(groupbackgroundImage!=null){
                groupbackgroundImage.recycle();
            }

        }
    }

    /**
     * Shows the page gallery, or hides it when it is visible.
     *
     * @param isAnim whether showing is animated
     * @return 1 when shown, 2 when hidden, 3 when hide() returned true
     */
    public int openJumpPageMenu(boolean isCommand,boolean isAnim)
    {
        DebugMessage.functionLog(DEV,"openJumpPageMenu");
        int hitBoard=0;

        // isCommand is not read here.
        if(galleryContainer.getVisibility()== View.VISIBLE){
            if(galleryContainer.hide()){
                hitBoard = 3;
            }else{
                hitBoard = 2;
            }
        }else{

            // First-time setup runs only before the gallery has ever been opened.
            if(!galleryContainer.isEverOpened){
                galleryContainer.setFirstOpen();
            }
            galleryContainer.show(isAnim);
            hitBoard = 1;

        }

        return  hitBoard;
    }

    //教學雲 上傳小組討論圖片
    public void teachingCloudUploadPic(String Leader,String GroupName){
        Log.d(DEV,"teachingCloudUploadPic Leader="+Leader+"  GroupName="+GroupName);

        if(groupDiscussImageSection!=null){
            // Teachers must have picked a class first; -1 means no class is set, so a toast is
            // shown and nothing is uploaded. Students skip this check.
            if(GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Teacher){
                if(GlobalSetting.teachingCloudClassID==-1){
                    new ToastMsg(activity, "班級代碼錯誤, 請先至APP首頁點選設定按鈕指定班級");
                    return;
                }
            }
            // The picture is drawn from the current view size, so the section needs to be laid out
            // before this is called.
            int W = groupDiscussImageSection.getWidth();
            int H = groupDiscussImageSection.getHeight();
            Log.d("0624", "W="+W+" H="+H);
            Bitmap bmp = FileOperation.loadBitmapFromView(this.groupDiscussImageSection,W,H);
            byte[] photo = FileOperation.Bitmap2Bytes(bmp, Bitmap.CompressFormat.JPEG);
            GroupDiscussionService groupDiscussService = new GroupDiscussionService(activity);

            // book name is the last folder of the target directory plus ".apa"
            String TBookName = Config.getTargetDirectoryPath();
            while(TBookName.endsWith("/")){
                TBookName = TBookName.substring(0, TBookName.length()-1);
            }
            int lastIndex = TBookName.lastIndexOf("/");
            TBookName = TBookName.substring(lastIndex+1,TBookName.length())+".apa";


            // Teachers upload against the class ID, while students upload with the leader and
            // group name. Both report back through uploadGroupDiscussPicHandler.
            if(GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Teacher)
                groupDiscussService.TeacherUploadDiscussionPic(GlobalSetting.Account, GlobalSetting.PassWord, TBookName, photo, GlobalSetting.teachingCloudClassID, this.uploadGroupDiscussPicHandler);
            else
                groupDiscussService.UploadGroupDiscussionPic(GlobalSetting.Account, GlobalSetting.PassWord, TBookName, Leader, GroupName, photo, this.uploadGroupDiscussPicHandler);

        }
    }

    public void groupDiscussResultForTeacher(){
        // Needs a class ID; -1 shows a toast and stops before any request is made.
        if(GlobalSetting.teachingCloudClassID==-1){
            new ToastMsg(activity, "班級代碼錯誤, 請先至APP首頁點選設定按鈕指定班級");
            return;
        }
        // The book name is derived the same way as in teachingCloudUploadPic; keep the two in
        // step.
        String TBookName = Config.getTargetDirectoryPath();
        while(TBookName.endsWith("/")){
            TBookName = TBookName.substring(0, TBookName.length()-1);
        }
        int lastIndex = TBookName.lastIndexOf("/");
        TBookName = TBookName.substring(lastIndex+1,TBookName.length())+".apa";

        GroupDiscussionService groupDiscussService = new GroupDiscussionService(activity);
        groupDiscussService.GetCurrentDiscussID(GlobalSetting.Account, GlobalSetting.PassWord, TBookName, GlobalSetting.teachingCloudClassID,groupDiscussResultHandler);

    }

    private void upLoadBooksLeaveTinCan()
    {
        // Records are sent only when TinCan recording is on and IsGoEzB_BookCase is false. The
        // uploader is created on first use.
        if(Config.TinCanRecode && !FliperBookCase.IsGoEzB_BookCase)
        {
            if(tinCanUpLoader==null)
                tinCanUpLoader = new TinCanUpLoader(activity);
            BooksJsonObject json = new BooksJsonObject(CurrentSlice);
            tinCanUpLoader.upLoadRecode("BooksLeave", json);
        }
    }

    private void upLoadBooksReadTinCan(int currentPageIndex,int currentSlice)
    {
        if(Config.TinCanRecode&& !FliperBookCase.IsGoEzB_BookCase)
        {
            if(tinCanUpLoader==null)
                tinCanUpLoader = new TinCanUpLoader(activity);
            BooksJsonObject json = new BooksJsonObject(currentSlice,currentPageIndex);
            tinCanUpLoader.upLoadRecode("BooksRead", json);
        }
    }

    /**
     * Moves the user notes from originPage to targetPage. Returns false after showing a dialog
     * when the target holds non-patch notes, otherwise returns true. Both indexes must be valid in
     * ProcedureSliceList.
     */
    public boolean moveNote(int originPage,int targetPage)
    {
        // As on a page turn, the notes erased on the page on screen are gone for good before any
        // note moves, and that page's kept notes are brought up to date.
        clearStepRecord();
        currentProcedureSlice().save();
        boolean canMove = true;
        List<HashMap<String,Object>> temp = Main.controller.ProcedureSliceList.get(targetPage).getUserCreateObjectDictionaryArray();
        // When the stored list is empty and this is the current slice, the notes may exist only on
        // the live motherboard, so they are read from motherboard.save() instead.
        if((temp==null || temp.size()==0) && targetPage == Main.controller.CurrentSlice)
        {
            temp = Main.controller.ProcedureSliceList.get(targetPage).motherboard.save();
        }
        List<HashMap<String,Object>> tPatch= new ArrayList<HashMap<String,Object>>();
        if(temp != null && temp.size() > 0)
        {
            for(HashMap<String,Object> data : temp)
            {
                if(data.size()>0)
                {
                    // The move is refused as soon as one non-empty entry is not a patch. IsPatch
                    // must equal the string "true"; a Boolean true stored under that key does not
                    // count. Empty maps are ignored.
                    if(data.containsKey("IsPatch") && data.get("IsPatch").equals("true"))
                    {
                        tPatch.add(data);
                        continue;
                    }
                    else
                    {
                        canMove = false;
                        break;
                    }
                }
            }
        }

        if(!canMove)
        {
            // the target page must not hold notes other than patches
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("目的頁不能有筆記");
            builder.setPositiveButton(jalsanor.hamastars.ebook.utility.Utility.getString("okMsg", "確定"), null);
            builder.show();
            return false;
        }

        List<HashMap<String,Object>> t = new ArrayList<HashMap<String,Object>>();

        // Everything on the origin page except patches goes to the target page. The origin page
        // keeps only its patches (oPatch). If the origin page holds nothing at all, no lists,
        // saves or thumbnails are touched, and true is still returned.
        temp = Main.controller.ProcedureSliceList.get(originPage).getUserCreateObjectDictionaryArray();
        if((temp==null || temp.size()==0) && originPage == Main.controller.CurrentSlice)
        {
            temp = Main.controller.ProcedureSliceList.get(originPage).motherboard.save();
        }
        if(temp != null && temp.size() > 0)
        {
            List<HashMap<String,Object>> oPatch= new ArrayList<HashMap<String,Object>>();
            for(HashMap<String,Object> data : temp)
            {
                if(data.size()>0)
                {
                    if(data.containsKey("IsPatch") && data.get("IsPatch").equals("true"))
                    {
                        oPatch.add(data);
                    }
                    else
                    {
                        int layerIndex=0;
                        if(data.containsKey("LayerIndex"))
                            layerIndex =Integer.parseInt(data.get("LayerIndex").toString());
                        // Notes moved from the origin page get their LayerIndex raised by 10000
                        // when it is below 1000, so a value of 5 becomes 10005; a value already at
                        // 1000 or more is kept as it is. An object with no LayerIndex key counts
                        // as 0 and gets 10000 written back. parseInt throws if the stored value is
                        // not an integer string.
                        if(layerIndex <1000){
                            layerIndex+=10000;
                            data.put("LayerIndex", layerIndex);
                        }
                        t.add(data);
                    }
                }
            }
            // the target page keeps its own patches
            for (HashMap<String,Object> h:tPatch)
            {
                t.add(h);
            }
            Main.controller.ProcedureSliceList.get(targetPage).setUserCreateObjectDictionaryArray(t);
            Main.controller.ProcedureSliceList.get(originPage).setUserCreateObjectDictionaryArray(oPatch);

            // The local save cache is keyed by the page number as a string. The origin entry is
            // removed, and the target entry points at the new list.
            Main.controller.localSaveHashtable.remove(""+originPage);
            Main.controller.localSaveHashtable.put(""+targetPage, Main.controller.ProcedureSliceList.get(targetPage).getUserCreateObjectDictionaryArray());

            // Only pages whose content is loaded have their motherboard refreshed. Unloaded pages
            // pick up the new lists when they load.
            if(Main.controller.ProcedureSliceList.get(originPage).isLoaded) Main.controller.ProcedureSliceList.get(originPage).resetMotherboardUserCreateObjectDictionaryArray();
            if(Main.controller.ProcedureSliceList.get(targetPage).isLoaded) Main.controller.ProcedureSliceList.get(targetPage).resetMotherboardUserCreateObjectDictionaryArray();
            Main.controller.updateThumbnailViewByNote(originPage,false);
            Main.controller.updateThumbnailViewByNote(targetPage,true);
        }

        return true;

    }

    public void addCreateStep(UserCreateObject newObject)
    {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "add");
        addStep(map);
    }

    public void addEraseStep(List<UserCreateObject> eraseObjects)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", eraseObjects);
        map.put("type", "erase");
        addStep(map);

    }

    public void addTextStep(UserCreateObject newObject,String oriText,String newText)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "text");
        map.put("originalText", oriText);
        map.put("newText", newText);
        addStep(map);

    }

    public void addStateStep(UserCreateObject newObject,RelativeLayout.LayoutParams oriState,RelativeLayout.LayoutParams currentstate)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "state");
        map.put("previousLeftMargin", oriState.leftMargin);
        map.put("previousTopMargin", oriState.topMargin);
        map.put("previousWidth", oriState.width);
        map.put("previousHeight", oriState.height);
        map.put("currentLeftMargin", currentstate.leftMargin);
        map.put("currentTopMargin", currentstate.topMargin);
        map.put("currentWidth", currentstate.width);
        map.put("currentHeight", currentstate.height);
        addStep(map);

    }

    /**
     * Same as the other addStateStep, with the rotation angles added to the record.
     */
    public void addStateStep(UserCreateObject newObject,RelativeLayout.LayoutParams oriState,RelativeLayout.LayoutParams currentstate,double preAngle,double currentAngle)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "state");
        map.put("previousLeftMargin", oriState.leftMargin);
        map.put("previousTopMargin", oriState.topMargin);
        map.put("previousWidth", oriState.width);
        map.put("previousHeight", oriState.height);
        map.put("currentLeftMargin", currentstate.leftMargin);
        map.put("currentTopMargin", currentstate.topMargin);
        map.put("currentWidth", currentstate.width);
        map.put("currentHeight", currentstate.height);
        map.put("previousAngle", preAngle);
        map.put("currentAngle", currentAngle);
        addStep(map);

    }

    public void addStickSizeStep(UserCreateObject newObject,boolean large)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "stickSize");
        // The flag is stored under isInLittleButton as passed in.
        map.put("isInLittleButton",large);
        addStep(map);

    }

    private void addStep(HashMap<String,Object> map)
    {
        // The undo history keeps at most 3 steps; adding a fourth drops the oldest. Any new step
        // clears the redo list, so the previous-step button is enabled and the next-step button is
        // switched to its other image.
        if(Main.controller.imageSection.stepRecordList.size()>=3)
            Main.controller.imageSection.stepRecordList.remove(0);
        Main.controller.imageSection.stepRecordList.add(map);
        // a toolbar without the undo buttons keeps the steps all the same
        if (Main.controller.buttonController.preStepButton != null) {
        Main.controller.buttonController.preStepButton.setUnPressedImageFileName("toolbarbtn/type"+ Integer.toString(jalsanor.hamastars.ebook.utility.GlobalSetting.toolBarButtonVersion) + "/preStepButton1");
        Main.controller.buttonController.preStepButton.forceSetButtonImage();
        Main.controller.buttonController.preStepButton.changeToUnPressedImage();
        }
        Main.controller.imageSection.removeRecordList.clear();
        if (Main.controller.buttonController.nextStepButton != null) {
        Main.controller.buttonController.nextStepButton.setUnPressedImageFileName("toolbarbtn/type"+ Integer.toString(jalsanor.hamastars.ebook.utility.GlobalSetting.toolBarButtonVersion) + "/nextStepButton2");
        Main.controller.buttonController.nextStepButton.forceSetButtonImage();
        Main.controller.buttonController.nextStepButton.changeToUnPressedImage();
        }
    }
}
