// Stand-in for the Anzu in-game ads SDK (an ad service): it keeps its privacy settings and app key.
package com.anzu.sdk;

import android.content.Context;

public class Anzu {
    public static volatile Boolean gdprConsent;
    public static volatile Boolean childDirected;
    public static volatile String appKey;

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void setChildDirected(boolean child) {
        childDirected = child;
    }

    public static void init(Context context, String key, boolean debug) {
        appKey = key;
    }
}
