package csdk.gluads.eventbus;

import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.IAction2;

/** The config getter of csdk.glumarketing on the ads SDK's channels, #csdk.gluAds and #csdk.gluAds.evt. */
public class ConfigGetterEventHandler {
    private ConfigGetterEventHandler() {}

    public static csdk.glumarketing.eventbus.ConfigGetterEventHandler subscribe(GluEventBus bus, Object owner,
            IAction2<String, String> initFn, String defaultConfig) {
        return csdk.glumarketing.eventbus.ConfigGetterEventHandler.subscribe(bus, owner, initFn, defaultConfig,
                "#csdk.gluAds", "@csdk.gluAds.configGetter");
    }
}
