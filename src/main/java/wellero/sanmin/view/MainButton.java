/*
 * Builds a horizontal button: an icon loaded from an asset path, with white label text to its
 * right, both vertically centred in a layout that fills this view. Icon size, text size and
 * spacing come from MainActivity's static scaledRatio and textSize, read once here, so later
 * changes to them do not resize existing buttons.
 */
package wellero.sanmin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import wellero.sanmin.activity.MainActivity;

import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class MainButton extends RelativeLayout { //主畫面按鈕
    private LinearLayout mainLayout = null;
    private RelativeLayout iconView = null;
    private TextView buttonTextView = null;

    public MainButton(Context context, String iconPath, String text) {
        super(context);
        mainLayout = new LinearLayout(context);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(mainLayout);
        iconView = new RelativeLayout(context);
        iconView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap(iconPath)));
        // The icon is 34 by 29 design units and the gap before the text is 2, each multiplied by
        // MainActivity.scaledRatio.
        mainLayout.addView(iconView, new LinearLayout.LayoutParams((int) (34.0f * MainActivity.scaledRatio), (int) (29.0f * MainActivity.scaledRatio)));
        buttonTextView = new TextView(context);
        buttonTextView.setTextSize(MainActivity.textSize);
        buttonTextView.setText(text);
        buttonTextView.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams smlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        smlp.leftMargin = (int) (2.0f * MainActivity.scaledRatio);
        mainLayout.addView(buttonTextView, smlp);
    }

    /**
     * Returns the icon container, the first child of the inner horizontal layout, so callers can
     * change it after construction.
     */
    public RelativeLayout getIconView() {
        return iconView;
    }
}
