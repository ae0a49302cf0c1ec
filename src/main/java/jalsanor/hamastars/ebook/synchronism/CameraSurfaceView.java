package jalsanor.hamastars.ebook.synchronism;

import java.util.List;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 攝影機預覽：a SurfaceView that shows the camera while its surface exists. The front camera is
 * used when the device has one (video sync shows the speaker), else the first camera. The
 * smallest preview size at least 160 pixels wide is taken, so one preview frame, compressed, fits
 * in one UDP datagram of the sync service.
 *
 * A PreviewCallback given with setPreviewCallback gets every preview frame (NV21).
 */
@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	static final String DEV = "CameraSurfaceView";
	private final int minPreviewWidth = 160;

	private Camera camera;
	private Camera.PreviewCallback previewCallback;

	public CameraSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * Frames of the preview go to callback (null: none) from the next frame on.
	 */
	public void setPreviewCallback(Camera.PreviewCallback callback) {
		previewCallback = callback;
		if (camera != null)
			camera.setPreviewCallback(callback);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The camera is opened only while a surface exists; surfaceDestroyed releases it again.
		openCamera();
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Log.e(DEV, "setPreviewDisplay " + e.toString());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null)
			return;
		try {
			// The preview is stopped before the parameters change. The error is ignored because
			// the preview may not be running yet.
			camera.stopPreview();
		} catch (Exception e) {
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
			if (size != null)
				parameters.setPreviewSize(size.width, size.height);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(holder);
			// The stored callback is applied here, so a callback set before the camera opened
			// still takes effect.
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
		} catch (Exception e) {
			Log.e(DEV, "startPreview " + e.toString());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		release();
	}

	/**
	 * 釋放攝影機：stops the preview and frees the camera for other apps.
	 */
	public void release() {
		if (camera != null) {
			try {
				// The callback is removed first, so no frame reaches it while the camera is being
				// released.
				camera.setPreviewCallback(null);
				camera.stopPreview();
			} catch (Exception e) {
				Log.e(DEV, "release " + e.toString());
			}
			camera.release();
			camera = null;
		}
	}

	private void openCamera() {
		if (camera != null)
			return;
		try {
			// With no front camera, cameraId stays 0, the first camera.
			int cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
			if (Camera.getNumberOfCameras() > 0)
				camera = Camera.open(cameraId);
			else
				Log.e(DEV, "the device has no camera");
		} catch (Exception e) {
			Log.e(DEV, "openCamera " + e.toString());
			camera = null;
		}
	}

	private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		if (sizes == null || sizes.isEmpty())
			return null;
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			if (size.width >= minPreviewWidth && (best == null || size.width < best.width))
				best = size;
		}
		// When every size is narrower than 160, the first listed size is used. Example: widths
		// 640, 320 and 176 give 176.
		return best != null ? best : sizes.get(0);
	}
}
