package com.ea.eadp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import nativehost.NativeLog;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        setStatic(NotificationService.class, "ms_instance", null);
        setStatic(EncryptionManager.class, "s_isInitialized", false);
        setStatic(EncryptionManager.class, "s_aead", null);
        context = RuntimeEnvironment.getApplication();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void encryptedTextDecryptsBackUnderTheKeystoreKey() {
        String secret = "{\"apiSecret\":\"s3cret\"}";
        String hex = EncryptionManager.encrypt(context, secret);
        assertNotNull(hex);
        assertFalse(hex.contains("s3cret"));
        assertEquals(secret, EncryptionManager.decrypt(context, hex));
    }

    private String lastNative() {
        return NativeLog.calls.get(NativeLog.calls.size() - 1);
    }

    @Test
    public void localNotificationsAreScheduledShownOrDeliveredAndCancelled() throws Exception {
        ActivityController<Activity> game = Launch.launcher().windowFocusChanged(true);
        NotificationService service = NotificationService.getInstance();
        assertNull(service.initialize(7L, new ENSConfiguration("key", "s3cret", "http://127.0.0.1:9", "dev-1")));
        String stored = context.getSharedPreferences("notification_preferences", 0)
                .getString("notification_preferences_configuration", "s3cret");
        assertFalse(stored.contains("s3cret"));
        service.createChannels(new NotificationChannelConfig[] {new NotificationChannelConfig("sales", "Sales",
                NotificationManager.IMPORTANCE_HIGH, "Offers", 1, "", 0, 0, false, true)});
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals("Game notifications", notifications.getNotificationChannel("game_notifications").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("sales").getImportance());

        long later = System.currentTimeMillis() + 60_000;
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        service.scheduleNotification(7L, "Sale", "Sofas half off", "", later, "p1", Map.of("ensEvent", "0"), "", 2);
        assertEquals("onScheduleJNI[7, p1, null]", lastNative());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastNative(), lastNative().startsWith("onReceivedJNI[7, {"));
        assertTrue(lastNative(), lastNative().contains("pushId=p1") && lastNative().contains("message=Sofas half off"));

        game.windowFocusChanged(false).pause().stop();
        service.scheduleNotification(7L, "Lamps", "New lamps", "today", later, "p2", null, "sales", 3);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification("p2".hashCode());
        assertEquals(3, shown.number);
        assertEquals(NotificationClickedActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        service.getBadgeCount(7L, "p2");
        assertEquals("onGetBadgeCountJNI[7, 3, null]", lastNative());

        service.scheduleNotification(7L, "Rugs", "Rugs too", "", later, "p3", null, "", 0);
        service.cancelNotification(7L, false, "p3");
        assertEquals("onCancelJNI[7, false, p3, null]", lastNative());
        service.cancelAllNotifications(7L);
        assertEquals("onCancelJNI[7, true, , null]", lastNative());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        assertFalse(Util.areNotificationsAllowed(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Util.areNotificationsAllowed(context));
    }
}
