/*
 * Reads service settings once from a ConfigSource into final fields. On/off switches go through
 * parseBoolean with a default for each setting, while lists, maps and strings are stored as the
 * source returns them. Nothing is reread, so a change in the source after construction does not
 * reach an existing instance.
 */
package app.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sdk.ConfigSource;

/**
 * Configuration values read from a ConfigSource.
 */
public class ServiceConfig
{
	/**
	 * The keys that ConfigSource.ConfigKeys does not supply are built by Decoder.decodeSegment,
	 * once, when the class loads.
	 */
	public static final String KEY_TEST_MODE = Decoder.decodeSegment(0, 41, 112);
	public static final String KEY_VERBOSE = Decoder.decodeSegment(41, 30, 76);
	public static final String KEY_SSL_VERIFY = Decoder.decodeSegment(71, 22, 38);
	public static final String KEY_CACHE_ENABLED = Decoder.decodeSegment(93, 26, 82);
	public static final String KEY_RETRY = Decoder.decodeSegment(119, 29, 73);
	public static final String KEY_REGION = Decoder.decodeSegment(148, 16, 41);

	public final boolean testMode;
	public final boolean verbose;
	public final boolean sslVerify;
	public final boolean cacheEnabled;
	public final boolean retryOnError;

	public final List<String> blockedHosts;
	public final Map<String, String> headers;
	public final Map<String, String> parameters;
	public final List<String> allowedCards;
	public final List<String> excludedCards;
	public final List<String> trustedCerts;
	public final String serverUrl;
	public final String apiKey;
	public final String region;
	public final List<String> names;
	public final String progressColor;
	public final boolean minDisplayEnabled;

	public ServiceConfig(ConfigSource ext)
	{
		// An absent or unrecognized value falls back to the given default. So sslVerify and
		// retryOnError stay true unless a recognized false value turns them off, and the other
		// switches stay false unless turned on.
		testMode = parseBoolean(ext.getString(null, KEY_TEST_MODE), false);
		verbose = parseBoolean(ext.getString(null, KEY_VERBOSE), false);
		sslVerify = parseBoolean(ext.getString(null, KEY_SSL_VERIFY), true);
		cacheEnabled = parseBoolean(ext.getString(null, KEY_CACHE_ENABLED), false);
		retryOnError = parseBoolean(ext.getString(null, KEY_RETRY), true);

		blockedHosts = ext.getList(ConfigSource.ConfigKeys.BLOCKED_HOSTS);
		headers = ext.getMap(ConfigSource.ConfigKeys.HEADERS);
		parameters = ext.getMap(ConfigSource.ConfigKeys.PARAMETERS);
		allowedCards = ext.getList(ConfigSource.ConfigKeys.ALLOWED_CARDS);
		excludedCards = ext.getList(ConfigSource.ConfigKeys.EXCLUDED_CARDS);
		trustedCerts = ext.getList(ConfigSource.ConfigKeys.TRUSTED_CERTS);
		serverUrl = ext.getString(null, ConfigSource.ConfigKeys.SERVER_URL);
		apiKey = ext.getString(null, ConfigSource.ConfigKeys.API_KEY);
		region = ext.getString(null, KEY_REGION);
		List<String> nameList = ext.getList(ConfigSource.ConfigKeys.NAMES);
		// Only names is guaranteed non-null, because a missing list becomes an empty ArrayList.
		// The other lists and maps keep whatever the source returned.
		names = nameList != null ? nameList : new ArrayList<String>();
		progressColor = ext.getString(null, ConfigSource.ConfigKeys.PROGRESS_COLOR);
		minDisplayEnabled = parseBoolean(ext.getString(null, ConfigSource.ConfigKeys.MIN_DISPLAY_ENABLED), false);

		// Read but not stored
		ext.getString(null, ConfigSource.ConfigKeys.EXTRA);
	}

	/**
	 * Null or empty input returns the default at once. Otherwise the value is lowercased, trimmed
	 * and compared with the listed true and false tokens. For example, "  " trims to "" and
	 * returns false rather than the default, while "2" matches nothing and returns defaultValue.
	 */
	public final boolean parseBoolean(String value, boolean defaultValue)
	{
		if (value == null || value.length() == 0)
			return defaultValue;

		String lower = value.toLowerCase().trim();

		if (lower.equals(Decoder.decodeSegment(164, 4, 53)) || lower.equals("1") || lower.equals(Decoder.decodeSegment(168, 3, 106)))
			return true;
		if (lower.equals(Decoder.decodeSegment(171, 5, 80)) || lower.equals("0") || lower.equals(""))
			return false;

		return defaultValue;
	}
}
