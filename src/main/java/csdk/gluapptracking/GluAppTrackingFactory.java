/*
 * Returns an IGluAppTracking at once as a QueuingAppTracking and builds the real tracker on a
 * background thread, then attaches it with delegateTo. If the event bus is disconnected or config
 * updates are disabled, the build uses the parsed startup config directly. Otherwise a config
 * handler is subscribed with a JSON copy of the config and asked for config within a timeout; the
 * action it is given parses a JSON string and builds on a new thread. A build yields a
 * DummyAppTracking when the tracker is disabled, or else an AppTrackingImpl over a Singular
 * tracker and a Firebase tracker that share a list of privacy listeners.
 */
package csdk.gluapptracking;

import android.app.Activity;
import android.text.TextUtils;

import com.singular.sdk.Singular;

import csdk.gluapptracking.eventbus.GluAppTrackingConfigEventHandler;
import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.DummyAppTracking;
import csdk.gluapptracking.impl.GluFirebase;
import csdk.gluapptracking.impl.GluSingular;
import csdk.gluapptracking.impl.QueuingAppTracking;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.IAction1;
import csdk.gluapptracking.util.IAction3;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;
import csdk.glumarketing.util.log.YLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GluAppTrackingFactory {
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());

	private final Activity mActivity;

	public GluAppTrackingFactory(Activity activity) {
		// Fails fast on a null activity, because every tracker built later receives this same
		// activity.
		Common.require(activity != null, "activity == null");
		mActivity = activity;

		YLoggers.sdkVersion(mLog, "GluAppTracking", "4.10.1-188ded7");
	}

	/**
	 * config must be a JSON object string; a JSONException is rethrown through Common.propagate.
	 * Errors from the build itself surface on a background thread, not here.
	 */
	public IGluAppTracking createAppTracking(String config, final Map<String, Object> runtimeConfig) {
		final Map<String, Object> configMap;
		final String configJson;

		try {
			configMap = JsonUtil.parseJsonObject(config);
			configJson = JsonUtil.toJson(configMap); // Copy, deep copy
		} catch (JSONException e) {
			throw Common.propagate(e);
		}

		final boolean configUpdateDisabled = ConfigUtil.getBoolean(
				configMap, "csdk.gluAppTracking.disabled.configUpdate", false);

		// The timeout is read in seconds and converted to milliseconds, for example 2.5 becomes
		// 2500. Fractions of a millisecond are dropped by the cast, and the default of 5 gives
		// 5000.
		long configUpdateTimeoutInMillis =
				(long) (ConfigUtil.getDouble(configMap, "csdk.gluAppTracking.configUpdate.timeoutInSec", 5d) * 1000L);

		// Callers get this object before any real tracker exists. Every build path attaches its
		// result to this same instance.
		final QueuingAppTracking tracking = new QueuingAppTracking();

		final IAction3<String, String, Map<String, Object>> configUpdateAction =
				new IAction3<String, String, Map<String, Object>>() {
					@Override
					public void apply(
							final String jsonConfig, final String source, final Map<String, Object> runtimeConfig) {
						// The source is upper-cased with Locale.US so the log text does not depend
						// on the device locale. A null source is logged as null.
						mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking", "source", source != null ? source.toUpperCase(Locale.US) : null);

						// Parsing and building run on a new thread for each update, so a JSON
						// error here is thrown on that thread rather than to whoever delivered the
						// config.
						new Thread() {
							@Override
							public void run() {
								Map<String, Object> config;

								try {
									config = JsonUtil.parseJsonObject(jsonConfig);
								} catch (JSONException e) {
									throw Common.propagate(e);
								}

								doCreateQueuingAppTracking(tracking, config, runtimeConfig);
							}
						}.start();
					}
				};

		GluEventBus eventBus = eventBus(configMap);

		// Either condition skips the event-bus config request and builds straight from the startup
		// config.
		if (!eventBus.isConnected() || configUpdateDisabled) {
			mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking", "source", "APP-NO-EB");

			new Thread() {
				@Override
				public void run() {
					doCreateQueuingAppTracking(tracking, configMap, runtimeConfig);
				}
			}.start();
		} else {
			GluAppTrackingConfigEventHandler
					.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, configUpdateAction, configJson, runtimeConfig)
					.requestConfig(configUpdateTimeoutInMillis);
		}

		return tracking;
	}

	private void doCreateQueuingAppTracking(QueuingAppTracking tracking, Map<String, Object> config,
											Map<String, Object> runtimeConfig) {
		try {
			tracking.delegateTo(doCreateAppTracking(config, runtimeConfig));
		} catch (RuntimeException e) {
			tracking.destroy();
			throw Common.propagate(e);
		}
	}

	private IGluAppTracking doCreateAppTracking(final Map<String, Object> config,
												Map<String, Object> runtimeConfig) {
		// This key sits under "csdk.disabled" rather than under the "csdk.gluAppTracking" map read
		// below.
		if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking")) {
			YLoggers.sdkConfiguration(mLog, "gluAppTracking", "enabled", false);

			return new DummyAppTracking();
		}

		// "debug.all" under the SDK map wins; when it is absent, the top-level "build.development"
		// flag decides.
		boolean debug = ConfigUtil.getBoolean(configSdk(config), "debug.all", ConfigUtil.getBoolean(config, "build.development"));
		boolean disableCustomPrivacy = ConfigUtil.getBoolean(configSdk(config), "disabled.customPrivacyFlags", false);

		// The four privacy flags default to false and only seed the initial PrivacyStatus.
		boolean privacyGdprApplies = ConfigUtil.getBoolean(configSdk(config), "debug.gdprApplies", false);
		boolean privacyUnderAgeUser = ConfigUtil.getBoolean(configSdk(config), "debug.underAgeUser", false);
		boolean privacyTeen = ConfigUtil.getBoolean(configSdk(config), "debug.teen", false);
		boolean privacyEaTargetedMarketing = ConfigUtil.getBoolean(configSdk(config), "debug.eaTargetedMarketing", false);

		// createSingular adds to this list, and AppTrackingImpl receives it, so privacy changes
		// reach the Singular listener.
		final List<IAction1<PrivacyStatus>> privacyListeners = new ArrayList<IAction1<PrivacyStatus>>();
		final PrivacyStatus privacyStatus =
				new PrivacyStatus(
						privacyGdprApplies, privacyUnderAgeUser, privacyTeen, privacyEaTargetedMarketing);

		// The bus is chosen again from this config, so an updated config can disconnect it.
		GluEventBus eventBus = eventBus(config);

		IGluAppTracking singular = createSingular(mActivity, config, debug, privacyStatus, privacyListeners, eventBus, runtimeConfig);
		IGluAppTracking firebase = createFirebase(config);

		Map<String, IGluAppTracking> appTrackings = Common.createMap();

		// The creators shown never return null, so both keys end up present. A disabled Singular
		// still adds a DummyAppTracking.
		putIfNotNull(appTrackings, "singular", singular);
		putIfNotNull(appTrackings, "firebase", firebase);

		AppTrackingImpl appTracking = new AppTrackingImpl(mActivity, appTrackings, privacyListeners, disableCustomPrivacy);

		// The event handler subscribed for this instance on the global token is passed in during
		// init.
		appTracking.init(GluAppTrackingEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, appTracking));

		return appTracking;
	}

	private static GluEventBus eventBus(Map<String, Object> config) {
		// Setting this key to true returns the disconnected bus; absent or false gives the shared
		// bus.
		if (ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eventBus", false)) {
			return GluEventBus.DISCONNECTED;
		} else {
			return GluEventBus.SHARED;
		}
	}

	private static Map<String, Object> configSdk(Map<String, Object> config) {
		return ConfigUtil.getMap(config, "csdk.gluAppTracking");
	}

	private static Map<String, Object> configDisabled(Map<String, Object> config) {
		// The nested "disabled" map under "csdk.gluAppTracking" is where the "singular" switch is
		// read.
		return ConfigUtil.getMap(configSdk(config), "disabled");
	}

	private static void putIfNotNull(Map<String, IGluAppTracking> map, String key, IGluAppTracking value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	private IGluAppTracking createFirebase(Map<String, Object> config) {
		List<Object> eventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.firebase.eventExclusionList");

		return new GluFirebase(eventExclusionList);
	}

	private IGluAppTracking createSingular(Activity activity, Map<String, Object> config,
			boolean debug, PrivacyStatus privacyStatus,
			List<IAction1<PrivacyStatus>> privacyListeners, GluEventBus eventBus,
			Map<String, Object> runtimeConfig) {
		Map<String, Object> disabledServices = configDisabled(config);
		boolean sendRevID = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.singular.sendRevID", false);
		String apiKey = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiKey");
		String apiSecret = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiSecret");
		String notificationService = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.notificationService");
		List<Object> eventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.singular.eventExclusionList");
		// Each flag here is the negation of a "disabled" key that defaults to true, so it is false
		// unless config sets that key to false. For example, disabled.trackAdRevenue = false makes
		// trackAdRevenue true.
		boolean trackAdRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackAdRevenue", true);
		boolean trackZeroRevenue = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackZeroRevenue", true);
		// These two disabled keys default to false, so sendUserID and setUIDFromRTConf are true
		// unless config sets their keys to true.
		boolean sendUserID = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.sendUserID", false);
		boolean setUIDFromRTConf = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.setUIDFromRTConf", false);

		String iapValidationReceiptEnvironment = ConfigUtil.getString(
				config, "csdk.gluAppTracking.singular.iapValidation.receiptEnvironment", "PROD");
		String iapValidationEndpoint = ConfigUtil.getString(
				config, "csdk.gluAppTracking.singular.iapValidation.endpoint", "https://live.prod.gvs.example/gvs");
		boolean trackIapRevenue = !ConfigUtil.getBoolean(
				config, "csdk.gluAppTracking.disabled.trackIapRevenue", true);
		boolean trackWebStoreRevenue = !ConfigUtil.getBoolean(
				config, "csdk.gluAppTracking.disabled.trackWebStoreRevenue", true);
		boolean trackOfferWallRevenue = !ConfigUtil.getBoolean(
				config, "csdk.gluAppTracking.disabled.trackOfferWallRevenue", true);
		boolean reportRevenueInUSD = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.reportRevenueInUSD", true);

		// These two flags are read without negation. useLimitedDataSharing is true only when its
		// key is true, and passFbAppId defaults to true.
		boolean useLimitedDataSharing = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.useLimitedDataSharing", false);
		boolean passFbAppId = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.shouldPassFBAppId", true);
		boolean collectOAID = !ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.collectOAID", true);

		// localId stays empty unless setUIDFromRTConf holds; a missing "userIdentifier" also
		// yields an empty ID, with a warning.
		String localId = "";
		if (setUIDFromRTConf) {
			localId = ConfigUtil.getString(runtimeConfig, "userIdentifier", "");

			if (TextUtils.isEmpty(localId)) {
				mLog.w("SINGULAR.INIT", null, null,
						"Missing 'userIdentifier' in runtime config. Singular will be initialized with empty userID", true);
			}
		}

		// Sending the user ID overrides sendRevID and turns it off.
		if (sendUserID) {
			sendRevID = false;
		}

		// Targeted marketing takes part in the stop decision unless this key is set to true.
		boolean applyTargetedMarketingToTrackingStop =
				!ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eaTargetedMarketingStopsTracking", false);

		// A disabled Singular returns before the credential checks, so missing keys do not matter
		// in that case.
		if (ConfigUtil.getBoolean(disabledServices, "singular")) {
			YLoggers.sdkConfiguration(mLog, "singular", "l", "gluAppTracking", "enabled", false);

			return new DummyAppTracking();
		} else {
			// A null or empty API key, API secret or notification service throws
			// IllegalArgumentException, which makes doCreateQueuingAppTracking destroy the queue.
			if (TextUtils.isEmpty(apiKey)) {
				throw new IllegalArgumentException("Singular API key is null or empty.");
			}

			if (TextUtils.isEmpty(apiSecret)) {
				throw new IllegalArgumentException("Singular API secret is null or empty.");
			}

			if (TextUtils.isEmpty(notificationService)) {
				throw new IllegalArgumentException("Notification service is null or empty.");
			}

			final GluSingular singular = new GluSingular(activity, apiKey, apiSecret, debug,
					sendRevID, notificationService, eventExclusionList, trackAdRevenue, trackZeroRevenue,
					sendUserID, localId,
					iapValidationReceiptEnvironment, iapValidationEndpoint, trackIapRevenue, trackWebStoreRevenue,
					trackOfferWallRevenue, reportRevenueInUSD, useLimitedDataSharing, passFbAppId, collectOAID);

			YLoggers.sdkConfiguration(mLog, "singular", "l", "gluAppTracking", "enabled", true);

			privacyListeners.add(new IAction1<PrivacyStatus>() {
				@Override
				public void apply(PrivacyStatus privacyStatus) {
					// For example, a status with underAgeUser and teen false and
					// eaTargetedMarketing false, plus the stop rule on, gives disableTracking
					// true. Without limited data sharing, that stops all tracking.
					boolean disableTracking = privacyStatus.underAgeUser || privacyStatus.teen
							|| (applyTargetedMarketingToTrackingStop && !privacyStatus.eaTargetedMarketing);

					if (!disableTracking) {
						if (Singular.isAllTrackingStopped()) {
							Singular.resumeAllTracking();
						}

						// Limited data sharing is only switched off here if the limited-sharing
						// mode is configured, undoing a restricted call made earlier.
						if (useLimitedDataSharing) {
							Singular.limitDataSharing(false);
						}

						if (privacyStatus.gdprApplies) {
							Singular.trackingOptIn();
						}
					} else {
						// In limited-sharing mode, a restricted user keeps tracking running,
						// resuming it if it was stopped, but with data sharing limited.
						if (useLimitedDataSharing) {
							if (Singular.isAllTrackingStopped()) {
								Singular.resumeAllTracking();
							}
							Singular.limitDataSharing(true);

						} else {
							Singular.stopAllTracking();
						}
					}

					// The resulting Singular state is logged only in debug mode, after each
					// privacy change is applied.
					if (debug) {
						mLog.d("SINGULAR.PRIVACY", null, null, "limitDataSharing", Singular.getLimitDataSharing());
						mLog.d("SINGULAR.PRIVACY", null, null, "trackingStopped", Singular.isAllTrackingStopped());
					}

				}

			});

			// Revenue events are taken from the bus only when the matching flag is on and the bus
			// is connected.
			if (trackAdRevenue && eventBus.isConnected()) {
				singular.handleAdRevenueEvents(eventBus);
			}

			if (trackIapRevenue && eventBus.isConnected()) {
				singular.handleIAPEvents(eventBus);
			}

			return singular;
		}
	}
}
