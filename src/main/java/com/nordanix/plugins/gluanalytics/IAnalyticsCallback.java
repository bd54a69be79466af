/*
 * Passed to IAnalytics.init; in the factory, the GluAnalyticsEventHandler subscribed to the shared
 * bus is the object passed.
 */
package com.nordanix.plugins.gluanalytics;

/** What GluAnalytics reports back; the event bus handler publishes it. */
public interface IAnalyticsCallback {
	void onInit(String deviceId, String source, String revId, String gaid, String androidId, String appSetId);

	void onDestroy();

	void onUserIdChanged(String userId, String revId);

	void recordAnalyticsRequest(String association, String fieldName, String mapKeyName, String fieldType, String fieldValue, String writeOperation, String requestId);

	void onUpdateSessionId();

	void internalTargetedAdsChanged(boolean enabled);

	void setPushToken(String pushToken);
}
