/*
 * Adapts the Amazon Appstore purchasing SDK to the IInAppPurchaseImpl interface. It turns the
 * SDK's asynchronous callbacks into either listener calls or blocking results. init registers this
 * object as the delegate of the AmazonIAPListener singleton, which forwards the SDK callbacks
 * here. connect then asks for user data, and onUserDataResponse stores the user and currency that
 * later calls depend on. Product queries and restores block the calling thread on the shared
 * mSignal until the matching callback fills mQueriedItems or mRestoredItems and releases it, while
 * purchases are answered through mListener from onPurchaseResponse.
 */
package csdk.gluiap.amazon;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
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

import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.util.Common;
import csdk.gluiap.util.Signal;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the SDK callbacks indirectly: the SDK calls AmazonIAPListener, which passes them to
 * whichever instance registered last in init.
 */
public class AmazonIAPImpl implements IInAppPurchaseImpl, PurchasingListener {
    /**
     * Largest number of SKUs sent in one getProductData request; queryStoreItemsImpl splits longer
     * lists into batches of this size.
     */
    private static final int MAX_SKU_PER_GET_PRODUCT_DATA = 100;

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    private Activity mActivity;
    private Listener mListener;
    private GluIAPEventHandler mEventHandler;

    /**
     * Set only by a successful user-data response; requestPurchase, consumePurchase and
     * restorePurchases treat a null value as not connected.
     */
    private UserData mUser;
    /**
     * Cleared by connect and recomputed from the user's marketplace locale; a product built while
     * it is null carries a null currency code.
     */
    private String mCurrencyCode;
    /**
     * Cache of converted products keyed by SKU, filled by each successful product-data response
     * and read first by getProduct.
     */
    private Map<String, InAppPurchaseProduct> mAvailableProducts;
    /**
     * Maps each purchase request id to the product id it was started for, so onPurchaseResponse
     * can name the product even when the store returns no receipt.
     */
    private Map<String, String> mPurchaseRequests;

    /**
     * Handoff from onProductDataResponse to the waiting queryStoreItemsImpl for the current batch;
     * null after a failed response.
     */
    private List<InAppPurchaseProduct> mQueriedItems;
    /**
     * Non-null only while getPurchasedItems waits; onPurchaseUpdatesResponse appends receipts to
     * it and records errors in it.
     */
    private PurchasedItems mRestoredItems;
    private Set<String> mRestoreTypes;

    /**
     * Raw SDK products keyed by SKU, read by isConsumable; subscriptions are never stored here.
     */
    private Map<String, Product> mAmazonProducts; // to validate consumable items
    /**
     * One signal shared by product queries and restores; both callers are synchronized on this
     * object, so only one waits on it at a time.
     */
    private Signal mSignal;

    @Override
    public void setEventHandler(GluIAPEventHandler handler) {
        mEventHandler = handler;
    }

    @Override
    public void init(Activity activity, Listener listener) {
        mLog.i("INIT",
                "isUIThread", (Looper.myLooper() == Looper.getMainLooper()),
                "activity", activity.toString(),
                "context", activity.getApplicationContext().toString());

        mActivity = activity;
        mListener = listener;

        // The collections are recreated on every init, dropping products and pending requests from
        // an earlier initialisation.
        mAvailableProducts = new ConcurrentHashMap<>();
        mPurchaseRequests = new HashMap<>();
        mAmazonProducts = new HashMap<>();
        mSignal = new Signal();

        mLog.d("INIT.REGISTER_LISTENER");
        // Becoming the delegate routes the SDK callbacks to this object, and may also perform the
        // one-time SDK registration if it has not happened yet.
        AmazonIAPListener.Instance().registerDelegate(this, activity);

        // The license result is only logged by LicenseVerificationCallback and does not affect
        // purchasing.
        LicensingService.verifyLicense(mActivity.getApplicationContext(),
                new LicenseVerificationCallback());
    }

    @Override
    public void destroy() {
        // After unregistering, responses still arriving are logged and dropped by the singleton.
        AmazonIAPListener.Instance().unregisterDelegate();
        mSignal.destroy();
    }

    @Override
    public void onGameSetListener() {
    }

    @Override
    public void setUserID(String userId) {
    }

    @Override
    public void connect() {
        // The sandbox flag only feeds the log line.
        boolean sandbox =
                LicensingService.getAppstoreSDKMode().equals(AppstoreSDKModes.SANDBOX.toString());
        mLog.d("CONNECT",
                "V", "2.10.7.0",
                "Sandbox", sandbox);
        // Reset so no stale currency is used while the new user-data request is pending; the
        // answer arrives asynchronously in onUserDataResponse.
        mCurrencyCode = null;
        PurchasingService.getUserData();
    }

    @Override
    public void queryProducts(List<String> productIds) {
        // On failure queryStoreItemsImpl has already reported the error to the listener and
        // returns null, so only success is reported here.
        List<InAppPurchaseProduct> products = queryStoreItemsImpl(productIds);
        if (products != null) {
            mListener.onQueryProducts(products, null);
        }
    }

    @Override
    public void requestPurchase(InAppPurchaseProduct product, boolean consumable) {
        mLog.d("REQUEST.PURCHASE",
                "id", product != null ? product.productId : "null-product",
                "isUIThread", (Looper.myLooper() == Looper.getMainLooper()));

        // When not connected, the error is reported synchronously and no store request is made.
        if (mUser == null) {
            Exception error = Common.createError("UnknownError", "Service is not connected yet");
            mListener.onRequestPurchase(product.productId, null, error);
            return;
        }

        // The SDK purchase call is made on the UI thread, and the returned request id is recorded
        // so the later onPurchaseResponse can find the product.
        Common.runOnUIThread(() -> {
            mLog.d("REQUEST.PURCHASE.EXEC",
                    "id", product != null ? product.productId : "null-product",
                    "isUIThread", (Looper.myLooper() == Looper.getMainLooper()));
            RequestId requestId = PurchasingService.purchase(product.productId);
            mPurchaseRequests.put(requestId.toString(), product.productId);
        });
    }

    @Override
    public void consumePurchase(String productId, String transactionId, Runnable onConsumed) {
        // When not connected the call only logs, and onConsumed is never run.
        if (mUser == null) {
            mLog.d("CONSUME.PURCHASE", "Exception", "Service is not connected yet");
            return;
        }

        mLog.d("CONSUME.PURCHASE", "TransactionId", transactionId);
        // Marks the receipt fulfilled and runs onConsumed at once, without waiting for any store
        // response.
        PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
        onConsumed.run();
    }

    @Override
    public void restorePurchases() {
        if (mUser == null) {
            final Exception error = Common.createError("UnknownError", "Service is not connected yet");
            mListener.onRestorePurchases(null, error);
            return;

        }
        // Restores both one-time ("inapp") and subscription ("subs") receipts; the call blocks
        // until every page of purchase updates has arrived.
        String[] productTypes = new String[]{"inapp", "subs"};
        PurchasedItems items = getPurchasedItems(productTypes);
        mListener.onRestorePurchases(items, null);
    }

    @Override
    public InAppPurchaseProduct getProduct(String productId) {
        if (productId == null) {
            return null;
        }

        // A cache miss triggers a blocking single-SKU query; if that query fails, the error goes
        // to onQueryProducts and null is returned here.
        InAppPurchaseProduct result = mAvailableProducts.get(productId);
        if (result == null) { //not queried
            List<String> list = new ArrayList<>();
            list.add(productId);

            List<InAppPurchaseProduct> data = queryStoreItemsImpl(list);
            if (data != null && !data.isEmpty()) {
                result = data.get(0);
            }
        }
        return result;
    }

    /**
     * Blocks the caller until onPurchaseUpdatesResponse has gathered every page and released
     * mSignal. It is synchronized on this object, like queryStoreItemsImpl, so restores and
     * product queries never overlap on the signal or the shared fields.
     */
    private synchronized PurchasedItems getPurchasedItems(String[] productTypes) {
        PurchasedItems result = null;
        try {
            result = new PurchasedItems();
            result.items = new ArrayList<>();

            // Published so the callback appends to the same list that is returned; an error set by
            // the callback stays on result.
            mRestoredItems = result;
            mRestoreTypes = new HashSet<>(Arrays.asList(productTypes));

            mSignal.create(1);
            // true asks for purchase updates from the start of the history; the callback requests
            // follow-up pages with false.
            PurchasingService.getPurchaseUpdates(true);
            mSignal.await();

        } catch (Throwable e) {
            mLog.e("GET.PURCHASED.ITEMS", "Exception", e.getMessage());
            // An error already recorded by the callback is kept in preference to the exception.
            if (mRestoredItems.error == null) {
                mRestoredItems.error = Common.createError("UnknownError", e + "");
            }

        } finally {
            // Cleared so these fields are non-null only during a restore.
            mRestoreTypes = null;
            mRestoredItems = null;
        }
        mLog.d("GET.PURCHASED.ITEMS", "Count", result.items.size());
        return result;
    }

    @Override
    public boolean verifyPurchase(String token, String data, String signature) {
        // True exactly when data is non-null and non-empty; token and signature are not examined.
        return data != null && data.length() > 0;
    }

    @Override
    public boolean isConsumable(String productId) {
        // A product not yet returned by a product-data query is absent from this map, so it
        // reports false.
        Product product = mAmazonProducts.get(productId);
        return product != null && product.getProductType() == ProductType.ENTITLED;
    }

    @Override
    public boolean hasBeenConsumed(String productId) {
        return false;
    }

    /**
     * Sends productIds to the store in batches of up to 100 and blocks for each response,
     * collecting converted products in batch order. For example, 250 ids give three requests
     * covering indexes 0–99, 100–199 and 200–249. Any error, including an exception, is reported
     * through mListener.onQueryProducts with null products, and null is returned. On success the
     * list is returned and the listener is not called. An empty productIds sends nothing and
     * returns an empty list.
     */
    private synchronized List<InAppPurchaseProduct> queryStoreItemsImpl(List<String> productIds) {
        List<InAppPurchaseProduct> data = new ArrayList<>();

        Exception error = null;
        try {
            int n = 0;
            while (n < productIds.size()) {
                int end = n + MAX_SKU_PER_GET_PRODUCT_DATA;
                if (end > productIds.size()) {
                    end = productIds.size();
                }
                List<String> subList = productIds.subList(n, end);
                n = end;

                mSignal.create(1);
                PurchasingService.getProductData(new HashSet<>(subList));
                mSignal.await();

                if (mQueriedItems != null) {
                    data.addAll(mQueriedItems);
                }

                // The error passed to the signal's release stops the loop; products collected from
                // earlier batches are then discarded because null is returned.
                error = mSignal.getError();
                if (error != null) {
                    break;
                }
            }

        } catch (Throwable e) {
            error = Common.createError("UnknownError", e + "");

        } finally {
            // Cleared so a later query cannot pick up this batch's items.
            mQueriedItems = null;
        }

        if (error != null) {
            mListener.onQueryProducts(null, error);

        } else {
            return data;
        }

        return null;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        // Cleared first so a failed response leaves no stale items for the waiting query.
        mQueriedItems = null;

        ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        Exception error = null;

        if (status == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            mLog.d("QUERY.PRODUCTS", "Status", status.toString());
            // Unavailable SKUs are only logged and produce no product.
            Set<String> skus = productDataResponse.getUnavailableSkus();

            for (String sku : skus) {
                mLog.d("QUERY.PRODUCTS", "Unavailable Sku", sku);
            }

            mQueriedItems = new ArrayList<>();
            Map<String, Product> productData = productDataResponse.getProductData();

            for (String sku : productData.keySet()) {
                Product psd = productData.get(sku);
                mLog.d("QUERY.PRODUCTS.ITEM", "Product", sku);

                // Subscriptions are skipped entirely: they are not cached, not returned and not
                // published.
                if (psd.getProductType() == ProductType.SUBSCRIPTION) {
                    mLog.d("QUERY.PRODUCTS", "Subscription is not supported", sku);
                    continue;
                }

                mAmazonProducts.put(sku, psd);

                // The store-formatted price string is kept next to the parsed numeric value, which
                // is null if parsing failed.
                InAppPurchaseProduct product = new InAppPurchaseProduct(
                        psd.getSku(),
                        psd.getTitle(),
                        psd.getDescription(),
                        convertProductType(psd.getProductType()),
                        getProductPrice(psd),
                        psd.getPrice(),
                        getCurrencyCode(),
                        null
                );

                mAvailableProducts.put(sku, product);
                mQueriedItems.add(product);

                // Each product's display price is published only when an event handler has been
                // set.
                if (mEventHandler != null) {
                    mEventHandler.publishProductPrice(
                            product.productId, product.priceString);
                }
            }

        } else {
            mLog.e("QUERY.PRODUCTS.ERROR", "Status", status.toString());
            error = Common.createError("StoreError", status.toString());
        }

        // Wakes the waiting queryStoreItemsImpl and hands it the error, which is null on success.
        mSignal.release(error);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponseObj) {
        PurchaseResponse.RequestStatus status = purchaseResponseObj.getRequestStatus();
        mLog.e("PURCHASE.RESPONSE.STATUS", "Status", status.toString());

        String productId = null;
        Exception error = null;
        PurchasedItem item = null;

        if (purchaseResponseObj.getRequestId() != null) {
            // put returns the product id recorded by requestPurchase and leaves the key mapped to
            // null, so a second response for the same request id gets null.
            productId = mPurchaseRequests.put(purchaseResponseObj.getRequestId().toString(), null);
        }

        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt receipt = purchaseResponseObj.getReceipt();
            // On success the receipt's SKU replaces the looked-up id.
            productId = receipt.getSku();

            // A canceled receipt counts as a failure and yields no item.
            if (receipt.isCanceled()) {
                error = Common.createError("StoreError", "CANCELED");
            } else {
                mLog.d("PURCHASE.RESPONSE.ITEM",
                        "SKU", receipt.getSku(),
                        "ReceiptId", receipt.getReceiptId(),
                        "UserID", mUser.getUserId());

                item = new PurchasedItem();
                item.data = receipt.toString();
                item.jsonData = receipt.toJSON();
                item.productId = receipt.getSku();
                item.transactionId = receipt.getReceiptId();
                item.userId = mUser.getUserId();
            }

        } else {
            error = Common.createError("StoreError", status.toString());
        }

        // Each response leads to exactly one listener call, carrying either an item or an error,
        // never both.
        mListener.onRequestPurchase(productId, item, error);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponseObj) {
        PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponseObj.getRequestStatus();

        if (status == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // Canceled receipts are skipped, as are receipts whose converted type is not in
            // mRestoreTypes; a type that converts to null never matches.
            for (Receipt receipt : purchaseUpdatesResponseObj.getReceipts()) {
                if (receipt.isCanceled()) {
                    mLog.d("RESTORE.PURCHASES", "Canceled", receipt.getSku());
                    continue;
                }

                String type = convertProductType(receipt.getProductType());
                if (!mRestoreTypes.contains(type)) {
                    continue;
                }

                PurchasedItem item = new PurchasedItem();
                item.data = receipt.toString();
                item.jsonData = receipt.toJSON();
                item.productId = receipt.getSku();
                item.transactionId = receipt.getReceiptId();
                item.userId = mUser.getUserId();
                mRestoredItems.items.add(item);
            }

            // When more pages are pending, the next one is requested and the method returns
            // without releasing, so getPurchasedItems keeps waiting and items keep accumulating in
            // the same list.
            if (purchaseUpdatesResponseObj.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
                return;
            }

        } else {
            // A failed page records the error, while items from earlier pages stay in the result.
            mRestoredItems.error = Common.createError("StoreError", status.toString());
        }

        // Errors travel in mRestoredItems rather than through the signal.
        mSignal.release(null);
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        mLog.d("USERDATA.RESPONSE", "Status", status.toString());
        // Only a successful response sets mUser; other statuses keep the previous state and notify
        // no one.
        if (status == UserDataResponse.RequestStatus.SUCCESSFUL) {
            mUser = userDataResponse.getUserData();
            // The listener learns of the connection before the locale and currency code are
            // computed below.
            mListener.onConnected();

            try {
                if (mUser != null) {
                    mLog.d("USERDATA.RESPONSE", "MarketPlace", mUser.getMarketplace());
                }

                // getLocale now uses the new user's marketplace; the locale is saved in
                // StringStore and its currency becomes mCurrencyCode. Any exception here, such as
                // Currency.getInstance rejecting the locale, is only logged and leaves
                // mCurrencyCode null.
                Locale locale = getLocale();
                StringStore.set(StringStore.Key.LOCALE, locale.toString());
                mCurrencyCode = Currency.getInstance(locale).getCurrencyCode();

                mLog.d("USERDATA.RESPONSE",
                        "CurrencyCode", mCurrencyCode,
                        "Locale", locale);

            } catch (Exception e) {
                mLog.d("USERDATA.RESPONSE", "Exception", e.getMessage());
            }
        }
    }

    /**
     * Consumable and entitled products both map to "inapp", subscriptions map to "subs", and
     * anything else maps to null.
     */
    private String convertProductType(ProductType prodType) {
        if (prodType == ProductType.CONSUMABLE || prodType == ProductType.ENTITLED) {
            return "inapp";
        }
        if (prodType == ProductType.SUBSCRIPTION) {
            return "subs";
        }
        return null;
    }

    /**
     * Strips everything but digits, dots and commas, then parses the rest with a NumberFormat for
     * getLocale(). For example, "US$0.99" becomes "0.99", which parses to 0.99 in an English
     * locale. Any failure is logged and gives null rather than throwing.
     */
    private Double getProductPrice(Product product) {
        Double result = null;
        try {
            //("PriceString": "US$0.99" || "PriceString": "0,99 €")
            String price = product.getPrice().replaceAll("[^\\d.,]", "");
            NumberFormat format = NumberFormat.getInstance(getLocale());
            result = format.parse(price).doubleValue();

        } catch (Throwable e) {
            mLog.d("GET.PRODUCT.PRICE", product.getSku() + ": " + product.getPrice(), e.getMessage());
        }
        return result;
    }

    private String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * Takes the first system locale: from the configuration's locale list from Android N on, and
     * from the single configured locale before that. Once a user is known, it keeps that locale's
     * language but uses the user's marketplace as the country. For example, system locale en_US
     * with marketplace "DE" gives en_DE.
     */
    private Locale getLocale() {
        Locale locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem()
                    .getConfiguration()
                    .getLocales()
                    .get(0);

        } else {
            locale = Resources.getSystem()
                    .getConfiguration()
                    .locale;
        }

        // amazon mapping
        if (mUser != null) {
            return new Locale(locale.getLanguage(), mUser.getMarketplace());
        }

        return locale;
    }
}
