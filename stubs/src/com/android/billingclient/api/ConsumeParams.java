// Stand-in for Google Play Billing (com.android.billingclient:billing 5.x), a billing service: called members only.
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String mToken;

        public Builder setPurchaseToken(String purchaseToken) {
            mToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(mToken);
        }
    }
}
