package csdk.gluapptracking;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/** The app-tracking SDK as native code and the event bus drive it; each tracker implements it too. */
public interface IGluAppTracking {
    /** Hands the tracker the callback through which it publishes its outbound events. */
    void init(IAppTrackingInternalCallback callback);

    void logEvent(String name);

    void trackRevenueInUsd(String sku, double price, Map<String, Object> data);

    void internal_trackRevenue(String sku, String currency, double localizedPrice, double price, Map<String, Object> data);

    void internal_logAdRevenueInUSD(double revenue);

    void internal_updatePrivacyStatus(PrivacyStatus status);

    void setPushToken(String token);

    void internal_SetRevID(String revID);

    void internal_SetUserID(String userID);

    void destroy();

    void onPause();

    void onResume();
}
