package csdk.gluads;

import android.app.Activity;

import csdk.gluads.impl.AdvertisingImpl;

import java.util.Map;
import java.util.concurrent.Callable;

public class EAAnzu {
    public static void createAnzu(Callable<Activity> activityGetter, Map<String, Object> config,
            CustomSettings customSettings, boolean debug, PrivacyStatus privacyStatus, AdvertisingImpl impl) {
    }

    public static IAdvertising createNativeAdManager(Callable<Activity> activityGetter, Map<String, Object> config, boolean debug) {
        return null;
    }
}
