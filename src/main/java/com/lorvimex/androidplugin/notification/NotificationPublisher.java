/*
 * Turns an alarm intent into a posted notification. The intent carries the Notification parcel and
 * its id, and a debug flag adds a toast.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives the alarms set by NotificationController.scheduleNotification and posts the Notification
 * they carry under the id they carry. IS_DEBUG 1 shows a toast.
 */
public class NotificationPublisher extends BroadcastReceiver
{
	public static final String NOTIFICATION_ID = "notification-id";
	public static final String NOTIFICATION = "notification";
	public static final String IS_DEBUG = "isDebug";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		// A missing id defaults to 0, so such notifications replace one another.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
		// Any other IS_DEBUG value, or none, posts without a toast.
		if (intent.getIntExtra(IS_DEBUG, 0) == 1)
		{
			Toast.makeText(context, "[NotificationPublisher]: notification " + id + " posted", Toast.LENGTH_SHORT).show();
		}
	}
}
