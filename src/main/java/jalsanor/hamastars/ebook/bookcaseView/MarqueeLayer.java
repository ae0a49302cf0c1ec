package jalsanor.hamastars.ebook.bookcaseView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 跑馬燈
 *
 * A row over the shelves (Config.isMarqueeEnable) in which a line of text runs from right to
 * left: the bookcase's name and the names of its books (or the text "marqueeMsg" of the string
 * table when there is one). Its background is the bar image of the bookcase style chosen in the
 * settings.
 */
public class MarqueeLayer extends RelativeLayout {
	String DEV = "MarqueeLayer";

	private TextView marqueeText;
	private RelativeLayout.LayoutParams layoutParams;

	public MarqueeLayer(Context context) {
		super(context);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(layoutParams);
		setBackgroundColor(Color.rgb(0x40, 0x40, 0x40));

		marqueeText = new TextView(context);
		marqueeText.setSingleLine(true);
		marqueeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		marqueeText.setMarqueeRepeatLimit(-1);
		marqueeText.setHorizontallyScrolling(true);
		marqueeText.setTextColor(Color.WHITE);
		marqueeText.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(marqueeText, textParams);
	}

	/**
	 * Size of the row; the text size follows its height.
	 */
	public void initial(int width, int height, float scaledRatio) {
		layoutParams.width = width;
		layoutParams.height = height;
		setLayoutParams(layoutParams);
		int padding = (int) (10 * scaledRatio);
		marqueeText.setPadding(padding, 0, padding, 0);
		// about half the row, in pixels
		marqueeText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, height * 0.45f);
		marqueeText.setText(buildText());
		// a marquee runs only while its view is selected
		marqueeText.setSelected(true);
		changeBackgroundType();
	}

	public void setPosition(int left, int top) {
		layoutParams.leftMargin = left;
		layoutParams.topMargin = top;
		setLayoutParams(layoutParams);
	}

	/**
	 * Takes the bar image of the bookcase style (preference bookCaseBackgroundStyle); without the
	 * style images the plain background stays.
	 */
	public void changeBackgroundType() {
		try {
			// The stream is opened only to see whether the style images exist. Without type1's bar
			// the plain grey background stays.
			Config.assetManager.open("drawable" + File.separator + "bookcaseBg" + File.separator + "type1" + File.separator + "bar.jpg").close();
		} catch (IOException e) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		SharedPreferences sp = getContext().getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE);
		// Without the preference, style 1 is used.
		int style = sp.getInt("bookCaseBackgroundStyle", 1);
		Bitmap bar = LoadAssetsImage.loadBitmap("bookcaseBg" + File.separator + "type" + style + File.separator + "bar.jpg");
		if (bar != null)
			setBackground(new BitmapDrawable(getResources(), bar));
	}

	private String buildText() {
		String message = Utility.getString("marqueeMsg", "");
		// A text in the string table replaces the built line entirely.
		if (!message.equals(""))
			return message;
		StringBuilder text = new StringBuilder();
		if (GlobalSetting.bookCaseTitleName != null)
			text.append(GlobalSetting.bookCaseTitleName);
		if (FliperBookCase.bookList != null) {
			for (int i = 0; i < FliperBookCase.bookList.BookNumber(); i++) {
				BookXmlData book = FliperBookCase.bookList.getBook(i);
				// Books without a name are left out.
				if (book == null || book.BookName == null || book.BookName.equals(""))
					continue;
				// Two ideographic spaces separate the entries, with none before the first.
				if (text.length() > 0)
					text.append("\u3000\u3000");
				text.append(book.BookName);
			}
		}
		return text.toString();
	}
}
