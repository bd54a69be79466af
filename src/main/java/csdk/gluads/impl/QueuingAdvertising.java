package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.glumarketing.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

/**
 * Stands in for an IAdvertising that is not yet available. Calls made before delegateTo are
 * queued and replayed on the delegate in order, and after that they are forwarded directly.
 */
public class QueuingAdvertising implements IAdvertising {
    /** Guarded by this. The head stays in the queue while it runs, as in QueuingMarketing. */
    private final Queue<IAction1<IAdvertising>> mQueue = new ArrayDeque<>();
    /** Guarded by this. Null until delegateTo; a DummyAdvertising after destroy. */
    private IAdvertising mDelegate;

    /** Only the first delegate (or a prior destroy) wins; the calling thread replays the queue. */
    public void delegateTo(IAdvertising delegate) {
        boolean removeOld = true;
        while (true) {
            final IAdvertising current;
            final IAction1<IAdvertising> action;
            synchronized (this) {
                if (!removeOld) {
                    mQueue.poll();
                } else {
                    if (mDelegate != null) {
                        return;
                    }
                    mDelegate = delegate;
                    removeOld = false;
                }
                if (mQueue.isEmpty()) {
                    return;
                }
                current = mDelegate;
                action = mQueue.peek();
            }
            action.apply(current);
        }
    }

    /** Runs the call on the delegate, or queues it while there is none or a replay runs. */
    private void run(IAction1<IAdvertising> call) {
        final IAdvertising current;
        synchronized (this) {
            if (mDelegate == null || !mQueue.isEmpty()) {
                mQueue.add(call);
                return;
            }
            current = mDelegate;
        }
        call.apply(current);
    }

    @Override
    public void setAdvertisingListener(final IAdvertisingListener listener) {
        run(a -> a.setAdvertisingListener(listener));
    }

    @Override
    public void load(final String adType, final String location, final Map<String, Object> extra) {
        run(a -> a.load(adType, location, extra));
    }

    @Override
    public void show(final String adType, final String location, final Map<String, Object> extra) {
        run(a -> a.show(adType, location, extra));
    }

    /** False while there is no delegate yet. */
    @Override
    public boolean isLoaded(String adType, String location, Map<String, Object> extra) {
        final IAdvertising current;
        synchronized (this) {
            current = mDelegate;
        }
        return current != null && current.isLoaded(adType, location, extra);
    }

    @Override
    public void setCustomProperties(final Map<String, Object> properties) {
        run(a -> a.setCustomProperties(properties));
    }

    @Override
    public void setUserIdentifier(final String userIdentifier, final Map<String, Object> extra) {
        run(a -> a.setUserIdentifier(userIdentifier, extra));
    }

    @Override
    public void internal_setGemsData(final String state, final Map<String, Object> extra) {
        run(a -> a.internal_setGemsData(state, extra));
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
        run(a -> a.internal_updatePrivacyStatus(privacyStatus));
    }

    /** Queued calls are dropped; a delegate set later is ignored. */
    @Override
    public void destroy() {
        final IAdvertising old;
        synchronized (this) {
            old = mDelegate;
            mDelegate = new DummyAdvertising();
            mQueue.clear();
        }
        if (old != null) {
            old.destroy();
        }
    }
}
