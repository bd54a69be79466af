/*
 * Backend that forwards only scalar user attributes to the shared internal callback, each turned
 * into a string and tagged with a type name: string, int, float or bool. Certain keys are filtered
 * out, depending on the type, before forwarding. Every other call does nothing, OTP requests are
 * refused at once, and queries return null or zero. init must run before any attribute is
 * forwarded, because forwarding calls the stored callback.
 */
package csdk.glumarketing.impl;

import android.text.TextUtils;

import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.OTPCallback;
import csdk.glumarketing.eventbus.IMarketingInternalCallback;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.Map;

public class PenguinImpl implements IMarketing, IMarketingInternal {

    /**
     * Set only in init and null until then.
     */
    private IMarketingInternalCallback mCallback;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    @Override
    public void init(IMarketingInternalCallback callback) {
        mCallback = callback;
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
    public void logEvent(String eventName, Map<String,Object> eventDetails) {


    }
    @Override
    public void logInAppPurchaseInUsd(String productId, Double amount, Map<String,Object> eventDetails) {


    }

    @Override
    public void setAlias(String alias, String label) {


    }

    @Override
    public void setEmail(String email) {


    }

    @Override
    public void setUserSocialData(Map<String, Object> payload, String source) {


    }

    @Override
    public void setSubscriptionStatus(String channel, String subscriptionStatus) {


    }

    @Override
    public void setUserAttribute(String key, String value) {
        // These two keys are never forwarded; TextUtils.equals treats a null key as unequal to
        // both, so a null key passes through.
        if (!TextUtils.equals(key, "GluAnalyticsID") && !TextUtils.equals(key, "RevID")) {
            mLog.d("PENGUIN", "SET", "ATTRIBUTE", "key", key, "value", value);
            mCallback.onSetUserAttribute(key, value, "string");
        }
    }
    @Override
    public void setUserAttribute(String key, Long value) {

        // Dropped before logging, unlike the bool filter, so this key leaves no log line.
        if(TextUtils.equals(key, "month_of_birth")){
            return;
        }

        mLog.d("PENGUIN", "SET", "ATTRIBUTE", "key", key, "value", value);
        // String.valueOf gives "42" for 42L and "null" for a null Long, which is still forwarded
        // with type int.
        mCallback.onSetUserAttribute(key, String.valueOf(value),"int");
    }
    
    @Override
    public void setUserAttribute(String key, Double value) {
        mLog.d("PENGUIN", "SET", "ATTRIBUTE", "key", key, "value", value);
        // There is no key filter for doubles, so 1.5 is sent as "1.5" with type float.
        mCallback.onSetUserAttribute(key, String.valueOf(value),"float");
    }

    @Override
    public void setUserAttribute(String key, Boolean value) {
        // Logged before the filter, so the four skipped keys still appear in the debug log.
        mLog.d("PENGUIN", "SET", "ATTRIBUTE", "key", key, "value", value);

        if (!TextUtils.equals(key, "hasConsent") && !TextUtils.equals(key, "underAgeUser") && !TextUtils.equals(key, "teen") && !TextUtils.equals(key, "internalTargetedAds")) {
            mCallback.onSetUserAttribute(key, String.valueOf(value), "bool");
        }
    }

    /**
     * Array attributes are dropped here and nothing reaches the callback.
     */
    @Override
    public void setUserAttribute(String key, String value[]) {


    }

    @Override
    public void setUserID(String userId) {


    }

    @Override
    public void requestContentCardsRefresh() {


    }

    @Override
    public void showContentCards(String placementId) {

    }
    
    @Override
    public void setDeviceID(String deviceId) {


    }

    @Override
    public void triggerOTP(String email, String playerId, OTPCallback callback) {
        // Refused synchronously with false; a null callback is simply skipped.
        if (callback != null) callback.onResult(false, "Not supported");
    }

    @Override
    public void validateOTP(String email, String playerId, String code, OTPCallback callback) {
        if (callback != null) callback.onResult(false, "Not supported");
    }

    @Override
    public long getContentCardUnviewedCount() {
        return 0;
    }

    @Override
    public ICrossPromoLogic crossPromoLogic(String placement) {
        return null;
    }

}
