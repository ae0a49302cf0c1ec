package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.ErasingPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.MaskObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PanoramaObject.PanoramaObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SearchHandObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.photo.PhotoObject;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class ImageSection extends Section {
	// Development tag
	String DEV = "ImageSection";

	private Context context;
	ImageSection imageSection;

	public RelativeLayout.LayoutParams layoutParams;
	public ArrayList<Object> whiteBoardObjectList; // collection of draw board objects
	public List<HashMap<String, Object>> whiteboardObjectDictionaryArray;
	public HashMap<String, Object> textPositionDictionaryArrayAttribute;
	public List<UserCreateObject> userCreateObjectList;
	public int page;

	/**
	 * Add objects Panorama.
	 * 
	 * @param fileNameList
	 *            Image file paths, one for each side of the panorama.
	 */
	public void addExternalPanoramaObject(String[] fileNameList) {
		// Only the first side's image sets the object size; its ".dat" sibling is measured, e.g.
		// "/x/top.png" reads "/x/top.dat".
		String firstFileName = fileNameList[0];
		// Read the image size.
		Rect rect = getPictureSize(
				firstFileName.substring(0, firstFileName.lastIndexOf(".")) + ".dat", true);
		// Picture Object width, height of 1:1 ratio, on behalf of the three-dimensional object with
		// images.
		int transformRect = Math.min(rect.width(), rect.height());
		HashMap<String, Object> attribute = new HashMap<String, Object>();
		attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.PanoramaObjectFormatter");
		attribute.put("Identifier", UUID.randomUUID().toString()); // object provides the unique
		// identifier.
		// Set the default border color of the object.
		attribute.put("BackColor", "-16776961");
		// Set the x-coordinate to Object Properties.
		attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
				- (transformRect / 2));
		// Set the y coordinate Object Properties.
		attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
				- (transformRect / 2));
		// Set the object width in the Properties;
		attribute.put("BoundaryPoint.Bounds.Size.Width", transformRect);
		// Set the object height in the Properties.
		attribute.put("BoundaryPoint.Bounds.Size.Height", transformRect);
		// Set the object foreground color (player foreground color) in the Properties.
		attribute.put("ForeColor", "255");
		attribute.put("InitialTargetSize.Width", layoutParams.width);
		attribute.put("InitialTargetSize.Height", layoutParams.height);
		attribute.put("Name", "3603");
		attribute.put("PixelSize", "3.0000");
		// Set the zoom factor in the X and Y direction.
		attribute.put("Scale.X", "0.850000000000");
		attribute.put("Scale.Y", "0.848979591837");
		attribute.put("_CustomerCusor", "radioButtonDefault");
		attribute.put("IsSelected", "0");
		attribute.put("OrderIndex", "1");
		// Set the visibility of the object.
		attribute.put("Visible", "0");
		attribute.put("BorderStyle", "Solid");
		attribute.put("ShapeStyle", "Rectangle");
		attribute.put("BorderColor", "255");
		attribute.put("BorderWidth", "12");
		// Set the object fill color. (Player background color)
		attribute.put("Brush", "-16777216");
		attribute.put("Description", "");
		attribute.put("RectangleOrderIndex", "0");
		attribute.put("Size", "1.0000");
		attribute.put("PlayMode", "Auto");
		// Set the object interval auto-play animation
		attribute.put("AutoplayInterval", "500");
		attribute.put("Cutscenes", "None");

		List<HashMap<String, String>> fileNameDictionaryArray = new ArrayList<HashMap<String, String>>();
		String[] sixSidesNames = { "Top", "Bottom", "Front", "Back", "Left", "Right" };
		int index = 0;

		// At most six images are used, one per side in the order Top, Bottom, Front, Back, Left,
		// Right; extra paths are ignored and fewer leave later sides unset.
		for (String filePath : fileNameList) {
			if (index == sixSidesNames.length) {
				break;
			}
			// Set the file name and the side of the panorama it is shown on.
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
			HashMap<String, String> dictionary = new HashMap<String, String>();
			dictionary.put("XFileName", fileName);
			dictionary.put("XFileNameMapping", fileName);
			dictionary.put("Position", sixSidesNames[index]);
			fileNameDictionaryArray.add(dictionary);
			index++;
		}
		attribute.put("XFileNameList", fileNameDictionaryArray);

		PanoramaObject panorama = new PanoramaObject(context);
		panorama.page = page;
		panorama.setAttributeDictionary(attribute);
		panorama.intital(layoutParams.width, layoutParams.height);
		// The object is added to the view layers, the whiteboard lists and the unsaved list
		// together so they stay in step.
		this.addViewByLayer(panorama, attribute);
		this.whiteBoardObjectList.add(panorama);
		this.whiteboardObjectDictionaryArray.add(attribute);
		Main.controller.unsavedExternalUserCreateObjectList.add(panorama);
	}

	private SearchHandObject searchHintObject = null;

	/**
	 * Set the added object to track the hand dot
	 * 
	 * @param x
	 * @param y
	 */
	public void addSearchHand(int x, int y) {
		// Each call replaces the reference, so the click listener of an earlier hand removes
		// whatever hand was created last.
		searchHintObject = new SearchHandObject(context);
		searchHintObject.setAttributeDictionary(sectionDictionary);
		searchHintObject.setTextPositionDictionaryArrayAttribute(textPositionDictionaryArrayAttribute);
		searchHintObject.initial(layoutParams.width, layoutParams.height, x, y);
		searchHintObject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the hand removes it; imageSection must be set before this runs or the
				// click fails.
				imageSection.removeView(searchHintObject);
			}
		});
		this.addView(searchHintObject);
	}

	/**
	 * Add Eraser object.
	 * 
	 * @param filePath
	 *            Image file path.
	 */
	@Override
	public void addErasingPicture(String filePath) {

		// Read the image size.
		Rect rect = getPictureSize(filePath, true);
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
		fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
		HashMap<String, Object> attribute = new HashMap<String, Object>();

		// The pair (-1, -1) means no tap position was given, so the picture is centred in the
		// section, e.g. a 200-wide picture in an 800-wide section starts at x = 300.
		if (Main.controller.externalPictureX == -1 && Main.controller.externalPictureY == -1) {
			attribute.put("BoundaryPoint.Bounds.Location.X", (layoutParams.width - rect.width()) / 2);
			attribute.put("BoundaryPoint.Bounds.Location.Y", (layoutParams.height - rect.height()) / 2);
		} else {
			// Otherwise the picture is centred on the tap point, e.g. a tap at x = 500 with width
			// 200 gives x = 400.
			attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
					- rect.width() / 2);
			attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
					- rect.height() / 2);
		}
		attribute.put("BoundaryPoint.Bounds.Size.Width", rect.width());
		attribute.put("BoundaryPoint.Bounds.Size.Height", rect.height());
		attribute.put("InitialTargetSize.Width", layoutParams.width);
		attribute.put("InitialTargetSize.Height", layoutParams.height);
		attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.ErasingPictureObjectFormatter");
		attribute.put("Identifier", UUID.randomUUID().toString());

		attribute.put("BackColor", "-16776961"); // add to the border color of the object
		attribute.put("Name", "xxx"); // add the name of the object
		attribute.put("PixelSize", "3");
		attribute.put("Scale.X", "1.165364583"); // scaling in the X direction
		attribute.put("Scale.Y", "1.165364583"); // scaling in the Y direction
		attribute.put("_CustomerCusor", "radioButtonDefault"); // to add custom cursor for the object
		attribute.put("IsSelected", "0"); // add object for the selection
		attribute.put("OrderIndex", "1"); // add the object order
		attribute.put("Visible", "1"); // set the visibility of the object
		attribute.put("BorderStyle", "Solid"); // add object border style
		attribute.put("ShapeStyle", "Rectangle"); // add an object style border
		attribute.put("BorderColor", "16777215"); // add object border color
		attribute.put("BorderWidth", "3"); // add the object's border width
		attribute.put("ForeColor", "255");
		attribute.put("Brush", "16777216"); // add object fill color
		attribute.put("RectangleOrderIndex", "0");

		attribute.put("Alpha", "1"); // add object transparency
		attribute.put("XFileName", fileName); // add object image path
		attribute.put("Rotate", "0"); // add object rotation angle
		attribute.put("RectangleObjectId", "00000000-0000-0000-0000-000000000000");
		attribute.put("IsVisibleOfAnimationInitial", "false");
		attribute.put("AnimationTemplate", "");

		ErasingPictureObject erasingPictureObject = new ErasingPictureObject(context);
		erasingPictureObject.setAttributeDictionary(attribute);
		erasingPictureObject.imageSection = this;
		erasingPictureObject.initial(layoutParams.width, layoutParams.height);
		// The image is rescaled to the current section size before its bitmap is checked.
		erasingPictureObject.reScaling(layoutParams.width, layoutParams.height);
		// Objects with no loaded bitmap are released rather than added.
		if (erasingPictureObject.backgroundBitmap != null) {
			this.addViewByLayer(erasingPictureObject, attribute);
			this.whiteBoardObjectList.add(erasingPictureObject);
			this.whiteboardObjectDictionaryArray.add(attribute);
			Main.controller.unsavedExternalUserCreateObjectList.add(erasingPictureObject);
		} else {
			erasingPictureObject.release();
		}
	}

	/**
	 * Add mask object over the rectangle drawn in the draw view.
	 */
	public void addMaskObject() {
    	HashMap<String, Object> attribute = new HashMap<String, Object>();
    	attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.MaskingRectangleObjectFormatter");
    	attribute.put("Identifier", UUID.randomUUID().toString());//对象的唯一标识符
    	//设置对象的边框颜色默认即可
    	attribute.put("BackColor", "-16776961");
    	//设置对象像顶点X坐标到对象顶点X属性
    	attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.imageSection.imageSectionDrawView.rect.left);
    	//设置对象像顶点Y坐标到对象顶点Y属性
    	attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.imageSection.imageSectionDrawView.rect.top);
    	
    	//设置对象宽度到属性：
    	attribute.put("BoundaryPoint.Bounds.Size.Width",Main.controller.imageSection.imageSectionDrawView.rect.right - Main.controller.imageSection.imageSectionDrawView.rect.left);
    	//设置对象高度到属性：
    	attribute.put("BoundaryPoint.Bounds.Size.Height", Main.controller.imageSection.imageSectionDrawView.rect.bottom - Main.controller.imageSection.imageSectionDrawView.rect.top);
    	attribute.put("InitialTargetSize.Width", layoutParams.width);
    	attribute.put("InitialTargetSize.Height", layoutParams.height);
    	attribute.put("Name", "xxx");//添加对象的名称
    	attribute.put("PixelSize", "3");
    	attribute.put("Scale.X", "1");//设置对象在X方向上的缩放比例
    	attribute.put("Scale.Y", "1");//设置对象在Y方向上的缩放比例
    	attribute.put("_CustomerCusor", "radioButtonDefault");//设置对象的自定义光标样式
    	attribute.put("IsSelected", "0");//是否处于选择状态
    	attribute.put("OrderIndex", "1");//设置对象的层级
    	attribute.put("Visible", "1");//设置对象的可见性
    	attribute.put("BorderStyle", "Solid");//设置对象的边框样式
    	attribute.put("ShapeStyle", "FillRectangle");//设置对象的边框图形样式
    	attribute.put("BorderWidth", "3");//设置对象的边框宽度
    	attribute.put("BorderColor", "16777215");//设置对象的边框颜色
    	attribute.put("ForeColor", "-16777216");//设置对象的前景颜色（播放器前景颜色）
    	// The fill and brush colour both take the draw view's current fill colour.
    	attribute.put("Brush", Main.controller.imageSection.imageSectionDrawView.fillColor);
    	attribute.put("RectangleOrderIndex", "0");
    	attribute.put("Alpha", "1");
    	attribute.put("Rotate", "0");//对象的旋转角度
    	attribute.put("BackgroundXFileName", "");
    	attribute.put("BrushColor", Main.controller.imageSection.imageSectionDrawView.fillColor);
    	//通过属性配置给目标对象
    	MaskObject maskingRectangle = new MaskObject(context);
		maskingRectangle.page = page;
		maskingRectangle.imageSection = this;
		maskingRectangle.setAttributeDictionary(attribute);
		maskingRectangle.initial(layoutParams.width, layoutParams.height);
		// Unlike the other objects, masks are not put in the unsaved external object list.
		this.addViewByLayer(maskingRectangle, attribute);
		this.whiteBoardObjectList.add(maskingRectangle);
		this.whiteboardObjectDictionaryArray.add(attribute);
	}

	/**
	 * An image file object image file used to add objects.
	 * 
	 * @param filePath
	 *            Image file path.
	 */
	@Override
	public void addExternalPicture(final String filePath) {

		// Decoding and re-encoding run off the UI thread; only view creation is posted back to it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Read the image size.
				Rect rect = getPictureSize(filePath, true);

				// Re-encode the picture as JPEG into a new file next to the original
				Bitmap pictureBitmap = BitmapOperation.getBitMap(filePath);
				// Writes the JPEG next to the source as "<name>_.dat"; the "_" suffix keeps it
				// from colliding with a source that is itself a ".dat" file, since the old file is
				// deleted below.
				String jpgFilePath = filePath.substring(0, filePath.lastIndexOf(".")) + "_" + ".dat";
				File file = new File(jpgFilePath);
				// A leftover output from an earlier run is removed first so that file.exists()
				// afterwards reflects only this run's write attempt.
				if (file.exists()) {
					file.delete();
				}
				// Any failure here, including a null bitmap from getBitMap, is swallowed; the
				// object then falls back to the original file name below.
				try {
					OutputStream out = new FileOutputStream(file);
					pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
				} catch (Exception e) {
				}

				String fileName;
				// The original is deleted only when the new file exists, so at least one copy of
				// the picture always remains on disk.
				if (file.exists()) {
					fileName = jpgFilePath.substring(jpgFilePath.lastIndexOf("/") + 1);
					// delete the original image
					File oldFile = new File(filePath);
					if (oldFile.exists()) {
						oldFile.delete();
					}
				} else {
					fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				}
				// The stored XFileName always ends in ".jpg" whatever the file on disk is called,
				// e.g. "a/photo_.dat" is recorded as "photo_.jpg".
				fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
				final HashMap<String, Object> attribute = new HashMap<String, Object>();

				if (Main.controller.externalPictureX == -1 && Main.controller.externalPictureY == -1) {
					attribute.put("BoundaryPoint.Bounds.Location.X",
							(layoutParams.width - rect.width()) / 2);
					attribute.put("BoundaryPoint.Bounds.Location.Y",
							(layoutParams.height - rect.height()) / 2);
				} else {
					attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
							- rect.width() / 2);
					attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
							- rect.height() / 2);
				}

				attribute.put("BoundaryPoint.Bounds.Size.Width", rect.width());
				attribute.put("BoundaryPoint.Bounds.Size.Height", rect.height());
				attribute.put("InitialTargetSize.Width", layoutParams.width);
				attribute.put("InitialTargetSize.Height", layoutParams.height);
				attribute.put("BackColor", "-16776961"); // set the object's border color
				attribute.put("ForeColor", "255"); // set the object's foreground color
				attribute.put("Name", "xxx"); // add the object's name
				attribute.put("PixelSize", "3");
				attribute.put("Scale.X", "1.165364583"); // set the object's scaling in the X direction
				attribute.put("Scale.Y", "1.165364583"); // set the object's scaling in the Y direction
				attribute.put("_CustomerCusor", "radioButtonDefault"); // set the object's cursor
				attribute.put("IsSelected", "0"); // whether the object is selected
				attribute.put("OrderIndex", "1"); // sets the order of the object
				attribute.put("Visible", "0"); // set the visibility of the object
				attribute.put("BorderStyle", "Solid"); // set the object's border style
				attribute.put("ShapeStyle", "Rectangle"); // set the object's border graphic
				attribute.put("BorderColor", "16777215"); // set the object's border color
				attribute.put("BorderWidth", "3"); // set the width of the object border
				attribute.put("Brush", "-16777216"); // set the object's fill color
				attribute.put("RectangleOrderIndex", "0");
				attribute.put("isPictureDragObject", "0");

				attribute.put("Alpha", "1"); // set the object's transparency

				attribute.put("Identifier", UUID.randomUUID().toString()); // unique identifier of
				// the object
				attribute.put("XFileName", fileName);
				attribute.put("Rotate", "0");

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Edit mode adds an editable PictureObject to the whiteboard lists;
						// otherwise a PhotoObject is added as a user note and the page notes are
						// sent and the gallery refreshed.
						if (GlobalSetting.isEditBook) {
							attribute.put("FormatterType",
									"Wellero.AddIns.Whiteboard.PictureObjectFormatter");
							PictureObject pictuObject = new PictureObject(context);
							pictuObject.imageSection = imageSection;
							pictuObject.setAttributeDictionary(attribute);
							pictuObject.intital(layoutParams.width, layoutParams.height);
							// An object whose image failed to load is released instead of added,
							// so no empty view enters the layers or the unsaved list.
							if (pictuObject.pictureImage.getDrawable() != null) {
								addViewByLayer(pictuObject, attribute);
								whiteBoardObjectList.add(pictuObject);
								whiteboardObjectDictionaryArray.add(attribute);
								Main.controller.unsavedExternalUserCreateObjectList.add(pictuObject);
							} else {
								pictuObject.release();
							}
						} else {
							attribute.put("FormatterType",
									"Wellero.AddIns.Whiteboard.PhotoObjectFormatter");
							PhotoObject pictuObject = new PhotoObject(context);
							pictuObject.imageSection = imageSection;
							pictuObject.setAttributeDictionary(attribute);
							pictuObject.initial(layoutParams.width, layoutParams.height);
							if (pictuObject.getBackground() != null) {
								addViewByLayer(pictuObject, attribute);
								userCreateObjectList.add(pictuObject);
								sendSinglePageNote();
								updateGalleryImageByNotes();
								Main.controller.unsavedExternalUserCreateObjectList.add(pictuObject);
							} else {
								pictuObject.release();
							}
						}
					}
				});

			}
		}).start();

	}

	// 添加图章对象
	@Override
	public void addStampPicture(String filePath) {
		String fileName;
		HashMap<String, Object> attribute;
		PictureObject pictuObject;
		// Only the rectangle's right and bottom are changed below, so its origin stays at 0.
		Rect rect = new Rect(0, 0, 80, 80);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding with inJustDecodeBounds reads only the picture's size, without loading its
		// pixels.
		options.inJustDecodeBounds = true;
		// Stamps are one sixth of the section's shorter side, keeping the aspect ratio, e.g. an
		// 800x600 section and a 200x100 image give 100x50.
		int maxWidth = Math.min(layoutParams.width, layoutParams.height) / 6;
		BitmapFactory.decodeFile(filePath, options);
		rect.right = maxWidth;
		// A file that cannot be decoded leaves outWidth at 0 or -1, so this height is not
		// meaningful for such a file.
		rect.bottom = (int) (maxWidth * ((float) options.outHeight / (float) options.outWidth));
		fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
		fileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".dat";
		attribute = new HashMap<String, Object>();
		attribute.put("FormatterType", "Wellero.AddIns.Whiteboard.StampObjectFormatter");
		// The stamp is always centred on the tap point; the (-1, -1) case is not centred in the
		// section here.
		attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
				- rect.width() / 2);
		attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
				- rect.height() / 2);
		attribute.put("BoundaryPoint.Bounds.Size.Width", rect.width());
		attribute.put("BoundaryPoint.Bounds.Size.Height", rect.height());
		attribute.put("InitialTargetSize.Width", layoutParams.width);
		attribute.put("InitialTargetSize.Height", layoutParams.height);
		attribute.put("Identifier", UUID.randomUUID().toString());
		attribute.put("XFileName", fileName);
		pictuObject = new PictureObject(context);
		pictuObject.isStamp = true;
		pictuObject.imageSection = this;
		pictuObject.setAttributeDictionary(attribute);
		pictuObject.intital(layoutParams.width, layoutParams.height);

		if (pictuObject.pictureImage.getDrawable() != null) {
			this.addViewByLayer(pictuObject, attribute);
			this.whiteBoardObjectList.add(pictuObject);
			this.whiteboardObjectDictionaryArray.add(attribute);
			Main.controller.unsavedExternalUserCreateObjectList.add(pictuObject);
		} else {
			pictuObject.release();
		}
	}

	/**
	 * The scroll layout objects to add image file list of objects.
	 * 
	 * @param filePathList
	 *            Images file list.
	 * @param attribute
	 *            Extra attributes of the object, including the scroll orientation.
	 */
	public void addPictureScrollObject(final String[] filePathList,
			final HashMap<String, Object> attribute) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Messages 0, 1 and 2 are sent to the handler in order around the work; message 2
				// carries the finished attribute map.
				handler.sendEmptyMessage(0);
				String fileFolder = Config.getTargetDirectoryPath() + File.separator
						+ Config.ResourceDirectoryPath + File.separator;
				String[] newFilePathList = new String[filePathList.length];

				// Each image is copied into the resource folder under a new unique name, so the
				// source files are left untouched.
				for (int i = 0; i < filePathList.length; i++) {
					UUID randomUUID = java.util.UUID.randomUUID();
					newFilePathList[i] = "pic_" + Main.controller.CurrentSlice + "_"
							+ randomUUID.toString() + ".dat";
					FileOperation.copyFile(filePathList[i], fileFolder + newFilePathList[i]);
				}

				// Read the image size.
				Rect rect = getPictureSize(fileFolder + newFilePathList[0], true);
				HashMap<String, Object> temp_Attribute = new HashMap<String, Object>();
				temp_Attribute.put("FormatterType",
						"Wellero.AddIns.Whiteboard.PictureScrollObjectFormatter");
				// Set the x-coordinate to Object Properties. 

				temp_Attribute.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX
						- rect.width() / 2);
				// the y coordinate attribute set to the object
				temp_Attribute.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY
						- rect.height() / 2);
				// the width and height of the object
				temp_Attribute.put("BoundaryPoint.Bounds.Size.Width", rect.width());
				temp_Attribute.put("BoundaryPoint.Bounds.Size.Height", rect.height());
				temp_Attribute.put("InitialTargetSize.Width", layoutParams.width);
				temp_Attribute.put("InitialTargetSize.Height", layoutParams.height);
				temp_Attribute.put("Identifier", UUID.randomUUID().toString());
				temp_Attribute.put("BackColor", "-16776961");
				temp_Attribute.put("ForeColor", "255");
				temp_Attribute.put("Name", "xxx");
				temp_Attribute.put("PixelSize", "3");
				temp_Attribute.put("Scale.X", "1.165364583");
				temp_Attribute.put("Scale.Y", "1.165364583");
				temp_Attribute.put("_CustomerCusor", "radioButtonDefault");
				temp_Attribute.put("IsSelected", "0");
				temp_Attribute.put("OrderIndex", "1");
				temp_Attribute.put("Visible", "1");
				temp_Attribute.put("BorderStyle", "Solid"); // add object border style
				temp_Attribute.put("ShapeStyle", "Rectangle"); // add object border style
				temp_Attribute.put("BorderColor", "255"); // add object border color
				temp_Attribute.put("BorderWidth", "12"); // object border width
				temp_Attribute.put("Brush", "-16777216"); // add object fill color
				temp_Attribute.put("Description", "");
				temp_Attribute.put("RectangleOrderIndex", "0");
				temp_Attribute.put("XFileName", ""); // to add the link to object files, to name the file
				temp_Attribute.put("PlayingInterval", "33");
				temp_Attribute.put("ScrollType", "Default");
				temp_Attribute.put("Wrap", "1");
				temp_Attribute.put("Tilt", "0");
				temp_Attribute.put("Spacing", "0");
				temp_Attribute.put("ImageSize.Width", "0");
				temp_Attribute.put("ImageSize.Height", "0");
				temp_Attribute.put("ElementScale.X", "1");
				temp_Attribute.put("ElementScale.Y", "1");
				temp_Attribute.put("XFileNameMapping", "");
				temp_Attribute.put("TapZoom", "1");
				temp_Attribute.put("PinchZoom", "1");

				// Caller attributes override the defaults; the map must hold "Orientation", read
				// below.
				for (String propertyName : attribute.keySet()) {
					temp_Attribute.put(propertyName, attribute.get(propertyName));
				}

				ArrayList<HashMap<String, String>> filePathDictionaryArray = new ArrayList<HashMap<String, String>>();
				Bitmap bitmap = null;
				ArrayList<Bitmap> temp_BitmapArray = new ArrayList<Bitmap>();
				int width = rect.width();
				int height = rect.height();
				for (int i = 0; i < newFilePathList.length; i++) {
					HashMap<String, String> filePathDictionary = new HashMap<String, String>();
					filePathDictionary.put("XFileName", newFilePathList[i]);
					filePathDictionaryArray.add(filePathDictionary);
					Bitmap temp_bitmap = Main.loader.LoadImage(newFilePathList[i]);
					float scaleWidth = 0;
					float scaleHeight = 0;
					scaleWidth = (float) rect.width() / (float) temp_bitmap.getWidth();
					scaleHeight = (float) rect.height() / (float) temp_bitmap.getHeight();
					Log.i(DEV, "scaleWidth:" + scaleWidth + " scaleHeight:" + scaleHeight);
					// Set the relevant scale
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap scaledBitmap = Bitmap.createBitmap(temp_bitmap, 0, 0, temp_bitmap.getWidth(),
							temp_bitmap.getHeight(), matrix, true);
					// Frames are joined into one strip; any Orientation other than "vertical"
					// joins them horizontally.
					if (temp_Attribute.get("Orientation").equals("vertical")) {
						bitmap = FileOperation.combineBitmaps(bitmap, scaledBitmap, "VERTICAL",
								width, height);
					} else {
						bitmap = FileOperation.combineBitmaps(bitmap, scaledBitmap, "horizontal",
								width, height);
					}
					// The unscaled bitmaps are kept so they can be recycled after the strip is
					// saved.
					temp_BitmapArray.add(temp_bitmap);
				}

				String outputFileName = "pic_" + Main.controller.CurrentSlice + "_"
						+ UUID.randomUUID().toString();
				// If no strip was built, nothing is saved, yet XFileName still names the unsaved
				// file.
				if (bitmap != null) {
					BitmapOperation.saveBitmapToFile(bitmap, Config.getTargetDirectoryPath()
							+ File.separator + Config.ResourceDirectoryPath,
							outputFileName + ".dat");
					bitmap.recycle(); // release memory
					for (Bitmap itemBitmap : temp_BitmapArray) {
						itemBitmap.recycle();
					}
				}
				// As elsewhere, the file is written as ".dat" but its name is recorded as ".jpg".
				temp_Attribute.put("XFileName", outputFileName + ".jpg");
				temp_Attribute.put("XFileNameList", filePathDictionaryArray);
				// The attribute map is recorded before the handler is told, so the handler finds
				// it in the list.
				whiteboardObjectDictionaryArray.add(temp_Attribute);
				handler.sendEmptyMessage(1);
				Message message = new Message();
				message.what = 2;
				message.obj = temp_Attribute;
				handler.sendMessage(message);
			}
		}).start();
	}
}
