// Stand-in for AWS Pinpoint's session client (a vendor's server, not available here): a session's
// start and stop are recorded as _session.start and _session.stop events, and a stop submits.
package com.amazonaws.mobileconnectors.pinpoint.analytics;

public class SessionClient {
    private final AnalyticsClient analyticsClient;
    private boolean active;

    public SessionClient(AnalyticsClient analyticsClient) {
        this.analyticsClient = analyticsClient;
    }

    public synchronized void startSession() {
        if (!active) {
            active = true;
            analyticsClient.recordEvent(analyticsClient.createEvent("_session.start"));
        }
    }

    public synchronized void stopSession() {
        if (active) {
            active = false;
            analyticsClient.recordEvent(analyticsClient.createEvent("_session.stop"));
            analyticsClient.submitEvents();
        }
    }
}
