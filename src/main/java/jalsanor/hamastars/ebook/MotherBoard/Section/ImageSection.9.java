package jalsanor.hamastars.ebook.MotherBoard.Section;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.barteksc.pdfviewer.PDFView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyle;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.AudioMemoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionView;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionViewVer3;
import jalsanor.hamastars.ebook.WhiteBoardObject.SearchHandObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class ImageSection extends Section {

    public RelativeLayout.LayoutParams layoutParams;
    public RelativeLayout.LayoutParams linearLayoutParams;
    public LinearImageSection linearLayout;
    RelativeLayout.LayoutParams TrialParams;

    String DEV = "ImageSection";

    public List<HashMap<String, Object>> whiteboardObjectDictionaryArray;
    public ArrayList<Object> whiteBoardObjectList;
    public List<UserCreateObject> userCreateObjectList;
    public List<VideoObjectInterface> VideoObjectListV2;

    public int page;
    double topMarginScale;
    double trailScaleW;
    double trailScaleH;
    public RelativeLayout layoutForRectAdjustmentPoint = null;
    public ImageView[] rectAdjustmentPoints = null;
    public HashMap<ImageView, Integer> indexOfRectAdjustmentPoints;

    public PDFView pdfView = null;
    public String imagePath = "";
    private Bitmap originImage;
    private TextView centerTextWaterMark = null;
    private float textWaterMarkTextSize = 110.0F;
    private Context context;

    public Rect screenshotRect;
    public ImageSectionDrawView imageSectionDrawView;

    @Override
    public void addExternalVideo(String filePath) {
        // Takes the first frame the retriever returns and uses it only for the aspect ratio of the
        // new video box. If no frame comes back, the default box is kept.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
        Bitmap bitmap = retriever.getFrameAtTime();

        // Size is half the shorter side of the section. For 1000x800 it is 400, so the default box
        // is 500x400. A 1920x1080 frame gives a 400x225 box.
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
        // The stored name keeps the base name and swaps the extension for ".dat", so "a/clip.mp4"
        // becomes "clip.dat". A name with no dot makes lastIndexOf return -1, and substring then
        // throws.
        String renameFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".dat";

        HashMap<String, Object> attr = new HashMap<>();
        attr.put("FormatterType", "Wellero.AddIns.Whiteboard.VideoObjectFormatter");
        // When both coordinates are -1, no drop point was given and the box is centered in the
        // section. Otherwise the box is centered on the given point.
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

        // In edit mode the object joins the whiteboard lists and gets a red frame with resize
        // handles. Otherwise it is a user note that is sent and reflected in the gallery hint.
        if (GlobalSetting.isEditBook) {
            whiteBoardObjectList.add(videoObject);
            whiteboardObjectDictionaryArray.add(attr);
            // The frame view is created once per section and reused on later calls.
            if (imageSectionDrawView == null) {
                imageSectionDrawView = new ImageSectionDrawView(context);
                addView(imageSectionDrawView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            imageSectionDrawView.setVisibility(VISIBLE);
            if(layoutForRectAdjustmentPoint == null){
                layoutForRectAdjustmentPoint = new RelativeLayout(context);
                addView(layoutForRectAdjustmentPoint, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // There are eight handles. The map lets the shared touch listener find which
                // handle was touched by its index.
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
                // The listener is bound to a video only when the handle layer is first created.
                // Later videos added to this section do not rebind it.
                Main.controller.rectAdjustmentPointEventFunction.setVideoObject(videoObject);
            }
            layoutForRectAdjustmentPoint.setVisibility(VISIBLE);
            // Stroke scale comes from screen density. It is 4 from XXHIGH, 2 from XHIGH and 1.5
            // otherwise, so the frame line is 12, 6 or 4 px wide (4.5 truncated).
            float scale = 1.5f;
            if (Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_XXHIGH)
                scale = 4;
            else if (Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_XHIGH)
                scale = 2;
            else if (Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_HIGH)
                scale = 1.5f;

            // The frame rect is always centered in the section, whatever drop point was used for
            // the object's stored location.
            imageSectionDrawView.rect = new Rect((layoutParams.width - rect.width()) / 2, (layoutParams.height - rect.height()) / 2, ((layoutParams.width - rect.width()) / 2) + rect.width(), ((layoutParams.height - rect.height()) / 2) + rect.height());
            imageSectionDrawView.setStrokeWidth((int) (scale * 3));
            imageSectionDrawView.setColor(Color.RED);
            // Frame first, then handles, so the handles end up above the frame.
            imageSectionDrawView.bringToFront();
            layoutForRectAdjustmentPoint.bringToFront();
            drawScreenshotSection(imageSectionDrawView.rect);
            // The screenshot rect is a copy, so later changes to the frame rect do not move it.
            screenshotRect = new Rect(imageSectionDrawView.rect);
        } else {
            userCreateObjectList.add(videoObject);
            sendSinglePageNote();
            updateGalleryImageByNotes();
        }
        // Every added video is tracked as unsaved, in both edit and note mode.
        Main.controller.unsavedExternalUserCreateObjectList.add(videoObject);
    }

    @Override
    public void addAudioMemoObject(String filePath) {
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        String renameFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".mp3";

        // The defaults are 75 wide and 100 high. The height of 100 is kept only on the
        // XHIGH-and-up branch.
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
            // The icon is copied into the resource directory under a unique name tied to the
            // current slice. That name is then written back into BackgroundXFileName before the
            // object reads its attributes.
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
            // The parent view and the video list are passed only when additional files are opened
            // without an intent.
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
            // In note mode the memo is a user-created object, sent at once and counted for the
            // gallery hint.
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
     * Builds and registers an interactive board style entry and returns its attribute map. New
     * objects fill the whole section at layer 0 and are added to the page's slice in the
     * controller. Other objects are added to this section's own list with no bounds set.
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

        // Holds one blank slot per rect of the style, separated by ", ". Three rects give " , , ".
        String EmbeddedObjectIDList = " ";
        for (int i = 1; i < InteractiveBoardStyle.getSelf().styleInfo.get(styleID).rectList.size(); i++)
            EmbeddedObjectIDList += ", ";

        attr.put("EmbeddedObjectIDList", EmbeddedObjectIDList);
        attr.put("FileName", filePathForInteractiveBoard.substring(filePathForInteractiveBoard.lastIndexOf(File.separator) + 1));
        // Increments the use count of the style. styleUsedNumber must already hold an entry for
        // styleID, or the unboxing fails.
        InteractiveBoardStyle.getSelf().styleUsedNumber.put(styleID, InteractiveBoardStyle.getSelf().styleUsedNumber.get(styleID) + 1);

        if (newWhiteboardObject) {
            attr.put("LayerIndex", 0);
            Main.controller.ProcedureSliceList.get(page).whiteboardObjectDictionaryArray.add(attr);
        } else
            whiteboardObjectDictionaryArray.add(attr);

        return attr;
    }

    /**
     * Returns a box for the picture's aspect ratio, using half the shorter screen side as the
     * size. The default is 100x80 when no bounds are decoded. With scaleWidthDrive false the fixed
     * side is 200.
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
        // A square image takes the portrait branch.
        if (options.outWidth > options.outHeight) {
            if (scaleWidthDrive) {
                rect.right = size;
                rect.bottom = (int) (size * ((float) options.outHeight / options.outWidth));
            } else {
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
     * Turns the page's thumbnail note hint on when at least one visible, non-patch user object
     * exists, and off when none exist.
     */
    public void updateGalleryImageByNotes(){
        if(Config.notesGalleryHintEnable) {
            int visibleObjectCount = 0;
            for (UserCreateObject userCreateObject : userCreateObjectList) {
                // Every user-created object must be a View for this cast to work.
                if (((View) userCreateObject).getVisibility() != VISIBLE)
                    continue;
                // Objects marked IsPatch "true" are not counted as notes.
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

    @Override
    public void reScaling(int newWidth, int newHeight) {
        // The top margin is kept as a fraction of the height, so it follows the new size.
        if (linearLayoutParams != null) {
            linearLayoutParams.topMargin = (int) (topMarginScale * newHeight);
        }
        // With a single section, the section fills the new size at the origin. The trial view
        // keeps its width and height ratios, and under isControlYuan it is also centered.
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
        // Children that are not ScaleAbleObject throw on the cast and are skipped silently.
        for (int i = 0; i < getChildCount(); i++) {
            try {
                ((ScaleAbleObject) getChildAt(i)).reScaling(newWidth, newHeight);
            } catch (Exception e) {
            }
        }


        // Watermark text size follows the board size. It is 110 times the board size factor,
        // divided by 10.
        if (centerTextWaterMark != null) {
            centerTextWaterMark.setTextSize((float) (textWaterMarkTextSize * CheckDeviceLayout.getMotherBoardSize(context, layoutParams.width, layoutParams.height) / 10.0));
        }
    }

    /**
     * The background, the cache entry and the children are released before the views are detached.
     * originImage is recycled only after removeAllViews, so no child still draws it.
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

        // linearLayout must be non-null whenever imageViewPlusScrollView is set.
        if (Config.imageViewPlusScrollView)
            linearLayout.release();

        removeAllViews();
        if (originImage != null)
            originImage.recycle();
        releaseIntroductionView();
        System.gc();
    }

    @Override
    public void releaseWhiteboardObject() {
        // Unlike release(), this keeps the background, the PDF view and the original image.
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
        // The index is stepped back after each removal so the next child, which shifts into slot
        // i, is not skipped.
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
        // Old IntroductionViews are removed, and their scroller handler is sent message 2 first.
        // IntroductionViewVer3 views are released but stay attached.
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
        for (int i = 0; i < getChildCount(); i++) {
            // Releases every AdditionalFileObject whose path differs from filePath. The one
            // matching filePath, and any with a null path, are left untouched.
            if (getChildAt(i) instanceof AdditionalFileObject && ((AdditionalFileObject) getChildAt(i)).filePath != null && ((!((AdditionalFileObject) getChildAt(i)).filePath.equals(filePath)))) {
                ((AdditionalFileObject) getChildAt(i)).release();
            }
        }
    }
}
