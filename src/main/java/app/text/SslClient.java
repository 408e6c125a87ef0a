package app.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;

/**
 * A client that drives a <code>ProtocolClient</code> engine. The engine is prepared by the constructor
 * and checked against the license on first use.
 */

public class SslClient implements StreamCodec, Serializable {

	/**
	 * Creates an instance of <code>SslClient</code> without a context or license string.
	 */
	public SslClient() {
		// Delegates with a null context and host, so a failed license check in initEngine always
		// rethrows instead of showing a dialog.
		this(null, null);
	}

	/**
	 * Creates an instance of <code>SslClient</code>.
	 * @param _context the <code>android.content.Context</code> used to show the license error dialog.
	 * @param _host the string passed to the license check.
	 */
	public SslClient(Context _context, String _host) {
		host = _host;
		context = _context;
		try {
			// Passes this object as both arguments, so the engine reports its events back through
			// this client's fire methods.
			engine = new ProtocolClient(this, this);
			// keep the engine marked ready while its defaults are set
			engine.ready = true;
			if (engine.async)
				engine.setThreaded(Looper.myLooper() != null);
			engine.pendingTokens.setText("");
			engine.tokenBuf.setText("");
			engine.input2.setText("");
			engine.hasExtra = false;
			engine.urls.setText("");
			engine.headerBuf.setText("");
			// Every field reset above sets an empty string or false, so each new client starts
			// from the same empty engine state.
			engine.setTimeout(30);
			engine.connected2 = false;
			engine.finalBuf.setText("");
		}
		catch (CryptoException ce0) {
			// Do nothing.
		}
		// Runs after the try block whether or not a default could be set; the flag is true only
		// while the constructor is assigning defaults.
		engine.ready = false;
	}

	/**
	 * Releases the engine when this object is collected.
	 * @throws Throwable if something goes wrong.
	 */
	@Override
	public void finalize() throws Throwable {
		try {
			// Guards against a constructor that failed before the engine was assigned;
			// super.finalize runs even if finish throws.
			if (engine != null)
				engine.finish();
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
		finally {
			super.finalize();
		}
	}

	/**
	 * Sets the object that receives this client's events.
	 * @param listener the listener, or <code>null</code>.
	 */
	public synchronized void setListener(ResultListener listener) throws java.util.TooManyListenersException {
		this.listener = listener;
	}

	/**
	 * Fires a server authentication event so that the listener can accept or reject the server.
	 * If the listener throws, an <code>AlertEvent</code> is fired and the error is handed to the engine.
	 * @param certDER the encoded certificate presented by the server.
	 * @param host the name of the host to which a connection is being established.
	 * @param status a string describing the server certificate problem.
	 * @param certChain further certificate details passed to the listener.
	 * @param result an array whose first element holds the accepted flag, updated by the listener.
	 */
	@Override
	public void fireSSLServerAuthentication(byte[] certDER, String host, String status, String certChain, boolean[] result) {
		if (listener != null) {
			ServerAuthEvent args = new ServerAuthEvent(this);
			args.certificate = certDER;
			args.hostName = host;
			args.reason = status;
			args.detail = certChain;
			// The listener sees the current accepted flag and may change it; result[0] is written
			// back after the try block, so a listener that throws still leaves whatever it set on
			// args.
			args.accepted = result[0];
			try {
				listener.handleEvent(args);
			}
			catch (Throwable t1) {
				CryptoException ce0 = new CryptoException(t1, -1, Decoder.intsToText(554, 74, 14) + t1.getMessage());
				AlertEvent args2 = new AlertEvent(this);
				args2.code = ce0.code;
				args2.message = ce0.getMessage();
				// This second call is outside any try, so an exception from the listener here
				// propagates to the engine's caller.
				listener.handleEvent(args2);
				// The error is parked on the engine rather than thrown, so the engine decides when
				// the failure surfaces.
				engine.setPending((Exception) ce0);
			}
			result[0] = args.accepted;
		}
	}

	/**
	 * Fires a status event to the listener.
	 * If the listener throws, an <code>AlertEvent</code> is fired and the error is handed to the engine.
	 * @param status the current status.
	 */
	@Override
	public void fireSSLStatus(String status) {
		if (listener != null) {
			SslStatusEvent args = new SslStatusEvent(this);
			args.status = status;
			try {
				listener.handleEvent(args);
			}
			catch (Throwable t1) {
				CryptoException ce0 = new CryptoException(t1, -1, Decoder.intsToText(628, 60, 4) + t1.getMessage());
				AlertEvent args2 = new AlertEvent(this);
				args2.code = ce0.code;
				args2.message = ce0.getMessage();
				listener.handleEvent(args2);
				engine.setPending((Exception) ce0);
			}
		}
	}

	/**
	 * Passes a command to the engine. Commands starting with either of two prefixes
	 * set <code>errorPattern</code> or <code>errorTitle</code> instead and return an empty string.
	 * @param s the command to execute.
	 * @return the response from the command.
	 * @throws WrappedCodecException if the command does not complete.
	 */
	public String execute(String s) throws WrappedCodecException {
		try {
			if (s != null) {
				// Prefix commands only update local configuration and never reach the engine, so
				// they do not trigger initEngine.
				if (s.startsWith(Decoder.intsToText(283, 9, 76))) {
					errorPattern = s.replace(Decoder.intsToText(292, 9, 90), "");
					return "";
				}
				else if (s.startsWith(Decoder.intsToText(301, 8, 101))) {
					errorTitle = s.replace(Decoder.intsToText(309, 8, 90), "");
					return "";
				}
			}
			// Initialization is lazy; the same check-then-set pattern guards every engine
			// operation below and is not synchronized.
			if (!init) {
				initEngine();
				init = true;
			}
			return engine.process(s);
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Wraps the engine's error list.
	 * @return a <code>CloneableList</code> over the engine's error list.
	 */
	public CloneableList getInputStream() {
		return new CloneableList(engine.errorList, false);
	}

	/**
	 * Wraps the engine's entries.
	 * @return a <code>CloneableNodeList</code> over the engine's entries.
	 */
	public CloneableNodeList getOutputStream() {
		return new CloneableNodeList(engine.entries3, true);
	}

	/**
	 * Wraps the engine's item list.
	 * @return a <code>CloneAwareList</code> over the engine's item list.
	 */
	public CloneAwareList getErrorStream() {
		return new CloneAwareList(engine.itemList, false);
	}

	/**
	 * Sets the engine's blocking flag.
	 * @param blocking the value for the flag.
	 * @throws WrappedCodecException if the parameter cannot be set.
	 */
	public void setBlocking(boolean blocking) throws WrappedCodecException {
		try {
			// The blocking flag shares the connected2 field that the constructor clears to false.
			engine.connected2 = blocking;
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Passes the key data of the given endpoint to the engine's session.
	 * @param privateKey the endpoint holding the key data, or <code>null</code> to clear it.
	 * @throws WrappedCodecException if the parameter cannot be set.
	 */
	public void setClientCertificate(KeyHolder privateKey) throws WrappedCodecException {
		try {
			engine.session = (privateKey != null) ? privateKey.keyData : null;
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Sets the engine's strict mode flag.
	 * @param on true to enable strict mode; false to disable it.
	 * @throws WrappedCodecException if the parameter cannot be set.
	 */
	public void setStrictMode(boolean on) throws WrappedCodecException {
		try {
			engine.hasExtra = on;
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Gets the version label.
	 * @return the version string.
	 */
	public String getVersion() {
		return ConfigStrings.getLabel();
	}

	/**
	 * Reads the next response from the engine, initializing it first if necessary.
	 * @return the next response.
	 * @throws WrappedCodecException if the read fails.
	 */
	public String readLine() throws WrappedCodecException {
		try {
			if (!init) {
				initEngine();
				init = true;
			}
			return engine.send();
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Sets the header text on the engine.
	 * @param s the text to set.
	 * @throws WrappedCodecException if the text cannot be set.
	 */
	public void writeHeader(String s) throws WrappedCodecException {
		try {
			engine.tokenBuf.setText(s);
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Sets the command text on the engine.
	 * @param s the text to set.
	 * @throws WrappedCodecException if the text cannot be set.
	 */
	public void writeCommand(String s) throws WrappedCodecException {
		try {
			engine.input2.setText(s);
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Sets the text on the engine.
	 * @param s the text to set.
	 * @throws WrappedCodecException if the text cannot be set.
	 */
	public void writeText(String s) throws WrappedCodecException {
		try {
			engine.urls.setText(s);
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Flushes the engine, initializing it first if necessary.
	 * @throws WrappedCodecException if the flush operation fails.
	 */
	public void flush() throws WrappedCodecException {
		try {
			if (!init) {
				initEngine();
				init = true;
			}
			engine.resetState2();
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Closes the engine, initializing it first if necessary.
	 * @throws WrappedCodecException if the close operation fails.
	 */
	public void close() throws WrappedCodecException {
		try {
			if (!init) {
				initEngine();
				init = true;
			}
			engine.buildRecord();
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Runs the license check. On failure the error is rethrown when there is no context
	 * or for certain messages; otherwise an error dialog is shown. The context is released afterwards.
	 */
	public final void initEngine() {
		try {
			// The license check runs once per client; host is the string it is checked against.
			LicenseVerifier.enforceLicense(14, SslClient.class, host);
		}
		catch (RuntimeException re0) {
			// errorPattern doubles as the log tag and the first line of the dialog message, so a
			// prefix command to execute changes both.
			android.util.Log.e(errorPattern, re0.getMessage());
			// Without a context no dialog can be built, so the failure must propagate to the
			// caller.
			if (context == null)
				throw re0;
			else if (re0.getMessage().contains(Decoder.intsToText(42, 6, 25) + "N") || re0.getMessage().contains(Decoder.intsToText(48, 6, 95) + "O"))
				throw re0;

			String s0 = errorPattern + "\r\n";
			s0 += Decoder.intsToText(54, 62, 91);
			s0 += Decoder.intsToText(116, 70, 123);
			s0 += Decoder.intsToText(186, 67, 125);
			s0 += Decoder.intsToText(253, 13, 119) + errorTitle + ".";
			showErrorDialog(s0);
			// After the dialog is dismissed the client counts as initialized and continues
			// working.
			init = true;
		}
		finally {
			// The context is dropped on every path so the client does not keep an Activity alive
			// after the one-time check.
			context = null;
		}
	}

	/**
	 * Shows a message dialog. On a thread without a looper, a temporary loop runs until the dialog is dismissed.
	 * @param s the message to show.
	 */
	public final void showErrorDialog(final String s) {
		boolean own = Looper.myLooper() == null;
		// A thread without a Looper cannot host a Handler or dialog, so one is prepared and run
		// for the duration of the dialog.
		if (own)
			Looper.prepare();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final Handler handler = new Handler();
		final boolean ownsLooper = own;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			/** {@inheritDoc} */ public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (ownsLooper)
					handler.post(new Runnable() { public void run() { Looper.myLooper().quit(); } });
			}
		};

		builder.setMessage(s).setCancelable(false).setPositiveButton("OK", listener);
		if (own) {
			handler.post(new Runnable() { public void run() { builder.show(); } });
			// Blocks the calling thread until the OK button quits the loop; the dialog is not
			// cancelable, so OK is the only way out.
			Looper.loop();
			Log.d(Decoder.intsToText(266, 3, 88), Decoder.intsToText(269, 14, 46));
		}
		else
			builder.show();
	}

	/**
	 * Passes a token to the engine, initializing it first if necessary.
	 * @param s the token to pass.
	 * @throws WrappedCodecException if the token cannot be set.
	 */
	public void sendCommand(String s) throws WrappedCodecException {
		try {
			if (!init) {
				initEngine();
				init = true;
			}
			engine.setToken(s);
		}
		catch (CryptoException ce0) {
			throw new WrappedCodecException(ce0);
		}
	}

	/**
	 * Stays null only if the ProtocolClient constructor threw; the engine methods then fail with a
	 * NullPointerException.
	 */
	public ProtocolClient engine = null;
	/**
	 * Transient, so a deserialized client has no listener and fires no events until setListener is
	 * called.
	 */
	public transient ResultListener listener = null;
	public String host = null;
	public boolean init = false;
	public Context context = null;
	public String errorPattern = Decoder.intsToText(0, 25, 65);
	public String errorTitle = Decoder.intsToText(25, 17, 2);
}
