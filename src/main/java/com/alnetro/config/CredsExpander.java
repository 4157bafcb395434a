/*
 * Expands secret references inside JSON text: every object key accepted by the resolver (here only
 * "ref") is removed and replaced by the key/value pairs it points to. A reference is either an
 * absolute path to a JSON file or an AWS Secrets Manager secret ARN, optionally paired with an IAM
 * role ARN to assume first. The config JSON is read lazily, on the first Secrets Manager lookup
 * only, to choose the credential mode and build AwsCredentials from the creds JSON. That result is
 * cached in the resolver for all later lookups. Static helpers build the Secrets Manager client
 * and the credential providers.
 */
package com.alnetro.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.Credentials;

public final class CredsExpander
{
    /**
     * Built once in the constructor and shared by every resolveRefsIfAny call, so AWS credentials
     * parsed for one document are reused for the next.
     */
    IRefResolver resolver;

    public CredsExpander(String configJson, String credsJson)
    {
        resolver = new RefResolver(configJson, credsJson);
    }

    // resolve secret references if any
    // returns null if there is no need to change Json
    public String resolveRefsIfAny(String json, String where) throws Exception
    {
        if (json == null || json.isEmpty()){
            return null;
        }
        JsonElement element = null;
        try {
            element = JsonParser.parseString(json);
        } catch (Exception e){
            var what = "parsing " + where + " JSON";
            ExtractorDriver.exitOnException(what, e);
        }
        // A one-element array serves as a mutable flag that every level of the recursion can set.
        var wasModified = new boolean[1];
        wasModified[0] = false;
        if (element.isJsonObject()){
            resolveRefsInElement(element, resolver, wasModified);
        }
        // Serialising the tree again can change whitespace or key order relative to the input,
        // which is why the unchanged case returns null rather than a copy.
        return wasModified[0] ? element.toString() : null;
    }
    
    /**
     * Walks objects and arrays depth first; values spliced in from a reference are added after the
     * walk of that object, so they are never scanned for nested references themselves.
     */
    public static void resolveRefsInElement(JsonElement element, IRefResolver resolver, boolean[] wasModified) throws Exception
    {
        if (element.isJsonObject()){
            var it = element.getAsJsonObject().entrySet().iterator();
            // Merging waits until iteration ends because adding keys to the object while its entry
            // set is being iterated would disturb the iterator; only it.remove() is used during
            // the loop.
            var mapsToMerge = new ArrayList<Map<String, JsonElement>>();
            while (it.hasNext()){
                var entry = it.next();
                if (resolver.willResolve(entry.getKey())){
                    var valueElement = entry.getValue();
                    // A "ref" whose value is a non-string primitive is skipped and stays in the
                    // output unchanged.
                    if (!valueElement.getAsJsonPrimitive().isString()){
                        continue;
                    }
                    mapsToMerge.add(resolver.resolveRef(valueElement.getAsString()));
                    it.remove();
                } else {
                    resolveRefsInElement(entry.getValue(), resolver, wasModified);
                }
            }
            for (int i = 0; i < mapsToMerge.size(); i++){
                wasModified[0] = true;
                var toMerge = mapsToMerge.get(i);
                for (var mergeEntry: toMerge.entrySet()){
                    // JsonObject.add replaces an existing key, so resolved pairs overwrite
                    // siblings and later refs win; for example {"ref":"/a.json","user":"x"} with
                    // a.json holding {"user":"u"} becomes {"user":"u"}.
                    element.getAsJsonObject().add(mergeEntry.getKey(), mergeEntry.getValue());
                }
            }
        } else if (element.isJsonArray()){
            for (var item: element.getAsJsonArray()){
                resolveRefsInElement(item, resolver, wasModified);
            }
        } else {
            assert element.isJsonPrimitive();
        }
    }

    /**
     * Strategy used by resolveRefsInElement: willResolve picks the keys to expand and resolveRef
     * turns the key's string value into the pairs to merge.
     */
    public interface IRefResolver
    {
        boolean willResolve(String key);
        Map<String, JsonElement> resolveRef(String refLink) throws Exception;
    }
    
    private final static class RefResolver implements IRefResolver
    {
        private String configJson;
        private String credsJson;
        private String awsCredsMode;
        private AwsCredentials awsCredentials;

        public RefResolver(String configJson, String credsJson)
        {
            this.configJson = configJson;
            this.credsJson = credsJson;
        }

        private void parseAwsParams() throws Exception
        {
            // Config and credentials are parsed only once; any later call returns at once.
            if (awsCredentials != null) {
                return;
            }

            JsonElement config = null;
            try {
                JsonReader reader = new JsonReader(new StringReader(configJson));
                config = new Gson().getAdapter(JsonElement.class).read(reader);
            } catch (Exception e) {
                ExtractorDriver.exitOnException("parsing config JSON:", e);
            }

            for (var entry: config.getAsJsonObject().entrySet()) {
                var key = entry.getKey();
                // A "creds_mode" entry is taken only while no mode is set yet, so
                // "secretsmanager_creds_mode" overrides it wherever it appears in the object.
                if (key.equals("creds_mode") && awsCredsMode == null) {
                    if (entry.getValue().isJsonPrimitive()) {
                        awsCredsMode = entry.getValue().getAsString();
                    }
                    continue;
                }
                if (key.equals("secretsmanager_creds_mode")) {
                    // no break: the last "secretsmanager_creds_mode" wins
                    if (entry.getValue().isJsonPrimitive()) {
                        awsCredsMode = entry.getValue().getAsString();
                    }
                    continue;
                }
            }
            // Any mode other than "eks_irsa", including a missing one, yields false.
            final boolean isEksIrsa = (awsCredsMode != null && awsCredsMode.equals("eks_irsa"));
            awsCredentials = AwsCredentials.createAwsCredentials(credsJson, isEksIrsa, true);
        }

        @Override
        public boolean willResolve(String key)
        {
            return "ref".equals(key);
        }

        @Override
        public Map<String,JsonElement> resolveRef(String refLink) throws Exception
        {
            // Any value starting with "/" is treated as a local file path and never as an ARN.
            if (refLink.startsWith("/")) {
                File file = new File(refLink);
                if (!file.exists()) {
                    throw new RuntimeException("File for ref link does not exist: " + refLink);
                }
                return resolveFileRef(refLink);
            }

            // Splitting on "|" gives one or two parts; for example
            // "arn:aws:iam::123456789012:role/r|arn:aws:secretsmanager:eu-west-1:123456789012:secret:s"
            // yields a role and a secret regardless of order.
            String[] refLinkPair = refLink.split("\\|");
            if (refLinkPair.length != 2 && refLinkPair.length != 1) {
                throw new RuntimeException("expected pair of ARNs separated by \"|\" or single secret ARN, instead got " + refLink);
            }

            String secretArn = null;
            String roleToAssume = null;
            for (int i = 0; i < refLinkPair.length; i++) {
                // Each part is tested against both patterns; if two parts both match the secret
                // pattern, the later one is used.
                if (awsSecretsValidARNPatternCompiled.matcher(refLinkPair[i]).matches()) {
                    secretArn = refLinkPair[i];
                }
                if (awsRoleARNPatternCompiled.matcher(refLinkPair[i]).matches()) {
                    roleToAssume = refLinkPair[i];
                }
            }

            if (secretArn == null) {
                throw new RuntimeException("cannot find secret arn in ref " + refLink);
            }

            return resolveSecretManagerRef(secretArn, roleToAssume);
        }

        /**
         * Only a JSON object is accepted; its top-level entries become the map to merge.
         */
        private Map<String,JsonElement> resolveFileRef(String filePath) {
            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                JsonElement element = JsonParser.parseReader(reader);
                if (!element.isJsonObject()){
                    throw new RuntimeException("Json file content is not an object");
                }
                var map = new HashMap<String, JsonElement>();
                for(var e: element.getAsJsonObject().entrySet()){
                    map.put(e.getKey(), e.getValue());
                }
                return map;
            } catch (IOException e) {
                throw new RuntimeException("Failed to read JSON file", e);
            } 
        }

        private Map<String,JsonElement> resolveSecretManagerRef(String refArn, @Nullable String roleToAssume) throws Exception
        {
            parseAwsParams();

            // An explicit role in the ref takes priority; otherwise the role from the parsed
            // credentials, if any, is assumed.
            if (roleToAssume == null && awsCredentials != null) {
                roleToAssume = awsCredentials.getRoleArn();
            }

            try{                        
                String arnRegion = regionFromSecretArn(refArn);
                // The region for the client is taken from the secret ARN itself, and
                // try-with-resources closes the client after the single lookup.
                try (SecretsManagerClient smClient = newSecretsManagerClient(arnRegion, awsCredentials, roleToAssume)) {
                    // get secret value
                    GetSecretValueRequest req = GetSecretValueRequest.builder()
                            .secretId(refArn)
                            .build();
                    GetSecretValueResponse resp = smClient.getSecretValue(req);
                    String secretString = resp.secretString();
                    var result = new HashMap<String, JsonElement>();
                    if (secretString == null || secretString.isEmpty()) {
                        // An empty or binary-only secret merges nothing, though the "ref" key is
                        // still removed.
                        return result; // empty map
                    }
                    JsonElement elem = JsonParser.parseString(secretString);
                    if (!elem.isJsonObject()) {
                        throw new RuntimeException("Secret value is not a JSON object");
                    }
                    for(var e: elem.getAsJsonObject().entrySet()){
                        result.put(e.getKey(), e.getValue());
                    }
                    return result;
                }                
            } catch (Exception e) {
                // Every failure in this block, including the non-object check, surfaces as a
                // RuntimeException naming the ARN with the cause's message.
                throw new RuntimeException("Failed to resolve Secrets Manager ref: " + refArn + ": " + e.getMessage());
            }
        }
    }

    /**
     * Group 1 captures the region; the account must be exactly twelve digits.
     */
    private static final String awsSecretsValidARNPattern = "^arn:aws:secretsmanager:([a-z0-9-]+):\\d{12}:secret:[a-zA-Z0-9/_+=.@-]+$";
    private static final Pattern awsSecretsValidARNPatternCompiled = Pattern.compile(awsSecretsValidARNPattern);
    /**
     * IAM ARNs carry no region, hence the empty field between "iam" and the account.
     */
    private static final String awsRoleARNPattern = "^arn:aws:iam::\\d{12}:role/[a-zA-Z0-9+=,.@_/-]+$";
    private static final Pattern awsRoleARNPatternCompiled = Pattern.compile(awsRoleARNPattern);

    /**
     * Returns an empty string for null or empty input and throws when the ARN does not match the
     * secret pattern.
     */
    private static String regionFromSecretArn(String arn)
    {
        // AWS Secrets Manager ARN format: arn:aws:secretsmanager:<region>:<account-id>:secret:<secret-name>
        // Example: arn:aws:secretsmanager:us-east-1:123456789012:secret:MySecret
        if (arn == null || arn.isEmpty()) {
            return "";
        }
        String region = null;
        Matcher m = awsSecretsValidARNPatternCompiled.matcher(arn);
        if (m.matches()) {
            region = m.group(1);
        }
        if (region == null) {
            throw new RuntimeException("cannot extract region from secret arn: " + arn);
        }
        return region;
    }

    /**
     * With a role, the base credentials (or the SDK default chain when no static provider exists)
     * call STS AssumeRole, and the returned session keys are fixed into the client; the caller
     * owns and must close the returned client.
     */
    public static SecretsManagerClient newSecretsManagerClient(String region, AwsCredentials creds, @Nullable String roleToAssume)
    {
        if (roleToAssume != null && !roleToAssume.isEmpty()) {
            StaticCredentialsProvider baseProvider = buildStaticProvider(creds, null);
            StsClientBuilder stsBuilder = StsClient.builder().region(Region.of(region));
            if (baseProvider != null) {
                stsBuilder = stsBuilder.credentialsProvider(baseProvider);
            }
            try (StsClient sts = stsBuilder.build()) {
                // The millisecond suffix gives each assume-role call its own session name.
                String sessionName = "creds-expander-" + System.currentTimeMillis();
                AssumeRoleRequest assumeReq = AssumeRoleRequest.builder().roleArn(roleToAssume).roleSessionName(sessionName).build();
                AssumeRoleResponse assumeResp = sts.assumeRole(assumeReq);
                Credentials c = assumeResp.credentials();
                AwsSessionCredentials assumed = AwsSessionCredentials.create(c.accessKeyId(), c.secretAccessKey(), c.sessionToken());
                StaticCredentialsProvider assumedProvider = StaticCredentialsProvider.create(assumed);
                return SecretsManagerClient.builder().region(Region.of(region)).credentialsProvider(assumedProvider).build();
            }
        } else {
            StaticCredentialsProvider provider = buildStaticProvider(creds, null);
            if (provider != null) {
                return SecretsManagerClient.builder().region(Region.of(region)).credentialsProvider(provider).build();
            } else {
                return SecretsManagerClient.builder().region(Region.of(region)).build();
            }
        }
    }

    /**
     * A null result means no explicit provider, so builders fall back to the SDK default
     * credential chain; the roleToAssume argument does not affect the result.
     */
    public static StaticCredentialsProvider buildStaticProvider(AwsCredentials creds, @Nullable String roleToAssume)
    {
        if (creds == null || creds.getType() != AwsCredentials.Type.ACCESS_KEY) {
            return null;
        }

        // A non-empty session token selects session credentials; otherwise a plain key pair is
        // used.
        if (creds.getSessionToken() != null && !creds.getSessionToken().isEmpty()) {
            AwsSessionCredentials sessionCreds = AwsSessionCredentials.create(
                creds.getAccessKeyId(), creds.getSecretAccessKey(), creds.getSessionToken());
            return StaticCredentialsProvider.create(sessionCreds);
        }

        AwsBasicCredentials basicCreds = AwsBasicCredentials.create(
            creds.getAccessKeyId(), creds.getSecretAccessKey());
        return StaticCredentialsProvider.create(basicCreds);
    }

}
