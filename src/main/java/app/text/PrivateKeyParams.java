/*
 * Runs a key agreement whose parameters live in two Payload objects. paramsHolder carries the type
 * and the peer's public key, and keyParams holds the local key pair generated from that type.
 * setEncodingType must run before setPeerPublicBytes, which needs paramsHolder to exist, and
 * before loadParams or generateKeyPair. keyParams must be loaded before the public value or the
 * shared secret is read.
 */
package app.text;

import java.math.BigInteger;

public class PrivateKeyParams extends ExtensionEntry {
	public Payload keyParams = null;

	public Payload paramsHolder = null;

	public int encodingType;

	/**
	 * Codes 3 and 5 both give 29, and 4 and 6 both give 30. setEncodingType maps back only to 5
	 * and 6, so code 3 comes back as 5.
	 */
	public static int toTypeCode(int encodingType) {
		switch (encodingType) {
		case 0:
			return 23;
		case 1:
			return 24;
		case 2:
			return 25;
		case 3:
		case 5:
			return 29;
		case 4:
		case 6:
			return 30;
		}
		throw new CryptoException(ErrorStrings.joinInts(12544,
					28, 19));
	}

	public PrivateKeyParams() {
		super();
	}

	@Override
	public void setLocalPublicValue(BigInteger d) {
	}

	@Override
	public byte[] getPublicValueBytes() {
		// Legacy types return the key from encodeKey(false); other types return the raw firstKey
		// bytes.
		if (keyParams.isLegacyType())
			return keyParams.encodeKey(false);
		else
			return keyParams.firstKey;
	}

	public byte[] getEncoded() {
		return getPublicValueBytes();
	}

	public byte[] getSecret() {
		return getSharedSecretBytes();
	}

	public void loadParams() {
		keyParams = (Payload) IntUtil.generateKeyPair(paramsHolder.type);
	}

	@Override
	public byte[] getSharedSecretBytes() {
		return IntUtil.agreeKey(keyParams, paramsHolder);
	}

	@Override
	public void computeSharedSecret() {
		// Signum 1 reads the agreed bytes as an unsigned, non-negative value.
		sharedSecret = new BigInteger(1, getSharedSecretBytes());
	}

	public void clear() {
	}

	@Override
	public void generateKeyPair(int encodingType) {
		loadParams();
	}

	public void setEncodingType(int encodingType, boolean holdsPrivate) {
		int t = 0;
		switch (encodingType) {
		case 23:
			t = 0;
			break;
		case 24:
			t = 1;
			break;
		case 25:
			t = 2;
			break;
		case 30:
			t = 6;
			break;
		case 29:
			t = 5;
			break;
		default:
			throw new CryptoException(
					ErrorStrings.joinInts(12572, 25, 92));
		}
		// paramsHolder is created on first use. Later calls only change its type.
		if (paramsHolder == null)
			paramsHolder = new Payload();
		paramsHolder.type = t;
		// The given code is stored in encodingType only when holdsPrivate is true.
		if (holdsPrivate)
			this.encodingType = encodingType;
	}

	@Override
	public void setPeerPublicValue(BigInteger q) {
	}

	@Override
	public void setPeerPublicBytes(byte[] encoded) {
		// keySize is bytes times 8 of the stored key; a null encodedA gives 0.
		int newBitLength = 0;
		if (paramsHolder.isLegacyType()) {
			paramsHolder.setEncoded(encoded);
			newBitLength = paramsHolder.encodedA == null ? 0 : (paramsHolder.encodedA.length * 8);
		} else {
			paramsHolder.firstKey = encoded;
			newBitLength = encoded.length * 8;
		}
		keySize = newBitLength;
	}
}
