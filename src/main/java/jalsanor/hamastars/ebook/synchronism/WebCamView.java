package jalsanor.hamastars.ebook.synchronism;

import java.io.ByteArrayOutputStream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * 視訊同步視窗：the small video window of screen sync (toolbar "視訊同步",
 * Controller.videoSyncController puts it in Controller.webCamContainer).
 * <ul>
 * <li>thisView is this device's camera (CameraSurfaceView).</li>
 * <li>While this device is the sync sender or is observed and Config.videoStreamEnable is on,
 * the preview is sent to the room: about five frames a second, each a JPEG small enough for one
 * UDP datagram, as a "VideoStream" broadcast to the sync service (which sends it over UDP with
 * this device's UID).</li>
 * <li>Video of the member being followed (GlobalSetting.currentStreamUID) arrives through
 * showRemoteFrame and is shown over the camera.</li>
 * </ul>
 * The window can be dragged inside its parent; a tap without a drag switches between the small
 * window and one that fills its parent. reset() brings back the small window.
 */
public class WebCamView extends RelativeLayout {
	static final String DEV = "WebCamView";
	/** 最小傳送間隔 (ms) */
	private final long frameInterval = 200;
	/** JPEG quality of the frames sent */
	private final int jpegQuality = 40;
	/** a frame must fit in one datagram of the sync service (8192 bytes with its headers) */
	private final int maxFrameBytes = 8000;
	/** how far a finger may move and still count as a tap (pixels) */
	private final int tapSlop = 10;

	/** 本機攝影機畫面 */
	public CameraSurfaceView thisView;
	private ImageView remoteView;
	private Context context;
	private long lastFrameTime = 0;
	private boolean udpStarted = false;
	private boolean isEnlarged = false;
	private float downRawX, downRawY;
	private int downLeftMargin, downTopMargin;
	private boolean isDragging = false;

	public WebCamView(Context context) {
		super(context);
		this.context = context;
		setBackgroundColor(Color.BLACK);

		thisView = new CameraSurfaceView(context);
		thisView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		thisView.setPreviewCallback(previewCallback);
		addView(thisView);

		remoteView = new ImageView(context);
		remoteView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		remoteView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		remoteView.setBackgroundColor(Color.BLACK);
		remoteView.setVisibility(View.GONE);
		addView(remoteView);

		setLayoutParams(getSmallLayoutParams());
		setOnTouchListener(touchListener);
		startUDP();
	}

	/**
	 * 回復小視窗：the small window at the top right of the parent, the camera running again.
	 */
	public void reset() {
		isEnlarged = false;
		setLayoutParams(getSmallLayoutParams());
		if (thisView == null) {
			thisView = new CameraSurfaceView(context);
			thisView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Index 0 puts the camera under remoteView, so remote video stays on top.
			addView(thisView, 0);
		}
		thisView.setPreviewCallback(previewCallback);
		remoteView.setVisibility(View.GONE);
		startUDP();
		requestLayout();
	}

	/**
	 * 釋放：stops the camera and the hole punching the window asked for.
	 */
	public void release() {
		if (thisView != null) {
			thisView.setPreviewCallback(null);
			thisView.release();
		}
		if (udpStarted) {
			// Hole punching is stopped only when this window started it.
			sendToService("StopHolePunching", null);
			udpStarted = false;
		}
		remoteView.setImageBitmap(null);
	}

	/**
	 * 顯示遠端畫面：one JPEG frame of the member being followed.
	 */
	public void showRemoteFrame(byte[] frame) {
		if (frame == null || frame.length == 0)
			return;
		// Decoding runs on the calling thread; only showing the bitmap is posted to the UI thread.
		final Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
		if (bitmap == null) {
			Log.e(DEV, "showRemoteFrame: no image in " + frame.length + " bytes");
			return;
		}
		post(new Runnable() {
			public void run() {
				remoteView.setImageBitmap(bitmap);
				remoteView.setVisibility(View.VISIBLE);
			}
		});
	}

	private boolean isStreamSender() {
		return Config.videoStreamEnable && GlobalSetting.UID != null
				&& (GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender
				|| GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable);
	}

	/**
	 * The UDP socket of the sync service, and hole punching so the server can reach it; needed to
	 * send frames and to receive them.
	 */
	private void startUDP() {
		// Nothing starts while screen sync is off. The preview callback calls this again for each
		// frame it sends, so a later role change still starts UDP.
		if (udpStarted || !Config.videoStreamEnable || GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateNone)
			return;
		sendToService("StartUDPThread", null);
		sendToService("StartHolePunching", null);
		udpStarted = true;
	}

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (!isStreamSender() || data == null || camera == null)
				return;
			long now = System.currentTimeMillis();
			// At most one frame every 200 ms, about five a second. Frames in between are dropped,
			// not queued.
			if (now - lastFrameTime < frameInterval)
				return;
			lastFrameTime = now;
			try {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
				// The frames are encoded as NV21, so a preview in any other format is not sent.
				if (parameters.getPreviewFormat() != ImageFormat.NV21)
					return;
				YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
				byte[] jpeg = null;
				// Quality steps through 40, 30, 20 and 10 until the JPEG fits in 8000 bytes. If
				// even 10 is too large, the frame is skipped.
				for (int quality = jpegQuality; quality >= 10; quality -= 10) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					image.compressToJpeg(new Rect(0, 0, size.width, size.height), quality, out);
					jpeg = out.toByteArray();
					if (jpeg.length <= maxFrameBytes)
						break;
				}
				if (jpeg == null || jpeg.length > maxFrameBytes) {
					Log.d(DEV, "frame too large to send");
					return;
				}
				// This returns at once when UDP has already started.
				startUDP();
				sendToService("VideoStream", jpeg);
			} catch (Exception e) {
				Log.e(DEV, "onPreviewFrame " + e.toString());
			}
		}
	};

	private void sendToService(String key, byte[] data) {
		Intent intent = new Intent(Config.PackageName + "SERVICE_RECEIVER");
		intent.setPackage(context.getPackageName());
		// A command without data is sent as its key with an empty string as the value.
		if (data != null)
			intent.putExtra(key, data);
		else
			intent.putExtra(key, "");
		context.sendBroadcast(intent);
	}

	private RelativeLayout.LayoutParams getSmallLayoutParams() {
		// Example: a 1080-pixel-wide screen gives a 270 × 202 window; 320 × 240 when the width is
		// unknown.
		int width = Config.ScreenWidth > 0 ? Config.ScreenWidth / 4 : 320;
		int height = width * 3 / 4;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return params;
	}

	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ViewGroup.LayoutParams current = getLayoutParams();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downRawX = event.getRawX();
				downRawY = event.getRawY();
				isDragging = false;
				if (current instanceof RelativeLayout.LayoutParams && getParent() instanceof View) {
					// The drag starts from where the window is on screen, because the small window
					// is placed by alignment rules, not margins.
					downLeftMargin = getLeft();
					downTopMargin = getTop();
				}
				return true;
			case MotionEvent.ACTION_MOVE: {
				float dx = event.getRawX() - downRawX;
				float dy = event.getRawY() - downRawY;
				// Movement under 10 pixels on both axes still counts as a tap.
				if (!isDragging && Math.abs(dx) < tapSlop && Math.abs(dy) < tapSlop)
					return true;
				isDragging = true;
				// An enlarged window fills its parent and is not moved.
				if (isEnlarged || !(current instanceof RelativeLayout.LayoutParams) || !(getParent() instanceof View))
					return true;
				View parent = (View) getParent();
				// The new params carry no alignment rules, so the margins place the window from
				// the parent's top left.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(current.width, current.height);
				// Clamped so the window stays inside the parent: the margin runs from 0 to the
				// parent's width minus the window's width.
				params.leftMargin = Math.max(0, Math.min(parent.getWidth() - getWidth(), downLeftMargin + (int) dx));
				params.topMargin = Math.max(0, Math.min(parent.getHeight() - getHeight(), downTopMargin + (int) dy));
				setLayoutParams(params);
				return true;
			}
			case MotionEvent.ACTION_UP:
				if (!isDragging) {
					if (isEnlarged) {
						// reset also starts the camera callback and UDP again.
						reset();
					} else {
						isEnlarged = true;
						setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					}
				}
				return true;
			default:
				return true;
			}
		}
	};
}
