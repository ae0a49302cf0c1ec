/*
 * Builds a Google Drive browser panel with a title bar, a scrolling breadcrumb path, a scrolling
 * list of files and folders, and bottom action buttons for either upload or download mode. The
 * host context does the Drive work: it is cast to GoogleAccountBasedActivity for queries, folder
 * creation, deletion, cleaning and downloads, and to UploadNoteActivity for the list of local
 * files to upload. Results come back through the public methods, which rebuild the list, start the
 * per-file upload, advance the progress count, remove a deleted row or close the screen. The
 * static GoogleAccountBasedActivity.CURRENT_FOLDER_ID holds the open folder, with null meaning the
 * root. folderNameList mirrors the breadcrumb views, and both are pushed and popped together as
 * folders are opened or left.
 */
package jalsanor.hamastars.ebook.GoogleDrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.CustomEditText;

/**
 * The context passed in must be an Activity that is also a GoogleAccountBasedActivity, and in
 * upload mode also an UploadNoteActivity, because the listeners cast it to each of these without
 * checking.
 */
public class DriveFileListView extends RelativeLayout {
    private static final String TAG = "DriveFileListView";

    private LinearLayout baseLayout = null;
    private Context context = null;

    private RelativeLayout topBar = null;
    private TextView barTitile = null;
    private TextView backButton = null;
    /**
     * The three bar heights start in unscaled units. The constructor multiplies them by
     * scaledRatio, so every later read of them is in pixels.
     */
    private int topBarHeight = 50;

    /**
     * Breadcrumb entries in path order. Index 0 is always the root FolderView, whose folder is
     * null. The views in folderListLayout are added and removed in step with this list, so the two
     * stay aligned.
     */
    private List<FolderView> folderNameList = null;
    private LinearLayout folderListLayout = null;
    private int pathBarHeight = 45;
    /**
     * Used as the root breadcrumb label. The upload confirmation also falls back to it when the
     * current folder is not found in the breadcrumb.
     */
    private String rootFolderName = "我的雲端硬碟";

    private ScrollView scrollView = null;
    private LinearLayout fileListView = null;


    private RelativeLayout buttonContainer = null;
    private RelativeLayout uploadButton = null;
    private RelativeLayout downloadButton = null;
    private RelativeLayout createFolderButton = null;
    private int buttonContainerHeight = 45;

    private float scaledRatio = 1f;
    private boolean isUpload = true;

    /**
     * Rebuilt by updateList in the same order as the files it receives, so index i here is the row
     * for files.get(i).
     */
    private List<FileView> fileViewList = null;
    private FileView selectedFileView = null;

    /**
     * Shared by upload and download. The counters below are reset whenever a transfer starts.
     */
    public ProgressDialog progressDialog = null;
    private int failCount = 0;
    private int successCount = 0;
    /**
     * Counts every call to updateUploadProgress. Success and fail are counted only when the caller
     * asks for it, so this total can exceed their sum.
     */
    private int totalProgressCount = 0;
    /**
     * An empty string means no pending folder. When set, the next updateList that contains this ID
     * opens that folder automatically.
     */
    public String currentCreatedFolderID = "";

    /**
     * The row whose deletion was confirmed, held until removeFileView drops it from the list.
     */
    private FileView removedFileView = null;

    public DriveFileListView(Context context, boolean isUpload) {
        super(context);
        this.context = context;
        this.isUpload = isUpload;

        // Example: with a ratio of 1.5, the top bar becomes 75 px, and the path bar and button bar
        // each become 67 px, since 45 × 1.5 = 67.5 is truncated by the int cast.
        scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
        topBarHeight = (int)(topBarHeight*scaledRatio);
        pathBarHeight = (int)(pathBarHeight*scaledRatio);
        buttonContainerHeight = (int)(buttonContainerHeight*scaledRatio);

        // 主要的垂直容器：標題列、路徑列、檔案清單、按鈕列
        baseLayout = new LinearLayout(context);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(baseLayout);

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be cancelled, so the user cannot close it by pressing back while a
        // transfer is still reporting progress.
        progressDialog.setCancelable(false);

        topBar = new RelativeLayout(context);
        topBar.setBackgroundColor(Color.parseColor("#eef6f9"));
        topBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, topBarHeight));
        baseLayout.addView(topBar);

        barTitile = new TextView(context);
        barTitile.setText("Google雲端硬碟");
        barTitile.setGravity(Gravity.CENTER);
        barTitile.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        barTitile.setTextSize(22);
        topBar.addView(barTitile);

        backButton = new TextView(context);
        backButton.setTextColor(Color.parseColor("#4886c8"));
        backButton.setText("＜返回");
        backButton.setTextSize(20);
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonParams.leftMargin = (int)(4*scaledRatio);
        topBar.addView(backButton, backButtonParams);

        // The path bar scrolls horizontally, so a deep breadcrumb that is wider than the screen
        // stays reachable.
        HorizontalScrollView pathBar = new HorizontalScrollView(context);
        pathBar.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/pathBg.png")));
        baseLayout.addView(pathBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, pathBarHeight));

        folderListLayout = new LinearLayout(context);
        folderListLayout.setOrientation(LinearLayout.HORIZONTAL);
        folderNameList = new ArrayList<>();
        // The root entry is created with a null folder. FolderView treats null as the root, both
        // for its label and for its click handling.
        FolderView rootFolder = new FolderView(context, null);
        folderNameList.add(rootFolder);
        folderListLayout.addView(rootFolder);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, pathBarHeight);
        layoutParams.leftMargin = (int)(4*scaledRatio);
        pathBar.addView(folderListLayout, layoutParams);

        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.WHITE);
        // The list takes all of the screen height not used by the three bars. Example: with
        // Config.ScreenHeight at 1920 and a ratio of 1, it gets 1920 − 50 − 45 − 45 = 1780 px.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Config.ScreenHeight-topBarHeight-pathBarHeight-buttonContainerHeight));
        baseLayout.addView(scrollView);
        fileListView = new LinearLayout(context);
        fileListView.setBackgroundColor(Color.WHITE);
        fileListView.setOrientation(LinearLayout.VERTICAL);
        fileListView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scrollView.addView(fileListView);

        buttonContainer = new RelativeLayout(context);
        buttonContainer.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/buttonContainerBg.png")));
        buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonContainerHeight));
        baseLayout.addView(buttonContainer);

        uploadButton = new RelativeLayout(context);
        uploadButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/uploadButton.png")));
        // The width keeps the button image's 284:148 aspect ratio. Example: a height of 45 gives
        // 45 / 148 × 284 = 86.35, which becomes 86 px.
        RelativeLayout.LayoutParams uploadParams = new RelativeLayout.LayoutParams((int)(buttonContainerHeight/148f*284f), buttonContainerHeight);
        uploadParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        if (isUpload) {
            buttonContainer.addView(uploadButton, uploadParams);
        }

        downloadButton = new RelativeLayout(context);
        downloadButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/downloadButton.png")));

        if (!isUpload) {
            // The download button reuses uploadParams, so it takes the same right-aligned slot.
            // Only one of the two buttons is ever added, because both depend on isUpload.
            buttonContainer.addView(downloadButton, uploadParams);
        }

        createFolderButton = new RelativeLayout(context);
        createFolderButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/createButton.png")));
        // These params have no alignment rule, so the create-folder button sits at the left edge
        // of the bar, opposite the upload button.
        RelativeLayout.LayoutParams createFolderParams = new RelativeLayout.LayoutParams((int)(buttonContainerHeight/148f*284f), buttonContainerHeight);
        if (isUpload) {
            buttonContainer.addView(createFolderButton, createFolderParams);
        }

        uploadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no file list there is nothing to upload, so the tap is ignored and no
                // dialog appears.
                if (((UploadNoteActivity) context).fileList == null) {
                    return;
                }

                progressDialog.setMessage("上傳中，請稍候...");

                failCount = 0;
                successCount = 0;
                totalProgressCount = 0;

                final ArrayList<String> fileList = ((UploadNoteActivity) context).fileList;
                // The maximum is one more than the number of files. Completion in
                // updateUploadProgress therefore needs one extra progress call beyond one per
                // file.
                progressDialog.setMax(fileList.size()+1);
                progressDialog.setProgress(0);
                // An empty file list shows no dialog at all, so tapping upload does nothing
                // visible.
                if (fileList.size() > 0) {
                    String folderName = rootFolderName;

                    // Finds the display name of the open folder by matching its ID against the
                    // breadcrumb entries. The root entry is skipped because its folder is null.
                    if (GoogleAccountBasedActivity.CURRENT_FOLDER_ID != null) {
                        for (int i = 0; i < folderNameList.size(); i++) {
                            if ((folderNameList.get(i).folder != null) && (folderNameList.get(i).folder.getId().equals(GoogleAccountBasedActivity.CURRENT_FOLDER_ID))) {
                                folderName = folderNameList.get(i).folder.getName();
                                break;
                            }
                        }
                    }

                    // Only the first file's extension is checked. It decides both the warning text
                    // and the cleaning mode for the whole batch.
                    final String extension = ImportingBookOperation.getExtension(fileList.get(0)).toLowerCase();
                    AlertDialog.Builder alterDialog = new AlertDialog.Builder(context);
                    // At the root there is no confirm option, only an OK button, so an upload can
                    // only start from inside a folder.
                    if (GoogleAccountBasedActivity.CURRENT_FOLDER_ID == null) {
                        alterDialog.setMessage("不可上傳檔案至根目錄");
                        alterDialog.setNeutralButton("確定", null);
                    } else {
                        if (extension.equals("xml")) {
                            alterDialog.setMessage("上傳時會將當前資料夾「" + folderName + "」內的筆記檔替換掉，是否上傳?");
                        } else {
                            alterDialog.setMessage("上傳時會將當前資料夾「" + folderName + "」內的所有非筆記檔清除，是否上傳?");
                        }
                        alterDialog.setNeutralButton("否", null);
                        alterDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 開始上傳檔案
                                progressDialog.show();
                                // An XML batch cleans with true and any other batch cleans with
                                // false. This matches the two warnings: note files are replaced in
                                // one case, and non-note files are cleared in the other.
                                if (extension.equals("xml")) {
                                    ((GoogleAccountBasedActivity) context).cleanFolder(true);
                                } else {
                                    ((GoogleAccountBasedActivity) context).cleanFolder(false);
                                }
                            }
                        });
                    }

                    alterDialog.show();

                }

            }
        });

        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name stays empty when the user is at the root or the folder is not in the
                // breadcrumb, so the dialog then shows empty quotes.
                String folderName = "";
                if (GoogleAccountBasedActivity.CURRENT_FOLDER_ID != null) {
                    for (int i = 0; i < folderNameList.size(); i++) {
                        if ((folderNameList.get(i).folder != null) && (folderNameList.get(i).folder.getId().equals(GoogleAccountBasedActivity.CURRENT_FOLDER_ID))) {
                            folderName = folderNameList.get(i).folder.getName();
                            break;
                        }
                    }
                }

                AlertDialog.Builder alterDialog = new AlertDialog.Builder(context);
                alterDialog.setTitle("匯入確認");
                alterDialog.setMessage("現有筆記資料將會移除，並匯入「"+folderName+"」的資料，是否匯入？");
                // Declining closes the whole host activity, not just this dialog.
                alterDialog.setNegativeButton(Utility.getString("noMsg", "否"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity)context).finish();
                    }
                });
                alterDialog.setPositiveButton(Utility.getString("yesMsg", "是"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.setMessage("下載中，請稍候...");
                        progressDialog.show();

                        failCount = 0;
                        successCount = 0;
                        totalProgressCount = 0;
                        // The files are saved under a Download directory inside the configured
                        // modify root on the SD card root.
                        final String saveFolderPath = Config.SDCardRoot+ File.separator+Config.ModifyRootDirectoryPath+ File.separator+"Download";
                        // 開始下載雲端上所有檔案
                        ((GoogleAccountBasedActivity) context).downloadFolderFile(saveFolderPath);
                    }
                });
                alterDialog.show();

            }
        });

        createFolderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("請輸入資料夾名稱");

                RelativeLayout vContainer = new RelativeLayout(context);
                final CustomEditText editText = new CustomEditText(context);
                // The text field is prefilled with the host's folderName field, so the user can
                // accept that name or edit it.
                editText.setText(((GoogleAccountBasedActivity)context).folderName);
                // The field width is 300 units scaled for the screen density, and it is centred
                // horizontally with a small top margin.
                RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams((int)(300*CheckDeviceLayout.scaledRatioByDpi()), LayoutParams.WRAP_CONTENT);
                editTextParams.topMargin = (int)(10*CheckDeviceLayout.scaledRatioByDpi());
                editTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                vContainer.addView(editText, editTextParams);
                builder.setView(vContainer);

                builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name is ignored. The dialog still closes and no folder is
                        // requested.
                        if (!editText.getText().toString().equals("")) {
                            // This is paired with the call that passes 0 at the end of updateList,
                            // which runs once the host returns the refreshed listing.
                            Utility.showWaitingMessage(context, 1, "", false);
                            ((GoogleAccountBasedActivity)context).createFolder(editText.getText().toString());
                        }
                    }
                });
                builder.setNeutralButton(Utility.getString("cancelMsg", "取消"), null);
                builder.show();
            }
        });

        // Back closes the host activity directly and does not go up a folder in the breadcrumb.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)context).finish();
            }
        });
    }

    /**
     * Posts to the UI thread so it can be called from a background callback. The MIME type is
     * chosen by the first test that matches, so image and video checks come before extensions, and
     * files matching none are skipped and counted as failed.
     */
    public void uploadFile() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is read again from the host here. This relies on it being non-null,
                // which the upload button checked before the flow could start.
                final ArrayList<String> fileList = ((UploadNoteActivity) context).fileList;
                for (int i = 0; i < fileList.size(); i++) {
                    final String extension = ImportingBookOperation.getExtension(fileList.get(i)).toLowerCase();
                    if (FileOperation.isImage(fileList.get(i))) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "image/*");
                    } else if (FileOperation.isVideo(fileList.get(i))) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "video/*");
                    } else if (extension.equals("zip")) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "application/zip");
                    } else if (extension.equals("xml")) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "text/xml");
                    } else if (extension.equals("doc")) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "application/msword");
                    } else if (extension.equals("docx")) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    } else if (extension.equals("ppt")) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "application/vnd.ms-powerpoint");
                    } else if (extension.equals("pptx")) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "application/vnd.openxmlformats-officedocument.presentationml.presentation");
                    } else if (extension.equals("pdf")) {
                        ((GoogleAccountBasedActivity) context).uploadFile(fileList.get(i), "application/pdf");
                    } else {
                        // The file is counted as a failure without being uploaded. It still
                        // advances the bar, so the batch can reach its maximum.
                        updateUploadProgress(false, true, false);
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread so background callbacks can call it. It always dismisses the progress
     * dialog and closes the host activity. A toast with the message appears only when
     * showUploadFailed is true.
     */
    public void cancelProgress(final boolean showUploadFailed, final String message) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if (showUploadFailed) {
                    new ToastMsg(context, message);
                }
                ((Activity)context).finish();
            }
        });
    }

    /**
     * Runs on the UI thread. Each call advances the bar by one. When the total reaches the
     * dialog's maximum, it replaces the progress dialog with a summary of the success and fail
     * counts. Confirming that summary closes the host activity.
     */
    public void updateUploadProgress(final boolean isSuccess, final boolean updateFileCount, final boolean doHandler) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Passing false for updateFileCount moves the bar without touching the success or
                // fail counts, for a step that is not a file.
                if (updateFileCount) {
                    if (isSuccess) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                }

                totalProgressCount++;

                progressDialog.setProgress(totalProgressCount);
                // Example: with three files the maximum is 4. After three file results the total
                // is 3 and the dialog stays open. The fourth call dismisses it and shows the
                // summary.
                if (totalProgressCount >= progressDialog.getMax()) {
                    progressDialog.dismiss();

                    AlertDialog.Builder alterDialog = new AlertDialog.Builder(context);
                    alterDialog.setMessage("成功檔案數: "+successCount+"\n"+"失敗檔案數: "+failCount);
                    alterDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When doHandler is true, Main is started with the command reloadNote
                            // before this activity finishes, so the app reloads the notes.
                            if (doHandler) {
                                Intent intent = new Intent();
                                intent.setClass(context, Main.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("command", "reloadNote");
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                            ((Activity)context).finish();
                        }
                    });
                    alterDialog.show();
                }
            }
        });
    }

    /**
     * Removes the row stored when a deletion was confirmed. The field is cleared, so a second call
     * does nothing until another deletion is confirmed.
     */
    public void removeFileView() {
        if (removedFileView != null) {
            fileListView.removeView(removedFileView);
            removedFileView = null;
        }
    }

    /**
     * One row of the list, built around a Drive file. Rows for folders open that folder when
     * tapped. Any row, file or folder, offers deletion on a long press.
     */
    private class FileView extends RelativeLayout {
        private FileView fileView = null;
        private LinearLayout baseLayout = null;
        private RelativeLayout contentLayout = null;
        private RelativeLayout icon = null;
        private TextView fileNameView = null;
        private TextView fileSize = null;
        private TextView fileCount = null;
        private View gapLine = null;

        private boolean isFile = true;
        private boolean isSelected = false;

        private com.google.api.services.drive.model.File driveFile = null;

        /**
         * The row is a content area of fixed height with a one-unit grey line under it. Example:
         * at a ratio of 2, the content is 140 px tall and the icon is 130 px square.
         */
        public FileView(final Context context, com.google.api.services.drive.model.File driveFile, boolean isFile, final String fileName) {
            super(context);
            this.fileView = this;
            this.driveFile = driveFile;
            this.isFile = isFile;
            int fileViewHeight = (int)(70*scaledRatio);
            int iconLength = (int)(65*scaledRatio);

            baseLayout = new LinearLayout(context);
            baseLayout.setOrientation(LinearLayout.VERTICAL);
            baseLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            FileView.this.addView(baseLayout);

            contentLayout = new RelativeLayout(context);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, fileViewHeight));
            baseLayout.addView(contentLayout);

            gapLine = new View(context);
            gapLine.setBackgroundColor(Color.GRAY);
            gapLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(1*scaledRatio)));
            baseLayout.addView(gapLine);

            icon = new RelativeLayout(context);
            if (isFile) {
                icon.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/fileIcon.png")));
            } else {
                icon.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/folderIcon.png")));
            }
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconLength, iconLength);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconParams.leftMargin = (int)(5*scaledRatio);
            contentLayout.addView(icon, iconParams);

            fileNameView = new TextView(context);
            // File rows are dimmed, with the icon at 30% opacity and light grey text, while folder
            // rows use black text. Only folder rows respond to a tap.
            if (isFile) {
                icon.setAlpha(0.3f);
                fileNameView.setTextColor(Color.LTGRAY);
            } else {
                fileNameView.setTextColor(Color.BLACK);
            }
            fileNameView.setTextSize(20);
            fileNameView.setText(fileName);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // The name starts after the icon: 10 scaled units plus the icon width. The icon itself
            // sits 5 units in, so the text clears it.
            nameParams.leftMargin = (int)(10*scaledRatio)+iconLength;
            contentLayout.addView(fileNameView, nameParams);

            // 換資料夾
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The breadcrumb entry is pushed and CURRENT_FOLDER_ID is set before the
                    // query. The listing that comes back is then shown under the right path, and
                    // uploads target that folder.
                    if (!isFile) {
                        Utility.showWaitingMessage(context, 1, "", false);
                        FolderView folderView = new FolderView(context, driveFile);
                        folderNameList.add(folderView);
                        folderListLayout.addView(folderView);
                        GoogleAccountBasedActivity.CURRENT_FOLDER_ID = driveFile.getId();
                        ((GoogleAccountBasedActivity)context).query(driveFile.getId());
                    }
                }
            });

            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("是否要刪除「"+fileName+"」?");
                    builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row is remembered before the delete request, so removeFileView
                            // can drop it later. Only one row is held at a time, so a second
                            // confirmation replaces the first.
                            removedFileView = fileView;
                            ((GoogleAccountBasedActivity)context).deleteDriveFile(driveFile.getId());
                        }
                    });
                    builder.setNeutralButton(Utility.getString("cancelMsg", "取消"), null);
                    builder.show();
                    return true;
                }
            });
        }


        @Override
        public void setSelected(boolean selected) {
            isSelected = selected;
            if (selected) {
                contentLayout.setBackgroundColor(Color.parseColor("#ecffea"));
                selectedFileView = fileView;
            } else {
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Rebuilds the whole list from the given files, which must not be null. Each file must have a
     * MIME type: the Drive folder type makes a folder row, and any other type makes a file row.
     */
    public void updateList(List<com.google.api.services.drive.model.File> files) {
        if (fileViewList == null) {
            fileViewList = new ArrayList<>();
        }
        // Clearing both the views and fileViewList keeps the index alignment with the new files
        // list that the created-folder lookup below depends on.
        fileViewList.clear();
        fileListView.removeAllViews();

        DebugMessage.errorLog(TAG, "updateList", files.toString());
        DebugMessage.errorLog(TAG, "updateList", "size = "+files.size());
        for (com.google.api.services.drive.model.File file : files) {
            FileView fileView;
            if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                fileView = new FileView(context, file, false, file.getName());
            } else {
                fileView = new FileView(context, file, true, file.getName());
            }
            fileViewList.add(fileView);
            fileListView.addView(fileView);
        }

        if (!currentCreatedFolderID.equals("")) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getId().equals(currentCreatedFolderID)) {
                    // Opens a folder just created by this view: views were added in the same order
                    // as files, so index i in files matches index i in fileViewList. The ID is
                    // cleared first, so later listings that still contain it stay where they are.
                    currentCreatedFolderID = "";
                    fileViewList.get(i).performClick();
                    break;
                }
            }
        }

        // Called with 0 after every rebuild, matching the call with 1 made before each query in
        // the folder and breadcrumb taps.
        Utility.showWaitingMessage(context, 0, "", false);
    }

    /**
     * One breadcrumb label. A null folder marks the root. Tapping a label returns to that folder
     * by popping every entry after it and querying it again.
     */
    private class FolderView extends TextView {
        private com.google.api.services.drive.model.File folder = null;

        public FolderView(final Context context, com.google.api.services.drive.model.File folder) {
            super(context);
            this.folder = folder;

            if (folder == null) {
                setText(rootFolderName);
            } else {
                // Every label except the root's is prefixed with a separator mark, so the labels
                // read as a path when laid out in a row.
                setText("》"+ folder.getName());
            }
            setTextSize(20);
            setTextColor(Color.DKGRAY);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            setLayoutParams(layoutParams);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While at the root, a tap on any label does nothing.
                    if (GoogleAccountBasedActivity.CURRENT_FOLDER_ID != null) {
                        // Going to the root clears the folder ID and pops every entry except index
                        // 0, then queries with the null ID for the root listing.
                        if (folder == null) {
                            GoogleAccountBasedActivity.CURRENT_FOLDER_ID = null;

                            // Entries are removed from the end, each view together with its list
                            // entry, so the breadcrumb and folderNameList stay in step.
                            while (folderNameList.size() > 1) {
                                folderListLayout.removeView(folderNameList.get(folderNameList.size() - 1));
                                folderNameList.remove(folderNameList.size() - 1);
                            }

                            Utility.showWaitingMessage(context, 1, "", false);
                            ((GoogleAccountBasedActivity) context).query(GoogleAccountBasedActivity.CURRENT_FOLDER_ID);
                        } else if (!GoogleAccountBasedActivity.CURRENT_FOLDER_ID.equals(folder.getId())) {
                            // Pops entries from the end until the last one is the tapped folder.
                            // Example: with the path root › A › B › C, tapping A pops C and then
                            // B, sets the ID to A and queries A. Tapping the current folder is
                            // skipped by the check above.
                            while (true) {
                                if (!folderNameList.get(folderNameList.size() - 1).folder.getId().equals(folder.getId())) {
                                    folderListLayout.removeView(folderNameList.get(folderNameList.size() - 1));
                                    folderNameList.remove(folderNameList.size() - 1);
                                } else {
                                    break;
                                }
                            }
                            // The ID is updated only after trimming, so the query and any later
                            // upload use the folder that is now last in the breadcrumb.
                            GoogleAccountBasedActivity.CURRENT_FOLDER_ID = folder.getId();
                            Utility.showWaitingMessage(context, 1, "", false);
                            ((GoogleAccountBasedActivity) context).query(GoogleAccountBasedActivity.CURRENT_FOLDER_ID);
                        }
                    }
                }
            });


        }
    }
}
