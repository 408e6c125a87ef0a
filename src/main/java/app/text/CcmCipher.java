/*
 * Runs authenticated encryption over a payload described by CipherParams2, with the ciphertext in
 * params.method, the tag in params.control and the nonce in params.clone. encrypt may first pass
 * the clear text through WrapEngine when the key string equals Algorithm.tag, then fills or checks
 * the nonce. In stream mode it runs BlockCipher operation 6 with the serialized keyExchange as
 * header. In symmetric mode it encrypts with the second key half and computes a tag with cbcMac
 * from the first half. decrypt validates params, reverses the chosen path, checks the tag and
 * unwraps last.
 */
package app.text;

public class CcmCipher extends CryptoBase {

	// class
	
	public static byte[] firstHalf(byte[] input) {
		// For an odd length the middle byte is dropped: 5 bytes give bytes 0 to 1 here and bytes 2
		// to 3 from secondHalf. The callers only pass keys of 32, 48 or 64 bytes, so the halves
		// always split evenly.
		int bufferLength = input.length / 2;
		byte[] buffer = new byte[bufferLength];
		System.arraycopy(input, 0, buffer, 0, bufferLength);
		return buffer;
	}

	public static void writeLong(long number, byte[] output, int start) {
		// Writes 8 bytes big-endian from start, so output needs start + 8 bytes of room. shift 7
		// receives the lowest byte, so 160 ends up as 0xA0 in output[start + 7] with the other
		// seven bytes zero.
		for (int shift = 7; shift >= 0; shift--) {
			output[start + shift] = (byte) (number & 0xFF);
			number >>>= 8;
		}
	}

	public static byte[] secondHalf(byte[] input) {
		int newLength = input.length / 2;
		byte[] buffer = new byte[newLength];
		System.arraycopy(input, input.length / 2, buffer, 0, newLength);
		return buffer;
	}

	public static byte[] cbcMac(byte[] key, byte[] aad, byte[] nonce, byte[] data, byte[] lengthData, int keyByteLength) {
		CipherSetup setup = new CipherSetup(null, new Object());
		// The key length in bytes picks the mode number: 16 gives 13, 24 gives 14, and any other
		// length, including 32, gives 15.
		int algorithmNumber;
		if (keyByteLength == 16) {
			algorithmNumber = 13;
		} else if (keyByteLength == 24) {
			algorithmNumber = 14;
		} else {
			algorithmNumber = 15;
		}
		setup.setCipherMode(algorithmNumber);
		// Padding is off, and the key goes into input before any data. The four process calls run
		// in a fixed order (header, nonce, data, length), and only the last one, passed true,
		// returns the tag, so reordering them changes every tag.
		setup.usePadding = false;
		setup.input.append(key);
		setup.process(aad, false);
		setup.process(nonce, false);
		setup.process(data, false);
		return setup.process(lengthData, true);
	}

	/**
	 * encrypt calls this with allowEmpty true and decrypt with false. The strict path forbids
	 * state in header state and requires state when the exchange is in neither header nor IV
	 * state. It also requires a non-empty nonce, ciphertext and tag. The key must be non-null and
	 * exactly blockSize() long in every case.
	 */
	public final void checkParams(byte[] key, CipherParams2 params, boolean allowEmpty) {
		if (!allowEmpty) {
			if (params.keyExchange.isHeaderState()) {
				if (params.state.size() > 0) {
					throw new CryptoException(
						101,
						ErrorStrings.formatTriple(95,102,40) );
				} // error
			}
			else
			if (!params.keyExchange.isIvState()) {
				if (params.state.size() <= 0) {
					throw new CryptoException(
						101,
						ErrorStrings.formatTriple(197,66,110) );
				} // error
			} // if
			if (params.clone.size() <= 0) {
				throw new CryptoException(
					101,
					ErrorStrings.formatTriple(263,55,83) );
			} // error
			if (params.method.size() <= 0) {
				throw new CryptoException(
					101,
					ErrorStrings.formatTriple(318,64,19) );
			} // error
			if (params.control.size() <= 0) {
				throw new CryptoException(
					101,
					ErrorStrings.formatTriple(382,71,108) );
			} // error
		} // if
		if ((key == null) ||
		    (params.keyExchange.blockSize() != key.length) ) {
			throw new CryptoException(
				101,
				ErrorStrings.formatTriple(453,82,4) );
		} // error
	} // checkParams
	
	// algorithm
	
	public void encrypt(byte[] key, byte[] clearText, CipherParams2 params) {
		// Only the key is checked here, because the nonce, ciphertext and tag may still be empty
		// before encryption.
		checkParams(key, params, true);
		String algorithm = params.keyExchange.getKeyString();
		// A non-empty key string other than Algorithm.tag is rejected with code 102. finished is
		// cleared in finally, so the wrap object is not left flagged even if runCipher throws.
		if (!ByteUtil.isNullOrEmpty(algorithm)) {
			if (algorithm.equals(Algorithm.tag)) {
				WrapEngine wrap = new WrapEngine(null, new Object());
				wrap.keyIndex = WrapEngine.WRAP_MODE;
				wrap.inputData = clearText;
				try {
					wrap.finished = true;
					wrap.stream.reset();
					wrap.runCipher(true);
				} // try
				finally {
					wrap.finished = false;
				} // finally
				clearText = wrap.stream.getOutput();
			}
			else {
				throw new CryptoException(
					102,
					ErrorStrings.formatTriple(609,34,9) );
			} // if
		} // if has tag
		ByteAccumulator serializePackage = new ByteAccumulator();
		// In both modes the serialized keyExchange acts as the header, and its byte size, in bits,
		// becomes lengthData in symmetric mode.
		params.keyExchange.writeTo(serializePackage);
		int nonceByteLength;
		// The nonce is 12 bytes in stream mode and 16 otherwise. A supplied nonce of the other
		// size fails with code 117, and an empty one is filled by Decoder.writeEncodedInt with
		// that length.
		if (params.keyExchange.isStreamMode()) {
			nonceByteLength = 12;
		} else {
			nonceByteLength = 16;
		} // if
		if (params.clone.size() > 0) {
			if (nonceByteLength != params.clone.size()) {
				throw new CryptoException(
					117,
					ErrorStrings.formatTriple(0,11,34) );
			} // error
		}
		else {
			Decoder.writeEncodedInt(
				params.clone, nonceByteLength );
		} // if
		if (params.keyExchange.isStreamMode()) {
			// wrap
			BlockCipher cipher = new BlockCipher(this, this);
			// Operation 6 produces a 128-bit tag that the cipher leaves in trailerBuffer, and that
			// tag is copied into params.control.
			cipher.operation = 6;
			cipher.resetState();
			cipher.resultBuffer.append(key);
			cipher.setInput(params.clone.toBytes());
			cipher.setHeader(serializePackage.toBytes());
			cipher.macBits = 128;
			cipher.setPlainInput(clearText);
			cipher.encrypt();
			params.method.append(cipher.getOutput());
			params.control.append(cipher.trailerBuffer.toBytes());
		}
		else
		if (params.keyExchange.isSymmetricMode()) {
			// block: encrypt with the second key half, authenticate with the first
			int keyByteLength = key.length;
			// Only 32, 48 or 64 bytes are accepted, so each half is 16, 24 or 32 bytes and maps
			// onto one of cbcMac's three mode numbers. For example, a 48-byte key gives 24-byte
			// halves, mode 14 and a tag length argument of 24.
			if ( (keyByteLength != 32) &&
			     (keyByteLength != 48) &&
			     (keyByteLength != 64) ) {
				throw new CryptoException(
					106,
					ErrorStrings.formatTriple(535,17,103) );
			} // size
			byte[] nonceBytes = params.clone.toBytes();
			byte[] lengthData = new byte[8];
			// The header length is given in bits: a 20-byte header gives 160, written as 0xA0 in
			// the last byte.
			writeLong(serializePackage.size() * 8, lengthData, 0);
			byte[] firstKeyBytes = firstHalf(key);
			byte[] secondKeyBytes = secondHalf(key);
			BlockCipher cipher = new BlockCipher(null, new Object());
			cipher.kdfMode = 0;
			cipher.operation = 0;
			cipher.setInput(nonceBytes);
			cipher.resetState();
			cipher.resultBuffer.append(secondKeyBytes);
			cipher.resetState();
			cipher.plainInput.append(clearText);
			cipher.encrypt();
			byte[] encryptedBytes = cipher.getOutput();
			// The tag covers the ciphertext rather than the clear text, so decrypt can check it
			// against the received bytes.
			byte[] realTag = cbcMac(
				firstKeyBytes,
				serializePackage.toBytes(),
				nonceBytes,
				encryptedBytes,
				lengthData,
				keyByteLength/2 );
			params.control.appendPartial(
				realTag, keyByteLength/2 );
			params.method.append(encryptedBytes);
		}
		else {
			throw new CryptoException(
				103,
				ErrorStrings.formatTriple(11,33,108) );
		} // CCM mode
	} // encrypt

	public byte[] decrypt(byte[] key, CipherParams2 params) {
		byte[] clearText;
		ByteAccumulator serializePackage = new ByteAccumulator();
		// The strict check runs before anything else, so a missing nonce, ciphertext or tag fails
		// before any cipher is built.
		checkParams(key, params, false);
		params.keyExchange.writeTo(serializePackage);
		if (params.keyExchange.isStreamMode()) {
			// Any exception raised while decrypting is rethrown as code 115, with the original
			// message appended.
			try {
				BlockCipher cipher = new BlockCipher(this, this);
				cipher.operation = 6;
				cipher.resetState();
				cipher.resultBuffer.append(key);
				cipher.setInput(params.clone.toBytes());
				cipher.setHeader(serializePackage.toBytes());
				byte[] tag = params.control.toBytes();
				cipher.trailerBuffer.append(tag);
				cipher.setPlainInput(params.method.toBytes());
				cipher.decrypt();
				clearText = cipher.getOutput();
			} // try
			catch(Exception error) {
				throw new CryptoException(
					115,
					ErrorStrings.formatTriple(44,18,58) +
					CryptoException.messageOf(error) );
			} // catch
		}
		else
		if (params.keyExchange.isSymmetricMode()) {
			byte[] nonceBytes = params.clone.toBytes();
			byte[] encryptedBytes = params.method.toBytes();
			byte[] tag = params.control.toBytes();
			int keyByteLength = key.length;
			if ( (keyByteLength != 32) &&
			     (keyByteLength != 48) &&
			     (keyByteLength != 64) ) {
				throw new CryptoException(
					106,
					ErrorStrings.formatTriple(552,17,93) );
			} // size
			byte[] firstKeyBytes = firstHalf(key);
			byte[] secondKeyBytes = secondHalf(key);
			byte[] lengthData = new byte[8];
			writeLong(serializePackage.size() * 8, lengthData, 0);
			BlockCipher cipher = new BlockCipher(null, new Object());
			cipher.kdfMode = 0;
			cipher.operation = 0;
			cipher.resetState();
			cipher.inputBuffer.append(nonceBytes);
			cipher.resetState();
			cipher.resultBuffer.append(secondKeyBytes);
			cipher.resetState();
			cipher.plainInput.append(encryptedBytes);
			// verified becomes true only if cipher.decrypt returns without a CryptoException.
			// Later steps can only clear it, so one failed check is enough to reject.
			boolean verified = false;
			try {
				cipher.decrypt();
				verified = true;
			} // try
			catch(CryptoException error) {
				// ignore
			} // catch
			// A tag whose length is not half the key fails even when its leading bytes match.
			if (tag.length != keyByteLength/2) {
				verified = false;
			} // if
			byte[] realTag = cbcMac(
				firstKeyBytes,
				serializePackage.toBytes(),
				nonceBytes,
				encryptedBytes,
				lengthData,
				keyByteLength/2 );
			// The loop visits every index without stopping early. The index >= tag.length guard
			// keeps a short tag from reading past its end.
			for (int index = 0; index < keyByteLength/2; index++) {
				if ((index >= tag.length) || (realTag[index] != tag[index])) {
					verified = false;
				} // if
			} // loop
			if (!verified) {
				throw new CryptoException(
					115,
					ErrorStrings.formatTriple(569,40,49) );
			} // if fail
			// The clear text is taken only after every check has passed.
			clearText = cipher.getOutput();
		}
		else {
			throw new CryptoException(
				103,
				ErrorStrings.formatTriple(62,33,0) );
		} // CCM mode
		// Unwrapping comes after decryption, the reverse of encrypt's order. A wrap failure is
		// rethrown as code 102 with its message, and an unknown non-empty key string is rejected.
		String algorithm = params.keyExchange.getKeyString();
		if (algorithm.length() > 0) {
			if (algorithm.equals(Algorithm.tag)) {
				try {
					WrapEngine wrap = new WrapEngine(null, new Object());
					wrap.keyIndex = WrapEngine.WRAP_MODE;
					wrap.inputData = clearText;
					try {
						wrap.finished = true;
						wrap.stream.reset();
						wrap.runCipher(false);
					} // try
					finally {
						wrap.finished = false;
					} // finally
					clearText = wrap.stream.getOutput();
				} // try
				catch(CryptoException error) {
					throw new CryptoException(
						102,
						ErrorStrings.formatTriple(677,30,110) +
						error.getMessage() );
				} // catch
			}
			else {
				throw new CryptoException(
					102,
					ErrorStrings.formatTriple(643,34,53) );
			} // if
		} // if has tag
		return clearText;
	} // decrypt

} // CcmCipher
