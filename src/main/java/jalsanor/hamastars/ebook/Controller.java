package jalsanor.hamastars.ebook;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import jalsanor.hamastars.ebook.DualSync.DualSyncController;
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
import jalsanor.hamastars.ebook.GoEzB.Controller.GoEzBController;
import jalsanor.hamastars.ebook.GoEzB.View.LayerChangeView;
import jalsanor.hamastars.ebook.GroupQuestion.CountingDownLayout;
import jalsanor.hamastars.ebook.GroupQuestion.CountingDownMinLayout;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedMinView;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedView;
import jalsanor.hamastars.ebook.GroupQuestion.ShowExamResultView;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.BookmarkMenuAdapter;
import jalsanor.hamastars.ebook.Loader.ChapterMenuAdapter;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.GifImageCache;
import jalsanor.hamastars.ebook.Loader.ImageCache;
import jalsanor.hamastars.ebook.Loader.SingleRowMenuAdapter;
import jalsanor.hamastars.ebook.Media.MediaRecorderClass;
import jalsanor.hamastars.ebook.Media.MicroPhoneController;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.MessageDialog.ErrorMessage;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.NoteManagement.LocalNoteListView;
import jalsanor.hamastars.ebook.NoteManagement.NoteSelectListView;
import jalsanor.hamastars.ebook.NoteManagement.SaveNewNoteView;
import jalsanor.hamastars.ebook.RandomQuestion.LocalRecordOperation;
import jalsanor.hamastars.ebook.Record.AuthenticationDialog;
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
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.ToolBar.SubToolBarView;
import jalsanor.hamastars.ebook.ToolBar.ToolBarButtonClickFunction;
import jalsanor.hamastars.ebook.ToolBar.ToolBarController;
import jalsanor.hamastars.ebook.ToolBar.ToolBarDisplayButton;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sensor.SensorObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchChangeKeyDialogView;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchDialogView;
import jalsanor.hamastars.ebook.socket.EBookBroadcastReceiver;
import jalsanor.hamastars.ebook.synchronism.CameraSurfaceView;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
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
import jalsanor.hamastars.ebook.view.VideoEditConfirmLayout;
import jalsanor.hamastars.ebook.view.WhiteBoard.DrawWhiteBoardView;
import jalsanor.hamastars.ebook.view.WhiteBoard.TextWhiteBoardView;
import jalsanor.hamastars.ebook.view.multidraw.MultiDrawController;
import jalsanor.hamastars.ebook.view.multidraw.MultiDrawingBoard;

// Holds the nested DrawPaint class, which stores the current pen type, colour
// and size, along with the field declarations for the controller's state.
public class Controller 
{
	String DEV = "Controller";
	
	/**
	 * -1 means no slice is being interacted with, so code that uses this value as an index must
	 * check for -1 first. CurrentSlice and CurrentSheet start at 0, the first page.
	 */
	public int InteractSlice = -1;
	public int CurrentSlice = 0;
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
	
	
	public RelativeLayout wrongQuestionViewContainer;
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
	
	public RelativeLayout webCamContainer;
	public CameraSurfaceView simpleCamera;
	
	public PaletteView paletteView;

	
	public FileExportView fileExportView;
	public FullScreenView fullScreenView;
	
	
	public RelativeLayout mainLayout;
	
	public GalleryContainerView galleryContainer;
	
	public MediaRecorderClass mediaRecorderClass;
	public MediaPlayer mediaPlayerForAnswerMessage = null;
	
	public MusicRecordingLayout musicRecordingLayout;
	public RelativeLayout recordingLayoutContainer;
	
	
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
	/**
	 * Final fields with no initialiser must each be assigned exactly once in every constructor, or
	 * the class will not compile. This also applies to loadCurrentObjDelayTime, screenShotSynTimer
	 * and the handler message codes.
	 */
	private final int flingTime;
	
	private final int loadCurrentObjDelayTime;
	final int screenShotSynTimer;
	private int windowWidth;
	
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
	
	
	public boolean isNoteHidden;
	public HashMap<String, String> watermarkImageHashMap;
	
	
	//rect change orient variables
	public HashMap<String, Object> AffectGroupDictionary;
	public HashMap<String, Object> QuestionBaseDictionary;
	public List<Object> orderedQuestionList;
	public List<GeneralProcedureSlice> ProcedureSliceList;
	
	public String LayoutDirection;
	/**
	 * Page indexes for the two sides of the sheet being shown.
	 */
	public int SheetRightPageIndex;
	public int SheetLeftPageIndex;
	public int SliceCount;
	
	
	//watermark
	public String WatermarkType;
	
	public String WatermarkHorizontalAlignment;
	public String WatermarkVerticalAlignment;
	public String CenterWatermarkStr;
	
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
	public GlobalSetting.PlayState playState;
	public ArrayList<Object> questionList;
	public String randomQuestionV2Type;
	public long recordEndTime;
	public long recordStartTime;
	public SaveView2 saveView2;
	public ScreenShotButtonBoard screenShotButtonBoard;
	public boolean screenShotEnable;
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
	public HashMap<String, View> thumbnailView;
	public String typeOfHyperlink;
	
	public ImageSection groupDiscussImageSection;
	private boolean isInGroupDiscussAnswer;
	public TinCanUpLoader tinCanUpLoader;
	public String langParam;
	private Handler handler;
	Animation.AnimationListener ViewFlipperListener;
	private Handler delayHandler;
	private Animation.AnimationListener animationListener;
	String apaZipFilePath;
	String ipaZipFilePath;
	String cate;
	
	//handler message codes
	public final int LOGIN_OK;
	public final int LOGIN_CANCEL;
	public final int PD_Hide;
	public final int PD_Show;
	public final int APA_Upload;
	public final int publish_Success;
	public final int PD_Progress;
	public final int book_publish_change;
	public final int ReStart;
	public final int BookExist;
	public final int BookNotExist;
	
	Handler loginHandler;
	Handler finishHandler;
	public Handler publishHandler;
	String newName;
	private Handler timeoutHandler;
	private Handler progressDialogHandler;
	public String teacherID;
	Handler groupHandler;
	Handler uploadGroupDiscussPicHandler;
	Handler groupDiscussResultHandler;
	private Context activity;
	
	public GlobalSetting.PlayMode playMode;
	public HashMap<Integer, ImageSection> indexOfImageSection;
	public ArrayList<String> interactiveTouchRectangleAlphaObjectList;
	public GlobalSetting.CurrentTouchState currentTouchState;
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
}
