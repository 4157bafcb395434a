/*
 * STAND-IN for AWS Secrets Manager and STS: a small HTTP server answering Secrets Manager's
 * GetSecretValue from the secrets it is given, and STS's AssumeRole with fresh temporary keys.
 * The AWS SDK reaches it through its own endpoint settings, for instance the environment
 * variables AWS_ENDPOINT_URL_SECRETS_MANAGER and AWS_ENDPOINT_URL_STS set to
 * http://localhost:PORT. Signatures are not checked; the key each request was signed with is kept.
 *
 * Usage: AwsStandIn PORT SECRETS.json, where the file maps each secret ARN to its secret string;
 * runs until killed.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwsStandIn {
    private static final Pattern SIGNING_KEY = Pattern.compile("Credential=([^/]+)/");

    public final Map<String, String> secrets = new HashMap<>();
    /** Access keys issued by AssumeRole, and the key that signed each GetSecretValue. */
    public final List<String> issuedKeys = new ArrayList<>();
    public final List<String> secretReaders = new ArrayList<>();
    private final HttpServer server;

    public AwsStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher key = SIGNING_KEY.matcher(authorization == null ? "" : authorization);
        String signer = key.find() ? key.group(1) : "";
        if ("secretsmanager.GetSecretValue".equals(target)) {
            // Real Secrets Manager honours a requested VersionId or VersionStage and returns the
            // same VersionId for the same version; here those fields are ignored and every read
            // gets a new random VersionId.
            String id = JsonParser.parseString(body).getAsJsonObject().get("SecretId").getAsString();
            secretReaders.add(signer);
            JsonObject reply = new JsonObject();
            int status = 200;
            if (secrets.containsKey(id)) {
                reply.addProperty("ARN", id);
                reply.addProperty("Name", id.substring(id.lastIndexOf(':') + 1));
                reply.addProperty("SecretString", secrets.get(id));
                reply.addProperty("VersionId", UUID.randomUUID().toString());
            } else {
                status = 400;
                reply.addProperty("__type", "ResourceNotFoundException");
                reply.addProperty("message", "Secrets Manager can't find the specified secret.");
            }
            reply(exchange, status, "application/x-amz-json-1.1", reply.toString());
        } else if (form(body).getOrDefault("Action", "").equals("AssumeRole")) {
            Map<String, String> request = form(body);
            // Real STS checks that the caller may assume RoleArn and honours DurationSeconds; here
            // any role is granted and the keys always expire an hour after the request.
            String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            issuedKeys.add(accessKey);
            reply(exchange, 200, "text/xml", "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                    + "<AssumeRoleResult><Credentials>"
                    + "<AccessKeyId>" + accessKey + "</AccessKeyId>"
                    + "<SecretAccessKey>" + UUID.randomUUID() + "</SecretAccessKey>"
                    + "<SessionToken>" + UUID.randomUUID() + "</SessionToken>"
                    + "<Expiration>" + Instant.now().plusSeconds(3600) + "</Expiration>"
                    + "</Credentials><AssumedRoleUser>"
                    + "<AssumedRoleId>AROA:" + request.get("RoleSessionName") + "</AssumedRoleId>"
                    + "<Arn>" + request.get("RoleArn") + "</Arn>"
                    + "</AssumedRoleUser></AssumeRoleResult>"
                    + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                    + "</AssumeRoleResponse>");
        } else {
            reply(exchange, 400, "text/plain", "unsupported request");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> result = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        AwsStandIn standIn = new AwsStandIn(Integer.parseInt(args[0]));
        JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject().entrySet()
                .forEach(e -> standIn.secrets.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        System.out.println("Secrets Manager and STS ready at http://localhost:" + standIn.port());
        Thread.currentThread().join();
    }
}
