/*
 * A WebView used as the read-only preview of a text sticky note. A tap on it asks the user for
 * confirmation and, if they accept, switches the owning StickyTextView into edit mode. Each touch
 * event goes first to the WebView's own handling and then to a GestureDetector that reports back
 * to this class. Only a single tap has an effect.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.Sticky;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import jalsanor.hamastars.ebook.utility.Utility;

/**
 * The class is its own gesture listener. Of the gesture callbacks, only onSingleTapUp does
 * anything.
 */
public class EditWebView extends WebView implements  GestureDetector.OnGestureListener{
	private GestureDetector   gesturedetector = null;
	private StickyTextView stickyTextView = null;
	private Context context=null;

	/**
	 * The context must be an Activity-capable context, because onSingleTapUp builds an AlertDialog
	 * with it. stickyTextView is the view that the confirmed tap switches into edit mode.
	 */
	public EditWebView(Context context,StickyTextView stickyTextView){
		super(context);
		gesturedetector = new GestureDetector(context, this);
		this.stickyTextView=stickyTextView;
		this.context=context;
	}
	@Override
	public boolean  onTouchEvent (MotionEvent event){
		// The WebView's own touch handling still runs so that scrolling keeps working. Its return
		// value is discarded, and the result comes from the detector instead.
		super.onTouchEvent(event);
		return gesturedetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// For a down event, the detector returns this value. Returning true makes onTouchEvent
		// consume the down event, so the rest of the gesture keeps arriving and a tap can be
		// recognised.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Each label is looked up by key through Utility.getString. The second argument is the
		// text given for that key.
		AlertDialog.Builder dialog=new AlertDialog.Builder(context);
		dialog.setTitle(Utility.getString("confirm", "確認"));
		dialog.setMessage(Utility.getString("editConfirm", "進入編輯模式後，部份的文字格式將會永久失效(如文字大小)，請確認是否進入編輯模式?"));
		// A null listener means "No" only dismisses the dialog, and the note stays in preview
		// mode.
		dialog.setNegativeButton(Utility.getString("noMsg", "否"), null);
		dialog.setPositiveButton(Utility.getString("yesMsg", "是"), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Confirming is one-way: changeToEditMode stores IsEdited=true, so later loads
				// also open in the editor.
				stickyTextView.changeToEditMode();
			}
		});
		dialog.show();
		return false;
	}
}
