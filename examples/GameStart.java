import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.os.Handler;
import android.os.Looper;

import com.BELDEVIA.AndroidPlugin.AndroidPlugin;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.android.billingclient.api.BillingClient;
import com.ea.eadp.notifications.ENSConfiguration;
import com.ea.eadp.notifications.NotificationService;
import com.gartenia.covetHome.DynamicIconChanger;
import com.gartenia.home.AndroidInterface.NanigansWrapper;
import com.nordanix.plugins.gluanalytics.GluAnalyticsFactory;
import com.nordanix.plugins.gluanalytics.IAnalytics;
import com.unity3d.player.UnityPlayer;

import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IGluAppTracking;
import csdk.glucentralservices.util.AndroidPlatform;
import csdk.gluiap.GluIAPNativeBridge;
import csdk.gluiap.IInAppPurchase;
import csdk.glumarketing.IMarketing;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.impl.PinpointImpl;
import csdk.glumarketing.unity.UnityGluMarketingFactory;

import nativehost.NativeLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import testsupport.Iap;
import testsupport.Launch;

/**
 * Starts the game as Android does (the manifest's launcher) and plays its hosts' parts: the Unity
 * player's for a few plugin calls and the marketing SDK, the native library's for the SDKs it
 * creates at start-up (platform, notifications, IAP, ads, app tracking, analytics), and the game's
 * central services', which answer each SDK's config request with the game's config. It prints what
 * each SDK published on coming up, follows a marketing deep link to a purchase that the billing
 * stand-in leaves unpaid, pauses and resumes the game, then destroys the SDKs, prints what the
 * Unity and native stand-ins received and saves a screenshot.
 * Run: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    /** The game's config, one section an SDK; no endpoint in it, so no server is called. */
    private static final String CONFIG = ("{'csdk':{"
            + "'gluMarketing':{'pinpoint':{'identityPoolId':'us-east-1:pool','region':'us-east-1','appId':'covet'},"
            + "'disabled':{'inAppMessaging':true}},"
            + "'gluIAP':{'store':'google','disabled':{'iapValidation':true}},"
            + "'gluAds':{'components':{'interstitial':'ironSource'},'ironSource':{'appKey':'covet-ads'}},"
            + "'gluAppTracking':{'singular':{'apiKey':'key','apiSecret':'secret','notificationService':'fcm'}},"
            + "'gluAnalytics':{'appName':'covet','env':'live','gameVersion':'1.0','analytics':{'streamName':'ana'},"
            + "'pps':{'streamName':'pps','appName':'covet_pps'},'kinesis':{'identityPoolId':'pool','region':'US_EAST_1'}}}}")
            .replace('\'', '"');
    private static final String SOFA_PACK = "{\"productId\":\"sofa_pack\",\"type\":\"inapp\",\"title\":\"Sofa pack\","
            + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";

    private final List<String> sdkEvents = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void start() throws Exception {
        Launch.freshProcess();
        ActivityController<Activity> game = Launch.launcher();
        Activity activity = game.get();
        System.out.println("launched " + activity.getClass().getName());

        AndroidPlugin plugin = new AndroidPlugin(activity);
        plugin.CallbackManager();
        System.out.println("Unity -> CalculateMemory = " + plugin.CalculateMemory());
        System.out.println("Unity -> GetDeviceModel = " + NanigansWrapper.GetDeviceModel());
        new DynamicIconChanger(activity).setIcon("S_2");
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        // The game's central services: each SDK's config request gets the game's config back.
        Handler main = new Handler(Looper.getMainLooper());
        GluEventBus bus = GluEventBus.SHARED;
        Object services = bus.subscribe(GluEventBus.GLOBAL_TOKEN, "@csdk.gluCentralServices", List.of("#sdk.evt",
                "#csdk.gluMarketing.evt", "#csdk.gluIAP.evt", "#csdk.gluAds.evt", "#csdk.gluAppTracking.evt"), (b, token, id, evt) -> {
            if ("configRequested".equals(evt.action)) {
                main.post(() -> b.publish(token, new GluEventBus.Event(evt.channel.replace(".evt", ""), "reconfigure", id,
                        Map.of("jsonConfig", CONFIG, "source", "remote"))));
            } else if ("#sdk.evt".equals(evt.channel)) {
                sdkEvents.add(evt.action + " " + evt.data);
                System.out.println("SDK " + evt.action + ": " + evt.data);
            }
        });

        // The native library's start-up, and Unity's marketing.
        Map<String, Object> runtime = Map.of("userIdentifier", "player-1");
        AndroidPlatform platform = new AndroidPlatform(activity);
        platform.registerApplicationEvent();
        System.out.println("NotificationService.initialize -> error " + NotificationService.getInstance().initialize(1L,
                new ENSConfiguration("key", "secret", "http://127.0.0.1:9/ens", "device-1")));
        BillingClient.addProduct(SOFA_PACK);
        IInAppPurchase iap = new GluIAPNativeBridge(2L).createGluIAP(CONFIG, runtime);
        IAdvertising ads = new GluAdsFactory().createAdvertising(() -> activity, CONFIG, runtime);
        IGluAppTracking tracking = new GluAppTrackingFactory(activity).createAppTracking(CONFIG, runtime);
        IAnalytics analytics = new GluAnalyticsFactory(activity).createAnalytics(CONFIG, runtime);
        IMarketing marketing = new UnityGluMarketingFactory().createMarketing("Marketing", CONFIG, "");
        awaitSdkEvents(4);

        // A marketing deep link as the game publishes it: purchaseIAP -> the IAP SDK -> the store.
        bus.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluMarketing", "onDeepLinkResolved", "@game",
                Map.of("deepLink", "covethome://purchaseIAP/x?product=sofa_pack")));
        System.out.println("deep link -> purchase: " + Iap.await("GluIAP.onPurchaseEvent", 1));

        // The player leaves the game and comes back.
        game.pause().stop().restart().resume();
        marketing.flushData();
        List<String> sessions = new ArrayList<>();
        for (AnalyticsEvent event : PinpointImpl.getPinpointManager(null).getAnalyticsClient().getSubmittedEvents()) {
            if (event.getEventType().startsWith("_session.")) sessions.add(event.getEventType());
        }
        System.out.println("pause/resume -> marketing's Pinpoint sessions: " + sessions);

        File png = Launch.screenshot(activity, "target/game-start.png");

        marketing.onDestroy();
        iap.destroy();
        ads.destroy();
        tracking.destroy();
        analytics.destroy();
        platform.destroy();
        awaitSdkEvents(8);
        bus.unsubscribe(services);
        game.pause().stop();
        activity.finish();
        game.destroy();
        System.out.println("Unity received: " + UnityPlayer.messages);
        System.out.println("native received: " + NativeLog.calls);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper until the SDKs have published count events on "#sdk.evt". */
    private void awaitSdkEvents(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; sdkEvents.size() < count; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("SDK events: " + sdkEvents);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
