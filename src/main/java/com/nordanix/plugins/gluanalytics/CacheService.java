package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the current identifiers in their own preferences file, where readers outside the SDK find them. */
public class CacheService {
	private final SharedPreferences mPrefs;

	public CacheService(Context context) {
		mPrefs = context.getSharedPreferences("GluAnalyticsCache", Context.MODE_PRIVATE);
	}

	public void putData(String deviceId, String appName, String userId, String revId, String sessionId, String ipAddress) {
		mPrefs.edit()
				.putString("deviceId", deviceId)
				.putString("appName", appName)
				.putString("userId", userId)
				.putString("revId", revId)
				.putString("sessionId", sessionId)
				.putString("ipAddress", ipAddress)
				.apply();
	}

	/** Writes what is pending; the identifiers stay for the readers. */
	public void destroy() {
		mPrefs.edit().commit();
	}
}
