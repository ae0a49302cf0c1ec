/*
 * Holds a book information form that is built once and then filled and saved many times. The
 * constructor lays out every view, so the fields already exist when setNewBook fills them and
 * records the book. save reads that book back and writes the trimmed texts in this order:
 * GlobalSetting, then index.dat through writeIndex and setValue, then the book object and the
 * bookcase list. Only after that does it close the popup and refresh the bookcase. The cover
 * button does no work of its own and hands the tap to the listener the bookcase passed in.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Window.CustomWindow;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 書本資料編輯
 *
 * The book information editor the bookcase shows in its popup window (FliperBookCase
 * StartBookEdit): the cover, the name, author, purpose (outline) and introduction of a book. The
 * cover button runs the file selector the bookcase gives. Save writes the information into the
 * book's index.dat (the attributes BookName, Author, Purpose and Introduction of its root
 * element, and child elements with these names when the index has them), into the bookcase's
 * book list and into GlobalSetting.newBook* (which the book editor writes into the index when it
 * saves); the window then closes and the bookcase shows the new information.
 */
public class NewBook extends RelativeLayout {
	String DEV = "NewBook";

	private Context context;
	private View.OnClickListener fileSelector;
	/**
	 * Stays null until setNewBook gets a book; while it is null, save fills GlobalSetting but
	 * writes no file and changes no list.
	 */
	private BookXmlData book = null;

	private ImageView coverView;
	private EditText nameField;
	private EditText authorField;
	private EditText purposeField;
	private EditText introductionField;
	private LinearLayout content;

	/**
	 * build runs here, so nameField and the other fields are never null once the object exists.
	 */
	public NewBook(Context context, View.OnClickListener fileSelector) {
		super(context);
		this.context = context;
		this.fileSelector = fileSelector;
		setBackgroundColor(Color.WHITE);
		build();
	}

	private void build() {
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int padding = (int) (12 * ratio);

		ScrollView scrollView = new ScrollView(context);
		addView(scrollView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// addField appends to content, so content must be created before the first addField call
		// in build.
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		scrollView.addView(content, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
				ScrollView.LayoutParams.WRAP_CONTENT));

		TextView title = new TextView(context);
		title.setText(Utility.getString("editBookInformation", "編輯書本資料"));
		title.setTextSize(22f);
		title.setTypeface(null, Typeface.BOLD);
		title.setTextColor(Color.BLACK);
		title.setGravity(Gravity.CENTER);
		content.addView(title);

		LinearLayout coverRow = new LinearLayout(context);
		coverRow.setOrientation(LinearLayout.HORIZONTAL);
		coverRow.setGravity(Gravity.CENTER_VERTICAL);
		coverView = new ImageView(context);
		coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		coverView.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		coverRow.addView(coverView, new LinearLayout.LayoutParams((int) (90 * ratio), (int) (120 * ratio)));
		Button coverButton = new Button(context);
		coverButton.setText(Utility.getString("chooseCover", "選擇封面"));
		// The bookcase's selector gets the button as its view; with a null selector, the tap does
		// nothing.
		coverButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (fileSelector != null)
					fileSelector.onClick(v);
			}
		});
		LinearLayout.LayoutParams coverButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		coverButtonParams.leftMargin = padding;
		coverRow.addView(coverButton, coverButtonParams);
		content.addView(coverRow);

		// The order of these calls is the on-screen order; each call adds a label followed by its
		// field.
		nameField = addField(Utility.getString("bookName", "書名"), false);
		authorField = addField(Utility.getString("bookAuthor", "作者"), false);
		purposeField = addField(Utility.getString("bookPurpose", "目的"), true);
		introductionField = addField(Utility.getString("bookIntroduction", "簡介"), true);

		Button saveButton = new Button(context);
		saveButton.setText(Utility.getString("saveMsg", "儲存"));
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		saveParams.topMargin = padding;
		content.addView(saveButton, saveParams);
	}

	/**
	 * Multi-line fields grow from 2 to 6 lines and start at the top left; single-line fields keep
	 * one line.
	 */
	private EditText addField(String label, boolean multiLine) {
		TextView labelView = new TextView(context);
		labelView.setText(label);
		labelView.setTextColor(Color.DKGRAY);
		labelView.setPadding(0, (int) (8 * CheckDeviceLayout.scaledRatioByDpi()), 0, 0);
		content.addView(labelView);
		EditText field = new EditText(context);
		field.setTextColor(Color.BLACK);
		if (multiLine) {
			field.setSingleLine(false);
			field.setMinLines(2);
			field.setMaxLines(6);
			field.setGravity(Gravity.TOP | Gravity.LEFT);
		} else {
			field.setSingleLine(true);
		}
		content.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return field;
	}

	/** Ends the typing in the fields: the keyboard goes away. */
	public void callEditDone() {
		// The keyboard is hidden first, then the focus is cleared, so no field is left waiting for
		// input.
		Utility.hideKeyboard(context);
		clearFocus();
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/** Size of the editor (the centre of the popup window). */
	public void reSize(int width, int height) {
		// Before the editor is in a layout it has no params, so RelativeLayout params of the asked
		// size are made for it.
		android.view.ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			params = new RelativeLayout.LayoutParams(width, height);
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	/**
	 * Shows the information of the book (null: empty fields).
	 */
	public void setNewBook(BookXmlData book) {
		this.book = book;
		// A null book or a null value shows an empty field rather than the text "null".
		nameField.setText(book != null && book.BookName != null ? book.BookName : "");
		authorField.setText(book != null && book.Author != null ? book.Author : "");
		purposeField.setText(book != null && book.Outline != null ? book.Outline : "");
		introductionField.setText(book != null && book.Introduction != null ? book.Introduction : "");
		// Without a book or without the bookcase cache, the cover image is cleared.
		Bitmap cover = (book != null && FliperBookCase.bookCache != null) ? FliperBookCase.bookCache.getImage(book) : null;
		coverView.setImageBitmap(cover);
	}

	private void save() {
		// All four texts are trimmed, so a name of only spaces counts as empty; it shows the toast
		// and nothing at all is saved.
		String name = nameField.getText().toString().trim();
		String author = authorField.getText().toString().trim();
		String purpose = purposeField.getText().toString().trim();
		String introduction = introductionField.getText().toString().trim();
		if (name.equals("")) {
			new ToastMsg(context, Utility.getString("inputBookNameMsg", "請輸入書名"));
			return;
		}

		// These are set before any file work, so they hold the new texts even when the book has no
		// path or the index write later fails.
		GlobalSetting.newBookName = name;
		GlobalSetting.newBookAuthor = author;
		GlobalSetting.newBookPurpose = purpose;
		GlobalSetting.newBookIntroduction = introduction;

		if (book != null && book.FilePath != null && !book.FilePath.equals("")) {
			File index = new File(book.FilePath + File.separator + "index.dat");
			// A missing index.dat is skipped and the book object is still updated. A failed write
			// returns before the book object or the list changes.
			if (index.isFile() && !writeIndex(index, name, author, purpose, introduction)) {
				new ToastMsg(context, Utility.getString("saveFailMsg", "儲存失敗"));
				return;
			}
			book.BookName = name;
			book.Author = author;
			book.Outline = purpose;
			book.Introduction = introduction;
			if (FliperBookCase.bookList != null) {
				// The changed object goes to the list, and the list is written back to its XML
				// file only when Config.isWriteBackBookListXML is set.
				FliperBookCase.bookList.AppendBook(book);
				if (Config.isWriteBackBookListXML)
					FliperBookCase.bookList.WriteBackXmlFile();
			}
		}

		new ToastMsg(context, Utility.getString("saveSuccessMsg", "儲存成功"));
		closeWindow();
		FliperBookCase bookcase = FliperBookCase.fliperBookCase;
		// The refresh is skipped when there is no bookcase activity or it is finishing.
		if (bookcase != null && !bookcase.isFinishing())
			bookcase.reFreshAllBook();
	}

	/**
	 * Writes the information into the index: the root element's attributes, and child elements
	 * of the same names, which the index may hold as well. The rest of the index is kept.
	 */
	private boolean writeIndex(File index, String name, String author, String purpose, String introduction) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are left unexpanded. The doctype refusal is asked for separately,
			// and a parser that lacks the feature throws, which is caught so parsing still goes
			// on.
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				// the parser has no such feature; entities are not expanded anyway
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document;
			InputStream in = new FileInputStream(index);
			try {
				document = builder.parse(in);
			} finally {
				in.close();
			}
			Element root = document.getDocumentElement();
			setValue(root, "BookName", name);
			setValue(root, "Author", author);
			setValue(root, "Purpose", purpose);
			setValue(root, "Introduction", introduction);

			// The new XML goes to a side file first, so a failure during transform leaves
			// index.dat as it was.
			File part = new File(index.getAbsolutePath() + ".part");
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			try {
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			} catch (Exception e) {
			}
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			OutputStream out = new FileOutputStream(part);
			try {
				transformer.transform(new DOMSource(document), new StreamResult(out));
			} finally {
				out.close();
			}
			// When the first rename fails, the old index is deleted and the rename is tried once
			// more. If that also fails, false comes back and the new text stays only in the .part
			// file.
			if (!part.renameTo(index)) {
				index.delete();
				if (!part.renameTo(index))
					return false;
			}
			return true;
		} catch (Exception e) {
			DebugMessage.errorLog(DEV, "writeIndex", index.getAbsolutePath() + ": " + e.toString());
			return false;
		}
	}

	/**
	 * The attribute is always set and is added when absent. Every direct child element whose name
	 * matches, ignoring case, gets the value as its text; for example key Author also fills an
	 * <author> child.
	 */
	private void setValue(Element root, String key, String value) {
		root.setAttribute(key, value);
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// setTextContent replaces whatever the child held, nested elements included.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equalsIgnoreCase(key))
				child.setTextContent(value);
		}
	}

	/** Hides the popup window the editor is in. */
	private void closeWindow() {
		// The search climbs the parents to the nearest CustomWindow and hides that whole window;
		// with none above, only the editor hides.
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof CustomWindow) {
				((CustomWindow) parent).setVisibility(View.GONE);
				return;
			}
			parent = parent.getParent();
		}
		setVisibility(View.GONE);
	}
}
