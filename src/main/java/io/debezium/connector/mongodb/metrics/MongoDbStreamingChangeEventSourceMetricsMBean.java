package io.debezium.connector.mongodb.metrics;

import io.debezium.pipeline.metrics.StreamingChangeEventSourceMetricsMXBean;

/**
 * Adds MongoDB-specific disconnect, election and poll counters and timestamps to the shared
 * streaming metrics.
 */
public interface MongoDbStreamingChangeEventSourceMetricsMBean extends StreamingChangeEventSourceMetricsMXBean {

    long getNumberOfDisconnects();

    long getNumberOfPrimaryElections();

    /**
     * Returns the timestamp (epoch in millis) at which the last source event was received
     */
    long getLastSourceEventPollTime();

    /**
     * Returns the timestamp (epoch in millis) at which the last empty poll happened (i.e. a poll that
     * didn't result in any events).
     */
    long getLastEmptyPollTime();

    /**
     * Returns the total number of empty poll that resulted in no change events or system events.
     */
    long getNumberOfEmptyPolls();
}
