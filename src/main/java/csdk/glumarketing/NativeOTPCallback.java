/*
 * Forwards one result to native code; the handle is cleared under the lock before the call, so any
 * later result is dropped.
 */
package csdk.glumarketing;

class NativeOTPCallback implements OTPCallback {
    private long mNativeData;

    public NativeOTPCallback(long nativeData) {
        mNativeData = nativeData;
    }

    @Override
    public void onResult(boolean success, String error) {
        synchronized (this) {
            long nativeData = mNativeData;
            mNativeData = 0;
            if (nativeData != 0)
                nativeOnResult(nativeData, success, error);
        }
    }

    private native static void nativeOnResult(long nativeData, boolean success, String error);
}
