package com.nordanix.plugins.gluanalytics;

import java.util.HashMap;
import java.util.Map;

/** Performance values: the SDK's launch overhead and each ended sample's elapsed time, in ms. */
public class PerfMeasure {
	public Long launchOverheadMs;
	public final Map<String, Long> sampleMs = new HashMap<String, Long>();

	public PerfMeasure() {
	}
}
