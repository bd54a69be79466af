package csdk.glumarketing.eventbus;

import java.sql.Timestamp;

/**
 * The last install check of a target scheme and the time the next check is allowed.
 */
class InstallCache {
    boolean result;
    Timestamp allowCheck;
}
