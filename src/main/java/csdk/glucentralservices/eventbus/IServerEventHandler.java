package csdk.glucentralservices.eventbus;

import java.util.Map;

public interface IServerEventHandler {
    /** token is the receiving subscription's own token. */
    void handleEvent(IServerEventBus eventBus, Object token, String id, Map<String, Object> event) throws Exception;
}
