package app.text;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Base of the network components: the thread that owns a blocking call and receives the events
 * handed over from worker threads, the timeouts, the byte trace and the TLS-engine switch.
 */
public class RemoteSession extends Constants {
    /** Platform I/O hooks shared by every session. */
    public static NetIo engine = new FileSocketFactory();
    /** Set on runtimes that refuse secure proxy settings; empty elsewhere. */
    public static String runtimeVersion = "";
    public static double runtimeVersionNumber = parseVersion(System.getProperty("java.specification.version"));

    public Thread owner = null;
    public Vector ownerStack = new Vector();
    public boolean waiting = false;

    /** Timeout of a blocking call, in timeUnit steps (0 = none). */
    public int sendRetry = 0;
    /** Start of the running timed call, 0 when none runs. */
    public long lastModeTime = 0L;
    public int timeUnit = 1000;
    /** Idle limit in timeUnit steps (0 = none). */
    public int recordedTime = 0;
    /** Time of the last activity. */
    public long lastTime = 0L;

    public boolean released = false;
    public boolean disposed = false;
    public boolean closing = false;
    public boolean closingFlag = false;
    public boolean tolerantMode = false;
    public boolean daemon = true;
    public Object authRequired = null;
    public boolean waitForReply = false;
    public int protocolVersion = 0;

    public String logFileName = "";
    public OutputStream logStream = null;
    public DataBuffer logBuffer = null;

    public int tlsMode = 0;
    public boolean useSsl = false;

    public boolean autoFlush = false;
    public boolean ownsOutput = false;
    public boolean flushing = false;
    public int initialState = 0;
    public int phase = 0;
    public Object sink = null;

    public RemoteSession(Object lock) {
        super(lock);
    }

    static double parseVersion(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public void setTimeout(int seconds) {
        sendRetry = seconds;
    }

    public void setRetryCount(int limit) {
        recordedTime = limit;
    }

    public void setProtocolVersion(int version) {
        protocolVersion = version;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setFlushing(boolean flushing) {
        this.flushing = flushing;
    }

    /** Makes the calling thread the owner of a timed blocking call that starts now. */
    public void enterWait() {
        Thread current = Thread.currentThread();
        if (owner != current) {
            ownerStack.addElement(owner);
            owner = current;
        }
        waiting = true;
        lastModeTime = System.currentTimeMillis();
    }

    /** Wakes every thread waiting on the lock. */
    public void flushWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void waitMillis(int millis) {
        if (millis <= 0) {
            millis = 1;
        }
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One step of a blocking call: throws an error a worker thread recorded, else waits up to
     * 100 ms for a state change, then throws once the timeout counted from the start of the call
     * has passed.
     */
    public void waitForRetry() {
        if (pendingError != null) {
            rethrowPending();
        }
        int step = 100;
        if (sendRetry > 0 && lastModeTime != 0L) {
            long left = lastModeTime + (long) sendRetry * timeUnit - System.currentTimeMillis();
            if (left <= 0) {
                throw new CryptoException(301, StringBuilderFactory.concat("Timeout after ", sendRetry + " s."));
            }
            step = (int) Math.min(step, left);
        }
        waitMillis(step);
    }

    public void recordLastTime() {
        lastTime = System.currentTimeMillis();
    }

    public boolean shouldRetry() {
        return false;
    }

    public void restartSession() {
    }

    public boolean usesTlsHandshake() {
        return tlsMode != 0;
    }

    public void setAlternateMode(boolean on) {
        tlsMode = on ? tlsMode | 1 : tlsMode & ~1;
    }

    public void notifyClosed0() {
        closing = false;
    }

    /** Copies the bytes read (direction 1) or written (0) to the log file and log buffer. */
    public void tunnelIo(int direction, byte[] data, int offset, int length) {
        if (length <= 0) {
            return;
        }
        if (logStream != null) {
            try {
                logStream.write(data, offset, length);
            } catch (IOException e) {
                closeLog();
            }
        }
        if (logBuffer != null) {
            logBuffer.append(data, offset, length);
        }
    }

    public void closeLog() {
        OutputStream out = logStream;
        logStream = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public void close() {
        finish();
    }

    @Override
    public void applyFlag(boolean disposing) {
        onStateChange(disposing);
    }

    public void onStateChange(boolean closing) {
        if (closing) {
            released = true;
            disposed = true;
            closeLog();
        }
    }

    @Override
    public String handleArgument(ArgumentStream argument) {
        return processOption(argument);
    }

    public String processOption(ArgumentStream argument) {
        return super.handleArgument(argument);
    }
}
