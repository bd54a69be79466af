/*
 * createAnzu reads the Anzu app key from the SDK section of the config. When the key is set, it
 * registers a privacy action through AdvertisingUtil that passes consent and child-directed flags
 * to Anzu and initializes Anzu the first time the action runs. createNativeAdManager returns a
 * handler that keeps one AnzuNativeAd per location. That handler reports loadStarted,
 * loadFinished, showStarted and showFinished as nativeAd placement events to its listener.
 */
package csdk.gluads;

import android.app.Activity;
import android.text.TextUtils;

import com.anzu.sdk.Anzu;
import com.anzu.sdk.AnzuNativeAd;
import com.anzu.sdk.AnzuNativeAdListener;

import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The in-game native-ad network (Anzu, app key csdk.gluAds.anzu.appKey): its setup runs behind
 * its privacy action, and the nativeAd component shows Anzu ads at the game's locations.
 */
public class EAAnzu {
    public static void createAnzu(Callable<Activity> activityGetter, Map<String, Object> config,
            CustomSettings customSettings, final boolean debug, PrivacyStatus privacyStatus, AdvertisingImpl impl) {
        final Activity activity = Common.call(activityGetter);
        final String appKey = ConfigUtil.getString(ConfigUtil.configSdk(config), "anzu.appKey");
        // Without an app key Anzu is reported as disabled and no privacy action is passed, so
        // Anzu.init is never reached on this path.
        if (TextUtils.isEmpty(appKey)) {
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "anzu", "disabled", null, impl);
            return;
        }
        impl.updatePrivacyStage("anzu", "started");
        // The action runs again on every privacy update. The flag lets consent be refreshed each
        // time while Anzu.init runs only once, even if two updates race.
        final AtomicBoolean initialized = new AtomicBoolean(false);
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "anzu", "added", privacy -> {
            // Consent counts as given whenever GDPR does not apply. For example, gdprApplies false
            // with hasConsent false still sends true.
            Anzu.setGdprConsent(!privacy.gdprApplies || privacy.hasConsent);
            Anzu.setChildDirected(privacy.underAgeUser);
            if (initialized.compareAndSet(false, true)) {
                Anzu.init(activity.getApplicationContext(), appKey, debug);
            }
        }, impl);
    }

    public static IAdvertising createNativeAdManager(Callable<Activity> activityGetter, Map<String, Object> config, boolean debug) {
        return new NativeAdManager();
    }

    /** One Anzu ad per location: load fills it, show renders it; the impression ends the show. */
    private static class NativeAdManager extends DummyAdvertising {
        private final Map<String, AnzuNativeAd> mAds = Common.createMap();
        /**
         * Volatile so that event, which runs from the Anzu callbacks outside the synchronized
         * methods, reads the latest listener without locking.
         */
        private volatile IAdvertisingListener mListener;

        @Override
        public void setAdvertisingListener(IAdvertisingListener listener) {
            mListener = listener;
        }

        private void event(String location, String status, Throwable error) {
            IAdvertisingListener listener = mListener;
            if (listener != null) {
                listener.onPlacementEvent(new PlacementEvent("nativeAd", location, status, error, null));
            }
        }

        @Override
        public synchronized void load(String adType, final String location, Map<String, Object> extra) {
            // A new load for a location replaces the ad held there. The callbacks capture the
            // location, so events from an older ad still carry that same location.
            AnzuNativeAd ad = new AnzuNativeAd(location, new AnzuNativeAdListener() {
                @Override
                public void onLoaded() {
                    event(location, "loadFinished", null);
                }

                @Override
                public void onFailed(String message) {
                    event(location, "loadFinished", new Exception(message));
                }

                @Override
                public void onImpression() {
                    event(location, "showFinished", null);
                }
            });
            mAds.put(location, ad);
            // loadStarted goes out before ad.load(), so the listener sees it ahead of any
            // loadFinished.
            event(location, "loadStarted", null);
            ad.load();
        }

        @Override
        public synchronized void show(String adType, String location, Map<String, Object> extra) {
            if (!isLoaded(adType, location, extra)) {
                // A show without a ready ad reports showStarted with an error and never calls
                // Anzu.
                event(location, "showStarted", new IllegalStateException("Not ready"));
                return;
            }
            event(location, "showStarted", null);
            mAds.get(location).show();
        }

        @Override
        public synchronized boolean isLoaded(String adType, String location, Map<String, Object> extra) {
            AnzuNativeAd ad = mAds.get(location);
            return ad != null && ad.isReady();
        }

        @Override
        public synchronized void destroy() {
            // Drops every held ad, so isLoaded is false for each location afterward.
            mAds.clear();
        }
    }
}
