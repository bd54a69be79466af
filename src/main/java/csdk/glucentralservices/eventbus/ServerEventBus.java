package csdk.glucentralservices.eventbus;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-process publish/subscribe by channel. Delivery is synchronous on the publisher's thread, to a
 * snapshot of the subscribers, so a handler may subscribe or unsubscribe while it runs. A handler
 * that throws is logged and the others still get the event.
 */
public class ServerEventBus implements IServerEventBus {
    private static final String TAG = "ServerEventBus";
    private static final ServerEventBus SHARED = new ServerEventBus();

    private final Object mGlobalToken = new Object();
    private final List<Subscription> mSubscriptions = new ArrayList<>();

    private static class Subscription {
        final Object token = new Object();
        final String id;
        final Set<String> channels;
        final IServerEventHandler handler;

        Subscription(String id, Collection<String> channels, IServerEventHandler handler) {
            this.id = id;
            this.channels = new HashSet<>(channels);
            this.handler = handler;
        }
    }

    public static IServerEventBus getShared() {
        return SHARED;
    }

    @Override
    public Object subscribe(Object owner, String id, Collection<String> channels, IServerEventHandler handler) {
        Subscription subscription = new Subscription(id, channels, handler);
        synchronized (mSubscriptions) {
            mSubscriptions.add(subscription);
        }
        return subscription.token;
    }

    @Override
    public void unsubscribe(Object token) {
        synchronized (mSubscriptions) {
            for (int i = 0; i < mSubscriptions.size(); i++) {
                if (mSubscriptions.get(i).token == token) {
                    mSubscriptions.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public void publish(Object token, Map<String, Object> event) {
        Object channel = event.get("channel");
        List<Subscription> receivers = new ArrayList<>();
        synchronized (mSubscriptions) {
            for (Subscription subscription : mSubscriptions) {
                if (subscription.handler != null && subscription.channels.contains(channel)) {
                    receivers.add(subscription);
                }
            }
        }
        for (Subscription subscription : receivers) {
            try {
                subscription.handler.handleEvent(this, subscription.token, subscription.id, event);
            } catch (Exception e) {
                Log.e(TAG, "Handler " + subscription.id + " failed on " + channel + "/" + event.get("action"), e);
            }
        }
    }

    @Override
    public Object globalToken() {
        return mGlobalToken;
    }
}
