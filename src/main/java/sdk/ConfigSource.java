package sdk;

import java.util.List;
import java.util.Map;

/**
 * Configuration handed to the SDK's initialize: named strings, lists and maps.
 */
public class ConfigSource {

    /**
     * Names of the configuration entries the SDK reads.
     */
    public static final class ConfigKeys {
        public static final String BLOCKED_HOSTS = "blocked_hosts";
        public static final String HEADERS = "headers";
        public static final String PARAMETERS = "parameters";
        public static final String ALLOWED_CARDS = "allowed_cards";
        public static final String EXCLUDED_CARDS = "excluded_cards";
        public static final String TRUSTED_CERTS = "trusted_certs";
        public static final String SERVER_URL = "server_url";
        public static final String API_KEY = "api_key";
        public static final String EXTRA = "extra";
        public static final String NAMES = "names";
        public static final String PROGRESS_COLOR = "progress_color";
        public static final String MIN_DISPLAY_ENABLED = "min_display_enabled";
    }

    public final Map<String, Object> values;

    /**
     * Values by key; a value under a group is stored as "group.key".
     */
    public ConfigSource(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String group, String key) {
        Object value = values.get(group == null ? key : group + "." + key);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public List<String> getList(String key) {
        return (List<String>) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getMap(String key) {
        return (Map<String, String>) values.get(key);
    }
}
