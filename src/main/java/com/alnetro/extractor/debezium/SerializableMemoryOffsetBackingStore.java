/*
 * Keeps Kafka Connect source offsets in the in-memory map inherited from MemoryOffsetBackingStore,
 * and makes them survive restarts by writing that map into a byte stream and reading it back in
 * start. start must run first: it builds the JSON-backed reader and writer over this store and
 * loads any restored entries. Offsets the connector writes go through the writer and reach the map
 * only on flush. serialize then emits the map as a count followed by key/value byte pairs, the
 * same layout start reads.
 */
package com.alnetro.extractor.debezium;

import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.StdHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.storage.MemoryOffsetBackingStore;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.apache.kafka.connect.storage.OffsetStorageReaderImpl;
import org.apache.kafka.connect.storage.OffsetStorageWriter;

/**
 * The connector's offsets, kept in memory and carried in the extractor's cookie: serialize writes
 * the entry count, then each key and value as StdHelper bytes. At start the store restores what
 * DebeziumExtractor.initialRestartLSNStream still holds, if a cookie was restored.
 */
public class SerializableMemoryOffsetBackingStore extends MemoryOffsetBackingStore {
    private static final String NAMESPACE = "extractor";

    private OffsetStorageReader reader;
    private OffsetStorageWriter writer;

    @Override
    public void start() {
        super.start();
        JsonConverter keyConverter = new JsonConverter();
        JsonConverter valueConverter = new JsonConverter();
        // Offsets are stored as bare JSON without the schema envelope, so the stored bytes are
        // plain key and value documents.
        Map<String, String> converterConfig = Collections.singletonMap("schemas.enable", "false");
        keyConverter.configure(converterConfig, true);
        valueConverter.configure(converterConfig, false);
        reader = new OffsetStorageReaderImpl(this, NAMESPACE, keyConverter, valueConverter);
        writer = new OffsetStorageWriter(this, NAMESPACE, keyConverter, valueConverter);

        InputStream restored = DebeziumExtractor.initialRestartLSNStream;
        if (restored != null) {
            try {
                // The layout mirrors serialize: a count, then that many key bytes and value bytes
                // in turn. A count of 0 restores nothing, and any read failure ends the process
                // instead of starting from empty offsets.
                long count = StdHelper.readInt(restored);
                for (long i = 0; i < count; i++) {
                    data.put(ByteBuffer.wrap(StdHelper.readBytes(restored)), ByteBuffer.wrap(StdHelper.readBytes(restored)));
                }
            } catch (Exception e) {
                ExtractorDriver.exitOnException("restoring offsets from cookie", e);
            }
        }
    }

    public OffsetStorageReader getOffsetStorageReader() {
        return reader;
    }

    public OffsetStorageWriter getOffsetStorageWriter() {
        return writer;
    }

    /**
     * Moves the offsets written since the last flush into the store.
     */
    public void flush() {
        // beginFlush returns false when nothing was written since the last flush, so no empty
        // flush is started.
        if (writer.beginFlush()) {
            try {
                // Waiting on the future makes the offsets present in data before flush returns. On
                // failure the flush is cancelled before the process exits.
                writer.doFlush((error, result) -> { }).get();
            } catch (Exception e) {
                writer.cancelFlush();
                ExtractorDriver.exitOnException("flushing offsets", e);
            }
        }
    }

    public void serialize(OutputStream out) throws IOException {
        try {
            // The count and the entries are taken under one lock on the store, so the count
            // written matches the pairs that follow when writers use the same lock.
            synchronized (this) {
                StdHelper.outputInt(data.size(), out);
                for (Map.Entry<ByteBuffer, ByteBuffer> e : data.entrySet()) {
                    StdHelper.outputBytes(toBytes(e.getKey()), out);
                    StdHelper.outputBytes(toBytes(e.getValue()), out);
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] toBytes(ByteBuffer b) {
        // Copies the remaining bytes through a duplicate so the map key's position is not moved. A
        // ByteBuffer's hash and equality depend on its remaining bytes, so a moved key would be
        // lost to later lookups and to later serialize calls.
        byte[] result = new byte[b.remaining()];
        b.duplicate().get(result);
        return result;
    }

    @Override
    public Set<Map<String, Object>> connectorPartitions(String connectorName) {
        // Reports no known partitions for any connector name.
        return Collections.emptySet();
    }
}
