/*
 * Implemented by AdvertisingImpl and GluAdsEventHandler to receive each PlacementEvent.
 */
package csdk.gluads;

public interface IAdvertisingListener {
    void onPlacementEvent(PlacementEvent event);
}
