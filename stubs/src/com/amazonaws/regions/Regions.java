// Stand-in for the AWS SDK's region names (not available here).
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1, US_EAST_2, US_WEST_1, US_WEST_2, CA_CENTRAL_1, SA_EAST_1,
    EU_WEST_1, EU_WEST_2, EU_WEST_3, EU_CENTRAL_1, EU_NORTH_1,
    AP_SOUTH_1, AP_NORTHEAST_1, AP_NORTHEAST_2, AP_SOUTHEAST_1, AP_SOUTHEAST_2;

    /** "us-east-1" gives US_EAST_1. */
    public static Regions fromName(String name) {
        return valueOf(name.toUpperCase(java.util.Locale.US).replace('-', '_'));
    }
}
