/*
 * Wraps Google Drive REST calls in Play Services Tasks, each run on one single-thread executor, so
 * queued calls run one at a time in submission order. Create and upload read the shared static
 * GoogleAccountBasedActivity.CURRENT_FOLDER_ID when the task runs and use it as the parent folder.
 * downloadFolderFile reports progress and failure straight to the DriveFileListView it is given,
 * from the worker thread, instead of through its task result. Local file names that come from
 * Drive go through resolveInside, which rejects any name that would land outside the target
 * directory.
 */
package jalsanor.hamastars.ebook.GoogleDrive;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;

/**
 * A wrapper around {@link Drive} that provides methods that use tasks.
 */
public class DriveServiceHelper {
    /**
     * One worker thread, so a delete queued after a create runs only once the create has finished.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        this.mDriveService = driveService;
    }

    /**
     * 建立檔案
     */
    public Task<String> createFile(String mimeType, String fileTitle) {
        // CURRENT_FOLDER_ID is read when the lambda runs, not when createFile is called, so a
        // later change to it before the task starts moves the new file.
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(GoogleAccountBasedActivity.CURRENT_FOLDER_ID))

                    .setMimeType(mimeType)
                    .setName(fileTitle);

            // Only the metadata is sent, so the result is an empty file or, for the folder MIME
            // type, a folder; its Drive id is the task result.
            File googleFile = mDriveService.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile.getId();
        });
    }

    /**
     * 刪除檔案
     */
    public Task<Void> deleteFile(String fileID) {
        // Void tasks must return null; a failed delete fails the task through the thrown
        // exception.
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().delete(fileID).execute();
            return null;
        });
    }

    /**
     * 清空資料夾
     */
    public Task<Void> cleanFolder(String folderID, boolean downloadOnlyXMLFile) {
        return Tasks.call(mExecutor, () -> {
            FileList result;
            // A null folder id means the Drive root; any other id is put between single quotes in
            // the query.
            if (folderID == null) {
                result = mDriveService.files().list()
                        .setQ("'root' in parents and trashed=false")
                        .execute();
            } else {
                result = mDriveService.files().list()
                        .setQ("'" + folderID + "' in parents and trashed=false")
                        .execute();
            }
            if (result != null) {
                // With downloadOnlyXMLFile false every non-"text/xml" child is deleted and XML
                // files stay; with true only the "text/xml" children are deleted.
                for (File file : result.getFiles()) {
                    if (!downloadOnlyXMLFile) {
                        if (!file.getMimeType().equals("text/xml")) {
                            mDriveService.files().delete(file.getId()).execute();
                        }
                    } else {
                        if (file.getMimeType().equals("text/xml")) {
                            mDriveService.files().delete(file.getId()).execute();
                        }
                    }
                }
            }
            return null;
        });
    }

    /**
     * Downloads every file in the folder into targetDirPath, then moves each one into the app's
     * storage and reports each step to driveFileListView; the task itself always ends with null.
     */
    public Task<Void> downloadFolderFile(String folderID, String targetDirPath, DriveFileListView driveFileListView) {
        return Tasks.call(mExecutor, () -> {
            FileList result;
            if (folderID == null) {
                result = mDriveService.files().list()
                        .setQ("'root' in parents and trashed=false")
                        .execute();
            } else {
                result = mDriveService.files().list()
                        .setQ("'" + folderID + "' in parents and trashed=false")
                        .execute();
            }
            if (result != null) {
                // Each file gets two progress steps, one for its download and one for its copy, so
                // 5 files give a max of 10.
                driveFileListView.progressDialog.setMax(result.getFiles().size() * 2);
                List<String> downloadFileList = new ArrayList<String>();
                for (File file : result.getFiles()) {
                    String fileName = file.getName();
                    try {
                        // A name that escapes targetDirPath throws here and lands in the catch
                        // below, so that file counts as a failed download.
                        try (OutputStream outputStream = new FileOutputStream(resolveInside(targetDirPath, fileName));
                             InputStream inputStream = mDriveService.files().get(file.getId()).executeMediaAsInputStream()) {
                            // Copies in 512-byte chunks until read returns -1; try-with-resources
                            // closes both streams, even when a read fails.
                            byte[] buffer = new byte[512];
                            int bytesRead = -1;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        downloadFileList.add(fileName);
                        driveFileListView.updateUploadProgress(true, false, true);
                    } catch (Exception e) {
                        // A file that failed to download is not added to downloadFileList and gets
                        // no call in the second loop, so both of its calls are made here; every
                        // listed file thus makes exactly two calls.
                        driveFileListView.updateUploadProgress(false, true, true);
                        driveFileListView.updateUploadProgress(true, false, true);
                    }
                }
                // Second phase: only files that downloaded are copied from the temporary directory
                // into their final place.
                for (int i = 0; i < downloadFileList.size(); i++) {
                    boolean stored = false;
                    try {
                        // The dictionary XML goes into the user-created-object directory of the
                        // current note (Main.currentNoteID) under its own name.
                        if (downloadFileList.get(i).equals(Config.userCreateObjectDictionaryFileName + ".xml")) {
                            stored = FileOperation.copyFile(targetDirPath + java.io.File.separator + downloadFileList.get(i),
                                    Config.getTargetDirectoryPath() + java.io.File.separator + Config.userCreateObjectDirectoryName + java.io.File.separator +
                                            Main.currentNoteID + java.io.File.separator + Config.userCreateObjectDictionaryFileName + ".xml");
                        } else {
                            // Every other file goes into the resource directory, named by
                            // FileOperation.getFileName plus ".dat", and is checked again by
                            // resolveInside.
                            stored = FileOperation.copyFile(targetDirPath + java.io.File.separator + downloadFileList.get(i),
                                    resolveInside(Config.getTargetDirectoryPath() + java.io.File.separator + Config.ResourceDirectoryPath,
                                            FileOperation.getFileName(downloadFileList.get(i)) + ".dat").getPath());
                        }
                        // The temporary copy is removed only when copyFile did not throw; stored
                        // still holds copyFile's result.
                        new java.io.File(targetDirPath + java.io.File.separator + downloadFileList.get(i)).delete();
                    } catch (Exception e) {

                    }
                    // Runs even when the copy fails, so the progress total is always reached; a
                    // file that was not stored counts as failed.
                    driveFileListView.updateUploadProgress(stored, true, true);
                }

            } else {
                // A null list result cancels the progress dialog instead of running either phase.
                driveFileListView.cancelProgress(true, "下載失敗");
            }
            return null;
        });
    }

    /**
     * 上傳檔案
     */
    public Task<String> uploadFile(String mimeType, String localFilePath) {
        return Tasks.call(mExecutor, () -> {
            // The Drive name is rebuilt from the local path as base name, a dot, then the
            // extension.
            String fileName = FileOperation.getFileName(localFilePath) + "." + ImportingBookOperation.getExtension(localFilePath);
            FileContent mediaContent = new FileContent(mimeType, new java.io.File(localFilePath));
            File metadata = new File()
                    .setParents(Collections.singletonList(GoogleAccountBasedActivity.CURRENT_FOLDER_ID))
                    .setName(fileName);

            // Sends the metadata and the file bytes in one create request.
            File googleFile = mDriveService.files().create(metadata, mediaContent).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile.getId();
        });
    }

    /**
     * 下載檔案
     */
    public Task<java.io.File> readFile(String id, String targetDirPath) {
        return Tasks.call(mExecutor, () -> {
            // A failure fetching the metadata, or any failure after it, fails the task.
            String filename = mDriveService.files().get(id).execute().getName();
            // The name comes from Drive metadata, so it is checked to stay inside targetDirPath
            // before any local file is opened.
            java.io.File file = resolveInside(targetDirPath, filename);
            // Two requests are made: the metadata call above for the name, then this one for the
            // bytes.
            try (OutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = mDriveService.files().get(id).executeMediaAsInputStream()) {
                byte[] buffer = new byte[512];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            // Reached only after the whole transfer completed.
            return file;
        });
    }


    /**
     * 保存檔案
     */
    public Task<Void> saveFile(String fileId, String name, String content) {
        return Tasks.call(mExecutor, () -> {
            // Only the name is set, so the update renames the file and keeps its other metadata.
            File metadata = new File()
                    .setName(name);

            // The whole content is replaced by the string's bytes, labelled "text/plain".
            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);
            mDriveService.files().update(fileId, metadata, contentStream).execute();
            return null;
        });
    }

    /**
     * 查詢檔案列表
     */
    public Task<FileList> queryFiles(String folderID) {
        // One request of up to 1000 children that are not in the trash; a null id lists the root.
        if (folderID == null) {
            return Tasks.call(mExecutor, () ->
                    mDriveService.files().list().setPageSize(1000).setQ("'root' in parents and trashed=false").execute());
        } else {
            return Tasks.call(mExecutor, () ->
                    mDriveService.files().list().setPageSize(1000).setQ("'" + folderID + "' in parents and trashed=false").execute());
        }
    }

    /**
     * Builds dirPath/fileName and throws IOException unless its canonical path lies under dirPath.
     * With dirPath "/data/d", "a.txt" passes, "../x" resolves to "/data/x" and fails, and the
     * trailing separator added to basePath stops a sibling such as "/data/dd/x" from matching.
     */
    private static java.io.File resolveInside(String dirPath, String fileName) throws IOException {
        String basePath = new java.io.File(dirPath + java.io.File.separator).getCanonicalPath();
        if (!basePath.endsWith(java.io.File.separator)) {
            basePath = basePath + java.io.File.separator;
        }
        java.io.File target = new java.io.File(dirPath + java.io.File.separator + fileName);
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File name resolves outside target directory: " + fileName);
        }
        return target;
    }

    /**
     * Builds a Storage Access Framework picker for openable plain-text documents; its result uri
     * is meant for openFileUsingStorageAccessFramework.
     */
    public Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Opens the file at the {@code uri} returned by a Storage Access Framework {@link Intent}
     * created by {@link #createFilePickerIntent()} using the given {@code contentResolver}.
     */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(
            ContentResolver contentResolver, Uri uri) {
        return Tasks.call(mExecutor, () -> {
            // Retrieve the document's display name from its metadata.
            String name;
            // A null cursor or one with no rows fails the task with an IOException.
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // The name comes from the OpenableColumns.DISPLAY_NAME column of the first
                    // row.
                    name = cursor.getString(nameIndex);
                } else {
                    throw new IOException("Empty cursor returned for file.");
                }
            }
            // Read the document's contents as a String.
            String content;
            // The reader uses the platform default charset.
            try (InputStream is = contentResolver.openInputStream(uri);
                 BufferedReader reader =
            new BufferedReader(new InputStreamReader(is))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a newline is appended after each line.
                    stringBuilder.append(line).append('\n');
                }
                // Every line ends with '\n', so "a\r\nb" becomes "a\nb\n" and an empty document
                // gives "".
                content = stringBuilder.toString();
            }
            return Pair.create(name, content);
        });
    }
}
