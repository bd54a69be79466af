/*
 * Full-screen activity that takes one or more pictures with the front or back camera and returns
 * their file paths to the caller. onCreate reads the folder name, file name prefix and lens choice
 * from the intent, applies full-screen mode, opens the camera and binds the preview, and wires the
 * capture and close buttons. Each capture is rotated or scaled according to lens and orientation,
 * saved through CameraHelper, appended to paths, and set as the result before the preview restarts
 * for the next shot. Lifecycle methods release the camera when the activity pauses, stops or is
 * destroyed, and reopen it on resume. The path list is kept across recreation through the saved
 * state bundle.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class CustomCameraActivity extends Activity{

	/*[error log tag]*/
	private final String TAG_CAMERA_FRAGMENT = "CameraFragmentActivity";

	/**
	 * Bundle key under which captured paths survive recreation.
	 */
	static final String IMAGE_PATHS = "imagePaths";

	/**
	 * Default folder and file name given to CameraHelper; intent extras replace them when present
	 * and non-null.
	 */
	private String folderName = "AUP_Images";
	private String imageFileName = "AUP";

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	private Button buttonClick;
	private Button buttonClose;
	private Camera camera;
	private CameraPreview cameraPreview;

	/**
	 * Static so the jpeg callback can pass it to CameraHelper.getRoatationAngle; set again on each
	 * onCreate.
	 */
	private static Activity activity;

	/**
	 * Saved paths in capture order. Every entry after the first is stored with a leading comma, so
	 * plain concatenation gives a comma-separated list.
	 */
	private ArrayList<String> paths = new ArrayList<String>();

	/**
	 * Decides both which camera getCameraInstance opens and which rotation the jpeg callback
	 * applies.
	 */
	private boolean useBackCamera = true;

	private Utils utils;
	

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback(){
		@Override
		public void onShutter() {
			Log.d(TAG_CAMERA_FRAGMENT, "shutterCallback");			
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG_CAMERA_FRAGMENT, "rawCallback");
		}
	};

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			Bitmap bitmap = null;

			if (data != null) {
				int screenWidth = getResources().getDisplayMetrics().widthPixels;
				Log.d(TAG_CAMERA_FRAGMENT, "screenWidth " + screenWidth);
				int screenHeight = getResources().getDisplayMetrics().heightPixels;
				Log.d(TAG_CAMERA_FRAGMENT, "screenHeight " + screenHeight);

				Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, (data != null) ? data.length : 0);

				Matrix mtx = new Matrix();
				
				// The front camera turns 270 degrees in portrait, and in landscape 180 plus the
				// angle CameraHelper reports for it. The back camera turns 90 degrees in portrait
				// and in landscape is scaled to the screen with no rotation.
				if(!useBackCamera){

					//front camera

					//for portrait only
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						mtx.postRotate(270);
						bitmap = Bitmap.createBitmap(mBitmap, 0, 0, camera.getParameters().getPictureSize().width, camera.getParameters().getPictureSize().height, mtx, true);
					}
					else {
						//landscape mode
						bitmap = CameraHelper.rotate(mBitmap, 180+CameraHelper.getRoatationAngle(activity , Camera.CameraInfo.CAMERA_FACING_FRONT));
					}
					
				}else{
					//back camera
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						mtx.postRotate(90);
						bitmap = Bitmap.createBitmap(mBitmap, 0, 0, camera.getParameters().getPictureSize().width, camera.getParameters().getPictureSize().height, mtx, true);
					}
					else {
						//landscape mode
						bitmap = Bitmap.createScaledBitmap(mBitmap, screenWidth,screenHeight, true);
					}
				}
			}

			if (bitmap != null) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] byteArray = baos.toByteArray();

				Log.d(TAG_CAMERA_FRAGMENT, "Picture taken");

				String fullPath = savePictureToFileSystem(byteArray);
				
				// After two captures paths holds "/dir/a.jpg" and ",/dir/b.jpg", which join to
				// "/dir/a.jpg,/dir/b.jpg".
				if(paths.size() == 0){
					paths.add(fullPath);
				}else{
					paths.add("," + fullPath);
				}
				
				// The result is set after every capture, so leaving through the close button or
				// back returns all paths so far. With no capture, the result stays at the default
				// RESULT_CANCELED.
				getIntent().putStringArrayListExtra("paths", paths);
				setResult(Activity.RESULT_OK, getIntent());

				// takePicture stops the preview, so it is restarted to allow another shot without
				// reopening the camera.
				cameraPreview.stopPreview();
				cameraPreview.startPreview();

			}
		}
	};

	public int currentApiVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		
		//utils
		utils = new Utils(this);

		currentApiVersion = android.os.Build.VERSION.SDK_INT;
		
		Intent _intent = getIntent();
		
		if(_intent != null){
			
			// hasExtra is true even when the caller put a null string, so the null check keeps the
			// default then.
			if(_intent.hasExtra("folderName")){
				String value = _intent.getStringExtra("folderName");
				if(value != null){
					folderName = value;
				}
			}

			if(_intent.hasExtra("imageFileName")){
				String value = _intent.getStringExtra("imageFileName");
				if(value != null){
					imageFileName = value;
				}
			}

			// A missing flag keeps the back camera.
			if(_intent.hasExtra("useBackCamera")){
				useBackCamera = _intent.getBooleanExtra("useBackCamera", true);
			}
		}


		Resources res = getResources();
		int cameraLayoutID = res.getIdentifier("cameralayout", "layout", getPackageName());

		// go full screen
		if(currentApiVersion < android.os.Build.VERSION_CODES.KITKAT){
			utils.fullScreenMode();
		}
		setContentView(cameraLayoutID);

		// hide the controls after delay
		if(currentApiVersion >= android.os.Build.VERSION_CODES.KITKAT){
			utils.immerseMode(200);
		}


		// The camera and preview are set up before the capture button, so the listener's null
		// check trips only when no camera opened.
		getCamera();

		//Capture button
		int captureButtonID = res.getIdentifier("captureButton", "id", getPackageName());		
		buttonClick = (Button) findViewById(captureButtonID);
		if(buttonClick != null){
			buttonClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(cameraPreview != null){
						cameraPreview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
					}else{
						Log.d(TAG_CAMERA_FRAGMENT, "cameraPreview is null");
					}
				}
			});
		}else{
			Log.d(TAG_CAMERA_FRAGMENT, "buttonClick is null");
		}

		//Close button
		int closeButtonID = res.getIdentifier("closeButton", "id", getPackageName());		
		buttonClose = (Button) findViewById(closeButtonID);
		if(buttonClose != null){
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishing hands back whatever result the last capture or restore set.
					finish();
				}
			});
		}else{
			Log.d(TAG_CAMERA_FRAGMENT, "buttonClose is null");
		}

	} 

	/**
	 * Works like a plain scan, but the wanted facing comes from useBackCamera. If no matching
	 * camera opens, Camera.open() is tried, so asking for the front camera can still yield a
	 * different camera, and the method returns null if that also throws.
	 */
	public Camera getCameraInstance(){
		Camera cameraInstance = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

			int numberOfCameras = 0;

			numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			
			for (int i = 0; i < numberOfCameras && cameraInstance == null; i++) {
				Camera.getCameraInfo(i, cameraInfo);

				if (!useBackCamera) {
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						try {
							cameraInstance = Camera.open(i);
							Log.d(TAG_CAMERA_FRAGMENT, "getCamera CAMERA_FACING_FRONT and open");
						} catch (Exception e) {
							Log.d(TAG_CAMERA_FRAGMENT + ", getCamera CAMERA_FACING_FRONT failed", e.toString());
						}
					}

				}else{

					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						try {
							cameraInstance = Camera.open(i);
							Log.d(TAG_CAMERA_FRAGMENT, "getCamera CAMERA_FACING_BACK and open");
						} catch (Exception e) {
							Log.d(TAG_CAMERA_FRAGMENT + ", getCamera CAMERA_FACING_BACK failed", e.toString());
						}
					}
				}

			}

		}
		// fall back to the default camera only if none was opened above
		if(cameraInstance == null){
			try { 
				cameraInstance = Camera.open();
				Log.d(TAG_CAMERA_FRAGMENT, "getCamera and open");
			} catch (Exception e) {
				Log.d(TAG_CAMERA_FRAGMENT + ", getCamera failed", e.toString());
			}
		}

		return cameraInstance;

	}

	private void initCameraPreview() {
		Log.d(TAG_CAMERA_FRAGMENT, "init camera");

		Resources res = getResources();
		int cameraPreviewID = res.getIdentifier("camera_preview", "id", getPackageName());
		View camera_preview = findViewById(cameraPreviewID);

		//init the camera preview
		cameraPreview = (CameraPreview) camera_preview;
		// The preview is bound to the camera opened just before in getCamera.
		cameraPreview.init(camera, this);

	}

	private String savePictureToFileSystem(byte[] data) {

		// Save the new Image to the filesystem
		File pictureFile =  CameraHelper.getOutputMediaFile(folderName, imageFileName);
		CameraHelper.saveToFile(data, pictureFile);

		return pictureFile.getAbsolutePath();
	}

	private void getCamera(){
		camera = getCameraInstance();	

		if (cameraAvailable(camera)) {

			//init the preview
			initCameraPreview();

		}else{
			Log.d(TAG_CAMERA_FRAGMENT, "camera is in used");
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			//we should release the camera if the camera is not "null"
			camera.release();
			camera = null;
		}
	}

	/**
	 * Only pauses the preview; every lifecycle caller follows it with releaseCamera.
	 */
	private void pauseCamera(){
		if(cameraPreview != null){
			cameraPreview.pause();
		}
	}

	/**
	 * Reopens and rebinds only after a release has set camera to null.
	 */
	private void resumeCamera(){

		//Make sure the camera is not NULL
		if(camera == null){
			getCamera();
		}

		if(cameraPreview != null){
			cameraPreview.resume();
		}
	}

	private void showToast(String msg){
		Toast.makeText(this, "[CameraFragmentActivity] " + msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The camera is released on pause and reopened by onResume.
	 */
	@Override
	public void onPause(){
		super.onPause();
		pauseCamera();
		releaseCamera();

	}

	@Override
	public void onResume(){
		super.onResume();
		resumeCamera();
	}

	@Override
	public void onDestroy(){
		// onPause and onStop may already have released it; the null check in releaseCamera makes
		// the repeat a no-op.
		super.onDestroy();
		pauseCamera();
		releaseCamera();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// A full release and reopen gives a fresh camera and preview binding for the new
		// configuration.
		pauseCamera();
		releaseCamera();
		resumeCamera();
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop(){
		super.onStop();
		pauseCamera();
		releaseCamera();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saved so that captures made before recreation are kept; onRestoreInstanceState puts them
		// back.
		bundle.putStringArrayList(IMAGE_PATHS, paths);
	}

	/**
	 * Restoring the list and setting the result again keeps paths captured before recreation in
	 * the returned result.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null){
			paths = savedInstanceState.getStringArrayList(IMAGE_PATHS);
			if(paths.size() > 0){
				getIntent().putStringArrayListExtra("paths", paths);
				setResult(Activity.RESULT_OK, getIntent());
			}
		}
	}

	public boolean cameraAvailable(Camera mCamera) {
		return mCamera != null;		
	}
}
