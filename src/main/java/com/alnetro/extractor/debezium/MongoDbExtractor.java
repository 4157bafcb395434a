package com.alnetro.extractor.debezium;

import com.google.gson.Gson;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.mongodb.MongoNotPrimaryException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import io.debezium.config.CommonConnectorConfig;
import io.debezium.config.Configuration;
import io.debezium.config.Field;
import io.debezium.connector.mongodb.MongoDbConnector;
import io.debezium.connector.mongodb.MongoDbConnectorConfig;
import io.debezium.connector.mongodb.connection.ConnectionContext;
import io.debezium.embedded.EmbeddedEngineConfig;
import io.debezium.function.Callable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.bson.ByteBuf;
import org.bson.Document;
import org.bson.RawBsonDocument;

/**
 * Emits each MongoDB change as an Avro record with the key bytes as _id and the whole document as
 * _more. Deletes carry an empty BSON document.
 */
public class MongoDbExtractor extends DebeziumExtractor {
    // Maximum retries to perform when retryable insertion errors are encountered
    // while sending signals
    private static final int INSERT_RETRIES = 5;

    // Data-plane connection that can be used for writing signals, this
    // connection is based on the connection supplied by the user.
    // This will be null until the first signal needs to be written.
    private MongoClient primaryClient = null;

    /**
     * Insert a signal, retrying on errors up to the number of retries
     * when retryable connection-related errors occur.
     *
     * @param signalPayload The document to insert
     * @param retriesLeft The number of retries still allowed
     */
    private void insertSignal(Document signalPayload, int retriesLeft) {

        final String signalQualifiedName = debeziumConfig.getString(CommonConnectorConfig.SIGNAL_DATA_COLLECTION);
        // The limit of 2 keeps any further dots in the collection name: "db.sig.nals" gives
        // database "db" and collection "sig.nals".
        final String[] splitName = signalQualifiedName.split("\\.", 2);
        if (splitName.length != 2) {
            // A name without a dot is reported through exitOnError.
            ExtractorDriver.exitOnError("%s value of %s is not fully-qualified.", CommonConnectorConfig.SIGNAL_DATA_COLLECTION, signalQualifiedName);
        }

        // Lazily create the signaling client
        if (primaryClient == null) {
            // Connect using the connection configuration supplied to the extractor.
            ConnectionContext connContext = new ConnectionContext(debeziumConfig);
            // The client is kept across signals and is only rebuilt after a retry clears it.
            this.primaryClient = connContext.connect();
        }

        // A retry closes and drops the client so the recursive call reconnects, possibly to a
        // newly elected primary. Each level lowers retriesLeft by one, so INSERT_RETRIES of 5
        // allows up to 6 attempts.
        Callable retryFn = () -> {
            primaryClient.close();
            primaryClient = null;
            insertSignal(signalPayload, retriesLeft - 1);
        };

        try {
            MongoDatabase ssDb = primaryClient.getDatabase(splitName[0]);
            MongoCollection<Document> signalsColl = ssDb.getCollection(splitName[1]);

            signalsColl.insertOne(signalPayload);
        }
        catch (MongoNotPrimaryException e) {
            // Primary election likely occurred, retry connection and try writing again.
            LOGGER.error("Non-primary connection detected, retry...", e);
            // Once retries run out the original error is rethrown. Exceptions other than these two
            // propagate on the first failure.
            if (retriesLeft <= 0) {
                throw e;
            }
            retryFn.call();
        }
        catch (MongoTimeoutException e) {
            LOGGER.error("Timed out. Primary node may be down, retry...", e);
            if (retriesLeft <= 0) {
                throw e;
            }
            retryFn.call();
        }
    }

    @Override
    protected String recordValueToString(SourceRecord record) {
        Struct v = (Struct)record.value();
        // Records without an "op" field are not change events and are printed as-is.
        if (v.schema().field("op") != null) {
            char op = v.getString("op").charAt(0);
            // Deletes have no after image, so they print as "d | {}".
            byte[] rowBson = op == 'd' ? this.getEmptyBsonBytes() : toBson(v.getString("after"));
            // An update with no after image prints as "u | null".
            if (rowBson == null) {
                return String.format("%c | null", op);
            }

            RawBsonDocument rawBsonDocument = new RawBsonDocument(rowBson);
            return String.format("%c | %s", op, rawBsonDocument);
        }
        return record.value().toString();
    }

    @Override
    protected GenericRecord generateAvroRecord(Schema s, SourceRecord r) {
        Struct v = (Struct)r.value();

        // __operation is 1 for a delete and 0 for anything else.
        boolean isDelete = v.getString("op").charAt(0) == 'd';
        byte[] emptyBsonBytes = this.getEmptyBsonBytes();
        byte[] rowBson = isDelete ? emptyBsonBytes : toBson(v.getString("after"));

        Schema payloadSchema = s.getField("payload").schema();
        // The record key's id, as BSON, becomes _id, the single primary key column declared in the
        // schema.
        byte[] rowKey = toBson("{\"_id\": " + ((Struct)r.key()).getString("id") + "}");

        GenericRecord payloadRecord = new GenericData.Record(payloadSchema);
        payloadRecord.put("_id", ByteBuffer.wrap(rowKey));
        payloadRecord.put("_more", ByteBuffer.wrap(rowBson));

        GenericRecord avroRecord = new GenericData.Record(s);
    	avroRecord.put("payload", payloadRecord);
    	avroRecord.put("__operation", isDelete ? 1 : 0);
        return avroRecord;
    }

    /**
     * Debezium gives the document and the key's id as extended JSON, and the columns hold BSON, so
     * the JSON is turned into BSON bytes; the id becomes the document {"_id": id}. Null stays null.
     */
    private static byte[] toBson(String json) {
        if (json == null) {
            return null;
        }
        ByteBuf buffer = RawBsonDocument.parse(json).getByteBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    private byte[] getEmptyBsonBytes() {
        // An empty BSON document: the little-endian length 5 followed by zero bytes,
        // the last of which is the document terminator.
        byte[] bytes = new byte[5];
        bytes[0] = 5;
        for (int i = 1; i < bytes.length; ++i) {
            bytes[i] = 0; // 0x0
        }
        return bytes;
    }

    /**
     * The key schema is ignored: every collection gets the same shape, two BYTES columns inside
     * "payload" plus __operation defaulting to 0.
     */
    protected Schema generateAvroSchemaImpl(org.apache.kafka.connect.data.Schema ignoredKeySchema) {
        ArrayList<Schema.Field> payloadFields = new ArrayList<Schema.Field>();
        payloadFields.add(new Schema.Field("_id", Schema.create(Schema.Type.BYTES), null, null));
        payloadFields.add(new Schema.Field("_more", Schema.create(Schema.Type.BYTES), null, null));

        Schema payloadSchema = Schema.createRecord("row", null, null, false, payloadFields);

        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field("__operation", Schema.create(Schema.Type.INT), null, 0));
        fields.add(new Schema.Field("payload", payloadSchema, null, null));

        Schema wrapperSchema = Schema.createRecord("change", null, null, false, fields);

        List<String> keyCols = new ArrayList<String>();
        keyCols.add("_id");
        wrapperSchema.addProp("singlestore_primary_key", keyCols);
        wrapperSchema.addProp(
                "singlestore_column_types",
                "`_id` BSON NOT NULL, `_more` BSON NOT NULL COMMENT 'KAI_MORE'"
        );
        wrapperSchema.addProp("singlestore_table_options", "");
        wrapperSchema.addProp("fieldname_encoder", "unicode_codepoint");

        return wrapperSchema;
    }

    @Override
    protected Schema generateAvroSchema(SourceRecord record) {
        return generateAvroSchemaImpl(record.keySchema());
    }

    @Override
    protected Schema generateInferOnlyAvroSchema(String tableName) {
        // MongoDB doesn't have any schema information when just inferring, so
        // we can simply use the default string here.
        return generateAvroSchemaImpl(org.apache.kafka.connect.data.Schema.STRING_SCHEMA);
    }

    @Override
    protected boolean isIgnored(SourceRecord r) {
        // For MongoDB we can get a record where the after value was null.
        // This happens generally for updates that aren't full updates. The way we interpret the value
        // does not really differentiate between a delete and a update where the value is not
        // full, so we ignore events where the value is null.
        Struct v = (Struct)r.value();
        // Only updates with a null after value are skipped. Deletes also lack one, but
        // generateAvroRecord substitutes the empty document for them.
        boolean isUpdate = v.getString("op").charAt(0) == 'u';
        if (isUpdate) {
            return v.getString("after") == null;
        }
        return false;
    }

    @Override
    protected void sendSignal(String type, Map<String, Object> data) {
        Document doc = new Document();
        doc.put("type", type);
        // data is stored as a JSON string; handleSignal reads it back from the "data" field.
        doc.put("data", new Gson().toJson(data));

        this.insertSignal(doc, INSERT_RETRIES);
    }

    @Override
    protected void handleSignal(Struct recordValue) {
        // The signal row's after image holds the "type" and "data" fields written by sendSignal.
        byte[] rowBytes = toBson(recordValue.getString("after"));
        RawBsonDocument rawBsonDocument = new RawBsonDocument(rowBytes);

        String type = rawBsonDocument.getString("type").getValue();
        // data is read through a supplier, so it is only extracted if the handler asks for it.
        this.handleSignal(type, () -> rawBsonDocument.getString("data").getValue());
    }

    @Override
    protected String getIncrementalSnapshotSubstitution() {
        // Incremental snapshots are substituted with no snapshot for MongoDB.
        return MongoDbConnectorConfig.SnapshotMode.NEVER.getValue();
    }

    @Override
    protected void serializeAdditionalCookieData(ByteArrayOutputStream stream) {
        // No-op
    }

    @Override
    protected Field.Set connectorConfigFields() {
        // The old keys are added so that configurations still using them are accepted.
        return MongoDbConnectorConfig.ALL_FIELDS
                .with(
                        // Add fields that are not in Debezium's field set
                        Field.create(DEPRECATED_CONFIG_HOSTS), // deprecated config, kept for backwards compat
                        Field.create(DEPRECATED_CONFIG_MEMBER_DISCOVER) // removed config, kept for backwards compat
                );
    }

    private static final String DEPRECATED_CONFIG_HOSTS = "mongodb.hosts";
    private static final String DEPRECATED_CONFIG_MEMBER_DISCOVER = "mongodb.members.auto.discover";

    private String buildConnString(Configuration conf) {
        return String.format("mongodb://%s/", conf.getString(DEPRECATED_CONFIG_HOSTS));
    }

    @Override
    protected void addConnectorConfig(Configuration.Builder builder, PartitionInfo pi, Configuration config) {
        // Backwards compatibility for mongodb.hosts/mongodb.members.auto.discover.
        // If mongodb.connection.string is not defined, construct the connection string
        // from mongodb.hosts the older way.
        if (!config.hasKey(MongoDbConnectorConfig.CONNECTION_STRING)) {
            final String connStr = this.buildConnString(config);
            builder.with(MongoDbConnectorConfig.CONNECTION_STRING, connStr)
                    .without(DEPRECATED_CONFIG_HOSTS);
        }


        // Append MongoDB-specific options
        builder.with(EmbeddedEngineConfig.CONNECTOR_CLASS, MongoDbConnector.class)
                .with(MongoDbConnectorConfig.CAPTURE_MODE, MongoDbConnectorConfig.CaptureMode.CHANGE_STREAMS_UPDATE_FULL)
                // Default to initial snapshotting.
                .withDefault(MongoDbConnectorConfig.SNAPSHOT_MODE, MongoDbConnectorConfig.SnapshotMode.INITIAL)
                // Add a very low cursor cap to change stream responses to prevent
                // event receivers from hanging in idle cases and instead gracefully
                // update the caller when there are new events.
                // By "very low", this means 2 seconds.
                // This is default-ed so that it can be overridden via config
                // later.
                .withDefault(MongoDbConnectorConfig.CURSOR_MAX_AWAIT_TIME_MS, 2000)
                // Set low socket timeout (120 seconds) so that dropped hosts are noticed
                // quickly.
                .withDefault(MongoDbConnectorConfig.SOCKET_TIMEOUT_MS, 120 * 1000);
    }

    @Override
    protected void setCollectionLists(Configuration.Builder builder, PartitionInfo pi) {
        // For this extractor the partition's connection string holds the collection name.
        String targetColl = pi.getConnectionString();
        // Support the '*' wildcard to mean "collect all collections in the DB".
        if (targetColl.equals("*")) {
            return;
        }

        // Names containing commas are quoted and matched as a regex instead of literally.
        final boolean needEscapes = targetColl.contains(",");
        // The include list is comma-separated, so a literal name with a comma would be split
        // apart. Quoting turns "db.a,b" into "\Qdb.a,b\E", which regex mode matches as one name.
        targetColl = needEscapes ? Pattern.quote(targetColl) : targetColl;
        final MongoDbConnectorConfig.FiltersMatchMode matchMode = needEscapes ? MongoDbConnectorConfig.FiltersMatchMode.REGEX : MongoDbConnectorConfig.FiltersMatchMode.LITERAL;
        logConfigSet(MongoDbConnectorConfig.FILTERS_MATCH_MODE, matchMode.getValue());
        logConfigSet(MongoDbConnectorConfig.COLLECTION_INCLUDE_LIST, targetColl);

        // When including specific collections, we must remove collection.exclude.list
        // and the database selectors, otherwise the individual tables will be excluded
        // by an exclude filter.
        builder
            .withDefault(MongoDbConnectorConfig.FILTERS_MATCH_MODE, matchMode)
            .with(MongoDbConnectorConfig.COLLECTION_INCLUDE_LIST, targetColl)
            .without(MongoDbConnectorConfig.COLLECTION_EXCLUDE_LIST.name())
            .without(MongoDbConnectorConfig.DATABASE_INCLUDE_LIST.name())
            .without(MongoDbConnectorConfig.DATABASE_EXCLUDE_LIST.name());
    }
}
