/*
 * Runs one TCP connection on three worker threads that coordinate through the shared `lock`
 * monitor and the public fields. ConnectThread resolves and opens the socket, then reads into a
 * ring buffer and cuts it into lines, delimited chunks or fixed-size blocks for `deliver`.
 * WriterThread copies queued bytes into a send buffer and writes them to the socket, optionally
 * holding to a byte rate. When a TlsHandshake filter is installed, ReaderThread polls the stream
 * and feeds the filter, and ConnectThread's reading is paused. `openOrClose` starts and stops the
 * cycle, and `writeBytes`/`writeInternal` queue outgoing data and retry when the send buffer is
 * full.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * Most setters take `lock`; host, port, local port and proxy host can change only while `state` is
 * 0 or 3.
 */
public class SocketConnection extends Constants implements ConnectionListener {
  /**
   * Connection state: 1 after `openOrClose(true)`, 2 once `connect` succeeds, 3 from `closeNow` or
   * `markClosing(true)`, and 0 after `reportError` or `closeStreams`.
   */
  public int state = 0;
  /**
   * Write state: 3 while `writeInternal` tries to copy, 2 after a partial copy while it waits, 4
   * asks that loop to stop, 1 after a direct write in `writeBytes`, 0 when `writeInternal` ends.
   */
  public int writeState = 0;
  /**
   * 1 when the last `openOrClose` was non-blocking; errors then go to `handleError` instead of
   * `context.setPending`, and `openOrClose` does not wait.
   */
  public int quietClose = 0;
  public ConnectThread connectThread = null;
  public WriterThread writeThread = null;
  public String host = "";
  public int port = 0;
  public String proxyHost = "";
  public int localPort = 0;
  /**
   * Also sizes ConnectThread's ring buffer, capped at 65536 bytes.
   */
  public int receiveBufferSize = 0x100000;
  public int sendBufferSize = 0x40000;
  public boolean lineMode = false;
  /**
   * When non-empty, incoming data is cut at each occurrence of these bytes.
   */
  public byte[] delimiter = EMPTY_BYTES;
  /**
   * Largest block handed to `deliver`; a full block this long is cut even without a terminator.
   */
  public int chunkLimit = 2048;
  /**
   * 0 means no extra limit; otherwise it lowers the block size below `chunkLimit`, and
   * `setMaxPacket` never stores more than `chunkLimit`.
   */
  public int maxPacket = 0;
  public boolean flushAllowed = true;
  public boolean lingerEnabled = true;
  public int lingerSeconds = 0;
  public boolean tcpNoDelay = false;
  public boolean keepAlive = false;
  public int socketTimeout = 0;
  public int readTimeout = 0;
  public boolean retryPending = false;
  /**
   * Byte count from the last `writeInternal`; `flushQueue(true)` drops that many bytes from the
   * front of `pendingBuffer`.
   */
  public int bytesPending = 0;
  /**
   * How long each worker thread idles without a new request before it ends.
   */
  public int waitMillis = 1;
  /**
   * `bytesSent`, `windowStart` and `lastSendTime` form the averaging window `getRate` uses against
   * `maxBytesPerSecond`.
   */
  public long bytesSent = 0L;
  public long maxBytesPerSecond = 0L;
  public long windowStart = 0L;
  public long lastSendTime = 0L;
  public boolean randomLocalPort = false;
  public TlsHandshake filter = null;
  public ReaderThread readThread = null;
  /**
   * Collects data written while `inFilter` is set, so it is sent after the filter call returns.
   */
  public DataBuffer pendingBuffer = null;
  public boolean inFilter = false;
  public boolean bindLocal = false;
  public boolean preferIpv4 = false;
  public Hashtable options = null;
  public ProxyTunnelClient context;
  public Socket socket;

  /**
   * `obj` goes to the Constants superclass, and `socket` may already be connected.
   */
  public SocketConnection(ProxyTunnelClient context, Socket socket, Object obj) {
    super(obj);
    this.context = context;
    this.socket = socket;
  }

  /**
   * Reads the socket when a filter is installed; `setFilter` creates and starts it.
   */
  public class ReaderThread extends Thread {
    public boolean stopped = false;
    public byte[] readBuffer = new byte[16384];
    public SocketConnection owner = null;
    public volatile Socket socket;
    public volatile InputStream input;

    public ReaderThread(boolean daemon, Socket socket, SocketConnection owner) {
      setDaemon(daemon);
      this.socket = socket;
      this.owner = owner;
      try {
        this.input = socket.getInputStream();
      } catch (IOException e) {}
    }

    @Override
    public void run() {
      Thread.currentThread().setName(context.getClass() + StringPool.decode(825, 14, 63));
      // `stopped` is only set when a read fails on a socket that is already closed.
      while (!stopped) {
        waitForData();
        readAvailable();
      }
      // Tells the connection the reader has ended so `disconnect` can close and resume
      // ConnectThread reading.
      if (owner != null) {
        owner.disconnect();
      }
    }

    /**
     * Sleeps about `waitMillis` under `lock`; any `notifyAll` on the lock wakes it sooner.
     */
    public final void waitForData() {
      synchronized (lock) {
        long now = System.currentTimeMillis();
        if (!stopped) {
          long timeout = (now + waitMillis) - System.currentTimeMillis();
          if (timeout > 0) {
            try {
              lock.wait(timeout);
            } catch (InterruptedException e) {
            }
          }
        }
      }
    }

    /**
     * Calls `read` only when `available()` reports bytes, so the thread never blocks in `read`
     * while holding `lock`.
     */
    public final void readAvailable() {
      synchronized (lock) {
        if (!stopped) {
          try {
            if (input.available() != 0) {
              int len = input.read(readBuffer, 0, readBuffer.length);
              if (len > 0) {
                filter.processIncoming(readBuffer, 0, len);
              }
            }
          } catch (IOException ex) {
            // An IOException on a socket that is still open is ignored, and polling goes on.
            if (socket.isClosed()) {
              stopped = true;
            }
          } catch (Exception ex2) {
          }
        }
      }
    }
  }

  /**
   * Opens the socket and reads it into a ring buffer: `readIndex` is where the next network read
   * lands, `writePos` is the start of undelivered bytes, and `readPos` is the scan cursor between
   * them. The bytes held are `advance(readIndex, -writePos)`, and one slot is always left empty so
   * a full buffer never looks empty.
   */
  public class ConnectThread extends Thread {
    public byte[] buffer;
    public int readIndex;
    public int readPos;
    public int writePos;
    public volatile InputStream input;
    public volatile Socket socket;
    /**
     * 4 while idle-waiting, 1 when an open is requested, 2 while connecting or connected, 5 when
     * the thread is to end.
     */
    public int state = 4;
    // set when unconsumed data remains and the scan has to start over
    public boolean rescan = false;
    /**
     * Cleared by `setDelimiter` and `setMaxPacket` so `readLoop` rescans undelivered bytes under
     * the new settings.
     */
    public boolean ready = true;
    /**
     * False only while `connect` opens a new socket; `isActive` requires it, so `openOrClose`
     * replaces a thread caught mid-connect.
     */
    public boolean idle = true;
    public boolean reconnectFlag = false;
    /**
     * Cleared by `setPaused` and set after each read attempt, letting `setPaused` wait for an
     * in-flight read to finish.
     */
    public boolean eofSeen;
    public byte[] scratchBuffer = null;
    /**
     * The terminator byte that ended the last line in line mode, so an LF right after a CR is
     * skipped instead of giving an empty line; -1 when none.
     */
    public int pendingCr = -1;
    public boolean dataPending;
    public boolean pausedFlag = false;
    public boolean busyFlag = false;
    public byte[] readBuffer = null;

    public ConnectThread(boolean daemon) {
      setDaemon(daemon);
    }

    @Override
    public void run() {
      setName(context.getClass() + StringPool.decode(761, 7, 97));
      // Each cycle opens the socket, reads until the state leaves 2, then waits for the next open
      // request or for state 5.
      while (this.state != 5) {
        connect();
        readLoop();
        waitForIdle();
      }
    }

    public final void resetState() {
      this.state = 2;
      this.pendingCr = -1;
      SocketConnection.this.maxPacket = SocketConnection.this.maxPacket;
      this.rescan = false;
      // One byte over the larger of `chunkLimit` and the capped receive size; with 2048 and
      // 0x100000 the buffer is 65537 bytes, and the extra byte is the always-empty slot.
      this.buffer = new byte[Math.max(chunkLimit, Math.min(65536, receiveBufferSize)) + 1];
      this.dataPending = false;
      this.ready = true;
      this.readIndex = 0;
      this.readPos = 0;
      this.writePos = 0;
      // When tracing is on, every chunk is copied into this one reused array and context.limitBytes
      // carries its real length, so consumers must not use scratchBuffer.length.
      this.scratchBuffer = context.limitEnabled ? new byte[this.buffer.length] : null;
    }

    /**
     * Waits for `openOrClose` to set state 1, then resets the buffer; if `waitMillis` pass first,
     * state 5 ends `run`.
     */
    public final void waitForIdle() {
      synchronized (lock) {
        long start = System.currentTimeMillis();
        while (true) {
          long deadline = (waitMillis + start) - System.currentTimeMillis();
          if (this.state == 1) {
            resetState();
            return;
          }
          if (deadline <= 0) {
            this.state = 5;
            return;
          }
          this.state = 4;
          try {
            lock.wait(deadline);
          } catch (InterruptedException e) {
          }
        }
      }
    }

    /**
     * Acts only in state 2, which `resetState` sets; state is checked again after each blocking
     * step because `closeNow` can move it to 4 from another thread.
     */
    public final void connect() {
      synchronized (lock) {
        if (this.state != 2) {
          return;
        }
      }
      // A socket handed in by `openOrClose` is reused as is: no new socket is made, and it is not
      // closed on failure.
      boolean hadSocket = this.socket != null;
      try {
        InetAddress localAddr;
        if (!hadSocket) {
          // An empty host fails with code 102; the message depends on whether the context has a
          // proxy active.
          if (host.length() == 0) {
            if (context.isProxyActive()) {
              throw new CryptoException(102, StringPool.decode(449, 36, 50));
            }
            throw new CryptoException(102, StringPool.decode(485, 34, 123));
          }
          synchronized (lock) {
            if (this.state != 2) {
              return;
            }
            this.idle = false;
          }
          // With `preferIpv4` and an IPv4 result, `ChallengeUtils.resolveAddress` resolves the
          // host again.
          InetAddress remoteAddr = InetAddress.getByName(host);
          // With preferIpv4 set and an IPv4 lookup result, resolution is handed to
          // ChallengeUtils.resolveAddress.
          if (preferIpv4 && remoteAddr.getClass() == Inet4Address.class) {
            remoteAddr = ChallengeUtils.resolveAddress(host, true);
          }
          // Binds a local address when a local host name (kept in `proxyHost`), a fixed local port
          // or a random local port is asked for.
          if (proxyHost.length() > 0 || localPort != 0 || randomLocalPort) {
            String localHost = proxyHost;
            if (localHost == null || localHost.length() == 0) {
              // With no name given, a fixed name is used when the remote is loopback, otherwise
              // this machine's host name.
              localHost = StringPool.decode(519, 9, 78);
              if (!remoteAddr.isLoopbackAddress()) {
                localHost = InetAddress.getLocalHost().getHostName();
              }
            }
            localAddr = null;
            // Picks the first local address of the same class as the remote, so IPv4 binds to IPv4
            // and IPv6 to IPv6; none found fails with 1118.
            InetAddress[] addrs = InetAddress.getAllByName(localHost);
            int i = 0;
            while (true) {
              if (i >= addrs.length) {
                break;
              } else if (addrs[i].getClass() == remoteAddr.getClass()) {
                localAddr = addrs[i];
                localHost = localAddr.getHostAddress();
                break;
              } else {
                i++;
              }
            }
            if (localAddr == null) {
              throw new CryptoException(1118, StringPool.decode(528, 33, 67));
            }
            // With a security manager installed, `checkConnect` runs before each local bind.
            SecurityManager security = System.getSecurityManager();
            if (localPort != 0) {
              if (security != null) {
                security.checkConnect(localHost, localPort);
              }
              // `setReuseAddress(true)` comes before `bind`, so a local port recently used can be
              // bound again.
              if (bindLocal) {
                if (usesProxy(SocketConnection.this)) {
                  // `Proxy.NO_PROXY` makes a direct socket that ignores the JVM's default proxy
                  // settings while the context has its own proxy active.
                  this.socket = new Socket(Proxy.NO_PROXY);
                } else {
                  this.socket = new Socket();
                }
                this.socket.setReuseAddress(true);
                this.socket.bind(new InetSocketAddress(localAddr, localPort));
                this.socket.connect(new InetSocketAddress(remoteAddr, port));
              } else if (usesProxy(SocketConnection.this)) {
                this.socket = new Socket(Proxy.NO_PROXY);
                this.socket.bind(new InetSocketAddress(localAddr, localPort));
                this.socket.connect(new InetSocketAddress(remoteAddr, port));
              } else {
                this.socket = new Socket(remoteAddr, port, localAddr, localPort);
              }
            } else if (randomLocalPort) {
              int candidate;
              boolean bound = false;
              // Tries local ports from 512 plus the clock in milliseconds mod 300 up to 999; a
              // clock ending in 1234 starts at 546. A refused connection stops the search at once,
              // while other SocketExceptions, such as a port in use, move to the next port.
              for (candidate = 512 + ((int) (System.currentTimeMillis() % 300)); candidate < 1000 && !bound; candidate++) {
                try {
                  if (security != null) {
                    security.checkConnect(localHost, candidate);
                  }
                  if (usesProxy(SocketConnection.this)) {
                    this.socket = new Socket(Proxy.NO_PROXY);
                    this.socket.bind(new InetSocketAddress(localAddr, candidate));
                    this.socket.connect(new InetSocketAddress(remoteAddr, port));
                    bound = true;
                  } else {
                    this.socket = new Socket(remoteAddr, port, localAddr, candidate);
                    bound = true;
                  }
                } catch (ConnectException e) {
                  throw new CryptoException(e, 10061, StringPool.decode(561, 89, 119));
                } catch (SocketException e2) {
                  context.recordLastTime();
                }
              }
              // No port in range could be used, so the connection closes and reports 5001.
              if (!bound) {
                closeNow();
                reportError(SocketConnection.this, new CryptoException(5001, StringPool.decode(650, 40, 92)));
                return;
              }
            } else if (usesProxy(SocketConnection.this)) {
              this.socket = new Socket(Proxy.NO_PROXY);
              // Port 0 lets the system choose the local port.
              this.socket.bind(new InetSocketAddress(localAddr, 0));
              this.socket.connect(new InetSocketAddress(remoteAddr, port));
            } else {
              this.socket = new Socket(remoteAddr, port, localAddr, 0);
            }
          } else if (usesProxy(SocketConnection.this)) {
            this.socket = new Socket(Proxy.NO_PROXY);
            this.socket.connect(new InetSocketAddress(remoteAddr, port));
          } else {
            this.socket = new Socket(remoteAddr, port);
          }
          synchronized (lock) {
            if (this.state != 2) {
              return;
            }
          }
        }
        // A handed-in socket has linger turned off before the configured options are applied.
        if (hadSocket) {
          this.socket.setSoLinger(false, 0);
        }
        // Passing false applies the configured options, including a 100 ms read timeout that keeps
        // reads from blocking for long.
        applySocketOptions(this.socket, false);
        synchronized (lock) {
          if (this.state == 2) {
            this.input = this.socket.getInputStream();
            // Stores the socket on the connection and starts or resets the writer before data can
            // flow.
            attachSocket(SocketConnection.this, this.socket);
          }
          if (this.state == 2) {
            // The outer state becomes connected only if no close arrived during the connect, and
            // waiting threads are woken.
            SocketConnection.this.state = 2;
            lock.notifyAll();
            context.recordLastTime();
            handleError(null);
            finishWrite();
          } else if (!hadSocket) {
            try {
              context.closeSessionSocket(false, this.socket);
            } catch (IOException e3) {
            }
          }
          this.idle = true;
        }
      } catch (Exception e4) {
        // On failure, a socket made here is closed; a handed-in one is left open.
        if (!hadSocket && this.socket != null) {
          try {
            context.closeSessionSocket(false, this.socket);
          } catch (IOException e5) {
          }
        }
        synchronized (lock) {
          // The error is reported only if no close was requested meanwhile; state 4 then makes
          // `readLoop` return at once.
          if (this.state == 2) {
            reportError(SocketConnection.this, new CryptoException(e4));
            this.state = 4;
          }
          this.idle = true;
        }
      }
      // The thread drops its reference; the connection keeps the socket through `attachSocket`.
      this.socket = null;
    }

    /**
     * Each pass tries line mode, then the delimiter, then a fixed-size block; when nothing can be
     * delivered it reads more bytes. Reading stops after end of stream or an error, and the
     * remaining bytes are then flushed before the connection closes.
     */
    public final void readLoop() {
      CryptoException failure = null;
      boolean success = true;
      scan:
      while (true) {
        synchronized (lock) {
          if (this.state != 2) {
            return;
          }
          // After a setting change or `updateFlag`, scanning restarts at the first undelivered
          // byte.
          if (!this.ready || this.rescan) {
            this.readPos = this.writePos;
            this.dataPending = true;
            this.ready = true;
            this.rescan = false;
          }
        }
        if (this.dataPending) {
          int start = this.readPos;
          // `readPos` differs from `readIndex` only while unscanned bytes remain.
          if (start != this.readIndex) {
            if (this.pendingCr != -1) {
              // For "a\r\nb", the CR ends "a" and sets `pendingCr` to 13, so the following LF is
              // consumed here by moving both cursors past it.
              if (this.pendingCr == 13 && this.buffer[start] == 10) {
                this.writePos = this.readPos = hasData(start, 1, 0);
              }
              this.pendingCr = -1;
              continue;
            }
            if (lineMode) {
              int step = 0;
              while (true) {
                // Step 0 checks the byte at `readPos` itself, and step 1 moves on; -1 means no
                // unscanned byte is left.
                int found = hasData(this.readPos, step, 1);
                byte[] chunk;
                if (found != -1) {
                  this.readPos = found;
                  byte b = this.buffer[found];
                  if (b != 13 && b != 10) {
                    step = 1;
                    continue;
                  }
                  this.readPos = advance(found, 1);
                  // The line length, without the terminator: with `writePos` 10 and a CR at 14,
                  // `readPos` becomes 15 and the length is 5 - 1 = 4.
                  int available = advance(this.readPos, -this.writePos) - 1;
                  // When tracing is on, the shared scratch array is reused and
                  // `context.limitBytes` carries the real length.
                  chunk = this.scratchBuffer;
                  if (chunk != null) {
                    context.limitBytes = available;
                  } else {
                    chunk = new byte[available];
                  }
                  copyOut(chunk, available);
                  this.pendingCr = b;
                } else {
                  chunk = null;
                }
                if (chunk != null) {
                  handleLine(chunk, true);
                  continue scan;
                }
                // No terminator yet, so the delimiter and block checks run on the same bytes.
                break;
              }
            }
            byte[] delim = delimiter;
            if (delim.length != 0) {
              boolean matched = false;
              int dLen = delim.length;
              int chunkSize = chunkLimit;
              if (maxPacket > 0) {
                chunkSize = Math.min(maxPacket, chunkSize);
              }
              int step = 0;
              while (true) {
                // Asks for `dLen` bytes from the candidate position, so the comparison below never
                // reads past `readIndex`.
                int foundAt = hasData(this.readPos, step, dLen);
                byte[] chunk;
                if (foundAt != -1) {
                  this.readPos = foundAt;
                  // Once the scan reaches `chunkSize` bytes from `writePos`, a full block is cut
                  // without a delimiter.
                  if (chunkSize > 0 && advance(foundAt, -this.writePos) == chunkSize) {
                    chunk = this.scratchBuffer;
                    if (chunk != null) {
                      context.limitBytes = chunkSize;
                    } else {
                      chunk = new byte[chunkSize];
                    }
                    copyOut(chunk, chunkSize);
                  } else {
                    int cursor = this.readPos;
                    int match = 0;
                    // `advance` lets the delimiter match across the end of the ring buffer.
                    while (match < dLen && this.buffer[cursor] == delim[match]) {
                      cursor = advance(cursor, 1);
                      match++;
                    }
                    // A partial match moves the scan one byte on.
                    if (match != dLen) {
                      step = 1;
                      continue;
                    }
                    // Bytes before the delimiter: for "ab\r\n" with delimiter "\r\n" and
                    // `writePos` 0, the cursor ends at 4, and 4 - 2 = 2 bytes go out.
                    int available = advance(cursor, -this.writePos) - dLen;
                    chunk = this.scratchBuffer;
                    if (chunk != null) {
                      context.limitBytes = available;
                    } else {
                      chunk = new byte[available];
                    }
                    copyOut(chunk, available);
                    // `readPos` moves past the delimiter so `handleLine` consumes it along with
                    // the data.
                    this.readPos = cursor;
                    matched = true;
                  }
                } else {
                  chunk = null;
                }
                if (chunk != null) {
                  handleLine(chunk, matched);
                  continue scan;
                }
                break;
              }
            }
            // Fallback for data not taken by line or delimiter scanning. A full chunkLimit (or
            // maxPacket) block is always cut off. Anything shorter is sent at once only when no
            // delimiter is set or the stream has ended; otherwise it waits for more bytes.
            int available = chunkLimit;
            if (maxPacket != 0) {
              available = Math.min(maxPacket, available);
            }
            byte[] chunk;
            // A full block goes out even while waiting for a delimiter, which keeps the buffer
            // from filling with undelimited data.
            if (advance(this.readIndex, -this.writePos) >= available) {
              chunk = this.scratchBuffer;
              if (chunk != null) {
                context.limitBytes = available;
              } else {
                chunk = new byte[available];
              }
              copyOut(chunk, available);
              this.readPos = advance(this.writePos, available);
            } else if (delimiter.length == 0 || !success) {
              int total = advance(this.readIndex, -this.writePos);
              chunk = this.scratchBuffer;
              if (chunk != null) {
                context.limitBytes = total;
              } else {
                chunk = new byte[total];
              }
              copyOut(chunk, total);
              this.readPos = this.readIndex;
            } else {
              chunk = null;
            }
            if (chunk != null) {
              handleLine(chunk, false);
              continue;
            }
            // Nothing deliverable remains, so reading resumes.
            this.dataPending = false;
          }
        }
        synchronized (lock) {
          // While paused, the thread polls every 100 ms and does not read.
          if (this.pausedFlag) {
            try {
              lock.wait(100);
            } catch (InterruptedException e) {
            }
            continue;
          }
          // Marks a read in progress for `setPaused`.
          this.busyFlag = true;
        }
        // No read is attempted after a failure or while a reconnect is pending.
        if (success && !this.reconnectFlag) {
          try {
            success = readInto();
            // At end of stream, `context.shouldRetry` may turn the close into a reconnect, keeping
            // the loop alive.
            if (!success && context.shouldRetry()) {
              this.reconnectFlag = true;
              success = true;
            }
          } catch (Exception e2) {
            failure = new CryptoException(e2);
            success = false;
          }
        }
        synchronized (lock) {
          // Ends the read attempt and wakes a `setPaused` caller waiting on it.
          if (!this.eofSeen) {
            this.eofSeen = true;
            lock.notifyAll();
          }
          this.busyFlag = false;
        }
        if (this.reconnectFlag) {
          synchronized (lock) {
            int outerState = SocketConnection.this.state;
            // Connected with `protocolMode` other than 3, the context restarts the session; outer
            // state 3 turns the reconnect into a failure, and 0 just clears it.
            if (outerState == 2 && context.protocolMode != 3) {
              context.restartSession();
              continue;
            }
            if (outerState == 3) {
              this.reconnectFlag = false;
              success = false;
            } else if (outerState == 0) {
              this.reconnectFlag = false;
            }
          }
        }
        if (!success) {
          synchronized (lock) {
            // Unread bytes left after a failure make the loop run again so the flush path delivers
            // them first.
            if (!this.ready || updateFlag()) {
              continue;
            }
          }
          if (failure != null) {
            reportFailure(failure);
          }
          synchronized (lock) {
            if (this.state == 2) {
              try {
                // The failure is stored on the context unless the context is closing or the
                // message contains one of two fixed texts; the first text counts only in tolerant
                // mode.
                if (SocketConnection.this.state == 2 && failure != null) {
                  if (!context.closingFlag
                      && (!context.tolerantMode || !failure.getMessage().contains(StringPool.decode(690, 55, 14)))
                      && !failure.getMessage().contains(StringPool.decode(745, 16, 81))) {
                    context.setPending(failure);
                  }
                }
                // A non-blocking close, so this thread never waits on itself.
                SocketConnection.this.openOrClose(false, false);
              } catch (CryptoException cex) {
              }
            }
          }
        }
      }
    }

    /**
     * In filter mode, raw bytes go straight to `filter.processIncoming` under `lock`; -1 means end
     * of stream, and a read timeout counts as success with no data.
     */
    public final boolean readChunk() throws IOException {
      if (this.readBuffer == null) {
        this.readBuffer = new byte[16384];
      }
      try {
        int len = this.input.read(this.readBuffer, 0, this.readBuffer.length);
        if (len == -1) {
          return false;
        }
        synchronized (lock) {
          filter.processIncoming(this.readBuffer, 0, len);
        }
        return true;
      } catch (InterruptedIOException e) {
        return true;
      }
    }

    /**
     * Without a filter, bytes land in the ring buffer; a read timeout returns true so the loop
     * keeps polling.
     */
    public final boolean readInto() throws IOException {
      if (filter != null) {
        return readChunk();
      }
      // Not wrapped: free space runs to the array end, less one byte when `writePos` is 0 so
      // `readIndex` can never wrap onto it.
      if (this.readIndex >= this.writePos) {
        int avail = this.buffer.length - this.readIndex;
        if (this.writePos == 0) {
          avail--;
        }
        int n;
        try {
          n = this.input.read(this.buffer, this.readIndex, avail);
          context.tunnelIo(1, this.buffer, this.readIndex, n);
        } catch (InterruptedIOException e) {
          return true;
        }
        if (n == -1) {
          return false;
        }
        // Reaching the array end wraps `readIndex` to 0.
        this.readIndex = advance(this.readIndex, n);
        this.dataPending = true;
      }
      if (this.readIndex < this.writePos) {
        // Wrapped: free space stops one byte before `writePos` and is capped at 2048; `readIndex`
        // 100 with `writePos` 5000 gives 4899, capped to 2048.
        int avail2 = (this.writePos - this.readIndex) - 1;
        if (avail2 > 2048) {
          avail2 = 2048;
        }
        int n2;
        try {
          n2 = this.input.read(this.buffer, this.readIndex, avail2);
          context.tunnelIo(1, this.buffer, this.readIndex, n2);
          if (n2 == -1) {
            return false;
          }
        } catch (InterruptedIOException e2) {
          return true;
        }
        this.readIndex = advance(this.readIndex, n2);
        this.dataPending = true;
      }
      return true;
    }

    /**
     * Copies `length` undelivered bytes from `writePos`; with a 65537-byte buffer, `writePos`
     * 65530 and length 10, 7 bytes come from the end and 3 from the start.
     */
    public final void copyOut(byte[] dest, int length) {
      if (this.readIndex > this.writePos) {
        System.arraycopy(this.buffer, this.writePos, dest, 0, length);
      } else if (this.writePos + length <= this.buffer.length) {
        System.arraycopy(this.buffer, this.writePos, dest, 0, length);
      } else {
        System.arraycopy(this.buffer, this.writePos, dest, 0, this.buffer.length - this.writePos);
        System.arraycopy(this.buffer, 0, dest, this.buffer.length - this.writePos, length - (this.buffer.length - this.writePos));
      }
    }

    /**
     * Blocks while `flushAllowed` is false until `setFlushAllowed(true)` wakes it; after
     * `deliver`, `writePos = readPos` consumes the chunk. If the state leaves 2 or `ready` is
     * cleared first, the chunk is not consumed and scanning restarts at `writePos`.
     */
    public final void handleLine(byte[] data, boolean matched) {
      synchronized (lock) {
        while (this.state == 2 && this.ready) {
          if (flushAllowed) {
            if (data == this.scratchBuffer) {
              int count = context.limitBytes;
            } else {
              int count = data.length;
            }
            context.recordLastTime();
            deliver(data, matched);
            this.writePos = this.readPos;
            lock.notifyAll();
            return;
          }
          try {
            lock.wait();
          } catch (InterruptedException e) {
          }
        }
        this.readPos = this.writePos;
        this.pendingCr = -1;
      }
    }

    /**
     * Wraps an index by one buffer length, so the offset must lie within one length; with length
     * 10, `advance(8, 5)` is 3 and `advance(2, -5)` is 7.
     */
    public final int advance(int base, int offset) {
      int index = base + offset;
      if (index < 0) {
        return index + this.buffer.length;
      }
      if (index >= this.buffer.length) {
        return index - this.buffer.length;
      }
      return index;
    }

    /**
     * Returns the wrapped position `base + offset` if at least `needed` unread bytes lie between
     * it and `readIndex`, else -1.
     */
    public final int hasData(int base, int offset, int needed) {
      int end = advance(base, offset);
      if (advance(this.readIndex, -end) < needed) {
        return -1;
      }
      return end;
    }

    /**
     * True when undelivered bytes remain; the stored flag makes the next pass rescan from
     * `writePos`.
     */
    public final boolean updateFlag() {
      this.rescan = advance(this.readIndex, -this.writePos) != 0;
      return this.rescan;
    }

    public final void reportFailure(CryptoException cryptoException) {
      synchronized (lock) {
        if (this.state == 2) {
          raiseError(cryptoException);
        }
      }
    }

    /**
     * Pausing while a read is in progress blocks until that read ends, unless called from this
     * thread itself.
     */
    public void setPaused(boolean z) {
      synchronized (lock) {
        this.pausedFlag = z;
        if (this.busyFlag) {
          this.eofSeen = false;
          while (!this.eofSeen && this != Thread.currentThread()) {
            context.waitForRetry();
          }
        }
      }
    }

    public static boolean isActive(ConnectThread thread) {
      return thread.isAlive() && thread.idle && thread.state != 5;
    }

    /**
     * After a socket swap, takes the connection's current socket and stream and clears
     * `reconnectFlag` so reading resumes.
     */
    public static void openStreams(ConnectThread thread) {
      thread.socket = getSocket(thread.outer());
      try {
        if (thread.socket != null) {
          thread.input = thread.socket.getInputStream();
        } else {
          thread.input = null;
        }
      } catch (Exception e) {
        thread.input = null;
      }
      thread.reconnectFlag = false;
    }

    public static boolean setReady(ConnectThread thread, boolean z) {
      thread.ready = z;
      return z;
    }

    private SocketConnection outer() {
      return SocketConnection.this;
    }
  }

  /**
   * Keeps the filter's extension table in `options` before dropping the filter, then sends
   * anything queued in `pendingBuffer`.
   */
  public void markClosing(boolean z) {
    synchronized (lock) {
      if (z) {
        this.state = 3;
      }
      if (this.filter != null) {
        this.options = this.filter.extensionsTable;
        this.filter = null;
      }
      flushQueue(true);
      this.pendingBuffer = null;
      lock.notifyAll();
    }
  }

  /**
   * First ends any `writeInternal` retry loop by setting write state 4; a blocking call waits for
   * that loop to reset it.
   */
  public void openOrClose(boolean open, boolean blocking) {
    int oldState;
    if (this.writeState == 3 || this.writeState == 2) {
      this.writeState = 4;
      while (this.writeState == 4 && blocking) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
        }
      }
    }
    this.quietClose = !blocking ? 1 : 0;
    oldState = this.state;
    if (open) {
      this.state = 1;
      this.writeState = 0;
      if (this.connectThread != null) {
        // A connect thread that has ended, is busy opening, or is in state 5 is told to end and
        // replaced.
        if (!ConnectThread.isActive(this.connectThread)) {
          this.connectThread.state = 5;
          this.connectThread = null;
        }
      }
      if (this.connectThread == null) {
        this.connectThread = new ConnectThread(this.context != null && this.context.daemon);
        this.connectThread.start();
      }
      // The writer is stopped here; `attachSocket` restarts it once the new connection is up.
      if (this.writeThread != null) {
        this.writeThread.active = false;
        WriterThread.requestStop(this.writeThread);
      }
      // A non-null socket makes `connect` reuse it instead of dialing.
      this.connectThread.socket = this.socket;
      this.connectThread.state = 1;
      lock.notifyAll();
    } else if (oldState == 0) {
      return;
    } else {
      closeNow();
    }
    // A blocking call waits through `context.waitForRetry` while `state` still equals its value
    // from before this call; if the wait throws, the connection closes and the exception is
    // rethrown.
    if (this.quietClose == 0) {
      while (oldState == this.state) {
        try {
          this.context.waitForRetry();
        } catch (CryptoException e2) {
          closeNow();
          throw e2;
        }
      }
    }
  }

  /**
   * Send side: `buffers[0]` and `buffers[1]` take turns as `current`, which callers fill, and
   * `buffers[2]` holds the copy being written, so callers can keep filling while a write runs
   * outside `lock`.
   */
  public class WriterThread extends Thread {
    public byte[][] buffers;
    public byte[] current;
    public byte bufferIndex;
    /**
     * How many bytes the last `copyIn` accepted, read back by `writeData` and `writeInternal`.
     */
    public int length;
    /**
     * 4 idle-waiting, 1 start requested by `attachSocket`, 2 writing, 3 stop requested, 5 ended.
     */
    public int state = 4;
    public int used;
    public boolean active = true;
    public boolean resize;
    public boolean flushPending;
    public volatile OutputStream output;
    public volatile Socket socket;

    public WriterThread(boolean daemon) {
      setDaemon(daemon);
    }

    @Override
    public void run() {
      Thread.currentThread().setName(context.getClass() + StringPool.decode(812, 7, 90));
      while (this.state != 5) {
        awaitState();
        writeLoop();
        synchronized (lock) {
          if (this.socket != null) {
            // When the context needs authentication and waits for a reply, closing waits in 20 ms
            // steps until the connect thread has ended.
            if (context.authRequired != null && context.waitForReply) {
              while (true) {
                Thread thread = connectThread;
                if (thread == null || !thread.isAlive()) {
                  break;
                }
                try {
                  lock.wait(20);
                } catch (Exception e) {
                }
              }
            }
            closeStreams();
          }
        }
      }
    }

    /**
     * Closes the filter first: unless it is already closed (state 20), a TLS alert at level 1,
     * description 0 (close_notify) is sent, and failures are ignored.
     */
    public final void closeStreams() {
      CryptoException exceptionToReport;
      TlsHandshake handshake = filter;
      if (handshake != null) {
        int outerState = SocketConnection.this.state;
        // Only while the connection is neither closed (0) nor closing (3).
        if (outerState != 0 && outerState != 3) {
          if (handshake.connectionState != 20) {
            try {
              handshake.sendAlert(1, 0);
            } catch (Exception e) {
            }
            handshake.connectionState = 20;
          } else {
            handshake.transport = null;
          }
        }
        options = filter.extensionsTable;
        filter = null;
      }
      try {
        context.closeSessionSocket(false, this.socket);
        exceptionToReport = null;
      } catch (IOException e2) {
        exceptionToReport = new CryptoException(e2);
      }
      this.socket = null;
      this.output = null;
      synchronized (lock) {
        // A writer that has been replaced (`active` false) leaves the connection state alone.
        if (this.active) {
          if (writeState == 2) {
            writeState = 3;
          }
          if (quietClose == 0) {
            context.setPending(exceptionToReport);
          }
          // A close that `closeNow` started is finished here, and `handleFailure` receives the
          // pending error or the close error.
          boolean wasDestroyed = SocketConnection.this.state == 3;
          SocketConnection.this.state = 0;
          if (wasDestroyed) {
            handleFailure(quietClose == 0 ? context.pendingError : exceptionToReport);
          }
          lock.notifyAll();
        }
      }
    }

    /**
     * A start request becomes state 2 when an output stream exists, otherwise 5; with no request
     * within `waitMillis`, the thread ends.
     */
    public final void awaitState() {
      synchronized (lock) {
        long start = System.currentTimeMillis();
        while (true) {
          long remainingWait = (waitMillis + start) - System.currentTimeMillis();
          if (this.state == 1) {
            this.state = this.output != null ? 2 : 5;
            return;
          }
          if (remainingWait <= 0) {
            this.state = 5;
            return;
          }
          this.state = 4;
          try {
            lock.wait(remainingWait);
          } catch (InterruptedException e) {
          }
        }
      }
    }

    /**
     * Waits while nothing is queued and returns only when the state has left 2 and the queue is
     * empty, so queued bytes are sent before stopping.
     */
    public final void writeLoop() {
      while (true) {
        synchronized (lock) {
          if (this.used == 0) {
            if (this.state != 2) {
              return;
            }
            try {
              lock.wait();
            } catch (InterruptedException e) {
            }
          }
          // Set by `setSendBufferSize`; the three arrays are reallocated at the new size.
          if (this.resize) {
            this.resize = false;
            this.buffers = (byte[][]) Array.newInstance(byte.class, new int[]{3, sendBufferSize});
          }
        }
        if (this.used > 0) {
          try {
            byte[] orig;
            int n;
            synchronized (lock) {
              // Copies the queued bytes aside and swaps `current` to the other array, so callers
              // get an empty buffer at once.
              orig = this.buffers[2];
              n = this.used;
              System.arraycopy(this.current, 0, orig, 0, n);
              this.bufferIndex = (byte) (1 - this.bufferIndex);
              this.current = this.buffers[this.bufferIndex];
              this.used = 0;
              // Under a rate limit, waits until the average rate falls to `maxBytesPerSecond`; -1
              // means no limit.
              long rate = getRate();
              if (rate >= 0) {
                while (rate > maxBytesPerSecond) {
                  context.waitForRetry();
                  rate = getRate();
                }
              }
            }
            // The socket write runs outside `lock`, so other threads are not blocked meanwhile.
            if (this.output != null) {
              this.output.write(orig, 0, n);
              synchronized (lock) {
                lastSendTime = System.currentTimeMillis();
                bytesSent += (long) n;
              }
              ackFlush();
            }
          } catch (IOException e2) {
            // Errors from a writer that has been replaced are ignored.
            synchronized (lock) {
              if (this.active) {
                raiseError(new CryptoException(e2));
              }
            }
          }
        }
      }
    }

    /**
     * Average bytes per second since `windowStart`: 50000 bytes over 2500 ms gives 20000. More
     * than 60 s without a send starts a new window.
     */
    public final long getRate() {
      synchronized (lock) {
        long timeNow = System.currentTimeMillis();
        if (timeNow - lastSendTime > 60000) {
          windowStart = timeNow;
          lastSendTime = timeNow;
          bytesSent = 0;
        }
        if (maxBytesPerSecond <= 0) {
          return -1;
        }
        // Returns 0 within the first millisecond, avoiding a division by zero.
        if (timeNow - windowStart <= 0) {
          return 0;
        }
        if (bytesSent < 0) {
          bytesSent = 0;
        }
        return (long) (((double) bytesSent) / (((double) (timeNow - windowStart)) / 1000.0d));
      }
    }

    /**
     * After a `copyIn` overflow set `flushPending`, the next completed write calls `finishWrite`
     * so the waiting writer retries.
     */
    public final void ackFlush() {
      synchronized (lock) {
        if (this.active && this.flushPending) {
          this.flushPending = false;
          completeWrite(SocketConnection.this);
        }
      }
    }

    public static boolean isIdle(WriterThread writer) {
      return writer.state == 4;
    }

    /**
     * State 3 makes `writeLoop` return once the queue is empty; with linger disabled, the streams
     * close right away.
     */
    public static void requestStop(WriterThread writer) {
      if (writer.state != 5) {
        writer.state = 3;
        if (!writer.outer().lingerEnabled && writer.socket != null) {
          writer.closeStreams();
        }
        writer.outer().lock.notifyAll();
      }
    }

    public static void openStreams(WriterThread writer) {
      writer.socket = getSocket(writer.outer());
      try {
        if (writer.socket != null) {
          writer.output = writer.socket.getOutputStream();
        } else {
          writer.output = null;
        }
      } catch (Exception e) {
        writer.output = null;
      }
    }

    /**
     * Copies as much as fits in `current`; any overflow sets `flushPending` and throws 135. With a
     * 262144-byte buffer, 262000 used and 500 offered, 144 bytes are taken, and `writeInternal`
     * resends the other 356 later.
     */
    public static void copyIn(WriterThread writer, byte[] data, int offset, int count) {
      writer.length = Math.min(writer.current.length - writer.used, count);
      System.arraycopy(data, offset, writer.current, writer.used, writer.length);
      writer.used += writer.length;
      if (writer.length < count) {
        writer.flushPending = true;
        writer.outer().enterWait();
        throw new CryptoException(135, StringPool.decode(790, 22, 102));
      }
    }

    private SocketConnection outer() {
      return SocketConnection.this;
    }
  }

  public void onConnected() {
  }

  /**
   * Hands the new socket to both threads; a null or closed socket closes the connection.
   */
  public void replaceSocket(Socket socket) {
    synchronized (lock) {
      this.socket = socket;
      if (this.connectThread != null) {
        ConnectThread.openStreams(this.connectThread);
      }
      if (this.writeThread != null) {
        WriterThread.openStreams(this.writeThread);
      }
      if (socket == null || socket.isClosed()) {
        closeNow();
      }
    }
  }

  /**
   * State 3 is set first; the connect thread moves to 4 so `connect` and `readLoop` stop, and the
   * writer is asked to stop.
   */
  public final void closeNow() {
    this.state = 3;
    synchronized (lock) {
      if (!(this.connectThread == null || this.connectThread.state == 5)) {
        this.connectThread.state = 4;
        lock.notifyAll();
      }
      if (this.writeThread != null) {
        WriterThread.requestStop(this.writeThread);
      }
    }
    this.socket = null;
  }

  /**
   * A live filter's extension table takes priority over the stored copy.
   */
  public Hashtable getOptions() {
    if (this.filter != null) {
      this.options = this.filter.extensionsTable;
    }
    return this.options;
  }

  public void sendBytes(int i, byte[] bArr) {
    throw null;
  }

  public void handleError(CryptoException cryptoException) {
    throw null;
  }

  public void deliver(byte[] bArr, boolean z) {
    throw null;
  }

  public void handleFailure(CryptoException cryptoException) {
    throw null;
  }

  public void drainBuffer() {
    throw null;
  }

  public void enterWait() {
    throw null;
  }

  public void raiseError(CryptoException cryptoException) {
  }

  /** Prefers IPv4 addresses exactly when the platform runs an IPv4-only stack. */
  public void selectAddressFamily() {
    this.preferIpv4 = Boolean.getBoolean("java.net.preferIPv4Stack");
  }

  public static boolean usesProxy(SocketConnection connection) {
    return connection.context.isProxyActive();
  }

  public static void completeWrite(SocketConnection connection) {
    connection.finishWrite();
  }

  public static int getSendBufferSize(SocketConnection connection) {
    return connection.sendBufferSize;
  }

  public static Socket getSocket(SocketConnection connection) {
    return connection.socket;
  }

  /**
   * Keeps a writer that is idle-waiting, otherwise replaces it. The send buffers are rebuilt at
   * `sendBufferSize` and the writer gets state 1 so `awaitState` starts writing.
   */
  public static void attachSocket(SocketConnection connection, Socket socket) {
    connection.socket = socket;
    if (!(connection.writeThread == null || WriterThread.isIdle(connection.writeThread))) {
      connection.writeThread.state = 5;
      connection.writeThread.active = false;
      connection.writeThread = null;
    }
    if (connection.writeThread == null) {
      connection.writeThread = connection.new WriterThread(connection.context != null && connection.context.daemon);
      connection.writeThread.start();
    }
    WriterThread writer = connection.writeThread;
    writer.socket = socket;
    writer.state = 1;
    writer.length = 0;
    writer.buffers = (byte[][]) Array.newInstance(byte.class, new int[]{3, getSendBufferSize(writer.outer())});
    writer.current = writer.buffers[writer.bufferIndex];
    writer.used = 0;
    writer.bufferIndex = (byte) 0;
    writer.resize = false;
    writer.flushPending = false;
    writer.active = true;
    try {
      writer.output = socket.getOutputStream();
    } catch (IOException ex) {
      writer.output = null;
      writer.outer().raiseError(new CryptoException(ex));
    }
  }

  /**
   * Sets state 0; blocking callers get the error through the context's pending slot, and quiet
   * ones through `handleError`.
   */
  public static void reportError(SocketConnection connection, CryptoException cryptoException) {
    connection.state = 0;
    if (connection.quietClose == 0) {
      connection.context.setPending(cryptoException);
      connection.lock.notifyAll();
      return;
    }
    connection.handleError(cryptoException);
  }

  /**
   * A live connection rescans its undelivered bytes against the new delimiter.
   */
  public void setDelimiter(byte[] bArr) {
    synchronized (lock) {
      this.delimiter = ByteUtil.copyBytes(bArr);
      if (this.state == 2) {
        ConnectThread.setReady(this.connectThread, false);
        lock.notifyAll();
      }
    }
  }

  /**
   * With `z`, `writeInternal` retries until every queued byte is copied; otherwise one `writeData`
   * attempt is made. The accepted count is then removed from the queue.
   */
  public void flushQueue(boolean z) {
    if (this.pendingBuffer != null && this.pendingBuffer.count > 0) {
      if (z) {
        try {
          writeInternal(this.pendingBuffer.takeAll(), 0, this.pendingBuffer.count, 1);
        } finally {
          this.pendingBuffer.drop(0, this.bytesPending);
          this.bytesPending = 0;
        }
      } else {
        try {
          writeData(this.pendingBuffer.takeAll(), 0, this.pendingBuffer.count, 1);
        } finally {
          this.pendingBuffer.drop(0, this.writeThread.length);
          this.bytesPending = 0;
        }
      }
    }
  }

  /**
   * Connected, this gives the socket's local address; otherwise the configured local host name.
   */
  public String getLocalAddress() {
    synchronized (lock) {
      if (this.state == 2) {
        return this.socket.getLocalAddress().getHostAddress();
      }
      return this.proxyHost;
    }
  }

  public void setLineMode(boolean z) {
    synchronized (lock) {
      this.lineMode = z;
    }
  }

  /**
   * Rejected with 100 unless the connection is closed (0) or closing (3).
   */
  public void setPort(int i) {
    synchronized (lock) {
      if (this.state == 0 || this.state == 3) {
        this.port = i;
      } else {
        throw new CryptoException(100, StringPool.decode(378, 71, 55));
      }
    }
  }

  /**
   * Same rule as `setPort`, with code 106.
   */
  public void setLocalPort(int i) {
    synchronized (lock) {
      if (this.state == 0 || this.state == 3) {
        this.localPort = i;
      } else {
        throw new CryptoException(106, StringPool.decode(237, 70, 59));
      }
    }
  }

  /**
   * Enabling wakes a `handleLine` waiting to deliver.
   */
  public void setFlushAllowed(boolean z) {
    synchronized (lock) {
      this.flushAllowed = z;
      if (this.state == 2 && z) {
        lock.notifyAll();
      }
    }
  }

  public void setSocketTimeout(int i) {
    synchronized (lock) {
      this.socketTimeout = i;
    }
  }

  public void write(byte[] bArr) {
    if (bArr != null) {
      writeBytes(bArr, 0, bArr.length);
    }
  }

  /**
   * On a live socket the value goes to `RemoteSession.engine`, and a SocketException surfaces as
   * CryptoException; the ring buffer size changes only on the next connect.
   */
  public void setReceiveBufferSize(int size) {
    synchronized (lock) {
      this.receiveBufferSize = size;
      if (this.state == 2) {
        try {
          RemoteSession.engine.setSoTimeout(this.socket, size);
        } catch (SocketException e) {
          throw new CryptoException(e);
        }
      }
    }
  }

  /**
   * On a live socket, the writer also rebuilds its buffers at the new size.
   */
  public void setSendBufferSize(int size) {
    synchronized (lock) {
      this.sendBufferSize = size;
      if (this.state == 2) {
        try {
          RemoteSession.engine.setSocketTimeout(this.socket, size);
          this.writeThread.resize = true;
        } catch (SocketException e) {
          throw new CryptoException(e);
        }
      }
    }
  }

  /**
   * Enabling the reader thread pauses ConnectThread reading so the two never read the same stream;
   * reading resumes only when no reader thread is running.
   */
  public void setReaderEnabled(boolean z) {
    if (z || this.readThread == null || this.readThread.stopped) {
      this.connectThread.setPaused(z);
    }
  }

  /**
   * While connected, the value is stored but the call throws 212; otherwise it applies at the next
   * connect.
   */
  public void setTcpNoDelay(boolean z) {
    synchronized (lock) {
      this.tcpNoDelay = z;
      if (this.state == 2) {
        throw new CryptoException(212, StringPool.decode(127, 40, 73));
      }
    }
  }

  /**
   * Values above `chunkLimit` are clamped: 4096 with a limit of 2048 stores 2048; a live
   * connection then rescans.
   */
  public void setMaxPacket(int i) {
    synchronized (lock) {
      if (i > this.chunkLimit) {
        this.maxPacket = this.chunkLimit;
      } else {
        this.maxPacket = i;
      }
      if (this.state == 2) {
        ConnectThread.setReady(this.connectThread, false);
        lock.notifyAll();
      }
    }
  }

  /**
   * Values of 0 or less are ignored.
   */
  public void setChunkLimit(int i) {
    synchronized (lock) {
      if (i <= 0) {
        return;
      }
      this.chunkLimit = i;
      if (this.state == 2) {
        lock.notifyAll();
      }
    }
  }

  /**
   * Enabled with 0 seconds turns linger off, enabled with seconds lingers that long, and disabled
   * sets linger 0, which resets the connection on close.
   */
  public void setLinger(boolean z) {
    synchronized (lock) {
      this.lingerEnabled = z;
      if (this.state == 2) {
        try {
          if (z) {
            if (this.lingerSeconds == 0) {
              this.socket.setSoLinger(false, 0);
            } else {
              this.socket.setSoLinger(true, this.lingerSeconds);
            }
          } else {
            this.socket.setSoLinger(true, 0);
          }
        } catch (IOException e) {
          throw new CryptoException(700, StringPool.decode(91, 14, 60) + e.getMessage());
        }
      }
    }
  }

  public void setKeepAlive(boolean z) {
    synchronized (lock) {
      this.keepAlive = z;
      if (this.state == 2) {
        try {
          this.socket.setKeepAlive(z);
        } catch (SocketException e) {
          throw new CryptoException(e);
        }
      }
    }
  }

  public void setProxyHost(String str) {
    synchronized (lock) {
      if (this.state == 0 || this.state == 3) {
        this.proxyHost = str == null ? "" : str;
      } else {
        throw new CryptoException(107, StringPool.decode(167, 70, 118));
      }
    }
  }

  public void setReadTimeout(int i) {
    synchronized (lock) {
      this.readTimeout = i;
    }
  }

  public void setHost(String str) {
    synchronized (lock) {
      if (this.state == 0 || this.state == 3) {
        this.host = str == null ? "" : str;
      } else {
        throw new CryptoException(101, StringPool.decode(307, 71, 107));
      }
    }
  }

  public String getHost() {
    synchronized (lock) {
      String hostAddress;
      if (this.state == 2) {
        hostAddress = this.socket.getInetAddress().getHostAddress();
        return hostAddress;
      }
      hostAddress = this.host;
      return hostAddress;
    }
  }

  public int getPort() {
    synchronized (lock) {
      int localPort;
      if (this.state == 2) {
        localPort = this.socket.getLocalPort();
        return localPort;
      }
      localPort = this.localPort;
      return localPort;
    }
  }

  /**
   * `maximizeSpeed` applies fixed values and clears every option; otherwise the configured values
   * apply. The final 100 ms SO_TIMEOUT makes blocking reads end with an InterruptedIOException,
   * which the read methods treat as no data.
   */
  public void applySocketOptions(Socket socket, boolean maximizeSpeed) {
    if (maximizeSpeed) {
      try {
        RemoteSession.engine.setSocketTimeout(socket, 65535);
      } catch (SocketException e) {
      }
      try {
        RemoteSession.engine.setSoTimeout(socket, 65535);
      } catch (SocketException e2) {
      }
      try {
        socket.setSoLinger(false, 0);
      } catch (SocketException e3) {
      }
      try {
        socket.setTcpNoDelay(false);
      } catch (SocketException e4) {
      }
      try {
        socket.setKeepAlive(false);
      } catch (SocketException e5) {
      }
      try {
        socket.setSoTimeout(0);
        return;
      } catch (SocketException e6) {
        return;
      }
    }
    try {
      RemoteSession.engine.setSocketTimeout(socket, this.sendBufferSize);
    } catch (SocketException e7) {
    }
    try {
      RemoteSession.engine.setSoTimeout(socket, this.receiveBufferSize);
    } catch (SocketException e8) {
    }
    if (this.lingerEnabled) {
      try {
        if (this.lingerSeconds == 0) {
          socket.setSoLinger(false, 0);
        } else {
          socket.setSoLinger(true, this.lingerSeconds);
        }
      } catch (SocketException e9) {
      }
    } else {
      try {
        socket.setSoLinger(true, 0);
      } catch (SocketException e10) {
      }
    }
    // Only enabling is applied; false leaves the socket default.
    if (this.tcpNoDelay) {
      try {
        socket.setTcpNoDelay(this.tcpNoDelay);
      } catch (SocketException e11) {
      }
    }
    if (this.keepAlive) {
      try {
        socket.setKeepAlive(true);
      } catch (SocketException e12) {
      }
    }
    try {
      socket.setSoTimeout(100);
    } catch (SocketException e13) {
    }
  }

  /**
   * Installs the filter and refreshes both threads' streams, then starts a ReaderThread that
   * pauses ConnectThread reading. A client-side filter starts the handshake; a server-side one
   * just sets state 2. Any failure goes to `handleException` and is rethrown.
   */
  public void setFilter(TlsHandshake handshake) {
    this.filter = handshake;
    synchronized (lock) {
      if (this.connectThread != null) {
        ConnectThread.openStreams(this.connectThread);
      }
      if (this.writeThread != null) {
        WriterThread.openStreams(this.writeThread);
      }
      if (this.socket == null || this.socket.isClosed()) {
        closeNow();
      }
    }
    if (handshake != null) {
      if (this.readThread == null) {
        this.readThread = new ReaderThread(this.context != null && this.context.daemon, this.socket, this);
        setReaderEnabled(true);
        this.readThread.start();
      }
      TlsHandshake current = this.filter;
      current.transport = this;
      try {
        current.currentState = null;
        current.pendingState = null;
        current.alpnList = "";
        if (current.isClient) {
          current.startHandshake();
        } else {
          current.connectionState = 2;
        }
      } catch (Exception e) {
        current.handleException(e);
        throw new CryptoException(e);
      }
    }
  }

  /**
   * Runs when the ReaderThread ends; a stopped reader closes the socket through the context.
   * Clearing `readThread` first lets `setReaderEnabled(false)` resume ConnectThread reading.
   */
  public void disconnect() {
    if (this.readThread != null) {
      boolean mustClose = this.readThread.stopped;
      this.readThread = null;
      if (mustClose) {
        synchronized (lock) {
          this.context.closeSocket();
          this.context.closeWith(null, this.socket, null);
        }
      }
      setReaderEnabled(false);
    }
  }

  @Override
  public void onEvent(int i, String str) {
  }

  /**
   * A `writeInternal` waiting after a partial copy (state 2) is moved to 3 so it retries;
   * otherwise `drainBuffer` runs.
   */
  public final void finishWrite() {
    if (this.writeState == 2) {
      this.writeState = 3;
    } else {
      drainBuffer();
    }
    lock.notifyAll();
  }

  /**
   * Requires state 2, or fails with 1117. The `finally` block runs even when `copyIn` throws 135,
   * so the writer is woken and the accepted part counted. Flag 1 skips `sendBytes`, 2 passes a
   * copy of the accepted bytes, and any other value passes an empty array.
   */
  public void writeData(byte[] data, int offset, int length, int flags) {
    if (this.state != 2) {
      throw new CryptoException(1117, StringPool.decode(53, 38, 61));
    }
    this.context.tunnelIo(0, data, offset, length);
    try {
      WriterThread.copyIn(this.writeThread, data, offset, length);
    } finally {
      int written = this.writeThread.length;
      this.context.recordLastTime();
      if (flags != 1) {
        byte[] sendBuf = EMPTY_BYTES;
        if (flags == 2) {
          sendBuf = new byte[written];
          System.arraycopy(data, offset, sendBuf, 0, written);
        }
        sendBytes(written, sendBuf);
      }
      lock.notifyAll();
    }
  }

  /**
   * During a retry loop, new writes are refused with 135 and `retryPending` is set. With
   * `sendRetry` 0, queued data is sent first and one attempt is made; otherwise `writeInternal`
   * blocks until done.
   */
  public void writeBytes(byte[] data, int offset, int length) {
    synchronized (lock) {
      if (this.writeState == 3 || this.writeState == 2 || this.writeState == 4) {
        this.retryPending = true;
        enterWait();
        throw new CryptoException(135, StringPool.decode(31, 22, 89));
      }
      if (data == null) {
        return;
      }
      if (this.context.sendRetry == 0) {
        try {
          flushQueue(false);
          if (this.filter != null) {
            try {
              this.inFilter = true;
              this.filter.writeApplicationData(data, offset, length, 1);
            } finally {
              this.inFilter = false;
            }
          } else {
            writeData(data, offset, length, 1);
          }
        } finally {
          this.writeState = 1;
        }
      } else if (this.filter != null) {
        this.filter.writeApplicationData(data, offset, length, 1);
      } else {
        writeInternal(data, offset, length, 1);
      }
    }
  }

  /**
   * Loops until every byte is copied: for 1000 bytes of which 600 fit, offset and total grow by
   * 600, 400 remain, and state 2 waits until `finishWrite` sets 3 to retry. State 4 from
   * `openOrClose` ends the loop early.
   */
  public void writeInternal(byte[] data, int offset, int length, int flags) {
    int total = 0;
    this.bytesPending = 0;
    this.retryPending = false;
    this.writeState = 3;
    try {
      while (true) {
        if (this.writeState == 3) {
          try {
            writeData(data, offset, length, flags);
            total += this.writeThread.length;
            break;
          } catch (CryptoException e) {
            if (e.code == 135) {
              int advance = this.writeThread.length;
              offset += advance;
              length -= advance;
              total += advance;
              this.writeState = 2;
            } else {
              throw e;
            }
          }
        } else if (this.writeState == 4) {
          break;
        }
        this.context.waitForRetry();
      }
    } finally {
      // The count is kept only if no other write was refused meanwhile.
      this.writeState = 0;
      if (!this.retryPending) {
        this.bytesPending = total;
      }
    }
  }

  /**
   * Inside a filter write, data is queued in `pendingBuffer` and flushed once; otherwise earlier
   * queued data is sent first, which keeps the bytes in order.
   */
  public void writeWithCount(byte[] data, int offset, int length, int flag, int syncLen) {
    if (this.inFilter) {
      if (this.pendingBuffer == null) {
        this.pendingBuffer = new DataBuffer();
      }
      this.pendingBuffer.append(data, offset, length);
      this.bytesPending = syncLen;
      flushQueue(false);
    } else {
      flushQueue(true);
      writeInternal(data, offset, length, flag);
      this.bytesPending = syncLen;
    }
    this.bytesPending = syncLen;
  }
}
