/*
 * Manages an SslClient connection for an Android host, along with a session id kept in
 * SharedPreferences. Construction connects first. It reuses the stored id only while the app's
 * versionName and the connection's version match the stored pair and a check value, recomputed by
 * a command over the connection, also matches. If the versions differ it creates a new id; if only
 * the check fails it clears the stored keys and throws. Other methods read connection details,
 * send commands and forward connection events to the SdkCallback.
 */
package app.text;

import android.content.Context;
import android.content.SharedPreferences;

import errors.ChallengeException;
import errors.SessionException;

import java.util.List;
import java.util.TooManyListenersException;
import java.util.UUID;

import sdk.SdkCallback;

public class SessionClient implements ResultListener {
	public static final String VERSION_PARAM = Decoder.decodeLiteral(0, 29, 126);

	public static final String PREFS_FILE = Decoder.decodeLiteral(29, 23, 81);

	public static final String KEY_SESSION_ID = Decoder.decodeLiteral(52, 19, 61);

	public static final String KEY_ACCOUNT = Decoder.decodeLiteral(71, 21, 109);

	public static final String KEY_VERSION = Decoder.decodeLiteral(92, 21, 109);

	public static final String KEY_CHECK = Decoder.decodeLiteral(113, 21, 80);

	public Context context;

	public final SdkCallback eventSink;

	public ServiceConfig config;

	public DomainLookup resultParser;

	public SslClient connection;

	/**
	 * Threshold used by log. It is read from the server during connect and keeps its previous
	 * value (0 at first) when the reply is not a number.
	 */
	public int logLevel;

	public String sessionId;

	public List<CheckResult> pendingRequests;

	/** Event handler and observer the session holds for its host; cleanup clears both. */
	public Object handler, observer;

	public SessionClient(Context context, SdkCallback logger, ServiceConfig config) {
		this.context = context;
		this.eventSink = logger;
		this.config = config;
		this.resultParser = new DomainLookup(config);

		// Has to come first, because getVersion and computeCheck below both use the connection.
		connect(context, config.serverUrl);

		String accountToken;
		try {
			// Any failure to read the package's versionName leaves an empty string, which is then
			// stored and compared like any other value.
			accountToken = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			accountToken = "";
		}

		ensureConnected();
		String accountToken0 = this.connection.getVersion();

		SharedPreferences prefs = this.context.getSharedPreferences(PREFS_FILE, 0);
		String sessionId = readPref(prefs, KEY_SESSION_ID);
		// storedAccount reads the app versionName saved under KEY_VERSION, and storedVersion reads
		// the connection version saved under KEY_ACCOUNT, matching the writes below.
		String storedAccount = prefs.getString(KEY_VERSION, null);
		String storedVersion = prefs.getString(KEY_ACCOUNT, null);
		String storedToken = prefs.getString(KEY_CHECK, null);

		// The stored session id is reused only while both versions are unchanged
		boolean account = storedAccount != null && storedVersion != null
				&& accountToken.equals(storedAccount) && accountToken0.equals(storedVersion);

		// For a new session, a lowercase random UUID and its check value are stored under four
		// keys, each in its own committed edit.
		if (!account) {
			sessionId = UUID.randomUUID().toString().toLowerCase();
			storedToken = computeCheck(sessionId, accountToken, accountToken0);

			prefs.edit().putString(KEY_SESSION_ID, sessionId).commit();
			prefs.edit().putString(KEY_VERSION, accountToken).commit();
			prefs.edit().putString(KEY_ACCOUNT, accountToken0).commit();
			prefs.edit().putString(KEY_CHECK, storedToken).commit();
		} else {
			boolean storedValid = sessionId != null && storedToken != null
					&& computeCheck(sessionId, storedAccount, storedVersion).equals(storedToken);

			// Removing every key makes storedAccount null on the next construction, which then
			// starts a new session instead of failing again.
			if (!storedValid) {
				prefs.edit().remove(KEY_SESSION_ID).commit();
				prefs.edit().remove(KEY_VERSION).commit();
				prefs.edit().remove(KEY_ACCOUNT).commit();
				prefs.edit().remove(KEY_CHECK).commit();
				throw new ChallengeException(Decoder.decodeLiteral(339, 25, 7));
			}
		}

		this.sessionId = sessionId;
	}

	public static String readPref(SharedPreferences prefs, String key) {
		return prefs.getString(key, null);
	}

	public void ensureConnected() {
		if (connection == null) {
			connect(context, config.serverUrl);
		}
	}

	/**
	 * The path is always sent as a command. Only a non-empty path then replaces the server list
	 * with resultParser's matches and sets the client certificate from findServer. Each failure is
	 * rewrapped with the path appended to the message.
	 */
	public void setDirectory(String path) throws WrappedCodecException {
		ensureConnected();
		connection.writeCommand(path);

		if (path != null && path.length() != 0) {
			try {
				CloneableList servers = connection.getInputStream();
				servers.clear();

				List<KeyHolder> found = resultParser.findServers(path);

				for (int i = 0; i < found.size(); i++) {
					KeyHolder server = found.get(i);
					servers.add(server);
				}
			} catch (WrappedCodecException ex) {
				throw new WrappedException(Decoder.decodeLiteral(218, 24, 35) + path,
						ex);
			}

			try {
				connection.setClientCertificate(resultParser.findServer(path));
			} catch (WrappedCodecException ex) {
				throw new WrappedException(Decoder.decodeLiteral(242, 33, 108)
						+ path, ex);
			}

		}
	}

	public void setBlocking(boolean enabled) throws WrappedCodecException {
		if (connection != null)
			connection.setStrictMode(enabled);
	}

	/**
	 * Getters of this form return an empty string while disconnected instead of reconnecting.
	 */
	public String getRemoteHost() {
		return connection != null ? connection.engine.remoteHost.value() : "";
	}

	public String getRemoteVersion() {
		return connection != null ? connection.engine.remoteVersion.value() : "";
	}

	/**
	 * Reconnects if needed, then falls back from name to host to address and returns the first
	 * non-empty value; the address is returned even when it is empty.
	 */
	public String getServerName() {
		ensureConnected();
		String name = connection.engine.serverName.value();

		if (name.length() > 0)
			return name;

		name = connection.engine.serverHost.value();

		if (name.length() > 0)
			return name;

		name = connection.engine.serverAddress.value();

		return name;
	}

	/**
	 * Any failure, including a null connection or a non-numeric reply, yields 300.
	 */
	public int getTimeout() {
		int timeout;

		try {
			timeout = Integer.parseInt(connection.execute(Decoder.decodeLiteral(196, 22, 119)));
		} catch (Exception ex) {
			timeout = 300;
		}

		return timeout;
	}

	/**
	 * Uses the same fallback order as getServerName, applied to the local values.
	 */
	public String getLocalName() {
		ensureConnected();
		String name = connection.engine.localName.value();

		if (name.length() > 0)
			return name;

		name = connection.engine.localHost.value();

		if (name.length() > 0)
			return name;

		name = connection.engine.localAddress.value();

		return name;
	}

	public String getProxyHost() {
		return connection != null ? connection.engine.proxyHost.value() : "";
	}

	public String getFirewallHost() {
		return connection != null ? connection.engine.firewallHost.value() : "";
	}

	public String getStatus() {
		return connection != null ? connection.engine.statusText() : "";
	}

	public String sendCommand(String command) throws WrappedCodecException {
		return connection != null ? connection.execute(command) : "";
	}

	/**
	 * The check is whatever the connection returns for a fixed prefix followed by the id and both
	 * versions, so the result depends on the server and on argument order. A failed command
	 * becomes a ChallengeException.
	 */
	public final String computeCheck(String sessionId, String version0, String version1) {
		String payload = new StringBuilder().append(Decoder.decodeLiteral(364, 20, 31)).append(sessionId)
				.append(version0).append(version1).toString();

		try {
			return connection.execute(payload);
		} catch (WrappedCodecException ex) {
			throw new ChallengeException(Decoder.decodeLiteral(384, 39, 86));
		}
	}

	/**
	 * A failure of the closing command is ignored; the connection is dropped either way, and
	 * ensureConnected builds a new one on its next use.
	 */
	public void disconnect() {
		if (connection != null) {
			try {
				connection.execute(Decoder.decodeLiteral(134, 18, 111));
			} catch (WrappedCodecException ex) {
			}

			connection = null;
		}
	}

	/**
	 * Messages above logLevel are dropped, and exceptions from the sink are swallowed.
	 */
	public void log(int level, String category, String message) {
		if (eventSink != null && logLevel >= level)
			try {
				eventSink.fireLog(level, category, message);
			} catch (Exception ex) {
			}
	}

	/**
	 * Order matters here. Pre-connect options are sent before the listener is set and before the
	 * version command. Post-connect options and two fixed commands follow it, and the log level is
	 * read last.
	 */
	public final void connect(Context context, String targetUrl) {
		connection = new SslClient(context, targetUrl);
		applyOptions(true);

		try {
			connection.setListener(this);
		} catch (TooManyListenersException ex) {
		}

		try {
			connection.execute(Decoder.decodeLiteral(312, 19, 25) + VERSION_PARAM);
		} catch (WrappedCodecException ex) {
			throw new WrappedException(ex);
		}

		applyOptions(false);

		try {
			sendCommand(Decoder.intsToTextThird(0, 18, 84));
			sendCommand(Decoder.intsToTextThird(18, 22, 68));
		} catch (WrappedCodecException ex) {
			throw new WrappedException(ex);
		}

		try {
			logLevel = Integer.parseInt(connection.execute(Decoder.decodeLiteral(331, 8, 41)));
		} catch (WrappedCodecException ex) {
			throw new WrappedException(ex);
		} catch (NumberFormatException ex) {
		}
	}

	@Override
	public void handleEvent(TimeoutEvent event) {
		if (eventSink != null)
			eventSink.fireTimeout(event.timeout);
	}

	@Override
	public void handleEvent(ProgressEvent event) {
		if (eventSink != null)
			eventSink.fireProgress(event.progress);
	}

	@Override
	public void handleEvent(SslEvent event) {
		// Unlike log, event forwarding does not check logLevel.
		if (eventSink != null)
			eventSink.fireLog(event.errorCode, event.message, event.detail);
	}

	@Override
	public void handleEvent(ServerAuthEvent event) {
		if (eventSink != null) {
			// A one-element array lets the callback change the acceptance, which is then copied
			// back into the event.
			boolean[] accepted = new boolean[] { event.accepted };
			eventSink.fireSSLServerAuthentication(event.hostName, event.reason,
					event.detail, event.certificate, accepted);
			event.accepted = accepted[0];
		}
	}

	@Override
	public void handleEvent(final AlertEvent event) {
		if (eventSink != null) {
			String msg = Decoder.decodeLiteral(423, 15, 8) + event.code + "] " + event.message;
			eventSink.fireLog(1, msg, AppContext.traceTag);
		}
	}

	@Override
	public void handleEvent(SslStatusEvent event) {
		if (eventSink != null)
			eventSink.fireSSLStatus(event.status);
	}

	// Sends the configured options whose prefix matches the requested phase
	public final void applyOptions(boolean preConnect) {
		// The blockedHosts list is used here as a list of option commands; a null list sends
		// nothing.
		List<String> options = config.blockedHosts;
		if (options == null)
			return;

		for (String option : options) {
			if (preConnect != option.startsWith(Decoder.decodeLiteral(275, 4, 31)))
				continue;

			try {
				connection.execute(option);
			} catch (WrappedCodecException ex) {
				throw new SessionException(Decoder.decodeLiteral(279, 33, 27) + option, ex);
			}
		}
	}
}
