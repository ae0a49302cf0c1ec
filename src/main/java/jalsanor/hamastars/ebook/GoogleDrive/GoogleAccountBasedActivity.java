/*
 * Base activity that signs the user in with Google, builds the DriveServiceHelper, and turns the
 * helper's tasks into UI reactions. On the first onStart it shows a waiting message and calls
 * action(), which starts the Google sign-in activity by default. A successful result builds a
 * Drive client with the full Drive scope and then calls the subclass's signInSuccess. Until then
 * driveServiceHelper is null, and each Drive operation method checks for that and does nothing.
 * Subclasses supply driveFileListView, and the static CURRENT_FOLDER_ID names the working folder
 * for every instance and for the helper.
 */
package jalsanor.hamastars.ebook.GoogleDrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.util.Collections;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

public abstract class GoogleAccountBasedActivity extends Activity {
    private static final String TAG = "GAccountBasedActivity";
    /**
     * Set to this in onCreate and used as the Context inside listener lambdas.
     */
    GoogleAccountBasedActivity googleAccountBasedActivity = null;
    /**
     * Static, so it is shared across all instances; null means the Drive root. The helper reads it
     * when its create and upload tasks run.
     */
    public static String CURRENT_FOLDER_ID = null;
    /**
     * Stays null until sign-in succeeds in onActivityResult.
     */
    protected DriveServiceHelper driveServiceHelper = null;
    protected DriveFileListView driveFileListView = null;
    protected String folderName = "";
    /**
     * onStart also runs when the activity returns from the sign-in screen, so this flag keeps
     * action() to one call per instance.
     */
    private boolean signInStarted = false;

    /**
     * Request codes that onActivityResult uses to tell a sign-in result from an account-change
     * result.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 0;
    protected static final int REQUEST_CODE_CHANGE_ACCOUNT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleAccountBasedActivity = this;
        // requestWindowFeature must come before setContentView, which subclasses call after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Index 0 of the returned size is stored as the width and index 1 as the height.
        Config.ScreenWidth = Utility.getScreenSize(this)[0];
        Config.ScreenHeight = Utility.getScreenSize(this)[1];
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The waiting message shown here is hidden by later failure paths and list updates.
        if (!signInStarted) {
            signInStarted = true;
            Utility.showWaitingMessage(googleAccountBasedActivity, 1, "", false);
            action();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode != RESULT_OK) {
                    // Sign-in may fail or be cancelled by the user; sign-in is required here.
                    new ToastMsg(googleAccountBasedActivity, "登入失敗");
                    finish();
                    return;
                }

                // Success and failure listeners run on the main thread.
                GoogleSignIn.getSignedInAccountFromIntent(data)
                        .addOnSuccessListener(
                                googleSignInAccount -> {
                                    // Use the authenticated account to sign in to the Drive service.
                                    GoogleAccountCredential credential =
                                            GoogleAccountCredential.usingOAuth2(
                                                    googleAccountBasedActivity, Collections.singletonList(DriveScopes.DRIVE));
                                    // The credential is bound to the account that just signed in,
                                    // so Drive requests act as that user.
                                    credential.setSelectedAccount(googleSignInAccount.getAccount());
                                    Drive googleDriveService =
                                            new Drive.Builder(
                                                    AndroidHttp.newCompatibleTransport(),
                                                    new GsonFactory(),
                                                    credential)
                                                    // The Drive server is a setting: the Java system property
                                                    // "sanmin.drive" (default Google's own) gives its root URL.
                                                    .setRootUrl(System.getProperty("sanmin.drive", Drive.DEFAULT_ROOT_URL))
                                                    .build();
                                    // The DriveServiceHelper encapsulates all REST API and SAF functionality.
                                    // Its instantiation is required before handling any onClick actions.
                                    driveServiceHelper = new DriveServiceHelper(googleDriveService);
                                    signInSuccess();
                                })
                        .addOnFailureListener(exception -> {
                            Utility.showWaitingMessage(googleAccountBasedActivity, 0, "", false);
                            new ToastMsg(this, "登入失敗");
                            finish();
                        });
                break;
            // The result code is not checked: after an account change the normal sign-in flow
            // always starts again.
            case REQUEST_CODE_CHANGE_ACCOUNT:
                Utility.showWaitingMessage(googleAccountBasedActivity, 0, "", false);
                signIn();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Hook run once from onStart; subclasses override it to start a different flow.
     */
    protected void action() {
        signIn();
    }

    /**
     * Starts a sign-in activity using {@link #REQUEST_CODE_SIGN_IN}.
     */
    protected void signIn() {
        // Requests the email plus the full Drive scope, the same scope the credential asks for
        // later.
        GoogleSignInClient signInClient =
                GoogleSignIn.getClient(googleAccountBasedActivity,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestScopes(new Scope(DriveScopes.DRIVE))
                                .build());
        this.startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Called on the main thread once driveServiceHelper has been set.
     */
    protected abstract void signInSuccess();

    /**
     * Lists the non-trashed children of folderID, or of the root when it is null, into
     * driveFileListView. Without a helper it only hides the waiting message.
     */
    protected void query(String folderID) {
        if (driveServiceHelper != null) {
            if (folderID == null) {
                Task<FileList> queryRootFolders =
                        driveServiceHelper.queryFiles(null);

                queryRootFolders
                        .addOnSuccessListener(fileList ->
                        {
                            StringBuilder builder = new StringBuilder();
                            // Only the File list is passed on; the list view gets no paging token.
                            driveFileListView.updateList(fileList.getFiles());
                        })
                        .addOnFailureListener(exception -> {
                            // On failure the waiting message is hidden and the error is only
                            // logged; the list stays as it was.
                            Utility.showWaitingMessage(googleAccountBasedActivity, 0, "", false);
                            Log.e(TAG, "Unable to query files.", exception);
                        });
            } else {
                Task<FileList> queryFolderFiles =
                        driveServiceHelper.queryFiles(folderID);

                queryFolderFiles
                        .addOnSuccessListener(fileList ->
                        {
                            driveFileListView.updateList(fileList.getFiles());
                        })
                        .addOnFailureListener(exception -> {
                            Utility.showWaitingMessage(googleAccountBasedActivity, 0, "", false);
                            Log.e(TAG, "Unable to query files.", exception);
                        });
            }
        } else {
            Utility.showWaitingMessage(googleAccountBasedActivity, 0, "", false);
        }
    }

    protected void deleteDriveFile(String ID) {
        if (driveServiceHelper != null) {
            Task<Void> deleteFile = driveServiceHelper.deleteFile(ID);
            deleteFile.addOnSuccessListener(aVoid -> {
                        // The view is updated only after Drive confirms the delete; a failure is
                        // only logged.
                        driveFileListView.removeFileView();
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "Couldn't create file.", e));
        }
    }

    protected void createFolder(String folderName) {
        if (driveServiceHelper != null) {
            // The folder MIME type makes createFile make a Drive folder inside CURRENT_FOLDER_ID.
            Task<String> createFolder = driveServiceHelper.createFile("application/vnd.google-apps.folder", folderName);
            createFolder.addOnSuccessListener(currentCreatedFolderID -> {
                driveFileListView.currentCreatedFolderID = currentCreatedFolderID;
                // Listing CURRENT_FOLDER_ID again shows the new folder, since it was created
                // there.
                query(CURRENT_FOLDER_ID);
            })
                    .addOnFailureListener(e -> Log.e(TAG, "Couldn't create file.", e));
        }
    }

    protected void cleanFolder(boolean downloadOnlyXMLFile) {
        if (driveServiceHelper != null) {
            // The folder cleaned is CURRENT_FOLDER_ID as it stands now; uploads start only after
            // the cleaning task succeeds.
            driveServiceHelper.cleanFolder(CURRENT_FOLDER_ID, downloadOnlyXMLFile).addOnSuccessListener(aVoid ->
            {
                // Cleaning counts as one progress step, not as a file, before the list view begins
                // its uploads.
                driveFileListView.updateUploadProgress(true, false, false);
                driveFileListView.uploadFile();
            }).addOnFailureListener(e ->
                    driveFileListView.cancelProgress(true, "上傳失敗")
            );
        }
    }

    protected void uploadFile(String localFilePath, String mime) {
        if (driveServiceHelper != null) {
            Task<String> uploadFile = driveServiceHelper.uploadFile(mime
                    , localFilePath);
            uploadFile.addOnSuccessListener(e -> {
                // On both success and failure the local file is deleted unless its extension is
                // "xml" in any case, so "a.zip" is removed and "b.XML" is kept.
                if (!ImportingBookOperation.getExtension(localFilePath).toLowerCase().equals("xml")) {
                    new java.io.File(localFilePath).delete();
                }
                // Reports one finished upload, successful or not.
                driveFileListView.updateUploadProgress(true, true, false);
            })
                    .addOnFailureListener(e -> {
                        if (!ImportingBookOperation.getExtension(localFilePath).toLowerCase().equals("xml")) {
                            new java.io.File(localFilePath).delete();
                        }
                        driveFileListView.updateUploadProgress(false, true, false);
                    });
        }
    }

    protected void downloadFolderFile(String localFilePath) {
        if (driveServiceHelper != null) {
            // All progress and failure reporting happens inside the helper call through
            // driveFileListView, so these listeners do nothing.
            Task<Void> uploadFile = driveServiceHelper.downloadFolderFile(CURRENT_FOLDER_ID, localFilePath, driveFileListView);
            uploadFile.addOnSuccessListener(file -> {

            }).addOnFailureListener(e -> {

            });
        }
    }

    protected void downloadFile(String ID, String fileName, Handler handler) {
        if (driveServiceHelper != null) {
            // The fileName argument is passed as readFile's target directory path.
            Task<java.io.File> downloadFile = driveServiceHelper.readFile(ID
                    , fileName);
            downloadFile.addOnSuccessListener(file -> {
                        // readFile fails the task on a transfer failure; a null file is not expected.
                        if (file == null) {
                            runOnUiThread(() ->
                                    new ToastMsg(googleAccountBasedActivity, "下載失敗"));
                            Utility.showWaitingMessage(googleAccountBasedActivity, 0, "", false);
                        } else {
                            runOnUiThread(() ->
                                    new ToastMsg(googleAccountBasedActivity, "下載成功"));
                            Utility.showWaitingMessage(googleAccountBasedActivity, 0, "", false);
                            // The downloaded File is handed to the caller's Handler as
                            // message.obj.
                            Message message = new Message();
                            message.obj = file;
                            handler.sendMessage(message);
                        }
                    })
                    .addOnFailureListener(e -> {
                        runOnUiThread(() ->
                                new ToastMsg(googleAccountBasedActivity, "下載失敗"));
                        Utility.showWaitingMessage(googleAccountBasedActivity, 0, "", false);
                    });
        }
    }

    /**
     * Signs the current account out, then opens the sign-in screen under
     * REQUEST_CODE_CHANGE_ACCOUNT; onActivityResult then calls signIn.
     */
    protected void changeAccount() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE))
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(googleAccountBasedActivity, gso);
        // signOut is started but not awaited before the sign-in intent is launched.
        mGoogleSignInClient.signOut();
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_CHANGE_ACCOUNT);
    }
}
