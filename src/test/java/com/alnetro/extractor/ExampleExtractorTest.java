/*
 * Drives the "example" extractor through Engine. A listing yields 100 partitions named file_N,
 * extracting one returns 100 tab-separated rows, and a name without a number or an unknown
 * extractor name fails with its message. One test checks that StdHelper.readInt can reassemble an
 * integer from a stream split into two chunks.
 */
package com.alnetro.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.utils.StdHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Engine;

class ExampleExtractorTest {
    @Test
    void listsHundredFilesAndExtractsOne() throws Exception {
        try (Engine engine = Engine.extractor("example")) {
            List<Engine.Partition> partitions = engine.metadata(0);
            assertEquals(100, partitions.size());
            assertEquals("file_7", partitions.get(7).name);
            assertEquals(0, engine.cookie.length);
            assertEquals(-1, engine.extraMetadata);
            String rows = new String(engine.data(partitions.get(7)), StandardCharsets.UTF_8);
            assertEquals(100, rows.lines().count());
            // Rows count from 0 to 99, each a number, a tab, then "JoYo".
            assertTrue(rows.startsWith("0\tJoYo\n") && rows.endsWith("99\tJoYo\n"));
            // finish returns 0 here, against 1 for the unknown extractor below.
            assertEquals(0, engine.finish());
        }
    }

    @Test
    void readsAnIntegerThatArrivesInTwoChunks() throws Exception {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        StdHelper.outputInt(42, framed);
        byte[] bytes = framed.toByteArray();
        // The first stream holds bytes 0 to 2 and the second holds the rest, so readInt must keep
        // reading across the boundary instead of trusting a single read.
        assertEquals(42, StdHelper.readInt(new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, 3), new ByteArrayInputStream(bytes, 3, 5))));
    }

    @Test
    void refusesFileNameWithoutNumber() throws Exception {
        try (Engine engine = Engine.extractor("example")) {
            Engine.Partition p = new Engine.Partition();
            p.name = "file_x";
            p.extraArgs = "";
            // The part after "file_" is parsed as a number, so "x" surfaces the Java
            // number-parsing message "For input string".
            assertTrue(engine.failure(p).contains("For input string: \"x\""));
        }
    }

    @Test
    void refusesUnknownExtractor() throws Exception {
        try (Engine engine = Engine.extractor("nosuch")) {
            // An unknown name makes finish return 1 and puts the name on stderr.
            assertEquals(1, engine.finish());
            assertTrue(engine.stderr().contains("unknown extractor nosuch"));
        }
    }
}
