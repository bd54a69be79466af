// Stand-in for the AWS SDK's Firehose result (not available here).
package com.amazonaws.services.kinesisfirehose.model;

public class PutRecordBatchResult {
    private final Integer failedPutCount;

    public PutRecordBatchResult(int failedPutCount) {
        this.failedPutCount = failedPutCount;
    }

    public Integer getFailedPutCount() {
        return failedPutCount;
    }
}
