/*
 * subscribe creates the handler and stores the bus token that every later publish and the final
 * unsubscribe use, so handlers must come from subscribe. Events arriving on #csdk.gluAds become
 * calls on AdvertisingImpl. Outgoing events are the SDK lifecycle events on #sdk.evt, plus
 * placement events and config requests on #csdk.gluAds.evt.
 */
package csdk.gluads.eventbus;

import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Bridges the event bus and the ads SDK both ways: the other SDKs' requests on #csdk.gluAds drive
 * the ads, and the ads' placement events and requests go out on #csdk.gluAds.evt.
 */
public class GluAdsEventHandler implements GluEventBus.IEventHandler, IAdvertisingListener {
    private static final String ID_HANDLER = "@csdk.gluAds";
    private static final String CHANNEL_SDK = "#csdk.gluAds";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAds.evt";

    private final GluEventBus mEventBus;
    private Object mToken;
    private final AdvertisingImpl mAdvertising;

    private GluAdsEventHandler(GluEventBus eventBus, AdvertisingImpl advertising) {
        mEventBus = eventBus;
        mAdvertising = advertising;
    }

    public static GluAdsEventHandler subscribe(GluEventBus eventBus, Object owner, AdvertisingImpl advertising) {
        GluAdsEventHandler handler = new GluAdsEventHandler(eventBus, advertising);
        // The token is stored before the handler is returned, since publish and unsubscribe both
        // need it.
        handler.mToken = eventBus.subscribe(owner, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);
        return handler;
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) {
        Map<String, Object> data = evt.data;
        // Any action not listed here throws UnsupportedOperationException back into the bus.
        switch (evt.action) {
            case "offerWallShowWhenReady":
                mAdvertising.show("offerWall", ConfigUtil.getString(data, "placement"), null);
                break;
            case "updateGDPRConsentStatus":
                // Missing fields get defaults. Consent is taken as given (hasConsent true), every
                // other flag is false, and userID is empty.
                mAdvertising.internal_updatePrivacyStatus(new PrivacyStatus(
                        ConfigUtil.getBoolean(data, "gdprApplies", false),
                        ConfigUtil.getBoolean(data, "hasConsent", true),
                        ConfigUtil.getBoolean(data, "ccpaApplies", false),
                        ConfigUtil.getBoolean(data, "ccpaOptOut", false),
                        ConfigUtil.getBoolean(data, "underAgeUser", false),
                        ConfigUtil.getBoolean(data, "teen", false),
                        ConfigUtil.getString(data, "userID", "")));
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Announces the SDK on #sdk.evt with its name and the given version.
     */
    public void onInit(String version, LoadingScreen loadingScreen) {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        data.put("version", version);
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));
    }

    public void onDestroy() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAds");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, data));
        // Unsubscribes last, so the destroyed event still goes out under a valid token.
        mEventBus.unsubscribe(mToken);
    }

    /** Asks for the rewards config; the answer comes back as a reconfigure. */
    public void requestRewardConfig(String jsonConfig) {
        publishRequest("rewardConfigRequested", jsonConfig, null);
    }

    /** Asks for the frequency rules config, optionally for one tag. */
    public void requestRulesConfig(String jsonConfig, String tag) {
        publishRequest("rulesConfigRequested", jsonConfig, tag);
    }

    // Nothing in this version serves rules tags or impression mappings: these switches have
    // nothing to turn on.
    public void enableAutoRulesTagFetchOnShow() {
    }

    public void enableImpressionMapping() {
    }

    /** Each placement event goes out on #csdk.gluAds.evt under its status. */
    @Override
    public void onPlacementEvent(PlacementEvent event) {
        Map<String, Object> data = Common.createMap();
        data.put("adType", event.adType);
        data.put("placement", event.placement);
        // Only the error's message goes out, and an error without a message also gives null. The
        // event's data map is not published.
        data.put("error", event.error != null ? event.error.getMessage() : null);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, event.status, null, data));
    }

    private void publishRequest(String action, String jsonConfig, String tag) {
        Map<String, Object> data = Common.createMap();
        data.put("jsonConfig", jsonConfig);
        // tag is null for reward config requests.
        data.put("tag", tag);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, action, null, data));
    }
}
