/*
 * Receives Firebase push messages and hands them to the Pinpoint notification client, first making
 * sure an Android notification channel exists. onMessageReceived delegates to handleMessage, which
 * is public and static so other code can route messages here as well. handleMessage returns false
 * in three cases: when no PinpointManager is available, when the channel can't be registered, or
 * when Pinpoint reports the push as NOT_HANDLED. Only a false result makes the service log a
 * warning.
 */
package csdk.glumarketing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationDetails;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import csdk.glumarketing.impl.PinpointImpl;
import csdk.glumarketing.util.log.YLogger;
import csdk.glumarketing.util.log.YLoggerFactory;

import java.util.Map;

public class GluMKTFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The channel registration and the NotificationDetails both read this one constant. As a
     * result, the channel created here is the same channel named in every notification handed to
     * Pinpoint.
     */
    private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "GluMKT.NOTIFICATION";
    private static final CharSequence DEFAULT_NOTIFICATION_CHANNEL_NAME = "Notifications";

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (!handleMessage(this, remoteMessage)) {
            mLog.w("PushNote", "sdk", "GLUMARKETING", "e", "Push notification not handled.");
        }
    }

    /**
     * Returns true below Android O, where channels do not exist, and also when the channel is
     * already present. Otherwise it creates the channel with high importance and confirms the
     * creation by reading the channel back. Any exception is logged and becomes false, which makes
     * handleMessage drop the message.
     */
    private static boolean registerDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        try {
            NotificationManager notificationManager = (NotificationManager)
                    context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID);
            if (notificationChannel != null)
                return true; // exist

            notificationManager.createNotificationChannel(new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID,
                    DEFAULT_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
            return notificationManager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID) != null;
        } catch (Exception e) {
            Log.e("Notification", "registerDefaultNotificationChannel: Failed to register default notification channel", e); // Do not break the flow
            return false;
        }
    }

    public static boolean handleMessage(Context context, RemoteMessage remoteMessage) {
        // A null manager means Pinpoint is not available. The message is then reported as
        // unhandled before any channel work is done.
        PinpointManager pinpointManager = PinpointImpl.getPinpointManager(context);
        if (pinpointManager == null) {
            return false;
        }

        if (!registerDefaultNotificationChannel(context)) return false;
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        NotificationDetails details = NotificationDetails.builder().from(from).mapData(data)
                .intentAction("com.amazonaws.intent.fcm.NOTIFICATION_OPEN")
                .notificationChannelId(DEFAULT_NOTIFICATION_CHANNEL_ID)
                .build();
        // Every result other than NOT_HANDLED counts as handled. The service therefore warns only
        // when Pinpoint explicitly declines the push.
        return NotificationClient.PushResult.NOT_HANDLED != pinpointManager.getNotificationClient().handleNotificationReceived(details);

    }
}
