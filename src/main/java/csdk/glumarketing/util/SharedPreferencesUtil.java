/*
 * Deletes one key from the given preferences, written in the background through apply.
 */
package csdk.glumarketing.util;

import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    public static void removeCachedValue(SharedPreferences preferences, String key) {
        preferences.edit().remove(key).apply();
    }
}
