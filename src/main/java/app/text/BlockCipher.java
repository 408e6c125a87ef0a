/*
 * Encrypts or decrypts data that it reads from a supplied stream, a file path or in-memory bytes,
 * and writes the result to a supplied stream, a file or memory, using a cipher factory chosen by
 * the numeric settings. Settings are set through the public fields or through handleArgument,
 * which reads or writes one named setting per call. encrypt and decrypt both run transferStream.
 * It opens the streams in beginStream, passes each read through processChunk and closes the
 * streams in closeStreams. processChunk calls runCipher on the first chunk of each stream to pick
 * the factory, apply key and IV bytes and build the transform. The state field records whether
 * that setup has been done and in which direction, and the shared ByteAccumulator fields carry
 * bytes between setup, chunk processing and the getters.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Constants supplies strictMode and the fallback handleArgument. Each run reads and changes the
 * shared fields of one instance, so settings and buffers from one run stay in place for the next
 * unless they are reset.
 */
public class BlockCipher extends Constants {
	/**
	 * Selects the factory that selectCipher builds, from 0 to 12. The values 6, 7, 11 and 12 also
	 * change how IV, tag and size settings are handled in the methods below.
	 */
	public int algorithm;
	/**
	 * When set, encryption writes the verifyBuffer bytes ahead of the ciphertext, and decryption
	 * first gathers getBlockLength bytes from the input into inputBuffer.
	 */
	public boolean prependIv;
	/**
	 * In packet mode, decryption treats the last macBits/8 input bytes as the tag and holds them
	 * back, and encryption appends the tag to the output.
	 */
	public boolean authenticated;

	/**
	 * Only outside strict mode: runCipher then swaps in the factory from
	 * IntUtil.decodeKeyParameter on the algorithm-0 paths.
	 */
	public boolean forceNative;
	/**
	 * Together with algorithm 11 this makes getIoMode return 1 (packet mode), and runCipher copies
	 * sizeHint into SizedCipher.size.
	 */
	public boolean hasSizeField;
	public boolean closeSuppliedInput;
	public boolean closeSuppliedOutput;
	/**
	 * In bits. Zero means the factory's own size (readHeaderSize); a positive value that differs
	 * from it is pushed to the cipher by runCipher through applyHeaderSize.
	 */
	public int headerSize;
	/**
	 * In bits. Zero means IntUtil.getParamSize of the cipher; divided by 8 it gives the number of
	 * key bytes derived in runCipher.
	 */
	public int trailerSize;
	/**
	 * Returned as a byte length, without division, by getBlockLength when algorithm is 11.
	 */
	public int blockBits;
	public int rounds;
	/**
	 * Replaces the block size in processChunk for operation 9, and is copied to CmacMode.chunkSize
	 * in trailer mode.
	 */
	public int chunkSize;
	public long totalLength;

	public Notifier listener;

	/**
	 * 0 means setup has not run, 1 means decryption is still gathering prepended IV bytes, 2 means
	 * set up for encryption and 3 means set up for decryption.
	 */
	public int state;

	/**
	 * Bytes that runCipher copies into verifyBuffer and hands to the cipher as IV; filled by
	 * setInput, key derivation or a prepended IV.
	 */
	public ByteAccumulator inputBuffer;
	public ByteAccumulator verifyBuffer;
	/**
	 * Bytes passed to IntUtil.applyNonce; runCipher requires this to be non-empty.
	 */
	public ByteAccumulator resultBuffer;
	public ByteAccumulator plainInput;
	/**
	 * Collects the in-memory output that closeStreams copies from a ByteArrayOutputStream; it is
	 * appended to and never cleared after construction, so repeated runs accumulate here.
	 */
	public ByteAccumulator output;
	public ByteAccumulator inputPath;
	public ByteAccumulator outputPath;
	/**
	 * When non-empty, runCipher derives the key and IV bytes from password, salt and this value,
	 * and strict mode checks the password.
	 */
	public ByteAccumulator keyBuffer;

	public InputStream inputStream;
	public OutputStream outputStream;
	public CipherFactory cipher;
	public Transform transform;

	/**
	 * Per-call result of processChunk. chunkInput holds the input bytes not yet processed between
	 * calls.
	 */
	public ByteAccumulator chunkOutput;
	public ByteAccumulator chunkInput;
	public long progressCount;
	public long inputLength;

	/**
	 * For algorithm 7 this chooses one of three factories in setStreamKind, and decides which
	 * cipher field setIvBits writes to.
	 */
	public int streamKind;
	public ByteAccumulator headerBuffer;
	public ByteAccumulator trailerBuffer;
	public ByteAccumulator tagBuffer;
	public ByteAccumulator ivOutput;
	public ByteAccumulator macBuffer;

	/**
	 * Tag length in bits. The default of 128 gives 16 bytes held back during authenticated packet
	 * decryption; a negative value skips setKeyLength.
	 */
	public int macBits;
	/**
	 * Set on each run by beginStream: true for streams it opened, or the closeSupplied flags for
	 * streams the caller supplied.
	 */
	public boolean closeInputStream;
	public boolean closeOutputStream;
	/**
	 * When set, transferStream passes encrypted output through Decoder.writeEncodedBytes, and
	 * passes input through ByteUtil.compressRange before decrypting it.
	 */
	public boolean compressed;
	public boolean skipOutputCheck;

	/**
	 * setOperation maps this to the factory's rounds value. Operation 6 with algorithm 0 is the
	 * detached-header mode and operation 9 with algorithm 0 is trailer mode.
	 */
	public int operation;
	public long sizeHint;
	public int keyIndex;
	public int ivBits;

	public ByteAccumulator password;
	public ByteAccumulator saltBuffer;
	/**
	 * -1 is a sentinel: runCipher then uses 10, or 10000 when the normalized password contains a
	 * fixed marker.
	 */
	public int iterations;
	/**
	 * For algorithm 12 this picks an 8-byte (value 0) or 24-byte (value 1) IV length and is copied
	 * into AeadParameters.partCount.
	 */
	public int paddingType;
	/**
	 * Mapped by setCipherMode to the factory's mode number.
	 */
	public int kdfMode;

	/**
	 * listenerSource is optional. Every buffer is created before any method that uses it is
	 * called, because selectCipher and closeStreams below read these fields.
	 */
	public BlockCipher(Object listenerSource, Object parent) {
		super(parent);
		this.inputBuffer = new ByteAccumulator();
		this.verifyBuffer = new ByteAccumulator();
		this.resultBuffer = new ByteAccumulator();
		this.plainInput = new ByteAccumulator();
		this.output = new ByteAccumulator();
		this.inputPath = new ByteAccumulator();
		this.outputPath = new ByteAccumulator();
		this.keyBuffer = new ByteAccumulator();
		this.inputStream = null;
		this.outputStream = null;
		this.chunkOutput = new ByteAccumulator();
		this.chunkInput = new ByteAccumulator();
		this.streamKind = 0;
		this.headerBuffer = new ByteAccumulator();
		this.trailerBuffer = new ByteAccumulator();
		this.tagBuffer = new ByteAccumulator();
		this.ivOutput = new ByteAccumulator();
		this.macBuffer = new ByteAccumulator();
		this.listener = null;
		this.closeInputStream = false;
		this.closeOutputStream = false;
		this.password = new ByteAccumulator();
		this.saltBuffer = new ByteAccumulator();

		// Any listenerSource that is not a Notifier is ignored, and no events are
		// reported.
		if (listenerSource instanceof Notifier) {
			this.listener = (Notifier) listenerSource;
		}

		// algorithm must be assigned before selectCipher runs, so every new instance starts with
		// the case-0 factory.
		this.algorithm = 0;
		this.prependIv = false;
		this.authenticated = false;
		this.forceNative = false;
		this.hasSizeField = false;
		this.closeSuppliedInput = true;
		this.closeSuppliedOutput = true;
		this.headerSize = 0;
		this.trailerSize = 0;
		this.blockBits = 12;
		this.rounds = 20;
		this.chunkSize = 512;
		this.totalLength = 0;
		setPassword(StringDecoder2.decodeMiddle(0, 3, 63));
		selectCipher();
		// Both close flags were set false above, so the closeStreams call below closes nothing; it
		// only leaves the stream fields as they are.
		resetState();
		this.plainInput.clear();
		this.output.clear();
		this.inputPath.clear();
		this.outputPath.clear();
		this.chunkOutput.clear();
		this.chunkInput.clear();
		this.resultBuffer.clear();
		this.inputBuffer.clear();
		this.verifyBuffer.clear();
		this.macBuffer.clear();
		this.keyBuffer.clear();
		this.saltBuffer.clear();
		this.headerBuffer.clear();
		this.trailerBuffer.clear();
		this.tagBuffer.clear();
		this.ivOutput.clear();
		closeStreams();
		this.inputLength = 0;
		this.progressCount = 0;
		this.macBits = 128;
		this.compressed = false;
		this.skipOutputCheck = false;
		this.operation = 0;
		this.sizeHint = 0;
		this.keyIndex = 0;
		this.ivBits = 64;
		this.streamKind = 0;
		this.iterations = -1;
		this.paddingType = 1;
		this.kdfMode = 0;
	}

	/**
	 * Builds the factory for the current algorithm through IntUtil.parseKeyParameter. A parse
	 * failure is rewrapped as CryptoException 101 with the same message, and an algorithm outside
	 * 0–12 also throws 101.
	 */
	public void selectCipher() {
		try {
			CipherFactory selected;
			switch (algorithm) {
				case 0:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(473, 3, 3));
					break;
				case 1:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(501, 8, 73));
					break;
				case 2:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(516, 5, 65));
					break;
				case 3:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(476, 3, 116));
					break;
				case 4:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(479, 4, 0));
					break;
				case 5:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(483, 3, 26));
					break;
				case 6:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(486, 3, 78));
					break;
				case 7:
					// Only stream kinds 0, 1 and 2 have a factory in setStreamKind. Case 7 returns
					// early because setStreamKind assigns cipher itself.
					if (streamKind != 0 && streamKind != 1 && streamKind != 2) {
						throw new CryptoException(101, StringDecoder2.decodeMiddle(521, 21, 45));
					}
					setStreamKind(streamKind);
					return;
				case 8:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(497, 4, 16));
					break;
				case 9:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(509, 7, 99));
					break;
				case 10:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(542, 8, 14));
					break;
				case 11:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(489, 8, 121));
					break;
				case 12:
					selected = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(550, 7, 71));
					break;
				default:
					throw new CryptoException(101, StringDecoder2.decodeMiddle(557, 21, 10));
			}
			cipher = selected;
		} catch (CryptoException2 err) {
			throw new CryptoException(101, err.getMessage());
		}
	}

	/**
	 * Each setting name is tested in order. A bare argument returns the current value as text;
	 * otherwise the value is parsed and stored and "" is returned. Names that match nothing go to
	 * the superclass.
	 */
	@Override
	public String handleArgument(ArgumentStream stream) {
		if (stream.matchesName(StringDecoder2.decodeMiddle(97, 31, 41))) {
			if (!stream.bare) {
				closeSuppliedInput = stream.getBoolean();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(closeSuppliedInput).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(128, 32, 82))) {
			if (!stream.bare) {
				closeSuppliedOutput = stream.getBoolean();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(closeSuppliedOutput).toString();
		}
		// This setting is recognised only when usesTag is false; for algorithms 6, 11 and 12 the
		// name falls through to the later tests and, unless one of them matches, to the
		// superclass.
		if (stream.matchesName(StringDecoder2.decodeMiddle(160, 9, 66)) && !usesTag()) {
			if (!stream.bare) {
				headerSize = stream.getInt();
				return "";
			}
			// Reports the effective size, so a stored 0 reads back as the factory's own size.
			return StringBuilderFactory.newBuilder("").append(getEffectiveHeaderSize()).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(169, 7, 64))) {
			if (!stream.bare) {
				trailerSize = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(getTrailerOrBlockSize()).toString();
		}
		// For algorithm 6 the prepend flag is not handled here and the name falls through.
		if (stream.matchesName(StringDecoder2.decodeMiddle(176, 9, 110)) && algorithm != 6) {
			if (!stream.bare) {
				prependIv = stream.getBoolean();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(prependIv).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(185, 14, 60))) {
			if (!stream.bare) {
				authenticated = stream.getBoolean();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(authenticated).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(199, 9, 17))) {
			if (!stream.bare) {
				// Goes through setIvBits so that, for stream kinds 1 and 2, the value also reaches
				// the current cipher.
				setIvBits(stream.getInt());
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(ivBits).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(208, 13, 8))) {
			if (!stream.bare) {
				keyIndex = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(keyIndex).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(221, 20, 102))) {
			if (!stream.bare) {
				setPassword(stream.value);
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(password.asString()).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(241, 19, 27))) {
			if (!stream.bare) {
				// Only a real change is passed on: the superclass stores the new mode, and
				// selectCipher then rebuilds the factory under it.
				if (strictMode != stream.getBoolean()) {
					super.handleArgument(stream);
					selectCipher();
				}
				return "";
			}
			return super.handleArgument(stream);
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(260, 10, 32))) {
			if (!stream.bare) {
				operation = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(operation).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(270, 15, 61))) {
			if (!stream.bare) {
				saltBuffer.setText(stream.value);
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(saltBuffer.asString()).toString();
		}
		// Two setting names both address iterations.
		if (stream.matchesName(StringDecoder2.decodeMiddle(285, 24, 94)) || stream.matchesName(StringDecoder2.decodeMiddle(309, 21, 79))) {
			if (!stream.bare) {
				iterations = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(iterations).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(330, 18, 75))) {
			if (stream.bare) {
				// A read with no tag text fills tagBuffer from the encoded headerBuffer bytes;
				// text that has been set is returned as is.
				if (tagBuffer.size() <= 0 && headerBuffer.size() > 0) {
					Decoder.writeEncodedBytes(headerBuffer.toBytes(), headerBuffer.size(), tagBuffer);
				}
				return tagBuffer.asString();
			}
			// Written text is kept as given; runCipher later checks that it is hex and decodes it
			// into headerBuffer.
			tagBuffer.setText(stream.value);
			return "";
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(348, 7, 88))) {
			if (!stream.bare) {
				// Writing replaces trailerBuffer with the decoded bytes of the value.
				trailerBuffer.clear();
				Decoder.sendDecodedBytes(stream.value, trailerBuffer);
				return "";
			}
			// The encoded text is built only while ivOutput is empty, so later reads return the
			// text cached by the first read.
			if (ivOutput.size() <= 0 && trailerBuffer.size() > 0) {
				Decoder.writeEncodedBytes(trailerBuffer.toBytes(), trailerBuffer.size(), ivOutput);
			}
			return ivOutput.asString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(355, 13, 15))) {
			if (!stream.bare) {
				macBits = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(macBits).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(368, 14, 68))) {
			if (!stream.bare) {
				sizeHint = stream.getLong();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(sizeHint).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(382, 8, 61))) {
			if (!stream.bare) {
				blockBits = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(blockBits).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(390, 10, 83))) {
			if (!stream.bare) {
				hasSizeField = stream.getBoolean();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(hasSizeField).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(400, 16, 13))) {
			if (!stream.bare) {
				paddingType = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(getPaddingType()).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(416, 11, 96))) {
			if (!stream.bare) {
				rounds = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(rounds).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(427, 14, 118))) {
			if (!stream.bare) {
				forceNative = stream.getBoolean();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(forceNative).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(441, 17, 69))) {
			if (!stream.bare) {
				chunkSize = stream.getInt();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(chunkSize).toString();
		}
		if (stream.matchesName(StringDecoder2.decodeMiddle(458, 15, 83))) {
			if (!stream.bare) {
				totalLength = stream.getLong();
				return "";
			}
			return StringBuilderFactory.newBuilder("").append(totalLength).toString();
		}
		return super.handleArgument(stream);
	}

	/**
	 * Resets state so that the next processChunk reruns setup. Operation values map to factory
	 * rounds, for example 2 and 5 both give 3; operation 6 leaves the factory unchanged, and
	 * values outside 0–9 throw 101.
	 */
	public final void setOperation(int requested) {
		resetState();
		int mode;
		switch (requested) {
			case 0:
				mode = 1;
				break;
			case 1:
				mode = 2;
				break;
			case 2:
			case 5:
				mode = 3;
				break;
			case 3:
			case 7:
				mode = 4;
				break;
			case 4:
				mode = 5;
				break;
			case 6:
				return;
			case 8:
				mode = 6;
				break;
			case 9:
				mode = 7;
				break;
			default:
				throw new CryptoException(101, StringDecoder2.decodeMiddle(1092, 19, 41));
		}
		IntUtil.setRounds(cipher, mode);
	}

	public final void resetState() {
		state = 0;
	}

	/**
	 * A factory that rejects the key size becomes CryptoException 108.
	 */
	public void setKeyBits(int bits) {
		try {
			if (false) {
				throw (CryptoException2) null;
			}
			cipher.setKeySize(bits);
		} catch (CryptoException2 err) {
			throw new CryptoException(108, StringDecoder2.decodeMiddle(44, 41, 125));
		}
	}

	/**
	 * Operations 5 and 7 fix the output size at 8, operations 2 and 3 use the effective header
	 * size, and every other operation leaves it unchanged.
	 */
	public final void applyBlockSize() {
		int size;
		if (operation == 5 || operation == 7) {
			size = 8;
		} else if (operation == 2 || operation == 3) {
			size = getEffectiveHeaderSize();
		} else {
			return;
		}
		applyOutputSize(size);
	}

	public void applyOutputSize(int size) {
		cipher.setOutputSize(size);
	}

	/**
	 * After the cipher accepts the block size, the IV buffers are sized to match; for example,
	 * size 128 with algorithm 0 outside detached mode gives 128/8 = 16 bytes.
	 */
	public final void applyHeaderSize(int size) {
		try {
			cipher.setBlockSize(size);
		} catch (CryptoException2 err) {
			throw new CryptoException(107, StringDecoder2.decodeMiddle(1194, 43, 91));
		}
		int length = getBlockLength(size);
		inputBuffer.setLength(length);
		verifyBuffer.setLength(length);
		cipher.setOutputSize(size);
	}

	/**
	 * Called by processChunk once per stream before any data is transformed. It replaces or
	 * configures the factory, applies sizes, derives or checks key and IV bytes, and leaves a
	 * ready transform in the transform field.
	 */
	public final void runCipher(boolean encrypt) {
		// Strict mode allows only algorithms 0 and 8, rejects operations 2 and 4, and, when key
		// derivation is used, accepts only five fixed password values; each violation throws 501.
		if (strictMode && algorithm != 0 && algorithm != 8) {
			throw new CryptoException(501, StringDecoder2.decodeMiddle(1237, 37, 125));
		}
		if (strictMode && (operation == 4 || operation == 2)) {
			throw new CryptoException(501, StringDecoder2.decodeMiddle(1274, 53, 33));
		}
		if (strictMode && keyBuffer.size() > 0
				&& !password.equals(StringDecoder2.decodeMiddle(1327, 9, 5))
				&& !password.equals(StringDecoder2.decodeMiddle(1336, 11, 1))
				&& !password.equals(StringDecoder2.decodeMiddle(1347, 11, 96))
				&& !password.equals(StringDecoder2.decodeMiddle(1358, 11, 125))
				&& !password.equals(StringDecoder2.decodeMiddle(1369, 4, 102))) {
			ByteAccumulator message = new ByteAccumulator();
			message.appendText(String.format(StringDecoder2.decodeMiddle(1373, 116, 47), new Object[]{
					password.asString()
			}));
			message.appendText(StringDecoder2.decodeMiddle(1489, 6, 53));
			message.appendText(StringDecoder2.decodeMiddle(1495, 53, 109));
			throw new CryptoException(501, message.asString());
		}
		// For algorithm 7, stream kind 0 rejects an effective header size above 2048 when kdfMode
		// is 0, 3 or 4. ivBits is pushed again because selectCipher may have built a new cipher
		// since it was last set.
		if (algorithm == 7) {
			if (streamKind == 0 && getEffectiveHeaderSize() > 2048
					&& (kdfMode == 0 || kdfMode == 3 || kdfMode == 4)) {
				throw new CryptoException(119, StringDecoder2.decodeMiddle(578, 20, 117));
			}
			setIvBits(ivBits);
			// For algorithm 12 just below, partCount comes from getPaddingType and a rejected
			// rounds value throws 130.
			if (streamKind == 1) {
				((CipherSpec) cipher).tagBits = keyIndex;
			}
		} else if (algorithm == 12) {
			((AeadParameters) cipher).partCount = getPaddingType();
			try {
				((AeadParameters) cipher).setRounds(rounds);
			} catch (CryptoException2 err) {
				throw new CryptoException(130, StringDecoder2.decodeMiddle(598, 42, 50));
			}
		}

		boolean detachedHeader = isDetachedHeader();
		// Packet mode covers getIoMode 0 (detached header) and 1 (algorithm 11 with a size field);
		// mode 2 uses the stream transform path.
		boolean packetMode = getIoMode() != 2;

		// Packet mode swaps in a packet-capable factory: the detached-header path uses the native
		// one with a 256-bit key outside strict mode when forceNative is set, or another fixed one
		// otherwise.
		if (packetMode) {
			try {
				if (detachedHeader) {
					if (!strictMode && forceNative) {
						cipher = IntUtil.decodeKeyParameter(StringDecoder2.decodeMiddle(770, 7, 86), 3);
						setKeyBits(256);
					} else {
						cipher = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(777, 7, 35));
					}
				} else {
					cipher = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(784, 17, 51));
				}
			} catch (CryptoException2 err) {
				// the current cipher is kept when the factory cannot be created
			}
		} else if (algorithm == 0 && !strictMode && forceNative) {
			// Outside packet mode, only algorithm 0 with forceNative outside strict mode changes
			// the factory, and a failure here throws 101.
			try {
				cipher = IntUtil.decodeKeyParameter(StringDecoder2.decodeMiddle(801, 3, 127), 3);
			} catch (CryptoException2 err) {
				throw new CryptoException(101, err.getMessage());
			}
		}

		// Operation and mode are applied after the factory swap because they configure whichever
		// cipher is current. Both reset state to 0, and processChunk sets the final state after
		// this method returns.
		setOperation(operation);
		setCipherMode(kdfMode);

		// Explicit sizes are pushed only when they are positive and differ from what the factory
		// reports.
		if (trailerSizeDiffers()) {
			setKeyBits(trailerSize);
		}
		if (headerSizeDiffers()) {
			applyHeaderSize(headerSize);
		}

		try {
			// Byte counts from bit sizes: for example, a 256-bit key size gives 32 key bytes, and
			// headerLength follows getBlockLength.
			int copyLength = getTrailerOrBlockSize() / 8;
			int headerLength = getBlockLength(getEffectiveHeaderSize());

			if (keyBuffer.size() > 0) {
				byte[] derivedKey = new byte[copyLength];
				byte[] derivedHeader = new byte[headerLength];

				// Throws 101 before any derivation when the password is not one of the recognised
				// forms.
				validatePassword();
				// Hyphens and underscores are removed and the result is upper-cased with the root
				// locale, so "ab-c_d" becomes "ABCD".
				ByteAccumulator normalized = new ByteAccumulator();
				normalized.setText(password.asString());
				normalized.setText(normalized.asString().replace("-", ""));
				normalized.setText(normalized.asString().replace("_", ""));
				normalized.setText(normalized.asString().toUpperCase(new java.util.Locale("")));

				int effectiveIterations = iterations;
				if (effectiveIterations == -1) {
					effectiveIterations = 10;
					if (normalized.asString().indexOf(StringDecoder2.decodeMiddle(804, 4, 5)) >= 0) {
						effectiveIterations = 10000;
					}
				}

				ByteAccumulator saltValue = new ByteAccumulator();
				// The salt is used only when its first two characters are both alphanumeric;
				// otherwise params.salt is left unset.
				if (saltBuffer.size() >= 2
						&& Decoder.isAlphanumeric(saltBuffer.charAt(0))
						&& Decoder.isAlphanumeric(saltBuffer.charAt(1))) {
					saltValue.append(ByteUtil.encodeBytesWithMode(8, saltBuffer.toBytes()));
				}

				PasswordParams params = new PasswordParams();
				if (saltValue.size() > 0) {
					params.salt = saltValue.toBytes();
				}
				params.password = normalized.asString();
				params.key = keyBuffer.asString();
				params.deriveInto(effectiveIterations, derivedKey, derivedHeader, false);

				// The derived bytes are appended to whatever inputBuffer and resultBuffer already
				// hold.
				inputBuffer.appendPartial(derivedHeader, headerLength);
				resultBuffer.appendPartial(derivedKey, copyLength);
			}

			// macBuffer receives resultBuffer's bytes on each detached-header encryption setup
			// below. An encryption whose buffers already match both stored pairs is therefore
			// refused with 129.
			if (detachedHeader && encrypt
					&& java.util.Arrays.equals(verifyBuffer.toBytes(), inputBuffer.toBytes())
					&& java.util.Arrays.equals(macBuffer.toBytes(), resultBuffer.toBytes())) {
				throw new CryptoException(129, StringDecoder2.decodeMiddle(808, 39, 9));
			}
			// With no key bytes from setup or derivation, nothing can be applied, so this throws
			// 102.
			if (resultBuffer.size() <= 0) {
				throw new CryptoException(102, StringDecoder2.decodeMiddle(847, 17, 109));
			}

			IntUtil.applyNonce(cipher, resultBuffer.toBytes());
			verifyBuffer.append(inputBuffer.toBytes());
			// When no IV bytes exist, encryption writes an encoded headerLength into verifyBuffer,
			// and decryption throws 103 because the value cannot be recovered. Algorithm 6 and
			// operations 1 and 9 skip this.
			if (algorithm != 6 && operation != 1 && operation != 9
					&& verifyBuffer.size() <= 0) {
				if (encrypt) {
					Decoder.writeEncodedInt(verifyBuffer, headerLength);
				} else {
					throw new CryptoException(103, StringDecoder2.decodeMiddle(864, 21, 19));
				}
			}

			// Packet factories take these bytes through trySetKey, which throws 123 if it refuses
			// them; stream factories take them through setIv.
			if (verifyBuffer.size() > 0) {
				if (packetMode) {
					if (!((CipherSpecBase) cipher).trySetKey(verifyBuffer.toBytes())) {
						throw new CryptoException(123, StringDecoder2.decodeMiddle(885, 52, 26));
					}
				} else {
					cipher.setIv(verifyBuffer.toBytes());
				}
			}

			applyBlockSize();

			if (packetMode) {
				// Tag text, when present, must be hex (127) and replaces headerBuffer.
				// headerBuffer is then passed to setAad even when it is empty.
				if (tagBuffer.size() > 0) {
					if (!Decoder.isHexString(tagBuffer.asString())) {
						throw new CryptoException(127, StringDecoder2.decodeMiddle(937, 39, 112));
					}
					headerBuffer.clear();
					Decoder.sendDecodedBytes(tagBuffer.asString(), headerBuffer);
				}

				((CipherSpecBase) cipher).setAad(headerBuffer.toBytes());

				if (encrypt) {
					if (detachedHeader) {
						macBuffer.append(resultBuffer.toBytes());
					}
				} else {
					// Decryption needs its tag either from trailerBuffer or, when authenticated is
					// set, from the end of the stream. Having neither while macBits is positive
					// throws 126.
					if (trailerBuffer.size() > 0) {
						try {
							if (false) {
								throw (CryptoException2) null;
							}
							((CipherSpecBase) cipher).tag = trailerBuffer.toBytes();
						} catch (CryptoException2 err) {
							throw new CryptoException(125, CryptoException.messageOf(err));
						}
					} else if (!authenticated && macBits > 0) {
						throw new CryptoException(126, StringDecoder2.decodeMiddle(976, 26, 97));
					}
				}

				// A macBits value of zero is still applied; only a negative value skips it.
				if (macBits >= 0) {
					try {
						if (false) {
							throw (CryptoException2) null;
						}
						((CipherSpecBase) cipher).setKeyLength(macBits);
					} catch (CryptoException2 err) {
						throw new CryptoException(125, CryptoException.messageOf(err));
					}
				}
			}

			if (!packetMode) {
				// Stream path: algorithm 11 copies sizeHint into the nonce, and trailer mode hands
				// chunkSize and totalLength to the CmacMode transform.
				if (algorithm == 11) {
					((AesSpec) cipher).nonce = sizeHint;
				}
				if (encrypt) {
					transform = cipher.createEncryptor();
				} else {
					transform = cipher.createDecryptor();
				}
				if (isTrailerMode()) {
					CmacMode cmac = (CmacMode) transform;
					cmac.chunkSize = chunkSize;
					cmac.blockCounter = totalLength;
				}
			} else {
				// Packet path: with a size field, sizeHint goes to SizedCipher.size before the
				// transform is created.
				if (hasSizeField) {
					((SizedCipher) cipher).size = sizeHint;
				}
				if (encrypt) {
					transform = ((CipherSpecBase) cipher).createEncryptor();
				} else {
					transform = ((CipherSpecBase) cipher).createDecryptor();
				}
			}
		} catch (CryptoException2 err) {
			throw new CryptoException(err);
		}
	}

	/**
	 * Maps kdfMode 0–4 to factory modes 2, 3, 1, 4 and 5; any other value passes -1 to
	 * IntUtil.setMode. Resets state like setOperation.
	 */
	public final void setCipherMode(int mode) {
		resetState();
		int factoryMode;
		switch (mode) {
			case 0:
				factoryMode = 2;
				break;
			case 1:
				factoryMode = 3;
				break;
			case 2:
				factoryMode = 1;
				break;
			case 3:
				factoryMode = 4;
				break;
			case 4:
				factoryMode = 5;
				break;
			default:
				factoryMode = -1;
		}
		IntUtil.setMode(cipher, factoryMode);
	}

	public void encrypt() {
		transferStream(true);
	}

	public void decrypt() {
		transferStream(false);
	}

	/**
	 * Events are dropped when no Notifier was given to the constructor.
	 */
	@Override
	public void onEvent(int eventType, String message) {
		if (listener != null) {
			listener.onEvent(eventType, message);
		}
	}

	/**
	 * Counts and percent are cumulative since beginStream. Non-positive counts, including the -1
	 * from end of stream, are ignored. For example, 300 bytes against an inputLength of 200 gives
	 * 150, which is clamped to 100; an unknown length (0 or -1) reports -1.
	 */
	public void updateProgress(long processed) {
		if (processed > 0) {
			progressCount += processed;
			int percent = -1;
			if (inputLength > 0) {
				percent = (int) (100 * progressCount / inputLength);
				if (percent > 100) {
					percent = 100;
				}
			}
			if (listener != null) {
				listener.onProgress(progressCount, percent);
			}
		}
	}

	public byte[] getOutput() {
		return output.toBytes();
	}

	/**
	 * The bytes are appended and state is reset, so the next processChunk reruns setup and uses
	 * them as IV bytes.
	 */
	public void setInput(byte[] data) {
		resetState();
		inputBuffer.append(data);
	}

	/**
	 * Appended without resetting state, so it affects only a setup that has not yet run.
	 */
	public void setHeader(byte[] data) {
		headerBuffer.append(data);
	}

	/**
	 * Read by beginStream only when neither an input stream nor an input path is set.
	 */
	public void setPlainInput(byte[] data) {
		resetState();
		plainInput.append(data);
	}

	public int getPaddingType() {
		return paddingType;
	}

	public final boolean headerSizeDiffers() {
		return headerSize > 0 && headerSize != readHeaderSize();
	}

	public final int readHeaderSize() {
		return IntUtil.getSize(cipher);
	}

	public final boolean trailerSizeDiffers() {
		return trailerSize > 0 && trailerSize != getCipherBlockSize();
	}

	/**
	 * Operation 6 with algorithm 0 selects packet I/O with a fixed 12-byte IV length.
	 */
	public final boolean isDetachedHeader() {
		return operation == 6 && algorithm == 0;
	}

	public final boolean isTrailerMode() {
		return operation == 9 && algorithm == 0;
	}

	public final boolean usesTag() {
		return algorithm == 6 || algorithm == 11 || algorithm == 12;
	}

	/**
	 * 0 for detached header, 1 for algorithm 11 with a size field, and 2 for every other case,
	 * which uses the stream transform path.
	 */
	public final int getIoMode() {
		if (isDetachedHeader()) return 0;
		return (algorithm == 11 && hasSizeField) ? 1 : 2;
	}

	public int getTrailerOrBlockSize() {
		return trailerSize == 0 ? getCipherBlockSize() : trailerSize;
	}

	/**
	 * Byte length of the IV buffers. Fixed lengths apply to the special cases; otherwise the bit
	 * size is divided by 8, so 128 gives 16.
	 */
	public int getBlockLength(int headerOverride) {
		if (isDetachedHeader()) {
			return 12;
		} else if (algorithm == 11) {
			return blockBits;
		} else if (algorithm == 12 && paddingType == 0) {
			return 8;
		} else if (algorithm == 12 && paddingType == 1) {
			return 24;
		} else {
			return headerOverride / 8;
		}
	}

	public int getEffectiveHeaderSize() {
		return headerSize == 0 ? readHeaderSize() : headerSize;
	}

	public int getCipherBlockSize() {
		try {
			if (false) {
				throw (CryptoException2) null;
			}
			return IntUtil.getParamSize(cipher);
		} catch (CryptoException2 err) {
			throw new CryptoException(108, StringDecoder2.decodeMiddle(3, 41, 99));
		}
	}

	/**
	 * The password is lower-cased with the root locale. It is accepted when it starts with one
	 * fixed prefix and contains one of seven further markers, or when it contains any of three
	 * other markers anywhere; otherwise this throws 101.
	 */
	public final void validatePassword() {
		ByteAccumulator check = new ByteAccumulator();
		check.setText(password.asString());
		check.setText(check.asString().toLowerCase(new java.util.Locale("")));
		boolean supported = check.asString().indexOf(StringDecoder2.decodeMiddle(1111, 4, 13)) == 0
				&& (check.asString().indexOf(StringDecoder2.decodeMiddle(1115, 9, 80)) >= 0
				|| check.asString().indexOf(StringDecoder2.decodeMiddle(1124, 4, 96)) >= 0
				|| check.asString().indexOf(StringDecoder2.decodeMiddle(1128, 3, 84)) >= 0
				|| check.asString().indexOf(StringDecoder2.decodeMiddle(1131, 6, 105)) >= 0
				|| check.asString().indexOf(StringDecoder2.decodeMiddle(1137, 6, 122)) >= 0
				|| check.asString().indexOf(StringDecoder2.decodeMiddle(1143, 6, 32)) >= 0
				|| check.asString().indexOf(StringDecoder2.decodeMiddle(1149, 6, 55)) >= 0)
				|| check.asString().contains(StringDecoder2.decodeMiddle(1155, 4, 78))
				|| check.asString().contains(StringDecoder2.decodeMiddle(1159, 3, 16))
				|| check.asString().contains(StringDecoder2.decodeMiddle(1162, 3, 93));
		if (!supported) {
			throw new CryptoException(101, StringDecoder2.decodeMiddle(1165, 29, 70));
		}
	}

	/**
	 * The casts assume the current cipher is the one setStreamKind built for that kind. Kind 0
	 * only stores the field.
	 */
	public void setIvBits(int value) {
		ivBits = value;
		if (streamKind == 2) {
			((CipherSuiteSpec) cipher).gmacTagLen = ivBits;
		} else if (streamKind == 1) {
			((CipherSpec) cipher).ivBits = ivBits;
		}
	}

	public void setPassword(String value) {
		password.setText(value);
	}

	/**
	 * A value outside 0–2 is stored but leaves cipher unchanged; selectCipher rejects such values
	 * before calling this.
	 */
	public void setStreamKind(int value) {
		streamKind = value;
		try {
			if (value == 0) {
				cipher = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(85, 5, 102));
			} else if (value == 1) {
				cipher = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(90, 4, 127));
			} else if (value == 2) {
				cipher = IntUtil.parseKeyParameter(StringDecoder2.decodeMiddle(94, 3, 53));
			}
		} catch (CryptoException2 err) {
			throw new CryptoException(101, err.getMessage());
		}
	}

	/**
	 * Reads up to 256 KiB at a time and writes each processed chunk right away, so the output is
	 * produced while the input is still being read.
	 */
	public final void transferStream(boolean encrypt) {
		byte[] buffer = new byte[256 * 1024];
		int count;
		ByteAccumulator compressBuffer = new ByteAccumulator();
		beginStream();

		try {
			do {
				count = inputStream.read(buffer);
				if (count > 0) {
					if (compressed) {
						compressBuffer.clear();
						if (encrypt) {
							byte[] encrypted = processChunk(encrypt, buffer, count, false);
							Decoder.writeEncodedBytes(encrypted, encrypted.length, compressBuffer);
							outputStream.write(compressBuffer.toBytes(), 0, compressBuffer.size());
						} else {
							compressBuffer.write(ByteUtil.compressRange(8, buffer, 0, count));
							outputStream.write(processChunk(encrypt, compressBuffer.toBytes(), compressBuffer.size(), false));
						}
					} else {
						outputStream.write(processChunk(encrypt, buffer, count, false));
					}
				}
				updateProgress(count);
			} while (count > 0);

			// Input is over. Decryption must have completed setup (state 3), unless algorithm is
			// 6, so an empty decryption input throws 112. Encryption of empty input still runs
			// setup in the flush call below.
			if (count <= 0 && !encrypt && state != 3 && algorithm != 6) {
				throw new CryptoException(112, StringDecoder2.decodeMiddle(1039, 22, 116));
			}
			// The flush call finalizes the held-back bytes and any tag. When compressing on
			// encryption, these final bytes get the same encoding as the earlier chunks.
			buffer = processChunk(encrypt, Constants.EMPTY_BYTES, 0, true);
			if (compressed && encrypt) {
				compressBuffer.clear();
				Decoder.writeEncodedBytes(buffer, buffer.length, compressBuffer);
			} else {
				compressBuffer.append(buffer);
			}
			outputStream.write(compressBuffer.toBytes(), 0, compressBuffer.size());
		} catch (IOException err) {
			throw new CryptoException(104, StringDecoder2.decodeMiddle(1061, 31, 34) + CryptoException.messageOf(err));
		} finally {
			closeStreams();
		}
	}

	/**
	 * Must run before the read loop. It resets the progress counters and opens the input in this
	 * order of preference: the supplied stream, the inputPath file, then the plainInput bytes.
	 * Output follows the same pattern with a ByteArrayOutputStream as the last choice.
	 */
	public final void beginStream() {
		this.progressCount = 0L;
		this.inputLength = 0L;

		// An existing output file is refused with 111 unless skipOutputCheck is set; the check
		// applies only when no output stream was supplied.
		if (outputStream == null && outputPath.size() > 0 && !skipOutputCheck
				&& Decoder.fileExists(outputPath.asString())) {
			throw new CryptoException(111, StringDecoder2.decodeMiddle(640, 49, 102));
		}

		this.closeOutputStream = false;
		this.closeInputStream = false;

		boolean usePathInput = false;
		boolean usePathOutput = (outputStream == null);

		// Streams opened here are always closed afterwards; supplied streams are closed only as
		// closeSuppliedInput and closeSuppliedOutput allow.
		if (inputStream == null) {
			this.closeInputStream = true;
			if (inputPath.size() > 0) {
				try {
					inputStream = new FileInputStream(inputPath.asString());
					usePathInput = true;
				} catch (FileNotFoundException err) {
					throw new CryptoException(305, StringBuilderFactory.appendError(err, new StringBuilder().append(StringDecoder2.decodeMiddle(689, 31, 77))));
				}
			} else {
				inputStream = new ByteArrayInputStream(this.plainInput.toBytes());
			}
		} else {
			this.closeInputStream = this.closeSuppliedInput;
		}

		try {
			// A failure leaves inputLength at -1, so updateProgress then reports -1 as the
			// percent.
			this.inputLength = usePathInput ? Decoder.getFileLength(inputPath.asString()) : inputStream.available();
		} catch (Exception err) {
			this.inputLength = -1;
		}

		if (usePathOutput) {
			this.closeOutputStream = true;
			if (outputPath.size() > 0) {
				try {
					outputStream = new FileOutputStream(outputPath.asString());
				} catch (FileNotFoundException err) {
					throw new CryptoException(306, StringBuilderFactory.appendError(err, new StringBuilder().append(StringDecoder2.decodeMiddle(720, 31, 58))));
				}
			} else {
				outputStream = new ByteArrayOutputStream();
			}
		} else {
			this.closeOutputStream = this.closeSuppliedOutput;
		}
	}

	/**
	 * Streams are set to null after closing so that the next beginStream opens fresh ones. A close
	 * failure throws 304.
	 */
	public final void closeStreams() {
		try {
			if (this.closeInputStream && inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (this.closeOutputStream && outputStream != null) {
				// In-memory output must be copied out before close, since the stream is dropped
				// right after.
				if (outputStream instanceof ByteArrayOutputStream) {
					this.output.append(((ByteArrayOutputStream) outputStream).toByteArray());
				}
				outputStream.close();
				outputStream = null;
			}
		} catch (IOException err) {
			throw new CryptoException(304, StringDecoder2.decodeMiddle(751, 19, 101));
		}
	}

	/**
	 * Processes one piece of input, runs setup on the first call of a stream, and holds back
	 * trailing bytes until the flush call. With flush set, the rest is finalized and state returns
	 * to 0.
	 */
	public final byte[] processChunk(boolean encrypt, byte[] payload, int length, boolean flush) {
		int macLength = macBits / 8;
		boolean detachedHeader = isDetachedHeader();
		boolean ivInPayload = usesTag();
		boolean packetMode = getIoMode() != 2;
		this.chunkOutput.clear();

		// State left from the other direction is reset so that setup reruns; encryption also
		// discards a half-read prepended IV.
		if ((state == 2 || state == 3) && state != (encrypt ? 2 : 3)) {
			state = 0;
		}
		if (encrypt && state == 1) {
			state = 0;
		}

		// Bits to bytes, for example 128 to 16; operation 9 uses chunkSize instead. saltLength is
		// the length of a prepended IV.
		int blockSize = getEffectiveHeaderSize() / 8;
		if (operation == 9) {
			blockSize = chunkSize;
		}
		int saltLength = getBlockLength(getEffectiveHeaderSize());

		byte[] buffer = payload;
		int writePos = 0;

		if (state == 0 || state == 1) {
			// A prepended IV may span several calls. For example, with 16 IV bytes and a first
			// read of 10 bytes, the call returns empty output with state 1, and the next call
			// takes 6 more bytes before setup.
			if (prependIv && !encrypt) {
				if (state == 0) {
					this.inputBuffer.clear();
					state = 1;
				}
				// the leading bytes of the input carry the IV
				while (this.inputBuffer.size() < saltLength && writePos < length) {
					this.inputBuffer.write(new byte[]{payload[writePos]});
					writePos++;
				}
				if (this.inputBuffer.size() < saltLength) {
					return Constants.EMPTY_BYTES;
				}
				// Only the bytes after the IV go on to the cipher.
				buffer = new byte[length - writePos];
				System.arraycopy(payload, writePos, buffer, 0, buffer.length);
			}

			runCipher(encrypt);
			this.chunkInput.clear();

			// Encryption emits the IV bytes ahead of the first ciphertext.
			if (prependIv && encrypt) {
				this.chunkOutput.appendPartial(this.verifyBuffer.toBytes(), this.verifyBuffer.size());
			}
			state = encrypt ? 2 : 3;
		}

		this.chunkInput.writePartial(buffer, length - writePos);
		int remaining;

		// hold back the last block (and any trailing tag) until the final call
		if (detachedHeader && !encrypt && authenticated) {
			// For example, with 100 bytes buffered, a 16-byte tag and 16-byte blocks: (84/16 - 1)
			// * 16 = 64 bytes are processed now and 36 are kept for later.
			remaining = (this.chunkInput.size() - macLength) / blockSize - 1;
			remaining *= blockSize;
		} else if (packetMode && !encrypt && authenticated) {
			// The same hold-back applies in packet mode, so the tag is never passed to the
			// transform as ciphertext.
			remaining = (this.chunkInput.size() - macBits / 8) / blockSize - 1;
			remaining *= blockSize;
		} else if (ivInPayload || operation == 8 && kdfMode == 2) {
			// Tag-based algorithms, and operation 8 with kdfMode 2, process all buffered bytes at
			// once.
			remaining = this.chunkInput.size();
		} else {
			// Otherwise at least one whole block stays behind: 40 bytes with 16-byte blocks gives
			// (2 - 1) * 16 = 16 processed and 24 kept. A result of zero or less processes nothing.
			remaining = (this.chunkInput.size() / blockSize - 1) * blockSize;
		}

		if (remaining > 0) {
			try {
				byte[] intermediate = new byte[remaining];
				int produced = transform.processInto(this.chunkInput.toBytes(), 0, remaining, intermediate, 0);
				this.chunkOutput.writePartial(intermediate, produced);
			} catch (Exception err) {
				throw new CryptoException(105, CryptoException.messageOf(err));
			}

			// chunkInput is trimmed by the processed count, leaving the held-back bytes for later
			// calls.
			this.chunkInput.truncate(remaining);
		}

		if (flush) {
			int finalCount = this.chunkInput.size();
			if (packetMode && !encrypt && authenticated) {
				// The final bytes must hold at least a full tag (otherwise 128). The tag is handed
				// to the transform and only the bytes before it are decrypted.
				if (finalCount < macLength) {
					throw new CryptoException(128, StringDecoder2.decodeMiddle(1002, 17, 103));
				}
				finalCount -= macLength;
				((CipherTransform) transform).setIv(this.chunkInput.getBytesAt(finalCount));
			}

			try {
				byte[] tail = transform.processBytes(this.chunkInput.toBytes(), 0, finalCount);
				this.chunkOutput.writePartial(tail, tail.length);
			} catch (Exception err) {
				// A transform error with code 2001 is reported as 128; other codes keep their own
				// code and message.
				int code = CryptoException.codeOf(err);
				if (code == 2001) {
					throw new CryptoException(128, StringDecoder2.decodeMiddle(1019, 20, 19));
				}
				throw new CryptoException(code, CryptoException.messageOf(err));
			}

			// Resetting state makes the next stream rerun setup.
			resetState();
			// The transform's final bytes are kept in trailerBuffer for reading through
			// handleArgument, and are appended to the output only when authenticated is set.
			if (packetMode && encrypt) {
				this.trailerBuffer.clear();
				byte[] tail = ((CipherTransform) transform).getIv();
				if (authenticated) {
					this.chunkOutput.write(tail);
				}
				this.trailerBuffer.appendPartial(tail, tail.length);
			}
		}

		return this.chunkOutput.toBytes();
	}
}
