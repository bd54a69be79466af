/*
 * Static bridge methods that Unity calls with only strings and primitives, each forwarding to one
 * call on an IMarketing or ICrossPromoLogic. JSON parameter strings are turned into maps or
 * arrays, and primitive values are boxed. Cross-promo calls accept a null target and do nothing or
 * return a fallback.
 */
package csdk.glumarketing.unity;

import android.text.TextUtils;

import csdk.glumarketing.ICrossPromoLogic;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.OTPCallback;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.JsonUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * For methods that use primitive types we don't allow nulls.
 * For most methods that involve string parameters, we transform empty string into null.
 */
public class UnityMarshallingUtil {

    /* IMarketing */

    public static void logEvent(IMarketing marketing,
                                String eventName,
                                String parameters) {
        // Parameters go through toMap, so null or "" gives a null map and malformed JSON throws an
        // unchecked exception.
        marketing.logEvent(Common.emptyToNull(eventName), toMap(parameters));
    }

    public static void logInAppPurchaseInUsd(IMarketing marketing,
                                             String purchaseId,
                                             double totalUsd,
                                             String parameters) {
        marketing.logInAppPurchaseInUsd(
                Common.emptyToNull(purchaseId), totalUsd, toMap(parameters));
    }

    /**
     * Alias and label are passed unchanged, so empty strings reach setAlias as they are, unlike
     * the converted names elsewhere.
     */
    public static void setAlias(IMarketing marketing,
                                String alias, String label) {
        marketing.setAlias(alias, label);
    }

    public static void setEmail(IMarketing marketing,
                                String email) {
        // The email is not mapped from empty to null here, unlike in triggerOTP and validateOTP.
        marketing.setEmail(email);
    }

    public static void setSubscriptionStatus(IMarketing marketing,
                                             String subscriptionChannel,
                                             String subscriptionStatus) {
        // Both strings are passed unchanged.
        marketing.setSubscriptionStatus(subscriptionChannel, subscriptionStatus);
    }

    public static void setUserAttribute(IMarketing marketing,
                                        String name,
                                        String val) {
        marketing.setUserAttribute(Common.emptyToNull(name), Common.emptyToNull(val));
    }

    public static void setUserAttribute(IMarketing marketing,
                                        String name,
                                        long val) {
        // The value is boxed; a primitive cannot be empty, so only the name is mapped to null.
        marketing.setUserAttribute(Common.emptyToNull(name), Long.valueOf(val));
    }

    public static void setUserAttribute(IMarketing marketing,
                                        String name,
                                        double val) {
        marketing.setUserAttribute(Common.emptyToNull(name), Double.valueOf(val));
    }

    public static void setUserAttribute(IMarketing marketing,
                                        String name,
                                        boolean val) {
        marketing.setUserAttribute(Common.emptyToNull(name), Boolean.valueOf(val));
    }

    public static void setUserAttributeArray(IMarketing marketing,
                                             String name,
                                             String strJsonArray) {
        // If JsonUtil.toList gives null, a null array is passed on.
        List<Object> values = JsonUtil.toList(strJsonArray);
        String[] valueArray;
        if (values != null) {
            valueArray = new String[values.size()];
            // The array is sized to the list, so toArray fills it in place; an element that is not
            // a String, such as a number in [1, 2], makes toArray throw ArrayStoreException.
            values.toArray(valueArray);
        } else {
            valueArray = null;
        }
        marketing.setUserAttribute(Common.emptyToNull(name), valueArray);
    }

    public static void setUserID(IMarketing marketing,
                                 String userID) {
        marketing.setUserID(Common.emptyToNull(userID));
    }

    public static void setUserSocialData(IMarketing marketing,
                                         String userJsonObj,
                                         String network) {
        // The network string is passed unchanged; only the user JSON is parsed.
        marketing.setUserSocialData(toMap(userJsonObj), network);
    }

    public static void showContentCards(IMarketing marketing,
                                        String placementId) {
        // The placementId is not converted, so an empty string is passed as it is.
        marketing.showContentCards(placementId);
    }

    public static void requestContentCardsRefresh(IMarketing marketing) {
        marketing.requestContentCardsRefresh();
    }

    public static long getContentCardUnviewedCount(IMarketing marketing) {
        return marketing.getContentCardUnviewedCount();
    }

    public static void triggerOTP(IMarketing marketing,
                                  String email,
                                  String playerId,
                                  OTPCallback callback) {
        // Empty email or playerId become null; the callback is handed over as is.
        marketing.triggerOTP(Common.emptyToNull(email), Common.emptyToNull(playerId), callback);
    }

    public static void validateOTP(IMarketing marketing,
                                   String email,
                                   String playerId,
                                   String code,
                                   OTPCallback callback) {
        marketing.validateOTP(Common.emptyToNull(email), Common.emptyToNull(playerId), Common.emptyToNull(code), callback);
    }

    /* ICrossPromoLogic */

    public static void logImpression(ICrossPromoLogic crossPromo) {
        // A null crossPromo makes this a no-op.
        if (crossPromo != null) {
            crossPromo.logImpression();
        }
    }

    public static void handleClick(ICrossPromoLogic crossPromo,
                                   String action) {
        if (crossPromo != null) {
            crossPromo.handleClick(action);
        }
    }

    public static String dynamicLink(ICrossPromoLogic crossPromo,
                                     String link) {
        // Without a cross-promo object the result is "" rather than null.
        return crossPromo != null ? crossPromo.dynamicLink(link) : "";
    }

    /**
     * Returns null for null or "" and otherwise the parsed object. Common.propagate throws by
     * itself, so the throw statement only gives the catch branch an exit.
     */
    private static Map<String, Object> toMap(String jsonObj) {
        if (TextUtils.isEmpty(jsonObj)) {
            return null;
        }
        try {
            return JsonUtil.parseJsonObject(jsonObj);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }
}
