/*
 * Defines the operations each marketing backend offers: event and purchase logging, lifecycle
 * hooks, cross-promo lookup, content cards, user attributes and identifiers, subscription status,
 * and one-time-password flows. In the factory, PenguinImpl, PinpointImpl, DummyMarketing,
 * MarketingHandler and QueuingMarketing are all used as this type. Callers therefore see one
 * interface whether a service is active, disabled or still being built.
 */
package csdk.glumarketing;

import java.util.Map;

/**
 * The Marketing Service agnostic SDK interface
 */
public interface IMarketing {

    void logEvent(String eventType, Map<String, Object> data);

    void logInAppPurchaseInUsd(String productId, Double amount, Map<String, Object> data);

    void flushData();

    void onApplicationPause();

    void onApplicationResume();

    void onActivityPause();

    void onActivityResume();

    ICrossPromoLogic crossPromoLogic(String placementName);

    void onDestroy();

    void setMarketingListener(IMarketingListener listener);

    long getContentCardUnviewedCount();

    void requestContentCardsRefresh();

    void showContentCards(String location);

    // SetUserAttribute methods.
    void setUserAttribute(String key, String value);

    void setUserAttribute(String key, String[] value);

    void setUserAttribute(String key, Double value);

    void setUserAttribute(String key, Long value);

    void setUserAttribute(String key, Boolean value);

    // Setter methods.
    void setDeviceID(String deviceId);

    void setUserID(String userID);

    void setEmail(String email);

    void setAlias(String alias, String label);

    /*
     * Function to log event when a user opens a deep link.
     */
    void onDeepLinkEventReceived(String deepLink);

    void setUserSocialData(Map<String, Object> params, String type); // Sets Facebook and Twitter social details.

    /**
     * Consts lists the supported types email and pushNotification. It also lists the statuses
     * subscribed, unsubscribed, optedIn and optedOut.
     */
    void setSubscriptionStatus(String type, String status);

    void triggerOTP(String email, String playerId, OTPCallback callback);

    void validateOTP(String email, String playerId, String code, OTPCallback callback);
}
