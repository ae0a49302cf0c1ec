/*
 * WebView that edits HTML in a CKEditor page loaded from the app assets, converting between the
 * app's simple tags (i, b, font) and CKEditor's (em, strong, span). setHtmlText stores the
 * converted text and reloads; when the page finishes loading, that text is pushed into the editor
 * with setData. Text comes back only through JavaScript alerts: onJsAlert stores the message as
 * htmlText and previousHtmlText and, if a handler is set, sends it a message. getHtmlText reads
 * htmlText after a short wait and converts it back.
 */
package jalsanor.hamastars.ebook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import jalsanor.hamastars.ebook.utility.DebugMessage;

/**
 * 自定義元件，用CKEditor編輯html
 *
 */
public class HtmlEditTextV2 extends WebView implements GestureDetector.OnGestureListener {
    // log使用的dev
    private String DEV = "HtmlEditText";

    /**
     * Reference to this view for use inside the WebViewClient, where this names the client.
     */
    private HtmlEditTextV2 htmlEditText = null;

    // 環境
    private Context context = null;

    // 觸屏事件
    private GestureDetector gestureDetector = null;

    // html code
    private String htmlText = "";

    // 上一次的html code
    private String previousHtmlText = "";

    // 收到javascript alert後通知的Handler
    private Handler confirmHandler = null;

    // 傳給Handler的文字屬性
    private HashMap<String, String> textAttr = null;

    /**
     * 初始化：設定java與html溝通，以及設置本身
     *
     */
    @SuppressLint("ClickableViewAccessibility")
    public HtmlEditTextV2(Context context) {
        super(context);
        htmlEditText = this;
        this.context = context;
        this.setBackground(null);
        // 設置觸屏事件
        gestureDetector = new GestureDetector(this.context, this);

        // 設定java與html溝通
        getSettings().setJavaScriptEnabled(true);

        // 設定等待html載入，javascript與java溝通完成的Callback
        setWebViewClient(new WebViewClient() {
            // Runs after every load, including the reload from setHtmlText, so the editor receives
            // the latest stored htmlText.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DebugMessage.errorLog(DEV, "onPageFinished", "didFinish!");
                // 執行javascript
                String calling = "CKEDITOR.instances.editor.setData('" + escapeJsString(htmlText) + "')";
                // Newlines are stripped from the whole call, and '&nbsp' with an optional ';'
                // becomes a space, so 'a&nbsp;b' becomes 'a b'.
                calling = calling.replaceAll("\n", "");
                calling = calling.replaceAll("&nbsp;?", " ");
                htmlEditText.evaluateJavascript(calling, null);
                DebugMessage.errorLog(DEV, "onPageFinished", htmlText);

                // 設定上一次設定值
                setPreviousHtmlText(htmlText);
            } // onPageFinished
        }); // setWebViewClient()

        // 設定等待html載入，javascript與java溝通完成，呼叫javascript alert時，要做什麼事
        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // 記錄javascript alert中的字串，這事存htmlCode的來源
                htmlText = message;
                if (confirmHandler != null) {
                    Message msg = new Message();
                    msg.obj = textAttr;
                    confirmHandler.sendMessage(msg);
                } // if
                // Cancelling the result and returning true marks the alert as handled, so no
                // dialog appears and the page's script continues.
                result.cancel();
                DebugMessage.errorLog(DEV, "onJsAlert", htmlText);
                setPreviousHtmlText(htmlText);
                return true;
            } // onJsAlert

        }); // setWebChromeClient()

        // 設定載入的html路徑
        loadUrl("file:///android_asset/CKEditor/demo.html");
    } // HtmlEditTextV2

    /**
     * 把字串跳脫成可以放進javascript單引號字串的樣子
     */
    private static String escapeJsString(String s) {
        // Null passes through; concatenated into the call it becomes the text null, giving
        // setData('null').
        if (s == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a'b\c becomes a\'b\\c.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    } // escapeJsString

    /**
     * 取得編輯後的html code
     * 
     * @return {@link String}，返回編輯後的html code
     */
    public String getHtmlText() {
        // 執行javascript
        String calling = "CKEDITOR.instances.editor.getData()";
        // The callback is null, so the returned data is discarded; htmlText changes only when the
        // page raises an alert.
        evaluateJavascript(calling, null);
        try {
            // Blocks the calling thread for 50 ms, then reads htmlText as it stands.
            Thread.sleep(50);
        } catch (Exception e) {

        } // try
        String t = htmlText;
        // Reverses setHtmlText's mapping, except that every </span> becomes </font> and p tags are
        // dropped: '<p><strong>Hi</strong></p>' gives '<b>Hi</b>'.
        t = t.replaceAll("<em>", "<i>");
        t = t.replaceAll("</em>", "</i>");
        t = t.replaceAll("<strong>", "<b>");
        t = t.replaceAll("</strong>", "</b>");
        t = t.replaceAll("<span style=\"color:", "<font color=\"");
        t = t.replaceAll("</span>", "</font>");
        t = t.replaceAll("<p>", "");
        t = t.replaceAll("</p>", "");
        DebugMessage.errorLog(DEV, "getHtmlText", t);
        return t;
    } // getHtmlText

    /**
     * 設定要編輯的html code
     * 
     * @param s 要編輯的html code
     */
    public void setHtmlText(String s) {
        // A null argument throws NullPointerException at the first replaceAll.
        htmlText = s;
        htmlText = htmlText.replaceAll("<i>", "<em>");
        htmlText = htmlText.replaceAll("</i>", "</em>");
        htmlText = htmlText.replaceAll("<b>", "<strong>");
        htmlText = htmlText.replaceAll("</b>", "</strong>");
        // '<font color="red">' becomes '<span style="color:red">'.
        htmlText = htmlText.replaceAll("<font color=\"", "<span style=\"color:");
        htmlText = htmlText.replaceAll("</font>", "</span>");
        htmlText = htmlText.replaceAll("\n", "");
        htmlText = htmlText.replaceAll("&nbsp;?", " ");
        htmlText = htmlText.replaceAll("<>", "");
        // reload fires onPageFinished, which pushes the converted text into the editor.
        reload();
    } // setHtmlText

    public void setPreviousHtmlText(String setPreviousHtmlText) {
        // Set by both onPageFinished and onJsAlert, so it holds the last text sent to or received
        // from the editor.
        previousHtmlText = setPreviousHtmlText;
    } // setPreviousHtmlText

    public String getPreviousHtmlText() {
        return previousHtmlText;
    } // getPreviousHtmlText

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // WebView still handles the event, but the return value comes from the gesture detector.
        return this.gestureDetector.onTouchEvent(event);
    } // onTouchEvent

    public void setConfirmHandler(Handler s) {
        confirmHandler = s;
    } // setConfirmHandler

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true on down lets the detector follow the rest of the gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {}

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {}

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }
} // HtmlEditTextV2
