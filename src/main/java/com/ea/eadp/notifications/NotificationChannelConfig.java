/*
 * Builds a notification channel's settings, taking the channel id, name and description from
 * application manifest meta-data that points at string resources, and falling back to built-in
 * constants. getDefaultConfig combines those three lookups with fixed values: default importance,
 * public visibility, an empty sound name, a transparent color, default priority, sound not
 * silenced and the badge shown. FCMMessageService calls getDefaultChannelId directly to choose the
 * channel for the notifications it builds in the background.
 */
package com.ea.eadp.notifications;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ea.eadp.foundation.Log;

/**
 * A structure for defining the configuration of a notification channel.
 */
public class NotificationChannelConfig {
    private static final String TAG = "NotificationChannelConfig";

    /**
     * Each of these meta-data entries must hold a string resource id, because the lookup reads it
     * with getInt and passes it to getString.
     */
    public static final String META_DATA_ID_KEY = "com.ea.eadp.notifications.channel.id";
    public static final String META_DATA_NAME_KEY = "com.ea.eadp.notifications.channel.name";
    public static final String META_DATA_DESCRIPTION_KEY = "com.ea.eadp.notifications.channel.description";

    /**
     * Fallback values, returned when the context is null, the manifest has no meta-data, or the
     * key is absent.
     */
    public static final String DEFAULT_ID = "defaultChannel";
    public static final String DEFAULT_NAME = "EadpSdk Default Channel";
    public static final String DEFAULT_DESCRIPTION = "Default notifications channel created by EadpSdk";

    /**
     * Public, mutable fields that the constructor copies one to one without checking them.
     */
    public String m_id;
    public String m_name;
    public int m_importance;
    public String m_description;
    public int m_visibility;
    public String m_soundName;
    public int m_color;
    public int m_priority;
    public boolean m_silenceChannelSound;
    public boolean m_showBadge;

    public NotificationChannelConfig(String id,
                                     String name,
                                     int importance,
                                     String description,
                                     int visibility,
                                     String soundName,
                                     int color,
                                     int priority,
                                     boolean silenceChannelSound,
                                     boolean showBadge) {
        m_id = id;
        m_name = name;
        m_importance = importance;
        m_description = description;
        m_visibility = visibility;
        m_soundName = soundName;
        m_color = color;
        m_priority = priority;
        m_silenceChannelSound = silenceChannelSound;
        m_showBadge = showBadge;
    }

    /**
     * With no channel meta-data in the manifest, this yields id "defaultChannel", name "EadpSdk
     * Default Channel" and the default description, plus the fixed settings.
     */
    public static NotificationChannelConfig getDefaultConfig( Context context ) {
        return new NotificationChannelConfig(
                getDefaultChannelId( context ),
                getDefaultChannelName( context ),
                NotificationManagerCompat.IMPORTANCE_DEFAULT,
                getDefaultChannelDescription( context ),
                NotificationCompat.VISIBILITY_PUBLIC,
                "",
                Color.TRANSPARENT,
                NotificationCompat.PRIORITY_DEFAULT,
                false,
                true);
    }

    public static String getDefaultChannelId( Context context ) {
        return getStringResourceOrDefault( context, META_DATA_ID_KEY, DEFAULT_ID );
    }

    public static String getDefaultChannelName( Context context ) {
        return getStringResourceOrDefault( context, META_DATA_NAME_KEY, DEFAULT_NAME );
    }

    public static String getDefaultChannelDescription( Context context ) {
        return getStringResourceOrDefault( context, META_DATA_DESCRIPTION_KEY, DEFAULT_DESCRIPTION );
    }

    /**
     * Resolves a value in three steps: a null context gives the default, then the application
     * info's meta-data is checked for the key, and only a present key is resolved through the
     * app's resources.
     */
    private static String getStringResourceOrDefault( Context context, String metaDataKey, String defaultValue ) {
        if( context == null ) {
            Log.error( TAG, "Cannot retrieve string resource as the context is invalid, " +
                    "returning default value %s.", defaultValue );
            return defaultValue;
        }
        ApplicationInfo info = Util.getApplicationInfo( context );
        if( info != null ) {
            Bundle metaData = info.metaData;

            // metaData is null when the manifest declares no meta-data entries, and containsKey
            // runs before getInt, which would otherwise return 0 for a missing key.
            if( metaData != null && metaData.containsKey( metaDataKey )) {
                int id = metaData.getInt( metaDataKey );
                return context.getResources().getString( id );
            }
        }
        return defaultValue;
    }
}
