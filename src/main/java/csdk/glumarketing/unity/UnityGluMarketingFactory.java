/*
 * Creates an IMarketing for a Unity game and routes its events back to Unity. The options JSON
 * string is parsed into a map and the instance is built against Unity's current activity. A
 * listener then forwards each notification click and in-app message show to a named game object as
 * a JSON payload.
 */
package csdk.glumarketing.unity;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import csdk.glumarketing.GluMarketingFactory;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.IMarketingListener;
import csdk.glumarketing.util.Common;
import csdk.glumarketing.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;

public class UnityGluMarketingFactory {

    public IMarketing createMarketing(final String eventListenerObjectName,
                                      String appId,
                                      String optionsJson) {
        // Null or empty optionsJson leaves options null instead of failing, while malformed JSON
        // is rethrown unchecked through Common.propagate.
        Map<String, Object> options = null;
        if (!TextUtils.isEmpty(optionsJson)) {
            try {
                options = JsonUtil.parseJsonObject(optionsJson);
            } catch (JSONException e) {
                throw Common.propagate(e);
            }
        }
        IMarketing marketing = new GluMarketingFactory()
                .createMarketing(
                        UnityPlayer.currentActivity,
                        Common.emptyToNull(appId),
                        options);
        marketing.setMarketingListener(new UnityMarketingListener(eventListenerObjectName));

        return marketing;
    }

    /**
     * Each callback serializes the payload with JsonUtil.toJson and sends it through
     * UnitySendMessage to the fixed method name on gameObject.
     */
    private static class UnityMarketingListener implements IMarketingListener {
        private final String gameObject;

        private UnityMarketingListener(String gameObject) {
            this.gameObject = gameObject;
        }

        @Override
        public void onNotificationClicked(Map<String, Object> payload) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidMarketingOnNotificationClicked", JsonUtil.toJson(payload));
        }

        @Override
        public void onInAppMessageShow(Map<String, Object> payload) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidMarketingOnInAppMessageShow", JsonUtil.toJson(payload));
        }
    }
}
