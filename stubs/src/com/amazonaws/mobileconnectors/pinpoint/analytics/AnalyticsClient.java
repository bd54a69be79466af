// Stand-in for AWS Pinpoint's analytics client (a vendor's server, not available here): recorded
// events wait until submitEvents, which keeps them as the server's received events.
package com.amazonaws.mobileconnectors.pinpoint.analytics;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsClient {
    private final List<AnalyticsEvent> recorded = new ArrayList<>();
    private final List<AnalyticsEvent> submitted = new ArrayList<>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        recorded.add(event);
    }

    public synchronized void submitEvents() {
        submitted.addAll(recorded);
        recorded.clear();
    }

    /** The events the server has received, oldest first. */
    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return new ArrayList<>(submitted);
    }
}
