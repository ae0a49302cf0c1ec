/*
 * Builds the app's home screen: a top bar with the logo, a greeting and a scrolling row of
 * buttons, with a web page view beneath it. On create it asks for any missing runtime permissions.
 * It then runs initial(), which fills the shared Config and GlobalSetting state, sizes everything
 * from the screen, and checks the installed version against the server on a background thread
 * before startBuild() makes the UI. startBuild() ends by calling logout(), so the login view shows
 * first. A recursive background loop polls the news endpoint every ten seconds to switch the news
 * icon.
 */
package wellero.sanmin.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import wellero.sanmin.view.LoginView;
import wellero.sanmin.view.MainButton;
import wellero.sanmin.view.WebPageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import jalsanor.hamastars.ebook.Dropbox.DropboxClientFactory;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.UnitOperation;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.GuideView;

public class MainActivity extends Activity {

	private final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Held so the anonymous listeners, dialogs and threads below can use the activity as their
	 * context without qualifying this.
	 */
	private MainActivity mainActivity = null;
	private RelativeLayout mainLayout = null;
	private LinearLayout topBarView = null;
	private RelativeLayout logoView = null;
	private TextView userText = null;
	private MainButton bookStoreButton = null;
	private MainButton bookcaseButton = null;
	private MainButton newsButton = null;
	private MainButton guideButton = null;
	public MainButton accountButton = null;
	private MainButton logoutButton = null;
	private Drawable noNewsIcon = null;
	private Drawable hasNewsIcon = null;
	private HttpClient newsHttpClient = null;
	/**
	 * Request headers for the news endpoint, shared by updateNewsIcon and the news button's
	 * thread. Whichever runs first creates the map with the current login token; logout sets it
	 * back to null so the next login's token is picked up.
	 */
	private HashMap<String, String> getNewsStateParams = null;
	private LoginView loginView = null;
	private WebPageView webPageView = null;
	private GuideView guideView = null;

	private int buttonWidth = 210;

	/**
	 * Computed once in initial() and used as the multiplier for nearly every pixel size in
	 * startBuild().
	 */
	public static float scaledRatio = 1.0f;
	public static float textSize = 14.0f;
	public static boolean canRelease = true;

	private String GOOGLE_ID_TOKEN = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
	public static final int GOOGLE_SIGN_IN = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mainActivity = this;
		// Runtime permissions exist only from API 23, so older devices go straight to initial().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> list = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
				list.add(Manifest.permission.ACCESS_NETWORK_STATE);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
				list.add(Manifest.permission.INTERNET);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
				list.add(Manifest.permission.GET_ACCOUNTS);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
				list.add(Manifest.permission.CAMERA);
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
				list.add(Manifest.permission.RECORD_AUDIO);
			// Only missing permissions are requested. onRequestPermissionsResult then calls
			// initial() whatever the user chose, so the screen is built even if a permission is
			// denied.
			if (list.size() > 0) {
				String[] temp = new String[list.size()];
				for (int i = 0; i < list.size(); ++i)
					temp[i] = list.get(i);
				ActivityCompat.requestPermissions(this, temp, 0);
			} else
				initial();
		} else
			initial();
	}

	/**
	 * Must run before startBuild: it sets Config screen size, paths, the database and scaledRatio,
	 * which the layout code reads.
	 */
	private void initial() {
		int[] screenSize = Utility.getScreenSize(this);
		Config.ScreenWidth = screenSize[0];
		Config.ScreenHeight = screenSize[1];
		// initApplication has to come first, because initPath builds its folders from
		// Config.SDCardRoot and Config.ModifyRootDirectoryPath, which it sets.
		initApplication();
		initPath();
		Utility.initSQLite(this, false, Config.dbName);
		new CheckDeviceLayout(this);
		double ratioByDpi = CheckDeviceLayout.scaledRatioByDpi();
		double deviceSize = CheckDeviceLayout.getDeviceSize(this);
		// Scaled ratio is the DPI ratio times device size over ten; for example a DPI ratio of 2.0
		// on a device size of 5.0 gives 1.0, and on 7.0 gives 1.4.
		scaledRatio = (float) (ratioByDpi * deviceSize / 10.0);
		textSize = UnitOperation.pixel2Sp(this, scaledRatio * 24.0f);
		// Compound assignment truncates back to int, so 210 at ratio 1.4 becomes 294.
		buttonWidth *= scaledRatio;

		// check version
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Network and JSON work run off the UI thread; every result path ends in build(),
				// startBuild() or a dialog posted with runOnUiThread.
				try {
					PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
					String currentVersionInfo = packageInfo.versionName;
					// The reply is expected to be JSON with an optional "version" such as "1.2.3"
					// and an optional "deadline" timestamp.
					HttpClient httpClient = new HttpClient(Config.HOST_URL + "api/PCApp/version-android-info");
					String remoteVersionInfo = httpClient.getResult();
					String version = "";
					Date deadline = null;
					try {
						JSONObject jsonObject = new JSONObject(remoteVersionInfo);
						if (jsonObject.has("version"))
							version = jsonObject.getString("version");
						if (jsonObject.has("deadline")){
							String dateString = jsonObject.getString("deadline");
							// An unparseable deadline is swallowed and leaves deadline null, which
							// below counts as no grace period, so the update becomes mandatory.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.TAIWAN);
							try {
								deadline = formatter.parse(dateString);
							} catch (ParseException e) {
							}
						}

						// Each dotted part is weighted by a power of 100, so "1.2.3" becomes
						// 1*10000 + 2*100 + 3 = 10203. A missing or empty version makes parseInt
						// throw, and the outer catch then simply builds the screen.
						int currentVersion = 0;
						String[] currentVersionSplit = currentVersionInfo.split("[.]");
						for (int i = 0; i < currentVersionSplit.length; ++i) {
							currentVersion += Integer.parseInt(currentVersionSplit[i]) * Math.pow(100, currentVersionSplit.length - 1 - i);
						}
						int remoteVersion = 0;
						String[] remoteVersionSplit = version.split("[.]");
						for (int i = 0; i < remoteVersionSplit.length; ++i) {
							remoteVersion += Integer.parseInt(remoteVersionSplit[i]) * Math.pow(100, remoteVersionSplit.length - 1 - i);
						}
						// When the installed version is equal or newer, the UI is built with no
						// prompt.
						if (currentVersion >= remoteVersion){
							build();
						}
						else{
							final Date finalDeadline = deadline;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
									alertDialog.setTitle("有新版本可下載");
									// A deadline still in the future gives an optional update:
									// "yes" opens the store listing, "no" builds the screen.
									if (finalDeadline != null && finalDeadline.after(new Date())){
										alertDialog.setMessage("是否更新?");
										alertDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=wellero.sanmin&hl=zh_TW"));
												try {
													startActivity(intent);
												} catch (ActivityNotFoundException e) {
													new ToastMsg(mainActivity, Utility.getString("noActivity", "沒有適合的應用程式可開啟"));
												} catch (Exception e) {
													new ToastMsg(mainActivity, Utility.getString("openError", "開啟錯誤"));
												}
											}
										});
										alertDialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Already on the UI thread inside the dialog
												// callback, so startBuild is called directly instead
												// of through build().
												startBuild();
											}
										});
										alertDialog.show();
									}
									else {
										// With no deadline, or a deadline that has passed, the
										// dialog has only the update button, so startBuild is
										// never reached from here and the home screen is not
										// built.
										alertDialog.setMessage("若要使用此App你必須更新至最新版本");
										alertDialog.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=wellero.sanmin&hl=zh-TW"));
												try {
													startActivity(intent);
												} catch (ActivityNotFoundException e) {
													new ToastMsg(mainActivity, Utility.getString("noActivity", "沒有適合的應用程式可開啟"));
												} catch (Exception e) {
													new ToastMsg(mainActivity, Utility.getString("openError", "開啟錯誤"));
												}
											}
										});
										alertDialog.show();
									}
								}
							});
						}
					} catch (Exception e) {
						// Any failure while parsing or comparing versions falls back to building
						// the screen normally.
						build();
					}
				} catch (PackageManager.NameNotFoundException e) {
					build();
				}
			}
		}).start();
	}

	/**
	 * Lets the version-check thread hand the build to the UI thread, since startBuild creates and
	 * attaches views.
	 */
	private void build() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startBuild();
			}
		});
	}

	private void startBuild() {
		// The sign-in client is stored globally before anything else; logout(), which runs at the
		// end of this method, calls signOut on it.
		GlobalSetting.googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(GOOGLE_ID_TOKEN).requestEmail().build();
		GlobalSetting.googleSignInClient = GoogleSignIn.getClient(this, GlobalSetting.googleSignInOptions);
		SharedPreferences sharedPreferences = getSharedPreferences(Config.sharedPreferenceName, Activity.MODE_PRIVATE);
		// The first-open flag is written only after the download-log request returns. If the
		// package lookup fails, the flag stays missing and the log request is tried again on the
		// next build.
		if (!sharedPreferences.contains("firstTimeOpen")){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
						String currentVersionInfo = packageInfo.versionName;
						HttpClient httpClient = new HttpClient(Config.HOST_URL + "/api/PCApp/android-download-log" + "?version=" + currentVersionInfo);
						httpClient.getResult();
						SharedPreferences.Editor editor = getSharedPreferences(Config.sharedPreferenceName, Activity.MODE_PRIVATE).edit();
						editor.putBoolean("firstTimeOpen", false);
						editor.commit();
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
			}).start();
		}
		mainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams tempParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setLayoutParams(tempParams);
		setContentView(mainLayout);
		// ------------------topBarView----------------------------
		int topBarHeight = (int) (50 * CheckDeviceLayout.scaledRatioByDpi());
		// Bar height uses only the DPI ratio, while the widths inside the bar use scaledRatio.
		topBarView = new LinearLayout(this);
		topBarView.setOrientation(LinearLayout.HORIZONTAL);
		tempParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, topBarHeight);
		topBarView.setLayoutParams(tempParams);
		topBarView.setBackgroundColor(Color.parseColor("#08415c"));
		mainLayout.addView(topBarView);

		logoView = new RelativeLayout(this);
		LinearLayout.LayoutParams tempParams1 = new LinearLayout.LayoutParams((int) (120.12987f * scaledRatio), (int) (50 * scaledRatio));
		tempParams1.gravity = Gravity.CENTER_VERTICAL;
		logoView.setLayoutParams(tempParams1);
		// The logo bitmap is read from the app's assets through LoadAssetsImage.
		logoView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "logo.png")));
		topBarView.addView(logoView);

		// A long press shows the installed version name, plus the user name and account when
		// logged in; returning true consumes the press.
		logoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
					String versionString = packageInfo.versionName;
					AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
					versionString = "APP Version: " + versionString;
					if (GlobalSetting.isLogIn){
						String userInfo = "\nUser: " + GlobalSetting.UserName + "\nUserID: " + GlobalSetting.Account;
						versionString += userInfo;
					}
					dialog.setMessage(versionString);
					dialog.setNeutralButton("確定", null);
					dialog.show();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		userText = new TextView(this);
		userText.setText("您好");
		userText.setTextSize(textSize * 0.8f);
		userText.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams tempParams2 = new RelativeLayout.LayoutParams((int) (190 * scaledRatio), topBarHeight);
		tempParams2.leftMargin = (int) (10 * scaledRatio);
		userText.setLayoutParams(tempParams2);
		userText.setGravity(Gravity.CENTER_VERTICAL);
		topBarView.addView(userText);

		HorizontalScrollView scrollView = new HorizontalScrollView(this);
		// The button strip gets whatever width the logo and greeting leave, minus 385 scaled
		// pixels; for a 1080-pixel-wide screen at ratio 1.0 that is 695 pixels, and the strip
		// scrolls horizontally if the buttons need more.
		tempParams2 = new RelativeLayout.LayoutParams(Config.ScreenWidth - (int) (385 * scaledRatio), RelativeLayout.LayoutParams.MATCH_PARENT);
		tempParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		scrollView.setLayoutParams(tempParams2);
		topBarView.addView(scrollView);

		LinearLayout buttonContainer = new LinearLayout(this);
		buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(buttonContainer);

		bookStoreButton = new MainButton(this, "Sanmin" + File.separator + "mainButton" + File.separator + "bookStore.png", "Sanmin書城");
		// One params object with a right margin is shared by the first five buttons. Logout gets
		// its own params with no margin, so there is no gap after the last button.
		LinearLayout.LayoutParams tempParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		tempParams3.rightMargin = (int) (40 * scaledRatio);
		bookStoreButton.setLayoutParams(tempParams3);
		buttonContainer.addView(bookStoreButton);
		bookStoreButton.setOnClickListener(bookStoreClickEvent);

		bookcaseButton = new MainButton(this, "Sanmin" + File.separator + "mainButton" + File.separator + "bookcase.png", "個人書架");
		bookcaseButton.setLayoutParams(tempParams3);
		buttonContainer.addView(bookcaseButton);
		bookcaseButton.setOnClickListener(bookcaseClickEvent);

		noNewsIcon = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "mainButton" + File.separator + "news.png"));
		// Both news icons are loaded once here; updateNewsIcon and the news click swap between
		// them.
		hasNewsIcon = new BitmapDrawable(null, LoadAssetsImage.loadBitmap("Sanmin" + File.separator + "mainButton" + File.separator + "newsHasNew.png"));
		newsButton = new MainButton(this, "Sanmin" + File.separator + "mainButton" + File.separator + "news.png", "最新公告");
		newsButton.setLayoutParams(tempParams3);
		buttonContainer.addView(newsButton);
		newsButton.setOnClickListener(newsClickEvent);

		guideButton = new MainButton(this, "Sanmin" + File.separator + "mainButton" + File.separator + "guide.png", "操作手冊");
		guideButton.setLayoutParams(tempParams3);
		buttonContainer.addView(guideButton);
		guideButton.setOnClickListener(guideClickEvent);

		accountButton = new MainButton(this, "Sanmin" + File.separator + "mainButton" + File.separator + "account.png", "帳號管理");
		accountButton.setLayoutParams(tempParams3);
		buttonContainer.addView(accountButton);
		accountButton.setOnClickListener(accountClickEvent);

		logoutButton = new MainButton(this, "Sanmin" + File.separator + "mainButton" + File.separator + "logout.png", "登出");
		logoutButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		buttonContainer.addView(logoutButton);
		logoutButton.setOnClickListener(logoutClickEvent);

		webPageView = new WebPageView(this);
		// The web view takes the full screen width and every pixel below the top bar, pinned to
		// the bottom of the root layout.
		tempParams = new RelativeLayout.LayoutParams(Config.ScreenWidth, Config.ScreenHeight - topBarHeight);
		tempParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		webPageView.setLayoutParams(tempParams);
		mainLayout.addView(webPageView);

		// Starting through logout clears any earlier session and shows the login view, so the user
		// must sign in on every build.
		logoutClickEvent.onClick(null);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// logout() has just set isLogIn to false, so this starts the news poll only if the
				// login state is already true again by the time the thread checks it.
				if (GlobalSetting.isLogIn) {
					updateNewsIcon();
				}
			}
		}).start();
	}

	/**
	 * Runs on a background thread and blocks it: it fetches the news state, sleeps ten seconds,
	 * then calls itself again for as long as GlobalSetting.isLogIn stays true.
	 */
	public void updateNewsIcon() {
		if (GlobalSetting.currentActivity instanceof MainActivity) {
			// The request is skipped while another activity is in front (currentActivity is set in
			// onResume), but the sleep-and-repeat loop keeps going.
			if (getNewsStateParams == null) {
				getNewsStateParams = new HashMap<String, String>();
				getNewsStateParams.put("Authorization", GlobalSetting.loginToken);
			}
			newsHttpClient = new HttpClient(Config.HOST_URL + "api/News/new", getNewsStateParams);
			String result = newsHttpClient.getResult();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Any reply containing the text "true" shows the new-news icon. A null
						// reply or a failed icon lookup lands in the empty catch and leaves the
						// icon as it was.
						if (result.contains("true"))
							newsButton.getIconView().setBackground(hasNewsIcon);
						else
							newsButton.getIconView().setBackground(noNewsIcon);
					} catch (Exception e) {
					}
				}
			});
		}
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
		// After logout the flag is false, so the loop ends after its current sleep.
		if (GlobalSetting.isLogIn)
			updateNewsIcon();
	}

	/**
	 * Adds the login token, a phone flag and a root href as a query string that starts with "?",
	 * so the passed URL must not have its own query. For example, HOST_URL + "news" with token abc
	 * loads ...news?token=abc&isPhone=true&href=/.
	 */
	public void loadWebPage(String url) {
		String urlParameter = "?token=" + GlobalSetting.loginToken + "&isPhone=true" + "&href=/";
		webPageView.loadUrl(url + urlParameter);
	}

	/**
	 * Greets by name when GlobalSetting.UserName is non-empty; an empty name gives the plain
	 * greeting.
	 */
	public void showName() {
		if (!GlobalSetting.UserName.equals(""))
			userText.setText("您好，" + GlobalSetting.UserName);
		else
			userText.setText("您好");
	}

	/**
	 * Clears the in-memory login fields, ends the news poll by clearing isLogIn, removes the
	 * stored access token and user ID, and signs out of both clients before showing the login
	 * view.
	 */
	public void logout() {
		GlobalSetting.isLogIn = false;
		GlobalSetting.Account = "";
		GlobalSetting.PassWord = "";
		if (getNewsStateParams != null) {
			getNewsStateParams.clear();
		}
		// Clearing and dropping the header map makes the next news request rebuild it with the new
		// session's token.
		getNewsStateParams = null;
		SharedPreferences sharedPreferences = getSharedPreferences(Config.sharedPreferenceName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("dropboxAccessToken");
		editor.remove("dropboxUserID");
		// commit writes synchronously, so the removed keys are gone before the login view appears.
		editor.commit();
		DropboxClientFactory.logout();
		// Google sign out.
		GlobalSetting.googleSignInClient.signOut();

		// The login view is created and attached once and reused afterwards; handleSignInResult
		// depends on it existing, which the startup call to logout ensures.
		if (loginView == null) {
			loginView = new LoginView(mainActivity);
			loginView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			mainLayout.addView(loginView);
		}
		loginView.show();
	}

	/**
	 * Runs initial() whether or not the permissions were granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		initial();
	}

	@Override
	public void onResume() {
		super.onResume();
		// updateNewsIcon compares against this to decide whether to query the server.
		GlobalSetting.currentActivity = this;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the stored screen size is refreshed; views already laid out keep the sizes they
		// were given in startBuild.
		super.onConfigurationChanged(newConfig);
		int[] screenSize = Utility.getScreenSize(this);
		Config.ScreenWidth = screenSize[0];
		Config.ScreenHeight = screenSize[1];
	}

	/**
	 * Fills the global Config that the rest of the app reads: asset manager, API level, package
	 * name, platform, version, directory paths and strings.
	 */
	private void initApplication() {
		// read configure
		Config.assetManager = getAssets();
		// get os version for check
		Config.osVersion = Integer.valueOf(Build.VERSION.SDK);
		// get Package Name
		Config.PackageName = this.getPackageName();
		// From Android 10 the book root moves into the app's own external files folder. On older
		// versions SDCardRoot keeps whatever value Config already holds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String path = this.getExternalFilesDir("") + File.separator + "Sanmin" + File.separator;
			Config.SDCardRoot = new File(path);
		}
		// set platform Type
		Config.setPlatForm(Config.osVersion, this);
		// get Version
		Config.setVersion(this.getPackageName(), this);
		// get path
		Config.setDirectoryPath(this.getPackageName(), this);
		// set Strings
		Config.setStrings(this);
		// Depends on setDirectoryPath having run first, since it is built from
		// ModifyRootDirectoryPath.
		Config.RootDirectoryPath = Config.ModifyRootDirectoryPath + "/" + Config.defaultBookCaseCategoryType;
		// reset download queue
		if (DownloadQueue.downloadURLQueue != null)
			DownloadQueue.downloadURLQueue.clear();
		else
			DownloadQueue.downloadURLQueue = new ArrayList<>();

	}


	private OnClickListener bookStoreClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			loadWebPage(Config.HOST_URL + "phone.html");
		}
	};

	private OnClickListener bookcaseClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(mainActivity, FliperBookCase.class);
			mainActivity.startActivity(intent);
		}
	};

	private OnClickListener newsClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The icon is reset to "no news" at once instead of waiting for the next poll.
			loadWebPage(Config.HOST_URL + "news");
			newsButton.getIconView().setBackground(noNewsIcon);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Same lazy creation of the shared header map as in updateNewsIcon, since
					// either one may run first after login.
					if (getNewsStateParams == null) {
						getNewsStateParams = new HashMap<String, String>();
						getNewsStateParams.put("Authorization", GlobalSetting.loginToken);
					}
					newsHttpClient = new HttpClient(Config.HOST_URL + "api/News/new", getNewsStateParams);
					// The same endpoint is called as a POST and its reply is ignored.
					newsHttpClient.setPost();
					newsHttpClient.getResult();
				}
			}).start();
		}
	};

	private OnClickListener guideClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The guide view is created and attached once, then reused with a fresh image list on
			// each tap.
			if (guideView == null){
				guideView = new GuideView(mainActivity);
				mainLayout.addView(guideView);
			}
			// Teachers and students see a different first guide page, chosen by
			// GlobalSetting.isTeacher.
			List<String> imageList = new ArrayList<>();
			if (GlobalSetting.isTeacher)
				imageList.add("Sanmin" + File.separator + "guide" + File.separator + "main" + File.separator + "teacher" + File.separator + "01.png");
			else
				imageList.add("Sanmin" + File.separator + "guide" + File.separator + "main" + File.separator + "student" + File.separator + "01.png");
			guideView.setImageList(imageList);
			guideView.show();
		}
	};

	private OnClickListener accountClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Asks the server for an account-binding URL using the login token; an empty
					// reply means nothing is opened.
					HashMap<String, String> bindingParams = new HashMap<String, String>();
					bindingParams.put("Authorization", GlobalSetting.loginToken);
					HttpClient httpClient = new HttpClient(Config.HOST_URL + "api/User/bindingUrl", bindingParams);
					final String result = httpClient.getResult();
					if (!result.equals("")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// "&src=android" is appended, so the returned URL is expected
									// to already have a query string.
									intent.setData(Uri.parse(result + "&src=android"));
									startActivity(intent);
								} catch (Exception exception) {
									// If no app can open the URL, the URL is shown in a dialog
									// instead.
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
									alertDialog.setMessage("找不到對應的程式開啟\n" + result);
									alertDialog.setPositiveButton("確定", null);
									alertDialog.show();
								}
							}
						});
					}
				}
			}).start();
		}
	};

	private OnClickListener logoutClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			logout();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Google sign in
		if (requestCode == GOOGLE_SIGN_IN) {
			// Only the Google sign-in request code is handled, and a result that arrives while
			// already logged in is ignored.
			if (!GlobalSetting.isLogIn) {
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				handleSignInResult(task);
			}
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when sign-in failed, which skips the waiting message
			// and shows the error text instead.
			final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			Utility.showWaitingMessage(mainActivity, 1, "登入中，請稍候...", false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Login runs off the UI thread through the login view created by logout(),
					// passing the current teacher flag and the signed-in account.
					loginView.login(true, GlobalSetting.isTeacher, account);
				}
			}).start();
		} catch (ApiException e) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage("登入錯誤(" + e.toString() + ")");
			alertDialog.setNeutralButton("確定", null);
			alertDialog.show();
		}
	}


	// Create Directory
	private void initPath() {
		// Makes the root, Books, Download and Log folders under SDCardRoot; mkdirs also creates
		// any missing parents.
		File sanminDirectory = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath);
		File bookDirectory = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "Books");
		File downloadDirectory = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "Download");
		File logDirectory = new File(Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "Log");
		/*create directory*/
		if (!sanminDirectory.exists()) sanminDirectory.mkdirs();
		if (!bookDirectory.exists())	bookDirectory.mkdirs();
		if (!downloadDirectory.exists())	downloadDirectory.mkdirs();
		// The Download folder is emptied on every launch, so partial downloads from an earlier run
		// are not kept.
		FileOperation.delAllFileFromFolder(downloadDirectory.getAbsolutePath());
		if (!logDirectory.exists()) logDirectory.mkdirs();
	}

}
