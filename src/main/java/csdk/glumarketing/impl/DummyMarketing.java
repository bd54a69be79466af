/*
 * Implements both marketing interfaces with no effect: every setter, logger and lifecycle hook
 * returns at once, queries answer null or zero, and OTP requests are refused straight back to the
 * caller. It can sit in the handler map wherever a working backend is not wanted, because
 * MarketingHandler can call any of its methods without a null check or a side effect.
 */
package csdk.glumarketing.impl;

import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.OTPCallback;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;

import java.util.Map;

/**
 * Keeps no state, so one instance accepts calls in any order, before or after init, and a repeated
 * init changes nothing.
 */
public class DummyMarketing implements IMarketing, IMarketingInternal {

    @Override
    public void requestContentCardsRefresh() {

    }

    @Override
    public void showContentCards(String placementId) {

    }

    @Override
    public void setEmail(String email) {

    }

    @Override
    public void setAlias(String alias, String label) {

    }

    @Override
    public void setSubscriptionStatus(String channel, String subscriptionStatus) {

    }

    @Override
    public void setUserSocialData(Map<String, Object> payload, String source) {

    }

    @Override
    public void setUserAttribute(String key, String value) {

    }

    @Override
    public void setUserAttribute(String key, Long value) {

    }

    @Override
    public void setUserAttribute(String key, Double value) {

    }

    @Override
    public void setUserAttribute(String key, Boolean value) {

    }

    @Override
    public void setUserAttribute(String key, String[] value) {

    }

    @Override
    public void setUserID(String userId) {

    }

    @Override
    public void setDeviceID(String deviceId) {

    }

    @Override
    public ICrossPromoLogic crossPromoLogic(String placement) {
        // Callers get null rather than a logic object, so any code that uses the result has to
        // test for null first.
        return null;
    }

    @Override
    public void init(IMarketingInternalCallback callback) {

    }

    @Override
    public void setMarketingListener(IMarketingListener listener) {

    }

    @Override
    public void onDeepLinkEventReceived(String url) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public long getContentCardUnviewedCount() {
        // Reports no unviewed cards because there is no card store behind this class.
        return 0;
    }

    @Override
    public void onApplicationPause() {

    }

    @Override
    public void onApplicationResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void flushData() {

    }

    @Override
    public void logEvent(String eventName, Map<String, Object> eventDetails) {

    }

    @Override
    public void logInAppPurchaseInUsd(String productId, Double amount, Map<String, Object> eventDetails) {

    }

    @Override
    public void triggerOTP(String email, String playerId, OTPCallback callback) {
        // Answers synchronously on the calling thread with false and a fixed message; with a null
        // callback the request is simply dropped.
        if (callback != null) callback.onResult(false, "Not supported");
    }

    @Override
    public void validateOTP(String email, String playerId, String code, OTPCallback callback) {
        // Refuses in the same synchronous way as triggerOTP, without ever reading the code
        // argument.
        if (callback != null) callback.onResult(false, "Not supported");
    }
}
