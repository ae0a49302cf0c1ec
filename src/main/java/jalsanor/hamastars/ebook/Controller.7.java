package jalsanor.hamastars.ebook;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import jalsanor.hamastars.ebook.EventFunction.MediaEventFunction;
import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.ImageCache;
import jalsanor.hamastars.ebook.Media.MediaRecorderClass;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.InteractiveProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.Record.RecordOperation;
import jalsanor.hamastars.ebook.SubTitle.SubtitleView;
import jalsanor.hamastars.ebook.Text.RichTextFormatDecoder;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnnotationObjectV2;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.AnnotationTextInputView;
import jalsanor.hamastars.ebook.view.FullScreenView;
import jalsanor.hamastars.ebook.view.ScreenshotView;

public class Controller {
    String DEV = "Controller";
    public ImageCache imageCache;
    public HashMap<Integer, ImageSection> indexOfImageSection;
    public GlobalSetting.PlayState playState;
    public Timer screenShotTimer;
    public MediaRecorderClass mediaRecorderClass;

    public int InteractSlice = -1,
            CurrentSlice = 0;
    public int CurrentSheet = 0;
    public int SheetLeftPageIndex;
    public int SheetRightPageIndex;
    public ImageSection imageSection;

    public String KeyName = "";
    public int totalOperationCount = 0;
    public AnnotationTextInputView annotationTextInputView = null;
    public SubtitleView subtitleView = null;
    public ButtonController buttonController = null;

    public boolean motherBoardTouchRectEventEnable = false;
    public boolean motherBoardMouseDragDropEventEnable = false;

    public boolean doublePageLeftMotherBoardTouchRectEventEnable = false;
    public boolean doublePageRightMotherBoardTouchRectEventEnable = false;

    public boolean doublePageLeftMotherBoardMouseDragDropEventEnable = false;
    public boolean doublePageRightMotherBoardMouseDragDropEventEnable = false;

    public MediaPlayController mediaPlayController;
    public MediaPlayController backgroundMusicController;
    public MediaPlayController additionMusicController;
    public MediaEventFunction mediaEventFunction;
    public RecordOperation recordOperation;
    public long recordStartTime;
    public List<jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice> ProcedureSliceList;
    public int SliceCount;
    public boolean autoplaybgmusic;
    public MotherBoardContainer motherBoardContainer;
    public ScreenshotView screenshotView;
    public boolean isNoteHidden;
    public FullScreenView fullScreenView;
    public GlobalSetting.PlayMode playMode;
    public GlobalSetting.RecordState recordState;
    public GlobalSetting.RecordState recordStateLeft,recordStateRight;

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

        buttonController.preStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/preStepButton2");
        buttonController.preStepButton.forceSetButtonImage();
        buttonController.preStepButton.changeToUnPressedImage();

        buttonController.nextStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/nextStepButton2");
        buttonController.nextStepButton.forceSetButtonImage();
        buttonController.nextStepButton.changeToUnPressedImage();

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
     * Operates on the field imageSection, which must already be non-null. userCreateObjectList
     * must also be non-null, because unlike the two record lists it is not checked.
     */
    public void clearStepRecord() {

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
     * Returns the nearest index below currentPage that is not hidden, or -1 if every earlier page
     * is hidden or currentPage is 0.
     */
    private int getVisiblePreviousPage(int currentPage)
    {
        int indexOfPage = -1;

        for (int i = currentPage-1; i >= 0 ;i--)
        {
            if (!Main.bookSettingController.isHiddenPage(i))
            {
                indexOfPage = i;
                break;
            }
        }

        return indexOfPage;
    }

    /**
     * Returns the nearest index above currentPage and below SliceCount that is not hidden, or -1
     * when there is none.
     */
    private int getVisibleNextPage(int currentPage)
    {
        int indexOfPage = -1;

        for (int i = currentPage + 1; i<SliceCount ; i++)
        {
            if (!Main.bookSettingController.isHiddenPage(i))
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
            if (SheetLeftPageIndex >= 0 && SheetLeftPageIndex < ProcedureSliceList.size()) {
                jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(SheetLeftPageIndex).loadPDFPage();
            }
            if (SheetRightPageIndex >= 0 && SheetRightPageIndex < ProcedureSliceList.size()) {
                jalsanor.hamastars.ebook.utility.Utility.getImageSectionFromPage(SheetRightPageIndex).loadPDFPage();
            }
        } else {//只載入CurrentSlice對應的PDF資訊(在Sections中)，這樣在手筆記時才能顯示正確的PDF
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
}
