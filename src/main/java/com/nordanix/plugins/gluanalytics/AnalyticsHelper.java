/*
 * Static helpers that turn ad, cross-promo and IAP events into internal_logEvent calls on a given
 * Analytics, with the category in st1, the action in st2 and the placement in st3. Extra fields
 * are merged into a copy of the caller's data by with. Only ad impressions go through
 * internal_logEvent_adImpression, which takes the publisher revenue as a BigDecimal.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.math.BigDecimal;
import java.util.Map;

/** The ad, cross-promo and IAP events the bus asks for, as analytics events. */
public class AnalyticsHelper {
	public static void logAdvertisementShown(Analytics analytics, String placement, String network, String adType, double pubRev, Map<String, Object> data) {
		// BigDecimal.valueOf uses the double's shortest decimal string, so a pubRev of 0.1 arrives
		// as 0.1 and not as its long binary expansion.
		analytics.internal_logEvent_adImpression(null, "ADVERTISEMENT", "SHOWN", placement, BigDecimal.valueOf(pubRev), null,
				with(data, "network", network, "ad_type", adType));
	}

	public static void logAdvertisementOpportunity(Analytics analytics, String placement, String rewardItem, long rewardAmount, boolean missed, Map<String, Object> data) {
		// rewardAmount becomes v, and missed is boxed to a Boolean in the data.
		analytics.internal_logEvent(null, "ADVERTISEMENT", "OPPORTUNITY", placement, rewardAmount, null,
				with(data, "reward_item", rewardItem, "missed", missed));
	}

	public static void logAdvertisementShowAttempt(Analytics analytics, String placement, String network, String adType, Map<String, Object> data) {
		logAdvertisement(analytics, "SHOW_ATTEMPT", placement, with(data, "network", network, "ad_type", adType));
	}

	public static void logAdvertisementClicked(Analytics analytics, String placement, String network, String adType, Map<String, Object> data) {
		logAdvertisement(analytics, "CLICKED", placement, with(data, "network", network, "ad_type", adType));
	}

	public static void logAdvertisementDismissed(Analytics analytics, String placement, String network, String adType, Map<String, Object> data) {
		logAdvertisement(analytics, "DISMISSED", placement, with(data, "network", network, "ad_type", adType));
	}

	public static void logAdvertisementLoaded(Analytics analytics, String placement, String network, boolean success, String adType, String errorCode, Map<String, Object> data) {
		// success picks the action, so false gives LOAD_FAILED; with leaves a null errorCode out
		// of the data.
		logAdvertisement(analytics, success ? "LOADED" : "LOAD_FAILED", placement,
				with(data, "network", network, "ad_type", adType, "error_code", errorCode));
	}

	public static void logCrossPromoShown(Analytics analytics, String placementName, Map<String, Object> data) {
		analytics.internal_logEvent(null, "CROSS_PROMO", "SHOWN", placementName, null, null, data);
	}

	public static void logCrossPromoClicked(Analytics analytics, String placementName, Map<String, Object> data) {
		analytics.internal_logEvent(null, "CROSS_PROMO", "CLICKED", placementName, null, null, data);
	}

	public static void logCrossPromoBlocked(Analytics analytics, String placement, String adType, Map<String, Object> data) {
		analytics.internal_logEvent(null, "CROSS_PROMO", "BLOCKED", placement, null, null, with(data, "ad_type", adType));
	}

	public static void logInAppPurchaseEvent(Analytics analytics, String name, Map<String, Object> data) {
		// The IAP name is the action in st2, and st3 stays null.
		analytics.internal_logEvent(null, "IAP", name, null, null, null, data);
	}

	private static void logAdvertisement(Analytics analytics, String action, String placement, Map<String, Object> data) {
		analytics.internal_logEvent(null, "ADVERTISEMENT", action, placement, null, null, data);
	}

	/** A copy of data with the non-null key/value pairs added. */
	private static Map<String, Object> with(Map<String, Object> data, Object... kv) {
		Map<String, Object> m = CollectionUtil.createMap();
		CollectionUtil.putAll(m, data);
		// kv is read as key, value pairs, so it needs an even length and String keys, or kv[i + 1]
		// or the cast throws. The pairs go in after data, so they replace its same-named keys.
		for (int i = 0; i < kv.length; i += 2) {
			CollectionUtil.putIfNotNull(m, (String) kv[i], kv[i + 1]);
		}
		return m;
	}
}
