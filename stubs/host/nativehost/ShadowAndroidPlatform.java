// Stand-in for the game's native library: the natives of csdk.glucentralservices.util.AndroidPlatform.
// As the game's native side does, it forwards each application event ("pause", "resume") to the
// SDKs: the event name is published as the action on "#lifecycle.evt" and "#eb.lifecycle" of the
// shared event bus.
package nativehost;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;
import csdk.glucentralservices.util.AndroidPlatform;
import csdk.glumarketing.eventbus.GluEventBus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * Each shadowed native only appends its name and arguments to NativeLog; onApplicationEvent also
 * publishes to the shared event bus.
 */
@Implements(AndroidPlatform.class)
public class ShadowAndroidPlatform {
    @Implementation
    protected void onApplicationEvent(String eventName) {
        NativeLog.record("onApplicationEvent", eventName);
        IServerEventBus bus = ServerEventBus.getShared();
        // The event is published twice, once per channel, under the bus's global token with
        // "@native" as sender.
        for (String channel : new String[] {"#lifecycle.evt", "#eb.lifecycle"}) {
            bus.publish(bus.globalToken(), new GluEventBus.Event(channel, eventName, "@native", null));
        }
    }

    @Implementation
    protected void onHTTPResponse(long nativeCallback, int code, byte[] body, Map<String, String> responseHeaders) {
        // The body is decoded with the default charset, and the headers are copied into a TreeMap
        // so the logged order is sorted by key.
        NativeLog.record("onHTTPResponse", nativeCallback, code, body == null ? null : new String(body),
                responseHeaders == null ? null : new TreeMap<>(responseHeaders));
    }

    @Implementation
    protected void onDownloadResponse(long nativeCallback, int code, String dest) {
        NativeLog.record("onDownloadResponse", nativeCallback, code, dest);
    }

    @Implementation
    protected void onTimerEvent(long nativeCallback) {
        NativeLog.record("onTimerEvent", nativeCallback);
    }

    @Implementation
    protected void onShowConsentComplete(long nativeCallback, String error) {
        NativeLog.record("onShowConsentComplete", nativeCallback, error);
    }

    @Implementation
    protected void onConsentEvent(long nativeEventCallback, String error) {
        NativeLog.record("onConsentEvent", nativeEventCallback, error);
    }

    @Implementation
    protected void deleteConsentCallbacks(long nativeCallback, long nativeEventCallback) {
        NativeLog.record("deleteConsentCallbacks", nativeCallback, nativeEventCallback);
    }

    @Implementation
    protected void onRequestCMPConsentInfoComplete(long nativeCallback, boolean shouldShow) {
        NativeLog.record("onRequestCMPConsentInfoComplete", nativeCallback, shouldShow);
    }

    @Implementation
    protected void onShowCMPConsentFormComplete(long nativeCallback, boolean isPrivacyOptionsRequired,
            String purposeConsents, String purposeLegitimateInterests, String vendorConsents,
            String addtlConsent, String error) {
        NativeLog.record("onShowCMPConsentFormComplete", nativeCallback, isPrivacyOptionsRequired,
                purposeConsents, purposeLegitimateInterests, vendorConsents, addtlConsent, error);
    }

    @Implementation
    protected void onShowWebViewComplete(long nativeCallback, String status, String error) {
        NativeLog.record("onShowWebViewComplete", nativeCallback, status, error);
    }

    @Implementation
    protected void onAgeRangeComplete(long nativeCallback, boolean isTeen, long fromAge, long toAge,
            boolean ok, String sigChange, String err) {
        NativeLog.record("onAgeRangeComplete", nativeCallback, isTeen, fromAge, toAge, ok, sigChange, err);
    }
}
