package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.util.IAction3;
import csdk.glumarketing.eventbus.ConfigGetterEventHandler;
import csdk.glumarketing.eventbus.GluEventBus;

import java.util.Map;

/**
 * The config getter of csdk.glumarketing on the app-tracking channels, #csdk.gluAppTracking and
 * #csdk.gluAppTracking.evt; the config it settles on is handed on with the runtime config.
 */
public class GluAppTrackingConfigEventHandler {
    private GluAppTrackingConfigEventHandler() {}

    public static ConfigGetterEventHandler subscribe(GluEventBus bus, Object owner,
            final IAction3<String, String, Map<String, Object>> initFn, String defaultConfig,
            final Map<String, Object> runtimeConfig) {
        return ConfigGetterEventHandler.subscribe(bus, owner,
                (jsonConfig, source) -> initFn.apply(jsonConfig, source, runtimeConfig), defaultConfig,
                "#csdk.gluAppTracking", "@csdk.gluAppTracking.configGetter");
    }
}
