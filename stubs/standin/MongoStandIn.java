/*
 * STAND-IN for a MongoDB replica set, which can't be had here: the in-memory server of
 * mongo-java-server (memory backend, oplog on so that change streams work), answering the hello
 * handshake as the primary of the one-member replica set rs0, so that the MongoDB driver and
 * Debezium's connector accept it.
 *
 * Usage: MongoStandIn [PORT] (default 27017); runs until killed.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import java.util.List;

import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {
    private String host;

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        Document reply = super.handleCommand(channel, database, command, query);
        if (command.equalsIgnoreCase("hello") || command.equalsIgnoreCase("isMaster")) {
            reply.put("setName", "rs0");
            reply.put("setVersion", 1);
            reply.put("hosts", List.of(host));
            reply.put("primary", host);
            reply.put("me", host);
            reply.put("secondary", false);
        }
        return reply;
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
