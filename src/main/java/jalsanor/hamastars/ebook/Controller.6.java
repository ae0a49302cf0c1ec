package jalsanor.hamastars.ebook;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import java.util.HashMap;
import java.util.List;
import jalsanor.hamastars.ebook.GroupQuestion.CountingDownLayout;
import jalsanor.hamastars.ebook.GroupQuestion.ExamRevisedView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.GifImageCache;
import jalsanor.hamastars.ebook.Loader.ImageCache;
import jalsanor.hamastars.ebook.MotherBoard.GeneralProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoardContainer.MotherBoardContainer;
import jalsanor.hamastars.ebook.Record.WrongQuestionView;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * Coordinates page-turn animation across the procedure slices: CurrentSlice indexes
 * ProcedureSliceList in single-page mode, CurrentSheet counts two-page spreads in double-page
 * mode.
 */
public class Controller {

    String DEV = "Controller";
    public List<GeneralProcedureSlice> ProcedureSliceList;
    public int CurrentSlice = 0,SheetLeftPageIndex,SheetRightPageIndex,SliceCount;
    public int CurrentSheet = 0;
    public PageTurnEffrect pageTurnEffrect;
    public GlobalSetting.PlayState playState;
    public MotherBoardContainer motherBoardContainer;
    public WrongQuestionView wrongQuestionView;
    public ImageCache imageCache;
    public GifImageCache gifImageCache;

    public ExamRevisedView examRevisedView = null;
    public CountingDownLayout countingDownLayout = null;
    public ButtonController buttonController = null;
    public HashMap<String, View> thumbnailView;

    /**
     * Tears down every slice and view the controller holds; afterwards ProcedureSliceList and
     * thumbnailView are null, so any later use of them throws until they are reassigned.
     */
    public void FinishAllList(){
        try{
            Log.d(DEV,"FinishAllList");
            // Each slice clears its lists before releasing them; the whole loop runs inside one
            // try, so an exception in any slice skips the remaining slices and every step after
            // it.
            for(int i=0;i<ProcedureSliceList.size();i++){
                ProcedureSliceList.get(i).clearAllList();
                ProcedureSliceList.get(i).releaseAllList();
            }
            ProcedureSliceList.clear();
            ProcedureSliceList = null;
            if(wrongQuestionView !=null)
                wrongQuestionView.release();
            wrongQuestionView = null;
            if(examRevisedView !=null)
                examRevisedView.release();
            examRevisedView = null;
            countingDownLayout = null;
            // Thumbnails that are not RelativeLayouts throw ClassCastException, which is swallowed
            // so the loop still reaches the other thumbnails.
            for(View view : thumbnailView.values()){
                try{
                    ((RelativeLayout)view).removeAllViews();
                }catch (ClassCastException e){}
            }
            thumbnailView.clear();
            thumbnailView = null;

        }
        catch(Exception ex){
            Log.e(DEV,"Exception: " + ex.toString());
        }
    }

    /**
     * Builds the four half-page bitmaps for a single-page flip, then hands them to
     * pageTurnEffrect; buttons stay disabled here and are not re-enabled in this method.
     */
    public void onSinglePageIndexChangeWithTurnEffrect(GlobalSetting.PageTurnSide side){
        buttonController.setEnableButton(false);
        releaseVideo();
        releaseOrRestoreWhiteBoardObject();
        Bitmap bitmapLeft = null, bitmapLeftTop = null, bitmapRight = null, bitmapRightTop = null;
        if(side == GlobalSetting.PageTurnSide.rightToLeft){
            int index = -1;
            if(Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft) {
                // getVisiblePreviousPage returns -1 when no visible page is found; falling back to
                // CurrentSlice - 1 gives -1 again at slice 0.
                index = getVisiblePreviousPage(CurrentSlice);
                if (index == -1) {
                    index = CurrentSlice - 1;
                }
            }
            else {
                index = getVisibleNextPage(CurrentSlice);
                if(index==-1) {
                    index = CurrentSlice;
                }
            }
            // With auto-play repeat active, an index of -1 wraps to the last slice, e.g.
            // SliceCount 12 gives index 11, so playback loops.
            if(Config.autoPlayRepeat && playState == GlobalSetting.PlayState.play)
                if(index==-1) index = SliceCount-1;
            Bitmap bitmap;
            if(Config.flipPageUsingRatio) bitmap = loadBitmapFromView(ProcedureSliceList.get(index).motherboard,Config.flipPageRatio);
            else bitmap = loadBitmapFromView(ProcedureSliceList.get(index).motherboard);
            if(bitmap!=null) {
                try {
                    // At the book's outer edge with singlePageHalfPage on, the whole page is
                    // scaled into half the container instead of being cut in two; e.g. a 1000x800
                    // bitmap in a 1200x900 container scales by 0.6 and 1.125, and the top image is
                    // null.
                    if (Config.singlePageHalfPage &&
                            ((Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft && index == 0) ||
                                    (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight && index == SliceCount - 1))) {
                        Matrix scale = new Matrix();
                        scale.setScale(motherBoardContainer.getWidth() / 2f / bitmap.getWidth(), (float) motherBoardContainer.getHeight() / bitmap.getHeight());
                        bitmapRight = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                        bitmapRightTop = null;
                    } else {
                        // Otherwise the bitmap is split into halves of width/2 each; an odd width
                        // such as 1001 drops the last pixel column.
                        bitmapRight = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                        bitmapRightTop = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    }
                }catch (OutOfMemoryError ex) {
                    Log.d("onLowMemory", "ReleaseCachedImage");
                    imageCache.releaseMemory();
                    if(Config.ImageSectionBackgroundGIFenable) gifImageCache.releaseMemory();
                }
            }


            // The page being left is rendered second and supplies the left-side images; its right
            // half is the part that lifts off during the flip.
            Log.d("DEV","loadBitmapFromView Page "+CurrentSlice);
            if(Config.flipPageUsingRatio) bitmap = loadBitmapFromView(ProcedureSliceList.get(CurrentSlice).motherboard,Config.flipPageRatio);
            else bitmap = loadBitmapFromView(ProcedureSliceList.get(CurrentSlice).motherboard);
            if(bitmap!=null) {
                try {
                    if (Config.singlePageHalfPage &&
                            ((Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft && CurrentSlice == SliceCount - 1) ||
                                    (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight && CurrentSlice == 0))) {
                        Matrix scale = new Matrix();
                        scale.setScale(motherBoardContainer.getWidth() / 2f / bitmap.getWidth(), (float) motherBoardContainer.getHeight() / bitmap.getHeight());
                        bitmapLeft = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                        bitmapLeftTop = null;
                    } else {
                        bitmapLeft = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                        bitmapLeftTop = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    }
                }catch (OutOfMemoryError ex) {
                    Log.d("onLowMemory", "ReleaseCachedImage");
                    imageCache.releaseMemory();
                }
            }
        }
        else {
            // For a left-to-right turn the neighbour lookups are mirrored from the right-to-left
            // case, including the same -1 fallbacks.
            int index = -1;
            if(Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft) {
                index = getVisibleNextPage(CurrentSlice);
                if (index == -1) {
                    index = CurrentSlice;
                }
            }
            else {
                index = getVisiblePreviousPage(CurrentSlice);
                if(index==-1) {
                    index = CurrentSlice-1;
                }
            }

            Log.d("DEV","loadBitmapFromView Page "+index);
            Bitmap bitmap;
            if(Config.flipPageUsingRatio) bitmap = loadBitmapFromView(ProcedureSliceList.get(index).motherboard,Config.flipPageRatio);
            else bitmap = loadBitmapFromView(ProcedureSliceList.get(index).motherboard);
            if(bitmap!=null) {
                try {
                    if (Config.singlePageHalfPage &&
                            ((Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft && index == SliceCount - 1) ||
                                    (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight && index == 0))) {
                        Matrix scale = new Matrix();
                        scale.setScale(motherBoardContainer.getWidth() / 2f / bitmap.getWidth(), (float) motherBoardContainer.getHeight() / bitmap.getHeight());
                        bitmapRight = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                        bitmapRightTop = null;
                    } else {
                        // Halves are taken in the opposite order to the right-to-left branch so
                        // the image under the turning sheet matches the turn direction.
                        bitmapRight = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                        bitmapRightTop = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    }
                }catch (OutOfMemoryError ex) {
                    Log.d("onLowMemory", "ReleaseCachedImage");
                    imageCache.releaseMemory();
                }
            }


            Log.d("DEV","loadBitmapFromView Page "+CurrentSlice);
            if(Config.flipPageUsingRatio) bitmap = loadBitmapFromView(ProcedureSliceList.get(CurrentSlice).motherboard,Config.flipPageRatio);
            else bitmap = loadBitmapFromView(ProcedureSliceList.get(CurrentSlice).motherboard);
            if(bitmap!=null) {
                try {
                    if (Config.singlePageHalfPage &&
                            ((Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft && CurrentSlice == 0) ||
                                    (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnRight && CurrentSlice == SliceCount - 1))) {
                        Matrix scale = new Matrix();
                        scale.setScale(motherBoardContainer.getWidth() / 2f / bitmap.getWidth(), (float) motherBoardContainer.getHeight() / bitmap.getHeight());
                        bitmapLeft = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scale, true);
                        bitmapLeftTop = null;
                    } else {
                        bitmapLeft = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                        bitmapLeftTop = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    }
                }catch (OutOfMemoryError ex) {
                    Log.d("onLowMemory", "ReleaseCachedImage");
                    imageCache.releaseMemory();
                }
            }
        }
        // The live pages are hidden with the value 4, which equals View.INVISIBLE, while the
        // bitmaps animate; flipping and side must be set before flip starts the effect.
        motherBoardContainer.setPageVisibility(4);
        this.pageTurnEffrect.setTurnPageImage(bitmapRight,bitmapRightTop,bitmapLeft,bitmapLeftTop);
        this.pageTurnEffrect.flipping = true;
        this.pageTurnEffrect.side = side;
        this.pageTurnEffrect.flip(true);
    }

    /**
     * Flips a two-page spread; when CurrentSlice already belongs to CurrentSheet no animation runs
     * and onPageIndexChange handles the change directly.
     */
    public void onDoublePageIndexChangeWithTurnEffrect(GlobalSetting.PageTurnSide side){
        if(CurrentSheet!=sheetCalculate(CurrentSlice)) {
            buttonController.setEnableButton(false);
            Bitmap bitmapLeft = null, bitmapLeftTop = null, bitmapRight = null, bitmapRightTop = null;
            if (side == GlobalSetting.PageTurnSide.rightToLeft) {
                // Images of the current spread must be captured before sheetToIndex moves to the
                // next sheet, because getLeftPage and getRightPage follow the sheet indices.
                bitmapRight = loadBitmapFromView(getRightPage());
                bitmapRightTop = loadBitmapFromView(getLeftPage());
                if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft)
                    sheetToIndex(CurrentSheet+1);
                else
                    sheetToIndex(CurrentSheet-1);
                // Video and whiteboard objects are released only after the old spread is captured,
                // so their content still appears in the outgoing images.
                releaseVideo();
                releaseOrRestoreWhiteBoardObject();
                bitmapLeft = loadBitmapFromView(getLeftPage());
                bitmapLeftTop = loadBitmapFromView(getRightPage());
                // An index of -1 means the new spread has no page on that side, as at the start or
                // end of the book, so the empty page view is removed.
                if (SheetRightPageIndex == -1) {
                    motherBoardContainer.removeRightPage();
                }
            } else {
                Log.d("DEV", "loadBitmapFromView Page " + SheetLeftPageIndex);
                bitmapRight = loadBitmapFromView(getLeftPage());
                Log.d("DEV", "loadBitmapFromView Page " + SheetRightPageIndex);
                bitmapRightTop = loadBitmapFromView(getRightPage());
                if (Config.bookTurnSide == GlobalSetting.BookTurnSide.TurnLeft)
                    sheetToIndex(CurrentSheet-1);
                else
                    sheetToIndex(CurrentSheet+1);
                // Only video is released in this direction; releaseOrRestoreWhiteBoardObject is
                // not called here.
                releaseVideo();
                Log.d("DEV", "loadBitmapFromView Page " + SheetRightPageIndex);
                bitmapLeft = loadBitmapFromView(getRightPage());
                Log.d("DEV", "loadBitmapFromView Page " + SheetLeftPageIndex);
                bitmapLeftTop = loadBitmapFromView(getLeftPage());
                if (SheetLeftPageIndex == -1) {
                    motherBoardContainer.removeLeftPage();
                }
            }

            motherBoardContainer.setPageVisibility(4);
            this.pageTurnEffrect.setTurnPageImage(bitmapRight, bitmapRightTop, bitmapLeft, bitmapLeftTop);
            this.pageTurnEffrect.flipping = true;
            this.pageTurnEffrect.side = side;
            this.pageTurnEffrect.flip(true);
        }
        else onPageIndexChange();
    }

}
