/*
 * Maps each game location to a Tapjoy placement, requests its content and shows it, reporting load
 * and show progress as offerWall events. Loads made before Tapjoy connects wait in a queue that
 * the connect state's end signal flushes. A show of content not yet ready parks its location, puts
 * up the loading screen and loads; the content-ready or failure callback then either shows it or
 * reports the refusal and hides the screen. Two maps link placements and locations both ways,
 * since Tapjoy's callbacks carry only the placement.
 */
package csdk.gluads.tapjoy;

import android.app.Activity;

import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offerWall component on Tapjoy placements: a game location opens the Tapjoy placement the
 * mapping gives it (else the default one). A load made before Tapjoy is connected is requested
 * when the connect ends; a show of content not yet there loads it behind the loading screen and
 * shows it when it is ready.
 */
public class TapjoyOfferWallManager extends DummyAdvertising implements TJPlacementListener {
    private final Map<String, String> mPlacementMapping;
    private final String mDefaultPlacement;
    private final LoadingScreen mLoadingScreen;
    private volatile IAdvertisingListener mListener;
    /** The placement requested last for each game location. */
    private final Map<String, TJPlacement> mPlacements = new HashMap<>();
    /** The game location each requested placement is for. */
    private final Map<TJPlacement, String> mLocations = new ConcurrentHashMap<>();
    /**
     * A set, so repeated loads for one location before connect become one request, sent in
     * first-added order.
     */
    private final Set<String> mPendingLoads = new LinkedHashSet<>();
    /**
     * Only one location waits to be shown; a later show of unready content replaces it.
     */
    private String mShowWhenReady;

    public TapjoyOfferWallManager(Callable<Activity> activityGetter, Map<String, String> placementMapping,
            String defaultPlacement, LoadingScreen loadingScreen) {
        mPlacementMapping = placementMapping;
        mDefaultPlacement = defaultPlacement;
        mLoadingScreen = loadingScreen;
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void load(String adType, String location, Map<String, Object> extra) {
        event(location, "loadStarted", null);
        if (Tapjoy.isConnected()) {
            request(location);
        } else {
            // loadStarted is sent either way; the request itself waits for onConnectEnded.
            mPendingLoads.add(location);
        }
    }

    private synchronized void request(String location) {
        String name = mPlacementMapping.containsKey(location) ? mPlacementMapping.get(location) : mDefaultPlacement;
        TJPlacement placement = Tapjoy.getPlacement(name, this);
        // A new request replaces the location's placement here, while the older placement's entry
        // in mLocations stays, so its late callbacks still name the location.
        mPlacements.put(location, placement);
        mLocations.put(placement, location);
        placement.requestContent();
    }

    /** Tapjoy's connect attempt ended: the loads waiting for it go out. */
    synchronized void onConnectEnded() {
        // Runs whenever the connect state is set to not connecting.
        for (String location : mPendingLoads) {
            request(location);
        }
        mPendingLoads.clear();
    }

    @Override
    public synchronized void show(String adType, String location, Map<String, Object> extra) {
        if (isLoaded(adType, location, extra)) {
            // isLoaded being true means a placement exists for the location, so this get is not
            // null.
            mPlacements.get(location).showContent();
        } else {
            mShowWhenReady = location;
            mLoadingScreen.show();
            load(adType, location, extra);
        }
    }

    @Override
    public synchronized boolean isLoaded(String adType, String location, Map<String, Object> extra) {
        TJPlacement placement = mPlacements.get(location);
        return placement != null && placement.isContentReady();
    }

    private void event(String location, String status, Throwable error) {
        IAdvertisingListener listener = mListener;
        if (listener != null) {
            listener.onPlacementEvent(new PlacementEvent("offerWall", location, status, error, null));
        }
    }

    @Override
    public synchronized void onRequestFailure(TJPlacement placement, TJError error) {
        String location = mLocations.get(placement);
        event(location, "loadFinished", new Exception(error.message));
        // A load result for another location leaves a waiting show alone; equals is false while
        // nothing waits.
        if (location.equals(mShowWhenReady)) {
            mShowWhenReady = null;
            mLoadingScreen.hide();
            event(location, "showStarted", new IllegalStateException("Not ready"));
        }
    }

    @Override
    public synchronized void onContentReady(TJPlacement placement) {
        String location = mLocations.get(placement);
        event(location, "loadFinished", null);
        if (location.equals(mShowWhenReady)) {
            mShowWhenReady = null;
            mLoadingScreen.hide();
            placement.showContent();
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        // showStarted comes from Tapjoy's callback rather than from the show call.
        event(mLocations.get(placement), "showStarted", null);
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        event(mLocations.get(placement), "showFinished", null);
    }

    @Override
    public synchronized void destroy() {
        // Afterwards isLoaded is false for every location until a new load; mLocations keeps its
        // entries.
        mPlacements.clear();
        mPendingLoads.clear();
    }
}
