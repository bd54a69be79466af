// Stand-in for Google Play Billing (com.android.billingclient:billing 5.x), a billing service: called members only.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
