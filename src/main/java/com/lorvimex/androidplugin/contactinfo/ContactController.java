package com.lorvimex.androidplugin.contactinfo;

import android.app.Fragment;

/**
 * Headless contact fragment.
 */
public class ContactController extends Fragment {
}
