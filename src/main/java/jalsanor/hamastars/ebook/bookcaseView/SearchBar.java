/*
 * Keeps shownKeyword as the keyword whose results are on screen and compares the field with it.
 * search() asks the bookcase to rebuild only when the trimmed text differs from it, and clear()
 * asks for all books only while a search is shown. Neither button sets shownKeyword; setKeyword
 * does, and it also puts that keyword in the field. Every edit and both buttons recompute the
 * clear button's visibility from the field text and shownKeyword.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 書櫃搜尋列
 *
 * The search row of the bookcase: a keyword field, a search button and a clear button. A search
 * shows only the books whose name, author, outline or introduction contain the keyword
 * (FliperBookCase.buildSearchedBook); clearing shows all books again
 * (FliperBookCase.removeSearchedBook). BOOK_CASE places the row over the shelves (in a
 * RelativeLayout, topMargin below the bars), DETAIL_VIEW at the top of the book list (in a
 * LinearLayout).
 */
public class SearchBar extends RelativeLayout {
	String DEV = "SearchBar";

	public enum BackgroundType {
		BOOK_CASE, DETAIL_VIEW
	}

	private FliperBookCase parentBookCase;
	private EditText keywordField;
	private TextView searchButton;
	private TextView clearButton;
	private int containerHeight;
	/** the keyword whose books are shown now ("" = all books) */
	private String shownKeyword = "";

	/**
	 * isAllsearch only picks the hint text. topMargin goes into layout params whose class matches
	 * the parent that each background type is placed in.
	 */
	public SearchBar(Context context, FliperBookCase bookCase, int topMargin, BackgroundType backgroundType, boolean isAllsearch) {
		super(context);
		this.parentBookCase = bookCase;

		// Sizes scale with the density ratio: at ratio 2 the padding is 12 px and the row is 96 px
		// high.
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int padding = (int) (6 * ratio);
		containerHeight = (int) (48 * ratio);

		if (backgroundType == BackgroundType.BOOK_CASE) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, containerHeight);
			params.topMargin = topMargin;
			setLayoutParams(params);
			setBackgroundColor(Color.argb(0x99, 0x20, 0x20, 0x20));
		} else {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight);
			params.topMargin = topMargin;
			setLayoutParams(params);
			setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
		}
		setPadding(padding, padding, padding, padding);

		searchButton = createButton(Utility.getString("search", "搜尋"));
		// The id must exist before the clear button's LEFT_OF rule refers to it, and the field
		// refers to the clear button in turn, so the children are added right to left.
		searchButton.setId(View.generateViewId());
		RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		searchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(searchButton, searchParams);
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});

		clearButton = createButton("\u2715");
		clearButton.setId(View.generateViewId());
		// The width equals the row's inner height, so the clear button is square: at ratio 1 it is
		// 48 - 2 * 6 = 36 px.
		RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(containerHeight - 2 * padding,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		clearParams.addRule(RelativeLayout.LEFT_OF, searchButton.getId());
		addView(clearButton, clearParams);
		clearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clear();
			}
		});

		keywordField = new EditText(context);
		keywordField.setSingleLine(true);
		keywordField.setTextSize(16f);
		keywordField.setTextColor(Color.BLACK);
		keywordField.setBackgroundColor(Color.WHITE);
		keywordField.setPadding(padding, 0, padding, 0);
		keywordField.setGravity(Gravity.CENTER_VERTICAL);
		keywordField.setHint(isAllsearch ? Utility.getString("searchAllBooksHint", "搜尋全部書籍")
				: Utility.getString("searchBooksHint", "搜尋書名、作者、簡介"));
		keywordField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		keywordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Soft keyboards send IME_ACTION_SEARCH with a null event. A hardware Enter
				// arrives as a key event, and only its key-down runs the search, so one press
				// searches once.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					search();
					return true;
				}
				return false;
			}
		});
		keywordField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Runs after every change, including the setText calls in setKeyword and clear.
				detectingClearButtonVisibility();
			}
		});
		RelativeLayout.LayoutParams fieldParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		fieldParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		fieldParams.addRule(RelativeLayout.LEFT_OF, clearButton.getId());
		addView(keywordField, fieldParams);

		// INVISIBLE rather than GONE keeps the button's space, so the field keeps its width when
		// the button appears.
		detectingClearButtonVisibility();
	}

	private TextView createButton(String text) {
		TextView button = new TextView(getContext());
		button.setText(text);
		button.setTextSize(16f);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(Color.rgb(0x48, 0x86, 0xc8));
		button.setGravity(Gravity.CENTER);
		int padding = (int) (10 * CheckDeviceLayout.scaledRatioByDpi());
		button.setPadding(padding, 0, padding, 0);
		return button;
	}

	public void setParentBookCase(FliperBookCase bookCase) {
		this.parentBookCase = bookCase;
	}

	/**
	 * The keyword of the books shown (the bookcase builds a new row for every rebuild).
	 */
	public void setKeyword(String keyword) {
		// A null keyword counts as no search.
		shownKeyword = (keyword == null) ? "" : keyword;
		keywordField.setText(shownKeyword);
		// Puts the cursor after the keyword.
		keywordField.setSelection(keywordField.getText().length());
	}

	/**
	 * The clear button shows while there is a keyword in the field or a search is shown.
	 */
	public void detectingClearButtonVisibility() {
		// Stays visible with an empty field while results are still filtered, so that search can
		// still be cleared.
		boolean hasKeyword = keywordField.getText().length() > 0 || !shownKeyword.equals("");
		clearButton.setVisibility(hasKeyword ? View.VISIBLE : View.INVISIBLE);
	}

	/** Height of the row in pixels. */
	public int getContainerLayoutHeight() {
		return containerHeight;
	}

	private void search() {
		hideKeyboard();
		// Trimmed, so surrounding spaces neither start a search nor count as a new keyword: with
		// "cat" shown, " cat " does nothing.
		String keyword = keywordField.getText().toString().trim();
		if (parentBookCase == null)
			return;
		// An empty field after a search returns to all books; with no search shown, only the
		// keyboard is hidden.
		if (keyword.equals("")) {
			if (!shownKeyword.equals(""))
				parentBookCase.removeSearchedBook();
			return;
		}
		// shownKeyword is not changed here; it changes when the bookcase calls setKeyword.
		if (!keyword.equals(shownKeyword))
			parentBookCase.buildSearchedBook(keyword);
	}

	private void clear() {
		hideKeyboard();
		// The field is emptied first, and its text watcher then updates the clear button.
		keywordField.setText("");
		// Without a shown search there is nothing to undo in the bookcase.
		if (parentBookCase != null && !shownKeyword.equals(""))
			parentBookCase.removeSearchedBook();
		detectingClearButtonVisibility();
	}

	private void hideKeyboard() {
		InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null; focus is cleared either way, so the field loses its
		// cursor.
		if (input != null)
			input.hideSoftInputFromWindow(keywordField.getWindowToken(), 0);
		keywordField.clearFocus();
	}
}
