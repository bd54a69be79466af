package csdk.gluiap.googlev3;

import com.android.billingclient.api.BillingResult;

public class BillingUtils {
    /** The result as text, e.g. "responseCode=4 debugMessage=Item unavailable". */
    public static String getBillingResult(BillingResult result) {
        return "responseCode=" + result.getResponseCode() + " debugMessage=" + result.getDebugMessage();
    }
}
