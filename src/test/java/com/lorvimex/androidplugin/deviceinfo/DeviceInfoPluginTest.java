/*
 * Drives the device-info plugin's static calls against Robolectric's settings, telephony and
 * package-manager shadows. It checks the plain identifiers, the SIM check and the derived unique
 * id. It then checks what the telephony calls return once the phone-state permission is revoked.
 * Advertising-id answers arrive through a listener and are collected in a blocking queue. The test
 * reads them in order with a timeout, first without and then with the Play Services package
 * installed.
 */
package com.lorvimex.androidplugin.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {
    /**
     * Blocking, since the advertising-id callbacks are read only through next(), which waits for
     * an entry instead of expecting it already there.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        Launch.launcher();
    }

    private String next() throws InterruptedException {
        // Returns null after ten seconds with nothing queued, so a missing callback fails the
        // following assertion instead of hanging the run.
        return calls.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void idsSimAndAdvertisingId() throws Exception {
        // Android id, device id, SIM serial, line number and SIM state are all fixed here so the
        // generated unique id below is the same on every run.
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        ShadowTelephonyManager tm = shadowOf(UnityPlayer.currentActivity.getSystemService(TelephonyManager.class));
        tm.setDeviceId("490154203237518");
        tm.setSimSerialNumber("89014103211118510720");
        tm.setLine1Number("+15550100");
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        // The instance is created before init, and only the static methods are used afterwards.
        new DeviceInfoPlugin();
        DeviceInfoPlugin.init();
        DeviceInfoPlugin.setDeviceInfoCallbackListener(new IDeviceInfoCallback() {
            public void GetAdvertisingIdComplete(String advertisingId) {
                calls.add("GetAdvertisingIdComplete(" + advertisingId + ")");
            }

            public void GetAdvertisingIdFail(String reason) {
                calls.add("GetAdvertisingIdFail(" + reason + ")");
            }
        });

        assertEquals("a1b2c3d4e5f60789", DeviceInfoPlugin.getAndroidId());
        assertEquals("490154203237518", DeviceInfoPlugin.getTelephonyDeviceId());
        assertEquals("89014103211118510720", DeviceInfoPlugin.getTelephonySimSerialNumber());
        assertEquals("+15550100", DeviceInfoPlugin.getPhoneNumber());
        assertTrue(DeviceInfoPlugin.checkSim());
        // High half: the Android id's hash; low half: device id hash, then the (negative) SIM serial hash.
        assertEquals("ffffffff-863b-0cc8-8078-067699d603a9", DeviceInfoPlugin.generateUniqueId());

        // With the permission revoked, the device id and phone number calls are expected to come
        // back as empty strings rather than throw.
        tm.setReadPhoneStatePermission(false);
        assertEquals("", DeviceInfoPlugin.getTelephonyDeviceId());
        assertEquals("", DeviceInfoPlugin.getPhoneNumber());
        tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(DeviceInfoPlugin.checkSim());

        // No package named com.google.android.gms is installed yet, so the failure reason carries
        // the exception's simple class name.
        DeviceInfoPlugin.getAdvertisingId();
        assertEquals("GetAdvertisingIdFail(GooglePlayServicesNotAvailableException)", next());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(playServices);
        DeviceInfoPlugin.getAdvertisingId();
        String id = next();
        // A 36-character id of hex digits and dashes, the shape of a UUID string.
        assertTrue(id, id.matches("GetAdvertisingIdComplete\\([0-9a-f-]{36}\\)"));
        DeviceInfoPlugin.getAdvertisingId();
        // A third request must deliver exactly the same string, callback text included.
        assertEquals(id, next());
    }
}
