/*
 * Lets other code inject incremental-snapshot requests into a Debezium connector through a custom
 * signal channel. Whichever caller constructs the channel publishes it in a static field and
 * releases a latch, so getInstance blocks until that construction has happened.
 * sendIncrementalSnapshotStart puts an execute-snapshot record on a shared blocking queue, and
 * read hands the queued records to the connector when it polls.
 */
package com.alnetro.extractor.debezium;

import io.debezium.config.CommonConnectorConfig;
import io.debezium.pipeline.signal.SignalRecord;
import io.debezium.pipeline.signal.channels.SignalChannelReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class DebeziumSignaller implements SignalChannelReader {
    /**
     * Each construction overwrites this, so getInstance returns the most recently built channel.
     */
    private static DebeziumSignaller instance;
    private final static CountDownLatch initLatch = new CountDownLatch(1);
    private final BlockingQueue<SignalRecord> queue;

    public static DebeziumSignaller getInstance() throws InterruptedException {
        // blocks until an instance has been constructed
        initLatch.await();
        return instance;
    }

    public DebeziumSignaller() {
        queue = new LinkedBlockingQueue<>();
        instance = this;
        // The latch counts down only once, so later constructions cannot block getInstance again.
        initLatch.countDown();
    }

    public void sendIncrementalSnapshotStart(String collection) throws InterruptedException {
        // escape the collection name so it stays a single JSON string value
        String escaped = collection.replace("\\", "\\\\").replace("\"", "\\\"");
        // For collection db.t the payload becomes {"data-collections": ["db.t"],
        // "type":"incremental"}.
        String data = String.format("{\"data-collections\": [\"%s\"], \"type\":\"incremental\"}", escaped);
        SignalRecord record = new SignalRecord(
            "0",
            "execute-snapshot",
            data,
            Map.of());
        queue.put(record);
    }

    @Override
    public String name() {
        // This is the name the connector uses to identify the channel.
        return "s2channel";
    }

    @Override
    public void init(CommonConnectorConfig connectorConfig) {}

    @Override
    public List<SignalRecord> read() {
        // drain only the signals queued at the time of the call
        int size = queue.size();
        List<SignalRecord> result = new ArrayList<>(size);
        while (size > 0) {
            try {
                result.add(queue.take());
                size--;
            } catch (InterruptedException e) {
                // read cannot throw checked exceptions, so the interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    @Override
    public void close() {
    }
}
