/*
 * STAND-IN for the database engine, which is not part of this project. It starts the extractor driver (or
 * the egressor), sends the requests of the protocol, carries the cookie and the frame metadata
 * from one batch to the next as an engine would, prints what comes back and saves the data.
 *
 * Usage: Engine SCRIPT.json OUTDIR, where the script is
 *   {"extractor": "hdfs", "connectionString": "...", "config": {...}, "credentials": {...},
 *    "handle": "h", "pipeline": {...}, "cookie": "", "steps": [{"metadata": 0}, {"data": "all"}, ...]}
 * ("metadata" gives the command id, with "syncId" optional; "data" is "all" or a partition index
 * of the last listing) or {"egressor": "TARGET", "validate": false, "config": {...},
 * "credentials": {...}, "file": "PATH"}.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.utils.StdHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Engine implements AutoCloseable {
    public static final String CLASSPATH = "target/classes" + File.pathSeparator + "target/lib/*";
    /** Environment variables set for each program started, beside this process's own. */
    public static final Map<String, String> ENVIRONMENT = new HashMap<>();

    public static class Partition {
        public String name;
        public long lowest;
        public long highest;
        public long future;
        public String extraArgs;

        @Override
        public String toString() {
            return name + " [" + lowest + ", " + highest + ", " + future + "] " + extraArgs;
        }
    }

    public String connectionString = "";
    public String config = "";
    public String credentials = "";
    public String handle = "handle";
    public String pipelineJson = "";
    public long syncId = 0;
    public byte[] cookie = new byte[0];
    public String sourceOffsets = "";
    public long extraMetadata;
    public List<Partition> partitions = new ArrayList<>();

    private final Process process;
    private final OutputStream toDriver;
    private final InputStream fromDriver;
    private final File stderr;

    public Engine(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", CLASSPATH, mainClass));
        command.addAll(List.of(args));
        stderr = File.createTempFile("engine", ".stderr");
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(stderr);
        builder.environment().putAll(ENVIRONMENT);
        process = builder.start();
        toDriver = process.getOutputStream();
        fromDriver = process.getInputStream();
    }

    public static Engine extractor(String name) throws Exception {
        return new Engine("com.alnetro.extractor.impl.ExtractorDriver", name);
    }

    private void sendRequest(int kind, String fileName, String extraArgs, int commandId, long start, long end) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StdHelper.outputInt(kind, out);
        for (String s : new String[]{connectionString, config, credentials, handle, fileName, pipelineJson, extraArgs, sourceOffsets}) {
            StdHelper.outputString(s, out);
        }
        StdHelper.outputBytes(cookie, out);
        StdHelper.outputInt(syncId, out);
        StdHelper.outputInt(commandId, out);
        StdHelper.outputInt(start, out);
        StdHelper.outputInt(end, out);
        toDriver.write(out.toByteArray());
        toDriver.flush();
    }

    /** GET-METADATA: keeps the partitions, the cookie to send next, and the extra metadata. */
    public List<Partition> metadata(int commandId) throws Exception {
        sendRequest(1, "", "", commandId, 0, 0);
        partitions = new ArrayList<>();
        while (StdHelper.readInt(fromDriver) == 1) {
            Partition p = new Partition();
            p.name = StdHelper.readString(fromDriver);
            p.lowest = StdHelper.readInt(fromDriver);
            p.highest = StdHelper.readInt(fromDriver);
            p.future = StdHelper.readInt(fromDriver);
            p.extraArgs = StdHelper.readString(fromDriver);
            partitions.add(p);
        }
        cookie = StdHelper.readBytes(fromDriver);
        extraMetadata = StdHelper.readInt(fromDriver);
        return partitions;
    }

    /** GET-DATA: returns the bytes; offsets in the frame metadata become the next sourceOffsets. */
    public byte[] data(Partition p) throws Exception {
        sendRequest(2, p.name, p.extraArgs, 0, p.lowest, p.highest);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        long n;
        while ((n = StdHelper.readInt(fromDriver)) > 0) {
            byte[] chunk = fromDriver.readNBytes((int) n);
            data.write(chunk);
        }
        String frameMetadata = StdHelper.readString(fromDriver);
        if (!frameMetadata.isEmpty() && !frameMetadata.equals("[]")) {
            sourceOffsets = frameMetadata;
        }
        return data.toByteArray();
    }

    /**
     * A GET-METADATA (or, given a partition, a GET-DATA) that the program answers by ending with
     * status 1, as on an error: returns what it wrote on stderr, or throws if it did not fail.
     */
    public String failure(Partition data) throws Exception {
        try {
            if (data == null) {
                metadata(0);
            } else {
                data(data);
            }
        } catch (InterruptedException expected) {
            // the program ended without answering
        }
        int status = finish();
        if (status != 1) {
            throw new IllegalStateException("exit status " + status + ": " + stderr());
        }
        return stderr();
    }

    /** Writes raw bytes to the program's stdin (the egressor's config, credentials and file). */
    public void write(byte[] bytes) throws Exception {
        toDriver.write(bytes);
        toDriver.flush();
    }

    /** Closes stdin and returns the exit status. */
    public int finish() throws Exception {
        toDriver.close();
        return process.waitFor();
    }

    public String stderr() throws Exception {
        return Files.readString(stderr.toPath());
    }

    @Override
    public void close() throws Exception {
        process.destroyForcibly().waitFor();
        stderr.delete();
    }

    private static String text(JsonObject script, String key) {
        JsonElement e = script.get(key);
        return e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static void main(String[] args) throws Exception {
        JsonObject script = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        Path outDir = Files.createDirectories(Path.of(args[1]));
        Engine engine;
        if (script.has("egressor")) {
            List<String> egressorArgs = new ArrayList<>(List.of("--target", text(script, "egressor")));
            if (script.has("validate") && script.get("validate").getAsBoolean()) {
                egressorArgs.add("--validate-backup");
            }
            engine = new Engine("com.alnetro.egressor.impl.EgressorDriver", egressorArgs.toArray(new String[0]));
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            StdHelper.outputString(text(script, "config"), in);
            StdHelper.outputString(text(script, "credentials"), in);
            if (script.has("file")) {
                in.write(Files.readAllBytes(Path.of(text(script, "file"))));
            }
            engine.write(in.toByteArray());
        } else {
            engine = extractor(text(script, "extractor"));
            engine.connectionString = text(script, "connectionString");
            engine.config = text(script, "config");
            engine.credentials = text(script, "credentials");
            engine.pipelineJson = text(script, "pipeline");
            engine.cookie = text(script, "cookie").getBytes();
            if (script.has("handle")) {
                engine.handle = text(script, "handle");
            }
            try {
                runSteps(engine, script, outDir);
            } catch (InterruptedException e) {
                System.out.println("the driver ended without answering");
            }
        }
        int status = engine.finish();
        System.out.println("exit status " + status);
        System.out.print(engine.stderr().lines().filter(l -> !l.startsWith("INFO") && !l.startsWith("WARN"))
                .map(l -> "stderr: " + l + "\n").reduce("", String::concat));
        engine.close();
        System.exit(status);
    }

    private static void runSteps(Engine engine, JsonObject script, Path outDir) throws Exception {
        int saved = 0;
        for (JsonElement stepElement : script.getAsJsonArray("steps")) {
            JsonObject step = stepElement.getAsJsonObject();
            if (step.has("syncId")) {
                engine.syncId = step.get("syncId").getAsLong();
            }
            if (step.has("metadata")) {
                engine.metadata(step.get("metadata").getAsInt());
                System.out.println("GET-METADATA " + engine.partitions.size() + " partitions, cookie "
                        + engine.cookie.length + " bytes, extra metadata " + engine.extraMetadata);
                engine.partitions.forEach(p -> System.out.println("  " + p));
            } else {
                String which = text(step, "data");
                List<Partition> targets = which.equals("all") ? engine.partitions : List.of(engine.partitions.get(Integer.parseInt(which)));
                for (Partition p : targets) {
                    byte[] data = engine.data(p);
                    Path file = outDir.resolve((saved++) + "-" + p.name.replaceAll("[^A-Za-z0-9._-]", "_"));
                    Files.write(file, data);
                    System.out.println("GET-DATA " + p.name + ": " + data.length + " bytes saved in " + file
                            + (engine.sourceOffsets.isEmpty() ? "" : ", offsets " + engine.sourceOffsets));
                }
            }
        }
    }
}
