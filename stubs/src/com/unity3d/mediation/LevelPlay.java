// Stand-in for Unity LevelPlay (ironSource mediation, an ad service): the members the ads SDK calls. It keeps what it is told; init succeeds for any non-empty app key.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.segment.LevelPlaySegment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LevelPlay {
    public static final Map<String, String> metaData = new ConcurrentHashMap<>();
    public static volatile Boolean consent;
    public static volatile boolean adaptersDebug;
    public static volatile LevelPlaySegment segment;
    public static volatile LevelPlayInitRequest initRequest;
    /** Whether the last init succeeded; the ad units load only then. */
    public static volatile boolean initialized;

    public static void validateIntegration(Context context) {
    }

    public static void setAdaptersDebug(boolean enabled) {
        adaptersDebug = enabled;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean hasConsent) {
        consent = hasConsent;
    }

    public static void setSegment(LevelPlaySegment levelPlaySegment) {
        segment = levelPlaySegment;
    }

    /** Answers on the main thread, as the SDK does. */
    public static void init(Context context, final LevelPlayInitRequest request, final LevelPlayInitListener listener) {
        initRequest = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = !request.appKey.isEmpty();
                if (!initialized) {
                    listener.onInitFailed(new LevelPlayInitError(508, "Empty app key"));
                } else {
                    listener.onInitSuccess(new LevelPlayConfiguration());
                }
            }
        });
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
