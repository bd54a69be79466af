/*
 * Lets Unity drive a TextToSpeechController through static methods that each post work to the
 * Android UI thread. The constructor must run first to capture UnityPlayer.currentActivity, and
 * init() must follow to create the controller fragment, because every other method uses the static
 * controller inside its runnable. Runnables posted from another thread run in the order they were
 * posted. Most methods return at once and report results only through the TTSCallback.
 * checkTTSDataActivity and isSpeaking instead block on a FutureTask and return false if the wait
 * fails.
 */
package com.lorvimex.androidplugin.tts;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TextToSpeechPlugin
{
	private static Activity activity;
	/**
	 * Starts true; SetDebug(0) turns the confirmation toasts off, and any other value turns them
	 * on.
	 */
	private static boolean isDebug  = true;
	private static TextToSpeechController textToSpeechController;
	
	public TextToSpeechPlugin(){
		activity = UnityPlayer.currentActivity;
	}
	
	public static void SetDebug(final int val)
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				if(val == 0){
					isDebug = false;
				}
				else
				{
					isDebug = true;
					Toast.makeText(activity, "[TextToSpeechPlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	public static void init()
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				// Each init replaces the static controller with a new one. The fragment is added
				// without a view, and commit only schedules the transaction, so its lifecycle and
				// data check start after the transaction has been executed.
				textToSpeechController = new TextToSpeechController();
				activity.getFragmentManager().beginTransaction()
				.add(textToSpeechController, "textToSpeechController").commit();
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] initTextToSpeech", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void registerBroadcastEvent()
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				// The controller also registers this receiver itself in onActivityCreated.
				textToSpeechController.registerBroadcastEvent();
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] registerBroadcastEvent", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void unregisterBroadcastEvent()
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				textToSpeechController.unregisterBroadcastEvent();
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] unregisterBroadcastEvent", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void setTextToSpeechCallbackListener(final TTSCallback ttsCallback)
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				// Controller events fired before this runnable runs, such as an early Init, find
				// no listener and are dropped.
				textToSpeechController.setTextToSpeechCallbackListener(ttsCallback);
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] setTextToSpeechCallbackListener: ", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void checkTTSData()
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				textToSpeechController.checkTTSData();
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] checkTTSData", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void getAvailableLocale()
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				textToSpeechController.getAvailableLocale();
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] get Available Locale: ", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void setLocaleByCountry(final String localeCountry)
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				textToSpeechController.setLocaleByCountry(localeCountry);
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] set Locale By Country: ", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void setLocale(final int val)
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				textToSpeechController.setLocale(val);
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] setLocale: " + val, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void setPitch(final float pitch)
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				textToSpeechController.setPitch(pitch);
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] setPitch: " + pitch, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void setSpeechRate(final float speechRate)
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				textToSpeechController.setSpeechRate(speechRate);
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] setSpeechRate: " + speechRate, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void speakOut(final String whatToSay, final String utteranceId)
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				// The controller's speak needs its engine to exist, which happens only after the
				// voice-data check passes or data is installed.
				textToSpeechController.speak(whatToSay, utteranceId);
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] SpeakOut: " + whatToSay + " utteranceId: " + utteranceId, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void shutDownTextToSpeechService()
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				// After shutdown, a new engine can be created only by another data check or
				// install broadcast, e.g. through checkTTSData.
				textToSpeechController.Shutdown();
				
				if(isDebug)
					Toast.makeText(activity, "[TextToSpeechPlugin] shutDownTextToSpeechService", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static boolean checkTTSDataActivity() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDebug)
					Toast.makeText(activity, "check tts data activity if available ...", Toast.LENGTH_SHORT).show();
			}
		});

		// Runs the installer lookup on the UI thread and blocks until it finishes; an interruption
		// or exception leaves the result false.
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return textToSpeechController.checkTTSActivity();
			}
		});
		activity.runOnUiThread(task);

		boolean isAvailable = false;
		try {
			isAvailable = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return isAvailable;
	}
	
	public static boolean isSpeaking()
	{
		activity.runOnUiThread(new Runnable()
		{    		
			@Override
			public void run()
			{
				if(isDebug)
					Toast.makeText(activity, "check isSpeaking ...", Toast.LENGTH_SHORT).show();
			}
		});

		// Returns false both when nothing is playing and when the engine has not been created or
		// was shut down.
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return textToSpeechController.isSpeaking();
			}
		});
		activity.runOnUiThread(task);

		boolean speaking = false;
		try {
			speaking = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return speaking;
	}
	
}
