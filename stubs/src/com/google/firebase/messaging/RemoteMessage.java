// Stand-in for Firebase Cloud Messaging's received message (a push service not available here): a
// message over its data map and collapse key, with the getters the push code calls. It has no
// sender, type, time to live or priority of its own.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;

    private final Map<String, String> data;
    private final String collapseKey;
    private final String messageId = UUID.randomUUID().toString();
    private final long sentTime = System.currentTimeMillis();

    public RemoteMessage(Map<String, String> data, String collapseKey) {
        this.data = new HashMap<>(data);
        this.collapseKey = collapseKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return null;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return 0;
    }

    public String getFrom() {
        return null;
    }

    public String getSenderId() {
        return null;
    }

    public int getOriginalPriority() {
        return PRIORITY_UNKNOWN;
    }

    public int getPriority() {
        return PRIORITY_UNKNOWN;
    }
}
