/*
 * Logs the user in on a background thread and reports the result to the UI through Android
 * Handlers. start() shows a spinner dialog and runs the single login thread. When
 * Config.isWebAPIEnabled is set, the thread posts the credentials over HTTP and signals
 * apiHandler; otherwise it sends a UserData XML document through WebService, or does a local fake
 * check, and signals handler or the caller's outterhandler. The handlers dismiss the dialog, save
 * the account, stored password and ErrorCount in shared preferences, swap the registered
 * login/logout views, and may rewrite Config and GlobalSetting URLs for single sign-on. After a
 * failed login, the dialog's OK listener can wipe the books directory and finish the activity.
 */
package jalsanor.hamastars.ebook.Thread;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import jalsanor.hamastars.ebook.BookReadCount.CountController;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.Web.WebPage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.utility.WebService;

public class LoginThread {
    	private String DEV = "LoginThread";
    	/**
    	 * Set by enableDirectToURL; on a successful single-sign-on login it also wraps
    	 * GlobalSetting.webURL and opens WebPage.
    	 */
    	private boolean directToURLEnable = false;
    	ImageButton loginBtn,logoutBtn;
    	Button loginBtn1,logoutBtn1;
    	RelativeLayout loginBtn2,logoutBtn2;
    	/**
    	 * Used for dialogs, toasts and preferences; the failure OK listener and the direct-to-URL
    	 * path cast it to Activity, so in those paths it must be one.
    	 */
    	Context activity;
    	WebService webservice;
    	/**
    	 * If set before start, the non-API path sends its 1/0 result here, and handler only gets
    	 * -1, which matches no case and just dismisses the dialog.
    	 */
    	public Handler outterhandler;
    	/**
    	 * Static, so shared by all instances; handler sends it message 0 after each successful
    	 * non-API login.
    	 */
    	public static Handler pushNotificationHandler = null;
      	/**
      	 * When non-null and non-empty, this text is sent to the web service instead of the
      	 * generated UserData XML.
      	 */
      	public String loginInputStr = null;
    	private ProgressDialog dialog;
    	String URL;
	/**
	 * The dialog cannot be cancelled by the user, so only a handler's dismiss call closes it.
	 */
	public LoginThread(Context activity){
		this.activity = activity;
        this.dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(Utility.getString("loginpleasewait", "Loading..."));
	}
	public void enableDirectToURL(){
		directToURLEnable = true;
	}
	private Handler fliperCaseLoginHandler;
	public void setFliperCaseLoginHandler(Handler h){
		fliperCaseLoginHandler = h;
	}
	/**
	 * The login Thread is a field created once per instance, so start may be called only once; a
	 * second call makes Thread.start throw IllegalThreadStateException.
	 */
	public void start(){
		dialog.show();
		login.start();
	}
	/**
	 * Any of the three view pairs may be registered; on success each pair with both members
	 * non-null has login hidden and logout shown.
	 */
	public void setView(ImageButton loginBtn,ImageButton logoutBtn){
		this.loginBtn = loginBtn;
		this.logoutBtn = logoutBtn;
	}
	public void setView(Button loginBtn1,Button logoutBtn1){
		this.loginBtn1 = loginBtn1;
		this.logoutBtn1 = logoutBtn1;
	}
	public void setView(RelativeLayout loginBtn2,RelativeLayout logoutBtn2){
		this.loginBtn2 = loginBtn2;
		this.logoutBtn2 = logoutBtn2;
	}
	
	/**
	 * Runs off the UI thread, so every UI change goes through a handler message.
	 */
	private Thread login = new Thread(){
		public void run() {
			if(Config.isWebAPIEnabled){
				HttpPost httpRequest = new HttpPost(Config.loginURL);
			    List <NameValuePair> params = new ArrayList<NameValuePair>(); 
			    params.add(new BasicNameValuePair("userId", GlobalSetting.Account));
			    params.add(new BasicNameValuePair("password", GlobalSetting.PassWord)); 
			    try{ 
			    	//發出http請求
			    	httpRequest.setHeader("content-type", "application/json");
			    	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
			    	//取得http相應 
			    	HttpResponse httpResponse = ((HttpClient) new DefaultHttpClient()).execute(httpRequest);
			    	String result = EntityUtils.toString(httpResponse.getEntity());
			    	// A body containing both "code" and "message" keys counts as failure, anything
			    	// else as success; protocol, encoding and I/O exceptions also send what 0.
			    	if(result.contains("\"code\"")&&result.contains("\"message\"")){
			    		apiHandler.sendEmptyMessage(0);
			    	}else{
			    		GlobalSetting.isLogIn = true;
				    	//Bookstore URL Control
						if(!Config.bookstoreUrl.contains("v=m&token"))
						{
							// The token is the second space-separated word after quotes are
							// removed: body "Bearer abc" gives webpageUrl + "&v=m&token=abc". Once
							// bookstoreUrl holds "v=m&token" the rewrite is skipped, so later
							// logins do not append a second token.
							Config.bookstoreUrl = Config.webpageUrl+"&v=m&token="+result.replace("\"", "").split(" ")[1];
							GlobalSetting.webURL = Config.bookstoreUrl;
							Config.webpageUrl = Config.bookstoreUrl;
						}
						apiHandler.sendEmptyMessage(1);
		
			    	}
			    }catch(ClientProtocolException e){
			    	apiHandler.sendEmptyMessage(0);
			    } catch (UnsupportedEncodingException e) {
			    	apiHandler.sendEmptyMessage(0);
			    } catch (IOException e) {
			    	apiHandler.sendEmptyMessage(0);
			    }
			}else{
				WebService webservice = new WebService(Config.loginURL, Config.loginMethod);
				String inputStr = null;
				if (loginInputStr!=null&&!loginInputStr.equals("")) {
					inputStr = loginInputStr;
				}else
				inputStr = "<UserData>" + "<LoginID>"
						+ GlobalSetting.Account + "</LoginID>"
						+ "<PassWord>"
						+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)+ "</PassWord>"
						+ "<Token>" + "" + "</Token>" + "</UserData>";
				String Report;	
				// With Config.loginFake no network call is made; the report is "true" only for one
				// of two fixed account/password pairs.
				if(Config.loginFake){
					if((GlobalSetting.Account.equals("demoadmin")&&GlobalSetting.PassWord.equals("PASSWORD_PLACEHOLDER"))||(GlobalSetting.Account.equals("demoadmin2")&&GlobalSetting.PassWord.equals("PASSWORD_PLACEHOLDER_2")))
						Report = "true";
					else Report = "false";
				}else 
					Report = webservice.getWebServiceReportString("doc", inputStr);
				if(outterhandler!=null)Log.d(DEV, "outterhandler not null");
				Log.d(DEV, "Report = " + Report);
				
				// Only the exact strings "true", "success" or "1" count as success; anything else
				// goes to the failure branch.
				if(Report.equals("true") || Report.equals("success")|| Report.equals("1")){
					GlobalSetting.isLogIn = true;
					Log.d(DEV, "登入成功");
					Message msg = new Message();
					msg.what = 1;
					// The report rides along in obj, but handler's case 1 does not read it.
					msg.obj = Report;
					if(outterhandler!=null){
						// The caller gets the result and must handle it; handler only closes the
						// dialog here.
						handler.sendEmptyMessage(-1);
						outterhandler.sendMessage(msg);
					}else{
						handler.sendMessage(msg);
					}
					// Without outterhandler, handler's case 1 also sends this handler 3 or 4, so
					// it receives two messages.
					if(fliperCaseLoginHandler!=null)fliperCaseLoginHandler.sendEmptyMessage(3);
				}
				else{
					Log.d(DEV, "登入失敗");
					Message msg = new Message();
					msg.what = 0;
					if(outterhandler!=null){
						handler.sendEmptyMessage(-1);
						outterhandler.sendMessage(msg);
					}else{
						handler.sendMessage(msg);
					}
				}
			}
		}
	};
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs LoginThread; construct it on the main thread so these UI calls run there.
	 */
	private Handler apiHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			SharedPreferences.Editor editor = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit();
			// The API path does not count failures in ErrorCount; it only resets the count on
			// success when errorLoginLockDelete is set.
			if(msg.what == 0){
				Toast.makeText(activity, "帳號/密碼錯誤", Toast.LENGTH_SHORT).show();
			}else if(msg.what == 1){
				editor.putString("Account", GlobalSetting.Account);
				// Saves the CipherUtility stored form of the password, not the plain text.
				editor.putString("Password", CipherUtility.getStoredPassword(GlobalSetting.Account, GlobalSetting.PassWord));
				if(Config.errorLoginLockDelete){
					editor.putInt("ErrorCount", 0);
				}
				editor.commit();
				Toast.makeText(activity, "已登入", Toast.LENGTH_SHORT).show();
				if(loginBtn!=null&&logoutBtn!=null){
					loginBtn.setVisibility(View.GONE);
					logoutBtn.setVisibility(View.VISIBLE);
				}
				if(loginBtn1!=null&&logoutBtn1!=null){
					loginBtn1.setVisibility(View.GONE);
					logoutBtn1.setVisibility(View.VISIBLE);
				}
				if(loginBtn2!=null&&logoutBtn2!=null){
					loginBtn2.setVisibility(View.GONE);
					logoutBtn2.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	/**
	 * Handles results from the non-API path: 0 is failure, 1 is success, and -1 only dismisses the
	 * dialog.
	 */
	public Handler handler = new Handler() {  
  	    public void handleMessage(Message msg) {
  	   	   dialog.dismiss();
  	   	   SharedPreferences startReading = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
  	       SharedPreferences.Editor editor = startReading.edit();
  	       
  	       int type = 0;
  	  	   switch (msg.what) {  
  	  		   	case 0:
  	  		   		// Each failure adds one to the saved count, for example 2 becomes 3, which is
  	  		   		// the value loginFailedOkListener checks.
  	  		   		if(Config.errorLoginLockDelete){
  	  			   		int errorTime = startReading.getInt("ErrorCount", 0);
  	  			   		editor.putInt("ErrorCount", errorTime+1);
  	  			   		editor.commit();
  	  		   		}
  	  		   		
  	  		   		AlertMessage errorMessage = new AlertMessage(activity);
  	  				errorMessage.setTitle("帳號或密碼錯誤");
  	  				errorMessage.createAlertDialog();
  	  				// The alert cannot be cancelled, so the user must press OK, which runs
  	  				// loginFailedOkListener.
  	  				errorMessage.getAlertDialog().setPositiveButton(Config.StringsDic.get("okMsg"), loginFailedOkListener);		
  	  				errorMessage.getAlertDialog().setCancelable(false);
  	  				errorMessage.getAlertDialog().show();			
  	  				break;  
  	  		   	case 1:  
  	  		   		new ToastMsg(activity, Config.StringsDic.get("loginsuccess"));
	  		   		// type 0 means the same account and password as last saved; type 1 means
	  		   		// another user or a changed password, which later becomes fliper message 4
	  		   		// instead of 3.
	  		   		String accountPre = startReading.getString("Account", "");
	  		   		String passwordPre = startReading.getString("Password", "");
	  		   		String storedPassword = CipherUtility.getStoredPassword(GlobalSetting.Account, GlobalSetting.PassWord);
	  		   		if (GlobalSetting.Account.equals(accountPre)&&storedPassword.equals(passwordPre)) {
						type = 0;
					}else type = 1;
	  		   		editor.putString("Account", GlobalSetting.Account);
	  		   		editor.putString("Password", storedPassword);
	  		   		if(Config.errorLoginLockDelete){
	  		   			editor.putInt("ErrorCount", 0);	
	  		   		}
	  		   		editor.commit();
	  		   		
	  		   		GlobalSetting.isLogIn = true;
	  		   		if(pushNotificationHandler !=null)
						pushNotificationHandler.sendEmptyMessage(0);
	  		   		// Wraps the target in a singlesignon.aspx URL carrying the account and encoded
	  		   		// password. If it is already wrapped, ToURL takes the text after the last '=',
	  		   		// so "...&ToURL=x" yields "x" and wrappers do not nest.
	  		   		if (Config.isSinglesignonEnable) {
						if (!Config.webpageUrl.contains("singlesignon.aspx")) {
							Config.webpageUrl = Config.HOST_URL
									+ "singlesignon.aspx?UserID="
									+ GlobalSetting.Account + "&sPWD="
									+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)
									+ "&ToURL=" + Config.webpageUrl;
						}else{
							Config.webpageUrl = Config.HOST_URL
									+ "singlesignon.aspx?UserID="
									+ GlobalSetting.Account + "&sPWD="
									+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)
									+ "&ToURL=" + Config.webpageUrl.substring(Config.webpageUrl.lastIndexOf('=')+1);
							
						}
						// webURL is wrapped on every call, with no check for an existing wrapper.
						if (directToURLEnable) {
							GlobalSetting.webURL = Config.HOST_URL
									+ "singlesignon.aspx?UserID="
									+ GlobalSetting.Account + "&sPWD="
									+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)
									+ "&ToURL=" + GlobalSetting.webURL;
							// For this package the method returns here, which also skips the view
							// swap, the fliper message and the CountController start below.
							if(Config.PackageName.equals("jalsanor.conference"))return;
							Intent intent = new Intent();
							intent.setClass(activity, WebPage.class);
							((Activity) activity).startActivity(intent);
						}
  	   
  	  		   		}
  	  		   		if(loginBtn!=null&&logoutBtn!=null){
  	  		   			loginBtn.setVisibility(View.GONE);
  	  		   			logoutBtn.setVisibility(View.VISIBLE);
  	  		   		}
  	  		   		if(loginBtn1!=null&&logoutBtn1!=null){
  	  		   			loginBtn1.setVisibility(View.GONE);
  	  		   			logoutBtn1.setVisibility(View.VISIBLE);
  	  		   		}
  	  		   		if(loginBtn2!=null&&logoutBtn2!=null){
  	  		   			loginBtn2.setVisibility(View.GONE);
  	  		   			logoutBtn2.setVisibility(View.VISIBLE);
  	  		   		}
  	  		   		if(fliperCaseLoginHandler!=null){
  	  		   			if(type!=0)fliperCaseLoginHandler.sendEmptyMessage(4);
  	  		   			else fliperCaseLoginHandler.sendEmptyMessage(3);
  	  		   		}
  	  		   		// Starts CountController's clientServerWithoutResetLogin thread after each
  	  		   		// successful non-API login that reaches this line.
  	  		   		new CountController(activity).clientServerWithoutResetLogin.start();
  	  		   		break;  
  	  	   }
  	    }  
  	};
  	/**
  	 * Does something only when Config.errorLoginFinish is set, and then always finishes the
  	 * activity. Files are wiped only if errorLoginLockDelete is also set and ErrorCount is exactly
  	 * 3.
  	 */
  	DialogInterface.OnClickListener loginFailedOkListener = new DialogInterface.OnClickListener(){
  		public void onClick(DialogInterface dialog, int which) {
  		       	if(Config.errorLoginFinish){
  		        	if(Config.errorLoginLockDelete){
  			  	        SharedPreferences startReading = activity.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
  			  	       	int errorTime = startReading.getInt("ErrorCount", 0);
  			  	       	
  			  	       	File booksDirectory = new File(Config.SDCardRoot+File.separator+Config.NewRootDirectoryPath);
  			  	       	Log.d(DEV, "booksDirectory = "+booksDirectory.getAbsolutePath()+" errorTime = "+errorTime);
  			  	       	if(errorTime==3){
  		  	      			// Deletes the whole books directory on the third failure, then
  		  	      			// recreates it empty so later code still finds the path.
  		  	      			FileOperation.delFolder(booksDirectory.toString());
  		  	      			new ToastMsg(activity, Utility.getString("wrongInsertMsg", "輸入錯誤已達3次以上，檔案已被刪除"));
  		  		        	// 重建資料夾
  	  					    if (booksDirectory.exists() == false) {
  	  					    	new File(booksDirectory.toString()).mkdirs();
  	  					    	Log.d(DEV, "Create RootDirectory : " + booksDirectory.toString());
  	  					    }
  	  					    SharedPreferences.Editor editor = startReading.edit();        	 
  	  					    // Resets the count to 0 so the next three failures start a new cycle.
  	  					    editor.putInt("ErrorCount", 0);
  	  					    editor.commit();
  	  					    
  			  	       	}
  		      		}
  	        	((Activity) activity).finish();
  		        	
  	        }
  		}
  	};
}
