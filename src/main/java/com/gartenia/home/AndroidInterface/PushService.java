/*
 * Turns an incoming push intent into a visible notification. Title and text come from the intent's
 * "title" and "msg" extras and icon and color from the manifest metadata. Tapping it opens
 * NanigansWrapper with Batch's data attached. IntentService runs onHandleIntent on a worker
 * thread. Any failure is logged, and PushReceiver's completion call runs in every case.
 */
package com.gartenia.home.AndroidInterface;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.batch.android.Batch;

public class PushService extends IntentService {
    public PushService() {
        super("MyPushService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            ApplicationInfo info = getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = info.metaData;
            // Missing keys read as 0. A missing metadata bundle throws, is caught below, and no
            // notification is shown.
            final int smallIcon = metaData.getInt("com.batch.android.push.smallicon");
            final int color = metaData.getInt("com.batch.android.push.color");
            builder.setSmallIcon(smallIcon)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("msg"))
                    .setAutoCancel(true);
            builder.setColor(color);
            // Start your activity when the user taps the notification
            Intent activityIntent = new Intent(this, NanigansWrapper.class);
            // Copies Batch's payload into the activity intent so the opened activity receives it.
            Batch.Push.appendBatchData(intent, activityIntent);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses
            // the activity if it is already on top.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification's id is also its request code, so each push keeps its own PendingIntent
            // and extras.
            final int notificationId = (int) (Math.random() * Integer.MAX_VALUE);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code instead of keeping the old ones.
            PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            // Sends the notification to the notification manager
            NotificationManagerCompat.from(this).notify(notificationId, builder.build());
            // Tell Batch that the notification was displayed
            Batch.Push.onNotificationDisplayed(this, intent);
        } catch (Exception e) {
            // Any failure, including a missing package entry, is only logged, so the push is
            // silently dropped.
            Log.e("Nanigans", e.toString());
        } finally {
            // Release the wakelock (if-any)
            PushReceiver.completeWakefulIntent(intent);
        }
    }
}
