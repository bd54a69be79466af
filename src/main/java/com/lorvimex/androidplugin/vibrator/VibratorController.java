package com.lorvimex.androidplugin.vibrator;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * Runs the device's vibrator; isVibrating tells whether a vibration was started and not stopped.
 */
public class VibratorController {
	private Vibrator vibrator;
	public boolean isVibrating;

	public VibratorController(Activity activity) {
		vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void vibrate(long milliseconds) {
		vibrator.vibrate(milliseconds);
		isVibrating = true;
	}

	/**
	 * Repeats the pattern (off/on durations in ms) until stopVibrate.
	 */
	public void vibratePattern(long[] pattern) {
		vibrator.vibrate(pattern, 0);
		isVibrating = true;
	}

	public void stopVibrate() {
		vibrator.cancel();
		isVibrating = false;
	}
}
