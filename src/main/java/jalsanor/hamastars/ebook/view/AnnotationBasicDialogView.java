/*
 * Builds a framed popup panel from a vertical stack of three yellow horizontal rows. The middle
 * row holds a left edge image, then a column with a button bar carrying the min and delete buttons
 * above a white scroll area, then a right edge image. Callers put their own views into the frame
 * returned by getContent, then size the panel in one of two ways. setSize remeasures that content
 * and scales the chrome by a ratio from the dialog size and the display. Alternatively,
 * setToTargetSize or calculateNonScaledSize fixes the content size and setSizeWithoutScale lays
 * the chrome out around it. Every chrome piece uses the same base units (14 for side edges, 15 for
 * top and bottom bars, 45 for the button bar, 42 per button), multiplied by the ratio and
 * truncated to int.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class AnnotationBasicDialogView extends FrameLayout {
    private Context context = null;
    /**
     * Outer dialog size: setToTargetSize stores pixels here, while calculateNonScaledSize stores
     * the pixel size divided by the dpi ratio; setSize passes whichever is present to
     * scaledRatioOfView, and both are still 0 when build first calls setSize.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Pixel size of the content area; the middle column pieces and the middle top and bottom bars
     * are all sized from these two values.
     */
    private int contentWidth = 0;
    private int contentHeight = 0;
    private LinearLayout dialogLayout = null;
    private LinearLayout topLayout = null;
    private ImageView topBarLeftImage = null;
    private ImageView topBarMiddleImage = null;
    private ImageView topBarRightImage = null;
    private LinearLayout middleLayout = null;
    private LinearLayout middleLeftContentLayout = null;
    private RelativeLayout middleRightContentLayout = null;
    private ImageView middleLeftImage = null;
    private ImageView middleRightImage = null;
    private ContentScrollView contentScrollView = null;
    private FrameLayout contentFrameLayout = null;
    /**
     * Public so the hosting view can attach click listeners; both sit in middleRightContentLayout,
     * pinned to its right edge.
     */
    public RelativeLayout minButton = null;
    public RelativeLayout deleteButton = null;
    private LinearLayout bottomLayout = null;
    private ImageView bottomBarLeftImage = null;
    private ImageView bottomBarRightImage = null;
    private ImageView bottomBarMiddleImage = null;

    /**
     * ScrollView subclass with no overrides; it wraps contentFrameLayout so content larger than
     * the content area can scroll.
     */
    private class ContentScrollView extends ScrollView {
        public ContentScrollView(Context context) {
            super(context);
        }
    }

    /**
     * Creates every child once; add order sets placement, so rows go top, middle, bottom, and
     * middleRightImage is added to the middle row only after the content column so it lands at the
     * right edge.
     */
    public void build() {
        dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params, which is what lets setDialogGravity cast them back to set gravity.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT
                , LayoutParams.WRAP_CONTENT);
        addView(dialogLayout, params);

        topLayout = new LinearLayout(context);
        topLayout.setBackgroundColor(Color.parseColor("#FFE240"));
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        dialogLayout.addView(topLayout);

        middleLayout = new LinearLayout(context);
        middleLayout.setBackgroundColor(Color.parseColor("#FFE240"));
        middleLayout.setOrientation(LinearLayout.HORIZONTAL);
        dialogLayout.addView(middleLayout);

        bottomLayout = new LinearLayout(context);
        bottomLayout.setBackgroundColor(Color.parseColor("#FFE240"));
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        dialogLayout.addView(bottomLayout);

        topBarLeftImage = new ImageView(context);
        topLayout.addView(topBarLeftImage);
        topBarMiddleImage = new ImageView(context);
        topLayout.addView(topBarMiddleImage);
        topBarRightImage = new ImageView(context);
        topLayout.addView(topBarRightImage);

        middleLeftImage = new ImageView(context);
        middleLayout.addView(middleLeftImage);

        middleLeftContentLayout = new LinearLayout(context);
        middleLeftContentLayout.setOrientation(LinearLayout.VERTICAL);

        middleLayout.addView(middleLeftContentLayout);

        middleRightContentLayout = new RelativeLayout(context);
        // Added to the vertical column before the scroll view, so the button bar sits directly
        // above the content area.
        middleLeftContentLayout.addView(middleRightContentLayout);

        minButton = new RelativeLayout(context);
        // As a background the bitmap is stretched to the 42-unit square the button gets from
        // setSize or setSizeWithoutScale.
        minButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/minButton.png")));
        middleRightContentLayout.addView(minButton);

        deleteButton = new RelativeLayout(context);
        deleteButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/closeButton.png")));
        middleRightContentLayout.addView(deleteButton);

        contentScrollView = new ContentScrollView(context);
        contentScrollView.setBackgroundColor(Color.WHITE);
        contentScrollView.smoothScrollTo(0, 0);
        // Fill viewport stretches the single child to the scroll view's height when the content is
        // shorter.
        contentScrollView.setFillViewport(true);
        middleLeftContentLayout.addView(contentScrollView);

        contentFrameLayout = new FrameLayout(context);
        contentScrollView.addView(contentFrameLayout);

        middleRightImage = new ImageView(context);
        middleLayout.addView(middleRightImage);
        bottomBarLeftImage = new ImageView(context);
        bottomLayout.addView(bottomBarLeftImage);
        bottomBarMiddleImage = new ImageView(context);
        bottomLayout.addView(bottomBarMiddleImage);
        bottomBarRightImage = new ImageView(context);
        bottomLayout.addView(bottomBarRightImage);
        // Runs with width and height still 0, so the first ratio comes from scaledRatioOfView
        // called with a zero dialog size.
        setSize();
    }

    /**
     * Changes the params object in place without setLayoutParams, so the new gravity applies on
     * the next layout pass.
     */
    public void setDialogGravity(int gravity) {
        LayoutParams layoutParams = (LayoutParams) dialogLayout.getLayoutParams();
        layoutParams.gravity = gravity;
    }

    public int getDialogWidth() {
        return this.width;
    }

    public int getDialogHeight() {
        return this.height;
    }

    /**
     * Removes two side edges and the top, bottom and button bars from an outer pixel size; at
     * ratio 2 a 400 by 300 target gives content 400 - (28 + 28) = 344 wide and 300 - (30 + 30) -
     * 90 = 150 high. Only the content frame is resized here, so setSizeWithoutScale must follow to
     * lay out the chrome.
     */
    public void setToTargetSize(int targetWidth, int targetHeight) {
        float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
        width = targetWidth;
        height = targetHeight;
        // Each edge is truncated separately, matching the widths setSizeWithoutScale gives the
        // edge images, so the pieces add back up to the target exactly.
        contentWidth = width - ((int) (14 * scaledRatio) + (int) (14 * scaledRatio));
        contentHeight = height - ((int) (15 * scaledRatio) + (int) (15 * scaledRatio)) - (int) (45 * scaledRatio);
        contentFrameLayout.setLayoutParams(new LayoutParams(contentWidth, contentHeight));
    }

    /**
     * Measures the content with unspecified specs to get its natural pixel size, adds the chrome
     * and divides by the dpi ratio; at ratio 2 with content measuring 300 by 200 the dialog size
     * becomes (300 + 56) / 2 = 178 by (200 + 60 + 90) / 2 = 175, while the content size stays in
     * pixels.
     */
    public void calculateNonScaledSize() {
        float scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
        contentFrameLayout.measure(0, 0);
        width = (int) ((contentFrameLayout.getMeasuredWidth() + ((int) (14 * scaledRatio) + (int) (14 * scaledRatio))) / scaledRatio);
        height = (int) ((contentFrameLayout.getMeasuredHeight() + ((int) (15 * scaledRatio) + (int) (15 * scaledRatio)) + (int) (45 * scaledRatio)) / scaledRatio);
        contentWidth = contentFrameLayout.getMeasuredWidth();
        contentHeight = contentFrameLayout.getMeasuredHeight();
    }

    /**
     * Uses the stored contentWidth and contentHeight without remeasuring, so it must follow
     * setToTargetSize or calculateNonScaledSize to have a content size to wrap.
     */
    public void setSizeWithoutScale() {
        // Only index 1 is read below.
        float[] ratioArray = {1, CheckDeviceLayout.scaledRatioByDpi()};

        int topLeftBarWidthScaled = (int) (14 * ratioArray[1]);
        int middleBarHeightScaled = (int) (45 * ratioArray[1]);
        int topRightLeftBarHeightScaled = (int) (15 * ratioArray[1]);

        topBarLeftImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , topRightLeftBarHeightScaled));

        topBarMiddleImage.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, topRightLeftBarHeightScaled));

        topBarRightImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , topRightLeftBarHeightScaled));

        // Side images span the button bar plus the content area, the full height of the middle
        // column.
        middleLeftImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , contentHeight + middleBarHeightScaled));

        middleRightContentLayout.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, middleBarHeightScaled));

        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams((int) (42 * ratioArray[1])
                , (int) (42 * ratioArray[1]));
        // Centres the button over half a top bar plus the button bar, then lifts it by half a top
        // bar; at ratio 1 this is ((7 + 45) - 42) / 2 - 7 = -2 and at ratio 2 it is ((15 + 90) -
        // 84) / 2 - 15 = -5, so the button starts slightly above the bar.
        closeButtonLayoutParams.topMargin = ((topRightLeftBarHeightScaled / 2 + middleBarHeightScaled) - (int) (42 * ratioArray[1])) / 2 - topRightLeftBarHeightScaled / 2;
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteButton.setLayoutParams(closeButtonLayoutParams);

        RelativeLayout.LayoutParams minButtonLayoutParams = new RelativeLayout.LayoutParams((int) (42 * ratioArray[1])
                , (int) (42 * ratioArray[1]));
        minButtonLayoutParams.topMargin = ((topRightLeftBarHeightScaled / 2 + middleBarHeightScaled) - (int) (42 * ratioArray[1])) / 2 - topRightLeftBarHeightScaled / 2;
        // 48 units from the right edge clears the 42-unit delete button, leaving a 6-unit gap
        // between the two.
        minButtonLayoutParams.rightMargin = (int) (48 * ratioArray[1]);
        minButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        minButton.setLayoutParams(minButtonLayoutParams);

        contentScrollView.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, contentHeight));

        contentFrameLayout.setLayoutParams(new LayoutParams(contentWidth, contentHeight));

        middleRightImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , contentHeight + middleBarHeightScaled));

        bottomBarLeftImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , topRightLeftBarHeightScaled));

        bottomBarMiddleImage.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, topRightLeftBarHeightScaled));

        bottomBarRightImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , topRightLeftBarHeightScaled));
    }

    /**
     * Same layout as setSizeWithoutScale, but the ratio comes from the stored dialog size against
     * the default display and the content size is remeasured first.
     */
    public void setSize() {
        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        float[] ratioArray = CheckDeviceLayout.scaledRatioOfView(width, height
                , display.getWidth(), display.getHeight());

        int topLeftBarWidthScaled = (int) (14 * ratioArray[1]);
        int middleBarHeightScaled = (int) (45 * ratioArray[1]);
        int topRightLeftBarHeightScaled = (int) (15 * ratioArray[1]);
        // Spec 0 is UNSPECIFIED, so the frame reports the size its children ask for rather than
        // the size set on the frame itself.
        contentFrameLayout.measure(0, 0);
        contentWidth = contentFrameLayout.getMeasuredWidth();
        contentHeight = contentFrameLayout.getMeasuredHeight();
        topBarLeftImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , topRightLeftBarHeightScaled));

        topBarMiddleImage.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, topRightLeftBarHeightScaled));

        topBarRightImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , topRightLeftBarHeightScaled));

        middleLeftImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , contentHeight + middleBarHeightScaled));

        middleRightContentLayout.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, middleBarHeightScaled));

        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams((int) (42 * ratioArray[1])
                , (int) (42 * ratioArray[1]));
        closeButtonLayoutParams.topMargin = ((topRightLeftBarHeightScaled / 2 + middleBarHeightScaled) - (int) (42 * ratioArray[1])) / 2 - topRightLeftBarHeightScaled / 2;
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteButton.setLayoutParams(closeButtonLayoutParams);

        RelativeLayout.LayoutParams minButtonLayoutParams = new RelativeLayout.LayoutParams((int) (42 * ratioArray[1])
                , (int) (42 * ratioArray[1]));
        minButtonLayoutParams.topMargin = ((topRightLeftBarHeightScaled / 2 + middleBarHeightScaled) - (int) (42 * ratioArray[1])) / 2 - topRightLeftBarHeightScaled / 2;
        minButtonLayoutParams.rightMargin = (int) (48 * ratioArray[1]);
        minButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        minButton.setLayoutParams(minButtonLayoutParams);

        contentScrollView.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, contentHeight));

        contentFrameLayout.setLayoutParams(new LayoutParams(contentWidth, contentHeight));

        middleRightImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , contentHeight + middleBarHeightScaled));

        bottomBarLeftImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , topRightLeftBarHeightScaled));

        bottomBarMiddleImage.setLayoutParams(new LinearLayout.LayoutParams(contentWidth, topRightLeftBarHeightScaled));

        bottomBarRightImage.setLayoutParams(new LinearLayout.LayoutParams(topLeftBarWidthScaled
                , topRightLeftBarHeightScaled));
    }

    /**
     * Callers add their views here; setSize and calculateNonScaledSize read its measured size
     * back.
     */
    public FrameLayout getContent() {
        return this.contentFrameLayout;
    }

    public int getContentWidth() {
        return this.contentWidth;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    /**
     * context is stored before build because build creates every child with it.
     */
    public AnnotationBasicDialogView(Context context) {
        super(context);
        this.context = context;
        build();
    }

    /**
     * Empties the containers and drops references to them and their images; the sizing and content
     * methods dereference these fields, so none of them may be called after release.
     */
    public void release() {
        this.context = null;
        dialogLayout.removeAllViews();
        dialogLayout = null;
        topLayout.removeAllViews();
        topLayout = null;
        topBarLeftImage = null;
        topBarMiddleImage = null;
        topBarRightImage = null;
        middleLeftContentLayout.removeAllViews();
        middleLeftContentLayout = null;
        middleLayout.removeAllViews();
        middleLayout = null;
        middleLeftImage = null;
        middleRightImage = null;
        contentScrollView.removeAllViews();
        contentScrollView = null;
        contentFrameLayout.removeAllViews();
        contentFrameLayout = null;
        bottomLayout.removeAllViews();
        bottomLayout = null;
        bottomBarLeftImage = null;
        bottomBarRightImage = null;
        bottomBarMiddleImage = null;
    }
}
