// Stand-in for the AWS SDK's Kinesis Firehose client interface (not available here).
package com.amazonaws.services.kinesisfirehose;

import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchRequest;
import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchResult;

public interface AmazonKinesisFirehose {
    PutRecordBatchResult putRecordBatch(PutRecordBatchRequest request);
}
