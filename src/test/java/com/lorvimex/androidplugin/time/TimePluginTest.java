/*
 * Checks that the time plugin reports the device's local wall-clock time, both as one string and
 * as hour, minute and second joined with colons. The expected text is formatted as HH:mm:ss just
 * before and just after the plugin calls, so a second ticking over in between still passes.
 */
package com.lorvimex.androidplugin.time;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class TimePluginTest {
    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        Launch.launcher();
    }

    @Test
    public void givesTheDevicesLocalTime() {
        // Kolkata is offset from UTC by five and a half hours, so a plugin reading UTC or a
        // whole-hour zone would not match.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat local = new SimpleDateFormat("HH:mm:ss", Locale.US);
        new TimePlugin();
        String before = local.format(new Date());
        String time = TimePlugin.getTime();
        // Matches the zero-padded HH:mm:ss text only if each part reads as two digits, e.g. "09"
        // rather than "9".
        String fields = TimePlugin.getHour() + ":" + TimePlugin.getMinute() + ":" + TimePlugin.getSecond();
        String after = local.format(new Date());
        assertTrue(time, List.of(before, after).contains(time));
        assertTrue(fields, List.of(before, after).contains(fields));
    }
}
