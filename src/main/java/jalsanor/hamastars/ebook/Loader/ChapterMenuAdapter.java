package jalsanor.hamastars.ebook.Loader;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import jalsanor.hamastars.ebook.Main;

/**
 * List adapter for a book's chapter menu: one row per chapter title, indented by its depth;
 * tapping a row turns to the chapter's page. The entries use the chapter format of
 * PDFMarkAdapter: a HashMap with "Title", "Depth" (0 = top level) and either "DestinationPage"
 * (1-based page) or "Index" (0-based page).
 * The reader builds it for the chapter tab of the page gallery (Controller.pdfMenu) from the
 * book's bookmark.xml (readChapterList).
 */
public class ChapterMenuAdapter extends BaseAdapter {

	final String DEV = "ChapterMenuAdapter";

	Context context;
	ArrayList<Object> chapterList;

	private View.OnClickListener chapterClick = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			HashMap<String, Object> data = (HashMap<String, Object>) v.getTag();
			int index = getPageIndex(data);
			Log.d(DEV, "jump to chapter page index = " + index);
			if (index >= 0 && Main.controller != null)
				Main.controller.jumpPage(index);
		}
	};

	public ChapterMenuAdapter(Context context, ArrayList<Object> chapterList) {
		this.context = context;
		this.chapterList = (chapterList == null) ? new ArrayList<Object>() : chapterList;
	}

	@Override
	public int getCount() {
		return chapterList.size();
	}

	@Override
	public Object getItem(int position) {
		return chapterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> data = (HashMap<String, Object>) chapterList.get(position);

		TextView title = (convertView instanceof TextView) ? (TextView) convertView : new TextView(context);
		Object text = data.get("Title");
		title.setText(text == null ? "" : text.toString());
		title.setTextSize(20);
		title.setTextColor(Color.WHITE);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		// 依深度縮排
		title.setPadding(getDepth(data) * 20 + 10, 15, 0, 15);
		title.setTag(data);
		title.setOnClickListener(chapterClick);
		return title;
	}

	private int getDepth(HashMap<String, Object> data) {
		try {
			return Integer.parseInt(data.get("Depth").toString());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * DestinationPage is 1-based and jumpPage takes a 0-based index, so page 5 gives index 4;
	 * Index is used as it is. -1 when the entry has neither.
	 */
	private int getPageIndex(HashMap<String, Object> data) {
		try {
			if (data.containsKey("DestinationPage"))
				return Integer.parseInt(data.get("DestinationPage").toString()) - 1;
			if (data.containsKey("Index"))
				return Integer.parseInt(data.get("Index").toString());
		} catch (NumberFormatException e) {
			Log.e(DEV, "chapter page is not a number: " + e.toString());
		}
		return -1;
	}

	/**
	 * The chapters of a bookmark.xml, in document order: each Bookmark element is one chapter with
	 * its attributes (Title, DestinationPage or Index), the Bookmark elements inside it being its
	 * sub-chapters (Depth = how deep it is nested, 0 at the top). A missing or unreadable file
	 * gives none.
	 */
	public static ArrayList<Object> readChapterList(File xml) {
		final ArrayList<Object> chapters = new ArrayList<Object>();
		if (!xml.isFile())
			return chapters;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(xml, new DefaultHandler() {
				private int depth = 0;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					if (!qName.equals("Bookmark"))
						return;
					HashMap<String, Object> chapter = new HashMap<String, Object>();
					for (int i = 0; i < atts.getLength(); i++)
						chapter.put(atts.getQName(i), atts.getValue(i));
					chapter.put("Depth", String.valueOf(depth++));
					chapters.add(chapter);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					if (qName.equals("Bookmark"))
						depth--;
				}
			});
		} catch (Exception e) {
			Log.e("ChapterMenuAdapter", "readChapterList " + e.toString());
		}
		return chapters;
	}
}
