/*
 * Builds a GluAnalytics from a JSON config. It parses either the saved reconfigure file or the
 * passed config, takes the csdk.gluAnalytics section, and starts a worker thread for it. It then
 * wires in two Firehose record streams, a cache, a Performance and the settings from both configs.
 * The result is wrapped in an Analytics facade that a bus handler is subscribed with, and that
 * handler becomes the callback passed to init.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesisfirehose.AmazonKinesisFirehoseClient;
import com.amazonaws.util.IOUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;

import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;

/**
 * Starts the analytics SDK for the game's native code from the app config (its "csdk.gluAnalytics"
 * section) and the runtime config. A config saved by a "reconfigure" on the bus replaces the app
 * config from the next start on.
 */
public class GluAnalyticsFactory {
	private static final String RECONFIGURE_CACHE_FILE = "gasdkrmtcfg";

	private final Context mContext;

	public GluAnalyticsFactory(Context context) {
		Common.require(context != null, "context == null");
		// Only the application context is kept, so the factory and the streams built from it do
		// not hold on to an activity.
		mContext = context.getApplicationContext();
		Common.init(mContext);
	}

	public IAnalytics createAnalytics(String config, Map<String, Object> runtimeConfig) {
		Map<String, Object> sdk;
		try {
			// A saved file wins over the config argument; a JSON error in either is rethrown
			// through Common.propagate.
			String saved = readCacheFile(RECONFIGURE_CACHE_FILE);
			sdk = ConfigUtil.getMap(JsonUtil.parseJsonObject(saved != null ? saved : config), "csdk.gluAnalytics");
		} catch (JSONException e) {
			throw Common.propagate(e);
		}

		HandlerThread thread = new HandlerThread("GluAnalytics");
		// The thread must be started before getLooper, which waits for the looper and returns null
		// for a thread that is not alive.
		thread.start();
		SharedPreferences prefs = mContext.getSharedPreferences("GluAnalytics", Context.MODE_PRIVATE);

		// recordStream is called twice, so the analytics and pps streams each get their own
		// Firehose client. The disabled flags are negated into enable flags, so disabled.revID
		// true passes false.
		GluAnalytics analytics = new GluAnalytics(mContext, thread.getLooper(),
				ConfigUtil.getString(sdk, "appName"),
				ConfigUtil.getString(sdk, "env"),
				ConfigUtil.getString(sdk, "gameVersion"),
				runtimeConfig,
				url(ConfigUtil.getString(sdk, "geoLookUpUrl")),
				ConfigUtil.getString(sdk, "sessionIDBaseAddress"),
				prefs,
				recordStream(sdk), ConfigUtil.getString(sdk, "analytics.streamName"),
				recordStream(sdk), ConfigUtil.getString(sdk, "pps.streamName"), ConfigUtil.getString(sdk, "pps.appName"),
				ConfigUtil.getString(runtimeConfig, "carrierName"), ConfigUtil.getString(runtimeConfig, "deviceModel"),
				new Performance(),
				ConfigUtil.getLong(sdk, "sessionLimitOrphanEvent"),
				!ConfigUtil.getBoolean(sdk, "disabled.revID"),
				!ConfigUtil.getBoolean(sdk, "disabled.userID"),
				ConfigUtil.getBoolean(sdk, "sendTomographyData"),
				ConfigUtil.getBoolean(sdk, "sendPenguinMTU"),
				ConfigUtil.getList(sdk, "criticalEvents"),
				new CacheService(mContext),
				ConfigUtil.getBoolean(sdk, "oneWayHashUID"),
				ConfigUtil.getBoolean(sdk, "sendGeoEvent"));

		Analytics facade = new Analytics(analytics, analytics, FirebaseAnalytics.getInstance(mContext));
		GluAnalyticsEventHandler handler = GluAnalyticsEventHandler.subscribe(
				GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN, facade, ConfigUtil.getString(sdk, "revSDKVersion"));
		// init runs only after the handler exists, because the handler is the callback it
		// receives.
		analytics.init(handler);
		// Pinpoint is enabled after init, and only when the config sets pinpoint.
		if (ConfigUtil.getBoolean(sdk, "pinpoint")) {
			analytics.enablePinpoint(GluEventBus.SHARED);
		}
		return analytics;
	}

	private IRecordStream recordStream(Map<String, Object> sdk) {
		// Regions.valueOf takes an enum constant name, so a kinesis.region value that is not one
		// throws IllegalArgumentException.
		return new KinesisRecordStream(new AmazonKinesisFirehoseClient(new CognitoCachingCredentialsProvider(mContext,
				ConfigUtil.getString(sdk, "kinesis.identityPoolId"),
				Regions.valueOf(ConfigUtil.getString(sdk, "kinesis.region")))));
	}

	private static URL url(String url) {
		try {
			// A missing geoLookUpUrl gives null; a malformed one is rethrown.
			return url != null ? new URL(url) : null;
		} catch (MalformedURLException e) {
			throw Common.propagate(e);
		}
	}

	/** The named file in the app's cache folder, null when there is none. */
	private String readCacheFile(String name) {
		// Looks only in getCacheDir, so the saved config is lost if the system clears the app
		// cache.
		File file = new File(mContext.getCacheDir(), name);
		if (!file.exists()) {
			return null;
		}
		try {
			return IOUtils.toString(new FileInputStream(file));
		} catch (IOException e) {
			throw Common.propagate(e);
		}
	}
}
