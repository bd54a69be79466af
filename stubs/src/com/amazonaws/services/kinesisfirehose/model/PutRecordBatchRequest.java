// Stand-in for the AWS SDK's Firehose request (not available here).
package com.amazonaws.services.kinesisfirehose.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PutRecordBatchRequest {
    private String deliveryStreamName;
    private List<Record> records = new ArrayList<>();

    public void setDeliveryStreamName(String deliveryStreamName) {
        this.deliveryStreamName = deliveryStreamName;
    }

    public String getDeliveryStreamName() {
        return deliveryStreamName;
    }

    /**
     * A null collection throws here, while the AWS SDK stores null instead.
     */
    public void setRecords(Collection<Record> records) {
        this.records = new ArrayList<>(records);
    }

    public List<Record> getRecords() {
        return records;
    }
}
