/*
 * Buffers one task's offset updates per batch and answers offset reads from the shared
 * ConnectorOffsetStore. A batch starts with prepareBatchProcess and collects the latest offset per
 * partition through updateOffset. flushToStore pushes those offsets to the store and also records
 * them as JSON strings, which accumulate across flushes until the next prepareBatchProcess.
 */
package com.alnetro.extractor.debezium;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.storage.Converter;
import org.apache.kafka.connect.storage.OffsetStorageReader;

/**
 * One task's view of the connector's ConnectorOffsetStore. Offsets of the records of a batch are
 * gathered by updateOffset, reach the store on flushToStore, and stay readable as JSON text, key
 * to value, through getUpdatedOffsets until the next batch is prepared.
 */
public class TaskOffsetAccessor implements OffsetStorageReader {
    private final ConnectorOffsetStore store;
    private final Converter converter;
    private final Map<Map<String, Object>, Map<String, Object>> pending = new HashMap<>();
    private final Map<String, String> updated = new HashMap<>();

    public TaskOffsetAccessor(ConnectorOffsetStore store, Converter converter) {
        this.store = store;
        this.converter = converter;
    }

    @Override
    public <T> Map<String, Object> offset(Map<String, T> partition) {
        // Returns null when the store has no offset for the partition.
        return offsets(List.of(partition)).get(partition);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Map<Map<String, T>, Map<String, Object>> offsets(Collection<Map<String, T>> partitions) {
        Map<Map<String, T>, Map<String, Object>> result = new HashMap<>();
        // The casts only change the map's type parameters; the store's keys come back unchanged as
        // the result's keys.
        store.get((Collection<Map<String, Object>>) (Collection<?>) partitions)
                .forEach((k, v) -> result.put((Map<String, T>) (Map<String, ?>) k, v));
        return result;
    }

    public void prepareBatchProcess() {
        pending.clear();
        updated.clear();
    }

    @SuppressWarnings("unchecked")
    public void updateOffset(Map<String, ?> partition, Map<String, ?> offset) {
        // A second update for the same partition within a batch replaces the first, so only the
        // latest offset is flushed.
        pending.put((Map<String, Object>) partition, (Map<String, Object>) offset);
    }

    public void flushToStore() {
        store.set(pending);
        // Converted after the store is given the batch. pending is then cleared, so a flush with
        // nothing new sets an empty map and adds nothing to updated.
        pending.forEach((k, v) -> updated.put(toJson(k), toJson(v)));
        pending.clear();
    }

    public Map<String, String> getUpdatedOffsets() {
        // Returns the live map, not a copy, so it changes on the next flush or
        // prepareBatchProcess.
        return updated;
    }

    private String toJson(Map<String, Object> map) {
        // Serializes with the configured converter, using no schema and an empty topic name, and
        // reads the bytes as UTF-8.
        return new String(converter.fromConnectData("", null, map), StandardCharsets.UTF_8);
    }
}
