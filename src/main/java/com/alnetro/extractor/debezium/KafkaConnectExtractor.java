/*
 * Runs a Kafka Connect source connector in-process and serves its records as Avro files, with one
 * partition per connector task. The first metadata or data request builds the converters and
 * merges config with credentials. It then starts the connector just long enough to get task
 * configs, and keeps one ManagedTask and one TaskOffsetAccessor per task at the same list index.
 * Each data request polls one task, commits each record and flushes offsets, then streams the
 * batch as Avro through a pipe filled on a single background thread. Failures are routed through
 * exitOnException to ExtractorDriver.
 */
package com.alnetro.extractor.debezium;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.connector.Connector;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.runtime.AbstractHerder;
import org.apache.kafka.connect.runtime.rest.entities.ConfigInfos;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceConnectorContext;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConnectExtractor implements Extractor {
    private static final int DEFAULT_TASK_NUMBER = 4;
    private static final String CONFIG_TASKS_MAX = "tasks.max";

    /**
     * Wraps one connector task, which is created lazily on its first poll. running marks a started
     * instance, and gotData stays true once any poll has returned records.
     */
    class ManagedTask {
        private final Class<? extends Task>  taskClass;
        private final SourceTaskContext taskContext;
        private final Map<String, String> config;
        public boolean running = false;
        public boolean gotData = false;
        private SourceTask task = null;
        public ManagedTask(Class<? extends Task> taskClass, SourceTaskContext taskContext, Map<String, String> conf) {
            this.taskClass = taskClass;
            this.taskContext = taskContext;
            this.config = conf;
        }
        /**
         * Stops any earlier instance and replaces it with a freshly constructed task, which is
         * initialized with the shared task context before being started with this task's config.
         */
        public void initInstance() {
            if (task != null) {
                task.stop();
            }

            try {
                task = (SourceTask) taskClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                exitOnException(new RuntimeException("Failed to instantiate " + taskClass.getName(), e));
            }
            assert task != null;
            task.initialize(taskContext);
            task.start(config);
            running = true;
        }
        public List<SourceRecord> poll() throws InterruptedException {
            if (!running) {
                initInstance();
            }
            // A task may return null when it has no data.
            List<SourceRecord> batch = Objects.requireNonNullElse(task.poll(), List.of());
            if (!batch.isEmpty()) {
                gotData = true;
            }
            return batch;
        }
    }

    /**
     * Per-connector state; tasks and offsetStorageWriters are parallel lists indexed by task id.
     */
    class ConnectorData {
        public List<ManagedTask> tasks;
        public ConnectorOffsetStore offsetStore;
        public List<TaskOffsetAccessor> offsetStorageWriters;
        ConnectorData(List<ManagedTask> tasks, ConnectorOffsetStore os, List<TaskOffsetAccessor> offsetStorageWriters) {
            this.tasks = tasks;
            this.offsetStore = os;
            this.offsetStorageWriters = offsetStorageWriters;
        }
    }

    /**
     * Set by the simulate command; it makes pollRecords keep polling a task until that task has
     * produced data at least once.
     */
    private boolean requireFirstDataBatch = false;
    private JsonConverter valConverter;
    private JsonConverter keyConverter;

    protected static final Logger LOGGER = LoggerFactory.getLogger(KafkaConnectExtractor.class);
    protected Map<String, String> connectorConfig;
    /**
     * With one thread, Avro producers run one at a time in submission order, each on a thread
     * other than the one reading its pipe.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    private final Schema outputAvroSchema = generateRootAvroSchema();
    /**
     * Used in place of converter output that is null.
     */
    private static final byte[] NULL_JSON = "null".getBytes(StandardCharsets.UTF_8);
    private final Map<String, ConnectorData> connectorsData = new HashMap<>();

    // Convert a source record into a row of the output schema (topic, JSON key, JSON value)
    protected GenericRecord generateAvroRecord(Schema s, SourceRecord r) {
        // Both converters have schemas disabled, so topic, key and value become plain JSON text.
        // The key converter is configured as a key converter and the value converter as a value
        // converter. A null key or value (a tombstone) gives no bytes and becomes JSON null.
        String rowText = new String(Objects.requireNonNullElse(this.valConverter.fromConnectData(r.topic(), r.valueSchema(), r.value()), NULL_JSON), StandardCharsets.UTF_8);
        String rowKey = new String(Objects.requireNonNullElse(this.keyConverter.fromConnectData(r.topic(), r.keySchema(), r.key()), NULL_JSON), StandardCharsets.UTF_8);

        GenericRecord avroRecord = new GenericData.Record(s);
        avroRecord.put("topic", r.topic());
        avroRecord.put("id", rowKey);
        avroRecord.put("record", rowText);

        return avroRecord;
    }

    protected String recordValueToString(SourceRecord record) { return String.valueOf(record.value()); }

    // Output schema is a single "change" record with string fields topic, id and record
    private Schema generateRootAvroSchema() {
        ArrayList<Schema.Field> fields = new ArrayList<>();

        fields.add(new Schema.Field("topic", Schema.create(Schema.Type.STRING), null, null));
        fields.add(new Schema.Field("id", Schema.create(Schema.Type.STRING), null, null));
        fields.add(new Schema.Field("record", Schema.create(Schema.Type.STRING), null, null));

        Schema rootSchema = Schema.createRecord("change", null, null, false, fields);

        List<String> keyCols = new ArrayList<>();
        keyCols.add("topic");
        keyCols.add("id");

        // Table hints travel as schema properties: a composite primary key of topic and id, column
        // types declaring id and record as JSON, and empty table options.
        rootSchema.addProp("singlestore_primary_key", keyCols);
        rootSchema.addProp("singlestore_column_types", "`topic` TEXT NOT NULL, `id` JSON NOT NULL, `record` JSON NOT NULL");
        rootSchema.addProp("singlestore_table_options", "");

        return rootSchema;
    }

    /**
     * Stops only tasks that were started. shutdown lets producers already queued finish but
     * accepts no new ones.
     */
    public void close() {
        LOGGER.info("Terminating engine upon request");
        connectorsData.values().forEach(cd -> cd.tasks.stream().filter(t -> t.running).forEach(t -> t.task.stop()));
        executor.shutdown();
    }

    /**
     * Builds one message from the whole cause chain and passes it to ExtractorDriver.exitOnError.
     */
    void exitOnException(Throwable error) {

        LOGGER.error("Exit called with:", error);
        assert error != null;
        StringBuilder messageBuilder = new StringBuilder();
        Throwable cur = error;
        boolean firstPrinted = false;
        while (true) {
            Throwable next = cur.getCause();
            // A ConnectException that wraps a cause adds no text of its own. For example,
            // RuntimeException("A") caused by ConnectException("B"), in turn caused by an
            // exception with no message, gives "A, caused by [<class name of the last>]".
            boolean skipCurrent = (cur instanceof  ConnectException) && (next != null);
            if (!skipCurrent) {
                String msg = cur.getMessage();
                if (msg == null) {
                    msg = cur.getClass().getName();
                }
                if (firstPrinted) {
                    messageBuilder.append(", caused by [").append(msg).append(']');
                } else {
                    messageBuilder.append(msg);
                    firstPrinted = true;
                }
            }
            // Stops at the end of the chain, or at an exception that names itself as its cause,
            // which would otherwise loop forever.
            if (next == null || next == cur) {
                break;
            }
            cur = next;
        }
        ExtractorDriver.exitOnError(messageBuilder.toString());
    }

    /**
     * An empty string counts as an empty object. Each value is read with getAsString, so nested
     * objects or arrays are not accepted as values.
     */
    private void applyFromJson(Map<String, String> currConfig, String jsonStr) {
        JsonElement config = jsonStr.isEmpty() ? new JsonObject() : JsonParser.parseString(jsonStr);
        config.getAsJsonObject().entrySet().forEach(entry ->
            currConfig.put(entry.getKey(), entry.getValue().getAsString())
        );
    }

    private Map<String, String> makeConfig(PartitionInfo bpi) {
        HashMap<String, String> result = new HashMap<>();
        // Credentials are applied second, so a key present in both takes the credentials value.
        applyFromJson(result, bpi.getConfig());
        applyFromJson(result, bpi.getCredentials());

        return result;
    }

    private boolean initialized = false;
    /**
     * Runs once per extractor, using the first PartitionInfo it sees; later calls keep the
     * converters, config and connector built here.
     */
    private void lazyInit(PartitionInfo bpi) {
        if (initialized) {
            return;
        }

        // Quiets INFO-level output from the Connect JSON classes.
        org.apache.log4j.Logger.getLogger("org.apache.kafka.connect.json").setLevel(Level.WARN);

        String sourceOffsets = bpi.getSourceOffsets();

        this.valConverter = new JsonConverter();
        this.keyConverter = new JsonConverter();
        Map<String, String> internalConverterConfig = Collections.singletonMap("schemas.enable", "false");
        // The second argument marks the converter as a key or value converter. Both have schemas
        // disabled, so their output is plain JSON.
        this.valConverter.configure(internalConverterConfig, false);
        this.keyConverter.configure(internalConverterConfig, true);

        this.connectorConfig = makeConfig(bpi);

        // A start with no cookie and no stored offsets counts as the first start, and only that
        // case triggers config validation.
        boolean firstStart = (bpi.getCookie().length == 0) && (sourceOffsets.isEmpty());
        connectorsData.put(bpi.getHandle(), createAndStartConnector(firstStart, bpi.getSourceOffsets()));
        LOGGER.info("Started connector for {}", bpi.getHandle());

        initialized = true;
    }

    /**
     * Any throwable goes to exitOnException; the null return is reached only if that call returns.
     */
    public Iterable<Partition> makeListPartitionsIterator(PartitionInfo bpi) {
        try {
            return handleGetMetadata(bpi);
        } catch (Throwable e) {
            exitOnException(e);
            return null;
        }
    }

    /**
     * Each record is committed to its task and has its offset recorded before onBatchProcessed
     * does the batch-level flush and commit.
     */
    public void handleBatch(String handle, int taskId, List<SourceRecord> records) throws InterruptedException {
        if (records.isEmpty()) {
            LOGGER.debug("BATCH called with no records");
            return;
        }

        LOGGER.info("BATCH called with {} records", records.size());

        for (SourceRecord r : records) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("BATCH {} | {} | {}", r.topic(), recordValueToString(r), r.key());
            }

            onRecordProcessed(handle, taskId, r);
        }

        onBatchProcessed(handle, taskId);
    }

    public Iterable<Partition> handleGetMetadata(PartitionInfo bpi) {
        LOGGER.info("GET-METADATA {} : table : {}, syncId : {}, sourceOffset : {}", bpi.commandId, bpi.getConnectionString(), bpi.m_syncId, bpi.getSourceOffsets());

        lazyInit(bpi);

        printMem();

        // Command 3 sets the wait flag and falls through into the no-op cases 0 and 2. Any other
        // command is reported to ExtractorDriver.exitOnError.
        switch (bpi.commandId) {
            case 3:
                // Simulate: wait until the first batch with data arrives
                LOGGER.info("GET-METADATA SIMULATE waiting for batch...");
                // This is only ever set to true, so it stays on for later data requests.
                // pollRecords still waits only until each task's gotData turns true.
                requireFirstDataBatch = true;
            case 0:
            case 2:
                break;
            default:
                ExtractorDriver.exitOnError("Received unknown protocol command: %d", bpi.commandId);
                break;
        }

        List<Partition> result = new ArrayList<>();

        // One partition per task, named by its index. handleGetData parses the file name back into
        // that index, so partition "2" polls the third task.
        List<ManagedTask> tasks = connectorsData.get(bpi.getHandle()).tasks;
        for (int i = 0; i < tasks.size(); i++) {
            result.add(new Partition(String.valueOf(i),0,1,1));
        }
        for (Partition p : result) {
            LOGGER.info("GET-METADATA return {} {}:{}:{}", p.name, p.lowestAvailableOffset, p.highestAvailableOffset, p.futureAvailableOffset);
        }
        return result;
    }

    private void printMem() {
        if (LOGGER.isDebugEnabled()) {
            long total = Runtime.getRuntime().totalMemory() / 1024;
            long free = Runtime.getRuntime().freeMemory() / 1024;
            long max = Runtime.getRuntime().maxMemory() / 1024;
            long used = total - free;
            LOGGER.debug("MEM KiB used {} free {} total {} max {}", used, free, total, max);
        }
    }

    /**
     * Reports the failure through exitOnException and still rethrows it.
     */
    public InputStream extractFile(PartitionInfo bpi) throws Exception {
        try {
            return handleGetData(bpi);
        } catch (Throwable e) {
            exitOnException(e);
            throw e;
        }
    }

    public InputStream handleGetData(PartitionInfo bpi) throws Exception {
        LOGGER.info("GET-DATA {} s:{} e:{} c:{}.", bpi.getFileName(), bpi.startOffset, bpi.endOffset, bpi.getSourceOffsets());

        printMem();

        lazyInit(bpi);

        int taskId = Integer.parseInt(bpi.getFileName());
        // Readies this task's offset accessor before the poll whose records will update it.
        connectorsData.get(bpi.getHandle()).offsetStorageWriters.get(taskId).prepareBatchProcess();

        List<SourceRecord> ongoingBatch = pollRecords(bpi.getHandle(), taskId, requireFirstDataBatch);
        // Offsets are flushed and the task committed here, before the Avro stream is read.
        handleBatch(bpi.getHandle(), taskId, ongoingBatch);

        LOGGER.info("GET-DATA ongoingBach size {}", ongoingBatch.size());


        // The pipe is connected in the producer's constructor before the producer is queued, so
        // the caller can read as soon as the stream is returned. The producer writes on the
        // executor thread because using both ends of a pipe on one thread can block.
        PipedInputStream is = new PipedInputStream();
        AvroFileProducer producer = new AvroFileProducer(is, ongoingBatch, outputAvroSchema, sr -> generateAvroRecord(outputAvroSchema, sr), () -> {});
        executor.execute(producer);
        return is;
    }

    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) {
        return null;
    }
    /**
     * Maps the file name to a task index the same way handleGetData does.
     */
    public Map<String, String> getFrameMetadata(PartitionInfo pi) {
        int taskId = Integer.parseInt(pi.getFileName());
        return this.connectorsData.get(pi.getHandle()).offsetStorageWriters.get(taskId).getUpdatedOffsets();
    }

    /**
     * Falls back to the loader of Extractor when the current thread has no context loader.
     */
    public static ClassLoader getClassLoader() {
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        if (classloader == null) {
            classloader = Extractor.class.getClassLoader();
        }
        return classloader;
    }

    private Connector instantiateConnector() {
        String connectorClassName = this.connectorConfig.get("connector.class");
        try {
            ClassLoader classLoader = getClassLoader();
            // The connector class is loaded through that loader; on failure the class name goes
            // into the reported message.
            Class<? extends SourceConnector> connectorClass = (Class<? extends SourceConnector>) classLoader.loadClass(connectorClassName);

            return connectorClass.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            exitOnException(new RuntimeException("Unable to instantiate" + connectorClassName, t));
        }
        return null;
    }

    ConnectorData createAndStartConnector(boolean firstStart, String sourceOffsets) {
        LOGGER.info("CONNECTOR firstStart {}", firstStart);

        Connector connector = instantiateConnector();
        assert(connector != null);

        if (firstStart) {
            validateConfig(connector);
        }

        // The connector context and every task context read through this one accessor, while each
        // task also gets its own accessor for writing into the same store.
        ConnectorOffsetStore offsetStore = new ConnectorOffsetStore(sourceOffsets);
        TaskOffsetAccessor offsetReader = offsetStore.getAccessor();

        // raiseError routes connector errors to exitOnException; reconfiguration requests are
        // ignored.
        ConnectorContext context = new SourceConnectorContext() {
            @Override
            public void requestTaskReconfiguration() {}

            @Override
            public void raiseError(Exception e) {
                exitOnException(e);
            }

            @Override
            public OffsetStorageReader offsetStorageReader() {
                return offsetReader;
            }
        };
        connector.initialize(context);
        // The connector is started only to produce the task configs and its task class.
        connector.start(this.connectorConfig);

        int taskNumber = getTaskNumber();

        // taskConfigs may return fewer configs than requested; the list size, not taskNumber, sets
        // the task count.
        List<Map<String, String>> taskConfigs = connector.taskConfigs(taskNumber);
        Class<? extends Task> taskClass = connector.taskClass();

        // Fully stop the connector so that we only leave the configuration and tasks
        connector.stop();

        if (taskConfigs.isEmpty()) {
            ExtractorDriver.exitOnError("Connector failed to create tasks");
        }

        SourceTaskContext taskContext = new SourceTaskContext() {
            @Override
            public Map<String, String> configs() {
                return null;
            }

            @Override
            public OffsetStorageReader offsetStorageReader() {
                return offsetReader;
            }
        };

        List<ManagedTask> connectorTasks = new ArrayList<>();
        List<TaskOffsetAccessor> offsetAccessors = new ArrayList<>();

        // Tasks are created here but not started; each starts on its first poll. A task's index in
        // both lists is its task id.
        for (Map<String, String> taskConfig : taskConfigs) {
            connectorTasks.add(new ManagedTask(taskClass, taskContext, taskConfig));
            offsetAccessors.add(offsetStore.getAccessor());
        }

        return new ConnectorData(connectorTasks, offsetStore, offsetAccessors);
    }

    /**
     * Reads tasks.max from config, else uses 4; a non-numeric value throws NumberFormatException.
     */
    private int getTaskNumber() {

        int result = DEFAULT_TASK_NUMBER;

        String tasksNum = connectorConfig.get(CONFIG_TASKS_MAX);
        if (tasksNum != null) {
            result = Integer.parseInt(tasksNum);
            LOGGER.info("Tasks number from config : {}", result);
        }
        return result;
    }

    private void validateConfig(Connector connector) {
        Config validatedConnectorConfig = connector.validate(connectorConfig);
        // Reuses the Connect runtime's result builder to count errors across all config values.
        ConfigInfos configInfos = AbstractHerder.generateResult(
            "Connector",
            Collections.emptyMap(),
            validatedConnectorConfig.configValues(),
            connector.config().groups()
        );
        if (configInfos.errorCount() > 0) {
            // The error messages of all keys are joined with spaces into one message.
            String errors = configInfos.values().stream()
                .flatMap(v -> v.configValue().errors().stream())
                .collect(Collectors.joining(" "));
            ExtractorDriver.exitOnError("Configuration is not valid. %s", errors);
        }
    }

    /**
     * Polls at least once. With waitFirst, it repeats until the task has ever returned data, then
     * returns the last batch. That batch may be empty when waitFirst is off, or when the task
     * already produced data earlier.
     */
    private List<SourceRecord> pollRecords(String handle, int taskId, boolean waitFirst) {
        try {
            ManagedTask task = connectorsData.get(handle).tasks.get(taskId);
            List<SourceRecord> batch;
            do {
                batch = task.poll();
            } while(waitFirst && !task.gotData);
            return batch;
        } catch (InterruptedException e) {
            exitOnException(e);
            return Collections.emptyList();
        }
    }

    private void onRecordProcessed(String handle, int taskId, SourceRecord record) throws InterruptedException {
        // Null is passed as the record metadata.
        connectorsData.get(handle).tasks.get(taskId).task.commitRecord(record, null);
        connectorsData.get(handle).offsetStorageWriters.get(taskId).updateOffset(record.sourcePartition(), record.sourceOffset());
    }

    private void onBatchProcessed(String handle, int taskId) {
        try {
            ConnectorData cd = connectorsData.get(handle);
            // Offsets go to the shared store before the task's own commit.
            cd.offsetStorageWriters.get(taskId).flushToStore();
            cd.tasks.get(taskId).task.commit();
        } catch (InterruptedException e) {
            exitOnException(e);
        }
    }


    /**
     * Writes one batch as an Avro container file into the pipe that feeds the stream handleGetData
     * returned.
     */
    static class AvroFileProducer implements Runnable {
        private final List<SourceRecord> records;
        private final Schema avroSchema;
        private final OutputStream outputStream;
        private final Function<SourceRecord, GenericRecord> converter;
        private final Runnable onFinish;

        public AvroFileProducer(PipedInputStream is, List<SourceRecord> records, Schema avroSchema, Function<SourceRecord, GenericRecord> converter, Runnable onFinish) throws IOException {
            this.records = records;
            this.avroSchema = avroSchema;
            this.converter = converter;
            this.outputStream = new PipedOutputStream(is);
            this.onFinish = onFinish;
        }

        public void run() {
            // The writer closes at the end of this block, which finishes the file; onFinish runs
            // after the flush.
            try (var avroFileWriter = new DataFileWriter<GenericRecord>(new GenericDatumWriter<>(avroSchema))) {
                avroFileWriter.create(avroSchema, outputStream);
                for (SourceRecord r : records) {
                    GenericRecord avroRecord = converter.apply(r);
                    avroFileWriter.append(avroRecord);
                }
                avroFileWriter.flush();
                onFinish.run();
                LOGGER.info("GET-DATA finished, {} records", records.size());
            } catch (Exception e) {
                ExtractorDriver.exitOnException("Avro producer failed", e);
            }
        }
    }
}
