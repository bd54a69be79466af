/*
 * Starts the analytics SDK through its factory with a JSON config, the same way native code does.
 * Its session and geo URLs point at a local HTTPS server with canned replies. Events on two bus
 * channels are collected in published, and records written to Firehose stream folders under a temp
 * directory are read back. setUp must run before start, and start is what creates the SDK and its
 * looper. The SDK object is also the Handler whose looper idle() drives together with the main
 * looper. await idles both loopers repeatedly until a condition holds or 20 seconds pass.
 */
package com.nordanix.plugins.gluanalytics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import csdk.glumarketing.eventbus.GluEventBus;
import csdk.glumarketing.util.JsonUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import testsupport.TlsHttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Starts the analytics SDK as the game's native code does, against local HTTPS session and geo
 * servers, records what it publishes on the bus and reads the records it put to Firehose.
 */
class AnalyticsHarness {
    /**
     * Each bus event is stored as "channel action {sorted data}"; the list is synchronized because
     * the SDK looper adds to it while the test thread reads.
     */
    final List<String> published = Collections.synchronizedList(new ArrayList<>());
    /**
     * URIs of the requests the local server answered, added from the server's handler threads.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Tests may change both maps after setUp, but only before start(), which reads them once to
     * build the SDK.
     */
    final Map<String, Object> sdkConfig = new HashMap<>();
    final Map<String, Object> runtimeConfig = new HashMap<>();
    IAnalytics analytics;
    private TlsHttpServer server;
    private File firehose;
    private Object token;

    void setUp() throws Exception {
        firehose = Files.createTempDirectory("firehose").toFile();
        // The stream folders are made under this directory, and records() reads one file per
        // record from the folder of the stream it is given.
        System.setProperty("firehose.dir", firehose.getPath());
        server = new TlsHttpServer();
        server.server.createContext("/v1/sessions/", exchange ->
                respond(exchange, "{\"status\":{\"code\":2000},\"data\":{\"sessionId\":\"S-1\"}}"));
        server.server.createContext("/geo", exchange -> respond(exchange, "{\"ipaddress\":\"10.1.2.3\",\"isocode\":\"DE\"}"));
        token = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@test.host",
                Arrays.asList("#sdk.evt", "#csdk.gluAnalytics.evt"),
                (bus, owner, id, evt) -> published.add(evt.channel + " " + evt.action + " " + new TreeMap<>(evt.data)));
        sdkConfig.putAll(Map.of("appName", "covet", "env", "test", "gameVersion", "1.2",
                "sessionIDBaseAddress", server.base, "geoLookUpUrl", server.base + "/geo", "sendGeoEvent", true,
                "analytics", Map.of("streamName", "ana"), "pps", Map.of("streamName", "pps", "appName", "covet_pps"),
                "kinesis", Map.of("identityPoolId", "pool", "region", "US_EAST_1")));
        sdkConfig.put("revSDKVersion", "r9");
        sdkConfig.put("sessionLimitOrphanEvent", 3);
        runtimeConfig.putAll(Map.of("userIdentifier", "u1", "unityVer", "2022.3", "applicationVersion", "5.0",
                "deviceModel", "Pixel", "deviceManufacturer", "Google", "osVersion", "15", "carrierName", "Telco"));
    }

    void tearDown() {
        if (analytics != null) tearDownAnalytics();
        GluEventBus.SHARED.unsubscribe(token);
        server.stop();
        System.clearProperty("firehose.dir");
    }

    /** Starts the SDK and waits until its session id is published. */
    IAnalytics start() {
        String config = JsonUtil.toJson(Map.of("csdk", Map.of("gluAnalytics", sdkConfig)));
        analytics = new GluAnalyticsFactory(RuntimeEnvironment.getApplication()).createAnalytics(config, runtimeConfig);
        // A sessionID event with id S-1 proves the SDK reached the local session server and
        // published the reply.
        await(() -> published.contains("#csdk.gluAnalytics.evt sessionID {id=S-1}"));
        return analytics;
    }

    GluAnalytics ga() {
        return (GluAnalytics) analytics;
    }

    /** As the process ends and the game starts again: the old SDK is destroyed first. */
    IAnalytics restart() {
        // Cleared first, so the wait in start() cannot be satisfied by the old session's sessionID
        // event.
        published.clear();
        tearDownAnalytics();
        return start();
    }

    private void tearDownAnalytics() {
        publish("#csdk.gluAnalytics", "destroy");
        // Run before the looper quits, so the destroy event and the work it posts are processed
        // rather than dropped.
        idle();
        looper().quitSafely();
        // Set to null so tearDown does not destroy the same SDK twice after a restart.
        analytics = null;
    }

    void publish(String channel, String action, Object... kv) {
        Map<String, Object> data = new HashMap<>();
        // Takes alternating key and value arguments. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) data.put((String) kv[i], kv[i + 1]);
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(channel, action, "@test.native", data));
    }

    /** Runs what the SDK's looper and the main looper have queued. */
    void idle() {
        // Three rounds, since work run on one looper can post more work to the other.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(looper()).idle();
        }
    }

    void await(BooleanSupplier condition) {
        // Polls every 20 ms, idling both loopers before each check. It throws AssertionError when
        // the 20-second deadline passes or the thread is interrupted.
        long end = System.currentTimeMillis() + 20000;
        while (idleAnd(condition) == false) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private boolean idleAnd(BooleanSupplier condition) {
        idle();
        return condition.getAsBoolean();
    }

    private Looper looper() {
        // Valid only while analytics is set, since it casts the SDK object to Handler to reach its
        // looper.
        return ((Handler) analytics).getLooper();
    }

    /** The records put to a delivery stream so far, in order. */
    List<JSONObject> records(String stream) throws Exception {
        // Idled first so records the SDK has queued are written before the folder is listed; a
        // missing folder gives an empty list.
        idle();
        List<JSONObject> out = new ArrayList<>();
        File[] files = new File(firehose, stream).listFiles();
        if (files == null) return out;
        // Sorted by file path, so the order follows the file names as they sort.
        Arrays.sort(files);
        for (File file : files) out.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        return out;
    }

    /** The records of a stream as "event_type n st1 st2 st3 v l", empty parts left out. */
    List<String> summary(String stream) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject r : records(stream)) {
            StringBuilder sb = new StringBuilder(r.getString("event_type"));
            // Keys are appended in this fixed order and absent ones are skipped. For example,
            // {"event_type":"x","n":2,"st1":"a"} becomes "x 2 a".
            for (String key : new String[]{"n", "st1", "st2", "st3", "v", "l"}) {
                if (r.has(key)) sb.append(' ').append(r.get(key));
            }
            out.add(sb.toString());
        }
        return out;
    }

    private void respond(HttpExchange exchange, String body) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is sent, and closing the body stream in the try ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(bytes); }
    }
}
