// Stand-in for AWS Pinpoint's push client (a vendor's server, not available here): a push whose
// data carries pinpoint.* keys is posted as a notification with its title and body on the given
// channel; a tap sends the intent action with the push data to this app.
package com.amazonaws.mobileconnectors.pinpoint.targeting.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class NotificationClient {
    public enum PushResult { POSTED_NOTIFICATION, NOT_HANDLED }

    private final Context context;

    public NotificationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public PushResult handleNotificationReceived(NotificationDetails details) {
        Map<String, String> data = details.data;
        boolean fromPinpoint = false;
        for (String key : data.keySet()) {
            fromPinpoint |= key.startsWith("pinpoint.");
        }
        if (!fromPinpoint) {
            return PushResult.NOT_HANDLED;
        }
        Intent open = new Intent(details.intentAction).setPackage(context.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            open.putExtra(entry.getKey(), entry.getValue());
        }
        int id = (int) System.currentTimeMillis();
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        Notification notification = new Notification.Builder(context, details.channelId)
                .setSmallIcon(icon)
                .setContentTitle(data.get("pinpoint.notification.title"))
                .setContentText(data.get("pinpoint.notification.body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        return PushResult.POSTED_NOTIFICATION;
    }
}
