/*
 * Connects the purchase library to native code through a long handle, where zero means no handle.
 * destroy clears the handle under the object lock before releasing it natively. Each listener
 * callback reads the handle under the same lock and forwards the event only while it is non-zero,
 * so no callback can pass a released handle. createGluIAP builds the purchase object through
 * GluIAPFactory. It gives the factory an activity getter that asks native code for the current
 * activity, keeps it in a weak reference, and returns that cached activity once the handle is
 * gone. The bridge registers itself as the listener on the object it returns.
 */
package csdk.gluiap;

import android.app.Activity;

import csdk.glumarketing.util.Common;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

public class GluIAPNativeBridge implements IInAppPurchaseListener {

    /**
     * Private data used by native code.
     */
    @SuppressWarnings("unused")
    private long mNativeData;

    /*
     * Last known activity, returned once the native data is destroyed.
     */
    private WeakReference<Activity> mLastActivity;

    /**
     * Construct a new bridge.
     *
     * @param nativeData native handle
     */
    public GluIAPNativeBridge(long nativeData){
        // The activity is fetched from the parameter before the field is assigned, so the weak
        // cache is filled from the start.
        mLastActivity = new WeakReference<Activity>(getCurrentActivity(nativeData));
        mNativeData = nativeData;
    }

    public void destroy() {
        synchronized(this) {
            final long nativeData = mNativeData;
            // The field is zeroed inside the lock before the native release, so a second destroy
            // call or a concurrent callback sees 0 and does nothing.
            mNativeData = 0;
            if(nativeData != 0) {
                destroy(nativeData);
            }
        }
    }

    /**
     * Create a new InAppPurchase.
     *
     * @return a new instance of {@code IInAppPurchase}
     */
    public IInAppPurchase createGluIAP(final String jsonConfig, final Map<String, Object> runTimeConfig) {

        final Callable<Activity> activityGetter = new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                synchronized (GluIAPNativeBridge.this) {
                    // After destroy, this returns the last cached activity, which can be null if
                    // it has been garbage-collected.
                    if(mNativeData == 0) return mLastActivity.get();
                    Activity activity = getCurrentActivity(mNativeData);
                    // The cache is refreshed on every call while the handle is live, so the
                    // destroyed-state fallback is the most recently seen activity.
                    mLastActivity = new WeakReference<Activity>(activity);
                    return activity;
                }
            }
        };

        final GluIAPFactory factory = new GluIAPFactory();
        final IInAppPurchase impl = factory.createInAppPurchase(activityGetter, Common.emptyToNull(jsonConfig), runTimeConfig);
        // The factory attaches its delegate later, on another thread, so the listener is set on
        // the returned wrapper object rather than on that delegate.
        impl.setInAppPurchaseListener(this);
        return impl;
    }

    @Override
    public void onPurchaseEvent(PurchaseEvent event) {
        synchronized(this) {
            final long nativeData = mNativeData;
            if(nativeData != 0) {
                // Native code receives only the error's message string; it gets null when there is
                // no error or when the error has no message.
                final String msg = event.error != null ? event.error.getMessage() : null;
                onPurchaseEvent(nativeData, event.productId, event.transactionState, event.transactionId, event.receipt, event.validationRequestBody, msg, event.extra);
            }
        }
    }

    @Override
    public void onQueryEvent(QueryEvent event) {
        synchronized(this) {
            final long nativeData = mNativeData;
            if(nativeData != 0) {
                // The whole event object goes to native code through onQueryEvent2 instead of the
                // array-based onQueryEvent signature.
                onQueryEvent2(nativeData, event);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onQuerySubscriptionsEvent(QuerySubscriptionsEvent event) {
        synchronized(this) {
            final long nativeData = mNativeData;
            if(nativeData != 0) {
                onQuerySubscriptionsEvent(nativeData, event);
            }
        }
    }

    @Override
    public void onQuerySubscriptionAwardsEvent(QuerySubscriptionAwardsEvent event) {
        synchronized(this) {
            final long nativeData = mNativeData;
            if(nativeData != 0) {
                onQuerySubscriptionAwardsEvent(nativeData, event);
            }
        }
    }

    @Override
    public void onQueryNotificationsEvent(QueryNotificationsEvent event) {
        synchronized(this) {
            final long nativeData = mNativeData;
            if(nativeData != 0) {
                onQueryNotificationsEvent(nativeData, event);
            }
        }
    }

    @Override
    public void run(String category, String name, Object ...args) {
    }

    @SuppressWarnings("unused")
    private static native Activity getCurrentActivity(long nativeData);

    @SuppressWarnings("unused")
    private static native void destroy(long nativeData);

    @SuppressWarnings("unused")
    private static native void onPurchaseEvent(long nativeData,
                                               String productId,
                                               String transactionState,
                                               String transactionId,
                                               String receiptBase64Data,
                                               String validationReceipt,
                                               String error,
                                               Map<String, Object> extra);

    @SuppressWarnings("unused")
    private static native void onQueryEvent(long nativeData,
                                            int itemCount,
                                            String []productId,
                                            String []title,
                                            String []description,
                                            String []price,
                                            String []priceCurrencyCode,
                                            float   []priceAsDecimal,
                                            String error);

    private static native void onQueryEvent2(long nativeData, QueryEvent event);

    @SuppressWarnings("unused")
    private static native void onQuerySubscriptionsEvent(long nativeData, QuerySubscriptionsEvent event);

    @SuppressWarnings("unused")
    private static native void onQuerySubscriptionAwardsEvent(long nativeData, QuerySubscriptionAwardsEvent event);

    @SuppressWarnings("unused")
    private static native void onQueryNotificationsEvent(long nativeData, QueryNotificationsEvent event);

}
