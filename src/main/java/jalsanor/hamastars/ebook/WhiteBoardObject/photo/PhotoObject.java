/*
 * Places one image on a page as a RelativeLayout whose margins and size are in screen pixels, and
 * lets the user drag, pinch-zoom and rotate it with touch. initial stores the parent size and
 * calls parseXml. parseXml turns the dictionary bounds into ratios of InitialTargetSize, then
 * multiplies them by the parent size to get the layout, and loads the bitmap into two child
 * ImageViews. The scaleX/Y/W/H ratios and layoutParams are kept in step so that reScaling can
 * rebuild the geometry for any parent size. On release, onTouchEvent clamps the image to the
 * parent, records an undo step and notifies imageSection. setAttributeDictionary and imageSection
 * must both be set before initial.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 每個照片相關的物件， 此物件可能是Patch ， backgorund，等等。
 * 要注意的是，ＡＰＰ中的Layout參數，並不如理論中是相對於Parent的位置大小。而是都以手機螢幕的座標大小來定義的。
 */
public class PhotoObject extends RelativeLayout implements UserCreateObject, ReleaseAbleObject, GestureDetector.OnGestureListener,ScaleAbleObject,LayerAbleChangedObject,WhiteboardObject {

    /** 用於判斷Debug的Message */
    final String DEV="PhotoObject";

    /** 最近計算後的LayoutParams*/
    public RelativeLayout.LayoutParams layoutParams;

    /** 最近計算後可放大的邊框LayoutParams*/
    public RelativeLayout.LayoutParams borderLayoutlayoutParams;

    Context context;

    /**
     * Built with this object as listener. onTouchEvent passes every event that gets past its early
     * returns to this detector and returns the detector's result; onSingleTapUp opens the layer
     * view.
     */
    GestureDetector myGestureDetector;

    /**
     * Always this object, used where the controller and layer view need a reference to the view.
     */
    PhotoObject thisView;

    /** 本身是不是會被刪除 */
    private boolean shouldDelete;

    /** 本身的Rect */
    Rect thisRect;

    /** 之前的 rect，當隱藏到背景後，會用此屬性儲存最近的rect，當在顯示前景，會將thisRect設成此屬性*/
    Rect preRect;

    /** 原先本身的背景 */
    Drawable background;

    /** 載入的背景圖片 */
    public Bitmap backgroundBitmap;

    /** 全螢幕的背景圖片，釋放時回收 */
    Bitmap fullscreenBackgroundBitmap;

    /** 顯示背景圖片的ImageView */
    ImageView thisBG;

    /** 旋轉時顯示並旋轉此圖，取代thisBG */
    ImageView borderLayout;

    /** 標記是否為部分背景 */
    public int isPartialBackground;

    /** 標記此物件是否為Patch物件 */
    private boolean isPatch;

    /**
     * Position and size as fractions of parentWidth/parentHeight. reScaling multiplies them back,
     * so scaleX 0.25 with a width of 800 gives a leftMargin of 200.
     */
    protected double scaleX;
    protected double scaleY;
    protected double scaleW;
    protected double scaleH;

    /** 兩指縮放開始時的寬度比例 */
    private double currentScaleW;

    /** 兩指縮放開始時的高度比例 */
    private double currentScaleH;

    //實際讀取到的圖片
    private String XFileName;

    /**
     * Parent size in pixels, used as the base for every ratio. It is set by initial and updated by
     * reScaling.
     */
    public int parentWidth=0;

    public int parentHeight=0;

    /**
     * Values are read through toString, so parsed Strings and the Integers or Floats written back
     * by getAttribute both work. Each bounds key that parseXml reads must be present.
     */
    public HashMap<String, Object> attributeDictionary;

    /** 觸碰前的狀態，用於記錄步驟 */
    private RelativeLayout.LayoutParams previousLayoutParams;

    /** 最近計算後的旋轉角度*/
    float RotationAngle;

    /**
     * Offsets added to the X and Y read in parseXml. They start at 0 and nothing shown changes
     * them.
     */
    double outX=0;
    double outY=0;

    /** 此物件對應的ImageSection */
    public ImageSection imageSection;

    /**
     * Copied from the dictionary in parseXml; getIdentifier reads the dictionary itself instead.
     */
    public String Identifier;

    /** 移動模式標記 */
    static final int NONE = 0;

    /** 移動模式標記 */
    static final int DRAG = 1;

    /** 移動模式標記 */
    static final int ZOOM = 2;

    /** 移動模式標記 */
    static final int ROTATE = 3;

    /** 移動開始按壓點 */
    PointF start = new PointF();

    /** 兩點間的中間點 */
    PointF mid = new PointF();

    /** 上一次兩點間的中間點 */
    PointF oldmid = new PointF();

    /** 上一次觸碰的螢幕座標 */
    private float lastX;

    /** 上一次觸碰的螢幕座標 */
    private float lastY;

    int initialx, initialy;

    /** 初始上邊距 */
    private int iniTopMargin;

    Point point3;

    Point point4;

    /** mid point between two points */
    PointF midPoint = new PointF();

    /** 前一個兩指的距離 */
    float oldDist = 1f;

    /** 上一次畫面的兩點縱橫距離 */
    PointF oldDistPoint = new PointF();

    /** 觸控模式 */
    private int mode = NONE;

    /**
     * Current finger distance divided by the distance at ACTION_POINTER_DOWN; a start of 200 px
     * and a current 300 px give 1.5.
     */
    private float scale = 1;

    /** 單指移動到兩指的模式, x軸的修正，拿單指移動的初始位置紀錄 */
    private double modifypositionX=0;

    /** 單指移動到兩指的模式, y軸的修正，拿單指移動的初始位置紀錄 */
    private double modifypositionY=0;

    /** 標記點 */
    Point prePoint1;

    /** 標記點 */
    Point prePoint2;

    /** 初始左邊距 */
    private int iniLeftMargin;

    /** 觸碰開始時的旋轉角度 */
    float preAngle = 0;

    /** 紀錄當下的角度 */
    double currentAngle=0;

    double angle=0;
    double totalangle=0;

    /**
     * Set by getAngle1 to give the sign of its result: down when the second pointer is higher on
     * screen than the first, which makes the angle negative.
     */
    enum OriType {
        upper, down
    };

    /** 紀錄現在是第幾象限 */
    OriType oriType;

    /** fisrt time as initail angle */
    double initailAngle=0;

    /** 是不是在旋轉的過程 */
    boolean inRotate=false;

    /** 是不是做完放開的動作了 */
    boolean alreadyDoneUpAction= false;

    /** 中心點 */
    private PointF centerPoint;

    /**
     * borderLayout is added before thisBG, so thisBG draws on top whenever both are visible.
     * setWillNotDraw(false) lets onDraw run for a ViewGroup, and setClipChildren(false) lets the
     * rotated preview draw outside these bounds.
     */
    public PhotoObject(Context context) {
        super(context);

        this.context = context;
        thisView = this;
        setWillNotDraw(false);
        setClipChildren(false);
        centerPoint = new PointF();

        myGestureDetector = new GestureDetector(this);

        borderLayout = new ImageView(context);
        addView(borderLayout);

        thisBG = new ImageView(context);
        addView(thisBG);

        // Allocated once; each ACTION_DOWN overwrites its fields with the pre-gesture geometry.
        previousLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 初始化此物件
     *
     * @param parentWidth
     * @param parent
     */
    public void initial(int parentWidth, int parent) {
        // The second argument is the parent height.
        this.parentWidth = parentWidth;
        this.parentHeight = parent;
        parseXml();
    }

    @Override
    public void setAttributeDictionary(HashMap<String, Object> attributeDictionary) {
        this.attributeDictionary=attributeDictionary;
    }

    /**
     * 將座標等資訊記錄到使用物件的Layout當中
     */
    public void parseXml() {
        // A new LayoutParams is made on each call. Worked ratio: X 100 over
        // InitialTargetSize.Width 400 gives scaleX 0.25, which on a parent width of 800 becomes
        // leftMargin 200.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        //算出相對位址的比例
        double x = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString()) + outX;
        double y = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()) + outY;
        double w = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Size.Width").toString());
        double h = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Size.Height").toString());
        double iw = Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString());
        double ih = Double.parseDouble(attributeDictionary.get("InitialTargetSize.Height").toString());

        // The ratios are stored so that reScaling and the gestures can recompute pixels whenever
        // the parent size changes.
        scaleX = x / iw;
        scaleY = y / ih;
        scaleW = w / iw;
        scaleH = h / ih;
        DebugMessage.informationLog(DEV,"parseXml","scale="+scaleX+","+scaleY+","+scaleW+","+scaleH);

        //設定邊框的大小和位置
        layoutParams.leftMargin = (int) (parentWidth * scaleX);
        // The int casts truncate toward zero, so a ratio of 0.3333 on 1000 px gives 333.
        layoutParams.topMargin = (int) (parentHeight * scaleY);
        layoutParams.width = (int) (parentWidth * scaleW);
        layoutParams.height = (int) (parentHeight * scaleH);

        //anchor left and top
        layoutParams.rightMargin = -2147483647;
        layoutParams.bottomMargin = -2147483647;
        //signal to make the margin actual working
        setLayoutParams(layoutParams);

        //初始化旋轉和放大或縮小的背景
        borderLayoutlayoutParams=new LayoutParams(layoutParams.width
                ,layoutParams.height);
        // One LayoutParams object is shared by both child views, so later width/height writes to
        // borderLayoutlayoutParams resize the preview and the shown image together.
        borderLayoutlayoutParams.rightMargin = -2147483647;
        borderLayoutlayoutParams.bottomMargin = -2147483647;
        borderLayout.setLayoutParams(borderLayoutlayoutParams);
        thisBG.setLayoutParams(borderLayoutlayoutParams);

        // Both this view and its section stop clipping children, so a rotated preview can extend
        // past the unrotated box.
        thisView.setClipChildren(false);
        imageSection.setClipChildren(false);
        // thisRect and preRect are separate Rect objects, so saveRect copies values between them
        // instead of aliasing one object.
        thisRect=new Rect(layoutParams.leftMargin,layoutParams.topMargin,
                layoutParams.leftMargin+layoutParams.width,layoutParams.topMargin+layoutParams.height);
        preRect=new Rect(layoutParams.leftMargin,layoutParams.topMargin,
                layoutParams.leftMargin+layoutParams.width,layoutParams.topMargin+layoutParams.height);

        Identifier=attributeDictionary.get("Identifier").toString();

        // The stored value is compared with the String "true"; any other value or type leaves
        // isPatch false.
        if(attributeDictionary.containsKey("IsPatch")){
            if(attributeDictionary.get("IsPatch").equals("true")){
                    isPatch=true;
            }
        }

        // Image loading, visibility and rotation are applied only under this flag; otherwise only
        // the geometry and identifier are set.
        if(Config.useSAXPaser) {
            //準備圖片
            if (attributeDictionary.get("XFileName") == null || attributeDictionary.get("XFileName").toString().equals("")) {
                this.setBackgroundColor(Color.TRANSPARENT);
                DebugMessage.informationLog(DEV, "parseXml", "no background");
            } else {
                XFileName = attributeDictionary.get("XFileName").toString();
                DebugMessage.informationLog(DEV, "parseXml", "XFileName=" + XFileName + ", " + layoutParams.width + ", " + layoutParams.height);
                // A bitmap already held is reused, so a second parseXml call does not load it
                // again.
                if(backgroundBitmap==null) {
                    backgroundBitmap = Main.loader.LoadImage(XFileName);
                }
                // Fallback when the loader returns nothing: a Base64 copy in the dictionary is
                // decoded and scaled to the current layout size.
                if (backgroundBitmap == null) {
                    DebugMessage.informationLog(DEV, "parseXml", "backgroundBitmap is null");
                    if (Config.noteXMLExtendSource) {
                        if (attributeDictionary.containsKey("XFileNameBase64")) {
                            byte[] data = Base64.decode(attributeDictionary.get("XFileNameBase64").toString(), Base64.DEFAULT);
                            backgroundBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            backgroundBitmap = BitmapOperation.createScaledBitmap(backgroundBitmap, layoutParams.width, layoutParams.height, true);
                        }
                    }
                } else {
                    DebugMessage.informationLog(DEV, "parseXml", "backgroundBitmap not null");
                }
                // Without any bitmap the method returns here, which skips the Visibility and
                // Rotate handling and the iniLeftMargin/iniTopMargin baselines below.
                if(backgroundBitmap==null) {
                    setBackgroundColor(Color.TRANSPARENT);
                    return;
                }else {
                    // Both image views show the same drawable; borderLayout stays hidden until a
                    // rotate gesture uses it as the preview.
                    background = new BitmapDrawable(null, backgroundBitmap);
                    thisBG.setBackground(background);
                    borderLayout.setBackground(background);
                    borderLayout.setVisibility(View.GONE);
                    this.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // A missing Visibility key is written back as "true", so later checks always find the
            // key.
            if(attributeDictionary.containsKey("Visibility")){
                if(attributeDictionary.get("Visibility").equals("false")){
                    this.hideToBackGround();
                }else{
                    this.showFromBackGround();
                }
            }else{
                attributeDictionary.put("Visibility","true");
            }

            // Rotate is in degrees and is applied as the View rotation about its pivot;
            // getAttribute writes the current rotation back under the same key.
            if(attributeDictionary.containsKey("Rotate")){
                RotationAngle=Float.valueOf(attributeDictionary.get("Rotate").toString());
                this.setRotation(RotationAngle);
            }
        }
        // These baselines feed the screen-to-parent offset computed at the next ACTION_DOWN.
        iniLeftMargin=layoutParams.leftMargin;
        iniTopMargin=layoutParams.topMargin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only when this view's own background is a BitmapDrawable with a bitmap, drawn
        // unscaled at the top-left; the image set in parseXml is shown by the child views.
        Drawable d=getBackground();
        if(d!=null&&d instanceof  BitmapDrawable) {
            if(((BitmapDrawable)d).getBitmap()!=null) {
                Paint localPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.save();
                canvas.drawBitmap(((BitmapDrawable) d).getBitmap(), 0, 0, localPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Copies the layout box into thisRect. A hidden object becomes the zero-size rect
     * (-1,-1,-1,-1), which Rect.intersects never matches against a rect whose left is 0 or more.
     */
    private void updateThisRectParams(){
        this.thisRect.left= layoutParams.leftMargin;
        this.thisRect.top= layoutParams.topMargin;
        this.thisRect.right= layoutParams.leftMargin+ layoutParams.width;
        this.thisRect.bottom= layoutParams.topMargin+ layoutParams.height;
        if(attributeDictionary.containsKey("Visibility")){
            if(attributeDictionary.get("Visibility").equals("false")){
                this.thisRect.left=-1;
                this.thisRect.right=-1;
                this.thisRect.bottom=-1;
                this.thisRect.top=-1;
            }
        }
    }

    /**
     * 配合手機旋轉狀況，將圖片大小重新調整
     *
     * @param width
     * @param height
     */
    @Override
    public void reScaling(int width, int height) {
        // Left and width truncate while top and height round up; for example, 0.3333 × 900 =
        // 299.97 becomes a topMargin of 300.
        layoutParams.leftMargin = (int) (scaleX * width);
        layoutParams.topMargin = (int) Math.ceil(scaleY * height);
        layoutParams.width = (int) (scaleW * width);
        layoutParams.height = (int) Math.ceil(scaleH * height);

        layoutParams.rightMargin = -2147483647;
        layoutParams.bottomMargin = -2147483647;
        this.parentWidth = width;
        this.parentHeight = height;

        // thisRect is refreshed first, then copied into preRect, so both hold the same values
        // after rescaling.
        updateThisRectParams();
        saveRect(preRect,thisRect);
        if(attributeDictionary.containsKey("Visibility")){
            if(attributeDictionary.get("Visibility").equals("false")){
                this.thisRect.left=-1;
                this.thisRect.right=-1;
                this.thisRect.bottom=-1;
                this.thisRect.top=-1;
            }
        }

        // The border params are resized to match the layout. requestLayout is needed because the
        // LayoutParams were changed in place rather than set again.
        borderLayoutlayoutParams.width=layoutParams.width;
        borderLayoutlayoutParams.height=layoutParams.height;

        requestLayout();
    }

    /**
     * 把本身的影像檔刪除，但本身的屬性還存在記憶體裡的，例如尺寸，座標等等。
     */
    public void deleteSourceFile(){
        // The path comes from the loader for the current XFileName. Nothing happens if the file is
        // absent or the delete fails; the in-memory bitmap and geometry stay.
        File tempFile=new File(Main.loader.getFilePath(XFileName));
        if(tempFile.exists()) {
            if(tempFile.delete()){
                DebugMessage.informationLog(DEV,"deleteSourceFile","delete success");
            }
        }
    }

    /**
     把自己的背景先去除，釋放背景
     */

    @Override
    public void erase() {
        // The child ImageViews are detached before the bitmaps are recycled, so no attached view
        // keeps drawing a recycled bitmap.
        removeAllViews();
        if(backgroundBitmap!=null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        this.setBackgroundDrawable(null);
        background = null;
        if (fullscreenBackgroundBitmap != null) {
            fullscreenBackgroundBitmap.recycle();
            fullscreenBackgroundBitmap = null;
        }
    }

    /**
     * 把自己的背景先去除
     * 所有該釋放的工作
     */
    @Override
    public void release() {
        // Runs the same teardown steps as erase, with a log entry first.
        DebugMessage.functionLog(DEV, "release");
        removeAllViews();
        if(backgroundBitmap!=null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        this.setBackgroundDrawable(null);
        background = null;
        if (fullscreenBackgroundBitmap != null) {
            fullscreenBackgroundBitmap.recycle();
            fullscreenBackgroundBitmap = null;
        }
    }

    /**
     * Get Attribute object
     * @return
     */
    @Override
    public HashMap<String, Object> getAttribute() {
        // Writes the current pixel box with the parent size as InitialTargetSize, so parseXml on
        // this dictionary reproduces the same ratios: leftMargin 200 over parentWidth 800 gives
        // scaleX 0.25 again.
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X",layoutParams.leftMargin);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y",layoutParams.topMargin);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Width",layoutParams.width);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Height",layoutParams.height);
        attributeDictionary.put("InitialTargetSize.Width",parentWidth);
        attributeDictionary.put("InitialTargetSize.Height",parentHeight);
        attributeDictionary.put("Rotate",this.getRotation());
        return attributeDictionary;
    }

    /**
     * 是否應被刪除，Patch物件永不刪除。
     */
    @Override
    public boolean shouldDelete(){
        // A patch reports false whatever the stored flag holds.
        if(isPatch){
            return false;
        }else{
            return shouldDelete;
        }
    }


    @Override
    public void setShouldDelete(boolean isDelete) {
        // Patches ignore this call, so their flag keeps its value.
        if(isPatch){
        }else{
            shouldDelete=isDelete;
        }
    }

    @Override
    public void cancleDelete() {
        // Clears the flag and removes the translucent marking started by hitTest.
        shouldDelete=false;
        this.clearAnimation();
    }

    @Override
    public void hitTest(Rect r){
        if(isPatch){
        }else{
            // r must use the same screen coordinates as thisRect. A zero-length AlphaAnimation
            // with fillAfter holds the view at 70% opacity as a marked-for-delete cue until
            // clearAnimation.
            shouldDelete=Rect.intersects(r,thisRect);
            if(shouldDelete) {
                AlphaAnimation fullbili = new AlphaAnimation(0.7f, 0.7f);
                fullbili.setDuration(0);
                fullbili.setFillAfter(true);
                startAnimation(fullbili);
            }else{
                this.clearAnimation();
            }
        }
    }

    /**
     照片移動、放大縮小和旋轉的控制器
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DebugMessage.functionLog(DEV, "onTouchEvent");
        // Returning false here and for patches leaves the event unconsumed, so it reaches other
        // views.
        if(!Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none)){
            return false;
        }

        if(isPatch){
            return false;
        }

        /** 做旋轉和放大縮小的 */
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 手指壓下螢幕
            case MotionEvent.ACTION_DOWN:
                DebugMessage.informationLog(DEV, "onTouchEvent", "onTouchEvent ACTION_DOWN");

                // Scrolling is turned off for the whole gesture and turned on again at ACTION_UP.
                Main.ScrollView.setScrollEnable(false);

                // True means there is no rotation to commit; only ACTION_POINTER_DOWN sets it
                // false, so a single-finger drag skips the commit on release.
                alreadyDoneUpAction=true;
                isZoom=false;
                // 設定拖曳模式
                start.set(event.getRawX(), event.getRawY());
                lastX = start.x;
                lastY = start.y;
                mode = DRAG;

                //計算X軸位移修正
                modifypositionX=event.getRawX()-event.getX()-iniLeftMargin;
                // Screen-to-parent offset: raw touch minus local touch is the view's screen left,
                // and subtracting the margin gives the parent's screen left. For example, raw 500,
                // local 40 and margin 300 give 160. scale() subtracts this to turn screen points
                // into margins.
                modifypositionY=event.getRawY()-event.getY()-iniTopMargin;
                currentAngle=0;

                // Snapshot of the geometry before the gesture, passed to the undo step at
                // ACTION_UP.
                previousLayoutParams.leftMargin=layoutParams.leftMargin;
                previousLayoutParams.topMargin=layoutParams.topMargin;
                previousLayoutParams.width=layoutParams.width;
                previousLayoutParams.height=layoutParams.height;

                // Rotation at the start of the gesture; the preview angle is added to it when
                // committing.
                preAngle=this.getRotation();
                break;
            // 其中一指離開螢幕
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger of a two-finger gesture lifts, the preview rotation is folded into
                // this view's own rotation and the preview is reset and hidden. mode becomes NONE,
                // so the remaining finger does not start dragging.
                if(!alreadyDoneUpAction){
                    this.setRotation(preAngle+borderLayout.getRotation());
                    borderLayout.setRotation(0);
                    borderLayout.setVisibility(View.GONE);
                    thisBG.setVisibility(View.VISIBLE);
                    alreadyDoneUpAction=true;
                }
                mode = NONE;
                break;
            // 手指離開螢幕
            case MotionEvent.ACTION_UP:
                Main.ScrollView.setScrollEnable(true);
                // The image is clamped to the parent before the baselines, hit rect and undo step
                // are taken from the final layout.
                autoFitToBound();
                if(!alreadyDoneUpAction){
                    this.setRotation(preAngle+borderLayout.getRotation());
                    borderLayout.setRotation(0);
                    borderLayout.setVisibility(View.GONE);
                    thisBG.setVisibility(View.VISIBLE);
                    alreadyDoneUpAction=true;
                }
                //計算X軸位移修正
                iniLeftMargin=layoutParams.leftMargin;
                // The new margins become the baselines for the offset at the next ACTION_DOWN.
                iniTopMargin=layoutParams.topMargin;

                updateThisRectParams();

                if(imageSection!=null){
                    imageSection.sendSinglePageNote();
                }

                // Both LayoutParams passed are this object's live instances; previousLayoutParams
                // is overwritten at the next ACTION_DOWN.
                Main.controller.addStateStep(thisView,previousLayoutParams,layoutParams,preAngle,thisView.getRotation());

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // An initailAngle of 0 means there is no angle baseline yet, so the first
                // two-finger move records one.
                initailAngle=0;
                preAngle=this.getRotation();
                alreadyDoneUpAction=false;
                oldDist = spacing(event);
                oldDistPoint = spacingPoint(event);
                // Fingers closer than 10 px stay in the current mode, which avoids a near-zero
                // divisor for the scale ratio.
                if (oldDist > 10f) {
                    // 進入縮放模式
                    mode = ZOOM;
                    // Size ratios at the pinch start; every zoom step multiplies these, not the
                    // latest size, so errors do not build up.
                    currentScaleH=scaleH;
                    currentScaleW=scaleW;
                    // The starting midpoint is in view-local coordinates and stays fixed for the
                    // pinch, acting as the anchor inside the image.
                    midPoint(oldmid, event);
                    PointF outtermid=new PointF();
                    OuttermidPoint(outtermid,event);
                }
                break;
            // 手指在螢幕上滑動
            case MotionEvent.ACTION_MOVE:
                if(imageSection!=null){
                    imageSection.stopScreenShotTimer();
                }
                if (mode == DRAG) {
                    DebugMessage.informationLog(DEV, "onTouchEvent", "onTouchEvent ACTION_MOVE  DRAG");
                    // 單指手指移動時
                    int dx = (int) (event.getRawX() - lastX);
                    // Deltas use raw screen coordinates because the view moves under the finger,
                    // which would shift local coordinates. A move from 300 to 312 gives dx 12.
                    int dy = (int) (event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    layoutParams.topMargin += dy;
                    layoutParams.leftMargin += dx;

                    //紀錄中心點
                    centerPoint.x=layoutParams.leftMargin+layoutParams.width/2f;
                    centerPoint.y=layoutParams.topMargin+layoutParams.height/2f;

                    iniLeftMargin=layoutParams.leftMargin;
                    iniTopMargin=layoutParams.topMargin;
                    // The ratios follow the drag so that a later reScaling keeps the new position.
                    scaleX= ((double)layoutParams.leftMargin/(double)parentWidth);
                    scaleY= ((double)layoutParams.topMargin/(double)parentHeight);
                    //重新繪製邊框
                    requestLayout();
                } else if (mode == ZOOM) {
                    DebugMessage.informationLog(DEV, "onTouchEvent", "onTouchEvent ACTION_MOVE  ZOOM");
                    // Relative to the distance at ACTION_POINTER_DOWN, so for example 300/200 =
                    // 1.5 whatever the earlier move steps were.
                    scale = spacing(event) / oldDist;
                    DebugMessage.informationLog(DEV, "onTouchEvent", "scale="+scale);
                    oldDistPoint = spacingPoint(event);
                    
                    // The screen midpoint is the raw point of the first pointer plus half the
                    // local vector to the second, since getRawX reports only the first pointer.
                    OuttermidPoint(midPoint, event);
                    //計算新的XY位置，是變大中心點必須不動
                    //移動到正確的centerPoint
                    centerPoint.x=(float)(midPoint.x-oldmid.x*scale-modifypositionX)+(float)(currentScaleW*scale*parentWidth)/2;
                    centerPoint.y=(float)(midPoint.y-oldmid.y*scale-modifypositionY)+(float)(currentScaleH*scale*parentHeight)/2;


                    // Moves and resizes the image so the anchor point under the fingers stays
                    // fixed on screen.
                    scale(scale, midPoint);
                    DebugMessage.informationLog(DEV, "onTouchEvent", "scale="+scale);

                    // Latches for the rest of the gesture (it is reset at ACTION_DOWN): once the
                    // pinch leaves the 0.8 to 1.2 range, rotation detection below stops.
                    if (scale > 1.2|| scale< 0.8) {
                        isZoom=true;
                    }
                    if (!isZoom) {
                        float x0=event.getX(0);
                        float y0=event.getY(0);
                        float x1=event.getX(1);
                        float y1=event.getY(1);
                        DebugMessage.informationLog(DEV,"onTouchEvent","rotateEnable3 : ("+x0+","+y0+")  ("+x1+","+y1+")");
                        //旋轉角度判斷
                        if(initailAngle==0) {
                            // The first move stores the finger-line angle as the baseline; later
                            // moves compare against it.
                            initailAngle = getAngle1(new Point(0, 0), new Point(100, 0), new Point((int) x0, (int) y0), new Point((int) x1, (int) y1));
                        }else{
                            currentAngle=getAngle1(new Point(0,0),new Point(100,0),new Point((int)x0,(int)y0),new Point((int)x1,(int)y1));
                            // The change is truncated to int before the 5-degree test, so 5.9
                            // degrees does not switch to ROTATE. The baseline is cleared on the
                            // switch so rotate mode takes a new one.
                            int change=(int)(currentAngle-initailAngle);
                                if (Math.abs(change)> 5) {// 自動判斷是否旋轉
                                    mode = ROTATE;
                                    initailAngle=0;
                                }
                        }
                    }
                }else if(mode==ROTATE){
                    // Rotate mode follows the same baseline-then-compare pattern, showing the
                    // difference on the preview.
                    float x0=event.getX(0);
                    float y0=event.getY(0);
                    float x1=event.getX(1);
                    float y1=event.getY(1);
                    //旋轉角度判斷
                    if(initailAngle==0) {
                        initailAngle = getAngle1(new Point(0, 0), new Point(100, 0), new Point((int) x0, (int) y0), new Point((int) x1, (int) y1));
                    }else{
                        currentAngle=getAngle1(new Point(0,0),new Point(100,0),new Point((int)x0,(int)y0),new Point((int)x1,(int)y1));
                        float change=(float)(currentAngle-initailAngle);
                        // Only the preview ImageView turns, and the real image is hidden; this
                        // view's own rotation changes only when a finger lifts.
                        borderLayout.setRotation(change);
                        borderLayout.setVisibility(View.VISIBLE);
                        thisBG.setVisibility(View.GONE);
                    }
                }
                break;
        }
        // The section is redrawn after every handled event.
        imageSection.invalidate();
        return myGestureDetector.onTouchEvent(event);
    }

    /**
     * Set in ZOOM mode once the pinch ratio leaves 0.8 to 1.2 and cleared at ACTION_DOWN.
     */
    boolean isZoom;

    /**
     *   根據計算的放大縮小大小，改變畫面的大小和位置
     * @param scale
     */
    public void scale(double scale, PointF outtermid){
        //此兩個點，必須為不變，計算兩個點所歸還的XY
        layoutParams.leftMargin=(int)(outtermid.x-oldmid.x*scale-modifypositionX);
        // New margin = screen midpoint − local anchor × scale − parent offset. With midpoint 460,
        // anchor 100, scale 1.5 and offset 160, leftMargin = 460 − 150 − 160 = 150.
        layoutParams.topMargin = (int)(outtermid.y - oldmid.y * scale-modifypositionY);

        // Sizes scale from the ratios captured at the pinch start.
        scaleW=currentScaleW*scale;
        scaleH=currentScaleH*scale;
        scaleX=(double)layoutParams.leftMargin/(double)parentWidth;
        scaleY=(double)layoutParams.topMargin/(double)parentHeight;

        // reScaling turns the fresh ratios back into pixels and refreshes the hit rect, so the
        // margins set above may shift by one pixel through its rounding.
        this.reScaling(parentWidth,parentHeight);
    }

    /**
     * calculate two point distance between
     * @param event
     * @return point distance
     */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers; fingers at (0,0) and (30,40) are 50 px apart.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * calculate two point vetical and horizon distance between
     * @param event
     * @return a ponint of two point different
     */
    private PointF spacingPoint(MotionEvent event) {
        // Signed x and y gaps from the second pointer to the first, in view-local coordinates.
        PointF point=new PointF();
        point.x= event.getX(0) - event.getX(1);
        point.y= event.getY(0) - event.getY(1);
        return point;
    }

    /**
     * calculate two pointer mid point
     * @param outtermid output mid point between two pointer
     * @param event
     */
    private void midPoint(PointF outtermid, MotionEvent event) {
        // Local midpoint of the first two pointers, used as the zoom anchor inside the view.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        outtermid.set(x / 2, y / 2);
    }

    /**
     * calculate two pointer mid point to the outter side
     * @param outtermid output mid point between two pointer
     * @param event
     */
    private void OuttermidPoint(PointF outtermid, MotionEvent event) {
        // Half the local vector from the first pointer to the second, added to the first pointer's
        // raw position.
        PointF plusMid = new PointF();
        plusMid.x = (event.getX(1) - event.getX(0)) / 2;
        plusMid.y = (event.getY(1) - event.getY(0)) / 2;
        float x = event.getRawX() + plusMid.x;
        float y = event.getRawY() + plusMid.y;
        outtermid.set(x, y);
    }


    /**
     * calculate two point angle  點到直線
     * @param center The Line one point
     * @param horizontal The Line another point
     * @param point1
     * @param point2
     */
    private double getAngle1(Point center, Point horizontal, Point point1, Point point2) {
        // Translates both points so point1 lands on center. This changes the Point objects passed
        // in, which is why the callers pass new Points.
        int xd = point1.x - center.x;
        int yd = point1.y - center.y;
        point1.x = point1.x - xd;
        point1.y = point1.y - yd;
        point2.x = point2.x - xd;
        point2.y = point2.y - yd;

        // Screen y grows downward, so an equal or larger y for point2 means it is level with or
        // below point1, giving a positive result.
        if (point2.y >= point1.y) {
            oriType = OriType.upper;
        } else {
            oriType = OriType.down;
        }

        // With center (0,0) and horizontal (100,0), this dot product is 100 × (point2.x −
        // point1.x), so the result is the angle of the finger line from the positive x axis.
        double cos0 = (center.x - horizontal.x) * (point1.x - point2.x)
                + (center.y - horizontal.y) * (point1.y - point2.y);
        double vector0 = Math.sqrt((center.x - horizontal.x)
                * (center.x - horizontal.x) + (center.y - horizontal.y)
                * (center.y - horizontal.y));
        double vector1 = Math.sqrt((point1.x - point2.x)
                * (point1.x - point2.x) + (point1.y - point2.y)
                * (point1.y - point2.y));
        double sango = cos0 / (vector0 * vector1);
        // Rounding can push the cosine slightly past ±1, where Math.acos returns NaN, so such
        // values are pinned to ±1.
        if (sango < -1 && sango > -2)
            sango = -1;
        else if (sango > 1 && sango < 2)
            sango = 1;

        // acos gives 0 to 180 degrees. For example, point1 (0,0) and point2 (100,100) give a
        // cosine of 0.7071, so 45 degrees, positive because point2 is lower.
        double jiaodu = Math.acos(sango);
        double te = 180 / Math.PI;
        jiaodu = jiaodu * te;

        switch (oriType) {
            case upper:
                break;
            case down:
                jiaodu = -jiaodu;
                break;
        }
        return jiaodu;
    }

    /**
     * 在放大縮小或移動後，確認將圖片位置重設到螢幕範圍內
     */
    private void autoFitToBound(){
        // Works on copies, then writes the margins back and recalculates the ratios at the end.
        int left=layoutParams.leftMargin;
        int top=layoutParams.topMargin;
        int width=layoutParams.width;
        int height=layoutParams.height;

        // An image already fully inside the parent is left unchanged.
        if(left>=0&&left+width<=parentWidth&&top>=0&&top+height<=parentHeight){
            return;
        }

        // One factor, the smaller of the two, shrinks both sides to keep the aspect ratio:
        // 1000×500 in an 800×600 parent uses min(0.8, 1.2) = 0.8 and becomes 800×400.
        if(width>parentWidth||height>parentHeight){
            double scalex=(double)parentWidth/(double)width;
            double scaley=(double)parentHeight/(double)height;
            double scale=Math.min(scalex,scaley);
            width=(int)(scale*width);
            height=(int)(scale*height);
            layoutParams.width=width;
            layoutParams.height=height;

            scaleW=(double)layoutParams.width/parentWidth;
            scaleH=(double)layoutParams.height/parentHeight;
        }

        // Left and top are clamped first, then the right and bottom edges; after any shrink the
        // size fits, so pulling back from the far edge cannot push left or top below 0.
        if(left<0){
            left=0;
        }

        if(top<0){
            top=0;
        }

        if(left+width>parentWidth){
            left=parentWidth-width;
        }

        if(top+height>parentHeight){
            top=parentHeight-height;
        }

        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;

        DebugMessage.informationLog(DEV, "autoFitToBound", "aft " + left + "," + top + "," + width + "," + height+"   ratio="+((double)layoutParams.width/(double)layoutParams.height));

        // The ratios are refreshed before reScaling, which rebuilds the pixels from them.
        scaleX= ((double)layoutParams.leftMargin/(double)parentWidth);
        scaleY= ((double)layoutParams.topMargin/(double)parentHeight);

        //重新繪製邊框
        this.reScaling(parentWidth,parentHeight);

    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        // Returning true here lets the detector keep tracking the gesture so that onSingleTapUp
        // can fire.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        // Tapping opens the layer-order view for this object only in edit mode.
        if (GlobalSetting.isEditBook) {
            Main.controller.layerChangeView.setView(this.thisView);
            Main.controller.layerChangeView.setImageSection(imageSection);
            Main.controller.layerChangeView.show();
        }
        return true;
    }

    @Override
    public String getIdentifier() {
        // Reads the dictionary, not the Identifier field.
        return attributeDictionary.get("Identifier").toString();
    }

    /**
     * The live rect is saved into preRect, then thisRect is collapsed. Setting Visibility to
     * "false" makes later updateThisRectParams calls keep it collapsed.
     */
    public void hideToBackGround(){
        saveRect(preRect,thisRect);

        this.thisRect.left=-1;
        this.thisRect.right=-1;
        this.thisRect.bottom=-1;
        this.thisRect.top=-1;
        attributeDictionary.put("Visibility","false");
        setVisibility(View.GONE);
        this.invalidate();
    }

    public void showFromBackGround(){
        // Visibility is set to "true" before reScaling, so updateThisRectParams rebuilds the real
        // rect from layoutParams.
        attributeDictionary.put("Visibility","true");

        saveRect(thisRect,preRect);
        this.reScaling(parentWidth,parentHeight);

        setVisibility(View.VISIBLE);
        this.invalidate();
    }

    /**
     * Copies b into a; the destination comes first.
     */
    private void saveRect(Rect a, Rect b){
        a.top=b.top;
        a.bottom=b.bottom;
        a.left=b.left;
        a.right=b.right;
    }

    @Override
    public int getLayerIndex() {
        // The value is parsed through toString, so both a parsed String and the Integer stored by
        // setLayerIndex work.
        return Integer.valueOf(attributeDictionary.get("LayerIndex").toString());
    }

    @Override
    public void setLayerIndex(int i) {
        attributeDictionary.put("LayerIndex", i);
    }

    @Override
    public String getXFileName() {
        return XFileName;
    }

    /**
     * 設定此物件的影像檔名
     * @param newName
     */
    @Override
    public void setXFileName(String newName){
        // Only the name changes; the loaded bitmap stays, and deleteSourceFile and getXFileName
        // use the new name.
        XFileName=newName;
    }

    /**
     * 設定新的大小。
     * @param left
     * @param top
     * @param width
     * @param height
     */
    @Override
    public void setLayout(int left,int top,int width,int height){
        // Sets a new pixel box and rebuilds the hit rect and ratios from it; width 400 on a parent
        // width of 800 gives scaleW 0.5.
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = width;
        layoutParams.height = height;

        borderLayoutlayoutParams.width=layoutParams.width;
        borderLayoutlayoutParams.height=layoutParams.height;

        updateThisRectParams();
        saveRect(preRect,thisRect);
        // The ratios are recalculated so that a later reScaling keeps this geometry.
        scaleX= ((double)layoutParams.leftMargin/(double)parentWidth);
        scaleY= ((double)layoutParams.topMargin/(double)parentHeight);
        scaleW= ((double)layoutParams.width/(double)parentWidth);
        scaleH= ((double)layoutParams.height/(double)parentHeight);
        requestLayout();
    }

    /**
     * 設定新的大小和旋轉角度。
     * @param left
     * @param top
     * @param width
     * @param height
     * @param rotation
     */
    public void setLayout(int left,int top,int width,int height, float rotation){
        // Like the four-argument form, but it also applies the rotation and resets the margin
        // baselines used at ACTION_DOWN.
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = width;
        layoutParams.height = height;

        borderLayoutlayoutParams.width=layoutParams.width;
        borderLayoutlayoutParams.height=layoutParams.height;

        iniLeftMargin=layoutParams.leftMargin;
        iniTopMargin=layoutParams.topMargin;

        updateThisRectParams();
        saveRect(preRect,thisRect);

        this.setRotation(rotation);
        scaleX= ((float)layoutParams.leftMargin/parentWidth);
        scaleY= ((float)layoutParams.topMargin/parentHeight);
        scaleW= ((float)layoutParams.width/parentWidth);
        scaleH= ((float)layoutParams.height/parentHeight);
        requestLayout();
    }

    @Override
    public boolean deleteAsk() {
        // Always true for this object.
        return true;
    }

    protected void init() {}
}
