package jalsanor.hamastars.ebook.Web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class FlashPage extends Activity{
	private static final String DEV = "FlashPage";
	WebView webview;
	DownLoader downloader;
	TextView textView;
	Context context;
	Context Activity;
	RelativeLayout baseLayout;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        baseLayout = new RelativeLayout(this);
        setContentView(baseLayout);
        context = getApplication();
        Activity = this;

		int flag = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		getWindow().setFlags(flag, flag);

		webview = new WebView(FlashPage.this);
        baseLayout.addView(webview);
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient()); 
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.setBackgroundColor(Color.BLACK);

		// The intent must carry extras holding a "FilePath" string, since getExtras() gives null
		// when there are none.
		String strFilePathName = getIntent().getExtras().getString("FilePath");
        String strFileNameExtension = strFilePathName.substring(0, strFilePathName.lastIndexOf(".") + 1);
        String webUrl ="file://" + strFileNameExtension + "swf";

		DebugMessage.informationLog(DEV, "onCreate", "webUrl = " + webUrl);

		webview.loadUrl(webUrl);
	}
	
}
