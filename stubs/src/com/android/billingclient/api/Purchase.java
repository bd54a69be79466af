// Stand-in for Google Play Billing (com.android.billingclient:billing 5.x), a billing service: called members only.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the JSON and its parse; the signature argument is ignored, unlike Play Billing's Purchase.
 */
public class Purchase {
    private final String mJson;
    private final JSONObject mParsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mJson = jsonPurchaseInfo;
        mParsed = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return mJson; }
    public String getPurchaseToken() { return mParsed.optString("purchaseToken"); }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(mParsed.optString("productId"));
        return skus;
    }

    String type() { return mParsed.optString("type"); }
}
