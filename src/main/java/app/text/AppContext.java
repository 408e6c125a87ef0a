/*
 * Holds the single shared SDK state behind the ThreeDsServiceApi operations and guards them with
 * an initialized flag. initialize must run first: it checks the context and config, builds the
 * ServiceConfig and SessionClient, turns integrity findings into risk callbacks, gathers
 * environment check results into the session's pending requests and may install a crash handler.
 * createTransaction and getSDKVersion then work through the session connection, and
 * createTransaction copies the pending results into the connection's error stream before writing
 * the session id. cleanup tears the session down and resets the flag so initialize can run again.
 */
package app.text;

import android.content.Context;
import android.os.Looper;

import exceptions.AlreadyInitializedException;
import exceptions.ConfigException;
import exceptions.NotInitializedException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import sdk.SdkCallback;
import sdk.ConfigSource;
import sdk.TransactionCallback;
import sdk.Transaction;
import sdk.RiskFinding;

import ui.Headers;

public class AppContext implements ThreeDsServiceApi {

    /**
     * initialize reports integrity findings through this instance, so those risk events reach
     * INSTANCE.callback whichever AppContext ran initialize.
     */
    public static final AppContext INSTANCE = new AppContext();

    public Context appContext;
    public ServiceConfig config;
    public SessionClient state;
    public Headers listener;
    /**
     * Integrity findings from initialize; getWarnings hands out copies and cleanup sets this to
     * null.
     */
    public List<RiskFinding> warnings;

    /**
     * Set only as the last step of initialize, so an exception part-way through leaves it false
     * and initialize can be retried; cleanup clears it again.
     */
    public boolean initialized = false;

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /**
     * Tags passed to SessionClient.log by logError, logInfo and logTrace respectively.
     */
    public static final String errorTag = Decoder.decodeUnit(0, 7, 56);
    public static final String infoTag = Decoder.decodeUnit(7, 10, 114);
    public static final String traceTag = Decoder.decodeUnit(17, 8, 123);

    /**
     * Created on first use by getErrorReporter.
     */
    public CallbackForwarder errorReporter;

    /**
     * Receives risk events from reportCheck; while null, reportCheck sends nothing.
     */
    public TransactionCallback callback;

    public AppContext() {
    }

    @Override
    public void cleanup(Context context) {
        // Throws NotInitializedException unless initialize has completed, so cleanup cannot run
        // twice without an initialize in between.
        ensureInitialized();
        ScanRegistry.entries.clear();
        listener = null;
        warnings = null;
        SessionClient sessionState = state;
        // The shutdown command is sent before shutdown() so that the connection is still usable. A
        // WrappedCodecException here does not stop the teardown.
        SslClient connection = sessionState.connection;
        if (connection != null) {
            try {
                connection.sendCommand(Decoder.decodeCommand(152, 19, 18));
            } catch (WrappedCodecException ignored) {
            }
        }
        sessionState.disconnect();
        // Each pending check result goes back to CheckResultPool and the list is dropped, so the
        // next initialize starts from a new list.
        List<CheckResult> results = sessionState.pendingRequests;
        if (results != null) {
            for (int i = 0, size = results.size(); i < size; i++) {
                CheckResultPool.release(sessionState.pendingRequests.get(i));
            }
            sessionState.pendingRequests.clear();
            sessionState.pendingRequests = null;
        }
        // The SessionClient object itself stays in state, so the logging helpers still reach it
        // until the next initialize replaces it.
        sessionState.handler = null;
        sessionState.config = null;
        sessionState.sessionId = null;
        sessionState.observer = null;

        // From here every guarded method throws again until initialize runs.
        initialized = false;
        appContext = null;
    }

    @Override
    public Transaction createTransaction(String directoryServerId, String protocol) {
        ensureInitialized();
        RootChecker.checkEnvironment(-1);
        Transaction transaction;
        SessionClient sessionState = state;
        // The connection must exist before flush and writeText use it.
        sessionState.ensureConnected();
        try {
            sessionState.connection.flush();
            List<CheckResult> reqlist = sessionState.pendingRequests;
            // Pending results from initialize replace whatever the error stream held; a null or
            // empty list leaves the stream untouched.
            if (reqlist != null && reqlist.size() > 0) {
                CloneAwareList errlist = sessionState.connection.getErrorStream();
                errlist.clear();
                errlist.addAll(reqlist);
            }

            sessionState.connection.writeText(sessionState.sessionId);

        } catch (WrappedCodecException e) {
            throw new WrappedException(e);
        }
        // The transaction is built from the caller's two arguments alone; no session state is
        // passed to it.
        transaction = new ChallengeType(directoryServerId, protocol);

        return transaction;
    }

    @Override
    public String getSDKVersion() {
        ensureInitialized();
        SessionClient sessionState = state;
        sessionState.ensureConnected();
        String version = sessionState.connection.getVersion();
        return version;
    }

    @Override
    public List<RiskFinding> getWarnings() {
        ensureInitialized();
        // A new list is returned either way, so callers can change it without touching the stored
        // findings.
        return warnings == null ? new ArrayList<RiskFinding>() :
                new ArrayList<RiskFinding>(warnings);
    }

    @Override
    public void initialize(Context context,
                           ConfigSource config,
                           String locale,
                           Headers headers,
                           SdkCallback sdkCallback,
                           TransactionCallback callback) {
        // A second call without cleanup in between is rejected.
        if (initialized) {
            throw new AlreadyInitializedException();
        }

        // config is checked before context, so when both are null the config error is the one
        // thrown; nothing has been assigned yet at this point.
        if (config == null) {
            throw new ConfigException(Decoder.decodeUnit(25, 35, 9));
        }

        if (context == null) {
            throw new ConfigException(Decoder.decodeUnit(60, 37, 84));
        }

        // From here fields are assigned before later steps that can throw, so a failure leaves
        // them set while initialized stays false.
        appContext = context;
        this.callback = callback;

        this.config = new ServiceConfig(config);
        listener = headers;

        state = new SessionClient(context, sdkCallback, this.config);

        SessionClient sessionState = state;

        IntegrityChecker checker = IntegrityChecker.create(context, this.config);
        warnings = checker.findings;

        // Each known tag becomes a (severity, type) pair for reportCheck: root, signature and
        // debug findings use severity 3 (HIGH) with types 1, 2 and 6 (ROOT, TAMPERED, DEBUGGING),
        // and emulator findings use 2 and 5 (MEDIUM, EMULATOR). Other tags are not reported.
        if (warnings != null) {
            for (int i = 0, size = warnings.size(); i < size; i++) {
                RiskFinding warning = warnings.get(i);
                String tag = warning.getTag();
                if (IntegrityChecker.ROOT_TAG.equals(tag)) {
                    INSTANCE.reportCheck(3, 1);
                } else if (IntegrityChecker.SIGNATURE_TAG.equals(tag)) {
                    INSTANCE.reportCheck(3, 2);
                } else if (IntegrityChecker.DEBUG_TAG.equals(tag)) {
                    INSTANCE.reportCheck(3, 6);
                } else if (IntegrityChecker.EMULATOR_TAG.equals(tag)) {
                    INSTANCE.reportCheck(2, 5);
                }
            }
        }

        // Collect the environment check results and the findings for the session
        List<RiskFinding> findings = warnings;
        sessionState.ensureConnected();
        EnvironmentScanner scanner = new EnvironmentScanner(context, sessionState.config, sessionState.sessionId,
                sessionState.connection.getVersion());
        List<CheckResult> results = new ArrayList<>();
        if (scanner.context == null) {
            throw new ConfigException(Decoder.decodeMessage(0, 26, 111));
        }
        // The lower-cased name list is filled once from the scanner's settings when not already
        // set; with null settings it stays null.
        if (scanner.normalizedNames == null) {
            ServiceConfig settings = scanner.settings;
            if (settings != null) {
                List<String> names = settings.names;
                scanner.normalizedNames = new ArrayList<>();
                for (String name : names) {
                    scanner.normalizedNames.add(name.toLowerCase());
                }
            }
        }
        // collect adds the scanner's own results first; each integrity finding is then appended as
        // a CheckResult with its tag, a null second argument and the numbers 2 and 3.
        scanner.collect(results);
        if (findings != null) {
            for (RiskFinding finding : findings) {
                results.add(new CheckResult(finding.getTag(), null, 2, 3));
            }
        }
        // These are the results createTransaction later copies into the error stream and cleanup
        // releases.
        sessionState.pendingRequests = results;


        // The handler is installed for the whole process only when cacheEnabled is set, and it
        // replaces any earlier default handler.
        if (this.config.cacheEnabled) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread th, Throwable e) {
                            // The trace text is a prefix, the localized message, a separator, then
                            // one line per stack frame, logged with the trace tag.
                            String txt = Decoder.decodeUnit(97, 26, 16);
                            String lms = e.getLocalizedMessage();
                            txt += lms;
                            txt += Decoder.decodeUnit(123, 14, 121);
                            StackTraceElement[] st = e.getStackTrace();
                            for (int i = 0; i < st.length; i++) {
                                txt = StringBuilderFactory.newBuilder(txt).append(st[i].toString()).append("\n").toString();
                            }
                            logTrace(txt);
                            // Exits with status 2 only when the crash happened on the main thread;
                            // on other threads the handler returns after logging.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                System.exit(2);
                            }
                        }
                    });
        }
        initialized = true;
    }

    public CallbackForwarder getErrorReporter() {
        if (errorReporter == null) {
            errorReporter = new CallbackForwarder(null);
        }
        return errorReporter;
    }

    /**
     * The logging helpers skip ensureInitialized and do nothing only while state is null, so they
     * work during initialize and after cleanup.
     */
    public void logError(String msg) {
        SessionClient state = this.state;
        if (state != null) {
            state.log(2, msg, errorTag);
        }
    }

    public SessionClient getState() {
        ensureInitialized();
        return state;
    }

    public void logInfo(String data) {
        SessionClient state = this.state;
        if (state != null) {
            state.log(1, data, infoTag);
        }
    }

    /**
     * Called first by cleanup, createTransaction, getSDKVersion, getWarnings and getState.
     */
    public final void ensureInitialized() {
        if (!initialized) {
            throw new NotInitializedException(Decoder.decodeUnit(137, 31, 2));
        }
    }

    /**
     * Severity 2 maps to MEDIUM, 1 to LOW and any other value to HIGH; types 1 to 6 pick a
     * specific risk type and any other falls back to DEBUG_ENABLED. For example reportCheck(2, 5)
     * sends MEDIUM, EMULATOR.
     */
    public void reportCheck(int severity, int type) {
        if (callback != null) {
            TransactionCallback.Severity transSeverity;
            switch (severity) {
                case 2:
                    transSeverity = TransactionCallback.Severity.MEDIUM;
                    break;
                case 1:
                    transSeverity = TransactionCallback.Severity.LOW;
                    break;
                default:
                    transSeverity = TransactionCallback.Severity.HIGH;
            }

            TransactionCallback.RiskType transType;
            switch (type) {
                case 1:
                    transType = TransactionCallback.RiskType.ROOT;
                    break;
                case 2:
                    transType = TransactionCallback.RiskType.TAMPERED;
                    break;
                case 3:
                    transType = TransactionCallback.RiskType.INSTALLED_FROM_UNTRUSTED_STORE;
                    break;
                case 4:
                    transType = TransactionCallback.RiskType.HOOK;
                    break;
                case 5:
                    transType = TransactionCallback.RiskType.EMULATOR;
                    break;
                case 6:
                    transType = TransactionCallback.RiskType.DEBUGGING;
                    break;
                default:
                    transType = TransactionCallback.RiskType.DEBUG_ENABLED;
            }

           callback.onRisk(transSeverity, transType);
        }
    }

    public void logTrace(String msg) {
        SessionClient state = this.state;
        if (state != null) {
            state.log(1, msg, traceTag);
        }
    }

    public void reportRuntimeError(WrappedCodecException e) {
        // errorCode is turned into text through StringBuilder.append and paired with the exception
        // message.
        String code = StringBuilderFactory.newBuilder("").append(e.errorCode).toString();
        String msg = e.getMessage();
        getErrorReporter().runtimeError(new ErrorInfo(code, msg));
    }

}
