/*
 * Core analytics contract. GluAnalytics implements it, and the factory hands that object to
 * Analytics. Analytics and Performance both call into the SDK through this interface.
 */
package com.nordanix.plugins.gluanalytics;

import java.math.BigDecimal;
import java.util.Map;

/** The analytics SDK as the game and the other SDKs call it. */
public interface IAnalytics {
	/**
	 * The factory passes the subscribed bus handler as the callback.
	 */
	void init(IAnalyticsCallback callback);

	void destroy();

	void onResume();

	void onPause();

	void perfSampleStart(String sampleName, int flags, Map<String, ?> metadata);

	void perfSampleEnd(String sampleName, Map<String, ?> metadata);

	PerfMeasure perfGetValues();

	boolean perfSampleAction(String sampleName, int actionOrFlag);

	void logEvent(String n, String st1, String st2, String st3, Long v, Long l, Map<String, ?> jsonData);

	void internal_logEvent(String n, String st1, String st2, String st3, Long v, Long l, Map<String, ?> jsonData);

	void internal_logEvent_adImpression(String n, String st1, String st2, String st3, BigDecimal v, Long l, Map<String, ?> jsonData);

	void internal_logCpuEvent(Map<String, ?> jsonData);

	GeoLocation getGeoLocation();

	void internal_updatePSValue(String userID, boolean isDeviceValue, String name, String campaign, String valueType, String value, String su, String gcsUser);

	void internal_pinpointAttribute(String withIdentifier, String marketingValue, String gluUserIdentifier, Map<String, Object> jsonDataDict);

	void shortcircuitEATargetedMarketingOff();

	void setEATargetedMarketing(boolean doInternalMatch);

	void internal_setRevID(String revID, String platform, boolean synced);

	/**
	 * Analytics.logInAppPurchaseInUsd calls it with IAP as n and the sku as id.
	 */
	void internal_trackRevenueInUsd(double v_usd, String n, String service, String id, Map<String, ?> jsonData);

	/**
	 * Performance sends each ended sample with its name as n and SAMPLE in st1, and the launch
	 * overhead with SDK in st1, both with elapsed_ms in extraFields.
	 */
	void internal_perfEvent(String n, String st1, String st2, String st3, String serviceRegion, Map<String, Object> extraFields);

	void setUserIdentifier(String userIdentifier);

	void setCustomProperties(Map<String, Object> properties);

	Map<String, Object> getCustomProperties();
}
