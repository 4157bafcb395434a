/*
 * Covers two ways state survives a restart. SerializableMemoryOffsetBackingStore serializes its
 * flushed offsets, and a new store reloads them at start from the static
 * DebeziumExtractor.initialRestartLSNStream. MongoDbExtractor.setStateFromCookie reads a cookie of
 * framed integers, framed strings and trailing raw bytes, after which checkRequestedOffsets
 * decides whether a requested range is acceptable.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.config.PartitionInfo;
import com.alnetro.utils.StdHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DebeziumCookieTest {
    static final Map<String, String> PARTITION = Map.of("rs", "rs0");

    @AfterEach
    void forgetRestore() {
        // The stream is static and shared, so it is cleared after each test; otherwise a later
        // store would load stale bytes.
        DebeziumExtractor.initialRestartLSNStream = null;
    }

    @Test
    void offsetsSurviveTheCookieIntoAFreshStore() throws Exception {
        SerializableMemoryOffsetBackingStore store = new SerializableMemoryOffsetBackingStore();
        store.configure(null);
        store.start();
        store.getOffsetStorageWriter().offset(PARTITION, Map.of("sec", 10L));
        // Writes made through the writer stay invisible to the reader until flush.
        assertNull(store.getOffsetStorageReader().offset(PARTITION));
        store.flush();
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        store.serialize(state);
        store.stop();

        // The bytes must be in place before start, because start is when the new store reads them.
        DebeziumExtractor.initialRestartLSNStream = new ByteArrayInputStream(state.toByteArray());
        SerializableMemoryOffsetBackingStore restored = new SerializableMemoryOffsetBackingStore();
        restored.configure(null);
        restored.start();
        assertEquals(Map.of("sec", 10L), restored.getOffsetStorageReader().offset(PARTITION));
        restored.stop();
    }

    @Test
    void cookieRestoresTablesOffsetAndStateAndBoundsTheRequestedRange() throws Exception {
        ByteArrayOutputStream cookie = new ByteArrayOutputStream();
        // Five integers, then three strings, then raw bytes. Only the second integer
        // (committedOffset), the first string (ingestTable) and the trailing bytes
        // (committedDebeziumState) are verified.
        for (long i : new long[]{0, 5, 0, 0, 0}) {
            StdHelper.outputInt(i, cookie);
        }
        StdHelper.outputString("db.coll", cookie);
        StdHelper.outputString("$SIGNAL$:sig.nals", cookie);
        StdHelper.outputString("", cookie);
        cookie.write(new byte[]{9, 8, 7});

        MongoDbExtractor extractor = new MongoDbExtractor();
        extractor.setStateFromCookie(cookie.toByteArray());
        assertEquals("db.coll", extractor.ingestTable);
        assertEquals(5, extractor.committedOffset);
        assertArrayEquals(new byte[]{9, 8, 7}, extractor.committedDebeziumState);

        // With committedOffset 5 and nextOffset 6, the range 5 to 6 is accepted. An end of 7 goes
        // past nextOffset and a start of 4 falls before committedOffset, so both are refused.
        extractor.nextOffset = 6;
        PartitionInfo pi = new PartitionInfo();
        pi.startOffset = 5;
        pi.endOffset = 6;
        assertTrue(extractor.checkRequestedOffsets(pi));
        pi.endOffset = 7;
        assertFalse(extractor.checkRequestedOffsets(pi));
        pi.startOffset = 4;
        pi.endOffset = 5;
        assertFalse(extractor.checkRequestedOffsets(pi));
    }
}
