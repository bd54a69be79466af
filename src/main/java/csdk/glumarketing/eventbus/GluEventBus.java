/*
 * Wraps the shared server event bus from central services behind one abstract API. At class load
 * it picks a real adapter, or a disconnected fallback when the central services classes cannot be
 * loaded. The real adapter turns incoming maps into Event objects before calling the handler, and
 * publishes Event objects directly as maps. The disconnected bus drops publishes and answers each
 * subscription at once with an unsubscribed event.
 */
package csdk.glumarketing.eventbus;

import android.util.Log;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.IServerEventHandler;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** event bus abstraction to handle weak api use to and from glu.event on android
 *
 */
public abstract class GluEventBus {
    /**
     * A read-only map view over four fields, which lets an Event be published to the server bus as
     * a map with the keys channel, action, sender and data.
     */
    public static class Event implements Map<String, Object>
    {
        public String channel;
        public String action;
        public String sender;
        public Map<String, Object> data;

        public Event() {}

        public Event(String channel, String action, String sender, Map<String, Object>data) {
            this.channel = channel;
            this.action = action;
            this.sender = sender;
            this.data = data;
        }

        @Override
        public int size() {
            // Always 4, since keySet is the fixed key set; isEmpty is therefore always false.
            return keySet().size();
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {
            // True for all four keys, even when the field behind one is null.
            return KEYS.contains(key);
        }

        @Override
        public boolean containsValue(Object value) { return values().contains(value); }

        @Override
        public Object get(Object key) {
            if ( key == null )
                return null;
            if ( key.equals(EVT_CHANNEL))
                return channel;
            if ( key.equals(EVT_ACTION) )
                return action;
            if ( key.equals(EVT_SENDER))
                return sender;
            if ( key.equals(EVT_DATA))
                return data;
            return null;
        }

        /**
         * Every mutator throws, keeping the map view fixed; the public fields are changed directly
         * instead.
         */
        @Override
        public Object put(String key, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ?> m) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> keySet() {
            return KEYS;
        }

        @Override
        public Collection<Object> values() {
            return Arrays.<Object>asList(channel, action, sender, data);
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            // Builds a new set on each call, so changing it has no effect on the event.
            final Set<Entry<String, Object>> set = new HashSet<>();
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_CHANNEL, channel));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_ACTION, action));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_SENDER, sender));
            set.add(new AbstractMap.SimpleImmutableEntry<String, Object>(EVT_DATA, data));
            return set;
        }
    }

    private static final String EVT_CHANNEL = "channel";
    private static final String EVT_ACTION = "action";
    private static final String EVT_SENDER = "sender";
    private static final String EVT_DATA = "data";
    /**
     * Shared by every Event's keySet and containsKey, and built by createKeys from the four key
     * names.
     */
    private static final Set<String> KEYS = createKeys();

    // DISCONNECTED must be initialized before SHARED, which may fall back to it
    public static final GluEventBus DISCONNECTED = new DisconnectedEventBus();
    /**
     * Built during class initialization; GLOBAL_TOKEN is then taken from whichever bus was chosen.
     */
    public static final GluEventBus SHARED = createEventBus();
    public static final Object GLOBAL_TOKEN = SHARED.globalToken();

    public abstract Object subscribe(Object owner, String id, Collection<String> channels,IEventHandler eventHandler);
    public abstract void unsubscribe(Object owner);
    public abstract void publish(Object owner,Event evt);
    public abstract boolean isConnected();
    protected abstract Object globalToken();

    private static class RealEventBus extends GluEventBus {
        private final IServerEventBus mEventBus;
        public RealEventBus(IServerEventBus eventBus) {
            mEventBus = eventBus;
        }

        @Override
        public Object subscribe(Object owner, String id, Collection<String> channels, final IEventHandler handler) {
            // A null handler is passed to the server bus as null rather than wrapped.
            IServerEventHandler eventHandler = null;
            if ( handler != null ) {
                eventHandler = new IServerEventHandler() {
                    @Override
                    public void handleEvent(IServerEventBus eventBus, Object owner, String id, Map<String, Object> event) throws Exception {
                        // Each field is read from the incoming map by key and cast, and a null map
                        // reaches the handler as a null Event.
                        Event evt = null;
                        if ( event != null ) {
                            evt = new Event();
                            evt.channel = (String)event.get(EVT_CHANNEL);
                            evt.action = (String)event.get(EVT_ACTION);
                            evt.sender = (String)event.get(EVT_SENDER);
                            evt.data = (Map<String,Object>)event.get(EVT_DATA);
                        }
                        handler.handleEvent(RealEventBus.this, owner, id, evt);

                    }
                };
            }
            return mEventBus.subscribe(owner, id, channels, eventHandler);
        }

        @Override
        public void unsubscribe(Object owner) {
            mEventBus.unsubscribe(owner);
        }

        @Override
        public void publish(Object owner, Event evt) {
            // The Event itself is passed as the map payload.
            mEventBus.publish(owner, evt);
        }

        @Override
        protected Object globalToken() {
            return mEventBus.globalToken();
        }

        @Override
        public boolean isConnected() {
            return true;
        }
    }

    /**
     * Used when the central services bus is unavailable; unsubscribe and publish do nothing.
     */
    private static class DisconnectedEventBus extends GluEventBus {
        @Override
        public Object subscribe(Object owner, String id, Collection<String> channels, IEventHandler eventHandler) {
            // The handler is called synchronously with an unsubscribed event on channel #me, and
            // any exception it throws is only logged; the returned token is null.
            if ( eventHandler != null ) {
                try {
                    eventHandler.handleEvent(this, owner, id, new Event("#me", "unsubscribed", "@eb.disconnected", null));
                } catch (Exception e) {
                    Log.e("DisconnectedEventBus", "Failed to destroy handler", e);
                }
            }
            return null;
        }

        @Override
        public void unsubscribe(Object owner) {

        }

        @Override
        public void publish(Object owner, Event evt) {

        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        protected Object globalToken() {
            // The bus serves as its own global token.
            return this;
        }
    }

    private static Set<String> createKeys() {
        final Set<String> set = new HashSet<>();
        set.add(EVT_CHANNEL);
        set.add(EVT_ACTION);
        set.add(EVT_SENDER);
        set.add(EVT_DATA);
        return set;
    }

    private static GluEventBus createEventBus() {
        // NoClassDefFoundError is raised when a class this call needs cannot be loaded at runtime,
        // as when the central services library is absent, and it selects the disconnected bus;
        // other errors are not caught.
        try {
            IServerEventBus eventBus = ServerEventBus.getShared();
            return new RealEventBus(eventBus);
        } catch(NoClassDefFoundError error) {
            return DISCONNECTED;
        }
    }

    /**
     * Receives each event for a subscription, together with the bus and the subscriber's owner and
     * id.
     */
    public interface IEventHandler {
        void handleEvent(GluEventBus eventBus, Object owner, String subId, Event msg) throws Exception;
    }
}
