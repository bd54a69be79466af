package com.ea.eadp.notifications;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

import java.io.File;
import java.util.List;

/**
 * This activity is launched whenever a posted notification is clicked. It redirects to the
 * notification's target activity and finishes immediately.
 *
 * @see 'NotificationEvent'
 * @see 'LocalBroadcastForwarder'
 */
public class NotificationClickedActivity extends Activity {
    private static final String TAG = "NotificationClickedActivity";

    /**
     * Set in onCreate from the launch intent. The helper methods below assume it is non-null.
     */
    Bundle extras = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // This is null on a fresh launch. A new bundle is created so the AppLifecycleIgnore flag
        // still reaches super.onCreate.
        if( savedInstanceState == null ) {
            savedInstanceState = new Bundle();
        }

        // Ignore lifecycle events by default. In particular, we don't care about onStart, onResume, etc.
        savedInstanceState.putBoolean( "AppLifecycleIgnore", true );
        super.onCreate( savedInstanceState );

        // The activity finishes in every case, even when the intent is missing or no target is
        // found.
        Intent intent = getIntent();
        if( intent == null ) {
            Log.error( TAG, "Invalid launch intent." );
        }
        else {
            extras = intent.getExtras();
            Log.info( TAG, "Notification %s clicked.", extras.getString( "pushId" ) );
            onNotificationClicked();
        }

        // Finish the current activity at the end.
        finish();
    }

    private void onNotificationClicked() {

        // Add the field 'isDeliverable' here to determine whether or not the clicked
        // activity should receive a callback.
        extras.putString( "isDeliverable", "true" );

        // Only pnType "local" skips tracking. An empty type is logged and still tracked as a push.
        String pnType = extras.getString( "pnType", "" );

        // Local notifications are not tracked.
        if( pnType.isEmpty() ) {
            Log.warn( TAG, "Notification type is undefined. This is unexpected." );
        }

        if( !pnType.equals( "local" ) ) {
            // Send Push Notification clicked tracking event to ENS
            ENSTracking.sendEvent( this, new ENSTrackingEvent( extras, "NOTIFICATION_OPENED" ));
        }

        // At this point we need to clear the persisted alerts that share this collapse key.
        String collapseKey = extras.getString( "collapse_key" );
        if ( collapseKey != null ) {
            // Must match the replacements in FCMMessageService.customizeNotification, so the
            // stored list for this key is found.
            collapseKey =
                collapseKey.replace( File.pathSeparator, "-" )
                    .replace( File.separator, "_" );
            PersistenceManager.clearCollapsedAlerts(this, collapseKey);
            Log.debug(TAG, "Push notification with collapse key was pressed, clearing alerts " +
                    "for the same key from persistence.");
        }

        String identifier = extras.getString( "pushId" );
        Intent targetIntent = getRedirectIntent();

        // No target available.
        if( targetIntent == null ) {
            Log.error( TAG, "No target activity found for notification %s. This should not happen; if " +
                    "a target activity is not" +
                    "specified, either as a deep link or in the AndroidManifest, the launch activity " +
                    "will be used.", extras.getString( "pushId" ));
            return;
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing top instance of the target, delivering the
        // intent to onNewIntent instead of stacking a new copy.
        targetIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> matchingActivities = packageManager.queryIntentActivities( targetIntent, PackageManager.MATCH_DEFAULT_ONLY );
        // These branches only log, and for a single match may set appResumed. startActivity below
        // runs in all three cases; with no match the system decides, and a target that nothing
        // handles is logged.
        if ( matchingActivities.isEmpty() ) {
            Log.debug( TAG, "No activity found to handle notification %s (%s), deferring to system.",
                    identifier, targetIntent.toString());
        }
        else if ( matchingActivities.size() == 1 ) {
            String targetPackage = matchingActivities.get( 0 ).activityInfo.packageName;
            ComponentName name = new ComponentName( targetPackage, matchingActivities.get( 0 ).activityInfo.name );

            // If the app is in the background and the target activity is in this package, flag the
            // event so that the app can be identified as "resumed".
            if( !ApplicationLifecycle.getInstance().isAppInForeground() ) {
                // appResumed is set only when the app is in the background and the single resolved
                // activity belongs to this package.
                if ( targetPackage.equals( getPackageName() ) ) {
                    extras.putString("appResumed", "true");
                }
            }

            Log.debug( TAG, "Notification %s (%s) will be handled by activity (%s)",
                    identifier, targetIntent.toString(), name.getClassName());
        }
        else { // size is at least 2
            Log.debug( TAG, "Multiple activities found to handle notification %s (%s). Starting activity picker.",
                    identifier, targetIntent.toString());
        }

        // Before starting the activity, save the notification payload.
        NotificationEvent event = new NotificationEvent( extras );
        // Saved after appResumed is set, so the persisted event includes it.
        PersistenceManager.saveNotification( this, event );

        // The target is set, so start the activity.
        try {
            startActivity( targetIntent );
        }
        catch( ActivityNotFoundException ex ) {
            Log.error( TAG, "No activity can handle notification %s (%s): %s", identifier, targetIntent.toString(), ex.toString() );
        }
    }

    /**
     * Convenience method to return an intent to which the application can be redirected from
     * its notification. This is as follows:
     *   1) If the notification's payload has a 'deepLinkUrl', we use the VIEW action from the url.
     *   2) Otherwise, we use the notification target activity resolved from the application.
     *   3) If that class cannot be found, the error is logged and null is returned.
     *
     * @return the intent to start the target activity.
     */
    private Intent getRedirectIntent() {
        // A non-empty deepLinkUrl takes precedence over the manifest target activity.
        String identifier = extras.getString( "pushId" );

        // If a deep link is available, simply leverage the deep link mechanism in the application's Manifest.
        String deepLinkUrl = extras.getString( "deepLinkUrl" );

        if( deepLinkUrl != null && !deepLinkUrl.isEmpty() ) {
            Uri uri = Uri.parse( deepLinkUrl ).normalizeScheme();
            return new Intent( Intent.ACTION_VIEW, uri );
        }

        // No deep link available, resolve the notification's target activity.
        String redirectActivity = Util.getNotificationTargetActivity( getApplicationContext() );

        Log.debug(TAG, "Push notification %s has target activity: %s", identifier, redirectActivity);

        // Check that the class described can be found, else handle the exception locally.
        try {
            // redirectActivity must be a fully qualified class name that this app can load.
            Class<?> clazz = Class.forName( redirectActivity );
            return new Intent( this, clazz );
        }
        catch( ClassNotFoundException ex ) {
            Log.error( TAG, "Target activity %s was not found: %s", redirectActivity, ex.toString() );
            return null;
        }
    }
}
