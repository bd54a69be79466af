package com.lorvimex.androidplugin.deviceinfo;

/**
 * Implemented on the Unity side (AndroidJavaProxy); the method names are the ones it answers to.
 */
public interface IDeviceInfoCallback {
	void GetAdvertisingIdComplete(String advertisingId);

	void GetAdvertisingIdFail(String reason);
}
