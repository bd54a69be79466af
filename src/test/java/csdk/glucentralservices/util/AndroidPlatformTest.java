/*
 * Tests AndroidPlatform's services to native code: lifecycle events, HTTP and downloads, timers,
 * private files, properties, StringStore access, device facts, intents and toasts. A local
 * HttpServer on a free port serves /echo and /file. Native callbacks are recorded in
 * NativeLog.calls and awaited with awaitNative, which also runs the main looper so posted work
 * completes.
 */
package csdk.glucentralservices.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import csdk.glucentralservices.kvstore.StringStore;

import nativehost.NativeLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest {
    private HttpServer server;
    private String base;
    private Application app;
    private AndroidPlatform platform;

    @Before
    public void setUp() throws Exception {
        NativeLog.calls.clear();
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // Echoes "method header body", e.g. "POST home hi", with status 201 and an X-Served
            // header, so the test can see that status, headers and body all pass through.
            byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Served", "yes");
            exchange.sendResponseHeaders(201, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.createContext("/file", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] out = "room layout".getBytes(StandardCharsets.UTF_8);
            // Paths ending in "missing" get 404 with the same body, which lets the test confirm
            // nothing is saved.
            exchange.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        platform = new AndroidPlatform(app);
    }

    @After
    public void tearDown() {
        platform.destroy();
        server.stop(0);
    }

    /** Waits for the native call named so (running the main looper meanwhile) and returns its line. */
    static String awaitNative(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (NativeLog.calls) {
                for (String call : NativeLog.calls) {
                    if (call.startsWith(name + "[")) {
                        return call;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no native " + name + " in " + NativeLog.calls);
    }

    @Test
    public void platformServesNativeCode() throws Exception {
        // After registration, setting up an activity yields resume, and pause().stop() adds a
        // single pause.
        platform.registerApplicationEvent();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("onApplicationEvent[resume]", awaitNative("onApplicationEvent"));
        activity.pause().stop();
        assertEquals(Arrays.asList("onApplicationEvent[resume]", "onApplicationEvent[pause]"), NativeLog.calls);

        // Headers are a flat name/value array; 5000 is the timeout and 7 the id echoed back in
        // onHTTPResponse.
        platform.sendHTTPRequest(base + "/echo", "POST", new String[]{"X-Game", "home"}, "hi", 5000, 7L);
        String http = awaitNative("onHTTPResponse");
        assertTrue(http, http.startsWith("onHTTPResponse[7, 201, POST home hi, {"));
        // Lowercased because the header-name case in the reported map may differ.
        assertTrue(http, http.toLowerCase(Locale.ROOT).contains("x-served=yes"));

        // The downloads/rooms directories do not exist yet, so the download has to create them.
        File dest = new File(platform.privateFilePath(), "downloads/rooms/one.txt");
        platform.downloadFile(base + "/file/one", dest.getPath(), 5000, 8L, false);
        assertEquals("onDownloadResponse[8, 200, " + dest.getPath() + "]", awaitNative("onDownloadResponse"));
        assertEquals("room layout", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));

        // Fires onTimerEvent with id 9 after a 50 ms delay.
        platform.scheduleEvent(50, 9L);
        assertEquals("onTimerEvent[9]", awaitNative("onTimerEvent"));

        assertEquals(app.getFilesDir().toString(), platform.privateFilePath());
        File downloads = dest.getParentFile().getParentFile();
        assertTrue(platform.checkPrivateDirectoryExists(downloads.getPath(), false));
        // Removes the whole downloads tree, including rooms/one.txt.
        assertTrue(platform.removePrivateData(downloads.getPath()));
        assertFalse(downloads.exists());

        // Properties are written as flat key/value pairs; the read returns pairs only for keys
        // that are found, so "missing" is skipped.
        platform.writeProperties("home-prefs", new String[]{"room", "kitchen", "style", "modern"});
        assertEquals(Arrays.asList("style", "modern"),
                Arrays.asList(platform.readProperties("home-prefs", new String[]{"missing", "style"})));

        // Both directions go through the same StringStore, addressed by key name.
        platform.setToStringStore("USER_ID", "player-3");
        assertEquals("player-3", StringStore.get(StringStore.Key.USER_ID));
        StringStore.set(StringStore.Key.LOCALE, "en_US");
        assertEquals("en_US", platform.getFromStringStore("LOCALE"));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "5.1";
        assertEquals("5.1", platform.getApplicationVersion());
        assertEquals("com.gartenia.covetHome", platform.getApplicationID());
        ByteBuffer md5 = ByteBuffer.allocate(16);
        platform.md5(ByteBuffer.wrap("abc".getBytes(StandardCharsets.UTF_8)), md5);
        // The 16-byte digest is written into md5 and formatted as zero-padded hex for comparison.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", String.format("%032x", new java.math.BigInteger(1, md5.array())));
        assertNotEquals(platform.generateUUID(), platform.generateUUID());
        assertEquals(36, platform.generateUUID().length());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB is reported as 3072, i.e. the amount in MB.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3072.0, platform.getRamAmount(), 0);
        int cores = Runtime.getRuntime().availableProcessors();
        assertEquals(cores, platform.getCpuCoreCount());
        int tier = platform.getDeviceTier();
        assertTrue(tier + "", tier >= 256 && tier <= 258);
        assertTrue(platform.getScreenSize(), platform.getScreenSize().matches("\\d+x\\d+"));
        assertEquals("Unknown", platform.getGpuDeviceVendor());
        assertEquals(Locale.getDefault().getLanguage(), platform.getLanguage());

        // The ACTION_VIEW intent is started on the main looper, so it appears only after idling.
        platform.openURL("https://example.com/help");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        platform.presentToast("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void directoryCheckCreatesOnlyWhenAskedAndRemovalDeletesTheTree() throws Exception {
        File dir = new File(platform.privateFilePath(), "saves/slot1");
        // Checking with create false neither reports nor creates a missing directory; create true
        // makes it and returns true.
        assertFalse(platform.checkPrivateDirectoryExists(dir.getPath(), false));
        assertFalse(dir.exists());
        assertTrue(platform.checkPrivateDirectoryExists(dir.getPath(), true));
        assertTrue(platform.checkPrivateDirectoryExists(dir.getPath(), false));

        Files.write(new File(dir, "a.dat").toPath(), new byte[]{1});
        Files.write(new File(dir.getParentFile(), "b.dat").toPath(), new byte[]{2});
        // Removes slot1 and its parent, including both files; a second call on the missing path
        // returns false.
        assertTrue(platform.removePrivateData(dir.getParent()));
        assertFalse(dir.getParentFile().exists());
        assertFalse(platform.removePrivateData(dir.getParent()));
    }

    @Test
    public void failuresReachNativeWithTheirCodeAndNoPath() throws Exception {
        int closedPort;
        // Binds a free port and closes it, so the request meets a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        platform.sendHTTPRequest("http://127.0.0.1:" + closedPort + "/echo", "GET", null, null, 2000, 1L);
        // A connection failure reports status 0 with null body and headers.
        assertEquals("onHTTPResponse[1, 0, null, null]", awaitNative("onHTTPResponse"));

        File dest = new File(platform.privateFilePath(), "missing.txt");
        platform.downloadFile(base + "/file/missing", dest.getPath(), 5000, 2L, false);
        // A 404 reports an empty path and writes no file.
        assertEquals("onDownloadResponse[2, 404, ]", awaitNative("onDownloadResponse"));
        assertFalse(dest.exists());
    }

    @Test
    public void languageKeepsCountryOnlyForSpanishPortugueseAndTraditionalChinese() {
        Locale saved = Locale.getDefault();
        try {
            // zh_TW and zh_HK both map to zh-hant, es keeps its country, pt without a country
            // gives "pt-", and en_GB drops the country.
            String[] expected = {"zh-hant", "zh-hant", "es-MX", "pt-", "en"};
            Locale[] locales = {Locale.TAIWAN, new Locale("zh", "HK"), new Locale("es", "MX"), new Locale("pt"), Locale.UK};
            for (int i = 0; i < locales.length; i++) {
                Locale.setDefault(locales[i]);
                assertEquals(expected[i], platform.getLanguage());
            }
        } finally {
            // Restored because the default locale is JVM-wide.
            Locale.setDefault(saved);
        }
    }
}
