/*
 * Two-button confirm bar for a rectangle drawn in mask mode: OK adds a mask object to the current
 * ImageSection when the drawn rectangle has area, and both buttons then call release, which erases
 * the drawn frame and hides the bar.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 遮罩確認列：在遮罩模式中框好範圍後顯示(show)，「確定」把框住的範圍加成遮罩物件
 * (ImageSection.addMaskObject)，「取消」放棄這個範圍。兩者都會清掉畫好的框並收起確認列，
 * 遮罩模式不變，可以接著框下一個範圍。換成其他工具時 ButtonController 呼叫 release。
 */
public class MaskConfirmLayout extends DarkButtonBar {

	private BlackTextButton okButton = null;
	private BlackTextButton cancelButton = null;

	public MaskConfirmLayout(Context context) {
		super(context, 4);
		okButton = addButton(Utility.getString("okMsg", "確定"), 90, new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageSection imageSection = Main.controller.imageSection;
				if (imageSection != null && imageSection.imageSectionDrawView != null) {
					Rect rect = imageSection.imageSectionDrawView.rect;
					// 只有框出面積時才加入遮罩
					if (rect != null && rect.width() > 0 && rect.height() > 0)
						imageSection.addMaskObject();
				}
				// Runs even when no mask was added, so a zero-size or missing rectangle is just
				// discarded.
				release();
			}
		});
		cancelButton = addButton(Utility.getString("cancelMsg", "取消"), 90, new OnClickListener() {
			@Override
			public void onClick(View v) {
				release();
			}
		});

		setVisibility(View.GONE);
	}

	/**
	 * 清掉畫好的框並收起確認列
	 */
	public void release() {
		// Guarded so release works before a controller or image section exists; the bar is hidden
		// either way.
		if (Main.controller != null && Main.controller.imageSection != null)
			Main.controller.imageSection.drawEraseSection(null);
		setVisibility(View.GONE);
	}
}
