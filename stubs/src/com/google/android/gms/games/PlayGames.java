// Stand-in for Google Play Games Services v2 (a sign-in service): the player's sign-in and the game's achievements, kept in memory, and the clients that reach them.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.achievement.Achievement;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayGames {
    /** Whether the player is signed in to Play Games; only a test's own call sets it. */
    public static volatile boolean signedIn;
    /** The game's achievements by id, as its Play Console entry defines them, with the player's progress. */
    public static final Map<String, Achievement> achievements = new LinkedHashMap<>();

    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
