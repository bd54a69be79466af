package csdk.gluapptracking.eventbus;

import java.util.Map;

/** What the trackers report back; GluAppTrackingEventHandler publishes each on the bus. */
public interface IAppTrackingInternalCallback {
    void onInit(String version);

    void onDestroy();

    void publishFirebaseEvent(String name, Map<String, Object> params);

    void publishPushToken(String token);

    void publishValidateInAppPurchase(Map<String, Object> params);

    void publishRevenueReportingStatusUpdated(Map<String, Object> params);

    void publishDeepLinkToMarketing(String deepLink);
}
