/*
 * Runs the "kafka-connect" extractor through Engine with the connector class named in the config
 * JSON, reading each extraction as an Avro container whose rows carry topic, id and record JSON.
 * The PostgreSQL test snapshots the table and streams an insert, an update and a delete. It then
 * restarts with the sourceOffsets from the first run and expects only the newer change. Other
 * tests use Kafka's file connector for keyless records and check the failure text for an unknown
 * class and an invalid port.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Engine;

/**
 * Runs Debezium's PostgreSQL connector against the local PostgreSQL that .ci/postgres starts.
 */
class KafkaConnectExtractorTest {
    /**
     * Points at the same host and port (55432) that engine() puts in the connector config.
     */
    static final String PG = "jdbc:postgresql://localhost:55432/postgres?user=postgres";

    static void sql(String... statements) throws Exception {
        // All statements run in order on one connection, and both connection and statement are
        // closed even if one statement fails.
        try (Connection c = DriverManager.getConnection(PG); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    static Engine engine(String connectorClass) throws Exception {
        Engine engine = Engine.extractor("kafka-connect");
        engine.handle = "kc";
        // Logical decoding uses pgoutput and is limited to public.kc_items. The fixed slot and
        // publication names are dropped by the test before it recreates the table.
        engine.config = "{\"connector.class\": \"" + connectorClass + "\", \"database.hostname\": \"localhost\","
                + " \"database.port\": \"55432\", \"database.user\": \"postgres\", \"database.dbname\": \"postgres\","
                + " \"topic.prefix\": \"pg\", \"plugin.name\": \"pgoutput\", \"table.include.list\": \"public.kc_items\","
                + " \"slot.name\": \"kc_test\", \"publication.name\": \"kc_test\", \"tasks.max\": \"2\"}";
        return engine;
    }

    /** Polls the task until count changes came back; each is "op id", "- id" for a tombstone. */
    static List<String> changes(Engine engine, int count) throws Exception {
        // At most 60 extractions are attempted.
        return changes(engine, count, 60);
    }

    static List<String> changes(Engine engine, int count, int maxPolls) throws Exception {
        List<String> result = new ArrayList<>();
        // Stops once count changes are collected or maxPolls extractions have been made. The
        // result can therefore be shorter than count, or longer, since each poll appends
        // everything it returned.
        for (int polls = 0; result.size() < count && polls < maxPolls; polls++) {
            try (DataFileStream<GenericRecord> rows = new DataFileStream<>(
                    new ByteArrayInputStream(engine.data(engine.partitions.get(0))), new GenericDatumReader<>())) {
                for (GenericRecord row : rows) {
                    assertEquals("pg.public.kc_items", row.get("topic").toString());
                    JsonElement value = JsonParser.parseString(row.get("record").toString());
                    // A JSON null record is a tombstone, shown as "-". The id field is printed as
                    // a JsonElement, so a number appears as plain 1.
                    result.add((value.isJsonNull() ? "-" : value.getAsJsonObject().get("op").getAsString()) + " " + JsonParser.parseString(row.get("id").toString()).getAsJsonObject().get("id"));
                }
            } catch (InterruptedException e) {
                // An interruption while extracting becomes an AssertionError carrying the
                // extractor's stderr, which shows why it stopped.
                throw new AssertionError(engine.stderr());
            }
        }
        return result;
    }

    @Test
    void streamsChangesAndResumesFromReturnedOffsets() throws Exception {
        // Clears the table, publication and slot left by earlier runs, so the snapshot sees only
        // rows 1 and 2.
        sql("DROP TABLE IF EXISTS kc_items", "DROP PUBLICATION IF EXISTS kc_test",
                "SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = 'kc_test'",
                "CREATE TABLE kc_items (id int PRIMARY KEY, name text)", "INSERT INTO kc_items VALUES (1, 'a'), (2, 'b')");
        String offsets;
        try (Engine engine = engine("io.debezium.connector.postgresql.PostgresConnector")) {
            assertEquals(1, engine.metadata(0).size()); // the connector makes one task whatever tasks.max says
            // Snapshot rows carry op "r".
            assertEquals(List.of("r 1", "r 2"), changes(engine, 2));
            sql("INSERT INTO kc_items VALUES (3, 'c')", "UPDATE kc_items SET name = 'z' WHERE id = 1", "DELETE FROM kc_items WHERE id = 2");
            // The delete produces a "d" event and then a tombstone for the same key, which is why
            // three statements yield four entries.
            assertEquals(List.of("c 3", "u 1", "d 2", "- 2"), changes(engine, 4));
            offsets = engine.sourceOffsets;
            assertTrue(offsets.contains("\"key\":\"{\\\"server\\\":\\\"pg\\\"}\""), offsets);
            assertEquals(0, engine.finish());
        }
        // Inserted while no extractor is running, so only the resumed offsets can deliver it.
        sql("INSERT INTO kc_items VALUES (4, 'd')");
        try (Engine engine = engine("io.debezium.connector.postgresql.PostgresConnector")) {
            // Offsets are set before metadata, so the new task starts from them; the absence of
            // "r" rows below shows no second snapshot ran.
            engine.sourceOffsets = offsets;
            engine.metadata(0);
            assertEquals(List.of("c 4"), changes(engine, 1));
            // With only three polls allowed, an empty result shows the earlier changes are not
            // sent again.
            assertEquals(List.of(), changes(engine, 1, 3)); // nothing is replayed
        }
    }

    @Test
    void keylessRecordsAndEmptyPollsOfAFileConnector(@TempDir File dir) throws Exception {
        File lines = new File(dir, "lines.txt");
        Files.writeString(lines.toPath(), "one\ntwo\n");
        try (Engine engine = Engine.extractor("kafka-connect")) {
            engine.config = "{\"connector.class\": \"org.apache.kafka.connect.file.FileStreamSourceConnector\", \"file\": \""
                    + lines + "\", \"topic\": \"lines\"}";
            engine.metadata(0);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < 2; i++) { // the second poll finds no new line, and the task gives null
                try (DataFileStream<GenericRecord> avro = new DataFileStream<>(
                        new ByteArrayInputStream(engine.data(engine.partitions.get(0))), new GenericDatumReader<>())) {
                    // The file connector's records have no key, so id prints as null and each line
                    // prints as a quoted JSON string.
                    avro.forEach(row -> rows.add(row.get("id") + " " + row.get("record")));
                }
            }
            assertEquals(List.of("null \"one\"", "null \"two\""), rows);
        }
    }

    @Test
    void unknownConnectorAndInvalidConfigEndWithTheirMessages() throws Exception {
        try (Engine engine = engine("org.example.NoSuchConnector")) {
            // The expected text has no space between "instantiate" and the class name, matching
            // the message exactly as it is produced.
            assertTrue(engine.failure(null).contains("Unable to instantiateorg.example.NoSuchConnector"));
        }
        try (Engine engine = engine("io.debezium.connector.postgresql.PostgresConnector")) {
            // Replacing the port with non-numeric text makes the connector's configuration
            // validation fail.
            engine.config = engine.config.replace("\"55432\"", "\"not a port\"");
            assertTrue(engine.failure(null).contains("Configuration is not valid."));
        }
    }
}
