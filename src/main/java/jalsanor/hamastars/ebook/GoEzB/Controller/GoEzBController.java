package jalsanor.hamastars.ebook.GoEzB.Controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyle;
import jalsanor.hamastars.ebook.GoEzB.View.BoardStyleManagementView;
import jalsanor.hamastars.ebook.GoEzB.View.DialogFrameSelectionView;
import jalsanor.hamastars.ebook.GoEzB.View.GoEzBSelectionView;
import jalsanor.hamastars.ebook.GoEzB.View.LayerChangeView;
import jalsanor.hamastars.ebook.GoEzB.View.StampSelectionView;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * GoEzB 編輯器控制：the book editor's part of the reader (Controller.goezbController, made with
 * every reader).
 * <ul>
 * <li>the toolbar's editor buttons: board styles (boardStyleManagementButtonClick), stamps
 * (stampButtonClick, then a tap on the page with the stamp tool), dialog frames
 * (dialogFrameButtonClick);</li>
 * <li>the embedded objects of boards, which pages load through embeddedObjectController;</li>
 * <li>the layer menu of a tapped object (Controller.layerChangeView), made for a book that is
 * edited, and closed with every button press (clearObjectFoucse).</li>
 * </ul>
 * The panels are made when they are first needed and put on the reader's layout
 * (Main.mainLayout). The editor panels the toolbar has no button for (interactive object types,
 * material library, slide show settings) are not made; those fields stay null.
 */
public class GoEzBController {
	private static final String DEV = "GoEzBController";

	private Context context;

	public EmbeddedObjectController embeddedObjectController;

	public BoardStyleManagementView boardStyleManagementView = null;
	public GoEzBSelectionView interactiveObjectTypeSelectionView = null;
	public DialogFrameSelectionView dialogFrameSelectionView = null;
	public GoEzBSelectionView materialLibrarySelectionView = null;
	public StampSelectionView stampSelectionView = null;
	public GoEzBSelectionView slideShowObjectSettingView = null;

	public GoEzBController(Context context) {
		this.context = context;
		embeddedObjectController = new EmbeddedObjectController(context);
		// isEditBook is read once here, so a reader made while not editing never gets a layer
		// menu.
		if (GlobalSetting.isEditBook) {
			// The reader's Controller is being made and is not Main.controller yet; the layer menu
			// is given to it as soon as the reader is built.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The post runs later. If another reader has taken Main.controller by then, or
					// a layer menu already exists, none is made.
					if (Main.controller != null && Main.controller.goezbController == GoEzBController.this
							&& Main.controller.layerChangeView == null) {
						LayerChangeView layerChangeView = new LayerChangeView(GoEzBController.this.context);
						addPanel(layerChangeView);
						Main.controller.layerChangeView = layerChangeView;
					}
				}
			});
		}
	}

	/**
	 * 版面管理 (false: a new page with a layout) or 多圖匯入 (true: a board over the page shown).
	 */
	public void boardStyleManagementButtonClick(boolean isMultiPicture) {
		DebugMessage.functionLog(DEV, "boardStyleManagementButtonClick " + isMultiPicture);
		if (boardStyleManagementView == null) {
			boardStyleManagementView = new BoardStyleManagementView(context);
			addPanel(boardStyleManagementView);
		}
		// opened again, so that the styles of the kind asked for are listed
		boardStyleManagementView.hide();
		boardStyleManagementView.setMultiPicture(isMultiPicture);
		boardStyleManagementView.show();
	}

	/**
	 * 貼圖工具: taps on the page place stamps until the button is pressed again.
	 */
	public void stampButtonClick() {
		DebugMessage.functionLog(DEV, "stampButtonClick");
		if (stampSelectionView == null) {
			stampSelectionView = new StampSelectionView(context);
			addPanel(stampSelectionView);
		}
		// The touch state must be set before adjustTouchState reads it.
		Main.controller.currentTouchState = GlobalSetting.CurrentTouchState.stamp;
		Main.controller.adjustTouchState();
	}

	/**
	 * 對話框: the frames to put on the page shown.
	 */
	public void dialogFrameButtonClick() {
		DebugMessage.functionLog(DEV, "dialogFrameButtonClick");
		if (dialogFrameSelectionView == null) {
			dialogFrameSelectionView = new DialogFrameSelectionView(context);
			addPanel(dialogFrameSelectionView);
		}
		dialogFrameSelectionView.show();
	}

	/**
	 * 消除物件焦點: a toolbar button was pressed, so the object being edited is let go: its layer
	 * menu closes and a text being typed into it loses the focus and the keyboard.
	 */
	public void clearObjectFoucse() {
		if (Main.controller != null && Main.controller.layerChangeView != null
				&& Main.controller.layerChangeView.getVisibility() == View.VISIBLE)
			Main.controller.layerChangeView.hide();
		if (context instanceof Activity) {
			View focusView = ((Activity) context).getCurrentFocus();
			// The main layout may keep the focus; only another focused view loses it and the
			// keyboard.
			if (focusView != null && focusView != Main.mainLayout) {
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden using the focused view's window token before the focus is
				// cleared.
				if (inputMethodManager != null)
					inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
				focusView.clearFocus();
			}
		}
	}

	/**
	 * The book closes: the panels go, and the style counts are taken again for the next book.
	 */
	public void release() {
		removePanel(boardStyleManagementView);
		removePanel(dialogFrameSelectionView);
		removePanel(stampSelectionView);
		// The fields are nulled so the next button press makes fresh panels and adds them to the
		// layout.
		boardStyleManagementView = null;
		dialogFrameSelectionView = null;
		stampSelectionView = null;
		// The layer menu is held by the reader, not here, so it is removed and cleared there.
		if (Main.controller != null && Main.controller.layerChangeView != null) {
			removePanel(Main.controller.layerChangeView);
			Main.controller.layerChangeView = null;
		}
		// The counts are cleared, so the next getSelf() counts again, even for the same reader.
		InteractiveBoardStyle.release();
	}

	private void addPanel(View panel) {
		// Panels start hidden. Without Main.mainLayout a panel is not added, and removePanel then
		// finds no parent.
		panel.setVisibility(View.GONE);
		if (Main.mainLayout != null)
			Main.mainLayout.addView(panel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	private void removePanel(View panel) {
		if (panel == null)
			return;
		if (panel instanceof GoEzBSelectionView)
			((GoEzBSelectionView) panel).hide();
		if (panel.getParent() instanceof ViewGroup)
			((ViewGroup) panel.getParent()).removeView(panel);
	}
}
