package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The "camera_preview" view of the "cameralayout" layout. It shows the preview of the camera given
 * to init once its surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public Camera camera;

	private Activity activity;
	private boolean hasSurface = false;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * Called again with a new camera after the old one was released.
	 */
	public void init(Camera camera, Activity activity) {
		this.camera = camera;
		this.activity = activity;
		startPreview();
	}

	public void pause() {
		stopPreview();
	}

	public void resume() {
		startPreview();
	}

	public void startPreview() {
		if (camera != null && hasSurface) {
			try {
				camera.setDisplayOrientation(CameraHelper.getRoatationAngle(activity, Camera.CameraInfo.CAMERA_FACING_BACK));
				camera.setPreviewDisplay(getHolder());
				camera.startPreview();
			} catch (IOException e) {
				Log.d("CameraPreview", "startPreview failed " + e.toString());
			}
		}
	}

	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		stopPreview();
	}
}
