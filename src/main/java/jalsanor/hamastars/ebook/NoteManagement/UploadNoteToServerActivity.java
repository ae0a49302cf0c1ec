/*
 * Lets the user browse folders on a remote drive over an HTTP API, then either upload a prepared
 * note zip into a chosen folder or download a folder's zip and import it as the current note.
 * Intent extras choose the mode and supply the zip path, a default folder name and an isXml flag.
 * updateList fills the scrolling list with FileView rows. Tapping a row sets selectedFileView,
 * which the upload and download buttons read. Every request sends GlobalSetting.loginToken as the
 * Authorization header and runs on a worker thread, with UI changes posted back through
 * runOnUiThread. A response counts as success only when it is non-null and does not contain the
 * text "false".
 */
package jalsanor.hamastars.ebook.NoteManagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONArray;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.Record.LogRecord;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.CustomEditText;

public class UploadNoteToServerActivity extends Activity {
    private static final String TAG = "UploadNoteToServerActivity";
    /**
     * Self-reference that the anonymous listeners and runnables use as their Context and as the
     * target of runOnUiThread, startActivity and finish.
     */
    private UploadNoteToServerActivity uploadNoteToServerActivity = null;
    private RelativeLayout mainLayout = null;
    private LinearLayout baseLayout = null;
    private RelativeLayout topBar = null;
    private TextView barTitile = null;
    private TextView backButton = null;
    /**
     * Base height before scaling; onCreate multiplies it by scaledRatio, so after onCreate it
     * holds pixels rather than this unscaled figure.
     */
    private int topBarHeight = 50;
    private ScrollView scrollView = null;
    private LinearLayout fileListView = null;
    private RelativeLayout buttonContainer = null;
    private RelativeLayout uploadButton = null;
    private RelativeLayout downloadButton = null;
    private RelativeLayout createFolderButton = null;
    /**
     * Height of the bottom bar that holds the action buttons; it is scaled in place in onCreate,
     * the same way as topBarHeight.
     */
    private int buttonContainerHeight = 45;
    /**
     * DPI scale factor from CheckDeviceLayout, read once in onCreate; the bar heights, row
     * heights, margins and the scroll offset used after a folder is created all depend on it.
     */
    private float scaledRatio = 1;
    /**
     * True shows the upload and create-folder buttons and greys out file rows; false shows only
     * the download button and lets file rows be selected.
     */
    private boolean isUpload = true;
    /**
     * Path of the zip that the upload sends as its file part; the zip is deleted after either a
     * successful or a failed upload.
     */
    private String zipFilePath = "";
    private String folderName = "";
    /**
     * Sent unchanged to the upload endpoint as the string "true" or "false" in the isXml
     * parameter.
     */
    private boolean isXml = false;
    private List<FileView> fileViewList = null;
    /**
     * The row the upload and download buttons act on; FileView.setSelected(true) sets it and
     * FileView.click clears it when a selected row is tapped again.
     */
    private FileView selectedFileView = null;
    /**
     * Name of a folder just created through the dialog; updateList selects and scrolls to the
     * matching row, then resets this to "" so later refreshes do not reselect it.
     */
    private String createdFolderName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Screen size is stored in shared Config fields, and Config.ScreenHeight is used below to
        // size the scroll area.
        Config.ScreenWidth = Utility.getScreenSize(UploadNoteToServerActivity.this)[0];
        Config.ScreenHeight = Utility.getScreenSize(UploadNoteToServerActivity.this)[1];
        // Each extra is read only when present, so a missing extra leaves the field default:
        // upload mode, empty zip path, empty folder name and isXml false.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("isUpload"))
                isUpload = bundle.getBoolean("isUpload");
            if (bundle.containsKey("zipFilePath"))
                zipFilePath = bundle.getString("zipFilePath");
            if (bundle.containsKey("folderName"))
                folderName = bundle.getString("folderName");
            if (bundle.containsKey("isXml"))
                isXml = bundle.getBoolean("isXml");
        }
        mainLayout = new RelativeLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mainLayout);

        uploadNoteToServerActivity = this;
        // The int fields are scaled with compound assignment, which truncates: with a ratio of
        // 1.5, 50 becomes 75 and 45 becomes 67 (from 67.5).
        scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
        topBarHeight *= scaledRatio;
        buttonContainerHeight *= scaledRatio;

        baseLayout = new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mainLayout.addView(baseLayout);

        topBar = new RelativeLayout(this);
        SharedPreferences sharedPreferences = getSharedPreferences(Config.sharedPreferenceName, Activity.MODE_PRIVATE);
        // The top bar image comes from an asset folder chosen by the saved background style, which
        // defaults to 1 and then gives the prefix bookcaseBg/type1/.
        int backgroundStyle = sharedPreferences.getInt("bookCaseBackgroundStyle", 1);
        String prefix = "bookcaseBg" + File.separator + "type"+Integer.toString(backgroundStyle)+File.separator;
        topBar.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap(prefix+"bar.jpg")));
        topBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topBarHeight));
        baseLayout.addView(topBar);

        barTitile = new TextView(this);
        barTitile.setText("三民Smart Book記錄存取");
        barTitile.setGravity(Gravity.CENTER);
        barTitile.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        barTitile.setTextSize(22);
        topBar.addView(barTitile);

        backButton = new TextView(this);
        backButton.setTextColor(Color.parseColor("#FFFFFF"));
        backButton.setText("＜返回");
        backButton.setTextSize(20);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = (int) (4f * scaledRatio);
        topBar.addView(backButton, params);

        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        // The list gets whatever height is left between the two bars, for example 1920 - 100 - 90
        // = 1730 pixels with a ratio of 2.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Config.ScreenHeight - topBarHeight - buttonContainerHeight));
        baseLayout.addView(scrollView);

        fileListView = new LinearLayout(this);
        fileListView.setBackgroundColor(Color.WHITE);
        fileListView.setOrientation(LinearLayout.VERTICAL);
        fileListView.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(fileListView);

        buttonContainer = new RelativeLayout(this);
        buttonContainer.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/buttonContainerBg.png")));
        buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonContainerHeight));
        baseLayout.addView(buttonContainer);

        uploadButton = new RelativeLayout(this);
        uploadButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/uploadButton.png")));
        // The width keeps the button image's 284:148 proportion at the bar's height; a 90-pixel
        // bar gives (int)(90 / 148 * 284) = 172 pixels.
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams((int) (buttonContainerHeight / 148f * 284f), buttonContainerHeight);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Upload and download buttons share the same right-aligned params, and only the one that
        // matches the mode is added to the bar.
        if (isUpload)
            buttonContainer.addView(uploadButton, buttonParams);

        downloadButton = new RelativeLayout(this);
        downloadButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/downloadButton.png")));
        if (!isUpload)
            buttonContainer.addView(downloadButton, buttonParams);

        createFolderButton = new RelativeLayout(this);
        createFolderButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/createButton.png")));
        // These params have no alignment rule, so the create-folder button sits at the bar's
        // top-left, and it is added only in upload mode.
        RelativeLayout.LayoutParams createFolderParams = new RelativeLayout.LayoutParams((int) (buttonContainerHeight / 148f * 284f), buttonContainerHeight);
        if (isUpload)
            buttonContainer.addView(createFolderButton, createFolderParams);

        // Starts the first server fetch; the list fills in asynchronously after onCreate returns.
        updateList();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(uploadNoteToServerActivity);
                builder.setTitle("請輸入要新增的資料夾名稱");
                RelativeLayout layout = new RelativeLayout(uploadNoteToServerActivity);
                final CustomEditText editText = new CustomEditText(uploadNoteToServerActivity);
                // The name field is prefilled with the folderName extra and fully selected on
                // focus, so typing replaces it.
                editText.setText(folderName);
                editText.setSelectAllOnFocus(true);
                RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams((int) (CheckDeviceLayout.scaledRatioByDpi() * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
                editTextParams.topMargin = (int) (CheckDeviceLayout.scaledRatioByDpi() * 10);
                editTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layout.addView(editText, editTextParams);
                builder.setView(layout);
                builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showWaitingMessage(uploadNoteToServerActivity, 1, "", false);
                                HashMap<String, String> header = new HashMap<>();
                                header.put("Authorization", GlobalSetting.loginToken);
                                HttpClient httpClient = new HttpClient(Config.HOST_URL + "/api/Drive", header);
                                HashMap<String, String> params = new HashMap<>();
                                // An empty entry falls back to a fixed default folder name, which
                                // is both posted and remembered for selecting the row after the
                                // refresh.
                                if (editText.getText().toString().equals("")) {
                                    params.put("name", "新資料夾");
                                    // The remembered name lets updateList find the new folder once
                                    // the refreshed list arrives, since the create request's
                                    // result is only checked for success.
                                    createdFolderName = "新資料夾";
                                } else {
                                    params.put("name", editText.getText().toString());
                                    createdFolderName = editText.getText().toString();
                                }
                                httpClient.setPost(params);
                                final String result = httpClient.getResult();
                                // On success the list is refreshed, and updateList then handles
                                // the waiting message; only the failure branch dismisses it here.
                                if (result != null && !result.contains("false")) {
                                    uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateList();
                                        }
                                    });
                                } else {
                                    uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder errorMsgBuilder1 = new AlertDialog.Builder(uploadNoteToServerActivity);
                                            errorMsgBuilder1.setTitle("新增失敗");
                                            errorMsgBuilder1.setNeutralButton(Utility.getString("okMsg", "確定"), null);
                                            errorMsgBuilder1.show();
                                            Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                builder.setNeutralButton(Utility.getString("cancelMsg", "取消"), null);
                builder.show();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a selected folder the button only warns and sends no request.
                if (selectedFileView == null) {
                    AlertDialog.Builder errorMsgBuilder = new AlertDialog.Builder(uploadNoteToServerActivity);
                    errorMsgBuilder.setTitle("請選擇資料夾");
                    errorMsgBuilder.setNeutralButton(Utility.getString("okMsg", "確定"), null);
                    errorMsgBuilder.show();
                    Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showWaitingMessage(uploadNoteToServerActivity, 1, "上傳中，請稍候...", false);
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", GlobalSetting.loginToken);
                            HttpClient httpClient = new HttpClient(Config.HOST_URL + "/api/Drive/upload", headers);
                            httpClient.setConnectTimeout(300);
                            // The upload form carries every entry from LogRecord.buildHeader
                            // converted with toString, then adds the book id, the target folder
                            // name from the selected row and the isXml flag.
                            HashMap<String, Object> noteHeaders = LogRecord.buildHeader();
                            HashMap<String, String> params = new HashMap<>();
                            for (String key : noteHeaders.keySet())
                                params.put(key, noteHeaders.get(key).toString());
                            params.put("bookId", LogRecord.bookID);
                            params.put("name", selectedFileView.fileName);
                            params.put("isXml", "" + isXml);
                            // The zip goes as a multipart part named "file" with type
                            // application/zip, alongside the string fields above.
                            httpClient.setPost(params, "file", new File(zipFilePath), "application/zip");
                            final String result = httpClient.getResult();
                            if (result != null && !result.contains("false")) {
                                uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ToastMsg(uploadNoteToServerActivity, "上傳成功");
                                        // On success the temporary zip is removed and the activity
                                        // closes; the failure branch below also deletes it, so
                                        // each upload attempt consumes the zip.
                                        new File(zipFilePath).delete();
                                        finish();
                                    }
                                });
                            } else {
                                uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder errorMsgBuilder1 = new AlertDialog.Builder(uploadNoteToServerActivity);
                                        errorMsgBuilder1.setTitle("上傳失敗");
                                        errorMsgBuilder1.setNeutralButton(Utility.getString("okMsg", "確定"), null);
                                        errorMsgBuilder1.show();
                                        new File(zipFilePath).delete();
                                        Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedFileView == null) {
                    AlertDialog.Builder errorMsgBuilder = new AlertDialog.Builder(uploadNoteToServerActivity);
                    errorMsgBuilder.setTitle("請選擇資料夾");
                    errorMsgBuilder.setNeutralButton(Utility.getString("okMsg", "確定"), null);
                    errorMsgBuilder.show();
                    Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(uploadNoteToServerActivity);
                    // Confirmation before import, because extracted XML entries are written into
                    // the current note's directory.
                    builder.setMessage("現有筆記資料將會移除，是否匯入？");
                    builder.setNeutralButton("取消", null);
                    builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The download runs on a fresh thread after the dialog closes, so the
                            // network call and the wait below stay off the UI thread.
                            Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.showWaitingMessage(uploadNoteToServerActivity, 1, "下載中...", false);
                                    // The archive is always written to download.zip in the target
                                    // directory, overwriting any earlier download there, and it is
                                    // deleted after a successful import.
                                    final String downloadFilePath = Config.getTargetDirectoryPath() + java.io.File.separator + "download.zip";
                                    HashMap<String, String> header = new HashMap<>();
                                    header.put("Authorization", GlobalSetting.loginToken);
                                    // The folder name is URL-encoded, so a name with spaces or CJK
                                    // characters becomes a single safe query value.
                                    HttpClient httpClient = new HttpClient(Config.HOST_URL + "/api/Drive/download?name=" + encodeQueryValue(selectedFileView.fileName) + "&token=" + GlobalSetting.loginToken, header);
                                    // The response is saved to download.zip; like the other
                                    // requests, a missing result counts as failure.
                                    String result = httpClient.getResult(true, downloadFilePath);
                                    if (result != null && !result.contains("false")) {
                                        // Poll until the downloaded zip can be read, giving up after 50 failed attempts
                                        boolean isSucceedReading = false;
                                        int failedCount = 0;
                                        // Each pass sleeps 1000 ms and then tries to open the zip
                                        // and read its headers. The loop stops on the first read
                                        // that works or on an interrupt. It also stops when the
                                        // check after a failure sees failedCount above 50, that is
                                        // after the 51st failed read, roughly 51 seconds in all.
                                        while (!isSucceedReading) {
                                            try {
                                                Thread.sleep(1000);
                                                try {
                                                    ZipFile zipFile = new ZipFile(downloadFilePath);
                                                    zipFile.getFileHeaders();
                                                    isSucceedReading = true;
                                                } catch (ZipException e) {
                                                    failedCount++;
                                                }
                                            } catch (InterruptedException e) {
                                                break;
                                            }
                                            if (failedCount > 50)
                                                break;
                                        }
                                        // This step runs however the loop ended; if the zip still
                                        // cannot be read, the ZipException handler below logs it
                                        // and closes the activity.
                                        uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                                                final ProgressDialog progressDialog = new ProgressDialog(uploadNoteToServerActivity);
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                progressDialog.setMessage("載入中");
                                                progressDialog.setCancelable(false);
                                                progressDialog.show();
                                                // Extraction gets its own worker thread so the
                                                // horizontal progress dialog shown above can keep
                                                // updating while entries are written.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            ZipFile zipFile = new ZipFile(downloadFilePath);
                                                            final List headerList = zipFile.getFileHeaders();
                                                            // With an empty archive the loop body never runs, no
                                                            // progress is posted, and control goes straight to
                                                            // cleanup and the reload.
                                                            for (int i = 0; i < headerList.size(); i++) {
                                                                FileHeader fileHeader = (FileHeader) headerList.get(i);
                                                                // Entries whose extension is "xml" go into the
                                                                // per-note folder under the user-object directory,
                                                                // keyed by Main.currentNoteID.
                                                                if (ImportingBookOperation.getExtension(fileHeader.getFileName()).equals("xml")) {
                                                                    String noteDirectoryPath = Config.getTargetDirectoryPath() + java.io.File.separator + Config.userCreateObjectDirectoryName + java.io.File.separator + Main.currentNoteID;
                                                                    // XML entries whose resolved path would fall outside
                                                                    // the note folder are skipped without extraction.
                                                                    if (isInsideDirectory(noteDirectoryPath, fileHeader.getFileName()))
                                                                        zipFile.extractFile(fileHeader, noteDirectoryPath);
                                                                } else {
                                                                    String fileName = FileOperation.getFileName(fileHeader.getFileName());
                                                                    // Every other entry is written into the resource
                                                                    // directory under the name FileOperation.getFileName
                                                                    // returns plus ".dat", so two entries that give the
                                                                    // same name overwrite each other.
                                                                    zipFile.extractFile(fileHeader, Config.getTargetDirectoryPath() + java.io.File.separator + Config.ResourceDirectoryPath,null, fileName + ".dat");
                                                                }
                                                                final int currentIndex = i;
                                                                uploadNoteToServerActivity.runOnUiThread(new Runnable() {


                                                                    @Override
                                                                    public void run() {
                                                                        // Progress is the share of entries done, in integer
                                                                        // percent; with 4 entries it steps 25, 50, 75, 100.
                                                                        progressDialog.setProgress((currentIndex + 1) * 100 / headerList.size());
                                                                    }
                                                                });
                                                            }
                                                            uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressDialog.dismiss();
                                                                }
                                                            });
                                                            // After import the zip is deleted and Main is
                                                            // started with the command "reloadNote", then this
                                                            // activity finishes.
                                                            new File(downloadFilePath).delete();
                                                            Intent intent = new Intent();
                                                            intent.setClass(uploadNoteToServerActivity, Main.class);
                                                            Bundle mBundle = new Bundle();
                                                            mBundle.putString("command", "reloadNote");
                                                            intent.putExtras(mBundle);
                                                            uploadNoteToServerActivity.startActivity(intent);
                                                            uploadNoteToServerActivity.finish();
                                                        } catch (ZipException e) {
                                                            DebugMessage.errorLog(TAG, "downloadButton.setOnClickListener", "ZipException: " + e.toString());
                                                            uploadNoteToServerActivity.finish();
                                                        }
                                                    }
                                                }).start();
                                            }
                                        });
                                    } else {
                                        uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder errorMsgBuilder1 = new AlertDialog.Builder(uploadNoteToServerActivity);
                                                errorMsgBuilder1.setTitle("下載失敗");
                                                errorMsgBuilder1.setNeutralButton(Utility.getString("okMsg", "確定"), null);
                                                errorMsgBuilder1.show();
                                                Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Clears the rows at once on the calling thread, fetches the folder list on a worker thread,
     * then rebuilds the rows and fileViewList on the UI thread. It must be called on the UI thread
     * because it touches fileListView directly.
     */
    public void updateList() {
        fileListView.removeAllViews();
        Utility.showWaitingMessage(uploadNoteToServerActivity, 1, "", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> header = new HashMap<>();
                header.put("Authorization", GlobalSetting.loginToken);
                HttpClient httpClient = new HttpClient(Config.HOST_URL + "/api/Drive", header);
                final String result = httpClient.getResult();
                uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (fileViewList == null)
                                fileViewList = new ArrayList<>();
                            else
                                fileViewList.clear();
                            // The response must be a JSON array; a null or non-array result
                            // throws, the exception is logged, and the list is left empty.
                            JSONArray array = new JSONArray(result);
                            for (int i = 0; i < array.length(); i++) {
                                // Each array element's string form becomes a row name, and every
                                // row built here is a folder, because isFile is passed as false.
                                FileView fileView = new FileView(uploadNoteToServerActivity, false, array.get(i).toString());
                                fileViewList.add(fileView);
                                fileListView.addView(fileView);
                            }
                            // Runs only after a folder was created through the dialog; it selects
                            // the matching row and scrolls it into view.
                            if (!createdFolderName.equals("")) {
                                int j = 0;
                                for (final FileView fileView : fileViewList) {
                                    if (fileView.fileName.equals(createdFolderName)) {
                                        // click selects this row and deselects the others, so a
                                        // new folder becomes the upload target straight away.
                                        fileView.click();
                                        // The offset assumes each row is 70 * scaledRatio tall,
                                        // ignoring the 1-pixel-scaled divider; the fourth row (j =
                                        // 3) at ratio 2 gives 420.
                                        final int yLocation = (int) (j * 70 * scaledRatio);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The scroll waits 500 ms on another thread so the
                                                    // new rows have been laid out before scrollTo runs.
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {

                                                }
                                                uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        scrollView.scrollTo(0, yLocation);
                                                    }
                                                });
                                            }
                                        }).start();
                                        break;
                                    }
                                    j++;
                                }
                                createdFolderName = "";
                            }
                        } catch (Exception e) {
                            DebugMessage.errorLog(TAG, "updateList", "Exception: " + e.toString());
                        }
                        // Reached on success and after a parse failure, so the waiting message is
                        // called with 0 in both cases.
                        Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity as the app-wide current activity each time it comes to the
        // foreground.
        GlobalSetting.currentActivity = this;
    }

    private static boolean isInsideDirectory(String directoryPath, String entryName) {
        try {
            // Both paths are made canonical, which resolves ".." segments and symbolic links
            // before they are compared.
            String basePath = new File(directoryPath).getCanonicalPath();
            String targetPath = new File(directoryPath, entryName).getCanonicalPath();
            // An entry named "a/n.xml" under base /x resolves to /x/a/n.xml and passes; "../n.xml"
            // resolves to /n.xml and fails. The separator suffix stops a sibling such as /x2 from
            // matching the prefix /x.
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // If a path cannot be resolved, the entry is treated as outside and skipped.
            return false;
        }
    }

    /**
     * Encodes a value for use as a URL query parameter.
     */
    private static String encodeQueryValue(String value) {
        try {
            // Uses form encoding, so a space becomes "+" and other non-ASCII bytes become %XX; for
            // example "My Notes" becomes "My+Notes".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw value if the UTF-8 charset lookup fails.
            return value;
        }
    }

    /**
     * One list row: an icon and name in a fixed-height content area over a thin divider. It reads
     * and writes the outer activity's selectedFileView, fileViewList and isUpload, so selection
     * state lives in the activity rather than in the row.
     */
    private class FileView extends RelativeLayout {
        private FileView fileView = null;
        private LinearLayout baseLayout = null;
        private RelativeLayout contentLayout = null;
        private RelativeLayout icon = null;
        private TextView fileNameView = null;
        private View gapLine = null;
        private boolean isSelected = false;
        private String fileName = "";
        private boolean isFile = false;

        public FileView(Context context, boolean isFile, String fileName) {
            super(context);
            fileView = this;
            this.isFile = isFile;
            this.fileName = fileName;
            // The row height of 70 * scaledRatio is the same per-row figure updateList uses to
            // compute scroll offsets.
            int height = (int) (scaledRatio * 70);
            final int iconSize = (int) (scaledRatio * 65);
            baseLayout = new LinearLayout(context);
            baseLayout.setOrientation(LinearLayout.VERTICAL);
            baseLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(baseLayout);

            contentLayout = new RelativeLayout(context);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
            baseLayout.addView(contentLayout);

            gapLine = new View(context);
            gapLine.setBackgroundColor(Color.GRAY);
            gapLine.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (1 * scaledRatio)));
            baseLayout.addView(gapLine);

            icon = new RelativeLayout(context);
            if (isFile)
                icon.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/fileIcon.png")));
            else
                icon.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin/googleDrive/folderIcon.png")));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.leftMargin = (int) (5 * scaledRatio);
            contentLayout.addView(icon, params);

            fileNameView = new TextView(context);
            // In upload mode file rows are dimmed, and click ignores them, so only folders can be
            // chosen as upload targets.
            if (isFile && isUpload) {
                icon.setAlpha(0.3f);
                fileNameView.setTextColor(Color.LTGRAY);
            } else
                fileNameView.setTextColor(Color.BLACK);
            fileNameView.setTextSize(20);
            fileNameView.setText(fileName);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.CENTER_VERTICAL);
            // The name starts after the icon plus a 10-unit gap, leaving 5 units of space on each
            // side of the icon.
            params1.leftMargin = (int) (10 * scaledRatio) + iconSize;
            contentLayout.addView(fileNameView,params1);

            fileView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    click();
                }
            });

            // A long press offers deletion of this entry instead of selecting it.
            fileView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(uploadNoteToServerActivity);
                    builder.setTitle("是否要刪除「" + fileName + "」?");
                    builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.showWaitingMessage(uploadNoteToServerActivity, 1, "", false);
                                    HashMap<String, String> header = new HashMap<>();
                                    header.put("Authorization", GlobalSetting.loginToken);
                                    // Sends a DELETE with the URL-encoded name; on success the
                                    // list is reloaded from the server, so the row disappears only
                                    // if the server reports success.
                                    HttpClient httpClient = new HttpClient(Config.HOST_URL + "/api/Drive?name=" + encodeQueryValue(fileName), header);
                                    httpClient.setDelete();
                                    String result = httpClient.getResult();
                                    if (result != null && !result.contains("false")) {
                                        uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateList();
                                            }
                                        });
                                    } else {
                                        uploadNoteToServerActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder errorMsgBuilder1 = new AlertDialog.Builder(uploadNoteToServerActivity);
                                                errorMsgBuilder1.setTitle("刪除失敗");
                                                errorMsgBuilder1.setNeutralButton(Utility.getString("okMsg", "確定"), null);
                                                errorMsgBuilder1.show();
                                                Utility.showWaitingMessage(uploadNoteToServerActivity, 0, "", false);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    });
                    builder.setNeutralButton(Utility.getString("cancelMsg", "取消"), null);
                    builder.show();
                    // Returning true consumes the long press, so releasing the finger does not
                    // also fire the click listener.
                    return true;
                }
            });
        }

        /**
         * Toggles selection. Tapping the selected row clears it and selectedFileView; tapping any
         * other allowed row selects it and deselects all rows in fileViewList. File rows respond
         * only in download mode.
         */
        private void click() {
            if (isFile) {
                if (!isUpload) {
                    if (isSelected) {
                        fileView.setSelected(false);
                        selectedFileView = null;
                    } else {
                        // The order of the loop does not matter, because setSelected(false) never
                        // touches selectedFileView, and the single setSelected(true) call sets it
                        // to this row.
                        for (FileView view : fileViewList) {
                            if (view.equals(fileView))
                                view.setSelected(true);
                            else
                                view.setSelected(false);
                        }
                    }
                }
            } else {
                if (isSelected) {
                    fileView.setSelected(false);
                    selectedFileView = null;
                } else {
                    for (FileView view : fileViewList) {
                        if (view.equals(fileView))
                            view.setSelected(true);
                        else
                            view.setSelected(false);
                    }
                }
            }
        }

        /**
         * Replaces View.setSelected without calling super, so selection is tracked only by this
         * field, the pale green background and selectedFileView. Deselecting does not clear
         * selectedFileView, which is why click clears it itself.
         */
        @Override
        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
            if (isSelected) {
                contentLayout.setBackgroundColor(Color.parseColor("#ecffea"));
                selectedFileView = fileView;
            } else
                contentLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
