/*
 * Fragment that starts CustomCameraActivity for a result and reports the outcome to an
 * ICustomCameraCallback. The caller sets useBackCamera, folderName, imageFileName and the
 * listener, then calls OpenCamera, which passes those fields as intent extras. onActivityResult
 * turns RESULT_OK into one string of saved paths, RESULT_CANCELED into a cancel, and any other
 * code or exception into a failure.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class CustomCameraController extends Fragment{

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	private Activity activity;

	/**
	 * Copied into the intent by OpenCamera, so set these before calling it. A null name still
	 * reaches the activity, which then keeps its default.
	 */
	public boolean useBackCamera = true;

	public String folderName;
	public String imageFileName;

	// callback
	private ICustomCameraCallback iCustomCameraCallback;

	@Override
	public void onCreate(Bundle outState) {
		super.onCreate(outState);

		getActivityInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//get the reference
		getActivityInstance();
	}

	private void getActivityInstance(){	

		//get the activity reference
		if(activity == null){
			activity = getActivity();
		}
	}

	/**
	 * Set this before OpenCamera; without a listener, outcomes are only logged.
	 */
	public void setCameraCallbackListener(ICustomCameraCallback iCustomCameraCallback){
		this.iCustomCameraCallback = iCustomCameraCallback;
	}

	public void OpenCamera() {	
		getActivityInstance();

		// Nothing starts when the fragment has no activity.
		if(activity != null){

			Intent intent = new Intent(activity, CustomCameraActivity.class);
			intent.putExtra("folderName", folderName);
			intent.putExtra("imageFileName", imageFileName);
			intent.putExtra("useBackCamera", useBackCamera);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);	
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Log.d("CustomCameraController", "onActivityResult");

		getActivityInstance();

		// Results for other request codes are ignored.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

			try{

				if (resultCode == Activity.RESULT_OK) {

					// The activity already prefixes every path after the first with a comma, so
					// concatenation gives a comma-separated string.
					String paths = "";
					ArrayList<String> result =  intent.getStringArrayListExtra("paths");					
					Log.d("CustomCameraController", "RESULT_OK");
					for(String path: result){
						paths += path;
						Log.d("CustomCameraController", "check path " + path);
					}

					if(iCustomCameraCallback!= null){

						iCustomCameraCallback.CaptureImageComplete(paths);
					}

				}else if (resultCode == Activity.RESULT_CANCELED) {

					Log.d("CustomCameraController", "RESULT_CANCELED");

					if(iCustomCameraCallback!= null){
						iCustomCameraCallback.CaptureImageCancel();
					}

				} else {

					Log.d("CustomCameraController", "failed");

					if(iCustomCameraCallback!= null){
						iCustomCameraCallback.CaptureImageFail();
					}

				}

			}catch(Exception e){

				if(iCustomCameraCallback!= null){
					iCustomCameraCallback.CaptureImageFail();
				}

			}


		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
}
