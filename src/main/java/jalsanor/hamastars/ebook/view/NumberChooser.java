/*
 * Builds a full-screen number-picker dialog: the user enters a start and end number, then either
 * picks a group count to split the whole range into randomly filled groups, or picks an amount to
 * draw random numbers from the range. The constructor creates the widgets through build, which
 * wires the listeners and then calls setSize to lay everything out against the dialog's size.
 * startButtonClick validates the range, fills the shared unselectedNumber pool and locks the
 * inputs through isSelecting. In amount mode, later clicks keep drawing from that pool until it is
 * empty. reset, run from show and from the reset button, unlocks the inputs and clears the fields
 * so the next start click builds a fresh pool.
 */
package jalsanor.hamastars.ebook.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

public class NumberChooser extends RelativeLayout {
	
	@SuppressWarnings("unused")
	private final String TAG = "NumberChooser";
	
	private Context context;
	/**
	 * Two factors from CheckDeviceLayout.scaledRatioOfView: index 0 scales text sizes and index 1
	 * scales widths, heights and margins in setSize.
	 */
	private float[] scaleRatio;
	
	private BasicDialogView dialogView = null;
	private LinearLayout contentLayout = null;
	private TextView descriptionText = null;
	private RangeView rangeView = null;
	private TextView startNumberText = null;
	private CustomEditText startNumberEditText = null;
	private TextView endNumberText = null;
	private CustomEditText endNumberEditText = null;
	private RelativeLayout groupLayout = null;
	private TextView groupTextView = null;
	private Spinner groupSpinner = null;
	private TextView numberTextView = null;
	private Spinner numberSpinner = null;
	private BlackTextButton startButton = null;
	private BlackTextButton resetButton = null;
	private View seperateLine = null;
	private CustomEditText resultTextView = null;
	private AlertDialog.Builder errorAlert = null;
	
	/**
	 * Pool of numbers not yet drawn. It is filled from start to end on the first valid start click
	 * and drained by random removal, so no number is drawn twice before the pool is rebuilt.
	 */
	private List<Integer> unselectedNumber = null;
	/**
	 * True between a valid start click and reset. While true the range fields and both spinners
	 * stay disabled, and start clicks reuse the existing pool instead of rebuilding it.
	 */
	private boolean isSelecting = false;
	/**
	 * Remembers the watcher installed by setEditTextRange for each field, so a repeat call
	 * replaces it rather than stacking a second one.
	 */
	private Map<CustomEditText, TextWatcher> mEdtWatcherMap = new HashMap<CustomEditText, TextWatcher>();
	
	//set size
	private float textSize = 20f;
	/**
	 * Base button width handed to both buttons before they are scaled.
	 */
	private int buttonWidth = 70;
	private int editTextWidth = 200;
	private int margin = 5;
	private int objectHeight = 30;

	public NumberChooser(Context context) {
		super(context); this.context = context;
		this.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// Provisional ratio; setSize recomputes it from the dialog's own width and height.
		scaleRatio = CheckDeviceLayout.scaledRatioOfView(1f, 1f, Config.ScreenWidth, Config.ScreenHeight);
		
		// One builder is reused for every error; showErrorAlert sets its title and message and
		// shows a new dialog from it each time.
		errorAlert = new AlertDialog.Builder(context);
		errorAlert.setNegativeButton("確定", null);
		
		unselectedNumber = new ArrayList<Integer>();
		
		build();
	}
	
	public void build() {
		dialogView = new BasicDialogView(context);
		dialogView.setTitle("選號器");
		RelativeLayout.LayoutParams dialogViewLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		dialogView.setDialogGravity(Gravity.CENTER);
		this.addView(dialogView, dialogViewLp);
		
		//set content
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		dialogView.getContent().addView(contentLayout, contentLp);
		
		//set description
		descriptionText = new TextView(context);
		descriptionText.setGravity(Gravity.CENTER);
		descriptionText.setTextColor(Color.BLACK);
		descriptionText.setText("請設定開始號碼、結束號碼與所需的號碼個數");
		contentLayout.addView(descriptionText);
		
		//set range
		rangeView = new RangeView(context);
		contentLayout.addView(rangeView);
		
		startNumberText = new TextView(context);
		startNumberText.setGravity(Gravity.CENTER_VERTICAL);
		startNumberText.setTextColor(Color.BLACK);
		startNumberText.setText("開始號碼 ");
		rangeView.baseLayout.addView(startNumberText);
		
		startNumberEditText = new CustomEditText(context);
		startNumberEditText.setTextColor(Color.BLACK);
		startNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		setEditTextRange(startNumberEditText, 1, 1000);
		rangeView.baseLayout.addView(startNumberEditText);
		
		endNumberText = new TextView(context);
		endNumberText.setGravity(Gravity.CENTER_VERTICAL);
		endNumberText.setTextColor(Color.BLACK);
		endNumberText.setText(" ～ 結束號碼 ");
		rangeView.baseLayout.addView(endNumberText);
		
		endNumberEditText = new CustomEditText(context);
		endNumberEditText.setTextColor(Color.BLACK);
		endNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		setEditTextRange(endNumberEditText, 1, 1000);
		rangeView.baseLayout.addView(endNumberEditText);
		
		//set group
		groupLayout = new RelativeLayout(context);
		contentLayout.addView(groupLayout);
		
		LinearLayout linearLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams linearLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		linearLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		groupLayout.addView(linearLayout, linearLp);
		
		groupTextView = new TextView(context);
		groupTextView.setTextColor(Color.BLACK);
		groupTextView.setText("分組設定");
		
		linearLayout.addView(groupTextView);
		
		groupSpinner = new Spinner(context);
		// Position 0 is the blank entry meaning no grouping; position n (1 to 17) is read directly
		// as the group count in startButtonClick.
		String[] groupAry = new String[]{"", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
				android.R.layout.simple_spinner_dropdown_item, groupAry);
		groupSpinner.setAdapter(adapter);
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking a group count clears the amount spinner so only one mode is active.
				// Setting the other spinner to 0 does not bounce back, because each listener
				// ignores position 0.
				if(position != 0) {
					numberSpinner.setSelection(0);
				}
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		linearLayout.addView(groupSpinner);
		
		numberTextView = new TextView(context);
		numberTextView.setTextColor(Color.BLACK);
		numberTextView.setText("號碼個數");
		linearLayout.addView(numberTextView);
		
		numberSpinner = new Spinner(context);
		// Position n (1 to 10) is the amount of numbers drawn per start click; position 0 draws
		// nothing.
		String[] numberAry = new String[]{"", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10"};
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, 
				android.R.layout.simple_spinner_dropdown_item, numberAry);
		numberSpinner.setAdapter(adapter2);
		numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position != 0) { groupSpinner.setSelection(0); }
			}
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
		linearLayout.addView(numberSpinner);
		
		startButton = new BlackTextButton(context, "開始");
		startButton.setButtonWidth(buttonWidth);
		startButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		linearLayout.addView(startButton);
		resetButton = new BlackTextButton(context, "重置");
		resetButton.setButtonWidth(buttonWidth);
		resetButton.setParentBoundedSize(Config.ScreenWidth, Config.ScreenHeight);
		linearLayout.addView(resetButton);
		
		//seperate line
		seperateLine = new View(context);
		seperateLine.setBackgroundColor(Color.BLACK);
		contentLayout.addView(seperateLine);
		
		resultTextView = new CustomEditText(context);
		resultTextView.setGravity(Gravity.TOP);
		contentLayout.addView(resultTextView);
		
		FrameLayout frameLayout = new FrameLayout(context);
		LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.addView(frameLayout, frameLp);
		
		LinearLayout linearLayout2 = new LinearLayout(context);
		FrameLayout.LayoutParams linearLp2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT);
		linearLp2.gravity = Gravity.CENTER;
		frameLayout.addView(linearLayout2, linearLp2);
		
		// The buttons are sized and the dialog's unscaled size is calculated before its width and
		// height are handed to the buttons and read again in setSize.
		resetButton.setSize();
		startButton.setSize();
		dialogView.calculateNonScaledSize();
		startButton.setParentSize(dialogView.getDialogWidth(), dialogView.getDialogHeight());
		resetButton.setParentSize(dialogView.getDialogWidth(), dialogView.getDialogHeight());
		
		setSize();
		
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startButtonClick();
			}
		});
		
		resetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
		
		dialogView.closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}
	
	/**
	 * Watches edits and, when the text parses to a value above max, replaces it with max and shows
	 * an error; typing 1005 with max 1000 leaves 1000 in the field. The setText inside the
	 * listener fires it again, but 1000 is not above max, so it stops there. Empty text is
	 * skipped, and text that does not parse as an int stays as typed because the exception is
	 * swallowed.
	 */
	private void setEditTextRange(final CustomEditText editText, final int min, final int max) {
		
		// Drop any earlier watcher for this field before adding the new one.
		TextWatcher existingWatcher = mEdtWatcherMap.get(editText);
		if (existingWatcher != null)
			editText.removeTextChangedListener(existingWatcher);
		
		TextWatcher watcher = new TextWatcher() {
		      public void afterTextChanged(Editable editText) {}
		      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		      public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	  if (!s.toString().isEmpty())
			        try {
			         if (Integer.valueOf(s.toString()) > max) {
			        	 editText.setText(max + "");
			        	 showErrorAlert("錯誤", "號碼過大，請輸入" + max + "以內");
			         } 
			        } catch (Exception e) {}
		      }
		    };
		editText.addTextChangedListener(watcher);
	    mEdtWatcherMap.put(editText, watcher);
	}
	
	/**
	 * Returns false when validation fails or, in amount mode, when the pool is already empty;
	 * otherwise it returns true. In group mode the first click builds and shows all groups at
	 * once. Because the group spinner is disabled afterwards, further clicks skip both branches
	 * and just return true.
	 */
	public boolean startButtonClick() {
		
		// Only the first click after reset validates the input and builds the pool.
		if(!isSelecting) {
			
			int startNumber = 0, endNumber = 0;

			try {
				// Empty or non-numeric text throws NumberFormatException and lands in the catch,
				// which shows an error.
				startNumber = Integer.parseInt(startNumberEditText.getText().toString());
				if(startNumber <= 0) {
					showErrorAlert("錯誤", "開始號碼必須大於0");
					return false;
				}
			} catch(Exception e) {
				showErrorAlert("錯誤", "開始號碼有誤");
				return false;
			}
			
			try {
				endNumber = Integer.parseInt(endNumberEditText.getText().toString());
				if(endNumber <= 0) {
					showErrorAlert("錯誤", "結束號碼必須大於0");
					return false;
				}
			} catch(Exception e) {
				showErrorAlert("錯誤", "結束號碼有誤");
				return false;
			}
			
			// Equal bounds are rejected too, so the range always holds at least two numbers.
			if(startNumber >= endNumber) {
				showErrorAlert("錯誤", "起始號碼必需小於結束號碼");
				return false;
			}
			
			isSelecting = true;
			
			startNumberEditText.setEnabled(false);
			endNumberEditText.setEnabled(false);
			groupSpinner.setEnabled(false);
			numberSpinner.setEnabled(false);
			
			//create numbers
			unselectedNumber.clear();
			// Inclusive range: start 3 and end 7 give five numbers.
			for(int mmm = startNumber; mmm <= endNumber; mmm++) {
				unselectedNumber.add(mmm);
			}
			
			//set if group
			if(groupSpinner.getSelectedItemPosition() > 0) {
				
				int groupAmount = groupSpinner.getSelectedItemPosition();
				// Integer division gives the base group size, and the first groupRemains groups
				// take one extra. For 10 numbers in 3 groups the base is 3 and the remainder 1, so
				// the groups hold 4, 3 and 3. With fewer numbers than groups the base is 0 and
				// each number forms its own group, so fewer groups are produced than were chosen.
				int eachGroupAmount = (int) Math.floor(unselectedNumber.size() / groupAmount);
				int groupRemains = unselectedNumber.size() - (groupAmount * eachGroupAmount);
				int startRemainGroup = (groupRemains > 0)? eachGroupAmount + 1 : eachGroupAmount;
				
				Map<Integer, List<Integer>> groupMap = new HashMap<Integer, List<Integer>>();
				int currentGroup = 0;
				// Each pass removes amount numbers at random positions from the pool. The sizes
				// above add up to the range length, so the loop ends exactly when the pool is
				// empty.
				while(unselectedNumber.size() > 0) {
					int amount = (currentGroup < groupRemains)? startRemainGroup : eachGroupAmount;
					List<Integer> l = new ArrayList<Integer>();
					for(int p = 0; p < amount; p++) {
						int rand = (int) Math.floor((Math.random() * unselectedNumber.size()));
						int selectedNumber = unselectedNumber.get(rand);
						unselectedNumber.remove(rand);
						l.add(selectedNumber);
					}
					groupMap.put(currentGroup, l);
					currentGroup++;
				}
				
				String result = "";
				
				// Groups are keyed from 0 upwards, so iterating by index prints them in order.
				for(int i = 0; i < groupMap.size(); i++) {
					List<Integer> list = groupMap.get(i);
					List<Integer> tmpList = new ArrayList<Integer>();
					// Insertion sort into tmpList: each later value is inserted before the first
					// larger element, or appended when no element is larger. For example 7, 2, 9
					// becomes [7], then [2, 7], then [2, 7, 9]. Every group holds at least one
					// number, so get(0) has an element.
					tmpList.add(list.get(0));
					
					for(int ii = 1; ii < list.size(); ii++) {
						
						for(int iii = 0; iii < tmpList.size(); iii++) {
							
							if(list.get(ii).intValue() < tmpList.get(iii)) {
								
								tmpList.add(iii, list.get(ii));
								break;
							} else if(iii == tmpList.size() - 1) {
								
								tmpList.add(list.get(ii));
								break;
							}
						}
					}
					
					for(int k = 0; k < tmpList.size(); k++) {
						// The first number of each group is preceded by a label with the group's
						// ordinal in Chinese numerals; indexes up to 17 are covered, matching the
						// 17 choices of the group spinner.
						if(k == 0) {
							result += "第" + 
									((i == 0)? "一" : (i == 1)? "二" : (i == 2)? "三" : (i == 3)? "四" : (i == 4)? "五" : (i == 5)? "六" : 
									(i == 6)? "七" : (i == 7)? "八" : (i == 8)? "九" : (i == 9)? "十" : (i == 10)? "十一" : (i == 11)? "十二" : 
									(i == 12)? "十三" : (i == 13)? "十四" : (i == 14)? "十五" : (i == 15)? "十六" : (i == 16)? "十七" : (i == 17)? "十八" : "") +
									"組 ";
						}
						result += tmpList.get(k);
						if(k < tmpList.size() - 1) {
							result += ", ";
						}
					}
					// Groups are separated by newlines and numbers by commas.
					if(i < groupMap.size() - 1) {
						result += "\n";
					}
				}
				
				resultTextView.setText(result);
			}
		}
		
		// Amount mode runs on the first click, right after the pool is built, and on every later
		// click, each time drawing from what is left.
		if(groupSpinner.getSelectedItemPosition() == 0) {
			
			boolean hasUnchosenNumber = (unselectedNumber.size() > 0);
			if(isSelecting && hasUnchosenNumber) {
				List<Integer> selectedNumber = new ArrayList<Integer>();
				
				// Draws the chosen amount, capped by what remains. With 5 left and amount 3, the
				// next click draws 3 and the one after draws 2. After that the pool is empty and
				// the method returns false.
				for(int j = 0, numberAmount = Math.min(numberSpinner.getSelectedItemPosition(), unselectedNumber.size()); 
						j < numberAmount; j++) {
					int rand = (int) Math.floor((Math.random() * unselectedNumber.size()));
					selectedNumber.add(unselectedNumber.get(rand));
					unselectedNumber.remove(rand);
				}
				
				// Same insertion sort as in group mode. The guard matters because amount 0 draws
				// nothing, which leaves the list empty and gives an empty result.
				List<Integer> tmpList = new ArrayList<Integer>();
				// no amount chosen leaves the selection empty
				if(!selectedNumber.isEmpty()) {
					tmpList.add(selectedNumber.get(0));
				}
				
				for(int j = 1; j < selectedNumber.size(); j++) {
					
					for(int k = 0; k < tmpList.size(); k++) {
						
						if(selectedNumber.get(j).intValue() < tmpList.get(k)) {
							
							tmpList.add(k, selectedNumber.get(j));
							break;
						} else if(k == tmpList.size() - 1) {
							
							tmpList.add(selectedNumber.get(j));
							break;
						}
					}
				}
				
				String resultString = "";
				
				for(int i = 0; i < tmpList.size(); i++) {
					if(tmpList.get(i) == -1) {
						resultString += "無號碼";
					} else {
						resultString += tmpList.get(i);
					}
					
					
					if(i < tmpList.size() - 1) {
						resultString += ", ";
					}
				}
				
				// Replaces rather than appends, so only the latest draw is shown.
				resultTextView.setText(resultString);
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Sizes every child from fixed base dimensions scaled by the ratio of the dialog's size to the
	 * screen; a base width of 440 becomes 440 * scaleRatio[1] pixels. The ratio comes from
	 * getDialogWidth and getDialogHeight, so build calls this only after calculateNonScaledSize.
	 */
	public void setSize() {
		scaleRatio = CheckDeviceLayout.scaledRatioOfView(	dialogView.getDialogWidth(), 
															dialogView.getDialogHeight(), 
															Config.ScreenWidth, 
															Config.ScreenHeight);
		
		//description
		descriptionText.setTextSize(textSize * scaleRatio[0]);
		LinearLayout.LayoutParams descriptionLp = new LinearLayout.LayoutParams(
				(int) (440 * scaleRatio[1]), 
				(int) (35 * scaleRatio[1]));
		descriptionLp.bottomMargin = (int) (margin * scaleRatio[1]);
		descriptionText.setLayoutParams(descriptionLp);
		
		//range
		startNumberText.setTextSize(textSize * scaleRatio[0]);
		LinearLayout.LayoutParams startNumberTextLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				(int) (35 * scaleRatio[1]));
		startNumberTextLp.gravity = Gravity.CENTER_VERTICAL;
		startNumberText.setLayoutParams(startNumberTextLp);
		
		startNumberEditText.setTextSize(textSize * scaleRatio[0]);
		LinearLayout.LayoutParams startNumberEditTextLp = new LinearLayout.LayoutParams(
				(int) (65 * scaleRatio[1]), 
				(int) (35 * scaleRatio[1]));
		startNumberEditTextLp.gravity = Gravity.CENTER_VERTICAL;
		startNumberEditText.setLayoutParams(startNumberEditTextLp);
		
		endNumberText.setTextSize(textSize * scaleRatio[0]);
		LinearLayout.LayoutParams endNumberTextLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				(int) (35 * scaleRatio[1]));
		endNumberTextLp.gravity = Gravity.CENTER_VERTICAL;
		endNumberText.setLayoutParams(endNumberTextLp);
		
		endNumberEditText.setTextSize(textSize * scaleRatio[0]);
		LinearLayout.LayoutParams endNumberEditTextLp = new LinearLayout.LayoutParams(
				(int) (65 * scaleRatio[1]), 
				(int) (35 * scaleRatio[1]));
		endNumberEditTextLp.gravity = Gravity.CENTER_VERTICAL;
		endNumberEditText.setLayoutParams(endNumberEditTextLp);
		
		// Measuring with unspecified specs gives the row's natural height. Ten scaled pixels are
		// added to it so the rounded background reaches past the fields.
		rangeView.measure(0, 0);
		LinearLayout.LayoutParams rangeLp = new LinearLayout.LayoutParams(
				(int) (440 * scaleRatio[1]), 
				rangeView.getMeasuredHeight() + (int) (10 * scaleRatio[1]));
		rangeLp.bottomMargin = (int) (margin * scaleRatio[1]);
		rangeView.setLayoutParams(rangeLp);
		rangeView.requestLayout();
		// Runs after setLayoutParams because RangeView.draw takes the shape's bounds from these
		// layout params.
		rangeView.draw();
		
		//group
		LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(
				(int) (440 * scaleRatio[1]), 
				(int) (35 * scaleRatio[1]));
		groupLp.bottomMargin = (int) (margin * scaleRatio[1]);
		groupLayout.setLayoutParams(groupLp);
		
		groupTextView.setTextSize(textSize * scaleRatio[0]);
		numberTextView.setTextSize(textSize * scaleRatio[0]);
		
		//seperate line
		LinearLayout.LayoutParams speratorLp = new LinearLayout.LayoutParams(
				(int) (440 * scaleRatio[1]), 
				(int) (2 * scaleRatio[1]));
		speratorLp.bottomMargin = (int) (margin * scaleRatio[1]);
		seperateLine.setLayoutParams(speratorLp);
		
		//result
		resultTextView.setTextSize(textSize * scaleRatio[0]);
		LinearLayout.LayoutParams resultLp = new LinearLayout.LayoutParams(
				(int) (440 * scaleRatio[1]), 
				(int) (110 * scaleRatio[1]));
		resultLp.bottomMargin = (int) (margin * scaleRatio[1]);
		resultTextView.setLayoutParams(resultLp);
		
		// The buttons and the dialog are resized after the content, once the new ratio is in
		// place.
		startButton.setSize();
		resetButton.setSize();
		dialogView.setSize();
	}
	
	/**
	 * Each show starts from a cleared state through reset, and bringToFront keeps the panel above
	 * its siblings.
	 */
	public void show() {
		this.setVisibility(VISIBLE);
		this.bringToFront();
		
		reset();
	}
	
	/*
	 * dismiss widgets
	 */
	public void hide() {
		// Hiding keeps the current fields and pool; they are cleared on the next show.
		this.setVisibility(GONE);
	}
	
	private void reset() {
		
		startNumberEditText.setEnabled(true);
		endNumberEditText.setEnabled(true);
		groupSpinner.setEnabled(true);
		numberSpinner.setEnabled(true);
		
		startNumberEditText.setText("");
		endNumberEditText.setText("");
		groupSpinner.setSelection(0);
		// The amount spinner defaults to position 1, one number per click, with grouping off.
		numberSpinner.setSelection(1);
		resultTextView.setText("");
		
		// With the flag cleared, the next start click validates again and rebuilds the pool.
		isSelecting = false;
	}
	
	private void showErrorAlert(String title, String message) {
		errorAlert.setTitle(title);
		errorAlert.setMessage(message);
		errorAlert.show();
	}
	
	/**
	 * Container for the range row that paints a light gray rounded rectangle behind its centered
	 * horizontal baseLayout.
	 */
	private class RangeView extends RelativeLayout {

		private LinearLayout baseLayout = null;
		private ShapeDrawable shapeDrawable = null;
		private float shapeRadius = 2f*3;
		
		public RangeView(Context c) {
			super(c);
			
			baseLayout = new LinearLayout(c);
			baseLayout.setOrientation(LinearLayout.HORIZONTAL);
			baseLayout.setGravity(Gravity.CENTER_VERTICAL);
			
			RelativeLayout.LayoutParams baseLayoutLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			baseLayoutLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			this.addView(baseLayout, baseLayoutLp);
			
			// Corner radius of 6, scaled by the density ratio from CheckDeviceLayout.
			shapeRadius *= CheckDeviceLayout.scaledRatioByDpi();
			// Eight equal radii give four identical round corners, and the null inset and inner
			// radii make the shape a filled rectangle.
			shapeDrawable = new ShapeDrawable(new RoundRectShape(
					new float[]{shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius}, null, null));
			shapeDrawable.getPaint().setColor(Color.LTGRAY);
			
		}
		
		/**
		 * Sets the shape's bounds to the width and height in the current layout params, so layout
		 * params must already be assigned.
		 */
		private void draw() {
			this.measure(0, 0);
			shapeDrawable.setBounds(0, 0, getLayoutParams().width, getLayoutParams().height);
			// A view group normally skips onDraw. Giving it any background, even a transparent
			// one, makes the framework call onDraw, which paints the shape.
			this.setBackgroundColor(Color.TRANSPARENT);
		}
		
		/**
		 * Paints the rounded rectangle before the children are drawn, so the fields sit on top of
		 * it.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			shapeDrawable.draw(canvas);
		}
	}
}
