// Stand-in for the game's native library: the native of csdk.glumarketing.NativeOTPCallback.
package nativehost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "csdk.glumarketing.NativeOTPCallback")
public class ShadowNativeOTPCallback {
    @Implementation
    protected static void nativeOnResult(long nativeData, boolean success, String error) {
        NativeLog.record("NativeOTPCallback.nativeOnResult", nativeData, success, error);
    }
}
