/*
 * Holds connector source offsets in memory as a map from source-partition maps to offset maps,
 * filled once from a JSON array of {key, value} entries given to the constructor. The entries are
 * decoded with a JsonConverter, which must be configured before parsing starts. get and set both
 * lock the shared map, so the accessors handed out by getAccessor can read and write it from
 * several threads.
 */
package com.alnetro.extractor.debezium;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.storage.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorOffsetStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectorOffsetStore.class);
    private final Converter converter;
    /**
     * Keyed by source partition and valued by source offset; it is also the lock that get and set
     * hold.
     */
    private final Map<Map<String, Object>, Map<String, Object>> data;

    public ConnectorOffsetStore(String offsets) {
        this.converter = new JsonConverter();
        this.data = new HashMap<>();

        Map<String, String> internalConverterConfig = Collections.singletonMap("schemas.enable", "false");
        converter.configure(internalConverterConfig, true);

        deserializeSourceOffsets(offsets);
    }

    public TaskOffsetAccessor getAccessor() { return new TaskOffsetAccessor(this, converter); }

    /**
     * Every requested key appears in the result, and a partition with no stored offset maps to
     * null.
     */
    public Map<Map<String, Object>, Map<String, Object>> get(Collection<Map<String, Object>> keys) {
        HashMap<Map<String, Object>, Map<String, Object>> result = new HashMap<>();
        synchronized (data) {
            for (Map<String, Object> key : keys) {
                result.put(key, data.get(key));
            }
            return result;
        }
    }

    /**
     * A value for a partition that is already stored replaces the old one.
     */
    public void set(Map<Map<String, Object>, Map<String, Object>> values) {
        synchronized (data) {
            data.putAll(values);
        }
    }

    /**
     * Handles a key or value that arrived as a JSON string holding escaped JSON. For example,
     * `"{\"server\":\"db1\"}"` unescapes to `"{"server":"db1"}"`, and trimming the quotes gives
     * `{"server":"db1"}`. An object node serializes without outer quotes, so nothing is trimmed.
     */
    private String unescapeAndTrimQuotes(String input) {
        if (input == null || input.isEmpty()) {
            return null;
        }

        String result = StringEscapeUtils.unescapeJava(input);

        if (result.startsWith("\"") && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1);
        }

        return result;
    }

    private void deserializeSourceOffsets(String offsets) {
        if (offsets == null || offsets.trim().isEmpty()) {
            LOGGER.info("Offsets string is empty");
            return;
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(offsets);
            // A root that is not an array is skipped without error, and so are elements that are
            // not objects and entries lacking key or value. Those partitions stay unset.
            if (rootNode.isArray()) {
                for (JsonNode element : rootNode) {
                    if (element.isObject()) {
                        JsonNode keyNode = element.get("key");
                        JsonNode valueNode = element.get("value");
                        if (keyNode != null && valueNode != null) {
                            String keyJson = unescapeAndTrimQuotes(objectMapper.writeValueAsString(keyNode));
                            String valueJson = unescapeAndTrimQuotes(objectMapper.writeValueAsString(valueNode));

                            // The casts assume both sides decode to JSON objects; anything else
                            // throws, and the catch below rethrows it as a ConnectException.
                            Map<String, Object> k = (Map<String, Object>) converter.toConnectData("", keyJson.getBytes(StandardCharsets.UTF_8)).value();
                            Map<String, Object> v = (Map<String, Object>) converter.toConnectData("", valueJson.getBytes(StandardCharsets.UTF_8)).value();
                            data.put(k, v);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs the whole input string, then aborts construction.
            LOGGER.error("Error parsing offsets JSON: {} for input `{}`" , e.getMessage(), offsets);
            throw new ConnectException(e);
        }
    }
}
