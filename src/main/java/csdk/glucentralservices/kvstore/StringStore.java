package csdk.glucentralservices.kvstore;

import java.util.HashMap;
import java.util.Map;

/**
 * The one string store of the process. The SDKs write and read it through Key, native code
 * through AndroidPlatform by the key's name. A null value removes the key.
 */
public class StringStore {
    public enum Key {
        USER_ID,
        ANALYTICS_ID,
        REV_ID,
        SESSION_ID,
        ANALYTICS_APP_NAME,
        ANALYTICS_ENV,
        LOCATION_IP_ADDRESS,
        LOCATION_ISO_CODE,
        RECEIPT_ENVIRONMENT,
        LOCALE
    }

    private static final Map<String, String> sValues = new HashMap<>();

    /** The store lives in memory from class load on, so there is nothing more to set up. */
    public static void init() {
    }

    public static synchronized String get(String key) {
        return sValues.get(key);
    }

    public static synchronized void set(String key, String value) {
        if (value == null) {
            sValues.remove(key);
        } else {
            sValues.put(key, value);
        }
    }

    public static String get(Key key) {
        return get(key.name());
    }

    public static void set(Key key, String value) {
        set(key.name(), value);
    }
}
