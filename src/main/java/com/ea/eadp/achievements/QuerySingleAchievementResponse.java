/*
 * Copies one achievement into public fields that native code reads. Both step counts stay 0 unless
 * the achievement is incremental.
 */
package com.ea.eadp.achievements;

import com.google.android.gms.games.achievement.Achievement;

/**
 * One achievement as it is handed to native code, which reads its fields.
 */
public class QuerySingleAchievementResponse {
    public String achievementId;
    public String name;
    public String description;
    public int type;
    public int state;
    public int currentSteps;
    public int totalSteps;

    /**
     * For a non-incremental achievement, currentSteps and totalSteps keep the int default 0.
     * Native code must check type before treating 0 as real progress.
     */
    public static QuerySingleAchievementResponse createFromAchievement(Achievement achievement) {
        QuerySingleAchievementResponse response = new QuerySingleAchievementResponse();
        response.achievementId = achievement.getAchievementId();
        response.name = achievement.getName();
        response.description = achievement.getDescription();
        response.type = achievement.getType();
        response.state = achievement.getState();
        // Steps are only defined for incremental achievements
        if (response.type == Achievement.TYPE_INCREMENTAL) {
            response.currentSteps = achievement.getCurrentSteps();
            response.totalSteps = achievement.getTotalSteps();
        }
        return response;
    }
}
