package csdk.glumarketing.util.broadcastmanager;

import android.content.IntentFilter;

import java.util.Collection;

public interface IBroadcastManger {
    /** Registers the subscriber for each filter, under key. */
    void subscribe(Object key, ISubscriber subscriber, Collection<IntentFilter> filters);

    /** Drops every registration made under key. */
    void unsubscribe(Object key);
}
