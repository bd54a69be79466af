/*
 * Starts Singular in the constructor and turns app-tracking calls into Singular events and
 * revenue, push-token and user-id calls, each gated by its configuration flag and the shared
 * revenue test. IAP revenue takes two steps: internal_trackRevenue publishes a validation request
 * through the callback, and the handler that handleIAPEvents subscribes reports the validated
 * purchase to Singular and publishes its reporting status. Ad revenue from other SDKs arrives on
 * the same channel through handleAdRevenueEvents. Both handlers must be subscribed for those
 * events to reach Singular; destroy unsubscribes them and drops the callback.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Singular tracker. The track* flags (see the factory) switch on the tracking of ad, zero and
 * IAP revenue. IAP revenue is first sent out for validation (validateInAppPurchase) and reported to
 * Singular when inAppPurchaseValidated comes back on the Singular channel.
 */
public class GluSingular extends DummyAppTracking {
    /**
     * The channel both bus handlers listen on.
     */
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";

    private final List<Object> mEventExclusionList;
    private final boolean mSendRevID;
    private final String mNotificationService;
    private final boolean mTrackAdRevenue;
    private final boolean mTrackZeroRevenue;
    private final boolean mSendUserID;
    private final String mReceiptEnvironment;
    private final String mValidationEndpoint;
    private final boolean mTrackIapRevenue;
    private final boolean mReportRevenueInUSD;
    private IAppTrackingInternalCallback mCallback;
    private GluEventBus mEventBus;
    /**
     * Subscription tokens kept so destroy can unsubscribe the handlers.
     */
    private Object mAdRevenueToken;
    private Object mIapToken;

    public GluSingular(Activity activity, String apiKey, String apiSecret, boolean debug, boolean sendRevID,
                       String notificationService, List<Object> eventExclusionList, boolean trackAdRevenue,
                       boolean trackZeroRevenue, boolean sendUserID, String localId,
                       String iapValidationReceiptEnvironment, String iapValidationEndpoint, boolean trackIapRevenue,
                       boolean trackWebStoreRevenue, boolean trackOfferWallRevenue,
                       boolean reportRevenueInUSD, boolean useLimitedDataSharing, boolean passFbAppId,
                       boolean collectOAID) {
        mEventExclusionList = eventExclusionList;
        mSendRevID = sendRevID;
        mNotificationService = notificationService;
        mTrackAdRevenue = trackAdRevenue;
        mTrackZeroRevenue = trackZeroRevenue;
        mSendUserID = sendUserID;
        mReceiptEnvironment = iapValidationReceiptEnvironment;
        mValidationEndpoint = iapValidationEndpoint;
        mTrackIapRevenue = trackIapRevenue;
        mReportRevenueInUSD = reportRevenueInUSD;

        SingularConfig config = new SingularConfig(apiKey, apiSecret);
        // localId must not be null; an empty one leaves the custom user id unset.
        if (!localId.isEmpty()) {
            config.withCustomUserId(localId);
        }
        // Singular starts when the tracker is built, before init hands over the callback.
        Singular.init(activity, config);
    }

    @Override
    public void init(IAppTrackingInternalCallback callback) {
        mCallback = callback;
    }

    private boolean reportable(double revenue) {
        // Example: 0.99 is reported; 0 only with zero-revenue tracking on; -1 and NaN are never
        // reported.
        return revenue > 0 || (revenue == 0 && mTrackZeroRevenue);
    }

    @Override
    public void logEvent(String name) {
        if (mEventExclusionList == null || !mEventExclusionList.contains(name)) {
            Singular.event(name);
        }
    }

    @Override
    public void trackRevenueInUsd(String sku, double price, Map<String, Object> data) {
        // Gated only by the revenue test, not by the IAP flag.
        if (reportable(price)) {
            Singular.revenue("USD", price);
        }
    }

    @Override
    public void internal_trackRevenue(String sku, String currency, double localizedPrice, double price, Map<String, Object> data) {
        // Without a callback, for example before init or after destroy, no validation is requested
        // and so nothing is reported.
        if (!mTrackIapRevenue || mCallback == null) {
            return;
        }
        Map<String, Object> params = Common.createMap();
        // Copied first so the fixed keys below overwrite same-named keys in data.
        if (data != null) params.putAll(data);
        params.put("sku", sku);
        params.put("localizedCurrencyCode", currency);
        params.put("localizedPrice", localizedPrice);
        params.put("price", price);
        params.put("receiptEnvironment", mReceiptEnvironment);
        params.put("endpoint", mValidationEndpoint);
        mCallback.publishValidateInAppPurchase(params);
    }

    @Override
    public void internal_logAdRevenueInUSD(double revenue) {
        if (mTrackAdRevenue && reportable(revenue)) {
            // Reported with an empty ad platform, unlike the bus handler's reports, which carry
            // one.
            Singular.adRevenue(new SingularAdData("", "USD", revenue));
        }
    }

    @Override
    public void setPushToken(String token) {
        // Only an FCM notification service, in any letter case, passes the token on.
        if ("fcm".equalsIgnoreCase(mNotificationService)) {
            Singular.setFCMDeviceToken(token);
        }
    }

    @Override
    public void internal_SetRevID(String revID) {
        // RevID and user id both set Singular's custom user id, so whichever call comes last wins.
        if (mSendRevID) {
            Singular.setCustomUserId(revID);
        }
    }

    @Override
    public void internal_SetUserID(String userID) {
        if (mSendUserID) {
            Singular.setCustomUserId(userID);
        }
    }

    @Override
    public void onPause() {
        Singular.onActivityPaused();
    }

    @Override
    public void onResume() {
        Singular.onActivityResumed();
    }

    @Override
    public void destroy() {
        // Unsubscribes only when a handler has set the bus.
        if (mEventBus != null) {
            mEventBus.unsubscribe(mAdRevenueToken);
            mEventBus.unsubscribe(mIapToken);
        }
        mCallback = null;
    }

    /** Reports each singularAdRevenueReport {adPlatform, currency, revenue} as Singular ad revenue. */
    public void handleAdRevenueEvents(GluEventBus eventBus) {
        mEventBus = eventBus;
        mAdRevenueToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, "@csdk.gluAppTracking.singular.adRevenue",
                Collections.singletonList(CHANNEL_SINGULAR_EVT), (bus, token, id, evt) -> {
                    if ("singularAdRevenueReport".equals(evt.action)) {
                        // A missing revenue reads as 0, which is reported only with zero-revenue
                        // tracking on.
                        double revenue = ConfigUtil.getDouble(evt.data, "revenue", 0d);
                        if (reportable(revenue)) {
                            // adPlatform defaults to empty and currency to USD.
                            Singular.adRevenue(new SingularAdData(ConfigUtil.getString(evt.data, "adPlatform", ""),
                                    ConfigUtil.getString(evt.data, "currency", "USD"), revenue));
                        }
                    }
                });
    }

    /** Reports each inAppPurchaseValidated purchase to Singular, in USD when so configured. */
    public void handleIAPEvents(GluEventBus eventBus) {
        mEventBus = eventBus;
        mIapToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, "@csdk.gluAppTracking.singular.iap",
                Collections.singletonList(CHANNEL_SINGULAR_EVT), (bus, token, id, evt) -> {
                    if ("inAppPurchaseValidated".equals(evt.action)) {
                        double price = ConfigUtil.getDouble(evt.data, "price", 0d);
                        // An unreportable price sends neither revenue nor a reporting status.
                        if (!reportable(price)) {
                            return;
                        }
                        // Example: a purchase with price 0.99 and localizedPrice 0.89 in EUR
                        // reports USD 0.99 when USD reporting is on, else EUR 0.89; a missing
                        // localizedPrice falls back to price.
                        if (mReportRevenueInUSD) {
                            Singular.revenue("USD", price);
                        } else {
                            Singular.revenue(ConfigUtil.getString(evt.data, "localizedCurrencyCode"),
                                    ConfigUtil.getDouble(evt.data, "localizedPrice", price));
                        }
                        // The status goes out, marked reported, only once Singular has been given
                        // the revenue.
                        if (mCallback != null) {
                            Map<String, Object> status = Common.createMap();
                            status.put("sku", ConfigUtil.getString(evt.data, "sku"));
                            status.put("reported", true);
                            mCallback.publishRevenueReportingStatusUpdated(status);
                        }
                    }
                });
    }
}
