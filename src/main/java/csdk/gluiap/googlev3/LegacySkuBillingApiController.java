/*
 * Wraps the Play Billing SKU-based API so that it can look up products and prepare purchase and
 * subscription-change requests. queryProductCatalog sends two asynchronous detail queries, one for
 * one-time items and one for subscriptions. It then blocks on the shared signal until both
 * callbacks have reported. Each returned SkuDetails is cached by SKU and converted to an
 * InAppPurchaseProduct, which goes into the caller-supplied product map and into the returned
 * list. createBillingFlowParams reads that cache, so a product must be found by a catalog query
 * before it can be bought.
 */
package csdk.gluiap.googlev3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.glumarketing.util.Common;
import csdk.gluiap.util.Signal;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The legacy SKU implementation of {@link BillingApiController}.
 */
public class LegacySkuBillingApiController implements BillingApiController {

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    /**
     * Shared with the query callbacks: it is armed per catalog query, released by each callback
     * and awaited by the querying thread.
     */
    private final Signal mSignal;

    /**
     * A map of SKUs that this class has in its possession.
     */
    private final Map<String, SkuDetails> mAvailableSkus;

    /**
     * A map of product IDs to {@link InAppPurchaseProduct} to maintain lists of
     * available products.
     */
    private final Map<String, InAppPurchaseProduct> mAvailableProducts;

    /**
     * The product map comes from the caller and is written to here, so products found by a query
     * are visible to its owner. The SKU cache starts empty and is concurrent because store
     * callbacks write to it.
     */
    public LegacySkuBillingApiController(Signal signal,
                                         Map<String, InAppPurchaseProduct> availableProducts) {
        mSignal = signal;
        mAvailableProducts = availableProducts;
        mAvailableSkus = new ConcurrentHashMap<>();
    }

    @NonNull
    @Override
    public List<InAppPurchaseProduct> queryProductCatalog(@NonNull BillingClient client,
                                                          @NonNull List<String> productIds)
            throws Exception {
        final List<InAppPurchaseProduct> products = new ArrayList<>();

        // Fetch for iAP skus. Product ids will be considered as SKUs.
        String[] skuTypes = { BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS };
        // The count of two matches the two callbacks. Each callback releases exactly once,
        // whatever its response code, so await returns only after both have reported.
        mSignal.create(skuTypes.length); // one release expected per SKU type

        for (String skuType : skuTypes) {
            // The same product ID list is sent under each type, and results from both queries are
            // collected into one list.
            final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(productIds)
                    .setType(skuType)
                    .build();

            client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                 @Nullable List<SkuDetails> skuDetails) {

                    int responseCode = billingResult.getResponseCode();

                    // On any other response code, this callback adds no products.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails skuDetail : skuDetails) {
                            mLog.d("QUERY.PRODUCT.CATALOG", "skuDetails", skuDetail);
                            String productSku = skuDetail.getSku();
                            // Cached so that createBillingFlowParams can later pass the store's
                            // own SkuDetails object into the billing flow.
                            mAvailableSkus.put(productSku, skuDetail);

                            InAppPurchaseProduct.Subscription subscription = null;
                            if (BillingClient.SkuType.SUBS.equals(skuDetail.getType())){

                                // not all subscription varieties will have a trial period or intro offer
                                // handle nulls
                                Double introductoryPriceAmount = null;
                                // Zero micros is treated as having no intro offer, so the amount
                                // stays null. For example, 990000 micros becomes 0.99.
                                if (skuDetail.getIntroductoryPriceAmountMicros() != 0)
                                    introductoryPriceAmount = (double) skuDetail.getIntroductoryPriceAmountMicros()* 1.0e-6;

                                subscription = new InAppPurchaseProduct.Subscription(
                                        skuDetail.getSubscriptionPeriod(),
                                        skuDetail.getFreeTrialPeriod(),

                                        introductoryPriceAmount,
                                        skuDetail.getIntroductoryPrice(),
                                        skuDetail.getIntroductoryPricePeriod(),
                                        skuDetail.getIntroductoryPriceCycles()
                                );
                            }
                            InAppPurchaseProduct product = new InAppPurchaseProduct(
                                    productSku,
                                    skuDetail.getTitle(),
                                    skuDetail.getDescription(),
                                    skuDetail.getType(),
                                    getProductPrice(skuDetail),
                                    skuDetail.getPrice(),
                                    skuDetail.getPriceCurrencyCode(),
                                    subscription
                            );

                            mLog.d("QUERY.PRODUCT.CATALOG", "product", product);

                            // Puts the product into the caller's map, overwriting any earlier
                            // entry for the same SKU.
                            mAvailableProducts.put(productSku, product);
                            products.add(product);
                        }
                    }

                    Exception exception = null;
                    // We handle BillingClient.BillingResponseCode.BILLING_UNAVAILABLE as a special case
                    if (responseCode != BillingClient.BillingResponseCode.OK &&
                            responseCode != BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        exception = Common.createError("StoreError",
                                BillingUtils.getBillingResult(billingResult));
                    }
                    // Release has to run on every path. A callback that skipped it would leave
                    // await waiting.
                    mSignal.release(exception);
                }
            });
        }

        // block until both iAP and subscription products are fetched
        mSignal.await();
        // Once both callbacks are done, a recorded store error is thrown here. Products gathered
        // by the other query are then not returned.
        Exception error = mSignal.getError();
        if (error != null) throw error;
        return products;
    }

    @NonNull
    @Override
    public BillingFlowParams.Builder createBillingFlowParams(@NonNull InAppPurchaseProduct product) {
        // Yields null when the product's ID was not cached by an earlier catalog query.
        SkuDetails skuDetails = this.mAvailableSkus.get(product.productId);
        return BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
    }

    @NonNull
    @Override
    public BillingFlowParams.SubscriptionUpdateParams.Builder createSubscriptionUpdateParams(
            @NonNull IInAppPurchaseImpl.PurchasedItem item
    ) {
        // The item's transactionId is used as the purchase token of the subscription being
        // replaced.
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(item.transactionId);
    }

    @Nullable
    private Double getProductPrice(@NonNull SkuDetails skuDetails) {
        Double productPrice = null;
        try {
            // Micros are converted to currency units, so 4990000 becomes 4.99. Any Throwable is
            // logged with the SKU and display price, and the method returns null.
            productPrice = (double) skuDetails.getOriginalPriceAmountMicros() * 1.0e-6;
        } catch (Throwable e) {
            mLog.d("GET.PRODUCT.PRICE", skuDetails.getSku() + ": " + skuDetails.getPrice(),
                    e.getMessage());
        }
        return productPrice;
    }

    @NonNull
    @Override
    public List<String> getProductIds(@NonNull Purchase purchase) {
        // A purchase can carry several SKUs; the list is returned as the store gives it.
        return purchase.getSkus();
    }
}
