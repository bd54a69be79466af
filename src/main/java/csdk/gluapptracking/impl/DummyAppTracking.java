/*
 * Gives every app-tracking call an empty body, so a tracker subclass overrides only the calls it
 * acts on and every other call stays silent.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/** The tracking of a disabled SDK or tracker: every call does nothing. */
public class DummyAppTracking implements IGluAppTracking {
    /**
     * Keeps no callback, so a subclass that publishes events must override init to store one.
     */
    @Override public void init(IAppTrackingInternalCallback callback) {}
    @Override public void logEvent(String name) {}
    @Override public void trackRevenueInUsd(String sku, double price, Map<String, Object> data) {}
    @Override public void internal_trackRevenue(String sku, String currency, double localizedPrice, double price, Map<String, Object> data) {}
    @Override public void internal_logAdRevenueInUSD(double revenue) {}
    @Override public void internal_updatePrivacyStatus(PrivacyStatus status) {}
    @Override public void setPushToken(String token) {}
    @Override public void internal_SetRevID(String revID) {}
    @Override public void internal_SetUserID(String userID) {}
    @Override public void destroy() {}
    @Override public void onPause() {}
    @Override public void onResume() {}
}
