// Stand-in for the Amazon Appstore SDK 3.x (in-app purchasing), a billing service: called members only.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Amazon SDK's receipt, isCanceled here always returns false, so no receipt ever reads
 * as canceled.
 */
public final class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mType;

    public Receipt(String receiptId, String sku, ProductType type) {
        mReceiptId = receiptId;
        mSku = sku;
        mType = type;
    }

    public String getReceiptId() { return mReceiptId; }
    public String getSku() { return mSku; }
    public ProductType getProductType() { return mType; }
    public boolean isCanceled() { return false; }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", mReceiptId).put("sku", mSku).put("itemType", mType.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
