/*
 * init must run before setEventHandler or any operation, because mImpl and mRevenue are only
 * created there. Calls from the game are queued on a single-thread executor and run one at a time.
 * The store back end reports back through the Listener methods of this class, which validate
 * purchases, report revenue through RevenueManager and send QueryEvent or PurchaseEvent objects to
 * the current listener.
 */
package csdk.gluiap.impl;

import android.app.Activity;
import android.util.Base64;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseImpl;
import csdk.gluiap.IInAppPurchaseImpl.PurchasedItem;
import csdk.gluiap.IInAppPurchaseImpl.PurchasedItems;
import csdk.gluiap.IInAppPurchaseListener;
import csdk.gluiap.IPurchaseValidation;
import csdk.gluiap.InAppPurchaseProduct;
import csdk.gluiap.PurchaseEvent;
import csdk.gluiap.QueryEvent;
import csdk.gluiap.amazon.AmazonIAPImpl;
import csdk.gluiap.eventbus.GluIAPEventHandler;
import csdk.gluiap.googlev3.GoogleIAPImpl;
import csdk.gluiap.revenue.RevenueManager;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs the operations on the store the config picks ("google" or "amazon"), one at a time on its
 * own thread, validates each purchase, reports its revenue and turns the store's answers into
 * listener events.
 */
public class InAppPurchaseImpl implements IInAppPurchase, IInAppPurchaseImpl.Listener {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Callable<Activity> mActivityGetter;
    private final String mUserIdentifier;
    private final IPurchaseValidation mPurchaseValidation;
    private final String mStore;
    private final Map<String, Object> mConfig;
    /**
     * This executor is also handed to RevenueManager, and purchase completion runs on it, so all
     * of that work shares one thread.
     */
    private final ScheduledExecutorService mThreadPool = Executors.newSingleThreadScheduledExecutor();

    private IInAppPurchaseImpl mImpl;
    private RevenueManager mRevenue;
    private GluIAPEventHandler mEventHandler;
    /**
     * The field is volatile because store callbacks read it from threads other than the one that
     * sets it.
     */
    private volatile IInAppPurchaseListener mListener;

    public InAppPurchaseImpl(Callable<Activity> activityGetter, String userIdentifier, String deviceId, String deviceType,
                             String deviceFamily, String applicationName, String analyticsEnvironment,
                             IPurchaseValidation purchaseValidation, String store, Map<String, Object> config) {
        mActivityGetter = activityGetter;
        mUserIdentifier = userIdentifier;
        mPurchaseValidation = purchaseValidation;
        mStore = store;
        mConfig = config;
    }

    public void init() {
        final Activity activity = Common.call(mActivityGetter);
        // Any store value other than "amazon", null included, selects Google Play.
        mImpl = "amazon".equals(mStore) ? new AmazonIAPImpl() : new GoogleIAPImpl();
        mImpl.init(activity, this);
        mRevenue = new RevenueManager(activity.getApplicationContext(), mConfig, mImpl, mStore, mThreadPool);
        mImpl.setUserID(mUserIdentifier);
        // The connection is started only after setUserID, so purchases are built with the user id
        // already in place.
        mImpl.connect();
    }

    public void setEventHandler(GluIAPEventHandler eventHandler) {
        mEventHandler = eventHandler;
        mImpl.setEventHandler(eventHandler);
        mRevenue.setEventHandler(eventHandler);
    }

    @Override
    public void setInAppPurchaseListener(IInAppPurchaseListener listener) {
        mListener = listener;
        mImpl.onGameSetListener();
    }

    @Override
    public void queryProducts(final String[] productIds) {
        mThreadPool.execute(() -> mImpl.queryProducts(Arrays.asList(productIds)));
    }

    @Override
    public void purchase(final String productId) {
        mThreadPool.execute(() -> {
            // On Google this may block the pool thread while it queries a product that is not
            // cached.
            InAppPurchaseProduct product = mImpl.getProduct(productId);
            if (product == null) {
                // An unknown product fails through the same path as a store error, so the game
                // receives a FAILED event.
                onRequestPurchase(productId, null, Common.createError("StoreError", "Unknown product " + productId));
                return;
            }
            mImpl.requestPurchase(product, mImpl.isConsumable(productId));
        });
    }

    @Override
    public void consumePurchase(final String productId, final String transactionId) {
        // The CONSUMED event is sent only if the back end runs the callback. GoogleIAPImpl runs it
        // only when the store answers OK.
        mThreadPool.execute(() -> mImpl.consumePurchase(productId, transactionId,
                () -> sendPurchaseEvent(new PurchaseEvent(productId, PurchaseEvent.CONSUMED, transactionId, null, null, null, null))));
    }

    @Override
    public void restorePurchases() {
        mThreadPool.execute(() -> mImpl.restorePurchases());
    }

    @Override
    public void destroy() {
        // shutdown refuses new tasks but lets queued ones run, and those may still reach mImpl
        // after it is destroyed.
        mThreadPool.shutdown();
        mImpl.destroy();
        mRevenue.destroy();
        if (mEventHandler != null) {
            mEventHandler.onDestroy();
        }
    }

    @Override
    public void onConnected() {
        mLog.d("CONNECTED", "store", mStore);
    }

    @Override
    public void onQueryProducts(List<InAppPurchaseProduct> products, Exception error) {
        final IInAppPurchaseListener listener = mListener;
        if (error == null) {
            // The RevenueManager is told about products only after a successful query.
            mRevenue.onQueryProducts();
        }
        if (listener != null) {
            // A failed query still sends an event, with an empty product array and the error's
            // message.
            listener.onQueryEvent(error == null
                    ? new QueryEvent(products.toArray(new InAppPurchaseProduct[0]), null)
                    : new QueryEvent(new InAppPurchaseProduct[0], error.getMessage()));
        }
    }

    @Override
    public void onRequestPurchase(final String productId, final PurchasedItem item, Exception error) {
        if (error != null) {
            sendPurchaseEvent(new PurchaseEvent(productId, PurchaseEvent.FAILED, null, null, null, error, null));
            return;
        }
        // Validation speaks to a server, so it runs on the pool, off the store's callback thread.
        mThreadPool.execute(() -> completePurchase(item));
    }

    @Override
    public void onRestorePurchases(PurchasedItems items, Exception error) {
        if (error != null) {
            // A restore error sends one RESTORED event with no product and the error, and no items
            // are sent with it.
            sendPurchaseEvent(new PurchaseEvent(null, PurchaseEvent.RESTORED, null, null, null, error, null));
            return;
        }
        for (PurchasedItem item : items.items) {
            // The receipt is sent as Base64 of the raw purchase data.
            sendPurchaseEvent(new PurchaseEvent(item.productId, PurchaseEvent.RESTORED, item.transactionId, receipt(item), null, null, null));
        }
    }

    private void completePurchase(PurchasedItem item) {
        String requestBody;
        try {
            // The signature is passed as null, so it plays no part in this check.
            if (!mImpl.verifyPurchase(item.transactionId, item.data, null)) {
                throw Common.createError("ValidationError", "Empty purchase data");
            }
            // DummyPurchaseValidation returns null here, so the PURCHASED event then has no
            // request body.
            requestBody = mPurchaseValidation.validate(item);
        } catch (Exception e) {
            mLog.d("VALIDATE", "productId", item.productId, "Exception", e.getMessage());
            sendPurchaseEvent(new PurchaseEvent(item.productId, PurchaseEvent.FAILED, item.transactionId, receipt(item), null, e, null));
            return;
        }
        // The game receives PURCHASED before the revenue report, and revenue is reported only if
        // getProduct finds the product.
        sendPurchaseEvent(new PurchaseEvent(item.productId, PurchaseEvent.PURCHASED, item.transactionId, receipt(item), requestBody, null, null));
        InAppPurchaseProduct product = mImpl.getProduct(item.productId);
        if (product != null) {
            boolean isSub = "subs".equals(product.type);
            // A free trial counts only for a subscription that has a non-empty freeTrialPeriod.
            boolean isFreeTrial = isSub && product.subscription != null && !Common.isNullOrEmpty(product.subscription.freeTrialPeriod);
            // The USD price is taken only when the store price is in USD. For example, 0.99 EUR is
            // reported as 0.0, and so is a null price.
            double usdPrice = "USD".equals(product.currencyCode) && product.price != null ? product.price : 0d;
            mRevenue.report(item.transactionId, item.productId, usdPrice, Common.<String, Object>createMap(), isSub, isFreeTrial, item.userId);
        }
    }

    private static String receipt(PurchasedItem item) {
        // NO_WRAP keeps the Base64 on one line, and null data gives a null receipt.
        return item.data != null ? Base64.encodeToString(item.data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) : null;
    }

    private void sendPurchaseEvent(PurchaseEvent event) {
        // mListener is read once, so the null check and the call act on the same listener.
        final IInAppPurchaseListener listener = mListener;
        if (listener != null) {
            listener.onPurchaseEvent(event);
        }
    }
}
