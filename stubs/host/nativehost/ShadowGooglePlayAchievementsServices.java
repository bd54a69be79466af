// Stand-in for the game's native library: the instance natives of com.ea.eadp.achievements.GooglePlayAchievementsServices.
package nativehost;

import com.ea.eadp.achievements.GooglePlayAchievementsServices;
import com.ea.eadp.achievements.QuerySingleAchievementResponse;
import com.ea.eadp.achievements.UpdateSingleAchievementResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs each callback, with response objects turned by fields into maps of their public instance
 * fields, or lists of such maps for arrays.
 */
@Implements(GooglePlayAchievementsServices.class)
public class ShadowGooglePlayAchievementsServices {
    /** What the native side reads of a response object (or array of them): its public fields by name. */
    private static Object fields(Object response) throws IllegalAccessException {
        // An array becomes a list of the same length, and its null items become null entries; a
        // null array is not an Object[] and so returns null below.
        if (response instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) response) {
                list.add(fields(item));
            }
            return list;
        }
        if (response == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        // Inherited public fields are included; the map keeps the order getFields gives.
        for (Field field : response.getClass().getFields()) {
            // Not the field Robolectric's instrumentation adds
            if (!Modifier.isStatic(field.getModifiers()) && !field.getName().startsWith("__robo")) {
                map.put(field.getName(), field.get(response));
            }
        }
        return map;
    }

    @Implementation
    protected void onInitializeCallback(long ptrHolder, String errorMessage) {
        NativeLog.record("onInitializeCallback", ptrHolder, errorMessage);
    }

    @Implementation
    protected void onQueryAchievementByIdCallback(long ptrHolder, QuerySingleAchievementResponse response, String errorMessage)
            throws IllegalAccessException {
        NativeLog.record("onQueryAchievementByIdCallback", ptrHolder, fields(response), errorMessage);
    }

    @Implementation
    protected void onQueryAllCallback(long ptrHolder, QuerySingleAchievementResponse[] response, String errorMessage)
            throws IllegalAccessException {
        NativeLog.record("onQueryAllCallback", ptrHolder, fields(response), errorMessage);
    }

    @Implementation
    protected void onUserSignOutError(long ptrHolder) {
        NativeLog.record("onUserSignOutError", ptrHolder);
    }

    @Implementation
    protected void onUpdateSingleCallback(long ptrHolder, String achievementId, boolean success, String errorMessage) {
        NativeLog.record("onUpdateSingleCallback", ptrHolder, achievementId, success, errorMessage);
    }

    @Implementation
    protected void onUpdateMultipleCallback(long ptrHolder, UpdateSingleAchievementResponse[] responses, String errorMessage)
            throws IllegalAccessException {
        NativeLog.record("onUpdateMultipleCallback", ptrHolder, fields(responses), errorMessage);
    }

    @Implementation
    protected void onDisplayAchievementsUICallback(long ptrHolder, String errorMessage) {
        NativeLog.record("onDisplayAchievementsUICallback", ptrHolder, errorMessage);
    }

    @Implementation
    protected void onRevealAchievementCallback(long ptrHolder, String errorMessage) {
        NativeLog.record("onRevealAchievementCallback", ptrHolder, errorMessage);
    }
}
