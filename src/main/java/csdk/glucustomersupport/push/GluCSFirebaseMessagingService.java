/*
 * Receives Firebase push callbacks and sends each message to the handlers that claim it. A message
 * whose data "origin" is "helpshift" goes to Helpshift.handlePush. Every non-null message is also
 * offered to the marketing handler through reflection. A message goes to the EADP receiver only
 * when neither of those claimed it. New tokens go only to the EADP receiver. That receiver is
 * created reflectively, at most once per service instance, the first time it is needed. Each
 * handler's failure is caught and logged, so one handler failing does not stop the others.
 */
package csdk.glucustomersupport.push;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import csdk.glucustomersupport.impl.GluHelpshift;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Single {@code FirebaseMessagingService} subclass that routes each push to the subsystems that
 * need it ({@code csdk.glumarketing}, Helpshift, EADP).
 */
public class GluCSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Compared with the "origin" entry of the message data map; the match is exact and
     * case-sensitive, and a missing entry never matches.
     */
    private static final String HELPSHIFT_ORIGIN = "helpshift";
    private static final String TAG = "CS";

    // Conditionally route push handling to included modules via reflection.
    private static final String GLUMKT_SERVICE = "csdk.glumarketing.GluMKTFirebaseMessagingService";
    private static final String EADP_FCM_SERVICE = "com.ea.eadp.notifications.FCMMessageReceiver";

    // Single lazily attached EADP receiver instance.
    private FirebaseMessagingService mEadpService;
    /**
     * Guards the one-time lookup. Once set, getEadpService returns the cached result without
     * retrying, even when that result is null because the class was absent or setup failed.
     */
    private boolean mEadpLookupDone;

    @Override
    public void onCreate() {
        super.onCreate();
        // Install the Helpshift SDK in the service process.
        GluHelpshift.internal_Install(getApplication());
    }

    @Override
    public void onNewToken(String token) {
        FirebaseMessagingService eadp = getEadpService();
        if (eadp != null) {
            try {
                // The system does not create or register this receiver, so this explicit call is
                // the only way it learns of token refreshes.
                eadp.onNewToken(token);
            } catch (Throwable e) {
                Log.e(TAG, "EADP onNewToken failed: " + e);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A null message skips all routing, although super.onMessageReceived has already been
        // called with it.
        if (remoteMessage != null) {

            Map<String, String> data = remoteMessage.getData();
            String origin = data.get("origin");

            boolean isHelpshiftMessage = HELPSHIFT_ORIGIN.equals(origin);
            if (isHelpshiftMessage) {
                try {
                    Helpshift.handlePush(data);
                } catch (Throwable e) {
                    Log.e(TAG, "Helpshift.handlePush failed: " + e);
                }
            }

            // Runs for every message, Helpshift ones included, so the marketing handler sees each
            // push; its result only decides whether EADP gets it.
            boolean isGluMKTMessage = forwardToGluMarketing(remoteMessage);

            // Helpshift/GluMKT messages are intercepted and not forwarded to EADP.
            if (!isHelpshiftMessage && !isGluMKTMessage) {
                forwardToEadp(remoteMessage);
            }
        }
    }

    private boolean forwardToGluMarketing(RemoteMessage remoteMessage) {
        try {
            Class<?> gluMktPushClz = Class.forName(GLUMKT_SERVICE);
            Method method = gluMktPushClz.getMethod("handleMessage", Context.class, RemoteMessage.class);
            // The method is invoked as static, with a null receiver. Only Boolean.TRUE counts as
            // handled, so a null or false result, or a handleMessage declared void (which returns
            // null), gives false.
            Object handled = method.invoke(null, this, remoteMessage);
            return Boolean.TRUE.equals(handled);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "GluMKTFirebaseMessagingService not found");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "handleMessage not found");
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached when the class or method is absent or the invocation throws; the message is then
        // treated as unclaimed and can go on to EADP.
        return false;
    }

    private void forwardToEadp(RemoteMessage remoteMessage) {
        FirebaseMessagingService eadp = getEadpService();
        if (eadp != null) {
            try {
                eadp.onMessageReceived(remoteMessage);
            } catch (Throwable e) {
                Log.e(TAG, "EADP onMessageReceived failed: " + e);
            }
        }
    }

    private synchronized FirebaseMessagingService getEadpService() {
        // Instantiate the EADP receiver reflectively and attach our app context.
        // Any failure is logged but does not stop Helpshift/GluMarketing from running.
        if (mEadpLookupDone) {
            return mEadpService;
        }
        // Set before the attempt, so a throwing setup is still not repeated on later calls.
        mEadpLookupDone = true;

        try {
            Class<?> claz = Class.forName(EADP_FCM_SERVICE);
            Constructor<?> ctr = claz.getDeclaredConstructor();
            Object instance = ctr.newInstance();

            // getDeclaredMethod on ContextWrapper finds this protected method where it is
            // declared. Making it accessible lets the unregistered instance get a base context,
            // which its inherited Context calls need.
            Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attachBaseContext.setAccessible(true);
            attachBaseContext.invoke(instance, getApplicationContext());

            // If the loaded class is not a FirebaseMessagingService, this cast throws
            // ClassCastException, which the Throwable catch handles, leaving mEadpService null.
            mEadpService = (FirebaseMessagingService) instance;
        } catch (ClassNotFoundException e) {
            // Logged only at debug level, because the receiver class is simply absent when that
            // module is not in the build.
            Log.d(TAG, "EADP FCMMessageReceiver not found");
        } catch (Throwable e) {
            Log.e(TAG, "EADP FCMMessageReceiver setup failed: " + e);
        }

        return mEadpService;
    }

}
