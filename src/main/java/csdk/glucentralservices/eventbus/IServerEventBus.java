package csdk.glucentralservices.eventbus;

import java.util.Collection;
import java.util.Map;

/** The process-wide bus the SDKs' GluEventBus wrappers talk through. */
public interface IServerEventBus {
    /** Returns the new subscription's token, used to publish and to unsubscribe. */
    Object subscribe(Object owner, String id, Collection<String> channels, IServerEventHandler handler);

    void unsubscribe(Object token);

    /** Delivers the event to every subscriber of the event's "channel". */
    void publish(Object token, Map<String, Object> event);

    Object globalToken();
}
