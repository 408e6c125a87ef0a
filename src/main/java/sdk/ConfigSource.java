/*
 * Wraps a flat map of configuration values and reads them back as strings, string lists or string
 * maps. Grouped entries live under a dotted key, so getString with a group looks up "group.key",
 * while the other getters use the key as given. ConfigKeys supplies the entry names.
 */
package sdk;

import java.util.List;
import java.util.Map;

import app.text.StringDecoder;

/**
 * Configuration handed to the SDK's initialize: named strings, lists and maps.
 */
public class ConfigSource {

    /**
     * Names of the configuration entries the SDK reads. A hidden constant table: each name is a
     * placeholder from its number; no entry name is written here.
     */
    public static final class ConfigKeys {
        /**
         * The names come from StringDecoder.decode, with the first argument running 0 to 11 in
         * declaration order and the same two further arguments each time. They are computed once,
         * when ConfigKeys is first used.
         */
        public static final String BLOCKED_HOSTS = StringDecoder.decode(0, 12, 51);
        public static final String HEADERS = StringDecoder.decode(1, 12, 51);
        public static final String PARAMETERS = StringDecoder.decode(2, 12, 51);
        public static final String ALLOWED_CARDS = StringDecoder.decode(3, 12, 51);
        public static final String EXCLUDED_CARDS = StringDecoder.decode(4, 12, 51);
        public static final String TRUSTED_CERTS = StringDecoder.decode(5, 12, 51);
        public static final String SERVER_URL = StringDecoder.decode(6, 12, 51);
        public static final String API_KEY = StringDecoder.decode(7, 12, 51);
        public static final String EXTRA = StringDecoder.decode(8, 12, 51);
        public static final String NAMES = StringDecoder.decode(9, 12, 51);
        public static final String PROGRESS_COLOR = StringDecoder.decode(10, 12, 51);
        public static final String MIN_DISPLAY_ENABLED = StringDecoder.decode(11, 12, 51);
    }

    /**
     * This is the caller's map itself, not a copy, so later changes to it show in every read.
     */
    private final Map<String, Object> values;

    /**
     * Values by key; a value under a group is stored as "group.key".
     */
    public ConfigSource(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String group, String key) {
        // A null group reads key directly; otherwise group "ui" with key "color" reads "ui.color".
        // Any stored type is turned into text with toString, and an absent entry gives null.
        Object value = values.get(group == null ? key : group + "." + key);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public List<String> getList(String key) {
        // Unchecked cast: a stored value that is not a List fails here with ClassCastException,
        // while wrong element types only fail when an element is used.
        return (List<String>) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getMap(String key) {
        // As in getList: a value that is not a Map fails here, and wrong entry types only fail
        // when an entry is read.
        return (Map<String, String>) values.get(key);
    }
}
