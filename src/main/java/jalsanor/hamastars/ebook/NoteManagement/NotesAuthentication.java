/*
 * Collects an account and password in a modal dialog and sends them, with a book file name, as an
 * XML string in a SOAP request to a configurable web service. On success the reply is saved to a
 * temporary file, parsed into a note list and handed to Main.controller. The OK button copies both
 * fields into GlobalSetting and starts a worker thread. That thread only posts numeric codes to
 * the main-thread handler, which shows or dismisses the spinner, parses the reply or shows a login
 * error. createDialog must run before show, and the second startAuthentication overload forwards
 * code 0 or 1 (with the raw reply) to a caller's own handler instead.
 */
package jalsanor.hamastars.ebook.NoteManagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.StringXMLParser;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.CustomEditText;

public class NotesAuthentication {

	private Context activity;
	/**
	 * Both fields are created in ViewBuild, so the OK listener, getaccEdit, getpassEdit and the
	 * not-logged-in branch of getPassString need createDialog to have run first.
	 */
	private CustomEditText accEdit,passEdit;
	
	
	NotesAuthentication authentication;
	
	public  AlertDialog.Builder builder;
	RelativeLayout view;
	/**
	 * Written by the worker thread and read by the handler's case 1; the literal "Error" marks a
	 * failed call because getWebServiceReport never returns null.
	 */
	String webServiceResult;
	
	String DEV = "Authentication";
	
	int labelWidth,labelHeight;
	int editWidth,editHeight;
	int labelTextSize, editTextSize;
	int lineGap;
	
	/**
	 * Passed to HttpTransportSE as its connection timeout for every request.
	 */
	private final int timeout = 5000;
	private final String NAMESPACE = "http://tempuri.org/";
	/**
	 * These three default from Config (the SOAP action defaults to the URL itself) and can be
	 * replaced through initialParams before a request is sent.
	 */
	private String URL = Config.noteListURL;
	private String MemberLogin_SOAP_ACTION = Config.noteListURL;
	private String SetRegistrationExtension_METHOD_NAME = Config.noteListMethod;
	private SoapObject request;
	/**
	 * Fixed pixel width given to the dialog's outer layout in ViewBuild.
	 */
	private final int windowWidth = 400;
	private ProgressDialog progressDialog = null;
	private List<Object> noteList;
	
	/**
	 * 使用者登入後 傳送給webService的字串
	 * 帳號 + 密碼 + 裝置 + 書名
	 */
	private String passString;
	
	/**
	 * Storing the typed values in GlobalSetting first matters when isLogIn is already true,
	 * because getPassString then builds the request from GlobalSetting rather than from the
	 * fields.
	 */
	public DialogInterface.OnClickListener OK = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			Log.d(DEV,"click OK");
			GlobalSetting.Account = accEdit.getText().toString();
			GlobalSetting.PassWord = passEdit.getText().toString();
			parserData();
		}
	};
	
	/**
	 * Dropping the builder means show cannot be called again until createDialog rebuilds it.
	 */
	public DialogInterface.OnClickListener Cancle = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			Log.d(DEV,"click Cancle");
			builder = null;
		}
	};
	
	public NotesAuthentication(Context ctx)
	{
		this.activity = ctx;
		this.authentication = this;
		// Build.VERSION.SDK is a string, so it is parsed; values above 10 pick the first size set.
		int SDKVersion = Integer.valueOf(Build.VERSION.SDK).intValue();
		if(SDKVersion > 10)
		{
			labelWidth = 60;
			labelHeight = 40;
			editWidth = 230;
			editHeight = 40;
			labelTextSize = 20;
			editTextSize = 15;
			lineGap = 5;
		}
		else
		{
			labelWidth = 80;
			labelHeight = 40;
			editWidth = 150;
			editHeight = 50;
			labelTextSize = 15;
			editTextSize = 12;
			lineGap = 5;
		}
		
		// Built once and reused: the worker threads post 101 to show it and 100, 1 or 0 to dismiss
		// it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(Utility.getString("loadingpleasewait","載入中，請稍候！"));
	}
	
	/**
	 * getWebServiceReport reads these fields at call time, so this must run before
	 * startAuthentication to take effect.
	 */
	public void initialParams(String URL,String soapAction,String methodName)
	{
		this.URL = URL;
		this.MemberLogin_SOAP_ACTION = soapAction;
		this.SetRegistrationExtension_METHOD_NAME = methodName;
		Log.d(DEV,"WebService URL = "+this.URL);
		Log.d(DEV,"WebService METHOD = "+this.SetRegistrationExtension_METHOD_NAME);
	}
	
	public void createDialog()
	{
		// Not cancelable, so the dialog closes only through the OK or Cancel button.
		builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		ViewBuild();
	}
	
	public void ViewBuild()   
	{ 
		LinearLayout allLinear = new LinearLayout(activity);
		LinearLayout.LayoutParams allLinearParams = new LinearLayout.LayoutParams(windowWidth,LinearLayout.LayoutParams.WRAP_CONTENT);
		allLinear.setOrientation(LinearLayout.VERTICAL);		
		allLinear.setLayoutParams(allLinearParams);
		
		LinearLayout linear1 = new LinearLayout(activity);
		LinearLayout linear2 = new LinearLayout(activity);
		linear1.setOrientation(LinearLayout.HORIZONTAL);
		linear2.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView textAccView = new TextView(activity);
		textAccView.setText("  "+Config.StringsDic.get("account")+"  ");
		textAccView.setTextSize(20);
		textAccView.setSingleLine(true);
		textAccView.setEllipsize(TextUtils.TruncateAt.END);
		textAccView.setGravity(Gravity.CENTER_VERTICAL);
		textAccView.setPadding(5, 5, 5, 5);
		LinearLayout.LayoutParams accLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		accEdit = new CustomEditText(activity);
		accEdit.setTextSize(15);
		accEdit.setPadding(5, 5, 5, 5);
		// Prefilling from GlobalSetting shows the last entered account and password again when the
		// dialog is rebuilt.
		accEdit.setText(GlobalSetting.Account);
		linear1.addView(textAccView,accLayoutParam);
		linear1.addView(accEdit,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		
		TextView textPassView = new TextView(activity);
		textPassView.setText("  "+Config.StringsDic.get("password")+"  ");
		textPassView.setTextSize(20);
		textPassView.setSingleLine(true);
		textPassView.setEllipsize(TextUtils.TruncateAt.END);
		textPassView.setGravity(Gravity.CENTER_VERTICAL);
		textPassView.setPadding(5, 5, 5, 5);
		LinearLayout.LayoutParams passLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		passEdit = new CustomEditText(activity);
		passEdit.setTextSize(15);
		passEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passEdit.setText(GlobalSetting.PassWord);
		passEdit.setPadding(5, 5, 5, 5);
		linear2.addView(textPassView,passLayoutParam);
		linear2.addView(passEdit,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		allLinear.addView(linear1);
		allLinear.addView(linear2);
		
		builder.setView(allLinear);
		
		builder.setPositiveButton(Config.StringsDic.get("okMsg"), OK);
		builder.setNegativeButton(Config.StringsDic.get("cancelMsg"), Cancle);
	}
	
	/**
	 * Runs the no-argument startAuthentication, so the reply is handled by this class's own
	 * handler.
	 */
	public void parserData()
	{
		startAuthentication();
	}
	
	/**
	 * The internal handler gets only 101 and 100 here, so no file is written or parsed; the
	 * caller's handler receives 0 on failure or 1 with the raw reply in msg.obj.
	 */
	public void startAuthentication(final Handler outterHandler,final String fileName)
	{
		new Thread (new Runnable () { 
                public void run () { 
                	// 101: show progress, 100: dismiss progress
                	handler.sendEmptyMessage(101);
                	webServiceResult = getWebServiceReport(fileName);
                	DebugMessage.informationLog(DEV, "startAuthentication", "webServiceResult="+webServiceResult);
                	handler.sendEmptyMessage(100);
                	if(webServiceResult.equals("Error"))
                	{
                		outterHandler.sendEmptyMessage(0);
                	}
                	else
                	{
	            		Message reviewMsg = new Message();
						reviewMsg.what = 1;
						reviewMsg.obj = webServiceResult;
						outterHandler.sendMessage(reviewMsg);
                	}
                } 
            }).start(); 
	}
	
	/**
	 * An empty file name makes getPassString derive one from the target directory; cases 1 and 0
	 * of the handler both dismiss the spinner, so no separate 100 is posted.
	 */
	public void startAuthentication()
	{
		new Thread (new Runnable () { 
            public void run () { 
            	handler.sendEmptyMessage(101);
            	webServiceResult =  getWebServiceReport("");
            	Log.d(DEV,"webServiceResult="+webServiceResult);
            	if(webServiceResult.equals("Error"))
            	{
            		handler.sendEmptyMessage(0);
            	}
            	else
            	{
            		Message reviewMsg = new Message();
					reviewMsg.what = 1;
					reviewMsg.obj = webServiceResult;
					handler.sendMessage(reviewMsg);
            	}
            } 
        }).start(); 
	}
	/**
	 * Sends one property named "doc" holding the XML from getPassString in a SOAP 1.1 envelope;
	 * every exception is logged and swallowed, leaving Result null so the method returns "Error".
	 */
	private String getWebServiceReport(String fileName)
	{
		request = new SoapObject(NAMESPACE,SetRegistrationExtension_METHOD_NAME);
		request.addProperty("doc",getPassString(fileName));
		
		SoapSerializationEnvelope envelope= new SoapSerializationEnvelope(SoapEnvelope.VER11);
		  envelope.bodyOut = request;
		  // Makes ksoap2 serialize the request in the form ASP.NET web services expect.
		  envelope.dotNet = true;
		  envelope.setOutputSoapObject(request);

		  HttpTransportSE trans = new HttpTransportSE(URL,timeout);
		  SoapPrimitive Result = null;
		  try { 
			   trans.call(MemberLogin_SOAP_ACTION, envelope);
			   // A non-primitive response fails this cast, lands in the Throwable branch and
			   // yields "Error".
			   Result = (SoapPrimitive) envelope.getResponse();
			   Log.d(DEV, "Result ="+ Result);
		  } catch (IOException e) { 
			   e.printStackTrace();
			   Log.e(DEV, "IOException:"+e.toString());
		  } catch (XmlPullParserException e) {   
			   e.printStackTrace();
			   Log.e(DEV, "XmlPullParserException"+e.toString());
		  }catch (Throwable  e) {   
			  e.printStackTrace();
			  Log.e(DEV, "Throwable"+e.toString());
		  }
		  if (Result == null)
			  return "Error";
		  return Result.toString();
	}
	
	/**
	 * getPassString assigns passString on every path, so a value set here is replaced by the next
	 * request.
	 */
	public void setPassString(String pass)
	{
		passString = pass;
	}
	
	/**
	 * 取得使用者登入後 傳送給webService的字串
	 * 帳號 + 密碼 + 裝置 + 書名
	 */
	public String getPassString(String fileName)
	{
		// With an empty name the last path segment of the target directory plus ".apa" is used;
		// for example a target directory of /sdcard/books/abc gives abc.apa, and a path with no
		// slash is used whole because lastIndexOf returns -1.
		if(fileName.equals(""))
			fileName = Config.getTargetDirectoryPath().substring(Config.getTargetDirectoryPath().lastIndexOf("/")+1,Config.getTargetDirectoryPath().length())+".apa";
		// Once logged in, the request uses the GlobalSetting values; before that it reads the
		// dialog fields directly.
		if(GlobalSetting.isLogIn)
		{
			// Only when Config.isControlYuan is set does the XML carry an extra MAC element with
			// GlobalSetting.MacAddress.
			if(Config.isControlYuan)
				passString = "<Book><Account>"+GlobalSetting.Account+"</Account><PassWord>"+CipherUtility.getEncodePassword(GlobalSetting.PassWord)+"</PassWord><Device>apa</Device><MAC>"+GlobalSetting.MacAddress+"</MAC><FileName>"+fileName+"</FileName></Book>";
			else
				passString = "<Book><Account>"+GlobalSetting.Account+"</Account><PassWord>"+CipherUtility.getEncodePassword(GlobalSetting.PassWord)+"</PassWord><Device>apa</Device><FileName>"+fileName+"</FileName></Book>";
		}
		else
		{
			passString = "<Book><Account>"+accEdit.getText().toString()+"</Account><PassWord>"+CipherUtility.getEncodePassword(passEdit.getText().toString())+"</PassWord><Device>apa</Device><FileName>"+fileName+"</FileName></Book>";
		}
		
		DebugMessage.informationLog(DEV, "getPassString", "fileName="+fileName);
		return passString;
	}
	
	public String getaccEdit()
	{
		return accEdit.getText().toString();
	}
	
	public String getpassEdit()
	{
		return passEdit.getText().toString();
	}
	
	/**
	 * Requires createDialog to have built the builder and Cancel not to have cleared it.
	 */
	public void show()
	{
		builder.show();
	}
	
	// 0: connect error, 1: server data received, 100: dismiss progress, 101: show progress
	private Handler handler = new Handler() { 
        @Override 
        public void handleMessage (Message msg) { 
            // The no-argument Handler constructor binds to the looper of the thread that builds
            // this object, so NotesAuthentication must be constructed on the UI thread for these
            // dialog calls to be legal.
            switch (msg.what) { 
	            case 100:
	            	progressDialog.dismiss();
	            	break;
        		case 101:
        			progressDialog.show();
        			break;
        		// Marks the user as logged in, writes the reply to received.xml in the target
        		// directory, SAX-parses that file with StringXMLParser, passes the note list to
        		// the controller and deletes the file.
        		case 1:
        			progressDialog.dismiss();
        			GlobalSetting.isLogIn = true;
        			
        			//解XML
        			String filePath = Config.getTargetDirectoryPath()+"/received.xml";
        			// getBytes uses the platform default charset, which is UTF-8 on Android.
        			byte[] buffer = webServiceResult.getBytes();
        			try{
            			FileOutputStream stream=new FileOutputStream(filePath); 
            			stream.write(buffer);
            			stream.close();
            			}catch(FileNotFoundException e){
                			e.printStackTrace();
            			}catch(IOException e){
                			e.printStackTrace();
            			}
        			
        			SAXParserFactory spf = SAXParserFactory.newInstance();
            		StringXMLParser parser = new StringXMLParser(activity);
            		try
            		{
            			SAXParser sp = spf.newSAXParser();
            			
            			sp.parse(new File(filePath), parser);
            		}
            		catch(ParserConfigurationException e)
            		{
            			e.printStackTrace();
            			Log.e(DEV, "ParserConfigurationException  "+e.toString());
            		}
            		catch(SAXException e)
            		{
            			e.printStackTrace();
            			Log.e(DEV, "SAXException  "+e.toString());
            		}
            		catch(IOException e)
            		{
            			e.printStackTrace();
            			Log.e(DEV, "IOException  "+e.toString());
            		}
            		
            		// Reached even after a caught parse exception, so the controller gets whatever
            		// the parser collected up to that point.
            		noteList = parser.getNoteList();
            		
                	Main.controller.showNoteList(noteList);
                	
                	//刪除檔案
                	File file = new File(filePath);
              	    if (file.exists())
               	    	file.delete();
            		
        			break;
        		// Shown for a failed call: a non-cancelable alert with the login error title and
        		// only an OK button.
        		case 0:
        			progressDialog.dismiss();
        			AlertMessage alertWindow = new AlertMessage(activity);
        			alertWindow.setTitle(Config.StringsDic.get("loginerror"));
        			alertWindow.createAlertDialog();
        			alertWindow.getAlertDialog().setPositiveButton(Config.StringsDic.get("okMsg"), null);
        			alertWindow.getAlertDialog().setCancelable(false);
        			alertWindow.getAlertDialog().show();
        			break;
            	}
            } 
        };	
        
        public List<Object> parserDataAndGetList()
    	{
    		return null;
    	}
}
