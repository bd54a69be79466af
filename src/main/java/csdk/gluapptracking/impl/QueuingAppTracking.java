package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.glumarketing.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

/**
 * Stands in for the tracking that is still being built. Calls made before delegateTo are queued
 * and replayed on the delegate in order; after that they are forwarded directly. destroy drops
 * the queue and makes every later call a no-op.
 */
public class QueuingAppTracking implements IGluAppTracking {
    /** Guarded by this. The head stays queued while it runs, so later calls queue behind it. */
    private final Queue<IAction1<IGluAppTracking>> mQueue = new ArrayDeque<>();
    /** Guarded by this. Null until delegateTo or destroy. */
    private IGluAppTracking mAppTracking;

    /** Only the first delegate (or an earlier destroy) wins; the queue is replayed on this thread. */
    public void delegateTo(IGluAppTracking delegate) {
        synchronized (this) {
            if (mAppTracking != null) {
                return;
            }
            mAppTracking = delegate;
        }
        while (true) {
            IAction1<IGluAppTracking> action;
            IGluAppTracking target;
            synchronized (this) {
                action = mQueue.peek();
                target = mAppTracking;
            }
            if (action == null) {
                return;
            }
            action.apply(target);
            synchronized (this) {
                mQueue.poll();
            }
        }
    }

    private void run(IAction1<IGluAppTracking> action) {
        IGluAppTracking target;
        synchronized (this) {
            if (mAppTracking == null || !mQueue.isEmpty()) {
                mQueue.add(action);
                return;
            }
            target = mAppTracking;
        }
        action.apply(target);
    }

    @Override
    public void destroy() {
        IGluAppTracking old;
        synchronized (this) {
            old = mAppTracking;
            mAppTracking = new DummyAppTracking();
            mQueue.clear();
        }
        if (old != null) {
            old.destroy();
        }
    }

    @Override public void init(IAppTrackingInternalCallback callback) { run(t -> t.init(callback)); }
    @Override public void logEvent(String name) { run(t -> t.logEvent(name)); }
    @Override public void trackRevenueInUsd(String sku, double price, Map<String, Object> data) { run(t -> t.trackRevenueInUsd(sku, price, data)); }
    @Override public void internal_trackRevenue(String sku, String currency, double localizedPrice, double price, Map<String, Object> data) {
        run(t -> t.internal_trackRevenue(sku, currency, localizedPrice, price, data));
    }
    @Override public void internal_logAdRevenueInUSD(double revenue) { run(t -> t.internal_logAdRevenueInUSD(revenue)); }
    @Override public void internal_updatePrivacyStatus(PrivacyStatus status) { run(t -> t.internal_updatePrivacyStatus(status)); }
    @Override public void setPushToken(String token) { run(t -> t.setPushToken(token)); }
    @Override public void internal_SetRevID(String revID) { run(t -> t.internal_SetRevID(revID)); }
    @Override public void internal_SetUserID(String userID) { run(t -> t.internal_SetUserID(userID)); }
    @Override public void onPause() { run(IGluAppTracking::onPause); }
    @Override public void onResume() { run(IGluAppTracking::onResume); }
}
