package jalsanor.hamastars.ebook.MotherBoard.Section;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.github.barteksc.pdfviewer.PDFView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.EventFunction.DrawingEventFunction;
import jalsanor.hamastars.ebook.GoEzB.Controller.IndexCreator;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationGroup;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnimationPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.FlashObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.TextViewObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SearchHandObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.affect.AffectObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollLoopingObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollNormalObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollPagingObject;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileExportData;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

public class ImageSection extends Section {

    public SurfaceHolder mSurfaceHolder;
    public LinearImageSection linearLayout;
    public RelativeLayout.LayoutParams linearLayoutParams;
    public PDFView pdfView = null;
    public RelativeLayout.LayoutParams layoutParams;
    public HashMap<String, RecordData> recordDictionary;
    public List<HashMap<String, Object>> stepRecordList = null;
    public List<HashMap<String, Object>> removeRecordList = null;
    public ArrayList<Object> whiteBoardObjectList;
    public List<InteractionObject> interactionObjectList;
    public List<VideoObjectInterface> VideoObjectListV2;
    public List<ConnectorObject> plusInteractionObjectList;
    public List<AnimationPictureObject> AnimationPictureObjectList;
    public List<FlashObject> FlashObjectList;
    public List<TextViewObject> TextViewObjectList;
    public int sliceIndex;
    public ScrollView thisScorllView;
    public RelativeLayout thisRelativeLayout;
    public String procdureSliceType;
    public RelativeLayout layoutForRectAdjustmentPoint = null;
    public ImageView[] rectAdjustmentPoints = null;
    public HashMap<ImageView, Integer> indexOfRectAdjustmentPoints;
    public List<HashMap<String, Object>> whiteboardObjectDictionaryArray;
    public List<HashMap<String, Object>> userCreateObjectDictionaryArray;
    public List<UserCreateObject> userCreateObjectList;
    public List<String> affectMessageStr = new ArrayList<String>();
    public int page;
    public Rect screenshotRect; // For screenshot
    public String identifier;
    public boolean hasLimitedObject = false;
    // Drawing it self
    public ImageSectionDrawView imageSectionDrawView;
    public Paint paint;
    public Path linePath;
    public DrawingEventFunction drawingEventFunction;
    public HashMap<String,Object> textPositionDictionaryArrayAttribute;
    public boolean firstAddStickyTopToolBar = true;
    public boolean isPlayingAdditionalFileObject = false;
    public String imagePath = "";
    public AnimationGroup animationGroup = null;
    public Handler loadBackgroundFinishHandler;
    ImageSection imageSection;
    public HashMap<Integer, ArrayList<View>> whiteboardObjectLayerDic; // 維護各白板物件layer
    public String affectMsgStr;
    private List<AffectObject> affectObjectList;
    String DEV = "ImageSection";
    RelativeLayout.LayoutParams TrialParams;
    RelativeLayout.LayoutParams highlightViewParams;
    double trailScaleH;
    double trailScaleW;
    private List<HashMap<String, Object>> interactionObjectDictionaryArray;
    private ImageView highlightView;
    private GifView GIForiginImage;
    private GifView GIFthumbImage;
    private Bitmap thumbImage;
    private ArrayList<InteractiveTouchRectangleObject> tempInteractiveTouchRectangleObjectList;
    private SearchHandObject searchHintObject = null;
    private boolean loadOriImgOK = false;
    private boolean beforeWaterMarkOpenDate = false;
    private ImageView TrialPicture = null;
    private ImageView CenterTrialPicture = null;
    private TextView centerTextWaterMark = null;
    private float textWaterMarkTextSize = 110.0F;
    AnimationSet preAnimationSet = null;
    private Context context;
    MotherBoard motherBoard;
    int layerIndex;
    int layerMax;
    double topMarginScale;
    ProgressDialog pd;

    // arg1/arg2 carry an optional start point; what 1 plays forward, what 3 plays reversed
    private Handler animationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Point point = new Point();
            if (msg.arg1 != 0 && msg.arg2 != 0) {
                point.x = msg.arg1;
                point.y = msg.arg2;
            }
            if (msg.what == 1) {
                playAnimationWithAnimationSet((AnimationSet) msg.obj, false, point);
            } else if (msg.what == 3) {
                playAnimationWithAnimationSet((AnimationSet) msg.obj, true, point);
            }
        }
    };

    /**
     * Sends one screenshot sync message, then cancels, purges and drops the shared timer so it
     * does not fire again. Any exception, such as a timer that is already null, is swallowed, so a
     * second message fails silently.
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
     * Message codes: 0 shows the progress dialog and 1 hides it. 2 builds a picture scroll object
     * from the attribute map in msg.obj. pd is only assigned at the end of the constructor.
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
                    HashMap dic = (HashMap) msg.obj;
                    // "Paging" is checked before "Looping", so a map with both set to "true"
                    // builds a paging object. Both keys must be present, because equals is called
                    // on the value that get returns.
                    if (dic.get("Paging").equals("true")) {
                        PictureScrollPagingObject object = new PictureScrollPagingObject(context);
                        object.page = page;
                        object.setImageSection(imageSection);
                        object.setAttributeDictionary(dic);
                        // Sizes the object to this section, so layoutParams must already be set by
                        // loadBoundary.
                        object.intital(layoutParams.width, layoutParams.height);
                        object.parseXml();
                        addViewByLayer(object, dic);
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
                        // Only the looping variant is started here. The paging and normal variants
                        // are added without startAction.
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

        // Registers this section under its page only if this same instance is not already a value
        // in the index.
        if (!Main.controller.indexOfImageSection.containsValue(this))
            Main.controller.indexOfImageSection.put(new Integer(position), this);
        Main.controller.imageSection = Utility.getImageSectionFromPage(Main.controller.CurrentSlice);
        Date today = new Date();
        Log.i(DEV, "isWaterMarkOpenDate nowDate:" + today.toString() + " openDate:" + Config.getDate(Config.getwaterMarkOpenDate()).toString() + " lineDate:" + today.before(Config.getDate(Config.getwaterMarkOpenDate())));
        // True while the current date is before the configured watermark open date.
        beforeWaterMarkOpenDate = today.before(Config.getDate(Config.getwaterMarkOpenDate()));

        imageSection = this;
        layerIndex = 0;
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
        this.setTag(imagePath);

        loadBackgroundFinishHandler = zHandler;

        // At scale ratio 1 and when no file export is running, the cached thumbnail is used as the
        // background. Otherwise the full image is loaded directly.
        if (Main.controller.motherBoardContainer.getScaleRatio() == 1 && !GlobalSetting.isFileExporting()) {
            Log.i("20140212","page="+position+" loadBackgroundImage");
            loadBackgroundImage();
        } else {
            Log.i("20140212","page="+position+" loadOriginImage");
            loadOriginImage();
        }
        // Must run before the scroll-view block below, which reads layoutParams.width and
        // layoutParams.height.
        loadBoundary();

        if (Config.isPermanentWatermarkEnabled) {
            loadPermanentWatermark();
        }

        //過期圖片（logo圖示 or 文字浮水印）的last day
        if (Config.isCheckExpireDayPicture && !GlobalSetting.isEditBook) {
            loadExpireDayPicture();
        }

        loadCSIMPicture();

        setFocusable(true);
        setFocusableInTouchMode(true);

        if (Config.imageViewPlusScrollView) {
            linearLayout = new LinearImageSection(context);
            // A missing top or height key falls back to 0. A height of 0 gives the linear layout
            // no visible height.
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
            // The top is kept as a fraction of the section height. For example, a top of 100 in a
            // section 800 high gives 0.125.
            topMarginScale = top / (double) layoutParams.height;
            this.addView(linearLayout, linearLayoutParams);
        }

        // The dialog is created here but only shown or hidden through the handler with codes 0 and
        // 1.
        pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(Config.StringsDic.get("onProcessing") + "...");
        pd.setCancelable(false);
    }

    public void setLinearBringToFront(){
        if (linearLayout != null){
            linearLayout.bringToFront();
        }
    }


    @Override
    public void initialUserCreateObjectDicArr(List<HashMap<String, Object>> userCreateObjectDictionaryArray) {
        Log.d(DEV, "ImageSection initialUserCreateObjectDicArr");
        // Existing user objects are removed before the array is replaced, so objects from the old
        // array are not left on screen.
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
     * Does nothing unless a picture object is currently the background. It shows that object
     * again, restores the image name saved before the first background change, and reloads the
     * image.
     */
    public void clearBackgroundImage() {
        if (sectionDictionary.containsKey("BackGroundObjectID")) {
            try {
                PictureObject obj = getPictureObjectById(sectionDictionary.get("BackGroundObjectID").toString());
                if (obj != null) {

                    obj.showFromBackGround();
                }
            } catch (Exception e) {
            }


            new ToastMsg(context, Config.StringsDic.get("clearBackground"));
            sectionDictionary.remove("BackGroundObjectID");
            // Restores the file name that changeBackGroundImagePath saved on its first call.
            sectionDictionary.put("ImageFileName", sectionDictionary.get("OrigianlImageFileName"));
            sectionDictionary.remove("OrigianlImageFileName");
            imagePath = sectionDictionary.get("ImageFileName").toString();
            this.setTag(imagePath);
            // Clearing the cached bitmap makes loadOriginImage read the restored path instead of
            // returning the old bitmap.
            originImage = null;
            Bitmap b = loadOriginImage();
            // The reloaded bitmap is also pushed into the thumbnail index. It is null if the
            // restored path is empty.
            IndexCreator.addToThumbnail(Main.controller.currentProcedureSlice(), b);
            udpateThumbNail();
            this.requestLayout();
        }
    }

    /**
     * A null path leaves everything unchanged. The original image name is saved only on the first
     * change, so repeated changes still restore the true original.
     */
    public void changeBackGroundImagePath(String path, PictureObject picober) {
        if (path == null) {
            return;
        }

        if (sectionDictionary.containsKey("BackGroundObjectID")) {
            String oldID = sectionDictionary.get("BackGroundObjectID").toString();
            // A previous background object is shown again only if it differs from the new one.
            // Reselecting the same picture keeps it hidden.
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
        // Dropped so that loadOriginImage loads the new path rather than reusing the previous
        // bitmap.
        originImage = null;
        thumbImage = Main.controller.imageCache.cachedImage(this, true);
        Bitmap b = loadOriginImage();
        IndexCreator.addToThumbnail(Main.controller.currentProcedureSlice(), b);
        udpateThumbNail();
        ((View) this.getParent()).requestLayout();
        ((View) this.getParent()).invalidate();
    }

    /**
     * Returns the first direct child PictureObject with a matching identifier, or null. An
     * exception on any single child is skipped, and the search continues.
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
     * Removing the cached thumbnail view for this page and notifying the adapter makes the menu
     * rebuild that thumbnail. If no view is cached, nothing happens.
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
     * The thumbnail becomes the background only while the full-size image is not loaded, so a late
     * thumbnail never replaces the original.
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
     * Removing the view before adding it again puts the GIF on top of the other children.
     */
    public void updateBackGround(GifView view) {
        Log.d("imagesection", "GifView update " + imagePath);
        GIFthumbImage = view;
        this.removeView(GIFthumbImage);
        this.addView(GIFthumbImage);
        invalidate();
    }

    public void loadBackgroundImage() {
        Log.d(DEV, "page " + page + " loadBackgroundImage");

        // With an empty path the background is white. With a cache miss it is transparent until
        // updateBackGround supplies the bitmap.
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
     * msg.what carries the page number. The current parent is reported as the mother board when
     * attached, and the constructor's board otherwise.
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

    private Bitmap originImage;

    /**
     * The bitmap is loaded only when none is cached. Callers that change imagePath must null
     * originImage first. An empty path gives a white background and returns null.
     */
    public Bitmap loadOriginImage() {
        Log.d(DEV, page + " loadOriginImage imagePath = " + imagePath);
        if (!imagePath.equals("")) {
            Log.d("imagesection", "load origin " + imagePath);
            if (originImage == null)
                originImage = Main.loader.LoadImage(imagePath);
            // The white color is replaced at once by the bitmap drawable on the next line.
            this.setBackgroundColor(Color.WHITE);
            this.setBackground(new BitmapDrawable(null, originImage));
            // Marks the full image as shown, so later thumbnail updates no longer replace the
            // background.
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
     * Recycles the full bitmap and clears the flag, so thumbnail backgrounds can be applied again.
     */
    public void releaseOriginImage() {
        if (originImage != null) {
            originImage.recycle();
            originImage = null;
            loadOriImgOK = false;
        }
    }

    /**
     * Under the SAX parser, a missing X or Y position defaults to 0. The InitialTargetSize height
     * and width keys must be present and numeric.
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
     * Both arguments are unused. The list is created only if it is null, and is then returned.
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



}
