// Stand-in for AWS Pinpoint (a vendor's server, not available here): a local replacement whose
// clients keep the events, sessions and endpoint updates they receive in memory for the app's
// tests and start to read, and post push notifications on the device.
package com.amazonaws.mobileconnectors.pinpoint;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.SessionClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.TargetingClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;

public class PinpointManager {
    private final AnalyticsClient analyticsClient = new AnalyticsClient();
    private final SessionClient sessionClient = new SessionClient(analyticsClient);
    private final TargetingClient targetingClient = new TargetingClient();
    private final NotificationClient notificationClient;

    public PinpointManager(PinpointConfiguration configuration) {
        notificationClient = new NotificationClient(configuration.context);
    }

    public AnalyticsClient getAnalyticsClient() {
        return analyticsClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public TargetingClient getTargetingClient() {
        return targetingClient;
    }

    public NotificationClient getNotificationClient() {
        return notificationClient;
    }
}
