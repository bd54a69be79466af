/*
 * Exposes DeviceInfoController to Unity as static methods that share one Activity, one controller
 * and a debug flag. The constructor copies UnityPlayer.currentActivity into the static field, then
 * init builds the controller on the UI thread; the other methods assume both steps have run. Each
 * value getter queues a debug toast, then a FutureTask, on the UI thread and blocks the caller
 * until the task returns. runOnUiThread runs both inline when the caller is already on the UI
 * thread. An interruption or a controller exception is printed and returned as "" or false.
 */
package com.lorvimex.androidplugin.deviceinfo;

import android.app.Activity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class DeviceInfoPlugin {

	/**
	 * Starts true, so debug toasts show until SetDebug(0) has run on the UI thread.
	 */
	private static boolean isDebug = true;
	private static Activity  activity=null;
	private static DeviceInfoController deviceInfoController=null;

	public DeviceInfoPlugin() {
		activity = UnityPlayer.currentActivity;
	}
	/**
	 * Zero turns debug toasts off. Any other value turns them on and shows that value, so
	 * SetDebug(2) shows "[DeviceInfoPlugin] enable debug 2".
	 */
	public static void SetDebug (final int val) {
		activity.runOnUiThread(new Runnable () {
			public void run() {
				if (val == 0) {
					isDebug = false;
				} else {
					isDebug = true;
					Toast.makeText (activity,"[DeviceInfoPlugin] enable debug "+val,Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void init() {
		// Later methods touch deviceInfoController only inside UI-thread runnables. Those run
		// after this one when posted later, so calling init first is enough.
		activity.runOnUiThread ( new Runnable () {
			public void run() {
				deviceInfoController = new DeviceInfoController (activity);
				deviceInfoController.init();
				if (isDebug) {
				Toast.makeText (activity, "[DeviceInfoPlugin] init", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * This listener receives the advertising ID results on the controller's worker thread, not on
	 * the UI thread.
	 */
	public static void setDeviceInfoCallbackListener (final IDeviceInfoCallback ideviceInfoCallback) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				deviceInfoController.setDeviceInfoCallbackListener(ideviceInfoCallback);
				if (isDebug) {
					Toast.makeText(activity, "[DeviceInfoPlugin] setDeviceInfoCallbackListener", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	public static String getAndroidId () {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,"[DeviceInfoPlugin] getting Android id...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Queued after the toast runnable, so it runs after the toast is shown.
		FutureTask<String> taskString = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return deviceInfoController.getAndroidId();
			}
		});
		activity.runOnUiThread(taskString);
		try {
			// Blocks until the UI thread has run the task. Either caught exception falls through
			// to the empty-string return.
			return taskString.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return "";
	}
	public static String getTelephonyDeviceId() {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,"[DeviceInfoPlugin] getting Telephony Device id...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		FutureTask<String> taskString = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return deviceInfoController.getTelephonyDeviceId();
			}
		});

		activity.runOnUiThread(taskString);

		try {
			return taskString.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return "";

	}

	public static String getTelephonySimSerialNumber() {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,"[DeviceInfoPlugin] getting Telephony Sim Serial Number...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		FutureTask<String> taskString = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return deviceInfoController.getTelephonySimSerialNumber();
			}
		});

		activity.runOnUiThread(taskString);
		try {
			return taskString.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String getPhoneNumber () {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,"[DeviceInfoPlugin] getting Phone Number...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		FutureTask<String> taskString = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return deviceInfoController.getPhoneNumber();
			}
		});

		activity.runOnUiThread(taskString);
		try {
			// The controller passes getLine1Number through without the "" concatenation, so this
			// can return null as well as a number or "".
			return taskString.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns nothing. The ID or the failure reaches the listener later, from the worker thread
	 * the controller starts.
	 */
	public static void getAdvertisingId () {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				deviceInfoController.getAdvertisingId();
				if (isDebug) {
					Toast.makeText(activity,"[DeviceInfoPlugin] getting Advertising Id...", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static String generateUniqueId () {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,"[DeviceInfoPlugin] generating Unique Id...", Toast.LENGTH_SHORT).show();
				}
			}
		});

		FutureTask<String> taskString = new FutureTask<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				// The result comes from hashes, not randomness, so it is the same on every call
				// while the identifiers are unchanged.
				return deviceInfoController.generateUniqueId ();
			}
		});

		activity.runOnUiThread(taskString);
		try {
			return taskString.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return "";
	}

	public static boolean checkSim() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,"[DeviceInfoPlugin] checking Sim if present...", Toast.LENGTH_SHORT).show();
				}
			}
		});
		FutureTask<Boolean> taskBoolean = new FutureTask<Boolean>(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return deviceInfoController.checkSim();
			}
		});
		activity.runOnUiThread(taskBoolean);
		try {
			// The Boolean is unboxed here. An interruption or a controller exception gives false,
			// which looks the same as an absent SIM.
			return taskBoolean.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}
}
