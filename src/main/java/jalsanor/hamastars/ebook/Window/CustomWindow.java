package jalsanor.hamastars.ebook.Window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;

/**
 * 自訂的彈出視窗
 *
 * A popup window drawn from nine pieces, like a nine-patch image: four corners, four edges and the
 * centre, which holds the caller's layout. setPand gives the width of the left and right edges and
 * the height of the top and bottom edges; setWindowSize the size of the whole window. The corner
 * and edge images are stretched to their pieces (the bookcase uses popWindow/pop01..pop09, without
 * pop05, which is the centre). A piece without an image is painted in a plain frame colour.
 * <p>
 * The window takes every touch that reaches it, so the screen behind it does not react while it
 * is open. The close button (setCloseButton) hides the window; showing it again is
 * setVisibility(VISIBLE).
 */
public class CustomWindow extends RelativeLayout {
	/**
	 * Indices into pieces. The centre is not in the array; it is centerContainer.
	 */
	String DEV = "CustomWindow";

	private static final int FRAME_COLOR = Color.rgb(0xE8, 0xE8, 0xE8);

	private static final int LEFT_TOP = 0, TOP = 1, RIGHT_TOP = 2, LEFT = 3, RIGHT = 4, LEFT_BOTTOM = 5, BOTTOM = 6, RIGHT_BOTTOM = 7;

	private int padLeft = 0, padTop = 0, padRight = 0, padBottom = 0;
	private int windowWidth = 0, windowHeight = 0;

	private ImageView[] pieces = new ImageView[8];
	private RelativeLayout centerContainer;
	private TextView closeButton = null;

	public CustomWindow(Context context) {
		super(context);
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		// The frame pieces are added first, so centerContainer and the close button, added later,
		// are drawn over them where they overlap.
		for (int i = 0; i < pieces.length; i++) {
			pieces[i] = new ImageView(context);
			pieces[i].setScaleType(ImageView.ScaleType.FIT_XY);
			pieces[i].setBackgroundColor(FRAME_COLOR);
			addView(pieces[i]);
		}

		centerContainer = new RelativeLayout(context);
		centerContainer.setBackgroundColor(Color.WHITE);
		addView(centerContainer);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// the screen behind the window does not get the touch
				return true;
			}
		});

		// Every piece gets layout params here, with zero size until setPand and setWindowSize give
		// real values.
		layoutPieces();
	}

	/**
	 * Widths of the left and right edges and heights of the top and bottom edges, in pixels.
	 */
	public void setPand(int left, int top, int right, int bottom) {
		// Negative widths are taken as 0.
		padLeft = Math.max(0, left);
		padTop = Math.max(0, top);
		padRight = Math.max(0, right);
		padBottom = Math.max(0, bottom);
		layoutPieces();
	}

	/**
	 * Size of the whole window, frame included.
	 */
	public void setWindowSize(int width, int height) {
		windowWidth = Math.max(0, width);
		windowHeight = Math.max(0, height);
		// The constructor set WRAP_CONTENT params; from here on the window has this fixed size.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		if (params == null)
			params = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
		params.width = windowWidth;
		params.height = windowHeight;
		setLayoutParams(params);
		layoutPieces();
	}

	public void setLeftTopBackGround(Bitmap bitmap) {
		setPieceImage(LEFT_TOP, bitmap);
	}

	public void setTopBackGround(Bitmap bitmap) {
		setPieceImage(TOP, bitmap);
	}

	public void setRightTopBackGround(Bitmap bitmap) {
		setPieceImage(RIGHT_TOP, bitmap);
	}

	public void setLeftBackGround(Bitmap bitmap) {
		setPieceImage(LEFT, bitmap);
	}

	public void setRightBackGround(Bitmap bitmap) {
		setPieceImage(RIGHT, bitmap);
	}

	public void setLeftBottomBackGround(Bitmap bitmap) {
		setPieceImage(LEFT_BOTTOM, bitmap);
	}

	public void setBottomBackGround(Bitmap bitmap) {
		setPieceImage(BOTTOM, bitmap);
	}

	public void setRightBottomBackGround(Bitmap bitmap) {
		setPieceImage(RIGHT_BOTTOM, bitmap);
	}

	/**
	 * Puts the layout into the centre of the window; it replaces the one set before.
	 */
	public void setCenterLayout(RelativeLayout layout) {
		centerContainer.removeAllViews();
		if (layout != null) {
			if (layout.getParent() instanceof android.view.ViewGroup)
				((android.view.ViewGroup) layout.getParent()).removeView(layout);
			centerContainer.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Adds the button in the top right corner that closes (hides) the window.
	 */
	public void setCloseButton() {
		if (closeButton == null) {
			closeButton = new TextView(getContext());
			closeButton.setText("\u2715");
			closeButton.setTextColor(Color.DKGRAY);
			closeButton.setTextSize(20f);
			closeButton.setGravity(Gravity.CENTER);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setVisibility(View.GONE);
				}
			});
			addView(closeButton);
		}
		layoutPieces();
	}

	/**
	 * A null bitmap puts the plain frame colour back.
	 */
	private void setPieceImage(int piece, Bitmap bitmap) {
		if (bitmap != null) {
			pieces[piece].setBackgroundColor(Color.TRANSPARENT);
			pieces[piece].setBackground(new BitmapDrawable(getResources(), bitmap));
		} else {
			pieces[piece].setBackground(null);
			pieces[piece].setBackgroundColor(FRAME_COLOR);
		}
	}

	/**
	 * Places the nine pieces for the current size and edge widths.
	 */
	private void layoutPieces() {
		// The centre is what the edges leave. For example, a window 300 wide with edges 20 and 30
		// gives innerWidth 250. Edges wider than the window give 0, not a negative size.
		int innerWidth = Math.max(0, windowWidth - padLeft - padRight);
		int innerHeight = Math.max(0, windowHeight - padTop - padBottom);

		place(pieces[LEFT_TOP], 0, 0, padLeft, padTop);
		place(pieces[TOP], padLeft, 0, innerWidth, padTop);
		place(pieces[RIGHT_TOP], padLeft + innerWidth, 0, padRight, padTop);
		place(pieces[LEFT], 0, padTop, padLeft, innerHeight);
		place(pieces[RIGHT], padLeft + innerWidth, padTop, padRight, innerHeight);
		place(pieces[LEFT_BOTTOM], 0, padTop + innerHeight, padLeft, padBottom);
		place(pieces[BOTTOM], padLeft, padTop + innerHeight, innerWidth, padBottom);
		place(pieces[RIGHT_BOTTOM], padLeft + innerWidth, padTop + innerHeight, padRight, padBottom);
		place(centerContainer, padLeft, padTop, innerWidth, innerHeight);

		if (closeButton != null) {
			// a square in the top bar, at its right end
			int size = padTop > 0 ? padTop : (int) (40 * CheckDeviceLayout.scaledRatioByDpi());
			// The button ends where the right edge begins. For example, 300 - 30 - 30 gives x =
			// 240 for a 30-pixel button. It is kept at 0 or more when the window is narrower.
			place(closeButton, Math.max(0, windowWidth - padRight - size), 0, size, size);
			// Keeps the button above the frame pieces and the centre.
			closeButton.bringToFront();
		}
	}

	/**
	 * Every child is placed by its top-left margins within the window, with a fixed size.
	 */
	private void place(View view, int left, int top, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		view.setLayoutParams(params);
	}
}
