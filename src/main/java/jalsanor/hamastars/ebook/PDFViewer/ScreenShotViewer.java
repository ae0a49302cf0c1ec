/*
 * Shows a base64 JPEG screenshot in a zoomable WebView that fills this layout, then presents the
 * layout in an OK dialog. Call loadImage to set the picture and show to display it.
 */
package jalsanor.hamastars.ebook.PDFViewer;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.utility.Utility;

public class ScreenShotViewer extends RelativeLayout {
    private WebView webView = null;
    /**
     * Kept so show can build its dialog.
     */
    private Context context = null;

    public ScreenShotViewer(Context context) {
        super(context);
        this.context = context;
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView = new WebView(context);
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Pinch zoom works without the on-screen zoom buttons, and overview mode opens the image
        // zoomed out to fit.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollbarFadingEnabled(true);
        addView(webView);
    }

    public void loadImage(String url) {
        // The argument is the raw base64 JPEG data, not a URL; this header turns it into a data
        // URI.
        String pishTag = "<img src=\"data:image/jpeg;base64," + url + "\""; // data URI: mime type;base64,data
        pishTag += " />";
        webView.loadData(pishTag, "text/html", "utf-8");
    }

    public void show() {
        // A null listener makes OK only dismiss the dialog.
        new AlertDialog.Builder(context)
            .setView(this)
            .setPositiveButton(Utility.getString("okMsg", "確定"), null)
            .show();
    }
}
