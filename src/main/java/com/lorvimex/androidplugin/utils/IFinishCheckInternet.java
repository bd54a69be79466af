package com.lorvimex.androidplugin.utils;

/**
 * Told whether the device has an internet connection.
 */
public interface IFinishCheckInternet {
	void checkInternetComplete(boolean haveInternet);
}
