/*
 * Checks that a registered activity event observer hears pauses and resumes of the game activity
 * only until it is unregistered. It also checks that the foreground flag follows window focus and
 * pause. Each test starts from a fresh process.
 */
package com.ea.eadp.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLifecycleObserversTest {
    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
    }

    @Test
    public void observersHearTheGameUntilUnregisteredAndForegroundFollowsFocus() throws Exception {
        ActivityController<Activity> game = Launch.launcher();
        ApplicationLifecycle lifecycle = ApplicationLifecycle.getInstance();
        List<String> heard = new ArrayList<>();
        // Only the two callbacks the test records are overridden; the others keep the handler's
        // behaviour.
        ApplicationLifecycle.ActivityEventObserver observer = new ApplicationLifecycle.ActivityEventHandler() {
            @Override
            public void onActivityResumed(Activity activity) { heard.add("resumed"); }

            @Override
            public void onActivityPaused(Activity activity) { heard.add("paused"); }
        };
        lifecycle.registerActivityEventObserver(observer);
        game.windowFocusChanged(true);
        assertTrue(lifecycle.isAppInForeground());
        // Losing focus and then pausing must clear the foreground flag.
        game.windowFocusChanged(false).pause();
        assertFalse(lifecycle.isAppInForeground());
        game.resume();
        lifecycle.unregisterActivityEventObserver(observer);
        game.pause().resume();
        // Registration happens after the launcher is already resumed, and the pause and resume
        // after unregistering are not heard, so only the pause at focus loss and the resume that
        // follows are recorded.
        assertEquals(List.of("paused", "resumed"), heard);
    }
}
