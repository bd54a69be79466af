/*
 * Connects to Play Billing, answers catalog, purchase, consume and restore requests, and reports
 * each outcome to the listener given in init. Purchase results do not come back from
 * requestPurchase; they arrive later through onPurchasesUpdated. Products fetched through the
 * controller are kept in mAvailableProducts, which both this class and the controller hold, and
 * getProduct, isConsumable and the USD revenue price all read from it. init must run before any
 * other call, because every store call goes through mClient.
 */
package csdk.gluiap.googlev3;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.util.Signal;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The Google Play store back end, on Play Billing through LegacySkuBillingApiController. */
public class GoogleIAPImpl implements IInAppPurchaseImpl, PurchasesUpdatedListener {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    private Activity mActivity;
    private Listener mListener;
    private GluIAPEventHandler mEventHandler;
    private BillingClient mClient;
    private String mUserId;
    /**
     * Holds the last product sent to launchBillingFlow, because a failed onPurchasesUpdated
     * carries no purchase to name the product.
     */
    private String mPurchasingProductId;

    /**
     * This map is shared with the controller, and store callbacks may reach it from other threads,
     * so it is concurrent.
     */
    private final Map<String, InAppPurchaseProduct> mAvailableProducts = new ConcurrentHashMap<>();
    private final Signal mSignal = new Signal();
    /**
     * The controller gets the same Signal and map, so destroy() can end any wait on that signal.
     */
    private final BillingApiController mController = new LegacySkuBillingApiController(mSignal, mAvailableProducts);

    @Override
    public void setEventHandler(GluIAPEventHandler handler) {
        mEventHandler = handler;
    }

    @Override
    public void init(Activity activity, Listener listener) {
        mActivity = activity;
        mListener = listener;
        // setListener(this) sends every purchase update to onPurchasesUpdated.
        mClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    @Override
    public void destroy() {
        // Ends the connection and then destroys the signal, which wakes any thread still blocked
        // in await.
        mClient.endConnection();
        mSignal.destroy();
    }

    /**
     * Google needs no extra step when the game sets its listener.
     */
    @Override
    public void onGameSetListener() {
    }

    @Override
    public void setUserID(String userId) {
        mUserId = userId;
    }

    @Override
    public void connect() {
        // Connecting is asynchronous, and onConnected is called only for an OK result. A failed
        // setup or a later disconnect is only logged, and nothing here reconnects.
        mClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mLog.d("CONNECT", "result", BillingUtils.getBillingResult(billingResult));
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mListener.onConnected();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mLog.d("DISCONNECTED");
            }
        });
    }

    /**
     * Blocks the calling thread while the store answers. Prices are published to the event bus
     * before the listener hears of the products.
     */
    @Override
    public void queryProducts(List<String> productIds) {
        List<InAppPurchaseProduct> products;
        try {
            products = mController.queryProductCatalog(mClient, productIds);
        } catch (Exception e) {
            // On failure the listener gets a null list together with the exception.
            mListener.onQueryProducts(null, e);
            return;
        }
        if (mEventHandler != null) {
            for (InAppPurchaseProduct product : products) {
                mEventHandler.publishProductPrice(product.productId, product.priceString);
            }
        }
        mListener.onQueryProducts(products, null);
    }

    @Override
    public void requestPurchase(InAppPurchaseProduct product, boolean consumable) {
        mPurchasingProductId = product.productId;
        // This only opens the purchase UI. The purchase itself is reported later through
        // onPurchasesUpdated, and only a launch that fails is reported here.
        BillingResult result = mClient.launchBillingFlow(mActivity, mController.createBillingFlowParams(product).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mListener.onRequestPurchase(product.productId, null,
                    Common.createError("StoreError", BillingUtils.getBillingResult(result)));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any non-OK code, including a user cancel, is reported as one StoreError for
        // mPurchasingProductId. A null list is treated the same way.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            mListener.onRequestPurchase(mPurchasingProductId, null,
                    Common.createError("StoreError", BillingUtils.getBillingResult(billingResult)));
            return;
        }
        // A purchase update can hold several purchases, and each one becomes its own successful
        // onRequestPurchase.
        for (Purchase purchase : purchases) {
            PurchasedItem item = toItem(purchase);
            mListener.onRequestPurchase(item.productId, item, null);
        }
    }

    @Override
    public void consumePurchase(String productId, String transactionId, final Runnable onConsumed) {
        // The transaction id is the purchase token set in toItem. onConsumed runs only on an OK
        // result, so a failed consume sends no event.
        mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(transactionId).build(),
                (billingResult, purchaseToken) -> {
                    mLog.d("CONSUME.PURCHASE", "token", purchaseToken, "result", BillingUtils.getBillingResult(billingResult));
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        onConsumed.run();
                    }
                });
    }

    @Override
    public void restorePurchases() {
        final PurchasedItems result = new PurchasedItems();
        // The list is synchronized because the INAPP and SUBS callbacks may add to it from
        // different threads.
        result.items = Collections.synchronizedList(new ArrayList<PurchasedItem>());
        String[] skuTypes = { BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS };
        final Signal signal = new Signal();
        // The signal is armed for two releases, one per SKU type. await returns after both have
        // arrived, and getError gives the first error released, if there was one.
        signal.create(skuTypes.length);
        for (String skuType : skuTypes) {
            mClient.queryPurchasesAsync(skuType, (billingResult, purchases) -> {
                Exception error = null;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        result.items.add(toItem(purchase));
                    }
                } else {
                    error = Common.createError("StoreError", BillingUtils.getBillingResult(billingResult));
                }
                signal.release(error);
            });
        }
        try {
            signal.await();
            result.error = signal.getError();
        } catch (InterruptedException e) {
            result.error = e;
        }
        // The items collected so far are sent even when result.error is set.
        mListener.onRestorePurchases(result, result.error);
    }

    @Override
    public InAppPurchaseProduct getProduct(String productId) {
        if (productId == null) {
            return null;
        }
        InAppPurchaseProduct result = mAvailableProducts.get(productId);
        // If the product is not cached, it is queried on its own. The map is read again afterwards
        // in case the query filled it, and a failure only logs and returns null.
        if (result == null) { // not queried
            try {
                mController.queryProductCatalog(mClient, Collections.singletonList(productId));
            } catch (Exception e) {
                mLog.d("GET.PRODUCT", "id", productId, "Exception", e.getMessage());
            }
            result = mAvailableProducts.get(productId);
        }
        return result;
    }

    @Override
    public boolean verifyPurchase(String token, String data, String signature) {
        // Only checks that the purchase data is non-empty, so "" fails. The token and signature
        // are not looked at.
        return data != null && data.length() > 0;
    }

    @Override
    public boolean isConsumable(String productId) {
        InAppPurchaseProduct product = mAvailableProducts.get(productId);
        // Returns true only for a product that has been queried and has type INAPP. An unqueried
        // id gives false.
        return product != null && BillingClient.SkuType.INAPP.equals(product.type);
    }

    @Override
    public boolean hasBeenConsumed(String productId) {
        return false;
    }

    private PurchasedItem toItem(Purchase purchase) {
        PurchasedItem item = new PurchasedItem();
        item.data = purchase.getOriginalJson();
        try {
            item.jsonData = new JSONObject(item.data);
        } catch (Exception e) {
            mLog.d("PURCHASE.DATA", "Exception", e.getMessage());
        }
        // jsonData stays unset if the original JSON does not parse. The remaining fields are still
        // filled.
        item.productId = mController.getProductIds(purchase).get(0);
        item.transactionId = purchase.getPurchaseToken();
        // userId is whatever setUserID stored last, and may be null if it was never called.
        item.userId = mUserId;
        return item;
    }
}
