/*
 * Facade over the SDK. The identifier getters go to the parameters getter, and the lifecycle and
 * raw logging calls go straight to IAnalytics. The game-level log methods build a data map and
 * call internal_logEvent, with fixed category strings in st1 and st2 and the subject in st3.
 * Firebase user properties and events go to the FirebaseAnalytics instance. The factory passes the
 * same GluAnalytics object as both IAnalytics and the parameters getter, so both views share its
 * state.
 */
package com.nordanix.plugins.gluanalytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.math.BigDecimal;
import java.util.Map;

/** What the event bus handler calls: the analytics SDK, its game events, and Firebase analytics. */
public class Analytics {
	private final IAnalytics mAnalytics;
	private final IAnalyticsParametersGetter mParameters;
	private final FirebaseAnalytics mFirebase;

	public Analytics(IAnalytics analytics, IAnalyticsParametersGetter parameters, FirebaseAnalytics firebase) {
		mAnalytics = analytics;
		mParameters = parameters;
		mFirebase = firebase;
	}

	public String getAnalyticsDeviceIdentifier() {
		return mParameters.getAnalyticsDeviceIdentifier();
	}

	public String getAnalyticsApplicationName() {
		return mParameters.getAnalyticsApplicationName();
	}

	public String getAnalyticsEnvironment() {
		return mParameters.getAnalyticsEnvironment();
	}

	public String getRevenueIdentifier() {
		return mParameters.getRevenueIdentifier();
	}

	public String getSessionIdentifier() {
		return mParameters.getSessionIdentifier();
	}

	public void destroy() {
		mAnalytics.destroy();
	}

	public void onPause() {
		mAnalytics.onPause();
	}

	public void onResume() {
		mAnalytics.onResume();
	}

	public void setUserIdentifier(String userIdentifier) {
		mAnalytics.setUserIdentifier(userIdentifier);
	}

	public void internal_setRevID(String revID, String platform, boolean synced) {
		mAnalytics.internal_setRevID(revID, platform, synced);
	}

	public void internal_updatePSValue(String userID, boolean isDeviceValue, String name, String campaign, String valueType, String value, String su, String gcsUser) {
		mAnalytics.internal_updatePSValue(userID, isDeviceValue, name, campaign, valueType, value, su, gcsUser);
	}

	public void setEATargetedMarketing(boolean doInternalMatch) {
		mAnalytics.setEATargetedMarketing(doInternalMatch);
	}

	public void shortcircuitEATargetedMarketingOff() {
		mAnalytics.shortcircuitEATargetedMarketingOff();
	}

	public void internal_logEvent(String n, String st1, String st2, String st3, Long v, Long l, Map<String, Object> jsonData) {
		mAnalytics.internal_logEvent(n, st1, st2, st3, v, l, jsonData);
	}

	public void internal_logEvent_adImpression(String n, String st1, String st2, String st3, BigDecimal v, Long l, Map<String, Object> jsonData) {
		mAnalytics.internal_logEvent_adImpression(n, st1, st2, st3, v, l, jsonData);
	}

	public void internal_logCpuEvent(Map<String, ?> jsonData) {
		mAnalytics.internal_logCpuEvent(jsonData);
	}

	public void logMissionStarted(String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
		// The event name n is null and the mission id goes in st3; v and l stay null, so mission
		// events carry their numbers only in the data map.
		internal_logEvent(null, "MISSION", "STARTED", missionID, null, null, missionData(missionType, missionTier, hc, sc, cumulativeSeconds, data));
	}

	public void logMissionCompleted(String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
		internal_logEvent(null, "MISSION", "COMPLETED", missionID, null, null, missionData(missionType, missionTier, hc, sc, cumulativeSeconds, data));
	}

	public void logMissionFailed(String reason, String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
		Map<String, Object> m = missionData(missionType, missionTier, hc, sc, cumulativeSeconds, data);
		// reason is added after missionData, so it replaces a reason key from the caller's data.
		m.put("reason", reason);
		internal_logEvent(null, "MISSION", "FAILED", missionID, null, null, m);
	}

	public void logCurrencySource(long amount, String currency, String source, String sourceType, String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
		Map<String, Object> m = missionData(missionType, missionTier, hc, sc, cumulativeSeconds, data);
		CollectionUtil.putIfNotEmpty(m, "source", source);
		CollectionUtil.putIfNotEmpty(m, "sourceType", sourceType);
		CollectionUtil.putIfNotEmpty(m, "missionID", missionID);
		// amount becomes v and the currency becomes st3, so earning 50 gold logs
		// CURRENCY/SOURCE/gold with v 50 and the source fields in the data.
		internal_logEvent(null, "CURRENCY", "SOURCE", currency, amount, null, m);
	}

	public void logCurrencySink(long amount, String currency, String item, String itemCategory, String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
		Map<String, Object> m = missionData(missionType, missionTier, hc, sc, cumulativeSeconds, data);
		CollectionUtil.putIfNotEmpty(m, "item", item);
		CollectionUtil.putIfNotEmpty(m, "itemCategory", itemCategory);
		CollectionUtil.putIfNotEmpty(m, "missionID", missionID);
		// Same shape as logCurrencySource, with item and itemCategory in place of the source
		// fields.
		internal_logEvent(null, "CURRENCY", "SINK", currency, amount, null, m);
	}

	/** An mtu record of the price in cents, the sku as its id. */
	public void logInAppPurchaseInUsd(double price, String sku, String missionID, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
		Map<String, Object> m = missionData(missionType, missionTier, hc, sc, cumulativeSeconds, data);
		CollectionUtil.putIfNotEmpty(m, "missionID", missionID);
		// Revenue goes through internal_trackRevenueInUsd, not internal_logEvent, with IAP as the
		// name and no service.
		mAnalytics.internal_trackRevenueInUsd(price, "IAP", null, sku, m);
	}

	public void logTutorialStepCompleted(String stepName, long stepNumber, String tutorialName, long cumulativeSeconds, Map<String, Object> data) {
		Map<String, Object> m = CollectionUtil.createMap();
		CollectionUtil.putAll(m, data);
		CollectionUtil.putIfNotEmpty(m, "tutorialName", tutorialName);
		m.put("cumulativeSeconds", cumulativeSeconds);
		// Unlike the mission events, this adds no hc or sc; stepNumber becomes v and stepName
		// becomes st3.
		internal_logEvent(null, "TUTORIAL", "STEP_COMPLETED", stepName, stepNumber, null, m);
	}

	public void internal_firebaseUpdateUnderAgeUserStatus(boolean underAgeUser) {
		// String.valueOf turns the flag into "true" or "false", because user properties are
		// strings.
		mFirebase.setUserProperty("under_age_user", String.valueOf(underAgeUser));
	}

	public void internal_firebaseAllowPersonalizedAds(boolean allow) {
		mFirebase.setUserProperty(FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS, String.valueOf(allow));
	}

	/** Numbers go in as long or double, anything else as its string. */
	public void internal_logFirebaseEvent(String eventName, Map<String, Object> params) {
		Bundle bundle = new Bundle();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				// Double and Float are checked before the general Number case, so 1.5f keeps its
				// fraction instead of reaching longValue and becoming 1.
				if (value instanceof Double || value instanceof Float) {
					bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
				} else if (value instanceof Number) {
					bundle.putLong(entry.getKey(), ((Number) value).longValue());
				} else {
					// A null value goes in as the string "null" through String.valueOf.
					bundle.putString(entry.getKey(), String.valueOf(value));
				}
			}
		}
		// When params is null, an empty bundle is still logged under eventName.
		mFirebase.logEvent(eventName, bundle);
	}

	/**
	 * The caller's data is copied first, so hc, sc and cumulativeSeconds always replace same-named
	 * keys from it. A new map is built on each call instead of writing into data.
	 */
	private static Map<String, Object> missionData(String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
		Map<String, Object> m = CollectionUtil.createMap();
		CollectionUtil.putAll(m, data);
		CollectionUtil.putIfNotEmpty(m, "missionType", missionType);
		CollectionUtil.putIfNotEmpty(m, "missionTier", missionTier);
		m.put("hc", hc);
		m.put("sc", sc);
		m.put("cumulativeSeconds", cumulativeSeconds);
		return m;
	}
}
