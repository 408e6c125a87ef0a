/*
 * Verifies signatures with the DSA verification equation. prime serves as the group order, modulus
 * as the field modulus, base as the generator, and the second value as the public element.
 * setKeyParameters must run first to load these values. verifySignature accepts the signature pair
 * either DER-encoded or as raw concatenated halves.
 */
package app.text;

import java.math.BigInteger;

public class RsaSignatureVerifier extends AbstractCipherEngine
{
	public static BigInteger twoPow160;

	static
	{
		// pow() returns a new value that is discarded, so the field keeps the value 2
		(twoPow160 = BigInteger.valueOf(2L)).pow(160);
	}

	public BigInteger modulus = null;
	public BigInteger prime = null;
	public BigInteger base = null;
	public BigInteger secondBase = null;
	public BigInteger extraValue = null;
	public int paramCount = 0;
	public boolean strictSizeCheck = false;

	public RsaSignatureVerifier()
	{
		new Encoder();
		// keySize stays 1024 until setKeyParameters replaces it.
		keySizes = new KeySizeRange[] { new KeySizeRange(512, 4096, 64) };
		keySize = 1024;
	}

	public void setKeyParameters(DsaKey key)
	{
		try
		{
			BigInteger modulusValue = null;
			// Rejects the key when modulus or prime is missing or has zero low 32 bits, when base
			// is missing, or when neither secondBase nor extraValue is given.
			if (key.modulus == null || (modulusValue = new BigInteger(1, key.modulus)).intValue() == 0
					|| key.prime == null || new BigInteger(1, key.prime).intValue() == 0 || key.base == null
					|| (key.secondBase == null && key.extraValue == null))
			{
				throw new CryptoException2(StringDecoder.decodeString(88, 37, 92));
			}
			// The size check runs only when strictSizeCheck has been set; it is false by default.
			if (strictSizeCheck && !IntUtil.isInRange(keySizes, modulusValue.bitLength()))
			{
				IntUtil.throwRangeError(keySizes);
			}
			// keySize follows the key actually loaded, so a 2048-bit modulus sets it to
			// 2048.
			keySize = modulusValue.bitLength();
			modulus = modulusValue;
			prime = new BigInteger(1, key.prime);
			base = new BigInteger(1, key.base);
			if (key.secondBase != null)
			{
				secondBase = new BigInteger(1, key.secondBase);
			}
			if (key.extraValue != null)
			{
				extraValue = new BigInteger(1, key.extraValue);
			}
		}
		catch (Throwable thrown)
		{
			// Rethrows any Throwable, including checked ones, unchanged.
			throw sneakyThrow(thrown);
		}
	}

	public boolean verifySignature(byte[] messageHash, String hashAlgorithm, byte[] decryptedBlock)
			throws CryptoException2
	{
		if (messageHash == null)
		{
			throw new CryptoArgumentException(StringDecoder.decodeString(344, 7, 4));
		}
		// Only eleven accepted algorithm names proceed; a null or unlisted name reaches the
		// exception at the end.
		if (hashAlgorithm != null && (hashAlgorithm.equals(StringDecoder.decodeString(351, 4, 116))
				|| hashAlgorithm.equals(StringDecoder.decodeString(355, 13, 52))
				|| hashAlgorithm.equals(StringDecoder.decodeString(368, 6, 67))
				|| hashAlgorithm.equals(StringDecoder.decodeString(374, 22, 41))
				|| hashAlgorithm.equals(StringDecoder.decodeString(396, 6, 10))
				|| hashAlgorithm.equals(StringDecoder.decodeString(402, 22, 12))
				|| hashAlgorithm.equals(StringDecoder.decodeString(424, 6, 36))
				|| hashAlgorithm.equals(StringDecoder.decodeString(430, 22, 114))
				|| hashAlgorithm.equals(StringDecoder.decodeString(452, 6, 4))
				|| hashAlgorithm.equals(StringDecoder.decodeString(458, 22, 14))
				|| hashAlgorithm.equals(StringDecoder.decodeString(480, 9, 101))))
		{
			if (decryptedBlock == null)
			{
				throw new CryptoArgumentException(StringDecoder.decodeString(570, 12, 2));
			}
			// base is null until setKeyParameters succeeds.
			if (base == null)
			{
				throw new CryptoException2(StringDecoder.decodeString(582, 23, 87));
			}
			// A signature shorter than the hash fails; a 20-byte hash with a 40-byte signature
			// passes this check.
			if (decryptedBlock.length >= messageHash.length)
			{
				// The signature is either a DER SEQUENCE of two INTEGERs (r, s) or the raw r || s
				boolean isDerEncoded = false;
				if (decryptedBlock.length >= 6 && decryptedBlock[0] == 48
						&& (decryptedBlock[1] & 0xFF) + 1 <= decryptedBlock.length && decryptedBlock[2] == 2)
				{
					// Points at the second INTEGER tag. For 30 2C 02 14 followed by 20 bytes, 02
					// 14 and 20 more bytes, the offset is 20 + 4 = 24.
					int offset = (decryptedBlock[3] & 0xFF) + 1 + 3;
					if (offset + 1 < decryptedBlock.length && decryptedBlock[offset++] == 2
							&& offset + (decryptedBlock[offset] & 0xFF) < decryptedBlock.length)
					{
						isDerEncoded = true;
					}
				}
				byte[] rBytes;
				byte[] sBytes;
				if (isDerEncoded)
				{
					byte sequenceLength = decryptedBlock[1];
					byte rLength = decryptedBlock[3];
					// Length bytes are read signed here, so a length of 0x80 or more passes
					// detection but fails.
					if (rLength <= 0)
					{
						return false;
					}
					rBytes = new byte[rLength];
					System.arraycopy(decryptedBlock, 4, rBytes, 0, rLength);
					// rLength + 5 is the length byte of s.
					int offset = 1 + rLength + 4;
					int sLength = decryptedBlock[offset++];
					if (sLength <= 0)
					{
						return false;
					}
					sBytes = new byte[sLength];
					System.arraycopy(decryptedBlock, offset, sBytes, 0, sLength);
					// The sequence length must equal both lengths plus four tag and length bytes;
					// 44 = 20 + 20 + 4.
					if (sequenceLength != rLength + sLength + 4)
					{
						return false;
					}
				}
				else
				{
					// In the raw form r takes the first half of the signature, and s takes the
					// remainder.
					rBytes = new byte[decryptedBlock.length / 2];
					System.arraycopy(decryptedBlock, 0, rBytes, 0, rBytes.length);
					// A 41-byte block splits into 20 bytes of r and 21 of s; only an empty block
					// leaves s empty.
					int sLength = decryptedBlock.length - rBytes.length;
					if (sLength <= 0)
					{
						return false;
					}
					sBytes = new byte[sLength];
					System.arraycopy(decryptedBlock, rBytes.length, sBytes, 0,
							decryptedBlock.length - rBytes.length);
				}
				BigInteger r = new BigInteger(1, rBytes);
				BigInteger s = new BigInteger(1, sBytes);
				// Both r and s must lie between 1 and prime - 1.
				if (BigInteger.ZERO.compareTo(r) < 0 && prime.compareTo(r) > 0
						&& BigInteger.ZERO.compareTo(s) < 0 && prime.compareTo(s) > 0)
				{
					// a hash longer than prime keeps only its leftmost bits, as many as prime has
					BigInteger hash = new BigInteger(1, messageHash).shiftRight(Math.max(0, messageHash.length * 8 - prime.bitLength()));
					// modInverse throws ArithmeticException if s shares a factor with prime.
					BigInteger w = s.modInverse(prime);
					BigInteger u1 = hash.multiply(w).mod(prime);
					BigInteger u2 = r.multiply(w).mod(prime);
					BigInteger baseTerm = base.modPow(u1, modulus);
					// When only extraValue was supplied to setKeyParameters, secondBase is derived
					// from it as base raised to extraValue modulo modulus.
					BigInteger secondValue = secondBase != null ? secondBase : base.modPow(extraValue, modulus);
					BigInteger secondTerm = secondValue.modPow(u2, modulus);
					// The signature is valid when (base^u1 · secondValue^u2 mod modulus) mod prime
					// equals r.
					BigInteger v = baseTerm.multiply(secondTerm).mod(modulus).mod(prime);
					return v.equals(r);
				}
				return false;
			}
			return false;
		}
		throw new CryptoException2(StringDecoder.decodeString(489, 74, 127));
	}

	// Rethrows any throwable without having to declare checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
