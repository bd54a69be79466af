// Stand-in for the Singular attribution SDK (an attribution service, not available here): the
// members the app-tracking SDK calls. It keeps the tracking state and records each call in calls.
package com.singular.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records each call as a line in calls instead of sending it to Singular; the stop and
 * data-sharing flags are only stored.
 */
public class Singular {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static boolean trackingStopped;
    private static boolean limitDataSharing;

    private static void record(String call) {
        calls.add(call);
    }

    public static boolean init(Context context, SingularConfig config) {
        record("init(" + config.apiKey + ", " + config.customUserId + ")");
        // Always reports success, whatever the key or config.
        return true;
    }

    public static boolean event(String name) {
        record("event(" + name + ")");
        return true;
    }

    public static boolean revenue(String currency, double amount) {
        record("revenue(" + currency + ", " + amount + ")");
        return true;
    }

    public static void adRevenue(SingularAdData data) {
        record("adRevenue(" + data.adPlatform + ", " + data.currency + ", " + data.revenue + ")");
    }

    public static void setCustomUserId(String id) {
        record("setCustomUserId(" + id + ")");
    }

    public static void setFCMDeviceToken(String token) {
        record("setFCMDeviceToken(" + token + ")");
    }

    public static void onActivityPaused() {
        record("onActivityPaused()");
    }

    public static void onActivityResumed() {
        record("onActivityResumed()");
    }

    public static boolean isAllTrackingStopped() {
        return trackingStopped;
    }

    public static void stopAllTracking() {
        trackingStopped = true;
        record("stopAllTracking()");
    }

    public static void resumeAllTracking() {
        trackingStopped = false;
        record("resumeAllTracking()");
    }

    public static void limitDataSharing(boolean limit) {
        limitDataSharing = limit;
        record("limitDataSharing(" + limit + ")");
    }

    public static boolean getLimitDataSharing() {
        return limitDataSharing;
    }

    public static void trackingOptIn() {
        record("trackingOptIn()");
    }
}
