/*
 * Runs the "mongodb" extractor against a MongoServer started in-process by MongoStandIn and turns
 * each extraction's Avro rows into "op id name" strings. One test snapshots a collection, streams
 * changes, completes a sync round driven by syncId and resumes from the cookie. The other checks
 * that listing waits for a collection that does not exist yet, that "*" lists all collections, and
 * that a request for a different table is refused.
 */
package com.alnetro.extractor.debezium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Engine;
import standin.MongoStandIn;

class MongoDbExtractorTest {
    /**
     * Server and client are shared by every test and live from startMongo to stopMongo. Data
     * persists between tests, so each test uses its own collection names and handles.
     */
    static MongoServer server;
    static MongoClient client;
    static String connection;

    @BeforeAll
    static void startMongo() {
        server = MongoStandIn.start(0);
        // Port 0 lets the server choose a free port, which is read back here. The same URL,
        // including replicaSet=rs0, goes into the extractor config.
        connection = "mongodb://localhost:" + server.getLocalAddress().getPort() + "/?replicaSet=rs0";
        client = MongoClients.create(connection);
    }

    @AfterAll
    static void stopMongo() {
        client.close();
        server.shutdownNow();
    }

    static MongoCollection<Document> collection(String name) {
        return client.getDatabase("db").getCollection(name);
    }

    static Engine engine(String collection, String handle) throws Exception {
        Engine engine = Engine.extractor("mongodb");
        // The collection travels in connectionString, either as "db.name" or as "*".
        engine.connectionString = collection;
        engine.handle = handle;
        engine.config = "{\"mongodb.connection.string\": \"" + connection + "\"}";
        return engine;
    }

    /** Rows of one GET-DATA as "op _id name": op 0 for a change, 1 for a delete. */
    static List<String> rows(byte[] avro) throws Exception {
        List<String> result = new ArrayList<>();
        try (DataFileStream<GenericRecord> rows = new DataFileStream<>(new ByteArrayInputStream(avro), new GenericDatumReader<>())) {
            for (GenericRecord row : rows) {
                GenericRecord payload = (GenericRecord) row.get("payload");
                RawBsonDocument id = new RawBsonDocument(bytes(payload.get("_id")));
                RawBsonDocument doc = new RawBsonDocument(bytes(payload.get("_more")));
                result.add(row.get("__operation") + " " + id.getInt32("_id").getValue() + " " + (doc.containsKey("name") ? doc.getString("name").getValue() : "-"));
            }
        }
        return result;
    }

    static byte[] bytes(Object buffer) {
        // Copies the remaining bytes and advances the buffer's position, so a given buffer yields
        // its content only once.
        ByteBuffer b = (ByteBuffer) buffer;
        byte[] result = new byte[b.remaining()];
        b.get(result);
        return result;
    }

    /** Lists and extracts until count rows came back, committing each batch as the engine does. */
    static List<String> batches(Engine engine, int count) throws Exception {
        return batches(engine, count, 40);
    }

    static List<String> batches(Engine engine, int count, int maxRounds) throws Exception {
        List<String> result = new ArrayList<>();
        // Each round lists first and extracts only when highest exceeds lowest, stopping after
        // count rows or maxRounds rounds, whichever comes first.
        for (int i = 0; result.size() < count && i < maxRounds; i++) {
            Engine.Partition p = engine.metadata(0).get(0);
            if (p.highest > p.lowest) {
                result.addAll(rows(engine.data(p)));
            }
        }
        return result;
    }

    @Test
    void snapshotsThenStreamsAndResumesFromTheCookie() throws Exception {
        collection("coll").insertMany(List.of(new Document("_id", 1).append("name", "a"), new Document("_id", 2).append("name", "b")));
        byte[] cookie;
        try (Engine engine = engine("db.coll", "h1")) {
            // Documents that existed before start come back as op 0.
            assertEquals(List.of("0 1 a", "0 2 b"), batches(engine, 2));
            collection("coll").insertOne(new Document("_id", 3).append("name", "c"));
            collection("coll").updateOne(Filters.eq("_id", 1), Updates.set("name", "z"));
            collection("coll").deleteOne(Filters.eq("_id", 2));
            // The update shows the new name z, and the delete comes back as op 1 with no name.
            assertEquals(List.of("0 3 c", "0 1 z", "1 2 -"), batches(engine, 3));

            engine.syncId = 7;
            engine.metadata(0);
            // Once syncId is set, listings report extraMetadata 2 until the sync completes; the
            // loop lists up to 40 more times waiting for 0.
            assertEquals(2, engine.extraMetadata); // the sync signal is not back yet
            for (int i = 0; engine.extraMetadata != 0 && i < 40; i++) {
                engine.metadata(0);
            }
            assertEquals(0, engine.extraMetadata);
            // The cookie is taken only after one further listing that follows the completed sync.
            engine.metadata(0);
            cookie = engine.cookie;
            assertEquals(0, engine.finish());
        }
        collection("coll").insertOne(new Document("_id", 4).append("name", "d"));
        try (Engine engine = engine("db.coll", "h1")) {
            // The saved cookie, the same handle h1 and the same syncId let the new engine resume,
            // so only document 4 is expected.
            engine.cookie = cookie;
            engine.syncId = 7;
            assertEquals(List.of("0 4 d"), batches(engine, 1));
            // Three rounds with nothing new show no earlier change is sent again.
            assertEquals(List.of(), batches(engine, 1, 3)); // nothing is replayed
        }
    }

    @Test
    void infersWaitsListsAllAndRefusesOtherCollections() throws Exception {
        collection("other").insertOne(new Document("_id", 1).append("name", "o"));
        try (Engine engine = engine("db.other", "h2")) {
            // With argument 2, the extraction holds no rows even though the collection already has
            // a document.
            Engine.Partition p = engine.metadata(2).get(0);
            assertEquals(List.of(), rows(engine.data(p)));
        }
        try (Engine engine = engine("db.later", "h3")) {
            // metadata(3) runs on another thread because it blocks while db.later does not exist.
            CompletableFuture<List<Engine.Partition>> waiting = CompletableFuture.supplyAsync(() -> {
                try {
                    return engine.metadata(3);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
            Thread.sleep(5000);
            // It is still waiting after five seconds, even though it was called with 3.
            assertFalse(waiting.isDone());
            // The first insert creates the collection and ends the wait; the get bounds it at 60
            // seconds.
            collection("later").insertOne(new Document("_id", 1));
            Engine.Partition waited = waiting.get(60, TimeUnit.SECONDS).get(0);
            assertEquals("db.later", waited.name);
            // The document that ended the wait is the first batch, and it has no name.
            assertEquals(List.of("0 1 -"), rows(engine.data(waited))); // the batch the wait ended on
        }
        try (Engine engine = engine("*", "h4")) {
            List<String> names = new ArrayList<>();
            engine.metadata(0).forEach(p -> names.add(p.name));
            // "*" lists db.other and is expected to leave out anything in the singlestore
            // database.
            assertTrue(names.contains("db.other") && names.stream().noneMatch(n -> n.startsWith("singlestore.")), names.toString());
        }
        try (Engine engine = engine("db.other", "h5")) {
            engine.metadata(0);
            engine.connectionString = "db.coll";
            // After listing db.other, switching connectionString to db.coll makes the next request
            // fail.
            assertTrue(engine.failure(null).contains("Request for wrong table: db.coll"));
        }
    }
}
