package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nordanix.plugins.gluanalytics.AnalyticsData;

import csdk.glumarketing.util.log.YLogger;

public class GoogleAdvertisingIDUtil {
	private static final YLogger sLog = YLogger.create(GoogleAdvertisingIDUtil.class);

	/** Blocks, so it must not run on the main thread. Null when the advertising ID can't be had. */
	public static AnalyticsData.AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			return new AnalyticsData.AdvertisingIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
		} catch (Exception e) {
			sLog.i("GAID.ERROR", "e", e);
			return null;
		}
	}
}
