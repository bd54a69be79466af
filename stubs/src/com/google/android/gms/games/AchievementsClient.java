// Stand-in for Google Play Games Services v2 (a sign-in service): the achievements client, working on the achievements PlayGames keeps in memory; each call's result is a completed Task.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class AchievementsClient {
    AchievementsClient() {}

    /**
     * forceReload is ignored here, while in the library true clears cached data and fetches the
     * latest from the server.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (!PlayGames.signedIn) {
            return Tasks.forException(new IllegalStateException("Sign-in required"));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(PlayGames.achievements.values()))));
    }

    public Task<Void> unlockImmediate(String id) {
        try {
            Achievement achievement = find(id);
            put(achievement, Achievement.STATE_UNLOCKED, achievement.getCurrentSteps());
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Sets an incremental achievement to at least numSteps; the result tells whether this unlocked it. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        try {
            Achievement achievement = find(id);
            if (achievement.getType() != Achievement.TYPE_INCREMENTAL) {
                throw new IllegalArgumentException("Achievement " + id + " is not incremental");
            }
            int steps = Math.min(Math.max(achievement.getCurrentSteps(), numSteps), achievement.getTotalSteps());
            boolean unlocks = steps == achievement.getTotalSteps() && achievement.getState() != Achievement.STATE_UNLOCKED;
            put(achievement, unlocks ? Achievement.STATE_UNLOCKED : achievement.getState(), steps);
            return Tasks.forResult(unlocks);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> revealImmediate(String id) {
        try {
            Achievement achievement = find(id);
            int state = achievement.getState() == Achievement.STATE_HIDDEN ? Achievement.STATE_REVEALED : achievement.getState();
            put(achievement, state, achievement.getCurrentSteps());
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The intent of Play Games' achievements screen. */
    public Task<Intent> getAchievementsIntent() {
        if (!PlayGames.signedIn) {
            return Tasks.forException(new IllegalStateException("Sign-in required"));
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    private static Achievement find(String id) {
        if (!PlayGames.signedIn) {
            throw new IllegalStateException("Sign-in required");
        }
        Achievement achievement = PlayGames.achievements.get(id);
        if (achievement == null) {
            throw new IllegalArgumentException("Unknown achievement " + id);
        }
        return achievement;
    }

    private static void put(Achievement old, int state, int currentSteps) {
        PlayGames.achievements.put(old.getAchievementId(), new Achievement(old.getAchievementId(), old.getName(),
                old.getDescription(), old.getType(), state, currentSteps, old.getTotalSteps()));
    }
}
