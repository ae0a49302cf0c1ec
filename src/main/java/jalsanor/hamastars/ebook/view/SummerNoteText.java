/*
 * Hosts an editable HTML block in a WebView page that is built as a string, and passes its content
 * back to Java through a JavaScript bridge. Content and the editable flag are first kept in
 * fields; runScript only sends them once the page has loaded, and onPageFinished then pushes the
 * stored values. Each input or blur on the page calls the bridge, which moves to the main thread,
 * rewrites the HTML with normalize, stores it in htmlText and sends it to the confirm handler as
 * msg.obj.
 */
package jalsanor.hamastars.ebook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * 自定義元件，以 WebView 中可編輯(contenteditable)的區塊編輯 html 文字。
 * 頁面由程式產生，不需要 assets。每次內容改變時，頁面把新的 html 傳回 java，
 * 存在 htmlText 並送一個 Message 給 confirmHandler，收到的一方再以 getHtmlText 取得文字。
 * 
 * 文字格式與 HtmlEditTextV2 相同：粗體 &lt;b&gt;、斜體 &lt;i&gt;、顏色 &lt;font color="..."&gt;，換行 &lt;br&gt;。
 */
public class SummerNoteText extends WebView {
	// log使用的dev
	private static final String DEV = "SummerNoteText";

	/** 頁面中回傳內容用的 javascript 物件名稱 */
	private static final String BRIDGE_NAME = "SummerNote";

	// 目前的 html code
	private String htmlText = "";

	// 內容改變時通知的Handler
	private Handler confirmHandler = null;

	// 是否可編輯
	private boolean editable = true;

	// 頁面是否已載入完成
	private boolean isPageLoaded = false;

	// javascript 回呼在背景執行緒，改由主執行緒處理
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public SummerNoteText(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// The bridge is added before the page loads, so the page script can call it by BRIDGE_NAME
		// from the first event.
		addJavascriptInterface(new EditorBridge(), BRIDGE_NAME);

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The flag is set first because runScript does nothing while it is false.
				isPageLoaded = true;
				// 頁面載入前設定的內容與狀態，在此送進頁面
				runScript("setContent(" + JSONObject.quote(htmlText) + ")");
				runScript("setEditable(" + editable + ")");
				onEditorReady();
			}
		});

		loadDataWithBaseURL(null, createEditorPage(), "text/html", "utf-8", null);
	}

	/**
	 * 編輯頁面：一個可編輯的區塊，輸入、失去焦點時回傳內容。
	 */
	private String createEditorPage() {
		// styleWithCSS is turned off so formatting commands write tags such as b and i instead of
		// inline styles. On blur, report runs before onFocus(false), and both bridge calls post to
		// the main thread in that order, so the latest content is stored before the focus change
		// is handled.
		return "<html><head>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">"
				+ "<style>html,body{margin:0;padding:0;height:100%;background:transparent;}"
				+ "#editor{box-sizing:border-box;min-height:100%;padding:6px;outline:none;word-wrap:break-word;font-size:18px;}</style>"
				+ "</head><body><div id=\"editor\" contenteditable=\"true\"></div>"
				+ "<script>"
				+ "var editor=document.getElementById('editor');"
				+ "try{document.execCommand('styleWithCSS',false,false);}catch(e){}"
				+ "function report(){" + BRIDGE_NAME + ".onChange(editor.innerHTML);}"
				+ "editor.addEventListener('input',report);"
				+ "editor.addEventListener('focus',function(){" + BRIDGE_NAME + ".onFocus(true);});"
				+ "editor.addEventListener('blur',function(){report();" + BRIDGE_NAME + ".onFocus(false);});"
				+ "function setContent(h){editor.innerHTML=h;}"
				+ "function setEditable(b){editor.contentEditable=b?'true':'false';}"
				+ "function setBaseStyle(c,b,i){editor.style.color=c;editor.style.fontWeight=b?'bold':'normal';editor.style.fontStyle=i?'italic':'normal';}"
				+ "function command(n,v){editor.focus();document.execCommand(n,false,v);report();}"
				+ "</script></body></html>";
	}

	/**
	 * 頁面與 java 之間的橋接，方法在 WebView 的背景執行緒被呼叫。
	 */
	private class EditorBridge {
		@JavascriptInterface
		public void onChange(final String html) {
			// Bridge methods are not called on the main thread; posting keeps htmlText and the
			// handler message on it.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					htmlText = normalize(html);
					if (confirmHandler != null) {
						Message msg = new Message();
						msg.obj = htmlText;
						confirmHandler.sendMessage(msg);
					}
				}
			});
		}

		@JavascriptInterface
		public void onFocus(final boolean hasFocus) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onEditorFocusChanged(hasFocus);
				}
			});
		}
	}

	/**
	 * 把頁面的 html 轉成本元件使用的格式：區塊換成 &lt;br&gt;、&amp;nbsp; 換成空白
	 */
	private static String normalize(String html) {
		if (html == null)
			return "";
		// Example: "<div>abc</div>" becomes "<br>abc" and then "abc"; a lone "<br>" is kept,
		// because the length check needs more than four characters.
		String t = html;
		// The empty-line block must be replaced before plain div tags: "a<div><br></div>" becomes
		// "a<br>", while the later rules alone would give "a<br><br>".
		t = t.replace("<div><br></div>", "<br>");
		t = t.replace("<div>", "<br>");
		t = t.replace("</div>", "");
		t = t.replace("<p>", "");
		t = t.replace("</p>", "<br>");
		t = t.replace("<strong>", "<b>").replace("</strong>", "</b>");
		t = t.replace("<em>", "<i>").replace("</em>", "</i>");
		t = t.replace("&nbsp;", " ");
		// 開頭的換行來自第一個區塊，不是使用者輸入的
		if (t.startsWith("<br>") && t.length() > 4)
			t = t.substring(4);
		return t;
	}

	/**
	 * 在頁面上執行 javascript；頁面尚未載入時不執行(載入完成時會送入目前的狀態)
	 */
	protected void runScript(String script) {
		if (isPageLoaded)
			evaluateJavascript(script, null);
	}

	/**
	 * 頁面載入完成、內容已送入後呼叫，子類別可以在此套用自己的狀態
	 */
	protected void onEditorReady() {
	}

	/**
	 * 頁面中的編輯區取得或失去焦點時呼叫
	 */
	protected void onEditorFocusChanged(boolean hasFocus) {
	}

	/**
	 * 取得編輯後的 html code
	 */
	public String getHtmlText() {
		return htmlText;
	}

	/**
	 * 設定要編輯的 html code，null 視為空字串
	 */
	public void setHtmlText(String s) {
		// Newlines are dropped because line breaks in this format are carried by br tags.
		htmlText = s == null ? "" : s.replace("\n", "");
		DebugMessage.informationLog(DEV, "setHtmlText", htmlText);
		runScript("setContent(" + JSONObject.quote(htmlText) + ")");
	}

	/**
	 * 設定內容改變時通知的 Handler
	 */
	public void setConfirmHandler(Handler handler) {
		confirmHandler = handler;
	}

	/**
	 * 設定是否可編輯；不可編輯時只顯示內容
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		// The WebView's own focusability follows the flag, so a read-only editor cannot take
		// focus.
		setFocusable(editable);
		setFocusableInTouchMode(editable);
		runScript("setEditable(" + editable + ")");
	}
}
