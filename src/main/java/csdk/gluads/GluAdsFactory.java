/*
 * Builds the ad service and hands it back at once as a QueuingAdvertising, while the real
 * implementation is assembled on a background thread. That thread starts right away when the event
 * bus is off or config updates are disabled; otherwise it starts each time the bus delivers
 * config. doCreateAdvertising builds an AdvertisingImpl and broadcasts privacy info per ad
 * network, whose callback creates the ironSource, Tapjoy and native ad components. It then
 * registers an event handler, applies runtime-config values and wraps the result in the cached
 * proxy chain. mProxies is shared across builds and guarded by the factory's own monitor.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJLogLevel;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.glumarketing.util.IAction1;
import csdk.glumarketing.util.IAction2;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.broadcastmanager.DummyBroadcastManger;
import csdk.glumarketing.util.broadcastmanager.GluBroadcastManager;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;
import csdk.glumarketing.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

public class GluAdsFactory {

    private static final String CONSENT_YES = "1";
    private static final String CONSENT_NO = "0";
    /**
     * Cached proxy chain. Each createAdvertising call clears it; the first wiring under the lock
     * on this factory rebuilds it, and later wirings reuse the same proxy objects against a new
     * inner implementation.
     */
    private List<AdvertisingProxy> mProxies = null;

    private final YLogger log;

    public GluAdsFactory() {
        log = YLoggerFactory.getLogger(getClass());
    }

    /**
     * Selects the SDK-settings section of the config through ConfigUtil; the sdk-level flags read
     * below, such as debug.all and disabled.callTracking, are looked up in this section.
     */
    private static Map<String, Object> configSdk(final Map<String, Object> config) {
        return ConfigUtil.configSdk(config);
    }

    /**
     * Selects the components section, which maps a component key such as "interstitial" or
     * "offerWall" to the name of the network that serves it.
     */
    private static Map<String, Object> configComponents(final Map<String, Object> config) {
        return ConfigUtil.configComponents(config);
    }

    /** @see ConfigUtil#configDisabled(Map) */
    public static Map<String, Object> configDisabled(final Map<String, Object> config) {
        return ConfigUtil.configDisabled(config);
    }

    /**
     * A future that has already failed with DisabledException. createTapjoy returns it when Tapjoy
     * is turned off, so whoever holds the kill-switch future sees a failure instead of a pending
     * or successful connect.
     */
    public static Future<?> disabledFuture() {
        return Futures.failed(new DisabledException());
    }

    /**
     * Returns whether the specified component and its type has been disabled in the configuration.
     *
     * @see ConfigUtil#configDisabled(Map)
     */
    private static boolean isComponentDisabled(
            final Map<String, Object> config, final String component, final String type) {
        // The type is capitalised with Locale.US so the key does not depend on the device
        // language. For example, component "ironSource" with type "interstitial" gives
        // "ironSourceInterstitial".
        final String typeName;
        if (type != null && type.length() > 0) {
            typeName = type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1);
        } else {
            // With a null or empty type the specific name equals the component name, so the same
            // flag is simply checked twice.
            typeName = "";
        }
        final String specificComponentName = component + typeName;

        final Map<String, Object> disabledFlags = configDisabled(config);
        // Either the general flag (for example "ironSource") or the type-specific flag (for
        // example "ironSourceInterstitial") is enough to report the component as disabled.
        return ConfigUtil.getBoolean(disabledFlags, component)
                || ConfigUtil.getBoolean(disabledFlags, specificComponentName);
    }

    /**
     * Component creators return null when a component is not configured or cannot be built, so
     * this keeps null entries out of the handler map.
     */
    private static void putIfNotNull(
            Map<String, IAdvertising> map, String typeName, IAdvertising handler) {
        if (handler != null) {
            map.put(typeName, handler);
        }
    }

    private static List<AdvertisingProxy> createProxies(
            Callable<Activity> activityGetter,
            Map<String, Object> config,
            Long initializationStartTimestamp) {
        // The chain holds a single SuppressionRulesProxy. It is given the activity getter, the
        // config and the start timestamp of the createAdvertising call that cleared mProxies.
        // Arrays.asList makes the list fixed-size.
        return Arrays.asList(new AdvertisingProxy[]{new SuppressionRulesProxy(activityGetter, config, initializationStartTimestamp)});
    }

    /**
     * Wraps from the last proxy inward to the first, each proxy initialised with the object it
     * wraps. For [A, B] the steps are B.init(base), then A.init(B), and A is returned as the
     * outermost layer. An empty list returns base unchanged.
     */
    private static IAdvertising wireProxies(
            IAdvertising base, List<AdvertisingProxy> proxies) {
        IAdvertising previous = base;
        for (int i = proxies.size() - 1; i >= 0; --i) {
            AdvertisingProxy proxy = proxies.get(i);
            proxy.init(previous);
            previous = proxy;
        }
        return previous;
    }

    /**
     * Setting "csdk.gluAds.disabled.eventBus" to true picks the disconnected bus.
     * createAdvertising treats that as "no bus" and skips the config request, and the event
     * handler subscribes to it too.
     */
    private static GluEventBus eventBus(Map<String, Object> config) {
        if (ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.eventBus", false)) {
            return GluEventBus.DISCONNECTED;
        } else {
            return GluEventBus.SHARED;
        }
    }

    /**
     * The only component keys scanned when deciding whether ironSource is in use. A fresh mutable
     * list is built on every call.
     */
    private static List<String> componentTypes() {
        List<String> list = new ArrayList<String>();
        list.add("rewardedInterstitial");
        list.add("interstitial");
        list.add("offerWall");
        list.add("banner");
        return list;
    }

    /**
     * Returns immediately. The returned wrapper gets its implementation later through delegateTo,
     * once from the first build and again after each config change the bus delivers.
     */
    public IAdvertising createAdvertising(
            final Callable<Activity> activityGetter,
            String jsonConfig,
            final Map<String, Object> runtimeConfig) {
        YLoggers.sdkVersion(log, "gluAds", "8.5.0-f320aa2");
        // Both checks run on the caller's thread, before any background work starts.
        Common.require(activityGetter != null, "activityGetter can't be null.");
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        // delete it if present. We require the very latest proxies.
        mProxies = null;

        // Taken once, before any asynchronous work. Every rebuild triggered by config updates
        // therefore passes the proxies the same initialisation start time.
        final long initializationStartTimestamp = System.currentTimeMillis();
        // Every later build reads the map returned by Common.shallowClone, not the caller's map.
        final Map<String, Object> guardedRuntimeConfig = Common.shallowClone(runtimeConfig);

        // This single wrapper is shared by the initial build and every rebuild, and each completed
        // build redirects it with delegateTo.
        final QueuingAdvertising ret = new QueuingAdvertising();

        // Called with new config JSON and a source label; the label is upper-cased only for the
        // log line. Parsing and building happen on a new thread, so the thread delivering the
        // config is not held up by SDK start-up.
        final IAction2<String, String> onGluAdsConfigChanged =
                new IAction2<String, String>() {
                    @Override
                    public void apply(final String config, final String source) {
                        log.d(
                                "CONFIG.RECONFIGURE",
                                "sdk",
                                "gluAds",
                                "source",
                                source != null ? source.toUpperCase(Locale.US) : null);
                        // A separate thread per delivery. Each one builds a complete new
                        // implementation from the updated config. A malformed update throws on
                        // that thread, not in the caller.
                        new Thread() {
                            @Override
                            public void run() {
                                final Map<String, Object> updatedConfig;
                                try {
                                    updatedConfig = JsonUtil.parseJsonObject(config);
                                } catch (final JSONException je) {
                                    throw Common.propagate(je);
                                }
                                doCreateQueuingAdvertising(
                                        ret,
                                        activityGetter,
                                        updatedConfig,
                                        guardedRuntimeConfig,
                                        initializationStartTimestamp);
                            }
                        }.start();
                    }
                };

        Map<String, Object> parsedConfig;
        String configJson;
        try {
            // Parses and re-serialises the config. parsedConfig is used for the flags below and
            // for a direct build; configJson goes out with the update request. Malformed input
            // throws from createAdvertising itself, on the caller's thread.
            configJson = JsonUtil.toJson(parsedConfig = JsonUtil.parseJsonObject(jsonConfig));
        } catch (final JSONException je) {
            throw Common.propagate(je);
        }

        final boolean disableConfigUpdate =
                ConfigUtil.getBoolean(parsedConfig, "csdk.gluAds.disabled.configUpdate", false);
        // Seconds become milliseconds. The default 5 gives 5000 ms, and 0.25 gives 250 ms; the
        // cast to long drops any fraction of a millisecond.
        final long configTimeout =
                (long) (1000 * ConfigUtil.getDouble(parsedConfig, "csdk.gluAds.configUpdate.timeoutInSec", 5));
        final GluEventBus eventBus = eventBus(parsedConfig);

        //
        // if there is no event bus any update request would anyway fail or
        // time out. If update is disabled don't even bother to send
        // a null request into the void.
        //

        if (!eventBus.isConnected() || disableConfigUpdate) {
            // The source tag marks that the app's own config is used as-is, without an update
            // round-trip.
            log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", "APP-NO-EB");
            private_runAsync(
                    ret, activityGetter, parsedConfig, guardedRuntimeConfig, initializationStartTimestamp);
        } else {
            // No build starts here. The build starts only when the handler invokes
            // onGluAdsConfigChanged, with the current configJson passed along and configTimeout
            // bounding the request.
            ConfigGetterEventHandler.subscribe(
                    eventBus, GluEventBus.GLOBAL_TOKEN, onGluAdsConfigChanged, configJson)
                    .requestConfig(configTimeout);
        }
        return ret;
    }

    /**
     * Same as the update callback's thread, but with a config that is already parsed.
     */
    private void private_runAsync(
            final QueuingAdvertising ret,
            final Callable<Activity> activityGetter,
            final Map<String, Object> config,
            final Map<String, Object> runtimeConfig,
            final long timestamp) {
        new Thread() {
            @Override
            public void run() {
                doCreateQueuingAdvertising(ret, activityGetter, config, runtimeConfig, timestamp);
            }
        }.start();
    }

    private void doCreateQueuingAdvertising(
            final QueuingAdvertising ret,
            final Callable<Activity> activityGetter,
            final Map<String, Object> config,
            final Map<String, Object> runtimeConfig,
            final long initializationStartTimestamp) {
        // Any RuntimeException while building destroys the shared wrapper before rethrowing. The
        // rethrow happens on the worker thread, so it never reaches createAdvertising's caller.
        try {
            ret.delegateTo(
                    doCreateAdvertising(activityGetter, config, runtimeConfig, initializationStartTimestamp));
        } catch (RuntimeException re) {
            ret.destroy();
            throw Common.propagate(re);
        }
    }

    private IAdvertising doCreateAdvertising(
            final Callable<Activity> activityGetter,
            final Map<String, Object> config,
            final Map<String, Object> runtimeConfig,
            final long initializationStartTimestamp) {

        //
        // INITIALIZATION
        //

        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAds")) {
            YLoggers.sdkConfiguration(log, "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        // Same outcome when AdvertisingUtil rejects the platform API level; the SDK level is
        // logged.
        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "gluAds", "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyAdvertising();
        }

        // The activity getter is first invoked here, on the worker thread, and only the
        // application context is kept for device and broadcast use.
        final Context applicationContext = Common.call(activityGetter).getApplicationContext();
        final boolean isTablet = DeviceUtil.isTablet(applicationContext);

        // Holds the futures returned by the ironSource and Tapjoy start-up calls made in the
        // fragment callback below.
        final KillSwitch killSwitch = new KillSwitch();
        final DebugSettings debugSettings = new DebugSettings();
        // debug.all drives toasts and, through the isDebug argument to createTapjoy, Tapjoy's
        // debug log level.
        debugSettings.isToastEnabled = ConfigUtil.getBoolean(configSdk(config), "debug.all");

        final boolean isCallTrackingDisabled = ConfigUtil.getBoolean(configSdk(config), "disabled.callTracking", false);
        if (isCallTrackingDisabled) {
            GluAdsNativeBridge.disableCallTracking();
        }

        final CustomSettings customSettings = new CustomSettings();

        // Falls back to a dummy broadcast manager when the real one reports it is unsupported, so
        // AdvertisingImpl always gets a non-null manager.
        IBroadcastManger broadcastManger =
                GluBroadcastManager.isSupported()
                        ? GluBroadcastManager.getInstance(
                        Common.call(activityGetter).getApplicationContext())
                        : DummyBroadcastManger.INSTANCE;
        final AdvertisingImpl ret = new AdvertisingImpl(broadcastManger, applicationContext);

        // The default is true, so runtime-config privacy flags are ignored unless the SDK section
        // explicitly sets this to false. In that case privacyStatus stays null and is never pushed
        // to the implementation.
        final boolean isPrivacyFlagsInRTConfigDisabled = ConfigUtil.getBoolean(configSdk(config), "disabled.privacyFlagsInRTConfig", true);
        final boolean isIronSourceAsMediatorDisabled = ConfigUtil.getBoolean(configSdk(config), "disabled.ironSourceAsMediator", false);

        final PrivacyStatus privacyStatus;

        if (!isPrivacyFlagsInRTConfigDisabled) {
            // Defaults when a key is missing: GDPR, CCPA, under-age and teen are false, consent is
            // true, and the user ID is an empty string.
            final boolean gdprApplies = ConfigUtil.getBoolean(runtimeConfig, "gdprApplies", false);
            final boolean hasConsent = ConfigUtil.getBoolean(runtimeConfig, "hasConsent", true);
            final boolean ccpaApplies = ConfigUtil.getBoolean(runtimeConfig, "ccpaApplies", false);
            final boolean ccpaOptOut = ConfigUtil.getBoolean(runtimeConfig, "ccpaOptOut", false);
            final boolean underAgeUser = ConfigUtil.getBoolean(runtimeConfig, "underAgeUser", false);
            final boolean teenUser = ConfigUtil.getBoolean(runtimeConfig, "teen", false);
            final String userID = ConfigUtil.getString(runtimeConfig, "userID", "");

            privacyStatus = new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut, underAgeUser, teenUser, userID);
        } else {
            privacyStatus = null;
        }

        final LoadingScreen loadingScreen = new LoadingScreen();
        final boolean offerWallLoadingIndicatorEnabled = !ConfigUtil.getBoolean(configSdk(config), "disabled.offerWallLoadingIndicator", false);

        // create UI elements
        if (offerWallLoadingIndicatorEnabled) {
            // The loading screen needs the UI thread. A failure is logged and rethrown inside the
            // FutureTask, which stores it; nothing here waits on the task, so the build carries
            // on.
            Common.runOnUIThread(
                    new FutureTask<Void>(
                            new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    try {
                                        loadingScreen.initialize(activityGetter);
                                    } catch (final Throwable e) {
                                        YLoggers.sdkConfigurationError(
                                                log, "offerWall", "l", "gluAds", "e", e);
                                        throw e;
                                    }
                                    return null;
                                }
                            }));
        }

        // The in-app message indicator is shown only if the offer-wall indicator is also enabled.
        // Disabling the offer-wall one therefore turns off both.
        final boolean isInAppMessageAdLoadingIndicatorEnabled = offerWallLoadingIndicatorEnabled && !ConfigUtil.getBoolean(configSdk(config), "disabled.inAppMessageAdLoadingIndicator", false);

        final Map<String, Object> components = configComponents(config);
        // Invoked by updatePrivacyInfoAndBroadcast with a PrivacyStatus, which it uses instead of
        // the runtime-config one. Each run builds a new handler map, replaces the implementation's
        // handlers and rewires the proxies.
        final IAction1<PrivacyStatus> onFragmentStarted = new IAction1<PrivacyStatus>() {
                @Override
                public void apply(PrivacyStatus status) {
                    // Determine whether any component is configured to use ironSource.
                    boolean isIARIronSource = false;
                    // For example, components {"offerWall":"tapjoy","interstitial":"ironSource"}
                    // stops at "interstitial" with the flag set. Keys outside componentTypes() are
                    // never checked.
                    for (String componentType : componentTypes()) {
                        if (TextUtils.equals(ConfigUtil.getString(components, componentType), "ironSource")) {
                            isIARIronSource = true;
                            break;
                        }
                    }

                    final Map<String, IAdvertising> map = Common.createMap();
                    if (isIARIronSource) {
                        // On the ironSource path both SDKs start, ironSource first, and their
                        // futures go into the kill switch before any component is created.
                        killSwitch.ironSourceEnabled = EAIronSource.createIronSource(activityGetter, config, debugSettings.isToastEnabled, status, ret, true);
                        killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, status, ret);
                        
                        // The interstitial and rewarded creators can throw
                        // IllegalConfigurationException when ironSource is flagged off. That
                        // aborts this callback before setComponentHandlers is reached.
                        final IAdvertising interstitialComponent = createInterstitialOrDie(activityGetter, config, killSwitch, debugSettings, isTablet, customSettings, status);
                        putIfNotNull(map, "interstitial", interstitialComponent);

                        final IAdvertising rewardedInterstitialComponent = createRewardedInterstitialOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, customSettings, status);
                        putIfNotNull(map, "rewardedInterstitial", rewardedInterstitialComponent);

                        final IAdvertising offerWallComponent = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);
                        putIfNotNull(map, "offerWall", offerWallComponent);
                    } else {
                        // Without ironSource, the only component that can be built is a Tapjoy
                        // offer wall. Any other offerWall value leaves the map without ad
                        // components.
                        final String offerWall = ConfigUtil.getString(components, "offerWall");
                        final boolean isOfferWallOnTapjoy = TextUtils.equals(offerWall, "tapjoy");
                        if (isOfferWallOnTapjoy) {
                            String[] adapters = Consts.SDK_ARRAY_AD_NETWORKS;
                            IAction1<PrivacyStatus> emptyAction = new IAction1<PrivacyStatus>() {
                                @Override
                                public void apply(PrivacyStatus privacyStatus) {
                                }
                            };
                            // Marks every known ad network as disabled, with a no-op callback,
                            // before Tapjoy starts, since none of them will be brought up on this
                            // path.
                            for (String adapter : adapters) {
                                AdvertisingUtil.updatePrivacyInfoAndBroadcast(applicationContext, adapter, "disabled", emptyAction, ret);
                            }
                            
                            // createTapjoy must run before createOfferWallOrDie, because it
                            // creates the connect state that the offer-wall manager registers
                            // with.
                            killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, status, ret);

                            final IAdvertising offerWallComponent = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, isTablet, loadingScreen, customSettings);
                            putIfNotNull(map, "offerWall", offerWallComponent);
                        }                        
                    }

                    // create native ad
                    if (!ConfigUtil.getBoolean(configDisabled(config), "anzu")) {
                        final String nativeAd_impl = ConfigUtil.getString(components, "nativeAd");
                        final boolean isNativeAdOnAnzu = TextUtils.equals(nativeAd_impl, "anzu");
                        if (isNativeAdOnAnzu) {
                            EAAnzu.createAnzu(activityGetter, config, customSettings, debugSettings.isToastEnabled, status, ret);
                            final IAdvertising nativeAdComponent = EAAnzu.createNativeAdManager(activityGetter, config, debugSettings.isToastEnabled);
                            putIfNotNull(map, "nativeAd", nativeAdComponent);
                        }
                    }

                    // Replaces the whole handler map. Rewiring then attaches the existing
                    // listeners to the new components.
                    ret.setComponentHandlers(map);
                    ret.rewireListeners();

                    // Create the proxies (e.g. SuppressionRulesProxy) once and wire them to the implementation.
                    synchronized (GluAdsFactory.this) {
                        if (mProxies == null) {
                            mProxies = createProxies(activityGetter, config, initializationStartTimestamp);
                        }
                        wireProxies(ret, mProxies);
                    }
                }
            };

        // Broadcast privacy info for each ad network; the callback sets up the components.
        String[] adapters = Consts.SDK_ARRAY_AD_NETWORKS;
        // The component set-up above runs only through these broadcasts, one per network in
        // Consts.SDK_ARRAY_AD_NETWORKS, each carrying onFragmentStarted.
        for (String adapter: adapters) {
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(applicationContext, adapter, "disabled", onFragmentStarted, ret);
        }

        // Start with an empty set of component handlers.
        {
            final Map<String, IAdvertising> componentHandlers = Common.createMap();
            ret.setComponentHandlers(componentHandlers);
            // Logs the key set of the map just installed, which is empty at this point.
            YLoggers.sdkConfiguration(log, "gluAds", "handlers", componentHandlers.keySet());
        }

        // The reward section key is built from the rewarded type. "ironSource" gives
        // "ironSource.rewards"; a missing type concatenates to "null.rewards", which normally
        // falls back to the empty map.
        final String rewardedInterstitial = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");
        final Map<String, Object> rewardConfig = ConfigUtil.getMap(configSdk(config), rewardedInterstitial + ".rewards", Collections.<String, Object>emptyMap());
        final Map<String, Object> rulesConfig = ConfigUtil.getMap(configSdk(config), "frequency", Collections.<String, Object>emptyMap());

        // Subscribes the implementation to the bus chosen by the same disabled.eventBus flag. A
        // disconnected bus still gives a handler to call.
        final GluAdsEventHandler eventHandler =
                GluAdsEventHandler.subscribe(
                        eventBus(config), GluEventBus.GLOBAL_TOKEN, ret);
        // Both behaviours are on by default and are turned off only when their disabled flag is
        // explicitly true.
        if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.autoFetchRulesTagOnShow", false)) {
            eventHandler.enableAutoRulesTagFetchOnShow();
        }
        if (!ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.xpv2ImpressionMapping", false)) {
            eventHandler.enableImpressionMapping();
        }
        // The first runnable announces the implementation on the bus and sends the reward and
        // frequency-rule sections as JSON. It passes the loading screen only when the in-app
        // indicator is enabled. The second runnable unsubscribes-side clean-up through onDestroy.
        ret.initialize(
                new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onInit("8.5.0-f320aa2", isInAppMessageAdLoadingIndicatorEnabled ? loadingScreen : null);
                        eventHandler.requestRewardConfig(JsonUtil.toJson(rewardConfig));
                        eventHandler.requestRulesConfig(JsonUtil.toJson(rulesConfig), null);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        eventHandler.onDestroy();
                    }
                },
                eventHandler);

        // The same condition under which privacyStatus was built, so a null status is never
        // pushed.
        if (!isPrivacyFlagsInRTConfigDisabled) {
            ret.internal_updatePrivacyStatus(privacyStatus);
        }

        // user identifier
        final boolean isUIDFromRtConfEnabled =
                !ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.setUIDFromRTConf", true);
        final String userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier");
        if (isUIDFromRtConfEnabled && userIdentifier != null) {
            ret.setUserIdentifier(userIdentifier, null);
        }

        // gems data
        final String state = ConfigUtil.getString(runtimeConfig, "gemsData");
        // Gems data is forwarded only when the runtime config carries a string under "gemsData".
        if (state != null) {
            ret.internal_setGemsData(state, null);
        }

        // Create the proxies once and wire them to the implementation.
        synchronized (this) {
            if (mProxies == null) {
                mProxies = createProxies(activityGetter, config, initializationStartTimestamp);
            }
            return wireProxies(ret, mProxies);
        }
    }

    /**
     * Creates ironSource interstitial advertising. or returns null if ironSource is not configured.
     */
    private IAdvertising createInterstitialOrDie(
            final Callable<Activity> activityGetter,
            final Map<String, Object> config,
            KillSwitch killSwitch,
            DebugSettings debugSettings,
            boolean isTablet,
            CustomSettings customSettings,
            PrivacyStatus privacyStatus) {
        // With no privacy status nothing is built, so ironSource interstitials depend on the
        // broadcast having supplied one.
        if (privacyStatus == null) {
            log.d("Can't create Interstitial component since the privacy status is null");
            return null;
        }
        
        final Map<String, Object> componentsConfig = configComponents(config);
        String type = ConfigUtil.getString(componentsConfig, "interstitial");
        // Three outcomes: an empty type means disabled and returns null; "ironSource" builds the
        // manager unless the "ironSource" or "ironSourceInterstitial" flag is set, in which case
        // it throws; any other value is logged as unsupported and returns null.
        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(log, "interstitial", "enabled", false);
            return null;
        } else if (TextUtils.equals(type, "ironSource")) {
            if (isComponentDisabled(
                    config, "ironSource", "interstitial")) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }
            return EAIronSource.createIronSourceInterstitialManager(activityGetter, config, isTablet);
        } else {
            YLoggers.componentConfiguration(
                    log, "interstitial", "l", "gluAds", "i", "unsupportedType", "v", type);
            return null;
        }
    }

    /**
     * Creates ironSource rewarded interstitial advertising. or returns null if ironSource is not configured.
     */
    private IAdvertising createRewardedInterstitialOrDie(
            final Callable<Activity> activityGetter,
            final Map<String, Object> config,
            final Map<String, Object> runtimeConfig,
            KillSwitch killSwitch,
            DebugSettings debugSettings,
            boolean isTablet,
            CustomSettings customSettings,
            PrivacyStatus privacyStatus) {
        // The rewarded path also returns null when the privacy status is missing, mirroring the
        // interstitial path.
        if (privacyStatus == null) {
            log.d("Can't create rewarded interstitial component since the privacy status is null");
            return null;
        }
        
        final Map<String, Object> componentsConfig = configComponents(config);
        String type = ConfigUtil.getString(componentsConfig, "rewardedInterstitial");
        // Same rules as the interstitial, with "ironSourceRewardedInterstitial" as the
        // type-specific disabled flag. For example, type "fyber" is logged as unsupported and
        // yields null.
        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(
                    log, "rewardedInterstitial", "enabled", false);
            return null;
        } else if (TextUtils.equals(type, "ironSource")) {
            if (isComponentDisabled(
                    config, "ironSource", "rewardedInterstitial")) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }
            return EAIronSource.createIronSourceRewardedInterstitialManager(activityGetter, config, isTablet);
        } else {
            YLoggers.componentConfiguration(
                    log,
                    "rewardedInterstitial",
                    "l",
                    "gluAds",
                    "i",
                    "unsupportedType",
                    "v",
                    type);
            return null;
        }
    }

    /**
     * Creates tapjoy offer-wall advertising. or returns null if tapjoy is not configured.
     */
    private IAdvertising createOfferWallOrDie(
            Callable<Activity> activityGetter,
            Map<String, Object> config,
            Map<String, Object> runtimeConfig,
            KillSwitch killSwitch,
            DebugSettings debugSettings,
            boolean isTablet,
            LoadingScreen loadingScreen,
            CustomSettings customSettings) {
        
        final Map<String, Object> componentsConfig = configComponents(config);
        String type = ConfigUtil.getString(componentsConfig, "offerWall");
        // An empty type, or the "tapjoy" or "tapjoyOfferWall" disabled flag, yields null instead
        // of an error.
        if (TextUtils.isEmpty(type) || isComponentDisabled(config, "tapjoy", "offerWall")) {
            YLoggers.componentConfiguration(log, "offerWall", "enabled", false);
            return null;
        }

        // The types "tapjoy", "moPub" and "fyber" are all served by the Tapjoy offer-wall manager.
        // Any other non-empty value, such as "other", is logged and throws
        // IllegalConfigurationException.
        if (TextUtils.equals(type, "tapjoy") || TextUtils.equals(type, "moPub") || TextUtils.equals(type, "fyber")) {
            YLoggers.componentConfiguration(
                    log,
                    "offerWall",
                    "l",
                    "gluAds",
                    "v",
                    type);
            return createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, isTablet, customSettings);
        } else {
            final IllegalConfigurationException e = new IllegalConfigurationException("Unsupported offerWall type: " + type + ".");
            YLoggers.componentConfigurationError(
                    log,
                    "offerWall", "l", "gluAds",
                    "e", "unsupportedType", "v", type);
            throw e;
        }
    }

    private IAdvertising createBannerOrDie(
            Callable<Activity> activityGetter,
            Map<String, Object> config,
            Map<String, Object> runtimeConfig,
            KillSwitch killSwitch,
            DebugSettings debugSettings,
            boolean isTablet,
            CustomSettings customSettings) {
        
        // No banner is ever built: an empty type logs the component as disabled, and any other
        // value logs it as unsupported. Both paths return null.
        final Map<String, Object> componentsConfig = configComponents(config);
        String type = ConfigUtil.getString(componentsConfig, "banner");
        if (TextUtils.isEmpty(type)) {
            YLoggers.componentConfiguration(log, "banner", "enabled", false);
            return null;
        }

        YLoggers.componentConfiguration(log, "banner", "l", "gluAds", "i", "unsupportedType", "v", type);

        return null;
    }

    private IAdvertising createTapjoyOfferWallManager(
            Callable<Activity> activityGetter,
            Map<String, Object> config,
            Map<String, Object> runtimeConfig,
            LoadingScreen loadingScreen,
            boolean isTablet,
            CustomSettings customSettings) {
        // On an unsupported API level this returns a no-op component, so the placement mapping is
        // not even read.
        if (!AdvertisingUtil.isAPIEnabled()) {
            return new DummyAdvertising();
        }
        
        // Reads tapjoy.offerWallPlacementMapping from the SDK section, passing isTablet to pick
        // the device variant. The null default makes a missing mapping fail the emptiness check
        // below.
        Map<String, Object> offerWallPlacementMapping_sdk =
                ConfigUtil.getConfigMapVariant(
                        configSdk(config),
                        "tapjoy.offerWallPlacementMapping",
                        isTablet,
                        null);
        if (Common.isEmpty(offerWallPlacementMapping_sdk)) {
            throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
        }
        
        // The "*" entry holds the default placement.
        final Map<String, String> offerWallPlacementMapping = Common.mapSSFromConfig(offerWallPlacementMapping_sdk);
        // The "*" entry is taken out as the default placement. For example,
        // {"*":"p0","store":"p1"} gives default "p0" and mapping {"store":"p1"}. Without "*" the
        // default is null.
        final String offerWallDefaultPlacement = offerWallPlacementMapping.remove("*");
        final TapjoyOfferWallManager tapjoyOfferWallManager = new TapjoyOfferWallManager(
                activityGetter, offerWallPlacementMapping, offerWallDefaultPlacement, loadingScreen);
        // Relies on tapjoyConnectState having been created by createTapjoy, which both callers run
        // first. The listener is cleared again once the connect attempt finishes.
        customSettings.tapjoyConnectState.setListener(tapjoyOfferWallManager);
        return tapjoyOfferWallManager;
    }

    /**
     * Creates and initializes Tapjoy SDK and returns its state in a Future.
     */
    private Future<?> createTapjoy(
            final Callable<Activity> activityGetter,
            final Map<String, Object> config,
            final Map<String, Object> runtimeConfig,
            final CustomSettings customSettings,
            final boolean isDebug,
            final PrivacyStatus privacyStatus,
            final AdvertisingImpl impl) {

        // The Tapjoy version is logged even when Tapjoy turns out to be disabled below.
        log.d("SDK.VERSION", "tapjoy", Tapjoy.getVersion());

        final Map<String, Object> disabled = configDisabled(config);
        final String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
        final Activity activity = Common.call(activityGetter);
        // A fresh connect state is created on every call, replacing any state an earlier build
        // left in customSettings.
        customSettings.tapjoyConnectState = new TapjoyConnectState();

        // Both disabled paths broadcast Tapjoy as "disabled" with no callback and return an
        // already-failed future, so no privacy policy is set and no connect is attempted.
        if (ConfigUtil.getBoolean(disabled, "tapjoy")) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, impl);
            return disabledFuture();
        }

        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(
                    log, "tapjoy", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, impl);
            return disabledFuture();
        }

        // The privacy stage is marked started before the "added" broadcast. Its callback copies
        // the supplied privacy status onto Tapjoy's policy.
        impl.updatePrivacyStage("tapjoy", "started");
        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "added", new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
                final TJPrivacyPolicy policy = Tapjoy.getPrivacyPolicy();

                final boolean hasConsent = privacyStatus.hasConsent;
                log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");
                // Consent is always set, true or false. The GDPR flag below is set only when it
                // applies, so a false value leaves the policy's existing subject setting
                // unchanged.
                policy.setUserConsent(hasConsent ? TJStatus.TRUE : TJStatus.FALSE);

                final boolean gdprApplies = privacyStatus.gdprApplies;
                if (gdprApplies) {
                    log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
                    policy.setSubjectToGDPR(TJStatus.TRUE);
                }

                final boolean ccpaApplies = privacyStatus.ccpaApplies;
                if (ccpaApplies) {
                    // When CCPA applies, the US privacy string depends on the opt-out flag; when
                    // it does not apply, a fixed third value is set instead.
                    policy.setUSPrivacy(privacyStatus.ccpaOptOut ? "1YY-" : "1YN-");
                    if (isDebug) {
                        log.d("CCPA", "l", "tapjoy", "optOut", "No getter provided by the SDK.");
                    }
                } else {
                    policy.setUSPrivacy("1---");
                }

                final boolean underage = privacyStatus.underAgeUser;
                policy.setBelowConsentAge(underage ? TJStatus.TRUE : TJStatus.FALSE);
                // Opt out of the advertising ID for under-age and teen users.
                Tapjoy.optOutAdvertisingID(activity, underage || privacyStatus.teenUser);
            }
        }, impl);

        // An empty SDK key completes the future successfully with "tapjoy" without connecting. The
        // privacy policy has still been set above.
        final Futures.SettableFuture ret = Futures.settable();
        if (TextUtils.isEmpty(sdkKey)) {
            ret.set("tapjoy");
            return ret;
        }

        final Hashtable<String, Object> tjcOptions = new Hashtable<String, Object>();
        // The log level follows isDebug: DEBUG when debugging, INFO otherwise.
        if (isDebug) {
            tjcOptions.put("TJC_OPTION_LOGGING_LEVEL", TJLogLevel.DEBUG);
        } else {
            tjcOptions.put("TJC_OPTION_LOGGING_LEVEL", TJLogLevel.INFO);
        }

        // Connect runs on the UI thread. The state is set to true before the call and back to
        // false in both outcomes, and the listener is dropped each time, so the offer-wall manager
        // only hears about this one attempt.
        Common.runOnUIThread(
                new Runnable() {
                    @Override
                    public void run() {
                        customSettings.tapjoyConnectState.set(true);
                        Tapjoy.connect(
                                activity,
                                sdkKey,
                                tjcOptions,
                                new TJConnectListener() {
                                    @Override
                                    public void onConnectSuccess() {
                                        YLoggers.sdkConfiguration(
                                                log, "tapjoy", "l", "gluAds", "enabled", true);
                                        ret.set("tapjoy");

                                        if (isDebug) {
                                            Tapjoy.setLoggingLevel(TJLogLevel.DEBUG);
                                        }

                                        // The activity and session are set only after a successful
                                        // connect, once the future has already been completed.
                                        Tapjoy.setActivity(activity);
                                        Tapjoy.startSession();
                                        log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);

                                        customSettings.tapjoyConnectState.set(false);
                                        customSettings.tapjoyConnectState.setListener(null);
                                    }

                                    @Override
                                    public void onConnectFailure(int code, String m) {
                                        // The failure code and message are kept in both the
                                        // exception stored in the future and the log line.
                                        final Exception ex =
                                                new Exception("Tapjoy SDK is not initialized. code=" + code + ", m=" + m);
                                        YLoggers.sdkConfigurationError(
                                                log, "tapjoy", "l", "gluAds", "e", ex);
                                        ret.setException(ex);
                                        log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false, "tj-c", code, "tj-m", m);

                                        customSettings.tapjoyConnectState.set(false);
                                        customSettings.tapjoyConnectState.setListener(null);
                                    }
                                });
                    }
                });

        // Returned while the connect is still pending; it completes only when the connect callback
        // fires.
        return ret;
    }
}
