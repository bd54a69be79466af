package com.ea.eadp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles notifications that were delivered through the Firebase messaging service.
 * This can be configured through an entry in the application's AndroidManifest.
 */
public class FCMMessageService extends JobIntentService {
    private static final String TAG = "FCMMessageService";

    /**
     * Action that a receiver in this package must declare in its manifest intent filter;
     * getBroadcastForwarderComponent finds the forwarding receiver by this exact string.
     */
    private static final String RECEIVER_ACTION = "com.ea.eadp.notifications.FORWARD_AS_ORDERED_BROADCAST";
    /**
     * A collapse_key equal to this value, in any letter case, turns off grouping for that
     * notification.
     */
    private static final String DO_NOT_COLLAPSE = "do_not_collapse";

    /**
     * Convenience method to allow for subclasses to modify the notification's appearance.
     * @param builder Receives the default notification builder constructed by the default service.
     * @param data the payload data that was received from the notification.
     */
    protected void customizeNotification( NotificationCompat.Builder builder, Bundle data ) {
        // Each early return below leaves the builder with only what was set before it. This method
        // never builds or posts the notification itself.
        String identifier = data.getString( "pushId", "" );
        if( identifier.isEmpty() ) {
            Log.error( TAG, "Notification identifier is undefined. Cannot post notification to the status bar.");
            return;
        }

        Resources resources = getResources();

        // Note: always set SmallIcon to a default entry. Otherwise the notification won't be displayed.
        int iconId = resources.getIdentifier("pn_icon", "drawable", getPackageName());
        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        if( iconId == 0 ) {
            Log.error( TAG, "Unable to find application icon resource at path \"res/drawable/pn_icon.xml\"." +
                    "A small icon is required to construct a valid notification." );
            return;
        }
        builder.setSmallIcon(iconId);

        int titleId = resources.getIdentifier("app_name", "string", getPackageName());
        if( titleId == 0 ) {
            Log.error( TAG, "Unable to find application title resource string (app_name) " +
                    "at path \"res/values/strings.xml\"." );
            return;
        }

        // Here, we make an important assumption: if the 'title' field is NOT present in the payload
        // data, we will always assign the application's name.
        String title = data.getString( "title", "" );
        if( title.isEmpty() ) {
            title = resources.getString( titleId );
        }

        String message = data.getString( "message", "" );
        if( message.isEmpty() ) {
            Log.error( TAG, "Push notification message is invalid. " +
                    "An error occurred while parsing the Firebase notification payload." );
            return;
        }

        // Bit mask of Notification.DEFAULT_* flags. With VIBRATE granted it holds all three flags,
        // otherwise only lights and sound.
        int defaultValues = 0;

        // We want sound and vibration, but at the very least, we need to have sound; therefore,
        // we'll check first if we have the vibrate permission, and if we don't, we won't request it.
        // If we don't have vibrate, we will still request lights and sound, since those don't
        // require special permissions in the manifest.
        if( checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED ) {
            defaultValues |= Notification.DEFAULT_VIBRATE;
        }
        defaultValues |= Notification.DEFAULT_LIGHTS;
        defaultValues |= Notification.DEFAULT_SOUND;

        builder.setContentTitle( title )
                .setStyle( new NotificationCompat.BigTextStyle().bigText( message ) )
                .setContentText( message )
                .setAutoCancel( true )
                .setDefaults( defaultValues );

        // Construct the broadcast to be received by 'LocalBroadcastForwarder'.
        ComponentName component = getBroadcastForwarderComponent();
        Intent forwardIntent = new Intent();
        forwardIntent.setComponent( component );

        forwardIntent.putExtra( "pushId", identifier );
        // LocalBroadcastForwarder treats isDeleteIntent=true as a cleared notification and removes
        // the persisted event for this pushId.
        forwardIntent.putExtra( "isDeleteIntent", true ); // flag this as being invoked only on delete.

        // Get collapse key from payload and see if we already have a notification with that key.
        // If we do, then we want to combine this one with it.
        // Otherwise, we want to create one and then register it with its collapsed key.
        String collapseKey = data.getString( "collapse_key" );
        // A missing key or the do-not-collapse value skips grouping, so the BigTextStyle set above
        // stays in place.
        if ( collapseKey != null && !collapseKey.equalsIgnoreCase( DO_NOT_COLLAPSE ) ) {
            // Construct collapse key to be file-system compatible and store collapse key to intent.
            String collapseKeyFileCompatible = collapseKey
                    .replace( File.pathSeparator, "-" )
                    .replace( File.separator, "_" );
            // On Android, pathSeparator is ":" and separator is "/", so "news:eu/1" becomes
            // "news-eu_1". NotificationClickedActivity applies the same two replacements to clear
            // the same stored list.
            forwardIntent.putExtra( "collapse_key", collapseKeyFileCompatible );

            // Load up any collapsed messages
            ArrayList<String> collapsedMessages = PersistenceManager.loadCollapsedAlerts( this, collapseKeyFileCompatible );

            // Add the latest message to 'collapsedMessages'.
            collapsedMessages.add( data.getString( "message" ) );

            // With one stored message the big-text layout is kept. From two messages on, every
            // stored message becomes one inbox line.
            if ( collapsedMessages.size() > 1 ) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for ( CharSequence text : collapsedMessages ) {
                    inboxStyle.addLine( text );
                }

                // Example: title "News" with three stored messages gives "News(3)", with no space
                // before the count.
                String newTitle = title + String.format("(%d)", collapsedMessages.size());
                inboxStyle.setBigContentTitle( newTitle );
                builder.setContentTitle( newTitle ); // replace set title, which is already set. count messages and put in parenthesis
                builder.setStyle( inboxStyle );      // apply new style
            }

            // Save the updated list of collapsed messages.
            PersistenceManager.saveCollapsedAlerts(this, collapseKeyFileCompatible, collapsedMessages );
        }

        // The delete intent uses identifier.hashCode() as its request code.
        PendingIntent deleteBroadcast = PendingIntent.getBroadcast( this, identifier.hashCode(),
                forwardIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        // FLAG_CANCEL_CURRENT above drops any earlier pending intent with the same request code,
        // so the delete broadcast carries this call's extras, including the current collapse key.
        builder.setDeleteIntent( deleteBroadcast );
    }

    @Override
    protected void onHandleWork( Intent intent ) {
        // Runs on the JobIntentService worker thread. The received tracking event is sent before
        // displayNotification is consulted, so it goes out even for payloads a subclass chooses
        // not to show.
        Bundle data = intent.getExtras();

        if( data == null ) {
            Log.error( TAG,
                    "Background job scheduled with invalid extras bundle, notification will not be displayed " +
                            "and callback will not be triggered!");
            return;
        }

        Log.debug( TAG, "Processing push notification: %s", new NotificationEvent( data ).toStringWithIndent(4));

        // Send Push Notification received tracking event to ENS
        ENSTracking.sendEvent( this, new ENSTrackingEvent( data, "NOTIFICATION_RECEIVED" ));

        if( displayNotification( data ) ) {
            // Next, send the payload's data to the local broadcast forwarder.
            handlePushNotification( this, data );
        }
    }

    /**
     * Extracts the payload data and sends it to the local broadcast forwarder. This will succeed if
     * a valid application listener has been registered under the 'RECEIVER_ACTION' filter (see above).
     * Otherwise, the payload is dropped.
     *
     * @param context the application context.
     * @param data the payload's extras bundle.
     */
    private void handlePushNotification( Context context, Bundle data ) {
        // Without a receiver for RECEIVER_ACTION nothing is broadcast or posted; the payload is
        // only logged as dropped.
        ComponentName component = getBroadcastForwarderComponent();
        if( component == null ) {
            Log.error(TAG, "Broadcast listener for action '%s' was not found. Dropping notification.",
                    RECEIVER_ACTION );
            return;
        }
        // A missing title is written into the payload itself, so both the foreground broadcast and
        // the background notification carry the app name.
        String title = data.getString( "title", "" );
        if( title.isEmpty() ) {
            Resources resources = getResources();
            int titleId = resources.getIdentifier( "app_name", "string", getPackageName());
            if( titleId == 0 ) {
                // Unable to identify a title resource for the notification.
                Log.error( TAG, "Unable to set push notification title. ENS payload did not specify " +
                        "a title and the default value (\"app_name\" string resource at path " +
                        "\"res/values/strings.xml\") was not found." );
                return;
            }
            data.putString( "title", resources.getString( titleId ) );
        }

        // Create an intent to send the payload to the broadcast listener. We will send this locally,
        // to ensure the data is not propagated to additional listeners on the system. We also specify
        // FLAG_INCLUDE_STOPPED_PACKAGES to ensure we can startup the application if the app isn't
        // already running.
        Intent intent = new Intent();
        intent.putExtras(data);
        intent.setPackage( context.getPackageName() );
        // Setting both package and component makes the broadcast explicit to the one receiver
        // found above.
        intent.setComponent(component);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // In the foreground the forwarder gets the raw payload and delivers it to callbacks. In
        // the background a status bar notification is built first and handed to the forwarder to
        // post.
        if( ApplicationLifecycle.getInstance().isAppInForeground() ) {
            sendBroadcast(intent);
        } else {
            handlePushNotificationBackground(context, intent);
        }
    }

    /**
     * Builds the notification here and passes it inside the intent to the forwarding receiver,
     * which posts it through the notification manager.
     */
    private void handlePushNotificationBackground( Context context, Intent intent ) {
        Bundle data = intent.getExtras();
        String channelId = NotificationChannelConfig.getDefaultChannelId( context );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, channelId );
        String identifier = data.getString( "pushId", "" );

        // The pushId hash is needed below as the pending intent request code.
        if( identifier.isEmpty() ) {
            Log.error( TAG, "Notification identifier is undefined. Cannot post notification to the status bar.");
            return;
        }
        customizeNotification( builder, data );

        Notification notification = builder.build();
        PersistenceManager.saveNotification( this, new NotificationEvent( data ));
        // The receiver reads this parcelable back through NotificationEvent.getNotificationObject;
        // without it the notification is not posted.
        intent.putExtra( "notification", notification );

        // FLAG_UPDATE_CURRENT reuses a matching pending intent for the same pushId hash but
        // replaces its extras with this payload.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                identifier.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException exception) {
            Log.error(TAG, "Failed to send broadcast due to exception: %s", exception.toString());
        }
    }

    /**
     * Returns null when no receiver in this package handles RECEIVER_ACTION. Subclasses may
     * override this to pick another receiver.
     */
    protected ComponentName getBroadcastForwarderComponent() {
        PackageManager packageManager = getPackageManager();

        // Query the broadcast receivers in this package that are registered for RECEIVER_ACTION.
        Intent query = new Intent( RECEIVER_ACTION );
        List<ResolveInfo> resolveInfo;

        query.setPackage(getPackageName());
        // API 33 adds the ResolveInfoFlags overload; older releases only have the int flags
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resolveInfo = packageManager.queryBroadcastReceivers( query,
                PackageManager.ResolveInfoFlags.of(0L));
        } else {
            resolveInfo = packageManager.queryBroadcastReceivers(query, 0);
        }
        if( resolveInfo.isEmpty() ) {
            return null;
        }
        // We make an important assumption: we take the first package of the first receiver found that
        // was registered under the receiver action. We don't care about other receivers that match.
        ActivityInfo activityInfo = resolveInfo.get( 0 ).activityInfo;
        return new ComponentName( activityInfo.packageName, activityInfo.name );
    }

    /**
     * @param data incoming payload data.
     * @return true, if the notification should be displayed in the device's notification area. Subclasses
     * can override this so that only certain notifications appear.
     */
    protected boolean displayNotification( Bundle data ) {
        // The default shows every payload. Returning false also skips forwarding to the receiver,
        // so no callback fires.
        return true;
    }
}
