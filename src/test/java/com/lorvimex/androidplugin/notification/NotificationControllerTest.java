/*
 * Exercises NotificationController against the launcher activity. Immediate notifications are read
 * back from the NotificationManager shadow. Scheduled ones are read back from the AlarmManager
 * shadow, where each alarm is matched by its PendingIntent request code. One alarm is fired to
 * confirm it posts its notification, and cancel and clear-all are checked against the remaining
 * alarms. The test ends by relaunching MainActivity with the big notification's content intent to
 * check that GetExtra changes from 0 to 1.
 */
package com.lorvimex.androidplugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvimex.androidplugin.main.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        game = Launch.launcher().get();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent used this request code, or null when
     * none is left, which the cancel checks rely on.
     */
    private ScheduledAlarm alarm(ShadowAlarmManager am, int requestCode) {
        for (ScheduledAlarm alarm : am.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    @Test
    public void postsSchedulesCancelsAndReadsTheOpenExtra() {
        NotificationController controller = new NotificationController(game);
        ShadowNotificationManager posted = shadowOf(game.getSystemService(NotificationManager.class));
        ShadowAlarmManager am = shadowOf(game.getSystemService(AlarmManager.class));

        controller.showSimpleNotification("Simple", "Body", "Ticker", true, true);
        // The simple and big notifications both post under id 112, so each one replaces the
        // previous.
        assertEquals("Simple", title(posted.getNotification(112)));
        controller.dispatchNotification(controller.notificationBig("Big", "Text", "Ticker", true, true));
        assertEquals("Big", title(posted.getNotification(112)));
        controller.showBigNotification();
        Notification big = posted.getNotification(112);
        assertEquals("notification title", title(big));
        // The built-in big notification has a fixed title and numbered lines; index 2 is the third
        // line, "3) message3".
        assertEquals("3) message3", big.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[2].toString());

        // Ids 5, 6 and 7 become the request codes the alarm() helper searches for. The delays are
        // 60000 ms (one minute), 86400000 ms (one day) and 604800000 ms (one week).
        controller.scheduleNotification(5, controller.notificationSimple(5, "Later", "Come back", "Ticker", false, true), 60000, 0);
        controller.scheduleNotification(6, controller.notificationSimple(6, "Tomorrow", "Bonus", "Ticker", false, false), 86400000, 0);
        controller.scheduleNotification(7, controller.notificationSimple(7, "Week", "Event", "Ticker", false, false), 604800000, 1);
        ScheduledAlarm later = alarm(am, 5);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, later.type);
        // The trigger is the current elapsed realtime plus the 60000 ms delay. The check holds
        // because Robolectric's clock does not advance between scheduling and this line.
        assertEquals(SystemClock.elapsedRealtime() + 60000, later.triggerAtTime);
        am.fireAlarm(later);
        shadowOf(Looper.getMainLooper()).idle();
        // The fired alarm's notification is looked up under id 101, not under its request code 5.
        assertEquals("Later", title(posted.getNotification(101)));
        // Cancelling id 6 must leave id 7's alarm in place, so the cancel removes only one alarm.
        controller.cancelScheduledNotification(6, 0);
        assertNull(alarm(am, 6));
        assertNotNull(alarm(am, 7));
        controller.clearAllScheduledNotification(false);
        assertTrue(am.getScheduledAlarms().isEmpty());

        // The game was started by the launcher rather than from a notification, so GetExtra reads
        // 0.
        assertEquals(0, controller.GetExtra());
        Intent opened = shadowOf(big.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Activity reopened = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // A new controller on the activity opened from the notification's intent reads 1.
        assertEquals(1, new NotificationController(reopened).GetExtra());
    }
}
