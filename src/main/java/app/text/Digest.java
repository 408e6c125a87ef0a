/*
 * Base for hash functions whose subclasses implement reset, update and doFinal. digest,
 * digestRange and digestStream each run reset, update and doFinal in that order, keep the result
 * in lastDigest and return a copy. As a Transform it passes data through unchanged while feeding
 * it to the hash.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public abstract class Digest implements Transform {

	// class
	
	public static final String ALGORITHM, MAC_NAME;

	static {
		StringDecoder.decode(0, 3, 63);
		StringDecoder.decode(3, 4, 66);
		StringDecoder.decode(7, 6, 69);
		StringDecoder.decode(13, 6, 117);
		ALGORITHM = StringDecoder.decode(19, 6, 87);
		MAC_NAME = StringDecoder.decode(25, 6, 60);
	} // class
	
	// fields
	
	public int bufferLength = 0;
	public byte[] lastDigest = new byte[0];

	// constructor
	
	public Digest() {
	} // constructor

	// READY
	
	@Override
	public boolean isReady() {
		return true;
	} // isReady
	
	// update : digest
	
	public abstract void reset();

	public abstract void update(byte input[], int offset, int length);
	
	public abstract byte[] doFinal();

	public byte[] digest(byte[] newBuffer) {
		return digestRange(newBuffer, 0, newBuffer.length);
	} // digest
	
	public byte[] digestRange(byte[] newBuffer, int offset, int newLength) {
		this.reset();
		this.update(newBuffer, offset, newLength);
		lastDigest = this.doFinal();
		// Returning a clone keeps callers from changing lastDigest through the returned array.
		return lastDigest.clone();
	} // digestRange

	public byte[] digestStream(InputStream input) throws IOException {
		this.reset();
		// Reads in 32768-byte chunks until read returns 0 or -1. The stream is left open for the
		// caller to close.
		byte[] newBuffer = new byte[32768];
		int amount;
		for (;;) {
			amount = input.read(newBuffer, 0, 32768);
			if (amount <= 0) {
				break;
			} // if
			this.update(newBuffer, 0, amount);
		} // loop
		lastDigest = this.doFinal();
		return lastDigest.clone();
	} // digestStream

	// ENCRPT/DECRPT
	
	@Override
	public int processInto(byte [] sourceBuffer, int sourceIndex, int sourceLength,
	                       byte [] destinationBuffer, int destinationIndex) {
		// Accumulates input without finishing the hash, so the result only appears at a later
		// doFinal. A null destination skips the copy, and the returned count always equals
		// sourceLength.
		this.update(sourceBuffer, sourceIndex, sourceLength);
		if (destinationBuffer != null) {
			System.arraycopy(
				sourceBuffer, sourceIndex,
				destinationBuffer, destinationIndex, sourceLength );
		} // if
		return sourceLength;
	} // processInto
	
	@Override
	public byte [] processBytes(byte[] newBuffer, int offset, int newLength) {
		this.update(newBuffer, offset, newLength);
		lastDigest = this.doFinal();
		byte [] resultBuffer = new byte[newLength];
		System.arraycopy(newBuffer, offset, resultBuffer, 0, newLength);
		return resultBuffer;
	} // processBytes
	
} // Digest
