package csdk.gluiap;

import java.util.List;
import java.util.Map;

/** Passed whole to native code, which reads its fields. error is null on success. */
public class QuerySubscriptionsEvent {
    public final List<Map<String, Object>> items;
    public final String error;

    public QuerySubscriptionsEvent(List<Map<String, Object>> items, String error) {
        this.items = items;
        this.error = error;
    }
}
