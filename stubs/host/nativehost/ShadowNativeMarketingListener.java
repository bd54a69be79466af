// Stand-in for the game's native library: the natives of csdk.glumarketing.NativeMarketingListener.
package nativehost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both natives only log their arguments to NativeLog.
 */
@Implements(className = "csdk.glumarketing.NativeMarketingListener")
public class ShadowNativeMarketingListener {
    @Implementation
    protected static void destroy(long nativeData) {
        NativeLog.record("NativeMarketingListener.destroy", nativeData);
    }

    @Implementation
    protected static void onInAppMessageShow(long nativeData, String message, String[] extraKeys, String[] extraVals) {
        NativeLog.record("NativeMarketingListener.onInAppMessageShow", nativeData, message, extraKeys, extraVals);
    }
}
