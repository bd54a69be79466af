package csdk.glucentralservices.devicetiers;

public class DeviceTier {
    public final int tier;
    /** True when the tier was guessed from the hardware rather than looked up for the model. */
    public final boolean fallback;

    public DeviceTier(int tier, boolean fallback) {
        this.tier = tier;
        this.fallback = fallback;
    }
}
