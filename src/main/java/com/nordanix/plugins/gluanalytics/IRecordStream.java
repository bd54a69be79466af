package com.nordanix.plugins.gluanalytics;

/** Keeps records per delivery stream until flush sends them. */
public interface IRecordStream {
	void saveRecord(String streamName, String record);

	void flush();
}
