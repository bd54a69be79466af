/*
 * Typed reads from nested config maps addressed by dot-separated paths. getObject walks one map
 * level per path segment. Each typed getter returns its default when nothing is found, converts
 * numbers or strings to the requested type, and throws IllegalArgumentException for other types. A
 * few helpers read fixed gluAds sections and their tablet or disabled variants.
 */
package csdk.glumarketing.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class ConfigUtil {
    public static boolean getBoolean(Object source, String path) {
        return getBoolean(source, path, false);
    }

    public static boolean getBoolean(Object source, String path, boolean def) {
        // The null default means a missing key and a stored null both reach obj == null and give
        // def.
        Object obj = getObject(source, path, null);

        if (obj == null) {
            return def;
        }

        if (obj instanceof Boolean) {
            return (boolean) obj;
        }
        if (!(obj instanceof String)) {
            throw new IllegalArgumentException(
                    "Unsupported type for boolean value: " + obj.getClass());
        }

        String str = (String) obj;
        // Only the exact strings "true" and "false" are accepted; "TRUE" or "1" throw.
        if (TextUtils.equals(str, "true")) {
            return true;
        }
        if (TextUtils.equals(str, "false")) {
            return false;
        }
        throw new IllegalArgumentException(
                "Can't convert string to boolean value: " + str + ".");
    }

    public static Integer getInteger(Object source, String path) {
        Object obj = getObject(source, path, null);

        if (obj == null) {
            // This getter has no default parameter; a missing value gives null.
            return null;
        }

        if (obj instanceof Number) {
            // intValue narrows the number, so 3.9 gives 3 and a long outside the int range wraps.
            // A string such as "3.9" makes parseInt throw NumberFormatException.
            return ((Number) obj).intValue();
        }
        if (!(obj instanceof String)) {
            throw new IllegalArgumentException(
                    "Unsupported type for integer value: " + obj.getClass());
        }

        return Integer.parseInt((String) obj);
    }

    public static long getLong(Object source, String path) {
        return getLong(source, path, 0);
    }

    public static long getLong(Object source, String path, long def) {
        Object obj = getObject(source, path, null);

        if (obj == null) {
            return def;
        }

        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (!(obj instanceof String)) {
            throw new IllegalArgumentException(
                    "Unsupported type for long value: " + obj.getClass());
        }

        // "12" gives 12, while "12.0" throws NumberFormatException.
        return Long.parseLong((String) obj);
    }

    /** Like getLong, but a missing value gives def, which may be null. */
    public static Long getNullableLong(Object source, String path, Long def) {
        // The path is looked up twice; a present value goes through getLong, so it gets the same
        // conversions and exceptions.
        return getObject(source, path, null) == null ? def : Long.valueOf(getLong(source, path));
    }

    public static double getDouble(Object source, String path) {
        return getDouble(source, path, 0);
    }

    public static double getDouble(Object source, String path, double def) {
        Object obj = getObject(source, path, null);

        if (obj == null) {
            return def;
        }

        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        if (!(obj instanceof String)) {
            throw new IllegalArgumentException(
                    "Unsupported type for double value: " + obj.getClass());
        }

        return Double.parseDouble((String) obj);
    }

    public static String getString(Object source, String path) {
        return getString(source, path, null);
    }

    public static String getString(Object source, String path, String def) {
        Object obj = getObject(source, path, null);
        if (obj == null) {
            return def;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof Number || obj instanceof Boolean) {
            // Numbers and booleans are stringified, so 2 gives "2"; maps and lists throw.
            return obj.toString();
        }
        throw new IllegalArgumentException("Unsupported type for string value: " + obj.getClass());
    }

    public static Map<String, Object> getMap(Object source, String path) {
        return getMap(source, path, null);
    }

    public static Map<String, Object> getMap(Object source, String path, Map<String, Object> def) {
        Object obj = getObject(source, path, null);

        if (obj == null) {
            return def;
        }

        if (!(obj instanceof Map)) {
            throw new IllegalArgumentException(
                    "Unsupported type for map value: " + obj.getClass());
        }

        // The cast is unchecked: the entries' key and value types are not verified here.
        return (Map<String, Object>) obj;
    }

    public static List<Object> getList(Object source, String path) {
        return getList(source, path, null);
    }

    public static List<Object> getList(Object source, String path, List<Object> def) {
        Object obj = getObject(source, path, null);

        if (obj == null) {
            return def;
        }

        if (!(obj instanceof List)) {
            throw new IllegalArgumentException(
                    "Unsupported type for list value: " + obj.getClass());
        }

        return (List<Object>) obj;
    }

    public static Object getObject(Object source, String path) {
        return getObject(source, path, null);
    }

    public static Object getObject(Object source, String path, Object def) {
        if(source == null) {
            return def;
        }

        // Every segment before the last must lead to a Map, or the cast throws ClassCastException.
        // With {"a": {"b": 1}}, the path "a.b" gives 1, while {"a": 5} throws. A null reached
        // mid-path gives def, but a null final value is returned as null.
        for (String part : splitPath(path)) {
            if (source == null) {
                return def;
            }
            source = ((Map)source).get(part);
        }

        return source;
    }

    private static String[] splitPath(String path) {
        // The dot is escaped because split takes a regex; path must be non-null whenever source
        // is.
        return path.split("\\.");
    }

    /** The gluAds section of an SDK config. */
    public static Map<String, Object> configSdk(Map<String, Object> config) {
        return getMap(config, "csdk.gluAds");
    }

    /** The gluAds switches that turn parts off. */
    public static Map<String, Object> configDisabled(Map<String, Object> config) {
        return getMap(config, "csdk.gluAds.disabled");
    }

    /** The gluAds component types (interstitial, rewardedInterstitial, offerWall, banner, nativeAd). */
    public static Map<String, Object> configComponents(Map<String, Object> config) {
        return getMap(config, "csdk.gluAds.components");
    }

    /** On a tablet the map under path + "Tablet" where present, else the map under path. */
    public static Map<String, Object> getConfigMapVariant(Map<String, Object> source, String path, boolean isTablet, Map<String, Object> def) {
        Map<String, Object> map = getMap(source, path, def);
        // On a tablet with both "banner" and "bannerTablet", the Tablet map wins; if only "banner"
        // exists it is used, and if neither exists the result is def.
        return isTablet ? getMap(source, path + "Tablet", map) : map;
    }

    /** Impression data is sent unless the disabled switches turn "impressionData" off. */
    public static boolean shouldSendImpressionData(Map<String, Object> disabled) {
        // A missing disabled map or key counts as false, so data is sent; "true" as a Boolean or a
        // string disables it.
        return !getBoolean(disabled, "impressionData", false);
    }
}
