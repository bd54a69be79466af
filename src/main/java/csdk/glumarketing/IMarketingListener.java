/*
 * Callback for notification clicks and in-app message displays, each of which comes with its data
 * as a map.
 */
package csdk.glumarketing;

import java.util.Map;

public interface IMarketingListener {
    void onNotificationClicked(Map<String, Object> notificationData);

    void onInAppMessageShow(Map<String, Object> inAppMessageData);
}
