package com.ea.eadp.notifications;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;

import com.ea.eadp.foundation.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification event encapsulates a push notification payload held in an extras Bundle.
 *
 * Payload fields used include:
 *   1) title: the notification title.
 *   2) message: the notification message.
 *   3) deepLinkUrl (optional): deep link for this notification, opened using an intent.
 */
public class NotificationEvent {
    private static final String TAG = "NotificationEvent";

    /**
     * Holds the caller's Bundle, not a copy. Changes made through getBundle or by the creator are
     * visible here.
     */
    private Bundle bundle;

    public NotificationEvent( Bundle bundle ) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Notification getNotificationObject() {
        // API 33 adds the type-checked getParcelable; the untyped form is deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelable("notification", Notification.class);
        }
        else {
            return bundle.getParcelable("notification");
        }
    }

    /**
     * Entries with null values are omitted. Other values become strings through String.valueOf, so
     * a boolean true becomes "true".
     */
    public Map<String, String> toExtrasMap() {
        Map<String, String> extras = new LinkedHashMap<>();

        for( String key : bundle.keySet() ) {
            Object value = bundle.get( key );

            if( value != null ) {
                extras.put( key, String.valueOf( value ) );
            }
        }
        return extras;
    }

    /**
     * The callback data is the extras map minus the native notification object and the
     * deliverable flag.
     *
     * @return the extras map without the 'notification' and 'isDeliverable' entries.
     */
    public Map<String, String> getCallbackData() {
        // Get copy of Map, then remove elements.
        Map<String, String> map = toExtrasMap();

        map.remove( "notification" );
        map.remove( "isDeliverable" );

        return map;
    }

    /**
     * Example: indent 4 with the single entry title=Hi gives "{\n    title: Hi\n}".
     */
    public String toStringWithIndent( int indent ) {
        Map<String, String> extras = toExtrasMap();
        StringBuilder builder = new StringBuilder( "{\n" );

        for( Iterator<Map.Entry<String, String>> iterator = extras.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();

            if( value == null ) {
                builder.append( String.format( "%s%s: null", " ".repeat( indent ), key ));
            }
            else {
                builder.append( String.format( "%s%s: %s", " ".repeat( indent ), key, value ));
            }

            if( iterator.hasNext()) {
                builder.append( "\n" );
            }
        }

        builder.append( "\n}" );
        return builder.toString();
    }

    @Override
    public String toString() {
        return toStringWithIndent( 0 );
    }

    public JSONObject serializeToJSON() throws JSONException {
        JSONObject object = new JSONObject();

        for( String key : bundle.keySet() ) {
            // Values that JSONObject.wrap cannot convert come back as null and are left out of the
            // result.
            Object value = JSONObject.wrap( bundle.get( key ) );
            if( value != null ) {
                object.put( key, value );
            }
            else {
                Log.debug( TAG, "Could not wrap value in extras Bundle for key \"%s\".", key );
            }
        }

        return object;
    }

    /**
     * Every value is restored with getString, so types are lost. A stored true comes back as
     * "true", and Bundle.getBoolean then returns false for that key.
     */
    public static NotificationEvent deserializeFromJSON( JSONObject object ) throws JSONException {
        Bundle bundle = new Bundle();

        // All values are restored into the Bundle as strings.
        for( Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            bundle.putString( key, object.getString( key ) );
        }

        return new NotificationEvent( bundle );
    }
}
