/*
 * Checks how AwsCredentials.createAwsCredentials turns a JSON credentials string into a credential
 * type, and how CredsExpander.resolveRefsInElement rewrites a JSON tree. The first test covers the
 * accepted shapes and the exact refusal messages. The second test gives the expander a resolver
 * that claims the key "ref", then compares the rewritten tree with the expected one.
 */
package com.alnetro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CredentialsTest {
    /**
     * Runs the factory and expects an IllegalArgumentException, returning its message so callers
     * can compare text; the test fails here if nothing is thrown.
     */
    static String refused(String creds, boolean eksIrsa) {
        return assertThrows(IllegalArgumentException.class, () -> AwsCredentials.createAwsCredentials(creds, eksIrsa)).getMessage();
    }

    @Test
    void keysRoleAndWebIdentityRules() throws Exception {
        // Key names match without regard to case: AWS_ACCESS_KEY_ID in upper case and
        // aws_secret_access_key in lower case are both recognised. The unknown key "other" is not
        // refused, and role_arn is kept even though the type is ACCESS_KEY.
        AwsCredentials keys = AwsCredentials.createAwsCredentials(
                "{\"AWS_ACCESS_KEY_ID\": \"a\", \"aws_secret_access_key\": \"s\", \"role_arn\": \"r\", \"other\": \"x\"}", false);
        assertEquals(AwsCredentials.Type.ACCESS_KEY, keys.getType());
        assertEquals("a", keys.getAccessKeyId());
        assertEquals("r", keys.getRoleArn());
        assertNull(keys.getSessionToken());
        assertEquals(AwsCredentials.Type.ROLE_ARN, AwsCredentials.createAwsCredentials("{\"role_arn\": \"r\"}", true).getType());
        // An empty object and an empty string both give null rather than an exception.
        assertNull(AwsCredentials.createAwsCredentials("{}", false));
        assertNull(AwsCredentials.createAwsCredentials("", false));

        assertEquals("aws_access_key_id specified, but not aws_secret_access_key", refused("{\"aws_access_key_id\": \"a\"}", false));
        assertEquals("aws_secret_access_key specified, but not aws_access_key_id", refused("{\"aws_secret_access_key\": \"s\"}", false));
        // Keys are refused when eks_irsa is true; only the mention of eks_irsa in the message is
        // checked.
        assertTrue(refused("{\"aws_access_key_id\": \"a\", \"aws_secret_access_key\": \"s\"}", true).contains("eks_irsa"));
        assertTrue(refused("{\"aws_access_key_id\": \"a\", \"aws_secret_access_key\": \"s\", \"aws_web_identity_token\": \"t\"}", false)
                .contains("specified together with"));

        String webIdentity = "{\"aws_web_identity_token\": \"t\", \"role_arn\": \"r\"}";
        assertEquals("aws_web_identity_token isn't yet supported for Iceberg", refused(webIdentity, false));
        assertEquals("aws_web_identity_token specified but not role_arn", refused("{\"aws_web_identity_token\": \"t\"}", false));
        // The third argument true enables web identity, so the same JSON refused just above is now
        // accepted.
        AwsCredentials accepted = AwsCredentials.createAwsCredentials(webIdentity, false, true);
        assertEquals(AwsCredentials.Type.WEB_IDENTITY, accepted.getType());
        assertEquals("t", accepted.getWebIdentityToken());
        assertEquals("r", accepted.getRoleArn());
        // Web identity combined with eks_irsa true is still refused.
        assertThrows(IllegalArgumentException.class, () -> AwsCredentials.createAwsCredentials(webIdentity, true, true));
    }

    @Test
    void refsAreReplacedByTheMembersOfWhatTheyName() throws Exception {
        // The resolver claims only "ref" and returns two members: "from", which echoes the ref
        // value, and "keep", whose value is "replaced".
        CredsExpander.IRefResolver resolver = new CredsExpander.IRefResolver() {
            @Override
            public boolean willResolve(String key) {
                return key.equals("ref");
            }

            @Override
            public Map<String, JsonElement> resolveRef(String refLink) {
                return Map.of("from", new JsonPrimitive(refLink), "keep", new JsonPrimitive("replaced"));
            }
        };
        JsonElement json = JsonParser.parseString(
                "{\"ref\": \"top\", \"keep\": \"mine\", \"nested\": {\"ref\": \"inner\"}, \"list\": [{\"ref\": \"item\"}, 3], \"n\": {\"ref\": 5}}");
        // A one-element array lets the call report whether it changed anything.
        boolean[] modified = {false};
        CredsExpander.resolveRefsInElement(json, resolver, modified);
        assertTrue(modified[0]);
        // The top-level ref is removed and its members are merged in, and the resolved "keep"
        // overrides the existing "mine". Refs inside nested objects and array elements are
        // expanded too, while the number 3 in the array is left alone. "n" keeps its ref because
        // the value 5 is not a string.
        assertEquals(JsonParser.parseString("{\"keep\": \"replaced\", \"nested\": {\"from\": \"inner\", \"keep\": \"replaced\"},"
                + " \"list\": [{\"from\": \"item\", \"keep\": \"replaced\"}, 3], \"n\": {\"ref\": 5}, \"from\": \"top\"}"), json);

        boolean[] untouched = {false};
        // A tree without any ref leaves the flag false.
        CredsExpander.resolveRefsInElement(JsonParser.parseString("{\"a\": {\"b\": 1}}"), resolver, untouched);
        assertFalse(untouched[0]);
    }
}
