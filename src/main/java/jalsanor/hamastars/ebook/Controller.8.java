package jalsanor.hamastars.ebook;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.xmlpull.v1.XmlSerializer;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.EventFunction.MediaEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.GifImageCache;
import jalsanor.hamastars.ebook.Loader.ImageCache;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.Record.AuthenticationDialog;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class Controller
{
    String DEV = "Controller";

    public AuthenticationDialog authenticationDialog;

    public List <GeneralProcedureSlice> ProcedureSliceList;
    public int CurrentSlice = 0;
    public int CurrentSheet = 0;

    private Context activity;

    public GlobalSetting.PlayState playState;
    public GlobalSetting.CurrentTouchState currentTouchState;
    public boolean screenShotEnable;
    public ImageCache imageCache;
    public GifImageCache gifImageCache;

    public MediaPlayController backgroundMusicController;
    public MediaPlayController additionMusicController;
    public MediaPlayController mediaPlayController;
    public MediaEventFunction mediaEventFunction;

    public Thread  screenShotSynThread;
    public int SheetLeftPageIndex;
    public int SheetRightPageIndex;

    public HashMap<String, List<HashMap<String, Object>>> localSaveHashtable = null;
    public HashMap<String, List<HashMap<String, Object>>> downloadSaveHashtable = null;

    public PageTurnEffrect pageTurnEffrect;

    public GlobalSetting.PlayMode playMode;
    public GlobalSetting.NoteSource noteSource;

    /**
     * Background music plays only when the current slice asks for it (value 1), the controller
     * allows sound and the global switch is on. In every other case the player is paused, and a
     * pause failure is only logged.
     */
    public void setBackgroundMusic()
    {
        int PlayBackgroundMusic = Main.controller.getPlayBackgroundMusic();
        int BackgroundMusicVolume = getBackgroundMusicVolume();

        if ((PlayBackgroundMusic == 1) && (backgroundMusicController.enableSound) && GlobalSetting.backgroundMusicEnable)
        {
            Main.controller.backgroundMusicController.setSoundVolume(BackgroundMusicVolume);
            Main.controller.backgroundMusicController.turnOnSound();

            Log.d("MusicVolume", "play backgroundMusic: volume:" + BackgroundMusicVolume);
        }
        else
        {
            try
            {
                Main.controller.backgroundMusicController.SoundPlayer.pause();
            }
            catch (Exception e)
            {
                Log.e(DEV, "setBackgroundMusic pause Error,\n Exception " + e.toString());
            }
        }
    }


    public void releaseAllVideoObject()
    {
        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
                ProcedureSliceList.get(loop).releaseMedia();
        }
    }

    public void stopVideo()
    {
        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
                ProcedureSliceList.get(loop).stopMedia();
        }
    }

    public void releaseVideo()
    {
        try
        {
            // In double-page modes both pages of the visible sheet keep their media. In all other
            // modes only CurrentSlice keeps it, and every other loaded slice is released.
            if (playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam)
            {
                int sliceCount = ProcedureSliceList.size();
                for (int loop = 0; loop < sliceCount; loop++)
                {
                    if (ProcedureSliceList.get(loop).isLoaded)
                        if (loop != SheetRightPageIndex && loop != SheetLeftPageIndex)
                            ProcedureSliceList.get(loop).releaseMedia();
                }
            }
            else
            {
                int sliceCount = ProcedureSliceList.size();
                for (int loop = 0; loop < sliceCount; loop++)
                {
                    if (ProcedureSliceList.get(loop).isLoaded)
                    {
                        if (loop != CurrentSlice)
                        {
                            ProcedureSliceList.get(loop).releaseMedia();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(DEV, ex.toString());
        }

    }



    /**
     * Frees the heavy objects of every loaded slice that is not on screen, then calls
     * restoreObject on it so it can be rebuilt later. The slices kept on screen are chosen the
     * same way as in releaseVideo.
     */
    public void releaseOrRestoreWhiteBoardObject()
    {
        if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)
        {
            if (ProcedureSliceList != null)
            {
                int sliceCount = ProcedureSliceList.size();
                for (int loop = 0; loop < sliceCount; loop++)
                {
                    if (ProcedureSliceList.get(loop).isLoaded)
                    {
                        if (loop != SheetRightPageIndex && loop != SheetLeftPageIndex)
                        {
                            ProcedureSliceList.get(loop).releasePictureObject();
                            ProcedureSliceList.get(loop).releaseAdditionalObject();
                            ProcedureSliceList.get(loop).releaseIntroductionView();

                            ProcedureSliceList.get(loop).restoreObject();
                        }
                    }
                }
            }

        }
        else
        {
            if (ProcedureSliceList != null)
            {
                int sliceCount = ProcedureSliceList.size();
                for (int loop = 0; loop < sliceCount; loop++)
                {
                    if (ProcedureSliceList.get(loop).isLoaded)
                    {
                        if (loop != CurrentSlice)
                        {
                            ProcedureSliceList.get(loop).releasePictureObject();
                            ProcedureSliceList.get(loop).releaseAdditionalObject();
                            ProcedureSliceList.get(loop).releaseIntroductionView();

                            ProcedureSliceList.get(loop).restoreObject();
                        }
                    }
                }
            }
        }
    }

    public void releaseSearchObject()
    {
        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
                ProcedureSliceList.get(loop).releaseSearchObject();

        }
    }

    public void releaseIntroductionView()
    {
        ProcedureSliceList.get(CurrentSlice).releaseIntroductionView();
    }

    public void releaseAdditionalFileObject(String URI)
    {
        ProcedureSliceList.get(CurrentSlice).releaseAdditionalFileObject(URI);
    }

    /**
     * Only a null list is caught here and turned into null. An out-of-range CurrentSlice still
     * throws from get.
     */
    public GeneralProcedureSlice currentProcedureSlice()
    {
        try
        {
            return ProcedureSliceList.get(CurrentSlice);
        }
        catch (NullPointerException ex)
        {
            Log.e(DEV, "currentProcedureSlice NullPointerException e=" + ex.toString());
            return null;
        }
    }

    /**
     * Returns null instead of throwing for any index outside 0..size-1, so callers must check the
     * result.
     */
    public GeneralProcedureSlice getIndexProcedureSlice(int index)
    {
        if (index > -1 && index < ProcedureSliceList.size())
            return ProcedureSliceList.get(index);
        else
            return null;
    }

    /**
     * If the slice has audio it plays with the flag that allows advancing. With no loadable audio
     * a timer of the slice's interval seconds drives the page turn instead.
     */
    public void playSoundAndJumpPage()
    {
        if (mediaPlayController.loadSound(currentProcedureSlice().getAudioPath()))
            mediaPlayController.playSound(true);
        else
            mediaEventFunction.starTimer(getIntervalSecond());
    }

    /**
     * With abSolutePlay the slice's audio is always reloaded and played. Otherwise it is skipped
     * when the same file is already current, and any playing addition music is stopped only when
     * the narration changes.
     */
    public void playSound(int mSliceIndex, boolean abSolutePlay)
    {
        String CurrentFileName = Main.controller.mediaPlayController.currentFileName();
        Log.d("playSound", "playSound currentFileName=" + CurrentFileName + " sliceAudioPath=" + getIndexProcedureSlice(mSliceIndex).getAudioPath());

        if (abSolutePlay)
        {
            if (mediaPlayController.loadSound(getIndexProcedureSlice(mSliceIndex).getAudioPath()))
                mediaPlayController.playSound(false);
        }
        else
        {
            if (CurrentFileName.equals(getIndexProcedureSlice(mSliceIndex).getAudioPath()))
            {
                Log.d("playSound", "前一次播放已經是相同的 所以不用在重播");
            }
            else
            {
                Log.d("playSound", "前一次播放不同 播旁白 停止附件圖影定位Media");
                if (mediaPlayController.loadSound(getIndexProcedureSlice(mSliceIndex).getAudioPath()))
                    mediaPlayController.playSound(false);
                if (additionMusicController.SoundPlayer.isPlaying())
                {
                    additionMusicController.stopSound();
                }
            }
        }
    }

    public void playSound()
    {
        if (mediaPlayController.loadSound(currentProcedureSlice().getAudioPath()))
            mediaPlayController.playSound(false);
    }

    public int getIntervalSecond()
    {
        return currentProcedureSlice().intervalSecond;
    }

    public int getPlayBackgroundMusic()
    {
        return currentProcedureSlice().PlayBackgroundMusic;
    }

    public int getBackgroundMusicVolume()
    {
        return currentProcedureSlice().BackgroundMusicVolume;
    }

    /**
     * Each call makes a new dialog, so builder is checked on that fresh instance.
     */
    public void endRecord()
    {
        authenticationDialog = new AuthenticationDialog(activity);
        if (authenticationDialog.builder == null)
        {
            authenticationDialog.initial();
        }
        else
        {
            authenticationDialog.release();
        }
    }

    public boolean checkExamEnable()
    {
        if (Config.doubleCanExam)
        {
            if (playMode == GlobalSetting.PlayMode.doublePage || playMode == GlobalSetting.PlayMode.doublePageExam)
            {
                // Refreshes SheetLeftPageIndex and SheetRightPageIndex from CurrentSheet before
                // they are used. A negative left index means there is no left page.
                sheetToIndex(CurrentSheet);
                boolean enableExam = false;
                if (SheetLeftPageIndex >= 0)
                {
                    if (getIndexProcedureSlice(SheetLeftPageIndex).getInteractionObjectCount() > 0)
                        enableExam = true;
                }

                if (enableExam == false)
                {
                    if (SheetRightPageIndex <= ProcedureSliceList.size())
                    {
                        if (getIndexProcedureSlice(SheetRightPageIndex).getInteractionObjectCount() > 0)
                            enableExam = true;
                    }
                }
                return enableExam;
            }
            else
            {
                return (getIndexProcedureSlice(CurrentSlice).getInteractionObjectCount() > 0);
            }
        }
        else
        {
            return (currentProcedureSlice().getInteractionObjectCount() > 0);
        }
    }

    public boolean checkInteractionObjectCount()
    {
        // Slices map to sheets in pairs. Sheet N holds slices 2N-1 and 2N, so sheet 3 checks
        // slices 5 and 6, and sheet 0 (the lone first page) never counts as interactive.
        int CurrentSheet = sheetCalculate(CurrentSlice);

        if (CurrentSheet == 0)
        {
            return false;
        }
        else
        {

            if (getIndexProcedureSlice(CurrentSheet * 2 - 1).getInteractionObjectCount() > 0)
                return true;
            else
            {
                // The right-hand slice may not exist on the last sheet. getIndexProcedureSlice
                // returns null when the index is out of range, which is checked here.
                if (getIndexProcedureSlice(CurrentSheet * 2) != null)
                {
                    if (getIndexProcedureSlice(CurrentSheet * 2).getInteractionObjectCount() > 0)
                        return true;
                    else
                        return false;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    /**
     * Toggles between a mode and its exam variant: singlePage and exam, doublePage and
     * doublePageExam. The layout is then refreshed to match the new mode.
     */
    public void exam()
    {
        if ((playMode.equals(GlobalSetting.PlayMode.singlePage)))
            playMode = GlobalSetting.PlayMode.exam;
        else if (playMode.equals(GlobalSetting.PlayMode.exam))
            playMode = GlobalSetting.PlayMode.singlePage;
        else if (playMode.equals(GlobalSetting.PlayMode.doublePageExam))
            playMode = GlobalSetting.PlayMode.doublePage;
        else if (playMode.equals(GlobalSetting.PlayMode.doublePage))
            playMode = GlobalSetting.PlayMode.doublePageExam;

        adjustHintLayout();
    }

    public void singlePage()
    {
        changeMode(GlobalSetting.PlayMode.singlePage);
        adjustHintLayout();
        jalsanor.hamastars.ebook.utility.Utility.clearBookTouchState();

    }

    public void play()
    {
        DebugMessage.functionLog(DEV, "play");

        playState = GlobalSetting.PlayState.play;

        switch (playMode)
        {
            case singlePage:
            {
                DebugMessage.informationLog(DEV, "play", "singlePage");
                playSoundAndJumpPage();
                break;
            }
            case doublePage:
            case doublePageExam:
            {
                DebugMessage.informationLog(DEV, "play", "doublePage");
                playSoundAndJumpPage();
                break;
            }
            case exam:
            {
                DebugMessage.informationLog(DEV, "play", "exam");
                // In exam mode a slice with an empty interaction list behaves like normal play and
                // advances on its own. A null list is treated as interactive, and the slice waits
                // for user input.
                if (currentProcedureSlice().interactionObjectList!=null)
                {
                    if (currentProcedureSlice().interactionObjectList.size()==0)
                    {
                        playSoundAndJumpPage();
                    }
                    else
                    {
                        playSound();
                        currentProcedureSlice().enableInteraction();
                    }
                }
                else
                {
                    playSound();
                    currentProcedureSlice().enableInteraction();
                }

                break;
            }
        }

        // Hint layouts depend on playState, which was set above, so they are adjusted after the
        // state change.
        adjustHintLayout();
        currentProcedureSlice().autoPlayMedia();

    }

    public void playMovie()
    {
        currentProcedureSlice().autoPlayMovie();
    }

    public void playMovie(int Page)
    {
        if (Page >= 0 && Page < ProcedureSliceList.size())
            ProcedureSliceList.get(Page).autoPlayMovie();
    }

    /**
     * Does nothing unless something is playing, so a second stop is harmless. Every mode stops
     * narration and cancels pending page-turn callbacks before interaction is disabled.
     */
    public void stop()
    {
        if (playState == GlobalSetting.PlayState.play)
        {
            if (Config.showPageTurnEffect)
                pageTurnEffrect.clearflipEvent();

            playState = GlobalSetting.PlayState.stop;

            switch (playMode)
            {
                case singlePage:
                {
                    mediaPlayController.stopSound();
                    mediaEventFunction.removeCallbacks();

                    break;
                }
                case doublePage:
                case doublePageExam:
                {
                    mediaPlayController.stopSound();
                    mediaEventFunction.removeCallbacks();

                    break;
                }
                case exam:
                {
                    mediaPlayController.stopSound();
                    mediaEventFunction.removeCallbacks();

                    break;
                }
            }

            // Interaction is disabled on every loaded slice, not just the current one.
            disableInteraction();
            adjustHintLayout();
        }
    }

    public void disableInteraction()
    {
        DebugMessage.functionLog(DEV, "disableInteraction");

        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
                ProcedureSliceList.get(loop).disableInteraction();
        }
    }

    /**
     * Only the current slice in exam mode depends on playState: playing shows examAndPlayLayout
     * and stopped shows examLayout. In the other modes every loaded slice gets the same layout.
     */
    public void adjustHintLayout()
    {
        DebugMessage.functionLog(DEV, "adjustHintLayout");

        int sliceCount = ProcedureSliceList.size();
        for (int loop = 0; loop < sliceCount; loop++)
        {
            if (ProcedureSliceList.get(loop).isLoaded)
            {
                DebugMessage.informationLog(DEV, "adjustHintLayout", "Config.doubleCanExam = false");
                DebugMessage.informationLog(DEV, "adjustHintLayout", "adjustHintLayout i=" + loop + " CurrentSlice=" + CurrentSlice + "  playMode=" + playMode);

                if (loop != CurrentSlice)
                {
                    switch (playMode)
                    {
                        case singlePage:
                        {
                            ProcedureSliceList.get(loop).examLayout();
                            break;
                        }
                        case doublePage:
                        case doublePageExam:
                        {
                            ProcedureSliceList.get(loop).normalLayout();
                            break;
                        }
                        case exam:
                        {
                            ProcedureSliceList.get(loop).examLayout();
                            break;
                        }
                    }
                }
                else
                {
                    switch (playMode)
                    {
                        case singlePage:
                        {
                            ProcedureSliceList.get(loop).examLayout();
                            break;
                        }
                        case doublePage:
                        case doublePageExam:
                        {
                            ProcedureSliceList.get(loop).normalLayout();
                            break;
                        }
                        case exam:
                        {
                            switch (playState)
                            {
                                case play:
                                {
                                    DebugMessage.informationLog(DEV, "adjustHintLayout", "play");
                                    ProcedureSliceList.get(loop).examAndPlayLayout();
                                    break;
                                }
                                case stop:
                                {
                                    DebugMessage.informationLog(DEV, "adjustHintLayout", "stop");
                                    ProcedureSliceList.get(loop).examLayout();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Playback and sensors are stopped before the players and caches are destroyed. Any exception
     * stops the rest of the teardown and is silently dropped.
     */
    public void onDestroy()
    {
        try
        {
            stopVideo();
            stopAnimation();

            microphoneStop();
            gravitySensorStop();

            additionMusicController.onDestroy();
            backgroundMusicController.onDestroy();
            mediaPlayController.onDestroy();
            mediaEventFunction.onDestroy();
            imageCache.onDestroy();
            if (Config.ImageSectionBackgroundGIFenable)
                gifImageCache.releaseMemory();
            screenShotEnable = false;
            // The screenshot flag is cleared before the interrupt, and the reference is dropped so
            // the thread is not reused.
            if (screenShotSynThread != null)
            {
                screenShotSynThread.interrupt();
                screenShotSynThread = null;
            }

        }
        catch (Exception ex)
        {

        }
    }

    public void erase()
    {
        currentTouchState = GlobalSetting.CurrentTouchState.erase;
        adjustTouchState();
    }

    public void writeUploadXML()
    {
        Log.d(DEV, "writeUploadXML");
        try
        {
            HashMap<String, List<HashMap<String, Object>>> hashtable = new HashMap<String, List<HashMap<String, Object>>>();

            int sliceCount = ProcedureSliceList.size();
            for (int sliceIndex = 0; sliceIndex < sliceCount; sliceIndex++)
            {
                GeneralProcedureSlice slice = ProcedureSliceList.get(sliceIndex);

                // Loaded slices save first, so that the dictionary array read just below reflects
                // their current user objects.
                if (slice.isLoaded)
                    slice.save();

                if (slice.getUserCreateObjectDictionaryArray() != null)
                    hashtable.put("" + slice.sliceIndex, slice.getUserCreateObjectDictionaryArray());
            }

            String savePath = "";
            // When this flag is set, every save goes to one fixed upload file and the note source
            // is ignored. Otherwise local notes go under the current note ID and downloaded notes
            // go to a separate file, each with its own cached map.
            if (Config.isSaveAlwaysOverwriteUserCreateXML)
            {
                savePath = Config.getTargetDirectoryPath() + "/userCreateObjectDictionaryUPLOAD.xml";
                localSaveHashtable = hashtable;
            }
            else
            {
                if (noteSource == GlobalSetting.NoteSource.local)
                {
                    savePath = Config.getTargetDirectoryPath() + File.separator +
                               Config.userCreateObjectDirectoryName + File.separator +
                               Main.currentNoteID + File.separator +
                               Config.userCreateObjectDictionaryFileName + ".xml";

                    localSaveHashtable = hashtable;
                }
                else
                {
                    savePath = Config.getTargetDirectoryPath() + "/downloadSaveFile.xml";
                    downloadSaveHashtable = hashtable;
                }
            }

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "Note");
            serializer.startTag("", "UserData");
            {
                serializer.startTag("", "LoginID");
                {
                    serializer.text(GlobalSetting.Account);
                }
                serializer.endTag("", "LoginID");

                serializer.startTag("", "PassWord");
                {
                    serializer.text(CipherUtility.getEncodePassword(GlobalSetting.PassWord));
                }
                serializer.endTag("", "PassWord");

                serializer.startTag("", "FileName");
                {
                    // Takes the last path segment of the target directory, for example
                    // "/sdcard/books/book1" gives "book1". A path with no slash yields the whole
                    // string.
                    String itemName = Config._TargetDirectoryPath.substring(Config._TargetDirectoryPath.lastIndexOf("/") + 1);

                    serializer.text(itemName);


                }
                serializer.endTag("", "FileName");
            }
            serializer.endTag("", "UserData");

            // The embedded source data section is written only when this flag is set. Photo and
            // audio memo objects carry their file bytes as Base64, so the XML can be used without
            // the original media files.
            if (Config.noteXMLExtendSource)
            {
                serializer.startTag("", "SourceDataList");
                {
                    Set<String> keys = hashtable.keySet();
                    for (String i : keys)
                    {
                        List<HashMap<String, Object>> ObjectList = hashtable.get(i);
                        int count = ObjectList.size();
                        for (int index = 0; index < count; index++)
                        {
                            HashMap<String, Object> hash = ObjectList.get(index);
                            if (hash.get("FormatterType").equals("Wellero.AddIns.Whiteboard.PhotoObjectFormatter"))
                            {
                                Log.d(DEV, "writeUploadXML.writePhotoObject");
                                serializer.startTag("", "SourceData");

                                String XfileName = hash.get("XFileName").toString();
                                String Width = hash.get("BoundaryPoint.Bounds.Size.Width").toString();
                                String Height = hash.get("BoundaryPoint.Bounds.Size.Height").toString();
                                Log.d(DEV, "PhotoObjectFormatter fileName = " + XfileName + " width = " + Width + " height = " + Height);
                                // Photo objects are reloaded at their stored bounds size. Width
                                // and Height must be integer strings, or parseInt throws.
                                Bitmap tmp = Main.loader.LoadImage(XfileName, Integer.parseInt(Width), Integer.parseInt(Height));
                                final byte soucreBytes[] = FileOperation.Bitmap2Bytes(tmp, null);
                                serializer.attribute("", "XFileName", XfileName);
                                serializer.attribute("", "XFileNameBase64", Base64.encodeToString(soucreBytes, Base64.DEFAULT));
                                serializer.endTag("", "SourceData");
                            }
                            else if (hash.get("FormatterType").equals("Wellero.AddIns.Whiteboard.AudioMemoObjectFormatter"))
                            {
                                Log.d(DEV, "writeUploadXML.writeAudioObject");
                                serializer.startTag("", "SourceData");
                                String XfileName = hash.get("XFileName").toString();
                                Log.d(DEV, "AudioMemoObjectFormatter fileName = " + XfileName);
                                String mediaPath = Main.loader.LoadMedia(XfileName);
                                File file = new File(mediaPath);
                                final byte soucreBytes[] = FileOperation.getBytesFromFile(file);
                                serializer.attribute("", "XFileName", XfileName);
                                serializer.attribute("", "XFileNameBase64", Base64.encodeToString(soucreBytes, Base64.DEFAULT));
                                serializer.endTag("", "SourceData");
                            }
                        }
                    }
                }
                serializer.endTag("", "SourceDataList");
            }
            {

                serializer.startTag("", "ProcedureSliceList");
                {

                    Set<String> keys = hashtable.keySet();
                    for (String key : keys)
                    {
                        Log.d("hashtable", key);
                        List<HashMap<String, Object>> ObjectList = hashtable.get(key);
                        serializer.startTag("", "ProcedureSlice");
                        {
                            serializer.attribute("", "page", key);
                            serializer.startTag("", "UserCreateObjectList");
                            int count = ObjectList.size();
                            for (int index = 0; index < count; index++)
                            {
                                serializer.startTag("", "UserCreateObject");
                                HashMap<String, Object> hash = ObjectList.get(index);

                                Set<String> hashkeys01 = hash.keySet();
                                for (String hashkey : hashkeys01)
                                {
                                    if (hashkey.equals("Points") || hashkey.equals("StickyDraw.IntegerPathList"))
                                        continue;

                                    Object value = hash.get(hashkey);
                                    serializer.attribute("", hashkey, value.toString());
                                    Log.d("hashtable", "\t" + hashkey + " obj = " + value.toString() + " class = " + value.getClass());
                                }

                                // Second pass over the same map writes only the nested point
                                // lists. Doing it after all attributes keeps the serializer from
                                // rejecting an attribute that would come after a child element.
                                Set<String> hashkeys02 = hash.keySet();
                                for (String hashkey : hashkeys02)
                                {
                                    Object value = hash.get(hashkey);
                                    if (hashkey.equals("Points"))
                                    {
                                        setPointsToSerializer(value, serializer);
                                    }
                                    else if (hashkey.equals("StickyDraw.IntegerPathList"))
                                    {
                                        setPathListToSerializer(value, serializer);
                                    }

                                }


                                serializer.endTag("", "UserCreateObject");
                            }
                            serializer.endTag("", "UserCreateObjectList");
                        }
                        serializer.endTag("", "ProcedureSlice");
                    }
                }
                serializer.endTag("", "ProcedureSliceList");
            }
            serializer.endTag("", "Note");

            serializer.endDocument();

            // The whole document is built in memory and written to disk only after endDocument, so
            // the file is replaced with a complete document in one write.
            Writer fileWriter = new FileWriter(savePath);
            fileWriter.write(writer.toString());
            fileWriter.close();
        }
        catch (IOException e)
        {
            Log.e(DEV, "writeUploadXML error : " + e.toString());
        }
    }

    private void setPathListToSerializer(Object value, XmlSerializer serializer)
    {
        // The value is expected to be a List of int arrays. Any other type fails at the cast,
        // outside the try.
        List<int[]> PathList = (List<int[]>) value;
        try
        {

            serializer.startTag("", "StickyDraw.IntegerPathList");
            int listCount = PathList.size();
            for (int i = 0; i < listCount; i++)
            {
                serializer.startTag("", "IntegerPath");
                // Each path is a flat array of x, y pairs.
                int pathList[] = (int[]) PathList.get(i);
                // Each point takes two ints. For example, a length of 6 gives 3 points, and with
                // an odd length the last value is not written.
                int pathCount = pathList.length / 2;
                for (int index = 0; index < pathCount; index++)
                {
                    serializer.startTag("", "Point");
                    String x = String.valueOf(pathList[index * 2]);
                    String y = String.valueOf(pathList[index * 2 + 1]);
                    serializer.attribute("", "X", "" + x);
                    serializer.attribute("", "Y", "" + y);
                    serializer.endTag("", "Point");
                }
                serializer.endTag("", "IntegerPath");
            }
            serializer.endTag("", "StickyDraw.IntegerPathList");
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
