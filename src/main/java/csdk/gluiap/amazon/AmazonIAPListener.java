/*
 * Keeps one process-wide PurchasingListener that registers itself with the Amazon
 * PurchasingService at most once, and only when AmazonUtil reports the store available. Each SDK
 * callback is forwarded to the delegate set by the latest registerDelegate call. AmazonIAPImpl
 * sets that delegate in init and clears it in destroy through unregisterDelegate. With no
 * delegate, responses are logged as errors and dropped.
 */
package csdk.gluiap.amazon;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

/**
 * AmazonIAPListener
 * <p>
 * First, registers to Amazon APIs once. Then, it routes events to the last registered delegate.
 */
public class AmazonIAPListener implements PurchasingListener {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    // Singleton
    private static AmazonIAPListener sInstance;

    // Active Delegate...
    private PurchasingListener mDelegate = null;

    // Used to check Amazon API availability
    private boolean didRegisterToAmazon = false;

    // Singleton...
    private AmazonIAPListener() {

    }

    /**
     * Instance gets AmazonIAPListener singleton.
     */
    public static synchronized AmazonIAPListener Instance() {
        // Created lazily under the class lock, so concurrent first calls get the same instance.
        if (sInstance == null) {
            sInstance = new AmazonIAPListener();
        }
        return sInstance;
    }

    /**
     * registerToAmazon
     */
    public synchronized void init(Activity activity) {
        // Registration runs only when not yet done and the store check passes. A failed check
        // leaves didRegisterToAmazon false, so later calls try again, but AmazonUtil then answers
        // false at once from its cached result.
        if (!didRegisterToAmazon && AmazonUtil.amazonStoreAvailable(
                activity.getApplicationContext(), mLog)) {
            mLog.w("REGISTER.AMAZON.LISTENER",
                    "isUI", (Looper.myLooper() == Looper.getMainLooper()),
                    "activity", activity.toString(),
                    "context", activity.getApplicationContext().toString());
            // Registers with the application context rather than the activity.
            PurchasingService.registerListener(activity.getApplicationContext(), this);
            didRegisterToAmazon = true; //only register once
        }
    }

    /**
     * registerDelegate
     */
    public synchronized void registerDelegate(PurchasingListener delegate, Activity activity) {
        // A second delegate replaces the first with only a warning.
        if (mDelegate != null) {
            mLog.w("REGISTER.DELEGATE", "m", "Already registered delegate");
        }
        // Registration is attempted here if init was never called or did not register.
        if (!didRegisterToAmazon) {
            mLog.w("REGISTER.DELEGATE", "m", "Not registered to Amazon Appstore, trying to force register now");
            init(activity);
        }

        // The delegate is set even when registration failed, in which case no callbacks reach it.
        mDelegate = delegate;
    }

    /**
     * unregisterDelegate
     */
    public synchronized void unregisterDelegate() {
        // Calling with no delegate only warns.
        if (mDelegate == null) {
            mLog.w("UNREGISTER.DELEGATE", "m", "No delegate to unregister");
        }
        mDelegate = null;
    }

    /**
     * onUserDataResponse for PurchasingListener listener
     */
    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // The callbacks are not synchronized; reading mDelegate once means the null check and the
        // call use the same reference even if unregisterDelegate runs in between.
        PurchasingListener delegate = mDelegate;
        if (delegate != null) {
            delegate.onUserDataResponse(userDataResponse);
        } else {
            mLog.e("USER.DATA.RESPONSE", "m", "No registered delegate");
        }
    }

    /**
     * onProductDataResponse for PurchasingListener listener
     */
    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        // Same single read of mDelegate as in onUserDataResponse.
        PurchasingListener delegate = mDelegate;
        if (delegate != null) {
            delegate.onProductDataResponse(productDataResponse);
        } else {
            mLog.e("PRODUCT.DATA.RESPONSE", "m", "No registered delegate");
        }
    }

    /**
     * onPurchaseResponse for PurchasingListener listener
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        PurchasingListener delegate = mDelegate;
        if (delegate != null) {
            delegate.onPurchaseResponse(purchaseResponse);
        } else {
            mLog.e("PURCHASE.RESPONSE", "m", "No registered delegate");
        }
    }

    /**
     * onPurchaseUpdatesResponse for PurchasingListener listener
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdateResponse) {
        PurchasingListener delegate = mDelegate;
        if (delegate != null) {
            delegate.onPurchaseUpdatesResponse(purchaseUpdateResponse);
        } else {
            mLog.e("PURCHASE.UPDATES.RESPONSE", "m", "No registered delegate");
        }
    }
}
