package com.lorvimex.androidplugin.camera;

/**
 * Outcome of CustomCameraActivity, relayed by CustomCameraController. The method names stay as they
 * are called.
 */
public interface ICustomCameraCallback {

	/** Saved image paths, joined with commas. */
	void CaptureImageComplete(String paths);

	void CaptureImageCancel();

	void CaptureImageFail();
}
