/*
 * The listeners below all take the category screen from the context and do nothing while its edit
 * state is on, except FinishAddCategory, which acts only then. Each row listener turns the row's
 * tag into a category from the selling database through categoryOfTag. Entering a category writes
 * the chosen category into GlobalSetting and Config and then hands over to the bookcase. A long
 * click leads to the rename or delete dialogs, which change the database and folders and then
 * build the category list again. Adding a category turns the edit state on and rebuilds the list;
 * FinishAddCategory ends it through editEnd.
 */
package jalsanor.hamastars.ebook.EventFunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.BookCategoryMain;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.FileOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 書櫃分類事件
 *
 * The listeners of the category screen (BookCategoryMain). A category row carries the tag
 * "&lt;name&gt;-=??=-&lt;category id&gt;":
 * <ul>
 * <li>EnterCategoryBook: opens the bookcase of the tapped category;</li>
 * <li>CategoryLongClickOption: rename or delete the category (the default category cannot be
 * deleted; deleting removes its folder with its books);</li>
 * <li>AddNewCategoryBook: shows the row to type the name of a new category;</li>
 * <li>FinishAddCategory: creates the typed category (BookCategoryMain.editEnd).</li>
 * </ul>
 */
public class BookCategoryEventFunction {
	final String DEV = "BookCategoryEventFunction";

	/** separator of category name and id in a row's tag */
	private static final String TAG_SEPARATOR = "-=??=-";

	/**
	 * The listeners cast this to BookCategoryMain and to Activity, so it must be a
	 * BookCategoryMain; any other context fails with a ClassCastException on the first tap.
	 */
	private Context context;

	public BookCategoryEventFunction(Context context) {
		this.context = context;
	}

	public View.OnClickListener EnterCategoryBook = new View.OnClickListener() {
		public void onClick(View v) {
			BookCategoryMain categoryMain = (BookCategoryMain) context;
			// A tap on a row does nothing while a new name is being typed, so the edit state is
			// not left behind by a screen change.
			if (categoryMain.currentEditState == BookCategoryMain.editState.on)
				return;
			SellingCategoryData category = categoryOfTag(v.getTag());
			if (category == null) {
				DebugMessage.errorLog(DEV, "EnterCategoryBook", "no category for tag " + v.getTag());
				return;
			}
			// The bookcase reads these globals, so they are set before it starts: the category id,
			// type and title, and a root directory of the category's folder under
			// ModifyRootDirectoryPath.
			GlobalSetting.latestSelectedBookCaseCategoryID = category.getCategoryID();
			GlobalSetting.latestSelectedBookCaseCategoryType = category.getCateType();
			GlobalSetting.bookCaseTitleName = category.getName();
			Config.RootDirectoryPath = Config.ModifyRootDirectoryPath + "/" + category.getFoldName();
			Config.NewRootDirectoryPath = Config.RootDirectoryPath;
			// the covers of the category left are not shown again
			FliperBookCase.ImgObjDic.clear();

			// The bookcase opens with its network alert off, and the category screen is finished,
			// so it leaves the back stack.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isShowNetworkAlertEnabled", false);
			intent.putExtras(bundle);
			intent.setClass(context, FliperBookCase.class);
			context.startActivity(intent);
			((Activity) context).finish();
		}
	};

	public View.OnLongClickListener CategoryLongClickOption = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			BookCategoryMain categoryMain = (BookCategoryMain) context;
			// Returning true consumes the long click, even when no dialog is shown, so no click
			// follows it.
			if (categoryMain.currentEditState == BookCategoryMain.editState.on)
				return true;
			final SellingCategoryData category = categoryOfTag(v.getTag());
			if (category == null)
				return true;
			String[] items = new String[] { Utility.getString("renameCategory", "重新命名"), Utility.getString("deleteCategory", "刪除分類") };
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(category.getName());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 is rename; any other item is delete.
					if (which == 0)
						renameCategory(category);
					else
						deleteCategory(category);
				}
			});
			builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), null);
			builder.show();
			return true;
		}
	};

	public View.OnClickListener AddNewCategoryBook = new View.OnClickListener() {
		public void onClick(View v) {
			BookCategoryMain categoryMain = (BookCategoryMain) context;
			if (categoryMain.currentEditState == BookCategoryMain.editState.on)
				return;
			// The edit state is set before the list is built again, so the rows are ignored from
			// now on and FinishAddCategory will act.
			categoryMain.currentEditState = BookCategoryMain.editState.on;
			categoryMain.addCategoryButton.setVisibility(View.GONE);
			categoryMain.finishCategoryButton.setVisibility(View.VISIBLE);
			categoryMain.modifyBooklistfile();
			categoryMain.initialBookCategorySectionV2();

			// the name row is the input field the list now starts with
			EditText nameField = findEditText(categoryMain.baseLayout);
			// When the rebuilt layout holds no EditText, edit mode starts without focus or
			// keyboard.
			if (nameField != null) {
				nameField.setFocusable(true);
				nameField.setFocusableInTouchMode(true);
				nameField.requestFocus();
				InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (input != null)
					input.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	};

	public View.OnClickListener FinishAddCategory = new View.OnClickListener() {
		public void onClick(View v) {
			BookCategoryMain categoryMain = (BookCategoryMain) context;
			// Outside the edit state a tap does nothing.
			if (categoryMain.currentEditState == BookCategoryMain.editState.on)
				categoryMain.editEnd();
		}
	};

	/**
	 * The category a row's tag names, looked up by its id (the part after the separator).
	 */
	private SellingCategoryData categoryOfTag(Object tag) {
		// Worked example: the tag "Novels-=??=-12" splits at the last separator, "12" parses to
		// 12, and category 12 is looked up. lastIndexOf keeps a name that itself holds the
		// separator intact. A tag that is not a String, a missing database helper, a tag without
		// separator or an id that is not a number gives null.
		if (!(tag instanceof String) || GlobalSetting.dataOpenHelper == null)
			return null;
		String text = (String) tag;
		int separator = text.lastIndexOf(TAG_SEPARATOR);
		if (separator < 0)
			return null;
		try {
			int categoryID = Integer.parseInt(text.substring(separator + TAG_SEPARATOR.length()).trim());
			return SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, categoryID);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Depth-first search over the children in order; returns the first EditText found, or null.
	 */
	private EditText findEditText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEditText(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Asks for a new name; a name that another category has is refused.
	 */
	private void renameCategory(final SellingCategoryData category) {
		final EditText nameField = new EditText(context);
		nameField.setSingleLine(true);
		nameField.setText(category.getName());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utility.getString("keyInCategoryNameMsg", "請輸入分類名稱"));
		builder.setView(nameField);
		builder.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The name is trimmed; an empty or unchanged name only closes the dialog.
				String name = nameField.getText().toString().trim();
				if (name.equals("") || name.equals(category.getName()))
					return;
				// Any category found by this name is another one, since the unchanged name has
				// returned above.
				SellingCategoryData sameName = SellingDataOperator.Category.getCategoryByCategoryName(GlobalSetting.dataOpenHelper, name);
				if (sameName != null) {
					new ToastMsg(context, Utility.getString("categoryMsg", "分類") + " " + name + " "
							+ Utility.getString("existMsg", "已存在"));
					return;
				}
				// the row is written again with the new name; id and folder stay
				category.setName(name);
				SellingDataOperator.Category.deleteCategory(GlobalSetting.dataOpenHelper, category.getFoldName(), true);
				SellingDataOperator.Category.insertEBookCate(GlobalSetting.dataOpenHelper, category);
				// If the renamed category is the one last selected, the bookcase title follows the
				// new name.
				if (GlobalSetting.latestSelectedBookCaseCategoryID == category.getCategoryID())
					GlobalSetting.bookCaseTitleName = name;
				((BookCategoryMain) context).initialBookCategorySectionV2();
			}
		});
		builder.setNegativeButton(Utility.getString("cancelMsg", "取消"), null);
		builder.show();
	}

	/**
	 * Deletes the category after asking: its row, its folder with the books in it and the rows
	 * of those books. The default category stays.
	 */
	private void deleteCategory(final SellingCategoryData category) {
		// The default category is known by its id or by its folder name; either one is enough to
		// refuse.
		if (category.getCategoryID() == Config.defaultBookCaseCategoryID
				|| category.getFoldName().equals(Config.defaultBookFolderName)) {
			new ToastMsg(context, Utility.getString("cannotDeleteDefaultCategory", "預設分類無法刪除"));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(category.getName());
		builder.setMessage(Utility.getString("deleteCategoryMsg", "確定要刪除此分類嗎？分類中的書籍也會一併刪除。"));
		builder.setPositiveButton(Utility.getString("yesMsg", "是"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Each subfolder of the category folder is a book and goes through deleteAPA
				// before the whole folder is removed. listFiles gives null when the folder is
				// missing or cannot be read; then that step is skipped.
				String folderPath = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator
						+ category.getFoldName();
				File[] books = new File(folderPath).listFiles();
				if (books != null) {
					for (File book : books) {
						if (book.isDirectory())
							BookEventFunction.deleteAPA(book.getAbsolutePath());
					}
				}
				FileOperation.delFolder(folderPath);

				ArrayList<SellingBookData> rows = SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper);
				if (rows != null) {
					for (SellingBookData row : rows) {
						String path = row.getFilePath();
						// The folder path plus a separator is the prefix, so books of a folder
						// "Art" are deleted but those of "Arts" stay. Rows with no file path are
						// kept.
						if (path != null && path.startsWith(new File(folderPath).getAbsolutePath() + File.separator))
							SellingDataOperator.Books.delete(GlobalSetting.dataOpenHelper, row.getBookID());
					}
				}
				SellingDataOperator.Category.deleteCategory(GlobalSetting.dataOpenHelper, category.getFoldName(), true);

				// A deleted category must not stay selected, so the selection falls back to the
				// default category's id, type and name.
				if (GlobalSetting.latestSelectedBookCaseCategoryID == category.getCategoryID()) {
					// the bookcase opens the default category next time
					GlobalSetting.latestSelectedBookCaseCategoryID = Config.defaultBookCaseCategoryID;
					GlobalSetting.latestSelectedBookCaseCategoryType = Config.defaultBookCaseCategoryType;
					GlobalSetting.bookCaseTitleName = Config.defaultBookCategoryName;
				}
				new ToastMsg(context, Utility.getString("deleteSuccessMsg", "刪除成功"));
				((BookCategoryMain) context).initialBookCategorySectionV2();
			}
		});
		builder.setNegativeButton(Utility.getString("noMsg", "否"), null);
		builder.show();
	}
}
