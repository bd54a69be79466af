package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen helpers for the plugin's activities.
 */
public class Utils {

	private Activity activity;

	public Utils(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Hides the title and status bars; call it before setContentView.
	 */
	public void fullScreenMode() {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * After delay ms, hides the status and navigation bars until the user swipes them in.
	 */
	public void immerseMode(int delay) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}, delay);
	}
}
