/*
 * Read-only identifiers; Analytics forwards its five getters here.
 */
package com.nordanix.plugins.gluanalytics;

public interface IAnalyticsParametersGetter {
	String getAnalyticsDeviceIdentifier();

	String getAnalyticsApplicationName();

	String getAnalyticsEnvironment();

	String getRevenueIdentifier();

	String getSessionIdentifier();
}
