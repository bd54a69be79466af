/*
 * Performance implements it and reports through the IAnalytics set by internal_SetAnalytics, so
 * that must be called before samples end.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

public interface IPerformance {
	void internal_SetAnalytics(IAnalytics analytics);

	void destroy();

	void onResume();

	void onPause();

	void perfSampleStart(String sampleName, int flags, Map<String, ?> metadata);

	void perfSampleEnd(String sampleName, Map<String, ?> metadata);

	PerfMeasure perfGetValues();

	boolean perfSampleAction(String sampleName, int actionOrFlag);

	void internal_LogLaunchOverhead();
}
