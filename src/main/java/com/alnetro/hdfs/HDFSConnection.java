/*
 * Derives Hadoop filesystem settings and a path prefix from a request's connection string and
 * config JSON, and prints errors to stderr for the engine.
 */
package com.alnetro.hdfs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.alnetro.config.PartitionInfo;

import java.net.URI;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * The connection string is a Hadoop filesystem URI, such as hdfs://host:port/some/prefix or
 * file:///some/prefix, whose path is the prefix. The config JSON holds disable_partial_check,
 * disable_gunzip and any Hadoop properties.
 */
public class HDFSConnection {
    private static final String DISABLE_PARTIAL_CHECK = "disable_partial_check";
    private static final String DISABLE_GUNZIP = "disable_gunzip";

    public static HDFSConfig makeConf(PartitionInfo pi) {
        Configuration conf = new Configuration();
        URI uri = URI.create(pi.getConnectionString());
        conf.set("fs.defaultFS", uri.getScheme() + "://" + (uri.getAuthority() == null ? "" : uri.getAuthority()) + "/");
        boolean disablePartialCheck = false;
        boolean disableGunzip = false;
        String config = pi.getConfig();
        if (config != null && !config.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(config).getAsJsonObject().entrySet()) {
                if (e.getKey().equals(DISABLE_PARTIAL_CHECK)) {
                    // The two flags must be JSON booleans. Every other key becomes a Hadoop
                    // property and must be a scalar, since getAsString throws on objects and
                    // arrays; for example, {"dfs.replication": 2} sets that property to "2".
                    disablePartialCheck = e.getValue().getAsBoolean();
                } else if (e.getKey().equals(DISABLE_GUNZIP)) {
                    disableGunzip = e.getValue().getAsBoolean();
                } else {
                    conf.set(e.getKey(), e.getValue().getAsString());
                }
            }
        }
        return new HDFSConfig(conf, disablePartialCheck, disableGunzip);
    }

    public static String getPrefix(PartitionInfo pi) {
        String path = URI.create(pi.getConnectionString()).getPath();
        return path == null || path.isEmpty() ? "/" : path;
    }

    /**
     * Reports the failure on stderr, which the engine shows to the user, and returns.
     */
    public static void reportError(String what, Exception e) {
        // A null exception message is printed as null.
        System.err.println("Error " + what + ": " + e.getMessage());
        System.err.flush();
    }
}
