/*
 * Runs when a scheduled alarm fires. It holds a partial wake lock while it posts the Notification
 * carried in the intent, under the id carried with it, and starts AlarmService. The notification
 * is posted only when both it and a nonzero id are present, but the service is started in every
 * case.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off. The tag is only a
        // label.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
        //Acquire the lock
        wl.acquire();

        boolean isOneTime = false;
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            isOneTime = extras.getBoolean("onetime", false);
        }

        Notification notification = intent.getParcelableExtra("alarmNotification");
        // 0 is the fallback when the extra is missing, and the check below uses it to skip
        // posting.
        int notificationId = intent.getIntExtra("alarmNotificationId", 0);


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        if (notificationManager != null && notification != null && notificationId != 0) {
            notificationManager.notify(notificationId, notification);
        }

        Intent startAudioServiceIntent = new Intent(context,AlarmService.class);
        context.startService(startAudioServiceIntent);

        // Released only after the service start request, so the device stays awake through the
        // whole handler.
        wl.release();;
    }
}
