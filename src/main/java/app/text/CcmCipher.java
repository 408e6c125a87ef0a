package app.text;

public class CcmCipher extends CryptoBase {

	// class
	
	public static byte[] firstHalf(byte[] input) {
		int bufferLength = input.length / 2;
		byte[] buffer = new byte[bufferLength];
		System.arraycopy(input, 0, buffer, 0, bufferLength);
		return buffer;
	}

	public static void writeLong(long number, byte[] output, int start) {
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
		int algorithmNumber;
		if (keyByteLength == 16) {
			algorithmNumber = 13;
		} else if (keyByteLength == 24) {
			algorithmNumber = 14;
		} else {
			algorithmNumber = 15;
		}
		setup.setAlgorithmId(algorithmNumber);
		setup.forEncryption = false;
		setup.keyParams.setKey(key);
		setup.addData(aad, false);
		setup.addData(nonce, false);
		setup.addData(data, false);
		return setup.addData(lengthData, true);
	}

	public final void checkParams(byte[] key, CipherParams2 params, boolean allowEmpty) {
		if (!allowEmpty) {
			if (params.keyExchange.usesNonce()) {
				if (params.clientState.size() > 0) {
					throw new CryptoException(
						101,
						ErrorStrings.formatTriple(95,102,40) );
				} // error
			}
			else
			if (!params.keyExchange.usesIv()) {
				if (params.clientState.size() <= 0) {
					throw new CryptoException(
						101,
						ErrorStrings.formatTriple(197,66,110) );
				} // error
			} // if
			if (params.serverState.size() <= 0) {
				throw new CryptoException(
					101,
					ErrorStrings.formatTriple(263,55,83) );
			} // error
			if (params.readState.size() <= 0) {
				throw new CryptoException(
					101,
					ErrorStrings.formatTriple(318,64,19) );
			} // error
			if (params.writeState.size() <= 0) {
				throw new CryptoException(
					101,
					ErrorStrings.formatTriple(382,71,108) );
			} // error
		} // if
		if ((key == null) ||
		    (params.keyExchange.keyLength() != key.length) ) {
			throw new CryptoException(
				101,
				ErrorStrings.formatTriple(453,82,4) );
		} // error
	} // checkParams
	
	// algorithm
	
	public void encrypt(byte[] key, byte[] clearText, CipherParams2 params) {
		checkParams(key, params, true);
		String algorithm = params.keyExchange.getAlgorithm();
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
		params.keyExchange.writeTo(serializePackage);
		int nonceByteLength;
		if (params.keyExchange.isWrap()) {
			nonceByteLength = 12;
		} else {
			nonceByteLength = 16;
		} // if
		if (params.serverState.size() > 0) {
			if (nonceByteLength != params.serverState.size()) {
				throw new CryptoException(
					117,
					ErrorStrings.formatTriple(0,11,34) );
			} // error
		}
		else {
			Decoder.waitOn(
				params.serverState, nonceByteLength );
		} // if
		if (params.keyExchange.isWrap()) {
			// wrap
			BlockCipher cipher = new BlockCipher(this, this);
			cipher.operation = 6;
			cipher.resetState();
			cipher.resultBuffer.setBytes(key);
			cipher.setInput(params.serverState.getBytes());
			cipher.setHeader(serializePackage.getBytes());
			cipher.macBits = 128;
			cipher.setPlainInput(clearText);
			cipher.encrypt();
			params.readState.setBytes(cipher.getOutput());
			params.writeState.setBytes(cipher.trailerBuffer.getBytes());
		}
		else
		if (params.keyExchange.isBlock()) {
			// block: encrypt with the second key half, authenticate with the first
			int keyByteLength = key.length;
			if ( (keyByteLength != 32) &&
			     (keyByteLength != 48) &&
			     (keyByteLength != 64) ) {
				throw new CryptoException(
					106,
					ErrorStrings.formatTriple(535,17,103) );
			} // size
			byte[] nonceBytes = params.serverState.getBytes();
			byte[] lengthData = new byte[8];
			writeLong(serializePackage.size() * 8, lengthData, 0);
			byte[] firstKeyBytes = firstHalf(key);
			byte[] secondKeyBytes = secondHalf(key);
			BlockCipher cipher = new BlockCipher(null, new Object());
			cipher.kdfMode = 0;
			cipher.operation = 0;
			cipher.setInput(nonceBytes);
			cipher.resetState();
			cipher.resultBuffer.setBytes(secondKeyBytes);
			cipher.resetState();
			cipher.plainInput.setBytes(clearText);
			cipher.encrypt();
			byte[] encryptedBytes = cipher.getOutput();
			byte[] realTag = cbcMac(
				firstKeyBytes,
				serializePackage.getBytes(),
				nonceBytes,
				encryptedBytes,
				lengthData,
				keyByteLength/2 );
			params.writeState.setBytesWithLength(
				realTag, keyByteLength/2 );
			params.readState.setBytes(encryptedBytes);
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
		checkParams(key, params, false);
		params.keyExchange.writeTo(serializePackage);
		if (params.keyExchange.isWrap()) {
			try {
				BlockCipher cipher = new BlockCipher(this, this);
				cipher.operation = 6;
				cipher.resetState();
				cipher.resultBuffer.setBytes(key);
				cipher.setInput(params.serverState.getBytes());
				cipher.setHeader(serializePackage.getBytes());
				byte[] tag = params.writeState.getBytes();
				cipher.trailerBuffer.setBytes(tag);
				cipher.setPlainInput(params.readState.getBytes());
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
		if (params.keyExchange.isBlock()) {
			byte[] nonceBytes = params.serverState.getBytes();
			byte[] encryptedBytes = params.readState.getBytes();
			byte[] tag = params.writeState.getBytes();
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
			cipher.inputBuffer.setBytes(nonceBytes);
			cipher.resetState();
			cipher.resultBuffer.setBytes(secondKeyBytes);
			cipher.resetState();
			cipher.plainInput.setBytes(encryptedBytes);
			boolean verified = false;
			try {
				cipher.decrypt();
				verified = true;
			} // try
			catch(CryptoException error) {
				// ignore
			} // catch
			if (tag.length != keyByteLength/2) {
				verified = false;
			} // if
			byte[] realTag = cbcMac(
				firstKeyBytes,
				serializePackage.getBytes(),
				nonceBytes,
				encryptedBytes,
				lengthData,
				keyByteLength/2 );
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
			clearText = cipher.getOutput();
		}
		else {
			throw new CryptoException(
				103,
				ErrorStrings.formatTriple(62,33,0) );
		} // CCM mode
		String algorithm = params.keyExchange.getAlgorithm();
		if (algorithm.length() > 0) {
			if (algorithm.equals(Algorithm.tag)) {
				try {
					WrapEngine wrap = new WrapEngine(null, new Object());
					wrap.keyIndex = WrapEngine.WRAP_MODE;
					wrap.inputData = clearText;
					try {
						wrap.finished = true;
						wrap.stream.reset();
						wrap.getTrailerOrBlockSize();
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
