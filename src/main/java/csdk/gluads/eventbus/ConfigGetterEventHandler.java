package csdk.gluads.eventbus;

import android.text.TextUtils;

import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.IAction2;

import java.util.Collections;
import java.util.Map;

/**
 * Asks the outside world for the ads config over the bus and hands the answer, or the default
 * config on timeout, to initFn once.
 */
public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {
    private static final String CHANNEL_SDK = "#csdk.gluAds";
    private static final String ID_HANDLER = "@csdk.gluAds.configGetter";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAds.evt";

    private final GluEventBus mEventBus;
    private Object mToken;
    /** Guarded by this; set once, so mInitFn runs at most once. */
    private boolean mut_initialized;
    private final IAction2<String, String> mInitFn;
    private final String mDefaultConfig;

    private ConfigGetterEventHandler(GluEventBus bus, IAction2<String, String> initFn, String defaultConfig) {
        mEventBus = bus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    public static ConfigGetterEventHandler subscribe(GluEventBus bus, Object owner, IAction2<String, String> initFn, String defaultConfig) {
        ConfigGetterEventHandler handler = new ConfigGetterEventHandler(bus, initFn, defaultConfig);
        handler.mToken = bus.subscribe(owner, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);
        return handler;
    }

    /** Publishes configRequested with the default config; after timeoutInMS the default is used. */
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
            mInitFn.apply(jsonConfig, source);
        }
    }
}
