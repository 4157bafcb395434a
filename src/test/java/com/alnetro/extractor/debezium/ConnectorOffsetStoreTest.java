/*
 * Checks that ConnectorOffsetStore holds offsets written through a TaskOffsetAccessor as pending
 * until flushToStore. Flushed offsets are reported as JSON strings keyed by the JSON of their
 * partition. A store can be rebuilt from a JSON array of key/value string pairs.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.junit.jupiter.api.Test;

class ConnectorOffsetStoreTest {
    static final Map<String, Object> PARTITION = Map.of("server", "pg");

    @Test
    void batchOffsetsRoundTripThroughFrameMetadataForm() {
        // An empty string starts the store with no prior offsets.
        ConnectorOffsetStore store = new ConnectorOffsetStore("");
        TaskOffsetAccessor task = store.getAccessor();
        task.prepareBatchProcess();
        task.updateOffset(PARTITION, Map.of("lsn", 5L));
        // A second update to the same partition replaces the first, so only lsn 7 survives the
        // flush.
        task.updateOffset(PARTITION, Map.of("lsn", 7L));
        assertNull(store.getAccessor().offset(PARTITION)); // not flushed yet
        task.flushToStore();
        assertEquals(Map.of("lsn", 7L), store.getAccessor().offset(PARTITION));
        // Both the partition and the offset are rendered as compact JSON strings.
        assertEquals(Map.of("{\"server\":\"pg\"}", "{\"lsn\":7}"), task.getUpdatedOffsets());

        // This is that same pair written as an array of {key, value}; a fresh store built from it
        // returns the offset again.
        String sourceOffsets = "[{\"key\": \"{\\\"server\\\":\\\"pg\\\"}\", \"value\": \"{\\\"lsn\\\":7}\"}]";
        assertEquals(Map.of("lsn", 7L), new ConnectorOffsetStore(sourceOffsets).getAccessor().offset(PARTITION));
        // prepareBatchProcess empties the updated set before the next batch.
        task.prepareBatchProcess();
        assertEquals(Map.of(), task.getUpdatedOffsets());
    }

    @Test
    void skipsIncompleteEntriesAndRefusesBrokenJson() {
        // An entry without "value" and the bare element 3 are both skipped rather than fatal.
        TaskOffsetAccessor reader = new ConnectorOffsetStore("[{\"key\": \"{\\\"server\\\":\\\"pg\\\"}\"}, 3]").getAccessor();
        assertNull(reader.offset(PARTITION));
        // Truncated JSON makes the constructor throw ConnectException.
        assertThrows(ConnectException.class, () -> new ConnectorOffsetStore("[{\"key\": "));
    }
}
