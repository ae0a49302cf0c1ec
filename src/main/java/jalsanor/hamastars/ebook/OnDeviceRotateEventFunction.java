/*
 * Re-lays out overlay views after the screen changes, using the new size read from
 * Config.ScreenWidth and Config.ScreenHeight. onDeviceRotateEventFunction calls adjustView.
 * adjustView walks the views held by Main.controller and its teachingCloudController and
 * goezbController, plus Main.main.countingDownView, and skips views that are null. Depending on
 * the view, it resizes it in place, re-initialises it, or rebuilds it through InitialLayoutView.
 * bringToFront calls run top to bottom, so a view raised later ends above one raised earlier;
 * visible dialogs and then exitConfirmView are raised last.
 */
package jalsanor.hamastars.ebook;

import android.view.View;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.WhiteBoardObject.HyperLinkObject;

public class OnDeviceRotateEventFunction {

	public static void onDeviceRotateEventFunction() {
		adjustView();

		HyperLinkObject hyperLinkObject = Main.hyperLinkObjectWithYoutbePlayer;
	}

	/**
	 * Expects Config.ScreenWidth and ScreenHeight to already hold the new size. Main.controller
	 * must be non-null, because most blocks use it without a check.
	 */
	public static void adjustView() {

		// The shared-message input is resized and raised, so it stays above views that are later
		// resized without being raised.
		if (Main.controller.inputSharedMessageLayout != null) {
			Main.controller.inputSharedMessageLayout.setSize();
			Main.controller.inputSharedMessageLayout.bringToFront();
		}
		if (Main.controller.socialShareChoiceView != null) {
			Main.controller.socialShareChoiceView.setSize();
		}
		if (Main.controller.socialShareChoiceView != null) {
			Main.controller.socialShareChoiceView.setSize();
		}
		if (Main.controller.webSearchDialogView != null) {
			Main.controller.webSearchDialogView.setSize();
		}
		// Replaced as a whole through the InitialLayoutView singleton instead of being resized,
		// and done whether or not it is visible.
		if (Main.controller.subScreenshotConfirmLayout != null) {// 因subScreenshotConfirmLayout需要因應畫面切換而跟著調整大小
			InitialLayoutView.getSelf().replaceSubScreenshotConfirmLayout();
		}
		// The size is set before resetLocation, so the location is worked out from the new
		// dimensions; the container, not the engine, is raised.
		if (Main.controller.searchEngine != null) {// searchEngine需要因應畫面切換而重設位置
			Main.controller.searchEngine.setScreenSize(Config.ScreenWidth,
					Config.ScreenHeight);
			Main.controller.searchEngine.resetLocation();
			Main.controller.searchEngineContainer.bringToFront();
			
		}
		// This and the following blocks pass the new size before calling setSize, so setSize sees
		// current dimensions.
		if (Main.controller.subtitleView != null) {// subtitleView需要因應畫面切換而跟著調整大小
			Main.controller.subtitleView.setScreenSize(Config.ScreenWidth,
					Config.ScreenHeight);
			Main.controller.subtitleView.setSize();
			Main.controller.subtitleView.bringToFront();
		}
		if (Main.controller.saveView2 != null) {// 因save2需要因應畫面切換而跟著調整大小
			Main.controller.saveView2.setScreenSize(Config.ScreenWidth,
					Config.ScreenHeight);
			Main.controller.saveView2.setSize();
		}
		if (Main.controller.editBoardView != null) {// editBoardView也要跟著調整大小
			Main.controller.editBoardView.setScreenSize(Config.ScreenWidth,
					Config.ScreenHeight);
			Main.controller.editBoardView.setSize();
		}
		if (Main.controller.taiwanAtoZQRCodeView != null) {// 因taiwanAtoZQRCodeView需要因應畫面切換而跟著調整大小
			Main.controller.taiwanAtoZQRCodeView.setScreenSize(
					Config.ScreenWidth, Config.ScreenHeight);
			Main.controller.taiwanAtoZQRCodeView.setSize();
			Main.controller.taiwanAtoZQRCodeView.bringToFront();
		}
		// The sub toolbar is rebuilt only while visible; a hidden one keeps its earlier layout.
		if (Main.controller.subToolBarView != null
				&& Main.controller.subToolBarView.getVisibility() == View.VISIBLE) {
			InitialLayoutView.getSelf().replaceSubToolBarView();

		}
		if (Main.controller.musicRecordingLayout != null
				&& Main.controller.musicRecordingLayout.getVisibility() == View.VISIBLE) {// 因musicRecordingLayout需要因應畫面切換而跟著調整大小
			InitialLayoutView.getSelf().replaceMusicRecordingLayout();
		}
		// Like the next block, resizes only while visible and passes no new size first.
		if (Main.controller.paletteView != null
				&& Main.controller.paletteView.getVisibility() == View.VISIBLE) {// 因paletteView需要因應畫面切換而跟著調整大小
			Main.controller.paletteView.setSize();
		}
		if (Main.controller.localNoteListView != null
				&& Main.controller.localNoteListView.getVisibility() == View.VISIBLE) {// 因localNoteListView需要因應畫面切換而跟著調整大小
			Main.controller.localNoteListView.setSize(false);
		}
		// Both the full and the minimised countdown layouts are re-initialised, but only when the
		// full layout is visible.
		if (Main.controller.countingDownLayout != null
				&& Main.controller.countingDownLayout.getVisibility() == View.VISIBLE) {// 因countingDownLayout需要因應畫面切換而跟著調整大小
			Main.controller.countingDownLayout.initial(Config.ScreenWidth,
					Config.ScreenHeight);
			Main.controller.countingDownMinLayout.initial(Config.ScreenWidth,
					Config.ScreenHeight);
		}
		// Follows the same pattern: the minimised exam view is re-initialised together with the
		// full one, gated only by the full view's visibility.
		if (Main.controller.examRevisedView != null
				&& Main.controller.examRevisedView.getVisibility() == View.VISIBLE) {// 因examRevisedView需要因應畫面切換而跟著調整大小
			Main.controller.examRevisedView.initial(Config.ScreenWidth,
					Config.ScreenHeight);
			Main.controller.examRevisedMinView.initial(Config.ScreenWidth,
					Config.ScreenHeight);
		}
		if (Main.controller.noteSelectListView != null
				&& Main.controller.noteSelectListView.getVisibility() == View.VISIBLE) {// 因noteSelectListView需要因應畫面切換而跟著調整大小
			Main.controller.noteSelectListView.setScreenSize(
					Config.ScreenWidth, Config.ScreenHeight);
			Main.controller.noteSelectListView.setSize();
		}
		// This countdown view belongs to Main.main, not to the controller.
		if (Main.main.countingDownView != null
				&& Main.main.countingDownView.getVisibility() == View.VISIBLE) {

			Main.main.countingDownView.setSize();
		}
		// Teaching-cloud views receive the new size whenever they exist, even when hidden, but are
		// resized and raised only when visible.
		if (Main.controller.teachingCloudController != null
				&& Main.controller.teachingCloudController.questionTypesView != null) {

			Main.controller.teachingCloudController.questionTypesView
					.setScreenWidthHeight(Config.ScreenWidth,
							Config.ScreenHeight);
			if (Main.controller.teachingCloudController.questionTypesView
					.getVisibility() == View.VISIBLE) {
				Main.controller.teachingCloudController.questionTypesView
						.setSize();
				Main.controller.teachingCloudController.questionTypesView
						.bringToFront();
			}
		}
		if (Main.controller.teachingCloudController != null
				&& Main.controller.teachingCloudController.questionBaseChoiceView != null) {

			Main.controller.teachingCloudController.questionBaseChoiceView
					.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			if (Main.controller.teachingCloudController.questionBaseChoiceView
					.getVisibility() == View.VISIBLE) {
				Main.controller.teachingCloudController.questionBaseChoiceView
						.setSize();
				Main.controller.teachingCloudController.questionBaseChoiceView
						.bringToFront();
			}
		}
		if (Main.controller.teachingCloudController != null
				&& Main.controller.teachingCloudController.setAnswerView != null) {

			Main.controller.teachingCloudController.setAnswerView
					.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			if (Main.controller.teachingCloudController.setAnswerView
					.getVisibility() == View.VISIBLE) {
				Main.controller.teachingCloudController.setAnswerView
						.setSize();
				Main.controller.teachingCloudController.setAnswerView
						.bringToFront();
			}
		}
		if (Main.controller.teachingCloudController != null
				&& Main.controller.teachingCloudController.studentAnswerStateView != null) {

			Main.controller.teachingCloudController.studentAnswerStateView
					.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			if (Main.controller.teachingCloudController.studentAnswerStateView
					.getVisibility() == View.VISIBLE) {
				Main.controller.teachingCloudController.studentAnswerStateView
						.setSize();
				Main.controller.teachingCloudController.studentAnswerStateView
						.bringToFront();
			}
		}
		if (Main.controller.teachingCloudController != null
				&& Main.controller.teachingCloudController.shortTextAnswerView != null) {

			Main.controller.teachingCloudController.shortTextAnswerView
					.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			if (Main.controller.teachingCloudController.shortTextAnswerView
					.getVisibility() == View.VISIBLE) {
				Main.controller.teachingCloudController.shortTextAnswerView
						.setSize();
				Main.controller.teachingCloudController.shortTextAnswerView
						.bringToFront();
			}
		}
		// This confirm view gets no setScreenSize call; it is only resized and raised, and only
		// while visible.
		if (Main.controller.teachingCloudController != null
				&& Main.controller.teachingCloudController.startAnswerConfirmView != null
				&& Main.controller.teachingCloudController.startAnswerConfirmView
						.getVisibility() == View.VISIBLE) {

			Main.controller.teachingCloudController.startAnswerConfirmView
					.setSize();
			Main.controller.teachingCloudController.startAnswerConfirmView
					.bringToFront();
		}
		if (Main.controller.teachingCloudController != null
				&& Main.controller.teachingCloudController.observeStudentAnswerView != null) {

			Main.controller.teachingCloudController.observeStudentAnswerView
					.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			if (Main.controller.teachingCloudController.observeStudentAnswerView
					.getVisibility() == View.VISIBLE) {
				Main.controller.teachingCloudController.observeStudentAnswerView
						.setSize();
				Main.controller.teachingCloudController.observeStudentAnswerView
						.bringToFront();
			}
		}
		// Each goezb view is resized only while visible, without being given a new size or raised.
		if (Main.controller.goezbController != null
				&& Main.controller.goezbController.boardStyleManagementView != null
				&& Main.controller.goezbController.boardStyleManagementView
						.getVisibility() == View.VISIBLE) {
			Main.controller.goezbController.boardStyleManagementView
					.setSize();
		}

		if (Main.controller.goezbController != null
				&& Main.controller.goezbController.interactiveObjectTypeSelectionView != null
				&& Main.controller.goezbController.interactiveObjectTypeSelectionView
						.getVisibility() == View.VISIBLE) {
			Main.controller.goezbController.interactiveObjectTypeSelectionView
					.setSize();
		}
		if (Main.controller.goezbController != null
				&& Main.controller.goezbController.dialogFrameSelectionView != null
				&& Main.controller.goezbController.dialogFrameSelectionView
						.getVisibility() == View.VISIBLE) {
			Main.controller.goezbController.dialogFrameSelectionView
					.setSize();
		}
		if (Main.controller.goezbController != null
				&& Main.controller.goezbController.materialLibrarySelectionView != null
				&& Main.controller.goezbController.materialLibrarySelectionView
						.getVisibility() == View.VISIBLE) {
			Main.controller.goezbController.materialLibrarySelectionView
					.setSize();
		}
		if (Main.controller.goezbController != null
				&& Main.controller.goezbController.stampSelectionView != null
				&& Main.controller.goezbController.stampSelectionView
						.getVisibility() == View.VISIBLE) {
			Main.controller.goezbController.stampSelectionView.setSize();
		}
		if (Main.controller.goezbController != null
				&& Main.controller.goezbController.slideShowObjectSettingView != null
				&& Main.controller.goezbController.slideShowObjectSettingView
						.getVisibility() == View.VISIBLE) {
			Main.controller.goezbController.slideShowObjectSettingView
					.setSize();
		}

		// The text input views come after the editing panels, so raising them puts them above
		// those panels.
		if (Main.controller != null
				&& Main.controller.textInputView != null&& Main.controller.textInputView.getVisibility() == View.VISIBLE) {
			Main.controller.textInputView.setSize();
			Main.controller.textInputView.bringToFront();
		}
		if (Main.controller != null
				&& Main.controller.annotationTextInputView != null
				&& Main.controller.annotationTextInputView.getVisibility() == View.VISIBLE) {
			Main.controller.annotationTextInputView.setSize();
			Main.controller.annotationTextInputView.bringToFront();
		}
		// The text whiteboard is only raised, not resized.
		if (Main.controller != null
				&& Main.controller.textWhiteBoardView != null&& Main.controller.textWhiteBoardView.getVisibility() == View.VISIBLE) {
			Main.controller.textWhiteBoardView.bringToFront();
		}
		// Visible dialogs are raised in list order, so the last visible entry in dialogView ends
		// on top of the other dialogs; hidden ones are left alone.
		for(int i=0;i<Main.controller.dialogView.size();i++){
			if (Main.controller.dialogView.get(i).getVisibility() == View.VISIBLE)
				Main.controller.dialogView.get(i).bringToFront();
		}
		// Raised whenever it exists, visible or not, and last, so it ends above every other view
		// handled here.
		if (Main.controller.exitConfirmView != null)
			Main.controller.exitConfirmView.bringToFront();

	}
}
