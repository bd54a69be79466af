/*
 * Static helpers shared by the SDK. They cover argument checks, rethrowing exceptions unchecked,
 * empty-string and null handling, and map reads that tell an absent key from a stored null. They
 * also post work to the main thread and do hashing and hex printing. A cached application context,
 * which init must set first, is needed by saveStringToCacheFile.
 */
package csdk.glumarketing.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class Common {
    public static void require(boolean cond) {
        if (!cond) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean cond, String msg) {
        if (!cond) {
            // A null msg gives an IllegalArgumentException with no message.
            throw msg != null ? new IllegalArgumentException(msg) : new IllegalArgumentException();
        }
    }

    /**
     * Never returns normally: Errors and RuntimeExceptions are rethrown as they are, and checked
     * exceptions are wrapped in RuntimeException. The return type lets callers write throw
     * propagate(e).
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
    }

    public static String emptyToNull(String str) {
        // Only the empty string becomes null: null stays null, and " " is kept.
        return (str != null && (str.length() <= 0)) ? null : str;
    }

    public static <T> T call(Callable<T> func) {
        try {
            // Checked exceptions from func come out wrapped in RuntimeException, while unchecked
            // ones pass through unchanged.
            return func.call();
        } catch (Exception e) {
            throw propagate(e);
        }
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }

    /**
     * A new HashMap with the same entries; keys and values are shared, not copied, and null gives
     * null.
     */
    public static <K, V> Map<K, V> shallowClone(Map<K, V> map) {
        if(map == null) {
            return null;
        }
        Map<K, V> copy = createMap();
        copy.putAll(map);
        return copy;
    }

    public static <K, V> V get(Map<K, V> map, K key) {
        return get(map, key, null);
    }

    public static <K, V> V get(Map<K, V> map, K key, V def) {
        if (map == null || key == null) {
            return def;
        }
        V v = map.get(key);
        // containsKey is consulted only when get returns null, so a key stored with a null value
        // yields null and not def. For example, with {"a": null}, get(map, "a", "x") is null and
        // get(map, "b", "x") is "x".
        return (v != null || map.containsKey(key)) ? v : def;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }


    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");

        // Handler.post returns false when the main looper is exiting; that case is turned into an
        // exception.
        if (!mainHandler.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void runOnUIThreadDelayed(Runnable runnable, long delayMillis) {
        require(runnable != null, "runnable == null");

        if (!mainHandler.postDelayed(runnable, delayMillis)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static long msTimestamp() {
        // Built on nanoTime, so the value is monotonic milliseconds with an arbitrary origin,
        // useful only for measuring intervals.
        return System.nanoTime() / 1000 / 1000;
    }

    public static List<String> getList(Bundle bundle, String key, List<String> def) {
        // The bundle must be non-null; a missing key gives def.
        ArrayList<String> list = bundle.getStringArrayList(key);
        return list != null ? list : def;
    }

    public static String sha2(String text)  {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // BigInteger(1, ...) reads the digest as positive, and %064X zero-pads it to 64
            // upper-case hex digits, so leading zero bytes are kept. getBytes uses the platform
            // default charset.
            return String.format("%064X",
                    new BigInteger(1, digest.digest(text.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static <T> T or(T t, T def) {
        return t != null ? t : def;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** The error a store or service call reports: its message is "code: message". */
    public static Exception createError(String code, String message) {
        return new Exception(code + ": " + message);
    }

    /** Lower-case hex of len bytes from off. */
    public static String printBytes(byte[] bytes, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            // Masking with 0xff turns a signed byte into 0..255, so -1 prints "ff" rather than
            // "ffffffff".
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /** The first UnknownHostException in the cause chain, or null. */
    public static UnknownHostException unknownHostCause(Throwable t) {
        // Walks getCause until it reaches null, checking the starting throwable first.
        for (; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return (UnknownHostException) t;
            }
        }
        return null;
    }

    private static Context sContext;

    /** Gives the helpers that need files a context; called by the SDK factories. */
    public static void init(Context context) {
        // Keeps the application context, so an Activity passed in is not retained.
        sContext = context.getApplicationContext();
    }

    /** Writes content to the named file in the app's cache folder. */
    public static void saveStringToCacheFile(String name, String content) {
        require(sContext != null, "Common.init not called");
        // Without append mode the file is overwritten each time. try-with-resources closes the
        // stream, and IOException is rethrown unchecked.
        try (FileOutputStream out = new FileOutputStream(new File(sContext.getCacheDir(), name))) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            throw propagate(e);
        }
    }

    /** Upper-case hex MD5 of the device's ANDROID_ID, the id AdMob knows a test device by. */
    public static String getAdMobTestDeviceID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // String.valueOf turns a null ANDROID_ID into the text "null" before it is hashed.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes());
            return printBytes(md5, 0, md5.length).toUpperCase(java.util.Locale.US);
        } catch (NoSuchAlgorithmException e) {
            throw propagate(e);
        }
    }

    /** A mutable String to String copy of a config map; null gives an empty map. */
    public static Map<String, String> mapSSFromConfig(Map<String, Object> config) {
        Map<String, String> map = createMap();
        if (config != null) {
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                // Null values stay as null entries, and others use toString, so 5 becomes "5" and
                // true becomes "true".
                map.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
            }
        }
        return map;
    }
}
