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
    public Vector entries = new Vector<DualKeyState>();
    public ObjectList requiredNames = new ObjectList();
    public ObjectList presentNames = new ObjectList();
    public ObjectList scratch = new ObjectList();
    public Vector messages = new Vector<DnNode>();
    public DnNode cachedMessage = null;

    public AbstractBlock() {
        clearAll();
    }

    /** Helper to build the entry list */
    public static void addEntry(Vector<DualKeyState> list, String name, String value, int type) {
        DualKeyState entry = new DualKeyState();
        entry.leftKey.appendString(name);
        entry.rightKey.appendString(value);
        entry.mode = type;
        list.add(entry);
    }

    @Override
    public String toString() {
        ByteAccumulator buf = new ByteAccumulator();
        if (rawOutput.size() > 0) {
            Decoder.encodeBytesTo(rawOutput.toText(), buf);
            return buf.toText();
        }

        // Build the entry list
        java.util.Vector<DualKeyState> entries = new java.util.Vector<>();
        buildEntries(entries);

        if (algorithm.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(24, 3, 103), algorithm.toText(), 2);
        }
        if (subject.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(27, 3, 28), subject.toText(), 2);
        }
        if (organization.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(30, 4, 72), organization.toText(), 1);
        }
        if (contact.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(34, 3, 97), contact.toText(), 2);
        }
        if (comment.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(37, 3, 75), comment.toText(), 2);
        }
        if (issuer.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(40, 3, 65), issuer.toText(), 2);
        }
        if (validity.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(43, 3, 69), validity.toText(), 2);
        }
        if (keywords.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(46, 3, 88), keywords.toText(), 2);
        }
        if (serialNumber.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(49, 8, 54), serialNumber.toText(), 2);
        }
        if (notes.size() > 0) {
            addEntry(entries, StringDecoder.decodeName(57, 3, 60), notes.toText(), 1);
        }
        if (signature.size() > 0) {
            ByteAccumulator sigBuf = new ByteAccumulator();
            Decoder.encodeBytesFlat(signature.toByteArray(), 0, signature.size(), sigBuf);
            addEntry(entries, "", sigBuf.toText(), 2);
        }
        if (rawBytes.size() > 0) {
            ByteAccumulator bytesBuf = new ByteAccumulator();
            Decoder.encodeBytesFlat(rawBytes.toByteArray(), 0, rawBytes.size(), bytesBuf);
            addEntry(entries, StringDecoder.decodeName(60, 3, 25), bytesBuf.toText(), 2);
        }

        // Append user entries
        for (int i = 0; i < this.entries.size(); i++) {
            DualKeyState entry = (DualKeyState) this.entries.get(i);
            addEntry(entries, entry.leftKey.toText(), entry.rightKey.toText(), entry.mode);
        }

        // Serialize via JsonWriter
        JsonWriter writer = new JsonWriter(this, this);
        writer.writeStartObject();
        for (int i = 0; i < entries.size(); i++) {
            DualKeyState entry = (DualKeyState) entries.get(i);
            writer.writeNamedValue(entry.leftKey.toText(), entry.rightKey.toText(), entry.mode);
        }
        writer.writeEndObject();
        buf.appendString(writer.getBufferedOutput());
        return buf.toText();
    }

    public String getContact() {
        return contact.toText();
    }

    public void addSubject(String value) {
        subject.appendString(value);
    }

    public abstract void buildEntries(Vector<DualKeyState> out);

    public void addRawBytes(byte[] data) {
        rawBytes.appendBytes(data);
    }

    public void addComment(String value) {
        comment.appendString(value);
    }

    public void addKeyword(String value) {
        keywords.appendString(value);
    }

    public void addContact(String value) {
        contact.appendString(value);
    }

    public void addIssuer(String value) {
        issuer.appendString(value);
    }

    /** True when every required name is among the present names. */
    public boolean hasRequiredNames() {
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
        rawOutput.appendString(value);
    }

    public void addNotes(String value) {
        notes.appendString(value);
    }

    public void addValidity(String value) {
        validity.appendString(value);
    }

    public void addSerialNumber(String value) {
        serialNumber.appendString(value);
    }

    /** Clear all fields to their default state */
    public final void clearAll() {
        subject.reset();
        organization.reset();
        issuer.reset();
        comment.reset();
        contact.reset();
        algorithm.reset();
        notes.reset();
        keywords.reset();
        serialNumber.reset();
        validity.reset();
        signature.reset();
        rawBytes.reset();
        rawOutput.reset();
        entries.clear();
        scratch.clear();
        requiredNames.clear();
        presentNames.clear();
        cachedMessage = null;
    }

    public void addOrganization(String value) {
        organization.appendString(value);
    }

    public void addAlgorithm(String value) {
        algorithm.appendString(value);
    }

    public void addMessage(String value) {
        DnNode node = new DnNode(9, value, "", "*");
        messages.add(node);
    }

    public void addEntry(String key, String value, int type) {
        addEntry(entries, key, value, type);
    }

    public final void encodeString(String text, ByteAccumulator out) {
        ByteAccumulator decoded = new ByteAccumulator();
        out.reset();
        Decoder.sendDecodedBytes(text, decoded);
        Decoder.encodeBytesFlat(decoded.toByteArray(), 0, decoded.size(), out);
    }

    public void writeTo(ByteAccumulator output) {
        if (rawOutput.size() > 0) {
            output.appendBytes(rawOutput.toText(), rawOutput.size());
        } else {
            String text = toString();
            byte[] data = ByteUtil.getBytesDefault(text);
            Decoder.encodeBytesFlat(data, 0, data.length, output);
        }
    }

    public void addSignature(byte[] data) {
        signature.appendBytes(data);
    }
}
