/*
 * Holds one set of key parameters: a text key, IV, data, signature, counter and an elliptic-curve
 * key held in a ByteQueue. It also carries two small enums, state and mode. state picks an
 * algorithm name and belongs to one of several range groups tested by the is...State predicates;
 * mode picks a mode name and a default block size. buildEntries turns whichever fields are set
 * into named entries. writeKeyBlob and readKeyBlob convert the EC key to and from a JSON object
 * with x, y and d members, and packKeyParams parses such JSON from text.
 */
package app.text;

import java.util.Vector;

public class KeyParams extends AbstractBlock {

    /**
     * Names indexed by state 0 to 16 through getAlgorithmName; each is built once at class load
     * from a MessageTable segment.
     */
    public static final String ALGO_NAME_0 = MessageTable.formatInts1(0, 6, 116);
    public static final String ALGO_NAME_1 = MessageTable.formatInts1(6, 8, 71);
    public static final String ALGO_NAME_2 = MessageTable.formatInts1(14, 12, 49);
    public static final String ALGO_NAME_3 = MessageTable.formatInts1(26, 6, 16);
    public static final String ALGO_NAME_4 = MessageTable.formatInts1(32, 6, 26);
    public static final String ALGO_NAME_5 = MessageTable.formatInts1(38, 6, 2);
    public static final String ALGO_NAME_6 = MessageTable.formatInts1(44, 3, 101);
    public static final String ALGO_NAME_7 = MessageTable.formatInts1(47, 7, 82);
    public static final String ALGO_NAME_8 = MessageTable.formatInts1(54, 14, 113);
    public static final String ALGO_NAME_9 = MessageTable.formatInts1(68, 14, 83);
    public static final String ALGO_NAME_10 = MessageTable.formatInts1(82, 14, 112);
    public static final String ALGO_NAME_11 = MessageTable.formatInts1(96, 9, 8);
    public static final String ALGO_NAME_12 = MessageTable.formatInts1(105, 9, 115);
    public static final String ALGO_NAME_13 = MessageTable.formatInts1(114, 9, 94);
    public static final String ALGO_NAME_14 = MessageTable.formatInts1(123, 18, 62);
    public static final String ALGO_NAME_15 = MessageTable.formatInts1(141, 18, 5);
    public static final String ALGO_NAME_16 = MessageTable.formatInts1(159, 18, 81);
    /**
     * Names indexed by mode 0 to 5 through getModeName.
     */
    public static final String MODE_NAME_0 = MessageTable.formatInts1(177, 13, 9);
    public static final String MODE_NAME_1 = MessageTable.formatInts1(190, 13, 88);
    public static final String MODE_NAME_2 = MessageTable.formatInts1(203, 13, 39);
    public static final String MODE_NAME_3 = MessageTable.formatInts1(216, 7, 37);
    public static final String MODE_NAME_4 = MessageTable.formatInts1(223, 7, 8);
    public static final String MODE_NAME_5 = MessageTable.formatInts1(230, 7, 51);

    public ByteAccumulator key;
    public ByteAccumulator iv;
    public ByteAccumulator data;
    public ByteQueue publicKey;
    /**
     * When positive, this overrides the mode-derived size in blockSize; reset sets it back to
     * zero.
     */
    public int cachedBlockSize;
    public ByteAccumulator signature2;
    public int mode;
    /**
     * Selects the algorithm name; ranges 0–2, 3–5, 6, 7–10, 11–13 and 14–16 each answer one of the
     * is...State predicates.
     */
    public int state;
    public int counter;

    /**
     * The accumulators must exist before reset runs, because reset clears each of them.
     */
    public KeyParams() {
        key = new ByteAccumulator();
        iv = new ByteAccumulator();
        data = new ByteAccumulator();
        publicKey = new ByteQueue();
        signature2 = new ByteAccumulator();
        reset();
    }

    /**
     * Stores text as it is, unless it starts with either of two five-character prefixes. In that
     * case the prefix is dropped and the remainder is decoded through Decoder.writeStringBytes,
     * replacing out's content with the decoded bytes.
     */
    public static void writeField(String text, ByteAccumulator out) {
        out.setText(text);
        if (out.asString().startsWith(MessageTable.formatInts1(345, 5, 121)) || out.asString().startsWith(MessageTable.formatInts1(350, 5, 54))) {
            ByteAccumulator rest = new ByteAccumulator();
            // substring(5) removes exactly the five-character prefix matched above.
            rest.setText(out.asString().substring(5));
            out.clear();
            Decoder.writeStringBytes(rest.asString(), out);
        }

    }

    /**
     * Sets up a JsonWriter with the given text as pending input and no root wrapper, reads it, and
     * sets the root path to "$" so readKeyBlob's member paths resolve from the top object.
     */
    public static void packKeyParams(String text, ByteQueue target) {
        JsonWriter writer = new JsonWriter(null, new Object());
        writer.setIndentLevel(3);
        writer.pendingName = text;
        writer.setOmitRoot(true);
        writer.readFromInput();
        writer.state.path.setRoot("$");
        readKeyBlob(writer, target);
    }

    /**
     * Walks members of the reader's current object one path at a time, filling target's algorithm
     * and x, y and d payload fields. It stops when a path is missing, or when the first checked
     * member holds something other than "EC". Names it does not recognise are skipped.
     */
    public static void readKeyBlob(JsonWriter reader, ByteQueue target) {
        ByteAccumulator savedName = new ByteAccumulator();
        // The reader's current output name is saved here and restored at the end, so the reader is
        // left where the caller had it.
        savedName.setText(reader.getOutput());
        ByteAccumulator decoded = new ByteAccumulator();
        ByteAccumulator path = new ByteAccumulator();
        ByteAccumulator name = new ByteAccumulator();
        ByteAccumulator value = new ByteAccumulator();
        // index is incremented before it is used, so the second path built carries 2; the first
        // member comes from the fixed starting path.
        int index = 1;
        path.setText(MessageTable.formatInts1(308, 3, 25));
        boolean found = reader.hasName(path.asString());

        for(; found; found = reader.hasName(path.asString())) {
            ++index;
            name.setText(reader.getText());
            value.setText(reader.getOutputString());
            if (name.equals(MessageTable.formatInts1(311, 3, 89))) {
                if (!value.equals("EC")) {
                    break;
                }
            } else if (name.equals(MessageTable.formatInts1(314, 3, 74))) {
                // Four recognised labels map to algorithm ids 0, 1, 2 and 10, the same ids
                // writeKeyBlob accepts. An unrecognised label leaves target's algorithm unchanged.
                if (value.equals(MessageTable.formatInts1(317, 5, 79))) {
                    target.setAlgorithm(0);
                } else if (value.equals(MessageTable.formatInts1(322, 5, 49))) {
                    target.setAlgorithm(1);
                } else if (value.equals(MessageTable.formatInts1(327, 5, 120))) {
                    target.setAlgorithm(2);
                } else if (value.equals(MessageTable.formatInts1(332, 9, 44))) {
                    target.setAlgorithm(10);
                }
            } else if (name.equals("x")) {
                decoded.clear();
                Decoder.writeStringBytes(value.asString(), decoded);
                byte[] xBytes = decoded.toBytes();
                int xLength = decoded.size();
                // Only size() bytes are copied, so the stored array matches the decoded length
                // exactly.
                target.payload.encodedA = ByteUtil.subArray(xBytes, 0, xLength);
            } else if (name.equals("y")) {
                decoded.clear();
                Decoder.writeStringBytes(value.asString(), decoded);
                byte[] yBytes = decoded.toBytes();
                int yLength = decoded.size();
                target.payload.encodedB = ByteUtil.subArray(yBytes, 0, yLength);
            } else if (name.equals("d")) {
                decoded.clear();
                Decoder.writeStringBytes(value.asString(), decoded);
                byte[] dBytes = decoded.toBytes();
                int dLength = decoded.size();
                target.payload.publicKey = ByteUtil.subArray(dBytes, 0, dLength);
            }

            // The next path is the MessageTable prefix followed by the index and a closing
            // bracket.
            path.setText(MessageTable.formatInts1(341, 4, 16));
            path.appendText(String.valueOf(index));
            path.appendText("]");
        }

        reader.setName(savedName.asString());
        value.clear();
        decoded.clear();
    }

    /**
     * Builds a JSON object holding the "EC" marker, the algorithm label, then x and y, plus d
     * under the hasPrivateD check, and appends its text to out.
     */
    public static void writeKeyBlob(ByteQueue source, ByteAccumulator out) {
        int algorithm = source.getAlgorithm();
        short start;
        short length;
        short seed;
        if (algorithm == 0) {
            start = 261;
            length = 5;
            seed = 110;
        } else if (algorithm == 1) {
            start = 266;
            length = 5;
            seed = 73;
        } else if (algorithm == 2) {
            start = 271;
            length = 5;
            seed = 28;
        } else {
            // Only ids 0, 1, 2 and 10 have labels; any other id throws CryptoException 101 before
            // anything is written.
            if (algorithm != 10) {
                throw new CryptoException(101, MessageTable.formatInts1(285, 17, 105));
            }

            start = 276;
            length = 9;
            seed = 59;
        }

        String algorithmLabel = MessageTable.formatInts1(start, length, seed);
        JsonWriter writer = new JsonWriter(null, new Object());
        writer.writeStartObject();
        writer.writeNamedValue(MessageTable.formatInts1(302, 3, 114), "EC", 2);
        writer.writeNamedValue(MessageTable.formatInts1(305, 3, 80), algorithmLabel, 2);
        ByteAccumulator buffer = new ByteAccumulator();
        // A null coordinate array becomes empty, so a key without that value is still written, as
        // an empty encoded string.
        byte[] xBytes = ByteUtil.nullToEmptyBytes(source.payload.encodedA);
        Decoder.encodeBytesFlat(xBytes, 0, xBytes.length, buffer);
        String xText = buffer.asString();
        writer.writeToken("x", 4);
        writer.writeTyped(xText, 2);
        byte[] yBytes = ByteUtil.nullToEmptyBytes(source.payload.encodedB);
        buffer.clear();
        Decoder.encodeBytesFlat(yBytes, 0, yBytes.length, buffer);
        String yText = buffer.asString();
        writer.writeToken("y", 4);
        writer.writeTyped(yText, 2);
        // d comes from payload.publicKey and is written only when hasPrivateD() returns false.
        if (!source.hasPrivateD()) {
            byte[] dBytes = ByteUtil.nullToEmptyBytes(source.payload.publicKey);
            buffer.clear();
            Decoder.encodeBytesFlat(dBytes, 0, dBytes.length, buffer);
            String dText = buffer.asString();
            writer.writeToken("d", 4);
            writer.writeTyped(dText, 2);
        }

        writer.writeEndObject();
        // The JSON is appended, so callers that need only the blob must clear out first, as
        // buildEntries does.
        out.appendText(writer.getBufferedOutput());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isStateInit() {
        int current = this.state;
        return current == 0 || current == 1 || current == 2;
    }

    public void setCounter(int value) {
        this.counter = value;
    }

    /**
     * clearAll from the superclass runs first, then every field goes back to empty or zero; mode 0
     * and state 0 are both valid named values, not "unset".
     */
    public void reset() {
        this.clearAll();
        this.key.clear();
        this.iv.clear();
        this.data.clear();
        this.publicKey.clear();
        this.signature2.clear();
        this.counter = 0;
        this.state = 0;
        this.mode = 0;
        this.cachedBlockSize = 0;
    }

    public boolean isHeaderState() {
        return this.state == 6;
    }

    /**
     * Mode 1 gives 48, 2 gives 64, 4 gives 24, 0 and 5 give 32, and 3 or any other mode gives 16.
     * For example, mode 4 with cachedBlockSize 0 returns 24.
     */
    public int blockSize() {
        int cached = this.cachedBlockSize;
        int size;
        if (cached > 0) {
            size = cached;
        } else {
            int currentMode = this.mode;
            size = 16;
            if (currentMode == 1) {
                size = 48;
            } else if (currentMode == 2) {
                size = 64;
            } else if (currentMode == 4) {
                size = 24;
            } else if (currentMode == 0 || currentMode == 5) {
                size = 32;
            }
        }

        return size;
    }

    /**
     * Modes 3 to 5 count as stream; isSymmetricMode covers 0 to 2, so each valid mode falls into
     * exactly one of the two groups.
     */
    public boolean isStreamMode() {
        int current = this.mode;
        return current == 3 || current == 4 || current == 5;
    }

    public String getKeyString() {
        return this.key.asString();
    }

    public void appendData(byte[] bytes) {
        this.data.append(bytes);
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * States outside 0 to 16 give an empty string, which buildEntries still emits.
     */
    public String getAlgorithmName() {
        String name;
        switch(this.state) {
            case 0:
                name = ALGO_NAME_0;
                break;
            case 1:
                name = ALGO_NAME_1;
                break;
            case 2:
                name = ALGO_NAME_2;
                break;
            case 3:
                name = ALGO_NAME_3;
                break;
            case 4:
                name = ALGO_NAME_4;
                break;
            case 5:
                name = ALGO_NAME_5;
                break;
            case 6:
                name = ALGO_NAME_6;
                break;
            case 7:
                name = ALGO_NAME_7;
                break;
            case 8:
                name = ALGO_NAME_8;
                break;
            case 9:
                name = ALGO_NAME_9;
                break;
            case 10:
                name = ALGO_NAME_10;
                break;
            case 11:
                name = ALGO_NAME_11;
                break;
            case 12:
                name = ALGO_NAME_12;
                break;
            case 13:
                name = ALGO_NAME_13;
                break;
            case 14:
                name = ALGO_NAME_14;
                break;
            case 15:
                name = ALGO_NAME_15;
                break;
            case 16:
                name = ALGO_NAME_16;
                break;
            default:
                name = "";
        }

        return name;
    }

    public boolean isSymmetricMode() {
        int current = this.mode;
        return current == 0 || current == 1 || current == 2;
    }

    public boolean isSpecialState() {
        int current = this.state;
        return current == 11 || current == 12 || current == 13;
    }

    /**
     * Bytes are appended to any earlier signature rather than replacing it, as appendData does for
     * data.
     */
    public void setSignature(byte[] bytes) {
        this.signature2.append(bytes);
    }

    public String getModeName() {
        String name;
        switch(this.mode) {
            case 0:
                name = MODE_NAME_0;
                break;
            case 1:
                name = MODE_NAME_1;
                break;
            case 2:
                name = MODE_NAME_2;
                break;
            case 3:
                name = MODE_NAME_3;
                break;
            case 4:
                name = MODE_NAME_4;
                break;
            case 5:
                name = MODE_NAME_5;
                break;
            default:
                name = "";
        }

        return name;
    }

    public boolean isFinalState() {
        int current = this.state;
        return current == 14 || current == 15 || current == 16;
    }

    public boolean isAuthState() {
        int current = this.state;
        return current == 7 || current == 8 || current == 9 || current == 10;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    /**
     * Adds entries in a fixed order: the algorithm name always, then mode, key, public key, IV,
     * data, counter and signature, each only when present. One scratch buffer is reused and
     * cleared before each field.
     */
    @Override
    public void buildEntries(Vector entries) {
        ByteAccumulator buffer = new ByteAccumulator();
        AbstractBlock.addEntry(entries, MessageTable.formatInts1(237, 3, 106), this.getAlgorithmName(), 2);
        String modeName = this.getModeName();
        if (!ByteUtil.isNullOrEmpty(modeName)) {
            AbstractBlock.addEntry(entries, MessageTable.formatInts1(240, 3, 57), modeName, 2);
        }

        if (this.key.size() > 0) {
            AbstractBlock.addEntry(entries, MessageTable.formatInts1(243, 3, 102), this.key.asString(), 2);
        }

        if (!this.publicKey.isEmpty()) {
            buffer.clear();
            writeKeyBlob(this.publicKey, buffer);
            // The public key goes in as JSON text with entry type 0, while binary fields are
            // encoded with encodeBytesFlat and use type 2.
            AbstractBlock.addEntry(entries, MessageTable.formatInts1(246, 3, 58), buffer.asString(), 0);
        }

        if (this.iv.size() > 0) {
            buffer.clear();
            Decoder.encodeBytesFlat(this.iv.toBytes(), 0, this.iv.size(), buffer);
            AbstractBlock.addEntry(entries, MessageTable.formatInts1(249, 3, 90), buffer.asString(), 2);
        }

        if (this.data.size() > 0) {
            buffer.clear();
            Decoder.encodeBytesFlat(this.data.toBytes(), 0, this.data.size(), buffer);
            AbstractBlock.addEntry(entries, MessageTable.formatInts1(252, 3, 41), buffer.asString(), 2);
        }

        // Only a positive counter is emitted, as decimal text with type 3; zero and negative
        // values are left out.
        if (this.counter > 0) {
            buffer.clear();
            buffer.appendText(String.valueOf(this.counter));
            AbstractBlock.addEntry(entries, MessageTable.formatInts1(255, 3, 62), buffer.asString(), 3);
        }

        if (this.signature2.size() > 0) {
            buffer.clear();
            Decoder.encodeBytesFlat(this.signature2.toBytes(), 0, this.signature2.size(), buffer);
            AbstractBlock.addEntry(entries, MessageTable.formatInts1(258, 3, 114), buffer.asString(), 2);
        }

    }

    public void setKey(String text) {
        key.setText(text);
    }

    public boolean isIvState() {
        int current = this.state;
        return current == 3 || current == 4 || current == 5;
    }
}
