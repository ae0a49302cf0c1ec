/*
 * Shows a live camera preview in a SurfaceView drawn above the window. The surface callbacks drive
 * the camera: surfaceCreated opens a camera chosen by position, and surfaceChanged sets the
 * preview size, binds the surface and starts the preview. surfaceDestroyed stops and releases the
 * camera. The public camera field holds the open device and is null after release.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class TakenPhotoCamera extends SurfaceView implements SurfaceHolder.Callback {

	final String DEV = "TakenPhotoCamera";

	private SurfaceHolder surfaceHolder;
	/**
	 * Open only between surfaceCreated and surfaceDestroyed, and set back to null after release.
	 */
	public Camera camera;
	int position = 1; // 0 opens camera id 1, otherwise camera id 0
	Context context;
	Size size;

	public TakenPhotoCamera(Context context) {
		super(context);
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		((Activity) context).getWindow().setFormat(PixelFormat.TRANSPARENT);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Places this surface above the window so the preview is not covered by other views.
		setZOrderOnTop(true);
	}

	public TakenPhotoCamera(Context context, int position) {
		super(context);
		((Activity) context).getWindow().setFormat(PixelFormat.TRANSPARENT);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setZOrderOnTop(true);
		// Same setup as the one-argument constructor, but the caller picks which camera opens.
		this.position = position;
	}

	/* surfaceChanged will be called after surfaceCreated */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		List<Size> sizes = camera.getParameters().getSupportedPreviewSizes();
		// Takes the last entry of the supported list, whatever its dimensions; the device decides
		// the order of that list.
		size = sizes.get(sizes.size() - 1);
		DebugMessage.informationLog(DEV, "surfaceChanged", "size " + size.width
				+ ", " + size.height);
		Parameters paramter = camera.getParameters();
		paramter.setPreviewSize(size.width, size.height);
		// A rejected size is only logged, so the preview still starts with the camera's current
		// size.
		try {
			camera.setParameters(paramter);
		} catch (Exception exe) {
			DebugMessage.errorLog(DEV, "surfaceChanged",
					"setParameters failed=" + exe.toString());
		}

		try {
			camera.setPreviewDisplay(holder);
			
		} catch (IOException exe) {
			DebugMessage.errorLog(DEV, "surfaceChanged",
					"IOException =" + exe.toString());
		}

		camera.startPreview();

	}

	/* construct a camera hardwart device instance */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(position == 0)camera = Camera.open(1);
		else camera = Camera.open(0);

		// Registers an empty frame callback, so each preview frame is received and discarded.
		camera.setPreviewCallback(new PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera c) {
			}
		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DebugMessage.functionLog(DEV, "surfaceDestroyed");
		try {
			// The callback is cleared before stopping so that no frame is delivered to a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		} catch (Exception exe) {
		}
	}

	PictureCallback mPictureCallbackRaw = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Taking a picture stops the preview, so it is restarted here once the image data
			// arrives.
			TakenPhotoCamera.this.camera.startPreview();
		}

	};
}
