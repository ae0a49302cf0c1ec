package jalsanor.hamastars.ebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.GroupDiscussionService;
import jalsanor.hamastars.ebook.TinCan.BooksJsonObject;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.view.GalleryContainerView;

public class Controller {
    // class member
    public int CurrentSlice = 0;
    private Context activity;
    String DEV = "Controller";
    public TinCanUpLoader tinCanUpLoader;
    public ImageSection groupDiscussImageSection;
    private Handler timeoutHandler;
    Handler uploadGroupDiscussPicHandler;
    Handler groupDiscussResultHandler;
    Bitmap groupbackgroundImage;
    public GalleryContainerView galleryContainer;

    public void closeGroupDiscuss(){
        // The section is hidden and detached from its parent, and its background bitmap is
        // recycled. The field is not cleared, so the recycled bitmap must not be drawn again.
        if(groupDiscussImageSection!=null){
            groupDiscussImageSection.setVisibility(View.GONE);
            if(groupDiscussImageSection.getParent()!=null)
                ((ViewGroup)groupDiscussImageSection.getParent()).removeView(groupDiscussImageSection);
            if(groupbackgroundImage!=null){
                groupbackgroundImage.recycle();
            }

        }
    }

    /**
     * Shows the page gallery, or hides it when it is visible.
     *
     * @param isAnim whether showing is animated
     * @return 1 when shown, 2 when hidden, 3 when hide() returned true
     */
    public int openJumpPageMenu(boolean isCommand,boolean isAnim)
    {
        DebugMessage.functionLog(DEV,"openJumpPageMenu");
        int hitBoard=0;

        // isCommand is not read here.
        if(galleryContainer.getVisibility()== View.VISIBLE){
            if(galleryContainer.hide()){
                hitBoard = 3;
            }else{
                hitBoard = 2;
            }
        }else{

            // First-time setup runs only before the gallery has ever been opened.
            if(!galleryContainer.isEverOpened){
                galleryContainer.setFirstOpen();
            }
            galleryContainer.show(isAnim);
            hitBoard = 1;

        }

        return  hitBoard;
    }


    //教學雲 上傳小組討論圖片
    public void teachingCloudUploadPic(String Leader,String GroupName){
        Log.d(DEV,"teachingCloudUploadPic Leader="+Leader+"  GroupName="+GroupName);

        if(groupDiscussImageSection!=null){
            // Teachers must have picked a class first; -1 means no class is set, so a toast is
            // shown and nothing is uploaded. Students skip this check.
            if(GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Teacher){
                if(GlobalSetting.teachingCloudClassID==-1){
                    new ToastMsg(activity, "班級代碼錯誤, 請先至APP首頁點選設定按鈕指定班級");
                    return;
                }
            }
            // The picture is drawn from the current view size, so the section needs to be laid out
            // before this is called.
            int W = groupDiscussImageSection.getWidth();
            int H = groupDiscussImageSection.getHeight();
            Log.d("0624", "W="+W+" H="+H);
            Bitmap bmp = FileOperation.loadBitmapFromView(this.groupDiscussImageSection,W,H);
            byte[] photo = FileOperation.Bitmap2Bytes(bmp, Bitmap.CompressFormat.JPEG);
            GroupDiscussionService groupDiscussService = new GroupDiscussionService(activity);

            // book name is the last folder of the target directory plus ".apa"
            String TBookName = Config.getTargetDirectoryPath();
            while(TBookName.endsWith("/")){
                TBookName = TBookName.substring(0, TBookName.length()-1);
            }
            int lastIndex = TBookName.lastIndexOf("/");
            TBookName = TBookName.substring(lastIndex+1,TBookName.length())+".apa";


            // Teachers upload against the class ID, while students upload with the leader and
            // group name. Both report back through uploadGroupDiscussPicHandler.
            if(GlobalSetting.teachingCloudLoginType == GlobalSetting.TeachingCloudLoginType.Teacher)
                groupDiscussService.TeacherUploadDiscussionPic(GlobalSetting.Account, GlobalSetting.PassWord, TBookName, photo, GlobalSetting.teachingCloudClassID, this.uploadGroupDiscussPicHandler);
            else
                groupDiscussService.UploadGroupDiscussionPic(GlobalSetting.Account, GlobalSetting.PassWord, TBookName, Leader, GroupName, photo, this.uploadGroupDiscussPicHandler);

        }
    }

    public void groupDiscussResultForTeacher(){
        // Needs a class ID; -1 shows a toast and stops before any request is made.
        if(GlobalSetting.teachingCloudClassID==-1){
            new ToastMsg(activity, "班級代碼錯誤, 請先至APP首頁點選設定按鈕指定班級");
            return;
        }
        // The book name is derived the same way as in teachingCloudUploadPic; keep the two in
        // step.
        String TBookName = Config.getTargetDirectoryPath();
        while(TBookName.endsWith("/")){
            TBookName = TBookName.substring(0, TBookName.length()-1);
        }
        int lastIndex = TBookName.lastIndexOf("/");
        TBookName = TBookName.substring(lastIndex+1,TBookName.length())+".apa";

        GroupDiscussionService groupDiscussService = new GroupDiscussionService(activity);
        groupDiscussService.GetCurrentDiscussID(GlobalSetting.Account, GlobalSetting.PassWord, TBookName, GlobalSetting.teachingCloudClassID,groupDiscussResultHandler);

    }

    private void upLoadBooksLeaveTinCan()
    {
        // Records are sent only when TinCan recording is on and IsGoEzB_BookCase is false. The
        // uploader is created on first use.
        if(Config.TinCanRecode && !FliperBookCase.IsGoEzB_BookCase)
        {
            if(tinCanUpLoader==null)
                tinCanUpLoader = new TinCanUpLoader(activity);
            BooksJsonObject json = new BooksJsonObject(CurrentSlice);
            tinCanUpLoader.upLoadRecode("BooksLeave", json);
        }
    }
    private void upLoadBooksReadTinCan(int currentPageIndex,int currentSlice)
    {
        if(Config.TinCanRecode&& !FliperBookCase.IsGoEzB_BookCase)
        {
            if(tinCanUpLoader==null)
                tinCanUpLoader = new TinCanUpLoader(activity);
            BooksJsonObject json = new BooksJsonObject(currentSlice,currentPageIndex);
            tinCanUpLoader.upLoadRecode("BooksRead", json);
        }
    }


    /**
     * Moves the user notes from originPage to targetPage. Returns false after showing a dialog
     * when the target holds non-patch notes, otherwise returns true. Both indexes must be valid in
     * ProcedureSliceList.
     */
    public boolean moveNote(int originPage,int targetPage)
    {
        boolean canMove = true;
        List<HashMap<String,Object>> temp = Main.controller.ProcedureSliceList.get(targetPage).getUserCreateObjectDictionaryArray();
        // When the stored list is empty and this is the current slice, the notes may exist only on
        // the live motherboard, so they are read from motherboard.save() instead.
        if((temp==null || temp.size()==0) && targetPage == Main.controller.CurrentSlice)
        {
            temp = Main.controller.ProcedureSliceList.get(targetPage).motherboard.save();
        }
        List<HashMap<String,Object>> tPatch= new ArrayList<HashMap<String,Object>>();
        if(temp != null && temp.size() > 0)
        {
            for(HashMap<String,Object> data : temp)
            {
                if(data.size()>0)
                {
                    // The move is refused as soon as one non-empty entry is not a patch. IsPatch
                    // must equal the string "true"; a Boolean true stored under that key does not
                    // count. Empty maps are ignored.
                    if(data.containsKey("IsPatch") && data.get("IsPatch").equals("true"))
                    {
                        tPatch.add(data);
                        continue;
                    }
                    else
                    {
                        canMove = false;
                        break;
                    }
                }
            }
        }

        if(!canMove)
        {
            // the target page must not hold notes other than patches
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("目的頁不能有筆記");
            builder.setPositiveButton(jalsanor.hamastars.ebook.utility.Utility.getString("okMsg", "確定"), null);
            builder.show();
            return false;
        }

        List<HashMap<String,Object>> t = new ArrayList<HashMap<String,Object>>();

        // Everything on the origin page except patches goes to the target page. The origin page
        // keeps only its patches (oPatch). If the origin page holds nothing at all, no lists,
        // saves or thumbnails are touched, and true is still returned.
        temp = Main.controller.ProcedureSliceList.get(originPage).getUserCreateObjectDictionaryArray();
        if((temp==null || temp.size()==0) && originPage == Main.controller.CurrentSlice)
        {
            temp = Main.controller.ProcedureSliceList.get(originPage).motherboard.save();
        }
        if(temp != null && temp.size() > 0)
        {
            List<HashMap<String,Object>> oPatch= new ArrayList<HashMap<String,Object>>();
            for(HashMap<String,Object> data : temp)
            {
                if(data.size()>0)
                {
                    if(data.containsKey("IsPatch") && data.get("IsPatch").equals("true"))
                    {
                        oPatch.add(data);
                    }
                    else
                    {
                        int layerIndex=0;
                        if(data.containsKey("LayerIndex"))
                            layerIndex =Integer.parseInt(data.get("LayerIndex").toString());
                        // Notes moved from the origin page get their LayerIndex raised by 10000
                        // when it is below 1000, so a value of 5 becomes 10005; a value already at
                        // 1000 or more is kept as it is. An object with no LayerIndex key counts
                        // as 0 and gets 10000 written back. parseInt throws if the stored value is
                        // not an integer string.
                        if(layerIndex <1000){
                            layerIndex+=10000;
                            data.put("LayerIndex", layerIndex);
                        }
                        t.add(data);
                    }
                }
            }
            // the target page keeps its own patches
            for (HashMap<String,Object> h:tPatch)
            {
                t.add(h);
            }
            Main.controller.ProcedureSliceList.get(targetPage).setUserCreateObjectDictionaryArray(t);
            Main.controller.ProcedureSliceList.get(originPage).setUserCreateObjectDictionaryArray(oPatch);

            // The local save cache is keyed by the page number as a string. The origin entry is
            // removed, and the target entry points at the new list.
            Main.controller.localSaveHashtable.remove(""+originPage);
            Main.controller.localSaveHashtable.put(""+targetPage, Main.controller.ProcedureSliceList.get(targetPage).getUserCreateObjectDictionaryArray());

            // Only pages whose content is loaded have their motherboard refreshed. Unloaded pages
            // pick up the new lists when they load.
            if(Main.controller.ProcedureSliceList.get(originPage).isLoaded) Main.controller.ProcedureSliceList.get(originPage).resetMotherboardUserCreateObjectDictionaryArray();
            if(Main.controller.ProcedureSliceList.get(targetPage).isLoaded) Main.controller.ProcedureSliceList.get(targetPage).resetMotherboardUserCreateObjectDictionaryArray();
            Main.controller.updateThumbnailViewByNote(originPage,false);
            Main.controller.updateThumbnailViewByNote(targetPage,true);
        }

        return true;

    }

    private class GroupDiscussXmlParser extends DefaultHandler{

        private HashMap<String,String> groupDiscussData;

        public GroupDiscussXmlParser(){
            super();
            groupDiscussData = new HashMap<String,String>();
        }

        public HashMap<String,String> getGroupDiscussData(){
            return groupDiscussData;
        }

        @Override
        public void startElement(String uri,String localName,String elementName,Attributes attributes) throws SAXException{
            // Only the attributes of a Group_DiscussData element are kept. A later element with
            // that name replaces the earlier map. With no such element the map stays empty, never
            // null.
            if(elementName.equals("Group_DiscussData")){
                groupDiscussData = attributeToHashMap(attributes);
            }
        }

        private HashMap<String, String> attributeToHashMap(Attributes attributes) {
            HashMap<String,String> attributeMap = new HashMap<String,String>();

            for(int i=0;i<attributes.getLength();i++){
                // Keys are qualified names. An attribute that repeats a name overwrites the
                // earlier value.
                attributeMap.put(attributes.getQName(i), attributes.getValue(i));
            }

            return attributeMap;
        }
    }

    public void addCreateStep(UserCreateObject newObject)
    {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "add");
        addStep(map);
    }

    public void addEraseStep(List<UserCreateObject> eraseObjects)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", eraseObjects);
        map.put("type", "erase");
        addStep(map);

    }

    public void addTextStep(UserCreateObject newObject,String oriText,String newText)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "text");
        map.put("originalText", oriText);
        map.put("newText", newText);
        addStep(map);

    }

    public void addStateStep(UserCreateObject newObject,RelativeLayout.LayoutParams oriState,RelativeLayout.LayoutParams currentstate)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "state");
        map.put("previousLeftMargin", oriState.leftMargin);
        map.put("previousTopMargin", oriState.topMargin);
        map.put("previousWidth", oriState.width);
        map.put("previousHeight", oriState.height);
        map.put("currentLeftMargin", currentstate.leftMargin);
        map.put("currentTopMargin", currentstate.topMargin);
        map.put("currentWidth", currentstate.width);
        map.put("currentHeight", currentstate.height);
        addStep(map);

    }

    /**
     * Same as the other addStateStep, with the rotation angles added to the record.
     */
    public void addStateStep(UserCreateObject newObject,RelativeLayout.LayoutParams oriState,RelativeLayout.LayoutParams currentstate,double preAngle,double currentAngle)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "state");
        map.put("previousLeftMargin", oriState.leftMargin);
        map.put("previousTopMargin", oriState.topMargin);
        map.put("previousWidth", oriState.width);
        map.put("previousHeight", oriState.height);
        map.put("currentLeftMargin", currentstate.leftMargin);
        map.put("currentTopMargin", currentstate.topMargin);
        map.put("currentWidth", currentstate.width);
        map.put("currentHeight", currentstate.height);
        map.put("previousAngle", preAngle);
        map.put("currentAngle", currentAngle);
        addStep(map);

    }

    public void addStickSizeStep(UserCreateObject newObject,boolean large)
    {

        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("object", newObject);
        map.put("type", "stickSize");
        // The flag is stored under isInLittleButton as passed in.
        map.put("isInLittleButton",large);
        addStep(map);

    }

    private void addStep(HashMap<String,Object> map)
    {
        // The undo history keeps at most 3 steps; adding a fourth drops the oldest. Any new step
        // clears the redo list, so the previous-step button is enabled and the next-step button is
        // switched to its other image.
        if(Main.controller.imageSection.stepRecordList.size()>=3)
            Main.controller.imageSection.stepRecordList.remove(0);
        Main.controller.imageSection.stepRecordList.add(map);
        Main.controller.buttonController.preStepButton.setUnPressedImageFileName("toolbarbtn/type"+ Integer.toString(jalsanor.hamastars.ebook.utility.GlobalSetting.toolBarButtonVersion) + "/preStepButton1");
        Main.controller.buttonController.preStepButton.forceSetButtonImage();
        Main.controller.buttonController.preStepButton.changeToUnPressedImage();
        Main.controller.imageSection.removeRecordList.clear();
        Main.controller.buttonController.nextStepButton.setUnPressedImageFileName("toolbarbtn/type"+ Integer.toString(jalsanor.hamastars.ebook.utility.GlobalSetting.toolBarButtonVersion) + "/nextStepButton2");
        Main.controller.buttonController.nextStepButton.forceSetButtonImage();
        Main.controller.buttonController.nextStepButton.changeToUnPressedImage();
    }

    public class timerTask extends TimerTask
    {
        @Override
        public void run() {

            if(GlobalSetting.isInOutterAPP)
                return;
            // Counts down once per run. Message 0 is sent exactly when the count reaches 30, and
            // message 1 on every run after that. Once the count goes below 0, message 2 is sent as
            // well, in the same run as message 1. Nothing counts down while isInOutterAPP is set.
            GlobalSetting.timerCount--;
            if(GlobalSetting.timerCount == 30)
                timeoutHandler.sendEmptyMessage(0);
            else if(GlobalSetting.timerCount < 30)
                timeoutHandler.sendEmptyMessage(1);

            if(GlobalSetting.timerCount < 0)
                timeoutHandler.sendEmptyMessage(2);
            Log.i("Timeout", "timerCount = "+GlobalSetting.timerCount);

        }
    }

    public class AutoSavetimerTask extends TimerTask
    {

        @Override
        public void run() {
            // The timer thread must not touch views, so both saves are posted to the UI thread.
            // The cast needs activity to be an Activity; a failure here is only logged.
            try{
                ((Activity) activity).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        saveIndexXML();
                        saveUserCreateObject(false);
                    }
                });
            }catch(Exception e){
                DebugMessage.errorLog(DEV,"AutoSavetimerTask", "Exception :"+e.toString());
            }

        }

    }


    public class DrawPaint{
        public String type;
        public int color;
        public int fontSize;


        public void setDefaultPalettePen() {
            // With the highlight pen enabled, the pen is five times the device pen size and a
            // translucent red. Otherwise it is the device pen size in solid red.
            if(Config.isHighLightPenEnabled){
                this.fontSize = CheckDeviceLayout.getPenSizeByDeviceDpi()*5;
                this.color=Color.parseColor("#5DFF0000");
            }else{
                this.fontSize = CheckDeviceLayout.getPenSizeByDeviceDpi();
                this.color=Color.RED;
            }

        }

        public DrawPaint(){
            this.type="arbitrarily";
            //預設為任意畫筆
            this.color=Color.RED;
            // -1 means the size has not been set yet; setDefaultPalettePen gives the real size.
            this.fontSize=-1;
        }
    }
}
