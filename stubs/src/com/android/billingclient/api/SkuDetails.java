// Stand-in for Google Play Billing (com.android.billingclient:billing 5.x), a billing service: called members only.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store describes it, read from its JSON. */
public class SkuDetails {
    private final String mJson;
    private final JSONObject mParsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mParsed = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return mParsed.optString("productId"); }
    public String getType() { return mParsed.optString("type"); }
    public String getTitle() { return mParsed.optString("title"); }
    public String getDescription() { return mParsed.optString("description"); }
    public String getPrice() { return mParsed.optString("price"); }
    public String getPriceCurrencyCode() { return mParsed.optString("price_currency_code"); }
    public long getOriginalPriceAmountMicros() { return mParsed.optLong("original_price_micros", mParsed.optLong("price_amount_micros")); }
    public long getIntroductoryPriceAmountMicros() { return mParsed.optLong("introductoryPriceAmountMicros"); }
    public String getIntroductoryPrice() { return mParsed.optString("introductoryPrice"); }
    public String getIntroductoryPricePeriod() { return mParsed.optString("introductoryPricePeriod"); }
    public int getIntroductoryPriceCycles() { return mParsed.optInt("introductoryPriceCycles"); }
    public String getSubscriptionPeriod() { return mParsed.optString("subscriptionPeriod"); }
    public String getFreeTrialPeriod() { return mParsed.optString("freeTrialPeriod"); }

    /**
     * There is no equals or hashCode here, so two SkuDetails made from the same JSON are not
     * equal; the library's class compares them by that JSON.
     */
    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
