/*
 * A teaching-cloud student panel. Each show or refresh clears the previous exam and picture,
 * disables answering and asks Qaservice for the current exam. examDataHandler then writes the type
 * and answered state, enables answering only when the exam has not been answered, and starts a
 * background download of the question picture, which imageHandler displays. The answer button
 * passes the exam data and the picture to openAnswerView; the picture is null if it has not
 * arrived yet.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TeachingCloud.TeachingCloudController;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.Qaservice;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 課中答題(學生)：顯示老師目前出的題目、題型與自己是否已作答，「作答」開啟該題型的作答畫面
 * (TeachingCloudController.openAnswerView)。作答送出後由作答畫面把這裡收起。
 *
 * Each show asks the server again (Qaservice.GetCurrentExamData) and downloads the question
 * picture.
 */
public class LesssonAnswerView extends TeachingCloudPanel {
	private ImageView questionImage;
	private TextView stateView;
	private View answerButton;

	private HashMap<String, String> examData = null;
	private Bitmap questionBitmap = null;

	public LesssonAnswerView(Context context) {
		super(context, Utility.getString("courseAnswer", "課中答題"));
		maxBoxWidth = 800;
		stateView = createText("", 20);
		content.addView(stateView);
		questionImage = new ImageView(context);
		questionImage.setAdjustViewBounds(true);
		content.addView(questionImage);

		answerButton = addButton(buttonBar, Utility.getString("startAnswer", "作答"), 120, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing until examDataHandler has stored the exam data.
				if (examData != null)
					Main.controller.teachingCloudController.openAnswerView(examData, questionBitmap);
			}
		});
		addButton(buttonBar, Utility.getString("refresh", "重新整理"), 120, new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadExam();
			}
		});
		setSize();
	}

	@Override
	public void show() {
		super.show();
		loadExam();
	}

	@Override
	public void setSize() {
		super.setSize();
		// 題目圖片 4:3，高度不超過畫面的一半
		int imageHeight = screenHeight / 2;
		// For example, a 1200 px tall screen gives an 800x600 picture area.
		questionImage.setLayoutParams(new LinearLayout.LayoutParams(imageHeight * 4 / 3, imageHeight));
	}

	private void loadExam() {
		// These fields are cleared first, so a failed request cannot leave an older exam's data or
		// picture available for answering.
		examData = null;
		questionBitmap = null;
		questionImage.setImageBitmap(null);
		answerButton.setEnabled(false);
		stateView.setText(Utility.getString("onProcessing", "處理中"));
		new Qaservice(context).GetCurrentExamData(GlobalSetting.Account, GlobalSetting.PassWord, TeachingCloudController.getExamName(),
				GlobalSetting.teachingCloudClassID, examDataHandler);
	}

	private Handler examDataHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// Any result other than 1 counts as no exam. The answer button stays disabled because
			// loadExam has already disabled it.
			if (msg.what != 1) {
				stateView.setText(Utility.getString("noExam", "目前沒有進行中的測驗"));
				return true;
			}
			final HashMap<String, String> data = (HashMap<String, String>) msg.obj;
			examData = data;
			// The comparison ignores case. A missing Answered key gives null, which counts as not
			// answered.
			boolean isAnswered = "true".equalsIgnoreCase(data.get("Answered"));
			stateView.setText(TeachingCloudController.getQuestionTypeName(TeachingCloudController.getQuestionType(data)) + "  "
					+ (isAnswered ? Utility.getString("answered", "已作答") : Utility.getString("notAnswered", "尚未作答")));
			answerButton.setEnabled(!isAnswered);

			final String imageUrl = data.get("ImageUrl");
			// Without a picture URL no download starts, and questionBitmap stays null.
			if (imageUrl != null && !imageUrl.equals("")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The download runs off the UI thread. The result goes to imageHandler,
						// whose Handler was built on the looper of the thread that created this
						// view.
						Message message = new Message();
						message.obj = FileOperation.getUrlBitMap(imageUrl);
						imageHandler.sendMessage(message);
					}
				}).start();
			}
			return true;
		}
	});

	private Handler imageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A null object means the download returned no picture. A null examData means a newer
			// loadExam has cleared the panel and its data has not arrived yet, so this picture is
			// dropped.
			if (msg.obj != null && examData != null) {
				questionBitmap = (Bitmap) msg.obj;
				questionImage.setImageBitmap(questionBitmap);
			}
			return true;
		}
	});
}
