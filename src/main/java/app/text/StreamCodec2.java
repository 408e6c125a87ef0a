/*
 * Verifies a signature over streamed input with a key held by an EngineWrapper, and stores its
 * settings in byte buffers and flags that are set and read as named properties in handleArgument.
 * Keys reach the coder in one of two ways. loadProperties copies the coder's key into inputQueue,
 * outputQueue and blockQueue, and feedQueue or feedInput later installs one of those payloads, or
 * a key read from outFile or inFile, and sets the coder's iteration count from the key type.
 * execute calls feedQueue, then openStreams to pick the input and output streams, reads the input
 * in chunks or whole, and verifies it against the signature bytes in inputBuf. closeStreams runs
 * in a finally block in each reading path, and it closes only the streams whose ownership flags
 * are set. Every field is public and mutable and is shared across calls, so the property setters
 * must run before execute.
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

/// Stream-based signing/verification helper configured through named
/// properties.
///
/// Input is taken from a file path, a byte buffer or an already open
/// stream; output goes to a file path or an in-memory buffer.  Progress
/// and events are forwarded to an optional {@link EventListener2}.
///
/// Thread safety: not safe for concurrent use.  All internal buffers
/// are mutable and shared across calls.
public class StreamCodec2 extends Constants {

    /**
     * Set in the static block and copied into nameBuf by the constructor.
     */
    public static final String ENTRY_NAME;
    /**
     * These labels are what the bare method-name property returns for each getMethod() value;
     * methods 3 and 5 share METHOD_LABEL_3, and 4 and 6 share METHOD_LABEL_4.
     */
    public static final String METHOD_LABEL_0;
    public static final String METHOD_LABEL_1;
    public static final String METHOD_LABEL_2;
    public static final String METHOD_LABEL_10;
    public static final String METHOD_LABEL_9;
    public static final String METHOD_LABEL_8;
    public static final String METHOD_LABEL_7;
    public static final String METHOD_LABEL_3;
    public static final String METHOD_LABEL_4;

    /**
     * loadProperties fills inputQueue only when the coder's key has a non-empty public part, but
     * it always fills outputQueue and blockQueue, so inputQueue may stay empty while the other two
     * are set.
     */
    public ByteQueue inputQueue = new ByteQueue();
    public ByteQueue outputQueue = new ByteQueue();
    public ByteQueue blockQueue = new ByteQueue();
    /**
     * Holds the signature bytes that execute checks; every verifying path throws error 124 when it
     * is empty.
     */
    public ByteAccumulator inputBuf = new ByteAccumulator();
    /**
     * Receives the digest that execute computes from the input, or holds a digest given in advance
     * when no input source is set; the last step of execute verifies it.
     */
    public ByteAccumulator encodedBuf = new ByteAccumulator();
    public ByteAccumulator scratchBuf = new ByteAccumulator();
    public ByteAccumulator headerBuf = new ByteAccumulator();
    public ByteAccumulator nameBuf = new ByteAccumulator();
    public ByteAccumulator outBytes = new ByteAccumulator();
    /**
     * When non-empty, openStreams writes to a file at this path; otherwise output goes to a
     * ByteArrayOutputStream whose bytes closeStreams appends to outBytes.
     */
    public ByteAccumulator outPath = new ByteAccumulator();
    /**
     * Stays null when the constructor's argument is not an EventListener2; onEvent and
     * reportProgress check for null before forwarding.
     */
    public EventListener2 listener = null;
    public InputStream inStream = null;
    public OutputStream outStream = null;
    /**
     * closeStreams closes the output stream only when this is true; openStreams sets it for every
     * run.
     */
    public boolean ownsOutput = false;
    public ByteAccumulator inPath = new ByteAccumulator();
    public ByteAccumulator inData = new ByteAccumulator();
    /**
     * feedInput and feedQueue load a key from these nodes only when the matching queue is empty.
     */
    public DnNode inFile = null;
    public DnNode outFile = null;
    public boolean ownsInput = false;
    public ByteAccumulator sourceBuf = new ByteAccumulator();
    public ByteAccumulator targetBuf = new ByteAccumulator();
    public ByteAccumulator dictBuf = new ByteAccumulator();
    public ByteAccumulator keyBuf = new ByteAccumulator();
    public ByteAccumulator paramBuf = new ByteAccumulator();
    public ByteAccumulator resultBuf = new ByteAccumulator();
    public ByteAccumulator matchBuf = new ByteAccumulator();
    public ByteAccumulator lengthBuf = new ByteAccumulator();
    public ByteAccumulator distBuf = new ByteAccumulator();
    public ByteAccumulator literalBuf = new ByteAccumulator();
    public ByteAccumulator posBuf = new ByteAccumulator();
    public ByteAccumulator stateBuf = new ByteAccumulator();
    public ByteAccumulator tailBuf = new ByteAccumulator();
    public ByteAccumulator flagBuf = new ByteAccumulator();
    public int level;
    /**
     * Defaults to 256 and is only stored and reported through its property; the reading loops in
     * execute use fixed 262144-byte chunks.
     */
    public int bufferSize;
    public int passCount;
    public boolean keepInput;
    public boolean keepOutput;
    public boolean finishing;
    public EngineWrapper coder;
    public int levelHint;
    public int methodId;
    /**
     * Input length found by openStreams, or -1 when it cannot be found; reportProgress sends a
     * percentage only when this is positive.
     */
    public long inSize;
    public long processed;
    /**
     * When true, the signature in inputBuf and the digest in encodedBuf are held as encoded text
     * and are decoded with Decoder.sendDecodedBytes before verifying.
     */
    public boolean filtered;
    /**
     * When true, openStreams skips its check that refuses to replace an existing output file.
     */
    public boolean allowEmpty;

    // -- String slabs --
    static {
        // The first two arguments run back to back: each call starts where the last one ended, so
        // 0 and 4 are followed by 4 and 4, then by 8 and 9, and so on.
        StringTable.formatIntsAlt2(0, 4, 95);
        ENTRY_NAME = StringTable.formatIntsAlt2(4, 4, 98);
        METHOD_LABEL_0 = StringTable.formatIntsAlt2(8, 9, 52);
        METHOD_LABEL_1 = StringTable.formatIntsAlt2(17, 9, 26);
        METHOD_LABEL_2 = StringTable.formatIntsAlt2(26, 9, 9);
        METHOD_LABEL_10 = StringTable.formatIntsAlt2(35, 9, 5);
        METHOD_LABEL_9 = StringTable.formatIntsAlt2(44, 9, 87);
        METHOD_LABEL_8 = StringTable.formatIntsAlt2(53, 9, 37);
        METHOD_LABEL_7 = StringTable.formatIntsAlt2(62, 9, 113);
        StringTable.formatIntsAlt2(71, 7, 36);
        StringTable.formatIntsAlt2(78, 5, 46);
        StringTable.formatIntsAlt2(83, 6, 4);
        StringTable.formatIntsAlt2(89, 4, 66);
        METHOD_LABEL_3 = StringTable.formatIntsAlt2(93, 10, 64);
        METHOD_LABEL_4 = StringTable.formatIntsAlt2(103, 8, 11);
    }

    /**
     * owner goes to the base class; eventListener is kept only if it is an EventListener2, so any
     * other object, or null, leaves no listener.
     */
    public StreamCodec2(Object eventListener, Object owner) {
        super(owner);

        if (eventListener instanceof EventListener2) {
            listener = (EventListener2) eventListener;
        }

        targetBuf.clear();
        sourceBuf.clear();
        dictBuf.clear();
        paramBuf.clear();
        keyBuf.clear();
        matchBuf.clear();
        lengthBuf.clear();
        distBuf.clear();
        literalBuf.clear();
        posBuf.clear();
        stateBuf.clear();

        level = 0;
        // keepInput and keepOutput start as true, so by default openStreams marks caller-supplied
        // streams as owned, and closeStreams closes them after a run.
        bufferSize = 256;
        passCount = 0;
        keepInput = true;
        keepOutput = true;
        finishing = false;

        // The coder is built from an engine looked up by name, and setMode(false) then sets the
        // base flag to true and clears the coder's sealed state before the reset.
        coder = new EngineWrapper(IntUtil.getEngineByName(StringTable.formatIntsAlt2(111, 5, 108)));
        setMode(false);
        coder.reset();

        inputQueue.clear();
        outputQueue.clear();
        blockQueue.clear();
        encodedBuf.clear();
        inputBuf.clear();
        scratchBuf.clear();
        inData.clear();
        inPath.clear();
        outPath.clear();
        headerBuf.clear();

        coder.setProcessing(false);
        // Both streams are still null here, so this call closes nothing and only leaves the stream
        // fields in their empty state.
        closeStreams();

        nameBuf.setText(ENTRY_NAME);

        levelHint = 1;
        // methodId 2 picks the third algorithm in execute's switch, and it is the type passed to
        // Decoder.typeName in the forced-provider path.
        methodId = 2;

        inSize = 0;
        processed = 0;
        filtered = false;
        allowEmpty = false;
    }

    /// Loads key data from the given node.
    ///
    /// - `keySource` -- the node holding the key
    ///
    /// Throws `CryptoException` with error 121 if loading fails.
    public static Payload loadState(DnNode keySource) {
        try {
            // Turns the node into EC key data; any exception, whatever its cause, becomes
            // CryptoException 121 and the original exception is not kept.
            return (Payload) CertificateUtil.toEcKeyData(keySource);
        } catch (Exception e) {
            throw new CryptoException(121, StringTable.formatIntsAlt2(575, 61, 125));
        }
    }

    /// Sets the coder mode; the base flag receives the opposite value.
    public void setMode(boolean decrypting) {
        setFlag(!decrypting);
        // The coder gets the same direction flag that is inverted for the base class, so the two
        // always hold opposite values after this call.
        coder.setSealed(decrypting);
    }

    /**
     * Closes input before output, and closes each only if it is owned and open; in-memory output
     * is copied into outBytes before it is closed, so outBytes keeps growing across runs while
     * nothing clears it.
     */
    public final void closeStreams() {
        try {
            if (ownsInput && inStream != null) {
                inStream.close();
                // Setting the field to null lets the next openStreams open a fresh stream; a
                // stream that is not owned stays set and is used again on the next run.
                inStream = null;
            }
            if (ownsOutput && outStream != null) {
                if (outStream instanceof ByteArrayOutputStream) {
                    byte[] outData = ((ByteArrayOutputStream) outStream).toByteArray();
                    outBytes.append(outData);
                }
                outStream.close();
                outStream = null;
            }
        } catch (IOException e) {
            // An IOException from either close becomes error 304; if closing the input fails, the
            // output is left open and its bytes are not copied.
            throw new CryptoException(304, StringTable.formatIntsAlt2(943, 19, 58));
        }
    }

    /**
     * Picks the key for the current direction and gives its size to the coder as the iteration
     * count. When decrypting, blockQueue is used. Otherwise outFile is used when it is set and
     * outputQueue.isEmpty() is true, and outputQueue's payload is used when it is not. Both guards
     * throw 102 before any key is copied.
     */
    public final void feedQueue(boolean decrypting) {
        // Both guards run before any key is copied, so a missing key fails without changing the
        // coder.
        boolean hasOut = (outFile != null);
        if (decrypting && blockQueue.isEmpty()) {
            throw new CryptoException(102, StringTable.formatIntsAlt2(653, 26, 39));
        }
        if (!decrypting && !hasOut && outputQueue.isEmpty()) {
            throw new CryptoException(102, StringTable.formatIntsAlt2(679, 23, 34));
        }
        Payload keyInfo = new Payload();
        int size;
        if (decrypting) {
            keyInfo.copyFrom(blockQueue.payload, false);
            size = blockQueue.getAlgorithm();
        } else if (hasOut && outputQueue.isEmpty()) {
            keyInfo = loadState(outFile);
            // A key loaded from outFile gives its own type as the size, while queue payloads give
            // their getAlgorithm value.
            size = keyInfo.type;
        } else {
            keyInfo.copyFrom(outputQueue.payload, false);
            size = outputQueue.getAlgorithm();
        }
        // This size becomes the coder's iteration count, which getMethod returns, so the key type
        // decides which branch execute takes; for example, a key of type 3 with isFinished false
        // leads to the whole-input EdSigner path.
        setCoderArg(size);
        try {
            coder.setKey(keyInfo);
        } catch (CryptoException2 e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Input comes from inStream, then inPath, then inData, in that order. Output goes to
     * outStream, then outPath, then an in-memory buffer. The counters are reset first so that
     * progress starts from zero on each run.
     */
    public final void openStreams() {
        processed = 0;
        inSize = 0;
        // Refusing here, before anything is opened, means an existing output file is never
        // truncated unless allowEmpty is true.
        if (outStream == null && outPath.size() > 0 && !allowEmpty) {
            if (Decoder.fileExists(outPath.asString()))
                throw new CryptoException(111, StringTable.formatIntsAlt2(832, 49, 104));
        }
        ownsOutput = false;
        ownsInput = false;

        int fromFile = 0;
        if (inStream == null) {
            // Streams opened here are always owned, whatever keepInput says, so closeStreams
            // closes them.
            ownsInput = true;
            if (inPath.size() > 0) {
                try {
                    inStream = new FileInputStream(inPath.asString());
                    fromFile = 1;
                } catch (FileNotFoundException e) {
                    throw new CryptoException(305, StringBuilderFactory.appendError(e, new StringBuilder().append(StringTable.formatIntsAlt2(881, 31, 14))));
                }
            } else {
                // An empty inData gives an empty stream, so the first read returns -1 and the
                // digest is taken over no bytes.
                inStream = new ByteArrayInputStream(inData.toBytes());
            }
        } else {
            // For a caller's stream, keepInput alone decides whether closeStreams closes it.
            ownsInput = keepInput;
        }
        try {
            // File input uses the file length; other streams use available(), which for a
            // ByteArrayInputStream is the whole remaining size, but for other streams may be
            // smaller than the real total.
            inSize = fromFile == 1 ? Decoder.getFileLength(inPath.asString()) : inStream.available();
        } catch (Exception e) {
            // Any failure here is not an error: -1 makes reportProgress send its counts without a
            // percentage.
            inSize = -1;
        }

        if (outStream == null) {
            ownsOutput = true;
            if (outPath.size() > 0) {
                try {
                    outStream = new FileOutputStream(outPath.asString());
                } catch (FileNotFoundException e) {
                    throw new CryptoException(306, StringBuilderFactory.appendError(e, new StringBuilder().append(StringTable.formatIntsAlt2(912, 31, 0))));
                }
            } else {
                // Bytes written here become visible only when closeStreams appends them to
                // outBytes.
                outStream = new ByteArrayOutputStream();
            }
        } else {
            ownsOutput = keepOutput;
        }
    }

    /**
     * When the text starts with two alphanumeric characters, it is decoded to bytes and parsed as
     * an encoded key by the EdSigner engine; in either case the coder's current key is then copied
     * into the three queues.
     */
    public void loadProperties(String keyMaterial) {
        ByteAccumulator decoded = StringBuilderFactory.newStringWriter(keyMaterial);

        if (decoded.size() >= 2 && Decoder.isAlphanumeric(decoded.charAt(0)) && Decoder.isAlphanumeric(decoded.charAt(1))) {
            decoded.clear();
            Decoder.sendDecodedBytes(keyMaterial, decoded);
            // The coder is reset before parsing, so the parsed key replaces whatever the coder
            // held.
            coder.reset();
            EngineWrapper wrapper = coder;
            byte[] keyBytes = decoded.toBytes();
            // checkSupported is called before every cast of wrapper.engine to EdSigner in this
            // class.
            wrapper.checkSupported();
            ((EdSigner) wrapper.engine).parseEncodedKey(keyBytes);
        }

        try {
            // keeps the catch below legal for the checked exception thrown by the callee
            if (false) {
                throw (CryptoException2) null;
            }
            Payload keys = coder.getKey(true);
            // The public part goes to inputQueue only when it exists and is non-empty; otherwise
            // inputQueue is left as it was, and feedInput may fall back to inFile.
            if (keys.publicKey != null && keys.publicKey.length > 0) {
                inputQueue.payload.copyFrom(keys, true);
            }
            // outputQueue and blockQueue receive the same key with the false copy flag, whether or
            // not a public part exists.
            outputQueue.payload.copyFrom(keys, false);
            blockQueue.payload.copyFrom(keys, false);
        } catch (CryptoException2 e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Picks the key for the input side from inFile or from inputQueue, then sizes the coder in the
     * same way as feedQueue. Throws 102 when no inFile is set and inputQueue is empty.
     */
    public final void feedInput() {
        boolean hasIn = (inFile != null);
        if (!hasIn && inputQueue.isEmpty()) {
            throw new CryptoException(102, StringTable.formatIntsAlt2(636, 17, 10));
        }
        Payload keyInfo = new Payload();
        int size;
        // inputQueue wins whenever it is non-empty, even when inFile is also set.
        if (hasIn && inputQueue.isEmpty()) {
            keyInfo = loadState(inFile);
            size = keyInfo.type;
        } else {
            keyInfo.copyFrom(inputQueue.payload, true);
            size = inputQueue.getAlgorithm();
        }
        setCoderArg(size);
        try {
            coder.setKey(keyInfo);
        } catch (CryptoException2 e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Reports the coder's processing flag; execute uses it to choose between the EdSigner path and
     * the fixed-digest path for methods 3 and 4.
     */
    public boolean isFinished() {
        return coder.isProcessing();
    }

    /**
     * Returns the iteration count that feedQueue or feedInput last set from the key type.
     */
    public int getMethod() {
        return coder.getIterationCount();
    }

    public void setCoderArg(int arg) {
        coder.setIterationCount(arg);
    }

    // -- execute/verify --

    public boolean execute() {
        // In this path the whole input goes through the delegate's signature API in chunks and is
        // checked against inputBuf, which is decoded first when filtered is true; the remaining
        // steps of the method are skipped.
        if (Constants.forceProvider) {
            ModernDelegate delegate = (ModernDelegate) coder.engine;

            String algorithm = Decoder.typeName(methodId);
            byte[] chunk = new byte[262144];
            feedQueue(false);
            if (inputBuf.size() <= 0)
                throw new CryptoException(124, StringTable.formatIntsAlt2(744, 28, 79));
            if (inPath.size() <= 0 && inData.size() <= 0 && inStream == null)
                throw new CryptoException(113, StringTable.formatIntsAlt2(803, 29, 88));
            // Both checks run before openStreams, so no stream is opened for a run that cannot
            // proceed.
            openStreams();
            try {
                delegate.initSignature(algorithm, false, false, -1);
                int bytesRead;
                // The loop stops at the first read that returns 0 or -1.
                do {
                    bytesRead = inStream.read(chunk);
                    if (bytesRead > 0) {
                        delegate.updateSignature(chunk, 0, bytesRead);
                    }
                } while (bytesRead > 0);
                return filtered ?
                        delegate.verifySignature(ByteUtil.encodeWrapped(inputBuf.asString())) :
                        delegate.verifySignature(inputBuf.toBytes());
            } catch (CryptoException2 e) {
                throw new CryptoException(e);
            } catch (IOException e) {
                throw new CryptoException(104, StringTable.formatIntsAlt2(772, 31, 105) + CryptoException.messageOf(e));
            } finally {
                // Runs on success and on every exception, so owned streams are closed and
                // in-memory output is copied to outBytes either way.
                closeStreams();
            }
        }

        // Installs the key for the non-forced path and sets the iteration count that getMethod
        // reads just below.
        feedQueue(false);
        int method = getMethod();
        // For example, a key of type 4 while the coder is not processing takes this branch: the
        // whole input is read into memory and checked by EdSigner with inputBuf as the signature.
        boolean verifying = (method == 3 || method == 4) && !isFinished();
        if (verifying) {
            ByteAccumulator wrappedIn = new ByteAccumulator();
            ByteAccumulator wrappedTokens = new ByteAccumulator();
            feedQueue(false);
            if (inputBuf.size() <= 0)
                throw new CryptoException(124, StringTable.formatIntsAlt2(1025, 32, 13));
            if (filtered) {
                Decoder.sendDecodedBytes(inputBuf.asString(), wrappedTokens);
            } else {
                wrappedTokens.writePartial(inputBuf.toBytes(), inputBuf.size());
            }
            try {
                openStreams();
                // The entire input is buffered in wrappedIn, unlike the chunked paths, so memory
                // use grows with the input size.
                Decoder.copyStream(inStream, wrappedIn);
                EngineWrapper wrapper = coder;
                byte[] data = wrappedIn.toBytes();
                byte[] tokens = wrappedTokens.toBytes();
                wrapper.checkSupported();
                return ((EdSigner) wrapper.engine).verify(data, tokens);
            } catch (CryptoException2 e) {
                throw new CryptoException(e);
            } finally {
                closeStreams();
            }
        }
        // Without any input source, encodedBuf must already hold the digest to verify; otherwise
        // error 113. With a source, the digest is computed below.
        if (inPath.size() <= 0 && inData.size() <= 0 && inStream == null) {
            if (encodedBuf.size() <= 0)
                throw new CryptoException(113, StringTable.formatIntsAlt2(702, 42, 84));
        } else {
            ByteAccumulator input = encodedBuf;
            String algorithm = "";
            // With method 3 or 4 and the processing flag set, the method fixes the algorithm;
            // otherwise methodId picks one of ten names, and a methodId outside 0 to 9 leaves the
            // name empty.
            if (getMethod() == 3 && isFinished()) {
                algorithm = StringTable.formatIntsAlt2(1130, 6, 81);
            } else if (getMethod() == 4 && isFinished()) {
                algorithm = StringTable.formatIntsAlt2(1136, 8, 70);
            } else {
                switch (methodId) {
                    case 0: algorithm = StringTable.formatIntsAlt2(1144, 4, 95); break;
                    case 1: algorithm = StringTable.formatIntsAlt2(1148, 6, 71); break;
                    case 2: algorithm = StringTable.formatIntsAlt2(1154, 6, 51); break;
                    case 3: algorithm = StringTable.formatIntsAlt2(1160, 6, 27); break;
                    case 4: algorithm = StringTable.formatIntsAlt2(1166, 6, 4); break;
                    case 5: algorithm = StringTable.formatIntsAlt2(1172, 3, 93); break;
                    case 6: algorithm = StringTable.formatIntsAlt2(1175, 3, 124); break;
                    case 7: algorithm = StringTable.formatIntsAlt2(1178, 3, 108); break;
                    case 8: algorithm = StringTable.formatIntsAlt2(1181, 7, 88); break;
                    case 9: algorithm = StringTable.formatIntsAlt2(1188, 9, 6); break;
                }
            }
            byte[] chunk = new byte[262144];
            openStreams();
            try {
                // keeps the catch below legal for the checked exception thrown by the callees
                if (false) {
                    throw (CryptoException2) null;
                }
                Digest d = IntUtil.lookupKeyParams(algorithm);
                int bytesRead;
                do {
                    bytesRead = inStream.read(chunk);
                    if (bytesRead > 0) {
                        // Each chunk is fed with the final flag false, and the output collects in
                        // encodedBuf.
                        Decoder.processChunk(d, chunk, bytesRead, false, input);
                    }
                    // Called for every read, including the last one that returns 0 or -1;
                    // reportProgress ignores those values.
                    reportProgress(bytesRead);
                } while (bytesRead > 0);
                // The closing call, with no bytes and the final flag true, completes the digest in
                // encodedBuf.
                Decoder.processChunk(d, Constants.EMPTY_BYTES, 0, true, input);
            } catch (IOException e) {
                throw new CryptoException(104, StringTable.formatIntsAlt2(962, 31, 59) + CryptoException.messageOf(e));
            } catch (CryptoException2 e) {
                // A coder failure here becomes error 106 with only its message kept, unlike the
                // other paths, which wrap the exception.
                throw new CryptoException(106, CryptoException.messageOf(e));
            } finally {
                closeStreams();
            }
            if (filtered) {
                // When filtered, the digest is stored in encoded form, matching the decode step
                // that follows, which expects both buffers as encoded text.
                Decoder.writeEncodedBytes(encodedBuf.toBytes(), encodedBuf.size(), encodedBuf);
            }
        }

        // The final check runs for both the precomputed digest and the one computed above; it
        // decodes the digest and the signature when filtered, and copies them raw otherwise.
        ByteAccumulator wrappedIn = new ByteAccumulator();
        ByteAccumulator wrappedTokens = new ByteAccumulator();
        if (inputBuf.size() <= 0)
            throw new CryptoException(124, StringTable.formatIntsAlt2(993, 32, 48));
        if (filtered) {
            Decoder.sendDecodedBytes(encodedBuf.asString(), wrappedIn);
            Decoder.sendDecodedBytes(inputBuf.asString(), wrappedTokens);
        } else {
            wrappedIn.writePartial(encodedBuf.toBytes(), encodedBuf.size());
            wrappedTokens.writePartial(inputBuf.toBytes(), inputBuf.size());
        }
        try {
            return coder.verify(wrappedIn.toBytes(), wrappedTokens.toBytes());
        } catch (CryptoException2 e) {
            throw new CryptoException(e);
        }
    }

    // Named properties: bare arguments read a value, others set it.
    @Override
    public String handleArgument(ArgumentStream arg) {

        // For each named property, a bare argument returns the current value as text and an
        // argument with a value sets it and returns an empty string.
        if (arg.matchesName(StringTable.formatIntsAlt2(116, 31, 119))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(keepInput).toString();
            }
            keepInput = arg.getBoolean();
            return "";
        }

        if (arg.matchesName(StringTable.formatIntsAlt2(147, 32, 59))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(keepOutput).toString();
            }
            keepOutput = arg.getBoolean();
            return "";
        }

        // Read-only: a method value with no label, such as 11, returns an empty string.
        if (arg.bare && arg.matchesName(StringTable.formatIntsAlt2(179, 5, 69))) {
            StringBuilder out = StringBuilderFactory.newBuilder("");
            String label = "";
            switch (getMethod()) {
                case 0: label = METHOD_LABEL_0; break;
                case 1: label = METHOD_LABEL_1; break;
                case 2: label = METHOD_LABEL_2; break;
                case 3: case 5: label = METHOD_LABEL_3; break;
                case 4: case 6: label = METHOD_LABEL_4; break;
                case 10: label = METHOD_LABEL_10; break;
                case 9: label = METHOD_LABEL_9; break;
                case 8: label = METHOD_LABEL_8; break;
                case 7: label = METHOD_LABEL_7; break;
            }
            return out.append(label).toString();
        }

        if (arg.bare && arg.matchesName(StringTable.formatIntsAlt2(184, 7, 24))) {
            StringBuilder out = StringBuilderFactory.newBuilder("");
            // Size in bits is the type size times 8, but method 2 is always reported as 521,
            // whatever typeSize returns.
            int bits = Payload.typeSize(getMethod()) * 8;
            if (getMethod() == 2) {
                bits = 521;
            }
            return out.append(bits).toString();
        }

        // properties stored as plain text
        ByteAccumulator textTarget = null;
        // properties stored through readInto
        ByteAccumulator prelude = null;

        // Text properties are stored as given with setText; the properties assigned to prelude go
        // through readInto, which decodes values that start with two alphanumeric characters.
        if (arg.matchesName(StringTable.formatIntsAlt2(191, 13, 25))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(sourceBuf.asString()).toString();
            }
            textTarget = sourceBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(204, 12, 100))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(targetBuf.asString()).toString();
            }
            textTarget = targetBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(216, 8, 97))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(keyBuf.asString()).toString();
            }
            textTarget = keyBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(224, 7, 14))) {
            // Reading dictBuf returns its bytes in encoded form, not the raw stored bytes; two
            // property names both write to dictBuf.
            if (arg.bare) {
                StringBuilder out = StringBuilderFactory.newBuilder("");
                ByteAccumulator decodeAccum = new ByteAccumulator();
                Decoder.writeEncodedBytes(dictBuf.toBytes(), dictBuf.size(), decodeAccum);
                return out.append(decodeAccum.asString()).toString();
            }
            prelude = dictBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(231, 7, 103)) && !arg.bare) {
            prelude = paramBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(238, 7, 4)) && !arg.bare) {
            prelude = dictBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(245, 11, 8))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(getResult(false, false)).toString();
            }
            // Both key properties set the key through loadProperties; they differ only in the full
            // flag passed to getResult when read.
            loadProperties(arg.value);
            return "";
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(256, 10, 13))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(getResult(false, true)).toString();
            }
            loadProperties(arg.value);
            return "";
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(266, 19, 32))) {
            if (arg.bare) {
                return super.handleArgument(arg);
            }
            // The value is only compared here; the base class stores it when super.handleArgument
            // runs on the line below.
            boolean required = arg.getBoolean();
            // A change is applied only when the requested value differs from forceProvider. In that
            // case the coder is rebuilt, and its earlier key and settings are lost.
            if (Constants.forceProvider != required) {
                super.handleArgument(arg);
                coder = new EngineWrapper(IntUtil.getEngineByName(StringTable.formatIntsAlt2(285, 5, 0)));
                // This runs after super.handleArgument, so the mode read here is the updated one.
                setMode(Constants.forceProvider || (flags & 1) == 0);
            }
            return "";
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(290, 17, 82)) && !arg.bare) {
            prelude = matchBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(307, 16, 54)) && !arg.bare) {
            prelude = lengthBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(323, 16, 87)) && !arg.bare) {
            prelude = distBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(339, 17, 71)) && !arg.bare) {
            prelude = literalBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(356, 18, 21)) && !arg.bare) {
            prelude = posBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(374, 19, 61))) {
            if (arg.bare) {
                return stateBuf.asString();
            }
            textTarget = stateBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(393, 22, 94))) {
            // Reading returns bit 0 of the base flags; writing first sets the coder mode to the
            // inverse of the value and then lets the base class handle the same argument.
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(flags & 1).toString();
            }
            setMode(!arg.getBoolean());
            super.handleArgument(arg);
            return "";
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(415, 20, 106))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(level).toString();
            }
            // Stored as given, with no range check.
            level = arg.getInt();
            return "";
        }
        else if (!arg.bare && arg.matchesName(StringTable.formatIntsAlt2(435, 15, 75))) {
            prelude = tailBuf;
        }
        else if (!arg.bare && arg.matchesName(StringTable.formatIntsAlt2(450, 16, 1))) {
            prelude = flagBuf;
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(466, 19, 38))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(coder.isReady()).toString();
            }
            boolean flag = arg.getBoolean();
            coder.setReady(flag);
            return "";
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(485, 17, 49))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(bufferSize).toString();
            }
            bufferSize = arg.getInt();
            return "";
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(502, 11, 121))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(passCount).toString();
            }
            passCount = arg.getInt();
            return "";
        }
        else if (!arg.bare && arg.matchesName(StringTable.formatIntsAlt2(513, 12, 115))) {
            // The value goes through readInto, so text starting with two alphanumeric characters
            // becomes decoded bytes, which are set as the EdSigner context. Rebuilding the coder
            // through the provider property drops this context.
            String value = arg.value;
            ByteAccumulator contents = new ByteAccumulator();
            readInto(value, contents);
            EngineWrapper wrapper = coder;
            byte[] bytes = contents.toBytes();
            wrapper.checkSupported();
            ((EdSigner) wrapper.engine).context = bytes;
            return "";
        }
        else if (arg.matchesName(StringTable.formatIntsAlt2(525, 24, 37))) {
            if (arg.bare) {
                return StringBuilderFactory.newBuilder("").append(finishing).toString();
            }
            finishing = arg.getBoolean();
            return "";
        }
        else {
            return super.handleArgument(arg);
        }

        // Only branches that set textTarget or prelude fall through to here, and each sets exactly
        // one of them.
        if (textTarget != null) {
            textTarget.setText(arg.value);
        } else {
            readInto(arg.value, prelude);
        }
        return "";
    }

    public String getResult(boolean wantPub, boolean full) {
        ByteAccumulator out = resultBuf;
        EngineWrapper wrapper = coder;
        // The engine must be an EdSigner, so checkSupported runs before the cast.
        wrapper.checkSupported();
        EdSigner signer = (EdSigner) wrapper.engine;
        // Throws error 702 unless wantPub is true and the key state has no private part.
        if (!wantPub || signer.keyState.hasPrivate()) {
            byte[] encoded = signer.keyState.encodedA;
            throw new CryptoException(702, StringDecoder.decodeFromInts(908, 16, 41));
        }
        out.append(EdSigner.EMPTY_BYTES);
        Decoder.writeEncodedBytes(out.toBytes(), out.size(), out);
        return out.asString();
    }

    /**
     * Events are forwarded only when a listener was set in the constructor; otherwise they are
     * dropped.
     */
    @Override
    public void onEvent(int ev, String msg) {
        if (listener != null) {
            listener.onEvent(ev, msg);
        }
    }

    public void reportProgress(long bytesDelta) {
        // Non-positive deltas, such as the -1 from the read at end of stream, change nothing and
        // send no event.
        if (bytesDelta <= 0) return;
        processed += bytesDelta;
        int pct = -1;
        if (inSize > 0) {
            // For example, with inSize 1000, processed 300 gives 30; if processed then reaches
            // 1100, the result of 110 is clamped to 100, which covers a stream whose available()
            // undercounted.
            pct = (int) ((100 * processed) / inSize);
            if (pct > 100) pct = 100;
        }
        if (listener != null) {
            listener.onCount(processed, pct);
        }
    }

    /// Stores `path` as text; when it starts with two alphanumeric
    /// characters the decoded bytes are stored instead.
    public final void readInto(String path, ByteAccumulator output) {
        // For example, text such as "/tmp/key" is kept as is because its first character does not
        // pass Decoder.isAlphanumeric, while a value whose first two characters both pass is
        // cleared and replaced by its decoded bytes.
        output.setText(path);
        if (output.size() >= 2 && Decoder.isAlphanumeric(output.charAt(0)) && Decoder.isAlphanumeric(output.charAt(1))) {
            output.clear();
            Decoder.sendDecodedBytes(path, output);
        }
    }
}
