/*
 * Runs the "iceberg" extractor through Engine against tables built by IcebergTables in a temporary
 * Hadoop warehouse, and also through Hive metastore and REST catalog servers. A listing is
 * rendered as "name lowesthighest extraArgs". The cookie holds the last listed snapshot id as
 * decimal text, so a new engine given that cookie continues from it. Tests cover how append,
 * upsert and full_sync report added, deleted and removed files; whereClause filtering and
 * schema-change stop from pipelineJson; one_time scans with deletes applied; and the failure text
 * for a missing catalog_type or table.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.types.Types;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Engine;
import standin.HiveMetastoreStandIn;
import standin.RestCatalogStandIn;

class IcebergExtractorTest {
    /**
     * JUnit gives every test a fresh directory, so every test starts with an empty warehouse.
     */
    @TempDir
    File dir;

    Engine engine(String mode, String extraConfig) throws Exception {
        Engine engine = Engine.extractor("iceberg");
        engine.connectionString = dir.getAbsolutePath();
        // connectionString carries the warehouse path. extraConfig is inserted inside the object,
        // so it must start with a comma.
        engine.config = "{\"catalog_type\": \"HADOOP\", \"table_id\": \"db.t\", \"ingest_mode\": \"" + mode + "\"" + extraConfig + "}";
        return engine;
    }

    Table table() throws Exception {
        // Uses the same warehouse and table id as the engine config, so both see one table.
        return IcebergTables.create(Map.of("type", "hadoop", "warehouse", dir.getAbsolutePath()), "db.t");
    }

    static List<String> listing(Engine engine) throws Exception {
        // lowest and highest are joined without a separator: "01" means 0 and 1, and "12" means 1
        // and 2.
        return engine.metadata(0).stream().map(p -> p.name + " " + p.lowest + p.highest + " " + p.extraArgs).collect(Collectors.toList());
    }

    static String added(Object path) {
        // An added data file lists as range 0 to 1 with empty extraArgs, which leaves a trailing
        // space.
        return path + " 01 ";
    }

    @Test
    void listsEachModeIncrementallyFromTheCookie() throws Exception {
        Table table = table();
        DataFile first = IcebergTables.append(table, 1, 2);
        DataFile second = IcebergTables.append(table, 3, 4);
        byte[] cookie;
        try (Engine engine = engine("append", "")) {
            // Both sides are sorted because the order in which the two appended files are listed
            // is not asserted.
            assertEquals(List.of(added(first.path()), added(second.path())).stream().sorted().collect(Collectors.toList()),
                    listing(engine).stream().sorted().collect(Collectors.toList()));
            cookie = engine.cookie;
            // The cookie becomes the current snapshot id written as text.
            assertEquals(Long.toString(table.currentSnapshot().snapshotId()), new String(cookie));
            Engine.Partition secondFile = engine.partitions.stream().filter(p -> p.name.equals(second.path().toString())).findFirst().get();
            // Extracting an added file returns its bytes unchanged.
            assertArrayEquals(Files.readAllBytes(new File(second.path().toString()).toPath()), engine.data(secondFile));
            // The same engine lists nothing more, because its cookie already points at the latest
            // snapshot.
            assertEquals(List.of(), listing(engine));
        }
        // The row delete and the overwrite both commit snapshots after the saved cookie.
        DeleteFile deletes = IcebergTables.deleteRow(table, first, 0);
        DataFile third = IcebergTables.overwrite(table, second, 5);
        String positional = deletes.path() + " 01 {\"delete\": \"positional\"}";

        try (Engine engine = engine("append", "")) {
            engine.cookie = cookie;
            // Append mode fails on those snapshots unless ignore_unsupported_modifications is set;
            // with the flag set, only third's addition is listed.
            assertTrue(engine.failure(null).contains("which the append ingest mode does not support"));
        }
        try (Engine engine = engine("append", ", \"ignore_unsupported_modifications\": true")) {
            engine.cookie = cookie;
            assertEquals(List.of(added(third.path())), listing(engine));
        }
        try (Engine engine = engine("upsert", "")) {
            engine.cookie = cookie;
            // Upsert lists the positional delete file ahead of the new data file but does not
            // report that second was removed.
            assertEquals(List.of(positional, added(third.path())), listing(engine));
        }
        try (Engine engine = engine("full_sync", "")) {
            engine.cookie = cookie;
            // full_sync also lists second as removed, with range 1 to 2 and a file delete; a
            // second listing finds nothing new.
            assertEquals(List.of(positional, added(third.path()), second.path() + " 12 {\"delete\": \"file\"}"), listing(engine));
            assertEquals(List.of(), listing(engine));
        }
    }

    static String where(String clause) {
        // JsonPrimitive quotes and escapes the filter JSON so it can be embedded as a string
        // value.
        return "{\"whereClause\": " + new JsonPrimitive(clause) + "}";
    }

    @Test
    void whereClauseKeepsMatchingFiles() throws Exception {
        Table table = table();
        IcebergTables.append(table, 1, 2);
        long first = table.currentSnapshot().snapshotId();
        DataFile second = IcebergTables.append(table, 3, 4);
        try (Engine engine = engine("append", "")) {
            engine.pipelineJson = where("{\"type\": \"eq\", \"term\": \"id\", \"value\": \"3\"}");
            // The eq filter on id 3 leaves only the second file in the listing.
            assertEquals(List.of(added(second.path())), listing(engine));
        }
        long secondSnapshot = table.currentSnapshot().snapshotId();
        DataFile third = IcebergTables.overwrite(table, second, 3);
        String removed = second.path() + " 12 {\"delete\": \"file\"}";
        for (long cookie : new long[] {secondSnapshot, first}) { // the removal is matched against the snapshot before it
            try (Engine engine = engine("full_sync", "")) {
                engine.pipelineJson = where("{\"type\": \"eq\", \"term\": \"id\", \"value\": \"3\"}");
                engine.cookie = Long.toString(cookie).getBytes();
                // From secondSnapshot only the overwrite is new; from first, the second append is
                // listed as well.
                assertEquals(cookie == first ? List.of(added(second.path()), added(third.path()), removed)
                        : List.of(added(third.path()), removed), listing(engine));
            }
        }
        // Adds a timestamp column without zone and one with zone. The file appended next is
        // written under this wider schema.
        table.updateSchema().addColumn("ts", Types.TimestampType.withoutZone()).addColumn("tstz", Types.TimestampType.withZone()).commit();
        long beforeTimestamps = table.currentSnapshot().snapshotId();
        DataFile withTimestamps = IcebergTables.append(table, 6);
        try (Engine engine = engine("append", "")) {
            // The ts literal uses a space-separated form and the tstz literal an ISO form with an
            // offset, so both formats must parse; the new file is still listed.
            engine.pipelineJson = where("{\"type\": \"and\", \"left\": {\"type\": \"not-eq\", \"term\": \"ts\", \"value\": \"2024-01-01 10:00:00\"},"
                    + " \"right\": {\"type\": \"not-eq\", \"term\": \"tstz\", \"value\": \"2024-01-01T10:00:00+00:00\"}}");
            // Schema updates commit no snapshot, so this cookie makes the timestamp append the
            // only new file.
            engine.cookie = Long.toString(beforeTimestamps).getBytes();
            assertEquals(List.of(added(withTimestamps.path())), listing(engine));
        }
        try (Engine engine = engine("append", ", \"schema.change.stop\": true")) {
            // The pipeline's stored schema has only id, which differs from the table, so with
            // schema.change.stop set the listing fails and names the table.
            Schema older = new Schema(Types.NestedField.required(1, "id", Types.IntegerType.get()));
            engine.pipelineJson = "{\"schema_metadata\": {\"schema\": " + new JsonPrimitive(SchemaParser.toJson(older)) + "}}";
            assertTrue(engine.failure(null).contains("schema of table db.t changed"));
        }
    }

    @Test
    void oneTimeScanExtractsTasksWithDeletesApplied() throws Exception {
        Table table = table();
        List<Long> snapshots = IcebergTables.makeFourSnapshots(table);
        try (Engine engine = engine("one_time", "")) {
            engine.pipelineJson = "{\"schema_metadata\": {\"schema\": " + new JsonPrimitive(SchemaParser.toJson(table.schema()))
                    + "}, \"json_paths\": [[\"id\"], [\"name\"]]}";
            List<Engine.Partition> tasks = engine.metadata(0);
            assertEquals(2, tasks.size());
            // The cookie is set to the last of the four snapshots.
            assertEquals(Long.toString(snapshots.get(3)), new String(engine.cookie));
            List<Integer> ids = new ArrayList<>();
            for (Engine.Partition task : tasks) {
                // Each task is named after a Parquet file with a ":task" suffix. Its data is
                // Parquet bytes, which are written to a file so they can be read back with the
                // table schema.
                assertTrue(task.name.endsWith(".parquet:task"));
                File out = new File(dir, "task.parquet");
                Files.write(out.toPath(), engine.data(task));
                try (CloseableIterable<Record> rows = Parquet.read(org.apache.iceberg.Files.localInput(out)).project(table.schema())
                        .createReaderFunc(s -> GenericParquetReaders.buildReader(table.schema(), s)).build()) {
                    rows.forEach(r -> ids.add((Integer) r.getField("id")));
                }
            }
            ids.sort(null);
            // Across both tasks only ids 2 and 5 survive the deletes; the ids are sorted because
            // task order is not fixed.
            assertEquals(List.of(2, 5), ids);
            // After the one-time scan, a further listing returns nothing.
            assertEquals(List.of(), listing(engine));
        }
    }

    @Test
    void hiveCatalogThroughHivesMetastore() throws Exception {
        int port;
        // Binding port 0 finds a free port, which is released before the metastore starts on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HiveMetastoreStandIn.start(port, dir);
        String uri = "thrift://localhost:" + port;
        Table table = IcebergTables.create(Map.of("type", "hive", "uri", uri, "warehouse", dir.getAbsolutePath()), "db.t");
        IcebergTables.append(table, 1);
        DataFile second = IcebergTables.append(table, 2);
        try (Engine engine = Engine.extractor("iceberg")) {
            engine.config = "{\"catalog_type\": \"HIVE\", \"table_id\": \"db.t\", \"catalog.uri\": \"" + uri + "\"}";
            // Starting from the parent snapshot leaves only the second append to list.
            engine.cookie = Long.toString(table.currentSnapshot().parentId()).getBytes();
            assertEquals(List.of(added(second.path())), listing(engine));
            assertEquals(Long.toString(table.currentSnapshot().snapshotId()), new String(engine.cookie));
            // The file path the Hive catalog records is a URI, so it goes through URI.create
            // before being read.
            assertArrayEquals(Files.readAllBytes(new File(URI.create(second.path().toString())).toPath()),
                    engine.data(engine.partitions.get(0)));
        }
    }

    @Test
    void restCatalogThroughIcebergsServer() throws Exception {
        DataFile first = IcebergTables.append(table(), 1);
        // The table is created through the Hadoop catalog before the REST server starts on a free
        // port over the same warehouse, and the server is stopped in finally.
        Server server = RestCatalogStandIn.start(0, dir.getAbsolutePath());
        try (Engine engine = Engine.extractor("iceberg")) {
            engine.config = "{\"catalog_type\": \"REST\", \"table_id\": \"db.t\", \"catalog.uri\": \"http://localhost:"
                    + RestCatalogStandIn.port(server) + "\"}";
            assertEquals(List.of(added(first.path())), listing(engine));
        } finally {
            server.stop();
        }
    }

    @Test
    void missingCatalogTypeAndUnknownTableEndWithTheirMessages() throws Exception {
        try (Engine engine = Engine.extractor("iceberg")) {
            // The warehouse is given as catalog.warehouse and catalog_type is left out, so
            // configuration fails before any table lookup.
            engine.connectionString = "db.t";
            engine.config = "{\"catalog.warehouse\": \"" + dir.getAbsolutePath() + "\"}";
            assertTrue(engine.failure(null).contains("missing catalog_type in config JSON"));
        }
        try (Engine engine = engine("append", "")) {
            // This test creates no table, so the lookup of db.t fails.
            assertTrue(engine.failure(null).contains("Table does not exist: db.t"));
        }
    }
}
