// Stand-in for Firebase Cloud Messaging's service base class (a push service not available here): an
// Android Service whose onNewToken and onMessageReceived the push SDK calls; by default they do nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
