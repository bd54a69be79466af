package com.gartenia.covetHome.util;

import android.content.Context;
import android.util.Log;

import com.ea.eadp.notifications.FCMMessageReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import csdk.glucustomersupport.impl.GluHelpshift;
import csdk.glucustomersupport.push.GluCSFirebaseMessagingService;

import java.util.Map;

public class DesignHomeFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "DesignHomePush";

    // The delegate that handles messages for standard (non-customer-support) FCM tokens.
    private FCMMessageReceiver mEadpService;
    // The delegate that handles messages for customer support FCM tokens.
    private GluCSFirebaseMessagingService mGluCustomerSupportService;

    // Key for extracting the push ID of a standard non-customer-support FCM push message.
    private static final String EADP_PUSH_ID_KEY = "pushId";

    /**
     * Delegates are built after super.onCreate so this service is a usable Context for their
     * attachBaseContext.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        GluHelpshift.internal_Install(getApplication());
        mEadpService = new EadpDelegate(this);
        mGluCustomerSupportService = new GluCustomerSupportDelegate(this);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Both delegates get every new token so each backend stays registered.
        mEadpService.onNewToken(token);
        mGluCustomerSupportService.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        // Only data containing pushId goes to EADP. Everything else, including empty or missing
        // data, goes to customer support.
        if (data != null && data.containsKey(EADP_PUSH_ID_KEY)) {
            Log.d(TAG, "routing to EADP Notifications. keys: " + data.keySet());
            mEadpService.onMessageReceived(message);
        } else {
            Log.d(TAG, "routing to GluCS. keys: " + ( data == null ? "none" : data.keySet().toString() ));
            mGluCustomerSupportService.onMessageReceived(message);
        }
    }

    // The delegates call attachBaseContext from their constructors so that they act as
    // "Context" objects backed by this FirebaseMessagingService and messages can be forwarded to them.

    private static final class EadpDelegate extends FCMMessageReceiver {
        /**
         * Created with new rather than by the system, so attachBaseContext is their only setup and
         * no service lifecycle callbacks run on them.
         */
        EadpDelegate(Context context) {
            attachBaseContext(context);
        }
    }

    private static final class GluCustomerSupportDelegate extends GluCSFirebaseMessagingService {
        GluCustomerSupportDelegate(Context context) {
            attachBaseContext(context);
        }
    }
}
