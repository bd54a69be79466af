// Stand-in for the game's native library: the natives of com.ea.eadp.notifications.NotificationService.
package nativehost;

import com.ea.eadp.notifications.NotificationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

/**
 * Each notification native only logs its instance pointer and its other arguments to NativeLog.
 */
@Implements(NotificationService.class)
public class ShadowNotificationService {
    @Implementation
    protected static void onNewTokenJNI(long instancePtrHolder, String newToken) {
        NativeLog.record("onNewTokenJNI", instancePtrHolder, newToken);
    }

    @Implementation
    protected static void onReceivedJNI(long instancePtrHolder, Map<String, String> data) {
        NativeLog.record("onReceivedJNI", instancePtrHolder, data);
    }

    @Implementation
    protected static void onCancelJNI(long instancePtrHolder, boolean batch, String pushId, String error) {
        NativeLog.record("onCancelJNI", instancePtrHolder, batch, pushId, error);
    }

    @Implementation
    protected static void onScheduleJNI(long instancePtrHolder, String pushId, String error) {
        NativeLog.record("onScheduleJNI", instancePtrHolder, pushId, error);
    }

    @Implementation
    protected static void onGetBadgeCountJNI(long instancePtrHolder, int badgeCount, String error) {
        NativeLog.record("onGetBadgeCountJNI", instancePtrHolder, badgeCount, error);
    }
}
