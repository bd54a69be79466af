/*
 * Wraps one LevelPlay interstitial ad behind the advertising interface. load builds the ad on
 * first use and requests content; show checks capping and readiness, then displays at the mapped
 * placement; LevelPlay's callbacks come back as placement events to the registered listener. Those
 * callbacks carry no game location, so each is reported under the location of the latest load or
 * show call. Last-show times, written by show and read by the capping check, drive the frequency
 * rules. Subclasses change the ad, the capping key and the showFinished data by overriding
 * createAd, cappingKey and showFinishedData.
 */
package csdk.gluads.ironsource;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interstitial component on LevelPlay's interstitial ad unit. A game location is shown at the
 * ironSource placement the mapping gives it (else at the "*" entry's). The frequency rules, per
 * location or "*", refuse a show while the last show there is less than "intervalInSec" ago.
 */
public class EAIronSourceInterstitialManager extends DummyAdvertising implements LevelPlayInterstitialAdListener {
    private final Callable<Activity> mActivityGetter;
    private final Map<String, String> mPlacementMapping;
    private final Map<String, Object> mFrequencyCapping;
    /**
     * When true, isLoaded reports a ready ad even while its location is capped; show still refuses
     * a capped location.
     */
    private final boolean mIsLoadedIgnoreFrequencyCapping;
    private final String mAdType;
    protected final String mAdUnitId;
    /** Last show time per capping key. */
    private final Map<String, Long> mLastShown = new ConcurrentHashMap<>();
    private volatile IAdvertisingListener mListener;
    private volatile LevelPlayInterstitialAd mAd;
    /**
     * A single slot: a second load before the first callback makes the first load's result be
     * reported under the newer location.
     */
    private volatile String mLoadLocation;
    protected volatile String mShowLocation;

    public EAIronSourceInterstitialManager(Callable<Activity> activityGetter, Map<String, String> placementMapping,
            Map<String, Object> frequencyCapping, boolean sendImpressionData, boolean isLoadedIgnoreFrequencyCapping,
            String adUnitId) {
        this("interstitial", activityGetter, placementMapping, frequencyCapping, isLoadedIgnoreFrequencyCapping, adUnitId);
    }

    protected EAIronSourceInterstitialManager(String adType, Callable<Activity> activityGetter,
            Map<String, String> placementMapping, Map<String, Object> frequencyCapping,
            boolean isLoadedIgnoreFrequencyCapping, String adUnitId) {
        mAdType = adType;
        mActivityGetter = activityGetter;
        mPlacementMapping = placementMapping;
        mFrequencyCapping = frequencyCapping;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
        mAdUnitId = adUnitId;
    }

    protected LevelPlayInterstitialAd createAd() {
        LevelPlayInterstitialAd ad = new LevelPlayInterstitialAd(mAdUnitId);
        // Registering this object routes the load, display and close callbacks to this class.
        ad.setListener(this);
        return ad;
    }

    /** Where the last show counts for the frequency rules. */
    protected String cappingKey(String location) {
        return location;
    }

    /** The data the showFinished event carries. */
    protected Map<String, Object> showFinishedData() {
        return null;
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void load(String adType, String location, Map<String, Object> extra) {
        // The ad is built once and reused by later loads; after destroy the next load builds a
        // fresh one.
        if (mAd == null) {
            mAd = createAd();
        }
        mLoadLocation = location;
        event(location, "loadStarted", null, null);
        mAd.loadAd();
    }

    @Override
    public void show(String adType, String location, Map<String, Object> extra) {
        // Capping is checked before readiness; either refusal reports showStarted with an error
        // and changes no state.
        if (isCapped(location)) {
            event(location, "showStarted", new IllegalStateException("Capped"), null);
            return;
        }
        // Read once into a local, since destroy may clear the volatile field between the readiness
        // check and showAd.
        LevelPlayInterstitialAd ad = mAd;
        if (ad == null || !ad.isAdReady()) {
            event(location, "showStarted", new IllegalStateException("Not ready"), null);
            return;
        }
        mShowLocation = location;
        // The capping clock starts when the show starts, and this show counts even if display
        // later fails.
        mLastShown.put(cappingKey(location), System.currentTimeMillis());
        event(location, "showStarted", null, null);
        // Example: with mapping {level_end: A, *: B}, location level_end shows at A and any other
        // location at B.
        String placement = mPlacementMapping.containsKey(location) ? mPlacementMapping.get(location) : mPlacementMapping.get("*");
        ad.showAd(Common.call(mActivityGetter), placement);
    }

    @Override
    public boolean isLoaded(String adType, String location, Map<String, Object> extra) {
        LevelPlayInterstitialAd ad = mAd;
        return ad != null && ad.isAdReady() && (mIsLoadedIgnoreFrequencyCapping || !isCapped(location));
    }

    private boolean isCapped(String location) {
        // Example: intervalInSec 30 and a last show 10 s ago give 10000 < 30000, so capped; 31 s
        // ago is not capped. With an interval of 0, a non-negative elapsed time is never below it.
        Object rule = mFrequencyCapping == null ? null
                : Common.or(mFrequencyCapping.get(location), mFrequencyCapping.get("*"));
        Long last = mLastShown.get(cappingKey(location));
        return last != null && System.currentTimeMillis() - last < 1000 * ConfigUtil.getDouble(rule, "intervalInSec", 0);
    }

    protected void event(String location, String status, Throwable error, Map<String, Object> data) {
        // Read once so a concurrent setAdvertisingListener cannot swap it between check and call;
        // events sent before a listener is set are dropped.
        IAdvertisingListener listener = mListener;
        if (listener != null) {
            listener.onPlacementEvent(new PlacementEvent(mAdType, location, status, error, data));
        }
    }

    @Override
    public void onAdLoaded(LevelPlayAdInfo info) {
        event(mLoadLocation, "loadFinished", null, null);
    }

    @Override
    public void onAdLoadFailed(LevelPlayAdError error) {
        event(mLoadLocation, "loadFinished", new Exception(error.errorMessage), null);
    }

    @Override
    public void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info) {
        event(mShowLocation, "showFinished", new Exception(error.errorMessage), null);
    }

    @Override
    public void onAdClosed(LevelPlayAdInfo info) {
        event(mShowLocation, "showFinished", null, showFinishedData());
    }

    /** The user identifier goes to ironSource Ad Quality. */
    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> extra) {
        EAIronSource.setAdQualityUserID(userIdentifier);
    }

    @Override
    public void destroy() {
        // Only the ad reference is dropped; last-show times survive, so capping still applies
        // after a new load.
        mAd = null;
    }
}
