/*
 * Connects an analytics component to an event bus in both directions. Requests arriving on three
 * subscribed channels are dispatched by action name to calls on the Analytics object. As the
 * analytics callback, the class publishes identifiers, session changes and other results back on
 * the SDK event channel. Construct it through subscribe so the subscription token is stored; every
 * publish and the final unsubscribe pass that token. Several identifiers are also copied into
 * StringStore as they are published, and the last published session id is remembered so an
 * unchanged session is not announced again.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsHelper;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import csdk.glucentralservices.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@SuppressWarnings("UnnecessaryInterfaceModifier")
public class GluAnalyticsEventHandler implements GluEventBus.IEventHandler, IAnalyticsCallback {

  /**
   * Request channel for this handler; unlike the other two channels, an unknown action here throws
   * instead of being ignored.
   */
  private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
  /**
   * Reply channel used for nearly every outgoing event; init and destroy announcements go to
   * "#sdk.evt" instead.
   */
  private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt";
  private static final String ID_HANDLER = "@csdk.gluAnalytics";
  private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
  /**
   * Shared SDK channel; only its setUserID action is acted on, using the same path as the SDK
   * channel's setUserID.
   */
  private static final String CHANNEL_GLOBAL_SDK = "#sdk";

  private final GluEventBus mEventBus;
  private final Analytics mAnalytics;
  /**
   * Last session id published by publishSessionId. It starts as an empty string, and
   * onUpdateSessionId rejects empty ids, so the first real id always counts as a change.
   */
  private String mPreviousSessionID;
  private String mRevSDKVersion;
  /**
   * Token returned by the bus subscription. It stays null until subscribe assigns it, so a handler
   * built only with the constructor publishes with a null token.
   */
  private Object mToken;

  /**
   * Only stores its collaborators and does not register with the bus; subscribe does both.
   */
  public GluAnalyticsEventHandler(GluEventBus eventBus, Analytics analytics, String revSDKVersion) {
    mEventBus = eventBus;
    mAnalytics = analytics;
    mPreviousSessionID = "";
    mRevSDKVersion = revSDKVersion;
  }

  @SuppressWarnings("unchecked")
  public static GluAnalyticsEventHandler subscribe(GluEventBus eventBus, Object owner, Analytics analytics, String revSDKVersion) {
    // The same instance is the bus handler and is returned so the caller can also register it as
    // the analytics callback.
    GluAnalyticsEventHandler handler = new GluAnalyticsEventHandler(eventBus, analytics, revSDKVersion);
    // One subscription covers all three channels, so handleEvent must branch on event.channel
    // itself.
    handler.mToken = eventBus.subscribe(
        owner,
        ID_HANDLER,
        Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK),
        handler);
    return handler;

  }

  /**
   * Publishes an "initialized" announcement carrying the name, the fixed version string and the
   * rev SDK version, then each identifier in turn on the reply channel. Device id and revenue id
   * are also written to StringStore along the way, while the advertising, Android and app set ids
   * are only published.
   */
  @Override
  public void onInit(String analyticsDeviceID, String deviceIdSource, String revenueID, String gaid, String androidID, String appSetId) {
    Map<String, Object> extra = CollectionUtil.createMap();
    extra.put("name", "GluAnalytics");
    extra.put("version", "7.7.1-331fa57");
    extra.put("RevSDKVersion", mRevSDKVersion);
    mEventBus.publish(
        mToken,
        new GluEventBus.Event("#sdk.evt", "initialized", null, extra));
    // Unlike the getAnalyticsDeviceID request, which passes a null source, this passes the real
    // source; an empty source is left out of the payload.
    publishAnalyticsDeviceId(analyticsDeviceID, deviceIdSource);
    publishRevenueId(revenueID);
    publishGAID(gaid);
    publishAndroidId(androidID);
    publishAppSetId(appSetId);
  }

  /**
   * Publishes a "destroyed" announcement and then unsubscribes. The announcement goes first
   * because it is sent with mToken, and the token is released only by the unsubscribe call that
   * follows.
   */
  @Override
  public void onDestroy() {
    Map<String, Object> extra = CollectionUtil.createMap();
    extra.put("name", "GluAnalytics");
    mEventBus.publish(
        mToken,
        new GluEventBus.Event("#sdk.evt", "destroyed", null, extra));
    mEventBus.unsubscribe(mToken);
  }

  @Override
  public void onUserIdChanged(String userId, String revId) {
    Map<String, Object> extra = CollectionUtil.createMap();
    extra.put("userID", userId);
    extra.put("revID", revId);
    mEventBus.publish(
        mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT, "userIDChanged", null, extra));
  }

  /**
   * Copies all seven request arguments unchanged into the payload under matching keys, with null
   * values kept, and publishes them as one recordAnalyticsRequest event.
   */
  @Override
  public void recordAnalyticsRequest(
      String association,
      String fieldName,
      String mapKeyName,
      String fieldType,
      String fieldValue,
      String writeOperation,
      String requestId) {
    Map<String, Object> extra = CollectionUtil.createMap();
    extra.put("association", association);
    extra.put("fieldName", fieldName);
    extra.put("fieldType", fieldType);
    extra.put("fieldValue", fieldValue);
    extra.put("mapKeyName", mapKeyName);
    extra.put("writeOperation", writeOperation);
    extra.put("requestId", requestId);
    mEventBus.publish(mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT, "recordAnalyticsRequest", null, extra));
  }

  /**
   * Dispatches first on channel and then on action. Payload fields are read from event.data
   * through ConfigUtil; the defaults passed in some calls apply when a key is absent, and calls
   * without a default rely on ConfigUtil's own behaviour.
   */
  @Override
  public void handleEvent(GluEventBus eventBus, Object from, String to, GluEventBus.Event event) {
    Map<String, Object> d = event.data;
    if (CHANNEL_SDK.equals(event.channel)) {
      switch (event.action) {
        case "setUserID":
          setUserIdentifier(d);
          break;
        case "getAnalyticsDeviceID":
          // Source is null here, so the reply carries only the id key, and the id is written to
          // StringStore again.
          publishAnalyticsDeviceId(mAnalytics.getAnalyticsDeviceIdentifier(), null);
          break;
        case "getRevenueID":
          publishRevenueId(mAnalytics.getRevenueIdentifier());
          break;
        case "getSessionID":
          publishSessionId(mAnalytics.getSessionIdentifier());
          break;
        case "getConfig":
          String appName = mAnalytics.getAnalyticsApplicationName();
          String env = mAnalytics.getAnalyticsEnvironment();
          Map<String, Object> extra = CollectionUtil.createMap(
              "appName",
              appName,
              "env",
              env);
          // The config reply is sent with the requester's identity (from) rather than mToken. Both
          // values are then stored in StringStore, so they are stored again on every getConfig
          // request.
          eventBus.publish(from, new GluEventBus.Event(CHANNEL_SDK_EVT, "config", null, extra));
          StringStore.set(StringStore.Key.ANALYTICS_APP_NAME, appName);
          StringStore.set(StringStore.Key.ANALYTICS_ENV, env);
          break;
        case "logEvent":
          // The value and level fields use getNullableLong with a null default, so they stay null
          // when absent instead of becoming a number; the string fields and data map are passed as
          // ConfigUtil returns them.
          mAnalytics.internal_logEvent(
              ConfigUtil.getString(d, "n"),
              ConfigUtil.getString(d, "st1"),
              ConfigUtil.getString(d, "st2"),
              ConfigUtil.getString(d, "st3"),
              ConfigUtil.getNullableLong(d, "v", null),
              ConfigUtil.getNullableLong(d, "l", null),
              ConfigUtil.getMap(d, "data"));
          break;
        case "updateFirebaseAdsConsentStatus":
          boolean gdprApplies = ConfigUtil.getBoolean(d, "gdprApplies");
          boolean hasConsent = ConfigUtil.getBoolean(d, "hasConsent");
          // Only the under-age flag has an explicit default, false. Example: gdprApplies true with
          // hasConsent false gives allowPersonalizedAds false; gdprApplies false gives true
          // whatever the consent value.
          boolean isUnderAgeUser = ConfigUtil.getBoolean(d, "underAgeUser", false);
          // Personalized ads are allowed when GDPR does not apply or the user has consented.
          boolean allowPersonalizedAds = !gdprApplies || hasConsent;
          // The under-age status is applied before the personalized ads flag.
          mAnalytics.internal_firebaseUpdateUnderAgeUserStatus(isUnderAgeUser);
          mAnalytics.internal_firebaseAllowPersonalizedAds(allowPersonalizedAds);
          break;
        case "logFirebaseEvent":
          String firebaseEventName = ConfigUtil.getString(d, "eventName");
          // The whole payload map is passed along as event parameters, so it still contains the
          // eventName key beside the other fields.
          mAnalytics.internal_logFirebaseEvent(firebaseEventName, d);
          break;
        case "logCpuEvent":
          // Passes the payload map unchanged.
          mAnalytics.internal_logCpuEvent(d);
          break;
        case "destroy":
          mAnalytics.destroy();
          break;
        case "reconfigure":
          // Only writes the raw jsonConfig string to the named cache file; nothing is applied to
          // the running Analytics object here.
          Common.saveStringToCacheFile("gasdkrmtcfg", ConfigUtil.getString(d, "jsonConfig"));
          break;
        case "setRevID":
          String revID = ConfigUtil.getString(d, "revID");
          String initialPlatform = ConfigUtil.getString(d, "initialPlatform");
          // A missing synced key counts as true.
          boolean synced = ConfigUtil.getBoolean(d, "synced", true);
          mAnalytics.internal_setRevID(revID, initialPlatform, synced);
          break;
        case "logMissionStarted":
          mAnalytics.logMissionStarted(
              ConfigUtil.getString(d, "missionID"),
              ConfigUtil.getString(d, "missionType"),
              ConfigUtil.getString(d, "missionTier"),
              ConfigUtil.getLong(d, "hc"),
              ConfigUtil.getLong(d, "sc"),
              ConfigUtil.getLong(d, "cumulativeSeconds"),
              ConfigUtil.getMap(d, "data"));
          break;
        case "logMissionFinished":
          String failureReason = ConfigUtil.getString(d, "failure");
          // A non-empty failure string selects the failed log with that reason first. Example:
          // failure "timeout" logs a failure, while an absent, null or empty failure logs a
          // completion with the same mission fields.
          boolean isFailure = !TextUtils.isEmpty(failureReason);
          if (isFailure) {
            mAnalytics.logMissionFailed(
                failureReason,
                ConfigUtil.getString(d, "missionID"),
                ConfigUtil.getString(d, "missionType"),
                ConfigUtil.getString(d, "missionTier"),
                ConfigUtil.getLong(d, "hc"),
                ConfigUtil.getLong(d, "sc"),
                ConfigUtil.getLong(d, "cumulativeSeconds"), ConfigUtil.getMap(d, "data")
            );
          } else {
            mAnalytics.logMissionCompleted(
                ConfigUtil.getString(d, "missionID"),
                ConfigUtil.getString(d, "missionType"),
                ConfigUtil.getString(d, "missionTier"),
                ConfigUtil.getLong(d, "hc"),
                ConfigUtil.getLong(d, "sc"),
                ConfigUtil.getLong(d, "cumulativeSeconds"), ConfigUtil.getMap(d, "data")
            );
          }
          break;
        case "logCurrencySource":
          // Amount and the mission counters are read as longs. The source and sourceType keys here
          // correspond to item and itemCategory in the sink case below.
          mAnalytics.logCurrencySource(
              ConfigUtil.getLong(d, "amount"),
              ConfigUtil.getString(d, "currency"),
              ConfigUtil.getString(d, "source"),
              ConfigUtil.getString(d, "sourceType"),
              ConfigUtil.getString(d, "missionID"),
              ConfigUtil.getString(d, "missionType"),
              ConfigUtil.getString(d, "missionTier"),
              ConfigUtil.getLong(d, "hc"),
              ConfigUtil.getLong(d, "sc"),
              ConfigUtil.getLong(d, "cumulativeSeconds"), ConfigUtil.getMap(d, "data")
          );
          break;
        case "logCurrencySink":
          mAnalytics.logCurrencySink(
              ConfigUtil.getLong(d, "amount"),
              ConfigUtil.getString(d, "currency"),
              ConfigUtil.getString(d, "item"),
              ConfigUtil.getString(d, "itemCategory"),
              ConfigUtil.getString(d, "missionID"),
              ConfigUtil.getString(d, "missionType"),
              ConfigUtil.getString(d, "missionTier"),
              ConfigUtil.getLong(d, "hc"),
              ConfigUtil.getLong(d, "sc"),
              ConfigUtil.getLong(d, "cumulativeSeconds"), ConfigUtil.getMap(d, "data"));
          break;
        case "logInAppPurchaseInUSD":
          // The price is read as a double in US dollars per the method name; the other fields
          // follow the mission pattern used above.
          mAnalytics.logInAppPurchaseInUsd(
              ConfigUtil.getDouble(d, "price"),
              ConfigUtil.getString(d, "sku"),
              ConfigUtil.getString(d, "missionID"),
              ConfigUtil.getString(d, "missionType"),
              ConfigUtil.getString(d, "missionTier"),
              ConfigUtil.getLong(d, "hc"),
              ConfigUtil.getLong(d, "sc"),
              ConfigUtil.getLong(d, "cumulativeSeconds"), ConfigUtil.getMap(d, "data"));
          break;
        case "logAdvertisementShown":
          AnalyticsHelper.logAdvertisementShown(
              mAnalytics,
              ConfigUtil.getString(d, "game_placement"),
              ConfigUtil.getString(d, "network"),
              ConfigUtil.getString(d, "ad_type"),
              ConfigUtil.getDouble(d, "pub_rev"),
              ConfigUtil.getMap(d, "data")
          );
          break;
        case "logAdvertisementOpportunity":
          AnalyticsHelper.logAdvertisementOpportunity(
              mAnalytics,
              ConfigUtil.getString(d, "game_placement"),
              ConfigUtil.getString(d, "reward_item"),
              ConfigUtil.getLong(d, "reward_amount"),
              ConfigUtil.getBoolean(d, "missed"),
              ConfigUtil.getMap(d, "data")
          );
          break;
        case "logAdvertisementShowAttempt":
          AnalyticsHelper.logAdvertisementShowAttempt(
              mAnalytics,
              ConfigUtil.getString(d, "game_placement"),
              ConfigUtil.getString(d, "network"),
              ConfigUtil.getString(d, "ad_type"),
              ConfigUtil.getMap(d, "data")
          );
          break;
        case "logAdvertisementClicked":
          AnalyticsHelper.logAdvertisementClicked(
              mAnalytics,
              ConfigUtil.getString(d, "game_placement"),
              ConfigUtil.getString(d, "network"),
              ConfigUtil.getString(d, "ad_type"),
              ConfigUtil.getMap(d, "data")
          );
          break;
        case "setUserConsentAttributes":
          // Values must equal the string "true" exactly; "True", "1" or a boolean payload value is
          // read as false. If either flag is true, targeted marketing is forced off; otherwise
          // nothing is changed, so this case never turns it back on.
          String teenValue = ConfigUtil.getString(d, "teen", "false");
          String underAgeValue = ConfigUtil.getString(d, "underAge", "false");
          boolean isTeen = teenValue.equals("true");
          boolean isUnderAge = underAgeValue.equals("true");
          if (isUnderAge || isTeen) {
            mAnalytics.shortcircuitEATargetedMarketingOff();
          }
          break;
        case "logAdvertisementLoaded":
          AnalyticsHelper.logAdvertisementLoaded(
              mAnalytics,
              ConfigUtil.getString(d, "game_placement"),
              ConfigUtil.getString(d, "network"),
              ConfigUtil.getBoolean(d, "success", true),
              ConfigUtil.getString(d, "ad_type"),
              ConfigUtil.getString(d, "errorCode"),
              ConfigUtil.getMap(d, "data")
          );
          break;
        case "logAdvertisementDismissed":
          AnalyticsHelper.logAdvertisementDismissed(
              mAnalytics,
              ConfigUtil.getString(d, "game_placement"),
              ConfigUtil.getString(d, "network"),
              ConfigUtil.getString(d, "ad_type"),
              ConfigUtil.getMap(d, "data")
          );
          break;
        case "logCrossPromoShown":
          AnalyticsHelper.logCrossPromoShown(
              mAnalytics,
              ConfigUtil.getString(d, "placementName"),
              ConfigUtil.getMap(d, "data")
          );
          break;
        case "logCrossPromoClicked":
          AnalyticsHelper.logCrossPromoClicked(
              mAnalytics,
              ConfigUtil.getString(d, "placementName"),
              ConfigUtil.getMap(d, "data")
          );
          break;
        case "logCrossPromoBlocked":
          // This action uses different key names (adType, placement) and reads its extra map from
          // "extra" rather than "data". The placement is passed before the ad type.
          String adType = ConfigUtil.getString(d, "adType");
          String xpPlacement = ConfigUtil.getString(d, "placement");
          AnalyticsHelper.logCrossPromoBlocked(
              mAnalytics,
              xpPlacement,
              adType,
              ConfigUtil.getMap(d, "extra")
          );
          break;
        case "logInAppPurchaseEvent":
          // The event body is read from the "event" key, not "data".
          String eventName = ConfigUtil.getString(d, "name");
          AnalyticsHelper.logInAppPurchaseEvent(
              mAnalytics,
              eventName,
              ConfigUtil.getMap(d, "event"));
          break;
        case "updatePPSValue":
        case "updateDPSValue":
          // Both actions share this branch; the action name alone sets the flag, so updatePPSValue
          // passes false and updateDPSValue passes true with the same fields.
          boolean isDPS = event.action.equals("updateDPSValue");
          String field = ConfigUtil.getString(d, "field");
          String mapKey = ConfigUtil.getString(d, "mapKey");
          String type = ConfigUtil.getString(d, "type");
          String val = ConfigUtil.getString(d, "val");
          String agg = ConfigUtil.getString(d, "agg");
          String requestId = ConfigUtil.getString(d, "requestId");
          String userId = ConfigUtil.getString(d, "userID");
          mAnalytics.internal_updatePSValue(
              userId,
              isDPS,
              field,
              mapKey,
              type,
              val,
              agg,
              requestId);
          break;
        case "setEATargetedMarketing":
          // Example: an absent key gives true, while "false" or any other value, including "TRUE",
          // gives false.
          boolean eaTargetedMarketing = ConfigUtil.getString(d, "eaTargetedMarketing", "true").equals("true");
          mAnalytics.setEATargetedMarketing(eaTargetedMarketing);
          break;
        case "logTutorialStepCompleted":
          // The third argument is passed as null because the payload has no field for it.
          mAnalytics.logTutorialStepCompleted(
              ConfigUtil.getString(d, "stepName"),
              ConfigUtil.getLong(d, "stepNumber"),
              null,
              ConfigUtil.getLong(d, "cumulativeSeconds"),
              ConfigUtil.getMap(d, "data"));
          break;
        default:
          // Any unrecognised action on the SDK channel throws back into the bus dispatch instead
          // of being silently dropped.
          throw new UnsupportedOperationException();
      }
    } else if (CHANNEL_LIFECYCLE.equals(event.channel)) {
      // Pause and resume are forwarded as is. Destroy here calls the same mAnalytics.destroy as
      // the SDK channel's destroy action, and other lifecycle actions are ignored.
      switch (event.action) {
        case "pause":
          mAnalytics.onPause();
          break;
        case "resume":
          mAnalytics.onResume();
          break;
        case "destroy":
          mAnalytics.destroy();
          break;
      }
    } else if (CHANNEL_GLOBAL_SDK.equals(event.channel)) {
      switch (event.action) {
        case "setUserID":
          setUserIdentifier(d);
          break;
      }
    }
  }

  @SuppressWarnings("NullableProblems")
  private void publishAnalyticsDeviceId(String id, String source) {
    Map<String, Object> extra = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(extra, "id", id);
    CollectionUtil.putIfNotEmpty(extra, "source", source);
    mEventBus.publish(
        mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT, "analyticsDeviceID", null, extra));
    StringStore.set(StringStore.Key.ANALYTICS_ID, id);
  }

  private void publishRevenueId(String id) {
    // singletonMap accepts a null id, so the key is present even when the value is null; the map
    // is immutable. The revenue id is also stored for later reads.
    Map<String, Object> extra = Collections.singletonMap("id", id);
    mEventBus.publish(
        mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT, "revenueID", null, extra));
    StringStore.set(StringStore.Key.REV_ID, id);
  }

  /**
   * Advertising id, like the Android and app set ids below, is only published and not written to
   * StringStore.
   */
  private void publishGAID(String id) {
    Map<String, Object> extra = Collections.singletonMap("id", id);
    mEventBus.publish(
        mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT, "advertisingID", null, extra));
  }

  private void publishAndroidId(String androidId) {
    Map<String, Object> extra = Collections.singletonMap("id", androidId);
    mEventBus.publish(
        mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT, "androidID", null, extra));
  }

  private void publishAppSetId(String appSetId) {
    Map<String, Object> extra = Collections.singletonMap("id", appSetId);
    mEventBus.publish(
        mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT, "appSetId", null, extra));
  }

  /**
   * Records the id as the previous session after publishing, which lets onUpdateSessionId skip it
   * later. A getSessionID request reaches here directly and republishes even when the id has not
   * changed.
   */
  private void publishSessionId(String id) {
    Map<String, Object> extra = Collections.singletonMap("id", id);
    mEventBus.publish(
        mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT, "sessionID", null, extra));
    StringStore.set(StringStore.Key.SESSION_ID, id);
    mPreviousSessionID = id;
  }

  @Override
  public void onUpdateSessionId() {
    String sessionID = mAnalytics.getSessionIdentifier();
    // Example: previous "" and current "abc" publishes; a second call with "abc" does nothing; a
    // null or empty id is never published and leaves the previous id unchanged.
    if (sessionID != null && sessionID.length() > 0 && !sessionID.equals(mPreviousSessionID)) {
      publishSessionId(mAnalytics.getSessionIdentifier());
    }
  }

  @Override
  public void internalTargetedAdsChanged(boolean enabled) {
    // The payload is empty; the on or off state is carried only by the action name.
    Map<String, Object> extra = CollectionUtil.createMap();
    mEventBus.publish(mToken,
        new GluEventBus.Event(CHANNEL_SDK_EVT
            , enabled ? "internalTargetedAdsOn" : "internalTargetedAdsOff", null, extra));
  }

  @Override
  public void setPushToken(String pushToken) {
    // Publishes the token at once; it is not stored on this handler.
    publishPushToken(pushToken);
  }

  private void setUserIdentifier(Map<String, Object> d) {
    // Reads the id from the "id" key; both the SDK and global channel requests use this key.
    mAnalytics.setUserIdentifier(ConfigUtil.getString(d, "id"));
  }

  private void publishPushToken(String pushToken) {
    Map<String, Object> extra = CollectionUtil.createMap();
    // A mutable map is used so a null token is still sent under the pushToken key.
    extra.put("pushToken", pushToken);
    mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "publishPushToken", null, extra));
  }
}
