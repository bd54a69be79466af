/*
 * Holds the four settings needed to reach the notification service and round-trips them through a
 * JSONObject under the same four keys, so they can be stored and read back.
 */
package com.ea.eadp.notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class ENSConfiguration
{
    private String apiKey;
    private String apiSecret;
    private String endpoint;
    private String deviceId;

    public ENSConfiguration(String apiKey, String apiSecret, String endpoint, String deviceId)
    {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.endpoint = endpoint;
        this.deviceId = deviceId;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getApiSecret() {
        return this.apiSecret;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Keys must match those read in deserializeFromJSON; org.json's put drops a key whose value is
     * null, so a null field makes the later getString throw.
     */
    public JSONObject serializeToJSON() throws JSONException {
        return new JSONObject()
                .put("apiKey"  , this.apiKey)
                .put("apiSecret", this.apiSecret)
                .put("endpoint", this.endpoint)
                .put("deviceId"  , this.deviceId);
    }

    /**
     * A null input gives a null result rather than an exception, while any missing key throws
     * JSONException from getString.
     */
    public static ENSConfiguration deserializeFromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        return new ENSConfiguration(json.getString("apiKey"),
                                    json.getString("apiSecret"),
                                    json.getString("endpoint"),
                                    json.getString("deviceId"));
    }
}
