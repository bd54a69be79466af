package com.lorvimex.androidplugin.speech;

import android.app.Activity;

/**
 * Speech helper of an activity.
 */
public class SpeechController {
	public SpeechController(Activity activity) {
	}
}
