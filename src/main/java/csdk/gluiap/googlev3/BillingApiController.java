/*
 * Declares the store calls whose Play Billing form depends on the billing API generation, so that
 * GoogleIAPImpl can build queries, purchase flows and product ids without knowing which generation
 * is in use.
 */
package csdk.gluiap.googlev3;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;

import java.util.List;

/** The Play Billing calls that differ between billing API generations. */
public interface BillingApiController {
    /** Blocks until the store answered; throws the store's error. */
    @NonNull
    List<InAppPurchaseProduct> queryProductCatalog(@NonNull BillingClient client,
                                                   @NonNull List<String> productIds) throws Exception;

    /**
     * GoogleIAPImpl builds this builder and passes the result straight to launchBillingFlow for
     * the requested product.
     */
    @NonNull
    BillingFlowParams.Builder createBillingFlowParams(@NonNull InAppPurchaseProduct product);

    @NonNull
    BillingFlowParams.SubscriptionUpdateParams.Builder createSubscriptionUpdateParams(
            @NonNull IInAppPurchaseImpl.PurchasedItem item);

    /**
     * GoogleIAPImpl takes entry 0 of this list as the purchased item's product id.
     */
    @NonNull
    List<String> getProductIds(@NonNull Purchase purchase);
}
