/*
 * Builds the IMarketing object the app uses. createMarketing parses the JSON config and sets up
 * the cross-promo host and URL router on the calling thread. It then returns a QueuingMarketing at
 * once, and the real implementation is built later on a background thread and attached with
 * delegateTo. When the event bus is connected and config updates are enabled, that build runs from
 * a ConfigGetterEventHandler callback instead of directly from the bundled JSON.
 * createMarketingImpl assembles a MarketingHandler from Penguin and Pinpoint entries, using
 * DummyMarketing for any disabled service, and subscribes the handler to the event bus.
 */
package csdk.glumarketing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import csdk.glumarketing.eventbus.ConfigGetterEventHandler;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.eventbus.GluMarketingCrossPromoHost;
import csdk.glumarketing.eventbus.GluMarketingEventHandler;
import csdk.glumarketing.impl.DummyMarketing;
import csdk.glumarketing.impl.MarketingHandler;
import csdk.glumarketing.impl.PenguinImpl;
import csdk.glumarketing.impl.PinpointImpl;
import csdk.glumarketing.impl.QueuingMarketing;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.IAction2;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.SharedPreferencesUtil;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.util.broadcastmanager.DummyBroadcastManger;
import csdk.glumarketing.util.broadcastmanager.GluBroadcastManager;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;
import csdk.glumarketing.util.log.YLoggers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class GluMarketingFactory {

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    /**
     * Reads csdk.gluMarketing.disabled.eventBus. A true value selects the DISCONNECTED bus, and
     * createMarketing then builds from the bundled config without requesting a remote one.
     */
    private static GluEventBus eventBus(Map<String, Object> config) {
        return ConfigUtil.getBoolean(configSdk(config), "disabled.eventBus", false) ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    /**
     * Most lookups in this class work on this sub-map. Keys such as "disabled.configUpdate" are
     * therefore relative to csdk.gluMarketing.
     */
    private static Map<String, Object> configSdk(Map<String, Object> config) {
        return ConfigUtil.getMap(config, "csdk.gluMarketing");
    }

    private static Map<String, Object> configDisabled(Map<String, Object> config) {
        return ConfigUtil.getMap(configSdk(config), "disabled");
    }

    private static void putIfNotNull(Map<String, IMarketing> map, String key, IMarketing value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public IMarketing createMarketing(final Activity activity, String configJson, final Map<String, Object> runtimeConfig) {
        YLoggers.sdkVersion(mLog, Consts.SDK_GLU_MARKETING, "4.6.0-889186f");

        // Both creation paths below capture this same runtime config map.
        final Map<String, Object> runtimeConfigClone = Common.shallowClone(runtimeConfig);

        // This object goes back to the caller before any implementation exists. The background
        // build later attaches the real implementation with delegateTo, or destroys this object if
        // the build fails.
        final QueuingMarketing queuingMarketing = new QueuingMarketing();

        // Let's see if there is a reconfigure
        IAction2<String, String> configAction = new IAction2<String, String>() {
            // The config subscription calls this with a config string and a source label. The
            // source is logged upper-cased. Parsing and the SDK build then run on a new thread, so
            // a JSON error is rethrown there and ends that thread instead of the caller.
            public void apply(final String jsonConfig, String source) {
                mLog.d("CONFIG.RECONFIGURE", "sdk", Consts.SDK_GLU_MARKETING, "source", (source != null) ? source.toUpperCase(Locale.US) : null);
                new Thread() {
                    public void run() {
                        Map<String, Object> config;
                        try {
                            config = JsonUtil.parseJsonObject(jsonConfig);
                        } catch (JSONException e) {
                            throw Common.propagate(e);
                        }

                        doCreateQueuingMarketing(queuingMarketing, activity, config, runtimeConfigClone);
                    }
                }.start();
            }
        };

        final Map<String, Object> config;
        final String configString;
        try {
            // The bundled JSON is parsed here and serialized again to produce the string passed to
            // the config request. Malformed JSON therefore fails createMarketing itself, on the
            // caller's thread.
            config = JsonUtil.parseJsonObject(configJson);
            configString = JsonUtil.toJson(config);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }

        GluEventBus eventBus = eventBus(config);
        Map<String, Object> configSdk = configSdk(config);
        // The cross-promo host is built synchronously, before any implementation, so it is ready
        // once this method returns. It is null when disabled.urlRouter is set.
        GluMarketingCrossPromoHost host = createCrossPromoHost(configSdk, eventBus, activity);
        queuingMarketing.crossPromoHost = host;

        boolean SKIP_CONFIG_FILE_DOWNLOAD = ConfigUtil.getBoolean(configSdk, "disabled.configUpdate", false);
        // The config gives seconds and this line converts to milliseconds. The default 5.0 becomes
        // 5000, 2.5 becomes 2500, and the long cast drops any fraction of a millisecond.
        long configUpdateTimeout = (long) (ConfigUtil.getDouble(configSdk, "configUpdate.timeoutInSec", 5.0) * 1000.0);

        GluEventBus eb = eventBus(config);
        // With no connected bus, or with config updates disabled, the bundled config is used
        // straight away on a background thread and no config is requested.
        if (!eb.isConnected() || SKIP_CONFIG_FILE_DOWNLOAD) {
            mLog.d("CONFIG.RECONFIGURE", "sdk", Consts.SDK_GLU_MARKETING, "source", "APP-NO-EB");
            new Thread() {
                public void run() {
                    doCreateQueuingMarketing(queuingMarketing, activity, config, runtimeConfigClone);
                }
            }.start();
        } else {
            // In this branch, creation happens only when the subscription invokes configAction.
            // The bundled string and the timeout are handed to the subscription.
            ConfigGetterEventHandler subscription = ConfigGetterEventHandler.subscribe(eb, GluEventBus.GLOBAL_TOKEN, configAction, configString);
            subscription.requestConfig(configUpdateTimeout);
        }

        return queuingMarketing;
    }

    /**
     * Runs on a background thread. Any RuntimeException during the build destroys the queuing
     * wrapper and is rethrown, ending that thread. The object already returned to the app is left
     * destroyed rather than delegating to a half-built SDK.
     */
    private void doCreateQueuingMarketing(final QueuingMarketing queuingMarketing, final Activity activity, Map<String, Object> config, Map<String, Object> runtimeConfigClone) {
        try {
            IMarketing impl = createMarketingImpl(activity, config, runtimeConfigClone, queuingMarketing.crossPromoHost);
            queuingMarketing.delegateTo(impl);
        } catch (RuntimeException e) {
            queuingMarketing.onDestroy();
            throw Common.propagate(e);
        }
    }

    private IMarketing createMarketingImpl(final Activity activity, Map<String, Object> config, final Map<String, Object> runtimeConfig, GluMarketingCrossPromoHost host) {
        // This flag is checked on the full config, not on the csdk.gluMarketing sub-map. When it
        // is true, a DummyMarketing is returned and no preferences, services or event bus
        // subscription are set up.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluMarketing")) {
            // Do not create the SDK if disabled.
            YLoggers.sdkConfiguration(mLog, Consts.SDK_GLU_MARKETING, "enabled", false);
            return new DummyMarketing();
        }

        SharedPreferences brazePrefs = activity.getApplicationContext().getSharedPreferences(Consts.BRAZE_DATA_STORAGE, Context.MODE_PRIVATE);
        Map<String, Object> configSdk = configSdk(config);

        GluEventBus eb = ConfigUtil.getBoolean(configSdk, "disabled.eventBus", false) ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
        IMarketing penguin = createPenguin(activity, config, runtimeConfig);
        IMarketing pinpoint = createPinPoint(activity, config, brazePrefs, eb);
        Map<String, IMarketing> map = Common.createMap();

        // createPenguin and createPinPoint fall back to DummyMarketing rather than returning null.
        // Both keys therefore always end up in the map.
        putIfNotNull(map, Consts.PENGUIN, penguin);
        putIfNotNull(map, Consts.PINPOINT, pinpoint);

        // Uses DummyBroadcastManger wherever GluBroadcastManager reports that it is not supported.
        IBroadcastManger broadcastManger = GluBroadcastManager.isSupported() ? GluBroadcastManager.getInstance(activity.getApplicationContext()) : DummyBroadcastManger.INSTANCE;
        SharedPreferences sharedPrefs = activity.getApplicationContext().getSharedPreferences(Consts.SDK_DATA_STORAGE, Context.MODE_PRIVATE);
        MarketingHandler impl = new MarketingHandler(map, broadcastManger, brazePrefs, sharedPrefs);

        // The event handler is subscribed first, then the link-publishing flags and the host are
        // applied. init runs last, once everything is in place.
        GluMarketingEventHandler eventHandler = GluMarketingEventHandler.subscribe(eb, GluEventBus.GLOBAL_TOKEN, impl);

        if (ConfigUtil.getBoolean(configSdk, "disabled.publishInstallFromLink", false)) {
            impl.disablePublishInstallFromLink();
        }

        if (ConfigUtil.getBoolean(configSdk, "disabled.publishLaunchFromLink", false)) {
            impl.disablePublishLaunchFromLink();
        }

        eventHandler.crossPromoHost = host;

        impl.init(activity, eventHandler);
        return impl;
    }

    /**
     * Returns null when disabled.urlRouter is true, and in that case the router's handler is never
     * created. Otherwise the steps run in order: the host is built with cooldowns that default to
     * 10 seconds, the router flags are set, and init is called. Then the query values are added,
     * any placement mapping is loaded, and finally the host signals it is ready.
     */
    private GluMarketingCrossPromoHost createCrossPromoHost(Map configSdk, GluEventBus eb, Activity activity) {
        GluMarketingCrossPromoHost host = null;
        if (!ConfigUtil.getBoolean(configSdk, "disabled.urlRouter", false)) {
            boolean debug = ConfigUtil.getBoolean(configSdk, "debug.all");

            // setup urlRouter
            boolean disableInternal = ConfigUtil.getBoolean(configSdk, "disabled.urlRouterInternalAPI", false);
            boolean disableExternal = ConfigUtil.getBoolean(configSdk, "disabled.urlRouterExternalAPI", false);
            boolean autoFetchConfig = !ConfigUtil.getBoolean(configSdk, "disabled.autoFetchCrossPromoConfigs", false);
            List allowList = ConfigUtil.getList(configSdk, "urlRouter.allowList", null);
            Long impressionCoolDown = ConfigUtil.getLong(configSdk, "crossPromo.impressionCoolDownInSec", 10L);
            Long installCheckCoolDown = ConfigUtil.getLong(configSdk, "crossPromo.installCheckCoolDownInSec", 10L);
            host = new GluMarketingCrossPromoHost(eb, autoFetchConfig, impressionCoolDown, installCheckCoolDown, debug);
            GluMarketingUrlRouter.setExternalDisabled(disableExternal);
            GluMarketingUrlRouter.setInternalDisabled(disableInternal);
            GluMarketingUrlRouter.init(debug, allowList, activity, host);

            // setQuery takes the value first and the key second. It must follow init, because the
            // router ignores queries while no handler exists.
            GluMarketingUrlRouter.setQuery(activity.getPackageName(), "appID");
            // The userID query is added only when a non-empty user id is already stored.
            String userID = StringStore.get(StringStore.Key.USER_ID);
            if (userID != null && !userID.isEmpty())
                GluMarketingUrlRouter.setQuery(userID, "userID");

            Map placementMapping = ConfigUtil.getMap(configSdk, "crossPromoPlacementMapping", null);
            if (placementMapping != null) {
                host.updateLinkInfo(placementMapping);
            }

            host.signalCrossPromoIsReady();
        }

        return host;
    }

    /**
     * Penguin is turned off by either the profileService flag or the penguin flag in
     * csdk.gluMarketing.disabled. When it is off, DummyMarketing is returned instead of null.
     */
    private IMarketing createPenguin(final Activity activity, Map<String, Object> config, final Map<String, Object> runtimeConfig) {
        Map<String, Object> disabled = configDisabled(config);
        boolean isDisabled = ConfigUtil.getBoolean(disabled, Consts.PROFILE_SERVICE) || ConfigUtil.getBoolean(disabled, Consts.PENGUIN);

        IMarketing penguinImpl;
        if (!isDisabled) {
            penguinImpl = new PenguinImpl();
        } else {
            penguinImpl = null;
        }

        if (penguinImpl != null) {
            YLoggers.sdkConfiguration(mLog, Consts.PENGUIN, "l", Consts.SDK_GLU_MARKETING, "enabled", true);
        } else {
            YLoggers.sdkConfiguration(mLog, Consts.PENGUIN, "l", Consts.SDK_GLU_MARKETING, "enabled", false);
            penguinImpl = new DummyMarketing();
        }

        return penguinImpl;
    }

    private IMarketing createPinPoint(final Activity activity, Map<String, Object> config, SharedPreferences brazePrefs, GluEventBus eb) {
        Map<String, Object> disabled = configDisabled(config);
        boolean isPinpointDisabled = ConfigUtil.getBoolean(disabled, Consts.PINPOINT);

        // Clear previously cached Pinpoint settings.
        SharedPreferencesUtil.removeCachedValue(brazePrefs, Consts.KEY_PINPOINT_COGNITO_POOL_ID);
        SharedPreferencesUtil.removeCachedValue(brazePrefs, Consts.KEY_PINPOINT_COGNITO_REGION);
        SharedPreferencesUtil.removeCachedValue(brazePrefs, Consts.KEY_PINPOINT_APP_ID);

        if (isPinpointDisabled) {
            IMarketing pinpointImpl = new DummyMarketing();

            YLoggers.sdkConfiguration(mLog, Consts.PINPOINT, "l", Consts.SDK_GLU_MARKETING, "enabled", false);
            return pinpointImpl;
        }

        Map<String, Object> configSdk = configSdk(config);

        PinpointImpl pinpointImpl = new PinpointImpl(activity, configSdk, brazePrefs, eb, disabled);

        YLoggers.sdkConfiguration(mLog, Consts.PINPOINT, "l", Consts.SDK_GLU_MARKETING, "enabled", true);
        return pinpointImpl;
    }
}
