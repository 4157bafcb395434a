/*
 * STAND-IN for a MongoDB replica set: the in-memory server of
 * mongo-java-server (memory backend, oplog on so that change streams work), answering the hello
 * handshake as the primary of the one-member replica set rs0, so that the MongoDB driver and
 * Debezium's connector accept it. The server streams the changes of one collection only; the
 * stand-in adds the database-wide and deployment-wide change streams that Debezium opens, by
 * merging the server's own streams of every collection.
 *
 * Usage: MongoStandIn [PORT] (default 27017); runs until killed.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.Cursor;
import de.bwaldvogel.mongo.backend.aggregation.Aggregation;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonTimestamp;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import de.bwaldvogel.mongo.oplog.OplogCursor;
import de.bwaldvogel.mongo.oplog.OplogPosition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import io.netty.channel.Channel;

/**
 * Runs mongo-java-server's in-memory backend with the oplog on, and rewrites its replies so that
 * clients see the primary of a one-member replica set rs0. The server streams only single
 * collections, so database-wide and deployment-wide change streams are built here by wrapping the
 * server's oplog and merging its per-collection streams in cluster-time order.
 */
public class MongoStandIn extends MemoryBackend {
    private String host;

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if (database.equals("admin") && (command.equals("aggregate") || command.equals("listCollections"))) {
            // A deployment-wide change stream (see createOplog), or the admin database's (empty)
            // collections: served by the admin database as by any other.
            return resolveDatabase(database).handleCommand(channel, command, query, this::resolveDatabase, oplog);
        }
        boolean hello = command.equalsIgnoreCase("hello") || command.equalsIgnoreCase("isMaster");
        Document reply = super.handleCommand(channel, database, hello ? "isMaster" : command, query);
        // A replica set member gives every reply the time of the operation: here, just after the
        // last change recorded.
        reply.putIfAbsent("operationTime", resolveDatabase("local").resolveCollection("oplog.rs", false).queryAllAsStream()
                .map(d -> ((BsonTimestamp) d.get("ts")).getValue() + 1).max(Long::compare)
                .map(BsonTimestamp::new).orElseGet(() -> new BsonTimestamp(Instant.now(), 0)));
        // The server answers hello as a standalone server; these fields make it claim to be
        // primary of replica set rs0 with itself as the only member, though it keeps no replica
        // set state.
        if (hello) {
            reply.put("setName", "rs0");
            reply.put("setVersion", 1);
            reply.put("hosts", List.of(host));
            reply.put("primary", host);
            reply.put("me", host);
            reply.put("secondary", false);
        }
        return reply;
    }

    @Override
    protected Oplog createOplog() {
        Oplog server = super.createOplog();
        return new Oplog() {
            @Override
            public void handleInsert(String namespace, List<Document> documents) {
                server.handleInsert(namespace, documents);
            }

            @Override
            public void handleUpdate(String namespace, Document selector, Document query, List<Object> modifiedIds) {
                server.handleUpdate(namespace, selector, query, modifiedIds);
            }

            @Override
            public void handleDelete(String namespace, Document query, List<Object> deletedIds) {
                server.handleDelete(namespace, query, deletedIds);
            }

            @Override
            public void handleDropCollection(String namespace) {
                server.handleDropCollection(namespace);
            }

            /**
             * A stream opened on a database ("db.1") or on the deployment ("admin.1") merges the
             * server's streams of each collection of that database, or of every database.
             */
            @Override
            public Cursor createCursor(Document changeStream, String namespace, Aggregation aggregation) {
                Cursor cursor = server.createCursor(changeStream, namespace, aggregation);
                if (!namespace.endsWith(".1") || !(cursor instanceof OplogCursor)) {
                    return cursor;
                }
                String prefix = namespace.startsWith("admin.") ? "" : namespace.substring(0, namespace.length() - 1);
                getCursorRegistry().remove(cursor);
                // The server leaves the namespace out of a collection's events, and gives an
                // update's modifications as its document key: both are set right before the
                // stream's own stages run, since those match on them.
                Aggregation none = Aggregation.fromPipeline(List.of(), MongoStandIn.this::resolveDatabase, null, null, this);
                Cursor merged = new OplogCursor(cursor.getId(), position -> aggregation.runStagesAsStream(namespaces(prefix)
                        .flatMap(ns -> streamOf(changeStream, position, none, ns).peek(d -> {
                            d.put("ns", new Document("db", ns.substring(0, ns.indexOf('.'))).append("coll", ns.substring(ns.indexOf('.') + 1)));
                            if ("update".equals(d.get("operationType")) && d.get("fullDocument") instanceof Document) {
                                d.put("documentKey", new Document("_id", ((Document) d.get("fullDocument")).get("_id")));
                            }
                        }))
                        .sorted(Comparator.comparing(d -> (BsonTimestamp) d.get("clusterTime")))),
                        (OplogPosition) get(OplogCursor.class, cursor, "position"));
                getCursorRegistry().add(merged);
                return merged;
            }

            private Stream<String> namespaces(String prefix) {
                return resolveDatabase("local").resolveCollection("oplog.rs", false).queryAllAsStream()
                        .map(d -> (String) d.get("ns"))
                        .filter(ns -> ns.startsWith(prefix) && !ns.endsWith(".$cmd"))
                        .distinct();
            }

            @SuppressWarnings("unchecked")
            private Stream<Document> streamOf(Document changeStream, OplogPosition position, Aggregation aggregation, String ns) {
                try {
                    Method m = server.getClass().getDeclaredMethod("streamOplog", Document.class, OplogPosition.class, Aggregation.class, String.class);
                    m.setAccessible(true);
                    return (Stream<Document>) m.invoke(server, changeStream, position, aggregation, ns);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private static Object get(Class<?> type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MongoServer start(int port) {
        MongoStandIn backend = new MongoStandIn();
        MongoServer server = new MongoServer(backend);
        server.enableOplog();
        server.bind("localhost", port);
        backend.host = "localhost:" + server.getLocalAddress().getPort();
        return server;
    }

    public static void main(String[] args) throws Exception {
        MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in ready at mongodb://" + server.getLocalAddress().getHostString() + ":"
                + server.getLocalAddress().getPort() + "/?replicaSet=rs0");
        Thread.currentThread().join();
    }
}
