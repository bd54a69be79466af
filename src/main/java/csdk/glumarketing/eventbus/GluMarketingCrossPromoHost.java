/*
 * Acts as the cross-promotion host on an event bus: it subscribes to the SDK channel, dispatches
 * each incoming action, and answers or logs by publishing events on other channels. Campaign info
 * arrives through updateCrossPromoLinkInfo events or handleIAM and is kept per placement in
 * mLinkInfo. isCrossPromoReady decides whether a placement may be shown, using the ad-showing
 * flag, that campaign info, and a time-limited cache of installed-app checks. crossPromoLogic
 * hands out a cached CrossPromoLogicImpl only for ready placements. The logic and install caches
 * and the debug flag are static and replaced by every constructor, so a newer host discards an
 * older host's caches.
 */
package csdk.glumarketing.eventbus;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import csdk.glumarketing.GluMarketingUrlRouter;
import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.JsonUtil;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GluMarketingCrossPromoHost implements GluEventBus.IEventHandler {
    /**
     * Outgoing channels for responses and analytics; CHANNEL_SDK is the one channel this host
     * subscribes to and acts on.
     */
    private static final String CHANNEL_CROSSPROMO_EVT = "#csdk.gluMarketing.crossPromo.evt";
    private static final String CHANNEL_GLUCENTRALSERVICES = "#csdk.gluCentralServices";
    private static final String CHANNEL_GLUCENTRALSERVICES_EVT = "#csdk.gluCentralServices.evt";
    private static final String CHANNEL_GLUCENTRALSERVICES_PROFILE_SERVICE = "#csdk.gluCentralServices.profileService";
    private static final String CHANNEL_SDK = "#csdk.gluMarketing.crossPromo";
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    private Object mToken;
    private final GluEventBus mEventBus;
    /**
     * Placement name to logic object; an entry is added when the placement is ready and evicted
     * when a later readiness check fails.
     */
    private static ConcurrentHashMap<String, ICrossPromoLogic> mLogicCache;
    private static boolean mDebug;
    /**
     * Target scheme to the last installed-app result plus the time after which the installation
     * may be checked again.
     */
    private static ConcurrentHashMap<String, InstallCache> mInstallCheckCache;
    private boolean mAutoFetchCrossPromoConfigs;
    /**
     * Handler id passed to subscribe; it is the SDK channel name prefixed with "@".
     */
    private final static String ID_HANDLER = "@" + CHANNEL_SDK;
    /**
     * Placement name to campaign info map. Entries are merged in or overwritten by updateLinkInfo
     * and handleIAM and are never removed here.
     */
    private ConcurrentHashMap<String, Object> mLinkInfo = new ConcurrentHashMap<>();
    /**
     * Per placement key, the time after which another logCrossPromoBlocked event may be published,
     * so blocked impressions are logged at most once per cooldown.
     */
    private ConcurrentHashMap<String, Timestamp> mAllowBlockedEvent;

    /**
     * Cooldowns are in seconds. They and the debug flag are written into static fields of
     * CrossPromoLogicImpl, so the latest constructed host sets them for every logic object.
     */
    public GluMarketingCrossPromoHost(GluEventBus eventBus, boolean autoFetchCrossPromoConfigs, Long cooldownTime, long
            coolDownInstallCheck,
                                      boolean debug) {
        mEventBus = eventBus;
        mAutoFetchCrossPromoConfigs = autoFetchCrossPromoConfigs;
        mLogicCache = new ConcurrentHashMap<>();
        mDebug = debug;
        mAdIsShowing = false;
        mAllowBlockedEvent = new ConcurrentHashMap<>();
        mInstallCheckCache = new ConcurrentHashMap<>();

        // The returned token is kept for publishing the host's own events and for unsubscribing in
        // release.
        mToken = mEventBus.subscribe(GluEventBus.GLOBAL_TOKEN,
                ID_HANDLER,
                Arrays.asList(CHANNEL_SDK),
                this);
        CrossPromoLogicImpl.mCoolDownTimeInSeconds = cooldownTime;
        CrossPromoLogicImpl.mDebug = debug;
        CrossPromoLogicImpl.mInstallCheckCoolDownTimeInSeconds = coolDownInstallCheck;
    }

    /**
     * Prefers "targetSchemeAndroid" and falls back to "targetScheme"; returns null when the
     * campaign has neither.
     */
    private static String getTargetScheme(Map campaignInfo) {
        String targetScheme = ConfigUtil.getString(campaignInfo, "targetSchemeAndroid", null);
        if (targetScheme == null) {
            //fallback for back compatibility.
            targetScheme = ConfigUtil.getString(campaignInfo, "targetScheme", null);
        }
        return targetScheme;
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event event) {
        Map<String, Object> data = event.data;
        if (CHANNEL_SDK.equals(event.channel)) {
            String action = event.action;
            switch (action) {
                // advertisementShown and advertisementDismissed toggle mAdIsShowing, which makes
                // isCrossPromoReady and crossPromoLogic refuse every placement while an ad is up.
                case "advertisementDismissed":
                    signalCrossPromoIsReady();
                    mAdIsShowing = false;
                    break;
                case "updateCrossPromoLinkInfo":
                    handleCrossPromoLinkInfoTag(data);
                    break;
                case "logCrosspromoImpressionWithData": {
                    String placementName = ConfigUtil.getString(data, "placementName", null);
                    Map<String,Object> extraData = ConfigUtil.getMap(data, "data", null);
                    if(placementName != null && extraData != null)
                    {
                        // The incoming data is stored first as IAM link info with source
                        // "PENGUIN", so the readiness check inside crossPromoLogic already sees
                        // this campaign.
                        handleIAM(extraData, placementName, "PENGUIN");
                        ICrossPromoLogic logic = crossPromoLogic(placementName);
                        if (logic != null) {
                            logic.logImpression();
                        }
                    }
                }
                break;
                case "deviceID":
                    String deviceID = ConfigUtil.getString(data,"deviceID",null);
                    if(deviceID != null)
                    {
                        // The device id becomes a query parameter that the router adds to the URLs
                        // it builds.
                        GluMarketingUrlRouter.setQuery(deviceID,"deviceID");
                    }
                    break;
                case "advertisementShown":
                    signalCrossPromoIsDisabled();
                    mAdIsShowing = true;
                    break;
                // Outcomes: no campaign info gives blocked/noCampaignInfo, an installed target
                // gives blocked/installed, a missing target gives ready/notInstalled, and no
                // scheme gives ready/noScheme. The installation is checked on every request
                // without the install cache.
                case "requestCrossPromoTargetAppCheck": {
                    String result = "blocked";
                    String resultReason;
                    String campaignName = ConfigUtil.getString(data, "campaignName", null);
                    Map<String, Object> campaignInfo = campaignInfoFor(campaignName);
                    if (campaignInfo != null) {
                        String targetScheme = getTargetScheme(campaignInfo);
                        if (targetScheme != null) {
                            if (GluMarketingUrlRouter.isPackageAvailable(targetScheme)) {
                                resultReason = "installed";
                            } else {
                                resultReason = "notInstalled";
                                result = "ready";
                            }

                        } else {
                            resultReason = "noScheme";
                            result = "ready";
                        }
                    } else {
                        resultReason = "noCampaignInfo";
                    }
                    // The response is written into the incoming data map itself, and that same map
                    // is republished, so the caller's fields travel back along with status and
                    // reason.
                    data.put("status", result);
                    data.put("reason", resultReason);
                    mLog.d("GluMarketingCrossPromoHost: requestCrossPromoTargetAppCheck result: " + campaignName, result, resultReason);
                    mEventBus.publish(GluEventBus.GLOBAL_TOKEN,
                            new GluEventBus.Event(CHANNEL_CROSSPROMO_EVT,
                                    "responseCrossPromoTargetAppCheck", null, data));
                    break;
                }
                case "requestTargetSchemeVerification": {
                    String placementName = ConfigUtil.getString(data, "placementName", null);
                    // Nothing is published when the placement is not ready. The check can also
                    // publish a blocked-impression event as a side effect.
                    if (isCrossPromoReady(placementName) == true) {
                        data.put("targetSchemeVerified", true);
                        mEventBus.publish(GluEventBus.GLOBAL_TOKEN,
                                new GluEventBus.Event(CHANNEL_GLUCENTRALSERVICES_PROFILE_SERVICE, "crossPromoTargetSchemeVerified", null, data));
                    }
                    break;
                }
                case "showStartedCrossPromo": {
                    // The custom data string is handed to the router for later use.
                    GluMarketingUrlRouter.setCustomData(ConfigUtil.getString(data, "extra.customDataCrossPromo"));
                    break;
                }
                case "sessionID":
                    // A session id triggers a config request, which is only sent when auto-fetch
                    // was enabled in the constructor.
                    requestCrossPromoConfigs(ConfigUtil.getString(data, "id", null));
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * True from advertisementShown until advertisementDismissed.
     */
    private boolean mAdIsShowing;

    /**
     * check if crossPromo is Ready for Use.
     * Possible reasons why not to show:
     * 1) an ad is currently on Show.
     * 2) have we got the config?
     * 3) the target app is already installed.
     */
    private boolean isCrossPromoReady(final String key) {
        // Returns false while an ad shows, when there is no campaign info, or when the target app
        // is installed. It returns true when campaign info has no target scheme, because
        // installation cannot be checked, and also when the target app is not installed.
        if (mAdIsShowing == false) {
            Map<String, Object> campaignInfo = campaignInfoFor(key);
            if (campaignInfo != null) {
                String targetScheme = getTargetScheme(campaignInfo);
                if (targetScheme != null) {
                    InstallCache installCache = mInstallCheckCache.get(targetScheme);
                    // Example: with a 300 s install cooldown, a first call at time t checks the
                    // package and sets allowCheck to t + 300000 ms; calls before then reuse the
                    // stored result instead of querying the package manager.
                    if (installCache == null ||
                            new Timestamp(new Date().getTime()).after(installCache.allowCheck)) {
                        if (installCache == null) {
                            installCache = new InstallCache();
                            mInstallCheckCache.put(targetScheme, installCache);
                        }
                        installCache.result = GluMarketingUrlRouter.isPackageAvailable(targetScheme);
                        long allowCheck = (new Date().getTime() + (1000 * CrossPromoLogicImpl.mInstallCheckCoolDownTimeInSeconds));
                        // The existing Timestamp is updated in place; a fresh one is created only
                        // for a new cache entry.
                        if (installCache.allowCheck != null) {
                            installCache.allowCheck.setTime(allowCheck);
                        } else {
                            installCache.allowCheck = new java.sql.Timestamp(allowCheck);
                        }
                        if (installCache.result) {
                            mLog.d("GluMarketingCrossPromoHost.isCrossPromoReady", "sdk", "GLUMARKETING", "TargetScheme is available", targetScheme);
                        } else {
                            mLog.d("GluMarketingCrossPromoHost.isCrossPromoReady", "sdk", "GLUMARKETING", "TargetScheme is not available", targetScheme);
                        }
                    }
                    // An installed target always returns false. Example: with a 30 s cooldown, the
                    // first blocked call at t logs and sets t + 30000 ms, and calls before then
                    // return false without logging.
                    if (installCache.result) {
                        Timestamp allowImpressionBlock = mAllowBlockedEvent.get(key);
                        if (allowImpressionBlock == null || new java.sql.Timestamp(new java.util.Date().getTime()).after
                                (allowImpressionBlock)) {
                            long allowBlockEvent = (new java.util.Date().getTime() + (1000 * CrossPromoLogicImpl.mCoolDownTimeInSeconds));
                            if (allowImpressionBlock != null) {
                                allowImpressionBlock.setTime(allowBlockEvent);
                            } else {
                                mAllowBlockedEvent.put(key, new java.sql.Timestamp(allowBlockEvent));
                            }
                            logBlockedImpression(key);
                        }
                        return false;
                    }
                }
                // Reached with campaign info and either no scheme or a target app that is not
                // installed.
                return true;
            }
        }
        return false;
    }

    /**
     * Merges entries into mLinkInfo, replacing existing keys and keeping the others; a null map
     * throws NullPointerException.
     */
    public void updateLinkInfo(Map<String, Object> linkInfo) {
        mLog.d("URLROUTER.updateLinkInfo", "sdk", "GLUMARKETING", "linkInfo", linkInfo);
        for (Map.Entry<String, Object> entry : linkInfo.entrySet()) {
            mLinkInfo.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the campaign info stored for the placement, or null when none is stored.
     */
    public Map<String,Object> campaignInfoFor(String placementName) {
        return ConfigUtil.getMap(mLinkInfo, placementName, null);
    }

    /**
     * Copies up to five string fields from the campaign info when present and always adds
     * is_cross_promo = 1; returns null when the placement has no campaign info.
     */
    private Map<String, Object> getImpressionDataForPlacement(String placementName) {
        Map campaignInfo = ConfigUtil.getMap(mLinkInfo, placementName, null);
        if (campaignInfo != null) {
            Map<String, Object> extraFields = Common.createMap();
            String cid = ConfigUtil.getString(campaignInfo, "cid_key", null);
            if (cid != null) {
                extraFields.put("cid_key", cid);
            }
            String targetApp = ConfigUtil.getString(campaignInfo, "targetAppID", null);
            if (targetApp != null) {
                extraFields.put("targetAppID", targetApp);
            }

            String campaignName = ConfigUtil.getString(campaignInfo, "campaign_name", null);
            if (campaignName != null) {
                extraFields.put("campaign_name", campaignName);
            }

            String source = ConfigUtil.getString(campaignInfo, "source", null);
            if (source != null) {
                extraFields.put("source", source);
            }
            String type = ConfigUtil.getString(campaignInfo, "type", null);
            if (type != null) {
                extraFields.put("type", type);
            }
            extraFields.put("is_cross_promo", 1);
            return extraFields;
        }
        return null;
    }

    /**
     * Clicks carry exactly the same fields as impressions.
     */
    private Map<String, Object> getClickDataForPlacement(String placementName) {
        return getImpressionDataForPlacement(placementName);
    }

    public void logClick(String placementName) {
        if (mEventBus != null) {
            Map<String, Object> data = getClickDataForPlacement(placementName);
            // Requires "type", which is only present when the campaign info holds a type string;
            // entries created by handleIAM always have type "IAM".
            if (data != null && data.containsKey("type")/*make sure we have a valid crossPromo request*/) {
                Map<String, Object> args = Common.createMap();
                args.put("data", data);
                args.put("placementName", placementName);
                mEventBus.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(CHANNEL_GLUCENTRALSERVICES_EVT,
                        "logCrossPromoClicked", null, args));
            }
        }
    }

    /**
     * Unlike logImpression, this uses the "extra" and "placement" keys and publishes on the
     * cross-promo event channel.
     */
    private void logBlockedImpression(String key) {
        if (mEventBus != null) {
            Map<String, Object> extraData = getImpressionDataForPlacement(key);
            if (extraData != null) {
                Map<String, Object> args = Common.createMap();
                args.put("extra", extraData);
                args.put("placement", key);
                mEventBus.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(CHANNEL_CROSSPROMO_EVT,
                        "logCrossPromoBlocked", null, args));
            }
        }
    }

    /**
     * Unlike logClick, this publishes for any placement with campaign info, even without a type.
     */
    public void logImpression(String placementName) {
        if (mEventBus != null) {
            Map<String, Object> data = getImpressionDataForPlacement(placementName);
            if (data != null) {
                Map<String, Object> args = Common.createMap();
                args.put("data", data);
                args.put("placementName", placementName);
                mEventBus.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(CHANNEL_GLUCENTRALSERVICES_EVT,
                        "logCrossPromoShown", null, args));
            }
        }
    }

    /**
     * The four copied keys map to null when absent. firebaseLinkJSON must be a String or the cast
     * throws ClassCastException; it is parsed into a map stored as "firebaseLink".
     */
    public Map<String, ?> getDynamicLinkDataFromIAM(Map<String, ?> IAMUrlInfoDynamicLink, String
            source) {
        Map<String, Object> dynamicLinkData = Common.createMap();

        for (String key : new String[]{"cid_key", "prefix",
                "targetAppID", "campaign_name"}) {
            dynamicLinkData.put(key, IAMUrlInfoDynamicLink.get(key));
        }
        String firebaseLink = (String) IAMUrlInfoDynamicLink.get("firebaseLinkJSON");
        dynamicLinkData.put("firebaseLink", JsonUtil.toMap(firebaseLink));
        dynamicLinkData.put("source", source);
        dynamicLinkData.put("type", "IAM");
        return dynamicLinkData;
    }

    public void handleIAM(Map<String, ?> IAMUrlInfoDynamicLink, String
            key, String source) {

        // Replaces any campaign info already stored under the key.
        mLinkInfo.put(key, getDynamicLinkDataFromIAM(IAMUrlInfoDynamicLink, source));
    }

    /**
     * A null session id sends the request with null event data instead of an empty map.
     */
    public void requestCrossPromoConfigs(String sessionID) {
        if (mEventBus != null && mAutoFetchCrossPromoConfigs) {
            Map<String, Object> args = null;
            if (sessionID != null) {
                args = Common.createMap();
                args.put("sessionID", sessionID);
            }
            mEventBus.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(CHANNEL_CROSSPROMO_EVT, "crossPromoDynamicLinkConfigRequested",
                    null, args));
        }
    }

    /**
     * Returns null when the placement has no campaign info. Otherwise it fills in the userID query
     * parameter if it is missing, then lets the router build the URL.
     */
    Uri makeUrl(String key, String shortCode) {
        Uri url = null;
        Map<String, Object> info = campaignInfoFor(key);
        if (info != null) {
            Map<String, ?> queryParams = GluMarketingUrlRouter.getQueryParams();
            if (!queryParams.containsKey("userID")) {
                updateUserID();
            }
            url = GluMarketingUrlRouter.makeUrl(info, mDebug, shortCode);
        }
        return url;
    }

    /**
     * The click is logged only when a URL was built, and logging happens before the URL is opened.
     */
    void handleClick(String key, String shortCode) {
        Uri url = makeUrl(key, shortCode);
        if (url != null) {
            logClick(key);
            mLog.d("URLROUTER.handleURL", "sdk", "GLUMARKETING", "open url", url.toString());
            GluMarketingUrlRouter.openUrl(url);
        }
    }

    /**
     * While an ad shows, this returns null and leaves the cache untouched. Otherwise a ready
     * placement gets its cached logic or a new one, and a placement that is not ready has its
     * cached logic evicted, so it gets a fresh object once it becomes ready again.
     */
    public ICrossPromoLogic crossPromoLogic(String placementName) {
        ICrossPromoLogic retVal = null;
        if (mAdIsShowing == false) {
            retVal = mLogicCache.get(placementName);
            if (isCrossPromoReady(placementName)) {
                if (retVal == null) {
                    retVal = new CrossPromoLogicImpl(placementName, this);
                    mLogicCache.put(placementName, retVal);
                }
            } else {
                if (retVal != null) {
                    mLogicCache.remove(placementName);
                }
                retVal = null;
            }
        }
        return retVal;
    }

    /**
     * Acts only when "crossPromo" is true. It merges the crossPromoDynamicLink map into the link
     * info, then republishes the whole event data as shareCrossPromoInfo under this host's token.
     */
    private void handleCrossPromoLinkInfoTag(Map<String, Object> data) {
        boolean isCrossPromo = ConfigUtil.getBoolean(data, "crossPromo", false);
        if (isCrossPromo) {
            Map<String, Object> dynamicLinkInfo = ConfigUtil.getMap(data, "crossPromoDynamicLink");
            updateLinkInfo(dynamicLinkInfo);
            mEventBus.publish(mToken, new GluEventBus.Event(
                    CHANNEL_CROSSPROMO_EVT,
                    "shareCrossPromoInfo",
                    null,
                    data));
        }
    }

    /**
     * crossPromoDisabled is published while the token is still subscribed, before unsubscribing.
     */
    public void release() {
        signalCrossPromoIsDisabled();
        mEventBus.unsubscribe(mToken);
    }

    /**
     * Published when an ad is shown and on release.
     */
    public void signalCrossPromoIsDisabled() {
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_CROSSPROMO_EVT, "crossPromoDisabled", null, null));
    }

    /**
     * Published when an ad is dismissed.
     */
    public void signalCrossPromoIsReady() {
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_CROSSPROMO_EVT, "crossPromoReady", null, null));
    }


    /**
     * Check if we have the values and the fields have a value.
     * NOTE: not check if values are useful.
     */
    public boolean allCrossPromoV2KeysPresent(String key, Map<String, String> data) {
        // BASIC TEST: if all required fields found
        boolean allKeysPresent = true;
        // Holds the key being checked, so the failure log names the field that failed the check.
        String foundKey = "";
        for (String nextKey : new String[]{"cid_key", "prefix", "targetAppID",
                "campaign_name", "firebaseLinkJSON"}) {
            foundKey = nextKey;
            // A key mapped to a null value passes containsKey but then throws NullPointerException
            // on isEmpty.
            if (data.containsKey(nextKey) == false || data.get(nextKey).isEmpty()) {
                allKeysPresent = false;
                break;
            }
        }
        // BASIC TEST PASSED: if all required fields contain values
        if (allKeysPresent) {
            boolean allFieldsValid = true;
            if (TextUtils.isEmpty(data.get("firebaseLinkJSON")) == false) {
                // Make a map object from firebase json
                Map<String, Object> firebaseLinkData = JsonUtil.toMap(data.get("firebaseLinkJSON"));
                // check if details found
                if (firebaseLinkData == null || firebaseLinkData.size() == 0) {
                    allFieldsValid = false;
                } else {
                    // Each of apn, ibi and link must be present and non-empty. Example:
                    // {"apn":"a","ibi":"b"} fails with foundKey "link". A non-string value throws
                    // ClassCastException.
                    for (String nextFirebaseKey : new String[]{"apn", "ibi", "link"}) {
                        if (firebaseLinkData.containsKey(nextFirebaseKey) == false ||
                                ((String) firebaseLinkData.get(nextFirebaseKey)).isEmpty()) {
                            foundKey = nextFirebaseKey;
                            allFieldsValid = false;
                            break;
                        }
                    }
                }
            } else {
                allFieldsValid = false;
            }
            allKeysPresent = allFieldsValid;
        }
        if (allKeysPresent) {
            mLog.d("CrossPromo", "All required fields found.", null);
        } else {
            mLog.d("CrossPromo", "Required field missing: " + foundKey, null);
        }
        return allKeysPresent;
    }

    /**
     * The data is forwarded unchanged under this host's token on the cross-promo event channel.
     */
    void publishCrossPromoV2Install(Map<String, Object> data) {
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_CROSSPROMO_EVT,
                "logInstallEventV2",
                null,
                data));
    }

    /**
     * Same path as the install event, with the launch action instead.
     */
    void publishCrossPromoV2Launch(Map<String, Object> data) {
        mEventBus.publish(mToken, new GluEventBus.Event(
                CHANNEL_CROSSPROMO_EVT,
                "logLaunchEventV2",
                null,
                data));
    }


    /**
     * The stored user id is copied into the router query only when it is non-null and non-empty,
     * so an earlier value is kept otherwise.
     */
    public void updateUserID() {
        String userID = StringStore.get(StringStore.Key.USER_ID);
        if (userID != null && !userID.isEmpty())
            GluMarketingUrlRouter.setQuery(userID, "userID");
    }

    /**
     * Sets appID to the activity's package name, then refreshes the userID query parameter.
     */
    public void updateParams(Activity activity) {
        GluMarketingUrlRouter.setQuery(activity.getPackageName(), "appID");
        updateUserID();
    }
}
