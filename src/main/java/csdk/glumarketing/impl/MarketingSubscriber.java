/*
 * Registers a subscriber with the broadcast manager under a key supplied by the caller; for any
 * intent it receives, it only logs the action. Because the constructor is private, subscribe is
 * the only way to create one, and MarketingHandler later passes the same key to unsubscribe in its
 * onDestroy.
 */
package csdk.glumarketing.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.util.broadcastmanager.IBroadcastManger;
import csdk.glumarketing.util.broadcastmanager.ISubscriber;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.Collections;
import java.util.UUID;

public class MarketingSubscriber implements ISubscriber {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    private final Activity mActivity;
    private final IMarketingListener marketingListener;
    private final SharedPreferences mSharedPreferences;

    private MarketingSubscriber(final Activity activity, final IMarketingListener marketingListener, final SharedPreferences sharedPreferences) {
        this.marketingListener = marketingListener;
        this.mSharedPreferences = sharedPreferences;
        this.mActivity = activity;
    }

    public static ISubscriber subscribe(final Activity activity, final IBroadcastManger broadcastManger, final UUID key, final IMarketingListener marketingListener, final SharedPreferences sharedPreferences) {

        // No actions or categories are added to this filter, so which intents get through is up to
        // the broadcast manager.
        final IntentFilter intentFilter = new IntentFilter();

        final ISubscriber subscriber = new MarketingSubscriber(activity, marketingListener, sharedPreferences);
        broadcastManger.subscribe(key, subscriber, Collections.singleton(intentFilter));

        return subscriber;
    }

    @Override
    public void onReceive(IBroadcastManger broadcastManger, Intent intent) {
        // Logs the action, which may be null, and takes no other step.
        mLog.i("MARKETING.BROADCAST.INFO", "m", "no-action-handlers", "v", intent.getAction());
    }
}
