package com.nordanix.plugins.gluanalytics;

import android.os.SystemClock;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Times named samples from start to end and logs each as a perf event with its elapsed ms; also
 * logs the launch overhead, the time from building the SDK to its app start.
 */
public class Performance implements IPerformance {
	private static class Sample {
		final long startMs;
		final int flags;
		final Map<String, ?> metadata;

		Sample(long startMs, int flags, Map<String, ?> metadata) {
			this.startMs = startMs;
			this.flags = flags;
			this.metadata = metadata;
		}
	}

	private final long mCreatedMs = SystemClock.elapsedRealtime();
	private final Map<String, Sample> mRunning = new HashMap<String, Sample>();
	private final PerfMeasure mMeasure = new PerfMeasure();
	private IAnalytics mAnalytics;

	@Override
	public synchronized void internal_SetAnalytics(IAnalytics analytics) {
		mAnalytics = analytics;
	}

	@Override
	public synchronized void destroy() {
		mRunning.clear();
	}

	/** Samples go on through a pause: they time the clock between start and end. */
	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public synchronized void perfSampleStart(String sampleName, int flags, Map<String, ?> metadata) {
		mRunning.put(sampleName, new Sample(SystemClock.elapsedRealtime(), flags, metadata));
	}

	/** An end without a running sample of that name is ignored. */
	@Override
	public synchronized void perfSampleEnd(String sampleName, Map<String, ?> metadata) {
		Sample sample = mRunning.remove(sampleName);
		if (sample == null) {
			return;
		}
		long elapsedMs = SystemClock.elapsedRealtime() - sample.startMs;
		mMeasure.sampleMs.put(sampleName, elapsedMs);
		Map<String, Object> extra = CollectionUtil.createMap();
		CollectionUtil.putAll(extra, sample.metadata);
		CollectionUtil.putAll(extra, metadata);
		extra.put("elapsed_ms", elapsedMs);
		mAnalytics.internal_perfEvent(sampleName, "SAMPLE", null, null, null, extra);
	}

	@Override
	public synchronized PerfMeasure perfGetValues() {
		PerfMeasure copy = new PerfMeasure();
		copy.launchOverheadMs = mMeasure.launchOverheadMs;
		copy.sampleMs.putAll(mMeasure.sampleMs);
		return copy;
	}

	/** Whether the named sample is running and was started with the given flag. */
	@Override
	public synchronized boolean perfSampleAction(String sampleName, int actionOrFlag) {
		Sample sample = mRunning.get(sampleName);
		return sample != null && (sample.flags & actionOrFlag) != 0;
	}

	@Override
	public synchronized void internal_LogLaunchOverhead() {
		long elapsedMs = SystemClock.elapsedRealtime() - mCreatedMs;
		mMeasure.launchOverheadMs = elapsedMs;
		mAnalytics.internal_perfEvent("LAUNCH_OVERHEAD", "SDK", null, null, null, CollectionUtil.createMap("elapsed_ms", elapsedMs));
	}
}
