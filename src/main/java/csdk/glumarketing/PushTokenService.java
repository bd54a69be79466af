/*
 * Asks Firebase Messaging for the device's push registration token and logs the outcome; no token
 * is stored or returned to callers.
 */
package csdk.glumarketing;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push token service.
 */
public class PushTokenService {
    public static void queryPushToken() {
        try {
            // getToken completes asynchronously, so the result reaches onPushToken later through
            // the listener. An exception thrown while starting the request goes to the same method
            // from the catch below.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                //Failed to get Push Token
                                onPushToken(null, task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            // Log token
                            onPushToken(token, null);
                        }
                    });
        }
        catch( Exception e ) {
            onPushToken(null, e);
        }
    }

    public static String getPushToken() {
        return "";
    }

    /**
     * Only logs: the token when one arrived, otherwise the message of the accompanying exception.
     */
    private static void onPushToken(String token, Exception e) {
        if (token != null) {
            Log.d("onPushToken", "token=" +token);
        } else {
            Log.d("onPushToken", "error=" + e.getMessage());
        }
    }
}
