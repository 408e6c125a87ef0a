/*
 * Holds per-stream state: a CipherSuiteSelector engine created by configure, a sequence counter
 * and a closed flag. configure must run before getBuffer or fill, because both of them dereference
 * the engine.
 */
package app.text;

public class StreamState {
	public CipherSuiteSelector engine;
	public int level;
	public boolean closed;
	public long sequence;
	public boolean verify;

	public StreamState() {
		level = 0;
		closed = false;
		sequence = 0L;
		verify = true;
	}

	public byte[] getBuffer() {
		return this.engine.buffer;
	}

	/**
	 * Returns the current value and then increments it, so the first call after construction or
	 * reset returns 0.
	 */
	public long nextSequence() {
		return sequence++;
	}

	public boolean isClosed() {
		return closed;
	}

	public void reset() {
		closed = true;
		sequence = 0L;
	}

	public void configure(int id) {
		engine = CipherSuiteSelector.create(id, verify);
	}

	public void fill(byte[] iv) {
		IntUtil.setSalt(engine.salt, iv);
		engine.iv = iv;
	}
}
