/*
 * Helpers that query the device and the app's own package. They report whether notifications may
 * be posted, find which activity should handle a tapped notification, fetch the package's
 * ApplicationInfo with manifest metadata, and turn a raw sound resource into a Uri.
 * getNotificationTargetActivity reads a string resource id from application metadata through
 * getApplicationInfo. It falls back to getLaunchActivityName when the key or the resource is
 * absent. Most failures are logged and returned as false, null or an empty string rather than
 * thrown.
 */
package com.ea.eadp.notifications;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;

/**
 * A utility class to expose common functionality.
 */
public class Util {
    private static final String TAG = "Util";
    /**
     * Application meta-data key whose value must be a string resource id naming the activity
     * class. It is read with getInt, not as a literal string.
     */
    private static final String META_DATA_ACTIVITY_NAME_KEY = "com.ea.eadp.notifications.activity.name";

    /**
     * Checks if push notifications are allowed.
     *
     * @param context the current context
     * @return {@code true} if push notifications are enabled, otherwise {@code false}
     */
    public static boolean areNotificationsAllowed(Context context) {
        if (context == null) {
            Log.error(TAG, "Cannot determine if notifications are allowed, invalid context.");
            return false;
        }

        // Before API 33, posting needs no runtime permission, so the app-level enabled switch is
        // checked. From API 33 on, the POST_NOTIFICATIONS runtime permission is what gates
        // posting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {
            return context.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Gets the fully qualified name of the notification target activity.
     *
     * @param context the current context
     * @return the target activity name
     */
    public static String getNotificationTargetActivity(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        if (applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey(META_DATA_ACTIVITY_NAME_KEY)) {
            // getInt yields 0 when the value is not an integer resource reference. Resolving id 0
            // throws NotFoundException, which reaches the launch-activity fallback below.
            int targetActivityResourceId = applicationInfo.metaData.getInt(META_DATA_ACTIVITY_NAME_KEY);

            String targetActivity;
            try {
                targetActivity = context.getResources().getString(targetActivityResourceId);
            } catch (Resources.NotFoundException e) {
                Log.error(TAG, "Could not locate target activity with resource Id (%d), use launch activity to handle notification: %s", targetActivityResourceId, e.toString());
                return getLaunchActivityName(context);
            }

            Log.verbose(TAG, "Found target activity for meta-data key (%s): %s", META_DATA_ACTIVITY_NAME_KEY, targetActivity);
            return targetActivity;
        } else {
            Log.verbose(TAG, "Could not locate target activity with key (%s) in current context. Continuing search in application-level context", META_DATA_ACTIVITY_NAME_KEY);
        }

        return getLaunchActivityName(context);
    }

    /**
     * Gets the name of the launch activity.
     *
     * @param context the current context
     * @return the launch activity
     */
    public static String getLaunchActivityName(Context context) {
        // The application context from ApplicationLifecycle is preferred over the argument, which
        // is used only when that context is unavailable.
        ApplicationLifecycle applicationLifecycle = ApplicationLifecycle.getInstance();
        Context applicationContext = applicationLifecycle.getApplicationContext();
        if (applicationContext == null) {
            Log.error(TAG, "ApplicationContext is unavailable or is inaccessible from the ApplicationLifecycle (ApplicationLifecycle has likely not been initialized), using context from notification.");
        } else {
            context = applicationContext;
            Log.debug(TAG, "Using ApplicationContext from ApplicationLifecycle instance.");
        }

        // Each lookup failure below returns an empty string, never null, so callers have to treat
        // "" as no activity found.
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            Log.error(TAG, "Package manager was null, unable to get class name for launch activity");
            return "";
        }

        Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            Log.error(TAG, "Launch intent was null, unable to get class name for launch activity");
            return "";
        }

        // resolveActivity gives the concrete component that answers the package's launcher intent.
        // Its class name is the fully qualified activity class.
        ComponentName componentName = launchIntent.resolveActivity(packageManager);
        if (componentName == null) {
            Log.error(TAG, "Could not resolve activity component, unable to get class name for launch activity");
            return "";
        }

        String launchActivity = componentName.getClassName();
        Log.verbose(TAG, "Found launch activity with name: %s", launchActivity);

        return launchActivity;
    }

    /**
     * Gets the {@link ApplicationInfo} for the provided context.
     *
     * @param context the current context
     * @return the {@link ApplicationInfo}
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        ApplicationInfo applicationInfo;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                Log.error(TAG, "Package manager was null. Unable to get application info.");
                return null;
            }

            // API 33 adds an ApplicationInfoFlags overload and deprecates the int-flag form.
            // GET_META_DATA is needed in both branches so that metaData is filled in rather than
            // left null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } else {
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.error(TAG, "Could not retrieve application info: %s", e.toString());
            return null;
        }

        return applicationInfo;
    }

    /**
     * Converts the provided sound name to a resource sound Uri.
     *
     * @param context the current context
     * @param soundName the name of the sound
     * @return the sound Uri
     */
    public static Uri getSoundResourceUri(Context context, String soundName) {
        // A null or empty name skips the lookup and returns null.
        if (soundName != null && !soundName.isEmpty()) {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();

            int soundResourceId = resources.getIdentifier(soundName, "raw", packageName);
            if (soundResourceId != 0) {
                String soundResourceEntryName = resources.getResourceEntryName(soundResourceId);
                return Uri.parse(String.format("android.resource://%s/raw/%s", packageName, soundResourceEntryName));
            } else {
                Log.error(TAG, "Sound resource not found for sound name (%s)", soundName);
            }
        }

        return null;
    }
}
