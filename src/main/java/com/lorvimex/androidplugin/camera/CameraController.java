package com.lorvimex.androidplugin.camera;

import android.app.Fragment;

/**
 * Headless camera fragment; folderName is the folder its pictures go to.
 */
public class CameraController extends Fragment {
	public String folderName;
}
