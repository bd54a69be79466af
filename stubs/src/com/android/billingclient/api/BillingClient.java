// Stand-in for Google Play Billing (com.android.billingclient:billing 5.x), a billing service: called members only.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A store that answers unpaid: its catalog is empty and every purchase flow ends USER_CANCELED,
 * unless a test's own call adds a product (addProduct) or approves a purchase (approvePurchase).
 * Answers come at once on the caller's thread. A query that finds none of its SKUs answers
 * ITEM_UNAVAILABLE.
 */
public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> sCatalog = new LinkedHashMap<>();
    private static final Set<String> sApproved = new HashSet<>();
    private static final List<Purchase> sOwned = new ArrayList<>();

    /** Test call: puts a product (SkuDetails JSON: productId, type, title, price, ...) in the catalog. */
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        sCatalog.put(details.getSku(), details);
    }

    /** Test call: the next purchase flow of this SKU is paid. */
    public static synchronized void approvePurchase(String sku) {
        sApproved.add(sku);
    }

    /** Test call: an empty catalog, nothing approved or owned. */
    public static synchronized void reset() {
        sCatalog.clear();
        sApproved.clear();
        sOwned.clear();
    }

    /**
     * The context is ignored; Play Billing uses it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * A no-op here, while Play Billing 5's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * No connection is kept: every call works before startConnection and after endConnection,
     * whereas Play Billing answers SERVICE_DISCONNECTED when not connected.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        boolean known = false;
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails details = sCatalog.get(sku);
                known |= details != null;
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        if (!known) {
            listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable"), null);
            return;
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No SkuDetails");
        }
        String sku = params.skuDetails.getSku();
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (sApproved.remove(sku)) {
                try {
                    JSONObject json = new JSONObject().put("productId", sku)
                            .put("orderId", "GPA." + UUID.randomUUID())
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("type", params.skuDetails.getType());
                    // The empty signature means these purchases carry no Play signature to verify.
                    purchase = new Purchase(json.toString(), "");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                sOwned.add(purchase);
            }
        }
        if (purchase != null) {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        } else {
            mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = false;
        synchronized (BillingClient.class) {
            for (int i = 0; i < sOwned.size() && !owned; i++) {
                if (sOwned.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    sOwned.remove(i);
                    owned = true;
                }
            }
        }
        listener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""),
                params.purchaseToken);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : sOwned) {
                if (skuType.equals(purchase.type())) {
                    owned.add(purchase);
                }
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned);
    }
}
