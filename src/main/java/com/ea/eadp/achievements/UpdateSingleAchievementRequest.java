package com.ea.eadp.achievements;

/**
 * One achievement update, filled in by native code.
 */
public class UpdateSingleAchievementRequest {
    public String achievementId;
    public int progressToUnlock;
    public int targetProgress;
    public int currentProgress;
}
