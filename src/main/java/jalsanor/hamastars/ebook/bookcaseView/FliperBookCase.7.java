package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jalsanor.hamastars.ebook.BookCache;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.Unzipper;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class FliperBookCase extends Activity {
	public static int layerHeight;
	private int layerBookNum;
	public static int logoBarHeight = 50;
	int searchBarParamsHeight;
	int marqueeParamsHeight;
	private ArrayList<BookCaseLayer> Layrlist;
	private MarqueeLayer marqueeLayout;
	private ViewFlipper flipper;
	private ViewFlipper flipperDetail;
	public BookCaseDetailView bookcaseDetailLayout;

	private SearchBar detailSearchBarLayout;
	private SearchBar bookcaseSearchBarLayout;

	public Context activity;
	public ArrayList<BookCache.BookXmlData> XmlList;
	private int currentCase, totalCase;
	private int prepareLayer;//準備的書櫃數
	private boolean isShowAuthor, isShowBookName, isShowOutline,
			isShowIntroContent;
	private float scaledRatio;
	private boolean bookMovable, bookLongClickable, isAllsearch, isNewtonCase;

	/* zip */
	File[] file;
	File RootDirectory;

	private Unzipper unipper;

	private String[] pathList;
	private CharSequence[] fileItem;
	private boolean[] selected;

	private ArrayList<String> allunZipPath;

	private ArrayList<String> deleteTargetFilePath;
	private HashMap<Integer, String> df;

	/* 寫入DB圖書 */
	private void writeBookIntoDataBase() {
		DebugMessage.functionLog("FliperBookCase", "writeBookIntoDataBase");
		
		/* 寫入資料庫 */
		for (int x = 0; x < XmlList.size(); x++) {
			BookCache.BookXmlData test = XmlList.get(x);
			// The file ID is the last path segment of FilePath. Only books whose file ID is not
			// already in the database are inserted, so running this again adds no duplicates.
			String tmpBookFileID = test.FilePath.substring(test.FilePath.lastIndexOf(File.separator) + 1);

			if(SellingDataOperator.Books.getBookByBookFileName(GlobalSetting.dataOpenHelper, tmpBookFileID) == null){
				DebugMessage.informationLog("FliperBookCase", "writeBookIntoDataBase", "新增書本(" + test.BookName + ")到資料庫");
				SellingCategoryData category = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, 
						GlobalSetting.latestSelectedBookCaseCategoryID);

				Date now = new Date();
				// The ID is the current epoch milliseconds modulo 100000, so it always falls in 0
				// to 99999. Two books written 100 seconds apart, or in the same millisecond, get
				// the same ID.
				int tmpBookID = (int)(now.getTime() % 100000);
				SimpleDateFormat timeformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
				String tmpDate = timeformat.format(now);

				/*
				 * 處理CD庫中Temp顯示的書籍ID
				 */
				if(GlobalSetting.dataID2FileID != null){
					if(GlobalSetting.dataID2FileID.containsKey(tmpBookFileID)){
						String tmpAID = GlobalSetting.dataID2FileID.get(tmpBookFileID);

						GlobalSetting.dataID2FileID.remove(tmpBookFileID);
						tmpBookFileID = tmpAID;
					}
				}//end if

				SellingBookData newData = new SellingBookData(tmpBookID, 
						tmpBookFileID, 
						category.getCategoryID(), 
						category.getCateType(), 
						test.BookName, 
						test.Cover, 
						tmpDate,
						x, 
						test.Author, 
						test.Outline, 
						test.Introduction, 
						test.FilePath, "0", GlobalSetting.Account, test.RoomName, test.AttachName, test.IsBookMark, "Y", "N", "1", test.expiredDate, "");

				SellingDataOperator.Books.insert(GlobalSetting.dataOpenHelper, newData);
			}

		}
	}

	/**
	 * Rebuilds the books between two positions after a move. The arguments are swapped when given
	 * in reverse so that the layer arithmetic below can assume from <= to.
	 */
	public void initialBook(int from, int to) {
		if (from > to) {
			int tmp = to;
			to = from;
			from = tmp;
		}
		Log.d("bookPositionChange", from + " to " + to);
		// Clearing has to come first: createLink fills slots, and the detail list is rebuilt from
		// scratch by appendBook, so leftovers would otherwise be duplicated.
		cleanBookBetweenTwoPosition(from, to);

		// A layer holds layerBookNum books, so position p sits in layer p / layerBookNum at slot p
		// % layerBookNum. With layerBookNum 5, from 7 and to 12 rebuild layers 1 and 2, positions
		// 5 to 14, capped at XmlList.size().
		int fromLayer = from / layerBookNum;
		// The upper bound is one layer past the layer of "to", turned into an exclusive book index
		// so that every slot of that layer is rebuilt, not just up to "to".
		int toLayer = to / layerBookNum + 1;
		toLayer = (toLayer * layerBookNum < XmlList.size()) ? toLayer
				* layerBookNum : XmlList.size();
		for (int i = fromLayer * layerBookNum; i < toLayer; i++) {
			BookCache.BookXmlData test = XmlList.get(i);
			Layrlist.get(i / layerBookNum).createLink(test, i % layerBookNum,
					bookMovable, bookLongClickable, null, false, null);
		}// for

		// This cast chain follows the tree built by initialBookDetail (ScrollView > LinearLayout)
		// placed as child 0 of a RelativeLayout in flipperDetail. Changing that nesting breaks
		// these casts.
		LinearLayout linearDetailLayout = (LinearLayout) ((ScrollView) ((RelativeLayout) flipperDetail
				.getChildAt(0)).getChildAt(0)).getChildAt(0);

		// Every book is appended again, not only the moved range, because
		// cleanBookBetweenTwoPosition empties each detail view completely.
		for (int i = 0; i < XmlList.size(); i++) {
			BookCache.BookXmlData test = XmlList.get(i);
			for (int j = 0; j < linearDetailLayout.getChildCount(); j++) {
				if (!(linearDetailLayout.getChildAt(j) instanceof BookCaseDetailView)) {

				} else {
					((BookCaseDetailView) linearDetailLayout.getChildAt(j))
							.appendBook(test, bookLongClickable, null, false);
				}// else
			}// for
		}// for
	}// initialBook

	public boolean isBookExist(String FilePath) {
		File tmpFile = new File(FilePath);
		return tmpFile.exists();
	}

	public void cleanAllBook() {
		Log.d("FliperBookCase", "cleanAllBook");
		for (int i = 0; i < Layrlist.size(); i++) {
			Layrlist.get(i).CleanBook();
		}

		
		// Unlike initialBook, each level is checked for null, so this works before the detail view
		// is built and simply returns early.
		RelativeLayout mainLayout = (RelativeLayout)flipperDetail.getChildAt(0);
		if(mainLayout == null)
			return;
		
		
		ScrollView scrollView = (ScrollView)mainLayout.getChildAt(0);
		if(scrollView == null) 
			return;
		
		LinearLayout linearDetailLayout = (LinearLayout) (scrollView).getChildAt(0);
		if(linearDetailLayout == null)
			return;
		
		for (int j = 0; j < linearDetailLayout.getChildCount(); j++) {
			if (linearDetailLayout.getChildAt(j) instanceof BookCaseDetailView) {

				((BookCaseDetailView) linearDetailLayout.getChildAt(j))
						.clearAll();
			}// if
		}
	}

	/**
	 * Clears slots from "from" through "to" inclusive. The first layer is cleared from fromChild
	 * to its end, the last from 0 to toChild, and any layers in between are cleared whole.
	 */
	private void cleanBookBetweenTwoPosition(int from, int to) {
		int fromLayer = from / layerBookNum;
		int toLayer = to / layerBookNum;
		int fromChild = from % layerBookNum;
		int toChild = to % layerBookNum;

		if (fromLayer == toLayer) {
			Layrlist.get(fromLayer).CleanBook(fromChild, toChild);
		} else {
			for (int i = fromLayer; i <= toLayer; i++) {
				if (i == fromLayer)
					Layrlist.get(i).CleanBook(fromChild,
							Layrlist.get(i).getChildCount() - 1);
				else if (i == toLayer)
					Layrlist.get(i).CleanBook(0, toChild);
				else
					Layrlist.get(i).CleanBook(0,
							Layrlist.get(i).getChildCount() - 1);

			}
		}

		LinearLayout linearDetailLayout = (LinearLayout) ((ScrollView) ((RelativeLayout) flipperDetail
				.getChildAt(0)).getChildAt(0)).getChildAt(0);

		// Detail views can't be cleared partially, so they are always emptied in full here and
		// must be refilled by the caller.
		for (int i = 0; i < linearDetailLayout.getChildCount(); i++) {
			if (!(linearDetailLayout.getChildAt(i) instanceof BookCaseDetailView)) {

			} else {
				((BookCaseDetailView) linearDetailLayout.getChildAt(i))
						.clearAll();
			}// else

		}// for

	}

	/* create BookCase */
	public ScrollView initialBookcase(String SearchingBookName) {
		
		ScrollView mScrollview = new ScrollView(activity);
		mScrollview.setHorizontalFadingEdgeEnabled(false);

		RelativeLayout layout = new RelativeLayout(activity);
		marqueeParamsHeight = 0;
		searchBarParamsHeight = 0;

		if (Config.isMarqueeEnable) {
			// With the marquee on, layerHeight is set to 210 and a 91-high marquee sits below the
			// logo bar. When it is off, layerHeight keeps whatever it held before.
			layerHeight = 210;
			marqueeParamsHeight = 91;
			marqueeLayout = new MarqueeLayer(activity);
			marqueeLayout.initial(Config.ScreenWidth, marqueeParamsHeight,
					scaledRatio);
			marqueeLayout.setPosition(0, logoBarHeight);
			layout.addView(marqueeLayout);
		}

		if (Config.isSearchEnable) {
			bookcaseSearchBarLayout = new SearchBar(activity, this,
					logoBarHeight + marqueeParamsHeight,
					SearchBar.BackgroundType.BOOK_CASE, isAllsearch);
			bookcaseSearchBarLayout.setParentBookCase( this);
			bookcaseSearchBarLayout.setKeyword(SearchingBookName);
			bookcaseSearchBarLayout.detectingClearButtonVisibility();
			searchBarParamsHeight = bookcaseSearchBarLayout
					.getContainerLayoutHeight();
			Log.d("FilperBookCase", "searchBarParamsHeight = "
					+ searchBarParamsHeight);
			layout.addView(bookcaseSearchBarLayout);
		}

		// The layers are added to Layrlist, so calling this twice without clearing the list leaves
		// stale layers in it, and index arithmetic elsewhere relies on list order.
		for (int i = 0; i < prepareLayer; i++) {
			BookCaseLayer layout_child = new BookCaseLayer(activity);
			Layrlist.add(layout_child);

			layout_child.initial(Config.ScreenWidth, layerHeight, layerBookNum,
					scaledRatio);
			layout_child.setParentFliperBookCase(FliperBookCase.this);
			layout.addView(layout_child);
			// Each layer is stacked under the logo bar, marquee and search bar. For example, with
			// logo 50, marquee 91 and search bar 0, layer 2 starts at y = 2*210 + 141 = 561.
			layout_child.setPosition(0, i * (layerHeight) + logoBarHeight
					+ marqueeParamsHeight + searchBarParamsHeight);
		}

		mScrollview.addView(layout);

		return mScrollview;
	}

	private void initialBookCaseLayerNumber(ArrayList<BookCaseLayer> layers) {
		Log.d("FliperBookCase", "initialBookCaseLayerNumber start.");
		
		/* 取得編號  */  
		Bitmap tmpbitmap = LoadAssetsImage.loadBitmap("bookCaseLayerNumber.png", Bitmap.Config.RGB_565);
		// One LayoutParams instance and one bitmap are shared by every number badge.
		RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams((int) (tmpbitmap.getWidth() * scaledRatio), (int) (tmpbitmap.getHeight() * scaledRatio));
		backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		backgroundParams.leftMargin = (int) (5 * scaledRatio);
		
		RelativeLayout.LayoutParams numberParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		numberParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		int layerNumber = 1;
		for(BookCaseLayer bkl : layers){
			RelativeLayout tmpBackground = new RelativeLayout(activity);
			tmpBackground.setLayoutParams(backgroundParams);
			tmpBackground.setBackground(new BitmapDrawable(null, tmpbitmap));
			
			TextView tmpNumber = new TextView(activity);
			// Pads the layer number to four digits with zeros, for example 7 becomes "0007".
			tmpNumber.setText(String.format("%4s", String.valueOf(layerNumber)).replace(' ', '0'));
			tmpNumber.setTextColor(Color.WHITE);
			tmpNumber.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
			tmpNumber.setLayoutParams(numberParams);
			
			tmpBackground.addView(tmpNumber);
			
			bkl.addView(tmpBackground);
			layerNumber ++;
		}
		Log.d("FliperBookCase", "initialBookCaseLayerNumber end.");
	}
	
	/* create BookDetail */
	public ScrollView initialBookDetail(boolean isPreview, String SearchingBookName) {
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		ScrollView scrollView = new ScrollView(activity);
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(mParams);

		if (Config.isSearchEnable) {
			
			detailSearchBarLayout = new SearchBar(activity, this, 0,
					SearchBar.BackgroundType.DETAIL_VIEW, isAllsearch);
			detailSearchBarLayout.setParentBookCase(this);
			detailSearchBarLayout.setKeyword(SearchingBookName);
			detailSearchBarLayout.detectingClearButtonVisibility();
			// This overwrites the height set by the bookcase search bar, so its value depends on
			// which initializer ran last.
			searchBarParamsHeight = detailSearchBarLayout
					.getContainerLayoutHeight();
			Log.d("FliperBookCase", "logoBarHeight is " + logoBarHeight);

			linearLayout.addView(detailSearchBarLayout);
		}

		bookcaseDetailLayout = new BookCaseDetailView(activity, scrollView,
				Config.ScreenWidth, Config.ScreenHeight, 0, isPreview, SearchingBookName, isNewtonCase, isShowAuthor,
				isShowBookName, isShowOutline, isShowIntroContent);
		bookcaseDetailLayout.setParentFliperBookCase(this);
		linearLayout.addView(bookcaseDetailLayout);
		scrollView.addView(linearLayout);

		if (Config.isEBag){
			scrollView.setBackgroundResource(Config.BookCaseTemplateList[6]); 
		} else {
			if (Config.isExecutiveYuan || Config.isControlYuan) {
				scrollView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("bookcasedetailbg.png")));

			} else {
				scrollView.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("detailbg.png")));
			}
		}

		scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		return scrollView;

	}// initial BookDetail

	public void FlingNext() {
		// The scroll offset of the current case is copied to the target so the view stays at the
		// same height across the flip. Returning at the last case stops it from wrapping.
		if (totalCase == 1)
			return;

		int to_child = currentCase + 1;
		if (to_child == totalCase)
			return;

		flipper.getChildAt(currentCase).scrollTo(0,
				flipper.getChildAt(currentCase).getScrollY());
		flipper.getChildAt(to_child).scrollTo(0,
				flipper.getChildAt(currentCase).getScrollY());
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToRightAnimation());
		flipper.showNext();

		currentCase = to_child;
	}// flingNext

	public void FlingPrev() {
		if (totalCase == 1)
			return;

		int to_child = currentCase - 1;
		// There is no wrap-around before the first case.
		if (to_child < 0)
			return;

		flipper.getChildAt(currentCase).scrollTo(0,
				flipper.getChildAt(currentCase).getScrollY());
		flipper.getChildAt(to_child).scrollTo(0,
				flipper.getChildAt(currentCase).getScrollY());
		flipper.setInAnimation(inFromLeftAnimation());
		flipper.setOutAnimation(outToLeftAnimation());
		flipper.showPrevious();

		currentCase = to_child;
	}// flingPrevious

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Config.StringsDic.get("choiceImportBookMsg"));
			DialogInterface.OnMultiChoiceClickListener MultiListener = new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean isChecked) {
					// Checkbox state is written straight into selected, so the array must have the
					// same length and order as fileItem and pathList.
					selected[which] = isChecked;
				}
			};

			builder.setMultiChoiceItems(fileItem, selected, MultiListener);

			// set listener for positive button.
			/* 當點選OK按鈕時取出所有被勾選的項目 */
			DialogInterface.OnClickListener OkListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < selected.length; i++) {
						if (selected[i] == true) {
							allunZipPath.add(pathList[i]);

							// df is keyed by the same index as pathList, and only entries that are
							// non-null and non-empty are queued for deletion.
							if (df.get(i) != null
									&& df.get(i) != "") {
								deleteTargetFilePath.add(df
										.get(i));
							}
						}
					}// for

					for (int j = 0; j < allunZipPath.size(); j++) {
						Log.d("FliperBookCase", "要解壓縮的path:"
								+ allunZipPath.get(j));
						unipper.setPath(allunZipPath.get(j));

					}

					// With nothing selected, the dialog closes without unzipping. Otherwise all
					// paths are handed to the unzipper first, then a single unZipFile call runs.
					if (allunZipPath.size() == 0) {
						removeDialog(1);
						return;
					} else
						unipper.setDeleteTargetFilePath(deleteTargetFilePath);
					unipper.unZipFile();
					removeDialog(1);
				}// onclick
			};
			// Add OK button
			builder.setPositiveButton(Config.StringsDic.get("okMsg"), OkListener);

			// set listener for neutral button.
			DialogInterface.OnClickListener NeutralListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(1);
				}
			};

			// Add Cancel button
			builder.setNeutralButton(Config.StringsDic.get("cancelMsg"), NeutralListener);

			dialog = builder.create();
			break;
		}

		return dialog;
	}// onCreateDialog

	public String findBookNameByFilePath(String filePath) {
		for (int i = 0; i < XmlList.size(); i++) {
			// Exact string match on the path, so differently written paths to the same file won't
			// match. Returns "" when no book matches.
			if (XmlList.get(i).FilePath.compareTo(filePath) == 0) {
				return XmlList.get(i).BookName;
			}
		}

		return "";
	}// findBookNameByFilePath

	public String findAttachNameByFilePath(String filePath) {

		for (int i = 0; i < XmlList.size(); i++) {
			if (XmlList.get(i).FilePath.compareTo(filePath) == 0) {
				return XmlList.get(i).AttachName;
			}
		}

		return "";
	}// findAttachNameByFilePath

	@SuppressWarnings("deprecation")
	public void CheckSuitableVersion() {
		// The dialog appears only when currentAPIversion is 8 and osVersion is 11 or above.
		// Closing it ends the activity.
		if (Config.currentAPIversion==8 && Config.osVersion >= 11) {

			TextView dialogTextView = new TextView(activity);
			dialogTextView.setText(Config.StringsDic.get("newVersionMsg"));
			dialogTextView.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL);
			dialogTextView.setTextSize(dialogTextView.getTextSize() * 2);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCustomTitle(dialogTextView);
			builder.setNegativeButton(Config.StringsDic.get("closeMsg"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onDestroy();
							finish();
						}
					});
			builder.show();
		}
	}// CheckSuitableVersion

	
	private void modifyDirectory() {
		if (!RootDirectory.exists()) {
			new File(RootDirectory.toString()).mkdirs();
			Log.d("modifyDirectory", "Create RootDirectory : " + RootDirectory.toString());
		}//file if

		File modifyDirectory = new File(Config.SDCardRoot + File.separator
				+ Config.ModifyRootDirectoryPath + File.separator);
		String fileName;
		if (!modifyDirectory.exists()) {
			Log.d("modifyDirectory", "RootDirectory not exist");
		} else {
			file = modifyDirectory.listFiles();

			for (int j = 0; j < file.length; j++) {
				fileName = file[j].getAbsolutePath();
				// The new root and zip folders are skipped so that nothing is moved into itself.
				// The comparison is on absolute path strings with a trailing separator.
				if (fileName.equals(Config.SDCardRoot + File.separator
						+ Config.NewRootDirectoryPath + File.separator)
						|| fileName.equals(Config.ZipRootDirectoryPath + File.separator)) {
					Log.d("modifyDirectory", "不可移動的資料夾(" + j + "): " + fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length()));
					continue;
				}
				Log.d("modifyDirectory", "被移動的(" + j + "): " + fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length()));
				// The target keeps the folder's last name under the new root. renameTo fails if
				// the target exists or is on another file system, and that is only logged.
				String targetPath = Config.SDCardRoot + File.separator + Config.NewRootDirectoryPath + File.separator + fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());
				boolean isSuccess = move(fileName.toString(), targetPath);
				if (isSuccess) {
					Log.d("modifyDirectory", "Move Folder Success!");
				} else {
					Log.d("modifyDirectory", "Move Folder Failed!");
				}

			}// for
		}// else

		// The marker file is created even when some moves failed or the folder was missing.
		File checkModifyOK = new File(Config.SDCardRoot + File.separator
				+ Config.ModifyRootDirectoryPath + "/modifyOK");
		if (!checkModifyOK.exists()) {
			try {
				checkModifyOK.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}//modifyDirectory

	/** Move a folder. */
	public static boolean move(String from, String to) {
		File from_f = new File(from);
		Log.d("modifyDirectory", "來源:" + from + "  目的地:" + to);
		/** Rename. */
		return from_f.renameTo(new File(to));
	}

}
