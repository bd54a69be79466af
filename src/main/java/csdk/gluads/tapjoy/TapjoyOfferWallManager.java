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

import java.util.Map;
import java.util.concurrent.Callable;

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
    private TJPlacement mPlacement;
    private String mLocation;
    private String mPendingLoad;
    private boolean mShowWhenReady;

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
            mPendingLoad = location;
        }
    }

    private synchronized void request(String location) {
        mLocation = location;
        String name = mPlacementMapping.containsKey(location) ? mPlacementMapping.get(location) : mDefaultPlacement;
        mPlacement = Tapjoy.getPlacement(name, this);
        mPlacement.requestContent();
    }

    /** Tapjoy's connect attempt ended: the load waiting for it goes out. */
    synchronized void onConnectEnded() {
        if (mPendingLoad != null) {
            request(mPendingLoad);
            mPendingLoad = null;
        }
    }

    @Override
    public synchronized void show(String adType, String location, Map<String, Object> extra) {
        if (isLoaded(adType, location, extra)) {
            mPlacement.showContent();
        } else {
            mShowWhenReady = true;
            mLoadingScreen.show();
            load(adType, location, extra);
        }
    }

    @Override
    public synchronized boolean isLoaded(String adType, String location, Map<String, Object> extra) {
        return mPlacement != null && mPlacement.isContentReady();
    }

    private void event(String location, String status, Throwable error) {
        IAdvertisingListener listener = mListener;
        if (listener != null) {
            listener.onPlacementEvent(new PlacementEvent("offerWall", location, status, error, null));
        }
    }

    @Override
    public synchronized void onRequestFailure(TJPlacement placement, TJError error) {
        event(mLocation, "loadFinished", new Exception(error.message));
        if (mShowWhenReady) {
            mShowWhenReady = false;
            mLoadingScreen.hide();
            event(mLocation, "showStarted", new IllegalStateException("Not ready"));
        }
    }

    @Override
    public synchronized void onContentReady(TJPlacement placement) {
        event(mLocation, "loadFinished", null);
        if (mShowWhenReady) {
            mShowWhenReady = false;
            mLoadingScreen.hide();
            placement.showContent();
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        event(mLocation, "showStarted", null);
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        event(mLocation, "showFinished", null);
    }

    @Override
    public synchronized void destroy() {
        mPlacement = null;
        mPendingLoad = null;
    }
}
