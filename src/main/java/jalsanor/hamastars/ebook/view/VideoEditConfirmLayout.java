/*
 * A bar with one done button which, through release, hides the video edit frame and its adjustment
 * points and then the bar itself.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.view.View;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 影片編輯確認列：編輯電子書時加入影片後，影片周圍有紅框與調整點可改位置與大小；
 * 調整好後按「完成」(或換成其他工具時由 ButtonController 呼叫 release)，收起紅框、調整點與確認列。
 */
public class VideoEditConfirmLayout extends DarkButtonBar {

	private BlackTextButton doneButton = null;

	public VideoEditConfirmLayout(Context context) {
		super(context, 4);
		doneButton = addButton(Utility.getString("finishEdit", "完成"), 90, new OnClickListener() {
			@Override
			public void onClick(View v) {
				release();
			}
		});

		setVisibility(View.GONE);
	}

	/**
	 * 收起影片的紅框、調整點與確認列
	 */
	public void release() {
		// Main.controller, its imageSection and each of its views are checked for null, so release
		// can run even when no video section is set up; the bar is hidden in every case.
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
