package jalsanor.hamastars.ebook;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;

import jalsanor.hamastars.ebook.GroupQuestion.CountingDownLayout;
import jalsanor.hamastars.ebook.GroupQuestion.CountingDownMinLayout;
import jalsanor.hamastars.ebook.Loader.BookmarkMenuAdapter;
import jalsanor.hamastars.ebook.Loader.ChapterMenuAdapter;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.GalleryImageAdapter;
import jalsanor.hamastars.ebook.Loader.SingleRowMenuAdapter;
import jalsanor.hamastars.ebook.NoteManagement.LocalNoteListView;
import jalsanor.hamastars.ebook.NoteManagement.SaveNewNoteView;
import jalsanor.hamastars.ebook.Record.WrongQuestionMinView;
import jalsanor.hamastars.ebook.Record.WrongQuestionView;
import jalsanor.hamastars.ebook.SocialShare.InputSharedMessageLayout;
import jalsanor.hamastars.ebook.SocialShare.ScreenshotChoiceLayout;
import jalsanor.hamastars.ebook.SocialShare.SocialShareChoiceView;
import jalsanor.hamastars.ebook.SocialShare.SubScreenshotConfirmLayout;
import jalsanor.hamastars.ebook.ToolBar.ButtonController;
import jalsanor.hamastars.ebook.ToolBar.SubToolBarView;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchChangeKeyDialogView;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchDialogView;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.view.CloudmaterialView;
import jalsanor.hamastars.ebook.view.FullScreenView;
import jalsanor.hamastars.ebook.view.GalleryContainerView;
import jalsanor.hamastars.ebook.view.MaskConfirmLayout;
import jalsanor.hamastars.ebook.view.MusicRecordingLayout;
import jalsanor.hamastars.ebook.view.SaveView2;
import jalsanor.hamastars.ebook.view.SearchEngineView;
import jalsanor.hamastars.ebook.view.TaiwanAtoZQRCodeView;

/**
 * 閱讀畫面的版面配置：建立閱讀器上層的各個面板，並依目前的螢幕大小重新擺放。
 *
 * The panels are children of Main.mainLayout and are kept in the Controller fields that the
 * toolbar, the pages and the click handlers use. A panel that belongs to a toolbar button is
 * built only when the book's toolbar has that button, like the touch handlers of
 * Controller.initialWhiteBoardEventFunction; the panels that every page or every button press
 * uses (full screen view, sub toolbar, page gallery) are always built. All start hidden, but for
 * the countdown of a timed exam book, which starts with the book.
 *
 * The reader builds the layout once per book (Main calls initialLayout after the toolbar
 * exists); the replace methods put a panel back in place after it is shown or the screen turns.
 */
public class InitialLayoutView {
	private static final String TAG = "InitialLayoutView";

	private static InitialLayoutView self = null;

	private Context context;
	private float scaledRatio = 1;

	private InitialLayoutView(Context context) {
		this.context = context;
		// This is read once per layout. Spacings and margins here are multiplied by it; for
		// example, 10 × 1.5 gives 15 px.
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
	}

	/**
	 * The layout of the reader that is open; a new reader gets a new one.
	 */
	public static InitialLayoutView getSelf() {
		// A reader opened anew (another Main) gets a new layout, so panels are not built with the
		// context of a closed reader. While Main.main is null, the old layout is kept.
		if (self == null || (Main.main != null && self.context != Main.main)) {
			self = new InitialLayoutView(Main.main);
		}
		return self;
	}

	/**
	 * Builds the panels of the reading screen. The toolbar buttons must exist already, because
	 * the button panels are built for the buttons the book has.
	 */
	public void initialLayout() {
		DebugMessage.functionLog(TAG, "initialLayout");
		Controller controller = Main.controller;
		ButtonController buttons = controller.buttonController;

		// 全螢幕顯示 (影片、作答回饋)：每次換頁都會用到
		controller.fullScreenView = new FullScreenView(context);
		controller.fullScreenView.setVisibility(View.GONE);
		addPanel(controller.fullScreenView);

		// 次要工具列：每個工具列按鈕按下時都會用到
		controller.subToolBarView = new SubToolBarView(context);
		controller.subToolBarView.setVisibility(View.GONE);
		// The bar goes in through replaceSubToolBarView, not addPanel, because it keeps its own
		// size and sits at the bottom instead of covering the screen.
		replaceSubToolBarView();

		// The gallery is added after the sub toolbar, so it lies above it among the children of
		// mainLayout.
		initialGallery();

		// 全文檢索
		if (buttons.searchEngineButton != null) {
			controller.searchEngineContainer = new RelativeLayout(context);
			addPanel(controller.searchEngineContainer);
			controller.searchEngine = new SearchEngineView(context);
			controller.searchEngine.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
		}

		// 另存新檔 (編輯模式)
		if (buttons.saveButton != null) {
			controller.saveView2 = new SaveView2(context);
			controller.saveView2.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			controller.saveView2.setVisibility(View.GONE);
			addPanel(controller.saveView2);
		}

		// 筆記另存、筆記列表
		if (buttons.saveNewNoteButton != null) {
			controller.saveNewNoteView = new SaveNewNoteView(context);
			controller.saveNewNoteView.setVisibility(View.GONE);
			addPanel(controller.saveNewNoteView);
		}
		if (buttons.noteListButton != null) {
			controller.localNoteListView = new LocalNoteListView(context);
			controller.localNoteListView.setVisibility(View.GONE);
			addPanel(controller.localNoteListView);
		}

		// 搜外網：新標記的對話框；改關鍵字的對話框也給書中已有的標記用
		if (buttons.webSearchButton != null)
			controller.webSearchDialogView = new WebSearchDialogView(context);
		controller.webSearchChangeKeyDialogView = new WebSearchChangeKeyDialogView(context);

		if (buttons.taiwanAtoZQRCodeButton != null) {
			controller.taiwanAtoZQRCodeView = new TaiwanAtoZQRCodeView(context);
			controller.taiwanAtoZQRCodeView.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			controller.taiwanAtoZQRCodeView.setVisibility(View.GONE);
			addPanel(controller.taiwanAtoZQRCodeView);
		}

		// 螢幕截圖分享：四個面板一起建立 (ButtonController 只檢查第一個)
		if (buttons.shareScreenshotToSocialNetworkButton != null) {
			controller.screenshotChoiceLayout = new ScreenshotChoiceLayout(context);
			controller.screenshotChoiceLayout.setVisibility(View.GONE);
			addPanel(controller.screenshotChoiceLayout);

			controller.subScreenshotConfirmLayout = new SubScreenshotConfirmLayout(context);
			controller.subScreenshotConfirmLayout.setVisibility(View.GONE);
			addPanel(controller.subScreenshotConfirmLayout);

			controller.inputSharedMessageLayout = new InputSharedMessageLayout(context);
			controller.inputSharedMessageLayout.setVisibility(View.GONE);
			addPanel(controller.inputSharedMessageLayout);

			controller.socialShareChoiceView = new SocialShareChoiceView(context);
			controller.socialShareChoiceView.setVisibility(View.GONE);
			addPanel(controller.socialShareChoiceView);
		}

		// 遮罩
		if (buttons.maskButton != null) {
			controller.maskConfirmLayout = new MaskConfirmLayout(context);
			controller.maskConfirmLayout.setVisibility(View.GONE);
			// Bars go through addBar. An index of -1 appends them above the children added so far.
			addBar(controller.maskConfirmLayout, -1);
		}

		// 錄音
		if (buttons.mediaRecordingButton != null) {
			controller.musicRecordingLayout = new MusicRecordingLayout(context);
			controller.musicRecordingLayout.setVisibility(View.GONE);
			addBar(controller.musicRecordingLayout, -1);
		}

		// 操作記錄的錯題列表
		if (buttons.operationRecordButton != null && Config.opRecordShowWrongQuestion) {
			controller.wrongQuestionViewContainer = new RelativeLayout(context);
			addPanel(controller.wrongQuestionViewContainer);
			controller.wrongQuestionView = new WrongQuestionView(context);
			controller.wrongQuestionMinView = new WrongQuestionMinView(context);
		}

		// 限時測驗的倒數：書本索引的 Book 給了測驗時間(ExamTimeSeconds，秒)時，開書就開始測驗
		int examSeconds = getExamSeconds();
		// A missing, unparsable, zero or negative time builds no countdown, and its fields stay
		// null.
		if (examSeconds > 0) {
			controller.countingDownLayoutContainer = new RelativeLayout(context);
			addPanel(controller.countingDownLayoutContainer);
			controller.countingDownMinLayout = new CountingDownMinLayout(context);
			controller.countingDownMinLayout.initial(Config.ScreenWidth, Config.ScreenHeight);
			controller.countingDownLayout = new CountingDownLayout(context);
			controller.countingDownLayout.allTimeSeconds = examSeconds;
			controller.countingDownLayout.initial(Config.ScreenWidth, Config.ScreenHeight);
			controller.countingDownLayoutContainer.addView(controller.countingDownLayout);
			// Unlike every other panel, the countdown is shown at once.
			controller.showCountingDownLayout();
		}

		// 視訊同步
		if (buttons.videoSynButton != null) {
			controller.webCamContainer = new RelativeLayout(context);
			addPanel(controller.webCamContainer);
		}

		// 雲端素材庫
		if (buttons.materialLibraryButton != null) {
			controller.cloudmaterialView = new CloudmaterialView(context);
			controller.cloudmaterialView.setVisibility(View.GONE);
			addPanel(controller.cloudmaterialView);
		}

		// The toolbar stays above the panels.
		if (controller.toolBarFlipper != null)
			controller.toolBarFlipper.bringToFront();
	}

	/**
	 * The page gallery: the one-row strip, the full grid and the bookmark grid, each with its own
	 * adapter over the book's thumbnails, and the chapter list when the book has one. The strip
	 * shares Controller.thumbnailView, which the controller updates when notes and favourites
	 * change.
	 */
	private void initialGallery() {
		Controller controller = Main.controller;
		// Without an index parser the galleries get an empty map and show no thumbnails.
		HashMap<String, String> thumbnail = (Main.main.indexXmlPaser != null) ? Main.main.indexXmlPaser.getThumbnail() : new HashMap<String, String>();

		controller.thumbnailView = new HashMap<String, View>();
		controller.pdfbookMarkList = ChapterMenuAdapter.readChapterList(new File(Config.getTargetDirectoryPath(), "bookmark.xml"));
		controller.galleryContainer = new GalleryContainerView(context);
		// The flag tells the container whether to offer the chapter tab. It matches the pdfMenu
		// below, which is built only for a non-empty list.
		controller.galleryContainer.initial(!controller.pdfbookMarkList.isEmpty(), scaledRatio);

		controller.singleRowMenuAdapter = new SingleRowMenuAdapter(context, thumbnail, controller.thumbnailView);
		controller.singleRowMenu = new Gallery(context);
		controller.singleRowMenu.setAdapter(controller.singleRowMenuAdapter);
		// For example, a ratio of 2 gives 20 px between thumbnails.
		controller.singleRowMenu.setSpacing((int) (10 * scaledRatio));
		// Alpha 160 of 255 is about 63% opaque black; the grids below use 200, about 78%.
		controller.singleRowMenu.setBackgroundColor(Color.argb(160, 0, 0, 0));
		controller.singleRowMenu.setOnItemClickListener(controller.clickFunction.GalleryClick);
		controller.galleryContainer.singleRowMenu = controller.singleRowMenu;

		GalleryImageAdapter gridAdapter = new GalleryImageAdapter(context, thumbnail, new HashMap<String, View>());
		controller.gridMenu = new GridView(context);
		controller.gridMenu.setAdapter(gridAdapter);
		controller.gridMenu.setNumColumns(GridView.AUTO_FIT);
		// AUTO_FIT takes as many columns of one thumbnail plus its gap as the width holds, and
		// STRETCH_SPACING spreads the rest between them. For example, 800 px and 250 px columns
		// give 3 columns with 50 px spread out.
		controller.gridMenu.setColumnWidth(gridAdapter.width + gridAdapter.gap);
		controller.gridMenu.setStretchMode(GridView.STRETCH_SPACING);
		controller.gridMenu.setBackgroundColor(Color.argb(200, 0, 0, 0));
		controller.gridMenu.setOnItemClickListener(controller.clickFunction.GalleryClick);
		controller.galleryContainer.gridMenu = controller.gridMenu;

		// The bookmark cells handle their taps themselves.
		controller.bookmarkMenuAdapter = new BookmarkMenuAdapter(context, thumbnail, new HashMap<String, View>());
		controller.bookmarkMenu = new GridView(context);
		controller.bookmarkMenu.setAdapter(controller.bookmarkMenuAdapter);
		controller.bookmarkMenu.setNumColumns(GridView.AUTO_FIT);
		// This is the page grid's column width, taken from gridAdapter, so both grids lay out the
		// same columns.
		controller.bookmarkMenu.setColumnWidth(gridAdapter.width + gridAdapter.gap);
		controller.bookmarkMenu.setStretchMode(GridView.STRETCH_SPACING);
		controller.bookmarkMenu.setBackgroundColor(Color.argb(200, 0, 0, 0));
		controller.galleryContainer.bookmarkMenu = controller.bookmarkMenu;
		// The chapter tab, for a book with chapters (bookmark.xml); its rows handle their taps, and
		// a tap on a chapter with sub-chapters shows or hides their list ("Sub").
		if (!controller.pdfbookMarkList.isEmpty()) {
			controller.chapterMenuAdapter = new ChapterMenuAdapter(context, controller.pdfbookMarkList);
			controller.pdfMenu = new ListView(context);
			controller.pdfMenu.setAdapter(controller.chapterMenuAdapter);
			controller.pdfMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
					View sub = row.findViewWithTag("Sub");
					sub.setVisibility(sub.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
			controller.pdfMenu.setBackgroundColor(Color.argb(200, 0, 0, 0));
			controller.galleryContainer.pdfMenu = controller.pdfMenu;
		}

		controller.galleryContainer.setVisibility(View.GONE);
		addPanel(controller.galleryContainer);
	}

	/**
	 * Puts the sub toolbar on the main layout. A bar the user has not moved yet (left and top
	 * margin 0, which SubToolBarView treats as "not placed") sits centred above the bottom edge;
	 * a bar that was dragged keeps its place, moved back inside the screen when the screen got
	 * smaller.
	 */
	public void replaceSubToolBarView() {
		SubToolBarView subToolBarView = Main.controller.subToolBarView;
		if (subToolBarView == null || Main.mainLayout == null)
			return;

		// A view can have only one parent; adding it while it has one throws. So the bar is moved
		// only when it is not already on mainLayout.
		if (subToolBarView.getParent() != Main.mainLayout) {
			if (subToolBarView.getParent() != null)
				((ViewGroup) subToolBarView.getParent()).removeView(subToolBarView);
			Main.mainLayout.addView(subToolBarView);
		}

		RelativeLayout.LayoutParams params;
		ViewGroup.LayoutParams oldParams = subToolBarView.getLayoutParams();
		// A left or top margin other than 0 means the bar was dragged, so it keeps its place.
		if (oldParams instanceof RelativeLayout.LayoutParams
				&& (((RelativeLayout.LayoutParams) oldParams).leftMargin != 0 || ((RelativeLayout.LayoutParams) oldParams).topMargin != 0)) {
			params = (RelativeLayout.LayoutParams) oldParams;
			// Both measure specs are UNSPECIFIED (0), which gives the bar's natural size even
			// before it has been laid out.
			subToolBarView.measure(0, 0);
			// Taking the max with 1 and 0 keeps the range valid when the bar is wider or taller
			// than the screen.
			int maxLeft = Math.max(1, Config.ScreenWidth - subToolBarView.getMeasuredWidth());
			int maxTop = Math.max(0, Config.ScreenHeight - subToolBarView.getMeasuredHeight());
			// Left stays at least 1, so a bar dragged to the left edge is not taken as unplaced
			// (both margins 0) on the next call. For example, with a screen of 800, a bar of 300
			// and left 650, left becomes 500.
			params.leftMargin = Math.max(1, Math.min(params.leftMargin, maxLeft));
			params.topMargin = Math.max(0, Math.min(params.topMargin, maxTop));
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// For example, a ratio of 1.5 gives 30 px above the bottom edge.
			params.bottomMargin = (int) (20 * scaledRatio);
		}
		subToolBarView.setLayoutParams(params);
		subToolBarView.bringToFront();
	}

	/**
	 * The panel of the rectangle-screenshot bar is built again for the current screen size, in
	 * place of the old one and with its visibility.
	 */
	public void replaceSubScreenshotConfirmLayout() {
		Controller controller = Main.controller;
		if (controller.subScreenshotConfirmLayout == null)
			return;

		int visibility = controller.subScreenshotConfirmLayout.getVisibility();
		// The old index puts the new panel at the same depth among the children. It is -1 when the
		// panel was not on mainLayout, and then the new one is appended.
		int index = removePanel(controller.subScreenshotConfirmLayout);

		controller.subScreenshotConfirmLayout = new SubScreenshotConfirmLayout(context);
		controller.subScreenshotConfirmLayout.setVisibility(visibility);
		addPanel(controller.subScreenshotConfirmLayout, index);
		// A visible panel is raised so that no panel added later covers it.
		if (visibility == View.VISIBLE)
			controller.subScreenshotConfirmLayout.bringToFront();
	}

	/**
	 * The recording panel is built again for the current screen size, in place of the old one and
	 * with its visibility.
	 */
	public void replaceMusicRecordingLayout() {
		Controller controller = Main.controller;
		if (controller.musicRecordingLayout == null)
			return;

		int visibility = controller.musicRecordingLayout.getVisibility();
		int index = removePanel(controller.musicRecordingLayout);

		controller.musicRecordingLayout = new MusicRecordingLayout(context);
		controller.musicRecordingLayout.setVisibility(visibility);
		addBar(controller.musicRecordingLayout, index);
		if (visibility == View.VISIBLE)
			controller.musicRecordingLayout.bringToFront();
	}

	/**
	 * The exam time of a timed exam book, 0 for a book without one.
	 */
	private int getExamSeconds() {
		Object seconds = (Main.main.indexXmlPaser == null) ? null : Main.main.indexXmlPaser.getBookDictionary().get("ExamTimeSeconds");
		try {
			// For example, " 90 " gives 90, while "1.5" or "abc" give 0.
			return (seconds == null) ? 0 : Integer.parseInt(seconds.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Panels cover the whole reading screen and lay out their content themselves; a hidden or
	 * empty area of a panel passes touches on to the page below.
	 */
	private void addPanel(View panel) {
		addPanel(panel, -1);
	}

	private void addPanel(View panel, int index) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// addView throws for an index past the child count, so such an index, like -1, appends
		// instead.
		if (index < 0 || index > Main.mainLayout.getChildCount())
			Main.mainLayout.addView(panel, params);
		else
			Main.mainLayout.addView(panel, index, params);
	}

	/**
	 * Bars (confirm and recording bars) keep their own size and sit centred at the top of the
	 * screen, clear of the sub toolbar at the bottom.
	 */
	private void addBar(View bar, int index) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// For example, a ratio of 1.5 gives 30 px below the top edge.
		params.topMargin = (int) (20 * scaledRatio);
		if (index < 0 || index > Main.mainLayout.getChildCount())
			Main.mainLayout.addView(bar, params);
		else
			Main.mainLayout.addView(bar, index, params);
	}

	/**
	 * Takes the panel off the main layout and returns where it was (-1 when it was not there).
	 */
	private int removePanel(View panel) {
		int index = -1;
		// The panel is taken off any parent, but an index is returned only when that parent is
		// mainLayout.
		if (panel.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) panel.getParent();
			if (parent == Main.mainLayout)
				index = parent.indexOfChild(panel);
			parent.removeView(panel);
		}
		return index;
	}
}
