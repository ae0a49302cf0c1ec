/*
 * Runs the classroom quiz for both the teacher and the student. Teacher calls put a picture on a
 * drawable whiteboard and upload it as an exam. Student calls fetch the current exam and open the
 * answer view of its type. Each server call goes through Qaservice with a Handler callback in
 * which msg.what == 1 means success. Those Handlers use the calling thread's looper, so the
 * methods must be called from a thread that has a looper, such as the UI thread. Both boards are
 * created once, share one boardContainer over blockingView, and are only hidden afterwards; the
 * cover goes away only when no board is showing. currentExamID, currentQuestionType and
 * currentOptionCount change after a successful upload, when results are fetched (ID only), and
 * when a student opens an exam.
 */
package jalsanor.hamastars.ebook.TeachingCloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.Record.RecordData;
import jalsanor.hamastars.ebook.TeachingCloud.View.LesssonAnswerView;
import jalsanor.hamastars.ebook.TeachingCloud.View.ObserveStudentAnswerView;
import jalsanor.hamastars.ebook.TeachingCloud.View.QuestionBaseChoiceView;
import jalsanor.hamastars.ebook.TeachingCloud.View.QuestionTypesView;
import jalsanor.hamastars.ebook.TeachingCloud.View.SetAnswerView;
import jalsanor.hamastars.ebook.TeachingCloud.View.ShortTextAnswerView;
import jalsanor.hamastars.ebook.TeachingCloud.View.StartAnswerConfirmView;
import jalsanor.hamastars.ebook.TeachingCloud.View.StudentAnswerStateView;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.Qaservice;
import jalsanor.hamastars.ebook.Web.WebViewForAlertInform;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.QuestionType;
import jalsanor.hamastars.ebook.utility.GlobalSetting.TeachingCloudLoginType;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 教學雲隨堂測驗：老師出題、學生作答、觀看結果(Controller 在教學雲版本、非編輯模式時建立)。
 *
 * Teacher (toolbar 隨堂測驗 sub toolbar):
 * <ul>
 * <li>即時出題 buildScreenShotQuestionView / 題庫選題 questionBaseChoiceView: the page becomes the
 * question on a whiteboard (whiteBoardView, an ImageSection the teacher can draw on, over
 * blockingView, which keeps the page below from being touched). The 白板 button switches its
 * background between that picture (screenshot) and a blank board.</li>
 * <li>題目送出 questionTypesView → setAnswerView (option count of choice questions) →
 * startAnswerConfirmView → sendQuestion: the whiteboard picture goes to the server as the new
 * exam (Qaservice.UploadQuestion); studentAnswerStateView then shows who has not answered.</li>
 * <li>公佈答案 MultiSelectionAnswerView(isSolution); 測驗結果/觀看解答 watchExamResultButton:
 * the result page in observeStudentAnswerView. 取消測驗 closeWhiteBoard.</li>
 * </ul>
 * Student: 隨堂作答 checkStudentHasAnswered and 課中答題 showLessonAnswerView fetch the current exam
 * (Qaservice.GetCurrentExamData) and open the answer view of its type: MultiSelectionAnswerView
 * (是非、單選、複選), shortTextAnswerView (簡答) or screenShotAnswerImageSection (截圖作答: the student
 * draws on the question picture, 上傳 uploadScreenShotAnswer sends it). 問題便條 questionNote sends
 * a question to the teacher. The group discussion upload asks the student's group first
 * (getUserGroupDataHandler).
 * <p>
 * An exam belongs to the book (getExamName) and the class GlobalSetting.teachingCloudClassID.
 */
public class TeachingCloudController {
	/**
	 * Tag for the DebugMessage log in openAnswerView.
	 */
	private static final String DEV = "TeachingCloudController";
	/** indexOfImageSection keys the two boards use while they are built (no page has them) */
	private static final int WHITE_BOARD_INDEX = -1;
	/**
	 * Kept apart from the whiteboard's key, so the two boards never share an index entry.
	 */
	private static final int SCREENSHOT_ANSWER_INDEX = -2;

	/**
	 * Used for every view, toast, dialog and Qaservice call, and as the source of the main looper
	 * for the image download.
	 */
	private Context context;

	/** 出題白板 */
	public ImageSection whiteBoardView = null;
	/** 學生的截圖作答 */
	public ImageSection screenShotAnswerImageSection = null;
	/** 出題的畫面(白板的背景) */
	public Bitmap screenshot = null;
	/** 白板顯示時蓋住書頁 */
	public View blockingView = null;
	/**
	 * Created in showBoard on first use. It holds both boards and is resized to the current
	 * picture's proportions on every show.
	 */
	private RelativeLayout boardContainer = null;

	public QuestionTypesView questionTypesView;
	public QuestionBaseChoiceView questionBaseChoiceView;
	public SetAnswerView setAnswerView;
	public StartAnswerConfirmView startAnswerConfirmView;
	public StudentAnswerStateView studentAnswerStateView;
	public ObserveStudentAnswerView observeStudentAnswerView;
	/**
	 * Created lazily in openAnswerView, unlike the views built in the constructor.
	 */
	public ShortTextAnswerView shortTextAnswerView;

	/** 目前的測驗 */
	public String currentExamID = null;
	/**
	 * Defaults until the first upload succeeds or a student opens an exam.
	 */
	public QuestionType currentQuestionType = QuestionType.multipleChoice;
	public int currentOptionCount = 4;

	/**
	 * The six views are created here but not attached to any layout.
	 */
	public TeachingCloudController(Context context) {
		this.context = context;
		questionTypesView = new QuestionTypesView(context);
		questionBaseChoiceView = new QuestionBaseChoiceView(context);
		setAnswerView = new SetAnswerView(context);
		startAnswerConfirmView = new StartAnswerConfirmView(context);
		studentAnswerStateView = new StudentAnswerStateView(context);
		observeStudentAnswerView = new ObserveStudentAnswerView(context);
	}

	/**
	 * 教學雲的測驗名稱：書本資料夾名稱 + ".apa"
	 */
	public static String getExamName() {
		// A book folder BookA gives "BookA.apa". Every Qaservice call in this class sends this
		// name, so teacher and students reading the same book meet on the same exam.
		return Config.getCurrentBookName() + ".apa";
	}

	/**
	 * The label is localised through Utility.getString with a Chinese default. Any other type,
	 * such as none, gives an empty string.
	 */
	public static String getQuestionTypeName(QuestionType questionType) {
		switch (questionType) {
		case ox:
			return Utility.getString("oxQuestion", "是非題");
		case singleChoice:
			return Utility.getString("singleChoiceQuestion", "單選題");
		case multipleChoice:
			return Utility.getString("multipleChoiceQuestion", "複選題");
		case shortTextAnswer:
			return Utility.getString("shortTextQuestion", "簡答題");
		case screenshot:
			return Utility.getString("screenshotQuestion", "截圖作答");
		default:
			return "";
		}
	}

	/**
	 * 測驗資料(Qaservice.GetCurrentExamData)的題型
	 */
	public static QuestionType getQuestionType(HashMap<String, String> examData) {
		try {
			// The value is trimmed before parsing, so " 2 " becomes 2. A missing key (null.trim
			// throws) or a non-number gives none, which openAnswerView reports as no exam.
			return Utility.intToQuestionType(Integer.parseInt(examData.get("QuestionType").trim()));
		} catch (Exception e) {
			return QuestionType.none;
		}
	}

	/**
	 * Three login types count as teacher, and every other type takes the student paths.
	 */
	private static boolean isTeacher() {
		return GlobalSetting.teachingCloudLoginType == TeachingCloudLoginType.Teacher
				|| GlobalSetting.teachingCloudLoginType == TeachingCloudLoginType.SchoolManager
				|| GlobalSetting.teachingCloudLoginType == TeachingCloudLoginType.SystemManager;
	}

	private boolean checkClassID() {
		// -1 means no class has been chosen. sendQuestion stops on it, and so does the teacher's
		// result view; students skip this check.
		if (GlobalSetting.teachingCloudClassID == -1) {
			new ToastMsg(context, "班級代碼錯誤, 請先至APP首頁點選設定按鈕指定班級");
			return false;
		}
		return true;
	}

	//#region 出題白板

	/**
	 * 即時出題：以目前書頁的畫面出題
	 */
	public void buildScreenShotQuestionView() {
		showQuestionWhiteBoard(Main.controller.getMotherboardContainerBitmap());
	}

	/**
	 * 以一張圖出題：圖放在白板上，老師可以再畫上標註
	 */
	public void showQuestionWhiteBoard(Bitmap questionBitmap) {
		// Kept so sendQuestion can fall back to it when the board has not been laid out yet.
		screenshot = questionBitmap;
		// The board is built once; later questions only change its size and background.
		if (whiteBoardView == null)
			whiteBoardView = createBoard(WHITE_BOARD_INDEX);
		showBoard(whiteBoardView, screenshot);
	}

	/**
	 * 關閉白板(取消測驗)
	 */
	public void closeWhiteBoard() {
		hideBoard(whiteBoardView);
		// The board stays built for the next question; only its visibility and the picture are
		// dropped.
		screenshot = null;
	}

	/**
	 * A board is an ImageSection without a page, like the group discussion board
	 * (Controller.buidGroupDiscuss): the current page's section data without its picture.
	 */
	@SuppressWarnings("unchecked")
	private ImageSection createBoard(int index) {
		// HashMap.clone is shallow, so removing ImageFileName from the copy leaves the page's own
		// section data as it was.
		HashMap<String, Object> dictionary = (HashMap<String, Object>) Main.controller.currentProcedureSlice().sectionDictionary.clone();
		dictionary.remove("ImageFileName");
		ImageSection board = new ImageSection(context, dictionary, new ArrayList<HashMap<String, Object>>(), new ArrayList<HashMap<String, Object>>(),
				new ArrayList<HashMap<String, Object>>(), new HashMap<String, Object>(), new HashMap<String, RecordData>(), null, index, null);
		// The board belongs to no page, so the page index must not find it.
		if (Main.controller.indexOfImageSection.get(Integer.valueOf(index)) == board)
			Main.controller.indexOfImageSection.remove(Integer.valueOf(index));
		return board;
	}

	/**
	 * The board is centred with the picture's proportions, as large as the screen allows, over
	 * blockingView; the toolbars stay above it.
	 */
	private void showBoard(ImageSection board, Bitmap background) {
		// The cover is built once. Its listener returns true for every touch, so touches never
		// reach the page under it.
		if (blockingView == null) {
			blockingView = new View(context);
			blockingView.setBackgroundColor(Color.argb(160, 0, 0, 0));
			blockingView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		if (boardContainer == null)
			boardContainer = new RelativeLayout(context);

		// Attached only on the first show; later shows only make it visible again.
		if (blockingView.getParent() == null)
			Main.mainLayout.addView(blockingView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		int width = Config.ScreenWidth;
		int height = Config.ScreenHeight;
		// Fit the picture inside the screen at its own proportions. Example: a 1280×800 screen and
		// a 1000×1000 picture give 1280·1000 > 800·1000, so the width becomes 800·1000/1000 = 800
		// and the board is 800×800. The products are compared as long so large sizes cannot
		// overflow int. With no usable picture the board fills the screen.
		if (background != null && background.getWidth() > 0 && background.getHeight() > 0) {
			if ((long) width * background.getHeight() > (long) height * background.getWidth())
				width = height * background.getWidth() / background.getHeight();
			else
				height = width * background.getHeight() / background.getWidth();
		}
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A container already attached only gets new params, because each picture may need a
		// different size.
		if (boardContainer.getParent() == null)
			Main.mainLayout.addView(boardContainer, containerParams);
		else
			boardContainer.setLayoutParams(containerParams);

		// Every other child is hidden, so only one board shows at a time, for example the
		// whiteboard while the student's answer board is hidden.
		for (int i = boardContainer.getChildCount() - 1; i >= 0; i--) {
			if (boardContainer.getChildAt(i) != board)
				boardContainer.getChildAt(i).setVisibility(View.GONE);
		}
		// A View can have only one parent, and addView throws if the child still has one, so the
		// board is removed from any other parent first.
		if (board.getParent() != boardContainer) {
			if (board.getParent() != null)
				((ViewGroup) board.getParent()).removeView(board);
			boardContainer.addView(board, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		board.reScaling(width, height);
		// Without a picture the board is a blank white sheet.
		if (background != null)
			board.setBackground(new BitmapDrawable(null, background));
		else
			board.setBackgroundColor(Color.WHITE);

		blockingView.setVisibility(View.VISIBLE);
		boardContainer.setVisibility(View.VISIBLE);
		board.setVisibility(View.VISIBLE);
		// This order puts the board over the cover, and then the toolbars over both, so the
		// toolbars stay usable while a board is shown.
		blockingView.bringToFront();
		boardContainer.bringToFront();
		if (Main.controller.toolBarFlipper != null)
			Main.controller.toolBarFlipper.bringToFront();
		if (Main.controller.subToolBarView != null)
			Main.controller.subToolBarView.bringToFront();
		// The drawing tool in use goes on the board.
		Main.controller.adjustTouchState();
	}

	/**
	 * The shared cover and container are hidden only when neither board is still visible. The
	 * book's touch state is cleared on every call.
	 */
	private void hideBoard(ImageSection board) {
		if (board != null)
			board.setVisibility(View.GONE);
		boolean isAnyBoardShown = (whiteBoardView != null && whiteBoardView.getVisibility() == View.VISIBLE)
				|| (screenShotAnswerImageSection != null && screenShotAnswerImageSection.getVisibility() == View.VISIBLE);
		if (!isAnyBoardShown) {
			if (boardContainer != null)
				boardContainer.setVisibility(View.GONE);
			if (blockingView != null)
				blockingView.setVisibility(View.GONE);
		}
		Utility.clearBookTouchState();
	}

	//#endregion

	//#region 老師：送出題目、作答狀況、結果

	/**
	 * 送出題目：白板上的畫面(沒有白板時用目前的書頁)上傳為新的測驗
	 * @param optionCount 選項數；簡答與截圖作答為 0
	 */
	public void sendQuestion(final QuestionType questionType, final int optionCount) {
		if (!checkClassID())
			return;
		Bitmap questionBitmap;
		// The picture comes from the first source that exists: the visible, laid out whiteboard
		// with the teacher's marks; then the stored screenshot; then the live page.
		if (whiteBoardView != null && whiteBoardView.getVisibility() == View.VISIBLE && whiteBoardView.getWidth() > 0)
			questionBitmap = FileOperation.loadBitmapFromView(whiteBoardView, whiteBoardView.getWidth(), whiteBoardView.getHeight());
		else if (screenshot != null)
			questionBitmap = screenshot;
		else
			questionBitmap = Main.controller.getMotherboardContainerBitmap();
		byte[] picture = FileOperation.Bitmap2Bytes(questionBitmap, Bitmap.CompressFormat.JPEG);

		new Qaservice(context).UploadQuestion(GlobalSetting.Account, GlobalSetting.PassWord, getExamName(), GlobalSetting.teachingCloudClassID,
				questionType.ordinal(), optionCount, picture, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.what == 1) {
							// The current exam and its type change only when the upload succeeds.
							// msg.obj is taken as the new exam ID.
							currentExamID = String.valueOf(msg.obj);
							currentQuestionType = questionType;
							currentOptionCount = optionCount;
							new ToastMsg(context, Utility.getString("topicDeliverSuccessfully", "題目送出成功!"));
							studentAnswerStateView.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
							studentAnswerStateView.show(currentExamID);
						} else {
							new ToastMsg(context, Utility.getString("uploadFailed", "上傳失敗"));
						}
						return true;
					}
				}));
	}

	/**
	 * 測驗結果：老師看全班的作答，學生看解答與自己的作答
	 */
	public void watchExamResultButton() {
		// Only a teacher needs a class here; a student's request goes ahead without one.
		if (isTeacher() && !checkClassID())
			return;
		new Qaservice(context).GetCurrentExamID(GlobalSetting.Account, GlobalSetting.PassWord, getExamName(), GlobalSetting.teachingCloudClassID,
				new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.what != 1) {
							new ToastMsg(context, Utility.getString("viewResultsFail", "無法取得結果"));
							return true;
						}
						currentExamID = String.valueOf(msg.obj);
						observeStudentAnswerView.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
						observeStudentAnswerView.show(getExamResultUrl(currentExamID));
						return true;
					}
				}));
	}

	/**
	 * {HOST_URL}LearningRecord/html/Exam_Reply.aspx?ExamID=..&(Teacher|Student)=..&v=m, through
	 * singlesignon.aspx after a login (as the group discussion result page)
	 */
	private String getExamResultUrl(String examID) {
		String role = isTeacher() ? "Teacher" : "Student";
		String page = Config.HOST_URL + "LearningRecord/html/Exam_Reply.aspx?ExamID=" + examID + "&" + role + "=" + GlobalSetting.Account + "&v=m";
		// Without a login the result page is opened directly.
		if (!GlobalSetting.isLogIn)
			return page;
		// Each & becomes %26, so the result page's own parameters stay inside ToURL instead of
		// becoming parameters of singlesignon.aspx. For example, ExamID=5&Student=s1 becomes
		// ExamID=5%26Student=s1.
		String toUrl = page.replace("&", "%26");
		return Config.HOST_URL + "singlesignon.aspx?UserID=" + GlobalSetting.Account + "&sPWD=" + CipherUtility.getEncodePassword(GlobalSetting.PassWord)
				+ "&ToURL=" + toUrl + Main.controller.langParam;
	}

	//#endregion

	//#region 學生：作答

	/**
	 * 隨堂作答：取得目前的測驗，已作答時提示，否則開啟作答畫面。截圖作答進行中時收起它。
	 */
	public void checkStudentHasAnswered() {
		// The button acts as a toggle: an answer board already showing is hidden and nothing is
		// fetched.
		if (screenShotAnswerImageSection != null && screenShotAnswerImageSection.getVisibility() == View.VISIBLE) {
			hideBoard(screenShotAnswerImageSection);
			return;
		}
		new Qaservice(context).GetCurrentExamData(GlobalSetting.Account, GlobalSetting.PassWord, getExamName(), GlobalSetting.teachingCloudClassID,
				new Handler(new Handler.Callback() {
					@SuppressWarnings("unchecked")
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.what != 1) {
							new ToastMsg(context, Utility.getString("noExam", "目前沒有進行中的測驗"));
							return true;
						}
						final HashMap<String, String> examData = (HashMap<String, String>) msg.obj;
						// A missing Answered key counts as not answered, because
						// "true".equalsIgnoreCase(null) is false.
						if ("true".equalsIgnoreCase(examData.get("Answered"))) {
							new ToastMsg(context, Utility.getString("answered", "已作答"));
							return true;
						}
						loadQuestionAndOpen(examData);
						return true;
					}
				}));
	}

	/**
	 * 課中答題：顯示或收起目前的題目
	 */
	public void showLessonAnswerView() {
		// Stored on Main.controller so later calls reuse the same view, and each call toggles it.
		if (Main.controller.lesssonAnswerView == null)
			Main.controller.lesssonAnswerView = new LesssonAnswerView(context);
		LesssonAnswerView lesssonAnswerView = Main.controller.lesssonAnswerView;
		if (lesssonAnswerView.getVisibility() == View.VISIBLE) {
			lesssonAnswerView.hide();
		} else {
			lesssonAnswerView.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			lesssonAnswerView.show();
		}
	}

	private void loadQuestionAndOpen(final HashMap<String, String> examData) {
		final String imageUrl = examData.get("ImageUrl");
		// The question picture is downloaded off the UI thread. A missing or empty ImageUrl gives
		// a null picture, and the answer view still opens.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.obj = (imageUrl != null && !imageUrl.equals("")) ? FileOperation.getUrlBitMap(imageUrl) : null;
				// This Handler is bound to the main looper, so openAnswerView runs on the UI
				// thread even though it is posted from the worker thread.
				new Handler(context.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						openAnswerView(examData, (Bitmap) msg.obj);
						return true;
					}
				}).sendMessage(message);
			}
		}).start();
	}

	/**
	 * 依題型開啟作答畫面
	 * @param questionBitmap 題目圖片；取不到時為 null
	 */
	public void openAnswerView(HashMap<String, String> examData, Bitmap questionBitmap) {
		currentExamID = examData.get("ExamID");
		currentQuestionType = getQuestionType(examData);
		try {
			// A missing or malformed OptionCount falls back to 4.
			currentOptionCount = Integer.parseInt(examData.get("OptionCount").trim());
		} catch (Exception e) {
			currentOptionCount = 4;
		}
		DebugMessage.informationLog(DEV, "openAnswerView", "exam " + currentExamID + " " + currentQuestionType);

		switch (currentQuestionType) {
		case ox:
		case singleChoice:
		case multipleChoice:
			// A visible choice view is hidden first and then shown again for the new exam.
			if (Main.controller.multiSelectionAnswerView != null && Main.controller.multiSelectionAnswerView.getVisibility() == View.VISIBLE)
				Main.controller.multiSelectionAnswerView.setVisibility(View.GONE);
			Main.controller.showMultiSelectionAnswerView(false);
			break;
		case shortTextAnswer:
			if (shortTextAnswerView == null)
				shortTextAnswerView = new ShortTextAnswerView(context, Config.ScreenWidth, Config.ScreenHeight);
			// Attached to the main layout once, then resized and shown on every open.
			if (shortTextAnswerView.getParent() == null)
				Main.mainLayout.addView(shortTextAnswerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			shortTextAnswerView.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
			if (questionBitmap != null)
				shortTextAnswerView.setQuestionBitmap(questionBitmap);
			shortTextAnswerView.show();
			break;
		case screenshot:
			// The answer board is built once under its own key. showBoard puts the question
			// picture under it, or a white sheet when there is none.
			if (screenShotAnswerImageSection == null)
				screenShotAnswerImageSection = createBoard(SCREENSHOT_ANSWER_INDEX);
			showBoard(screenShotAnswerImageSection, questionBitmap);
			new ToastMsg(context, Utility.getString("screenshotAnswerHint", "請在題目上作答，完成後按上傳"));
			break;
		default:
			new ToastMsg(context, Utility.getString("noExam", "目前沒有進行中的測驗"));
			break;
		}
	}

	/**
	 * 上傳截圖作答
	 */
	public void uploadScreenShotAnswer() {
		// The board must be visible and laid out, because the upload renders it at its current
		// width and height.
		if (screenShotAnswerImageSection == null || screenShotAnswerImageSection.getVisibility() != View.VISIBLE
				|| screenShotAnswerImageSection.getWidth() <= 0) {
			new ToastMsg(context, Utility.getString("noScreenshotAnswer", "目前沒有截圖作答"));
			return;
		}
		Bitmap answerBitmap = FileOperation.loadBitmapFromView(screenShotAnswerImageSection, screenShotAnswerImageSection.getWidth(),
				screenShotAnswerImageSection.getHeight());
		byte[] picture = FileOperation.Bitmap2Bytes(answerBitmap, Bitmap.CompressFormat.JPEG);
		new Qaservice(context).uploadStudentPicAnswer(GlobalSetting.Account, GlobalSetting.PassWord, getExamName(), picture,
				new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.what == 1) {
							new ToastMsg(context, Utility.getString("uploadAnswerSuccess", "作答成功"));
							// On success the answer board and the lesson view close, and a notice
							// "Ans:" followed by the account is sent.
							hideBoard(screenShotAnswerImageSection);
							if (Main.controller.lesssonAnswerView != null && Main.controller.lesssonAnswerView.getVisibility() == View.VISIBLE)
								Main.controller.lesssonAnswerView.setVisibility(View.GONE);
							WebViewForAlertInform.getSelf(context).sendInform("Ans:" + GlobalSetting.Account);
						} else {
							new ToastMsg(context, Utility.getString("uploadAnswerFail", "作答失敗"));
						}
						return true;
					}
				}));
	}

	/**
	 * 問題便條：學生寫下問題送給老師
	 */
	public void questionNote() {
		final EditText noteEdit = new EditText(context);
		noteEdit.setMinLines(3);
		noteEdit.setHint(Utility.getString("questionNoteHint", "請輸入要問老師的問題"));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utility.getString("questionNote", "問題便條"));
		builder.setView(noteEdit);
		builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A note that is empty after trimming gets a toast and is not sent; the dialog
				// closes either way.
				String note = noteEdit.getText().toString().trim();
				if (note.equals("")) {
					new ToastMsg(context, Utility.getString("noQuestionNote", "未輸入問題"));
					return;
				}
				// The note is sent with the class ID as it stands; no class check is made here.
				new Qaservice(context).SendQuestionNote(GlobalSetting.Account, GlobalSetting.PassWord, getExamName(), GlobalSetting.teachingCloudClassID,
						note, new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								if (msg.what == 1) {
									new ToastMsg(context, Utility.getString("questionNoteSent", "問題已送出"));
									WebViewForAlertInform.getSelf(context).sendInform("Note:" + GlobalSetting.Account);
								} else {
									new ToastMsg(context, Utility.getString("uploadFailed", "上傳失敗"));
								}
								return true;
							}
						}));
			}
		});
		builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), null);
		builder.show();
	}

	/**
	 * 學生上傳分組討論結果前取得自己的小組(GroupDiscussionService.getUserGroupDataByString)，
	 * 再以組長與組名上傳(Controller.teachingCloudUploadPic)
	 */
	public Handler getUserGroupDataHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				HashMap<String, String> groupData = (HashMap<String, String>) msg.obj;
				Main.controller.teachingCloudUploadPic(groupData.get("Leader"), groupData.get("GroupName"));
			} else {
				new ToastMsg(context, Utility.getString("getGroupDataFail", "無法取得小組資料"));
			}
			return true;
		}
	});

	//#endregion
}
