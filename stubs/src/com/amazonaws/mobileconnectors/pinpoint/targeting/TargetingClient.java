// Stand-in for AWS Pinpoint's targeting client (a vendor's server, not available here): each
// endpoint update is kept as the server received it.
package com.amazonaws.mobileconnectors.pinpoint.targeting;

import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;

import java.util.ArrayList;
import java.util.List;

public class TargetingClient {
    private final EndpointProfile endpoint = new EndpointProfile();
    private final List<String> updates = new ArrayList<>();

    public EndpointProfile currentEndpoint() {
        return endpoint;
    }

    public synchronized void updateEndpointProfile() {
        updates.add(endpoint.toString());
    }

    /** The endpoint as the server received it at each update, oldest first. */
    public synchronized List<String> getEndpointUpdates() {
        return new ArrayList<>(updates);
    }
}
