/*
 * Checks that launching the game activity starts the native side with the asset manager and the
 * data, files, external storage and cache directories. It also checks that suspend, resume,
 * shutdown and quit reach native in that order across a stop, a restart and a finish.
 */
package com.gartenia.covetHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.gartenia.covetHome.util.DesignHomeAndroidHandler;
import com.unity3d.player.UnityPlayer;

import nativehost.NativeLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {
    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
    }

    private static List<String> names() {
        List<String> names = new ArrayList<>();
        // Keeps only the call name before the first '['; an entry without '[' would throw here.
        for (String call : NativeLog.calls) names.add(call.substring(0, call.indexOf('[')));
        return names;
    }

    @Test
    public void launcherStartsEaioAndReportsTheLifecycleToNative() throws Exception {
        ActivityController<Activity> game = Launch.launcher();
        Activity activity = game.get();
        assertTrue(activity instanceof DesignHomeAndroidHandler);
        assertEquals(activity, UnityPlayer.currentActivity);
        // Startup is the first native call, and its arguments begin with the asset manager object.
        String startup = NativeLog.calls.get(0);
        assertTrue(startup, startup.startsWith("StartupNativeImpl[android.content.res.AssetManager"));
        assertTrue(startup, startup.endsWith(", " + Environment.getDataDirectory().getAbsolutePath() + ", "
                + activity.getFilesDir().getAbsolutePath() + ", "
                + Environment.getExternalStorageDirectory().getAbsolutePath() + ", "
                + activity.getCacheDir().getAbsolutePath() + "]"));
        assertEquals("onApplicationLaunch", names().get(1));

        game.pause().stop();
        game.start().resume();
        activity.finish();
        // After finish, this pause and stop add no second suspend, and destroy yields Shutdown and
        // then onApplicationQuit.
        game.pause().stop().destroy();
        assertEquals(List.of("StartupNativeImpl", "onApplicationLaunch", "onApplicationSuspend",
                "onApplicationResume", "Shutdown", "onApplicationQuit"), names());
    }
}
