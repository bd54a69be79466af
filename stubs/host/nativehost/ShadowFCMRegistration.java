// Stand-in for the game's native library: the natives of com.ea.eadp.notifications.FCMRegistration.
package nativehost;

import com.ea.eadp.notifications.FCMRegistration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FCMRegistration.class)
public class ShadowFCMRegistration {
    @Implementation
    protected static void onRegisteredCallbackJNI(long ptrHolder, String token, String error) {
        NativeLog.record("onRegisteredCallbackJNI", ptrHolder, token, error);
    }
}
