/*
 * Shows a camera preview inside a fragment, takes a picture when the capture button is pressed,
 * and saves it to storage. onCreate caches the host activity, onCreateView inflates a layout found
 * by name, and onActivityCreated opens a back-facing camera, binds it to the CameraPreview and
 * wires the button. The jpeg callback decodes the picture, turns it 90 degrees in portrait or
 * scales it to the screen in landscape, re-encodes it as JPEG, saves it, and removes the fragment
 * tagged cameraFragment. The camera field is shared by the lifecycle methods: pausing releases it
 * and resuming reopens it.
 */
package com.lorvimex.androidplugin.camera;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvimex.androidplugin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CameraFragment extends Fragment {

	private View view;
	private Activity activity;
	private Button buttonClick;

	/**
	 * Holds the open camera, or null when none is held; releaseCamera sets it to null so
	 * resumeCamera knows when to reopen.
	 */
	private Camera camera;
	private CameraPreview cameraPreview;

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback(){
		@Override
		public void onShutter() {
			Log.d("CameraFragment", "shutterCallback");			
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d("CameraFragment", "rawCallback");
		}
	};

	/**
	 * Runs once takePicture delivers the compressed image; the fragment removes itself only after
	 * a picture has been saved.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			Bitmap bitmap = null;

			if (data != null) {
				int screenWidth = getResources().getDisplayMetrics().widthPixels;
				Log.d("CameraFragment", "screenWidth " + screenWidth);
				int screenHeight = getResources().getDisplayMetrics().heightPixels;
				Log.d("CameraFragment", "screenHeight " + screenHeight);

				Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, (data != null) ? data.length : 0);

				// Setting post rotate to 90
				Matrix mtx = new Matrix();

				// In portrait a 4000x3000 picture size rotated 90 degrees gives a 3000x4000
				// bitmap. In landscape the image is stretched to the screen size, for example
				// 1920x1080, with no rotation.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					mtx.postRotate(90);
					bitmap = Bitmap.createBitmap(mBitmap, 0, 0, camera.getParameters().getPictureSize().width, camera.getParameters().getPictureSize().height, mtx, true);
				}
				else{
					bitmap = Bitmap.createScaledBitmap(mBitmap, screenWidth,screenHeight, true);
				}

			}

			// bitmap is still null when data was null, so nothing is saved and the fragment stays.
			if (bitmap != null) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] byteArray = baos.toByteArray();

				getActivity();
				Log.d("CameraFragment", "Picture taken");

				savePictureToFileSystem(byteArray);

				FragmentManager fragmentManager = getActivity().getFragmentManager();

				// look up the camera fragment by its tag
				Fragment fragment = fragmentManager.findFragmentByTag("cameraFragment");

				// The lookup gives null if the fragment was added without this tag, and then it
				// stays attached.
				if (fragment != null){	
					// remove the fragment
					fragmentManager.beginTransaction().remove(fragment).commit();
				}
			}
		}
	};


	@Override
	public void onCreate(Bundle outState) {
		super.onCreate(outState);

		// Caches the activity here because onCreateView needs it for the resource lookup.
		getActivityInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		// The layout is looked up by name at runtime, and getIdentifier returns 0 if no layout has
		// that name.
		int cameraLayoutID = activity.getResources().getIdentifier("cameralayout", "layout", activity.getPackageName());
		view =  inflater.inflate(cameraLayoutID, null, false);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The view is inflated by now, which getCamera and findViewById below depend on.
		super.onActivityCreated(savedInstanceState);

		//init
		getCamera();

		buttonClick = (Button)view.findViewById(R.id.captureButton);
		if(buttonClick != null){
			buttonClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(cameraPreview != null){
						// takePicture calls the shutter, raw and jpeg callbacks in that order.
						cameraPreview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
					}else{
						Log.d("CameraFragment", "cameraPreview is null");
					}

				}
			});
		}else{
			Log.d("CameraFragment", "buttonClick is null");
		}
	} 

	private void getActivityInstance(){	

		//get the activity reference
		if(activity == null){
			activity = getActivity();
		}

	}

	private void initCameraPreview() {
		getActivity();
		Log.d("CameraFragment", "init camera");

		// The preview is found by name, and the cast assumes the layout declares it as a
		// CameraPreview.
		int tag_id = activity.getResources().getIdentifier("camera_preview", "id", activity.getPackageName());
		View camera_preview = view.findViewById(tag_id);

		//init the camera preview
		cameraPreview = (CameraPreview) camera_preview;
		cameraPreview.init(camera, getActivity());
	}

	private String savePictureToFileSystem(byte[] data) {

		// Save the new Image to the filesystem
		File pictureFile =  CameraHelper.getOutputMediaFile("AUPCamera", "AUP_Image");
		CameraHelper.saveToFile(data, pictureFile);

		return pictureFile.getAbsolutePath();
	}

	/**
	 * Scans for the first back-facing camera that opens. If opening throws, the loop moves on to
	 * the next index, and it stops once one is open. Before Gingerbread, or if none opened, it
	 * falls back to Camera.open(), and it returns null if that also throws.
	 */
	public Camera getCameraInstance(){
		Camera cameraInstance = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

			int numberOfCameras = 0;

			numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

			for (int i = 0; i < numberOfCameras && cameraInstance == null; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == cameraFacing) {
					try {
						cameraInstance = Camera.open(i);
						Log.d("CameraFragment", "getCamera CAMERA_FACING_FRONT and open");
					} catch (Exception e) {
						Log.d("CameraFragment, getCamera failed", e.toString());
					}
				}
			}

		}
		// fall back to the default camera only if none was opened above
		if(cameraInstance == null){
			try { 
				cameraInstance = Camera.open();
				Log.d("CameraFragment", "getCamera and open");
			} catch (Exception e) {
				Log.d("CameraFragment, getCamera failed", e.toString());
			}
		}

		return cameraInstance;

	}

	/**
	 * The preview is bound only when a camera was obtained, so otherwise cameraPreview stays null
	 * and capture clicks only log.
	 */
	private void getCamera(){
		camera = getCameraInstance();	

		if (cameraAvailable(camera)) {

			//init the preview
			initCameraPreview();

		}else{
			Log.d("CameraFragment", "camera is in used");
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
	 * The preview is paused before the camera is released, and the release nulls camera so
	 * resumeCamera reopens it.
	 */
	private void pauseCamera(){
		if(cameraPreview != null){
			cameraPreview.pause();
		}
		releaseCamera();
	}

	/**
	 * Reopens only when no camera is held; getCamera also rebinds the preview to the new camera.
	 */
	private void resumeCamera(){
		if(camera == null){
			getCamera();
		}
		if(cameraPreview != null){
			cameraPreview.resume();
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		pauseCamera();
	}

	@Override
	public void onResume(){
		super.onResume();
		resumeCamera();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Releasing and reopening gives a fresh camera and preview binding after the change.
		pauseCamera();
		resumeCamera();
	}

	public boolean cameraAvailable(Camera mCamera) {
		return mCamera != null;		
	}

}
