/*
 * Immutable pair of an IP address and an ISO code, the type returned by IAnalytics.getGeoLocation.
 */
package com.nordanix.plugins.gluanalytics;

public class GeoLocation {
	private final String mIpAddress;
	private final String mIsoCode;

	public GeoLocation(String ipAddress, String isoCode) {
		mIpAddress = ipAddress;
		mIsoCode = isoCode;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public String getIsoCode() {
		return mIsoCode;
	}
}
