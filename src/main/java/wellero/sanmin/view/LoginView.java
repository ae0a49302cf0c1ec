/*
 * Builds a full-screen login overlay: transparent touch areas sit at fixed design positions over a
 * background image, and a password login or Google login is sent to the server's api/User
 * endpoint. The login area checks the input and the network, shows a waiting message, and runs
 * login on a worker thread with isTeacher true. The student area sets isTeacher false and starts
 * the Google sign-in intent instead. login writes its outcome into the static GlobalSetting
 * fields, posts dialogs and view changes back to the UI thread, and saves or erases the
 * credentials that show() later refills. The context must be an Activity, and a MainActivity once
 * login succeeds.
 */
package wellero.sanmin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import wellero.sanmin.activity.MainActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Record.LogRecord;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.Web.JSONOperation;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.UnitOperation;
import jalsanor.hamastars.ebook.utility.Utility;

import static jalsanor.hamastars.ebook.Loader.Config.HOST_URL;
import static jalsanor.hamastars.ebook.utility.GlobalSetting.Account;
import static jalsanor.hamastars.ebook.utility.GlobalSetting.PassWord;
import static jalsanor.hamastars.ebook.utility.GlobalSetting.UserName;
import static jalsanor.hamastars.ebook.utility.GlobalSetting.isLogIn;
import static jalsanor.hamastars.ebook.utility.GlobalSetting.loginToken;

public class LoginView extends RelativeLayout { //登入畫面
    private static final String TAG = "LoginView";
    private Context context = null;
    private float scaledRatio = 1.0f;
    /**
     * Self reference that show() and hide() use to change this view's own visibility and z-order.
     */
    private LoginView loginView = null;
    private SharedPreferences sharedPreferences = null;

    private RelativeLayout teacherRoleArea = null;
    private RelativeLayout studentRoleArea = null;
    private RelativeLayout teacherLoginLayout = null;
    private EditText accountEditText = null;
    private EditText passwordEditText = null;
    private RelativeLayout accountRememberBox = null;
    private RelativeLayout accountRememberCheck = null;
    private RelativeLayout forgetPassword = null;
    private RelativeLayout loginButton = null;
    private RelativeLayout backButton = null;
    /**
     * Whether the remember-me box is checked. show() sets it true when an account is saved, the
     * box toggles it, and only a successful password login reads it, to decide whether to save or
     * erase the stored credentials.
     */
    private boolean isAccountRemember = false;

    /**
     * Consecutive password rejections that came with a ForgetPW link, counted for the account held
     * in errorPWDAccount; a successful login resets both fields.
     */
    private int errorPWDCount = 0;
    private String errorPWDAccount = "";

    public LoginView(Context context) {
        super(context);
        this.context = context;
        loginView = this;
        CheckDeviceLayout.getDeviceSize(context);
        // Every size and margin below is a pixel value on a 2367-pixel-high design, multiplied by
        // this ratio; for example, a 1183-pixel-high screen gives about 0.4998, so the 1333-wide
        // panel becomes 666 pixels.
        this.scaledRatio = (float) Config.ScreenHeight / 2367.0f;
        sharedPreferences = context.getSharedPreferences(Config.sharedPreferenceName,
                context.MODE_PRIVATE);
        this.setBackgroundColor(Color.parseColor("#e4f1fe"));
        // An empty click listener makes the overlay clickable, so taps on blank parts of it are
        // consumed and do not reach the views underneath.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A long press shows the app's version name, plus the user name and account when logged
        // in; returning true consumes the press so no click follows it.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    String message = "APP Version: " + version;
                    if(isLogIn)
                        message += "\nUser: " + UserName + "\nUserID: " + Account;
                    builder.setMessage(message);
                    builder.setNeutralButton("確定", null);
                    builder.show();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        // The centred panel is 1333 design pixels wide and as tall as the screen; every control
        // below is a child of it, placed by margins over the matching spot in the teacherLogin.png
        // image.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) ((float) 1333.0f * scaledRatio), Config.ScreenHeight);
        layoutParams.addRule(CENTER_HORIZONTAL);
        teacherLoginLayout = new RelativeLayout(context);
        teacherLoginLayout.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "loginView" + File.separator + "teacherLogin.png")));
        teacherLoginLayout.setLayoutParams(layoutParams);
        this.addView(teacherLoginLayout);
        // The field has no background or padding, so only the image behind it shows; a text size
        // of 70 design pixels is converted to sp so the text scales with the same ratio.
        accountEditText = new EditText(context);
        accountEditText.setHintTextColor(Color.LTGRAY);
        accountEditText.setBackground(null);
        accountEditText.setGravity(Gravity.CENTER_VERTICAL);
        accountEditText.setPadding(0, 0, 0, 0);
        accountEditText.setTextSize(UnitOperation.pixel2Sp(context, (float) 70.0f * scaledRatio));
        layoutParams = new RelativeLayout.LayoutParams((int) ((float) 700.0f * scaledRatio), (int) (120.0f * scaledRatio));
        layoutParams.topMargin = (int) ((float) 980.0f * scaledRatio);
        layoutParams.leftMargin = (int) ((float) 400.0f * scaledRatio);
        accountEditText.setLayoutParams(layoutParams);
        teacherLoginLayout.addView(accountEditText);
        passwordEditText = new EditText(context);
        // Masks the typed password.
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEditText.setHintTextColor(Color.LTGRAY);
        passwordEditText.setBackground(null);
        passwordEditText.setGravity(Gravity.CENTER_VERTICAL);
        passwordEditText.setPadding(0, 0, 0, 0);
        passwordEditText.setTextSize(UnitOperation.pixel2Sp(context, (float) 70.0f * scaledRatio));
        layoutParams = new RelativeLayout.LayoutParams((int) ((float) 700.0f * scaledRatio), (int) (120.0f * scaledRatio));
        layoutParams.topMargin = (int) ((float) 1180.0f * scaledRatio);
        layoutParams.leftMargin = (int) ((float) 400.0f * scaledRatio);
        passwordEditText.setLayoutParams(layoutParams);
        teacherLoginLayout.addView(passwordEditText);
        // An invisible hit area over the remember-me label; the check mark added next is the only
        // thing showing its state.
        accountRememberBox = new RelativeLayout(context);
        layoutParams = new RelativeLayout.LayoutParams((int) (300.0f * scaledRatio), (int) ((float) 90.0f * scaledRatio));
        layoutParams.topMargin = (int) (1375.0f * scaledRatio);
        layoutParams.leftMargin = (int) ((float) 175.0f * scaledRatio);
        accountRememberBox.setLayoutParams(layoutParams);
        accountRememberBox.setOnClickListener(rememberAccountClick);
        teacherLoginLayout.addView(accountRememberBox);
        accountRememberCheck = new RelativeLayout(context);
        accountRememberCheck.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("answerhook.png")));
        layoutParams = new RelativeLayout.LayoutParams((int) (50.0f * scaledRatio), (int) ((float) 50.0f * scaledRatio));
        layoutParams.topMargin = (int) (1392.0f * scaledRatio);
        layoutParams.leftMargin = (int) ((float) 180.0f * scaledRatio);
        // The check mark starts hidden and becomes visible through show() or a click on the
        // remember-me area.
        accountRememberCheck.setVisibility(View.GONE);
        accountRememberCheck.setLayoutParams(layoutParams);
        teacherLoginLayout.addView(accountRememberCheck);
        forgetPassword = new RelativeLayout(context);
        layoutParams = new RelativeLayout.LayoutParams((int) (260.0f * scaledRatio), (int) ((float) 90.0f * scaledRatio));
        layoutParams.topMargin = (int) (1375.0f * scaledRatio);
        layoutParams.leftMargin = (int) ((float) 890.0f * scaledRatio);
        forgetPassword.setLayoutParams(layoutParams);
        forgetPassword.setOnClickListener(forgetPasswordClick);
        teacherLoginLayout.addView(forgetPassword);
        loginButton = new RelativeLayout(context);
        layoutParams = new RelativeLayout.LayoutParams((int) ((float) 975.0f * scaledRatio), (int) (140.0f * scaledRatio));
        layoutParams.topMargin = (int) (1585.0f * scaledRatio);
        layoutParams.leftMargin = (int) ((float) 175.0f * scaledRatio);
        loginButton.setLayoutParams(layoutParams);
        loginButton.setOnClickListener(loginClick);
        teacherLoginLayout.addView(loginButton);
        // Top-left back area, 100 design pixels square, which finishes the hosting activity.
        backButton = new RelativeLayout(context);
        layoutParams = new RelativeLayout.LayoutParams((int) (100.0f * scaledRatio), (int) ((float) 100.0f * scaledRatio));
        layoutParams.topMargin = (int) ((float) 110.0f * scaledRatio);
        layoutParams.leftMargin = (int) ((float) 60.0f * scaledRatio);
        backButton.setLayoutParams(layoutParams);
        backButton.setOnClickListener(backClick);
        teacherLoginLayout.addView(backButton);
        // The student entry has its own image and is as wide as the login area, 280 design pixels
        // below it.
        studentRoleArea = new RelativeLayout(context);
        studentRoleArea.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "loginView" + File.separator + "studentSelection.png")));
        layoutParams = new RelativeLayout.LayoutParams((int) ((float) 975.0f * scaledRatio), (int) (140.0f * scaledRatio));
        layoutParams.topMargin = (int) (1865.0f * scaledRatio);
        layoutParams.leftMargin = (int) ((float) 175.0f * scaledRatio);
        studentRoleArea.setLayoutParams(layoutParams);
        studentRoleArea.setOnClickListener(studentSelectionClick);
        teacherLoginLayout.addView(studentRoleArea);
    }

    /**
     * If an account is saved, both fields are refilled and the box is checked. If the saved
     * account is empty, the fields and the check state stay as they were.
     */
    public void show() {
        if (!sharedPreferences.getString("account", "").equals("")) {
            accountEditText.setText(sharedPreferences.getString("account", ""));
            passwordEditText.setText(sharedPreferences.getString("password", ""));
            accountRememberCheck.setVisibility(View.VISIBLE);
            isAccountRemember = true;
        }

        loginView.setVisibility(View.VISIBLE);
        // Raises the overlay above its siblings in the parent layout so it covers the main screen.
        loginView.bringToFront();
    }

    public void hide() {
        loginView.setVisibility(View.GONE);
    }

    private OnClickListener backClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finishes only when the context is an Activity; any other context makes the tap do
            // nothing.
            if (context instanceof Activity)
                ((Activity) context).finish();
        }
    };

    private OnClickListener studentSelectionClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Set before sign-in so the rest of the app treats the user as a student while the
            // Google flow runs.
            GlobalSetting.isTeacher = false;
            googleSignIn();
        }
    };

    private OnClickListener loginClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The typed values are copied into the shared globals and the token is cleared before
            // validation, so even a rejected attempt overwrites them.
            Account = accountEditText.getText().toString();
            PassWord = passwordEditText.getText().toString();
            loginToken = "";
            // Both fields must be non-empty; otherwise a dialog asks for the account and password.
            if (!Account.equals("") && !PassWord.equals("")) {
                if(!Utility.isConnectingToNetwork(context))//無網路
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("錯誤");
                    builder.setMessage("目前無網路連線！");
                    builder.setNeutralButton("確定", null);
                    builder.show();
                }
                else {
                    // The waiting message shown here is dismissed inside login, which calls
                    // showWaitingMessage with 0 in each of its three result branches.
                    Utility.showWaitingMessage(context, 1, "登入中，請稍候...", false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // login makes blocking HTTP calls, so it runs off the UI thread. The
                            // flags mean a password login, always as a teacher.
                            login(false, true, null);
                        }
                    }).start();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("錯誤");
                builder.setMessage("請輸入帳密");
                builder.setNeutralButton("確定", null);
                builder.show();
            }
        }
    };

    private OnClickListener rememberAccountClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the in-memory flag and the check mark change here; the saved credentials change
            // at the next successful password login.
            isAccountRemember = !isAccountRemember;
            if (isAccountRemember)
                accountRememberCheck.setVisibility(View.VISIBLE);
            else
                accountRememberCheck.setVisibility(View.GONE);
        }
    };

    private OnClickListener forgetPasswordClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the forgot-password page in whatever app handles ACTION_VIEW for the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://cloud.example/Account/ForgetPW"));
            context.startActivity(intent);
        }
    };

    private void googleSignIn() {
        // Signing out first clears the previously chosen Google account, so the sign-in intent
        // asks for an account again. The result comes back to the hosting Activity with request
        // code 1.
        GlobalSetting.googleSignInClient.signOut();
        Intent signInIntent = GlobalSetting.googleSignInClient.getSignInIntent();
        ((Activity)context).startActivityForResult(signInIntent, 1);
    }

    /**
     * Runs on a worker thread and blocks on two HTTP requests. A Google login needs a non-null
     * account, whose email replaces Account. A password login sends the Account and PassWord
     * globals. UI work is always posted with runOnUiThread.
     */
    public void login(boolean isGoogleLogin, boolean isTeacher, GoogleSignInAccount account) { //登入
        String url = HOST_URL + "api/User";
        GlobalSetting.isTeacher = isTeacher;
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (isGoogleLogin) { //Google登入
            Account = account.getEmail();
            params.put("userId", account.getEmail());
            params.put("googleToken", account.getIdToken());
        } else {
            params.put("userId", Account);
            params.put("password", PassWord);
        }

        // The request also carries the role, the app version ("error" if the package lookup fails)
        // and the Android release.
        params.put("isTeacher", isTeacher);
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "error";
        }

        params.put("version", version);
        params.put("os", "Android(" + Build.VERSION.RELEASE + ")");
        String result = JSONOperation.post(url, params);
        // One leading and one trailing quote are stripped, so a reply of "\"bearer abc\"" becomes
        // bearer abc; an empty reply goes to the failure branch at the end.
        if (result.startsWith("\""))
            result = result.substring(1);
        if (result.endsWith("\""))
            result = result.substring(0, result.length() - 1);
        if (!result.equals("")) {
            // An error reply is split on every space: index 1 is the message and index 2 an
            // optional link. For example, "ERROR msg link" gives ["ERROR", "msg", "link"].
            if (result.startsWith("ERROR") && result.contains(" ")) { //回傳錯誤
                Utility.showWaitingMessage(context, 0, "", false);
                // Copied into a final local so the UI-thread runnable can read it.
                final String message = result;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] resultSplit = message.split(" ");
                        // A teacher account that tried the student login gets a fixed dialog
                        // telling the user to log in as a teacher.
                        if (resultSplit.length >= 2 && resultSplit[1].equals("教師不可使用學生登入")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("錯誤");
                            builder.setMessage("此為教師帳號，請改用教師身分登入");
                            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        } else {
                            // Student errors show no dialog. When a link is present it is opened
                            // directly. In builds where MainActivity.canRelease is true,
                            // &src=android is appended when the message is 未加入會員. Any exception
                            // while opening the link is ignored.
                            if (!GlobalSetting.isTeacher) {
                                if (resultSplit.length >= 3) { //後端提供連結的情況
                                    try {
                                        String url = resultSplit[2];
                                        if (!url.equals("")) {
                                            if (MainActivity.canRelease) { //正式版才有
                                                if (resultSplit[1].equals("未加入會員"))
                                                    url = url + "&src=android";
                                            }
                                            Log.e("url", " " + url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(url));
                                            context.startActivity(intent);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                // Teacher errors show a dialog. When a link is offered, the dialog
                                // becomes a yes/no question whose positive button opens that link.
                                boolean showPositiveButton = false;
                                String message = "";
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("錯誤");
                                // The link's suffix picks the prompt: gmailbind asks to bind a
                                // Google account, ForgetPW counts password failures, addaccount
                                // offers registration, and anything else shows the server's
                                // message with a plain OK.
                                if (GlobalSetting.isTeacher && (resultSplit.length >= 3 && resultSplit[2].endsWith("gmailbind"))) {
                                    showPositiveButton = true;
                                    builder.setMessage("未綁定教學雲帳號，現在前往綁定Google帳號");
                                } else if (resultSplit.length >= 3 && resultSplit[2].endsWith("ForgetPW")) {
                                    showPositiveButton = true;
                                    // Starting from an empty errorPWDAccount, three rejections for
                                    // the same account give counts 1, 2 and 3, and the third
                                    // switches the dialog to the forgot-password question. A
                                    // rejection for a different account sets the count back to 1.
                                    if (!errorPWDAccount.equals("") && !errorPWDAccount.equals(Account))
                                        errorPWDCount = 1;
                                    else {
                                        errorPWDAccount = Account;
                                        errorPWDCount = errorPWDCount + 1;
                                    }
                                    message = resultSplit[1];
                                    builder.setMessage(message);
                                    if (errorPWDCount >= 3) {
                                        message = "密碼錯誤，您是否要前往忘記密碼頁進行帳號密碼取回?";
                                        builder.setMessage(message);
                                    } else {
                                        // Below three failures the link is blanked in resultSplit,
                                        // which the button listener below captures, so OK only
                                        // closes the dialog.
                                        resultSplit[2] = "";
                                        showPositiveButton = false;
                                    }
                                } else if (resultSplit.length >= 3 && resultSplit[2].endsWith("addaccount")) {
                                    showPositiveButton = true;
                                    builder.setMessage("查無帳號，是否要前往註冊頁面?");
                                } else
                                    builder.setMessage(resultSplit[1]);

                                String buttonMessage;
                                if (showPositiveButton)
                                    buttonMessage = "是";
                                else
                                    buttonMessage = "確定";
                                builder.setPositiveButton(buttonMessage, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The link is read when the button is pressed, so the
                                        // blanking above already applies; the release-build
                                        // &src=android rule matches the student branch.
                                        if (resultSplit.length >= 3) { //後端提供連結的情況
                                            try {
                                                String url = resultSplit[2];
                                                if (!url.equals("")) {
                                                    if (MainActivity.canRelease) { //正式版才有
                                                        if (resultSplit[1].equals("未加入會員"))
                                                            url = url + "&src=android";
                                                    }
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(url));
                                                    context.startActivity(intent);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });
                                if (showPositiveButton) {
                                    // A "No" button is added only when the positive button offers
                                    // a link.
                                    builder.setNeutralButton("否", null);
                                }
                                builder.show();
                            }
                        }
                    }
                });
            } else { //登入成功
                // Success clears the failure counter. The token is the reply without its "bearer "
                // prefix and any remaining quotes; for example, bearer xyz gives xyz.
                errorPWDCount = 0;
                errorPWDAccount = "";
                loginToken = result.replace("bearer ", "").replace("\"", "");
                // Only password logins touch the saved credentials; a Google login leaves them as
                // they were. commit writes synchronously, which is acceptable on this worker
                // thread.
                if (!isGoogleLogin) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (isAccountRemember) {
                        editor.putString("account", Account);
                        editor.putString("password", PassWord);
                        editor.commit();
                    } else
                        editor.remove("account").remove("password").commit();
                }

                //取得使用者資料
                HashMap<String, String> headerMap = new HashMap<>();
                // The stripped token is sent as the Authorization header to fetch the current
                // user.
                headerMap.put("Authorization", loginToken);
                String userUrl = HOST_URL + "api/User/current";
                HttpClient httpClient = new HttpClient(userUrl, headerMap);
                String userResult = httpClient.getResult();
                // The name is cleared before parsing, so a failed or malformed reply leaves it
                // empty instead of keeping a previous user's name.
                UserName = "";
                try {
                    JSONObject json = new JSONObject(userResult);
                    UserName += json.getString("name");
                } catch (Exception e) {
                    DebugMessage.errorLog(TAG, "OnClickListener.onClick", "Exception: " + e.toString());
                }
                Utility.showWaitingMessage(context, 0, "", false);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the typed credentials, marks the session as logged in, and shows
                        // MainActivity's account button only for students, before loading the
                        // phone page.
                        accountEditText.setText("");
                        passwordEditText.setText("");
                        isLogIn = true;
                        if (GlobalSetting.isTeacher) { //教師登入
                            ((MainActivity) context).accountButton.setVisibility(View.GONE);
                        } else //學生登入
                            ((MainActivity) context).accountButton.setVisibility(View.VISIBLE);

                        ((MainActivity) context).showName();
                        ((MainActivity) context).loadWebPage(HOST_URL + "phone.html");

                        // The log upload runs here on the UI thread; updateNewsIcon gets its own
                        // thread.
                        LogRecord.uploadLog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) context).updateNewsIcon();
                            }
                        }).start();
                        // The overlay is hidden only after MainActivity has been updated.
                        hide();
                    }
                });
            }
        } else { //登入失敗
            // An empty reply is treated as a plain failure with a generic dialog.
            Utility.showWaitingMessage(context, 0, "", false);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("錯誤");
                    builder.setMessage("登入失敗");
                    builder.setNeutralButton("確定", null);
                    builder.show();
                }
            });
        }
        // Reached after every reply type, so the Google client is signed out after password logins
        // as well as Google logins.
        GlobalSetting.googleSignInClient.signOut();
    }
}
