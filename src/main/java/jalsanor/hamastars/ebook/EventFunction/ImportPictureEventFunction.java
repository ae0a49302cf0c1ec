package jalsanor.hamastars.ebook.EventFunction;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Touch listener of the picture import (touch state importPic, from the import picture and file
 * link buttons). A tap on the page opens the picture source dialog for that point; the dialog ends
 * the touch state, keeps the point in the Controller and starts the picker (request 200), whose
 * result is placed centred on the point.
 */
public class ImportPictureEventFunction implements View.OnTouchListener {
	final String DEV = "ImportPictureEventFunction";
	Context context;
	private float downX, downY;
	private boolean isPressed = false;

	public ImportPictureEventFunction(Context context) {
		this.context = context;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (findImageSection(v) == null) {
					return false;
				}
				downX = event.getX();
				downY = event.getY();
				isPressed = true;
				return true;
			case MotionEvent.ACTION_UP:
				// Only a tap counts; a finger that wandered off is taken as a change of mind.
				if (isPressed && isTap(v, event)) {
					onTap(findImageSection(v), (int) event.getX(), (int) event.getY());
				}
				isPressed = false;
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				isPressed = false;
				return true;
			default:
				return true;
		}
	}

	private void onTap(ImageSection section, int x, int y) {
		// The result arrives after the picker or view closes. The Controller adds it to this
		// slice rather than the current one, as the tapped page may be the other page of a sheet.
		GlobalSetting.currentProcedureSlice = Main.controller.getIndexProcedureSlice(section.page);
		section.showImportPictureDialog(x, y, GlobalSetting.CurrentTouchState.importPic);
		// Either button may have started the import; only the ones on the toolbar exist.
		if (Main.controller.buttonController.importPictureButton != null) {
			Main.controller.buttonController.importPictureButton.changeToUnPressedImage();
		}
		if (Main.controller.buttonController.insertFileButton != null) {
			Main.controller.buttonController.insertFileButton.changeToUnPressedImage();
		}
	}

	private boolean isTap(View v, MotionEvent event) {
		int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
		return Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop;
	}

	private ImageSection findImageSection(View v) {
		View view = v;
		while (view != null) {
			if (view instanceof ImageSection) {
				return (ImageSection) view;
			}
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return null;
	}
}
