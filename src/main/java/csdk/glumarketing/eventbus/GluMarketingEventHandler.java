/*
 * Bridges an event bus and an IMarketing implementation in both directions. The static subscribe
 * factory registers one instance for the SDK command channel and the lifecycle channel and keeps
 * the returned token. handleEvent then turns each incoming action into calls on marketing. In the
 * other direction, the IMarketingInternalCallback methods turn marketing callbacks into events
 * published with that same token on several channels, or hand them to the optional crossPromoHost.
 * onDestroy ends the cycle by announcing destruction, unsubscribing and releasing the host and URL
 * router.
 */
package csdk.glumarketing.eventbus;

import android.net.Uri;

import csdk.glumarketing.GluMarketingUrlRouter;
import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.OTPCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GluMarketingEventHandler implements GluEventBus.IEventHandler, IMarketingInternalCallback {
    /**
     * Channel and handler identifiers. Only CHANNEL_SDK and CHANNEL_LIFECYCLE_EVT are subscribed
     * to; the other channels are used only as publish targets.
     */
    private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";
    private static final String CHANNEL_SDK = "#csdk.gluMarketing";
    private static final String CHANNEL_SDK_EVT = CHANNEL_SDK + ".evt";
    private static final String CHANNEL_SDK_IAP = "#csdk.gluIAP";
    private static final String CHANNEL_SDK_GCS = "#csdk.gluCentralServices";
    private static final String CHANNEL_SDK_GLUADS = "#csdk.gluAds";
    private static final String ID_HANDLER = "@csdk.gluMarketing";

    /**
     * Fixed delivery_type value and the three event names that processIAMAction logs for shown,
     * clicked and dismissed messages.
     */
    private static final String DELIVERY_TYPE = "IN_APP_MESSAGE";
    private static final String MESSAGE_DISPLAYED = "_inapp.message_displayed";
    private static final String MESSAGE_CLICKED = "_inapp.message_clicked";
    private static final String MESSAGE_DISMISSED = "_inapp.message_dismissed";

    private final GluEventBus mEventBus;
    /**
     * Token from the bus subscription, passed to every publish and to the final unsubscribe. The
     * constructor is private, so subscribe is the only way to get an instance, and it assigns this
     * before returning it.
     */
    private Object mToken;
    private final IMarketing marketing;
    /**
     * Optional collaborator assigned from outside. While it is null, install events fall back to a
     * bus event, launch and message hooks do nothing, and cross-promo queries return null or
     * false.
     */
    public GluMarketingCrossPromoHost crossPromoHost;

    private GluMarketingEventHandler(GluEventBus eventBus, IMarketing marketing) {
        mEventBus = eventBus;
        this.marketing = marketing;
    }

    /**
     * Creates the handler and registers it under ID_HANDLER for both subscribed channels, storing
     * the token for later publishes.
     */
    public static GluMarketingEventHandler subscribe(GluEventBus eventBus, Object owner, IMarketing marketing) {
        GluMarketingEventHandler instance = new GluMarketingEventHandler(eventBus, marketing);
        instance.mToken = eventBus.subscribe(owner, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT), instance);
        return instance;
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event event) {
        Map<String, ?> config = event.data;
        if (CHANNEL_SDK.equals(event.channel)) {
            switch (event.action) {
                case "IAMAction":
                    processIAMAction(config);
                    break;
                case "setUserConsentAttributes":
                    // Each consent attribute is set only when its key is present, so an absent key
                    // causes no setUserAttribute call at all. A null map skips every one of them.
                    if (doesKeyExist(config, "hasConsent")) {
                        marketing.setUserAttribute("hasConsent", ConfigUtil.getBoolean(config, "hasConsent", false));
                    }
                    if (doesKeyExist(config, "underAgeUser")) {
                        marketing.setUserAttribute("underAgeUser", ConfigUtil.getBoolean(config, "underAgeUser", false));
                    }
                    if (doesKeyExist(config, "teen")) {
                        // "teen" is read as a string and matched with case-sensitive equals, so
                        // only exactly "true" gives true; "True" or "1" give false.
                        String stringFormatOfBool = ConfigUtil.getString(config, "teen", "false");
                        boolean isTeen = stringFormatOfBool.equals("true");
                        marketing.setUserAttribute("teen", isTeen);
                    }
                    if (doesKeyExist(config, "internalTargetedAds")) {
                        marketing.setUserAttribute("internalTargetedAds", ConfigUtil.getBoolean(config, "internalTargetedAds", false));
                    }
                    if (doesKeyExist(config, "month_of_birth")) {
                        // month_of_birth is passed on as a long, with -1 as the fallback handed to
                        // ConfigUtil.
                        marketing.setUserAttribute("month_of_birth", ConfigUtil.getLong(config, "month_of_birth", -1L));
                    }
                    break;
                case "onDeepLinkResolved":
                    marketing.onDeepLinkEventReceived(ConfigUtil.getString(config, "deepLink"));
                    break;
                case "setAlias":
                    marketing.setAlias(ConfigUtil.getString(config, "name"),
                            ConfigUtil.getString(config, "value"));
                    break;
                case "logInAppPurchaseInUSD":
                    // price is read as a double and the extra parameters come from the nested
                    // "data" map.
                    marketing.logInAppPurchaseInUsd(ConfigUtil.getString(config, "sku"),
                            ConfigUtil.getDouble(config, "price"),
                            ConfigUtil.getMap(config, "data"));
                    break;
                case "setIDsAsUserAttributes":
                    setIDsAsUserAttributes(config);
                    break;
                case "destroy":
                    marketing.onDestroy();
                    break;
                case "deviceID":
                    marketing.setDeviceID(ConfigUtil.getString(config, "deviceID", null));
                    break;
                case "triggerOTP":
                    triggerOTP(config);
                    break;
                case "validateOTP":
                    validateOTP(config);
                    break;
                case "triggerEmailEvent":
                    triggerEmailEvent(config);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE_EVT.equals(event.channel)) {
            switch (event.action) {
                case "resume":
                    marketing.onApplicationResume();
                    break;
                case "pause":
                    marketing.onApplicationPause();
                    break;
                case "destroy":
                    marketing.onDestroy();
                    break;
            }
        }
    }

    /**
     * Builds one parameter map with campaign_id, delivery_type and treatment_id, and logs it under
     * the event name that matches type. Any type other than shown, clicked or dismissed logs
     * nothing.
     */
    private void processIAMAction(Map<String, ?> event) {
        ConfigUtil.getString(event, "eventName");
        String type = ConfigUtil.getString(event, "type");
        String campaignID = ConfigUtil.getString(event, "campaign");
        String treatmentID = ConfigUtil.getString(event, "treatment");
        Map<String, Object> map = new HashMap<>();
        map.put("campaign_id", campaignID);
        map.put("delivery_type", DELIVERY_TYPE);
        map.put("treatment_id", treatmentID);
        if (type.equals("shown")) {
            marketing.logEvent(MESSAGE_DISPLAYED, map);
        } else if (type.equals("clicked")) {
            marketing.logEvent(MESSAGE_CLICKED, map);
        } else if (type.equals("dismissed")) {
            marketing.logEvent(MESSAGE_DISMISSED, map);
        }
    }

    @Override
    public void onInit(String GluSDKVersion) {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluMarketing");
        data.put("version", GluSDKVersion);
        // Uses the literal "#sdk.evt" channel rather than one of the constants, carrying the SDK
        // name and the given version.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));
    }

    @Override
    public void onDestroy() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluMarketing");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, data));
        mEventBus.unsubscribe(mToken);
        if (crossPromoHost != null) {
            crossPromoHost.release();
            crossPromoHost = null;
        }
        GluMarketingUrlRouter.release();
    }

    @Override
    public void onSetUserAttribute(String keyPath, String value, String type) {
        Map<String, Object> data = Common.createMap();
        data.put("key", keyPath);
        data.put("value", value);
        data.put("type", type);
        publishSetUserAttributeEvent(data);
    }

    @Override
    public void onSetMarketingUserID(String marketingUserID) {
        // A null or empty ID publishes nothing; the same guard applies to placement and sku below.
        if (marketingUserID != null && marketingUserID.length() > 0) {
            Map<String, Object> data = Common.createMap();
            data.put("marketingUserID", marketingUserID);
            mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "sendMarketingUserID", null, data));
        }
    }

    @Override
    public void onSetEmail(String email) {
    }

    @Override
    public Uri onLinkOpen(Uri url) {
        return GluMarketingUrlRouter.handleCreateExternal(url);
    }

    @Override
    public void onShowConsent(String placement) {
        if (placement != null && placement.length() > 0) {
            Map<String, Object> data = Common.createMap();
            data.put("placement", placement);
            mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_GCS, "showConsent", null, data));
        }
    }

    @Override
    public void onShowOfferwall(String placement) {
        if (placement != null && placement.length() > 0) {
            Map<String, Object> data = Common.createMap();
            data.put("placement", placement);
            mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_GLUADS, "offerWallShowWhenReady", null, data));
        }
    }

    @Override
    public void onPurchaseIAP(String sku) {
        if (sku != null && sku.length() > 0) {
            Map<String, Object> data = Common.createMap();
            data.put("product", sku);
            mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_IAP, "purchaseIAP", null, data));
        }
    }

    @Override
    public void onPublishInstall(Map<String, Object> data) {
        if (data != null) {
            if (crossPromoHost != null) {
                crossPromoHost.publishCrossPromoV2Install(data);
            } else {
                mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "logInstallEvent", null, data));
            }
        }
    }

    @Override
    public void onPublishLaunch(Map<String, Object> data) {
        if (data != null && crossPromoHost != null) {
            crossPromoHost.publishCrossPromoV2Launch(data);
        }
    }

    private void publishSetUserAttributeEvent(Map<String, Object> data) {
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "onSetUserAttribute", null, data));
    }

    /**
     * Treats a null map as having no keys, so callers can pass event data without checking it
     * first.
     */
    private boolean doesKeyExist(Map<String, ?> config, String key) {
        return config != null && config.containsKey(key);
    }

    /**
     * Runs in a fixed order: set the email, mark the "email" channel subscribed, log the named
     * event with null parameters, then call flushData after all three.
     */
    private void triggerEmailEvent(Map<String, ?> config) {
        String email = ConfigUtil.getString(config, "email");
        String event = ConfigUtil.getString(config, "event");
        marketing.setEmail(email);
        marketing.setSubscriptionStatus("email", "subscribed");
        marketing.logEvent(event, null);
        marketing.flushData();
    }

    /**
     * Starts the request and reports the outcome later through the callback. The callback
     * publishes onTriggerOTPResult with success, and with error only when it is non-null. That
     * publish runs on whichever thread marketing uses to invoke the callback.
     */
    private void triggerOTP(Map<String, ?> config) {
        String email = ConfigUtil.getString(config, "email");
        String stackNewPlayerID = ConfigUtil.getString(config, "playerId");
        marketing.triggerOTP(email, stackNewPlayerID, new OTPCallback() {
            @Override
            public void onResult(boolean success, String error) {
                Map<String, Object> data = new HashMap<>();
                data.put("success", success);
                if (error != null) {
                    data.put("error", error);
                }
                mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "onTriggerOTPResult", null, data));
            }
        });
    }

    /**
     * Follows the same pattern as triggerOTP, also passing the code and publishing
     * onValidateOTPResult.
     */
    private void validateOTP(Map<String, ?> config) {
        String email = ConfigUtil.getString(config, "email");
        String code = ConfigUtil.getString(config, "code");
        String stackNewPlayerID = ConfigUtil.getString(config, "playerId");
        marketing.validateOTP(email, stackNewPlayerID, code, new OTPCallback() {
            @Override
            public void onResult(boolean success, String error) {
                Map<String, Object> data = new HashMap<>();
                data.put("success", success);
                if (error != null) {
                    data.put("error", error);
                }
                mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "onValidateOTPResult", null, data));
            }
        });
    }

    @Override
    public ICrossPromoLogic crossPromoLogic(String id) {
        return crossPromoHost != null ? crossPromoHost.crossPromoLogic(id) : null;
    }

    @Override
    public void handleIAM(String treatment, Map<String, String> config, String messageState) {
        if (crossPromoHost != null) {
            crossPromoHost.handleIAM(config, treatment, messageState);
        }
    }

    @Override
    public boolean allCrossPromoV2KeysPresent(String key, Map<String, String> config) {
        return crossPromoHost != null && crossPromoHost.allCrossPromoV2KeysPresent(key, config);
    }

    /**
     * Each ID is set only when its key exists, but flushData runs regardless, even when neither
     * key is present or the map is null.
     */
    private void setIDsAsUserAttributes(Map<String, ?> config) {
        if (doesKeyExist(config, "GluAnalyticsID")) {
            marketing.setUserAttribute("GluAnalyticsID", ConfigUtil.getString(config, "GluAnalyticsID"));
        }
        if (doesKeyExist(config, "RevID")) {
            marketing.setUserAttribute("RevID", ConfigUtil.getString(config, "RevID"));
        }
        marketing.flushData();
    }
}
