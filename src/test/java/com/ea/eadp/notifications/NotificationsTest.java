/*
 * Tests the notification service against a local HTTP server that records every tracking request
 * with its auth and body. The tests cover the keystore encryption round trip, channel creation,
 * local notifications that alarms deliver to native while the game has focus and to the tray once
 * it is backgrounded, cancelling, the notification permission, tracking posts that are queued on a
 * server error and resent on the next initialize, a failed event serialization, and the click
 * flow. Each test starts from a fresh process, with the service singleton and encryption state
 * reset by reflection. Native callbacks are read as strings from NativeLog.calls.
 */
package com.ea.eadp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.gartenia.covetHome.util.DesignHomeAndroidHandler;
import com.sun.net.httpserver.HttpServer;

import nativehost.NativeLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context context;
    private HttpServer server;
    private String endpoint;
    /**
     * Volatile because the server's handler thread reads it while the test thread switches it
     * between 200 and 503.
     */
    private volatile int status = 200;
    /** Each request to the tracking server: its Authorization header and its JSON body. */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the endpoint reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ens/events", exchange -> {
            // Method and header are joined into one string so that nextRequest can check both in
            // one assertion.
            String auth = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(new String[] {auth, new String(exchange.getRequestBody().readAllBytes(), UTF_8)});
            // A length of -1 sends no response body; only the status matters to the sender.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/ens";
        Launch.freshProcess();
        // Clearing these statics makes each test initialize the service and encryption anew
        // instead of reusing values an earlier test left behind.
        setStatic(NotificationService.class, "ms_instance", null);
        setStatic(EncryptionManager.class, "s_isInitialized", false);
        setStatic(EncryptionManager.class, "s_aead", null);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Reflection writes a private field; the null target works only because the field is static.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void encryptedTextDecryptsBackUnderTheKeystoreKey() {
        String secret = "{\"apiSecret\":\"s3cret\"}";
        // The result is hex text, and the plaintext must not appear in it.
        String hex = EncryptionManager.encrypt(context, secret);
        assertNotNull(hex);
        assertFalse(hex.contains("s3cret"));
        assertEquals(secret, EncryptionManager.decrypt(context, hex));
    }

    /** The next request's body as JSON, after checking its method and Basic auth of key:s3cret. */
    private JSONObject nextRequest() throws Exception {
        // Sending happens off the test thread, so this waits up to ten seconds; null means no
        // request arrived.
        String[] request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request", request);
        assertEquals("POST Basic a2V5OnMzY3JldA==", request[0]);
        return new JSONObject(request[1]);
    }

    private String lastNative() {
        // Returns the most recent native callback; an empty log makes this throw.
        return NativeLog.calls.get(NativeLog.calls.size() - 1);
    }

    @Test
    public void localNotificationsAreScheduledShownOrDeliveredAndCancelled() throws Exception {
        // With window focus the app counts as foreground, so the first notification goes to native
        // rather than the tray.
        ActivityController<Activity> game = Launch.launcher().windowFocusChanged(true);
        NotificationService service = NotificationService.getInstance();
        // The test expects initialize to return null for this configuration.
        assertNull(service.initialize(7L, new ENSConfiguration("key", "s3cret", endpoint, "dev-1")));
        // The default of "s3cret" makes the next assertion fail if the key is missing, so the
        // check proves both that the configuration is stored and that it is not stored in plain
        // text.
        String stored = context.getSharedPreferences("notification_preferences", 0)
                .getString("notification_preferences_configuration", "s3cret");
        assertFalse(stored.contains("s3cret"));
        service.createChannels(new NotificationChannelConfig[] {new NotificationChannelConfig("sales", "Sales",
                NotificationManager.IMPORTANCE_HIGH, "Offers", 1, "", 0, 0, false, true)});
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The default game channel exists alongside the one created here.
        assertEquals("Game notifications", notifications.getNotificationChannel("game_notifications").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("sales").getImportance());

        long later = System.currentTimeMillis() + 60_000;
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The alarm is due a minute ahead, and scheduling reports to native at once, before the
        // alarm fires.
        service.scheduleNotification(7L, "Sale", "Sofas half off", "", later, "p1", Map.of("ensEvent", "0"), "", 2);
        assertEquals("onScheduleJNI[7, p1, null]", lastNative());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper runs the work that the alarm's delivery posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastNative(), lastNative().startsWith("onReceivedJNI[7, {"));
        assertTrue(lastNative(), lastNative().contains("pushId=p1") && lastNative().contains("message=Sofas half off"));

        // After focus loss, pause and stop the app is in the background, so the next alarm
        // produces a tray notification instead.
        game.windowFocusChanged(false).pause().stop();
        service.scheduleNotification(7L, "Lamps", "New lamps", "today", later, "p2", null, "sales", 3);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id is the pushId's hashCode, which lets the test look it up.
        Notification shown = shadowOf(notifications).getNotification("p2".hashCode());
        // The last scheduling argument, 3, becomes the notification's number, and getBadgeCount
        // reports the same 3 back.
        assertEquals(3, shown.number);
        assertEquals(NotificationClickedActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        service.getBadgeCount(7L, "p2");
        assertEquals("onGetBadgeCountJNI[7, 3, null]", lastNative());

        // p3 is cancelled before its alarm fires.
        service.scheduleNotification(7L, "Rugs", "Rugs too", "", later, "p3", null, "", 0);
        service.cancelNotification(7L, false, "p3");
        assertEquals("onCancelJNI[7, false, p3, null]", lastNative());
        service.cancelAllNotifications(7L);
        // Cancelling all reports true with an empty pushId, and afterwards no alarm remains
        // scheduled.
        assertEquals("onCancelJNI[7, true, , null]", lastNative());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Until POST_NOTIFICATIONS is granted, notifications count as not allowed.
        assertFalse(Util.areNotificationsAllowed(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Util.areNotificationsAllowed(context));
    }

    @Test
    public void trackingEventsArePostedAndQueuedOnServerErrorsUntilTheNextInitialize() throws Exception {
        Launch.launcher();
        ENSConfiguration config = new ENSConfiguration("key", "s3cret", endpoint, "dev-1");
        NotificationService.getInstance().initialize(7L, config);
        Bundle push = new Bundle();
        push.putString("pushId", "p9");
        push.putString("pnType", "simple");

        // With a 503 response the send fails and the event is kept in preferences.
        status = 503;
        ENSTracking.sendEvent(context, new ENSTrackingEvent(push, ENSTrackingEvent.EventType.RECEIVED));
        JSONObject body = nextRequest();
        assertEquals("NOTIFICATION_RECEIVED", body.getString("name"));
        JSONObject parameters = body.getJSONObject("parameters");
        assertEquals("p9 dev-1 android simple", parameters.getString("pushId") + " " + parameters.getString("deviceIdentifier")
                + " " + parameters.getString("deviceType") + " " + parameters.getString("pnType"));
        // The timestamp is UTC in ISO 8601 form with milliseconds.
        assertTrue(parameters.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));

        SharedPreferences prefs = context.getSharedPreferences("notification_preferences", 0);
        // The failed event is saved off the test thread, so this waits up to 100 × 100 ms for the
        // list key; re-initializing earlier could find nothing to resend.
        for (int i = 0; i < 100 && !prefs.contains("notification_preferences_trackingEventList"); i++) Thread.sleep(100);
        status = 200;
        // A second initialize against a server now returning 200 resends the queued event.
        NotificationService.getInstance().initialize(7L, config);
        body = nextRequest();
        assertEquals("NOTIFICATION_RECEIVED p9", body.getString("name") + " " + body.getJSONObject("parameters").getString("pushId"));

        ENSTracking.sendEvent(context, new ENSTrackingEvent(push, ENSTrackingEvent.EventType.OPENED));
        assertEquals("NOTIFICATION_OPENED", nextRequest().getString("name"));
        // Nothing more arrives within 300 ms, so the queued event was sent only once.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void trackingEventThatFailsToSerializeLeavesTheSavedListWithoutIt() {
        Bundle push = new Bundle();
        push.putString("pushId", "p5");
        // An anonymous subclass makes serialization throw.
        PersistenceManager.saveTrackingEvent(context, new ENSTrackingEvent(push, ENSTrackingEvent.EventType.RECEIVED) {
            @Override
            public JSONObject serializeToJSON() throws JSONException {
                throw new JSONException("not serializable");
            }
        });
        // The list is still written, as an empty JSON array.
        assertEquals("[]", context.getSharedPreferences("notification_preferences", 0)
                .getString("notification_preferences_trackingEventList", null));
    }

    @Test
    public void clickedPushOpensTheTargetActivityTracksItAndReachesNativeOnResume() throws Exception {
        ActivityController<Activity> game = Launch.launcher().windowFocusChanged(true);
        NotificationService.getInstance().initialize(7L, new ENSConfiguration("key", "s3cret", endpoint, "dev-1"));
        // The game is backgrounded before the broadcast, so the forwarder shows a notification
        // rather than passing the push to native.
        game.windowFocusChanged(false).pause().stop();
        Notification built = new NotificationCompat.Builder(context, "game_notifications")
                .setSmallIcon(com.gartenia.covetHome.util.R.drawable.pn_icon).setContentTitle("Sale").build();
        // The explicit component sends the broadcast straight to the forwarder, with the built
        // notification as an extra.
        context.sendBroadcast(new Intent().setComponent(new ComponentName(context, LocalBroadcastForwarder.class))
                .putExtra("pushId", "p7").putExtra("pnType", "simple").putExtra("message", "Sofas")
                .putExtra("notification", built));
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification("p7".hashCode());
        // Building the activity from the notification's content intent starts what a tap would
        // start.
        Activity clicked = Robolectric.buildActivity(NotificationClickedActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).create().get();
        // The click activity finishes during create, after starting the game's main activity.
        assertTrue(clicked.isFinishing());
        assertEquals(DesignHomeAndroidHandler.class.getName(),
                shadowOf(clicked).getNextStartedActivity().getComponent().getClassName());
        // Opening the push is tracked with a POST to the server.
        JSONObject opened = nextRequest();
        assertEquals("NOTIFICATION_OPENED p7", opened.getString("name") + " " + opened.getJSONObject("parameters").getString("pushId"));

        // Clearing the log means lastNative can only return what this resume produced.
        NativeLog.calls.clear();
        game.start().resume();
        String received = lastNative();
        // The delivered bundle carries appResumed=true, marking the push as handed over when the
        // game came back.
        for (String part : new String[] {"onReceivedJNI[7, {", "pushId=p7", "pnType=simple", "appResumed=true"}) {
            assertTrue(received, received.contains(part));
        }
    }

    @Test
    public void clickedPushWhoseDeepLinkNoActivityHandlesStillFinishesAndIsSaved() throws Exception {
        // checkActivities makes starting an intent with no matching activity throw, so the deep
        // link really has no target.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent click = new Intent(context, NotificationClickedActivity.class).putExtra("pushId", "p8")
                .putExtra("pnType", "local").putExtra("deepLinkUrl", "unhandled://sale");
        Activity clicked = Robolectric.buildActivity(NotificationClickedActivity.class, click).create().get();
        assertTrue(clicked.isFinishing());
        // The push is still saved under its pushId even though the deep link could not be opened.
        assertEquals("p8", PersistenceManager.loadNotifications(context).get(0).getBundle().getString("pushId"));
    }
}
