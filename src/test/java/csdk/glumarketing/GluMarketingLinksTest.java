/*
 * Tests the marketing SDK's handling of deep links, cross-promo placements and their bus service,
 * the URL router activity, and in-app messages. MarketingRun creates the SDK from a config and
 * records the bus traffic that the tests read back as "channel action data" strings. Activities
 * the code starts are seen through Robolectric shadows, and Pinpoint events are read after
 * flushData. setUp stores a user id and tearDown closes the run and clears the stored ids.
 */
package csdk.glumarketing;

import static csdk.glumarketing.MarketingRun.await;
import static csdk.glumarketing.MarketingRun.config;
import static csdk.glumarketing.MarketingRun.delegate;
import static csdk.glumarketing.MarketingRun.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.sun.net.httpserver.HttpServer;

import csdk.glucentralservices.kvstore.StringStore;
import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.impl.PinpointIAMHandler;
import csdk.glumarketing.impl.PinpointImpl;
import csdk.glumarketing.unity.UnityMarshallingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Deep links, cross-promo, the URL router and in-app messages. */
@RunWith(RobolectricTestRunner.class)
public class GluMarketingLinksTest {
    /**
     * The menu placement. A click opens a URL on its prefix host with path "/go" (793-794), and
     * the target checks at 840 report it as not installed.
     */
    private static final String MENU = "'menu':{'cid_key':'cid1','prefix':'promo.example.page.link','path':'/go',"
            + "'targetAppID':'other.game','campaign_name':'spring','source':'mapping','type':'crossPromo',"
            + "'targetSchemeAndroid':'com.other.game','firebaseLink':{'link':'https://game.example/promo','apn':'com.other.game'}}";
    /**
     * The owned placement's target scheme is the package installed at 805, which makes the
     * placement blocked.
     */
    private static final String OWNED = "'owned':{'cid_key':'cid2','prefix':'promo.example.page.link',"
            + "'targetSchemeAndroid':'com.owned.game','firebaseLink':{'link':'https://game.example/owned'}}";
    private MarketingRun run;

    @Before
    public void setUp() {
        run = new MarketingRun("#csdk.gluMarketing.crossPromo.evt", "#csdk.gluIAP", "#csdk.gluCentralServices",
                "#csdk.gluCentralServices.evt", "#csdk.gluAds", "#csdk.gluCentralServices.profileService",
                "#csdk.gluMarketing.pinpoint.evt");
        StringStore.set(StringStore.Key.USER_ID, "user-7");
    }

    @After
    public void tearDown() throws Exception {
        run.close();
        StringStore.set(StringStore.Key.USER_ID, null);
        StringStore.set(StringStore.Key.ANALYTICS_ID, null);
    }

    /**
     * Builds the SDK with config update and in-app messaging off and the two placements above;
     * sdkExtra is appended inside the same config object.
     */
    private IMarketing createWith(String sdkExtra) throws Exception {
        IMarketing marketing = run.create(config("'disabled':{'configUpdate':true,'inAppMessaging':true},"
                + "'crossPromoPlacementMapping':{" + MENU + "," + OWNED + "}" + sdkExtra));
        delegate(marketing);
        return marketing;
    }

    /**
     * Takes the next activity start recorded by the shadow, asserts it is a VIEW intent and
     * returns its data URI. It throws if no activity was started.
     */
    private Uri nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    /**
     * Reads its arguments as alternating key and value pairs; an odd count throws an index error.
     */
    private static Map<String, Object> data(Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        return data;
    }

    @Test
    public void deepLinksLogTheClickAndGoByHostWithInstallThenLaunch() throws Exception {
        IMarketing marketing = createWith("");
        // The first link arrives through the bus and the other three directly. purchaseIAP goes to
        // the IAP channel with its query parameters, showConsent goes to central services,
        // showOfferwall asks the ads channel with a fixed placement, and menu opens the
        // placement's https link.
        run.publish("#csdk.gluMarketing", "onDeepLinkResolved", data("deepLink", "covethome://purchaseIAP/buy?product=gems"));
        marketing.onDeepLinkEventReceived("covethome://showConsent?placement=settings");
        marketing.onDeepLinkEventReceived("covethome://showOfferwall");
        marketing.onDeepLinkEventReceived("covethome://menu/promo");

        assertEquals(List.of("#csdk.gluIAP purchaseIAP {product=gems}"), run.events("#csdk.gluIAP "));
        assertEquals(List.of("#csdk.gluCentralServices showConsent {placement=settings}"), run.events("#csdk.gluCentralServices "));
        assertEquals(List.of("#csdk.gluAds offerWallShowWhenReady {placement=rewarded.interstitial}"), run.events("#csdk.gluAds "));
        assertEquals("https", nextStarted(run.activity).getScheme());
        assertEquals(1, run.events("#csdk.gluCentralServices.evt logCrossPromoClicked").size());
        // Only the first link is logged as the install, with its host, and the stored flag
        // appIntallEventIsHandled is set. The remaining links give two launch events.
        List<String> installs = run.events("#csdk.gluMarketing.crossPromo.evt logInstallEventV2");
        assertEquals(1, installs.size());
        assertTrue(installs.get(0).contains("host=purchaseIAP"));
        assertEquals(2, run.events("#csdk.gluMarketing.crossPromo.evt logLaunchEventV2").size());
        assertTrue(run.activity.getSharedPreferences("glu-marketing", Context.MODE_PRIVATE).getBoolean("appInstallEventIsHandled", false));

        marketing.flushData();
        List<AnalyticsEvent> clicks = new ArrayList<>();
        for (AnalyticsEvent event : PinpointImpl.getPinpointManager(null).getAnalyticsClient().getSubmittedEvents()) {
            if (event.getEventType().equals("click_dynamic_link")) clicks.add(event);
        }
        // Four click_dynamic_link events, one per link. Each carries the full URL, scheme, host
        // and path, plus every query parameter under "query.<name>".
        assertEquals(4, clicks.size());
        assertEquals("gems", clicks.get(0).getAttribute("query.product"));
        assertEquals("covethome://purchaseIAP/buy?product=gems", clicks.get(0).getAttribute("fullUrl"));
        assertEquals("covethome", clicks.get(0).getAttribute("scheme"));
        assertEquals("purchaseIAP", clicks.get(0).getAttribute("host"));
        assertEquals("/buy", clicks.get(0).getAttribute("path"));
    }

    @Test
    public void aLinkWithoutAHostIsLoggedAndCountsAsTheInstall() throws Exception {
        IMarketing marketing = createWith("");
        // Neither link has a host. The first is logged as the install and the second as a launch.
        marketing.onDeepLinkEventReceived("covethome:/promo");
        marketing.onDeepLinkEventReceived("covethome:promo");

        assertEquals(1, run.events("#csdk.gluMarketing.crossPromo.evt logInstallEventV2").size());
        assertEquals(1, run.events("#csdk.gluMarketing.crossPromo.evt logLaunchEventV2").size());
        assertTrue(run.activity.getSharedPreferences("glu-marketing", Context.MODE_PRIVATE).getBoolean("appInstallEventIsHandled", false));
    }

    @Test
    public void aPlacementLogsImpressionsOncePerCooldownOpensItsLinkAndIsBlockedWhenTheTargetIsInstalled() throws Exception {
        IMarketing marketing = createWith("");
        run.publish("#csdk.gluMarketing.crossPromo", "deviceID", data("deviceID", "dev-9"));
        assertNull(marketing.crossPromoLogic("unknown"));
        ICrossPromoLogic logic = marketing.crossPromoLogic("menu");
        assertNotNull(logic);

        // Two impressions in a row produce one logCrossPromoShown, because the second falls inside
        // the cooldown.
        UnityMarshallingUtil.logImpression(logic);
        UnityMarshallingUtil.logImpression(logic);
        List<String> shown = run.events("#csdk.gluCentralServices.evt logCrossPromoShown");
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains("placementName=menu"));
        assertTrue(shown.get(0).contains("is_cross_promo=1"));

        // The opened link embeds the package name, user-7, the device id published at 779 and the
        // custom data as query parameters of the inner "link" URL.
        UnityMarshallingUtil.handleClick(logic, "from-menu");
        Uri opened = nextStarted(run.activity);
        assertEquals("promo.example.page.link", opened.getAuthority());
        assertEquals("/go", opened.getPath());
        Uri link = Uri.parse(opened.getQueryParameter("link"));
        assertEquals(run.activity.getPackageName(), link.getQueryParameter("appID"));
        assertEquals("user-7", link.getQueryParameter("userID"));
        assertEquals("dev-9", link.getQueryParameter("deviceID"));
        assertEquals("from-menu", link.getQueryParameter("customDataCrossPromo"));
        assertEquals(1, run.events("#csdk.gluCentralServices.evt logCrossPromoClicked").size());
        // dynamicLink builds the same URL without opening it; only the custom data differs.
        assertEquals(opened.toString().replace("from-menu", "x"), UnityMarshallingUtil.dynamicLink(logic, "x"));

        PackageInfo owned = new PackageInfo();
        owned.packageName = "com.owned.game";
        // Once the target package is installed, the owned placement yields no logic and logs one
        // logCrossPromoBlocked naming it.
        shadowOf(run.activity.getPackageManager()).installPackage(owned);
        assertNull(marketing.crossPromoLogic("owned"));
        assertEquals(List.of("#csdk.gluMarketing.crossPromo.evt logCrossPromoBlocked"),
                run.events("#csdk.gluMarketing.crossPromo.evt logCrossPromoBlocked").stream().map(e -> e.substring(0, e.indexOf(" {"))).toList());
        assertTrue(run.events("#csdk.gluMarketing.crossPromo.evt logCrossPromoBlocked").get(0).contains("placement=owned"));
    }

    @Test
    public void theCrossPromoBusServiceAnswersOnItsChannel() throws Exception {
        IMarketing marketing = createWith("");
        String channel = "#csdk.gluMarketing.crossPromo";
        // While an advertisement is shown the placement is unavailable. The events read ready,
        // disabled, ready, and the first ready comes from creation.
        run.publish(channel, "advertisementShown", null);
        assertNull(marketing.crossPromoLogic("menu"));
        run.publish(channel, "advertisementDismissed", null);
        assertNotNull(marketing.crossPromoLogic("menu"));
        assertEquals(List.of("#csdk.gluMarketing.crossPromo.evt crossPromoReady null", "#csdk.gluMarketing.crossPromo.evt crossPromoDisabled null",
                "#csdk.gluMarketing.crossPromo.evt crossPromoReady null"), run.events("#csdk.gluMarketing.crossPromo.evt crossPromo"));

        Map<String, Object> linkInfo = data("crossPromo", true, "crossPromoDynamicLink",
                data("shop", data("cid_key", "cid3", "prefix", "promo.example.page.link", "type", "crossPromo")));
        // The link info is echoed back as shareCrossPromoInfo, and it adds the shop placement
        // while menu stays available.
        run.publish(channel, "updateCrossPromoLinkInfo", linkInfo);
        assertEquals(List.of("#csdk.gluMarketing.crossPromo.evt shareCrossPromoInfo " + linkInfo),
                run.events("#csdk.gluMarketing.crossPromo.evt shareCrossPromoInfo"));
        assertNotNull(marketing.crossPromoLogic("shop"));
        assertNotNull(marketing.crossPromoLogic("menu"));

        // An impression with inline data logs shown for the banner placement with source PENGUIN
        // and type IAM.
        run.publish(channel, "logCrosspromoImpressionWithData", data("placementName", "banner", "data", data("cid_key", "cid4",
                "prefix", "promo.example.page.link", "targetAppID", "other.game", "campaign_name", "summer",
                "firebaseLinkJSON", json("{'link':'https://game.example/summer'}"))));
        List<String> shown = run.events("#csdk.gluCentralServices.evt logCrossPromoShown");
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).contains("placementName=banner"));
        assertTrue(shown.get(0).contains("source=PENGUIN"));
        assertTrue(shown.get(0).contains("type=IAM"));

        run.publish(channel, "requestCrossPromoTargetAppCheck", data("campaignName", "menu"));
        run.publish(channel, "requestCrossPromoTargetAppCheck", data("campaignName", "none"));
        List<String> checks = run.events("#csdk.gluMarketing.crossPromo.evt responseCrossPromoTargetAppCheck");
        assertEquals(2, checks.size());
        // A known campaign whose target is not installed is ready; an unknown one is blocked for
        // lack of campaign info.
        assertTrue(checks.get(0).contains("status=ready") && checks.get(0).contains("reason=notInstalled"));
        assertTrue(checks.get(1).contains("status=blocked") && checks.get(1).contains("reason=noCampaignInfo"));

        run.publish(channel, "requestTargetSchemeVerification", data("placementName", "menu"));
        run.publish(channel, "requestTargetSchemeVerification", data("placementName", "none"));
        List<String> verified = run.events("#csdk.gluCentralServices.profileService crossPromoTargetSchemeVerified");
        // Verification is published only for the known placement.
        assertEquals(1, verified.size());
        assertTrue(verified.get(0).contains("placementName=menu"));

        run.publish(channel, "sessionID", data("id", "s1"));
        assertEquals(List.of("#csdk.gluMarketing.crossPromo.evt crossPromoDynamicLinkConfigRequested {sessionID=s1}"),
                run.events("#csdk.gluMarketing.crossPromo.evt crossPromoDynamicLinkConfigRequested"));
    }

    @Test
    public void theUrlRouterOpensAnAllowedLinkAndAlwaysFinishes() throws Exception {
        // Only the listed URL is allowed; the assertion at 864 shows the router activity resolves
        // a browsable VIEW intent.
        createWith(",'urlRouter':{'allowList':['covethome://menu/promo']}");
        Intent allowed = new Intent(Intent.ACTION_VIEW, Uri.parse("covethome://menu/promo"));
        allowed.addCategory(Intent.CATEGORY_BROWSABLE);
        Context context = run.activity.getApplicationContext();
        assertEquals(GluMarketingUrlRouter.class.getName(),
                context.getPackageManager().resolveActivity(allowed, 0).activityInfo.name);

        // The allowed link opens the cross-promo URL, logs one click and finishes the activity.
        Activity router = Robolectric.buildActivity(GluMarketingUrlRouter.class, allowed).setup().get();
        Uri opened = nextStarted(router);
        assertEquals("promo.example.page.link", opened.getAuthority());
        assertEquals(1, run.events("#csdk.gluCentralServices.evt logCrossPromoClicked").size());
        assertTrue(router.isFinishing());

        // A link outside the allow list starts nothing and logs no click, but the activity still
        // finishes.
        Activity other = Robolectric.buildActivity(GluMarketingUrlRouter.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("covethome://menu/elsewhere"))).setup().get();
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals(1, run.events("#csdk.gluCentralServices.evt logCrossPromoClicked").size());
        assertTrue(other.isFinishing());
    }

    @Test
    public void inAppMessagesAreFetchedMatchedCappedAndPresentedFromTheirLocalFile() throws Exception {
        // Sent as deviceId in the message list request (911).
        StringStore.set(StringStore.Key.ANALYTICS_ID, "analytics-3");
        List<String> lists = Collections.synchronizedList(new ArrayList<>());
        // Starts at 1, so the first list request gets 503 and later ones get 200. With
        // iamRetryInSec 1 a retry follows, which is why two requests are seen at 910.
        AtomicInteger failures = new AtomicInteger(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One CUSTOM campaign on level_up, capped at once per session. It matches only when mode
        // includes "hard" and level is greater than 2.
        String campaigns = json("{'campaigns':[{'campaignId':'c1','treatmentId':'t1','priority':1,'type':'CUSTOM',"
                + "'eventName':'level_up','contentUrl':'" + base + "/content/c1.html','sessionCap':1,"
                + "'attributes':{'mode':{'attributeType':'INCLUSIVE','values':['hard']}},"
                + "'metrics':{'level':{'comparisonOperator':'GREATER_THAN','value':2}}}]}");
        server.createContext("/v1/messages/iam/list", exchange -> {
            lists.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = campaigns.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(failures.getAndDecrement() > 0 ? 503 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.createContext("/content", exchange -> {
            byte[] out = "<html>sale</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
        try {
            IMarketing marketing = run.create(json("{'csdk':{'gluMarketing':{'disabled':{'configUpdate':true},"
                    + "'pinpoint':{'identityPoolId':'p','region':'us-east-1','appId':'app1','iamRetryInSec':1},"
                    + "'marketingService':{'applicationId':'game1','environment':'" + base + "'}}}}"));
            delegate(marketing);
            File html = new File(run.activity.getFilesDir(), "c1.html");
            // Waits until the campaign content has been downloaded to c1.html in the files
            // directory.
            await(() -> html.exists() && html.length() > 0);
            assertEquals(2, lists.size());
            assertTrue(lists.get(1).contains("\"gameId\":\"game1\"") && lists.get(1).contains("\"playerId\":\"user-7\"")
                    && lists.get(1).contains("\"deviceId\":\"analytics-3\""));
            assertEquals("<html>sale</html>", new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8));

            Map<String, Object> easy = data("mode", "easy", "level", 3.0);
            // The "easy" event fails the attribute rule. The "hard" one, logged through the JSON
            // path, matches and gives exactly one presentMarketingIAM pointing at the local file.
            marketing.logEvent("level_up", easy);
            Map<String, Object> hard = data("mode", "hard", "level", 3.0);
            UnityMarshallingUtil.logEvent(marketing, "level_up", json("{'mode':'hard','level':3}"));
            await(() -> run.events("#csdk.gluMarketing.pinpoint.evt").size() == 1);
            String present = run.events("#csdk.gluMarketing.pinpoint.evt").get(0);
            assertTrue(present.startsWith("#csdk.gluMarketing.pinpoint.evt presentMarketingIAM "));
            assertTrue(present.contains("html=file://" + html.getAbsolutePath()));
            assertTrue(present.contains("campaign=c1") && present.contains("treatment=t1") && present.contains("eventName=level_up"));

            // Each action is published for the campaign and becomes a Pinpoint _inapp event,
            // checked in the same order at 942.
            for (String type : new String[]{"shown", "clicked", "dismissed"}) {
                run.publish("#csdk.gluMarketing", "IAMAction", data("type", type, "campaign", "c1", "treatment", "t1"));
            }
            int listsBefore = lists.size();
            // The session cap of 1 has been reached, so a matching event presents nothing more and
            // makes no new list request within 300 ms.
            marketing.logEvent("level_up", hard);
            Thread.sleep(300);
            assertEquals(listsBefore, lists.size());
            assertEquals(1, run.events("#csdk.gluMarketing.pinpoint.evt").size());

            // Submitted Pinpoint events are read only after flushData.
            marketing.flushData();
            PinpointManager pinpoint = PinpointImpl.getPinpointManager(null);
            List<String> feedback = new ArrayList<>();
            for (AnalyticsEvent event : pinpoint.getAnalyticsClient().getSubmittedEvents()) {
                if (event.getEventType().startsWith("_inapp.")) {
                    feedback.add(event.getEventType() + " " + event.getAttribute("campaign_id") + " " + event.getAttribute("treatment_id"));
                }
            }
            assertEquals(List.of("_inapp.message_displayed c1 t1", "_inapp.message_clicked c1 t1", "_inapp.message_dismissed c1 t1"), feedback);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aHandlerResumedAfterItsSessionStopDoesNotThrow() throws Exception {
        StringStore.set(StringStore.Key.ANALYTICS_ID, "analytics-3");
        // The handler is built directly with a one-second retry. The test passes if stopping and
        // then resuming the session throws nothing.
        PinpointIAMHandler handler = new PinpointIAMHandler("game1", "http://127.0.0.1:9", GluEventBus.SHARED,
                GluEventBus.GLOBAL_TOKEN, run.activity, 1);

        handler.onSessionStop();
        handler.onSessionResume();
    }
}
