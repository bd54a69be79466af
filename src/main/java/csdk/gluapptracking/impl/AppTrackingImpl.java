/*
 * Fans each app-tracking call out to every configured tracker in the map's iteration order, and
 * reports init and destroy through the internal callback. init must come first: it gives every
 * tracker the callback and only then reports the SDK version. Privacy updates go to the trackers
 * first and then to the privacy listeners.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.glumarketing.util.IAction1;

import java.util.List;
import java.util.Map;

/**
 * Fans every call out to the trackers built from the config. A privacy update also runs the
 * privacy listeners, unless custom privacy flags are disabled.
 */
public class AppTrackingImpl implements IGluAppTracking {
    /**
     * Version string reported through onInit.
     */
    private static final String VERSION = "4.10.1-188ded7";

    private final Activity mActivity;
    private final Map<String, IGluAppTracking> mAppTrackings;
    private final List<IAction1<PrivacyStatus>> mPrivacyListeners;
    private final boolean mDisableCustomPrivacy;
    private IAppTrackingInternalCallback mCallback;

    public AppTrackingImpl(Activity activity, Map<String, IGluAppTracking> appTrackings,
                           List<IAction1<PrivacyStatus>> privacyListeners, boolean disableCustomPrivacy) {
        mActivity = activity;
        mAppTrackings = appTrackings;
        mPrivacyListeners = privacyListeners;
        mDisableCustomPrivacy = disableCustomPrivacy;
    }

    /**
     * A tracker that throws stops the loop, so the trackers after it miss that call.
     */
    private void forEach(IAction1<IGluAppTracking> action) {
        for (IGluAppTracking appTracking : mAppTrackings.values()) {
            action.apply(appTracking);
        }
    }

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        // Kept so destroy can report onDestroy.
        mCallback = callback;
        forEach(t -> t.init(callback));
        // Sent only after every tracker's init has returned.
        callback.onInit(VERSION);
    }

    @Override
    public void logEvent(String name) {
        forEach(t -> t.logEvent(name));
    }

    @Override
    public void trackRevenueInUsd(String sku, double price, Map<String, Object> data) {
        forEach(t -> t.trackRevenueInUsd(sku, price, data));
    }

    @Override
    public void internal_trackRevenue(String sku, String currency, double localizedPrice, double price, Map<String, Object> data) {
        forEach(t -> t.internal_trackRevenue(sku, currency, localizedPrice, price, data));
    }

    @Override
    public void internal_logAdRevenueInUSD(double revenue) {
        forEach(t -> t.internal_logAdRevenueInUSD(revenue));
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
        // When disabled, neither the trackers nor the listeners hear any privacy update.
        if (mDisableCustomPrivacy) {
            return;
        }
        forEach(t -> t.internal_updatePrivacyStatus(status));
        for (IAction1<PrivacyStatus> listener : mPrivacyListeners) {
            listener.apply(status);
        }
    }

    @Override
    public void setPushToken(String token) {
        forEach(t -> t.setPushToken(token));
    }

    @Override
    public void internal_SetRevID(String revID) {
        forEach(t -> t.internal_SetRevID(revID));
    }

    @Override
    public void internal_SetUserID(String userID) {
        forEach(t -> t.internal_SetUserID(userID));
    }

    @Override
    public void destroy() {
        forEach(IGluAppTracking::destroy);
        // Nulling the callback makes a second destroy skip onDestroy, and a destroy before init
        // sends none; the trackers' destroy still runs each time.
        if (mCallback != null) {
            mCallback.onDestroy();
            mCallback = null;
        }
    }

    @Override
    public void onPause() {
        forEach(IGluAppTracking::onPause);
    }

    @Override
    public void onResume() {
        forEach(IGluAppTracking::onResume);
    }
}
