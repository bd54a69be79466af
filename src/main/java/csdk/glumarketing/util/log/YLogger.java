/*
 * Writes to the Android log under a fixed tag, turning an event name and alternating keys and
 * values into one line. The level methods all format the same way and differ only in the Log level
 * used.
 */
package csdk.glumarketing.util.log;

import android.util.Log;

/** Logs an event name followed by key/value pairs, as "EVENT k=v k=v". */
public class YLogger {
    private final String mTag;

    public YLogger(String tag) {
        // Older platforms refuse tags longer than 23 characters.
        mTag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static YLogger create(Class<?> cls) {
        return YLoggerFactory.getLogger(cls);
    }

    public boolean isDebugEnabled() {
        // Reflects the platform's level setting for this tag; the log methods do not check it
        // themselves.
        return Log.isLoggable(mTag, Log.DEBUG);
    }

    public void v(String event, Object... kv) {
        Log.v(mTag, format(event, kv));
    }

    public void d(String event, Object... kv) {
        Log.d(mTag, format(event, kv));
    }

    public void i(String event, Object... kv) {
        Log.i(mTag, format(event, kv));
    }

    public void w(String event, Object... kv) {
        Log.w(mTag, format(event, kv));
    }

    public void e(String event, Object... kv) {
        Log.e(mTag, format(event, kv));
    }

    private static String format(String event, Object... kv) {
        StringBuilder sb = new StringBuilder(String.valueOf(event));
        // Steps through the pairs; a trailing key with no value is printed bare, so ("E", "a", 1,
        // "b") gives "E a=1 b".
        for (int i = 0; kv != null && i < kv.length; i += 2) {
            sb.append(' ').append(kv[i]);
            if (i + 1 < kv.length) {
                sb.append('=').append(kv[i + 1]);
            }
        }
        return sb.toString();
    }
}
