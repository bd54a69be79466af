package csdk.gluads;

/** The native side of the ads SDK. */
public class GluAdsNativeBridge {
    /** Turns off the native library's tracking of ads calls. */
    public static native void disableCallTracking();
}
