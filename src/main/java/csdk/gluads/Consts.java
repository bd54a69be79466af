package csdk.gluads;

public class Consts {
    /** ironSource and the networks it mediates through its adapters. */
    public static final String[] SDK_ARRAY_AD_NETWORKS = {
            "ironSource", "appLovin", "facebookAudienceNetwork", "adMob", "unityAds", "vungle", "bidMachine"};
}
