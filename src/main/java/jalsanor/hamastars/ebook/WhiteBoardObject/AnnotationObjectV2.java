package jalsanor.hamastars.ebook.WhiteBoardObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.AnnotationTextInputView;

/**
 * An annotation (AnnotationObjectFormatter): a black pen mark the user drew on a page in
 * annotation mode, with a text note. The mark is stored like a BrushObject; Content holds the
 * note as HTML.
 *
 * The note is written in the reader's annotation window (Controller.annotationTextInputView,
 * built over the main layout on first use): it opens when the mark has just been drawn and when
 * the mark is tapped. Every confirmed text is kept in Content and sent with the page's notes;
 * closing or minimising the window ends the editing. Only one annotation owns the window at a
 * time.
 */
public class AnnotationObjectV2 extends BrushObject {

	private ImageSection imageSection = null;
	private boolean isNoteOpen = false;
	private float downX = 0, downY = 0;

	/** Owner of the annotation window. */
	private static AnnotationObjectV2 noteOwner = null;

	@SuppressLint("HandlerLeak")
	private Handler confirmHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The window is shared, so a confirm reaching this handler after another annotation
			// took it is ignored.
			if (noteOwner != AnnotationObjectV2.this || Main.controller.annotationTextInputView == null)
				return;
			// Content is replaced by the window's HTML, then the page's notes are sent with it.
			attributeDictionary.put("Content", Main.controller.annotationTextInputView.getHtmlText());
			if (imageSection != null)
				imageSection.sendSinglePageNote();
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler endHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 0: closed, 1: minimised; either way the note is no longer edited.
			if (noteOwner == AnnotationObjectV2.this)
				isNoteOpen = false;
		}
	};

	public AnnotationObjectV2(Context context) {
		super(context);
	}

	public void setImageSection(ImageSection imageSection) {
		this.imageSection = imageSection;
	}

	public void initial(int parentWidth, int parentHeight) {
		initital(parentWidth, parentHeight);
	}

	/**
	 * A mark just drawn on a page of width x height; its note opens for writing.
	 */
	public void initialFromUserCreate(int parentWidth, int parentHeight, List<PointF> pointArray) {
		createDictionary("Wellero.AddIns.Whiteboard.AnnotationObjectFormatter", parentWidth, parentHeight, pointArray,
				Color.BLACK, CheckDeviceLayout.getPenSizeByDeviceDpi());
		// An empty Content, so the window opens with no text for a new mark.
		attributeDictionary.put("Content", "");
		initital(parentWidth, parentHeight);
		showNote();
	}

	/**
	 * Closes the note of this annotation when it is open (notes are being hidden).
	 */
	public void hideNote() {
		if (noteOwner == this && isNoteOpen && Main.controller.annotationTextInputView != null) {
			// Minimising also reaches endHandler, which clears the flag as well.
			Main.controller.annotationTextInputView.min();
		}
		// Cleared even when this annotation does not own the window.
		isNoteOpen = false;
	}

	/**
	 * Opens the annotation window with this annotation's note.
	 */
	public void showNote() {
		if (Main.controller.annotationTextInputView == null) {
			AnnotationTextInputView inputView = new AnnotationTextInputView(getContext());
			inputView.setParent(Main.controller.mainLayout);
			inputView.setScreenWidthAndHeight(Config.ScreenWidth, Config.ScreenHeight);
			Main.controller.annotationTextInputView = inputView;
			inputView.build();
		}
		AnnotationTextInputView inputView = Main.controller.annotationTextInputView;
		// The former owner is marked closed, since the window now shows another note.
		if (noteOwner != null && noteOwner != this)
			noteOwner.isNoteOpen = false;
		noteOwner = this;
		// Set on every opening so confirm and end reach this annotation, not the former owner.
		inputView.setEndHandler(endHandler);
		inputView.setConfirmHandler(confirmHandler);
		Object content = attributeDictionary.get("Content");
		inputView.setHtmlText(content == null ? "" : content.toString());
		// A book's annotation made in the editor is read-only outside the editor.
		inputView.setEditable(canBeErased());
		inputView.show();
		isNoteOpen = true;
	}

	@Override
	public void erase() {
		hideNote();
		// The static owner is let go, so an erased annotation does not stay the window's owner.
		if (noteOwner == this)
			noteOwner = null;
		super.erase();
	}

	/**
	 * A tap on the mark opens its note; other touches go on to the page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In any other touch state the event goes on to the page.
		if (Main.controller.currentTouchState != GlobalSetting.CurrentTouchState.none)
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// True here is needed to receive the ACTION_UP.
			return true;
		case MotionEvent.ACTION_UP:
			// Movement below this counts as a tap; a scaled pen width of 3 gives 16.
			float slop = getScaledPenWidth() * 2 + 10;
			if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop)
				showNote();
			return true;
		}
		// Every other action is consumed as well.
		return true;
	}
}
