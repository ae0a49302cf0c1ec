package jalsanor.hamastars.ebook.GoEzB.BoardStyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.GoEzB.BoardStyle.EmbeddedObject.EmbeddedObject;
import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.EditableRectangleObject;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 互動版面物件 (InteractiveBoardStyleObjectFormatter): a board of the book editor on a page. It
 * shows its style's picture (FileName, in the book's resource folder) over its bounds and holds
 * one EmbeddedObject for every place of the style (InteractiveBoardStyle), laid out over the
 * place and scaled with the board.
 *
 * Attributes: StyleID, FullType, FileName, EmbeddedObjectIDList (the Identifier of the embedded
 * object in each place, separated by ","; " " for an empty place), and the bounds. The embedded
 * objects are listed after the board in the page's whiteboard objects and find their place
 * through getIndexFromEmbeddedObjectDictionary. When the style is not one of the editor's, each
 * embedded object keeps the bounds it has on the page.
 *
 * While the book is edited a tap opens the layer menu, and the eraser deletes the board together
 * with what it holds.
 */
public class InteractiveBoardStyleObject extends EditableRectangleObject implements UserCreateObject, ReleaseAbleObject, LayerAbleChangedObject {
	final String DEV = "InteractiveBoardStyleObject";

	public ImageSection imageSection;
	/** the embedded objects, one per place */
	public List<EmbeddedObject> embeddedObjectList = new ArrayList<EmbeddedObject>();

	private Context context;
	private ImageView boardImage;
	private Bitmap boardBitmap = null;
	private InteractiveBoardStyle.StyleInfo style = null;
	private GestureDetector gestureDetector;

	public InteractiveBoardStyleObject(Context context, HashMap<String, Object> attributeDictionary, ImageSection imageSection) {
		super(context);
		this.context = context;
		this.imageSection = imageSection;
		// The attributes must be set before getEmbeddedObjectIDs reads them below.
		setAttributeDictionary(attributeDictionary);

		boardImage = new ImageView(context);
		boardImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(boardImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		if (attributeDictionary.get("StyleID") != null) {
			try {
				// getSelf() also counts the open book's boards if the reader changed.
				// Integer.parseInt rejects "2.0", so such an ID, or one the editor doesn't list,
				// leaves style null and each embedded object keeps its own page bounds.
				style = InteractiveBoardStyle.getSelf().styleInfo.get(Integer.parseInt(attributeDictionary.get("StyleID").toString().trim()));
			} catch (NumberFormatException e) {
				style = null;
			}
		}
		// The board has one place for each listed ID or each style rectangle, whichever is more.
		// For example, " , , " with a four-rectangle style gives 4.
		int places = getEmbeddedObjectIDs().size();
		if (style != null)
			places = Math.max(places, style.rectList.size());
		for (int i = 0; i < places; i++)
			addEmbeddedObject();

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Taking the down event lets the detector see the rest of the gesture and report
				// the tap.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				showLayerChangeView();
				return true;
			}
		});
	}

	private EmbeddedObject addEmbeddedObject() {
		EmbeddedObject embeddedObject = new EmbeddedObject(context);
		embeddedObject.board = this;
		embeddedObjectList.add(embeddedObject);
		// The place starts at zero size until layoutEmbeddedObjects sizes it.
		addView(embeddedObject, new RelativeLayout.LayoutParams(0, 0));
		return embeddedObject;
	}

	/**
	 * Places the board on a page of the given size and shows its picture.
	 */
	@Override
	public void initial(int parentWidth, int parentHeight) {
		super.initial(parentWidth, parentHeight);
		loadBoardPicture();
		layoutEmbeddedObjects();
	}

	private void loadBoardPicture() {
		// The picture is loaded once, at the board's size at that moment. It is skipped when there
		// is no loader or no FileName.
		if (boardBitmap != null || Main.loader == null || attributeDictionary.get("FileName") == null)
			return;
		boardBitmap = Main.loader.LoadImage(attributeDictionary.get("FileName").toString(), layoutParams.width, layoutParams.height);
		if (boardBitmap != null)
			boardImage.setImageBitmap(boardBitmap);
	}

	@Override
	public void reScaling(int parentWidth, int parentHeight) {
		super.reScaling(parentWidth, parentHeight);
		layoutEmbeddedObjects();
	}

	/**
	 * Every embedded object over its place, scaled from the style's size to the board's.
	 */
	private void layoutEmbeddedObjects() {
		if (layoutParams == null)
			return;
		int width = layoutParams.width, height = layoutParams.height;
		for (int i = 0; i < embeddedObjectList.size(); i++) {
			EmbeddedObject embeddedObject = embeddedObjectList.get(i);
			Rect place = null;
			// The rectangles are scaled from the style's size. A 1024x768 style on a 512x384 board
			// maps (40,60,480,360) to (20,30,240,180).
			if (style != null && i < style.rectList.size() && style.width > 0 && style.height > 0) {
				Rect r = style.rectList.get(i);
				place = new Rect(r.left * width / style.width, r.top * height / style.height,
						r.right * width / style.width, r.bottom * height / style.height);
			} else {
				// Places beyond the style's rectangles, or on a board with no known style, fall
				// back to the object's own bounds.
				place = getOwnBounds(embeddedObject.getAttribute());
			}
			if (place == null)
				place = new Rect(0, 0, width, height);
			embeddedObject.setLayout(place.left, place.top, place.width(), place.height());
		}
	}

	/**
	 * The bounds an embedded object has on the page, within this board, at the page's size now.
	 */
	private Rect getOwnBounds(HashMap<String, Object> attribute) {
		if (attribute == null || attribute.get("BoundaryPoint.Bounds.Size.Width") == null)
			return null;
		try {
			// A missing InitialTargetSize defaults to the page size, giving a ratio of 1. With a
			// design width of 1024 on a 2048 page, X=100 becomes 200. The board's margin is then
			// subtracted to make it board-relative.
			double designWidth = parse(attribute.get("InitialTargetSize.Width"), parentWidth);
			double designHeight = parse(attribute.get("InitialTargetSize.Height"), parentHeight);
			double ratioX = designWidth > 0 ? parentWidth / designWidth : 1;
			double ratioY = designHeight > 0 ? parentHeight / designHeight : 1;
			int left = (int) (parse(attribute.get("BoundaryPoint.Bounds.Location.X"), 0) * ratioX) - layoutParams.leftMargin;
			int top = (int) (parse(attribute.get("BoundaryPoint.Bounds.Location.Y"), 0) * ratioY) - layoutParams.topMargin;
			int w = (int) (parse(attribute.get("BoundaryPoint.Bounds.Size.Width"), 0) * ratioX);
			int h = (int) (parse(attribute.get("BoundaryPoint.Bounds.Size.Height"), 0) * ratioY);
			return new Rect(left, top, left + w, top + h);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private double parse(Object value, double defaultValue) {
		// Unreadable text throws NumberFormatException, which getOwnBounds turns into null.
		return value == null ? defaultValue : Double.parseDouble(value.toString().trim());
	}

	//#region 嵌入物件
	/**
	 * The place of an embedded object of the book: the place that lists its Identifier, else the
	 * first empty place, which then lists it; a board without an empty place gets one more.
	 */
	public int getIndexFromEmbeddedObjectDictionary(HashMap<String, Object> dictionary) {
		String identifier = (dictionary != null && dictionary.get("Identifier") != null) ? dictionary.get("Identifier").toString().trim() : "";
		List<String> ids = getEmbeddedObjectIDs();
		// The list is padded so every existing place can be found as empty.
		while (ids.size() < embeddedObjectList.size())
			ids.add("");
		// An empty Identifier never matches. It takes the first empty place, and that place still
		// reads as empty afterwards.
		int index = identifier.length() > 0 ? ids.indexOf(identifier) : -1;
		if (index < 0) {
			index = ids.indexOf("");
			if (index < 0 || index >= embeddedObjectList.size()) {
				addEmbeddedObject();
				index = embeddedObjectList.size() - 1;
				while (ids.size() <= index)
					ids.add("");
			}
			ids.set(index, identifier);
			setEmbeddedObjectIDs(ids);
		}
		// This makes sure the returned index always has an EmbeddedObject.
		while (index >= embeddedObjectList.size())
			addEmbeddedObject();
		// Laid out again, since a place may have been added.
		layoutEmbeddedObjects();
		return index;
	}

	/**
	 * An embedded object was erased: its place is empty again.
	 */
	public void clearEmbeddedObject(EmbeddedObject embeddedObject) {
		int index = embeddedObjectList.indexOf(embeddedObject);
		if (index < 0)
			return;
		List<String> ids = getEmbeddedObjectIDs();
		if (index < ids.size()) {
			// The EmbeddedObject stays in the list, so a later lookup can reuse the emptied place.
			ids.set(index, "");
			setEmbeddedObjectIDs(ids);
		}
		embeddedObject.setAttributeDictionary(null);
	}

	private List<String> getEmbeddedObjectIDs() {
		List<String> ids = new ArrayList<String>();
		Object list = attributeDictionary.get("EmbeddedObjectIDList");
		if (list == null)
			return ids;
		// The limit of -1 keeps trailing empty entries: " , , " gives three places, not none.
		for (String id : list.toString().split(",", -1))
			ids.add(id.trim());
		return ids;
	}

	/**
	 * Written as the editor writes it: " , , " for three empty places.
	 */
	private void setEmbeddedObjectIDs(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0)
				sb.append(", ");
			String id = ids.get(i);
			// The " " is trimmed away on reading, so it reads back as an empty place.
			sb.append(id.length() > 0 ? id : (i == 0 ? " " : ""));
		}
		attributeDictionary.put("EmbeddedObjectIDList", sb.toString());
	}
	//#endregion

	/**
	 * While the book is edited, the layer menu for the board.
	 */
	public void showLayerChangeView() {
		if (!GlobalSetting.isEditBook || Main.controller == null || Main.controller.layerChangeView == null)
			return;
		Main.controller.layerChangeView.setView(this);
		Main.controller.layerChangeView.setImageSection(imageSection);
		Main.controller.layerChangeView.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap is taken only while editing with no touch tool active. Returning false leaves the
		// touch to the views below.
		if (!GlobalSetting.isEditBook || Main.controller == null || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void release() {
		for (EmbeddedObject embeddedObject : embeddedObjectList)
			embeddedObject.release();
		// The drawable is cleared before recycling, so the ImageView never draws a recycled
		// bitmap.
		boardImage.setImageDrawable(null);
		if (boardBitmap != null) {
			boardBitmap.recycle();
			boardBitmap = null;
		}
	}

	//#region UserCreateObject
	@Override
	public void erase() {
		release();
	}

	@Override
	public void setXFileName(String strFileName) {
		attributeDictionary.put("FileName", strFileName);
	}

	@Override
	public String getXFileName() {
		Object name = attributeDictionary.get("FileName");
		return name == null ? null : name.toString();
	}

	@Override
	public void setLayout(int x, int y, int width, int height) {
		super.setLayout(x, y, width, height);
		layoutEmbeddedObjects();
	}

	/**
	 * Boards are only erased while the book is edited; what the board holds goes with it.
	 */
	@Override
	public void hitTest(Rect rect) {
		if (!GlobalSetting.isEditBook || getVisibility() != View.VISIBLE)
			return;
		// The board's rectangle in page coordinates, taken from its margins.
		Rect thisRect = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);
		setShouldDelete(Rect.intersects(rect, thisRect));
	}

	@Override
	public void setShouldDelete(boolean canDelete) {
		super.setShouldDelete(canDelete);
		showDeleteMark(this, canDelete, 0.7f);
		for (EmbeddedObject embeddedObject : embeddedObjectList) {
			// Only places holding an object (one with an Identifier) are marked. Empty places stay
			// unmarked.
			if (embeddedObject.getAttribute().get("Identifier") != null)
				embeddedObject.setShouldDelete(canDelete);
		}
	}

	@Override
	public void cancleDelete() {
		super.cancleDelete();
		for (EmbeddedObject embeddedObject : embeddedObjectList)
			embeddedObject.cancleDelete();
	}
	//#endregion
}
