// Stand-in for the Amazon Appstore SDK 3.x (in-app purchasing), a billing service: called members only.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A store that answers unpaid: its catalog is empty and every purchase FAILED, unless a test's own
 * call adds a product (addProduct) or approves a purchase (approvePurchase). Answers go to the
 * registered listener later, on the main thread, as the Appstore's do. Owned receipts are every
 * paid purchase but the fulfilled consumables.
 */
public final class PurchasingService {
    /** The user every answer is for. */
    public static final UserData USER = new UserData("amzn1.account.test", "US");
    /** The size of each getProductData request, in order. */
    public static final List<Integer> productDataRequests = new ArrayList<>();

    private static final Map<String, Product> sCatalog = new LinkedHashMap<>();
    private static final Set<String> sApproved = new HashSet<>();
    private static final List<Receipt> sOwned = new ArrayList<>();
    private static final Handler sMain = new Handler(Looper.getMainLooper());
    private static PurchasingListener sListener;

    private PurchasingService() {}

    /** Test call: puts a product in the catalog. */
    public static synchronized void addProduct(String sku, ProductType type, String price) {
        sCatalog.put(sku, new Product(sku, type, sku + " title", sku + " description", price));
    }

    /** Test call: the next purchase of this SKU is paid. */
    public static synchronized void approvePurchase(String sku) {
        sApproved.add(sku);
    }

    /** Test call: no listener, an empty catalog, nothing approved or owned. */
    public static synchronized void reset() {
        sListener = null;
        sCatalog.clear();
        sApproved.clear();
        sOwned.clear();
        productDataRequests.clear();
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    private static void answer(Runnable deliver) {
        sMain.post(deliver);
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(() -> listener().onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
        return id;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        productDataRequests.add(skus.size());
        final Map<String, Product> found = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (sCatalog.containsKey(sku)) {
                found.put(sku, sCatalog.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final RequestId id = new RequestId();
        answer(() -> listener().onProductDataResponse(
                new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, unavailable, found)));
        return id;
    }

    public static synchronized RequestId purchase(String sku) {
        Receipt receipt = null;
        if (sCatalog.containsKey(sku) && sApproved.remove(sku)) {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, sCatalog.get(sku).getProductType());
            sOwned.add(receipt);
        }
        final RequestId id = new RequestId();
        final Receipt paid = receipt;
        answer(() -> listener().onPurchaseResponse(new PurchaseResponse(id,
                paid != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED, paid)));
        return id;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final List<Receipt> owned = new ArrayList<>(sOwned);
        final RequestId id = new RequestId();
        answer(() -> listener().onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, owned, false)));
        return id;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (int i = 0; i < sOwned.size(); i++) {
            Receipt receipt = sOwned.get(i);
            if (receipt.getReceiptId().equals(receiptId) && receipt.getProductType() == ProductType.CONSUMABLE
                    && result == FulfillmentResult.FULFILLED) {
                sOwned.remove(i);
                return;
            }
        }
    }

    private static synchronized PurchasingListener listener() {
        return sListener != null ? sListener : NO_LISTENER;
    }

    /** Answers for an app that registered no listener are dropped. */
    private static final PurchasingListener NO_LISTENER = new PurchasingListener() {
        @Override public void onUserDataResponse(UserDataResponse response) {}
        @Override public void onProductDataResponse(ProductDataResponse response) {}
        @Override public void onPurchaseResponse(PurchaseResponse response) {}
        @Override public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {}
    };
}
