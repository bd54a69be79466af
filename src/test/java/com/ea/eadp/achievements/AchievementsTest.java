/*
 * Drives GooglePlayAchievementsServices against the PlayGames test double under Robolectric and
 * checks the text each call leaves in NativeLog. setUp resets the process, the test double's
 * sign-in flag and its achievement table, so each test starts from nothing. Every check goes
 * through lastNative, which first runs the main looper so that the task listeners have posted
 * their callbacks. The one test walks through sign-in, query, reveal, single and batch updates and
 * the achievements screen in order, and each callback echoes its request id first.
 */
package com.ea.eadp.achievements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;

import nativehost.NativeLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        PlayGames.signedIn = false;
        PlayGames.achievements.clear();
    }

    /** The last native callback, once the main thread has run the Play Games tasks' listeners. */
    private static String lastNative() {
        // Without idling, the queued listeners would not have run, and the last entry would be an
        // older callback.
        shadowOf(Looper.getMainLooper()).idle();
        return NativeLog.calls.get(NativeLog.calls.size() - 1);
    }

    private static UpdateSingleAchievementRequest request(String id, int progressToUnlock, int target, int current) {
        UpdateSingleAchievementRequest request = new UpdateSingleAchievementRequest();
        request.achievementId = id;
        request.progressToUnlock = progressToUnlock;
        request.targetProgress = target;
        request.currentProgress = current;
        return request;
    }

    @Test
    public void signedInPlayerQueriesUpdatesRevealsAndSeesAchievements() throws Exception {
        Activity game = Launch.launcher().get();
        GooglePlayAchievementsServices services = new GooglePlayAchievementsServices();
        // With signedIn false, initialize reports the not-authenticated error; the same id 1 is
        // reused after signing in.
        services.initialize(1L);
        assertEquals("onInitializeCallback[1, User is not authenticated.]", lastNative());
        PlayGames.signedIn = true;
        services.initialize(1L);
        assertEquals("onInitializeCallback[1, null]", lastNative());

        // first_room is a standard achievement, revealed, with no steps; ten_rooms is incremental
        // and hidden, at 2 of 10 steps.
        PlayGames.achievements.put("first_room", new Achievement("first_room", "First room", "Design a room",
                Achievement.TYPE_STANDARD, Achievement.STATE_REVEALED, 0, 0));
        PlayGames.achievements.put("ten_rooms", new Achievement("ten_rooms", "Ten rooms", "Design ten rooms",
                Achievement.TYPE_INCREMENTAL, Achievement.STATE_HIDDEN, 2, 10));
        services.queryAchievementById(2L, "ten_rooms");
        // Incremental shows as type=1 and hidden as state=2, with the steps as set.
        assertEquals("onQueryAchievementByIdCallback[2, {achievementId=ten_rooms, name=Ten rooms, description=Design ten rooms,"
                + " type=1, state=2, currentSteps=2, totalSteps=10}, null]", lastNative());
        services.revealAchievement(3L, "ten_rooms");
        assertEquals("onRevealAchievementCallback[3, null]", lastNative());
        // After these two calls, the query-all line shows first_room at state=0 and ten_rooms at
        // state=1 with 6 steps; the reveal moved ten_rooms out of the hidden state.
        services.updateSingleAchievementProgress(4L, "first_room", 1, 1);
        assertEquals("onUpdateSingleCallback[4, first_room, true, null]", lastNative());
        services.updateSingleAchievementProgress(5L, "ten_rooms", 6, 0);
        assertEquals("onUpdateSingleCallback[5, ten_rooms, true, null]", lastNative());
        services.queryAllAchievements(6L);
        assertEquals("onQueryAllCallback[6, [{achievementId=first_room, name=First room, description=Design a room,"
                + " type=0, state=0, currentSteps=0, totalSteps=0}, {achievementId=ten_rooms, name=Ten rooms,"
                + " description=Design ten rooms, type=1, state=1, currentSteps=6, totalSteps=10}], null]", lastNative());

        // Requests read (id, progressToUnlock, target, current). ten_rooms 10/8/6 is valid; "" has
        // an invalid id; 10/12/6 asks for a target above the unlock progress; 10/6/6 does not move
        // past the current progress; no_such passes the checks but is unknown.
        services.updateMultipleAchievements(7L, new UpdateSingleAchievementRequest[] {
                request("ten_rooms", 10, 8, 6), request("no_such", 1, 1, 0), request("", 10, 8, 6),
                request("ten_rooms", 10, 12, 6), request("ten_rooms", 10, 6, 6)});
        // The asserted order lists the failed checks first, then the success, then the unknown id,
        // and the unknown id's message becomes the call's error.
        assertEquals("onUpdateMultipleCallback[7, ["
                + "{achievementId=, succeeded=false, invalidId=true, targetExceedsProgressToUnlock=false, targetNotAboveCurrentProgress=false}, "
                + "{achievementId=ten_rooms, succeeded=false, invalidId=false, targetExceedsProgressToUnlock=true, targetNotAboveCurrentProgress=false}, "
                + "{achievementId=ten_rooms, succeeded=false, invalidId=false, targetExceedsProgressToUnlock=false, targetNotAboveCurrentProgress=true}, "
                + "{achievementId=ten_rooms, succeeded=true, invalidId=false, targetExceedsProgressToUnlock=false, targetNotAboveCurrentProgress=false}, "
                + "{achievementId=no_such, succeeded=false, invalidId=false, targetExceedsProgressToUnlock=false, targetNotAboveCurrentProgress=false}"
                + "], Unknown achievement no_such]", lastNative());
        // The one successful request left ten_rooms at its target of 8 steps.
        assertEquals(8, PlayGames.achievements.get("ten_rooms").getCurrentSteps());

        services.displayAchievementSystemUI(8L);
        assertEquals("onDisplayAchievementsUICallback[8, null]", lastNative());
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        // The screen is started for a result with request code 9003 and the Play Games
        // achievements action.
        assertEquals(9003, shown.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
    }
}
