package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 遮罩確認列：在遮罩模式中框好範圍後顯示(show)，「確定」把框住的範圍加成遮罩物件
 * (ImageSection.addMaskObject)，「取消」放棄這個範圍。兩者都會清掉畫好的框並收起確認列，
 * 遮罩模式不變，可以接著框下一個範圍。換成其他工具時 ButtonController 呼叫 release。
 */
public class MaskConfirmLayout extends LinearLayout {

	private BlackTextButton okButton = null;
	private BlackTextButton cancelButton = null;

	public MaskConfirmLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.argb(160, 0, 0, 0));
		int padding = (int) (4 * CheckDeviceLayout.scaledRatioByDpi());
		setPadding(padding, padding, padding, padding);

		okButton = new BlackTextButton(context, Utility.getString("okMsg", "確定"));
		okButton.setButtonWidth(90);
		okButton.setSize();
		addView(okButton);

		cancelButton = new BlackTextButton(context, Utility.getString("cancelMsg", "取消"));
		cancelButton.setButtonWidth(90);
		cancelButton.setSize();
		addView(cancelButton);

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageSection imageSection = Main.controller.imageSection;
				if (imageSection != null && imageSection.imageSectionDrawView != null) {
					Rect rect = imageSection.imageSectionDrawView.rect;
					// 只有框出面積時才加入遮罩
					if (rect != null && rect.width() > 0 && rect.height() > 0)
						imageSection.addMaskObject();
				}
				release();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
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
	 * 清掉畫好的框並收起確認列
	 */
	public void release() {
		if (Main.controller != null && Main.controller.imageSection != null)
			Main.controller.imageSection.drawEraseSection(null);
		setVisibility(View.GONE);
	}
}
