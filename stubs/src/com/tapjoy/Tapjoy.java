// Stand-in for the Tapjoy SDK (an ad service): the members the ads SDK calls. It keeps what it is told; connect succeeds for any key.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Stores each value it is given in static fields and contacts no server.
 */
public class Tapjoy {
    private static final TJPrivacyPolicy sPrivacyPolicy = new TJPrivacyPolicy();
    public static volatile Boolean advertisingIdOptedOut;
    public static volatile String sdkKey;
    public static volatile Hashtable<String, Object> connectFlags;
    public static volatile TJLogLevel loggingLevel;
    public static volatile Activity activity;
    public static volatile boolean sessionStarted;
    private static volatile boolean sConnected;

    /**
     * A fixed string, not an SDK version number.
     */
    public static String getVersion() {
        return "stand-in";
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return sPrivacyPolicy;
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
        advertisingIdOptedOut = optOut;
    }

    /** Answers on the main thread, as the SDK does. */
    public static void connect(Context context, String key, Hashtable<String, Object> flags, final TJConnectListener listener) {
        sdkKey = key;
        connectFlags = flags;
        // Succeeds for any key, so onConnectFailure never fires here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sConnected = true;
                listener.onConnectSuccess();
            }
        });
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void setLoggingLevel(TJLogLevel level) {
        loggingLevel = level;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void startSession() {
        sessionStarted = true;
    }
}
