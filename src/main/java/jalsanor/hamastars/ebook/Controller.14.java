package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;
import java.io.File;
import java.util.UUID;
import jalsanor.hamastars.ebook.GroupQuestion.CountingDownLayout;
import jalsanor.hamastars.ebook.GroupQuestion.CountingDownMinLayout;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedMinView;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.Record.WrongQuestionMinView;
import jalsanor.hamastars.ebook.Record.WrongQuestionView;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.ToolBar.ToolBarDisplayButton;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.FullScreenView;
import jalsanor.hamastars.ebook.view.GalleryContainerView;
import jalsanor.hamastars.ebook.view.HelpView;
import jalsanor.hamastars.ebook.view.MusicRecordingLayout;
import jalsanor.hamastars.ebook.view.SearchEngineView;

public class Controller {

    String DEV = "Controller";
    private Context activity;
    public MotherBoard TransparentMotherBoard;
    public GalleryContainerView galleryContainer;
    public RelativeLayout searchEngineContainer;
    public SearchEngineView searchEngine;
    public RelativeLayout wrongQuestionViewContainer = null;
    public WrongQuestionView wrongQuestionView;
    public WrongQuestionMinView wrongQuestionMinView;
    public RelativeLayout examRevisedViewContainer = null;
    public ExamRevisedView examRevisedView = null;
    public ExamRevisedMinView examRevisedMinView = null;
    public RelativeLayout countingDownLayoutContainer = null;
    public CountingDownLayout countingDownLayout = null;
    public CountingDownMinLayout countingDownMinLayout = null;
    public MusicRecordingLayout musicRecordingLayout;
    public RelativeLayout watermarkContainer;
    public TeachingCloudController teachingCloudController = null;
    public RelativeLayout webCamContainer;
    public ImageSection groupDiscussImageSection;
    public MotherBoardContainer motherBoardContainer;
    public RelativeLayout toolBar;
    public RelativeLayout topToolBar;
    public ViewFlipper toolBarFlipper = null;
    public FullScreenView fullScreenView;
    public HelpView helpView;

    public ToolBarDisplayButton toolBarDisplayButton = null;
    public ButtonController buttonController = null;
    public GlobalSetting.PlayMode playMode;
    public GlobalSetting.MediaRecordState mediaRecordState;

    /**
     * This asks the server for every piece of state a newly joined receiver needs. It sends page
     * index, book notes, scale and scroll, played animations and a screenshot, each in its own
     * package.
     */
    public void requestAllBookInfo() {
        Log.d("20140212", "電子書發出requestAllBookInfo");
        MessagePackage mp = new MessagePackage();
        mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestPageIndex, "");
        MessagePackageController.sendMessageToServer(activity, mp);

        MessagePackage mpBookNote = new MessagePackage();
        mpBookNote.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestBookNote, "");
        MessagePackageController.sendMessageToServer(activity, mpBookNote);

        // Servers at screen-sync version 1.6 or later take scale and scroll as one combined
        // request. Older servers need the two separate requests sent in the else branch.
        if (Config.screenSyncVersion >= 1.6) {
            MessagePackage mpScaleAndScroll = new MessagePackage();
            mpScaleAndScroll.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestScaleAndScrollMotherBoard, "");
            MessagePackageController.sendMessageToServer(activity, mpScaleAndScroll);
        } else {
            MessagePackage mpScale = new MessagePackage();
            mpScale.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestScaleMothBoard, "");
            MessagePackageController.sendMessageToServer(activity, mpScale);

            MessagePackage mpScroll = new MessagePackage();
            mpScroll.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestScrollMotherBoard, "");
            MessagePackageController.sendMessageToServer(activity, mpScroll);
        }

        MessagePackage mpPlayedAnimations = new MessagePackage();
        mpPlayedAnimations.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestPlayedAnimations, "");
        MessagePackageController.sendMessageToServer(activity, mpPlayedAnimations);

        MessagePackage mpScreenshot = new MessagePackage();
        mpScreenshot.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRequestScreenshot, "");
        MessagePackageController.sendMessageToServer(activity, mpScreenshot);


    }

    public void setSynMessageState() {
        // A sender only gets a toast, because a sending device cannot stop sync from here. Only a
        // receiver is offered the confirm dialog, and in any other state nothing happens.
        if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender) {
            new ToastMsg(activity, Config.StringsDic.get("sendcannotstop"), 30);
        } else if (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateReceiver) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(Utility.getString("stopSyncMsg", "是否停止同步"));
            alertDialog.setPositiveButton(Config.StringsDic.get("okMsg"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Send server close message
                    MessagePackage mp = new MessagePackage();
                    // The close message type depends on the protocol version. From 1.6 on it
                    // travels as a connection message, and before that as a screen-sync message.
                    if (Config.screenSyncVersion >= 1.6) {
                        mp.addMessageDataTypeConnectionMessage(GlobalSetting.ScreenSyncMessage.connectionMessageCloseConnection, "");
                    } else {
                        mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageCloseConnection, "");
                    }
                    MessagePackageController.sendMessageToServer(activity, mp);

                    // Local sync state is cleared only after the close message has been queued.
                    // Clearing UID here means later sends carry no session identity.
                    GlobalSetting.screenSynState = GlobalSetting.ScreenSynState.screenSynStateNone;
                    GlobalSetting.UID = null;
                    // The broadcast goes to the app's own receiver, named from the package prefix
                    // plus "MAIN_RECEIVER". The "StopService" extra key is what the receiver looks
                    // for, and its empty value carries nothing.
                    Intent intentTelnet = new Intent(Config.PackageName + "MAIN_RECEIVER");
                    Bundle bundle = new Bundle();
                    bundle.putString("StopService", "");
                    intentTelnet.putExtras(bundle);
                    activity.sendBroadcast(intentTelnet);
                    // Both the controller and its sync button may be absent. The button image is
                    // refreshed only when both exist, so it reflects the cleared state.
                    if (buttonController != null && buttonController.synButton != null) {
                        buttonController.buttonImageControl(buttonController.synButton);
                    }
                }
            });
            alertDialog.setNegativeButton(Config.StringsDic.get("cancelMsg"), null);
            alertDialog.show();
        }
    }

    public void sendScreenShot() {
        Log.d(DEV, "sendScreenShot");
        byte[] byteArray = Main.controller.screenShot();
        MessagePackage mp = new MessagePackage();
        mp.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageSyncScreenShot, byteArray);
        MessagePackageController.sendMessageToServer(activity, mp);

    }

    /**
     * Copies length bytes from input starting at startIndex. A length of zero returns null, not an
     * empty array. Indexes past the end of input are logged per byte and leave zeros, so
     * startIndex 8, length 4 on a 10-byte input gives two copied bytes then two zeros.
     */
    private byte[] subByte(byte[] input, int startIndex, int length) {
        if (length == 0) return null;
        byte[] output = new byte[length];
        for (int currentIndex = startIndex; currentIndex < startIndex + length; currentIndex++) {
            try {
                output[currentIndex - startIndex] = input[currentIndex];
            } catch (Exception ex) {
                Log.e(DEV, "subByte " + ex.toString());
            }
        }
        return output;
    }

    /**
     * Empties every container and child view the controller holds, each guarded against null.
     * Views with a release() method have it called before their children are removed, so they free
     * their resources while still populated.
     */
    public void removeAllViews() {

        if (motherBoardContainer != null)
            motherBoardContainer.removeAllViews();
        if (galleryContainer != null)
            galleryContainer.removeAllViews();
        if (searchEngineContainer != null)
            searchEngineContainer.removeAllViews();
        if (wrongQuestionViewContainer != null)
            wrongQuestionViewContainer.removeAllViews();
        if (examRevisedViewContainer != null)
            examRevisedViewContainer.removeAllViews();
        if (countingDownLayoutContainer != null)
            countingDownLayoutContainer.removeAllViews();
        if (webCamContainer != null)
            webCamContainer.removeAllViews();

        if (searchEngine != null)
            searchEngine.removeAllViews();
        if (wrongQuestionView != null) {
            wrongQuestionView.release();
            wrongQuestionView.removeAllViews();
        }
        if (examRevisedView != null) {
            examRevisedView.release();
            examRevisedView.removeAllViews();
        }

        if (examRevisedMinView != null)
            examRevisedMinView.removeAllViews();
        if (countingDownLayout != null)
            countingDownLayout.removeAllViews();
        if (countingDownMinLayout != null)
            countingDownMinLayout.removeAllViews();

        if (wrongQuestionMinView != null)
            wrongQuestionMinView.removeAllViews();
        if (helpView != null)
            helpView.removeAllViews();

        if (watermarkContainer != null)
            watermarkContainer.removeAllViews();
        if (toolBarFlipper != null) {
            toolBarFlipper.removeAllViews();
        }

        if (toolBar != null) toolBar.removeAllViews();
        if (topToolBar != null) topToolBar.removeAllViews();

        if (fullScreenView != null)
            fullScreenView.removeAllViews();

        if (toolBarDisplayButton != null) {
            toolBarDisplayButton.release();
            toolBarDisplayButton.removeAllViews();
        }

        if (TransparentMotherBoard != null)
            TransparentMotherBoard.removeAllViews();

    }

    /**
     * Slides in from one full own-width to the left (x from -1.0 to 0). Every slide animation here
     * uses the shared animationListener and an accelerate interpolator.
     */
    public Animation inFromLeftAnimation(int duration) {
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        inFromLeft.setDuration(duration);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        inFromLeft.setAnimationListener(animationListener);
        return inFromLeft;
    }

    /**
     * Slides out by one full own-width to the right (x from 0 to 1.0).
     */
    public Animation outToRightAnimation(int duration) {
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        outtoRight.setDuration(duration);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        outtoRight.setAnimationListener(animationListener);
        return outtoRight;
    }

    /**
     * Slides in from one own-width to the right (x from 1.0 to 0).
     */
    public Animation inFromRightAnimation(int duration) {
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        inFromRight.setDuration(duration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        inFromRight.setAnimationListener(animationListener);
        return inFromRight;
    }

    /**
     * Slides out by one own-width to the left (x from 0 to -1.0).
     */
    public Animation outToLeftAnimation(int duration) {
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        outtoLeft.setDuration(duration);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        outtoLeft.setAnimationListener(animationListener);
        return outtoLeft;
    }

    public Animation AlphaShowAnimation(int duration) {
        Animation alpha = new AlphaAnimation(0f, 1f);
        alpha.setDuration(300);
        alpha.setAnimationListener(animationListener);
        return alpha;
    }

    public Animation AlphaHideAnimation(int duration) {
        Animation alpha = new AlphaAnimation(1f, 0f);
        alpha.setDuration(300);
        alpha.setAnimationListener(animationListener);
        return alpha;
    }

    private Animation.AnimationListener animationListener;

    /**
     * When the check is enabled, records whether an active, available network exists in
     * GlobalSetting.hasNetwork. With no network it also shows a blocking notice. When the check is
     * disabled the flag is left unchanged.
     */
    public void checkNetwork() {
        if (Config.checkNetworkEnable == false)
            return;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            GlobalSetting.hasNetwork = true;
        } else {
            GlobalSetting.hasNetwork = false;
            new AlertDialog.Builder(activity).setTitle("錯誤")
                    .setMessage("請檢查當前是否已連上網路！")
                    .setPositiveButton("是", null).show();
        }
    }

    /**
     * Launches the camera with request code 199. The photo is written through the FileProvider
     * authority "<package>.provider" into the resource directory under a name of the current slice
     * plus a random UUID. The ".dat" suffix keeps the name unique per capture.
     */
    public void takenPictureController() {
        String outDoDir = Config.getTargetDirectoryPath()
                + File.separator + Config.ResourceDirectoryPath + File.separator;

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File output = new File(outDoDir + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");

        Uri outputFileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", output);
        // The path is stored before launch so the result handler knows which file to pick up.
        externalPicturePath = output.getAbsolutePath();
        // The drop position is the centre of the visible page. In double-page modes that is a
        // quarter of the container width, for example 1600 wide gives x 400. Otherwise it is half
        // the width, giving 800.
        if (playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam) {
            Main.controller.externalPictureX = motherBoardContainer.getContainWidth() / 4;
            Main.controller.externalPictureY = motherBoardContainer.getContainHeight() / 2;
        } else {
            Main.controller.externalPictureX = motherBoardContainer.getContainWidth() / 2;
            Main.controller.externalPictureY = motherBoardContainer.getContainHeight() / 2;
        }
        Log.d(DEV, "takenPictureController outputFileUri=" + outputFileUri + " requestCode=" + 199);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) activity).startActivityForResult(intent, 199);
    }

    /**
     * Launches video capture with request code 198, using the same naming and position rules as
     * the photo capture. Quality 0 asks the camera for low quality.
     */
    public void takenVideoController() {
        String videoDic = Config.getTargetDirectoryPath()
                + File.separator + Config.ResourceDirectoryPath + File.separator;
        Log.i(DEV, "videoDic:" + videoDic);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File videoFile = new File(videoDic + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
        Uri videoUri = Uri.fromFile(videoFile);
        externalPicturePath = videoFile.getAbsolutePath();
        if (playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam) {
            Main.controller.externalPictureX = motherBoardContainer.getContainWidth() / 4;
            Main.controller.externalPictureY = motherBoardContainer.getContainHeight() / 2;
        } else {
            Main.controller.externalPictureX = motherBoardContainer.getContainWidth() / 2;
            Main.controller.externalPictureY = motherBoardContainer.getContainHeight() / 2;
        }
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        ((Activity) activity).startActivityForResult(intent, 198);
    }

    /**
     * Uses the global procedure slice only when it has a motherboard. Otherwise the stamp goes to
     * the slice returned by currentProcedureSlice().
     */
    public void addStampPicture(String picturePath) {
        if (GlobalSetting.currentProcedureSlice != null && GlobalSetting.currentProcedureSlice.motherboard != null) {
            GlobalSetting.currentProcedureSlice.addStampPicture(picturePath);
        } else {
            currentProcedureSlice().addStampPicture(picturePath);
        }
    }

    /**
     * The first visible target wins, in this priority order: group discussion image, cloud
     * screenshot answer, cloud whiteboard, then the current slice. Reordering these checks changes
     * where an imported picture lands when several are visible.
     */
    public void addExternalPicture(String picturePath) {
        if (groupDiscussImageSection != null && groupDiscussImageSection.getVisibility() == View.VISIBLE) {
            groupDiscussImageSection.addExternalPicture(picturePath);
            return;
        }
        if (teachingCloudController != null && teachingCloudController.screenShotAnswerImageSection != null && teachingCloudController.screenShotAnswerImageSection.getVisibility() == View.VISIBLE) {
            teachingCloudController.screenShotAnswerImageSection.addExternalPicture(picturePath);
            return;
        }
        if (teachingCloudController != null && teachingCloudController.whiteBoardView != null && teachingCloudController.whiteBoardView.getVisibility() == View.VISIBLE) {
            teachingCloudController.whiteBoardView.addExternalPicture(picturePath);
            return;
        }
        if (GlobalSetting.currentProcedureSlice != null && GlobalSetting.currentProcedureSlice.motherboard != null) {
            GlobalSetting.currentProcedureSlice.addExternalPicture(picturePath);
        } else {
            currentProcedureSlice().addExternalPicture(picturePath);
        }
    }

    public String externalPicturePath;

    /**
     * With a source path, the copy runs off the UI thread, and the handler gets 1, then 0, then 2.
     * A null source skips the copy and posts only message 2. Message 2 always carries newVideoPath
     * as its obj.
     */
    public void addExternalVideo(final String videoPath, final String newVideoPath) {
        if (videoPath != null) {
            progressDialog.setMessage("Loading...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    progressDialogHandler.sendEmptyMessage(1);
                    FileOperation.copyFile(videoPath, newVideoPath);
                    progressDialogHandler.sendEmptyMessage(0);
                    Message message = new Message();
                    message.what = 2;
                    message.obj = newVideoPath;
                    progressDialogHandler.sendMessage(message);
                }
            }).start();
        } else {
            Message message = new Message();
            message.what = 2;
            message.obj = newVideoPath;
            progressDialogHandler.sendMessage(message);
        }
    }

    /**
     * Opens an image chooser with request code 2. The target path is reserved in advance, like the
     * camera case, and the result handler uses it.
     */
    public void importPictureController() {
        String outDoDir = Config.getTargetDirectoryPath() + File.separator
                + Config.ResourceDirectoryPath + File.separator;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(intent, "選擇圖片");
        File externalPictureFile = new File(outDoDir + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
        externalPicturePath = externalPictureFile.getAbsolutePath();
        ((Activity) activity).startActivityForResult(wrapperIntent, 2);
    }

    ProgressDialog progressDialog;
    private Handler progressDialogHandler;

    /**
     * The full countdown is shown only when a positive total time is set. This method does not
     * check countingDownLayout for null.
     */
    public void showCountingDownLayout() {
        if (countingDownLayout.allTimeSeconds > 0)
            countingDownLayout.setVisibility(View.VISIBLE);
    }

    public void hideCountingDownLayout() {
        if (countingDownMinLayout != null)
            countingDownMinLayout.setVisibility(View.GONE);
        if (countingDownLayout != null)
            countingDownLayout.setVisibility(View.GONE);
    }

    /**
     * Acts as a toggle. When recording is already on it hides the layout, otherwise it turns the
     * state on, shows the layout and has InitialLayoutView reposition it.
     */
    public void showMusicRecordingLayout() {
        if (Main.controller.mediaRecordState == GlobalSetting.MediaRecordState.on) {
            hideMusicRecordingLayout();
        } else {
            mediaRecordState = GlobalSetting.MediaRecordState.on;
            musicRecordingLayout.setVisibility(View.VISIBLE);
            InitialLayoutView.getSelf().replaceMusicRecordingLayout();
        }
    }

    /**
     * Turning recording off and hiding the layout always happen together, so state and visibility
     * stay matched.
     */
    public void hideMusicRecordingLayout() {
        mediaRecordState = GlobalSetting.MediaRecordState.off;
        musicRecordingLayout.setVisibility(View.GONE);
    }

}
