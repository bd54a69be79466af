package com.ea.eadp.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.FoundationError;
import com.ea.eadp.foundation.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Process-wide singleton that bridges Android notifications to a native service identified by a
 * pointer value. All mutable state is guarded by locking on ms_instance. That object is never null
 * inside an instance method, because the private constructor is called only by getInstance.
 */
public class NotificationService extends ApplicationLifecycle.ActivityEventHandler {

    /// Key names for additional data included with notifications.
    public interface ExtraKeys {
        /// The type of the notification, e.g. NotificationType.LOCAL. (String)
        String TYPE = "pnType";
        /// A string identifier for the notification being sent. The pushId is auto-generated if not supplied. (String)
        String ID = "pushId";
        /// The title of the notification. (String)
        String TITLE = "title";
        /// The body of the notification. (String)
        String MESSAGE = "message";
        /// Text that is optionally appended to the notification. (String)
        String SUBTEXT = "subtext";
        /// A badge count set as the notification number. Only included if at least 1. (int)
        String BADGECOUNT = "badgeCount";
        /// The name of a sound resource, the literal string "defaultSound" for the default notification sound, or an empty string for no sound. (String)
        String SOUND = "sound";
        /// The identifier of the notification channel. If no value is supplied, the default channel is used. (String)
        String CHANNEL = "channel";
        /// The built notification object.
        String OBJECT = "notification";
        /// Stores whether the intent was invoked for the activity (opening the app) or deleted.
        String IS_DELETE_INTENT = "isDeleteIntent";
        /// Stores whether the app was active when the notification appeared.
        String APP_RESUMED = "appResumed";
        /// Stores whether a persisted notification should be delivered to the native service ("true" or "false").
        String IS_DELIVERABLE = "isDeliverable";
    }

    /// Key names special to the push notification payload.
    public interface PushExtraKeys {
        /// The key used to supply the deep link URL.
        String DEEP_LINK_URL = "deepLinkUrl";
        String ENS_EVENT    = "extra.ensEvent";
        String COLLAPSE     = "collapse_key";
    }

    /// Available notification types.
    public interface NotificationType {
        String SIMPLE = "simple";
        String RICH   = "rich";
        String SILENT = "silent";
        /// A notification composed and scheduled from inside the app.
        /// This type *must* be scheduled manually: see the docs for NotificationService.scheduleNotification().
        String LOCAL  = "local";
    }


    private static volatile NotificationService ms_instance;
    private NotificationService() {}

    @Override
    public void onActivityResumed(Activity activity) {
        // The application context is used so nothing here holds on to the activity.
        final Context context = activity.getApplicationContext();
        synchronized (ms_instance) {
            // The persisted map replaces the in-memory one on every resume. This loses nothing,
            // because each change is saved as soon as it is made.
            m_notificationMap = PersistenceManager.loadNotificationMap(context);
        }
        deliverPersistedData(context);
    }

    /**
     * Returns the singleton NotificationService object, creating it if necessary.
     * @return Singleton NotificationService object.
     */
    public static NotificationService getInstance() {
        if (ms_instance == null)
        {
            synchronized(NotificationService.class)
            {
                if (ms_instance == null)
                {
                    ms_instance = new NotificationService();
                }
            }
        }
        return ms_instance;
    }

    /**
     * Loads the configuration lazily from persistence when initialize has not set it. The result
     * is null only when nothing is cached and the context is null.
     */
    public ENSConfiguration getConfiguration(Context context) {
        synchronized (ms_instance) {
            if (m_configuration == null) {
                Log.verbose(TAG, "Service configuration is null, likely because it has not been initialized yet");
                if (context == null) {
                    Log.error(TAG, "Context is null, cannot retrieve configuration.");
                    return null;
                }
                m_configuration = PersistenceManager.loadConfiguration(context);
            }
            return m_configuration;
        }
    }

    private void addService(long ptrHolder) {
        synchronized (ms_instance) {
            // The set ignores a repeated pointer, so a duplicate call only logs.
            boolean unique = m_services.add(ptrHolder);
            if (!unique) {
                Log.error(TAG, "Duplicate call to addService");
            }
        }
    }

    public void removeService(long ptrHolder) {
        synchronized (ms_instance) {
            boolean contained = m_services.remove(ptrHolder);
            if (!contained) {
                Log.error(TAG, "Tried to remove service that either was not previously added or was already removed.");
            }
            // A zero pointer makes onNewToken, onReceived and persisted delivery skip the native
            // callbacks. Only removing the current service clears it.
            if (m_ptrHolder == ptrHolder) {
                m_ptrHolder = 0;
            }
        }
    }

    /**
     * On success returns null. If saving the configuration fails, the pointer is already stored
     * and the service added, but no observer is registered, no channel is created and nothing
     * persisted is delivered.
     */
    public com.ea.eadp.foundation.Error initialize(long ptrHolder, ENSConfiguration configuration) {
        synchronized (ms_instance) {
            m_ptrHolder = ptrHolder;
            addService(m_ptrHolder);

            m_configuration = configuration;
            final Context context = ApplicationLifecycle.getInstance().getApplicationContext();
            // m_configuration is replaced even when persisting it fails.
            if (!PersistenceManager.saveConfiguration(context, configuration)) {
                return new FoundationError(FoundationError.Code.SYSTEM_UNEXPECTED, "Failed to save ENS configuration to persistence.");
            }

            ApplicationLifecycle.getInstance().registerActivityEventObserver(this);

            final NotificationChannelConfig defaultConfig = NotificationChannelConfig.getDefaultConfig(context);
            // The default channel must exist before any notification that names it is built.
            createNotificationChannel(defaultConfig);

            m_notificationMap = PersistenceManager.loadNotificationMap(context);
            deliverPersistedData(context);
            return null;
        }
    }

    /**
     * Creates notification channels for the current application from the supplied channel configurations.
     * A null or empty array is ignored.
     * @param configs Array of notification channel configurations.
     */
    public void createChannels(NotificationChannelConfig[] configs) {
        if (configs == null || configs.length == 0) {
            Log.warn(TAG, "[createChannels] Method invoked with null or empty configurations array, ignoring.");
            return;
        }
        for (NotificationChannelConfig config : configs) {
            createNotificationChannel(config);
        }
    }

    /**
     * Schedules a local notification with the system AlarmManager based on the criteria and content provided.
     * 
     * @param ptrHolder       Pointer to the native service receiving the callback; 0 if it has been removed. (long)
     * @param title           The title of the notification. (String)
     * @param body            The body of the notification. (String)
     * @param subtext         Text that is optionally appended to the notification; ignored if empty. (String)
     * @param deliveryTime    The delivery time of the notification in milliseconds since the epoch. (long)
     * @param pushId          A string identifier for the notification being sent.
     *                        The <code>pushId</code> is auto-generated if not supplied. (String)
     * @param extraData       Additional key/value pairs, stored with an "extra." prefix. (Map)
     * @param channel         The identifier of the notification channel.
     *                        If no value is supplied, the default channel is used. (String)
     * @param badgeCount      A badge count set as the notification number. Values below 1 are ignored. (int)
     */
    public void scheduleNotification(long ptrHolder, String title, String body, String subtext, long deliveryTime,
                                     String pushId, Map<String, String> extraData,
                                     String channel, int badgeCount)
    { 
        final Context context = ApplicationLifecycle.getInstance().getApplicationContext();
        final Intent intent = new Intent(context, LocalBroadcastForwarder.class);
        final Date referenceDate = new Date();
        final Date deliveryDate = new Date(deliveryTime);
        // The trigger time shifts the requested time by the gap between two clock reads, so it
        // ends up almost equal to deliveryTime. For example, deliveryTime 5000 ms ahead of the
        // reference reading and a currentTimeMillis read 2 ms later gives a trigger 5002 ms after
        // the reference.
        final long triggerTime = System.currentTimeMillis() + deliveryDate.getTime() - referenceDate.getTime();

        if (pushId == null || pushId.isEmpty())
        {
            // The generated id is "auto_" plus the current epoch milliseconds. Two calls in the
            // same millisecond get the same id, and the second replaces the first.
            pushId = "auto_" + referenceDate.getTime();    // auto-generated pushId
        }
        if (channel == null || channel.isEmpty())
        {
            channel = NotificationChannelConfig.getDefaultChannelId(context);
        }
    
        intent.putExtra(ExtraKeys.TITLE, title);
        intent.putExtra(ExtraKeys.MESSAGE, body);
        intent.putExtra(ExtraKeys.ID, pushId);
        intent.putExtra(ExtraKeys.TYPE, NotificationType.LOCAL);
        intent.putExtra(ExtraKeys.CHANNEL, channel);
        if (!subtext.isEmpty()) {
            intent.putExtra(ExtraKeys.SUBTEXT, subtext);
        }
        if (extraData != null) {
            for (String key : extraData.keySet()) {
                // Every key gets the "extra." prefix. For example, "ensEvent" is stored as
                // "extra.ensEvent", which equals PushExtraKeys.ENS_EVENT.
                intent.putExtra("extra." + key, extraData.get(key));
            }
        }
        
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        if (badgeCount >= 1) {
            builder.setNumber(badgeCount);
            intent.putExtra(ExtraKeys.BADGECOUNT, badgeCount);
        } else {
            Log.debug(TAG, "Notification with ID (%s) is scheduled with an invalid badge count: %d, hence badgeCount is ignored.", pushId, badgeCount);
        }
        
        int resId = context.getResources().getIdentifier("pn_icon", "drawable", context.getPackageName());
        // Without a small icon the notification cannot be built. The error goes back through the
        // schedule callback, and no alarm is set.
        if (resId == 0) {
            String error = "Unable to find application icon resource at path \"res/drawable/pn_icon.xml\"." +
                           "A small icon is required to construct a valid notification.";
            Log.error(TAG, error);
            if (ptrHolder == 0) {
                Log.error(TAG, "[scheduleNotification] Native service has been removed, callback will not be invoked.");
                return;
            }
            onScheduleJNI(ptrHolder, pushId, error);
            return;
        }
        builder.setSmallIcon(resId);

        inheritAttributesFromChannel(channel, builder, intent);
    
        // The built Notification travels inside the alarm intent.
        intent.putExtra(ExtraKeys.OBJECT, builder.build());

        synchronized (ms_instance) {
            // The map holds one delivery date per pushId, and it is persisted after every change
            // so it can be reloaded on resume.
            Date replaced = m_notificationMap.put(pushId, deliveryDate);
            if (replaced != null) {
                Log.debug(TAG, "Scheduled notification identifier (%s) corresponds to an already-pending notification. "
                               + "Older notification will be overwritten.", pushId);
            }

            PersistenceManager.saveNotificationMap(context, m_notificationMap);
        }

        // The request code is pushId.hashCode() and the intent always targets
        // LocalBroadcastForwarder, so scheduling the same pushId again matches the earlier
        // PendingIntent. FLAG_UPDATE_CURRENT then swaps in the new extras, and the alarm set below
        // replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String scheduleType;
        // From API 31 exact alarms need the app to be allowed to schedule them. Without that, an
        // inexact alarm is used so the notification may arrive later than triggerTime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmMgr.canScheduleExactAlarms()) {
            scheduleType = "Inexact, Allow While Idle";
            alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else {
            scheduleType = "Exact, Allow While Idle";
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
        
        String format = "Successfully scheduled notification {\n" +
                        "\tcontent: {\n" +
                        "%s\n\t" +
                        "},\n" +
                        "\ttriggerAtMillis: %s,\n" +
                        "\talarmType: %s\n" +
                        "}";
        // The event is built only to log the scheduled content.
        NotificationEvent event = new NotificationEvent(intent.getExtras());
        Log.info(TAG, format, event.toStringWithIndent(8), triggerTime, scheduleType);

        if (ptrHolder == 0) {
            Log.error(TAG, "[scheduleNotification] Native service has been removed, callback will not be invoked.");
            return;
        }
        onScheduleJNI(ptrHolder, pushId, null);
    }

    public void cancelNotification(long ptrHolder, boolean batch, String pushId) {
        final Context context = ApplicationLifecycle.getInstance().getApplicationContext();
        final Intent intent = new Intent(context, LocalBroadcastForwarder.class);
        // The request code and target component must match the schedule call, because extras play
        // no part in PendingIntent matching. FLAG_NO_CREATE returns null when nothing is scheduled
        // for this pushId, and the call creates nothing.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushId.hashCode(), intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        String error = null;
        
        if (pendingIntent == null)
        {
            error = String.format("[cancelNotification] Notification %s does not exist.", pushId);
            Log.error(TAG, error);
        }
        else
        {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent.cancel();
            alarmMgr.cancel(pendingIntent);

            synchronized (ms_instance) {
                Date removed = m_notificationMap.remove(pushId);
                if (removed == null) {
                    Log.warn(TAG, "Cancelled notification has already been removed from the notifications map.");
                }
                PersistenceManager.saveNotificationMap(context, m_notificationMap);
            }
            
            Log.info(TAG, "Successfully canceled notification %s.", pushId);
        }
        
        if (ptrHolder == 0) {
            Log.error(TAG, "[cancelNotification] Native service has been removed, callback will not be invoked.");
            return;
        }
        // Within a batch the per-notification callback is suppressed, so per-item errors are only
        // logged.
        if (!batch) {
            onCancelJNI(ptrHolder, batch, pushId, error);
        }
    }
    
    public void cancelAllNotifications(long ptrHolder) {
        HashMap<String, Date> map;
        synchronized (ms_instance) {
            // Iterate over a copy because cancelNotification removes entries from
            // m_notificationMap. Walking the live map would throw ConcurrentModificationException.
            map = new HashMap<>(m_notificationMap);
        }
        for (String pushId : map.keySet()) {
            this.cancelNotification(ptrHolder, true, pushId);
        }

        if (ptrHolder == 0) {
            Log.error(TAG, "[cancelAllNotifications] Native service has been removed, callback will not be invoked.");
            return;
        }
        // imitate being the final notification in the "batch":
        this.onCancelJNI(ptrHolder, true, "", null);
    }

    public void onNewToken(final String newToken) {
        synchronized (ms_instance) {
            // The native call runs while holding the lock, so it cannot interleave with
            // removeService clearing the pointer.
            final long ptrHolder = m_ptrHolder;
            if (ptrHolder == 0) {
                Log.debug(TAG, "onNewToken: service has either been removed or has not yet been created to handle new token. "
                        + "In the latter case, token will be regenerated on device registration!");
                return;
            }
            onNewTokenJNI(ptrHolder, newToken);
        }
    }
    
    public void onReceived(final NotificationEvent notification) {
        synchronized (ms_instance) {
            final long ptrHolder = m_ptrHolder;
            if (ptrHolder == 0) {
                Log.warn(TAG, "[onReceived] Native service has been removed, callback will not be invoked.");
                return;
            }
            onReceivedJNI(ptrHolder, notification.getCallbackData());
        }
    }

    private void deliverPersistedNotifications(final Context context) {
        // With no native service attached, persisted notifications are left untouched, so they can
        // be delivered on a later resume or initialize.
        synchronized (ms_instance) {
            if (m_ptrHolder == 0) {
                return;
            }
        }
        final ArrayList<NotificationEvent> savedNotifications = PersistenceManager.loadNotifications(context);
        if (savedNotifications != null && !savedNotifications.isEmpty()) {
            ArrayList<String> notificationsToRemove = new ArrayList<>();

            NotificationManager notifMgr = (NotificationManager)
                                            context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] activeNotifications = notifMgr.getActiveNotifications();
            
            for (NotificationEvent notification : savedNotifications) {
                // A missing flag reads as "false", so the entry is not delivered. Such entries
                // stay persisted while still shown in the status bar and are removed once no
                // longer active.
                String deliver = notification.getBundle().getString(ExtraKeys.IS_DELIVERABLE, "false");
                String pushId = notification.getBundle().getString(ExtraKeys.ID);
                
                if (deliver.equals("true")) {
                    onReceived(notification);
                    notificationsToRemove.add(pushId);
                    Log.debug(TAG, "Persisted notification: %s (deliverable)", pushId);
                    continue;
                }
                
                // this is the branch for !deliver
                boolean active = false;
                for (final StatusBarNotification activeNotification : activeNotifications) {
                    // A persisted entry counts as shown only if some status bar notification has
                    // an id equal to pushId.hashCode().
                    if (activeNotification.getId() == pushId.hashCode()) {
                        active = true;
                        break;
                    }
                }
                if (!active) {
                    notificationsToRemove.add(pushId);
                }
                Log.debug(TAG, "Persisted notification: %s (NOT deliverable, %s)",
                        pushId, active ? "active" : "inactive");
            }
            
            PersistenceManager.removeNotifications(context, notificationsToRemove);
        }
    }

    private void deliverPersistedTrackingEvents(final Context context) {
        // Events are cleared from persistence as they are loaded. An event whose send fails is not
        // retried from here.
        ArrayList<ENSTrackingEvent> trackingEvents = PersistenceManager.loadAndClearTrackingEvents(context);
        for (ENSTrackingEvent trackingEvent : trackingEvents) {
            ENSTracking.sendEvent(context, trackingEvent);
        }
    }

    /**
     * Notifications are delivered before tracking events.
     */
    private void deliverPersistedData(final Context context) {
        deliverPersistedNotifications(context);
        deliverPersistedTrackingEvents(context);
    }

    /**
     * Attempts to find a notification channel configuration associated with the current notification.
     * If an identifier is supplied and matches an existing configuration, attempts to pull preset values from the
     * channel configuration to apply them to the current notification.
     * @param channelId Identifier of the channel configuration to look up.
     * @param builder Builder of the notification to apply the attributes to.
     * @param intent Intent that receives the resulting sound extra.
     */
    private void inheritAttributesFromChannel(String channelId, NotificationCompat.Builder builder, Intent intent) {
        NotificationChannelConfig config = null;
        synchronized (ms_instance) {
            // createNotificationChannel appends without removing older entries, so for a repeated
            // id the first registered config is the one applied.
            for (NotificationChannelConfig candidate : m_channelConfigs) {
                // Channel ids are compared by exact string equality.
                if (candidate.m_id.equals(channelId)) {
                    config = candidate;
                    break;
                }
            }
        }
        
        if (config == null) {
            Log.error(TAG, "Could not find channel config for id: %s", channelId);
            return;
        }
        
        // From API 26 the channel itself supplies sound, lights, priority and visibility. Only the
        // sound extra is recorded on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (config.m_silenceChannelSound) {
                intent.putExtra(ExtraKeys.SOUND, "");
            } else {
                if (config.m_soundName == null || (config.m_soundName != null && config.m_soundName.isEmpty())) {
                    intent.putExtra(ExtraKeys.SOUND, "defaultSound");
                } else {
                    intent.putExtra(ExtraKeys.SOUND, config.m_soundName);
                }
            }
            return;
        }
        // old API starts here
        Log.debug(TAG, "API level %s (< 26) detected; notification channels are not supported. Notification will inherit visibility, priority, and sound from user-defined channel configuration for id (%s), if it exists.",
                Build.VERSION.SDK_INT, channelId);
        builder.setVisibility(config.m_visibility);
        builder.setPriority(config.m_priority);
        // The lights stay on for 1000 ms and off for 0 ms, giving a steady light in the channel
        // colour.
        final int blinkPeriod = 1000;
        final int off = 0;
        builder.setLights(config.m_color, blinkPeriod, off);
        final Context context = ApplicationLifecycle.getInstance().getApplicationContext();
        // Vibration is only requested when the app holds the VIBRATE permission.
        int defaults = 0;
        if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            defaults = NotificationCompat.DEFAULT_VIBRATE;
            builder.setDefaults(defaults);
        }
            
        if (config.m_silenceChannelSound) {
            builder.setSound(null);
            intent.putExtra(ExtraKeys.SOUND, "");
        } else {
            Log.debug(TAG, "Channel configuration with id %s has sound id %s", config.m_id, config.m_soundName);
            final Uri soundUri = Util.getSoundResourceUri(context, config.m_soundName);
            // When no sound resource is found, the default sound is used, and the extra records
            // "defaultSound".
            if (soundUri == null) {
                builder.setDefaults(defaults | NotificationCompat.DEFAULT_SOUND);
                intent.putExtra(ExtraKeys.SOUND, "defaultSound");
            } else {
                builder.setSound(soundUri);
                intent.putExtra(ExtraKeys.SOUND, config.m_soundName);
            }
        }
    }

    /**
     * Creates an Android API >= 26 notification channel if it does not already exist, applying the supplied static
     * channel configuration.
     * If this path is not supported (Android API < 26), stores channel's attributes to be duplicated on individual
     * notifications that specify this channel's id.
     * @param config A pre-constructed configuration for any notification channels that should be initialized at startup.
     */
    private void createNotificationChannel(NotificationChannelConfig config) {
        final int priority = config.m_priority;
        // Priority must lie in PRIORITY_MIN..PRIORITY_MAX (-2..2). An out-of-range value is
        // written back into the caller's config, so pre-26 notifications copy the corrected value.
        if (priority < NotificationCompat.PRIORITY_MIN || priority > NotificationCompat.PRIORITY_MAX) {
            Log.warn(TAG, "Undefined channel priority %d, setting to PRIORITY_DEFAULT", priority);
            config.m_priority = NotificationCompat.PRIORITY_DEFAULT;
        }

        synchronized (ms_instance) {
            // The config is stored before the SDK check, because below API 26 it is the only place
            // notifications can copy channel attributes from.
            m_channelConfigs.add(config);
        }

        final boolean sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (!sdkSupported) {
            // channels only supported on API >= 26
            // older API levels, permissible channel attributes passed to individual notifications (unable to use static
            // per-channel configuration); otherwise, Priority, Vibrate, Lights, and Sound are all deprecated
            return;
        }
        int channelImportance = config.m_importance;
        int channelVisibility = config.m_visibility;
        
        // Importance must lie in IMPORTANCE_NONE..IMPORTANCE_MAX (0..5), and visibility in
        // VISIBILITY_SECRET..VISIBILITY_PUBLIC (-1..1). Corrections are written back into the
        // config.
        if (channelImportance < NotificationManager.IMPORTANCE_NONE || channelImportance > NotificationManager.IMPORTANCE_MAX) {
            Log.warn(TAG, "Undefined channel importance %d, setting to IMPORTANCE_DEFAULT", channelImportance);
            channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            config.m_importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        if (channelVisibility < NotificationCompat.VISIBILITY_SECRET || channelVisibility > NotificationCompat.VISIBILITY_PUBLIC) {
            Log.warn(TAG, "Undefined channel visibility %d, setting to VISIBILITY_PUBLIC", channelVisibility);
            channelVisibility = NotificationCompat.VISIBILITY_PUBLIC;
            config.m_visibility = channelVisibility;
        }

        NotificationChannel channel = new NotificationChannel(config.m_id, config.m_name, channelImportance);
        channel.setDescription(config.m_description);
        channel.setLockscreenVisibility(channelVisibility);
        channel.setLightColor(config.m_color);
        channel.enableLights(true);
        
        final Context context = ApplicationLifecycle.getInstance().getApplicationContext();
        
        if (config.m_silenceChannelSound) {
            channel.setSound(null, null);
        } else {
            final Uri customSound = Util.getSoundResourceUri(context, config.m_soundName);
            if (customSound == null) {
                // When no custom sound is found, the system default notification sound is used.
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            } else {
                channel.setSound(customSound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
        }        
        
        channel.setShowBadge(config.m_showBadge);
            
        synchronized (ms_instance) {
            m_channels.add(channel);
        }
        
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system keeps the settings of a channel id that already exists, so importance, sound
        // and lights given here take effect only the first time an id is created.
        notificationManager.createNotificationChannel(channel);
        Log.info(TAG, "Created notification channel: %s", channel.toString());
    }

    /*
     * This method gets badge count for a particular notification (corresponding to a particular notification id).
     * If notification id is not passed in function parameter, then total badge count for all active notifications is returned.
     * Badge count feature works starting version Android 8.0 (API 26 : Build.VERSION_CODES.O) and later versions.
     * If notification id is passed and does not correspond to any active notification, then error message is forwarded to callback.
     */
    public void getBadgeCount(long ptrHolder, String notificationId) {
        synchronized (ms_instance) {
            if (ptrHolder == 0) {
                Log.error(TAG, "getBadgeCount: service has been removed, invalid callbacks.");
                return;
            }
        }

        // Below API 26 the callback always gets count 0 with an error message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            processBadgeCount(ptrHolder, notificationId);
        } else {
            String error = "getBadgeCount(): Unsupported Android version, unable to get badge count";
            handleBadgeCountError(ptrHolder, error);
        }
    }

    private void processBadgeCount(long ptrHolder, String notificationId) {
        // Android notification ids are ints, so a string id is matched by its hashCode.
        int targetNotificationId = notificationId.hashCode();

        try {
            final Context context = ApplicationLifecycle.getInstance().getApplicationContext();
            NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] activeNotifications = notifMgr.getActiveNotifications();

            int totalBadgeCount = 0;
            for (final StatusBarNotification activeNotification : activeNotifications) {
                int activeNotificationId = activeNotification.getId();
                int activeNotificationBadgeCount = activeNotification.getNotification().number;

                // On a match, that notification's number is returned at once. The running total is
                // reported only when the id is empty.
                if (activeNotificationId == targetNotificationId) {
                    onGetBadgeCountJNI(ptrHolder, activeNotificationBadgeCount, null);
                    return;
                }
                totalBadgeCount += activeNotificationBadgeCount;
            }

            if (notificationId.isEmpty())
                onGetBadgeCountJNI(ptrHolder, totalBadgeCount, null);
            else {
                String error = "getBadgeCount: is called with Invalid notification id or notification is not active with notification id: " + notificationId;
                handleBadgeCountError(ptrHolder, error);
            }
        }
        catch (final Exception e) {
            String exceptionError = "getBadgeCount: Exception occurred while fetching badge count: " + e.toString();
            handleBadgeCountError(ptrHolder, exceptionError);
        }
    }

    private void handleBadgeCountError(long ptrHolder, String error) {
        Log.error(TAG, error);
        onGetBadgeCountJNI(ptrHolder, 0, error);
    }

    private static native void onNewTokenJNI(long instancePtrHolder, String newToken);
    private static native void onReceivedJNI(long instancePtrHolder, Map<String, String> data);
    private static native void onCancelJNI(long instancePtrHolder, boolean batch, String pushId, String error);
    private static native void onScheduleJNI(long instancePtrHolder, String pushId, String error);
    private static native void onGetBadgeCountJNI(long instancePtrHolder, int badgeCount, String error);

    private static final String TAG = "NotificationService";
    private long m_ptrHolder = 0;
    private ArrayList<NotificationChannel> m_channels = new ArrayList<>();
    private ArrayList<NotificationChannelConfig> m_channelConfigs = new ArrayList<>();
    private HashSet<Long> m_services = new HashSet<>();
    private HashMap<String, Date> m_notificationMap = new HashMap<>();
    private ENSConfiguration m_configuration;
}
