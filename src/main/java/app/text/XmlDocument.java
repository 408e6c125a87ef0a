package app.text;

import java.util.Vector;

/**
 * Parses a password-protected PKCS #12 file into certificate entries and
 * PEM-encoded private keys.
 */

public class XmlDocument {
	/**
	 * Creates an instance of <tt>XmlDocument</tt>.
	 */
	public XmlDocument() {
		boolean flag = Constants.FLAG;
	}

	/**
	 * Loads the contents of a PKCS #12 file, verifies its MAC with the password and collects
	 * its entries and private keys. Null or empty data is ignored.
	 * @param data the array of bytes comprising the PKCS #12 encoded file.
	 * @param password the password of the file.
	 * @throws CryptoException if the file is malformed, the MAC does not match or no entry is found.
	 */
	public void load(byte[] data, String password) {
		// Null or empty data returns without storing the password or changing any entry.
		if (data == null || data.length == 0)
			return;
		this.password = password;
		entries.clear();
		aliases.clear();
		DataWriter fileSequence = new DataWriter(data);
		fileSequence.parseChildren();
		// The outer structure must have at least the protected content and the MAC data, in that
		// order.
		if (fileSequence.childCount() < 2)
			throw new CryptoException(447, TextFormatter.formatTriple2(18202, 13, 69));
		// protected content
		fileSequence.getChild(0).parseChildren();
		if (fileSequence.getChild(0).childCount() != 2)
			throw new CryptoException(447, TextFormatter.formatTriple2(18215, 13, 48));
		AlgorithmIdentifier contentType = new AlgorithmIdentifier();
		contentType.parse(fileSequence.getChild(0).getChild(0).data, 0);
		if (!contentType.algorithm.oidText.equals(TextFormatter.formatTriple2(18228, 21, 63)))
			throw new CryptoException(TextFormatter.formatTriple2(18249, 53, 80));
		fileSequence.getChild(0).getChild(1).parseChildren();
		byte[] safeContents = fileSequence.getChild(0).getChild(1).getContents();
		// MAC data
		fileSequence.getChild(1).parseChildren();
		if (fileSequence.getChild(1).childCount() != 3)
			throw new CryptoException(447, TextFormatter.formatTriple2(18302, 13, 60));
		AlgorithmIdentifier ait = new AlgorithmIdentifier();
		ait.parse(fileSequence.getChild(1).getChild(0).data, 0);
		String macAlgorithm = ait.algorithm.oidText;
		AlgorithmIdentifier macParams = new AlgorithmIdentifier();
		macParams.parse(fileSequence.getChild(1).getChild(1).data, 0);
		fileSequence.getChild(1).getChild(2).parseChildren();
		byte[] mac = fileSequence.getChild(1).getChild(2).getContents();
		// The MAC covers the full encoding of the first child, not only its inner contents.
		byte[] safeContents2 = fileSequence.getChild(0).data;
		AlgorithmIdentifier thisAlgorithm = new AlgorithmIdentifier();
		if (!macParams.algorithm.oidText.equals(TextFormatter.formatTriple2(18668, 21, 78)))
			throw new CryptoException(TextFormatter.formatTriple2(18689, 38, 106));
		DataWriter paramsSequence = new DataWriter(macParams.parameters.toByteArray());
		paramsSequence.parseAll();
		byte[] passwordSalt = paramsSequence.getChild(0).getContents();
		int iterations = paramsSequence.getChild(1).readInteger();
		int hashSize;
		// Three parameters omit the key length and four include it; any other count leaves
		// hashSize at 0 and the algorithm undecoded.
		if (paramsSequence.childCount() == 3) {
			thisAlgorithm.parse(paramsSequence.getChild(2).data, 0);
			hashSize = 0;
		}
		else if (paramsSequence.childCount() == 4) {
			hashSize = paramsSequence.getChild(2).readInteger();
			thisAlgorithm.parse(paramsSequence.getChild(3).data, 0);
		}
		else
			hashSize = 0;
		byte[] digest;
		try {
			if (!macAlgorithm.equals(TextFormatter.formatTriple2(18727, 19, 37)))
				throw new CryptoException(TextFormatter.formatTriple2(18746, 16, 29) + macAlgorithm + TextFormatter.formatTriple2(18762, 19, 57));
			CipherEngine2 hmac = IntUtil.getDigest(TextFormatter.formatTriple2(18781, 10, 107));
			hmac.setKey(decryptWithPassword(TextFormatter.formatTriple2(18791, 15, 79), passwordSalt, iterations, hashSize, thisAlgorithm.algorithm.oidText));
			digest = hmac.doFinal(safeContents2);
		}
		catch (Exception e0) {
			// an unsupported or failing MAC leaves no digest, so the comparison below fails
			digest = null;
		}
		// A null digest from any failure above makes this comparison fail, so every MAC problem
		// ends here.
		if (!ByteUtil.bytesEqual(mac, digest))
			throw new CryptoException(TextFormatter.formatTriple2(18315, 49, 48));
		// The MAC is checked before anything is decrypted, so a wrong password is reported before
		// the content is touched.
		byte[] authSafe = decryptKeyBag(safeContents, TextFormatter.formatTriple2(18364, 16, 4), contentType.parameters);
		if (authSafe == null)
			throw new CryptoException(TextFormatter.formatTriple2(18380, 17, 81));
		DataWriter authSafeSequence = new DataWriter(authSafe);
		authSafeSequence.parseChildren();
		authSafeSequence.getChild(0).readInteger();
		ByteUtil.bytesToString(authSafeSequence.getChild(2).getContents());
		ByteUtil.bytesToString(authSafeSequence.getChild(3).getContents());
		authSafeSequence.getChild(4).parseChildren();
		for (int id = 0; id < authSafeSequence.getChild(4).childCount(); id++) {
			authSafeSequence.getChild(4).getChild(id).parseChildren();
			DataWriter bag = authSafeSequence.getChild(4).getChild(id);
			int bagKey = bag.getChild(0).readInteger();
			ByteUtil.decodeTrimmedNul(bag.getChild(1).getContents());
			ByteUtil.bytesToString(bag.getChild(2).getContents());
			ByteUtil.bytesToString(bag.getChild(3).getContents());
			byte[] bagValue = bag.getChild(4).getContents();
			// A sixth child is optional, and its text is read but not kept.
			if (bag.childCount() == 6)
				ByteUtil.decodeTrimmedNul(bag.getChild(5).getContents());
			switch (bagKey) {
			case 1:
			case 3:
				// encrypted private key followed by its certificate entries
				DataWriter bagSequence = new DataWriter(bagValue); bagSequence.parseChildren();
				bagSequence.getChild(0).parseChildren();
				DataWriter certBag = bagSequence.getChild(0);
				ait = new AlgorithmIdentifier();
				ait.parse(certBag.getChild(0).data, 0);
				if (!ait.algorithm.oidText.equals(TextFormatter.formatTriple2(18561, 21, 57)))
					throw new CryptoException(TextFormatter.formatTriple2(18582, 53, 120));
				byte[] encryptedData = decryptKeyBag(certBag.getChild(1).getContents(), TextFormatter.formatTriple2(18635, 22, 36), ait.parameters);
				EncryptedEnvelope epki = new EncryptedEnvelope();
				epki.parse(encryptedData);
				String encryptionAlgorithm = epki.header.algorithm.oidText;
				// The decrypted key is stored as PEM text; only the first alias is loaded into
				// keyStore at the end.
				aliases.add(ByteUtil.decodeText(ByteUtil.wrapPemBlock(epki.encode(), TextFormatter.formatTriple2(18657, 11, 109))));
				bagSequence.getChild(1).parseChildren();
				for (int i = 0; i < bagSequence.getChild(1).childCount(); i++) {
					AbstractElement entry = new FileInfo();
					entry.parse(bagSequence.getChild(1).getChild(i).data, 0);
					entries.add(entry);
				}
				break;
			case 2:
			case 4:
				DataWriter keyBagSequence = new DataWriter(bagValue);
				keyBagSequence.parseChildren();
				ait = new AlgorithmIdentifier();
				ait.parse(keyBagSequence.getChild(0).data, 0);
				if (!ait.algorithm.oidText.equals(TextFormatter.formatTriple2(18466, 21, 68))) {
					throw new CryptoException(TextFormatter.formatTriple2(18487, 53, 73));
				}
				byte[] keyData = decryptKeyBag(keyBagSequence.getChild(1).getContents(), TextFormatter.formatTriple2(18540, 21, 111), ait.parameters);
				// The key bag is parsed and checked for well-formed content, but nothing from it
				// is stored.
				DataWriter keySequence = new DataWriter(keyData);
				keySequence.parseAll();
				keySequence.getChild(0).getOidString();
				keySequence.getChild(1).getContents();
				break;
			default:
				throw new CryptoException(TextFormatter.formatTriple2(18402, 64, 109));
			}
		}
		// The first certificate entry becomes the key entry; a file without any certificate fails
		// even if it holds keys.
		keyEntry = (entries.size() == 0) ? null : new ParsedFile((FileInfo) entries.get(0));
		if (keyEntry == null)
			throw new CryptoException(TextFormatter.formatTriple2(18397, 5, 5));
		CertificateUtil.parsePemBlock(keyStore = new Document(), (String) aliases.get(0));
	}

	/**
	 * Derives key material from the password followed by the given purpose string.
	 * @param oid the purpose string appended to the password.
	 * @param salt the salt for the derivation.
	 * @param iterations the iteration count.
	 * @param keyLength the length of the key material to derive.
	 * @param algorithmId the identifier of the derivation algorithm.
	 * @return the derived bytes, or <code>null</code> if the algorithm is not supported or the derivation fails.
	 */
	public final byte[] decryptWithPassword(String oid, byte[] salt, int iterations, int keyLength, String algorithmId) {
		byte[] passwordUnicode = encodeUtf16BE(password);
		byte[] purposeUnicode = encodeUtf16BE(oid);
		// The derivation input is the password's UTF-16BE bytes followed by the purpose string's,
		// each with its own terminator.
		byte[] temp = new byte[passwordUnicode.length + purposeUnicode.length];
		System.arraycopy(passwordUnicode, 0, temp, 0, passwordUnicode.length);
		System.arraycopy(purposeUnicode, 0, temp, passwordUnicode.length, purposeUnicode.length);
		byte[] response = null;
		if (algorithmId.equals(TextFormatter.formatTriple2(18857, 19, 127))) {
			try {
				response = IntUtil.deriveKey(iterations, TextFormatter.formatTriple2(18876, 10, 75), temp, salt, keyLength);
			}
			catch (Exception e0) {
				// No operation.
			}
		}
		else if (algorithmId.equals(TextFormatter.formatTriple2(18886, 23, 61))) {
			try {
				response = IntUtil.deriveKey(iterations, TextFormatter.formatTriple2(18909, 12, 14), temp, salt, keyLength);
			}
			catch (Exception e1) {
				// No operation.
			}
		}
		else
			response = null;
		return response;
	}

	/**
	 * Decrypts encrypted content with a key derived from the password.
	 * @param bagContent the encrypted content; its last <code>ivLen</code> bytes are the authentication data.
	 * @param context the purpose string used in the key derivation.
	 * @param params the encryption parameters.
	 * @return the decrypted content, or <code>null</code> if decryption fails.
	 */
	public final byte[] decryptKeyBag(byte[] bagContent, String context, AbstractElement params) {
		byte[] salt = null; int iterations = 0;
		// Default to a 32-byte key and a 12-byte tag when the parameters do not override them.
		int keyLen = 32; byte[] iv = null; int ivLen = 12;
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
		DataWriter paramsSequence = new DataWriter(params.toByteArray());
		paramsSequence.parseAll();
		String pbeId = paramsSequence.getChild(0).getChild(0).getOidString();
		if (pbeId.equals(TextFormatter.formatTriple2(18806, 21, 79))) {
			salt = paramsSequence.getChild(0).getChild(1).getChild(0).getContents();
			iterations = paramsSequence.getChild(0).getChild(1).getChild(1).readInteger();
			if (paramsSequence.getChild(0).getChild(1).childCount() == 3)
				algorithm.parse(paramsSequence.getChild(0).getChild(1).getChild(2).data, 0);
			else if (paramsSequence.getChild(0).getChild(1).childCount() == 4) {
				keyLen = paramsSequence.getChild(0).getChild(1).getChild(2).readInteger();
				algorithm.parse(paramsSequence.getChild(0).getChild(1).getChild(3).data, 0);
			}
		}
		pbeId = paramsSequence.getChild(1).getChild(0).getOidString();
		if (pbeId.equals(TextFormatter.formatTriple2(18827, 23, 101))) {
			iv = paramsSequence.getChild(1).getChild(1).getChild(0).getContents();
			ivLen = paramsSequence.getChild(1).getChild(1).getChild(1).readInteger();
		}
		byte[] key = decryptWithPassword(context, salt, iterations, keyLen, algorithm.algorithm.oidText);
		try {
			CipherSpecBase decipher = (CipherSpecBase) IntUtil.parseKeyParameter(TextFormatter.formatTriple2(18850, 7, 19));
			// The tag length is given in bits: the default of 12 bytes becomes 96.
			decipher.setKeyLength(ivLen * 8);
			byte[] authenticationData = new byte[ivLen];
			// The last ivLen bytes are the authentication tag; content shorter than that raises an
			// exception and returns null.
			System.arraycopy(bagContent, bagContent.length - ivLen, authenticationData, 0, ivLen);
			return decipher.buildDecryptor(key, iv, null, authenticationData).processBytes(bagContent, 0, bagContent.length - ivLen);
		}
		catch (Exception e0) {
			return null;
		}
	}

	/**
	 * Encodes a string as UTF-16BE followed by a two-byte zero terminator.
	 * @param parameterValue the string to encode.
	 * @return the encoded bytes, or an empty array for an empty string.
	 */
	public static byte[] encodeUtf16BE(String parameterValue) {
		// Each char becomes two big-endian bytes plus a two-byte zero terminator: "ab" gives six
		// bytes, 00 61 00 62 00 00.
		if (parameterValue.length() > 0) {
			// An empty string gets no terminator, so an empty password adds nothing to the
			// derivation input.
			byte[] output = new byte[2 * (parameterValue.length() + 1)];
			for (int index = 0; index != parameterValue.length(); index++) {
				output[2 * index] = (byte) (parameterValue.charAt(index) >>> 8);
				output[2 * index + 1] = (byte) parameterValue.charAt(index);
			}
			return output;
		}
		else
			return new byte[0];
	}

	public Vector entries = new Vector();

	public Vector aliases = new Vector();

	public ParsedFile keyEntry = null;

	public Document keyStore = null;

	public String password = "";
}
