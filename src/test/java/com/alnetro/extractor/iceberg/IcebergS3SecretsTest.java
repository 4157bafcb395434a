/*
 * Builds one Iceberg table in a SQLite-backed JDBC catalog whose data files live in a local
 * S3-compatible server, then runs the iceberg extractor as a child process against it with S3 keys
 * supplied in different ways. start() fills the static fields both tests share: the table and its
 * one data file, the JSON config the extractor reads, and environment variables that send the
 * child's Secrets Manager and STS calls to the local AwsStandIn. listsAndExtracts checks that
 * listing yields exactly that data file and that extracting it returns the bytes stored on disk.
 * The second test checks the messages for a bad ref and for half-given keys.
 */
package com.alnetro.extractor.iceberg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.Table;
import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AwsStandIn;
import standin.Engine;
import standin.S3StandIn;

/**
 * An Iceberg table whose files live in the S3 stand-in, read with keys given directly, through a
 * config file ref, or through a Secrets Manager secret (alone, or after assuming a role).
 */
class IcebergS3SecretsTest {
    /**
     * Passing {"ref": SECRET} as credentials makes the extractor fetch the key JSON stored under
     * this ARN in start().
     */
    static final String SECRET = "arn:aws:secretsmanager:us-east-1:123456789012:secret:s3keys";
    static final String ROLE = "arn:aws:iam::123456789012:role/DataReader"; // a role name with capitals
    static final String KEYS = "{\"aws_access_key_id\": \"access\", \"aws_secret_access_key\": \"secret\"}";

    @TempDir
    static File dir;
    static S3Proxy s3;
    static AwsStandIn aws;
    static String config;
    static DataFile file;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, which is read back at the next line; the server keeps bucket
        // contents under dir/s3, which listsAndExtracts reads directly.
        s3 = S3StandIn.start(0, new File(dir, "s3").getAbsolutePath(), "warehouse", "access", "secret");
        String endpoint = "http://localhost:" + s3.getPort();
        String uri = "jdbc:sqlite:" + new File(dir, "catalog.db").getAbsolutePath();
        // The catalog here gets the S3 keys directly, but the extractor's config built below holds
        // none, so every extractor run must get its keys from credentials.
        Table table = IcebergTables.create(Map.of("type", "jdbc", "uri", uri, "warehouse", "s3://warehouse/",
                "io-impl", "org.apache.iceberg.aws.s3.S3FileIO", "s3.endpoint", endpoint, "s3.path-style-access", "true",
                "s3.access-key-id", "access", "s3.secret-access-key", "secret", "client.region", "us-east-1"), "db.t");
        file = IcebergTables.append(table, 1, 2);
        config = "{\"catalog_type\": \"JDBC\", \"catalog_name\": \"make\", \"table_id\": \"db.t\", \"catalog.uri\": \"" + uri
                + "\", \"endpoint_url\": \"" + endpoint + "\", \"region\": \"us-east-1\"}";

        aws = new AwsStandIn(0);
        aws.secrets.put(SECRET, KEYS);
        // Each Engine started afterwards gets these variables. Giving the child its own default
        // keys, distinct from the S3 keys, lets the tests tell which key signed each secret read.
        Engine.ENVIRONMENT.putAll(Map.of("AWS_ENDPOINT_URL_SECRETS_MANAGER", "http://localhost:" + aws.port(),
                "AWS_ENDPOINT_URL_STS", "http://localhost:" + aws.port(),
                "AWS_ACCESS_KEY_ID", "base", "AWS_SECRET_ACCESS_KEY", "base-secret"));
    }

    @AfterAll
    static void stop() throws Exception {
        // ENVIRONMENT is static and shared, so clearing it keeps these endpoints and keys out of
        // processes started by other test classes.
        Engine.ENVIRONMENT.clear();
        aws.stop();
        s3.stop();
    }

    static Engine engine(String config, String credentials) throws Exception {
        Engine engine = Engine.extractor("iceberg");
        engine.connectionString = "s3://warehouse/";
        engine.config = config;
        engine.credentials = credentials;
        return engine;
    }

    static void listsAndExtracts(Engine engine) throws Exception {
        List<Engine.Partition> partitions;
        try {
            // In this code an InterruptedException means the driver ended without answering, so
            // the assertion reports its stderr to show why.
            partitions = engine.metadata(0);
        } catch (InterruptedException e) {
            throw new AssertionError(engine.stderr());
        }
        assertEquals(1, partitions.size());
        assertEquals(file.path().toString(), partitions.get(0).name);
        byte[] stored = Files.readAllBytes(new File(dir, "s3/warehouse/" + file.path().toString().substring("s3://warehouse/".length())).toPath());
        // The extractor must return the file's raw bytes, not decoded rows.
        assertArrayEquals(stored, engine.data(partitions.get(0)));
    }

    @Test
    void readsWithKeysFromCredentialsAndFromRefs() throws Exception {
        try (Engine engine = engine(config, KEYS)) {
            listsAndExtracts(engine);
        }
        File configFile = new File(dir, "config.json");
        Files.writeString(configFile.toPath(), config);
        // Counting earlier reads lets the next assertion pick out the read this engine made.
        int reads = aws.secretReaders.size();
        try (Engine engine = engine("{\"ref\": \"" + configFile.getAbsolutePath() + "\"}", "{\"ref\": \"" + SECRET + "\"}")) {
            listsAndExtracts(engine);
            assertEquals("base", aws.secretReaders.get(reads)); // the process's own keys, before any request set others
        }
        // A ref of the form SECRET|ROLE assumes the role first; the last key that AssumeRole
        // issued must be the one that signed the last secret read.
        try (Engine engine = engine(config, "{\"ref\": \"" + SECRET + "|" + ROLE + "\"}")) {
            listsAndExtracts(engine);
            assertEquals(aws.issuedKeys.get(aws.issuedKeys.size() - 1), aws.secretReaders.get(aws.secretReaders.size() - 1));
        }
    }

    @Test
    void badRefsAndHalfKeysEndWithTheirMessages() throws Exception {
        // Empty credentials, so only the missing config file can end the run.
        try (Engine engine = engine("{\"ref\": \"/no/such/config.json\"}", "")) {
            assertTrue(engine.failure(null).contains("File for ref link does not exist: /no/such/config.json"));
        }
        // A ref holding only a role ARN has no secret to read.
        try (Engine engine = engine(config, "{\"ref\": \"" + ROLE + "\"}")) {
            assertTrue(engine.failure(null).contains("cannot find secret arn in ref " + ROLE));
        }
        // An access key without its secret key must be rejected before any S3 call.
        try (Engine engine = engine(config, "{\"aws_access_key_id\": \"access\"}")) {
            assertTrue(engine.failure(null).contains("aws_access_key_id specified, but not aws_secret_access_key"));
        }
    }
}
