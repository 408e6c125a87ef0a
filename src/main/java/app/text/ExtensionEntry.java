/*
 * Holds one side of a Diffie-Hellman exchange over a fixed prime group with generator 2. initGroup
 * picks the modulus and key size from the hex prime tables and then generates the local key pair.
 * The peer's public value arrives through setPeerPublicBytes or setPeerPublicValue, and the shared
 * secret is computed on first request and then cached. The two nested subclasses differ only in
 * which of publicValueA and publicValueB holds the local value and which holds the peer's. Calls
 * must run in order: initGroup, then the peer value, then the secret.
 */
package app.text;

import java.math.BigInteger;

public abstract class ExtensionEntry {
	/**
	 * Prime modulus p, parsed by initGroup from a hex table entry; it stays null until then, so
	 * generateKeyPair and computeSharedSecret fail if called first.
	 */
	public BigInteger modulus = null;
	/**
	 * Set to 2 by every initGroup call.
	 */
	public BigInteger generator = null;
	/**
	 * Secret exponent x from generateKeyPair; g^x mod p becomes the local public value and peer^x
	 * mod p the shared secret.
	 */
	public BigInteger privateExponent = null;
	/**
	 * Cached result of computeSharedSecret; once set, getSharedSecretBytes returns it without
	 * recomputing, even if the peer value changes afterwards.
	 */
	public BigInteger sharedSecret = null;
	/**
	 * Which side this slot belongs to depends on the subclass: DhPeerA keeps the peer's value
	 * here, DhPeerB its own.
	 */
	public BigInteger publicValueA = null;
	/**
	 * The mirror slot: DhPeerA's own public value, DhPeerB's received peer value.
	 */
	public BigInteger publicValueB = null;
	/**
	 * Group size in bits; it sets the private exponent length (keySize/8 random bytes) and the
	 * padded output lengths.
	 */
	public int keySize;
	/**
	 * Size as passed to initGroup before protocol mapping; only written when the alternate tables
	 * are chosen, otherwise it stays 0.
	 */
	public int requestedSize = 0;
	
	public static ExtensionEntry newPeerA() {
		return new DhPeerA();
	}
	
	public static ExtensionEntry newPeerC() {
		return new PrivateKeyParams();
	}
	
	public static ExtensionEntry newPeerB() {
		return new DhPeerB();
	}
	
	/**
	 * Draws a new key pair for the current group, so modulus, generator and keySize must already
	 * be set, normally by initGroup.
	 */
	public void generateDefaultKeyPair() {
		generateKeyPair(keySize);
	}
	
	public abstract void setPeerPublicValue(BigInteger peerValue);
	
	public abstract byte[] getPublicValueBytes();
	
	/**
	 * Left-pads through IntUtil.padLeft to keySize/8 bytes, e.g. 128 for a 1024-bit group;
	 * toByteArray alone drops leading zero bytes and may add a sign byte.
	 */
	public byte[] getPaddedPublicValue() {
		return IntUtil.padLeft(keySize / 8, getPublicValueBytes());
	}
	
	/**
	 * Same padding for the shared secret, which is computed first if not yet cached.
	 */
	public byte[] getPaddedSharedSecret() {
		return IntUtil.padLeft(keySize / 8, getSharedSecretBytes());
	}
	
	public byte[] getModulusBytes() {
		return modulus.toByteArray();
	}
	
	/**
	 * Only the first call computes; a new secret is derived only after sharedSecret is set back to
	 * null.
	 */
	public byte[] getSharedSecretBytes() {
		if (sharedSecret == null) {
			computeSharedSecret();
		}
		return sharedSecret.toByteArray();
	}
	
	public abstract void computeSharedSecret();
	
	/**
	 * Uses size/8 random bytes, e.g. 256 for 2048 bits, as the exponent; g^x mod p then goes to
	 * setLocalPublicValue, which picks the field.
	 */
	public void generateKeyPair(int size) {
		byte[] privBytes = IntUtil.randomBytes(size / 8);
		privateExponent = new BigInteger(privBytes);
		setLocalPublicValue(generator.modPow(privateExponent, modulus));
	}
	
	public abstract void setLocalPublicValue(BigInteger publicValue);
	
	/**
	 * Bit sizes aligned by index with primes; entry 0 is the default group, and a larger size is
	 * picked only on an exact match.
	 */
	public static final int[] keySizes = {1024, 1536, 2048, 3072, 4096, 6144, 8192};
	
	/**
	 * Each prime is a hex string joined from ErrorStrings pieces and parsed with radix 16 by
	 * initGroup.
	 */
	public static String prime1024 = ErrorStrings.joinInts(0, 32, 12) + ErrorStrings.joinInts(32, 32, 43)
			+ ErrorStrings.joinInts(64, 32, 44) + ErrorStrings.joinInts(96, 32, 113)
			+ ErrorStrings.joinInts(128, 32, 19) + ErrorStrings.joinInts(160, 32, 11)
			+ ErrorStrings.joinInts(192, 32, 1) + ErrorStrings.joinInts(224, 32, 72);
	
	public static final String prime2048 = ErrorStrings.joinInts(256, 32, 10) + ErrorStrings.joinInts(288, 32, 52)
			+ ErrorStrings.joinInts(320, 32, 51) + ErrorStrings.joinInts(352, 32, 56)
			+ ErrorStrings.joinInts(384, 32, 108) + ErrorStrings.joinInts(416, 32, 85)
			+ ErrorStrings.joinInts(448, 32, 103) + ErrorStrings.joinInts(480, 32, 92)
			+ ErrorStrings.joinInts(512, 32, 118) + ErrorStrings.joinInts(544, 32, 73)
			+ ErrorStrings.joinInts(576, 32, 7) + ErrorStrings.joinInts(608, 32, 73)
			+ ErrorStrings.joinInts(640, 32, 102) + ErrorStrings.joinInts(672, 32, 100)
			+ ErrorStrings.joinInts(704, 32, 74) + ErrorStrings.joinInts(736, 32, 124);
	
	/**
	 * Used only when initGroup is called with flag true.
	 */
	public static final String prime512 = ErrorStrings.joinInts(768, 32, 21) + ErrorStrings.joinInts(800, 32, 10)
			+ ErrorStrings.joinInts(832, 32, 79) + ErrorStrings.joinInts(864, 32, 27);
	
	public static final String prime1536 = ErrorStrings.joinInts(896, 110, 59) + ErrorStrings.joinInts(1006, 110, 108)
			+ ErrorStrings.joinInts(1116, 110, 78) + ErrorStrings.joinInts(1226, 54, 10);
	
	public static final String prime3072 = ErrorStrings.joinInts(1280, 110, 24) + ErrorStrings.joinInts(1390, 110, 39)
			+ ErrorStrings.joinInts(1500, 110, 53) + ErrorStrings.joinInts(1610, 110, 70)
			+ ErrorStrings.joinInts(1720, 110, 9) + ErrorStrings.joinInts(1830, 110, 121)
			+ ErrorStrings.joinInts(1940, 108, 30);
	
	public static final String prime4096 = ErrorStrings.joinInts(2048, 110, 44) + ErrorStrings.joinInts(2158, 110, 19)
			+ ErrorStrings.joinInts(2268, 110, 29) + ErrorStrings.joinInts(2378, 110, 126)
			+ ErrorStrings.joinInts(2488, 110, 125) + ErrorStrings.joinInts(2598, 110, 93)
			+ ErrorStrings.joinInts(2708, 110, 3) + ErrorStrings.joinInts(2818, 110, 51)
			+ ErrorStrings.joinInts(2928, 110, 49) + ErrorStrings.joinInts(3038, 34, 114);
	
	public static final String prime6144 = ErrorStrings.joinInts(3072, 110, 29) + ErrorStrings.joinInts(3182, 110, 82)
			+ ErrorStrings.joinInts(3292, 110, 108) + ErrorStrings.joinInts(3402, 110, 120)
			+ ErrorStrings.joinInts(3512, 110, 30) + ErrorStrings.joinInts(3622, 110, 118)
			+ ErrorStrings.joinInts(3732, 110, 60) + ErrorStrings.joinInts(3842, 110, 92)
			+ ErrorStrings.joinInts(3952, 110, 15) + ErrorStrings.joinInts(4062, 110, 41)
			+ ErrorStrings.joinInts(4172, 110, 87) + ErrorStrings.joinInts(4282, 110, 56)
			+ ErrorStrings.joinInts(4392, 110, 93) + ErrorStrings.joinInts(4502, 106, 75);
	
	public static final String prime8192 = ErrorStrings.joinInts(4608, 110, 2) + ErrorStrings.joinInts(4718, 110, 37)
			+ ErrorStrings.joinInts(4828, 110, 39) + ErrorStrings.joinInts(4938, 110, 112)
			+ ErrorStrings.joinInts(5048, 110, 90) + ErrorStrings.joinInts(5158, 110, 22)
			+ ErrorStrings.joinInts(5268, 110, 77) + ErrorStrings.joinInts(5378, 110, 98)
			+ ErrorStrings.joinInts(5488, 110, 71) + ErrorStrings.joinInts(5598, 110, 53)
			+ ErrorStrings.joinInts(5708, 110, 67) + ErrorStrings.joinInts(5818, 110, 15)
			+ ErrorStrings.joinInts(5928, 110, 16) + ErrorStrings.joinInts(6038, 110, 75)
			+ ErrorStrings.joinInts(6148, 110, 56) + ErrorStrings.joinInts(6258, 110, 58)
			+ ErrorStrings.joinInts(6368, 110, 56) + ErrorStrings.joinInts(6478, 110, 6)
			+ ErrorStrings.joinInts(6588, 68, 46);
	
	/**
	 * Aligned by index with primesAlt and used when alt is true.
	 */
	public static final int[] keySizesAlt = {2048, 3072, 4096, 6144, 8192};

	public static String prime2048Alt = ErrorStrings.joinInts(6656, 48, 2) + ErrorStrings.joinInts(6704, 48, 66)
			+ ErrorStrings.joinInts(6752, 48, 111) + ErrorStrings.joinInts(6800, 48, 7)
			+ ErrorStrings.joinInts(6848, 48, 97) + ErrorStrings.joinInts(6896, 48, 75)
			+ ErrorStrings.joinInts(6944, 48, 19) + ErrorStrings.joinInts(6992, 48, 72)
			+ ErrorStrings.joinInts(7040, 48, 103) + ErrorStrings.joinInts(7088, 48, 97)
			+ ErrorStrings.joinInts(7136, 32, 50);
	
	public static String prime3072Alt = ErrorStrings.joinInts(7168, 48, 118) + ErrorStrings.joinInts(7216, 48, 67)
			+ ErrorStrings.joinInts(7264, 48, 109) + ErrorStrings.joinInts(7312, 48, 125)
			+ ErrorStrings.joinInts(7360, 48, 110) + ErrorStrings.joinInts(7408, 48, 85)
			+ ErrorStrings.joinInts(7456, 48, 18) + ErrorStrings.joinInts(7504, 48, 97)
			+ ErrorStrings.joinInts(7552, 48, 114) + ErrorStrings.joinInts(7600, 48, 98)
			+ ErrorStrings.joinInts(7648, 48, 82) + ErrorStrings.joinInts(7696, 48, 50)
			+ ErrorStrings.joinInts(7744, 48, 1) + ErrorStrings.joinInts(7792, 48, 74)
			+ ErrorStrings.joinInts(7840, 48, 11) + ErrorStrings.joinInts(7888, 48, 126);

	public static String prime4096Alt = ErrorStrings.joinInts(7936, 48, 67) + ErrorStrings.joinInts(7984, 48, 111)
			+ ErrorStrings.joinInts(8032, 48, 47) + ErrorStrings.joinInts(8080, 48, 114)
			+ ErrorStrings.joinInts(8128, 48, 118) + ErrorStrings.joinInts(8176, 48, 84)
			+ ErrorStrings.joinInts(8224, 48, 29) + ErrorStrings.joinInts(8272, 48, 113)
			+ ErrorStrings.joinInts(8320, 48, 123) + ErrorStrings.joinInts(8368, 48, 84)
			+ ErrorStrings.joinInts(8416, 48, 4) + ErrorStrings.joinInts(8464, 48, 67)
			+ ErrorStrings.joinInts(8512, 48, 20) + ErrorStrings.joinInts(8560, 48, 97)
			+ ErrorStrings.joinInts(8608, 48, 6) + ErrorStrings.joinInts(8656, 48, 17)
			+ ErrorStrings.joinInts(8704, 48, 124) + ErrorStrings.joinInts(8752, 48, 73)
			+ ErrorStrings.joinInts(8800, 48, 72) + ErrorStrings.joinInts(8848, 48, 119)
			+ ErrorStrings.joinInts(8896, 48, 3) + ErrorStrings.joinInts(8944, 16, 92);
	
	public static String prime6144Alt = ErrorStrings.joinInts(8960, 48, 98) + ErrorStrings.joinInts(9008, 48, 80)
			+ ErrorStrings.joinInts(9056, 48, 105) + ErrorStrings.joinInts(9104, 48, 50)
			+ ErrorStrings.joinInts(9152, 48, 116) + ErrorStrings.joinInts(9200, 48, 27)
			+ ErrorStrings.joinInts(9248, 48, 63) + ErrorStrings.joinInts(9296, 48, 93)
			+ ErrorStrings.joinInts(9344, 48, 124) + ErrorStrings.joinInts(9392, 48, 100)
			+ ErrorStrings.joinInts(9440, 48, 123) + ErrorStrings.joinInts(9488, 48, 83)
			+ ErrorStrings.joinInts(9536, 48, 70) + ErrorStrings.joinInts(9584, 48, 73)
			+ ErrorStrings.joinInts(9632, 48, 97) + ErrorStrings.joinInts(9680, 48, 121)
			+ ErrorStrings.joinInts(9728, 48, 118) + ErrorStrings.joinInts(9776, 48, 18)
			+ ErrorStrings.joinInts(9824, 48, 49) + ErrorStrings.joinInts(9872, 48, 93)
			+ ErrorStrings.joinInts(9920, 48, 43) + ErrorStrings.joinInts(9968, 48, 81)
			+ ErrorStrings.joinInts(10016, 48, 73) + ErrorStrings.joinInts(10064, 48, 108)
			+ ErrorStrings.joinInts(10112, 48, 27) + ErrorStrings.joinInts(10160, 48, 55)
			+ ErrorStrings.joinInts(10208, 48, 101) + ErrorStrings.joinInts(10256, 48, 81)
			+ ErrorStrings.joinInts(10304, 48, 8) + ErrorStrings.joinInts(10352, 48, 32)
			+ ErrorStrings.joinInts(10400, 48, 38) + ErrorStrings.joinInts(10448, 48, 31);

	public static String prime8192Alt = ErrorStrings.joinInts(10496, 48, 42) + ErrorStrings.joinInts(10544, 48, 12)
			+ ErrorStrings.joinInts(10592, 48, 21) + ErrorStrings.joinInts(10640, 48, 112)
			+ ErrorStrings.joinInts(10688, 48, 111) + ErrorStrings.joinInts(10736, 48, 46)
			+ ErrorStrings.joinInts(10784, 48, 10) + ErrorStrings.joinInts(10832, 48, 50)
			+ ErrorStrings.joinInts(10880, 48, 69) + ErrorStrings.joinInts(10928, 48, 71)
			+ ErrorStrings.joinInts(10976, 48, 59) + ErrorStrings.joinInts(11024, 48, 61)
			+ ErrorStrings.joinInts(11072, 48, 23) + ErrorStrings.joinInts(11120, 48, 108)
			+ ErrorStrings.joinInts(11168, 48, 114) + ErrorStrings.joinInts(11216, 48, 32)
			+ ErrorStrings.joinInts(11264, 48, 23) + ErrorStrings.joinInts(11312, 48, 83)
			+ ErrorStrings.joinInts(11360, 48, 102) + ErrorStrings.joinInts(11408, 48, 40)
			+ ErrorStrings.joinInts(11456, 48, 2) + ErrorStrings.joinInts(11504, 48, 51)
			+ ErrorStrings.joinInts(11552, 48, 102) + ErrorStrings.joinInts(11600, 48, 50)
			+ ErrorStrings.joinInts(11648, 48, 94) + ErrorStrings.joinInts(11696, 48, 41)
			+ ErrorStrings.joinInts(11744, 48, 6) + ErrorStrings.joinInts(11792, 48, 120)
			+ ErrorStrings.joinInts(11840, 48, 96) + ErrorStrings.joinInts(11888, 48, 89)
			+ ErrorStrings.joinInts(11936, 48, 44) + ErrorStrings.joinInts(11984, 48, 95)
			+ ErrorStrings.joinInts(12032, 48, 84) + ErrorStrings.joinInts(12080, 48, 35)
			+ ErrorStrings.joinInts(12128, 48, 49) + ErrorStrings.joinInts(12176, 48, 108)
			+ ErrorStrings.joinInts(12224, 48, 37) + ErrorStrings.joinInts(12272, 48, 88)
			+ ErrorStrings.joinInts(12320, 48, 78) + ErrorStrings.joinInts(12368, 48, 124)
			+ ErrorStrings.joinInts(12416, 48, 40) + ErrorStrings.joinInts(12464, 48, 31)
			+ ErrorStrings.joinInts(12512, 32, 31);

	/**
	 * Must keep the same order as keySizes, because initGroup reads both with one index.
	 */
	public static final String[] primes = {prime1024, prime1536, prime2048, 
		prime3072,prime4096, prime6144, prime8192};

	public static final String[] primesAlt = {prime2048Alt, prime3072Alt, prime4096Alt, 
		prime6144Alt, prime8192Alt};
	
	/**
	 * With flag true the 512-bit prime is used whatever size and alt say. Otherwise the default is
	 * the first table entry (1024 bits, or 2048 when alt), and a larger size switches group only
	 * on an exact match: size 3072 with alt false takes index 3 of keySizes and primes, while 2500
	 * stays at 1024. When alt is true, size is first mapped through
	 * ProtocolConstants.toProtocolSize and the raw value is kept in requestedSize.
	 */
	public void initGroup(boolean flag, int size, boolean alt) {
		if (alt) {
			requestedSize = size;
			size = ProtocolConstants.toProtocolSize(size);
		}
		generator = new BigInteger("2", 10);
		if (!flag) {
			modulus = new BigInteger(alt ? prime2048Alt : prime1024, 16);
			keySize = alt ? 2048 : 1024;
			// a larger group is only used when its size is listed exactly
			if (size > keySize) {
				int[] keyLengths = alt ? keySizesAlt : keySizes;
				String[] primeValues = alt ? primesAlt : primes;
				// Starts at 1 because index 0 is the default already loaded; the return skips the
				// fallback below, so only one key pair is drawn.
				for (int i = 1; i < keyLengths.length; i += 1) {
					int length = keyLengths[i];
					if (size == length) {
						modulus = new BigInteger(primeValues[i], 16);
						keySize = keyLengths[i];
						generateDefaultKeyPair();
						return;
					}
				}
			}
			// Reached when size is not above the default or matches no table entry.
			generateDefaultKeyPair();
		} else {
			modulus = new BigInteger(prime512, 16);
			keySize = 512;
			generateDefaultKeyPair();
		}
	}
	
	/**
	 * Reads the bytes as an unsigned big-endian number, so a first byte with its top bit set never
	 * yields a negative value.
	 */
	public void setPeerPublicBytes(byte[] data) {
		setPeerPublicValue(new BigInteger(1, data));
	}
	
	/**
	 * Accepts only peer values from 2 to modulus minus 2. Values 0 and 1, modulus minus 1 and
	 * anything larger throw IllegalArgumentException before any secret is computed.
	 */
	private static void checkPeerValue(BigInteger peerValue, BigInteger modulus) {
		// Example with modulus 23: 2 through 21 pass, while 1, 22 and 23 throw. A null peer value
		// throws NullPointerException at the first compareTo.
		if (peerValue.compareTo(BigInteger.ONE) <= 0
				|| peerValue.compareTo(modulus.subtract(BigInteger.ONE)) >= 0) {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Keeps its own public value in publicValueB and the peer's in publicValueA.
	 */
	public static class DhPeerA extends ExtensionEntry {
		
		@Override
		public void setPeerPublicValue(BigInteger peerValue) {
			publicValueA = peerValue;
		}

		@Override
		public byte[] getPublicValueBytes() {
			return publicValueB.toByteArray();
		}

		@Override
		public void computeSharedSecret() {
			// The check runs before exponentiation, so a rejected value leaves sharedSecret null
			// and a later call checks again.
			checkPeerValue(publicValueA, modulus);
			sharedSecret = publicValueA.modPow(privateExponent, modulus);
		}

		@Override
		public void setLocalPublicValue(BigInteger publicValue) {
			publicValueB = publicValue;
		}
	}
	
	/**
	 * Mirror of DhPeerA: its own value goes in publicValueA and the peer's in publicValueB.
	 */
	public static class DhPeerB extends ExtensionEntry {
	
		@Override
		public void setPeerPublicValue(BigInteger peerValue) {
			publicValueB = peerValue;
		}

		@Override
		public byte[] getPublicValueBytes() {
			return publicValueA.toByteArray();
		}

		@Override
		public void computeSharedSecret() {
			checkPeerValue(publicValueB, modulus);
			sharedSecret = publicValueB.modPow(privateExponent, modulus);
		}

		@Override
		public void setLocalPublicValue(BigInteger publicValue) {
			publicValueA = publicValue;
		}
	}
}
