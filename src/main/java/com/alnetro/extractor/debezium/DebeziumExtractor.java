/*
 * Runs a Debezium source connector inside this process and serves its change events to a host
 * pipeline through a metadata-then-data protocol. handleGetMetadata starts the connector on its
 * first call, restoring state from the request cookie. It then polls one batch through
 * handleBatch, advances an offset counter and advertises a new cookie. handleGetData streams the
 * held batch as an Avro file through a pipe that AvroFileProducer fills on a single worker thread.
 * Offsets and Debezium's serialized offset store move from "next" to "committed" in commitOffsets,
 * which requires the request cookie to match the advertised one; sync signals, echoed back through
 * the signal topic, tell the host to keep waiting while a sync or snapshot is pending.
 */
package com.alnetro.extractor.debezium;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.StdHelper;
import com.mongodb.MongoCommandException;

import io.debezium.DebeziumException;
import io.debezium.config.CommonConnectorConfig;
import io.debezium.config.Configuration;
import io.debezium.config.EnumeratedValue;
import io.debezium.config.Field;
import io.debezium.config.Instantiator;
import io.debezium.embedded.EmbeddedEngineConfig;
import io.debezium.heartbeat.Heartbeat;
import io.debezium.pipeline.signal.actions.AbstractSnapshotSignal;
import io.debezium.relational.RelationalDatabaseConnectorConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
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

/**
 * Subclasses supply database-specific config, record filtering, signal delivery, extra cookie
 * bytes and Avro conversion; this class owns the connector lifecycle, offsets, cookies and sync
 * tracking.
 */
public abstract class DebeziumExtractor implements Extractor {
    protected static final Logger LOGGER = LoggerFactory.getLogger(DebeziumExtractor.class);
    /**
     * Used when a commit arrives while the previous batch was never fully written, and when data
     * is requested on a fresh start without a cookie.
     */
    private static final String ERR_DATA_INCONSISTENT = "Possible data inconsistency due to uncommited pipeline cookie. Please recreate pipeline and clear destination table.";

    public static final String CONFIG_SNAPSHOT_MODE = "snapshot.mode";

    /**
     * Written first in every cookie; setStateFromCookie asserts it matches, and that assert runs
     * only with assertions enabled.
     */
    private static final int COOKIE_VERSION = 0;

    // Marks the signal table entry in the cookie
    private static final String SIGNAL_TABLE_MARKER = "$SIGNAL$:";

    // Control signal used internally for synchronization
    protected static final String SYNC_SIGNAL_TYPE = "singlestore-sync";
    protected static final String SIGNAL_FIELD_SYNC_ID = "sync-id";
    protected static final String SIGNAL_FIELD_TABLE = "table";

    protected static final String SIGNAL_FIELD_TYPE = "type";
    protected static final String SIGNAL_FIELD_DATA_COLLECTIONS = "data-collections";

    /**
     * Static, so it is shared by all instances. setStateFromCookie leaves it pointing at the
     * Debezium state bytes of a parsed cookie; waitExtractorReady treats null as a first start,
     * and recoverFromCookie asserts it is still null.
     */
    public static ByteArrayInputStream initialRestartLSNStream = null;

    private DebeziumEventListener eventListener;
    protected Configuration debeziumConfig;
    /**
     * One thread, so at most one AvroFileProducer writes at a time; it is shut down in close.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);

    private String signalTable;

    protected String ingestTable;
    protected String ingestTopicName;
    protected String signalTopicName;

    /**
     * Built once from the first record handleBatch keeps, then reused for every later batch and
     * handed to each producer.
     */
    private volatile Schema avroSchema = null;

    long committedOffset = 0;  // records for the host pipeline
    byte[] committedDebeziumState = null;  // in-memory equivalent of Debezium's offset storage
    long nextOffset = 0;  // next value for the host pipeline
    byte[] nextDebeziumState = null;
    /**
     * The last cookie handed to the host by getCookie; commitOffsets requires the next request's
     * cookie to equal it byte for byte.
     */
    byte[] advertisedCookie = null;
    /**
     * Set by a "*" request or by command 2; nothing here sets it back to false.
     */
    private boolean allowFakeData = false;
    /**
     * True when the user asked for snapshot.mode "incremental"; the connector then gets the
     * subclass substitution, and a snapshot signal is sent on first start.
     */
    private boolean incrementalSnapshot = false;

    SyncState syncState = new SyncState();

    /**
     * Becomes true after the first handleBatch that returns any record; waitFirstDataBatch polls
     * until then.
     */
    private boolean firstDataBatch = false;
    /**
     * Starts true, goes false when GET-METADATA holds a non-empty batch, and goes back to true
     * only after a producer has written that batch completely.
     */
    private AtomicBoolean batchSent = new AtomicBoolean(true);

    private SerializableMemoryOffsetBackingStore offsetStore = null;
    private SourceTask connectorTask = null;

    /**
     * Copy of syncState.isAwaiting taken on each GET-METADATA call.
     */
    private boolean ongoingSync = false;
    /**
     * Latched once a sync and a snapshot overlap; from then on getExtraMetadata counts any running
     * snapshot as an ongoing sync.
     */
    private boolean syncDuringSnapshot = false;
    /**
     * Result of the latest handleBatch; null until the first batch is fetched.
     */
    private List<SourceRecord> ongoingBatch = null;
    /**
     * Records polled while waiting for the connector to become ready; the first getRecords call
     * returns them instead of polling.
     */
    private List<SourceRecord> initialBatch = new ArrayList<>();

    /**
     * Tracks the sync id the client last asked for and whether its signal has come back through
     * the stream. Example: a request with id 42 sends a signal and sets awaiting; reading back a
     * sync signal with id "42" for the ingest table clears it; further requests with 42 send
     * nothing.
     */
    class SyncState {
        private static final long EMPTY_SYNC_ID = 0;

        private long currentSyncId = 0;
        private boolean awaitingSync = false;

        public void onSyncSignalAck(String signalId) {
            // A non-numeric id throws here; handleSignal catches and logs it.
            var syncId = Long.parseLong(signalId);
            LOGGER.debug("SYNC ack {}", signalId);
            // An ack for an older id does not match, so a late echo cannot end a newer sync.
            if (currentSyncId == syncId) {
                LOGGER.info("SYNC awaiting = false");
                awaitingSync = false;
            }
        }

        public void onClientRequest(long syncId) throws Exception {
            // Only a change of id acts. Changing to EMPTY_SYNC_ID records the new id without
            // sending a signal and without touching awaitingSync.
            if (currentSyncId != syncId) {
                LOGGER.info("SYNC update state, old: {} new: {}", currentSyncId, syncId);
                currentSyncId = syncId;
                if (syncId != EMPTY_SYNC_ID) {
                    sendSyncSignal(String.valueOf(syncId), ingestTable);
                    LOGGER.info("SYNC awaiting = true");
                    awaitingSync = true;
                }
            }
        }

        public boolean isAwaiting() {
            return awaitingSync;
        }

        @Override
        public String toString() {
            // Prints only the awaiting flag.
            return String.valueOf(awaitingSync);
        }
    }

    /**
     * Produces the offset store's serialized content followed by the subclass's extra bytes; this
     * becomes the tail of the next cookie.
     */
    byte[] generateDebeziumStateBytes() throws IOException {
        var stream = new ByteArrayOutputStream();
        offsetStore.serialize(stream);
        serializeAdditionalCookieData(stream);
        return stream.toByteArray();
    }

    /**
     * Cookie layout: version int, offset int, three reserved ints, then strings ending with an
     * empty one, then Debezium state bytes up to the end. The first string fills ingestTable if it
     * is unset, and a string starting with the marker gives the signal table.
     */
    public void setStateFromCookie(byte[] cookie) throws Exception {
        var cookieStream = new ByteArrayInputStream(cookie);
        assert (cookieStream.available() > 0);
        var cookieVersion = StdHelper.readInt(cookieStream);
        assert cookieVersion == COOKIE_VERSION;
        // The cookie stores the offset that was next when it was made; restoring it as both
        // committed and next leaves nothing pending.
        committedOffset = StdHelper.readInt(cookieStream);
        nextOffset = committedOffset;
        StdHelper.readInt(cookieStream);  // future 1
        StdHelper.readInt(cookieStream);  // future 2
        StdHelper.readInt(cookieStream);  // future 3
        while (true) {
            var tableName = StdHelper.readString(cookieStream);
            if (tableName.isEmpty()) {
                break;
            }
            if (ingestTable == null) {
                ingestTable = tableName;
            } else if (signalTable == null && tableName.startsWith(SIGNAL_TABLE_MARKER)) {
                signalTable = tableName.substring(SIGNAL_TABLE_MARKER.length());
            }
        }

        // The stream is left at the first state byte, and setting it makes waitExtractorReady
        // treat this run as a restart.
        initialRestartLSNStream = cookieStream;
        // Takes every byte not yet read: a 100-byte cookie with 60 bytes unread yields bytes 40
        // through 99.
        committedDebeziumState = Arrays.copyOfRange(cookie, cookie.length - initialRestartLSNStream.available(), cookie.length);
        nextDebeziumState = committedDebeziumState;
        LOGGER.info("INITIAL-COOKIE o:dbz {}:{}, table {}, signal {}", committedOffset, Arrays.hashCode(committedDebeziumState), ingestTable, signalTable);
    }

    /**
     * With committed 5 and next 6, requests 5..6 and 5..5 pass, while 4..6 and 5..7 fail.
     */
    public boolean checkRequestedOffsets(final PartitionInfo pi) {
        return pi.startOffset == committedOffset && pi.endOffset <= nextOffset;
    }

    /**
     * Called for command 0. It exits if the request cookie differs from the advertised one,
     * returns false when neither offset nor state moved, and otherwise promotes next to committed
     * and returns true so the caller writes a new cookie.
     */
    public boolean commitOffsets(final PartitionInfo pi) {
        if (!Arrays.equals(pi.getCookie(), advertisedCookie)) {
            ExtractorDriver.exitOnError("Request cookie doesn't match last advertised state. Possible reason: transaction failure in metadata table");
        }
        if (nextOffset == committedOffset && Arrays.equals(committedDebeziumState, nextDebeziumState)) {
            return false;
        }
        committedOffset = nextOffset;
        committedDebeziumState = nextDebeziumState;

        // If we can commit new offset, then previous batch must have been already sent
        if (!batchSent.get()) {
            ExtractorDriver.exitOnError(ERR_DATA_INCONSISTENT);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GET-METADATA commit offset {} dbz hash {}", committedOffset, Arrays.hashCode(committedDebeziumState));
        }
        return true;
    }

    /**
     * Returns an empty cookie until some Debezium state is committed. The header carries
     * nextOffset while the tail carries the committed state, matching what setStateFromCookie
     * reads back.
     */
    private byte[] generateCookie() throws Exception {
        if (committedDebeziumState == null) {
            return new byte[0];
        }

        var stream = new ByteArrayOutputStream();
        StdHelper.outputInt(COOKIE_VERSION, stream);
        StdHelper.outputInt(nextOffset, stream);
        StdHelper.outputInt(0, stream);  // future 1
        StdHelper.outputInt(0, stream);  // future 2
        StdHelper.outputInt(0, stream);  // future 3
        StdHelper.outputString(ingestTable, stream); // for inferring
        StdHelper.outputString(SIGNAL_TABLE_MARKER + signalTable, stream);
        StdHelper.outputString("", stream); // table list terminator

        // Written without a length prefix; readers take everything after the empty-string
        // terminator.
        stream.write(committedDebeziumState, 0, committedDebeziumState.length);
        var out = stream.toByteArray();

        LOGGER.info("COOKIE generated o:dbz {}:{}, cookie hash {}", nextOffset, Arrays.hashCode(committedDebeziumState), Arrays.hashCode(out));

        return out;
    }

    /**
     * An empty cookie means a fresh pipeline, so the table comes from the request; otherwise
     * offsets, table names and state are restored from the cookie.
     */
    private void recoverFromCookie(final PartitionInfo bpi) throws Exception {
        assert initialRestartLSNStream == null;
        LOGGER.info("INITIAL-COOKIE cookie hash {}", Arrays.hashCode(bpi.getCookie()));
        // Setting this to the incoming cookie lets the first command 0 match it in commitOffsets.
        advertisedCookie = bpi.getCookie();

        if (bpi.getCookie().length == 0) {
            ingestTable = bpi.getConnectionString(); // no cookie: table taken from the request
            return;
        }
        setStateFromCookie(bpi.getCookie());
    }

    protected abstract void addConnectorConfig(Configuration.Builder builder, PartitionInfo bpi, Configuration userConf);

    /**
     * Returning true keeps a record out of the data batch; its offset is still committed in
     * handleBatch.
     */
    protected abstract boolean isIgnored(SourceRecord r);

    /**
     * Value written to snapshot.mode when the user asks for "incremental".
     */
    protected abstract String getIncrementalSnapshotSubstitution();

    /**
     * Blocks until the event listener has published its table list.
     */
    protected List<String> getKnownTables() throws InterruptedException {
        eventListener.waitKnownTableList();
        return eventListener.getKnownTables();
    }

    ///// signal / avro api

    protected abstract GenericRecord generateAvroRecord(Schema s, SourceRecord r);

    /**
     * Called once, with the first record handleBatch keeps.
     */
    protected abstract Schema generateAvroSchema(SourceRecord firstRecord);

    /**
     * Schema for the record-less Avro files sent as fake data.
     */
    protected abstract Schema generateInferOnlyAvroSchema(final String tableName) throws InterruptedException;

    protected abstract void sendSignal(final String kind, final Map<String, Object> params) throws Exception;

    /**
     * Hook run in lazyInit after topic names are set and before the connector starts; it does
     * nothing by default.
     */
    protected void prepareSignalTable() throws Exception {}

    /**
     * The signal carries both id and table, and handleSignal checks both when it reads the signal
     * back from the stream.
     */
    protected void sendSyncSignal(String syncId, String collectionId) throws Exception {
        LOGGER.info("Sending sync signal {} for {}", syncId, collectionId);
        sendSignal(SYNC_SIGNAL_TYPE, Map.of(
                SIGNAL_FIELD_SYNC_ID, syncId, SIGNAL_FIELD_TABLE, collectionId));
    }

    ///// end signal / avro api

    protected abstract void serializeAdditionalCookieData(final ByteArrayOutputStream s);

    /**
     * Requests an incremental snapshot whose only data collection is ingestTable.
     */
    protected void sendSnapshotSignal(String table) throws Exception {
        LOGGER.info("Sending snapshot signal for {}", table);
        sendSignal("execute-snapshot", Map.of(SIGNAL_FIELD_DATA_COLLECTIONS, List.of(ingestTable),
                SIGNAL_FIELD_TYPE, AbstractSnapshotSignal.SnapshotType.INCREMENTAL.name()));
    }

    /**
     * The task and offset store are stopped only if the connector was started; executor shutdown
     * does not interrupt a producer that is already running.
     */
    @Override
    public void close() {
        LOGGER.info("Terminating engine upon request");
        if (connectorTask != null) {
            connectorTask.stop();
            offsetStore.stop();
        }
        executor.shutdown();
    }

    /**
     * Joins the cause chain into one message. Example: a ConnectException wrapping an exception
     * with message "timeout", which wraps one with message "reset", gives "timeout, caused by
     * [reset]".
     */
    void exitOnException(Throwable error) {
        LOGGER.error("Exit called with:", error);
        assert error != null;

        StringBuilder messageBuilder = new StringBuilder();
        Throwable cur = error, next;
        boolean firstPrinted = false;
        while (true) {
            boolean skipCurrent = false;
            next = cur.getCause();
            // Wrapping exceptions that only repeat their cause are skipped
            // (only if cause information is present)
            if (cur instanceof ConnectException && next != null) {
                skipCurrent = true;
            } else if (cur instanceof DebeziumException && next != null && cur.getMessage().startsWith(next.getClass().getName())) {
                skipCurrent = true;
            }
            if (!skipCurrent) {
                var msg = cur.getMessage();
                if (msg == null) {
                    msg = cur.getClass().getName();
                }
                // Mongodb command exception can be huge json blob, throwing it away
                final String FULL_RESPONSE_MARKER = ". The full response is";
                // Example: "Command failed. The full response is {...}" is cut to "Command
                // failed".
                if (cur instanceof MongoCommandException && msg.contains(FULL_RESPONSE_MARKER)) {
                    msg = msg.substring(0, msg.indexOf(FULL_RESPONSE_MARKER));
                }
                if (firstPrinted) {
                    messageBuilder.append(", caused by [").append(msg).append(']');
                } else {
                    messageBuilder.append(msg);
                    firstPrinted = true;
                }
            }
            //sometimes cur.getCause() returns self-reference cycle instead of null
            if (next == null || next == cur) {
                break;
            }
            cur = next;
        }

        ExtractorDriver.exitOnError(messageBuilder.toString());
    }

    /**
     * Each top-level JSON key becomes one config entry, its value taken as a string; an empty
     * string adds nothing. The baseline is not yet set here, so no key is refused.
     */
    private void applyFromJson(
            final ExtractorConfigBuilder builder,
            final String jsonStr) {
        final var config = jsonStr.isEmpty() ? new JsonObject() : JsonParser.parseString(jsonStr);
        config.getAsJsonObject().entrySet().forEach(e -> builder.with(e.getKey(), e.getValue().getAsString()));
    }

    /**
     * Quoting makes the name match literally, so the dot in "db.t" is not a wildcard; dropping the
     * other include and exclude lists leaves the include list as the only filter.
     */
    protected void setCollectionLists(Configuration.Builder builder, final PartitionInfo pi) {
        var targetColl = pi.getConnectionString();
        if (targetColl.equals("*")) {
            // Client requesting change events for all collections
            return;
        }

        targetColl = Pattern.quote(targetColl);
        logConfigSet(RelationalDatabaseConnectorConfig.TABLE_INCLUDE_LIST, targetColl);
        builder.with(RelationalDatabaseConnectorConfig.TABLE_INCLUDE_LIST, targetColl)
                .without(RelationalDatabaseConnectorConfig.TABLE_EXCLUDE_LIST.name())
                .without(RelationalDatabaseConnectorConfig.DATABASE_INCLUDE_LIST.name())
                .without(RelationalDatabaseConnectorConfig.DATABASE_EXCLUDE_LIST.name());
    }

    // Builder which prohibits config keys registered in "emitErrorWhenAlreadySet()" call
    static class ExtractorConfigBuilder extends Configuration.Builder {

        /**
         * Snapshot of the builder taken by emitErrorWhenAlreadySet; null until then, so no key is
         * refused before that call.
         */
        private Configuration baseline = null;

        // Default values from protocol should not be overrided, generating error message on attempt
        public Configuration.Builder emitErrorWhenAlreadySet() {
            // Later with() calls exit for any key already in this snapshot, which holds the user's
            // entries and everything set earlier in makeConfig.
            baseline = build();
            return this;
        }

        private void checkBaseline(String key) {
            if (baseline != null && baseline.hasKey(key)) {
                ExtractorDriver.exitOnError("Config entry not allowed: %s", key);
            }
        }

        @Override
        public Configuration.Builder with(String key, Object value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, EnumeratedValue value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, int value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, float value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, double value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, long value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, boolean value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, Class<?> value) {
            checkBaseline(key);
            return super.with(key, value);
        }

        @Override
        public Configuration.Builder with(String key, String value) {
            checkBaseline(key);
            return super.with(key, value);
        }
    }

    protected void logConfigSet(final Field key, final String value) {
        LOGGER.info("CONFIG set {} = {}", key.name(), value);
    }

    /**
     * Empty by default, which turns off the whitelist check; a subclass that returns fields limits
     * user keys to them.
     */
    protected Field.Set connectorConfigFields() {
        return Field.setOf();
    }

    /**
     * Every key of the user config not named in the whitelist is gathered, and all of them are
     * reported in one exit.
     */
    private void checkProhibitedParams(final Configuration conf) {
        var whiteList = connectorConfigFields().allFieldNames();
        if (whiteList.isEmpty()) {
            return;
        }
        Set<String> badParams = conf.keys().stream().filter(s -> !whiteList.contains(s)).collect(Collectors.toSet());
        if (!badParams.isEmpty()) {
            ExtractorDriver.exitOnError("Config entries not allowed: %s", String.join(",", badParams));
        }
    }

    /**
     * Order matters: user entries are applied first, then snapshot mode, signal collection and
     * table lists, then the baseline is taken, so the fixed defaults and subclass settings that
     * follow exit if the user already set them.
     */
    private Configuration makeConfig(final PartitionInfo bpi) {
        final var builder = new ExtractorConfigBuilder();
        applyFromJson(builder, bpi.getConfig());
        applyFromJson(builder, bpi.getCredentials());
        var userConf = builder.build();

        checkProhibitedParams(userConf);

        // Alter snapshot mode
        if (bpi.commandId == 2) {
            LOGGER.info("Setting to initial snapshot due to CMD_METADATA_INFER");
            incrementalSnapshot = false;
            builder.with(CONFIG_SNAPSHOT_MODE, "initial");
        } else if (userConf.getString(CONFIG_SNAPSHOT_MODE, "")
                .equals("incremental")) {
            incrementalSnapshot = true;
            builder.with(CONFIG_SNAPSHOT_MODE, getIncrementalSnapshotSubstitution());
        }

        setSignalCollection(bpi, builder, userConf);
        setCollectionLists(builder, bpi);

        // Every extractor sets default values here, but errors out when they were set by user already.
        builder.emitErrorWhenAlreadySet()
                .with(CommonConnectorConfig.NOTIFICATION_ENABLED_CHANNELS, "s2listener,log")
                .with(CommonConnectorConfig.TOMBSTONES_ON_DELETE, false)
                .with(CommonConnectorConfig.TOPIC_PREFIX, "singlestore")
                .with(CommonConnectorConfig.SIGNAL_POLL_INTERVAL_MS, 250)
                .with("errors.max.retries", 0).withDefault(CommonConnectorConfig.MAX_BATCH_SIZE, 4096)
                .withDefault(CommonConnectorConfig.POLL_INTERVAL_MS, 500)
                .withDefault(Heartbeat.HEARTBEAT_INTERVAL, 10000);
        addConnectorConfig(builder, bpi, userConf);
        return builder.build();
    }

    /**
     * A signal table from the cookie wins over the user setting, which wins over
     * "singlestore.signals_" plus the handle; handle 7 gives "singlestore.signals_7".
     */
    private void setSignalCollection(PartitionInfo bpi, Configuration.Builder builder, Configuration userConfig) {
        String decision;
        if (signalTable != null) {
            // From cookie on start
            decision = signalTable;
        } else {
            // User-specified or default
            String userSpecified = userConfig.getString(CommonConnectorConfig.SIGNAL_DATA_COLLECTION);
            decision = Objects.requireNonNullElseGet(userSpecified,
                    () -> "singlestore.signals_" + bpi.getHandle());
        }
        logConfigSet(CommonConnectorConfig.SIGNAL_DATA_COLLECTION, decision);
        builder.with(CommonConnectorConfig.SIGNAL_DATA_COLLECTION, decision);
    }

    /**
     * Runs only while no task exists. The cookie is read before makeConfig because
     * setSignalCollection uses the signal table it restores, and topic names need both table names
     * before any batch is routed.
     */
    private void lazyInit(final PartitionInfo bpi) throws Exception {
        if (connectorTask == null) {
            org.apache.log4j.Logger.getLogger("io.debezium.connector.base.ChangeEventQueue").setLevel(Level.WARN);
            org.apache.log4j.Logger.getLogger("org.apache.kafka.connect.json").setLevel(Level.WARN);
            recoverFromCookie(bpi);
            debeziumConfig = makeConfig(bpi);

            // Read back from the final config so topic routing, "*" filtering and the next cookie
            // all use the resolved name.
            signalTable = debeziumConfig.getString(CommonConnectorConfig.SIGNAL_DATA_COLLECTION);

            // The "singlestore." prefix matches the TOPIC_PREFIX set in makeConfig. handleBatch
            // routes records by comparing their topic against these names, named as Debezium's
            // default topic naming strategy names them: characters a topic can't hold become '_'.
            signalTopicName = ("singlestore." + signalTable).replaceAll("[^a-zA-Z0-9._-]", "_");
            // Example: ingest table "db.my table" gives topic "singlestore.db.my_table".
            ingestTopicName = ("singlestore." + ingestTable).replaceAll("[^a-zA-Z0-9._-]", "_");

            prepareSignalTable();

            // An empty cookie marks a first start, and only then is the config validated.
            createAndStartConnector(bpi.getCookie().length == 0);

            eventListener = DebeziumEventListener.getInstance();
            waitExtractorReady();
        }
    }

    /**
     * Polls until the predicate holds, keeping every polled record so nothing read before
     * readiness is lost.
     */
    private void waitAndCollect(BooleanSupplier predicate, List<SourceRecord> collector) {
        while (!predicate.getAsBoolean()) {
            var records = pollRecords();
            if (!records.isEmpty()) {
                collector.addAll(records);
            }
        }
    }

    /**
     * First start is judged by whether a cookie was parsed. The initial sync uses the epoch second
     * as its id and bypasses syncState, so its ack matches no requested id and leaves awaitingSync
     * unchanged.
     */
    private void waitExtractorReady() throws Exception {
        LOGGER.info("Waiting for extractor to be ready...");
        waitAndCollect(() -> eventListener.readyToSendSignal.get(), initialBatch);

        assert debeziumConfig != null;
        final boolean firstStart = initialRestartLSNStream == null;
        if (incrementalSnapshot && firstStart) {
            sendSnapshotSignal(ingestTable);
        }
        // Mandatory initial synchronization
        sendSyncSignal(Long.toString(Instant.now().getEpochSecond()), ingestTable);
    }

    /**
     * Any throwable from handleGetMetadata goes to exitOnException.
     */
    @Override
    public Iterable<Partition> makeListPartitionsIterator(final PartitionInfo bpi) {
        try {
            return handleGetMetadata(bpi);
        } catch (Throwable e) {
            exitOnException(e);
        }
        return null;
    }

    /**
     * Returns 2 while an initial (non-incremental) snapshot or a sync is running, and 0 otherwise;
     * a running incremental snapshot with no sync gives 0.
     */
    @Override
    public Optional<Long> getExtraMetadata() {
        final boolean snapshotRunning = eventListener.snapshotRunning.get();
        final boolean initialSnapRunning = !incrementalSnapshot && snapshotRunning;
        final boolean syncRunning = ongoingSync || (syncDuringSnapshot && snapshotRunning);
        final boolean doNotKill = initialSnapRunning || syncRunning;
        return Optional.of(doNotKill ? 2L : 0L);
    }

    /**
     * In fake-data mode any discovered table is accepted; otherwise only an exact match with
     * ingestTable.
     */
    private void checkCorrectTable(String tableName) throws InterruptedException {
        // Instead of reinventing regex matching in java, just checking known values
        final var tables = getKnownTables();
        final boolean good = allowFakeData ? tables.contains(tableName) : tableName.equals(ingestTable);
        if (!good) {
            LOGGER.debug("allowFakeData: {}, ingestTable: {}, knownTables: {}",
                    allowFakeData, ingestTable, tables);
            ExtractorDriver.exitOnError("Request for wrong table: %s", tableName);
        }
    }

    /**
     * Used only for debug logging of batch records.
     */
    protected String recordValueToString(final SourceRecord r) {
        return r.value().toString();
    }

    /**
     * Receives signal-topic records other than deletes.
     */
    protected abstract void handleSignal(final Struct v);

    /**
     * Routes each record: signal-topic rows go to handleSignal unless they are deletes, other
     * topics are warned about, subclass-ignored rows are dropped, and the rest are kept. Every
     * routed record's offset is committed, so the saved state moves past dropped records too; an
     * empty input returns early without touching state.
     */
    public List<SourceRecord> handleBatch(final List<SourceRecord> records) throws IOException, InterruptedException {
        if (records.isEmpty()) {
            LOGGER.debug("BATCH called with no records");
            return Collections.emptyList();
        } else {
            LOGGER.info("BATCH called with {} records", records.size());
        }

        var res = new ArrayList<SourceRecord>();

        for (final var r : records) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("BATCH {} | {} | {}", r.topic(), recordValueToString(r), r.key());
            }
            final var v = (Struct) r.value();
            if (signalTopicName.equals(r.topic())) {
                // Only the first character of "op" is checked; deletes on the signal table carry
                // no signal to act on.
                if (v.getString("op").charAt(0) == 'd') {
                    LOGGER.debug("BATCH IGNORE signal op");
                } else {
                    LOGGER.debug("BATCH SIGNAL {}", v);
                    handleSignal(v);
                }
            } else if (!ingestTopicName.equals(r.topic())) {
                LOGGER.warn("BATCH IGNORE unexpected topic: expected {}, got {}", ingestTopicName, r.topic());
            } else if (isIgnored(r)) {
                LOGGER.debug("BATCH IGNORE DB-specific");
            } else {
                // Only the first kept record shapes the schema; later records are converted with
                // it.
                if (avroSchema == null) {
                    avroSchema = generateAvroSchema(r);
                }

                res.add(r);
            }

            onRecordProcessed(r);
        }

        onBatchProcessed();

        // Captured after onBatchProcessed flushed the offsets, so it covers every record in this
        // batch.
        nextDebeziumState = generateDebeziumStateBytes();
        LOGGER.info("BATCH collected {} records, new dbz hash: {}", res.size(), Arrays.hashCode(nextDebeziumState));

        if (!res.isEmpty()) {
            firstDataBatch = true;
        }

        return res;
    }

    /**
     * The payload supplier is read only for sync signals. A missing field makes get return null,
     * and that exception, like a parse error, is logged rather than fatal.
     */
    protected void handleSignal(String type, Supplier<String> data) {
        if (type.equals(SYNC_SIGNAL_TYPE)) {
            try {
                final var parsed = JsonParser.parseString(data.get()).getAsJsonObject();
                final var table = parsed.get(SIGNAL_FIELD_TABLE).getAsString();
                final var syncId = parsed.get(SIGNAL_FIELD_SYNC_ID).getAsString();
                if (table.equals(ingestTable)) {
                    syncState.onSyncSignalAck(syncId);
                } else {
                    LOGGER.warn("Sync signal for wrong table: {}", table);
                }
            } catch (Exception e) {
                LOGGER.warn("Unexpected data in signal {}: {}", type, e.getMessage());
            }
        } else {
            LOGGER.warn("Unknown signal: {}", type);
        }
    }

    /**
     * Starts the connector if needed, answers "*" with every discovered table, checks the table,
     * runs the command, updates sync state, fetches a batch, then returns one partition and
     * refreshes the cookie when anything advanced.
     */
    public Iterable<Partition> handleGetMetadata(final PartitionInfo bpi) throws Exception {
        LOGGER.info("GET-METADATA {}: table:{}, syncId:{}",
                bpi.commandId, bpi.getConnectionString(), bpi.m_syncId);
        lazyInit(bpi);
        printMem();
        var result = new ArrayList<Partition>();
        // Get table name from config for the basic sanity check
        String tableName = bpi.getConnectionString();
        boolean generateNewCookie = false;
        boolean batchFetched = false;

        // Each table gets offsets 0 to 1 so the host calls extractFile for it; the signal database
        // is skipped.
        if (tableName.equals("*")) {
            // Fake data will be generated for all discovered tables
            allowFakeData = true;
            // Exclude signals database, we don't need these changes.
            final var signalDb = signalTable.substring(0, signalTable.indexOf('.') + 1);
            for (String t : getKnownTables()) {
                if (t.startsWith(signalDb)) {
                    continue;
                }
                LOGGER.info("GET-METADATA return {}", t);
                result.add(new Partition(t, 0, 1)); // arbitrary data just to make extractFile getting called
            }
            return result;
        }

        checkCorrectTable(tableName);

        switch (bpi.commandId) {
            // Command 0 commits the previously advertised range.
            case 0 -> {
                generateNewCookie = commitOffsets(bpi);
            }
            // Command 2 only allows fake data, for a table the connector has discovered.
            case 2 -> {
                // Table must be among discovered ones; fake data is then given out for inference
                if (!getKnownTables().contains(tableName)) {
                    ExtractorDriver.exitOnError(tableName + " not found in discovered table list");
                }
                allowFakeData = true;
                LOGGER.info("GET-METADATA infer-only data allowed");
            }
            case 3 -> {
                LOGGER.info("GET-METADATA waiting for batch...");
                // True only if no data had arrived yet, so the batch the wait ends on is used and
                // not replaced by a fresh poll below.
                batchFetched = !firstDataBatch;
                waitFirstDataBatch();
            }
            default -> {
                ExtractorDriver.exitOnError("Received unknown protocol command: %d", bpi.commandId);
            }
        }

        // If user requested sync, update state and send signal if needed
        syncState.onClientRequest(bpi.m_syncId);
        ongoingSync = syncState.isAwaiting();

        // Every GET-METADATA call fetches a batch, possibly empty; after command 3 it is the
        // batch the wait ended on
        if (!batchFetched) {
            var batch = getRecords();
            ongoingBatch = handleBatch(batch);
        }

        // A non-empty batch must be streamed before the next commit.
        if (!ongoingBatch.isEmpty()) {
            batchSent.set(false);
        }

        // Fake data counts as pending, so its range advances like real data.
        final boolean dataPending = !ongoingBatch.isEmpty() || allowFakeData;
        final boolean ongoingSnapshot = eventListener.snapshotRunning.get();
        if (ongoingSync && ongoingSnapshot) {
            syncDuringSnapshot = true;
        }
        LOGGER.debug("GET-METADATA state sync {} snapshot {} data {}", ongoingSync, ongoingSnapshot, dataPending);

        // Example: committed 5 with a non-empty batch and an awaited sync gives start 5, end 6,
        // future 7, and next becomes 6; an empty batch with no sync or snapshot gives 5, 5, 5.
        var startOffset = committedOffset;
        var endOffset = startOffset;
        if (dataPending) {
            endOffset++;
            nextOffset = endOffset;
            generateNewCookie = true;
        }
        var futureOffset = endOffset;
        final boolean moreInFuture = ongoingSync || ongoingSnapshot;
        if (moreInFuture) {
            // Dummy endOffset & futureOffset signal about waiting snapshot or sync in future
            futureOffset++;
        }
        result.add(new Partition(tableName, startOffset, endOffset, futureOffset));
        for (final var p : result) {
            LOGGER.info("GET-METADATA return {} {}:{}:{}", p.name, p.lowestAvailableOffset, p.highestAvailableOffset, p.futureAvailableOffset);
        }

        // A new cookie is made when a commit happened or data is pending; otherwise the previous
        // cookie stays advertised.
        if (generateNewCookie) {
            advertisedCookie = generateCookie();
        }

        return result;
    }

    private void printMem() {
        if (LOGGER.isDebugEnabled()) {
            long total = Runtime.getRuntime().totalMemory() / 1024L;
            long free = Runtime.getRuntime().freeMemory() / 1024L;
            long max = Runtime.getRuntime().maxMemory() / 1024L;
            long used = total - free;
            LOGGER.debug("MEM KiB used {} free {} total {} max {}", used, free, total, max);
        }
    }

    /**
     * Returns the cookie from the latest GET-METADATA, or the request cookie if none was made
     * since start.
     */
    @Override
    public byte[] getCookie() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("GET-COOKIE cookie hash {}", Arrays.hashCode(advertisedCookie));
        }
        return advertisedCookie;
    }

    /**
     * Any throwable from handleGetData is passed to exitOnException and then rethrown.
     */
    @Override
    public InputStream extractFile(PartitionInfo bpi) throws Exception {
        try {
            return handleGetData(bpi);
        } catch (Throwable e) {
            exitOnException(e);
            throw e;
        }
    }

    /**
     * Returns at once if data was already seen; otherwise each poll overwrites ongoingBatch, so
     * only the batch that ends the wait is kept.
     */
    private void waitFirstDataBatch() throws IOException, InterruptedException {
        while (true) {
            if (firstDataBatch) {
                break;
            }
            // Fetch batches actively until data arrives
            var batch = getRecords();
            ongoingBatch = handleBatch(batch);
        }
    }

    /**
     * Streams ongoingBatch as an Avro file, or a record-less file in fake-data mode.
     */
    public InputStream handleGetData(final PartitionInfo bpi) throws Exception {
        LOGGER.info("GET-DATA {} s:{} e:{}.", bpi.getFileName(), bpi.startOffset, bpi.endOffset);

        printMem();

        // Connector not started yet: state is restored from the request
        final boolean restoreFromBpi = connectorTask == null;
        lazyInit(bpi);
        if (restoreFromBpi) {
            // A restart without a cookie has no state to match the host's offsets.
            if (bpi.getCookie().length == 0) {
                ExtractorDriver.exitOnError(ERR_DATA_INCONSISTENT);
            }
            // The committed offset is taken from the request, so checkRequestedOffsets compares
            // against the host's view.
            committedOffset = bpi.startOffset;
            LOGGER.info("GET-DATA adjust to start offset {}", committedOffset);
        }

        checkCorrectTable(bpi.getConnectionString());

        // Fake data goes out when a batch is already held or another table is named; the file
        // holds only the Avro header, with no records.
        if (allowFakeData && (ongoingBatch != null || !bpi.getFileName().equals(ingestTable))) {
            // Dummy data, never send after GET-METADATA.
            final var inferOnlyAvroSchema = generateInferOnlyAvroSchema(bpi.getFileName());
            try (var avroFileWriter = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(
                    inferOnlyAvroSchema))) {
                ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
                avroFileWriter.create(inferOnlyAvroSchema, writeStream);
                avroFileWriter.flush();
                LOGGER.info("GET-DATA finished, sending fake");
                return new ByteArrayInputStream(writeStream.toByteArray());
            }
        }

        // Ensures ongoingBatch is set and has held data before it is streamed.
        waitFirstDataBatch();

        // Requested range must start at the committed offset and end within the local one
        if (!checkRequestedOffsets(bpi)) {
            ExtractorDriver.exitOnError("Requested wrong offsets");
        }


        // The producer writes into the pipe on the executor thread while the host reads this end;
        // writes block once the pipe buffer is full until the host reads.
        final var is = new PipedInputStream();
        final var producer = new AvroFileProducer(
                is,
                ongoingBatch,
                avroSchema,
                sr -> generateAvroRecord(avroSchema, sr),
                () -> batchSent.set(true)
        );
        executor.execute(producer);
        return is;
    }

    @Override
    public Iterable<String> makeListFilesIterator(final PartitionInfo bpi) {
        return null;
    }

    /**
     * Loads the class named by the connector.class entry through Debezium's class loader; any
     * failure, including a missing class, goes to exitOnException.
     */
    private SourceConnector instantiateConnector() {
        final var connectorClassName = debeziumConfig.getString(EmbeddedEngineConfig.CONNECTOR_CLASS);
        try {
            final var classLoader = Instantiator.getClassLoader();
            @SuppressWarnings("unchecked")
            final Class<? extends SourceConnector> connectorClass = (Class<SourceConnector>) classLoader.loadClass(connectorClassName);
            return connectorClass.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            exitOnException(new RuntimeException("Unable to instantiate" + connectorClassName, t));
            return null; // unreachable
        }
    }

    /**
     * Counts errors with Kafka Connect's herder helper and exits with every error message joined
     * by spaces.
     */
    private void validateConfig(final SourceConnector connector) {
        final Config validatedConnectorConfig = connector.validate(debeziumConfig.asMap());
        final ConfigInfos configInfos = AbstractHerder.generateResult("Connector", Collections.emptyMap(),
                validatedConnectorConfig.configValues(), connector.config().groups());
        if (configInfos.errorCount() > 0) {
            final var errors = configInfos.values().stream()
                    .flatMap(v -> v.configValue().errors().stream())
                    .collect(Collectors.joining(" "));
            ExtractorDriver.exitOnError("Configuration is not valid. %s", errors);
        }
    }

    /**
     * Runs the connector without a Kafka Connect worker. The connector is used only to obtain one
     * task config and the task class, then stopped; the task runs on, reading offsets from the
     * same in-memory store that the cookie state comes from.
     */
    void createAndStartConnector(final boolean firstStart) {
        // Instantiate the connector ...
        final SourceConnector connector = instantiateConnector();
        assert connector != null;

        // Instantiate the offset store ...
        offsetStore = new SerializableMemoryOffsetBackingStore();
        offsetStore.configure(null);
        offsetStore.start();

        if (firstStart) {
            validateConfig(connector);
        }

        // which uses the offset store ...
        final OffsetStorageReader offsetReader = offsetStore.getOffsetStorageReader();

        // Initialize the connector using a context that does nothing ...
        final ConnectorContext context = new SourceConnectorContext() {
            @Override
            public void requestTaskReconfiguration() {
                // Do nothing ...
            }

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
        connector.start(debeziumConfig.asMap());
        // At most one task is asked for, and only the first config is used.
        List<Map<String, String>> taskConfigs = connector.taskConfigs(1);

        // Extract the task implementation, which does all the work ...
        final Class<? extends Task> taskClass = connector.taskClass();
        connector.stop(); // unused at this point
        if (taskConfigs.isEmpty()) {
            ExtractorDriver.exitOnError("Connector failed to create tasks");
        }

        try {
            connectorTask = (SourceTask) taskClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            exitOnException(new RuntimeException("Failed to instantiate " + taskClass.getName(), e));
        }

        final SourceTaskContext taskContext = new SourceTaskContext() {
            @Override
            public Map<String, String> configs() {
                return null;
            }

            @Override
            public OffsetStorageReader offsetStorageReader() {
                return offsetReader;
            }
        };

        assert connectorTask != null;
        // Initialize and start the task ...
        connectorTask.initialize(taskContext);
        // The task starts from whatever offsets the store holds.
        connectorTask.start(taskConfigs.get(0));
    }

    private List<SourceRecord> pollRecords() {
        try {
            return connectorTask.poll();
        } catch (InterruptedException e) {
            exitOnException(e);
            return Collections.emptyList(); // otherwise unreachable
        }
    }

    /**
     * Hands out initialBatch once, then replaces it with an empty list so later calls poll the
     * task.
     */
    private List<SourceRecord> getRecords() {
        if (!initialBatch.isEmpty()) {
            // First call from GET-METADATA might fetch non-empty initialBatch if "waitExtractorReady" had something
            var retVal = initialBatch;
            initialBatch = List.of();
            return retVal;
        } else {
            return pollRecords();
        }
    }

    /**
     * Offsets are only staged in the writer here; onBatchProcessed's flush stores them.
     */
    private void onRecordProcessed(SourceRecord record) throws InterruptedException {
        connectorTask.commitRecord(record, null);
        offsetStore.getOffsetStorageWriter().offset(record.sourcePartition(), record.sourceOffset());
    }

    /**
     * Flushing first stores the staged offsets before the task is told to commit.
     */
    private void onBatchProcessed() {
        offsetStore.flush();
        try {
            connectorTask.commit();
        } catch (InterruptedException e) {
            exitOnException(e);
        }
    }

    /**
     * Writes records as one Avro container file into a pipe, running once on the executor.
     */
    static class AvroFileProducer implements Runnable {
        private final List<SourceRecord> records;
        private final Schema avroSchema;
        private final OutputStream outputStream;
        private final Function<SourceRecord, GenericRecord> converter;
        private final Runnable onFinish;

        public AvroFileProducer(
                PipedInputStream input,
                final List<SourceRecord> records,
                final Schema avroSchema,
                final Function<SourceRecord, GenericRecord> converter,
                final Runnable onFinish) throws IOException {
            this.records = records;
            this.avroSchema = avroSchema;
            this.converter = converter;
            // Connected on the calling thread, so the input stream is ready before handleGetData
            // returns it.
            this.outputStream = new PipedOutputStream(input);
            this.onFinish = onFinish;
        }

        @Override
        public void run() {
            try (var avroFileWriter = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(avroSchema))) {
                avroFileWriter.create(avroSchema, outputStream);
                for (var r : records) {
                    GenericRecord avroRecord = converter.apply(r);
                    avroFileWriter.append(avroRecord);
                }
                avroFileWriter.flush();
                // Runs only after every record is appended and flushed; on failure it is skipped,
                // batchSent stays false, and the process exits.
                onFinish.run();

                LOGGER.info("GET-DATA finished, {} records", records.size());
            } catch (Exception e) {
                ExtractorDriver.exitOnException("Avro producer failed", e);
            }
        }
    }
}
