package com.alnetro.extractor.debezium;

import io.debezium.config.CommonConnectorConfig;
import io.debezium.pipeline.notification.Notification;
import io.debezium.pipeline.notification.channels.NotificationChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Event listener so that we can receive notifications
 * from Debezium and wait until we receive them in the calling threads.
 */
public class DebeziumEventListener implements NotificationChannel {

    // Global singleton reference to the most recently created listener,
    // so extractor code can get a reference to it.
    private static DebeziumEventListener instance;

    /**
     * Static, so getInstance blocks until the first listener is built. Later constructions replace
     * the instance without blocking anyone.
     */
    private static final CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Only grows, and duplicate table names collapse into one entry. Concurrent, as the
     * notification thread adds while callers copy.
     */
    private final Set<String> known = ConcurrentHashMap.newKeySet();

    // Counted down once the table list is known or snapshotting has finished or been skipped.
    private final CountDownLatch knownUpdated = new CountDownLatch(1);

    // Set once snapshotting or change streaming has started (or a finished or skipped snapshot lets
    // streaming start), so that signals can be sent.
    public final AtomicBoolean readyToSendSignal = new AtomicBoolean(false);

    // Indicate whether snapshotting is ongoing, which can be accounted for during
    // change stream event handling.
    public final AtomicBoolean snapshotRunning = new AtomicBoolean(true);

    public DebeziumEventListener() {
        instance = this;
        // Count down startup
        initLatch.countDown();
    }

    /**
     * Retrieve the listener instance, blocking until one has been constructed.
     */
    public static DebeziumEventListener getInstance() throws InterruptedException {
        initLatch.await();
        return instance;
    }

    /**
     * Returns a copy, so callers can iterate while notifications keep adding tables.
     */
    public List<String> getKnownTables() {
        return new ArrayList<>(known);
    }

    /**
     * Returns after the first of onTables, snapshot completed or snapshot skipped. Later
     * countdowns have no effect on a latch of one.
     */
    public void waitKnownTableList() throws InterruptedException {
        knownUpdated.await();
    }

    public void onSnapshottingDataStarted() {
        readyToSendSignal.set(true);
        snapshotRunning.set(true);
    }

    public void onSnapshottingCompleted() {
        // As after a skipped snapshot: streaming follows, with no notification of its own.
        readyToSendSignal.set(true);
        snapshotRunning.set(false);
        knownUpdated.countDown();
    }

    public void onSnapshottingSkipped() {
        // Change streaming follows at once, and Debezium sends no notification when it starts.
        readyToSendSignal.set(true);
        snapshotRunning.set(false);
        knownUpdated.countDown();
    }

    public void onTables(List<String> tables) {
        known.addAll(tables);
        knownUpdated.countDown();
    }

    public void onChangeStreamListening() {
        readyToSendSignal.set(true);
    }

    ////
    //// EVENT DISPATCHING
    ////

    @Override
    public void init(CommonConnectorConfig config) {
        // No-op
    }

    @Override
    public String name() {
        // Debezium matches this name against the enabled notification channels.
        return "s2listener";
    }

    @Override
    public void send(Notification notification) {
        // Only the streaming start and snapshot progress notifications are acted on; all others
        // fall through and are ignored.
        switch (notification.getAggregateType()) {
            case "Streaming":
                if (Objects.equals(notification.getType(), "Started")) {
                    onChangeStreamListening();
                }
                break;
            case "Initial Snapshot":
            case "Incremental Snapshot":
                switch (notification.getType()) {
                    case "IN_PROGRESS":
                        // Every IN_PROGRESS notification marks the snapshot as running again.
                        onSnapshottingDataStarted();
                        // Debezium names the collection being snapshotted.
                        if (notification.getAdditionalData().containsKey("current_collection_in_progress")) {
                            String value = notification.getAdditionalData().get("current_collection_in_progress");
                            // "".split would give a list holding one empty name, so an empty value
                            // is mapped to no tables.
                            if (value.isEmpty()) {
                                onTables(Collections.emptyList());
                            }
                            else {
                                onTables(Arrays.asList(value.split("/,/")));
                            }
                        }
                        break;
                    case "COMPLETED":
                        onSnapshottingCompleted();
                        break;
                    case "SKIPPED":
                        onSnapshottingSkipped();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void close() {
        // No-op
    }
}
