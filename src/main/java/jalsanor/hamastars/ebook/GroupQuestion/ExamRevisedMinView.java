package jalsanor.hamastars.ebook.GroupQuestion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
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
public class ExamRevisedMinView extends RelativeLayout {

	private Context context = null;
	private RelativeLayout.LayoutParams params = null;
	private ImageView iconView = null;
	private Bitmap iconBitmap = null;
	private int iconSize = 0;

	private float touchX = 0, touchY = 0;
	private float downX = 0, downY = 0;
	private int touchSlop = 10;

	public ExamRevisedMinView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Same sizes as ExamRevisedView: the icon is 40 units, inset 5 units from the top.
	 */
	public void initial(int width, int height) {
		iconSize = (int) (40 * CheckDeviceLayout.scaledRatioByDpi() / 10 * CheckDeviceLayout.getDeviceSize(context));
		touchSlop = Math.max(1, iconSize / 5);
		removeAllViews();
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchX = downX = event.getRawX();
			touchY = downY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			params.leftMargin += (int) (event.getRawX() - touchX);
			params.topMargin += (int) (event.getRawY() - touchY);
			touchX = event.getRawX();
			touchY = event.getRawY();
			requestLayout();
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getRawX() - downX) < touchSlop && Math.abs(event.getRawY() - downY) < touchSlop
					&& Main.controller.clickFunction != null)
				Main.controller.clickFunction.examWrongQuestionMaxButton();
			break;
		}
		return true;
	}
}
