/*
 * init checks lengths and fills the 16-word state from key, nonce and a 64-bit block counter, and
 * it must run first. processBytes XORs data in place with keystream. At each block boundary it
 * calls salsaCore for a new 64-byte block and advances the counter in words 8 and 9.
 * keyStreamIndex keeps the position between calls, so data may arrive in pieces of any size.
 */
package app.text;

import lombok.SneakyThrows;

/**
 * Salsa20 stream cipher engine, buffering one 64-byte keystream block at a time.
 * Initialising with mode 1 derives a sub-key from a 24-byte extended nonce first.
 */
public class Salsa20Engine
{
	public static final int[] TAU_CONSTANTS = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};
	public static final int[] SIGMA_CONSTANTS = {0x61707865, 0x3120646e, 0x79622d36, 0x6b206574};

	public int[] state = new int[16];   // State variables
	public int[] workState = new int[16];   // Core engine workspace
	public byte[] keyStream = new byte[64]; // Expanded state, 64 bytes
	public int keyStreamIndex = 0;
	public int rounds = 20;

	public static int rotateLeft(int i, int distance)
	{
		// Java masks shift counts to 5 bits, so -distance acts as 32 - distance; distance 7 shifts
		// right by 25.
		return (i << distance) | (i >>> -distance);
	}
	public static int littleEndianToInt(byte[] bs, int off)
	{
		int n = bs[  off] & 0xff;
		n |= (bs[++off] & 0xff) << 8;
		n |= (bs[++off] & 0xff) << 16;
		// The top byte needs no mask because shifting by 24 drops its sign bits; bytes 01 02 03 04
		// give 0x04030201.
		n |= bs[++off] << 24;
		return n;
	}
	public static void salsaCore(int rounds, int input[], int x[], byte[] output)
	{
		int x0;
		int x1;
		int x2;
		int x3;
		int x4;
		int x5;
		int x6;
		int x7;
		int x8;
		int x9;
		int x10;
		int x11;
		int x12;
		int x13;
		int x14;
		int x15;

		System.arraycopy(input, 0, x, 0, 16);

		x0 = x[0];
		x1 = x[1];
		x2 = x[2];
		x3 = x[3];
		x4 = x[4];
		x5 = x[5];
		x6 = x[6];
		x7 = x[7];
		x8 = x[8];
		x9 = x[9];
		x10 = x[10];
		x11 = x[11];
		x12 = x[12];
		x13 = x[13];
		x14 = x[14];
		x15 = x[15];

		// Each pass is a column round then a row round. So 20 rounds means 10 passes, and an odd
		// count such as 7 runs 4.
		for (int i = rounds; i > 0; i -= 2)
		{
			x4 ^= rotateLeft(x0 + x12, 7);
			x8 ^= rotateLeft(x4 + x0, 9);
			x12 ^= rotateLeft(x8 + x4, 13);
			x0 ^= rotateLeft(x12 + x8, 18);
			x9 ^= rotateLeft(x5 + x1, 7);
			x13 ^= rotateLeft(x9 + x5, 9);
			x1 ^= rotateLeft(x13 + x9, 13);
			x5 ^= rotateLeft(x1 + x13, 18);
			x14 ^= rotateLeft(x10 + x6, 7);
			x2 ^= rotateLeft(x14 + x10, 9);
			x6 ^= rotateLeft(x2 + x14, 13);
			x10 ^= rotateLeft(x6 + x2, 18);
			x3 ^= rotateLeft(x15 + x11, 7);
			x7 ^= rotateLeft(x3 + x15, 9);
			x11 ^= rotateLeft(x7 + x3, 13);
			x15 ^= rotateLeft(x11 + x7, 18);
			x1 ^= rotateLeft(x0 + x3, 7);
			x2 ^= rotateLeft(x1 + x0, 9);
			x3 ^= rotateLeft(x2 + x1, 13);
			x0 ^= rotateLeft(x3 + x2, 18);
			x6 ^= rotateLeft(x5 + x4, 7);
			x7 ^= rotateLeft(x6 + x5, 9);
			x4 ^= rotateLeft(x7 + x6, 13);
			x5 ^= rotateLeft(x4 + x7, 18);
			x11 ^= rotateLeft(x10 + x9, 7);
			x8 ^= rotateLeft(x11 + x10, 9);
			x9 ^= rotateLeft(x8 + x11, 13);
			x10 ^= rotateLeft(x9 + x8, 18);
			x12 ^= rotateLeft(x15 + x14, 7);
			x13 ^= rotateLeft(x12 + x15, 9);
			x14 ^= rotateLeft(x13 + x12, 13);
			x15 ^= rotateLeft(x14 + x13, 18);
		}

		// The input is added back, and x keeps these sums, which the nonce-extension step in init
		// relies on.
		x[0] = x0 + input[0];
		x[1] = x1 + input[1];
		x[2] = x2 + input[2];
		x[3] = x3 + input[3];
		x[4] = x4 + input[4];
		x[5] = x5 + input[5];
		x[6] = x6 + input[6];
		x[7] = x7 + input[7];
		x[8] = x8 + input[8];
		x[9] = x9 + input[9];
		x[10] = x10 + input[10];
		x[11] = x11 + input[11];
		x[12] = x12 + input[12];
		x[13] = x13 + input[13];
		x[14] = x14 + input[14];
		x[15] = x15 + input[15];

		for (int i = 0; i < 16; ++i) {
			int n = x[i];
			output[(i << 2)] = (byte)n;
			output[(i << 2) + 1] = (byte) (n >>> 8);
			output[(i << 2) + 2] = (byte) (n >>> 16);
			output[(i << 2) + 3] =  (byte) (n >>> 24);
		}
	}
	public void processBytes(byte[] bytes)
	{
		int offset = 0;
		int curOff = offset;

		int[] state_ = state;
		int[] workState_ = workState;
		byte[] keyStream_ = keyStream;
		int i = keyStreamIndex;
		int rounds_ = rounds;

		// i starts at keyStreamIndex, so a call that begins mid-block reuses the stored keystream,
		// and only position 0 makes a new block.
		while (curOff < bytes.length) {
			// Generate the next keystream block at each 64-byte boundary.
			if (i % keyStream_.length == 0) {
				salsaCore(rounds_, state_, workState_, keyStream_);

				// Increment the counter.
				if (++state_[8] == 0) {
					++state_[9];
				}
			}
			int keyStreamOff = i % keyStream_.length;

			bytes[curOff] = (byte) (keyStream_[keyStreamOff] ^ bytes[curOff]);
			// After a block's 64th byte i wraps to 0, which triggers the next block.
			i = ++keyStreamOff % keyStream_.length;
			curOff++;
		}
		// + binds before &, so this is (old + length) mod 64; index 60 plus 10 bytes gives 6.
		keyStreamIndex = keyStreamIndex+bytes.length & 63;
	}
	@SneakyThrows
	public void init(byte[] keyBytes, byte[] iv, long counter, int rounds, int encryptMode)
	{
		int[] state_ = state;
		boolean forHSalsa20 = (encryptMode == 1);

		// All checks come before any state change, so a rejected call leaves the state as it was.
		// Mode 1 needs a 32-byte key and 24-byte nonce; other modes need a 16- or 32-byte key and
		// an 8-byte nonce.
		if (!forHSalsa20 && keyBytes.length != 32 && keyBytes.length != 16) {
			throw new CryptoException(IntStrings.formatInts12(0, 37, 23));
		}

		if (forHSalsa20 && keyBytes.length != 32) {
			throw new CryptoException(IntStrings.formatInts12(37, 31, 44));
		}

		if (!forHSalsa20 && iv.length != 8) {
			throw new CryptoException(IntStrings.formatInts12(68, 34, 68));
		}

		if (forHSalsa20 && iv.length != 24) {
			throw new CryptoException(IntStrings.formatInts12(102, 36, 32));
		}

		int offset = 0;
		boolean is16byteKey = (keyBytes.length == 16);
		int[] constants;
		// Constants go on words 0, 5, 10 and 15. A 16-byte key keeps offset 0, so both key halves
		// of the state repeat the same 16 bytes.
		if (is16byteKey) {
			constants = SIGMA_CONSTANTS;
		} else {
			constants = TAU_CONSTANTS;
			offset = 16;
		}

		for (int i = 0; i < 4; i++) {
			this.state[(i * 5)] = constants[i];
		}

		state_[ 1] = littleEndianToInt(keyBytes, 0);
		state_[ 2] = littleEndianToInt(keyBytes, 4);
		state_[ 3] = littleEndianToInt(keyBytes, 8);
		state_[ 4] = littleEndianToInt(keyBytes, 12);
		state_[11] = littleEndianToInt(keyBytes, offset);
		state_[12] = littleEndianToInt(keyBytes, offset + ( 4));
		state_[13] = littleEndianToInt(keyBytes, offset + ( 8));
		state_[14] = littleEndianToInt(keyBytes, offset + (12));
		state_[ 6] = littleEndianToInt(iv, 0); // IV position for Salsa20
		state_[ 7] = littleEndianToInt(iv, 4); // IV position for Salsa20

		int i = (int)counter;
		// Example: counter 0x100000005 puts 5 in word 8 and 1 in word 9.
		state_[ 8] = i;      // Counter word 0
		state_[ 9] = (int) (counter >>> 32); // Counter word 1

		if (forHSalsa20) {
			// Derive the sub-key from the first 16 nonce bytes.
			state_[ 8] = littleEndianToInt(iv,  8);
			state_[ 9] = littleEndianToInt(iv, 12);

			int[] hSalsa = new int[16];
			byte[] output = new byte[64];

			// This uses 20 rounds whatever the rounds argument is.
			salsaCore(20, state_, hSalsa, output);

			// Subtracting the state words undoes salsaCore's final addition, so the new key is the
			// raw round output of words 0, 5, 10, 15 and 6 to 9.
			state_[ 1] = hSalsa[ 0]-state_[ 0];
			state_[ 2] = hSalsa[ 5]-state_[ 5];
			state_[ 3] = hSalsa[10]-state_[10];
			state_[ 4] = hSalsa[15]-state_[15];
			state_[11] = hSalsa[ 6]-state_[ 6];
			state_[12] = hSalsa[ 7]-state_[ 7];
			state_[13] = hSalsa[ 8]-state_[ 8];
			state_[14] = hSalsa[ 9]-state_[ 9];
			// Nonce bytes 16 to 23 become the nonce words, and the caller's counter is restored.
			state_[ 6] = littleEndianToInt(iv, 16);
			state_[ 7] = littleEndianToInt(iv, 20);

			state_[ 8] = i;
			state_[ 9] = (int) (counter >>> 32);
		}
		this.rounds = rounds;
	}
}
