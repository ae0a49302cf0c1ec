package jalsanor.hamastars.ebook.MotherBoard.Section;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnnotationObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.AudioMemoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.BrushObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EditTextObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.ExternalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.HyperLinkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.MarkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.TextViewObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.TextPopupObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.WhiteBoardObject.photo.PhotoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class ImageSection extends Section {
    String DEV = "ImageSection";

    public String identifier;
    public String imagePath = "";//圖片路徑

    private Bitmap thumbImage;
    public int page;
    private Context context;

    public ArrayList<Object>             whiteBoardObjectList;
    public List<HashMap<String, Object>> whiteboardObjectDictionaryArray;
    public List<HashMap<String, Object>> userCreateObjectDictionaryArray;

    public List<UserCreateObject> userCreateObjectList;
    public HashMap<Integer,ArrayList<View>> whiteboardObjectLayerDic;

    public List<VideoObjectInterface> VideoObjectListV2;
    public LinearImageSection linearLayout;
    public List<TextViewObject> TextViewObjectList;

    // 試用版用
    private boolean beforeWaterMarkOpenDate = false;
    private ImageView TrialPicture = null;
    RelativeLayout.LayoutParams TrialParams;
    private ImageView CenterTrialPicture = null;
    public RelativeLayout.LayoutParams layoutParams;

    //讀入版權圖片
    public void loadCSIMPicture(){
        //比賽版
        if(GlobalSetting.isCSIM != 0 && GlobalSetting.isCSIM <= 18) {
            Log.d("CheckExpireDay", "本書非資服競賽版"
                    + " MODE=" + Main.controller.playMode.toString()
                    + " page=" + Main.controller.CurrentSlice
                    + " sheet=" + Main.controller.CurrentSheet);
            // The corner watermark is built only in singlePage and exam modes. In other modes
            // TrialPicture stays null, and the visibility check below is skipped.
            if (Main.controller.playMode == GlobalSetting.PlayMode.singlePage || Main.controller.playMode == GlobalSetting.PlayMode.exam) {
                //建立headerview 與加入view
                TrialPicture = new ImageView(this.context);//建立headerview
                TrialParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Fixed size of 175 x 109 pixels, pinned to the top-right corner with a 5-pixel
                // margin on the top and right.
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
                // bringToFront is called before the view has a parent. Its stacking above earlier
                // children comes from being added after them.
                TrialPicture.bringToFront();
                addView(TrialPicture);
            }
        }else{
            Log.d("CheckExpireDay", "本書非資服競賽版");
        }
        // The watermark is always added first and then hidden here. So when watermarks are
        // disabled, or the open date has not come, the view still exists but is GONE.
        if(TrialPicture != null) {
            if(!Config.enableWatermark || beforeWaterMarkOpenDate)
                TrialPicture.setVisibility(View.GONE);
        }

        //使用者設定加入中央水印
        Log.i(DEV, "Show Center Water");
        if(Main.controller.CenterWatermarkStr.equals("") == false && Config.getEnableCenterWatermark()){
            Log.i(DEV, "Have Show Center Water");
            // Drops the first five characters of CenterWatermarkStr and uses the rest as the key
            // into watermarkImageHashMap. A string shorter than five characters throws
            // StringIndexOutOfBoundsException here.
            String tempCenterStr = Main.controller.CenterWatermarkStr.substring(5) ;
            CenterTrialPicture = new ImageView(this.context);//建立headerview
            CenterTrialPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // If the key has no entry, the centre ImageView is still added and made visible, but
            // it has no bitmap and shows nothing.
            if(Main.controller.watermarkImageHashMap.containsKey(tempCenterStr) == true){
                Log.i(DEV, "Have Bate64 data:" + tempCenterStr);
                // The map value is Base64 text. It is decoded to raw bytes, and BitmapFactory then
                // turns those bytes into the image.
                byte[] decode = android.util.Base64.decode(Main.controller.watermarkImageHashMap.get(tempCenterStr), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decode));
                CenterTrialPicture.setImageBitmap(bitmap);
            }
            // Added at MATCH_PARENT in both directions. CENTER_INSIDE keeps the watermark centred
            // on the whole page and never scales it up past its own size.
            addView(CenterTrialPicture, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            CenterTrialPicture.setVisibility(View.VISIBLE);
        }

    }

    public PDFView pdfView = null;
    public void loadUserCreateObject()
    {
        //讀取使用者建立的物件
        if (userCreateObjectDictionaryArray != null) {
            Log.d(DEV, "userCreateObjectDictionaryArray size = " + userCreateObjectDictionaryArray.size());
            // Dictionaries without a FormatterType key, or with an unknown type, are skipped
            // silently.
            for (HashMap<String, Object> dictionary : userCreateObjectDictionaryArray) {
                //check dictionary contain "FormatterType"
                if (dictionary.containsKey("FormatterType")) {
                    if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.BrushObjectFormatter")) {

                        Log.d(DEV, "add BrushObject");
                        BrushObject brushObject = new BrushObject(context);
                        brushObject.setAttributeDictionary(dictionary);
                        // layoutParams must be set before this method runs. Every object is sized
                        // from its width and height, so a null layoutParams throws on the first
                        // object.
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

                        // A Mark entry does not create a view. It only updates the text of
                        // existing MarkObjects whose identifier matches. Every match is updated,
                        // and none is added to userCreateObjectList.
                        for (int tmpIdx = 0; tmpIdx < whiteBoardObjectList.size(); tmpIdx++) {
                            if (whiteBoardObjectList.get(tmpIdx) instanceof MarkObject) {
                                MarkObject tmpMarkObj = (MarkObject) whiteBoardObjectList.get(tmpIdx);
                                if (tmpMarkObj.getIdentifier().equals(dictionary.get("Identifier").toString())) {
                                    tmpMarkObj.setText(dictionary.get("MarkContent").toString());
                                }
                            }
                        }
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.PhotoObjectFormatter")) {

                        // ftype codes: 0 = nothing to show, 1 = image file found, 2 = inline
                        // Base64 image, 3 = pdf, 4 = doc/docx, 5 = ppt/pptx. Codes 1 and 2 both
                        // become a PhotoObject.
                        int ftype =0;
                        //判斷檔案位置然後分類
                        if (dictionary.containsKey("XFileNameBase64")) {
                            ftype =2;
                        } else if (dictionary.containsKey("XFileName")
                                && dictionary.get("XFileName").toString().contains(".")) {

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
                                // The plain media file is checked first. If it is missing, the
                                // same path with its extension replaced by ".dat" is checked. For
                                // example, "a/pic.png" becomes "a/pic.dat". If neither exists,
                                // ftype stays 0 and the entry is dropped.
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
                        // The document types 3 to 5 need no file existence check before an
                        // ExternalFileObject is created. Only images are checked on disk.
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
                                // A photo whose initial() left no background is skipped entirely.
                                // It is not added to the layers or to userCreateObjectList, so
                                // later scaling and removal never see it.
                                if (photo.getBackground() == null)
                                    continue;

                                addViewByLayer(photo, dictionary);
                                userCreateObjectList.add(photo);
                            }
                        }

                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.VideoObjectFormatter")) {
                        Log.d(DEV, "add VideoObjectFormatter");

                        // isexist starts true, so an entry with no VideoFileName key still creates
                        // a video object. Only a named file missing in both plain and ".dat" form
                        // stops it.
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
                            // The page number is copied onto the video so bookmarks can find it.
                            videoObj.page = page;//for bookMark


                            // Videos are kept in VideoObjectListV2 as well. AdditionalFileObject
                            // can be handed this same list below.
                            VideoObjectListV2.add(videoObj);

                            addViewByLayer(videoObj, dictionary);
                            userCreateObjectList.add(videoObj);

                            Log.d(DEV, "add VideoObject success");
                        }
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.AudioMemoObjectFormatter")) {
                        Log.d(DEV, "add AudioMemoObjectFormatter");
                        boolean isexist = true;
                        // Same rule as for video: a missing XFileName key still creates the audio
                        // memo, and only a named file absent in both forms skips it.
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

                        // The layer is read from the object's own attributeDictionary after
                        // initial(), not from the raw dictionary used by the other branches.
                        addViewByLayer(annotObj, annotObj.attributeDictionary);
                        userCreateObjectList.add(annotObj);
                    } else if (dictionary.get("FormatterType").toString().equals("Wellero.AddIns.Whiteboard.TextPopupObjectFormatter")) {
                        // Like Mark, a TextPopup entry only updates the text of matching existing
                        // TextPopupObjects, using ContentWithoutCss. No view is created.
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
                        // parentParams is cleared after initial() and AdditionalFileInitial(), so
                        // those calls run before it is emptied.
                        additionalFileObj.parentParams = "";
                        // The parent view and the video list are handed over only when additional
                        // files open without an Intent. The parent view additionally needs
                        // isParentViewMethodEnable.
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
                // When notes are hidden, every user object is GONE. Otherwise all are shown,
                // except photos whose Visibility attribute is "false", which are pushed to the
                // background.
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
                // Objects that are not ScaleAbleObject throw ClassCastException here. The error is
                // caught and logged, so the loop goes on to the next object.
                try{
                    ((ScaleAbleObject)userCreateObjectList.get(index)).reScaling(layoutParams.width,layoutParams.height);
                }catch(Exception e){
                    Log.d(DEV,"ScaleAbleObject error: "+ e.toString());
                }
            }
        }else{
            Log.d(DEV, "userCreateObjectDictionaryArray is null");
        }

        // Runs even when there is no dictionary array, so the gallery is refreshed in both cases.
        updateGalleryImageByNotes();
    }

    /**
     * Detaches user-created views from this layout, then takes the same types out of the layer
     * lists. Only the listed classes are removed.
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
        // Each layer list is edited in place while the map's key set is walked. Only list contents
        // change, never the map keys, so the iterator stays valid.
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
                    // After a removal the next element moves into this index. Stepping index back
                    // by one makes the loop check that element instead of skipping it.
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
        // Created lazily, so repeated calls add to the same list.
        if(TextViewObjectList == null)
            TextViewObjectList = new ArrayList();
        if (whiteboardObjectDictionaryArray != null)
            for (int index = 0; index < whiteboardObjectDictionaryArray.size(); index ++) {
                // A TextViewObject is built only for the TextViewObjectFormatter2 type, and only
                // when randomQuestion is enabled. Other entries are ignored.
                if(whiteboardObjectDictionaryArray.get(index).get("FormatterType")
                        .toString().equals("Wellero.AddIns.Whiteboard.TextViewObjectFormatter2") && Config.randomQuestion == true){
                    TextViewObject textViewObj = new TextViewObject(context);
                    textViewObj.setAttributeDictionary(whiteboardObjectDictionaryArray.get(index));
                    textViewObj.intital(layoutParams.width, layoutParams.height);
                    // The second argument is true for every TextViewObject added here.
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

        File f = new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath);
        // listFiles returns null when the path is missing or is not a directory.
        File[] files = f.listFiles();

        // only load the PDF when the resource directory holds at most 4 files, otherwise release it
        if (files == null || files.length > 4) {
            if (null != pdfView) {
                pdfView.recycle();
                pdfView = null;
            }
            return;
        }

        String FileName = Main.main.indexXmlPaser.getPdfDictionary().get("File").toString();

        if (FileName.contains(".")) {
            //get dat file
            String encNewFilePath = FileName.substring(0, FileName.lastIndexOf(".")) + ".dat";
            File EncFile = new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator + encNewFilePath);
            if (EncFile.exists()) {
                // The PDFView is created and added only once, then reused on later calls. It is
                // sized to fill the page.
                if (pdfView == null) {
                    pdfView = new PDFView(context, null);
                    pdfView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    // Clears any touch listener set on the PDFView.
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

}
