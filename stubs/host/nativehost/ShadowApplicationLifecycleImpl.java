// Stand-in for the game's native library: the natives of ApplicationLifecycleImpl.
package nativehost;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each lifecycle native only logs its name, and the context where one is passed, to NativeLog.
 */
@Implements(className = "com.ea.eadp.foundation.ApplicationLifecycleImpl")
public class ShadowApplicationLifecycleImpl {
    @Implementation
    protected static void onApplicationCreated(Context context) {
        NativeLog.record("onApplicationCreated", context);
    }

    @Implementation
    protected void onApplicationLaunch(Context context) {
        NativeLog.record("onApplicationLaunch", context);
    }

    @Implementation
    protected void onApplicationSuspend() {
        NativeLog.record("onApplicationSuspend");
    }

    @Implementation
    protected void onApplicationResume() {
        NativeLog.record("onApplicationResume");
    }

    @Implementation
    protected void onApplicationQuit() {
        NativeLog.record("onApplicationQuit");
    }
}
