package com.lorvimex.androidplugin.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Plays a video of the app's raw resources in the device's video player, from the position kept
 * across the activity's pause and resume.
 */
public class VideoPlayerController {
	private static final String POSITION = "videoPosition";
	private Activity activity;
	private int position;

	public VideoPlayerController(Activity activity) {
		this.activity = activity;
	}

	public void startVideoPlayerIntent(String videoName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + videoName), "video/*");
		intent.putExtra("position", position);
		activity.startActivity(intent);
	}

	public void pause(Bundle state) {
		state.putInt(POSITION, position);
	}

	public void resume(Bundle state) {
		position = state.getInt(POSITION);
	}
}
