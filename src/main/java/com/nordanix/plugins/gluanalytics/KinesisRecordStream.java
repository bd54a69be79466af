/*
 * Implements IRecordStream on Firehose. saveRecord buffers UTF-8 records per stream, and flush
 * sends each stream's buffer in one PutRecordBatch call. Both methods share mBatches under the
 * object's lock, so a save waits while a flush is sending.
 */
package com.nordanix.plugins.gluanalytics;

import com.amazonaws.services.kinesisfirehose.AmazonKinesisFirehose;
import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchRequest;
import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchResult;
import com.amazonaws.services.kinesisfirehose.model.Record;

import csdk.glumarketing.util.log.YLogger;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Batches records per delivery stream; flush puts each stream's batch to Kinesis Firehose. */
public class KinesisRecordStream implements IRecordStream {
	private final YLogger mLog = YLogger.create(getClass());
	private final AmazonKinesisFirehose mFirehose;
	/**
	 * LinkedHashMap keeps streams in the order of their first saved record, which is the order
	 * flush sends them.
	 */
	private final Map<String, List<Record>> mBatches = new LinkedHashMap<String, List<Record>>();

	public KinesisRecordStream(AmazonKinesisFirehose firehose) {
		mFirehose = firehose;
	}

	@Override
	public synchronized void saveRecord(String streamName, String record) {
		List<Record> batch = mBatches.get(streamName);
		if (batch == null) {
			batch = new ArrayList<Record>();
			mBatches.put(streamName, batch);
		}
		Record r = new Record();
		r.setData(ByteBuffer.wrap(record.getBytes(Charset.forName("UTF-8"))));
		batch.add(r);
	}

	@Override
	public synchronized void flush() {
		for (Map.Entry<String, List<Record>> entry : mBatches.entrySet()) {
			PutRecordBatchRequest request = new PutRecordBatchRequest();
			request.setDeliveryStreamName(entry.getKey());
			request.setRecords(entry.getValue());
			// Failed records are only counted in the log; they are not saved again.
			PutRecordBatchResult result = mFirehose.putRecordBatch(request);
			mLog.v("FIREHOSE.PUT", "stream", entry.getKey(), "records", entry.getValue().size(), "failed", result.getFailedPutCount());
		}
		// Clearing comes after every stream is sent, so if a put throws, all batches stay for the
		// next flush.
		mBatches.clear();
	}
}
