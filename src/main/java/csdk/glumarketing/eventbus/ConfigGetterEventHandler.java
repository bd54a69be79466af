package csdk.glumarketing.eventbus;

import android.text.TextUtils;

import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.IAction2;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/** Ablity to request and evaluated config from the outside world.
 * Cross Promo uses the event bus to retrieve config.  This class is a helper.
 *
 */
public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {
    final private GluEventBus mEventBus;
    private Object mToken;

    /**
     * Guarded by this. It is set once, so mInitFn runs at most once, whichever of the reconfigure
     * event or the timeout arrives first.
     */
    private boolean mut_initialized;
    final private IAction2<String,String> mInitFn;
    final private String mDefaultConfig;

    private static final String CHANNEL_SDK = "#csdk.gluMarketing";
    private static final String ID_HANDLER = "@csdk.gluMarketing.configGetter";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluMarketing.evt";

    /** The SDK's channels: CHANNEL_SDK and CHANNEL_SDK_EVT for marketing, the same form for another SDK. */
    final private String mChannelSdk;
    final private String mChannelSdkEvt;

    private ConfigGetterEventHandler(GluEventBus bus, IAction2<String,String> initFn, String defaultConfig, String channelSdk) {
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
        mEventBus = bus;
        mChannelSdk = channelSdk;
        mChannelSdkEvt = channelSdk + ".evt";
    }

    /**
     * The returned token is kept for publish and unsubscribe. On a disconnected bus the handler at
     * once gets an "unsubscribed" event on "#me", which handleEvent ignores.
     */
    public static ConfigGetterEventHandler subscribe(GluEventBus bus, Object owner, IAction2<String,String> initFn, String defaultConfig)
    {
        return subscribe(bus, owner, initFn, defaultConfig, CHANNEL_SDK, ID_HANDLER);
    }

    /** The same for another SDK: config events on channelSdk, requests on channelSdk + ".evt". */
    public static ConfigGetterEventHandler subscribe(GluEventBus bus, Object owner, IAction2<String,String> initFn, String defaultConfig,
                                                     String channelSdk, String idHandler)
    {
        ConfigGetterEventHandler handler = new ConfigGetterEventHandler(bus, initFn, defaultConfig, channelSdk);
        Collection<String> channels = Collections.singletonList(channelSdk);
        handler.mToken = bus.subscribe(owner, idHandler, channels, handler);
        return handler;
    }

    /** Ask backend for definitive config
     *
     * @param timeoutInMS - timeout in milliseconds, if nothing happens within timeout  default is used.
     */
    public void requestConfig(long timeoutInMS) {
        // The request carries the default config under "jsonConfig".
        Map<String, Object> evtData = Collections.singletonMap("jsonConfig", mDefaultConfig);
        GluEventBus.Event evt = new GluEventBus.Event(mChannelSdkEvt, "configRequested", null, evtData);
        mEventBus.publish(mToken, evt);

        // A timeout of zero or less schedules no fallback, so init then waits only for a
        // reconfigure event. On timeout the default config is used with source "app-timeout", and
        // the handler unsubscribes even if init already ran.
        if ( timeoutInMS > 0 ) {
            final long timeout = timeoutInMS;
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    initOnce(mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, timeout);
        }
    }

    /** Unsubscribe from the event bus.
     *
     */
    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus bus, Object token, String id, GluEventBus.Event event) throws Exception {
        // handle reconfigure event carrying the config

        if ( TextUtils.equals(event.channel, mChannelSdk) ) {
            if ( TextUtils.equals(event.action, "reconfigure")) {
                String jsonConfig = ConfigUtil.getString(event.data, "jsonConfig");
                String source;

                // A missing or empty config in the event falls back to the default config with
                // source "app".
                if ( !TextUtils.isEmpty(jsonConfig)) {
                    // config set by ownwer
                    source = ConfigUtil.getString(event.data, "source");
                }
                else {
                    jsonConfig = mDefaultConfig;
                    source = "app";
                }
                initOnce(jsonConfig, source);
                bus.unsubscribe(token);
            }
        }
    }

    /**
     * The flag is read and set under the lock, but mInitFn runs outside it, so the callback never
     * holds this object's monitor.
     */
    private void initOnce(String jsonConfig, String source) {
        boolean old;
        synchronized (this) {
            old = mut_initialized;
            mut_initialized = true;
        }

        if ( !old ) {
            mInitFn.apply(jsonConfig, source);
        }
    }
}
