package com.lorvimex.androidplugin.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Screen helpers for the plugin's activities.
 */
public class Utils {

	private Activity activity;
	public boolean isImmersiveMode;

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
				isImmersiveMode = true;
			}
		}, delay);
	}

	/**
	 * Shows the status and navigation bars again, leaving immersive mode.
	 */
	public void showSystemUI() {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		isImmersiveMode = false;
	}

	/**
	 * Asks the user to rate the app packageName; "Rate" opens its store page.
	 */
	public void showRatePopup(String title, String message, final String packageName) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					}
				})
				.setNegativeButton("Later", null).show();
	}

	/**
	 * Every view under view, at any depth, parents before their children.
	 */
	public static Iterable<View> getAllChildrenOfView(View view) {
		ArrayList<View> children = new ArrayList<View>();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				children.add(group.getChildAt(i));
				for (View child : getAllChildrenOfView(group.getChildAt(i))) {
					children.add(child);
				}
			}
		}
		return children;
	}
}
