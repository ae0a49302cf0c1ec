/*
 * A dialog holds four layer buttons and two background buttons, all in one vertical column.
 * Callers set the object and its page with setView and setImageSection and then call show. show
 * picks which background buttons appear and sizes the column and dialog for the current screen.
 * The layer buttons act only while the object is a layer-changeable child of that page and leave
 * the menu open. The background buttons close it after a successful change, and hide drops the
 * object.
 */
package jalsanor.hamastars.ebook.GoEzB.View;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.BasicDialogView;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/**
 * 圖層調整：the layer menu of the book editor, opened by a tap on an object of the page
 * (pictures, photos, boards). It moves the object over or under the others of its page
 * (ImageSection.bringToFront / bringForward / bringBackward / bringToBack, which keep the new
 * order in the objects' LayerIndex). For a picture of the book it also makes the picture the
 * page's background, or gives the page its own background back.
 *
 * The menu stays open for more moves until it is closed or another button of the toolbar is
 * pressed (GoEzBController.clearObjectFoucse).
 */
public class LayerChangeView extends FrameLayout {

	private Context context = null;
	private BasicDialogView dialogView = null;
	private LinearLayout buttonLayout = null;
	private BlackTextButton setBackgroundButton = null;
	private BlackTextButton clearBackgroundButton = null;

	/**
	 * Both may be null or stale at any tap, so each handler checks them itself instead of relying
	 * on show having run.
	 */
	private View targetView = null;
	private ImageSection imageSection = null;

	public LayerChangeView(Context context) {
		super(context);
		this.context = context;

		dialogView = new BasicDialogView(context);
		dialogView.setTitle(Utility.getString("layer", "圖層"));
		dialogView.setDialogGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		addView(dialogView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Only the dialog takes touches; the page around it stays usable.
		dialogView.setOnTouchListener(null);

		buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		dialogView.getContent().addView(buttonLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Buttons appear top to bottom in the order addButton is called, and setSize walks exactly
		// these children.
		addButton(Utility.getString("bringToFront", "移到最上層"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canChangeLayer())
					imageSection.bringToFront(targetView);
			}
		});
		addButton(Utility.getString("bringForward", "上移一層"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canChangeLayer())
					imageSection.bringForward(targetView);
			}
		});
		addButton(Utility.getString("bringBackward", "下移一層"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canChangeLayer())
					imageSection.bringBackward(targetView);
			}
		});
		addButton(Utility.getString("bringToBack", "移到最下層"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canChangeLayer())
					imageSection.bringToBack(targetView);
			}
		});
		setBackgroundButton = addButton(Utility.getString("setBackground", "設為背景"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A picture without an XFileName has no file to point the background at, so the
				// tap does nothing and the menu stays open.
				if (imageSection != null && targetView instanceof PictureObject) {
					PictureObject picture = (PictureObject) targetView;
					if (picture.getXFileName() != null) {
						imageSection.changeBackGroundImagePath(picture.getXFileName(), picture);
						hide();
					}
				}
			}
		});
		clearBackgroundButton = addButton(Utility.getString("clearBackground", "清除背景"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageSection != null) {
					imageSection.clearBackgroundImage();
					hide();
				}
			}
		});

		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		setVisibility(View.GONE);
	}

	private BlackTextButton addButton(String text, OnClickListener listener) {
		BlackTextButton button = new BlackTextButton(context, text);
		// 140 is an unscaled width; setSize later fits each button to the screen through
		// setParentBoundedSize.
		button.setButtonWidth(140);
		button.setOnClickListener(listener);
		buttonLayout.addView(button);
		return button;
	}

	private boolean canChangeLayer() {
		// The parent check rejects an object no longer inside this page, for example one removed
		// or placed on another page, so the page's layer methods only get their own children.
		return imageSection != null && targetView instanceof LayerAbleChangedObject && targetView.getParent() == imageSection;
	}

	/**
	 * 要調整的物件
	 */
	public void setView(View view) {
		targetView = view;
	}

	/**
	 * 物件所在的頁面
	 */
	public void setImageSection(ImageSection imageSection) {
		this.imageSection = imageSection;
	}

	public void show() {
		// Stamps are PictureObjects too but cannot become a background. The clear button shows
		// only when the page's dictionary already names a BackGroundObjectID.
		boolean isPicture = targetView instanceof PictureObject && !((PictureObject) targetView).isStamp;
		setBackgroundButton.setVisibility(isPicture ? View.VISIBLE : View.GONE);
		clearBackgroundButton.setVisibility(imageSection != null && imageSection.sectionDictionary != null
				&& imageSection.sectionDictionary.containsKey("BackGroundObjectID") ? View.VISIBLE : View.GONE);
		// Sizing on every show picks up a change of screen size since the menu was last open.
		setSize();
		setVisibility(View.VISIBLE);
		bringToFront();
	}

	public void hide() {
		setVisibility(View.GONE);
		// Without a target, any layer or background tap fails its checks until setView is called
		// again.
		targetView = null;
	}

	/**
	 * 依螢幕大小設定按鈕大小
	 */
	public void setSize() {
		float[] scaledRatio;
		// With no known screen size, only index 1 is used, taken from the dpi ratio; at a ratio of
		// 1.5 the margin below is 6 px.
		if (Config.ScreenWidth <= 0 || Config.ScreenHeight <= 0)
			scaledRatio = new float[] { 1, CheckDeviceLayout.scaledRatioByDpi() };
		else
			scaledRatio = CheckDeviceLayout.scaledRatioOfView(200, 420, Config.ScreenWidth, Config.ScreenHeight);
		int margin = (int) (4 * scaledRatio[1]);
		for (int i = 0; i < buttonLayout.getChildCount(); i++) {
			// The cast holds because addButton is the only thing that adds to buttonLayout.
			BlackTextButton button = (BlackTextButton) buttonLayout.getChildAt(i);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = margin;
			button.setLayoutParams(params);
			button.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
			button.setSize();
		}
		// The dialog measures its content, so it must run after every button has its final size.
		dialogView.calculateNonScaledSize();
		dialogView.setSize();
	}
}
