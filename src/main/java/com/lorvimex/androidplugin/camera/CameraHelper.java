package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files and rotation for the captured images.
 */
public class CameraHelper {

	private static final String TAG = "CameraHelper";

	/**
	 * Creates the folder under the public Pictures directory and a new, unique
	 * "imageFileName_....jpg" file in it. Returns null if neither can be created.
	 */
	public static File getOutputMediaFile(String folderName, String imageFileName) {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.d(TAG, "failed to create directory " + mediaStorageDir);
			return null;
		}
		try {
			return File.createTempFile(imageFileName + "_", ".jpg", mediaStorageDir);
		} catch (IOException e) {
			Log.d(TAG, "failed to create file " + e.toString());
			return null;
		}
	}

	/**
	 * Writes the bytes to the file; returns false when the write fails.
	 */
	public static boolean saveToFile(byte[] data, File file) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
			return true;
		} catch (IOException e) {
			Log.d(TAG, "failed to save " + file + " " + e.toString());
			return false;
		}
	}

	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The angle the camera's image turns by to stand upright in the activity's current rotation
	 * (the front camera's is mirrored).
	 */
	public static int getRoatationAngle(Activity activity, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}
}
