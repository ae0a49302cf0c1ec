/*
 * Holds one thumbnail menu at a time (single-row gallery, grid, pdf list or bookmark grid) plus a
 * vertical column of switch buttons at the bottom-right. initial must run first to build the
 * layout params and the column. The public menu fields must be assigned from outside before
 * setFirstOpen, the shared click listener or show use them. Each switch button carries its Type as
 * a tag; the listener reads it, calls turnOnSwitchButton to detach the other buttons' menus and
 * set their off images, then attaches the chosen menu if it is not attached yet. show and hide
 * toggle the whole container, and show(true) locks it to the grid with a close button for moving a
 * note.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

/**
 * 選單縮圖的容器。多加了一個Gallery的縮圖切換按鈕，可以做更多功能的響應。
 *
 */
public class GalleryContainerView extends RelativeLayout {
    private final String DEV = "GalleryContainerView";

    private Context context = null;
    /**
     * Same object as this; the anonymous click listener needs it because inside the listener this
     * refers to the listener.
     */
    private GalleryContainerView galleryContainerView = null;
    /**
     * Density scale read once in the constructor; it sets the height of the top switch-container
     * params, 50 * scaledRatio pixels.
     */
    private float scaledRatio = 1f;

    // 縮圖（toaster的那種）
    public Gallery singleRowMenu = null;
    // 縮圖（一整排的那種）
    public GridView gridMenu = null;
    public GridView bookmarkMenu = null;
    // pdf 閱讀
    public ListView pdfMenu = null;

    // 縮圖（toaster的那種）的layout參數
    private RelativeLayout.LayoutParams singleRowMenuParams = null;
    // 縮圖（一整排的那種）的layout參數
    private RelativeLayout.LayoutParams gridMenuParams = null;
    // pdf選單的layout參數
    private RelativeLayout.LayoutParams pdfMenuParams = null;

    // 選單上下切換按鈕的區塊
    private RelativeLayout switchButtonTopContainer = null;
    // 下區塊的layout參數
    private RelativeLayout.LayoutParams switchButtonContainerBottomParams = null;
    // 上區塊的layout參數
    private RelativeLayout.LayoutParams switchButtonContainerTopParams = null;

    // 原始圖片的size
    private int buttonSize = 46;

    // 按鈕的獨立layout參數
    private LinearLayout.LayoutParams imgButtonParams = null;
    // 整個按鈕區塊
    private LinearLayout switchButtonContainer = null;
    // 縮圖按鈕（toaster縮圖切換）
    private RelativeLayout singleRowSwitchButton = null;
    // 縮圖按鈕（一整排的那種切換）
    private RelativeLayout gridSwitchButton = null;
    // pdf功能
    private RelativeLayout pdfSwitchButton = null;
    // 書籤功能
    private RelativeLayout bookmarkSwitchButton = null;
    // 移動註記時的退出按鈕
    private RelativeLayout closeMoveNoteButton = null;
    // 縮圖按鈕-on
    private Bitmap singleRowSwitchButtonImageOn = null;
    // 縮圖按鈕-off
    private Bitmap singleRowSwitchButtonImageOff = null;
    // 下頁按鈕-on
    private Bitmap gridSwitchButtonImageOn = null;
    // 下頁按鈕-off
    private Bitmap gridSwitchButtonImageOff = null;
    // pdf按鈕-on
    private Bitmap pdfSwitchButtonImageOn = null;
    // pdf按鈕-off
    private Bitmap pdfSwitchButtonImageOff = null;
    // 書籤按鈕-on
    private Bitmap bookmarkSwitchButtonImageOn = null;
    // 書籤按鈕-off
    private Bitmap bookmarkSwitchButtonImageOff = null;

    // 是否有bookmark xml
    private boolean hasBookMarkXML = false;

    // 因為有些東西只想用main繪制一次而已，所以我們控制一下
    public boolean isEverOpened = false;

    // 是否正在移動註記
    public boolean isMovingNote = false;

    // 要移動的頁面
    public int selectedPage = -1;

    // 選到的選單
    public View selectedMenuItem= null;

    // 目前展示的樣式
    public Type currentType = Type.singleRow;

    // 縮圖切換按鈕的狀態
    public enum Type {
        none, // 先建這種型態是方便於做isOpen的判斷
        singleRow, // toaster那種縮圖，縮圖會顯示一頁、任意爪的那種
        grid, // 網格縮圖：同一個尺寸，一整排的那種
        pdf, // pdf功能
        bookMark, // 書籤功能
    }

    // 縮圖切換按鈕的點擊事件
    public OnClickListener click = new OnClickListener() {
        // Every switch button shares this listener, which tells them apart only by their Type tag.
        // An untagged view gives a null Type, and switching on null throws NullPointerException.
        // The thumbnail cache is cleared on every tap, including a tap on the already active
        // button.
        @Override
        public void onClick(View view) {
            // 清除快取
            Main.controller.singleRowMenuAdapter.thumbnailView.clear();
            // 取得點選的按鈕要展開甚麼樣式的縮圖模式
            currentType = (Type) view.getTag();
            switch (currentType) {
                case singleRow:
                    turnOnSwitchButton(singleRowSwitchButton, singleRowSwitchButtonImageOn);
                    // The parent check stops a second addView of an attached menu, which Android
                    // rejects with IllegalStateException. turnOnSwitchButton never removes the
                    // clicked button's own menu, so tapping the active button again leaves its
                    // menu in place.
                    if (singleRowMenu.getParent() == null) {
                        galleryContainerView.addView(singleRowMenu, singleRowMenuParams);
                    } // if
                    break;
                case grid:
                    turnOnSwitchButton(gridSwitchButton, gridSwitchButtonImageOn);
                    if (gridMenu.getParent() == null) {
                        galleryContainerView.addView(gridMenu, gridMenuParams);
                    } // if
                    break;
                case pdf:
                    turnOnSwitchButton(pdfSwitchButton, pdfSwitchButtonImageOn);
                    if (pdfMenu.getParent() == null) {
                        galleryContainerView.addView(pdfMenu, pdfMenuParams);
                    } // if
                    break;
                case bookMark:
                	turnOnSwitchButton(bookmarkSwitchButton, bookmarkSwitchButtonImageOn);
                    if (bookmarkMenu.getParent() == null) {
                        // The bookmark menu borrows the grid's layout params, so it takes the same
                        // full-size slot as gridMenu.
                        galleryContainerView.addView(bookmarkMenu, gridMenuParams);
                    } // if
                    break;
            } // switch
            // 把按鈕放在最上面一層
            switchButtonContainer.bringToFront();
        } // onClick
    }; // OnClickListener

    /**
     * 初始化必須使用的參數。這個class最註重行為表現。
     *
     */
    public GalleryContainerView(Context context) {
        super(context);
        this.context = context;
        galleryContainerView = this;
        scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
    } // GalleryContainerView

    /**
     * 建構Gallery第一次使用時才會呼叫的東西，像是singleRowMenu
     *
     */
    public void setFirstOpen() {
        // Requires initial to have run and singleRowMenu to be assigned and not yet attached. A
        // second call would add the same menu twice, so callers can check isEverOpened first.
        isEverOpened = true;
        addView(singleRowMenu, singleRowMenuParams);
        // 把按鈕放在最上面一層
        switchButtonContainer.bringToFront();
    } // setFirstOpen

    /**
     * 初始化所有資源，這個class才能夠使用。建立選單的layout參數與切換按鈕
     *
     */
    public void initial(boolean hasBookMarkXML, float pagePercentage) {
        DebugMessage.informationLog(DEV, "initial", "hasBookMarkXML=" + hasBookMarkXML);
        this.hasBookMarkXML = hasBookMarkXML;
        // 縮圖（total usage）
        singleRowMenuParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The single-row menu spans the width at its own height and is pinned to the bottom edge.
        singleRowMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // 縮圖全開（設計師模式）
        gridMenuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        gridMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // pdf
        pdfMenuParams = new RelativeLayout.LayoutParams((int) (200 * CheckDeviceLayout.scaledRatioByDpi()),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The pdf list is a 200-pixel column scaled by density and pinned to the right; at a ratio
        // of 1.5 it is (int)(200 * 1.5) = 300 pixels wide and full height.
        pdfMenuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // 設定切換按鈕
        switchButtonTopContainer = new RelativeLayout(context);
        // Must run before the bringToFront below, because it is what creates
        // switchButtonContainer.
        initialTypeSwitchLayout(pagePercentage);

        // 把按鈕放在最上面一層
        switchButtonContainer.bringToFront();
    } // initial

    /**
     * 按鈕結構的實體
     *
     */
    private void initialTypeSwitchLayout(float pagePercentage) {
        switchButtonContainer = new LinearLayout(context);
        // 往下排序
        switchButtonContainer.setOrientation(LinearLayout.VERTICAL);
        // 按鈕位置
        switchButtonContainerTopParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int) (50 * scaledRatio));
        switchButtonContainerTopParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        switchButtonContainerBottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        switchButtonContainerBottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switchButtonContainerBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The button column is added before any menu, so menus added later are drawn above it;
        // that is why every path that adds a menu then raises the column.
        addView(switchButtonContainer, switchButtonContainerBottomParams);

        // 按鈕的圖片
        singleRowSwitchButtonImageOff = LoadAssetsImage.loadBitmap("switch/switchJumpPageDefaultBtn1.png");
        // Each button has an off and an on bitmap, loaded once here and wrapped in a new
        // BitmapDrawable each time its state changes.
        singleRowSwitchButtonImageOn = LoadAssetsImage.loadBitmap("switch/switchJumpPageDefaultBtn2.png");
        gridSwitchButtonImageOff = LoadAssetsImage.loadBitmap("switch/switchJumpPageFullScreenBtn1.png");
        gridSwitchButtonImageOn = LoadAssetsImage.loadBitmap("switch/switchJumpPageFullScreenBtn2.png");
        // Buttons are square, buttonSize scaled by pagePercentage and truncated by the int cast:
        // 46 * 1.3 = 59.8 gives 59 pixels, and 46 * 0.5 gives 23.
        imgButtonParams = new LinearLayout.LayoutParams((int) (buttonSize * pagePercentage), (int) (buttonSize * pagePercentage));
        imgButtonParams.gravity = Gravity.CENTER;
        
        //移動註記時的按鈕
        closeMoveNoteButton = new RelativeLayout(context);
        closeMoveNoteButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("videoclose.png")));
        
        closeMoveNoteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving note-move mode resets the move-note button image and hides the whole
				// container; the switch buttons hidden by show(true) stay hidden until
				// show(false).
				Main.controller.buttonController.moveNoteButton.changeToUnPressedImage();
				hide();
			}
		});
        // Added first, so it heads the vertical column; it stays visible until show sets its
        // visibility.
        switchButtonContainer.addView(closeMoveNoteButton, imgButtonParams);
        

        // 縮圖（而且toaster那種的）
        singleRowSwitchButton = new RelativeLayout(context);
        singleRowSwitchButton.setTag(Type.singleRow);
        // The single-row button starts with its on image and the grid button with its off image,
        // matching the default currentType of singleRow.
        singleRowSwitchButton.setBackground(new BitmapDrawable(null, singleRowSwitchButtonImageOn));
        singleRowSwitchButton.setOnClickListener(click);
        switchButtonContainer.addView(singleRowSwitchButton, imgButtonParams);

        // 下頁選單
        gridSwitchButton = new RelativeLayout(context);
        gridSwitchButton.setTag(Type.grid);
        gridSwitchButton.setBackground(new BitmapDrawable(null, gridSwitchButtonImageOff));
        gridSwitchButton.setOnClickListener(click);
        switchButtonContainer.addView(gridSwitchButton, imgButtonParams);

        // 如果設定檔沒有bookmark.xml，pdf就不會顯示
        if (hasBookMarkXML) {
            // 書籤按鈕的圖片
            pdfSwitchButtonImageOff = LoadAssetsImage.loadBitmap("switch/switchJumpPageBookmarkBtn1.png");
            pdfSwitchButtonImageOn = LoadAssetsImage.loadBitmap("switch/switchJumpPageBookmarkBtn2.png");

            pdfSwitchButton = new RelativeLayout(context);
            pdfSwitchButton.setTag(Type.pdf);
            pdfSwitchButton.setBackground(new BitmapDrawable(null, pdfSwitchButtonImageOff));
            pdfSwitchButton.setOnClickListener(click);
            switchButtonContainer.addView(pdfSwitchButton, imgButtonParams);
        }
    } // initialTypeSwitchLayout

    /**
     * 切換到被點的按鈕，被選到的那個按鈕，它的縮圖才會被顯示出來
     *
     * @param button 被點到按鈕的實體
     * @param image 被選到的圖
     */
    private void turnOnSwitchButton(RelativeLayout button, Bitmap image) {
        // 檢查，按了其他按鈕，就要把現在在其他按鈕打開的縮圖圖片移除，把按鈕的按鈕圖片換成未被選到的樣子
        if (singleRowSwitchButton != null && !singleRowSwitchButton.equals(button)) {
            // 縮圖有顯示時，才把按鈕圖片換成off
            if (singleRowMenu != null && singleRowMenu.getParent() != null) {
                // Only a button whose menu is currently attached gets its off image, so buttons
                // already off are left alone. For example, with the grid shown and pdf tapped, the
                // grid button goes off and its menu is removed, while the single-row button is
                // skipped.
                singleRowSwitchButton.setBackground(new BitmapDrawable(null, singleRowSwitchButtonImageOff));
            }
            // 移除縮圖
            galleryContainerView.removeView(singleRowMenu);
        } // if
        // 檢查，按了其他按鈕，就要把現在在其他按鈕打開的縮圖圖片移除，把按鈕的按鈕圖片換成未被選到的樣子
        if (gridSwitchButton != null && !gridSwitchButton.equals(button)) {
            // 縮圖有顯示時，才把按鈕圖片換成off
            if (gridMenu != null && gridMenu.getParent() != null) {
                gridSwitchButton.setBackground(new BitmapDrawable(null, gridSwitchButtonImageOff));
            }
            // 移除縮圖
            galleryContainerView.removeView(gridMenu);
        } // if
        // 檢查，按了其他按鈕，就要把現在在其他按鈕打開的縮圖圖片移除，把按鈕的按鈕圖片換成未被選到的樣子
        if (pdfSwitchButton != null && !pdfSwitchButton.equals(button)) {
            // 縮圖有顯示時，才把按鈕圖片換成off
            if (pdfMenu != null && pdfMenu.getParent() != null) {
                pdfSwitchButton.setBackground(new BitmapDrawable(null, pdfSwitchButtonImageOff));
            }
            // 移除縮圖
            galleryContainerView.removeView(pdfMenu);
        } // if
        // 檢查，按了其他按鈕，就要把現在在其他按鈕打開的縮圖圖片移除，把按鈕的按鈕圖片換成未被選到的樣子
        if (bookmarkSwitchButton != null && !bookmarkSwitchButton.equals(button)) {
            // 縮圖有顯示時，才把按鈕圖片換成off
            if (bookmarkMenu != null && bookmarkMenu.getParent() != null) {
            	bookmarkSwitchButton.setBackground(new BitmapDrawable(null, bookmarkSwitchButtonImageOff));
            }
            // 移除縮圖
            galleryContainerView.removeView(bookmarkMenu);
        } // if

        // 把被點的按鈕顏色，改成on的
        button.setBackground(new BitmapDrawable(null, image));
    } // turnOnSwitchButton

    /**
     * 隱藏顯示切換區塊
     *
     */
    public boolean hide() {
        // GONE hides the container and takes it out of layout, but attached menus and button
        // images are kept, so a later show(false) returns to the same menu. The result is always
        // true.
        this.setVisibility(GONE);
        return true;
    } // hide

    /**
     * 顯示顯示切換區塊
     *
     */
    public void show(boolean isMove) {
    	isMovingNote = isMove;
    	if(isMove){
    		// Move mode hides the single-row and grid buttons and forces the grid menu on through
    		// the same steps as a grid-button tap, removing whichever other menu was attached.
    		singleRowSwitchButton.setVisibility(GONE);
    		gridSwitchButton.setVisibility(GONE);
    		turnOnSwitchButton(gridSwitchButton, gridSwitchButtonImageOn);
    		if (gridMenu.getParent() == null) {
                galleryContainerView.addView(gridMenu, gridMenuParams);
            }
    		closeMoveNoteButton.setVisibility(VISIBLE);
    		// In a LinearLayout, bringToFront moves the child to the last index, so the close
    		// button drops to the bottom of the column; the column itself is then raised above the
    		// grid just added.
    		closeMoveNoteButton.bringToFront();
    		switchButtonContainer.bringToFront();
    	}else{
    		singleRowSwitchButton.setVisibility(VISIBLE);
    		gridSwitchButton.setVisibility(VISIBLE);
    		// Outside move mode the two switch buttons return and the close button is taken out of
    		// the column's layout.
    		closeMoveNoteButton.setVisibility(GONE);
    	}
        this.setVisibility(VISIBLE);
        // Raises the whole container above its siblings in its own parent.
        bringToFront();
    } // show
}
