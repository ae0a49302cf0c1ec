package jalsanor.hamastars.ebook.MotherBoard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveInputRectangleObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationGroup;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * @file GeneralProcedureSlice.java
 *
 * @brief One page of the book: the page's data read from the book index and, while the page is
 * loaded, its MotherBoard.
 *
 * The MotherBoard is built by initial and dropped by release; Controller keeps the current page
 * and its neighbours loaded. The user's notes of the page live in userCreateObjectDictionaryArray
 * while the page is not loaded, and in the page's ImageSection while it is; save copies them
 * back.
 */
public class GeneralProcedureSlice {

	String DEV = "GeneralProcedureSlice";
	protected Context context;

	public MotherBoard motherboard = null;
	public boolean isLoaded = false;
	public int sliceIndex;

	/** Wellero.Project.{General|Interactive|MouseDragDrop|Exam|Frame}ProcedureSliceFormatter */
	public String FormatterType = "Wellero.Project.GeneralProcedureSliceFormatter";
	public String procdureSliceType = "Wellero.Project.GeneralProcedureSliceFormatter";
	public String sliceIdentifier = "";
	public String sliceThumbnail = null;
	/** The page text (RTF-like XML), used by the operation record. */
	public String Description = "";
	public boolean SwipeToNextSliceEnable = true;
	public boolean SwipeToPrevSliceEnable = true;
	/** "1": a drag draws the cross-hair guide lines / the line from the start point. */
	public String CanDrawTenLine = "0";
	public String CanDrawCrossLine = "0";
	/** Seconds before auto play turns a page that has no narration. */
	public int intervalSecond = 5;
	public int PlayBackgroundMusic = 0;
	public int BackgroundMusicVolume = 100;
	/** Narration of the page (a resource name), "" for none. */
	public String audioFileName = "";
	/** 0: the page is not recorded (demo). */
	public int record = 0;

	public HashMap<String, Object> motherboardDictionary = new HashMap<String, Object>();
	public HashMap<String, Object> sectionDictionary = new HashMap<String, Object>();
	public List<HashMap<String, Object>> whiteboardObjectDictionaryArray = new ArrayList<HashMap<String, Object>>();
	public List<HashMap<String, Object>> interactionObjectDictionaryArray = new ArrayList<HashMap<String, Object>>();
	public List<HashMap<String, Object>> userCreateObjectDictionaryArray = null;
	public List<HashMap<String, Object>> textPositionDictionaryArray = null;
	public HashMap<String, Object> textPositionDictionaryArrayAttribute = null;
	public HashMap<String, RecordData> recordDictionary = new HashMap<String, RecordData>();

	/** The interaction objects of the loaded page; null while it is not loaded. */
	public List<InteractionObject> interactionObjectList = null;
	/** Question groups of the page; maps with Name and Identifier. */
	@SuppressWarnings("rawtypes")
	public List interactionObjectGroupList = new ArrayList<HashMap<String, Object>>();
	public AnimationGroup animationGroup = null;

	/** Connector lines drawn by the user: key of the pair to "from_to". */
	public HashMap<String, String> drawLineRelativeHashMap = new HashMap<String, String>();
	/** Where the user dragged pictures on this visit, and the locations kept for the page. */
	public HashMap<String, String> draggedObjectInformation = new HashMap<String, String>();
	public HashMap<String, String> draggedObjectLocation = new HashMap<String, String>();

	/** Set by the controller before initial; told when the page's background is loaded. */
	public Handler loadBackgroundFinishHandler = null;

	private boolean whiteboardObjectLoaded = false;
	private InteractionHintView hintView = null;

	public GeneralProcedureSlice(Context context) {
		this.context = context;
	}

	/**
	 * Builds and loads the page. A page that is already loaded is kept as it is; a handler set for
	 * this call is told at once that its background is there.
	 */
	public void initial(int index) {
		sliceIndex = index;
		// The page is not built again. A handler set for this call is handed to the ImageSection,
		// and loadAllFinish tells it the background is there.
		if (isLoaded) {
			if (loadBackgroundFinishHandler != null && motherboard.section instanceof ImageSection) {
				((ImageSection) motherboard.section).loadBackgroundFinishHandler = loadBackgroundFinishHandler;
				motherboard.loadAllFinish();
			}
			return;
		}
		// The interaction objects are built first, because the whiteboard objects refer to them.
		// finishLoading then adds the notes and sets the layers.
		buildMotherBoard(index);
		loadWhiteboardObjects();
		finishLoading();
	}

	/**
	 * Loads the page without its whiteboard objects (they come later through
	 * initialWhiteboardObject, once the page turn is over).
	 */
	public void initialWithoutWBObj(int index) {
		sliceIndex = index;
		if (isLoaded)
			return;
		buildMotherBoard(index);
		finishLoading();
	}

	public void initialWhiteboardObject() {
		// Whiteboard objects load at most once per load of the page. They are skipped until the
		// page is loaded.
		if (!isLoaded || whiteboardObjectLoaded)
			return;
		loadWhiteboardObjects();
		// A page without a section still counts as having its whiteboard objects, so a later call
		// does nothing.
		if (motherboard.sectionSliceType == null)
			return;
		motherboard.adjustLayer();
		motherboard.setLinearBringToFront();
	}

	/**
	 * Creates the MotherBoard and its section, then the interaction objects, which the whiteboard
	 * objects refer to.
	 */
	private void buildMotherBoard(int index) {
		Log.d(DEV, "build page " + index);
		motherboard = new MotherBoard(context);
		motherboard.procdureSliceType = procdureSliceType;
		motherboard.loadBackgroundFinishHandler = loadBackgroundFinishHandler;

		int width = 0;
		int height = 0;
		if (Main.controller.motherBoardContainer != null) {
			width = Main.controller.motherBoardContainer.getContainWidth();
			height = Main.controller.motherBoardContainer.getContainHeight();
			// In double-page modes each page gets half the container. For example, a 1600 px wide
			// container gives each page 800 px.
			if (Main.controller.playMode == GlobalSetting.PlayMode.doublePage
					|| Main.controller.playMode == GlobalSetting.PlayMode.doublePageExam)
				width = width / 2;
		}
		// Falls back to the size in the book index when there is no container or it is not laid
		// out yet (size 0).
		if (width <= 0 || height <= 0) {
			width = parseInt(motherboardDictionary.get("Bounds.Size.Width"));
			height = parseInt(motherboardDictionary.get("Bounds.Size.Height"));
		}

		motherboard.initial(width, height, motherboardDictionary, sectionDictionary,
				whiteboardObjectDictionaryArray, userCreateObjectDictionaryArray, interactionObjectDictionaryArray,
				textPositionDictionaryArrayAttribute, recordDictionary, index);
		motherboard.setDrawLineRelativeTable(drawLineRelativeHashMap);

		if (motherboard.section instanceof ImageSection)
			((ImageSection) motherboard.section).animationGroup = animationGroup;

		// A newly built board has no whiteboard objects yet, so initialWhiteboardObject must be
		// allowed to run.
		whiteboardObjectLoaded = false;
		// A section the index does not describe leaves the board without a section type; such a
		// page shows only its board.
		if (motherboard.sectionSliceType == null) {
			Log.e(DEV, "page " + index + " has no section");
			interactionObjectList = null;
			return;
		}
		interactionObjectList = motherboard.initialInteractionObject();
	}

	private void loadWhiteboardObjects() {
		if (motherboard.sectionSliceType != null) {
			motherboard.initialWhiteBoardObject();
			if (Config.imageViewPlusScrollView)
				motherboard.initialWhiteBoardObjectTextView();
		}
		// Set even when there is no section, so initialWhiteboardObject does not try again.
		whiteboardObjectLoaded = true;
	}

	private void finishLoading() {
		// isLoaded is set even without a section. hasPage stays false then, so the forwarding
		// calls skip the page.
		isLoaded = true;
		if (motherboard.sectionSliceType == null)
			return;
		motherboard.initailUserCreateObject();
		motherboard.initialPDFView();
		motherboard.adjustLayer();
		motherboard.setLinearBringToFront();
		motherboard.loadAllFinish();
	}

	/**
	 * Keeps the page's notes, then frees the MotherBoard and takes it off the screen.
	 */
	public void release() {
		if (!isLoaded)
			return;
		Log.d(DEV, "release page " + sliceIndex);
		// The notes must be copied off the board before it is freed.
		save();
		hideHint();
		// The entry is removed only if it still maps to this very section, so another section
		// entered under this index keeps its entry.
		if (motherboard.section instanceof ImageSection
				&& Main.controller.indexOfImageSection.get(Integer.valueOf(sliceIndex)) == motherboard.section)
			Main.controller.indexOfImageSection.remove(Integer.valueOf(sliceIndex));
		if (motherboard.section != null)
			motherboard.release();
		else
			motherboard.removeAllViews();
		if (motherboard.getParent() instanceof ViewGroup)
			((ViewGroup) motherboard.getParent()).removeView(motherboard);
		// A null list marks the page as unloaded. getInteractionObjectCount then reads the index,
		// and getInteractionObject returns null.
		interactionObjectList = null;
		whiteboardObjectLoaded = false;
		isLoaded = false;
	}

	/**
	 * Releases the page and empties what the visits of the page collected (book closing).
	 */
	public void clearAllList() {
		// release saves the notes into userCreateObjectDictionaryArray, which is kept. Only what
		// the visits collected is emptied.
		release();
		drawLineRelativeHashMap.clear();
		draggedObjectInformation.clear();
		draggedObjectLocation.clear();
		recordDictionary.clear();
		if (interactionObjectGroupList != null)
			interactionObjectGroupList.clear();
	}

	/**
	 * Drops every list and dictionary of the page (book closing, after clearAllList).
	 */
	public void releaseAllList() {
		// isLoaded is not changed here, so the page must already be released. release reads
		// motherboard.
		motherboard = null;
		motherboardDictionary = null;
		sectionDictionary = null;
		whiteboardObjectDictionaryArray = null;
		interactionObjectDictionaryArray = null;
		userCreateObjectDictionaryArray = null;
		textPositionDictionaryArray = null;
		textPositionDictionaryArrayAttribute = null;
		interactionObjectList = null;
		animationGroup = null;
		loadBackgroundFinishHandler = null;
	}

	/**
	 * Copies the notes of the loaded page into userCreateObjectDictionaryArray.
	 */
	public void save() {
		if (!hasPage() || motherboard.section == null)
			return;
		List<HashMap<String, Object>> list = motherboard.save();
		// A null result from the board keeps the notes saved before.
		if (list != null)
			userCreateObjectDictionaryArray = list;
	}

	public void saveWB() {
		if (hasPage())
			motherboard.saveWB();
	}

	public List<HashMap<String, Object>> getUserCreateObjectDictionaryArray() {
		return userCreateObjectDictionaryArray;
	}

	public void setUserCreateObjectDictionaryArray(List<HashMap<String, Object>> userCreateObjectDictionaryArray) {
		this.userCreateObjectDictionaryArray = userCreateObjectDictionaryArray;
	}

	/**
	 * Shows userCreateObjectDictionaryArray on the loaded page in place of its current notes. The
	 * new notes are only in the page's layer map until adjustLayerByBringToFront attaches them; it
	 * keeps the views put on the page since it was loaded (drawing view, boards), which adjustLayer
	 * would drop.
	 */
	public void resetMotherboardUserCreateObjectDictionaryArray() {
		if (!hasPage())
			return;
		motherboard.initialUserCreateObjectDicArr(userCreateObjectDictionaryArray);
		if (motherboard.section instanceof ImageSection)
			((ImageSection) motherboard.section).adjustLayerByBringToFront();
		motherboard.setLinearBringToFront();
	}

	public void setTextPositionDictionaryArray(List<HashMap<String, Object>> textPositionDictionaryArray) {
		this.textPositionDictionaryArray = textPositionDictionaryArray;
	}

	public void setTextPositionDictionaryArrayAttribute(HashMap<String, Object> textPositionDictionaryArrayAttribute) {
		this.textPositionDictionaryArrayAttribute = textPositionDictionaryArrayAttribute;
	}

	public void updateTextLocationList() {
		if (hasPage())
			motherboard.updateTextLocationList(textPositionDictionaryArrayAttribute);
	}

	public String getAudioPath() {
		return audioFileName == null ? "" : audioFileName;
	}

	public int getRecord() {
		return record;
	}

	public String getDescription() {
		return Description == null ? "" : Description;
	}

	public String getSliceThumbnail() {
		return sliceThumbnail;
	}

	public boolean isImageSection() {
		return sectionDictionary != null
				&& "Wellero.AddIns.Motherboard.ImageSectionObjectFormatter".equals(sectionDictionary.get("FormatterType"));
	}

	/**
	 * The interaction objects of the page: those built while it is loaded, else those its index
	 * declares (interaction objects and draggable pictures).
	 */
	public int getInteractionObjectCount() {
		// Once the page is loaded, the built list is counted as it is, even when it is empty.
		if (interactionObjectList != null)
			return interactionObjectList.size();
		int count = 0;
		if (interactionObjectDictionaryArray != null)
			count += interactionObjectDictionaryArray.size();
		if (whiteboardObjectDictionaryArray != null) {
			for (HashMap<String, Object> dictionary : whiteboardObjectDictionaryArray) {
				// Draggable pictures become interaction objects when the page loads, so they are
				// counted here too.
				if ("1".equals(dictionary.get("isPictureDragObject")))
					count++;
			}
		}
		return count;
	}

	public InteractionObject getInteractionObject(String identifier) {
		if (interactionObjectList == null || identifier == null)
			return null;
		for (InteractionObject interactionObject : interactionObjectList) {
			if (identifier.equals(interactionObject.getIdentifier()))
				return interactionObject;
		}
		return null;
	}

	/**
	 * Puts the page's answers back to the start: connector lines, the line being dragged and the
	 * dragged pictures. The exam record of the page is not touched; restoreInteractionGroupState
	 * brings it back.
	 */
	public void resetInteraction() {
		// Cleared even on an unloaded page, so its next load shows no lines. draggedObjectLocation
		// is kept.
		drawLineRelativeHashMap.clear();
		draggedObjectInformation.clear();
		if (!hasPage())
			return;
		motherboard.clearLinePath();
		motherboard.resetPlusInteraction();
		if (interactionObjectList != null) {
			for (InteractionObject interactionObject : interactionObjectList) {
				if (interactionObject instanceof InteractiveTouchRectangleObject
						&& hasPicture((InteractiveTouchRectangleObject) interactionObject)) {
					((InteractiveTouchRectangleObject) interactionObject).restorePosition();
				}
			}
		}
	}

	/**
	 * Brings back what the exam record holds for page <slice> (GroupExamHandle, filled when the
	 * page was left). Without isRevise the answers return: the connector lines, the kept picture
	 * locations and, on the loaded page, the answers of its objects (a page loaded again has lost
	 * them). With isRevise the moved pictures are marked, so the page also draws them faintly
	 * where they started.
	 */
	@SuppressWarnings("rawtypes")
	public void restoreInteractionGroupState(int slice, boolean isRevise) {
		HashMap all = GroupExamHandle.getAllProcduresliceInteractionObjectList();
		// The record is keyed by the page number as a string, e.g. "3".
		if (all == null || !(all.get("" + slice) instanceof HashMap))
			return;
		HashMap record = (HashMap) all.get("" + slice);

		Object movingPictureLocationList = record.get("movingPictureLocationList");
		if (!isRevise) {
			Object connectorList = record.get("connectorList");
			if (connectorList instanceof HashMap) {
				// Replaced only when the record holds connector lines. Keys and values are stored
				// as their strings.
				drawLineRelativeHashMap.clear();
				for (Object key : ((HashMap) connectorList).keySet()) {
					drawLineRelativeHashMap.put(key.toString(), ((HashMap) connectorList).get(key).toString());
				}
			}
			// Merged into the kept locations, not replacing them. The identity check skips copying
			// the map into itself, and null values are skipped.
			if (movingPictureLocationList instanceof HashMap && movingPictureLocationList != draggedObjectLocation) {
				for (Object key : ((HashMap) movingPictureLocationList).keySet()) {
					Object value = ((HashMap) movingPictureLocationList).get(key);
					if (value != null)
						draggedObjectLocation.put(key.toString(), value.toString());
				}
			}
			// Only a loaded page has a board and objects to take the answers. An unloaded page
			// gets them from the maps when it is next loaded.
			if (isLoaded) {
				motherboard.setDrawLineRelativeTable(drawLineRelativeHashMap);
				restoreAnswers(record);
				motherboard.invalidate();
			}
		} else if (movingPictureLocationList instanceof HashMap && !((HashMap) movingPictureLocationList).isEmpty()) {
			for (Object key : ((HashMap) movingPictureLocationList).keySet()) {
				// Each picture is listed only once in the controller's list.
				if (!Main.controller.interactiveTouchRectangleAlphaObjectList.contains(key.toString()))
					Main.controller.interactiveTouchRectangleAlphaObjectList.add(key.toString());
			}
			if (isLoaded) {
				motherboard.setPicMoveEnable(true);
				motherboard.invalidate();
			}
		}
	}

	/**
	 * The answers as Controller.recordCurrentPageInteractionObjectStatus records them: the text
	 * of answer boxes ("correct:" / "wrong:" + the text), the touched areas ("correctAnswer" /
	 * "wrongAnswer") and the connections answered right (true); and the moved pictures go to the
	 * places kept for them.
	 */
	@SuppressWarnings("rawtypes")
	private void restoreAnswers(HashMap record) {
		if (interactionObjectList == null)
			return;
		for (InteractionObject interactionObject : interactionObjectList) {
			Object answer = record.get(interactionObject.getIdentifier());
			// Text after the first colon is the answer, e.g. "wrong:a:b" gives "a:b". A record
			// without a colon leaves the box as it is.
			if (interactionObject instanceof InteractiveInputRectangleObject && answer instanceof String && answer.toString().contains(":")) {
				InteractiveInputRectangleObject input = (InteractiveInputRectangleObject) interactionObject;
				input.answer = answer.toString().substring(answer.toString().indexOf(':') + 1);
				// The field is set only when its text differs, so text already shown is not set
				// again.
				if (input.editText != null && !input.answer.equals(input.editText.getText().toString()))
					input.editText.setText(input.answer);
			} else if (interactionObject instanceof InteractiveTouchRectangleObject) {
				InteractiveTouchRectangleObject touchObject = (InteractiveTouchRectangleObject) interactionObject;
				// Any other value leaves the rectangle's answer state as it is.
				if ("correctAnswer".equals(answer) || "wrongAnswer".equals(answer))
					touchObject.setCorrect("correctAnswer".equals(answer));
				// A picture is placed only when a location is kept for it.
				if (hasPicture(touchObject) && draggedObjectLocation.containsKey(touchObject.getIdentifier()))
					touchObject.initialPicture(motherboard);
			} else if (interactionObject instanceof ConnectorObject && Boolean.TRUE.equals(answer)) {
				((ConnectorObject) interactionObject).setCorrect(true);
			}
		}
	}

	/*
	 * Hint layouts (Controller.adjustHintLayout): while an exam page is being played, the areas to
	 * answer are shown as hint areas over the page; in the other layouts they are not.
	 */
	public void examLayout() {
		hideHint();
	}

	public void normalLayout() {
		hideHint();
	}

	public void examAndPlayLayout() {
		showHint();
	}

	public void showHint() {
		// No hint on an unloaded page, or on a page without interaction objects.
		if (!isLoaded || interactionObjectList == null || interactionObjectList.isEmpty())
			return;
		if (hintView == null)
			hintView = new InteractionHintView(context, this);
		// The hint view is reused across loads. It is re-added when hideHint took it off or when
		// it sits on another board.
		if (hintView.getParent() != motherboard) {
			if (hintView.getParent() instanceof ViewGroup)
				((ViewGroup) hintView.getParent()).removeView(hintView);
			motherboard.addView(hintView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		hintView.setVisibility(View.VISIBLE);
		// Keeps the hint above views added to the board after it.
		hintView.bringToFront();
		hintView.invalidate();
	}

	public void hideHint() {
		if (hintView != null) {
			hintView.setVisibility(View.GONE);
			// The view is taken off the board, so releasing or rebuilding the board never carries
			// it along.
			if (hintView.getParent() instanceof ViewGroup)
				((ViewGroup) hintView.getParent()).removeView(hintView);
		}
	}

	/*
	 * Calls passed on to the loaded page.
	 */
	public void enableDraw() {
		if (hasPage())
			motherboard.enableDraw();
	}

	public void disableDraw() {
		if (hasPage())
			motherboard.disableDraw();
	}

	public void enableInteraction() {
		if (hasPage())
			motherboard.enableInteraction();
	}

	public void disableInteraction() {
		if (hasPage())
			motherboard.disableInteraction();
	}

	public void stopMedia() {
		if (hasPage())
			motherboard.stopMedia();
	}

	public void releaseMedia() {
		if (hasPage())
			motherboard.releaseMedia();
	}

	public void releaseAdditionalObject() {
		if (hasPage())
			motherboard.releaseAdditionalObject();
	}

	public void releaseIntroductionView() {
		if (hasPage())
			motherboard.releaseIntroductionView();
	}

	public void releasePictureObject() {
		if (hasPage())
			motherboard.releasePictureObject();
	}

	public void releaseSearchObject() {
		if (hasPage())
			motherboard.releaseSearchObject();
	}

	public void releaseAdditionalFileObject(String filePath) {
		if (hasPage())
			motherboard.releaseAdditionalFileObject(filePath);
	}

	public void restoreObject() {
		if (hasPage())
			motherboard.restoreObject();
	}

	public void autoPlayMedia() {
		if (hasPage())
			motherboard.autoPlayMedia();
	}

	public void autoPlayMovie() {
		if (hasPage())
			motherboard.autoPlayMovie();
	}

	public void autoPlayAnimation() {
		if (hasPage())
			motherboard.autoPlayAnimation();
	}

	public void autoStartMicrophone() {
		if (hasPage())
			motherboard.autoStartMicrophone();
	}

	public void autoStartSensor() {
		if (hasPage())
			motherboard.autoStartSensor();
	}

	public void playShakeAnimation() {
		if (hasPage())
			motherboard.playShakeAnimation();
	}

	public void playBlowAnimation() {
		if (hasPage())
			motherboard.playBlowAnimation();
	}

	public void playAnimation(String animationName) {
		if (hasPage())
			motherboard.playAnimation(animationName);
	}

	public void stopAnimation() {
		if (hasPage())
			motherboard.stopAnimation();
	}

	public void startAction() {
		if (hasPage())
			motherboard.startAction();
	}

	public void stopAction() {
		if (hasPage())
			motherboard.stopAction();
	}

	public void switchLanguage() {
		if (hasPage())
			motherboard.switchLanguage();
	}

	public void syncWhiteBoradObject(String identifier, String command) {
		if (hasPage())
			motherboard.syncWhiteBoradObject(identifier, command);
	}

	public void addExternalPicture(String filePath) {
		if (hasPage())
			motherboard.addExternalPicture(filePath);
	}

	public void addStampPicture(String filePath) {
		if (hasPage())
			motherboard.addStampPicture(filePath);
	}

	public void addExternalVideo(String filePath) {
		if (hasPage())
			motherboard.addExternalVideo(filePath);
	}

	public void addAudioMemoObject(String filePath) {
		if (hasPage())
			motherboard.addAudioMemoObject(filePath);
	}

	/**
	 * A touch rectangle carries a picture when it was made from a draggable picture or a picture
	 * was matched to it (an XFileName in its attributes).
	 */
	protected boolean hasPicture(InteractiveTouchRectangleObject object) {
		// An empty XFileName counts as no picture.
		return object.attributeDictionary != null && object.attributeDictionary.get("XFileName") != null
				&& !object.attributeDictionary.get("XFileName").toString().equals("");
	}

	/**
	 * The page is loaded and has a section to pass calls to.
	 */
	protected boolean hasPage() {
		// isLoaded alone is not enough: a page loaded without a section has no board content to
		// pass calls to.
		return isLoaded && motherboard != null && motherboard.sectionSliceType != null;
	}

	private int parseInt(Object value) {
		if (value == null)
			return 0;
		try {
			// Read as a double, so "768.0" gives 768. Fractions are cut toward zero, e.g. "767.9"
			// gives 767. Text that cannot be read gives 0.
			return (int) Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Marks the areas to answer on the page in the hint colour of the interaction objects.
	 */
	private static class InteractionHintView extends View {

		private GeneralProcedureSlice slice;
		private Paint fillPaint = new Paint();
		private Paint strokePaint = new Paint();
		private Rect rect = new Rect();

		public InteractionHintView(Context context, GeneralProcedureSlice slice) {
			super(context);
			this.slice = slice;
			// ARGB: a translucent yellow fill under an opaque yellow 3 px outline.
			fillPaint.setColor(0x40FFFF00);
			fillPaint.setStyle(Paint.Style.FILL);
			strokePaint.setColor(0xFFFFFF00);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(3);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (slice.interactionObjectList == null)
				return;
			// A connector is no area to answer (its view covers the page to draw its line).
			for (InteractionObject interactionObject : slice.interactionObjectList) {
				if (interactionObject instanceof View && !(interactionObject instanceof ConnectorObject)
						&& ((View) interactionObject).getVisibility() == View.VISIBLE && getRectOnBoard((View) interactionObject)) {
					canvas.drawRect(rect, fillPaint);
					canvas.drawRect(rect, strokePaint);
				}
			}
		}

		/**
		 * The object's bounds in the coordinates of the MotherBoard this view lies on.
		 */
		private boolean getRectOnBoard(View view) {
			int left = 0;
			int top = 0;
			View current = view;
			// Climbs to the board, adding each view's offset minus its parent's scroll. For
			// example, left 50 inside a container at left 100 that is scrolled by 30 gives 120.
			while (current != getParent()) {
				if (!(current.getParent() instanceof View))
					return false;
				View parent = (View) current.getParent();
				left += current.getLeft() - parent.getScrollX();
				top += current.getTop() - parent.getScrollY();
				current = parent;
			}
			rect.set(left, top, left + view.getWidth(), top + view.getHeight());
			// rect is set even for a zero-size view, but only a positive size counts.
			return view.getWidth() > 0 && view.getHeight() > 0;
		}
	}
}
