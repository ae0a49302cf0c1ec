/*
 * Builds and runs one book page as a view container: it sizes itself from the section dictionary,
 * shows a cached thumbnail or the full page picture as its background, and stacks watermark views
 * on top. The loaders turn attribute dictionaries into child views in a fixed order.
 * loadInteractionObject must come before loadWhiteBoardObject, whose picture branches read
 * interactionObjectList. loadWhiteBoardObject must come before loadUserCreateObject, which reads
 * whiteBoardObjectList and VideoObjectListV2. Every child is registered by layer index in
 * whiteboardObjectLayerDic, and updateLayer and adjustLayer rebuild the child order from that map.
 * Touch tools swap the page's touch listener and a drawing overlay, animation sets are played
 * through delayed Handler messages, and the add, erase and undo methods edit the object lists and
 * dictionary arrays that save() and the page-note sync read back.
 */
package jalsanor.hamastars.ebook.MotherBoard.Section;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView.ScaleType;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.github.barteksc.pdfviewer.PDFView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jalsanor.hamastars.ebook.EventFunction.DrawingEventFunction;
import jalsanor.hamastars.ebook.EventFunction.EraseEventFunction;
import jalsanor.hamastars.ebook.EventFunction.SlideShowAddEventFunction;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.EmbeddedObject.EmbeddedObject;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyle;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyleObject;
import jalsanor.hamastars.ebook.GoEzB.Controller.IndexCreator;
import jalsanor.hamastars.ebook.InteractionObject.AnimationGroupPlayerObject;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.EssayQuestionObjectFormatter;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.JumpRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.LimitedRangeObject;
import jalsanor.hamastars.ebook.Interface.ActionObject;
import jalsanor.hamastars.ebook.Interface.AnimationObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.TinCan.NoteJsonObject;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationGroup;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationList;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnimationPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnnotationObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.ArrowLineObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.AudioMemoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.BrushObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.DialogFrameObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EditTextObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EllipseObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EmptyObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.ErasingPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.ExamFinishRectangleObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.ExternalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.FlashObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.HtmlScriptObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.HyperLinkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionView;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionViewVer3;
import jalsanor.hamastars.ebook.WhiteBoardObject.LineObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.MarkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.MaskObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PanoramaObject.PanoramaObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.MutableAnimationAreaObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.RQResetObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.RQSendObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.TextViewObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RotationImageObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SearchHandObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SequenseAnimationPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SequensePlayObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SlideshowObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.TextObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.TextPopupObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.WhiteBoardObject.WhiteBoardObjectBase;
import jalsanor.hamastars.ebook.WhiteBoardObject.affect.AffectFinishObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.affect.AffectObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.carousel.CarouselObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.photo.PhotoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.CoverFlow.CoverFlowObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollLoopingObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollNormalObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollPagingObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchObject;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.ClickOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileExportData;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * A page section holding a PDF view plus whiteboard and interaction views; child order is kept in
 * step with each view's layer index, and layerMax must stay at least the highest index in use or
 * updateLayer and adjustLayer will leave views out.
 *
 * Page section that turns user gestures into whiteboard objects. In edit mode an object goes into
 * whiteBoardObjectList and its attributes into whiteboardObjectDictionaryArray. Otherwise it goes
 * into userCreateObjectList as a user note, is recorded as an undoable step where the code asks
 * for one, and is synced or saved as a page note.
 */
public class ImageSection extends Section {

    public SurfaceHolder mSurfaceHolder;
    //側排按鈕的Layout
    public LinearImageSection linearLayout;
    /**
     * Layout parameters of the side layout; reScaling rewrites only the top margin, as
     * topMarginScale times the new page height, so the strip keeps its relative position when the
     * page is resized.
     */
    public RelativeLayout.LayoutParams linearLayoutParams;
    /**
     * Built lazily by loadPDFPage and reused on later loads; release() and loadPDFPage recycle it
     * and set it back to null, so any code using it must check for null first.
     */
    public PDFView pdfView = null;
    /**
     * Page bounds set by loadBoundary; its width and height are the reference size handed to every
     * child's initial or intital call and written as InitialTargetSize into every dictionary the
     * add methods build.
     */
    public RelativeLayout.LayoutParams layoutParams;
    /**
     * Answer records keyed by string. This same map is handed to the touch, input and essay
     * rectangles through setRecordDictionary, and addRecordToDic writes into it.
     */
    public HashMap<String, RecordData> recordDictionary;
    /**
     * Undo stack of step dictionaries, each with a "type" key and an "object" entry; previousStep
     * pops its last element and nextStep pushes back onto it.
     */
    public List<HashMap<String, Object>> stepRecordList = null;
    /**
     * Redo stack: previousStep moves the undone step here and nextStep takes its last element
     * back.
     */
    public List<HashMap<String, Object>> removeRecordList = null;
    // collection of draw board objects
    /* 所有電子書內的可編輯物件*/
    public ArrayList<Object> whiteBoardObjectList;
    /**
     * Rebuilt as a new list on every loadInteractionObject call; loadWhiteBoardObject appends
     * draggable picture rectangles to it. It must be non-null before loadWhiteBoardObject meets a
     * picture while interactive picture moving is enabled, and before syncWhiteBoradObject runs.
     */
    public List<InteractionObject> interactionObjectList;
    /* 電子書內的影音物件 (V2)*/
    public List<VideoObjectInterface> VideoObjectListV2;
    /**
     * Connectors added at run time by addConnectorObject; created on first use and emptied, with
     * their views detached, by resetPlusInteraction.
     */
    public List<ConnectorObject> plusInteractionObjectList;
    /**
     * Animation pictures loaded by loadWhiteBoardObject; reset to a new empty list on every
     * whiteboard load.
     */
    public List<AnimationPictureObject> AnimationPictureObjectList;
    /**
     * Reset to an empty list by loadWhiteBoardObject; autoPlayMedia, stopMedia and releaseMedia
     * walk it when it is non-null.
     */
    public List<FlashObject> FlashObjectList;
    /**
     * Random-question text views, created on first use by either whiteboard loader and never
     * replaced by them, so the side-layout loader and the main loader add to the same list;
     * releaseTextViewObject and switchLanguage iterate it.
     */
    public List<TextViewObject> TextViewObjectList;
    /**
     * Slice index stored by loadInteractionObject and copied into input, essay and limited-range
     * objects.
     */
    public int sliceIndex;
    public ScrollView thisScorllView;
    public RelativeLayout thisRelativeLayout;
    /**
     * Procedure slice type stored by loadInteractionObject; it decides which rectangle class a
     * touch rectangle entry becomes and is copied into the picture rectangles that
     * loadWhiteBoardObject creates.
     */
    public String procdureSliceType;
    /** The layout for adjusting rect point. */
    public RelativeLayout layoutForRectAdjustmentPoint = null;
    /** The rect adjustment points. */
    public ImageView[] rectAdjustmentPoints = null;
    /** The index of rect adjustment points. */
    public HashMap<ImageView, Integer> indexOfRectAdjustmentPoints;
    //存放使用者新增的所有白板物件
    public List<HashMap<String, Object>> whiteboardObjectDictionaryArray;
    /**
     * Source dictionaries for the reader's own notes; loadUserCreateObject turns them into views
     * and initialUserCreateObjectDicArr swaps in a new array.
     */
    public List<HashMap<String, Object>> userCreateObjectDictionaryArray;
    //儲存在這次開書內所有被執行過的編輯物件
    public List<UserCreateObject> userCreateObjectList;
    //紀錄作答的回應值
    public List<String> affectMessageStr = new ArrayList<String>();
    /* 標記筆記已顯示的位置*/
    public int page;
    /**
     * Copy of the red selection rectangle that addExternalVideo draws in edit mode.
     */
    public Rect screenshotRect; // For screenshot
    public String identifier;
    /**
     * Set to true once loadInteractionObject meets a limited-range entry; nothing in this class
     * sets it back to false.
     */
    public boolean hasLimitedObject = false;
    // Drawing it self
    public ImageSectionDrawView imageSectionDrawView;
    public Paint paint;
    public Path linePath;
    public DrawingEventFunction drawingEventFunction;
    /**
     * Text position data passed to each search-hand marker created by addSearchHand.
     */
    public HashMap<String,Object> textPositionDictionaryArrayAttribute;
    public boolean firstAddStickyTopToolBar = true;
    /**
     * Raised by playAdditionalFileObject before it searches for the next file to open; the search
     * loop re-reads it on every pass and stops when it is false.
     */
    public boolean isPlayingAdditionalFileObject = false;
    //圖片路徑
    public String imagePath = "";
    /**
     * When non-null, the animation methods play its sets in sequence order; when null they fall
     * back to asking each whiteboard object to animate itself.
     */
    public AnimationGroup animationGroup = null;
    /**
     * Handler told by sendFinishHandlerMsg that this page has finished loading; the message's what
     * is the page number.
     */
    public Handler loadBackgroundFinishHandler;
    /**
     * Self reference used from inner classes and handlers to hand this section to newly built
     * objects.
     */
    ImageSection imageSection;
    /**
     * Keys are layer indexes and values are the views at that layer in insertion order;
     * addViewByLayer appends to it, updateLayer rebuilds it from the current children, and
     * adjustLayer and adjustLayerByBringToFront read it to restore the child order.
     */
    public HashMap<Integer, ArrayList<View>> whiteboardObjectLayerDic; // 維護各白板物件layer
    /* 最後回應給老師的訊息字串 */
    public String affectMsgStr;
    /**
     * 判斷題所有可點選的物件
     */
    private List<AffectObject> affectObjectList;
    // Development tag
    String DEV = "ImageSection";
    /**
     * Layout parameters of the corner watermark, shared by whichever loader created TrialPicture
     * last; reScaling resizes it by the stored ratios.
     */
    RelativeLayout.LayoutParams TrialParams;
    RelativeLayout.LayoutParams highlightViewParams;
    /**
     * Watermark height divided by page height when the mark was loaded; a 120 px mark on a 960 px
     * page gives 0.125, so a page rescaled to 1440 px makes the mark 180 px tall.
     */
    double trailScaleH;
    /**
     * Watermark width divided by page width, used in the same way: a 200 px mark on a 1000 px page
     * gives 0.2 and becomes 300 px wide on a 1500 px page.
     */
    double trailScaleW;
    /**
     * Interaction entries handed to the constructor; loadInteractionObject reads them only when
     * the SAX parser is configured.
     */
    private List<HashMap<String, Object>> interactionObjectDictionaryArray;
    private ImageView highlightView;
    private GifView GIForiginImage;
    /**
     * Animated background set by updateBackGround(GifView).
     */
    private GifView GIFthumbImage;
    /**
     * Cached thumbnail shown as the background until the full picture is loaded, and returned by
     * getImage.
     */
    private Bitmap thumbImage;
    /**
     * Touch rectangles collected while loading, so that loadInteractionObject can bring them to
     * the front together.
     */
    private ArrayList<InteractiveTouchRectangleObject> tempInteractiveTouchRectangleObjectList;
    private SearchHandObject searchHintObject = null;
    /**
     * True while originImage is the background; updateBackGround(Bitmap) then keeps the full
     * picture and only stores the thumbnail.
     */
    private boolean loadOriImgOK = false;
    // 試用版用
    //watermark
    private boolean beforeWaterMarkOpenDate = false;
    private ImageView TrialPicture = null;
    private ImageView CenterTrialPicture = null;
    private TextView centerTextWaterMark = null;
    /**
     * Base size of the diagonal text watermark; the shown size is this value times the board size
     * factor divided by ten, so a factor of 5 gives 110 * 5 / 10 = 55.
     */
    private float textWaterMarkTextSize = 110.0F;
    /**
     * Last animation set queued by autoPlayAnimation or groupPlayAnimation; groupPlayAnimation
     * uses it to jump that set to its final state when animation skipping is on.
     */
    AnimationSet preAnimationSet = null;
    /** The context. */
    /* 這本書的context */
    private Context context;
    MotherBoard motherBoard;
    int layerIndex;
    /**
     * Highest layer index in use; addViewByLayer raises it, bringToFront and bringToBack push it
     * up, and the rebuild loops walk from 0 to this value inclusive.
     */
    int layerMax;
    /**
     * Top margin of the side layout as a share of the page height: top 100 on an 800 px page gives
     * 0.125, which reScaling turns into 150 on a 1200 px page.
     */
    double topMarginScale;
    /**
     * Spinner dialog shown while addPictureScrollObject copies and merges images on its worker
     * thread; handler messages 0 and 1 show and hide it.
     */
    ProgressDialog pd;

    // arg1/arg2 carry an optional start point; what 1 plays forward, what 3 plays reversed
    private Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Point point = new Point();
            // Both coordinates must be non-zero for the point to be filled in, so a tap exactly on
            // the left or top edge is treated as no start point; the point passed on is never
            // null, it is left at 0,0 instead.
            if (msg.arg1 != 0 && msg.arg2 != 0) {
                point.x = msg.arg1;
                point.y = msg.arg2;
            }
            // Any other what value is ignored, so a message without 1 or 3 plays nothing.
            if (msg.what == 1) {
                playAnimationWithAnimationSet((AnimationSet) msg.obj, false, point);
            } else if (msg.what == 3) {
                playAnimationWithAnimationSet((AnimationSet) msg.obj, true, point);
            }
        }
    };

    /**
     * Runs on the thread that built this section, so the timer task below can post from its own
     * thread. The first tick sends the screenshot and cancels the shared timer, so each schedule
     * made in sendSinglePageNote yields one screenshot even though it was set to repeat every ten
     * seconds. Errors such as an already cleared timer are ignored.
     */
    private Handler screenShotTimerTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Main.controller.sendScreenSyncMessageShowScreenshot();
                Main.controller.screenShotTimer.cancel();
                Main.controller.screenShotTimer.purge();
                Main.controller.screenShotTimer = null;
            } catch (Exception e) {
            }
        }
    };

    /**
     * Bridges addPictureScrollObject's worker thread to the UI thread: 0 shows and 1 hides the
     * spinner, and 2 builds the picture scroll view from the finished dictionary, since views must
     * be created on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    pd.show();
                    break;
                case 1:
                    pd.hide();
                    break;
                case 2:
                    // The dictionary must carry a Paging value, and a Looping value when Paging is
                    // not true; addPictureScrollObject supplies them only through the caller's
                    // attribute map, which it merges over its defaults.
                    HashMap dic = (HashMap) msg.obj;
                    // Paging takes precedence over Looping; of the three variants only the looping
                    // one is started at once through startAction.
                    if (dic.get("Paging").equals("true")) {
                        PictureScrollPagingObject object = new PictureScrollPagingObject(context);
                        object.page = page;
                        object.setImageSection(imageSection);
                        object.setAttributeDictionary(dic);
                        object.intital(layoutParams.width, layoutParams.height);
                        object.parseXml();
                        addViewByLayer(object, dic);
                        // The worker has already appended this dictionary to
                        // whiteboardObjectDictionaryArray, so here only the object lists are
                        // updated: the page list, and the controller's list of objects not yet
                        // saved.
                        whiteBoardObjectList.add(object);
                        Main.controller.unsavedExternalUserCreateObjectList.add(object);
                    } else if (dic.get("Looping").equals("true")) {
                        PictureScrollLoopingObject object = new PictureScrollLoopingObject(context);
                        object.page = page;
                        object.setImageSection(imageSection);
                        object.setAttributeDictionary(dic);
                        object.intital(layoutParams.width, layoutParams.height);
                        object.parseXml();
                        addViewByLayer(object, dic);
                        whiteBoardObjectList.add(object);
                        Main.controller.unsavedExternalUserCreateObjectList.add(object);
                        object.startAction();
                    } else {
                        PictureScrollNormalObject object = new PictureScrollNormalObject(context);
                        object.page = page;
                        object.setImageSection(imageSection);
                        object.setAttributeDictionary(dic);
                        object.intital(layoutParams.width, layoutParams.height);
                        object.parseXml();
                        addViewByLayer(object, dic);
                        whiteBoardObjectList.add(object);
                        Main.controller.unsavedExternalUserCreateObjectList.add(object);
                    }
                    break;
            }
        }
    };


    /**
     * Builds the page in a fixed order: it registers this section with the controller, stores the
     * dictionaries, loads the background, then sizes itself with loadBoundary before any watermark
     * or side-layout code reads layoutParams. Whiteboard, interaction and note objects are not
     * loaded here; callers run the load methods afterwards.
     */
    public ImageSection(Context c, HashMap<String, Object> zSliceDictionary,
                        List<HashMap<String, Object>> zInteractionObjectDictionaryArray, List<HashMap<String, Object>> zWhiteboardObjectDictionaryArray,
                        List<HashMap<String, Object>> zUserCreateObjectDictionaryArray, HashMap<String, Object> textPositionDictionaryArrayAttribute,
                        HashMap<String, RecordData> zRecordDictionary, MotherBoard motherBoard, int position, Handler zHandler) {
        super(c);
        DebugMessage.informationLog(DEV, "ImageSection", "建立新ImageSection");
        context = c;
        this.motherBoard = motherBoard;
        page = position;
        stepRecordList = new ArrayList<HashMap<String, Object>>();
        removeRecordList = new ArrayList<HashMap<String, Object>>();

        // Keyed by page number, so this section replaces any earlier one for the same page in the
        // controller's index.
        if (!Main.controller.indexOfImageSection.containsValue(this))
            Main.controller.indexOfImageSection.put(new Integer(position), this);
        // Refreshes the controller's current section from the current slice, which may be a
        // different page from the one being built.
        Main.controller.imageSection = Utility.getImageSectionFromPage(Main.controller.CurrentSlice);
        Date today = new Date();
        Log.i(DEV, "isWaterMarkOpenDate nowDate:" + today.toString() + " openDate:" + Config.getDate(Config.getwaterMarkOpenDate()).toString() + " lineDate:" + today.before(Config.getDate(Config.getwaterMarkOpenDate())));
        // While this is true, the watermark loaders and every rebuild of the child order hide
        // TrialPicture.
        beforeWaterMarkOpenDate = today.before(Config.getDate(Config.getwaterMarkOpenDate()));

        imageSection = this;
        layerIndex = 0;
        // No layers exist yet; addViewByLayer raises this as objects with higher indexes arrive.
        layerMax = 0;//對viewarray 的 layer 目前可以加入的index
        sectionDictionary = zSliceDictionary;
        whiteboardObjectDictionaryArray = zWhiteboardObjectDictionaryArray;
        interactionObjectDictionaryArray = zInteractionObjectDictionaryArray;
        userCreateObjectDictionaryArray = zUserCreateObjectDictionaryArray;
        userCreateObjectList = new ArrayList<UserCreateObject>();

        whiteboardObjectLayerDic = new HashMap<Integer, ArrayList<View>>();//建立各白板物件layer

        recordDictionary = zRecordDictionary;
        this.textPositionDictionaryArrayAttribute = textPositionDictionaryArrayAttribute;

        if (sectionDictionary.containsKey("ImageFileName")) {
            imagePath = sectionDictionary.get("ImageFileName").toString();
        }
        // The path is also kept as the view tag; clearBackgroundImage and
        // changeBackGroundImagePath reset the tag every time imagePath changes so the two stay
        // equal.
        this.setTag(imagePath);

        loadBackgroundFinishHandler = zHandler;

        // At the unzoomed scale, and when not exporting, the cheap cached thumbnail is used; it
        // may be missing, in which case the page stays transparent until updateBackGround supplies
        // one. Zoomed pages and file exports decode the full picture at once.
        if (Main.controller.motherBoardContainer.getScaleRatio() == 1 && !GlobalSetting.isFileExporting()) {
            Log.i("20140212","page="+position+" loadBackgroundImage");
            loadBackgroundImage();
        } else {
            Log.i("20140212","page="+position+" loadOriginImage");
            loadOriginImage();
        }
        // Must run before the watermark loaders and the side layout, which divide by or size from
        // layoutParams.width and height.
        loadBoundary();

        if (Config.isPermanentWatermarkEnabled) {
            loadPermanentWatermark();
        }

        //過期圖片（logo圖示 or 文字浮水印）的last day
        if (Config.isCheckExpireDayPicture && !GlobalSetting.isEditBook) {
            // Edit mode never shows the expiry watermark, whatever the setting.
            loadExpireDayPicture();
        }

        // Called on every page; it decides by itself whether any mark applies.
        loadCSIMPicture();

        setFocusable(true);
        setFocusableInTouchMode(true);

        // The side layout sits at ImageLinearLayoutTop with ImageLinearLayoutHeight; each defaults
        // to 0 when missing, and both values must be stored as Integer, since they are cast rather
        // than parsed.
        if (Config.imageViewPlusScrollView) {
            linearLayout = new LinearImageSection(context);
            linearLayout.initial(layoutParams.width, layoutParams.height);

            int top, height;
            if (sectionDictionary.containsKey("ImageLinearLayoutTop")) {
                top = (Integer) sectionDictionary.get("ImageLinearLayoutTop");
            } else {
                top = 0;
            }

            if (sectionDictionary.containsKey("ImageLinearLayoutHeight")) {
                height = (Integer) sectionDictionary.get("ImageLinearLayoutHeight");
            } else {
                height = 0;
            }

            linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            linearLayoutParams.topMargin = top;
            // Kept so reScaling can move the strip with the page: top 80 on a 640 px page stores
            // 0.125.
            topMarginScale = top / (double) layoutParams.height;
            this.addView(linearLayout, linearLayoutParams);
        }

        // Built now but only shown by handler message 0 while a picture scroll is being prepared.
        pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(Config.StringsDic.get("onProcessing") + "...");
        pd.setCancelable(false);
    }

    /**
     * Does nothing unless the side layout was built, which happens only in image-plus-scroll-view
     * mode.
     */
    public void setLinearBringToFront(){
        if (linearLayout != null){
            linearLayout.bringToFront();
        }
    }


    /**
     * Reloads the reader's notes from a new dictionary array. removeUserCreateObject must run
     * before the list is cleared, because it finds the views to detach through that list; clearing
     * first would leave the old note views on the page.
     */
    @Override
    public void initialUserCreateObjectDicArr(List<HashMap<String, Object>> userCreateObjectDictionaryArray) {
        Log.d(DEV, "ImageSection initialUserCreateObjectDicArr");
        removeUserCreateObject();

        this.userCreateObjectDictionaryArray = userCreateObjectDictionaryArray;
        userCreateObjectList.clear();
        Log.e("aaa", " " + this.userCreateObjectDictionaryArray);
        loadUserCreateObject();
        setFocusable(true);
        setFocusableInTouchMode(true);

        invalidate();
        requestFocus();
        requestLayout();
    }

    /**
     * Undoes a background swap: the hidden picture object is shown again, ImageFileName is
     * restored from OrigianlImageFileName, the full picture is reloaded and the page thumbnail is
     * rebuilt. Nothing happens when no BackGroundObjectID is recorded.
     */
    public void clearBackgroundImage() {
        if (sectionDictionary.containsKey("BackGroundObjectID")) {
            // A failure while finding or showing the old picture object is ignored, so the file
            // name is still restored.
            try {
                PictureObject obj = getPictureObjectById(sectionDictionary.get("BackGroundObjectID").toString());
                if (obj != null) {

                    obj.showFromBackGround();
                }
            } catch (Exception e) {
            }


            new ToastMsg(context, Config.StringsDic.get("clearBackground"));
            sectionDictionary.remove("BackGroundObjectID");
            sectionDictionary.put("ImageFileName", sectionDictionary.get("OrigianlImageFileName"));
            sectionDictionary.remove("OrigianlImageFileName");
            imagePath = sectionDictionary.get("ImageFileName").toString();
            this.setTag(imagePath);
            // Dropped so that loadOriginImage decodes the restored path instead of reusing the
            // swapped picture.
            originImage = null;
            // The result is null when the restored path is empty, and that null is what goes to
            // the thumbnail index.
            Bitmap b = loadOriginImage();
            IndexCreator.addToThumbnail(Main.controller.currentProcedureSlice(), b);
            udpateThumbNail();
            this.requestLayout();
        }
    }

    /**
     * Makes a picture object the page background. A null path changes nothing. The first swap
     * stores the page's own file as OrigianlImageFileName; later swaps show the previous picture
     * object again but keep that first name, so clearBackgroundImage always returns to the page's
     * own picture. For example, page p1.jpg swapped to A and then to B restores p1.jpg.
     */
    public void changeBackGroundImagePath(String path, PictureObject picober) {
        if (path == null) {
            return;
        }

        if (sectionDictionary.containsKey("BackGroundObjectID")) {
            String oldID = sectionDictionary.get("BackGroundObjectID").toString();
            // Swapping to the same picture that is already the background does not show it again.
            if (!picober.getIdentifier().equals(oldID)) {
                PictureObject obj = getPictureObjectById(oldID);
                if (obj != null)
                    obj.showFromBackGround();
            }
        } else {
            sectionDictionary.put("OrigianlImageFileName", sectionDictionary.get("ImageFileName"));
        }
        sectionDictionary.put("BackGroundObjectID", picober.getIdentifier());
        picober.hideToBackGround();

        new ToastMsg(context, Config.StringsDic.get("changeBackground"));
        sectionDictionary.put("ImageFileName", path);
        imagePath = path;
        this.setTag(imagePath);
        originImage = null;
        // The cached thumbnail for the new path is read before the full decode, with the cache's
        // second flag set.
        thumbImage = Main.controller.imageCache.cachedImage(this, true);
        Bitmap b = loadOriginImage();
        IndexCreator.addToThumbnail(Main.controller.currentProcedureSlice(), b);
        udpateThumbNail();
        ((View) this.getParent()).requestLayout();
        ((View) this.getParent()).invalidate();
    }

    /**
     * Searches direct children only and returns the first PictureObject with that identifier, or
     * null. A child that throws while being checked, for example one with no identifier, is
     * skipped.
     */
    private PictureObject getPictureObjectById(String id) {
        for (int i = 0; i < this.getChildCount(); i++) {
            try {

                if (this.getChildAt(i) instanceof PictureObject
                        && ((PictureObject) (this.getChildAt(i))).getIdentifier().equals(id))
                    return (PictureObject) this.getChildAt(i);
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Drops this page's cached thumbnail, keyed by the page number as text, and notifies the
     * adapter so the menu builds a fresh one.
     */
    public void udpateThumbNail() {
		/* Update thumbnail in the thumbnail menu */
        if (Main.controller.singleRowMenuAdapter.thumbnailView != null
                && Main.controller.singleRowMenuAdapter.thumbnailView.containsKey(Integer.toString(page))) {

            Log.d("ThumbNail", "GlobalSetting.thumbnailView remove " + page);
            Main.controller.singleRowMenuAdapter.thumbnailView.remove(Integer.toString(page));
            Main.controller.singleRowMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives a thumbnail that arrived after construction. It is always stored, but it becomes
     * the background only while the full picture has not been loaded, so a late thumbnail never
     * covers a sharper image. The parent must be attached, since it is cast and refreshed.
     */
    public void updateBackGround(Bitmap b) {
        Log.d(DEV, "updateBackGround page " + page + " update " + imagePath);
        thumbImage = b;
        if (!loadOriImgOK) {
            this.setBackground(new BitmapDrawable(null, thumbImage));
        }
        requestLayout();
        invalidate();
        ((View) this.getParent()).requestLayout();
        ((View) this.getParent()).invalidate();
        Log.d("0619", "updateBackGround parent invalidate");
    }

    /**
     * Removing and then adding keeps one copy of the animated view at the end of the child list,
     * above the other children.
     */
    public void updateBackGround(GifView view) {
        Log.d("imagesection", "GifView update " + imagePath);
        GIFthumbImage = view;
        this.removeView(GIFthumbImage);
        this.addView(GIFthumbImage);
        invalidate();
    }

    /**
     * An empty path shows a white page; a cache miss leaves the page transparent until
     * updateBackGround delivers the thumbnail.
     */
    public void loadBackgroundImage() {
        Log.d(DEV, "page " + page + " loadBackgroundImage");

        if (!imagePath.equals("")) {
            Log.d(DEV, "load thumb " + imagePath);
            thumbImage = Main.controller.imageCache.cachedImage(this, false);
            if (thumbImage != null) {
                Log.d(DEV, "thumbImage not null");
                this.setBackground(new BitmapDrawable(null, thumbImage));
                requestLayout();
            } else {
                this.setBackgroundColor(Color.TRANSPARENT);
                Log.d(DEV, "thumbImage is null, start load");
            }
        } else {
            this.setBackgroundColor(Color.WHITE);
            Log.e(DEV, "imagePath is empty");
        }
    }

    /**
     * The message's what is the page number and its obj bundles the path, this section and its
     * board: the parent when attached, which must then be a MotherBoard, otherwise the board
     * passed to the constructor.
     */
    private void sendFinishHandlerMsg() {
        DebugMessage.functionLog(DEV, "sendFinishHandlerMsg");
        if (loadBackgroundFinishHandler != null) {
            Message msg = new Message();
            msg.what = page;
            FileExportData f = new FileExportData();
            f.imagePath = imagePath;
            if (this.getParent() != null)
                f.motherBoard = (MotherBoard) this.getParent();
            else
                f.motherBoard = this.motherBoard;
            f.imageSection = this;
            msg.obj = f;
            loadBackgroundFinishHandler.sendMessage(msg);
        }
    }

    /**
     * Full-resolution page picture; loadOriginImage decodes it once and reuses it until
     * releaseOriginImage recycles it or a background change drops it.
     */
    private Bitmap originImage;

    /**
     * Returns the full page picture, decoding it only when none is held; an empty path gives a
     * white page and returns null. After this loadOriImgOK stays true until releaseOriginImage.
     */
    public Bitmap loadOriginImage() {
        Log.d(DEV, page + " loadOriginImage imagePath = " + imagePath);
        if (!imagePath.equals("")) {
            Log.d("imagesection", "load origin " + imagePath);
            if (originImage == null)
                originImage = Main.loader.LoadImage(imagePath);
            this.setBackgroundColor(Color.WHITE);
            this.setBackground(new BitmapDrawable(null, originImage));
            loadOriImgOK = true;
            invalidate();
        } else {
            this.setBackgroundColor(Color.WHITE);
            Log.e(DEV, "imagePath is empty");
            return null;
        }

        return originImage;
    }

    /**
     * Recycles the picture and clears the flag, so a later thumbnail from updateBackGround becomes
     * visible again.
     */
    public void releaseOriginImage() {
        if (originImage != null) {
            originImage.recycle();
            originImage = null;
            loadOriImgOK = false;
        }
    }

    /**
     * Reads the page bounds either from the SAX-parsed dictionary or from the book decoder. In the
     * dictionary case the location defaults to 0 when missing, but both InitialTargetSize entries
     * must be present and numeric. The explicit size replaces the MATCH_PARENT values given at
     * creation.
     */
    public void loadBoundary() {
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (Config.useSAXPaser) {
            if (sectionDictionary.containsKey("Bounds.Location.X")) {
                layoutParams.leftMargin = Integer.parseInt(sectionDictionary.get("Bounds.Location.X").toString());
            } else {
                layoutParams.leftMargin = 0;
            }

            if (sectionDictionary.containsKey("Bounds.Location.Y")) {
                layoutParams.topMargin = Integer.parseInt(sectionDictionary.get("Bounds.Location.Y").toString());
            } else {
                layoutParams.topMargin = 0;
            }
            layoutParams.height = Integer.parseInt(sectionDictionary.get("InitialTargetSize.Height").toString());
            layoutParams.width = Integer.parseInt(sectionDictionary.get("InitialTargetSize.Width").toString());
        } else {
            layoutParams.leftMargin = Main.bookXmlDecoder.getSectionBoundX();
            layoutParams.topMargin = Main.bookXmlDecoder.getSectionBoundY();
            layoutParams.height = Main.bookXmlDecoder.getSectionBoundHeight();
            layoutParams.width = Main.bookXmlDecoder.getSectionBoundWidth();
        }

        setLayoutParams(layoutParams);
    }

    /**
     * Both arguments are ignored; the method only makes sure the list exists and returns it.
     */
    public List<UserCreateObject> setUserCreateObjectList(String background, int position) {

        if (userCreateObjectList == null) {
            userCreateObjectList = new ArrayList<UserCreateObject>();
        }

        return userCreateObjectList;
    }

    public void addRecordToDic(String string, RecordData zRecordData) {
        recordDictionary.put(string, zRecordData);
    }

	/**
	 * Creates the page's interactive views from the interaction dictionaries, choosing a class by
	 * FormatterType and, for touch and essay rectangles, by the procedure slice type. It works
	 * only with the SAX parser and starts a new list on every call; views from an earlier call are
	 * not removed here.
	 */
	public List<InteractionObject> loadInteractionObject(String procdureSliceType ,int sliceIndex){
				
		this.procdureSliceType = procdureSliceType;
		this.sliceIndex = sliceIndex ;
		interactionObjectList = new ArrayList<InteractionObject>();
		if (Config.useSAXPaser && interactionObjectDictionaryArray != null ){
			for (int i = 0; i < interactionObjectDictionaryArray.size(); i++) {
				// Every entry must have a FormatterType; one without it throws here.
				String FormatterType = interactionObjectDictionaryArray.get(i).get("FormatterType").toString();
				
				if (FormatterType.equals("Wellero.AddIns.Whiteboard.JumpRectangleObjectFormatter")){
					JumpRectangleObject jumpObject = new JumpRectangleObject(context);
					jumpObject.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
					jumpObject.FormatterType = FormatterType;
					jumpObject.initial(layoutParams.width, layoutParams.height);				

					addViewByLayer(jumpObject, interactionObjectDictionaryArray.get(i));
					interactionObjectList.add(jumpObject);						
				}
				else if (FormatterType.equals("Wellero.AddIns.Whiteboard.ConnectorObjectFormatter")){
					ConnectorObject connectorObject = new ConnectorObject(context);
					connectorObject.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
					connectorObject.FormatterType = FormatterType;
					connectorObject.intital(layoutParams.width, layoutParams.height);
					addViewByLayer(connectorObject, interactionObjectDictionaryArray.get(i));
					interactionObjectList.add(connectorObject);
				}
				
							
				else if (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter"))
				{
					// Touch rectangle entries become input boxes on interactive slices, touch
					// rectangles on general and drag-drop slices, and depend on InteractiveType on
					// exam slices; any other slice type creates nothing.
					if (procdureSliceType.equals("Wellero.Project.InteractiveProcedureSliceFormatter"))
					{
						InteractiveInputRectangleObject inputRectangle = new InteractiveInputRectangleObject(context);
						inputRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));														
						inputRectangle.setRecordDictionary(recordDictionary);
						inputRectangle.FormatterType = FormatterType;
						inputRectangle.procdureSliceType = procdureSliceType;
						inputRectangle.sliceIndex = sliceIndex;
						inputRectangle.initial(layoutParams.width, layoutParams.height);					
						
						addViewByLayer(inputRectangle, interactionObjectDictionaryArray.get(i));
						interactionObjectList.add(inputRectangle);	
					}
					else if	(procdureSliceType.equals("Wellero.Project.GeneralProcedureSliceFormatter") || procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter"))	{
						InteractiveTouchRectangleObject jumpRectangle = new InteractiveTouchRectangleObject(context);
						jumpRectangle.page = page;
						jumpRectangle.imageSection = this;
						jumpRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
						jumpRectangle.FormatterType = FormatterType;						
						jumpRectangle.procdureSliceType = procdureSliceType;
						jumpRectangle.setRecordDictionary(recordDictionary);
						jumpRectangle.initial(layoutParams.width, layoutParams.height);
						// In image-plus-scroll-view mode the rectangle goes into the side layout
						// instead of the layer map, and it is not collected for bringing to the
						// front below.
						if (Config.imageViewPlusScrollView) {							
							linearLayout.addView(jumpRectangle,true);							
						}
						else {
							addViewByLayer(jumpRectangle, interactionObjectDictionaryArray.get(i));	
						}							
						interactionObjectList.add(jumpRectangle);						
						
						if (!Config.imageViewPlusScrollView)
							addToInteractiveTouchRectangleObjectList(jumpRectangle);
						
					}	
					else if	(procdureSliceType.equals("Wellero.Project.ExamProcedureSliceFormatter"))	{
						// On exam slices, correct-rect and connector types become touch rectangles
						// and input types become input boxes; a missing or other InteractiveType
						// creates nothing.
						if (interactionObjectDictionaryArray.get(i).containsKey("InteractiveType")){
							String InteractiveType = interactionObjectDictionaryArray.get(i).get("InteractiveType").toString();
							if (InteractiveType.equals("InteractiveCorrectRect") || InteractiveType.equals("InteractiveConnector")){
								InteractiveTouchRectangleObject jumpRectangle = new InteractiveTouchRectangleObject(context);
								jumpRectangle.page = page;
								jumpRectangle.imageSection = this;
								jumpRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
								jumpRectangle.FormatterType = FormatterType;
								jumpRectangle.interactiveType = InteractiveType;
								jumpRectangle.procdureSliceType = procdureSliceType;
								jumpRectangle.setRecordDictionary(recordDictionary);
								jumpRectangle.initial(layoutParams.width, layoutParams.height);
								
														
								addViewByLayer(jumpRectangle, interactionObjectDictionaryArray.get(i));
								interactionObjectList.add(jumpRectangle);						
								addToInteractiveTouchRectangleObjectList(jumpRectangle);
								}
							else if(InteractiveType.equals("InteractiveInput")){
								InteractiveInputRectangleObject inputRectangle = new InteractiveInputRectangleObject(context);
								inputRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));														
								inputRectangle.setRecordDictionary(recordDictionary);
								inputRectangle.FormatterType = FormatterType;
								inputRectangle.procdureSliceType = procdureSliceType;
								inputRectangle.sliceIndex = sliceIndex;
								inputRectangle.initial(layoutParams.width, layoutParams.height);					
								
								addViewByLayer(inputRectangle, interactionObjectDictionaryArray.get(i));
								interactionObjectList.add(inputRectangle);
							}
						}
					}
				}
				else if(FormatterType.equals("Wellero.AddIns.Whiteboard.EssayQuestionObjectFormatter"))
				{
					// Essay entries are essay boxes on interactive slices and plain touch
					// rectangles on every other slice type.
					if (procdureSliceType.equals("Wellero.Project.InteractiveProcedureSliceFormatter"))
					{
						EssayQuestionObjectFormatter essayRectangle = new EssayQuestionObjectFormatter(context);
						essayRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));														
						essayRectangle.setRecordDictionary(recordDictionary);
						essayRectangle.FormatterType = FormatterType;
						essayRectangle.procdureSliceType = procdureSliceType;
						essayRectangle.sliceIndex = sliceIndex;
						essayRectangle.initial(layoutParams.width, layoutParams.height);					
						
						addViewByLayer(essayRectangle, interactionObjectDictionaryArray.get(i));
						interactionObjectList.add(essayRectangle);	
					}
					else
					{
						InteractiveTouchRectangleObject jumpRectangle = new InteractiveTouchRectangleObject(context);
						jumpRectangle.page = page;
						jumpRectangle.imageSection = this;
						jumpRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
						jumpRectangle.FormatterType = FormatterType;						
						jumpRectangle.procdureSliceType = procdureSliceType;
						jumpRectangle.setRecordDictionary(recordDictionary);
						jumpRectangle.initial(layoutParams.width, layoutParams.height);
						if (Config.imageViewPlusScrollView) {							
							linearLayout.addView(jumpRectangle,true);							
						}
						else {
							addViewByLayer(jumpRectangle, interactionObjectDictionaryArray.get(i));	
						}							
						interactionObjectList.add(jumpRectangle);						
						
						if (!Config.imageViewPlusScrollView)
							addToInteractiveTouchRectangleObjectList(jumpRectangle);
					}
				}
				else if(FormatterType.equals("Wellero.AddIns.Whiteboard.TouchRectangleObjectFormatter")){
					// Unlike the branches above, this rectangle gets no page number and no record
					// dictionary.
					InteractiveTouchRectangleObject jumpRectangle = new InteractiveTouchRectangleObject(context);
					jumpRectangle.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
					jumpRectangle.FormatterType = FormatterType;	
					jumpRectangle.imageSection = this;
					jumpRectangle.procdureSliceType = procdureSliceType;
					jumpRectangle.initial(layoutParams.width, layoutParams.height);
					addViewByLayer(jumpRectangle, interactionObjectDictionaryArray.get(i));
					interactionObjectList.add(jumpRectangle);						
					addToInteractiveTouchRectangleObjectList(jumpRectangle);
				}
				else if(FormatterType.equals("Wellero.AddIns.Whiteboard.LimitedRangeObjectFormatter")){
					LimitedRangeObject limitedObject = new LimitedRangeObject(context);
					limitedObject.setAttributeDictionary(interactionObjectDictionaryArray.get(i));
					limitedObject.FormatterType = FormatterType;
					limitedObject.page = page;	
					limitedObject.procdureSliceType = procdureSliceType;
					limitedObject.sliceIndex = sliceIndex;
					limitedObject.initial(layoutParams.width, layoutParams.height);
					
					
						if (Config.imageViewPlusScrollView) {
							Log.d(DEV, "add LimitedRangeObject");
							linearLayout.addView(limitedObject,true);
						}
						else {
							addViewByLayer(limitedObject, interactionObjectDictionaryArray.get(i));
						}
					interactionObjectList.add(limitedObject);	
					// Marks the page as having a limited range, read through gethasLimitedObject.
					hasLimitedObject = true;
				}
			}
			// Brings the collected touch rectangles forward in collection order, so the last one
			// ends on top. This reorders children outside the layer map; a later updateLayer or
			// adjustLayer rebuilds the order from the map.
			if (Config.validCorrectAndErrorRectangle){
				if (tempInteractiveTouchRectangleObjectList != null){
					
					for (int i = 0; i < tempInteractiveTouchRectangleObjectList.size(); i++) 
					{
						tempInteractiveTouchRectangleObjectList.get(i).bringToFront();
					}
				}
				
			}		
			
			
		}
		
		
		
		return interactionObjectList;
		
	}

	/**
	 * True when any picture in the list has this identifier; a null list or a picture without an
	 * identifier makes the whole check return false.
	 */
	public boolean hasID(String identifier,List<PictureObject> pictureObjectList){
		boolean havePicId = false;
		try {
			for (int i = 0; i < pictureObjectList.size(); i++) {
	            if (pictureObjectList.get(i).identifier.equals(identifier)){
	            	havePicId = true;
		            break;
	            }	        
				
			}
		}
		catch(Exception e){
			havePicId = false;
		}		
       
        return havePicId;
    }

	/**
	 * Looks only at entries of the touch rectangle formatter type that really are
	 * InteractiveTouchRectangleObject; the loop stops at the first identifier match, so the result
	 * is true exactly when one exists.
	 */
	public boolean hasPicID(String identifier,List<InteractionObject> interactionObjectList){
		boolean havePicId = false;
		for (int i = 0; i < interactionObjectList.size(); i++) {
			String FormatterType = interactionObjectList.get(i).getFormatterType();
			if (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter")){
				if (interactionObjectList.get(i) instanceof InteractiveTouchRectangleObject)
					havePicId = ((InteractiveTouchRectangleObject)interactionObjectList.get(i)).identifier.equals(identifier);
			}
            if (havePicId)
	            break;
		  }
        return havePicId;
    }

	/**
	 * The list is created on first use and keeps every rectangle added while loading.
	 */
	private void addToInteractiveTouchRectangleObjectList(
			InteractiveTouchRectangleObject inputRectangle) {
		if (tempInteractiveTouchRectangleObjectList == null)
			tempInteractiveTouchRectangleObjectList = new ArrayList<InteractiveTouchRectangleObject>();
		tempInteractiveTouchRectangleObjectList.add(inputRectangle);	
		
	}

	public boolean gethasLimitedObject()
	{
		return hasLimitedObject;
	}

	/**
	 * Adds the permanent corner mark from the assets, 5 dp-scaled from the top-right corner, and
	 * stores its size ratios for reScaling: a 150 px mark on a 750 px page gives a width ratio of
	 * 0.2.
	 */
	public void loadPermanentWatermark() {
		
		TrialPicture = new ImageView(context);
		TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TrialParams.rightMargin = (int)(CheckDeviceLayout.scaledRatioByDpi() * 5);
		TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		TrialParams.topMargin = (int)(CheckDeviceLayout.scaledRatioByDpi() * 5);				
		
		Bitmap bmp = LoadAssetsImage.loadBitmap("watermark.png");
		TrialPicture.setImageBitmap(bmp);
			trailScaleW = (double)bmp.getWidth() / layoutParams.width;
			trailScaleH = (double)bmp.getHeight() / layoutParams.height;
		
		TrialPicture.setLayoutParams(TrialParams);
		TrialPicture.setVisibility(View.VISIBLE);
		TrialPicture.bringToFront();
		addView(TrialPicture);
		
	}

	/**
	 * Adds the trial or reader mark, depending on the expiry setting and the watermark type, then
	 * the centre watermark when that is enabled.
	 */
	public void loadExpireDayPicture() {


		// Margin unit for custom placement: a dpi ratio of 2 and a device size of 10 give 2, so
		// each custom margin is 3 * 2 = 6 px.
		float eighth = (float)(CheckDeviceLayout.scaledRatioByDpi()/10.0F * CheckDeviceLayout.getDeviceSize(context));

		Log.d("CheckExpireDay", "Config.CheckExpireDay=" + GlobalSetting.CheckExpireDay + " WatermarkType=" + Main.controller.WatermarkType);
		
		// Mode 1, or mode 2 with the Default type, uses the corner asset in mode 1 and the stored
		// base64 picture in mode 2.
		if (GlobalSetting.CheckExpireDay == 1 || (GlobalSetting.CheckExpireDay == 2 && Main.controller.WatermarkType.equals("Default")))	{
			Log.d("CheckExpireDay", "本書為試用版 MODE=" + Main.controller.playMode.toString() + " page=" + page);
			// In the two double-page modes only even page numbers get the mark, one per spread;
			// single-page mode marks every page; other modes mark none.
			if (((page % 2 == 0) && (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam )) || 
					Main.controller.playMode == GlobalSetting.PlayMode.singlePage) {
				TrialPicture = new ImageView(context);
				TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				TrialParams.rightMargin = 5;
				TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				TrialParams.topMargin = 5;				
				
				if (GlobalSetting.CheckExpireDay == 1) {
					Bitmap bmp = LoadAssetsImage.loadBitmap("watermark.png");
					TrialPicture.setImageBitmap(bmp);
					trailScaleW = (double)bmp.getWidth() / layoutParams.width;
					trailScaleH = (double)bmp.getHeight() / layoutParams.height;
										
					
				} else {
					// WatermarkStr must be at least five characters long; the rest of it is the
					// key into watermarkImageHashMap.
					String version = Main.controller.WatermarkStr.substring(5);
					if (Main.controller.watermarkImageHashMap.containsKey(version)) {
						String base64Data = "";
						base64Data = Main.controller.watermarkImageHashMap.get(version);
						try  {    
							// A picture that fails to decode is logged and the mark stays empty
							// but is still added.
							byte[] byteArr = Base64.decode(base64Data,Base64.DEFAULT);  
							Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArr));

							if(bmp != null)	{
								TrialPicture.setBackground(new BitmapDrawable(null, bmp));
								
								trailScaleW = (double)bmp.getWidth() / layoutParams.width;
								trailScaleH = (double)bmp.getHeight() / layoutParams.height;
							}
						} catch (Exception e) {
							DebugMessage.errorLog(DEV, "loadExpireDayPicture", "Exception: " + e.toString()); 
						}		    
					}
				}
				TrialPicture.setLayoutParams(TrialParams);
				TrialPicture.setVisibility(View.VISIBLE);
				TrialPicture.bringToFront();
				addView(TrialPicture);
			}
		} else if (GlobalSetting.CheckExpireDay == 2 && Main.controller.WatermarkType.equals("Custom"))	{
			Log.d("CheckExpireDay", "本書為試用版 MODE=" + Main.controller.playMode.toString() + " page=" + page);
			if (((page % 2 == 0) && (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam )) || 
					Main.controller.playMode == GlobalSetting.PlayMode.singlePage) {
				TrialPicture = new ImageView(context);
				TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				Log.d("CheckExpireDay", Main.controller.WatermarkHorizontalAlignment + " " + Main.controller.WatermarkVerticalAlignment);

				if (Main.controller.WatermarkHorizontalAlignment.equals("Left")) {
					TrialParams.leftMargin = (int)(3 * eighth); 
				} else if (Main.controller.WatermarkHorizontalAlignment.equals("Right")) {
					TrialParams.rightMargin = (int)(3 * eighth); 
					TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); 
				}
				if (Main.controller.WatermarkVerticalAlignment.equals("Top")) {
					TrialParams.topMargin = (int)(3 * eighth); 
				} else if (Main.controller.WatermarkVerticalAlignment.equals("Bottom")) {
					TrialParams.bottomMargin = (int)(3 * eighth); 
					TrialParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				
				String version = Main.controller.WatermarkStr.substring(5);
				
				if (Main.controller.watermarkImageHashMap.containsKey(version)) {
					String base64Data = "";
					base64Data = Main.controller.watermarkImageHashMap.get(version);        
					try  {    
						byte[] byteArr = Base64.decode(base64Data,Base64.DEFAULT);  
						Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArr));



						if(bmp != null)	{
							TrialPicture.setBackground(new BitmapDrawable(null, bmp));							
							trailScaleW = (double)bmp.getWidth() / layoutParams.width;
							trailScaleH = (double)bmp.getHeight() / layoutParams.height;
						}
					} catch (Exception e) {
						DebugMessage.errorLog(DEV, "loadExpireDayPicture", "Exception: " + e.toString()); 
					}
				}

				TrialPicture.setLayoutParams(TrialParams);
				TrialPicture.setVisibility(View.VISIBLE);
				TrialPicture.bringToFront();
				addView(TrialPicture);
			}
		}
		else if (Config.enableJARwaterMark)        {
			Log.d("CheckExpireDay", "本書為正式版, 且開啟JAR版浮水印");
			if (((page % 2 == 0) && (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam )) || 
					Main.controller.playMode == GlobalSetting.PlayMode.singlePage) {
				TrialPicture = new ImageView(context);
				TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				TrialParams.rightMargin = 5;
				TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				TrialParams.bottomMargin = 5;
				TrialParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
				Bitmap bmp = LoadAssetsImage.loadBitmap("wellero_reader.png");
				trailScaleW = (double)bmp.getWidth() / layoutParams.width;
				trailScaleH = (double)bmp.getHeight() / layoutParams.height;
								
				TrialPicture.setImageBitmap(bmp);
				
				TrialPicture.setLayoutParams(TrialParams);
				TrialPicture.setVisibility(View.VISIBLE);
				TrialPicture.bringToFront();
				addView(TrialPicture);
				
			}
		}
		// This also hides a mark left by loadPermanentWatermark, since both share TrialPicture.
		if (TrialPicture != null) {
			if(!Config.enableWatermark || beforeWaterMarkOpenDate)
				TrialPicture.setVisibility(View.GONE);
			
		}
		Log.i(DEV, "Show Center Water");
		// The centre mark is a picture when CenterWatermarkStr is set and a diagonal text
		// otherwise.
		if(Config.getEnableCenterWatermark()){
			if (!Main.controller.CenterWatermarkStr.equals("")){
				DebugMessage.informationLog(DEV, "loadCSIMPicture", "Show center water with ebook editor");
				String base64Version = Main.controller.CenterWatermarkStr.substring(5);
				CenterTrialPicture = new ImageView(context);
				CenterTrialPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// An unknown key still adds the full-size view, but with no image in it.
				if (Main.controller.watermarkImageHashMap.containsKey(base64Version)) {
					DebugMessage.informationLog(DEV, "loadCSIMPicture", "Have Bate64 data:" + base64Version);
					String base64Data = "";
					base64Data = Main.controller.watermarkImageHashMap.get(base64Version);        
					byte[] byteArr = Base64.decode(base64Data,Base64.DEFAULT);  						 
					Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArr));
					
					CenterTrialPicture.setImageBitmap(bmp);
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				addView(CenterTrialPicture, lp);
				CenterTrialPicture.setVisibility(View.VISIBLE);
				
			}else{
				SharedPreferences tempPrefs = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
				// Stored transparency, 0.25 when never set.
				float currentTransparent = tempPrefs.getFloat("WaterMarkAlpha", 0.25F);	
				
				String centerText = "";
				// Meeting-hub builds put the room name and the address or account with the time;
				// other builds use the account and the time. The date pattern contains a newline,
				// so the date and the time take separate lines.
				if(Config.isMeetingHub){
					if(context.getPackageName().contains("conference.taipei")){
						centerText = Main.bookData.getRoomName()+ "\n" +
								GlobalSetting.EMail+ "\n" +new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis()));
					}else{
						centerText = GlobalSetting.Account+ "\n" +
								new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis()))+ "\n" +
										Main.bookData.getRoomName();
					}
				}else{				
					centerText = GlobalSetting.Account+ "\n" +
							new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis()));
							
				}
				
				
				
				centerTextWaterMark = new TextView(context);

				// Scaled from the board size: 110 with a factor of 6 gives 66.
				centerTextWaterMark.setTextSize((float)((textWaterMarkTextSize * CheckDeviceLayout.getMotherBoardSize(context, layoutParams.width, layoutParams.height))/10.0));
				centerTextWaterMark.setAlpha(currentTransparent);
				// Rotated so the text runs corner to corner across the page.
				centerTextWaterMark.setRotation(-45);
				centerTextWaterMark.setTextColor(Color.BLACK);
				centerTextWaterMark.setGravity(Gravity.CENTER);
				centerTextWaterMark.setBackgroundColor(Color.TRANSPARENT);
				centerTextWaterMark.setText(centerText);
				
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				addView(centerTextWaterMark, lp);
				centerTextWaterMark.setVisibility(View.VISIBLE);
				
			}			
			
		}
				
	}

    //讀入版權圖片
    public void loadCSIMPicture(){
        //比賽版
        if(GlobalSetting.isCSIM != 0 && GlobalSetting.isCSIM <= 18) {
            // The mark is added only when isCSIM is non-zero and at most 18, which also lets
            // negative values through; 17 and 18 choose their own assets and every other value
            // uses the default one.
            Log.d("CheckExpireDay", "本書非資服競賽版"
                    + " MODE=" + Main.controller.playMode.toString()
                    + " page=" + Main.controller.CurrentSlice
                    + " sheet=" + Main.controller.CurrentSheet);
            // Only single-page and exam modes show it, at a fixed 175 by 109 px in the top-right
            // corner.
            if (Main.controller.playMode == GlobalSetting.PlayMode.singlePage || Main.controller.playMode == GlobalSetting.PlayMode.exam) {
                //建立headerview 與加入view
                TrialPicture = new ImageView(this.context);//建立headerview
                TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                TrialParams.width = 175;
                TrialParams.height = 109;
                TrialParams.rightMargin = 5;
                TrialParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                TrialParams.topMargin = 5;
                if (GlobalSetting.isCSIM == 17) {
                    TrialPicture.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("watermark_csim17.png")));//加載試用版圖片
                }else if(GlobalSetting.isCSIM == 18){
                    TrialPicture.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("watermark_csim18.png")));//加載試用版圖片
                }else{
                    TrialPicture.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("watermark.png")));//加載試用版圖片
                }
                TrialPicture.setLayoutParams(TrialParams);
                TrialPicture.setVisibility(View.VISIBLE);
                TrialPicture.bringToFront();
                addView(TrialPicture);
            }
        }else{
            Log.d("CheckExpireDay", "本書非資服競賽版");
        }
        // The same open-date and enable rules as the other marks apply to whichever mark
        // TrialPicture now holds.
        if(TrialPicture != null) {
            if(!Config.enableWatermark || beforeWaterMarkOpenDate)
                TrialPicture.setVisibility(View.GONE);
        }

        //使用者設定加入中央水印
        Log.i(DEV, "Show Center Water");
        // Unlike loadExpireDayPicture this path has no text fallback; without a centre string
        // nothing is added.
        if(Main.controller.CenterWatermarkStr.equals("") == false && Config.getEnableCenterWatermark()){
            Log.i(DEV, "Have Show Center Water");
            String tempCenterStr = Main.controller.CenterWatermarkStr.substring(5) ;
            CenterTrialPicture = new ImageView(this.context);//建立headerview
            CenterTrialPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if(Main.controller.watermarkImageHashMap.containsKey(tempCenterStr) == true){
                Log.i(DEV, "Have Bate64 data:" + tempCenterStr);
                byte[] decode = android.util.Base64.decode(Main.controller.watermarkImageHashMap.get(tempCenterStr), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decode));
                CenterTrialPicture.setImageBitmap(bitmap);
            }
            addView(CenterTrialPicture, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            CenterTrialPicture.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Turns each note dictionary into a view by FormatterType, adds it by layer and lists it as a
     * user object. Mark and text-popup entries update existing whiteboard objects instead of
     * creating views, and photo, video and audio entries are skipped when their file is missing.
     * Afterwards every note gets the note-visibility rule and is rescaled to the page.
     */
    public void loadUserCreateObject()
    {
        //讀取使用者建立的物件
        if (userCreateObjectDictionaryArray != null) {
            Log.d(DEV, "userCreateObjectDictionaryArray size = " + userCreateObjectDictionaryArray.size());
            for (HashMap<String, Object> dictionary : userCreateObjectDictionaryArray) {
                //check dictionary contain "FormatterType"
                if (dictionary.containsKey("FormatterType")) {
                    if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.BrushObjectFormatter")) {

                        Log.d(DEV, "add BrushObject");
                        BrushObject brushObject = new BrushObject(context);
                        brushObject.setAttributeDictionary(dictionary);
                        brushObject.initital(layoutParams.width, layoutParams.height);

                        addViewByLayer(brushObject, dictionary);
                        userCreateObjectList.add(brushObject);

                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.StickyObjectFormatter")) {

                        Log.d(DEV, "add StickyObject");

                        StickyObject stickyObject = new StickyObject(context);
                        stickyObject.setImageSection(ImageSection.this);
                        stickyObject.setAttributeDictionary(dictionary);
                        stickyObject.initial(layoutParams.width, layoutParams.height);

                        addViewByLayer(stickyObject, dictionary);
                        userCreateObjectList.add(stickyObject);

                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.WebSearchObjectFormatter")) {

                        Log.d(DEV, "add WebSearchObject");
                        WebSearchObject webSearchObject = new WebSearchObject(context, ImageSection.this);
                        webSearchObject.setAttributeDictionary(dictionary);
                        webSearchObject.initial(layoutParams.width, layoutParams.height);

                        addViewByLayer(webSearchObject, dictionary);
                        userCreateObjectList.add(webSearchObject);
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.HyperLinkObjectFormatter")) {

                        //HyperLinkObject
                        Log.d(DEV, "add HyperLinkObject");
                        HyperLinkObject hyperLinkObject = new HyperLinkObject(context);
                        hyperLinkObject.setAttributeDictionary(dictionary);
                        hyperLinkObject.setImageSection(ImageSection.this);
                        hyperLinkObject.setIsUserCreateObject(true);
                        hyperLinkObject.initial(layoutParams.width, layoutParams.height);

                        addViewByLayer(hyperLinkObject, dictionary);
                        userCreateObjectList.add(hyperLinkObject);
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.EditTextObjectFormatter")) {

                        //EditTextObject
                        EditTextObject editTextObject = new EditTextObject(context);
                        editTextObject.setAttributeDictionary(dictionary);
                        editTextObject.setImageSection(ImageSection.this);
                        editTextObject.initial(layoutParams.width, layoutParams.height);

                        addViewByLayer(editTextObject, dictionary);
                        userCreateObjectList.add(editTextObject);
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.MarkObjectFormatter")) {

                        // Needs whiteBoardObjectList to be loaded; the MarkContent text goes to
                        // each MarkObject with the same Identifier, and nothing new is listed.
                        for (int tmpIdx = 0; tmpIdx < whiteBoardObjectList.size(); tmpIdx++) {
                            if (whiteBoardObjectList.get(tmpIdx) instanceof MarkObject) {
                                MarkObject tmpMarkObj = (MarkObject) whiteBoardObjectList.get(tmpIdx);
                                if (tmpMarkObj.getIdentifier().equals(dictionary.get("Identifier").toString())) {
                                    tmpMarkObj.setText(dictionary.get("MarkContent").toString());
                                }
                            }
                        }
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.PhotoObjectFormatter")) {

                        // File class of the photo: 0 means nothing usable and nothing is created,
                        // 1 a picture on disk, 2 inline base64 data, and 3, 4 and 5 pdf, doc and
                        // ppt documents.
                        int ftype =0;
                        //判斷檔案位置然後分類
                        if (dictionary.containsKey("XFileNameBase64")) {
                            ftype =2;
                        } else if (dictionary.containsKey("XFileName")
                                && dictionary.get("XFileName").toString().contains(".")) {

                            // Names without a dot are not classified and stay at 0 unless base64
                            // data exists.
                            String extension = ImportingBookOperation.getExtension(dictionary.get("XFileName").toString());

                            if (extension.equals("pdf")) {
                                //pdf
                                ftype =3;
                            } else if (extension.equals("doc") || extension.equals("docx")) {
                                //doc
                                ftype =4;
                            } else if (extension.equals("ppt") || extension.equals("pptx")) {
                                //ppt
                                ftype =5;
                            } else {
                                //一般加密圖片 & 圖片 & 加密影片
                                String filePath = Main.loader.LoadMedia(dictionary.get("XFileName").toString());
                                //檔案必須是加密圖片或一般圖片
                                File mediaFile = new File(filePath);
                                // A file that is missing under its own name still counts when a
                                // .dat file with the same base name exists: clip.png missing but
                                // clip.dat present gives class 1.
                                if (mediaFile.exists()) {
                                    //一般圖片
                                    ftype =1;
                                } else {
                                    //加密圖片(加密影片?)
                                    String encNewFilePath = filePath.substring(0, filePath.lastIndexOf(".")) + ".dat";
                                    //exist encNewFilePath
                                    File EncMediaFile = new File(encNewFilePath);
                                    if (EncMediaFile.exists()) {
                                        ftype =1;
                                    }
                                }
                            }
                        }
                        // Documents become external file objects and pictures become photo
                        // objects.
                        if(ftype !=0) {
                            if(ftype ==3||ftype ==4||ftype ==5) {
                                ExternalFileObject externalFileObject = new ExternalFileObject(context, ImageSection.this);
                                externalFileObject.setAttributeDictionary(dictionary);
                                externalFileObject.initial(layoutParams.width, layoutParams.height);

                                addViewByLayer(externalFileObject, dictionary);
                                userCreateObjectList.add(externalFileObject);
                            }
                            else{
                                //圖片
                                PhotoObject photo = new PhotoObject(context);
                                photo.imageSection = ImageSection.this;

                                photo.setAttributeDictionary(dictionary);
                                photo.initial(layoutParams.width, layoutParams.height);
                                // A photo whose picture could not be loaded has no background and
                                // is skipped without being listed.
                                if (photo.getBackground() == null)
                                    continue;

                                addViewByLayer(photo, dictionary);
                                userCreateObjectList.add(photo);
                            }
                        }

                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.VideoObjectFormatter")) {
                        Log.d(DEV, "add VideoObjectFormatter");

                        // An entry without a VideoFileName still counts as present and is built.
                        boolean isexist = true;
                        if (dictionary.containsKey("VideoFileName")) {
                            Log.d(DEV, "VideoFileName " + dictionary.get("VideoFileName").toString());
                            String filePath = Main.loader.LoadMedia(dictionary.get("VideoFileName").toString());
                            Log.d(DEV, "filePath = " + filePath);
                            //檔案必須是加密影片或一般影片
                            File file = new File(filePath);
                            if (file.exists()) {
                                //一般影片
                            } else {
                                //加密影片
                                String encNewFilePath = filePath.substring(0, filePath.lastIndexOf(".")) + ".dat";
                                //exist encNewFilePath
                                File EncFile = new File(encNewFilePath);
                                if (EncFile.exists()) {
                                    //加密影片
                                } else {
                                    //not exist
                                    isexist = false;
                                }
                            }
                        }

                        Log.d(DEV, "add VideoObjectFormatter exist=" + isexist);
                        if (isexist) {
                            VideoObjectV3 videoObj = new VideoObjectV3(context);
                            videoObj.imageSection = ImageSection.this;
                            videoObj.setAttributeDictionary(dictionary);
                            videoObj.setParent(layoutParams.width, layoutParams.height);
                            videoObj.parseXml();
                            videoObj.page = page;//for bookMark


                            // Needs VideoObjectListV2 from loadWhiteBoardObject; being listed
                            // there lets autoplay, stop and release reach the note video.
                            VideoObjectListV2.add(videoObj);

                            addViewByLayer(videoObj, dictionary);
                            userCreateObjectList.add(videoObj);

                            Log.d(DEV, "add VideoObject success");
                        }
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.AudioMemoObjectFormatter")) {
                        Log.d(DEV, "add AudioMemoObjectFormatter");
                        // Same presence rule as video: a missing XFileName counts as present, and
                        // a missing file counts when its .dat twin exists.
                        boolean isexist = true;
                        if (dictionary.containsKey("XFileName")) {
                            String filePath = Main.loader.LoadMedia(dictionary.get("XFileName").toString());
                            //檔案必須是加密檔案或一般檔案
                            File file = new File(filePath);
                            if (file.exists()) {
                                //一般檔案
                            } else {
                                //加密檔案
                                String encNewFilePath = filePath.substring(0, filePath.lastIndexOf(".")) + ".dat";
                                //exist encNewFilePath
                                File EncFile = new File(encNewFilePath);
                                if (EncFile.exists()) {
                                    //加密檔案
                                } else {
                                    //not exist
                                    isexist = false;
                                }
                            }
                        }

                        if (isexist) {
                            AudioMemoObject audioMemo = new AudioMemoObject(context);
                            audioMemo.imageSection = ImageSection.this;
                            audioMemo.setAttributeDictionary(dictionary);
                            audioMemo.intital(layoutParams.width, layoutParams.height);

                            addViewByLayer(audioMemo, dictionary);
                            userCreateObjectList.add(audioMemo);
                        }
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.AnnotationObjectFormatter")) {
                        AnnotationObjectV2 annotObj = new AnnotationObjectV2(context);
                        annotObj.setAttributeDictionary(dictionary);
                        annotObj.setImageSection(ImageSection.this);
                        annotObj.initial(layoutParams.width, layoutParams.height);

                        // Uses the object's own dictionary, so the layer index addViewByLayer may
                        // write lands in the map the note is saved from.
                        addViewByLayer(annotObj, annotObj.attributeDictionary);
                        userCreateObjectList.add(annotObj);
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.TextPopupObjectFormatter")) {
                        // Needs whiteBoardObjectList; ContentWithoutCss goes to each
                        // TextPopupObject with the same Identifier.
                        for (int tmpIdx = 0; tmpIdx < whiteBoardObjectList.size(); tmpIdx++) {
                            if (whiteBoardObjectList.get(tmpIdx) instanceof TextPopupObject) {
                                TextPopupObject tmpTextPopObj = (TextPopupObject) whiteBoardObjectList.get(tmpIdx);
                                if (tmpTextPopObj.getIdentifier().equals(dictionary.get("Identifier").toString())) {
                                    tmpTextPopObj.setText(dictionary.get("ContentWithoutCss").toString());
                                }
                            }
                        }
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.AdditionalFileObjectFormatter")) {
                        //有附加檔案
                        AdditionalFileObject additionalFileObj = new AdditionalFileObject(context);
                        additionalFileObj.page = page;
                        additionalFileObj.setAttributeDictionary(dictionary);
                        additionalFileObj.setThisRelativeLayout(ImageSection.this);
                        additionalFileObj.initial(layoutParams.width, layoutParams.height);
                        additionalFileObj.AdditionalFileInitial();
                        additionalFileObj.parentParams = "";
                        if (Config.additionalFileNotUseIntent) {
                            if (Config.isParentViewMethodEnable) {
                                // set parent view
                                additionalFileObj.setParentView(ImageSection.this);
                            }
                            additionalFileObj.setVideoObjectListV2(VideoObjectListV2);
                        }
                        additionalFileObj.setImageSection(ImageSection.this);
                        addViewByLayer(additionalFileObj, dictionary);
                        userCreateObjectList.add(additionalFileObj);
                    }
                }
            }
            // apply note visibility and scaling to every user-created object
            for(int index = 0; index < userCreateObjectList.size(); index++) {
                // Hidden notes hide every note; otherwise all are shown except photos saved as
                // invisible, which go back to the background.
                if(Main.controller.isNoteHidden)
                    ((View) userCreateObjectList.get(index)).setVisibility(GONE);
                else{
                    ((View) userCreateObjectList.get(index)).setVisibility(VISIBLE);
                    if(userCreateObjectList.get(index) instanceof PhotoObject
                            && userCreateObjectList.get(index).getAttribute().containsKey("Visibility")
                            && userCreateObjectList.get(index).getAttribute().get("Visibility").equals("false")){
                        ((PhotoObject)userCreateObjectList.get(index)).hideToBackGround();
                    }
                }
                // Objects that cannot be rescaled throw a cast error here, which is logged and
                // skipped.
                try{
                    ((ScaleAbleObject)userCreateObjectList.get(index)).reScaling(layoutParams.width,layoutParams.height);
                }catch(Exception e){
                    Log.d(DEV,"ScaleAbleObject error: "+ e.toString());
                }
            }
        }else{
            Log.d(DEV, "userCreateObjectDictionaryArray is null");
        }

        // Refreshes the thumbnail hint from the now loaded notes.
        updateGalleryImageByNotes();
    }

    /**
     * Detaches the views of the ten note classes listed below, then drops every view of those
     * classes from the layer map. Notes of any other class stay attached. The map test goes by
     * class, not by list membership, so edit-mode whiteboard objects of these classes leave the
     * map too.
     */
    public void removeUserCreateObject() {
        //remove from view or removeLayerview( the arraylist)
        for(int index = 0; index < userCreateObjectList.size(); index++) {
            UserCreateObject tempView = userCreateObjectList.get(index);
            Log.e("obj",tempView.getClass().getName());
            if (tempView instanceof BrushObject) {
                removeView((BrushObject)tempView);
            }
            else if (tempView instanceof StickyObject) {
                removeView((StickyObject)tempView);
            }
            else if (tempView instanceof WebSearchObject) {
                removeView((WebSearchObject)tempView);
            }
            else if (tempView instanceof HyperLinkObject) {
                removeView((HyperLinkObject)tempView);
            }
            else if (tempView instanceof EditTextObject) {
                removeView((EditTextObject)tempView);
            }
            else if (tempView instanceof PhotoObject) {
                removeView((PhotoObject)tempView);
            }
            else if (tempView instanceof VideoObjectV3) {
                removeView((VideoObjectV3)tempView);
            }
            else if (tempView instanceof AudioMemoObject) {
                removeView((AudioMemoObject)tempView);
            }
            else if (tempView instanceof AnnotationObjectV2) {
                removeView((AnnotationObjectV2)tempView);
            }
            else if (tempView instanceof ExternalFileObject) {
                ((ExternalFileObject)tempView).setBackgroundColor(Color.RED);
                removeView((ExternalFileObject)tempView);
            }
        }

        // remove user-created objects from whiteboardObjectLayerDic
        Iterator<Integer> iter = whiteboardObjectLayerDic.keySet().iterator();
        while (iter.hasNext()) {
            int key = iter.next();
            ArrayList<View> listView = whiteboardObjectLayerDic.get(key);
            for (int index = 0; index < listView.size(); index++) {
                if (   (listView.get(index) instanceof BrushObject)
                        || (listView.get(index) instanceof StickyObject)
                        || (listView.get(index) instanceof WebSearchObject)
                        || (listView.get(index) instanceof HyperLinkObject)
                        || (listView.get(index) instanceof EditTextObject)
                        || (listView.get(index) instanceof PhotoObject)
                        || (listView.get(index) instanceof VideoObjectV3)
                        || (listView.get(index) instanceof AudioMemoObject)
                        || (listView.get(index) instanceof AnnotationObjectV2)
                        || (listView.get(index) instanceof ExternalFileObject)) {
                    // Stepping back keeps the next view from being skipped after the removal
                    // shifts the list.
                    listView.remove(index);
                    index--;
                }
            }
        }
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public Bitmap getImage(){
        return thumbImage;
    }

    @Override
    public String getImagePath() {
        return imagePath;
    }

    //載入WhiteboardObject
    public void loadWhiteBoardObjectToLinearLayout(){
        //點那一頁的時候LinearLayout的寬高一定都出來了所以這裡傳值給線性佈局那邊,用來做座標轉換
        linearLayout.setParent(layoutParams.width, layoutParams.height);
        // Needs the side layout, so it only makes sense in image-plus-scroll-view mode; its size
        // is passed first so positions can be converted. Only random-question text entries of the
        // second formatter type go there, and each is also kept in TextViewObjectList.
        if(TextViewObjectList == null)
            TextViewObjectList = new ArrayList();
        if (whiteboardObjectDictionaryArray != null)
            for (int index = 0; index < whiteboardObjectDictionaryArray.size(); index ++) {
                // Every dictionary must have a FormatterType; one without it throws here.
                if(whiteboardObjectDictionaryArray.get(index).get("FormatterType")
                        .toString().equals("Wellero.AddIns.Whiteboard.TextViewObjectFormatter2") && Config.randomQuestion == true){
                    TextViewObject textViewObj = new TextViewObject(context);
                    textViewObj.setAttributeDictionary(whiteboardObjectDictionaryArray.get(index));
                    textViewObj.intital(layoutParams.width, layoutParams.height);
                    linearLayout.addView(textViewObj, true);
                    TextViewObjectList.add(textViewObj);
                }
            }
    }

    //顯示PDF
    //如果是現在在播放的那一頁就去讀取該頁的PDF看有沒有需要讀出來
    public void initialPDFView(){
        //判斷是sheet還是slice
        int sheet = Main.controller.sheetCalculate(page);
        //判斷如果是當前的那一頁才講PDF讀出來
        if(sheet == Main.controller.CurrentSheet)
            loadPDFPage();
    }

    //Load PDF View
    public void loadPDFPage(){
        //沒有設定PDF就不讀
        if (null == Main.main.indexXmlPaser || null == Main.main.indexXmlPaser.getPdfDictionary() || !Main.main.indexXmlPaser.getPdfDictionary().containsKey("File"))
            return;

        // Lists the book's resource directory to decide whether the PDF may be shown at all.
        File f = new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath);
        File[] files = f.listFiles();

        // only load the PDF when the resource directory holds at most 4 files, otherwise release it
        if (files == null || files.length > 4) {
            if (null != pdfView) {
                pdfView.recycle();
                pdfView = null;
            }
            return;
        }

        // The dictionary name must contain a dot; only its .dat twin is loaded, so book.pdf is
        // read from book.dat, and nothing happens when that file is absent.
        String FileName = Main.main.indexXmlPaser.getPdfDictionary().get("File").toString();

        if (FileName.contains(".")) {
            //get dat file
            String encNewFilePath = FileName.substring(0, FileName.lastIndexOf(".")) + ".dat";
            File EncFile = new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator + encNewFilePath);
            if (EncFile.exists()) {
                // The view is created once and reused; each later call only reloads pages into it.
                if (pdfView == null) {
                    pdfView = new PDFView(context, null);
                    pdfView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    pdfView.setOnTouchListener(null);

                    addView(pdfView);
                }
                PDFView.Configurator configurator = pdfView.fromFile(new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator + encNewFilePath));
                //取出slice的值(哪一頁)
                configurator.pages(Main.controller.CurrentSlice);
                configurator.load();
            }
        }
    }

	/**
	 * Resets the page-object lists and creates the whiteboard views from the whiteboard
	 * dictionaries, choosing a class by FormatterType; it works only with the SAX parser.
	 * TextViewObjectList survives a reload, and views from an earlier load are not detached here.
	 * When interactive picture moving is enabled, loadInteractionObject must have run first.
	 */
	public void loadWhiteBoardObject()
	{
		whiteBoardObjectList = new ArrayList<Object>();
		
		if(TextViewObjectList == null)
			TextViewObjectList = new ArrayList<TextViewObject>();
		
		
		
		AnimationPictureObjectList = new ArrayList<AnimationPictureObject>();
		VideoObjectListV2 = new ArrayList<VideoObjectInterface>();
		FlashObjectList = new ArrayList<FlashObject>();
		affectObjectList = new ArrayList<AffectObject>();
		if(Config.useSAXPaser)
		{
			if(whiteboardObjectDictionaryArray != null){
				
				for(int whiteBoardObjectIndex =0; whiteBoardObjectIndex < whiteboardObjectDictionaryArray.size(); whiteBoardObjectIndex++){
					// Every entry must have a FormatterType; one without it throws here.
					String FormatterType = whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("FormatterType").toString();
					if(FormatterType.equals("Wellero.AddIns.Whiteboard.EllipseObjectFormatter")){
						EllipseObject EllipseObjectForAdd = new EllipseObject(context);
						EllipseObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						EllipseObjectForAdd.intital(layoutParams.width,layoutParams.height);
						addViewByLayer(EllipseObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(EllipseObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.LineObjectFormatter")){
						LineObject LineObjectForAdd = new LineObject(context);
						LineObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						LineObjectForAdd.intital(layoutParams.width,layoutParams.height);
						addViewByLayer(LineObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(LineObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.ArrowLineObjectFormatter")){
						ArrowLineObject ArrowLineObjectForAdd = new ArrowLineObject(context);
						ArrowLineObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						ArrowLineObjectForAdd.initial(layoutParams.width,layoutParams.height);
						addViewByLayer(ArrowLineObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(ArrowLineObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.RectangleObjectFormatter")){
						RectangleObject RectangleObjectForAdd = new RectangleObject(context);
						RectangleObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						RectangleObjectForAdd.initial(layoutParams.width,layoutParams.height);
						addViewByLayer(RectangleObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(RectangleObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.PictureObjectFormatter")){
						
						// With picture moving enabled, a picture becomes a draggable touch
						// rectangle when it is flagged isPictureDragObject "1" or is an end of a
						// connector; every other picture stays a plain picture.
						if(Config.InteractivePictureMoveEnable){
							String identify = (whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("Identifier"))?whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier").toString():"";
							String isInteractiveTouchRectangleObj = "";
							if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("isPictureDragObject"))
								isInteractiveTouchRectangleObj = whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("isPictureDragObject").toString();
							
							if(isInteractiveTouchRectangleObj.equals("1")){
								Log.d(DEV,"new InteractiveObj isPictureDragObject id=" + whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier").toString());
								InteractiveTouchRectangleObject InteractiveTouchRectangleObjectForAdd = new InteractiveTouchRectangleObject(context);
								InteractiveTouchRectangleObjectForAdd.page = page;
								InteractiveTouchRectangleObjectForAdd.imageSection = this;
								InteractiveTouchRectangleObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								InteractiveTouchRectangleObjectForAdd.FormatterType = "Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter";
								InteractiveTouchRectangleObjectForAdd.procdureSliceType = this.procdureSliceType;
								InteractiveTouchRectangleObjectForAdd.setRecordDictionary(recordDictionary);
								InteractiveTouchRectangleObjectForAdd.initial(layoutParams.width, layoutParams.height);
								InteractiveTouchRectangleObjectForAdd.initialPicture(motherBoard);
								
								// Skipped when a rectangle with this identifier was already built
								// from the interaction data, so the same picture is not added
								// twice.
								if(!this.hasPicID(InteractiveTouchRectangleObjectForAdd.identifier, this.interactionObjectList)){
									addViewByLayer(InteractiveTouchRectangleObjectForAdd, whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
									interactionObjectList.add(InteractiveTouchRectangleObjectForAdd);
									this.addToInteractiveTouchRectangleObjectList(InteractiveTouchRectangleObjectForAdd);
									whiteBoardObjectList.add(InteractiveTouchRectangleObjectForAdd);
								}
												 
							}else if(isPicInConnector(identify)){
								Log.d(DEV,"new InteractiveObj isPicInConnector id=" + whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier").toString());
								// The connector case gets no record dictionary, unlike the
								// draggable case above.
								InteractiveTouchRectangleObject InteractiveTouchRectangleObjectForAdd =new InteractiveTouchRectangleObject(context);
												InteractiveTouchRectangleObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
												InteractiveTouchRectangleObjectForAdd.FormatterType = "Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter";
												InteractiveTouchRectangleObjectForAdd.procdureSliceType = this.procdureSliceType;
												InteractiveTouchRectangleObjectForAdd.page = page;
												InteractiveTouchRectangleObjectForAdd.imageSection = this;
												InteractiveTouchRectangleObjectForAdd.initial(layoutParams.width, layoutParams.height);
												InteractiveTouchRectangleObjectForAdd.initialPicture(motherBoard);
								
								if(!this.hasPicID(InteractiveTouchRectangleObjectForAdd.identifier, this.interactionObjectList)){
									addViewByLayer(InteractiveTouchRectangleObjectForAdd, whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
									interactionObjectList.add(InteractiveTouchRectangleObjectForAdd);
									this.addToInteractiveTouchRectangleObjectList(InteractiveTouchRectangleObjectForAdd);
									whiteBoardObjectList.add(InteractiveTouchRectangleObjectForAdd);
								}
													
							}else{
								
								// Search window of neighbouring pages, counted from 1 and clamped
								// to the slice list: page 1 searches pages 1 to 2, and page 5 of 5
								// searches pages 4 to 5.
								int startPage = Math.max(1, page-1);
								
								// Looks for this picture's identifier in the animations of the neighbouring pages
								for(int searchPageIndex = startPage; searchPageIndex <= Math.min(Main.controller.ProcedureSliceList.size(),page+1);searchPageIndex++)
								{
									if(Main.controller.ProcedureSliceList.get(searchPageIndex-1).animationGroup != null)
									{
										
										if( Main.controller.ProcedureSliceList.get(searchPageIndex-1).animationGroup.animationSetArray != null)
										{
											ArrayList<AnimationSet> animationSetArray = Main.controller.ProcedureSliceList.get(searchPageIndex-1).animationGroup.animationSetArray;
											for(int animationSetIndex = 0; animationSetIndex < animationSetArray.size(); animationSetIndex++  )
											{
												
												if(animationSetArray.get(animationSetIndex).animationListArray != null)
												{
													ArrayList animationListArray = animationSetArray.get(animationSetIndex).animationListArray;
													
													for(int animationListIndex = 0; animationListIndex < animationListArray.size(); animationListIndex++ )
													{
														// Each animation list must carry a
														// WhiteboardObjectIdentifier; one without it throws
														// here.
														if(((AnimationList)animationListArray.get(animationListIndex)).attributes.get("WhiteboardObjectIdentifier").toString().equals(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier")))
														{
															// The large value ends the set loop after the break
															// leaves the list loop; the page loop still goes on
															// to the next page.
															animationSetIndex = 9999;
															break;
														}
													}	
												}
											}
										}
									}
								}
								
								PictureObject PictureObjectForAdd = new PictureObject(context);
								PictureObjectForAdd.imageSection = this;
								PictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								PictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
								// A picture whose image failed to load is released instead of
								// being added.
								if(PictureObjectForAdd.pictureImage.getDrawable() != null ){
									addViewByLayer(PictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
									whiteBoardObjectList.add(PictureObjectForAdd);
								}else{
									PictureObjectForAdd.release();
								}
							}
						}else{
							PictureObject PictureObjectForAdd = new PictureObject(context);
							PictureObjectForAdd.imageSection = this;
							PictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							PictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
							if(PictureObjectForAdd.pictureImage.getDrawable() != null ){
								addViewByLayer(PictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								whiteBoardObjectList.add(PictureObjectForAdd);
							}else{
								PictureObjectForAdd.release();
							}
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.StampObjectFormatter")){
						
						PictureObject PictureObjectForAdd = new PictureObject(context);
						// Stamps use the picture class with the stamp flag set and follow the same
						// load check.
						PictureObjectForAdd.isStamp = true;
						PictureObjectForAdd.imageSection = this;
						PictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						PictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
						if(PictureObjectForAdd.pictureImage.getDrawable() != null){
							addViewByLayer(PictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(PictureObjectForAdd);
						}else{
							PictureObjectForAdd.release();
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.TextObjectFormatter")){
						// Text objects are built only when enabled; otherwise the entry is
						// skipped.
						if(Config.isTextObjectEnable){
							TextObject TextObjectForAdd = new TextObject(context);
							TextObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							TextObjectForAdd.intital(layoutParams.width, layoutParams.height);
							addViewByLayer(TextObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(TextObjectForAdd);
						}
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.MarkObjectFormatter")){
						MarkObject MarkObjectForAdd = new MarkObject(context);
						MarkObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						MarkObjectForAdd.imageSection = imageSection;
						MarkObjectForAdd.intital(layoutParams.width,layoutParams.height);
						addViewByLayer(MarkObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(MarkObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.TextViewObjectFormatter")){
						// Random-question text views are built only when random questions are on,
						// and are also kept in TextViewObjectList.
						if(Config.randomQuestion){	
							TextViewObject TextViewObjectForAdd = new TextViewObject(context);
							
							TextViewObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							TextViewObjectForAdd.intital(layoutParams.width, layoutParams.height);
							addViewByLayer(TextViewObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							TextViewObjectList.add(TextViewObjectForAdd);
							whiteBoardObjectList.add(TextViewObjectForAdd);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.EditTextObjectFormatter")){
						EditTextObject EditTextObjectForAdd = new EditTextObject(context);
						EditTextObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						EditTextObjectForAdd.setImageSection(this);
						EditTextObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(EditTextObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(EditTextObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.BrushObjectFormatter")){
						BrushObject BrushObjectForAdd = new BrushObject(context);
						BrushObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						BrushObjectForAdd.initital(layoutParams.width, layoutParams.height);
						addViewByLayer(BrushObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(BrushObjectForAdd);
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.VideoObjectFormatter")){
						// Edit mode uses the newer video class; reading mode uses the older one,
						// with its page set before the attributes.
						if(GlobalSetting.isEditBook)
						{
							VideoObjectV3 VideoObjectForAdd = new VideoObjectV3(this.context);
							VideoObjectForAdd.imageSection = this;
							VideoObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							VideoObjectForAdd.setParent(layoutParams.width, layoutParams.height);
							VideoObjectForAdd.parseXml();
							VideoObjectForAdd.page = page;
							
							VideoObjectListV2.add(VideoObjectForAdd);
							addViewByLayer(VideoObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(VideoObjectForAdd);
						}
						else
						{
							VideoObjectV2 VideoObjectForAdd = new VideoObjectV2(this.context);
		    	    	  	VideoObjectForAdd.imageSection = this;
		    	    	  
		    	    	  	VideoObjectForAdd.setPage(page);
		    	    	  
		    	    	  	VideoObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	    	  
		    	    	  	VideoObjectForAdd.setParent(layoutParams.width, layoutParams.height);
		    	    	  
		    	    	  	VideoObjectForAdd.parseXml();
		    	    	  
		    	    	  	VideoObjectListV2.add(VideoObjectForAdd);
		    	    	  
		    	    	  	addViewByLayer(VideoObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	    	  
		    	    	  	whiteBoardObjectList.add(VideoObjectForAdd);
						}
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AdditionalFileObjectFormatter")){
							AdditionalFileObject some = new AdditionalFileObject(context);
							some.page =	page;
		    	  			some.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  			some.setThisRelativeLayout(this);
		    	  			
		    	  			some.initial(layoutParams.width, layoutParams.height);
		    	  			some.AdditionalFileInitial();
		    	  			some.parentParams = "";
		    	  			// When intents are not used, the object plays inside this page and is
		    	  			// given the page video list.
		    	  			if(Config.additionalFileNotUseIntent)
		    	  			{
		    	  				if(Config.isParentViewMethodEnable)
		    	  					some.setParentView(this);
		    	  				some.setVideoObjectListV2(VideoObjectListV2);
		    	  			}
		    	  			some.setImageSection(this);
		    	  			addViewByLayer(some,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  			whiteBoardObjectList.add(some);
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.RotationImageObjectFormatter")){
						// Rotation, slideshow and panorama objects are each built only when their
						// feature is enabled.
						if(Config.isRotationImageEnable){
							RotationImageObject wbObject =new RotationImageObject(context);
										  wbObject.setImageSection(this);
										  wbObject.page = page;
			 				  			  wbObject.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			 				  			  wbObject.intital(layoutParams.width, layoutParams.height);
							
				 			addViewByLayer(wbObject,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(wbObject);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.SlideshowObjectFormatter")){
						if(Config.isSlideshowObjectEnable){
							SlideshowObject wbObject =new SlideshowObject(context);
										  wbObject.imageSection = this;
										  wbObject.setPage(page);
			 				  			  wbObject.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			 				  			  wbObject.intital(layoutParams.width, layoutParams.height);
							
				 			addViewByLayer(wbObject,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(wbObject);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.PanoramaObjectFormatter")){
						if(Config.isPanoramaObjectEnable){
							PanoramaObject PanoramaObjectForAdd =new PanoramaObject(context);
											PanoramaObjectForAdd.page =	page;
						  	  				PanoramaObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						  	  				PanoramaObjectForAdd.intital(layoutParams.width,layoutParams.height);
			    	  			addViewByLayer(PanoramaObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			    	  			whiteBoardObjectList.add(PanoramaObjectForAdd);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.WebSearchObjectFormatter")){
						WebSearchObject webSearchObject= new WebSearchObject(context,this);
						webSearchObject.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						webSearchObject.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(webSearchObject,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(webSearchObject);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.MaskingRectangleObjectFormatter")){
						MaskObject MaskObjectForAdd = new MaskObject(context);
						MaskObjectForAdd.page = page;
						MaskObjectForAdd.imageSection = this;
						MaskObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						MaskObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(MaskObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(MaskObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AnimationPictureObjectFormatter")){
						if(Config.isAnimationPictureEnable){
							String isInteractiveTouchRectangleObj = "";
							if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("isPictureDragObject"))
								isInteractiveTouchRectangleObj = whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("isPictureDragObject").toString();
							
							// Draggable animation pictures follow the same rule as plain pictures,
							// with the animation flag set on the rectangle.
							if(isInteractiveTouchRectangleObj.equals("1")){
								Log.d(DEV,"new InteractiveObj isPictureDragObject id=" + whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Identifier").toString());
								InteractiveTouchRectangleObject InteractiveTouchRectangleObjectForAdd = new InteractiveTouchRectangleObject(context);
								InteractiveTouchRectangleObjectForAdd.isAnimationPicture = true;
								InteractiveTouchRectangleObjectForAdd.page = page;
								InteractiveTouchRectangleObjectForAdd.imageSection = this;
								InteractiveTouchRectangleObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								InteractiveTouchRectangleObjectForAdd.FormatterType = "Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter";
								InteractiveTouchRectangleObjectForAdd.procdureSliceType = this.procdureSliceType;
								InteractiveTouchRectangleObjectForAdd.setRecordDictionary(recordDictionary);
								InteractiveTouchRectangleObjectForAdd.initial(layoutParams.width, layoutParams.height);
								InteractiveTouchRectangleObjectForAdd.initialPicture(motherBoard);
								
								if(!this.hasPicID(InteractiveTouchRectangleObjectForAdd.identifier, this.interactionObjectList)){
									addViewByLayer(InteractiveTouchRectangleObjectForAdd, whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
									interactionObjectList.add(InteractiveTouchRectangleObjectForAdd);
									this.addToInteractiveTouchRectangleObjectList(InteractiveTouchRectangleObjectForAdd);
									whiteBoardObjectList.add(InteractiveTouchRectangleObjectForAdd);
								}
												 
							}else{
								AnimationPictureObject PictureObjectForAdd = new AnimationPictureObject(context);
								PictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								PictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
								addViewByLayer(PictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								whiteBoardObjectList.add(PictureObjectForAdd);
								this.AnimationPictureObjectList.add(PictureObjectForAdd);
							}
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.IntroductionObjectFormatter")){
						
						IntroductionObject IntroductionObjectForAdd=	new IntroductionObject(context);
											IntroductionObjectForAdd.imageSection = this;
											IntroductionObjectForAdd.page = page;
											IntroductionObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			 				  				// The parent size is given both as the outer parent
			 				  				// and as the initial size, and the page video list is
			 				  				// passed so its videos can be handled.
			 				  				IntroductionObjectForAdd.setOutParent(layoutParams.width, layoutParams.height);
			 				  				IntroductionObjectForAdd.initial(layoutParams.width, layoutParams.height);
			 				  				IntroductionObjectForAdd.setParentView(this);
			 				  				IntroductionObjectForAdd.setVideoObjectListV2(this.VideoObjectListV2);
							addViewByLayer(IntroductionObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(IntroductionObjectForAdd);
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.PictureScrollObjectFormatter")){
						
						// Precedence: a non-Default ScrollType gives a cover flow, then Paging
						// true a paging scroll started from its end, then Looping true a looping
						// scroll, and anything else a normal scroll.
						if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("ScrollType") && !whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("ScrollType").equals("Default")){
							CoverFlowObject coverFlowObject = new CoverFlowObject(context);
							coverFlowObject.page = page;
							coverFlowObject.setImageSection(this);
							coverFlowObject.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							coverFlowObject.intital(layoutParams.width,layoutParams.height);
							coverFlowObject.parseXml();
							addViewByLayer(coverFlowObject,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(coverFlowObject);
						}else if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("Paging") && whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Paging").equals("true")){
							PictureScrollPagingObject PictureScrollObjectForAdd = new PictureScrollPagingObject(context);
							PictureScrollObjectForAdd.page = page;
							PictureScrollObjectForAdd.setImageSection(this);
							PictureScrollObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							PictureScrollObjectForAdd.intital(layoutParams.width,layoutParams.height);
							PictureScrollObjectForAdd.parseXml();
							addViewByLayer(PictureScrollObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(PictureScrollObjectForAdd);
							PictureScrollObjectForAdd.StartFromEnd();
						}else if(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).containsKey("Looping") && whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("Looping").equals("true")){
							PictureScrollLoopingObject PictureScrollObjectForAdd = new PictureScrollLoopingObject(context);
							PictureScrollObjectForAdd.page = page;
							PictureScrollObjectForAdd.setImageSection(this);
							PictureScrollObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							PictureScrollObjectForAdd.intital(layoutParams.width,layoutParams.height);
							PictureScrollObjectForAdd.parseXml();
							addViewByLayer(PictureScrollObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(PictureScrollObjectForAdd);
						}else{
							PictureScrollNormalObject PictureScrollObjectForAdd = new PictureScrollNormalObject(context);
							PictureScrollObjectForAdd.page = page;
							PictureScrollObjectForAdd.setImageSection(this);
							PictureScrollObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							PictureScrollObjectForAdd.intital(layoutParams.width,layoutParams.height);
							PictureScrollObjectForAdd.parseXml();
							addViewByLayer(PictureScrollObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(PictureScrollObjectForAdd);
						}
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.HtmlScriptObjectFormatter")){
						
						HtmlScriptObject HtmlScriptObjectForAdd = new HtmlScriptObject(context);
										 HtmlScriptObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
										 HtmlScriptObjectForAdd.intital(layoutParams.width,layoutParams.height);
										 HtmlScriptObjectForAdd.parseXml();
										
							addViewByLayer(HtmlScriptObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(HtmlScriptObjectForAdd);
							
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.RQSendObjectFormatter")){
						Log.d(DEV,"add RandomQuestionFinalSectionObjectFormatter");
		    	  		RQSendObject RQSendObjectForAdd = new RQSendObject(context);
		    	  					 RQSendObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  					 RQSendObjectForAdd.intital(layoutParams.width,layoutParams.height);
		    	  					 RQSendObjectForAdd.parseXml();
		    	  					 
		    	  					 // Random-question send and reset buttons are placed by layer, so
		    	  					 // that adjustLayer keeps them. They are not kept in
		    	  					 // whiteBoardObjectList.
		    	  					 addViewByLayer(RQSendObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  					
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.RQResetObjectFormatter")){
						Log.d(DEV,"add RandomQuestionFinalSectionObjectFormatter");
		    	  		RQResetObject RQResetObjectForAdd = new RQResetObject(context);
		    	  		
		    	  		RQResetObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		RQResetObjectForAdd.intital(layoutParams.width,layoutParams.height);
		    	  		RQResetObjectForAdd.parseXml();
		    	  		
		    	  		addViewByLayer(RQResetObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  					
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.SequencePlayObjectFormatter")){
		    	  		
		    	  		SequensePlayObject SequensePlayObjectForAdd = new SequensePlayObject(context);
		    	  		SequensePlayObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		SequensePlayObjectForAdd.initial(layoutParams.width, layoutParams.height);
		    	  		addViewByLayer(SequensePlayObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(SequensePlayObjectForAdd);
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.SequenseAnimationPictureObjectFormatter")){
		    	  		
		    	  		SequenseAnimationPictureObject SequenseAnimationPictureObjectForAdd= new SequenseAnimationPictureObject(context);
		    	  		SequenseAnimationPictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		SequenseAnimationPictureObjectForAdd.intital(layoutParams.width, layoutParams.height);
		    	  		addViewByLayer(SequenseAnimationPictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(SequenseAnimationPictureObjectForAdd);
		    	  		
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.MutableAnimationAreaObjectFormatter")){
		    	  		
		    	  		
		    	  		MutableAnimationAreaObject MutableAnimationAreaObjectForAdd = new MutableAnimationAreaObject(context);
		    	  		MutableAnimationAreaObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		MutableAnimationAreaObjectForAdd.intital(layoutParams.width, layoutParams.height);
		    	  		addViewByLayer(MutableAnimationAreaObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(MutableAnimationAreaObjectForAdd);
		    	  		
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AnimationGroupPlayerObjectFormatter")){
		    	  		
		    	  		AnimationGroupPlayerObject AnimationGroupPlayerObjectForAdd = new AnimationGroupPlayerObject(context);
		    	  		AnimationGroupPlayerObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		AnimationGroupPlayerObjectForAdd.FormatterType  = FormatterType;
		    	  		AnimationGroupPlayerObjectForAdd.initial(layoutParams.width,layoutParams.height);
		    	  		addViewByLayer(AnimationGroupPlayerObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(AnimationGroupPlayerObjectForAdd);
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.ErasingPictureObjectFormatter")){
		    	  		
		    	  		ErasingPictureObject ErasingPictureObjectForAdd = new ErasingPictureObject(context);
		    	  		ErasingPictureObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		ErasingPictureObjectForAdd.imageSection = this;
		    	  	    ErasingPictureObjectForAdd.page = page;
		    	  		ErasingPictureObjectForAdd.initial(layoutParams.width, layoutParams.height);
		    	  		
		    	  		addViewByLayer(ErasingPictureObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(ErasingPictureObjectForAdd);
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.CarouselObjectFormatter")){
		    	  		
		    	  		CarouselObject CarouselObjectForAdd = new CarouselObject(context);
		    	  		CarouselObjectForAdd.setImageSection(this);
		    	  		CarouselObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		CarouselObjectForAdd.intital(layoutParams.width, layoutParams.height);
		    	  		
		    	  		addViewByLayer(CarouselObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(CarouselObjectForAdd);
		    	  	}
		    	  	else if(FormatterType.equals("Wellero.AddIns.Whiteboard.ExamFinishRectangleObjectFormatter")){
		    	  		
		    	  		ExamFinishRectangleObject examFinishObjectForAdd = new ExamFinishRectangleObject(context);
		    	  		
		    	  		// The exam finish rectangle gets the whole array and its own index instead
		    	  		// of one dictionary.
		    	  		examFinishObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray,whiteBoardObjectIndex);
		    	  		examFinishObjectForAdd.initial(layoutParams.width,layoutParams.height);
		    	  		
		    	  		addViewByLayer(examFinishObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(examFinishObjectForAdd);
		    	  		
		    	  	}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.HyperLinkObjectFormatter")){
		    	  		
		    	  		HyperLinkObject examHyperLinkObjectForAdd = new HyperLinkObject(context);
		    	  	
		    	  		examHyperLinkObjectForAdd.page = page;
		    	  		examHyperLinkObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		examHyperLinkObjectForAdd.initial(layoutParams.width,layoutParams.height);
		    	  		addViewByLayer(examHyperLinkObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
		    	  		whiteBoardObjectList.add(examHyperLinkObjectForAdd);	
		    	  		
		    	  	}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.EditTextObjectFormatter")){
						EditTextObject EditTextObjectForAdd = new EditTextObject(context);
						EditTextObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						EditTextObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(EditTextObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(EditTextObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.DialogFrameObjectFormatter")){
						
						DialogFrameObject DialogFrameObjectForAdd =new DialogFrameObject(context);
										  DialogFrameObjectForAdd.setImageSection(this);
			 				  			  DialogFrameObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
			 				  			  DialogFrameObjectForAdd.initial(layoutParams.width, layoutParams.height);
							
				 			addViewByLayer(DialogFrameObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
							whiteBoardObjectList.add(DialogFrameObjectForAdd);
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AffectObjectFormatter")){
						
						AffectObject AffectObjectForAdd = new AffectObject(context);
						AffectObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						AffectObjectForAdd.imageSection = imageSection;
						AffectObjectForAdd.initial(layoutParams.width,layoutParams.height);
						addViewByLayer(AffectObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(AffectObjectForAdd);
						this.affectObjectList.add(AffectObjectForAdd);
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.AffectFinishObjectFormatter")){
						
						AffectFinishObject AffectFinishObjectForAdd = new AffectFinishObject(context);
						AffectFinishObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						AffectFinishObjectForAdd.imageSection = imageSection;
						AffectFinishObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(AffectFinishObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(AffectFinishObjectForAdd);
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyleObjectFormatter")){		// Interactive Board Style
						
						// Added to the layer map before initial runs, unlike the other branches,
						// and kept in whiteBoardObjectList so later embedded entries can find it.
						InteractiveBoardStyleObject interactiveBoardStyleForAdd = new InteractiveBoardStyleObject(this.context, whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex), this);
						addViewByLayer(interactiveBoardStyleForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						interactiveBoardStyleForAdd.initial(layoutParams.width, layoutParams.height);
						whiteBoardObjectList.add(interactiveBoardStyleForAdd);
						
					}else if((FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyle.PictureObjectFormatter")) || (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyle.PictureScrollObjectFormatter")) 
							|| (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyle.SlideShowObjectFormatter")) || (FormatterType.equals("Wellero.AddIns.Whiteboard.InteractiveBoardStyle.RotationObjectFormatter"))){	// interactive board style of embedded object info
						
						// The board must already be loaded, so its dictionary has to come earlier
						// in the array; every entry checked is cast to UserCreateObject. When no
						// board matches, a new EmbeddedObject is made on reaching the last entry.
						// Embedded objects are listed but never added as views.
						EmbeddedObject embeddedObj = null;
						for(int i=0;i<whiteBoardObjectList.size();i++){
							if(((UserCreateObject) whiteBoardObjectList.get(i)).getAttribute().get("Identifier").toString().equals(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex).get("BoardIdentifier").toString())){
								int enbeddedObj_index = ((InteractiveBoardStyleObject) whiteBoardObjectList.get(i)).getIndexFromEmbeddedObjectDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
								embeddedObj = ((InteractiveBoardStyleObject) whiteBoardObjectList.get(i)).embeddedObjectList.get(enbeddedObj_index);
								break;
							}else{
								
								if(i == whiteBoardObjectList.size() -1){
									embeddedObj = new EmbeddedObject(context);
								}
							}
						}
						embeddedObj.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(embeddedObj);
						Main.controller.goezbController.embeddedObjectController.loadEmbeddedObjectyXML(embeddedObj);
						
					}else if(FormatterType.equals("Wellero.AddIns.Whiteboard.TextPopupObjectFormatter")){
						TextPopupObject TextPopupObjectForAdd = new TextPopupObject(context);
						TextPopupObjectForAdd.setImageSection(this);
						TextPopupObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						TextPopupObjectForAdd.initial(layoutParams.width, layoutParams.height);
						addViewByLayer(TextPopupObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(TextPopupObjectForAdd);
					}
					else if(FormatterType.equals("Wellero.AddIns.Whiteboard.EmptyObjectFormatter")){
						EmptyObject EmptyObjectForAdd = new EmptyObject(context);
						EmptyObjectForAdd.imageSection = this;
						EmptyObjectForAdd.setAttributeDictionary(whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						EmptyObjectForAdd.initial(layoutParams.width,layoutParams.height);
						addViewByLayer(EmptyObjectForAdd,whiteboardObjectDictionaryArray.get(whiteBoardObjectIndex));
						whiteBoardObjectList.add(EmptyObjectForAdd);
						
					}
				}	
			}else{
				Log.d(DEV,"whiteboardObjectDictionaryArray is null");
			}
		}
				
	}

    /**
     * True when the identifier is the From or To end of any connector in interactionObjectList;
     * entries of the connector formatter type must be ConnectorObject instances.
     */
    public boolean isPicInConnector(String Identifier){
        boolean result=false;
        for(int i=0;i<interactionObjectList.size();i++){
            if( (interactionObjectList.get(i).getFormatterType().equals("Wellero.AddIns.Whiteboard.ConnectorObjectFormatter")) &&
                    (   ( Identifier.equals(((ConnectorObject)interactionObjectList.get(i)).From)  )||  Identifier.equals(((ConnectorObject)interactionObjectList.get(i)).To  ))){
                result=true;
                break;
            }
        }

        return result;
    }

    //使用圖片範圍來判斷是否有框到互動區塊來決定是哪一張。
    public InteractiveTouchRectangleObject isPicIntersectInteractTouchObject(HashMap<String,Object> picAttributeDictionary){
        Rect picRect=new Rect(   Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString()),
                Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()),
                (   Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString())+Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Size.Width").toString())  ),
                (   Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()) +Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Size.Height").toString()) )  );
        for(int i=0;i<interactionObjectList.size();i++) {
            if (interactionObjectList.get(i).getFormatterType().equals("Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter")) {
                HashMap<String, Object> attributeDictionary =((InteractiveTouchRectangleObject) interactionObjectList.get(i)).attributeDictionary;
                Rect interactTouchRect=new Rect(   Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString()),
                        Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()),
                        (   Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString())+Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Size.Width").toString())  ),
                        (   Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()) +Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Size.Height").toString()) )  );
                if(Rect.intersects(picRect,interactTouchRect)){
                    ((HashMap<String, Object>) attributeDictionary).put("XFileName",picAttributeDictionary.get("XFileName")) ;
                    return((InteractiveTouchRectangleObject) interactionObjectList.get(i));
                }
            }
        }
        return null;
    }

    /**
     * Only acts with layer indexes enabled and a LayerIndex in the dictionary; the view is removed
     * from the map by identity, but it stays a child and layerMax is not lowered.
     */
    public void removeViewFromLayerDic(Object obj ,Object attributeDictionary){

        if(Config.layerIndexEnable) {
            HashMap<String, Object> tempAttributeDictionary = (HashMap<String, Object>) attributeDictionary;
            if (tempAttributeDictionary.containsKey("LayerIndex")) {
                int currentLayerIndex= Integer.valueOf( tempAttributeDictionary.get("LayerIndex").toString() );
                if(whiteboardObjectLayerDic.containsKey(currentLayerIndex)){
                    ArrayList<View> viewArrayList=whiteboardObjectLayerDic.get(currentLayerIndex);
                    for(int p=0;p<viewArrayList.size();p++){
                        if(  viewArrayList.get(p)== obj){
                            viewArrayList.remove(p);
                            p--;
                        }
                    }
                }
            }
        }
    }

    /**
     * With layer indexes enabled and a stored LayerIndex, the view is only registered in the map
     * and appears when adjustLayer or adjustLayerByBringToFront runs. Otherwise it is added at
     * once, and when no index is stored the child count after adding becomes its index: with three
     * children the new view gets 4. The dictionary must be a non-null HashMap and the index text
     * must parse as an int.
     */
    public void addViewByLayer(Object obj ,Object attributeDictionary){

        if(Config.layerIndexEnable) {
            HashMap<String, Object> tempAttributeDictionary = (HashMap<String, Object>) attributeDictionary;
            if (tempAttributeDictionary.containsKey("LayerIndex")) {
                int currentLayerIndex= Integer.valueOf( tempAttributeDictionary.get("LayerIndex").toString() );
                if(whiteboardObjectLayerDic.containsKey(currentLayerIndex)){
                    whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);

                }else{
                    whiteboardObjectLayerDic.put(currentLayerIndex,new ArrayList<View>());
                    whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
                }
                if(currentLayerIndex>layerMax){
                    layerMax=currentLayerIndex;
                }
                return;
            }
        }

        //no layer index given: add directly and take the child count as its layer
        addView((View)obj);

        HashMap<String, Object> tempAttributeDictionary = (HashMap<String, Object>) attributeDictionary;
        int currentLayerIndex;
        if (!tempAttributeDictionary.containsKey("LayerIndex")) {
            tempAttributeDictionary.put("LayerIndex", this.getChildCount());

             currentLayerIndex=this.getChildCount();
        }else{
            currentLayerIndex= Integer.valueOf( tempAttributeDictionary.get("LayerIndex").toString() );
        }

        if(currentLayerIndex>layerMax){
            layerMax=currentLayerIndex;
        }
        if(whiteboardObjectLayerDic.containsKey(currentLayerIndex)){
            whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
        }else{
            whiteboardObjectLayerDic.put(currentLayerIndex,new ArrayList<View>());
            whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
        }
        if(tempAttributeDictionary.get("Identifier")!=null){
            Log.i("LayerIndex",tempAttributeDictionary.get("Identifier").toString()+"  index="+currentLayerIndex);
        }
    }

    /**
     * Moves a view above every layer: with layerMax 5, a view at 3 becomes 6 and layerMax becomes
     * 6. A view already at 5 keeps 5, yet layerMax still rises to 6, since the second test
     * compares against the old value plus one. The view must implement LayerAbleChangedObject.
     */
    public void bringToFront(View obj) {
        int maxLayerIndex=layerMax;
        LayerAbleChangedObject targetView=(LayerAbleChangedObject)obj;

        if(targetView.getLayerIndex()<maxLayerIndex) {
            Log.d(DEV, "移到最上層  targetView from " + targetView.getLayerIndex() + " to " + (maxLayerIndex + 1));
            targetView.setLayerIndex(maxLayerIndex + 1);
        }

        if(layerMax < (maxLayerIndex + 1)){
            layerMax=maxLayerIndex + 1;
        }
      updateLayer();
    }

    /**
     * Swaps the view with the nearest higher layer among the children, up to layerMax: a view at 2
     * with neighbours at 3 and 5 trades places with the one at 3. When two neighbours share that
     * index the later child wins; with none higher only the rebuild runs.
     */
    public void bringForward(View obj){
        int maxLayerIndex=layerMax;
        LayerAbleChangedObject targetView= (LayerAbleChangedObject)obj;
        int targetIndex=targetView.getLayerIndex();
        int deltaIndex=maxLayerIndex;
        View tragetView=null;
        for(int i=0;i<this.getChildCount();i++){
            View childView=this.getChildAt(i);
            if(childView!=obj) {
                if(childView instanceof LayerAbleChangedObject){
                    LayerAbleChangedObject childAbleChangedObject= (LayerAbleChangedObject)childView;
                    if(childAbleChangedObject.getLayerIndex()>targetIndex && childAbleChangedObject.getLayerIndex()<=maxLayerIndex){
                        if(childAbleChangedObject.getLayerIndex()<=deltaIndex){
                            deltaIndex=childAbleChangedObject.getLayerIndex();
                            tragetView=childView;
                        }
                    }
                }
            }
        }
        if(tragetView!=null){
            Log.d(DEV, "上移一層  targetView from " + targetIndex + " to " + deltaIndex );
            ((LayerAbleChangedObject) tragetView).setLayerIndex(targetIndex);
            ((LayerAbleChangedObject)targetView).setLayerIndex(deltaIndex);
        }
        updateLayer();
    }

    /**
     * Swaps with the nearest lower layer, 0 included since the search starts at -1: a view at 4
     * with neighbours at 1 and 3 trades with 3. On equal indexes the first child found wins.
     */
    public void bringBackward(View obj){
        LayerAbleChangedObject targetView= (LayerAbleChangedObject)obj;
        int targetIndex=targetView.getLayerIndex();
        int deltaIndex=-1;
        View tragetView=null;
        for(int i=0;i<this.getChildCount();i++){
            View childView=this.getChildAt(i);
            if(childView!=obj) {
                if(childView instanceof LayerAbleChangedObject) {
                    LayerAbleChangedObject childAbleChangedObject = (LayerAbleChangedObject) childView;
                    if (childAbleChangedObject.getLayerIndex() < targetIndex && childAbleChangedObject.getLayerIndex() > deltaIndex) {
                        deltaIndex = childAbleChangedObject.getLayerIndex();
                        tragetView=childView;
                    }
                }
            }
        }
        if(tragetView!=null){
            Log.d(DEV, "下移一層  targetView from " + targetIndex + " to " + deltaIndex );
            ((LayerAbleChangedObject)tragetView).setLayerIndex(targetIndex);
            ((LayerAbleChangedObject)targetView).setLayerIndex(deltaIndex);
        }
         updateLayer();
    }

    /**
     * Shifts every other layered child up one and puts the view at 0: views at 0, 1 and 2 with the
     * one at 2 sent back end as 1, 2 and 0, and layerMax grows by one. A view already at 0 changes
     * nothing.
     */
    public void bringToBack(View obj) {
        LayerAbleChangedObject targetView= (LayerAbleChangedObject)obj;
        if(targetView.getLayerIndex()==0){
            Log.d(DEV, "已經是最底層");
            return;
        }
        for(int i=0;i<this.getChildCount();i++){
            View childView=this.getChildAt(i);
            if(childView!=obj){
                if(childView instanceof LayerAbleChangedObject){
                    LayerAbleChangedObject childAbleChangedObject= (LayerAbleChangedObject)childView;
                    childAbleChangedObject.setLayerIndex(childAbleChangedObject.getLayerIndex()+1);
                }
            }
        }
      Log.d(DEV, "移到最下層  targetView from " + targetView.getLayerIndex() + " to " + 0 );
        ((LayerAbleChangedObject)targetView).setLayerIndex(0);
        layerMax++;
        updateLayer();
    }

    //rebuild the layer map from the children and re-add them in layer order
    public void updateLayer(){
        whiteboardObjectLayerDic.clear();
        for(int i=0;i<this.getChildCount();i++){
            View obj=this.getChildAt(i);
            if(obj instanceof LayerAbleChangedObject){
                int currentLayerIndex= ((LayerAbleChangedObject)obj).getLayerIndex();
                if(whiteboardObjectLayerDic.containsKey(currentLayerIndex)){
                    whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
                }else{
                    whiteboardObjectLayerDic.put(currentLayerIndex,new ArrayList<View>());
                    whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
                }
            }
        }
        this.removeAllViews();
        for(int i=0;i<layerMax+1;i++){
            if(whiteboardObjectLayerDic.containsKey(i)){
                ArrayList<View> viewArrayList=whiteboardObjectLayerDic.get(i);
                for(int p=0;p<viewArrayList.size();p++){
                    this.addView(viewArrayList.get(p));
                }
            }
        }

        if(TrialPicture!=null){
            if (TrialPicture.getParent()==null) {
               this.addView(TrialPicture);
            }
            TrialPicture.bringToFront();
        }
        if(TrialPicture!=null){
            if( Config.enableWatermark==false || beforeWaterMarkOpenDate==true) {
                TrialPicture.setVisibility(View.GONE);
            }
        }


        // The overlay and the handles are needed only while a mask is being confirmed; otherwise
        // the rebuild leaves them out.
        if(Main.controller.maskConfirmLayout!=null){
            if(Main.controller.maskConfirmLayout.getVisibility()==View.VISIBLE) {
                if(imageSectionDrawView!=null) {
                    if(imageSectionDrawView.getParent()==null) {
                        this.addView(imageSectionDrawView);
                    }
                }
                if(layoutForRectAdjustmentPoint!=null) {
                    if(layoutForRectAdjustmentPoint.getParent()==null) {
                        this.addView(layoutForRectAdjustmentPoint);
                    }
                }
            }
        }


    }

    /**
     * Reorders without detaching: walking the layers from low to high, attached views are brought
     * forward and detached ones added, so the highest layer ends on top and views outside the map
     * fall beneath. The watermarks are then put above everything.
     */
    public void adjustLayerByBringToFront(){

        if(Config.layerIndexEnable) {

            for (int i = 0; i < layerMax + 1; i++) {
                if (whiteboardObjectLayerDic.containsKey(i)) {
                    ArrayList<View> viewArrayList = whiteboardObjectLayerDic.get(i);
                    for (int p = 0; p < viewArrayList.size(); p++) {
                        if(viewArrayList.get(p).getParent()==null){
                            this.addView(viewArrayList.get(p));
                        }else{
                            viewArrayList.get(p).bringToFront();
                            viewArrayList.get(p).invalidate();
                        }
                    }
                }
            }
        }

        if(TrialPicture!=null){
            if (TrialPicture.getParent()==null) {
                this.addView(TrialPicture);
            }
            TrialPicture.bringToFront();
        }
        if(TrialPicture!=null){
            if( Config.enableWatermark==false || beforeWaterMarkOpenDate==true) {
                TrialPicture.setVisibility(View.GONE);
            }
        }

        if(CenterTrialPicture!=null){
            if (CenterTrialPicture.getParent()==null) {
                this.addView(CenterTrialPicture);
            }
            CenterTrialPicture.bringToFront();
        }
        if(CenterTrialPicture!=null){
            if( Config.getEnableCenterWatermark()==false) {
                CenterTrialPicture.setVisibility(View.GONE);
            }
        }
        if(centerTextWaterMark!=null){
            if (centerTextWaterMark.getParent()==null) {
                this.addView(centerTextWaterMark);
            }
            centerTextWaterMark.bringToFront();
        }



    }

    public void loadAllFinish(){
        // Tells the loading handler that this page is ready.
        sendFinishHandlerMsg();
    }

    /**
     * Rebuilds the page from scratch: the PDF view, the side layout, the layered views except
     * connectors, then the connectors, then the watermarks. Children that are in none of these,
     * such as the drawing overlay, the highlight and the search marker, are dropped.
     */
    public void adjustLayer(){
        if(Config.layerIndexEnable) {

            Log.d(DEV,"adjustLayer layerMax+1 = "+(layerMax+1));
            this.removeAllViews();
            if(pdfView!=null) {
                this.addView(pdfView);
            }
            if(linearLayout!=null) {
                this.addView(linearLayout);
            }
            //connectors are added last so they are drawn on top
            ArrayList<View> connectorObjectList=new ArrayList<View>();
            for (int i = 0; i < layerMax+1; i++) {
                if (whiteboardObjectLayerDic.containsKey(i)) {
                    ArrayList<View> viewArrayList = whiteboardObjectLayerDic.get(i);
                    for (int p = 0; p < viewArrayList.size(); p++) {
                        if(viewArrayList.get(p) instanceof  ConnectorObject){
                            connectorObjectList.add(viewArrayList.get(p));
                        }else {
                            this.addView(viewArrayList.get(p));
                        }
                    }
                }
            }
            for(View view:connectorObjectList){
                this.addView(view);
            }
            connectorObjectList.clear();
        }

        if(TrialPicture!=null){
            if (TrialPicture.getParent()==null) {
                this.addView(TrialPicture);
            }
            TrialPicture.bringToFront();
        }
        if(TrialPicture!=null){
            if( Config.enableWatermark==false || beforeWaterMarkOpenDate==true) {
                TrialPicture.setVisibility(View.GONE);
            }
        }

        if(CenterTrialPicture!=null){
            if (CenterTrialPicture.getParent()==null) {
                this.addView(CenterTrialPicture);
            }
            CenterTrialPicture.bringToFront();
        }
        if(CenterTrialPicture!=null){
            if( Config.getEnableCenterWatermark()==false) {
                CenterTrialPicture.setVisibility(View.GONE);
            }
        }
        if(centerTextWaterMark!=null){
            if (centerTextWaterMark.getParent()==null) {
                this.addView(centerTextWaterMark);
            }
            centerTextWaterMark.bringToFront();
        }

    }

    @Override
    public void autoPlayMedia(){
        // Starts every video and flash object that is set to play by itself; lists never created
        // are skipped.
        if(VideoObjectListV2!=null){
            for (VideoObjectInterface videoObject:VideoObjectListV2) {
                videoObject.AutoPlay();
            }
        }

        if(FlashObjectList!=null){
            for (FlashObject flashObject:FlashObjectList) {
                flashObject.AutoPlay();
            }
        }
    }

    @Override
    public void autoPlayMovie(){

        // Same as autoPlayMedia but for videos only.
        if(VideoObjectListV2!=null){
            for (VideoObjectInterface videoObject:VideoObjectListV2) {
                videoObject.AutoPlay();
            }
        }
    }

    /**
     * Does nothing when animation is off; with a group the group resets itself, otherwise each
     * base whiteboard object resets its own animation.
     */
    public void resetAnimation(){
        if(!Config.enableAnimation) { return; }


        if(animationGroup!=null){
            animationGroup.reset();
        }else {
            for (int i = 0; i < whiteBoardObjectList.size(); i++) {
                if (whiteBoardObjectList.get(i) instanceof WhiteBoardObjectBase) {
                    ((WhiteBoardObjectBase) whiteBoardObjectList.get(i)).resetAnimation();
                }
            }
        }
    }

    public void deviceShakeBegan(){
        // Sends the shake trigger to every child that can animate; a child that fails is skipped.
        for (int i=0;i<this.getChildCount();i++ ) {
            try {
                if (this.getChildAt(i) instanceof AnimationObject) {
                    ((AnimationObject) this.getChildAt(i)).startAnimation("Shake");
                }
            }catch (Exception e){
            }
        }
    }

    //吹氣遊戲 blow
    public void playBlowAnimation(){
        // Sends the blow trigger to every child that can animate; a child that fails is skipped.
        for (int i=0;i<this.getChildCount();i++ ) {
            try {
                if (this.getChildAt(i) instanceof AnimationObject) {
                    ((AnimationObject) this.getChildAt(i)).startAnimation("Blow");
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Sends the play trigger to every child that can animate, when animation is enabled.
     */
    public void playAnimation(){
        if(!Config.enableAnimation) { return; }


        Log.i(DEV,page+" playAnimation");
        for (int i=0;i<this.getChildCount();i++ ) {
            try {
                if (this.getChildAt(i) instanceof AnimationObject) {
                    ((AnimationObject) this.getChildAt(i)).startAnimation("Play");
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Jumps the first set with this identifier to its final state and, when it is sequenced,
     * advances the played sequence by one.
     */
    public void skipAnimationSet(String Identifier){
        if(!Config.enableAnimation) { return; }

        if(animationGroup!=null){
            if( animationGroup.animationSetArray==null){
                return;
            }

            for(int setIndex=0;setIndex<animationGroup.animationSetArray.size();setIndex++){

                AnimationSet thisSet =animationGroup.animationSetArray.get(setIndex);

                if( thisSet.getIdentifier().equals(Identifier))
                {

                    playAnimationWithAnimationSet(thisSet,true,null);

                    if(thisSet.getSequence()!=-1) {
                        animationGroup._animationPlayedSequence++;
                    }
                    break;
                }

            }


        }
    }

    /**
     * Closes any open attached file and then opens the file that follows the given identifier in
     * fileItemList. An empty identifier opens the first item; for A, B, C and identifier B, C
     * opens. When the identifier is the last item nothing opens, and the playing flag is left
     * raised. The list must not be empty.
     */
    public void playAdditionalFileObject(ArrayList<String> fileItemList,String Identifier){
         closeAdditionalFileObject();
         isPlayingAdditionalFileObject =true;

            // The flag was just raised, so in practice only a missing whiteboard list ends the
            // call here.
            if(whiteBoardObjectList==null ||  !isPlayingAdditionalFileObject){
                isPlayingAdditionalFileObject =false;
               return;
            }



            //start after the last occurrence of Identifier in the list
            int index=0;
            if(!Identifier.isEmpty()) {
                index = 0;
                for (int i = 0; i < fileItemList.size(); i++) {

                    if (fileItemList.get(i).equals(Identifier)) {
                        if (i == fileItemList.size() - 1) {
                            return;
                        } else {
                            index = i + 1;
                        }
                    }
                }
            }
            for (int i = 0; i < whiteBoardObjectList.size(); i++) {
                // Opens the first attached file object whose Identifier matches the chosen item
                // and stops; the flag is checked on every pass.
                if (whiteBoardObjectList.get(i) instanceof AdditionalFileObject && isPlayingAdditionalFileObject) {
                    AdditionalFileObject additionalFileObject =  ((AdditionalFileObject) whiteBoardObjectList.get(i));
                    if (additionalFileObject.Identifier.equals(fileItemList.get(index)) && isPlayingAdditionalFileObject ) {
                        additionalFileObject.isShowPlayingState=true;
                        additionalFileObject.openAdditionalFileBySequensePlay(false, fileItemList);
                        break;

                    }else if(!isPlayingAdditionalFileObject){
                        break;
                    }
                }else if(!isPlayingAdditionalFileObject){
                    break;
                }
            }


    }

    /**
     * Closes every attached file object that is open; the list may be missing.
     */
    public void closeAdditionalFileObject(){
        if(whiteBoardObjectList!=null) {
            for (int i = 0; i < whiteBoardObjectList.size(); i++) {
                if (whiteBoardObjectList.get(i) instanceof AdditionalFileObject) {

                       if(((AdditionalFileObject) whiteBoardObjectList.get(i)).isOpening) {
                           ((AdditionalFileObject) whiteBoardObjectList.get(i)).closeAdditionalFile(false);
                       }

                }
            }
        }
    }

    /**
     * Needs animationGroup to be set; returns the playing flag of the first set with this
     * identifier, or false.
     */
    public boolean isAnimationPlaying(String identifier){
        boolean result=false;


        if(animationGroup.animationSetArray==null){
            return result;
        }
        for(int setIndex=0;setIndex<animationGroup.animationSetArray.size();setIndex++){

            AnimationSet thisSet =animationGroup.animationSetArray.get(setIndex);

            if( thisSet.getIdentifier().equals(identifier)) {

                result=thisSet.isPlaying;
                break;
            }

        }


        return result;
    }

    /**
     * Plays one set by identifier unless it is already playing. Every earlier sequence first has
     * its first matching set jumped to the end, then the set plays and the played counter moves
     * past it: a set with sequence 3 finishes sets 0 to 2, plays, and leaves the counter at 4. An
     * unsequenced set at -1 skips nothing and leaves the counter at -1.
     */
    public void playAnimationSet(String identifier){
        if(!Config.enableAnimation) { return; }

        if(animationGroup!=null){
            if( animationGroup.animationSetArray==null){
            return;
            }
            Log.i(DEV,page+" animationGroup.animationSetArray size = "+animationGroup.animationSetArray.size());



            for(int setIndex=0;setIndex<animationGroup.animationSetArray.size();setIndex++){

                AnimationSet thisSet =animationGroup.animationSetArray.get(setIndex);

                Log.d(DEV,"Set Identifier="+thisSet.getIdentifier());
                if( (thisSet.getIdentifier().equals(identifier)) && !thisSet.isPlaying ) {

                    //skip the sets with an earlier sequence first
                    thisSet.isPlaying=true;
                    for(int skipSequence=0;skipSequence<thisSet.getSequence();skipSequence++) {
                        Log.d("1118","sequence="+skipSequence);
                        for (int i = 0; i < animationGroup.animationSetArray.size(); i++) {
                            AnimationSet checkSkipSet = animationGroup.animationSetArray.get(i);
                            if(checkSkipSet.getSequence()==skipSequence){
                                Log.d("1118","skip="+checkSkipSet.getSequence()+"  "+checkSkipSet.getIdentifier());
                                playAnimationWithAnimationSet(checkSkipSet,true,null);
                                break;
                            }
                        }
                    }

                    playAnimationWithAnimationSet(thisSet,false,null);



                    animationGroup._animationPlayedSequence=thisSet.getSequence();
                    if(thisSet.getSequence()!=-1) {
                        animationGroup._animationPlayedSequence++;
                    }

                    break;
                }

            }

        }
    }

    /**
     * 依照設定 決定動畫播放時怎麼作
     */
    public void autoPlayAnimation() {
        if (!jalsanor.hamastars.ebook.Loader.Config.enableAnimation) {
            return;
        }
        Log.i(DEV,page+ " autoPlayAnimation");
        //有AnimationGroup時找出下一個自動播放的動畫，否則交由各物件自行播放
        if(animationGroup != null){
            //沒有動畫設定
            if(animationGroup.animationSetArray == null){
                return;
            }
            Log.i(DEV,page+ " animationGroup.animationSetArray size = " + animationGroup.animationSetArray.size());
            // Takes the first Auto set that is unsequenced or whose sequence equals the played
            // counter. If the group is still animating and that set waits for all to complete,
            // nothing starts. Otherwise the set is queued after its start time, 1.5 s becoming a
            // 1500 ms delay, and the counter advances; one call starts at most one set.
            for (int i = 0; i < animationGroup.animationSetArray.size(); i++) {
                AnimationSet animationSet = animationGroup.animationSetArray.get(i);
                Log.i(DEV,page+ " "+animationSet.getStartType()+ ", " + animationSet.getSequence() + " " + animationGroup._animationPlayedSequence);
                if (animationSet.getStartType().equals("Auto") && (animationSet.getSequence() == -1 || (animationSet.getSequence() >= 0 && animationSet.getSequence() == animationGroup._animationPlayedSequence))) {
                    Log.i(DEV,page+ " isAnimating=" + animationGroup.isAnimating());
                    if (animationGroup.isAnimating() && animationSet.waitAllComplete()) {
                        break;
                    } else {
                        Log.i(DEV,page+ " start PlayAnimation");
                        preAnimationSet = animationSet;
                        // Repeat -1 queues every time; a positive repeat queues and counts down,
                        // so 2 plays on two calls; at 0 nothing is queued, though the counter
                        // still advances.
                        if ((animationSet.repeat - 1 >= 0) || (animationSet.repeat == -1)) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = animationSet;
                            animationHandler.sendMessageDelayed(message, (long)(animationSet.getStartTime() * 1000.0F));
                            if(animationSet.repeat>0)
                                animationSet.repeat --;
                        }
                        if (animationSet.getSequence() != -1) {
                            animationGroup._animationPlayedSequence++;
                        }
                        break;
                    }
                }
            }
        }else{
            // Without a group, each object gets the Auto trigger; objects that are not animation
            // objects throw a cast error, which is ignored.
            for(int i=0; i < whiteBoardObjectList.size(); i++){
                try {
                    ((AnimationObject) whiteBoardObjectList.get(i)).startAnimation("Auto");
                }catch(Exception e){

                }
            }
        }
    }

    /**
     * 尋找需要microphone的whiteboard物件，有的話就開啟microphone
     */
    public void autoStartMicrophone() {
        // Starts the microphone once if any base whiteboard object asks for it; other objects are
        // skipped through the caught cast error.
        for (int num = 0; num < this.whiteBoardObjectList.size(); num++) {
            try {
                WhiteBoardObjectBase whiteBoardObject = (WhiteBoardObjectBase)this.whiteBoardObjectList.get(num);
                if (whiteBoardObject.needMicrophone) {
                    Main.controller.microphoneStart();
                    break;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 尋找需要重力感應器的whiteboard物件，有的話就開啟感應器
     */
    public void autoStartSensor() {
        // Starts the gravity sensor once if any base whiteboard object asks for it, in the same
        // way.
        for (int num = 0; num < this.whiteBoardObjectList.size(); num++) {
            try {
                WhiteBoardObjectBase whiteBoardObject = (WhiteBoardObjectBase)this.whiteBoardObjectList.get(num);
                if (whiteBoardObject.needSenser) {
                    Main.controller.gravitySensorStart();
                    break;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 檢查此群組tag是否還有可以執行的動畫，動畫正在播放中也回傳true
     */
    public boolean hasNextGroupAnimation(String groupTag) {
        // With a group this needs animationSetArray to be set. It returns true as soon as the
        // group is animating, though only when at least one set exists, or when a Group set with
        // this tag is unsequenced or next in sequence.
        if (animationGroup != null) {
            for (int i = 0; i < animationGroup.animationSetArray.size(); i++) {
                AnimationSet animationSet = animationGroup.animationSetArray.get(i);
                Log.i(DEV,page+ " "+animationSet.getStartType()+ ", " + animationSet.getSequence() + " " + animationGroup._animationPlayedSequence);
                if (animationGroup.isAnimating()) {
                    return true;
                }
                if (animationSet.getStartType().equals("Group") &&
                        animationSet.getGroupIdentifier().equals(groupTag) &&
                        (animationSet.getSequence() == -1 || (animationSet.getSequence() >= 0 && animationSet.getSequence() == animationGroup._animationPlayedSequence))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 依照TAG執行tag動畫
     */
    public void groupPlayAnimation(String groupTag, Point tapTag) {
        if (!jalsanor.hamastars.ebook.Loader.Config.enableAnimation) {
            return;
        }
        Log.i(DEV,page+ " groupPlayAnimation "+groupTag);
        if(animationGroup != null){
            // A set matches when it starts as Group or Auto, carries this tag and is unsequenced
            // or next in sequence. The tap point must be non-null, since its coordinates are read.
            // The first matching set ends the loop.
            for (int i = 0; i < animationGroup.animationSetArray.size(); i++) {
                AnimationSet animationSet = animationGroup.animationSetArray.get(i);
                //動畫的群組tag 等於 點上的tag ，就執行當前的動畫
                if (((animationSet.getStartType().equals("Group") || animationSet.getStartType().equals("Auto")) && animationSet.getGroupIdentifier().equals(groupTag))
                        && (animationSet.getSequence() == -1 || (animationSet.getSequence() >= 0 && animationSet.getSequence() == animationGroup._animationPlayedSequence))) {
                    // While the group is busy and the set waits: with skipping on, the previous
                    // set jumps to its end and this one is queued; with skipping off nothing
                    // happens.
                    if (animationGroup.isAnimating() && animationSet.waitAllComplete()) {
                        if (jalsanor.hamastars.ebook.Loader.Config.animationSkip) {
                            if (animationGroup.getAnimatingObject() != null && preAnimationSet != null) {
                                for (int k = 0; k < preAnimationSet.animationListArray.size(); k++) {
                                    AnimationList animationList = preAnimationSet.animationListArray.get(k);
                                    Object obj = getObjectWithIdentifier(animationList.getWhiteboardObjectIdentifier());
                                    if (obj != null && obj instanceof WhiteBoardObjectBase) {
                                        ((WhiteBoardObjectBase) obj).playAnimationWithAnimationListImmediateToFinal(animationList);
                                    }
                                }
                            }
                            preAnimationSet = animationSet;
                            if ((animationSet.repeat - 1 >= 0) ||(animationSet.repeat == -1)) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = animationSet;
                                // The tap position rides in arg1 and arg2; animationHandler uses
                                // it only when both are non-zero.
                                message.arg1 = tapTag.x;
                                message.arg2 = tapTag.y;
                                animationHandler.sendMessageDelayed(message, (long)(animationSet.getStartTime() * 1000.0F));
                                if(animationSet.repeat>0)
                                    animationSet.repeat --;
                            }
                            if (animationSet.getSequence() != -1) {
                                animationGroup._animationPlayedSequence++;
                            }
                        }
                        break;
                    } else {
                        Log.i(DEV,page+ " animationSet.repeat="+animationSet.repeat);
                        preAnimationSet = animationSet;
                        if ((animationSet.repeat - 1 >= 0) ||(animationSet.repeat == -1)) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = animationSet;
                            message.arg1 = tapTag.x;
                            message.arg2 = tapTag.y;
                            animationHandler.sendMessageDelayed(message, (long)(animationSet.getStartTime() * 1000.0F));
                            if(animationSet.repeat>0)
                                animationSet.repeat --;
                        }
                        if (animationSet.getSequence() != -1) {
                            animationGroup._animationPlayedSequence++;
                        }
                        break;
                    }
                }else{
                    // With skipping on, every set that does not match jumps the previous set to
                    // its end again while something is animating, so a tap finishes the running
                    // set before the matching one starts.
                    if(jalsanor.hamastars.ebook.Loader.Config.animationSkip) {
                        Log.e(DEV,"aaa  " + animationSet.getSequence() + " "+ (animationGroup._animationPlayedSequence-1));
                        //上一組動畫還在播放時，直接跳到結束狀態
                        if (animationGroup.getAnimatingObject() != null && preAnimationSet != null) {
                            if (jalsanor.hamastars.ebook.Loader.Config.animationSkip) {
                                for (int k = 0; k < preAnimationSet.animationListArray.size(); k++) {
                                    AnimationList animationList = preAnimationSet.animationListArray.get(k);
                                    Object obj = getObjectWithIdentifier(animationList.getWhiteboardObjectIdentifier());
                                    if (obj != null && obj instanceof WhiteBoardObjectBase) {
                                        Log.d(DEV,"playAnimationWithAnimationListImmediateToFinal");
                                        ((WhiteBoardObjectBase) obj).playAnimationWithAnimationListImmediateToFinal(animationList);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }else{
            // Without a group, each object gets the group trigger; objects that cannot animate are
            // skipped.
            for(int i=0; i < whiteBoardObjectList.size(); i++){
                try {
                    ((AnimationObject) whiteBoardObjectList.get(i)).startGroupAnimation(groupTag);
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Broadcasts the set for screen sync and hands each animation list to the whiteboard object
     * with the same identifier. When the set waits for all, the group's tracking list is replaced,
     * which needs animationGroup, and every object started is recorded in it. The jump flag sends
     * objects straight to their end state; otherwise a click-started set passes the touch point.
     */
    public void playAnimationWithAnimationSet(AnimationSet animationSet, boolean immediateToFinal, Point touchPoint) {
        if (!jalsanor.hamastars.ebook.Loader.Config.enableAnimation) {
            return;
        }
        //傳遞給各個對象

        if (animationSet.attributes.containsKey("Identifier")) {
            sendScreenSyncMessagePlayAnimation(animationSet.attributes.get("Identifier").toString());
        }
        if (animationSet.waitAllComplete()) {
            animationGroup.animationObjectArray = null;
            animationGroup.animationObjectArray = new ArrayList<>();
        }
        for (int i = 0; i < animationSet.animationListArray.size(); i++) {
            AnimationList animationList = animationSet.animationListArray.get(i);
            Object obj = getObjectWithIdentifier(animationList.getWhiteboardObjectIdentifier());
            if (obj != null) {
                if (obj instanceof WhiteBoardObjectBase) {
                    WhiteBoardObjectBase whiteBoardObject = (WhiteBoardObjectBase)obj;
                    if (immediateToFinal) {
                        Log.d(DEV,"playAnimationWithAnimationListImmediateToFinal");
                        whiteBoardObject.playAnimationWithAnimationListImmediateToFinal(animationList);
                    } else {
                        if (animationSet.getPlayFromClick()) {
                            whiteBoardObject.playAnimationWithAnimationList(animationList, touchPoint,animationSet );
                        } else {
                            whiteBoardObject.playAnimationWithAnimationList(animationList, null, animationSet);
                        }
                    }
                    if (animationSet.waitAllComplete()) {
                        animationGroup.animationObjectArray.add(whiteBoardObject);
                    }
                } else {
                    Log.e(DEV,"obj is exist, animation whiteboardObject " + animationList.getWhiteboardObjectIdentifier() + " not found");
                }
            } else {
                Log.e(DEV,"obj is null, animation whiteboardObject " + animationList.getWhiteboardObjectIdentifier() + " not found");
            }
        }
    }

    /**
     * Both branches stop every object that can animate; with a group the group is reset first.
     */
    public void stopAnimation() {
        if (animationGroup != null) {
            animationGroup.reset();
            for(int i=0; i < whiteBoardObjectList.size(); i++){
                try {
                    ((AnimationObject) whiteBoardObjectList.get(i)).stopAnimation();
                }catch(Exception e){

                }
            }
        }else{
            for(int i=0; i < whiteBoardObjectList.size(); i++){
                try {
                    ((AnimationObject) whiteBoardObjectList.get(i)).stopAnimation();
                }catch(Exception e){

                }
            }
        }
    }

    /**
     * Searches only base whiteboard objects in whiteBoardObjectList and returns the first
     * identifier match, so objects that exist only in the interaction list are not found.
     */
    public Object getObjectWithIdentifier(String identifier) {
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof WhiteBoardObjectBase) {
                if (((WhiteBoardObjectBase) this.whiteBoardObjectList.get(i)).getIdentifier().equals(identifier)) {
                    return this.whiteBoardObjectList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Null when no video list was ever created; otherwise the layout parameters of each video of
     * the two known classes, in list order.
     */
    @Override
    public List<RelativeLayout.LayoutParams> getVideoPosition()
    {

        if(VideoObjectListV2 != null) {

            List<RelativeLayout.LayoutParams> videoPositionList = new ArrayList<>();

            for(VideoObjectInterface videoObjectInterface : VideoObjectListV2) {
                if(videoObjectInterface instanceof VideoObjectV2) {
                    videoPositionList.add((RelativeLayout.LayoutParams) ((VideoObjectV2) videoObjectInterface).getLayoutParams());
                } else if(videoObjectInterface instanceof VideoObjectV3) {
                    videoPositionList.add((RelativeLayout.LayoutParams) ((VideoObjectV3) videoObjectInterface).getLayoutParams());
                }
            }

            return videoPositionList;
        } else {
            return null;
        }
    }

    @Override
    public void stopMedia() {
        // Stops every listed video and flash object; lists never created are skipped.
        if (VideoObjectListV2 != null) {
            for (VideoObjectInterface videoObjectInterface : VideoObjectListV2) {
                videoObjectInterface.stopVideo();
            }
        }

        if (FlashObjectList != null) {
            for (FlashObject flashObject : FlashObjectList) {
                flashObject.stopVideo();
            }
        }
    }

    @Override
    public void releaseVideo() {
        // When videos are rescaled instead of recreated, nothing is released here.
        if (VideoObjectListV2 != null) {
            for (VideoObjectInterface videoObjectInterface : VideoObjectListV2) {


                if (Config.VideoReScale) {
                    // do nothing
                } else {
                    videoObjectInterface.release();
                }

            }
        }
    }

    @Override
    public void releaseMedia() {
        // Releases every video and flash object whatever the rescale setting.
        if (VideoObjectListV2 != null) {
            for (VideoObjectInterface videoObjectInterface : VideoObjectListV2) {
                videoObjectInterface.release();
            }
        }

        if (FlashObjectList != null) {
            for (FlashObject flashObject : FlashObjectList) {
                flashObject.release();
            }
        }
    }

    @Override
    public void releaseAdditionalObject() {

        // Releases attached-file objects that are direct children only.
        for (int i = 0; i < this.getChildCount(); i++) {

            if (this.getChildAt(i) instanceof AdditionalFileObject) {
                Log.d(DEV,"release AdditionalFileObject 加在ImageSection的View");
                ((AdditionalFileObject) this.getChildAt(i)).release();
            }

        }
    }

    @Override
    public void reStoreObject()
    {
        // Resets every mask and erasing picture on the page.
        for(int i = 0 ; i < this.getChildCount() ; i++)
        {
            if(this.getChildAt(i) instanceof MaskObject)
            {
                ((MaskObject)this.getChildAt(i)).restore();
            }
            else if(this.getChildAt(i) instanceof ErasingPictureObject)
            {
                ((ErasingPictureObject)this.getChildAt(i)).restore();
            }
        }
    }

    public void releaseTextViewObject() {
        if (TextViewObjectList != null) {
            for (TextViewObject textViewObject : TextViewObjectList) {
                textViewObject.release();
            }
        }
    }

    /**
     * Broadcasts only when screen sync is on and this device is the sender or an observable peer.
     */
    public void sendScreenSyncMessagePlayAnimation(String identifier) {
        if (Config.screenSynchronousEnable) {
            if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
                Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessagePlayAnimation, identifier);
            }
        }
    }

    /**
     * Cancels and clears the controller's shared timer when one exists.
     */
    public void stopScreenShotTimer() {
        if (Main.controller.screenShotTimer != null) {
            Main.controller.screenShotTimer.cancel();
            Main.controller.screenShotTimer.purge();
            Main.controller.screenShotTimer = null;
        }
    }

    /**
     * Sends this page's note data to peers as a sender or an observable peer. When the screenshot
     * button exists and its state is Send, any pending timer is replaced by one that fires after
     * 600 ms, so two edits 300 ms apart produce a single screenshot 600 ms after the second.
     */
    public void sendSinglePageNote() {
        Log.d(DEV,"sendSinglePageNote");
        if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
            String singlePageNote = Main.controller.getSinglePageNoteStringbyList(save(), page);
            Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageSyncPageNote, singlePageNote);
            if (Main.controller.buttonController.screenshotImageButton != null) {
                Log.d(DEV,"sendSinglePageNote screenShotState=" + Main.controller.getScreenShotState());
                if (Main.controller.getScreenShotState() == GlobalSetting.ScreenShotState.Send) {
                    Log.d(DEV,"sendSinglePageNote Main.controller.screenShotState=" + Main.controller.getScreenShotState());
                    stopScreenShotTimer();
                    Main.controller.screenShotTimer = new Timer(true);
                    Main.controller.screenShotTimer.schedule(new screenShotTimerTask(), 600, 10 * 1000);
                }
            }
        }
    }

    /**
     * Runs on the timer's own thread, so it only posts to the handler that does the work on the UI
     * thread.
     */
    public class screenShotTimerTask extends TimerTask { // 定時觸發螢幕截圖
        @Override
        public void run() {
            screenShotTimerTaskHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Looks only at attached-file, introduction and hyperlink objects, returning the first with
     * this identifier, or null.
     */
    public Object getWhiteBoardObjectByObjectID(String objectID) {
        for (int i = 0; i < whiteBoardObjectList.size(); i++) {
            Object obj = whiteBoardObjectList.get(i);
            if (obj instanceof AdditionalFileObject) {
                AdditionalFileObject additionalFileObject = (AdditionalFileObject)obj;
                if (additionalFileObject.Identifier.equals(objectID)) {
                    return obj;
                }
            } else if (obj instanceof IntroductionObject) {
                IntroductionObject introductionObject = (IntroductionObject)obj;
                if (introductionObject.Identifier.equals(objectID)) {
                    return obj;
                }
            } else if(obj instanceof HyperLinkObject){
                HyperLinkObject hyperLinkObject = (HyperLinkObject)obj;
                if(hyperLinkObject.identifier.equals(objectID)){
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * The open state of the first attached-file object with this identifier; false when none
     * matches.
     */
    public boolean getAdditionalFileObjectState(String Identifier) {
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof AdditionalFileObject) {
                AdditionalFileObject additionalFileObject = (AdditionalFileObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(additionalFileObject.Identifier)) {
                        return additionalFileObject.isOpening;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Opens every matching attached file that is closed; an empty identifier does nothing and
     * errors are ignored.
     */
    public void openAdditionalFileObject(String Identifier) {
        if (Identifier.equals("")) {
            return;
        }
        Log.d(DEV,DEV + ".openAdditionalFileObject Identifier = " + Identifier);
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof AdditionalFileObject) {
                AdditionalFileObject additionalFileObject = (AdditionalFileObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(additionalFileObject.Identifier)) {
                        if (additionalFileObject.isOpening == false) {
                            additionalFileObject.openAdditionalFile(false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Closes every matching attached file that is open; an empty identifier does nothing.
     */
    public void closeAdditionalFileObject(String Identifier) {
        if (Identifier.equals("")) {
            return;
        }
        Log.d(DEV,DEV +  ".closeAdditionalFileObject Identifier = " + Identifier);
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof AdditionalFileObject) {
                AdditionalFileObject additionalFileObject = (AdditionalFileObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(additionalFileObject.Identifier)) {
                        if (additionalFileObject.isOpening) {
                            additionalFileObject.closeAdditionalFile(false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The visible flag of the first introduction with this identifier; false when the identifier
     * is empty or unknown.
     */
    public boolean getIntroductionObjectState(String Identifier) {
        if (Identifier.equals("")) {
            return false;
        }
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof IntroductionObject) {
                IntroductionObject introductionObject = (IntroductionObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(introductionObject.Identifier)) {
                        return introductionObject.visible;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Opens the first introduction with this identifier; the flag says whether the request came
     * from screen sync.
     */
    public void openIntroductionObject(String Identifier, boolean fromScreenSync) {
        if (Identifier.equals("")) {
            return;
        }
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof IntroductionObject) {
                IntroductionObject introductionObject = (IntroductionObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(introductionObject.Identifier)) {
                        introductionObject.openIntroductionViewVer3(fromScreenSync);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Closes the first introduction with this identifier.
     */
    public void closeIntroductionObject(String Identifier, boolean fromScreenSync) {
        if (Identifier.equals("")) {
            return;
        }
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof IntroductionObject) {
                IntroductionObject introductionObject = (IntroductionObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(introductionObject.Identifier)) {
                        introductionObject.closeIntroductionViewVer3(fromScreenSync);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Always a note: it is listed as a user object, recorded as an undoable step, rescaled and
     * counted for the thumbnail hint. No sync or page note is sent here.
     */
    public AnnotationObjectV2 addAnnotationObject(List<PointF> pointArray) {
        AnnotationObjectV2 annotationObject = new AnnotationObjectV2(context);
        annotationObject.setImageSection(this);
        annotationObject.initialFromUserCreate(layoutParams.width, layoutParams.height, pointArray);
        this.addViewByLayer(annotationObject, annotationObject.attributeDictionary);
        this.userCreateObjectList.add(annotationObject);
        Main.controller.addCreateStep(annotationObject);
        annotationObject.reScaling(layoutParams.width, layoutParams.height);
        this.updateGalleryImageByNotes();
        return annotationObject;
    }

    /**
     * In edit mode the stroke becomes part of the page, with no undo step or sync. Otherwise it is
     * a note: recorded as a step, sent through dual sync or as a page note, rescaled, counted,
     * and, when recording is on outside the bookcase, uploaded as a Brush record with type code 3.
     */
    public void addBrushObject(List<PointF> tempPoints) {
        BrushObject bo = new BrushObject(this.context);
        bo.initialFromUserCreate(this.layoutParams.width, this.layoutParams.height, tempPoints, Main.controller.drawColor);
        addViewByLayer(bo, bo.attributeDictionary);
        if (GlobalSetting.isEditBook) {
            this.whiteBoardObjectList.add(bo);
            this.whiteboardObjectDictionaryArray.add(bo.attributeDictionary);
        } else {
            this.userCreateObjectList.add(bo);
            Main.controller.addCreateStep(bo);
            if (GlobalSetting.isDualSyncEnabled) {
                Main.controller.dualSyncController.sendCurrentActionWithDictionary(GlobalSetting.SyncAction.draw, bo.attributeDictionary);
            } else {
                sendSinglePageNote();
            }
            bo.reScaling(this.layoutParams.width, this.layoutParams.height);
            updateGalleryImageByNotes();
            if (Config.TinCanRecode) {
                if (!FliperBookCase.IsGoEzB_BookCase) {
                    upLoadTinCanRecode("Create", "Brush", Main.controller.CurrentSlice, 3);
                }
            }
        }
    }

    /**
     * Always a note: after creating it, the tool state and the paste and text-box buttons are
     * reset. The sticky's dictionary must hold StickyViewType when recording is on, since it picks
     * code 1 for text stickies and 2 for drawn ones.
     */
    public StickyObject addSticky(int width, int height) {
        StickyObject sticky = new StickyObject(this.context);
        sticky.initial(this.layoutParams.width, this.layoutParams.height, width, height);
        sticky.setImageSection(this);
        addViewByLayer(sticky, sticky.attributeDictionary);
        this.userCreateObjectList.add(sticky);
        Main.controller.addCreateStep(sticky);
        Utility.clearBookTouchState();
        if (Main.controller.buttonController.pasteButton != null) {
            Main.controller.buttonController.pasteButton.changeToUnPressedImage();
        }
        if (Main.controller.buttonController.textboxButton != null) {
            Main.controller.buttonController.textboxButton.changeToUnPressedImage();
        }
        if (GlobalSetting.isDualSyncEnabled) {
            Main.controller.dualSyncController.sendCurrentActionWithDictionary(GlobalSetting.SyncAction.stickyDraw, sticky.attributeDictionary);
        } else {
            sendSinglePageNote();
        }
        updateGalleryImageByNotes();
        if (Config.TinCanRecode) {
            if (!FliperBookCase.IsGoEzB_BookCase) {
                if (sticky.attributeDictionary.get("StickyViewType").equals("stickyText")) {
                    upLoadTinCanRecode("Create", "TextSticky", Main.controller.CurrentSlice, 1);
                } else {
                    upLoadTinCanRecode("Create", "Sticky", Main.controller.CurrentSlice, 2);
                }
            }
        }
        return sticky;
    }

    /****************************************************************************************
     * begin webSearch
     ****************************************************************************************/
    public void addWebSearch(int x, int y, String keyword, String engine) {
        // In edit mode the search box becomes part of the page; otherwise it is a note sent as a
        // page note, without an undo step.
        WebSearchObject webSearchObject = new WebSearchObject(this.context, this);
        webSearchObject.initial(this.layoutParams.width, this.layoutParams.height, x, y, keyword, engine);
        addViewByLayer(webSearchObject, webSearchObject.attributeDictionary);
        if (GlobalSetting.isEditBook) {
            this.whiteBoardObjectList.add(webSearchObject);
            this.whiteboardObjectDictionaryArray.add(webSearchObject.attributeDictionary);
        } else {
            this.userCreateObjectList.add(webSearchObject);
            sendSinglePageNote();
            updateGalleryImageByNotes();
        }
    }

    /**
     * The rectangle the user dragged becomes the bounds, with a fresh random identifier. An undo
     * step is recorded before the mode decides whether it is page content or a note.
     */
    public void addEditTextObject(Rect rect) {
        HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
        attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.EditTextObjectFormatter");
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X", rect.left);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", rect.top);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", rect.width());
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", rect.height());
        attributeDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        attributeDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        attributeDictionary.put("Identifier", UUID.randomUUID().toString());
        EditTextObject editTextObject = new EditTextObject(this.context);
        editTextObject.setImageSection(this);
        editTextObject.setAttributeDictionary(attributeDictionary);
        editTextObject.setParent(this.layoutParams.width, this.layoutParams.height);
        editTextObject.initial(this.layoutParams.width, this.layoutParams.height);
        addViewByLayer(editTextObject, attributeDictionary);
        Main.controller.addCreateStep(editTextObject);
        if (GlobalSetting.isEditBook) {
            this.whiteBoardObjectList.add(editTextObject);
            this.whiteboardObjectDictionaryArray.add(attributeDictionary);
        } else {
            this.userCreateObjectList.add(editTextObject);
            sendSinglePageNote();
            updateGalleryImageByNotes();
        }

    }

    public void addDialogFrameObject() {
        // Only the part after the last slash is stored as the file name.
        String pictureFileName = Main.controller.externalPicturePath
                .substring(Main.controller.externalPicturePath.lastIndexOf("/") + 1);
        // the dialog frame is half of the screen's shorter side
        int smallestSize = Math.min(Config.ScreenWidth, Config.ScreenHeight) / 2;
        // Inner inset unit, 28 dp-scaled: with a ratio of 2 it is 56, so the text area starts 84
        // px in and is 168 px narrower than the frame.
        int insideGap = (int) ((float) CheckDeviceLayout.scaledRatioByDpi() * 28f);

        HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
        attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.DialogFrameObjectFormatter");
        // Centred on the page: a 400 px frame on a 1000 by 700 page starts at 300, 150, and a 1280
        // by 800 screen gives a 400 wide, 326 tall frame.
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X", this.layoutParams.width / 2 - (smallestSize / 2));
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", this.layoutParams.height / 2 - (smallestSize / 2));
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", smallestSize);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", smallestSize * 49 / 60 /* 490 / 600 */);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.EditText.X", insideGap * 1.5);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.EditText.Y", insideGap * 1.5);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.EditText.Width", smallestSize - insideGap * 3);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.EditText.Height", smallestSize * 49 / 60 - insideGap * 3);
        attributeDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        attributeDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        attributeDictionary.put("Identifier", UUID.randomUUID().toString());
        attributeDictionary.put("XFileName", pictureFileName);

        DialogFrameObject dialog = new DialogFrameObject(this.context);
        dialog.setImageSection(this);
        dialog.setAttributeDictionary(attributeDictionary);
        dialog.setParent(this.layoutParams.width, this.layoutParams.height);
        dialog.initial(this.layoutParams.width, this.layoutParams.height);
        addViewByLayer(dialog, attributeDictionary);

        // Added as page content in every mode and marked as unsaved for the controller.
        this.whiteBoardObjectList.add(dialog);
        this.whiteboardObjectDictionaryArray.add(attributeDictionary);
        Main.controller.unsavedExternalUserCreateObjectList.add(dialog);

    }

    /****************************************************************************************
     * begin HyperLink
     ****************************************************************************************/
    public void addHyperLinkObject(int x, int y) {
        // The object is built and its link dialog opened, but nothing here adds it to the page or
        // to any list.
        Main.controller.typeOfHyperlink = GlobalSetting.TypeOfHyperlink.normal.toString();
        HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
        attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.HyperLinkObjectFormatter");
        attributeDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        attributeDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X", x);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", y);
        attributeDictionary.put("BorderStyle", "Solid");
        attributeDictionary.put("BorderColor", "0");
        attributeDictionary.put("BorderWidth", "0.0");
        attributeDictionary.put("Brush", "0");
        attributeDictionary.put("Identifier", UUID.randomUUID().toString());
        attributeDictionary.put("InteractiveType", "PathUrl");
        attributeDictionary.put("TypeOfHyperlink", Main.controller.typeOfHyperlink.toString());
        attributeDictionary.put("PathUrl", "");
        attributeDictionary.put("IsNote", "1");
        attributeDictionary.put("Title", "");

        HyperLinkObject hyperLinkObject = new HyperLinkObject(this.context);
        hyperLinkObject.setAttributeDictionary(attributeDictionary);
        hyperLinkObject.setParent(this.layoutParams.width, this.layoutParams.height);
        hyperLinkObject.initial(this.layoutParams.width, this.layoutParams.height);
        hyperLinkObject.setImageSection(this);
        hyperLinkObject.showHyperlinkInputDialog(false);
    }

    public void addYoutubeHyperLinkObjectNote(int x, int y, String youtubeCode) {
        HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
        attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.HyperLinkObjectFormatter");
        attributeDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        attributeDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X", x);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", y);
        // Half the page wide, 16:9 tall: a 1000 px page gives 500 by 281.
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", this.layoutParams.width / 2);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", this.layoutParams.width / 2 * 9 / 16);
        attributeDictionary.put("BorderStyle", "Solid");
        attributeDictionary.put("BorderColor", "0");
        attributeDictionary.put("BorderWidth", "0.0");
        attributeDictionary.put("Brush", "0");
        attributeDictionary.put("Identifier", UUID.randomUUID().toString());
        attributeDictionary.put("InteractiveType", "PathUrl");
        attributeDictionary.put("TypeOfHyperlink", "youtube");
        attributeDictionary.put("IsNote", "1");
        attributeDictionary.put("PathUrl", youtubeCode);

        HyperLinkObject hyperLinkObject = new HyperLinkObject(this.context);
        hyperLinkObject.setAttributeDictionary(attributeDictionary);
        hyperLinkObject.setParent(this.layoutParams.width, this.layoutParams.height);
        hyperLinkObject.initial(this.layoutParams.width, this.layoutParams.height);
        hyperLinkObject.setImageSection(this);
        hyperLinkObject.setBackground(null);

        // Shows the thumbnail and play button instead of the web view until playback starts.
        hyperLinkObject.getWebView().setVisibility(View.INVISIBLE);
        hyperLinkObject.getYoutubePlayerThumbnail().setVisibility(View.VISIBLE);
        hyperLinkObject.getPlayingButton().setVisibility(View.VISIBLE);

        addViewByLayer(hyperLinkObject, attributeDictionary);
        this.userCreateObjectList.add(hyperLinkObject);

        Utility.clearBookTouchState();
        if (Main.controller.buttonController.addHyperlinkButton != null) {
            Main.controller.buttonController.addHyperlinkButton.changeToUnPressedImage();
        }
        sendSinglePageNote();
        updateGalleryImageByNotes();
    }

    /**
     * Offers one source; choosing it reserves a .dat path named after the current slice with a
     * random identifier, stores it and the tap point on the controller, and starts the picker with
     * a request code that depends on the tool. For other tools no picker starts, but the dialog
     * still closes.
     */
    public void showImportPictureDialog(final int x, final int y, final GlobalSetting.CurrentTouchState state) {
        Utility.clearBookTouchState();
        final AlertDialog dialog = new AlertDialog.Builder(this.context).create();
        dialog.setTitle(Config.StringsDic.get("imageSource"));
        LinearLayout dialogLayout = new LinearLayout(this.context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setBackgroundColor(Color.WHITE);

        TextView lbDesc = new TextView(this.context);
        lbDesc.setText(Config.StringsDic.get("mediaLibrary"));
        lbDesc.setTextColor(Color.BLACK);
        lbDesc.setGravity(Gravity.CENTER);
        lbDesc.setPadding(25, 15, 25, 15);
        lbDesc.setTextSize(25);
        lbDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String directoryPath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
                File tempFile;
                tempFile = new File(directoryPath + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
                Main.controller.externalPicturePath = tempFile.getAbsolutePath();

                Main.controller.externalPictureX = x;
                Main.controller.externalPictureY = y;

                Intent intent = new Intent(Config.PackageName + ".ACTION_PICK");
                if (state.equals(GlobalSetting.CurrentTouchState.importPic)) {
                    ((Activity) ImageSection.this.context).startActivityForResult(intent, 200);
                } else if (state.equals(GlobalSetting.CurrentTouchState.erasingPicture)) {
                    ((Activity) ImageSection.this.context).startActivityForResult(intent, 206);
                }
                dialog.cancel();
            }
        });

        dialogLayout.addView(lbDesc);
        dialog.setView(dialogLayout);
        dialog.show();
    }

    public void addImportByCloudMaterial(int x, int y) {
        // The tap point is kept so the chosen material can be placed there.
        Main.controller.externalPictureX = x;
        Main.controller.externalPictureY = y;

        Main.controller.cloudmaterialView.setVisibility(View.VISIBLE);
        Main.controller.cloudmaterialView.imageSection = this;
        Main.controller.cloudmaterialView.start();

    }

    public void selecteRotationPictureToAddWhiteBoard(int x, int y) {
        // The tap point is kept on the controller so the object built from the picked pictures can
        // be centred on it.
        Main.controller.externalPictureX = x;
        Main.controller.externalPictureY = y;

        Intent intent = new Intent(Config.PackageName + ".ACTION_MULTIPLE_PICK");
        ((Activity) this.context).startActivityForResult(intent, 201);
        Utility.clearBookTouchState();
        Main.controller.buttonController.addRotationObjectButton.changeToUnPressedImage();
    }

    public void selecteSlideShowPictureToAddWhiteBoard(int x, int y) {
        Main.controller.externalPictureX = x;
        Main.controller.externalPictureY = y;

        Intent intent = new Intent(Config.PackageName + ".ACTION_MULTIPLE_PICK");
        ((Activity) this.context).startActivityForResult(intent, 204);
        Utility.clearBookTouchState();
        Main.controller.buttonController.slideShowButton.changeToUnPressedImage();
    }

    public void selectePictureScrollToAddWhiteBoard(int x, int y) {
        Main.controller.externalPictureX = x;
        Main.controller.externalPictureY = y;

        Intent intent = new Intent(Config.PackageName + ".ACTION_MULTIPLE_PICK");
        Log.i(DEV, "Class Name:" + Config.PackageName + ".ACTION_MULTIPLE_PICK");
        ((Activity) this.context).startActivityForResult(intent, 202);
        Utility.clearBookTouchState();
        Main.controller.buttonController.addPictureScrollObjectButton.changeToUnPressedImage();
    }

    /**
     * Copies each picked picture into the resources under a new .dat name, sizes the object from
     * the first picture and centres it on the stored tap point. At least one path is required. The
     * caller's attributes override the defaults.
     */
    public void addRotationObject(String[] picturePath, HashMap<String, Object> attributeDictionary) {
        String directoryPath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
        String[] tempFileName = new String[picturePath.length];

        for (int index = 0; index < picturePath.length; index++) {
            tempFileName[index] = "pic_" + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat";
            FileOperation.copyFile(picturePath[index], directoryPath + tempFileName[index]);
        }
        Rect rect = getPictureSize(directoryPath + tempFileName[0], true);

        HashMap<String, Object> rotationDictionary = new HashMap<String, Object>();
        rotationDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.RotationImageObjectFormatter");
        rotationDictionary.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX - (rect.width() / 2));
        rotationDictionary.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY - (rect.height() / 2));
        rotationDictionary.put("BoundaryPoint.Bounds.Size.Width", rect.width());
        rotationDictionary.put("BoundaryPoint.Bounds.Size.Height", rect.height());
        rotationDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        rotationDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        rotationDictionary.put("Identifier", UUID.randomUUID().toString());
        rotationDictionary.put("Looping", "1");

        rotationDictionary.put("ForeColor", "-16777216");
        rotationDictionary.put("BackColor", "-16777216");
        rotationDictionary.put("Name", "3602");
        rotationDictionary.put("PixelSize", "3");
        rotationDictionary.put("Scale.X", "1.165364583");
        rotationDictionary.put("Scale.Y", "1.165364583");
        rotationDictionary.put("_CustomerCusor", "radioButtonDefault");
        rotationDictionary.put("IsSelected", "0");
        rotationDictionary.put("OrderIndex", "1");
        rotationDictionary.put("Visible", "1");
        rotationDictionary.put("BorderStyle", "Solid");
        rotationDictionary.put("ShapeStyle", "Rectangle");
        rotationDictionary.put("BorderColor", "1526661120");
        rotationDictionary.put("BorderWidth", "3");
        rotationDictionary.put("Brush", "-16777216");

        rotationDictionary.put("Description", "");
        rotationDictionary.put("RectangleOrderIndex", "0");
        rotationDictionary.put("PinchZoom", "0");

        Iterator iterator = attributeDictionary.keySet().iterator();
        while (iterator.hasNext()) {
            Object clazz = iterator.next();
            // Caller values are stored as text, and a null value throws here.
            rotationDictionary.put((String) clazz, attributeDictionary.get(clazz).toString());
        }

        ArrayList<HashMap<String, Object>> xFileNameList = new ArrayList<HashMap<String, Object>>();
        for (String fileName : tempFileName) {
            HashMap<String, Object> tempFile = new HashMap<String, Object>();
            tempFile.put("XFileName", fileName);
            tempFile.put("XFileNameMapping", fileName);
            xFileNameList.add(tempFile);
        }
        rotationDictionary.put("XFileNameList", xFileNameList);

        RotationImageObject ro = new RotationImageObject(this.context);
        ro.setImageSection(this);
        ro.page = this.page;
        ro.setAttributeDictionary(rotationDictionary);
        ro.intital(this.layoutParams.width, this.layoutParams.height);
        addViewByLayer(ro, rotationDictionary);
        this.whiteBoardObjectList.add(ro);
        this.whiteboardObjectDictionaryArray.add(rotationDictionary);
        Main.controller.unsavedExternalUserCreateObjectList.add(ro);
    }

    /**
     * Builds a slideshow the same way as addRotationObject: copied files, size from the first,
     * centred on the tap, and caller attributes override the defaults.
     */
    public void addSlideShowObject(String[] picturePath, HashMap<String, Object> attributeDictionary) {
        String directoryPath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
        String[] tempFileName = new String[picturePath.length];

        for (int index = 0; index < picturePath.length; index++) {
            tempFileName[index] = "pic_" + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat";
            FileOperation.copyFile(picturePath[index], directoryPath + tempFileName[index]);
        }
        Rect rect = getPictureSize(directoryPath + tempFileName[0], true);

        HashMap<String, Object> slideShowDictionary = new HashMap<String, Object>();
        slideShowDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.SlideshowObjectFormatter");
        slideShowDictionary.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX - (rect.width() / 2));
        slideShowDictionary.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY - (rect.height() / 2));
        slideShowDictionary.put("BoundaryPoint.Bounds.Size.Width", rect.width());
        slideShowDictionary.put("BoundaryPoint.Bounds.Size.Height", rect.height());
        slideShowDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        slideShowDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        slideShowDictionary.put("Identifier", UUID.randomUUID().toString());

        slideShowDictionary.put("ForeColor", "-16777216");
        slideShowDictionary.put("BackColor", "-16776961");
        slideShowDictionary.put("Name", "3601");
        slideShowDictionary.put("PixelSize", "3");
        slideShowDictionary.put("Scale.X", "1.181372549020");
        slideShowDictionary.put("Scale.Y", "1.181937172775");
        slideShowDictionary.put("_CustomerCusor", "radioButtonDefault");
        slideShowDictionary.put("IsSelected", "0");
        slideShowDictionary.put("OrderIndex", "1");
        slideShowDictionary.put("Visible", "1");
        slideShowDictionary.put("BorderStyle", "Solid");
        slideShowDictionary.put("ShapeStyle", "Rectangle");
        slideShowDictionary.put("BorderColor", "1526661120");
        slideShowDictionary.put("BorderWidth", "3");
        slideShowDictionary.put("Brush", "-16777216");

        slideShowDictionary.put("Description", "");
        slideShowDictionary.put("RectangleOrderIndex", "0");

        slideShowDictionary.put("Looping", "1");
        slideShowDictionary.put("Cutscenes", "Fadeout");

        Iterator iterator = attributeDictionary.keySet().iterator();
        while (iterator.hasNext()) {
            Object clazz = iterator.next();
            slideShowDictionary.put((String) clazz, attributeDictionary.get(clazz).toString());
        }

        ArrayList<HashMap<String, Object>> xFileNameList = new ArrayList<HashMap<String, Object>>();
        for (String fileName : tempFileName) {
            HashMap<String, Object> tempFile = new HashMap<String, Object>();
            tempFile.put("XFileName", fileName);
            tempFile.put("XFileNameMapping", fileName);
            xFileNameList.add(tempFile);
        }
        slideShowDictionary.put("XFileNameList", xFileNameList);
        SlideshowObject slideShowObject = new SlideshowObject(this.context);
        slideShowObject.imageSection = this;
        slideShowObject.setPage(this.page);
        slideShowObject.setAttributeDictionary(slideShowDictionary);
        slideShowObject.intital(this.layoutParams.width, this.layoutParams.height);
        addViewByLayer(slideShowObject, slideShowDictionary);
        this.whiteBoardObjectList.add(slideShowObject);
        this.whiteboardObjectDictionaryArray.add(slideShowDictionary);
        Main.controller.unsavedExternalUserCreateObjectList.add(slideShowObject);
    }

	/**
	 * Add objects Panorama.
	 * 
	 * @param fileNameList
	 *            Image file paths, one for each side of the panorama.
	 */
	public void addExternalPanoramaObject(String[] fileNameList) {
		// The size is read from the .dat twin of the first file. The side is the shorter edge, so
		// an 800 by 600 picture gives a 600 px square centred on the tap.
		String firstFileName = fileNameList[0];
		// Read the image size.
		Rect rect = getPictureSize(
				firstFileName.substring(0, firstFileName.lastIndexOf(".")) + ".dat", true);
		// Picture Object width, height of 1:1 ratio, on behalf of the three-dimensional object with
		// images.
		int transformRect = Math.min(rect.width(), rect.height());
		HashMap<String, Object> attribute = new HashMap<String, Object>();
		attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.PanoramaObjectFormatter");
		attribute.put("Identifier", UUID.randomUUID().toString()); // object provides the unique
		// identifier.
		// Set the default border color of the object.
		attribute.put("BackColor", "-16776961");
		// Set the x-coordinate to Object Properties.
		attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
				- (transformRect / 2));
		// Set the y coordinate Object Properties.
		attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
				- (transformRect / 2));
		// Set the object width in the Properties;
		attribute.put("BoundaryPoint.Bounds.Size.Width", transformRect);
		// Set the object height in the Properties.
		attribute.put("BoundaryPoint.Bounds.Size.Height", transformRect);
		// Set the object foreground color (player foreground color) in the Properties.
		attribute.put("ForeColor", "255");
		attribute.put("InitialTargetSize.Width", layoutParams.width);
		attribute.put("InitialTargetSize.Height", layoutParams.height);
		attribute.put("Name", "3603");
		attribute.put("PixelSize", "3.0000");
		// Set the zoom factor in the X and Y direction.
		attribute.put("Scale.X", "0.850000000000");
		attribute.put("Scale.Y", "0.848979591837");
		attribute.put("_CustomerCusor", "radioButtonDefault");
		attribute.put("IsSelected", "0");
		attribute.put("OrderIndex", "1");
		// Set the visibility of the object.
		attribute.put("Visible", "0");
		attribute.put("BorderStyle", "Solid");
		attribute.put("ShapeStyle", "Rectangle");
		attribute.put("BorderColor", "255");
		attribute.put("BorderWidth", "12");
		// Set the object fill color. (Player background color)
		attribute.put("Brush", "-16777216");
		attribute.put("Description", "");
		attribute.put("RectangleOrderIndex", "0");
		attribute.put("Size", "1.0000");
		attribute.put("PlayMode", "Auto");
		// Set the object interval auto-play animation
		attribute.put("AutoplayInterval", "500");
		attribute.put("Cutscenes", "None");

		List<HashMap<String, String>> fileNameDictionaryArray = new ArrayList<HashMap<String, String>>();
		String[] sixSidesNames = { "Top", "Bottom", "Front", "Back", "Left", "Right" };
		int index = 0;

		for (String filePath : fileNameList) {
			// Only the first six files are used, one per face in the order listed; fewer files
			// leave the remaining faces without a picture.
			if (index == sixSidesNames.length) {
				break;
			}
			// Set the file name and the side of the panorama it is shown on.
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
			HashMap<String, String> dictionary = new HashMap<String, String>();
			dictionary.put("XFileName", fileName);
			dictionary.put("XFileNameMapping", fileName);
			dictionary.put("Position", sixSidesNames[index]);
			fileNameDictionaryArray.add(dictionary);
			index++;
		}
		attribute.put("XFileNameList", fileNameDictionaryArray);

		PanoramaObject panorama = new PanoramaObject(context);
		panorama.page = page;
		panorama.setAttributeDictionary(attribute);
		panorama.intital(layoutParams.width, layoutParams.height);
		this.addViewByLayer(panorama, attribute);
		this.whiteBoardObjectList.add(panorama);
		this.whiteboardObjectDictionaryArray.add(attribute);
		Main.controller.unsavedExternalUserCreateObjectList.add(panorama);
	}

	/**
	 * Set the added object to track the hand dot
	 * 
	 * @param x
	 * @param y
	 */
	public void addSearchHand(int x, int y) {
		// Marks a search hit at x, y; tapping the marker removes it. It is not registered by
		// layer, so a layer rebuild or releaseSearchObject also removes it.
		searchHintObject = new SearchHandObject(context);
		searchHintObject.setAttributeDictionary(sectionDictionary);
		searchHintObject.setTextPositionDictionaryArrayAttribute(textPositionDictionaryArrayAttribute);
		searchHintObject.initial(layoutParams.width, layoutParams.height, x, y);
		searchHintObject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageSection.removeView(searchHintObject);
			}
		});
		this.addView(searchHintObject);
	}

	/**
	 * Add Eraser object.
	 * 
	 * @param filePath
	 *            Image file path.
	 */
	@Override
	public void addErasingPicture(String filePath) {

		// Read the image size.
		Rect rect = getPictureSize(filePath, true);
		// The recorded name takes a .jpg extension, so photo.dat is stored as photo.jpg.
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
		fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
		HashMap<String, Object> attribute = new HashMap<String, Object>();

		// With no stored tap point, both at -1, the picture is centred on the page: a 400 by 300
		// picture on a 1000 by 800 page starts at 300, 250. Otherwise it is centred on the tap.
		if (Main.controller.externalPictureX == -1 && Main.controller.externalPictureY == -1) {
			attribute.put("BoundaryPoint.Bounds.Location.X", (layoutParams.width - rect.width()) / 2);
			attribute.put("BoundaryPoint.Bounds.Location.Y", (layoutParams.height - rect.height()) / 2);
		} else {
			attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
					- rect.width() / 2);
			attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
					- rect.height() / 2);
		}
		attribute.put("BoundaryPoint.Bounds.Size.Width", rect.width());
		attribute.put("BoundaryPoint.Bounds.Size.Height", rect.height());
		attribute.put("InitialTargetSize.Width", layoutParams.width);
		attribute.put("InitialTargetSize.Height", layoutParams.height);
		attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.ErasingPictureObjectFormatter");
		attribute.put("Identifier", UUID.randomUUID().toString());

		attribute.put("BackColor", "-16776961"); // add to the border color of the object
		attribute.put("Name", "xxx"); // add the name of the object
		attribute.put("PixelSize", "3");
		attribute.put("Scale.X", "1.165364583"); // scaling in the X direction
		attribute.put("Scale.Y", "1.165364583"); // scaling in the Y direction
		attribute.put("_CustomerCusor", "radioButtonDefault"); // to add custom cursor for the object
		attribute.put("IsSelected", "0"); // add object for the selection
		attribute.put("OrderIndex", "1"); // add the object order
		attribute.put("Visible", "1"); // set the visibility of the object
		attribute.put("BorderStyle", "Solid"); // add object border style
		attribute.put("ShapeStyle", "Rectangle"); // add an object style border
		attribute.put("BorderColor", "16777215"); // add object border color
		attribute.put("BorderWidth", "3"); // add the object's border width
		attribute.put("ForeColor", "255");
		attribute.put("Brush", "16777216"); // add object fill color
		attribute.put("RectangleOrderIndex", "0");

		attribute.put("Alpha", "1"); // add object transparency
		attribute.put("XFileName", fileName); // add object image path
		attribute.put("Rotate", "0"); // add object rotation angle
		attribute.put("RectangleObjectId", "00000000-0000-0000-0000-000000000000");
		attribute.put("IsVisibleOfAnimationInitial", "false");
		attribute.put("AnimationTemplate", "");

		ErasingPictureObject erasingPictureObject = new ErasingPictureObject(context);
		erasingPictureObject.setAttributeDictionary(attribute);
		erasingPictureObject.imageSection = this;
		erasingPictureObject.initial(layoutParams.width, layoutParams.height);
		erasingPictureObject.reScaling(layoutParams.width, layoutParams.height);
		// Kept only when its picture loaded; otherwise it is released and nothing is recorded.
		if (erasingPictureObject.backgroundBitmap != null) {
			this.addViewByLayer(erasingPictureObject, attribute);
			this.whiteBoardObjectList.add(erasingPictureObject);
			this.whiteboardObjectDictionaryArray.add(attribute);
			Main.controller.unsavedExternalUserCreateObjectList.add(erasingPictureObject);
		} else {
			erasingPictureObject.release();
		}
	}

	/**
	 * Add mask object over the rectangle drawn in the draw view.
	 */
	public void addMaskObject() {
    	// The bounds and fill colour come from the controller's current section's overlay
    	// rectangle, which must have been drawn, not necessarily from this section; width is right
    	// minus left. The mask is stored as page content but not marked as unsaved.
    	HashMap<String, Object> attribute = new HashMap<String, Object>();
    	attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.MaskingRectangleObjectFormatter");
    	attribute.put("Identifier", UUID.randomUUID().toString());//对象的唯一标识符
    	//设置对象的边框颜色默认即可
    	attribute.put("BackColor", "-16776961");
    	//设置对象像顶点X坐标到对象顶点X属性
    	attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.imageSection.imageSectionDrawView.rect.left);
    	//设置对象像顶点Y坐标到对象顶点Y属性
    	attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.imageSection.imageSectionDrawView.rect.top);
    	
    	//设置对象宽度到属性：
    	attribute.put("BoundaryPoint.Bounds.Size.Width",Main.controller.imageSection.imageSectionDrawView.rect.right - Main.controller.imageSection.imageSectionDrawView.rect.left);
    	//设置对象高度到属性：
    	attribute.put("BoundaryPoint.Bounds.Size.Height", Main.controller.imageSection.imageSectionDrawView.rect.bottom - Main.controller.imageSection.imageSectionDrawView.rect.top);
    	attribute.put("InitialTargetSize.Width", layoutParams.width);
    	attribute.put("InitialTargetSize.Height", layoutParams.height);
    	attribute.put("Name", "xxx");//添加对象的名称
    	attribute.put("PixelSize", "3");
    	attribute.put("Scale.X", "1");//设置对象在X方向上的缩放比例
    	attribute.put("Scale.Y", "1");//设置对象在Y方向上的缩放比例
    	attribute.put("_CustomerCusor", "radioButtonDefault");//设置对象的自定义光标样式
    	attribute.put("IsSelected", "0");//是否处于选择状态
    	attribute.put("OrderIndex", "1");//设置对象的层级
    	attribute.put("Visible", "1");//设置对象的可见性
    	attribute.put("BorderStyle", "Solid");//设置对象的边框样式
    	attribute.put("ShapeStyle", "FillRectangle");//设置对象的边框图形样式
    	attribute.put("BorderWidth", "3");//设置对象的边框宽度
    	attribute.put("BorderColor", "16777215");//设置对象的边框颜色
    	attribute.put("ForeColor", "-16777216");//设置对象的前景颜色（播放器前景颜色）
    	attribute.put("Brush", Main.controller.imageSection.imageSectionDrawView.fillColor);
    	attribute.put("RectangleOrderIndex", "0");
    	attribute.put("Alpha", "1");
    	attribute.put("Rotate", "0");//对象的旋转角度
    	attribute.put("BackgroundXFileName", "");
    	attribute.put("BrushColor", Main.controller.imageSection.imageSectionDrawView.fillColor);
    	//通过属性配置给目标对象
    	MaskObject maskingRectangle = new MaskObject(context);
		maskingRectangle.page = page;
		maskingRectangle.imageSection = this;
		maskingRectangle.setAttributeDictionary(attribute);
		maskingRectangle.initial(layoutParams.width, layoutParams.height);
		this.addViewByLayer(maskingRectangle, attribute);
		this.whiteBoardObjectList.add(maskingRectangle);
		this.whiteboardObjectDictionaryArray.add(attribute);
	}

	/**
	 * An image file object image file used to add objects.
	 * 
	 * @param filePath
	 *            Image file path.
	 */
	@Override
	public void addExternalPicture(final String filePath) {

		// Works on a background thread because of the decode and re-encode; views are created
		// afterwards on the UI thread. The picture is saved again as JPEG at quality 100 next to
		// the original, with an underscore added.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Read the image size.
				Rect rect = getPictureSize(filePath, true);

				// Re-encode the picture as JPEG into a new file next to the original
				Bitmap pictureBitmap = BitmapOperation.getBitMap(filePath);
				// For /x/p.dat the copy is /x/p_.dat and the recorded name becomes p_.jpg.
				String jpgFilePath = filePath.substring(0, filePath.lastIndexOf(".")) + "_" + ".dat";
				File file = new File(jpgFilePath);
				// Any earlier copy is removed first, so the write always starts from an empty
				// file.
				if (file.exists()) {
					file.delete();
				}
				try {
					OutputStream out = new FileOutputStream(file);
					pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
				} catch (Exception e) {
				}

				String fileName;
				// When the copy exists the original is deleted; when the write failed the original
				// name is kept.
				if (file.exists()) {
					fileName = jpgFilePath.substring(jpgFilePath.lastIndexOf("/") + 1);
					// delete the original image
					File oldFile = new File(filePath);
					if (oldFile.exists()) {
						oldFile.delete();
					}
				} else {
					fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				}
				fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
				final HashMap<String, Object> attribute = new HashMap<String, Object>();

				// Same placement rule as the erasing picture: page-centred when no tap point is
				// stored.
				if (Main.controller.externalPictureX == -1 && Main.controller.externalPictureY == -1) {
					attribute.put("BoundaryPoint.Bounds.Location.X",
							(layoutParams.width - rect.width()) / 2);
					attribute.put("BoundaryPoint.Bounds.Location.Y",
							(layoutParams.height - rect.height()) / 2);
				} else {
					attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
							- rect.width() / 2);
					attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
							- rect.height() / 2);
				}

				attribute.put("BoundaryPoint.Bounds.Size.Width", rect.width());
				attribute.put("BoundaryPoint.Bounds.Size.Height", rect.height());
				attribute.put("InitialTargetSize.Width", layoutParams.width);
				attribute.put("InitialTargetSize.Height", layoutParams.height);
				attribute.put("BackColor", "-16776961"); // set the object's border color
				attribute.put("ForeColor", "255"); // set the object's foreground color
				attribute.put("Name", "xxx"); // add the object's name
				attribute.put("PixelSize", "3");
				attribute.put("Scale.X", "1.165364583"); // set the object's scaling in the X direction
				attribute.put("Scale.Y", "1.165364583"); // set the object's scaling in the Y direction
				attribute.put("_CustomerCusor", "radioButtonDefault"); // set the object's cursor
				attribute.put("IsSelected", "0"); // whether the object is selected
				attribute.put("OrderIndex", "1"); // sets the order of the object
				attribute.put("Visible", "0"); // set the visibility of the object
				attribute.put("BorderStyle", "Solid"); // set the object's border style
				attribute.put("ShapeStyle", "Rectangle"); // set the object's border graphic
				attribute.put("BorderColor", "16777215"); // set the object's border color
				attribute.put("BorderWidth", "3"); // set the width of the object border
				attribute.put("Brush", "-16777216"); // set the object's fill color
				attribute.put("RectangleOrderIndex", "0");
				attribute.put("isPictureDragObject", "0");

				attribute.put("Alpha", "1"); // set the object's transparency

				attribute.put("Identifier", UUID.randomUUID().toString()); // unique identifier of
				// the object
				attribute.put("XFileName", fileName);
				attribute.put("Rotate", "0");

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Edit mode stores a picture object as page content; reading mode stores a
						// photo note and sends the page note. Either is dropped when its image did
						// not load.
						if (GlobalSetting.isEditBook) {
							attribute.put("FormatterType",
									"Wellero.AddIns.Whiteboard.PictureObjectFormatter");
							PictureObject pictuObject = new PictureObject(context);
							pictuObject.imageSection = imageSection;
							pictuObject.setAttributeDictionary(attribute);
							pictuObject.intital(layoutParams.width, layoutParams.height);
							if (pictuObject.pictureImage.getDrawable() != null) {
								addViewByLayer(pictuObject, attribute);
								whiteBoardObjectList.add(pictuObject);
								whiteboardObjectDictionaryArray.add(attribute);
								Main.controller.unsavedExternalUserCreateObjectList.add(pictuObject);
							} else {
								pictuObject.release();
							}
						} else {
							attribute.put("FormatterType",
									"Wellero.AddIns.Whiteboard.PhotoObjectFormatter");
							PhotoObject pictuObject = new PhotoObject(context);
							pictuObject.imageSection = imageSection;
							pictuObject.setAttributeDictionary(attribute);
							pictuObject.initial(layoutParams.width, layoutParams.height);
							if (pictuObject.getBackground() != null) {
								addViewByLayer(pictuObject, attribute);
								userCreateObjectList.add(pictuObject);
								sendSinglePageNote();
								updateGalleryImageByNotes();
								Main.controller.unsavedExternalUserCreateObjectList.add(pictuObject);
							} else {
								pictuObject.release();
							}
						}
					}
				});

			}
		}).start();

	}

	// 添加图章对象
	@Override
	public void addStampPicture(String filePath) {
		String fileName;
		HashMap<String, Object> attribute;
		PictureObject pictuObject;
		// The width is one sixth of the page's shorter side and the height keeps the picture's
		// aspect: on a 1200 by 900 page the width is 150, and a 400 by 200 picture becomes 150 by
		// 75.
		Rect rect = new Rect(0, 0, 80, 80);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		int maxWidth = Math.min(layoutParams.width, layoutParams.height) / 6;
		BitmapFactory.decodeFile(filePath, options);
		rect.right = maxWidth;
		rect.bottom = (int) (maxWidth * ((float) options.outHeight / (float) options.outWidth));
		fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
		// The stamp is recorded under its .dat name.
		fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".dat";
		attribute = new HashMap<String, Object>();
		attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.StampObjectFormatter");
		attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
				- rect.width() / 2);
		attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
				- rect.height() / 2);
		attribute.put("BoundaryPoint.Bounds.Size.Width", rect.width());
		attribute.put("BoundaryPoint.Bounds.Size.Height", rect.height());
		attribute.put("InitialTargetSize.Width", layoutParams.width);
		attribute.put("InitialTargetSize.Height", layoutParams.height);
		attribute.put("Identifier", UUID.randomUUID().toString());
		attribute.put("XFileName", fileName);
		pictuObject = new PictureObject(context);
		pictuObject.isStamp = true;
		pictuObject.imageSection = this;
		pictuObject.setAttributeDictionary(attribute);
		pictuObject.intital(layoutParams.width, layoutParams.height);

		if (pictuObject.pictureImage.getDrawable() != null) {
			this.addViewByLayer(pictuObject, attribute);
			this.whiteBoardObjectList.add(pictuObject);
			this.whiteboardObjectDictionaryArray.add(attribute);
			Main.controller.unsavedExternalUserCreateObjectList.add(pictuObject);
		} else {
			pictuObject.release();
		}
	}

	/**
	 * The scroll layout objects to add image file list of objects.
	 * 
	 * @param filePathList
	 *            Images file list.
	 * @param attribute
	 *            Extra attributes of the object, including the scroll orientation.
	 */
	public void addPictureScrollObject(final String[] filePathList,
			final HashMap<String, Object> attribute) {
		// Runs on a worker thread: it shows the spinner, copies the pictures, builds the
		// dictionary, scales each picture to the first picture's box and joins them into one strip
		// file, then hides the spinner and posts message 2 so the view is built on the UI thread.
		// The caller's attributes must include Orientation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
				String fileFolder = Config.getTargetDirectoryPath() + File.separator
						+ Config.ResourceDirectoryPath + File.separator;
				String[] newFilePathList = new String[filePathList.length];

				for (int i = 0; i < filePathList.length; i++) {
					UUID randomUUID = java.util.UUID.randomUUID();
					newFilePathList[i] = "pic_" + Main.controller.CurrentSlice + "_"
							+ randomUUID.toString() + ".dat";
					FileOperation.copyFile(filePathList[i], fileFolder + newFilePathList[i]);
				}

				// Read the image size.
				Rect rect = getPictureSize(fileFolder + newFilePathList[0], true);
				HashMap<String, Object> temp_Attribute = new HashMap<String, Object>();
				temp_Attribute.put("FormatterType",
						"Wellero.AddIns.Whiteboard.PictureScrollObjectFormatter");
				// Set the x-coordinate to Object Properties. 

				temp_Attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
						- rect.width() / 2);
				// the y coordinate attribute set to the object
				temp_Attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
						- rect.height() / 2);
				// the width and height of the object
				temp_Attribute.put("BoundaryPoint.Bounds.Size.Width", rect.width());
				temp_Attribute.put("BoundaryPoint.Bounds.Size.Height", rect.height());
				temp_Attribute.put("InitialTargetSize.Width", layoutParams.width);
				temp_Attribute.put("InitialTargetSize.Height", layoutParams.height);
				temp_Attribute.put("Identifier", UUID.randomUUID().toString());
				temp_Attribute.put("BackColor", "-16776961");
				temp_Attribute.put("ForeColor", "255");
				temp_Attribute.put("Name", "xxx");
				temp_Attribute.put("PixelSize", "3");
				temp_Attribute.put("Scale.X", "1.165364583");
				temp_Attribute.put("Scale.Y", "1.165364583");
				temp_Attribute.put("_CustomerCusor", "radioButtonDefault");
				temp_Attribute.put("IsSelected", "0");
				temp_Attribute.put("OrderIndex", "1");
				temp_Attribute.put("Visible", "1");
				temp_Attribute.put("BorderStyle", "Solid"); // add object border style
				temp_Attribute.put("ShapeStyle", "Rectangle"); // add object border style
				temp_Attribute.put("BorderColor", "255"); // add object border color
				temp_Attribute.put("BorderWidth", "12"); // object border width
				temp_Attribute.put("Brush", "-16777216"); // add object fill color
				temp_Attribute.put("Description", "");
				temp_Attribute.put("RectangleOrderIndex", "0");
				temp_Attribute.put("XFileName", ""); // to add the link to object files, to name the file
				temp_Attribute.put("PlayingInterval", "33");
				temp_Attribute.put("ScrollType", "Default");
				temp_Attribute.put("Wrap", "1");
				temp_Attribute.put("Tilt", "0");
				temp_Attribute.put("Spacing", "0");
				temp_Attribute.put("ImageSize.Width", "0");
				temp_Attribute.put("ImageSize.Height", "0");
				temp_Attribute.put("ElementScale.X", "1");
				temp_Attribute.put("ElementScale.Y", "1");
				temp_Attribute.put("XFileNameMapping", "");
				temp_Attribute.put("TapZoom", "1");
				temp_Attribute.put("PinchZoom", "1");

				// Caller attributes override the defaults, which is how Paging, Looping and
				// Orientation arrive.
				for (String propertyName : attribute.keySet()) {
					temp_Attribute.put(propertyName, attribute.get(propertyName));
				}

				ArrayList<HashMap<String, String>> filePathDictionaryArray = new ArrayList<HashMap<String, String>>();
				Bitmap bitmap = null;
				ArrayList<Bitmap> temp_BitmapArray = new ArrayList<Bitmap>();
				int width = rect.width();
				int height = rect.height();
				for (int i = 0; i < newFilePathList.length; i++) {
					HashMap<String, String> filePathDictionary = new HashMap<String, String>();
					filePathDictionary.put("XFileName", newFilePathList[i]);
					filePathDictionaryArray.add(filePathDictionary);
					Bitmap temp_bitmap = Main.loader.LoadImage(newFilePathList[i]);
					float scaleWidth = 0;
					float scaleHeight = 0;
					// Each picture is scaled to the box: a 400 by 300 box and an 800 by 600
					// picture give 0.5 in both directions.
					scaleWidth = (float) rect.width() / (float) temp_bitmap.getWidth();
					scaleHeight = (float) rect.height() / (float) temp_bitmap.getHeight();
					Log.i(DEV, "scaleWidth:" + scaleWidth + " scaleHeight:" + scaleHeight);
					// Set the relevant scale
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap scaledBitmap = Bitmap.createBitmap(temp_bitmap, 0, 0, temp_bitmap.getWidth(),
							temp_bitmap.getHeight(), matrix, true);
					// Only the exact text "vertical" stacks downward; any other value joins
					// sideways.
					if (temp_Attribute.get("Orientation").equals("vertical")) {
						bitmap = FileOperation.combineBitmaps(bitmap, scaledBitmap, "VERTICAL",
								width, height);
					} else {
						bitmap = FileOperation.combineBitmaps(bitmap, scaledBitmap, "horizontal",
								width, height);
					}
					temp_BitmapArray.add(temp_bitmap);
				}

				String outputFileName = "pic_" + Main.controller.CurrentSlice + "_"
						+ UUID.randomUUID().toString();
				// The strip is written as a .dat file but recorded under the .jpg name, and the
				// per-picture bitmaps are recycled only when a strip was produced.
				if (bitmap != null) {
					BitmapOperation.saveBitmapToFile(bitmap, Config.getTargetDirectoryPath()
							+ File.separator + Config.ResourceDirectoryPath,
							outputFileName + ".dat");
					bitmap.recycle(); // release memory
					for (Bitmap itemBitmap : temp_BitmapArray) {
						itemBitmap.recycle();
					}
				}
				temp_Attribute.put("XFileName", outputFileName + ".jpg");
				temp_Attribute.put("XFileNameList", filePathDictionaryArray);
				// The dictionary is appended from the worker thread, before the view exists.
				whiteboardObjectDictionaryArray.add(temp_Attribute);
				handler.sendEmptyMessage(1);
				Message message = new Message();
				message.what = 2;
				message.obj = temp_Attribute;
				handler.sendMessage(message);
			}
		}).start();
	}

    @Override
    public void addExternalVideo(String filePath) {
        // The first frame sets the aspect. The box is half the page's shorter side along the
        // frame's longer edge, so a 400 px limit and a 1920 by 1080 frame give 400 by 225; without
        // a frame it is 5:4.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
        Bitmap bitmap = retriever.getFrameAtTime();

        int size = (Math.min(layoutParams.width, layoutParams.height) / 2);
        Rect rect = new Rect(0, 0, (size * 5) / 4, size);
        if (bitmap != null) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                rect.right = size;
                rect.bottom = (int) (rect.right * ((float) bitmap.getHeight() / bitmap.getWidth()));
            } else {
                rect.bottom = size;
                rect.right = (int) (rect.bottom * ((float) bitmap.getWidth() / bitmap.getHeight()));
            }
        }

        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        String renameFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".dat";

        HashMap<String, Object> attr = new HashMap<>();
        attr.put("FormatterType", "Wellero.AddIns.Whiteboard.VideoObjectFormatter");
        // Page-centred when no tap point is stored, otherwise centred on the tap.
        if (Main.controller.externalPictureX == -1 && Main.controller.externalPictureY == -1) {
            attr.put("BoundaryPoint.Bounds.Location.X", (int) (layoutParams.width - rect.width()) / 2);
            attr.put("BoundaryPoint.Bounds.Location.Y", (int) (layoutParams.height - rect.height()) / 2);
        } else {
            attr.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX - rect.width() / 2);
            attr.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY - rect.height() / 2);
        }
        attr.put("BoundaryPoint.Bounds.Size.Width", (int) rect.width());
        attr.put("BoundaryPoint.Bounds.Size.Height", (int) rect.height());
        attr.put("InitialTargetSize.Width", layoutParams.width);
        attr.put("InitialTargetSize.Height", layoutParams.height);
        attr.put("Identifier", UUID.randomUUID().toString());
        attr.put("VideoFileName", renameFileName);
        attr.put("AutoPlay", "0");
        attr.put("SliderBar", "true");
        attr.put("isFadeout", "false");

        VideoObjectV3 videoObject = new VideoObjectV3(context);
        videoObject.imageSection = this;
        videoObject.setAttributeDictionary(attr);
        videoObject.setParent(layoutParams.width, layoutParams.height);
        videoObject.parseXml();
        videoObject.page = page;
        VideoObjectListV2.add(videoObject);
        addViewByLayer(videoObject, attr);

        // Edit mode stores the video as page content and shows a red selection box with eight
        // handles, all tied to this video. Reading mode adds it as a note and sends the page note.
        if (GlobalSetting.isEditBook) {
            whiteBoardObjectList.add(videoObject);
            whiteboardObjectDictionaryArray.add(attr);
            if (imageSectionDrawView == null) {
                imageSectionDrawView = new ImageSectionDrawView(context);
                addView(imageSectionDrawView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            imageSectionDrawView.setVisibility(VISIBLE);
            if(layoutForRectAdjustmentPoint == null){
                layoutForRectAdjustmentPoint = new RelativeLayout(context);
                addView(layoutForRectAdjustmentPoint, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                rectAdjustmentPoints = new ImageView[8];
                indexOfRectAdjustmentPoints = new HashMap<>();
                for(int i=0;i<rectAdjustmentPoints.length;i++){
                    rectAdjustmentPoints[i] = new ImageView(context);
                    rectAdjustmentPoints[i].setImageDrawable(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("adjustmentPoint.png")));
                    rectAdjustmentPoints[i].setScaleType(ImageView.ScaleType.FIT_XY);
                    rectAdjustmentPoints[i].setOnTouchListener(Main.controller.rectAdjustmentPointEventFunction);
                    layoutForRectAdjustmentPoint.addView(rectAdjustmentPoints[i]);
                    indexOfRectAdjustmentPoints.put(rectAdjustmentPoints[i], i);
                }
                Main.controller.rectAdjustmentPointEventFunction.setVideoObject(videoObject);
            }
            layoutForRectAdjustmentPoint.setVisibility(VISIBLE);
            // Stroke width by density: at least extra-extra-high gives 4 * 3 = 12, extra-high 2 *
            // 3 = 6, and everything else 1.5 * 3 = 4 after truncation.
            float scale = 1.5f;
            if (Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_XXHIGH)
                scale = 4;
            else if (Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_XHIGH)
                scale = 2;
            else if (Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_HIGH)
                scale = 1.5f;

            // The box is drawn centred on the page even when the video itself was placed at the
            // tap point.
            imageSectionDrawView.rect = new Rect((layoutParams.width - rect.width()) / 2, (layoutParams.height - rect.height()) / 2, ((layoutParams.width - rect.width()) / 2) + rect.width(), ((layoutParams.height - rect.height()) / 2) + rect.height());
            imageSectionDrawView.setStrokeWidth((int) (scale * 3));
            imageSectionDrawView.setColor(Color.RED);
            imageSectionDrawView.bringToFront();
            layoutForRectAdjustmentPoint.bringToFront();
            drawScreenshotSection(imageSectionDrawView.rect);
            screenshotRect = new Rect(imageSectionDrawView.rect);
        } else {
            userCreateObjectList.add(videoObject);
            sendSinglePageNote();
            updateGalleryImageByNotes();
        }
        Main.controller.unsavedExternalUserCreateObjectList.add(videoObject);
    }

    @Override
    public void addAudioMemoObject(String filePath) {
        // The recording is referred to by an .mp3 name.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        String renameFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".mp3";

        int width = 75;
        int height = 100;

        // Icon size by screen density: 100x100, 75x75 or 50x50
        if (Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_XHIGH) {
            width = 100;
        } else {
            if (Config.device_screenLayoutDpiType < DisplayMetrics.DENSITY_HIGH)
                width = 50;
            height = width;
        }

        HashMap<String, Object> attr = new HashMap<>();
        // Edit mode stores an attached-file object with a recording icon copied into the resources
        // as its background file; reading mode stores an audio memo note.
        if (GlobalSetting.isEditBook) {
            attr.put("FormatterType", "Wellero.AddIns.Whiteboard.AdditionalFileObjectFormatter");
            attr.put("BoundaryPoint.Bounds.Location.X", (int) (layoutParams.width - width) / 2);
            attr.put("BoundaryPoint.Bounds.Location.Y", (int) (layoutParams.height - height) / 2);
            attr.put("BoundaryPoint.Bounds.Size.Width", width);
            attr.put("BoundaryPoint.Bounds.Size.Height", height);
            attr.put("InitialTargetSize.Width", layoutParams.width);
            attr.put("InitialTargetSize.Height", layoutParams.height);
            attr.put("Identifier", UUID.randomUUID().toString());
            attr.put("PathFileName", renameFileName);
            attr.put("PathFileNameMapping", renameFileName);
            attr.put("BackColor", "-16776961");
            attr.put("Name", "xxx");
            attr.put("PixelSize", "3.0000");
            attr.put("Scale.X", "1");
            attr.put("Scale.Y", "1");
            attr.put("_CustomerCusor", "radioButtonDefault");
            attr.put("IsSelected", "0");
            attr.put("OrderIndex", "1");
            attr.put("Visible", "0");
            attr.put("BorderStyle", "Solid");
            attr.put("ShapeStyle", "Rectangle");
            attr.put("BorderWidth", "3.0000");
            attr.put("BorderColor", "16777215");
            attr.put("ForeColor", "0");
            attr.put("Brush", "16777215");
            attr.put("RectangleOrderIndex", "0");
            attr.put("Alpha", "1");
            attr.put("Rotate", "0");
            attr.put("BackgroundXFileName", "");
            attr.put("Background", "false");
            attr.put("IsSetLocation", "0");
            attr.put("AdditionalFileObjectXmlVersion", "1.1");
            attr.put("PlayingStateShow", "0");
            attr.put("SingleSelect", "1");
            attr.put("Fadeout", "0");
            String backgroundXFileName = "pic" + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat";
            FileOperation.copyAssetsFile("drawable" + File.separator + "objectIcon" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + (File.separator + "recording.png"), Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator + backgroundXFileName);
            AdditionalFileObject additionalFileObject = new AdditionalFileObject(context);
            additionalFileObject.page = page;
            attr.put("BackgroundXFileName", backgroundXFileName);
            additionalFileObject.setAttributeDictionary(attr);
            additionalFileObject.setThisRelativeLayout(this);
            additionalFileObject.initial(layoutParams.width, layoutParams.height);
            additionalFileObject.AdditionalFileInitial();
            Drawable drawable = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("objectIcon" + File.separator + "type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + File.separator + "recording.png"));
            additionalFileObject.setBackground(drawable);
            additionalFileObject.parentParams = "";
            if (Config.additionalFileNotUseIntent) {
                if (Config.isParentViewMethodEnable)
                    additionalFileObject.setParentView(this);
                additionalFileObject.setVideoObjectListV2(VideoObjectListV2);
            }
            additionalFileObject.setImageSection(this);
            addViewByLayer(additionalFileObject, attr);
            whiteBoardObjectList.add(additionalFileObject);
            whiteboardObjectDictionaryArray.add(attr);
            Main.controller.unsavedExternalUserCreateObjectList.add(additionalFileObject);
        } else {
            attr.put("FormatterType", "Wellero.AddIns.Whiteboard.AudioMemoObjectFormatter");
            attr.put("BoundaryPoint.Bounds.Location.X", (int) (layoutParams.width - width) / 2);
            attr.put("BoundaryPoint.Bounds.Location.Y", (int) (layoutParams.height - height) / 2);
            attr.put("BoundaryPoint.Bounds.Size.Width", width);
            attr.put("BoundaryPoint.Bounds.Size.Height", height);
            attr.put("InitialTargetSize.Width", layoutParams.width);
            attr.put("InitialTargetSize.Height", layoutParams.height);
            attr.put("Identifier", UUID.randomUUID().toString());
            attr.put("XFileName", renameFileName);

            AudioMemoObject am = new AudioMemoObject(context);
            am.imageSection = this;
            am.setAttributeDictionary(attr);
            am.intital(layoutParams.width, layoutParams.height);
            addViewByLayer(am, attr);
            Main.controller.unsavedExternalUserCreateObjectList.add(am);
            userCreateObjectList.add(am);
            sendSinglePageNote();
            updateGalleryImageByNotes();
        }
    }

    /**
     * Builds and records the dictionary of an interactive board; no view is created here. A new
     * board fills the page at layer 0 and is appended to the page given by the page argument,
     * which shadows this section's page field; an existing one is appended here. The style's usage
     * count must already exist, since it is read and incremented.
     */
    public HashMap<String, Object> addInteractiveBoardStyleObject(boolean newWhiteboardObject, int styleID, int page, String filePathForInteractiveBoard) {
        HashMap<String, Object> attr = new HashMap<>();
        attr.put("FormatterType", "Wellero.AddIns.Whiteboard.InteractiveBoardStyleObjectFormatter");

        if (newWhiteboardObject) {
            attr.put("BoundaryPoint.Bounds.Location.X", 0);
            attr.put("BoundaryPoint.Bounds.Location.Y", 0);
            attr.put("BoundaryPoint.Bounds.Size.Width", layoutParams.width);
            attr.put("BoundaryPoint.Bounds.Size.Height", layoutParams.height);
        }
        attr.put("InitialTargetSize.Width", layoutParams.width);
        attr.put("InitialTargetSize.Height", layoutParams.height);
        attr.put("Identifier", UUID.randomUUID().toString());
        attr.put("FullType", InteractiveBoardStyle.getSelf().styleInfo.get(styleID).fullType);
        attr.put("StyleID", styleID);

        String EmbeddedObjectIDList = " ";
        // One blank slot per rectangle of the style: three rectangles give " , , ".
        for (int i = 1; i < InteractiveBoardStyle.getSelf().styleInfo.get(styleID).rectList.size(); i++)
            EmbeddedObjectIDList += ", ";

        attr.put("EmbeddedObjectIDList", EmbeddedObjectIDList);
        attr.put("FileName", filePathForInteractiveBoard.substring(filePathForInteractiveBoard.lastIndexOf(File.separator) + 1));
        InteractiveBoardStyle.getSelf().styleUsedNumber.put(styleID, InteractiveBoardStyle.getSelf().styleUsedNumber.get(styleID) + 1);

        if (newWhiteboardObject) {
            attr.put("LayerIndex", 0);
            Main.controller.ProcedureSliceList.get(page).whiteboardObjectDictionaryArray.add(attr);
        } else
            whiteboardObjectDictionaryArray.add(attr);

        return attr;
    }

    /**
     * Decodes only the picture's bounds and fits it to half the screen's shorter side. A 1280 by
     * 800 screen gives 400, so a 1000 by 500 picture becomes 400 by 200 when scaled by width. An
     * unreadable file reports -1 for both sides and so becomes a 400 by 400 square.
     */
    private Rect getPictureSize(String filePath, boolean scaleWidthDrive) {
        Log.d(DEV, "getPictureSize filePath " + filePath);
        Rect rect = new Rect(0, 0, 100, 80);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        int size = (Math.min(Config.ScreenWidth, Config.ScreenHeight) / 2);
        // Only the bounds are decoded into options
        BitmapFactory.decodeFile(filePath, options);
        Log.d(DEV, "bitmap!=null");
        if (options.outWidth > options.outHeight) {
            if (scaleWidthDrive) {
                rect.right = size;
                rect.bottom = (int) (size * ((float) options.outHeight / options.outWidth));
            } else {
                // The width-limited case fixes the width at 200 but still takes the height from
                // the screen-based size.
                rect.right = 200;
                rect.bottom = (int) (size * ((float) options.outHeight / options.outWidth));
            }
        } else {
            if (scaleWidthDrive) {
                rect.bottom = size;
                rect.right = (int) (size * ((float) options.outWidth / options.outHeight));
            } else {
                rect.bottom = 200;
                rect.right = (int) (200 * ((float) options.outWidth / options.outHeight));
            }
        }
        Log.d(DEV, "rect ->" + rect.width() + "  " + rect.height());
        return rect;
    }

    /**
     * The hint is on when at least one note is visible and not a patch.
     */
    public void updateGalleryImageByNotes(){
        if(Config.notesGalleryHintEnable) {
            int visibleObjectCount = 0;
            for (UserCreateObject userCreateObject : userCreateObjectList) {
                if (((View) userCreateObject).getVisibility() != VISIBLE)
                    continue;
                if (userCreateObject.getAttribute().containsKey("IsPatch") && userCreateObject.getAttribute().get("IsPatch").equals("true"))
                    continue;
                visibleObjectCount++;
            }

            if (visibleObjectCount > 0)
                Main.controller.updateThumbnailViewByNote(page, true);
            else
                Main.controller.updateThumbnailViewByNote(page, false);
        }
    }

    public void saveWB() {
        for (int i = 0; i < whiteBoardObjectList.size(); i++) {
            if (whiteBoardObjectList.get(i) instanceof UserCreateObject) {
                ((UserCreateObject) whiteBoardObjectList.get(i)).getAttribute();
            }
        }
    }

    /**
     * Serialises every note's attribute map, hidden or marked ones included; returns null when any
     * object fails.
     */
    @Override
    public List<HashMap<String, Object>> save() {
        try {
            List<HashMap<String, Object>> wbdata = new ArrayList<>();
            for (UserCreateObject userCreateObject : userCreateObjectList) {
                wbdata.add(userCreateObject.getAttribute());
            }
            return wbdata;
        } catch (Exception e) {
            Log.e(DEV, e.toString());
            return null;
        }
    }

    /**
     * Moves the side layout with the page, then, for single-section books, fills the new size and
     * resizes the corner mark by its stored ratios: a 0.2 ratio on a 1500 px page gives 300. The
     * mark is centred on the page only in the ControlYuan setup. Every child that can rescale
     * does; the others are skipped.
     */
    @Override
    public void reScaling(int newWidth, int newHeight) {
        if (linearLayoutParams != null) {
            linearLayoutParams.topMargin = (int) (topMarginScale * newHeight);
        }
        if (Config.isOnlyOneSection) {
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = newWidth;
            layoutParams.height = newHeight;
            if (TrialParams != null) {
                if (Config.isControlYuan) {
                    TrialParams.width = (int) (trailScaleW * layoutParams.width);
                    TrialParams.height = (int) (trailScaleH * layoutParams.height);
                    TrialParams.leftMargin = (newWidth - TrialParams.width) / 2;
                    TrialParams.topMargin = (newHeight - TrialParams.height) / 2;
                } else {
                    TrialParams.width = (int) (trailScaleW * layoutParams.width);
                    TrialParams.height = (int) (trailScaleH * layoutParams.height);
                }
            }

            setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        for (int i = 0; i < getChildCount(); i++) {
            try {
                ((ScaleAbleObject) getChildAt(i)).reScaling(newWidth, newHeight);
            } catch (Exception e) {
            }
        }


        // Recomputed from the current page size, so in multi-section books, where the size above
        // is left unchanged, the text keeps its size.
        if (centerTextWaterMark != null) {
            centerTextWaterMark.setTextSize((float) (textWaterMarkTextSize * CheckDeviceLayout.getMotherBoardSize(context, layoutParams.width, layoutParams.height) / 10.0));
        }
    }

    /**
     * Releases the whole page in order: the background and its cache entry, the text views, every
     * releasable child, the PDF, the side layout, then all children and the full picture. The side
     * layout must exist in image-plus-scroll-view mode.
     */
    @Override
    public void release() {
        super.release();
        setBackground(null);
        Main.controller.imageCache.release(this);
        releaseTextViewObject();
        for (int i = 0; i < getChildCount(); i++) {
            try {
                ((ReleaseAbleObject) getChildAt(i)).release();
            } catch (ClassCastException e) {

            }
        }
        if (pdfView != null) {
            pdfView.recycle();
            pdfView = null;
        }

        if (Config.imageViewPlusScrollView)
            linearLayout.release();

        removeAllViews();
        if (originImage != null)
            originImage.recycle();
        releaseIntroductionView();
        System.gc();
    }

    /**
     * Same as release but the background picture and its cache entry are kept.
     */
    @Override
    public void releaseWhiteboardObject() {
        super.releaseWhiteboardObject();
        Log.d(DEV, "ImageSection release " + imagePath);
        releaseTextViewObject();
        releaseIntroductionView();

        for (int i = 0; i < getChildCount(); i++) {
            try {
                ((ReleaseAbleObject) getChildAt(i)).release();
            } catch (ClassCastException e) {

            }
        }

        if (Config.imageViewPlusScrollView)
            linearLayout.release();

        removeAllViews();
        System.gc();
    }

    @Override
    public void releaseSearchObject() {
        // Stepping back after a removal keeps the following child from being skipped.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SearchHandObject) {
                Log.d("imagesection", "release childAt " + i + " because it it a SearchHintObject");
                this.removeViewAt(i);
                i--;
            }
        }
    }

    @Override
    public void releaseIntroductionView() {
        // Old introduction views are told to stop their picture scroll and are removed; newer ones
        // are released but stay attached.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof IntroductionView) {
                Log.d("imagesection", "release childAt " + i + " because it it a IntroductionObject");
                Message msg = new Message();
                if (((IntroductionView) getChildAt(i)).pictureScrollObject != null) {
                    msg.what = 2;
                    ((IntroductionView) getChildAt(i)).pictureScrollObject.mHandler.sendMessage(msg);
                }
                this.removeViewAt(i);
                i--;
            } else if (getChildAt(i) instanceof IntroductionViewVer3) {
                Log.d("imagesection", "release childAt " + i + " because it it a IntroductionViewVer3");
                ((IntroductionViewVer3) getChildAt(i)).release();
            }
        }
    }

    @Override
    public void releaseAdditionalFileObject(String filePath) {
        // Releases every attached-file child whose file path is set and differs from the given
        // one, so the object playing that path keeps running.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdditionalFileObject && ((AdditionalFileObject) getChildAt(i)).filePath != null && ((!((AdditionalFileObject) getChildAt(i)).filePath.equals(filePath)))) {
                ((AdditionalFileObject) getChildAt(i)).release();
            }
        }
    }

	/**
	 * 檢查現在會將Touch事件交給父或子 true:父 false:子
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a group discussion, screenshot answer or teaching whiteboard is showing, touches
		// always go to the children. Otherwise every tool except none, mask and screenshot sharing
		// intercepts the gesture for this section's own listener; mask and screenshot work through
		// the handle layout, which is a child.
		if ((Main.controller.groupDiscussImageSection != null && Main.controller.groupDiscussImageSection.getVisibility() == View.VISIBLE)
				|| (Main.controller.teachingCloudController != null && Main.controller.teachingCloudController.screenShotAnswerImageSection != null
						&& Main.controller.teachingCloudController.screenShotAnswerImageSection.getVisibility() == View.VISIBLE)
				|| (Main.controller.teachingCloudController != null
						&& Main.controller.teachingCloudController.whiteBoardView != null && Main.controller.teachingCloudController.whiteBoardView
						.getVisibility() == View.VISIBLE)) {
			return false;
		}
		return !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none)
				&& !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.mask) && !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.shareScreenshotToSocialNetwork);
	};

	/**
	 * 更新目前EventFunction
	 */
	@Override
	public void enableDraw() {
		// Installs the touch listener for the controller's current tool and prepares the overlay
		// that tool draws on.
		DebugMessage.informationLog(DEV, "enableDraw", Main.controller.currentTouchState.toString());
		if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.draw) { // 繪畫模式

			if (imageSectionDrawView == null) {
				imageSectionDrawView = new ImageSectionDrawView(context);
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}

			// A layer rebuild may have detached the overlay, so it is re-added before being
			// brought to the front.
			if (imageSectionDrawView.getParent() == null) {
				RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				addView(imageSectionDrawView, layoutParameters);
			}
			imageSectionDrawView
					.setStrokeWidth(Main.controller.drawPaint.fontSize);

			imageSectionDrawView.bringToFront();
			setOnTouchListener(Main.controller.drawingEventFunction);
			// With cross-page notes, the board spanning two pages shares the drawing listener and
			// loses the erase one.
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

			// Density factor: at least 480 gives 4, 320 gives 2, 240 gives 1.5, else 1, so the
			// eraser stroke is 20, 10, 7 or 5 px.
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
			// Cross-page erasing gives this page its own erase listener while the spanning board
			// uses the controller's.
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

			// The text box outline is 3 px times the density factor: 12, 6, 4 or 3.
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
			// All eight handles start hidden; the handle layout receives the touches that draw the
			// screenshot box.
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
			layoutForRectAdjustmentPoint.bringToFront();
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.materialLibrary) {
			// 素材庫
			setOnTouchListener(Main.controller.materialLibraryEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.stamp) {
			// 貼圖
			setOnTouchListener(Main.controller.stampEventFunction);
		} else if (Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.slideShow) {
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

			// Each time mask mode starts, an empty rectangle is drawn from scratch with a yellow
			// fill.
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
			// Annotation strokes use the pen size chosen by device density.
			imageSectionDrawView
					.setStrokeWidth(CheckDeviceLayout.getPenSizeByDeviceDpi());
			imageSectionDrawView.setColor(Color.BLACK);

			imageSectionDrawView.bringToFront();
			setOnTouchListener(Main.controller.drawingAnnotationEventFunction);
		}
		// Updates the hint banner for the tool just chosen.
		changeHintText();
	}

	/**
	 * The listener is always removed, but when touch hints are off the method returns before
	 * clearing the cross-page board's listeners.
	 */
	public void disableDraw() {
		setOnTouchListener(null);
		if (!Config.touchHintEnable) {
			return;
		}
		if (Config.TwoPageCorssNoteEnable) {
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
		// Only edit mode shows hints. Picture, rotation, scroll and text tools show a fixed
		// instruction blinking every 700 ms; every other tool hides the banner.
		if (!Config.touchHintEnable) {
			return;
		}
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
		// Does nothing until the overlay exists.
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
		// Needs the overlay to exist.
		imageSectionDrawView.clearLinePath();
	}

	/**
	 * 根據這個矩型範圍抹除
	 * 
	 * @param rect
	 */
	public void drawEraseSection(Rect rect) {
		Log.d(DEV, "drawEraseSection");
		// Draws the eraser rectangle on the overlay, when there is one.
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
		// Reuses the erase rectangle drawing for the text box outline; the overlay must exist.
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
		// Handles are 28 dp-scaled squares centred on the box's corners and edge midpoints. With a
		// ratio of 2 and a box from 100, 100 to 300, 200, each handle is 56 px; the top-left
		// handle sits at 72, 72, the top-middle at 172, 72 and the bottom-right at 272, 172. The
		// eight handles must already exist.
		int adjustmentPointWidth = (int) (28 * dpiRatio);
		int adjustmentPointHeight = (int) (28 * dpiRatio);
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
	 * Marks objects under the eraser: visible notes and every whiteboard object that is a user
	 * object, the latter without a visibility check.
	 */
	public void prePareErase(Rect rect) {
		for (UserCreateObject userCreateObject : userCreateObjectList) {
			if (((View) userCreateObject).getVisibility() == View.VISIBLE) {
				userCreateObject.hitTest(rect);
			}
		}

		if (whiteBoardObjectList != null) {
			for (int i = 0; i < whiteBoardObjectList.size(); i++) {
				if (whiteBoardObjectList.get(i) instanceof UserCreateObject) {
					((UserCreateObject) whiteBoardObjectList.get(i))
							.hitTest(rect);
				}
			}
		}
	}

    /**
     * 清除所有該頁的物件
     */
    public void erase()
    {
        // Asks before erasing when anything is marked. Yes with dual sync sends the marked
        // identifiers joined by commas, such as a,b,c, and deletes them for good; yes without sync
        // hides them as one undoable step and sends the page note. No clears the marks. The tool
        // state and eraser button are reset either way.
        boolean isExisted = false;

        if(userCreateObjectList != null && userCreateObjectList.size() > 0){
            for(UserCreateObject obj : userCreateObjectList) {
                if (obj.shouldDelete() == true) {
                    isExisted = true;
                    break;
                }
            }
        }

        //檢查目前是否有可被刪除的物件
        if(!isExisted){
            if(whiteBoardObjectList != null && whiteBoardObjectList.size() > 0){
                for(Object obj : whiteBoardObjectList) {
                    if (obj instanceof UserCreateObject) {
                        if(((UserCreateObject) obj).shouldDelete() == true){
                            isExisted = true;
                            break;
                        }
                    }
                }
            }
        }

        if (isExisted) {
            if (Main.controller.alertMessage == null) {
                Main.controller.alertMessage = new AlertMessage(context);
            }
            Main.controller.alertMessage.setTitle(Config.StringsDic.get("eraseMsg"));
            Main.controller.alertMessage.createAlertDialog();
            Main.controller.alertMessage.getAlertDialog().setCancelable(false);
            Main.controller.alertMessage.getAlertDialog().setPositiveButton(Config.StringsDic.get("yesMsg"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (GlobalSetting.isDualSyncEnabled) {
                        String data = "";
                        for(int i = 0; i < userCreateObjectList.size(); ++i){
                            UserCreateObject mUserCreateObject = userCreateObjectList.get(i);
                            if (mUserCreateObject.shouldDelete() == true) {
                                if (!data.equals("")) {
                                    data += ("," + userCreateObjectList.get(i).getIdentifier());
                                }
                                else {
                                    data = userCreateObjectList.get(i).getIdentifier();
                                }
                            }
                        }
                        if(whiteBoardObjectList != null && whiteBoardObjectList.size() > 0){
                            for(int i = 0; i < whiteBoardObjectList.size(); ++i){
                                if(whiteBoardObjectList.get(i) instanceof UserCreateObject)
                                {
                                    UserCreateObject object = (UserCreateObject)whiteBoardObjectList.get(i);
                                    if (object.shouldDelete() == true) {
                                        if (!data.equals("")) {
                                            data += ("," + object.getIdentifier());
                                        }
                                        else {
                                            data = object.getIdentifier();
                                        }
                                    }
                                }
                            }
                        }
                        Main.controller.dualSyncController.sendCurrentActionWithString(GlobalSetting.SyncAction.erase, data);

                        deleteAll();
                    }
                    else {
                        eraseAll();
                        sendSinglePageNote();
                        updateGalleryImageByNotes();
                    }

                    try {
                        Main.controller.alertMessage.release();
                    } catch (Exception ex) {
                        DebugMessage.informationLog(DEV, "erase", "Exception: " + ex.toString());
                    }
                }
            });
            Main.controller.alertMessage.getAlertDialog().setNegativeButton(Config.StringsDic.get("noMsg"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    cancleDeleteAll();
                    Main.controller.alertMessage.release();
                }
            });
            Main.controller.alertMessage.getAlertDialog().show();
        }

        //防呆
        Utility.clearBookTouchState();
        Main.controller.buttonController.eraseButton.changeToUnPressedImage();
    }

    public void previousStep() {
        // Works on the controller's current section, not necessarily this one, and needs at least
        // one recorded step. The step moves to the redo stack, and the buttons show that redo is
        // possible and whether undo still is.
        HashMap<String, Object> largeStep = Main.controller.imageSection.stepRecordList.get(Main.controller.imageSection.stepRecordList.size()-1);
        String key = largeStep.get("type").toString();
        Main.controller.imageSection.stepRecordList.remove(largeStep);
        Main.controller.imageSection.removeRecordList.add(largeStep);

        Main.controller.buttonController.nextStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/nextStepButton1");
        Main.controller.buttonController.nextStepButton.forceSetButtonImage();
        Main.controller.buttonController.nextStepButton.changeToUnPressedImage();

        if (Main.controller.imageSection.stepRecordList.size() <= 0) {
            Main.controller.buttonController.preStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/preStepButton2");
            Main.controller.buttonController.preStepButton.forceSetButtonImage();
            Main.controller.buttonController.preStepButton.changeToUnPressedImage();
        }

        // Step types: add hides the object and marks it, erase shows the group again, text
        // restores the old sticky text, state restores the old position and size, and stickSize
        // undoes the size change.
        if (key.equals("add")) {
            UserCreateObject object = (UserCreateObject)largeStep.get("object");
            ((View) object).setVisibility(View.GONE);
            object.setShouldDelete(true);

            if (object instanceof StickyObject) {
                StickyObject stickyObject = (StickyObject)object;
                stickyObject.hide();
            }
        } else if (key.equals("erase")) {
            List<UserCreateObject> list = (List<UserCreateObject>)largeStep.get("object");
            for (int i = 0; i < list.size(); ++i) {
                ((View) list.get(i)).setVisibility(View.VISIBLE);
                list.get(i).setShouldDelete(false);
            }
        } else if (key.equals("text")) {
            UserCreateObject object = (UserCreateObject)largeStep.get("object");
            String originalText = largeStep.get("originalText").toString();
            String newText = largeStep.get("newText").toString();

            if (object instanceof StickyObject) {
                StickyObject stickyObject = (StickyObject)object;
                stickyObject.setHtmlText(originalText);

                if (stickyObject.isInLittleButton == true) {
                    stickyObject.normalStickyView(false);
                }
            }
        } else if (key.equals("state")) {
            // A step whose numbers are missing or do not parse is ignored.
            try {
                UserCreateObject object = (UserCreateObject)largeStep.get("object");
                int previousLeftMargin = Integer.parseInt(largeStep.get("previousLeftMargin").toString());
                int previousTopMargin = Integer.parseInt(largeStep.get("previousTopMargin").toString());
                int previousWidth = Integer.parseInt(largeStep.get("previousWidth").toString());
                int previousHeight = Integer.parseInt(largeStep.get("previousHeight").toString());
                if (object instanceof PhotoObject) {
                    float previousAngle = Float.parseFloat(largeStep.get("previousAngle").toString());
                    ((PhotoObject) object).setLayout(previousLeftMargin, previousTopMargin, previousWidth, previousHeight, previousAngle);
                } else {
                    object.setLayout(previousLeftMargin, previousTopMargin, previousWidth, previousHeight);
                }
            } catch (Exception ex) {
            }
        } else if (key.equals("stickSize")) {
            StickyObject object = (StickyObject)largeStep.get("object");
            // The stored flag is the size after the change, so undo does the opposite: a step that
            // left the sticky normal is minimised again.
            boolean isSmall = Boolean.parseBoolean(largeStep.get("isInLittleButton").toString());
            if (isSmall == false) {
                object.minButtonClick(false);
            } else {
                object.normalStickyView(false);
            }
        }
        updateGalleryImageByNotes();
    }

    public void nextStep() {
        // Mirror of previousStep: it needs a redo entry, moves it back to the undo stack and
        // reapplies it.
        HashMap<String, Object> largeStep = Main.controller.imageSection.removeRecordList.get(Main.controller.imageSection.removeRecordList.size() - 1);
        String key = largeStep.get("type").toString();
        Main.controller.imageSection.removeRecordList.remove(largeStep);
        Main.controller.imageSection.stepRecordList.add(largeStep);

        Main.controller.buttonController.preStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/preStepButton1");
        Main.controller.buttonController.preStepButton.forceSetButtonImage();
        Main.controller.buttonController.preStepButton.changeToUnPressedImage();

        if (Main.controller.imageSection.removeRecordList.size() <= 0) {
            Main.controller.buttonController.nextStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/nextStepButton2");
            Main.controller.buttonController.nextStepButton.forceSetButtonImage();
            Main.controller.buttonController.nextStepButton.changeToUnPressedImage();
        }

        // Redo: add shows and unmarks the object, erase hides the group, text sets the new sticky
        // text, state applies the new layout, and stickSize applies the stored size.
        if (key.equals("add")) {
            UserCreateObject object = (UserCreateObject)largeStep.get("object");
            ((View) object).setVisibility(View.VISIBLE);
            object.cancleDelete();
        } else if (key.equals("erase")) {
            List<UserCreateObject> list = (List<UserCreateObject>)largeStep.get("object");
            for (int i = 0; i < list.size(); ++i) {
                ((View) list.get(i)).setVisibility(View.GONE);
                list.get(i).setShouldDelete(true);

                if (list.get(i) instanceof StickyObject) {
                    StickyObject stickyObject = (StickyObject)list.get(i);
                    stickyObject.hide();
                }
            }
        } else if (key.equals("text")) {
            UserCreateObject object = (UserCreateObject)largeStep.get("object");
            String originalText = largeStep.get("originalText").toString();
            String newText = largeStep.get("newText").toString();

            if (object instanceof StickyObject) {
                StickyObject stickyObject = (StickyObject)object;
                stickyObject.setHtmlText(newText);

                if (stickyObject.isInLittleButton == true) {
                    stickyObject.normalStickyView(false);
                }
            }
        } else if (key.equals("state")) {
            try {
                UserCreateObject object = (UserCreateObject)largeStep.get("object");
                int currentLeftMargin = Integer.parseInt(largeStep.get("currentLeftMargin").toString());
                int currentTopMargin = Integer.parseInt(largeStep.get("currentTopMargin").toString());
                int currentWidth = Integer.parseInt(largeStep.get("currentWidth").toString());
                int currentHeight = Integer.parseInt(largeStep.get("currentHeight").toString());
                if (object instanceof PhotoObject) {
                    float currentAngle = Float.parseFloat(largeStep.get("currentAngle").toString());
                    ((PhotoObject) object).setLayout(currentLeftMargin, currentTopMargin, currentWidth, currentHeight, currentAngle);
                } else {
                    object.setLayout(currentLeftMargin, currentTopMargin, currentWidth, currentHeight);
                }
            } catch (Exception ex) {
            }
        } else if (key.equals("stickSize")) {
            StickyObject object = (StickyObject)largeStep.get("object");
            boolean isSmall = Boolean.parseBoolean(largeStep.get("isInLittleButton").toString());
            if (isSmall == true) {
                object.minButtonClick(false);
            } else {
                object.normalStickyView(false);
            }
        }
        updateGalleryImageByNotes();
    }

    /**
     * 移除物件
     * @param obj
     */
    public void delete(UserCreateObject obj)
    {
        Log.d(DEV, "\u522a\u9664\u88ab\u6a61\u76ae\u64e6\u6e05\u9664\u7684\u7269\u4ef6");
        // Deletes for good: the view is detached, a delete record is uploaded when recording is
        // on, the object is listed once for the controller's deletion, removed from the notes, and
        // its first dictionary with the same identifier is dropped; finally the object erases
        // itself, with failures ignored.
        removeView((View) obj);

        //TinCan 紀錄
        if (Config.TinCanRecode && !FliperBookCase.IsGoEzB_BookCase && obj.getAttribute().containsKey("FormatterType")) {
            if (obj.getAttribute().get("FormatterType").equals("Wellero.AddIns.Whiteboard.StickyObjectFormatter")) {
                if (obj.getAttribute().get("StickyViewType").equals("stickyText")) {
                    upLoadTinCanRecode("Delete", "TextSticky", Main.controller.CurrentSlice, 1);
                } else {
                    upLoadTinCanRecode("Delete", "Sticky", Main.controller.CurrentSlice, 2);
                }

            } else if (obj.getAttribute().get("FormatterType").equals("Wellero.AddIns.Whiteboard.BrushObjectFormatter")) {
                upLoadTinCanRecode("Delete", "Brush", Main.controller.CurrentSlice, 3);
            }
        }
        if(!Main.controller.shouldBeDeletedUserCreateObjectList.contains(obj))
        {
            Main.controller.shouldBeDeletedUserCreateObjectList.add(obj);
        }

        if(userCreateObjectList.contains(obj))
        {
            userCreateObjectList.remove(obj);
        }


        if (whiteboardObjectDictionaryArray != null) {
            for (int i = 0; i < whiteboardObjectDictionaryArray.size(); ++i) {
                String identifier = null;
                if (whiteboardObjectDictionaryArray.get(i).containsKey("Identifier")) {
                    identifier = whiteboardObjectDictionaryArray.get(i).get("Identifier").toString();
                }
                if (identifier != null && identifier.equals(obj.getIdentifier())) {
                    whiteboardObjectDictionaryArray.remove(i);
                    break;
                }
            }
        }

        try{
            obj.erase();
        }catch(Exception ex){
        }
    }

    /**
     * 取消刪除物件狀態
     * @param obj
     */
    public void canaleDelete(UserCreateObject obj)
    {
        obj.cancleDelete();
    }

    /**
     * 標記所有要刪除的物件為刪除狀態
     */
    public void eraseAll()
    {
        // Hides every marked, visible note as one erase step, so a single undo brings them all
        // back; stickies are hidden properly and note videos stopped. The mark is cleared and set
        // again so only the erase mark remains.
        List<UserCreateObject> objList = new ArrayList<UserCreateObject>();
        for(int i = 0 ; i < userCreateObjectList.size(); i++)
        {
            if (userCreateObjectList.get(i).shouldDelete() == true && ((View) userCreateObjectList.get(i)).getVisibility() == View.VISIBLE)
            {
                ((View) userCreateObjectList.get(i)).setVisibility(View.GONE);
                if (userCreateObjectList.get(i) instanceof StickyObject) {
                    StickyObject stickyObject = (StickyObject) userCreateObjectList.get(i);
                    stickyObject.hide();
                }else if (userCreateObjectList.get(i) instanceof VideoObjectV3) {

                    VideoObjectV3 videoObject = (VideoObjectV3) userCreateObjectList.get(i);
                    videoObject.stopVideo();
                }
                userCreateObjectList.get(i).cancleDelete();
                userCreateObjectList.get(i).setShouldDelete(true);

                objList.add(userCreateObjectList.get(i));
            }
        }

        Main.controller.addEraseStep(objList);
    }

    /**
     * 刪除所有被標記要刪除的物件
     */
    public void deleteAll()
    {
        Log.d(DEV, "\u522a\u9664\u6240\u6709\u7684\u7269\u4ef6");
        // Stepping back is needed because delete removes the note from this list.
        for(int i = 0 ; i < userCreateObjectList.size(); i++)
        {
            if (userCreateObjectList.get(i).shouldDelete() == true) {
                delete(userCreateObjectList.get(i));
                i--;
            }
        }

        // Marked user objects among the page content are deleted the same way and also dropped
        // from the list and the dictionary array, stepping back after each removal.
        if(whiteBoardObjectList != null && whiteBoardObjectList.size() > 0){
            for(int i = 0; i < whiteBoardObjectList.size(); ++i){
                if(whiteBoardObjectList.get(i) instanceof UserCreateObject)
                {
                    UserCreateObject object = (UserCreateObject)whiteBoardObjectList.get(i);
                    if (object.shouldDelete() == true) {
                        removeView((View)object);
                        delete(object);

                        if (whiteboardObjectDictionaryArray != null) {
                            for (int j = 0; j < whiteboardObjectDictionaryArray.size(); ++j) {
                                String identifier = null;
                                if (whiteboardObjectDictionaryArray.get(j).containsKey("Identifier")) {
                                    identifier = whiteboardObjectDictionaryArray.get(j).get("Identifier").toString();
                                }

                                if (identifier != null && identifier.equals(object.getIdentifier())) {
                                    whiteboardObjectDictionaryArray.remove(j);
                                    break;
                                }
                            }
                        }

                        whiteBoardObjectList.remove(i);
                        i--;

                        try{
                            object.erase();
                        }catch(Exception ex){
                        }
                    }
                }//end if
            }
        }

    }

    /**
     * 取消刪除所有被標記要刪除的物件
     */
    public void cancleDeleteAll()
    {
        // Clears the marks of notes and page content alike without changing visibility.
        for(UserCreateObject obj : userCreateObjectList){
            if (obj.shouldDelete() == true) {
                obj.cancleDelete();
            }
        }

        if(whiteBoardObjectList != null && whiteBoardObjectList.size() > 0){
            for(int i = 0; i < whiteBoardObjectList.size(); ++i){
                if(whiteBoardObjectList.get(i) instanceof UserCreateObject)
                {
                    UserCreateObject object = (UserCreateObject)whiteBoardObjectList.get(i);
                    if (object.shouldDelete() == true) {
                        object.cancleDelete();
                    }
                }
            }
        }

    }

    /**
     * 切換語言
     */
    public void switchLanguage()
    {

        // Only the image-plus-scroll-view layout has text that switches; TextViewObjectList must
        // exist there.
        if(Config.imageViewPlusScrollView)
        {
            linearLayout.switchLanguage();

            for(int i = 0 ; i < TextViewObjectList.size();i++) {
                TextViewObjectList.get(i).switchLanguage();
            }


            for(int i = 0; i < getChildCount(); ++i){

                if(getChildAt(i) instanceof RQSendObject){
                    ((RQSendObject)getChildAt(i)).updateLanguageText();
                }
            }

        }

    }

    //.........................................................................
    /*
     * public
     */
    @Override
    public void syncWhiteBoradObject(String identifier, String command){
        // Passes the command to every synchronisable object with this identifier in both lists; an
        // object that fails is logged and skipped.
        Log.d(DEV, "syncWhiteBoradObject " + command);
        for(int i = 0; i < whiteBoardObjectList.size(); ++i){
            try{
                if(whiteBoardObjectList.get(i) instanceof SyncAbleObject
                        && ((SyncAbleObject)whiteBoardObjectList.get(i)).getIdentifier().equals(identifier)){

                    ((SyncAbleObject)whiteBoardObjectList.get(i)).startSync(command);
                }
            }catch(Exception ex){
                Log.e(DEV, ex.toString());
            }
        } // end for
        for(int i = 0; i < interactionObjectList.size(); ++i){
            try{
                if(interactionObjectList.get(i) instanceof SyncAbleObject
                        && ((SyncAbleObject)interactionObjectList.get(i)).getIdentifier().equals(identifier)){

                    ((SyncAbleObject)interactionObjectList.get(i)).startSync(command);
                }
            }catch(Exception ex){
                Log.e(DEV, ex.toString());
            }
        } // end for

    }

    //.o.power-cam.............................................................
    /*
     * public
     */
    public void syncPowerCamVideo(String command){
        // Needs VideoObjectListV2; only videos flagged as the camera feed get the command.
        for(int i = 0; i < VideoObjectListV2.size(); ++i){
            VideoObjectInterface videoObj = VideoObjectListV2.get(i);
            if(videoObj.isPowerCam() == true){
                videoObj.startSync(command);
            }
        } // end for

    }

    //.........................................................................
    /*
     *
     */
    public int getPageAffectCount()
    {
        int counter = 0;

        // How many answers this page expects, from the controller's table.
        counter = Main.controller.affectTable.getThisPageAffectCount(String.valueOf(page));

        return counter;
    }

    /* 取得目前已選取的作答物件數量 */
    public int getCurrentSelectedAffectObjectCount()
    {
        // How many answer choices on this page are currently selected.
        int counter = 0;
        Iterator<AffectObject> iterator = affectObjectList.iterator();

        while (iterator.hasNext()) {
            AffectObject obj = iterator.next();

            if (obj.isSelected == true) {
                counter++;
            }//end if
        }//end while

        return counter;
    }

    //.........................................................................
    /*
     * 作答完成後回應老師訊息
     */
    public void affectAction(AffectObject affectObj)
    {
        // Adds this choice's value and, once the number of selected choices equals the page's
        // question count, shows the result. The message is a dot followed by the last values, one
        // per question: values A, B, C with two questions give ".BC". A wrong answer in a checked
        // group shows the error picture with no text.
        Iterator<AffectObject> iterator = affectObjectList.iterator();

        // 記錄作答值
        affectMessageStr.add(affectObj.AffectValue);

        String ansStr = "";
        while (iterator.hasNext()) {
            AffectObject obj = iterator.next();

            if (obj.isSelected == true) {
                ansStr += obj.identifier + ";";
            }//end if
        }//end while

        if(ansStr.endsWith(";")){
            ansStr = ansStr.substring(0, ansStr.lastIndexOf(";"));
        }//end if

        // 檢查作答數量是否已和題目數量相同
        int pageAffectObjectCount = getPageAffectCount();
        // Identifiers are separated by semicolons, so "id1;id2" counts as 2.
        int ansStrLength = ansStr.split(";").length;

        Log.d("Affect",ansStrLength +" "+ pageAffectObjectCount);
        if(ansStrLength == pageAffectObjectCount && pageAffectObjectCount != 0)
        {
            affectMsgStr = "";
            int countOfMessage = affectMessageStr.size();
            //含前面字母，所以要組幾個字就排除剩下的
            if(countOfMessage>=pageAffectObjectCount){
                int start = countOfMessage-pageAffectObjectCount;
                for(;start<countOfMessage;start++)
                {
                    affectMsgStr += affectMessageStr.get(start);
                }
            }
            affectMsgStr = "."+affectMsgStr;
            // 檢查是否正確
            Main.controller.affectTable.checkCorrect(String.valueOf(page), ansStr);
            if(Main.controller.affectTable._isInAffectedGroup)
            {
                if(Main.controller.affectTable._isCorrect)
                {
                    showAffectMessage(Main.controller.affectTable.correctImageXFileName, affectMsgStr);
                }
                else
                {
                    showAffectMessage(Main.controller.affectTable.errorImageXFileName, "");
                }
            }
            else
            {
                showAffectMessage(Main.controller.affectTable.correctImageXFileName, affectMsgStr);
            }
        }
    }

    /*
     * 清除當前的選取狀態
     */
    public void clearAffectedObjectState()
    {
        // Clears the stored values and deselects every chosen answer, redrawing each.
        affectMsgStr = "";
        affectMessageStr.clear();

        Iterator<AffectObject> iterator = affectObjectList.iterator();
        while (iterator.hasNext()) {
            AffectObject obj = iterator.next();

            // 判斷是否為當前已選
            if (obj.isSelected == true) {
                // 取消選取
                obj.isSelected = false;
                obj.UpdateImageHand();
            }//end if
        }//end while
    }

    /*
     * 顯示作答後回應訊息
     */
    public void showAffectMessage(String messageFileName, String messageStr)
    {
        // 檢查類型
        if(messageFileName.endsWith(".jpg") || messageFileName.endsWith(".png")) {
            callFileLinkPicture(messageFileName, messageStr);
        }//end if
        else if(messageFileName.endsWith(".mp4")) {
            callFileLinkVideo(messageFileName);
        }//end if
    }

	/**
	 * Dims the full-screen overlay, sizes a video from its first frame and plays it there with a
	 * close button; the finish handler hides the overlay. Any error is rethrown unchecked.
	 */
	private void callFileLinkVideo(final String VideoPath){
		try {
			
			Main.controller.fullScreenView.setVisibility(View.VISIBLE);
			Main.controller.fullScreenView.setBackgroundColor(0);
			Main.controller.fullScreenView.getBackground().setAlpha(150);
			Main.controller.fullScreenView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// swallow clicks on the full screen overlay
				}
			});
			
			RelativeLayout.LayoutParams videoLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			videoLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();   
			metaRetriever.setDataSource(Main.loader.LoadMedia(VideoPath));
			Bitmap frameAtTime = metaRetriever.getFrameAtTime();
			metaRetriever.release();
			int videoHeight = frameAtTime.getHeight();
			int videoWidth = frameAtTime.getWidth();
			
			
			Log.d(DEV, "videoWidth=" + videoWidth + "  videoHeight=" + videoHeight);
			
			HashMap<String, Object> attribute = new HashMap<String, Object>();
			
			
			attribute.put("BoundaryPoint.Bounds.Size.Width", videoWidth);
			attribute.put("BoundaryPoint.Bounds.Size.Height", videoHeight);
			
			attribute.put("InitialTargetSize.Width", Config.ScreenWidth);
			attribute.put("InitialTargetSize.Height", Config.ScreenHeight);
			
			attribute.put("Identifier", "Identifier");
			attribute.put("AutoPlay", "1");
			attribute.put("VideoFileName",VideoPath);
			attribute.put("Fadeout","true");
			
			Handler finishCloseHandler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					Main.controller.fullScreenView.setVisibility(View.GONE);
				}
			};
			
			VideoObjectV2 videoObject = new VideoObjectV2(context);
			videoObject.finishCloseHandler = finishCloseHandler;
			videoObject.showCloseBtn = true;
			videoObject.setPage(page);
			videoObject.setAttributeDictionary(attribute);
			videoObject.setParent(Config.ScreenWidth, Config.ScreenHeight);
			videoObject.parseXml();
			videoObject.initialParentView = Main.controller.fullScreenView;
			Main.controller.fullScreenView.addView(videoObject,videoLayoutParam);
			
			videoObject.AutoPlay();
			
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void callFileLinkPicture(String FilePath,String text){
		// Shows the picture in a non-cancelable dialog with the text at a fixed 400, 150; tapping
		// the picture closes it through the dialog stored as its tag. A picture that does not load
		// shows nothing.
		final Dialog settingsDialog = new Dialog(context);
		settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		settingsDialog.setCancelable(false);
		
		RelativeLayout innerLayout = new RelativeLayout(context);
		
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(30);
		RelativeLayout.LayoutParams textLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParam.leftMargin = 400;
		textLayoutParam.topMargin = 150;
		
		
		ImageView imageview = new ImageView(context);
		imageview.setTag(settingsDialog);
		imageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Dialog dialog = (Dialog) arg0.getTag();
				dialog.cancel();
			}
		});
		
		Bitmap settingsBackgroudimage = Main.loader.LoadImage(FilePath);
		imageview.setBackgroundColor(Color.TRANSPARENT);
		imageview.setScaleType(ScaleType.CENTER_INSIDE);
		innerLayout.addView(imageview);
		innerLayout.addView(textView, textLayoutParam);
		
		if(settingsBackgroudimage != null)
		{	
			// Shrinks the picture to fit within 70 percent of the container: a 1000 by 800
			// container and a 1400 by 700 picture give 0.5 and 0.8, so 0.5 wins and the picture
			// becomes 700 by 350.
			if(settingsBackgroudimage.getWidth() > Main.controller.motherBoardContainer.getContainWidth()*0.7 || settingsBackgroudimage.getHeight() > Main.controller.motherBoardContainer.getContainHeight()*0.7){
				// shrink the image so that it fits within 70% of the container
				float xRate = ((float)Main.controller.motherBoardContainer.getContainWidth()/(float)settingsBackgroudimage.getWidth())*0.7f;
				float yRate = ((float)Main.controller.motherBoardContainer.getContainHeight()/(float)settingsBackgroudimage.getHeight())*0.7f;
				float rate = Math.min(xRate, yRate);
				imageview.setImageBitmap(BitmapOperation.createScaledBitmap(settingsBackgroudimage,(int)(settingsBackgroudimage.getWidth()*rate), (int)(settingsBackgroudimage.getHeight()*rate), true));
			}
			else{
				
				imageview.setImageBitmap(settingsBackgroudimage);
			}
			settingsDialog.setContentView(innerLayout);
			settingsDialog.show();
		}
	}

	public ConnectorObject addConnectorObject(InteractionObject fromObject,InteractionObject toObject){
		// connector 的 from object start point 是整個 EInteractionRectangleObject 的中心點
		// 輸入物件的左上角絕對點座標就是 EInteractionRectangleObject x和y的總和,所以只要再加和選取物件的長寬除以二就知道輸入物件的中心點
		Log.i(DEV,"addConnectorObject");
		InteractiveTouchRectangleObject from = (InteractiveTouchRectangleObject)fromObject;
		HashMap<String, Object> fromAttributes = from.getAttributeDictionary();
		InteractiveTouchRectangleObject to = (InteractiveTouchRectangleObject)toObject;
		HashMap<String, Object> toAttributes = to.getAttributeDictionary();
		
		double tximpoint,timpoint;
		
		// The centre of the source rectangle.
		tximpoint = Double.parseDouble(fromAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(fromAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2;
		timpoint = Double.parseDouble(fromAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(fromAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2;
		
		double EndX=0,EndY=0,StartX=0,StartY=0;
		// The start is the smaller of the two centre coordinates and the size their distance: from
		// centre 150, 100 to centre 50, 300 the connector starts at 50, 100 and is 100 wide and
		// 200 tall.
		if(tximpoint <= Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2){
			StartX=tximpoint;
			EndX=Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2-tximpoint;
		}
		else{
			EndX=tximpoint-(Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2);
			StartX=Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.X").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Width").toString())/2;
		}
		
		if(timpoint <= Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2){
			EndY=Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2-timpoint;
			StartY=timpoint;
		}
		else{
			EndY=timpoint-(Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2);
			StartY=Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Location.Y").toString())+Double.parseDouble(toAttributes.get("BoundaryPoint.Bounds.Size.Height").toString())/2;
		}
		HashMap<String, Object> attribute = new HashMap<String, Object>();
		
		attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.ConnectorObjectFormatter");
		attribute.put("Identifier", UUID.randomUUID().toString());
		attribute.put("BackColor", "-16776961");
		attribute.put("BoundaryPoint.Bounds.Location.X", StartX);
		attribute.put("BoundaryPoint.Bounds.Location.Y", StartY);
		attribute.put("BoundaryPoint.Bounds.Size.Width", EndX);
		attribute.put("BoundaryPoint.Bounds.Size.Height", EndY);
		attribute.put("ForeColor", "-256");
		// Fixed reference size, not this page's size as in the other builders.
		attribute.put("InitialTargetSize.Width", "1020");
		attribute.put("InitialTargetSize.Height", "764");
		attribute.put("Name", "新產生的連接器");
		attribute.put("PixelSize", "3.0");
		attribute.put("IsSelected", "0");
		attribute.put("Visible", "1");
		attribute.put("From", fromObject.getIdentifier());
		attribute.put("To", toObject.getIdentifier());
		attribute.put("ConnectOrderIndex", "0");
		attribute.put("Interactivedirec", "Unidirectional");
		
		ConnectorObject newcon =  new ConnectorObject(context);
		newcon.setAttributeDictionary(attribute);
		newcon.FormatterType =  "Wellero.AddIns.Whiteboard.ConnectorObjectFormatter";
		newcon.intital(layoutParams.width,layoutParams.height);
		newcon.fromObject = from;
		newcon.toObject = to;
		newcon.initialInteraction();
		addViewByLayer(newcon,attribute);
		
		
		// Runtime connectors are not added to interactionObjectList; they live in this list only.
		if(plusInteractionObjectList == null){
			plusInteractionObjectList = new ArrayList<ConnectorObject>();
		}
		plusInteractionObjectList.add(newcon);
		Log.i(DEV,"addConnectorObject success");
		
		
		return newcon;
	}

	public void resetPlusInteraction(){
		
		// Detaches each runtime connector from whatever parent holds it, then forgets them all.
		if(plusInteractionObjectList != null){
			for(int i=0;i<plusInteractionObjectList.size();i++){
				ConnectorObject connectorObject = plusInteractionObjectList.get(i);
				if(connectorObject.getParent() != null)
					((ViewGroup)connectorObject.getParent()).removeView(connectorObject);
			}
			
			plusInteractionObjectList.clear();
		}
	}

	public List<ConnectorObject> getPlusInteractionObjectList(){
		return plusInteractionObjectList;
	}

	public void keepOtherVideoObject(VideoObjectV2 videoObject){
		// Saves the state of every other video of the older class on the page.
		for(int i = 0 ; i< this.getChildCount(); i++){
			if( this.getChildAt(i) instanceof VideoObjectV2 && !((VideoObjectV2)this.getChildAt(i)).getIdentifier().equals(videoObject.getIdentifier()))
					((VideoObjectV2) this.getChildAt(i)).keepState();
		}
	}

	public void resumeOtherVideoObject(VideoObjectV2 videoObject){
		// Resumes every other video of the older class on the page.
		for(int i = 0 ; i< this.getChildCount(); i++){
			if( this.getChildAt(i) instanceof VideoObjectV2 && !((VideoObjectV2)this.getChildAt(i)).getIdentifier().equals(videoObject.getIdentifier()))
				((VideoObjectV2) this.getChildAt(i)).resumeState();
		}
	}

	public AnimationGroupPlayerObject getAnimationGroupPlayerObject(float x,float y){
		
		// The first animation player that reports a hit at x, y, or null.
		for(int i = 0 ; i<whiteBoardObjectList.size();i++){
			Log.i(DEV,"check whiteBoardObjectList is AnimationGroupPlayerObject in "+i);
			if(whiteBoardObjectList.get(i) instanceof AnimationGroupPlayerObject){
				Log.i(DEV,"is AnimationGroupPlayerObject");
				AnimationGroupPlayerObject playerObject = ((AnimationGroupPlayerObject)whiteBoardObjectList.get(i)).hitTest(x, y);
				if(playerObject != null){
					Log.i(DEV,"is check rang");
					return playerObject;
				}
			}
		}
		
		return null;
	}

	/**
	 * 是否需要載入ScreenShot
	 */
	public boolean checkNeedScreenShot(){
		// True when any photo note is attached to the page.
		for(int i=0;i<getChildCount();i++){
			if(getChildAt(i) instanceof PhotoObject){
				return true;
			}
		}
		return false;
	}

	public void startAction(){
		
		// Starts every child that has an action.
		for(int i=0;i<getChildCount();i++)
			if(getChildAt(i) instanceof ActionObject){
				((ActionObject)getChildAt(i)).startAction();
			}
	}

	public void stopAction(){
		
		// Stops every child that has an action.
		for(int i=0;i<getChildCount();i++)
			if(getChildAt(i) instanceof ActionObject){
				((ActionObject)getChildAt(i)).stopAction();
			}
	}

	public void setHighlight(float x,float y){
		
		// Does nothing unless click highlighting is on. The highlight is centred on the touch by
		// subtracting half its size, 128, 96 or 64 px depending on density.
		if(!Config.clickHighlight)
			return;
		
		if(highlightView == null){
			initailHighlightView();
		}
		
		if(Config.device_screenLayoutDpiType >= 320){
			highlightViewParams.leftMargin = (int)x - 128;
			highlightViewParams.topMargin = (int)y - 128;
		}
		else if(Config.device_screenLayoutDpiType >= 240){
			highlightViewParams.leftMargin = (int)x - 96;
			highlightViewParams.topMargin = (int)y - 96;
		}else{
			highlightViewParams.leftMargin = (int)x - 64;
			highlightViewParams.topMargin = (int)y - 64;
		}
		
		highlightView.requestLayout();
		ClickOperation.playClickHighLight(highlightView);
	}

	private void initailHighlightView(){
		// The view starts fully transparent through an instant 0 to 0 alpha animation and shows
		// only when a click plays.
		highlightView = new ImageView(context);
		highlightView.setScaleType(ScaleType.FIT_CENTER);
		highlightView.setImageBitmap(LoadAssetsImage.loadBitmap("clickhighlight.png"));
		
		highlightViewParams = new RelativeLayout.LayoutParams(128,128);
		if(Config.device_screenLayoutDpiType >= 320){
			highlightViewParams.width = 256;
			highlightViewParams.height = 256;
		}
		else if(Config.device_screenLayoutDpiType >= 240){
			highlightViewParams.width = 192;
			highlightViewParams.height = 192;
		}
		
		addView(highlightView, highlightViewParams);
		ObjectAnimator animation = ObjectAnimator.ofFloat(highlightView, "alpha", 0f,0f);
		animation.setDuration(0);
		animation.start();
	}

	private void upLoadTinCanRecode(String noteID,String noteText,int startTime,int endTime){
		// Does nothing unless recording is on; the uploader is made on first use and each record
		// is keyed "Notes" plus the action, such as NotesCreate. Callers pass the current slice
		// and a type code in the two time parameters.
		if(Config.TinCanRecode){
			if(Main.controller.tinCanUpLoader == null)
				Main.controller.tinCanUpLoader = new TinCanUpLoader(context);
			
			NoteJsonObject noteJsonObject = new NoteJsonObject(noteID, noteText, startTime, endTime);
			Main.controller.tinCanUpLoader.upLoadRecode("Notes"+noteID, noteJsonObject);
		}
	}

	public void reloadWhiteBoardObjectImage(){

	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure turns the cast into a no-op, so any throwable, checked ones included,
		// leaves unchanged; the return type lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
