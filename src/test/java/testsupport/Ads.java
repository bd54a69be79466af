/*
 * Helps ads SDK tests look behind QueuingAdvertising. delegate reads the private mDelegate and
 * mQueue fields by reflection, idling Robolectric's main looper between polls, and returns the
 * delegate once it is set and the queue is empty. impl then calls AdvertisingProxy's private next
 * on that delegate to reach the AdvertisingImpl. Events records placement events as text, and
 * Network is a DummyAdvertising that records the load, show and destroy calls reaching it and
 * reports a settable isLoaded.
 */
package testsupport;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.QueuingAdvertising;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Helpers for the ads SDK's tests: waiting for its worker thread, and a network that records. */
public final class Ads {
    /**
     * Only static helpers; no instances.
     */
    private Ads() {}

    /** Runs the main looper until the factory's worker thread has handed ads its delegate. */
    public static IAdvertising delegate(IAdvertising ads) throws Exception {
        Field field = QueuingAdvertising.class.getDeclaredField("mDelegate");
        field.setAccessible(true);
        Field queue = QueuingAdvertising.class.getDeclaredField("mQueue");
        queue.setAccessible(true);
        // At most 1000 polls with 10 ms sleeps, about ten seconds plus the time spent idling.
        for (int i = 0; i < 1000; i++) {
            Object delegate;
            boolean replayed;
            // Both fields are read under the ads object's monitor, so they describe one moment.
            synchronized (ads) {
                delegate = field.get(ads);
                replayed = ((java.util.Collection<?>) queue.get(ads)).isEmpty();
            }
            // Robolectric's main looper runs posted tasks only when idled, so each poll lets
            // main-thread work proceed.
            shadowOf(getMainLooper()).idle();
            // The values checked were read before this idle; a change made during it is seen on
            // the next poll.
            if (delegate != null && replayed) {
                return (IAdvertising) delegate;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the ads were never created");
    }

    /** The AdvertisingImpl behind the proxies of the created ads. */
    public static AdvertisingImpl impl(IAdvertising ads) throws Exception {
        // The private method is looked up on AdvertisingProxy, so the delegate must be one, and
        // the cast needs next to return an AdvertisingImpl.
        Method next = AdvertisingProxy.class.getDeclaredMethod("next");
        next.setAccessible(true);
        return (AdvertisingImpl) next.invoke(delegate(ads));
    }

    /** Collects the placement events as text. */
    public static class Events implements IAdvertisingListener {
        /**
         * Synchronized list, so reads that iterate it must hold its lock.
         */
        public final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onPlacementEvent(PlacementEvent event) {
            // For example "interstitial main LOADED", with the error message and then the data
            // added only when each is non-null.
            list.add(event.adType + " " + event.placement + " " + event.status
                    + (event.error != null ? " " + event.error.getMessage() : "")
                    + (event.data != null ? " " + event.data : ""));
        }
    }

    /** An ad network component that records the calls reaching it. */
    public static class Network extends DummyAdvertising {
        /**
         * Calls in arrival order; a plain list, not synchronized.
         */
        public final List<String> calls = new ArrayList<>();
        /**
         * Returned by isLoaded for every ad type and location.
         */
        public boolean loaded;

        @Override
        public void load(String adType, String location, Map<String, Object> extra) {
            calls.add("load " + adType + " " + location);
        }

        @Override
        public void show(String adType, String location, Map<String, Object> extra) {
            calls.add("show " + adType + " " + location);
        }

        @Override
        public boolean isLoaded(String adType, String location, Map<String, Object> extra) {
            return loaded;
        }

        @Override
        public void destroy() {
            calls.add("destroy");
        }
    }
}
