// Stand-in for AWS Pinpoint's endpoint profile (a vendor's server, not available here): this
// device's id, user, attributes and metrics.
package com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike the Pinpoint SDK, which reuses a stored per-device id, each instance here takes a fresh
 * random endpoint id.
 */
public class EndpointProfile {
    private final String endpointId = UUID.randomUUID().toString();
    private final Map<String, List<String>> attributes = new HashMap<>();
    private final Map<String, Double> metrics = new HashMap<>();
    private EndpointProfileUser user = new EndpointProfileUser();

    public String getEndpointId() {
        return endpointId;
    }

    public EndpointProfileUser getUser() {
        return user;
    }

    public synchronized void addAttribute(String name, List<String> values) {
        attributes.put(name, values);
    }

    public synchronized void addMetric(String name, Double value) {
        metrics.put(name, value);
    }

    public synchronized List<String> getAttribute(String name) {
        return attributes.get(name);
    }

    public synchronized Double getMetric(String name) {
        return metrics.get(name);
    }

    @Override
    public synchronized String toString() {
        return "{id=" + endpointId + ", userId=" + user.getUserId() + ", attributes=" + attributes + ", metrics=" + metrics + "}";
    }
}
