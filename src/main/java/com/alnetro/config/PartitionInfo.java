/*
 * Holds the per-partition settings one job works with: connection string, config and credential
 * JSON text, flags recording whether config and credentials were expanded, a handle, file name,
 * opaque cookie bytes, pipeline JSON, extra arguments, source offsets and sync identifiers. Most
 * members are plain accessors. Config keeps a lazily parsed JsonElement that setConfig discards,
 * so setConfig must come before parseConfig, and getParsedConfig is only meaningful after
 * parseConfig returned true.
 */
package com.alnetro.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class PartitionInfo {

  String m_connectionString;
  String m_config;
  /**
   * Cache of m_config parsed; null until parseConfig succeeds and again after every setConfig.
   */
  JsonElement m_parsedConfig;

  String m_credentials;
  boolean m_hasExpandedConfig;
  boolean m_hasExpandedCredentials;

  String m_handle;

  String m_fileName;

  /**
   * Stored and returned as the same array, so changes through either reference are visible to all
   * holders.
   */
  byte[] m_cookie;

  String m_pipelineJson;
  String m_extraArgs;
  String m_sourceOffsets;

  public long m_syncId;
  public int commandId;
  public boolean m_willCommitMetadata;
  public long startOffset;
  public long endOffset;

  public String getConnectionString() {
    return m_connectionString;
  }

  public String getConfig() {
    return m_config;
  }

  public String getCredentials() {
    return m_credentials;
  }

  public boolean getHasExpandedConfig() {
    return m_hasExpandedConfig;
  }

  public boolean getHasExpandedCredentials() {
    return m_hasExpandedCredentials;
  }

  public byte[] getCookie() {
    return m_cookie;
  }

  public String getPipelineJson() {
    return m_pipelineJson;
  }

  public String getExtraArgs() {
    return m_extraArgs;
  }

  public String getSourceOffsets() {
    return m_sourceOffsets;
  }

  public String getHandle() {
    return m_handle;
  }

  public String getFileName() {
    return m_fileName;
  }

  public void setConnectionString(String str) {
    m_connectionString = str;
  }

  public void setConfig(String str) {
    // Clearing the cache forces the next parseConfig to read the new text instead of returning the
    // old tree.
    m_parsedConfig = null;
    m_config = str;
  }

  /**
   * Returns true at once when a parsed tree is cached; on a parse failure it returns false and
   * leaves the cache null, so a later call tries again.
   */
  public boolean parseConfig() {
    if (m_parsedConfig != null) {
      return true;
    }

    try {
      m_parsedConfig = JsonParser.parseString(m_config);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns null unless parseConfig has succeeded since the last setConfig.
   */
  public JsonElement getParsedConfig() {
    return m_parsedConfig;
  }

  public void setCredentials(String str) {
    m_credentials = str;
  }

  public void setHasExpandedConfig(boolean hasExpandedConfig) {
    m_hasExpandedConfig = hasExpandedConfig;
  }

  public void setHasExpandedCredentials(boolean hasExpandedCredentials) {
    m_hasExpandedCredentials = hasExpandedCredentials;
  }

  public void setCookie(byte[] cookie) {
    m_cookie = cookie;
  }

  public void setPipelineJson(String str) {
    m_pipelineJson = str;
  }

  public void setExtraArgs(String str) {
    m_extraArgs = str;
  }

  public void setSourceOffsets(String str) {
    m_sourceOffsets = str;
  }

  public void setSyncId(long id) {
    m_syncId = id;
  }
  
  public void setHandle(String str) {
    m_handle = str;
  }
  
  public void setFileName(String str) {
    m_fileName = str;    
  }
}
