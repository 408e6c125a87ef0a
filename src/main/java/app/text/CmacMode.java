/*
 * Encrypts or decrypts in 16-byte blocks with a key split in half. The first half drives the block
 * cipher in the chosen direction. The second half, as maskKeys, encrypts blockCounter into the
 * mask in shiftRegister. Each block is XORed with the mask, run through the cipher and XORed
 * again, then the mask is doubled. A trailing partial block swaps bytes with the last full block,
 * so output is as long as input. shiftRegister and blockCounter persist across calls, and
 * shiftRegister is created on the first call.
 */
package app.text;

import lombok.SneakyThrows;

public class CmacMode implements Transform {

	// key expansion
	public int [] roundKeys = new int [16 * 4];
	public int rounds = 10;
	public boolean encrypting;
	public int [] maskKeys = null;

	// working buffers
	public byte [] shiftRegister = null;
	public byte [] workBlock = null;
	public long blockCounter;
	public int chunkSize = 512;
	
	// lifecycle
	
	public CmacMode(byte [] keyBytes, boolean newEncrypting) {
		super();
		this.encrypting = newEncrypting;
		// A 64-byte key splits into bytes 0 to 31 for the data schedule and 32 to 63 for the mask
		// schedule. When decrypting, expandKey's two output arrays are swapped, so roundKeys
		// receives the second one. The mask schedule always takes the first array because
		// updateMask only calls encryptBlock.
		int halfLength = (keyBytes.length / 2);
		maskKeys = new int [16 * 4];
		int [] discardKeys = new int [16 * 4];
		workBlock = new byte [16];
		if (newEncrypting) {
			rounds = KeyScheduler.expandKey(
				keyBytes, 0, halfLength,roundKeys, discardKeys );
		}
		else {
			rounds = KeyScheduler.expandKey(
				keyBytes, 0, halfLength,discardKeys, roundKeys );
		} // ENCRPT/DECRYPT
		KeyScheduler.expandKey(
			keyBytes, halfLength, halfLength, maskKeys, discardKeys );
	} // constructor
	
	// operations
	
	// READY
	
	@Override
	public boolean isReady() {
		return true;
	} // isReady
	
	// ENCRPT/DECRPT
	
	public final void encryptBlock() {
		if (encrypting) {
			KeyScheduler.encryptBlock(
				workBlock, roundKeys, rounds );
		}
		else {
			KeyScheduler.decryptBlock(
				workBlock, roundKeys, rounds );
		}
	} // encryptBlock
	
	/**
	 * Shifts the 128-bit mask left by one bit, with byte 0 least significant and each byte's top
	 * bit carried into the next byte up. A carry out of byte 15 is folded into byte 0 with 0x87.
	 * For example, byte 0 = 0x80 with the rest zero becomes byte 0 = 0x00 and byte 1 = 0x01.
	 */
	public final void doubleBlock() {
		byte carry = 0;
		byte upShift = 0;
		for (int index = 0; index < 16; index++) {
			upShift = shiftRegister[index];
			upShift = (byte)((upShift << 1) + carry);
			upShift = (byte)(upShift & 0xFF);
			carry = (byte)((shiftRegister[index] >> 7) & 0x01);
			shiftRegister[index] = upShift;
		} // loop
		if (carry != 0) {
			shiftRegister[0] ^= (byte)(0x87);
		} // reduce
	} // doubleBlock
	
	/**
	 * Rebuilds the mask from scratch: blockCounter is written little-endian across 16 bytes and
	 * encrypted with maskKeys. This discards any doubling done so far.
	 */
	public final void updateMask() {
		ByteUtil.writeLittleEndian(
			blockCounter, shiftRegister,0, 16 );
		KeyScheduler.encryptBlock(
			shiftRegister, maskKeys, rounds );
	} // updateMask

	@Override
	public int processInto(byte [] sourceBuffer, int sourceIndex, int sourceLength,
	                       byte [] destinationBuffer, int destinationIndex) {
		// Only whole blocks are taken. For 37 bytes, 32 are processed and returned as the count,
		// and the last 5 are left to the caller. delayFinal false means a tail is never accepted
		// here.
		int resultLength = (
			(sourceLength / 16) * 16 );
		processBlocks(
			sourceBuffer, sourceIndex, resultLength,
			destinationBuffer, destinationIndex, false );
		return resultLength;
	} // processInto
	
	@SneakyThrows
	public final void processBlocks(byte[] sourceBuffer, int sourceIndex, int sourceAmount,
			byte[] destinationBuffer, int destinationIndex, boolean delayFinal) {
		// Zero bytes is a no-op, and fewer than 16 bytes is an error. A length that is not a
		// multiple of 16 is an error unless delayFinal allows a stolen final block.
		if (sourceAmount == 0) {
			return;
		} // if
		if (sourceAmount < 16) {
			throw new CryptoException2(
				Decoder.xorDecode("", 0, 14, 17) );
		} // if
		int sourceBlockAmount = (sourceAmount / 16);
		int finalBytes = sourceAmount % 16;
		if (!delayFinal) {
			if (finalBytes > 0) {
				throw new CryptoException2(
					Decoder.xorDecode("", 14, 14, 15) );
			} // if
		} // if
		// With a tail, the last full block is held back for the stealing step. For example, 37
		// bytes runs 1 block in the loop and leaves 16 + 5 bytes for the end.
		if (finalBytes != 0) {
			sourceBlockAmount--;
		} // if
		if (shiftRegister == null) {
			shiftRegister = new byte[16];
			updateMask();
		} // if
		int index = 0;
		while ((index < sourceBlockAmount) &&
			   (sourceAmount > 0)) {
			System.arraycopy(
				sourceBuffer, sourceIndex,
				workBlock, 0, 16 );
			sourceIndex += 16;
			// Within one call, each time index reaches a multiple of chunkSize / 16 (32 blocks at
			// 512), blockCounter advances and the mask is rebuilt instead of further doubled.
			if ((index % (chunkSize/16) == 0) &&
				(index != 0) ) {
				blockCounter++;
				updateMask();
			} // if
			for (int steps = 0; steps < 16; steps++) {
				workBlock[steps] ^= shiftRegister[steps];
			} // block step
			encryptBlock();
			for (int steps = 0; steps < 16; steps++) {
				workBlock[steps] ^= shiftRegister[steps];
			} // block step
			doubleBlock();
			System.arraycopy(
				workBlock, 0,
				destinationBuffer, destinationIndex, 16 );
			destinationIndex += 16;
			index++;
			sourceAmount -= 16;
		} // block step
		// The same refresh runs once after the loop, so the stolen block and the next call both
		// start from the rebuilt mask.
		if ((index % (chunkSize/16) == 0) &&
			(index != 0) ) {
			blockCounter++;
			updateMask();
		} // if
		if (finalBytes > 0) {
			// partial final block: steal bytes from the last full block
			byte [] saveShift = new byte[16];
			// Encryption uses the current mask on the held-back block and the doubled mask on the
			// short one. Decryption does the reverse, applying the doubled mask first and
			// restoring the saved one for the second pass.
			if (!encrypting) {
				System.arraycopy(
					shiftRegister, 0, saveShift, 0, 16 );
				doubleBlock();
			} // if
			System.arraycopy(
				sourceBuffer, sourceIndex,
				workBlock, 0, 16 );
			sourceIndex += 16;
			for (int steps = 0; steps < 16; steps++) {
				workBlock[steps] ^= shiftRegister[steps];
			} // block step
			encryptBlock();
			for (int steps = 0; steps < 16; steps++) {
				workBlock[steps] ^= shiftRegister[steps];
			} // block step
			if (encrypting) {
				doubleBlock();
			} // if
			// The first finalBytes of the processed block become the short final output. The
			// tail's source bytes then overwrite the front of workBlock while its remaining bytes
			// stay, and that combined block is processed and written in the held-back block's
			// place.
			byte [] leftBytes = new byte[ finalBytes ];
			System.arraycopy(
				workBlock, 0, leftBytes, 0, finalBytes );
			System.arraycopy(
				sourceBuffer, sourceIndex,
				workBlock, 0, finalBytes );
			if (!encrypting) {
				System.arraycopy(
					saveShift, 0, shiftRegister, 0, 16 );
			} // if
			for (int steps = 0; steps < 16; steps++) {
				workBlock[steps] ^= shiftRegister[steps];
			} // block step
			encryptBlock();
			for (int steps = 0; steps < 16; steps++) {
				workBlock[steps] ^= shiftRegister[steps];
			} // block step
			System.arraycopy(
				workBlock, 0, destinationBuffer, destinationIndex, 16 );
			System.arraycopy(
				leftBytes, 0,
				destinationBuffer, destinationIndex + 16, finalBytes );
		} // if
	} // processBlocks

	/**
	 * Allocates output equal to the input length and allows a partial final block, which needs at
	 * least 16 input bytes.
	 */
	@Override
	public byte[] processBytes(
			byte[] sourceBuffer,
			int sourceIndex, int sourceAmount ) {
		byte [] resultBuffer = new byte[sourceAmount];
		processBlocks(
			sourceBuffer, sourceIndex, sourceAmount,
			resultBuffer, 0, true );
		return resultBuffer;
	} // processBytes

} // CmacMode
