/*
 * Shows a PDF in one of two ways: by loading a local file into a PDFView, or, when no such file
 * exists, by rebuilding the pages from base64 bitmap slices kept as XML "tmp" files in a folder
 * for the given ID. A top bar holds the title and a back button. When screen sync is enabled and
 * this device is the sender or observable, the bar also gets a screenshot button, which runs
 * doSync to send one JPEG of the view, and a sync button, which opens a page chooser. pageSync
 * asks the PDFView for the chosen pages' images; pdfPageBitmapHandler encodes them on a worker
 * thread, sends them two per message, then reloads the view with only those pages. Scroll-end
 * events are forwarded as a vertical scroll ratio, and pdfLoadedHandler dismisses the waiting
 * dialog and tracks the largest page count.
 */
package jalsanor.hamastars.ebook.PDFViewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.PDFBitmapXmlParser;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**  PDF File Viewer
 *
 */
public class PDFViewerActivity extends Activity {
    private static final String TAG = "PDFViewerActivity";

    /**
     * Self reference set in onCreate, so anonymous listeners, handlers and the worker thread in
     * pdfPageBitmapHandler can pass the activity to utilities.
     */
    private PDFViewerActivity pdfViewerActivity = null;
    private RelativeLayout mainLayout = null;
    private LinearLayout baseLayout = null;
    private RelativeLayout contentLayout = null;
    private RelativeLayout topBarLayout = null;
    private LinearLayout rightMarginButtonLinearLayout = null;
    private LinearLayout leftMarginButtonLinearLayout = null;
    /**
     * Created on the first sync-button click and kept afterwards, so setMaxPage only ever receives
     * the maxPages value from that first click.
     */
    private CaptureSettingView captureSettingView = null;
    private PDFView pdfView = null;
    /**
     * Configurator from the latest fromFile call; pageSync replaces it, and pdfPageBitmapHandler
     * later uses that same instance to reload just the selected pages.
     */
    private PDFView.Configurator pdfConfigure = null;
    private String filePath = "";
    /**
     * Zero-based page indices built by pageSync, first requested as images and then used to limit
     * the reloaded view.
     */
    private int[] pages = null;
    /**
     * Largest page count reported by pdfLoadedHandler; it only grows, so reloading a subset of
     * pages keeps the full count.
     */
    private int maxPages = 0;
    /**
     * True from pageSync until the page-encoding thread finishes; while set, pdfLoadedHandler
     * leaves the waiting dialog open.
     */
    private boolean isLoadingPageBitmap = false;

    //pdf bitmap
    private ScrollView pdfBitmapScroll = null;
    private LinearLayout pdfBitmapViewer = null;
    /**
     * Folder name under nonBookFolder whose tmp files hold the page slices for bitmap mode.
     */
    private String pdfID = "";
    /**
     * For each pdfID, maps page number to decoded bitmap; a page that failed to decode is stored
     * as null so it still counts toward the total.
     */
    private HashMap<String, HashMap<Integer, Bitmap>> pdfBitmapList = null;
    /**
     * For each pdfID, the tmp file sequence numbers already parsed, so repeated loadPDFBitmap
     * calls only read new files.
     */
    private HashMap<String, List<Integer>> loadedSequence = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title and fullscreen requests below come before setContentView, because Android
        // refuses window feature requests once content has been set.
        super.onCreate(savedInstanceState);
        DebugMessage.functionLog(TAG, "onCreate");

        //hiding title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //hiding status bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Screen size is stored in the shared Config fields, which the content height and the page
        // image heights below are computed from.
        Config.ScreenWidth = Utility.getScreenSize(this)[0];
        Config.ScreenHeight = Utility.getScreenSize(this)[1];

        pdfViewerActivity = this;
        mainLayout = new RelativeLayout(this);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.setContentView(mainLayout);

        baseLayout = new LinearLayout(this);
        baseLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(baseLayout);

        // The bar is added to the vertical baseLayout before the content, so it sits on top;
        // changeBackgroundType needs topBarLayout, which buildBar creates.
        buildBar();
        changeBackgroundType();

        contentLayout = new RelativeLayout(this);
        // Content height is the screen height minus the bar height; for example 1920 - 100 = 1820
        // px.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Config.ScreenHeight - FliperBookCase.logoBarHeight));
        baseLayout.addView(contentLayout);

        //pdf bitmap
        pdfBitmapScroll = new ScrollView(this);
        pdfBitmapScroll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contentLayout.addView(pdfBitmapScroll);
        pdfBitmapViewer = new LinearLayout(this);
        pdfBitmapViewer.setOrientation(LinearLayout.VERTICAL);
        pdfBitmapScroll.addView(pdfBitmapViewer);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("filePath"))
                this.filePath = bundle.getString("filePath");

            if (bundle.containsKey("pdfID"))
                this.pdfID = bundle.getString("pdfID");
        }

        // An existing local file is opened in the PDFView; otherwise the pages are rebuilt from
        // the stored bitmap slices for pdfID.
        if (filePath != null && new File(filePath).exists()) {
            pdfBitmapScroll.setVisibility(View.GONE);
            // Waiting dialog stays up until pdfLoadedHandler dismisses it after loading.
            Utility.showWaitingMessage(pdfViewerActivity, 1, "", false);
            pdfView = new PDFView(this, null);
            pdfView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // These handlers receive page images, the load-finished event and the scroll-finished
            // event from the view.
            pdfView.setBitmapHandler(pdfPageBitmapHandler);
            pdfView.setLoadedHandler(pdfLoadedHandler);
            pdfView.setScrollFinishedHandler(scrollFinishedHandler);
            contentLayout.addView(pdfView);
            pdfConfigure = pdfView.fromFile(new File(filePath));
            pdfConfigure.load();
        }
        else loadPDFBitmap(pdfID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a settings reset the app restarts, and this activity is not registered as the
        // current one.
        if (GlobalSetting.valueHasBeenReseted) {
            Utility.restartApp(PDFViewerActivity.this);
            return;
        }
        GlobalSetting.currentActivity = PDFViewerActivity.this;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared opening flag when the viewer goes away.
        Main.isOpening = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Config.ScreenWidth = Utility.getScreenSize(this)[0];
        Config.ScreenHeight = Utility.getScreenSize(this)[1];
        // Here the bar height is 43 scaled by density rather than the logo bar height used in
        // onCreate; with a ratio of 2, 86 px are subtracted.
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Config.ScreenHeight - (int) (43 * CheckDeviceLayout.scaledRatioByDpi())));
        //pdf bitmap
        for (int i = 0; i < pdfBitmapViewer.getChildCount(); i++){
            // Each page image keeps its aspect ratio at the new width; for example an 800x1200
            // bitmap on a 1080 px wide screen gets 1200/800*1080 = 1620 px of height.
            if (pdfBitmapViewer.getChildAt(i) instanceof ImageView){
                ImageView iv = (ImageView) pdfBitmapViewer.getChildAt(i);
                // The cast works because loadPDFBitmap fills these views with setImageBitmap.
                Bitmap bitmap = ((BitmapDrawable)iv.getDrawable()).getBitmap();
                iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)((float)bitmap.getHeight() / (float)bitmap.getWidth() * (float)Config.ScreenWidth)));
            }
        }
    }

    //build bar
    private void buildBar() {
        // Two horizontal button groups share the bar: the right one is pinned to the parent's
        // right edge, the left one takes the default top-left position.
        topBarLayout = new RelativeLayout(this);

        rightMarginButtonLinearLayout = new LinearLayout(this);
        rightMarginButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams rightMarginLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightMarginLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightMarginLayoutParam.rightMargin = 0;
        topBarLayout.addView(rightMarginButtonLinearLayout, rightMarginLayoutParam);

        leftMarginButtonLinearLayout = new LinearLayout(this);
        leftMarginButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams leftMarginLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topBarLayout.addView(leftMarginButtonLinearLayout, leftMarginLayoutParam);

        baseLayout.addView(topBarLayout);
        initialTitleText();
        initialBackButton();
        initialSyncButton();
    }

    //titleTextView adder
    private void initialTitleText() {
        // The title spans the full bar width with centered text, at 43 dp-scaled height.
        RelativeLayout.LayoutParams tlblp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (43 * CheckDeviceLayout.scaledRatioByDpi()));
        TextView labelText = new TextView(this);
        labelText.setText(GlobalSetting.bookCaseTitleName);
        labelText.setTextSize(23);
        labelText.setTextColor(Config.bookcaseTitleTextColor);
        labelText.setGravity(Gravity.CENTER);
        topBarLayout.addView(labelText, tlblp);
    }

    //backButton adder
    private void initialBackButton() {
        Utility.createBarButton(PDFViewerActivity.this, topBarLayout, Utility.getString("back", "返回"), backButtonListener, leftMarginButtonLinearLayout);
    }

    //syncPageButton and screenshot button adder
    private void initialSyncButton() {
        // With sync disabled, or when this device is neither sender nor observable, the bar gets
        // no screenshot or sync button.
        if (!Config.screenSynchronousEnable)
            return;
        if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
            Utility.createBarButton(this, topBarLayout, Utility.getString("screenshot", "螢幕擷取"), screenshotButtonListener, rightMarginButtonLinearLayout);
            Utility.createBarButton(this, topBarLayout, Utility.getString("synchronize", "同步"), syncButtonListener, rightMarginButtonLinearLayout);
        }
    }

    //screenshot button listener
    private View.OnClickListener screenshotButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends a capture of the current page view at once.
            doSync();
        }
    };

    //sync button listener
    private View.OnClickListener syncButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chooser is built lazily and added over the whole main layout, then shown again
            // on later clicks.
            if (captureSettingView == null) {
                captureSettingView = new CaptureSettingView(pdfViewerActivity);
                captureSettingView.setMaxPage(maxPages);
                captureSettingView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mainLayout.addView(captureSettingView);
            }
            captureSettingView.show();
        }
    };

    //apply the bar background of the saved bookcase style
    public void changeBackgroundType() {
        // Style number defaults to 1 and picks the asset folder; type 2 gives
        // bookcaseBg/type2/bar.jpg.
        SharedPreferences sharedPref = this.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
        int type = sharedPref.getInt("bookCaseBackgroundStyle", 1);
        Bitmap bitmap = LoadAssetsImage.loadBitmap("bookcaseBg" + File.separator + "type" + Integer.toString(type) + File.separator + "bar.jpg");
        topBarLayout.setBackground(new BitmapDrawable(null, bitmap));
    }
    
    //sync PDF's page contents to server
    public void doSync() {
        // Captures the PDF view in RGB_565; when no bitmap is returned, nothing is sent and no
        // toast appears.
        Bitmap screenshot = Utility.getScreenshot(pdfView, null, Bitmap.Config.RGB_565);
        if (screenshot == null)
            return;
        // Scaled with a 1000 by 1000 bound, then JPEG at quality 50, then base64 encoded for the
        // XML attribute.
        Bitmap thumbnail = BitmapOperation.zoomBitmap(screenshot, 1000, 1000);
        byte by[] = FileOperation.Bitmap2Bytes(thumbnail, Bitmap.CompressFormat.JPEG, 50);
        String encodedPhotoString = Base64.encodeToString(by, Base64.DEFAULT);
        // The success toast is shown before the message is sent.
        new ToastMsg(pdfViewerActivity, Utility.getString("capturingSucceeded", "擷取成功"));
        MessagePackage mp = new MessagePackage();
        // One slice for page 0 carries the image as a whiteboard screenshot object.
        String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><ProcedureSliceList><ProcedureSlice page=\"0\"><UserCreateObjectList>" + "<UserCreateObject FormatterType=\"Wellero.AddIns.Whiteboard.PDFScreenshot\" Image=\"" + encodedPhotoString + "\"></UserCreateObject></UserCreateObjectList></ProcedureSlice></ProcedureSliceList>";
        mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageSyncPageNote, xml);
        MessagePackageController.sendMessageToServer(pdfViewerActivity, mp);
    }

    //sync PDF's selected page to server
    public void pageSync(List<Integer> pageSelected) {
        // The flag set here keeps pdfLoadedHandler from closing the waiting dialog while page
        // images are produced.
        Utility.showWaitingMessage(pdfViewerActivity, 1, "", false);
        isLoadingPageBitmap = true;
        // Length is last minus first plus one, and entries are copied by position, so the list is
        // expected to hold consecutive ascending numbers; [3, 4, 5] gives length 3 and pages [2,
        // 3, 4].
        pages = new int[pageSelected.get(pageSelected.size() - 1) - pageSelected.get(0) + 1];
        //the chosen page numbers count from 1, the PDF view's pages from 0
        for (int i = 0; i < pages.length; i++)
            pages[i] = pageSelected.get(i) - 1;
        // A fresh configurator asks for the images of these pages; they arrive in
        // pdfPageBitmapHandler, which then loads the same configurator limited to these pages.
        pdfConfigure = pdfView.fromFile(new File(filePath));
        pdfConfigure.getPageImages(pages);
    }

    //draw PDF's bitmap to view
    public void loadPDFBitmap(String pdfID) {
        // Maps and per-ID entries are created lazily, so this can be called repeatedly as new
        // slice files appear.
        if (pdfBitmapList == null)
            pdfBitmapList = new HashMap<String, HashMap<Integer, Bitmap>>();

        if (!pdfBitmapList.containsKey(pdfID))
            pdfBitmapList.put(pdfID, new HashMap<Integer, Bitmap>());

        if (loadedSequence == null)
            loadedSequence = new HashMap<String, List<Integer>>();

        if (!loadedSequence.containsKey(pdfID))
            loadedSequence.put(pdfID, new ArrayList<Integer>());

        // Slice files live in SD root / modify root / nonBookFolder / pdfID.
        String tmpDir = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "nonBookFolder" + File.separator + pdfID + File.separator;
        File file = new File(tmpDir);
        if (file.exists()) {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                File f = fileList[i];
                // Only names containing "tmp" are read; the sequence is the text from index 3 up
                // to the first dot, so "tmp7.xml" gives 7. A name that does not parse drops into
                // the outer empty catch and is skipped.
                if (f.getName().contains("tmp")) {
                    try {
                        boolean loaded = false;
                        int sequence = Integer.parseInt(f.getName().substring(3, f.getName().indexOf(".")));
                        // A sequence already parsed for this ID is not read again.
                        for (int l : loadedSequence.get(pdfID))
                            if (l == sequence) {
                                loaded = true;
                                break;
                            }

                        if (!loaded) {
                            // The sequence is recorded before parsing, so a file that fails to
                            // parse is not retried either.
                            loadedSequence.get(pdfID).add(sequence);
                            try {
                                // The SAX handler collects page-to-base64 entries and the total
                                // page count declared in the file.
                                PDFBitmapXmlParser pdfBitmapXmlParser = new PDFBitmapXmlParser(PDFViewerActivity.this);
                                SAXParserFactory factory = SAXParserFactory.newInstance();
                                SAXParser parser = factory.newSAXParser();
                                parser.parse(f, pdfBitmapXmlParser);
                                HashMap<Integer, Object> tmpPageBitmapList = pdfBitmapXmlParser.getPageBitmapList();
                                int totalPage = pdfBitmapXmlParser.getTotalPage();
                                if (tmpPageBitmapList != null)
                                    for (Integer i1 : tmpPageBitmapList.keySet())
                                        try {
                                            Bitmap bitmap;
                                            // Decode failures store null, so that page still
                                            // counts toward the total.
                                            byte[] decodedByte = Base64.decode(tmpPageBitmapList.get(i1).toString(), Base64.DEFAULT);
                                            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedByte));
                                            pdfBitmapList.get(pdfID).put(i1, bitmap);
                                        } catch (Exception e) {
                                            DebugMessage.errorLog(TAG, "loadPDFBitmap", "Exception: " + e.toString());
                                            pdfBitmapList.get(pdfID).put(i1, null);
                                        }

                                // The view is rebuilt only once the pages gathered across all
                                // slices reach the declared total; with 5 pages sent in pairs,
                                // tmp0 and tmp1 give 4 and tmp2 completes 5.
                                if (totalPage == pdfBitmapList.get(pdfID).size()) {
                                    // Bitmap mode replaces the PDF view whenever a full set
                                    // arrives.
                                    if (pdfView != null)
                                        pdfView.setVisibility(View.GONE);

                                    pdfBitmapScroll.setVisibility(View.VISIBLE);
                                    // Old page bitmaps are recycled before their views are
                                    // removed.
                                    for (int i1 = 0; i1 < pdfBitmapViewer.getChildCount(); i1++)
                                        if (pdfBitmapViewer.getChildAt(i1) instanceof ImageView)
                                            ((BitmapDrawable) ((ImageView)pdfBitmapViewer.getChildAt(i1)).getDrawable()).getBitmap().recycle();
                                    pdfBitmapViewer.removeAllViews();

                                    List<Integer> pageNumbers = new ArrayList<Integer>();
                                    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                                    // Insertion sort by page number, skipping nulls: each page
                                    // goes before the first entry that is not smaller, or at the
                                    // end; keys 4, 1, 3 give [1, 3, 4].
                                    for (int pageNumber : pdfBitmapList.get(pdfID).keySet()) {
                                        Bitmap bitmap = pdfBitmapList.get(pdfID).get(pageNumber);
                                        if (bitmap == null)
                                            continue;

                                        if (pageNumbers.size() == 0) {
                                            pageNumbers.add(pageNumber);
                                            bitmaps.add(bitmap);
                                        }
                                        else {
                                            for (int i1 = 0; i1 < pageNumbers.size(); i1++)
                                                if (pageNumber <= pageNumbers.get(i1)) {
                                                    pageNumbers.add(i1, pageNumber);
                                                    bitmaps.add(i1, bitmap);
                                                    break;
                                                }
                                                else if (i1 == pageNumbers.size() - 1) {
                                                    pageNumbers.add(pageNumber);
                                                    bitmaps.add(bitmap);
                                                    break;
                                                }
                                        }
                                    }
                                    
                                    for (Bitmap bitmap : bitmaps) {
                                        ImageView iv = new ImageView(pdfViewerActivity);
                                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        iv.setImageBitmap(bitmap);
                                        // Height follows the bitmap's aspect ratio at screen
                                        // width, as in onConfigurationChanged.
                                        iv.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)((float)bitmap.getHeight() / (float)bitmap.getWidth() * (float)Config.ScreenWidth)));
                                        pdfBitmapViewer.addView(iv);
                                    }
                                    pdfBitmapViewer.scrollTo(0, 0);
                                }
                            } catch (ParserConfigurationException e) {
                                DebugMessage.errorLog(TAG, "loadPDFBitmap", "ParserConfigurationException: " + e.toString());
                            } catch (SAXException e) {
                                DebugMessage.errorLog(TAG, "loadPDFBitmap", "SAXException: " + e.toString());
                            } catch (IOException e) {
                                DebugMessage.errorLog(TAG, "loadPDFBitmap", "IOException: " + e.toString());
                            } catch (Exception e) {
                                DebugMessage.errorLog(TAG, "loadPDFBitmap", "Exception: " + e.toString());
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    //scroll PDF to a specific ratio
    public void scrollToRatio(float xRatio, float yRatio) {
        // x is a fraction of screen width; y is a fraction of the stacked page images' height, so
        // 0.25 of 8000 px scrolls to 2000. Only the bitmap scroll view moves.
        int x = (int)((float)Config.ScreenWidth * xRatio);
        int y = (int)((float)pdfBitmapScroll.getChildAt(0).getHeight() * yRatio);
        pdfBitmapScroll.scrollTo(x, y);
    }

    //back button listener
    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finish first, then set the slide-out animation for the closing transition.
            PDFViewerActivity.this.finish();
            PDFViewerActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler scrollFinishedHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // msg.obj carries "x" and "y" floats; a missing key fails at unboxing and is
                // logged by the catch.
                HashMap<String, Float> hashMap = (HashMap<String, Float>) msg.obj;
                float x = hashMap.get("x");
                float y = hashMap.get("y");

                if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
                    MessagePackage mp = new MessagePackage();
                    // Only y is sent, as a positive fraction of the total height; y = -1500 with
                    // height 6000 sends "pdf:0;0.25".
                    mp.addMessageDataTypeBrowserSyncMessage(GlobalSetting.ScreenSyncMessage.browserSyncMessageScrollBrowser, "pdf:" + "0" + ";" + Math.abs(y / (float)pdfView.getTotalHeight()));
                    MessagePackageController.sendMessageToServer(pdfViewerActivity, mp);
                }
            } catch (Exception e) {
                DebugMessage.errorLog(TAG, "scrollFinishedHandler", "Exception: " + e.toString());
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler pdfPageBitmapHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Maps page index to bitmap; the sorting, scaling and encoding run off the UI thread.
            final HashMap<Integer, Bitmap> pageBitmapIndex = (HashMap<Integer, Bitmap>) msg.obj;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //sort bitmaps
                    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                    List<Integer> pageIndex = new ArrayList<Integer>();
                    // Insertion sort: k steps back while i is smaller than pageIndex[k], and the
                    // decrement only happens when that test passes; inserting 3 into [1, 5] stops
                    // at k = 0 and places it at 1.
                    for (Integer i : pageBitmapIndex.keySet())
                        if (bitmaps.size() == 0) {
                            bitmaps.add(pageBitmapIndex.get(i));
                            pageIndex.add(i);
                        }
                        else {
                            int k = bitmaps.size() - 1;
                            while (i < pageIndex.get(k) && --k >= 0);
                            bitmaps.add(k + 1, pageBitmapIndex.get(i));
                            pageIndex.add(k + 1, i);
                        }

                    //send to server
                    String answer = "";
                    boolean first = true;
                    int sequence = 0;
                    // A new random ID per batch labels all of its messages as one PDF.
                    String pdfID = UUID.randomUUID().toString();
                    List<String> bitmapList = new ArrayList<String>();
                    for (int i = 0; i < pageIndex.size(); i++) {
                        Bitmap bitmap = bitmaps.get(i);
                        if (bitmap == null)
                            continue;
                        // Side is the smallest of height, width and 1000; 1200x1600 gives 1000,
                        // 700x900 gives 700.
                        int size = Math.min(bitmap.getHeight(), Math.min(1000, bitmap.getWidth()));
                        Bitmap thumbnail = BitmapOperation.zoomBitmap(bitmap, size, size);
                        byte by[] = FileOperation.Bitmap2Bytes(thumbnail, Bitmap.CompressFormat.JPEG, 80);
                        String encodedPhotoString = Base64.encodeToString(by, Base64.DEFAULT);
                        bitmapList.add(encodedPhotoString);
                        // Only the thumbnail is recycled; the page bitmaps from the view are left
                        // as they are.
                        thumbnail.recycle();
                    }
                    // Pages are sent two per message: a header opens at even positions, and the
                    // body closes after odd positions or the last one. 5 pages give three messages
                    // with Sequence 0, 1 and 2, all with TotalPage 5; Page is the position among
                    // encoded bitmaps.
                    for (int i = 0; i < bitmapList.size(); i++) {
                        if (first)
                            answer = "<?xml version=\"1.0\"?><ProcedureSliceList><ProcedureSlice page=\"0\" PDFID=\"" + pdfID + "\" Sequence=\"" + sequence + "\" TotalPage=\"" + bitmapList.size() + "\"><UserCreateObjectList>";
                        answer += "<UserCreateObject Page=\"" + i + "\" FormatterType=\"PDFBitmap\" Bitmap=\"";
                        answer += bitmapList.get(i);
                        answer += "\"/>";
                        if (i % 2 == 1 || i == bitmapList.size() - 1) {
                            answer += "</UserCreateObjectList></ProcedureSlice></ProcedureSliceList>";
                            sequence++;
                            MessagePackage mp = new MessagePackage();
                            mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageSyncPageNote, answer);
                            MessagePackageController.sendMessageToServer(pdfViewerActivity, mp);
                            first = true;
                        }
                        else
                            first = false;
                    }

                    // Back on the UI thread, the flag is cleared before loading, so
                    // pdfLoadedHandler can dismiss the waiting dialog when the reload finishes.
                    pdfViewerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingPageBitmap = false;
                            pdfConfigure.pages(pages);
                            pdfConfigure.load();
                        }
                    });
                }
            }).start();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler pdfLoadedHandler = new Handler() {
        public void handleMessage(Message msg) {
            // While pages are being fetched for sync, the dialog stays up; the reload in
            // pdfPageBitmapHandler triggers this handler again with the flag cleared.
            if (!isLoadingPageBitmap)
                Utility.showWaitingMessage(pdfViewerActivity, 0, "", false);
            if (pdfView.getPageCount() > maxPages)
                maxPages = pdfView.getPageCount();
        }
    };
}
