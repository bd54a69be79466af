package csdk.gluads;

import java.util.Map;

/**
 * What happened to an ad type at a placement: status is e.g. loadStarted, loadFinished,
 * showStarted, showFinished, sdkInitialized; error is null on success.
 */
public class PlacementEvent {
    public final String adType;
    public final String placement;
    public final String status;
    public final Throwable error;
    public final Map<String, Object> data;

    public PlacementEvent(String adType, String placement, String status, Throwable error, Map<String, Object> data) {
        this.adType = adType;
        this.placement = placement;
        this.status = status;
        this.error = error;
        this.data = data;
    }
}
