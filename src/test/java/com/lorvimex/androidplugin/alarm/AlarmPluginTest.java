/*
 * Checks the alarm plugin from scheduling to playback. Each set call registers an AlarmManager
 * alarm whose PendingIntent request code is the id passed last. Firing an alarm posts notification
 * 301 and starts AlarmService, which plays the alert sound looping. stopAlarm stops the service
 * and clears the notification, cancelAlarm removes one alarm, and playAlarm starts the service
 * directly.
 */
package com.lorvimex.androidplugin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvimex.androidplugin.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class AlarmPluginTest {
    /**
     * Media players in the order Robolectric creates them, so the alarm sound's player can be
     * inspected.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        Launch.launcher();
    }

    /**
     * Finds an alarm by its PendingIntent request code, or returns null when none matches, which
     * is how cancelling is checked.
     */
    private ScheduledAlarm alarm(ShadowAlarmManager am, int requestCode) {
        for (ScheduledAlarm alarm : am.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    /**
     * A wall-clock alarm must be RTC_WAKEUP at the given local hour and minute, and strictly in
     * the future by no more than 24 hours: the next occurrence of that time.
     */
    private void assertNextWallClock(ScheduledAlarm alarm, int hour, int minute) {
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        long ahead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L);
    }

    @Test
    public void alarmsFirePostTheNotificationAndPlayUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Registers the alert resource with a 500 ms duration and no preparation delay, so
        // MediaPlayer can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        new AlarmPlugin();
        AlarmPlugin.init();

        // The last argument of each call becomes the request code (1 to 4) that alarm() searches
        // by.
        AlarmPlugin.setOneTimeAlarm(7, 30, "Wake", "Time to play", "Alarm", 1);
        AlarmPlugin.setRepeatingAlarm(8, 0, "Daily", "Daily reward", "Alarm", 2);
        AlarmPlugin.setRepeatingAlarmWithInterval(9, 15, 3600000, "Hourly", "Energy full", "Alarm", 3);
        AlarmPlugin.setQuickRepeatingAlarmWithInterval(5, 60000, "Quick", "Soon", "Alarm", 4);
        assertNextWallClock(alarm(am, 1), 7, 30);
        assertNextWallClock(alarm(am, 2), 8, 0);
        // A daily repeat is 24 * 3600 * 1000 = 86400000 ms.
        assertEquals(24 * 3600 * 1000L, alarm(am, 2).interval);
        assertNextWallClock(alarm(am, 3), 9, 15);
        assertEquals(3600000L, alarm(am, 3).interval);
        ScheduledAlarm quick = alarm(am, 4);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, quick.type);
        // The quick alarm runs on elapsed time: 5 s becomes +5000 ms, then repeats every 60000 ms.
        // The clock does not move between the call and this check, so equality is exact.
        assertEquals(SystemClock.elapsedRealtime() + 5000, quick.triggerAtTime);
        assertEquals(60000L, quick.interval);

        am.fireAlarm(quick);
        // The fired broadcast is delivered on the main looper, so it is idled before notification
        // 301 and the started service are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quick", shadowOf(notifications).getNotification(301).extras.getString("android.title"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // Running the start command is what creates the player and starts it looping.
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());

        // Stopping removes the notification at once, but the player reaches END only when the
        // service is destroyed.
        AlarmPlugin.stopAlarm();
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(301));
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        AlarmPlugin.cancelAlarm(1);
        assertNull(alarm(am, 1));
        // Cancelling id 1 removes only that alarm, so 3 of the 4 remain.
        assertEquals(3, am.getScheduledAlarms().size());
        AlarmPlugin.playAlarm();
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
