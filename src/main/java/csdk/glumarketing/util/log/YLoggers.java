/*
 * Writes the shared log lines through a YLogger. Each method puts a key naming the SDK or
 * component in front of the caller's pairs, and the configuration error lines are logged at error
 * level.
 */
package csdk.glumarketing.util.log;

/** The SDKs' common log lines: version and configuration of an SDK or one of its components. */
public class YLoggers {
    public static void sdkVersion(YLogger log, String sdk, String version) {
        // The SDK name and version form one pair: ("X", "2") logs "SDK.VERSION X=2".
        log.i("SDK.VERSION", sdk, version);
    }

    public static void sdkConfiguration(YLogger log, String sdk, Object... kv) {
        log.i("SDK.CONFIGURATION", prepend("sdk", sdk, kv));
    }

    public static void sdkConfigurationError(YLogger log, String sdk, Object... kv) {
        log.e("SDK.CONFIGURATION.ERROR", prepend("sdk", sdk, kv));
    }

    public static void componentConfiguration(YLogger log, String component, Object... kv) {
        log.i("COMPONENT.CONFIGURATION", prepend("component", component, kv));
    }

    public static void componentConfigurationError(YLogger log, String component, Object... kv) {
        log.e("COMPONENT.CONFIGURATION.ERROR", prepend("component", component, kv));
    }

    private static Object[] prepend(String key, Object value, Object[] kv) {
        // Builds a new array two longer: kv ("a", 1) with key "sdk" and value "X" gives ["sdk",
        // "X", "a", 1]. It is passed on as the varargs array itself, so the line reads
        // "SDK.CONFIGURATION sdk=X a=1".
        Object[] all = new Object[kv.length + 2];
        all[0] = key;
        all[1] = value;
        System.arraycopy(kv, 0, all, 2, kv.length);
        return all;
    }
}
