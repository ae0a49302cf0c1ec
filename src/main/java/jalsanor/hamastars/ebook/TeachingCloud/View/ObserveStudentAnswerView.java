/*
 * Shows a server web page inside the shared panel frame: the constructor builds a WebView that
 * runs JavaScript and opens links in itself, show(url) starts the load and then reveals the panel,
 * and hide stops any load still running before hiding.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 測驗結果：在閱讀畫面上開啟伺服器的測驗結果網頁(老師看全班的作答，學生看解答與自己的作答)。
 */
public class ObserveStudentAnswerView extends TeachingCloudPanel {
	private WebView webView;

	public ObserveStudentAnswerView(Context context) {
		super(context, Utility.getString("examResult", "測驗結果"));
		// Set before the setSize call below, so the first layout already allows the wider box.
		maxBoxWidth = 1000;
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		content.addView(webView);
		setSize();
	}

	/**
	 * 開啟結果網頁
	 */
	public void show(String url) {
		webView.loadUrl(url);
		show();
	}

	@Override
	public void hide() {
		webView.stopLoading();
		super.hide();
	}

	@Override
	public void setSize() {
		super.setSize();
		// The page area is three fifths of the screen height, never below 200 scaled units; a
		// 1080-high screen gives 648 px.
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(scaled(200), screenHeight * 3 / 5)));
	}
}
