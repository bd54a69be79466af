package com.lorvimex.androidplugin.image;

import android.app.Fragment;

/**
 * Headless image fragment.
 */
public class ImageController extends Fragment {
}
