package com.nordanix.plugins.gluanalytics.util;

public class Conversion {
	/** Rounds to the nearest cent, e.g. 0.995 USD gives 100. */
	public static Long usdToCents(double usd) {
		return Math.round(usd * 100);
	}
}
