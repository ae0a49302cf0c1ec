package jalsanor.hamastars.ebook.MotherBoard.Section;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jalsanor.hamastars.ebook.Interface.AnimationObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationGroup;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationList;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnnotationObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.ErasingPictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.FlashObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.HyperLinkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Introduction.IntroductionObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.MaskObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RandomQuestion.TextViewObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.WhiteBoardObject.WhiteBoardObjectBase;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class ImageSection extends Section{
    String DEV = "ImageSection";

    private Context context;
    public RelativeLayout.LayoutParams layoutParams;
    public List<UserCreateObject> userCreateObjectList;
    public ArrayList<Object> whiteBoardObjectList;

    public int page;

    public AnimationGroup animationGroup = null;

    public List<FlashObject> FlashObjectList;
    public List<VideoObjectInterface> VideoObjectListV2;
    public List<TextViewObject> TextViewObjectList;

    /**
     * 依照設定 決定動畫播放時怎麼作
     */
    public void autoPlayAnimation() {
        if (!jalsanor.hamastars.ebook.Loader.Config.enableAnimation) {
            return;
        }
        Log.i(DEV,page+ " autoPlayAnimation");
        //有AnimationGroup時找出下一個自動播放的動畫，否則交由各物件自行播放
        if(animationGroup != null){
            //沒有動畫設定
            if(animationGroup.animationSetArray == null){
                return;
            }
            Log.i(DEV,page+ " animationGroup.animationSetArray size = " + animationGroup.animationSetArray.size());
            for (int i = 0; i < animationGroup.animationSetArray.size(); i++) {
                AnimationSet animationSet = animationGroup.animationSetArray.get(i);
                Log.i(DEV,page+ " "+animationSet.getStartType()+ ", " + animationSet.getSequence() + " " + animationGroup._animationPlayedSequence);
                // A set qualifies when it starts automatically and is either unsequenced (-1) or
                // is the next step in the played sequence; only the first qualifying set in array
                // order is handled per call.
                if (animationSet.getStartType().equals("Auto") && (animationSet.getSequence() == -1 || (animationSet.getSequence() >= 0 && animationSet.getSequence() == animationGroup._animationPlayedSequence))) {
                    Log.i(DEV,page+ " isAnimating=" + animationGroup.isAnimating());
                    // A set that must wait for everything to finish is not started while the group
                    // is still animating; the loop stops so a later set cannot jump ahead of it.
                    if (animationGroup.isAnimating() && animationSet.waitAllComplete()) {
                        break;
                    } else {
                        Log.i(DEV,page+ " start PlayAnimation");
                        // Remember the set being started so a later group tap can force it to its
                        // final state when skipping is enabled.
                        preAnimationSet = animationSet;
                        // repeat -1 means repeat without limit and is never decremented; a
                        // positive value is consumed by one each time the set is posted, so a set
                        // with repeat 2 is posted twice and then skipped, and 0 posts nothing.
                        if ((animationSet.repeat - 1 >= 0) || (animationSet.repeat == -1)) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = animationSet;
                            // Start time is in seconds; 1.5 becomes a 1500 ms delay. The handler
                            // receives the set as obj with what = 1.
                            animationHandler.sendMessageDelayed(message, (long)(animationSet.getStartTime() * 1000.0F));
                            if(animationSet.repeat>0)
                                animationSet.repeat --;
                        }
                        // The sequence counter still advances when repeat is exhausted, so the
                        // next sequenced set becomes eligible even if this one posted nothing.
                        if (animationSet.getSequence() != -1) {
                            animationGroup._animationPlayedSequence++;
                        }
                        break;
                    }
                }
            }
        }else{
            // Without an animation group each object runs its own auto animation; entries that are
            // not AnimationObject throw on the cast and are passed over.
            for(int i=0; i < whiteBoardObjectList.size(); i++){
                try {
                    ((AnimationObject) whiteBoardObjectList.get(i)).startAnimation("Auto");
                }catch(Exception e){

                }
            }
        }
    }


    /**
     * 尋找需要microphone的whiteboard物件，有的話就開啟microphone
     */
    public void autoStartMicrophone() {
        // Only the first object that needs the microphone starts it; one start covers the whole
        // page.
        for (int num = 0; num < this.whiteBoardObjectList.size(); num++) {
            try {
                // Entries that are not WhiteBoardObjectBase fail the cast and are ignored by the
                // empty catch.
                WhiteBoardObjectBase whiteBoardObject = (WhiteBoardObjectBase)this.whiteBoardObjectList.get(num);
                if (whiteBoardObject.needMicrophone) {
                    Main.controller.microphoneStart();
                    break;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 尋找需要重力感應器的whiteboard物件，有的話就開啟感應器
     */
    public void autoStartSensor() {
        for (int num = 0; num < this.whiteBoardObjectList.size(); num++) {
            try {
                WhiteBoardObjectBase whiteBoardObject = (WhiteBoardObjectBase)this.whiteBoardObjectList.get(num);
                if (whiteBoardObject.needSenser) {
                    Main.controller.gravitySensorStart();
                    break;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 檢查此群組tag是否還有可以執行的動畫，動畫正在播放中也回傳true
     */
    public boolean hasNextGroupAnimation(String groupTag) {
        if (animationGroup != null) {
            // Unlike autoPlayAnimation there is no null check on animationSetArray here, so
            // callers rely on it being set whenever animationGroup exists.
            for (int i = 0; i < animationGroup.animationSetArray.size(); i++) {
                AnimationSet animationSet = animationGroup.animationSetArray.get(i);
                Log.i(DEV,page+ " "+animationSet.getStartType()+ ", " + animationSet.getSequence() + " " + animationGroup._animationPlayedSequence);
                // Any running animation counts as a pending step, so this returns true on the
                // first loop pass while the group is animating, regardless of the tag.
                if (animationGroup.isAnimating()) {
                    return true;
                }
                // Only "Group" start types match here, while groupPlayAnimation also accepts
                // "Auto" sets carrying the same tag.
                if (animationSet.getStartType().equals("Group") &&
                        animationSet.getGroupIdentifier().equals(groupTag) &&
                        (animationSet.getSequence() == -1 || (animationSet.getSequence() >= 0 && animationSet.getSequence() == animationGroup._animationPlayedSequence))) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Last set sent to the handler; shared by autoPlayAnimation and groupPlayAnimation so either
     * path can fast-forward it.
     */
    AnimationSet preAnimationSet = null;
    /**
     * 依照TAG執行tag動畫
     */
    public void groupPlayAnimation(String groupTag, Point tapTag) {
        if (!jalsanor.hamastars.ebook.Loader.Config.enableAnimation) {
            return;
        }
        Log.i(DEV,page+ " groupPlayAnimation "+groupTag);
        if(animationGroup != null){
            for (int i = 0; i < animationGroup.animationSetArray.size(); i++) {
                AnimationSet animationSet = animationGroup.animationSetArray.get(i);
                //動畫的群組tag 等於 點上的tag ，就執行當前的動畫
                if (((animationSet.getStartType().equals("Group") || animationSet.getStartType().equals("Auto")) && animationSet.getGroupIdentifier().equals(groupTag))
                        && (animationSet.getSequence() == -1 || (animationSet.getSequence() >= 0 && animationSet.getSequence() == animationGroup._animationPlayedSequence))) {
                    // A set that waits for completion arrives while another set is still playing.
                    // With skipping enabled the previous set is jumped to its final frame and this
                    // one is queued at once; without skipping the tap is dropped.
                    if (animationGroup.isAnimating() && animationSet.waitAllComplete()) {
                        if (jalsanor.hamastars.ebook.Loader.Config.animationSkip) {
                            if (animationGroup.getAnimatingObject() != null && preAnimationSet != null) {
                                // Every object listed in the previous set is forced to its end
                                // state so the next set starts from a consistent layout.
                                for (int k = 0; k < preAnimationSet.animationListArray.size(); k++) {
                                    AnimationList animationList = preAnimationSet.animationListArray.get(k);
                                    Object obj = getObjectWithIdentifier(animationList.getWhiteboardObjectIdentifier());
                                    if (obj != null && obj instanceof WhiteBoardObjectBase) {
                                        ((WhiteBoardObjectBase) obj).playAnimationWithAnimationListImmediateToFinal(animationList);
                                    }
                                }
                            }
                            preAnimationSet = animationSet;
                            if ((animationSet.repeat - 1 >= 0) ||(animationSet.repeat == -1)) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = animationSet;
                                message.arg1 = tapTag.x;
                                message.arg2 = tapTag.y;
                                animationHandler.sendMessageDelayed(message, (long)(animationSet.getStartTime() * 1000.0F));
                                if(animationSet.repeat>0)
                                    animationSet.repeat --;
                            }
                            if (animationSet.getSequence() != -1) {
                                animationGroup._animationPlayedSequence++;
                            }
                        }
                        // The loop stops after the first matching set, whether it was started,
                        // skipped to, or dropped.
                        break;
                    } else {
                        Log.i(DEV,page+ " animationSet.repeat="+animationSet.repeat);
                        preAnimationSet = animationSet;
                        if ((animationSet.repeat - 1 >= 0) ||(animationSet.repeat == -1)) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = animationSet;
                            message.arg1 = tapTag.x;
                            message.arg2 = tapTag.y;
                            animationHandler.sendMessageDelayed(message, (long)(animationSet.getStartTime() * 1000.0F));
                            if(animationSet.repeat>0)
                                animationSet.repeat --;
                        }
                        if (animationSet.getSequence() != -1) {
                            animationGroup._animationPlayedSequence++;
                        }
                        break;
                    }
                }else{
                    // A set that does not match the tap still triggers the fast-forward of the
                    // previous set when skipping is enabled, so any tap on the page finishes a
                    // running animation.
                    if(jalsanor.hamastars.ebook.Loader.Config.animationSkip) {
                        Log.e(DEV,"aaa  " + animationSet.getSequence() + " "+ (animationGroup._animationPlayedSequence-1));
                        //上一組動畫還在播放時，直接跳到結束狀態
                        if (animationGroup.getAnimatingObject() != null && preAnimationSet != null) {
                            if (jalsanor.hamastars.ebook.Loader.Config.animationSkip) {
                                for (int k = 0; k < preAnimationSet.animationListArray.size(); k++) {
                                    AnimationList animationList = preAnimationSet.animationListArray.get(k);
                                    Object obj = getObjectWithIdentifier(animationList.getWhiteboardObjectIdentifier());
                                    if (obj != null && obj instanceof WhiteBoardObjectBase) {
                                        Log.d(DEV,"playAnimationWithAnimationListImmediateToFinal");
                                        ((WhiteBoardObjectBase) obj).playAnimationWithAnimationListImmediateToFinal(animationList);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }else{
            for(int i=0; i < whiteBoardObjectList.size(); i++){
                try {
                    ((AnimationObject) whiteBoardObjectList.get(i)).startGroupAnimation(groupTag);
                }catch (Exception e){

                }
            }
        }
    }



    /**
     * touchPoint is passed on only when the set plays from a click; otherwise objects receive
     * null.
     */
    public void playAnimationWithAnimationSet(AnimationSet animationSet, boolean immediateToFinal, Point touchPoint) {
        if (!jalsanor.hamastars.ebook.Loader.Config.enableAnimation) {
            return;
        }
        //傳遞給各個對象

        if (animationSet.attributes.containsKey("Identifier")) {
            // The set's Identifier is broadcast to synced screens before any local playback
            // starts.
            sendScreenSyncMessagePlayAnimation(animationSet.attributes.get("Identifier").toString());
        }
        // For a set that waits on completion, the list of animating objects is rebuilt from
        // scratch so isAnimating reflects only this set's objects; this requires animationGroup to
        // be non-null.
        if (animationSet.waitAllComplete()) {
            animationGroup.animationObjectArray = null;
            animationGroup.animationObjectArray = new ArrayList<>();
        }
        // Objects that cannot be found, or are not WhiteBoardObjectBase, are logged and skipped;
        // the other objects in the set still play.
        for (int i = 0; i < animationSet.animationListArray.size(); i++) {
            AnimationList animationList = animationSet.animationListArray.get(i);
            Object obj = getObjectWithIdentifier(animationList.getWhiteboardObjectIdentifier());
            if (obj != null) {
                if (obj instanceof WhiteBoardObjectBase) {
                    WhiteBoardObjectBase whiteBoardObject = (WhiteBoardObjectBase)obj;
                    if (immediateToFinal) {
                        Log.d(DEV,"playAnimationWithAnimationListImmediateToFinal");
                        whiteBoardObject.playAnimationWithAnimationListImmediateToFinal(animationList);
                    } else {
                        if (animationSet.getPlayFromClick()) {
                            whiteBoardObject.playAnimationWithAnimationList(animationList, touchPoint,animationSet );
                        } else {
                            whiteBoardObject.playAnimationWithAnimationList(animationList, null, animationSet);
                        }
                    }
                    if (animationSet.waitAllComplete()) {
                        animationGroup.animationObjectArray.add(whiteBoardObject);
                    }
                } else {
                    Log.e(DEV,"obj is exist, animation whiteboardObject " + animationList.getWhiteboardObjectIdentifier() + " not found");
                }
            } else {
                Log.e(DEV,"obj is null, animation whiteboardObject " + animationList.getWhiteboardObjectIdentifier() + " not found");
            }
        }
    }

    /**
     * Both branches stop every AnimationObject on the page; with a group present its played
     * sequence state is also reset first.
     */
    public void stopAnimation() {
        if (animationGroup != null) {
            animationGroup.reset();
            for(int i=0; i < whiteBoardObjectList.size(); i++){
                try {
                    ((AnimationObject) whiteBoardObjectList.get(i)).stopAnimation();
                }catch(Exception e){

                }
            }
        }else{
            for(int i=0; i < whiteBoardObjectList.size(); i++){
                try {
                    ((AnimationObject) whiteBoardObjectList.get(i)).stopAnimation();
                }catch(Exception e){

                }
            }
        }
    }

    /**
     * Returns the first WhiteBoardObjectBase whose identifier matches, or null; duplicates beyond
     * the first are never reached.
     */
    public Object getObjectWithIdentifier(String identifier) {
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof WhiteBoardObjectBase) {
                if (((WhiteBoardObjectBase) this.whiteBoardObjectList.get(i)).getIdentifier().equals(identifier)) {
                    return this.whiteBoardObjectList.get(i);
                }
            }
        }
        return null;
    }


    @Override
    public List<RelativeLayout.LayoutParams> getVideoPosition()
    {

        // Returns null, not an empty list, when no video list exists; entries of other video types
        // are left out of the result.
        if(VideoObjectListV2 != null) {

            List<RelativeLayout.LayoutParams> videoPositionList = new ArrayList<>();

            for(VideoObjectInterface videoObjectInterface : VideoObjectListV2) {
                if(videoObjectInterface instanceof VideoObjectV2) {
                    videoPositionList.add((RelativeLayout.LayoutParams) ((VideoObjectV2) videoObjectInterface).getLayoutParams());
                } else if(videoObjectInterface instanceof VideoObjectV3) {
                    videoPositionList.add((RelativeLayout.LayoutParams) ((VideoObjectV3) videoObjectInterface).getLayoutParams());
                }
            }

            return videoPositionList;
        } else {
            return null;
        }
    }



    @Override
    public void stopMedia() {
        if (VideoObjectListV2 != null) {
            for (VideoObjectInterface videoObjectInterface : VideoObjectListV2) {
                videoObjectInterface.stopVideo();
            }
        }

        if (FlashObjectList != null) {
            for (FlashObject flashObject : FlashObjectList) {
                flashObject.stopVideo();
            }
        }
    }

    @Override
    public void releaseVideo() {
        if (VideoObjectListV2 != null) {
            for (VideoObjectInterface videoObjectInterface : VideoObjectListV2) {


                // With video rescaling enabled the players are kept alive here; releaseMedia still
                // releases them unconditionally.
                if (Config.VideoReScale) {
                    // do nothing
                } else {
                    videoObjectInterface.release();
                }

            }
        }
    }

    @Override
    public void releaseMedia() {
        if (VideoObjectListV2 != null) {
            for (VideoObjectInterface videoObjectInterface : VideoObjectListV2) {
                videoObjectInterface.release();
            }
        }

        if (FlashObjectList != null) {
            for (FlashObject flashObject : FlashObjectList) {
                flashObject.release();
            }
        }
    }

    @Override
    public void releaseAdditionalObject() {

        // Only child views of this section are scanned, not whiteBoardObjectList, so objects that
        // were never added as views are not released here.
        for (int i = 0; i < this.getChildCount(); i++) {

            if (this.getChildAt(i) instanceof AdditionalFileObject) {
                Log.d(DEV,"release AdditionalFileObject 加在ImageSection的View");
                ((AdditionalFileObject) this.getChildAt(i)).release();
            }

        }
    }

    @Override
    public void reStoreObject()
    {
        for(int i = 0 ; i < this.getChildCount() ; i++)
        {
            if(this.getChildAt(i) instanceof MaskObject)
            {
                ((MaskObject)this.getChildAt(i)).restore();
            }
            else if(this.getChildAt(i) instanceof ErasingPictureObject)
            {
                ((ErasingPictureObject)this.getChildAt(i)).restore();
            }
        }
    }

    public void releaseTextViewObject() {
        if (TextViewObjectList != null) {
            for (TextViewObject textViewObject : TextViewObjectList) {
                textViewObject.release();
            }
        }
    }

    public void sendScreenSyncMessagePlayAnimation(String identifier) {
        if (Config.screenSynchronousEnable) {
            // Broadcasts only when this device is the sync sender or is observable; otherwise
            // nothing is sent.
            if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
                Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessagePlayAnimation, identifier);
            }
        }
    }

    public void stopScreenShotTimer() {
        if (Main.controller.screenShotTimer != null) {
            Main.controller.screenShotTimer.cancel();
            Main.controller.screenShotTimer.purge();
            Main.controller.screenShotTimer = null;
        }
    }


    public void sendSinglePageNote() {
        Log.d(DEV,"sendSinglePageNote");
        // The page note is serialized from save() for this page and broadcast before any
        // screenshot timer change.
        if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender || GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
            String singlePageNote = Main.controller.getSinglePageNoteStringbyList(save(), page);
            Main.controller.sendBroadcast(GlobalSetting.ScreenSyncMessage.screenSyncMessageSyncPageNote, singlePageNote);
            if (Main.controller.buttonController.screenshotImageButton != null) {
                Log.d(DEV,"sendSinglePageNote screenShotState=" + Main.controller.getScreenShotState());
                // In send mode any existing timer is cancelled before a new daemon timer is
                // created, so only one screenshot timer runs at a time; it first fires after 600
                // ms and then every 10 s.
                if (Main.controller.getScreenShotState() == GlobalSetting.ScreenShotState.Send) {
                    Log.d(DEV,"sendSinglePageNote Main.controller.screenShotState=" + Main.controller.getScreenShotState());
                    stopScreenShotTimer();
                    Main.controller.screenShotTimer = new Timer(true);
                    Main.controller.screenShotTimer.schedule(new screenShotTimerTask(), 600, 10 * 1000);
                }
            }
        }
    }

    /**
     * Runs on the timer thread, so it only posts message 0 to a handler instead of taking the
     * screenshot itself.
     */
    public class screenShotTimerTask extends TimerTask { // 定時觸發螢幕截圖
        @Override
        public void run() {
            screenShotTimerTaskHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Matches only additional file, introduction and hyperlink objects; other object types are
     * never returned even if their identifier matches.
     */
    public Object getWhiteBoardObjectByObjectID(String objectID) {
        for (int i = 0; i < whiteBoardObjectList.size(); i++) {
            Object obj = whiteBoardObjectList.get(i);
            if (obj instanceof AdditionalFileObject) {
                AdditionalFileObject additionalFileObject = (AdditionalFileObject)obj;
                if (additionalFileObject.Identifier.equals(objectID)) {
                    return obj;
                }
            } else if (obj instanceof IntroductionObject) {
                IntroductionObject introductionObject = (IntroductionObject)obj;
                if (introductionObject.Identifier.equals(objectID)) {
                    return obj;
                }
            } else if(obj instanceof HyperLinkObject){
                HyperLinkObject hyperLinkObject = (HyperLinkObject)obj;
                if(hyperLinkObject.identifier.equals(objectID)){
                    return obj;
                }
            }
        }
        return null;
    }

    public boolean getAdditionalFileObjectState(String Identifier) {
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof AdditionalFileObject) {
                AdditionalFileObject additionalFileObject = (AdditionalFileObject) this.whiteBoardObjectList.get(i);
                try {
                    // Calling equals on the argument means a null Identifier argument throws, and
                    // the catch turns it into no match for each entry, giving false.
                    if (Identifier.equals(additionalFileObject.Identifier)) {
                        return additionalFileObject.isOpening;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    public void openAdditionalFileObject(String Identifier) {
        // An empty identifier is rejected up front; a null one throws a NullPointerException here.
        if (Identifier.equals("")) {
            return;
        }
        Log.d(DEV,DEV + ".openAdditionalFileObject Identifier = " + Identifier);
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof AdditionalFileObject) {
                AdditionalFileObject additionalFileObject = (AdditionalFileObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(additionalFileObject.Identifier)) {
                        // Opens only objects that are closed, so repeated calls do not reopen; all
                        // objects with the identifier are checked, not just the first.
                        if (additionalFileObject.isOpening == false) {
                            additionalFileObject.openAdditionalFile(false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void closeAdditionalFileObject(String Identifier) {
        if (Identifier.equals("")) {
            return;
        }
        Log.d(DEV,DEV +  ".closeAdditionalFileObject Identifier = " + Identifier);
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof AdditionalFileObject) {
                AdditionalFileObject additionalFileObject = (AdditionalFileObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(additionalFileObject.Identifier)) {
                        // Closes only objects that are open; every object sharing the identifier
                        // is processed.
                        if (additionalFileObject.isOpening) {
                            additionalFileObject.closeAdditionalFile(false);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean getIntroductionObjectState(String Identifier) {
        if (Identifier.equals("")) {
            return false;
        }
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof IntroductionObject) {
                IntroductionObject introductionObject = (IntroductionObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(introductionObject.Identifier)) {
                        return introductionObject.visible;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    public void openIntroductionObject(String Identifier, boolean fromScreenSync) {
        if (Identifier.equals("")) {
            return;
        }
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof IntroductionObject) {
                IntroductionObject introductionObject = (IntroductionObject) this.whiteBoardObjectList.get(i);
                try {
                    // Unlike the additional file methods, only the first introduction with this
                    // identifier is opened before returning.
                    if (Identifier.equals(introductionObject.Identifier)) {
                        introductionObject.openIntroductionViewVer3(fromScreenSync);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void closeIntroductionObject(String Identifier, boolean fromScreenSync) {
        if (Identifier.equals("")) {
            return;
        }
        for (int i = 0; i < this.whiteBoardObjectList.size(); i++) {
            if (this.whiteBoardObjectList.get(i) instanceof IntroductionObject) {
                IntroductionObject introductionObject = (IntroductionObject) this.whiteBoardObjectList.get(i);
                try {
                    if (Identifier.equals(introductionObject.Identifier)) {
                        introductionObject.closeIntroductionViewVer3(fromScreenSync);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The order matters: the object is sized from the section's layout, added as a view by layer,
     * recorded as user-created and as an undo step, then rescaled to the same width and height,
     * and finally the gallery image is refreshed from the notes.
     */
    public AnnotationObjectV2 addAnnotationObject(List<PointF> pointArray) {
        AnnotationObjectV2 annotationObject = new AnnotationObjectV2(context);
        annotationObject.setImageSection(this);
        annotationObject.initialFromUserCreate(layoutParams.width, layoutParams.height, pointArray);
        this.addViewByLayer(annotationObject, annotationObject.attributeDictionary);
        this.userCreateObjectList.add(annotationObject);
        Main.controller.addCreateStep(annotationObject);
        annotationObject.reScaling(layoutParams.width, layoutParams.height);
        this.updateGalleryImageByNotes();
        return annotationObject;
    }


}
