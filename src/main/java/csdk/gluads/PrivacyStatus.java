/*
 * A fixed snapshot of the user's privacy flags. Each update builds a new one, which is handed to
 * every network's privacy action.
 */
package csdk.gluads;

public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;
    public final boolean underAgeUser;
    public final boolean teenUser;
    /**
     * Empty string when the update event carried no userID, as GluAdsEventHandler builds it.
     */
    public final String userID;

    public PrivacyStatus(boolean gdprApplies, boolean hasConsent, boolean ccpaApplies, boolean ccpaOptOut,
            boolean underAgeUser, boolean teenUser, String userID) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;
        this.underAgeUser = underAgeUser;
        this.teenUser = teenUser;
        this.userID = userID;
    }
}
