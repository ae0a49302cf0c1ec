package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import org.xmlpull.v1.XmlSerializer;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.CommonThread;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.TeachingCloud.View.CreateExamBoard;
import jalsanor.hamastars.ebook.TeachingCloud.View.MultiSelectionAnswerView;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.GroupDiscussionService;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.view.ScreenShotButtonBoard;

public class Controller {

    String DEV = "Controller";

    private Context activity;

    public RelativeLayout mainLayout;

    public MediaPlayController mediaPlayController;

    public MediaPlayController backgroundMusicController;

    public Timer autoSaveTimer = null;

    public ScreenShotButtonBoard screenShotButtonBoard;
    public MultiSelectionAnswerView multiSelectionAnswerView;
    public CreateExamBoard createExamBoard;


    public String startExportBook()    //開始發佈書籍
    {
        DebugMessage.informationLog(DEV, "startExportBook", "Config.TargetDirectoryPath = " + Config.getTargetDirectoryPath());
        // Milliseconds since the epoch modulo 10^9 names the staging folder and the .aio file. For
        // example, 1700000123456 % 1000000000 gives "123456". The value repeats about every 11.6
        // days, so a later export can land on an existing folder name.
        newName = Long.toString(new Date().getTime() % 1000000000L);

        String resFolderPath = Config.getTargetDirectoryPath() + File.separator + newName + "/" + Config.ResourceDirectoryPath;

        File resFolder = new File(resFolderPath);
        if (!resFolder.exists()) {
            resFolder.mkdirs();
        } else      //建資料夾  前面刪除
        {
            // A folder with the same name is deleted as a whole and then recreated empty, so
            // nothing from an older export is left in it.
            FileOperation.delFolder(Config.getTargetDirectoryPath() + File.separator + newName + "/");
            if (!resFolder.exists())
                resFolder.mkdirs();
        }

        //複製資源檔
        File oriResFolder = new File(Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath);
        // listFiles returns null when the folder does not exist or cannot be read, so this
        // resource folder must exist before export.
        File[] resFiles = oriResFolder.listFiles();
        for (int i = 0; i < resFiles.length; i++) {
            Log.i(DEV, "oriRes: " + resFiles[i].getName());
            // lastIndexOf returns -1 for a name with no dot, and substring then throws, so every
            // resource file name must contain a dot.
            String resDictionaryKey = resFiles[i].getName().substring(0, resFiles[i].getName().lastIndexOf("."));
            // A file whose base name is a resDictionary key is copied under the mapped name. The
            // four page backgrounds keep their base name with ".jpg". Any other file is deleted
            // from the source resource folder, not just skipped, and that cannot be undone.
            if (GlobalSetting.resDictionary.containsKey(resDictionaryKey))
                FileOperation.copyFile(resFiles[i].getAbsolutePath(), Config.getTargetDirectoryPath() + File.separator + newName + "/" + Config.ResourceDirectoryPath + "/" + (String) GlobalSetting.resDictionary.get(resDictionaryKey));
            else if (resDictionaryKey.equals("HomePage") || resDictionaryKey.equals("InnerPage") || resDictionaryKey.equals("EndPage") || resDictionaryKey.equals("TitlePage")) {
                FileOperation.copyFile(resFiles[i].getAbsolutePath(), Config.getTargetDirectoryPath() + File.separator + newName + "/" + Config.ResourceDirectoryPath + "/" + resDictionaryKey + ".jpg");
            } else
                resFiles[i].delete();

            // Progress for this loop runs from 20 toward 60 as i*40/count+20. With 5 files and i=2
            // that is 36.0. The last file sends 52.0, and the 60 is sent afterward.
            publishHandler.sendMessage(getMessage(7, String.valueOf((float) (i * 40) / resFiles.length + 20.0F)));
        }


        // The book index is stored as index.dat and enters the package as index.xml.
        FileOperation.copyFileAccurate(Config.getTargetDirectoryPath() + File.separator + "index.dat", Config.getTargetDirectoryPath() + File.separator + newName + "/index.xml");

        // This marker file is created in the package folder. A failure to create it is ignored,
        // and the export goes on without it.
        File  doneEdit = new File(Config.getTargetDirectoryPath() + File.separator + newName + "/" + Config.doneEditBook);
        try {
            doneEdit.createNewFile();
        } catch (IOException e) {
        }

        publishHandler.sendMessage(getMessage(7, String.valueOf(60)));

        String aioZipFileName = "create" + newName + ".aio";
        String uploadZipFilePath = Config.getTargetDirectoryPath() + File.separator + "upload.zip";
        // The upload path is also kept in apaZipFilePath, so other members can read it after this
        // method returns.
        apaZipFilePath = uploadZipFilePath;
        String contentZipFilePath = Config.getTargetDirectoryPath() + File.separator + "content.xml";

        // create an XmlSerializer using Android's Xml class
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "root");

            serializer.startTag("", "userdata");
            serializer.startTag("", "LoginID");
            serializer.text(GlobalSetting.Account);
            serializer.endTag("", "LoginID");

            serializer.startTag("", "PassWord");
            // The password is written in its encoded form, not as GlobalSetting.PassWord holds it.
            serializer.text(CipherUtility.getEncodePassword(GlobalSetting.PassWord));
            serializer.endTag("", "PassWord");
            serializer.endTag("", "userdata");

            serializer.startTag("", "BookFileData");
            serializer.startTag("", "FromName");
            serializer.text("GoEzB");
            serializer.endTag("", "FromName");
            serializer.startTag("", "FileName");
            serializer.text(aioZipFileName);
            serializer.endTag("", "FileName");
            serializer.startTag("", "CategoryID");
            // cate is not set in this method, so it must be assigned before export starts.
            serializer.text(cate);
            serializer.endTag("", "CategoryID");
            serializer.startTag("", "BookName");
            serializer.text(GlobalSetting.newBookName);
            serializer.endTag("", "BookName");
            serializer.startTag("", "AuthorName");
            serializer.text(GlobalSetting.newBookAuthor);
            serializer.endTag("", "AuthorName");
            serializer.startTag("", "purpose");
            serializer.text(GlobalSetting.newBookPurpose);
            serializer.endTag("", "purpose");
            serializer.startTag("", "introduction");
            serializer.text(GlobalSetting.newBookIntroduction);
            serializer.endTag("", "introduction");
            serializer.endTag("", "BookFileData");

            serializer.endTag("", "root");
            serializer.endDocument();

            // content.xml is a temporary file. It goes into upload.zip and is deleted further
            // down.
            FileWriter fw = new FileWriter(contentZipFilePath);
            fw.write(writer.toString());
            fw.close();
        } catch (IOException e) {
            DebugMessage.errorLog(DEV, "startExportBook", "IOException: " + e.toString());
        }

        String aioFilePath = Config.getTargetDirectoryPath() + File.separator + aioZipFileName;
        try {
            ZipFile zipFile = new ZipFile(aioFilePath);
            // Initiate Zip Parameters which define various properties such
            // as compression method, etc.
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression

            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal compression

            File dirFolder = new File(Config.getTargetDirectoryPath() + File.separator + newName);
            ArrayList fileObjList = new ArrayList();
            // Subfolders are added with their contents, and loose files are collected and added in
            // one call.
            File[] fileNameArray = dirFolder.listFiles();

            for (int i = 0; i < fileNameArray.length; i++) {
                if (fileNameArray[i].isDirectory()) {
                    zipFile.addFolder(fileNameArray[i].getAbsolutePath(), parameters);
                } else {
                    fileObjList.add(fileNameArray[i]);
                }
            }
            zipFile.addFiles(fileObjList, parameters);

            // upload.zip wraps the .aio package together with content.xml.
            ZipFile apaFile = new ZipFile(uploadZipFilePath);
            // Initiate Zip Parameters which define various properties such
            // as compression method, etc.
            ZipParameters parameters2 = new ZipParameters();
            parameters2.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
            parameters2.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // set compression level to normal compression

            fileObjList = new ArrayList();
            fileObjList.add(new File(aioFilePath));
            fileObjList.add(new File(contentZipFilePath));
            apaFile.addFiles(fileObjList, parameters2);
        } catch (ZipException e) {
            DebugMessage.errorLog(DEV, "startExportBook", "Exception = " + e.toString());
        }
        // These deletions run even after a ZipException, so the returned path may point to a
        // missing or partial archive.
        FileOperation.delFile(aioFilePath);
        FileOperation.delFile(contentZipFilePath);
        FileOperation.delFolder(Config.getTargetDirectoryPath() + File.separator + newName);

        return uploadZipFilePath;
    }


    String newName;
    String cate;
    String apaZipFilePath;

    public Handler publishHandler;

    /**
     * Strips the extension, then keeps the text from the last slash, with the slash included. For
     * example, "a/b/c.png" gives "/c". A dot or slash at index 0 is left in place.
     */
    private String getFileWithExtendsionName(String fullFileName) {
        int lastindexOfPoint = fullFileName.lastIndexOf(".");
        if (lastindexOfPoint > 0)
            fullFileName = fullFileName.substring(0, lastindexOfPoint);
        int lastindexOfSlash = fullFileName.lastIndexOf("/");
        if (lastindexOfSlash > 0) {
            fullFileName = fullFileName.substring(lastindexOfSlash, fullFileName.length());
        }
        return fullFileName;

    }

    public void updateBookMarkInBookCase() {
        // Bookcase entries are keyed by the book's target directory path. If there is no entry,
        // nothing is sent.
        FliperBookCase.ImgObjPackage p = FliperBookCase.ImgObjDic.get(Config.getTargetDirectoryPath());
        if (p != null) {
            Message message = CommonThread.ChildHandler.obtainMessage(17, p);
            CommonThread.ChildHandler.sendMessage(message);
        }
    }

    /**
     * The board is created and added to mainLayout only once. Later calls only make it visible
     * again.
     */
    public void showScreenShotButtonBoard() {
        if (screenShotButtonBoard == null) {
            screenShotButtonBoard = new ScreenShotButtonBoard(activity);
            RelativeLayout.LayoutParams screenShotButtonBoardLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            screenShotButtonBoardLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            screenShotButtonBoardLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mainLayout.addView(screenShotButtonBoard, screenShotButtonBoardLayout);
        }

        screenShotButtonBoard.setVisibility(View.VISIBLE);
    }

    /**
     * reset runs before hiding, so the board shows a fresh state next time.
     */
    public void hideScreenShotButtonBoard() {
        if (screenShotButtonBoard != null) {
            screenShotButtonBoard.reset();
            screenShotButtonBoard.setVisibility(View.GONE);
        }
    }

    /**
     * After the first call, each call toggles visibility, so a second call hides the board.
     */
    public void showCreateExamBoard() {
        if (createExamBoard == null) {
            createExamBoard = new CreateExamBoard(activity);
            RelativeLayout.LayoutParams screenShotButtonBoardLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            screenShotButtonBoardLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            screenShotButtonBoardLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mainLayout.addView(createExamBoard, screenShotButtonBoardLayout);
            createExamBoard.setVisibility(View.VISIBLE);
        } else {
            if (createExamBoard.getVisibility() == View.VISIBLE) {
                createExamBoard.setVisibility(View.GONE);
            } else {
                createExamBoard.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideCreateExamBoard() {
        if (createExamBoard != null) {
            createExamBoard.reset();
            createExamBoard.setVisibility(View.GONE);
        }
    }

    /**
     * Each call toggles the view. To show it again, a new view is built that carries over the
     * selected answer from the previous one. The previous view stays in mainLayout, hidden. The
     * button labels depend on isSolution, and outside TeachingCloud no buttons are set.
     */
    public void showMultiSelectionAnswerView(boolean isSolution) {

        if (Config.isTeachingCloud) {
            if (isSolution) {
                if (multiSelectionAnswerView == null) {     //第一次顯示
                    multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution);
                    multiSelectionAnswerView.setVisibility(View.VISIBLE);
                    multiSelectionAnswerView.setLeftButton(jalsanor.hamastars.ebook.utility.Utility.getString("cancelMsg", "取消"), false);
                    multiSelectionAnswerView.setRightButton("答案送出", false);
                    mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                } else {
                    if (multiSelectionAnswerView.getVisibility() == View.VISIBLE) {
                        multiSelectionAnswerView.setVisibility(View.GONE);
                    } else {
                        multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution, multiSelectionAnswerView.getSelectedAnswer());
                        multiSelectionAnswerView.setVisibility(View.VISIBLE);
                        multiSelectionAnswerView.setLeftButton(jalsanor.hamastars.ebook.utility.Utility.getString("cancelMsg", "取消"), false);
                        multiSelectionAnswerView.setRightButton("答案送出", false);
                        mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                    }
                }
            } else {
                if (multiSelectionAnswerView == null) {     //第一次顯示
                    multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution);
                    multiSelectionAnswerView.setVisibility(View.VISIBLE);
                    multiSelectionAnswerView.setLeftButton("瀏覽題目", false);
                    multiSelectionAnswerView.setRightButton("答案送出", false);
                    mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                } else {
                    if (multiSelectionAnswerView.getVisibility() == View.VISIBLE) {
                        multiSelectionAnswerView.setVisibility(View.GONE);
                    } else {
                        multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution, multiSelectionAnswerView.getSelectedAnswer());
                        multiSelectionAnswerView.setVisibility(View.VISIBLE);
                        multiSelectionAnswerView.setLeftButton("瀏覽題目", false);
                        multiSelectionAnswerView.setRightButton("答案送出", false);
                        mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                    }
                }
            }
        } else {
            if (multiSelectionAnswerView == null) {     //第一次顯示
                multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution);
                multiSelectionAnswerView.setVisibility(View.VISIBLE);
                mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            } else {
                if (multiSelectionAnswerView.getVisibility() == View.VISIBLE) {
                    multiSelectionAnswerView.setVisibility(View.GONE);
                } else {
                    multiSelectionAnswerView = new MultiSelectionAnswerView(activity, isSolution, multiSelectionAnswerView.getSelectedAnswer());
                    multiSelectionAnswerView.setVisibility(View.VISIBLE);
                    mainLayout.addView(multiSelectionAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                }
            }
        }
    }

    public void hideMultiSelectionAnswerView() {
        if (multiSelectionAnswerView != null) {
            multiSelectionAnswerView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only while a book is being edited. Any earlier timer is cancelled first, so only one
     * auto-save runs at a time. The daemon timer does not keep the process alive.
     */
    public void startAutoSave() {
        if (!GlobalSetting.isEditBook) return;
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
        autoSaveTimer = new Timer(true);
        autoSaveTimer.schedule(new AutoSavetimerTask(), 120000L, 120000L);    //两分钟后执行一次,然後过两分钟执行一次
    }

    public class AutoSavetimerTask extends TimerTask {
        @Override
        public void run() {

            try {
                ((Activity)activity).runOnUiThread(new Runnable() { // 更新介面上的控制項,必須一樣要在 UI Thread才能執行，否則會有相安全性的Exception
                    @Override
                    public void run() {
                        saveIndexXML();
                        saveUserCreateObject(false);
                    }
                });
            } catch (Exception e) {
                DebugMessage.errorLog(DEV, "AutoSavetimerTask", "Exception :" + e.toString());
            }
        }

    }

    /**
     * Runs once a second and decrements the shared countdown. Message 0 is sent only when the
     * count is exactly 30, and message 1 for every tick below 30. Below 0, message 2 is sent as
     * well as message 1. While the app is in an outer app the count is frozen.
     */
    public class timerTask extends TimerTask {
        @Override
        public void run() {
            if (GlobalSetting.isInOutterAPP) {
                return;
            }
            GlobalSetting.timerCount--;
            if (GlobalSetting.timerCount == 30) {
                timeoutHandler.sendEmptyMessage(0);
            } else if (GlobalSetting.timerCount < 30) {
                timeoutHandler.sendEmptyMessage(1);
            }
            if (GlobalSetting.timerCount < 0) {
                timeoutHandler.sendEmptyMessage(2);
            }
            Log.i("Timeout", "timerCount = " + GlobalSetting.timerCount);
        }
    }

    /**
     * Any earlier timeout timer is cancelled, so ticks never run twice per second.
     */
    public void initialTimeoutTimer() {
        if (GlobalSetting.timeoutTimer != null) {
            GlobalSetting.timeoutTimer.cancel();
            GlobalSetting.timeoutTimer = null;
        }

        GlobalSetting.timeoutTimer = new Timer(true);
        GlobalSetting.timeoutTimer.schedule(new timerTask(), 1000L, 1000L);

    }

    public void keepAllMusicAndStop() {
        this.backgroundMusicController.turnOffSound();
        this.mediaPlayController.turnOffSound();
    }

    public void resumeAllMusic(int _inCurrentPage) {
        setBackgroundMusic();
        playSound(_inCurrentPage, true);
    }

    public void resumeAllMusic() {
        setBackgroundMusic();
        playSound();
    }

    public void sendScreenSyncMessageShowScreenshot() {
        // When no screenshot is needed, a hide message is sent instead, so receivers do not keep a
        // stale image.
        if (!checkNeedScreenShot()) {
            sendScreenSyncMessageHideScreenshot();
            return;
        }

        // The image is sent only in the Send state. It is also kept in
        // GlobalSetting.ScreenshotImageByte.
        if (getScreenShotState() == GlobalSetting.ScreenShotState.Send) {
            Bitmap screenShotImage = Main.controller.getMotherboardContainerBitmap();
            byte[] imageByte = FileOperation.Bitmap2Bytes(screenShotImage, Bitmap.CompressFormat.PNG);
            Log.d(DEV, "截圖送出 imageByte length " + imageByte.length);
            GlobalSetting.ScreenshotImageByte = imageByte;
            this.sendWithExtarMessage(GlobalSetting.MessageDataType.messageDataTypeScreenSyncMessage, GlobalSetting.ScreenSyncMessage.screenSyncMessageShowScreenshot, null, null, GlobalSetting.MessageDataType.messageDataTypeScreenshotImage, null, imageByte);
        }
    }

    public void sendScreenSyncMessageHideScreenshot() {
        Log.d(DEV, "關閉截圖");
        MessagePackage pkg = new MessagePackage();
        pkg.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageHideScreenshot, "");
        // A null image goes with the hide message, so no bytes are sent.
        pkg.addMessageDataTypeScreenshotImage(null);
        MessagePackageController.sendMessageToServer(activity, pkg);
    }

    public void openGroupDiscuss() {
        // Students and unsigned users fetch the discussion data. Other roles only post message 3
        // to groupHandler.
        if (GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Student || GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.None) {
            getGroupQImage(activity);
        } else {
            Message m = new Message();
            m.what = 3;
            groupHandler.sendMessage(m);
        }
    }


    private boolean isInGroupDiscussAnswer;

    public void buidGroupDiscuss() {

        if (groupDiscussImageSection == null) {
            Log.d(DEV, "new groupDiscussImageSection");
            // A clone is used so that removing ImageFileName does not change the slice's own
            // dictionary.
            HashMap<String, String> dic = (HashMap<String, String>) currentProcedureSlice().sectionDictionary.clone();
            if (dic.containsKey("ImageFileName"))
                dic.remove("ImageFileName");

            Set<String> keyset = dic.keySet();
            for (String key : keyset) {
                Log.d("0620", key + " " + dic.get(key));
            }
            groupDiscussImageSection = new ImageSection(activity, dic, new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(),
                    new HashMap<>(), null, null, 0, null);
        }

        // groupbackgroundImage must be loaded before this method is called, as startGroupDiscuss
        // does.
        groupDiscussImageSection.setBackground(new BitmapDrawable(null, groupbackgroundImage));

        // A view can have only one parent, so it is detached before being added to the current
        // slice.
        if (groupDiscussImageSection.getParent() != null) {
            ((ViewGroup) groupDiscussImageSection.getParent()).removeView(groupDiscussImageSection);
        }

        currentProcedureSlice().motherboard.section.addView(groupDiscussImageSection, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // The section is rescaled to the current motherboard size each time it is shown.
        groupDiscussImageSection.reScaling(currentProcedureSlice().motherboard.section.getWidth(), currentProcedureSlice().motherboard.section.getHeight());
        groupDiscussImageSection.setVisibility(View.VISIBLE);
        groupDiscussImageSection.bringToFront();

        // Only teacher and manager roles get the title label.
        if (GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Teacher || GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.SchoolManager || GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.SystemManager) {
            groupDiscussAddTag();
        }
    }

    private void getGroupQImage(Context context) {
        String bookName = Config.getTargetDirectoryPath();
        // Trailing slashes are stripped so the last path segment is the book name. For example,
        // "/books/Math/" gives "Math.apa".
        while (bookName.endsWith("/")) {
            bookName = bookName.substring(0, bookName.length() - 1);
        }

        bookName = bookName.substring(bookName.lastIndexOf("/") + 1, bookName.length()) + ".apa";

        GroupDiscussionService s = new GroupDiscussionService(context);
        s.GetCurrentDiscussDataByString(GlobalSetting.Account, GlobalSetting.PassWord, bookName,
                GlobalSetting.teachingCloudClassID, groupHandler);     //取得分組討論資料
    }

    Handler groupHandler;

    public void startGroupDiscuss() {
        // Each call toggles between answer mode and fetching the discussion question.
        if (isInGroupDiscussAnswer) {
            isInGroupDiscussAnswer = false;
            getGroupQImage(activity);
        } else {
            isInGroupDiscussAnswer = true;
            // The background is loaded before buidGroupDiscuss, which applies it.
            groupbackgroundImage = LoadAssetsImage.loadBitmap("groupDiscussBG.jpg", Bitmap.Config.RGB_565);
            if (groupDiscussImageSection != null) {
                for (int i = 0; i < groupDiscussImageSection.getChildCount(); i++) {
                    groupDiscussImageSection.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            buidGroupDiscuss();
        }
    }


    public ImageSection groupDiscussImageSection;

    Bitmap groupbackgroundImage;

    /**
     * A new label is added on every call, so repeated builds stack labels in the section.
     */
    public void groupDiscussAddTag() {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        TextView tv1 = new TextView(this.activity);

        tv1.setText("分組討論");
        tv1.setTextColor(Color.BLACK);
        tv1.setPadding(0, 0, 0, 0);
        tv1.setGravity(Gravity.TOP | Gravity.LEFT);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv1.setLayoutParams(lp);
        tv1.setEllipsize(TextUtils.TruncateAt.END);
        tv1.setSingleLine(true);
        groupDiscussImageSection.addView(tv1);
    }

}
