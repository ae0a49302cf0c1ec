package jalsanor.hamastars.ebook;
import android.content.Context;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ViewFlipper;
import java.util.List;
import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.Record.LogRecord;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;

public class Controller {

    public MotherBoardContainer motherBoardContainer;
    public int SliceCount;
    String DEV = "Controller";



    public int CurrentSlice = 0;
    public int SheetLeftPageIndex;
    public int SheetRightPageIndex;
    public int CurrentSheet = 0;


    public GlobalSetting.PlayMode playMode;
    public List<GeneralProcedureSlice> ProcedureSliceList;
    public PageTurnEffrect pageTurnEffrect;
    public boolean videoFullscreenMode = false;


    private Context activity;
    Animation.AnimationListener ViewFlipperListener;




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


}
