package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

import java.util.Random;

/**
 * Event receiver implementation that is used to bridge the Firebase messaging and notifications
 * subsystem with our API.
 *
 * Note that the user is responsible for configuring a broadcast listener using the action filter
 * 'com.ea.eadp.notifications.FORWARD_AS_ORDERED_BROADCAST'. Without it, a push notification will be dropped.
 */
public class LocalBroadcastForwarder extends BroadcastReceiver {
    private static final String TAG = "LocalBroadcastForwarder";

    /**
     * Final, so subclasses cannot change the entry point. Every payload starts as not deliverable
     * until the foreground path marks it.
     */
    @Override
    public final void onReceive( Context context, Intent intent ) {
        Bundle extras = intent.getExtras();

        if( extras == null ) {
            Log.error(TAG, "Local notification broadcast received with invalid extras bundle, ignoring.");
            return;
        }

        // Source: this event was received from a local broadcast.
        extras.putString( "isDeliverable", "false" );
        handleNewLocalNotification( context, extras );
    }

    /**
     * Callback for all local FCM and local notification broadcasts. In the foreground the event is
     * forwarded to the notification service; in the background the notification is posted to the
     * status bar.
     *
     * @param context The current Application context.
     * @param bundle The bundle contained packaged by the local intent/broadcast.
     */
    private void handleNewLocalNotification( Context context, Bundle bundle ) {
        // Both click payloads and delete intents require pushId, because its hash is reused as the
        // notification ID and as the request code.
        String identifier = bundle.getString( "pushId", "");

        if( identifier.isEmpty() ) {
            Log.error( TAG, "Local notification has empty identifier. Dropping notification.");
            return;
        }

        // Checked before the foreground test, so a cleared notification is removed from
        // persistence whatever the app state.
        if ( bundle.getBoolean( "isDeleteIntent" )) {
            Log.info( TAG, "Notification %s was cleared.", identifier );

            // The notification has been cleared; attempt to remove it from persistence.
            PersistenceManager.removeNotification( context, identifier );

            return;
        }

        if( ApplicationLifecycle.getInstance().isAppInForeground() ) {
            showMessage( bundle );

            // Flag the incoming notification as a deliverable payload (which it is).
            bundle.putString( "isDeliverable", "true" );

            NotificationEvent event = new NotificationEvent( bundle );
            Log.debug(TAG, "Local notification received with extras: %s", event.toStringWithIndent(4) );

            // Now, launch the event to the notifications' singleton. This will forward it to any callbacks.
            NotificationService.getInstance().onReceived( event );
        }
        else {
            // Background path: the Notification object must already be built and attached by
            // FCMMessageService. A payload without it is dropped.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationEvent event = new NotificationEvent( bundle );
            Notification notification = event.getNotificationObject();
            if( notification == null ) {
                Log.error( TAG, "Notification intent does not contain the native Notification object. " +
                        "Cannot post notification." );
                return;
            }

            Intent intent = new Intent( context, NotificationClickedActivity.class );
            intent.putExtras( bundle );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK );
            // A random action makes each click intent differ under Intent.filterEquals. A new
            // one-shot pending intent is then created instead of reusing one with older extras.
            intent.setAction( String.valueOf(new Random().nextInt()));

            // Both pending intents use identifier.hashCode() as request code and are one-shot and immutable.
            notification.contentIntent = PendingIntent.getActivity(
                    context,
                    identifier.hashCode(),
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // this.getClass() targets the runtime receiver class, so a subclass registered in the
            // manifest receives its own delete broadcasts.
            Intent deleteIntent = new Intent( context, this.getClass());
            deleteIntent.putExtra( "pushId", identifier );
            deleteIntent.putExtra( "isDeleteIntent", true );
            notification.deleteIntent = PendingIntent.getBroadcast(
                    context,
                    identifier.hashCode(),
                    deleteIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // Using the pushId hash as the ID means a repeated pushId replaces the notification
            // already shown.
            notificationManager.notify( identifier.hashCode(), notification );

            // Save notification event persistence.
            PersistenceManager.saveNotification( context, event );
        }
    }

    private void showMessage( Bundle pushData ) {
        // Nothing to do here.
    }
}
