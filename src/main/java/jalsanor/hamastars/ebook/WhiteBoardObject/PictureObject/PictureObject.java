package jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.UserCreateRectangleObject;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * A picture of the book's page (PictureObjectFormatter), or a stamp placed in the editor
 * (StampObjectFormatter, isStamp). It shows XFileName stretched over its bounds, takes part in the
 * page's animations by its Identifier, and can become the page's background
 * (ImageSection.changeBackGroundImagePath hides it; clearBackgroundImage shows it again). While the
 * book is edited it is moved with one finger and sized with two, each change an undo step, and a
 * tap opens the layer menu; it is erased with the editor's eraser.
 * Attributes read: XFileName (the picture, <Resource>/<base>.dat; when it cannot be read and
 * Config.noteXMLExtendSource is set, the Base64 picture XFileNameBase64), Alpha (0..1), Visibility
 * ("false" while the picture is the page's background), Rotate, and the bounds.
 */
public class PictureObject extends UserCreateRectangleObject implements UserCreateObject, ReleaseAbleObject, LayerAbleChangedObject
{
	final String DEV = "PictureObject";

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	public ImageSection imageSection;
	/** 顯示圖片的ImageView，沒有圖片時Drawable為null */
	public ImageView pictureImage;
	public String identifier;
	/** 是否為圖章 */
	public boolean isStamp = false;

	protected Context context;
	protected Bitmap pictureBitmap = null;

	private GestureDetector gestureDetector;
	private RelativeLayout.LayoutParams previousLayoutParams;
	private int mode = NONE;
	private float lastX, lastY;
	private float oldDist = 1f;
	private int zoomStartWidth, zoomStartHeight, zoomCenterX, zoomCenterY;

	public PictureObject(Context context)
	{
		super(context);
		this.context = context;
		pictureImage = new ImageView(context);
		pictureImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(pictureImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		previousLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (Main.controller.layerChangeView != null) {
					Main.controller.layerChangeView.setView(PictureObject.this);
					Main.controller.layerChangeView.setImageSection(imageSection);
					Main.controller.layerChangeView.show();
				}
				return true;
			}
		});
	}

	/**
	 * Places the picture on a page of the given size and loads it. The caller drops the object
	 * when pictureImage has no drawable afterwards (the picture could not be read).
	 */
	public void intital(int parentWidth, int parentHeight)
	{
		initial(parentWidth, parentHeight);
		identifier = getIdentifier();
		// A stamp keeps its aspect ratio inside its bounds. A page picture is stretched to fill
		// them.
		if (isStamp)
			pictureImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		loadPicture();
		if (attributeDictionary.get("Alpha") != null) {
			try {
				// Alpha is clamped to 0..1. A value that is not a number leaves the view's alpha
				// unchanged.
				setAlpha(Math.max(0f, Math.min(1f, Float.parseFloat(attributeDictionary.get("Alpha").toString()))));
			} catch (NumberFormatException e) {
			}
		}
		if (attributeDictionary.get("Visibility") != null && attributeDictionary.get("Visibility").toString().equals("false"))
			setVisibility(View.GONE);
	}

	private void loadPicture()
	{
		// The bitmap is loaded only once, so calling intital again keeps the loaded picture.
		if (pictureBitmap != null)
			return;
		String fileName = getXFileName();
		if (fileName != null && !fileName.equals(""))
			pictureBitmap = Main.loader.LoadImage(fileName);
		// The Base64 copy is tried only when XFileName gave no picture. If its bytes do not
		// decode, pictureBitmap stays null.
		if (pictureBitmap == null && Config.noteXMLExtendSource && attributeDictionary.get("XFileNameBase64") != null) {
			byte[] data = Base64.decode(attributeDictionary.get("XFileNameBase64").toString(), Base64.DEFAULT);
			pictureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		if (pictureBitmap == null) {
			DebugMessage.informationLog(DEV, "loadPicture", "no picture " + fileName);
			return;
		}
		pictureImage.setImageBitmap(pictureBitmap);
	}

	/**
	 * The picture covers the rectangle; the book's Brush and border are the editor's frame colours.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
	}

	/**
	 * The picture has become the page's background: it is hidden, and stays hidden when the page
	 * is built again.
	 */
	public void hideToBackGround()
	{
		attributeDictionary.put("Visibility", "false");
		setVisibility(View.GONE);
	}

	/**
	 * The page's background is no longer this picture: it shows again.
	 */
	public void showFromBackGround()
	{
		attributeDictionary.put("Visibility", "true");
		setVisibility(View.VISIBLE);
	}

	@Override
	public void release()
	{
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		pictureImage.setImageDrawable(null);
		if (pictureBitmap != null) {
			pictureBitmap.recycle();
			pictureBitmap = null;
		}
	}

	/**
	 * Moving and sizing while the book is edited; while reading, touches go to the page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are also passed on while another touch tool is active, such as the eraser.
		if (!GlobalSetting.isEditBook || !Main.controller.currentTouchState.equals(GlobalSetting.CurrentTouchState.none))
			return false;
		// Every event goes through the gesture detector first, so a tap without a move also opens
		// the layer menu.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Page scrolling is off while the picture is held. Both ACTION_UP and
				// ACTION_CANCEL turn it back on.
				Main.ScrollView.setScrollEnable(false);
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				// The start bounds are copied field by field, because layoutParams is changed in
				// place while dragging. The undo step needs the values from the moment the finger
				// went down.
				previousLayoutParams.leftMargin = layoutParams.leftMargin;
				previousLayoutParams.topMargin = layoutParams.topMargin;
				previousLayoutParams.width = layoutParams.width;
				previousLayoutParams.height = layoutParams.height;
				lastX = event.getRawX();
				lastY = event.getRawY();
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Zoom starts only when the fingers are more than 10 px apart. Closer fingers
				// would make the scale below (divided by oldDist) jump, so the mode then stays
				// DRAG.
				oldDist = spacing(event);
				if (oldDist > 10f) {
					mode = ZOOM;
					zoomStartWidth = layoutParams.width;
					zoomStartHeight = layoutParams.height;
					// The centre is fixed when zoom starts, so sizing keeps the picture centred
					// where it was.
					zoomCenterX = layoutParams.leftMargin + layoutParams.width / 2;
					zoomCenterY = layoutParams.topMargin + layoutParams.height / 2;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one of two fingers ends sizing. The finger left on the screen does not
				// drag until it touches down again.
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					// Raw screen coordinates are used because the view moves under the finger.
					// Coordinates local to the view would shift with each move.
					layoutParams.leftMargin += (int) (event.getRawX() - lastX);
					layoutParams.topMargin += (int) (event.getRawY() - lastY);
					lastX = event.getRawX();
					lastY = event.getRawY();
					setLayout(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width, layoutParams.height);
				} else if (mode == ZOOM && event.getPointerCount() > 1) {
					float scale = spacing(event) / oldDist;
					// The scale is taken against the size at zoom start, not the last move, so it
					// never adds up rounding. Each side is at least 10 px. Example: 200x100,
					// fingers going from 100 to 150 px apart, scale 1.5, gives 300x150 with the
					// same centre.
					int width = Math.max(10, (int) (zoomStartWidth * scale));
					int height = Math.max(10, (int) (zoomStartHeight * scale));
					setLayout(zoomCenterX - width / 2, zoomCenterY - height / 2, width, height);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Main.ScrollView.setScrollEnable(true);
				mode = NONE;
				// Only a real change becomes an undo step, so a plain tap adds none.
				if (previousLayoutParams.leftMargin != layoutParams.leftMargin || previousLayoutParams.topMargin != layoutParams.topMargin
						|| previousLayoutParams.width != layoutParams.width || previousLayoutParams.height != layoutParams.height)
					Main.controller.addStateStep(this, previousLayoutParams, layoutParams);
				break;
		}
		return true;
	}

	private float spacing(MotionEvent event)
	{
		// Uses pointers 0 and 1, so it needs two fingers down. ACTION_POINTER_DOWN always has
		// them, and ACTION_MOVE checks the count.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
