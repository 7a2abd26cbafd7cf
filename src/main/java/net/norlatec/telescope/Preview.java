/*
 * Binds a camera's live preview to this view's surface: the constructor registers the view as its
 * own holder callback, creation hands the holder to the camera and starts the preview, and every
 * later surface change restarts it.
 */
package net.norlatec.telescope;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's live view on its surface. A null camera (none could be opened) shows nothing.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;

	public Preview(Context context, Camera camera, Activity activity) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null) { return; }
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) { return; }
		// The preview is stopped and started again on every change; the holder, format and sizes
		// passed in are not used.
		mCamera.stopPreview();
		mCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
