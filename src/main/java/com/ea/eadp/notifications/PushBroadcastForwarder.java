package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ea.eadp.foundation.Log;

/**
 * Receives push notification broadcasts and posts the contained native notification to the status bar.
 */
public class PushBroadcastForwarder extends BroadcastReceiver {

    private static final String TAG = "PushBroadcastForwarder";

    /**
     * An intent without extras posts nothing.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.error(TAG, "Unable to get extras from Intent");
            return;
        }

        handleNewPushNotification(context, bundle);
    }

    /**
     * Posts the native notification carried in the push data. Clicking the notification opens
     * {@link NotificationClickedActivity} with the push data as extras. Notifications with a collapse
     * key (other than "do_not_collapse") are posted under that key so they replace each other.
     *
     * @param context The Context from the Broadcaster.
     * @param intentData The push notification data.
     */
    protected void handleNewPushNotification(Context context, Bundle intentData) {
        // we use this method to get the native Notification object only
        NotificationEvent notificationEvent = new NotificationEvent(intentData);

        // The connected native notification should have been saved to this Bundle, otherwise we have no information to show one.
        Notification notificationObject = notificationEvent.getNotificationObject();
        if(notificationObject == null) {
            Log.error(TAG, "Notification intent does not contain the native Notification object. Cannot post notification.");
            return;
        }

        // pushId drives both the PendingIntent request code and, when not collapsing, the
        // notification id.
        String pushId = intentData.getString("pushId");

        if(pushId == null || pushId.isEmpty()) {
            // Should never happen
            Log.error(TAG, "Aborting handleNewPushNotification: push notification has empty identifier. This should not happen.");
        } else {
            // Pass the received extra data to the click activity:
            Intent clickIntent  = new Intent(context, NotificationClickedActivity.class);
            clickIntent.putExtras(intentData);

            // NEW_TASK is required when starting an activity from a receiver's context. CLEAR_TASK
            // makes the clicked activity start in a fresh task.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Android 12 and later require a mutability flag. UPDATE_CURRENT replaces the extras
            // of an existing PendingIntent with the same request code.
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

            // Pass the extra data in the PendingIntent:
            //   hashCode is OK here, we only want to have an identifier for the delivered Intents to ensure
            //   that they are properly uncollided when clicked.
            PendingIntent contentIntent = PendingIntent.getActivity(context, pushId.hashCode(), clickIntent, flags);

            // Set after the notification was built, so a click opens NotificationClickedActivity
            // with all push extras.
            notificationObject.contentIntent = contentIntent;

            String collapse_key = intentData.getString("collapse_key");
            boolean supportsCollapsing = true;
            // Matched case-insensitively, so "DO_NOT_COLLAPSE" also disables collapsing.
            if(collapse_key == null || collapse_key.equalsIgnoreCase("do_not_collapse")) {
                supportsCollapsing = false;
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                if (supportsCollapsing) {
                    // Tag = collapse key with fixed id 0, so a newer notification with the same
                    // key replaces the one shown.
                    notificationManager.notify(collapse_key, 0, notificationObject);
                } else {
                    // Without collapsing, only a notification with the same pushId replaces this
                    // one.
                    notificationManager.notify(pushId.hashCode(), notificationObject);
                }
            } catch (Exception e) {
                Log.error(TAG, "Unable to post notification to status bar.", e);
            }
        }
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    protected void showMessage(Bundle pushBundle) {

    }
}
