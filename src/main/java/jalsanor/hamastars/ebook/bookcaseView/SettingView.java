/*
 * Builds the panel once in the constructor and keeps it GONE over the bookcase until the Setup
 * listener shows it. setup and setupData are static, so the first SettingView reads the file and
 * every later one edits that same object. show() copies the saved values into the controls on each
 * opening, so Cancel only hides the panel and unsaved changes are dropped next time. OK runs
 * save() and then hide(). setParentLayout must be called for the panel to appear at all, and
 * paseFliperBookCase for a save to reach the bookcase at once.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 書櫃設定
 *
 * The bookcase settings panel, opened and closed with the listener Setup:
 * <ul>
 * <li>page-turn effect of the reader (SetupData.bookFlipperEffectDefaultEnable: on = the
 * page-curl effect, off = smooth turning; Config.showPageTurnEffect / PageTurnEffectSmooth);</li>
 * <li>the view the bookcase opens with (SetupData.BookCaseCategoryState: 1 = shelves,
 * 0 = list);</li>
 * <li>the bookcase style (SetupData.bookCaseBackgroundStyle and the preference
 * bookCaseBackgroundStyle: the images drawable/bookcaseBg/type&lt;N&gt; in the assets).</li>
 * </ul>
 * OK saves the settings in SetupData.dat (SetupFile) and applies them to the bookcase at once.
 */
public class SettingView extends RelativeLayout {
	/**
	 * Tag of this class's log messages.
	 */
	String DEV = "SettingView";

	/** reads and writes SetupData.dat */
	public static SetupFile setup = null;
	/** the settings read from SetupData.dat */
	public static SetupFile.SetupData setupData = null;

	private Context context;
	private RelativeLayout parentLayout = null;
	private FliperBookCase fliperBookCase = null;
	private int screenWidth = 0, screenHeight = 0;

	private ScrollView scrollView;
	private LinearLayout panel;
	private CheckBox pageTurnEffectBox;
	private RadioGroup defaultViewGroup;
	private RadioGroup styleGroup;
	/**
	 * Style numbers found in the assets, in ascending order; they are also the tags of the style
	 * radio buttons.
	 */
	private ArrayList<Integer> styles = new ArrayList<Integer>();

	/** opens the panel, or closes it when it is open */
	public View.OnClickListener Setup = new View.OnClickListener() {
		public void onClick(View v) {
			// A second tap on the same control closes the open panel.
			if (getVisibility() == View.VISIBLE)
				hide();
			else
				show();
		}
	};

	public SettingView(Context context) {
		super(context);
		this.context = context;
		// Each is created only while still null, so all instances share the first reading of
		// SetupData.dat.
		if (setup == null)
			setup = new SetupFile();
		if (setupData == null)
			setupData = setup.readFile();

		// Translucent black over the whole bookcase dims it while the panel is open.
		setBackgroundColor(Color.argb(0xa0, 0, 0, 0));
		setVisibility(View.GONE);
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// the bookcase behind does not react while the panel is open
				return true;
			}
		});
		buildPanel();
	}

	/** The layout the panel is shown in (the bookcase's main layout). */
	public void setParentLayout(RelativeLayout parent) {
		// With the same parent there is nothing to do, so the panel is not removed and added
		// again.
		if (parentLayout == parent)
			return;
		// A view can have only one parent, so the panel leaves its current one before joining the
		// new one; a null parent just detaches it.
		if (getParent() instanceof android.view.ViewGroup)
			((android.view.ViewGroup) getParent()).removeView(this);
		parentLayout = parent;
		// The panel fills the parent so its dim background and touch blocking cover everything.
		if (parent != null)
			parent.addView(this, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// Needs the ScrollView that buildPanel made in the constructor.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int maxWidth = (int) (420 * ratio);
		// The width is 90% of the screen, at most 420 scaled px: at ratio 2 and width 800,
		// min(840, 720) = 720. A width of 0 or less gives 840.
		params.width = (width > 0) ? Math.min(maxWidth, (int) (width * 0.9f)) : maxWidth;
		scrollView.setLayoutParams(params);
	}

	/** The bookcase the settings apply to. */
	public void paseFliperBookCase(FliperBookCase fliperBookCase) {
		this.fliperBookCase = fliperBookCase;
	}

	private void buildPanel() {
		float ratio = CheckDeviceLayout.scaledRatioByDpi();
		int padding = (int) (14 * ratio);

		scrollView = new ScrollView(context);
		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		panel.setPadding(padding, padding, padding, padding);
		// The panel sits in a ScrollView, centred in this overlay, so a tall panel on a short
		// screen can scroll.
		scrollView.addView(panel, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams((int) (420 * ratio),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(scrollView, scrollParams);

		TextView title = new TextView(context);
		title.setText(Utility.getString("bookcaseSetting", "書櫃設定"));
		title.setTextSize(22f);
		title.setTypeface(null, Typeface.BOLD);
		title.setTextColor(Color.BLACK);
		title.setGravity(Gravity.CENTER);
		panel.addView(title);

		pageTurnEffectBox = new CheckBox(context);
		pageTurnEffectBox.setText(Utility.getString("pageTurnEffect", "翻頁特效"));
		pageTurnEffectBox.setTextColor(Color.BLACK);
		panel.addView(pageTurnEffectBox);

		panel.addView(sectionTitle(Utility.getString("defaultBookcaseView", "書櫃預設顯示")));
		defaultViewGroup = new RadioGroup(context);
		defaultViewGroup.setOrientation(RadioGroup.HORIZONTAL);
		// Tags are the BookCaseCategoryState values the buttons stand for: 1 for shelves, 0 for
		// list.
		defaultViewGroup.addView(radioButton(Utility.getString("normalView", "書架"), 1));
		defaultViewGroup.addView(radioButton(Utility.getString("detailView", "清單"), 0));
		panel.addView(defaultViewGroup);

		findStyles();
		// With no style folders the section is left out and styleGroup stays null; show and
		// checkedValue allow for that.
		if (styles.size() > 0) {
			panel.addView(sectionTitle(Utility.getString("bookcaseStyle", "書櫃樣式")));
			styleGroup = new RadioGroup(context);
			styleGroup.setOrientation(RadioGroup.VERTICAL);
			for (int style : styles) {
				LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				// The tag is the style number that save writes to bookCaseBackgroundStyle.
				RadioButton button = radioButton(Utility.getString("bookcaseStyle", "書櫃樣式") + " " + style, style);
				styleGroup.addView(button);
				// The preview is an ImageView inside the RadioGroup, under its button. check skips
				// it because it is not a RadioButton, and a missing image just leaves the preview
				// out.
				Bitmap preview = LoadAssetsImage.loadBitmap("bookcaseBg" + File.separator + "type" + style + File.separator + "bar.jpg");
				if (preview != null) {
					ImageView previewView = new ImageView(context);
					previewView.setScaleType(ImageView.ScaleType.FIT_XY);
					previewView.setImageDrawable(new BitmapDrawable(getResources(), preview));
					RadioGroup.LayoutParams previewParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
							(int) (24 * ratio));
					styleGroup.addView(previewView, previewParams);
				}
			}
			panel.addView(styleGroup);
		}

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setPadding(0, padding, 0, 0);
		Button cancelButton = new Button(context);
		cancelButton.setText(Utility.getString("cancelMsg", "取消"));
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
		Button okButton = new Button(context);
		okButton.setText(Utility.getString("okMsg", "確定"));
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				save();
				hide();
			}
		});
		// Weight 1 with width 0 gives each button half the row.
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		panel.addView(buttons);
	}

	private TextView sectionTitle(String text) {
		TextView title = new TextView(context);
		title.setText(text);
		title.setTextSize(16f);
		title.setTextColor(Color.DKGRAY);
		title.setPadding(0, (int) (10 * CheckDeviceLayout.scaledRatioByDpi()), 0, 0);
		return title;
	}

	private RadioButton radioButton(String text, int value) {
		RadioButton button = new RadioButton(context);
		button.setText(text);
		button.setTextColor(Color.BLACK);
		// check and checkedValue find the value through the tag; RadioGroup selects by id, hence
		// the generated id.
		button.setTag(value);
		button.setId(View.generateViewId());
		return button;
	}

	/** The style numbers N of the folders drawable/bookcaseBg/typeN in the assets. */
	private void findStyles() {
		// Cleared first, so a repeated call does not list a style twice.
		styles.clear();
		if (Config.assetManager == null)
			return;
		try {
			String[] folders = Config.assetManager.list("drawable" + File.separator + "bookcaseBg");
			if (folders == null)
				return;
			for (String folder : folders) {
				// The number after "type" is the style: "type3" gives 3, while a name such as
				// "typeA" fails to parse and is skipped.
				if (!folder.startsWith("type"))
					continue;
				try {
					styles.add(Integer.parseInt(folder.substring(4)));
				} catch (NumberFormatException e) {
				}
			}
			// Ascending order fixes the order of the radio buttons.
			Collections.sort(styles);
		} catch (IOException e) {
			DebugMessage.errorLog(DEV, "findStyles", "IOException: " + e.toString());
		}
	}

	private void show() {
		// the panel shows the settings as they are saved
		pageTurnEffectBox.setChecked(setupData.bookFlipperEffectDefaultEnable);
		// Any state other than 0 is shown as shelves.
		check(defaultViewGroup, setupData.BookCaseCategoryState == 0 ? 0 : 1);
		if (styleGroup != null) {
			// The preference is read first; the value from SetupData.dat is the fallback when the
			// preference is missing.
			int style = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE)
					.getInt("bookCaseBackgroundStyle", setupData.bookCaseBackgroundStyle);
			// When no button carries the saved number, the previous selection stays.
			check(styleGroup, style);
		}
		setVisibility(View.VISIBLE);
		// Raises the panel above views added to the parent after it.
		bringToFront();
	}

	private void hide() {
		setVisibility(View.GONE);
	}

	private void check(RadioGroup group, int value) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// value is boxed so that equals compares it with the Integer tag; the first matching
			// button wins.
			if (child instanceof RadioButton && Integer.valueOf(value).equals(child.getTag())) {
				group.check(child.getId());
				return;
			}
		}
	}

	private int checkedValue(RadioGroup group, int defaultValue) {
		// With nothing checked the id is -1 and findViewById finds no view, so the default is
		// returned. A null group also returns the default, which keeps the stored value.
		View checked = (group == null) ? null : group.findViewById(group.getCheckedRadioButtonId());
		if (checked != null && checked.getTag() instanceof Integer)
			return (Integer) checked.getTag();
		return defaultValue;
	}

	/**
	 * Saves the settings and applies them to the reader settings and to the bookcase.
	 */
	private void save() {
		setupData.bookFlipperEffectDefaultEnable = pageTurnEffectBox.isChecked();
		setupData.BookCaseCategoryState = checkedValue(defaultViewGroup, setupData.BookCaseCategoryState);
		setupData.bookCaseBackgroundStyle = checkedValue(styleGroup, setupData.bookCaseBackgroundStyle);
		setup.saveFile(setupData);

		SharedPreferences.Editor editor = context.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit();
		// The style also goes into the shared preference that show reads first, so both places
		// hold the same number.
		editor.putInt("bookCaseBackgroundStyle", setupData.bookCaseBackgroundStyle);
		// commit writes synchronously on this thread.
		editor.commit();

		// The two reader flags are always opposite: with the effect on, pages curl and are not
		// smooth; with it off, pages turn smoothly without the effect.
		if (setupData.bookFlipperEffectDefaultEnable) {
			Config.PageTurnEffectSmooth = false;
			Config.showPageTurnEffect = true;
		} else {
			Config.PageTurnEffectSmooth = true;
			Config.showPageTurnEffect = false;
		}
		Config.BookCaseCategoryState = setupData.BookCaseCategoryState;

		// Without a bookcase set by paseFliperBookCase, the settings are saved but not applied to
		// any bookcase now.
		if (fliperBookCase != null) {
			fliperBookCase.categoryState = setupData.BookCaseCategoryState;
			// categoryState is set before setCategoryView so the bookcase switches to the chosen
			// view; changeBackgroundType follows for the style.
			fliperBookCase.setCategoryView();
			fliperBookCase.changeBackgroundType();
		}
	}
}
