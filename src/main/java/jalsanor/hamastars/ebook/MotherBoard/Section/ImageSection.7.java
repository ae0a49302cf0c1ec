package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.BrushObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.DialogFrameObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EditTextObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.HyperLinkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RotationImageObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SlideshowObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchObject;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * Page section that turns user gestures into whiteboard objects. In edit mode an object goes into
 * whiteBoardObjectList and its attributes into whiteboardObjectDictionaryArray. Otherwise it goes
 * into userCreateObjectList as a user note, is recorded as an undoable step where the code asks
 * for one, and is synced or saved as a page note.
 */
public class ImageSection extends Section {
    String DEV = "ImageSection";
    private Context context;
    public List<HashMap<String, Object>> whiteboardObjectDictionaryArray;
    public List<UserCreateObject> userCreateObjectList;
    public ArrayList<Object> whiteBoardObjectList;
    public RelativeLayout.LayoutParams layoutParams;
    public int page;

    public void addBrushObject(List<PointF> tempPoints) {
        BrushObject bo = new BrushObject(this.context);
        bo.initialFromUserCreate(this.layoutParams.width, this.layoutParams.height, tempPoints, Main.controller.drawColor);
        addViewByLayer(bo, bo.attributeDictionary);
        if (GlobalSetting.isEditBook) {
            this.whiteBoardObjectList.add(bo);
            this.whiteboardObjectDictionaryArray.add(bo.attributeDictionary);
        } else {
            this.userCreateObjectList.add(bo);
            // Recording the step lets this stroke be undone; edit-mode strokes are not recorded.
            Main.controller.addCreateStep(bo);
            // With dual sync on, the stroke is sent to the peer instead of being saved as a
            // single-page note.
            if (GlobalSetting.isDualSyncEnabled) {
                Main.controller.dualSyncController.sendCurrentActionWithDictionary(GlobalSetting.SyncAction.draw, bo.attributeDictionary);
            } else {
                sendSinglePageNote();
            }
            // Rescaling runs after the attributes have been synced or saved, so those receive the
            // values from initialFromUserCreate.
            bo.reScaling(this.layoutParams.width, this.layoutParams.height);
            updateGalleryImageByNotes();
            if (Config.TinCanRecode) {
                if (!FliperBookCase.IsGoEzB_BookCase) {
                    upLoadTinCanRecode("Create", "Brush", Main.controller.CurrentSlice, 3);
                }
            }
        }
    }

    public StickyObject addSticky(int width, int height) {
        StickyObject sticky = new StickyObject(this.context);
        sticky.initial(this.layoutParams.width, this.layoutParams.height, width, height);
        sticky.setImageSection(this);
        addViewByLayer(sticky, sticky.attributeDictionary);
        this.userCreateObjectList.add(sticky);
        Main.controller.addCreateStep(sticky);
        // Leaves the create mode and releases the paste and textbox buttons, so the next touch
        // does not add another sticky.
        Utility.clearBookTouchState();
        if (Main.controller.buttonController.pasteButton != null) {
            Main.controller.buttonController.pasteButton.changeToUnPressedImage();
        }
        if (Main.controller.buttonController.textboxButton != null) {
            Main.controller.buttonController.textboxButton.changeToUnPressedImage();
        }
        if (GlobalSetting.isDualSyncEnabled) {
            Main.controller.dualSyncController.sendCurrentActionWithDictionary(GlobalSetting.SyncAction.stickyDraw, sticky.attributeDictionary);
        } else {
            sendSinglePageNote();
        }
        updateGalleryImageByNotes();
        if (Config.TinCanRecode) {
            if (!FliperBookCase.IsGoEzB_BookCase) {
                // A sticky without a StickyViewType entry throws here, because equals is called on
                // the result of get.
                if (sticky.attributeDictionary.get("StickyViewType").equals("stickyText")) {
                    upLoadTinCanRecode("Create", "TextSticky", Main.controller.CurrentSlice, 1);
                } else {
                    upLoadTinCanRecode("Create", "Sticky", Main.controller.CurrentSlice, 2);
                }
            }
        }
        return sticky;
    }

    /****************************************************************************************
     * begin webSearch
     ****************************************************************************************/
    public void addWebSearch(int x, int y, String keyword, String engine) {
        WebSearchObject webSearchObject = new WebSearchObject(this.context, this);
        webSearchObject.initial(this.layoutParams.width, this.layoutParams.height, x, y, keyword, engine);
        addViewByLayer(webSearchObject, webSearchObject.attributeDictionary);
        if (GlobalSetting.isEditBook) {
            this.whiteBoardObjectList.add(webSearchObject);
            this.whiteboardObjectDictionaryArray.add(webSearchObject.attributeDictionary);
        } else {
            this.userCreateObjectList.add(webSearchObject);
            // Web search notes are saved as a page note but are neither synced nor added as an
            // undo step.
            sendSinglePageNote();
            updateGalleryImageByNotes();
        }
    }

    public void addEditTextObject(Rect rect) {
        HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
        attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.EditTextObjectFormatter");
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X", rect.left);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", rect.top);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", rect.width());
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", rect.height());
        attributeDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        attributeDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        attributeDictionary.put("Identifier", UUID.randomUUID().toString());
        EditTextObject editTextObject = new EditTextObject(this.context);
        editTextObject.setImageSection(this);
        editTextObject.setAttributeDictionary(attributeDictionary);
        editTextObject.setParent(this.layoutParams.width, this.layoutParams.height);
        editTextObject.initial(this.layoutParams.width, this.layoutParams.height);
        addViewByLayer(editTextObject, attributeDictionary);
        // Unlike the brush, the undo step is recorded in both edit and note modes.
        Main.controller.addCreateStep(editTextObject);
        if (GlobalSetting.isEditBook) {
            this.whiteBoardObjectList.add(editTextObject);
            this.whiteboardObjectDictionaryArray.add(attributeDictionary);
        } else {
            this.userCreateObjectList.add(editTextObject);
            sendSinglePageNote();
            updateGalleryImageByNotes();
        }

    }

    public void addDialogFrameObject() {
        // Keeps only the text after the last "/". If there is no "/", lastIndexOf returns -1, so
        // the whole path is kept.
        String pictureFileName = Main.controller.externalPicturePath
                .substring(Main.controller.externalPicturePath.lastIndexOf("/") + 1);
        // the dialog frame is half of the screen's shorter side
        int smallestSize = Math.min(Config.ScreenWidth, Config.ScreenHeight) / 2;
        int insideGap = (int) ((float) CheckDeviceLayout.scaledRatioByDpi() * 28f);

        HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
        attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.DialogFrameObjectFormatter");
        // Centres the frame on the page: with a layout width of 1000 and smallestSize 400, X is
        // 500 - 200 = 300.
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X", this.layoutParams.width / 2 - (smallestSize / 2));
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", this.layoutParams.height / 2 - (smallestSize / 2));
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", smallestSize);
        // The height is 49/60 of the width. Multiplying before dividing keeps integer precision:
        // for smallestSize 400, 400 * 49 / 60 = 326, whereas 49 / 60 alone would be 0.
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", smallestSize * 49 / 60 /* 490 / 600 */);
        // The edit text is inset by 1.5 gaps on each side, so width and height below shrink by 3
        // gaps in total. The X and Y values are stored as doubles, not ints.
        attributeDictionary.put("BoundaryPoint.Bounds.Location.EditText.X", insideGap * 1.5);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.EditText.Y", insideGap * 1.5);
        // For smallestSize 400 and insideGap 28, the text width is 400 - 84 = 316 and the text
        // height is 326 - 84 = 242.
        attributeDictionary.put("BoundaryPoint.Bounds.Size.EditText.Width", smallestSize - insideGap * 3);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.EditText.Height", smallestSize * 49 / 60 - insideGap * 3);
        attributeDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        attributeDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        attributeDictionary.put("Identifier", UUID.randomUUID().toString());
        attributeDictionary.put("XFileName", pictureFileName);

        DialogFrameObject dialog = new DialogFrameObject(this.context);
        dialog.setImageSection(this);
        dialog.setAttributeDictionary(attributeDictionary);
        dialog.setParent(this.layoutParams.width, this.layoutParams.height);
        dialog.initial(this.layoutParams.width, this.layoutParams.height);
        addViewByLayer(dialog, attributeDictionary);

        // Unlike the note objects, the frame always goes into the whiteboard lists whatever
        // isEditBook is. It is also queued in unsavedExternalUserCreateObjectList for a later
        // save.
        this.whiteBoardObjectList.add(dialog);
        this.whiteboardObjectDictionaryArray.add(attributeDictionary);
        Main.controller.unsavedExternalUserCreateObjectList.add(dialog);

    }

    /****************************************************************************************
     * begin HyperLink
     ****************************************************************************************/
    public void addHyperLinkObject(int x, int y) {
        // Sets the shared hyperlink type before it is copied into the dictionary below, so the
        // dialog opens as a normal link.
        Main.controller.typeOfHyperlink = GlobalSetting.TypeOfHyperlink.normal.toString();
        HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
        attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.HyperLinkObjectFormatter");
        attributeDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        attributeDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X", x);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", y);
        attributeDictionary.put("BorderStyle", "Solid");
        attributeDictionary.put("BorderColor", "0");
        attributeDictionary.put("BorderWidth", "0.0");
        attributeDictionary.put("Brush", "0");
        attributeDictionary.put("Identifier", UUID.randomUUID().toString());
        attributeDictionary.put("InteractiveType", "PathUrl");
        attributeDictionary.put("TypeOfHyperlink", Main.controller.typeOfHyperlink.toString());
        attributeDictionary.put("PathUrl", "");
        attributeDictionary.put("IsNote", "1");
        attributeDictionary.put("Title", "");

        HyperLinkObject hyperLinkObject = new HyperLinkObject(this.context);
        hyperLinkObject.setAttributeDictionary(attributeDictionary);
        hyperLinkObject.setParent(this.layoutParams.width, this.layoutParams.height);
        hyperLinkObject.initial(this.layoutParams.width, this.layoutParams.height);
        hyperLinkObject.setImageSection(this);
        // The object is not added to the page here; that is left to the input dialog, which
        // receives the fully built object.
        hyperLinkObject.showHyperlinkInputDialog(false);
    }

    public void addYoutubeHyperLinkObjectNote(int x, int y, String youtubeCode) {
        HashMap<String, Object> attributeDictionary = new HashMap<String, Object>();
        attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.HyperLinkObjectFormatter");
        attributeDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        attributeDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.X", x);
        attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", y);
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", this.layoutParams.width / 2);
        // Half the page width at a 16:9 ratio: a width of 1000 gives 500 x 281. Both sides derive
        // from the width, so the box keeps its shape on any page height.
        attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", this.layoutParams.width / 2 * 9 / 16);
        attributeDictionary.put("BorderStyle", "Solid");
        attributeDictionary.put("BorderColor", "0");
        attributeDictionary.put("BorderWidth", "0.0");
        attributeDictionary.put("Brush", "0");
        attributeDictionary.put("Identifier", UUID.randomUUID().toString());
        attributeDictionary.put("InteractiveType", "PathUrl");
        attributeDictionary.put("TypeOfHyperlink", "youtube");
        attributeDictionary.put("IsNote", "1");
        attributeDictionary.put("PathUrl", youtubeCode);

        HyperLinkObject hyperLinkObject = new HyperLinkObject(this.context);
        hyperLinkObject.setAttributeDictionary(attributeDictionary);
        hyperLinkObject.setParent(this.layoutParams.width, this.layoutParams.height);
        hyperLinkObject.initial(this.layoutParams.width, this.layoutParams.height);
        hyperLinkObject.setImageSection(this);
        hyperLinkObject.setBackground(null);

        // Starts in thumbnail mode, with a play button over the thumbnail and the web view hidden
        // until playback.
        hyperLinkObject.getWebView().setVisibility(View.INVISIBLE);
        hyperLinkObject.getYoutubePlayerThumbnail().setVisibility(View.VISIBLE);
        hyperLinkObject.getPlayingButton().setVisibility(View.VISIBLE);

        addViewByLayer(hyperLinkObject, attributeDictionary);
        this.userCreateObjectList.add(hyperLinkObject);

        Utility.clearBookTouchState();
        if (Main.controller.buttonController.addHyperlinkButton != null) {
            Main.controller.buttonController.addHyperlinkButton.changeToUnPressedImage();
        }
        sendSinglePageNote();
        updateGalleryImageByNotes();
    }

    public void showImportPictureDialog(final int x, final int y, final GlobalSetting.CurrentTouchState state) {
        Utility.clearBookTouchState();
        final AlertDialog dialog = new AlertDialog.Builder(this.context).create();
        dialog.setTitle(Config.StringsDic.get("imageSource"));
        LinearLayout dialogLayout = new LinearLayout(this.context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setBackgroundColor(Color.WHITE);

        TextView lbDesc = new TextView(this.context);
        lbDesc.setText(Config.StringsDic.get("mediaLibrary"));
        lbDesc.setTextColor(Color.BLACK);
        lbDesc.setGravity(Gravity.CENTER);
        lbDesc.setPadding(25, 15, 25, 15);
        lbDesc.setTextSize(25);
        lbDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String directoryPath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
                File tempFile;
                // The target path is fixed before the picker starts, so the result handler knows
                // where to store the chosen picture. The tap point is saved on the controller for
                // the same reason.
                tempFile = new File(directoryPath + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat");
                Main.controller.externalPicturePath = tempFile.getAbsolutePath();

                Main.controller.externalPictureX = x;
                Main.controller.externalPictureY = y;

                Intent intent = new Intent(Config.PackageName + ".ACTION_PICK");
                // The request code tells the result handler which action started the pick. For any
                // other state, no activity is started but the dialog still closes.
                if (state.equals(GlobalSetting.CurrentTouchState.importPic)) {
                    ((Activity) ImageSection.this.context).startActivityForResult(intent, 200);
                } else if (state.equals(GlobalSetting.CurrentTouchState.erasingPicture)) {
                    ((Activity) ImageSection.this.context).startActivityForResult(intent, 206);
                }
                dialog.cancel();
            }
        });

        dialogLayout.addView(lbDesc);
        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * The tap point is stored before the cloud view starts, so the object created from its result
     * can be placed there.
     */
    public void addImportByCloudMaterial(int x, int y) {
        Main.controller.externalPictureX = x;
        Main.controller.externalPictureY = y;

        Main.controller.cloudmaterialView.setVisibility(View.VISIBLE);
        Main.controller.cloudmaterialView.imageSection = this;
        Main.controller.cloudmaterialView.start();

    }

    public void selecteRotationPictureToAddWhiteBoard(int x, int y) {
        Main.controller.externalPictureX = x;
        Main.controller.externalPictureY = y;

        // Rotation, slideshow and picture-scroll picks all use the same multiple-pick action. Only
        // the request code tells the results apart, so each code must stay distinct.
        Intent intent = new Intent(Config.PackageName + ".ACTION_MULTIPLE_PICK");
        ((Activity) this.context).startActivityForResult(intent, 201);
        Utility.clearBookTouchState();
        Main.controller.buttonController.addRotationObjectButton.changeToUnPressedImage();
    }

    public void selecteSlideShowPictureToAddWhiteBoard(int x, int y) {
        Main.controller.externalPictureX = x;
        Main.controller.externalPictureY = y;

        Intent intent = new Intent(Config.PackageName + ".ACTION_MULTIPLE_PICK");
        ((Activity) this.context).startActivityForResult(intent, 204);
        Utility.clearBookTouchState();
        Main.controller.buttonController.slideShowButton.changeToUnPressedImage();
    }

    public void selectePictureScrollToAddWhiteBoard(int x, int y) {
        Main.controller.externalPictureX = x;
        Main.controller.externalPictureY = y;

        Intent intent = new Intent(Config.PackageName + ".ACTION_MULTIPLE_PICK");
        Log.i(DEV, "Class Name:" + Config.PackageName + ".ACTION_MULTIPLE_PICK");
        ((Activity) this.context).startActivityForResult(intent, 202);
        Utility.clearBookTouchState();
        Main.controller.buttonController.addPictureScrollObjectButton.changeToUnPressedImage();
    }

    public void addRotationObject(String[] picturePath, HashMap<String, Object> attributeDictionary) {
        String directoryPath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
        String[] tempFileName = new String[picturePath.length];

        for (int index = 0; index < picturePath.length; index++) {
            // A random UUID keeps each copy's name unique even when the same picture is picked
            // twice. The current slice in the name ties the file to its page.
            tempFileName[index] = "pic_" + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat";
            FileOperation.copyFile(picturePath[index], directoryPath + tempFileName[index]);
        }
        // Only the first copied picture sets the object's bounds; later pictures are not measured.
        // An empty picturePath array fails at index 0, after nothing has been copied.
        Rect rect = getPictureSize(directoryPath + tempFileName[0], true);

        HashMap<String, Object> rotationDictionary = new HashMap<String, Object>();
        rotationDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.RotationImageObjectFormatter");
        // Centres the object on the saved tap point: a 200 x 100 picture tapped at (500, 400)
        // starts at (400, 350).
        rotationDictionary.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX - (rect.width() / 2));
        rotationDictionary.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY - (rect.height() / 2));
        rotationDictionary.put("BoundaryPoint.Bounds.Size.Width", rect.width());
        rotationDictionary.put("BoundaryPoint.Bounds.Size.Height", rect.height());
        rotationDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        rotationDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        rotationDictionary.put("Identifier", UUID.randomUUID().toString());
        rotationDictionary.put("Looping", "1");

        rotationDictionary.put("ForeColor", "-16777216");
        rotationDictionary.put("BackColor", "-16777216");
        rotationDictionary.put("Name", "3602");
        rotationDictionary.put("PixelSize", "3");
        rotationDictionary.put("Scale.X", "1.165364583");
        rotationDictionary.put("Scale.Y", "1.165364583");
        rotationDictionary.put("_CustomerCusor", "radioButtonDefault");
        rotationDictionary.put("IsSelected", "0");
        rotationDictionary.put("OrderIndex", "1");
        rotationDictionary.put("Visible", "1");
        rotationDictionary.put("BorderStyle", "Solid");
        rotationDictionary.put("ShapeStyle", "Rectangle");
        rotationDictionary.put("BorderColor", "1526661120");
        rotationDictionary.put("BorderWidth", "3");
        rotationDictionary.put("Brush", "-16777216");

        rotationDictionary.put("Description", "");
        rotationDictionary.put("RectangleOrderIndex", "0");
        rotationDictionary.put("PinchZoom", "0");

        Iterator iterator = attributeDictionary.keySet().iterator();
        while (iterator.hasNext()) {
            Object clazz = iterator.next();
            // Caller attributes are copied after the defaults, so any key the caller supplies
            // overrides the built-in value. Every caller value is stored through toString(), so a
            // null value in attributeDictionary throws here.
            rotationDictionary.put((String) clazz, attributeDictionary.get(clazz).toString());
        }

        ArrayList<HashMap<String, Object>> xFileNameList = new ArrayList<HashMap<String, Object>>();
        for (String fileName : tempFileName) {
            HashMap<String, Object> tempFile = new HashMap<String, Object>();
            tempFile.put("XFileName", fileName);
            tempFile.put("XFileNameMapping", fileName);
            xFileNameList.add(tempFile);
        }
        rotationDictionary.put("XFileNameList", xFileNameList);

        RotationImageObject ro = new RotationImageObject(this.context);
        ro.setImageSection(this);
        // The page is set before intital, so initialisation can use it.
        ro.page = this.page;
        ro.setAttributeDictionary(rotationDictionary);
        ro.intital(this.layoutParams.width, this.layoutParams.height);
        addViewByLayer(ro, rotationDictionary);
        this.whiteBoardObjectList.add(ro);
        this.whiteboardObjectDictionaryArray.add(rotationDictionary);
        // Queued as unsaved, like the dialog frame, so a later save writes it out.
        Main.controller.unsavedExternalUserCreateObjectList.add(ro);
    }

    public void addSlideShowObject(String[] picturePath, HashMap<String, Object> attributeDictionary) {
        String directoryPath = Config.getTargetDirectoryPath() + File.separator + Config.ResourceDirectoryPath + File.separator;
        String[] tempFileName = new String[picturePath.length];

        for (int index = 0; index < picturePath.length; index++) {
            tempFileName[index] = "pic_" + Main.controller.CurrentSlice + "_" + UUID.randomUUID().toString() + ".dat";
            FileOperation.copyFile(picturePath[index], directoryPath + tempFileName[index]);
        }
        // As in addRotationObject, only the first picture sizes the slideshow, and an empty array
        // fails here.
        Rect rect = getPictureSize(directoryPath + tempFileName[0], true);

        HashMap<String, Object> slideShowDictionary = new HashMap<String, Object>();
        slideShowDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.SlideshowObjectFormatter");
        slideShowDictionary.put("BoundaryPoint.Bounds.Location.X", Main.controller.externalPictureX - (rect.width() / 2));
        slideShowDictionary.put("BoundaryPoint.Bounds.Location.Y", Main.controller.externalPictureY - (rect.height() / 2));
        slideShowDictionary.put("BoundaryPoint.Bounds.Size.Width", rect.width());
        slideShowDictionary.put("BoundaryPoint.Bounds.Size.Height", rect.height());
        slideShowDictionary.put("InitialTargetSize.Width", this.layoutParams.width);
        slideShowDictionary.put("InitialTargetSize.Height", this.layoutParams.height);
        slideShowDictionary.put("Identifier", UUID.randomUUID().toString());

        slideShowDictionary.put("ForeColor", "-16777216");
        slideShowDictionary.put("BackColor", "-16776961");
        slideShowDictionary.put("Name", "3601");
        slideShowDictionary.put("PixelSize", "3");
        slideShowDictionary.put("Scale.X", "1.181372549020");
        slideShowDictionary.put("Scale.Y", "1.181937172775");
        slideShowDictionary.put("_CustomerCusor", "radioButtonDefault");
        slideShowDictionary.put("IsSelected", "0");
        slideShowDictionary.put("OrderIndex", "1");
        slideShowDictionary.put("Visible", "1");
        slideShowDictionary.put("BorderStyle", "Solid");
        slideShowDictionary.put("ShapeStyle", "Rectangle");
        slideShowDictionary.put("BorderColor", "1526661120");
        slideShowDictionary.put("BorderWidth", "3");
        slideShowDictionary.put("Brush", "-16777216");

        slideShowDictionary.put("Description", "");
        slideShowDictionary.put("RectangleOrderIndex", "0");

        slideShowDictionary.put("Looping", "1");
        slideShowDictionary.put("Cutscenes", "Fadeout");

        Iterator iterator = attributeDictionary.keySet().iterator();
        while (iterator.hasNext()) {
            Object clazz = iterator.next();
            // Caller keys override the slideshow defaults above, including Looping and Cutscenes;
            // values are stored as strings.
            slideShowDictionary.put((String) clazz, attributeDictionary.get(clazz).toString());
        }

        ArrayList<HashMap<String, Object>> xFileNameList = new ArrayList<HashMap<String, Object>>();
        for (String fileName : tempFileName) {
            HashMap<String, Object> tempFile = new HashMap<String, Object>();
            tempFile.put("XFileName", fileName);
            tempFile.put("XFileNameMapping", fileName);
            xFileNameList.add(tempFile);
        }
        slideShowDictionary.put("XFileNameList", xFileNameList);
        SlideshowObject slideShowObject = new SlideshowObject(this.context);
        slideShowObject.imageSection = this;
        slideShowObject.setPage(this.page);
        slideShowObject.setAttributeDictionary(slideShowDictionary);
        slideShowObject.intital(this.layoutParams.width, this.layoutParams.height);
        addViewByLayer(slideShowObject, slideShowDictionary);
        this.whiteBoardObjectList.add(slideShowObject);
        this.whiteboardObjectDictionaryArray.add(slideShowDictionary);
        // Like the rotation object, it is added to the whiteboard lists and queued as unsaved
        // whatever the mode.
        Main.controller.unsavedExternalUserCreateObjectList.add(slideShowObject);
    }
}
