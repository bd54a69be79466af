/*
 * Connects an IGluAppTracking implementation to the event bus in both directions. The static
 * subscribe factory builds the handler, registers it for the SDK command channel and the lifecycle
 * channel, and keeps the token the bus returns, which every later publish and the final
 * unsubscribe use. handleEvent reads fields out of each incoming event's data map and turns them
 * into calls on the tracking object, except for two attribution actions, which are sent on to the
 * Singular channel. The callback methods work the other way, wrapping tracking results in fresh
 * maps published on the SDK event channel.
 */
package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Arrays;
import java.util.Map;

public class GluAppTrackingEventHandler implements GluEventBus.IEventHandler, IAppTrackingInternalCallback {

    /**
     * Handler id given to the bus when subscribing.
     */
    private static final String ID_HANDLER = "@csdk.gluAppTracking";

    /**
     * Incoming commands arrive on CHANNEL_SDK, while CHANNEL_SDK_EVT carries only the
     * notifications this class publishes from its callbacks.
     */
    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAppTracking.evt";

    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";

    private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";

    private final GluEventBus mEventBus;

    /**
     * Assigned from the bus's return value after the handler object already exists, so it cannot
     * be final; it is null until subscribe assigns it.
     */
    private Object mToken;

    private final IGluAppTracking mAppTracking;

    private GluAppTrackingEventHandler(GluEventBus eventBus, IGluAppTracking appTracking)
    {
        mEventBus   = eventBus;
        mAppTracking = appTracking;
    }

    public static GluAppTrackingEventHandler subscribe(final GluEventBus eventBus, final Object token,
                                                       final IGluAppTracking appTracking) {
        final GluAppTrackingEventHandler handler = new GluAppTrackingEventHandler(eventBus, appTracking);
        // Only the command and lifecycle channels are subscribed, so events this handler publishes
        // on the SDK event or Singular channels are not delivered back to it.
        handler.mToken = eventBus.subscribe(token, ID_HANDLER,
                Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT), handler);
        return handler;
    }

    @Override
    public void onInit(String version) {
        final Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        data.put("version", version);
        // Goes to the shared SDK channel, with a name entry so listeners can tell which SDK
        // initialized.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));
    }
    @Override
    public void onDestroy() {
        final Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, data));
        // Unsubscribing comes after the publish because the publish still needs the token.
        mEventBus.unsubscribe(mToken);
    }

    // Receives events from the event bus
    @Override
    public void handleEvent(final GluEventBus eventBus, final Object token, final String topic, final GluEventBus.Event evt) {

        // All fields below are read by key from this map, and each action expects its own keys,
        // e.g. "sku" and "price" for revenue.
        final Map<String, Object> data = evt.data;
        if (CHANNEL_SDK.equals(evt.channel))
        {
            switch(evt.action){
                case "logEvent":
                    mAppTracking.logEvent(ConfigUtil.getString(data, "name"));
                    break;
                case "trackRevenueInUSD":
                    mAppTracking.trackRevenueInUsd(
                            ConfigUtil.getString(data, "sku"),
                            ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "trackRevenue":
                    mAppTracking.internal_trackRevenue(
                            ConfigUtil.getString(data, "sku"),
                            ConfigUtil.getString(data, "localizedCurrencyCode"),
                            ConfigUtil.getDouble(data, "localizedPrice"),
                            ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "logAdRevenueInUSD":
                    mAppTracking.internal_logAdRevenueInUSD(
                            ConfigUtil.getDouble(data, "rev")
                    );
                    break;


                //------------------Attribution section-----------------
                case "singularAdRevenueReport":
                case "inAppPurchaseValidated":
                    // Re-route the event to the Singular channel
                    evt.channel = CHANNEL_SINGULAR_EVT;
                    mEventBus.publish(mToken, evt);
                    break;
                case "updateGDPRConsentStatus":
                    // A flag missing from the data is read as false, so an event with only
                    // gdprApplies=true yields PrivacyStatus(true, false, false, false).
                    final Boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies", false);
                    final Boolean underAgeUser = ConfigUtil.getBoolean(data, "underAgeUser", false);
                    final Boolean teen = ConfigUtil.getBoolean(data, "teen", false);
                    final Boolean eaTargetedMarketing = ConfigUtil.getBoolean(data, "eaTargetedMarketing", false);

                    final PrivacyStatus status = new PrivacyStatus(gdprApplies, underAgeUser, teen, eaTargetedMarketing);
                    mAppTracking.internal_updatePrivacyStatus(status);
                    break;

                case "setPushToken":
                    mAppTracking.setPushToken(ConfigUtil.getString(data, "val"));
                    break;
                case "setRevID":
                    mAppTracking.internal_SetRevID(ConfigUtil.getString(data, "revID"));
                    break;
                case "setUserID":
                    mAppTracking.internal_SetUserID(ConfigUtil.getString(data, "id"));
                    break;
                case "getAppTrackingDeviceID":
                    // Accepted but not acted upon.
                    break;


                //------------------End Attribution section-----------------

                case "destroy":
                    mAppTracking.destroy();
                    break;
                default:
                    // An unrecognised action on the command channel throws, rather than being
                    // ignored as on the lifecycle channel.
                    throw new UnsupportedOperationException();
            }
        }
        else if (CHANNEL_LIFECYCLE_EVT.equals(evt.channel)) {
            // Forwards incoming lifecycle events to the tracking SDK.
            switch(evt.action){
                case "destroy":
                    mAppTracking.destroy();
                    break;
                case "pause":
                    mAppTracking.onPause();
                    break;
                case "resume":
                    mAppTracking.onResume();
                    break;
            }

        }
    }

    //Relays IAppTrackingInternalCallback events to the event bus
    @Override
    public void publishFirebaseEvent(String name, Map<String, Object> params) {
        final Map<String, Object> data = Common.createMap();
        data.put("eventName", name);
        // The parameters are copied after "eventName" is set, so a params entry named "eventName"
        // replaces the name argument, e.g. name "a" with params {eventName: "b"} publishes "b".
        if(params != null) data.putAll(params);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "logFirebaseEvent", null, data));
    }

    @Override
    public void publishPushToken(String token) {
        final Map<String, Object> data = Common.createMap();
        data.put("pushToken", token);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "publishPushToken", null, data));
    }

    @Override
    public void publishValidateInAppPurchase(Map<String, Object> params) {
        final Map<String, Object> data = Common.createMap();
        // A null params map still publishes an event, with empty data.
        if(params != null) data.putAll(params);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "validateInAppPurchase", null, data));
    }

    @Override
    public void publishRevenueReportingStatusUpdated(Map<String, Object> params) {
        final Map<String, Object> data = Common.createMap();
        // Same copy rule as validation: params entries are copied into a new map, never published
        // as the caller's own map.
        if(params != null) data.putAll(params);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "revenueReportingStatusUpdated", null, data));
    }

    @Override
    public void publishDeepLinkToMarketing(String deepLink) {
        final Map<String, Object> data = Common.createMap();
        data.put("deepLink", deepLink);
        // Published under the action name onDeepLinkResolved, with the link under the key
        // "deepLink".
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "onDeepLinkResolved", null, data));
    }

}
