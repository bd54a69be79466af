/*
 * Hosts a demo screen that connects each on-screen button to one of several feature controllers,
 * and also acts as the speech recognition listener. onCreate builds the controllers and attaches
 * the fragment-based ones through the FragmentManager. It then routes clicks from every Button
 * under the uiHolder view to onClick, which dispatches by view id. Lifecycle callbacks start and
 * stop app indexing, release the recorder and destroy the recognizer, while saved instance state
 * is passed to the video player. Speech input starts in startSpeechRecognition, and the
 * RecognitionListener callbacks below report each stage with a toast and a log line.
 */
package com.lorvimex.androidplugin.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lorvimex.androidplugin.R;
import com.lorvimex.androidplugin.alarm.AlarmController;
import com.lorvimex.androidplugin.appindexing.AppIndexingController;
import com.lorvimex.androidplugin.audiorecorder.MicRecorder;
import com.lorvimex.androidplugin.camera.CameraController;
import com.lorvimex.androidplugin.camera.CameraFragment;
import com.lorvimex.androidplugin.camera.CustomCameraController;
import com.lorvimex.androidplugin.contactinfo.ContactController;
import com.lorvimex.androidplugin.deviceinfo.DeviceInfoController;
import com.lorvimex.androidplugin.gps.GPSController;
import com.lorvimex.androidplugin.image.ImageController;
import com.lorvimex.androidplugin.internetchecker.InternetChecker;
import com.lorvimex.androidplugin.notification.NotificationController;
import com.lorvimex.androidplugin.shareintent.ShareIntentController;
import com.lorvimex.androidplugin.speech.SpeechController;
import com.lorvimex.androidplugin.tts.TextToSpeechController;
import com.lorvimex.androidplugin.utils.IFinishCheckInternet;
import com.lorvimex.androidplugin.utils.Utils;
import com.lorvimex.androidplugin.vibrator.VibratorController;
import com.lorvimex.androidplugin.videoplayer.VideoPlayerController;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener, IFinishCheckInternet, RecognitionListener
{
	
	private static final String TAG = "MainActivity";
	private NotificationController notificationController;
	private DeviceInfoController deviceInfoController;
	private AppIndexingController appIndexingController;
	private VibratorController     vibratorController;
	private GPSController          gpsController;
	private VideoPlayerController  videoPlayerController;
	private ImageController        imageController;
	private CameraController       cameraController;
	private CustomCameraController customCameraController;	
	private CameraFragment 	       cameraFragment;
	private Utils                  utils;
	private SpeechController       speechController;
	private ShareIntentController  shareIntentController;
	private TextToSpeechController textToSpeechController;
	private AlarmController        alarmController;
	private MicRecorder            audioRecorder;
	/**
	 * Created in onCreate and destroyed in onDestroy, so startSpeechRecognition can only work
	 * between those two calls.
	 */
	private SpeechRecognizer       speechRecognizer;
	private ContactController      contactController;
	private InternetChecker        internetChecker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This instance is used later by immersiveMode and showRatePopup; the button scan below
		// uses a static helper instead.
		utils = new Utils(this);
		setContentView(R.layout.activity_main);
		
		alarmController = new AlarmController(this);
		alarmController.init();
		
		audioRecorder = new MicRecorder(this);
		// The recorder is set up once here. onClick later starts, stops and plays through this
		// same instance, and onStop releases it.
		audioRecorder.initAudioRecorder("androidplugin/audiomo/", "testko", false);
		
		shareIntentController = new ShareIntentController(this);
		
		notificationController = new NotificationController(this);
		appIndexingController  = new AppIndexingController(this);
		vibratorController     = new VibratorController(this);
		
		gpsController = new GPSController(this);
		gpsController.init(true, 0, 1);
		
		videoPlayerController = new VideoPlayerController(this);
		
		speechController = new SpeechController(this);
		// The recognizer is built on the application context and reports to this activity, which
		// implements RecognitionListener.
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.getApplicationContext());
		speechRecognizer.setRecognitionListener(this);

		// Camera
		cameraController = new CameraController();
		cameraController.folderName = "TestingAUP";
		   
		FragmentManager fm = getFragmentManager();
		   // Each controller is added as a fragment with no view, under its own tag and in its own
		   // transaction. commit() only schedules the transaction, so these fragments are not yet
		   // attached when onCreate returns.
		   fm.beginTransaction().add(cameraController, "cameraController").commit();
		   
		   // image controller
		   imageController = new ImageController();
		   fm.beginTransaction().add(imageController, "imageController").commit();
		   
		   // Tts
		   textToSpeechController = new TextToSpeechController();
		   fm.beginTransaction().add(textToSpeechController, "textToSpeechController").commit();
		  
		   // Contact
		   contactController = new ContactController();
		   fm.beginTransaction().add(contactController, "contactController").commit();
		   
		   customCameraController = new CustomCameraController();
		   fm.beginTransaction().add(customCameraController, "customCameraController").commit();
		   
		   cameraFragment = new CameraFragment();
		
		deviceInfoController = new DeviceInfoController(this);
		deviceInfoController.init();
		
		internetChecker = new InternetChecker(this);
		
		// check if this activity is created by clicking the notification
            int isByNotification = notificationController.GetExtra();
            // GetExtra returns 1 when the launching intent carries the isOpenByNotification extra
            // that NotificationController puts on its tap intents. A launch without that extra
            // gives 0.
            if (isByNotification == 1)
            {
            	System.out.println("[MainActivity] check message: " + isByNotification );
            }
            else
            {
            	System.out.println("[MainActivity] no extra message!");
            }
		
		// Every Button anywhere under uiHolder gets this activity as its click listener, so a new
		// button only needs an id case in onClick. Views that are not buttons are left alone.
		for (View child : Utils.getAllChildrenOfView(findViewById(R.id.uiHolder))) {
			if (child instanceof Button) {
				System.out.println("detect button!");
				child.setOnClickListener(this);
			}
		}
		
		System.out.println("onCreate Main!");
	}
	
	@Override
	public void onClick(View view)
	{
		System.out.println("check click " + view.getId());
		// Ids with no case fall to default and do nothing.
		switch (view.getId())
		{
		case R.id.notificationButton:
			this.appIndexingController.startIndex();
			break;
		case R.id.vibratorButton:
			vibratePattern();
			break;
		case R.id.immersiveButton:
			immersiveMode();
			break; 
		case R.id.startRecordButton:
		    this.audioRecorder.startAudioRecord();
			break;
		case R.id.stopRecordButton:
			// Stop and load share one button, so each stop is followed by a sound pool load before
			// playAudioButton is pressed.
			this.audioRecorder.stopAudioRecord();
			this.audioRecorder.loadSoundPool();
			break; 
		case R.id.playAudioButton:
			this.audioRecorder.playAudioRecord(1.5f);
			break; 
		case R.id.stopAudioButton:
			this.audioRecorder.stopAudioRecordPlay();
			break; 		
		case R.id.playVideoButton:
			playVideo();
			break; 
		default:
    		break;
		}
		

	}
	
	private void ShareIntent()
	{
		// Builds the path <external storage root>/DCIM/test/coin.png and passes it to shareImage,
		// which forwards it to ShareIntentController.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM");
		String imagePath = file.toString() + "/test/coin.png";
		Log.d("Main", "ShareIntent imagePath " + imagePath);
		System.out.println(" imagePath " + imagePath);
		
		shareImage("MyImage", "very smile", imagePath);
	}
	
	private void showRatePopup()
	{
		utils.showRatePopup("rate me", "rate us please!", "com.prettypet.google.prettycalc");
	}
	
	private void vibrate()
	{
		// Works as a toggle on the controller's isVibrating flag: if vibration is running it is
		// stopped, otherwise it is started.
		if (vibratorController.isVibrating)
		{
			this.vibratorController.stopVibrate();
		}
		else
		{
			this.vibratorController.vibrate(400);
		}
	}
	
	private void vibratePattern()
	{
		// Same toggle as vibrate, but it starts the fixed pattern below instead of a single
		// duration.
		if (vibratorController.isVibrating)
		{
			this.vibratorController.stopVibrate();
		}
		else
		{
		    long[] pattern = {0, 100, 1000};
		    this.vibratorController.vibratePattern(pattern);
		}
	}
	
	private void immersiveMode() 
	{
		// Toggles on utils.isImmersiveMode: it enters immersive mode when the flag is false and
		// shows the system UI again otherwise.
		if (!utils.isImmersiveMode)
		{
			this.utils.immerseMode(500);
		}
		else
		{
			this.utils.showSystemUI();
		}

	}
	
	private void playVideo()
	{
		videoPlayerController.startVideoPlayerIntent("kitkat");
	}
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		int id = item.getItemId();

		// The settings item is consumed here with no action; every other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// init runs on each onStart, while indexing itself starts only from the notificationButton
		// click. Both onPause and onStop call stopIndex.
		appIndexingController.init("Hoppy Island", "android-app://com.lorvimex.androidplugin/play.google.com/store/apps/details?id=com.lorvimex.androidplugin", "http://www.studio.example/");
	}

	@Override
	protected void onStop()
	{
		appIndexingController.stopIndex();
		super.onStop();
		this.audioRecorder.releaseAudio();
	}
	
	   @Override
	   protected void onPause() {
		   appIndexingController.stopIndex();
		   super.onPause();
	   }
	   
	   @Override
	   protected void onResume() {
	       super.onResume();
	   }

	   @Override
	   protected void onDestroy() {
	       // Destroyed before super.onDestroy, so the recognizer created in onCreate does not
	       // outlive the activity.
	       speechRecognizer.destroy();
	       super.onDestroy();
	   }
	
	public void shareURL(String subject, String text, String uri)
	{
		shareIntentController.shareURL(subject, text, uri);
	}
	
 	public void shareImage(String subject, String text, String imagePath)
	{
		shareIntentController.shareImage(subject, text, imagePath);
	}

	public void ShowNotification()
	{
    	// The value 1101 serves both as the tap PendingIntent request code and as the alarm
    	// request code, so calling this again replaces both the tap target and the pending alarm.
    	// The alarm fires about 2000 ms after the call, and the trailing 1 is passed through as
    	// the publisher's debug extra.
    	Notification notification = notificationController.notificationSimple(1101, "notification title", "notification message", "notification ticker message", true, true);
    	notificationController.scheduleNotification(1101, notification, 2000, 1);
	}
   
   @Override
   public void onSaveInstanceState(Bundle savedState) {
	   super.onSaveInstanceState(savedState);

       // The video player's state goes into the same bundle after the superclass has written its
       // own. onRestoreInstanceState hands that bundle back to resume.
       videoPlayerController.pause(savedState);
   }

   @Override
   public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        videoPlayerController.resume(savedState);
   }
   
   void showToastMessage(String message) 
   {
   	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
   }
   
   public void startSpeechRecognition(int returnedResult)
   {
   	Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
       speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
       speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something!");
       speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
       // EXTRA_MAX_RESULTS caps how many candidate strings onResults can receive. startListening
       // returns at once, and results arrive through this activity's RecognitionListener
       // callbacks.
       speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, returnedResult);
       // start listening
       speechRecognizer.startListening(speechIntent);
       showToastMessage("[speech recognition]: startListening");
       Log.d("[speech recognition]", "startListening");
   }
   
   @Override
   public void onReadyForSpeech(Bundle params)
   {
	   showToastMessage("[speech recognition]: onReadyForSpeech");
       Log.d("[speech recognition]", "onReadyForSpeech");
   }
   
   @Override
   public void onBeginningOfSpeech()
   {
	   showToastMessage("[speech recognition]: onBeginningOfSpeech");
       Log.d("[speech recognition]", "onBeginningOfSpeech");
   }
   
   /**
    * Left empty. This callback fires repeatedly with the input level, so a toast per call would
    * pile up.
    */
   @Override
   public void onRmsChanged(float rmsdB)
   {
   }
   
   @Override
   public void onBufferReceived(byte[] buffer)
   {
	   showToastMessage("[speech recognition]: onBufferReceived");
      Log.d("[speech recognition]", "onBufferReceived");
   }
   
   @Override
   public void onEndOfSpeech()
   {
	   showToastMessage("[speech recognition]: onEndOfSpeech");
       Log.d("[speech recognition]", "onEndOfSpeech");
   }
   
   @Override
   public void onError(int error)
   {
	   showToastMessage("[speech recognition]: onError");
       Log.d("[speech recognition]", "onError");
   }
   
   @Override
   public void onResults(Bundle results)
   {
	  
       // The list is ordered best match first, so the toast shows only the top candidate.
       ArrayList<String> strlist = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
       
       if (strlist != null && !strlist.isEmpty())
       {
		      showToastMessage("[speech recognition got text]: " + strlist.get(0)); 
		      // log up to the first five results, as many as were returned
		      StringBuilder resultLog = new StringBuilder("onResults: ");
		      // With three results a, b and c, the loop builds "onResults: [1]a[2]: b[3]: c". The
		      // first entry gets no colon or space, and any sixth or later result is not logged.
		      for (int i = 0; i < strlist.size() && i < 5; i++)
		      {
		    	  resultLog.append(i == 0 ? "[1]" : "[" + (i + 1) + "]: ").append(strlist.get(i));
		      }
		   	  Log.d("[speech recognition]", resultLog.toString());
       }
         
   }
   
   @Override
   public void onPartialResults(Bundle partialResults)
   {
	   showToastMessage("[speech recognition]: onPartialResults");
       Log.d("[speech recognition]", "onPartialResults");
   }
   
   @Override
   public void onEvent(int eventType, Bundle params)
   {
	   showToastMessage("[speech recognition]: onEvent");
       Log.d("[speech recognition]", "onEvent");
   }
   
   private void flashLightOnOff()
   {

   }
   
	@Override
	public void checkInternetComplete(boolean haveInternet) 
	{
		
	}
   
	/**
	 * Runnable wrapper that lets getAdvertisingId be handed to a thread or executor instead of
	 * running on the caller's thread.
	 */
	class Task implements Runnable
	{
		public void run()
		{
			deviceInfoController.getAdvertisingId();
		}
	}
	
	 class LooperThread extends Thread
	 {
	      public Handler mHandler;
	      public void run()
	      {
	          // Prepares a looper on this worker thread so the no-argument Handler below can bind
	          // to it; without one, that constructor throws.
	          Looper.prepare();
	          deviceInfoController.getAdvertisingId();
	          
	          mHandler = new Handler()
	          {
	              public void handleMessage(Message msg) {
	              }
	          };
     	     // quit ends this thread's looper. Looper.loop() is never entered, so run returns
     	     // right after this line.
     	     Looper.myLooper().quit();
	      }
	 }
}
