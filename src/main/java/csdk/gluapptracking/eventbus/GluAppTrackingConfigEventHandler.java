package csdk.gluapptracking.eventbus;

import android.text.TextUtils;

import csdk.gluapptracking.util.IAction3;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Requests the app-tracking config over the bus. The config of the first "reconfigure" event, or
 * the default one when the timeout comes first, is handed on once, with the runtime config.
 */
public class GluAppTrackingConfigEventHandler implements GluEventBus.IEventHandler {
    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAppTracking.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking.configGetter";

    private final GluEventBus mEventBus;
    private final IAction3<String, String, Map<String, Object>> mInitFn;
    private final String mDefaultConfig;
    private final Map<String, Object> mRuntimeConfig;
    private Object mToken;
    /** Guarded by this; set once, so mInitFn runs at most once. */
    private boolean mut_initialized;

    private GluAppTrackingConfigEventHandler(GluEventBus bus, IAction3<String, String, Map<String, Object>> initFn,
                                             String defaultConfig, Map<String, Object> runtimeConfig) {
        mEventBus = bus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
        mRuntimeConfig = runtimeConfig;
    }

    public static GluAppTrackingConfigEventHandler subscribe(GluEventBus bus, Object owner,
            IAction3<String, String, Map<String, Object>> initFn, String defaultConfig, Map<String, Object> runtimeConfig) {
        GluAppTrackingConfigEventHandler handler = new GluAppTrackingConfigEventHandler(bus, initFn, defaultConfig, runtimeConfig);
        handler.mToken = bus.subscribe(owner, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);
        return handler;
    }

    /** Publishes configRequested; after timeoutInMS (if above 0) the default config is used. */
    public void requestConfig(long timeoutInMS) {
        Map<String, Object> evtData = Collections.singletonMap("jsonConfig", mDefaultConfig);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "configRequested", null, evtData));
        if (timeoutInMS > 0) {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    initOnce(mDefaultConfig, "app-timeout");
                    mEventBus.unsubscribe(mToken);
                }
            }, timeoutInMS);
        }
    }

    @Override
    public void handleEvent(GluEventBus bus, Object token, String id, GluEventBus.Event event) {
        if (TextUtils.equals(event.channel, CHANNEL_SDK) && TextUtils.equals(event.action, "reconfigure")) {
            String jsonConfig = ConfigUtil.getString(event.data, "jsonConfig");
            String source = ConfigUtil.getString(event.data, "source");
            if (TextUtils.isEmpty(jsonConfig)) {
                jsonConfig = mDefaultConfig;
                source = "app";
            }
            initOnce(jsonConfig, source);
            bus.unsubscribe(token);
        }
    }

    private void initOnce(String jsonConfig, String source) {
        boolean old;
        synchronized (this) {
            old = mut_initialized;
            mut_initialized = true;
        }
        if (!old) {
            mInitFn.apply(jsonConfig, source, mRuntimeConfig);
        }
    }
}
