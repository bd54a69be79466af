// Stand-in for the AWS SDK's Firehose record (not available here).
package com.amazonaws.services.kinesisfirehose.model;

import java.nio.ByteBuffer;

public class Record {
    private ByteBuffer data;

    public void setData(ByteBuffer data) {
        this.data = data;
    }

    public ByteBuffer getData() {
        return data;
    }
}
