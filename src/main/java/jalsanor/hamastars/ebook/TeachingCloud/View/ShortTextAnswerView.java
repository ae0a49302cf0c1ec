/*
 * Shows a full-screen overlay where a student types a short text answer to a question image and
 * submits it. The owner calls setQuestionBitmap, which also records the start time, and then show,
 * which sizes the layout through setSize, clears the text field and brings the view to the front.
 * Pressing the send image posts the answer through Qaservice. The result handler hides this
 * overlay and the lesson answer view and shows a toast. On success, when TinCan recording is on,
 * it requests the exam ID, so that studentGetExamID can upload a record stamped with startTime.
 */
package jalsanor.hamastars.ebook.TeachingCloud.View;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.TeachingCloud.WebService.Qaservice;
import jalsanor.hamastars.ebook.TinCan.QuizzeJsonObject;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.Web.WebViewForAlertInform;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.CustomEditText;

public class ShortTextAnswerView extends RelativeLayout {
	
	private static final String TAG = "ShortTextAnswerView";
	private Context context = null;
	private ProgressDialog progressDialog = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Starts from the DPI ratio in build. setSize then replaces it with the container height
	 * divided by the background image height, and every child size and margin there is multiplied
	 * by it.
	 */
	private float scaledRatio = 1f;
	
	private RelativeLayout container = null;
	private RelativeLayout questionImage = null;
	private CustomEditText answerArea = null;
	private RelativeLayout sendButton = null;
	
	/**
	 * GMT timestamp set in setQuestionBitmap. It stays empty if an answer is sent before any
	 * question image is set.
	 */
	private String startTime = "";
	
	public ShortTextAnswerView(Context context , int screenWidth, int screenHeight) {
		
		super(context);
		
		this.context = context;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(Utility.getString("onProcessing", "處理中"));
		progressDialog.setCancelable(false);
		
		// Children are created once here. setSize later edits their existing layout params, so
		// build must run before show is called.
		build();
	}
	
	public void setScreenSize(int screenWidth , int screenHeight){
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	private void build(){
		
		// Clearing children first means a repeated build does not stack duplicate views.
		removeAllViews();
		Bitmap shortTextAnswerBgBitmap = LoadAssetsImage.loadBitmap("shortTextAnswer" + File.separator + "shortTextAnswerBg.png", Bitmap.Config.ARGB_8888);
		setBackgroundDrawable(new BitmapDrawable(shortTextAnswerBgBitmap));
		// Consuming every touch stops taps from reaching the views under the overlay.
		setOnTouchListener(new OnTouchListener() {//defense touch event
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi(); 
		
		Bitmap buttonBitmap = LoadAssetsImage.loadBitmap("shortTextAnswer" + File.separator + "shortTextAnswerContainerBg.png", Bitmap.Config.ARGB_8888);
		container = new RelativeLayout(context);
		container.setBackgroundDrawable(new BitmapDrawable(buttonBitmap));
		LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(container , rlp);
		
		questionImage = new RelativeLayout(context);
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container.addView(questionImage, rlp);
		
		answerArea = new CustomEditText(context);
		answerArea.setGravity(2);
		answerArea.setBackgroundDrawable(null);
		answerArea.setHint(Utility.getString("pleaseEnterAnswer", "請輸入答案"));
		// Limits the answer to 200 characters.
		answerArea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
		// Added without params, so the container supplies default RelativeLayout.LayoutParams,
		// which setSize casts and resizes.
		container.addView(answerArea);
		
		sendButton = new RelativeLayout(context);
		Bitmap bitmap = LoadAssetsImage.loadBitmap("shortTextAnswer" + File.separator + "sendShortTextAnswerButton.png", Bitmap.Config.ARGB_8888);
		sendButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
		container.addView(sendButton);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}
	
	/**
	 * In landscape the container fills the screen height. For example, 1280x800 gives a height of
	 * 800 and a width of 800*871/768 = 907. In portrait the width follows the screen instead:
	 * 800x1280 gives a width of 800*871/1024 = 680 and a height of 680*768/871 = 599.
	 */
	public void setSize(){
		
		Bitmap bitmap = LoadAssetsImage.loadBitmap("shortTextAnswer" + File.separator + "shortTextAnswerContainerBg.png", Bitmap.Config.RGB_565);
		
		if (this.screenWidth > this.screenHeight) {
			container.getLayoutParams().height = screenHeight;
			container.getLayoutParams().width  = container.getLayoutParams().height * 871 / 768;   
				
			// Dividing by the image's own height means the fixed offsets below (750, 36, 152 and
			// so on) are measured in the background image's pixels.
			scaledRatio = container.getLayoutParams().height / (float) bitmap.getHeight();
		}
		else{	
			container.getLayoutParams().width = screenWidth * 871 / 1024;
			container.getLayoutParams().height = container.getLayoutParams().width * 768 / 871;  
				
			scaledRatio = container.getLayoutParams().height / (float) bitmap.getHeight();
		}
		
		int[] position = new int[]{ (screenWidth - container.getLayoutParams().width) / 2  , (screenHeight - container.getLayoutParams().height) / 2};
		
		bitmap = LoadAssetsImage.loadBitmap("shortTextAnswer" + File.separator + "sendShortTextAnswerButton.png", Bitmap.Config.RGB_565);
		
		RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams) sendButton.getLayoutParams();
		
		prm.width       = (int)(bitmap.getWidth() * scaledRatio);
		prm.height      = (int)(bitmap.getHeight() * scaledRatio);
		
		prm.leftMargin = (int)(750f * scaledRatio);
		prm.topMargin = (int)(36f * scaledRatio);
		
		prm = (RelativeLayout.LayoutParams) questionImage.getLayoutParams();
		
		prm.width = (int)(789f * scaledRatio);
		// The height is three quarters of the width, because of the 768/1024 factor.
		prm.height = prm.width * 768 / 1024;
		prm.topMargin = (int)(133f * scaledRatio);
		
		prm = (RelativeLayout.LayoutParams) answerArea.getLayoutParams();
		
		prm.width = (int)(590f * scaledRatio);
		prm.height = (int)(85f * scaledRatio);
		prm.leftMargin = (int)(152f * scaledRatio);
		prm.topMargin = (int)(36f * scaledRatio);
	}
	
	public void setQuestionBitmap(Bitmap bitmap){
		questionImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
		// Time is formatted in GMT with a literal Z. The java.sql.Date passed in is a
		// java.util.Date subclass, so format accepts it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		startTime = sdf.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * setSize runs first so the layout matches the latest values from setScreenSize.
	 */
	public void show(){
		setSize();
		answerArea.setText("");
		setVisibility(View.VISIBLE);
		bringToFront();
	}
	
	public void hide(){
		setVisibility(View.GONE);
	}
	
	private void send(){
		
		String answer = answerArea.getText().toString();
		
		DebugMessage.informationLog(TAG, "send", "答案字串: " + answer);
		
		// An empty field shows a toast and sends nothing. Whitespace-only text is still sent.
		if(answer.length() == 0){
			new ToastMsg(context, Utility.getString("noAnswer", "未作答"));
			return;
		}
		
		String path = Config.getTargetDirectoryPath();
		
		// Trailing slashes are stripped so that lastIndexOf finds the last folder name:
		// "/a/b/exam1/" becomes "exam1.apa".
		while (path.endsWith("/")) { // 以免資料夾名稱以/結尾
			path = path.substring(0, path.length() - 1);
		}

		String examName = path.substring(path.lastIndexOf("/") + 1, path.length()) + ".apa";//作為參數的examName必須加上".apa"
		Qaservice qaservice = new Qaservice(context);
		qaservice.uploadStudentAnswer(GlobalSetting.Account, GlobalSetting.PassWord, examName, answer , studentUploadAnswerResultHandler);
	}
	
	/**
	 * Handles the upload result: what 0 means failure and what 1 means success. Any other value
	 * only hides the views. It is built without a Looper, so it runs on the thread that created
	 * this view.
	 */
	private Handler studentUploadAnswerResultHandler = new Handler(new Handler.Callback() {// 上傳學生作答的結果
		@Override
		public boolean handleMessage(Message msg) {
			
			setVisibility(View.GONE);
			
			// The lesson answer view is hidden too, so neither overlay stays on screen after
			// submitting.
			if (Main.controller.lesssonAnswerView != null && Main.controller.lesssonAnswerView.getVisibility() == View.VISIBLE)
				Main.controller.lesssonAnswerView.setVisibility(View.GONE);

			if (msg.what == 0) {
				new ToastMsg(context, Utility.getString("uploadAnswerFail", "作答失敗"));
			}
			else if (msg.what == 1) {
				new ToastMsg(context, Utility.getString("uploadAnswerSuccess", "作答成功"));
				WebViewForAlertInform.getSelf(context).sendInform("Ans:" + GlobalSetting.Account);
				
				// The exam name is rebuilt the same way as in send, because GetCurrentExamID needs
				// it to return the ID that is used as the TinCan description.
				if (Config.TinCanRecode) {
					Qaservice qaservice = new Qaservice(context);
					String path = Config.getTargetDirectoryPath();
					
					while (path.endsWith("/")) { // 以免資料夾名稱以/結尾
						path = path.substring(0, path.length() - 1);
					}

					String examName = path.substring(path.lastIndexOf("/") + 1, path.length()) + ".apa";//作為參數的examName必須加上".apa"
					qaservice.GetCurrentExamID(GlobalSetting.Account, GlobalSetting.PassWord, examName, GlobalSetting.teachingCloudClassID, studentGetExamID);
				}
			}
			return true;
		}
	});
	
	/**
	 * On success msg.obj holds the exam ID, which is passed as both description and content. On
	 * failure it is only logged.
	 */
	private Handler studentGetExamID = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				DebugMessage.errorLog("TeachingCloudController", "getQuestionID", "Get examid fail !!");
				break;

			case 1:
				upLoadTinCanRecode("QuizAnswer" , msg.obj.toString() , msg.obj.toString());
				break;
			}
		}
	};
	
	private void upLoadTinCanRecode(String verb , String description , String content){
		
		// Creates the shared uploader on Main.controller the first time it is needed. The record
		// carries startTime, so it reflects when the question image was set rather than when the
		// answer was sent.
		if (Config.TinCanRecode) {
			if (Main.controller.tinCanUpLoader == null) {
				Main.controller.tinCanUpLoader = new TinCanUpLoader(context);
			}

			QuizzeJsonObject qo = new QuizzeJsonObject("shortTextAnswer", 4,  description, content, startTime);
			Main.controller.tinCanUpLoader.upLoadRecode(verb, qo);
		}
	}
}
