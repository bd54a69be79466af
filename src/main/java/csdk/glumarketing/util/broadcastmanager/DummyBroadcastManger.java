package csdk.glumarketing.util.broadcastmanager;

import android.content.IntentFilter;

import java.util.Collection;

/** Used where local broadcasts are not available: nothing is registered or received. */
public class DummyBroadcastManger implements IBroadcastManger {
    public static final DummyBroadcastManger INSTANCE = new DummyBroadcastManger();

    @Override
    public void subscribe(Object key, ISubscriber subscriber, Collection<IntentFilter> filters) {
    }

    @Override
    public void unsubscribe(Object key) {
    }
}
