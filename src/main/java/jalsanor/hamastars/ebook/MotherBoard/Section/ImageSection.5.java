package jalsanor.hamastars.ebook.MotherBoard.Section;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.github.barteksc.pdfviewer.PDFView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jalsanor.hamastars.ebook.InteractionObject.ConnectorObject;
import jalsanor.hamastars.ebook.InteractionObject.InteractiveTouchRectangleObject;
import jalsanor.hamastars.ebook.Interface.AnimationObject;
import jalsanor.hamastars.ebook.Interface.InteractionObject;
import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.WhiteBoardObject.AdditionalFileObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationGroup;
import jalsanor.hamastars.ebook.WhiteBoardObject.Animation.AnimationSet;
import jalsanor.hamastars.ebook.WhiteBoardObject.FlashObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.WhiteBoardObjectBase;

/**
 * A page section holding a PDF view plus whiteboard and interaction views; child order is kept in
 * step with each view's layer index, and layerMax must stay at least the highest index in use or
 * updateLayer and adjustLayer will leave views out.
 */
public class ImageSection extends Section {
    String DEV = "ImageSection";
    public PDFView pdfView =null;
    public int page;
    public boolean isPlayingAdditionalFileObject=false;
    public List<InteractionObject> interactionObjectList;
    public RelativeLayout layoutForRectAdjustmentPoint =null;

    public ArrayList<Object> whiteBoardObjectList;
    public AnimationGroup animationGroup=null;
    //watermark
    private boolean beforeWaterMarkOpenDate =false;
    private ImageView TrialPicture =null;
    private ImageView CenterTrialPicture=null;
    private TextView centerTextWaterMark=null;
    int layerIndex;
    int layerMax;
    public HashMap<Integer, ArrayList<View>> whiteboardObjectLayerDic;
    public ImageSectionDrawView imageSectionDrawView;

    public List<FlashObject> FlashObjectList =null;
    public List<VideoObjectInterface> VideoObjectListV2=null;

    /**
     * True when Identifier is the From or To end of any connector in interactionObjectList; a null
     * Identifier throws NullPointerException once a connector is reached.
     */
    public boolean isPicInConnector(String Identifier){
        boolean result=false;
        for(int i=0;i<interactionObjectList.size();i++){
            // The formatter type string is matched before the cast, so any other object type in
            // the list is never cast to ConnectorObject.
            if( (interactionObjectList.get(i).getFormatterType().equals("Wellero.AddIns.Whiteboard.ConnectorObjectFormatter")) &&
                    (   ( Identifier.equals(((ConnectorObject)interactionObjectList.get(i)).From)  )||  Identifier.equals(((ConnectorObject)interactionObjectList.get(i)).To  ))){
                result=true;
                break;
            }
        }

        return result;
    }

    //使用圖片範圍來判斷是否有框到互動區塊來決定是哪一張。
    public InteractiveTouchRectangleObject isPicIntersectInteractTouchObject(HashMap<String,Object> picAttributeDictionary){
        // Bounds are built as left, top, right = X + Width, bottom = Y + Height; for example X=10,
        // Y=20, Width=30, Height=40 gives Rect(10,20,40,60). A missing key or a non-integer value
        // throws.
        Rect picRect=new Rect(   Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString()),
                Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()),
                (   Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString())+Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Size.Width").toString())  ),
                (   Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()) +Integer.parseInt(picAttributeDictionary.get("BoundaryPoint.Bounds.Size.Height").toString()) )  );
        // Only the first touch rectangle that overlaps is used, in list order; later overlaps are
        // ignored.
        for(int i=0;i<interactionObjectList.size();i++) {
            if (interactionObjectList.get(i).getFormatterType().equals("Wellero.AddIns.Whiteboard.InteractiveTouchRectangleObjectFormatter")) {
                HashMap<String, Object> attributeDictionary =((InteractiveTouchRectangleObject) interactionObjectList.get(i)).attributeDictionary;
                Rect interactTouchRect=new Rect(   Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString()),
                        Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()),
                        (   Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString())+Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Size.Width").toString())  ),
                        (   Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()) +Integer.parseInt(attributeDictionary.get("BoundaryPoint.Bounds.Size.Height").toString()) )  );
                // Rect.intersects needs a positive overlap, so rectangles that only share an edge
                // do not match.
                if(Rect.intersects(picRect,interactTouchRect)){
                    ((HashMap<String, Object>) attributeDictionary).put("XFileName",picAttributeDictionary.get("XFileName")) ;
                    return((InteractiveTouchRectangleObject) interactionObjectList.get(i));
                }
            }
        }
        return null;
    }

    /**
     * Does nothing unless layer indexing is on and the map holds LayerIndex; views are compared by
     * identity, not equals.
     */
    public void removeViewFromLayerDic(Object obj ,Object attributeDictionary){

        if(Config.layerIndexEnable) {
            HashMap<String, Object> tempAttributeDictionary = (HashMap<String, Object>) attributeDictionary;
            if (tempAttributeDictionary.containsKey("LayerIndex")) {
                int currentLayerIndex= Integer.valueOf( tempAttributeDictionary.get("LayerIndex").toString() );
                if(whiteboardObjectLayerDic.containsKey(currentLayerIndex)){
                    ArrayList<View> viewArrayList=whiteboardObjectLayerDic.get(currentLayerIndex);
                    for(int p=0;p<viewArrayList.size();p++){
                        // p is stepped back after a removal so the element shifted into slot p is
                        // still checked, which removes every copy of obj.
                        if(  viewArrayList.get(p)== obj){
                            viewArrayList.remove(p);
                            p--;
                        }
                    }
                }
            }
        }
    }

    /**
     * With layer indexing on and a LayerIndex given, the view is only recorded in the layer map
     * and not added as a child; adjustLayer must run later to put it on screen.
     */
    public void addViewByLayer(Object obj ,Object attributeDictionary){

        if(Config.layerIndexEnable) {
            HashMap<String, Object> tempAttributeDictionary = (HashMap<String, Object>) attributeDictionary;
            if (tempAttributeDictionary.containsKey("LayerIndex")) {
                int currentLayerIndex= Integer.valueOf( tempAttributeDictionary.get("LayerIndex").toString() );
                if(whiteboardObjectLayerDic.containsKey(currentLayerIndex)){
                    whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);

                }else{
                    whiteboardObjectLayerDic.put(currentLayerIndex,new ArrayList<View>());
                    whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
                }
                if(currentLayerIndex>layerMax){
                    layerMax=currentLayerIndex;
                }
                return;
            }
        }

        //no layer index given: add directly and take the child count as its layer
        addView((View)obj);

        HashMap<String, Object> tempAttributeDictionary = (HashMap<String, Object>) attributeDictionary;
        int currentLayerIndex;
        if (!tempAttributeDictionary.containsKey("LayerIndex")) {
            // The chosen index is written back into the attribute map, so a second call with the
            // same map reuses it.
            tempAttributeDictionary.put("LayerIndex", this.getChildCount());

             currentLayerIndex=this.getChildCount();
        }else{
            currentLayerIndex= Integer.valueOf( tempAttributeDictionary.get("LayerIndex").toString() );
        }

        if(currentLayerIndex>layerMax){
            layerMax=currentLayerIndex;
        }
        if(whiteboardObjectLayerDic.containsKey(currentLayerIndex)){
            whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
        }else{
            whiteboardObjectLayerDic.put(currentLayerIndex,new ArrayList<View>());
            whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
        }
        if(tempAttributeDictionary.get("Identifier")!=null){
            Log.i("LayerIndex",tempAttributeDictionary.get("Identifier").toString()+"  index="+currentLayerIndex);
        }
    }

    /**
     * Only moves the view when it is below layerMax; a view already at layerMax keeps its index,
     * yet layerMax still grows by one each call.
     */
    public void bringToFront(View obj) {
        int maxLayerIndex=layerMax;
        LayerAbleChangedObject targetView=(LayerAbleChangedObject)obj;

        if(targetView.getLayerIndex()<maxLayerIndex) {
            Log.d(DEV, "移到最上層  targetView from " + targetView.getLayerIndex() + " to " + (maxLayerIndex + 1));
            targetView.setLayerIndex(maxLayerIndex + 1);
        }

        // maxLayerIndex is a copy of layerMax, so this test always passes and layerMax always
        // becomes maxLayerIndex + 1.
        if(layerMax < (maxLayerIndex + 1)){
            layerMax=maxLayerIndex + 1;
        }
      updateLayer();
    }

    /**
     * Swaps indices with the next view above. For example, target 2 with others at 3 and 5 and
     * layerMax 5: the view at 3 gets 2 and the target gets 3.
     */
    public void bringForward(View obj){
        int maxLayerIndex=layerMax;
        LayerAbleChangedObject targetView= (LayerAbleChangedObject)obj;
        int targetIndex=targetView.getLayerIndex();
        int deltaIndex=maxLayerIndex;
        View tragetView=null;
        for(int i=0;i<this.getChildCount();i++){
            View childView=this.getChildAt(i);
            if(childView!=obj) {
                if(childView instanceof LayerAbleChangedObject){
                    LayerAbleChangedObject childAbleChangedObject= (LayerAbleChangedObject)childView;
                    // Views with an index above layerMax are never chosen as the swap partner.
                    if(childAbleChangedObject.getLayerIndex()>targetIndex && childAbleChangedObject.getLayerIndex()<=maxLayerIndex){
                        // Uses <=, so when several views share the lowest higher index the last
                        // one in child order wins.
                        if(childAbleChangedObject.getLayerIndex()<=deltaIndex){
                            deltaIndex=childAbleChangedObject.getLayerIndex();
                            tragetView=childView;
                        }
                    }
                }
            }
        }
        if(tragetView!=null){
            Log.d(DEV, "上移一層  targetView from " + targetIndex + " to " + deltaIndex );
            ((LayerAbleChangedObject) tragetView).setLayerIndex(targetIndex);
            ((LayerAbleChangedObject)targetView).setLayerIndex(deltaIndex);
        }
        updateLayer();
    }

    /**
     * Swaps indices with the nearest view below; deltaIndex starts at -1, so a view at index 0 can
     * be chosen but negative indices never are.
     */
    public void bringBackward(View obj){
        LayerAbleChangedObject targetView= (LayerAbleChangedObject)obj;
        int targetIndex=targetView.getLayerIndex();
        int deltaIndex=-1;
        View tragetView=null;
        for(int i=0;i<this.getChildCount();i++){
            View childView=this.getChildAt(i);
            if(childView!=obj) {
                if(childView instanceof LayerAbleChangedObject) {
                    LayerAbleChangedObject childAbleChangedObject = (LayerAbleChangedObject) childView;
                    if (childAbleChangedObject.getLayerIndex() < targetIndex && childAbleChangedObject.getLayerIndex() > deltaIndex) {
                        deltaIndex = childAbleChangedObject.getLayerIndex();
                        tragetView=childView;
                    }
                }
            }
        }
        if(tragetView!=null){
            Log.d(DEV, "下移一層  targetView from " + targetIndex + " to " + deltaIndex );
            ((LayerAbleChangedObject)tragetView).setLayerIndex(targetIndex);
            ((LayerAbleChangedObject)targetView).setLayerIndex(deltaIndex);
        }
         updateLayer();
    }

    /**
     * Every other layered view is shifted up by one to free index 0, which is why layerMax is
     * raised by one as well.
     */
    public void bringToBack(View obj) {
        LayerAbleChangedObject targetView= (LayerAbleChangedObject)obj;
        // A view at index 0 returns early without calling updateLayer, even if other views share
        // index 0.
        if(targetView.getLayerIndex()==0){
            Log.d(DEV, "已經是最底層");
            return;
        }
        for(int i=0;i<this.getChildCount();i++){
            View childView=this.getChildAt(i);
            if(childView!=obj){
                if(childView instanceof LayerAbleChangedObject){
                    LayerAbleChangedObject childAbleChangedObject= (LayerAbleChangedObject)childView;
                    childAbleChangedObject.setLayerIndex(childAbleChangedObject.getLayerIndex()+1);
                }
            }
        }
      Log.d(DEV, "移到最下層  targetView from " + targetView.getLayerIndex() + " to " + 0 );
        ((LayerAbleChangedObject)targetView).setLayerIndex(0);
        layerMax++;
        updateLayer();
    }

    //rebuild the layer map from the children and re-add them in layer order
    public void updateLayer(){
        // The map is rebuilt only from current children; views that implement no
        // LayerAbleChangedObject are dropped from it and, after removeAllViews, from the screen.
        whiteboardObjectLayerDic.clear();
        for(int i=0;i<this.getChildCount();i++){
            View obj=this.getChildAt(i);
            if(obj instanceof LayerAbleChangedObject){
                int currentLayerIndex= ((LayerAbleChangedObject)obj).getLayerIndex();
                if(whiteboardObjectLayerDic.containsKey(currentLayerIndex)){
                    whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
                }else{
                    whiteboardObjectLayerDic.put(currentLayerIndex,new ArrayList<View>());
                    whiteboardObjectLayerDic.get(currentLayerIndex).add((View)obj);
                }
            }
        }
        this.removeAllViews();
        // Only indices 0..layerMax are re-added, so a view whose index lies outside that range
        // disappears.
        for(int i=0;i<layerMax+1;i++){
            if(whiteboardObjectLayerDic.containsKey(i)){
                ArrayList<View> viewArrayList=whiteboardObjectLayerDic.get(i);
                for(int p=0;p<viewArrayList.size();p++){
                    this.addView(viewArrayList.get(p));
                }
            }
        }

        // The watermark is added again after the re-add so it stays on top of every layer.
        if(TrialPicture!=null){
            if (TrialPicture.getParent()==null) {
               this.addView(TrialPicture);
            }
            TrialPicture.bringToFront();
        }
        if(TrialPicture!=null){
            if( Config.enableWatermark==false || beforeWaterMarkOpenDate==true) {
                TrialPicture.setVisibility(View.GONE);
            }
        }


        // The draw view and the adjustment-point layout are only added back while the mask confirm
        // layout is visible; otherwise removeAllViews leaves them detached.
        if(Main.controller.maskConfirmLayout!=null){
            if(Main.controller.maskConfirmLayout.getVisibility()==View.VISIBLE) {
                if(imageSectionDrawView!=null) {
                    if(imageSectionDrawView.getParent()==null) {
                        this.addView(imageSectionDrawView);
                    }
                }
                if(layoutForRectAdjustmentPoint!=null) {
                    if(layoutForRectAdjustmentPoint.getParent()==null) {
                        this.addView(layoutForRectAdjustmentPoint);
                    }
                }
            }
        }


    }

    /**
     * Unlike adjustLayer, this keeps attached views in place and raises them in layer order, so
     * after the loop higher layers end up in front; views not yet attached are added.
     */
    public void adjustLayerByBringToFront(){

        if(Config.layerIndexEnable) {

            for (int i = 0; i < layerMax + 1; i++) {
                if (whiteboardObjectLayerDic.containsKey(i)) {
                    ArrayList<View> viewArrayList = whiteboardObjectLayerDic.get(i);
                    for (int p = 0; p < viewArrayList.size(); p++) {
                        if(viewArrayList.get(p).getParent()==null){
                            this.addView(viewArrayList.get(p));
                        }else{
                            viewArrayList.get(p).bringToFront();
                            viewArrayList.get(p).invalidate();
                        }
                    }
                }
            }
        }

        if(TrialPicture!=null){
            if (TrialPicture.getParent()==null) {
                this.addView(TrialPicture);
            }
            TrialPicture.bringToFront();
        }
        if(TrialPicture!=null){
            if( Config.enableWatermark==false || beforeWaterMarkOpenDate==true) {
                TrialPicture.setVisibility(View.GONE);
            }
        }

        if(CenterTrialPicture!=null){
            if (CenterTrialPicture.getParent()==null) {
                this.addView(CenterTrialPicture);
            }
            CenterTrialPicture.bringToFront();
        }
        if(CenterTrialPicture!=null){
            if( Config.getEnableCenterWatermark()==false) {
                CenterTrialPicture.setVisibility(View.GONE);
            }
        }
        if(centerTextWaterMark!=null){
            if (centerTextWaterMark.getParent()==null) {
                this.addView(centerTextWaterMark);
            }
            centerTextWaterMark.bringToFront();
        }



    }

    public void loadAllFinish(){
        sendFinishHandlerMsg();
    }


    /**
     * Rebuilds the children from scratch: the PDF view at the bottom, then layers 0..layerMax,
     * then connectors, then the watermarks.
     */
    public void adjustLayer(){
        if(Config.layerIndexEnable) {

            Log.d(DEV,"adjustLayer layerMax+1 = "+(layerMax+1));
            this.removeAllViews();
            if(pdfView!=null) {
                this.addView(pdfView);
            }
            //connectors are added last so they are drawn on top
            ArrayList<View> connectorObjectList=new ArrayList<View>();
            for (int i = 0; i < layerMax+1; i++) {
                if (whiteboardObjectLayerDic.containsKey(i)) {
                    ArrayList<View> viewArrayList = whiteboardObjectLayerDic.get(i);
                    for (int p = 0; p < viewArrayList.size(); p++) {
                        if(viewArrayList.get(p) instanceof  ConnectorObject){
                            connectorObjectList.add(viewArrayList.get(p));
                        }else {
                            this.addView(viewArrayList.get(p));
                        }
                    }
                }
            }
            // Connectors keep their relative layer order among themselves but always sit above
            // every non-connector layer.
            for(View view:connectorObjectList){
                this.addView(view);
            }
            connectorObjectList.clear();
        }

        if(TrialPicture!=null){
            if (TrialPicture.getParent()==null) {
                this.addView(TrialPicture);
            }
            TrialPicture.bringToFront();
        }
        if(TrialPicture!=null){
            if( Config.enableWatermark==false || beforeWaterMarkOpenDate==true) {
                TrialPicture.setVisibility(View.GONE);
            }
        }

        if(CenterTrialPicture!=null){
            if (CenterTrialPicture.getParent()==null) {
                this.addView(CenterTrialPicture);
            }
            CenterTrialPicture.bringToFront();
        }
        if(CenterTrialPicture!=null){
            if( Config.getEnableCenterWatermark()==false) {
                CenterTrialPicture.setVisibility(View.GONE);
            }
        }
        if(centerTextWaterMark!=null){
            if (centerTextWaterMark.getParent()==null) {
                this.addView(centerTextWaterMark);
            }
            centerTextWaterMark.bringToFront();
        }

    }

    @Override
    public void autoPlayMedia(){
        if(VideoObjectListV2!=null){
            for (VideoObjectInterface videoObject:VideoObjectListV2) {
                videoObject.AutoPlay();
            }
        }

        if(FlashObjectList!=null){
            for (FlashObject flashObject:FlashObjectList) {
                flashObject.AutoPlay();
            }
        }
    }

    @Override
    public void autoPlayMovie(){

        if(VideoObjectListV2!=null){
            for (VideoObjectInterface videoObject:VideoObjectListV2) {
                videoObject.AutoPlay();
            }
        }
    }

    /**
     * Resets the animation group when there is one; otherwise each whiteboard object resets on its
     * own. Needs whiteBoardObjectList to be non-null in that case.
     */
    public void resetAnimation(){
        if(!Config.enableAnimation) { return; }


        if(animationGroup!=null){
            animationGroup.reset();
        }else {
            for (int i = 0; i < whiteBoardObjectList.size(); i++) {
                if (whiteBoardObjectList.get(i) instanceof WhiteBoardObjectBase) {
                    ((WhiteBoardObjectBase) whiteBoardObjectList.get(i)).resetAnimation();
                }
            }
        }
    }

    /**
     * Exceptions from one child are swallowed so the other children still get the trigger.
     */
    public void deviceShakeBegan(){
        for (int i=0;i<this.getChildCount();i++ ) {
            try {
                if (this.getChildAt(i) instanceof AnimationObject) {
                    ((AnimationObject) this.getChildAt(i)).startAnimation("Shake");
                }
            }catch (Exception e){
            }
        }
    }
    //吹氣遊戲 blow
    public void playBlowAnimation(){
        for (int i=0;i<this.getChildCount();i++ ) {
            try {
                if (this.getChildAt(i) instanceof AnimationObject) {
                    ((AnimationObject) this.getChildAt(i)).startAnimation("Blow");
                }
            }catch (Exception e){
            }
        }
    }



    public void playAnimation(){
        if(!Config.enableAnimation) { return; }


        Log.i(DEV,page+" playAnimation");
        for (int i=0;i<this.getChildCount();i++ ) {
            try {
                if (this.getChildAt(i) instanceof AnimationObject) {
                    ((AnimationObject) this.getChildAt(i)).startAnimation("Play");
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Plays the matching set as skipped and moves the played-sequence counter forward, unless its
     * sequence is -1.
     */
    public void skipAnimationSet(String Identifier){
        if(!Config.enableAnimation) { return; }

        if(animationGroup!=null){
            if( animationGroup.animationSetArray==null){
                return;
            }

            for(int setIndex=0;setIndex<animationGroup.animationSetArray.size();setIndex++){

                AnimationSet thisSet =animationGroup.animationSetArray.get(setIndex);

                if( thisSet.getIdentifier().equals(Identifier))
                {

                    playAnimationWithAnimationSet(thisSet,true,null);

                    if(thisSet.getSequence()!=-1) {
                        animationGroup._animationPlayedSequence++;
                    }
                    break;
                }

            }


        }
    }

    /**
     * Any open file is closed first; the flag is set just before the check, so only a null list
     * can end the call at this point.
     */
    public void playAdditionalFileObject(ArrayList<String> fileItemList,String Identifier){
         closeAdditionalFileObject();
         isPlayingAdditionalFileObject =true;

            if(whiteBoardObjectList==null ||  !isPlayingAdditionalFileObject){
                isPlayingAdditionalFileObject =false;
               return;
            }



            //start after the last occurrence of Identifier in the list
            int index=0;
            if(!Identifier.isEmpty()) {
                index = 0;
                for (int i = 0; i < fileItemList.size(); i++) {

                    if (fileItemList.get(i).equals(Identifier)) {
                        // If Identifier is last in the list the call returns with the flag still
                        // true and nothing opened.
                        if (i == fileItemList.size() - 1) {
                            return;
                        } else {
                            index = i + 1;
                        }
                    }
                }
            }
            for (int i = 0; i < whiteBoardObjectList.size(); i++) {
                if (whiteBoardObjectList.get(i) instanceof AdditionalFileObject && isPlayingAdditionalFileObject) {
                    AdditionalFileObject additionalFileObject =  ((AdditionalFileObject) whiteBoardObjectList.get(i));
                    // An empty Identifier starts from index 0; an empty fileItemList throws
                    // IndexOutOfBoundsException here.
                    if (additionalFileObject.Identifier.equals(fileItemList.get(index)) && isPlayingAdditionalFileObject ) {
                        additionalFileObject.isShowPlayingState=true;
                        additionalFileObject.openAdditionalFileBySequensePlay(false, fileItemList);
                        break;

                    }else if(!isPlayingAdditionalFileObject){
                        break;
                    }
                }else if(!isPlayingAdditionalFileObject){
                    break;
                }
            }


    }

    public void closeAdditionalFileObject(){
        if(whiteBoardObjectList!=null) {
            for (int i = 0; i < whiteBoardObjectList.size(); i++) {
                if (whiteBoardObjectList.get(i) instanceof AdditionalFileObject) {

                       if(((AdditionalFileObject) whiteBoardObjectList.get(i)).isOpening) {
                           ((AdditionalFileObject) whiteBoardObjectList.get(i)).closeAdditionalFile(false);
                       }

                }
            }
        }
    }

    /**
     * animationGroup is dereferenced without a null check, unlike the other animation methods.
     */
    public boolean isAnimationPlaying(String identifier){
        boolean result=false;


        if(animationGroup.animationSetArray==null){
            return result;
        }
        for(int setIndex=0;setIndex<animationGroup.animationSetArray.size();setIndex++){

            AnimationSet thisSet =animationGroup.animationSetArray.get(setIndex);

            if( thisSet.getIdentifier().equals(identifier)) {

                result=thisSet.isPlaying;
                break;
            }

        }


        return result;
    }

    /**
     * Before playing a set, every earlier sequence 0..sequence-1 is played as skipped, taking the
     * first set found with each sequence, so prior steps are in their final state.
     */
    public void playAnimationSet(String identifier){
        if(!Config.enableAnimation) { return; }

        if(animationGroup!=null){
            if( animationGroup.animationSetArray==null){
            return;
            }
            Log.i(DEV,page+" animationGroup.animationSetArray size = "+animationGroup.animationSetArray.size());



            for(int setIndex=0;setIndex<animationGroup.animationSetArray.size();setIndex++){

                AnimationSet thisSet =animationGroup.animationSetArray.get(setIndex);

                Log.d(DEV,"Set Identifier="+thisSet.getIdentifier());
                // A set that is already playing is not restarted; isPlaying is set before the
                // skips run.
                if( (thisSet.getIdentifier().equals(identifier)) && !thisSet.isPlaying ) {

                    //skip the sets with an earlier sequence first
                    thisSet.isPlaying=true;
                    for(int skipSequence=0;skipSequence<thisSet.getSequence();skipSequence++) {
                        Log.d("1118","sequence="+skipSequence);
                        for (int i = 0; i < animationGroup.animationSetArray.size(); i++) {
                            AnimationSet checkSkipSet = animationGroup.animationSetArray.get(i);
                            if(checkSkipSet.getSequence()==skipSequence){
                                Log.d("1118","skip="+checkSkipSet.getSequence()+"  "+checkSkipSet.getIdentifier());
                                playAnimationWithAnimationSet(checkSkipSet,true,null);
                                break;
                            }
                        }
                    }

                    playAnimationWithAnimationSet(thisSet,false,null);



                    // For example, a set with sequence 2 leaves the counter at 3; sequence -1
                    // leaves it at -1.
                    animationGroup._animationPlayedSequence=thisSet.getSequence();
                    if(thisSet.getSequence()!=-1) {
                        animationGroup._animationPlayedSequence++;
                    }

                    break;
                }

            }

        }
    }
}
