package com.ea.eadp.notifications;

import android.app.Activity;
import android.content.Context;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.foundation.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * This class acts as a wrapper for the push notification registration process through the Firebase
 * API. It exposes a single public static method to effectively register with Firebase, by requesting
 * a token from the remote service.
 */
public class FCMRegistration {
    private static final String TAG = "FCMRegistration";

    /**
     * Registers the application with the Firebase service. This requires the Firebase API keys to be
     * present in the app's string resources.
     *
     * Upon finishing the registration process, either successfully or unsuccessfully, the native
     * callback 'onRegisteredCallbackJNI' is dispatched to the native layer.
     *
     * @param ptrHolder the native object reference.
     */
    public static void registerPushNotifications( final long ptrHolder ) {
        // Returns at once. The outcome reaches the native layer later through
        // onRegisteredCallbackJNI, either from the worker thread or from the token task's
        // listener.
        Log.debug( TAG, "Started registration with Firebase Cloud Messaging." );

        // Run all work in a separate thread, to prevent freezing the UI if we need to wait for results.
        Thread thread = new Thread( new Runnable() {
            public void run() {
                try{
                    // Any exception from the setup steps is reported as an error with a null
                    // token. This includes a NullPointerException when there is no current
                    // activity.
                    doWorkInThread( ptrHolder );
                }
                catch(Exception ex) {
                    FCMRegistration.onRegisteredCallbackJNI( ptrHolder,
                            null,
                            "PushNotification failed to initialize FireBaseApp: " + ex.getLocalizedMessage() );
                }
            }
        });

        thread.start();
    }

    private static void doWorkInThread( final long ptrHolder ) {
        Activity activity = ApplicationLifecycle.getInstance().getCurrentActivity();
        // A current activity is required; only its application context is used afterwards.
        Context context = activity.getApplicationContext();

        // Check to see if the Google API is properly installed on the device. If not, bail early,
        // since there is no point in requesting the registration token.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context );
        // Every status other than SUCCESS aborts, including states where Play services could still
        // be updated or enabled.
        if( result != ConnectionResult.SUCCESS ) {
            onRegisteredCallbackJNI( ptrHolder, null, "Could not initialize FirebaseApp. Google API is unavailable." );
            return;
        }

        // The Firebase configuration is expected in the app's string resources.
        FirebaseApp app = FirebaseApp.initializeApp( context );

        if( app == null ) {
            // Firebase could not be initialized, raise an error in this case.
            onRegisteredCallbackJNI( ptrHolder,
                    null,
                    "Could not initialize FirebaseApp. Verify that Firebase API keys are present in string resources.");
            return;
        }

        // Request the registration token.
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // getToken is asynchronous. This thread ends right away and the listener delivers the
        // result.
        messaging.getToken()
                .addOnCompleteListener( new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            FCMRegistration.onRegisteredCallbackJNI( ptrHolder,
                                    null,
                                    "Could not retrieve Firebase token: " +
                                            task.getException().getLocalizedMessage());
                            return;
                        }

                        // Retrieve Token from the result.
                        String token = task.getResult();
                        Log.debug(TAG, "Received Firebase token.");

                        // Success => forward token to native layer.
                        FCMRegistration.onRegisteredCallbackJNI( ptrHolder, token, null );
                    }
                });
    }

    /**
     * Calls in this class pass either a null token with an error message, or a token with a null
     * error.
     */
    private static native void onRegisteredCallbackJNI( long ptrHolder, String token, String error );
}
