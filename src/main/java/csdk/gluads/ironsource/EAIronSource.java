/*
 * Sets up ironSource mediation through the LevelPlay SDK and builds ironSource ad managers from
 * remote config. createIronSource checks the disable switches, the API availability and the app
 * key. It then passes a privacy action to AdvertisingUtil.updatePrivacyInfoAndBroadcast under the
 * ironSource name, and a no-op action for every other network. When applied with a PrivacyStatus,
 * that action pushes per-adapter privacy metadata into LevelPlay and starts LevelPlay.init at most
 * once at a time. Adapter class names disabled by age or config are stored in a static set that
 * adapterDisabled reads. The AdMob test device ID captured by the privacy action is later applied
 * by onAdMobLoadRequest.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.RequestConfiguration;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.LevelPlayPrivacySettings;
import com.unity3d.mediation.segment.LevelPlaySegment;

import csdk.gluads.Consts;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.glumarketing.util.IAction1;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;
import csdk.glumarketing.util.log.YLoggers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class EAIronSource {

    private static final YLogger log = YLoggerFactory.getLogger(EAIronSource.class);
    /**
     * Holds an empty string until the privacy action runs with debug or Google test ads enabled;
     * onAdMobLoadRequest adds no test device while it is empty.
     */
    private static String mAdMobTestDeviceID = "";

    // Disabled adapter names
    private static Set<String> mDisabledAdapters;
    /**
     * Maps network names to ironSource adapter class names. A name that is not listed here yields
     * null from getAdapterClassName, and that null is what gets added to the disabled set.
     */
    private static Map<String, String> mAdapterNames;

    static {
        mAdapterNames = new HashMap<>();
        mAdapterNames.put("appLovin", "com.ironsource.adapters.applovin.AppLovinAdapter");
        mAdapterNames.put("facebookAudienceNetwork", "com.ironsource.adapters.facebook.FacebookAdapter");
        mAdapterNames.put("adMob", "com.ironsource.adapters.admob.AdMobAdapter");
        mAdapterNames.put("unityAds", "com.ironsource.adapters.unityads.UnityAdsAdapter");
        mAdapterNames.put("vungle", "com.ironsource.adapters.vungle.VungleAdapter");
        mAdapterNames.put("bidMachine", "com.ironsource.adapters.bidmachine.BidMachineAdapter");
    }

    /**
     * Rebuilds mDisabledAdapters on every call, and adapterDisabled reads that set, so adapter
     * checks depend on this method having run. The set is filled before the disable checks, so an
     * early return still leaves any AppLovin entry in it.
     */
    public static Future<?> createIronSource(final Callable<Activity> activityGetter, final Map<String, Object> config, final boolean debug, final PrivacyStatus privacyStatus, final AdvertisingImpl privacyInfoSink, final boolean aggregated) {

        // reset the set of disabled ironSource adapters
        mDisabledAdapters = new HashSet<>();

        // AppLovin is disabled for under-age users and for teen users
        if (privacyStatus != null && (privacyStatus.underAgeUser || privacyStatus.teenUser)) {
            // The AppLovin adapter is disabled for under-age or teen users regardless of config.
            mDisabledAdapters.add(getAdapterClassName("appLovin"));
            log.i("AppLovin adapter is disabled for underage or teen");
        }

        Map<String, Object> disablerMap = ConfigUtil.configDisabled(config);

        Activity activity = Common.call(activityGetter);
        log.d("ADMOB RDP at init = ", PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("gad_rdp", ""));

        // Each early return below broadcasts a "disabled" status and returns
        // GluAdsFactory.disabledFuture().
        if (ConfigUtil.getBoolean(disablerMap, "ironSource")) {
            // ironSource disabled due to remote config
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, privacyInfoSink);
            return GluAdsFactory.disabledFuture();
        }

        // disable the sdk if the API is not enabled
        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            // When aggregated, every network in SDK_ARRAY_AD_NETWORKS is marked disabled;
            // otherwise only ironSource is.
            if (aggregated) {
                // notify ad-networks
                for (String adNetworkName : Consts.SDK_ARRAY_AD_NETWORKS) {
                    AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, adNetworkName, "disabled", null, privacyInfoSink);
                }
            } else {
                // notify ironSource only
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, privacyInfoSink);
            }
            return GluAdsFactory.disabledFuture();
        }

        // The privacy stage moves to "started" only after the remote-config and API checks have
        // passed.
        privacyInfoSink.updatePrivacyStage("ironSource", "started");

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        final String appKey = ConfigUtil.getString(sdkConfig, "ironSource.appKey");

        // A null or empty app key also disables ironSource, after the stage has already been set
        // to "started".
        if (TextUtils.isEmpty(appKey)) {
            // ironSource disabled due to missing app key
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false, "v", "IronSource AppKey is null or empty");
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "ironSource", "disabled", null, privacyInfoSink);
            return GluAdsFactory.disabledFuture();
        }


        boolean enableGoogleTestAds = ConfigUtil.getBoolean(sdkConfig, "ironSource.enableGoogleTestAds", false);

        // Lets repeated privacy updates re-apply metadata while calling LevelPlay.init only once
        // while it runs or after it succeeded. A failure resets the flag, so the next update retries.
        AtomicBoolean isIronSourceInitialized = new AtomicBoolean(false);
        
        // Runs for each PrivacyStatus it is applied with and re-sends all metadata every time.
        // Only the initialization step further down is guarded against repeats.
        IAction1<PrivacyStatus> ironSourcePrivacyAction = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(final PrivacyStatus privacy) {

                if (debug) {
                    LevelPlay.validateIntegration(activity);
                    LevelPlay.setAdaptersDebug(true);
                }

                // Combines under-age and teen users. Only the AppLovin flag and the "Child"
                // segment use this combined value; every other adapter flag uses underAgeUser
                // alone.
                boolean underAge = privacy.underAgeUser || privacy.teenUser;

                //Notify Google Admob Adapter
                LevelPlay.setMetaData("AdMob_TFCD", privacy.underAgeUser ? "true" : "false");

                // The AdMob TFUA flag is sent only where GDPR applies.
                if (privacy.gdprApplies) {
                    LevelPlay.setMetaData("AdMob_TFUA", privacy.underAgeUser ? "true" : "false");
                }

                //Notify AppLovin Adapter
                LevelPlay.setMetaData("AppLovin_AgeRestrictedUser", underAge ? "true" : "false");

                //Notify DT Exchange Adapter
                if (privacy.underAgeUser) {
                    LevelPlay.setMetaData("DT_IsChild", "true");
                    LevelPlay.setMetaData("DT_COPPA", "true");
                }

                //Notify GDPR consent
                if (privacy.gdprApplies) {
                    // Consent is pushed when GDPR applies, and again in the branch where neither
                    // GDPR nor CCPA applies. With CCPA alone, for example gdprApplies false and
                    // ccpaApplies true, consent is never set.
                    LevelPlay.setConsent(privacy.hasConsent);
                    LevelPlayPrivacySettings.setGDPRConsent(privacy.hasConsent);
                }

                //Notify Privacy Applies
                if (privacy.ccpaApplies) {
                    LevelPlay.setMetaData("do_not_sell", Boolean.toString(privacy.ccpaOptOut));
                    LevelPlayPrivacySettings.setCCPA(privacy.ccpaOptOut);
                }

                if (!privacy.gdprApplies && !privacy.ccpaApplies) {
                    LevelPlay.setConsent(privacy.hasConsent);
                    LevelPlayPrivacySettings.setGDPRConsent(privacy.hasConsent);
                }

                // notify Facebook adapter
                String privacyPropertyValue = Boolean.toString(privacy.underAgeUser);

                // Both Facebook keys receive the same under-age value.
                LevelPlay.setMetaData("is_deviceid_optout", privacyPropertyValue);
                LevelPlay.setMetaData("is_child_directed", privacyPropertyValue);

                // The Facebook data processing options are touched only under CCPA: an opt-out
                // sets "LDU", otherwise the options are cleared.
                if (privacy.ccpaApplies) {
                    if (privacy.ccpaOptOut) {
                        AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
                    } else {
                        AdSettings.setDataProcessingOptions(new String[]{});
                    }
                }

                // notify Meta Bidding
                LevelPlay.setMetaData("META_Mixed_Audience", privacy.underAgeUser ? "true" : "false");

                //Notify MintegralAdapter
                LevelPlay.setMetaData("Mintegral_COPPA", privacy.underAgeUser ? "true" : "false");

                //Notify Tapjoy Adapter
                LevelPlay.setMetaData("tapjoy_coppa", privacy.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("Tapjoy_optOutAdvertisingID", privacy.underAgeUser ? "true" : "false");

                //Notify UnityAds
                LevelPlay.setMetaData("UnityAds_coppa", privacy.underAgeUser ? "true" : "false");

                // notify Vungle COPPA
                LevelPlay.setMetaData("Vungle_coppa", privacy.underAgeUser ? "true" : "false");

                // notify BidMachine COPPA
                LevelPlay.setMetaData("BidMachine_COPPA", privacy.underAgeUser ? "true" : "false");

                // COPPA is set from underAgeUser only, so teen users are not flagged here.
                LevelPlayPrivacySettings.setCOPPA(privacy.underAgeUser);

                // notify ironSource
                if (underAge) {
                    // The "Child" segment is set only while the user is under age. A later status
                    // that is not under age does not clear it here.
                    LevelPlaySegment levelPlaySegment = new LevelPlaySegment();
                    levelPlaySegment.setSegmentName("Child");
                    LevelPlay.setSegment(levelPlaySegment);
                }

                // The init request uses the userID from the status that wins this check. A later
                // status with a different userID does not re-initialize while the flag is true.
                if (isIronSourceInitialized.compareAndSet(false, true)) {
                    LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(appKey)
                            .withUserId(privacy.userID)
                            .build();

                    LevelPlayInitListener initializationListener = new LevelPlayInitListener() {
                        @Override
                        public void onInitFailed(LevelPlayInitError error) {
                            isIronSourceInitialized.set(false);
                        }

                        @Override
                        public void onInitSuccess(LevelPlayConfiguration configuration) {
                            isIronSourceInitialized.set(true);

                            // initialization complete
                            Map<String, Object> data = Common.createMap();
                            data.put("mediationNetwork", "ironSource");
                            // Success is reported to the sink as an sdkInitialized event with
                            // location "*" and mediationNetwork set to ironSource.
                            privacyInfoSink.onPlacementEvent(new PlacementEvent("ironSource", "*", "sdkInitialized", null, data));
                        }
                    };

                    // Initialization LevelPlayer
                    LevelPlay.init(activity.getApplicationContext(), initRequest, initializationListener);
                }

                // add adapter for Google test suite
                if (debug || enableGoogleTestAds) {
                    // The ID is stored in a static field, so the next onAdMobLoadRequest call
                    // picks it up.
                    mAdMobTestDeviceID = Common.getAdMobTestDeviceID(activity);
                    LevelPlay.setMetaData("is_test_suite", "enable");
                }
            }
        };

        // The no-op action given to every network other than ironSource, so their privacy updates
        // do nothing here.
        IAction1<PrivacyStatus> noAction = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacy) {

            }
        };

        // notify ad networks that ironSource has started
        for (String adNetworkName : Consts.SDK_ARRAY_AD_NETWORKS) {
            // Networks disabled in config add their adapter class names; the set ignores a
            // repeated AppLovin entry.
            if (ConfigUtil.getBoolean(disablerMap, adNetworkName)) {
                mDisabledAdapters.add(getAdapterClassName(adNetworkName));
            }
            // Only the ironSource entry receives the real privacy action; every other network
            // receives the no-op.
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, adNetworkName, "added",
                    (TextUtils.equals(adNetworkName, "ironSource") ? ironSourcePrivacyAction : noAction), privacyInfoSink);
        }

        // LevelPlay.init has not run yet at this point; it starts only when the privacy action is
        // applied.
        log.d("SDK.VERSION", "ironSource", LevelPlay.getSdkVersion(), "m", "Initialization delayed");

        YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", true);

        // Returns success before LevelPlay finishes initializing; completion is signalled
        // separately through the sdkInitialized placement event.
        return Futures.successful("ironSource");
    }

    /**
     * Builds the rewarded manager, or a DummyAdvertising when ironSource is disabled in config.
     * The placement reward separator defaults to ",".
     */
    public static IAdvertising createIronSourceRewardedInterstitialManager(Callable<Activity> activityGetter, Map<String, Object> config, boolean isTablet) {

        Map<String, Object> disablerMap = ConfigUtil.configDisabled(config);

        if (ConfigUtil.getBoolean(disablerMap, "ironSource")) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        // Chooses the tablet or phone variant of the placement mapping, with null as the fallback.
        Map<String, String> placementIdMapping = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(sdkConfig, "ironSource.rewardedInterstitialPlacementMapping", isTablet, null));
        // The rewarded manager receives the whole "frequency" map, whereas the interstitial
        // manager reads "frequency.interstitial".
        Map<String, Object> frequencyCapping = ConfigUtil.getMap(sdkConfig, "frequency", null);
        String placementRewardSeparator = ConfigUtil.getString(sdkConfig, "ironSource.placementRewardSeparator", ",");
        String adUnitId = ConfigUtil.getString(sdkConfig, "ironSource.rewardedInsterstitialAdUnitId", "");
        Map<String, Object> rewards = ConfigUtil.getMap(sdkConfig, "ironSource.rewards");

        // These two switches are read from the disabled map, not from the SDK config, and both
        // default to false.
        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(disablerMap, "isLoadedIgnoreFrequencyCapping", false);
        boolean globalFrequencyCapping = ConfigUtil.getBoolean(disablerMap, "globalFrequencyCapping", false);

        return new EAIronSourceRVManager(activityGetter, placementIdMapping, frequencyCapping, placementRewardSeparator,
                rewards, ConfigUtil.shouldSendImpressionData(disablerMap), isLoadedIgnoreFrequencyCapping, globalFrequencyCapping, adUnitId);
    }

    public static IAdvertising createIronSourceInterstitialManager(Callable<Activity> activityGetter, Map<String, Object> config, boolean isTablet) {

        Map<String, Object> disablerMap = ConfigUtil.configDisabled(config);

        if (ConfigUtil.getBoolean(disablerMap, "ironSource")) {
            YLoggers.sdkConfiguration(log, "ironSource", "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(config);
        // Mirrors the rewarded factory, but uses the interstitial mapping, ad unit key and
        // frequency section.
        Map<String, String> placementIdMapping = Common.mapSSFromConfig(ConfigUtil.getConfigMapVariant(sdkConfig, "ironSource.interstitialPlacementMapping", isTablet, null));
        String adUnitId = ConfigUtil.getString(sdkConfig, "ironSource.interstitialAdUnitId", "");
        Map<String, Object> frequencyCapping = ConfigUtil.getMap(sdkConfig, "frequency.interstitial", null);
        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(disablerMap, "isLoadedIgnoreFrequencyCapping", false);

        return new EAIronSourceInterstitialManager(activityGetter, placementIdMapping, frequencyCapping, ConfigUtil.shouldSendImpressionData(disablerMap), isLoadedIgnoreFrequencyCapping, adUnitId);
    }

    /**
     * Adds the captured AdMob test device ID to a request configuration and returns the same
     * builder, unchanged when no ID has been captured.
     */
    public static RequestConfiguration.Builder onAdMobLoadRequest(RequestConfiguration.Builder builder) {
        if (!TextUtils.isEmpty(mAdMobTestDeviceID)) {
            builder.setTestDeviceIds(Arrays.asList(mAdMobTestDeviceID));
        }
        return builder;
    }

    /**
     * Expects an adapter class name, such as the values in mAdapterNames, not a network name.
     */
    public static boolean adapterDisabled(String adapterName) {
        return mDisabledAdapters.contains(adapterName);
    }

    private static String getAdapterClassName(String adNetworkName) {
        return mAdapterNames.get(adNetworkName);
    }

    public static void setAdQualityUserID(String userID) {
        // Null or empty IDs are ignored, so any previously set AdQuality user ID stays in place.
        if (userID != null && userID.length() > 0) {
            IronSourceAdQuality.getInstance().changeUserId(userID);
            log.d("AdQuality setUserID", "ironSource", userID);
        }
    }
}
