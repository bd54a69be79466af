/*
 * Keeps one process-wide wrapper around LocalBroadcastManager that groups receivers under a caller
 * key. subscribe makes one receiver per filter and records them under the key; each receiver
 * forwards to the subscriber together with this manager. unsubscribe removes the key and
 * unregisters all its receivers. Both are synchronized, so the map and the registrations change
 * together. Check isSupported before getInstance, because the constructor touches the androidx
 * class.
 */
package csdk.glumarketing.util.broadcastmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** In-process broadcasts over androidx LocalBroadcastManager. */
public class GluBroadcastManager implements IBroadcastManger {
    private static GluBroadcastManager sInstance;

    private final LocalBroadcastManager mManager;
    /**
     * Maps each key to every receiver registered under it; keys match by equals and hashCode.
     */
    private final Map<Object, List<BroadcastReceiver>> mReceivers = new HashMap<>();

    private GluBroadcastManager(Context context) {
        mManager = LocalBroadcastManager.getInstance(context);
    }

    /** False when the androidx class is not in the app. */
    public static boolean isSupported() {
        try {
            // Loading the class by name needs no direct reference to it, so a missing class only
            // gives false.
            Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static synchronized GluBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the singleton holds no activity; later calls
            // reuse the first instance, whatever context they pass.
            sInstance = new GluBroadcastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public synchronized void subscribe(Object key, final ISubscriber subscriber, Collection<IntentFilter> filters) {
        List<BroadcastReceiver> receivers = mReceivers.get(key);
        if (receivers == null) {
            // Subscribing again with a known key adds to its list, so one unsubscribe drops both
            // rounds.
            mReceivers.put(key, receivers = new ArrayList<>());
        }
        for (IntentFilter filter : filters) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    subscriber.onReceive(GluBroadcastManager.this, intent);
                }
            };
            receivers.add(receiver);
            mManager.registerReceiver(receiver, filter);
        }
    }

    @Override
    public synchronized void unsubscribe(Object key) {
        List<BroadcastReceiver> receivers = mReceivers.remove(key);
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                mManager.unregisterReceiver(receiver);
            }
        }
    }
}
