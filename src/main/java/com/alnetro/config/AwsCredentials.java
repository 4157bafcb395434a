/*
 * Turns a JSON credentials string into one of three credential shapes: a static key pair
 * (optionally with a session token and role ARN), a web identity token with a role ARN, or a bare
 * role ARN. The factory methods first collect the recognised keys, then check which combinations
 * are allowed against the eks_irsa flag and the web-identity switch. They then pick one of three
 * private constructors, and each constructor fixes the Type. Callers should check getType before
 * reading the getters, because fields that do not belong to that shape stay null.
 */
package com.alnetro.config;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.core.SdkSystemSetting;

// Common code to parse AWS credentials to the format understandable
// by our AWS libraries.
public class AwsCredentials {

  public enum Type {
    ACCESS_KEY,
    WEB_IDENTITY,
    ROLE_ARN
  }

  /**
   * JSON key names for the credential fields; the parser matches them ignoring case, and it skips
   * keys that match none of them.
   */
  public static String AWS_ACCESS_KEY_ID = "aws_access_key_id";
  public static String AWS_SECRET_ACCESS_KEY = "aws_secret_access_key";
  public static String AWS_SESSION_TOKEN = "aws_session_token";
  public static String AWS_WEB_IDENTITY_TOKEN = "aws_web_identity_token";
  public static String AWS_ROLE_ARN = "role_arn";

  /**
   * Names of the JVM system properties that the AWS SDK reads for region, key id, secret key and
   * session token, taken from SdkSystemSetting.
   */
  public static final String[] SYSTEM_PROPERTIES = new String[]{
    SdkSystemSetting.AWS_REGION.property(),
    SdkSystemSetting.AWS_ACCESS_KEY_ID.property(),
    SdkSystemSetting.AWS_SECRET_ACCESS_KEY.property(),
    SdkSystemSetting.AWS_SESSION_TOKEN.property(),
  };

  /**
   * Tells which fields are set: ACCESS_KEY sets the key pair plus an optional token and role,
   * WEB_IDENTITY sets the token and role, ROLE_ARN sets the role only.
   */
  private Type type;
  private String accessKeyId;
  private String secretAccessKey;
  private String sessionToken;
  private String webIdentityToken;
  private String roleArn;

  /**
   * @return a {@link AwsCredentials} based on the JSON credentials stored in
   * {@code awsCredentials}, or null if no credentials are given. Supports
   * "aws_access_key_id"/"aws_secret_access_key" pairs as well as a bare role ARN.
   */
  public static AwsCredentials createAwsCredentials(String awsCredentials, boolean isEksIrsa) throws Exception {
    // Passes allowWebIdentity as false, so any input with a web identity token and no key pair
    // ends in an exception here.
    return createAwsCredentials(awsCredentials, isEksIrsa, false);
  }

  /**
   * With allowWebIdentity, a web identity token together with a role ARN gives a WEB_IDENTITY
   * object instead of being refused.
   */
  public static AwsCredentials createAwsCredentials(String awsCredentials, boolean isEksIrsa, boolean allowWebIdentity) throws Exception {
    // A null or empty string returns null before parsing; non-object JSON fails at getAsJsonObject
    // below.
    JsonElement creds =
            Strings.isNullOrEmpty(awsCredentials) ? null : JsonParser.parseString(awsCredentials);
    if (creds == null) {
      return null;
    }
    String accessKeyId = null;
    String secretAccessKey = null;
    String sessionToken = null;
    String webIdentityToken = null;
    String roleArn = null;

    Set<Map.Entry<String, JsonElement>> entrySet = creds.getAsJsonObject().entrySet();
    for (Map.Entry<String, JsonElement> entry : entrySet) {
      String key = entry.getKey();
      // Each value is read through getAsString, so a number such as 5 is kept as the text "5".
      String value = entry.getValue().getAsString();
      // Because matching ignores case, "AWS_ACCESS_KEY_ID" and "aws_access_key_id" fill the same
      // variable, and the one iterated later overwrites the earlier.
      if (key.equalsIgnoreCase(AWS_ACCESS_KEY_ID)) {
        accessKeyId = value;
      } else if (key.equalsIgnoreCase(AWS_SECRET_ACCESS_KEY)) {
        secretAccessKey = value;
      } else if (key.equalsIgnoreCase(AWS_SESSION_TOKEN)) {
        sessionToken = value;
      } else if (key.equalsIgnoreCase(AWS_WEB_IDENTITY_TOKEN)) {
        webIdentityToken = value;
      } else if (key.equalsIgnoreCase(AWS_ROLE_ARN)) {
        roleArn = value;
      }
    }

    // With no key half present, the choice is web identity, bare role ARN, or nothing. A web
    // identity token ends in an exception unless allowWebIdentity. The check order decides the message: missing
    // role_arn first, then eks_irsa, then unsupported.
    if (Strings.isNullOrEmpty(accessKeyId) && Strings.isNullOrEmpty(secretAccessKey)) {
      if (!Strings.isNullOrEmpty(webIdentityToken)) {
        if (Strings.isNullOrEmpty(roleArn)) {
          throw new IllegalArgumentException(
                  AWS_WEB_IDENTITY_TOKEN + " specified but not " + AWS_ROLE_ARN);
        }
        if (isEksIrsa) {
          throw new IllegalArgumentException(AWS_WEB_IDENTITY_TOKEN +
                          " specified with unexpected creds_mode \"eks_irsa\"");
        }
        // For example, {"aws_web_identity_token":"t","role_arn":"r"} with allowWebIdentity true
        // and isEksIrsa false gives WEB_IDENTITY.
        if (allowWebIdentity) {
          return new AwsCredentials(webIdentityToken, roleArn);
        }
        throw new IllegalArgumentException(AWS_WEB_IDENTITY_TOKEN + " isn't yet supported for Iceberg");
      } else if (!Strings.isNullOrEmpty(roleArn)) {
        return new AwsCredentials(roleArn);
      } else {
        // NO_CREDENTIALS
        return null;
      }
    }
    // At least one half of the pair is present here, so {"aws_access_key_id":"A"} alone fails with
    // the missing secret message.
    if (Strings.isNullOrEmpty(secretAccessKey)) {
      throw new IllegalArgumentException(AWS_ACCESS_KEY_ID + " specified, but not " + AWS_SECRET_ACCESS_KEY);
    }
    if (Strings.isNullOrEmpty(accessKeyId)) {
      throw new IllegalArgumentException(AWS_SECRET_ACCESS_KEY + " specified, but not " + AWS_ACCESS_KEY_ID);
    }
    // eks_irsa mode refuses static keys even when both are complete.
    if (isEksIrsa) {
      throw new IllegalArgumentException(AWS_ACCESS_KEY_ID + " and/or " +
              AWS_SECRET_ACCESS_KEY + " specified with unexpected creds_mode \"eks_irsa\"");
    }
    if (!Strings.isNullOrEmpty(webIdentityToken)) {
      throw new IllegalArgumentException(AWS_WEB_IDENTITY_TOKEN + " specified together with " +
              AWS_ACCESS_KEY_ID + " or " + AWS_SECRET_ACCESS_KEY);
    }
    // The session token and role ARN are optional here and are stored as null when absent.
    return new AwsCredentials(accessKeyId, secretAccessKey, sessionToken, roleArn);
  }

  public Type getType() {
    return type;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public String getWebIdentityToken() {
    return webIdentityToken;
  }

  public String getRoleArn() {
    return roleArn;
  }

  private AwsCredentials(String accessKeyId, String secretAccessKey, String sessionToken, String roleArn) {
    this.type = Type.ACCESS_KEY;
    this.accessKeyId = accessKeyId;
    this.secretAccessKey = secretAccessKey;
    this.sessionToken = sessionToken;
    this.roleArn = roleArn;
  }
  private AwsCredentials(String webIdentityToken, String roleArn) {
    this.type = Type.WEB_IDENTITY;
    this.webIdentityToken = webIdentityToken;
    this.roleArn = roleArn;
  }
  private AwsCredentials(String roleArn) {
    this.type = Type.ROLE_ARN;
    this.roleArn = roleArn;
  }
}
