package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.io.File;
import java.util.ArrayList;

import jalsanor.hamastars.ebook.BookCache;
import jalsanor.hamastars.ebook.EnAndDecryption.CipherUtility;
import jalsanor.hamastars.ebook.EventFunction.FlingBookCaseEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

public class FliperBookCase extends Activity{
	public RelativeLayout filperbookcase; 	
	SettingView settingView;
	private ViewFlipper flipper;
	private ViewFlipper flipperDetail;	
	private int prepareLayer;
	public ArrayList<BookCache.BookXmlData> XmlList;
	public static int logoWidth = 183;
	public static int logoBarHeight = 50;
	private ArrayList<BookCaseLayer> Layrlist;
	public static BookCache bookCache;
	private int totalCase;
	private int layerBookNum;
	public static Bundle offsetDownloadingBundle = null;
	private boolean fliperEnable;
	private ImageView leftLogobar;
	private ImageView Logobar;
	private ImageView rightLogobar;
	private RelativeLayout.LayoutParams logoParams;
	public Spinner categoriesapaner;
	private TextView CaseTitle;
	RelativeLayout.LayoutParams textParams;
	private RelativeLayout topBarLayout;
	private LinearLayout rightMarginButtonLinearLayout;
	private LinearLayout leftMarginButtonLinearLayout;
	public static ScrollView ScrollByBookImage;
	public int categoryState;
	public Context activity;
	RelativeLayout.LayoutParams logoBarParams;
	RelativeLayout.LayoutParams logoBarParams2;
	
	private float barTitleTextSize;
	private int defaultBookCase;
	private int leftWidth;
	private int rightWidth;
	private View.OnClickListener bookcasePopListener;
	public View.OnClickListener EnterBookCategory;
	public View.OnClickListener guideButtonClick;
	private AdapterView.OnItemSelectedListener spinnerListener;
	

	public void reBuildBookCase(boolean reBuildBook, String bookCategoryName){
		Log.d("FliperBookCase", "reBuildBookCase");
		layerBookNum = Config.ScreenWidth/(bookCache.bookHeight+(bookCache.imageGap*2)); 
		prepareLayer = XmlList.size()/layerBookNum+1;
		if(prepareLayer<7){
			prepareLayer=7;
			    }
	    totalCase = XmlList.size()/(prepareLayer * layerBookNum);
		if(XmlList.size()%(prepareLayer * layerBookNum) != 0){
			totalCase=totalCase+1;
		}
		if(totalCase<1){
			totalCase=1;
		}
		
		Layrlist.clear();
		if(Config.bookCaseNormalViewEnable) {
			flipper.removeAllViews();	
			for(int i=0; i<totalCase; i++){
				ScrollView scrollview = initialBookcase(bookCategoryName);
				flipper.addView(scrollview);
				scrollview.setOnTouchListener(new FlingBookCaseEventFunction(FliperBookCase.this.activity));
			}		
		}
		flipperDetail.removeAllViews();
		ScrollByBookImage = initialBookDetail(reBuildBook, bookCategoryName);
		RelativeLayout.LayoutParams pam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pam.topMargin = logoBarHeight;		
		RelativeLayout relativeLayout = new RelativeLayout (FliperBookCase.this.activity);
		relativeLayout.addView(ScrollByBookImage, pam);
		flipperDetail.addView(relativeLayout);
		if(!Config.isEBag){
			if(logoBarParams!=null){logoBarParams.width = Config.ScreenWidth-leftWidth-rightWidth;}
			if(logoBarParams2!=null){logoBarParams2.leftMargin = Config.ScreenWidth-rightWidth;}
			
			if(logoParams!=null){
				if(this.getPackageName().equals("Tpesch.ebook")){
					logoParams.leftMargin = Config.ScreenWidth/2-46;
				}else if(this.getPackageName().equals("TWTalent.eBook")||this.getPackageName().equals("TWTalent.ebook")){
					logoParams.leftMargin = Config.ScreenWidth/2-73;
				}else{
					logoParams.leftMargin = Config.ScreenWidth/2-logoWidth/2;
				}
			}
		}
		initialBook();
		changeBackgroundType();
	}
	


		
	private void initialBackButton(){
		TextView refreshButton = new TextView(activity);	
		refreshButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, logoBarHeight);
		mlp.leftMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
		refreshButton.setTextSize(barTitleTextSize);
		refreshButton.setTextColor(Color.WHITE);
		refreshButton.setText("＜返回");
		refreshButton.setOnClickListener(bookcasePopListener);//popup
		leftMarginButtonLinearLayout.addView(refreshButton,mlp);
	}

	
	private String getScreenLayout(){
		if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			return "NORMAL";
		}else if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_SMALL){
			return "SMALL";
		}else if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			return "XLARGE";
		}else if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE){
			return "LARGE";
		}else if(Config.device_screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED){
			return "UNDEFINED";
		}else{
			Log.d("FliperBookCase", "OTHER");
			return "OTHER";
		}
	}
	
	private String getScreenDpiType(){
		if(Config.device_screenLayoutDpiType == DisplayMetrics.DENSITY_DEFAULT){
			return "DEFAULT";
		}else if(Config.device_screenLayoutDpiType == DisplayMetrics.DENSITY_HIGH){
			return "HIGH";
		}else if(Config.device_screenLayoutDpiType == DisplayMetrics.DENSITY_LOW){
			return "LOW";
		}else if(Config.device_screenLayoutDpiType == DisplayMetrics.DENSITY_MEDIUM){
			return "MEDIUM";
		}else if(Config.device_screenLayoutDpiType >= DisplayMetrics.DENSITY_XHIGH){
			return "XHIGH";
		}else{
			return "OTHER";
		}
	}
	
	private void initialTitleText(){
		textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, logoBarHeight);
		TextView titleText = new TextView(activity);
		titleText.setText(GlobalSetting.bookCaseTitleName);

		titleText.setTextSize(23.0F);
		titleText.setTextColor(Config.bookcaseTitleTextColor);
		titleText.setGravity(Gravity.CENTER);
		titleText.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				
				new AlertDialog.Builder(activity)
					.setTitle(Config.StringsDic.containsKey("information")?Config.StringsDic.get("information"):"資訊")					
					.setMessage("PlatForm : "+Config.platForm.toString()+
							"\nScreenLayout : "+getScreenLayout()+
							"\nDpi : "+Config.device_screenLayoutDpi+
							"\nDpi Type : "+getScreenDpiType())
					.setPositiveButton(Config.StringsDic.get("okMsg"), null)
					.show();
				
				return true;
			}
		});
		topBarLayout.addView(titleText, textParams);
	}
	

	
	private void initialCategoryButton() {		
		RelativeLayout categoryButton = new RelativeLayout(activity);
		categoryButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcaseButton"+File.separator+"category.png")));
		LinearLayout.LayoutParams rparam=new LinearLayout.LayoutParams((int) (32 * CheckDeviceLayout.scaledRatioByDpi()), (int) (32 * CheckDeviceLayout.scaledRatioByDpi()));
		rparam.gravity=Gravity.CENTER_VERTICAL;
		rparam.rightMargin = (int) (5* CheckDeviceLayout.scaledRatioByDpi());
		categoryButton.setOnClickListener(EnterBookCategory);
		rightMarginButtonLinearLayout.addView(categoryButton,rparam);
	}
	
	private void initialGuideButton() {
		if(SettingView.setup == null){SettingView.setup = new SetupFile();}
		if(SettingView.setupData == null){	SettingView.setupData = SettingView.setup.readFile();}
		if(!SettingView.setupData.bookFlipperEffectDefaultEnable){
			Log.d("FliperBookCase", "PageTurnEffectSmooth");
			Config.PageTurnEffectSmooth = true;
			Config.showPageTurnEffect = false;
		}else{
			Log.d("FliperBookCase", "showPageTurnEffect");
			Config.PageTurnEffectSmooth = false;
			Config.showPageTurnEffect = true;
		}
		settingView = new SettingView(FliperBookCase.this.activity);
		settingView.setParentLayout(filperbookcase);
		settingView.setScreenSize(Config.ScreenWidth, Config.ScreenHeight);
		settingView.paseFliperBookCase(FliperBookCase.this);

		RelativeLayout guideButton = new RelativeLayout(activity);
		guideButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcaseButton"+File.separator+"guide.png")));

		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (32 * CheckDeviceLayout.scaledRatioByDpi()), (int) (32 * CheckDeviceLayout.scaledRatioByDpi()));
		param.gravity=Gravity.CENTER_VERTICAL;
		param.rightMargin = (int) (10* CheckDeviceLayout.scaledRatioByDpi());
		rightMarginButtonLinearLayout.addView(guideButton, param);
		guideButton.setOnClickListener(settingView.Setup);		
		guideButton.setOnClickListener(guideButtonClick);
		
	}
	

		
	private void buildBar()
	{	
		topBarLayout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams layrllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, logoBarHeight);
		filperbookcase.addView(topBarLayout, layrllp);
		
		rightMarginButtonLinearLayout = new LinearLayout(activity);
		rightMarginButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rParams.rightMargin = 0;
		topBarLayout.addView(rightMarginButtonLinearLayout, rParams);
		
		leftMarginButtonLinearLayout = new LinearLayout(activity);
		leftMarginButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		topBarLayout.addView(leftMarginButtonLinearLayout, lParams);
		
		if(Config.isEBag){
			//logo bar
			RelativeLayout.LayoutParams llp= new RelativeLayout.LayoutParams(leftWidth,logoBarHeight);
			leftLogobar= new ImageView(activity);
			leftLogobar.setBackgroundResource(Config.BookCaseTemplateList[0]);
			leftLogobar.setLayoutParams(llp); 
			filperbookcase.addView(leftLogobar);
			
			RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(Config.ScreenWidth-leftWidth-rightWidth, logoBarHeight);
			llp2.leftMargin =leftWidth;
			Logobar=new ImageView(activity);
			Logobar.setBackgroundResource(Config.BookCaseTemplateList[1]);
			Logobar.setLayoutParams(llp2);
			filperbookcase.addView(Logobar);
			//右邊鈕
			RelativeLayout.LayoutParams leftlp= new RelativeLayout.LayoutParams(rightWidth,logoBarHeight);
			leftlp.leftMargin = Config.ScreenWidth-rightWidth;
			rightLogobar= new ImageView(activity);
			rightLogobar.setBackgroundResource(Config.BookCaseTemplateList[2]);
			rightLogobar.setLayoutParams(leftlp);				  
			filperbookcase.addView(rightLogobar);
			//logo text
			RelativeLayout.LayoutParams logoBarParams = new RelativeLayout.LayoutParams(logoWidth,logoBarHeight);
			logoBarParams.topMargin = 2;
			logoBarParams.leftMargin= Config.ScreenWidth/2-logoWidth/2 -5;
			CaseTitle=new TextView(activity);
			CaseTitle.setText(Config.TargetBookcase);
			CaseTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			CaseTitle.setTextSize((int)(25*Config.WindowSizeRatio));
			CaseTitle.setTextColor(Config.BookCaseTemplateList[7]);
			CaseTitle.setLayoutParams(logoBarParams); 					  
			filperbookcase.addView(CaseTitle);
			//categoriesapaner
			if(Config.BookCaseComboBox==1){
				Log.d("EB","Config.BookCaseComboBox==1");
				categoriesapaner=new Spinner(activity);
				RelativeLayout.LayoutParams spinnerParams = null;
				if(Config.osVersion >= 11){
					   spinnerParams = new RelativeLayout.LayoutParams(Config.ScreenWidth/6, logoBarHeight-2);	   
					   spinnerParams.topMargin = 2;
				}else{
					   spinnerParams = new RelativeLayout.LayoutParams(Config.ScreenWidth/4, logoBarHeight-2);	   
					   spinnerParams.topMargin = 2;
				}
				spinnerParams.leftMargin = 10 ;
				categoriesapaner.setLayoutParams(spinnerParams);						
				filperbookcase.addView(categoriesapaner);
				categoriesapaner.setOnItemSelectedListener(spinnerListener);
				categoriesapaner.setSelection(defaultBookCase);//預設書櫃
			}
		}
		
		if(!Config.isEBag){		
			initialTitleText();		

			initialBackButton();			//返回鈕     			
			initialCategoryButton();		//類別鈕	  
			initialGuideButton();			//用戶導覽鈕
			categoryState = SettingView.setupData.BookCaseCategoryState;
			setCategoryView();
			changeBackgroundType();
			rightMarginButtonLinearLayout.bringToFront();
			leftMarginButtonLinearLayout.bringToFront();
		}
	}
		
	public void buildBookCase(){
		layerBookNum = Config.ScreenWidth/(bookCache.bookHeight+(bookCache.imageGap*2));
//層數	
		prepareLayer = XmlList.size()/layerBookNum+1;
		if(prepareLayer<7){ 
			prepareLayer=7;
		}
		
//書櫃數
		if(fliperEnable){
			totalCase = XmlList.size()/(7 * layerBookNum);		 
			if(XmlList.size()%(7 * layerBookNum) != 0){	totalCase=totalCase+1;}		
		}else{			
			totalCase = XmlList.size()/(prepareLayer * layerBookNum);		
			if(XmlList.size()%(prepareLayer * layerBookNum) != 0){totalCase=totalCase+1;}		
		}
		
		if(totalCase<1){totalCase=1;}
		Log.d("FliperBookCase", "totalCase = "+totalCase);

		Layrlist.clear();
		if(Config.bookCaseNormalViewEnable) {
			flipper.removeAllViews();	
			for(int i=0;i<totalCase;i++){
				ScrollView scrollview = initialBookcase("");
				flipper.addView(scrollview);
				scrollview.setOnTouchListener(new FlingBookCaseEventFunction(FliperBookCase.this.activity));
			}		
		}
		flipperDetail.removeAllViews();
		ScrollByBookImage = initialBookDetail(false, "");
		RelativeLayout.LayoutParams pam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pam.topMargin = logoBarHeight;		
		RelativeLayout relativeLayout = new RelativeLayout (FliperBookCase.this.activity);
		relativeLayout.addView(ScrollByBookImage, pam);
		flipperDetail.addView(relativeLayout);
		
		initialBook();
		changeBackgroundType();

	}
	
	private void setWebPageUrl(){
		if(Config.loginAtBegin) {
			if(!Config.isWebAPIEnabled) {
				String toUrl;
				
				if(Config.bookstoreUrl.equals("")) {
					toUrl = Config.HOST_URL+"PhoneWeb/BookBox.aspx";
				} else {
					toUrl = Config.bookstoreUrl;
				}
				GlobalSetting.bookCaseTitleName =Utility.getString("bookStoreMsg", "書店");
				Config.webpageUrl = Config.HOST_URL+"singlesignon.aspx?UserID="+GlobalSetting.Account+"&sPWD="+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)+"&ToURL="+toUrl;
				String dvStr = "";
				if(Config.webpageUrl.indexOf("ToURL")!=-1){
					String param = Config.webpageUrl.substring(Config.webpageUrl.indexOf("ToURL")+5);
					if(param.indexOf("?")!=-1) {
						dvStr = "&dv="+(Config.platForm==GlobalSetting.PlatForm.Phone?"aph":"apa");
					} else {
						dvStr = "?dv="+(Config.platForm==GlobalSetting.PlatForm.Phone?"aph":"apa");
					}
				}else{
					if(Config.webpageUrl.indexOf("?")!=-1) {
						dvStr = "&dv="+(Config.platForm==GlobalSetting.PlatForm.Phone?"aph":"apa");
					} else {
						dvStr = "?dv="+(Config.platForm==GlobalSetting.PlatForm.Phone?"aph":"apa");
					}
				}
				
				Config.webpageUrl+=dvStr;
				
				if(Config.isSinglesignonEnable) {
					if(Config.PackageName.equals("ebook.chiying")) {
						if(!Config.webpageUrl.contains("singlesignon")) {
							Config.webpageUrl = Config.HOST_URL+"singlesignon.aspx?UserID="+GlobalSetting.Account+"&sPWD="+GlobalSetting.PassWord+"&ToURL="+Config.webpageUrl;
						}
					} else {
						if(!Config.webpageUrl.contains("singlesignon")) {
							Config.webpageUrl = Config.HOST_URL+"singlesignon.aspx?UserID="+GlobalSetting.Account+"&sPWD="+ CipherUtility.getEncodePassword(GlobalSetting.PassWord)+"&ToURL="+Config.webpageUrl;
						}
					}
					
				}

				
				// Offset Download
				if(Config.isEnableOffsetDownload) {
					// Determine where is offset-download book in Queue
					if(!Config.isCreateTempDirectoryOnDownloading) {
						int offsetPosition = -1;
						if(DownloadQueue.downloadURLQueue!=null && DownloadQueue.downloadURLQueue.size()>0) {
							for(int i=0;i<DownloadQueue.downloadURLQueue.size();i++) {
								Thread downloadThread = DownloadQueue.downloadURLQueue.get(i).getDownloadThread();
								if(downloadThread!=null) {
									if(downloadThread instanceof DownLoader.MyDownloadThread && !((DownLoader.MyDownloadThread)downloadThread).isPause()) {
										offsetPosition = i;
										break;
									}
								}
							}
						}
						if(offsetPosition>=0) {
							offsetDownloadingBundle = new Bundle();
							offsetDownloadingBundle.putInt("DownloadingQueuePosition", offsetPosition);
						}
					}
				}
				
			}
		} else {
			if(Config.bookstoreUrl.equals("")) {
				Config.webpageUrl  = Config.HOST_URL+"PhoneWeb/BookBox.aspx";
			} else {
				Config.webpageUrl = Config.bookstoreUrl;
			}
		}
		
		if(Config.isUseGlobalSettingWebURL) {
			GlobalSetting.webURL = Config.webpageUrl;
		}
	}

}
