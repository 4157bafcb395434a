/*
 * Runs one extractor as a child process that speaks a binary request/response protocol with the
 * engine over stdin and stdout through StdHelper. Each request is a kind followed by the
 * PartitionInfo fields, and its credentials are expanded first. A metadata request streams
 * partition records, the cookie and extra metadata. A data request streams the extracted bytes as
 * length-prefixed chunks, followed by frame metadata. Each response is flushed on its own, and any
 * failure prints to stderr and ends the process with status 1.
 */
package com.alnetro.extractor.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.alnetro.config.PartitionInfo;
import com.alnetro.egressor.impl.EgressorDriver;
import com.alnetro.extractor.debezium.KafkaConnectExtractor;
import com.alnetro.extractor.debezium.MongoDbExtractor;
import com.alnetro.extractor.example.ExampleDumbExtractor;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.hdfs.HDFSExtractor;
import com.alnetro.extractor.iceberg.IcebergExtractor;
import com.alnetro.utils.CloseableIterable;
import com.alnetro.utils.StdHelper;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Optional;

/**
 * The extractor's start: created by the engine with the name of an extractor, it serves the
 * engine's requests from stdin and answers on stdout until stdin closes.
 */
public class ExtractorDriver {
    private static final int GET_METADATA = 1;
    private static final int GET_DATA = 2;

    public static void exitOnError(String format, Object... args) {
        // Formatting is skipped when there are no arguments, so a message containing a percent
        // sign is printed as given. Exit status 1 marks the run as failed.
        System.err.println(args.length == 0 ? format : String.format(format, args));
        System.err.flush();
        System.exit(1);
    }

    public static void exitOnException(String what, Throwable t) {
        t.printStackTrace(System.err);
        // Falls back to the class name when the exception carries no message.
        exitOnError("Error %s: %s", what, t.getMessage() == null ? t.getClass().getName() : t.getMessage());
    }

    static Extractor makeExtractor(String name) {
        switch (name) {
            case "example": return new ExampleDumbExtractor();
            case "hdfs": return new HDFSExtractor();
            case "iceberg": return new IcebergExtractor();
            case "kafka-connect": return new KafkaConnectExtractor();
            case "mongodb": return new MongoDbExtractor();
            default:
                exitOnError("unknown extractor %s, expected one of example, hdfs, iceberg, kafka-connect, mongodb", name);
                // Not reached, because exitOnError ends the process; the return only completes the
                // method.
                return null;
        }
    }

    static PartitionInfo readRequest() throws Exception {
        PartitionInfo pi = new PartitionInfo();
        // The fields are read in the fixed order the engine writes them, and changing this order
        // breaks every request that follows.
        pi.setConnectionString(StdHelper.readString());
        pi.setConfig(StdHelper.readString());
        pi.setCredentials(StdHelper.readString());
        pi.setHandle(StdHelper.readString());
        pi.setFileName(StdHelper.readString());
        pi.setPipelineJson(StdHelper.readString());
        pi.setExtraArgs(StdHelper.readString());
        pi.setSourceOffsets(StdHelper.readString());
        pi.setCookie(StdHelper.readBytes());
        pi.setSyncId(StdHelper.readInt());
        // readInt yields a long, so the command id is narrowed to int.
        pi.commandId = (int) StdHelper.readInt();
        pi.startOffset = StdHelper.readInt();
        pi.endOffset = StdHelper.readInt();
        return pi;
    }

    static void getMetadata(Extractor extractor, PartitionInfo pi, OutputStream out) throws Exception {
        Iterable<Extractor.Partition> partitions = extractor.makeListPartitionsIterator(pi);
        if (partitions == null) {
            Iterable<String> files = extractor.makeListFilesIterator(pi);
            if (files == null) {
                exitOnError("listing files of %s failed", pi.getConnectionString());
            }
            // Plain file names become partitions with empty extra args.
            for (String name : files) {
                writePartition(new Extractor.Partition(name, ""), out);
            }
        } else {
            for (Extractor.Partition p : partitions) {
                writePartition(p, out);
            }
            // Closed only after the whole listing has been written.
            if (partitions instanceof CloseableIterable) {
                ((CloseableIterable<Extractor.Partition>) partitions).close();
            }
        }
        // A 0 marks the end of the partition records, each of which starts with 1.
        StdHelper.outputInt(0, out);
        byte[] cookie = extractor.getCookie();
        // A missing cookie is sent as empty bytes, which IcebergExtractor and SnapshotFileScanner
        // treat the same as no cookie.
        StdHelper.outputBytes(cookie == null ? new byte[0] : cookie, out);
        Optional<Long> extra = extractor.getExtraMetadata();
        // -1 stands for no extra metadata.
        StdHelper.outputInt(extra.orElse(-1L), out);
    }

    private static void writePartition(Extractor.Partition p, OutputStream out) throws Exception {
        StdHelper.outputInt(1, out);
        StdHelper.outputString(p.name, out);
        StdHelper.outputInt(p.lowestAvailableOffset, out);
        StdHelper.outputInt(p.highestAvailableOffset, out);
        StdHelper.outputInt(p.futureAvailableOffset, out);
        StdHelper.outputString(p.extraArgs == null ? "" : p.extraArgs, out);
    }

    static void getData(Extractor extractor, PartitionInfo pi, OutputStream out) throws Exception {
        InputStream in = extractor.extractFile(pi);
        if (in == null) {
            exitOnError("extracting %s failed", pi.getFileName());
        }
        // Copies in 64 KiB chunks, each sent as its length followed by its bytes.
        byte[] buf = new byte[1 << 16];
        int n;
        // The extractor's stream is always closed, including when a read fails.
        try (InputStream stream = in) {
            while ((n = stream.read(buf)) >= 0) {
                // Zero-length reads are skipped because a length of 0 ends the data.
                if (n > 0) {
                    StdHelper.outputInt(n, out);
                    out.write(buf, 0, n);
                }
            }
        }
        StdHelper.outputInt(0, out);
        String frameMetadata = "";
        // Only Kafka Connect extraction carries frame metadata, sent as a JSON array of objects
        // such as [{"key":"k","value":"v"}]. The others send an empty string.
        if (extractor instanceof KafkaConnectExtractor) {
            JsonArray offsets = new JsonArray();
            for (Map.Entry<String, String> e : ((KafkaConnectExtractor) extractor).getFrameMetadata(pi).entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("key", e.getKey());
                o.addProperty("value", e.getValue());
                offsets.add(o);
            }
            frameMetadata = offsets.toString();
        }
        StdHelper.outputString(frameMetadata, out);
    }

    public static void main(String[] args) throws Exception {
        // Logging goes to stderr, as in EgressorDriver: stdout carries only the protocol.
        EgressorDriver.logToStderr();
        // The real stdout is captured before System.out is pointed at stderr, so stray prints
        // cannot mix into the protocol stream.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
        System.setOut(System.err);

        if (args.length != 1) {
            exitOnError("usage: ExtractorDriver <example|hdfs|iceberg|kafka-connect|mongodb>");
        }
        Extractor extractor = makeExtractor(args[0]);
        try {
            while (true) {
                long kind;
                try {
                    kind = StdHelper.readInt();
                } catch (InterruptedException e) {
                    break; // stdin closed
                }
                PartitionInfo pi = readRequest();
                // Every request is expanded afresh, with standalone false, before it is served.
                extractor.expandCredentials(pi, false);
                if (kind == GET_METADATA) {
                    getMetadata(extractor, pi, out);
                } else if (kind == GET_DATA) {
                    getData(extractor, pi, out);
                } else {
                    exitOnError("unknown request kind %d", kind);
                }
                // Flushing here makes the whole response reach the engine before the next request
                // is read.
                out.flush();
            }
            // Reached only after stdin closes; the extractor's resources are released before the
            // explicit exit.
            extractor.close();
        } catch (Throwable t) {
            exitOnException("serving request", t);
        }
        System.exit(0);
    }
}
