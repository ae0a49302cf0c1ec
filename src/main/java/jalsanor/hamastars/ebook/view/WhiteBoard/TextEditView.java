/*
 * Builds a text-settings dialog that changes the size and colour of one EditTextObject, always
 * updating its editText and textText together. Three radio buttons set fixed sizes of 20, 50 or
 * 80, and five colour swatches set the colour, which is also shown in a preview square. All layout
 * is built once in the constructor inside a BasicDialogView. The close button only hides the view,
 * so show() can bring it back with the same selections.
 */
package jalsanor.hamastars.ebook.view.WhiteBoard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.view.BasicDialogView;

public class TextEditView extends RelativeLayout
{
    private final String TAG = "ClassProgressView";

    private TextEditView textEditView = null;

    private EditTextObject editTextObject = null;

    private BasicDialogView dialogView = null;
    private LinearLayout contentLayout = null;

    private TextView textSizeTextView = null;
    private RadioButton smallButton = null;
    private RadioButton middleButton = null;
    private RadioButton largeButton = null;
    private RadioGroup textSizeGroup = null;

    private TextView textColorTextView = null;
    private RelativeLayout textColorView = null;
    /**
     * Last chosen colour. It starts as the same black that the preview square is filled with, and
     * only ColorClick changes it.
     */
    private int textColor = Color.parseColor("#000000");

    private RelativeLayout color1 = null;
    private RelativeLayout color2 = null;
    private RelativeLayout color3 = null;
    private RelativeLayout color4 = null;
    private RelativeLayout color5 = null;

    private Context context = null;

    /**
     * editTextObject is not checked here, but every size and colour listener dereferences it on
     * each click, so it must be non-null.
     */
    public TextEditView(Context context, EditTextObject editTextObject)
    {
        super(context);

        this.editTextObject = editTextObject;

        textEditView = this;
        this.context = context;
        // Fills the whole parent, so the dialog centred by Gravity.CENTER is centred over the
        // parent's full area.
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dialogView = new BasicDialogView(context);
        dialogView.setTitle("文字設定");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        dialogView.setDialogGravity(Gravity.CENTER);
        this.addView(dialogView, layoutParams);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Rows are stacked top to bottom in this order: size row, colour label with preview, grey
        // divider, swatch row.
        dialogView.getContent().addView(contentLayout, layoutParams);

        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Sizes are base units times the DPI factor from CheckDeviceLayout, then truncated to
        // whole pixels. For example, 5 at a factor of 1.5 gives 7.5, stored as 7.
        linearLayoutParams.bottomMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
        linearLayoutParams.topMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(layout, linearLayoutParams);

        textSizeTextView = new TextView(context);
        textSizeTextView.setText("文字大小: ");
        textSizeTextView.setTextSize(23.0f);
        layout.addView(textSizeTextView);

        textSizeGroup = new RadioGroup(context);
        textSizeGroup.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(textSizeGroup);

        smallButton = new RadioButton(context);
        smallButton.setText("小");
        smallButton.setTextSize(23.0f);
        // Only the check mark is set here. No size is applied to editTextObject until a size
        // button is clicked.
        smallButton.setChecked(true);
        textSizeGroup.addView(smallButton);
        // Clicks are handled per button rather than through the group. Each listener sets the
        // check state of all three buttons itself.
        smallButton.setOnClickListener(smallClick);

        middleButton = new RadioButton(context);
        middleButton.setText("中");
        middleButton.setTextSize(23.0f);
        textSizeGroup.addView(middleButton);
        middleButton.setOnClickListener(middleClick);

        largeButton = new RadioButton(context);
        largeButton.setText("大");
        largeButton.setTextSize(23.0f);
        textSizeGroup.addView(largeButton);
        largeButton.setOnClickListener(largeClick);

        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(layout1);

        textColorTextView = new TextView(context);
        textColorTextView.setText("文字顏色: ");
        textColorTextView.setTextSize(23.0f);
        layout1.addView(textColorTextView);

        textColorView = new RelativeLayout(context);
        textColorView.setBackgroundColor(Color.BLACK);
        // Preview square, 40 units per side, that shows the current textColor.
        textColorView.setLayoutParams(new LinearLayout.LayoutParams((int) (40 * CheckDeviceLayout.scaledRatioByDpi()), (int) (40 * CheckDeviceLayout.scaledRatioByDpi())));
        layout1.addView(textColorView);

        View view = new View(context);
        view.setBackgroundColor(Color.GRAY);
        // Thin grey divider, 280 units wide and 2 units tall, with 5 units of space above and
        // below.
        linearLayoutParams = new LinearLayout.LayoutParams((int) (280 * CheckDeviceLayout.scaledRatioByDpi()), (int) (2 * CheckDeviceLayout.scaledRatioByDpi()));
        linearLayoutParams.topMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
        linearLayoutParams.bottomMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
        contentLayout.addView(view, linearLayoutParams);

        LinearLayout layout2 = new LinearLayout(context);
        linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.leftMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
        linearLayoutParams.bottomMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(layout2, linearLayoutParams);

        int leftMargin = (int) (5 * CheckDeviceLayout.scaledRatioByDpi());
        // Each swatch is a square 50 units per side. Every swatch after the first gets leftMargin
        // as its gap.
        int width = (int) (50 * CheckDeviceLayout.scaledRatioByDpi());

        color1 = new RelativeLayout(context);
        color1.setBackgroundColor(Color.parseColor("#000000"));
        linearLayoutParams = new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(width, width));
        // The tag holds the same hex string as the background. ColorClick parses it back, so every
        // swatch tag must be a valid colour string; otherwise Color.parseColor throws
        // IllegalArgumentException.
        color1.setTag("#000000");
        layout2.addView(color1, linearLayoutParams);
        color1.setOnClickListener(ColorClick);

        color2 = new RelativeLayout(context);
        color2.setBackgroundColor(Color.parseColor("#0d3487"));
        linearLayoutParams = new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(width, width));
        linearLayoutParams.leftMargin = leftMargin;
        color2.setTag("#0d3487");
        layout2.addView(color2, linearLayoutParams);
        color2.setOnClickListener(ColorClick);

        color3 = new RelativeLayout(context);
        color3.setBackgroundColor(Color.parseColor("#c61f19"));
        linearLayoutParams = new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(width, width));
        linearLayoutParams.leftMargin = leftMargin;
        color3.setTag("#c61f19");
        layout2.addView(color3, linearLayoutParams);
        color3.setOnClickListener(ColorClick);

        color4 = new RelativeLayout(context);
        color4.setBackgroundColor(Color.parseColor("#edd710"));
        linearLayoutParams = new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(width, width));
        linearLayoutParams.leftMargin = leftMargin;
        color4.setTag("#edd710");
        layout2.addView(color4, linearLayoutParams);
        color4.setOnClickListener(ColorClick);

        color5 = new RelativeLayout(context);
        color5.setBackgroundColor(Color.parseColor("#21c653"));
        linearLayoutParams = new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(width, width));
        linearLayoutParams.leftMargin = leftMargin;
        color5.setTag("#21c653");
        layout2.addView(color5, linearLayoutParams);
        color5.setOnClickListener(ColorClick);

        // Runs only after every row has been added to contentLayout.
        dialogView.calculateNonScaledSize();
        dialogView.setSize();

        // Closing only hides the view. It stays attached, and the chosen size and colour remain on
        // editTextObject.
        dialogView.closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                hide();
            }
        });
    }

    /**
     * bringToFront moves this view to the top of its parent's child order, so it draws over its
     * siblings.
     */
    public void show()
    {
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void hide()
    {
        // GONE, unlike INVISIBLE, also removes the view from layout, so it takes no space while
        // hidden.
        setVisibility(View.GONE);
    }

    /**
     * One listener shared by all five swatches. For example, clicking color3 parses its tag
     * "#c61f19", stores it in textColor, repaints the preview square with it, and applies it to
     * both editText and textText.
     */
    private OnClickListener ColorClick = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            String tag = arg0.getTag().toString();
            textColor = Color.parseColor(tag);
            textColorView.setBackgroundColor(textColor);

            editTextObject.editText.setTextColor(textColor);
            editTextObject.textText.setTextColor(textColor);
        }
    };

    private OnClickListener smallClick = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            // The small size is 20, passed unchanged to both text views. The middle and large
            // listeners do the same with 50 and 80.
            editTextObject.editText.setTextSize(20);
            editTextObject.textText.setTextSize(20);

            // All three check states are set explicitly, so exactly one size button shows as
            // checked after any size click.
            smallButton.setChecked(true);
            middleButton.setChecked(false);
            largeButton.setChecked(false);
        }
    };

    private OnClickListener middleClick = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            editTextObject.editText.setTextSize(50);
            editTextObject.textText.setTextSize(50);

            // Same pattern as smallClick: only the middle button is left checked.
            smallButton.setChecked(false);
            middleButton.setChecked(true);
            largeButton.setChecked(false);
        }
    };

    private OnClickListener largeClick = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            editTextObject.editText.setTextSize(80);
            editTextObject.textText.setTextSize(80);

            // Same pattern: only the large button is left checked.
            smallButton.setChecked(false);
            middleButton.setChecked(false);
            largeButton.setChecked(true);
        }
    };
}
