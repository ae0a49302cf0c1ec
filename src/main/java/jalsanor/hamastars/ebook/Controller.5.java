package jalsanor.hamastars.ebook;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import jalsanor.hamastars.ebook.EventFunction.MediaEventFunction;
import jalsanor.hamastars.ebook.GoEzB.Controller.GoEzBController;
import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.LimitedRangeObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.ImageCache;
import jalsanor.hamastars.ebook.Loader.SingleRowMenuAdapter;
import jalsanor.hamastars.ebook.Media.MicroPhoneController;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoard.MouseDragDropProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.Record.RecordOperation;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.Thread.BookReadCountThreadV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sensor.SensorObject;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.BookTurnSide;
import jalsanor.hamastars.ebook.utility.GlobalSetting.CurrentTouchState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayMode;

// Starter control class
public class Controller {
    public boolean AutoPlayAtStar;
    public List<GeneralProcedureSlice> ProcedureSliceList;
    public int SheetRightPageIndex;
    public int SheetLeftPageIndex;
    public int CurrentSheet =0;
    public MediaPlayer mediaPlayerForAnswerMessage=null;
    public HashMap<String, Object> QuestionBaseDictionary;
    public ArrayList<Object> questionList;
    public int SliceCount;
    public ImageSection imageSection;
    public GlobalSetting.PlayState playState;
    public RecordOperation recordOperation;
    public ArrayList<String> interactiveTouchRectangleAlphaObjectList;
    public List<File> unsavedExternalFileList;
    public List<File> shouldBeDeletedExternalFileList;
    public List<UserCreateObject> unsavedExternalUserCreateObjectList;
    public HashMap<String, Object> allStickyObjectSizeBeforeChangeOrient=null;
    public SingleRowMenuAdapter singleRowMenuAdapter=null;
    public TeachingCloudController teachingCloudController=null;
    public GoEzBController goezbController=null;
    public PlayMode playMode;
    public CurrentTouchState currentTouchState;
    public MediaPlayController additionMusicController;
    public MediaPlayController backgroundMusicController;
    public MediaPlayController mediaPlayController;
    public MediaEventFunction mediaEventFunction;
    public MotherBoardContainer motherBoardContainer;

    public ImageCache imageCache;
    public SensorObject sensorObject;
    public MicroPhoneController audioObject;

    private Context activity;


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
                        if (interactionObject.getCorrect()) {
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

    String DEV = "Controller";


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
    public int InteractSlice=-1;
    public int CurrentSlice=0;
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

        // Reached through Main.controller, not this instance.
        if (Main.controller.countingDownLayout != null)
            Main.controller.countingDownLayout.stopTimer();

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
     * When true, InitialChangeMode starts background music even if the play state is not play.
     */
    public boolean autoplaybgmusic;
}
