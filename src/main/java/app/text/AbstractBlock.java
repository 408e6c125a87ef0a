/*
 * Collects the fields of a text block in byte accumulators and renders them as one object through
 * JsonWriter. Each add method appends to its accumulator, so repeated calls concatenate rather
 * than replace. toString and writeTo give rawOutput priority: once it holds bytes, every other
 * field is ignored. Otherwise toString lists the entries from buildEntries first, then each
 * non-empty fixed field in a fixed order, then the caller's own entries. clearAll empties the
 * fields and is run by the constructor.
 */
package app.text;

import java.util.Vector;

/** Block of named text and byte fields, rendered as text by toString */
public abstract class AbstractBlock extends CryptoBase {
    public ByteAccumulator subject = new ByteAccumulator();
    public ByteAccumulator organization = new ByteAccumulator();
    public ByteAccumulator issuer = new ByteAccumulator();
    public ByteAccumulator comment = new ByteAccumulator();
    public ByteAccumulator contact = new ByteAccumulator();
    public ByteAccumulator algorithm = new ByteAccumulator();
    public ByteAccumulator notes = new ByteAccumulator();
    public ByteAccumulator keywords = new ByteAccumulator();
    public ByteAccumulator serialNumber = new ByteAccumulator();
    public ByteAccumulator validity = new ByteAccumulator();
    public ByteAccumulator signature = new ByteAccumulator();
    public ByteAccumulator rawBytes = new ByteAccumulator();
    public ByteAccumulator rawOutput = new ByteAccumulator();
    /**
     * Raw Vector holding KeyValuePair items added by addEntry(String, String, int); toString casts
     * each item back to KeyValuePair, so any other type stored here fails there.
     */
    public Vector entries = new Vector<KeyValuePair>();
    /**
     * Names that hasRequiredNames expects to find among presentNames; clearAll empties both lists.
     */
    public ObjectList requiredNames = new ObjectList();
    public ObjectList presentNames = new ObjectList();
    public ObjectList scratch = new ObjectList();
    /**
     * Holds the DnNode items from addMessage; clearAll does not empty this list, and toString does
     * not read it.
     */
    public Vector messages = new Vector<DnNode>();
    public DnNode cachedMessage = null;

    public AbstractBlock() {
        // clearAll is final, so this call made during construction cannot reach a subclass
        // override.
        clearAll();
    }

    /** Helper to build the entry list */
    public static void addEntry(Vector<KeyValuePair> list, String name, String value, int type) {
        // Converts name and value to bytes with getBytesDefault and stores them, with the mode, in
        // a new pair appended to the end of list, so insertion order is output order.
        KeyValuePair entry = new KeyValuePair();
        entry.key.write(ByteUtil.getBytesDefault(name));
        entry.value.write(ByteUtil.getBytesDefault(value));
        entry.mode = type;
        list.add(entry);
    }

    @Override
    public String toString() {
        ByteAccumulator buf = new ByteAccumulator();
        // Raw output overrides everything: its text goes through writeStringBytes, and no other
        // field or entry is used.
        if (rawOutput.size() > 0) {
            Decoder.writeStringBytes(rawOutput.asString(), buf);
            return buf.asString();
        }

        // Build the entry list
        java.util.Vector<KeyValuePair> entries = new java.util.Vector<>();
        // This local list shadows the entries field; buildEntries fills it first, so the
        // subclass's pairs come before the fixed fields.
        buildEntries(entries);

        // Each fixed field is added only when it holds bytes, in this order; organization and
        // notes pass mode 1 and the others pass mode 2.
        if (algorithm.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(24, 3, 103), algorithm.asString(), 2);
        }
        if (subject.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(27, 3, 28), subject.asString(), 2);
        }
        if (organization.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(30, 4, 72), organization.asString(), 1);
        }
        if (contact.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(34, 3, 97), contact.asString(), 2);
        }
        if (comment.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(37, 3, 75), comment.asString(), 2);
        }
        if (issuer.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(40, 3, 65), issuer.asString(), 2);
        }
        if (validity.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(43, 3, 69), validity.asString(), 2);
        }
        if (keywords.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(46, 3, 88), keywords.asString(), 2);
        }
        if (serialNumber.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(49, 8, 54), serialNumber.asString(), 2);
        }
        if (notes.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(57, 3, 60), notes.asString(), 1);
        }
        if (signature.size() > 0) {
            ByteAccumulator sigBuf = new ByteAccumulator();
            // Signature bytes are binary, so encodeBytesFlat turns them into text before they are
            // stored; this entry has an empty name.
            Decoder.encodeBytesFlat(signature.toBytes(), 0, signature.size(), sigBuf);
            addEntry(entries, "", sigBuf.asString(), 2);
        }
        if (rawBytes.size() > 0) {
            ByteAccumulator bytesBuf = new ByteAccumulator();
            Decoder.encodeBytesFlat(rawBytes.toBytes(), 0, rawBytes.size(), bytesBuf);
            addEntry(entries, StringDecoder.decodeName(60, 3, 25), bytesBuf.asString(), 2);
        }

        // Append user entries
        for (int i = 0; i < this.entries.size(); i++) {
            // Entries added through addEntry(String, String, int) go last, after all fixed fields,
            // each keeping its own mode.
            KeyValuePair entry = (KeyValuePair) this.entries.get(i);
            addEntry(entries, entry.key.asString(), entry.value.asString(), entry.mode);
        }

        // Serialize via JsonWriter
        JsonWriter writer = new JsonWriter(this, this);
        // Each pair becomes one named value inside a single object, and writeEndObject runs after
        // the loop to close it.
        writer.writeStartObject();
        for (int i = 0; i < entries.size(); i++) {
            KeyValuePair entry = (KeyValuePair) entries.get(i);
            writer.writeNamedValue(entry.key.asString(), entry.value.asString(), entry.mode);
        }
        writer.writeEndObject();
        // The writer's buffered text goes into buf as bytes and is returned as a String.
        buf.write(ByteUtil.getBytesDefault(writer.getBufferedOutput()));
        return buf.asString();
    }

    public String getContact() {
        return contact.asString();
    }

    public void addSubject(String value) {
        subject.write(ByteUtil.getBytesDefault(value));
    }

    public abstract void buildEntries(Vector<KeyValuePair> out);

    public void addRawBytes(byte[] data) {
        rawBytes.write(data);
    }

    public void addComment(String value) {
        comment.write(ByteUtil.getBytesDefault(value));
    }

    public void addKeyword(String value) {
        keywords.write(ByteUtil.getBytesDefault(value));
    }

    public void addContact(String value) {
        contact.write(ByteUtil.getBytesDefault(value));
    }

    public void addIssuer(String value) {
        issuer.write(ByteUtil.getBytesDefault(value));
    }

    /** True when every required name is among the present names. */
    public boolean hasRequiredNames() {
        // An empty requiredNames list counts as satisfied. Otherwise each required item is looked
        // up with indexOf, which compares by equals, and the first miss returns false.
        if (requiredNames.size() > 0) {
            for (int i = 0; i < requiredNames.size(); i++) {
                if (presentNames.items.indexOf(requiredNames.getItem(i)) < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public void addRawOutput(String value) {
        rawOutput.write(ByteUtil.getBytesDefault(value));
    }

    public void addNotes(String value) {
        notes.write(ByteUtil.getBytesDefault(value));
    }

    public void addValidity(String value) {
        validity.write(ByteUtil.getBytesDefault(value));
    }

    public void addSerialNumber(String value) {
        serialNumber.write(ByteUtil.getBytesDefault(value));
    }

    /** Clear all fields to their default state */
    public final void clearAll() {
        subject.clear();
        organization.clear();
        issuer.clear();
        comment.clear();
        contact.clear();
        algorithm.clear();
        notes.clear();
        keywords.clear();
        serialNumber.clear();
        validity.clear();
        signature.clear();
        rawBytes.clear();
        rawOutput.clear();
        // The entries field, scratch and both name lists are emptied here, but messages keeps its
        // nodes.
        entries.clear();
        scratch.clear();
        requiredNames.clear();
        presentNames.clear();
        cachedMessage = null;
    }

    public void addOrganization(String value) {
        organization.write(ByteUtil.getBytesDefault(value));
    }

    public void addAlgorithm(String value) {
        algorithm.write(ByteUtil.getBytesDefault(value));
    }

    public void addMessage(String value) {
        // Each message becomes a new DnNode appended to messages.
        DnNode node = new DnNode(9, value, "", "*");
        messages.add(node);
    }

    public void addEntry(String key, String value, int type) {
        // Appends to this block's own entries field, which toString emits after all fixed fields.
        addEntry(entries, key, value, type);
    }

    public final void encodeString(String text, ByteAccumulator out) {
        ByteAccumulator decoded = new ByteAccumulator();
        // out is cleared first, so it ends up holding only the result for text: sendDecodedBytes
        // decodes the text into bytes, and encodeBytesFlat encodes those bytes.
        out.clear();
        Decoder.sendDecodedBytes(text, decoded);
        Decoder.encodeBytesFlat(decoded.toBytes(), 0, decoded.size(), out);
    }

    public void writeTo(ByteAccumulator output) {
        if (rawOutput.size() > 0) {
            // Raw output is written without going through toString, with its accumulated byte
            // count as the length.
            output.writePartial(ByteUtil.getBytesDefault(rawOutput.asString()), rawOutput.size());
        } else {
            // Otherwise the rendered text is converted to bytes and encoded into output with
            // encodeBytesFlat.
            String text = toString();
            byte[] data = ByteUtil.getBytesDefault(text);
            Decoder.encodeBytesFlat(data, 0, data.length, output);
        }
    }

    public void addSignature(byte[] data) {
        signature.write(data);
    }
}
