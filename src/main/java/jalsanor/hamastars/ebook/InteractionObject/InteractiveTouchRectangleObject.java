package jalsanor.hamastars.ebook.InteractionObject;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.GroupQuestion.InteractiveTouchRectangleAlphaObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.MotherBoard;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.WhiteBoardObject.RectangleObject;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * @file InteractiveTouchRectangleObject.java
 *
 * @brief An area of an exercise page to touch, to connect or, when it carries a picture, to drag.
 *
 * Made from an interaction object (InteractiveTouchRectangleObjectFormatter,
 * TouchRectangleObjectFormatter, EssayQuestionObjectFormatter outside interactive pages) or from a
 * draggable picture (PictureObjectFormatter / AnimationPictureObjectFormatter with
 * isPictureDragObject="1", or a picture that is the From or To of a connector). Its place comes
 * from the BoundaryPoint bounds like every RectangleObject. InteractiveType (attribute, or set by
 * the page) tells its role on an exam page: "InteractiveCorrectRect" is a right answer to touch,
 * "InteractiveConnector" an end of a connection to draw. GroupIdentifier names the question group
 * it belongs to (GroupExamHandle).
 *
 * The object keeps whether it was answered and whether the answer is right (getAnswered,
 * getCorrect, setCorrect); the exam record reads them. Outside an exam an answered object shows
 * its result with a green (right) or red (wrong) frame. On general and interactive pages a tap on
 * the object answers it: the page's key name is recorded and the object jumps to
 * JumpToProcedureSliceIndex or plays its AnimationName when it has one. On drag-and-drop and exam
 * pages the page itself handles the touches (dragging, lines); the object only moves where it is
 * told (putToTargetPosition, restorePosition). A moved picture keeps its place for the page
 * (GeneralProcedureSlice.draggedObjectInformation, "x,y" as fractions of the page size).
 */
public class InteractiveTouchRectangleObject extends RectangleObject implements InteractionObject, ReleaseAbleObject {

	private final String DEV = "InteractiveTouchRectangleObject";

	public int page = 0;
	public ImageSection imageSection = null;
	public String FormatterType = "Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter";
	public String procdureSliceType = "";
	public String interactiveType = "";
	public String identifier = "";
	/** The picture is an animation picture (its first picture is shown). */
	public boolean isAnimationPicture = false;

	private HashMap<String, RecordData> recordDictionary = null;
	private boolean isCorrect = false;
	private boolean isAnswered = false;
	private ImageView pictureView = null;
	private Bitmap pictureBitmap = null;
	private Paint statePaint;

	public InteractiveTouchRectangleObject(Context context) {
		super(context);
		statePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		statePaint.setStyle(Paint.Style.STROKE);
	}

	public void setRecordDictionary(HashMap<String, RecordData> recordDictionary) {
		this.recordDictionary = recordDictionary;
	}

	public HashMap<String, Object> getAttributeDictionary() {
		return attributeDictionary;
	}

	@Override
	public void initial(int parentWidth, int parentHeight) {
		super.initial(parentWidth, parentHeight);
		identifier = getIdentifier();
		// A type already set by the page wins over the InteractiveType attribute.
		if ((interactiveType == null || interactiveType.length() == 0) && attributeDictionary.get("InteractiveType") != null)
			interactiveType = attributeDictionary.get("InteractiveType").toString();
		if (interactiveType == null)
			interactiveType = "";
		// A tap never changes this verdict. Touching an InteractiveCorrectRect is right, and
		// touching any other area is wrong, unless setCorrect says otherwise.
		isCorrect = interactiveType.equals("InteractiveCorrectRect");
		// Every initial starts the object unanswered again.
		isAnswered = false;
	}

	/**
	 * Shows the picture of a draggable picture (XFileName, or the first XFileNameList entry of an
	 * animation picture) over the whole area, and puts it where it was dropped before on this page.
	 */
	@SuppressWarnings("rawtypes")
	public void initialPicture(MotherBoard motherBoard) {
		String fileName = null;
		if (attributeDictionary.get("XFileName") != null)
			fileName = attributeDictionary.get("XFileName").toString();
		if ((fileName == null || fileName.length() == 0) && attributeDictionary.get("XFileNameList") instanceof ArrayList) {
			ArrayList list = (ArrayList) attributeDictionary.get("XFileNameList");
			if (!list.isEmpty() && list.get(0) instanceof HashMap && ((HashMap) list.get(0)).get("XFileName") != null)
				fileName = ((HashMap) list.get(0)).get("XFileName").toString();
		}
		if (fileName == null || fileName.length() == 0)
			return;
		// The bitmap is loaded once and reused. release recycles it and sets it to null, so the
		// next call loads it again.
		if (pictureBitmap == null)
			pictureBitmap = Main.loader.LoadImage(fileName);
		if (pictureBitmap == null) {
			Log.d(DEV, "no picture " + fileName);
			return;
		}
		if (pictureView == null) {
			pictureView = new ImageView(getContext());
			pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(pictureView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		pictureView.setImageBitmap(pictureBitmap);

		GeneralProcedureSlice slice = getSlice();
		if (slice != null) {
			// The place from this visit (draggedObjectInformation) wins over the place kept from
			// an earlier visit.
			String location = slice.draggedObjectInformation.get(identifier);
			if (location == null)
				location = slice.draggedObjectLocation.get(identifier);
			if (location != null)
				moveToLocation(location);
		}
	}

	@Override
	public String getFormatterType() {
		return FormatterType;
	}

	/**
	 * Center of the object on the page, where it is shown now (a dragged picture included).
	 */
	@Override
	public Point getCenter() {
		// Before layoutParams exist, the view's own bounds are used.
		int left = layoutParams == null ? getLeft() : layoutParams.leftMargin;
		int top = layoutParams == null ? getTop() : layoutParams.topMargin;
		int width = layoutParams == null ? getWidth() : layoutParams.width;
		int height = layoutParams == null ? getHeight() : layoutParams.height;
		// The translation is added so a dragged picture counts where it is now. For example, left
		// 100, width 50 and translationX 30 give center x 155.
		return new Point((int) (left + getTranslationX() + width / 2f), (int) (top + getTranslationY() + height / 2f));
	}

	/**
	 * Answered, the verdict of the answer; not answered, whether leaving it so is right: a right
	 * answer to touch (InteractiveCorrectRect) is still to be touched, any other area is right
	 * untouched. A page is right when all its areas are.
	 */
	@Override
	public boolean getCorrect() {
		// For example, an untouched InteractiveCorrectRect gives false, and any other untouched
		// area gives true.
		return isAnswered ? isCorrect : !interactiveType.equals("InteractiveCorrectRect");
	}

	@Override
	public boolean getAnswered() {
		return isAnswered;
	}

	/**
	 * The object was answered, right or wrong.
	 */
	public void setCorrect(boolean correct) {
		isCorrect = correct;
		isAnswered = true;
		invalidate();
	}

	/**
	 * True when the page point (x,y) lies on the object where it is shown now.
	 */
	public boolean isInSide(float x, float y) {
		Point center = getCenter();
		int width = layoutParams == null ? getWidth() : layoutParams.width;
		int height = layoutParams == null ? getHeight() : layoutParams.height;
		// The edges are inclusive, and the box is taken around the current center, so dragging is
		// included.
		return x >= center.x - width / 2f && x <= center.x + width / 2f && y >= center.y - height / 2f && y <= center.y + height / 2f;
	}

	/**
	 * Moves the object (a picture dropped on its answer) so that its center lies on the center of
	 * target, and keeps the new place for the page.
	 */
	public void putToTargetPosition(InteractiveTouchRectangleObject target, boolean animated) {
		if (target == null || layoutParams == null)
			return;
		Point targetCenter = target.getCenter();
		// For example, a target center x of 300 and own left 100 with width 80 give a translationX
		// of 300 − 140 = 160.
		float translationX = targetCenter.x - (layoutParams.leftMargin + layoutParams.width / 2f);
		float translationY = targetCenter.y - (layoutParams.topMargin + layoutParams.height / 2f);
		moveTo(translationX, translationY, animated);
		// The final translation is kept, not the animated one, so the place holds even if the
		// animation is cut short.
		keepLocation(translationX, translationY);
	}

	/**
	 * Puts a dragged picture back where the book placed it, for this visit of the page; the place
	 * kept from an earlier visit (draggedObjectLocation, which the exam record holds) stays.
	 */
	public void restorePosition() {
		// Back to zero translation, which is the book's own place.
		moveTo(0, 0, true);
		GeneralProcedureSlice slice = getSlice();
		if (slice != null)
			slice.draggedObjectInformation.remove(identifier);
	}

	/**
	 * Where the object started on the page (its faint copy is drawn there in revise mode).
	 */
	public void setAlphaObjectToOriginalLocation(InteractiveTouchRectangleAlphaObject alphaObject) {
		if (alphaObject == null || layoutParams == null)
			return;
		alphaObject.x = layoutParams.leftMargin;
		alphaObject.y = layoutParams.topMargin;
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		// A dragged picture keeps its place relative to the page.
		float fractionX = this.parentWidth > 0 ? getTranslationX() / this.parentWidth : 0;
		float fractionY = this.parentHeight > 0 ? getTranslationY() / this.parentHeight : 0;
		super.reScaling(parentWidth, parentHeight);
		setTranslationX(fractionX * parentWidth);
		setTranslationY(fractionY * parentHeight);
	}

	@Override
	public void release() {
		if (pictureView != null) {
			// The image is cleared from the view before the bitmap is recycled, so the view never
			// draws a recycled bitmap.
			pictureView.setImageDrawable(null);
			removeView(pictureView);
			pictureView = null;
		}
		if (pictureBitmap != null) {
			pictureBitmap.recycle();
			pictureBitmap = null;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The result is shown only outside an exam (and again when the exam is revised), over the
		// picture when there is one.
		if (isAnswered && (!GroupExamHandle.getIsExam() || GroupExamHandle.isExamReviseMode())) {
			// The frame is inset by half the stroke so all of it lies inside the view. A stroke of
			// 6 starts at 3.
			float width = 3 * CheckDeviceLayout.scaledRatioByDpi();
			statePaint.setStrokeWidth(width);
			statePaint.setColor(isCorrect ? Color.GREEN : Color.RED);
			canvas.drawRect(width / 2, width / 2, getWidth() - width / 2, getHeight() - width / 2, statePaint);
		}
	}

	/**
	 * Taps are taken only on pages whose touch rectangles are switched on
	 * (MotherBoard.enableInteraction on general, interactive and frame pages); everywhere else the
	 * touch goes on to the page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false passes the touch on to the page.
		if (!isTouchRectEnabled())
			return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Down must be consumed, or the matching up never arrives.
			return true;
		case MotionEvent.ACTION_UP:
			// Lifting the finger outside the area gives no answer, but the touch is still
			// consumed.
			if (event.getX() >= 0 && event.getX() <= getWidth() && event.getY() >= 0 && event.getY() <= getHeight())
				touched();
			return true;
		}
		return true;
	}

	private void touched() {
		Log.d(DEV, "touched " + identifier);
		// Only answered is set here. isCorrect stays as initial or setCorrect left it.
		isAnswered = true;
		invalidate();
		if (recordDictionary != null && Name != null)
			recordDictionary.put(Name, new RecordData());
		if (Name != null) {
			Main.controller.setKeyName(Name);
			if (Config.isOperationRecordBtnEnabled)
				Main.controller.recordOperation(identifier, isCorrect ? "Y" : "N");
		}
		if (animationName != null && animationName.length() > 0) {
			GeneralProcedureSlice slice = getSlice();
			if (slice != null)
				slice.playAnimation(animationName);
		}
		if (attributeDictionary.get("JumpToProcedureSliceIndex") != null) {
			try {
				// Parsed as a double and truncated, so "3.0" and "3.9" both give 3. A negative
				// index is ignored, and a non-number is only logged.
				int target = (int) Double.parseDouble(attributeDictionary.get("JumpToProcedureSliceIndex").toString());
				if (target >= 0)
					Main.controller.jumpPage(target);
			} catch (NumberFormatException e) {
				Log.d(DEV, "JumpToProcedureSliceIndex " + e.toString());
			}
		}
	}

	private boolean isTouchRectEnabled() {
		if (procdureSliceType != null && (procdureSliceType.equals("Wellero.Project.MouseDragDropProcedureSliceFormatter")
				|| procdureSliceType.equals("Wellero.Project.ExamProcedureSliceFormatter")))
			return false;
		if (Main.controller.playMode == GlobalSetting.PlayMode.doublePage || Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam) {
			// In double-page modes, even pages belong to the right board and odd pages to the
			// left.
			if (page % 2 == 0)
				return Main.controller.doublePageRightMotherBoardTouchRectEventEnable;
			return Main.controller.doublePageLeftMotherBoardTouchRectEventEnable;
		}
		return Main.controller.motherBoardTouchRectEventEnable;
	}

	private GeneralProcedureSlice getSlice() {
		if (Main.controller == null || Main.controller.ProcedureSliceList == null)
			return null;
		return Main.controller.getIndexProcedureSlice(page);
	}

	private void moveTo(float translationX, float translationY, boolean animated) {
		// Any running move is stopped first, so it cannot overwrite the new translation.
		animate().cancel();
		if (animated) {
			animate().translationX(translationX).translationY(translationY).setDuration(300).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (getParent() instanceof android.view.View)
						((android.view.View) getParent()).invalidate();
				}
			}).start();
		} else {
			setTranslationX(translationX);
			setTranslationY(translationY);
		}
	}

	private void keepLocation(float translationX, float translationY) {
		GeneralProcedureSlice slice = getSlice();
		// With no page size yet, nothing is kept, which avoids dividing by zero.
		if (slice == null || parentWidth <= 0 || parentHeight <= 0)
			return;
		// For example, a translation of (150, 90) on a 600×450 page is kept as "0.25,0.2".
		slice.draggedObjectInformation.put(identifier, (translationX / parentWidth) + "," + (translationY / parentHeight));
	}

	private void moveToLocation(String location) {
		String[] values = location.split(",");
		// Anything but two comma-separated parts is ignored. A bad number is logged.
		if (values.length != 2 || parentWidth <= 0 || parentHeight <= 0)
			return;
		try {
			animate().cancel();
			setTranslationX(Float.parseFloat(values[0]) * parentWidth);
			setTranslationY(Float.parseFloat(values[1]) * parentHeight);
		} catch (NumberFormatException e) {
			Log.d(DEV, "location " + location);
		}
	}
}
