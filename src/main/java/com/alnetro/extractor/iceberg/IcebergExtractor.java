/*
 * Extracts an Iceberg table for the engine: listing turns the table's branch or current snapshot
 * into partitions, and extraction streams one partition's bytes. Each call rebuilds its catalog
 * through buildCatalog from the connection string, config, pipeline JSON and credentials, so
 * listing and extraction share no catalog. Listing records in the cookie field the snapshot id it
 * listed up to. The next listing gets that id back through the request's cookie and continues from
 * there, while one-time mode lists only when no cookie exists yet.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.alnetro.config.AwsCredentials;
import com.alnetro.config.CredsExpander;
import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.CatalogProperties;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileContent;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.aws.AssumeRoleAwsClientFactory;
import org.apache.iceberg.aws.AwsProperties;
import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.ResolvingFileIO;

/**
 * Lists an Iceberg table's files or file scan tasks as partitions and extracts them. The cookie
 * names the last snapshot listed.
 */
public class IcebergExtractor implements Extractor {
    /**
     * Null until the first listing. Afterwards it holds the id of the snapshot listed as decimal
     * UTF-8 text, or the previous cookie when a listing found nothing new.
     */
    private byte[] cookie = null;

    @Override
    public void expandCredentials(PartitionInfo pi, boolean standalone) throws Exception {
        CredsExpander expander = new CredsExpander(pi.getConfig(), pi.getCredentials());
        // Each part is expanded at most once per PartitionInfo. When resolveRefsIfAny returns
        // null, the value and its flag stay as they were, so a later call tries again.
        if (!pi.getHasExpandedConfig()) {
            String config = expander.resolveRefsIfAny(pi.getConfig(), "config");
            if (config != null) {
                pi.setConfig(config);
                pi.setHasExpandedConfig(true);
            }
        }
        if (!pi.getHasExpandedCredentials()) {
            String credentials = expander.resolveRefsIfAny(pi.getCredentials(), "credentials");
            if (credentials != null) {
                pi.setCredentials(credentials);
                pi.setHasExpandedCredentials(true);
            }
        }
    }

    /**
     * Extra args of an added delete file: its kind, and for equality deletes the columns compared.
     */
    static String genExtraForDeleteFile(DeleteFile f, Schema schema) {
        if (f.content() == FileContent.POSITION_DELETES) {
            return "{\"delete\": \"positional\"}";
        }
        // Example: equality field ids 1 and 3 naming id and ts give {"delete": "equality",
        // "columns": ["id", "ts"]}.
        StringBuilder columns = new StringBuilder();
        for (int id : f.equalityFieldIds()) {
            columns.append(columns.length() == 0 ? "" : ", ").append('"').append(schema.findColumnName(id)).append('"');
        }
        return "{\"delete\": \"equality\", \"columns\": [" + columns + "]}";
    }

    static Catalog buildCatalog(IcebergExtractorConfig config, String credentials) throws Exception {
        // Copied so that the entries added below do not change the config's own catalog
        // properties.
        Map<String, String> properties = new HashMap<>(config.catalogProperties);
        AwsCredentials creds = AwsCredentials.createAwsCredentials(credentials, "eks_irsa".equals(config.credsMode));
        if (config.region != null) {
            properties.put(AwsProperties.CLIENT_ASSUME_ROLE_REGION, config.region);
            properties.put("client.region", config.region);
            // System properties are process-wide, so the region and keys set here stay in force
            // for every later catalog built in this JVM.
            System.setProperty(AwsCredentials.SYSTEM_PROPERTIES[0], config.region);
        }
        if (creds != null && creds.getType() == AwsCredentials.Type.ACCESS_KEY) {
            properties.put(S3FileIOProperties.ACCESS_KEY_ID, creds.getAccessKeyId());
            properties.put(S3FileIOProperties.SECRET_ACCESS_KEY, creds.getSecretAccessKey());
            System.setProperty(AwsCredentials.SYSTEM_PROPERTIES[1], creds.getAccessKeyId());
            System.setProperty(AwsCredentials.SYSTEM_PROPERTIES[2], creds.getSecretAccessKey());
            if (creds.getSessionToken() != null) {
                properties.put(S3FileIOProperties.SESSION_TOKEN, creds.getSessionToken());
                System.setProperty(AwsCredentials.SYSTEM_PROPERTIES[3], creds.getSessionToken());
            }
        }
        if (creds != null && creds.getRoleArn() != null) {
            // A role ARN makes the catalog's AWS clients assume that role, using the region above
            // when one is configured.
            properties.put(AwsProperties.CLIENT_FACTORY, AssumeRoleAwsClientFactory.class.getName());
            properties.put(AwsProperties.CLIENT_ASSUME_ROLE_ARN, creds.getRoleArn());
        }
        if (config.vendedCredentials) {
            // Asks the catalog to vend storage credentials with table loads.
            properties.put("header.X-Iceberg-Access-Delegation", "vended-credentials");
        }
        // Tables on s3:// are read through S3FileIO, the others through Hadoop.
        properties.putIfAbsent(CatalogProperties.FILE_IO_IMPL, ResolvingFileIO.class.getName());
        if (config.catalogType == IcebergExtractorConfig.CatalogType.SNOWFLAKE) {
            // Snowflake is named by its implementation class. Every other type is passed as the
            // enum constant's name in lower case.
            properties.put(CatalogProperties.CATALOG_IMPL, "org.apache.iceberg.snowflake.SnowflakeCatalog");
        } else {
            properties.put(CatalogUtil.ICEBERG_CATALOG_TYPE, config.catalogType.name().toLowerCase());
        }
        return CatalogUtil.buildIcebergCatalog(config.catalogName, properties, new Configuration());
    }

    private static void closeCatalog(Catalog catalog) throws Exception {
        // Catalogs that are not Closeable hold nothing to release here.
        if (catalog instanceof Closeable) {
            ((Closeable) catalog).close();
        }
    }

    @Override
    public Iterable<Partition> makeListPartitionsIterator(PartitionInfo pi) throws Exception {
        IcebergExtractorConfig config = IcebergExtractorConfig.from(pi.getConnectionString(), pi.getConfig(), pi.getPipelineJson());
        Catalog catalog = buildCatalog(config, pi.getCredentials());
        Table table = catalog.loadTable(config.tableId);
        // The target is null for an empty table or for a branch with no snapshot, and then nothing
        // is listed.
        Snapshot target = config.branchName != null ? table.snapshot(config.branchName) : table.currentSnapshot();
        byte[] previous = pi.getCookie();
        // Set before any early return, so a listing that finds nothing hands back the same cookie
        // and the next listing starts from the same place.
        cookie = previous;
        if (target == null) {
            closeCatalog(catalog);
            return Collections.emptyList();
        }
        // Runs only when stopOnSchemaChange is set and the engine sent a schema. It compares the
        // target snapshot's schema with the engine's and ends the process on any difference.
        if (config.stopOnSchemaChange && config.engineSchemaJsonStr != null
                && !table.schemas().get(target.schemaId()).sameSchema(SchemaParser.fromJson(config.engineSchemaJsonStr))) {
            ExtractorDriver.exitOnError("schema of table %s changed at snapshot %d", config.tableId, target.snapshotId());
        }
        boolean oneTime = config.ingestMode == IcebergExtractorConfig.IngestMode.one_time;
        if (oneTime && previous != null && previous.length > 0) {
            // Listed once already.
            closeCatalog(catalog);
            return Collections.emptyList();
        }
        // The cookie is set before the listing is read, and ExtractorDriver reads getCookie only
        // after the whole listing. The catalog is left open and handed to the returned iterable.
        cookie = Long.toString(target.snapshotId()).getBytes(StandardCharsets.UTF_8);
        // One-time mode lists the target's file scan tasks filtered by whereClause. The other
        // modes list files snapshot by snapshot, starting after the cookie's snapshot.
        return oneTime ? new IcebergFileScanTaskToPartitionIterable(catalog, target, table, config.whereClause)
                : SnapshotFileScanner.scan(catalog, table, previous, target, config);
    }

    @Override
    public Iterable<String> makeListFilesIterator(PartitionInfo pi) {
        // ExtractorDriver asks for files only when makeListPartitionsIterator returns null, which
        // it never does here.
        return null;
    }

    /**
     * A task partition (its extra args hold "task") streams as Parquet with its deletes applied;
     * any other partition streams the named file's bytes. Files on S3 are read through
     * IcebergFileReader's S3FileIO, made from the table's FileIO properties (with what a REST
     * catalog vends), the others through a copy of the table's FileIO; a task's reader closes it
     * when done.
     */
    @Override
    public InputStream extractFile(PartitionInfo pi) throws Exception {
        IcebergExtractorConfig config = IcebergExtractorConfig.from(pi.getConnectionString(), pi.getConfig(), pi.getPipelineJson());
        Catalog catalog = buildCatalog(config, pi.getCredentials());
        FileIO tableIO = catalog.loadTable(config.tableId).io();
        // Names starting with s3, s3a or s3n get an S3FileIO. Other names get a new FileIO of the
        // table's FileIO class and properties, which lets the catalog be closed just below.
        FileIO io = pi.getFileName().matches("s3[an]?://.*") ? IcebergFileReader.createS3FileIO(tableIO.properties())
                : CatalogUtil.loadFileIO(tableIO.getClass().getName(), tableIO.properties(), new Configuration());
        closeCatalog(catalog);

        String extraArgs = pi.getExtraArgs();
        // Missing or empty extra args mean a whole file.
        JsonElement extra = extraArgs == null || extraArgs.isEmpty() ? null : JsonParser.parseString(extraArgs);
        if (extra != null && extra.isJsonObject() && extra.getAsJsonObject().has("task")) {
            return IcebergFileReader.read(pi.getPipelineJson(), extraArgs, io);
        }
        // Streams the file's raw bytes from its start.
        return io.newInputFile(pi.getFileName()).newStream();
    }

    @Override
    public byte[] getCookie() {
        return cookie;
    }
}
