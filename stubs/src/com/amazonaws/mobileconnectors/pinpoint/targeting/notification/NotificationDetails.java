// Stand-in for AWS Pinpoint's push details (a vendor's server, not available here): one received push and how to post it.
package com.amazonaws.mobileconnectors.pinpoint.targeting.notification;

import java.util.Map;

/**
 * Holds one push's sender, data, intent action and channel id; the builder fills a single instance
 * in place and build returns it.
 */
public class NotificationDetails {
    String from;
    Map<String, String> data;
    String intentAction;
    String channelId;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final NotificationDetails details = new NotificationDetails();

        public Builder from(String from) {
            details.from = from;
            return this;
        }

        public Builder mapData(Map<String, String> data) {
            details.data = data;
            return this;
        }

        public Builder intentAction(String intentAction) {
            details.intentAction = intentAction;
            return this;
        }

        public Builder notificationChannelId(String channelId) {
            details.channelId = channelId;
            return this;
        }

        public NotificationDetails build() {
            return details;
        }
    }
}
