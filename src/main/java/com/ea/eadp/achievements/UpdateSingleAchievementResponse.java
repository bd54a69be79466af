package com.ea.eadp.achievements;

/**
 * The outcome of one achievement update, handed to native code. A rejected request has the flag of
 * the rule it broke set.
 */
public class UpdateSingleAchievementResponse {
    public String achievementId;
    public boolean succeeded;
    public boolean invalidId;
    public boolean targetExceedsProgressToUnlock;
    public boolean targetNotAboveCurrentProgress;

    public UpdateSingleAchievementResponse(String achievementId, boolean succeeded) {
        this(achievementId, succeeded, false, false, false);
    }

    public UpdateSingleAchievementResponse(String achievementId, boolean succeeded, boolean invalidId,
            boolean targetExceedsProgressToUnlock, boolean targetNotAboveCurrentProgress) {
        this.achievementId = achievementId;
        this.succeeded = succeeded;
        this.invalidId = invalidId;
        this.targetExceedsProgressToUnlock = targetExceedsProgressToUnlock;
        this.targetNotAboveCurrentProgress = targetNotAboveCurrentProgress;
    }
}
