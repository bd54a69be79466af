// Stand-in for Google Play Billing (com.android.billingclient:billing 5.x), a billing service: called members only.
package com.android.billingclient.api;

/**
 * Carries only the SkuDetails to buy; Play Billing 5's build throws when no product details were
 * set.
 */
public final class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails mSkuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mSkuDetails);
        }
    }

    public static final class SubscriptionUpdateParams {
        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String mOldToken;

            public Builder setOldPurchaseToken(String purchaseToken) {
                mOldToken = purchaseToken;
                return this;
            }
        }
    }
}
