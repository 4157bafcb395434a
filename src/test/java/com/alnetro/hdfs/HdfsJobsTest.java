/*
 * Runs the hdfs extractor and the egressor driver as child processes against a mini HDFS cluster
 * whose files are laid out once in startHdfs and shared by all tests. The listing tests show which
 * files a directory yields: finished job outputs and plain or gzip files, without _SUCCESS
 * markers, _temporary folders, files still being copied, or job folders lacking _SUCCESS unless
 * the partial check is turned off. Extraction gunzips by default and returns raw bytes when that
 * is disabled. The egressor tests send config, credentials and data on stdin, then check the
 * written file or the validation messages.
 */
package com.alnetro.hdfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnetro.utils.StdHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Engine;
import standin.MiniHdfs;

class HdfsJobsTest {
    static MiniDFSCluster cluster;
    static String uri;
    static FileSystem fs;

    static void put(String path, byte[] data) throws Exception {
        try (OutputStream out = fs.create(new Path(path))) {
            out.write(data);
        }
    }

    @BeforeAll
    static void startHdfs(@TempDir File dir) throws Exception {
        // Port 0 lets the cluster take a free port.
        cluster = MiniHdfs.start(0, dir);
        fs = cluster.getFileSystem();
        // The trailing slash lets tests append paths such as "data" or "out/backup.bin".
        uri = cluster.getURI() + "/";
        // done holds a _SUCCESS marker, so it counts as a finished job folder; this part file is
        // listed.
        put("/data/done/part-00000", "a\t1\n".getBytes());
        // Named .gz but holding plain bytes; it is only listed, never extracted.
        put("/data/done/part-m-00001-x.gz", "b\t2\n".getBytes());
        put("/data/done/_SUCCESS", new byte[0]);
        // partial has no _SUCCESS, so its part file shows up only when the partial check is
        // disabled.
        put("/data/partial/part-00000", "p\n".getBytes());
        // Files under _temporary are never listed, not even with the partial check off.
        put("/data/partial/_temporary/0/part-00001", "t\n".getBytes());
        put("/data/_temporary/x", "t\n".getBytes());
        // A file with a sibling of the same name plus ._COPYING_ is left out of every listing.
        put("/data/copy.csv", "half".getBytes());
        put("/data/copy.csv._COPYING_", "half".getBytes());
        // logs.gz holds real gzip data so extraction can show decompression.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("zipped\n".getBytes());
        }
        put("/data/logs.gz", gz.toByteArray());
        put("/data/plain.txt", "plain\n".getBytes());
    }

    @AfterAll
    static void stopHdfs() {
        cluster.shutdown();
    }

    static List<String> list(Engine engine) throws Exception {
        // Names are relative to the connection path, so /data/plain.txt is listed as /plain.txt;
        // sorting makes the comparison independent of listing order.
        return engine.metadata(0).stream().map(p -> p.name).sorted().collect(Collectors.toList());
    }

    @Test
    void listsFinishedFilesAndExtractsThem() throws Exception {
        try (Engine engine = Engine.extractor("hdfs")) {
            engine.connectionString = uri + "data";
            assertEquals(List.of("/done/part-00000", "/done/part-m-00001-x.gz", "/logs.gz", "/plain.txt"), list(engine));
            // engine.partitions holds the result of the last metadata call, made inside list.
            Engine.Partition plain = engine.partitions.stream().filter(p -> p.name.equals("/plain.txt")).findFirst().get();
            assertEquals("plain\n", new String(engine.data(plain), StandardCharsets.UTF_8));
            Engine.Partition gz = engine.partitions.stream().filter(p -> p.name.equals("/logs.gz")).findFirst().get();
            assertEquals("zipped\n", new String(engine.data(gz), StandardCharsets.UTF_8));

            // Each request carries the current config, so setting it here affects the next call
            // only.
            engine.config = "{\"disable_gunzip\": true}";
            // 0x1f is the first byte of the gzip header, so the file's raw bytes came back
            // undecoded.
            assertEquals(0x1f, engine.data(gz)[0]);
            engine.config = "{\"disable_partial_check\": true}";
            // The only change from the default listing is /partial/part-00000.
            assertEquals(List.of("/done/part-00000", "/done/part-m-00001-x.gz", "/logs.gz", "/partial/part-00000", "/plain.txt"),
                    list(engine));
            // finish closes stdin; the driver ends with status 0 once no more requests come.
            assertEquals(0, engine.finish());
        }
    }

    @Test
    void listsLocalFilesThroughThePathPrefix(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "one.txt").toPath(), "1");
        try (Engine engine = Engine.extractor("hdfs")) {
            engine.connectionString = "file://" + dir.getAbsolutePath();
            assertEquals(List.of("/one.txt"), list(engine));
            assertEquals("1", new String(engine.data(engine.partitions.get(0))));
        }
    }

    @Test
    void missingPrefixEndsTheListing() throws Exception {
        try (Engine engine = Engine.extractor("hdfs")) {
            engine.connectionString = uri + "nothing";
            // failure() passes only when the driver ends with status 1.
            assertTrue(engine.failure(null).contains("Error opening file or directory"));
        }
    }

    /**
     * The egressor reads a config string, a credentials string, then raw data until stdin closes;
     * here both strings are empty or "{}". The exit status must be 0 even when validation reports
     * a problem on stderr.
     */
    static Engine egress(String target, boolean validate, byte[] data) throws Exception {
        Engine engine = validate ? new Engine("com.alnetro.egressor.impl.EgressorDriver", "--target", target, "--validate-backup")
                : new Engine("com.alnetro.egressor.impl.EgressorDriver", "--target", target);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        StdHelper.outputString("{}", in);
        StdHelper.outputString("", in);
        in.write(data);
        engine.write(in.toByteArray());
        assertEquals(0, engine.finish());
        return engine;
    }

    @Test
    void egressorWritesStdinIntoNewFile() throws Exception {
        // close kills the process and deletes its stderr file.
        egress(uri + "out/backup.bin", false, "backup bytes".getBytes()).close();
        assertEquals("backup bytes", new String(fs.open(new Path("/out/backup.bin")).readAllBytes()));
    }

    @Test
    void validationReportsMissingFolderAndExistingFile() throws Exception {
        try (Engine engine = egress(uri + "nofolder/x.bin", true, new byte[0])) {
            // The second argument prints stderr when the assertion fails.
            assertTrue(engine.stderr().contains("Directory does not exist"), engine.stderr());
        }
        try (Engine engine = egress(uri + "data/plain.txt", true, new byte[0])) {
            assertTrue(engine.stderr().contains("File already exists"), engine.stderr());
        }
        // Validating a new path in an existing folder reports no error and creates no file.
        try (Engine engine = egress(uri + "data/new.txt", true, new byte[0])) {
            assertTrue(!engine.stderr().contains("Error"), engine.stderr());
            assertTrue(!fs.exists(new Path("/data/new.txt")));
        }
    }

    @Test
    void egressorRefusesMissingTarget() throws Exception {
        // With no arguments at all the driver must end with status 1.
        try (Engine engine = new Engine("com.alnetro.egressor.impl.EgressorDriver")) {
            assertEquals(1, engine.finish());
            assertTrue(engine.stderr().contains("missing --target"));
        }
    }
}
