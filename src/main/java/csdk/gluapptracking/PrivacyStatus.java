/*
 * Carries four privacy flags as final public fields set once by the constructor, so one instance
 * can be handed unchanged to every tracker and privacy listener.
 */
package csdk.gluapptracking;

/** The player's privacy flags, as updateGDPRConsentStatus carries them. */
public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean underAgeUser;
    public final boolean teen;
    public final boolean eaTargetedMarketing;

    public PrivacyStatus(boolean gdprApplies, boolean underAgeUser, boolean teen, boolean eaTargetedMarketing) {
        this.gdprApplies = gdprApplies;
        this.underAgeUser = underAgeUser;
        this.teen = teen;
        this.eaTargetedMarketing = eaTargetedMarketing;
    }
}
