/*
 * Bridges marketing callbacks to native code through a native handle held as a long. The handle is
 * read and cleared under the instance lock, so destroy and in-app message delivery never race, and
 * no native call follows destroy.
 */
package csdk.glumarketing;

import csdk.glumarketing.util.Common;

import java.util.Map;
import java.util.Set;

// Adapter class for native implementations
class NativeMarketingListener implements IMarketingListener {
    private long mNativeData;

    public NativeMarketingListener(long nativeData) {
        mNativeData = nativeData;
    }

    /**
     * Sets the handle to zero before releasing it, so repeated destroy calls free the native side
     * at most once.
     */
    public void destroy() {
        synchronized (this) {
            long nativeData = mNativeData;
            mNativeData = 0;
            if (nativeData != 0) {
                destroy(nativeData);
            }
        }
    }

    @Override
    public void onNotificationClicked(Map<String, Object> payload) {
        synchronized (this) {

        }
    }

    @Override
    public void onInAppMessageShow(Map<String, Object> payload) {
        synchronized (this) {
            if (mNativeData != 0) {
                String message = (String)payload.get("message");
                Map<String, String> extra = Common.createMap();
                if (payload.containsKey("extra")) {
                    extra = (Map<String, String>)payload.get("extra");
                }
                // The extras are flattened into parallel key and value arrays for the native call,
                // and index i in both arrays belongs to the same entry.
                String[] extraKeys = new String[extra.size()];
                String[] extraVals = new String[extra.size()];
                int i = 0;
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    extraKeys[i] = entry.getKey();
                    extraVals[i] = entry.getValue();
                    i++;
                }
                onInAppMessageShow(mNativeData, message, extraKeys, extraVals);
            }
        }
    }

    private native static void destroy(long nativeData);
    private native static void onInAppMessageShow(long nativeData, String message,
                                                  String[] extraKeys, String[] extraVals);
}
