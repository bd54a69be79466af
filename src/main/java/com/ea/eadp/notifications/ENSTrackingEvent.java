/*
 * Models one push tracking event, either received or opened, with the notification's id and type
 * plus a per-notification flag that says which event kinds may be sent. A new event reads its
 * fields from the notification's extras bundle, and isEnabled checks the flag against the event
 * type. toRequestBody builds the JSON body that ENSTracking posts, stamped with the current UTC
 * time. serializeToJSON and deserializeFromJSON round-trip all four fields, flag included, so a
 * saved event can be rebuilt without its bundle.
 */
package com.ea.eadp.notifications;

import android.os.Bundle;
import android.util.JsonWriter;

import com.ea.eadp.foundation.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ENSTrackingEvent {
    private static final String TAG = "ENSTrackingEvent";

    public interface EventType {
        String RECEIVED = "NOTIFICATION_RECEIVED";
        String OPENED = "NOTIFICATION_OPENED";
    }

    /**
     * OPENED_ENABLED (1) and RECEIVED_ENABLED (2) combine into ALL_ENABLED (3); isEnabled compares
     * these with equality and ranges rather than bit masks.
     */
    public interface EventFlags {
        int ALL_DISABLED = 0;
        int OPENED_ENABLED = 1;
        int RECEIVED_ENABLED = 2;
        int ALL_ENABLED = 3;
    }

    /**
     * These keys apply only to the stored form and differ from the field names in the request
     * body.
     */
    private interface SerializationKeys {
        String NOTIFICATION_ID = "notification_id";
        String NOTIFICATION_TYPE = "notification_type";
        String EVENT_TYPE = "event_type";
        String EVENT_FLAG = "event_flag";
    }

    private final String m_notificationId;
    private final String m_notificationType;
    private final String m_eventType;
    private final int m_eventFlag;

    // Use this constructor when you need to send a new tracking event.
    public ENSTrackingEvent(Bundle notificationExtras, String eventName) {
        // Bundle.getString returns null for a missing key, so the id or type may be null here.
        m_notificationId = notificationExtras.getString("pushId");
        m_notificationType = notificationExtras.getString("pnType");
        m_eventType = eventName;
        m_eventFlag = getEnsEventFlag(notificationExtras);
    }

    // Use this constructor when deserializing previously saved events.
    // This prevents checking the notificationExtras again for the eventFlag.
    private ENSTrackingEvent(String notificationId, String notificationType, String eventName, int eventFlag) {
        m_notificationId = notificationId;
        m_notificationType = notificationType;
        m_eventType = eventName;
        m_eventFlag = eventFlag;
    }

    /**
     * Example: flag 2 gives false for OPENED and true for RECEIVED, flag 0 gives false for both,
     * and flag 7 or -1 gives true for both.
     */
    public boolean isEnabled() {
        switch (m_eventType) {
            case EventType.OPENED:
                // For notification opened, only send events for OPENED_ENABLED, ALL_ENABLED or undefined flag.
                return m_eventFlag == EventFlags.OPENED_ENABLED ||
                       m_eventFlag >= EventFlags.ALL_ENABLED ||
                       m_eventFlag < 0;
            case EventType.RECEIVED:
                // For notification received, only send events for RECEIVED_ENABLED, ALL_ENABLED or undefined flag.
                return m_eventFlag == EventFlags.RECEIVED_ENABLED ||
                       m_eventFlag >= EventFlags.ALL_ENABLED ||
                       m_eventFlag < 0;
            default:
                Log.error(TAG, "Unsupported tracking event type %s", m_eventType);
                return false;
        }
    }

    @Override
    public String toString() {
        try {
            return serializeToJSON().toString();
        } catch (JSONException e) {
            Log.error(TAG, "Could not serialize tracking event to JSON: %s", e.toString());
            // Falls back to Object's default text, so log statements still get a string when
            // serialization fails.
            return super.toString();
        }
    }

    public String toRequestBody(String deviceId) {
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        // The indent makes the body span several lines, which also shows in the debug log of the
        // sent body.
        jsonWriter.setIndent("    ");

        try {
            jsonWriter.beginObject();
            jsonWriter.name("name").value(m_eventType);
            // The braces only group the nested parameters object for reading; beginObject and
            // endObject calls must stay balanced for the writer to accept the document.
            jsonWriter.name("parameters");
            {
                jsonWriter.beginObject();
                jsonWriter.name("pushId").value(m_notificationId);
                jsonWriter.name("deviceIdentifier").value(deviceId);
                jsonWriter.name("deviceType").value("android");
                jsonWriter.name("timestamp").value(getFormattedTimestamp());
                jsonWriter.name("pnType").value(m_notificationType);
                jsonWriter.endObject();
            }
            jsonWriter.endObject();

            // The writer is flushed before the StringWriter is read so that all output is present;
            // close also fails if the document was left incomplete.
            jsonWriter.flush();
            jsonWriter.close();
            return writer.toString();
        } catch (IOException e) {
            Log.error(TAG, "Malformed tracking request: %s %s", this.toString(), e.getMessage());
            return null;
        }
    }

    public JSONObject serializeToJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SerializationKeys.NOTIFICATION_ID, m_notificationId);
        jsonObject.put(SerializationKeys.NOTIFICATION_TYPE, m_notificationType);
        jsonObject.put(SerializationKeys.EVENT_TYPE, m_eventType);
        // The flag is stored as-is, including negative or out-of-range values, so a rebuilt event
        // gives the same isEnabled answer.
        jsonObject.put(SerializationKeys.EVENT_FLAG, m_eventFlag);
        return jsonObject;
    }

    /**
     * Uses the private constructor so the flag comes from storage and not from a bundle; any key
     * absent from the stored object, including one whose value was null when saved, makes
     * getString throw JSONException.
     */
    public static ENSTrackingEvent deserializeFromJSON(JSONObject json) throws JSONException {
        return new ENSTrackingEvent(json.getString(SerializationKeys.NOTIFICATION_ID),
                json.getString(SerializationKeys.NOTIFICATION_TYPE),
                json.getString(SerializationKeys.EVENT_TYPE),
                json.getInt(SerializationKeys.EVENT_FLAG));
    }

    private static String getFormattedTimestamp() {
        // The format has millisecond precision and a literal Z, which is correct only because the
        // zone is set to UTC on the next line; a new formatter is created on each call because
        // SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    private static int getEnsEventFlag(Bundle notificationExtras) {
        // The flag arrives as a string under the "extra."-prefixed key that FCMMessageReceiver
        // builds from the message's extra JSON.
        String eventFlagStr = notificationExtras.getString("extra.ensEvent");

        // If value was supplied, verify that it is a valid integer.
        // Return the value if parsed correctly, otherwise default to ALL_ENABLED.
        if (eventFlagStr != null) {
            try {
                // Any integer is accepted, even negative values or values above 3, and isEnabled
                // treats both as enabled; for example "1" gives 1, and "abc" falls through to 3.
                return Integer.parseInt(eventFlagStr);
            } catch (NumberFormatException e) {
                Log.debug(TAG, "ensEvent flag found but not parseable as integer %s, defaulting to ALL_ENABLED", e.toString());
            }
        }

        // If an invalid or no value was supplied, default to ALL_ENABLED.
        return ENSTrackingEvent.EventFlags.ALL_ENABLED;
    }
}
