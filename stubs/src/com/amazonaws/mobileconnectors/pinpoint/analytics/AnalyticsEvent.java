// Stand-in for AWS Pinpoint's analytics event (a vendor's server, not available here): a type with string attributes and number metrics.
package com.amazonaws.mobileconnectors.pinpoint.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Double> metrics = new HashMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public AnalyticsEvent withMetric(String name, Double value) {
        metrics.put(name, value);
        return this;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Double getMetric(String name) {
        return metrics.get(name);
    }
}
