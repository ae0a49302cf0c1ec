package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.SyncAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.RQSendObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.TextViewObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.WhiteBoardObject.affect.AffectObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.photo.PhotoObject;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

public class ImageSection extends Section
{
    String DEV = "ImageSection";

    /* 標記筆記已顯示的位置*/
    public int page;

    //紀錄作答的回應值
    public List<String> affectMessageStr = new ArrayList<String>();

    /* 所有電子書內的可編輯物件*/
    public ArrayList<Object> whiteBoardObjectList;

    /* 電子書內的影音物件 (V2)*/
    public List<VideoObjectInterface> VideoObjectListV2;

    public List<TextViewObject> TextViewObjectList;


    /**
     * 判斷題所有可點選的物件
     */
    private List<AffectObject> affectObjectList;
    public List<InteractionObject> interactionObjectList;

    /* 最後回應給老師的訊息字串 */
    public String affectMsgStr;

    //存放使用者新增的所有白板物件
    public List<HashMap<String, Object>> whiteboardObjectDictionaryArray;
    //儲存在這次開書內所有被執行過的編輯物件
    public List<UserCreateObject> userCreateObjectList;
    //側排按鈕的Layout
    public LinearImageSection linearLayout;
    /* 這本書的context */
    private Context context;

    /**
     * 清除所有該頁的物件
     */
    public void erase()
    {
        // The dialog is only shown when at least one object is flagged for deletion, in either
        // userCreateObjectList or the UserCreateObject entries of whiteBoardObjectList. Otherwise
        // no dialog appears, but the touch state and the erase button are still reset below.
        boolean isExisted = false;

        if(userCreateObjectList != null && userCreateObjectList.size() > 0){
            for(UserCreateObject obj : userCreateObjectList) {
                if (obj.shouldDelete() == true) {
                    isExisted = true;
                    break;
                }
            }
        }

        //檢查目前是否有可被刪除的物件
        if(!isExisted){
            if(whiteBoardObjectList != null && whiteBoardObjectList.size() > 0){
                for(Object obj : whiteBoardObjectList) {
                    if (obj instanceof UserCreateObject) {
                        if(((UserCreateObject) obj).shouldDelete() == true){
                            isExisted = true;
                            break;
                        }
                    }
                }
            }
        }

        if (isExisted) {
            if (Main.controller.alertMessage == null) {
                Main.controller.alertMessage = new AlertMessage(context);
            }
            Main.controller.alertMessage.setTitle(Config.StringsDic.get("eraseMsg"));
            Main.controller.alertMessage.createAlertDialog();
            Main.controller.alertMessage.getAlertDialog().setCancelable(false);
            Main.controller.alertMessage.getAlertDialog().setPositiveButton(Config.StringsDic.get("yesMsg"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (GlobalSetting.isDualSyncEnabled) {
                        String data = "";
                        for(int i = 0; i < userCreateObjectList.size(); ++i){
                            UserCreateObject mUserCreateObject = userCreateObjectList.get(i);
                            if (mUserCreateObject.shouldDelete() == true) {
                                // Identifiers are joined with commas and no leading comma. For
                                // example, objects A then B give "A,B"; if nothing is flagged, an
                                // empty string is sent.
                                if (!data.equals("")) {
                                    data += ("," + userCreateObjectList.get(i).getIdentifier());
                                }
                                else {
                                    data = userCreateObjectList.get(i).getIdentifier();
                                }
                            }
                        }
                        if(whiteBoardObjectList != null && whiteBoardObjectList.size() > 0){
                            for(int i = 0; i < whiteBoardObjectList.size(); ++i){
                                if(whiteBoardObjectList.get(i) instanceof UserCreateObject)
                                {
                                    UserCreateObject object = (UserCreateObject)whiteBoardObjectList.get(i);
                                    if (object.shouldDelete() == true) {
                                        if (!data.equals("")) {
                                            data += ("," + object.getIdentifier());
                                        }
                                        else {
                                            data = object.getIdentifier();
                                        }
                                    }
                                }
                            }
                        }
                        // The erase is sent to the paired device before anything is deleted
                        // locally, while the flagged objects and their identifiers still exist.
                        Main.controller.dualSyncController.sendCurrentActionWithString(GlobalSetting.SyncAction.erase, data);

                        deleteAll();
                    }
                    else {
                        eraseAll();
                        sendSinglePageNote();
                        updateGalleryImageByNotes();
                    }

                    try {
                        Main.controller.alertMessage.release();
                    } catch (Exception ex) {
                        DebugMessage.informationLog(DEV, "erase", "Exception: " + ex.toString());
                    }
                }
            });
            Main.controller.alertMessage.getAlertDialog().setNegativeButton(Config.StringsDic.get("noMsg"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    cancleDeleteAll();
                    Main.controller.alertMessage.release();
                }
            });
            Main.controller.alertMessage.getAlertDialog().show();
        }

        //防呆
        Utility.clearBookTouchState();
        Main.controller.buttonController.eraseButton.changeToUnPressedImage();
    }

    public void previousStep() {
        // The caller must make sure stepRecordList is not empty; an empty list throws here. The
        // step is moved to removeRecordList so that nextStep can redo it.
        HashMap<String, Object> largeStep = Main.controller.imageSection.stepRecordList.get(Main.controller.imageSection.stepRecordList.size()-1);
        String key = largeStep.get("type").toString();
        Main.controller.imageSection.stepRecordList.remove(largeStep);
        Main.controller.imageSection.removeRecordList.add(largeStep);

        Main.controller.buttonController.nextStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/nextStepButton1");
        Main.controller.buttonController.nextStepButton.forceSetButtonImage();
        Main.controller.buttonController.nextStepButton.changeToUnPressedImage();

        // Once the last step has been undone, the pre-step button switches to its "2" image, and
        // the next-step button is always reset to "1" because a redo is now available.
        if (Main.controller.imageSection.stepRecordList.size() <= 0) {
            Main.controller.buttonController.preStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/preStepButton2");
            Main.controller.buttonController.preStepButton.forceSetButtonImage();
            Main.controller.buttonController.preStepButton.changeToUnPressedImage();
        }

        if (key.equals("add")) {
            UserCreateObject object = (UserCreateObject)largeStep.get("object");
            ((View) object).setVisibility(View.GONE);
            // Undoing an add only hides the object and flags it. It stays in its lists until
            // deleteAll runs.
            object.setShouldDelete(true);

            if (object instanceof StickyObject) {
                StickyObject stickyObject = (StickyObject)object;
                stickyObject.hide();
            }
        } else if (key.equals("erase")) {
            List<UserCreateObject> list = (List<UserCreateObject>)largeStep.get("object");
            for (int i = 0; i < list.size(); ++i) {
                ((View) list.get(i)).setVisibility(View.VISIBLE);
                list.get(i).setShouldDelete(false);
            }
        } else if (key.equals("text")) {
            UserCreateObject object = (UserCreateObject)largeStep.get("object");
            String originalText = largeStep.get("originalText").toString();
            String newText = largeStep.get("newText").toString();

            if (object instanceof StickyObject) {
                StickyObject stickyObject = (StickyObject)object;
                stickyObject.setHtmlText(originalText);

                // A sticky note shrunk to its little button is opened to normal view after its
                // text changes, so the restored text is visible.
                if (stickyObject.isInLittleButton == true) {
                    stickyObject.normalStickyView(false);
                }
            }
        } else if (key.equals("state")) {
            try {
                UserCreateObject object = (UserCreateObject)largeStep.get("object");
                int previousLeftMargin = Integer.parseInt(largeStep.get("previousLeftMargin").toString());
                int previousTopMargin = Integer.parseInt(largeStep.get("previousTopMargin").toString());
                int previousWidth = Integer.parseInt(largeStep.get("previousWidth").toString());
                int previousHeight = Integer.parseInt(largeStep.get("previousHeight").toString());
                if (object instanceof PhotoObject) {
                    float previousAngle = Float.parseFloat(largeStep.get("previousAngle").toString());
                    ((PhotoObject) object).setLayout(previousLeftMargin, previousTopMargin, previousWidth, previousHeight, previousAngle);
                } else {
                    object.setLayout(previousLeftMargin, previousTopMargin, previousWidth, previousHeight);
                }
            } catch (Exception ex) {
            }
        } else if (key.equals("stickSize")) {
            StickyObject object = (StickyObject)largeStep.get("object");
            boolean isSmall = Boolean.parseBoolean(largeStep.get("isInLittleButton").toString());
            // The stored isInLittleButton is the state before the toggle, so undo applies the
            // opposite: false shrinks the note, true expands it. nextStep applies the value as
            // stored.
            if (isSmall == false) {
                object.minButtonClick(false);
            } else {
                object.normalStickyView(false);
            }
        }
        updateGalleryImageByNotes();
    }

    public void nextStep() {
        // This mirrors previousStep: the caller must make sure removeRecordList is not empty, and
        // the step goes back onto stepRecordList.
        HashMap<String, Object> largeStep = Main.controller.imageSection.removeRecordList.get(Main.controller.imageSection.removeRecordList.size() - 1);
        String key = largeStep.get("type").toString();
        Main.controller.imageSection.removeRecordList.remove(largeStep);
        Main.controller.imageSection.stepRecordList.add(largeStep);

        Main.controller.buttonController.preStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/preStepButton1");
        Main.controller.buttonController.preStepButton.forceSetButtonImage();
        Main.controller.buttonController.preStepButton.changeToUnPressedImage();

        if (Main.controller.imageSection.removeRecordList.size() <= 0) {
            Main.controller.buttonController.nextStepButton.setUnPressedImageFileName("toolbarbtn/type" + Integer.toString(GlobalSetting.toolBarButtonVersion) + "/nextStepButton2");
            Main.controller.buttonController.nextStepButton.forceSetButtonImage();
            Main.controller.buttonController.nextStepButton.changeToUnPressedImage();
        }

        if (key.equals("add")) {
            UserCreateObject object = (UserCreateObject)largeStep.get("object");
            ((View) object).setVisibility(View.VISIBLE);
            // Redoing an add clears the pending-delete flag that previousStep set on the object.
            object.cancleDelete();
        } else if (key.equals("erase")) {
            List<UserCreateObject> list = (List<UserCreateObject>)largeStep.get("object");
            for (int i = 0; i < list.size(); ++i) {
                ((View) list.get(i)).setVisibility(View.GONE);
                list.get(i).setShouldDelete(true);

                if (list.get(i) instanceof StickyObject) {
                    StickyObject stickyObject = (StickyObject)list.get(i);
                    stickyObject.hide();
                }
            }
        } else if (key.equals("text")) {
            UserCreateObject object = (UserCreateObject)largeStep.get("object");
            String originalText = largeStep.get("originalText").toString();
            String newText = largeStep.get("newText").toString();

            if (object instanceof StickyObject) {
                StickyObject stickyObject = (StickyObject)object;
                stickyObject.setHtmlText(newText);

                if (stickyObject.isInLittleButton == true) {
                    stickyObject.normalStickyView(false);
                }
            }
        } else if (key.equals("state")) {
            try {
                UserCreateObject object = (UserCreateObject)largeStep.get("object");
                int currentLeftMargin = Integer.parseInt(largeStep.get("currentLeftMargin").toString());
                int currentTopMargin = Integer.parseInt(largeStep.get("currentTopMargin").toString());
                int currentWidth = Integer.parseInt(largeStep.get("currentWidth").toString());
                int currentHeight = Integer.parseInt(largeStep.get("currentHeight").toString());
                if (object instanceof PhotoObject) {
                    float currentAngle = Float.parseFloat(largeStep.get("currentAngle").toString());
                    ((PhotoObject) object).setLayout(currentLeftMargin, currentTopMargin, currentWidth, currentHeight, currentAngle);
                } else {
                    object.setLayout(currentLeftMargin, currentTopMargin, currentWidth, currentHeight);
                }
            } catch (Exception ex) {
            }
        } else if (key.equals("stickSize")) {
            StickyObject object = (StickyObject)largeStep.get("object");
            boolean isSmall = Boolean.parseBoolean(largeStep.get("isInLittleButton").toString());
            if (isSmall == true) {
                object.minButtonClick(false);
            } else {
                object.normalStickyView(false);
            }
        }
        updateGalleryImageByNotes();
    }

    /**
     * 移除物件
     * @param obj
     */
    public void delete(UserCreateObject obj)
    {
        Log.d(DEV, "\u522a\u9664\u88ab\u6a61\u76ae\u64e6\u6e05\u9664\u7684\u7269\u4ef6");
        // The view is detached first. The object is then queued in the controller's
        // shouldBeDeletedUserCreateObjectList once, with no duplicates, and removed from this
        // page's lists.
        removeView((View) obj);

        //TinCan 紀錄
        if (Config.TinCanRecode && !FliperBookCase.IsGoEzB_BookCase && obj.getAttribute().containsKey("FormatterType")) {
            if (obj.getAttribute().get("FormatterType").equals("Wellero.AddIns.Whiteboard.StickyObjectFormatter")) {
                if (obj.getAttribute().get("StickyViewType").equals("stickyText")) {
                    upLoadTinCanRecode("Delete", "TextSticky", Main.controller.CurrentSlice, 1);
                } else {
                    upLoadTinCanRecode("Delete", "Sticky", Main.controller.CurrentSlice, 2);
                }

            } else if (obj.getAttribute().get("FormatterType").equals("Wellero.AddIns.Whiteboard.BrushObjectFormatter")) {
                upLoadTinCanRecode("Delete", "Brush", Main.controller.CurrentSlice, 3);
            }
        }
        if(!Main.controller.shouldBeDeletedUserCreateObjectList.contains(obj))
        {
            Main.controller.shouldBeDeletedUserCreateObjectList.add(obj);
        }

        if(userCreateObjectList.contains(obj))
        {
            userCreateObjectList.remove(obj);
        }


        if (whiteboardObjectDictionaryArray != null) {
            // Only the first dictionary entry with a matching Identifier is removed. Entries
            // without an Identifier are skipped.
            for (int i = 0; i < whiteboardObjectDictionaryArray.size(); ++i) {
                String identifier = null;
                if (whiteboardObjectDictionaryArray.get(i).containsKey("Identifier")) {
                    identifier = whiteboardObjectDictionaryArray.get(i).get("Identifier").toString();
                }
                if (identifier != null && identifier.equals(obj.getIdentifier())) {
                    whiteboardObjectDictionaryArray.remove(i);
                    break;
                }
            }
        }

        try{
            obj.erase();
        }catch(Exception ex){
        }
    }

    /**
     * 取消刪除物件狀態
     * @param obj
     */
    public void canaleDelete(UserCreateObject obj)
    {
        obj.cancleDelete();
    }



    /**
     * 標記所有要刪除的物件為刪除狀態
     */
    public void eraseAll()
    {
        // Only objects that are flagged and still visible are erased, so objects already hidden by
        // an earlier step are not recorded twice. cancleDelete is called before the flag is set
        // again so the object is in a known state. The group becomes a single undo step.
        List<UserCreateObject> objList = new ArrayList<UserCreateObject>();
        for(int i = 0 ; i < userCreateObjectList.size(); i++)
        {
            if (userCreateObjectList.get(i).shouldDelete() == true && ((View) userCreateObjectList.get(i)).getVisibility() == View.VISIBLE)
            {
                ((View) userCreateObjectList.get(i)).setVisibility(View.GONE);
                if (userCreateObjectList.get(i) instanceof StickyObject) {
                    StickyObject stickyObject = (StickyObject) userCreateObjectList.get(i);
                    stickyObject.hide();
                }else if (userCreateObjectList.get(i) instanceof VideoObjectV3) {

                    VideoObjectV3 videoObject = (VideoObjectV3) userCreateObjectList.get(i);
                    videoObject.stopVideo();
                }
                // The flag is reset through cancleDelete and then set again, leaving the object
                // flagged and hidden.
                userCreateObjectList.get(i).cancleDelete();
                userCreateObjectList.get(i).setShouldDelete(true);

                objList.add(userCreateObjectList.get(i));
            }
        }

        Main.controller.addEraseStep(objList);
    }

    /**
     * 刪除所有被標記要刪除的物件
     */
    public void deleteAll()
    {
        Log.d(DEV, "\u522a\u9664\u6240\u6709\u7684\u7269\u4ef6");
        // Deleting shifts the later elements down by one, so i is stepped back to look at the new
        // occupant of the same slot. Without this, every second flagged object in a row would be
        // skipped.
        for(int i = 0 ; i < userCreateObjectList.size(); i++)
        {
            if (userCreateObjectList.get(i).shouldDelete() == true) {
                delete(userCreateObjectList.get(i));
                i--;
            }
        }

        if(whiteBoardObjectList != null && whiteBoardObjectList.size() > 0){
            for(int i = 0; i < whiteBoardObjectList.size(); ++i){
                if(whiteBoardObjectList.get(i) instanceof UserCreateObject)
                {
                    UserCreateObject object = (UserCreateObject)whiteBoardObjectList.get(i);
                    if (object.shouldDelete() == true) {
                        removeView((View)object);
                        delete(object);

                        if (whiteboardObjectDictionaryArray != null) {
                            for (int j = 0; j < whiteboardObjectDictionaryArray.size(); ++j) {
                                String identifier = null;
                                if (whiteboardObjectDictionaryArray.get(j).containsKey("Identifier")) {
                                    identifier = whiteboardObjectDictionaryArray.get(j).get("Identifier").toString();
                                }

                                if (identifier != null && identifier.equals(object.getIdentifier())) {
                                    whiteboardObjectDictionaryArray.remove(j);
                                    break;
                                }
                            }
                        }

                        // whiteBoardObjectList is not touched by delete(), so the entry is removed
                        // here and i is stepped back so the next element, now at this index, is
                        // still checked.
                        whiteBoardObjectList.remove(i);
                        i--;

                        try{
                            object.erase();
                        }catch(Exception ex){
                        }
                    }
                }//end if
            }
        }

    }

    /**
     * 取消刪除所有被標記要刪除的物件
     */
    public void cancleDeleteAll()
    {
        for(UserCreateObject obj : userCreateObjectList){
            if (obj.shouldDelete() == true) {
                obj.cancleDelete();
            }
        }

        if(whiteBoardObjectList != null && whiteBoardObjectList.size() > 0){
            for(int i = 0; i < whiteBoardObjectList.size(); ++i){
                if(whiteBoardObjectList.get(i) instanceof UserCreateObject)
                {
                    UserCreateObject object = (UserCreateObject)whiteBoardObjectList.get(i);
                    if (object.shouldDelete() == true) {
                        object.cancleDelete();
                    }
                }
            }
        }

    }

    /**
     * 切換語言
     */
    public void switchLanguage()
    {

        // Language switching only happens in the image-plus-scroll-view layout; otherwise nothing
        // changes.
        if(Config.imageViewPlusScrollView)
        {
            linearLayout.switchLanguage();

            for(int i = 0 ; i < TextViewObjectList.size();i++) {
                TextViewObjectList.get(i).switchLanguage();
            }


            for(int i = 0; i < getChildCount(); ++i){

                if(getChildAt(i) instanceof RQSendObject){
                    ((RQSendObject)getChildAt(i)).updateLanguageText();
                }
            }

        }

    }

    //.........................................................................
    /*
     * public
     */
    @Override
    public void syncWhiteBoradObject(String identifier, String command){
        Log.d(DEV, "syncWhiteBoradObject " + command);
        // Every match by identifier gets the command, not just the first one. An exception from
        // one object is logged so the rest of the loop still runs.
        for(int i = 0; i < whiteBoardObjectList.size(); ++i){
            try{
                if(whiteBoardObjectList.get(i) instanceof SyncAbleObject
                        && ((SyncAbleObject)whiteBoardObjectList.get(i)).getIdentifier().equals(identifier)){

                    ((SyncAbleObject)whiteBoardObjectList.get(i)).startSync(command);
                }
            }catch(Exception ex){
                Log.e(DEV, ex.toString());
            }
        } // end for
        for(int i = 0; i < interactionObjectList.size(); ++i){
            try{
                if(interactionObjectList.get(i) instanceof SyncAbleObject
                        && ((SyncAbleObject)interactionObjectList.get(i)).getIdentifier().equals(identifier)){

                    ((SyncAbleObject)interactionObjectList.get(i)).startSync(command);
                }
            }catch(Exception ex){
                Log.e(DEV, ex.toString());
            }
        } // end for

    }

    //.o.power-cam.............................................................
    /*
     * public
     */
    public void syncPowerCamVideo(String command){
        for(int i = 0; i < VideoObjectListV2.size(); ++i){
            VideoObjectInterface videoObj = VideoObjectListV2.get(i);
            if(videoObj.isPowerCam() == true){
                videoObj.startSync(command);
            }
        } // end for

    }

    //.........................................................................
    /*
     *
     */
    public int getPageAffectCount()
    {
        int counter = 0;

        counter = Main.controller.affectTable.getThisPageAffectCount(String.valueOf(page));

        return counter;
    }

    /* 取得目前已選取的作答物件數量 */
    public int getCurrentSelectedAffectObjectCount()
    {
        int counter = 0;
        Iterator<AffectObject> iterator = affectObjectList.iterator();

        // Counts selected answer objects. affectObjectList must be non-null here.
        while (iterator.hasNext()) {
            AffectObject obj = iterator.next();

            if (obj.isSelected == true) {
                counter++;
            }//end if
        }//end while

        return counter;
    }

    //.........................................................................
    /*
     * 作答完成後回應老師訊息
     */
    public void affectAction(AffectObject affectObj)
    {
        Iterator<AffectObject> iterator = affectObjectList.iterator();

        // 記錄作答值
        affectMessageStr.add(affectObj.AffectValue);

        String ansStr = "";
        while (iterator.hasNext()) {
            AffectObject obj = iterator.next();

            if (obj.isSelected == true) {
                // The selected identifiers are joined with ';', and the trailing separator is
                // trimmed below. For example, ids a and b give "a;b".
                ansStr += obj.identifier + ";";
            }//end if
        }//end while

        if(ansStr.endsWith(";")){
            ansStr = ansStr.substring(0, ansStr.lastIndexOf(";"));
        }//end if

        // 檢查作答數量是否已和題目數量相同
        int pageAffectObjectCount = getPageAffectCount();
        // An empty ansStr still splits into one element, so with nothing selected the count is 1,
        // not 0. The pageAffectObjectCount != 0 check below keeps a page with no questions from
        // matching.
        int ansStrLength = ansStr.split(";").length;

        Log.d("Affect",ansStrLength +" "+ pageAffectObjectCount);
        if(ansStrLength == pageAffectObjectCount && pageAffectObjectCount != 0)
        {
            affectMsgStr = "";
            int countOfMessage = affectMessageStr.size();
            //含前面字母，所以要組幾個字就排除剩下的
            if(countOfMessage>=pageAffectObjectCount){
                // Only the last pageAffectObjectCount answers are joined, in the order they were
                // given, so older clicks still in affectMessageStr are dropped. For example, 5
                // recorded values and 3 questions give start = 2, which joins items 2, 3 and 4.
                int start = countOfMessage-pageAffectObjectCount;
                for(;start<countOfMessage;start++)
                {
                    affectMsgStr += affectMessageStr.get(start);
                }
            }
            // The leading dot is added even when no values were joined, so affectMsgStr is at
            // least ".".
            affectMsgStr = "."+affectMsgStr;
            // 檢查是否正確
            Main.controller.affectTable.checkCorrect(String.valueOf(page), ansStr);
            // Outside an affected group, the answer is always shown as correct. Inside a group, a
            // wrong answer shows the error image with no message.
            if(Main.controller.affectTable._isInAffectedGroup)
            {
                if(Main.controller.affectTable._isCorrect)
                {
                    showAffectMessage(Main.controller.affectTable.correctImageXFileName, affectMsgStr);
                }
                else
                {
                    showAffectMessage(Main.controller.affectTable.errorImageXFileName, "");
                }
            }
            else
            {
                showAffectMessage(Main.controller.affectTable.correctImageXFileName, affectMsgStr);
            }
        }
    }

    /*
     * 清除當前的選取狀態
     */
    public void clearAffectedObjectState()
    {
        affectMsgStr = "";
        affectMessageStr.clear();

        Iterator<AffectObject> iterator = affectObjectList.iterator();
        while (iterator.hasNext()) {
            AffectObject obj = iterator.next();

            // 判斷是否為當前已選
            if (obj.isSelected == true) {
                // 取消選取
                obj.isSelected = false;
                obj.UpdateImageHand();
            }//end if
        }//end while
    }


    /*
     * 顯示作答後回應訊息
     */
    public void showAffectMessage(String messageFileName, String messageStr)
    {
        // 檢查類型
        if(messageFileName.endsWith(".jpg") || messageFileName.endsWith(".png")) {
            callFileLinkPicture(messageFileName, messageStr);
        }//end if
        else if(messageFileName.endsWith(".mp4")) {
            callFileLinkVideo(messageFileName);
        }//end if
    }

}
