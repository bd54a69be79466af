/*
 * Exercises plugin classes that Unity constructs with the activity: memory reporting, battery
 * level and charging state read from the sticky battery broadcast, trim events forwarded as Unity
 * messages, and the icon changer. The icon changer records a chosen launcher alias and applies it
 * only when the launcher activity pauses. Each test starts from a fresh process with the game
 * launched.
 */
package com.gartenia.covetHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import testsupport.Launch;

/** The plugins that Unity builds with new AndroidJavaObject(cls, activity). */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    private ActivityController<Activity> game;

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        game = Launch.launcher();
    }

    /**
     * The scale is fixed at 100, so a level of 45 reads back as 0.45.
     */
    private void battery(int level, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
        // Sent sticky so the value stays readable after sending; each call replaces the previous
        // battery state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    @Test
    public void memoryBatteryAndTrimReachUnity() {
        Activity activity = UnityPlayer.currentActivity;
        com.BELDEVIA.AndroidPlugin.AndroidPlugin plugin = new com.BELDEVIA.AndroidPlugin.AndroidPlugin(activity);
        com.gartenia.AndroidPlugin.AndroidPlugin older = new com.gartenia.AndroidPlugin.AndroidPlugin(activity);
        long used = plugin.CalculateMemory();
        // Used memory must be positive and no more than the heap the runtime currently holds.
        assertTrue(used > 0 && used <= Runtime.getRuntime().totalMemory());
        assertTrue(older.CalculateMemory() > 0);

        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(0.45f, plugin.GetBatteryPct(), 1e-6);
        assertFalse(plugin.IsBatteryCharging());
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(plugin.IsBatteryCharging());
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        // A full battery also counts as charging.
        assertTrue(plugin.IsBatteryCharging());

        // Both plugin versions register their callback, so the single trim event below produces
        // one message from each, which gives two identical entries.
        plugin.CallbackManager();
        older.CallbackManager();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(List.of("Canvas.PrintDebugTest(Message to send)", "Canvas.PrintDebugTest(Message to send)"),
                UnityPlayer.messages);
    }

    private int state(Context context, int alias) {
        // Each alias component is named with the S prefix and its number; the test reads its
        // enabled setting.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context,
                "com.gartenia.covetHome.util.DesignHomeAndroidHandlerAliasS" + alias));
    }

    @Test
    public void chosenIconAliasIsAppliedWhenTheLauncherPauses() {
        Activity activity = game.get();
        DynamicIconChanger changer = new DynamicIconChanger(activity);
        // setIcon only records the alias in preferences, and the component stays in its default
        // state until a pause.
        changer.setIcon("S_3");
        assertEquals("com.gartenia.covetHome.util.DesignHomeAndroidHandlerAliasS3",
                activity.getSharedPreferences("alias_pref", Context.MODE_PRIVATE).getString("active_alias", null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(activity, 3));

        // On pause the chosen alias is enabled, the other six are disabled and the pending choice
        // is removed from preferences.
        game.pause();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(activity, 3));
        for (int i : new int[] {1, 2, 4, 5, 6, 7}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(activity, i));
        }
        assertFalse(activity.getSharedPreferences("alias_pref", Context.MODE_PRIVATE).contains("active_alias"));
        assertEquals("com.gartenia.covetHome.util.DesignHomeAndroidHandlerAliasS3", changer.getCurrentIconAlias());

        // An unknown id such as S_9, or an empty one, is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> changer.setIcon("S_9"));
        assertThrows(IllegalArgumentException.class, () -> changer.setIcon(""));
    }

    @Test
    public void choosingTheCurrentIconAgainDropsAnEarlierPendingChoice() {
        DynamicIconChanger changer = new DynamicIconChanger(game.get());
        changer.setIcon("S_3");
        game.pause().resume();
        changer.setIcon("S_5");
        // Choosing the already active S_3 after S_5 drops the pending S_5, so the pause leaves S_3
        // active and S_5 disabled.
        changer.setIcon("S_3");
        game.pause();
        assertEquals("com.gartenia.covetHome.util.DesignHomeAndroidHandlerAliasS3", changer.getCurrentIconAlias());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(game.get(), 5));
    }
}
