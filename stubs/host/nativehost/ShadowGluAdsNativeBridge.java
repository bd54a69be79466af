// Stand-in for the game's native library: the natives of csdk.gluads.GluAdsNativeBridge.
package nativehost;

import csdk.gluads.GluAdsNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GluAdsNativeBridge.class)
public class ShadowGluAdsNativeBridge {
    @Implementation
    protected static void disableCallTracking() {
        NativeLog.record("disableCallTracking");
    }
}
