/*
 * Persists push-notification state in the app's private SharedPreferences and reads it back. Most
 * data lives in one file as JSON-array strings: an id-to-expiry map, a list of tracking events and
 * a list of notification events, plus an encrypted configuration and a keyset string. Each
 * collapse key instead gets its own file of numbered alert ids and a count. Every method is static
 * and obtains its preferences through one of two private helpers that return null for a null
 * context, so callers get null, false or a logged early return. The read-modify-write sequences on
 * the two event lists hold ms_lockNotificationPreferences, so concurrent saves, removals and the
 * load-and-clear cannot overwrite each other's edits.
 */
package com.ea.eadp.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ea.eadp.foundation.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class for loading and saving persisted data.
 */
public class PersistenceManager {
    private static final String TAG = "PersistenceManager";
    /**
     * Guards each read-modify-write of the tracking and notification event lists; a getString
     * followed later by an edit is not atomic on its own.
     */
    private static final Object ms_lockNotificationPreferences = new Object();
    /**
     * Held by loadCollapsedAlerts while it reads the count and then the numbered entries.
     */
    private static final Object ms_lockCollapsePreferences = new Object();
    /**
     * JSON field names for each element of the persisted notification map array; the date field
     * holds epoch milliseconds from Date.getTime().
     */
    private static final String NOTIFICATION_MAP_KEY_ID = "id";
    private static final String NOTIFICATION_MAP_KEY_DATE = "date";

    /**
     * A utility class for accessing notification preferences.
     */
    private interface NotificationPreferences {
        /**
         * The root preferences file.
         */
        String ROOT = "notification_preferences";

        /**
         * The key for the tracking event list.
         */
        String TRACKING_EVENT_LIST = "notification_preferences_trackingEventList";

        /**
         * The key for the notification event list.
         */
        String NOTIFICATION_EVENT_LIST = "notification_preferences_notificationEventList";

        /**
         * The key for the notification map.
         */
        String MAP = "notification_preferences_map";

        /**
         * The key for encrypted ENSConfiguration.
         */
        String ENS_CONFIGURATION = "notification_preferences_configuration";

        /**
         * The alias for the keys used for data encryption.
         */
        String KEY_ENCRYPTION_KEY = "tink_kek";
    }

    /**
     * A utility class for accessing notification collapse preferences.
     */
    private interface CollapsePreferences {
        /**
         * The root prefix for storing stacking preferences.
         */
        String ROOT_PREFIX = "PushTNGStacking_";

        /**
         * The prefix for notifications.
         */
        String NOTIFICATION_PREFIX = "notification_";

        /**
         * The preference for count.
         */
        String COUNT = "count";
    }

    /**
     * Replaces the stored map with a JSON array of {id, date} objects built from the entries whose
     * date is not before now. Expired entries are also removed from the caller's map through the
     * iterator, so the argument is changed. A null or empty map returns before anything is
     * written, leaving any map stored earlier in place. Example: with now at 1000 ms, {a:500,
     * b:2000} stores [{"id":"b","date":2000}] and leaves the caller's map as {b}.
     */
    public static void saveNotificationMap(Context context, Map<String, Date> notificationMap) {
        if (context == null || notificationMap == null) {
            Log.error(TAG, "Cannot save notification map, invalid context or notification map.");
            return;
        } else if (notificationMap.isEmpty()) {
            Log.verbose(TAG, "Notification map is empty, nothing to save.");
            return;
        }

        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot save notification map, invalid SharedPreferences.");
            return;
        }

        Date now = new Date();

        JSONArray notificationMapArray = new JSONArray();
        // An explicit Iterator is used so expired keys can be removed during the traversal without
        // a ConcurrentModificationException.
        Iterator<String> it = notificationMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Date value = notificationMap.get(key);
            if (value.before(now)) {
                // We should not persist a notification whose end time is in the past.
                Log.debug(TAG, "Removed (%s) from notification map because its date (%s) is in the past.", key, value.toString());
                it.remove();
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(NOTIFICATION_MAP_KEY_ID, key);
                    jsonObject.put(NOTIFICATION_MAP_KEY_DATE, value.getTime());
                    notificationMapArray.put(jsonObject);
                } catch (JSONException e) {
                    // Still allow data to be stored, but log the error
                    Log.error(TAG, "[saveNotificationMap] Serialization error: %s.", e.toString());
                }
            }
        }

        // apply() updates the in-memory preferences at once and writes to disk asynchronously. The
        // whole key is overwritten, not merged with the previously stored array.
        sharedPreferences.edit().putString(NotificationPreferences.MAP, notificationMapArray.toString())
                .apply();

        Log.debug(TAG, "Saved notification map.");
    }

    /**
     * Appends the event's JSON to the stored tracking-event array, which
     * loadAndClearTrackingEvents later drains. The read, append and write all happen under the
     * shared lock, so two concurrent saves cannot both read the same old array and drop each
     * other's event.
     */
    public static void saveTrackingEvent(Context context, ENSTrackingEvent event) {
        if (context == null || event == null) {
            Log.error(TAG, "Cannot save tracking event, invalid context or event.");
            return;
        }

        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot save tracking event, invalid SharedPreferences.");
            return;
        }

        synchronized (ms_lockNotificationPreferences) {
            String prefString = sharedPreferences.getString(NotificationPreferences.TRACKING_EVENT_LIST, null);
            JSONArray jsonArray;
            if (prefString == null) {
                jsonArray = new JSONArray();
            } else {
                try {
                    jsonArray = new JSONArray(prefString);
                } catch (JSONException e) {
                    // Unparsable stored data is discarded and replaced by a fresh array. Earlier
                    // events are lost, but new ones can still be recorded.
                    Log.error(TAG, "Could not load persisted tracking events, SharedPreferences corrupted: %s.", e.toString());
                    jsonArray = new JSONArray();
                }
            }

            JSONObject eventJSON = null;
            try {
                eventJSON = event.serializeToJSON();
                jsonArray.put(eventJSON);
            } catch (JSONException e) {
                // If serialization fails, the array is still written back unchanged and the log
                // line below shows a null event.
                Log.error(TAG, "[saveTrackingEvent] Serialization error: %s.", e.toString());
            }

            sharedPreferences.edit().putString(NotificationPreferences.TRACKING_EVENT_LIST, jsonArray.toString())
                    .apply();
            Log.debug(TAG, "Saved event: %s.", eventJSON);
        }
    }

    /**
     * Saves the provided notification event to persistent storage. If a notification with the same
     * push ID already exists in persistent storage, it is overwritten.
     *
     * @param context           the {@link Context}
     * @param notificationEvent the {@link NotificationEvent}
     */
    public static void saveNotification(Context context, NotificationEvent notificationEvent) {
        if (context == null || notificationEvent == null) {
            Log.error(TAG,"Cannot save notification, invalid context or notification event object.");
            return;
        }

        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot save notification, invalid SharedPreferences.");
            return;
        }

        // Locked so that removeNotifications or another save cannot run between reading the list
        // and writing it back.
        synchronized (ms_lockNotificationPreferences) {
            String prefString = sharedPreferences.getString(NotificationPreferences.NOTIFICATION_EVENT_LIST, null);
            JSONArray jsonArray;
            if (prefString == null) {
                jsonArray = new JSONArray();
            } else {
                try {
                    jsonArray = new JSONArray(prefString);
                } catch (JSONException e) {
                    Log.error(TAG, "Could not persist notification. SharedPreferences corrupted %s", e.toString());
                    jsonArray = new JSONArray();
                }
            }

            JSONObject eventJSON;
            try {
                Bundle pushNotificationExtras = notificationEvent.getBundle();
                String pushId = pushNotificationExtras.getString("pushId");
                // Only the first entry with the same pushId is removed before the new JSON is
                // appended, so a replaced notification moves to the end of the list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject persistedJSON = jsonArray.getJSONObject(i);
                    if (pushId.equals(persistedJSON.getString("pushId"))) {
                        Log.debug(TAG, "Found matching previously persisted notification with matching ID (%s), overwriting with new extras.", pushId);
                        jsonArray.remove(i);
                        break;
                    }
                }
                eventJSON = notificationEvent.serializeToJSON();
                jsonArray.put(eventJSON);
            } catch (JSONException e) {
                // Any JSON error aborts without writing, and the stored list stays as it was. This
                // includes a stored entry with no pushId field, because getString throws when the
                // field is missing.
                Log.error(TAG, "[saveNotification] Serialization error: %s", e.toString());
                return;
            }

            sharedPreferences.edit().putString(NotificationPreferences.NOTIFICATION_EVENT_LIST, jsonArray.toString())
                    .apply();

            Log.debug(TAG, "Saved notification: %s", eventJSON.toString());
        }
    }

    /**
     * Writes the ids as notification_0 through notification_{n-1}, plus a count, into the file for
     * this collapse key. Keys left from an earlier, longer save are not deleted, but
     * loadCollapsedAlerts reads only up to count, so they are ignored. Example: saving [x, y]
     * after [p, q, r] leaves notification_2 = r with count 2, and a load returns [x, y].
     */
    public static void saveCollapsedAlerts(Context context, String collapseKey, ArrayList<String> notificationTrackingIds) {
        int numAlerts = notificationTrackingIds.size();
        SharedPreferences sharedPreferences = getCollapseKeyPreferences(context, collapseKey);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot save collapsed alerts, invalid SharedPreferences.");
            return;
        }
        SharedPreferences.Editor settings = sharedPreferences.edit();
        for (int i = 0; i < numAlerts; i++) //save each of the notifications
            settings.putString(CollapsePreferences.NOTIFICATION_PREFIX + i, notificationTrackingIds.get(i));
        settings.putInt(CollapsePreferences.COUNT, numAlerts); //save counter
        settings.apply();
        Log.debug(TAG, "Saved collapsed alerts: %s", notificationTrackingIds.toString());
    }

    /**
     * Rebuilds the id-to-date map from the stored JSON array, keeping only dates strictly after
     * now. It returns null only when no preferences are available. A missing key gives an empty
     * map, a corrupt array is treated as empty, and a malformed element is logged and skipped.
     * Nothing is written back, so expired entries stay stored until the next save.
     */
    public static HashMap<String, Date> loadNotificationMap(Context context) {
        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot load notification map, invalid SharedPreferences.");
            return null;
        }

        HashMap<String, Date> output = new HashMap<>();
        String prefString = sharedPreferences.getString(NotificationPreferences.MAP, null);
        if (prefString == null) {
            return output;
        }

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(prefString);
        } catch (JSONException e) {
            Log.error(TAG, "Could not load notification map. SharedPreferences corrupted: %s", e.toString());
            jsonArray = new JSONArray();
        }

        // We should not include any date which is in the past.
        Date now = new Date();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.getString(NOTIFICATION_MAP_KEY_ID);
                Date date = new Date(jsonObject.getLong(NOTIFICATION_MAP_KEY_DATE));
                // after() is strict, so an entry whose date equals now is left out.
                if (date.after(now)) {
                    output.put(id, date);
                }
            } catch (JSONException e) {
                Log.error(TAG, "[loadNotificationMap] Deserialization error: %s", e.toString());
            }
        }

        Log.debug(TAG, "Loaded notification map");
        return output;
    }

    /**
     * Returns every parseable stored tracking event and deletes the stored list, so each event is
     * handed off once. The read and the removal happen within one hold of the lock. An event saved
     * concurrently by saveTrackingEvent therefore either lands before the read and is returned, or
     * lands after the removal and starts a new list.
     */
    public static ArrayList<ENSTrackingEvent> loadAndClearTrackingEvents(Context context) {
        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot load tracking events, invalid SharedPreferences.");
            return null;
        }

        ArrayList<ENSTrackingEvent> output = new ArrayList<>();
        JSONArray jsonArray = null;
        synchronized (ms_lockNotificationPreferences) {
            String prefString = sharedPreferences.getString(NotificationPreferences.TRACKING_EVENT_LIST, null);
            if (prefString != null) {
                try {
                    jsonArray = new JSONArray(prefString);
                } catch (JSONException e) {
                    Log.error(TAG, "Could not load tracking events. SharedPreferences corrupted: %s", e.toString());
                }
            }

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        output.add(ENSTrackingEvent.deserializeFromJSON(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        Log.error(TAG, "[loadAndClearTrackingEvents] Deserialization error: %s.", e.toString());
                    }
                }
            }

            // The key is removed even when the data was corrupt or some elements failed to parse,
            // so those entries are dropped rather than kept for a retry.
            sharedPreferences.edit().remove(NotificationPreferences.TRACKING_EVENT_LIST).apply();
        }

        Log.debug(TAG, "Loaded and cleared tracking events.");
        return output;
    }

    /**
     * Loads notifications from persistent storage, if they exists.
     *
     * @param context the {@link Context}
     * @return the list of available {@link NotificationEvent}
     */
    public static ArrayList<NotificationEvent> loadNotifications(Context context) {
        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot load notifications, invalid SharedPreferences.");
            return null;
        }

        ArrayList<NotificationEvent> output = new ArrayList<>();
        JSONArray jsonArray = null;
        // No lock is taken because this method only reads. A missing key returns an empty list.
        String prefString = sharedPreferences.getString(NotificationPreferences.NOTIFICATION_EVENT_LIST, null);
        if (prefString == null) {
            return output;
        }
        try {
            jsonArray = new JSONArray(prefString);
        } catch (JSONException e) {
            // A corrupt array leaves jsonArray null, so an empty list is returned and the stored
            // string is left untouched.
            Log.error(TAG, "Could not load notifications. SharedPreferences corrupted: %s.", e.toString());
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    output.add(NotificationEvent.deserializeFromJSON(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.error(TAG, "[loadNotifications] Deserialization error: %s.", e.toString());
                }
            }

            Log.debug(TAG, "Loaded notifications.");
        }

        return output;
    }

    /**
     * Removes a persisted notification with the specified ID.
     *
     * @param context the {@link Context}
     * @param notificationId the notification ID
     */
    public static void removeNotification(Context context, String notificationId) {
        // Wraps the single id in a mutable list so that it goes through the batch method's locked
        // read-modify-write path.
        ArrayList<String> notificationIds = new ArrayList<>(Arrays.asList(notificationId));
        removeNotifications(context, notificationIds);
    }

    /**
     * Removes persisted notifications with the specified IDs.
     *
     * @param context the {@link Context}
     * @param notificationIds the notification IDs
     */
    public static void removeNotifications(Context context, ArrayList<String> notificationIds) {
        if (notificationIds == null) {
            Log.error(TAG, "Cannot remove notifications, invalid notificationIds.");
            return;
        } else if (notificationIds.isEmpty()) {
            Log.debug(TAG, "No notifications to remove.");
            return;
        }

        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot remove notifications, invalid SharedPreferences.");
            return;
        }

        // Locked so the read, the removals and the write-back cannot interleave with
        // saveNotification or another removal.
        synchronized (ms_lockNotificationPreferences) {
            String prefString = sharedPreferences.getString(NotificationPreferences.NOTIFICATION_EVENT_LIST, null);
            if (prefString == null) {
                return;
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(prefString);
            } catch (JSONException e) {
                Log.error(TAG, "Could not remove notifications. SharedPreferences corrupted: %s.", e.toString());
                return;
            }

            // For each id, only the first matching entry is removed. The break also ends the scan
            // right after remove(i) shifts later elements down by one index.
            for (String notificationId : notificationIds) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject persistedNotificationJSON = jsonArray.getJSONObject(i);
                        String persistedNotificationId = persistedNotificationJSON.getString("pushId");
                        if (notificationId.equals(persistedNotificationId)) {
                            jsonArray.remove(i);
                            break;
                        }
                    } catch (JSONException e) {
                        // An element without a readable pushId is logged and skipped, and the scan
                        // continues with the next index.
                        Log.error(TAG, "[removeNotifications] Deserialization error: %s.", e.toString());
                    }
                }
            }

            // The array is written back even when no id matched.
            sharedPreferences.edit().putString(NotificationPreferences.NOTIFICATION_EVENT_LIST, jsonArray.toString())
                    .apply();
        }
        Log.debug(TAG, "Removed notifications: %s.", notificationIds.toString());
    }

    /**
     * Reads the count for this collapse key, then the entries notification_0 up to count-1,
     * skipping any that are missing. A file with no count gives an empty list. Example: count 3
     * with notification_1 absent returns the values of notification_0 and notification_2.
     */
    public static ArrayList<String> loadCollapsedAlerts(Context context, String collapseKey) {
        SharedPreferences sharedPreferences = getCollapseKeyPreferences(context, collapseKey);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot load collapsed alerts, invalid SharedPreferences.");
            return null;
        }

        synchronized (ms_lockCollapsePreferences) {
            int counter = sharedPreferences.getInt(CollapsePreferences.COUNT, 0);
            String alert;
            ArrayList<String> alertIdsList = new ArrayList<>(counter);
            for (int i = 0; i < counter; i++) {
                alert = sharedPreferences.getString(CollapsePreferences.NOTIFICATION_PREFIX + i, null);
                if (alert != null)
                    alertIdsList.add(alert);
            }
            return alertIdsList;
        }
    }

    /**
     * Clears every key in this collapse key's own file, including the count, so a later load
     * returns an empty list. The main notification file is not touched.
     */
    public static void clearCollapsedAlerts(Context context, String collapseKey) {
        SharedPreferences sharedPreferences = getCollapseKeyPreferences(context, collapseKey);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot clear collapse key preferences, invalid SharedPreferences.");
            return;
        }

        sharedPreferences.edit().clear().apply();
    }

    /**
     * Clears all encrypted data from persistent storage.
     *
     * @param context the {@link Context}
     */
    public static void clearAllEncryptedData(Context context) {
        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot clear all encrypted data, invalid SharedPreferences.");
            return;
        }

        // Both keys are removed in a single editor, so the two removals are applied together.
        sharedPreferences.edit()
                .remove(NotificationPreferences.KEY_ENCRYPTION_KEY)
                .remove(NotificationPreferences.ENS_CONFIGURATION)
                .apply();

        Log.debug(TAG, "Cleared all encrypted data.");
    }

    /**
     * Saves the provided encrypted keyset into persistent storage.
     *
     * @param context the {@link Context}
     * @param keyset the encrypted keyset
     */
    public static void saveEncryptedKeyset(Context context, String keyset) {
        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot save encrypted keyset, invalid SharedPreferences.");
            return;
        }

        // Passing a null keyset to putString is equivalent to removing the key.
        sharedPreferences.edit().putString(NotificationPreferences.KEY_ENCRYPTION_KEY, keyset)
                .apply();

        Log.debug(TAG, "Saved encrypted keyset.");
    }

    /**
     * Loads the encrypted keyset from persistent storage, if it exists.
     *
     * @param context the {@link Context}
     * @return the encrypted keyset if it exists
     */
    public static String loadEncryptedKeyset(Context context) {
        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot get encrypted keyset, invalid SharedPreferences.");
            return null;
        }

        // Returns null both when the context is null and when no keyset has been saved.
        return sharedPreferences.getString(NotificationPreferences.KEY_ENCRYPTION_KEY, null);
    }

    /**
     * Saves the provided encrypted ENSConfiguration to persistent storage.
     *
     * @param context the {@link Context}
     * @param ensConfiguration the ENSConfiguration to save
     */
    public static boolean saveConfiguration(Context context, ENSConfiguration ensConfiguration) {
        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot save configuration, invalid SharedPreferences.");
            return false;
        }

        try {
            // The configuration is serialized to JSON text and passed to EncryptionManager, and
            // only the returned string is stored. true means the edit was queued with apply(), not
            // that it reached disk. false comes from a null context or a JSONException during
            // serialization.
            String ensConfigurationJson = ensConfiguration.serializeToJSON().toString();
            String encryptedPrefs = EncryptionManager.encrypt(context, ensConfigurationJson);
            sharedPreferences.edit().putString(NotificationPreferences.ENS_CONFIGURATION, encryptedPrefs)
                    .apply();
            return true;
        } catch (JSONException e) {
            Log.error(TAG, "Failed to save service configuration: %s", e.toString());
            return false;
        }
    }

    /**
     * Loads the ENSConfiguration if it exists.
     *
     * @param context the {@link Context}
     * @return the ENSConfiguration if it exists
     */
    public static ENSConfiguration loadConfiguration(Context context) {
        SharedPreferences sharedPreferences = getNotificationPreferences(context);
        if (sharedPreferences == null) {
            Log.error(TAG, "Cannot load configuration, invalid SharedPreferences.");
            return null;
        }

        String encryptedPrefs = sharedPreferences.getString(NotificationPreferences.ENS_CONFIGURATION, null);
        if (encryptedPrefs == null) {
            return null;
        }

        // The stored string is decrypted back to JSON text before parsing. A JSONException while
        // parsing or deserializing is logged and null is returned, the same result as when nothing
        // is stored.
        String ensConfigurationJson = EncryptionManager.decrypt(context, encryptedPrefs);
        ENSConfiguration ensConfiguration = null;
        try {
            ensConfiguration = ENSConfiguration.deserializeFromJSON(new JSONObject(ensConfigurationJson));
        } catch (JSONException e) {
            Log.error(TAG, "Failed to load service configuration: %s", e.toString());
        }
        return ensConfiguration;
    }

    /**
     * Each collapse key maps to its own private preferences file, named by the prefix plus the
     * key; for example, key "news" opens "PushTNGStacking_news". A null context returns null
     * without logging. A null or empty key returns null with an error, which the public collapse
     * methods turn into a logged return or a null result.
     */
    private static SharedPreferences getCollapseKeyPreferences(Context context, String collapseKey) {
        if (context == null) {
            // We do not log an error here because it has been done higher in the call stack
            return null;
        } else if (collapseKey == null || collapseKey.isEmpty()) {
            Log.error(TAG, "Cannot get collapse key preferences, invalid collapse key.");
            return null;
        }

        return context.getSharedPreferences(CollapsePreferences.ROOT_PREFIX + collapseKey,
                Context.MODE_PRIVATE);
    }

    /**
     * Opens the single private file that holds the notification map, both event lists, the keyset
     * and the configuration. Every method not tied to a collapse key goes through here.
     */
    private static SharedPreferences getNotificationPreferences(Context context) {
        if (context == null) {
            Log.error(TAG, "Cannot get SharedPreferences, invalid context.");
            return null;
        }

        return context.getSharedPreferences(
                NotificationPreferences.ROOT, Context.MODE_PRIVATE);
    }
}
