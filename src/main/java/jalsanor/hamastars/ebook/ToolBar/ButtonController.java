package jalsanor.hamastars.ebook.ToolBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ButtonSide;
import jalsanor.hamastars.ebook.utility.GlobalSetting.CurrentTouchState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.DrawColor;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlatForm;
import jalsanor.hamastars.ebook.utility.GlobalSetting.PlayState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.RecordState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenButtonState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynHostState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.ScreenSynState;
import jalsanor.hamastars.ebook.utility.GlobalSetting.TeachingCloudLoginType;
import jalsanor.hamastars.ebook.utility.UnitOperation;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.TextImageButton;

/**
 * Builds every toolbar button from the configured id lists and keeps their pressed images, layout
 * and linked panels in step. The id of each button is kept in GlobalSetting.toolBarButtonId, and
 * most other methods look buttons up through that map.
 */
public class ButtonController {
	
	String DEV = "ButtonController";
	
	private Context context;
	public TextImageButton backToMainPageButton = null;
	public TextImageButton backToBookCaseButton = null;
	public TextImageButton jumpPageButton = null;
	public TextImageButton myFavoriteButton = null;
	public TextImageButton nextPageButton = null;
	public TextImageButton prevPageButton = null;
	public TextImageButton playButton = null;
	public TextImageButton examButton = null;
	public TextImageButton operationRecordButton = null;
	public TextImageButton backgroundSoundButton = null;
	public TextImageButton importPictureButton = null;
	public TextImageButton mediaRecordingButton = null;
	public TextImageButton pasteButton = null;
	public TextImageButton textboxButton = null;
	public TextImageButton drawButton_red = null;
	public TextImageButton drawButton_black = null;
	public TextImageButton drawButton_blue = null;
	public TextImageButton eraseButton = null;
	public TextImageButton saveButton = null;
	public TextImageButton uploadButton = null;
	public TextImageButton changeNoteSourceButton = null;
	public TextImageButton searchEngineButton = null;
	public TextImageButton languageSwitchButton = null;
	public TextImageButton helpButton = null;
	public TextImageButton webSearchButton = null;
	public TextImageButton synButton = null;
	public TextImageButton reSynButton = null;//重新同步
	public TextImageButton videoSynButton = null;
	public TextImageButton takenPictureButton = null;
	public TextImageButton hideNoteButton = null;
	public TextImageButton syncWebBrowserButton = null;
	public TextImageButton paletteButton = null;
	public TextImageButton questionToolsButton = null;
	public TextImageButton answerToolsButton = null;
	public TextImageButton markHomeworkButton = null;
	public TextImageButton screenshotImageButton = null;
	public TextImageButton multiDrawingButton = null;
	public TextImageButton bookmarkImageButton = null;
	public TextImageButton cancelExamButton = null;
	public TextImageButton startGroupButton = null;	//開始討論button
	public TextImageButton groupDiscussButton = null;
	public TextImageButton examResultButton = null;
	public TextImageButton qrCodeScanButton = null;
	public TextImageButton shareScreenshotToSocialNetworkButton = null;
	public TextImageButton exportFileButton = null;
	public TextImageButton noteButton = null;
	public TextImageButton lessonAnswerButton = null;
	public TextImageButton watchResultButton = null;
	public TextImageButton uploadStudentGroupDiscussionPicButton = null;
	public TextImageButton questionBaseChoiceButton = null;
	public TextImageButton instantChoiceButton = null;
	public TextImageButton sendQuestionButton = null;
	public TextImageButton setQuestionAnswerButton = null;
	public TextImageButton startGroupDiscussButton = null;
	public TextImageButton groupDiscussResultButton = null;
	public TextImageButton screenShotAnswerButton = null;
	public TextImageButton uploadScreenShotAnswerButton = null;
	public TextImageButton questionNoteButton = null;
	public TextImageButton whiteBoardButton = null;
	public TextImageButton taiwanAtoZQRCodeButton = null;
	public TextImageButton questionnaireButton = null;
	public TextImageButton noteManagementButton = null;
	public TextImageButton saveNewNoteButton = null;
	public TextImageButton noteListButton = null;
	public TextImageButton hidePageButton = null;
	public TextImageButton annotationButton = null;
	public ImageButton littlePasteButton = null;
	public TextImageButton resetButton = null;
	public TextImageButton toolsButton = null;
	public TextImageButton textWhiteboardButton = null;
	public TextImageButton drawWhiteboardButton = null;
	public TextImageButton inputPageButton = null; 
	public TextImageButton preStepButton = null;
	public TextImageButton nextStepButton = null;
	public TextImageButton classProgressButton = null;
	public TextImageButton moveNoteButton = null;
	public TextImageButton insertButton = null;
	public TextImageButton insertFileButton = null;
	public TextImageButton teachingDataButton = null;
	public TextImageButton numberSelectionButton = null;
	public TextImageButton counterButton = null;
	public TextImageButton digitalBlackboardButton = null;
	public TextImageButton uploadNoteButton = null;
	public TextImageButton addRotationObjectButton = null;
	public TextImageButton addPictureScrollObjectButton = null;
	public TextImageButton multiPictureButton = null;
	public TextImageButton plusSliceButton = null;
	public TextImageButton minusSliceButton = null;
	public TextImageButton reEditButton = null;
	public TextImageButton materialLibraryButton = null;
	public TextImageButton stampButton = null;
	public TextImageButton dialogFrameButton = null;
	public TextImageButton addHyperlinkButton = null;
	public TextImageButton boardStyleManagementButton = null;
	public TextImageButton interactiveButton=null;
	public TextImageButton materialButton=null;
	public TextImageButton multimediaButton=null;
	public TextImageButton erasingPictureButton=null;
	public TextImageButton slideShowButton=null;
	public TextImageButton maskButton=null;
	public TextImageButton replyResultButton = null;
	public TextImageButton answerStateButton = null;

	public String returnUrl;
	private String synchronizeButtonNone;
	private String synchronizeButtonNonHostSender;
	private String synchronizeButtonNonHostReceiver;
	private String synchronizeButtonHostSender;
	private String synchronizeButtonHostReceiver;
	
	private List<TextImageButton> buttonArrayList = null;
	private List<TextImageButton> drawButtonArrayList = null;
	
	private float buttonTextSize = 15;
	
	private String typeFolderName = "";
	/**
	 * 宣告初始化button
	 * @param context
	 */
	public ButtonController(Context context){
		this.context = context;
	}
	
	public void initToolBarButtons(ToolBarButtonClickFunction toolBarButtonClickFunction) {
		DebugMessage.functionLog(DEV, "initToolBarButtons");
		buttonArrayList = new ArrayList<TextImageButton>();	
		drawButtonArrayList = new ArrayList<TextImageButton>();
		// The id map is replaced on every init, so buttons made by an earlier init are no longer
		// found by any lookup, and their fields are overwritten as new buttons are made.
		GlobalSetting.toolBarButtonId = new HashMap<TextImageButton, Integer>();

		// This must be set before any button is made, because every image path built below reads
		// it. For example, toolBarButtonVersion 2 gives paths like "toolbarbtn/type2/saveButton".
		typeFolderName = "type"+Integer.toString(GlobalSetting.toolBarButtonVersion);

		// Every list is walked, both the main one and the sub-toolbar ones. An id listed under two
		// keys makes its button twice: the field keeps the second object, while both objects stay
		// in buttonArrayList and the id map.
		for(Integer key : GlobalSetting.toolBarButtonArrays.keySet()){
			
			List<Integer> array = GlobalSetting.toolBarButtonArrays.get(key);

			for(int i = 0; i < array.size(); i++)
				newToolBarButton(array.get(i), buttonTextSize, toolBarButtonClickFunction);
		}
	}
	
	/**
	 * 設定主工具列按鈕大小與間距
	 */
	public void setToolBarButtonSize(){
		DebugMessage.functionLog(DEV, "setToolBarButtonSize");
		if(Config.platForm == PlatForm.Phone)
			Config.buttonSize = (int) (38 * CheckDeviceLayout.scaledRatioByDpi());
		else
			Config.buttonSize = (int) (80 * CheckDeviceLayout.scaledRatioByDpi());
				
		Config.topButtonGap = 1;
		Config.leftButtonGap = 1;
		
		Config.buttonNum = 0;
		// Key -1 is the main toolbar, and this line requires it to exist. Only visible main
		// buttons count toward the layout.
		for(int i = 0; i < GlobalSetting.toolBarButtonArrays.get(-1).size(); i++){			
			// Hidden ids are matched by their decimal string form, so id 5 is listed as "5".
			if(!Config.invisibleToolBarButtonList.contains(GlobalSetting.toolBarButtonArrays.get(-1).get(i).toString()))
				Config.buttonNum++;
		}
		
		// The buttons are spread over buttonColumnNum lines. For example, 10 visible buttons in 3
		// lines gives ceil(3.33) = 4 buttons per line.
		int buttonNumOfEachLine = (int) (Math.ceil((float) Config.buttonNum / Config.buttonColumnNum));
		DebugMessage.informationLog(DEV, "setToolBarButtonSize", "主工具列裡每行的按鈕數 = " + Integer.toString(buttonNumOfEachLine));
		
		TextView buttonSizeDetector = null;
		if(Config.ButtonWithText){	//設定按鍵有文字
			
			buttonTextSize = 20;
			
			buttonSizeDetector = new TextView(context);
			buttonSizeDetector.setTextSize(buttonTextSize);
			
			// The detector view is attached only so it can be measured with the real layout
			// context. It is removed again near the end of this method.
			Main.mainLayout.addView(buttonSizeDetector);
			
			int maxTextWidth = 0;
			for(TextImageButton key : GlobalSetting.toolBarButtonId.keySet()){
				
				buttonSizeDetector.setText(key.getTextView().getText());				
				
				// measure(0, 0) uses an unspecified size, so the measured width is the full
				// single-line width of the label.
				buttonSizeDetector.measure(0, 0);
				
				if(buttonSizeDetector.getMeasuredWidth() > maxTextWidth)
					maxTextWidth = buttonSizeDetector.getMeasuredWidth();
			}
			
			//測出字全排後的長度
			if(maxTextWidth > 0.85F * Config.buttonSize){
				
				// The current px size is scaled by limit / widest label and converted back to sp,
				// because setTextSize takes sp. For example, with a 68 px limit and a 100 px
				// widest label, the text shrinks to 0.68 of its size.
				buttonTextSize = UnitOperation.pixel2Sp(context, buttonSizeDetector.getTextSize() * (0.85F * Config.buttonSize / maxTextWidth));
				buttonSizeDetector.setTextSize(buttonTextSize);
			}
		}
		
		if(Config.buttonSide.equals(ButtonSide.top)){
			
			// The size before fitting is kept so the label text can be scaled by the same ratio
			// afterwards.
			int formerButtonSize = Config.buttonSize;
			
			if(Config.modifyButtonSize){
				
				// The size is fitted to the screen width and can only shrink. For example, width
				// 1000, gap 1 and 4 per line gives 999 / 4 - 1 = 248, so a size of 80 stays 80.
				Config.buttonSize = Math.min(Config.buttonSize, (Config.ScreenWidth - Config.topButtonGap) / buttonNumOfEachLine - Config.topButtonGap);				
				// The leftover width is shared out as gaps. For example, (1000 - 80 * 4) / (10 +
				// 1) = 61 px when buttonNum is 10.
				Config.topButtonGap = (Config.ScreenWidth - Config.buttonSize * buttonNumOfEachLine) / (Config.buttonNum + 1);
			}
			
			DebugMessage.informationLog(DEV, "setToolBarButtonSize", "按鈕大小 = " + Integer.toString(Config.buttonSize));
			DebugMessage.informationLog(DEV, "setToolBarButtonSize", "按鈕間距 = " + Integer.toString(Config.topButtonGap));
			
			setToolBarButtonsLocation(Config.topButtonGap);
			
			if(Config.ButtonWithText)	//設定按鍵有文字
				buttonTextSize *= (float)Config.buttonSize / formerButtonSize;
		}
		else{			
			
			// With modifyButtonSize off, the side toolbar keeps the size and gap set at the top of
			// this method.
			if(Config.modifyButtonSize){	//無論螢幕縱向或橫向，都將間距平分片面長度
				
				// This is the height each slot may take. For example, height 800, 5 per line and
				// gap 1 gives (800 - 6) / 5 = 158.8.
				float originalButtonSize = (Config.ScreenHeight - Config.leftButtonGap * (buttonNumOfEachLine + 1)) / (float)buttonNumOfEachLine;
				
				if(Config.ButtonWithText){	//設定按鍵有文字

					int buttonTextHeight;
					float buttonWidthToHeightRatio;
					
					// The detector was measured earlier and then resized to the fitted text size,
					// so it is measured again to get the current label height.
					buttonSizeDetector.measure(0, 0);
					buttonTextHeight = buttonSizeDetector.getMeasuredHeight();	//取得按鈕底下的文字高度
					// Icon plus label must fit into one slot, so both are scaled by slot / (icon +
					// label). A ratio above 1 enlarges them.
					buttonWidthToHeightRatio = originalButtonSize / (Config.buttonSize + buttonTextHeight);
					
					Config.buttonSize = (int) (Config.buttonSize * buttonWidthToHeightRatio);
					buttonTextSize *= buttonWidthToHeightRatio;
				}
				else	//設定按鍵沒有文字
					Config.buttonSize = Math.min(Config.buttonSize, (int)originalButtonSize);
				
				// For example, (800 - 80 * 5) / 6 = 66 px of gap.
				Config.leftButtonGap = (Config.ScreenHeight - Config.buttonSize * buttonNumOfEachLine) / (buttonNumOfEachLine + 1);
			}
			
			DebugMessage.informationLog(DEV, "setToolBarButtonSize", "按鈕大小 = " + Integer.toString(Config.buttonSize));
			DebugMessage.informationLog(DEV, "setToolBarButtonSize", "按鈕間距 = " + Integer.toString(Config.leftButtonGap));
			
			setToolBarButtonsLocation(Config.leftButtonGap);
		}
		
		// This is null when buttons carry no text, because the detector is only made in that case.
		if(buttonSizeDetector != null)
			Main.mainLayout.removeView(buttonSizeDetector);
		
		// The final text size is applied to every created button, including sub-toolbar buttons
		// that are never laid out here.
		if(Config.ButtonWithText)	//設定按鍵有文字
			for(TextImageButton key : GlobalSetting.toolBarButtonId.keySet())
				key.getTextView().setTextSize(buttonTextSize);
	}
	
	/**
	 * 設定主工具列按鈕位置
	 * @param gap 按鈕間距
	 */
	private void setToolBarButtonsLocation(int gap) {		
		
		// Both locals hold the same setting. numOfRow and numOfCol below are derived from them,
		// depending on which side the toolbar is on.
		int buttonColumnNum = Config.buttonColumnNum;
		int columnNum = Config.buttonColumnNum;
		DebugMessage.functionLog(DEV, "setToolBarButtonsLocation");
		
		int xAxis = 0;
		int yAxis = 0;
		
		//暫存按鍵對應存起來的資料及放置按鍵的layout
		RelativeLayout toolBarRelativeLayout;
		// On the top toolbar, numOfRow is the number of buttons across one line. On the side
		// toolbar, numOfCol is the number stacked down one line.
		int numOfCol = 0;
		int numOfRow = 0;
		
		if(Config.buttonSide.equals(ButtonSide.top)){//上方主工具列			

			//計算X軸(上方)最大總共幾個 顯示按鈕
			numOfRow = (int) Math.ceil((float) Config.buttonNum / Config.buttonColumnNum);
			//計算Y軸(左側)最大總共幾個 顯示按鈕
			numOfCol = columnNum;
			
			toolBarRelativeLayout = Main.controller.topToolBar;
		}
		else{
			
			//計算X軸(上方)最大總共幾個 顯示按鈕
			numOfRow = columnNum;
			//計算Y軸(左側)最大總共幾個 顯示按鈕
			numOfCol = (int) Math.ceil((float) Config.buttonNum / Config.buttonColumnNum);			
			
			toolBarRelativeLayout = Main.controller.toolBar;
		}
		
		// This finds the main-toolbar list (key -1). The loop below needs it, because a button's
		// index in that list decides its slot.
		List<Integer> list = null;
		for(Integer key : GlobalSetting.toolBarButtonArrays.keySet()){
			
			if(key == -1){
				
				list = GlobalSetting.toolBarButtonArrays.get(key);
				break;
			}
		}
		
		//找出主工具列上的按鈕並設定位置
		for(TextImageButton key : GlobalSetting.toolBarButtonId.keySet()){

			// Hidden buttons get no slot and are not added to the toolbar layout.
			if(Config.invisibleToolBarButtonList.contains(GlobalSetting.toolBarButtonId.get(key).toString()))	//不顯示
				continue;
			
			// This counts the hidden ids that come before the button in the list, so visible
			// buttons pack without holes. For example, index 5 with 2 hidden before it lands in
			// slot 3.
			int hiddenButtonNum = 0;	//隱藏的按鈕
			for(int i = 0; i < list.size(); i++){

				if(Config.invisibleToolBarButtonList.contains(list.get(i).toString()))	//不顯示
					hiddenButtonNum++;

				// Only buttons whose id is in the main list are placed. Sub-toolbar buttons are
				// skipped.
				if(GlobalSetting.toolBarButtonId.get(key).intValue() == list.get(i)){
					
					if(Config.buttonSide.equals(ButtonSide.top)){
						
						// Top layout, filled line by line. With 4 per line, slot 5 gives column 5
						// % 4 = 1 and line ceil(6 / 4) - 1 = 1, so x = gap + (size + gap) and y =
						// size + gap.
						xAxis = gap + (Config.buttonSize + gap) * ((i - hiddenButtonNum) % numOfRow);	//以按鈕組排
						yAxis = (Config.buttonSize + gap) * Math.max(0, (int)(Math.ceil((float)(i - hiddenButtonNum + 1) / numOfRow)) - 1);

						if(Config.ButtonWithText)	//設定按鍵有文字
							key.getTextView().setTextSize(buttonTextSize);
					}
					else{
						
						// Side layout, filled column by column. The column index is ceil((slot +
						// 1) / numOfCol) - 1, and the row within the column is slot % numOfCol.
						xAxis = (Config.buttonSize + gap) * Math.max(0, (int) (Math.ceil((float) (i - hiddenButtonNum + 1) / numOfCol)) - 1);
						// With labels, only half a gap is left above the first button, which
						// leaves more room for the text under each icon.
						yAxis = Config.ButtonWithText ? (gap / 2 + (Config.buttonSize + gap) * ((i - hiddenButtonNum) % numOfCol)) : (gap + (Config.buttonSize + gap) * ((i - hiddenButtonNum) % numOfCol));
					}
					
					// A view may have only one parent, and addView throws if it already has one.
					// Detaching first lets this method run again on a later resize.
					if(key.getParent() != null)
						((ViewGroup)(key.getParent())).removeView(key);
					//設定顯示按鈕大小
					key.setLayout(xAxis, yAxis, Config.buttonSize, Config.buttonSize, false);
					// The image is reloaded after setLayout, once the new size is set.
					key.setButtonImage();
					toolBarRelativeLayout.addView(key);
					
					break;
				}
			}
		}
	}	
	
	/**
	 * 設定按鈕Enable，可點選Or不可點選
	 * @param isEnable
	 */
	public void setEnableButton(boolean isEnable){
		
		// This affects every created button, including those not on screen.
		for(int i = 0; i < buttonArrayList.size(); i++){
			buttonArrayList.get(i).setEnabled(isEnable);
		}
	}
	
	/**
	 * 控制多畫板圖示的改變
	 */
	public void multiDrawImageControl(){
		
		// Without a multi-drawing board there is nothing to mirror. When the board exists, this
		// method needs multiDrawingButton to have been created.
		if(Main.controller.multiDrawingBoard == null)
			return;
		
		if(Main.controller.multiDrawingBoard.getVisibility() == View.VISIBLE)
			multiDrawingButton.changeToPressedImage();
		else
			multiDrawingButton.changeToUnPressedImage();
		
		multiDrawingButton.invalidate();
	}
	
	/**
	 * 控制螢幕截圖圖示的改變
	 */
	public void screenShotStateControl(){
		
		// Any exception here is swallowed, so, for example, a missing screenshotImageButton leaves
		// the state unchanged without error.
		try{
			if(Main.controller.getScreenButtonState() == ScreenButtonState.on)	//圖示變成on
				screenshotImageButton.changeToPressedImage();
			else
				screenshotImageButton.changeToUnPressedImage();
			screenshotImageButton.invalidate();
		}catch(Exception e){}
		
	}
	
	/**
	 * 控制所有圖示的狀態改變
	 */
	public void buttonImageControl(TextImageButton button){

		// A null button means a full reset: every image goes back to unpressed, then the buttons
		// that carry ongoing state are set from that state.
		if(button == null){

			for(int i = 0 ; i < buttonArrayList.size(); i++){

				// The sync and record buttons are skipped, because their images follow sync and
				// record state, which is set just below.
				if((synButton != null && buttonArrayList.get(i).equals(synButton)) ||
					(operationRecordButton != null && buttonArrayList.get(i).equals(operationRecordButton)))	//同步、上傳資料同步狀態另外設置
					continue;
				buttonArrayList.get(i).changeToUnPressedImage();
			}
			
			setSynchronizeButtonImage();
			
			if(playButton != null){
				
				if(Main.controller.playState.equals(PlayState.play)){	//播放狀態
					playButton.changeToPressedImage();
					// The play button's label and image show the action a press will take: "stop"
					// while playing.
					playButton.setText(Utility.getString("stop", "停止"));
				}
				else{
					playButton.changeToUnPressedImage();
					playButton.setText(Utility.getString("play", "播放"));
				}
			}
			
			if(operationRecordButton != null){
				
				if(Main.controller.recordState.equals(RecordState.off))
					operationRecordButton.changeToUnPressedImage();
				else
					operationRecordButton.changeToPressedImage();
			}
			
			if(hideNoteButton != null){	//只有在編輯電子書，才會有隱藏筆記的按鈕，存在才有判斷的必要
				if(Main.controller.isNoteHidden)	//筆記是否隱藏
					hideNoteButton.changeToPressedImage();
				else
					hideNoteButton.changeToUnPressedImage();
			}
			
			return;
		}
		
		// A press toggles the button. Going from pressed to unpressed also unpresses every button
		// in this button's own sub-toolbar list, if it has one.
		if(button.getIsPressed()){
			
			button.changeToUnPressedImage();
			
			//設定此按鍵按下後的狀態(從按下 => 反按下)
			for (Integer subToolBarButtonArrayKey : GlobalSetting.toolBarButtonArrays.keySet()) {	//取得主工具列上按鈕檢查

				// Sub-toolbar lists are keyed by the id of their parent button, so a match means
				// this button owns a sub-toolbar.
				if(subToolBarButtonArrayKey.intValue() == GlobalSetting.toolBarButtonId.get(button).intValue())	//主工具列上按鈕
				{
					for (int i = 0; i < GlobalSetting.toolBarButtonArrays.get(subToolBarButtonArrayKey).size(); i++) {
						for (TextImageButton buttonKey : GlobalSetting.toolBarButtonId.keySet()) {

							if(GlobalSetting.toolBarButtonId.get(buttonKey).intValue()
									== Integer.valueOf(GlobalSetting.toolBarButtonArrays.get(subToolBarButtonArrayKey).get(i)).intValue())
							{//透過ToolBarButton id尋找到所指的TextImageButton，並回復上灰階

								buttonKey.changeToUnPressedImage();
								break;
							}
						}
					}
				}
			}
		}
		else{
			
			button.changeToPressedImage();
			
			//設定此按鍵按下後的狀態(從反按下 => 按下)
			//利用按鍵id，(1)取得主工具列上按鈕 (2)找到按鍵群組。TextImageButton類別無法直接判斷
			int buttonId = GlobalSetting.toolBarButtonId.get(button);
			// -999 means no owning toolbar has been found yet. It is never a real id.
			int mainToolBarButtonId = -999;
			
			for (Integer mainToolBarButtonArrayKey : GlobalSetting.toolBarButtonArrays.keySet()) {	//取得主工具列上按鈕檢查

				if(mainToolBarButtonId != -999)	//已取得所在的主工具列
					break;
				
				for (int i = 0; i < GlobalSetting.toolBarButtonArrays.get(mainToolBarButtonArrayKey).size(); i++) {
						
					//(1)取得主工具列上按鍵
					if(GlobalSetting.toolBarButtonArrays.get(mainToolBarButtonArrayKey).get(i).intValue() == buttonId){	//主工具列上按鈕
						
						// With no sub-toolbar open, no owner is recorded, so in the group step
						// only the pressed button itself is left alone.
						if(Main.controller.subToolBarView.getParentButton() == null)	//無次要工具列
							continue;
						
						// The owner is the main toolbar (key -1) or the list of the sub-toolbar's
						// parent that is open now. That owner button is not unpressed below.
						if(mainToolBarButtonArrayKey == -1	//主工具列Id為-1
								|| mainToolBarButtonArrayKey.intValue() == GlobalSetting.toolBarButtonId.get(Main.controller.subToolBarView.getParentButton()).intValue()){	//	所影響按鍵所在次要工具列的上層工具列按鍵Id 
							mainToolBarButtonId = mainToolBarButtonArrayKey;
							break;
						}
					}
							
				}
			}
			
			//(2)找到按鍵群組
			for(int i = 0; i < Config.toolBarButtonGroup.length; i++){	//將toolBarButtonGroup中每個同類字串拆開看裡面的按鍵有沒有要處理的按鍵
				
				// Each group is a string of ids joined by "-", such as "20-21". Integer.valueOf
				// throws on any part that is not a number.
				String[] similarToolBarId = Config.toolBarButtonGroup[i].split("-");
				
				for(int j = 0; j < similarToolBarId.length; j++){
					
					// Integer compared with int unboxes, so this compares values, not object
					// identity.
					if(Integer.valueOf(similarToolBarId[j]) != buttonId)	//此同類字串裡沒有要處理的工具列按鍵，看下一個同類字串
						continue;
					
					//此同類字串裡面有要處理的工具列按鍵，開始找處理其他其他相同群組的工具列按鍵
					for(int k = 0; k < similarToolBarId.length; k++){
						
						// Group members other than the owner and the pressed button are unpressed,
						// which makes the group behave like radio buttons.
						if(Integer.valueOf(similarToolBarId[k]) == mainToolBarButtonId ||	//是主工具列按鍵，不處理
						   Integer.valueOf(similarToolBarId[k]) == buttonId)	//是現在點選的按鍵，不處理
							continue;
						
						for(TextImageButton textImageButton : GlobalSetting.toolBarButtonId.keySet()){	//同類字串內容是本次上灰階的工具列按鍵，尋找此ToolBarButtonId所指的TextImageButton物件
							
							if(GlobalSetting.toolBarButtonId.get(textImageButton).intValue() == Integer.valueOf(similarToolBarId[k]).intValue()){	//找到相同群組的按鍵，設為上灰階
								
								textImageButton.changeToUnPressedImage();
							}
						}
					}
					
					// Setting i past the end stops the outer loop as well, so only the first group
					// that holds this id is applied.
					i = 9999;	//結束迴圈，要看下一個按鍵的排斥群，只要停掉此字串即可
					break;	//要看下一個按鍵的排斥群，只要停掉此字串即可
				}
			}
		}
		
		
		// Only drawButton_red is checked. The code below also uses drawButton_blue and
		// drawButton_black, so all three must exist together.
		if(drawButton_red != null){

			if(Main.controller.currentTouchState.equals(CurrentTouchState.draw)){
				
				// In the userDefined colour, the pens keep whatever visibility and image they
				// have.
				if(!Main.controller.drawColor.equals(DrawColor.userDefined)){
				
					for(int i = 0; i < drawButtonArrayList.size(); i++){
						
						// Only one pen shows at a time: all are hidden, and then the one for the
						// current colour is shown.
						drawButtonArrayList.get(i).setVisibility(View.GONE);
						drawButtonArrayList.get(i).changeToUnPressedImage();
					}
					switch (Main.controller.drawColor) {
					case red:
						drawButton_red.changeToPressedImage();
						drawButton_red.setVisibility(View.VISIBLE);
						break;
					case blue:
						drawButton_blue.changeToPressedImage();
						drawButton_blue.setVisibility(View.VISIBLE);
						break;
					case black:
						drawButton_black.changeToPressedImage();
						drawButton_black.setVisibility(View.VISIBLE);
						break;
					default:
						// For any other colour, the default pen follows the one-colour setting,
						// the same as the initial visibility set when the pens are made.
						if(Config.oneColorPaintEnable){
							drawButton_black.changeToPressedImage();
							drawButton_black.setVisibility(View.VISIBLE);
						}
						else{
							drawButton_red.changeToPressedImage();
							drawButton_red.setVisibility(View.VISIBLE);
						}
						break;
					}
				}
			}
			else{
				
				// Outside draw mode the matching pen stays visible, but none of them shows as
				// pressed.
				if(!Main.controller.drawColor.equals(DrawColor.userDefined)){
					
					for(int i = 0; i < drawButtonArrayList.size(); i++){
						
						drawButtonArrayList.get(i).setVisibility(View.GONE);
						drawButtonArrayList.get(i).changeToUnPressedImage();
					}
					switch (Main.controller.drawColor) {
					case red:
						drawButton_red.setVisibility(View.VISIBLE);
						break;
					case blue:
						drawButton_blue.setVisibility(View.VISIBLE);
						break;
					case black:
						drawButton_black.setVisibility(View.VISIBLE);
						break;
					default:
						if(Config.oneColorPaintEnable)
							drawButton_black.setVisibility(View.VISIBLE);
						else
							drawButton_red.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
		}
		
		// This runs on every press, so the sync image always follows the global sync state.
		setSynchronizeButtonImage();
		
		if(hideNoteButton != null){	//只有在編輯電子書，才會有隱藏筆記的按鈕，存在才有判斷的必要
			if(Main.controller.isNoteHidden)	//筆記是否隱藏
				hideNoteButton.changeToPressedImage();
			else
				hideNoteButton.changeToUnPressedImage();
		}
		
		//圖片物件拖拉縮放時，按任一按鍵，消除圖片物件邊框
		if(Main.controller.goezbController != null)
			Main.controller.goezbController.clearObjectFoucse();
	}
	
	/**
	 * 設定同步圖示
	 */
	private void setSynchronizeButtonImage() {
		
		//設定同步狀態圖示
		if(synButton != null){	//只有在持續性的電子書，才會有中斷、開始同步的按鈕，存在才有判斷的必要
		
			// Sender and receiver each have a host and a non-host image, which gives five images
			// in all with the idle one.
			if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateNone){	//無同步狀態

				synButton.changeButtonImage(synchronizeButtonNone);
				synButton.setText(Utility.getString("syncEnable", "開始同步"));
			}
			else{
				
				synButton.setText(Utility.getString("disconnectsync", "中斷同步"));
				
				if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender){	//同步發送方
					
					if(GlobalSetting.screenSynHostState == ScreenSynHostState.screenSyncStateHost)	//同步host方
						synButton.changeButtonImage(synchronizeButtonHostSender);
					else
						synButton.changeButtonImage(synchronizeButtonNonHostSender);
				}
				else if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateReceiver){	//同步接收方

					if(GlobalSetting.screenSynHostState == ScreenSynHostState.screenSyncStateHost)	//同步host方
						synButton.changeButtonImage(synchronizeButtonHostReceiver);
					else
						synButton.changeButtonImage(synchronizeButtonNonHostReceiver);
				}
			}
		}
	}
	
	/**
	 * 設定Book目前的狀態與改變Button圖示
	 */
	public void setBookStateByToolBarButtonState(TextImageButton button){
		
		//設定次要工具列顯示/隱藏		
		boolean isHideSubToolBar = true;
		// A null button skips every check and always hides the sub-toolbar.
		if(button != null){	//此按鍵有次要工具列
			
			int buttonId = GlobalSetting.toolBarButtonId.get(button);	//此按鍵id
			
			// Group rule: if the pressed button shares no group with the open sub-toolbar's
			// parent, the sub-toolbar stays, and the panels below are closed.
			if(Main.controller.subToolBarView.getParentButton() != null){
				
				//判斷按鍵在主工具列與次要工具列上是否違反同時不顯示原則
				for(int i = 0; i < Config.toolBarButtonGroup.length; i++){
					
					String[] similarToolBarId = Config.toolBarButtonGroup[i].split("-");
					
					for(int j = 0; j < similarToolBarId.length; j++){
						
						if(Integer.valueOf(similarToolBarId[j]) != buttonId)	//此同類字串裡沒有要處理的工具列按鍵，看下一個同類字串
							continue;
						
						for(int k = 0; k < similarToolBarId.length; k++){
							
							// The sub-toolbar's parent is in the same group as this button, so the
							// loop stops without clearing the flag.
							if(Integer.valueOf(similarToolBarId[k]).intValue() == GlobalSetting.toolBarButtonId.get(Main.controller.subToolBarView.getParentButton()).intValue())	//次要工具列的上層按鍵與此按鍵同群組
								break;
							
							//次要工具部想要顯示的按鍵，無法顯示，不顯示次要工具列
							if(k == similarToolBarId.length - 1 && isHideSubToolBar)
								isHideSubToolBar = false;
						}
						
						// Only the first group that holds this id is judged, because i past the
						// end also stops the outer loop.
						i = 9999;	//結束迴圈，要看下一個按鍵的排斥群，只要停掉此字串即可
						break;	//要看下一個按鍵的排斥群，只要停掉此字串即可
					}
					
					//次要工具列想顯示頁面的按鍵，無法顯示，不顯示次要工具列
					if(i == Config.toolBarButtonGroup.length - 1 && isHideSubToolBar)
						isHideSubToolBar = false;
				}
			}
			
			// A button that owns a sub-toolbar list never hides the sub-toolbar.
			if(isHideSubToolBar){	//尚無條件不顯示次要工具列
				
				for (Integer subToolBarArrayId : GlobalSetting.toolBarButtonArrays.keySet()) {	//判斷按鍵在主工具列與次要工具列上是否為有次要工具列的按鍵
					
					if(subToolBarArrayId.intValue() == GlobalSetting.toolBarButtonId.get(button).intValue())	{//此按鍵為主工具列按鍵，有次要工具列
						
						isHideSubToolBar = false;
						break;
					}
				}
			}
			
			// A button that lies inside the open sub-toolbar keeps it open.
			if(isHideSubToolBar && Main.controller.subToolBarView.getParentButton() != null){	//判斷按鍵是否為屬於此次要工具列的按鍵
				
				for (Integer subToolBarArrayId : GlobalSetting.toolBarButtonArrays.keySet()) {
					
					if(subToolBarArrayId.intValue() == GlobalSetting.toolBarButtonId.get(Main.controller.subToolBarView.getParentButton()).intValue()) {
						
						for (int i = 0; i < GlobalSetting.toolBarButtonArrays.get(subToolBarArrayId).size(); i++) {
							
							if(GlobalSetting.toolBarButtonArrays.get(subToolBarArrayId).get(i).intValue() == GlobalSetting.toolBarButtonId.get(button).intValue()) {
								isHideSubToolBar = false;
								break;
							}
						}
					}
				}
			}
		}
		
		// This hides it only when none of the rules above kept it open.
		if(isHideSubToolBar)
			Main.controller.subToolBarView.hide();
		
		//關閉指定畫面		
		if(jumpPageButton != null && !jumpPageButton.getIsPressed()
				&& moveNoteButton != null && !moveNoteButton.getIsPressed()
				&& Main.controller.galleryContainer != null)	//此次要工具列有可以跳頁功能，當選擇menual跳頁時，滑動後收回跳頁版面
			
			Main.controller.galleryContainer.hide(); 
		
		//全文檢索開啟功能
		if(searchEngineButton != null 
				&& !searchEngineButton.getIsPressed()
				&& Main.controller.searchEngineContainer != null
				&& Main.controller.searchEngine != null
				&& Main.controller.searchEngine.getParent() != null){
			
			// The search view is detached rather than hidden, which is why getParent() is checked
			// first.
			Main.controller.searchEngineContainer.removeView(Main.controller.searchEngine);
		}
		
		//錄音功能開啟功能
		if(mediaRecordingButton != null && !mediaRecordingButton.getIsPressed())
			Main.controller.hideMusicRecordingLayout();

		//螢幕截圖分享功能開啟功能	
		if(shareScreenshotToSocialNetworkButton != null && !shareScreenshotToSocialNetworkButton.getIsPressed()){
		
			// The four screenshot panels are assumed to be created together, so only the first is
			// null-checked.
			if(Main.controller.screenshotChoiceLayout != null){

				Main.controller.screenshotChoiceLayout.setVisibility(View.GONE);	//關閉選擇截圖
				Main.controller.subScreenshotConfirmLayout.setVisibility(View.GONE);	//關閉截圖效果列表
				Main.controller.inputSharedMessageLayout.setVisibility(View.GONE);	//螢幕截圖輸入訊息
				Main.controller.socialShareChoiceView.setVisibility(View.GONE);	//關閉選擇分享至哪個網路社群
			}
			
			if(Main.controller.imageSection != null &&
					Main.controller.imageSection.imageSectionDrawView != null &&
					Main.controller.imageSection.layoutForRectAdjustmentPoint != null){

				// A null section clears the adjustment frame.
				Main.controller.imageSection.drawEraseSection(null);	//清除四方的調整框框
				Main.controller.imageSection.layoutForRectAdjustmentPoint.setVisibility(View.GONE);	//清除本來只有在截圖時才有按鈕
			}
		}
		
		//遮照開啟功能
		if(maskButton != null
				&& !maskButton.getIsPressed() 
				&& Main.controller.maskConfirmLayout != null 
				&& Main.controller.maskConfirmLayout.getVisibility() == View.VISIBLE){

			Main.controller.maskConfirmLayout.release();
		}
		
		//關閉影片編輯確認畫面
		if(takenPictureButton != null
				&& button != takenPictureButton
				&& Main.controller.videoEditConfirmLayout != null
				&& Main.controller.videoEditConfirmLayout.getVisibility() == View.VISIBLE){
			
			Main.controller.videoEditConfirmLayout.release();
		}
		
		//群組討論
				
		if(groupDiscussButton != null && !groupDiscussButton.getIsPressed()) {

			//群組討論開啟功能
			Main.controller.closeGroupDiscuss();
		}
	}
	
	/**
	 * 控制同步相機的圖示改變
	 * @param isSync : true - 進入同步狀態、false : 離開同步狀態
	 */
	public void buttonImageControlWebCam(boolean isSync){
		
		// This requires videoSynButton to have been created, which only happens for id 32.
		if(isSync)
			videoSynButton.changeToPressedImage();
		else
			videoSynButton.changeToUnPressedImage();
	}
	
	/**
	 * 回首頁按鈕設定
	 */
	public void backToMainPageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		// When both flags are set, isMostError wins, because it is checked first.
		if(GlobalSetting.isMyFavorite || GlobalSetting.isMostError){
			
			if(GlobalSetting.isMostError)
				backToMainPageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.backToMostOftenError, Config.StringsDic.get("backMenu"));
			else if(GlobalSetting.isMyFavorite)
				backToMainPageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.backToMyFavorite, Config.StringsDic.get("backMenu"));
				
			backToMainPageButton.setUnPressedImageFileName("rqbtnreexam");
		}
		else{
			backToMainPageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.backToMainPage, Config.StringsDic.get("backHome"));
			backToMainPageButton.setUnPressedImageFileName("rqbtnbackmain");
		}
		
		commonToolBarButtonCreationFunction(backToMainPageButton, buttonId);
	}
	
	/**
	 * 回書櫃按鈕設定
	 */
	public void backToBookCaseButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){

		backToBookCaseButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.backToBookCase, "書架");
		
		// The inner if/else picks the student or teacher image. The outer else covers every other
		// case.
		if(Config.isTeachingCloud && !GlobalSetting.isEditBook)
			if(GlobalSetting.teachingCloudLoginType == TeachingCloudLoginType.Student)
				backToBookCaseButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnbacktocase_student");
			else
				backToBookCaseButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnbacktocase_teacher");
		else
			backToBookCaseButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/backButton");
		
		commonToolBarButtonCreationFunction(backToBookCaseButton, buttonId);
		
		// returnUrl is read at creation time, so it must be set before initToolBarButtons.
		backToBookCaseButton.setTag(returnUrl);
	}
	
	/**
	 * 跳頁按鈕設定
	 */
	public void jumpPageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
			
		jumpPageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.jumpButtonClick, "頁面目錄");
		jumpPageButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/jumpPageButton1");
		jumpPageButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/jumpPageButton2");
		
		commonToolBarButtonCreationFunction(jumpPageButton, buttonId);
	}
	
	/**
	 * 我的最愛按鈕設定
	 */
	public void myFavoriteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		if(GlobalSetting.isMyFavorite){
			
			myFavoriteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.removeMyFavorite, Config.StringsDic.get("DeleteFavo"));
			
		}else{
			
			myFavoriteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.myFavorite, Config.StringsDic.get("AddFavo"));
		}
		myFavoriteButton.setUnPressedImageFileName("rqbtnaddfavo");
		commonToolBarButtonCreationFunction(myFavoriteButton, buttonId);
	}
	
	/**
	 * 下頁按鈕設定
	 */
	public void nextPageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		nextPageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.NextPage, Utility.getString("nextPage", "下頁"));
		nextPageButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/nextPageButton");
		
		commonToolBarButtonCreationFunction(nextPageButton, buttonId);
	}
	
	/**
	 * 上頁按鈕設定
	 */
	public void prevPageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		prevPageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.PrevPage, Utility.getString("prevPage", "上頁"));
		prevPageButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/previousPageButton");
		
		commonToolBarButtonCreationFunction(prevPageButton, buttonId);
	}
	
	/**
	 * 隱藏書頁按鈕設定
	 */
	public void hidePageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		hidePageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.hidePageButton, Utility.getString("hidePage", "隱藏書頁"));
		hidePageButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/hiddenPageButton");
		
		commonToolBarButtonCreationFunction(hidePageButton, buttonId);
	}
	
	/**
	 * 畫線註記按鈕設定
	 */
	public void annotationButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		annotationButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.annotationButton, Utility.getString("annotation", "畫線註記"));
		annotationButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/annotationButton1");
		annotationButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/annotationButton2");
		
		commonToolBarButtonCreationFunction(annotationButton, buttonId);
	}
	
	/**
	 * 單元播放按鈕設定
	 */
	public void playButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		playButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Play, Utility.getString("play", "播放"));
		playButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnplay1");
		playButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnstop1");
		
		commonToolBarButtonCreationFunction(playButton, buttonId);
	}	
	
	/**
	 * 模擬考按鈕設定
	 */
	public void examButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		examButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Exam, "模擬");
		examButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnexam1");	
		examButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnexam2");
		
		commonToolBarButtonCreationFunction(examButton, buttonId);
	}
	
	/**
	 * 操作記錄按鈕設定
	 */
	public void operationRecordButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		if(GlobalSetting.isRandomQuestion && Config.isLeaderExam){

			operationRecordButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.record, Config.StringsDic.get("FinishTest"));	
			operationRecordButton.setUnPressedImageFileName("rqbtnsendexam");
			operationRecordButton.setPressedImageFileName("rqbtnreexam");
		}
		else{
			
			operationRecordButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.record, "習題練習");	
			operationRecordButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/operationrecord");
			operationRecordButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/operationrecord1");
		}
		
		commonToolBarButtonCreationFunction(operationRecordButton, buttonId);
	}
	
	/**
	 * 單元播放時的背景音樂	  是否有背景音樂按鈕設定
	 */
	public void backgroundSoundEnableButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		backgroundSoundButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.BackgroundSoundEnable, "聲音");
		backgroundSoundButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/bgmusicon");
		backgroundSoundButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/bgmusicoff");
		
		commonToolBarButtonCreationFunction(backgroundSoundButton, buttonId);
	}
	
	/**
	 * 重置按鈕設定
	 */
	public void resetButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		resetButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.resetButton, Utility.getString("erase", "清除"));
		resetButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/resetButton");
		
		commonToolBarButtonCreationFunction(resetButton, buttonId);
	}
	
	/**
	 * 插入圖片按鈕設定
	 */
	public void importPictureButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		importPictureButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.importPictureButton, Utility.getString("insertPicture", "插入圖片"));
		importPictureButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/importPic1");
		importPictureButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/importPic2");
		
		commonToolBarButtonCreationFunction(importPictureButton, buttonId);
	}
	
	/**
	 * 文字白板按鈕設定
	 */
	public void textWhiteboardButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		textWhiteboardButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.textWhiteboardButton, Utility.getString("textWhiteboard", "文字白板"));
		textWhiteboardButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/textWhiteboardButton1");
		textWhiteboardButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/textWhiteboardButton2");
		
		commonToolBarButtonCreationFunction(textWhiteboardButton, buttonId);
	}
	
	/**
	 * 畫圖白板按鈕設定
	 */
	public void drawWhiteboardButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		drawWhiteboardButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.drawWhiteboardButton, Utility.getString("drawWhiteboard", "白板"));
		drawWhiteboardButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/drawWhiteboardButton1");
		drawWhiteboardButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/drawWhiteboardButton2");
		
		commonToolBarButtonCreationFunction(drawWhiteboardButton, buttonId);
	}
	
	/**
	 * 錄音按鈕設定
	 */
	public void recordingButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		mediaRecordingButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.mediaRecordingButton, Utility.getString("record", "錄音"));
		mediaRecordingButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/recordingButton1");
		mediaRecordingButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/recordingButton2");
		
		commonToolBarButtonCreationFunction(mediaRecordingButton, buttonId);
	}
	
	/**
	 * 便利貼按鈕設定
	 */
	public void pasteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		pasteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Paste, Utility.getString("drawSticky", "便利貼"));
		pasteButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/stickyNoteButton1");
		pasteButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/stickyNoteButton2");
		
		commonToolBarButtonCreationFunction(pasteButton, buttonId);
	}
	
	/**
	 * 文字便利貼按鈕設定
	 */
	public void textboxButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		textboxButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Textbox, "文字便利貼");
		if(GlobalSetting.isEditBook){
			
			textboxButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btntextobject1");
			textboxButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/btntextobject2");
		}
		else{
			
			textboxButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/textBoxButton1");
			textboxButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/textBoxButton2");
		}		
		
		commonToolBarButtonCreationFunction(textboxButton, buttonId);
	}
	
	/**
	 * 畫圖按鈕(紅)設定
	 */
	public void drawButton_red(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		drawButton_red = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Draw, Utility.getString("pen", "畫筆"));
		drawButton_red.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/redPenButton1");
		drawButton_red.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/redPenButton2");
		
		// At creation the red pen is hidden in one-colour mode, and black is hidden otherwise.
		if(Config.oneColorPaintEnable)
			drawButton_red.setVisibility(View.GONE);
		
		// Pens go into drawButtonArrayList so buttonImageControl can hide all of them before
		// showing one.
		drawButtonArrayList.add(drawButton_red);
		
		commonToolBarButtonCreationFunction(drawButton_red, buttonId);
	}
	
	/**
	 * 畫圖按鈕(黑)設定
	 */
	public void drawButton_black(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		drawButton_black = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Draw, Utility.getString("pen", "畫筆"));
		drawButton_black.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/blackPenButton1");
		drawButton_black.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/blackPenButton2");
		
		if(!Config.oneColorPaintEnable)
			drawButton_black.setVisibility(View.GONE);
		
		drawButtonArrayList.add(drawButton_black);
		
		commonToolBarButtonCreationFunction(drawButton_black, buttonId);
	}
	
	/**
	 * 畫圖按鈕(藍)設定
	 */
	public void drawButton_blue(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		drawButton_blue = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Draw, Utility.getString("pen", "畫筆"));
		drawButton_blue.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/bluePenButton1");
		drawButton_blue.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/bluePenButton2");
		
		// The blue pen always starts hidden. buttonImageControl shows it only for the blue colour.
		drawButton_blue.setVisibility(View.GONE);
		drawButtonArrayList.add(drawButton_blue);
		
		commonToolBarButtonCreationFunction(drawButton_blue, buttonId);
	}
	
	/**
	 * 橡皮擦按鈕設定
	 */
	public void eraseButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		eraseButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Erease, Utility.getString("eraser", "橡皮擦"));
		eraseButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/eraseButton1");
		eraseButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/eraseButton2");
		
		commonToolBarButtonCreationFunction(eraseButton, buttonId);
	}
	
	/**
	 * 存檔按鈕設定
	 */
	public void saveButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		saveButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Save, "儲存");
		saveButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/saveButton");
		
		commonToolBarButtonCreationFunction(saveButton, buttonId);
	}
	
	/**
	 * 附檔上傳按鈕設定
	 */
	public void uploadButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		uploadButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.upload, "附檔上傳");
		uploadButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/uploadButton");
		
		commonToolBarButtonCreationFunction(uploadButton, buttonId);
	}
	
	/**
	 * 戴入資料按鈕設定
	 */
	public void changeNoteSourceButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		changeNoteSourceButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.ChangeNoteSource, "下載");
		changeNoteSourceButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnchange");
		
		commonToolBarButtonCreationFunction(changeNoteSourceButton, buttonId);
	}
	
	/**
	 * 搜尋按鈕設定
	 */
	public void searchEngineButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){	

		searchEngineButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.searchEngine, Utility.getString("textSearch", "全文檢索"));
		// The image shows whether the book has a text position dictionary.
		if(Main.controller.hasTextPositionDictionary)
			searchEngineButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnsearchtextbutton1");
		else
			searchEngineButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnsearchtextbutton2");
		
		commonToolBarButtonCreationFunction(searchEngineButton, buttonId);
	}
	
	/**
	 * 語系切換按鈕設定
	 */
	public void languageSwitchButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		languageSwitchButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.languageSwitch, Config.StringsDic.get("languageSwitch"));
		languageSwitchButton.setUnPressedImageFileName("rqbtnlanguageswitch");
		commonToolBarButtonCreationFunction(languageSwitchButton, buttonId);
	}
	
	/**
	 * 操作說明按鈕設定
	 */
	public void helpButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		

		helpButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.help, "操作說明");
		helpButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/helpButton1");
		
		commonToolBarButtonCreationFunction(helpButton, buttonId);
	}	
	
	/***
	 * 外網搜尋
	 * @param buttonId
	 * @param buttonTextSize
	 * @param toolBarButtonClickFunction
	 */
	public void webSearchButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		webSearchButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.websearch, Utility.getString("webSearch","搜外網"));
		webSearchButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/webSearchButton1");
		webSearchButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/webSearchButton2");
		commonToolBarButtonCreationFunction(webSearchButton, buttonId);
	}
	
	/**
	 * 同步按鈕設定
	 */
	public void syncMessageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		// These paths must be set before setSynchronizeButtonImage runs. They depend on
		// typeFolderName, so they are built here and not at field declaration.
		synchronizeButtonNone = "toolbarbtn/" + typeFolderName + "/synchronizeButton1";		
		synchronizeButtonNonHostSender = "toolbarbtn/" + typeFolderName + "/synchronizeButton2";
		synchronizeButtonNonHostReceiver = "toolbarbtn/" + typeFolderName + "/synchronizeButton3";
		synchronizeButtonHostSender = "toolbarbtn/" + typeFolderName + "/synchronizeButton4";
		synchronizeButtonHostReceiver = "toolbarbtn/" + typeFolderName + "/synchronizeButton5";

		synButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.syncButtonListener, "同步");
		synButton.setUnPressedImageFileName(synchronizeButtonNone);
		
		// The starting image follows the sync state at creation. The text is updated only by
		// setSynchronizeButtonImage.
		if(GlobalSetting.screenSynState != ScreenSynState.screenSynStateNone){	//同步狀態
			
			if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateSender){	//同步發送方
				
				if(GlobalSetting.screenSynHostState == ScreenSynHostState.screenSyncStateHost)	//同步host方
					
					synButton.setUnPressedImageFileName(synchronizeButtonHostSender);
				else
					synButton.setUnPressedImageFileName(synchronizeButtonNonHostSender);
			}
			else if(GlobalSetting.screenSynState == ScreenSynState.screenSynStateReceiver){	//同步接收方
				
				if(GlobalSetting.screenSynHostState == ScreenSynHostState.screenSyncStateHost)	//同步host方
					
					synButton.setUnPressedImageFileName(synchronizeButtonHostReceiver);
				else
					synButton.setUnPressedImageFileName(synchronizeButtonNonHostReceiver);
			}
		}
		
		commonToolBarButtonCreationFunction(synButton, buttonId);
	}
	
	/**
	 * 重新同步按鈕設定
	 */
	public void reSyncButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		reSynButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.reSyncButtonListener, Utility.getString("reSync", "重新同步"));
		reSynButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/reSyncButton");
		
		commonToolBarButtonCreationFunction(reSynButton, buttonId);
	}
	
	/**
	 * 影音同步按鈕設定
	 */
	public void videoSyncButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		videoSynButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.videoSyncButtonListener, "視訊同步");
		videoSynButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnwebcam1");	
		videoSynButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnwebcam2");
		
		commonToolBarButtonCreationFunction(videoSynButton, buttonId);
	}
	
	/**
	 * 拍照按鈕設定
	 */
	public void takenPictureButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		takenPictureButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.takenPictureButton, Utility.getString("camera", "相機"));
		takenPictureButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/cameraButton");
		
		commonToolBarButtonCreationFunction(takenPictureButton, buttonId);
	}
	
	/**
	 * 隱藏所有筆記按鈕設定
	 */
	public void hideNoteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		hideNoteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.hideNoteButton, "隱藏註記");
		hideNoteButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/hideNoteButton1");
		hideNoteButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/hideNoteButton2");
		
		commonToolBarButtonCreationFunction(hideNoteButton, buttonId);
	}
	
	/**
	 * 同步外部瀏覽器按鈕設定
	 */
	public void syncWebBrowserButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		syncWebBrowserButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.syncWebBrowserButton, Utility.getString("webBrowser", "網頁瀏覽"));
		syncWebBrowserButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnwebbrowser");
		
		commonToolBarButtonCreationFunction(syncWebBrowserButton, buttonId);
	}
	
	/**
	 * 顏色調色盤按鈕設定
	 */
	public void paletteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		paletteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.paletteButton, Utility.getString("palette", "調色盤"));
		paletteButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/paletteButton1");
		
		commonToolBarButtonCreationFunction(paletteButton, buttonId);
	}
	
	/**
	 * 白板按鈕設定
	 */
	public void whiteBoardButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		whiteBoardButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.whiteBoardButton, Utility.getString("whiteBoard", "白板"));
		whiteBoardButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/whiteBoardButton1");
		whiteBoardButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/whiteBoardButton2");
		
		commonToolBarButtonCreationFunction(whiteBoardButton, buttonId);
	}
	
	/**
	 * 隨堂測驗提問按鈕設定
	 */
	public void questionToolsButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		questionToolsButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.questionToolsButton, "隨堂測驗");
		questionToolsButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnCreateExam1");
		questionToolsButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/btnCreateExam2");
		
		commonToolBarButtonCreationFunction(questionToolsButton, buttonId);
	}
	
	/**
	 * 隨堂測驗作答按鈕設定
	 */
	public void answerToolsButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
	
		answerToolsButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.answerToolsButton, Utility.getString("quizAnswer", "隨堂作答"));
		answerToolsButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnAnswerExam1");
		
		commonToolBarButtonCreationFunction(answerToolsButton, buttonId);
	}
	
	/**
	 * 隨堂批改按鈕設定
	 */
	public void markHomeworkButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
	
		markHomeworkButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.markHomeworkButton, "批改");
		markHomeworkButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnMarkHomework1");
		
		commonToolBarButtonCreationFunction(markHomeworkButton, buttonId);
	}
	
	/**
	 * 螢幕截圖按鈕設定
	 */
	public void screenshotImageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		screenshotImageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.screenshotButton, "螢幕擷取");
		screenshotImageButton.setUnPressedImageFileName("btnscreenshot1");
		screenshotImageButton.setPressedImageFileName("btnscreenshot2");
		
		commonToolBarButtonCreationFunction(screenshotImageButton, buttonId);
	}
	
	/**
	 * 多畫板按鈕設定
	 */
	public void multiDrawingButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		multiDrawingButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.multiDrawingButton, "畫板");
		multiDrawingButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnSyncNote1");
		multiDrawingButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnSyncNote2");
		
		commonToolBarButtonCreationFunction(multiDrawingButton, buttonId);
	}
	
	/**
	 * 書籤標記按鈕設定
	 */
	public void bookmarkImageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		bookmarkImageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.bookmarkButton, "書籤標記");
		bookmarkImageButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/bookMarkButton");
		
		commonToolBarButtonCreationFunction(bookmarkImageButton, buttonId);
	}
	
	/**
	 * 取消測驗按鈕設定
	 */
	public void cancelExamButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		cancelExamButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.cancelExamButton, Utility.getString("cancelExam", "取消測驗"));
		cancelExamButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/cancelExamButton");
		commonToolBarButtonCreationFunction(cancelExamButton, buttonId);
	}

	/**
	 * 開始討論按鈕設定
	 */
	public void startGroupButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		startGroupButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.startGroupButtonListener, Utility.getString("startDiscussion", "開始討論"));
		startGroupButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/startGroupDiscuss");
		commonToolBarButtonCreationFunction(startGroupButton, buttonId);
	}
	
	/**
	 * 群組討論按鈕設定
	 */
	public void groupDiscussButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		if(GlobalSetting.teachingCloudLoginType == TeachingCloudLoginType.Teacher || GlobalSetting.teachingCloudLoginType == TeachingCloudLoginType.SchoolManager || GlobalSetting.teachingCloudLoginType == TeachingCloudLoginType.SystemManager)
			groupDiscussButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.groupDiscuss, Utility.getString("groupDiscuss", "分組討論"));
		else
			groupDiscussButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.groupDiscuss, Utility.getString("teamDiscuss", "小組討論"));	
		groupDiscussButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/groupDiscuss1");
		groupDiscussButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/groupDiscuss2");
		commonToolBarButtonCreationFunction(groupDiscussButton, buttonId);
	}
	
	/**
	 * 測驗結果按鈕設定
	 */
	public void examResultButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		// Both branches use the same label. The setting only chooses which listener runs.
		if(!Config.IsShowExamResult)
			examResultButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.examResult, Utility.getString("examResult", "測驗結果"));	
		else
			examResultButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.replyResultButtonListener, Utility.getString("examResult", "測驗結果"));
		
		examResultButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnMarkHomework1");
		commonToolBarButtonCreationFunction(examResultButton, buttonId);
	}
	
	/**
	 * QRCode掃描按鈕設定
	 */
	public void qrCodeButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		qrCodeScanButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.qrCodeButton, "QRCode");	
		qrCodeScanButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/qrcode");
		commonToolBarButtonCreationFunction(qrCodeScanButton, buttonId);
	}
	
	/**
	 * 螢幕截圖分享按鈕設定
	 */
	public void shareScreenshotToSocialNetworkButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		shareScreenshotToSocialNetworkButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.shareScreenshotToSocialNetworkButtonListener, Utility.getString("share", "分享"));
		shareScreenshotToSocialNetworkButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/shareScreenshotToSocialNetworkButtonImage1");
		shareScreenshotToSocialNetworkButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/shareScreenshotToSocialNetworkButtonImage2");
		commonToolBarButtonCreationFunction(shareScreenshotToSocialNetworkButton, buttonId);
	}
	
	/**
	 * 匯出檔案按鈕設定
	 */
	public void exportFileButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		exportFileButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.exportFileButton, "匯出");
		exportFileButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnfileexport1");
		exportFileButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnfileexport2");
		commonToolBarButtonCreationFunction(exportFileButton, buttonId);
	} 
	
	/**
	 * 筆記按鈕設定
	 */
	public void noteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		noteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.note, Utility.getString("note", "筆記"));
		noteButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/noteButton1");
		noteButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/noteButton2");
		commonToolBarButtonCreationFunction(noteButton, buttonId);
	}
	
	/**
	 * 線上課程資訊中看線上作答解答
	 */
	public void lessonAnswerButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		lessonAnswerButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.lessonAnswerListener, Utility.getString("courseAnswer", "課中答題"));
		lessonAnswerButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/lessonAnswer1");
		commonToolBarButtonCreationFunction(lessonAnswerButton, buttonId);
	}
	
	/**
	 * 觀看解答按鈕
	 */
	public void watchResultButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		watchResultButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.watchResultButtonListener, Utility.getString("watchAnswer", "觀看解答"));
		watchResultButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnMarkHomework1");
		commonToolBarButtonCreationFunction(watchResultButton, buttonId);
	}
	
	/**
	 * 學生分組上傳筆記按鈕
	 */
	public void uploadStudentGroupDiscussionPicButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		uploadStudentGroupDiscussionPicButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.uploadStudentGroupDiscussionPic, Utility.getString("upload", "上傳"));
		uploadStudentGroupDiscussionPicButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/uploadButton");
		commonToolBarButtonCreationFunction(uploadStudentGroupDiscussionPicButton, buttonId);
	}
	
	/**
	 * 題庫選題按鈕
	 */
	public void questionBaseChoiceButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		questionBaseChoiceButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.questionBaseChoiceListener, Utility.getString("examTopics", "題庫選題"));
		questionBaseChoiceButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/questionBaseChoice");
		commonToolBarButtonCreationFunction(questionBaseChoiceButton, buttonId);
	}
	
	/**
	 * 即時出題按鈕
	 */
	public void instantChoiceButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		instantChoiceButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.instantChoiceButtonListener, Utility.getString("instantTopic", "即時出題"));
		instantChoiceButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/instantChoice");
		commonToolBarButtonCreationFunction(instantChoiceButton, buttonId);
	}
	
	/**
	 * 題目送出按鈕
	 */
	public void sendQuestionButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		sendQuestionButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.sendQuestionButtonListener, Utility.getString("sendTopic", "題目送出"));
		sendQuestionButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/startGroupDiscuss");
		commonToolBarButtonCreationFunction(sendQuestionButton, buttonId);
	}
	
	/**
	 * 設定題目答案按鈕
	 */
	public void setQuestionAnswerButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		
		setQuestionAnswerButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.setQuestionAnswerButtonListener, Utility.getString("announceAnswer", "公佈答案"));
		setQuestionAnswerButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/setQuestionAnswer");
		commonToolBarButtonCreationFunction(setQuestionAnswerButton, buttonId);
	}
	
	/**
	 * 開始討論按鈕
	 */
	public void startGroupDiscussButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		startGroupDiscussButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.startGroupDiscussButtonListener, Utility.getString("sendTopic", "題目送出"));
		startGroupDiscussButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/startGroupDiscuss");
		commonToolBarButtonCreationFunction(startGroupDiscussButton, buttonId);
	}
	
	/***
	 * 討論結果按鈕 
	 */
	public void groupDiscussResultButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){		
		        
		groupDiscussResultButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.groupDiscussResultButtonListener, Utility.getString("resultOfDiscussion", "討論結果"));
		groupDiscussResultButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/groupDiscussResult");
		commonToolBarButtonCreationFunction(groupDiscussResultButton, buttonId);
	}
	
	/**
	 * 螢幕截圖答題按鈕
	 */
	public void screenShotAnswerButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		// This button has no listener, an empty label and no image names.
		screenShotAnswerButton = new TextImageButton(context, buttonTextSize, null, "");
		commonToolBarButtonCreationFunction(screenShotAnswerButton, buttonId);
	}
	
	/**
	 * 上傳螢幕截圖答題按鈕
	 */
	public void uploadScreenShotAnswerButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		uploadScreenShotAnswerButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.uploadScreenShotAnswer, Utility.getString("upload", "上傳"));
		uploadScreenShotAnswerButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/uploadButton");
		commonToolBarButtonCreationFunction(uploadScreenShotAnswerButton, buttonId);
	}
	
	/**
	 * 問題便條按鈕
	 */
	public void questionNoteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		questionNoteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.questionNote, Utility.getString("questionNote", "問題便條"));
		questionNoteButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/instantQuestionButton");		
		commonToolBarButtonCreationFunction(questionNoteButton, buttonId);
	}
	
	/**
	 * 心得	QR Code
	 */
	public void taiwanAtoZQRCodeButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		taiwanAtoZQRCodeButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.taiwanAtoZQRCode, "QR Code");
		taiwanAtoZQRCodeButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/qrcode");		
		commonToolBarButtonCreationFunction(taiwanAtoZQRCodeButton, buttonId);		
	}
	
	/**
	 * 問卷回饋按鈕
	 */
	public void questionnaireButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		questionnaireButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.questionnaire, Utility.getString("questionnaire", "問卷"));
		questionnaireButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/questionnaireButton");		
		commonToolBarButtonCreationFunction(questionnaireButton, buttonId);		
	}
	
	/**
	 * 筆記管理按鈕
	 */
	public void noteManagementButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		noteManagementButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.noteManagement, "記錄存取");		
		noteManagementButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/noteManagementButton1");
		noteManagementButton.setPressedImageFileName("toolbarbtn/" + typeFolderName +"/noteManagementButton2");
		commonToolBarButtonCreationFunction(noteManagementButton, buttonId);		
	}
	
	/**
	 * 筆記儲存按鈕
	 */
	public void noteSaveButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){

		// This reuses the saveButton field. If ids 22 and 68 are both listed, the field holds
		// whichever was made last.
		saveButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.Save, "記錄儲存");
		saveButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/saveButton");		
		commonToolBarButtonCreationFunction(saveButton, buttonId);
	}
	
	/**
	 * 另存新筆記按鈕
	 */
	public void saveNewNoteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		saveNewNoteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.saveNewNote, Utility.getString("saveNewNote", "另存筆記"));
		saveNewNoteButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/saveNewNoteButton");	
		commonToolBarButtonCreationFunction(saveNewNoteButton, buttonId);
	}
	
	/**
	 * 筆記列表按鈕
	 */
	public void noteListButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		noteListButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.noteList, Utility.getString("noteList", "筆記列表"));	
		noteListButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/noteListButton1");
		noteListButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/noteListButton2");
		commonToolBarButtonCreationFunction(noteListButton, buttonId);
	}
	
	/**
	 * 工具箱按鈕
	 */
	public void toolsButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		toolsButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.toolsButton, Utility.getString("tools", "工具箱"));	
		toolsButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/toolsButton1");
		toolsButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/toolsButton2");
		commonToolBarButtonCreationFunction(toolsButton, buttonId);
	}
	
	/**
	 * 輸入頁碼按鈕
	 */
	public void inputPageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		inputPageButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.inputPageButton, "輸入頁碼");
		inputPageButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/inputPageButton"); 
		commonToolBarButtonCreationFunction(inputPageButton, buttonId);
	}
	
	/**
	 * 復原按鈕
	 */
	public void preStepButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		preStepButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.preStepButton, Utility.getString("preStep", "復原"));
		preStepButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/preStepButton2"); 
		commonToolBarButtonCreationFunction(preStepButton, buttonId);
	}
	
	/**
	 * 取消復原按鈕
	 */
	public void nextStepButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		nextStepButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.nextStepButton, "取消復原");
		nextStepButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/nextStepButton2");		
		commonToolBarButtonCreationFunction(nextStepButton, buttonId);
	}
	
	/**
	 * 班級進度按鈕
	 */
	public void classProgressButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		classProgressButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.classProgressButton, "班級進度");
		classProgressButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/classProgressButton1");		
		commonToolBarButtonCreationFunction(classProgressButton, buttonId);
	}
	
	/**
	 * 筆記移動按鈕
	 */
	public void moveNoteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		moveNoteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.moveNoteButton, "筆記移動");
		moveNoteButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/moveNoteButton1");
		moveNoteButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/moveNoteButton2");
		commonToolBarButtonCreationFunction(moveNoteButton, buttonId);
	}
	
	/**
	 * 插入筆記按鈕
	 */
	public void insertButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		insertButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.insertButton, "插入註記");
		insertButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/insertButton1");
		insertButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/insertButton2");
		commonToolBarButtonCreationFunction(insertButton, buttonId);
	}
	
	/**
	 * 檔案連結按鈕
	 */
	public void insertFileButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		insertFileButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.insertFileButton, "檔案連結");
		insertFileButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/insertFileButton1");
		commonToolBarButtonCreationFunction(insertFileButton, buttonId);
	}
	
	/**
	 * 享筆記按鈕
	 */
	public void teachingDataButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		teachingDataButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.teachingDataButton, "享筆記");
		teachingDataButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/teachingDataButton1");
		teachingDataButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/teachingDataButton2");
		commonToolBarButtonCreationFunction(teachingDataButton, buttonId);
	}
	
	/**
	 * 選號器按鈕
	 */
	public void numberSelectionButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		numberSelectionButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.numberSelectionButton, "選號器");
		numberSelectionButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/numberSelectionButton1");
		commonToolBarButtonCreationFunction(numberSelectionButton, buttonId);
	}
	
	/**
	 * 計時器按鈕
	 */
	public void counterButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		counterButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.counterButton, "計時器");
		counterButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/counterButton1");
		commonToolBarButtonCreationFunction(counterButton, buttonId);
	}
	
	/**
	 * 數位黑板按鈕
	 */
	public void digitalBlackboardButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		digitalBlackboardButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.digitalBlackboardButton, "數位黑板");
		digitalBlackboardButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/digitalBlackboardButton1");
		digitalBlackboardButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/digitalBlackboardButton2");
		commonToolBarButtonCreationFunction(digitalBlackboardButton, buttonId);
	}
	
	/**
	 * 筆記上傳按鈕
	 */
	public void uploadNoteButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		uploadNoteButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.uploadNote, "筆記上傳");
		uploadNoteButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/uploadButton");
		commonToolBarButtonCreationFunction(uploadNoteButton, buttonId);
	}
	
	/**
	 * 旋轉物件插入按鈕
	 */
	public void addRotationObjectButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		addRotationObjectButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.addRotationObjectButton, Utility.getString("rotationObject", "360度"));
		addRotationObjectButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnrotationImage1");
		addRotationObjectButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnrotationImage2");
		commonToolBarButtonCreationFunction(addRotationObjectButton, buttonId);
	}
	
	/**
	 * 動靜態平移物件插入按鈕
	 */
	public void addPictureScrollObjectButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		addPictureScrollObjectButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.addPictureScrollObjectButton, Utility.getString("pictureScroll", "動態平移"));
		addPictureScrollObjectButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnPictureScroll1");
		addPictureScrollObjectButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnPictureScroll2");
		commonToolBarButtonCreationFunction(addPictureScrollObjectButton, buttonId);
	}	
	
	/**
	 * 多圖順序互動按鈕
	 */
	public void multiPictureButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		multiPictureButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.multiPictureButton, Utility.getString("multiPicture", "多圖匯入"));
		multiPictureButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/collageButton1");
		commonToolBarButtonCreationFunction(multiPictureButton, buttonId);
	}
	
	/**
	 * 加一頁按鈕
	 */
	public void plusSliceButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		plusSliceButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.plusPage, Utility.getString("plusPage", "加一頁"));
		plusSliceButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnplus");
		commonToolBarButtonCreationFunction(plusSliceButton, buttonId);
	}	
	
	/**
	 * 減一頁按鈕
	 */
	public void minusSliceButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		minusSliceButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.minusPage, Utility.getString("minusPage","減一頁"));
		minusSliceButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnminus");
		commonToolBarButtonCreationFunction(minusSliceButton, buttonId);
	}	
	
	/**
	 * 再編輯按鈕
	 */
	public void reEditButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		reEditButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.reEdit, "編輯電子書");
		reEditButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnreedit");
		commonToolBarButtonCreationFunction(reEditButton, buttonId);
	}
	
	/**
	 * 素材庫按鈕
	 */
	public void materialLibraryButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		materialLibraryButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.materialLibraryButton, Utility.getString("materialLibrary", "素材庫"));
		materialLibraryButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/materialLibraryButton1");
		materialLibraryButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/materialLibraryButton2");
		commonToolBarButtonCreationFunction(materialLibraryButton, buttonId);
	}
	
	/**
	 * 蓋章按鈕
	 */
	public void stampButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		stampButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.stampButton, Utility.getString("stamp", "蓋章"));
		stampButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/stampButton1");
		stampButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/stampButton2");
		commonToolBarButtonCreationFunction(stampButton, buttonId);
	}
	
	/**
	 * 對話框按鈕
	 */
	public void dialogFrameButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		dialogFrameButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.dialogFrameButton, Utility.getString("dialog", "對話框"));
		dialogFrameButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/dialogFrameButton");
		commonToolBarButtonCreationFunction(dialogFrameButton, buttonId);
	}

	/**
	 * 插入超連結按鈕
	 */
	public void addHyperlinkImageButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		addHyperlinkButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.addHyperlinkButton, "超連結");
		addHyperlinkButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnaddhyperlink1");
		addHyperlinkButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnaddhyperlink2");
		commonToolBarButtonCreationFunction(addHyperlinkButton, buttonId);
	}
	
	/**
	 * 板面管理按鈕
	 */
	public void boardStyleManagementButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		boardStyleManagementButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.boardStyleManagementButton, Utility.getString("plusPages", "增加頁面"));
		boardStyleManagementButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName + "/btnplus");
		commonToolBarButtonCreationFunction(boardStyleManagementButton, buttonId);
	}
	
	/**
	 * 互動按鈕
	 */
	public void interactiveButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		interactiveButton=new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.interactiveButton, Utility.getString("interactive", "互動"));		
		interactiveButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/interactiveButton1");
		interactiveButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/interactiveButton2");
		
		commonToolBarButtonCreationFunction(interactiveButton, buttonId);
	}
	
	/**
	 * 素材按鈕
	 * @param buttonId
	 * @param buttonTextSize
	 * @param toolBarButtonClickFunction
	 */
	public void materialButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		materialButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.materialButton, Utility.getString("material", "素材"));		
		materialButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/materialButton1");
		materialButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/materialButton2");
		commonToolBarButtonCreationFunction(materialButton, buttonId);
	}
	
	/**
	 * 多媒體按鈕
	 * @param buttonId
	 * @param buttonTextSize
	 * @param toolBarButtonClickFunction
	 */
	public void multimediaButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		multimediaButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.multimediaButton, Utility.getString("multimedia", "多媒體"));
		multimediaButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/multimediaButton1");
		multimediaButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/multimediaButton2");
		commonToolBarButtonCreationFunction(multimediaButton, buttonId);
	}
	
	public void erasingPictureButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		erasingPictureButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.erasingPictureButton, Utility.getString("erasingPicture", "塗抹"));
		erasingPictureButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/erasingPictureButton1");
		erasingPictureButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/erasingPictureButton2");
		commonToolBarButtonCreationFunction(erasingPictureButton, buttonId);
	}
	
	public void slideShowButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		slideShowButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.slideShowButton, Utility.getString("slideShow", "幻燈片"));
		slideShowButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/slideShowButton1");
		slideShowButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/slideShowButton2");
		commonToolBarButtonCreationFunction(slideShowButton, buttonId);
	}
	
	public void maskButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){
		
		maskButton = new TextImageButton(context, buttonTextSize, toolBarButtonClickFunction.maskButton, Utility.getString("mask", "遮照"));
		maskButton.setUnPressedImageFileName("toolbarbtn/" + typeFolderName +"/maskButton1");
		maskButton.setPressedImageFileName("toolbarbtn/" + typeFolderName + "/maskButton2");
		commonToolBarButtonCreationFunction(maskButton, buttonId);
	}
	
	
	///////////////////////////合併toolbar button功能///////////////////////////
	/**
	 * @param textImageButton : 從每個按鈕類別(如 backToMainPageButton)
	 * @param buttonId : 按鈕id
	 */
	public void commonToolBarButtonCreationFunction(TextImageButton textImageButton, int buttonId){
		
		// buttonArrayList keeps creation order, and every id-map lookup above depends on this
		// registration. A button made without it is ignored by all of them.
		buttonArrayList.add(textImageButton);
		GlobalSetting.toolBarButtonId.put(textImageButton, buttonId);
	}
	
	public ImageButton newButton(int left, int top, int w, int h, Bitmap b){

		ImageButton imgbtn = new ImageButton(context);
		// With null resources the bitmap is not density-scaled, so its pixel size is used as is.
		Drawable da = new BitmapDrawable(null, b);
		imgbtn.setBackground(da);
		// Width and height are overwritten just below, so the WRAP_CONTENT values have no effect.
		RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = left;
		params.topMargin = top;
		params.width = w;
		params.height = h;
		imgbtn.setLayoutParams(params);
		return imgbtn;
	}
	
	/**
	 * 產生主工具列按鈕
	 * @param buttonId
	 * @param buttonTextSize
	 * @param toolBarButtonClickFunction
	 */
	private void newToolBarButton(int buttonId, float buttonTextSize, ToolBarButtonClickFunction toolBarButtonClickFunction){

		// Ids with no case here (23, 52, 53, 84 to 99, and above 116) make no button, and such ids
		// never enter the id map.
		switch(buttonId){
		        
			case 1:	//回首頁按鈕
				backToMainPageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 2:	//回書櫃按鈕
				backToBookCaseButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 3:	//跳頁按鈕
				jumpPageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 4:	//我的最愛
				myFavoriteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 5:	//"下頁"按鈕
				nextPageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 6:	//"上頁"按鈕
				prevPageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 7:	//隱藏書頁
				hidePageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 8:	//畫線註記
				annotationButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 9:	//單元播放按鈕
				playButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 10:	//模擬考
				examButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 11:	//操作記錄
				operationRecordButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 12:	//背景音樂
				backgroundSoundEnableButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 13:	//重置按鈕
				resetButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 14:	//插入圖片
				importPictureButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 15:	//文字白板
				textWhiteboardButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 16:	//畫圖白板
				drawWhiteboardButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 17:	//錄音
				recordingButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 18:	//便利貼
				pasteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 19:	//文字便利貼
				textboxButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 20:	//畫筆按鈕(預設紅色)
				drawButton_red(buttonId, buttonTextSize, toolBarButtonClickFunction);
				drawButton_blue(buttonId, buttonTextSize, toolBarButtonClickFunction);
				drawButton_black(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 21:	//橡皮擦按鈕
				eraseButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 22:	//存檔按鈕
				saveButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			// Id 23 is deliberately a no-op, so no button is made for it.
			case 23:
				break;
			case 24:	//重新同步按鈕
				reSyncButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 25:	//附檔上傳按鈕
				uploadButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 26:	//戴入資料按鈕
				changeNoteSourceButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 27:	//搜尋按鈕
				searchEngineButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 28:	//語系切換按鈕
				languageSwitchButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 29:	//操作說明按鈕
				helpButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 30:	//外網搜尋
				webSearchButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 31:	//同步按鈕
				syncMessageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 32:	//影音同步按鈕
				videoSyncButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 33:	//拍照按鈕
				takenPictureButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 34:	//隱藏所有筆記按鈕
				hideNoteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 35:	//開始同步外部瀏覽器
				syncWebBrowserButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 36:	//調色盤
				paletteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 37:	//白板
				whiteBoardButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 38:	//隨堂測驗提問按鈕
				questionToolsButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 39:	//隨堂測驗作答按鈕
				answerToolsButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 40:	//批改按鈕
				markHomeworkButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 41:	//螢幕截圖按鈕
				screenshotImageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 42:	//多畫板按鈕
				multiDrawingButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;	
			case 43:	//書籤標記按鈕
				bookmarkImageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 44:	//取消測驗按鈕
				cancelExamButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 45:	//開始討論按鈕
				startGroupButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 46:	//群組討論按鈕
				groupDiscussButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 47:	//測驗結果按鈕
				examResultButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 48:	//QRCode掃描
				qrCodeButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 49:	//螢幕截圖分享
				shareScreenshotToSocialNetworkButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 50:	//匯出檔案
				exportFileButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 51:	//筆記
				noteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 54:	//線上課程資訊中看作答解答
				lessonAnswerButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 55:	//觀看解答
				watchResultButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 56:	//學生上傳筆記按鈕
				uploadStudentGroupDiscussionPicButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 57:	//題庫選題
				questionBaseChoiceButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 58:	//即時出題
				instantChoiceButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 59:	//發送題目
				sendQuestionButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 60:	//公布答案
				setQuestionAnswerButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 61:	//開始討論
				startGroupDiscussButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 62:	//討論結果
				groupDiscussResultButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 63:	//螢幕截圖答題
				screenShotAnswerButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 64:	//上傳螢幕截圖答題
				uploadScreenShotAnswerButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 65:	//問題便條
				questionNoteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 66:	//心得QR Code
				taiwanAtoZQRCodeButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 67:	//問卷回饋
				questionnaireButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 68:	//筆記儲存
				noteSaveButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 69:	//另存新筆記
				saveNewNoteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 70:	//筆記列表
				noteListButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 71:	//工具箱
				toolsButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 72:	//輸入頁碼按鈕
				inputPageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 73:	//復原按鈕
				preStepButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 74:	//取消復原按鈕
				nextStepButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 75:	//班級進度按鈕
				classProgressButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 76:	//筆記移動
				moveNoteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 77:	//插入筆記
				insertButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 78:	//檔案連結
				insertFileButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 79:	//享筆記
				teachingDataButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 80:	//選號器
				numberSelectionButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 81:	//計時器
				counterButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 82:	//數位黑板
				digitalBlackboardButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 83:	//筆記上傳
				uploadNoteButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 100:	//圖片旋轉互動按鈕
				addRotationObjectButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 101:	//圖片動態平移按鈕
				addPictureScrollObjectButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;	
			case 102:	//多圖順序互動
				multiPictureButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 103:	//加一頁
				plusSliceButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 104:	//減一頁
				minusSliceButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 105:	//再編輯按鈕
				reEditButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 106:	//素材庫
				materialLibraryButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 107:	//蓋章
				stampButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 108:	//對話框
				dialogFrameButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 109:	//插入超連結
				addHyperlinkImageButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 110:	//板面管理
				boardStyleManagementButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 111: //互動按鈕
				interactiveButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 112: //素材按鈕
				materialButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 113: //多媒體按鈕
				multimediaButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 114: //塗抹按鈕
				erasingPictureButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 115: //幻燈片按鈕
				slideShowButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
			case 116: //遮照按鈕
				maskButton(buttonId, buttonTextSize, toolBarButtonClickFunction);
				break;
		}
	}
}
