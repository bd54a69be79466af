// Stand-in for the Singular attribution SDK's init settings (not available here).
package com.singular.sdk;

public class SingularConfig {
    final String apiKey;
    String customUserId;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
    }

    public SingularConfig withCustomUserId(String id) {
        customUserId = id;
        return this;
    }
}
