/*
 * Reads device identifiers for the hosting Activity: the secure Android ID, plus the telephony
 * device ID, SIM serial, line-1 number and SIM presence through a lazily fetched TelephonyManager.
 * It also builds a UUID from hashes of three of these values. The synchronous getters return their
 * value directly. The advertising ID is looked up on a separate thread and delivered only through
 * the IDeviceInfoCallback passed to setDeviceInfoCallbackListener; with no listener, the result is
 * only logged.
 */
package com.lorvimex.androidplugin.deviceinfo;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class DeviceInfoController {

	private Activity activity;
	/**
	 * Fetched once by GetTelephonyService. Every telephony getter calls that method first, so
	 * calling init before them is not required.
	 */
	private TelephonyManager tm=null;
	private IDeviceInfoCallback ideviceInfoCallback;
	public DeviceInfoController (Activity _activity)
	{
		activity = _activity;
	}

	public void init () {
		GetTelephonyService ();
	}

	public void setDeviceInfoCallbackListener (IDeviceInfoCallback _ideviceInfoCallback) {
		ideviceInfoCallback = _ideviceInfoCallback;
	}

	private void GetTelephonyService () {
		if (tm == null) {
			tm = (TelephonyManager)activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		}
	}

	public String getAndroidId () {
		String android_id = Settings.Secure.getString (activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.d("DeviceInfoController"," android_id " + android_id);
		return android_id;
	}

	public boolean checkSim() {
		GetTelephonyService ();
		// Any state other than SIM_STATE_ABSENT counts as present, including SIM_STATE_UNKNOWN.
		boolean simAvailable = tm.getSimState () != TelephonyManager.SIM_STATE_ABSENT; // return the device has sim card or not
		Log.d("DeviceInfoController"," tm.getSimState() " + tm.getSimState());
		return simAvailable;
	}

	public String getTelephonyDeviceId() {
		GetTelephonyService ();
		Log.d("DeviceInfoController"," tm.getDeviceId() " + tm.getDeviceId());
		// Concatenating with "" turns a null device ID into the text "null" instead of returning
		// null.
		return 	"" + tm.getDeviceId();
	}

	public String getTelephonySimSerialNumber() {
		GetTelephonyService ();
		Log.d("DeviceInfoController"," tm.getSimSerialNumber() " + tm.getSimSerialNumber());
		return 	"" + tm.getSimSerialNumber();
	}

	public String generateUniqueId() {
		GetTelephonyService ();
		// All three sources are forced to non-null strings the same way. A missing ID therefore
		// hashes as the text "null", and the same inputs always give the same UUID.
		String tmDevice = ""+tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + getAndroidId();
		// The int hash is sign-extended to long and becomes the UUID's high 64 bits.
		long deviceUUID = androidId.hashCode();
		// The device hash fills the upper 32 bits and the serial hash the lower 32. The mask stops
		// sign extension: without it, a serial hash of -1 would widen to all 64 bits set and, once
		// ORed, overwrite the device half.
		long longUUID = ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode () & 0xFFFFFFFFL);
		UUID uuid = new UUID(deviceUUID,longUUID);
		String uniqueId = uuid.toString();
		Log.d("DeviceInfoController" ,"uniqueId " + uniqueId);
		return uniqueId;
	}


	/**
	 * Blocks on the Play services lookup, and is called only from the worker thread in
	 * getAdvertisingId. The listener gets either Complete with the ID or Fail with the exception's
	 * simple class name.
	 */
	private void extracAdvertisingId () {
		AdvertisingIdClient.Info adInfo = null;
		Context context = activity.getBaseContext();
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

		} catch (IllegalStateException e) {
			if (ideviceInfoCallback !=null) {
				ideviceInfoCallback.GetAdvertisingIdFail("IllegalStateException");
			}
			e.printStackTrace();
			Log.d("DeviceInfoController","Advertising IllegalStateException ");
			return;
		} catch (GooglePlayServicesRepairableException e) {
			if (ideviceInfoCallback !=null) {
				ideviceInfoCallback.GetAdvertisingIdFail("GooglePlayServicesRepairableException");
			}
			e.printStackTrace();
			Log.d("DeviceInfoController","Advertising GooglePlayServicesRepairableException ");
			return;

		}catch (IOException e) {
			if (ideviceInfoCallback !=null) {
				ideviceInfoCallback.GetAdvertisingIdFail("IOException");
			}
			e.printStackTrace();
			Log.d("DeviceInfoController","Advertising IOException ");
			return;
		}catch (GooglePlayServicesNotAvailableException e) {
			if (ideviceInfoCallback !=null) {
				ideviceInfoCallback.GetAdvertisingIdFail("GooglePlayServicesNotAvailableException");
			}
			Log.d("DeviceInfoController","Advertising GooglePlayServicesNotAvailableException ");
			e.printStackTrace();
			return;
		}
		// Each lookup exception above has already reported its failure and returned. A null
		// adInfo that arrives here throws, and the listener gets "NullPointerException".
		try {
			String adId = adInfo.getId();
			if (ideviceInfoCallback !=null) {
				ideviceInfoCallback.GetAdvertisingIdComplete(adId);
			}
			Log.d("DeviceInfoController","Advertising id "+adId);
		}catch (NullPointerException e)
		{
			if (ideviceInfoCallback !=null) {
				ideviceInfoCallback.GetAdvertisingIdFail("NullPointerException");
			}
			e.printStackTrace();
			Log.d("DeviceInfoController","Advertising NullPointerException ");
		}
	}

	public void getAdvertisingId () {

		// AdvertisingIdClient.getAdvertisingIdInfo refuses calls on the main thread, so the lookup
		// runs on this new thread.
		final class AdvertisingIdLooperThread extends Thread {

			@Override
			public void run() {

				// The thread gets its own Looper for the lookup and quits it afterwards. loop() is
				// never entered, so run ends as soon as the lookup returns.
				Looper.prepare();

				extracAdvertisingId ();

				Looper.myLooper().quit();
			}

		}
		AdvertisingIdLooperThread advertisingIdLooperThread = new AdvertisingIdLooperThread();
		advertisingIdLooperThread.start();
	}

	public String getPhoneNumber(){
		GetTelephonyService ();
		String phoneNumber = tm.getLine1Number();
		Log.d("DeviceInfoController"," getPhoneNumber " + phoneNumber);
		return phoneNumber;

	}
	/**
	 * Toast.makeText needs a thread with a Looper, such as the UI thread.
	 */
	void showToastMessage (String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

}
