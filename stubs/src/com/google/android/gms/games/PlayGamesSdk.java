// Stand-in for Google Play Games Services v2 (a sign-in service): the SDK's start.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    /** Nothing to set up: the stand-in keeps the player and the game's achievements in memory. */
    public static void initialize(Context context) {
    }
}
