package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import csdk.gluiap.GluIAPNativeBridge;
import csdk.gluiap.IInAppPurchase;
import csdk.glumarketing.util.JsonUtil;

import nativehost.NativeLog;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives the IAP SDK as the game's native library does, and waits for its native callbacks. */
public final class Iap {
    private Iap() {}

    /** A new process with a current Unity activity, as the native side finds it, and an empty store. */
    public static void freshProcess() throws Exception {
        Launch.freshProcess();
        BillingClient.reset();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Nested JSON config from dotted keys: config("csdk.gluIAP.store", "google", ...). */
    @SuppressWarnings("unchecked")
    public static String config(Object... kv) {
        Map<String, Object> root = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            String[] path = ((String) kv[i]).split("\\.");
            Map<String, Object> map = root;
            for (int j = 0; j < path.length - 1; j++) {
                map = (Map<String, Object>) map.computeIfAbsent(path[j], k -> new HashMap<String, Object>());
            }
            map.put(path[path.length - 1], kv[i + 1]);
        }
        return JsonUtil.toJson(root);
    }

    /** native: bridge = new GluIAPNativeBridge(handle); iap = bridge.createGluIAP(json, runtimeConfig). */
    public static IInAppPurchase create(String json) {
        Map<String, Object> runtime = new HashMap<>();
        runtime.put("userIdentifier", "user-1");
        runtime.put("analyticsDeviceId", "device-1");
        return new GluIAPNativeBridge(7L).createGluIAP(json, runtime);
    }

    /** The native calls of that name so far. */
    public static List<String> calls(String name) {
        List<String> found = new ArrayList<>();
        synchronized (NativeLog.calls) {
            for (String call : NativeLog.calls) {
                if (call.startsWith(name + "[")) found.add(call);
            }
        }
        return found;
    }

    /** Waits (running the main looper) until the native side got count calls of that name. */
    public static List<String> await(String name, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (calls(name).size() >= count) return calls(name);
        }
        throw new AssertionError("no " + count + " x " + name + " in " + NativeLog.calls);
    }
}
