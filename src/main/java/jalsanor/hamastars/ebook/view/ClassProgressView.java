/*
 * Shows a dialog panel listing class progress records, one editable row per page, each holding a
 * date, a class name and a bookmark color, and keeps them in step with the shared map
 * Main.main.classProgress, keyed by page number. The constructor computes scale ratios and calls
 * build(), which creates the header, the scrolling list and the close handler, sizes everything
 * through setSize(), and adds a row for each entry already in the map. show() either highlights
 * the existing row for a page or appends a fresh unsaved row, and hide() drops an unsaved current
 * row and reloads the remaining rows from the map. Each row writes or removes its map entry
 * through its own save and delete buttons, and all rows share one lazily created color picker that
 * recolors whichever row opened it.
 */
package jalsanor.hamastars.ebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;

public class ClassProgressView extends RelativeLayout{

  private final String TAG = "ClassProgressView";

  /**
   * Lets listeners inside the inner row and picker classes add children to this outer view.
   */
  private ClassProgressView classProgressView = null;
  //主要的框框
  private BasicDialogView dialogView = null;
  //顯示內容
  private LinearLayout contentLayout = null;
  //日期標籤
  private TextView dateTextView = null;
  //間隙
  private View gapView = null;
  //班級標籤
  private TextView classTextView = null;
  //捲動列表
  private ScrollView scrollView = null;
  //顯示內容
  public LinearLayout classListLayout = null;
  //縮放比例
  private float scaleRatio[] ;
  //標籤字體大小
  private float textSize = 20;
  //按鈕寬度
  private int buttonWidth = 70;
  //按鈕間隙
  private int margin = 5;
  //欄位高度
  private int textHeight = 35;
  //日期欄位寬度
  private int dateTextWidth = 140;
  //班級欄位寬度
  private int classTextWidth = 380;
  //標記列表
  public List<ClassView> classViewList = null;
  //目前的標記
  private ClassView currentClassView = null;
  //顏色選擇器
  private ColorPicker colorPicker = null;
  //內容
  private Context context ;
  
  /**
   * 建構子
   */
  public ClassProgressView(Context context){
    super(context);
    classProgressView = this;

    //設置佈局
    this.context = context;
    // Fills the parent so the dialog, centered inside it, can sit in the middle of the whole
    // screen.
    this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    // A provisional ratio from a 1x1 size; setSize() replaces it once the dialog knows its own
    // size. Index 0 scales text sizes and index 1 scales pixel widths, heights and margins
    // throughout this class.
    scaleRatio = CheckDeviceLayout.scaledRatioOfView(1f, 1f, Config.ScreenWidth, Config.ScreenHeight);
    
    //建構元件實體
    this.build();
  }

  /**
   * 建構元件實體
   */
  public void build(){
    
    //常駐對話框
    dialogView = new BasicDialogView(context);
    dialogView.setTitle("插入書籤");
    LayoutParams dialoglp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    dialogView.setDialogGravity(Gravity.CENTER);
    this.addView(dialogView, dialoglp);

    //內容
    contentLayout = new LinearLayout(context);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    LayoutParams contentParams= new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    // Every panel child goes into the dialog's content container rather than into this view.
    dialogView.getContent().addView(contentLayout ,contentParams);
    
    //標題
    LinearLayout titleLayout = new LinearLayout(context);
    titleLayout.setOrientation(LinearLayout.HORIZONTAL);
    // The header row uses the same date column, 2-unit gap and class column as each ClassView, so
    // it lines up with the rows once setSize() applies the shared widths.
    contentLayout.addView(titleLayout);
    //日期
    dateTextView = new TextView(context);
    dateTextView.setGravity(Gravity.CENTER);
    dateTextView.setText("日期");
    dateTextView.setBackgroundColor(Color.parseColor("#00FFFF"));
    titleLayout.addView(dateTextView);
    //間隙
    gapView = new View(context);
    titleLayout.addView(gapView);
    //內容
    classTextView = new TextView(context);
    classTextView.setGravity(Gravity.CENTER);
    classTextView.setText("班級");
    classTextView.setBackgroundColor(Color.parseColor("#00FFFF"));
    titleLayout.addView(classTextView);

    //捲動列表
    scrollView = new ScrollView(context);
    contentLayout.addView(scrollView);
    //內容
    classListLayout = new LinearLayout(context);
    classListLayout.setOrientation(LinearLayout.VERTICAL);
    // Holds the ClassView rows; rows are added and removed here and in classViewList together.
    scrollView.addView(classListLayout);
    
    //按鈕列
    FrameLayout buttonFrame = new FrameLayout(context);
    LinearLayout.LayoutParams buttonFrameF = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
    contentLayout.addView(buttonFrame, buttonFrameF);
    //按鈕容器
    LinearLayout buttonLayout = new LinearLayout(context);
    FrameLayout.LayoutParams btnLayoutFrame = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    btnLayoutFrame.gravity = Gravity.CENTER;
    // Centers an empty button container under the list; no buttons are added to it here.
    buttonFrame.addView(buttonLayout, btnLayoutFrame);
    
    //計算縮放後尺寸
    this.dialogView.calculateNonScaledSize();
    this.setSize();
    
    //顯示既有的標記
    this.classViewList = new ArrayList<>();
    if( Main.main.classProgress != null )
    {
      // Row order follows the map's key iteration order, not necessarily page order.
      for(Integer page:Main.main.classProgress.keySet())
      {
        HashMap<String, String> bookmarkData = Main.main.classProgress.get(page);
        // Each stored entry becomes a row; addClassView leaves currentClassView pointing at the
        // last row added.
        addClassView(bookmarkData.get("classDate"), bookmarkData.get("className"),bookmarkData.get("classColor"),page);
      }
    }

    //離開
    this.dialogView.closeButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Closing goes through hide() so unsaved rows are removed and the remaining rows are
        // reloaded.
        hide();
      }
    });
  }

  /**
   * 縮放尺寸
   */
  public void setSize(){
    //重新計算
    scaleRatio = CheckDeviceLayout.scaledRatioOfView(this.dialogView.getDialogWidth(), this.dialogView.getDialogHeight(), Config.ScreenWidth, Config.ScreenHeight);
    //標籤
    dateTextView.setTextSize(textSize*scaleRatio[0]);
    // With scaleRatio[1] of 1.5, the 140 by 35 date header becomes 210 by 52 pixels, since the
    // cast drops the .5.
    LinearLayout.LayoutParams dateTextViewParams = new LinearLayout.LayoutParams((int) (dateTextWidth*scaleRatio[1]), (int) (textHeight*scaleRatio[1]));
    dateTextView.setLayoutParams(dateTextViewParams);
    //間距
    LinearLayout.LayoutParams gapViewParams = new LinearLayout.LayoutParams((int) (2*scaleRatio[1]), (int) (textHeight*scaleRatio[1]));
    gapView.setLayoutParams(gapViewParams);
    //內容
    classTextView.setTextSize(textSize*scaleRatio[0]);
    LinearLayout.LayoutParams classTextViewParams = new LinearLayout.LayoutParams((int) (classTextWidth*scaleRatio[1]), (int) (textHeight*scaleRatio[1]));
    classTextView.setLayoutParams(classTextViewParams);
    //列表
    LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(dateTextViewParams.width+gapViewParams.width+classTextViewParams.width,(int) (140*this.scaleRatio[1]));
    scrollViewParams.bottomMargin = (int)(margin*scaleRatio[1]);
    scrollView.setLayoutParams(scrollViewParams);

    //重新計算對話框大小
    this.dialogView.setSize();
  }
  //顯示(補充班級進度資料)
  public void show(boolean newData, int page){
    // bringToFront keeps the panel above sibling views of its parent.
    this.setVisibility(View.VISIBLE);
    this.bringToFront();

    //old
    if( !newData )
    {
      // Linear search for the first row on this page. If none matches, nothing is highlighted and
      // currentClassView keeps its earlier value, which hide() later acts on.
      for(int i=0;i<this.classViewList.size();i++)
      {
        ClassView classView = this.classViewList.get(i);
        if( classView.page == page ) 
        {
          currentClassView = classView;
          currentClassView.mark();
          break;
        }
      }
    }
    //new 
    else
    {
      // Uses the same yyyy/MM/dd form as the save button; the new row exists only on screen until
      // it is saved.
      SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
      this.addClassView(df.format(new Date()), "新增班級", "ab0000",page);
      // addClassView has just made the new row current, so this highlights it.
      currentClassView.mark();
    }
  }
  //隱藏
  public void hide(){
    this.setVisibility(View.GONE);
    // Needs currentClassView to be set, which build(), show() or addClassView does.
    currentClassView.unmark();

    //刪除多餘欄位
    if( Main.main.classProgress == null ||  !Main.main.classProgress.containsKey(this.currentClassView.page) )
    {
      classListLayout.removeView(this.currentClassView);
      classViewList.remove(this.currentClassView);
    }

    //更新其他欄位
    for( ClassView classView:classViewList)
    {
      if( Main.main.classProgress.containsKey(classView.page))
      {
        classView.classDateText.setText(Main.main.classProgress.get(classView.page).get("classDate"));
        classView.classClassText.setText(Main.main.classProgress.get(classView.page).get("className"));
        // Color.parseColor throws on a malformed stored value; the fallback paints the default
        // color instead.
        try
        {
          classView.setBookmarkColor(Main.main.classProgress.get(classView.page).get("classColor"));
        }
        catch(Exception e)
        {
          classView.setBookmarkColor("ab0000");
        }
      }
    }
    // The picker is closed along with the panel.
    if(this.colorPicker != null)
    {
      colorPicker.hide();
    }
  }
  //新增班級
  public void addClassView(String date, String classTitle,String color,int page){
    // The row constructor sets its page from the current slice; the next lines replace it with the
    // requested page.
    ClassView classView = new ClassView(context, date, classTitle);
    this.classListLayout.addView(classView);
    this.classViewList.add(classView);
    classView.page = page;
    
    // A malformed color string makes parseColor throw, and the retry with the default leaves both
    // the bar and bookmarkColor at that default.
    try
    {
      classView.setBookmarkColor(color);
    }
    catch(Exception e)
    {
      classView.setBookmarkColor("ab0000");
    }
    
    // Sizes from the outer scaleRatio, so setSize() must already have run.
    classView.setSize();
    // The newest row becomes current, which show(true, ...) relies on.
    this.currentClassView = classView;
  }
  
  /**
   * 班級進度列
   */
  private class ClassView extends RelativeLayout{
    /**
     * Lets the listeners below pass this row to the picker and remove it from the outer list.
     */
    private ClassView classView = null;
    //內容框框
    private LinearLayout baseLayout = null;
    //日期
    private RelativeLayout classDateLayout = null;
    private CustomEditText classDateText = null;
    //間隔
    private View classGapView = null;
    //課程
    private RelativeLayout classClassLayout = null;
    private CustomEditText classClassText = null;
    //色塊
    private LinearLayout colorButton = null;
    private RelativeLayout colorBar = null;
    private RelativeLayout colorIcon = null;
    //儲存及刪除
    private BlackTextButton saveButton = null;
    private BlackTextButton deleteButton = null;
    //頁數
    private int page = 0;
    //色塊
    private String bookmarkColor = "ab0000";
    /**
     * 建構子
     * @param context  創建環境
     */
    public ClassView(Context context,String date,String classTitle) {
      super(context);
      this.classView = this;
      
      //內容框框
      baseLayout = new LinearLayout(context);
      baseLayout.setOrientation(LinearLayout.HORIZONTAL);
      baseLayout.setGravity(Gravity.CENTER_VERTICAL);
      this.addView(baseLayout);
      // Default page only; addClassView overwrites it right after construction.
      page = Main.controller.CurrentSlice;
      //日期
      classDateLayout = new RelativeLayout(context);
      classDateLayout.setBackgroundColor(Color.parseColor("#EEF0DE"));
      baseLayout.addView(classDateLayout);
      classDateText = new CustomEditText(context);
      classDateText.setSingleLine();
      classDateText.setBackgroundColor(Color.TRANSPARENT);
      classDateText.setText(date);
      classDateText.setGravity(Gravity.CENTER_VERTICAL);
      classDateLayout.addView(classDateText);
      //間隔
      classGapView = new View(context);
      baseLayout.addView(classGapView);
      //內容
      classClassLayout = new RelativeLayout(context);
      classClassLayout.setBackgroundColor(Color.parseColor("#EEF0DE"));
      baseLayout.addView(classClassLayout);
      classClassText = new CustomEditText(context);
      classClassText.setSingleLine();
      classClassText.setBackgroundColor(Color.TRANSPARENT);
      classClassText.setText(classTitle);
      classClassText.setGravity(Gravity.CENTER_VERTICAL);
      classClassLayout.addView(classClassText);
      //色塊及按鈕
      LinearLayout rightLayout = new LinearLayout(context);
      rightLayout.setOrientation(LinearLayout.HORIZONTAL);
      LayoutParams rightLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
      // The color button and the save and delete buttons sit over the right end of the class cell;
      // setSize() narrows the class text by 200 units to leave room for them.
      rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      classClassLayout.addView(rightLayout,rightLayoutParams);
      //色塊
      colorButton = new LinearLayout(context);
      colorButton.setOrientation(LinearLayout.VERTICAL);
      rightLayout.addView(colorButton);
      colorIcon = new RelativeLayout(context);
      Bitmap bitmap = LoadAssetsImage.loadBitmap("popWindow"+File.separator+"colorButton.png");
      Drawable bg = new BitmapDrawable(null, bitmap);
      colorIcon.setBackground(bg);
      colorButton.addView(colorIcon);
      colorBar = new RelativeLayout(context);
      // Starts with the same color as the bookmarkColor default.
      colorBar.setBackgroundColor(Color.parseColor("#ab0000"));
      colorButton.addView(colorBar);
      //儲存鍵
      saveButton = new BlackTextButton(context, "儲存");
      saveButton.setButtonWidth(50);
      saveButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
      rightLayout.addView(saveButton);
      //刪除鍵
      deleteButton = new BlackTextButton(context, "刪除");
      deleteButton.setButtonWidth(50);
      deleteButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
      rightLayout.addView(deleteButton);
      
      //按鈕事件
      colorButton.setOnClickListener(new OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // One picker serves every row; it is created on first use and added to the outer view so
          // it can cover the panel.
          if( colorPicker == null ){
            colorPicker = new ColorPicker(context);
            classProgressView.addView(colorPicker);
          }
          // Retargets the shared picker so the chosen color goes to this row.
          colorPicker.setClassView(classView);
          colorPicker.show();
        }
      });
      //儲存
      saveButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // Saving always resets the row's date to today, replacing anything typed in the date
          // field.
          SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);
          String dateStr=df.format(new Date());
          //日期設為今天
          classDateText.setText(dateStr);
          //更新書籤
          df = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
          String str=df.format(new Date());
          // A page without a bookmark gets one, and both thumbnail caches are cleared and their
          // adapters notified so the lists redraw with it.
          if( !Main.main.hasBookmark(page)) //無書籤，就加一個
          {
            Main.controller.getIndexProcedureSlice(page).motherboard.addBookMarkPage(page);
            Main.controller.singleRowMenuAdapter.thumbnailView.clear();
            Main.controller.singleRowMenuAdapter.notifyDataSetChanged();
            Main.controller.bookmarkMenuAdapter.thumbnailView.clear();
            if( Main.controller.bookmarkMenuAdapter != null ) Main.controller.bookmarkMenuAdapter.notifyDataSetChanged();
          }
          // Updates the label only when the slice, its board and its label all exist.
          if( Main.controller.getIndexProcedureSlice(page) != null && Main.controller.getIndexProcedureSlice(page).motherboard != null && Main.controller.getIndexProcedureSlice(page).motherboard.bookMarkText != null )
          {
            Main.controller.getIndexProcedureSlice(page).motherboard.bookMarkText.setText(str+"\n"+classClassText.getText().toString());
            // bookmarkColor already holds any color picked since the last save.
            Main.controller.getIndexProcedureSlice(page).motherboard.bookMarkImage.setBackgroundColor(Color.parseColor("#"+bookmarkColor));
          }
          //儲存
          HashMap<String, String> classData = new HashMap<>();
          classData.put("classDate",classDateText.getText().toString());
          classData.put("className",classClassText.getText().toString());
          classData.put("classColor", bookmarkColor);
          if( Main.main.classProgress == null ){
            Main.main.classProgress = new HashMap<>();
          }
          Main.main.classProgress.put(page,classData);
          //提示
          new ToastMsg(context, "儲存成功");
        }
      });
      //刪除
      deleteButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // The row leaves the screen list at once, whatever happens to its record below.
          classListLayout.removeView(classView);
          classViewList.remove(classView);
          // The page bookmark is removed only when this row's page is the slice currently shown.
          if( classView.page == Main.controller.CurrentSlice ) //如果刪除的是當前編號
          {
            Main.controller.getIndexProcedureSlice(classView.page).motherboard.removeBookMarkPage();
          }
          //更新縮圖列表
          Main.controller.singleRowMenuAdapter.thumbnailView.clear();
          Main.controller.singleRowMenuAdapter.notifyDataSetChanged();
          Main.controller.bookmarkMenuAdapter.thumbnailView.clear();
          if( Main.controller.bookmarkMenuAdapter != null ) Main.controller.bookmarkMenuAdapter.notifyDataSetChanged();
          //刪除記錄
          if( Main.main.classProgress != null && Main.main.classProgress.containsKey(classView.page))
          {
            Main.main.classProgress.remove(classView.page);
          }
          //提示
          new ToastMsg(context, "刪除成功");
        }
      });
    }
    //被選取
    public void mark(){
      // Yellow cells show which row show() selected; unmark() restores the normal cell color.
      classClassLayout.setBackgroundColor(Color.YELLOW);
      classDateLayout.setBackgroundColor(Color.YELLOW);
    }
    //取消選取
    public void unmark(){
      classClassLayout.setBackgroundColor(Color.parseColor("#EEF0DE"));
      classDateLayout.setBackgroundColor(Color.parseColor("#EEF0DE"));
    }
    //書籤顏色
    public void setBookmarkColor( String color )
    {
      // Stored before parsing, so a malformed value stays in the field if parseColor throws;
      // callers catch that and set the default.
      this.bookmarkColor = color;
      // Expects hex digits without a leading '#', the same form the picker tags and the saved
      // records use.
      colorBar.setBackgroundColor(Color.parseColor("#"+color));
    }
    //縮放尺寸
    public void setSize(){
      LayoutParams baseParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
      baseParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      // A 2-unit top margin spaces the stacked rows apart.
      baseParams.topMargin = (int)(2*scaleRatio[1]);
      baseLayout.setLayoutParams(baseParams);
      
      //日期
      LinearLayout.LayoutParams classDateLayoutParams = new LinearLayout.LayoutParams((int) (dateTextWidth*scaleRatio[1]), (int) (textHeight*scaleRatio[1]));
      classDateLayout.setLayoutParams(classDateLayoutParams);
      classDateText.setTextSize(textSize*scaleRatio[0]);
      // The date text is 5 units narrower than its cell and inset by 5. With ratio 1.5 it is 202
      // wide with a left margin of 7.
      RelativeLayout.LayoutParams classDateTextParams = new RelativeLayout.LayoutParams((int) ((dateTextWidth-5)*scaleRatio[1]),(int)(textHeight*scaleRatio[1]));
      classDateTextParams.leftMargin = (int)(5*scaleRatio[1]);
      classDateText.setLayoutParams(classDateTextParams);      
      //間距
      LinearLayout.LayoutParams classGapViewParams = new LinearLayout.LayoutParams((int) (2*scaleRatio[1]), (int) (textHeight*scaleRatio[1]));
      classGapView.setLayoutParams(classGapViewParams);
      //內容
      LinearLayout.LayoutParams classContainerParams = new LinearLayout.LayoutParams((int) (classTextWidth*scaleRatio[1]), (int) (textHeight*scaleRatio[1]));
      classClassLayout.setLayoutParams(classContainerParams);
      classClassText.setTextSize(textSize*scaleRatio[0]);
      // Leaves 180 of the 380 units for text and the rest for the right-hand button group.
      RelativeLayout.LayoutParams classClassTextParams = new RelativeLayout.LayoutParams((int) ((classTextWidth-200)*scaleRatio[1]),(int)(textHeight*scaleRatio[1]));
      classClassTextParams.leftMargin = (int)(5*scaleRatio[1]);
      classClassText.setLayoutParams(classClassTextParams);

      // A 26-unit square icon stacked over a 6-unit bar forms the color button, and the bar shows
      // the current color.
      colorIcon.setLayoutParams(new LinearLayout.LayoutParams((int)(26*scaleRatio[1]),(int)(26*scaleRatio[1])));
      colorBar.setLayoutParams(new LinearLayout.LayoutParams((int)(26*scaleRatio[1]),(int)(6*scaleRatio[1])));
      saveButton.setSize();
      deleteButton.setSize();
      
    }
  }
  
/**
 * 顏色選擇器
 */
  private class ColorPicker extends RelativeLayout{
    //顏色
    private RelativeLayout color1 = null;
    private RelativeLayout color2 = null;
    private RelativeLayout color3 = null;
    private RelativeLayout color4 = null;
    private RelativeLayout color5 = null;
    private RelativeLayout color6 = null;
    private RelativeLayout color7 = null;
    private RelativeLayout color8 = null;
    
    /**
     * Scaled by screen density, independent of the dialog-based scaleRatio used by the rows.
     */
    private float scaledRatio = 1;
    private LayoutParams colorLayout = null;
    
    private ClassView classView = null;
    /**
     * 建構子
     */
    public ColorPicker(Context context) {
      super(context);
            
      //重新縮放比例
      scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
      //書籤顏色長寬
      int bookmarkWidth = (int)(80*scaledRatio);
      int bookmarkHeight = (int)(50*scaledRatio);
      int gapMargin = (int)(10*scaledRatio);
      //背景
      this.setBackgroundColor(Color.WHITE);
      // Sized for a 4 by 2 grid of swatches with gaps on every side. At ratio 1 that is 80*4+10*5
      // = 370 wide and 50*2+10*3 = 130 tall, centered in the panel.
      this.colorLayout = new LayoutParams(bookmarkWidth*4+gapMargin*5, bookmarkHeight*2+gapMargin*3);
      colorLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.setLayoutParams(colorLayout);

      //第一個顏色
      color1 = new RelativeLayout(context);
      color1.setBackgroundColor(Color.parseColor("#ab0000"));
      // Each swatch gets its own params. The left margin of column c, counting from 0, is
      // gap*(c+1)+width*c, so column 0 is at 10 and column 1 at 100 when the ratio is 1.
      this.colorLayout = new LayoutParams(new LayoutParams(bookmarkWidth,bookmarkHeight));
      colorLayout.leftMargin = gapMargin;
      colorLayout.topMargin = gapMargin;
      // The tag holds the color in the form setBookmarkColor expects, and ColorClick reads it
      // back.
      color1.setTag("ab0000");
      this.addView(color1, colorLayout);
      // ColorClick is a field initializer, which Java runs before this constructor body, so it is
      // already set here even though it is declared later.
      color1.setOnClickListener(ColorClick);
      
      //第2個顏色
      color2 = new RelativeLayout(context);
      color2.setBackgroundColor(Color.parseColor("#81950a"));
      this.colorLayout = new LayoutParams(new LayoutParams(bookmarkWidth,bookmarkHeight));
      colorLayout.leftMargin = gapMargin*2+bookmarkWidth;
      colorLayout.topMargin = gapMargin;
      color2.setTag("81950a");
      this.addView(color2, colorLayout);
      color2.setOnClickListener(ColorClick);
      
      //第3個顏色
      color3 = new RelativeLayout(context);
      color3.setBackgroundColor(Color.parseColor("#00843e"));
      this.colorLayout = new LayoutParams(new LayoutParams(bookmarkWidth,bookmarkHeight));
      colorLayout.leftMargin = gapMargin*3+bookmarkWidth*2;
      colorLayout.topMargin = gapMargin;
      color3.setTag("00843e");
      this.addView(color3, colorLayout);
      color3.setOnClickListener(ColorClick);
      
      //第4個顏色
      color4 = new RelativeLayout(context);
      color4.setBackgroundColor(Color.parseColor("#0086a1"));
      this.colorLayout = new LayoutParams(new LayoutParams(bookmarkWidth,bookmarkHeight));
      colorLayout.leftMargin = gapMargin*4+bookmarkWidth*3;
      colorLayout.topMargin = gapMargin;
      color4.setTag("0086a1");
      this.addView(color4, colorLayout);
      color4.setOnClickListener(ColorClick);
      
      //第5個顏色
      color5 = new RelativeLayout(context);
      color5.setBackgroundColor(Color.parseColor("#0025b9"));
      this.colorLayout = new LayoutParams(new LayoutParams(bookmarkWidth,bookmarkHeight));
      colorLayout.leftMargin = gapMargin;
      // Second-row swatches sit one swatch height plus two gaps down; at ratio 1 that is 70.
      colorLayout.topMargin = gapMargin*2+bookmarkHeight;
      color5.setTag("0025b9");
      this.addView(color5, colorLayout);
      color5.setOnClickListener(ColorClick);
      
      //第6個顏色
      color6 = new RelativeLayout(context);
      color6.setBackgroundColor(Color.parseColor("#9401c6"));
      this.colorLayout = new LayoutParams(new LayoutParams(bookmarkWidth,bookmarkHeight));
      colorLayout.leftMargin = gapMargin*2+bookmarkWidth;
      colorLayout.topMargin = gapMargin*2+bookmarkHeight;
      color6.setTag("9401c6");
      this.addView(color6, colorLayout);
      color6.setOnClickListener(ColorClick);

      //第7個顏色
      color7 = new RelativeLayout(context);
      color7.setBackgroundColor(Color.parseColor("#c98f00"));
      this.colorLayout = new LayoutParams(new LayoutParams(bookmarkWidth,bookmarkHeight));
      colorLayout.leftMargin = gapMargin*3+bookmarkWidth*2;
      colorLayout.topMargin = gapMargin*2+bookmarkHeight;
      color7.setTag("c98f00");
      this.addView(color7, colorLayout);
      color7.setOnClickListener(ColorClick);
      
      //第8個顏色
      color8 = new RelativeLayout(context);
      color8.setBackgroundColor(Color.parseColor("#080808"));
      this.colorLayout = new LayoutParams(new LayoutParams(bookmarkWidth,bookmarkHeight));
      colorLayout.leftMargin = gapMargin*4+bookmarkWidth*3;
      colorLayout.topMargin = gapMargin*2+bookmarkHeight;
      color8.setTag("080808");
      this.addView(color8, colorLayout);
      color8.setOnClickListener(ColorClick);
    }

    /**
     * 設定對象班級
     * @param classView  目前的班級
     */
    public void setClassView( ClassView classView ){
      // Must be called before a swatch is clicked, because ColorClick recolors this row.
      this.classView = classView;
    }

    //顯示
    public void show(){
      this.setVisibility(VISIBLE);
      // Raises the picker above the dialog, which the outer view holds as a sibling.
      this.bringToFront();
    }
    //隱藏
    public void hide(){
      this.setVisibility(GONE);
    }

    //點擊顏色事件
    private OnClickListener ColorClick = new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        String color = v.getTag().toString();
        // Only the row's bar and stored field change; the shared record is updated when that row's
        // save button is pressed.
        classView.setBookmarkColor(color);
        hide();
      }
    };
  }
}
