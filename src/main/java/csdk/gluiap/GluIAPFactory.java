/*
 * Builds an in-app purchase object in two stages. createInAppPurchase parses the app's JSON config
 * and returns a QueuingInAppPurchase wrapper at once. Later, the real implementation is built and
 * attached to the wrapper with delegateTo. When the event bus is connected and config updates are
 * allowed, the build waits for ConfigGetterEventHandler to deliver a config through
 * createDelegate. Otherwise a new thread builds from the app's config. The build picks a dummy
 * object when IAP is disabled, sets up purchase validation, and creates, initializes and
 * subscribes an InAppPurchaseImpl. If the build fails, the wrapper is destroyed and the exception
 * is rethrown on the thread that ran the build.
 */
package csdk.gluiap;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluiap.eventbus.ConfigGetterEventHandler;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.gvs.InAppPurchaseValidation;
import csdk.gluiap.impl.DummyInAppPurchase;
import csdk.gluiap.impl.DummyPurchaseValidation;
import csdk.gluiap.impl.InAppPurchaseImpl;
import csdk.gluiap.impl.QueuingInAppPurchase;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.IAction2;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;
import csdk.glumarketing.util.log.YLoggers;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

public class GluIAPFactory {

    private final YLogger log = YLoggerFactory.getLogger(getClass());

    public GluIAPFactory() {
        YLoggers.sdkVersion(this.log, "gluIAP", "4.1.0-118fbfe");
    }

    public IInAppPurchase createInAppPurchase(final Callable<Activity> activityGetter, String jsonConfig, Map<String, Object> runTimeConfig) {
        // runtime config map to go.
        final Map<String, Object> runTimeConfigCopy = Common.shallowClone(runTimeConfig);

        // wrapper until the real delegate is created.
        final QueuingInAppPurchase wrapper = new QueuingInAppPurchase();

        final Map<String, Object> config;
        try {
            config = JsonUtil.parseJsonObject(jsonConfig);
            // A parse error is thrown here, on the caller's thread, before any thread starts.
            // jsonConfig is replaced by the serialized parsed map, and that string is what the
            // config getter receives.
            jsonConfig = JsonUtil.toJson(config);
        } catch(JSONException ex) {
            throw Common.propagate(ex);
        }
        // Read from the app's config, this value chooses the thread createDelegate uses.
        // doCreateInAppPurchase reads "store" again from whichever config it builds from.
        final String store = ConfigUtil.getString(config, "csdk.gluIAP.store", "google");
        final IAction2<String, String> createDelegate = new IAction2<String, String>() {
            @Override
            public void apply(final String jsonConfig, final String source) {
                // Locale.US keeps the upper-casing independent of the device locale; a null source
                // is logged as null.
                GluIAPFactory.this.log.d("CONFIG.RECONFIGURE", "sdk", "gluIAP", "source", source != null ? source.toUpperCase(Locale.US) : null);
                final Runnable doCreateDelegate = new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> config;
                        try {
                            // Parses the config string delivered to createDelegate. A malformed
                            // string makes this Runnable throw on its own thread, and no delegate
                            // is attached.
                            config = JsonUtil.parseJsonObject(jsonConfig);
                        } catch(JSONException ex) {
                            throw Common.propagate(ex);
                        }
                        GluIAPFactory.this.doCreateQueuingInAppPurchase(wrapper, activityGetter, config, runTimeConfigCopy);
                    }
                };
                // For "google" the build runs on a new thread, for "amazon" on the UI thread. For
                // any other store value neither branch runs, so no delegate is created.
                if("google".equals(store)) {
                    // Google.
                    new Thread(doCreateDelegate).start();
                } else if("amazon".equals(store)) {
                    // Amazon.
                    Common.runOnUIThread(doCreateDelegate);
                }
            }
        };

        final boolean disabledConfigUpdate = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.configUpdate", false);
        // Converts seconds to milliseconds, e.g. 2.5 becomes 2500 and the default 5 becomes 5000;
        // the long cast drops any fraction of a millisecond.
        final long timeoutMs = (long)(1000. * ConfigUtil.getDouble(config, "csdk.gluIAP.configUpdate.timeoutInSec", 5.));
        final GluEventBus eb = eventBus(config);
        // eb comes from eventBus(config), so setting the event-bus disabled flag selects
        // GluEventBus.DISCONNECTED rather than the shared bus.
        if(eb.isConnected() && !disabledConfigUpdate) {
            // event bus.
            ConfigGetterEventHandler.subscribe(eb, GluEventBus.GLOBAL_TOKEN,
                    createDelegate, jsonConfig)
                    .requestConfig(timeoutMs);
        } else {
            // App
            this.log.d("CONFIG.RECONFIGURE", "sdk", "gluIAP", "source", "APP-NO-EB");
            // This fallback always uses a new thread, whatever the store, unlike the store-based
            // choice in createDelegate.
            new Thread() {
                public void run() {
                    GluIAPFactory.this.doCreateQueuingInAppPurchase(wrapper, activityGetter, config, runTimeConfigCopy);
                }
            }.start();
        }

        // The caller gets the wrapper before any delegate exists; delegateTo is called later, from
        // whichever thread runs the build.
        return wrapper;
    }

    private static GluEventBus eventBus(final Map<String, Object> config) {
        // The flag defaults to false, so the shared bus is used unless the config disables it.
        return ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.eventBus", false)
                ? GluEventBus.DISCONNECTED
                : GluEventBus.SHARED;
    }

    private void doCreateQueuingInAppPurchase(final QueuingInAppPurchase wrapper, final Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runTimeConfig) {
        try {
            final IInAppPurchase delegate = this.doCreateInAppPurchase(activityGetter, config, runTimeConfig);
            wrapper.delegateTo(delegate);
        } catch(RuntimeException ex) {
            // Only RuntimeExceptions are caught here. Because this runs on a worker or UI thread,
            // the rethrown exception surfaces there, not to the caller of createInAppPurchase.
            wrapper.destroy();
            throw Common.propagate(ex);
        }
    }

    private IInAppPurchase doCreateInAppPurchase(final Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runTimeConfig) {
        // When this flag is set, the method returns right away, so StringStore.init and the
        // validation setup below never run.
        if(ConfigUtil.getBoolean(config, "csdk.disabled.gluIAP")) {
            YLoggers.sdkConfiguration(this.log, "gluIAP", "enabled", false);
            return new DummyInAppPurchase();
        }

        StringStore.init();

        final String store = ConfigUtil.getString(config, "csdk.gluIAP.store", "google");

        final String userIdentifier;
        // The default is true, so userIdentifier is taken from the runtime config only when the
        // config explicitly sets this flag to false; otherwise it is null.
        final boolean disableSetUidFromRTConf = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.setUIDFromRTConf", true);
        if(!disableSetUidFromRTConf) {
            userIdentifier = ConfigUtil.getString(runTimeConfig, "userIdentifier");
        } else {
            userIdentifier = null;
        }

        final String deviceId = ConfigUtil.getString(runTimeConfig, "analyticsDeviceId");
        final String deviceType = "";
        final String deviceFamily = "";
        final String applicationName = ConfigUtil.getString(runTimeConfig, "analyticsApplicationName");
        final String analyticsEnvironment = ConfigUtil.getString(runTimeConfig, "analyticsEnvironment");

        final IPurchaseValidation purchaseValidation;
        final boolean isPurchaseValidationDisabled = ConfigUtil.getBoolean(config, "csdk.gluIAP.disabled.iapValidation", false);
        // Java evaluates the default argument first, so activityGetter is called and its
        // activity's package name read even when the config supplies an application ID.
        final String applicationId = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.applicationId", Common.call(activityGetter).getPackageName());
        final String receiptEnvironment = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.receiptEnvironment");
        final String baseUrl = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.endpoint");
        final String subscriptionsBaseUrl = ConfigUtil.getString(config, "csdk.gluIAP.iapValidation.subscriptionEndpoint");
        final long timeoutInSeconds = ConfigUtil.getLong(config, "csdk.gluIAP.iapValidation.timeout", 10L);
        // Stored before the validation branch, so the receipt environment is recorded even when
        // validation is disabled.
        StringStore.set(StringStore.Key.RECEIPT_ENVIRONMENT, receiptEnvironment);
        if(isPurchaseValidationDisabled) {
            purchaseValidation = new DummyPurchaseValidation();
        } else {
            // Checked only when validation is enabled. The IllegalArgumentException reaches
            // doCreateQueuingInAppPurchase, which destroys the wrapper and rethrows it.
            if(TextUtils.isEmpty(applicationId) || TextUtils.isEmpty(baseUrl)) {
                throw new IllegalArgumentException("GVS application ID and base URL can't be null or empty.");
            }

            purchaseValidation = new InAppPurchaseValidation(applicationId,
                    baseUrl,
                    subscriptionsBaseUrl,
                    store,
                    timeoutInSeconds);
        }

        final InAppPurchaseImpl inAppPurchase = new InAppPurchaseImpl(
                activityGetter,
                userIdentifier,
                deviceId,
                deviceType,
                deviceFamily,
                applicationName,
                analyticsEnvironment,
                purchaseValidation,
                store,
                config);
        // Initialized before the event handler is attached, so the handler is set on an already
        // initialized object.
        inAppPurchase.init();

        final GluEventBus eb = eventBus(config);
        // The bus is chosen again from the config this build received, which can differ from the
        // app's config used in createInAppPurchase.
        inAppPurchase.setEventHandler(GluIAPEventHandler.subscribe(
                eb,
                GluEventBus.GLOBAL_TOKEN,
                inAppPurchase));

        return inAppPurchase;
    }

}
