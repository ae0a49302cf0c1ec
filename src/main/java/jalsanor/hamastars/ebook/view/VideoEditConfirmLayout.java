package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 影片編輯確認列：編輯電子書時加入影片後，影片周圍有紅框與調整點可改位置與大小；
 * 調整好後按「完成」(或換成其他工具時由 ButtonController 呼叫 release)，收起紅框、調整點與確認列。
 */
public class VideoEditConfirmLayout extends LinearLayout {

	private BlackTextButton doneButton = null;

	public VideoEditConfirmLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(160, 0, 0, 0));
		int padding = (int) (4 * CheckDeviceLayout.scaledRatioByDpi());
		setPadding(padding, padding, padding, padding);

		doneButton = new BlackTextButton(context, Utility.getString("finishEdit", "完成"));
		doneButton.setButtonWidth(90);
		doneButton.setSize();
		addView(doneButton);
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				release();
			}
		});

		setVisibility(View.GONE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	/**
	 * 收起影片的紅框、調整點與確認列
	 */
	public void release() {
		ImageSection imageSection = Main.controller != null ? Main.controller.imageSection : null;
		if (imageSection != null) {
			imageSection.drawEraseSection(null);
			if (imageSection.imageSectionDrawView != null)
				imageSection.imageSectionDrawView.setVisibility(View.GONE);
			if (imageSection.layoutForRectAdjustmentPoint != null)
				imageSection.layoutForRectAdjustmentPoint.setVisibility(View.GONE);
		}
		setVisibility(View.GONE);
	}
}
