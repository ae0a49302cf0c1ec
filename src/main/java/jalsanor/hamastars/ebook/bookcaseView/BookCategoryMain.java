/*
 * Shows a full-screen, scrollable list of book categories under a top bar with a back button, a
 * title and, when Config.addDeleteCategoryEnable is set, add and finish buttons. onCreate builds
 * the bar and a scroll view, then initialBookCategorySectionV2 matches the category database
 * against folders under the modify root directory and lays out one row per showable category,
 * marking the last selected one with an icon. While currentEditState is on, an input row is placed
 * first. editEnd reads that row and either leaves edit mode or calls newCreateCate, which stores a
 * category, creates its folder and rebuilds the list. The back key and back button start
 * FliperBookCase and finish this activity.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jalsanor.hamastars.ebook.EventFunction.BookCategoryEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.BitmapOperation;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.CustomEditText;

/**
 * BookCategoryEventFunction is built with this activity as its context and supplies the enter,
 * long-click, add and finish listeners wired up here.
 */
public class BookCategoryMain extends Activity
{
    String DEV = "BookCategoryMain";
    private CustomEditText editText;

    public Context context;
    public RelativeLayout baseLayout;
    private TextView popButton;
    public TextView addCategoryButton;
    public TextView finishCategoryButton;

    /**
     * When on, initialBookCategorySectionV2 puts an input row for a new category name in the first
     * slot of the list; when off, only stored categories are listed.
     */
    public enum editState { on, off };

    private TextView categoryName;
    private ImageView whichCategory;

    private RelativeLayout topBarLayout = null;
    private LinearLayout leftTopBarLayout = null;
    private LinearLayout rightTopBarLayout = null;

    /**
     * The base size of 25 is divided by Config.scaledTextValue, so a factor above 1 gives smaller
     * text on category rows and the input row.
     */
    private float fontSize = 25.0f / Config.scaledTextValue;
    /**
     * Row height in pixels for densities below 240; onCreate raises it for denser screens, and gap
     * is the pixel space left between rows.
     */
    private int categoryViewHeight = 50;
    private int gap = 2;
    /**
     * When true, category rows get the bookcasedetailbg.png asset as background instead of the
     * plain text colour.
     */
    boolean isFuban = false;

    public editState currentEditState = editState.off;
    int SceenWidth, SceenHeight;
    private RelativeLayout.LayoutParams scrollViewParams, logoParams;
    private RelativeLayout bookCategorySection;
    private ImageView logo;
    private ScrollView scrollView;
    private ImageView Logobar;
    /**
     * categoryNum counts rows placed so far in the current rebuild, input row included, and sets
     * each row's slot; finalTopMargin keeps the top margin of the last category row placed.
     */
    int categoryNum = 0;
    int finalTopMargin = 0;

    RelativeLayout.LayoutParams textParams,logoBarParams,categoryParams;

    /**
     * Returned from onRetainNonConfigurationInstance and shifted by modifyBooklistfile when edit
     * mode changes.
     */
    private File[] booklistfile;

    private View.OnClickListener backToCaseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            backToBookcase();
        }
    };

    private BookCategoryEventFunction categoryEventFunction;
    /**
     * Hex colours parsed with Color.parseColor: plain rows, the input row, and the selected
     * category row when not editing.
     */
    private String TextbackGroundColor = "#FFFFFF";
    private String EditbackGroundColor = "#FFCC40";
    private String CurrentCategorybackGroundColor = "#FFCC40";

    TextView logoText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After a global reset the app is restarted and onCreate returns before any view or
        // database access, so nothing is built from reset values.
        if(GlobalSetting.valueHasBeenReseted)
        {
            Utility.restartApp(this);
            return;
        }


        context = this;
        categoryEventFunction = new BookCategoryEventFunction(context);

        // The no-title feature has to be requested before setContentView, which is called below;
        // requesting it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Screen size comes from the deprecated Display getters; setBookCategorySection reads it
        // again.
        SceenWidth = display.getWidth();
        SceenHeight = display.getHeight();

        baseLayout = new RelativeLayout(this);
        this.setContentView(baseLayout);

        topBarLayout = new RelativeLayout(context);
        // The bar's height is FliperBookCase.logoBarHeight, the same value later used as the
        // scroll view's top margin, so the list starts just below the bar.
        baseLayout.addView(topBarLayout,new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,FliperBookCase.logoBarHeight));

        leftTopBarLayout = new LinearLayout(context);
        leftTopBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftTopBarLayout.setLayoutParams(backButtonParams);
        topBarLayout.addView(leftTopBarLayout);

        rightTopBarLayout = new LinearLayout(context);
        rightTopBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams addCategoryButtonParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        addCategoryButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightTopBarLayout.setLayoutParams(addCategoryButtonParams);
        topBarLayout.addView(rightTopBarLayout);


        // Row height by density bucket, for example a dpi type of 320 gives rows of 90 px and 480
        // or more gives 130 px.
        if (Config.device_screenLayoutDpiType >= 480)
            categoryViewHeight = 130;
        else if (Config.device_screenLayoutDpiType >= 320)
            categoryViewHeight = 90;
        else if (Config.device_screenLayoutDpiType >= 240)
            categoryViewHeight = 70;

        Log.d(DEV, "Config.systemBarHeight"+ Config.systemBarHeight);

        bookCategorySection = new RelativeLayout(context);

        bookCategorySection.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // bookCategorySection is the scroll view's only child; rows inside it are placed by top
        // margins, so the list scrolls once the rows run past the screen.
        scrollView = new ScrollView(context);
        scrollView.addView(bookCategorySection);
        scrollViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        scrollView.setBackgroundColor(Color.WHITE);


        initialBookCategorySectionV2();
        baseLayout.addView(scrollView);

        buildBookCase();

        // The same params object was given to the scroll view, and no layout pass has run yet
        // inside onCreate, so setting the margin here still applies.
        scrollViewParams.topMargin = FliperBookCase.logoBarHeight;
    }

    /**
     * Saves the leave time and this activity's name to the AppInfoData preferences before the
     * activity pauses.
     */
    @Override
    protected void onPause() {
        //存離開時間與Activity名稱
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "AppInfoData", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:dd");
        Date currentTime = new Date();
        String dateString_yyyyMMdd = formatter.format(currentTime);
        editor.putString("LeaveTime", dateString_yyyyMMdd);

        editor.putString("LeaveActivity", "BookCategoryMain");

        editor.apply();
        editor.commit();

        super.onPause();

    }

    @SuppressWarnings("deprecation")
    public void initialBookCategorySectionV2() {
        DebugMessage.functionLog(DEV,"initialBookCategorySectionV2");

        // Size in pixels of the selected-category icon: 50, or 60 from density 320, or 70 from
        // 480.
        int iconSize = 50;
        if (Config.device_screenLayoutDpiType >= 480)
            iconSize = 70;
        else if (Config.device_screenLayoutDpiType >= 320)
            iconSize = 60;


        // Clearing first lets this method run again after editing or adding without stacking
        // duplicate rows.
        bookCategorySection.removeAllViews();

        // Categories are read from the database here, and the root path ends with a separator so a
        // folder name can be appended directly.
        ArrayList<SellingCategoryData> categroyDatas = SellingDataOperator.Category.cateListData(
                GlobalSetting.dataOpenHelper);
        String categoryRootPath = Config.SDCardRoot + File.separator
                + Config.ModifyRootDirectoryPath;
        categoryRootPath += File.separator;
        // a second default category is deleted and inserted again.
        boolean hasDefaultbook = false;
        // The first record whose name equals the default category name sets the flag; the second
        // one found triggers the repair, and the break limits each call to one repair.
        for(int i=0;i<categroyDatas.size();i++){
            if(categroyDatas.get(i).getName().equals(Config.defaultBookCategoryName)){
                if(hasDefaultbook){
                    SellingCategoryData mergedCategory =
                            SellingDataOperator.Category.getCategoryByCategoryName(GlobalSetting.dataOpenHelper,
                            categroyDatas.get(i).getName());
                    SellingDataOperator.Category.deleteCategory(GlobalSetting.dataOpenHelper,
                            mergedCategory.getFoldName(), true);
                    SellingDataOperator.Category.insertEBookCate(GlobalSetting.dataOpenHelper,
                            mergedCategory);
                    break;
                }else{
                    hasDefaultbook = true;
                }
            }
        }

        // Read again because the repair above may have changed the table.
        categroyDatas = SellingDataOperator.Category.cateListData(GlobalSetting.dataOpenHelper);
        // can get all folders and add into category database.
        File rootFolder = new File(categoryRootPath);
        // listFiles returns null when the root folder is missing or unreadable, and then the
        // folder scan is skipped.
        File[]  categoryfile = rootFolder.listFiles();
        if (categoryfile != null)
        {
            //在初始化分類列表時，利用資料夾編號所建立分類，再次顯示分類名稱時，使用資料夾名替代。
            for (int i = 0; i < categoryfile.length; i++) {
                // The inner loop breaks on a folder-name match; reaching the last record without
                // one creates a category named after the folder. Example: stored folders A and B
                // with folder C on disk, at j = 1 the check fails and newCreateCate("C", "C")
                // runs.
                if(Utility.isBookFolder(categoryfile[i])) {
                    //check if this folder exists in category.
                    for (int j = 0; j < categroyDatas.size(); j++) {
                        if (categroyDatas.get(j).getFoldName().equals(categoryfile[i].getName())) {
                            break;
                        }
                        if (j == categroyDatas.size() - 1) {
                            newCreateCate(categoryfile[i].getName(), categoryfile[i].getName());
                        }
                    }
                }
            }
        }
            // step2:再次顯示分類列表時，使用分類名稱顯示
        final ArrayList<SellingCategoryData> workingCategoryDatas
                = SellingDataOperator.Category.cateListData(GlobalSetting.dataOpenHelper);

        // The list was read a third time above so rows include categories just created from
        // folders; the slot counter restarts at zero on each rebuild.
        categoryNum = 0;

        boolean isAE = false;
        // The input row takes slot 0 with no top margin, and isAE records edit mode so the
        // selected category keeps the plain background while editing.
        if(currentEditState == editState.on)
        {
            addNewCategory(0);
            bookCategorySection.addView(editText);
            categoryNum++;
            isAE = true;
        }

        DebugMessage.informationLog(DEV,"initialBookCategorySectionV2", "分類清單(categoryDataList) = " +
                workingCategoryDatas.size());
        // Only categories accepted by Utility.isCategoryCanBeShown take a slot, because
        // categoryNum is only advanced inside that check.
        for(int i =0;i<workingCategoryDatas.size();i++)
        {
            String categoryName =  workingCategoryDatas.get(i).getName();
            File tempFile = new File(categoryRootPath + workingCategoryDatas.get(i).getFoldName());
            DebugMessage.informationLog(DEV,"initialBookCategorySectionV2","顯示分類--" +
                            "分類名稱:" +  workingCategoryDatas.get(i).getName() +
                    ", 資料夾名稱:" + workingCategoryDatas.get(i).getFoldName() +
                    " Category id:" + workingCategoryDatas.get(i).getCategoryID()+
                    " Category type:" + workingCategoryDatas.get(i).getCateType());
            if(Utility.isCategoryCanBeShown(categoryRootPath, workingCategoryDatas.get(i))) {

                RelativeLayout.LayoutParams categoryParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        categoryViewHeight);

                categoryParams.leftMargin = 0;
                // Each row is placed by its slot, for example with height 90 and gap 2 the third
                // row shown (categoryNum 2) gets a top margin of 184.
                categoryParams.topMargin = categoryNum
                        * (categoryViewHeight + gap);
                finalTopMargin = categoryParams.topMargin;

                TextView tv = new TextView(this);

                // the number shown is the count of sub folders
                File[] listFile = new File(tempFile.getAbsolutePath()).listFiles();
                // The count covers directories directly inside the category folder and ignores
                // plain files; a missing folder makes listFiles null and the count 0, giving
                // labels such as "Name (0)".
                int count = 0;
                if(listFile != null)
                {
                    for (int j = 0; j < listFile.length; j++)
                    {
                         if (listFile[j].isDirectory())
                             count++;
                    }
                }
                tv.setText(categoryName + " (" + count + ")");




                tv.setLayoutParams(categoryParams);
                if (isFuban) {
                    tv.setBackgroundDrawable(new BitmapDrawable(LoadAssetsImage
                            .loadBitmap("bookcasedetailbg.png")));
                } else {
                    tv.setBackgroundColor(Color.parseColor(TextbackGroundColor));
                }
                // The tag joins the display name and the category ID with a fixed separator, so
                // one string carries both for the view's listeners.
                tv.setTag(categoryName + "-=??=-"
                        + workingCategoryDatas.get(i).getCategoryID());
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(fontSize);
                tv.setGravity(Gravity.CENTER);
                tv.setOnClickListener(categoryEventFunction.EnterCategoryBook);



                // Long clicks are hooked up only when adding and deleting categories is enabled.
                if(Config.addDeleteCategoryEnable)
                    tv.setOnLongClickListener(categoryEventFunction.CategoryLongClickOption);


                bookCategorySection.addView(tv);

                // GlobalSetting.latestSelectedBookCaseCategoryID is set by newCreateCate to a new
                // category's ID, so a newly added category is the one highlighted after the
                // rebuild.
                if(GlobalSetting.latestSelectedBookCaseCategoryID ==
                        workingCategoryDatas.get(i).getCategoryID()) {
                    DebugMessage.informationLog(DEV,"initialBookCategorySectionV2", "所選的分類");


                    if(!isAE)
                        tv.setBackgroundColor(Color.parseColor(CurrentCategorybackGroundColor));
                    tv.setTypeface(null, Typeface.BOLD);

                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                            iconSize, iconSize);
                    iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    whichCategory = new ImageView(this);
                    whichCategory.setBackgroundColor(Color.TRANSPARENT);
                    whichCategory.setScaleType(ImageView.ScaleType.CENTER);

                    Bitmap tempBitmap = LoadAssetsImage
                            .loadBitmap("category.png");
                    // A missing asset leaves the icon view empty, but it is still added to the
                    // row.
                    if (null != tempBitmap) {

                        Bitmap oneBitmap = BitmapOperation
                                .createScaledBitmap(tempBitmap, iconSize,
                                        iconSize, true);
                        whichCategory.setImageBitmap(oneBitmap);
                    }
                    // The icon is centred on its row: with height 90, gap 2, slot 2 and icon 60
                    // this is 45 + 184 - 30 = 199.
                    iconParams.topMargin = categoryViewHeight / 2 + categoryNum
                            * (gap + categoryViewHeight) - (iconSize / 2);

                    whichCategory.setLayoutParams(iconParams);
                    bookCategorySection.addView(whichCategory);
                }
                categoryNum++;
            }
        }


    }



    /**
     * Acts only when Config.isNewCategorySource is false and the list exists. Edit on puts a
     * NEWDIRECTORY placeholder at index 0, so [a, b] becomes [NEWDIRECTORY, a, b]; edit off drops
     * index 0, so the list must then hold at least one entry with the placeholder first.
     */
    public void modifyBooklistfile()
    {
        if (Config.isNewCategorySource == false && booklistfile != null) {
            if(currentEditState == editState.on)
            {
                File[] newBooklistfile = new File[booklistfile.length + 1];
                // Copying from the end shifts every entry one place right, leaving index 0 free
                // for the placeholder.
                for (int i = booklistfile.length - 1; i > -1; i--) {
                    newBooklistfile[i + 1] = booklistfile[i];
                }
                newBooklistfile[0] = new File("NEWDIRECTORY");
                booklistfile = newBooklistfile;
            }else
            {
                File[] newBooklistfile = new File[booklistfile.length - 1];
                for (int i = booklistfile.length -1 ; i > 0; i--) {
                    newBooklistfile[i - 1] = booklistfile[i];
                }
                booklistfile = newBooklistfile;
            }
        }
    }

    /**
     * The argument is only logged. A fresh input view and a hidden white-on-white TextView are
     * built on each call, both sized to one row; this method adds neither to the layout.
     */
    private void addNewCategory(int i){
        Log.d("category", "NEWDIRECTORY");
        categoryName = new TextView(this);
        RelativeLayout.LayoutParams categoryParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, categoryViewHeight);

        Log.i("afsfsdfs", "logoBarHeight=" + FliperBookCase.logoBarHeight+
                " categoryNum=" + i + " categoryViewHeight=" + categoryViewHeight +
                " gap=" + gap );

        editText = new CustomEditText(this);
        editText.setLayoutParams(categoryParams);
        editText.setBackgroundColor(Color.parseColor(EditbackGroundColor));
        editText.setPadding(1, 1, 1, 1);
        editText.setGravity(Gravity.CENTER);
        editText.setTextSize(fontSize);
        editText.setHint(Config.StringsDic.get("keyInCategoryNameMsg"));

        // With a key event any ACTION_DOWN ends editing; without one, as soft keyboards report,
        // only the Done action does. Returning false leaves other actions to the default handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(event != null) {
                    Log.i("editText", "getAction = " +event.getAction() + "  actionId=" + actionId);
                    if (KeyEvent.ACTION_DOWN == event.getAction()) {
                        editEnd();
                        return true;
                    }
                }else{
                    Log.i("editText","  actionId=" + actionId);
                    if(actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        editEnd();
                                return true;
                    }
                }
                return false;
            }
        });

        categoryName.setLayoutParams(categoryParams);
        categoryName.setBackgroundColor(Color.parseColor(TextbackGroundColor));
        categoryName.setTextColor(Color.parseColor(TextbackGroundColor));
        categoryName.setTextSize(fontSize);
        categoryName.setGravity(Gravity.CENTER);
        categoryName.setVisibility(View.INVISIBLE);
    }

    /**
     * The path built here is only logged; the new folder is named by newCreateCate. The button
     * swap needs finishCategoryButton and addCategoryButton, which initialCategoryButton creates
     * when adding categories is enabled.
     */
    public void editEnd() {

        String newDirectoryPathValue = editText.getText().toString();

        File newDirectory = new File(Config.SDCardRoot + File.separator
                + Config.ModifyRootDirectoryPath + File.separator
                + newDirectoryPathValue + "/");

        Log.d("category", "newDirectory=" + newDirectory);

        finishCategoryButton.setVisibility(View.GONE);
        addCategoryButton.setVisibility(View.VISIBLE);

        // An empty name leaves edit mode: the placeholder is dropped, focus and the keyboard are
        // released, and the rebuild omits the input row.
        if (newDirectoryPathValue.equals("") || newDirectoryPathValue == null) {
            Log.i(DEV, "No Add Cate");
            currentEditState = editState.off;
            modifyBooklistfile();
            editText.setFocusable(false);
            editText.clearFocus();
            InputMethodManager portInput = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            portInput.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            initialBookCategorySectionV2();

        } else {
            // The empty folder name sends newCreateCate down its branch that names the folder by
            // the new category ID and refreshes the list.
            newCreateCate(newDirectoryPathValue, "");
        }
    }

    /**
     * Adds a category only when no record has this name. A given folder name, as used by the
     * folder scan, just stores the record; an empty one also creates the folder, selects the new
     * category, closes the input row and rebuilds. A taken name shows a dialog only for typed
     * names.
     */
    private void newCreateCate(String bookCaseTitleName , String folderName){
        DebugMessage.functionLog(DEV, "newCreateCate");

        SellingCategoryData categorys =
                SellingDataOperator.Category.getCategoryByCategoryName(GlobalSetting.dataOpenHelper,
                        bookCaseTitleName);

        if(categorys==null) {
            // The ID is the current time in milliseconds modulo 100000, so it lies in 0 to 99999;
            // a time ending in 123456 gives 23456.
            int categoryID = (int) (new Date().getTime() % 100000);
            if (folderName != null && !folderName.equals(""))
            {
                DebugMessage.informationLog(DEV,"newCreateCate","有設定folderName: " + folderName);
                SellingCategoryData newCategory = new SellingCategoryData(
                    categoryID, bookCaseTitleName,
                    "", "", Config.defaultBookCaseCategoryType, 0,
                    "N", "",
                    Config.depCode, "", -1, -1, folderName, "Y", "Y", GlobalSetting.Account);
            SellingDataOperator.Category.insertEBookCate(GlobalSetting.dataOpenHelper, newCategory);
        }else {
                DebugMessage.informationLog(DEV,"newCreateCate","沒有設定folderName");
            SellingCategoryData newCategory = new SellingCategoryData(
                    categoryID, bookCaseTitleName,
                    "", "", Config.defaultBookCaseCategoryType, 0,
                    "N", "",
                    Config.depCode, "", -1, -1, String.valueOf(categoryID), "Y", "Y",
                    GlobalSetting.Account);
            SellingDataOperator.Category.insertEBookCate(GlobalSetting.dataOpenHelper, newCategory);
            String newDirectoryPath = Config.SDCardRoot + File.separator
                            + Config.ModifyRootDirectoryPath + File.separator
                            + categoryID;
            File newDirectory = new File(newDirectoryPath);
            // The folder is created, with any missing parents, only when it is not already there.
            if (!newDirectory.exists()) {
                Log.i(DEV, "Create new mkdirs is :" + newDirectoryPath);
                newDirectory.mkdirs();


            }

            // These globals make the new category the selected one and set the bookcase title for
            // the screens that read them.
            GlobalSetting.bookCaseTitleName = bookCaseTitleName;
            GlobalSetting.latestSelectedBookCaseCategoryID = categoryID;

            editText.setFocusable(false);
            editText.clearFocus();
            InputMethodManager portInput = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            portInput.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            bookCategorySection.removeView(editText);
            ((BookCategoryMain) context).currentEditState = editState.off;
            initialBookCategorySectionV2();
        }
    }
    else{
        // The scan passes a folder name and skips taken names silently; a typed name that is taken
        // gets the dialog.
        if(folderName == null || folderName.equals("")) {
            showCategoryMsg(bookCaseTitleName);
        }
        }
    }

    /**
     * Clears the input, shows a dialog naming the taken category, and turns the finish button back
     * on, undoing editEnd's swap so the user stays in edit mode.
     */
    public void showCategoryMsg(String newDirectoryPathValue)
    {
        editText.setText("");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Config.StringsDic.get("categoryMsg") + " " +
                newDirectoryPathValue + " " +
                Config.StringsDic.get("existMsg"));

        builder.setNegativeButton(Config.StringsDic.get("cancelMsg"), null);

        builder.show();

        finishCategoryButton.setVisibility(View.VISIBLE);
        addCategoryButton.setVisibility(View.GONE);
    }

    /**
     * Adds a white back label to the left side of the bar, its left margin scaled by the density
     * ratio.
     */
    private void initialBackButton()
    {

        popButton = new TextView(context);
        popButton.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams popParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, FliperBookCase.logoBarHeight);
        popParams.leftMargin = (int)(5f*CheckDeviceLayout.scaledRatioByDpi());
        popButton.setTextSize(23f);
        popButton.setTextColor(Color.WHITE);
        popButton.setText("＜返回");
        popButton.setOnClickListener(backToCaseListener);
        leftTopBarLayout.addView(popButton,popParams);
    }

    /**
     * The null checks create each button once, so later buildBookCase calls leave the right side
     * of the bar as is; the finish button starts hidden until edit mode shows it.
     */
    private void initialCategoryButton()
    {
        if(addCategoryButton == null)
        {
            addCategoryButton = new TextView(context);
            addCategoryButton.setGravity(Gravity.CENTER);

            addCategoryButton.setTextColor(android.graphics.Color.BLACK);

            LinearLayout.LayoutParams addCategoryButtonParams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, FliperBookCase.logoBarHeight);
            addCategoryButtonParams.leftMargin = (int) (5f * CheckDeviceLayout.scaledRatioByDpi());
            addCategoryButton.setTextSize(23f);
            addCategoryButton.setText(Utility.getString("addCategoryMsg", "新增分類"));
            addCategoryButton.setOnClickListener(categoryEventFunction.AddNewCategoryBook);

            rightTopBarLayout.addView(addCategoryButton, addCategoryButtonParams);
        }

        if(finishCategoryButton == null) {
            finishCategoryButton = new TextView(context);
            finishCategoryButton.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams finishCategoryButtonParams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, FliperBookCase.logoBarHeight);
            finishCategoryButtonParams.leftMargin = (int) (5f * CheckDeviceLayout.scaledRatioByDpi());

            finishCategoryButton.setTextSize(23f);
            finishCategoryButton.setTextColor(Color.parseColor("#4886c8"));
            finishCategoryButton.setText(Utility.getString("finishCategoryMsg", "完成"));
            finishCategoryButton.setOnClickListener(categoryEventFunction.FinishAddCategory);
            rightTopBarLayout.addView(finishCategoryButton, finishCategoryButtonParams);
            finishCategoryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Bar versions "5", "10" and "17" get one fixed title view that is created once; other
     * versions show GlobalSetting.bookCaseTitleName.
     */
    public void buildBookCase()
    {
        //此處為置中的Title

        if(Config.bookCaseBarVersion.equals("5") ||
                Config.bookCaseBarVersion.equals("10") || Config.bookCaseBarVersion.equals("17"))
        {
            if(logoText == null)
            {
                logoText = new TextView(context);
                logoText.setText(Utility.getString("categoryBookcase", "分類書櫃"));
                logoText.setTextSize(23f);
                logoText.setTextColor(Config.bookcaseTitleTextColor);
                logoText.setGravity(Gravity.CENTER);
                topBarLayout.addView(logoText, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        FliperBookCase.logoBarHeight));
            }
        }else {
            textParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, FliperBookCase.logoBarHeight);

            TextView logoText = new TextView(context);
            logoText.setText(GlobalSetting.bookCaseTitleName);

            logoText.setTextSize(23f);
            logoText.setTextColor(Config.bookcaseTitleTextColor);
            logoText.setGravity(Gravity.CENTER);
            topBarLayout.addView(logoText, textParams);
        }

        //初始化回上層按鈕
        initialBackButton();



        if(Config.addDeleteCategoryEnable)
        {
            initialCategoryButton();
        }

        changeBackgroundType();

    }

    /**
     * Rebuilds the top bar when a configuration change is delivered to this running activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        buildBookCase();
    }

    /**
     * Hands booklistfile to the next instance through the deprecated retain API.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return booklistfile;
    }

    /**
     * Reads the screen size again, clears the category rows, and leaves baseLayout with only the
     * scroll view, taking the top bar out.
     */
    private void setBookCategorySection() {

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        SceenWidth = display.getWidth();
        SceenHeight = display.getHeight();
        bookCategorySection.removeAllViews();
        baseLayout.removeAllViews();
        baseLayout.addView(scrollView);
    }


    /**
     * Consuming the back key stops the default finish; backToBookcase opens the bookcase instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event != null && keyCode == KeyEvent.KEYCODE_BACK) {
            backToBookcase();


            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens FliperBookCase with isShowNetworkAlertEnabled set to false, then finishes this
     * activity so it does not stay on the back stack.
     */
    private void backToBookcase()
    {
        Intent mIntent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("isShowNetworkAlertEnabled", false);
        mIntent.putExtras(mBundle);
        mIntent.setClass(BookCategoryMain.this, FliperBookCase.class);
        startActivity(mIntent);
        ((Activity)context).finish();
    }

    public void changeBackgroundType()
    {
        // without the type1 bar image in the assets the background is left unchanged
        try {
            Config.assetManager.open("drawable" + File.separator+
                    "bookcaseBg"  + File.separator + "type1" + File.separator + "bar.jpg");
        } catch (IOException e) {
            return;
        }
        // The style index defaults to 1, and the bar image path is built from it, so a stored 3
        // loads bookcaseBg/type3/bar.jpg.
        SharedPreferences sp = getSharedPreferences(
            Config.sharedPreferenceName, MODE_PRIVATE);

        int StyleIndex = sp.getInt("bookCaseBackgroundStyle", 1);

        topBarLayout.setBackground(new BitmapDrawable(null, LoadAssetsImage.
                loadBitmap("bookcaseBg" + File.separator + "type" +StyleIndex + File.separator+ "bar.jpg")));
    }

    /**
     * Repeats the reset check from onCreate so an activity resumed after a reset restarts the app
     * instead of showing stale data.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(GlobalSetting.valueHasBeenReseted)
        {
            Utility.restartApp(this);
            return;
        }
    }

}
