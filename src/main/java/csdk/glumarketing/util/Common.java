package csdk.glumarketing.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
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
            throw msg != null ? new IllegalArgumentException(msg) : new IllegalArgumentException();
        }
    }

    /**
     * Always throws and never returns. The RuntimeException return type lets callers write "throw
     * Common.propagate(e)", so the compiler treats the statement as terminating. Errors and
     * RuntimeExceptions are rethrown as they are, and checked exceptions are wrapped.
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

    /**
     * Only "" maps to null. null stays null, and whitespace such as " " is kept.
     */
    public static String emptyToNull(String str) {
        return (str != null && (str.length() <= 0)) ? null : str;
    }

    public static <T> T call(Callable<T> func) {
        try {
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

    /**
     * A key mapped to null returns null, not def. def applies only when the map or key is null or
     * the key is absent.
     */
    public static <K, V> V get(Map<K, V> map, K key, V def) {
        if (map == null || key == null) {
            return def;
        }
        V v = map.get(key);
        return (v != null || map.containsKey(key)) ? v : def;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }


    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Throws instead of silently dropping the runnable when the main looper rejects the post.
     */
    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");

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

    /**
     * Derived from nanoTime, so the value is monotonic but not wall-clock time. Only differences
     * between calls are meaningful. For example, 5,000,000,000 ns gives 5000 ms.
     */
    public static long msTimestamp() {
        return System.nanoTime() / 1000 / 1000;
    }

    public static List<String> getList(Bundle bundle, String key, List<String> def) {
        ArrayList<String> list = bundle.getStringArrayList(key);
        return list != null ? list : def;
    }

    public static String sha2(String text)  {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return String.format("%032X",
                    new BigInteger(1, digest.digest(text.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static <T> T or(T t, T def) {
        return t != null ? t : def;
    }
}
