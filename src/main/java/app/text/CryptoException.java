/*
 * Runtime exception that carries an integer code beside its message and cause. Constructors
 * without an explicit code use 0 for a bare message, or copy the code of a CryptoException cause
 * and use 700 for any other cause; codeOf applies the same rule to any Throwable.
 */
package app.text;

import java.net.UnknownHostException;

public class CryptoException extends RuntimeException {
	public int code;

	public CryptoException(int code, String message) {
		this(null, code, message);
	}

	public CryptoException(String message) {
		this(0, message);
	}

	/**
	 * A CryptoException cause passes its message through unchanged; any other cause gets a fixed
	 * prefix before messageOf's text.
	 */
	public CryptoException(Throwable cause) {
		this(cause,
				cause instanceof CryptoException ? ((CryptoException) cause).getMessage()
						: Decoder.xorDecode("", 23, 14, 33) + messageOf(cause));
	}

	public CryptoException(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	public CryptoException(Throwable cause, String message) {
		this(cause, cause instanceof CryptoException ? ((CryptoException) cause).code : 700, message);
	}

	public static String messageOf(Throwable t) {
		if (t instanceof UnknownHostException) {
			return Decoder.xorDecode("", 0, 23, 113) + t.getMessage();
		} else {
			return t.getMessage();
		}

	}

	public static int codeOf(Throwable t) {
		if (t instanceof CryptoException)
			return ((CryptoException) t).code;
		else
			return 700;
	}
}
