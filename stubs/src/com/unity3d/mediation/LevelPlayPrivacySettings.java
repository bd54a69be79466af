// Stand-in for Unity LevelPlay (an ad service): the privacy flags, kept as set.
package com.unity3d.mediation;

public class LevelPlayPrivacySettings {
    public static volatile Boolean gdprConsent;
    public static volatile Boolean ccpa;
    public static volatile Boolean coppa;

    public static void setGDPRConsent(boolean value) {
        gdprConsent = value;
    }

    public static void setCCPA(boolean value) {
        ccpa = value;
    }

    public static void setCOPPA(boolean value) {
        coppa = value;
    }
}
