package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

public class AnalyticsData {
	public static class AdvertisingIdInfo {
		public final String advertisingId;
		public final Boolean adTrackingLimited;

		public AdvertisingIdInfo(String advertisingId, Boolean adTrackingLimited) {
			this.advertisingId = advertisingId;
			this.adTrackingLimited = adTrackingLimited;
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The boot time in epoch seconds; out[0] gets the realtime and out[1] the raw monotonic clock, in ms. */
	public static Long getDeviceBootTimeSec(Long[] out) {
		long realtime = SystemClock.elapsedRealtime();
		out[0] = realtime;
		out[1] = System.nanoTime() / 1000000L;
		return (System.currentTimeMillis() - realtime) / 1000L;
	}
}
