/*
 * Gives Unity callers static, blocking access to the time values of a TimeController by running
 * each query on the Android UI thread. The constructor must run once before any static method: it
 * captures UnityPlayer.currentActivity and creates the controller, and every call shares both
 * through static fields. Each getter posts an optional debug toast, then posts a FutureTask that
 * calls the controller and waits on it. It returns the task's string, or "" if the wait is
 * interrupted or the controller throws.
 */
package com.lorvimex.androidplugin.time;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TimePlugin
{
	private static Activity activity;
	/**
	 * Starts true, so every getter shows a toast until a SetDebug(0) runnable has run on the UI
	 * thread.
	 */
	private static boolean isDebug  = true;
	private static TimeController timeController;

	public TimePlugin(){
		activity = UnityPlayer.currentActivity;
		timeController = new TimeController(activity);
	}

	public static void SetDebug(final int val)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Only 0 turns debug off; any other value, e.g. 5, turns it on and toasts "enable
				// debug 5".
				if(val == 0){
					isDebug = false;
				}
				else
				{
					isDebug = true;
					Toast.makeText(activity, "[TimePlugin] enable debug " + val, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static String getTime()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(isDebug)
					Toast.makeText(activity, "[TimePlugin] getting time...", Toast.LENGTH_SHORT).show();
			}
		});

		// The controller is only called on the UI thread; if the caller already is the UI thread,
		// runOnUiThread runs the task at once, so get() below returns without waiting on a queued
		// task.
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return timeController.getTime();
			}
		});
		activity.runOnUiThread(task);

		// Stays "" when the wait is interrupted or the controller throws, so the caller receives
		// "" in both cases and the error appears only in the printed stack trace.
		String currentTime = "";
		try {
			currentTime = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return currentTime;
	}


	public static String getHour()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(isDebug)
					Toast.makeText(activity, "[TimePlugin] get Hour...", Toast.LENGTH_SHORT).show();
			}
		});

		// Same post-and-wait pattern as getTime; getMinute and getSecond below repeat it with
		// their own controller call and toast text.
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return timeController.getHour();
			}
		});
		activity.runOnUiThread(task);

		String currentHour = "";
		try {
			currentHour = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return currentHour;
	}

	public static String getMinute()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(isDebug)
					Toast.makeText(activity, "[TimePlugin] get Minute...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return timeController.getMinute();
			}
		});
		activity.runOnUiThread(task);

		String currentMinute = "";
		try {
			currentMinute = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return currentMinute;
	}

	public static String getSecond()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(isDebug)
					Toast.makeText(activity, "[TimePlugin] get second...", Toast.LENGTH_SHORT).show();
			}
		});

		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return timeController.getSecond();
			}
		});
		activity.runOnUiThread(task);

		String currentSecond = "";
		try {
			currentSecond = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return currentSecond;
	}
}
