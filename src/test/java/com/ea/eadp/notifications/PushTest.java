/*
 * Tests push registration and delivery through Firebase messaging. A shadow of the platform job
 * scheduler records each enqueued work item, so runWork can hand that item to FCMMessageService
 * directly. awaitNative polls the native log while idling the main looper, because registration
 * and delivery finish asynchronously. One test covers the registration error without Google Play
 * services, the token after installing it, and the forwarding of new tokens. The other covers
 * foreground delivery to native, stacking of background notifications, and a push without a
 * pushId.
 */
package com.ea.eadp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import nativehost.NativeLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import testsupport.Launch;
import testsupport.Push;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.ShadowJobQueue.class)
public class PushTest {
    /** The device's job scheduler, which also keeps the work enqueued for each job. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so that the shadow and the test share it; setUp clears it because it outlives
         * each test.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            // Calling super keeps the scheduler's pending-job bookkeeping, which runWork reads
            // through getPendingJob.
            return super.enqueue(job, item);
        }
    }

    private final ENSConfiguration config = new ENSConfiguration("key", "s3cret", "http://127.0.0.1:9/ens", "dev-1");
    private Context context;

    @Before
    public void setUp() throws Exception {
        Push.freshProcess();
        ShadowJobQueue.work.clear();
        context = RuntimeEnvironment.getApplication();
    }

    private static String awaitNative(String name) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep, about ten seconds, before giving up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Iterating a snapshot rather than the live list avoids clashing with callbacks
            // appended meanwhile.
            for (String call : NativeLog.calls.toArray(new String[0])) {
                if (call.startsWith(name)) return call;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + NativeLog.calls);
    }

    @Test
    public void registrationGivesNativeThisInstallsTokenOrAnErrorAndNewTokensReachNative() throws Exception {
        Launch.launcher();
        // Without the Play services package, registration reports a null token and the error text.
        FCMRegistration.registerPushNotifications(5L);
        assertEquals("onRegisteredCallbackJNI[5, null, Could not initialize FirebaseApp. Google API is unavailable.]",
                awaitNative("onRegisteredCallbackJNI"));

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under this name is enough for the next registration to succeed
        // here.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        NativeLog.calls.clear();
        FCMRegistration.registerPushNotifications(5L);
        String registered = awaitNative("onRegisteredCallbackJNI");
        // The expected token is read from FirebaseMessaging itself, so no fixed value is needed.
        assertEquals("onRegisteredCallbackJNI[5, " + FirebaseMessaging.getInstance().getToken().getResult() + ", null]", registered);

        NotificationService.getInstance().initialize(7L, config);
        NativeLog.calls.clear();
        Push.messagingService().onNewToken("t2");
        // Both delegates get every new token, and customer support hands it on only to its own EADP receiver.
        assertEquals(List.of("onNewTokenJNI[7, t2]", "onNewTokenJNI[7, t2]"), NativeLog.calls);
    }

    private static RemoteMessage push(String pushId, String text) {
        // The second argument appears in the delivered bundle as collapse_key.
        return new RemoteMessage(Map.of("pushId", pushId, "title", "Sale", "alert", text, "extra", "{\"ensEvent\":\"0\"}"), "sales");
    }

    /** Runs the one job enqueued since the last call, as the job scheduler starts its service. */
    private Intent runWork() {
        // Exactly one work item must have been enqueued since the last call, so each push enqueues
        // one.
        assertEquals(1, ShadowJobQueue.work.size());
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(5556);
        assertEquals(FCMMessageService.class.getName(), job.getService().getClassName());
        Intent work = ShadowJobQueue.work.remove(0).getIntent();
        // onHandleWork runs directly on a freshly created service instead of waiting for the
        // scheduler.
        Robolectric.buildService(FCMMessageService.class).create().get().onHandleWork(work);
        // Idling runs what the service posted to the main thread, whether a native callback or a
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        return work;
    }

    @Test
    public void pushesReachNativeInTheForegroundAndStackAsNotificationsInTheBackground() throws Exception {
        ActivityController<Activity> game = Launch.launcher().windowFocusChanged(true);
        NotificationService.getInstance().initialize(7L, config);
        FirebaseMessagingService messaging = Push.messagingService();
        messaging.onMessageReceived(push("p1", "Sofas"));
        runWork();
        String received = awaitNative("onReceivedJNI");
        assertTrue(received, received.startsWith("onReceivedJNI[7, {") && received.contains("pushId=p1")
                && received.contains("message=Sofas") && received.contains("collapse_key=sales"));

        // Backgrounding the game sends the next pushes to the tray instead of native.
        game.windowFocusChanged(false).pause().stop();
        messaging.onMessageReceived(push("p2", "Lamps"));
        runWork();
        messaging.onMessageReceived(push("p3", "Rugs"));
        runWork();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification first = shadowOf(notifications).getNotification("p2".hashCode());
        assertEquals("Sale: Lamps", first.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + first.extras.getCharSequence(Notification.EXTRA_TEXT));
        Notification stacked = shadowOf(notifications).getNotification("p3".hashCode());
        // The second push with the same title stacks: the title gains the count 2 and the lines
        // list both texts under p3's id, while p2's notification keeps its single text.
        assertEquals("Sale(2)", stacked.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("[Lamps, Rugs]", Arrays.toString(stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        // A push with only an alert and no collapse key still enqueues work; the alert becomes the
        // message extra and pushId stays unset.
        messaging.onMessageReceived(new RemoteMessage(Map.of("alert", "Hello"), null));
        Intent work = runWork();
        assertEquals("Hello", work.getStringExtra("message"));
        assertNull(work.getStringExtra("pushId"));
    }
}
