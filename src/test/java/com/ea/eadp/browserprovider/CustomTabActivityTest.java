/*
 * Drives the custom tab activity through its three outcomes in one test. With no browser offering
 * a custom tabs service, it finishes at once with result code 10 and an error extra. Once such a
 * service is registered, it sends a VIEW intent for the URL to that browser's package and returns
 * the redirect intent as an OK result. If it resumes again with no new intent, it finishes as
 * cancelled. The helper open routes each launch through the game activity, so the tab gets the
 * same intent the game built.
 */
package com.ea.eadp.browserprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class CustomTabActivityTest {
    private static final String URL = "https://login.example.com/auth?client=game";

    /** The game starts the custom tab for result with the URL; Android then creates and resumes it. */
    private static ActivityController<CustomTabActivity> open(Activity game) {
        // The request code is never checked; results are read from the tab's own shadow instead.
        game.startActivityForResult(new Intent(game, CustomTabActivity.class).putExtra(Constants.EXTRA_URL, URL), 42);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        // Clearing the queue keeps a later call to open from picking up this start again.
        shadowOf(game).clearNextStartedActivities();
        // setup() runs create, start, postCreate, resume and visible, so the tab has done its
        // launch work before open returns.
        return Robolectric.buildActivity(CustomTabActivity.class, started).setup();
    }

    @Test
    public void customTabOpensTheUrlAndReturnsTheRedirectOrAnError() throws Exception {
        Launch.freshProcess();
        Activity game = Launch.launcher().get();
        // A fresh process has no package advertising the custom tabs service, so the tab has
        // nothing to launch.
        CustomTabActivity unsupported = open(game).get();
        assertTrue(unsupported.isFinishing());
        ShadowActivity noBrowser = shadowOf(unsupported);
        assertEquals(10, noBrowser.getResultCode());
        assertEquals("Custom tabs are not supported.", noBrowser.getResultIntent().getStringExtra(Constants.EXTRA_ERROR));

        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        // The package manager reports a custom tabs browser only when a service has an intent
        // filter for this action; without that filter the first outcome would simply repeat.
        packages.addServiceIfNotPresent(chrome);
        packages.addIntentFilterForService(chrome, new IntentFilter("android.support.customtabs.action.CustomTabsService"));

        ActivityController<CustomTabActivity> tab = open(game);
        Intent launched = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals(Uri.parse(URL), launched.getData());
        assertEquals("com.android.chrome", launched.getPackage());
        // The browser ends the flow with an intent: URI; Android resolves it to the open tab activity.
        Intent redirect = Intent.parseUri("intent://auth?code=c0de#Intent;scheme=covethome;action="
                + Constants.CUSTOM_TAB_REDIRECT_ACTION + ";category=android.intent.category.BROWSABLE;end", Intent.URI_INTENT_SCHEME);
        // Resolving shows that the redirect's action, BROWSABLE category and scheme match the tab
        // activity; after that the test hands the intent to the tab directly.
        ResolveInfo target = game.getPackageManager().resolveActivity(redirect, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(CustomTabActivity.class.getName(), target.activityInfo.name);
        // The tab was stopped while the browser was in front; the new intent arrives before
        // restart and resume, as when the tab is brought back.
        tab.pause().stop().newIntent(redirect).restart().resume();
        assertTrue(tab.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tab.get()).getResultCode());
        // The result is the very redirect object, so its data carrying the code reaches the game
        // unchanged.
        assertSame(redirect, shadowOf(tab.get()).getResultIntent());

        // Resuming with no newIntent stands for the user closing the browser before the flow ends.
        ActivityController<CustomTabActivity> closed = open(game).pause().stop().restart().resume();
        assertTrue(closed.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed.get()).getResultCode());
        assertNull(shadowOf(closed.get()).getResultIntent());
    }
}
