/*
 * Drives the static entry points Unity calls on NanigansWrapper while the launcher activity runs:
 * sharing, location, Firehose delivery and device queries. Each test starts from a fresh process
 * and a newly launched activity, with the static Firehose client cleared. Replies to Unity are
 * read from UnityPlayer.messages as "Object.Method(argument)" strings. Most checks call a static
 * and then inspect what Robolectric recorded, such as started intents, content-resolver inserts,
 * files on disk or messages.
 */
package com.gartenia.home.AndroidInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import testsupport.Launch;

/** The statics Unity calls on NanigansWrapper while the launcher (a NanigansWrapper) runs. */
@RunWith(RobolectricTestRunner.class)
public class NanigansWrapperTest {
    /**
     * The launcher activity; it is rebuilt before every test.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        // The static client is reset through reflection so a client set up by an earlier test
        // cannot make the first send in the Firehose test succeed.
        Field client = NanigansWrapper.class.getDeclaredField("firehoseClient");
        client.setAccessible(true);
        client.set(null, null);
        activity = Launch.<Activity>launcher().get();
    }

    private void takesImages(String pkg) throws Exception {
        ComponentName app = new ComponentName(pkg, pkg + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore decodes the image
    public void sharesOpenChoosersAndTheResultReachesUnity() throws Exception {
        // With no image path, the share is text only: a chooser that wraps a text/plain intent
        // carrying the message.
        NanigansWrapper.showShareOptions(1, "My room", null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("My room", text.getStringExtra(Intent.EXTRA_TEXT));

        // Two image-capable apps are registered, so the image chooser has two targets: one goes in
        // EXTRA_INTENT and the other in EXTRA_INITIAL_INTENTS.
        takesImages("com.twitter.android");
        takesImages("com.facebook.katana");
        // A real 4x4 PNG in the cache folder gives MediaStore an image to decode and copy.
        File image = new File(activity.getCacheDir(), "room.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        // MediaStore queries return no rows, so the wrapper finds no existing entry for the image
        // and inserts one.
        media.setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override
            public int getCount() {
                return 0;
            }
        });
        Uri row1 = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        Uri row2 = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2");
        // Insert ids start at 1, so the first insert yields .../1 (row1) and the next yields .../2
        // (row2); each uri has an output stream to take the copied bytes.
        media.setNextDatabaseIdForInserts(1);
        media.registerOutputStream(row1, new ByteArrayOutputStream());
        media.registerOutputStream(row2, new ByteArrayOutputStream());
        NanigansWrapper.showShareOptions(2, "My room", image.getPath());
        // The first insert goes into external images under the file's own name, "room.png".
        ShadowContentResolver.InsertStatement insert = media.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("room.png", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Object[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Two targets give one initial intent beside the main one, and both point at the same
        // inserted row1.
        assertEquals(1, others.length);
        assertEquals(row1, first.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(row1, ((Intent) others[0]).getParcelableExtra(Intent.EXTRA_STREAM));
        // The label is the last listed app's (the chooser can't tell which one was picked).
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // Only an OK result is sent, and it carries the label "Twitter".
        assertEquals(List.of("Engine.ShareCompleted(Twitter)"), UnityPlayer.messages);

        // The Pinterest share inserts the image again, so it receives the second id, row2, and is
        // addressed to the com.pinterest package.
        NanigansWrapper.showPinterestShareOption("Pin it", image.getPath());
        Intent pin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.pinterest", pin.getPackage());
        assertEquals("Pin it", pin.getStringExtra("com.pinterest.EXTRA_DESCRIPTION"));
        assertEquals(row2, pin.getParcelableExtra(Intent.EXTRA_STREAM));

        // The log share is started with startActivity rather than for a result, and it still wraps
        // a text/plain intent.
        NanigansWrapper.shareLog(image.getPath());
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", log.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    /**
     * Builds a network-provider fix with only latitude and longitude set.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void oneNetworkFixReachesUnityThenUpdatesStop() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // LocationEnabled follows the network provider's enabled flag in both directions.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(NanigansWrapper.LocationEnabled());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(NanigansWrapper.LocationEnabled());
        // With no known location, the answer is the empty string.
        assertEquals("", NanigansWrapper.GetLastKnownLocation());

        // Two fixes arrive after one start, but only the first reaches Unity, formatted as "lat
        // lon" with Java double text (48.5 2.25). The second fix still becomes the last known
        // location, shown as "10.0 20.0".
        NanigansWrapper.StartUpdatingLocationAndroid();
        shadowOf(manager).simulateLocation(fix(48.5, 2.25));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).simulateLocation(fix(10, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Engine.OnLocationReceived(48.5 2.25)"), UnityPlayer.messages);
        assertEquals("10.0 20.0", NanigansWrapper.GetLastKnownLocation());

        // Starting and stopping right away must leave the listener off, so the fix at (1, 2) adds
        // no message.
        NanigansWrapper.StartUpdatingLocationAndroid();
        NanigansWrapper.StopUpdatingLocationAndroid();
        shadowOf(manager).simulateLocation(fix(1, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void firehoseDeliversTheBytesOnlyOnceInitialized() throws Exception {
        byte[] event = "{\"event\":\"room_saved\"}".getBytes("UTF-8");
        // Before InitializeFirehose the client is null, so the send returns false and reports the
        // NullPointerException to Unity as the only message.
        assertFalse(NanigansWrapper.SendDataToKinesis(event, "events"));
        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0), UnityPlayer.messages.get(0)
                .startsWith("Engine.OnFirehoseExceptionCaught(java.lang.NullPointerException"));

        NanigansWrapper.InitializeFirehose("us-east-1:pool", "US_EAST_1");
        // Once initialized, an empty stream name fails with IllegalArgumentException, which is
        // reported as the second message.
        assertFalse(NanigansWrapper.SendDataToKinesis(event, ""));
        assertTrue(UnityPlayer.messages.get(1), UnityPlayer.messages.get(1)
                .startsWith("Engine.OnFirehoseExceptionCaught(java.lang.IllegalArgumentException"));
        assertTrue(NanigansWrapper.SendDataToKinesis(event, "events"));
        // A successful send leaves exactly one record under files/firehose/<stream> holding the
        // event bytes unchanged.
        File[] records = new File(activity.getFilesDir(), "firehose/events").listFiles();
        assertEquals(1, records.length);
        assertEquals(new String(event, "UTF-8"), new String(Files.readAllBytes(records[0].toPath()), "UTF-8"));
    }

    /** The device's per-process memory figures, which Robolectric leaves out. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        /**
         * Returns one fixed entry whatever pids are asked for, so GetMemoryUsage has known dalvik
         * figures (1500 and 2500).
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPrivateDirty = 1500;
            info.dalvikPss = 2500;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void deviceQueriesAnswerUnity() throws Exception {
        assertEquals(Build.MODEL, NanigansWrapper.GetDeviceModel());

        // With no signing certificates the answer is empty. With the one certificate {1,2,3,4} it
        // is the Base64 of that certificate's SHA-1 digest followed by "\n".
        assertEquals("", NanigansWrapper.GetMD5SignatureHash());
        byte[] cert = {1, 2, 3, 4};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert));
        assertEquals(sha1 + "\n", NanigansWrapper.GetMD5SignatureHash());

        // The answer is "error" until the ad-tracking settings exist; once limit_ad_tracking is 0
        // and advertising_id is set, that id is returned.
        assertEquals("error", NanigansWrapper.GetAmazonAdId());
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 0);
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "ad-123");
        assertEquals("ad-123", NanigansWrapper.GetAmazonAdId());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4294967296 bytes, so the expected string is "4294967296|1500|2500": total
        // memory, then dalvikPrivateDirty, then dalvikPss.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals((4L << 30) + "|1500|2500", NanigansWrapper.GetMemoryUsage());
        // Free space is usable bytes shifted right by 20 (MB); a 64 MB tolerance absorbs changes
        // between the two reads.
        assertEquals(activity.getCacheDir().getUsableSpace() >> 20, NanigansWrapper.getHardDriveFreeSpaceCacheMB(), 64);
        assertEquals(activity.getFilesDir().getUsableSpace() >> 20, NanigansWrapper.getHardDriveFreeSpaceFilesMB(), 64);

        // App settings opens the details screen for this package through a "package:" uri.
        NanigansWrapper.GoToAppSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        // A nested Bundle becomes a nested JSON object, and its int array becomes a JSON array
        // [2,3].
        Bundle inner = new Bundle();
        inner.putIntArray("sizes", new int[] {2, 3});
        Bundle bundle = new Bundle();
        bundle.putString("room", "kitchen");
        bundle.putBundle("inner", inner);
        JSONObject json = new JSONObject(NanigansWrapper.convertBundleToJSON(bundle));
        assertEquals("kitchen", json.getString("room"));
        assertEquals("[2,3]", json.getJSONObject("inner").getJSONArray("sizes").toString());

        // Permission results become one JSON message: the request code, the permissions in order,
        // and grants mapped to booleans (GRANTED true, DENIED false). The whole message list
        // equals this one entry, so none of the earlier calls in this test posted to Unity.
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA",
                "android.permission.ACCESS_COARSE_LOCATION"}, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("Engine.onRequestPermissionsResult({\"requestCode\":7,\"permissions\":"
                + "[\"android.permission.CAMERA\",\"android.permission.ACCESS_COARSE_LOCATION\"],"
                + "\"grantResults\":[true,false]})"), UnityPlayer.messages);
    }
}
