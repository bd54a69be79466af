/*
 * Builds a JSON request from one purchased item, posts it to the service and turns network
 * failures or negative answers into exceptions. On success it returns the request body itself,
 * which InAppPurchaseImpl then sends with the PURCHASED event.
 */
package csdk.gluiap.gvs;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.IPurchaseValidation;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.ConfigUtil;
import csdk.glumarketing.util.JsonUtil;
import csdk.glumarketing.util.NetworkResponse;
import csdk.glumarketing.util.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * Validates purchases with the validation service (GVS): POST {baseUrl}/gvs/v2/receipt/{store}
 * with the app's id, the store's receipt, the user and the receipt environment. A purchase passes
 * only on HTTP 200 with "success": true.
 */
public class InAppPurchaseValidation implements IPurchaseValidation {
    private final String mApplicationId;
    private final String mBaseUrl;
    private final String mStore;
    private final long mTimeoutMs;

    public InAppPurchaseValidation(String applicationId, String baseUrl, String subscriptionsBaseUrl, String store,
                                   long timeoutInSeconds) {
        mApplicationId = applicationId;
        mBaseUrl = baseUrl;
        // The service names Google's store "googleplay", as RevenueManager does.
        mStore = (Common.isNullOrEmpty(store) || store.equals("google")) ? "googleplay" : store;
        // The timeout is given in seconds and converted here, so 30 becomes 30000 ms.
        mTimeoutMs = timeoutInSeconds * 1000;
    }

    @Override
    public String validate(IInAppPurchaseImpl.PurchasedItem item) throws Exception {
        Map<String, Object> request = Common.createMap();
        request.put("applicationId", mApplicationId);
        request.put("receipt", item.data);
        request.put("userId", item.userId);
        // The receipt environment is read fresh from the store on each call rather than held in a
        // field.
        request.put("receiptEnvironment", StringStore.get(StringStore.Key.RECEIPT_ENVIRONMENT));
        String body = JsonUtil.toJson(request);

        NetworkResponse res = NetworkUtils.sendRequest("POST", new URL(mBaseUrl + "/gvs/v2/receipt/" + mStore),
                Collections.singletonMap("Content-Type", "application/json"), body, mTimeoutMs);
        if (res.throwable != null) {
            // String.valueOf keeps a throwable with a null message from failing here, and produces
            // the text "null" instead.
            throw Common.createError("NetworkError", String.valueOf(res.throwable.getMessage()));
        }
        // The body is parsed only for an HTTP 200 answer that has a body. Any other status sends
        // null to the success check.
        Map<String, Object> answer = res.code == HttpURLConnection.HTTP_OK && res.body != null
                ? JsonUtil.toMap(new String(res.body, "UTF-8")) : null;
        if (!ConfigUtil.getBoolean(answer, "success")) {
            throw Common.createError("ValidationError", "HTTP " + res.code + " "
                    + ConfigUtil.getString(answer, "errorCode") + " " + ConfigUtil.getString(answer, "errorDescription"));
        }
        return body;
    }
}
