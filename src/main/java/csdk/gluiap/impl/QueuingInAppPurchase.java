package csdk.gluiap.impl;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.IInAppPurchaseListener;
import csdk.glumarketing.util.IAction1;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stands in for an IInAppPurchase that is not yet available. Calls made before delegateTo are
 * queued and replayed on the delegate in order, and after that they are forwarded directly.
 */
public class QueuingInAppPurchase implements IInAppPurchase {

    /** Guarded by this. The head stays in the queue while it runs, so a drain keeps the order. */
    private final Queue<IAction1<IInAppPurchase>> mQueue = new ArrayDeque<>();

    /** Guarded by this. Null means no delegate yet; destroy sets a DummyInAppPurchase. */
    private IInAppPurchase mDelegate;

    /** Only the first delegate set (or a prior destroy) wins; the caller runs the queued calls. */
    public void delegateTo(IInAppPurchase delegate) {
        boolean removeOld = true;
        while (true) {
            final IInAppPurchase newDelegate;
            final IAction1<IInAppPurchase> action;
            synchronized (this) {
                if (!removeOld) {
                    mQueue.poll();
                } else {
                    if (mDelegate != null) {
                        return; // Race
                    }
                    mDelegate = delegate;
                    removeOld = false;
                }
                if (mQueue.isEmpty()) {
                    return;
                }
                newDelegate = mDelegate;
                action = mQueue.peek();
            }
            action.apply(newDelegate);
        }
    }

    /** Runs the call now, or queues it while there is no delegate or a drain is running. */
    private void call(IAction1<IInAppPurchase> action) {
        IInAppPurchase delegate = null;
        synchronized (this) {
            if (mDelegate == null || !mQueue.isEmpty()) {
                mQueue.add(action);
            } else {
                delegate = mDelegate;
            }
        }
        if (delegate != null) {
            action.apply(delegate);
        }
    }

    @Override
    public void setInAppPurchaseListener(final IInAppPurchaseListener listener) {
        call(iap -> iap.setInAppPurchaseListener(listener));
    }

    @Override
    public void queryProducts(final String[] productIds) {
        call(iap -> iap.queryProducts(productIds));
    }

    @Override
    public void purchase(final String productId) {
        call(iap -> iap.purchase(productId));
    }

    @Override
    public void consumePurchase(final String productId, final String transactionId) {
        call(iap -> iap.consumePurchase(productId, transactionId));
    }

    @Override
    public void restorePurchases() {
        call(IInAppPurchase::restorePurchases);
    }

    @Override
    public void destroy() {
        IInAppPurchase oldDelegate;
        synchronized (this) {
            oldDelegate = mDelegate;
            mDelegate = new DummyInAppPurchase();
            // Queued calls are dropped, not replayed.
            mQueue.clear();
        }
        if (oldDelegate != null) {
            oldDelegate.destroy();
        }
    }
}
