/*
 * Builds the Iceberg extractor's settings from three strings: a pipeline declaration JSON, a
 * config JSON and a connection string. The pipeline JSON is read first, so a dup_key_policy of
 * merge has already set full_sync before config keys that conflict with it are checked. Config
 * keys fill fields and catalog properties. After that, the connection string becomes either the
 * table identifier or the warehouse location, a default catalog name is filled in and the catalog
 * properties are validated. Errors go to ExtractorDriver's exit helpers.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.iceberg.catalog.TableIdentifier;

class IcebergExtractorConfig {
    /**
     * Config JSON key names; dup_key_policy and whereClause are read from the pipeline JSON
     * instead.
     */
    private static final String CATALOG_TYPE = "catalog_type";
    private static final String CATALOG_NAME = "catalog_name";
    private static final String PIPELINE_DUP_KEY_POLICY = "dup_key_policy";
    private static final String PIPELINE_WHERE_CLAUSE = "whereClause";
    private static final String TABLE_ID = "table_id";

    /**
     * Matched by CatalogType.valueOf, so catalog_type must be spelled exactly in upper case, e.g.
     * GLUE, not glue.
     */
    enum CatalogType {
        HADOOP,
        GLUE,
        REST,
        JDBC,
        SNOWFLAKE,
        HIVE
    }
    CatalogType catalogType;
    String catalogName;
    TableIdentifier tableId;
    String region;
    String credsMode;

    boolean ignoreUnsupportedModifications;

    /**
     * Constant names are lower case because ingest_mode strings are matched exactly by valueOf.
     * full_sync is also set when the pipeline's dup_key_policy is merge.
     */
    enum IngestMode {
        append,
        one_time,
        upsert,
        full_sync
    }
    IngestMode ingestMode;

    /**
     * Properties for the catalog: catalog.-prefixed keys with the prefix removed, plus warehouse
     * and s3 entries derived from other keys.
     */
    Map<String, String> catalogProperties;

    boolean stopOnSchemaChange;

    boolean vendedCredentials;

    String engineSchemaJsonStr;

    String whereClause;

    String branchName;

    /**
     * Returns null when no warehouse entry was set. This happens, for example, with a config that
     * has neither table_id nor catalog.warehouse, where the connection string serves as the table
     * identifier instead.
     */
    public String getWarehouseLocation() {
        return catalogProperties.get("warehouse");
    }

    /**
     * Defaults before parsing are append mode, an empty where clause and an empty property map;
     * vendedCredentials keeps Java's default of false.
     */
    IcebergExtractorConfig() {
        catalogType = null;
        catalogName = null;
        tableId = null;
        region = null;
        credsMode = null;
        ignoreUnsupportedModifications = false;
        ingestMode = IngestMode.append;
        catalogProperties = new HashMap<>();
        stopOnSchemaChange = false;

        engineSchemaJsonStr = null;

        whereClause = "";

        branchName = null;
    }

    /**
     * Runs on the final property map, so for SNOWFLAKE a config key catalog.jdbc.application,
     * stored as jdbc.application, is rejected.
     */
    private static void ValidateConfigParams(Map<String, String> properties, CatalogType catalogType) {
        if (catalogType == CatalogType.SNOWFLAKE && properties.containsKey("jdbc.application")) {
            ExtractorDriver.exitOnError("For SNOWFLAKE catalog jdbc.application is a restricted config param");
        }
    }

    /**
     * Reads a single JSON value through a JsonReader left at its default non-lenient setting, so
     * lenient-only input such as unquoted strings throws instead of being accepted.
     */
    public static JsonElement strictParseJson(String json) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(json));
        return (new Gson()).getAdapter(JsonElement.class).read(reader);
    }

    static IcebergExtractorConfig from(String connectionStr, String configStr, String pipelineJson) {
        IcebergExtractorConfig extractorConfig = new IcebergExtractorConfig();

        // An empty pipeline declaration leaves the constructor defaults in place.
        if (!pipelineJson.isEmpty()) {
            try {
                JsonObject parsedObj = strictParseJson(pipelineJson).getAsJsonObject();
                if (parsedObj.has("schema_metadata")) {
                    JsonObject engineSchemaMetadataJson = parsedObj.get("schema_metadata").getAsJsonObject();
                    extractorConfig.engineSchemaJsonStr = engineSchemaMetadataJson.get("schema").getAsString();
                }
                if (parsedObj.has(PIPELINE_DUP_KEY_POLICY)) {
                    String pol = parsedObj.get(PIPELINE_DUP_KEY_POLICY).getAsString();
                    // Only the value merge has an effect; any other policy leaves ingestMode as it
                    // was.
                    if (pol.equals("merge")) {
                        extractorConfig.ingestMode = IngestMode.full_sync;
                    }
                }
                if (parsedObj.has(PIPELINE_WHERE_CLAUSE)) {
                    extractorConfig.whereClause = parsedObj.get(PIPELINE_WHERE_CLAUSE).getAsString();
                }
            } catch (IOException e) {
                ExtractorDriver.exitOnException("Failed to parse pipeline declaration", e);
            }
        }

        // Returns before the later defaults, so tableId and catalogName stay null here and only
        // the pipeline fields and warehouse are filled.
        if (configStr.isEmpty()) {
            // Puts the db into hadoop catalog mode
            // and picks the connection string as the warehouse url.
            extractorConfig.catalogType = CatalogType.HADOOP;
            extractorConfig.catalogProperties.put("warehouse", connectionStr);
            return extractorConfig;
        }

        JsonElement config = null;
        try {
            config = strictParseJson(configStr);
        } catch (Exception e) {
            ExtractorDriver.exitOnException("parsing config JSON", e);
        }

        // Keys are applied in document order, which matters for s3.path-style-access. putIfAbsent
        // below keeps a value set earlier by catalog.s3.path-style-access, while a later catalog.
        // key overwrites it with put.
        Set<Map.Entry<String, JsonElement>> entrySet = config.getAsJsonObject().entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String key = entry.getKey();

            // some params are json primitive which can be non-string types
            // so we cannot call getAsString on them directly. Instead we
            // keep a separate variable for the raw value and typecast only
            // when we know that the underlying type is a string.
            JsonElement rawValue = entry.getValue();

            if (key.equals("ignore_unsupported_modifications")) {
                // Checked against full_sync, which by this point was set by the pipeline JSON or
                // by an earlier ingest_mode key.
                if (extractorConfig.ingestMode == IngestMode.full_sync) {
                    ExtractorDriver.exitOnError("parameter ignore_unsupported_modifications is incompatible with MERGE pipeline");
                }
                // The value must be a JSON boolean; a string such as "true" is rejected. The next
                // two keys follow the same rule.
                if (!rawValue.isJsonPrimitive() || !rawValue.getAsJsonPrimitive().isBoolean()) {
                    ExtractorDriver.exitOnError("invalid value for ignore_unsupported_modifications in config JSON");
                    continue;
                }
                extractorConfig.ignoreUnsupportedModifications = entry.getValue().getAsBoolean();
            } else if (key.equals("schema.change.stop")) {
                if (!rawValue.isJsonPrimitive() || !rawValue.getAsJsonPrimitive().isBoolean()) {
                    ExtractorDriver.exitOnError("non-boolean value for schema.change.stop in config JSON");
                    continue;
                }
                extractorConfig.stopOnSchemaChange = entry.getValue().getAsBoolean();
            } else if (key.equals("iceberg_vended_credentials")) {
                if (!rawValue.isJsonPrimitive() || !rawValue.getAsJsonPrimitive().isBoolean()) {
                    ExtractorDriver.exitOnError("non-boolean value for iceberg_vended_credentials in config JSON");
                    continue;
                }
                extractorConfig.vendedCredentials = entry.getValue().getAsBoolean();
            } else {
                // all the remaining parameters must be string valued.
                String value = rawValue.getAsString();

                if (key.equals(CATALOG_TYPE)) {
                    try {
                        extractorConfig.catalogType = CatalogType.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        ExtractorDriver.exitOnError("unsupported catalog_type(%s) in config JSON", value);
                    }
                } else if (key.equals(CATALOG_NAME)) {
                    extractorConfig.catalogName = value;
                } else if (key.equals(TABLE_ID)) {
                    // TableIdentifier.parse splits on dots, so db.orders becomes namespace db and
                    // name orders.
                    extractorConfig.tableId = TableIdentifier.parse(value);
                } else if (key.equals("region")) {
                    extractorConfig.region = value;
                } else if (key.equals("creds_mode")) {
                    extractorConfig.credsMode = value;
                    // IRSA credentials get path-style S3 access by default, kept only if no
                    // explicit value is already present.
                    if ("eks_irsa".equals(value)) {
                        extractorConfig.catalogProperties.putIfAbsent("s3.path-style-access", "true");
                    }
                } else if (key.startsWith("catalog.")) {
                    // For example, catalog.uri becomes uri in catalogProperties.
                    extractorConfig.catalogProperties.put(key.substring("catalog.".length()), value);
                } else if (key.equals("endpoint_url")) {
                    extractorConfig.catalogProperties.put("s3.endpoint", value);
                    // An endpoint override always sets s3.endpoint, but it defaults path-style
                    // access to true only if no value is present.
                    extractorConfig.catalogProperties.putIfAbsent("s3.path-style-access", "true");
                } else if (key.equals("ingest_mode")) {
                    // Any ingest_mode key, even append, is refused once full_sync has been set.
                    if (extractorConfig.ingestMode == IngestMode.full_sync) {
                        ExtractorDriver.exitOnError("parameter ingest_mode is incompatible with MERGE pipeline");
                    }
                    try {
                        extractorConfig.ingestMode = IngestMode.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        ExtractorDriver.exitOnError(
                                "unsupported ingest_mode(%s) in config JSON, expected one of {append, one_time, upsert}",
                                value);
                    }
                } else if (key.equals("branch_name")) {
                    extractorConfig.branchName = value;
                } else {
                    // unknown config key
                    assert false;
                }
            }
        }

        // A catalog type is required. The table identity may come from table_id or else from the
        // connection string, so both being empty is an error.
        if (extractorConfig.catalogType == null) {
            ExtractorDriver.exitOnError("missing %s in config JSON", CATALOG_TYPE);
        } else if (extractorConfig.tableId == null && connectionStr.isEmpty()) {
            ExtractorDriver.exitOnError("missing table identifier in the connection string");
        }
        // For example, no table_id with connection string db.orders gives that table and no
        // warehouse; table_id db.orders with connection string /wh sets warehouse /wh.
        if (extractorConfig.tableId == null) {
            // Without table_id the connection string is the table identifier.
            extractorConfig.tableId = TableIdentifier.parse(connectionStr);
        } else if (!connectionStr.isEmpty()) {
            // With table_id given, the connection string is the warehouse location.
            extractorConfig.catalogProperties.put("warehouse", connectionStr);
        }

        // Used only when catalog_name was not given; the empty-config path returns before this and
        // keeps null.
        if (extractorConfig.catalogName == null) {
            extractorConfig.catalogName = "ss_catalog";
        }

        ValidateConfigParams(extractorConfig.catalogProperties, extractorConfig.catalogType);
        return extractorConfig;
    }
}
