/*
 * Follows a push from broadcast to notification. The receiver starts PushService and takes a wake
 * lock; the service's onHandleIntent builds the notification from the title and msg extras and
 * releases the lock. Tapping the notification opens NanigansWrapper with that push's extras. The
 * second test checks that two pushes keep separate notifications and separate tap intents.
 */
package com.gartenia.home.AndroidInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    @Test
    public void pushIsShownAsNotificationThatOpensTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries the app's package as its category and the title and msg extras
        // that the notification shows.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "New room").putExtra("msg", "Come and decorate"));
        // Delivery happens on the main looper, so it is idled before the started service and the
        // wake lock are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // The lock must still be held here, because only the service's handling releases it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // What IntentService's worker thread does with the started intent.
        Robolectric.buildService(PushService.class, started).create().get().onHandleIntent(started);
        // Handling the intent releases the lock that the receiver took.
        assertFalse(lock.isHeld());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New room", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and decorate", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon comes from that R's pn_icon, and the accent color is the opaque ARGB
        // value 0xFF2E7D32.
        assertEquals(com.gartenia.covetHome.util.R.drawable.pn_icon, notification.getSmallIcon().getResId());
        assertEquals(0xFF2E7D32, notification.color);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NanigansWrapper.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void eachNotificationOpensWithItsOwnPush() {
        Application app = RuntimeEnvironment.getApplication();
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("title", "Sofa sale").putExtra("msg", "Today only"));
        service.onHandleIntent(new Intent().putExtra("title", "New room").putExtra("msg", "Come and decorate"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications remain, so the second push did not replace the first.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Each tap intent must carry its own push's title, so the second push's extras must
            // not overwrite the first's.
            assertEquals(notification.extras.getString(Notification.EXTRA_TITLE),
                    shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("title"));
        }
    }
}
