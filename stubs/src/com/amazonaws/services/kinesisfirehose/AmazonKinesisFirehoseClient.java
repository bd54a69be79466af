// Replacement for the Kinesis Firehose delivery service (a vendor's server, not reachable here).
// Each delivery stream is a folder under the directory that the system property
// "firehose.dir" names, by default "firehose" in the app's files dir; each record is a file.
// Like the service, it rejects a missing or invalid stream name (1-64 of a-z A-Z 0-9 _ . -).
package com.amazonaws.services.kinesisfirehose;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchRequest;
import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchResult;
import com.amazonaws.services.kinesisfirehose.model.Record;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AmazonKinesisFirehoseClient implements AmazonKinesisFirehose {
    private final File root;

    public AmazonKinesisFirehoseClient(AWSCredentialsProvider credentials) {
        String dir = System.getProperty("firehose.dir");
        root = dir != null ? new File(dir)
                : new File(((CognitoCachingCredentialsProvider) credentials).getContext().getFilesDir(), "firehose");
    }

    @Override
    public PutRecordBatchResult putRecordBatch(PutRecordBatchRequest request) {
        String name = request.getDeliveryStreamName();
        if (name == null || !name.matches("[a-zA-Z0-9_.-]{1,64}")) {
            throw new IllegalArgumentException("Invalid delivery stream name: " + name);
        }
        File stream = new File(root, name);
        int failed = 0;
        for (Record record : request.getRecords()) {
            ByteBuffer data = record.getData().duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            File file = new File(stream, String.format("%020d-%s", System.nanoTime(), Integer.toHexString(record.hashCode())));
            try {
                if (!stream.isDirectory() && !stream.mkdirs()) throw new IOException("no stream folder " + stream);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                failed++;
            }
        }
        return new PutRecordBatchResult(failed);
    }
}
