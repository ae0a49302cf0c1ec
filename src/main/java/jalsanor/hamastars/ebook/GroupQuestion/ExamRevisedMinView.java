package jalsanor.hamastars.ebook.GroupQuestion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * Minimised form of the wrong-answer list (ExamRevisedView): only its hide icon, left where the
 * icon was in the full window (ExamRevisedView.getExamWrongQuestionViewParams shifts the params
 * onto it). It can be dragged; a tap brings the full list back in its place
 * (ClickFunction.examWrongQuestionMaxButton).
 */
public class ExamRevisedMinView extends FloatingDragLayout {

	private Context context = null;
	private ImageView iconView = null;
	private Bitmap iconBitmap = null;
	private int iconSize = 0;

	public ExamRevisedMinView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Same sizes as ExamRevisedView: the icon is 40 units, inset 5 units from the top.
	 */
	public void initial(int width, int height) {
		// The icon is 40 units, where a unit is the dpi ratio / 10 × device size. A ratio of 10
		// and a device size of 1 give 40 px.
		iconSize = (int) (40 * CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(context));
		// A tap may move up to a fifth of the icon, and at least 1 px so a tap can still register.
		touchSlop = Math.max(1, iconSize / 5);
		removeAllViews();
		// The bitmap is loaded once and reused on every rebuild.
		if (iconBitmap == null)
			iconBitmap = LoadAssetsImage.loadBitmap("reviseViewHideButton.png");
		iconView = new ImageView(context);
		iconView.setBackground(new BitmapDrawable(null, iconBitmap));
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
		iconParams.topMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(context));
		addView(iconView, iconParams);

		if (params == null) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = width - iconSize;
			// A landscape screen starts the icon a tenth of the way down, a portrait screen a
			// third of the way.
			params.topMargin = width > height ? height / 10 : height / 3;
		} else {
			params.leftMargin = Math.max(0, Math.min(params.leftMargin, width - iconSize));
			params.topMargin = Math.max(0, Math.min(params.topMargin, height - iconSize));
		}
		params.rightMargin = -2147483647;
		params.bottomMargin = -2147483647;
		setLayoutParams(params);
	}

	public RelativeLayout.LayoutParams getExamWrongQuestionMinViewParams() {
		return params;
	}

	public void setExamWrongQuestionMinViewParams(RelativeLayout.LayoutParams layoutParams) {
		// This may be called before initial. The params are then created with the same edge
		// margins, and a later initial keeps the position and clamps it.
		if (params == null) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = -2147483647;
			params.bottomMargin = -2147483647;
		}
		if (layoutParams != null) {
			params.leftMargin = layoutParams.leftMargin;
			params.topMargin = layoutParams.topMargin;
		}
		setLayoutParams(params);
	}

	/** A tap (not a drag) brings the full list back. */
	@Override
	protected void onTap() {
		if (Main.controller.clickFunction != null)
			Main.controller.clickFunction.examWrongQuestionMaxButton();
	}
}
